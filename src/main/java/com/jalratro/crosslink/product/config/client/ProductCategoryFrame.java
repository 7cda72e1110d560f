/*
 * Edits and picks product categories in an internal frame that shows them as a tree beside a form
 * bound to one StorageDataSet. Rows are loaded from and saved to a remote ProductCategory stub
 * through ProductCategoryBean, which the data set's provider and resolver call through the shared
 * wireWorker; each load rebuilds the tree in reloadTree, and selecting a tree node moves the data
 * set cursor by PROD_CAT_ID. The suppressEvents flag mutes the tree and column listeners while
 * code changes rows or the selection itself. The dirty flag is kept by the edit, change, load and
 * store listeners and drives showStatus, which recomputes which actions are enabled. On first open
 * a worker job fetches the maximum level and the user's permissions before the first refresh, and
 * select() reuses the frame as a dialog that returns the chosen rows.
 */
package com.jalratro.crosslink.product.config.client;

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
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JInternalFrame;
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

public class ProductCategoryFrame extends FunctionFrame {
	private JdbTextField levelField;
	private JScrollPane textAreaScroll;
	private StorageDataSet dataSet;
	private JButton subItemButton;
	private JButton newItemButton;
	private JdbTextArea descriptionArea;
	private JScrollPane descriptionScroll;
	private JLabel descriptionLabel;
	private JdbTextField nameField;
	private JLabel nameLabel;
	private JdbTextField idField;
	private JLabel idLabel;
	private JPanel contentPanel;
	private JTree tree;
	private JScrollPane treeScroll;
	private JPanel rightPanel;
	private JPanel leftPanel;
	private JLabel levelLabel;
	private JLabel maxLevelLabel;
	private JPanel levelInfoPanel;
	private JPanel bottomPanel;
	private JPanel southPanel;
	private JSplitPane splitPane;
	private JButton deleteButton;
	private JButton cancelButton;
	private JButton saveButton;
	private JButton refreshButton;
	private JButton closeButton;
	private JButton selectButton;
	private JToolBar toolBar;

	/**
	 * Each action is one instance bound to its toolbar button through setAction, so enabling or
	 * disabling it in showStatus does the same to the button.
	 */
	private SelectAction selectAction = new SelectAction();
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private NewItemAction newItemAction = new NewItemAction();
	private NewSubItemAction newSubItemAction = new NewSubItemAction();
	private DeleteItemAction deleteItemAction = new DeleteItemAction();

	/**
	 * One worker runs the first-open job and also the loads and saves done by the data set's
	 * provider and resolver, which is why the first-open hook, corrector and resumer remove
	 * themselves once one of them runs.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Stays true until the first-open hook runs, so internalFrameOpened starts the startup job
	 * only once.
	 */
	private boolean firstOpen = true;
	private boolean selectMode = false;
	/**
	 * -1 means no level filter; select() may set another value, which ProductCategoryBean.read
	 * turns into a PROD_CAT_LVL equality condition.
	 */
	private int filterLevel = -1;
	/**
	 * When true, SelectAction skips selected nodes that have children.
	 */
	private boolean leafOnly = true;
	/**
	 * Set while code changes rows or the tree selection itself; the tree selection listener, both
	 * column listeners and the updating check return early while it is set.
	 */
	private boolean suppressEvents = false;
	/**
	 * Permission flags filled by loadPermissions during the first-open job; until then only
	 * deleteAllowed is true.
	 */
	private boolean viewAllowed = false;
	private boolean addAllowed = false;
	private boolean modifyAllowed = false;
	private boolean deleteAllowed = true;
	/**
	 * True while the data set holds unsaved changes; cleared by load, store and cancel, and read
	 * by showStatus and by the closing prompt.
	 */
	boolean dirty = false;
	/**
	 * Data-aware components found in the content pane on first open, each with a state, which
	 * showStatus passes to DataSetHelper.enableDataAwareComponents.
	 */
	private HashMap<DataSetAware, Boolean> dataAwareStates = new HashMap<DataSetAware, Boolean>();
	/**
	 * Maps a category id to its tree node; the empty id maps to the invisible root, which also
	 * stands for rows with a null parent.
	 */
	private HashMap<String, DefaultMutableTreeNode> nodeMap = new HashMap<String, DefaultMutableTreeNode>();
	/**
	 * Rows picked by SelectAction and returned by select(); left null when nothing was picked.
	 */
	protected RecordSet selections;
	/**
	 * Condition sent as "filter" on each read; rebuilt when filterLevel is not -1, otherwise
	 * passed on as it is.
	 */
	protected ConditionTree filterTree;
	private ProductCategoryBean dataBean = new ProductCategoryBean();
	/**
	 * Node created by the last addNewNode call, whose id follows PROD_CAT_ID edits on the new row.
	 */
	private CategoryNode pendingNode;

	/**
	 * Each completed load clears dirty and rebuilds the whole tree from the new rows, so unsaved
	 * tree changes disappear on refresh.
	 */
	private class DataSetLoadListener implements LoadListener {
		public DataSetLoadListener() {
		}

		@Override
		public void dataLoaded(LoadEvent arg0) {
			dirty = false;
			reloadTree();
			showStatus();
		}
	}

	/**
	 * After a save the rows match the server again, so dirty is cleared; the cleaner set by the
	 * closing prompt reads dirty to decide whether to dispose.
	 */
	private class DataSetStoreListener implements StoreListener {
		public DataSetStoreListener() {
		}

		@Override
		public void dataStored(StoreEvent arg0) {
			dirty = false;
			showStatus();
		}
	}

	/**
	 * Keeps the selected node's label, and the pending node's id, in step while the id is typed.
	 */
	private class DataSetProdCatIdColumnChangeListener extends
			ColumnChangeAdapter {
		public DataSetProdCatIdColumnChangeListener() {
		}

		@Override
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (suppressEvents) {
				return;
			}
			// With data set status 4, the new value is copied into pendingNode so the node made by
			// addNewNode carries the id the user entered.
			if (dataSet.getStatus() == 4) {
				pendingNode.nodeId = value.getString();
			}
			refreshSelectedNodeText();
		}
	}

	/**
	 * Relabels the selected node while the name is typed.
	 */
	private class DataSetProdCatNameColumnChangeListener extends
			ColumnChangeAdapter {
		public DataSetProdCatNameColumnChangeListener() {
		}

		@Override
		public void changed(DataSet arg0, Column arg1, Variant arg2) {
			if (suppressEvents) {
				return;
			}
			refreshSelectedNodeText();
		}
	}

	/**
	 * Enforces the required id and name when rows are posted, and marks the frame dirty on the
	 * first modification.
	 */
	private class DataSetEditListener extends EditAdapter {
		public DataSetEditListener() {
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow)
				throws Exception {
			// A muted update is posted without the required-column check.
			if (suppressEvents) {
				return;
			} else {
				checkRequiredColumns(newRow, oldRow);
			}
		}

		@Override
		public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
			// New rows are checked even while events are muted.
			checkRequiredColumns(newRow, null);
		}

		@Override
		public void modifying(DataSet arg0) {
			// Only the first modification after a clean state refreshes the status; later ones
			// return at once.
			if (dirty) {
				return;
			}
			dirty = true;
			showStatus();
		}
	}

	/**
	 * Moves the data set cursor to the row of the newly selected node, first posting any edit of
	 * the previous row.
	 */
	private class ListTreeTreeSelectionListener implements TreeSelectionListener {
		public ListTreeTreeSelectionListener() {
		}

		@Override
		public void valueChanged(TreeSelectionEvent event) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
					.getLastSelectedPathComponent();
			if (node == null) {
				return;
			}
			// Muted selections, such as the one made by addNewNode or the revert below, move only
			// the tree highlight and leave the cursor where it is.
			if (!suppressEvents) {
				if (dataSet.isEditing()) {
					try {
						// Posted before muting, so the edit listener checks the required columns.
						// Muted so that this listener and the column listeners are not re-entered
						// while the old node is being updated.
						dataSet.post();
						suppressEvents = true;
						try {
							// The cursor is still on the old row, so the old node's label and id
							// are refreshed from it; this picks up an id typed into a new row.
							if (event.getOldLeadSelectionPath() != null) {
								DefaultMutableTreeNode oldNode = (DefaultMutableTreeNode) event
										.getOldLeadSelectionPath()
										.getLastPathComponent();
								CategoryNode oldUserObject = (CategoryNode) oldNode
										.getUserObject();
								oldUserObject.nodeText = formatNodeText();
								oldUserObject.nodeId = dataSet.getString("PROD_CAT_ID");
							}
						} finally {
							suppressEvents = false;
						}
					} catch (DataSetException e) {
						// On a failed post the selection goes back to the old node, muted, so the
						// user stays on the row that failed the check.
						if (event.getOldLeadSelectionPath() != null) {
							suppressEvents = true;
							try {
								tree.setSelectionPath(event
										.getOldLeadSelectionPath());
							} finally {
								suppressEvents = false;
							}
						}
						// Errors go to the registered DataSetException listeners when there are
						// any and are rethrown otherwise; SaveAction and addNewNode handle post
						// failures the same way.
						if (DataSetException.getExceptionListeners() != null)
							DataSetException.getExceptionListeners()
									.dispatch(
											new ExceptionEvent(dataSet, null, e));
						else {
							throw e;
						}
						return;
					}
				}
				CategoryNode userObject = (CategoryNode) node.getUserObject();
				String nodeId = userObject.nodeId;
				// Finds the row for the selected node by its id.
				DataRow dataRow = new DataRow(dataSet, "PROD_CAT_ID");
				dataRow.setString("PROD_CAT_ID", nodeId);
				dataSet.locate(dataRow, Locate.FIRST);
			}
		}
	}

	/**
	 * In select mode a double click on a node without children acts as pressing the select button.
	 */
	private class ListTreeMouseListener extends MouseAdapter {
		public ListTreeMouseListener() {
		}

		public void mouseClicked(MouseEvent event) {
			if (event.getClickCount() < 2) {
				return;
			}
			if (!selectMode)
				return;
			TreePath selectPath = tree.getSelectionPath();
			if (selectPath == null)
				return;
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectPath
					.getLastPathComponent();
			if (node.isLeaf()) {
				selectButton.doClick();
			}
		}
	}

	/**
	 * Runs the frame's lifecycle: the startup job on first open, the save prompt on closing, and
	 * cleanup once closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public ThisInternalFrameListener() {
		}

		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen)
				return;
			// Ties the worker to this frame, giving it the bottom panel and the toolbar and split
			// pane.
			wireWorker.attachDesktop(getTitle(), 3, bottomPanel, new Component[]{
					toolBar, splitPane});

			RecordSetProvider recordsetprovider = (RecordSetProvider) dataSet
					.getProvider();
			// The provider is enabled here, once the frame is open, so data set refreshes go
			// through it from now on.
			recordsetprovider.setEnabled(true);
			HashMap<Object, HashMap<DataSetAware, Boolean>> hashmap = new HashMap<Object, HashMap<DataSetAware, Boolean>>();
			hashmap.put(dataSet, dataAwareStates);
			// Collects the content pane's data-aware components into dataAwareStates so showStatus
			// can enable or disable them together.
			DataSetHelper.listDataAwareComponents(getContentPane(), hashmap);
			// Routes this data set's exceptions to the shared adapter with this frame;
			// internalFrameClosed deregisters it.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[]{dataSet}, ProductCategoryFrame.this);
			// On success the hook shows the max level, then refreshes if the user may view and
			// closes the frame otherwise; every callback clears all three so later refresh and
			// save jobs don't call them.
			wireWorker.setHook(new WireWorker.Hook(){

				@Override
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					firstOpen = false;

					boolean success = true;
	
					try {
						// A result that is not a String makes the cast in applyMaxLevel fail,
						// which lands here, shows the error and leads to closing the frame.
						applyMaxLevel(result);
					} catch (Exception e) {
						success = false;
						JOptionPane.showMessageDialog(ProductCategoryFrame.this,
								ExceptionFormat.format(e), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
	
					if (viewAllowed && success) {
						showStatus();
						// The refresh is queued rather than run inline, so it starts after this
						// hook has returned.
						SwingUtilities.invokeLater(new Runnable(){
	
							@Override
							public void run() {
								refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
							}});
					} else {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
					
				}});
			// A failing startup job closes the frame without loading any data.
			wireWorker.setCorrector(new WireWorker.Corrector(){

				@Override
				public void correct(Throwable arg0) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
	
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);					
				}
				});
			// When the resumer runs, startup is given up and the frame is closed the same way.
			wireWorker.setResumer(new WireWorker.Resumer(){

				@Override
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
	
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);					
				}
				});
			
			// Returns the max level as the hook's result; loadPermissions fills the flag fields
			// before the hook reads viewAllowed.
			wireWorker.setWorker(new WireWorker.Worker(){

				@Override
				public Object work() throws Throwable {
					Object obj = fetchMaxLevel();
					
					loadPermissions();
					
					return obj;
				}});

			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// The default close operation is DO_NOTHING_ON_CLOSE, so closing the frame relies on
			// the dispose calls below.
			if (dirty) {
				switch (JOptionPane
						.showConfirmDialog(
								ProductCategoryFrame.this,
								DataModel
										.getDefault()
										.getSentence(
												"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
								getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE)) {
				// Yes saves first; the cleaner set on the worker disposes the frame only if dirty
				// has been cleared by then, which the store listener does after a successful save.
				case 0: // YES_OPTION
					wireWorker.setCleaner(new WireWorker.Cleaner(){

						@Override
						public void clean() {
							wireWorker.setCleaner(null);
							
							if(!dirty) dispose();
						}});					
					
					saveAction.actionPerformed(new ActionEvent(saveAction,
							0, (String) saveAction
									.getValue(Action.ACTION_COMMAND_KEY)));
					break;
				// No discards the changes: any running job is interrupted and the frame disposed.
				case 1: // NO_OPTION
					wireWorker.interrupt();
					dispose();
					break;

				// Cancel, or closing the prompt, leaves the frame open with the changes in place.
				case 2: // CANCEL_OPTION
					break;

				default: // CLOSED_OPTION
					break;
				}
			} else {
				wireWorker.interrupt();
				dispose();
			}
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			Container topLevelAncestor = toolBar.getTopLevelAncestor();
			if (topLevelAncestor instanceof Window)
				((Window) topLevelAncestor).dispose();
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[]{dataSet});
		}
	}

	/**
	 * Copies the selected rows into selections and closes the frame so select() can return them.
	 */
	private class SelectAction extends AbstractAction {
		public SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
			putValue(
					"SmallIcon",
					new ImageIcon(getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/select.png")));
			putValue("ShortDescription",
					DataModel.getDefault().getCaption("SELECT"));
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			if(tree.getSelectionCount() <= 0) return;

			// The record format is built from the data set's own columns, so each Record has the
			// same layout as a row.
			RecordFormat format = new RecordFormat("@");

			DataSetHelper.saveMetaToRecordFormat(dataSet, format);

			selections = new RecordSet(format);
			selections.setTrace(false);

			DataRow dataRow = new DataRow(dataSet);
			// The selection array is taken once before the loop, so selecting each path below does
			// not change what is iterated; with leafOnly, a parent and two leaves selected give
			// two records.
			for (TreePath p : tree.getSelectionPaths()) {
				if (leafOnly) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) p
							.getLastPathComponent();
					if (!node.isLeaf()) {
						continue;
					}
				}

				// Selecting this single path makes the tree selection listener locate its row, so
				// getDataRow copies that node's row; the user's multi-selection is replaced in the
				// process.
				tree.setSelectionPath(p);
				dataSet.getDataRow(dataRow);

				Record record = new Record(format);
				DataSetHelper.saveRowToRecord(dataRow, record);
				selections.append(record);
			}

			// An empty result leaves selections null and the frame open.
			if (selections.recordCount() > 0) {
				fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
			} else {
				selections = null;
			}
		}
	}

	private class RefreshAction extends AbstractAction {
		public RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue("ShortDescription",
					DataModel.getDefault().getCaption("REFRESH"));
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Reloads through the provider; the load listener then rebuilds the tree.
			dataSet.refresh();
		}
	}

	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue("ShortDescription",
					DataModel.getDefault().getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class SaveAction extends AbstractAction {
		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/save.png")));
			}
			putValue("ShortDescription",
					DataModel.getDefault().getCaption("SAVE"));
		}

		/**
		 * Posts the current edit first so its required-column check runs before anything is sent;
		 * a failed post stops the save.
		 */
		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				dataSet.post();
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(dataSet, null, e));
				else {
					throw e;
				}
				return;
			}

			// Sends pending changes through the resolver to ProductCategoryBean.write; the store
			// listener then clears dirty.
			dataSet.saveChanges();
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue("ShortDescription",
					DataModel.getDefault().getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Drops the current edit and resets the data set, then rebuilds the tree, since added
			// or removed nodes no longer match the rows.
			dataSet.cancel();
			dataSet.reset();
			reloadTree();
			dirty = false;
			showStatus();
		}
	}

	/**
	 * Adds a sibling of the selected node, or a top-level category when the tree is empty.
	 */
	private class NewItemAction extends AbstractAction {
		public NewItemAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"NEW_VALUE"), DataModel.getDefault().getCaption("ITEM")), null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/add.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, MessageFormat.format(
					DataModel.getDefault().getCaption("NEW_VALUE"),
					DataModel.getDefault().getCaption("ITEM")));
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree
					.getLastSelectedPathComponent();
			// The new row goes under the selected node's parent; for a top-level node that is the
			// invisible root, which addNewNode treats as top level.
			if (selectedNode != null)
				selectedNode = (DefaultMutableTreeNode) selectedNode
						.getParent();
			// With no selection a node can be added only while the tree has no rows, and it then
			// goes under the root.
			if (selectedNode == null) {
				if (tree.getRowCount() != 0)
					return;
				selectedNode = (DefaultMutableTreeNode) tree.getModel()
						.getRoot();
			}

			addNewNode(selectedNode);
		}
	}

	/**
	 * Adds a child under the selected node; nothing happens without a selection.
	 */
	private class NewSubItemAction extends AbstractAction {
		public NewSubItemAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"NEW_VALUE"), DataModel.getDefault()
					.getCaption("SUB_ITEM")), null);
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, MessageFormat.format(
					DataModel.getDefault().getCaption("NEW_VALUE"), DataModel
							.getDefault().getCaption("SUB_ITEM")));
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree
					.getLastSelectedPathComponent();
			if (selectedNode == null) {
				return;
			}

			addNewNode(selectedNode);
		}
	}

	/**
	 * Deletes the selected node with all its descendants and saves at once.
	 */
	private class DeleteItemAction extends AbstractAction {
		public DeleteItemAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						"SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/delete.png")));
			}
			putValue("ShortDescription",
					DataModel.getDefault().getCaption("DELETE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree
					.getLastSelectedPathComponent();
			if (selectedNode == null) {
				return;
			}
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) selectedNode
					.getParent();
			// The invisible root has no parent and is never deleted.
			if (parentNode == null) {
				return;
			}
			switch (JOptionPane.showConfirmDialog(ProductCategoryFrame.this,
					DataModel.getDefault().getSentence("MSG_DELETE_PROMPT"),
					getTitle(), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE)) {
			case 0: // YES_OPTION
				break;

			default:
				return;
			}

			ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
			// The list is in preorder, each node before its descendants.
			collectSubtree(selectedNode, nodes);

			// Both the frame's listeners and the data set's own events are muted so deleting rows
			// neither moves the tree nor relabels nodes; the finally block restores them even if a
			// delete fails.
			suppressEvents = true;
			dataSet.enableDataSetEvents(false);
			try {
				// An unposted new row is cancelled first; its node then finds no row in the loop
				// and is only dropped from nodeMap.
				if (dataSet.isEditingNewRow()) {
					dataSet.cancel();
				}

				DataRow dataRow = new DataRow(dataSet, "PROD_CAT_ID");

				for (DefaultMutableTreeNode node : nodes) {
					String id = ((CategoryNode) node.getUserObject()).nodeId;
					dataRow.setString("PROD_CAT_ID", id);
					if (dataSet.locate(dataRow, Locate.FIRST)) {
						dataSet.deleteRow();
					}
					nodeMap.remove(id);
				}
			} finally {
				suppressEvents = false;
				dataSet.enableDataSetEvents(true);
			}

			// Picks the node to select afterwards, the next sibling or else the previous one; with
			// neither, the parent stays selected unless it is the root.
			DefaultMutableTreeNode nextNode = selectedNode
					.getNextSibling();
			if (nextNode == null) {
				nextNode = selectedNode
						.getPreviousSibling();
			}
			parentNode.remove(selectedNode);
			((DefaultTreeModel) tree.getModel()).reload();
			if (!parentNode.isRoot()) {
				tree.setSelectionPath(new TreePath(parentNode.getPath()));
			}
			if (nextNode != null) {
				tree.setSelectionPath(new TreePath(nextNode.getPath()));
			}

			// Afterwards dirty reflects whether deletes are pending, and the save sends them to
			// the server straight away.
			dataSet.cancel();
			dirty = dataSet.changesPending();
			saveAction
					.actionPerformed(new ActionEvent(saveAction,
							0, (String) saveAction
									.getValue(Action.ACTION_COMMAND_KEY)));

			showStatus();
		}
	}

	/**
	 * Connects the data set to the remote ProductCategory service: read serves the provider's
	 * loads and write the resolver's saves, each call making a fresh stub on the default
	 * consumer's session.
	 */
	private class ProductCategoryBean implements RecordSetReader,
			DeltaRecordSetWriter {

		public ProductCategoryBean() {
			super();
		}

		@Override
		public RecordSet read() throws InterruptedException, RemoteException {
			VariantHolder resultContainer = new VariantHolder();
			
			resultContainer.value = new TransientRecordSet();

			VariantHolder traceContainer = new VariantHolder();

			ProductCategory bean = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(ProductCategory.class);
			// A level filter is an AND condition with one PROD_CAT_LVL = filterLevel leaf;
			// filterLevel 2 loads only level-2 rows, whose parents are then absent, so reloadTree
			// shows them at top level.
			if (filterLevel != -1) {
				filterTree = new ConditionTree();
				filterTree.clear();
				filterTree.setRoot(new ConditionJointNode("AND"));
	
				ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_LVL",
						1, "=");
				node.setNumber(new BigDecimal(filterLevel));
				filterTree.addChildLast(filterTree.getRoot(), node);
			}

			HashMap<String, Object> hashmap = new HashMap<String, Object>();
			hashmap.put("filter", filterTree);
			// A false result means the call failed, and the trace text becomes the RemoteException
			// message.
			if (!bean.list(hashmap, resultContainer, traceContainer))
				throw new RemoteException((String) traceContainer.value);

			return (RecordSet) resultContainer.value;
		}

		@Override
		public DeltaRecordSet write(DeltaRecordSet changes)
				throws InterruptedException, RemoteException {
			VariantHolder resultContainer = new VariantHolder();
			VariantHolder traceContainer = new VariantHolder();

			ProductCategory bean = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(ProductCategory.class);

			// Returns the delta the server sends back after flushing the changes.
			if (!bean.flush(changes, resultContainer, traceContainer))
				throw new RemoteException((String) traceContainer.value);

			return (DeltaRecordSet) resultContainer.value;
		}
	}

	/**
	 * User object of each tree node: the row id used to locate the row, and the label the tree
	 * shows through toString.
	 */
	private class CategoryNode {
		String nodeId;
		String nodeText;

		public String toString() {
			return nodeText;
		}
	}

	/**
	 * Any data change marks the frame dirty; a ROW_CHANGED event is ignored when the frame is already
	 * dirty, which avoids a redundant status refresh.
	 */
	private class DetailDataSetDataChangeListener extends DataChangeAdapter {
		public DetailDataSetDataChangeListener() {
		}

		@Override
		public void dataChanged(DataChangeEvent event) {
			if (dirty && event.getID() == DataChangeEvent.ROW_CHANGED) {
				return;
			}

			dirty = true;
			showStatus();
		}
	}

	/**
	 * Builds the UI and data set; loading waits for the first-open job in
	 * ThisInternalFrameListener.
	 */
	public ProductCategoryFrame() {
		super();
		setBounds(0, 0, 600, 400);
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		
		try {
			initComponents();

			tree.expandPath(tree.getPathForRow(0));
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// Starts with an empty model until the first load calls reloadTree.
		tree.setModel(new DefaultTreeModel(null, true));
		
		pack();
	}

	/**
	 * Rebuilds the tree from all rows in one pass, muted throughout so cursor moves and model
	 * swaps reach no listener.
	 */
	private void reloadTree() {
		suppressEvents = true;
		dataSet.enableDataSetEvents(false);
		try {
			// Sorting by level and then parent id puts each parent before its children, as long as
			// a child's level is above its parent's, which addNewNode keeps; siblings end up
			// grouped, so one nodeMap lookup serves each run of rows with the same parent.
			dataSet.setSort(new SortDescriptor("IDX_TREE$", new String[] {
					"PROD_CAT_LVL", "PARN_CAT_ID" }, new boolean[2],
					Locale.getDefault().toString(), 1));

			nodeMap.clear();

			CategoryNode dummyNode = new CategoryNode();
			dummyNode.nodeId = "";
			dummyNode.nodeText = DataModel.getDefault().getCaption(
					"PROD_CAT");
			DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
					dummyNode, true);
			nodeMap.put(dummyNode.nodeId, rootNode);

			tree.setModel(new DefaultTreeModel(rootNode, true));

			DefaultMutableTreeNode lastParentNode = rootNode;
			String lastParentNodeId = dummyNode.nodeId;
			dataSet.first();
			for (int i = 0; i < dataSet.getRowCount(); i++) {
				CategoryNode node = new CategoryNode();
				node.nodeId = dataSet.getString("PROD_CAT_ID");
				node.nodeText = formatNodeText();

				String parentNodeId;
				// A null parent becomes the empty id, the key of the root; rows A (level 1), B and
				// C (level 2, parent A) give A under the root and B, C under A with one lookup for
				// A.
				if (dataSet.isNull("PARN_CAT_ID")) {
					parentNodeId = "";
				} else {
					parentNodeId = dataSet.getString("PARN_CAT_ID");
				}

				if (!parentNodeId.equals(lastParentNodeId)) {
					lastParentNode = nodeMap.get(parentNodeId);
					// An orphan row (parent id not in nodeMap) is placed under the invisible root,
					// so it is shown at top level and the cursor still advances past it.
					if (lastParentNode == null) {
						lastParentNode = rootNode;
					}
					lastParentNodeId = parentNodeId;
					tree.expandPath(new TreePath(lastParentNode.getPath()));
				}

				DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(
						node, true);
				lastParentNode.insert(treeNode, lastParentNode
						.getChildCount());
				nodeMap.put(node.nodeId, treeNode);
				dataSet.next();
			}

			((DefaultTreeModel) tree.getModel()).reload();
		} finally {
			suppressEvents = false;
			dataSet.enableDataSetEvents(true);
		}

		// Selecting the first visible row after unmuting lets the selection listener move the
		// cursor to its row; with no rows the status is refreshed directly instead.
		if (tree.getRowCount() > 0) {
			tree.setSelectionRow(0);
			tree.expandPath(tree.getPathForRow(0));
		} else {
			showStatus();
		}
	}

	/**
	 * Label for the current row; id A01 and name Tools give [A01] Tools.
	 */
	private String formatNodeText() {
		return new StringBuilder("[").append(dataSet.getString("PROD_CAT_ID"))
				.append("] ").append(dataSet.getString("PROD_CAT_NAME"))
				.toString();
	}

	/**
	 * Relabels the selected node from the current row and reloads only that node in the model so
	 * the tree repaints it.
	 */
	private void refreshSelectedNodeText() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
				.getLastSelectedPathComponent();
		CategoryNode userObject = (CategoryNode) node.getUserObject();
		userObject.nodeText = formatNodeText();
		((DefaultTreeModel) tree.getModel()).reload(node);
	}

	/**
	 * Adds a child of selectedNode as a new, unposted row with a matching tree node, then focuses
	 * the id field.
	 */
	private void addNewNode(DefaultMutableTreeNode selectedNode) {
		// A pending edit is posted first so an incomplete row is reported before a new one starts;
		// on failure nothing is added.
		if (dataSet.isEditing()) {
			try {
				dataSet.post();
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(dataSet, null, e));
				else {
					throw e;
				}
				return;
			}
		}

		boolean isTop = selectedNode.isRoot();
		// The parent's level is read from the current row, so the parent is selected first, which
		// makes the selection listener locate its row.
		if (!isTop) {
			if (tree.getSelectionPath() == null
					|| tree.getSelectionPath().getLastPathComponent() != selectedNode) {
				tree.setSelectionPath(new TreePath(selectedNode.getPath()));
			}
		}

		suppressEvents = true;
		try {
			// Level is the parent's plus one, or 1 at top level; a parent at level 2 gives 3.
			BigDecimal lvl = new BigDecimal(0);
			if (!isTop) {
				lvl = dataSet.getBigDecimal("PROD_CAT_LVL");
			}
			
			dataSet.insertRow(false);

			// Top-level rows keep a null parent, which reloadTree maps back to the root.
			if (!isTop) {
				String parnId = ((CategoryNode) selectedNode.getUserObject()).nodeId;
				dataSet.setString("PARN_CAT_ID", parnId);
			}
			
			dataSet.setBigDecimal("PROD_CAT_LVL", lvl.add(new BigDecimal(1)));
			dataSet.setString("PROD_CAT_NAME", MessageFormat.format(
					DataModel.getDefault().getCaption("NEW_VALUE"), DataModel
							.getDefault().getCaption("PROD_CAT")));

			CategoryNode dummyNode = new CategoryNode();
			
			// The new node holds pendingNode, which the id column listener updates, so an id typed
			// before posting reaches the node.
			pendingNode = new CategoryNode();
			pendingNode.nodeId = dataSet.getString("PROD_CAT_ID");
			pendingNode.nodeText = formatNodeText();
			
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(pendingNode,
					true);
			selectedNode.insert(newNode, selectedNode.getChildCount());
			((DefaultTreeModel) tree.getModel()).reload(selectedNode);
			nodeMap.put(dummyNode.nodeId, newNode);
			// Selected while muted, so the listener neither posts nor locates; the new row stays
			// in edit until another node is selected or the user saves.
			tree.setSelectionPath(new TreePath(newNode.getPath()));
			dirty = true;
			showStatus();

			// Focus plus selected text let the user type the id straight over the current value.
			idField.requestFocusInWindow();
			idField.selectAll();
		} finally {
			suppressEvents = false;
		}
	}

	/**
	 * Collects the node and all descendants depth first; A with children B (child C) and D gives
	 * A, B, C, D.
	 */
	private void collectSubtree(DefaultMutableTreeNode node,
			ArrayList<DefaultMutableTreeNode> nodes) {
		nodes.add(node);
		for (int i = 0; i < node.getChildCount(); i++) {
			collectSubtree((DefaultMutableTreeNode) node.getChildAt(i), nodes);
		}
	}

	/**
	 * Throws ColumnRequiredException for the first empty column, id before name, together with the
	 * field that edits it.
	 */
	private void checkRequiredColumns(ReadWriteRow newRow, ReadRow oldRow)
			throws Exception {
		if (newRow.getString("PROD_CAT_ID").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("PROD_CAT_ID"),
					idField);
		}
		if (newRow.getString("PROD_CAT_NAME").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("PROD_CAT_NAME"),
					nameField);
		}
	}

	/**
	 * Recomputes visibility and enablement from selectMode, dirty, the permissions and the data
	 * set; a call off the event dispatch thread does nothing.
	 */
	protected void showStatus() {
		if (!SwingUtilities.isEventDispatchThread())
			return;

		// The select button and the separator added right after it are shown only in select mode.
		selectButton.setVisible(selectMode);
		toolBar.getComponent(toolBar.getComponentIndex(selectButton) + 1)
				.setVisible(selectMode);

		// Select needs rows and no unsaved changes.
		boolean selectEnabled = selectMode && !dataSet.isEmpty() && !dirty;
		// Each action is set to the opposite value and back, so a property change is fired even
		// when the value is unchanged and the bound button refreshes.
		selectAction.setEnabled(!selectEnabled);
		selectAction.setEnabled(selectEnabled);

		boolean refreshEnabled = !dirty;
		refreshAction.setEnabled(!refreshEnabled);
		refreshAction.setEnabled(refreshEnabled);

		// Existing rows can be updated only with modify permission; a new row being edited always
		// can.
		dataSet.setEnableUpdate(modifyAllowed || dataSet.isEditingNewRow());
		
		boolean newItemEnabled = addAllowed;
		// Sub-items and delete need a row to act on, either a loaded one or the new one being
		// edited.
		boolean newSubItemEnabled = addAllowed && (!dataSet.isEmpty() || dataSet.isEditingNewRow());
		boolean saveActionEnabled = dirty;
		boolean cancelActionEnabled = dirty;
		boolean deleteItemEnabled = deleteAllowed
				&& (!dataSet.isEmpty() || dataSet.isEditingNewRow());

		newItemAction.setEnabled(!newItemEnabled);
		newSubItemAction.setEnabled(!newSubItemEnabled);
		saveAction.setEnabled(!saveActionEnabled);
		cancelAction.setEnabled(!cancelActionEnabled);
		deleteItemAction.setEnabled(!deleteItemEnabled);

		newItemAction.setEnabled(newItemEnabled);
		newSubItemAction.setEnabled(newSubItemEnabled);
		saveAction.setEnabled(saveActionEnabled);
		cancelAction.setEnabled(cancelActionEnabled);
		deleteItemAction.setEnabled(deleteItemEnabled);

		// The form is enabled when its row may be edited and there is a row.
		boolean contentPanelEnabled = (modifyAllowed || dataSet.isEditingNewRow())
				&& (!dataSet.isEmpty() || dataSet.isEditingNewRow());
		DataSetHelper.enableDataAwareComponents(dataAwareStates,
				contentPanelEnabled);
	}

	/**
	 * Fills the four permission flags from the current user's rights; runs inside the first-open
	 * job, before the hook reads viewAllowed.
	 */
	private void loadPermissions() throws Exception {
		VariantHolder traceContainer = new VariantHolder();
		viewAllowed = SysUserPaHelper.validate(null, "PRODUCT_CATEGORY_VIEW",
				Global.UNKNOWN_ID, traceContainer);
		addAllowed = SysUserPaHelper.validate(null, "PRODUCT_CATEGORY_ADD", Global.UNKNOWN_ID, traceContainer);
		modifyAllowed = SysUserPaHelper.validate(null,
				"PRODUCT_CATEGORY_MODIFY", Global.UNKNOWN_ID, traceContainer);
		deleteAllowed = SysUserPaHelper.validate(null,
				"PRODUCT_CATEGORY_DELETE", Global.UNKNOWN_ID, traceContainer);
	}

	/**
	 * Picks categories of any level; -1 turns the level filter off.
	 */
	public RecordSet select(Component requester, boolean leafOnly,
			boolean multiSelect) {
		return select(requester, -1, leafOnly, multiSelect);
	}

	/**
	 * Opens the frame as a dialog in select mode and returns what SelectAction stored in
	 * selections, or null if nothing was picked; the fields are set before showing because the
	 * first-open job and the read use them.
	 */
	public RecordSet select(Component requester, int filterLevel,
			boolean leafOnly, boolean multiSelect) {
		this.filterLevel = filterLevel;
		this.selectMode = true;
		this.leafOnly = leafOnly;
		tree.getSelectionModel().setSelectionMode(
				multiSelect ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
						: TreeSelectionModel.SINGLE_TREE_SELECTION);

		selections = null;
		JInternalDialog.showAsDialog(requester, this);

		return selections;
	}

	private void initComponents() throws Exception {
		dataSet = new StorageDataSet();
		dataSet.addEditListener(new DataSetEditListener());
		dataSet.addDataChangeListener(new DetailDataSetDataChangeListener());
		dataSet.addStoreListener(new DataSetStoreListener());
		// Provider and resolver both go through dataBean and the shared wireWorker for remote
		// loads and saves.
		dataSet.setProvider(new RecordSetProvider(dataBean, wireWorker));
		dataSet.setResolver(new DeltaRecordSetResolver(dataBean, wireWorker));
		dataSet.addLoadListener(new DataSetLoadListener());
		Column prodCatIdColumn = new Column();
		// Only the id and name columns have change listeners, the two values that make up a node's
		// label.
		prodCatIdColumn.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");
		Column prodCatNameColumn = new Column();
		prodCatNameColumn.addColumnChangeListener(new DataSetProdCatNameColumnChangeListener());
		prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
		Column prodCatLevelColumn = new Column();
		prodCatLevelColumn.setModel("PROD_CAT.PROD_CAT_LVL");
		Column parnCatIdColumn = new Column();
		parnCatIdColumn.setModel("PROD_CAT.PARN_CAT_ID");
		Column descriptionColumn = new Column();
		descriptionColumn.setModel("PROD_CAT.DESCRIPTION");
		dataSet.setColumns(new Column[] { prodCatIdColumn,
				prodCatNameColumn, prodCatLevelColumn,
				parnCatIdColumn, descriptionColumn });
		dataSet.open();
		setTitle(DataModel.getDefault().getCaption("PROD_CAT"));
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		setIconifiable(true);
		setClosable(true);
		setResizable(true);
		setMaximizable(true);

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		selectButton = new JButton();
		selectButton.setAction(selectAction);
		// setAction copies the action's name into the button text, so the text is cleared
		// afterwards and only the icon shows.
		selectButton.setText("");
		toolBar.add(selectButton);

		// showStatus hides this separator along with selectButton by toolbar index, so it must
		// stay right after the button.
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

		subItemButton = new JButton();
		subItemButton.setAction(newSubItemAction);
		subItemButton.setText("");
		toolBar.add(subItemButton);

		deleteButton = new JButton();
		deleteButton.setAction(deleteItemAction);
		deleteButton.setText("");
		toolBar.add(deleteButton);

		toolBar.addSeparator();

		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(0.5);
		getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);

		leftPanel = new JPanel();
		leftPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("STRUCTURE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		leftPanel.setLayout(new BorderLayout());
		splitPane.setLeftComponent(leftPanel);

		treeScroll = new JScrollPane();
		leftPanel.add(treeScroll, BorderLayout.CENTER);

		tree = new JTree();
		tree.addMouseListener(new ListTreeMouseListener());
		tree.setVisibleRowCount(25);
		tree.addTreeSelectionListener(new ListTreeTreeSelectionListener());
		// The root is a placeholder, so top-level categories show as the first rows.
		tree.setRootVisible(false);
		treeScroll.setViewportView(tree);
		// The tree pane prefers a width of half its height.
		treeScroll.setPreferredSize(new Dimension(tree
				.getPreferredScrollableViewportSize().height / 2, tree
				.getPreferredScrollableViewportSize().height));

		rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		splitPane.setRightComponent(rightPanel);

		contentPanel = new JPanel();
		contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CONTENT"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		GridBagLayout contentPanelLayout = new GridBagLayout();
		// Rows 1, 3 and 5 and columns 0 and 3 are 5-pixel gaps around the label and field cells.
		contentPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 0 };
		contentPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0 };
		contentPanel.setLayout(contentPanelLayout);
		rightPanel.add(contentPanel);

		idLabel = new JLabel();
		idLabel.setForeground(SystemColor.activeCaption);
		idLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_ID"));
		contentPanel.add(idLabel, new GridBagConstraints(
				1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		idField = new JdbTextField();
		idField.setColumnName("PROD_CAT_ID");
		idField.setDataSet(dataSet);
		idField.setColumns(20);
		contentPanel.add(idField, new GridBagConstraints(
				2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		nameLabel = new JLabel();
		nameLabel.setForeground(SystemColor.activeCaption);
		nameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
		contentPanel.add(nameLabel, new GridBagConstraints(
				1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		nameField = new JdbTextField();
		nameField.setDataSet(dataSet);
		nameField.setColumnName("PROD_CAT_NAME");
		contentPanel.add(nameField, new GridBagConstraints(
				2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		levelLabel = new JLabel();
		levelLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_LVL"));
		contentPanel.add(levelLabel, new GridBagConstraints(
				1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		levelField = new JdbTextField();
		levelField.setDataSet(dataSet);
		// Level is shown but not editable; addNewNode sets it from the parent.
		levelField.setEditable(false);
		levelField.setColumnName("PROD_CAT_LVL");
		contentPanel.add(levelField, new GridBagConstraints(
				2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		descriptionLabel = new JLabel();
		descriptionLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.DESCRIPTION"));
		contentPanel.add(descriptionLabel, new GridBagConstraints(
				1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		descriptionScroll = new JScrollPane();
		contentPanel.add(descriptionScroll, new GridBagConstraints(
				2, 6, 2, 2, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The text area sits in a scroll pane that is itself inside descriptionScroll.
		textAreaScroll = new JScrollPane();
		descriptionScroll.setViewportView(textAreaScroll);

		descriptionArea = new JdbTextArea();
		textAreaScroll.setViewportView(descriptionArea);
		descriptionArea.setColumnName("DESCRIPTION");
		descriptionArea.setDataSet(dataSet);

		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		southPanel.add(bottomPanel);

		levelInfoPanel = new JPanel();
		southPanel.add(levelInfoPanel, BorderLayout.AFTER_LINE_ENDS);

		// levelLabel is reassigned here, so from now on the field refers to this max-level
		// caption; the label placed in the content panel stays where it is.
		levelLabel = new JLabel();
		levelLabel
				.setText(MessageFormat.format(DataModel.getDefault().getLabel("MAX_VALUE"),
						DataModel.getDefault().getCaption("LEVEL")));
		levelInfoPanel.add(levelLabel);

		maxLevelLabel = new JLabel();
		// Shows 0 until applyMaxLevel sets the fetched value.
		maxLevelLabel.setText("0");
		levelInfoPanel.add(maxLevelLabel);
	}

	/**
	 * Reads PRODUCT_CATEGORY_LEVEL from the system parameters through a remote stub; the value
	 * becomes the startup job's result.
	 */
	private Object fetchMaxLevel() throws Exception {
		SysParameter bean = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysParameter.class);

		return bean.getValue("PRODUCT_CATEGORY_LEVEL");
	}

	/**
	 * Expects the parameter value as a String; any other type throws ClassCastException, which the
	 * first-open hook reports before closing the frame.
	 */
	private void applyMaxLevel(Object result) throws Exception {
		maxLevelLabel.setText((String)result);
	}
}
