/*
 * Swing master-detail form for batch point adjustment bills, in which each master row is a bill
 * and each detail row pairs a customer, optionally via a card, with PNT_PS and PNT_ENC values.
 * prepareData fetches five lookup record sets, and prepared copies them into local data sets that
 * back the pick lists declared in initComponents and the toolbar hierarchy filter. While detail
 * lines are entered, the CUST_NUM and CARD_NUM listeners resolve customers and cards through
 * server stubs and write into each other's columns under the shared eventsSuppressed flag. Every
 * workflow menu action goes through executeAction, which calls the server method of the same name
 * for the current bill or for each selected bill and reloads the results in a hook. showStatus and
 * showRowStatus then recompute which actions are enabled from each bill's PROGRESS, SUSPENDED and
 * CANCELLED values and the user's privileges.
 */
package com.jalratro.crosslink.customer.point.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.point.intf.BatchPointAdjustmentBill;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Members such as masterDataSet, detailDataSet, listTable, worker and masterLoading are used here
 * without being declared, so they come from MasterDetailFrame. This class overrides its protected
 * methods to supply bill-specific columns, lookups, validation and action rules.
 */
public class BatchPointAdjustmentBillFrame extends MasterDetailFrame {
	private JComboBox unitHierFilterCombo;
	private JLabel unitHierToolbarLabel;
	private JdbLabel chkrNameLabel;
	private JdbLabel oprNumLabel;
	private JLabel ttlAdjQtyLabel;
	private JdbTextField ttlAdjQtyField;
	private JLabel ttlPntPsLabel;
	private JdbTextField ttlPntPsField;
	private JLabel ttlPntEncLabel;
	private JdbTextField ttlPntEncField;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField bpbNumField;
	private JLabel bpbNumLabel;
	private JLabel fsclDateLabel;
	private JdbDatePicker fsclDatePicker;
	private JPanel basicInfoPanel;
	private JPanel remarksPanel;
	private JScrollPane remarksScrollPane;
	private JdbTextArea remarksArea = new JdbTextArea();
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField fsclUnitCodeField;
	private JLabel fsclUnitCodeLabel;
	private JdbTextField fsclUnitNameField;
	private JLabel fsclUnitNameLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JdbTextField execTimeField;
	private JLabel execTimeLabel;
	private JPanel basicInfoSpacerPanel;
	private JdbButton brandFindButton;
	private JPanel brandPanel;
	private JdbComboBox brandCombo;
	private JLabel brandLabel;
	private JLabel chkrLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JPanel footerRightPanel;
	private JPanel footerLeftPanel;
	private JdbLabel progressDescLabel;
	private JLabel suspendedLabel;
	private JLabel cancelledLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JLabel extrLabel;
	private JdbLabel extrNameLabel;
	private JMenuItem runMenuItem;
	/**
	 * Filled from the BOOLEAN code set in prepared. It is the source of three pick lists, which
	 * map the EFFECTIVE, SUSPENDED and CANCELLED codes to their description columns.
	 */
	private StorageDataSet booleanCodeSet;
	/**
	 * Filled from the BPB_PROG code set. It maps PROGRESS to PROGRESS_DESC, which footerLeftPanel
	 * shows through progressDescLabel.
	 */
	private StorageDataSet progressCodeSet;
	/**
	 * Filled from the customer service scope record set. It backs the hierarchy pick list, gives
	 * afterInsert its default hierarchy, and is searched by UNIT_HIER_ID to find ROOT_UNIT_ID for
	 * customer lookups.
	 */
	private StorageDataSet unitHierSet;
	private JLabel unitHierLabel;
	private JdbComboBox unitHierCombo;
	private JLabel pajRsnLabel;
	private JdbComboBox pajRsnCombo;
	private JPanel footerExtendedSpacerPanel;
	private JdbLabel ttlAdjQtySumLabel;
	private JLabel footerTtlAdjQtyLabel;
	private JdbLabel ttlPntPsSumLabel;
	private JLabel footerTtlPntPsLabel;
	private JdbLabel ttlPntEncSumLabel;
	private JLabel footerTtlPntEncLabel;
	private StorageDataSet brandSet;
	private StorageDataSet pajRsnCodeSet;
	/**
	 * Set to true only around writes that one detail-column listener makes into another column,
	 * and always reset in a finally block. While it is true, both validate listeners return
	 * without doing anything.
	 */
	private boolean eventsSuppressed = false;
	/**
	 * A value of -1 means no default date window. prepareData replaces it when
	 * DEFAULT_DAYS_IN_DOC_FILTER parses as an integer, and initializeFilter uses it only when it
	 * is greater than zero.
	 */
	private int defaultDaysInFilter = -1;
	/**
	 * Passes the chosen customer from the CUST_NUM picker to the CUST_NUM change listener.
	 * customEdit stores the record, and validate reuses it when the numbers match and then sets it
	 * back to null.
	 */
	private Record selectedCustRecord;
	/**
	 * Holds the first record returned by the card usability check. The same validate call reads it
	 * to copy the customer, owner and name into the detail line.
	 */
	private Record selectedCardRecord = null;
	/**
	 * Loaded once when the class initialises. The card listener formats its three error messages
	 * from this bundle.
	 */
	private static ResourceBundle resources;
	/**
	 * One instance is kept per action. executeAction tells them apart with instanceof, and
	 * showStatus and showRowStatus switch them on and off, so each menu item must use these exact
	 * instances.
	 */
	private BatchPointAdjustmentBillFrame.ConfirmAction confirmAction;
	private BatchPointAdjustmentBillFrame.RedoAction redoAction;
	private BatchPointAdjustmentBillFrame.CheckAction checkAction;
	private BatchPointAdjustmentBillFrame.UncheckAction uncheckAction;
	private BatchPointAdjustmentBillFrame.SuspendAction suspendAction;
	private BatchPointAdjustmentBillFrame.ResumeAction resumeAction;
	private BatchPointAdjustmentBillFrame.AbolishAction abolishAction;
	private BatchPointAdjustmentBillFrame.ExecAction execAction;

	static {
		// The base name is this package's name plus ".Res". ResourceBundle.getBundle throws
		// MissingResourceException when no such bundle exists, and in a static initializer that
		// stops the class from initialising.
		resources = ResourceBundle.getBundle(BatchPointAdjustmentBillFrame.class.getPackage().getName() + ".Res");
	}

	/**
	 * The actions are created before initComponents because initComponents binds them to menu
	 * items. An exception from initComponents is only printed, and construction goes on to pack().
	 */
	public BatchPointAdjustmentBillFrame() {
		this.confirmAction = new BatchPointAdjustmentBillFrame.ConfirmAction();
		this.redoAction = new BatchPointAdjustmentBillFrame.RedoAction();
		this.checkAction = new BatchPointAdjustmentBillFrame.CheckAction();
		this.uncheckAction = new BatchPointAdjustmentBillFrame.UncheckAction();
		this.suspendAction = new BatchPointAdjustmentBillFrame.SuspendAction();
		this.resumeAction = new BatchPointAdjustmentBillFrame.ResumeAction();
		this.abolishAction = new BatchPointAdjustmentBillFrame.AbolishAction();
		this.execAction = new BatchPointAdjustmentBillFrame.ExecAction();
		// pack() at the end of the constructor resizes the window to its preferred size, so only
		// the 0,0 location from this call is still in effect afterwards.
		this.setBounds(0, 0, 730, 660);

		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	/**
	 * Declares the columns of both data sets and opens them, then builds the master fields, the
	 * two detail tabs, the extra-operations menu, the footers and the toolbar filter. Controls
	 * bind by names such as BPB_NUM that match the last part of each model string. Columns whose
	 * model repeats another column's model are given an explicit column name.
	 */
	private void initComponents() throws Exception {
		this.booleanCodeSet = new StorageDataSet();
		this.unitHierSet = new StorageDataSet();
		this.progressCodeSet = new StorageDataSet();
		this.brandSet = new StorageDataSet();
		this.pajRsnCodeSet = new StorageDataSet();
		// Most entities are declared as a hidden id column followed by visible code or name
		// columns. The hidden ids such as UNIT_ID, BRAND_ID and PAJ_RSN are the values the pick
		// lists write and the key columns read.
		Column bpbUnitIdColumn = new Column();
		bpbUnitIdColumn.setVisible(0);
		bpbUnitIdColumn.setModel("BPB.UNIT_ID");
		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		Column bpbNumColumn = new Column();
		bpbNumColumn.setModel("BPB.BPB_NUM");
		Column docDateColumn = new Column();
		docDateColumn.setModel("BPB.DOC_DATE");
		Column fsclDateColumn = new Column();
		fsclDateColumn.setModel("BPB.FSCL_DATE");
		Column fsclUnitIdColumn = new Column();
		fsclUnitIdColumn.setModel("BPB.FSCL_UNIT_ID");
		fsclUnitIdColumn.setVisible(0);
		Column fsclUnitCodeColumn = new Column();
		fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		Column fsclUnitNameColumn = new Column();
		fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
		Column custUnitHierIdColumn = new Column();
		custUnitHierIdColumn.setVisible(0);
		custUnitHierIdColumn.setModel("CUST.UNIT_HIER_ID");
		Column brandIdColumn = new Column();
		// brandFindButton is bound to BRAND_ID, the column that carries this listener. The id it
		// returns is displayed through brandNameColumn's pick list, which looks up the name in
		// brandSet.
		brandIdColumn.addColumnCustomEditListener(new BatchPointAdjustmentBillFrame.MasterDataSetBrandIdColumnCustomEditListener());
		brandIdColumn.setVisible(0);
		brandIdColumn.setModel("BPB.BRAND_ID");
		Column brandNameColumn = new Column();
		// The pick list fills BRAND_ID from the chosen BRAND_NAME, and the display value is looked
		// up in brandSet, which is filled in prepared().
		brandNameColumn.setPickList(new PickListDescriptor(this.brandSet, new String[]{"BRAND_ID"}, new String[]{"BRAND_NAME"}, new String[]{"BRAND_ID"}, "BRAND_NAME", true));
		brandNameColumn.setModel("BRAND.BRAND_NAME");
		Column pajRsnCodeColumn = new Column();
		pajRsnCodeColumn.setVisible(0);
		pajRsnCodeColumn.setModel("BPB.PAJ_RSN");
		Column pajRsnDescColumn = new Column();
		// Choosing a description in pajRsnCombo writes the matching CODE into PAJ_RSN. The
		// PROGRESS, EFFECTIVE, SUSPENDED and CANCELLED description columns follow the same
		// code-to-description pattern.
		pajRsnDescColumn.setPickList(new PickListDescriptor(this.pajRsnCodeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PAJ_RSN"}, "DESCRIPTION", true));
		pajRsnDescColumn.setModel("SYS_CODE_DESC.PAJ_RSN_DESC");
		Column unitHierNameColumn = new Column();
		// unitHierCombo edits this column. A chosen name writes its UNIT_HIER_ID, which the card
		// check, the customer lookup and the customer picker then read from the master row.
		unitHierNameColumn.setPickList(new PickListDescriptor(this.unitHierSet, new String[]{"UNIT_HIER_ID"}, new String[]{"UNIT_HIER_NAME"}, new String[]{"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
		unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		Column ttlAdjQtyColumn = new Column();
		ttlAdjQtyColumn.setModel("BPB.TTL_ADJ_QTY");
		Column ttlPntPsColumn = new Column();
		ttlPntPsColumn.setModel("BPB.TTL_PNT_PS");
		Column ttlPntEncColumn = new Column();
		ttlPntEncColumn.setModel("BPB.TTL_PNT_ENC");
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("BPB.OPR_ID");
		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("BPB.OP_TIME");
		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("BPB.CHKR_ID");
		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");
		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");
		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("BPB.CHK_TIME");
		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("BPB.EXTR_ID");
		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");
		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");
		Column execTimeColumn = new Column();
		execTimeColumn.setModel("BPB.EXEC_TIME");
		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("BPB.EFFECTIVE");
		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(this.booleanCodeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		Column progressCodeColumn = new Column();
		progressCodeColumn.setVisible(0);
		progressCodeColumn.setModel("BPB.PROGRESS");
		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(this.progressCodeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		Column suspendedCodeColumn = new Column();
		suspendedCodeColumn.setVisible(0);
		suspendedCodeColumn.setModel("BPB.SUSPENDED");
		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(this.booleanCodeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"}, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		Column cancelledCodeColumn = new Column();
		cancelledCodeColumn.setVisible(0);
		cancelledCodeColumn.setModel("BPB.CANCELLED");
		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(this.booleanCodeSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		Column remarksColumn = new Column();
		remarksColumn.setModel("BPB.REMARKS");
		Column ttlAdjQtySumColumn = new Column();
		ttlAdjQtySumColumn.setModel("BPB.TTL_ADJ_QTY");
		// This column shares its model with ttlAdjQtyColumn, so it needs its own name. The footer
		// label binds to TTL_ADJ_QTY_SUM, and the two other sum columns follow the same rule.
		ttlAdjQtySumColumn.setColumnName("TTL_ADJ_QTY_SUM");
		// A null group gives the sum over all rows. The footer labels show these totals for the
		// whole listed set.
		ttlAdjQtySumColumn.setAgg(new AggDescriptor((String) null, "TTL_ADJ_QTY", new SumAggOperator()));
		ttlAdjQtySumColumn.setCalcType(2);
		Column ttlPntPsSumColumn = new Column();
		ttlPntPsSumColumn.setModel("BPB.TTL_PNT_PS");
		ttlPntPsSumColumn.setColumnName("TTL_PNT_PS_SUM");
		ttlPntPsSumColumn.setAgg(new AggDescriptor((String) null, "TTL_PNT_PS", new SumAggOperator()));
		ttlPntPsSumColumn.setCalcType(2);
		Column ttlPntEncSumColumn = new Column();
		ttlPntEncSumColumn.setModel("BPB.TTL_PNT_ENC");
		ttlPntEncSumColumn.setColumnName("TTL_PNT_ENC_SUM");
		ttlPntEncSumColumn.setAgg(new AggDescriptor((String) null, "TTL_PNT_ENC", new SumAggOperator()));
		ttlPntEncSumColumn.setCalcType(2);
		this.masterDataSet.setColumns(new Column[]{bpbUnitIdColumn, unitCodeColumn, unitNameColumn, bpbNumColumn,
				docDateColumn, fsclDateColumn, fsclUnitIdColumn, fsclUnitCodeColumn, fsclUnitNameColumn,
				custUnitHierIdColumn, pajRsnCodeColumn, pajRsnDescColumn, unitHierNameColumn, brandIdColumn,
				brandNameColumn, ttlAdjQtyColumn, ttlPntPsColumn, ttlPntEncColumn, oprIdColumn, oprNumColumn,
				oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn, extrIdColumn,
				extrNumColumn, extrNameColumn, execTimeColumn, effectiveColumn, effectiveDescColumn, progressCodeColumn,
				progressDescColumn, suspendedCodeColumn, suspendedDescColumn, cancelledCodeColumn, cancelledDescColumn,
				remarksColumn, ttlAdjQtySumColumn, ttlPntPsSumColumn, ttlPntEncSumColumn});
		// The master data set is opened only after all columns are set, so every control bound
		// below finds its column. The detail data set is handled the same way further down.
		this.masterDataSet.open();
		Column dPointPurchaseDtlCustIdColumn = new Column();
		dPointPurchaseDtlCustIdColumn.setVisible(0);
		dPointPurchaseDtlCustIdColumn.setModel("BPB_DTL.CUST_ID");
		Column dPointPurchaseDtlCustNumColumn = new Column();
		// CUST_NUM has two listeners. The picker can supply a value, and the change listener then
		// resolves that number to CUST_ID and CUST_NAME and clears CARD_NUM.
		dPointPurchaseDtlCustNumColumn.setCustomEditable(true);
		dPointPurchaseDtlCustNumColumn.addColumnCustomEditListener(new DataSetCustNumColumnCustomEditListener());
		dPointPurchaseDtlCustNumColumn.addColumnChangeListener(new DataSetCustNumColumnChangeListener());
		dPointPurchaseDtlCustNumColumn.setModel("CUST.CUST_NUM");
		Column dPointPurchaseDtlCustNameColumn = new Column();
		// CUST_NAME cannot be edited in the grid. Only the CUST_NUM and CARD_NUM listeners fill
		// it.
		dPointPurchaseDtlCustNameColumn.setEditable(false);
		dPointPurchaseDtlCustNameColumn.setModel("CUST.CUST_NAME");
		Column dPointPurchaseDtlCustOwnerIdColumn = new Column();
		dPointPurchaseDtlCustOwnerIdColumn.setVisible(0);
		dPointPurchaseDtlCustOwnerIdColumn.setModel("BPB_DTL.CUST_OWNER_ID");
		Column dPointPurchaseDtlCardNumColumn = new Column();
		// Entering a card number validates the card on the server and fills the customer columns
		// of the same line from it.
		dPointPurchaseDtlCardNumColumn.addColumnChangeListener(new DetailDataSetCardNumColumnChangeListener());
		dPointPurchaseDtlCardNumColumn.setModel("BPB_DTL.CARD_NUM");
		Column dPointPurchaseDtlLineNumColumn = new Column();
		dPointPurchaseDtlLineNumColumn.setVisible(0);
		dPointPurchaseDtlLineNumColumn.setModel("BPB_DTL.LINE_NUM");
		// A null group gives the highest LINE_NUM among all detail rows, and validateDetail
		// numbers new lines from it.
		Column maxLineNumAggColumn = new Column();
		maxLineNumAggColumn.setVisible(0);
		maxLineNumAggColumn.setAgg(new AggDescriptor((String) null, "LINE_NUM", new MaxAggOperator()));
		maxLineNumAggColumn.setCalcType(2);
		maxLineNumAggColumn.setScale(0);
		maxLineNumAggColumn.setPrecision(6);
		// The aggregate is typed as a BigDecimal with scale 0, so validateDetail can read it with
		// getBigDecimal and add BigDecimal.ONE to it without a conversion.
		maxLineNumAggColumn.setDataType(Variant.BIGDECIMAL);
		maxLineNumAggColumn.setColumnName("MAX_LINE_NUM");
		Column pntPsColumn = new Column();
		pntPsColumn.setModel("BPB_DTL.PNT_PS");
		Column pntEncColumn = new Column();
		pntEncColumn.setModel("BPB_DTL.PNT_ENC");
		Column dtlRemarksColumn = new Column();
		dtlRemarksColumn.setModel("BPB_DTL.REMARKS");
		this.detailDataSet.setColumns(new Column[]{dPointPurchaseDtlCustIdColumn, dPointPurchaseDtlCustNumColumn,
				dPointPurchaseDtlCustNameColumn, dPointPurchaseDtlCustOwnerIdColumn, dPointPurchaseDtlCardNumColumn,
				dPointPurchaseDtlLineNumColumn, maxLineNumAggColumn, pntPsColumn, pntEncColumn, dtlRemarksColumn});
		this.detailDataSet.open();
		this.setTitle(DataModel.getDefault().getCaption("BPB"));
		// Both panes are sized in multiples of the table row height. For example, with 16-pixel
		// rows the list pane asks for 192 by 208 pixels and the detail pane for 400 by 208.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 13));
		this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 25, this.detailTable.getRowHeight() * 13));
		GridBagLayout jPanel2Layout = new GridBagLayout();
		// Rows 0 and 2 hold controls and rows 1 and 3 are 5-pixel gaps. Columns 0, 3, 6 and 9 are
		// 5-pixel gutters, leaving label and field pairs at columns 1-2, 4-5 and 7-8.
		jPanel2Layout.rowHeights = new int[]{0, 5, 0, 5};
		jPanel2Layout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		this.masterPanel.setLayout(jPanel2Layout);
		this.bpbNumLabel = new JLabel();
		// By the standard GridBagConstraints constants, labels use anchor 17 (WEST) with no fill.
		// Fields use anchor 10 (CENTER), fill 2 (HORIZONTAL) and weightx 1, so the fields take the
		// spare width.
		this.masterPanel.add(this.bpbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.bpbNumLabel.setText(DataModel.getDefault().getLabel("BPB.BPB_NUM"));
		this.bpbNumField = new JdbTextField();
		this.masterPanel.add(this.bpbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.bpbNumField.setDataSet(this.masterDataSet);
		// prepareData puts this field into masterComponents together with the DOC_NUMBER_EDITABLE
		// result for BPB.
		this.bpbNumField.setEditable(false);
		this.bpbNumField.setColumns(8);
		this.bpbNumField.setColumnName("BPB_NUM");
		this.docDateLabel = new JLabel();
		this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.docDateLabel.setText(DataModel.getDefault().getLabel("BPB.DOC_DATE"));
		this.docDateField = new JdbTextField();
		this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.docDateField.setDataSet(this.masterDataSet);
		this.docDateField.setEditable(false);
		this.docDateField.setColumns(8);
		this.docDateField.setColumnName("DOC_DATE");
		this.fsclDateLabel = new JLabel();
		this.masterPanel.add(this.fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.fsclDateLabel.setText(DataModel.getDefault().getLabel("BPB.FSCL_DATE"));
		this.fsclDatePicker = new JdbDatePicker();
		this.masterPanel.add(this.fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		((JTextField)this.fsclDatePicker.getTextEditor()).setColumns(8);
		this.fsclDatePicker.setDataSet(this.masterDataSet);
		this.fsclDatePicker.setColumnName("FSCL_DATE");
		this.unitHierLabel = new JLabel();
		this.unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		this.masterPanel.add(this.unitHierLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.unitHierCombo = new JdbComboBox();
		this.masterPanel.add(this.unitHierCombo, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.unitHierCombo.setDataSet(this.masterDataSet);
		this.unitHierCombo.setColumnName("UNIT_HIER_NAME");
		// A prototype of ten 'A' characters fixes the combo's width, whatever the lengths of the
		// hierarchy names.
		this.unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		this.brandLabel = new JLabel();
		this.brandLabel.setText(DataModel.getDefault().getLabel("BRAND"));
		this.masterPanel.add(this.brandLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.brandPanel = new JPanel();
		this.masterPanel.add(this.brandPanel, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		BorderLayout brandPanelLayout = new BorderLayout();
		this.brandPanel.setLayout(brandPanelLayout);
		this.brandCombo = new JdbComboBox();
		this.brandPanel.add(this.brandCombo);
		this.brandCombo.setDataSet(this.masterDataSet);
		this.brandCombo.setColumnName("BRAND_NAME");
		this.brandCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		this.brandFindButton = new JdbButton();
		// In the BorderLayout the combo fills the centre and the find button sits at its right
		// edge.
		this.brandPanel.add(this.brandFindButton, "East");
		this.brandFindButton.setDataSet(this.masterDataSet);
		this.brandFindButton.setColumnName("BRAND_ID");
		this.brandFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.brandFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.pajRsnLabel = new JLabel();
		this.pajRsnLabel.setText(DataModel.getDefault().getLabel("BPB.PAJ_RSN"));
		this.masterPanel.add(this.pajRsnLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.pajRsnCombo = new JdbComboBox();
		this.masterPanel.add(this.pajRsnCombo, new GridBagConstraints(8, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.pajRsnCombo.setDataSet(this.masterDataSet);
		this.pajRsnCombo.setColumnName("PAJ_RSN_DESC");
		this.pajRsnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		this.basicInfoPanel = new JPanel();
		GridBagLayout basicInfoPanelLayout = new GridBagLayout();
		basicInfoPanelLayout.rowHeights = new int[]{5, 0, 5, 0, 5};
		basicInfoPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		this.basicInfoPanel.setLayout(basicInfoPanelLayout);
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, (String) null);
		this.ttlAdjQtyLabel = new JLabel();
		this.basicInfoPanel.add(this.ttlAdjQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlAdjQtyLabel.setText(DataModel.getDefault().getLabel("BPB.TTL_ADJ_QTY"));
		this.ttlAdjQtyField = new JdbTextField();
		this.basicInfoPanel.add(this.ttlAdjQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlAdjQtyField.setDataSet(this.masterDataSet);
		this.ttlAdjQtyField.setColumnName("TTL_ADJ_QTY");
		// These totals are read-only here, and no code in this class writes TTL_ADJ_QTY,
		// TTL_PNT_PS or TTL_PNT_ENC.
		this.ttlAdjQtyField.setEditable(false);
		this.ttlAdjQtyField.setColumns(8);
		this.ttlPntPsLabel = new JLabel();
		this.basicInfoPanel.add(this.ttlPntPsLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlPntPsLabel.setText(DataModel.getDefault().getLabel("BPB.TTL_PNT_PS"));
		this.ttlPntPsField = new JdbTextField();
		this.basicInfoPanel.add(this.ttlPntPsField, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlPntPsField.setDataSet(this.masterDataSet);
		this.ttlPntPsField.setColumnName("TTL_PNT_PS");
		this.ttlPntPsField.setEditable(false);
		this.ttlPntPsField.setColumns(8);
		this.ttlPntEncLabel = new JLabel();
		this.basicInfoPanel.add(this.ttlPntEncLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlPntEncLabel.setText(DataModel.getDefault().getLabel("BPB.TTL_PNT_ENC"));
		this.ttlPntEncField = new JdbTextField();
		this.basicInfoPanel.add(this.ttlPntEncField, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlPntEncField.setDataSet(this.masterDataSet);
		this.ttlPntEncField.setColumnName("TTL_PNT_ENC");
		this.ttlPntEncField.setEditable(false);
		this.ttlPntEncField.setColumns(8);
		this.fsclUnitCodeLabel = new JLabel();
		this.fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
		this.basicInfoPanel.add(this.fsclUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.fsclUnitCodeField = new JdbTextField();
		this.basicInfoPanel.add(this.fsclUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.fsclUnitCodeField.setDataSet(this.masterDataSet);
		this.fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
		this.fsclUnitCodeField.setEditable(false);
		this.fsclUnitNameLabel = new JLabel();
		this.fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
		this.basicInfoPanel.add(this.fsclUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.fsclUnitNameField = new JdbTextField();
		this.basicInfoPanel.add(this.fsclUnitNameField, new GridBagConstraints(5, 3, 4, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.fsclUnitNameField.setDataSet(this.masterDataSet);
		this.fsclUnitNameField.setEditable(false);
		this.fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("BPB.OP_TIME"));
		this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeField = new JdbTextField();
		this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeField.setDataSet(this.masterDataSet);
		this.opTimeField.setColumnName("OP_TIME");
		this.opTimeField.setEditable(false);
		this.opTimeField.setColumns(10);
		this.chkTimeLabel = new JLabel();
		this.chkTimeLabel.setText(DataModel.getDefault().getLabel("BPB.CHK_TIME"));
		this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeField = new JdbTextField();
		this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 5, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeField.setDataSet(this.masterDataSet);
		this.chkTimeField.setEditable(false);
		this.chkTimeField.setColumnName("CHK_TIME");
		this.chkTimeField.setColumns(10);
		this.execTimeLabel = new JLabel();
		this.execTimeLabel.setText(DataModel.getDefault().getLabel("BPB.EXEC_TIME"));
		this.basicInfoPanel.add(this.execTimeLabel, new GridBagConstraints(7, 5, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.execTimeField = new JdbTextField();
		this.basicInfoPanel.add(this.execTimeField, new GridBagConstraints(8, 5, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.execTimeField.setDataSet(this.masterDataSet);
		this.execTimeField.setEditable(false);
		this.execTimeField.setColumnName("EXEC_TIME");
		this.execTimeField.setColumns(10);
		this.basicInfoSpacerPanel = new JPanel();
		// The spacer spans row 6 with weightx and weighty 1 and fill 1 (BOTH). It takes up all
		// extra space, which keeps the three rows of fields packed at the top of the tab.
		this.basicInfoPanel.add(this.basicInfoSpacerPanel, new GridBagConstraints(1, 6, 10, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
		this.remarksPanel = new JPanel();
		this.detailPane.addTab(DataModel.getDefault().getCaption("BPB.REMARKS"), null, this.remarksPanel, (String) null);
		BorderLayout remarksPanelLayout = new BorderLayout();
		this.remarksPanel.setLayout(remarksPanelLayout);
		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);
		// setAction copies the action's name onto the menu item, so a setText call made before it
		// is replaced by the action's caption. For resume, abolish and run, setText comes after
		// setAction, so their explicit text is the text that stays.
		this.confirmMenuItem = new JMenuItem();
		this.extOpMenu.add(this.confirmMenuItem);
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		this.confirmMenuItem.setAction(this.confirmAction);
		this.redoMenuItem = new JMenuItem();
		this.extOpMenu.add(this.redoMenuItem);
		this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.addSeparator();
		this.checkMenuItem = new JMenuItem();
		this.extOpMenu.add(this.checkMenuItem);
		this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		this.checkMenuItem.setAction(this.checkAction);
		this.uncheckMenuItem = new JMenuItem();
		this.extOpMenu.add(this.uncheckMenuItem);
		this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		this.uncheckMenuItem.setAction(this.uncheckAction);
		this.extOpMenu.addSeparator();
		this.suspendMenuItem = new JMenuItem();
		this.extOpMenu.add(this.suspendMenuItem);
		this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.suspendMenuItem.setAction(this.suspendAction);
		this.resumeMenuItem = new JMenuItem();
		this.extOpMenu.add(this.resumeMenuItem);
		this.resumeMenuItem.setAction(this.resumeAction);
		this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		this.extOpMenu.addSeparator();
		this.abolishMenuItem = new JMenuItem();
		this.extOpMenu.add(this.abolishMenuItem);
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		this.extOpMenu.addSeparator();
		this.runMenuItem = new JMenuItem();
		this.extOpMenu.add(this.runMenuItem);
		this.runMenuItem.setAction(this.execAction);
		this.runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		this.footerLeftPanel = new JPanel();
		// The footer's left side shows progress as text, followed by the red suspended and
		// cancelled markers. prepared hides the markers and showRowStatus shows them as needed.
		this.formFooterPanel.add(this.footerLeftPanel, "West");
		this.progressDescLabel = new JdbLabel();
		this.footerLeftPanel.add(this.progressDescLabel);
		this.progressDescLabel.setDataSet(this.masterDataSet);
		this.progressDescLabel.setColumnName("PROGRESS_DESC");
		this.suspendedLabel = new JLabel();
		this.footerLeftPanel.add(this.suspendedLabel);
		this.suspendedLabel.setForeground(SystemColor.red);
		this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.cancelledLabel = new JLabel();
		this.footerLeftPanel.add(this.cancelledLabel);
		this.cancelledLabel.setForeground(SystemColor.red);
		this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		this.footerRightPanel = new JPanel();
		GridBagLayout footerRightPanelLayout = new GridBagLayout();
		footerRightPanelLayout.rowHeights = new int[]{5, 0, 5};
		footerRightPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		this.footerRightPanel.setLayout(footerRightPanelLayout);
		this.formFooterPanel.add(this.footerRightPanel, "East");
		this.oprLabel = new JLabel();
		this.footerRightPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.oprNumLabel = new JdbLabel();
		this.footerRightPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNumLabel.setDataSet(this.masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.oprNameLabel = new JdbLabel();
		this.footerRightPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
		this.chkrLabel = new JLabel();
		this.footerRightPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		// The checker number label is kept only as a local variable, because nothing changes it
		// after it is bound. The executor number label below is handled the same way.
		JdbLabel chkrNumField = new JdbLabel();
		this.footerRightPanel.add(chkrNumField, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		chkrNumField.setDataSet(this.masterDataSet);
		chkrNumField.setColumnName("CHKR_NUM");
		this.chkrNameLabel = new JdbLabel();
		this.footerRightPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel.setDataSet(this.masterDataSet);
		this.chkrNameLabel.setColumnName("CHKR_NAME");
		this.extrLabel = new JLabel();
		this.footerRightPanel.add(this.extrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
		JdbLabel extrNumField = new JdbLabel();
		this.footerRightPanel.add(extrNumField, new GridBagConstraints(12, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		extrNumField.setDataSet(this.masterDataSet);
		extrNumField.setColumnName("EXTR_NUM");
		this.extrNameLabel = new JdbLabel();
		this.footerRightPanel.add(this.extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.extrNameLabel.setDataSet(this.masterDataSet);
		this.extrNameLabel.setColumnName("EXTR_NAME");
		GridBagLayout footerExtendedPanelLayout = new GridBagLayout();
		footerExtendedPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		this.footerExtendedPanel.setLayout(footerExtendedPanelLayout);
		this.footerTtlAdjQtyLabel = new JLabel();
		this.footerExtendedPanel.add(this.footerTtlAdjQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.footerTtlAdjQtyLabel.setText(DataModel.getDefault().getLabel("BPB.TTL_ADJ_QTY"));
		this.ttlAdjQtySumLabel = new JdbLabel();
		this.footerExtendedPanel.add(this.ttlAdjQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlAdjQtySumLabel.setText("0");
		this.ttlAdjQtySumLabel.setDataSet(this.masterDataSet);
		this.ttlAdjQtySumLabel.setColumnName("TTL_ADJ_QTY_SUM");
		this.footerTtlPntPsLabel = new JLabel();
		this.footerExtendedPanel.add(this.footerTtlPntPsLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.footerTtlPntPsLabel.setText(DataModel.getDefault().getLabel("BPB.TTL_PNT_PS"));
		this.ttlPntPsSumLabel = new JdbLabel();
		this.footerExtendedPanel.add(this.ttlPntPsSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlPntPsSumLabel.setText("0");
		this.ttlPntPsSumLabel.setDataSet(this.masterDataSet);
		this.ttlPntPsSumLabel.setColumnName("TTL_PNT_PS_SUM");
		this.footerTtlPntEncLabel = new JLabel();
		this.footerExtendedPanel.add(this.footerTtlPntEncLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.footerTtlPntEncLabel.setText(DataModel.getDefault().getLabel("BPB.TTL_PNT_ENC"));
		this.ttlPntEncSumLabel = new JdbLabel();
		this.footerExtendedPanel.add(this.ttlPntEncSumLabel, new GridBagConstraints(8, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlPntEncSumLabel.setText("0");
		this.ttlPntEncSumLabel.setDataSet(this.masterDataSet);
		this.ttlPntEncSumLabel.setColumnName("TTL_PNT_ENC_SUM");
		this.footerExtendedSpacerPanel = new JPanel();
		// With weightx 1, the spacer in column 9 takes the footer's extra width and keeps the
		// three totals on the left.
		this.footerExtendedPanel.add(this.footerExtendedSpacerPanel, new GridBagConstraints(9, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.mainToolBar.addSeparator();
		this.unitHierToolbarLabel = new JLabel();
		this.unitHierToolbarLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		this.mainToolBar.add(this.unitHierToolbarLabel);
		this.unitHierFilterCombo = new JComboBox();
		this.mainToolBar.add(this.unitHierFilterCombo);
		// The filter combo is not bound to any data set. Its selected CodeValue is read directly
		// by afterInsert, listEntity and showRowStatus.
		this.unitHierFilterCombo.addItemListener(new BatchPointAdjustmentBillFrame.UnitHierControlComboItemListener());
		this.unitHierFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
	}

	/**
	 * Turns one menu action into a remote call for the current bill, or for every selected bill
	 * when more than one list row is selected. The selection and current row are captured before
	 * the worker is set up, so the set of bills sent is fixed at the moment of the click.
	 */
	private void executeAction(final Action action) {
		// These are view indexes into listTable. The batch loop passes them to goToRow before
		// translating them into internal row ids.
		final int[] selectedRows = this.listTable.getSelectedRows();
		// An internal row id is kept rather than a view index, so the same bill can be found again
		// after a reload or resort.
		final long savedRow = this.masterDataSet.getInternalRow();
		// Batch mode is used only when more than one list row is selected. A null array means only
		// the current row is sent, and the single-row branches below rely on that.
		final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;
		this.worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String actionName = "";
				if(action instanceof BatchPointAdjustmentBillFrame.ConfirmAction) {
					actionName = "confirm";
				} else if(action instanceof BatchPointAdjustmentBillFrame.RedoAction) {
					actionName = "redo";
				} else if(action instanceof BatchPointAdjustmentBillFrame.CheckAction) {
					actionName = "check";
				} else if(action instanceof BatchPointAdjustmentBillFrame.UncheckAction) {
					actionName = "uncheck";
				} else if(action instanceof BatchPointAdjustmentBillFrame.SuspendAction) {
					actionName = "suspend";
				} else if(action instanceof BatchPointAdjustmentBillFrame.ResumeAction) {
					actionName = "resume";
				} else if(action instanceof BatchPointAdjustmentBillFrame.AbolishAction) {
					actionName = "abolish";
				} else if(action instanceof BatchPointAdjustmentBillFrame.ExecAction) {
					actionName = "execute";
				}

				// The action name must match a BatchPointAdjustmentBill method with the signature
				// (Object, VariantHolder, VariantHolder). An action type not listed above leaves
				// the name empty, and getMethod then throws.
				Method method = BatchPointAdjustmentBill.class.getMethod(actionName, Object.class, VariantHolder.class, VariantHolder.class);
				VariantHolder success = new VariantHolder();
				VariantHolder result = new VariantHolder();
				// A fresh stub is made on each run from the current consumer session.
				BatchPointAdjustmentBill proxy = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(BatchPointAdjustmentBill.class);
				if(internalRows != null) {
					// masterLoading is set and data set events are disabled so that moving across
					// rows does not trigger row-change handling such as detail loading and status
					// refresh. Both are restored in finally, even when the call fails.
					boolean savedLoading = BatchPointAdjustmentBillFrame.this.masterLoading;
					BatchPointAdjustmentBillFrame.this.masterLoading = true;
					BatchPointAdjustmentBillFrame.this.masterDataSet.enableDataSetEvents(false);
					Object[] batchResults = new Object[internalRows.length];

					try {
						for(int i = 0; i < internalRows.length; ++i) {
							// View row indexes are turned into internal row ids while the set is
							// walked. The hook needs those ids to put each result back on the same
							// bill after the list has been reloaded or resorted.
							BatchPointAdjustmentBillFrame.this.masterDataSet.goToRow(selectedRows[i]);
							internalRows[i] = BatchPointAdjustmentBillFrame.this.masterDataSet.getInternalRow();
							// In batch mode only the first result set is prepared, and the second
							// slot stays null. In single mode both slots get a TransientRecordSet,
							// so the server fills master and detail.
							result.value = new RecordSet[]{new TransientRecordSet(), null};
							// The first failure throws and aborts the rest of the batch. Bills
							// processed before it are not reloaded here, because the hook only
							// runs on success.
							if(!((Boolean)method.invoke(proxy, BatchPointAdjustmentBillFrame.this.buildKey(), result, success)).booleanValue()) {
								// On a false return the server puts its message in success, and
								// that message becomes the exception text.
								throw new Exception((String)success.value);
							}

							// result.value gets a new array on every pass, so each batchResults
							// entry keeps its own server-filled sets even though the holder is
							// reused.
							batchResults[i] = result.value;
						}

						return batchResults;
					} finally {
						// The cursor always returns to the row that was current before the action,
						// so the user's position is kept.
						BatchPointAdjustmentBillFrame.this.masterDataSet.goToInternalRow(savedRow);
						BatchPointAdjustmentBillFrame.this.masterLoading = savedLoading;
						BatchPointAdjustmentBillFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// Both slots are prepared here, so the server can fill the master set and the
					// detail set for the current bill.
					result.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
					// buildKey is called with the cursor on the bill to act on. In single mode
					// that is the current row, and in batch mode goToRow has just moved there.
					if(!((Boolean)method.invoke(proxy, BatchPointAdjustmentBillFrame.this.buildKey(), result, success)).booleanValue()) {
						throw new Exception((String)success.value);
					} else {
						return result.value;
					}
				}
			}
		});
		this.worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook is cleared first so that a later worker run does not reuse this
				// per-call hook.
				BatchPointAdjustmentBillFrame.this.worker.setHook(null);
				if(internalRows != null) {
					boolean savedLoading = BatchPointAdjustmentBillFrame.this.masterLoading;
					BatchPointAdjustmentBillFrame.this.masterLoading = true;
					BatchPointAdjustmentBillFrame.this.masterDataSet.enableDataSetEvents(false);

					try {
						for(int i = 0; i < internalRows.length; ++i) {
							// The internal row ids recorded in work() let each bill be found even
							// if listTable's order has changed in the meantime.
							BatchPointAdjustmentBillFrame.this.masterDataSet.goToInternalRow(internalRows[i]);
							// Result i belongs to internalRows[i]. This relies on the order used
							// when the array was filled in work().
							BatchPointAdjustmentBillFrame.this.loadEntity((RecordSet[])((Object[])result)[i]);
						}
					} finally {
						BatchPointAdjustmentBillFrame.this.masterDataSet.goToInternalRow(savedRow);
						BatchPointAdjustmentBillFrame.this.masterLoading = savedLoading;
						BatchPointAdjustmentBillFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// In single mode the result is the two-element RecordSet array from work(),
					// loaded into whatever row is current.
					BatchPointAdjustmentBillFrame.this.loadEntity((RecordSet[])result);
				}

				// Refreshes action enablement after the progress, suspended or cancelled state of
				// the reloaded bills has changed.
				BatchPointAdjustmentBillFrame.this.showStatus();
			}
		});
		// Only setWorker and setHook are configured before start(), so this call runs the body and
		// then the hook defined above.
		this.worker.start();
	}

	/**
	 * Sets the entity class and key columns used by the base frame, reads the default filter
	 * window, and fetches five lookup record sets. Their order in the returned array must match
	 * the indexes that prepared reads.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = BatchPointAdjustmentBill.class;
		// A bill is identified by its owner unit and its number. afterInsert fills UNIT_ID from
		// the logged-in owner.
		this.keyColumns = new String[]{"UNIT_ID", "BPB_NUM"};
		// Detail lines are keyed by customer and owner, so one customer can appear only once per
		// bill.
		this.detailKeyColumns.put(this.detailDataSet, new String[]{"CUST_ID", "CUST_OWNER_ID"});

		try {
			// A missing or non-numeric parameter is ignored on purpose, leaving the default of -1.
			this.defaultDaysInFilter = (new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
		} catch (Exception e) {
			;
		}

		// Index 0 is BOOLEAN, 1 is BPB_PROG, 2 is the business-customer hierarchies, 3 is brands
		// and 4 is PAJ_RSN. prepared reads them by these positions.
		RecordSet[] sets = new RecordSet[]{SysCodeHelper.getRecordSet("BOOLEAN"), SysCodeHelper.getRecordSet("BPB_PROG"),
				CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_CUSTOMER),
				BrandHelper.getRecordSet(), SysCodeHelper.getRecordSet("PAJ_RSN")};
		// The bill number field is editable only if the DOC_NUMBER_EDITABLE pattern table returns
		// true for BPB.
		this.masterComponents.put(this.bpbNumField,
				BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
						.get(new String[]{"BPB"}, null)));
		return sets;
	}

	/**
	 * Copies each lookup record set into its local data set, builds the toolbar hierarchy filter,
	 * hides the status markers, and applies customer brand control.
	 */
	protected void prepared(Object data) {
		RecordSet[] codeSets = ((RecordSet[])data);
		// Each DataSetHelper call copies one RecordSet into the data set behind its pick list, so
		// lookups only resolve after this runs.
		DataSetHelper.loadFromRecordSet(this.booleanCodeSet, codeSets[0]);
		DataSetHelper.loadFromRecordSet(this.progressCodeSet, codeSets[1]);
		DataSetHelper.loadFromRecordSet(this.unitHierSet, codeSets[2]);
		DataSetHelper.loadFromRecordSet(this.brandSet, codeSets[3]);
		DataSetHelper.loadFromRecordSet(this.pajRsnCodeSet, codeSets[4]);
		Vector ch = new Vector();
		// The first entry has a null code and means no hierarchy filter. afterInsert, listEntity
		// and showRowStatus all test for that null.
		ch.add(new CodeValue((Object)null, ""));

		for(int i = 0; i < codeSets[2].recordCount(); ++i) {
			// The same record set that fills unitHierSet also supplies the filter entries, so the
			// two lists show the same hierarchies.
			String unitHierId = codeSets[2].getRecord(i).getField("UNIT_HIER_ID").getString();
			// Hierarchies with an empty id are left out of the filter, because the leading null
			// entry already stands for "none".
			if(unitHierId.length() > 0) {
				ch.add(new CodeValue(unitHierId, codeSets[2].getRecord(i).getField("UNIT_HIER_NAME").getString()));
			}
		}

		this.unitHierFilterCombo.setModel(new DefaultComboBoxModel(ch));
		// The blank entry is selected first, so the first listing is unfiltered and afterInsert
		// falls back to the first hierarchy in unitHierSet.
		this.unitHierFilterCombo.setSelectedIndex(0);
		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);
		// When customer brand control is on, the brand label is highlighted and validateMaster
		// requires a brand. When it is off, the brand controls stay disabled, which also skips
		// that check.
		if(BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"))) {
			this.brandLabel.setForeground(SystemColor.activeCaption);
		} else {
			this.brandCombo.setEnabled(false);
			this.masterComponents.put(this.brandCombo, Boolean.valueOf(false));
			this.brandFindButton.setEnabled(false);
			this.masterComponents.put(this.brandFindButton, Boolean.valueOf(false));
		}

	}

	/**
	 * Gives the OPR_NUM, CHKR_NUM and EXTR_NUM filter conditions a personnel picker restricted to
	 * the logged-in owner. The picked personnel numbers become the condition value.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[]{"OPR_NUM", "CHKR_NUM", "EXTR_NUM"}, new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
				Object prsnlNum = null;

				RecordSet ownerPersonnels;
				if((conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("CHKR_NUM") || conditionItem.name.equals("EXTR_NUM"))
						&& (ownerPersonnels = SysOwnerPersonnelSelectDialog.select(BatchPointAdjustmentBillFrame.this,
								(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								"US", (String)null, true, true)) != null) {
					// With several people picked, the value becomes a String array. For example,
					// three picks give an array of three PRSNL_NUM values, while a single pick
					// gives one plain string.
					if(ownerPersonnels.recordCount() > 1) {
						prsnlNum = new String[ownerPersonnels.recordCount()];

						for(int i = 0; i < ownerPersonnels.recordCount(); ++i) {
							((String[])prsnlNum)[i] = ownerPersonnels.getRecord(i).getField("PRSNL_NUM").getString();
						}
					} else {
						prsnlNum = ownerPersonnels.getRecord(0).getField("PRSNL_NUM").getString();
					}
				}

				if(prsnlNum != null) {
					value.value = prsnlNum;
				}

				// When the dialog returns null, prsnlNum stays null. value is then left untouched
				// and the picker reports that nothing was chosen.
				return prsnlNum != null;
			}
		});
	}

	/**
	 * Each flag comes from its own privilege code, checked with Global.UNKNOWN_ID. The success
	 * holder is shared across the four calls and is not read afterwards.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder success = new VariantHolder();
		this.canView = SysUserPaHelper.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_VIEW", Global.UNKNOWN_ID, success);
		this.canInsert = SysUserPaHelper.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_ADD", Global.UNKNOWN_ID, success);
		this.canModify = SysUserPaHelper.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_MODIFY", Global.UNKNOWN_ID, success);
		this.canDelete = SysUserPaHelper.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_DELETE", Global.UNKNOWN_ID, success);
	}

	protected void afterInsert() {
		// The owner's id, code and name come from the consumer environment, so a new bill always
		// starts under the logged-in unit, which also forms part of its key.
		this.masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		this.masterDataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
		this.masterDataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
		// A null code means no filter. In that case the first hierarchy in unitHierSet is used,
		// and if that set is empty the hierarchy is left unset.
		String hierId = (String)((CodeValue)this.unitHierFilterCombo.getSelectedItem()).code;
		if(hierId == null) {
			if(this.unitHierSet.getRowCount() > 0) {
				this.unitHierSet.first();
				// A first hierarchy row with a null id is copied as an assigned null, not as an
				// empty string.
				if(this.unitHierSet.isNull("UNIT_HIER_ID")) {
					this.masterDataSet.setAssignedNull("UNIT_HIER_ID");
				} else {
					this.masterDataSet.setString("UNIT_HIER_ID", this.unitHierSet.getString("UNIT_HIER_ID"));
				}
			}
		} else {
			// When a hierarchy is chosen in the filter, every new bill is tied to it, and
			// showRowStatus disables unitHierCombo so it cannot be changed.
			this.masterDataSet.setString("UNIT_HIER_ID", hierId);
		}

	}

	/**
	 * Runs after the base status update. It only disables actions, for an empty list, and sets
	 * whether the filter can be used, while showRowStatus does the per-row enablement.
	 */
	protected void showStatus() {
		super.showStatus();
		// With no rows and no new row being entered, every ext action is disabled, since
		// showRowStatus has no row to judge.
		if(!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.execAction.setEnabled(false);
		}

		// The hierarchy filter is locked during editing, because afterInsert and showRowStatus
		// read it for the row being edited.
		this.unitHierFilterCombo.setEnabled(!this.masterDataSet.isEditing());
	}

	/**
	 * Presets the document date range in the filter data set if that data set has the DOC_DATE
	 * range columns. A column that is missing is simply skipped.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		// The default stays -1 when the parameter is missing or not a number, and then no date
		// range is preset.
		if(this.defaultDaysInFilter > 0) {
			Calendar cal = Calendar.getInstance();
			String key = "DOC_DATE#TO_DATE";
			if(filterDataSet.hasColumn(key) != null) {
				// TO_DATE is written before cal is moved back. If the two blocks were swapped,
				// TO_DATE would receive the earlier date.
				filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
			}

			key = "DOC_DATE#FROM_DATE";
			if(filterDataSet.hasColumn(key) != null) {
				// Calendar field 5 is DATE. The window includes today, so
				// DEFAULT_DAYS_IN_DOC_FILTER = 7 gives a range from six days ago to today.
				cal.add(5, -(this.defaultDaysInFilter - 1));
				filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
			}
		}

	}

	/**
	 * With a hierarchy chosen, bills are listed through listLower for that hierarchy id and the
	 * same conditions. The server's false return becomes an exception carrying its message.
	 */
	protected Object listEntity(Object conditions) throws Exception {
		// A blank filter entry, whose code is null, lists with the default query. Otherwise
		// listLower is given the chosen hierarchy id.
		if(((CodeValue)this.unitHierFilterCombo.getSelectedItem()).code == null) {
			return super.listEntity(conditions);
		} else {
			VariantHolder success = new VariantHolder();
			// The result holder is pre-filled with an empty TransientRecordSet for the server to
			// fill, and that record set is returned as the list data.
			success.value = new TransientRecordSet();
			VariantHolder message = new VariantHolder();
			BatchPointAdjustmentBill proxy = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(BatchPointAdjustmentBill.class);
			if(!proxy.listLower((String)((CodeValue)this.unitHierFilterCombo.getSelectedItem()).code, conditions, success, message)) {
				throw new Exception((String)message.value);
			} else {
				return success.value;
			}
		}
	}

	/**
	 * Only a PG bill that is neither suspended nor cancelled can be edited. A null PROGRESS would
	 * throw here.
	 */
	protected boolean canModifyRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		// BoolStr.getBoolean turns the stored SUSPENDED and CANCELLED strings into booleans. The
		// same three reads appear in canDeleteRow and showRowStatus, and they should change
		// together.
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
		return progress.equals("PG") && !suspended && !cancelled;
	}

	/**
	 * Deletion also allows CN, so a confirmed bill can still be removed before it is checked.
	 */
	protected boolean canDeleteRow() {
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
		return (progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled;
	}

	/**
	 * Shows or hides the suspended and cancelled markers and computes the enabled state of all
	 * eight actions. With one row selected it uses the current row; with several, it walks every
	 * selected row.
	 */
	protected void showRowStatus() {
		// The bill's hierarchy can be picked only while the toolbar filter is blank. Once a
		// hierarchy is chosen in the filter, new bills are tied to it by afterInsert. The combo is
		// only ever disabled here, never re-enabled.
		if(this.unitHierCombo.isEnabled()) {
			this.unitHierCombo.setEnabled(((String)((CodeValue)this.unitHierFilterCombo.getSelectedItem()).code) == null);
		}

		// These values describe the current row. They are read before the multi-row branch moves
		// the cursor, and the single-row branch uses them as they are.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);
		boolean canConfirm = false;
		boolean canRedo = false;
		boolean canCheck = false;
		boolean canUncheck = false;
		boolean canSuspend = false;
		boolean canResume = false;
		boolean canAbolish = false;
		boolean canExecute = false;
		// One holder is shared by every privilege check. Its contents are never read, and only the
		// boolean results count.
		VariantHolder cid = new VariantHolder();
		// All ext actions stay disabled while the bill has unsaved edits.
		if(!this.isModified()) {
			// With several rows selected, an action is allowed only if every selected row passes
			// its state rule and the user holds the privilege. The flags start true and are ANDed
			// row by row.
			if(this.listTable.getSelectedRowCount() > 1) {
				boolean savedLoading = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				// The view row is saved rather than the internal row, and restored in finally so
				// the form stays on the row the user is looking at.
				int savedRow = this.masterDataSet.getRow();

				try {
					int[] selectedRows = this.listTable.getSelectedRows();
					canConfirm = true;
					canRedo = true;
					canCheck = true;
					canUncheck = true;
					canSuspend = true;
					canResume = true;
					canAbolish = true;
					canExecute = true;

					for(int index = 0; index < selectedRows.length; ++index) {
						int row = selectedRows[index];
						// Events are switched off, so moving the cursor here does not reload
						// details or call showRowStatus again.
						this.masterDataSet.goToRow(row);
						String rowProgress = this.masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
						// Confirm needs progress PG. Redo and check need CN. Uncheck and execute
						// need CK. Every one of these also requires the bill to be neither
						// suspended nor cancelled.
						canConfirm = canConfirm && rowProgress.equals("PG") && !rowSuspended && !rowCancelled && SysUserPaHelper
								.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_CONFIRM", Global.UNKNOWN_ID, cid);
						canRedo = canRedo && rowProgress.equals("CN") && !rowSuspended && !rowCancelled && SysUserPaHelper
								.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_REDO", Global.UNKNOWN_ID, cid);
						canCheck = canCheck && rowProgress.equals("CN") && !rowSuspended && !rowCancelled && SysUserPaHelper
								.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_CHECK", Global.UNKNOWN_ID, cid);
						canUncheck = canUncheck && rowProgress.equals("CK") && !rowSuspended && !rowCancelled && SysUserPaHelper
								.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_UNCHECK", Global.UNKNOWN_ID, cid);
						// Suspend is allowed at any progress except EX. Resume only needs the
						// suspended flag, whatever the progress.
						canSuspend = canSuspend && !rowSuspended && !rowCancelled && !rowProgress.equals("EX") && SysUserPaHelper
								.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_SUSPEND", Global.UNKNOWN_ID, cid);
						canResume = canResume && rowSuspended && !rowCancelled && SysUserPaHelper
								.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_RESUME", Global.UNKNOWN_ID, cid);
						// Abolish ignores the suspended flag and is allowed only while progress is
						// PG, CN or CK.
						canAbolish = canAbolish && !rowCancelled && (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress.equals("CK"))
								&& SysUserPaHelper.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_ABOLISH", Global.UNKNOWN_ID, cid);
						canExecute = canExecute && rowProgress.equals("CK") && !rowSuspended && !rowCancelled && SysUserPaHelper
								.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_EXECUTE", Global.UNKNOWN_ID, cid);
					}
				} finally {
					this.masterDataSet.goToRow(savedRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = savedLoading;
				}
			} else {
				// Single-row rules match the batch rules. For example, a CN bill that is neither
				// suspended nor cancelled allows redo, check, suspend and abolish, each still
				// subject to its privilege.
				canConfirm = progress.equals("PG") && !suspended && !cancelled && SysUserPaHelper
						.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_CONFIRM", Global.UNKNOWN_ID, cid);
				canRedo = progress.equals("CN") && !suspended && !cancelled && SysUserPaHelper
						.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_REDO", Global.UNKNOWN_ID, cid);
				canCheck = progress.equals("CN") && !suspended && !cancelled && SysUserPaHelper
						.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_CHECK", Global.UNKNOWN_ID, cid);
				canUncheck = progress.equals("CK") && !suspended && !cancelled && SysUserPaHelper
						.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_UNCHECK", Global.UNKNOWN_ID, cid);
				canSuspend = !suspended && !cancelled && !progress.equals("EX") && SysUserPaHelper
						.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_SUSPEND", Global.UNKNOWN_ID, cid);
				canResume = suspended && !cancelled && SysUserPaHelper
						.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_RESUME", Global.UNKNOWN_ID, cid);
				canAbolish = !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
						&& SysUserPaHelper.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_ABOLISH", Global.UNKNOWN_ID, cid);
				canExecute = progress.equals("CK") && !suspended && !cancelled && SysUserPaHelper
						.validate((String)null, "BATCH_POINT_ADJUSTMENT_BILL_EXECUTE", Global.UNKNOWN_ID, cid);
			}
		}

		// Each action is set to the opposite state first and then to the wanted one.
		// AbstractAction fires a property change only when the value actually changes, so this
		// pair always delivers the final "enabled" event to bound menu items, whatever the
		// previous state was.
		this.confirmAction.setEnabled(!canConfirm);
		this.confirmAction.setEnabled(canConfirm);
		this.redoAction.setEnabled(!canRedo);
		this.redoAction.setEnabled(canRedo);
		this.checkAction.setEnabled(!canCheck);
		this.checkAction.setEnabled(canCheck);
		this.uncheckAction.setEnabled(!canUncheck);
		this.uncheckAction.setEnabled(canUncheck);
		this.suspendAction.setEnabled(!canSuspend);
		this.suspendAction.setEnabled(canSuspend);
		this.resumeAction.setEnabled(!canResume);
		this.resumeAction.setEnabled(canResume);
		this.abolishAction.setEnabled(!canAbolish);
		this.abolishAction.setEnabled(canAbolish);
		this.execAction.setEnabled(!canExecute);
		this.execAction.setEnabled(canExecute);
	}

	/**
	 * Runs before printing. It registers a BPB print for the current bill's unit and number, and
	 * the RuntimeException carries the server's reason for refusing.
	 */
	protected void prepareReport() {
		VariantHolder cid = new VariantHolder();
		BigDecimal ownerId = this.masterDataSet.getBigDecimal("UNIT_ID");
		String docNum = this.masterDataSet.getString("BPB_NUM");
		// The print must be registered on the server before the report is built, and a refusal
		// aborts printing with the server's message.
		if(!DocPrintHelper.register("BPB", ownerId, docNum, cid)) {
			throw new RuntimeException((String)cid.value);
		}
	}

	/**
	 * Picks which detail data set feeds the named report, from the BPB report's detailIndex
	 * property.
	 */
	protected Object buildReportDataSource(String reportName) {
		String detailDataSetIndex = ReportBuilder.getProperty("BPB", reportName, "detailIndex");
		// The report's detailIndex property is 1-based. For example, a value of 1 selects the
		// first detail data set.
		return this.detailDataSets.get(Integer.parseInt(detailDataSetIndex) - 1);
	}

	/**
	 * Checks the master row before it is saved. A missing brand is reported against BRAND_NAME,
	 * the visible column, with focus moved to the brand combo.
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// A brand is required only when the combo is enabled, which prepared() allows only under
		// CUSTOMER_BRAND_CONTROL.
		if(this.brandCombo.isEnabled() && row.isNull("BRAND_ID")) {
			this.brandCombo.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("BRAND_NAME"), this.brandCombo);
		}
	}

	/**
	 * Only the bill's own detailDataSet is checked. Rows of any other detail data set pass
	 * unchanged.
	 */
	protected void validateDetail(DataSet whichDetailDataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
		if(whichDetailDataSet == this.detailDataSet) {
			// CUST_NUM, PNT_PS and PNT_ENC must all be present before a detail line can be saved.
			if(row.getString("CUST_NUM").length() == 0) {
				throw new ColumnRequiredException(row.getColumn("CUST_NUM"), this.detailTable);
			}

			if(row.isNull("PNT_PS")) {
				throw new ColumnRequiredException(row.getColumn("PNT_PS"), this.detailTable);
			}

			if(row.isNull("PNT_ENC")) {
				throw new ColumnRequiredException(row.getColumn("PNT_ENC"), this.detailTable);
			}

			// New rows always get MAX_LINE_NUM + 1, even if LINE_NUM was already filled, so pasted
			// or copied lines cannot reuse a number. Existing rows keep their number unless it is
			// null. For example, with lines 1, 2 and 5 present, a new row gets 6.
			if(row.isNull("LINE_NUM") || this.detailDataSet.isEditingNewRow()) {
				// MAX_LINE_NUM is the max aggregate over LINE_NUM defined in initComponents. It is
				// read from the detail data set, not from the row being validated.
				row.setBigDecimal("LINE_NUM", this.detailDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}
		}

	}

	/**
	 * Opens the brand browser as a picker. The returned BRAND_ID string becomes the column's new
	 * value, and the pick list then shows the matching name.
	 */
	private class MasterDataSetBrandIdColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column col) {
			BrandFrame brandFrame = new BrandFrame();
			RecordSet brandRecordSet;
			// A null return leaves BRAND_ID unchanged when the user cancels. Only the first
			// selected brand is used.
			if((brandRecordSet = brandFrame.select(BatchPointAdjustmentBillFrame.this, null, false)) != null) {
				Variant brandVariant = new Variant(Variant.STRING);
				brandVariant.setString(brandRecordSet.getRecord(0).getField("BRAND_ID").getString());
				return brandVariant;
			} else {
				return null;
			}
		}
	}

	/**
	 * Checks a typed card number on the server and, if the card is usable here, fills CUST_ID,
	 * CUST_OWNER_ID, CUST_NUM and CUST_NAME from the card's record.
	 */
	private class DetailDataSetCardNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column col, Variant newValue) throws Exception {
			// eventsSuppressed stops this listener and the customer-number listener from reacting
			// to each other's writes. Without it, setting CUST_NUM here would clear CARD_NUM
			// again.
			if(!BatchPointAdjustmentBillFrame.this.eventsSuppressed) {
				// An empty card number is stored as null rather than as an empty string.
				if(newValue.getString().length() == 0) {
					newValue.setNull(1);
				} else {
					// The record set handed to checkUsable is filled by the server. Only its first
					// record is read afterwards.
					Card card = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Card.class);
					VariantHolder value = new VariantHolder();
					value.value = new TransientRecordSet();
					VariantHolder success = new VariantHolder();

					try {
						if(!card.checkUsable(newValue.getString(), value, success)) {
							throw new Exception((String)success.value);
						}

						BatchPointAdjustmentBillFrame.this.selectedCardRecord = ((RecordSet)value.value).getRecord(0);
						String unitHierId = BatchPointAdjustmentBillFrame.this.selectedCardRecord.getField("UNIT_HIER_ID").getString();
						// When the bill has a hierarchy, the card must belong to that hierarchy.
						// Otherwise it must belong to the logged-in owner unit.
						if(BatchPointAdjustmentBillFrame.this.masterDataSet.getString("UNIT_HIER_ID").length() > 0) {
							if(!unitHierId.equals(BatchPointAdjustmentBillFrame.this.masterDataSet.getString("UNIT_HIER_ID"))) {
								throw new Exception(MessageFormat.format(BatchPointAdjustmentBillFrame.resources.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_HIERARCHY"), new Object[]{newValue.getString()}));
							}
						} else if(!((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")).equals(BatchPointAdjustmentBillFrame.this.selectedCardRecord.getField("OWNER_ID").getNumber())) {
							throw new Exception(MessageFormat.format(BatchPointAdjustmentBillFrame.resources.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"), new Object[]{newValue.getString()}));
						}

						// Cards with no customer are rejected, because each detail line needs
						// CUST_ID.
						if(BatchPointAdjustmentBillFrame.this.selectedCardRecord.getField("CUST_ID").isNull()) {
							throw new Exception(BatchPointAdjustmentBillFrame.resources.getString("MSG_ANONYMOUS_CARD_IS_NOT_ALLOWED_IN_POINT_BUSINESS"));
						}

						BatchPointAdjustmentBillFrame.this.eventsSuppressed = true;

						try {
							dataSet.setBigDecimal("CUST_ID", BatchPointAdjustmentBillFrame.this.selectedCardRecord.getField("CUST_ID").getNumber());
							dataSet.setBigDecimal("CUST_OWNER_ID", BatchPointAdjustmentBillFrame.this.selectedCardRecord.getField("OWNER_ID").getNumber());
							dataSet.setString("CUST_NUM", BatchPointAdjustmentBillFrame.this.selectedCardRecord.getField("CUST_NUM").getString());
							dataSet.setString("CUST_NAME", BatchPointAdjustmentBillFrame.this.selectedCardRecord.getField("CUST_NAME").getString());
						} finally {
							BatchPointAdjustmentBillFrame.this.eventsSuppressed = false;
						}
					} catch (Exception e) {
						// Every failure, whether from the server, ownership or an anonymous card,
						// is rethrown as one data-aware error so the grid can reject the value.
						throw new DataAwareException(1004, e.getMessage(), col, BatchPointAdjustmentBillFrame.this.listTable);
					}
				}

			}
		}
	}

	/**
	 * Resolves a customer number into CUST_ID, CUST_NAME and CUST_OWNER_ID, or clears them when
	 * the number is empty. In every case it then clears CARD_NUM.
	 */
	private class DataSetCustNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column col, Variant newValue) {
			if(!BatchPointAdjustmentBillFrame.this.eventsSuppressed) {
				if(newValue.getString().length() == 0) {
					// Emptying the number clears all of the customer columns, so a line never
					// keeps an id without its number.
					newValue.setNull(1);
					dataSet.setAssignedNull("CUST_ID");
					dataSet.setAssignedNull("CUST_OWNER_ID");
					dataSet.setAssignedNull("CUST_NAME");
				} else {
					// A record already chosen in the picker with the same number is reused, which
					// avoids a second server lookup. A number that was typed in is fetched again.
					if(BatchPointAdjustmentBillFrame.this.selectedCustRecord == null || !BatchPointAdjustmentBillFrame.this.selectedCustRecord.getField("CUST_NUM").getString().equals(newValue.getString())) {
						BigDecimal unitId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						String unitHierId = BatchPointAdjustmentBillFrame.this.masterDataSet.getString("UNIT_HIER_ID");
						// The key row is built over unitHierSet, and a successful locate moves
						// that data set's cursor to the matching hierarchy before ROOT_UNIT_ID is
						// read.
						DataRow unitHierKey = new DataRow(BatchPointAdjustmentBillFrame.this.unitHierSet, "UNIT_HIER_ID");
						unitHierKey.setString("UNIT_HIER_ID", unitHierId);
						// Customer numbers are resolved under the hierarchy's root unit when the
						// bill's hierarchy is known. Otherwise they are resolved under the
						// logged-in owner.
						if(BatchPointAdjustmentBillFrame.this.unitHierSet.locate(unitHierKey, Locate.FIRST)) {
							unitId = BatchPointAdjustmentBillFrame.this.unitHierSet.getBigDecimal("ROOT_UNIT_ID");
						}

						Customer proxy = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Customer.class);
						VariantHolder success = new VariantHolder();
						VariantHolder message = new VariantHolder();
						// Four result slots are passed, but only the first is prepared, and only
						// its first record is read back as the customer.
						success.value = new RecordSet[]{new TransientRecordSet(), null, null, null};

						try {
							// The customer is looked up by number within a unit. For example,
							// under a hierarchy whose ROOT_UNIT_ID is 10, the key is the typed
							// number paired with 10.
							if(!proxy.get(new Object[]{newValue.getString(), unitId}, success, message)) {
								throw new Exception((String)message.value);
							}

							BatchPointAdjustmentBillFrame.this.selectedCustRecord = ((RecordSet[])success.value)[0].getRecord(0);
						} catch (Exception e) {
							// Server and lookup failures are reported against this column, with no
							// table component passed, unlike the card listener.
							throw new DataAwareException(1004, e.getMessage(), col, null);
						}

						// CUST_OWNER_ID is written only on the lookup path. When the picker was
						// used, customEdit has already set it from the chosen record.
						dataSet.setBigDecimal("CUST_OWNER_ID", unitId);
					}

					// CUST_ID and CUST_NAME come from either the picked or the looked-up record,
					// so both paths end the same way.
					dataSet.setBigDecimal("CUST_ID", BatchPointAdjustmentBillFrame.this.selectedCustRecord.getField("CUST_ID").getNumber());
					dataSet.setString("CUST_NAME", BatchPointAdjustmentBillFrame.this.selectedCustRecord.getField("CUST_NAME").getString());
					// The cached record is cleared after use so that a later edit cannot reuse a
					// stale customer.
					BatchPointAdjustmentBillFrame.this.selectedCustRecord = null;
				}

				// Changing the customer always clears the card. Events are suppressed so the card
				// listener does not revalidate the empty value.
				BatchPointAdjustmentBillFrame.this.eventsSuppressed = true;

				try {
					dataSet.setAssignedNull("CARD_NUM");
				} finally {
					BatchPointAdjustmentBillFrame.this.eventsSuppressed = false;
				}

			}
		}
	}

	/**
	 * Opens the customer picker, limited to the bill's hierarchy or to an owner unit. It returns
	 * the chosen CUST_NUM for the change listener to apply.
	 */
	private class DataSetCustNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column col) {
			BigDecimal unitId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			String unitHierId = BatchPointAdjustmentBillFrame.this.masterDataSet.getString("UNIT_HIER_ID");
			// The hierarchy's root unit replaces the logged-in owner only when the bill has a
			// UNIT_HIER_ID that is found in unitHierSet.
			if(!BatchPointAdjustmentBillFrame.this.masterDataSet.isNull("UNIT_HIER_ID")) {
				DataRow unitHierKey = new DataRow(BatchPointAdjustmentBillFrame.this.unitHierSet, "UNIT_HIER_ID");
				unitHierKey.setString("UNIT_HIER_ID", unitHierId);
				if(BatchPointAdjustmentBillFrame.this.unitHierSet.locate(unitHierKey, Locate.FIRST)) {
					unitId = BatchPointAdjustmentBillFrame.this.unitHierSet.getBigDecimal("ROOT_UNIT_ID");
				}
			}

			ConditionTree flt = new ConditionTree();
			// The picker is limited to customers in the bill's hierarchy if one is set. Otherwise
			// it shows the resolved owner unit's customers.
			if(unitHierId.length() > 0) {
				ConditionLeafNode root = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
				root.setString(unitHierId);
				flt.setRoot(root);
			} else {
				ConditionLeafNode root = new ConditionLeafNode("OWNER_ID", 1, "=");
				root.setNumber(unitId);
				flt.setRoot(root);
			}

			RecordSet custSet;
			// A null return from the dialog means the user cancelled. The column keeps its value,
			// and selectedCustRecord is not touched.
			if((custSet = CustomerSelectDialog.select(BatchPointAdjustmentBillFrame.this, flt, false, false)) != null) {
				BatchPointAdjustmentBillFrame.this.selectedCustRecord = custSet.getRecord(0);
				Variant win = new Variant(Variant.STRING);
				win.setString(BatchPointAdjustmentBillFrame.this.selectedCustRecord.getField("CUST_NUM").getString());
				// The owner is stored now, and the record is cached in selectedCustRecord for the
				// change listener that runs when the returned number is applied.
				dataSet.setBigDecimal("CUST_OWNER_ID", BatchPointAdjustmentBillFrame.this.selectedCustRecord.getField("OWNER_ID").getNumber());
				return win;
			} else {
				return null;
			}
		}
	}

	/**
	 * Clicking sends the selected bills to the server's uncheck method through executeAction.
	 * showRowStatus allows it only for CK bills that are neither suspended nor cancelled.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			BatchPointAdjustmentBillFrame.this.executeAction(BatchPointAdjustmentBillFrame.this.uncheckAction);
		}
	}

	/**
	 * Runs the server's check method through executeAction. It is enabled only for CN bills that
	 * are neither suspended nor cancelled.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			BatchPointAdjustmentBillFrame.this.executeAction(BatchPointAdjustmentBillFrame.this.checkAction);
		}
	}

	/**
	 * Runs the server's redo method through executeAction. It has the same CN precondition as
	 * check but its own privilege.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			BatchPointAdjustmentBillFrame.this.executeAction(BatchPointAdjustmentBillFrame.this.redoAction);
		}
	}

	/**
	 * Runs the server's confirm method through executeAction. It is enabled only for PG bills that
	 * are neither suspended nor cancelled.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			BatchPointAdjustmentBillFrame.this.executeAction(BatchPointAdjustmentBillFrame.this.confirmAction);
		}
	}

	/**
	 * Asks the user first and then runs the server's abolish method through executeAction. It is
	 * enabled for PG, CN or CK bills that are not cancelled, even if they are suspended.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent ae) {
			// Abolish is the only action that asks for confirmation, and it runs only on the first
			// option (0).
			if(JOptionPane.showConfirmDialog(BatchPointAdjustmentBillFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("BPB")),
					BatchPointAdjustmentBillFrame.this.getTitle(), 0, 3) == 0) {
				BatchPointAdjustmentBillFrame.this.executeAction(BatchPointAdjustmentBillFrame.this.abolishAction);
			}

		}
	}

	/**
	 * Its name comes from getLabel("RUN"), while the menu item's text comes from
	 * getCaption("RUN"), set after setAction. The server method it calls is execute, and only on
	 * CK bills.
	 */
	private class ExecAction extends AbstractAction {
		ExecAction() {
			super(DataModel.getDefault().getLabel("RUN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			BatchPointAdjustmentBillFrame.this.executeAction(BatchPointAdjustmentBillFrame.this.execAction);
		}
	}

	/**
	 * Runs the server's resume method through executeAction. It is enabled for any suspended bill
	 * that is not cancelled, whatever its progress.
	 */
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			BatchPointAdjustmentBillFrame.this.executeAction(BatchPointAdjustmentBillFrame.this.resumeAction);
		}
	}

	/**
	 * Runs the server's suspend method through executeAction. It is enabled at any progress except
	 * EX while the bill is neither suspended nor cancelled.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			BatchPointAdjustmentBillFrame.this.executeAction(BatchPointAdjustmentBillFrame.this.suspendAction);
		}
	}

	/**
	 * JComboBox sends one event for the deselected item and one for the newly selected item, so
	 * showStatus runs twice on each change in the filter.
	 */
	private class UnitHierControlComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent arg0) {
			// Changing the hierarchy filter refreshes status, which enables or disables the filter
			// combo and the row actions.
			BatchPointAdjustmentBillFrame.this.showStatus();
		}
	}
}
