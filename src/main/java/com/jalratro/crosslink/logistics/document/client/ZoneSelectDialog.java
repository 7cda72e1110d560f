/*
 * Shows a modal dialog for filtering, listing and picking warehouse zones, and returns the picked
 * rows as a RecordSet. The static select method builds the dialog under the nearest owning window
 * and copies in the warehouse id, bound condition and selection mode. It then blocks in setVisible
 * until the dialog is disposed. Refresh sends the bound condition and the user's filter tree to a
 * remote Zone.list call through wireWorker, and the worker's hook loads the result into the
 * read-only zoneDataSet shown by listTable. Select copies the highlighted rows into
 * selectedRecords before disposing, while Cancel disposes without touching it. updateActionStates
 * recomputes button enablement after each load, search, failure or resume.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.Zone;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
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
import java.util.Map;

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
 * Used through select, which sets the per-call fields before showing the dialog; the constructors
 * only build the widgets, data set and key bindings.
 */
public class ZoneSelectDialog extends JDialog {

	private JPanel listPanel;
	private DataSetFilterPanel filterPanel;
	private JdbTable listTable;
	private TableScrollPane tableScrollPane;
	private JPanel southPanel;
	private JPanel buttonPanel;
	private JPanel centerPanel;
	private JButton findNextButton;
	private JButton findButton;
	private JPanel spacerPanel;
	private JButton markAllButton;
	private JButton cancelButton;
	private JButton selectButton;

	// Begin declaring variables

	private StorageDataSet zoneDataSet;

	/**
	 * Runs the remote list call; it is attached to the window and given its corrector and resumer
	 * only in windowOpened.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Passed as the first argument to Zone.list on every refresh; select overwrites this default.
	 */
	private BigDecimal warehouseId = Global.UNKNOWN_ID;

	/**
	 * Sent as the "bound" criterion next to the user's filter on every refresh; select fills it by
	 * a marshal/unmarshal round trip of the caller's tree.
	 */
	private ConditionTree boundCondition = new ConditionTree();

	/**
	 * Result handed back by select; it stays null unless SelectAction ran before the dialog
	 * closed.
	 */
	private RecordSet selectedRecords = null;

	/**
	 * Chooses the table's selection mode in select and is required for Mark all to be enabled.
	 */
	private boolean multiSelect = false;

	/**
	 * When true, windowOpened starts a refresh instead of only setting the initial button states.
	 */
	private boolean refreshOnOpen = false;

	/**
	 * Column and value of the last successful Find dialog entry; a non-null value is what enables
	 * Find next.
	 */
	private DataRow findRow = null;

	// End declaring variables

	// Begin declaring actions

	private RefreshAction refreshAction = new RefreshAction();

	private SelectAction selectAction = new SelectAction();

	private CancelAction cancelAction = new CancelAction();

	private MarkAllAction markAllAction = new MarkAllAction();

	private FindAction findAction = new FindAction();

	private FindNextAction findNextAction = new FindNextAction();

	// End declaring actions

	public ZoneSelectDialog() {
		initialize();
	}

	public ZoneSelectDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public ZoneSelectDialog(Frame owner) {
		super(owner);
		initialize();
	}

	private void initialize() {
		setBounds(0, 0, 600, 600);
		buildComponents();

		// The config key is the class name with slashes plus "#" and the panel name, e.g.
		// "com/jalratro/crosslink/logistics/document/client/ZoneSelectDialog#filterPanel", so
		// saved filter settings are kept per dialog.
		filterPanel.loadConfig(zoneDataSet, ZoneSelectDialog.class.getName().replace('.', '/') + "#"
				+ filterPanel.getName());
		// Only a visible refresh button is bound to RefreshAction and made the default button, so
		// Enter in the filter fields runs the query.
		if (filterPanel.getRefreshButton().isVisible()) {
			filterPanel.getRefreshButton().setAction(refreshAction);
			getRootPane().setDefaultButton(filterPanel.getRefreshButton());
		}

		// pack resizes the window to its preferred layout size, replacing the 600x600 bounds set
		// above.
		pack();

		// DEFAULT_HOT_KEYS holds semicolon-separated NAME=KEY entries, e.g. "SL=F5;ES=ESC" maps SL
		// to F5. Entries that are empty, lack '=' or end in '=' are skipped, the split is at the
		// first '=', and a repeated name keeps its last value.
		String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		Map<String, String> defaultHotKeyMap = new HashMap<String, String>();
		if (defaultHotKeys.length() > 0)
			for (String str : defaultHotKeys.split(";")) {
				if (str.length() == 0 || str.indexOf('=') < 0 || str.indexOf('=') == str.length() - 1)
					continue;
				defaultHotKeyMap.put(str.substring(0, str.indexOf('=')), str.substring(str.indexOf('=') + 1));
			}

		// These three arrays are parallel, so index i pairs an action name, its fallback key and
		// its Action; they must keep the same length and order.
		String[] actionNames = { "SL", "ES", "MA", "FD", "FN" };
		String[] defaultHotKeyValues = { "F9", "ESC", "CTRL+A", "CTRL+F", "F3" };
		Action[] actions = { selectAction, cancelAction, markAllAction, findAction, findNextAction };
		// Binding on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work
		// wherever focus sits inside the dialog.
		InputMap im = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap am = ((JComponent) getContentPane()).getActionMap();
		for (int i = 0; i < actionNames.length; ++i) {
			String actionName = actionNames[i];
			String hotKeyString = defaultHotKeyMap.get(actionName);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKeyString);
			if (keyStroke == null) {
				// A configured but unparsable hot key disables the action's shortcut
				if (hotKeyString != null)
					continue;
				// Reached only when the name has no entry, so e.g. SL falls back to F9 and FN to
				// F3.
				keyStroke = KeyStrokeHelper.buildKeyStroke(defaultHotKeyValues[i]);
			}
			im.put(keyStroke, actionName);
			am.put(actionName, actions[i]);
		}

		// register current dialog
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

		// Begin binding events
		addWindowListener(new WindowAdapter() {

			public void windowOpened(WindowEvent e) {
				// The corrector and resumer set below both re-run updateActionStates, so the
				// buttons match the data set after a remote call fails or resumes.
				wireWorker.attachDesktop(getTitle(), 3, southPanel, new Component[] { centerPanel, buttonPanel });
				wireWorker.setCorrector(new WireWorker.Corrector() {

					public void correct(Throwable throwable) {
						updateActionStates();
					}
				});
				wireWorker.setResumer(new WireWorker.Resumer() {

					public void resume() {
						updateActionStates();
					}
				});

				// invokeLater lets windowOpened return before the refresh starts; the synthetic
				// event carries the action's own command key.
				if (refreshOnOpen)
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String) refreshAction
									.getValue(Action.ACTION_COMMAND_KEY)));
						}
					});
				else
					updateActionStates();
			}
		});
		// End binding events
	}

	/**
	 * Refresh is never disabled here. Example: with multiSelect false, 10 loaded rows and none
	 * highlighted, Select and Mark all are disabled, Find is enabled, and Find next is enabled
	 * only once a search has set findRow.
	 */
	private void updateActionStates() {
		boolean selectActionEnabled = listTable.getSelectedRowCount() > 0;
		boolean markAllActionEnabled = multiSelect && zoneDataSet.getRowCount() > 0;
		boolean findActionEnabled = zoneDataSet.getRowCount() > 0;
		boolean findNextActionEnabled = findActionEnabled && findRow != null;

		selectAction.setEnabled(selectActionEnabled);
		markAllAction.setEnabled(markAllActionEnabled);
		findAction.setEnabled(findActionEnabled);
		findNextAction.setEnabled(findNextActionEnabled);
	}

	/**
	 * reference must be non-null. The owner is reference itself when it is a Dialog or Frame,
	 * otherwise its nearest Dialog or Frame ancestor, and with neither the dialog has no owner.
	 * The call blocks until the dialog closes and returns null when the user cancels or closes the
	 * window.
	 */
	public static RecordSet select(Component reference, BigDecimal warehouseId, ConditionTree boundCondition,
			boolean multiSelect, boolean refreshOnOpen) {
		ZoneSelectDialog dlg;
		if (reference instanceof Dialog)
			dlg = new ZoneSelectDialog((Dialog) reference);
		else if (reference instanceof Frame)
			dlg = new ZoneSelectDialog((Frame) reference);
		else {
			Container container = reference.getParent();
			while (container != null && !(container instanceof Dialog) && !(container instanceof Frame))
				container = container.getParent();
			if (container != null) {
				if (container instanceof Dialog)
					dlg = new ZoneSelectDialog((Dialog) container);
				else
					dlg = new ZoneSelectDialog((Frame) container);
			} else
				dlg = new ZoneSelectDialog();
		}
		dlg.setLocationRelativeTo(reference);

		dlg.warehouseId = warehouseId;
		// A null condition leaves the empty tree created with the field.
		if (boundCondition != null)
			dlg.boundCondition.unmarshal(boundCondition.marshal());
		dlg.multiSelect = multiSelect;
		if (multiSelect)
			dlg.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		else
			dlg.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Reset before showing, so only a Select made during this display can set the result.
		dlg.selectedRecords = null;
		dlg.refreshOnOpen = refreshOnOpen;

		// Modal, so this returns only after dispose or the window is closed.
		dlg.setVisible(true);

		return dlg.selectedRecords;
	}

	/**
	 * Builds the six WAREH_ZONE columns first, since the table and the filter config both need the
	 * open data set. ZONE_ID, LOCATION and DESCRIPTION are hidden from view but still carried in
	 * each selected record.
	 */
	private void buildComponents() {
		zoneDataSet = new StorageDataSet();
		// Together with the non-editable table below, the list is browse-only.
		zoneDataSet.setReadOnly(true);
		Column zoneIdColumn = new Column();
		zoneIdColumn.setModel("WAREH_ZONE.ZONE_ID");
		zoneIdColumn.setVisible(0);
		Column zoneNumColumn = new Column();
		zoneNumColumn.setModel("WAREH_ZONE.ZONE_NUM");
		Column zoneNameColumn = new Column();
		zoneNameColumn.setModel("WAREH_ZONE.ZONE_NAME");
		Column floorColumn = new Column();
		floorColumn.setModel("WAREH_ZONE.FLOOR");
		Column locationColumn = new Column();
		locationColumn.setModel("WAREH_ZONE.LOCATION");
		locationColumn.setVisible(0);
		Column descriptionColumn = new Column();
		descriptionColumn.setModel("WAREH_ZONE.DESCRIPTION");
		descriptionColumn.setVisible(0);
		zoneDataSet.setColumns(new Column[] { zoneIdColumn, zoneNumColumn, zoneNameColumn, floorColumn, locationColumn,
				descriptionColumn });
		zoneDataSet.open();

		// Modality is what makes select wait for the user's choice.
		setModal(true);
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), DataModel.getDefault().getCaption(
				"WAREH_ZONE"))); // NOI18N
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("filterPanel");
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(filterPanel, BorderLayout.PAGE_START);
		listPanel = new JPanel();
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		listPanel.setLayout(new BorderLayout());
		centerPanel.add(listPanel, BorderLayout.CENTER);
		tableScrollPane = new TableScrollPane();
		listPanel.add(tableScrollPane, BorderLayout.CENTER);
		listTable = new JdbTable();
		listTable.setName("listTable");
		listTable.addMouseListener(new ListTableMouseListener());
		listTable.setEditable(false);
		listTable.setDataSet(zoneDataSet);
		// Sized in row heights, e.g. a 16-pixel row gives a 320x240 preferred viewport.
		tableScrollPane.setPreferredSize(new Dimension(20 * listTable.getRowHeight(), 15 * listTable.getRowHeight()));
		tableScrollPane.setViewportView(listTable);
		buttonPanel = new JPanel();
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		// Column 1 sits between 5-pixel margins; buttons use rows 1, 3, 5, 7 and 9, and the spacer
		// in row 4 takes all extra height (weighty 1.0), keeping Select and Cancel at the top and
		// the other three below.
		buttonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
		buttonPanelLayout.rowHeights = new int[] { 5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		buttonPanel.setLayout(buttonPanelLayout);
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		selectButton = new JButton();
		selectButton.setAction(selectAction);
		buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		buttonPanel.add(spacerPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		markAllButton = new JButton();
		markAllButton.setAction(markAllAction);
		buttonPanel.add(markAllButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		findButton = new JButton();
		findButton.setAction(findAction);
		buttonPanel.add(findButton, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		findNextButton = new JButton();
		findNextButton.setAction(findNextAction);
		buttonPanel.add(findNextButton, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Left empty here; windowOpened hands it to wireWorker.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	// Begin Events
	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
		}

		public void actionPerformed(ActionEvent actionEvent) {
			zoneDataSet.empty();

			// The map keys "bound" and "filter" are the criteria object passed to Zone.list.
			Map<String, Object> criteria = new HashMap<String, Object>();
			criteria.put("bound", boundCondition);
			criteria.put("filter", filterPanel.buildFilterTree());

			// Only one remote call runs at a time; while the worker is busy the click starts
			// nothing.
			if (!wireWorker.isIdle())
				return;
			wireWorker.setWorker(new Worker(criteria));
			wireWorker.setHook(new Hook());
			wireWorker.start();
		}

		// Remote task
		class Worker implements WireWorker.Worker {

			// Task parameters
			private Object criteria;

			public Worker(Object criteria) {
				this.criteria = criteria;
			}

			/**
			 * The holder is seeded with an empty TransientRecordSet for the call to fill; a false
			 * return raises a RemoteException carrying the message from messageHolder.
			 */
			public Object work() throws Throwable {
				// Create output holders
				VariantHolder listRecordSetHolder = new VariantHolder();
				listRecordSetHolder.value = new TransientRecordSet();
				VariantHolder messageHolder = new VariantHolder();

				// Call remote method
				if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Zone.class).list(
						warehouseId, criteria, listRecordSetHolder, messageHolder))
					throw new RemoteException((String) messageHolder.value);

				// Return remote result
				return listRecordSetHolder.value;
			}
		}

		// Done task
		class Hook implements WireWorker.Hook {

			public void hook(Object result) {
				// The hook detaches itself; each refresh installs a new one before starting.
				wireWorker.setHook(null);

				DataSetHelper.loadFromRecordSet(zoneDataSet, (RecordSet) result, true, null);
				// Moves the cursor to the first row only when something was loaded.
				if (!zoneDataSet.isEmpty())
					zoneDataSet.first();

				updateActionStates();
			}
		}
	}

	private class SelectAction extends AbstractAction {

		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		/**
		 * Does nothing with no highlighted row. The record format is taken from the data set
		 * metadata, so every record has all six columns, and rows are copied in the order
		 * getSelectedRows returns them.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			if (listTable.getSelectedRow() < 0)
				return;

			RecordFormat recordFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(zoneDataSet, recordFormat);
			selectedRecords = new RecordSet(recordFormat);
			selectedRecords.setTrace(false);
			DataRow row = new DataRow(zoneDataSet);
			Record record;
			for (int i : listTable.getSelectedRows()) {
				listTable.getDataSet().getDataRow(i, row);
				record = new Record(recordFormat);
				DataSetHelper.saveRowToRecord(row, record);
				selectedRecords.append(record);
			}

			// Disposing ends the modal setVisible in select, which then returns selectedRecords.
			dispose();
		}
	}

	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// selectedRecords is not set here, so select returns null.
			ZoneSelectDialog.this.dispose();
		}
	}

	private class MarkAllAction extends AbstractAction {

		MarkAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Reachable only when multiSelect allows interval selection, since updateActionStates
			// gates Mark all on it.
			listTable.selectAll();
		}
	}

	private class FindAction extends AbstractAction {

		FindAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
		}

		/**
		 * find returns a column name and value, or null when nothing was entered. FLOOR is parsed
		 * to a BigDecimal and matched exactly; other columns match partially and ignore case, so
		 * "ab" in ZONE_NAME can land on "Aboard". A null answer clears findRow and disables Find
		 * next.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			ZoneSelectFindDialog dlg = new ZoneSelectFindDialog(ZoneSelectDialog.this);
			String pair[] = dlg.find();
			if (pair != null) {
				// The DataRow is scoped to the one searched column, so locate compares only that
				// value.
				findRow = new DataRow(zoneDataSet, pair[0]);
				if (pair[0].equals("FLOOR")) {
					findRow.setBigDecimal(pair[0], new BigDecimal(pair[1]));
					zoneDataSet.locate(findRow, Locate.FIRST);
				} else {
					findRow.setString(pair[0], pair[1]);
					zoneDataSet.locate(findRow, Locate.FIRST | Locate.PARTIAL | Locate.CASE_INSENSITIVE);
				}
			} else
				findRow = null;

			updateActionStates();
		}
	}

	private class FindNextAction extends AbstractAction {

		FindNextAction() {
			super(DataModel.getDefault().getCaption("NEXT"), null);
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// hasColumn returns the column or null, so a non-null result means the saved search
			// was on FLOOR and repeats the exact match; otherwise the partial case-insensitive
			// match continues from the current row. Find next is enabled only while findRow is
			// set.
			if (findRow.hasColumn("FLOOR") != null)
				zoneDataSet.locate(findRow, Locate.NEXT);
			else
				zoneDataSet.locate(findRow, Locate.NEXT | Locate.PARTIAL | Locate.CASE_INSENSITIVE);
		}
	}

	private class ListTableMouseListener extends MouseAdapter {

		/**
		 * A double-click acts as Select, but only while the Select button is enabled.
		 */
		public void mouseClicked(MouseEvent mouseEvent) {
			if (mouseEvent.getClickCount() >= 2 && selectButton.isEnabled())
				selectButton.doClick();
		}
	}
	// End Events
}
