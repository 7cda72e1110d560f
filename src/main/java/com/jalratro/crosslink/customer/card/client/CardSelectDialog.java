/*
 * Shows a modal dialog that searches cards on the server and lets the user pick one or more of
 * them, handing the picks back as a RecordSet from the static select method. select attaches the
 * dialog to the nearest Dialog or Frame, copies in the caller's bound condition and selection
 * mode, and blocks in setVisible until an action disposes the dialog. Refresh packs the filter
 * panel's conditions, the bound and the spinner's row limit into a map, and the worker sends that
 * map to the remote Card search; a hook then loads the reply into listSet. In stepping mode, rows
 * move between listSet and selectedSet keyed by CARD_NUM, and Select exports selectedSet instead
 * of the list selection. updateButtonStates is the shared step that recomputes which buttons are
 * enabled and what the row-count labels show after each change.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.card.intf.Card;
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
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class CardSelectDialog extends JDialog {

	/**
	 * Bound to the filter panel's refresh button when that button is visible, and also fired
	 * directly once the window opens if autoRefresh is set.
	 */
	private RefreshAction refreshAction = new RefreshAction();

	private SteppingAction steppingAction = new SteppingAction();

	private SelectAction selectAction = new SelectAction();

	private CancelAction cancelAction = new CancelAction();

	private MarkAllAction markAllAction = new MarkAllAction();

	private MoveLeftAction moveLeftAction = new MoveLeftAction();

	private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();

	private MoveRightAction moveRightAction = new MoveRightAction();

	private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

	/**
	 * Shows listSet's row count; both updateButtonStates and the move handlers rewrite it.
	 */
	private JLabel listCountLabel;

	private JLabel rowCountCaptionLabel;

	private JPanel maxRowsPanel;

	/**
	 * Its value goes to the search as "maxRows"; initialize limits its range when the
	 * MANDATORY_MAX_ROWS parameter is positive.
	 */
	private JSpinner maxRowsSpinner;

	private JLabel maxRowsLabel;

	private JPanel listButtonPanel;

	/**
	 * Code and description lookup used by the card type picklist column; initialize fills it from
	 * system codes after the columns exist.
	 */
	private StorageDataSet cardTypeSet;

	private StorageDataSet cardStatusSet;

	/**
	 * Has the same column structure as listSet and holds the rows picked in stepping mode; it
	 * never holds two rows with the same CARD_NUM, because moveSelectedRows skips a card that is
	 * already present.
	 */
	private StorageDataSet selectedSet;

	private JLabel selectedCountLabel;

	private JLabel lineCountLabel;

	private JPanel lineCountPanel;

	private JdbTable selectedTable;

	private TableScrollPane selectedScrollPane;

	private JButton moveAllRightButton;

	private JButton moveRightButton;

	private JButton moveAllLeftButton;

	private JButton moveLeftButton;

	/**
	 * Visible only for multi-select dialogs; select clicks it so those dialogs open in stepping
	 * mode.
	 */
	private JCheckBox steppingCheckBox;

	/**
	 * Hidden until stepping is switched on; SteppingAction shows and hides it.
	 */
	private JPanel selectedPanel;

	private JPanel selectedBodyPanel;

	private JPanel transferButtonPanel;

	/**
	 * Holds the search results; its 21 columns are defined in createComponents and drive both
	 * tables.
	 */
	private StorageDataSet listSet;

	private JdbTable listTable;

	private TableScrollPane listScrollPane;

	private JPanel listSpacerPanel;

	private JButton markAllButton;

	private JButton cancelButton;

	private JButton selectButton;

	private JPanel listPanel;

	/**
	 * Turns the user's input into the filter ConditionTree; its saved configuration is loaded
	 * against listSet in initialize.
	 */
	private DataSetFilterPanel filterPanel;

	/**
	 * Starts empty and is passed to the worker's attachDesktop, together with centerPanel and
	 * buttonPanel, when the window opens.
	 */
	private JPanel southPanel;

	private JPanel buttonPanel;

	private JPanel centerPanel;

	/**
	 * Runs the remote search; RefreshAction returns without starting a new search while this
	 * worker is not idle.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Condition from the caller, sent with every search next to the filter; select fills it
	 * through marshal and unmarshal of the caller's tree instead of keeping the caller's object.
	 */
	private ConditionTree bound = new ConditionTree();

	/**
	 * Stays null unless SelectAction builds it; select resets it before showing the dialog and
	 * returns it afterwards, so Cancel, Escape or closing the window give the caller null.
	 */
	private RecordSet resultSet = null;

	/**
	 * Set by select; it decides the table's selection mode, whether the stepping checkbox is
	 * visible and whether mark-all can be enabled.
	 */
	private boolean multiSelect = false;

	/**
	 * When true, windowOpened queues an immediate search instead of waiting for the user to
	 * refresh.
	 */
	private boolean autoRefresh = false;

	/**
	 * SteppingAction uses it to re-centre the dialog after packing to its new size.
	 */
	private Component owner = null;

	/**
	 * Mirrors the stepping checkbox; it switches double-click and Select between the list
	 * selection and selectedSet.
	 */
	private boolean stepping = false;

	/**
	 * Closes the dialog without touching resultSet, so select returns null; initialize also binds
	 * it to the cancel hot key (ESC by default).
	 */
	private class CancelAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null); //$NON-NLS-1$
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			dispose();
		}

	}

	/**
	 * A double-click means different things by mode: outside stepping it presses Select, but only
	 * when Select is enabled; in stepping it moves the clicked selection into selectedSet, under
	 * the same enablement check as the "<" button.
	 */
	private class ListTableMouseListener extends MouseAdapter {

		// ~ Methods
		// --------------------------------------------------------------

		public void mouseClicked(MouseEvent e) {
			if (!stepping) {
				if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
					selectButton.doClick();
				}
			} else {
				if (e.getClickCount() >= 2 && moveLeftButton.isEnabled()) {
					// moveSelectedRows already calls updateButtonStates; the lines after it then
					// tie the two move-left buttons to whatever list selection remains, not to
					// listSet's size.
					moveSelectedRows(listTable, selectedSet);
					listCountLabel.setText(String.valueOf(listSet.rowCount()));
					selectedCountLabel.setText(String
							.valueOf(selectedSet.rowCount()));
					selectButton.setEnabled(selectedSet.getRowCount() > 0);
					moveLeftButton
							.setEnabled((listTable.getSelectedRows().length > 0));
					moveAllLeftButton
							.setEnabled((listTable.getSelectedRows().length > 0));
					moveRightButton
							.setEnabled((selectedSet.getRowCount() > 0));
					moveAllRightButton
							.setEnabled((selectedSet.getRowCount() > 0));
				}
			}
		}

	}

	/**
	 * Highlights every list row. updateButtonStates enables it only for multi-select dialogs with
	 * rows loaded, and stepping mode hides its button.
	 */
	private class MarkAllAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		MarkAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null); //$NON-NLS-1$
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			listTable.selectAll();
		}

	}

	/**
	 * The "<<" button: moves every listSet row into selectedSet.
	 */
	private class MoveAllLeftAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		MoveAllLeftAction() {
			super("<<", null); //$NON-NLS-1$
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			// Acts only when the event's source is moveAllLeftButton; an event from any other
			// source does nothing.
			if (e.getSource().equals(moveAllLeftButton)) {
				moveAllRows(listTable, selectedSet);
				listCountLabel.setText(String.valueOf(listSet.rowCount()));
				selectedCountLabel.setText(String
						.valueOf(selectedSet.rowCount()));
				// In stepping mode Select depends on selectedSet having rows, matching what
				// updateButtonStates computes for a multi-select dialog in stepping mode.
				selectButton.setEnabled((selectedSet.getRowCount() > 0));
				moveLeftButton
						.setEnabled((listTable.getSelectedRows().length > 0));
				moveAllLeftButton
						.setEnabled((listTable.getSelectedRows().length > 0));
				moveRightButton.setEnabled((selectedSet.getRowCount() > 0));
				moveAllRightButton.setEnabled((selectedSet.getRowCount() > 0));
			}
		}

	}

	/**
	 * The ">>" button: returns every selectedSet row to listSet through the same duplicate check
	 * by CARD_NUM.
	 */
	private class MoveAllRightAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		MoveAllRightAction() {
			super(">>", null); //$NON-NLS-1$
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			// Acts only when the event's source is moveAllRightButton.
			if (e.getSource().equals(moveAllRightButton)) {
				moveAllRows(selectedTable, listSet);
				listCountLabel.setText(String.valueOf(listSet.rowCount()));
				selectedCountLabel.setText(String
						.valueOf(selectedSet.rowCount()));
				selectButton.setEnabled((selectedSet.getRowCount() > 0));
				moveLeftButton
						.setEnabled((listTable.getSelectedRows().length > 0));
				moveAllLeftButton
						.setEnabled((listTable.getSelectedRows().length > 0));
				moveRightButton.setEnabled((selectedSet.getRowCount() > 0));
				moveAllRightButton.setEnabled((selectedSet.getRowCount() > 0));
			}
		}

	}

	/**
	 * The "<" button: moves the highlighted list rows into selectedSet.
	 */
	private class MoveLeftAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		MoveLeftAction() {
			super("<", null); //$NON-NLS-1$
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(moveLeftButton)) {
				moveSelectedRows(listTable, selectedSet);
				listCountLabel.setText(String.valueOf(listSet.rowCount()));
				selectedCountLabel.setText(String
						.valueOf(selectedSet.rowCount()));
				selectButton.setEnabled((selectedSet.getRowCount() > 0));
				moveLeftButton
						.setEnabled((listTable.getSelectedRows().length > 0));
				moveAllLeftButton
						.setEnabled((listTable.getSelectedRows().length > 0));
				moveRightButton.setEnabled((selectedSet.getRowCount() > 0));
				moveAllRightButton.setEnabled((selectedSet.getRowCount() > 0));
			}
		}
	}

	/**
	 * The ">" button: moves the highlighted selectedSet rows back into listSet.
	 */
	private class MoveRightAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		MoveRightAction() {
			super(">", null); //$NON-NLS-1$
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(moveRightButton)) {
				moveSelectedRows(selectedTable, listSet);
				listCountLabel.setText(String.valueOf(listSet.rowCount()));
				selectedCountLabel.setText(String
						.valueOf(selectedSet.rowCount()));
				selectButton.setEnabled((selectedSet.getRowCount() > 0));
				moveLeftButton
						.setEnabled((listTable.getSelectedRows().length > 0));
				moveAllLeftButton
						.setEnabled((listTable.getSelectedRows().length > 0));
				moveRightButton.setEnabled((selectedSet.getRowCount() > 0));
				moveAllRightButton.setEnabled((selectedSet.getRowCount() > 0));
			}
		}

	}

	/**
	 * 将左边表格内容移动到右边/将右边表格内容移动到左边
	 * 
	 * @param fromTable
	 *            原表
	 * @param toDataSet
	 *            目标表
	 */
	private void moveSelectedRows(final JdbTable fromTable,
			final DataSet toDataSet) {
		// With nothing selected, getSelectedRow returns -1 and the method leaves both datasets
		// untouched.
		if (fromTable.getSelectedRow() < 0) {
			return;
		}
		DataSet fromDataSet = fromTable.getDataSet();
		int[] rows = fromTable.getSelectedRows();

		DataRow dataRow = new DataRow(fromDataSet);
		DataRow newRow = new DataRow(toDataSet);
		// seekRow carries only CARD_NUM, so locate treats two rows as the same card when their
		// card numbers match, whatever the other columns hold.
		DataRow seekRow = new DataRow(toDataSet, new String[] { "CARD_NUM" });

		// Each selected row is copied into the target unless the target already holds its
		// CARD_NUM. For example, moving cards A and B into a target that already holds B adds only
		// A, but the deletes below still remove both from the source.
		for (int row : rows) {
			fromDataSet.getDataRow(row, dataRow);
			seekRow.setString("CARD_NUM", dataRow.getString("CARD_NUM"));
			if (!toDataSet.locate(seekRow, Locate.FIRST)) {
				dataRow.copyTo(newRow);
				toDataSet.addRow(newRow);
				toDataSet.last();
			}
		}

		// 先记录所有的InternalRow
		long[] internalRows = new long[rows.length];
		// Deleting by visible index would shift the later indices. With rows 2 and 5 selected,
		// deleting row 2 turns old row 5 into row 4, so an index-based second delete would hit the
		// wrong row; internal row ids do not shift this way.
		for (int i = 0; i < rows.length; i++) {
			// goToRow moves the cursor so that getInternalRow reads this row's id.
			fromDataSet.goToRow(rows[i]);
			internalRows[i] = fromDataSet.getInternalRow();
		}
		// 再利用InternalRow删除行
		for (long intrl : internalRows) {
			fromDataSet.goToInternalRow(intrl);
			fromDataSet.deleteRow();
		}
		
		// Both datasets are posted only after every add and delete has been done.
		toDataSet.post();
		fromDataSet.post();
		
		// Recomputes the enabled buttons and labels; the action handlers that call this then
		// overwrite some of those states.
		this.updateButtonStates();
	}
	
	/**
	 * 将原表全部数据移动到新表
	 * 
	 * @param fromTable
	 * @param toDataSet
	 */
	private void moveAllRows(final JdbTable fromTable, final DataSet toDataSet) {
		// An empty table returns at once; otherwise selectAll makes every row pass through
		// moveSelectedRows' duplicate check and its delete by internal row id.
		if (fromTable.getRowCount() <= 0)
			return;

		fromTable.selectAll();
		this.moveSelectedRows(fromTable, toDataSet);
	}

	private class RefreshAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null); //$NON-NLS-1$
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			// The list is cleared first; this also happens when the idle check below returns
			// without starting a new search.
			listSet.empty();

			ConditionTree filter = filterPanel.buildFilterTree();
			// This map is the criteria object passed to Card.search, with the keys "bound",
			// "filter" and "maxRows"; maxRows is the spinner's current Integer value.
			Map<String, Object> workerMap = new HashMap<String, Object>();
			workerMap.put("bound", bound);
			workerMap.put("filter", filter);
			workerMap.put("maxRows", (Integer) maxRowsSpinner.getValue());
			if (!worker.isIdle())
				return;
			// The worker calls work(), which opens a Card stub over the default consumer's
			// session. When search returns true, the filled record set becomes the result; when it
			// returns false, the error text in errorStringHolder is thrown as a RemoteException.
			class SearchWorker implements WireWorker.Worker {

				// ~ Instance fields
				// ----------------------------------------------

				private Object criteria;

				// ~ Constructors
				// -------------------------------------------------------

				public SearchWorker(Object criteria) {
					this.criteria = criteria;
				}

				// ~ Methods
				// ----------------------------------------------------------

				public Object work() throws Throwable {
					VariantHolder recordSetHolder = new VariantHolder();
					// The holder starts out with an empty TransientRecordSet before search is
					// called.
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorStringHolder = new VariantHolder();
					if ((new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()))
							.newStub(com.jalratro.crosslink.customer.card.intf.Card.class)
							.search(criteria, recordSetHolder, errorStringHolder))
						return recordSetHolder.value;
					else
						throw (new RemoteException(
								(String) errorStringHolder.value));
				}

			}
			worker.setWorker(new SearchWorker(workerMap));
			// Receives the value that work() returned. It removes itself from the worker first,
			// then loads the reply into listSet.
			class SearchHook implements WireWorker.Hook {

				// ~ Methods
				// ----------------------------------------------------------

				public void hook(Object result) {
					worker.setHook(null);
					DataSetHelper.loadFromRecordSet(listSet,
							(RecordSet) result, true, null);
					// Moves to the first row only when rows came back, since an empty set has no
					// row to move to.
					if (!listSet.isEmpty())
						listSet.first();
					// Refreshes the buttons and counts for the new list. On failure, the worker's
					// corrector, set in windowOpened, does the same.
					updateButtonStates();
				}

			}
			worker.setHook(new SearchHook());
			worker.start();
		}
	}

	/**
	 * Builds resultSet from selectedSet in stepping mode, or from the list selection otherwise,
	 * and then disposes the dialog so that select can return the result.
	 */
	private class SelectAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null); //$NON-NLS-1$
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			if (stepping) {
				if (selectedSet.rowCount() < 0) {
					return;
				}
				// The record format is built from the dataset's own metadata, so resultSet follows
				// the dataset's columns.
				RecordFormat recordFormat = new RecordFormat("@"); //$NON-NLS-1$
				DataSetHelper.saveMetaToRecordFormat(selectedSet, recordFormat);
				resultSet = new RecordSet(recordFormat);
				resultSet.setTrace(false);
				DataRow dataRow = new DataRow(selectedSet);
				// Highlights every row first, so all of selectedSet is exported, not just the rows
				// the user has highlighted.
				selectedTable.selectAll();
				int[] selectedRows = selectedTable.getSelectedRows();
				for (int selectedRow : selectedRows) {
					selectedTable.getDataSet().getDataRow(selectedRow, dataRow);
					Record record = new Record(recordFormat);
					DataSetHelper.saveRowToRecord(dataRow, record);
					resultSet.append(record);
				}
			} else {
				// With no list row selected, resultSet stays null and the dialog stays open.
				if (listTable.getSelectedRow() < 0) {
					return;
				}
				RecordFormat recordFormat = new RecordFormat("@"); //$NON-NLS-1$
				DataSetHelper.saveMetaToRecordFormat(listSet, recordFormat);
				resultSet = new RecordSet(recordFormat);
				resultSet.setTrace(false);
				DataRow dataRow = new DataRow(listSet);
				// In single-selection mode this array holds at most one row.
				int[] selectedRows = listTable.getSelectedRows();
				for (int selectedRow : selectedRows) {
					listTable.getDataSet().getDataRow(selectedRow, dataRow);
					Record record = new Record(recordFormat);
					DataSetHelper.saveRowToRecord(dataRow, record);
					resultSet.append(record);
				}
			}
			dispose();
		}

	}

	/**
	 * Its caption comes from setText in createComponents, not from the action. It reads the
	 * checkbox state after the click has toggled it.
	 */
	private class SteppingAction extends AbstractAction {

		// ~ Constructors
		// -----------------------------------------------------------

		SteppingAction() {
		}

		// ~ Methods
		// --------------------------------------------------------------

		public void actionPerformed(ActionEvent e) {
			// Switching stepping on shows the selected panel, hides mark-all and bases Select on
			// selectedTable's rows; switching it off reverses this and bases Select on the list
			// selection.
			if (steppingCheckBox.isSelected()) {
				if (selectedTable.getRowCount() > 0) {
					selectButton.setEnabled(true);
				} else {
					selectButton.setEnabled(false);
				}
				stepping = true;
				markAllButton.setVisible(false);
				selectedPanel.setVisible(true);
			} else {
				stepping = false;
				selectedPanel.setVisible(false);
				markAllButton.setVisible(true);
				selectButton.setEnabled((listTable.getSelectedRows().length > 0));
			}
			// Showing or hiding the west panel changes the dialog's preferred size, so it is
			// packed again and re-centred on owner.
			pack();
			setLocationRelativeTo(owner);
		}

	}

	/**
	 * Static, so every dialog of this class shares it. Once initialize lowers it with Math.min,
	 * later dialogs in the same class loader start from the lowered value.
	 */
	private static int defaultMaxRows = 1000;

	/**
	 * Creates a dialog with no owner; select uses it when owner has no Dialog or Frame ancestor.
	 */
	public CardSelectDialog() {
		initialize();
	}

	public CardSelectDialog(Dialog owner) {
		super(owner);

		initialize();
	}

	public CardSelectDialog(Frame owner) {
		super(owner);

		initialize();
	}

	/**
	 * Builds the components and loads the filter configuration under a key made from the class
	 * name with slashes, then "#", then the panel name, for example
	 * ".../card/client/CardSelectDialog#filterPanel". An exception here is printed, and
	 * construction carries on.
	 */
	private void initialize() {
		this.setBounds(0, 0, 800, 400);
		try {
			createComponents();
			filterPanel
					.loadConfig(
							listSet,
							com.jalratro.crosslink.customer.card.client.CardSelectDialog.class
									.getName().replace('.', '/')
									+ "#" + filterPanel.getName()); //$NON-NLS-1$
			// The refresh action, and Enter as the default button, are wired only when the filter
			// panel shows its refresh button.
			if (filterPanel.getRefreshButton().isVisible()) {
				filterPanel.getRefreshButton().setAction(refreshAction);
				this.getRootPane().setDefaultButton(
						filterPanel.getRefreshButton());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing or non-numeric MANDATORY_MAX_ROWS leaves 0, which means no cap. A value of 500
		// gives defaultMaxRows min(1000, 500) = 500 and a spinner range of 1 to 500.
		int maxAllowed = 0;
		try {
			maxAllowed = Integer.parseInt(SysParameterHelper
					.getValue("MANDATORY_MAX_ROWS"));
		} catch (Exception ignore) {
		}
		if (maxAllowed > 0) {
			defaultMaxRows = Math.min(defaultMaxRows, maxAllowed);
			SpinnerNumberModel spinnerModel = (SpinnerNumberModel) (maxRowsSpinner
					.getModel());
			spinnerModel.setMinimum(1);
			spinnerModel.setMaximum(maxAllowed);
		}
		// The value is set after the limits; without a cap the spinner keeps the unbounded number
		// model that JSpinner() creates.
		maxRowsSpinner.setValue(defaultMaxRows);
		pack();

		// DEFAULT_HOT_KEYS holds "COMMAND=KEY" entries separated by ';'. Entries that are empty,
		// lack '=' or end with '=' are skipped, so "SL=F5;ES=" yields only SL mapped to F5.
		String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS"); //$NON-NLS-1$
		Map<String, String> hotKeyMap = new HashMap<String, String>();
		if (hotKeys.length() > 0) {
			String[] hotKeyArray = hotKeys.split(";"); //$NON-NLS-1$
			for (String hotKey : hotKeyArray) {
				if (hotKey.length() == 0 || hotKey.indexOf('=') < 0
						|| hotKey.indexOf('=') == hotKey.length() - 1) {
					continue;
				}
				// The entry is split at its first '=', so "SL=a=b" maps SL to "a=b".
				int sep = hotKey.indexOf('=');
				hotKeyMap.put(hotKey.substring(0, sep),
						hotKey.substring(sep + 1));
			}
		}
		// These are parallel arrays read by the same index: SL pairs with F9 and selectAction, ES
		// with ESC and cancelAction.
		String[] commands = new String[] { "SL", "ES" }; //$NON-NLS-1$ //$NON-NLS-2$
		String[] defaultHotKeys = new String[] { "F9", "ESC" }; //$NON-NLS-1$ //$NON-NLS-2$
		Action[] actions = new Action[] { selectAction, cancelAction };
		// The keys are bound with the ancestor-of-focused-component condition on the content pane,
		// so they work while any child control has focus.
		InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();
		for (int i = 0; i < commands.length; i++) {
			String command = commands[i];
			String hotKey = hotKeyMap.get(command);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKey);
			// When no keystroke can be built, a configured entry leaves the command with no key at
			// all, while a command with no entry falls back to defaultHotKeys[i].
			if (keyStroke == null) {
				if (hotKey != null) {
					continue;
				}
				keyStroke = KeyStrokeHelper.buildKeyStroke(defaultHotKeys[i]);
			}
			inputMap.put(keyStroke, command);
			actionMap.put(command, actions[i]);
		}

		// Registers the help key on the root pane, using the class name as the topic.
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		// Fills the lookup sets of the two picklist columns; this runs after createComponents has
		// attached the sets to those columns.
		DataSetHelper.loadFromRecordSet(cardTypeSet, SysCodeHelper
				.getRecordSet("CARD_TYPE"));
		DataSetHelper.loadFromRecordSet(cardStatusSet, SysCodeHelper
				.getRecordSet("CARD_STATUS"));

		// windowOpened fires when the window is first shown. The worker is attached to the visible
		// panels there, and both the corrector (given the Throwable) and the resumer call
		// updateButtonStates.
		this.addWindowListener(new WindowAdapter() {

			public void windowOpened(WindowEvent e) {
				worker.attachDesktop(getTitle(), 3,
						southPanel, new Component[] { centerPanel, buttonPanel });
				worker.setCorrector(new WireWorker.Corrector() {

					public void correct(Throwable t) {
						updateButtonStates();
					}

				});
				worker.setResumer(new WireWorker.Resumer() {

					public void resume() {
						updateButtonStates();
					}

				});

				// invokeLater runs the search after the open event has been handled, sending a
				// synthetic ActionEvent whose source is the action. Without autoRefresh, only the
				// buttons are updated.
				if (autoRefresh) {
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							refreshAction.actionPerformed(new ActionEvent(
									refreshAction, 0,
									(String) refreshAction
											.getValue(Action.ACTION_COMMAND_KEY)));
						}

					});
				} else {
					updateButtonStates();
				}
			}

		});
	}

	/**
	 * Select depends on the list selection, except in a multi-select dialog in stepping mode,
	 * where it needs rows in selectedTable. For example, with stepping on, 3 list rows highlighted
	 * and selectedSet empty, Select is disabled. Because the buttons use these actions, enabling
	 * an action also enables its button.
	 */
	private void updateButtonStates() {
		boolean enableSelect = (listTable.getSelectedRowCount() > 0);
		if (multiSelect && stepping) {
			enableSelect = (selectedTable.getRowCount() > 0);
		}
		boolean enableMarkAll = (multiSelect && listSet.getRowCount() > 0);
		selectAction.setEnabled(enableSelect);
		markAllAction.setEnabled(enableMarkAll);
		// Each pair of move buttons is disabled when its source dataset is empty or not open.
		if (listSet.getRowCount() == 0 || !listSet.isOpen()) {
			moveLeftButton.setEnabled(false);
			moveAllLeftButton.setEnabled(false);
		} else {
			moveLeftButton.setEnabled(true);
			moveAllLeftButton.setEnabled(true);
		}
		if (selectedSet.getRowCount() == 0 || !selectedSet.isOpen()) {
			moveRightButton.setEnabled(false);
			moveAllRightButton.setEnabled(false);
		} else {
			moveRightButton.setEnabled(true);
			moveAllRightButton.setEnabled(true);
		}
		listCountLabel.setText(String.valueOf(listSet.rowCount()));
		selectedCountLabel.setText(String.valueOf(selectedSet.rowCount()));
	}

	/**
	 * Returns the picked rows, or null if nothing was chosen. owner must not be null: when it is
	 * neither a Dialog nor a Frame, its parents are walked up to the first Dialog or Frame, and if
	 * none exists the dialog gets no owner.
	 */
	public static RecordSet select(Component owner, ConditionTree bound,
			boolean multiSelect, boolean autoRefresh) {
		CardSelectDialog dialog = null;
		if (owner instanceof Dialog) {
			dialog = new CardSelectDialog((Dialog) owner);
		} else if (owner instanceof Frame) {
			dialog = new CardSelectDialog((Frame) owner);
		} else {
			Container parent = owner.getParent();
			while (parent != null) {
				if (parent instanceof Dialog) {
					dialog = new CardSelectDialog((Dialog) parent);
					break;
				} else if (parent instanceof Frame) {
					dialog = new CardSelectDialog((Frame) parent);
					break;
				}
				parent = parent.getParent();
			}
			if (parent == null) {
				dialog = new CardSelectDialog();
			}
		}
		dialog.setLocationRelativeTo(owner);
		// A null bound leaves the dialog's own empty ConditionTree.
		if (bound != null) {
			dialog.bound.unmarshal(bound.marshal());
		}
		dialog.multiSelect = multiSelect;
		if (multiSelect) {
			dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		// For a multi-select dialog, doClick runs SteppingAction with the box checked, so the
		// dialog opens with the selected panel showing.
		dialog.steppingCheckBox.setVisible(multiSelect);
		if (multiSelect) {
			dialog.steppingCheckBox.requestFocus();
			dialog.steppingCheckBox.doClick();
		}
		dialog.resultSet = null;
		dialog.autoRefresh = autoRefresh;
		dialog.owner = owner;
		// Blocks until the dialog is closed, because createComponents made it modal; resultSet is
		// read only after that.
		dialog.setVisible(true);
		return dialog.resultSet;
	}

	/**
	 * Defines the 21 columns, builds both tables and lays out the panels; initialize calls it
	 * before anything reads these fields.
	 */
	private void createComponents() throws Exception {

		listSet = new StorageDataSet();
		cardTypeSet = new StorageDataSet();
		cardStatusSet = new StorageDataSet();
		// Each setModel ties a column to a "TABLE.COLUMN" entry of the data model; the id and code
		// columns are hidden with setVisible(0), and most display columns are made read-only.
		Column column1 = new Column();
		column1.setModel("CARD.CARD_NUM");
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("CARD.CUST_ID");
		Column column3 = new Column();
		column3.setEditable(false);
		column3.setModel("CUST.CUST_NUM");
		Column column4 = new Column();
		column4.setEditable(false);
		column4.setModel("CUST.CUST_NAME");
		Column column5 = new Column();
		column5.setEditable(false);
		column5.setModel("SYS_PRSNL.MOBILE_NUM");
		Column column6 = new Column();
		column6.setVisible(0);
		column6.setModel("CARD.CARD_TYPE");
		Column column7 = new Column();
		// Looks up the hidden CARD_TYPE code in cardTypeSet's CODE column and shows the matching
		// DESCRIPTION; column21 does the same for CARD_STATUS using cardStatusSet.
		column7.setPickList(new PickListDescriptor(cardTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CARD_TYPE" }, "DESCRIPTION", true));
		column7.setModel("SYS_CODE_DESC.CARD_TYPE_DESC");
		Column column8 = new Column();
		column8.setVisible(0);
		column8.setModel("CARD.HOLD_UNIT_ID");
		Column column9 = new Column();
		column9.setEditable(false);
		column9.setModel("HOLD_UNIT.HOLD_UNIT_CODE");
		Column column10 = new Column();
		column10.setEditable(false);
		column10.setModel("HOLD_UNIT.HOLD_UNIT_NAME");
		Column column11 = new Column();
		column11.setVisible(0);
		column11.setModel("CARD.OPEN_SHOP_ID");
		Column column12 = new Column();
		column12.setEditable(false);
		column12.setModel("OPEN_SHOP.OPEN_SHOP_NUM");
		Column column13 = new Column();
		column13.setEditable(false);
		column13.setModel("OPEN_SHOP.OPEN_SHOP_NAME");
		Column column14 = new Column();
		column14.setVisible(0);
		column14.setModel("CARD.OPENER_ID");
		Column column15 = new Column();
		column15.setEditable(false);
		column15.setModel("OPENER.OPENER_NUM");
		Column column16 = new Column();
		column16.setEditable(false);
		column16.setModel("OPENER.OPENER_NAME");
		Column column17 = new Column();
		column17.setEditable(false);
		column17.setModel("CARD.OPEN_DATE");
		Column column18 = new Column();
		column18.setEditable(false);
		column18.setModel("CARD.PAR_VAL");
		Column column19 = new Column();
		column19.setModel("CARD.EXPD_DATE");
		Column column20 = new Column();
		column20.setVisible(0);
		column20.setModel("CARD.CARD_STATUS");
		Column column21 = new Column();
		column21.setPickList(new PickListDescriptor(cardStatusSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CARD_STATUS" }, "DESCRIPTION", true));
		column21.setModel("SYS_CODE_DESC.CARD_STATUS_DESC");
		listSet.setColumns(new Column[] { column1, column2, column3, column4,
				column5, column6, column7, column8, column9, column10, column11,
				column12, column13, column14, column15, column16, column17,
				column18, column19, column20, column21 });
		listSet.open();
		selectedSet = new StorageDataSet();
		// selectedSet gets the same columns as listSet, so DataRow.copyTo between them matches
		// column for column.
		selectedSet = listSet.cloneDataSetStructure();
		selectedSet.open();
		// Being modal is what makes setVisible in select block until the dialog closes.
		this.setModal(true);
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"SELECT_OF"), DataModel.getDefault().getCaption("CARD")));
		selectedPanel = new JPanel();
		selectedPanel.setLayout(new BorderLayout());
		selectedPanel.setVisible(false);
		selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SELECTED_LIST"), TitledBorder.LEFT,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.getContentPane().add(selectedPanel, BorderLayout.WEST);
		selectedBodyPanel = new JPanel();
		selectedBodyPanel.setLayout(new BorderLayout());
		selectedPanel.add(selectedBodyPanel);
		selectedScrollPane = new TableScrollPane();
		selectedBodyPanel.add(selectedScrollPane);
		selectedTable = new JdbTable();
		selectedTable.setName("selectedTable");
		selectedTable.setEditable(false);
		selectedTable.setDataSet(selectedSet);
		selectedScrollPane.setViewportView(selectedTable);
		// Sized in multiples of the row height: 10 rows wide and 20 rows high.
		selectedScrollPane.setPreferredSize(new Dimension(selectedTable
				.getRowHeight() * 10, selectedTable.getRowHeight() * 20));
		lineCountPanel = new JPanel();
		selectedBodyPanel.add(lineCountPanel, BorderLayout.SOUTH);
		GridBagLayout lineCountPanelLayout = new GridBagLayout();
		lineCountPanelLayout.columnWeights = new double[] { 1.0, 0.0, 0.0, 0.0 };
		lineCountPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		lineCountPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		lineCountPanel.setLayout(lineCountPanelLayout);
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		lineCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		selectedCountLabel = new JLabel();
		selectedCountLabel.setText("0");
		lineCountPanel.add(selectedCountLabel, new GridBagConstraints(2, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		transferButtonPanel = new JPanel();
		GridBagLayout jPanel2Layout = new GridBagLayout();
		jPanel2Layout.rowHeights = new int[] { 0, 0, 5, 5, 5, 5 };
		jPanel2Layout.columnWidths = new int[] { 5, 0, 5 };
		transferButtonPanel.setLayout(jPanel2Layout);
		selectedPanel.add(transferButtonPanel, BorderLayout.EAST);
		moveLeftButton = new JButton();
		moveLeftButton.setAction(moveLeftAction);
		// The transfer buttons sit in grid rows 0, 2, 4 and 6, with small fixed rows between them.
		transferButtonPanel.add(moveLeftButton, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		moveAllLeftButton = new JButton();
		moveAllLeftButton.setAction(moveAllLeftAction);
		transferButtonPanel.add(moveAllLeftButton, new GridBagConstraints(1, 2,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		moveRightButton = new JButton();
		moveRightButton.setAction(moveRightAction);
		transferButtonPanel.add(moveRightButton, new GridBagConstraints(1, 4,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		moveAllRightButton = new JButton();
		moveAllRightButton.setAction(moveAllRightAction);
		transferButtonPanel.add(moveAllRightButton, new GridBagConstraints(1,
				6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The filter panel sits above the list, and both go in the centre, between the selected
		// panel on the west and the buttons on the east.
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);

		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("filterPanel");
		centerPanel.add(filterPanel, BorderLayout.NORTH);
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		listPanel = new JPanel();
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		listPanel.setLayout(new BorderLayout());
		centerPanel.add(listPanel, BorderLayout.CENTER);

		listScrollPane = new TableScrollPane();
		listPanel.add(listScrollPane, BorderLayout.CENTER);

		listTable = new JdbTable();
		listTable.setName("listTable");
		listTable.setEditable(false);
		listTable.setDataSet(listSet);
		listTable.addMouseListener(new ListTableMouseListener());
		// The list is 25 row heights wide, so it is wider than the selected table next to it.
		listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25, listTable.getRowHeight() * 20));
		listScrollPane.setViewportView(listTable);

		listButtonPanel = new JPanel();
		listPanel.add(listButtonPanel, BorderLayout.SOUTH);
		GridBagLayout listButtonPanelLayout = new GridBagLayout();
		listButtonPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		listButtonPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		listButtonPanel.setLayout(listButtonPanelLayout);
		maxRowsPanel = new JPanel();
		maxRowsPanel.setLayout(new BorderLayout());
		// The max-rows panel takes all spare width (weightx 1.0), pushing the row count caption
		// and value to the right edge.
		listButtonPanel.add(maxRowsPanel,
				new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 3, 1));
		maxRowsLabel = new JLabel();
		maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
		listButtonPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		maxRowsSpinner = new JSpinner();
		listButtonPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountCaptionLabel = new JLabel();
		rowCountCaptionLabel.setText(DataModel.getDefault()
				.getLabel("ROW_COUNT"));
		listButtonPanel.add(rowCountCaptionLabel, new GridBagConstraints(4, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		listCountLabel = new JLabel();
		listCountLabel.setText("0");
		listButtonPanel.add(listCountLabel, new GridBagConstraints(5, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// The east column holds Select, Cancel and the stepping checkbox at the top; the spacer
		// with weighty 1.0 pushes mark-all to the bottom.
		buttonPanel = new JPanel();
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		buttonPanelLayout.rowHeights = new int[] { 5, 0, 5, 5, 5, 5, 5, 5 };
		buttonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
		buttonPanel.setLayout(buttonPanelLayout);
		this.getContentPane().add(buttonPanel, BorderLayout.EAST);

		selectButton = new JButton();
		selectButton.setAction(selectAction);
		buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		steppingCheckBox = new JCheckBox();
		steppingCheckBox.setAction(steppingAction);
		steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
		buttonPanel.add(steppingCheckBox, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		listSpacerPanel = new JPanel();
		buttonPanel.add(listSpacerPanel, new GridBagConstraints(1, 5, 1, 1,
				0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		markAllButton = new JButton();
		markAllButton.setAction(markAllAction);
		buttonPanel.add(markAllButton, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Left empty here; it is given to the worker when the window opens.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);

	}
}
