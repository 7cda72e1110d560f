/*
 * Presents a modal window that finds customers through a remote search and returns the chosen rows
 * as a RecordSet. The static select entry point builds the dialog under the nearest Dialog or
 * Frame and copies the caller's condition tree. It sets single or multiple selection, then blocks
 * in setVisible until Select or Cancel disposes the window. When the window first opens, a
 * background task loads the unit hierarchies and code tables that the combo box and description
 * pick lists need. Each search merges the chosen hierarchy, the filter panel conditions and the
 * row limit into one criteria map for the remote Customer service. In stepping mode, rows are
 * moved between the result list and a separate selected list, and Select returns that selected
 * list instead of the highlighted result rows.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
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
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Keeps two data sets with identical columns: listDataSet holds search results and selectedDataSet
 * holds rows collected in stepping mode. The action fields are initialised before any constructor
 * body runs, so buildComponents can already bind them to buttons.
 */
public class CustomerSelectDialog extends JDialog {
	private CustomerSelectDialog.RefreshAction refreshAction = new CustomerSelectDialog.RefreshAction();
	private CustomerSelectDialog.SteppingAction steppingAction = new CustomerSelectDialog.SteppingAction();
	private CustomerSelectDialog.SelectAction selectAction = new CustomerSelectDialog.SelectAction();
	private CustomerSelectDialog.CancelAction cancelAction = new CustomerSelectDialog.CancelAction();
	private CustomerSelectDialog.MarkAllAction markAllAction = new CustomerSelectDialog.MarkAllAction();
	private CustomerSelectDialog.MoveLeftAction moveLeftAction = new CustomerSelectDialog.MoveLeftAction();
	private CustomerSelectDialog.MoveAllLeftAction moveAllLeftAction = new CustomerSelectDialog.MoveAllLeftAction();
	private CustomerSelectDialog.MoveRightAction moveRightAction = new CustomerSelectDialog.MoveRightAction();
	private CustomerSelectDialog.MoveAllRightAction moveAllRightAction = new CustomerSelectDialog.MoveAllRightAction();
	private JLabel listCountLabel;
	private JLabel rowCountTitleLabel;
	private JPanel maxRowsPanel;
	private JSpinner maxRowsSpinner;
	private JLabel maxRowsLabel;
	private JPanel listFooterPanel;
	private StorageDataSet selectedDataSet;
	private JLabel selectedCountLabel;
	private JLabel lineCountLabel;
	private JPanel selectedFooterPanel;
	private JdbTable selectedTable;
	private TableScrollPane selectedScrollPane;
	private JButton moveAllRightButton;
	private JButton moveRightButton;
	private JButton moveAllLeftButton;
	private JButton moveLeftButton;
	private JCheckBox steppingCheckBox;
	private JPanel selectedPanel;
	private JPanel selectedInnerPanel;
	private JPanel moveButtonPanel;
	private StorageDataSet listDataSet;
	private StorageDataSet genderCodes;
	private StorageDataSet idTypeCodes;
	private StorageDataSet sharedCodes;
	private StorageDataSet custStatusCodes;
	private StorageDataSet custTypeCodes;
	private JdbTable listTable;
	private TableScrollPane listScrollPane;
	private JPanel buttonSpacerPanel;
	private JButton markAllButton;
	private JButton cancelButton;
	private JButton selectButton;
	private JPanel listPanel;
	private DataSetFilterPanel filterPanel;
	private JPanel bottomPanel;
	private JPanel buttonPanel;
	private JPanel centerPanel;
	private JPanel northPanel;
	private JPanel filterModePanel;
	private JLabel unitHierarchyLabel;
	private JComboBox unitHierarchyComboBox;
	/**
	 * Shared by the initial lookup load and by every search; RefreshAction starts nothing while it
	 * is busy, and its worker and hook are replaced for each task.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * The caller's bound, copied in by select and sent unchanged as the "bound" entry of every
	 * search.
	 */
	private ConditionTree conditionTree = new ConditionTree();
	/**
	 * Stays null unless SelectAction builds it, so select returns null when the dialog is
	 * cancelled or closed without choosing.
	 */
	private RecordSet result = null;
	private boolean multiSelect = false;
	private boolean autoSearch = false;
	/**
	 * Kept so SteppingAction can re-centre the dialog on the caller's component after the layout
	 * changes size.
	 */
	private Component owner = null;
	/**
	 * Static, so a lower value set from MANDATORY_MAX_ROWS by one dialog carries over to every
	 * later dialog in the same JVM; the static block starts it at 1000.
	 */
	private static int maxRowsLimit;
	/**
	 * True while the stepping check box is ticked; it decides whether Select reads the selected
	 * list or the result list, and what a double-click on the result list does.
	 */
	private boolean stepping = false;
	/**
	 * Read from the consumer environment in initialize2; loadLookupData skips the cash register
	 * lookup when it is null.
	 */
	private BigDecimal ownerId = null;
	/**
	 * Filled by loadLookupData only when the cash register's owner matches ownerId; otherwise the
	 * unit hierarchy scope is requested without a shop.
	 */
	private BigDecimal shopId = null;

	/**
	 * Moves the selected rows of the source table into the target data set,
	 * skipping customers already present there, and removes them from the
	 * source.
	 */
	private void transferRows(JdbTable sourceTable, DataSet targetSet) {
		// getSelectedRow returns -1 with no selection, so the whole method does nothing then.
		int sourceRow = sourceTable.getSelectedRow();
		if (sourceRow >= 0) {
			DataSet sourceSet = sourceTable.getDataSet();
			int[] selectedRows = sourceTable.getSelectedRows();
			DataRow sourceRecord = new DataRow(sourceSet);
			DataRow targetRecord = new DataRow(targetSet);
			// A one-column row keyed on CUST_NUM, so target rows are matched by customer number
			// alone.
			DataRow lookupRow = new DataRow(targetSet,
					new String[] { "CUST_NUM" });
			int[] rows = selectedRows;
			int rowCount = selectedRows.length;

			for (int index = 0; index < rowCount; ++index) {
				int row = rows[index];
				sourceSet.getDataRow(row, sourceRecord);
				lookupRow.setString("CUST_NUM",
						sourceRecord.getString("CUST_NUM"));
				// A duplicate is not added but is still deleted from the source below. Example:
				// with C1 already in the target, moving C1 and C2 adds only C2 yet removes both
				// from the source.
				if (!targetSet.locate(lookupRow, Locate.FIRST)) {
					sourceRecord.copyTo(targetRecord);
					targetSet.addRow(targetRecord);
					targetSet.last();
				}
			}

			// Visible row indexes shift once rows are deleted, so each selected index is first
			// turned into its internal row id, which does not move. Deleting by index would go
			// wrong: removing index 2 makes the row that was at index 5 sit at index 4.
			long[] internalRows = new long[selectedRows.length];

			for (int i = 0; i < selectedRows.length; ++i) {
				sourceSet.goToRow(selectedRows[i]);
				internalRows[i] = sourceSet.getInternalRow();
			}

			long[] rowsToDelete = internalRows;
			int deleteCount = internalRows.length;

			for (int index = 0; index < deleteCount; ++index) {
				long row = rowsToDelete[index];
				sourceSet.goToInternalRow(row);
				sourceSet.deleteRow();
			}

			// Both sets are posted before updateControls reads their row counts for the buttons
			// and labels.
			targetSet.post();
			sourceSet.post();
			this.updateControls();
		}

	}

	/**
	 * Selects every row of the source table and hands the work to transferRows; an empty table is
	 * left alone.
	 */
	private void transferAllRows(JdbTable sourceTable, DataSet targetSet) {
		if (sourceTable.getRowCount() > 0) {
			sourceTable.selectAll();
			this.transferRows(sourceTable, targetSet);
		}

	}

	/**
	 * Each constructor runs the same setup; the Dialog and Frame versions make the given window
	 * the dialog's owner.
	 */
	public CustomerSelectDialog() {
		this.initialize2();
	}

	public CustomerSelectDialog(Dialog owner) {
		super(owner);
		this.initialize2();
	}

	public CustomerSelectDialog(Frame owner) {
		super(owner);
		this.initialize2();
	}

	/**
	 * Components are built first because everything after this reads fields that buildComponents
	 * assigns, such as maxRowsSpinner, filterPanel and refreshButton.
	 */
	private void initialize2() {
		this.setBounds(0, 0, 800, 400);

		// A failure while building is only printed and setup continues.
		try {
			this.buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Zero means no mandatory cap; it also stays zero when the parameter cannot be parsed as
		// an integer, since that exception is swallowed.
		int mandatoryMaxRows = 0;

		try {
			mandatoryMaxRows = Integer.parseInt(SysParameterHelper
					.getValue("MANDATORY_MAX_ROWS"));
		} catch (Exception e) {
		}

		// With a cap the spinner is limited to 1..cap and the static limit is lowered to it.
		// Example: limit 1000 and MANDATORY_MAX_ROWS 200 give a spinner range of 1 to 200 with 200
		// preselected.
		if (mandatoryMaxRows > 0) {
			CustomerSelectDialog.maxRowsLimit = Math.min(
					CustomerSelectDialog.maxRowsLimit, mandatoryMaxRows);
			SpinnerNumberModel model = (SpinnerNumberModel) this.maxRowsSpinner
					.getModel();
			model.setMinimum(Integer.valueOf(1));
			model.setMaximum(Integer.valueOf(mandatoryMaxRows));
		}

		// Sets the starting row limit, which RefreshAction sends as "maxRows".
		this.maxRowsSpinner.setValue(Integer
				.valueOf(CustomerSelectDialog.maxRowsLimit));
		// Restores the saved filter setup under a key built from the class and panel names, here
		// com/jalratro/crosslink/customer/document/client/CustomerSelectDialog#filterPanel.
		this.filterPanel
				.loadConfig(this.listDataSet, CustomerSelectDialog.class
						.getName().replace('.', '/')
						+ "#" + this.filterPanel.getName());
		// pack resizes the dialog to its components' preferred sizes, replacing the 800 by 400
		// bounds set at the start.
		this.pack();
		// Hot keys are configured as "KEY=STROKE" entries separated by ';'
		String accelerators = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		HashMap shortcutMap = new HashMap();
		String shortcut;
		if (accelerators.length() > 0) {
			String[] entries = accelerators.split(";");
			int entryCount = entries.length;

			for (int index = 0; index < entryCount; ++index) {
				shortcut = entries[index];
				// Character 61 is '='; an entry is kept only when it has one that is not the last
				// character, and it is split at the first '='. Example: "SL=F5;ES=;X" maps only SL
				// to F5, and "=F5" is stored under an empty key.
				if (shortcut.length() != 0
						&& shortcut.indexOf(61) >= 0
						&& shortcut.indexOf(61) != shortcut.length() - 1) {
					int separatorIndex = shortcut.indexOf(61);
					shortcutMap.put(shortcut.substring(0, separatorIndex),
							shortcut.substring(separatorIndex + 1));
				}
			}
		}

		// SL binds Select and ES binds Cancel, by position in these parallel arrays, with F9 and
		// ESC as their defaults.
		String[] keys = new String[] { "SL", "ES" };
		String[] defaultStrokes = new String[] { "F9", "ESC" };
		Action[] actions = new Action[] { this.selectAction, this.cancelAction };
		// Input map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys work while focus is
		// anywhere inside the content pane.
		InputMap inputMap = ((JComponent) this.getContentPane())
				.getInputMap(1);
		ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();

		for (int index = 0; index < keys.length; ++index) {
			String key = keys[index];
			shortcut = (String) shortcutMap.get(key);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(shortcut);
			// A configured stroke that cannot be built drops that shortcut entirely; the default
			// stroke is used only when no entry names the key.
			if (keyStroke == null) {
				if (shortcut != null) {
					continue;
				}

				keyStroke = KeyStrokeHelper.buildKeyStroke(defaultStrokes[index]);
			}

			inputMap.put(keyStroke, key);
			actionMap.put(key, actions[index]);
		}

		this.ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		// Enter starts a search rather than Select.
		this.getRootPane().setDefaultButton(this.refreshButton);
		// Lookups are loaded when the window opens rather than in the constructor, so the modal
		// dialog is already showing while the remote calls run on the wire worker.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// initialLoadPending is cleared only by the success hook below; the corrector and
				// resumer just refresh the control states.
				if (CustomerSelectDialog.this.initialLoadPending) {
					CustomerSelectDialog.this.wireWorker.attachDesktop(
							CustomerSelectDialog.this.getTitle(), 3,
							CustomerSelectDialog.this.bottomPanel,
							new Component[] {
									CustomerSelectDialog.this.centerPanel,
									CustomerSelectDialog.this.buttonPanel });
					CustomerSelectDialog.this.wireWorker
							.setWorker(new WireWorker.Worker() {
								// Returns the six record sets from loadLookupData, which the hook
								// then receives as its result.
								public Object work() throws Throwable {
									return CustomerSelectDialog.this
											.loadLookupData();
								}
							});
					CustomerSelectDialog.this.wireWorker
							.setHook(new WireWorker.Hook() {
								public void hook(Object result) {
									CustomerSelectDialog.this.initialLoadPending = false;
									CustomerSelectDialog.this
											.applyLookupData(result);
									// New filter rows get CUST_STATUS "A" when the filter data set
									// has that column, since hasColumn returns null otherwise; the
									// initializer is set before initializeFilter is called.
									CustomerSelectDialog.this.filterPanel.initializer = new DataSetFilterPanel.Initializer() {
										public void initialize(DataSet row) {
											if (CustomerSelectDialog.this.filterPanel
													.getFilterDataSet()
													.hasColumn("CUST_STATUS") != null) {
												row.setString("CUST_STATUS",
														"A");
											}

										}
									};
									CustomerSelectDialog.this.filterPanel
											.initializeFilter();
									// Focus goes to the first focusable component inside the
									// filter panel, so typing starts in the filter.
									Component component = CustomerSelectDialog.this
											.getFocusTraversalPolicy()
											.getFirstComponent(
													CustomerSelectDialog.this.filterPanel);
									if (component != null) {
										component.requestFocusInWindow();
									}

									// The automatic search is queued with invokeLater so it runs
									// after this hook returns, through the same RefreshAction as
									// the button, with an event carrying the action's command key.
									if (CustomerSelectDialog.this.autoSearch) {
										SwingUtilities
												.invokeLater(new Runnable() {
													public void run() {
														CustomerSelectDialog.this.refreshAction
																.actionPerformed(new ActionEvent(
																		CustomerSelectDialog.this.refreshAction,
																		0,
																		(String) CustomerSelectDialog.this.refreshAction
																				.getValue("ActionCommandKey")));
													}
												});
									} else {
										CustomerSelectDialog.this
												.updateControls();
									}

								}
							});
					// If the load fails or is resumed, only the control states are refreshed and
					// the pending flag stays set.
					CustomerSelectDialog.this.wireWorker
							.setCorrector(new WireWorker.Corrector() {
								public void correct(Throwable throwable) {
									CustomerSelectDialog.this.updateControls();
								}
							});
					CustomerSelectDialog.this.wireWorker
							.setResumer(new WireWorker.Resumer() {
								public void resume() {
									CustomerSelectDialog.this.updateControls();
								}
							});
					CustomerSelectDialog.this.wireWorker.start();
				}
			}
		});
	}

	/**
	 * Runs as the wire worker's task and returns an array whose order applyLookupData relies on:
	 * index 0 holds unit hierarchies, then gender, ID type, boolean, customer status and customer
	 * type codes.
	 */
	private Object loadLookupData() {
		CashRegister cashRegister = (new RMIProxy(
				Consumer.getDefaultConsumer().getSession()))
				.newStub(CashRegister.class);
		VariantHolder result = new VariantHolder();
		VariantHolder messageHolder = new VariantHolder();
		result.value = new TransientRecordSet();
		// The register is looked up by machine id and owner id from the consumer environment.
		Object[] registerKey = new Object[] {
				(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") };

		// Any exception from the register lookup is ignored, leaving shopId null so the scope
		// query runs with the owner only.
		try {
			if (this.ownerId != null
					&& cashRegister.get(registerKey, result, messageHolder)) {
				BigDecimal registerOwnerId = ((RecordSet) result.value).getRecord(0)
						.getField("OWNER_ID") != null ? ((RecordSet) result.value)
						.getRecord(0).getField("OWNER_ID").getNumber() : null;
				// compareTo is used instead of equals so values that differ only in scale match,
				// for example 5 and 5.00.
				if (registerOwnerId != null && registerOwnerId.compareTo(this.ownerId) == 0) {
					this.shopId = ((RecordSet) result.value).getRecord(0)
							.getField("SHOP_ID").getNumber();
				}
			}
		} catch (Exception e) {
			;
		}

		RecordSet[] recordSets = new RecordSet[6];
		// Fetches the unit hierarchies for business customers within the owner and, when known,
		// shop scope.
		recordSets[0] = CustomerServiceScopeHelper.getRecordSet(this.ownerId,
				this.shopId,
				CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
		// The configured default is kept only if it is among the fetched hierarchies; otherwise it
		// is set to null so applyLookupData preselects nothing.
		this.defaultUnitHierarchyId = SysParameterHelper
				.getValue("DEFAULT_UNIT_HIERARCHY_ID").trim();
		if (recordSets[0].locate(0, "UNIT_HIER_ID",
				this.defaultUnitHierarchyId, 0) < 0) {
			this.defaultUnitHierarchyId = null;
		}

		recordSets[1] = SysCodeHelper.getRecordSet("GENDER");
		recordSets[2] = SysCodeHelper.getRecordSet("ID_TYPE");
		recordSets[3] = SysCodeHelper.getRecordSet("BOOLEAN");
		recordSets[4] = SysCodeHelper.getRecordSet("CUST_STATUS");
		recordSets[5] = SysCodeHelper.getRecordSet("CUST_TYPE");
		return recordSets;
	}

	/**
	 * Runs from the load hook with the array built by loadLookupData; the cast and indexes must
	 * match that order.
	 */
	private void applyLookupData(Object result) {
		RecordSet[] recordSets = (RecordSet[]) result;
		RecordSet unitHierarchies = recordSets[0];
		// Each combo item is a CodeValue of hierarchy id and name; RefreshAction later reads its
		// code to build the unit hierarchy condition.
		Vector data = new Vector();

		for (int ix = 0; ix < unitHierarchies.recordCount(); ++ix) {
			data.add(new CodeValue(unitHierarchies.getRecord(ix).getField(
					"UNIT_HIER_ID").getString(), unitHierarchies.getRecord(ix)
					.getField("UNIT_HIER_NAME").getString()));
		}

		// A DefaultComboBoxModel built from a non-empty Vector selects its first element, so
		// without a valid default the first hierarchy is used by searches.
		this.unitHierarchyComboBox.setModel(new DefaultComboBoxModel(data));
		if (this.defaultUnitHierarchyId != null
				&& this.defaultUnitHierarchyId.length() > 0) {
			for (int ix = 0; ix < this.unitHierarchyComboBox.getItemCount(); ++ix) {
				if (this.defaultUnitHierarchyId
						.equals(((CodeValue) this.unitHierarchyComboBox
								.getItemAt(ix)).code)) {
					this.unitHierarchyComboBox.setSelectedIndex(ix);
					break;
				}
			}
		}

		// These code sets feed the pick lists defined in buildComponents, which fill the
		// description columns of listed rows.
		DataSetHelper.loadFromRecordSet(this.genderCodes, recordSets[1]);
		DataSetHelper.loadFromRecordSet(this.idTypeCodes, recordSets[2]);
		DataSetHelper.loadFromRecordSet(this.sharedCodes, recordSets[3]);
		DataSetHelper.loadFromRecordSet(this.custStatusCodes, recordSets[4]);
		DataSetHelper.loadFromRecordSet(this.custTypeCodes, recordSets[5]);
	}

	/**
	 * Recomputes button states and count labels from the current data; called after the lookup
	 * load, after transfers and after each search.
	 */
	private void updateControls() {
		boolean selectEnabled = this.listTable.getSelectedRowCount() > 0;
		// In stepping mode Select depends on the collected list instead of the highlighted result
		// rows.
		if (this.multiSelect && this.stepping) {
			selectEnabled = this.selectedTable.getRowCount() > 0;
		}

		boolean markAllEnabled = this.multiSelect
				&& this.listDataSet.getRowCount() > 0;
		this.selectAction.setEnabled(selectEnabled);
		this.markAllAction.setEnabled(markAllEnabled);
		// Here the move-left pair is enabled whenever the result list has rows; the move actions
		// below set it from the current selection instead.
		if (this.listDataSet.getRowCount() != 0 && this.listDataSet.isOpen()) {
			this.moveLeftButton.setEnabled(true);
			this.moveAllLeftButton.setEnabled(true);
		} else {
			this.moveLeftButton.setEnabled(false);
			this.moveAllLeftButton.setEnabled(false);
		}

		if (this.selectedDataSet.getRowCount() != 0
				&& this.selectedDataSet.isOpen()) {
			this.moveRightButton.setEnabled(true);
			this.moveAllRightButton.setEnabled(true);
		} else {
			this.moveRightButton.setEnabled(false);
			this.moveAllRightButton.setEnabled(false);
		}

		this.listCountLabel.setText(this.listDataSet.rowCount() + "");
		this.selectedCountLabel.setText(this.selectedDataSet.rowCount() + "");
	}

	/**
	 * Shows the dialog modally and returns the chosen rows, or null when nothing was chosen. bound
	 * may be null; multiSelect allows several rows and turns on stepping; autoSearch runs a search
	 * as soon as the lookups are loaded.
	 */
	public static RecordSet select(Component owner, ConditionTree bound,
			boolean multiSelect, boolean autoSearch) {
		CustomerSelectDialog dialog;
		if (owner instanceof Dialog) {
			dialog = new CustomerSelectDialog((Dialog) owner);
		} else if (owner instanceof Frame) {
			dialog = new CustomerSelectDialog((Frame) owner);
		} else {
			// For any other component, walks up the parents to the nearest Dialog or Frame; when
			// none is found the dialog has no owner.
			Container container;
			for (container = owner.getParent(); container != null
					&& !(container instanceof Dialog)
					&& !(container instanceof Frame); container = container
					.getParent()) {
				;
			}

			if (container != null) {
				if (container instanceof Dialog) {
					dialog = new CustomerSelectDialog((Dialog) container);
				} else {
					dialog = new CustomerSelectDialog((Frame) container);
				}
			} else {
				dialog = new CustomerSelectDialog();
			}
		}

		dialog.setLocationRelativeTo(owner);
		if (bound != null) {
			// Marshalling and unmarshalling fill the dialog's own tree from the caller's, so the
			// dialog keeps its own tree object rather than the caller's.
			dialog.conditionTree.unmarshal(bound.marshal());
		}

		dialog.multiSelect = multiSelect;
		if (multiSelect) {
			// Mode 2 is multiple interval selection and mode 0 is single selection.
			dialog.listTable.setSelectionMode(2);
		} else {
			dialog.listTable.setSelectionMode(0);
		}

		// The check box appears only for multi-select; doClick ticks it and runs SteppingAction,
		// so multi-select dialogs open in stepping mode with the selected list shown.
		dialog.steppingCheckBox.setVisible(multiSelect);
		if (multiSelect) {
			dialog.steppingCheckBox.requestFocus();
			dialog.steppingCheckBox.doClick();
		}

		dialog.result = null;
		dialog.autoSearch = autoSearch;
		dialog.owner = owner;
		// Blocks here until the modal dialog is disposed or hidden; result then holds whatever
		// SelectAction built, or null.
		dialog.setVisible(true);
		return dialog.result;
	}

	/**
	 * Builds both data sets, their columns and the whole layout; it must run before anything reads
	 * the fields it assigns.
	 */
	private void buildComponents() throws Exception {
		this.listDataSet = new StorageDataSet();
		this.genderCodes = new StorageDataSet();
		this.idTypeCodes = new StorageDataSet();
		this.sharedCodes = new StorageDataSet();
		this.custStatusCodes = new StorageDataSet();
		this.custTypeCodes = new StorageDataSet();
		this.listDataSet.setEditable(false);
		Column custIdColumn = new Column();
		custIdColumn.setVisible(0);
		custIdColumn.setModel("CARD.CUST_ID");
		Column custNumColumn = new Column();
		custNumColumn.setEditable(false);
		custNumColumn.setModel("CUST.CUST_NUM");
		Column custNameColumn = new Column();
		custNameColumn.setEditable(false);
		custNameColumn.setModel("CUST.CUST_NAME");
		Column surnameColumn = new Column();
		surnameColumn.setVisible(0);
		surnameColumn.setModel("CUST.SURNAME");
		Column givenNameColumn = new Column();
		givenNameColumn.setVisible(0);
		givenNameColumn.setModel("CUST.GIVEN_NAME");
		Column genderColumn = new Column();
		genderColumn.setVisible(0);
		genderColumn.setModel("CUST.GENDER");
		Column genderDescColumn = new Column();
		// The description column is a pick list: each row's GENDER value is matched against CODE
		// in genderCodes and DESCRIPTION is shown. There is nothing to match until applyLookupData
		// loads genderCodes; customer type, ID type, shared and customer status below work the
		// same way.
		genderDescColumn.setPickList(new PickListDescriptor(
				this.genderCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "GENDER" },
				"DESCRIPTION", true));
		genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");
		Column custTypeColumn = new Column();
		custTypeColumn.setVisible(0);
		custTypeColumn.setModel("CUST.CUST_TYPE");
		Column custTypeDescColumn = new Column();
		custTypeDescColumn.setPickList(new PickListDescriptor(this.custTypeCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CUST_TYPE" }, "DESCRIPTION", true));
		custTypeDescColumn.setModel("SYS_CODE_DESC.CUST_TYPE_DESC");
		Column idTypeColumn = new Column();
		idTypeColumn.setVisible(0);
		idTypeColumn.setModel("CUST.ID_TYPE");
		Column idTypeDescColumn = new Column();
		idTypeDescColumn.setPickList(new PickListDescriptor(this.idTypeCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ID_TYPE" }, "DESCRIPTION", true));
		idTypeDescColumn.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
		Column idNumColumn = new Column();
		idNumColumn.setModel("CUST.ID_NUM");
		Column officeNumColumn = new Column();
		officeNumColumn.setModel("CUST.OFFICE_NUM");
		Column mobileNumColumn = new Column();
		mobileNumColumn.setModel("CUST.MOBILE_NUM");
		Column homeNumColumn = new Column();
		homeNumColumn.setModel("CUST.HOME_NUM");
		Column faxNumColumn = new Column();
		faxNumColumn.setModel("CUST.FAX_NUM");
		Column emailAddrColumn = new Column();
		emailAddrColumn.setModel("CUST.EMAIL_ADDR");
		Column imIdColumn = new Column();
		imIdColumn.setModel("CUST.IM_ID");
		Column postcodeColumn = new Column();
		postcodeColumn.setVisible(0);
		postcodeColumn.setModel("CUST.POSTCODE");
		Column addressColumn = new Column();
		addressColumn.setCustomEditable(true);
		addressColumn.setModel("CUST.ADDRESS");
		Column ctrlUnitIdColumn = new Column();
		ctrlUnitIdColumn.setVisible(0);
		ctrlUnitIdColumn.setModel("CUST.CTRL_UNIT_ID");
		Column ctrlUnitCodeColumn = new Column();
		ctrlUnitCodeColumn.setVisible(0);
		ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		Column ctrlUnitNameColumn = new Column();
		ctrlUnitNameColumn.setVisible(0);
		ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		Column sharedColumn = new Column();
		sharedColumn.setVisible(0);
		sharedColumn.setModel("CUST.SHARED");
		Column sharedDescColumn = new Column();
		sharedDescColumn.setPickList(new PickListDescriptor(this.sharedCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SHARED" }, "DESCRIPTION", true));
		sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
		Column svUnitCodeColumn = new Column();
		svUnitCodeColumn.setModel("SV_UNIT.SV_UNIT_CODE");
		Column svUnitNameColumn = new Column();
		svUnitNameColumn.setModel("SV_UNIT.SV_UNIT_NAME");
		Column custStatusColumn = new Column();
		custStatusColumn.setVisible(0);
		custStatusColumn.setModel("CUST.CUST_STATUS");
		Column custStatusDescColumn = new Column();
		custStatusDescColumn.setPickList(new PickListDescriptor(
				this.custStatusCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CUST_STATUS" }, "DESCRIPTION", true));
		custStatusDescColumn.setModel("SYS_CODE_DESC.CUST_STATUS_DESC");
		Column unitHierIdColumn = new Column();
		unitHierIdColumn.setVisible(0);
		unitHierIdColumn.setModel("CUST.UNIT_HIER_ID");
		Column custGrdColumn = new Column();
		custGrdColumn.setVisible(0);
		custGrdColumn.setModel("CUST.CUST_GRD");
		this.listDataSet.setColumns(new Column[] { custIdColumn,
				custNumColumn, custNameColumn, surnameColumn,
				givenNameColumn, genderColumn,
				genderDescColumn, custTypeColumn, custTypeDescColumn,
				idTypeColumn, idTypeDescColumn, idNumColumn, officeNumColumn,
				mobileNumColumn, homeNumColumn, faxNumColumn,
				emailAddrColumn, imIdColumn, postcodeColumn,
				addressColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn,
				sharedColumn, sharedDescColumn, svUnitCodeColumn,
				svUnitNameColumn, custStatusColumn, custStatusDescColumn, unitHierIdColumn,
				custGrdColumn });
		this.listDataSet.open();
		this.selectedDataSet = new StorageDataSet();
		// The selected set copies the list's column structure, which lets DataRow.copyTo in
		// transferRows move rows in either direction.
		this.selectedDataSet = this.listDataSet.cloneDataSetStructure();
		this.selectedDataSet.open();
		// Modal, so setVisible in select blocks until the dialog closes.
		this.setModal(true);
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"SELECT_OF"), new Object[] { DataModel.getDefault()
				.getCaption("CUSTOMER") }));
		this.selectedPanel = new JPanel();
		this.selectedPanel.setLayout(new BorderLayout());
		// Hidden until stepping mode is switched on.
		this.selectedPanel.setVisible(false);
		this.selectedPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("SELECTED_LIST"),
				TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, null, null));
		this.getContentPane().add(this.selectedPanel, "West");
		this.selectedInnerPanel = new JPanel();
		this.selectedInnerPanel.setLayout(new BorderLayout());
		this.selectedPanel.add(this.selectedInnerPanel);
		this.selectedScrollPane = new TableScrollPane();
		this.selectedInnerPanel.add(this.selectedScrollPane);
		this.selectedTable = new JdbTable();
		this.selectedTable.setName("selectedTable");
		this.selectedTable.setEditable(false);
		this.selectedTable.setDataSet(this.selectedDataSet);
		this.selectedScrollPane.setViewportView(this.selectedTable);
		// Preferred sizes follow the table row height: with 16-pixel rows the selected list asks
		// for 160 by 240 pixels and the result list below for 400 by 240.
		this.selectedScrollPane.setPreferredSize(new Dimension(
				this.selectedTable.getRowHeight() * 10,
				this.selectedTable.getRowHeight() * 15));
		this.selectedFooterPanel = new JPanel();
		this.selectedInnerPanel.add(this.selectedFooterPanel, "South");
		GridBagLayout jPanel1Layout = new GridBagLayout();
		jPanel1Layout.columnWidths = new int[] { 5, 0, 0, 5 };
		jPanel1Layout.rowHeights = new int[] { 5, 0, 5 };
		jPanel1Layout.columnWeights = new double[] { 1.0D, 0.0D, 0.0D, 0.0D };
		this.selectedFooterPanel.setLayout(jPanel1Layout);
		this.lineCountLabel = new JLabel();
		this.lineCountLabel.setText(DataModel.getDefault().getLabel(
				"LINE_COUNT"));
		// Anchor 18 is NORTHWEST; label and count sit in row 1 between 5-pixel margin rows and
		// columns.
		this.selectedFooterPanel.add(this.lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 18, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.selectedCountLabel = new JLabel();
		this.selectedCountLabel.setText("0");
		this.selectedFooterPanel.add(this.selectedCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 18, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.moveButtonPanel = new JPanel();
		GridBagLayout jPanel2Layout = new GridBagLayout();
		jPanel2Layout.rowHeights = new int[] { 0, 5, 5, 5, 5, 5 };
		jPanel2Layout.columnWidths = new int[] { 5, 0, 5 };
		this.moveButtonPanel.setLayout(jPanel2Layout);
		this.selectedPanel.add(this.moveButtonPanel, "East");
		this.moveLeftButton = new JButton();
		this.moveLeftButton.setAction(this.moveLeftAction);
		// The four move buttons sit in rows 0, 2, 4 and 6, with rows 1, 3 and 5 as 5-pixel gaps;
		// fill 2 stretches them to the same width.
		this.moveButtonPanel.add(this.moveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.moveAllLeftButton = new JButton();
		this.moveAllLeftButton.setAction(this.moveAllLeftAction);
		this.moveButtonPanel.add(this.moveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.moveRightButton = new JButton();
		this.moveRightButton.setAction(this.moveRightAction);
		this.moveButtonPanel.add(this.moveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.moveAllRightButton = new JButton();
		this.moveAllRightButton.setAction(this.moveAllRightAction);
		this.moveButtonPanel.add(this.moveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.centerPanel = new JPanel();
		this.centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.centerPanel, "Center");
		this.northPanel = new JPanel();
		this.centerPanel.add(this.northPanel, "North");
		this.northPanel.setLayout(new BorderLayout(0, 0));
		this.filterModePanel = new JPanel();
		this.filterModePanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("FILTER_MODE"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.northPanel.add(this.filterModePanel, "North");
		GridBagLayout jPanel4Layout = new GridBagLayout();
		jPanel4Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
		jPanel4Layout.rowHeights = new int[] { 0, 5 };
		// Weights 0.2 and 0.8 give the combo box column a fifth of the spare width and the gap
		// before the refresh button the rest.
		jPanel4Layout.columnWeights = new double[] { 0.0D, 0.0D, 0.2D, 0.8D, 0.0D, 0.0D };
		jPanel4Layout.rowWeights = new double[] { 0.0D, 1.0D };
		this.filterModePanel.setLayout(jPanel4Layout);
		this.unitHierarchyLabel = new JLabel();
		this.filterModePanel.add(this.unitHierarchyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.unitHierarchyLabel.setText("组织层级：");
		this.unitHierarchyComboBox = new JComboBox();
		this.filterModePanel.add(this.unitHierarchyComboBox, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.refreshButton = new JButton();
		this.refreshButton.setAction(this.refreshAction);
		this.filterModePanel.add(this.refreshButton, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.filterPanel = new DataSetFilterPanel();
		this.northPanel.add(this.filterPanel, "Center");
		this.filterPanel.setName("filterPanel");
		this.filterPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.listPanel = new JPanel();
		this.listPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.listPanel.setLayout(new BorderLayout());
		this.centerPanel.add(this.listPanel, "Center");
		this.listScrollPane = new TableScrollPane();
		this.listPanel.add(this.listScrollPane, "Center");
		this.listTable = new JdbTable();
		this.listTable.setName("listTable");
		this.listTable.setEditable(false);
		this.listTable.setDataSet(this.listDataSet);
		// Double-click handling lives in ListTableMouseListener.
		this.listTable.addMouseListener(new CustomerSelectDialog.ListTableMouseListener());
		this.listScrollPane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 25, this.listTable.getRowHeight() * 15));
		this.listScrollPane.setViewportView(this.listTable);
		this.listFooterPanel = new JPanel();
		this.listPanel.add(this.listFooterPanel, "South");
		GridBagLayout jPanel3Layout = new GridBagLayout();
		jPanel3Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		jPanel3Layout.rowHeights = new int[] { 5, 0, 5 };
		this.listFooterPanel.setLayout(jPanel3Layout);
		this.maxRowsPanel = new JPanel();
		this.maxRowsPanel.setLayout(new BorderLayout());
		this.listFooterPanel.add(this.maxRowsPanel, new GridBagConstraints(3, 1, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.maxRowsLabel = new JLabel();
		this.maxRowsLabel.setText(DataModel.getDefault()
				.getLabel("MAX_ROWS"));
		this.listFooterPanel.add(this.maxRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.maxRowsSpinner = new JSpinner();
		this.listFooterPanel.add(this.maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.rowCountTitleLabel = new JLabel();
		this.rowCountTitleLabel.setText(DataModel.getDefault().getLabel(
				"ROW_COUNT"));
		this.listFooterPanel.add(this.rowCountTitleLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.listCountLabel = new JLabel();
		this.listCountLabel.setText("0");
		this.listFooterPanel.add(this.listCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.buttonPanel = new JPanel();
		GridBagLayout jPanel5Layout = new GridBagLayout();
		jPanel5Layout.columnWidths = new int[] { 5, 0, 5 };
		jPanel5Layout.rowHeights = new int[] { 5, 0, 5, 5, 5, 5, 5, 5 };
		this.buttonPanel.setLayout(jPanel5Layout);
		this.getContentPane().add(this.buttonPanel, "East");
		this.selectButton = new JButton();
		this.selectButton.setAction(this.selectAction);
		this.buttonPanel.add(this.selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.buttonPanel.add(this.cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.steppingCheckBox = new JCheckBox();
		this.steppingCheckBox.setAction(this.steppingAction);
		this.steppingCheckBox.setText(DataModel.getDefault().getCaption(
				"STEPPING"));
		this.buttonPanel.add(this.steppingCheckBox, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.buttonSpacerPanel = new JPanel();
		// The spacer takes all vertical slack, with weighty 1 and fill both, pushing the
		// select-all button to the bottom of the column.
		this.buttonPanel.add(this.buttonSpacerPanel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
		this.markAllButton = new JButton();
		this.markAllButton.setAction(this.markAllAction);
		this.buttonPanel.add(this.markAllButton, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		// Left empty here; it is handed to the wire worker when the lookup load starts.
		this.getContentPane().add(this.bottomPanel, "South");
	}

	static {
		// Default row limit, which MANDATORY_MAX_ROWS can only lower.
		CustomerSelectDialog.maxRowsLimit = 1000;
	}

	/**
	 * Disposes without setting result, so select returns null.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CustomerSelectDialog.this.dispose();
		}
	}

	/**
	 * Selects every result row; updateControls enables it only for multi-select with rows.
	 */
	private class MarkAllAction extends AbstractAction {
		MarkAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CustomerSelectDialog.this.listTable.selectAll();
		}
	}

	/**
	 * Moves every result row into the selected list; the source check means only the button itself
	 * triggers the move.
	 */
	private class MoveAllLeftAction extends AbstractAction {
		MoveAllLeftAction() {
			super("<<", null);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(CustomerSelectDialog.this.moveAllLeftButton)) {
				CustomerSelectDialog.this.transferAllRows(CustomerSelectDialog.this.listTable, CustomerSelectDialog.this.selectedDataSet);
				CustomerSelectDialog.this.listCountLabel.setText(CustomerSelectDialog.this.listDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectedCountLabel.setText(CustomerSelectDialog.this.selectedDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				// After the move, the move-left pair follows the result list selection, while
				// Select and the move-right pair follow the selected list's row count.
				CustomerSelectDialog.this.moveLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveAllLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveAllRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
			}
		}
	}

	/**
	 * Returns every collected row to the result list; only a click on its own button acts.
	 */
	private class MoveAllRightAction extends AbstractAction {
		MoveAllRightAction() {
			super(">>", null);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(CustomerSelectDialog.this.moveAllRightButton)) {
				CustomerSelectDialog.this.transferAllRows(CustomerSelectDialog.this.selectedTable, CustomerSelectDialog.this.listDataSet);
				CustomerSelectDialog.this.listCountLabel.setText(CustomerSelectDialog.this.listDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectedCountLabel.setText(CustomerSelectDialog.this.selectedDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveAllLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveAllRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
			}
		}
	}

	/**
	 * Moves the highlighted result rows into the selected list; only a click on its own button
	 * acts.
	 */
	private class MoveLeftAction extends AbstractAction {
		MoveLeftAction() {
			super("<", null);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(CustomerSelectDialog.this.moveLeftButton)) {
				CustomerSelectDialog.this.transferRows(CustomerSelectDialog.this.listTable, CustomerSelectDialog.this.selectedDataSet);
				CustomerSelectDialog.this.listCountLabel.setText(CustomerSelectDialog.this.listDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectedCountLabel.setText(CustomerSelectDialog.this.selectedDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveAllLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveAllRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
			}
		}
	}

	/**
	 * Moves the highlighted collected rows back to the result list; only a click on its own button
	 * acts.
	 */
	private class MoveRightAction extends AbstractAction {
		MoveRightAction() {
			super(">", null);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(CustomerSelectDialog.this.moveRightButton)) {
				CustomerSelectDialog.this.transferRows(CustomerSelectDialog.this.selectedTable, CustomerSelectDialog.this.listDataSet);
				CustomerSelectDialog.this.listCountLabel.setText(CustomerSelectDialog.this.listDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectedCountLabel.setText(CustomerSelectDialog.this.selectedDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveAllLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveAllRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
			}
		}
	}

	/**
	 * Runs a search with the current unit hierarchy, filter conditions and row limit.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The list is emptied before the idle check below, so it is cleared even when no new
			// search starts.
			CustomerSelectDialog.this.listDataSet.empty();
			ConditionTree unitHierBound = new ConditionTree(new ConditionJointNode("AND"));
			// Conditions are joined under an AND root: an item with a code adds UNIT_HIER_ID =
			// code, an item with an empty code adds an ISN condition, and no selected item adds
			// nothing.
			if (CustomerSelectDialog.this.unitHierarchyComboBox.getSelectedItem() != null) {
				String unitHierId = (String) ((CodeValue) CustomerSelectDialog.this.unitHierarchyComboBox.getSelectedItem()).code;
				ConditionLeafNode unitHierNode;
				if (unitHierId != null && unitHierId.length() != 0) {
					unitHierNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
					unitHierNode.setString(unitHierId);
				} else {
					unitHierNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
				}

				unitHierBound.addChildFirst(unitHierBound.getRoot(), unitHierNode);
			}

			ConditionTree filterTree = CustomerSelectDialog.this.filterPanel.buildFilterTree();
			if (!filterTree.isEmpty()) {
				// The filter panel's tree is grafted under the same root after the hierarchy node,
				// only when it has conditions.
				unitHierBound.addChildLast(unitHierBound.getRoot(), filterTree, filterTree.getRoot());
			}

			unitHierBound.shear();
			// The remote search receives the caller's bound, this combined filter and the spinner
			// value, for example maxRows 1000.
			final HashMap criteria = new HashMap();
			criteria.put("bound", CustomerSelectDialog.this.conditionTree);
			criteria.put("filter", unitHierBound);
			criteria.put("maxRows", (Integer) CustomerSelectDialog.this.maxRowsSpinner.getValue());
			// Only one remote task runs at a time; a click while the lookup load or another search
			// is running starts nothing.
			if (!CustomerSelectDialog.this.wireWorker.isIdle()) {
				return;
			}

			CustomerSelectDialog.this.wireWorker.setWorker(this.new SearchWorker(criteria));
			CustomerSelectDialog.this.wireWorker.setHook(this.new SearchHook());
			CustomerSelectDialog.this.wireWorker.start();
		}

		/**
		 * Runs as the wire worker's task; a false return from Customer.search becomes a
		 * RemoteException carrying the server message.
		 */
		private class SearchWorker implements WireWorker.Worker {
			private Object criteria;

			public SearchWorker(Object criteria) {
				this.criteria = criteria;
			}

			public Object work() throws Throwable {
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();
				VariantHolder messageHolder = new VariantHolder();
				if ((new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Customer.class).search(this.criteria, result, messageHolder)) {
					return result.value;
				} else {
					throw new RemoteException((String) messageHolder.value);
				}
			}
		}

		/**
		 * Clears itself from the shared worker, loads the results into the list and moves the
		 * cursor to the first row when any arrived.
		 */
		private class SearchHook implements WireWorker.Hook {
			private SearchHook() {}

			public void hook(Object result) {
				CustomerSelectDialog.this.wireWorker.setHook(null);
				DataSetHelper.loadFromRecordSet(CustomerSelectDialog.this.listDataSet, (RecordSet) result, true, null);
				if (!CustomerSelectDialog.this.listDataSet.isEmpty()) {
					CustomerSelectDialog.this.listDataSet.first();
				}

				CustomerSelectDialog.this.updateControls();
			}

		}
	}

	/**
	 * Builds result from the rows to return and closes the dialog; select then hands result back
	 * to its caller.
	 */
	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			if (CustomerSelectDialog.this.stepping) {
				if (CustomerSelectDialog.this.selectedDataSet.rowCount() < 0) {
					return;
				}

				// The RecordSet format comes from the selected set's column metadata, so each row
				// converts field for field.
				RecordFormat recordFormat1 = new RecordFormat("@");
				DataSetHelper.saveMetaToRecordFormat(CustomerSelectDialog.this.selectedDataSet, recordFormat1);
				CustomerSelectDialog.this.result = new RecordSet(recordFormat1);
				CustomerSelectDialog.this.result.setTrace(false);
				DataRow row = new DataRow(CustomerSelectDialog.this.selectedDataSet);
				// Selecting all rows makes every collected row part of the result, not just the
				// highlighted ones.
				CustomerSelectDialog.this.selectedTable.selectAll();
				int[] rows = CustomerSelectDialog.this.selectedTable.getSelectedRows();
				int rowCount = rows.length;

				for (int index = 0; index < rowCount; ++index) {
					int line = rows[index];
					CustomerSelectDialog.this.selectedTable.getDataSet().getDataRow(line, row);
					Record record1 = new Record(recordFormat1);
					DataSetHelper.saveRowToRecord(row, record1);
					CustomerSelectDialog.this.result.append(record1);
				}
			} else {
				// Without stepping, nothing happens unless a result row is highlighted; in
				// single-select mode there is at most one.
				if (CustomerSelectDialog.this.listTable.getSelectedRow() < 0) {
					return;
				}

				RecordFormat recordFormat = new RecordFormat("@");
				DataSetHelper.saveMetaToRecordFormat(CustomerSelectDialog.this.listDataSet, recordFormat);
				CustomerSelectDialog.this.result = new RecordSet(recordFormat);
				CustomerSelectDialog.this.result.setTrace(false);
				DataRow row = new DataRow(CustomerSelectDialog.this.listDataSet);
				int[] rows = CustomerSelectDialog.this.listTable.getSelectedRows();
				int rowCount = rows.length;

				for (int index = 0; index < rowCount; ++index) {
					int line = rows[index];
					CustomerSelectDialog.this.listTable.getDataSet().getDataRow(line, row);
					Record record = new Record(recordFormat);
					DataSetHelper.saveRowToRecord(row, record);
					CustomerSelectDialog.this.result.append(record);
				}
			}

			CustomerSelectDialog.this.dispose();
		}
	}

	/**
	 * Switches stepping mode from the check box state, swapping the select-all button for the
	 * selected list panel.
	 */
	private class SteppingAction extends AbstractAction {
		SteppingAction() {}

		public void actionPerformed(ActionEvent e) {
			// Select becomes enabled only when rows are already collected.
			if (CustomerSelectDialog.this.steppingCheckBox.isSelected()) {
				if (CustomerSelectDialog.this.selectedTable.getRowCount() > 0) {
					CustomerSelectDialog.this.selectButton.setEnabled(true);
				} else {
					CustomerSelectDialog.this.selectButton.setEnabled(false);
				}

				CustomerSelectDialog.this.stepping = true;
				CustomerSelectDialog.this.markAllButton.setVisible(false);
				CustomerSelectDialog.this.selectedPanel.setVisible(true);
			} else {
				CustomerSelectDialog.this.stepping = false;
				CustomerSelectDialog.this.selectedPanel.setVisible(false);
				CustomerSelectDialog.this.markAllButton.setVisible(true);
				CustomerSelectDialog.this.selectButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
			}

			// Showing or hiding the selected panel changes the preferred width, so the dialog is
			// repacked and re-centred on the caller's component.
			CustomerSelectDialog.this.pack();
			CustomerSelectDialog.this.setLocationRelativeTo(CustomerSelectDialog.this.owner);
		}
	}

	/**
	 * Double-click on the result list: without stepping it presses Select when enabled; in
	 * stepping mode it moves the highlighted rows to the selected list when the move button is
	 * enabled.
	 */
	private class ListTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (!CustomerSelectDialog.this.stepping) {
				if (e.getClickCount() >= 2 && CustomerSelectDialog.this.selectButton.isEnabled()) {
					CustomerSelectDialog.this.selectButton.doClick();
				}
			} else if (e.getClickCount() >= 2 && CustomerSelectDialog.this.moveLeftButton.isEnabled()) {
				CustomerSelectDialog.this.transferRows(CustomerSelectDialog.this.listTable, CustomerSelectDialog.this.selectedDataSet);
				CustomerSelectDialog.this.listCountLabel.setText(CustomerSelectDialog.this.listDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectedCountLabel.setText(CustomerSelectDialog.this.selectedDataSet.rowCount() + "");
				CustomerSelectDialog.this.selectButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveAllLeftButton.setEnabled(CustomerSelectDialog.this.listTable.getSelectedRows().length > 0);
				CustomerSelectDialog.this.moveRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
				CustomerSelectDialog.this.moveAllRightButton.setEnabled(CustomerSelectDialog.this.selectedDataSet.getRowCount() > 0);
			}

		}
	}
	/**
	 * Created in buildComponents and made the default button in initialize2.
	 */
	private JButton refreshButton;
	/**
	 * True until the first lookup load succeeds; windowOpened starts the load only while it is
	 * set.
	 */
	private boolean initialLoadPending = true;
	/**
	 * Set in loadLookupData and read in applyLookupData; null when the configured value is not
	 * among the fetched hierarchies.
	 */
	private String defaultUnitHierarchyId = null;
}
