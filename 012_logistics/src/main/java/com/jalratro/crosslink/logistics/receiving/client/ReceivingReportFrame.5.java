package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class ReceivingReportFrame extends MasterDetailFrame {
	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
	private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
	private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
	private JLabel rcrNumLabel;
	private JdbTextField docNumberField;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JdbButton grnNumButton;
	private JLabel bxiEnabledLabel;
	private JLabel boxSchdLabel;
	private JdbComboBox boxSchdCombo;
	private JdbComboBox bxiEnabledCombo;
	private JdbTextField grnNumField;
	private JPanel grnNumPanel;
	private JLabel grnNumLabel;
	private JPanel footerSpacerPanel;
	private JdbLabel ttlQtySumLabel;
	private JLabel ttlQtyLabel;
	private JLabel acptrNameLabel;
	private JdbTextField acptrNameField;
	private JdbButton acptrNumButton;
	private JdbTextField acptrNumField;
	private JPanel acptrNumPanel;
	private JPanel detailToolBarPanel;
	private JPanel bxiToolBarPanel;
	private JLabel acptrNumLabel;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private ProductInputPanel damagedProductInputPanel;
	private ProductBxiInputPanel bxiProcProductInputPanel;
	private BoxInputPanel boxInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel boxInputContainer;
	private JPanel detailInputContainer;
	private JCheckBox assistInputCheckBox;
	private JCheckBox boxAssisInputCheck;
	private JdbTextArea remarksTextArea;
	private JScrollPane remarksScrollPane;
	private JPanel remarksPanel;
	private JCheckBox spreadCheckBox;
	private JCheckBox detailAssisInputCheckBox;
	private JCheckBox detailAssisInfoCheckBox;
	private JPanel formFooterRightPanel;
	private JPanel footerLeftPanel;
	private JdbLabel oprNumLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JdbTextField basicOpTimeField;
	private JLabel basicOpTimeLabel;
	private JdbLabel progressDescLabel;
	private JLabel suspendedLabel;
	private JdbLabel detailRcvQtySumLabel;
	private JLabel detailTtlRcvQtyLabel;
	private JdbLabel detailAcptQtySumLabel;
	private JLabel detailTtlAcptQtyLabel;
	private JCheckBox detailLineProcCheckBox;
	private JCheckBox bxiLineProcCheckBox;
	private JPanel dtlRejectPanel;
	private JPanel bxiRejectPanel;
	private JPanel detailSummarySpacerPanel;
	private JLabel bxiLineCountValue;
	private JLabel bxiLineCountLabel;
	private JPanel bxiSummaryPanel;
	private JPanel bxiTotalsPanel;
	private JPanel bxiFooterPanel;
	private JPanel bxiProcFooterPanel;
	private JPanel bxiInputContainer;
	private JPanel bxiProcInputPanel;
	private JComboBox bxiComboBox;
	private JLabel bxiProcReceivedLabel;
	private JLabel bxiProcDmgTypeLabel;
	private JLabel bxiProcDmgRsnLabel;
	private JdbButton bxiProcDmgTypeButton;
	private JTextField bxiDamageTypeField;
	private JPanel bxiProcDmgTypePanel;
	private JdbButton bxiProcDmgRsnButton;
	private JTextField bxiDamageReasonField;
	private JPanel bxiProcDmgRsnPanel;
	private JdbTable bxiTable;
	private TableScrollPane bxiTableScrollPane;
	private JButton bxiClearButton;
	private JButton bxiDeleteButton;
	private JButton bxiNewButton;
	private JButton bxiBatchButton;
	private JToolBar bxiToolBar;
	private JPanel bxiPanel;
	private JdbLabel bxiRcvBoxSumLabel;
	private JLabel bxiTtlRcvBoxLabel;
	private JdbLabel acptBoxSumLabel;
	private JLabel bxiTtlAcptBoxLabel;
	private JLabel bxiProcTtlQtyLabel;
	private JdbLabel boxQtySumLabel;
	private JLabel bxiProcTtlBoxLabel;
	private JdbLabel boxSumLabel;
	private JdbTable boxTable;
	private TableScrollPane boxTableScrollPane;
	private JLabel boxLineCountValue;
	private JLabel boxLineCountLabel;
	private JPanel boxLineCountPanel;
	private JPanel boxFooterCenterPanel;
	private JPanel boxFooterPanel;
	private JButton boxClearButton;
	private JButton boxNewButton;
	private JPanel dtlProcFooterPanel;
	private JPanel damagedPanel;
	private JComboBox acceptedComboBox;
	private JLabel dtlProcReceivedLabel;
	private JLabel dtlProcDmgTypeLabel;
	private JLabel dtlProcDmgRsnLabel;
	private JdbButton dtlProcDmgTypeButton;
	private JTextField damageTypeField;
	private JPanel dtlProcDmgTypePanel;
	private JdbButton dtlProcDmgRsnButton;
	private JTextField damageReasonField;
	private JPanel dtlProcDmgRsnPanel;
	private JButton boxDeleteButton;
	private JToolBar boxToolBar;
	private JPanel boxPanel;
	private JdbTable dtlRejectTable;
	private TableScrollPane dtlRejectTableScrollPane;
	private JPanel dtlProcPanel;
	private JdbTable dtlProcTable;
	private TableScrollPane dtlProcTableScrollPane;
	private JButton dtlProcClearButton;
	private JButton dtlProcDeleteButton;
	private JToolBar dtlProcToolBar;
	private JLabel dtlProcLineCountValue;
	private JLabel dtlProcLineCountLabel;
	private JPanel dtlProcCountPanel;
	private JPanel dtlProcTotalsPanel;
	private JdbLabel dtlProcTtlQtyValue;
	private JLabel dtlProcTtlQtyLabel;
	private JdbTable bxiRejectTable;
	private TableScrollPane bxiRejectTableScrollPane;
	private JdbTable bxiProcTable;
	private TableScrollPane bxiProcTableScrollPane;
	private JLabel bxiProcLineCountValue;
	private JLabel bxiProcLineCountLabel;
	private JPanel bxiProcCountPanel;
	private JPanel bxiProcTotalsPanel;
	private JPanel bxiProcPanel;
	private JButton bxiProcClearButton;
	private JButton bxiProcDeleteButton;
	private JToolBar bxiProcToolBar;
	private JPanel basicInfoPanel;
	private JPanel basicInfoFillPanel;
	private JPanel basicInfoSidePanel;
	private JLabel basicTtlRcvQtyLabel;
	private JdbTextField basicTtlRcvQtyField;
	private JLabel basicTtlRcvBoxLabel;
	private JdbTextField basicTtlRcvBoxField;
	private JLabel basicTtlAcptQtyLabel;
	private JdbTextField basicTtlAcptQtyField;
	private JLabel basicTtlAcptBoxLabel;
	private JdbTextField basicTtlAcptBoxField;
	private JLabel bxiTtlRcvQtyLabel;
	private JdbLabel bxiTtlRcvQtyValue;
	private JLabel bxiTtlAcptQtyLabel;
	private JdbLabel acptBoxQtySumLabel;
	private JMenuItem extOpMenuItemB;
	private JMenuItem extOpMenuItemD;
	private JMenuItem extOpMenuItemC;
	private JMenuItem extOpMenuItemA;

	// Builds the data sets with their columns, then the master, detail, BXI, box,
	// process, UID, basic, control and remarks panels of the frame.
	private void initComponents() throws Exception {
		// All reference data sets are created before any column is built, because the pick-list
		// descriptors below take these instances as their lookup source. Each pick list is bound
		// to the object it receives at construction, so reordering these lines would hand a
		// descriptor a null data set.
		this.dtlProcDataSet = new StorageDataSet();
		this.dtlRejectDataSet = new StorageDataSet();
		this.bxiDataSet = new StorageDataSet();
		this.bxiRejectDataSet = new StorageDataSet();
		this.bxiProcDataSet = new StorageDataSet();
		this.bxiDmgDataSet = new StorageDataSet();
		this.boxDataSet = new StorageDataSet();
		this.boxDmgDataSet = new StorageDataSet();
		this.uidDataSet = new StorageDataSet();
		this.boolDescDataSet = new StorageDataSet();
		this.progressDescDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.satDataSet = new StorageDataSet();
		this.colorPickDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.dmgDataSet = new StorageDataSet();
		this.rsnDataSet = new StorageDataSet();
		// Master columns. A column marked setVisible(0) still carries its value but is left out of
		// bound tables. Ids stay hidden this way while their code and description columns are
		// shown.
		com.borland.dx.dataset.Column rcrUnitIdColumn = new com.borland.dx.dataset.Column();
		rcrUnitIdColumn.setVisible(0);
		// The model string names the table and field in the data model. The column takes its type,
		// caption and format from that entry, and its name comes from the field part unless
		// setColumnName overrides it.
		rcrUnitIdColumn.setModel("RCR.UNIT_ID");
		com.borland.dx.dataset.Column unitCodeColumn = new com.borland.dx.dataset.Column();
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		unitCodeColumn.setVisible(0);
		com.borland.dx.dataset.Column unitNameColumn = new com.borland.dx.dataset.Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		com.borland.dx.dataset.Column rcrNumColumn = new com.borland.dx.dataset.Column();
		rcrNumColumn.setModel("RCR.RCR_NUM");
		com.borland.dx.dataset.Column docDateColumn = new com.borland.dx.dataset.Column();
		docDateColumn.setModel("RCR.DOC_DATE");
		com.borland.dx.dataset.Column grnNumColumn = new com.borland.dx.dataset.Column();
		// GRN_NUM takes both a change listener and a custom-edit listener. Typing a value and
		// picking one through the lookup button then reach the same column.
		grnNumColumn
				.addColumnChangeListener(new MasterDataSetGrnNumColumnChangeListener());
		grnNumColumn
				.addColumnCustomEditListener(new MasterDataSetGrnNumColumnCustomEditListener());
		grnNumColumn.setModel("RCR.GRN_NUM");
		com.borland.dx.dataset.Column warehIdColumn = new com.borland.dx.dataset.Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("STB.WAREH_ID");
		com.borland.dx.dataset.Column warehNumColumn = new com.borland.dx.dataset.Column();
		warehNumColumn.setVisible(0);
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		com.borland.dx.dataset.Column warehNameColumn = new com.borland.dx.dataset.Column();
		warehNameColumn.setVisible(0);
		warehNameColumn.setModel("WAREH.WAREH_NAME");
		com.borland.dx.dataset.Column warehUidAdoptedColumn = new com.borland.dx.dataset.Column();
		warehUidAdoptedColumn.setModel("WAREH.UID_ADOPTED");
		warehUidAdoptedColumn.setVisible(0);
		// Description columns follow one pattern. The pick list looks up the hidden code column's
		// value in the CODE field of the lookup set and copies DESCRIPTION into this column. Here
		// UID_ADOPTED is matched against boolDescDataSet.CODE.
		com.borland.dx.dataset.Column uidAdoptedDescColumn = new com.borland.dx.dataset.Column();
		uidAdoptedDescColumn.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
		// The last argument, true, makes the lookup run whenever the source code changes, so the
		// description keeps up with the code.
		uidAdoptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "UID_ADOPTED" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column warehAcptUidReqdColumn = new com.borland.dx.dataset.Column();
		warehAcptUidReqdColumn.setVisible(0);
		warehAcptUidReqdColumn.setModel("WAREH.ACPT_UID_REQD");
		com.borland.dx.dataset.Column acptUidReqdDescColumn = new com.borland.dx.dataset.Column();
		acptUidReqdDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACPT_UID_REQD" },
				"DESCRIPTION", true));
		acptUidReqdDescColumn.setModel("SYS_CODE_DESC.ACPT_UID_REQD_DESC");
		com.borland.dx.dataset.Column bxiEnabledColumn = new com.borland.dx.dataset.Column();
		// A change to BXI_ENABLED is handled by a listener. bxiEnabledCombo edits the description
		// column, and the pick list writes the code back into this column.
		bxiEnabledColumn
				.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
		bxiEnabledColumn.setVisible(0);
		bxiEnabledColumn.setModel("STB.BXI_ENABLED");
		com.borland.dx.dataset.Column bxiEnabledDescColumn = new com.borland.dx.dataset.Column();
		bxiEnabledDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" },
				"DESCRIPTION", true));
		bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		com.borland.dx.dataset.Column boxReqdColumn = new com.borland.dx.dataset.Column();
		boxReqdColumn.setVisible(0);
		boxReqdColumn.setModel("STB.BOX_REQD");
		com.borland.dx.dataset.Column boxReqdDescColumn = new com.borland.dx.dataset.Column();
		boxReqdDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "BOX_REQD" },
				"DESCRIPTION", true));
		boxReqdDescColumn.setModel("SYS_CODE_DESC.BOX_REQD_DESC");
		com.borland.dx.dataset.Column boxSchdColumn = new com.borland.dx.dataset.Column();
		// BOX_SCHD has a change listener, but its combo is disabled further down, so users cannot
		// change it from the control panel.
		boxSchdColumn
				.addColumnChangeListener(new MasterDataSetBoxSchdColumnChangeListener());
		boxSchdColumn.setVisible(0);
		boxSchdColumn.setModel("STB.BOX_SCHD");
		com.borland.dx.dataset.Column boxSchdDescColumn = new com.borland.dx.dataset.Column();
		boxSchdDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "BOX_SCHD" },
				"DESCRIPTION", true));
		boxSchdDescColumn.setModel("SYS_CODE_DESC.BOX_SCHD_DESC");
		com.borland.dx.dataset.Column ttlRcvQtyColumn = new com.borland.dx.dataset.Column();
		ttlRcvQtyColumn.setModel("RCR.TTL_RCV_QTY");
		com.borland.dx.dataset.Column ttlRcvBoxColumn = new com.borland.dx.dataset.Column();
		ttlRcvBoxColumn.setModel("RCR.TTL_RCV_BOX");
		com.borland.dx.dataset.Column ttlAcptQtyColumn = new com.borland.dx.dataset.Column();
		ttlAcptQtyColumn.setModel("RCR.TTL_ACPT_QTY");
		com.borland.dx.dataset.Column ttlAcptBoxColumn = new com.borland.dx.dataset.Column();
		ttlAcptBoxColumn.setModel("RCR.TTL_ACPT_BOX");
		com.borland.dx.dataset.Column acptrIdColumn = new com.borland.dx.dataset.Column();
		acptrIdColumn.setVisible(0);
		acptrIdColumn.setModel("RCR.ACPTR_ID");
		com.borland.dx.dataset.Column acptrNumColumn = new com.borland.dx.dataset.Column();
		// The acceptor is picked by number. ACPTR_ID stays hidden and ACPTR_NAME is read-only in
		// the form, so these listeners are the route by which the id and name follow the number.
		acptrNumColumn
				.addColumnChangeListener(new MasterDataSetAcptrNumColumnChangeListener());
		acptrNumColumn
				.addColumnCustomEditListener(new MasterDataSetAcptrNumColumnCustomEditListener());
		acptrNumColumn.setModel("ACPTR.ACPTR_NUM");
		com.borland.dx.dataset.Column acptrNameColumn = new com.borland.dx.dataset.Column();
		acptrNameColumn.setModel("ACPTR.ACPTR_NAME");
		com.borland.dx.dataset.Column oprIdColumn = new com.borland.dx.dataset.Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("RCR.OPR_ID");
		com.borland.dx.dataset.Column oprNumColumn = new com.borland.dx.dataset.Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		com.borland.dx.dataset.Column oprNameColumn = new com.borland.dx.dataset.Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		com.borland.dx.dataset.Column opTimeColumn = new com.borland.dx.dataset.Column();
		opTimeColumn.setModel("RCR.OP_TIME");
		com.borland.dx.dataset.Column progressColumn = new com.borland.dx.dataset.Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("RCR.PROGRESS");
		com.borland.dx.dataset.Column progressDescColumn = new com.borland.dx.dataset.Column();
		progressDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				progressDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
				"DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		com.borland.dx.dataset.Column suspendedColumn = new com.borland.dx.dataset.Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("RCR.SUSPENDED");
		com.borland.dx.dataset.Column suspendedDescColumn = new com.borland.dx.dataset.Column();
		suspendedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
				"DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		com.borland.dx.dataset.Column remarksColumn = new com.borland.dx.dataset.Column();
		remarksColumn.setModel("RCR.REMARKS");
		// TTL_QTY_SUM is an aggregate (calc type 2). It sums TTL_ACPT_QTY over all master rows,
		// with no grouping because the group argument is null. The model string only supplies type
		// and format, and the column is renamed so the footer label can bind to it. For example,
		// rows with 10, 25 and 0 accepted show 35.
		com.borland.dx.dataset.Column ttlQtySumColumn = new com.borland.dx.dataset.Column();
		ttlQtySumColumn.setModel("ARQ.TTL_QTY");
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		ttlQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"TTL_ACPT_QTY", new com.borland.dx.dataset.SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);
		// The column order in this array is the order of the master data set. Any column a
		// listener or pick list refers to by name must be in this list before open().
		this.masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				rcrUnitIdColumn, unitCodeColumn, unitNameColumn, rcrNumColumn,
				docDateColumn, grnNumColumn, ttlRcvQtyColumn, ttlRcvBoxColumn,
				bxiEnabledColumn, bxiEnabledDescColumn, warehIdColumn,
				warehNumColumn, warehNameColumn, warehUidAdoptedColumn,
				uidAdoptedDescColumn, warehAcptUidReqdColumn,
				acptUidReqdDescColumn, boxReqdColumn, boxReqdDescColumn,
				boxSchdColumn, boxSchdDescColumn, ttlAcptQtyColumn,
				ttlAcptBoxColumn, oprIdColumn, oprNumColumn, oprNameColumn,
				opTimeColumn, acptrIdColumn, acptrNumColumn, acptrNameColumn,
				progressColumn, progressDescColumn, suspendedColumn,
				suspendedDescColumn, remarksColumn, ttlQtySumColumn });
		// The set is opened only after setColumns, so the aggregate and pick-list columns are in
		// place when the first row arrives.
		this.masterDataSet.open();
		// BXI damage lines. LINE_NUM is read-only because it links the damage line to its BXI line
		// rather than being user input.
		com.borland.dx.dataset.Column rcrBxiDmgLineNumColumn = new com.borland.dx.dataset.Column();
		rcrBxiDmgLineNumColumn.setModel("RCR_BXI_DMG.LINE_NUM");
		rcrBxiDmgLineNumColumn.setEditable(false);
		com.borland.dx.dataset.Column rcrBxiDmgItemNumColumn = new com.borland.dx.dataset.Column();
		rcrBxiDmgItemNumColumn.setModel("RCR_BXI_DMG.ITEM_NUM");
		com.borland.dx.dataset.Column rcrBxiDmgSpecIdColumn = new com.borland.dx.dataset.Column();
		rcrBxiDmgSpecIdColumn.setVisible(0);
		rcrBxiDmgSpecIdColumn.setModel("RCR_BXI_DMG.SPEC_ID");
		// The three spec columns share specDataSet keyed on SPEC_ID. Only the code column is shown
		// and editable, and number and name follow it through the lookup.
		com.borland.dx.dataset.Column bxiDmgSpecCodeColumn = new com.borland.dx.dataset.Column();
		bxiDmgSpecCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
				"SPEC_CODE", true));
		bxiDmgSpecCodeColumn.setModel("SPEC.SPEC_CODE");
		com.borland.dx.dataset.Column bxiDmgSpecNumColumn = new com.borland.dx.dataset.Column();
		bxiDmgSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
				"SPEC_NUM", true));
		bxiDmgSpecNumColumn.setModel("SPEC.SPEC_NUM");
		bxiDmgSpecNumColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiDmgSpecNameColumn = new com.borland.dx.dataset.Column();
		bxiDmgSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
				"SPEC_NAME", true));
		bxiDmgSpecNameColumn.setModel("SPEC.SPEC_NAME");
		bxiDmgSpecNameColumn.setEditable(false);
		com.borland.dx.dataset.Column rcrBxiDmgQtyColumn = new com.borland.dx.dataset.Column();
		rcrBxiDmgQtyColumn.setModel("RCR_BXI_DMG.QTY");
		this.bxiDmgDataSet
				.setColumns(new com.borland.dx.dataset.Column[] {
						rcrBxiDmgLineNumColumn, rcrBxiDmgItemNumColumn,
						rcrBxiDmgSpecIdColumn, bxiDmgSpecCodeColumn,
						bxiDmgSpecNumColumn, bxiDmgSpecNameColumn,
						rcrBxiDmgQtyColumn });
		this.bxiDmgDataSet.open();
		// Box damage lines, keyed by BOX_CODE, which is read-only here and so comes from the box
		// being processed.
		com.borland.dx.dataset.Column rcrBoxDmgBoxCodeColumn = new com.borland.dx.dataset.Column();
		rcrBoxDmgBoxCodeColumn.setModel("RCR_BOX_DMG.BOX_CODE");
		rcrBoxDmgBoxCodeColumn.setEditable(false);
		com.borland.dx.dataset.Column rcrBoxDmgProdIdColumn = new com.borland.dx.dataset.Column();
		rcrBoxDmgProdIdColumn.setVisible(0);
		rcrBoxDmgProdIdColumn.setModel("RCR_BOX_DMG.PROD_ID");
		com.borland.dx.dataset.Column boxProdCodeColumn = new com.borland.dx.dataset.Column();
		boxProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column boxProdNameColumn = new com.borland.dx.dataset.Column();
		boxProdNameColumn.setEditable(false);
		boxProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		// QTY_DIGIT is hidden and kept next to the quantity. It presumably sets how many decimals
		// a product's quantity allows.
		com.borland.dx.dataset.Column boxProdQtyDigitColumn = new com.borland.dx.dataset.Column();
		boxProdQtyDigitColumn.setVisible(0);
		boxProdQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column rcrBoxDmgQtyColumn = new com.borland.dx.dataset.Column();
		rcrBoxDmgQtyColumn.setModel("RCR_BOX_DMG.QTY");
		this.boxDmgDataSet
				.setColumns(new com.borland.dx.dataset.Column[] {
						rcrBoxDmgBoxCodeColumn, rcrBoxDmgProdIdColumn,
						boxProdCodeColumn, boxProdNameColumn,
						boxProdQtyDigitColumn, rcrBoxDmgQtyColumn });
		this.boxDmgDataSet.open();
		// This local copy shadows the inherited field for the rest of the method. Every binding
		// below uses the same master set whichever name it goes through.
		StorageDataSet masterDataSet = this.masterDataSet;
		// Detail (RCR_DTL) columns. Product code, class code, colour code and edition are
		// custom-editable, so each one opens a lookup and the matching id and description columns
		// are filled from it.
		com.borland.dx.dataset.Column rcrDtlProdIdColumn = new com.borland.dx.dataset.Column();
		rcrDtlProdIdColumn.setVisible(0);
		rcrDtlProdIdColumn.setModel("RCR_DTL.PROD_ID");
		com.borland.dx.dataset.Column dtlProdCodeColumn = new com.borland.dx.dataset.Column();
		dtlProdCodeColumn
				.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		dtlProdCodeColumn
				.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		dtlProdCodeColumn.setCustomEditable(true);
		dtlProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column prodClsIdColumn = new com.borland.dx.dataset.Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		com.borland.dx.dataset.Column dtlProdClsCodeColumn = new com.borland.dx.dataset.Column();
		dtlProdClsCodeColumn.setCustomEditable(true);
		dtlProdClsCodeColumn
				.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		dtlProdClsCodeColumn
				.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		dtlProdClsCodeColumn.setVisible(0);
		dtlProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column dtlProdNameColumn = new com.borland.dx.dataset.Column();
		dtlProdNameColumn.setEditable(false);
		dtlProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column dtlUidAdoptedColumn = new com.borland.dx.dataset.Column();
		dtlUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
		dtlUidAdoptedColumn.setEditable(false);
		dtlUidAdoptedColumn.setVisible(0);
		com.borland.dx.dataset.Column dtlSpecGrpIdColumn = new com.borland.dx.dataset.Column();
		dtlSpecGrpIdColumn.setVisible(0);
		dtlSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column dtlQtyDigitColumn = new com.borland.dx.dataset.Column();
		dtlQtyDigitColumn.setVisible(0);
		dtlQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		// COLOR_ID has a change listener. Colour code and name hang off it through pick lists, so
		// changing the id is enough to refresh both.
		com.borland.dx.dataset.Column dtlColorIdColumn = new com.borland.dx.dataset.Column();
		dtlColorIdColumn
				.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		dtlColorIdColumn.setVisible(0);
		dtlColorIdColumn.setModel("PRODUCT.COLOR_ID");
		com.borland.dx.dataset.Column dtlColorCodeColumn = new com.borland.dx.dataset.Column();
		dtlColorCodeColumn.setCustomEditable(true);
		dtlColorCodeColumn
				.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		dtlColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				colorPickDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		dtlColorCodeColumn.setVisible(0);
		dtlColorCodeColumn.setModel("COLOR.COLOR_CODE");
		com.borland.dx.dataset.Column dtlColorNameColumn = new com.borland.dx.dataset.Column();
		dtlColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				colorPickDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		dtlColorNameColumn.setModel("COLOR.COLOR_NAME");
		dtlColorNameColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlSpecIdColumn = new com.borland.dx.dataset.Column();
		// Spec id has scale 0, so it is held as a whole number. The spec pick lists match it
		// against SPEC_ID.
		dtlSpecIdColumn.setScale(0);
		dtlSpecIdColumn.setVisible(0);
		dtlSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column dtlSpecCodeColumn = new com.borland.dx.dataset.Column();
		dtlSpecCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
				"SPEC_CODE", true));
		dtlSpecCodeColumn.setVisible(0);
		dtlSpecCodeColumn.setModel("SPEC.SPEC_CODE");
		com.borland.dx.dataset.Column dtlSpecNumColumn = new com.borland.dx.dataset.Column();
		dtlSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		// A width of 6 sizes the spec number cell in bound tables.
		dtlSpecNumColumn.setWidth(6);
		dtlSpecNumColumn.setVisible(0);
		dtlSpecNumColumn.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column dtlSpecNameColumn = new com.borland.dx.dataset.Column();
		dtlSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		dtlSpecNameColumn.setModel("SPEC.SPEC_NAME");
		dtlSpecNameColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlEditionColumn = new com.borland.dx.dataset.Column();
		dtlEditionColumn.setModel("PRODUCT.EDITION");
		dtlEditionColumn.setCustomEditable(true);
		dtlEditionColumn
				.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		dtlEditionColumn.setVisible(0);
		com.borland.dx.dataset.Column dtlEditionDescColumn = new com.borland.dx.dataset.Column();
		dtlEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		dtlEditionDescColumn.setEditable(false);
		dtlEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column dtlSalesDateColumn = new com.borland.dx.dataset.Column();
		dtlSalesDateColumn.setEditable(false);
		dtlSalesDateColumn.setModel("PROD_CLS.SALES_DATE");
		com.borland.dx.dataset.Column dtlVenderIdColumn = new com.borland.dx.dataset.Column();
		dtlVenderIdColumn.setVisible(0);
		dtlVenderIdColumn.setModel("VENDER.VENDER_ID");
		com.borland.dx.dataset.Column dtlVenderCodeColumn = new com.borland.dx.dataset.Column();
		dtlVenderCodeColumn.setEditable(false);
		dtlVenderCodeColumn.setModel("VENDER.VENDER_CODE");
		com.borland.dx.dataset.Column dtlVenderNameColumn = new com.borland.dx.dataset.Column();
		dtlVenderNameColumn.setEditable(false);
		dtlVenderNameColumn.setModel("VENDER.VENDER_NAME");
		// LINE_NUM and ROW_NUM are hidden keys. The MAX_ aggregates below read them across all
		// rows.
		com.borland.dx.dataset.Column dtlLineNumColumn = new com.borland.dx.dataset.Column();
		dtlLineNumColumn.setVisible(0);
		dtlLineNumColumn.setModel("RCR_DTL.LINE_NUM");
		com.borland.dx.dataset.Column dtlRowNumColumn = new com.borland.dx.dataset.Column();
		dtlRowNumColumn.setModel("RCR_DTL.ROW_NUM");
		dtlRowNumColumn.setVisible(0);
		// RCV_QTY is the one quantity a user types on a detail line. Its listener reacts to the
		// change.
		com.borland.dx.dataset.Column dtlRcvQtyColumn = new com.borland.dx.dataset.Column();
		dtlRcvQtyColumn
				.addColumnChangeListener(new DetailDataSetRcvQtyColumnChangeListener());
		dtlRcvQtyColumn.setEditable(true);
		dtlRcvQtyColumn.setModel("RCR_DTL.RCV_QTY");
		// REJ_QTY uses the RCV_QTY model only for type and format. It is a separate column under
		// its own name, read-only, with its own change listener and caption. Its value is written
		// by code, never typed.
		com.borland.dx.dataset.Column dtlRejQtyColumn = new com.borland.dx.dataset.Column();
		dtlRejQtyColumn.setEditable(false);
		dtlRejQtyColumn.setModel("RCR_DTL.RCV_QTY");
		dtlRejQtyColumn.setColumnName("REJ_QTY");
		dtlRejQtyColumn
				.addColumnChangeListener(new DetailDataSetRejQtyColumnChangeListener());
		dtlRejQtyColumn.setCaption(DataModel.getDefault().getCaption("B_REJ_QTY"));
		// ACPT_QTY also has a change listener, so a change to either received or accepted quantity
		// on a line reaches code.
		com.borland.dx.dataset.Column dtlAcptQtyColumn = new com.borland.dx.dataset.Column();
		dtlAcptQtyColumn
				.addColumnChangeListener(new DetailDataSetAcptQtyColumnChangeListener());
		dtlAcptQtyColumn.setModel("RCR_DTL.ACPT_QTY");
		com.borland.dx.dataset.Column dtlFlRateColumn = new com.borland.dx.dataset.Column();
		dtlFlRateColumn.setEditable(false);
		dtlFlRateColumn.setModel("RCR_DTL.FL_RATE");
		com.borland.dx.dataset.Column dtlRemarksColumn = new com.borland.dx.dataset.Column();
		dtlRemarksColumn.setModel("RCR_DTL.REMARKS");
		// MAX_LINE_NUM holds the highest LINE_NUM over the whole detail set. Precision 6 and scale
		// 0 make it a whole number of up to six digits. On an empty set the aggregate has no rows
		// to work from.
		com.borland.dx.dataset.Column dtlMaxLineNumColumn = new com.borland.dx.dataset.Column();
		dtlMaxLineNumColumn.setVisible(0);
		dtlMaxLineNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
		dtlMaxLineNumColumn.setCalcType(2);
		dtlMaxLineNumColumn.setScale(0);
		dtlMaxLineNumColumn.setPrecision(6);
		dtlMaxLineNumColumn.setDataType(10);
		dtlMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
		// MAX_ROW_NUM does the same for ROW_NUM, so line numbers and row numbers are tracked
		// apart.
		com.borland.dx.dataset.Column dtlMaxRowNumColumn = new com.borland.dx.dataset.Column();
		dtlMaxRowNumColumn.setVisible(0);
		dtlMaxRowNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"ROW_NUM", new com.borland.dx.dataset.MaxAggOperator()));
		dtlMaxRowNumColumn.setCalcType(2);
		dtlMaxRowNumColumn.setScale(0);
		dtlMaxRowNumColumn.setPrecision(6);
		dtlMaxRowNumColumn.setDataType(10);
		dtlMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
		// RCV_QTY_SUM and ACPT_QTY_SUM are the detail totals. detailRcvQtySumLabel and
		// detailAcptQtySumLabel display them. Received 10 and 5 with accepted 8 and 5 show 15 and
		// 13.
		com.borland.dx.dataset.Column dtlRcvQtySumColumn = new com.borland.dx.dataset.Column();
		dtlRcvQtySumColumn.setModel("RCR_DTL.RCV_QTY");
		dtlRcvQtySumColumn.setColumnName("RCV_QTY_SUM");
		dtlRcvQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"RCV_QTY", new com.borland.dx.dataset.SumAggOperator()));
		dtlRcvQtySumColumn.setCalcType(2);
		com.borland.dx.dataset.Column dtlAcptQtySumColumn = new com.borland.dx.dataset.Column();
		dtlAcptQtySumColumn.setModel("RCR_DTL.ACPT_QTY");
		dtlAcptQtySumColumn.setColumnName("ACPT_QTY_SUM");
		dtlAcptQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"ACPT_QTY", new com.borland.dx.dataset.SumAggOperator()));
		dtlAcptQtySumColumn.setCalcType(2);
		// The order here sets the detail set's column order, and the aggregates sit at the end.
		this.detailDataSet
				.setColumns(new com.borland.dx.dataset.Column[] {
						rcrDtlProdIdColumn, dtlProdCodeColumn,
						prodClsIdColumn, dtlProdClsCodeColumn,
						dtlProdNameColumn, dtlUidAdoptedColumn,
						dtlSpecGrpIdColumn, dtlQtyDigitColumn,
						dtlColorIdColumn, dtlColorCodeColumn,
						dtlColorNameColumn, dtlSpecIdColumn, dtlSpecCodeColumn,
						dtlSpecNumColumn, dtlSpecNameColumn, dtlEditionColumn,
						dtlEditionDescColumn, dtlSalesDateColumn,
						dtlVenderIdColumn, dtlVenderCodeColumn,
						dtlVenderNameColumn, dtlLineNumColumn, dtlRowNumColumn,
						dtlRcvQtyColumn, dtlAcptQtyColumn, dtlRejQtyColumn,
						dtlFlRateColumn, dtlRemarksColumn, dtlMaxLineNumColumn,
						dtlMaxRowNumColumn, dtlRcvQtySumColumn,
						dtlAcptQtySumColumn });
		this.detailDataSet.open();
		// The navigation listener is added after open, so it only sees moves made once the set is
		// populated.
		this.detailDataSet
				.addNavigationListener(new DetailDataSetNavigationListener());
		// Detail process (reject) rows, shown in dtlRejectPanel. ACCEPTED, DMG_TYPE and DMG_RSN
		// are hidden codes, each shown through its own description pick list.
		com.borland.dx.dataset.Column dtlRejLineNumColumn = new com.borland.dx.dataset.Column();
		dtlRejLineNumColumn.setModel("RCR_DTL_PROC.LINE_NUM");
		com.borland.dx.dataset.Column dtlRejItemNumColumn = new com.borland.dx.dataset.Column();
		dtlRejItemNumColumn.setModel("RCR_DTL_PROC.ITEM_NUM");
		com.borland.dx.dataset.Column dtlRejAcceptedColumn = new com.borland.dx.dataset.Column();
		dtlRejAcceptedColumn.setModel("RCR_DTL_PROC.ACCEPTED");
		dtlRejAcceptedColumn.setVisible(0);
		com.borland.dx.dataset.Column dtlRejAcceptedDescColumn = new com.borland.dx.dataset.Column();
		dtlRejAcceptedDescColumn.setModel("SYS_CODE_DESC.ACCEPTED_DESC");
		dtlRejAcceptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACCEPTED" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column dtlRejDmgTypeColumn = new com.borland.dx.dataset.Column();
		dtlRejDmgTypeColumn.setVisible(0);
		dtlRejDmgTypeColumn.setModel("RCR_DTL_PROC.DMG_TYPE");
		com.borland.dx.dataset.Column dtlRejDmgTypeDescColumn = new com.borland.dx.dataset.Column();
		dtlRejDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				dmgDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
				"DESCRIPTION", true));
		dtlRejDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
		com.borland.dx.dataset.Column dtlRejDmgRsnColumn = new com.borland.dx.dataset.Column();
		dtlRejDmgRsnColumn.setVisible(0);
		dtlRejDmgRsnColumn.setModel("RCR_DTL_PROC.DMG_RSN");
		com.borland.dx.dataset.Column dtlRejDmgRsnDescColumn = new com.borland.dx.dataset.Column();
		dtlRejDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				rsnDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
				"DESCRIPTION", true));
		dtlRejDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
		com.borland.dx.dataset.Column dtlRejProcQtyColumn = new com.borland.dx.dataset.Column();
		dtlRejProcQtyColumn.setModel("RCR_DTL_PROC.QTY");
		com.borland.dx.dataset.Column dtlRejRemarksColumn = new com.borland.dx.dataset.Column();
		dtlRejRemarksColumn.setModel("RCR_DTL_PROC.REMARKS");
		this.dtlRejectDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				dtlRejLineNumColumn, dtlRejItemNumColumn,
				dtlRejAcceptedColumn, dtlRejAcceptedDescColumn,
				dtlRejDmgTypeColumn, dtlRejDmgTypeDescColumn,
				dtlRejDmgRsnColumn, dtlRejDmgRsnDescColumn, dtlRejProcQtyColumn,
				dtlRejRemarksColumn });
		this.dtlRejectDataSet.open();
		// The row filter decides which process rows are visible in the side table. Its test is in
		// DtlRejectDataSetRowFilterListener.
		this.dtlRejectDataSet
				.addRowFilterListener(new DtlRejectDataSetRowFilterListener());
		// BXI lines. The product columns repeat the detail pattern, but class id and colour id
		// come from RCR_BXI.
		com.borland.dx.dataset.Column bxiProdIdColumn = new com.borland.dx.dataset.Column();
		bxiProdIdColumn.setVisible(0);
		bxiProdIdColumn.setModel("RCR_DTL.PROD_ID");
		com.borland.dx.dataset.Column bxiProdCodeColumn = new com.borland.dx.dataset.Column();
		bxiProdCodeColumn
				.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		bxiProdCodeColumn.setCustomEditable(true);
		bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column bxiProdClsIdColumn = new com.borland.dx.dataset.Column();
		bxiProdClsIdColumn.setVisible(0);
		bxiProdClsIdColumn.setModel("RCR_BXI.PROD_CLS_ID");
		com.borland.dx.dataset.Column bxiProdClsCodeColumn = new com.borland.dx.dataset.Column();
		bxiProdClsCodeColumn.setCustomEditable(true);
		bxiProdClsCodeColumn
				.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		bxiProdClsCodeColumn
				.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column bxiProdNameColumn = new com.borland.dx.dataset.Column();
		bxiProdNameColumn.setEditable(false);
		bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column bxiUidAdoptedColumn = new com.borland.dx.dataset.Column();
		bxiUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
		bxiUidAdoptedColumn.setEditable(false);
		bxiUidAdoptedColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiSpecGrpIdColumn = new com.borland.dx.dataset.Column();
		bxiSpecGrpIdColumn.setVisible(0);
		bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column bxiQtyDigitColumn = new com.borland.dx.dataset.Column();
		bxiQtyDigitColumn.setVisible(0);
		bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column bxiColorIdColumn = new com.borland.dx.dataset.Column();
		bxiColorIdColumn
				.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		bxiColorIdColumn.setModel("RCR_BXI.COLOR_ID");
		bxiColorIdColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiColorCodeColumn = new com.borland.dx.dataset.Column();
		bxiColorCodeColumn.setCustomEditable(true);
		bxiColorCodeColumn
				.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		bxiColorCodeColumn.setVisible(0);
		bxiColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				colorPickDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
		com.borland.dx.dataset.Column bxiColorNameColumn = new com.borland.dx.dataset.Column();
		bxiColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				colorPickDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
		bxiColorNameColumn.setEditable(false);
		com.borland.dx.dataset.Column bxiEditionColumn = new com.borland.dx.dataset.Column();
		bxiEditionColumn.setModel("PRODUCT.EDITION");
		bxiEditionColumn.setCustomEditable(true);
		bxiEditionColumn
				.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		bxiEditionColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiEditionDescColumn = new com.borland.dx.dataset.Column();
		bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxiEditionDescColumn.setEditable(false);
		bxiEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column bxiSalesDateColumn = new com.borland.dx.dataset.Column();
		bxiSalesDateColumn.setEditable(false);
		bxiSalesDateColumn.setModel("PROD_CLS.SALES_DATE");
		com.borland.dx.dataset.Column bxiVenderIdColumn = new com.borland.dx.dataset.Column();
		bxiVenderIdColumn.setVisible(0);
		bxiVenderIdColumn.setModel("VENDER.VENDER_ID");
		com.borland.dx.dataset.Column bxiVenderCodeColumn = new com.borland.dx.dataset.Column();
		bxiVenderCodeColumn.setEditable(false);
		bxiVenderCodeColumn.setModel("VENDER.VENDER_CODE");
		com.borland.dx.dataset.Column bxiVenderNameColumn = new com.borland.dx.dataset.Column();
		bxiVenderNameColumn.setEditable(false);
		bxiVenderNameColumn.setModel("VENDER.VENDER_NAME");
		// EGN_STR and SAT_ID are hidden and carried per BXI line. SAT number and name are shown
		// from satDataSet.
		com.borland.dx.dataset.Column bxiEgnStrColumn = new com.borland.dx.dataset.Column();
		bxiEgnStrColumn.setVisible(0);
		bxiEgnStrColumn.setModel("RCR_BXI.EGN_STR");
		com.borland.dx.dataset.Column bxiLineNumColumn = new com.borland.dx.dataset.Column();
		bxiLineNumColumn.setVisible(0);
		bxiLineNumColumn.setModel("RCR_BXI.LINE_NUM");
		com.borland.dx.dataset.Column bxiSatIdColumn = new com.borland.dx.dataset.Column();
		bxiSatIdColumn.setVisible(0);
		bxiSatIdColumn.setModel("RCR_BXI.SAT_ID");
		com.borland.dx.dataset.Column satNumColumn = new com.borland.dx.dataset.Column();
		satNumColumn.setModel("SAT.SAT_NUM");
		com.borland.dx.dataset.Column satNameColumn = new com.borland.dx.dataset.Column();
		satNameColumn.setModel("SAT.SAT_NAME");
		satNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				satDataSet, new String[] { "SAT_ID" },
				new String[] { "SAT_NAME" }, new String[] { "SAT_ID" },
				"SAT_NAME", true));
		satNameColumn.setEditable(false);
		satNameColumn.setVisible(0);
		// The BLK_SPEC columns reuse the SPEC model under new names. That keeps them apart from
		// the product's own SPEC_ID on the same row. The name pick list is keyed on BLK_SPEC_ID,
		// not SPEC_ID.
		com.borland.dx.dataset.Column bxiBlkSpecIdColumn = new com.borland.dx.dataset.Column();
		bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
		bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
		bxiBlkSpecIdColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiBlkSpecNumColumn = new com.borland.dx.dataset.Column();
		bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
		bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
		bxiBlkSpecNumColumn.setCustomEditable(true);
		bxiBlkSpecNumColumn
				.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		bxiBlkSpecNumColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiBlkSpecNameColumn = new com.borland.dx.dataset.Column();
		bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
		bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
		bxiBlkSpecNameColumn.setEditable(false);
		bxiBlkSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" },
				"SPEC_NAME", true));
		bxiBlkSpecNameColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiUnitCodeColumn = new com.borland.dx.dataset.Column();
		bxiUnitCodeColumn.setEditable(false);
		bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
		com.borland.dx.dataset.Column bxiUnitNameColumn = new com.borland.dx.dataset.Column();
		bxiUnitNameColumn.setEditable(false);
		bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
		// UNIT_QTY is hidden and kept on the line next to the box counts.
		com.borland.dx.dataset.Column bxiUnitQtyColumn = new com.borland.dx.dataset.Column();
		bxiUnitQtyColumn.setVisible(0);
		bxiUnitQtyColumn.setModel("RCR_BXI.UNIT_QTY");
		// RCV_BOX is typed by the user, and its listener reacts to changes.
		com.borland.dx.dataset.Column bxiRcvBoxColumn = new com.borland.dx.dataset.Column();
		bxiRcvBoxColumn
				.addColumnChangeListener(new BxiDataSetRcvBoxColumnChangeListener());
		bxiRcvBoxColumn.setModel("RCR_BXI.RCV_BOX");
		// RCV_BOX_QTY is a per-row calculated column (calc type 1), read-only, borrowing the
		// RCV_QTY format. Its value is set by calculation code, not stored input.
		com.borland.dx.dataset.Column bxiRcvBoxQtyColumn = new com.borland.dx.dataset.Column();
		bxiRcvBoxQtyColumn.setModel("RCR_DTL.RCV_QTY");
		bxiRcvBoxQtyColumn.setColumnName("RCV_BOX_QTY");
		bxiRcvBoxQtyColumn.setEditable(false);
		bxiRcvBoxQtyColumn.setCalcType(1);
		// ACPT_BOX and its derived ACPT_BOX_QTY mirror the received pair.
		com.borland.dx.dataset.Column bxiAcptBoxColumn = new com.borland.dx.dataset.Column();
		bxiAcptBoxColumn
				.addColumnChangeListener(new BxiDataSetAcptBoxColumnChangeListener());
		bxiAcptBoxColumn.setModel("RCR_BXI.ACPT_BOX");
		com.borland.dx.dataset.Column bxiAcptBoxQtyColumn = new com.borland.dx.dataset.Column();
		bxiAcptBoxQtyColumn.setModel("RCR_DTL.ACPT_QTY");
		bxiAcptBoxQtyColumn.setColumnName("ACPT_BOX_QTY");
		bxiAcptBoxQtyColumn.setEditable(false);
		bxiAcptBoxQtyColumn.setCalcType(1);
		// REJ_BOX borrows ACPT_BOX's model for its type. The caption fills the "rejected quantity"
		// pattern with the BOX caption, for a header that reads as rejected boxes.
		com.borland.dx.dataset.Column bxiRejBoxColumn = new com.borland.dx.dataset.Column();
		bxiRejBoxColumn.setEditable(false);
		bxiRejBoxColumn.setModel("RCR_BXI.ACPT_BOX");
		bxiRejBoxColumn.setColumnName("REJ_BOX");
		bxiRejBoxColumn
				.addColumnChangeListener(new BxiDataSetRejBoxColumnChangeListener());
		bxiRejBoxColumn.setCaption(java.text.MessageFormat.format(DataModel
				.getDefault().getCaption("B_REJ_QTY"), new Object[] { DataModel
				.getDefault().getCaption("RCR_BXI_PROC.BOX") }));
		com.borland.dx.dataset.Column bxiProdSpecIdColumn = new com.borland.dx.dataset.Column();
		bxiProdSpecIdColumn.setVisible(0);
		bxiProdSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column bxiSpecNumColumn = new com.borland.dx.dataset.Column();
		bxiSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		bxiSpecNumColumn.setVisible(0);
		bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
		// QTY uses the EGN_TBL_DTL model, and its listener reacts to changes.
		com.borland.dx.dataset.Column bxiQtyColumn = new com.borland.dx.dataset.Column();
		bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
		com.borland.dx.dataset.Column bxiFlRateColumn = new com.borland.dx.dataset.Column();
		bxiFlRateColumn.setEditable(false);
		bxiFlRateColumn.setModel("RCR_BXI.FL_RATE");
		com.borland.dx.dataset.Column bxiRemarksColumn = new com.borland.dx.dataset.Column();
		bxiRemarksColumn.setModel("RCR_BXI.REMARKS");
		// MAX_LINE_NUM for BXI lines, a whole number of up to six digits, as in the detail set.
		com.borland.dx.dataset.Column bxiMaxLineNumColumn = new com.borland.dx.dataset.Column();
		bxiMaxLineNumColumn.setVisible(0);
		bxiMaxLineNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
		bxiMaxLineNumColumn.setCalcType(2);
		bxiMaxLineNumColumn.setScale(0);
		bxiMaxLineNumColumn.setPrecision(6);
		bxiMaxLineNumColumn.setDataType(10);
		bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
		// Box and quantity totals for BXI lines, all hidden. RCV_BOX_QTY_SUM and ACPT_BOX_QTY_SUM
		// sum the calculated per-row columns, so they follow those calculations. Lines with 2 and
		// 3 received boxes give RCV_BOX_SUM 5.
		com.borland.dx.dataset.Column bxiRcvBoxSumColumn = new com.borland.dx.dataset.Column();
		bxiRcvBoxSumColumn.setVisible(0);
		bxiRcvBoxSumColumn.setModel("RCR_BXI.RCV_BOX");
		bxiRcvBoxSumColumn.setColumnName("RCV_BOX_SUM");
		bxiRcvBoxSumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "RCV_BOX",
				new com.borland.dx.dataset.SumAggOperator()));
		bxiRcvBoxSumColumn.setCalcType(2);
		com.borland.dx.dataset.Column bxiRcvBoxQtySumColumn = new com.borland.dx.dataset.Column();
		bxiRcvBoxQtySumColumn.setVisible(0);
		bxiRcvBoxQtySumColumn.setModel("RCR_DTL.RCV_QTY");
		bxiRcvBoxQtySumColumn.setColumnName("RCV_BOX_QTY_SUM");
		bxiRcvBoxQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"RCV_BOX_QTY", new com.borland.dx.dataset.SumAggOperator()));
		bxiRcvBoxQtySumColumn.setCalcType(2);
		com.borland.dx.dataset.Column bxiAcptBoxSumColumn = new com.borland.dx.dataset.Column();
		bxiAcptBoxSumColumn.setVisible(0);
		bxiAcptBoxSumColumn.setModel("RCR_BXI.ACPT_BOX");
		bxiAcptBoxSumColumn.setColumnName("ACPT_BOX_SUM");
		bxiAcptBoxSumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ACPT_BOX",
				new com.borland.dx.dataset.SumAggOperator()));
		bxiAcptBoxSumColumn.setCalcType(2);
		com.borland.dx.dataset.Column bxiAcptBoxQtySumColumn = new com.borland.dx.dataset.Column();
		bxiAcptBoxQtySumColumn.setVisible(0);
		bxiAcptBoxQtySumColumn.setModel("RCR_DTL.ACPT_QTY");
		bxiAcptBoxQtySumColumn.setColumnName("ACPT_BOX_QTY_SUM");
		bxiAcptBoxQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"ACPT_BOX_QTY", new com.borland.dx.dataset.SumAggOperator()));
		bxiAcptBoxQtySumColumn.setCalcType(2);
		// All columns the BXI listeners and aggregates name must appear in this list.
		this.bxiDataSet
				.setColumns(new com.borland.dx.dataset.Column[] { bxiProdIdColumn,
						bxiProdCodeColumn, bxiProdClsIdColumn,
						bxiProdClsCodeColumn, bxiProdNameColumn,
						bxiUidAdoptedColumn, bxiSpecGrpIdColumn,
						bxiQtyDigitColumn, bxiColorIdColumn,
						bxiColorCodeColumn, bxiColorNameColumn,
						bxiEditionColumn, bxiEditionDescColumn,
						bxiSalesDateColumn, bxiFlRateColumn, bxiVenderIdColumn,
						bxiVenderCodeColumn, bxiVenderNameColumn,
						bxiLineNumColumn, bxiEgnStrColumn,
						bxiSatIdColumn, satNumColumn, satNameColumn,
						bxiUnitQtyColumn, bxiBlkSpecIdColumn,
						bxiBlkSpecNumColumn, bxiBlkSpecNameColumn,
						bxiProdSpecIdColumn, bxiSpecNumColumn,
						bxiUnitCodeColumn, bxiUnitNameColumn, bxiQtyColumn,
						bxiRcvBoxColumn, bxiRcvBoxQtyColumn, bxiAcptBoxColumn,
						bxiAcptBoxQtyColumn, bxiRejBoxColumn,
						bxiRemarksColumn, bxiMaxLineNumColumn,
						bxiRcvBoxSumColumn, bxiRcvBoxQtySumColumn,
						bxiAcptBoxSumColumn, bxiAcptBoxQtySumColumn });
		this.bxiDataSet.open();
		// BXI process (reject) rows for the side panel. The shape matches the detail reject set,
		// with BOX in place of QTY.
		com.borland.dx.dataset.Column bxiRejLineNumColumn = new com.borland.dx.dataset.Column();
		bxiRejLineNumColumn.setModel("RCR_BXI_PROC.LINE_NUM");
		com.borland.dx.dataset.Column bxiRejItemNumColumn = new com.borland.dx.dataset.Column();
		bxiRejItemNumColumn.setModel("RCR_BXI_PROC.ITEM_NUM");
		com.borland.dx.dataset.Column bxiRejAcceptedColumn = new com.borland.dx.dataset.Column();
		bxiRejAcceptedColumn.setModel("RCR_DTL_PROC.ACCEPTED");
		bxiRejAcceptedColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiRejAcceptedDescColumn = new com.borland.dx.dataset.Column();
		bxiRejAcceptedDescColumn.setModel("SYS_CODE_DESC.ACCEPTED_DESC");
		bxiRejAcceptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACCEPTED" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column bxiRejDmgTypeColumn = new com.borland.dx.dataset.Column();
		bxiRejDmgTypeColumn.setVisible(0);
		bxiRejDmgTypeColumn.setModel("RCR_BXI_PROC.DMG_TYPE");
		com.borland.dx.dataset.Column bxiRejDmgTypeDescColumn = new com.borland.dx.dataset.Column();
		bxiRejDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				dmgDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
				"DESCRIPTION", true));
		bxiRejDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
		com.borland.dx.dataset.Column bxiRejDmgRsnColumn = new com.borland.dx.dataset.Column();
		bxiRejDmgRsnColumn.setVisible(0);
		bxiRejDmgRsnColumn.setModel("RCR_BXI_PROC.DMG_RSN");
		com.borland.dx.dataset.Column bxiRejDmgRsnDescColumn = new com.borland.dx.dataset.Column();
		bxiRejDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				rsnDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
				"DESCRIPTION", true));
		bxiRejDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
		com.borland.dx.dataset.Column bxiRejBoxColumn2 = new com.borland.dx.dataset.Column();
		bxiRejBoxColumn2.setModel("RCR_BXI_PROC.BOX");
		com.borland.dx.dataset.Column bxiRejRemarksColumn = new com.borland.dx.dataset.Column();
		bxiRejRemarksColumn.setModel("RCR_BXI_PROC.REMARKS");
		this.bxiRejectDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				bxiRejLineNumColumn, bxiRejItemNumColumn, bxiRejAcceptedColumn,
				bxiRejAcceptedDescColumn, bxiRejDmgTypeColumn,
				bxiRejDmgTypeDescColumn, bxiRejDmgRsnColumn,
				bxiRejDmgRsnDescColumn, bxiRejBoxColumn2, bxiRejRemarksColumn });
		this.bxiRejectDataSet.open();
		// As for detail rejects, a row filter decides which BXI process rows are shown.
		this.bxiRejectDataSet
				.addRowFilterListener(new BxiRejectDataSetRowFilterListener());
		// The edit listener is attached before the columns are defined, so it is in place for
		// every edit once the set opens.
		this.boxDataSet.addEditListener(new BoxDataSetEditListener());
		// Box lines. BOX_CODE has a change listener, and the hidden BOX.* columns carry attributes
		// of the box.
		com.borland.dx.dataset.Column boxCodeColumn = new com.borland.dx.dataset.Column();
		boxCodeColumn.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
		boxCodeColumn.setModel("RCR_BOX.BOX_CODE");
		com.borland.dx.dataset.Column boxLineNumColumn = new com.borland.dx.dataset.Column();
		boxLineNumColumn.setVisible(1);
		boxLineNumColumn.setModel("RCR_BOX.LINE_NUM");
		com.borland.dx.dataset.Column boxRcvBoxColumn = new com.borland.dx.dataset.Column();
		boxRcvBoxColumn.setModel("RCR_BOX.RCV_BOX");
		boxRcvBoxColumn
				.addColumnChangeListener(new BoxDataSetRcrBoxColumnChangeListener());
		com.borland.dx.dataset.Column boxAcptBoxColumn = new com.borland.dx.dataset.Column();
		boxAcptBoxColumn
				.addColumnChangeListener(new BoxDataSetAcptBoxColumnChangeListener());
		boxAcptBoxColumn.setModel("RCR_BOX.ACPT_BOX");
		com.borland.dx.dataset.Column boxBxiEnabledColumn = new com.borland.dx.dataset.Column();
		boxBxiEnabledColumn.setVisible(0);
		boxBxiEnabledColumn.setModel("BOX.BXI_ENABLED");
		com.borland.dx.dataset.Column boxProdClsIdColumn = new com.borland.dx.dataset.Column();
		boxProdClsIdColumn.setVisible(0);
		boxProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
		com.borland.dx.dataset.Column boxColorIdColumn = new com.borland.dx.dataset.Column();
		boxColorIdColumn.setModel("BOX.COLOR_ID");
		boxColorIdColumn.setVisible(0);
		com.borland.dx.dataset.Column boxEgnStrColumn = new com.borland.dx.dataset.Column();
		boxEgnStrColumn.setVisible(0);
		boxEgnStrColumn.setModel("BOX.EGN_STR");
		com.borland.dx.dataset.Column boxSatIdColumn = new com.borland.dx.dataset.Column();
		boxSatIdColumn.setVisible(0);
		boxSatIdColumn.setModel("BOX.SAT_ID");
		// DMG_TYPE and DMG_RSN are edited directly on the box row through custom editors. Their
		// descriptions are read-only lookups.
		com.borland.dx.dataset.Column boxDmgTypeColumn = new com.borland.dx.dataset.Column();
		boxDmgTypeColumn.setModel("RCR_BOX.DMG_TYPE");
		boxDmgTypeColumn.setCustomEditable(true);
		boxDmgTypeColumn
				.addColumnChangeListener(new BoxDataSetDmgTypeColumnChangeListener());
		boxDmgTypeColumn
				.addColumnCustomEditListener(new BoxDataSetDmgTypeColumnCustomEditListener());
		com.borland.dx.dataset.Column boxDmgTypeDescColumn = new com.borland.dx.dataset.Column();
		boxDmgTypeDescColumn.setEditable(false);
		boxDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
		boxDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				dmgDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column boxDmgRsnColumn = new com.borland.dx.dataset.Column();
		boxDmgRsnColumn.setModel("RCR_BOX.DMG_RSN");
		boxDmgRsnColumn
				.addColumnChangeListener(new BoxDataSetDmgRsnColumnChangeListener());
		boxDmgRsnColumn.setCustomEditable(true);
		boxDmgRsnColumn
				.addColumnCustomEditListener(new BoxDataSetDmgRsnColumnCustomEditListener());
		com.borland.dx.dataset.Column boxDmgRsnDescColumn = new com.borland.dx.dataset.Column();
		boxDmgRsnDescColumn.setEditable(false);
		boxDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
		boxDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				rsnDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
				"DESCRIPTION", true));
		// MAX_LINE_NUM for boxes. LINE_NUM is visible here, unlike in the detail and BXI sets.
		com.borland.dx.dataset.Column boxMaxLineNumColumn = new com.borland.dx.dataset.Column();
		boxMaxLineNumColumn.setVisible(0);
		boxMaxLineNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
		boxMaxLineNumColumn.setCalcType(2);
		boxMaxLineNumColumn.setScale(0);
		boxMaxLineNumColumn.setPrecision(6);
		boxMaxLineNumColumn.setDataType(10);
		boxMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
		this.boxDataSet
				.setColumns(new com.borland.dx.dataset.Column[] { boxCodeColumn,
						boxLineNumColumn, boxRcvBoxColumn, boxAcptBoxColumn,
						boxBxiEnabledColumn, boxProdClsIdColumn,
						boxColorIdColumn, boxEgnStrColumn, boxSatIdColumn,
						boxDmgTypeColumn, boxDmgTypeDescColumn,
						boxDmgRsnColumn, boxDmgRsnDescColumn, boxMaxLineNumColumn });
		this.boxDataSet.open();
		// UID rows cannot be inserted or updated through the data set. Only deletion, through
		// uidDeleteAction and uidClearAction, and filling from code are left. The edit listener is
		// added first so it sees those deletions.
		this.uidDataSet.addEditListener(new UidDataSetEditListener());
		this.uidDataSet.setEnableInsert(false);
		this.uidDataSet.setEnableUpdate(false);
		com.borland.dx.dataset.Column uidProdUidColumn = new com.borland.dx.dataset.Column();
		uidProdUidColumn.setModel("RCR_UID.PROD_UID");
		com.borland.dx.dataset.Column uidProdIdColumn = new com.borland.dx.dataset.Column();
		uidProdIdColumn.setModel("RCR_UID.PROD_ID");
		uidProdIdColumn.setVisible(0);
		com.borland.dx.dataset.Column uidLineNumColumn = new com.borland.dx.dataset.Column();
		uidLineNumColumn.setModel("RLB_UID.LINE_NUM");
		uidLineNumColumn.setVisible(0);
		this.uidDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				uidProdUidColumn, uidProdIdColumn, uidLineNumColumn });
		this.uidDataSet.open();
		// Detail process input set. It repeats the detail product columns and adds ITEM_NUM and
		// the process fields. Most product fields are read-only because the product is picked by
		// code.
		com.borland.dx.dataset.Column dtlProcProdIdColumn = new com.borland.dx.dataset.Column();
		dtlProcProdIdColumn.setVisible(0);
		dtlProcProdIdColumn.setModel("RCR_DTL.PROD_ID");
		com.borland.dx.dataset.Column dtlProcProdCodeColumn = new com.borland.dx.dataset.Column();
		dtlProcProdCodeColumn
				.addColumnChangeListener(new DetailProcDataSetProdCodeColumnChangeListener());
		dtlProcProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column dtlProcProdClsIdColumn = new com.borland.dx.dataset.Column();
		dtlProcProdClsIdColumn.setVisible(0);
		dtlProcProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		com.borland.dx.dataset.Column dtlProcProdClsCodeColumn = new com.borland.dx.dataset.Column();
		dtlProcProdClsCodeColumn
				.addColumnChangeListener(new DetailProcDataSetProdCLsCodeColumnChangeListner());
		dtlProcProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		dtlProcProdClsCodeColumn.setVisible(0);
		com.borland.dx.dataset.Column dtlProcProdNameColumn = new com.borland.dx.dataset.Column();
		dtlProcProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		dtlProcProdNameColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcUidAdoptedColumn = new com.borland.dx.dataset.Column();
		dtlProcUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
		dtlProcUidAdoptedColumn.setVisible(0);
		com.borland.dx.dataset.Column dtlProcSpecGrpIdColumn = new com.borland.dx.dataset.Column();
		dtlProcSpecGrpIdColumn.setVisible(0);
		dtlProcSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column dtlProcQtyDigitColumn = new com.borland.dx.dataset.Column();
		dtlProcQtyDigitColumn.setVisible(0);
		dtlProcQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column dtlProcColorIdColumn = new com.borland.dx.dataset.Column();
		dtlProcColorIdColumn.setVisible(0);
		dtlProcColorIdColumn
				.addColumnChangeListener(new DetailProcDataSetColorIdColumnChangeListener());
		dtlProcColorIdColumn.setModel("PRODUCT.COLOR_ID");
		com.borland.dx.dataset.Column dtlProcColorCodeColumn = new com.borland.dx.dataset.Column();
		dtlProcColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				colorPickDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		dtlProcColorCodeColumn.setModel("COLOR.COLOR_CODE");
		dtlProcColorCodeColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcColorNameColumn = new com.borland.dx.dataset.Column();
		dtlProcColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				colorPickDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		dtlProcColorNameColumn.setModel("COLOR.COLOR_NAME");
		dtlProcColorNameColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcSpecIdColumn = new com.borland.dx.dataset.Column();
		dtlProcSpecIdColumn.setScale(0);
		dtlProcSpecIdColumn.setVisible(0);
		dtlProcSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column dtlProcSpecCodeColumn = new com.borland.dx.dataset.Column();
		dtlProcSpecCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
				"SPEC_CODE", true));
		dtlProcSpecCodeColumn.setVisible(0);
		dtlProcSpecCodeColumn.setModel("SPEC.SPEC_CODE");
		dtlProcSpecCodeColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcSpecNumColumn = new com.borland.dx.dataset.Column();
		dtlProcSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		dtlProcSpecNumColumn.setVisible(0);
		dtlProcSpecNumColumn.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column dtlProcSpecNameColumn = new com.borland.dx.dataset.Column();
		dtlProcSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		dtlProcSpecNameColumn.setModel("SPEC.SPEC_NAME");
		dtlProcSpecNameColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcEditionColumn = new com.borland.dx.dataset.Column();
		dtlProcEditionColumn.setModel("PRODUCT.EDITION");
		dtlProcEditionColumn.setVisible(0);
		com.borland.dx.dataset.Column dtlProcEditionDescColumn = new com.borland.dx.dataset.Column();
		dtlProcEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		dtlProcEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		dtlProcEditionDescColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcSalesDateColumn = new com.borland.dx.dataset.Column();
		dtlProcSalesDateColumn.setModel("PROD_CLS.SALES_DATE");
		dtlProcSalesDateColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcVenderIdColumn = new com.borland.dx.dataset.Column();
		dtlProcVenderIdColumn.setVisible(0);
		dtlProcVenderIdColumn.setModel("VENDER.VENDER_ID");
		com.borland.dx.dataset.Column dtlProcVenderCodeColumn = new com.borland.dx.dataset.Column();
		dtlProcVenderCodeColumn.setModel("VENDER.VENDER_CODE");
		dtlProcVenderCodeColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcVenderNameColumn = new com.borland.dx.dataset.Column();
		dtlProcVenderNameColumn.setModel("VENDER.VENDER_NAME");
		dtlProcVenderNameColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcLineNumColumn = new com.borland.dx.dataset.Column();
		dtlProcLineNumColumn.setVisible(0);
		dtlProcLineNumColumn.setModel("RCR_DTL.LINE_NUM");
		com.borland.dx.dataset.Column dtlProcRowNumColumn = new com.borland.dx.dataset.Column();
		dtlProcRowNumColumn.setModel("RCR_DTL.ROW_NUM");
		dtlProcRowNumColumn.setVisible(0);
		com.borland.dx.dataset.Column dtlProcItemNumColumn = new com.borland.dx.dataset.Column();
		dtlProcItemNumColumn.setVisible(0);
		dtlProcItemNumColumn.setModel("RCR_DTL_PROC.ITEM_NUM");
		// ACCEPTED is hidden and has its own change listener. The value is set from
		// acceptedComboBox in the process input panel, not typed in the table.
		com.borland.dx.dataset.Column dtlProcAcceptedColumn = new com.borland.dx.dataset.Column();
		dtlProcAcceptedColumn.setModel("RCR_DTL_PROC.ACCEPTED");
		dtlProcAcceptedColumn.setVisible(0);
		dtlProcAcceptedColumn
				.addColumnChangeListener(new DtlProcDataSetAcceptedColumnChangeListener());
		com.borland.dx.dataset.Column dtlProcAcceptedDescColumn = new com.borland.dx.dataset.Column();
		dtlProcAcceptedDescColumn.setModel("SYS_CODE_DESC.ACCEPTED_DESC");
		dtlProcAcceptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACCEPTED" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column dtlProcDmgTypeColumn = new com.borland.dx.dataset.Column();
		dtlProcDmgTypeColumn.setModel("RCR_DTL_PROC.DMG_TYPE");
		dtlProcDmgTypeColumn.setCustomEditable(true);
		dtlProcDmgTypeColumn
				.addColumnChangeListener(new DtlProcDataSetDmgTypeColumnChangeListener());
		dtlProcDmgTypeColumn
				.addColumnCustomEditListener(new DtlProcDataSetDmgTypeColumnCustomEditListener());
		com.borland.dx.dataset.Column dtlProcDmgTypeDescColumn = new com.borland.dx.dataset.Column();
		dtlProcDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
		dtlProcDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				dmgDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
				"DESCRIPTION", true));
		dtlProcDmgTypeDescColumn.setEditable(false);
		com.borland.dx.dataset.Column dtlProcDmgRsnColumn = new com.borland.dx.dataset.Column();
		dtlProcDmgRsnColumn.setModel("RCR_DTL_PROC.DMG_RSN");
		dtlProcDmgRsnColumn.setCustomEditable(true);
		dtlProcDmgRsnColumn
				.addColumnChangeListener(new DtlProcDataSetDmgRsnColumnChangeListener());
		dtlProcDmgRsnColumn
				.addColumnCustomEditListener(new DtlProcDataSetDmgRsnColumnCustomEditListener());
		com.borland.dx.dataset.Column dtlProcDmgRsnDescColumn = new com.borland.dx.dataset.Column();
		dtlProcDmgRsnDescColumn.setEditable(false);
		dtlProcDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
		dtlProcDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				rsnDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column dtlProcQtyColumn = new com.borland.dx.dataset.Column();
		dtlProcQtyColumn
				.addColumnChangeListener(new DtlProcDataSetQtyColumnChangeListener());
		dtlProcQtyColumn.setModel("RCR_DTL_PROC.QTY");
		com.borland.dx.dataset.Column dtlProcRemarksColumn = new com.borland.dx.dataset.Column();
		dtlProcRemarksColumn.setModel("RCR_DTL_PROC.REMARKS");
		// TTL_QTY sums QTY over the process rows, and dtlProcTtlQtyValue shows it. Rows of 3 and 4
		// show 7.
		com.borland.dx.dataset.Column dtlProcTtlQtyColumn = new com.borland.dx.dataset.Column();
		dtlProcTtlQtyColumn.setModel("RCR_DTL.RCV_QTY");
		dtlProcTtlQtyColumn.setColumnName("TTL_QTY");
		dtlProcTtlQtyColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY",
				new com.borland.dx.dataset.SumAggOperator()));
		dtlProcTtlQtyColumn.setCalcType(2);
		this.dtlProcDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				dtlProcProdIdColumn, dtlProcProdCodeColumn,
				dtlProcProdClsIdColumn, dtlProcProdClsCodeColumn,
				dtlProcProdNameColumn, dtlProcUidAdoptedColumn,
				dtlProcSpecGrpIdColumn, dtlProcQtyDigitColumn,
				dtlProcColorIdColumn, dtlProcColorCodeColumn,
				dtlProcColorNameColumn, dtlProcSpecIdColumn,
				dtlProcSpecCodeColumn, dtlProcSpecNumColumn,
				dtlProcSpecNameColumn, dtlProcEditionColumn,
				dtlProcEditionDescColumn, dtlProcSalesDateColumn,
				dtlProcVenderIdColumn, dtlProcVenderCodeColumn,
				dtlProcVenderNameColumn, dtlProcLineNumColumn,
				dtlProcRowNumColumn, dtlProcItemNumColumn,
				dtlProcAcceptedColumn, dtlProcAcceptedDescColumn,
				dtlProcDmgTypeColumn, dtlProcDmgTypeDescColumn,
				dtlProcDmgRsnColumn, dtlProcDmgRsnDescColumn,
				dtlProcQtyColumn, dtlProcRemarksColumn, dtlProcTtlQtyColumn });
		this.dtlProcDataSet.open();
		// The edit listener is added after open, for edits made once the set holds rows.
		this.dtlProcDataSet
				.addEditListener(new DetailProcDataSetEditListener());
		// BXI process input set. Its product-code, colour-id, block-spec and quantity columns
		// reuse the listener classes of the BXI set, so both sets react the same way to those
		// edits.
		com.borland.dx.dataset.Column bxiProcRcrDtlProdIdColumn = new com.borland.dx.dataset.Column();
		bxiProcRcrDtlProdIdColumn.setVisible(0);
		bxiProcRcrDtlProdIdColumn.setModel("RCR_DTL.PROD_ID");
		com.borland.dx.dataset.Column bxiProcProdCodeColumn = new com.borland.dx.dataset.Column();
		bxiProcProdCodeColumn
				.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		bxiProcProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column bxiProcProdClsIdColumn = new com.borland.dx.dataset.Column();
		bxiProcProdClsIdColumn.setVisible(0);
		bxiProcProdClsIdColumn.setModel("RCR_BXI.PROD_CLS_ID");
		com.borland.dx.dataset.Column bxiProcProdClsCodeColumn = new com.borland.dx.dataset.Column();
		bxiProcProdClsCodeColumn.setCustomEditable(true);
		bxiProcProdClsCodeColumn
				.addColumnCustomEditListener(new BxiProcDataSetProdClsCodeColumnCustomEditListener());
		bxiProcProdClsCodeColumn
				.addColumnChangeListener(new BxiProcDataSetProdClsCodeColumnChangeListener());
		bxiProcProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column bxiProcProdNameColumn = new com.borland.dx.dataset.Column();
		bxiProcProdNameColumn.setEditable(false);
		bxiProcProdNameColumn.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column bxiProcUidAdoptedColumn = new com.borland.dx.dataset.Column();
		bxiProcUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
		bxiProcUidAdoptedColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcSpecGrpIdColumn = new com.borland.dx.dataset.Column();
		bxiProcSpecGrpIdColumn.setVisible(0);
		bxiProcSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column bxiProcQtyDigitColumn = new com.borland.dx.dataset.Column();
		bxiProcQtyDigitColumn.setVisible(0);
		bxiProcQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column bxiProcColorIdColumn = new com.borland.dx.dataset.Column();
		bxiProcColorIdColumn
				.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		bxiProcColorIdColumn.setModel("RCR_BXI.COLOR_ID");
		bxiProcColorIdColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcColorCodeColumn = new com.borland.dx.dataset.Column();
		bxiProcColorCodeColumn.setCustomEditable(true);
		bxiProcColorCodeColumn
				.addColumnCustomEditListener(new BxiProcDataSetColorCodeColumnCustomEditListener());
		bxiProcColorCodeColumn.setVisible(0);
		bxiProcColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				colorPickDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		bxiProcColorCodeColumn.setModel("COLOR.COLOR_CODE");
		com.borland.dx.dataset.Column bxiProcColorNameColumn = new com.borland.dx.dataset.Column();
		bxiProcColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				colorPickDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		bxiProcColorNameColumn.setModel("COLOR.COLOR_NAME");
		bxiProcColorNameColumn.setEditable(false);
		com.borland.dx.dataset.Column bxiProcEditionColumn = new com.borland.dx.dataset.Column();
		bxiProcEditionColumn.setModel("PRODUCT.EDITION");
		bxiProcEditionColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcEditionDescColumn = new com.borland.dx.dataset.Column();
		bxiProcEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		bxiProcEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column bxiProcSalesDateColumn = new com.borland.dx.dataset.Column();
		bxiProcSalesDateColumn.setModel("PROD_CLS.SALES_DATE");
		bxiProcSalesDateColumn.setEditable(false);
		com.borland.dx.dataset.Column bxiProcVenderIdColumn = new com.borland.dx.dataset.Column();
		bxiProcVenderIdColumn.setVisible(0);
		bxiProcVenderIdColumn.setModel("VENDER.VENDER_ID");
		com.borland.dx.dataset.Column bxiProcVenderCodeColumn = new com.borland.dx.dataset.Column();
		bxiProcVenderCodeColumn.setModel("VENDER.VENDER_CODE");
		bxiProcVenderCodeColumn.setEditable(false);
		com.borland.dx.dataset.Column bxiProcVenderNameColumn = new com.borland.dx.dataset.Column();
		bxiProcVenderNameColumn.setModel("VENDER.VENDER_NAME");
		bxiProcVenderNameColumn.setEditable(false);
		com.borland.dx.dataset.Column bxiProcEgnStrColumn = new com.borland.dx.dataset.Column();
		bxiProcEgnStrColumn.setVisible(0);
		bxiProcEgnStrColumn.setModel("RCR_BXI.EGN_STR");
		com.borland.dx.dataset.Column bxiProcRcrLineNumColumn = new com.borland.dx.dataset.Column();
		bxiProcRcrLineNumColumn.setVisible(0);
		bxiProcRcrLineNumColumn.setModel("RCR_BXI.LINE_NUM");
		com.borland.dx.dataset.Column bxiProcSatIdColumn = new com.borland.dx.dataset.Column();
		bxiProcSatIdColumn.setVisible(0);
		bxiProcSatIdColumn.setModel("RCR_BXI.SAT_ID");
		com.borland.dx.dataset.Column bxiProcSatNumColumn = new com.borland.dx.dataset.Column();
		bxiProcSatNumColumn.setModel("SAT.SAT_NUM");
		com.borland.dx.dataset.Column bxiProcSatNameColumn = new com.borland.dx.dataset.Column();
		bxiProcSatNameColumn.setModel("SAT.SAT_NAME");
		bxiProcSatNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				satDataSet, new String[] { "SAT_ID" },
				new String[] { "SAT_NAME" }, new String[] { "SAT_ID" },
				"SAT_NAME", true));
		bxiProcSatNameColumn.setEditable(false);
		bxiProcSatNameColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcBlkSpecIdColumn = new com.borland.dx.dataset.Column();
		bxiProcBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
		bxiProcBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
		bxiProcBlkSpecIdColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcBlkSpecNumColumn = new com.borland.dx.dataset.Column();
		bxiProcBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
		bxiProcBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
		bxiProcBlkSpecNumColumn.setCustomEditable(true);
		bxiProcBlkSpecNumColumn
				.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		bxiProcBlkSpecNumColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcBlkSpecNameColumn = new com.borland.dx.dataset.Column();
		bxiProcBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
		bxiProcBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
		bxiProcBlkSpecNameColumn.setEditable(false);
		bxiProcBlkSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" },
				"SPEC_NAME", true));
		bxiProcBlkSpecNameColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcUnitQtyColumn = new com.borland.dx.dataset.Column();
		bxiProcUnitQtyColumn.setVisible(0);
		bxiProcUnitQtyColumn.setModel("RCR_BXI.UNIT_QTY");
		com.borland.dx.dataset.Column bxiProcProdSpecIdColumn = new com.borland.dx.dataset.Column();
		bxiProcProdSpecIdColumn.setVisible(0);
		bxiProcProdSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column bxiProcSpecNumColumn = new com.borland.dx.dataset.Column();
		bxiProcSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		bxiProcSpecNumColumn.setVisible(0);
		bxiProcSpecNumColumn.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column bxiProcQtyColumn = new com.borland.dx.dataset.Column();
		bxiProcQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		bxiProcQtyColumn.setModel("EGN_TBL_DTL.QTY");
		com.borland.dx.dataset.Column bxiProcRcrItemNumColumn = new com.borland.dx.dataset.Column();
		bxiProcRcrItemNumColumn.setVisible(0);
		bxiProcRcrItemNumColumn.setModel("RCR_BXI_PROC.ITEM_NUM");
		com.borland.dx.dataset.Column bxiProcAcceptedColumn = new com.borland.dx.dataset.Column();
		bxiProcAcceptedColumn.setModel("RCR_BXI_PROC.ACCEPTED");
		bxiProcAcceptedColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcAcceptedDescColumn = new com.borland.dx.dataset.Column();
		bxiProcAcceptedDescColumn.setModel("SYS_CODE_DESC.ACCEPTED_DESC");
		bxiProcAcceptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolDescDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACCEPTED" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column bxiProcDmgTypeColumn = new com.borland.dx.dataset.Column();
		bxiProcDmgTypeColumn.setModel("RCR_BXI_PROC.DMG_TYPE");
		bxiProcDmgTypeColumn.setCustomEditable(true);
		bxiProcDmgTypeColumn
				.addColumnChangeListener(new BxiProcDataSetDmgTypeColumnChangeListener());
		bxiProcDmgTypeColumn
				.addColumnCustomEditListener(new BxiProcDataSetDmgTypeColumnCustomEditListener());
		com.borland.dx.dataset.Column bxiProcDmgTypeDescColumn = new com.borland.dx.dataset.Column();
		bxiProcDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
		bxiProcDmgTypeDescColumn.setEditable(false);
		bxiProcDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				dmgDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
				"DESCRIPTION", true));
		com.borland.dx.dataset.Column bxiProcDmgRsnColumn = new com.borland.dx.dataset.Column();
		bxiProcDmgRsnColumn.setModel("RCR_BXI_PROC.DMG_RSN");
		bxiProcDmgRsnColumn.setCustomEditable(true);
		bxiProcDmgRsnColumn
				.addColumnChangeListener(new BxiProcDataSetDmgRsnColumnChangeListener());
		bxiProcDmgRsnColumn
				.addColumnCustomEditListener(new BxiProcDataSetDmgRsnColumnCustomEditListener());
		com.borland.dx.dataset.Column bxiProcDmgRsnDescColumn = new com.borland.dx.dataset.Column();
		bxiProcDmgRsnDescColumn.setEditable(false);
		bxiProcDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
		bxiProcDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				rsnDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
				"DESCRIPTION", true));
		// BOX is the input. BOX_QTY is a per-row calculated column under the same model, and
		// BOX_SUM and BOX_QTY_SUM total the two over all rows. Rows of 1 and 2 boxes give BOX_SUM
		// 3.
		com.borland.dx.dataset.Column bxiProcBoxColumn = new com.borland.dx.dataset.Column();
		bxiProcBoxColumn.setModel("RCR_BXI_PROC.BOX");
		com.borland.dx.dataset.Column bxiProcBoxQtyColumn = new com.borland.dx.dataset.Column();
		bxiProcBoxQtyColumn.setModel("RCR_BXI_PROC.BOX");
		bxiProcBoxQtyColumn.setColumnName("BOX_QTY");
		bxiProcBoxQtyColumn.setEditable(false);
		bxiProcBoxQtyColumn.setCalcType(1);
		com.borland.dx.dataset.Column bxiProcBoxSumColumn = new com.borland.dx.dataset.Column();
		bxiProcBoxSumColumn.setModel("RCR_BXI_PROC.BOX");
		bxiProcBoxSumColumn.setColumnName("BOX_SUM");
		bxiProcBoxSumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX",
				new com.borland.dx.dataset.SumAggOperator()));
		bxiProcBoxSumColumn.setCalcType(2);
		bxiProcBoxSumColumn.setVisible(0);
		com.borland.dx.dataset.Column bxiProcBoxQtySumColumn = new com.borland.dx.dataset.Column();
		bxiProcBoxQtySumColumn.setVisible(0);
		bxiProcBoxQtySumColumn.setModel("RCR_DTL_PROC.QTY");
		bxiProcBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
		bxiProcBoxQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_QTY",
				new com.borland.dx.dataset.SumAggOperator()));
		bxiProcBoxQtySumColumn.setCalcType(2);
		com.borland.dx.dataset.Column bxiProcRemarksColumn = new com.borland.dx.dataset.Column();
		bxiProcRemarksColumn.setModel("RCR_BXI_PROC.REMARKS");
		this.bxiProcDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				bxiProcRcrDtlProdIdColumn, bxiProcProdCodeColumn,
				bxiProcProdClsIdColumn, bxiProcProdClsCodeColumn,
				bxiProcProdNameColumn, bxiProcUidAdoptedColumn,
				bxiProcSpecGrpIdColumn, bxiProcQtyDigitColumn,
				bxiProcColorIdColumn, bxiProcColorCodeColumn,
				bxiProcColorNameColumn, bxiProcEditionColumn,
				bxiProcEditionDescColumn, bxiProcSalesDateColumn,
				bxiProcVenderIdColumn, bxiProcVenderCodeColumn,
				bxiProcVenderNameColumn, bxiProcAcceptedColumn,
				bxiProcAcceptedDescColumn, bxiProcEgnStrColumn,
				bxiProcQtyColumn, bxiProcSatIdColumn, bxiProcSatNumColumn,
				bxiProcSatNameColumn, bxiProcUnitQtyColumn,
				bxiProcBlkSpecIdColumn, bxiProcBlkSpecNumColumn,
				bxiProcBlkSpecNameColumn, bxiProcProdSpecIdColumn,
				bxiProcSpecNumColumn, bxiProcBoxColumn, bxiProcBoxQtyColumn,
				bxiProcRcrItemNumColumn, bxiProcRcrLineNumColumn,
				bxiProcDmgTypeColumn, bxiProcDmgTypeDescColumn,
				bxiProcDmgRsnColumn, bxiProcDmgRsnDescColumn,
				bxiProcRemarksColumn, bxiProcBoxSumColumn,
				bxiProcBoxQtySumColumn });
		this.bxiProcDataSet.open();
		this.bxiProcDataSet
				.addEditListener(new BxiProcDataSetEditListener());
		// A TdDataSet wraps bxiProcDataSet, and bxiProcTable binds to the wrapper. Its listeners
		// are registered before setDataSet, so none miss the rows loaded when the wrapped set is
		// attached.
		this.bxiProcTdDataSet = new TdDataSet();
		this.bxiProcTdDataSet.addEditListener(new BxiProcTdDataSetEditListener());
		this.bxiProcTdDataSet
				.addColumnChangeListener(new BxiProcTdDataSetColumnChangeListener());
		this.bxiProcTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		this.bxiProcTdDataSet.addLoadRowListener(new BxiProcTdDataSetLoadRowListener());
		this.bxiProcTdDataSet
				.addStoreListener(new BxiProcTdDataSetStoreListener());
		this.bxiProcTdDataSet.setDataSet(this.bxiProcDataSet);
		// The frame title is the caption of the RCR model.
		this.setTitle(DataModel.getDefault().getCaption("RCR"));
		formFooterPanel.setLayout(new BorderLayout());

		// ======== detailSummaryExtendedPanel ========
		{
			// In these GridBag layouts the fixed 5-pixel rows and columns act as gutters.
			// Components go in the odd cells between them.
			GridBagLayout l = new GridBagLayout();

			l.rowHeights = new int[] { 5, 5, 5 };
			l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
			detailSummaryExtendedPanel.setLayout(l);
		}

		// A resize weight of 0 gives all extra height to the lower part of the split pane.
		formPane.setResizeWeight(0);

		// ======== masterPanel ========
		{

			GridBagLayout l = new GridBagLayout();

			l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
			l.rowHeights = new int[] { 0, 5, 0, 5 };
			masterPanel.setLayout(l);
		}

		// Preferred sizes are counted in row heights, so they scale with the table font. The list
		// is 12 rows wide and 10 rows high, and the detail table 32 by 15.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 12, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 32, detailTable.getRowHeight() * 15));

		// ======== footerExtendedPanel ========
		{

			GridBagLayout l = new GridBagLayout();
			l.columnWidths = new int[] { 5, 0, 0, 5 };
			footerExtendedPanel.setLayout(l);
		}

		rcrNumLabel = new JLabel();
		rcrNumLabel.setText(DataModel.getDefault().getLabel("RCR.RCR_NUM"));
		masterPanel.add(rcrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
		 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		docNumberField = new JdbTextField();
		docNumberField.setDataSet(masterDataSet);
		// The document number and date are shown but not editable here.
		docNumberField.setEditable(false);
		docNumberField.setColumnName("RCR_NUM");
		masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1,
		 0.50, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("RCR.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
		 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.50,
		 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		grnNumLabel = new JLabel();
		// The GRN label is coloured with the active-caption colour, like the BXI-enabled label
		// further down.
		grnNumLabel.setForeground(SystemColor.activeCaption);
		grnNumLabel
				.setText(DataModel.getDefault().getLabel("RCR.GRN_NUM"));
		masterPanel.add(grnNumLabel, new GridBagConstraints(7, 0, 1, 1,
		 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ======== grnNumPanel ========
		grnNumPanel = new JPanel();
		{
			grnNumPanel.setLayout(new BorderLayout());
		}
		masterPanel.add(grnNumPanel, new GridBagConstraints(8, 0, 1, 1, 0.5,
		 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		grnNumField = new JdbTextField();
		// A mouse listener on the GRN field adds mouse handling beyond the lookup button.
		grnNumField
				.addMouseListener(new ReceivingReportFrame.GrnNumMouseListener());
		grnNumField.setColumns(8);
		grnNumField.setDataSet(masterDataSet);
		grnNumField.setColumnName("GRN_NUM");
		grnNumPanel.add(grnNumField);

		grnNumButton = new JdbButton();
		// Binding the button to GRN_NUM makes it start that column's custom edit.
		grnNumButton.setDataSet(masterDataSet);
		grnNumButton.setColumnName("GRN_NUM");
		grnNumButton.setMargin(new Insets(0, 0, 0, 0));
		grnNumButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		grnNumPanel.add(grnNumButton, BorderLayout.EAST);

		acptrNumLabel = new JLabel();
		acptrNumLabel.setText(DataModel.getDefault().getLabel("ACPTR.ACPTR_NUM"));
		masterPanel.add(acptrNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
		 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ======== acptrNumPanel ========
		acptrNumPanel = new JPanel();
		{
			acptrNumPanel.setLayout(new BorderLayout());
		}
		masterPanel.add(acptrNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0,
		 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		acptrNumField = new JdbTextField();
		acptrNumField.setDataSet(masterDataSet);
		acptrNumField.setColumnName("ACPTR_NUM");
		acptrNumPanel.add(acptrNumField);

		acptrNumButton = new JdbButton();
		acptrNumButton.setDataSet(masterDataSet);
		acptrNumButton.setColumnName("ACPTR_NUM");
		acptrNumButton.setMargin(new Insets(0, 0, 0, 0));
		acptrNumButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		acptrNumPanel.add(acptrNumButton, BorderLayout.EAST);

		acptrNameLabel = new JLabel();
		acptrNameLabel
				.setText(DataModel.getDefault().getLabel("ACPTR.ACPTR_NAME"));
		masterPanel.add(acptrNameLabel, new GridBagConstraints(4, 2, 1, 1,
		 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		acptrNameField = new JdbTextField();
		acptrNameField.setDataSet(masterDataSet);
		acptrNameField.setColumnName("ACPTR_NAME");
		// The acceptor name is filled from the number, so it is read-only.
		acptrNameField.setEditable(false);
		masterPanel.add(acptrNameField, new GridBagConstraints(5, 2, 1, 1, 0.0,
		 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- detailToolBar ----
		detailToolBar.addSeparator();

		// ---- detailImportFromDcButton ----
		detailImportFromDcButton = new JButton();
		detailImportFromDcButton.setAction(detailImportFromDcAction);
		// The text is cleared after setAction so the toolbar button shows only the action's icon.
		// Toolbar buttons below repeat this.
		detailImportFromDcButton.setText("");
		detailToolBar.add(detailImportFromDcButton);
		detailToolBar.addSeparator();

		// ---- detailAssisInfoCheckBox ----
		detailAssisInfoCheckBox = new JCheckBox();
		detailAssisInfoCheckBox
				.addItemListener(new ReceivingReportFrame.DetailAssisInfoCheckItemListener());
		detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INFO"));
		detailToolBar.add(detailAssisInfoCheckBox);

		// ---- detailAssisInputCheckBox ----
		detailAssisInputCheckBox = new JCheckBox();
		detailAssisInputCheckBox
				.addItemListener(new ReceivingReportFrame.DetailAssisInputCheckItemListener());
		detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		detailToolBar.add(detailAssisInputCheckBox);

		// ---- spreadCheckBox ----
		spreadCheckBox = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadCheckBox
				.addActionListener(new ReceivingReportFrame.DetailSpreadedCheckActionListener());
		detailToolBar.add(spreadCheckBox);

		// ======== detailToolBarPanel ========
		detailToolBarPanel = new JPanel();
		detailToolBar.add(detailToolBarPanel);

		// ---- detailLineProcCheckBox ----
		detailLineProcCheckBox = new JCheckBox();
		detailLineProcCheckBox.setText(java.text.MessageFormat.format(DataModel
				.getDefault().getCaption("INFO_OF"),
				new Object[] { DataModel.getDefault().getCaption("PROCESS") }));
		detailLineProcCheckBox
				.addItemListener(new ReceivingReportFrame.ShowDetailLineProcCheckItemListener());
		// The process check box starts hidden, and code elsewhere shows it.
		detailLineProcCheckBox.setVisible(false);
		detailToolBar.add(detailLineProcCheckBox);

		// ======== detailInputContainer ========
		detailInputContainer = new JPanel();
		{
			detailInputContainer.setLayout(new BorderLayout());
		}
		detailFooterPanel.add(detailInputContainer, BorderLayout.NORTH);

		// ======== pssInfoPanel ========
		pssInfoPanel = new PssInfoPanel();
		detailInputContainer.add(pssInfoPanel, BorderLayout.NORTH);
		// The assist info and input panels start hidden. The check boxes' item listeners control
		// them.
		pssInfoPanel.setVisible(false);

		// ======== productInputPanel ========
		productInputPanel = new ProductInputPanel();
		productInputPanel.setVisible(false);
		detailInputContainer.add(productInputPanel, BorderLayout.SOUTH);

		// ---- detailTtlRcvQtyLabel ----
		detailTtlRcvQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlRcvQtyLabel,
		 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
		 0, 0, 0, 0), 0, 0));
		detailTtlRcvQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_QTY"));

		// ---- detailRcvQtySumLabel ----
		detailRcvQtySumLabel = new JdbLabel();
		detailRcvQtySumLabel.setDataSet(detailDataSet);
		detailRcvQtySumLabel.setColumnName("RCV_QTY_SUM");
		detailSummaryExtendedPanel.add(detailRcvQtySumLabel,
		 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
		 0, 0, 0, 0), 0, 0));

		// ---- detailTtlAcptQtyLabel ----
		detailTtlAcptQtyLabel = new JLabel();
		detailSummaryExtendedPanel.add(detailTtlAcptQtyLabel,
		 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
		 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
		 0, 0, 0, 0), 0, 0));
		detailTtlAcptQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_QTY"));

		// ---- detailAcptQtySumLabel ----
		detailAcptQtySumLabel = new JdbLabel();
		detailAcptQtySumLabel.setDataSet(detailDataSet);
		detailAcptQtySumLabel.setColumnName("ACPT_QTY_SUM");
		detailSummaryExtendedPanel.add(detailAcptQtySumLabel,
		 new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
		 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
		 0, 0, 0, 0), 0, 0));

		// ======== detailSummarySpacerPanel ========
		detailSummarySpacerPanel = new JPanel();
		detailSummaryExtendedPanel.add(detailSummarySpacerPanel,
		 new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
		 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
		 0, 0, 0, 0), 0, 0));

		// ======== footerLeftPanel ========
		footerLeftPanel = new JPanel();
		formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

		// ---- progressDescLabel ----
		progressDescLabel = new JdbLabel();
		footerLeftPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");

		// ---- suspendedLabel ----
		suspendedLabel = new JLabel();
		// The SUSPENDED caption is drawn in red, next to the progress description.
		suspendedLabel.setForeground(SystemColor.RED);
		footerLeftPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));

		formFooterRightPanel = new JPanel();
		{

			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 5, 5 };
			l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5 };
			formFooterRightPanel.setLayout(l);
		}
		formFooterPanel.add(formFooterRightPanel, BorderLayout.EAST);

		// ---- oprLabel ----
		oprLabel = new JLabel();
		formFooterRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		// ---- oprNumLabel ----
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		formFooterRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- oprNameLabel ----
		oprNameLabel = new JdbLabel();
		formFooterRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		// ======== bxiPanel ========
		bxiPanel = new JPanel();
		{
			bxiPanel.setLayout(new BorderLayout());
		}
		// Tabs are added in order BXI, box, detail process, BXI process, UID, basic, control and
		// remarks, after any tabs the base frame adds.
		detailPane
				.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);

		// ======== bxiToolBar ========
		{
			bxiToolBar = new JToolBar(java.text.MessageFormat.format(DataModel
					.getDefault().getCaption("TOOL_BAR_OF"),
					new Object[] { DataModel.getDefault().getCaption("BXI") }));
		}
		bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

		// ---- bxiNewButton ----
		bxiNewButton = new JButton();
		bxiNewButton.setAction(bxiNewAction);
		bxiNewButton.setText("");
		bxiToolBar.add(bxiNewButton);

		// ---- bxiBatchButton ----
		bxiBatchButton = new JButton();
		bxiBatchButton.setAction(bxiBatchAction);
		bxiBatchButton.setText("");
		bxiToolBar.add(bxiBatchButton);

		// ---- bxiDeleteButton ----
		bxiDeleteButton = new JButton();
		bxiDeleteButton.setAction(bxiDeleteAction);
		bxiDeleteButton.setText("");
		bxiToolBar.add(bxiDeleteButton);

		// ---- bxiClearButton ----
		bxiClearButton = new JButton();
		bxiClearButton.setAction(clearAction);
		bxiClearButton.setText("");
		bxiToolBar.add(bxiClearButton);
		bxiToolBar.addSeparator();

		// ---- bxiImportFromDcButton ----
		bxiImportFromDcButton = new JButton();
		bxiImportFromDcButton.setAction(bxiImportFromDcAction);
		bxiImportFromDcButton.setText("");
		bxiToolBar.add(bxiImportFromDcButton);

		// ---- assistInputCheckBox ----
		assistInputCheckBox = new JCheckBox();
		assistInputCheckBox
				.addItemListener(new ReceivingReportFrame.BxiAssisInputCheckItemListener());
		assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		bxiToolBar.add(assistInputCheckBox);
		bxiToolBar.addSeparator();

		// ---- bxiDmgButton ----
		bxiDmgButton = new JButton();
		// The damage button starts hidden.
		bxiDmgButton.setVisible(false);
		bxiDmgButton
				.addActionListener(new ReceivingReportFrame.BxiDmgButtonActionListener());
		bxiDmgButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/detail.png")));
		bxiToolBar.add(bxiDmgButton);

		// ======== bxiToolBarPanel ========
		bxiToolBarPanel = new JPanel();
		bxiToolBar.add(bxiToolBarPanel);

		// ---- bxiLineProcCheckBox ----
		bxiLineProcCheckBox = new JCheckBox();
		bxiLineProcCheckBox.setText(java.text.MessageFormat.format(DataModel
				.getDefault().getCaption("INFO_OF"),
				new Object[] { DataModel.getDefault().getCaption("PROCESS") }));
		bxiLineProcCheckBox
				.addItemListener(new ReceivingReportFrame.ShowBxiLineCheckItemListener());
		bxiLineProcCheckBox.setVisible(false);
		bxiToolBar.add(bxiLineProcCheckBox);

		// ======== bxiTableScrollPane ========
		bxiTableScrollPane = new TableScrollPane();
		bxiPanel.add(bxiTableScrollPane, BorderLayout.CENTER);

		// ---- bxiTable ----
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");

		// Detail and BXI tabular wrappers are created here with their listeners. bxiTdDataSet
		// wraps bxiDataSet, and the BXI table and totals bind to the wrapper.
		detailTdDataSet = new TdDataSet();
		detailTdDataSet
				.addKeysValidateListener(new ReceivingReportFrame.DetailTdDataSetTdKeysValidateListener());
		detailTdDataSet
				.addNavigationListener(new ReceivingReportFrame.DetailTdDataSetNavigationListener());
		bxiTdDataSet = new TdDataSet();
		bxiTdDataSet
				.addColumnChangeListener(new ReceivingReportFrame.BxiTdDataSetColumnChangeListener());
		bxiTdDataSet
				.addKeysValidateListener(new ReceivingReportFrame.BxiTdDataSetTdKeysValidateListener());
		bxiTdDataSet
				.addLoadRowListener(new ReceivingReportFrame.BxiTdDataSetLoadRowListener());
		bxiTdDataSet
				.addStoreListener(new ReceivingReportFrame.BxiTdDataSetStoreListener());
		bxiTdDataSet
				.addNavigationListener(new ReceivingReportFrame.BxiTdDataSetNavigationListener());
		bxiTdDataSet
				.addEditListener(new ReceivingReportFrame.BxiTdDataSetEditListener());
		// The listeners are added before setDataSet so that the load and store listeners see the
		// first rows.
		bxiTdDataSet.setDataSet(bxiDataSet);
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		bxiTableScrollPane.setViewportView(bxiTable);
		bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable
				.getRowHeight() * 32, bxiTable.getRowHeight() * 15));
		// The table binds to the wrapper, not to bxiDataSet, so edits pass through the wrapper's
		// listeners.
		bxiTable.setDataSet(bxiTdDataSet);
		bxiTable.addMouseListener(new ReceivingReportFrame.BxiTableMouseListener());

		// ======== bxiFooterPanel ========
		bxiFooterPanel = new JPanel();
		{
			bxiFooterPanel.setLayout(new BorderLayout());
		}
		bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);

		// ======== bxiTotalsPanel ========
		bxiTotalsPanel = new JPanel();
		{

			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 5, 5 };
			l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
			bxiTotalsPanel.setLayout(l);
		}
		bxiFooterPanel.add(bxiTotalsPanel, BorderLayout.WEST);

		// ---- bxiTtlRcvBoxLabel ----
		bxiTtlRcvBoxLabel = new JLabel();
		bxiTotalsPanel.add(bxiTtlRcvBoxLabel, new GridBagConstraints(1, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlRcvBoxLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_BOX"));

		// ---- bxiRcvBoxSumLabel ----
		bxiRcvBoxSumLabel = new JdbLabel();
		// These labels start at "0" so the footer shows a number before any data loads.
		bxiRcvBoxSumLabel.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(bxiRcvBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
		 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		bxiRcvBoxSumLabel.setText("0");

		// ---- bxiTtlRcvQtyLabel ----
		bxiTtlRcvQtyLabel = new JLabel();
		bxiTtlRcvQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_QTY"));
		bxiTotalsPanel.add(bxiTtlRcvQtyLabel, new GridBagConstraints(4, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- bxiTtlRcvQtyValue ----
		bxiTtlRcvQtyValue = new JdbLabel();
		bxiTtlRcvQtyValue.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(bxiTtlRcvQtyValue, new GridBagConstraints(5, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlRcvQtyValue.setText("0");

		// ---- bxiTtlAcptBoxLabel ----
		bxiTtlAcptBoxLabel = new JLabel();
		bxiTotalsPanel.add(bxiTtlAcptBoxLabel, new GridBagConstraints(7, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		bxiTtlAcptBoxLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_BOX"));

		// ---- acptBoxSumLabel ----
		acptBoxSumLabel = new JdbLabel();
		acptBoxSumLabel.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(acptBoxSumLabel, new GridBagConstraints(8, 1, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		acptBoxSumLabel.setText("0");

		// ---- bxiTtlAcptQtyLabel ----
		bxiTtlAcptQtyLabel = new JLabel();
		bxiTtlAcptQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_QTY"));
		bxiTotalsPanel.add(bxiTtlAcptQtyLabel, new GridBagConstraints(10, 1,
		 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- acptBoxQtySumLabel ----
		acptBoxQtySumLabel = new JdbLabel();
		acptBoxQtySumLabel.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(acptBoxQtySumLabel, new GridBagConstraints(11, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		acptBoxQtySumLabel.setText("0");

		// ======== bxiSummaryPanel ========
		bxiSummaryPanel = new JPanel();
		{
			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 5, 5 };
			l.columnWidths = new int[] { 5, 5, 5, 5 };
			bxiSummaryPanel.setLayout(l);
		}
		bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.EAST);

		// ---- bxiLineCountLabel ----
		bxiLineCountLabel = new JLabel();
		bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiSummaryPanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- bxiLineCountValue ----
		bxiLineCountValue = new JLabel();
		bxiLineCountValue.setText("0");
		bxiSummaryPanel.add(bxiLineCountValue, new GridBagConstraints(2, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ======== bxiInputContainer ========
		bxiInputContainer = new JPanel();
		bxiFooterPanel.add(bxiInputContainer, BorderLayout.NORTH);
		{
			bxiInputContainer.setLayout(new BorderLayout());
		}

		// ======== productBxiInputPanel ========
		productBxiInputPanel = new ProductBxiInputPanel();
		// The BXI input panel starts with the box field unlocked.
		productBxiInputPanel.setBoxLocked(false);
		bxiInputContainer.add(productBxiInputPanel, BorderLayout.SOUTH);
		productBxiInputPanel.setVisible(false);

		// ======== boxPanel ========
		boxPanel = new JPanel();
		{
			boxPanel.setLayout(new BorderLayout());
		}
		detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null, boxPanel, null);

		// ======== boxToolBar ========
		{
			boxToolBar = new JToolBar(java.text.MessageFormat.format(DataModel
					.getDefault().getCaption("TOOL_BAR_OF"),
					new Object[] { DataModel.getDefault().getCaption("BOX") }));
		}
		boxPanel.add(boxToolBar, BorderLayout.PAGE_START);

		// ---- boxNewButton ----
		boxNewButton = new JButton();
		boxNewButton.setAction(boxNewAction);
		boxNewButton.setText("");
		boxToolBar.add(boxNewButton);

		// ---- boxDeleteButton ----
		boxDeleteButton = new JButton();
		boxDeleteButton.setAction(boxDeleteAction);
		boxDeleteButton.setText("");
		boxToolBar.add(boxDeleteButton);

		// ---- boxClearButton ----
		boxClearButton = new JButton();
		boxClearButton.setAction(boxClearAction);
		boxClearButton.setText("");
		boxToolBar.add(boxClearButton);
		boxToolBar.addSeparator();

		// ---- boxImportFromDcButton ----
		boxImportFromDcButton = new JButton();
		boxImportFromDcButton.setAction(boxImportFromDcAction);
		boxImportFromDcButton.setText("");
		boxToolBar.add(boxImportFromDcButton);
		boxToolBar.addSeparator();

		// ---- boxAssisInputCheck ----
		boxAssisInputCheck = new JCheckBox();
		boxAssisInputCheck
				.addItemListener(new ReceivingReportFrame.BoxAssisInputCheckItemListener());
		boxAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		boxToolBar.add(boxAssisInputCheck);
		boxToolBar.addSeparator();

		// ---- boxDmgButton ----
		boxDmgButton = new JButton();
		boxDmgButton.setVisible(false);
		boxDmgButton.addActionListener(new ReceivingReportFrame.BoxDmgButtonActionListener());
		boxDmgButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/detail.png")));
		boxToolBar.add(boxDmgButton);

		// ======== boxFooterPanel ========
		boxFooterPanel = new JPanel();
		{
			boxFooterPanel.setLayout(new BorderLayout());
		}
		boxPanel.add(boxFooterPanel, BorderLayout.PAGE_END);

		// ======== boxFooterCenterPanel ========
		boxFooterCenterPanel = new JPanel();
		boxFooterPanel.add(boxFooterCenterPanel);

		// ======== boxLineCountPanel ========
		boxLineCountPanel = new JPanel();
		boxFooterPanel.add(boxLineCountPanel, BorderLayout.EAST);

		// ---- boxLineCountLabel ----
		boxLineCountLabel = new JLabel();
		boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		boxLineCountPanel.add(boxLineCountLabel);

		// ---- boxLineCountValue ----
		boxLineCountValue = new JLabel();
		boxLineCountValue.setText("0");
		boxLineCountPanel.add(boxLineCountValue);

		// ======== boxTableScrollPane ========
		boxTableScrollPane = new TableScrollPane();
		boxPanel.add(boxTableScrollPane, BorderLayout.CENTER);

		// ---- boxTable ----
		boxTable = new JdbTable();
		boxTable.addMouseListener(new ReceivingReportFrame.BoxTableMouseListener());
		boxTable.setName("boxTable");
		boxTable.setDataSet(boxDataSet);
		boxTableScrollPane.setViewportView(boxTable);
		boxTableScrollPane.setPreferredSize(new Dimension(boxTable
				.getRowHeight() * 32, boxTable.getRowHeight() * 15));

		// ======== boxInputContainer ========
		boxInputContainer = new JPanel();
		{
			boxInputContainer.setLayout(new BorderLayout());
		}
		boxFooterPanel.add(boxInputContainer, BorderLayout.NORTH);

		// ======== boxInputPanel ========
		boxInputPanel = new BoxInputPanel();
		boxInputContainer.add(boxInputPanel, BorderLayout.SOUTH);
		boxInputPanel.setVisible(false);

		// ======== dtlRejectPanel ========
		dtlRejectPanel = new JPanel();
		{
			// The reject side panel is titled with the RCR_DTL_PROC caption, starts hidden, and
			// sits east of the detail table.
			dtlRejectPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("RCR_DTL_PROC"),
							 TitledBorder.DEFAULT_JUSTIFICATION,
							 TitledBorder.DEFAULT_POSITION, null, null));
			dtlRejectPanel.setLayout(new BorderLayout());
		}
		dtlRejectPanel.setVisible(false);
		detailPanel.add(dtlRejectPanel, BorderLayout.EAST);

		// ======== dtlRejectTableScrollPane ========
		dtlRejectTableScrollPane = new TableScrollPane();
		dtlRejectPanel.add(dtlRejectTableScrollPane, BorderLayout.CENTER);

		// ---- dtlRejectTable ----
		dtlRejectTable = new JdbTable();
		dtlRejectTable.setName("detailRejectTable");
		dtlRejectTable.setDataSet(dtlRejectDataSet);
		dtlRejectTableScrollPane.setViewportView(dtlRejectTable);
		dtlRejectTableScrollPane.setPreferredSize(new Dimension(dtlRejectTable
				.getRowHeight() * 10, dtlRejectTable.getRowHeight() * 15));

		// ======== dtlProcPanel ========
		dtlProcPanel = new JPanel();
		{
			GridBagLayout l = new GridBagLayout();
			dtlProcPanel.setLayout(l);
		}
		detailPane
				.addTab(DataModel.getDefault().getCaption("RCR_DTL_PROC"), null, dtlProcPanel, null);

		// ======== dtlProcToolBar ========
		{
			dtlProcToolBar = new JToolBar(java.text.MessageFormat.format(
					DataModel.getDefault().getCaption("TOOL_BAR_OF"),
					new Object[] { DataModel.getDefault().getCaption("RCR_DTL_PROC") }));
		}
		// Layout of the process tab. Row 0 holds the toolbar, row 1 the table, which takes all
		// extra space with weights 1.0/1.0, row 2 the input footer, and row 3 the totals at the
		// west and the count at the east.
		dtlProcPanel.add(dtlProcToolBar, new GridBagConstraints(0, 0, 2, 1, 1.0,
		 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- dtlProcDeleteButton ----
		dtlProcDeleteButton = new JButton();
		dtlProcDeleteButton.setAction(detailProcDeleteAction);
		dtlProcDeleteButton.setText("");
		dtlProcToolBar.add(dtlProcDeleteButton);

		// ---- dtlProcClearButton ----
		dtlProcClearButton = new JButton();
		dtlProcClearButton.setAction(detailProcClearAction);
		dtlProcClearButton.setText("");
		dtlProcToolBar.add(dtlProcClearButton);

		// ======== dtlProcTableScrollPane ========
		dtlProcTableScrollPane = new TableScrollPane();
		dtlProcPanel.add(dtlProcTableScrollPane, new GridBagConstraints(0, 1, 2,
		 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- dtlProcTable ----
		dtlProcTable = new JdbTable();
		dtlProcTable.setName("dtlProcTable");
		dtlProcTable.setDataSet(dtlProcDataSet);
		dtlProcTableScrollPane.setViewportView(dtlProcTable);
		dtlProcTableScrollPane.setPreferredSize(new Dimension(dtlProcTable
				.getRowHeight() * 32, dtlProcTable.getRowHeight() * 5));

		// ======== dtlProcTotalsPanel ========
		dtlProcTotalsPanel = new JPanel();
		{
			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 5, 5 };
			l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
			dtlProcTotalsPanel.setLayout(l);
		}
		dtlProcPanel.add(dtlProcTotalsPanel, new GridBagConstraints(0, 3, 1, 1,
		 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- dtlProcTtlQtyLabel ----
		dtlProcTtlQtyLabel = new JLabel();
		dtlProcTotalsPanel.add(dtlProcTtlQtyLabel, new GridBagConstraints(1, 1,
		 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		dtlProcTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));

		// ---- dtlProcTtlQtyValue ----
		dtlProcTtlQtyValue = new JdbLabel();
		dtlProcTtlQtyValue.setDataSet(dtlProcDataSet);
		dtlProcTtlQtyValue.setColumnName("TTL_QTY");
		dtlProcTotalsPanel.add(dtlProcTtlQtyValue, new GridBagConstraints(2, 1,
		 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		dtlProcTtlQtyValue.setText("0");

		// ======== dtlProcCountPanel ========
		dtlProcCountPanel = new JPanel();
		{
			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 5, 5 };
			l.columnWidths = new int[] { 5, 5, 5, 5 };
			dtlProcCountPanel.setLayout(l);
		}
		dtlProcPanel.add(dtlProcCountPanel, new GridBagConstraints(1, 3, 1, 1,
		 0.0, 0.0, GridBagConstraints.EAST,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- dtlProcLineCountLabel ----
		dtlProcLineCountLabel = new JLabel();
		dtlProcLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		dtlProcCountPanel.add(dtlProcLineCountLabel, new GridBagConstraints(1, 1, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- dtlProcLineCountValue ----
		dtlProcLineCountValue = new JLabel();
		dtlProcLineCountValue.setText("0");
		dtlProcCountPanel.add(dtlProcLineCountValue, new GridBagConstraints(
		 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ======== dtlProcFooterPanel ========
		{
			dtlProcFooterPanel = new JPanel();
			dtlProcPanel.add(dtlProcFooterPanel, new GridBagConstraints(0, 2, 2, 1,
			 0.0, 0.0, GridBagConstraints.SOUTH,
			 GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			dtlProcFooterPanel.setLayout(new BorderLayout(0, 0));
		}

		// ======== damagedPanel ========
		{
			damagedPanel = new JPanel();
			dtlProcFooterPanel.add(damagedPanel, BorderLayout.NORTH);
			{
				GridBagLayout l = new GridBagLayout();
				l.rowHeights = new int[] { 0, 5 };
				l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
				damagedPanel.setLayout(l);
			}
			damagedPanel.setBorder(new
								   TitledBorder(null,
								   java.text.MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"),
												new Object[] {
												DataModel.getDefault().
			   getCaption("PROCESS") }),
			   TitledBorder.DEFAULT_JUSTIFICATION,
			   TitledBorder.DEFAULT_POSITION, null, null));

			// ---- dtlProcDmgTypeLabel ----
			dtlProcDmgTypeLabel = new JLabel();
			dtlProcDmgTypeLabel
					.setText(DataModel.getDefault().getLabel("RCR_DTL_PROC.DMG_TYPE"));
			damagedPanel.add(dtlProcDmgTypeLabel, new GridBagConstraints(1, 0, 1,
			 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
			 new Insets(0, 0, 0, 0), 0, 0));
			// ======== dtlProcDmgTypePanel ========
			dtlProcDmgTypePanel = new JPanel();
			{
				dtlProcDmgTypePanel.setLayout(new BorderLayout());
			}
			damagedPanel.add(dtlProcDmgTypePanel, new GridBagConstraints(2, 0, 1,
			 1, 1.0, 0.0, GridBagConstraints.CENTER,
			 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			// ---- dtlProcDmgTypeButton ----
			dtlProcDmgTypeButton = new JdbButton();
			dtlProcDmgTypeButton
					.addActionListener(new ReceivingReportFrame.DtlDmgTypeButtonActionListener());

			// ---- damageTypeField ----
			damageTypeField = new JTextField();
			// The damage code fields are three columns wide. Their focus listeners run when focus
			// changes, and the Enter adapter handles the Enter key.
			damageTypeField.setColumns(3);
			damageTypeField.addFocusListener(new ReceivingReportFrame.DmgTypeFocusListener());
			damageTypeField.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
			dtlProcDmgTypePanel.add(damageTypeField, BorderLayout.CENTER);

			dtlProcDmgTypeButton.setMargin(new Insets(0, 0, 0, 0));
			dtlProcDmgTypeButton
					.setIcon(new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/find.png")));
			dtlProcDmgTypePanel.add(dtlProcDmgTypeButton, BorderLayout.EAST);

			// ---- dtlProcDmgRsnLabel ----
			dtlProcDmgRsnLabel = new JLabel();
			dtlProcDmgRsnLabel
					.setText(DataModel.getDefault().getLabel("RCR_DTL_PROC.DMG_RSN"));
			damagedPanel.add(dtlProcDmgRsnLabel, new GridBagConstraints(4, 0, 1,
			 1, 0, 0, GridBagConstraints.CENTER,
			 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// ======== dtlProcDmgRsnPanel ========
			dtlProcDmgRsnPanel = new JPanel();
			{
				dtlProcDmgRsnPanel.setLayout(new BorderLayout());
			}
			damagedPanel.add(dtlProcDmgRsnPanel, new GridBagConstraints(5, 0, 1,
			 1, 1.0, 0.0, GridBagConstraints.CENTER,
			 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			// ---- damageReasonField ----
			damageReasonField = new JTextField();
			damageReasonField.setColumns(3);
			damageReasonField.addFocusListener(new ReceivingReportFrame.DmgRsnFocusListener());
			damageReasonField.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
			dtlProcDmgRsnPanel.add(damageReasonField, BorderLayout.CENTER);

			// ---- dtlProcDmgRsnButton ----
			dtlProcDmgRsnButton = new JdbButton();
			dtlProcDmgRsnButton
					.addActionListener(new ReceivingReportFrame.DtlDmgRsnButtonActionListener());
			dtlProcDmgRsnButton.setMargin(new Insets(0, 0, 0, 0));
			dtlProcDmgRsnButton
					.setIcon(new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/find.png")));
			dtlProcDmgRsnPanel.add(dtlProcDmgRsnButton, BorderLayout.EAST);

			// ---- dtlProcReceivedLabel ----
			dtlProcReceivedLabel = new JLabel();
			dtlProcReceivedLabel
					.setText(DataModel.getDefault().getLabel("RECEIVED"));
			damagedPanel.add(dtlProcReceivedLabel, new GridBagConstraints(7, 0, 1,
			 1, 0, 0, GridBagConstraints.CENTER,
			 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- acceptedComboBox ----
			acceptedComboBox = new JComboBox();
			// A two-character prototype fixes the combo's width whatever its items are.
			acceptedComboBox.setPrototypeDisplayValue(StringUtilities
					.stringOfChar('A', 2));
			acceptedComboBox.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
			damagedPanel.add(acceptedComboBox, new GridBagConstraints(8, 0, 1,
			 1, 0.0, 0.0, GridBagConstraints.CENTER,
			 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		// ---- damagedProductInputPanel ----
		damagedProductInputPanel = new ProductInputPanel();
		// The product input panel takes the center of the footer, under the damage inputs.
		dtlProcFooterPanel.add(damagedProductInputPanel);

		// ======== bxiRejectPanel ========
		bxiRejectPanel = new JPanel();
		{
			bxiRejectPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("RCR_BXI_PROC"),
							 TitledBorder.DEFAULT_JUSTIFICATION,
							 TitledBorder.DEFAULT_POSITION, null, null));
			bxiRejectPanel.setLayout(new BorderLayout());
		}
		bxiRejectPanel.setVisible(false);
		bxiPanel.add(bxiRejectPanel, BorderLayout.EAST);

		// ======== bxiRejectTableScrollPane ========
		bxiRejectTableScrollPane = new TableScrollPane();
		bxiRejectPanel.add(bxiRejectTableScrollPane, BorderLayout.CENTER);

		// ---- bxiRejectTable ----
		bxiRejectTable = new JdbTable();
		bxiRejectTable.setName("bxiRejectTable");
		bxiRejectTable.setDataSet(bxiRejectDataSet);
		bxiRejectTableScrollPane.setViewportView(bxiRejectTable);
		bxiRejectTableScrollPane.setPreferredSize(new Dimension(bxiRejectTable
				.getRowHeight() * 10, bxiRejectTable.getRowHeight() * 15));

		// ======== bxiProcPanel ========
		bxiProcPanel = new JPanel();
		{
			GridBagLayout l = new GridBagLayout();
			bxiProcPanel.setLayout(l);
		}
		detailPane.addTab(DataModel.getDefault().getCaption("RCR_BXI_PROC"),
		 null, bxiProcPanel, null);

		// ======== bxiProcToolBar ========
		{
			bxiProcToolBar = new JToolBar(java.text.MessageFormat.format(
					DataModel.getDefault().getCaption("TOOL_BAR_OF"),
					new Object[] { DataModel.getDefault().getCaption("RCR_BXI_PROC") }));
		}
		bxiProcPanel.add(bxiProcToolBar, new GridBagConstraints(0, 0, 2,
		 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- bxiProcDeleteButton ----
		bxiProcDeleteButton = new JButton();
		bxiProcDeleteButton.setAction(bxiProcDeleteAction);
		bxiProcDeleteButton.setText("");
		bxiProcToolBar.add(bxiProcDeleteButton);
		// ---- bxiProcClearButton ----
		bxiProcClearButton = new JButton();
		bxiProcClearButton.setAction(bxiProcClearAction);
		bxiProcClearButton.setText("");
		bxiProcToolBar.add(bxiProcClearButton);

		bxiProcToolBar.addSeparator();
		// ---- bxiProcDmgButton ----
		bxiProcDmgButton = new JButton();
		bxiProcDmgButton.setVisible(false);
		bxiProcDmgButton.addActionListener(new ReceivingReportFrame.BxiProcDmgButtonActionListener());
		bxiProcDmgButton.setMargin(new Insets(0, 0, 0, 0));
		bxiProcDmgButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/detail.png")));
		bxiProcToolBar.add(bxiProcDmgButton);

		// ======== bxiProcTableScrollPane ========
		bxiProcTableScrollPane = new TableScrollPane();
		bxiProcPanel.add(bxiProcTableScrollPane, new GridBagConstraints(
		 0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
		 GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// ---- bxiProcTable ----
		bxiProcTable = new JdbTable();
		bxiProcTable.setName("bxiProcTable");
		bxiProcTable.setDataSet(bxiProcTdDataSet);
		bxiProcTable.addMouseListener(new ReceivingReportFrame.BxiProcTableMouseListener());
		bxiProcTableScrollPane.setViewportView(bxiProcTable);
		bxiProcTableScrollPane.setPreferredSize(new Dimension(bxiProcTable
				.getRowHeight() * 32, bxiProcTable.getRowHeight() * 5));

		// ======== bxiProcTotalsPanel ========
		bxiProcTotalsPanel = new JPanel();
		{
			GridBagLayout l = new GridBagLayout();
			// Unlike the other totals panels, the middle row height here is 0, so the row takes
			// its height from its labels.
			l.rowHeights = new int[] { 5, 0, 5 };
			l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
			bxiProcTotalsPanel.setLayout(l);
		}
		bxiProcPanel.add(bxiProcTotalsPanel, new GridBagConstraints(0, 3,
		 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- bxiProcTtlBoxLabel ----
		bxiProcTtlBoxLabel = new JLabel();
		bxiProcTotalsPanel.add(bxiProcTtlBoxLabel, new GridBagConstraints(1, 1,
		 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		bxiProcTtlBoxLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_BOX"));

		// ---- boxSumLabel ----
		boxSumLabel = new JdbLabel();
		boxSumLabel.setDataSet(bxiProcTdDataSet);
		bxiProcTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		boxSumLabel.setText("0");

		// ---- bxiProcTtlQtyLabel ----
		bxiProcTtlQtyLabel = new JLabel();
		bxiProcTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		bxiProcTotalsPanel.add(bxiProcTtlQtyLabel, new GridBagConstraints(4, 1,
		 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- boxQtySumLabel ----
		boxQtySumLabel = new JdbLabel();
		boxQtySumLabel.setDataSet(bxiProcTdDataSet);
		bxiProcTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel.setText("0");

		// ======== bxiProcCountPanel ========
		bxiProcCountPanel = new JPanel();
		{
			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 5, 5 };
			l.columnWidths = new int[] { 5, 5, 5, 5 };
			bxiProcCountPanel.setLayout(l);
		}
		bxiProcPanel.add(bxiProcCountPanel, new GridBagConstraints(1, 3, 1, 1, 0.0,
		 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- bxiProcLineCountLabel ----
		bxiProcLineCountLabel = new JLabel();
		bxiProcLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiProcCountPanel.add(bxiProcLineCountLabel, new GridBagConstraints(1,
		 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// ---- bxiProcLineCountValue ----
		bxiProcLineCountValue = new JLabel();
		bxiProcLineCountValue.setText("0");
		bxiProcCountPanel.add(bxiProcLineCountValue, new GridBagConstraints(2,
		 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ======== bxiProcFooterPanel ========
		{
			bxiProcFooterPanel = new JPanel();
			bxiProcPanel.add(bxiProcFooterPanel, new GridBagConstraints(0, 2, 2, 1,
			 1.0, 0.0, GridBagConstraints.SOUTH,
			 GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			bxiProcFooterPanel.setLayout(new BorderLayout(0, 0));
		}

		// ======== bxiProcInputPanel ========
		{
			bxiProcInputPanel = new JPanel();
			bxiProcFooterPanel.add(bxiProcInputPanel, BorderLayout.NORTH);
			{
				GridBagLayout l = new GridBagLayout();
				l.rowHeights = new int[] { 0, 5 };
				l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
				bxiProcInputPanel.setLayout(l);
			}
			bxiProcInputPanel
					.setBorder(new
							   TitledBorder(null,
							   java.text.MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"),
											  new Object[] {
											  DataModel.getDefault().
			   getCaption("PROCESS") }),
			   TitledBorder.DEFAULT_JUSTIFICATION,
			   TitledBorder.DEFAULT_POSITION, null, null));

			// ---- bxiProcDmgTypeLabel ----
			bxiProcDmgTypeLabel = new JLabel();
			bxiProcDmgTypeLabel
					.setText(DataModel.getDefault().getLabel("RCR_BXI_PROC.DMG_TYPE"));
			bxiProcInputPanel.add(bxiProcDmgTypeLabel, new GridBagConstraints(1,
			 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// ======== bxiProcDmgTypePanel ========
			bxiProcDmgTypePanel = new JPanel();
			{
				bxiProcDmgTypePanel.setLayout(new BorderLayout());
			}
			bxiProcInputPanel.add(bxiProcDmgTypePanel, new GridBagConstraints(2,
			 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			// ---- bxiDamageTypeField ----
			bxiDamageTypeField = new JTextField();
			bxiDamageTypeField.setColumns(3);
			bxiDamageTypeField.addFocusListener(new ReceivingReportFrame.DmgTypeFocusListener());
			bxiDamageTypeField.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
			bxiProcDmgTypePanel.add(bxiDamageTypeField, BorderLayout.CENTER);

			// ---- bxiProcDmgTypeButton ----
			bxiProcDmgTypeButton = new JdbButton();
			bxiProcDmgTypeButton
					.addActionListener(new ReceivingReportFrame.BxiDmgTypeButtonActionListener());
			bxiProcDmgTypeButton.setMargin(new Insets(0, 0, 0, 0));
			bxiProcDmgTypeButton
					.setIcon(new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/find.png")));
			bxiProcDmgTypePanel.add(bxiProcDmgTypeButton, BorderLayout.EAST);

			// ---- bxiProcDmgRsnLabel ----
			bxiProcDmgRsnLabel = new JLabel();
			bxiProcDmgRsnLabel
					.setText(DataModel.getDefault().getLabel("RCR_BXI_PROC.DMG_RSN"));
			bxiProcInputPanel.add(bxiProcDmgRsnLabel, new GridBagConstraints(4,
			 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// ======== bxiProcDmgRsnPanel ========
			bxiProcDmgRsnPanel = new JPanel();
			{
				bxiProcDmgRsnPanel.setLayout(new BorderLayout());
			}
			bxiProcInputPanel.add(bxiProcDmgRsnPanel, new GridBagConstraints(5,
			 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			// ---- bxiDamageReasonField ----
			bxiDamageReasonField = new JTextField();
			bxiDamageReasonField.setColumns(3);
			bxiDamageReasonField.addFocusListener(new ReceivingReportFrame.DmgRsnFocusListener());
			bxiDamageReasonField.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
			bxiProcDmgRsnPanel.add(bxiDamageReasonField, BorderLayout.CENTER);

			// ---- bxiProcDmgRsnButton ----
			bxiProcDmgRsnButton = new JdbButton();
			bxiProcDmgRsnButton
					.addActionListener(new ReceivingReportFrame.BxiDmgRsnButtonActionListener());
			bxiProcDmgRsnButton.setMargin(new Insets(0, 0, 0, 0));
			bxiProcDmgRsnButton
					.setIcon(new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/find.png")));
			bxiProcDmgRsnPanel.add(bxiProcDmgRsnButton, BorderLayout.EAST);

			// ---- bxiProcReceivedLabel ----
			bxiProcReceivedLabel = new JLabel();
			bxiProcReceivedLabel.setText(DataModel.getDefault().getLabel("RECEIVED"));
			bxiProcInputPanel.add(bxiProcReceivedLabel, new GridBagConstraints(
			 7, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- bxiComboBox ----
			bxiComboBox = new JComboBox();
			// This combo is sized from a two-character prototype, like acceptedComboBox.
			bxiComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
					 2));
			bxiComboBox.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
			bxiProcInputPanel.add(bxiComboBox, new GridBagConstraints(8, 0, 1,
			 1, 0.0, 0.0, GridBagConstraints.CENTER,
			 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		// ---- bxiProcProductInputPanel ----
		bxiProcProductInputPanel = new ProductBxiInputPanel();
		bxiProcFooterPanel.add(bxiProcProductInputPanel);

		// ======== uidPanel ========
		uidPanel = new JPanel();
		{
			uidPanel.setLayout(new BorderLayout());
		}
		// The UID tab caption fills the "info of" pattern with the UID caption.
		detailPane.addTab(java.text.MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				new Object[] { DataModel.getDefault().getCaption("UID") }), null, uidPanel, null);

		// ======== uidToolBar ========
		{
			uidToolBar = new JToolBar();
		}
		uidPanel.add(uidToolBar, BorderLayout.NORTH);

		// ---- uidDeleteButton ----
		uidDeleteButton = new JButton();
		uidDeleteButton.setAction(uidDeleteAction);
		uidDeleteButton.setText("");
		uidToolBar.add(uidDeleteButton);
		// ---- uidClearButton ----
		uidClearButton = new JButton();
		uidClearButton.setAction(uidClearAction);
		uidClearButton.setText("");
		uidToolBar.add(uidClearButton);

		// ======== uidTableScrollPane ========
		uidTableScrollPane = new TableScrollPane();
		uidPanel.add(uidTableScrollPane, BorderLayout.CENTER);

		// ---- uidTable ----
		uidTable = new JdbTable();
		uidTable.setName("uidTable");
		uidTable.setDataSet(uidDataSet);
		uidTableScrollPane.setViewportView(uidTable);
		// The UID table is sized 32 by 15 row heights, like the detail table.
		uidTableScrollPane.setPreferredSize(new Dimension(uidTable
				.getRowHeight() * 32, uidTable.getRowHeight() * 15));

		uidFooterPanel = new JPanel();
		{
			uidFooterPanel.setLayout(new BorderLayout());
		}
		uidPanel.add(uidFooterPanel, BorderLayout.PAGE_END);

		uidCountPanel = new JPanel();
		{

			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 0, 5 };
			l.columnWidths = new int[] { 5, 0, 0, 5 };
			uidCountPanel.setLayout(l);
		}
		uidFooterPanel.add(uidCountPanel, BorderLayout.EAST);

		// ---- uidRowCountCaptionLabel ----
		uidRowCountCaptionLabel = new JLabel();
		uidRowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		uidCountPanel.add(uidRowCountCaptionLabel, new GridBagConstraints(1, 1,
		 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---- uidRowCountLabel ----
		uidRowCountLabel = new JLabel();
		uidRowCountLabel.setText("0");
		uidCountPanel.add(uidRowCountLabel, new GridBagConstraints(2, 1, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ======== basicInfoPanel ========
		{
			basicInfoPanel = new JPanel();

			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5 };
			l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
			basicInfoPanel.setLayout(l);
		}
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

		// ---- basicTtlRcvQtyLabel ----
		basicTtlRcvQtyLabel = new JLabel();
		basicTtlRcvQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_QTY"));
		basicInfoPanel.add(basicTtlRcvQtyLabel, new GridBagConstraints(1, 1, 1,
		 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicTtlRcvQtyField ----
		basicTtlRcvQtyField = new JdbTextField();
		basicTtlRcvQtyField.setDataSet(masterDataSet);
		// The basic-info totals are read-only views of the master totals.
		basicTtlRcvQtyField.setEditable(false);
		basicTtlRcvQtyField.setColumnName("TTL_RCV_QTY");
		basicInfoPanel.add(basicTtlRcvQtyField, new GridBagConstraints(2, 1, 1,
		 1, 0.4, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicTtlRcvBoxLabel ----
		basicTtlRcvBoxLabel = new JLabel();
		basicTtlRcvBoxLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_BOX"));
		basicInfoPanel.add(basicTtlRcvBoxLabel, new GridBagConstraints(4, 1, 1,
		 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicTtlRcvBoxField ----
		basicTtlRcvBoxField = new JdbTextField();
		basicTtlRcvBoxField.setColumns(8);
		basicTtlRcvBoxField.setDataSet(masterDataSet);
		basicTtlRcvBoxField.setEditable(false);
		basicTtlRcvBoxField.setColumnName("TTL_RCV_BOX");
		basicInfoPanel.add(basicTtlRcvBoxField, new GridBagConstraints(5, 1, 1,
		 1, 0.6, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicTtlAcptQtyLabel ----
		basicTtlAcptQtyLabel = new JLabel();
		basicTtlAcptQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_QTY"));
		basicInfoPanel.add(basicTtlAcptQtyLabel, new GridBagConstraints(1, 3,
		 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicTtlAcptQtyField ----
		basicTtlAcptQtyField = new JdbTextField();
		basicTtlAcptQtyField.setDataSet(masterDataSet);
		basicTtlAcptQtyField.setEditable(false);
		basicTtlAcptQtyField.setColumnName("TTL_ACPT_QTY");
		basicInfoPanel.add(basicTtlAcptQtyField, new GridBagConstraints(2, 3,
		 1, 1, 0.4, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicTtlAcptBoxLabel ----
		basicTtlAcptBoxLabel = new JLabel();
		basicTtlAcptBoxLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_BOX"));
		basicInfoPanel.add(basicTtlAcptBoxLabel, new GridBagConstraints(4, 3,
		 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicTtlAcptBoxField ----
		basicTtlAcptBoxField = new JdbTextField();
		basicTtlAcptBoxField.setDataSet(masterDataSet);
		basicTtlAcptBoxField.setEditable(false);
		basicTtlAcptBoxField.setColumnName("TTL_ACPT_BOX");
		basicInfoPanel.add(basicTtlAcptBoxField, new GridBagConstraints(5, 3,
		 1, 1, 0.6, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicOpTimeLabel ----
		basicOpTimeLabel = new JLabel();
		basicOpTimeLabel.setText(DataModel.getDefault().getLabel("RCR.OP_TIME"));
		basicInfoPanel.add(basicOpTimeLabel, new GridBagConstraints(1, 5, 1, 1,
		 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- basicOpTimeField ----
		basicOpTimeField = new JdbTextField();
		basicOpTimeField.setDataSet(masterDataSet);
		basicOpTimeField.setEditable(false);
		basicOpTimeField.setColumns(12);
		basicOpTimeField.setColumnName("OP_TIME");
		basicInfoPanel.add(basicOpTimeField, new GridBagConstraints(2, 5, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ======== basicInfoSidePanel ========
		basicInfoSidePanel = new JPanel();
		// The side panel spans two columns with weight 1.0 and absorbs spare width. The fill panel
		// in row 6 absorbs spare height and pushes the fields to the top.
		basicInfoPanel.add(basicInfoSidePanel, new GridBagConstraints(7, 1, 2,
		 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ======== basicInfoFillPanel ========
		basicInfoFillPanel = new JPanel();

		basicInfoPanel.add(basicInfoFillPanel, new GridBagConstraints(1, 6, 5,
		 1, 0.0, 1.0, GridBagConstraints.CENTER,
		 GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// ======== controlInfoPanel ========
		{
			controlInfoPanel = new JPanel();

			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 5, 5, 5 };
			l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
			controlInfoPanel.setLayout(l);
		}
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);

		// ---- bxiEnabledLabel ----
		bxiEnabledLabel = new JLabel();
		controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bxiEnabledLabel.setForeground(SystemColor.activeCaption);
		bxiEnabledLabel.setText(DataModel.getDefault().getLabel("STB.BXI_ENABLED"));

		// ---- bxiEnabledCombo ----
		bxiEnabledCombo = new JdbComboBox();
		// The prototype is set twice. The four-character value at the second call is the one that
		// sizes the combo.
		bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 10));
		controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 1, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				 4));
		bxiEnabledCombo.setDataSet(masterDataSet);
		bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");

		// ---- boxSchdLabel ----
		boxSchdLabel = new JLabel();
		controlInfoPanel.add(boxSchdLabel, new GridBagConstraints(4, 1, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		boxSchdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_SCHD"));

		// ---- boxSchdCombo ----
		boxSchdCombo = new JdbComboBox();
		controlInfoPanel.add(boxSchdCombo, new GridBagConstraints(5, 1, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		boxSchdCombo.setDataSet(masterDataSet);
		// BOX_SCHD is shown but cannot be changed here.
		boxSchdCombo.setEnabled(false);
		boxSchdCombo.setColumnName("BOX_SCHD_DESC");

		// ======== controlFillPanel ========
		controlFillPanel = new JPanel();
		{
			controlFillPanel.setLayout(new BorderLayout());
		}
		// The fill panel's 1.0/1.0 weights keep the controls packed at the top left.
		controlInfoPanel.add(controlFillPanel, new GridBagConstraints(6, 2, 1,
		 1, 1.0, 1.0, GridBagConstraints.CENTER,
		 GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ======== remarksPanel ========
		remarksPanel = new JPanel();
		{
			remarksPanel.setLayout(new BorderLayout());
		}
		detailPane.addTab(DataModel.getDefault().getCaption("RCR.REMARKS"), null, remarksPanel, null);

		// ======== remarksScrollPane ========
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);

		// ---- remarksTextArea ----
		remarksTextArea = new JdbTextArea();
		remarksTextArea.setDataSet(masterDataSet);
		remarksTextArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksTextArea);

		mainToolBar.addSeparator();

		// ---- uidEnabledCheckBox ----
		uidEnabledCheckBox = new JCheckBox();
		// The UID check box sits on the main toolbar, and its item listener handles UID mode.
		uidEnabledCheckBox.setText(DataModel.getDefault().getCaption("BOX.UID_ENABLED"));
		uidEnabledCheckBox
				.addItemListener(new ReceivingReportFrame.UidEnabledCheckBoxItemListener());
		mainToolBar.add(uidEnabledCheckBox);

		// The extended operations menu lists confirm, redo, suspend and resume in that order.
		extOpMenuItemA = new JMenuItem();
		extOpMenuItemA.setAction(confirmAction);
		extOpMenu.add(extOpMenuItemA);
		extOpMenuItemB = new JMenuItem();
		extOpMenuItemB.setAction(redoAction);
		extOpMenu.add(extOpMenuItemB);
		extOpMenuItemC = new JMenuItem();
		extOpMenuItemC.setAction(suspendAction);
		extOpMenu.add(extOpMenuItemC);
		extOpMenuItemD = new JMenuItem();
		extOpMenuItemD.setAction(resumeAction);
		extOpMenu.add(extOpMenuItemD);

		// ======== searchPanel ========
		{
			GridBagLayout l = new GridBagLayout();
			l.rowHeights = new int[] { 0, 5 };
			l.columnWidths = new int[] { 5, 0, 0, 5 };
			searchPanel.setLayout(l);
		}

		// ---- rcrNumSearchLabel ----
		rcrNumSearchLabel = new JLabel();
		rcrNumSearchLabel.setText(DataModel.getDefault().getLabel("RCR.RCR_NUM"));
		searchPanel.add(rcrNumSearchLabel, new GridBagConstraints(1, 0, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
		// ======== rcrNumSearchPanel ========
		rcrNumSearchPanel = new JPanel();
		{
			rcrNumSearchPanel.setLayout(new BorderLayout());
		}
		searchPanel.add(rcrNumSearchPanel, new GridBagConstraints(2, 0, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- rcrNumField ----
		rcrNumField = new JTextField();
		// The search field is ten columns wide, and the button next to it runs the search by RCR
		// number.
		rcrNumField.setColumns(10);
		rcrNumSearchPanel.add(rcrNumField, BorderLayout.CENTER);
		// ---- rcrNumSearchButton ----
		rcrNumSearchButton = new JButton();
		rcrNumSearchButton
				.addActionListener(new ReceivingReportFrame.RcrNumSearchButtonAction());
		rcrNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
		rcrNumSearchButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		rcrNumSearchPanel.add(rcrNumSearchButton, BorderLayout.EAST);

		// ======== searchFillPanel ========
		searchFillPanel = new JPanel();
		{
			searchFillPanel.setLayout(new BorderLayout());
		}
		searchPanel.add(searchFillPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
		 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlQtyLabel ----
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(ttlQtyLabel, new GridBagConstraints(1, 0, 1, 1,
		 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ---- ttlQtySumLabel ----
		ttlQtySumLabel = new JdbLabel();
		// The footer total starts at "0" and then follows the TTL_QTY_SUM aggregate of the master
		// set.
		ttlQtySumLabel.setText("0");
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1,
		 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));

		// ======== footerSpacerPanel ========
		footerSpacerPanel = new JPanel();
		// The spacer's weight of 1.0 keeps the total label at the left of the footer.
		footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3, 0,
		 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
		 new Insets(0, 0, 0, 0), 0, 0));
	}
}
