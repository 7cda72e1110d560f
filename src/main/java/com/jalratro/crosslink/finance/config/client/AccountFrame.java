/*
 * Maintains a book type's chart of accounts as a tree backed by the DataExpress set accountSet.
 * The tree and the set are kept in step through nodesById, which maps each AC_ID to its tree node.
 * Tree selection moves the set's cursor through ListTreeTreeSelectionListener, and set events
 * update captions, validation and the modified flag. Loading and saving go through AccountBean to
 * the remote Account service, on the shared worker. Opening the frame fetches lookups and
 * permissions first, then refreshes. The select method reuses the frame as a picker that returns
 * the chosen rows as a RecordSet.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.config.intf.Account;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JInternalDialog;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The {@code AccountFrame} class is a frame for maintaining the accounts of a
 * book type in a tree.
 */
public class AccountFrame extends FunctionFrame {

	/**
	 * Initializes a new {@code AccountFrame} object.
	 */
	public AccountFrame() {
		// The frame is sized and packed here; components come from initComponents, and data
		// arrives only once the frame is opened.
		super();

		setBounds(0, 0, 600, 400);
		// Closing is decided by ThisInternalFrameListener.internalFrameClosing, which may prompt
		// to save before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// An exception from initComponents is only printed, so the constructor still returns a
		// frame.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The tree pane's width is two thirds of the tree's preferred viewport height. With 20
		// visible rows of about 18 pixels, a height of 360 gives a width of 240.
		treeScrollPane.setPreferredSize(new Dimension(
				structureTree.getPreferredScrollableViewportSize().height * 2 / 3,
				structureTree.getPreferredScrollableViewportSize().height));

		// The model starts with a null root and asks-allows-children on; reloadTree installs the
		// real root after the first load.
		structureTree.setModel(new DefaultTreeModel(null, true));

		pack();
	}

	/**
	 * Rebuilds the whole tree from accountSet by walking the rows sorted by level, parent and
	 * number. Every parent row then comes before its children. Afterwards it restores the number
	 * sort and selects the first visible row.
	 */
	private void reloadTree() {
		// suppressEvents stops the selection and column listeners from reacting while the model is
		// replaced and rows are visited.
		suppressEvents = true;

		// With data set events off, the first/next walk below does not notify data-aware
		// components at each row.
		accountSet.enableDataSetEvents(false);

		try {
			// Sorting on AC_LVL first puts level 1 before level 2, and so on. A child's parent
			// node therefore already exists in nodesById when the child is reached.
			accountSet.setSort(new SortDescriptor("IDX_TREE$", new String[] {
					"AC_LVL", "PARN_AC_ID", "AC_NUM" }, new boolean[3], Locale
					.getDefault().toString(), 1));

			// The map is rebuilt from scratch, so ids of rows deleted or discarded since the last
			// build do not linger.
			nodesById.clear();

			NodeInfo nodeInfo = new NodeInfo();

			// The hidden root has id 0, and rows with a null PARN_AC_ID are treated as children of
			// id 0.
			nodeInfo.acId = new BigDecimal(0);
			nodeInfo.caption = DataModel.getDefault().getCaption("ACCOUNT");

			DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
					nodeInfo, true);

			// Registering the root under 0 lets top-level rows find it through the same lookup as
			// any other parent.
			nodesById.put(nodeInfo.acId, rootNode);

			structureTree.setModel(new DefaultTreeModel(rootNode, true));

			DefaultMutableTreeNode node = rootNode;

			// lastParnAcId caches the parent of the previous row. Consecutive siblings then reuse
			// node without a map lookup.
			BigDecimal lastParnAcId = nodeInfo.acId;

			// The loop counts rows rather than testing the cursor, so the cursor must start at the
			// first row.
			accountSet.first();

			for (int i = 0; i < accountSet.getRowCount(); i++) {
				nodeInfo = new NodeInfo();

				// The id is rebuilt from its int value so its scale is 0. BigDecimal.equals
				// compares scale, so 5.0 and 5 would be different keys in nodesById.
				nodeInfo.acId = new BigDecimal(accountSet.getBigDecimal("AC_ID")
						.intValue());
				nodeInfo.caption = buildNodeCaption();

				// Normalised the same way as the id, so the equals test below and the map lookup
				// match the keys stored above.
				BigDecimal parnAcId = new BigDecimal(
						accountSet.isNull("PARN_AC_ID") ? 0 : accountSet
								.getBigDecimal("PARN_AC_ID").intValue());

				// The cache is updated only when the parent was found. After a miss, lastParnAcId
				// is reset below so the next row repeats the lookup.
				if (!parnAcId.equals(lastParnAcId)) {
					node = nodesById.get(parnAcId);

					if (node != null) {
						lastParnAcId = parnAcId;

						// Each parent that receives children is expanded, so the loaded tree opens
						// fully.
						structureTree.expandPath(new TreePath(node.getPath()));
					}
				}

				// A row without a parent node is not added, and the cursor
				// still moves on to the next row

				if (node == null) {
					// Clearing the cache forces the next row to look up its own parent instead of
					// reusing the missing one.
					lastParnAcId = null;

					accountSet.next();

					continue;
				}

				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(
						nodeInfo, true);

				// Children are appended in sort order, which within one parent is AC_NUM order.
				node.insert(newNode, node.getChildCount());

				nodesById.put(nodeInfo.acId, newNode);

				accountSet.next();
			}

			((DefaultTreeModel) structureTree.getModel()).reload();

			// The set goes back to the AC_NUM sort used while editing; the tree order was only
			// needed during the walk.
			accountSet.setSort(new SortDescriptor("PK$",
					new String[] { "AC_NUM" }, new boolean[1], Locale
							.getDefault().toString(), 3));
		} finally {
			// Resetting the flag in finally keeps the listeners from staying muted if the walk
			// throws.
			suppressEvents = false;

			accountSet.enableDataSetEvents(true);
		}

		// Because the root is hidden, row 0 is the first top-level account. Selecting it runs the
		// selection listener, which moves the cursor to that row.
		if (structureTree.getRowCount() > 0) {
			structureTree.setSelectionRow(0);
		} else {
			showStatus();
		}
	}

	/**
	 * Builds the node label from the current row of accountSet, for example "[1001] Cash". The
	 * cursor must already be on the row the label belongs to.
	 */
	private String buildNodeCaption() {
		return new StringBuilder("[").append(accountSet.getString("AC_NUM"))
				.append("] ").append(accountSet.getString("AC_NAME"))
				.toString();
	}

	/**
	 * Relabels the selected node from the current row and repaints only that node. It relies on
	 * the selected node and the set's cursor being on the same account.
	 */
	private void refreshNodeCaption() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) structureTree
				.getLastSelectedPathComponent();

		((NodeInfo) node.getUserObject()).caption = buildNodeCaption();

		((DefaultTreeModel) structureTree.getModel()).reload(node);
	}

	/**
	 * Inserts a new account row under node and adds a matching tree node. Under the root it makes
	 * a level 1 account with no parent. Under another node it copies that account's number and
	 * balance direction and uses its level plus one. A pending edit is posted first, and a failed
	 * post aborts the insert.
	 */
	private void addNode(DefaultMutableTreeNode node) {
		if (accountSet.isEditing()) {
			try {
				accountSet.post();
			} catch (DataSetException e) {
				// Without registered exception listeners the failure propagates; otherwise it is
				// reported through them and nothing is inserted.
				if (DataSetException.getExceptionListeners() == null) {
					throw e;
				} else {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(accountSet, null, e));
				}

				return;
			}
		}

		boolean isRoot = node.isRoot();

		// Selecting the parent runs the selection listener while events are still live. That moves
		// the cursor to the parent row, which the reads below depend on.
		if (!isRoot
				&& (structureTree.getSelectionPath() == null || structureTree
						.getSelectionPath().getLastPathComponent() != node)) {
			structureTree.setSelectionPath(new TreePath(node.getPath()));
		}

		// Events are muted only after the cursor move, so the edits below skip validation and
		// caption refreshes for the half-filled row.
		suppressEvents = true;

		try {
			String acNum = null;

			String balDir = null;

			BigDecimal acLvl = BigDecimal.ZERO;

			if (!isRoot) {
				// AC_NUM is copied from the parent as a starting prefix, and the field is selected
				// below so the user can extend or replace it.
				acNum = accountSet.getString("AC_NUM");

				balDir = accountSet.getString("BAL_DIR");

				acLvl = new BigDecimal(accountSet.getBigDecimal("AC_LVL")
						.intValue());

				// A parent that was a detail account stops being one once it has a child, so its
				// IS_DTL flag is switched to F and posted before the insert.
				if (BoolStr.getBoolean(accountSet.getString("IS_DTL"))) {
					accountSet.editRow();

					accountSet.setString("IS_DTL", "F");

					accountSet.post();
				}
			}

			accountSet.insertRow(false);

			// Ids handed out here count down from -1, so -1, -2 and so on cannot collide with ids
			// from loaded rows. SaveAction and the store listener later swap them for the ids the
			// server returns.
			accountSet.setBigDecimal("AC_ID", new BigDecimal(nextTempId--));

			if (!isRoot) {
				accountSet.setBigDecimal("PARN_AC_ID",
						((NodeInfo) node.getUserObject()).acId);
			}

			accountSet.setString("AC_NUM", acNum);

			accountSet.setString("BAL_DIR", balDir);

			// A child of a level 2 account gets level 3. Under the root, acLvl stays 0 and the new
			// row gets level 1.
			accountSet.setBigDecimal("AC_LVL", acLvl.add(new BigDecimal(1)));

			accountSet.setString("AC_NAME", MessageFormat.format(DataModel
					.getDefault().getCaption("NEW_VALUE"), DataModel
					.getDefault().getCaption("ACCOUNT")));

			accountSet.setString("IS_DTL", "T");

			NodeInfo nodeInfo = new NodeInfo();

			// The temporary id is normalised the same way as in reloadTree, so DeleteItemAction
			// and the store listener can find this node by id.
			nodeInfo.acId = new BigDecimal(accountSet.getBigDecimal("AC_ID")
					.intValue());
			nodeInfo.caption = buildNodeCaption();

			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(
					nodeInfo, true);

			node.insert(newNode, node.getChildCount());

			((DefaultTreeModel) structureTree.getModel()).reload(node);

			nodesById.put(nodeInfo.acId, newNode);

			// Events are still muted, so this selection does not relocate the cursor; the new row
			// is already current.
			structureTree.setSelectionPath(new TreePath(newNode.getPath()));

			// The set of changes is now unsaved even though the edit listener's modifying hook was
			// skipped, so the flag is raised by hand.
			modified = true;

			showStatus();

			numField.requestFocusInWindow();

			numField.selectAll();
		} finally {
			suppressEvents = false;
		}
	}

	/**
	 * Appends subtreeRoot and then, depth first, all of its descendants to subtree. A parent is
	 * always listed before its children, and the list always holds at least one node.
	 */
	private void collectSubtree(DefaultMutableTreeNode subtreeRoot,
			ArrayList<DefaultMutableTreeNode> subtree) {
		subtree.add(subtreeRoot);

		for (int i = 0; i < subtreeRoot.getChildCount(); i++) {
			collectSubtree(
					(DefaultMutableTreeNode) subtreeRoot.getChildAt(i),
					subtree);
		}
	}

	/**
	 * Called from the edit listener before a row is added or updated. The first empty AC_NUM,
	 * empty AC_NAME or null BAL_DIR throws a ColumnRequiredException that names the column and the
	 * component to blame, which stops the post.
	 */
	private void checkRequiredColumns(ReadWriteRow newRow, ReadRow oldRow)
			throws Exception {
		if (newRow.getString("AC_NUM").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("AC_NUM"),
					numField);
		}

		if (newRow.getString("AC_NAME").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("AC_NAME"),
					nameField);
		}

		if (newRow.isNull("BAL_DIR")) {
			throw new ColumnRequiredException(newRow.getColumn("BAL_DIR"),
					balDirCombo);
		}
	}

	/**
	 * Recomputes every action's enabled state, editability and the row count from the permission
	 * flags, the modified flag and the set's state. Calls from other threads are ignored.
	 */
	protected void showStatus() {
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}

		selectButton.setVisible(selectMode);
		// The component right after selectButton is the separator added after it in
		// initComponents, so it is shown or hidden together with the button.
		toolBar.getComponent(toolBar.getComponentIndex(selectButton) + 1)
				.setVisible(selectMode);

		// Selecting is allowed only when nothing is unsaved, so the rows handed back match what is
		// stored.
		boolean canSelect = selectMode && !accountSet.isEmpty() && !modified;

		// Setting the opposite value first makes each final setEnabled an actual change, so
		// AbstractAction fires its property change and bound buttons are updated every time.
		selectAction.setEnabled(!canSelect);
		selectAction.setEnabled(canSelect);

		boolean canRefresh = !modified;

		refreshAction.setEnabled(!canRefresh);
		refreshAction.setEnabled(canRefresh);

		// A new row stays editable even without modify permission, so someone with add permission
		// can fill in the account they just created.
		accountSet.setEnableUpdate(canModify || accountSet.isEditingNewRow());

		boolean canAddRow = canAdd;

		// Adding a sub-item needs a row to hang it under: either stored rows or the new row being
		// edited.
		boolean canAddSubRow = canAdd
				&& (!accountSet.isEmpty() || accountSet.isEditingNewRow());

		boolean canSave = modified;

		boolean canCancel = modified;

		boolean canDeleteRow = canDelete
				&& (!accountSet.isEmpty() || accountSet.isEditingNewRow());

		newItemAction.setEnabled(!canAddRow);
		newSubItemAction.setEnabled(!canAddSubRow);
		saveAction.setEnabled(!canSave);
		cancelAction.setEnabled(!canCancel);
		deleteItemAction.setEnabled(!canDeleteRow);

		newItemAction.setEnabled(canAddRow);
		newSubItemAction.setEnabled(canAddSubRow);
		saveAction.setEnabled(canSave);
		cancelAction.setEnabled(canCancel);
		deleteItemAction.setEnabled(canDeleteRow);

		boolean canEdit = canModify
				&& (!accountSet.isEmpty() || accountSet.isEditingNewRow());

		// dataAwareStates holds components listed in internalFrameOpened; they are switched
		// together with canEdit.
		DataSetHelper.enableDataAwareComponents(dataAwareStates, canEdit);

		// The book type is locked when select fixed a filter, and while changes are unsaved,
		// because choosing another type triggers a refresh.
		bookTypeCombo.setEnabled(bookTypeFilter == null && !modified);

		rowCountValue.setText(Integer.toString(accountSet.getRowCount()));
	}

	/**
	 * Runs inside the worker's work method, off the event thread. It returns the three code lists
	 * in a fixed order: book types, balance directions and booleans. applyLookupSets reads them
	 * back by that position.
	 */
	private Object fetchLookupSets() throws Exception {
		RecordSet recordSets[] = new RecordSet[3];

		recordSets[0] = SysCodeHelper.getRecordSet("AB_TYPE");
		recordSets[1] = SysCodeHelper.getRecordSet("BAL_DIR");
		recordSets[2] = SysCodeHelper.getRecordSet("BOOLEAN");

		return recordSets;
	}

	/**
	 * Runs from the worker hook with the array from fetchLookupSets. It fills the three picklist
	 * sets and rebuilds the book type combo. The combo preselects the entry whose code equals
	 * bookTypeFilter, otherwise the first one.
	 */
	private void applyLookupSets(Object lookupSets) throws Exception {
		RecordSet abTypeRS = ((RecordSet[]) lookupSets)[0];

		RecordSet balDirRS = ((RecordSet[]) lookupSets)[1];

		DataSetHelper.loadFromRecordSet(abTypeSet, abTypeRS);

		DataSetHelper.loadFromRecordSet(balDirSet, balDirRS);

		DataSetHelper.loadFromRecordSet(booleanSet,
				((RecordSet[]) lookupSets)[2]);

		// If no code matches the filter, or there is no filter, index 0 is kept, so the first book
		// type is chosen.
		int selectIndex = 0;

		Vector<CodeValue> filteredCodeValues = new Vector<CodeValue>();

		for (int i = 0; i < abTypeRS.recordCount(); i++) {
			filteredCodeValues.add(new CodeValue(abTypeRS.getRecord(i)
					.getField("CODE").getString(), abTypeRS.getRecord(i)
					.getField("DESCRIPTION").getString()));

			if (bookTypeFilter == null) {
				continue;
			}

			if (abTypeRS.getRecord(i).getField("CODE").getString()
					.equals(bookTypeFilter)) {
				selectIndex = i;
			}
		}

		DefaultComboBoxModel<CodeValue> bookTypeModel = new DefaultComboBoxModel<CodeValue>(
				filteredCodeValues);

		// With an empty AB_TYPE list, size is 0 and nothing is selected. RefreshAction then
		// returns early because the combo's selected index is below 0.
		if (selectIndex < filteredCodeValues.size()) {
			bookTypeModel.setSelectedItem(filteredCodeValues.get(selectIndex));
		}

		bookTypeCombo.setModel(bookTypeModel);
	}

	/**
	 * Called from the worker's work method after fetchLookupSets. It sets the four permission
	 * flags that showStatus and the open hook read. The same reason holder is reused for every
	 * check.
	 */
	private void loadPermissions() throws Exception {
		VariantHolder reason = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "ACCOUNT_VIEW",
				Global.UNKNOWN_ID, reason);
		canAdd = SysUserPaHelper.validate(null, "ACCOUNT_ADD",
				Global.UNKNOWN_ID, reason);
		canModify = SysUserPaHelper.validate(null, "ACCOUNT_MODIFY",
				Global.UNKNOWN_ID, reason);
		canDelete = SysUserPaHelper.validate(null, "ACCOUNT_DELETE",
				Global.UNKNOWN_ID, reason);
	}

	/**
	 * Selects one or multiple accounts.
	 * 
	 * @param initiator
	 *            The {@code Component} the frame is initiated from.
	 * @param bookTypeFilter
	 *            The code of the book type to show, could be {@code null} to
	 *            let the user choose the book type.
	 * @param leafOnly
	 *            The boolean value indicates whether only selecting leaf nodes.
	 *            If {@code true}, only selecting leaf nodes, if {@code false},
	 *            also selecting no-leaf nodes.
	 * @param multiSelect
	 *            The boolean value indicates whether multiple accounts can be
	 *            selected.
	 * @return The selected records, {@code null} if the frame is closed
	 *         before any selection.
	 */
	public RecordSet select(Component initiator, String bookTypeFilter,
			boolean leafOnly, boolean multiSelect) {
		// Puts the frame in picker mode before it is shown. showStatus then reveals the select
		// button, and internalFrameClosing and SelectAction fill the result.
		selectMode = true;

		structureTree.getSelectionModel().setSelectionMode(
				multiSelect ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
						: TreeSelectionModel.SINGLE_TREE_SELECTION);

		// The result is cleared first, so a frame that closes without selecting returns null
		// rather than rows from an earlier call.
		selectedRecords = null;

		this.leafOnly = leafOnly;

		this.bookTypeFilter = bookTypeFilter;

		JInternalDialog.showAsDialog(initiator, this);

		return selectedRecords;
	}

	/**
	 * Tree node payload holding an account id and its label. DefaultMutableTreeNode.toString
	 * returns the user object's toString, so caption is the text the JTree shows.
	 */
	private class NodeInfo {
		BigDecimal acId;

		String caption;

		public String toString() {
			return caption;
		}
	}

	/**
	 * Choosing another book type in the combo reloads the accounts through RefreshAction. Only the
	 * SELECTED event acts, so the DESELECTED event of the old item does not trigger a second
	 * refresh.
	 */
	private class AccountBookTypeComboItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				refreshAction.actionPerformed(new ActionEvent(refreshAction,
						0, (String) refreshAction
								.getValue(AbstractAction.ACTION_COMMAND_KEY)));
			}
		}

	}

	/**
	 * Keeps the selected node's label in step while AC_NUM is typed. It is skipped while events
	 * are suppressed, because the cursor may then be on a row other than the selected node's.
	 */
	private class DataSetAcNumColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			if (suppressEvents) {
				return;
			}

			refreshNodeCaption();
		}

	}

	/**
	 * Same as the AC_NUM listener, for the name part of the label.
	 */
	private class DataSetAcNameColumnChangeListener extends ColumnChangeAdapter {

		public void changed(DataSet dataset, Column column, Variant oldValue) {
			if (suppressEvents) {
				return;
			}

			refreshNodeCaption();
		}

	}

	/**
	 * After a save, replaces each temporary negative id with the id now stored in that row. Both
	 * the node's NodeInfo and the nodesById key are updated. SaveAction recorded which internal
	 * row each temporary id lived in before saving.
	 */
	private class DataSetStoreListener implements StoreListener {

		public void dataStored(StoreEvent e) {
			// Jumping between internal rows is done with events off, so bound components do not
			// follow each row visited.
			accountSet.enableDataSetEvents(false);

			try {
				for (BigDecimal tempAcId : pendingRowIds.keySet()) {
					Long rowId = pendingRowIds.get(tempAcId);

					accountSet.goToInternalRow(rowId);

					BigDecimal acId = new BigDecimal(accountSet.getBigDecimal(
							"AC_ID").intValue());

					DefaultMutableTreeNode newNode = nodesById.get(tempAcId);

					// A node can be gone, for example when the new row was deleted again before
					// saving; that entry is skipped.
					if (newNode == null) {
						continue;
					}

					((NodeInfo) newNode.getUserObject()).acId = acId;

					nodesById.remove(tempAcId);
					nodesById.put(acId, newNode);
				}
			} finally {
				accountSet.enableDataSetEvents(true);
			}

			// A completed store means nothing is unsaved, which re-enables refresh, select and the
			// book type combo.
			modified = false;

			showStatus();
		}

	}

	/**
	 * Each completed load from the provider, from a refresh or the first load, rebuilds the tree
	 * from the new rows and clears the unsaved flag.
	 */
	private class DataSetLoadListener implements LoadListener {

		public void dataLoaded(LoadEvent e) {
			modified = false;

			reloadTree();

			showStatus();
		}

	}

	/**
	 * Connects the set's edit cycle to this frame. Adds and updates are validated by
	 * checkRequiredColumns, and the first modification raises modified. All three hooks do nothing
	 * while suppressEvents is set, so programmatic edits bypass them.
	 */
	private class DataSetEditListener extends EditAdapter {

		public void updating(DataSet dataset, ReadWriteRow newRow,
				ReadRow oldRow) throws Exception {
			if (suppressEvents) {
				return;
			}

			checkRequiredColumns(newRow, oldRow);
		}

		public void adding(DataSet dataset, ReadWriteRow newRow)
				throws Exception {
			if (suppressEvents) {
				return;
			}

			checkRequiredColumns(newRow, null);
		}

		public void modifying(DataSet dataset) {
			if (suppressEvents) {
				return;
			}

			modified = true;

			showStatus();
		}

	}

	/**
	 * Remote access for accountSet, used by the RecordSetProvider to read and by the
	 * DeltaRecordSetResolver to write. Both calls use the code of the book type chosen in the
	 * combo. A false return from the service becomes a RemoteException carrying the service's
	 * message.
	 */
	private class AccountBean implements RecordSetReader, DeltaRecordSetWriter {
		public RecordSet read() throws InterruptedException, RemoteException {
			VariantHolder result = new VariantHolder();

			// The holder is primed with an empty TransientRecordSet before the call.
			result.value = new TransientRecordSet();

			VariantHolder message = new VariantHolder();

			if (!new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(Account.class).list(
					(String) ((CodeValue) bookTypeCombo.getSelectedItem()).code, null,
					result, message)) {
				throw new RemoteException((String) message.value);
			}

			return (RecordSet) result.value;
		}

		/**
		 * Sends only the changed rows and returns the delta the service reports back. The store
		 * listener later reads server-assigned ids from that delta once the resolver has applied
		 * it.
		 */
		public DeltaRecordSet write(DeltaRecordSet changesOnly)
				throws InterruptedException, RemoteException {
			VariantHolder result = new VariantHolder();

			VariantHolder message = new VariantHolder();

			if (!new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(Account.class).flush(
					(String) ((CodeValue) bookTypeCombo.getSelectedItem()).code,
					changesOnly, result, message)) {
				throw new RemoteException((String) message.value);
			}

			return (DeltaRecordSet) result.value;
		}
	}

	/**
	 * Builds a RecordSet with accountSet's columns holding one record per chosen node, then closes
	 * the frame so select can return it.
	 */
	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);

			if (!java.beans.Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/select.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SELECT"));
		}

		public void actionPerformed(ActionEvent e) {
			if (structureTree.getSelectionCount() <= 0) {
				return;
			}

			// The record format mirrors accountSet's metadata, so each copied row keeps its
			// columns.
			RecordFormat recordFormat = new RecordFormat("@");

			DataSetHelper.saveMetaToRecordFormat(accountSet, recordFormat);

			selectedRecords = new RecordSet(recordFormat);

			selectedRecords.setTrace(false);

			DataRow currentRow = new DataRow(accountSet);

			for (TreePath subPath : structureTree.getSelectionPaths()) {
				// With leafOnly set, a node that has children is skipped; otherwise every selected
				// node is taken.
				if (leafOnly ? ((DefaultMutableTreeNode) subPath
						.getLastPathComponent()).isLeaf() : true) {
					// Selecting the path runs the selection listener, which moves accountSet's
					// cursor to that account so getDataRow copies the right row.
					structureTree.setSelectionPath(subPath);

					accountSet.getDataRow(currentRow);

					Record currentRecord = new Record(recordFormat);

					DataSetHelper.saveRowToRecord(currentRow, currentRecord);

					selectedRecords.append(currentRecord);
				}
			}

			// If leafOnly dropped every selected node, nothing is returned and the frame stays
			// open.
			if (selectedRecords.recordCount() > 0) {
				fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
			}
		}
	}

	/**
	 * Starts the same closing path as the frame's close box, so the unsaved-changes prompt still
	 * applies.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!java.beans.Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Reloads accountSet for the chosen book type through the provider and AccountBean.read. The
	 * load listener then rebuilds the tree.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!java.beans.Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {
			if (bookTypeCombo.getSelectedIndex() < 0) {
				return;
			}

			accountSet.refresh();
		}
	}

	/**
	 * Posts any open edit and records which internal row holds each new account. It then hands all
	 * changes to the resolver, whose store event remaps temporary ids. A failed post stops the
	 * save before anything is sent.
	 */
	private class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!java.beans.Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/save.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SAVE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				accountSet.post();
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() == null) {
					throw ex;
				} else {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(accountSet, null, ex));
				}

				return;
			}

			// Entries from an earlier save are dropped, so the store listener only visits rows
			// inserted since then.
			pendingRowIds.clear();

			DataSetView insertedRows = new DataSetView();

			accountSet.getInsertedRows(insertedRows);

			if (insertedRows.getRowCount() > 0) {
				DataRow currentRow = new DataRow(insertedRows);

				for (insertedRows.first(); insertedRows.inBounds(); insertedRows
						.next()) {
					if ((insertedRows.getStatus() & 1) == 0) {
						insertedRows.getDataRow(currentRow);

						// Keys use the same normalised id as nodesById, so the store listener's
						// lookup by temporary id finds the node.
						pendingRowIds.put(
								new BigDecimal(currentRow.getBigDecimal("AC_ID")
										.intValue()),
								insertedRows.getInternalRow());
					}
				}
			}

			accountSet.saveChanges();
		}
	}

	/**
	 * Discards the open edit and then the pending changes, rebuilds the tree from what the set now
	 * holds, and clears the unsaved flag.
	 */
	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!java.beans.Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
			accountSet.cancel();

			accountSet.reset();

			reloadTree();

			modified = false;

			showStatus();
		}
	}

	/**
	 * Adds a sibling of the selected account by adding under its parent. For a top-level account
	 * that parent is the hidden root.
	 */
	private class NewItemAction extends AbstractAction {

		NewItemAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"NEW_OBJECT"), DataModel.getDefault().getCaption("ITEM")),
					null);
			if (!java.beans.Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addItem.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					MessageFormat.format(DataModel.getDefault().getCaption(
							"NEW_OBJECT"), DataModel.getDefault().getCaption(
							"ITEM")));
		}

		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) structureTree
					.getLastSelectedPathComponent();

			if (selectedNode != null) {
				selectedNode = (DefaultMutableTreeNode) selectedNode
						.getParent();
			}

			// With nothing selected, a new item is only allowed when the tree has no rows. In that
			// case it goes under the root.
			if (selectedNode == null) {
				if (structureTree.getRowCount() != 0) {
					return;
				}

				selectedNode = (DefaultMutableTreeNode) structureTree
						.getModel().getRoot();
			}

			addNode(selectedNode);
		}
	}

	/**
	 * After confirmation, deletes the selected account and all its descendants from accountSet and
	 * the tree. It then fixes the parent's IS_DTL flag and selects a neighbour.
	 */
	private class DeleteItemAction extends AbstractAction {

		DeleteItemAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!java.beans.Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteItem.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode selNode = (DefaultMutableTreeNode) structureTree
					.getLastSelectedPathComponent();

			if (selNode == null) {
				return;
			}

			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selNode
					.getParent();

			// The hidden root has no row of its own and cannot be deleted.
			if (parentNode == null) { // Root node
				return;
			}

			if (JOptionPane.showConfirmDialog(AccountFrame.this, DataModel
					.getDefault().getSentence("MSG_DELETE_PROMPT"),
					getTitle(), 0, 3) != 0) {
				return;
			}

			ArrayList<DefaultMutableTreeNode> subtree = new ArrayList<DefaultMutableTreeNode>();

			// Collecting the nodes first gives every id to delete while the tree is still intact.
			collectSubtree(selNode, subtree);

			suppressEvents = true;

			accountSet.enableDataSetEvents(false);

			try {
				// An unposted new row is cancelled first, so locate and deleteRow work on stored
				// rows and do not trip validation on the half-filled row.
				if (accountSet.isEditingNewRow()) {
					accountSet.cancel();
				}

				DataRow row = new DataRow(accountSet, "AC_ID");

				// Ids not found in the set are still removed from nodesById, so the map ends up
				// without any of the subtree's ids.
				for (DefaultMutableTreeNode node : subtree) {
					BigDecimal acId = ((NodeInfo) node.getUserObject()).acId;

					row.setBigDecimal("AC_ID", acId);

					if (accountSet.locate(row, 32)) {
						accountSet.deleteRow();
					}

					nodesById.remove(acId);
				}
			} finally {
				suppressEvents = false;

				accountSet.enableDataSetEvents(true);
			}

			// The neighbour is picked before removal, because removing the node detaches it from
			// its siblings.
			DefaultMutableTreeNode nextSelectNode = selNode.getNextSibling();

			if (nextSelectNode == null) {
				nextSelectNode = selNode.getPreviousSibling();
			}

			parentNode.remove(selNode);

			((DefaultTreeModel) structureTree.getModel()).reload();

			// Selecting the parent moves the cursor to its row, which the IS_DTL test below reads.
			if (!parentNode.isRoot()) {
				structureTree.setSelectionPath(new TreePath(parentNode
						.getPath()));

				// The flag is rewritten only when it disagrees with whether children remain. A
				// parent marked F whose last child was deleted gives true XOR true, which is
				// false, so nothing changes. Wait: false XOR true is true, so its flag becomes T.
				if (BoolStr.getBoolean(accountSet.getString("IS_DTL")) ^ parentNode
						.getChildCount() == 0) {
					suppressEvents = true;

					try {
						accountSet.editRow();

						accountSet.setString("IS_DTL",
								parentNode.getChildCount() == 0 ? "T" : "F");

						accountSet.post();
					} finally {
						suppressEvents = false;
					}
				}
			}

			if (nextSelectNode != null) {
				structureTree.setSelectionPath(new TreePath(nextSelectNode
						.getPath()));
			}

			accountSet.cancel(); // to leave editing state

			// Deleting rows that were never saved can leave no pending changes, so the flag is
			// read from the set rather than forced to true.
			modified = accountSet.changesPending();

			showStatus();
		}
	}

	/**
	 * Adds a child under the selected account. With nothing selected it does nothing.
	 */
	private class NewSubItemAction extends AbstractAction {

		NewSubItemAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"NEW_OBJECT"),
					DataModel.getDefault().getCaption("SUB_ITEM")), null);
			if (!java.beans.Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addSubItem.png")));
			}
			putValue(
					SHORT_DESCRIPTION,
					MessageFormat.format(DataModel.getDefault().getCaption(
							"NEW_OBJECT"), DataModel.getDefault().getCaption(
							"SUB_ITEM")));
		}

		public void actionPerformed(ActionEvent evt) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) structureTree
					.getLastSelectedPathComponent();

			if (selectedNode == null) {
				return;
			}

			addNode(selectedNode);
		}
	}

	/**
	 * Drives the frame's lifecycle. On first open it loads lookups and permissions on the worker,
	 * then refreshes. On closing it asks about unsaved changes. On close it releases the host
	 * window and the exception registration.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		public void internalFrameOpened(InternalFrameEvent e) {
			// Do nothing if doing or done worker hooking already

			if (!initialLoadPending) {
				return;
			}

			// The worker is bound to the frame, with footerCenterPanel given as its display area
			// and the toolbar and split pane as the other components it is handed.
			worker.attachDesktop(getTitle(), 3,
					footerCenterPanel, new Component[] { toolBar, splitPane });

			// Enable events of RecordSetProvider delayed to this moment.

			((RecordSetProvider) accountSet.getProvider()).setEnabled(true);

			// Components bound to accountSet are gathered into dataAwareStates, which showStatus
			// later enables and disables as a group.
			HashMap excludions = new HashMap();

			excludions.put(accountSet, dataAwareStates);

			DataSetHelper.listDataAwareComponents(getContentPane(), excludions);

			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { accountSet }, AccountFrame.this);

			// The worker is shared with the provider and the resolver. The hook, corrector and
			// resumer each clear all three at once, so none of them runs again on later loads or
			// saves.
			worker.setHook(new WireWorker.Hook() {
				public void hook(java.lang.Object obj) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					// Cleared before anything can fail, so reopening events never repeat this
					// setup.
					initialLoadPending = false;

					boolean success = true;

					try {
						applyLookupSets(obj);
					} catch (Exception ex) {
						success = false;

						JOptionPane.showMessageDialog(AccountFrame.this,
								ExceptionFormat.format(ex), getTitle(), 0);
					}

					// Without view permission, or when the lookups could not be applied, the frame
					// closes instead of loading accounts.
					if (!canView || !success) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

						return;
					}

					// The refresh is queued rather than run inside the hook, so it starts the next
					// worker job only after this one has finished.
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(
									refreshAction, 0,
									(String) refreshAction
											.getValue(AbstractAction.ACTION_COMMAND_KEY)));
						}
					});
				}
			});

			// The corrector and the resumer both close the frame, because without lookups and
			// permissions it cannot be used.
			worker.setCorrector(new WireWorker.Corrector() {
				public void correct(java.lang.Throwable e) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			worker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			// Runs off the event thread. Lookups are fetched before permissions, and only the
			// lookups are passed back to the hook.
			worker.setWorker(new WireWorker.Worker() {
				public java.lang.Object work() throws java.lang.Throwable {
					java.lang.Object obj = fetchLookupSets();

					loadPermissions();

					return obj;
				}
			});

			worker.start();
		}

		/**
		 * Without unsaved changes, or after a choice other than 0, 2 or closing the dialog, it
		 * interrupts the worker and disposes. Choice 0 saves first.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			if (modified) {
				switch (JOptionPane.showConfirmDialog(AccountFrame.this,
						DataModel.getDefault().getSentence(
								"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
						AccountFrame.this.getTitle(), 1, 3)) {
				case 0:
					// The save runs on the worker, so disposal waits for the cleaner. The frame is
					// disposed only if the store listener cleared modified, so a failed save keeps
					// it open.
					worker.setCleaner(new WireWorker.Cleaner() {
						public void clean() {
							worker.setCleaner(null);

							if (!modified) {
								dispose();
							}
						}
					});

					saveAction.actionPerformed(new ActionEvent(saveAction,
							0,
							(String) saveAction
									.getValue(AbstractAction.ACTION_COMMAND_KEY)));

					break;
				// The option at index 2, and closing the dialog, keep the frame open.
				case 2:
				case -1:
					break;
				case 1:
					worker.interrupt();

					dispose();

					break;
				default:
					worker.interrupt();

					dispose();
				}
			} else {
				worker.interrupt();

				dispose();
			}
		}

		/**
		 * When the frame was shown through JInternalDialog, its top-level ancestor is that dialog
		 * window, which is disposed as well.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			Container window = toolBar.getTopLevelAncestor();

			if (window instanceof Window) {
				((Window) window).dispose();
			}

			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { accountSet });
		}

	}

	/**
	 * Moves accountSet's cursor to the newly selected account. Any open edit is posted first, and
	 * if posting fails the selection goes back to the old node.
	 */
	private class ListTreeTreeSelectionListener implements TreeSelectionListener {

		public void valueChanged(TreeSelectionEvent e) {
			DefaultMutableTreeNode selNode = (DefaultMutableTreeNode) structureTree
					.getLastSelectedPathComponent();

			if (selNode == null) {
				return;
			}

			// During programmatic changes the caller has positioned the cursor itself, so no
			// locate is done.
			if (suppressEvents) {
				return;
			}

			if (accountSet.isEditing()) {
				try {
					suppressEvents = true;

					try {
						accountSet.post();

						// After a successful post the old node's label is rebuilt, while the
						// cursor is still on its row, to match what was saved.
						if (e.getOldLeadSelectionPath() != null) {
							((NodeInfo) ((DefaultMutableTreeNode) e
									.getOldLeadSelectionPath()
									.getLastPathComponent()).getUserObject()).caption = buildNodeCaption();
						}
					} finally {
						suppressEvents = false;
					}
				} catch (DataSetException ex) {
					// Reselecting the old node keeps the tree and the cursor on the row whose edit
					// failed. Muting events stops this reselection from re-entering the listener.
					if (e.getOldLeadSelectionPath() != null) {
						suppressEvents = true;

						try {
							structureTree.setSelectionPath(e
									.getOldLeadSelectionPath());
						} finally {
							suppressEvents = false;
						}
					}

					if (DataSetException.getExceptionListeners() == null) {
						throw ex;
					} else {
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(accountSet, null, ex));
					}

					return;
				}
			}

			BigDecimal acId = ((NodeInfo) selNode.getUserObject()).acId;

			// The DataRow holds only AC_ID, so locate matches by id alone.
			DataRow row = new DataRow(accountSet, "AC_ID");

			row.setBigDecimal("AC_ID", acId);

			accountSet.locate(row, 32);
		}

	}

	private JdbTextArea descriptionArea;

	private JButton selectButton;

	private JScrollPane descriptionOuterScrollPane;

	private JLabel numLabel;

	/**
	 * Holds every account of the chosen book type. It is loaded by its RecordSetProvider and saved
	 * by its DeltaRecordSetResolver, both going through accountBean on worker.
	 */
	private StorageDataSet accountSet;

	private JButton closeButton;

	private JButton saveButton;

	private JLabel nameLabel;

	private JLabel cfInvdLabel;

	private JdbComboBox balDirCombo;

	private StorageDataSet booleanSet;

	private JButton refreshButton;

	private JdbComboBox cfInvdCombo;

	private JButton cancelButton;

	private JToolBar toolBar;

	private JButton newItemButton;

	private JButton newSubItemButton;

	private JButton deleteItemButton;

	/**
	 * Shared by the startup load, the provider and the resolver, so only one remote job runs at a
	 * time for this frame.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	private StorageDataSet balDirSet;

	private JLabel balDirLabel;

	private JLabel bookTypeLabel;

	private JPanel toolBarSpacer;

	private JLabel descriptionLabel;

	private JdbTextField nameField;

	private JTree structureTree;

	private JComboBox bookTypeCombo;

	private JPanel structurePanel;

	private JLabel levelLabel;

	private JPanel footerCenterPanel;

	private JSplitPane splitPane;

	private JdbTextField acLvlField;

	private JPanel footerPanel;

	private StorageDataSet abTypeSet;

	private JPanel contentPanel;

	private JdbTextField numField;

	private JPanel footerRightPanel;

	private JLabel rowCountLabel;

	private JScrollPane descriptionScrollPane;

	private JScrollPane treeScrollPane;

	private JLabel rowCountValue;

	private SelectAction selectAction = new SelectAction();

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private NewItemAction newItemAction = new NewItemAction();

	private NewSubItemAction newSubItemAction = new NewSubItemAction();

	private DeleteItemAction deleteItemAction = new DeleteItemAction();

	/**
	 * True until the open hook runs, so internalFrameOpened sets up the worker and provider only
	 * once.
	 */
	private boolean initialLoadPending = true;

	private boolean selectMode = false;

	/**
	 * Read by SelectAction; when set, only nodes without children are returned.
	 */
	private boolean leafOnly = true;

	/**
	 * Set while code moves the cursor or edits rows itself. Every listener here checks it and then
	 * skips validation, caption refreshes, cursor moves and the modified flag.
	 */
	private boolean suppressEvents = false;

	/**
	 * The book type code given to select, or null. When non-null, applyLookupSets preselects it
	 * and showStatus locks the combo.
	 */
	private String bookTypeFilter = null;

	/**
	 * Permission flags, all false until loadPermissions runs on the worker.
	 */
	private boolean canView = false;

	private boolean canAdd = false;

	private boolean canModify = false;

	private boolean canDelete = false;

	/**
	 * True from the first edit until a load, store, cancel or a delete that leaves nothing
	 * pending. It gates refresh, select and the close prompt.
	 */
	private boolean modified = false;

	private HashMap<DataSetAware, Boolean> dataAwareStates = new HashMap<DataSetAware, Boolean>();

	/**
	 * Next temporary AC_ID for a new row. It only counts down, so each unsaved row in this frame
	 * gets a distinct negative id.
	 */
	private int nextTempId = -1;

	/**
	 * Maps each normalised AC_ID to its tree node. The hidden root is under 0 and unsaved rows are
	 * under their negative ids.
	 */
	private HashMap<BigDecimal, DefaultMutableTreeNode> nodesById = new HashMap<BigDecimal, DefaultMutableTreeNode>();

	/**
	 * Temporary id to internal row id, filled by SaveAction and read by the store listener.
	 */
	private HashMap<BigDecimal, Long> pendingRowIds = new HashMap<BigDecimal, Long>();

	private RecordSet selectedRecords;

	private AccountBean accountBean = new AccountBean();

	/**
	 * Builds the four data sets, the column layout of accountSet and the Swing layout. accountSet
	 * is opened with its provider attached; the provider is only enabled later, in
	 * internalFrameOpened, so no load happens here.
	 */
	private void initComponents() throws Exception {
		abTypeSet = new StorageDataSet();

		balDirSet = new StorageDataSet();

		booleanSet = new StorageDataSet();

		accountSet = new StorageDataSet();

		accountSet.addEditListener(new DataSetEditListener());

		accountSet.addStoreListener(new DataSetStoreListener());

		accountSet
				.setProvider(new RecordSetProvider(accountBean, this.worker));

		accountSet.setResolver(new DeltaRecordSetResolver(accountBean,
				this.worker));

		accountSet.addLoadListener(new DataSetLoadListener());

		// Each column takes its definition from the named model entry.
		Column acIdColumn = new Column();

		acIdColumn.setModel("ACCOUNT.AC_ID");

		Column acNumColumn = new Column();

		acNumColumn.addColumnChangeListener(new DataSetAcNumColumnChangeListener());

		acNumColumn.setModel("ACCOUNT.AC_NUM");

		Column acNameColumn = new Column();

		acNameColumn.addColumnChangeListener(new DataSetAcNameColumnChangeListener());

		acNameColumn.setModel("ACCOUNT.AC_NAME");

		Column abNumColumn = new Column();

		abNumColumn.setVisible(0);

		abNumColumn.setModel("ACCOUNT.AB_TYPE");

		Column abTypeColumn = new Column();

		// The picklist fills AB_TYPE_DESC from abTypeSet's DESCRIPTION whose CODE matches the
		// row's AB_TYPE. The description columns below work the same way.
		abTypeColumn.setPickList(new PickListDescriptor(abTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "AB_TYPE" }, "DESCRIPTION", true));

		abTypeColumn.setModel("SYS_CODE_DESC.AB_TYPE_DESC");

		Column balDirColumn = new Column();

		balDirColumn.setVisible(0);

		balDirColumn.setModel("ACCOUNT.BAL_DIR");

		Column balDirDescColumn = new Column();

		balDirDescColumn.setPickList(new PickListDescriptor(balDirSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BAL_DIR" }, "DESCRIPTION", true));

		balDirDescColumn.setModel("SYS_CODE_DESC.BAL_DIR_DESC");

		Column isDtlColumn = new Column();

		isDtlColumn.setModel("ACCOUNT.IS_DTL");

		Column parnAcIdColumn = new Column();

		parnAcIdColumn.setVisible(0);

		parnAcIdColumn.setModel("ACCOUNT.PARN_AC_ID");

		Column acLvlColumn = new Column();

		acLvlColumn.setModel("ACCOUNT.AC_LVL");

		Column cfInvdColumn = new Column();

		cfInvdColumn.setModel("ACCOUNT.CF_INVD");

		Column cfInvdDescColumn = new Column();

		cfInvdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CF_INVD" }, "DESCRIPTION", true));

		cfInvdDescColumn.setModel("SYS_CODE_DESC.CF_INVD_DESC");

		Column descriptionColumn = new Column();

		descriptionColumn.setModel("ACCOUNT.DESCRIPTION");

		Column deletedColumn = new Column();

		deletedColumn.setModel("ACCOUNT.DELETED");

		// The column order here is the order of the set's columns and of the record format
		// SelectAction builds from them.
		accountSet.setColumns(new Column[] { acIdColumn, acNumColumn,
				acNameColumn, abNumColumn, abTypeColumn, balDirColumn,
				balDirDescColumn, isDtlColumn, parnAcIdColumn, acLvlColumn,
				cfInvdColumn, cfInvdDescColumn, descriptionColumn,
				deletedColumn });

		accountSet.open();

		this.setTitle(DataModel.getDefault().getCaption("ACCOUNT"));

		addInternalFrameListener(new ThisInternalFrameListener());

		this.setIconifiable(true);
		this.setClosable(true);
		this.setResizable(true);
		this.setMaximizable(true);

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

		getContentPane().add(toolBar, BorderLayout.NORTH);

		selectButton = new JButton();

		selectButton.setAction(selectAction);

		// Buttons show only their icon; the action name still reaches the tooltip through
		// SHORT_DESCRIPTION.
		selectButton.setText("");

		toolBar.add(selectButton);

		toolBar.addSeparator();

		closeButton = new JButton();

		closeButton.setAction(closeAction);

		closeButton.setText("");

		toolBar.add(closeButton);

		toolBar.addSeparator();

		refreshButton = new JButton();

		refreshButton.setAction(refreshAction);

		refreshButton.setText("");

		toolBar.add(refreshButton);

		toolBar.addSeparator();

		saveButton = new JButton();

		saveButton.setAction(saveAction);

		saveButton.setText("");

		toolBar.add(saveButton);

		cancelButton = new JButton();

		cancelButton.setAction(cancelAction);

		cancelButton.setText("");

		toolBar.add(cancelButton);

		toolBar.addSeparator();

		newItemButton = new JButton();

		newItemButton.setAction(newItemAction);

		newItemButton.setText("");

		toolBar.add(newItemButton);

		newSubItemButton = new JButton();

		newSubItemButton.setAction(newSubItemAction);

		newSubItemButton.setText("");

		toolBar.add(newSubItemButton);

		deleteItemButton = new JButton();

		deleteItemButton.setAction(deleteItemAction);

		deleteItemButton.setText("");

		toolBar.add(deleteItemButton);

		toolBar.addSeparator();

		bookTypeLabel = new JLabel();

		toolBar.add(bookTypeLabel);

		bookTypeLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AB_TYPE"));

		bookTypeCombo = new JComboBox();

		toolBar.add(bookTypeCombo);

		// The listener is added before applyLookupSets installs the real model, which happens
		// after the frame opens.
		bookTypeCombo.addItemListener(new AccountBookTypeComboItemListener());

		bookTypeCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));

		toolBarSpacer = new JPanel();

		toolBar.add(toolBarSpacer);

		splitPane = new JSplitPane();

		splitPane.setOneTouchExpandable(true);

		// A resize weight of 1.0 gives all extra width to the left side, which is the tree.
		splitPane.setResizeWeight(1.0);

		getContentPane().add(splitPane, BorderLayout.CENTER);

		structurePanel = new JPanel();

		structurePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("STRUCTURE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		structurePanel.setLayout(new BorderLayout());

		splitPane.setLeftComponent(structurePanel);

		treeScrollPane = new JScrollPane();

		structurePanel.add(treeScrollPane, BorderLayout.CENTER);

		structureTree = new JTree();

		structureTree.addTreeSelectionListener(new ListTreeTreeSelectionListener());

		structureTree.setRootVisible(false);

		structureTree.setVisibleRowCount(20);

		treeScrollPane.setViewportView(structureTree);

		contentPanel = new JPanel();

		contentPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		java.awt.GridBagLayout gridbaglayout1 = new java.awt.GridBagLayout();

		// Rows 0, 2, 4, 6 and 8 are 5 pixel gaps; components sit in rows 1, 3, 5, 7 and 9 to 10.
		int i1[] = new int[11];

		i1[0] = 5;

		i1[2] = 5;

		i1[4] = 5;

		i1[6] = 5;

		i1[8] = 5;

		gridbaglayout1.rowHeights = i1;

		// Columns 0, 3 and 6 are 5 pixel gaps, leaving labels in columns 1 and 4 and fields in
		// columns 2 and 5.
		int j1[] = new int[7];

		j1[0] = 5;

		j1[3] = 5;

		j1[6] = 5;

		gridbaglayout1.columnWidths = j1;

		contentPanel.setLayout(gridbaglayout1);

		splitPane.setRightComponent(contentPanel);

		numLabel = new JLabel();

		numLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AC_NUM"));

		contentPanel.add(numLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));

		numField = new JdbTextField();

		numField.setColumnName("AC_NUM");

		numField.setDataSet(accountSet);

		numField.setColumns(10);

		contentPanel.add(numField, new GridBagConstraints(2, 1, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		nameLabel = new JLabel();

		nameLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AC_NAME"));

		contentPanel.add(nameLabel, new GridBagConstraints(1, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		nameField = new JdbTextField();

		nameField.setDataSet(accountSet);

		nameField.setColumnName("AC_NAME");

		contentPanel.add(nameField, new GridBagConstraints(2, 3, 4, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		balDirLabel = new JLabel();

		balDirLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.BAL_DIR"));

		contentPanel.add(balDirLabel, new GridBagConstraints(1, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		balDirCombo = new JdbComboBox();

		balDirCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				10));

		balDirCombo.setDataSet(accountSet);

		balDirCombo.setColumnName("BAL_DIR_DESC");

		contentPanel.add(balDirCombo, new GridBagConstraints(2, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		levelLabel = new JLabel();

		levelLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.AC_LVL"));

		contentPanel.add(levelLabel, new GridBagConstraints(4, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		acLvlField = new JdbTextField();

		acLvlField.setDataSet(accountSet);

		acLvlField.setColumnName("AC_LVL");

		// The level is derived from the parent in addNode and is never typed by the user.
		acLvlField.setEditable(false);

		acLvlField.setColumns(5);

		contentPanel.add(acLvlField, new GridBagConstraints(5, 5, 1, 1, 0.5,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		cfInvdLabel = new JLabel();

		cfInvdLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.CF_INVD"));

		contentPanel.add(cfInvdLabel, new GridBagConstraints(1, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		cfInvdCombo = new JdbComboBox();

		cfInvdCombo.setDataSet(accountSet);

		cfInvdCombo.setColumnName("CF_INVD_DESC");

		contentPanel.add(cfInvdCombo, new GridBagConstraints(2, 7, 1, 1, 0.5,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		descriptionLabel = new JLabel();

		descriptionLabel.setText(DataModel.getDefault().getLabel("ACCOUNT.DESCRIPTION"));

		contentPanel.add(descriptionLabel, new GridBagConstraints(1, 9, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		descriptionOuterScrollPane = new JScrollPane();

		contentPanel.add(descriptionOuterScrollPane, new GridBagConstraints(2,
				9, 4, 2, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		descriptionScrollPane = new JScrollPane();

		// The text area sits inside two nested scroll panes; the outer one is the component placed
		// in the grid.
		descriptionOuterScrollPane.setViewportView(descriptionScrollPane);

		descriptionArea = new JdbTextArea();

		descriptionScrollPane.setViewportView(descriptionArea);

		descriptionArea.setColumnName("DESCRIPTION");

		descriptionArea.setDataSet(accountSet);

		footerPanel = new JPanel();

		footerPanel.setLayout(new BorderLayout());

		this.getContentPane().add(footerPanel, BorderLayout.SOUTH);

		footerCenterPanel = new JPanel();

		footerCenterPanel.setLayout(new BorderLayout());

		// footerCenterPanel is the panel given to worker.attachDesktop in internalFrameOpened.
		footerPanel.add(footerCenterPanel);

		footerRightPanel = new JPanel();

		footerPanel.add(footerRightPanel, BorderLayout.LINE_END);

		rowCountLabel = new JLabel();

		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

		footerRightPanel.add(rowCountLabel);

		rowCountValue = new JLabel();

		// Starts at 0 and is rewritten by showStatus from accountSet's row count.
		rowCountValue.setText("0");

		footerRightPanel.add(rowCountValue);
	}

}
