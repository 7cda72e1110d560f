/*
 * Shows a window that assigns work procedures to the leaf categories of a product-category tree.
 * On first open a background worker checks permissions and then triggers the refresh action, which
 * fetches all categories and all work procedures and builds the tree from them. Picking a leaf
 * category loads its assigned procedures into selectedWpcSet through a provider backed by
 * ProductWorkProcedureBean, and the load listener then fills availableWpcSet with every procedure
 * not yet assigned. The new and delete buttons move rows between these two lists. Save sends the
 * delta for the chosen category through the resolver, and the edit and store listeners keep the
 * shared modified flag that controls the buttons and the close prompt.
 */
package com.jalratro.crosslink.manufacture.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.jalratro.crosslink.manufacture.config.intf.ProductWorkProcedure;
import com.jalratro.crosslink.manufacture.config.intf.WorkProcedure;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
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

public class ProductWorkProcedureFrame extends FunctionFrame {
	/**
	 * Every work procedure fetched by the refresh action; availableWpcSet is rebuilt from it each
	 * time a category's assignments load.
	 */
	private StorageDataSet allWpcSet;

	/**
	 * Procedures not yet assigned to the chosen category; always rebuilt as allWpcSet minus
	 * selectedWpcSet.
	 */
	private StorageDataSet availableWpcSet;

	/**
	 * Procedures assigned to the chosen category; the only set with a provider, a resolver and
	 * edit listeners, so only its changes are saved or mark the frame modified.
	 */
	private StorageDataSet selectedWpcSet;

	private StorageDataSet categorySet;

	private JdbTable availableWpcTable;

	private JPanel bottomPanel;

	private JdbTable selectedWpcTable;

	private TableScrollPane availableScrollPane;

	private JPanel availablePanel;

	private JButton deleteDetailButton;

	private JButton newDetailButton;

	private JPanel selectedButtonPanel;

	private TableScrollPane selectedScrollPane;

	private JPanel selectedPanel;

	private JSplitPane detailSplitPane;

	private JButton cancelButton;

	private JButton saveButton;

	private JToolBar mainToolBar;

	private JPanel detailPanel;

	private JTree categoryTree;

	private JScrollPane treeScrollPane;

	private JPanel treePanel;

	private JSplitPane mainSplitPane;

	private JButton refreshButton;

	private JButton closeButton;

	private JToolBar toolBar;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Lets the open handler run its load only once, even if the frame is opened again.
	 */
	private boolean firstOpen = true;

	/**
	 * True while the tree is being rebuilt; the delete action does nothing while it is set.
	 */
	private boolean populating = false;

	private boolean canView = false;

	protected boolean canInsert = false;

	protected boolean canDelete = false;

	/**
	 * Set by any edit to selectedWpcSet and cleared on load, save or cancel; it locks the tree and
	 * decides whether closing asks to save.
	 */
	private boolean modified = false;

	/**
	 * Maps a category id to its tree node so children can find their parent; the root is stored
	 * under the key that null parent ids map to.
	 */
	private HashMap<String, DefaultMutableTreeNode> nodeMap = new HashMap<String, DefaultMutableTreeNode>();

	/**
	 * Category whose assignments are shown; read by the bean on every load and save, so it must be
	 * set before selectedWpcSet is refreshed.
	 */
	private String selectedCategoryId;

	public ProductWorkProcedureFrame() {
		super();
		// Closing is handled by internalFrameClosing, which may ask to save first, so the frame
		// must not close by itself.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		try {
			this.buildUi();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Starts with an empty model; buildCategoryTree installs the real one after data arrives.
		this.categoryTree.setModel(new DefaultTreeModel(null, true));
		this.pack();
	}

	private Object loadData() throws Exception {
		return null;
	}

	/**
	 * The refresh action reuses the same wireWorker, so its click is queued on the event thread to
	 * run after the current hook has returned.
	 */
	private void triggerRefresh(Object result) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshButton.doClick();
			}
		});
	}

	/**
	 * Rebuilds the tree from categorySet and its events are switched off meanwhile, so cursor
	 * moves don't reach bound components or listeners.
	 */
	private void buildCategoryTree() {
		this.populating = true;
		categorySet.enableDataSetEvents(false);
		try {
			// Sorting by level and then parent id puts each parent ahead of its children, so a
			// child's parent node is normally in nodeMap already when the child's row is read.
			categorySet.setSort(new SortDescriptor("IDX_TREE$", new String[] {
					"PROD_CAT_LVL", "PARN_CAT_ID" }, new boolean[1], Locale
					.getDefault().toString(), 1));

			nodeMap.clear();

			CategoryNode node = new CategoryNode();

			node.categoryId = "";
			node.caption = DataModel.getDefault().getCaption("PROD_CAT");

			DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(node,
					true);

			nodeMap.put(node.categoryId, rootNode);

			this.categoryTree.setModel(new DefaultTreeModel(rootNode, true));

			DefaultMutableTreeNode parentNode = rootNode;
			String lastParentId = node.categoryId;

			categorySet.first();
			// The loop runs once per row and calls next() on both branches, so each row is visited
			// exactly once.
			for (int i = 0; i < categorySet.getRowCount(); i++) {
				CategoryNode categoryNode = new CategoryNode();

				categoryNode.categoryId = categorySet.getString("PROD_CAT_ID");
				categoryNode.caption = categoryLabel();

				// Rows with no parent hang under the hidden root node.
				String parentId = categorySet.isNull("PARN_CAT_ID") ? ""
						: categorySet.getString("PARN_CAT_ID");

				// Looks up the parent node from nodeMap and expands it so its new children show.
				if (!parentId.equals(lastParentId)) {
					parentNode = nodeMap.get(parentId);

					if (parentNode != null) {
						categoryTree.expandPath(new TreePath(parentNode
								.getPath()));
					}
				}

				if (parentNode != null) {
					DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(
							categoryNode, true);

					parentNode.insert(childNode, parentNode.getChildCount());

					nodeMap.put(categoryNode.categoryId, childNode);

					categorySet.next();
				} else {
					lastParentId = null;

					categorySet.next();
				}
			}

			((DefaultTreeModel) categoryTree.getModel()).reload();
		} finally {
			this.populating = false;
			categorySet.enableDataSetEvents(true);
		}

		// The root is hidden, so row 0 is the first top-level category; selecting it fires the
		// selection listener. With no rows to select, the buttons are refreshed directly instead.
		if (categoryTree.getRowCount() > 1) {
			categoryTree.setSelectionRow(0);
		} else {
			showStatus();
		}
	}

	/**
	 * Builds the node caption from the current row, e.g. id C01 and name Bolts give "[C01] Bolts".
	 */
	private String categoryLabel() {
		return new StringBuilder("[").append(
				categorySet.getString("PROD_CAT_ID")).append("] ").append(
				categorySet.getString("PROD_CAT_NAME")).toString();
	}

	/**
	 * Runs on the open worker. canView decides in the open hook whether the frame stays open.
	 */
	private void loadPermissions() throws Exception {
		VariantHolder holder = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null,
				"PRODUCT_WORK_PROCEDURE_VIEW", Global.UNKNOWN_ID, holder);
		this.canInsert = SysUserPaHelper.validate(null,
				"PRODUCT_WORK_PROCEDURE_ADD", Global.UNKNOWN_ID, holder);
		this.canDelete = SysUserPaHelper.validate(null,
				"PRODUCT_WORK_PROCEDURE_DELETE", Global.UNKNOWN_ID, holder);
	}

	/**
	 * Syncs the tree and action states with modified and the row counts. It does nothing off the
	 * event thread, so calls from a worker thread don't touch Swing.
	 */
	protected void showStatus() {
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}

		this.categoryTree.setEnabled(!modified);

		// For each action the second call wins: refresh is enabled only when unmodified, new and
		// delete only when their source list has rows, and save and cancel only when modified.
		this.refreshAction.setEnabled(this.modified);
		this.refreshAction.setEnabled(!this.modified);
		
		boolean hasSelectable = this.availableWpcSet.getRowCount() > 0;
		boolean hasSelected = this.selectedWpcSet.getRowCount() > 0;

		this.newDetailAction.setEnabled(!hasSelectable);
		this.newDetailAction.setEnabled(hasSelectable);

		this.deleteDetailAction.setEnabled(!hasSelected);
		this.deleteDetailAction.setEnabled(hasSelected);

		this.saveAction.setEnabled(!modified);
		this.saveAction.setEnabled(modified);

		this.cancelAction.setEnabled(!modified);
		this.cancelAction.setEnabled(modified);
	}

	/**
	 * Builds the three client datasets and the component layout. The action and bean fields used
	 * here are set by their initializers, which run before the constructor body.
	 */
	private void buildUi() {
		categorySet = new StorageDataSet();

		Column column = new Column();

		column.setModel("PROD_CAT.PROD_CAT_ID");

		Column column1 = new Column();

		column1.setModel("PROD_CAT.PROD_CAT_NAME");

		Column column2 = new Column();

		column2.setModel("PROD_CAT.PROD_CAT_LVL");

		Column column3 = new Column();

		column3.setModel("PROD_CAT.PARN_CAT_ID");

		Column column4 = new Column();

		column4.setModel("PROD_CAT.DESCRIPTION");

		categorySet.setColumns(new Column[] { column, column1, column2, column3,
				column4 });
		categorySet.open();

		// selectedWpcSet loads through bean.read and saves through bean.write, both on wireWorker;
		// the listeners keep modified in step and rebuild the available list after each load.
		selectedWpcSet = new StorageDataSet();
		selectedWpcSet.addEditListener(new WpcDataSetEditListener());
		selectedWpcSet.addStoreListener(new WpcDataSetStoreListener());
		selectedWpcSet.addLoadListener(new WpcDataSetLoadListener());
		selectedWpcSet.setProvider(new RecordSetProvider(this.bean,
				this.wireWorker));
		selectedWpcSet.setResolver(new DeltaRecordSetResolver(this.bean,
				this.wireWorker));

		Column column5 = new Column();

		column5.setModel("WPC.WPC_ID");
		// The id column stays hidden but is kept so rows can be matched and moved between the
		// lists.
		column5.setVisible(0);

		Column column6 = new Column();

		column6.setModel("WPC.WPC_NUM");

		Column column7 = new Column();

		column7.setModel("WPC.WPC_NAME");

		Column column8 = new Column();

		column8.setModel("PROD_WPC.SEQ_NUM");

		selectedWpcSet.setColumns(new Column[] { column5, column6, column7,
				column8 });

		// availableWpcSet gets no listeners, so changes to it never set modified.
		availableWpcSet = new StorageDataSet();

		Column column9 = new Column();

		column9.setModel("WPC.WPC_ID");
		column9.setVisible(0);

		Column column10 = new Column();

		column10.setModel("WPC.WPC_NUM");

		Column column11 = new Column();

		column11.setModel("WPC.WPC_NAME");

		availableWpcSet
				.setColumns(new Column[] { column9, column10, column11 });

		this.setTitle(DataModel.getDefault().getCaption("PROD_WPC"));
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setIconifiable(true);
		this.setClosable(true);
		this.setResizable(true);
		this.setMaximizable(true);

		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));

		this.getContentPane().add(mainToolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		mainToolBar.add(closeButton);
		mainToolBar.addSeparator();

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		mainToolBar.add(refreshButton);

		mainSplitPane = new JSplitPane();

		mainSplitPane.setResizeWeight(.5);
		mainSplitPane.setOneTouchExpandable(true);
		this.getContentPane().add(mainSplitPane, BorderLayout.CENTER);

		treePanel = new JPanel();
		treePanel.setLayout(new BorderLayout());
		treePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("STRUCTURE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		mainSplitPane.setLeftComponent(treePanel);
		treeScrollPane = new JScrollPane();
		treePanel.add(treeScrollPane);
		categoryTree = new JTree();
		categoryTree
				.addTreeSelectionListener(new CategoryTreeTreeSelectionListener());
		categoryTree.setRootVisible(false);
		categoryTree.setVisibleRowCount(20);
		// Makes the tree's preferred size a square whose side is the height of its preferred
		// viewport.
		categoryTree.setPreferredSize(new java.awt.Dimension(categoryTree
				.getPreferredScrollableViewportSize().height, categoryTree
				.getPreferredScrollableViewportSize().height));
		treeScrollPane.setViewportView(categoryTree);

		detailPanel = new JPanel();
		detailPanel.setLayout(new BorderLayout());

		mainSplitPane.setRightComponent(detailPanel);

		toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
				"DETAIL")));

		detailPanel.add(toolBar, BorderLayout.NORTH);

		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		toolBar.add(saveButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		toolBar.add(cancelButton);

		detailSplitPane = new JSplitPane();

		detailSplitPane.setResizeWeight(.5);
		detailSplitPane.setOneTouchExpandable(true);
		detailSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		detailPanel.add(detailSplitPane, BorderLayout.CENTER);

		selectedPanel = new JPanel();
		selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SELECTED_LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		selectedPanel.setLayout(new BorderLayout());
		detailSplitPane.setLeftComponent(selectedPanel);
		selectedScrollPane = new TableScrollPane();
		selectedPanel.add(selectedScrollPane);

		selectedWpcTable = new JdbTable();
		selectedWpcTable.setName("wpcTable");
		selectedWpcTable.setEditable(false);
		// Sizes the viewport to a square six rows high on each side; the available table below
		// uses the same size.
		selectedWpcTable
				.setPreferredScrollableViewportSize(new java.awt.Dimension(
						selectedWpcTable.getRowHeight() * 6, selectedWpcTable
								.getRowHeight() * 6));
		selectedWpcTable.setDataSet(selectedWpcSet);
		selectedScrollPane.setViewportView(selectedWpcTable);

		selectedButtonPanel = new JPanel();

		FlowLayout layout = new FlowLayout();

		layout.setAlignment(FlowLayout.RIGHT);
		selectedButtonPanel.setLayout(layout);
		selectedPanel.add(selectedButtonPanel, BorderLayout.SOUTH);

		newDetailButton = new JButton();

		newDetailButton.setAction(newDetailAction);

		selectedButtonPanel.add(newDetailButton);

		deleteDetailButton = new JButton();

		deleteDetailButton.setAction(deleteDetailAction);

		selectedButtonPanel.add(deleteDetailButton);

		availablePanel = new JPanel();
		availablePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SELECTABLE_LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		availablePanel.setLayout(new BorderLayout());
		detailSplitPane.setRightComponent(availablePanel);
		availableScrollPane = new TableScrollPane();
		availablePanel.add(availableScrollPane);

		availableWpcTable = new JdbTable();
		availableWpcTable.setName("availWpcTable");
		availableWpcTable.setEditable(false);

		availableWpcTable.setDataSet(availableWpcSet);

		allWpcSet = new StorageDataSet();

		availableWpcTable
				.setPreferredScrollableViewportSize(new java.awt.Dimension(
						availableWpcTable.getRowHeight() * 6, availableWpcTable
								.getRowHeight() * 6));
		availableScrollPane.setViewportView(availableWpcTable);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		// bottomPanel is handed to wireWorker on first open.
		this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Throws away unsaved moves by putting both lists back to their last loaded, merged or saved
	 * state.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources" + //$NON-NLS-1$
										"/buttons/cancel.png"))); //$NON-NLS-1$
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		public void actionPerformed(ActionEvent event) {
			// cancel drops any half-made row first, then reset undoes the posted changes.
			// availableWpcSet's rebuilt rows were merged on load, so reset brings it back to that
			// rebuilt list.
			selectedWpcSet.cancel();
			selectedWpcSet.reset();

			availableWpcSet.cancel();
			availableWpcSet.reset();

			modified = false;

			showStatus();
		}
	}

	/**
	 * Tree node payload; toString supplies the caption the JTree shows.
	 */
	private class CategoryNode {
		String categoryId;

		String caption;

		@Override
		public String toString() {
			return caption;
		}
	}

	/**
	 * Loads the assignments of the chosen category, but only for leaf nodes.
	 */
	private class CategoryTreeTreeSelectionListener implements
			TreeSelectionListener {
		public void valueChanged(TreeSelectionEvent event) {
			TreePath selectionPath = categoryTree.getSelectionPath();

			// With no selection or a node that has children, both lists are emptied and nothing is
			// loaded.
			if (selectionPath == null
					|| !((DefaultMutableTreeNode) selectionPath
							.getLastPathComponent()).isLeaf()) {
				selectedWpcSet.empty();
				availableWpcSet.empty();

				showStatus();

				return;
			}

			CategoryNode userObject = (CategoryNode) ((DefaultMutableTreeNode) selectionPath
					.getLastPathComponent()).getUserObject();

			// Must be set before refresh, because the provider's read passes it to the server.
			selectedCategoryId = userObject.categoryId;

			// The refresh loads through the provider, and the load listener then rebuilds
			// availableWpcSet.
			selectedWpcSet.refresh();
		}

	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources" + //$NON-NLS-1$
										"/buttons/close.png"))); //$NON-NLS-1$
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent event) {
			// Routes closing through internalFrameClosing so unsaved changes are prompted for.
			ProductWorkProcedureFrame.this
					.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Moves the current assigned procedure back to the available list.
	 */
	private class DetailDeleteAction extends AbstractAction {
		DetailDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Skips when there is nothing to remove or while the tree is being rebuilt.
			if (!selectedWpcSet.isOpen() || selectedWpcSet.isEmpty()
					|| populating) {
				return;
			}

			try {
				// The row is copied into the available list before it is deleted from the assigned
				// list, so if the insert or post fails the assigned row is kept.
				availableWpcSet.insertRow(false);

				availableWpcSet.setBigDecimal("WPC_ID", selectedWpcSet
						.getBigDecimal("WPC_ID"));
				availableWpcSet.setString("WPC_NUM", selectedWpcSet
						.getString("WPC_NUM"));
				availableWpcSet.setString("WPC_NAME", selectedWpcSet
						.getString("WPC_NAME"));

				availableWpcSet.post();

				selectedWpcSet.deleteRow();
			} catch (DataSetException die) {
				// Failures go to the global dataset exception listeners when they exist, or are
				// rethrown otherwise.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException
							.getExceptionListeners()
							.dispatch(
									new ExceptionEvent(selectedWpcSet,
											selectedWpcTable, die));
				} else {
					throw die;
				}
			}
		}
	}

	/**
	 * Moves the current available procedure into the assigned list and gives it a sequence number.
	 */
	private class DetailNewAction extends AbstractAction {
		DetailNewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
		}

		public void actionPerformed(ActionEvent event) {
			try {
				// Inserts after the current row; the load listener leaves the cursor on the last
				// row, so by default the new row is appended.
				selectedWpcSet.insertRow(false);

				selectedWpcSet.setBigDecimal("WPC_ID", availableWpcSet
						.getBigDecimal("WPC_ID"));
				selectedWpcSet.setString("WPC_NUM", availableWpcSet
						.getString("WPC_NUM"));
				selectedWpcSet.setString("WPC_NAME", availableWpcSet
						.getString("WPC_NAME"));
				// The sequence is the new row's position plus one, e.g. with the cursor on the
				// second of two rows the new row sits at index 2 and gets 3.
				selectedWpcSet.setBigDecimal("SEQ_NUM", new BigDecimal(
						selectedWpcSet.getRow() + 1));

				selectedWpcSet.post();

				// Deleting from availableWpcSet doesn't mark the frame modified; the insert into
				// selectedWpcSet above already did.
				availableWpcSet.deleteRow();
			} catch (DataSetException die) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException
							.getExceptionListeners()
							.dispatch(
									new ExceptionEvent(selectedWpcSet,
											selectedWpcTable, die));
				} else {
					throw die;
				}
			}
		}
	}

	/**
	 * Connects the dataset provider and resolver to the remote ProductWorkProcedure service for
	 * selectedCategoryId.
	 */
	private class ProductWorkProcedureBean implements RecordSetReader,
			DeltaRecordSetWriter {
		public RecordSet read() throws InterruptedException, RemoteException {
			VariantHolder result = new VariantHolder();

			result.value = new TransientRecordSet();

			VariantHolder message = new VariantHolder();

			// The service fills result and returns false on failure, with the reason in message,
			// which is thrown as a RemoteException.
			if (!new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(ProductWorkProcedure.class).list(
					selectedCategoryId, result, message)) {
				throw new RemoteException((String) message.value);
			}

			return (RecordSet) result.value;
		}

		/**
		 * Sends the delta of the chosen category's assignments. It returns null, so no server-side
		 * changes are merged back into the dataset.
		 */
		public DeltaRecordSet write(DeltaRecordSet value)
				throws InterruptedException, RemoteException {
			VariantHolder message = new VariantHolder();

			if (!new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(ProductWorkProcedure.class).flush(
					selectedCategoryId, value, message)) {
				throw new RemoteException((String) message.value);
			}

			return null;
		}
	}

	private ProductWorkProcedureBean bean = new ProductWorkProcedureBean();

	/**
	 * Reloads categories and all work procedures in the background, then rebuilds the tree on
	 * completion.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources" + //$NON-NLS-1$
										"/buttons/refresh.png"))); //$NON-NLS-1$
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent event) {
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook is cleared first so it fires only for this run of the shared
					// worker.
					wireWorker.setHook(null);

					// Both sets are emptied before loading so old rows don't mix with the new
					// ones.
					categorySet.empty();
					allWpcSet.empty();

					DataSetHelper.loadFromRecordSet(categorySet,
							((RecordSet[]) result)[0]);
					DataSetHelper.loadFromRecordSet(allWpcSet,
							((RecordSet[]) result)[1]);

					buildCategoryTree();
				}
			});
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Index 0 carries the categories and index 1 the work procedures, which is the
					// order the hook reads them in.
					RecordSet[] result = new RecordSet[2];
					VariantHolder transientRs = new VariantHolder();

					transientRs.value = new TransientRecordSet();

					VariantHolder message = new VariantHolder();

					// A null filter is passed so the full list comes back; a false result aborts
					// the worker with the server's message.
					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(ProductCategory.class).list(null,
							transientRs, message)) {
						throw new RemoteException((String) message.value);
					}

					result[0] = (RecordSet) transientRs.value;

					WorkProcedure work = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(WorkProcedure.class);

					// A fresh record set is needed here, otherwise the second call would fill the
					// one already stored in result[0].
					transientRs.value = new TransientRecordSet();

					if (!work.list(null, transientRs, message)) {
						throw new RemoteException((String) message.value);
					}

					result[1] = (RecordSet) transientRs.value;

					return result;
				}
			});
			wireWorker.start();
		}
	}

	/**
	 * Posts any pending row edit and then sends the changes through the resolver.
	 */
	private class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources" + //$NON-NLS-1$
										"/buttons/save.png"))); //$NON-NLS-1$
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SAVE"));
		}

		public void actionPerformed(ActionEvent event) {
			try {
				selectedWpcSet.post();
			} catch (DataSetException die) {
				// If a listener handled the post error, the save is skipped; otherwise the error
				// is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(selectedWpcSet, null, die));
					return;
				} else {
					throw die;
				}
			}

			// Resolves through bean.write; on success the store listener clears modified.
			selectedWpcSet.saveChanges();
		}
	}

	/**
	 * Drives the frame's lifecycle: the first-open load, the close prompt and cleanup when closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen) {
				return;
			}

			// Hands the status area and the components to block during work over to the worker.
			wireWorker.attachDesktop(ProductWorkProcedureFrame.this.getTitle(),
					3, bottomPanel, new Component[] {
							mainToolBar, mainSplitPane });

			((RecordSetProvider) (selectedWpcSet.getProvider())).setEnabled(true);
			// Routes dataset errors of all three sets to the shared adapter for this frame;
			// internalFrameClosed deregisters them.
			DataSetExceptionAdapter.getDefaultAdapter()
					.registerDataSets(
							new DataSet[] { selectedWpcSet, categorySet,
									availableWpcSet }, ProductWorkProcedureFrame.this);
			// Clears all three callbacks first so later runs of the shared worker don't trigger
			// the open handling again.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					firstOpen = false;

					boolean loaded = true;

					try {
						// If refresh can't be queued, the error is shown and the frame closes.
						triggerRefresh(result);
					} catch (Exception e) {
						loaded = false;

						JOptionPane.showMessageDialog(ProductWorkProcedureFrame.this,
								ExceptionFormat.format(e),
								ProductWorkProcedureFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}

					// The frame stays open only when viewing is allowed and the refresh was
					// queued.
					if (canView && loaded) {
						return; // Open succeeded
					}

					ProductWorkProcedureFrame.this
							.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// If the open load fails, the callbacks are cleared and the frame closes.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable cause) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					ProductWorkProcedureFrame.this
							.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// Like the corrector, the resumer clears the callbacks and closes the frame.
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					ProductWorkProcedureFrame.this
							.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// loadData runs first, then permissions are loaded; its result is passed to
					// the hook.
					Object result = loadData();

					loadPermissions();

					return result;
				}
			});
			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// With nothing unsaved, any running work is interrupted and the frame is disposed at
			// once.
			if (!modified) {
				wireWorker.interrupt();
				ProductWorkProcedureFrame.this.dispose();

				return;
			}

			switch (JOptionPane.showConfirmDialog(
					ProductWorkProcedureFrame.this, DataModel.getDefault()
							.getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
					ProductWorkProcedureFrame.this.getTitle(),
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.YES_OPTION:
				// The cleaner disposes the frame only if the save cleared modified, so a failed
				// save leaves the frame open with its changes.
				wireWorker.setCleaner(new WireWorker.Cleaner() {
					public void clean() {
						wireWorker.setCleaner(null);

						if (!modified) {
							ProductWorkProcedureFrame.this.dispose();
						}
					}
				});

				// Runs the save directly, as if its button had been pressed.
				saveAction.actionPerformed(new ActionEvent(saveAction,
						0, (String) saveAction
								.getValue(Action.ACTION_COMMAND_KEY)));

				break;
			// Discards the changes: stops any running work and disposes the frame.
			case JOptionPane.NO_OPTION:
				wireWorker.interrupt();
				ProductWorkProcedureFrame.this.dispose();

				break;
			case JOptionPane.CANCEL_OPTION:

				break;
			// Dismissing the dialog any other way keeps the frame open, like Cancel.
			default:
				break;
			}
		}

		/**
		 * Disposes any Window still holding a toolbar, such as the one a floating JToolBar sits
		 * in, and deregisters the datasets.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			Container container = mainToolBar.getTopLevelAncestor();

			if (container instanceof Window) {
				((Window) container).dispose();
			}

			container = toolBar.getTopLevelAncestor();

			if (container instanceof Window) {
				((Window) container).dispose();
			}

			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { selectedWpcSet, categorySet,
							availableWpcSet });
		}
	}

	/**
	 * Any insert, delete or edit of an assigned row marks the frame modified and updates the
	 * buttons.
	 */
	private class WpcDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			modified = true;

			showStatus();
		}

		@Override
		public void deleted(DataSet dataSet) {
			modified = true;

			showStatus();
		}

		@Override
		public void modifying(DataSet dataSet) {
			modified = true;

			showStatus();
		}
	}

	/**
	 * After each load of assigned rows, rebuilds the available list and treats the result as
	 * unmodified.
	 */
	private class WpcDataSetLoadListener implements LoadListener {
		public void dataLoaded(LoadEvent e) {
			// Events are switched off because locate moves selectedWpcSet's cursor on every pass.
			selectedWpcSet.enableDataSetEvents(false);
			availableWpcSet.enableDataSetEvents(false);

			try {
				availableWpcSet.empty();

				DataRow locateRow = new DataRow(selectedWpcSet, "WPC_ID");

				for (allWpcSet.first(); allWpcSet.inBounds(); allWpcSet.next()) {
					locateRow.setBigDecimal("WPC_ID", allWpcSet
							.getBigDecimal("WPC_ID"));

					// A procedure goes into the available list only if it isn't assigned, e.g. all
					// {1,2,3} with {2} assigned gives {1,3}.
					if (!selectedWpcSet.locate(locateRow, Locate.FIRST)) {
						availableWpcSet.insertRow(false);

						availableWpcSet.setBigDecimal("WPC_ID", allWpcSet
								.getBigDecimal("WPC_ID"));
						availableWpcSet.setString("WPC_NUM", allWpcSet
								.getString("WPC_NUM"));
						availableWpcSet.setString("WPC_NAME", allWpcSet
								.getString("WPC_NAME"));

						availableWpcSet.post();
					}
				}

				// Merging makes the rebuilt rows the baseline, so cancel's reset returns to this
				// list and doesn't empty it.
				availableWpcSet.mergeChanges(true);
			} finally {
				selectedWpcSet.enableDataSetEvents(true);
				availableWpcSet.enableDataSetEvents(true);
			}

			// Loading counts as unmodified even though rows were inserted.
			modified = false;

			showStatus();

			// Puts the cursors back after the locate scan: the last assigned row, so the next new
			// row is appended, and the first available row.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (!selectedWpcSet.isEmpty()) {
						selectedWpcSet.last();
					}

					if (!availableWpcSet.isEmpty()) {
						availableWpcSet.first();
					}
				}
			});
		}
	}

	/**
	 * Fires after a successful save, so the frame counts as unmodified again.
	 */
	private class WpcDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent event) {
			modified = false;

			showStatus();
		}
	}

	/**
	 * The action fields are created by their initializers before the constructor calls buildUi,
	 * which binds them to buttons.
	 */
	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private DetailNewAction newDetailAction = new DetailNewAction();

	private DetailDeleteAction deleteDetailAction = new DetailDeleteAction();
}
