/*
 * Maintains a hierarchy of trouble-type records in an internal frame: a tree on the left and
 * fields bound to the current row on the right. Rows come from a remote TroubleType stub into a
 * StorageDataSet, and edits go back as a delta set. The tree is built from each row's TRBL_TYPE
 * and PARN_TYPE, and the nodesByType map links codes to tree nodes. On first open, a background
 * worker fetches the maximum level parameter and the user's permissions, and only then triggers
 * the first data load. The shared flags suppressEvents and modified coordinate the dataset
 * listeners, the tree listener and the toolbar actions. Through select() the same frame can serve
 * as a picker that returns the chosen rows as a RecordSet.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.config.intf.TroubleType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysParameter;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JInternalDialog;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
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
 * Every listener and action below is an inner class that reads and writes this frame's shared
 * fields, so the order in which they fire matters.
 */
public class TroubleTypeFrame extends FunctionFrame {

	/**
	 * Discards every unsaved edit and rebuilds the tree from the rows that remain.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/cancel.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// cancel drops the row being edited, then reset rolls back the data set's other
			// pending changes; the tree must be rebuilt afterwards because nodes added or deleted
			// in the tree no longer match the rows.
			typeDataSet.cancel();
			typeDataSet.reset();
			rebuildTree();
			modified = false;
			TroubleTypeFrame.this.updateActionStates();
		}
	}

	/**
	 * User object of every tree node: typeCode links the node to its data set row through
	 * TRBL_TYPE, and toString supplies the label JTree paints.
	 */
	private class CategoryNode {
		String typeCode;
		String displayText;

		@Override
		public String toString() {

			return this.displayText;
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			TroubleTypeFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Validates rows before the data set accepts them, and raises the modified flag on the first
	 * edit.
	 */
	private class DataSetEditListener extends EditAdapter {
		@Override
		public void updating(final DataSet dataSet, final ReadWriteRow row, final ReadRow oldRow)
				throws Exception {
			// Programmatic edits made while suppressEvents is set (deleting, rebuilding,
			// selecting) skip validation.
			if (suppressEvents) {
				return;
			}
			TroubleTypeFrame.this.validateRow(row, oldRow);
		}

		@Override
		public void adding(final DataSet dataSet, final ReadWriteRow row) throws Exception {
			// New rows are validated even while suppressEvents is set, so a blank type code or a
			// level above maxLevel keeps the insert from posting.
			TroubleTypeFrame.this.validateRow(row, null);
		}

		@Override
		public void modifying(final DataSet dataSet) {
			// Only the first edit after a load or save changes the flag and refreshes the buttons;
			// later edits return early.
			if (modified) {
				return;
			}
			modified = true;
			TroubleTypeFrame.this.updateActionStates();
		}
	}

	/**
	 * Runs after rows are loaded, for example by RefreshAction. It clears the dirty flag and
	 * rebuilds the whole tree, because the set of rows may have changed.
	 */
	private class DataSetLoadListener implements LoadListener {
		@Override
		public void dataLoaded(final LoadEvent e) {
			modified = false;
			rebuildTree();
			TroubleTypeFrame.this.updateActionStates();
		}
	}

	/**
	 * Runs once saveChanges has stored the delta, so the frame counts as clean again.
	 */
	private class DataSetStoreListener implements StoreListener {
		@Override
		public void dataStored(final StoreEvent e) {
			modified = false;
			TroubleTypeFrame.this.updateActionStates();
		}
	}

	/**
	 * Keeps the selected node's "[code] name" label in step while the name is typed.
	 */
	private class DataSetTrblNameColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column, final Variant value) {
			if (suppressEvents) {
				return;
			}
			refreshSelectedNode();
		}
	}

	/**
	 * Keeps the selected node in step when the type code changes.
	 */
	private class DataSetTrblTypeColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(final DataSet dataSet, final Column column, final Variant value) {
			if (suppressEvents) {
				return;
			}
			// Status 4: the row being edited is a newly inserted one
			if (dataSet.getStatus() == 4) {
				// A fresh row starts with no code, so the code the user types is copied into the
				// node that addNode created; later lookups through the node's typeCode can then
				// find this row.
				editingNode.typeCode = value.getString();
			}
			refreshSelectedNode();
		}
	}

	/**
	 * Deletes the selected node together with its whole subtree, then saves straight away.
	 */
	private class DeleteItemAction extends AbstractAction {
		DeleteItemAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/delete.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			DefaultMutableTreeNode deleteNode;
			DefaultMutableTreeNode parentNode;

			deleteNode =
					(DefaultMutableTreeNode) categoryTree.getLastSelectedPathComponent();
			if (deleteNode == null) {
				return;
			}
			parentNode = (DefaultMutableTreeNode) deleteNode.getParent();
			// Only the hidden root has no parent, so the root itself can never be deleted.
			if (parentNode == null) {
				return;
			}
			if (JOptionPane.showConfirmDialog(TroubleTypeFrame.this, DataModel
					.getDefault().getSentence("MSG_DELETE_PROMPT"),
					TroubleTypeFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}

			ArrayList<DefaultMutableTreeNode> deleteNodes;

			deleteNodes = new ArrayList<DefaultMutableTreeNode>();
			// Gathers the node and all its descendants, parent before children, so that no child
			// row is left behind pointing at a deleted parent.
			collectNodes(deleteNode, deleteNodes);
			suppressEvents = true;
			// Events are off while rows are located and deleted, so data-aware controls and the
			// listeners above do not react to each intermediate cursor move.
			typeDataSet.enableDataSetEvents(false);
			try {
				// A new row still being edited is dropped rather than posted, because moving the
				// cursor with locate would otherwise push it through validation first.
				if (typeDataSet.isEditingNewRow()) {
					typeDataSet.cancel();
				}

				final String idName = "TRBL_TYPE";
				DataRow key;

				key = new DataRow(typeDataSet, idName);

				String id;

				for (final DefaultMutableTreeNode node : deleteNodes) {
					id = ((CategoryNode) node.getUserObject()).typeCode;

					key.setString(idName, id);
					// A node with no matching row, such as an unsaved new one, is only removed
					// from the map.
					if (typeDataSet.locate(key, Locate.FIRST)) {
						typeDataSet.deleteRow();
					}
					nodesByType.remove(id);
				}
			} finally {
				suppressEvents = false;
				typeDataSet.enableDataSetEvents(true);
			}

			DefaultMutableTreeNode selectNode;

			// The sibling is chosen before the node is detached, because detaching clears its
			// sibling links.
			selectNode = deleteNode.getNextSibling();
			if (selectNode == null) {
				selectNode = deleteNode.getPreviousSibling();
			}
			parentNode.remove(deleteNode);
			((DefaultTreeModel) categoryTree.getModel()).reload();
			// The parent is selected first and then the sibling overrides it when one exists, so
			// the parent stays selected only when the deleted node was its last child.
			if (!parentNode.isRoot()) {
				categoryTree.setSelectionPath(new TreePath(parentNode.getPath()));
			}
			if (selectNode != null) {
				categoryTree.setSelectionPath(new TreePath(selectNode.getPath()));
			}
			// Cancels any edit that the selection change started, recomputes the flag from the
			// pending changes, and saves the deletions at once through SaveAction.
			typeDataSet.cancel();
			modified = typeDataSet.changesPending();
			saveAction.actionPerformed(new ActionEvent(TroubleTypeFrame.this.saveAction,
					0, (String) TroubleTypeFrame.this.saveAction
							.getValue(Action.ACTION_COMMAND_KEY)));

			TroubleTypeFrame.this.updateActionStates();
		}
	}

	/**
	 * Marks the frame dirty on data changes. When the frame is already dirty, events with ID 3 are
	 * ignored so the buttons are not refreshed again for them.
	 */
	private class DetailDataSetDataChangeListener extends DataChangeAdapter {
		@Override
		public void dataChanged(final DataChangeEvent e) {
			if (modified && e.getID() == 3) {
				return;
			}
			modified = true;
			TroubleTypeFrame.this.updateActionStates();
		}
	}

	/**
	 * Synchronises the data set cursor with the tree: it posts the row being left, then locates
	 * the row of the node that is now selected.
	 */
	private class ListTreeTreeSelectionListener implements TreeSelectionListener {
		@Override
		public void valueChanged(final TreeSelectionEvent e) {
			DefaultMutableTreeNode node;

			node = (DefaultMutableTreeNode) categoryTree.getLastSelectedPathComponent();
			if (node == null) {
				return;
			}
			if (suppressEvents) {
				return;
			}

			String id;

			if (typeDataSet.isEditing()) {
				try {
					suppressEvents = true;
					// suppressEvents is set while posting so the column listeners do not relabel
					// the wrong node, because the tree selection has already moved to the new
					// node.
					try {
						typeDataSet.post();
						if (e.getOldLeadSelectionPath() != null) {
							DefaultMutableTreeNode oldNode;

							// The cursor is still on the row just posted, so the old node's label
							// and code are refreshed from it; a code typed into a new row is
							// captured here.
							oldNode =
									(DefaultMutableTreeNode) e.getOldLeadSelectionPath()
											.getLastPathComponent();

							CategoryNode data;

							data = (CategoryNode) oldNode.getUserObject();
							data.displayText = TroubleTypeFrame.this.buildDisplayText();
							data.typeCode = typeDataSet.getString("TRBL_TYPE");
						}
					} finally {
						suppressEvents = false;
					}
				} catch (final DataSetException ex) {
					// If the post fails, the tree returns to the old node. The flag stops this
					// listener from acting again on that reverse move, and the cursor stays on the
					// invalid row for the user to fix.
					if (e.getOldLeadSelectionPath() != null) {
						suppressEvents = true;
						try {
							categoryTree.setSelectionPath(e.getOldLeadSelectionPath());
						} finally {
							suppressEvents = false;
						}
					}
					// The error goes to the registered data set exception listeners when there are
					// any; otherwise it is rethrown to the event thread.
					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners()
								.dispatch(new ExceptionEvent(typeDataSet, null, ex));
					} else {
						throw ex;
					}
					return;
				}
			}
			// The boolean returned by locate is ignored, so a node whose row is missing leaves the
			// cursor where it was.
			id = ((CategoryNode) node.getUserObject()).typeCode;

			DataRow key;

			key = new DataRow(typeDataSet, "TRBL_TYPE");
			key.setString("TRBL_TYPE", id);
			typeDataSet.locate(key, Locate.FIRST);
		}
	}

	/**
	 * Adds a new row as a sibling of the selected node, under the same parent.
	 */
	private class NewItemAction extends AbstractAction {
		NewItemAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_VALUE"),
					DataModel.getDefault().getCaption("ITEM")), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addItem.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, MessageFormat
					.format(DataModel.getDefault().getCaption("NEW_VALUE"), DataModel
							.getDefault().getCaption("ITEM")));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			DefaultMutableTreeNode parentNode;

			parentNode = (DefaultMutableTreeNode) categoryTree.getLastSelectedPathComponent();
			if (parentNode != null) {
				parentNode = (DefaultMutableTreeNode) parentNode.getParent();
			}

			// With nothing selected, a top-level item may be added only while the tree is empty;
			// any other time, nothing happens.
			if (parentNode == null) {
				if (categoryTree.getRowCount() != 0) {
					return;
				}
				parentNode = (DefaultMutableTreeNode) categoryTree.getModel().getRoot();
			}
			addNode(parentNode);
		}
	}

	/**
	 * Adds a new row as a child of the selected node; it does nothing when no node is selected.
	 */
	private class NewSubItemAction extends AbstractAction {
		NewSubItemAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("NEW_VALUE"),
					DataModel.getDefault().getCaption("SUB_ITEM")), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addSubItem.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, MessageFormat
					.format(DataModel.getDefault().getCaption("NEW_VALUE"), DataModel
							.getDefault().getCaption("SUB_ITEM")));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			DefaultMutableTreeNode parentNode;

			parentNode =
					(DefaultMutableTreeNode) categoryTree.getLastSelectedPathComponent();
			if (parentNode == null) {
				return;
			}
			addNode(parentNode);
		}
	}

	/**
	 * Reloads the rows through the provider set in initComponents, which reads them via
	 * TroubleTypeCategoryBean.read.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			typeDataSet.refresh();
		}
	}

	/**
	 * Posts the current row, then sends every pending change to the server through the resolver;
	 * it is also run after deletes and when closing.
	 */
	private class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/save.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// A post failure stops the save before saveChanges, so rows that fail validation are
			// never sent.
			try {
				typeDataSet.post();
			} catch (final DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners()
							.dispatch(new ExceptionEvent(typeDataSet, null, ex));
				} else {
					throw ex;
				}
				return;
			} catch (final Exception ex) {
				JOptionPane.showMessageDialog(TroubleTypeFrame.this, ExceptionFormat.format(ex),
						TroubleTypeFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			typeDataSet.saveChanges();
		}
	}

	/**
	 * Copies the selected rows into the selections RecordSet and closes the frame, so that
	 * select() can return them.
	 */
	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/select.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			if (categoryTree.getSelectionCount() <= 0) {
				return;
			}

			RecordFormat recordFormat;

			// The record format is built from the data set's own column metadata, so every copied
			// record has the same columns as the rows.
			recordFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(typeDataSet, recordFormat);
			selections = new RecordSet(recordFormat);
			selections.setTrace(false);

			DataRow row;

			row = new DataRow(typeDataSet);

			TreePath path;

			// Each path is selected alone, so the selection listener moves the cursor to that row
			// before it is copied; because of this, only the last path is still selected after the
			// loop.
			for (final TreePath path1 : categoryTree.getSelectionPaths()) {
				path = path1;
				// In leaf-only mode, inner nodes are skipped; for example, picking a parent and
				// one of its leaves returns only the leaf.
				if (leafSelectOnly
						&& !((DefaultMutableTreeNode) path.getLastPathComponent()).isLeaf()) {
					continue;
				}
				categoryTree.setSelectionPath(path);
				typeDataSet.getDataRow(row);

				Record record;

				record = new Record(recordFormat);
				DataSetHelper.saveRowToRecord(row, record);
				selections.append(record);
			}
			// When every pick was skipped, selections returns to null and the frame stays open.
			if (selections.recordCount() > 0) {
				TroubleTypeFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
			} else {
				selections = null;
			}
		}
	}

	/**
	 * Manages the frame's lifecycle: loading on first open, asking about unsaved edits on close,
	 * and cleaning up after close.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosed(final InternalFrameEvent e) {
			Container container;

			// When select() hosts the frame in its own window, that window is disposed as well.
			container = toolBar.getTopLevelAncestor();
			if (container instanceof Window) {
				((Window) container).dispose();
			}

			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { typeDataSet });
		}

		@Override
		public void internalFrameClosing(final InternalFrameEvent e) {
			// Dirty frames ask Yes/No/Cancel. Yes saves and closes only if the save succeeds, No
			// discards and closes, and Cancel keeps the frame open.
			if (modified) {
				int option;

				option =
						JOptionPane
								.showConfirmDialog(
										TroubleTypeFrame.this,
										DataModel.getDefault().getSentence(
												"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
										TroubleTypeFrame.this.getTitle(),
										JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE);

				switch (option) {
				case JOptionPane.YES_OPTION:
					// The save runs through the worker, so the cleaner decides after it finishes:
					// if modified is still set, the save failed and the frame stays open.
					wireWorker.setCleaner(new WireWorker.Cleaner() {
						@Override
						public void clean() {
							wireWorker.setCleaner(null);
							if (modified) {
								return;
							}
							TroubleTypeFrame.this.dispose();
						}
					});
					saveAction.actionPerformed(new ActionEvent(TroubleTypeFrame.this.saveAction,
							0, (String) TroubleTypeFrame.this.saveAction
									.getValue(Action.ACTION_COMMAND_KEY)));
					break;
				case JOptionPane.NO_OPTION:
					// Any background work still running is interrupted before the frame is
					// disposed.
					wireWorker.interrupt();
					TroubleTypeFrame.this.dispose();
					break;
				case JOptionPane.CANCEL_OPTION:
					break;
				default:
					break;
				}
			} else {
				wireWorker.interrupt();
				TroubleTypeFrame.this.dispose();
			}
		}

		@Override
		public void internalFrameOpened(final InternalFrameEvent e) {
			// Setup runs only while firstOpen is set; the hook clears it once the initial worker
			// has returned.
			if (!firstOpen) {
				return;
			}
			wireWorker.attachDesktop(TroubleTypeFrame.this.getTitle(), 3,
					messagePanel, new Component[] { toolBar, splitPane });
			((RecordSetProvider) typeDataSet.getProvider()).setEnabled(true);
			{
				// Lists the content pane's data-aware controls bound to typeDataSet into
				// dataAwareEnabled, which updateActionStates later uses to enable or disable them
				// together.
				HashMap<DataSet, HashMap<DataSetAware, Boolean>> dataAwareEnabledMap;

				dataAwareEnabledMap = new HashMap<DataSet, HashMap<DataSetAware, Boolean>>();
				dataAwareEnabledMap.put(typeDataSet, dataAwareEnabled);
				DataSetHelper.listDataAwareComponents(TroubleTypeFrame.this.getContentPane(),
						dataAwareEnabledMap);
			}
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { typeDataSet }, TroubleTypeFrame.this);
			// The hook receives the worker's result, the level parameter. It clears all three
			// callbacks so they run only for this first job, shows the level, and closes the frame
			// if viewing is not allowed or showing the level failed.
			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(final Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					firstOpen = false;

					boolean failed;

					failed = false;
					try {
						TroubleTypeFrame.this.showMaxLevel(result);
					} catch (final Exception e) {
						failed = true;
						JOptionPane.showMessageDialog(TroubleTypeFrame.this, ExceptionFormat
								.format(e), TroubleTypeFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					if (!canView || failed) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						return;
					}
					updateActionStates();
					// The first refresh is queued on the event thread instead of running inline
					// inside the worker callback.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(TroubleTypeFrame.this.refreshAction,
									0, (String) TroubleTypeFrame.this.refreshAction
											.getValue(Action.ACTION_COMMAND_KEY)));
						}
					});
				}
			});
			// If the initial worker fails, the callbacks are cleared and the frame closes.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				@Override
				public void correct(final Throwable exception) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					TroubleTypeFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// The resumer ends in the same way as the corrector: it clears the callbacks and
			// closes the frame.
			wireWorker.setResumer(new WireWorker.Resumer() {
				@Override
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					TroubleTypeFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// Runs off the event thread: it fetches the level parameter and then the permission
			// flags, and returns the level for the hook.
			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {

					Object result;

					result = TroubleTypeFrame.this.loadMaxLevel();
					TroubleTypeFrame.this.loadPermissions();
					return result;
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Server side of the data set: the provider calls read to fetch rows, and the resolver calls
	 * write to send changes.
	 */
	private class TroubleTypeCategoryBean implements RecordSetReader, DeltaRecordSetWriter {
		@Override
		public RecordSet read() throws InterruptedException, RemoteException {
			VariantHolder rsHolder;

			rsHolder = new VariantHolder();
			// The result holder is given an empty set up front. When list succeeds, the set the
			// server returns is cast and handed back; when it fails, the error text in efHolder
			// becomes a RemoteException.
			rsHolder.value = new TransientRecordSet();
			VariantHolder efHolder;

			efHolder = new VariantHolder();

			TroubleType type;

			type = new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(TroubleType.class);
			{
				HashMap<String, Object> optionsMap;

				optionsMap = new HashMap<String, Object>();
				// filterTree is passed as the list filter. Subclasses can assign it because it is
				// protected, and it stays null when no filter has been set.
				optionsMap.put("filter", filterTree);
				if (!type.list(optionsMap, rsHolder, efHolder)) {
					throw new RemoteException((String) efHolder.value);
				}
			}
			return (RecordSet) rsHolder.value;
		}

		@Override
		public DeltaRecordSet write(final DeltaRecordSet deltaRecordSet)
				throws InterruptedException, RemoteException {
			VariantHolder rsHolder;

			rsHolder = new VariantHolder();

			VariantHolder efHolder;

			efHolder = new VariantHolder();
			// Sends the pending inserts, updates and deletes, and returns the delta the server
			// gives back; a false result becomes a RemoteException carrying the error text.
			if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(TroubleType.class).flush(deltaRecordSet, rsHolder, efHolder)) {
				throw new RemoteException((String) efHolder.value);
			}
			return (DeltaRecordSet) rsHolder.value;
		}
	}

	private JButton deleteButton;
	private JButton newSubItemButton;
	private JButton newItemButton;
	private JButton cancelButton;
	private JButton saveButton;
	private JButton refreshButton;
	private JButton closeButton;
	private JButton selectButton;
	private JToolBar toolBar;
	private JSplitPane splitPane;
	private JPanel treePanel;
	private JScrollPane treeScroll;
	private JTree categoryTree;
	private JPanel detailPanel;
	/**
	 * The single data set that the tree, the detail fields and every action share; its cursor
	 * always marks the row of the selected node.
	 */
	private StorageDataSet typeDataSet;
	/**
	 * Filter passed to the server on every read.
	 */
	protected ConditionTree filterTree;
	/**
	 * The node created by addNode, kept so the type column listener can fill in its code.
	 */
	private CategoryNode editingNode;

	/**
	 * Runs the remote calls: the initial parameter and permission fetch, plus the provider and
	 * resolver traffic.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private boolean firstOpen = true;
	private boolean selectMode = false;
	private boolean leafSelectOnly = true;
	/**
	 * While set, the dataset and tree listeners ignore events caused by the frame's own
	 * programmatic changes.
	 */
	private boolean suppressEvents = false;
	/**
	 * Permission flags, filled on the worker thread by loadPermissions. Until then they are false,
	 * which keeps every action disabled.
	 */
	private boolean canView = false;
	private boolean canAdd = false;
	private boolean canModify = false;
	private boolean canDelete = false;

	/**
	 * Unsaved-changes flag; it controls Save, Cancel, Refresh, Select and the prompt shown on
	 * close.
	 */
	boolean modified = false;

	private HashMap<DataSetAware, Boolean> dataAwareEnabled =
			new HashMap<DataSetAware, Boolean>();
	/**
	 * Maps each type code to its tree node. The hidden root sits under the empty code, which
	 * matches rows whose PARN_TYPE is null.
	 */
	private HashMap<String, DefaultMutableTreeNode> nodesByType =
			new HashMap<String, DefaultMutableTreeNode>();
	/**
	 * Result of select(); SelectAction fills it, and it stays null when no rows are picked.
	 */
	protected RecordSet selections;
	/**
	 * Zero means the level limit has not been read yet; validateRow loads it the first time it
	 * runs.
	 */
	protected BigDecimal maxLevel = BigDecimal.ZERO;
	private SelectAction selectAction = new SelectAction();
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private NewItemAction newItemAction = new NewItemAction();
	private NewSubItemAction newSubItemAction = new NewSubItemAction();
	private DeleteItemAction deleteItemAction = new DeleteItemAction();

	private JPanel southPanel;
	private JPanel messagePanel;
	private JPanel statusPanel;
	private JLabel maxLevelLabel;
	private JLabel maxLevelValueLabel;
	private TroubleTypeCategoryBean categoryBean = new TroubleTypeCategoryBean();
	private JLabel typeLabel;
	private JdbTextField typeField;
	private JLabel nameLabel;
	private JdbTextField nameField;
	private JLabel levelLabel;
	private JdbTextField levelField;
	private JLabel descriptionLabel;
	private JScrollPane descriptionScroll;
	private JScrollPane textAreaScroll;
	private JdbTextArea descriptionArea;

	/**
	 * Builds the components and then sets an empty model (a null root that asks about allowed
	 * children), so the tree shows nothing until rebuildTree runs after the first load.
	 */
	public TroubleTypeFrame() {
		super();
		this.setBounds(0, 0, 600, 400);
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		try {
			initComponents();
			categoryTree.expandPath(categoryTree.getPathForRow(0));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		categoryTree.setModel(new DefaultTreeModel(null, true));
		this.pack();
	}

	/**
	 * Enforces two rules before a row is accepted: TYPE_LVL must not exceed maxLevel, and
	 * TRBL_TYPE must not be empty. With the parameter "3", for example, maxLevel becomes 3, so
	 * level 3 passes and level 4 is rejected. If the parameter is absent, maxLevel stays zero and
	 * the check runs against zero. A missing code raises ColumnRequiredException tied to
	 * typeField.
	 */
	private void validateRow(final ReadWriteRow row, final ReadRow oldRow) {
		if (maxLevel.compareTo(BigDecimal.ZERO) == 0) {
			final String value = SysParameterHelper.getValue("TROUBLE_TYPE_LEVEL");
			if (value != null) {
				maxLevel = BigDecimal.valueOf(new Long(value.toString()).longValue());
			}
		}

		BigDecimal level;

		level = row.getBigDecimal("TYPE_LVL");
		if (level.compareTo(maxLevel) > 0) {
			throw new RuntimeException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
					DataModel.getDefault().getCaption("TRBL_TYPE.TYPE_LVL"), maxLevel));
		}

		String id;

		id = row.getString("TRBL_TYPE");
		if (id.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("TRBL_TYPE"), typeField);
		}
	}

	/**
	 * Fetches the raw level parameter from the server on the worker thread; the value goes only to
	 * the status label, not into maxLevel.
	 */
	private Object loadMaxLevel() throws Exception {
		SysParameter sysParameter;

		sysParameter =
				new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(SysParameter.class);

		return sysParameter.getValue("TROUBLE_TYPE_LEVEL");
	}

	/**
	 * The result is cast to String, and the hook reports a failure if the cast is rejected.
	 */
	private void showMaxLevel(final Object result) {
		this.maxLevelValueLabel.setText((String) result);
	}

	/**
	 * Recomputes which buttons and bound controls are enabled from modified, the permission flags
	 * and the data set state.
	 */
	private void updateActionStates() {
		// Calls from non-event threads return without doing anything, so only event-thread callers
		// change the UI.
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}

		boolean selectEnabled;

		selectButton.setVisible(selectMode);
		// The Select button's separator is the component that follows it in the toolbar, so both
		// appear only in select mode.
		toolBar.getComponent(toolBar.getComponentIndex(selectButton) + 1).setVisible(selectMode);
		selectEnabled = selectMode && !typeDataSet.isEmpty() && !modified;
		// Each action is toggled to the opposite state first so a change is always fired
		selectAction.setEnabled(!selectEnabled);
		selectAction.setEnabled(selectEnabled);

		boolean updateEnabled;

		updateEnabled = !modified;
		refreshAction.setEnabled(!updateEnabled);
		refreshAction.setEnabled(updateEnabled);

		// A new row stays editable even without modify permission, so a user who may only add can
		// still fill in the row being inserted.
		typeDataSet.setEnableUpdate(canModify || typeDataSet.isEditingNewRow());

		boolean insertEnabled, insertChildEnabled, updateModifiedEnabled, cancelEnabled, deleteEnabled;

		insertEnabled = canAdd;
		insertChildEnabled =
				canAdd && (!typeDataSet.isEmpty() || typeDataSet.isEditingNewRow());
		updateModifiedEnabled = modified;
		cancelEnabled = modified;
		deleteEnabled =
				canDelete && (!typeDataSet.isEmpty() || typeDataSet.isEditingNewRow());
		newItemAction.setEnabled(!insertEnabled);
		newSubItemAction.setEnabled(!insertChildEnabled);
		saveAction.setEnabled(!updateModifiedEnabled);
		cancelAction.setEnabled(!cancelEnabled);
		deleteItemAction.setEnabled(!deleteEnabled);
		newItemAction.setEnabled(insertEnabled);
		newSubItemAction.setEnabled(insertChildEnabled);
		saveAction.setEnabled(updateModifiedEnabled);
		cancelAction.setEnabled(cancelEnabled);
		deleteItemAction.setEnabled(deleteEnabled);

		boolean editCompEnabled;

		// Bound fields can be edited only with modify permission and a current row, which is
		// either an existing row or a new one being inserted.
		editCompEnabled = canModify && (!typeDataSet.isEmpty() || typeDataSet.isEditingNewRow());
		DataSetHelper.enableDataAwareComponents(dataAwareEnabled, editCompEnabled);
	}

	/**
	 * Rebuilds the selected node's label from the current row and reloads only that node, so the
	 * tree keeps its expansion and selection.
	 */
	private void refreshSelectedNode() {
		DefaultMutableTreeNode node;

		node = (DefaultMutableTreeNode) categoryTree.getLastSelectedPathComponent();

		CategoryNode data;

		data = (CategoryNode) node.getUserObject();
		data.displayText = this.buildDisplayText();
		((DefaultTreeModel) categoryTree.getModel()).reload(node);
	}

	/**
	 * Adds the node and then, recursively, each child in order, so parents always come before
	 * their descendants in the list.
	 */
	private void collectNodes(final DefaultMutableTreeNode node,
			final ArrayList<DefaultMutableTreeNode> nodes) {
		nodes.add(node);
		for (int i = 0; i < node.getChildCount(); i++) {
			collectNodes((DefaultMutableTreeNode) node.getChildAt(i), nodes);
		}
	}

	/**
	 * Inserts a new row under parentNode and adds a matching tree node. Any pending edit is posted
	 * first, and a post that fails cancels the add.
	 */
	private void addNode(final DefaultMutableTreeNode parentNode) {
		if (typeDataSet.isEditing()) {
			try {
				typeDataSet.post();
			} catch (final DataSetException e) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners()
							.dispatch(new ExceptionEvent(typeDataSet, null, e));
				} else {
					throw e;
				}
				return;
			}
		}

		boolean rootNode;

		rootNode = parentNode.isRoot();
		// The parent is selected so that the selection listener moves the cursor onto the parent's
		// row, whose TYPE_LVL is read below.
		if (!rootNode) {
			if (categoryTree.getSelectionPath() == null
					|| categoryTree.getSelectionPath().getLastPathComponent() != parentNode) {
				categoryTree.setSelectionPath(new TreePath(parentNode.getPath()));
			}
		}
		suppressEvents = true;
		try {
			BigDecimal parentLevel;

			parentLevel = new BigDecimal(0);
			// The child's level is the parent's level plus one; for example, a parent at level 2
			// gives a child at level 3, and a node under the hidden root gets level 1.
			if (!rootNode) {
				parentLevel = typeDataSet.getBigDecimal("TYPE_LVL");
			}

			CategoryNode parentData;

			parentData = (CategoryNode) parentNode.getUserObject();
			// Under a non-root parent, the new row takes the parent's code as PARN_TYPE; under the
			// root, PARN_TYPE is left unset, and rebuildTree maps that to the root's empty code.
			typeDataSet.insertRow(false);
			if (!rootNode) {
				typeDataSet.setString("PARN_TYPE", parentData.typeCode);
			}
			typeDataSet.setBigDecimal("TYPE_LVL", parentLevel.add(new BigDecimal(1)));
			typeDataSet.setString("TRBL_NAME", MessageFormat.format(DataModel
					.getDefault().getCaption("NEW_VALUE"), DataModel.getDefault()
					.getCaption("TRBL_TYPE")));

			CategoryNode childData;

			childData = new CategoryNode();
			editingNode = new CategoryNode();
			// The fresh row has no code yet, so the node is linked only once the user types one
			// and the type column listener copies it across.
			editingNode.typeCode = typeDataSet.getString("TRBL_TYPE");
			editingNode.displayText = this.buildDisplayText();

			DefaultMutableTreeNode childNode;

			childNode = new DefaultMutableTreeNode(editingNode, true);
			parentNode.insert(childNode, parentNode.getChildCount());
			((DefaultTreeModel) categoryTree.getModel()).reload(parentNode);

			nodesByType.put(childData.typeCode, childNode);

			// Selecting the new node happens while suppressEvents is set, so the selection
			// listener does not try to post the half-filled row.
			categoryTree.setSelectionPath(new TreePath(childNode.getPath()));
			modified = true;
			updateActionStates();
			// Focus moves to the code field, with its text selected, so the user can type the
			// required code at once.
			typeField.requestFocusInWindow();
			typeField.selectAll();

		} finally {
			suppressEvents = false;
		}
	}

	/**
	 * Rebuilds the tree from every row. Sorting by level, then parent, then code means each
	 * parent's row comes before its children's rows.
	 */
	private void rebuildTree() {
		suppressEvents = true;
		typeDataSet.enableDataSetEvents(false);
		try {
			typeDataSet.setSort(new SortDescriptor("IDX_TREE$", new String[] {
					"TYPE_LVL", "PARN_TYPE", "TRBL_TYPE" }, new boolean[1],
					Locale.getDefault().toString(), 1));
			// Clearing nodesByType here keeps the map in step with the new nodes built below.
			nodesByType.clear();

			CategoryNode rootData;

			rootData = new CategoryNode();
			rootData.typeCode = "";
			rootData.displayText = DataModel.getDefault().getCaption("TRBL_TYPE");

			DefaultMutableTreeNode rootNode;

			rootNode = new DefaultMutableTreeNode(rootData, true);
			nodesByType.put(rootData.typeCode, rootNode);
			categoryTree.setModel(new DefaultTreeModel(rootNode, true));

			DefaultMutableTreeNode parentNode;

			parentNode = rootNode;

			String parentType;

			parentType = rootData.typeCode;
			typeDataSet.first();
			for (int i = 0; i < typeDataSet.getRowCount(); i++) {

				CategoryNode data;

				data = new CategoryNode();
				data.typeCode = typeDataSet.getString("TRBL_TYPE");
				data.displayText = buildDisplayText();

				String pt;

				pt =
						typeDataSet.isNull("PARN_TYPE") ? "" : typeDataSet
								.getString("PARN_TYPE");
				// Example: rows A and B at level 1 go under the root, which has code ""; then row
				// C at level 2 has parent "A", which differs from "", so the node for A is looked
				// up and C is added beneath it.
				if (!pt.equals(parentType)) {
					parentNode = nodesByType.get(pt);
					if (parentNode != null) {
						categoryTree.expandPath(new TreePath(parentNode.getPath()));
					}
				}
				// A row whose parent code has no node is skipped. parentType is then set to null
				// so the next row forces a fresh lookup.
				if (parentNode == null) {
					parentType = null;
					typeDataSet.next();
					continue;
				}

				DefaultMutableTreeNode childNode;

				childNode = new DefaultMutableTreeNode(data, true);
				parentNode.insert(childNode, parentNode.getChildCount());
				nodesByType.put(data.typeCode, childNode);
				typeDataSet.next();
			}

			((DefaultTreeModel) categoryTree.getModel()).reload();
			// Expanding a row adds rows to the view, and the growing getRowCount lets the loop go
			// on to expand those too, so the whole tree ends up open.
			for (int i = 0; i < categoryTree.getRowCount(); i++) {
				if (categoryTree.getPathForRow(i).getPathCount() > 0) {
					categoryTree.expandRow(i);
				}
			}
		} finally {
			suppressEvents = false;
			typeDataSet.enableDataSetEvents(true);
		}
		// Selecting the first row happens after suppressEvents is cleared, so the selection
		// listener runs and moves the cursor to that row; an empty tree needs its button states
		// refreshed directly.
		if (categoryTree.getRowCount() > 0) {
			categoryTree.setSelectionRow(0);
			categoryTree.expandPath(categoryTree.getPathForRow(0));
		} else {
			updateActionStates();
		}
	}

	/**
	 * Turns the frame into a picker: it shows the Select button, limits single or multiple
	 * selection, and shows the frame as a dialog. It returns whatever selections holds once
	 * showAsDialog returns, which is null unless SelectAction has filled it.
	 */
	public RecordSet select(final Component owner, final boolean leafSelecOnly,
			final boolean multipleSelect) {
		selectMode = true;
		this.leafSelectOnly = leafSelecOnly;
		categoryTree.getSelectionModel().setSelectionMode(
				multipleSelect ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
						: TreeSelectionModel.SINGLE_TREE_SELECTION);
		selections = null;
		JInternalDialog.showAsDialog(owner, this);
		return selections;
	}

	/**
	 * Builds a label from the current row; for example, code "A01" and name "Noise" give "[A01]
	 * Noise".
	 */
	private String buildDisplayText() {
		return new StringBuilder("[").append(typeDataSet.getString("TRBL_TYPE")).append("] ")
				.append(typeDataSet.getString("TRBL_NAME")).toString();
	}

	/**
	 * Checks the four permissions against the same parent id on the worker thread, reusing one
	 * error holder, so after the calls it holds only what the last check left in it.
	 */
	private void loadPermissions() throws Exception {
		VariantHolder errorHolder;

		errorHolder = new VariantHolder();

		final BigDecimal parentCode = Global.UNKNOWN_ID;

		canView = SysUserPaHelper.validate(null, "TROUBLE_TYPE_VIEW", parentCode, errorHolder);
		canAdd = SysUserPaHelper.validate(null, "TROUBLE_TYPE_ADD", parentCode, errorHolder);
		canModify = SysUserPaHelper.validate(null, "TROUBLE_TYPE_MODIFY", parentCode, errorHolder);
		canDelete = SysUserPaHelper.validate(null, "TROUBLE_TYPE_DELETE", parentCode, errorHolder);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() throws Exception {
		// The provider and the resolver share the same bean and worker, so reads and writes go
		// through the same remote stub path.
		typeDataSet = new com.borland.dx.dataset.StorageDataSet();
		typeDataSet.addEditListener(new DataSetEditListener());
		typeDataSet.addDataChangeListener(new DetailDataSetDataChangeListener());
		typeDataSet.addStoreListener(new DataSetStoreListener());
		typeDataSet.setProvider(new RecordSetProvider(this.categoryBean, wireWorker));
		typeDataSet.setResolver(new DeltaRecordSetResolver(this.categoryBean, wireWorker));
		typeDataSet.addLoadListener(new DataSetLoadListener());

		Column typeColumn;
		Column nameColumn;
		Column parentColumn;
		Column levelColumn;
		Column descriptionColumn;

		typeColumn = new com.borland.dx.dataset.Column();
		typeColumn.addColumnChangeListener(new DataSetTrblTypeColumnChangeListener());
		// Each column takes its metadata from the named model entry, and the bound controls below
		// refer to the columns by their plain names.
		typeColumn.setModel("TRBL_TYPE.TRBL_TYPE");
		nameColumn = new com.borland.dx.dataset.Column();
		nameColumn.addColumnChangeListener(new DataSetTrblNameColumnChangeListener());
		nameColumn.setModel("TRBL_TYPE.TRBL_NAME");
		parentColumn = new com.borland.dx.dataset.Column();
		parentColumn.setModel("TRBL_TYPE.PARN_TYPE");
		levelColumn = new com.borland.dx.dataset.Column();
		levelColumn.setModel("TRBL_TYPE.TYPE_LVL");
		descriptionColumn = new com.borland.dx.dataset.Column();
		descriptionColumn.setModel("TRBL_TYPE.DESCRIPTION");
		typeDataSet.setColumns(new Column[] { typeColumn, nameColumn, parentColumn,
				levelColumn, descriptionColumn });
		// The data set is opened with no rows; rows arrive only when the first refresh runs after
		// the initial worker succeeds.
		this.typeDataSet.open();

		this.setTitle(DataModel.getDefault().getCaption("TRBL_TYPE"));
		this.addInternalFrameListener(new ThisInternalFrameListener());

		this.setIconifiable(true);
		this.setClosable(true);
		this.setResizable(true);
		this.setMaximizable(true);

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);

		selectButton = new JButton();
		selectButton.setAction(selectAction);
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

		deleteButton = new JButton();
		deleteButton.setAction(deleteItemAction);
		deleteButton.setText("");
		toolBar.add(deleteButton);
		toolBar.addSeparator();

		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(1.0);
		this.getContentPane().add(splitPane, BorderLayout.CENTER);

		treePanel = new JPanel();
		treePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
				"STRUCTURE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		treePanel.setLayout(new BorderLayout());
		splitPane.setLeftComponent(treePanel);

		treeScroll = new JScrollPane();
		treePanel.add(treeScroll, BorderLayout.CENTER);

		categoryTree = new JTree();
		categoryTree.setVisibleRowCount(20);
		categoryTree.addTreeSelectionListener(new ListTreeTreeSelectionListener());
		// The root is hidden, so top-level trouble types show as the tree's first level.
		categoryTree.setRootVisible(false);
		// The tree's preferred width is half its viewport height.
		treeScroll.setPreferredSize(new Dimension(categoryTree.getPreferredScrollableViewportSize().height / 2, categoryTree
				.getPreferredScrollableViewportSize().height));
		treeScroll.setViewportView(categoryTree);

		detailPanel = new JPanel();
		detailPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		GridBagLayout gridBagLayout;

		gridBagLayout = new java.awt.GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 0 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0 };
		detailPanel.setLayout(gridBagLayout);
		splitPane.setRightComponent(detailPanel);
		// The detail panel is given twice the tree's preferred width.
		detailPanel.setPreferredSize(new Dimension(treeScroll.getPreferredSize().width * 2, treeScroll.getPreferredSize().height));

		typeLabel = new JLabel();
		typeLabel.setForeground(SystemColor.activeCaption);
		typeLabel.setText(DataModel.getDefault().getLabel("TRBL_TYPE.TRBL_TYPE"));
		detailPanel.add(typeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				0));

		typeField = new JdbTextField();
		typeField.setDataSet(typeDataSet);
		typeField.setColumns(10);
		typeField.setColumnName("TRBL_TYPE");
		detailPanel.add(typeField, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		nameLabel = new JLabel();
		nameLabel.setText(DataModel.getDefault().getLabel("TRBL_TYPE.TRBL_NAME"));
		detailPanel.add(nameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				0));

		nameField = new JdbTextField();
		nameField.setDataSet(typeDataSet);
		nameField.setColumnName("TRBL_NAME");
		detailPanel.add(nameField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		levelLabel = new JLabel();
		levelLabel.setText(DataModel.getDefault().getLabel("TRBL_TYPE.TYPE_LVL"));
		detailPanel.add(levelLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				0));

		levelField = new JdbTextField();
		// The level field is not editable because addNode derives the level from the parent.
		levelField.setEditable(false);
		levelField.setDataSet(typeDataSet);
		levelField.setColumnName("TYPE_LVL");
		levelField.setColumns(5);
		detailPanel.add(levelField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));

		descriptionLabel = new JLabel();
		descriptionLabel.setText(DataModel.getDefault().getLabel("TRBL_TYPE.DESCRIPTION"));
		detailPanel.add(descriptionLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
				0));

		descriptionScroll = new JScrollPane();
		detailPanel.add(descriptionScroll, new GridBagConstraints(2, 6, 2, 2, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		textAreaScroll = new JScrollPane();
		descriptionScroll.setViewportView(textAreaScroll);
		descriptionArea = new JdbTextArea();
		textAreaScroll.setViewportView(descriptionArea);
		// The description area sits inside a nested scroll pane and is bound to the DESCRIPTION
		// column.
		descriptionArea.setColumnName("DESCRIPTION");
		descriptionArea.setDataSet(typeDataSet);

		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);

		messagePanel = new JPanel();
		messagePanel.setLayout(new BorderLayout());
		southPanel.add(messagePanel);

		statusPanel = new JPanel();
		// The status area at the right of the south panel shows the level limit.
		southPanel.add(statusPanel, BorderLayout.AFTER_LINE_ENDS);

		maxLevelLabel = new JLabel();
		maxLevelLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("MAX_VALUE"), DataModel.getDefault().getCaption("LEVEL")));
		statusPanel.add(maxLevelLabel);

		maxLevelValueLabel = new JLabel();
		// The label shows "0" until the first worker's hook replaces it with the fetched
		// parameter.
		maxLevelValueLabel.setText("0");
		statusPanel.add(maxLevelValueLabel);
	}
}
