/*
 * Shows card reclaim bills as master rows with the card numbers on each bill as detail lines, and
 * drives their workflow from a menu. initComponents defines the bound columns, pick lists and
 * layout. prepareData and prepared load the BOOLEAN and CLB_PROG code tables and the key settings,
 * and prepareConditions binds the search pickers. showRowStatus enables each workflow action from
 * PROGRESS, SUSPENDED, CANCELLED and the user's privileges. Each action calls runAction, which
 * calls the matching server method on a worker thread and reloads the affected rows in a hook. For
 * hold unit and shop, the find-button editors cache the chosen record in a field, and the column
 * validators then use it to skip the server lookup.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.customer.card.intf.CardReclaimBill;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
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

/**
 * Builds on MasterDetailFrame and uses its masterDataSet, detailDataSet, listTable, worker,
 * masterLoading flag and key maps. The overrides below are the points where that base frame asks
 * for bill-specific data, rules and status.
 */
public class CardReclaimBillFrame extends MasterDetailFrame {
	private JdbLabel chkrNameLabel;
	private JdbLabel oprNumLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbTextField clbNumField;
	private JLabel clbNumLabel;
	private JPanel basicInfoPanel;
	private JPanel remarksPanel;
	private JScrollPane remarksScrollPane;
	private JdbTextArea remarksArea = new JdbTextArea();
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JdbTextField execTimeField;
	private JLabel execTimeLabel;
	private JLabel chkrLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JPanel spacerPanel;
	private JPanel footerRightPanel;
	private JPanel footerLeftPanel;
	private JdbLabel progressDescLabel;
	private JLabel cancelLabel;
	private JLabel suspendLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JPanel northPanel;
	private JLabel extrLabel;
	private JdbLabel extrNameLabel;
	/**
	 * Both lookup sets start empty and stay empty until prepared loads them. Until then the
	 * description pick-list columns have no descriptions to show.
	 */
	private StorageDataSet booleanDataSet;
	private StorageDataSet progressDataSet;
	/**
	 * Set by the shop find button and read once by the SHOP_NUM validator, which then clears it.
	 * It is a one-shot handoff from picker to validator.
	 */
	private Record shopRecord;
	/**
	 * Set by the hold unit find button or by the validator's own server lookup. The validator
	 * copies UNIT_ID and UNIT_NAME from it and then resets it to null.
	 */
	private Record holdUnitRecord;
	/**
	 * Tells the HOLD_UNIT_CODE validator to clear SHOP_NUM. It is set by the picker when the code
	 * differs from the field text, or by typing the owner's own code, and the validator resets it.
	 */
	private boolean holdUnitChanged = false;
	private JMenuItem runMenuItem;
	private JLabel holdUnitCodeLabel;
	private JPanel holdUnitCodePanel;
	private JdbButton holdUnitFindButton;
	private JdbTextField holdUnitCodeField;
	private JLabel holdUnitNameLabel;
	private JdbTextField holdUnitNameField;
	private JLabel shopNumLabel;
	private JPanel shopNumPanel;
	private JdbTextField shopNumField;
	private JdbButton shopNumFindButton;
	private JLabel shopNameLabel;
	private JdbTextField shopNameField;
	private JLabel ttlQtyLabel;
	private JdbTextField ttlQtyField;
	private JPanel footerFillerPanel;
	private JdbLabel ttlQtySumLabel;
	private JLabel footerTtlQtyLabel;

	/**
	 * -1 means no default document date range. prepareData replaces it only when the
	 * DEFAULT_DAYS_IN_DOC_FILTER parameter parses as an integer, and initializeFilter uses it only
	 * when it is above zero.
	 */
	private int docFilterDays = -1;
	/**
	 * The menu items and runAction share these action instances. runAction picks the server method
	 * from the runtime class of the action it is given, and showStatus and showRowStatus enable or
	 * disable the same objects.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private ExecAction execAction = new ExecAction();

	/**
	 * The bounds come first, and pack then resizes the window to the preferred sizes of the
	 * components built in initComponents. An exception from initComponents is printed and
	 * swallowed, so construction goes on with whatever was built before it.
	 */
	public CardReclaimBillFrame() {
		setBounds(0, 0, 730, 660);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

		// The listener is added only after the master columns exist, because its inserted callback
		// writes UNIT_ID, UNIT_CODE and UNIT_NAME into each new row.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Defines every master and detail column with its data model binding and opens both data sets.
	 * It then lays out the master fields, the tabs, the workflow menu and the footers. Every
	 * component is bound by column name, so each name used here must match a column given to
	 * setColumns.
	 */
	private void initComponents() throws Exception {
		booleanDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();

		// UNIT_ID, and CLB_NUM just below, are the bill's key columns registered in prepareData.
		// MasterDataSetEditListener fills UNIT_ID together with UNIT_CODE and UNIT_NAME on every
		// insert.
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("CTB.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column clbNumColumn = new Column();
		clbNumColumn.setModel("CLB.CLB_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("CLB.DOC_DATE");

		Column holdUnitIdColumn = new Column();
		holdUnitIdColumn.setVisible(0);
		holdUnitIdColumn.setModel("CLB.HOLD_UNIT_ID");

		// HOLD_UNIT_CODE gets both a custom editor, the find button dialog, and a change listener.
		// The editor stores its chosen record in holdUnitRecord and returns the code, and the
		// listener then validates that code and reuses the record.
		Column holdUnitCodeColumn = new Column();
		holdUnitCodeColumn
				.addColumnChangeListener(new MasterDataSetHoldUnitCodeColumnChangeListener());
		holdUnitCodeColumn
				.addColumnCustomEditListener(new MasterDataSetHoldUnitCodeColumnCustomEditListener());
		holdUnitCodeColumn.setModel("HOLD_UNIT.HOLD_UNIT_CODE");

		// No listener is attached here. The HOLD_UNIT_CODE validator writes this name, and the
		// bound field is read-only.
		Column holdUnitNameColumn = new Column();
		holdUnitNameColumn.setModel("HOLD_UNIT.HOLD_UNIT_NAME");

		Column shopIdColumn = new Column();
		shopIdColumn.setVisible(0);
		shopIdColumn.setModel("CLB.SHOP_ID");

		// SHOP_NUM works like HOLD_UNIT_CODE. The custom editor caches shopRecord, and the change
		// listener fills SHOP_ID and SHOP_NAME, searching shops under HOLD_UNIT_ID when it is set.
		Column shopNumColumn = new Column();
		shopNumColumn
				.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
		shopNumColumn
				.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");

		// TTL_QTY is shown read-only in the basic tab. TTL_QTY_SUM below adds it up across the
		// master rows.
		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("CLB.TTL_QTY");
		
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("CLB.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("CLB.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("CLB.CHKR_ID");

		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("CLB.CHK_TIME");

		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("CLB.EXTR_ID");

		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");

		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");

		Column execTimeColumn = new Column();
		execTimeColumn.setModel("CLB.EXEC_TIME");

		// EFFECTIVE holds a code, and EFFECTIVE_DESC shows the DESCRIPTION of the booleanDataSet
		// row whose CODE equals it. The same pattern serves PROGRESS, SUSPENDED and CANCELLED.
		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("CLB.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		// The description columns take their text from the system code tables loaded in prepared;
		// the BOOLEAN table serves effective, suspended and cancelled.
		effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		// PROGRESS holds the codes that canModifyRow, canDeleteRow and showRowStatus compare
		// against: PG, CN, CK and EX.
		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("CLB.PROGRESS");

		// PROGRESS_DESC looks up its text in progressDataSet, which holds the CLB_PROG code table.
		// The footer's progressDescLabel shows this column for the current row.
		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		// SUSPENDED and CANCELLED go through BoolStr.getBoolean wherever they are tested. The
		// results toggle the red footer labels and block editing and most actions.
		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("CLB.SUSPENDED");

		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("CLB.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();
		remarksColumn.setModel("CLB.REMARKS");

		// Footer total: the sum of TTL_QTY over all master rows, shown as TTL_QTY_SUM.
		Column ttlQtySumColumn = new Column();
		ttlQtySumColumn.setModel("CLB.TTL_QTY");
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		ttlQtySumColumn.setAgg(new AggDescriptor(null,
				"TTL_QTY", new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);

		// The array sets the master column order. Every name read elsewhere by getString or
		// setBigDecimal, such as PROGRESS, HOLD_UNIT_ID or SHOP_ID, must be in this list, or those
		// calls fail at run time.
		masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn,
				unitNameColumn, clbNumColumn, docDateColumn,
				holdUnitIdColumn, holdUnitCodeColumn,
				holdUnitNameColumn, shopIdColumn,
				shopNumColumn, shopNameColumn, ttlQtyColumn,
				oprIdColumn, oprNumColumn,
				oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn,
				chkrNameColumn, chkTimeColumn, extrIdColumn, extrNumColumn,
				extrNameColumn, execTimeColumn, effectiveColumn,
				effectiveDescColumn, progressColumn, progressDescColumn,
				suspendedColumn, suspendedDescColumn, cancelledColumn,
				cancelledDescColumn, remarksColumn, ttlQtySumColumn });
		// The data set is opened only after setColumns, so the bound components added below find
		// their columns.
		masterDataSet.open();

		// CARD_NUM is the only detail key and the one required detail value. Its header color sets
		// it apart in the detail grid.
		Column cardNumColumn = new Column();
		cardNumColumn.setHeaderForeground(SystemColor.activeCaption);
		cardNumColumn.setModel("CLB_DTL.CARD_NUM");

		Column lineNumColumn = new Column();
		lineNumColumn.setVisible(0);
		lineNumColumn.setModel("CLB_DTL.LINE_NUM");

		// Hidden aggregate of the largest LINE_NUM, used to number new detail lines.
		Column maxLineNumColumn = new Column();
		maxLineNumColumn.setVisible(0);
		maxLineNumColumn.setAgg(new AggDescriptor(null,
				"LINE_NUM", new MaxAggOperator()));
		maxLineNumColumn.setCalcType(2);
		maxLineNumColumn.setScale(0);
		maxLineNumColumn.setPrecision(6);
		maxLineNumColumn.setDataType(Variant.BIGDECIMAL);
		maxLineNumColumn.setColumnName("MAX_LINE_NUM");

		Column detailRemarksColumn = new Column();
		detailRemarksColumn.setModel("CLB_DTL.REMARKS");

		// Only CARD_NUM and REMARKS appear as editable detail data. validateDetail fills LINE_NUM
		// from MAX_LINE_NUM.
		detailDataSet.setColumns(new Column[] { cardNumColumn, lineNumColumn,
				maxLineNumColumn, detailRemarksColumn });
		detailDataSet.open();
		mainPane.setResizeWeight(0.5D);
		setTitle(DataModel.getDefault().getCaption("CLB"));

		// The sizes are multiples of the table row height, so they follow the font. The list asks
		// for 12 by 10 rows and the detail table for 25 by 13.
		listTablePane.setPreferredSize(new Dimension(
				listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(
				detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 13));

		// GridBagLayout takes these arrays as minimum sizes. The 5-pixel entries are margins and
		// gaps, which leaves field rows at grid rows 0, 2 and 4, and label/field pairs at grid
		// columns 1-2 and 4-5.
		GridBagLayout masterLayout = new GridBagLayout();
		masterLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 5 };
		masterPanel.setLayout(masterLayout);

		clbNumLabel = new JLabel();
		masterPanel.add(clbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		clbNumLabel.setText(DataModel.getDefault().getLabel("CLB.CLB_NUM"));

		clbNumField = new JdbTextField();
		clbNumField.setDataSet(masterDataSet);
		clbNumField.setColumns(8);
		clbNumField.setColumnName("CLB_NUM");
		masterPanel.add(clbNumField, new GridBagConstraints(2, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel.setText(DataModel.getDefault().getLabel("CLB.DOC_DATE"));

		docDateField = new JdbTextField();
		// The document date is shown but cannot be typed here.
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		holdUnitCodeLabel = new JLabel();
		holdUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"HOLD_UNIT.HOLD_UNIT_CODE"));
		masterPanel.add(holdUnitCodeLabel, new GridBagConstraints(1, 2, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// The code field fills the centre of a small BorderLayout panel and the find button sits
		// to its east, so both take one grid cell. The button is bound to the same HOLD_UNIT_CODE
		// column.
		holdUnitCodePanel = new JPanel();
		holdUnitCodePanel.setLayout(new BorderLayout());
		masterPanel.add(holdUnitCodePanel, new GridBagConstraints(2, 2, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		holdUnitCodeField = new JdbTextField();
		holdUnitCodeField.setColumns(8);
		holdUnitCodeField.setDataSet(masterDataSet);
		holdUnitCodeField.setColumnName("HOLD_UNIT_CODE");
		holdUnitCodePanel.add(holdUnitCodeField);

		holdUnitFindButton = new JdbButton();
		holdUnitFindButton.setDataSet(masterDataSet);
		holdUnitFindButton.setColumnName("HOLD_UNIT_CODE");
		holdUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		holdUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		holdUnitCodePanel.add(holdUnitFindButton, BorderLayout.EAST);

		holdUnitNameLabel = new JLabel();
		holdUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"HOLD_UNIT.HOLD_UNIT_NAME"));
		masterPanel.add(holdUnitNameLabel, new GridBagConstraints(4, 2, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		holdUnitNameField = new JdbTextField();
		// The name is read-only because the HOLD_UNIT_CODE validator fills it from the chosen or
		// looked-up unit record.
		holdUnitNameField.setEditable(false);
		holdUnitNameField.setDataSet(masterDataSet);
		holdUnitNameField.setColumnName("HOLD_UNIT_NAME");
		// A gridwidth of 2 with weightx 1.0 lets the name field stretch across the last two
		// columns and take the spare width.
		masterPanel.add(holdUnitNameField, new GridBagConstraints(5, 2, 2, 1,
				1.0D, 0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		shopNumLabel = new JLabel();
		shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		masterPanel.add(shopNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		shopNumPanel = new JPanel();
		shopNumPanel.setLayout(new BorderLayout());
		masterPanel.add(shopNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// This field has no setColumns call, unlike the hold unit code field, so its width comes
		// from the panel cell.
		shopNumField = new JdbTextField();
		shopNumField.setDataSet(masterDataSet);
		shopNumField.setColumnName("SHOP_NUM");
		shopNumPanel.add(shopNumField);

		shopNumFindButton = new JdbButton();
		shopNumFindButton.setDataSet(masterDataSet);
		shopNumFindButton.setColumnName("SHOP_NUM");
		shopNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		shopNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		shopNumPanel.add(shopNumFindButton, BorderLayout.EAST);

		shopNameLabel = new JLabel();
		shopNameLabel
				.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		masterPanel.add(shopNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Read-only for the same reason as the hold unit name: SHOP_NAME is written only by the
		// SHOP_NUM validator.
		shopNameField = new JdbTextField();
		shopNameField.setDataSet(masterDataSet);
		shopNameField.setColumnName("SHOP_NAME");
		shopNameField.setEditable(false);
		masterPanel.add(shopNameField, new GridBagConstraints(5, 4, 2, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// The layout arrays again set 5-pixel gaps, here with three label/field pairs in columns
		// 1-2, 4-5 and 7-8 of row 3 and TTL_QTY in row 1.
		basicInfoPanel = new JPanel();
		GridBagLayout basicInfoLayout = new GridBagLayout();
		basicInfoLayout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		basicInfoLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5 };
		basicInfoPanel.setLayout(basicInfoLayout);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, basicInfoPanel, null);

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("CLB.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumns(8);
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// The operation, check and execution times are read-only, because nothing in this frame
		// writes them.
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("CLB.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		opTimeField.setColumns(10);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("CLB.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setColumns(10);
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		execTimeLabel = new JLabel();
		execTimeLabel
				.setText(DataModel.getDefault().getLabel("CLB.EXEC_TIME"));
		basicInfoPanel.add(execTimeLabel, new GridBagConstraints(7, 3, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		execTimeField = new JdbTextField();
		execTimeField.setDataSet(masterDataSet);
		execTimeField.setEditable(false);
		execTimeField.setColumnName("EXEC_TIME");
		execTimeField.setColumns(10);
		basicInfoPanel.add(execTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// The spacer spans all ten columns with weighty 1.0 and absorbs the extra height, so the
		// field rows stay at the top of the tab.
		spacerPanel = new JPanel();
		basicInfoPanel.add(spacerPanel, new GridBagConstraints(0, 4, 10, 1,
				0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());

		detailPane.addTab(DataModel.getDefault().getCaption("CLB.REMARKS"),
				null, remarksPanel, null);

		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);

		// This new JdbTextArea replaces the one created by the field initializer, and only this
		// instance is bound and shown.
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);

		northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(northPanel, BorderLayout.NORTH);

		// Swing's setAction takes the menu text from the action's NAME, which is the same CONFIRM
		// caption that ConfirmAction sets in its constructor.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(this.confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(this.redoAction);
		extOpMenu.add(redoMenuItem);

		extOpMenu.addSeparator();

		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(this.checkAction);
		extOpMenu.add(checkMenuItem);

		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(this.uncheckAction);
		extOpMenu.add(uncheckMenuItem);

		extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(this.suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		// Here setText follows setAction, so the RESUME caption from getCaption is the last text
		// set on the item.
		resumeMenuItem.setAction(this.resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);

		extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(this.abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		
		extOpMenu.addSeparator();

		// ExecAction names itself with getLabel("RUN"). The setText call that follows sets the
		// menu text to getCaption("RUN") instead.
		runMenuItem = new JMenuItem();
		runMenuItem.setAction(this.execAction);
		runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		extOpMenu.add(runMenuItem);

		footerLeftPanel = new JPanel();
		formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

		// The footer's left side shows the progress description and two red markers. prepared
		// hides the markers, and showRowStatus shows them for suspended or cancelled rows.
		progressDescLabel = new JdbLabel();
		footerLeftPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");

		suspendLabel = new JLabel();
		suspendLabel.setForeground(SystemColor.RED);
		footerLeftPanel.add(suspendLabel);
		suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		cancelLabel = new JLabel();
		cancelLabel.setForeground(SystemColor.RED);
		footerLeftPanel.add(cancelLabel);
		cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		// Each label/number/name triple for operator, checker and executor sits in the single row
		// 1. The gaps are grid columns 3, 5, 8, 10 and 13, and those past the array take zero
		// width.
		footerRightPanel = new JPanel();
		GridBagLayout footerRightLayout = new GridBagLayout();
		footerRightLayout.rowHeights = new int[] { 5, 0, 5 };
		footerRightLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0,
				5, 0, 5 };
		footerRightPanel.setLayout(footerRightLayout);
		formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		footerRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		footerRightPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		// chkrNumLabel, and extrNumLabel below, are locals: the grid holds the only reference,
		// since no method here reads them again.
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		footerRightPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		footerRightPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		extrLabel = new JLabel();
		footerRightPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));

		JdbLabel extrNumLabel = new JdbLabel();
		extrNumLabel.setDataSet(masterDataSet);
		extrNumLabel.setColumnName("EXTR_NUM");
		footerRightPanel.add(extrNumLabel, new GridBagConstraints(12, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		extrNameLabel = new JdbLabel();
		footerRightPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		extrNameLabel.setDataSet(masterDataSet);
		extrNameLabel.setColumnName("EXTR_NAME");

		// This panel carries the footer total. TTL_QTY_SUM shows the SumAggOperator result over
		// TTL_QTY.
		GridBagLayout footerExtendedLayout = new GridBagLayout();
		footerExtendedLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(footerExtendedLayout);
		
		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("CLB.TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		ttlQtySumLabel = new JdbLabel();
		// "0" is only the text before binding. Once the label is bound to TTL_QTY_SUM it shows the
		// aggregate.
		ttlQtySumLabel.setText("0");
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// With weightx 1.0 the filler takes the free width in column 3, which keeps the label and
		// total at the left.
		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	}

	// Calls the bill operation that matches the action for the current row,
	// or for every selected row when more than one is selected.
	private void runAction(final Action action) {
		// Visible indexes, internal row ids and keys are read now, on the event thread, before the
		// worker runs.
		final int[] selectedRows = this.listTable.getSelectedRows();
		// The current internal row is saved so the cursor can go back to it after the
		// key-collecting loop, and again in the hook after reloading.
		final long internalRow = this.masterDataSet.getInternalRow();
		final long[] internalRows;
		if (selectedRows.length > 1) {
			internalRows = new long[selectedRows.length];
		} else {
			// With one row, both arrays stay null, and work() builds the key from the
			// masterDataSet's current row when the worker runs.
			internalRows = null;
		}
		final Object[] keys = internalRows != null ? new Object[internalRows.length] : null;
		// For a multiple selection, each selected row is visited in turn and its internal
		// row id and key are recorded, so the hook can find the same rows after the list has been
		// reloaded or re-sorted.
		if (internalRows != null) {
			// The previous masterLoading value is saved and restored rather than set to false, so
			// a caller that had already raised the flag keeps it raised.
			boolean masterLoading = this.masterLoading;
			this.masterLoading = true;
			this.masterDataSet.enableDataSetEvents(false);
			try {
				for (int i = 0; i < internalRows.length; i++) {
					this.masterDataSet.goToRow(selectedRows[i]);
					internalRows[i] = this.masterDataSet.getInternalRow();
					keys[i] = this.buildKey();
				}
			} finally {
				this.masterDataSet.goToInternalRow(internalRow);
				this.masterLoading = masterLoading;
				this.masterDataSet.enableDataSetEvents(true);
			}
		}
		// Everything in work() runs on the worker, and its return value is passed to the hook: an
		// Object[] of RecordSet[] for several rows, or one RecordSet[] for one row.
		this.worker.setWorker(new WireWorker.Worker() {
			@Override
            public Object work() throws Throwable {
				Object result;
				// An action class missing from this chain leaves the name empty, and getMethod
				// then throws NoSuchMethodException, because no method has an empty name.
				String actionName = "";
				if (action instanceof ConfirmAction) {
					actionName = "confirm";
				} else if (action instanceof RedoAction) {
					actionName = "redo";
				} else if (action instanceof CheckAction) {
					actionName = "check";
				} else if (action instanceof UncheckAction) {
					actionName = "uncheck";
				} else if (action instanceof SuspendAction) {
					actionName = "suspend";
				} else if (action instanceof ResumeAction) {
					actionName = "resume";
				} else if (action instanceof AbolishAction) {
					actionName = "abolish";
				} else if (action instanceof ExecAction) {
					actionName = "execute";
				}

				// Every bill operation is looked up by name with the same signature (key, out
				// record sets, out message), so each Action class must map to one method name
				// above.
				Method method = CardReclaimBill.class.getMethod(actionName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });
				// outKey is the third argument of every call. When a call returns false, its value
				// is read as the error text for the RemoteException.
				VariantHolder outKey = new VariantHolder();
				VariantHolder outRecordSetsHolder = new VariantHolder();
				// A new stub is made for each run from the default consumer's session, and all
				// rows of this run share it.
				CardReclaimBill card = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(CardReclaimBill.class);
				if (internalRows != null) {
					Object[] results = new Object[internalRows.length];
					for (int i = 0; i < internalRows.length; i++) {
						// The server fills the holder with the entity's record sets. Slot 0 is
						// primed with an empty TransientRecordSet before each call.
						RecordSet[] recordSets = new RecordSet[3];
						recordSets[0] = new TransientRecordSet();
						outRecordSetsHolder.value = recordSets;
						// A false result stops the loop, and rows already processed keep their
						// server state.
						if (!((Boolean) method
								.invoke(card, new Object[] { keys[i],
										outRecordSetsHolder, outKey })))
							throw new RemoteException((String) outKey.value);
						results[i] = outRecordSetsHolder.value;
					}
					// Each slot of results holds the RecordSet[] returned for keys[i], in the same
					// order as the selected rows.
					result = results;
				}else{
					RecordSet[] recordSets = new RecordSet[3];
					recordSets[0] = new TransientRecordSet();
					// The single-row call fills the holder as in the loop. A false result raises
					// the server message as a RemoteException.
					outRecordSetsHolder.value = recordSets;
					if (!((Boolean)method.invoke(card,new Object[] {CardReclaimBillFrame.this.buildKey(),outRecordSetsHolder,outKey})))
						throw new RemoteException((String)outKey.value);
					result = outRecordSetsHolder.value;
				}
				return result;
			}
		});
		// The hook receives the value returned by work(). It reads result according to whether
		// internalRows was set, which must match how work() built it.
		this.worker.setHook(new WireWorker.Hook() {
			@Override
            public void hook(Object result) {
				// The hook clears itself first, so a later worker run does not reload entities
				// with this run's result.
				CardReclaimBillFrame.this.worker.setHook(null);
				if (internalRows != null) {
					boolean masterLoading = CardReclaimBillFrame.this.masterLoading;
					CardReclaimBillFrame.this.masterLoading = true;
					CardReclaimBillFrame.this.masterDataSet
							.enableDataSetEvents(false);
					try {
						// Result i belongs to internalRows[i]; both arrays follow the order of the
						// selected rows.
						for (int i = 0; i < internalRows.length; i++) {
							CardReclaimBillFrame.this.masterDataSet
									.goToInternalRow(internalRows[i]);
							// The cast assumes the multi-row shape made by work(); each element
							// goes to loadEntity for the row just moved to.
							RecordSet[] entityRecordSets = ((RecordSet[]) ((Object[]) result)[i]);
							CardReclaimBillFrame.this
									.loadEntity(entityRecordSets);
						}
					} finally {
						CardReclaimBillFrame.this.masterDataSet
								.goToInternalRow(internalRow);
						CardReclaimBillFrame.this.masterLoading = masterLoading;
						CardReclaimBillFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}
				} else {
					// For a single row, loadEntity applies to the current row, the one whose key
					// work() built.
					CardReclaimBillFrame.this
							.loadEntity((RecordSet[]) result);
				}
				// The hook ends with showStatus, so menu enablement is recomputed from the
				// reloaded PROGRESS, SUSPENDED and CANCELLED values.
				CardReclaimBillFrame.this.showStatus();
			}
		});
		// The worker runs only after both the worker body and the hook are set.
		this.worker.start();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Object prepareData() throws Exception {
		// entityClass and the key column lists are set here, before any row loads, so the base
		// frame can build bill and detail keys from them.
		entityClass = CardReclaimBill.class;
		// A bill is identified by UNIT_ID and CLB_NUM; detail lines are keyed by CARD_NUM.
		keyColumns = new String[] { "UNIT_ID", "CLB_NUM" };
		detailKeyColumns.put(detailDataSet, new String[] { "CARD_NUM" });
		try {
			// A missing or non-numeric parameter is ignored, and docFilterDays keeps -1.
			docFilterDays = new Integer(
					SysParameterHelper
							.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}
		// Only slots 0 and 1 are filled, and prepared reads exactly those two, in this order:
		// BOOLEAN first, then CLB_PROG.
		RecordSet[] recordSets = new RecordSet[3];

		recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		recordSets[1] = SysCodeHelper.getRecordSet("CLB_PROG");

		// Whether the bill number field is editable comes from the DOC_NUMBER_EDITABLE pattern
		// table looked up for CLB.
		masterComponents.put(clbNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "CLB" }, null)));

		return recordSets;
	}

	@Override
	protected void prepared(Object data) {
		// The indexes must match prepareData: slot 0 feeds booleanDataSet, which backs three
		// description columns, and slot 1 feeds progressDataSet.
		RecordSet[] recordSets = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(this.booleanDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(this.progressDataSet, recordSets[1]);

		// Both markers start hidden, and showRowStatus later shows them according to the current
		// row.
		this.suspendLabel.setVisible(false);
		this.cancelLabel.setVisible(false);
	}

	/**
	 * The same picker serves five condition names. Each branch opens a different selection dialog
	 * and returns either one string or a String[] of the chosen numbers or codes.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"OPR_NUM", "CHKR_NUM", "EXTR_NUM", "HOLD_UNIT_CODE", "SHOP_NUM" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem,
					VariantHolder<Object> output) {
				Object outResult = null;
				RecordSet rs;
				if (conditionItem.name.equals("OPR_NUM")
						|| conditionItem.name.equals("CHKR_NUM")
						|| conditionItem.name.equals("EXTR_NUM")) {
					
					// The picker fills the condition with one personnel number, or with an array
					// of numbers when several rows are chosen.
					if ((rs = SysOwnerPersonnelSelectDialog.select(CardReclaimBillFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") , "US", null, true, true)) != null) {
						if (rs.recordCount() > 1) {
							outResult = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); i++) {
								((String[]) outResult)[i] = rs
										.getRecord(i)
										.getField("PRSNL_NUM").getString();
							}
						} else {
							outResult = rs.getRecord(0).getField("PRSNL_NUM")
									.getString();
						}
					}
				} else if (conditionItem.name.equals("SHOP_NUM")) {
					// Shops are picked under the session owner with type "SH", and UNIT_NUM is the
					// condition value. The master editor, by contrast, searches under
					// HOLD_UNIT_ID.
					if ((rs = SysOwnerUnitSelectDialog
							.select(
									CardReclaimBillFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") ,
									"SH", null, true, true)) != null) {
						if (rs.recordCount() > 1) {
							outResult = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); i++) {
								((String[]) outResult)[i] = rs
										.getRecord(i)
										.getField("UNIT_NUM").getString();
							}
						} else {
							outResult = rs.getRecord(0).getField("UNIT_NUM")
									.getString();
						}
					}
				} else if (conditionItem.name.equals("HOLD_UNIT_CODE")) {
					// Hold unit codes come from the general unit dialog with no owner argument,
					// and UNIT_CODE is the value. The master editor instead uses the owner unit
					// dialog with "VE".
					if ((rs = SysUnitSelectDialog
							.select(
									CardReclaimBillFrame.this,
									null, true,
									true)) != null) {
						if (rs.recordCount() > 1) {
							outResult = new String[rs.recordCount()];
							for (int i = 0; i < rs.recordCount(); i++) {
								((String[]) outResult)[i] = rs
										.getRecord(i)
										.getField("UNIT_CODE").getString();
							}
						} else {
							outResult = rs.getRecord(0).getField("UNIT_CODE")
									.getString();
						}
					}
				}
				// A condition value is set only when something was picked; otherwise the pick
				// reports false.
				if (outResult != null) {
					output.value = outResult;
				}
				if (outResult != null) {
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// One message holder is shared by the four checks. Only the returned booleans are kept;
		// any message left in the holder is ignored.
		VariantHolder<String> message = new VariantHolder<String>();
		this.canView = SysUserPaHelper.validate(null,
				"CARD_RECLAIM_BILL_VIEW", Global.UNKNOWN_ID,
				message);
		this.canInsert = SysUserPaHelper.validate(null,
				"CARD_RECLAIM_BILL_ADD", Global.UNKNOWN_ID,
				message);
		this.canModify = SysUserPaHelper.validate(null,
				"CARD_RECLAIM_BILL_MODIFY", Global.UNKNOWN_ID,
				message);
		this.canDelete = SysUserPaHelper.validate(null,
				"CARD_RECLAIM_BILL_DELETE", Global.UNKNOWN_ID,
				message);
	}

	/**
	 * With no rows and no new row being edited, every workflow action is disabled, on top of the
	 * base status.
	 */
	protected void showStatus() {
		// These settings come after super.showStatus, so for an empty list they are the last ones
		// applied to the eight actions.
		super.showStatus();
		if ((!this.masterDataSet.isEditingNewRow())
				&& (this.masterDataSet.isEmpty())) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.execAction.setEnabled(false);
		}
	}

	@Override
	protected boolean canModifyRow() {
		// Worked example: PROGRESS "CN" returns false even when the bill is neither suspended nor
		// cancelled. "PG" with SUSPENDED true also returns false.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));
		// Only bills in progress PG that are neither suspended nor cancelled can be edited.
		if ((!progress.equals("PG")) || (suspended) || (cancelled)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean canDeleteRow() {
		// Worked example: "CN" with both flags false returns true, while "CK" or "EX" returns
		// false whatever the flags are.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));
		// Deletion also allows progress CN, but never for a suspended or cancelled bill.
		if (((!progress.equals("PG")) && (!progress.equals("CN")))
				|| (suspended) || (cancelled)) {
			return false;
		}
		return true;
	}

	@Override
	protected void showRowStatus() {
		// These current-row values drive the two red markers in every case, and the action rules
		// only when a single row is selected.
		String progress = this.masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED"));
		this.suspendLabel.setVisible(suspended);
		this.cancelLabel.setVisible(cancelled);

		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;
		boolean execEnabled = false;

		// The message is filled by each privilege check but not shown. Only the boolean results
		// decide enablement.
		VariantHolder<String> message = new VariantHolder<String>();
		// While the current row has unsaved changes, every workflow action stays disabled.
		if (!isModified()) {
			// With several rows selected, an action stays enabled only if every selected row
			// allows it and the user holds its privilege; one failing row disables it for the
			// whole selection.
			if (this.listTable.getSelectedRowCount() > 1) {
				// Moving through the selected rows would fire navigation and load events for each
				// row, so events are switched off and the masterLoading flag is raised until the
				// loop ends.
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);
				// The visible row index is saved here and restored in the finally block, even if a
				// privilege check throws.
				int row = this.masterDataSet.getRow();
				try {
					int[] selectedRows = this.listTable.getSelectedRows();

					// Each flag starts true and is ANDed with every row's result. Because &&
					// short-circuits, a flag that is already false skips the privilege call for
					// later rows.
					confirmEnabled = true;
					redoEnabled = true;
					checkEnabled = true;
					uncheckEnabled = true;
					suspendEnabled = true;
					resumeEnabled = true;
					abolishEnabled = true;
					execEnabled = true;

					// Worked example: selecting one PG row and one CN row, neither suspended nor
					// cancelled, leaves confirm true after the first row and false after the
					// second. Redo and check are false from the first row, and abolish stays true
					// if the privilege holds.
					for (int r : selectedRows) {
						this.masterDataSet.goToRow(r);
						String rowProgress = this.masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
						
						confirmEnabled = (confirmEnabled && (rowProgress.equals("PG")) && 
								(!rowSuspended) && (!rowCancelled) && (SysUserPaHelper.validate(
								null, "CARD_RECLAIM_BILL_CONFIRM",
										Global.UNKNOWN_ID, message)));
						redoEnabled = (redoEnabled
								&& (rowProgress.equals("CN"))
								&& (!rowSuspended)
								&& (!rowCancelled) && (SysUserPaHelper.validate(
								null, "CARD_RECLAIM_BILL_REDO",
										Global.UNKNOWN_ID, message)));
						checkEnabled = (checkEnabled
								&& (rowProgress.equals("CN"))
								&& (!rowSuspended)
								&& (!rowCancelled) && (SysUserPaHelper.validate(
								null, "CARD_RECLAIM_BILL_CHECK",
										Global.UNKNOWN_ID, message)));
						uncheckEnabled = (uncheckEnabled && (rowProgress.equals("CK")) 
								&& (!rowSuspended) && (!rowCancelled) && (SysUserPaHelper.validate(
										null, "CARD_RECLAIM_BILL_UNCHECK",
												Global.UNKNOWN_ID, message)));
						// Suspend is allowed at any progress except EX, and resume only on a
						// suspended row. Neither depends on PROGRESS otherwise.
						suspendEnabled = (suspendEnabled && (!rowSuspended) && (!rowCancelled) 
								&& (!rowProgress.equals("EX")) && (SysUserPaHelper.validate(
										null, "CARD_RECLAIM_BILL_SUSPEND",
												Global.UNKNOWN_ID, message)));
						resumeEnabled = (resumeEnabled && (rowSuspended) && (!rowCancelled) && (
								SysUserPaHelper.validate(null, "CARD_RECLAIM_BILL_RESUME", Global.UNKNOWN_ID, message)));
						// Abolish does not test SUSPENDED, so a suspended bill at PG, CN or CK can
						// still be abolished. Cancelled bills never can.
						abolishEnabled = (abolishEnabled 
								&& (!rowCancelled) && (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress.equals("CK")) 
								&& (SysUserPaHelper.validate(null, "CARD_RECLAIM_BILL_ABOLISH", Global.UNKNOWN_ID, message)));
						execEnabled = (execEnabled 
								&& (rowProgress.equals("CK")) 
								&& (!rowSuspended) && (!rowCancelled) && (SysUserPaHelper.validate(null, "CARD_RECLAIM_BILL_EXECUTE", Global.UNKNOWN_ID, message)));
					}
				} finally {
					// The cursor goes back by visible row index, because the loop moved it with
					// goToRow and no rows are added or removed in between.
					this.masterDataSet.goToRow(row);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				// The single-row rules match the loop. Confirm needs PG; redo and check need CN;
				// uncheck and execute need CK. Apart from resume and abolish, each also needs the
				// row not suspended, and every action needs it not cancelled, plus the matching
				// privilege.
				confirmEnabled = ((progress.equals("PG")) && (!suspended)
						&& (!cancelled) && (SysUserPaHelper.validate(
						null,
						"CARD_RECLAIM_BILL_CONFIRM",
						Global.UNKNOWN_ID, message)));
				redoEnabled = ((progress.equals("CN")) && (!suspended)
						&& (!cancelled) && (SysUserPaHelper.validate(null,
								"CARD_RECLAIM_BILL_REDO",
						Global.UNKNOWN_ID, message)));
				checkEnabled = ((progress.equals("CN")) && (!suspended)
						&& (!cancelled) && (SysUserPaHelper.validate(null,
								"CARD_RECLAIM_BILL_CHECK",
						Global.UNKNOWN_ID, message)));
				uncheckEnabled = ((progress.equals("CK")) && (!suspended)
						&& (!cancelled) && (SysUserPaHelper.validate(null, 
								"CARD_RECLAIM_BILL_UNCHECK", Global.UNKNOWN_ID, message)));
				suspendEnabled = ((!suspended) && (!cancelled) && 
						(!progress.equals("EX")) && (SysUserPaHelper.validate(null,
								"CARD_RECLAIM_BILL_SUSPEND", Global.UNKNOWN_ID, message)));
				resumeEnabled = ((suspended) && (!cancelled) && (SysUserPaHelper.validate(
								null, "CARD_RECLAIM_BILL_RESUME", Global.UNKNOWN_ID, message)));
				abolishEnabled = ((!cancelled) && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) && 
						(SysUserPaHelper.validate(null, "CARD_RECLAIM_BILL_ABOLISH", Global.UNKNOWN_ID, message)));
				execEnabled = ((progress.equals("CK")) && (!suspended) && (!cancelled) && (SysUserPaHelper.validate(
								null, "CARD_RECLAIM_BILL_EXECUTE", Global.UNKNOWN_ID, message)));
			}
		}
		// Each action is set to the opposite state first and then to the computed one, so a
		// property change event fires even when the new state equals the old one.
		this.confirmAction.setEnabled(!confirmEnabled);
		this.confirmAction.setEnabled(confirmEnabled);
		this.redoAction.setEnabled(!redoEnabled);
		this.redoAction.setEnabled(redoEnabled);
		this.checkAction.setEnabled(!checkEnabled);
		this.checkAction.setEnabled(checkEnabled);
		this.uncheckAction.setEnabled(!uncheckEnabled);
		this.uncheckAction.setEnabled(uncheckEnabled);
		this.suspendAction.setEnabled(!suspendEnabled);
		this.suspendAction.setEnabled(suspendEnabled);
		this.resumeAction.setEnabled(!resumeEnabled);
		this.resumeAction.setEnabled(resumeEnabled);
		this.abolishAction.setEnabled(!abolishEnabled);
		this.abolishAction.setEnabled(abolishEnabled);
		this.execAction.setEnabled(!execEnabled);
		this.execAction.setEnabled(execEnabled);
	}

	@Override
	protected void initializeFilter(DataSet filterDataSet) {
		// docFilterDays stays -1 when the parameter is missing or not numeric, and then no default
		// date range is set.
		if (this.docFilterDays > 0) {
			String columnKey;
			// The calendar starts at the current time, so TO_DATE gets today. FROM_DATE is then
			// derived by moving the same calendar back.
			Calendar calendar = Calendar.getInstance();
			columnKey = "DOC_DATE#TO_DATE";
			// hasColumn returning non-null means the filter defines that column. Each end of the
			// range is set only if its column exists.
			if (filterDataSet.hasColumn(columnKey) != null) {
				filterDataSet.setDate(columnKey,
						new Date(calendar.getTimeInMillis()));
			}
			columnKey = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(columnKey) != null) {
				// The date range takes in docFilterDays days, counting today. For example, with 7
				// days and today the 10th, it runs from the 4th to the 10th. Field 5 is
				// Calendar.DATE.
				calendar.add(Calendar.DATE, -(this.docFilterDays - 1));
				filterDataSet.setDate(columnKey,
						new Date(calendar.getTimeInMillis()));
			}
		}
	}

	@Override
	protected void prepareReport() {
		VariantHolder<String> message = new VariantHolder<String>();
		// Printing fails with the server message when the document cannot be registered for this
		// bill.
		if (!DocPrintHelper.register("CLB", masterDataSet.getBigDecimal("UNIT_ID"),
				masterDataSet.getString("CLB_NUM"), message)) {
			// The RuntimeException carries the server's message, which stops the report
			// preparation that called this method.
			throw new RuntimeException(message.value);
		}
	}

	/**
	 * Worked example: a detailIndex property of "1" selects detailDataSets.get(0). A missing or
	 * non-numeric property makes parseInt throw NumberFormatException.
	 */
	@Override
	protected Object buildReportDataSource(String reportName) {
		// The detailIndex report property counts from 1, and detailDataSets counts from 0.
		return detailDataSets.get(Integer.parseInt(
				ReportBuilder.getProperty("CLB", reportName, "detailIndex")) - 1);
	}

	/**
	 * No master fields are checked here. HOLD_UNIT_CODE and SHOP_NUM are checked as they are
	 * entered, by their column validators.
	 */
	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
	}

	@Override
	protected void validateDetail(DataSet detailDataSet, ReadWriteRow row,
			ReadRow oldRow) throws Exception {
		// The identity check limits these rules to the card lines data set. Any other detail data
		// set passes unchecked.
		if (detailDataSet == this.detailDataSet) {
			// The card number is trimmed and stored trimmed; a blank number switches to the detail
			// tab and fails as a required column.
			String cardNum = row.getString("CARD_NUM").trim();
			if (cardNum.length() == 0) {
				if (this.detailPane.getSelectedComponent() != this.detailPanel) {
					this.detailPane.setSelectedComponent(this.detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("CARD_NUM"),
						this.detailTable);
			}
			// Storing the trimmed value means a number typed with spaces is saved without them.
			row.setString("CARD_NUM", cardNum);
			// A new detail line, or one with no line number, gets the largest existing LINE_NUM
			// plus 1. For example, with lines 1 to 3, a new line gets 4.
			if ((row.isNull("LINE_NUM")) || (detailDataSet.isEditingNewRow())) {
				// MAX_LINE_NUM is read from the detail data set itself, so it reflects the lines
				// already in that set when the row is validated.
				row.setBigDecimal(
						"LINE_NUM",
						detailDataSet.getBigDecimal("MAX_LINE_NUM").add(
								BigDecimal.ONE));
			}
		}
	}

	/**
	 * Every workflow action follows this pattern. The constructor takes its caption from the data
	 * model, and actionPerformed hands this shared instance to runAction, which maps its class to
	 * a server method name.
	 */
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CardReclaimBillFrame.this.runAction(CardReclaimBillFrame.this.confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CardReclaimBillFrame.this.runAction(CardReclaimBillFrame.this.redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CardReclaimBillFrame.this.runAction(CardReclaimBillFrame.this.checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CardReclaimBillFrame.this.runAction(CardReclaimBillFrame.this.uncheckAction);
		}
	}
	
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CardReclaimBillFrame.this.runAction(CardReclaimBillFrame.this.suspendAction);
		}
	}
	
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CardReclaimBillFrame.this.runAction(CardReclaimBillFrame.this.resumeAction);
		}
	}
	
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		/**
		 * Abolish runs only after the user answers yes.
		 */
		public void actionPerformed(ActionEvent e) {
			// 0: yes/no options, 3: question message
			if (JOptionPane.showConfirmDialog(CardReclaimBillFrame.this, 
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
						DataModel.getDefault().getCaption("CLB")), CardReclaimBillFrame.this.getTitle(),
							0, 3) != 0) {
				// Any answer other than yes, including closing the dialog, returns without calling
				// the server.
				return;
			}
			CardReclaimBillFrame.this.runAction(CardReclaimBillFrame.this.abolishAction);
		}
	}
	
	private class ExecAction extends AbstractAction {
		ExecAction() {
			// This action's name comes from getLabel, while the other actions use getCaption. The
			// run menu item later overrides its text.
			super(DataModel.getDefault().getLabel("RUN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CardReclaimBillFrame.this.runAction(CardReclaimBillFrame.this.execAction);
		}
	}
	
	/**
	 * Every inserted master row gets the owner unit's id, code and name from the session
	 * environment. Those values fill the hidden unit columns and the key's UNIT_ID.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet masterDataSet) {
			// A new bill belongs to the session owner unit.
			masterDataSet.setBigDecimal("UNIT_ID",
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			masterDataSet.setString("UNIT_CODE",
					(String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			masterDataSet.setString("UNIT_NAME",
					(String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	private class MasterDataSetHoldUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * validate runs before the new code is stored. It may rewrite newValue and fill the
		 * dependent columns, and it rejects the code by throwing DataAwareException.
		 */
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Clearing the hold unit code sets it to null, clears its id and name, and clears the
			// shop, since the shop is looked up under the hold unit.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				// setAssignedNull is used for the id, name and shop number, so all three clear
				// together with the code.
				dataSet.setAssignedNull("HOLD_UNIT_ID");
				dataSet.setAssignedNull("HOLD_UNIT_NAME");
				dataSet.setAssignedNull("SHOP_NUM");
			} else {
				// A lookup is skipped when the value matches the record the picker just chose, so
				// a dialog selection costs no second server call.
				if ((CardReclaimBillFrame.this.holdUnitRecord == null)
						|| (!CardReclaimBillFrame.this.holdUnitRecord
								.getField("UNIT_CODE").getString()
								.equals(newValue.getString()))) {

					// Entering the owner's own code takes the id and name from the session without
					// a server lookup, and marks the unit as changed.
					if (newValue.getString().equals(
							(String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"))) {
						// In this branch holdUnitRecord stays null, so the copy block below is
						// skipped, and holdUnitChanged makes the shop clear.
						dataSet.setBigDecimal("HOLD_UNIT_ID", (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"));
						dataSet.setString("HOLD_UNIT_NAME", (String) Consumer
								.getDefaultConsumer().getEnv("OWNER_NAME"));
						CardReclaimBillFrame.this.holdUnitChanged = true;
					} else {
						// A typed code other than the owner's is looked up with SysUnitHelper.get
						// under the owner, with type "VE", and the result comes back in the
						// holder's TransientRecordSet.
						VariantHolder holdUnitRecordSetHolder = new VariantHolder();
						holdUnitRecordSetHolder.value = new TransientRecordSet();

						VariantHolder outMessage = new VariantHolder();
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID");
						try {
							if (!SysUnitHelper.get(ownerId, newValue.toString(), "VE", true,
									CardReclaimBillFrame.this, holdUnitRecordSetHolder, outMessage)) {
								throw new Exception((String) outMessage.value);
							}
							// Only the first record of the lookup result is used.
							CardReclaimBillFrame.this.holdUnitRecord = ((RecordSet) holdUnitRecordSetHolder.value)
									.getRecord(0);

							// The column value is replaced with the UNIT_CODE of the record the
							// lookup found.
							newValue.setString(CardReclaimBillFrame.this.holdUnitRecord
									.getField("UNIT_CODE").getString());
						} catch (Exception x) {
							// Any lookup failure, including a false return with its server
							// message, is rethrown as a DataAwareException tied to the column and
							// the code field, so the typed code is not accepted.
							throw new DataAwareException(1004, x.getMessage(), column,
									CardReclaimBillFrame.this.holdUnitCodeField);
						}
					}
				}
				// The record here comes either from the find button or from the lookup just made.
				// In both cases its UNIT_ID and UNIT_NAME fill the hidden id and the read-only
				// name.
				if (CardReclaimBillFrame.this.holdUnitRecord != null) {
					dataSet.setBigDecimal(
							"HOLD_UNIT_ID",
							CardReclaimBillFrame.this.holdUnitRecord.getField(
									"UNIT_ID").getNumber());
					
					dataSet.setString(
							"HOLD_UNIT_NAME",
							CardReclaimBillFrame.this.holdUnitRecord.getField(
									"UNIT_NAME").getString());
				}
				// A change of hold unit clears the shop, because the shop is chosen within the
				// hold unit.
				if (CardReclaimBillFrame.this.holdUnitChanged) {
					dataSet.setAssignedNull("SHOP_NUM");
				}
				// The cached record and flag are reset after every non-empty validation, so the
				// next typed value is looked up again.
				CardReclaimBillFrame.this.holdUnitRecord = null;
				CardReclaimBillFrame.this.holdUnitChanged = false;
			}
		}
	}

	private class MasterDataSetHoldUnitCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * The dialog lists units under the session owner with type "VE". The returned Variant goes
		 * through the change listener next, which finds it matching holdUnitRecord and skips the
		 * lookup.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
			
			RecordSet rs;
			if ((rs = SysOwnerUnitSelectDialog.select(CardReclaimBillFrame.this, ownerId, "VE", null, false, true)) != null) {
				// Variant type 16 is used for a string value.
				Variant newValue = new Variant(Variant.STRING);
				// Only the first selected record is cached, and the returned code is taken from
				// it.
				CardReclaimBillFrame.this.holdUnitRecord = rs.getRecord(0);
				// holdUnitChanged is set only when the chosen code differs from the text now in
				// the field; the change listener reads it to decide whether to clear the shop.
				if (!CardReclaimBillFrame.this.holdUnitCodeField.getText().trim()
						.equals(CardReclaimBillFrame.this.holdUnitRecord
							.getField("UNIT_CODE").getString())) {
					CardReclaimBillFrame.this.holdUnitChanged = true;
				} else {
					CardReclaimBillFrame.this.holdUnitChanged = false;
				}

				newValue.setString(CardReclaimBillFrame.this.holdUnitRecord
						.getField("UNIT_CODE").getString());

				return newValue;
			}
			// Returning null leaves the column unchanged when the dialog is cancelled.
			return null;
		}
	}

	private class MasterDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty shop number clears the shop id and name but touches no hold unit columns.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				// As with the hold unit, a value matching the picker's cached record skips the
				// server lookup. The cache is cleared once it has been applied.
				if ((CardReclaimBillFrame.this.shopRecord == null)
						|| (!CardReclaimBillFrame.this.shopRecord
								.getField("UNIT_NUM").getString()
								.equals(newValue.getString()))) {
					// The lookup for a typed shop number uses type "SH", and its out message is
					// read from outKey when it fails.
					VariantHolder outRecordSetsHolder1 = new VariantHolder();
					outRecordSetsHolder1.value = new TransientRecordSet();

					VariantHolder outKey = new VariantHolder();

					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"); 
					// Shops are searched under the hold unit when one is set, and otherwise under
					// the session owner.
					if (!dataSet.isNull("HOLD_UNIT_ID")) {
						ownerId = dataSet.getBigDecimal("HOLD_UNIT_ID");
					}
					try {
						if (!SysUnitHelper.get(ownerId,
								newValue.toString(), "SH", true,
								CardReclaimBillFrame.this, outRecordSetsHolder1, outKey)) {
							throw new Exception((String) outKey.value);
						}
						// The first found record replaces the typed value with its UNIT_NUM before
						// the id and name are copied below.
						CardReclaimBillFrame.this.shopRecord = ((RecordSet) outRecordSetsHolder1.value)
								.getRecord(0);

						newValue.setString(CardReclaimBillFrame.this.shopRecord
								.getField("UNIT_NUM").getString());
					} catch (Exception x) {
						// A failed lookup rejects the value through a DataAwareException tied to
						// the shop number field.
						throw new DataAwareException(1004, x.getMessage(),
								column, CardReclaimBillFrame.this.shopNumField);
					}
				}
				// shopRecord is not null here: either the picker set it and matched newValue, or
				// the lookup above just set it.
				dataSet
						.setBigDecimal("SHOP_ID",
								CardReclaimBillFrame.this.shopRecord.getField(
										"UNIT_ID").getNumber());
				
				dataSet
						.setString("SHOP_NAME",
								CardReclaimBillFrame.this.shopRecord.getField(
										"UNIT_NAME").getString());
				
				CardReclaimBillFrame.this.shopRecord = null;
			}
		}
	}

	private class MasterDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * The dialog searches under HOLD_UNIT_ID when it is set, and otherwise under the session
		 * owner, the same scope the SHOP_NUM validator uses. A picked shop therefore passes the
		 * validator's match check.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			if (!dataSet.isNull("HOLD_UNIT_ID")) {
				ownerId = dataSet.getBigDecimal("HOLD_UNIT_ID");
			}
			if ((rs = SysOwnerUnitSelectDialog.select(CardReclaimBillFrame.this, ownerId, "SH",
					null, false, true)) != null) {
				// The cached record lets the validator copy SHOP_ID and SHOP_NAME without a second
				// server call.
				CardReclaimBillFrame.this.shopRecord = rs.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(CardReclaimBillFrame.this.shopRecord.getField(
						"UNIT_NUM").getString());
				return newValue;
			}
			// A cancelled dialog returns null and the shop number is left as it was.
			return null;
		}
	}
}
