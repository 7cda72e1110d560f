/*
 * Provides a shop-picking window that passes a chosen set of shops to the abstract process method.
 * On first open, a background job loads the external system codes into the combo. Choosing a
 * system refreshes the selectable list with that system's shops from the Shop service. The user
 * moves rows between the selectable and selected datasets with the arrow buttons or by
 * double-clicking, or ticks the all-shops box to use the whole selectable list. Opening,
 * refreshing and exchanging all run on the one shared worker, each installing its own work and
 * hook callbacks before starting it, and showStatus recomputes buttons and counts after each
 * change.
 */
package com.jalratro.crosslink.retail.external.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUnitPaDialog;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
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
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Subclasses supply process; the frame only collects the system code and the shop id list and
 * calls process from inside the exchange job.
 */
public abstract class RetailExternalSynchronizeFrame extends FunctionFrame {
	protected JToolBar mainToolBar;
	protected JButton closeButton;
	protected JButton exchangeButton;

	protected JPanel mainPanel;

	protected JPanel optionsPanel;
	protected JComboBox exSysIdCombo;
	protected JLabel exSysIdLabel;
	protected JCheckBox allShopsCheck;
	protected JPanel optionsPaddingPanel;

	protected JPanel shopPanel;

	protected JPanel movePanel;
	protected JButton deselectAllButton;
	protected JButton deselectButton;
	protected JButton selectAllButton;
	protected JButton selectButton;

	/**
	 * Shops chosen for the exchange; opened with insert and delete disabled, which the move
	 * actions lift only for the length of a move.
	 */
	protected StorageDataSet selShopDataSet;
	protected JdbTable selectedTable;
	protected TableScrollPane selectedPane;
	protected JLabel selRowCountLabel;
	protected JLabel selRowCountPromptLabel;
	protected JPanel selFooterPanel;
	protected JPanel selectedPanel;

	/**
	 * Shops of the current external system not yet chosen, filled by refresh; also the source of
	 * ids when the all-shops box is ticked.
	 */
	protected StorageDataSet unselShopDataSet;
	protected TableScrollPane unSelectedPane;
	protected JPanel unselectedPanel;
	protected JdbTable unselectedTable;
	protected JLabel unselRowCountLabel;
	protected JLabel unselRowCountPromptLabel;
	protected JPanel unselFooterPanel;

	protected JPanel progressPanel;

	/**
	 * One worker shared by opening, refresh and exchange; each job replaces the callbacks before
	 * start, and hooks that null the callbacks keep an earlier job's corrector or resumer from
	 * firing for a later job.
	 */
	protected VisibleWireWorker worker = new VisibleWireWorker();
	protected ConditionTree filterTree = new ConditionTree();

	/**
	 * Cleared by the opening hook, so only the first open attaches the worker and loads system
	 * codes.
	 */
	protected boolean firstOpened = true;
	/**
	 * While true, showStatus returns at once and leaves buttons and counts as they are.
	 */
	protected boolean loading = false;

	/**
	 * Of these flags only canView is read here: when false, the opening hook fires event 25550
	 * instead of showing status.
	 */
	protected boolean canView = true;
	protected boolean canInsert = true;
	protected boolean canModify = true;
	protected boolean canDelete = true;

	/**
	 * Bundle name is this package's name plus ".Res"; a missing bundle makes ResourceBundle throw
	 * during class initialisation.
	 */
	protected static ResourceBundle res = ResourceBundle
			.getBundle(RetailExternalSynchronizeFrame.class.getPackage()
					.getName()
					+ ".Res");

	/**
	 * Field initialisers run before the constructor body, so the actions exist when initComponents
	 * binds them to buttons.
	 */
	protected CloseAction closeAction = new CloseAction();
	protected ExchangeAction exchangeAction = new ExchangeAction();
	protected MoveLeftAction moveleftAction = new MoveLeftAction();
	protected MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
	protected MoveRightAction moveRightAction = new MoveRightAction();
	protected MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

	public RetailExternalSynchronizeFrame() {
		super();

		// pack below resets the size to the content's preferred size, so only the 0,0 position of
		// these bounds survives.
		this.setBounds(0, 0, 600, 500);

		// A failure while building components is only printed; the frame is still packed and may
		// be only partly built.
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	private void initComponents() throws Exception {
		this.selShopDataSet = new StorageDataSet();
		this.unselShopDataSet = new StorageDataSet();

		// Both datasets use the same three column models; SHOP_ID is hidden in the tables but is
		// the value exchange reads.
		Column shopIdColumn = new Column();
		shopIdColumn.setModel("SHOP.SHOP_ID");
		shopIdColumn.setVisible(0);
		Column shopCodeColumn = new Column();
		shopCodeColumn.setModel("SHOP.SHOP_CODE");
		shopCodeColumn.setEditable(false);
		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");
		shopNameColumn.setEditable(false);
		// Columns are set before open; insert and delete are then disabled so the table cannot add
		// or drop rows on its own, and the edit listener keeps status in step with moves.
		this.selShopDataSet.setColumns(new Column[] { shopIdColumn,
				shopCodeColumn, shopNameColumn });
		this.selShopDataSet.open();
		this.selShopDataSet.setEnableInsert(false);
		this.selShopDataSet.setEnableDelete(false);
		this.selShopDataSet.addEditListener(new SelShopDataSetEditListener());

		Column unselShopIdColumn = new Column();
		unselShopIdColumn.setModel("SHOP.SHOP_ID");
		unselShopIdColumn.setVisible(0);
		Column unselShopCodeColumn = new Column();
		unselShopCodeColumn.setModel("SHOP.SHOP_CODE");
		Column unselShopNameColumn = new Column();
		unselShopNameColumn.setModel("SHOP.SHOP_NAME");
		this.unselShopDataSet.setColumns(new Column[] { unselShopIdColumn,
				unselShopCodeColumn, unselShopNameColumn });
		this.unselShopDataSet.open();
		// Here the whole dataset is made read-only, whereas the selected set only locks its code
		// and name columns.
		this.unselShopDataSet.setEditable(false);
		this.unselShopDataSet.setEnableInsert(false);
		this.unselShopDataSet.setEnableDelete(false);
		this.unselShopDataSet
				.addEditListener(new UnselShopDataSetEditListener());

		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setIconifiable(true);
		this.setClosable(true);
		// Closing is routed through internalFrameClosing, which interrupts the worker before
		// disposing the frame.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setResizable(true);
		this.setMaximizable(true);
		this.getContentPane().setLayout(new BorderLayout());

		this.mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		this.getContentPane().add(this.mainToolBar, BorderLayout.NORTH);
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Blanking the text after setAction leaves only the action's icon and tooltip on the
		// toolbar button.
		this.closeButton.setText("");
		this.mainToolBar.add(this.closeButton);
		this.mainToolBar.addSeparator();
		this.exchangeButton = new JButton();
		this.exchangeButton.setAction(this.exchangeAction);
		this.exchangeButton.setText("");
		this.mainToolBar.add(this.exchangeButton);

		this.mainPanel = new JPanel();
		this.mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);

		this.optionsPanel = new JPanel();
		this.optionsPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout optionsLayout = new GridBagLayout();
		// Rows 1 and 3 and columns 0, 3 and 6 are 5-pixel spacers; the label, combo and checkbox
		// sit in columns 1, 2 and 4.
		optionsLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		optionsLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.optionsPanel.setLayout(optionsLayout);
		this.mainPanel.add(this.optionsPanel, BorderLayout.NORTH);

		this.exSysIdLabel = new JLabel();
		this.exSysIdLabel.setText(DataModel.getDefault().getLabel("EX_SYS"));
		this.optionsPanel.add(this.exSysIdLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.exSysIdCombo = new JComboBox();
		this.exSysIdCombo.addItemListener(new ExSysComboItemListener());
		// A prototype of twelve 'A' characters fixes the combo's preferred width whatever the
		// description lengths are.
		this.exSysIdCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 12));
		this.optionsPanel.add(this.exSysIdCombo, new GridBagConstraints(2, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.allShopsCheck = new JCheckBox();
		this.allShopsCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("ALL_OF"), new Object[] { DataModel.getDefault()
				.getCaption("SHOP") }));
		this.allShopsCheck
				.addActionListener(new AllShopsCheckActionListener());
		this.optionsPanel.add(this.allShopsCheck, new GridBagConstraints(4, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Starts unticked, matching the shop panel, which is visible at start.
		this.allShopsCheck.setSelected(false);

		this.optionsPaddingPanel = new JPanel();
		// Weightx 1.0 gives this empty panel all spare width, keeping the options packed to the
		// left.
		this.optionsPanel.add(this.optionsPaddingPanel, new GridBagConstraints(
				5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.shopPanel = new JPanel();
		GridBagLayout shopLayout = new GridBagLayout();
		this.shopPanel.setLayout(shopLayout);
		this.mainPanel.add(this.shopPanel, BorderLayout.CENTER);

		this.unselectedPanel = new JPanel();
		this.unselectedPanel.setBorder(new TitledBorder(null, MessageFormat
				.format(DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"),
						new Object[] { DataModel.getDefault().getCaption(
								"SHOP") }), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.unselectedPanel.setLayout(new BorderLayout());
		// Column 0 of the shop panel; with the selected panel in column 2 both have weightx 0.5,
		// so spare width is split evenly around the move buttons in column 1.
		this.shopPanel.add(this.unselectedPanel, new GridBagConstraints(0, 0,
				1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.unSelectedPane = new TableScrollPane();
		this.unselectedPanel.add(this.unSelectedPane, BorderLayout.CENTER);
		this.unselectedTable = new JdbTable();
		this.unselectedTable.setName("unselectedTable");
		this.unselectedTable
				.addMouseListener(new UnselPrivTableMouseListener());
		this.unselectedTable.setDataSet(this.unselShopDataSet);
		// Preferred size is counted in table rows: with a row height of 16 this is 144 by 192
		// pixels; the selected pane uses 10 rows, giving 144 by 160.
		this.unSelectedPane.setPreferredSize(new java.awt.Dimension(
				this.unselectedTable.getRowHeight() * 9, this.unselectedTable
						.getRowHeight() * 12));
		this.unSelectedPane.setViewportView(this.unselectedTable);
		this.unselFooterPanel = new JPanel();
		FlowLayout unselFooterLayout = new FlowLayout();
		unselFooterLayout.setAlignment(FlowLayout.RIGHT);
		this.unselFooterPanel.setLayout(unselFooterLayout);
		this.unselectedPanel.add(this.unselFooterPanel, BorderLayout.SOUTH);
		this.unselRowCountPromptLabel = new JLabel();
		this.unselRowCountPromptLabel.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		this.unselFooterPanel.add(this.unselRowCountPromptLabel);
		this.unselRowCountLabel = new JLabel();
		this.unselRowCountLabel.setText("0");
		this.unselFooterPanel.add(this.unselRowCountLabel);

		this.movePanel = new JPanel();
		GridBagLayout moveLayout = new GridBagLayout();
		// Buttons sit in column 1 at rows 0, 2, 4 and 6 (>, >>, <, <<), with rows 1, 3 and 5 as
		// 5-pixel gaps, so the order of the add calls below does not decide their order on screen.
		moveLayout.columnWidths = new int[] { 5, 0, 5 };
		moveLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		this.movePanel.setLayout(moveLayout);
		this.shopPanel.add(this.movePanel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		this.deselectButton = new JButton();
		this.deselectButton.setAction(this.moveleftAction);
		this.movePanel.add(this.deselectButton, new GridBagConstraints(1, 4, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.deselectAllButton = new JButton();
		this.deselectAllButton.setAction(this.moveAllLeftAction);
		this.movePanel.add(this.deselectAllButton, new GridBagConstraints(1, 6,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.selectButton = new JButton();
		this.selectButton.setAction(this.moveRightAction);
		this.movePanel.add(this.selectButton, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.selectAllButton = new JButton();
		this.selectAllButton.setAction(this.moveAllRightAction);
		this.movePanel.add(this.selectAllButton, new GridBagConstraints(1, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.selectedPanel = new JPanel();
		this.selectedPanel.setBorder(new TitledBorder(null, MessageFormat
				.format(DataModel.getDefault().getCaption("SELECTED_LIST_OF"),
						new Object[] { DataModel.getDefault().getCaption(
								"SHOP") }), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.selectedPanel.setLayout(new BorderLayout());
		// Weighty 0.0 here does not shrink this panel: row 0 takes the selectable panel's 1.0, and
		// fill BOTH stretches both panels to the row height.
		this.shopPanel.add(this.selectedPanel, new GridBagConstraints(2, 0, 1,
				1, 0.5, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.selectedPane = new TableScrollPane();
		this.selectedPanel.add(this.selectedPane, BorderLayout.CENTER);
		this.selectedTable = new JdbTable();
		this.selectedTable.setName("selectedTable");
		this.selectedTable
				.addMouseListener(new SelPrivTableMouseListener());
		this.selectedPane.setPreferredSize(new java.awt.Dimension(
				this.selectedTable.getRowHeight() * 9, this.selectedTable
						.getRowHeight() * 10));
		this.selectedTable.setDataSet(this.selShopDataSet);
		this.selectedPane.setViewportView(this.selectedTable);
		this.selFooterPanel = new JPanel();
		FlowLayout selFooterLayout = new FlowLayout();
		selFooterLayout.setAlignment(FlowLayout.RIGHT);
		this.selFooterPanel.setLayout(selFooterLayout);
		this.selectedPanel.add(this.selFooterPanel, BorderLayout.SOUTH);
		this.selRowCountPromptLabel = new JLabel();
		this.selRowCountPromptLabel.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		this.selFooterPanel.add(this.selRowCountPromptLabel);
		this.selRowCountLabel = new JLabel();
		this.selRowCountLabel.setText("0");
		this.selFooterPanel.add(this.selRowCountLabel);

		// Left empty here; it is handed to worker.attachDesktop on first open.
		this.progressPanel = new JPanel();
		this.progressPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.progressPanel, BorderLayout.SOUTH);
	}

	/**
	 * Runs in the opening hook with the array from prepareData; fills the combo with a blank
	 * entry, then one CodeValue per record from CODE and DESCRIPTION.
	 */
	protected void prepared(Object result) {
		RecordSet[] recordSets = (RecordSet[]) result;
		Vector vector = new Vector();

		vector.add(new CodeValue("", ""));
		for (int i = 0; i < recordSets[0].recordCount(); i++)
			vector.add(new CodeValue(recordSets[0].getRecord(i).getField("CODE")
					.getString(), recordSets[0].getRecord(i).getField(
					"DESCRIPTION").getString()));

		this.exSysIdCombo.setModel(new DefaultComboBoxModel(vector));
		// Index -1 leaves nothing selected, so no SELECTED event fires and no refresh runs until
		// the user picks; picking the blank entry refreshes with an empty code, which skips the
		// server call.
		this.exSysIdCombo.setSelectedIndex(-1);
	}

	/**
	 * Runs in the opening job after checkPrivileges; returns a one-element array that prepared
	 * indexes at 0.
	 */
	protected Object prepareData() throws Exception {
		RecordSet[] sets = new RecordSet[1];
		sets[0] = SysCodeHelper.getRecordSet("EX_SYS_ID");
		return sets;
	}

	/**
	 * Empty here; subclasses may override it, and it runs in the opening job before prepareData.
	 */
	protected void checkPrivileges() throws Exception {
	}

	/**
	 * Recomputes move-button states, both row counts and the exchange action; called after every
	 * add or delete on either dataset and after the all-shops box changes.
	 */
	protected void showStatus() {
		if (this.loading)
			return;

		// Both a non-zero row count and an open dataset are needed to enable > and >>.
		if (this.unselShopDataSet.getRowCount() != 0
				&& this.unselShopDataSet.isOpen()) {
			this.selectButton.setEnabled(true);
			this.selectAllButton.setEnabled(true);
		} else {
			this.selectButton.setEnabled(false);
			this.selectAllButton.setEnabled(false);
		}

		if (this.selShopDataSet.getRowCount() != 0
				&& this.selShopDataSet.isOpen()) {
			this.deselectAllButton.setEnabled(true);
			this.deselectButton.setEnabled(true);
		} else {
			this.deselectAllButton.setEnabled(false);
			this.deselectButton.setEnabled(false);
		}

		this.selRowCountLabel.setText(Integer.toString(this.selShopDataSet
				.getRowCount()));
		this.unselRowCountLabel.setText(Integer.toString(this.unselShopDataSet
				.getRowCount()));

		// && binds tighter than ||, so exchange is enabled with the box unticked and at least one
		// selected shop, or ticked and at least one selectable shop; ticked with 0 selectable and
		// 3 selected gives false.
		boolean canExchange = !this.allShopsCheck.isSelected()
				&& this.selShopDataSet.getRowCount() > 0
				|| this.allShopsCheck.isSelected()
				&& this.unselShopDataSet.getRowCount() > 0;
		this.exchangeAction.setEnabled(canExchange);
	}

	/**
	 * Reloads the selectable list for the system in the combo, on the shared worker.
	 */
	protected void refresh() {
		// Both lists are cleared before the fetch, so shops picked for the previous system are
		// dropped as well.
		this.selShopDataSet.empty();
		this.selShopDataSet.reset();
		this.unselShopDataSet.empty();
		this.unselShopDataSet.reset();

		class RefreshWorker implements WireWorker.Worker {
			public Object work() throws Throwable {
				VariantHolder valueHolder = new VariantHolder();
				VariantHolder messageHolder = new VariantHolder();
				// A fresh Shop stub is made from the default consumer's session inside each
				// refresh job.
				Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Shop.class);

				// Preset to an empty record set, so with no system code the hook still receives a
				// loadable, empty result.
				valueHolder.value = new TransientRecordSet();
				String exSysId = "";
				// A null selection (index -1) and the blank entry both leave the code empty.
				if (RetailExternalSynchronizeFrame.this.exSysIdCombo
						.getSelectedItem() != null)
					exSysId = ((CodeValue) RetailExternalSynchronizeFrame.this.exSysIdCombo
							.getSelectedItem()).code.toString();

				// The filter is EX_SYS_ID = code under an AND root, passed to list under the key
				// "bound".
				ConditionTree tree = new ConditionTree();
				tree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode node = new ConditionLeafNode("EX_SYS_ID", RecordFieldFormat.STRING,
						"=");
				node.setString(exSysId);
				tree.addChildFirst(tree.getRoot(), node);

				HashMap map = new HashMap();
				map.put("bound", tree);
				// Short-circuit: list is called only for a non-empty code, and a false return
				// becomes an exception carrying the service's message.
				if (exSysId.length() != 0
						&& !shop.list(map, valueHolder, messageHolder))
					throw new Exception((String) messageHolder.value);
				return valueHolder.value;
			}
		}
		this.worker.setWorker(new RefreshWorker());

		class RefreshHook implements WireWorker.Hook {
			public void hook(Object result) {
				// All three callbacks are cleared so the next job on the shared worker does not
				// inherit them.
				RetailExternalSynchronizeFrame.this.worker
						.setHook((WireWorker.Hook) null);
				RetailExternalSynchronizeFrame.this.worker
						.setCorrector((WireWorker.Corrector) null);
				RetailExternalSynchronizeFrame.this.worker
						.setResumer((WireWorker.Resumer) null);

				// Only the selectable set is loaded; the selected set stays empty from the start
				// of refresh.
				DataSetHelper.loadFromRecordSet(
						RetailExternalSynchronizeFrame.this.unselShopDataSet,
						(RecordSet) result);

				RetailExternalSynchronizeFrame.this.showStatus();
			}
		}
		this.worker.setHook(new RefreshHook());

		this.worker.start();
	}

	/**
	 * Selects every row of jt, then reuses deleteOne, so << moves the whole selected list into ds.
	 */
	protected void deleteAll(JdbTable jt, DataSet ds) {
		jt.selectAll();
		this.deleteOne(jt, ds);
	}

	/**
	 * Moves the rows selected in jt from the table's dataset into ds; callers must enable insert
	 * on ds and delete on the source first.
	 */
	protected void deleteOne(JdbTable jt, DataSet ds) {
		// With no selection, getSelectedRow is -1 and nothing moves.
		if (jt.getSelectedRow() < 0)
			return;

		DataSet sourceDataSet = jt.getDataSet();
		int[] rows = jt.getSelectedRows();

		DataRow sourceRow = new DataRow(sourceDataSet);
		DataRow targetRow = new DataRow(ds);

		// Copies are made first and the sources remembered by internal row id, then deleted in a
		// second pass; deleting by view index in the first loop would shift later rows, e.g. with
		// rows 1 and 3 selected, removing row 1 would turn the old row 3 into row 2.
		long[] internalRows = new long[rows.length];
		for (int i = 0; i < rows.length; ++i) {
			sourceDataSet.getDataRow(rows[i], sourceRow);
			sourceRow.copyTo(targetRow);

			// addRow followed by post commits each copy to ds at once.
			ds.addRow(targetRow);
			ds.post();
			// The cursor is moved onto the row only to read its internal id.
			sourceDataSet.goToRow(rows[i]);
			internalRows[i] = sourceDataSet.getInternalRow();
		}

		// Internal ids stay valid while earlier rows are deleted, so each goToInternalRow lands on
		// the intended row.
		for (int i = 0; i < internalRows.length; ++i) {
			sourceDataSet.goToInternalRow(internalRows[i]);
			sourceDataSet.deleteRow();
		}
	}

	/**
	 * Selects every row of jt, then reuses selectOne, so >> moves the whole selectable list into
	 * ds.
	 */
	protected void selectAll(JdbTable jt, DataSet ds) {
		jt.selectAll();
		this.selectOne(jt, ds);
	}

	/**
	 * Same two-pass copy-then-delete move as deleteOne, used from the selectable table into the
	 * selected set.
	 */
	protected void selectOne(JdbTable jt, DataSet ds) {
		if (jt.getSelectedRow() < 0)
			return;

		DataSet sourceDataSet = jt.getDataSet();
		int[] rows = jt.getSelectedRows();

		DataRow sourceRow = new DataRow(sourceDataSet);
		DataRow targetRow = new DataRow(ds);

		long[] internalRows = new long[rows.length];
		for (int i = 0; i < rows.length; ++i) {
			sourceDataSet.getDataRow(rows[i], sourceRow);
			sourceRow.copyTo(targetRow);

			ds.addRow(targetRow);
			ds.post();
			sourceDataSet.goToRow(rows[i]);
			internalRows[i] = sourceDataSet.getInternalRow();
		}

		for (int i = 0; i < internalRows.length; ++i) {
			sourceDataSet.goToInternalRow(internalRows[i]);
			sourceDataSet.deleteRow();
		}
	}

	/**
	 * Runs inside the exchange job with the chosen system code (empty when none) and req holding
	 * SHOP_ID_LIST; subclasses perform the transfer here.
	 */
	abstract protected void process(String exSysId, HashMap<String, Object> req)
			throws Exception;

	protected class ExchangeAction extends AbstractAction {
		ExchangeAction() {
			super(DataModel.getDefault().getCaption("EXCHANGE"), (Icon) null);
			// The icon is loaded only outside design time, through SysUnitPaDialog's class loader;
			// the tooltip is set in both cases.
			if (!Beans.isDesignTime())
				this
						.putValue(
								"SmallIcon",
								new ImageIcon(
										SysUnitPaDialog.class
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/run.png")));
			this
					.putValue("ShortDescription", DataModel.getDefault()
							.getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent ev) {
			RetailExternalSynchronizeFrame.this.worker
					.setWorker(new WireWorker.Worker() {
						public Object work() throws Throwable {
							HashMap req = new HashMap();

							StringBuffer sb = new StringBuffer();
							// With the box ticked, ids come from the selectable list, otherwise
							// from the selected list; ids are joined with ';', so 101 and 205 give
							// "101;205", and an empty list gives an empty string.
							if (RetailExternalSynchronizeFrame.this.allShopsCheck
									.isSelected()) {
								for (int i = 0; i < RetailExternalSynchronizeFrame.this.unselShopDataSet
										.rowCount(); i++) {
									// goToRow moves the dataset cursor so getBigDecimal reads row
									// i.
									RetailExternalSynchronizeFrame.this.unselShopDataSet
											.goToRow(i);
									if (sb.length() > 0)
										sb.append(';');
									sb.append(RetailExternalSynchronizeFrame.this.unselShopDataSet
											.getBigDecimal("SHOP_ID"));
								}
							} else {
								for (int i = 0; i < RetailExternalSynchronizeFrame.this.selShopDataSet
										.rowCount(); i++) {
									RetailExternalSynchronizeFrame.this.selShopDataSet
											.goToRow(i);
									if (sb.length() > 0)
										sb.append(';');
									sb.append(RetailExternalSynchronizeFrame.this.selShopDataSet
											.getBigDecimal("SHOP_ID"));
								}
							}
							req.put("SHOP_ID_LIST", sb.toString());

							// The code is read again here, so the system selected when the job
							// runs is the one passed to process.
							String exSysId = "";
							if (RetailExternalSynchronizeFrame.this.exSysIdCombo
									.getSelectedItem() != null)
								exSysId = ((CodeValue) RetailExternalSynchronizeFrame.this.exSysIdCombo
										.getSelectedItem()).code.toString();

							RetailExternalSynchronizeFrame.this.process(
									exSysId, req);

							return null;
						}
					});
			RetailExternalSynchronizeFrame.this.worker
					.setHook(new WireWorker.Hook() {
						public void hook(Object result) {
							RetailExternalSynchronizeFrame.this.worker
									.setHook((WireWorker.Hook) null);
							// After processing, the selected set's changes are merged, a done
							// message is shown, and << is clicked so the chosen shops return to
							// the selectable list.
							RetailExternalSynchronizeFrame.this.selShopDataSet
									.mergeChanges(false);
							JOptionPane
									.showMessageDialog(
											RetailExternalSynchronizeFrame.this,
											DataModel.getDefault().getSentence(
													"MSG_DONE"),
											RetailExternalSynchronizeFrame.this
													.getTitle(), JOptionPane.INFORMATION_MESSAGE);
							RetailExternalSynchronizeFrame.this.deselectAllButton
									.doClick();
						}
					});

			// If a job is still running, this exchange is not started.
			if (!RetailExternalSynchronizeFrame.this.worker.isIdle())
				return;

			RetailExternalSynchronizeFrame.this.worker.start();
		}
	}

	/**
	 * Drives the frame's lifecycle: the first open loads data on the worker, closing interrupts
	 * the worker and disposes the frame.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosed(InternalFrameEvent ev) {
			// When the toolbar's top-level ancestor is a Window, that window is disposed as well.
			Container topContainer = RetailExternalSynchronizeFrame.this.mainToolBar
					.getTopLevelAncestor();
			if (topContainer instanceof Window)
				((Window) topContainer).dispose();
		}

		public void internalFrameClosing(InternalFrameEvent ev) {
			RetailExternalSynchronizeFrame.this.worker
					.interrupt();
			RetailExternalSynchronizeFrame.this.dispose();
		}

		public void internalFrameOpened(InternalFrameEvent ev) {
			// Later opens do nothing, so attachDesktop and the code load happen only once.
			if (!RetailExternalSynchronizeFrame.this.firstOpened)
				return;

			RetailExternalSynchronizeFrame.this.worker
					.attachDesktop(
							RetailExternalSynchronizeFrame.this.getTitle(),
							3,
							RetailExternalSynchronizeFrame.this.progressPanel,
							new Component[] { RetailExternalSynchronizeFrame.this.mainToolBar,
									RetailExternalSynchronizeFrame.this.mainPanel });

			// Callbacks are installed before start; each one clears all three, so later jobs on
			// the shared worker start with none set.
			RetailExternalSynchronizeFrame.this.worker
					.setHook(new WireWorker.Hook() {
						public void hook(Object result) {
							RetailExternalSynchronizeFrame.this.worker
									.setHook((WireWorker.Hook) null);
							RetailExternalSynchronizeFrame.this.worker
									.setCorrector((WireWorker.Corrector) null);
							RetailExternalSynchronizeFrame.this.worker
									.setResumer((WireWorker.Resumer) null);

							// Cleared whether prepared succeeds or not, so a failed first load is
							// not retried on a later open.
							RetailExternalSynchronizeFrame.this.firstOpened = false;
							boolean success = true;

							try {
								RetailExternalSynchronizeFrame.this.prepared(result);
							} catch (Exception e) {
								success = false;

								JOptionPane.showMessageDialog(
										RetailExternalSynchronizeFrame.this,
										ExceptionFormat.format(e),
										RetailExternalSynchronizeFrame.this
												.getTitle(), JOptionPane.ERROR_MESSAGE);
							}

							// Without view rights, or if prepared threw, the frame fires event
							// 25550, the same event the Close action fires; otherwise buttons and
							// counts are set.
							if (!RetailExternalSynchronizeFrame.this.canView
									|| !success)
								RetailExternalSynchronizeFrame.this
										.fireInternalFrameEvent(25550);
							else
								RetailExternalSynchronizeFrame.this
										.showStatus();
						}
					});
			// The corrector and resumer paths also clear all callbacks and then fire event 25550.
			RetailExternalSynchronizeFrame.this.worker
					.setCorrector(new WireWorker.Corrector() {
						public void correct(Throwable t) {
							RetailExternalSynchronizeFrame.this.worker
									.setHook((WireWorker.Hook) null);
							RetailExternalSynchronizeFrame.this.worker
									.setCorrector((WireWorker.Corrector) null);
							RetailExternalSynchronizeFrame.this.worker
									.setResumer((WireWorker.Resumer) null);

							RetailExternalSynchronizeFrame.this.fireInternalFrameEvent(25550);
						}
					});
			RetailExternalSynchronizeFrame.this.worker
					.setResumer(new WireWorker.Resumer() {
						public void resume() {
							RetailExternalSynchronizeFrame.this.worker
									.setHook((WireWorker.Hook) null);
							RetailExternalSynchronizeFrame.this.worker
									.setCorrector((WireWorker.Corrector) null);
							RetailExternalSynchronizeFrame.this.worker
									.setResumer((WireWorker.Resumer) null);

							RetailExternalSynchronizeFrame.this.fireInternalFrameEvent(25550);
						}
					});
			RetailExternalSynchronizeFrame.this.worker
					.setWorker(new WireWorker.Worker() {
						// Privileges are checked before the codes load; the array returned here
						// reaches the hook as result, which prepared casts back to RecordSet[].
						public Object work() throws Throwable {
							RetailExternalSynchronizeFrame.this
									.checkPrivileges();
							return RetailExternalSynchronizeFrame.this
									.prepareData();
						}
					});

			RetailExternalSynchronizeFrame.this.worker.start();
		}
	}

	/**
	 * Fires event 25550 instead of calling dispose directly.
	 */
	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), (Icon) null);
			if (!Beans.isDesignTime())
				this
						.putValue(
								"SmallIcon",
								new ImageIcon(
										this.getClass().getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/close.png")));
			this
					.putValue("ShortDescription", DataModel.getDefault()
							.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent ev) {
			RetailExternalSynchronizeFrame.this.fireInternalFrameEvent(25550);
		}
	}

	private class MoveLeftAction extends AbstractAction {

		MoveLeftAction() {
			super("<", (Icon) null);
		}

		/**
		 * Acts only when the event comes from the < button; the double-click listener on the
		 * selected table also reaches it through deselectButton.doClick.
		 */
		public void actionPerformed(ActionEvent ev) {
			if (ev.getSource().equals(RetailExternalSynchronizeFrame.this.deselectButton))
				try {
					// Insert and delete are opened only for the move and closed again in finally,
					// so even a failed move leaves both datasets locked.
					RetailExternalSynchronizeFrame.this.unselShopDataSet
							.setEnableInsert(true);
					RetailExternalSynchronizeFrame.this.selShopDataSet
							.setEnableDelete(true);
					deleteOne(RetailExternalSynchronizeFrame.this.selectedTable,
							RetailExternalSynchronizeFrame.this.unselShopDataSet);
				} finally {
					RetailExternalSynchronizeFrame.this.unselShopDataSet
							.setEnableInsert(false);
					RetailExternalSynchronizeFrame.this.selShopDataSet
							.setEnableDelete(false);
				}
		}
	}

	private class MoveAllLeftAction extends AbstractAction {

		MoveAllLeftAction() {
			super("<<", (Icon) null);
		}

		/**
		 * Unlike the other move actions it has no source check; it is also triggered by the
		 * all-shops box and after an exchange.
		 */
		public void actionPerformed(ActionEvent ev) {
			try {
				RetailExternalSynchronizeFrame.this.unselShopDataSet
						.setEnableInsert(true);
				RetailExternalSynchronizeFrame.this.selShopDataSet
						.setEnableDelete(true);
				deleteAll(RetailExternalSynchronizeFrame.this.selectedTable,
						RetailExternalSynchronizeFrame.this.unselShopDataSet);
			} finally {
				RetailExternalSynchronizeFrame.this.unselShopDataSet
						.setEnableInsert(false);
				RetailExternalSynchronizeFrame.this.selShopDataSet
						.setEnableDelete(false);
			}
		}
	}

	private class MoveRightAction extends AbstractAction {

		MoveRightAction() {
			super(">", (Icon) null);
		}

		public void actionPerformed(ActionEvent ev) {
			// Acts only for the > button, which double-clicks on the selectable table also press
			// through doClick.
			if (ev.getSource().equals(RetailExternalSynchronizeFrame.this.selectButton))
				try {
					RetailExternalSynchronizeFrame.this.selShopDataSet
							.setEnableInsert(true);
					RetailExternalSynchronizeFrame.this.unselShopDataSet
							.setEnableDelete(true);
					selectOne(RetailExternalSynchronizeFrame.this.unselectedTable,
							RetailExternalSynchronizeFrame.this.selShopDataSet);
				} finally {
					RetailExternalSynchronizeFrame.this.selShopDataSet
							.setEnableInsert(false);
					RetailExternalSynchronizeFrame.this.unselShopDataSet
							.setEnableDelete(false);
				}
		}
	}

	private class MoveAllRightAction extends AbstractAction {

		MoveAllRightAction() {
			super(">>", (Icon) null);
		}

		public void actionPerformed(ActionEvent ev) {
			// Acts only when the >> button is the event source.
			if (ev.getSource().equals(RetailExternalSynchronizeFrame.this.selectAllButton))
				try {
					RetailExternalSynchronizeFrame.this.selShopDataSet
							.setEnableInsert(true);
					RetailExternalSynchronizeFrame.this.unselShopDataSet
							.setEnableDelete(true);
					selectAll(RetailExternalSynchronizeFrame.this.unselectedTable,
							RetailExternalSynchronizeFrame.this.selShopDataSet);
				} finally {
					RetailExternalSynchronizeFrame.this.selShopDataSet
							.setEnableInsert(false);
					RetailExternalSynchronizeFrame.this.unselShopDataSet
							.setEnableDelete(false);
				}
		}
	}

	/**
	 * Each row added or deleted, as every move does one by one, refreshes buttons and counts.
	 */
	private class SelShopDataSetEditListener extends EditAdapter {
		public void added(DataSet dataSet) {
			RetailExternalSynchronizeFrame.this.showStatus();
		}

		public void deleted(DataSet dataSet) {
			RetailExternalSynchronizeFrame.this.showStatus();
		}
	}

	private class UnselShopDataSetEditListener extends EditAdapter {
		public void added(DataSet dataSet) {
			RetailExternalSynchronizeFrame.this.showStatus();
		}

		public void deleted(DataSet dataSet) {
			RetailExternalSynchronizeFrame.this.showStatus();
		}
	}

	private class SelPrivTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent ev) {
			// A double-click (count 2 or more) moves the current selection back, but only while <
			// is enabled.
			if (ev.getClickCount() >= 2
					&& RetailExternalSynchronizeFrame.this.deselectButton.isEnabled())
				RetailExternalSynchronizeFrame.this.deselectButton
						.doClick();
		}
	}

	private class UnselPrivTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent ev) {
			// A double-click moves the current selection into the selected list, but only while >
			// is enabled.
			if (ev.getClickCount() >= 2
					&& RetailExternalSynchronizeFrame.this.selectButton.isEnabled())
				RetailExternalSynchronizeFrame.this.selectButton.doClick();
		}
	}

	private class AllShopsCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			// Ticking hides the lists and sends every selected shop back with <<, so exchange then
			// uses the full selectable list; unticking only shows the lists again.
			if (RetailExternalSynchronizeFrame.this.allShopsCheck.isSelected()) {
				RetailExternalSynchronizeFrame.this.shopPanel.setVisible(false);
				RetailExternalSynchronizeFrame.this.deselectAllButton.doClick();
			} else
				RetailExternalSynchronizeFrame.this.shopPanel.setVisible(true);

			RetailExternalSynchronizeFrame.this.showStatus();
		}
	}

	private class ExSysComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent ev) {
			// 1 is ItemEvent.SELECTED, so only the newly chosen item triggers refresh, not the
			// deselection of the old one.
			if (ev.getStateChange() == 1) {
				RetailExternalSynchronizeFrame.this.refresh();
			}
		}
	}
}
