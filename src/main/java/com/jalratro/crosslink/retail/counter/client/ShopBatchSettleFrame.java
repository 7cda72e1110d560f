/*
 * Internal frame that lets a user move active shops from a selectable list into a selected list
 * and then run one settlement mode (carry forward, carry backward, post account or adjust) on each
 * selected shop through remote `ShopSettle` calls. On first open, a background task loads the
 * user's shop privileges and the unit hierarchies. Refresh builds a condition tree from the
 * shop-type boxes and the chosen hierarchy, lists the shops, drops those the user may not see and
 * loads the rest into `selectableDataSet`. `moveSelectedRows` moves rows between the two
 * `StorageDataSet`s, and their edit, load and store listeners keep the buttons and row counts in
 * step. Every background task runs on the one shared `wireWorker`, so each action must set its
 * worker and hook before calling `start`.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.jalratro.crosslink.retail.counter.intf.ShopSettle;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ShopBatchSettleFrame extends FunctionFrame {
	private JButton runButton;
	private JButton closeButton;

	private JToolBar toolBar;
	private JPanel southPanel;
	private JPanel optionPanel;
	/**
	 * One worker serves the first-open load, refresh and run. Each of these replaces the worker
	 * and hook callbacks before starting, so only the most recently set callbacks apply.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Guards the privilege and hierarchy load so it runs once. It is cleared only in that load's
	 * hook, so a failed load leaves it true while the corrector closes the frame.
	 */
	private boolean firstOpen = true;

	private JPanel centerPanel;

	private JRadioButton carryForwardRadio;
	private JRadioButton carryBackwardRadio;
	private JRadioButton postAccountRadio;
	private JPanel spacerPanel;
	private JPanel mainPanel;
	private JPanel listsPanel;
	private JPanel unselPanel;
	private JPanel buttonPanel;
	private JPanel selPanel;
	private TableScrollPane unselScrollPane;
	private JdbTable unselTable;
	private JPanel unselFooterPanel;
	private JPanel unselFillerPanel;
	private JPanel unselCountPanel;
	private JLabel unselCaptionLabel;
	private JLabel unselCountLabel;
	private TableScrollPane selScrollPane;
	private JdbTable selTable;
	private JPanel selFooterPanel;
	private JPanel selFillerPanel;
	private JPanel selCountPanel;
	private JLabel selCaptionLabel;
	private JLabel selCountLabel;
	private JButton selectOneButton;
	private JButton selectAllButton;
	private JButton delOneButton;
	private JButton delAllButton;
	/**
	 * Source list filled by refresh; its rows have the same four columns as `selectedDataSet`, so
	 * `DataRow.copyTo` maps them one to one.
	 */
	private StorageDataSet selectableDataSet;
	/**
	 * Shops queued for the run; it is emptied by every refresh and by checking any shop-type box.
	 */
	private StorageDataSet selectedDataSet;
	private JButton refreshButton;
	private JRadioButton adjustRadio;
	private JDatePicker fiscalDatePicker;
	private JComboBox unitHierCombo;
	private JLabel unitHierLabel;
	private JCheckBox ssCheckBox;
	private JCheckBox mlCheckBox;
	private JCheckBox ctCheckBox;
	/**
	 * Null means no restriction: either the privilege is unrestricted, or the check failed and
	 * `authorized` closes the frame anyway. When non-null, refresh keeps only shops whose id, or
	 * an ancestor id from `HIERARCHY` when a hierarchy is chosen, is in this set.
	 */
	private HashSet<BigDecimal> allowedShopIds = null;

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ShopBatchSettleFrame.class.getPackage().getName()
					+ ".Res");

	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private RunAction runAction = new RunAction();
	private SelectOneAction selectOneAction = new SelectOneAction();
	private SelectAllAction selectAllAction = new SelectAllAction();
	private DelOneAction delOneAction = new DelOneAction();
	private DelAllAction delAllAction = new DelAllAction();
	/**
	 * Set by `loadShopPrivileges`; when false, the first-open hook closes the frame.
	 */
	private boolean authorized = false;

	/**
	 * Copies every selected row of `source` into `dest`, then deletes those rows from `source`.
	 * Deletion is a second pass over internal row ids because visual row indexes shift after each
	 * delete. With rows 2 and 5 selected, deleting row 2 first would turn the old row 5 into row
	 * 4, and the wrong row would go. Each add and delete fires the datasets' edit listeners, which
	 * refresh the button states and counts.
	 */
	private void moveSelectedRows(JdbTable source, DataSet dest) {
		// Nothing is selected, for instance in an empty table, so nothing moves.
		if ( source.getSelectedRow() < 0 )
			return;

		DataSet sourceDataSet = source
				.getDataSet();
		int[] selectedRows = source.getSelectedRows();
		DataRow sourceRow = new DataRow(sourceDataSet);
		DataRow destRow = new DataRow(dest);
		long[] internalRows = new long[selectedRows.length];

		for (int i = 0; i < selectedRows.length; i++) {
			sourceDataSet
					.getDataRow(selectedRows[i], sourceRow);
			sourceRow.copyTo(destRow);
			dest.addRow(destRow);
			// Posting each copied row commits it before `destRow` is reused for the next source
			// row.
			dest.post();
			// The cursor is placed on the visual row so `getInternalRow` yields the id that stays
			// stable while other rows are deleted.
			sourceDataSet.goToRow(selectedRows[i]);
			internalRows[i] = sourceDataSet.getInternalRow();
		}

		for (int i = 0; i < internalRows.length; i++) {
			sourceDataSet
					.goToInternalRow(internalRows[i]);
			sourceDataSet.deleteRow();
		}
	}

	/**
	 * Selects every row and reuses `moveSelectedRows`; on an empty table nothing ends up selected,
	 * so the early return applies.
	 */
	private void moveAllRows(JdbTable source, DataSet dest) {
		source.selectAll();
		moveSelectedRows(source, dest);
	}

	/**
	 * Runs on the worker thread during first open. `SysUserPaHelper.examine` fills the holders for
	 * "SHOP_BATCH_SETTLE". A false result sets `authorized` to false and returns before any shop
	 * ids are read, so `allowedShopIds` stays null.
	 */
	private void loadShopPrivileges() throws Exception {
		VariantHolder actualUserIdHolder = new VariantHolder();
		VariantHolder unrestrictedHolder = new VariantHolder();
		VariantHolder allowedIdsHolder = new VariantHolder();

		if (!(authorized = SysUserPaHelper.examine(null,
				"SHOP_BATCH_SETTLE", unrestrictedHolder, allowedIdsHolder,
				actualUserIdHolder))) {
			return;
		}

		// Only a restricted privilege builds the id set; an unrestricted one leaves
		// `allowedShopIds` null, which refresh reads as no filtering.
		if( !(Boolean) unrestrictedHolder.value ) {
			BigDecimal[] allowedShopIds = (BigDecimal[]) allowedIdsHolder.value;
			this.allowedShopIds = new HashSet<BigDecimal>();

			// The ids are copied into a set so that refresh can test each listed shop with one
			// lookup.
			for( BigDecimal allowedShopId : allowedShopIds ) {
				this.allowedShopIds.add(allowedShopId);
			}
		}
	}

	/**
	 * The record set is wrapped in a one-element array because the worker hands its result to the
	 * hook as a plain `Object`; `fillUnitHierCombo` casts it back.
	 */
	private Object loadUnitHierarchy() throws RemoteException {
		RecordSet[] rs = new RecordSet[1];

		rs[0] = SysUnitHierarchyHelper.getJoinedRecordSet();

		return rs;
	}

	/**
	 * Runs in the first-open hook with the array returned by `loadUnitHierarchy`, and turns each
	 * hierarchy record into a `CodeValue` of id and name.
	 */
	private void fillUnitHierCombo(Object result) {
		RecordSet[] rs = (RecordSet[]) result;
		Vector<CodeValue> model = new Vector<CodeValue>();

		// A blank first entry lets the user go back to no hierarchy; refresh reads its empty code
		// as "list all shops".
		model.add(new CodeValue("", ""));

		for (int i = 0; i < rs[0].recordCount(); i++) {
			model.add(new CodeValue(rs[0].getRecord(i).getField("UNIT_HIER_ID")
					.getString(), rs[0].getRecord(i).getField("UNIT_HIER_NAME")
					.getString()));
		}

		unitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(model));
		// Starts with nothing selected, so `getSelectedItem` returns null and refresh uses the
		// empty hierarchy id.
		unitHierCombo.setSelectedIndex(-1);
	}
	
	/**
	 * Run, "<" and "<<" need rows in the selected list; ">" and ">>" need rows in the selectable
	 * list. Both count labels are rewritten from the current row counts.
	 */
	private void refreshButtonStates() {
		runButton.setEnabled(this.selectedDataSet.getRowCount() > 0);
		delOneButton.setEnabled(this.selectedDataSet.getRowCount() > 0);
		delAllButton.setEnabled(this.selectedDataSet.getRowCount() > 0);
		selectOneButton.setEnabled(this.selectableDataSet.getRowCount() > 0);
		selectAllButton.setEnabled(this.selectableDataSet.getRowCount() > 0);
		unselCountLabel.setText(Integer.toString(this.selectableDataSet.getRowCount()));
		selCountLabel.setText(Integer.toString(this.selectedDataSet.getRowCount()));
	}

	/**
	 * Any exception from `buildUI` is only printed, so the frame is still packed and shown. `pack`
	 * replaces the 600 by 400 bounds with the preferred sizes.
	 */
	public ShopBatchSettleFrame() {
		setBounds(0, 0, 600, 400);
		try {
			buildUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * Builds both datasets and the whole component tree. Listeners and actions only read fields
	 * that are assigned here, so this must run before the frame is opened.
	 */
	private void buildUI() throws Exception {
		this.setTitle( DataModel.getDefault().getCaption("SHOP_BATCH_SETTLE") );
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this
				.addInternalFrameListener(new ShopBatchSettleFrame.ThisInternalFrameListener());

		selectedDataSet = new StorageDataSet();
		// The selected list gets only an edit listener, because its rows arrive through `addRow`
		// and `moveSelectedRows`. The selectable list also gets load and store listeners because
		// refresh fills it through `DataSetHelper.loadFromRecordSet`.
		selectedDataSet
				.addEditListener(new ShopBatchSettleFrame.UnselPrivDataSetEditListener());
		selectedDataSet.setEditable(false);
		Column shopIdColumn = new Column();
		shopIdColumn.setModel("SHOP.SHOP_ID");
		// The shop id is hidden in both tables but still travels with each row and is what the run
		// passes to `ShopSettle`.
		shopIdColumn.setVisible(0);
		Column shopNumColumn = new Column();
		shopNumColumn.setModel("SHOP.SHOP_NUM");
		// Shop numbers appear in upper case only in the selected list; the selectable list's
		// column has no case setting.
		shopNumColumn.setCharacterCase(CharacterCase.upperCase);
		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");
		Column fscDateColumn = new Column();
		fscDateColumn.setModel("SHOP.FSCL_DATE");
		selectedDataSet.setColumns(new Column[] { shopIdColumn,
				shopNumColumn, shopNameColumn, fscDateColumn });
		selectedDataSet.open();

		selectableDataSet = new StorageDataSet();
		selectableDataSet
				.addLoadListener(new ShopBatchSettleFrame.SelPrivDataSetLoadListener());
		selectableDataSet
				.addStoreListener(new ShopBatchSettleFrame.SelPrivDataSetStoreListener());
		selectableDataSet
				.addEditListener(new ShopBatchSettleFrame.SelPrivDataSetEditListener());
		selectableDataSet.setEditable(false);
		Column shopIdColumn1 = new Column();
		shopIdColumn1.setModel("SHOP.SHOP_ID");
		shopIdColumn1.setVisible(0);
		Column shopNumColumn1 = new Column();
		shopNumColumn1.setModel("SHOP.SHOP_NUM");
		Column shopNameColumn1 = new Column();
		shopNameColumn1.setModel("SHOP.SHOP_NAME");
		Column fscDateColumn1 = new Column();
		fscDateColumn1.setModel("SHOP.FSCL_DATE");
		selectableDataSet.setColumns(new Column[] {
				shopIdColumn1, shopNumColumn1, shopNameColumn1, fscDateColumn1 });
		selectableDataSet.open();

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Button texts are cleared so the toolbar shows icons only; the action names stay as
		// tooltips.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);
		toolBar.addSeparator();
		runButton = new JButton();
		runButton.setAction(runAction);
		runButton.setText("");
		toolBar.add(runButton);
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		centerPanel.add(mainPanel, BorderLayout.CENTER);
		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
				null));
		GridBagLayout optionPnlLayout = new GridBagLayout();
		// Components sit on even grid columns with 5-pixel spacer columns between them. The spacer
		// panel at column 16 has weight 1 and takes up all extra width.
		optionPnlLayout.rowHeights = new int[] { 0, 5 };
		optionPnlLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
				5, 5, 5, 5, 5, 5, 5 };
		optionPanel.setLayout(optionPnlLayout);
		mainPanel.add(optionPanel, BorderLayout.NORTH);
		listsPanel = new JPanel();
		GridBagLayout mainPnlLayout = new GridBagLayout();
		mainPnlLayout.columnWidths = new int[] { 5, 5, 5, 5 };
		listsPanel.setLayout(mainPnlLayout);
		mainPanel.add(listsPanel, BorderLayout.CENTER);
		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		optionPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		unitHierCombo = new JComboBox();
		unitHierCombo
				.addItemListener(new ShopBatchSettleFrame.UnitHierComboItemListener());
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 12));
		optionPanel.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The group holds only the four mode radios. The shop-type checkboxes are independent, and
		// their listeners keep CT apart from SS and ML.
		ButtonGroup bg = new ButtonGroup();
		ssCheckBox = new JCheckBox();
		ssCheckBox.setText(SysCodeHelper.getByCode("SHOP_TYPE", "SS")
				.getField("DESCRIPTION").getString());
		ssCheckBox
				.addActionListener(new ShopBatchSettleFrame.SsTypeCheckActionListener());
		optionPanel.add(ssCheckBox, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// SS and ML start checked and CT unchecked, which matches the listeners' rule that CT
		// excludes the other two.
		ssCheckBox.setSelected(true);
		mlCheckBox = new JCheckBox();
		mlCheckBox.setText(SysCodeHelper.getByCode("SHOP_TYPE", "ML")
				.getField("DESCRIPTION").getString());
		mlCheckBox
				.addActionListener(new ShopBatchSettleFrame.MlTypeCheckActionListener());
		optionPanel.add(mlCheckBox, new GridBagConstraints(6, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		mlCheckBox.setSelected(true);
		ctCheckBox = new JCheckBox();
		ctCheckBox.setText(SysCodeHelper.getByCode("SHOP_TYPE", "CT")
				.getField("DESCRIPTION").getString());
		ctCheckBox
				.addActionListener(new ShopBatchSettleFrame.CtTypeCheckActionListener());
		optionPanel.add(ctCheckBox, new GridBagConstraints(8, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		carryForwardRadio = new JRadioButton();
		carryForwardRadio.setText(DataModel.getDefault().getCaption("CARRY_FORWARD"));
		bg.add(carryForwardRadio);
		optionPanel
				.add(carryForwardRadio, new GridBagConstraints(10, 0, 1, 1, 0,
						0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		carryForwardRadio.setSelected(true);
		carryBackwardRadio = new JRadioButton();
		carryBackwardRadio.setText(DataModel.getDefault().getCaption("CARRY_BACKWARD"));
		bg.add(carryBackwardRadio);
		optionPanel.add(carryBackwardRadio, new GridBagConstraints(11, 0, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		postAccountRadio = new JRadioButton();
		postAccountRadio.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		bg.add(postAccountRadio);
		optionPanel.add(postAccountRadio, new GridBagConstraints(12, 0, 1, 1,
				0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		adjustRadio = new JRadioButton();
		adjustRadio
				.addItemListener(new ShopBatchSettleFrame.AdjustRadioItemListener());
		adjustRadio.setText(DataModel.getDefault().getCaption("ADJUST"));
		bg.add(adjustRadio);
		optionPanel.add(adjustRadio, new GridBagConstraints(13, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// Hidden until the adjust radio is selected; `AdjustRadioItemListener` toggles it, and Run
		// requires a date only in adjust mode.
		fiscalDatePicker = new JDatePicker();
		fiscalDatePicker.setVisible(false);
		optionPanel.add(fiscalDatePicker, new GridBagConstraints(15, 0, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		optionPanel.add(spacerPanel, new GridBagConstraints(16, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 10, 0));
		unselPanel = new JPanel();
		unselPanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"), DataModel.getDefault().getCaption("SHOP")),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
				null));
		// The two list panels have weight 0.5 each, so they share the width equally, with the
		// button column between them taking only its preferred width.
		listsPanel
				.add(unselPanel, new GridBagConstraints(1, 0, 1, 1, 0.5, 0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel = new JPanel();
		GridBagLayout buttonPnlLayout = new GridBagLayout();
		buttonPnlLayout.columnWidths = new int[] { 5, 0, 5 };
		// The four move buttons occupy rows 0, 2, 4 and 6, with 5-pixel gaps between them.
		buttonPnlLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		buttonPanel.setLayout(buttonPnlLayout);
		listsPanel.add(buttonPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		selPanel = new JPanel();
		selPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("SELECTED_LIST_OF"), DataModel.getDefault().getCaption("SHOP")),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		listsPanel
				.add(selPanel, new GridBagConstraints(3, 0, 1, 1, 0.5, 1,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		selFooterPanel = new JPanel();
		unselPanel.setLayout(new BorderLayout());
		unselScrollPane = new TableScrollPane();
		unselPanel.add(unselScrollPane, BorderLayout.CENTER);
		unselTable = new JdbTable();
		unselTable.setName("unSelTable");
		unselTable.setDataSet(selectableDataSet);
		unselTable
				.addMouseListener(new ShopBatchSettleFrame.UnSelTableMouseListener());
		unselScrollPane.setViewportView(unselTable);
		// Each list asks for a square area 18 rows high and 18 row-heights wide.
		unselScrollPane.setPreferredSize(new Dimension(unselTable
				.getRowHeight() * 18, unselTable.getRowHeight() * 18));
		unselFooterPanel = new JPanel();
		unselFooterPanel.setLayout(new BorderLayout());
		unselPanel.add(unselFooterPanel, BorderLayout.SOUTH);
		unselFillerPanel = new JPanel();
		unselFooterPanel.add(unselFillerPanel);
		unselCountPanel = new JPanel();
		unselFooterPanel.add(unselCountPanel, BorderLayout.EAST);
		unselCaptionLabel = new JLabel();
		unselCountPanel.add(unselCaptionLabel);
		unselCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		unselCountLabel = new JLabel();
		unselCountPanel.add(unselCountLabel);
		unselCountLabel.setText("0");
		selPanel.setLayout(new BorderLayout());
		selScrollPane = new TableScrollPane();
		selPanel.add(selScrollPane, BorderLayout.CENTER);
		selTable = new JdbTable();
		selTable.setName("selTable");
		selTable.setDataSet(selectedDataSet);
		selTable
				.addMouseListener(new ShopBatchSettleFrame.SelTableMouseListener());
		selScrollPane.setPreferredSize(new Dimension(selTable.getRowHeight()
				* 18, selTable.getRowHeight() * 18));
		selScrollPane.setViewportView(selTable);
		selPanel.add(selFooterPanel, BorderLayout.SOUTH);
		selFillerPanel = new JPanel();
		selFooterPanel.setLayout(new BorderLayout());
		selFooterPanel.add(selFillerPanel);
		selCountPanel = new JPanel();
		selFooterPanel.add(selCountPanel, BorderLayout.EAST);
		selCaptionLabel = new JLabel();
		selCountPanel.add(selCaptionLabel);
		selCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		selCountLabel = new JLabel();
		selCountPanel.add(selCountLabel);
		selCountLabel.setText("0");
		selectOneButton = new JButton();
		buttonPanel
				.add(selectOneButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		selectOneButton.setAction(selectOneAction);
		selectAllButton = new JButton();
		buttonPanel
				.add(selectAllButton, new GridBagConstraints(1, 2, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		selectAllButton.setAction(selectAllAction);
		delOneButton = new JButton();
		buttonPanel.add(delOneButton, new GridBagConstraints(1, 4, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		delOneButton.setAction(delOneAction);
		delAllButton = new JButton();
		buttonPanel.add(delAllButton, new GridBagConstraints(1, 6, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		delAllButton.setAction(delAllAction);
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		/**
		 * Disposes the frame directly, without calling `wireWorker.interrupt` as
		 * `internalFrameClosing` does.
		 */
		public void actionPerformed(ActionEvent e) {
			ShopBatchSettleFrame.this.dispose();
		}
	}

	private class DelAllAction extends AbstractAction {
		DelAllAction() {
			super("<<", null);
		}

		/**
		 * Moves every row of the selected list back to the selectable list.
		 */
		public void actionPerformed(ActionEvent e) {
			moveAllRows(ShopBatchSettleFrame.this.selTable,
					ShopBatchSettleFrame.this.selectableDataSet);
		}
	}

	private class DelOneAction extends AbstractAction {
		DelOneAction() {
			super("<", null);
		}

		/**
		 * Moves the highlighted rows of the selected list back to the selectable list.
		 */
		public void actionPerformed(ActionEvent e) {
			moveSelectedRows(ShopBatchSettleFrame.this.selTable,
					ShopBatchSettleFrame.this.selectableDataSet);
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		/**
		 * Starts a background listing of shops. The worker builds AND(SHOP_STATUS = "A", OR(one
		 * SHOP_TYPE equality per checked box)). With SS and ML checked, that is AND(status A,
		 * OR(type SS, type ML)). The hook then replaces both lists with the result.
		 */
		public void actionPerformed(ActionEvent param) {
			ShopBatchSettleFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							// With no type checked, the worker returns null; the hook still
							// empties both lists but loads nothing.
							if(!ctCheckBox.isSelected() && !ssCheckBox.isSelected() && !mlCheckBox.isSelected() )
								return null;

							VariantHolder countHolder = new VariantHolder();
							VariantHolder errorMessageHolder = new VariantHolder();
							Shop shop = new RMIProxy(Consumer
									.getDefaultConsumer().getSession())
									.newStub(Shop.class);

							// The holder is given an empty record set before the call; the listing
							// call fills it, and its value is later cast to `RecordSet`.
							countHolder.value = new TransientRecordSet();

							String unitHierId = "";

							if( unitHierCombo.getSelectedItem() != null ) {
								unitHierId = ((CodeValue)unitHierCombo.getSelectedItem()).code.toString();
							}

							ConditionTree boundCond = new ConditionTree();
							ConditionJointNode topNode = new ConditionJointNode( "AND" );
							boundCond.setRoot(topNode);

							ConditionJointNode joinNode = new ConditionJointNode( "OR" );
							// `addChildFirst` prepends, so the status leaf ends up before the OR
							// node. Both are ANDed, so the order does not change which shops
							// match.
							boundCond.addChildFirst(topNode, joinNode);

							if( mlCheckBox.isSelected() ) {
								ConditionLeafNode shopTypeEq = new ConditionLeafNode( "SHOP_TYPE", RecordFieldFormat.STRING, "=" );
								shopTypeEq.setString("ML");
								boundCond.addChildFirst(joinNode, shopTypeEq);
							}

							if( ssCheckBox.isSelected() ) {
								ConditionLeafNode shopTypeEq = new ConditionLeafNode( "SHOP_TYPE", RecordFieldFormat.STRING, "=" );
								shopTypeEq.setString("SS");
								boundCond.addChildFirst(joinNode, shopTypeEq);
							}

							if( ctCheckBox.isSelected() ) {
								ConditionLeafNode shopTypeEq = new ConditionLeafNode( "SHOP_TYPE", RecordFieldFormat.STRING, "=" );
								shopTypeEq.setString("CT");
								boundCond.addChildFirst(joinNode, shopTypeEq);
							}

							ConditionLeafNode shopStatusEq = new ConditionLeafNode( "SHOP_STATUS", RecordFieldFormat.STRING, "=" );
							shopStatusEq.setString("A");
							boundCond.addChildFirst(topNode, shopStatusEq);

							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("bound", boundCond);

							// A chosen hierarchy restricts the listing to its subordinate shops
							// through `listSubordinate`; otherwise `list` returns all shops
							// matching the bound. A false return becomes an exception carrying the
							// returned error message.
							if( unitHierId.length() != 0 ) {
								if (!shop.listSubordinate( unitHierId, params, countHolder,
										errorMessageHolder)) {
									throw new Exception(
											(String) errorMessageHolder.value);
								}
							} else {
								if (!shop.list( params, countHolder,
										errorMessageHolder)) {
									throw new Exception(
											(String) errorMessageHolder.value);
								}
							}

							RecordSet rs = (RecordSet) countHolder.value;

							if( allowedShopIds != null ) {
								rs.setTrace(false);

								// The loop walks backwards so that deleting record `i` never
								// shifts a record that has not yet been checked.
								for ( int i = rs.recordCount() - 1; i >= 0; i-- ) {
									boolean contained = false;
									BigDecimal shopId = rs.getRecord(i).getField("SHOP_ID").getNumber();

									if( allowedShopIds.contains(shopId) ) {
										contained = true;

									} else if( unitHierId.length() != 0 ) {
										// a shop is also allowed when one of its ancestor units is
										String[] ids = rs.getRecord(i).getField("HIERARCHY").getString().split("\\|");

										// Element 0 of the split `HIERARCHY` string is skipped;
										// every later element must parse as a number, or the
										// `BigDecimal` constructor throws and the refresh fails.
										// With three parts, parts 1 and 2 are checked against the
										// allowed ids.
										for ( int j = 1; j < ids.length; j++ ) {
											shopId = new BigDecimal( ids[j] );

											if( allowedShopIds.contains(shopId) ) {
												contained = true;
												break;
											}
										}
									}

									if(!contained) {
										rs.delete(i);
									}
								}

								rs.setTrace(true);
							}

							return rs;
						}
					});
			ShopBatchSettleFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object result) {
							// Clears its own hook so a later `start` does not re-run this load.
							ShopBatchSettleFrame.this.wireWorker.setHook(null);
							ShopBatchSettleFrame.this.selectableDataSet
									.empty();
							// The selected list is emptied too, so every refresh discards the
							// user's previous selection.
							ShopBatchSettleFrame.this.selectedDataSet.empty();
							if( result != null ) {
								DataSetHelper.loadFromRecordSet(
										ShopBatchSettleFrame.this.selectableDataSet,
										(RecordSet) result);
								// Moves the cursor to the first loaded row.
								ShopBatchSettleFrame.this.selectableDataSet.first();
							}
						}
					});
			ShopBatchSettleFrame.this.wireWorker.start();
		}
	}

	private class RunAction extends AbstractAction {
		RunAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
		}

		/**
		 * Checks that adjust mode has a date, copies the selected rows into an array, then settles
		 * each shop in turn on the worker. The hook writes the resulting fiscal dates back into
		 * the selected list.
		 */
		public void actionPerformed(ActionEvent param) {
			if (adjustRadio.isSelected()
					&& fiscalDatePicker.getDate() == null) {
				fiscalDatePicker.requestFocusInWindow();

				JOptionPane.showMessageDialog(ShopBatchSettleFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("SHOP.FSCL_DATE")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Each snapshot row holds the shop id, a copy of its fiscal date and the shop number
			// (used only in progress text). It is filled on the event thread before the worker
			// starts, so the worker never reads the dataset.
			final Object[][] settleRows = new Object[selectedDataSet
					.getRowCount()][3];
			// Removing the sort fixes the row order. The hook walks the dataset from `first()` in
			// the same order and writes `settleRows[i]` back into row `i`.
			selectedDataSet.setSort(null);
			selectedDataSet.first();
			for (int i = 0; i < selectedDataSet.rowCount(); i++) {
				settleRows[i][0] = selectedDataSet
						.getBigDecimal("SHOP_ID");
				settleRows[i][1] = new Date(selectedDataSet
						.getDate("FSCL_DATE").getTime());
				settleRows[i][2] = selectedDataSet.getString("SHOP_NUM");
				selectedDataSet.next();
			}

			final VariantHolder result = new VariantHolder();
			final ShopSettle shopSettle = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(ShopSettle.class);
			ShopBatchSettleFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					for (int i = 0; i < settleRows.length; i++) {
						BigDecimal shopId = (BigDecimal) settleRows[i][0];
						Date fiscalDate = (Date) settleRows[i][1];

						// Progress text uses the row's own date even in adjust mode, where the
						// call then uses the picker date.
						wireWorker.stepInto(MessageFormat.format(resourceBundle.getString("MSG_SETTLING_SHOP_AT_DATE"),
								(String) settleRows[i][2],
								SimpleDateFormat.getDateInstance().format(
										fiscalDate)));

						if( adjustRadio.isSelected() ) {
							// Adjust mode applies the one picker date to every shop, replacing the
							// row's fiscal date.
							fiscalDate = fiscalDatePicker.getDate();
						}

						Calendar calendar = Calendar.getInstance();
						calendar.setTime(fiscalDate);

						// Carry forward moves the stored date one day later and carry backward one
						// day earlier. `Calendar.add` rolls over month and year boundaries, so 31
						// Dec becomes 1 Jan of the next year. Post account leaves the date as it
						// was. Adjust stores the picker date, since `fiscalDate` was replaced
						// above.
						if( carryForwardRadio.isSelected() ) {
							if (!shopSettle.carryForward(shopId, fiscalDate, result)) {
								// A false result stops the whole batch with the message from
								// `result`. Shops handled earlier in the loop are not rolled back
								// here.
								throw new Exception((String) result.value);
							}

							calendar.add(Calendar.DAY_OF_YEAR, 1);

						} else if( carryBackwardRadio.isSelected() ) {
							if (!shopSettle.carryBackward(shopId, fiscalDate, result)) {
								throw new Exception((String) result.value);
							}

							calendar.add(Calendar.DAY_OF_YEAR, -1);

						} else if( postAccountRadio.isSelected() ) {
							if (!shopSettle.settle(shopId, fiscalDate, result)) {
								throw new Exception((String) result.value);
							}

						} else if( adjustRadio.isSelected() ) {
							if (!shopSettle.adjust(shopId, fiscalDate, result)) {
								throw new Exception((String) result.value);
							}
						}

						// The new date is written into the shared snapshot array, and the hook
						// copies it into the dataset.
						settleRows[i][1] = calendar.getTime();

						// The interrupt flag is checked only between shops, so an interrupt from
						// `internalFrameClosing` stops the batch after the current remote call
						// returns.
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
					}

					return null;
				}
			});
			ShopBatchSettleFrame.this.wireWorker.setHook(new WireWorker.Hook() {
				// Walks the selected rows in the snapshot order and stores each new date as a
				// `java.sql.Date`, then reports completion.
				public void hook(Object result) {
					selectedDataSet.first();

					for (int i = 0; i < selectedDataSet.rowCount(); i++) {
						selectedDataSet.setDate("FSCL_DATE",
								new java.sql.Date(((Date) settleRows[i][1])
										.getTime()));
						selectedDataSet.next();
					}

					JOptionPane.showMessageDialog(ShopBatchSettleFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
			ShopBatchSettleFrame.this.wireWorker.start();
		}
	}

	private class SelectAllAction extends AbstractAction {
		SelectAllAction() {
			super(">>", null);
		}

		public void actionPerformed(ActionEvent e) {
			// Moves every row of the selectable list into the selected list.
			moveAllRows(ShopBatchSettleFrame.this.unselTable,
					ShopBatchSettleFrame.this.selectedDataSet);
		}
	}

	private class SelectOneAction extends AbstractAction {
		SelectOneAction() {
			super(">", null);
		}

		public void actionPerformed(ActionEvent e) {
			// Moves the highlighted rows of the selectable list into the selected list.
			moveSelectedRows(ShopBatchSettleFrame.this.unselTable,
					ShopBatchSettleFrame.this.selectedDataSet);
		}
	}

	private class UnitHierComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Every item event from the combo, deselection included, re-runs the refresh action on
			// the event thread, so the lists follow the chosen hierarchy.
			ShopBatchSettleFrame.this.refreshAction.actionPerformed(new ActionEvent(ShopBatchSettleFrame.this.refreshAction,
					0, (String) ShopBatchSettleFrame.this.refreshAction
							.getValue(Action.ACTION_COMMAND_KEY)));
		}
	}

	private class SsTypeCheckActionListener implements ActionListener {
		/**
		 * Checking SS unchecks CT, because CT cannot be combined with the other types. It empties
		 * both lists, which no longer match the filter, and re-enables the modes that CT disables.
		 * Unchecking SS changes nothing until the next refresh.
		 */
		public void actionPerformed(ActionEvent e) {
			if( ssCheckBox.isSelected() ) {
				// `setSelected` fires no action event, so this does not trigger
				// `CtTypeCheckActionListener`.
				ctCheckBox.setSelected(false);
				ShopBatchSettleFrame.this.selectableDataSet.empty();
				ShopBatchSettleFrame.this.selectedDataSet.empty();
				carryForwardRadio.setEnabled(true);
				carryBackwardRadio.setEnabled(true);
				adjustRadio.setEnabled(true);
			}
		}
	}

	private class MlTypeCheckActionListener implements ActionListener {
		/**
		 * Same rule as for SS: checking ML unchecks CT, clears both lists and re-enables the carry
		 * and adjust modes.
		 */
		public void actionPerformed(ActionEvent e) {
			if( mlCheckBox.isSelected() ) {
				ctCheckBox.setSelected(false);
				ShopBatchSettleFrame.this.selectableDataSet.empty();
				ShopBatchSettleFrame.this.selectedDataSet.empty();
				carryForwardRadio.setEnabled(true);
				carryBackwardRadio.setEnabled(true);
				adjustRadio.setEnabled(true);
			}
		}
	}

	private class CtTypeCheckActionListener implements ActionListener {
		/**
		 * Checking CT unchecks SS and ML and clears both lists. It also forces post account,
		 * because carry forward, carry backward and adjust are disabled while CT is checked.
		 */
		public void actionPerformed(ActionEvent e) {
			if( ctCheckBox.isSelected() ) {
				ssCheckBox.setSelected(false);
				mlCheckBox.setSelected(false);
				ShopBatchSettleFrame.this.selectableDataSet.empty();
				ShopBatchSettleFrame.this.selectedDataSet.empty();
				postAccountRadio.setSelected(true);
				carryForwardRadio.setEnabled(false);
				carryBackwardRadio.setEnabled(false);
				adjustRadio.setEnabled(false);
			}
		}
	}

	private class AdjustRadioItemListener implements ItemListener {
		/**
		 * The date picker is visible exactly while adjust is the selected mode.
		 */
		public void itemStateChanged(ItemEvent e) {
			if( e.getStateChange() == ItemEvent.SELECTED ) {
				fiscalDatePicker.setVisible(true);
			} else {
				fiscalDatePicker.setVisible(false);
			}
		}
	}

	private class UnSelTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A double click moves the clicked selection into the selected list; the row-count
			// check skips empty tables.
			if (e.getClickCount() >= 2
					&& ShopBatchSettleFrame.this.selectableDataSet
							.getRowCount() > 0) {
				moveSelectedRows(ShopBatchSettleFrame.this.unselTable,
						ShopBatchSettleFrame.this.selectedDataSet);
			}
		}
	}

	private class SelTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A double click in the selected list moves the rows back to the selectable list.
			if (e.getClickCount() >= 2
					&& ShopBatchSettleFrame.this.selectedDataSet
							.getRowCount() > 0) {
				moveSelectedRows(ShopBatchSettleFrame.this.selTable,
						ShopBatchSettleFrame.this.selectableDataSet);
			}
		}
	}

	/**
	 * Attached to `selectedDataSet`: every row added or deleted there updates the buttons and
	 * counts.
	 */
	private class UnselPrivDataSetEditListener extends EditAdapter {
		public void deleted(DataSet dataSet) {
			ShopBatchSettleFrame.this.refreshButtonStates();
		}

		public void added(DataSet dataSet) {
			ShopBatchSettleFrame.this.refreshButtonStates();
		}
	}

	private class SelPrivDataSetLoadListener implements LoadListener {
		/**
		 * Fires after refresh bulk-loads the selectable list, which may not go through the `added`
		 * edit event.
		 */
		public void dataLoaded(LoadEvent e) {
			ShopBatchSettleFrame.this.refreshButtonStates();
		}
	}

	private class SelPrivDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			ShopBatchSettleFrame.this.refreshButtonStates();
		}
	}

	private class SelPrivDataSetEditListener extends EditAdapter {
		/**
		 * Attached to `selectableDataSet`, so single-row moves out of or into it keep the counts
		 * current.
		 */
		public void added(DataSet dataSet) {
			ShopBatchSettleFrame.this.refreshButtonStates();
		}

		public void deleted(DataSet dataSet) {
			ShopBatchSettleFrame.this.refreshButtonStates();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		/**
		 * Only the first opening starts the load. The worker checks privileges and then fetches
		 * hierarchies. The corrector closes the frame if the load fails, and the resumer callback
		 * also closes it.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!ShopBatchSettleFrame.this.firstOpen) {
				return;
			}

			ShopBatchSettleFrame.this.wireWorker.attachDesktop(ShopBatchSettleFrame.this
					.getTitle(),
					3,
					ShopBatchSettleFrame.this.southPanel, new Component[] {
							ShopBatchSettleFrame.this.centerPanel,
							ShopBatchSettleFrame.this.toolBar });
			ShopBatchSettleFrame.this.wireWorker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							loadShopPrivileges();
							return loadUnitHierarchy();
						}
					});
			ShopBatchSettleFrame.this.wireWorker
					.setHook(new WireWorker.Hook() {
						public void hook(Object result) {
							// The corrector and resumer are cleared as well, so that failures in
							// later refresh or run tasks do not close the frame.
							ShopBatchSettleFrame.this.wireWorker.setHook(null);
							ShopBatchSettleFrame.this.wireWorker
									.setCorrector(null);
							ShopBatchSettleFrame.this.wireWorker.setResumer(null);
							ShopBatchSettleFrame.this.firstOpen = false;
							boolean proceed = true;
							fillUnitHierCombo(result);
							refreshButtonStates();

							// An unauthorized user sees the frame filled briefly, then it fires
							// its own closing event.
							if (authorized && proceed) {
								return;
							}

							// without the privilege the frame closes itself
							ShopBatchSettleFrame.this
									.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					});
			ShopBatchSettleFrame.this.wireWorker
					.setCorrector(new WireWorker.Corrector() {
						public void correct(Throwable error) {
							ShopBatchSettleFrame.this
									.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					});
			ShopBatchSettleFrame.this.wireWorker
					.setResumer(new WireWorker.Resumer() {
						public void resume() {
							ShopBatchSettleFrame.this
									.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					});
			ShopBatchSettleFrame.this.wireWorker.start();
		}

		/**
		 * Interrupts any running task, for instance a batch that stops at its next between-shop
		 * check, then disposes the frame.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			ShopBatchSettleFrame.this.wireWorker.interrupt();
			dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			// Once the frame is closed, the top-level container that held its toolbar is disposed
			// when it is a `Window`.
			Container topAncestor = ShopBatchSettleFrame.this.toolBar
					.getTopLevelAncestor();

			if (topAncestor instanceof Window) {
				((Window) topAncestor).dispose();
			}
		}
	}
}
