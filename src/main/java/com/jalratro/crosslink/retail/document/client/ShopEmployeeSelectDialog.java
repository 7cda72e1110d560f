/*
 * Shows a modal list of one shop's employees, fetched from a remote ShopSeller service, and
 * returns the rows the user picks. The static select methods build the dialog on the best owner
 * window they can find, copy the bound condition tree, set the selection mode and keypad
 * visibility, then block in setVisible until an action disposes the dialog. Refreshing runs the
 * remote list call on the VisibleWireWorker, and a hook loads the returned record set into the
 * read-only StorageDataSet behind the JdbTable. updateActions then enables Select and Mark All
 * from the table and data set state, and SelectAction fills the result field that select returns.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Shop employee select dialog
 * 店铺员工选择对话框
 */
public class ShopEmployeeSelectDialog extends JDialog {
	/**
	 * The actions are created as fields so that init can bind them to hot keys and buildComponents
	 * to buttons; each constructor reads its caption from DataModel.
	 */
	private RefreshAction refreshAction = new RefreshAction();
	private SelectAction selectAction = new SelectAction();
	private CancelAction cancelAction = new CancelAction();
	private MarkAllAction markAllAction = new MarkAllAction();
	/**
	 * Read-only local store shown by the table; each refresh empties and reloads it, and
	 * buildComponents fixes its column order.
	 */
	private StorageDataSet dataSet;
	private JdbTable table;
	private TableScrollPane tableScrollPane;
	private JPanel filler;
	private JButton markAllButton;
	private JButton cancelButton;
	private JButton refreshButton;
	private JButton selectButton;
	private JPanel tablePanel;
	private JPanel southPanel;
	private JPanel buttonPanel;
	private JPanel centerPanel;
	private KeypadPanel keypadPanel;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Stays Global.UNKNOWN_ID until select assigns the caller's shop.
	 */
	private BigDecimal shopId = Global.UNKNOWN_ID;
	/**
	 * select fills this tree from the marshalled form of the caller's tree, so it is a separate
	 * object from the one passed in; it becomes the "bound" parameter of every refresh.
	 */
	private ConditionTree boundTree = new ConditionTree();
	/**
	 * Null until SelectAction builds it; select resets it and returns it after the modal wait.
	 */
	private RecordSet result = null;
	private boolean multiSelect = false;
	private boolean refreshOnOpen = false;
	/**
	 * Ends up true only when select's param asks for the keypad and keypadFormula is non-empty.
	 */
	private boolean keypadEnabled = false;
	private String keypadFormula;
	/**
	 * 构造对话框
	 */
	public ShopEmployeeSelectDialog() {
		super();
		init();
	}
	/**
	 * 构造对话框
	 * @param owner 父对话框 
	 */
	public ShopEmployeeSelectDialog(Dialog owner) {
		super(owner);
		init();
	}
	/**
	 * 构造对话框
	 * @param owner　父窗体
	 */
	public ShopEmployeeSelectDialog(Frame owner) {
		super(owner);
		init();
	}
	/**
	 * buildComponents must run first because keypadPanel, table and the panels used below are
	 * created there.
	 */
	private void init() {
	    setBounds(0, 0, 600, 400);
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty formula keeps the keypad hidden later, in select.
		keypadFormula = SysParameterHelper.getValue("SHOP_EMPLOYEE_SELECT_KEYPAD_FORMULA");
		keypadPanel.build(keypadFormula);
		keypadPanel.setVisible(false);

		// pack replaces the 600 by 400 size from setBounds with the layout's preferred size.
		pack();
		
		// Hot keys are given as NAME=KEY pairs separated by semicolons
		String hotKeysExpr = SysParameterHelper
				.getValue("SHOP_EMPLOYEE_SELECT_HOT_KEYS");
		// The dialog-specific parameter wins; the shared DEFAULT_HOT_KEYS is read only when it is
		// empty.
		if (hotKeysExpr.length() == 0) {
			hotKeysExpr = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		}
		HashMap<String, String> hotKeysMap = new HashMap<String, String>();
		if (hotKeysExpr.length() > 0) {
			for (String keyPair : hotKeysExpr.split(";")) {
				// A pair is kept only when it contains '=' and does not end with it, and it is
				// split at the first '='. For example, "SL=F5;ES=;RF" maps SL to F5 and drops ES
				// and RF.
				if (keyPair.length() != 0 && keyPair.indexOf('=') >= 0
						&& keyPair.indexOf('=') != keyPair.length() - 1) {
					int idx = keyPair.indexOf('=');
					hotKeysMap.put(keyPair.substring(0, idx),
							keyPair.substring(idx + 1));
				}
			}
		}

		// The three arrays are parallel by index: SL is select on F9, ES is cancel on ESC, RF is
		// refresh on CTRL+R and MA is mark all on CTRL+A.
		String[] actionNames = new String[] { "SL", "ES", "RF", "MA" };
		String[] defaultHotKeys = new String[] { "F9", "ESC", "CTRL+R",
				"CTRL+A" };
		Action[] actions = new Action[] { selectAction, cancelAction,
				refreshAction, markAllAction };
		// Keys go into both the content pane maps and the table's own maps so that, while the
		// table has focus, they resolve to these actions rather than to bindings the table already
		// defines.
		InputMap parentRootIm = ((JComponent) getContentPane())
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap parentRootAm = ((JComponent) getContentPane()).getActionMap();
		InputMap tableIm = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap tableAm = table.getActionMap();
		for (int i = 0; i < actionNames.length; i++) {
			String actionName = actionNames[i];
			String hotKey = hotKeysMap.get(actionName);
			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(hotKey);
			// If a name has a configured entry that buildKeyStroke cannot turn into a keystroke,
			// that action is left without a hot key. Only a name absent from the map falls back to
			// its default key.
			if (ks == null) {
				if (hotKey != null) {
					continue;
				}
				ks = KeyStrokeHelper.buildKeyStroke(defaultHotKeys[i]);
			}
			parentRootIm.put(ks, actionName);
			tableIm.put(ks, actionName);
			parentRootAm.put(actionName, actions[i]);
			tableAm.put(actionName, actions[i]);
		}

		final String helpKey = getClass().getName();
		HelpManager.getDefault().registerHelpKey(getRootPane(), helpKey);		
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The worker is attached when the window opens, using the dialog title and the
				// south panel. The corrector and the resumer both re-evaluate the actions after a
				// request fails or resumes.
				wireWorker.attachDesktop(getTitle(), 3, southPanel,
						new Component[] { centerPanel,
						buttonPanel });
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable e) {
						updateActions();
					}

				});
				wireWorker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						updateActions();
					}
				});
				// select sets refreshOnOpen before setVisible. invokeLater defers the refresh
				// until the open event is finished, and the refresh hook calls updateActions
				// itself, which is why only the other branch calls it here.
				if (refreshOnOpen) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(
									refreshAction, 0,
									(String) refreshAction
											.getValue(AbstractAction.ACTION_COMMAND_KEY)));
						}
					});
				} else {
					updateActions();
				}
			}
		});
		
	}
	
	/**
	 * Select needs at least one selected table row. Mark All needs multi-select mode and at least
	 * one loaded row.
	 */
	private void updateActions() {
		boolean selectEnabled = table.getSelectedRowCount() > 0;
		boolean markAllEnabled = multiSelect && dataSet.getRowCount() > 0;
		selectAction.setEnabled(selectEnabled);
		markAllAction.setEnabled(markAllEnabled);
	}
	/**
	 * 打开对话框
	 * @param parent 父组件
	 * @param shopId 店铺ID
	 * @param boundTree 条件树
	 * @param multiSelect 是否多选
	 * @param refreshOnOpen 在打开对话框时是否刷新
	 * @return 选中的记录集
	 */
	public static RecordSet select(Component parent, BigDecimal shopId,
			ConditionTree boundTree, boolean multiSelect, boolean refreshOnOpen) {
		// Passes a null param, so the keypad stays off.
		return select(parent, null, shopId, boundTree, multiSelect,
				refreshOnOpen);
	}
	
	public static RecordSet select(Component parent,
			HashMap<String, Object> param, BigDecimal shopId,
			ConditionTree boundTree, boolean multiSelect, boolean refreshOnOpen) {
		// A Dialog or Frame parent becomes the owner directly; any other component is resolved
		// through its containers.
		ShopEmployeeSelectDialog result;
		if (parent instanceof Dialog) {
			result = new ShopEmployeeSelectDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			result = new ShopEmployeeSelectDialog((Frame) parent);
		} else {
			// parent is dereferenced here, so it must be non-null. The loop climbs to the first
			// Dialog or Frame ancestor, and if there is none the dialog has no owner.
			Container maybeDialog = parent.getParent();
			while (maybeDialog != null && !(maybeDialog instanceof Dialog)
					&& !(maybeDialog instanceof Frame)) {
				maybeDialog = maybeDialog.getParent();
			}
			if (maybeDialog != null) {
				if (maybeDialog instanceof Dialog) {
					result = new ShopEmployeeSelectDialog((Dialog) maybeDialog);
				} else {
					result = new ShopEmployeeSelectDialog((Frame) maybeDialog);
				}
			} else {
				result = new ShopEmployeeSelectDialog();
			}
		}
		result.setLocationRelativeTo(parent);
		if (boundTree != null) {
			result.boundTree.unmarshal(boundTree.marshal());
		}

		result.shopId = shopId;
		result.multiSelect = multiSelect;
		// Single selection limits SelectAction to one row; multiple intervals allow any mix of
		// rows.
		if (multiSelect) {
			result.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			result.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		// KEYPAD_ENABLED must hold a Boolean; a missing entry means false, and a null param leaves
		// the default false.
		if (param != null) {
			Boolean p = (Boolean) param.get("KEYPAD_ENABLED");
			result.keypadEnabled = p != null ? p.booleanValue() : false;
		}

		// The keypad replaces the button panel only when a formula exists; otherwise keypadEnabled
		// is reset, so the field always matches what is shown.
		if (result.keypadEnabled && result.keypadFormula.length() > 0) {
			result.buttonPanel.setVisible(false);
			result.keypadPanel.setVisible(true);
		} else {
			result.keypadEnabled = false;
			result.buttonPanel.setVisible(true);
			result.keypadPanel.setVisible(false);
		}

		// Packs again because the visible east panel may have changed.
		result.pack();

		result.result = null;
		result.refreshOnOpen = refreshOnOpen;
		result.setVisible(true);
		// The dialog is modal, so setVisible blocks until SelectAction, CancelAction or the window's
		// close button disposes it; result stays null on cancel or window close and holds the
		// chosen rows only after SelectAction.
		return result.result;
	}
	/**
	 * Columns are EMPL_ID (hidden), EMPL_NUM, EMPL_CODE, EMPL_NAME, MIN_RT_DISC_RATE (hidden) and
	 * SMPD_CODE. The data set is opened before the table is bound to it.
	 */
	private void buildComponents() throws Exception {
		dataSet = new StorageDataSet();
		dataSet.setReadOnly(true);
		Column column4 = new Column();
		column4.setModel("EMPLOYEE.EMPL_ID");
		column4.setVisible(0);
		Column column1 = new Column();
		column1.setModel("EMPLOYEE.EMPL_NUM");
		Column column2 = new Column();
		column2.setModel("EMPLOYEE.EMPL_CODE");
		Column column3 = new Column();
		column3.setModel("EMPLOYEE.EMPL_NAME");
		Column column5 = new Column();
		column5.setModel("SHOP_EMP.MIN_RT_DISC_RATE");
		column5.setVisible(0);
		Column column6 = new Column();
		column6.setModel("SHOP_EMP.SMPD_CODE");
		dataSet.setColumns(new Column[] {column4, column1, column2, column3, column5, column6});
		dataSet.open();

		// Modality makes setVisible block inside select, and DISPOSE_ON_CLOSE makes closing the
		// window end the wait with result still null.
		this.setModal(true);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), DataModel.getDefault().getCaption("SHOP_EMP")));
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);
		tablePanel = new JPanel();
		tablePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		tablePanel.setLayout(new BorderLayout());
		centerPanel.add(tablePanel, BorderLayout.CENTER);
		tableScrollPane = new TableScrollPane();
		tablePanel.add(tableScrollPane, BorderLayout.CENTER);
		table = new JdbTable();
		table.setName("listTable");
		table.addMouseListener(new ListTableMouseListener());
		table.setEditable(false);
		table.setDataSet(dataSet); 
		// Fifteen row heights in each direction, so the size follows the table's row height.
		tableScrollPane.setPreferredSize(new Dimension(table.getRowHeight() * 15, table.getRowHeight() * 15));

		tableScrollPane.setViewportView(table);
		JPanel eastPanel = new JPanel();
		eastPanel.setLayout(new BorderLayout());
		this.getContentPane().add(eastPanel, BorderLayout.EAST);
		buttonPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		// The outer 5-pixel columns and rows act as margins; the buttons sit on rows 1, 3 and 5.
		gridBagLayout2.columnWidths = new int[] {5, 0, 5};
		gridBagLayout2.rowHeights = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5};
		buttonPanel.setLayout(gridBagLayout2);
		eastPanel.add(buttonPanel, BorderLayout.CENTER);
		selectButton = new JButton();
		selectButton.setAction(selectAction);
		buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		buttonPanel.add(refreshButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		filler = new JPanel();
		// The filler has the only vertical weight (1.0), so it takes the spare height and pushes
		// Mark All to the bottom on row 7.
		buttonPanel.add(filler, new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
				0, 0, 0), 0, 0));
		markAllButton = new JButton();
		markAllButton.setAction(markAllAction);
		buttonPanel.add(markAllButton, new GridBagConstraints(1, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Placed east of the button panel and hidden until select decides the keypad is enabled.
		keypadPanel = new KeypadPanel();
		keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), 0, 0, null, null));
		eastPanel.add(keypadPanel, BorderLayout.EAST);
		// Stays empty here and is handed to wireWorker.attachDesktop when the window opens.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);
	}
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
		}
		public void actionPerformed(ActionEvent e) {
			// Ignores the request while an earlier request is still running.
			if (!wireWorker.isIdle()) {
				return;
			}
			// Emptying before the request clears the old rows while the new ones load.
			dataSet.empty();
			class RefreshWorker implements WireWorker.Worker {
				/**
				 * Runs on the worker with an empty filter and sort plus the bound tree. A false
				 * return turns the service message into a RemoteException, which reaches the
				 * corrector; a true return yields the record set filled into record.value.
				 */
				public Object work() throws Throwable {
					ConditionTree filter = new ConditionTree();
					SortList sort = new SortList();
					HashMap param = new HashMap();
					param.put("bound", boundTree);
					param.put("filter", filter);
					param.put("sort", sort);
					VariantHolder record = new VariantHolder();
					record.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
				    ShopSeller business = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ShopSeller.class);
					if (!business.list(shopId,
							param, record, message)) {
						throw new RemoteException((String) message.value);
					} else {
						return record.value;
					}
				}
			}
			wireWorker.setWorker(new RefreshWorker());
			class RefreshHook implements WireWorker.Hook {
				public void hook(Object data) {
					// The hook unregisters itself, then loads the rows and moves to the first one
					// when any exist so that the table has a current row.
					wireWorker.setHook(null);
					RecordSet recordSet = (RecordSet) data;
					DataSetHelper.loadFromRecordSet(dataSet, recordSet, true,
							null);
					if (!dataSet.isEmpty()) {
						dataSet.first();
					}
					updateActions();
				}
			}
			wireWorker.setHook(new RefreshHook());
			wireWorker.start();
		}
	}
	
	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}
		public void actionPerformed(ActionEvent e) {
			// With no row selected, the dialog stays open and result is left unchanged.
			if (table.getSelectedRow() < 0) {
				return;
			}
			// The RecordFormat is built from the data set's metadata, so each result record
			// carries every column, including the hidden ID and rate.
			RecordFormat recordFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(dataSet, recordFormat);
			result = new RecordSet(recordFormat);
			result.setTrace(false);
			DataRow row = new DataRow(dataSet);
			// Rows are appended in the order getSelectedRows returns them, and each table index is
			// used directly as the data set row index.
			for (int i : table.getSelectedRows()) {
				table.getDataSet().getDataRow(i, row);
				Record record = new Record(recordFormat);
				DataSetHelper.saveRowToRecord(row, record);
				result.append(record);
			}
			// dispose ends the modal wait in select, which then returns the filled result.
			dispose();
		}
	}
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}
	private class MarkAllAction extends AbstractAction {
		MarkAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}
		public void actionPerformed(ActionEvent e) {
			// This is only reachable when updateActions has enabled it, which requires
			// multi-select mode.
			table.selectAll();
		}
	}
	private class ListTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double-click acts as Select only while the Select button is enabled, that is,
			// while a row is selected.
			if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
				selectButton.doClick();
			}
		}
	}
}
