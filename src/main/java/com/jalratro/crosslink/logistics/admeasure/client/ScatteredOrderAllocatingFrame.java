/*
 * Runs an internal frame that spreads the open quantities of one order's lines across warehouse
 * stock and sends the split to the server. Opening the frame starts a background job that fetches
 * lookups, parameters, the order and its candidate warehouses. A hook then loads these into
 * StorageDataSets, and moving the warehouse cursor rebuilds a per-warehouse list from current
 * stock. Column listeners check each ALLOC_QTY edit and carry its delta into the order detail
 * totals and the result set; four boolean flags mark internal or bulk writes so the listeners skip
 * them. Finish sends the result rows and the chosen warehouse ids, then closes the frame.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.admeasure.intf.ScatteredOrderAdmeasure;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame that allocates one scattered order's detail lines to warehouse stock. In
 * single-warehouse mode the lines go to the warehouse selected in the list. In multi-warehouse
 * mode lines can be split across several warehouses, and allocResultSet collects one row per
 * warehouse and product pair. The finished result is sent back through
 * ScatteredOrderAdmeasure.admeasure.
 */
public class ScatteredOrderAllocatingFrame extends FunctionFrame {
	/**
	 * The action objects are created as field initializers, which run before the constructor body
	 * calls jbInit, so the buttons built there can take them with setAction. Each action
	 * constructor reads its caption from DataModel.getDefault() at that moment.
	 */
	SwAllocAction swAllocAction = new SwAllocAction();
	MwAllocAction mwAllocAction = new MwAllocAction();
	SwClearAction swClearAction = new SwClearAction();
	MwClearAction mwClearAction = new MwClearAction();
	MwFullClearAction mwFullClearAction = new MwFullClearAction();
	MwFullDeleteAction mwFullDeleteAction = new MwFullDeleteAction();
	MwRefreshAction mwRefreshAction = new MwRefreshAction();
	SwRefreshAction swRefreshAction = new SwRefreshAction();
	private CloseAction closeAction = new CloseAction();
	private FinishAction finishAction = new FinishAction();
	private PassAction passAction = new PassAction();

	/**
	 * The bundle name is the class's package name plus ".Res". Every key read through it must
	 * exist there, including the mode captions, the prompts and the SatisfiedStatus names, because
	 * ResourceBundle.getString throws MissingResourceException for a missing key.
	 */
	private static ResourceBundle resources = ResourceBundle
			.getBundle(ScatteredOrderAllocatingFrame.class.getPackage()
					.getName()
					+ ".Res");

	private JdbTable warehTable;
	private TableScrollPane warehScrollPane;
	private JPanel southPanel;
	private JPanel statusPanel;
	private JPanel byrMsgPanel;
	private JdbTextField byrMsgField;
	private JPanel sumPanel;
	private JLabel taskQtyLabel;

	private JLabel qtyCmtdLabel;
	private JdbLabel allocQtySumLabel;
	private JCheckBox meetAllRequiredCheck;
	private JCheckBox byrMsgCheck;
	private JPanel warehListPanel;
	private JPanel cardPanel;
	private JButton closeButton;
	private JButton finishButton;
	private JButton passButton;
	private JPanel leftPanel;
	private JSplitPane splitPane;
	private JToolBar mainToolBar;
	private JLabel modeLabel;
	private JPanel infoPanel;
	private JPanel topPanel;
	private JLabel docTypeLabel;
	private JdbComboBox docTypeCombo;
	private JLabel docNumLabel;
	private JdbTextField docNumField;
	private JLabel shopNameLabel;
	private JdbTextField shopNameField;
	private JLabel rccNameLabel;
	private JdbComboBox rccNameCombo;
	private JLabel custNumLabel;
	private JdbTextField custNumField;
	private JLabel custNameLabel;
	private JdbTextField custNameField;
	private JLabel custPvnLabel;
	private JdbTextField custPvnField;
	private JLabel custCtyLabel;
	private JdbTextField custCtyField;
	private JLabel custDistLabel;
	private JdbTextField custDistField;
	private JLabel custAddrLabel;
	private JdbTextField custAddrField;
	private ButtonGroup modeGroup;
	private JRadioButton swModeRadio;
	private JRadioButton mwModeRadio;
	/**
	 * swAllocSet is shown in only one of swModeAllocTable and segmentTable at a time. The two mode
	 * radio listeners unbind it from one table and bind it to the other.
	 */
	private JdbTable swModeAllocTable;
	private TableScrollPane swModeAllocScroll;
	private CardLayout cardLayout;
	private JPanel swModeAllocPanel;
	private JToolBar swAllocToolBar;
	private JButton swRefreshButton;
	private JButton swAllocButton;
	private JButton swClearButton;
	private JPanel swToolBarFiller;
	private JLabel swMatchLabel;
	private JLabel swMatchResultLabel;
	private JPanel mwModeAllocPanel;
	private JPanel orderDetailPanel;
	private TableScrollPane orderDetailScroll;
	private JdbTable orderDetailTable;
	private JTabbedPane tabbedPane;
	private JPanel basicInfoPanel;
	private JToolBar mwAllocToolBar;
	private JButton mwRefreshButton;
	private JButton mwAllocButton;
	private JButton mwClearButton;
	private JPanel mwToolBarFiller;
	private JLabel mwMatchLabel;
	private JLabel mwMatchResultLabel;
	private TableScrollPane segmentScroll;
	/**
	 * Starts with no data set. MwModeRadioItemListner attaches swAllocSet here when
	 * multi-warehouse mode is chosen, and SwModeRadioItemListner sets it back to null.
	 */
	private JdbTable segmentTable;
	private JPanel generalTablePanel;
	private JToolBar fullToolBar;
	private JButton fullDeleteButton;
	private JButton fullClearButton;
	private TableScrollPane fullScroll;
	private JdbTable fullTable;
	private JdbLabel taskQtySumLabel;

	// DataSets
	private StorageDataSet docTypeSet;
	/**
	 * The lookup sets stay empty until loadFromResult fills them. Before that they serve only as
	 * pick list sources that turn stored ids and codes into names in the order, list and result
	 * tables.
	 */
	private StorageDataSet colorSet;
	private StorageDataSet editionSet;
	private StorageDataSet specSet;

	/**
	 * Holds the single order header row returned by getTask. The info panel fields and the buyer
	 * message field read it, and the open hook checks its BYR_MSG.
	 */
	private StorageDataSet orderHeaderSet;
	/**
	 * One row per order line. Its ALLOC_QTY is the running total over all warehouses; the validate
	 * listeners change it only by deltas, and TASK_QTY_SUM and ALLOC_QTY_SUM drive the Finish
	 * rule.
	 */
	private StorageDataSet orderDetailSet;
	/**
	 * A working list rebuilt by refreshAllocation for the current warehouse. It has one row per
	 * order line, with that warehouse's stock figures, the open task quantity and the amount taken
	 * from this warehouse.
	 */
	private StorageDataSet swAllocSet;
	/**
	 * Candidate warehouses. The current row decides which stock swAllocSet shows and which
	 * WAREH_ID the validators and FinishAction use, and its hidden STATUS column holds the
	 * coverage computed for that warehouse.
	 */
	private StorageDataSet warehSet;
	/**
	 * The allocation result that FinishAction submits. The list validator first looks for an
	 * existing row with the same WAREH_ID and PROD_ID and adds to it; it inserts a row only when
	 * none is found.
	 */
	private StorageDataSet allocResultSet;
	private StorageDataSet rccSet;

	// Work Variables
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

	/**
	 * One worker is shared by the opening load and FinishAction. Each job sets its own worker,
	 * hook, corrector and resumer, and every handler clears all three, so the next job does not
	 * run a stale callback.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Set while this class changes data or radio state itself, so the column, edit and item
	 * listeners skip their usual work and do not recurse.
	 */
	private boolean suppressListeners = false;
	/**
	 * Guards FinishAction against a second submit while one is already running.
	 */
	private boolean finishing = false;
	/**
	 * The caller's list of open frames, stored by bindParent. internalFrameClosed removes this
	 * frame from it again.
	 */
	private ArrayList<JInternalFrame> frameList;
	/**
	 * Maps each parentKey to the ids of parents that have an allocating frame open. bindParent
	 * adds parentId under parentKey and internalFrameClosed removes it.
	 */
	private HashMap<String, ArrayList<String>> frameRegistry;;
	/**
	 * Warehouses that received allocations; they are passed to admeasure together with the result
	 * rows.
	 */
	ArrayList<BigDecimal> selectedWarehIds = new ArrayList<BigDecimal>();
	/**
	 * Written on the worker thread by fetchLookupData and parsed by loadFromResult in the hook of
	 * the same opening job.
	 */
	private String uiParameter;
	/**
	 * parentKey and parentId identify the order for getTask and admeasure on the server. They are
	 * also the key of this frame's registry entry.
	 */
	private String parentKey;
	private String parentId;
	/**
	 * Warehouse records supplied by the caller. The opening worker adds any that are missing to
	 * the candidate warehouse list.
	 */
	private RecordSet parentRecordSet = null;
	/**
	 * The three flags below let the validate and deleting listeners tell a user edit apart from a
	 * bulk rebuild done by this class, which must not be checked or echoed into other data sets.
	 */
	private boolean refreshing = false;
	/**
	 * PassAction also holds updatingAlloc true while it clicks the allocate button, and
	 * SwAllocAction reads that to skip its reallocate confirmation.
	 */
	private boolean updatingAlloc = false;
	private boolean clearing = false;

	/**
	 * Set in fetchLookupData, which work() calls first, so the flag is ready when the same job
	 * decides whether to filter warehouses.
	 */
	private boolean stockWarehOnly;
	/**
	 * PROD_ID of every detail line, in record order, built by the opening worker. It is the
	 * product filter for both stock queries, and a product that appears on two lines appears twice
	 * here.
	 */
	private ArrayList<BigDecimal> prodIds;

	/**
	 * The frame size is set first; pack() after jbInit then sizes the frame from the preferred
	 * sizes of the scroll panes.
	 */
	public ScatteredOrderAllocatingFrame() {
		// The size set here is the one jbInit's layout sees while it builds the panels.
		this.setBounds(0, 0, 720, 540);

		// If jbInit throws, the stack trace is printed and construction goes on with whatever
		// layout was built.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// The listener starts loading when the frame opens and cleans up when it closes. It is
		// attached here, before bindParent shows the frame, so the open event is not missed.
		addInternalFrameListener(new ThisInternalFrameListener());

		// Each toolbar's original parent is recorded here. If a toolbar has been floated, its
		// parent differs on close, and internalFrameClosed disposes the floating window that holds
		// it.
		ArrayList<Component> parents = new ArrayList<Component>();
		// listComponents gathers every JToolBar under the root pane. Right after jbInit each is
		// still docked, so the parent recorded for it is its layout parent.
		ContainerHelper.listComponents(getRootPane(), parents,
				JToolBar.class);
		for (Component parent : parents) {
			// The parent is captured by identity. internalFrameClosed compares the current parent
			// against it with != to detect a floated toolbar.
			toolBarParents.put((JToolBar) parent, parent.getParent());
		}
	}

	/**
	 * Registers this frame in the caller's shared list and registry and shows it. frameRegistry
	 * must already contain a list under parentKey, or the get(...).add fails. internalFrameClosed
	 * removes both entries again.
	 */
	public void bindParent(ArrayList<JInternalFrame> frameList,
			HashMap<String, ArrayList<String>> frameRegistry,
			RecordSet parentRecordSet, String parentKey, String parentId) {
		// The fields must be set before show(), because the open handler reads parentKey, parentId
		// and parentRecordSet from its background job.
		this.frameList = frameList;
		this.frameRegistry = frameRegistry;
		this.parentRecordSet = parentRecordSet;
		this.parentKey = parentKey;
		this.parentId = parentId;

		frameList.add(this);
		frameRegistry.get(parentKey).add(parentId);

		// Adding the frame to the desktop and calling show() fires internalFrameOpened, which
		// starts the background load.
		Workbench.workArea.add(this);
		show();
	}

	/**
	 * Rebuilds swAllocSet for the warehouse currently selected in warehSet. It lists that
	 * warehouse's stock for the order's products, fills one row per order detail line, and records
	 * in warehSet.STATUS and in the match label how well the stock covers the order. Errors are
	 * shown in a dialog, and the finally block always restores the insert/delete locks and the
	 * button states.
	 */
	private void refreshAllocation() {
		try {
			/*
			 * Select Stock
			 */
			String caption = "WAREHOUSE";
			String alias = "WAREHOUSE";
			int option = 0 | 1 | 2 | 8;

			String filterCaption = "PRODUCT";
			String filterAlias = "PRODUCT";

			HashMap<String, String> fetchParameters = new HashMap<String, String>();
			fetchParameters.put(caption, alias);
			fetchParameters.put(filterCaption, filterAlias);

			/*
			 * Select Filter
			 */
			ConditionTree selectFilter = new ConditionTree();
			// All three conditions hang under one AND node: this warehouse, the order's products,
			// and positive availability.
			selectFilter.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode warehIdEdge = new ConditionLeafNode("WAREH_ID",
					1, "=");
			// The warehouse id comes from warehSet's current row, so warehSet must be positioned
			// on a loaded row before this runs.
			warehIdEdge.setNumber(warehSet.getBigDecimal("WAREH_ID"));
			selectFilter.addChildLast(selectFilter.getRoot(), warehIdEdge);

			// prodIds is filled by the opening worker, so it must not be called before that load
			// has finished.
			ConditionLeafNode prodIdEdge = new ConditionLeafNode("PROD_ID",
					1, "IN");
			// The IN list is built from prodIds as it is, so a repeated product only repeats a
			// value in the list.
			prodIdEdge
					.setNumberList(prodIds.toArray(new BigDecimal[] {}));
			selectFilter.addChildLast(selectFilter.getRoot(), prodIdEdge);

			// Only stock rows with a positive available quantity come back. A product missing from
			// the result is treated as zero stock below.
			ConditionLeafNode qtyEdge = new ConditionLeafNode("QTY_ACBL",
					1, ">");
			qtyEdge.setNumber(BigDecimal.ZERO);
			selectFilter.addChildLast(selectFilter.getRoot(), qtyEdge);

			HashMap<String, ConditionTree> selectParameters = new HashMap<String, ConditionTree>();
			selectParameters.put("filter", selectFilter);
			// warehStkSet starts with an empty TransientRecordSet for the service to fill. smd
			// receives the error text when list returns false.
			VariantHolder warehStkSet = new VariantHolder();
			warehStkSet.value = new TransientRecordSet();
			VariantHolder smd = new VariantHolder();

			// A new stub is made on every refresh from the default consumer's session.
			Stock warehStk = new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(Stock.class);

			/*
			 * Call SERVER
			 */
			if (!warehStk.list(option, fetchParameters, selectParameters,
					warehStkSet, smd)) {
				// The exception is thrown before swAllocSet is cleared, so the catch shows the
				// server's message and the current list stays as it was.
				throw new RemoteException((String) smd.value);
			}

			// The stock record set is looked up by PROD_ID once for each order line below.
			RecordSet warehStkRS = (RecordSet) warehStkSet.value;

			/*
			 * fill data
			 */
			refreshing = true;

			// swAllocSet is normally locked against inserts and deletes. It is unlocked only for
			// this rebuild and locked again in finally.
			swAllocSet.setEnableInsert(true);
			swAllocSet.setEnableDelete(true);
			// swAllocSet has no edit listener, so dropping the old rows does not change
			// orderDetailSet or allocResultSet. Earlier quantities survive only in those two sets.
			swAllocSet.deleteAllRows();

			// A reusable search key over allocResultSet's WAREH_ID and PROD_ID columns, filled in
			// again for each line.
			DataRow allocatedRow = new DataRow(allocResultSet, new String[] {
					"WAREH_ID", "PROD_ID" });

			// Coverage starts at NONE and only the loop below moves it toward PARTIAL or ALL.
			SatisfiedStatus status = SatisfiedStatus.NONE;
			// locate returns the index of the matching stock record, or a negative number when the
			// product has no stock row in this warehouse.
			int row = -1;
			for (orderDetailSet.first(); orderDetailSet.inBounds(); orderDetailSet
					.next()) {
				// A new list row is inserted for each detail line, so the list and orderDetailSet
				// have the same number of rows in the same order.
				swAllocSet.insertRow(false);
				orderDetailSet.copyTo(swAllocSet);

				// The task quantity shown is what is still open. For example, a line with TASK_QTY
				// 10 and ALLOC_QTY 4 shows 6.
				swAllocSet.setBigDecimal("TASK_QTY",
						orderDetailSet.getBigDecimal("TASK_QTY")
								.subtract(
										orderDetailSet
												.getBigDecimal("ALLOC_QTY")));
				// copyTo brought over the line's overall ALLOC_QTY across all warehouses. It is
				// reset because the list shows only this warehouse's share.
				swAllocSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);

				row = warehStkRS.locate(0, "PROD_ID", orderDetailSet
						.getBigDecimal("PROD_ID"), 0);
				if (row >= 0) {
					swAllocSet.setBigDecimal("STK_ON_HAND", warehStkRS
							.getRecord(row).getField("STK_ON_HAND").getNumber());
					swAllocSet.setBigDecimal("QTY_CMTD", warehStkRS
							.getRecord(row).getField("QTY_CMTD").getNumber());
					// Available quantity is on hand minus committed. For example, 20 on hand and 5
					// committed give QTY_ACBL 15.
					swAllocSet.setBigDecimal("QTY_ACBL", swAllocSet
							.getBigDecimal("STK_ON_HAND").subtract(
									swAllocSet.getBigDecimal("QTY_CMTD")));
				} else {
					swAllocSet.setBigDecimal("STK_ON_HAND", BigDecimal.ZERO);
					swAllocSet.setBigDecimal("QTY_CMTD", BigDecimal.ZERO);
					swAllocSet.setBigDecimal("QTY_ACBL", BigDecimal.ZERO);
				}

				// In multi-warehouse mode, any quantity already recorded in allocResultSet for
				// this warehouse and product is shown again so that switching warehouses keeps
				// earlier work.
				if (mwModeRadio.isSelected() && !allocResultSet.isEmpty()
						&& allocResultSet.rowCount() > 0) {
					allocatedRow.setBigDecimal("WAREH_ID", warehSet
							.getBigDecimal("WAREH_ID"));
					allocatedRow.setBigDecimal("PROD_ID", swAllocSet
							.getBigDecimal("PROD_ID"));

					if (allocResultSet.locate(allocatedRow, Locate.FIRST)) {
						swAllocSet.setBigDecimal("ALLOC_QTY",
								allocResultSet.getBigDecimal("ALLOC_QTY"));
					}
				}
				// The row is posted before the coverage check reads QTY_ACBL from it and before
				// the next insert starts a new row.
				swAllocSet.post();

				// Running coverage status across the lines, compared against each line's full
				// TASK_QTY. The first line that has any available stock sets it: ALL if that stock
				// covers the task, otherwise PARTIAL. A later uncovered line downgrades ALL to
				// PARTIAL, and PARTIAL never changes back. Lines with zero stock leave NONE
				// unchanged.
				if (status.equals(SatisfiedStatus.NONE)) {
					// For example, a first line with TASK_QTY 10 and QTY_ACBL 15 gives ALL. A
					// first line with TASK_QTY 10 and QTY_ACBL 3 gives PARTIAL.
					if (orderDetailSet.getBigDecimal("TASK_QTY").compareTo(
							swAllocSet.getBigDecimal("QTY_ACBL")) <= 0) {
						status = SatisfiedStatus.ALL;
					} else if (swAllocSet.getBigDecimal("QTY_ACBL").compareTo(
							BigDecimal.ZERO) > 0) {
						status = SatisfiedStatus.PARTIAL;
					}
				} else if (status.equals(SatisfiedStatus.ALL)) {
					// For example, after ALL, a line with TASK_QTY 5 and QTY_ACBL 2 lowers the
					// status to PARTIAL, and no later line can raise it again.
					if (orderDetailSet.getBigDecimal("TASK_QTY").compareTo(
							swAllocSet.getBigDecimal("QTY_ACBL")) > 0) {
						status = SatisfiedStatus.PARTIAL;
					}
				}
			}

			(swModeRadio.isSelected() ? swMatchResultLabel : mwMatchResultLabel)
					.setText(resources.getString(status.toString()));
			// STATUS is what PassAction's enablement reads in updateButtonStates.
			warehSet.setString("STATUS", status.toString());
			// Posting commits STATUS to the current warehouse row, where updateButtonStates reads
			// it to enable Pass.
			warehSet.post();
		} catch (Exception e) {
			// Callers are navigation listeners and actions, so errors are shown to the user here
			// instead of being thrown on to them.
			JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
					getTitle(), JOptionPane.ERROR_MESSAGE);
		} finally {
			swAllocSet.setEnableInsert(false);
			swAllocSet.setEnableDelete(false);
			refreshing = false;
			// Runs after failures too, so the buttons match whatever state swAllocSet and warehSet
			// were left in.
			updateButtonStates();
		}
	}

	/**
	 * Builds the data sets and the layout. Column models name the data dictionary entries that
	 * DataModel uses for captions and types. Data is loaded only later, when the frame opens.
	 */
	private void jbInit() throws Exception {
		// group begin: dataSets
		docTypeSet = new StorageDataSet();
		// The lookup sets are created empty so the pick list descriptors below can refer to them;
		// they get their rows later from loadFromResult.
		colorSet = new StorageDataSet();
		editionSet = new StorageDataSet();
		specSet = new StorageDataSet();
		rccSet = new StorageDataSet();

		warehSet = new StorageDataSet();
		// Any move of warehSet's cursor, by a click in warehTable or by first() in code, reaches
		// refreshAllocation through this listener.
		warehSet.addNavigationListener(new WarehouseDataSetNavigationListener());

		Column warehStockWarehIdColumn0 = new Column();
		// WAREH_ID is hidden but is the key that refreshAllocation, both validators, the
		// navigation listener and FinishAction read from the current warehouse row.
		warehStockWarehIdColumn0.setVisible(0);
		warehStockWarehIdColumn0.setModel("WAREH_STK.WAREH_ID");

		Column warehCodeColumn1 = new Column();
		warehCodeColumn1.setModel("WAREH.WAREH_CODE");

		Column warehNameColumn2 = new Column();
		warehNameColumn2.setModel("WAREH.WAREH_NAME");

		// Hidden column renamed to STATUS. It holds the SatisfiedStatus name written by
		// refreshAllocation.
		Column warehStatusColumn3 = new Column();
		warehStatusColumn3.setVisible(0);
		warehStatusColumn3.setModel("WAREH.WAREH_NAME");
		// setColumnName gives the column the name STATUS, which refreshAllocation and
		// updateButtonStates use, while the model supplies its data dictionary definition.
		warehStatusColumn3.setColumnName("STATUS");

		Column inputCodeColumn4 = new Column();
		inputCodeColumn4.setModel("SYS_UNIT.INPUT_CODE");

		Column warehAddrColumn5 = new Column();
		warehAddrColumn5.setModel("SYS_UNIT.ADDRESS");

		warehSet.setColumns(new Column[] { warehStockWarehIdColumn0,
				warehCodeColumn1, warehNameColumn2, warehStatusColumn3,
				inputCodeColumn4, warehAddrColumn5 });
		// warehSet is opened empty. The open hook loads the candidate warehouses into it later.
		warehSet.open();

		orderHeaderSet = new StorageDataSet();

		// docTypeColumn
		Column docTypeColumn = new Column();
		docTypeColumn.setVisible(0);
		docTypeColumn.setModel("DOC.DOC_TYPE");

		Column docTypeDescColumn = new Column();
		// The pick list finds the row in docTypeSet whose CODE equals this row's DOC_TYPE and
		// shows its DESCRIPTION, so the disabled combo displays text for the stored code.
		docTypeDescColumn.setPickList(new PickListDescriptor(docTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column docNumColumn = new Column();
		docNumColumn.setModel("DOC.DOC_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("CUO.DOC_DATE");

		Column unitIdColumn = new Column();
		unitIdColumn.setModel("CUO.UNIT_ID");
		unitIdColumn.setVisible(0);

		Column unitCodeColumn = new Column();
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		unitCodeColumn.setVisible(0);

		Column unitNameColumn = new Column();
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		unitNameColumn.setVisible(0);

		Column shopIdColumn = new Column();
		shopIdColumn.setModel("CUO.SHOP_ID");
		shopIdColumn.setVisible(0);

		Column shopNumColumn = new Column();
		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");

		Column rccIdColumn = new Column();
		rccIdColumn.setModel("CUO.RCC_ID");
		rccIdColumn.setVisible(0);

		// rccNameColumn
		Column rccNameColumn = new Column();
		// The same lookup pattern resolves RCC_ID to RCC_NAME through rccSet for rccNameCombo.
		rccNameColumn.setPickList(new PickListDescriptor(rccSet,
				new String[] { "RCC_ID" }, new String[] { "RCC_NAME" },
				new String[] { "RCC_ID" }, "RCC_NAME", true));
		rccNameColumn.setModel("RCC.RCC_NAME");

		Column exSysIdColumn = new Column();
		exSysIdColumn.setModel("CUO.EX_SYS_ID");

		Column exCuoNumColumn = new Column();
		exCuoNumColumn.setModel("CUO.EX_CUO_NUM");

		Column exCustCodeColumn = new Column();
		exCustCodeColumn.setModel("CUO.EX_CUST_CODE");

		Column custIdColumn = new Column();
		custIdColumn.setModel("CUO.CUST_ID");
		custIdColumn.setVisible(0);

		Column custCodeColumn = new Column();
		custCodeColumn.setModel("CUST.CUST_CODE");

		Column custNumColumn = new Column();
		custNumColumn.setModel("CUST.CUST_NUM");

		Column custOwnerIdColumn = new Column();
		custOwnerIdColumn.setModel("CUO.CUST_OWNER_ID");
		custOwnerIdColumn.setVisible(0);

		Column cardNumColumn = new Column();
		cardNumColumn.setModel("CUO.CARD_NUM");

		Column oprIdColumn = new Column();
		oprIdColumn.setModel("CUO.OPR_ID");
		oprIdColumn.setVisible(0);

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("CUO.OP_TIME");

		Column reqdDateColumn = new Column();
		reqdDateColumn.setModel("CUO.REQD_DATE");

		Column expdDateColumn = new Column();
		expdDateColumn.setModel("CUO.EXPD_DATE");

		Column allocInvdColumn = new Column();
		allocInvdColumn.setModel("CUO.ALLOC_INVD");
		allocInvdColumn.setVisible(0);

		Column delivWayColumn = new Column();
		delivWayColumn.setModel("CUO.DELIV_WAY");
		delivWayColumn.setVisible(0);

		Column rtnWayColumn = new Column();
		rtnWayColumn.setModel("CUO.RTN_WAY");
		rtnWayColumn.setVisible(0);

		Column fwdrIdColumn = new Column();
		fwdrIdColumn.setVisible(0);
		fwdrIdColumn.setModel("CUO.FWDR_ID");

		Column custPstdColumn = new Column();
		custPstdColumn.setModel("CUO.CUST_PSTD");

		Column custPvnColumn = new Column();
		custPvnColumn.setModel("CUO.CUST_PVN");

		Column custCtyColumn = new Column();
		custCtyColumn.setModel("CUO.CUST_CTY");

		Column custDistColumn = new Column();
		custDistColumn.setModel("CUO.CUST_DIST");

		Column custAddrColumn = new Column();
		custAddrColumn.setCustomEditable(true);
		custAddrColumn.setModel("CUO.CUST_ADDR");

		Column custComColumn = new Column();
		custComColumn.setModel("CUO.CUST_COM");

		Column custNameColumn = new Column();
		custNameColumn.setModel("CUO.CUST_NAME");

		Column custTelNumColumn = new Column();
		custTelNumColumn.setModel("CUO.CUST_TEL_NUM");

		Column custMblNumColumn = new Column();
		custMblNumColumn.setModel("CUO.CUST_MBL_NUM");

		Column stlWayColumn = new Column();
		stlWayColumn.setModel("CUO.STL_WAY");
		stlWayColumn.setVisible(0);

		Column civReqdColumn = new Column();
		civReqdColumn.setModel("CUO.CIV_REQD");
		civReqdColumn.setVisible(0);

		Column ttlQtyColumn12 = new Column();
		ttlQtyColumn12.setModel("CUO.TTL_QTY");

		Column ttlValColumn13 = new Column();
		ttlValColumn13.setModel("CUO.TTL_VAL");

		Column ttlDelivQtyColumn14 = new Column();
		ttlDelivQtyColumn14.setModel("CUO.TTL_DELIV_QTY");

		Column ttlDelivValColumn15 = new Column();
		ttlDelivValColumn15.setModel("CUO.TTL_DELIV_VAL");

		Column ttlRplQtyColumn16 = new Column();
		ttlRplQtyColumn16.setModel("CUO.TTL_RPL_QTY");

		Column ttlRplValColumn17 = new Column();
		ttlRplValColumn17.setModel("CUO.TTL_RPL_VAL");

		Column progressColumn18 = new Column();
		progressColumn18.setModel("CUO.PROGRESS");
		progressColumn18.setVisible(0);

		Column byrMsgColumn19 = new Column();
		byrMsgColumn19.setModel("CUO.BYR_MSG");

		Column remarksColumn20 = new Column();
		remarksColumn20.setModel("CUO.REMARKS");

		// Aggregate columns (calc type 2) sum a column over all rows. updateButtonStates and the
		// status labels read these totals.
		Column ttlQtySumColumn = new Column();
		ttlQtySumColumn.setModel("CUO.TTL_QTY");
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);

		Column ttlValSumColumn = new Column();
		ttlValSumColumn.setModel("CUO.TTL_VAL");
		ttlValSumColumn.setColumnName("TTL_VAL_SUM");
		ttlValSumColumn.setAgg(new AggDescriptor(null, "TTL_VAL",
				new SumAggOperator()));
		ttlValSumColumn.setCalcType(2);

		orderHeaderSet
				.setColumns(new Column[] { docTypeColumn, docTypeDescColumn,
						docNumColumn, docDateColumn, unitIdColumn,
						unitCodeColumn, unitNameColumn,  shopIdColumn,
						shopNumColumn, shopNameColumn,rccIdColumn,rccNameColumn,
						exSysIdColumn, exCuoNumColumn, exCustCodeColumn,
						custIdColumn, custCodeColumn, custNumColumn,
						custOwnerIdColumn, cardNumColumn, oprIdColumn,
						oprNumColumn, oprNameColumn, opTimeColumn,reqdDateColumn,expdDateColumn,allocInvdColumn,
						delivWayColumn,
						rtnWayColumn, fwdrIdColumn, custPstdColumn,
						custPvnColumn, custCtyColumn, custDistColumn,
						custAddrColumn, custComColumn, custNameColumn,
						custTelNumColumn, custMblNumColumn, stlWayColumn,
						civReqdColumn, ttlQtyColumn12, ttlValColumn13,
						ttlDelivQtyColumn14, ttlDelivValColumn15,
						ttlRplQtyColumn16, ttlRplValColumn17, progressColumn18,
						byrMsgColumn19, remarksColumn20, ttlQtySumColumn,
						ttlValSumColumn });
		// The header set is opened before it is locked against edits; the hook later fills it
		// through DataSetHelper.
		orderHeaderSet.open();
		// The order header and detail data sets are display-only to the user. Code still writes
		// ALLOC_QTY into the detail set to keep the running totals.
		orderHeaderSet.setEditable(false);

		// The detail set's ALLOC_QTY starts as loaded from getTask. refreshAllocation subtracts it
		// from TASK_QTY to get each line's open quantity.
		orderDetailSet = new StorageDataSet();

		Column cuoDtlProdIdColumn = new Column();
		cuoDtlProdIdColumn.setModel("CUO_DTL.PROD_ID");
		cuoDtlProdIdColumn.setVisible(0);

		Column cuoDtlExProdCodeColumn = new Column();
		cuoDtlExProdCodeColumn.setModel("CUO_DTL.EX_PROD_CODE");

		Column productProdCodeColumn = new Column();
		productProdCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodClsProdClsIdColumn = new Column();
		prodClsProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		prodClsProdClsIdColumn.setVisible(0);

		Column prodClsProdClsCodeColumn = new Column();
		prodClsProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		prodClsProdClsCodeColumn.setVisible(0);

		Column prodClsProdNameColumn = new Column();
		prodClsProdNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column prodClsSpecGrpIdColumn = new Column();
		prodClsSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		prodClsSpecGrpIdColumn.setVisible(0);

		Column prodClsQtyDigitColumn = new Column();
		prodClsQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		prodClsQtyDigitColumn.setVisible(0);

		Column productColorIdColumn = new Column();
		productColorIdColumn.setModel("PRODUCT.COLOR_ID");
		productColorIdColumn.setVisible(0);

		Column colorColorNameColumn = new Column();
		colorColorNameColumn.setModel("COLOR.COLOR_NAME");
		// Colour names and, below, spec and edition descriptions are shown through pick lists
		// keyed by the hidden id or code columns.
		colorColorNameColumn.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));

		Column productSpecIdColumn = new Column();
		productSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		productSpecIdColumn.setVisible(0);

		Column specSpecNumColumn = new Column();
		specSpecNumColumn.setModel("SPEC.SPEC_NUM");
		specSpecNumColumn.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specSpecNumColumn.setVisible(0);

		Column specSpecNameColumn = new Column();
		specSpecNameColumn.setModel("SPEC.SPEC_NAME");
		specSpecNameColumn.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));

		Column productEditionColumn = new Column();
		productEditionColumn.setModel("PRODUCT.EDITION");
		productEditionColumn.setVisible(0);

		Column sysCodeDescEditionDescColumn = new Column();
		sysCodeDescEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		sysCodeDescEditionDescColumn.setPickList(new PickListDescriptor(
				editionSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));

		Column cuoDtlLineNumColumn = new Column();
		cuoDtlLineNumColumn.setModel("CUO_DTL.LINE_NUM");
		cuoDtlLineNumColumn.setVisible(0);

		Column cuoDtlRowNumColumn = new Column();
		cuoDtlRowNumColumn.setModel("CUO_DTL.ROW_NUM");
		cuoDtlRowNumColumn.setVisible(0);

		Column cuoDtlUnitPriceColumn31 = new Column();
		cuoDtlUnitPriceColumn31.setModel("CUO_DTL.UNIT_PRICE");

		Column cuoDtlDiscRateColumn32 = new Column();
		cuoDtlDiscRateColumn32.setModel("CUO_DTL.DISC_RATE");

		Column cuoDtlFnlPriceColumn33 = new Column();
		cuoDtlFnlPriceColumn33.setModel("CUO_DTL.FNL_PRICE");

		Column cuoDtlQtyColumn34 = new Column();
		cuoDtlQtyColumn34.setModel("CUO_DTL.QTY");

		Column cuoDtlValColumn35 = new Column();
		cuoDtlValColumn35.setModel("CUO_DTL.VAL");

		Column sctAdmUnitTaskQtyColumn36 = new Column();
		sctAdmUnitTaskQtyColumn36.setModel("SCT_ADM_UNIT.TASK_QTY");

		Column sctAdmUnitTaskValColumn37 = new Column();
		sctAdmUnitTaskValColumn37.setModel("SCT_ADM_UNIT.TASK_VAL");

		Column sctAdmUnitAlcdQtyColumn38 = new Column();
		sctAdmUnitAlcdQtyColumn38.setModel("SCT_ADM_UNIT.ALCD_QTY");

		Column sctAdmUnitAlcdValColumn39 = new Column();
		sctAdmUnitAlcdValColumn39.setModel("SCT_ADM_UNIT.ALCD_VAL");

		Column sctAdmUnitAllocQtyColumn40 = new Column();
		// Recomputes ALLOC_VAL when a detail line's ALLOC_QTY changes, but only in multi-warehouse
		// mode.
		sctAdmUnitAllocQtyColumn40.addColumnChangeListener(new OrderDetailDataSetAllocQtyColumnChangeListner());
		sctAdmUnitAllocQtyColumn40.setModel("SCT_ADM_UNIT.ALLOC_QTY");

		Column sctAdmUnitAllocValColumn41 = new Column();
		sctAdmUnitAllocValColumn41.setModel("SCT_ADM_UNIT.ALLOC_VAL");

		Column cuoDtlRemarksColumn42 = new Column();
		cuoDtlRemarksColumn42.setModel("CUO_DTL.REMARKS");

		// TASK_QTY_SUM and ALLOC_QTY_SUM drive the Finish rule when "meet all required" is
		// checked.
		Column productQtyColumn1 = new Column();
		productQtyColumn1.setModel("CUO_DTL.QTY");
		productQtyColumn1.setColumnName("TASK_QTY_SUM");
		productQtyColumn1.setAgg(new AggDescriptor(null, "TASK_QTY",
				new SumAggOperator()));
		productQtyColumn1.setCalcType(2);

		Column productValColumn2 = new Column();
		productValColumn2.setModel("CUO_DTL.VAL");
		productValColumn2.setColumnName("TASK_VAL_SUM");
		productValColumn2.setAgg(new AggDescriptor(null, "TASK_VAL",
				new SumAggOperator()));
		productValColumn2.setCalcType(2);

		Column productQtyColumn3 = new Column();
		productQtyColumn3.setModel("CUO_DTL.QTY");
		productQtyColumn3.setColumnName("ALLOC_QTY_SUM");
		productQtyColumn3.setAgg(new AggDescriptor(null, "ALLOC_QTY",
				new SumAggOperator()));
		productQtyColumn3.setCalcType(2);

		Column productValColumn4 = new Column();
		productValColumn4.setModel("CUO_DTL.VAL");
		productValColumn4.setColumnName("ALLOC_VAL_SUM");
		productValColumn4.setAgg(new AggDescriptor(null, "ALLOC_VAL",
				new SumAggOperator()));
		productValColumn4.setCalcType(2);

		orderDetailSet.setColumns(new Column[] { cuoDtlProdIdColumn,
				productProdCodeColumn, prodClsProdClsIdColumn,
				prodClsProdClsCodeColumn, prodClsProdNameColumn,
				prodClsSpecGrpIdColumn, prodClsQtyDigitColumn,
				productColorIdColumn, colorColorNameColumn, productSpecIdColumn,
				specSpecNumColumn, specSpecNameColumn, productEditionColumn,
				sysCodeDescEditionDescColumn, cuoDtlLineNumColumn,
				cuoDtlRowNumColumn, cuoDtlUnitPriceColumn31,
				cuoDtlDiscRateColumn32, cuoDtlFnlPriceColumn33,
				cuoDtlQtyColumn34, cuoDtlValColumn35,
				sctAdmUnitTaskQtyColumn36, sctAdmUnitTaskValColumn37,
				sctAdmUnitAlcdQtyColumn38, sctAdmUnitAlcdValColumn39,
				sctAdmUnitAllocQtyColumn40, sctAdmUnitAllocValColumn41,
				cuoDtlExProdCodeColumn,
				cuoDtlRemarksColumn42, productQtyColumn1, productValColumn2,
				productQtyColumn3, productValColumn4 });
		orderDetailSet.open();
		// Inserts and deletes are disabled so the number of detail lines stays fixed, and
		// swAllocSet copies them one for one.
		orderDetailSet.setEditable(false);
		orderDetailSet.setEnableDelete(false);
		orderDetailSet.setEnableInsert(false);

		swAllocSet = new StorageDataSet();

		// PROD_ID is hidden, but every locate between swAllocSet, orderDetailSet and
		// allocResultSet matches on it.
		Column sproCugrmnDtlPrdIdK20 = new Column();
		sproCugrmnDtlPrdIdK20.setVisible(0);
		sproCugrmnDtlPrdIdK20.setModel("PRODUCT.PROD_ID");

		Column productProdCodeColumn3 = new Column();
		productProdCodeColumn3.setModel("PRODUCT.PROD_CODE");
		productProdCodeColumn3.setEditable(false);

		Column prodClsProdClsIdColumn2 = new Column();
		prodClsProdClsIdColumn2.setVisible(0);
		prodClsProdClsIdColumn2.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsProdClsCodeColumn2 = new Column();
		prodClsProdClsCodeColumn2.setVisible(0);
		prodClsProdClsCodeColumn2.setModel("PROD_CLS.PROD_CLS_CODE");
		prodClsProdClsCodeColumn2.setEditable(false);

		Column prodClsProdNameColumn2 = new Column();
		prodClsProdNameColumn2.setModel("PROD_CLS.PROD_NAME");
		prodClsProdNameColumn2.setEditable(false);

		Column prodClsSpecGrpIdColumn2 = new Column();
		prodClsSpecGrpIdColumn2.setVisible(0);
		prodClsSpecGrpIdColumn2.setModel("PROD_CLS.SPEC_GRP_ID");

		Column prodClsQtyDigitColumn2 = new Column();
		prodClsQtyDigitColumn2.setVisible(0);
		prodClsQtyDigitColumn2.setModel("PROD_CLS.QTY_DIGIT");

		Column mProdClsColorClsIdColumn = new Column();
		mProdClsColorClsIdColumn.setVisible(0);
		mProdClsColorClsIdColumn.setModel("PRODUCT.COLOR_ID");

		Column mProdClsColorClsCodeColumn = new Column();
		mProdClsColorClsCodeColumn.setCalcType(3);
		mProdClsColorClsCodeColumn.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		mProdClsColorClsCodeColumn.setModel("COLOR.COLOR_CODE");
		mProdClsColorClsCodeColumn.setEditable(false);

		Column colorColorNameColumn3 = new Column();
		colorColorNameColumn3.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorColorNameColumn3.setModel("COLOR.COLOR_NAME");
		colorColorNameColumn3.setEditable(false);

		Column productEditionColumn2 = new Column();
		productEditionColumn2.setVisible(0);
		productEditionColumn2.setModel("PRODUCT.EDITION");

		Column sysCodeDescEditionDescColumn2 = new Column();
		sysCodeDescEditionDescColumn2.setPickList(new PickListDescriptor(
				editionSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		sysCodeDescEditionDescColumn2.setModel("SYS_CODE_DESC.EDITION_DESC");
		sysCodeDescEditionDescColumn2.setEditable(false);

		Column productSpecIdColumn2 = new Column();
		productSpecIdColumn2.setVisible(0);
		productSpecIdColumn2.setModel("PRODUCT.SPEC_ID");

		Column specSpecNumColumn2 = new Column();
		specSpecNumColumn2.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specSpecNumColumn2.setVisible(0);
		specSpecNumColumn2.setModel("SPEC.SPEC_NUM");
		specSpecNumColumn2.setEditable(false);

		Column specSpecNameColumn2 = new Column();
		specSpecNameColumn2.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));

		specSpecNameColumn2.setModel("SPEC.SPEC_NAME");
		specSpecNameColumn2.setEditable(false);

		// The stock columns are read-only to the user. Only refreshAllocation writes them, from
		// the stock service result.
		Column warehStockStkOnHandColumn10 = new Column();
		warehStockStkOnHandColumn10.setEditable(false);
		warehStockStkOnHandColumn10
				.setModel("B$WAREH_STK.STK_ON_HAND");

		Column warehStockQtyCmtdColumn11 = new Column();
		warehStockQtyCmtdColumn11.setEditable(false);
		warehStockQtyCmtdColumn11.setModel("B$WAREH_STK.QTY_CMTD");

		Column warehStockQtyAcblColumn12 = new Column();
		warehStockQtyAcblColumn12.setEditable(false);
		warehStockQtyAcblColumn12.setModel("B$WAREH_STK.QTY_ACBL");

		Column sctAdmUnitTaskQtyColumn1 = new Column();
		sctAdmUnitTaskQtyColumn1.setEditable(false);
		// After refreshAllocation this column holds the line's open quantity, not its full task.
		// The validators compare against orderDetailSet's TASK_QTY, not this one.
		sctAdmUnitTaskQtyColumn1.setModel("SCT_ADM_UNIT.TASK_QTY");

		Column sctAdmUnitTaskValColumn1 = new Column();
		sctAdmUnitTaskValColumn1.setEditable(false);
		sctAdmUnitTaskValColumn1.setModel("SCT_ADM_UNIT.TASK_VAL");

		// This listener validates each edit to the single-list quantity and mirrors the change
		// into orderDetailSet and allocResultSet.
		Column sctAdmUnitAllocQtyColumn1 = new Column();
		sctAdmUnitAllocQtyColumn1.setModel("SCT_ADM_UNIT.ALLOC_QTY");
		sctAdmUnitAllocQtyColumn1
				.addColumnChangeListener(new AllocDataSetAllocQtyColumnChangeListner());

		Column sctAdmUnitAllocValColumn1 = new Column();
		sctAdmUnitAllocValColumn1.setModel("SCT_ADM_UNIT.ALLOC_VAL");
		sctAdmUnitAllocValColumn1.setEditable(false);

		Column sctAdmUnitUnitPriceColumn = new Column();
		sctAdmUnitUnitPriceColumn.setModel("SCT_ADM_UNIT.UNIT_PRICE");
		sctAdmUnitUnitPriceColumn.setVisible(0);

		Column sctAdmUnitDiscRateColumn = new Column();
		sctAdmUnitDiscRateColumn.setModel("SCT_ADM_UNIT.DISC_RATE");
		sctAdmUnitDiscRateColumn.setVisible(0);

		Column sctAdmUnitFnlPriceColumn = new Column();
		sctAdmUnitFnlPriceColumn.setModel("SCT_ADM_UNIT.FNL_PRICE");
		sctAdmUnitFnlPriceColumn.setVisible(0);

		Column sctAdmUnitRemarksColumn = new Column();
		sctAdmUnitRemarksColumn.setModel("SCT_ADM_UNIT.REMARKS");

		// The sum of ALLOC_QTY over the list rows, that is, the amount taken from the warehouse
		// now shown.
		Column productQtyColumn2 = new Column();
		productQtyColumn2.setModel("CUO_DTL.QTY");
		productQtyColumn2.setColumnName("ALLOC_QTY_SUM");
		productQtyColumn2.setAgg(new AggDescriptor(null, "ALLOC_QTY",
				new SumAggOperator()));
		productQtyColumn2.setCalcType(2);

		swAllocSet.setColumns(new Column[] {
				sproCugrmnDtlPrdIdK20,
				productProdCodeColumn3,
				prodClsProdClsIdColumn2,
				prodClsProdClsCodeColumn2,
				prodClsSpecGrpIdColumn2,
				prodClsProdNameColumn2,
				prodClsQtyDigitColumn2,
				mProdClsColorClsIdColumn,
				mProdClsColorClsCodeColumn,
				colorColorNameColumn3,
				productEditionColumn2,
				sysCodeDescEditionDescColumn2,
				productSpecIdColumn2,
				specSpecNumColumn2,
				specSpecNameColumn2,
				sctAdmUnitFnlPriceColumn,
				warehStockStkOnHandColumn10,
				warehStockQtyCmtdColumn11,
				warehStockQtyAcblColumn12,

				sctAdmUnitTaskQtyColumn1,
				sctAdmUnitTaskValColumn1,
				sctAdmUnitAllocQtyColumn1,
				sctAdmUnitAllocValColumn1,
				sctAdmUnitUnitPriceColumn,
				sctAdmUnitDiscRateColumn,
				sctAdmUnitRemarksColumn,
				productQtyColumn2 });
		swAllocSet.open();
		swAllocSet.setEnableInsert(false);
		swAllocSet.setEnableDelete(false);

		// allocResultSet is not locked against inserts. Its rows are normally created by the list
		// validator when a warehouse first receives a quantity for a product.
		allocResultSet = new StorageDataSet();

		// AllocationWarehouseList
		// group begin: WarehouseStock
		Column warehStockWarehIdColumn = new Column();
		// The warehouse id, code and name are not part of swAllocSet. The list validator fills
		// them from warehSet's current row after copying the list row in.
		warehStockWarehIdColumn.setVisible(0);
		warehStockWarehIdColumn.setModel("WAREH_STK.WAREH_ID");

		Column warehWarehCodeColumn = new Column();
		warehWarehCodeColumn.setModel("WAREH.WAREH_CODE");

		Column warehWarehNameColumn = new Column();
		warehWarehNameColumn.setModel("WAREH.WAREH_NAME");

		// group end: WarehouseStock

		Column productProdIdColumn = new Column();
		productProdIdColumn.setVisible(0);
		productProdIdColumn.setModel("PRODUCT.PROD_ID");

		Column productProdCodeColumn2 = new Column();
		productProdCodeColumn2.setModel("PRODUCT.PROD_CODE");
		productProdCodeColumn2.setEditable(false);

		Column prodClsProdClsIdColumn3 = new Column();
		prodClsProdClsIdColumn3.setVisible(0);
		prodClsProdClsIdColumn3.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsProdClsCodeColumn3 = new Column();
		prodClsProdClsCodeColumn3.setVisible(0);
		prodClsProdClsCodeColumn3.setModel("PROD_CLS.PROD_CLS_CODE");
		prodClsProdClsCodeColumn3.setEditable(false);

		Column prodClsProdNameColumn3 = new Column();
		prodClsProdNameColumn3.setModel("PROD_CLS.PROD_NAME");
		prodClsProdNameColumn3.setEditable(false);

		Column prodClsSpecGrpIdColumn3 = new Column();
		prodClsSpecGrpIdColumn3.setVisible(0);
		prodClsSpecGrpIdColumn3.setModel("PROD_CLS.SPEC_GRP_ID");

		Column prodClsQtyDigitColumn3 = new Column();
		prodClsQtyDigitColumn3.setVisible(0);
		prodClsQtyDigitColumn3.setModel("PROD_CLS.QTY_DIGIT");

		Column mProdClsColorClsIdColumn2 = new Column();
		mProdClsColorClsIdColumn2.setVisible(0);
		mProdClsColorClsIdColumn2.setModel("PRODUCT.COLOR_ID");

		Column mProdClsColorClsCodeColumn2 = new Column();
		mProdClsColorClsCodeColumn2.setCalcType(3);
		mProdClsColorClsCodeColumn2.setPickList(new PickListDescriptor(
				colorSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		mProdClsColorClsCodeColumn2.setModel("COLOR.COLOR_CODE");
		mProdClsColorClsCodeColumn2.setEditable(false);

		Column colorColorNameColumn2 = new Column();
		colorColorNameColumn2.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorColorNameColumn2.setModel("COLOR.COLOR_NAME");
		colorColorNameColumn2.setEditable(false);

		Column productEditionColumn3 = new Column();
		productEditionColumn3.setVisible(0);
		productEditionColumn3.setModel("PRODUCT.EDITION");

		Column sysCodeDescEditionDescColumn3 = new Column();
		sysCodeDescEditionDescColumn3.setPickList(new PickListDescriptor(
				editionSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));
		sysCodeDescEditionDescColumn3.setModel("SYS_CODE_DESC.EDITION_DESC");
		sysCodeDescEditionDescColumn3.setEditable(false);

		Column productSpecIdColumn3 = new Column();
		productSpecIdColumn3.setVisible(0);
		productSpecIdColumn3.setModel("PRODUCT.SPEC_ID");

		Column specSpecNumColumn3 = new Column();
		specSpecNumColumn3.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specSpecNumColumn3.setVisible(0);
		specSpecNumColumn3.setModel("SPEC.SPEC_NUM");
		specSpecNumColumn3.setEditable(false);

		Column specSpecNameColumn3 = new Column();
		specSpecNameColumn3.setPickList(new PickListDescriptor(specSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specSpecNameColumn3.setModel("SPEC.SPEC_NAME");
		specSpecNameColumn3.setEditable(false);

		// group begin: WarehouseStock
		Column warehStockStkOnHandColumn = new Column();
		warehStockStkOnHandColumn.setEditable(false);
		warehStockStkOnHandColumn.setModel("B$WAREH_STK.STK_ON_HAND");

		// stockColumn1
		Column stockColumn1 = new Column();
		stockColumn1.setEditable(false);
		stockColumn1.setModel("B$WAREH_STK.QTY_CMTD");

		// stockColumn2
		Column stockColumn2 = new Column();
		stockColumn2.setEditable(false);
		// QTY_ACBL is kept in the result set because the general-table validator uses it as the
		// upper bound for edits made there.
		stockColumn2.setModel("B$WAREH_STK.QTY_ACBL");

		// group end: WarehouseStock

		Column cuoDtlQtyColumn6 = new Column();
		cuoDtlQtyColumn6.setEditable(false);
		cuoDtlQtyColumn6.setModel("SCT_ADM_UNIT.TASK_QTY");
		cuoDtlQtyColumn6.setVisible(0);

		Column sctAdmUnitTaskQtyColumn3 = new Column();
		sctAdmUnitTaskQtyColumn3.setEditable(false);
		sctAdmUnitTaskQtyColumn3.setModel("SCT_ADM_UNIT.TASK_VAL");
		sctAdmUnitTaskQtyColumn3.setVisible(0);

		// This listener validates edits made directly in the general table and mirrors them into
		// orderDetailSet and, for the current warehouse, into swAllocSet.
		Column allocQtyColumn7 = new Column();
		allocQtyColumn7.setModel("SCT_ADM_UNIT.ALLOC_QTY");
		allocQtyColumn7
				.addColumnChangeListener(new AllocResultDataSetAllocQtyColumnChangeListner());

		Column sctAdmUnitAllocValColumn4 = new Column();
		sctAdmUnitAllocValColumn4.setModel("SCT_ADM_UNIT.ALLOC_VAL");
		sctAdmUnitAllocValColumn4.setEditable(false);

		Column sctAdmUnitUnitPriceColumn1 = new Column();
		sctAdmUnitUnitPriceColumn1.setModel("SCT_ADM_UNIT.UNIT_PRICE");
		sctAdmUnitUnitPriceColumn1.setVisible(0);

		Column sctAdmUnitDiscRateColumn1 = new Column();
		sctAdmUnitDiscRateColumn1.setModel("SCT_ADM_UNIT.DISC_RATE");
		sctAdmUnitDiscRateColumn1.setVisible(0);

		Column sctAdmUnitFnlPriceColumn1 = new Column();
		sctAdmUnitFnlPriceColumn1.setModel("SCT_ADM_UNIT.FNL_PRICE");
		sctAdmUnitFnlPriceColumn1.setVisible(0);

		Column sctAdmUnitRemarksColumn1 = new Column();
		sctAdmUnitRemarksColumn1.setModel("SCT_ADM_UNIT.REMARKS");

		allocResultSet.setColumns(new Column[] { warehStockWarehIdColumn,

				warehWarehCodeColumn, warehWarehNameColumn,
				productProdIdColumn, productProdCodeColumn2,
				prodClsProdClsIdColumn3, prodClsProdClsCodeColumn3,
				prodClsSpecGrpIdColumn3, prodClsProdNameColumn3,
				prodClsQtyDigitColumn3, mProdClsColorClsIdColumn2,
				mProdClsColorClsCodeColumn2, colorColorNameColumn2,
				productEditionColumn3, sysCodeDescEditionDescColumn3,
				productSpecIdColumn3, specSpecNumColumn3, specSpecNameColumn3,
				sctAdmUnitUnitPriceColumn1, sctAdmUnitDiscRateColumn1,
				sctAdmUnitFnlPriceColumn1,
				stockColumn2,

				cuoDtlQtyColumn6, sctAdmUnitTaskQtyColumn3,
				allocQtyColumn7,

				sctAdmUnitAllocValColumn4, sctAdmUnitRemarksColumn1, });
		// The set is opened before the edit listener is added.
		allocResultSet.open();
		// The edit listener zeroes a row's quantity before it is deleted, so the totals in the
		// order detail set are rolled back.
		allocResultSet.addEditListener(new AllocResultDataSetEditListener());

		setTitle(resources.getString("SCATTERED_ORDER_ALLOCATING"));
		// Closing goes through internalFrameClosing, which can ask the user about unfinished work
		// before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);

		// topPanel group begin:
		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		getContentPane().add(topPanel, BorderLayout.NORTH);
		{
			// mainToolBar (JToolBar)
			{
				// JToolBar uses its name as the title of its window when it is floated, so the
				// toolbar gets a caption from DataModel.
				mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
						"TOOL_BAR"));
				topPanel.add(mainToolBar, BorderLayout.NORTH);
			}

			// infoPanel (JPanel)
			{
				infoPanel = new JPanel();
				infoPanel.setBorder(new TitledBorder(null, resources
						.getString("SYNOPSIS"),
						javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				GridBagLayout infoPanelLayout = new GridBagLayout();
				// Columns of width 5 separate four label and field pairs. Labels sit in columns 1,
				// 4, 7 and 10, and fields sit in the column just after each label.
				infoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5,
						0, 0, 5, 0, 0, 5 };
				// Rows 0, 2 and 4 hold controls, and rows 1, 3 and 5 are 5-pixel gaps.
				infoPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
				infoPanel.setLayout(infoPanelLayout);
				topPanel.add(infoPanel);
				{
					// docTypeLabel (JLabel)
					docTypeLabel = new JLabel();
					docTypeLabel.setText(DataModel.getDefault().getLabel(
							"DOC.DOC_TYPE"));
					infoPanel.add(docTypeLabel, new GridBagConstraints(1, 0, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// docTypeCombo (JdbComboBox)
					docTypeCombo = new JdbComboBox();
					docTypeCombo.setDataSet(orderHeaderSet);
					docTypeCombo.setColumnName("DOC_TYPE_DESC");
					// The prototype value of five 'A' characters sets the combo's preferred width
					// instead of the widest description.
					docTypeCombo.setPrototypeDisplayValue(StringUtilities
							.stringOfChar('A', 5));
					// Disabled because the header is display-only. The combo shows DOC_TYPE_DESC
					// as found through docTypeSet.
					docTypeCombo.setEnabled(false);
					infoPanel.add(docTypeCombo, new GridBagConstraints(2, 0, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// docNumLabel (JLabel)
					docNumLabel = new JLabel();
					docNumLabel.setText(DataModel.getDefault().getLabel(
							"DOC.DOC_NUM"));
					infoPanel.add(docNumLabel, new GridBagConstraints(4, 0, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// docNumField (JdbTextField)
					docNumField = new JdbTextField();
					docNumField.setDataSet(orderHeaderSet);
					docNumField.setColumnName("DOC_NUM");
					docNumField.setEditable(false);
					infoPanel.add(docNumField, new GridBagConstraints(5, 0, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				

				{
					// shopNameLabel (JLabel)
					shopNameLabel = new JLabel();
					shopNameLabel.setText(DataModel.getDefault().getLabel(
							"SHOP.SHOP_NAME"));
					infoPanel.add(shopNameLabel, new GridBagConstraints(7, 0, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// shopNameField (JdbTextField)
					shopNameField = new JdbTextField();
					shopNameField.setDataSet(orderHeaderSet);
					shopNameField.setColumnName("SHOP_NAME");
					shopNameField.setEditable(false);
					infoPanel.add(shopNameField, new GridBagConstraints(8, 0, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// rccNameLabel (JLabel)
					rccNameLabel = new JLabel();
					rccNameLabel.setText(DataModel.getDefault().getLabel(
							"RCC.RCC_NAME"));
					infoPanel.add(rccNameLabel, new GridBagConstraints(10, 0, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// rccNameCombo (JdbComboBox)
					rccNameCombo = new JdbComboBox();
					rccNameCombo.setDataSet(orderHeaderSet);
					rccNameCombo.setColumnName("RCC_NAME");
					rccNameCombo.setEnabled(false);
					infoPanel.add(rccNameCombo, new GridBagConstraints(11, 0, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// custNumLabel (JLabel)
					custNumLabel = new JLabel();
					custNumLabel.setText(DataModel.getDefault().getLabel(
							"CUST.CUST_NUM"));
					infoPanel.add(custNumLabel, new GridBagConstraints(1, 2, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// custNumField (JdbTextField)
					custNumField = new JdbTextField();
					custNumField.setDataSet(orderHeaderSet);
					custNumField.setColumnName("CUST_NUM");
					custNumField.setEditable(false);
					infoPanel.add(custNumField, new GridBagConstraints(2, 2, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// custNameLabel (JLabel)
					custNameLabel = new JLabel();
					custNameLabel.setText(DataModel.getDefault().getLabel(
							"CUST.CUST_NAME"));
					infoPanel.add(custNameLabel, new GridBagConstraints(4, 2, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// custNameField (JdbTextField)
					custNameField = new JdbTextField();
					custNameField.setDataSet(orderHeaderSet);
					custNameField.setColumnName("CUST_NAME");
					custNameField.setEditable(false);
					infoPanel.add(custNameField, new GridBagConstraints(5, 2, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// custPvnLabel (JLabel)
					custPvnLabel = new JLabel();
					custPvnLabel.setText(DataModel.getDefault().getLabel(
							"CUO.CUST_PVN"));
					infoPanel.add(custPvnLabel, new GridBagConstraints(7, 2, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// custPvnField (JdbTextField)
					custPvnField = new JdbTextField();
					custPvnField.setDataSet(orderHeaderSet);
					custPvnField.setColumnName("CUST_PVN");
					custPvnField.setEditable(false);
					infoPanel.add(custPvnField, new GridBagConstraints(8, 2, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// custCtyLabel (JLabel)
					custCtyLabel = new JLabel();
					custCtyLabel.setText(DataModel.getDefault().getLabel(
							"CUO.CUST_CTY"));
					infoPanel.add(custCtyLabel, new GridBagConstraints(10, 2, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// custCtyField (JdbTextField)
					custCtyField = new JdbTextField();
					custCtyField.setDataSet(orderHeaderSet);
					custCtyField.setColumnName("CUST_CTY");
					custCtyField.setEditable(false);
					infoPanel.add(custCtyField, new GridBagConstraints(11, 2, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// custDistLabel (JLabel)
					custDistLabel = new JLabel();
					custDistLabel.setText(DataModel.getDefault().getLabel(
							"CUO.CUST_DIST"));
					infoPanel.add(custDistLabel, new GridBagConstraints(1, 4, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// custDistField (JdbTextField)
					custDistField = new JdbTextField();
					custDistField.setDataSet(orderHeaderSet);
					custDistField.setColumnName("CUST_DIST");
					custDistField.setEditable(false);
					infoPanel.add(custDistField, new GridBagConstraints(2, 4, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// custAddrLabel (JLabel)
					custAddrLabel = new JLabel();
					custAddrLabel.setText(DataModel.getDefault().getLabel(
							"CUO.CUST_ADDR"));
					infoPanel.add(custAddrLabel, new GridBagConstraints(4, 4, 1,
							1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
							0, 0));

					// custAddrField (JdbTextField)
					custAddrField = new JdbTextField();
					custAddrField.setDataSet(orderHeaderSet);
					custAddrField.setColumnName("CUST_ADDR");
					custAddrField.setEditable(false);
					// The address field spans seven grid columns, from column 5 through column 11,
					// so it runs to the right edge of the other fields.
					infoPanel.add(custAddrField, new GridBagConstraints(5, 4, 7,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
			}

			{
				closeButton = new JButton();
				closeButton.setAction(closeAction);
				// The text is cleared after setAction so the toolbar button shows only the
				// action's icon. The caption stays available as the tooltip from
				// SHORT_DESCRIPTION.
				closeButton.setText("");
				mainToolBar.add(closeButton);

                mainToolBar.addSeparator();
				passButton = new JButton();
				passButton.setAction(passAction);
				passButton.setText("");
				mainToolBar.add(passButton);
				
				finishButton = new JButton();
				finishButton.setAction(finishAction);
				finishButton.setText("");
				mainToolBar.add(finishButton);
				mainToolBar.addSeparator();
				// The check box must follow the separator added just above, because the open hook
				// hides the component at the index just before the check box together with the
				// check box itself.
				byrMsgCheck = new JCheckBox();
				byrMsgCheck.setText(DataModel.getDefault().getCaption(
						"CUO.BYR_MSG"));
				byrMsgCheck.addItemListener(new ShowByByrMsgCheckItemListener());
				mainToolBar.add(byrMsgCheck);
			}

            // An empty panel placed in the toolbar as a filler before the mode controls.
            JPanel sepPanel = new JPanel();
            mainToolBar.add(sepPanel);
            
			{
				modeLabel = new JLabel();
				modeLabel.setText(DataModel.getDefault().getLabel("MODE"));
				mainToolBar.add(modeLabel);

				// modeGroup (ButtonGroup)
				{
					modeGroup = new ButtonGroup();
				}

				// swModeRadio (JRadioButton)
				{
					swModeRadio = new JRadioButton();
					// Selected before its listener is attached, so this first selection does not
					// run the mode switch.
					swModeRadio.setSelected(true);
					swModeRadio.addItemListener(new SwModeRadioItemListner());
					swModeRadio.setText(resources
							.getString("SINGLE_WAREH_MODE"));
					mainToolBar.add(swModeRadio);
					modeGroup.add(swModeRadio);
				}

				// mwModeRadio (JRadioButton)
				{
					mwModeRadio = new JRadioButton();
					mwModeRadio.setText(resources
							.getString("MULTIPLE_WAREH_MODE"));
					mwModeRadio.addItemListener(new MwModeRadioItemListner());
					mainToolBar.add(mwModeRadio);
					modeGroup.add(mwModeRadio);
				}
			}

			mainToolBar.addSeparator();
			{
				meetAllRequiredCheck = new JCheckBox();
				meetAllRequiredCheck.setText(resources
						.getString("MEET_ALL_REQUIRED"));
				meetAllRequiredCheck
						.addItemListener(new MeetAllRequiredCheckItemListener());
				mainToolBar.add(meetAllRequiredCheck);
			}

		}
		// topPanel group end:

		// splitPane (JSplitPane)
		{
			splitPane = new JSplitPane();
			splitPane.setOneTouchExpandable(true);
			splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			// With a resize weight of 0.2, the warehouse list gets a fifth of any extra width and
			// the allocation card gets the rest.
			splitPane.setResizeWeight(0.2);
			getContentPane().add(splitPane, BorderLayout.CENTER);
		}

		// warehListPanel (JPanel)
		{
			warehListPanel = new JPanel();
			warehListPanel.setLayout(new BorderLayout());
			warehListPanel.setBorder(new TitledBorder(null, MessageFormat
					.format(DataModel.getDefault().getCaption("LIST_OF"),
							DataModel.getDefault().getCaption("WAREH")),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			splitPane.setLeftComponent(warehListPanel);

			// warehScrollPane-left
			{
				warehScrollPane = new TableScrollPane();
				warehListPanel.add(warehScrollPane);

				// warehTable (JdbTable)
				{
					warehTable = new JdbTable();
					warehTable.setName("warehTable");
					warehTable.setDataSet(warehSet);
					// The table is read-only. Clicking a row only moves warehSet's cursor, which
					// triggers the rebuild.
					warehTable.setEditable(false);
					// Sizes are given in multiples of the row height, 10 wide by 15 high, so
					// pack() sizes the frame from font metrics.
					warehScrollPane
							.setPreferredSize(new Dimension(warehTable
									.getRowHeight() * 10, warehTable
									.getRowHeight() * 15));
					warehScrollPane.setViewportView(warehTable);
				}
			}
		}

		// cardPanel (JPanel)
		{
			cardPanel = new JPanel();
			splitPane.setRightComponent(cardPanel);
			// Cards are keyed by each panel's component name, and the mode listeners pass that
			// name to cardLayout.show.
			cardLayout = new CardLayout();
			cardPanel.setLayout(cardLayout);

			// swModeAllocPanel (JPanel)
			{
				swModeAllocPanel = new JPanel();
				swModeAllocPanel.setBorder(new TitledBorder(null, resources
						.getString("ALLOCATING_LISTL"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				swModeAllocPanel.setLayout(new BorderLayout());
				swModeAllocPanel.setName("swModeAllocPanel");
				cardPanel.add(swModeAllocPanel, swModeAllocPanel.getName());

				// swAllocToolBar (JToolBar)
				{
					swAllocToolBar = new JToolBar(MessageFormat.format(
							DataModel.getDefault().getCaption("TOOL_BAR_OF"),
							DataModel.getDefault().getCaption("ALLOCATING")));
					swModeAllocPanel.add(swAllocToolBar, BorderLayout.NORTH);

					swRefreshButton = new JButton();
					swRefreshButton.setAction(swRefreshAction);
					swRefreshButton.setText("");
					swAllocToolBar.add(swRefreshButton);
					swAllocToolBar.addSeparator();
					swAllocButton = new JButton();
					swAllocButton.setAction(swAllocAction);
					swAllocButton.setText("");
					swAllocToolBar.add(swAllocButton);
					swAllocToolBar.addSeparator();
					swClearButton = new JButton();
					swClearButton.setAction(swClearAction);
					swClearButton.setText("");
					swAllocToolBar.add(swClearButton);
					swToolBarFiller = new JPanel();
					swAllocToolBar.add(swToolBarFiller);
					swMatchLabel = new JLabel();
					swMatchLabel.setText(DataModel.getDefault().getLabel(
							"MATCH"));
					swAllocToolBar.add(swMatchLabel);
					swMatchResultLabel = new JLabel();
					// The match label starts at the NONE text until the first refresh writes the
					// real coverage.
					swMatchResultLabel.setText(resources.getString("NONE"));
					swAllocToolBar.add(swMatchResultLabel);
				}
				swModeAllocScroll = new TableScrollPane();
				swModeAllocPanel.add(swModeAllocScroll);

				// swModeAllocTable (JdbTable)
				{
					swModeAllocTable = new JdbTable();
					swModeAllocTable.setName("swModeAllocTable");
					// Bound at build time because single-warehouse mode is the default.
					swModeAllocTable.setDataSet(swAllocSet);
					swModeAllocScroll
							.setPreferredSize(new Dimension(swModeAllocTable
									.getRowHeight() * 30, swModeAllocTable
									.getRowHeight() * 10));
					swModeAllocScroll.setViewportView(swModeAllocTable);
				}
			}

			// mwModeAllocPanel (JPanel)
			{
				mwModeAllocPanel = new JPanel();
				mwModeAllocPanel.setLayout(new BorderLayout());
				mwModeAllocPanel.setName("mwModeAllocPanel");
				// Starts hidden; the mode radio listeners switch the CardLayout card.
				mwModeAllocPanel.setVisible(false);
				cardPanel.add(mwModeAllocPanel, mwModeAllocPanel.getName());

				// orderDetailPanel (JPanel)
				{
					orderDetailPanel = new JPanel();
					orderDetailPanel.setBorder(new TitledBorder(null, resources
							.getString("ORDER_DETAIL"),
							TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION, null, null));
					orderDetailPanel.setLayout(new BorderLayout());
					mwModeAllocPanel.add(orderDetailPanel, BorderLayout.NORTH);

					orderDetailScroll = new TableScrollPane();
					orderDetailPanel.add(orderDetailScroll);

					// orderDetailTable (JdbTable)
					{
						orderDetailTable = new JdbTable();
						orderDetailTable.setName("mdModeAllocOrderDetailTable");
						// In multi-warehouse mode this table shows each line's running ALLOC_QTY
						// over all warehouses, next to the per-warehouse list below.
						orderDetailTable.setDataSet(orderDetailSet);
						orderDetailScroll
								.setPreferredSize(new Dimension(orderDetailTable
										.getRowHeight() * 30, orderDetailTable
										.getRowHeight() * 5));
						orderDetailScroll.setViewportView(orderDetailTable);
					}
				}

				// tabbedPane (JTabbedPane)
				{
					tabbedPane = new JTabbedPane();
					mwModeAllocPanel.add(tabbedPane, BorderLayout.CENTER);

					// basicInfoPanel
					{
						basicInfoPanel = new JPanel();
						basicInfoPanel.setLayout(new BorderLayout());
						tabbedPane.addTab(MessageFormat.format(
								DataModel.getDefault().getCaption("INFO_OF"),
								DataModel.getDefault().getCaption("BASIC")),
								null, basicInfoPanel, null);

						// mwAllocToolBar (JToolBar)
						{
							mwAllocToolBar = new JToolBar(MessageFormat.format(
									DataModel.getDefault().getCaption(
											"TOOL_BAR_OF"), DataModel
											.getDefault().getCaption(
													"ALLOCATING")));
							basicInfoPanel.add(mwAllocToolBar,
									BorderLayout.NORTH);
							mwRefreshButton = new JButton();
							mwRefreshButton.setAction(mwRefreshAction);
							mwRefreshButton.setText("");
							mwAllocToolBar.add(mwRefreshButton);

							mwAllocToolBar.addSeparator();

							mwAllocButton = new JButton();
							mwAllocButton.setAction(mwAllocAction);
							mwAllocButton.setText("");
							mwAllocToolBar.add(mwAllocButton);

							mwAllocToolBar.addSeparator();
							mwClearButton = new JButton();
							mwClearButton.setAction(mwClearAction);
							mwClearButton.setText("");
							mwAllocToolBar.add(mwClearButton);
							mwToolBarFiller = new JPanel();
							mwAllocToolBar.add(mwToolBarFiller);
							mwMatchLabel = new JLabel();
							mwMatchLabel.setText(DataModel.getDefault()
									.getLabel("MATCH"));
							mwAllocToolBar.add(mwMatchLabel);

							mwMatchResultLabel = new JLabel();
							mwMatchResultLabel.setText(resources
									.getString("NONE"));
							mwAllocToolBar.add(mwMatchResultLabel);
						}
						// segmentScroll (TableScrollPane)
						{
							segmentScroll = new TableScrollPane();
							basicInfoPanel.add(segmentScroll);

							// segmentTable (JdbTable)
							{
								// Created without a data set; swAllocSet is attached only when
								// multi-warehouse mode is selected.
								segmentTable = new JdbTable();
								segmentTable.setName("mwModeAllocSegmentTable");
								segmentScroll
										.setPreferredSize(new Dimension(
												segmentTable.getRowHeight() * 30,
												segmentTable.getRowHeight() * 10));
								segmentScroll.setViewportView(segmentTable);
							}
						}
					}

					// generalTablePanel
					{
						generalTablePanel = new JPanel();
						generalTablePanel.setLayout(new BorderLayout());
						tabbedPane.addTab(resources.getString("ALLOC_GENERAL_TABLE"), null,
								generalTablePanel, null);

						// fullToolBar (JToolBar)
						{
							fullToolBar = new JToolBar(MessageFormat.format(
									DataModel.getDefault().getCaption(
											"TOOL_BAR_OF"), DataModel
											.getDefault().getCaption(
													"ALLOCATING")));
							generalTablePanel.add(fullToolBar,
									BorderLayout.NORTH);

							fullDeleteButton = new JButton();
							fullDeleteButton.setAction(mwFullDeleteAction);
							fullDeleteButton.setText("");
							fullToolBar.add(fullDeleteButton);
							fullClearButton = new JButton();
							fullClearButton.setAction(mwFullClearAction);
							fullClearButton.setText("");
							fullToolBar.add(fullClearButton);
						}

						fullScroll = new TableScrollPane();
						generalTablePanel.add(fullScroll);

						// fullTable (JdbTable)
						{
							fullTable = new JdbTable();
							fullTable.setName("mdModeAllocFullTable");
							// Edits typed here go through
							// AllocResultDataSetAllocQtyColumnChangeListner. MwFullDeleteAction
							// reads this table's selection.
							fullTable.setDataSet(allocResultSet);
							fullScroll.setPreferredSize(new Dimension(fullTable
									.getRowHeight() * 30, fullTable
									.getRowHeight() * 10));
							fullScroll.setViewportView(fullTable);
						}
					}
				}
			}
		}

		// southPanel (JPanel)
		{
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			getContentPane().add(southPanel, BorderLayout.SOUTH);

			// statusPanel (JPanel)
			{
				statusPanel = new JPanel();
				GridBagLayout statusPanelLayout = new GridBagLayout();
				statusPanel.setLayout(statusPanelLayout);
				southPanel.add(statusPanel, BorderLayout.CENTER);
				{
					// taskQtyLabel (JLabel)
					taskQtyLabel = new JLabel();
					taskQtyLabel.setText(MessageFormat.format(
							DataModel.getDefault().getLabel("QTY_OF"),
							DataModel.getDefault().getCaption("TASK")));
					statusPanel.add(taskQtyLabel, new GridBagConstraints(0, 0,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 0),
							0, 0));

					// taskQtySumLabel (JdbLabel)
					taskQtySumLabel = new JdbLabel();
					// Shows the TASK_QTY_SUM aggregate of orderDetailSet, the order's total task.
					taskQtySumLabel.setDataSet(orderDetailSet);
					taskQtySumLabel.setColumnName("TASK_QTY_SUM");
					statusPanel.add(taskQtySumLabel, new GridBagConstraints(1,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0,
							0));

					// qtyCmtdLabel (JLabel)
					qtyCmtdLabel = new JLabel();
					qtyCmtdLabel.setText(MessageFormat.format(
							DataModel.getDefault().getLabel("QTY_OF"),
									DataModel.getDefault().getCaption("B_QTY_CMTD")));
					statusPanel.add(qtyCmtdLabel, new GridBagConstraints(2, 0,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 0),
							0, 0));

					// allocQtySumLabel (JdbLabel)
					allocQtySumLabel = new JdbLabel();
					allocQtySumLabel.setDataSet(orderDetailSet);
					allocQtySumLabel.setColumnName("ALLOC_QTY_SUM");
					// Shows "0" until the bound aggregate has data.
					allocQtySumLabel.setText("0");
					statusPanel.add(allocQtySumLabel, new GridBagConstraints(3,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0,
							0));

					// sumPanel (JPanel)
					sumPanel = new JPanel();
					sumPanel.setLayout(new FlowLayout());
					statusPanel.add(sumPanel, new GridBagConstraints(4, 0, 1,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					// leftPanel (JPanel)
					{
						leftPanel = new JPanel();
						// The worker receives leftPanel in attachDesktop when the frame opens.
						southPanel.add(leftPanel, BorderLayout.WEST);
						leftPanel.setLayout(new FlowLayout(FlowLayout.CENTER,
								5, 5));
					}

					// byrMsgPanel (JPanel)
					{
						byrMsgPanel = new JPanel();
						southPanel.add(byrMsgPanel, BorderLayout.NORTH);
						byrMsgPanel.setName("byrMsgPanel");
						GridBagLayout bagLayout8 = new GridBagLayout();
						byrMsgPanel.setLayout(bagLayout8);
						byrMsgPanel.setBorder(new TitledBorder(null, DataModel
								.getDefault().getCaption("CUO.BYR_MSG"),
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, null, null));
						{
							// byrMsgField (JdbTextField)
							byrMsgField = new JdbTextField();
							byrMsgField
									.setBorder(new EmptyBorder(0, 0, 0, 0));
							byrMsgField.setEditable(false);
							// Shows the header's BYR_MSG, read-only and without a border.
							byrMsgField.setColumnName("BYR_MSG");
							byrMsgField.setDataSet(orderHeaderSet);
							byrMsgPanel.add(byrMsgField,
									new GridBagConstraints(0, 0, 1, 1, 1.0,
											0.0, GridBagConstraints.CENTER,
											GridBagConstraints.HORIZONTAL,
											new Insets(0, 5, 5, 5), 0, 0));
						}
						// The buyer message panel is shown only when the buyer message check box
						// is selected.
						if (!Beans.isDesignTime()) {
							byrMsgPanel.setVisible(false);
						}
					}
				}
				// southPanel group end:
			}
			// Both actions stay disabled until updateButtonStates runs after the data has loaded.
			finishAction.setEnabled(false);
			passAction.setEnabled(false);
		}
	}

	/**
	 * Runs on the hook thread after the worker returns. The lookup sets are loaded in the same
	 * order fetchLookupData put them in the array.
	 */
	private void loadFromResult(Object result) {
		Object[] results = (Object[]) result;

		// Each lookup set is refilled from its record set, and from then on the pick list columns
		// resolve names through it.
		DataSetHelper.loadFromRecordSet(docTypeSet, (RecordSet) results[0]);
		DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) results[1]);
		DataSetHelper.loadFromRecordSet(editionSet, (RecordSet) results[2]);
		DataSetHelper.loadFromRecordSet(specSet, (RecordSet) results[3]);
		DataSetHelper.loadFromRecordSet(rccSet, (RecordSet) results[4]);
		
		// uiParameter is a semicolon-separated list of KEY=VALUE pairs, for example
		// "WAREH_MODE=M;MEET_ALL_REQD=...". WAREH_MODE S or M selects the mode through doClick, so
		// the mode listeners run just as they would for a user click.
		for (String pairStr : uiParameter.split(";")) {
			// Each entry is split on every "=": pair[0] is the key and pair[1] the text up to the
			// next "=". An entry with no "=" has one element and is skipped.
			String[] pair = pairStr.split("=");
			if (pair.length < 2)
				continue;

			if (pair[0].equals("WAREH_MODE")) {
				if (pair[1].equals("S")) {
					swModeRadio.doClick();
				} else if (pair[1].equals("M")) {
					mwModeRadio.doClick();
				}
			} else if (pair[0].equals("MEET_ALL_REQD")) {
				// setSelected fires the check box's item listener when the state changes, which
				// runs updateButtonStates.
				meetAllRequiredCheck.setSelected(BoolStr.getBoolean(pair[1]));
			}
		}

		// With only one warehouse available, multi-warehouse mode makes no sense. Single mode is
		// forced and the other radio is disabled.
		if (warehSet.rowCount() == 1) {
			// rowCount is read after the hook has loaded warehSet, which is why the hook calls
			// this method after the three data set loads.
			if (!swModeRadio.isSelected()) {
				swModeRadio.doClick();
			}
			mwModeRadio.setEnabled(false);
		}
	}

	/**
	 * Called on the worker thread. It also stores uiParameter and stockWarehOnly, which
	 * loadFromResult and work() read later.
	 */
	private Object fetchLookupData() throws Exception {
		Object[] results = null;
		// The array order is fixed: doc types, colours, editions, specs, then the retail circle
		// set; loadFromResult reads them by these indexes.
		results = new Object[5];

		// ---------------------------LookupData-------------------------
		results[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
		results[1] = ColorHelper.getRecordSet();
		results[2] = SysCodeHelper.getRecordSet("EDITION");
		results[3] = SpecHelper.getRecordSet();
		results[4] = RetailCircleHelper.getJoinedRecordSet();
		// ---------------------------Parameter-------------------------
		uiParameter = SysParameterHelper.getValue("UI_SCATTERED_ORDER_ALLOCATING");
		stockWarehOnly = BoolStr.getBoolean(SysParameterHelper.getValue("SCATTERED_ORDER_ADMEASURE_IN_STOCK_WAREHOUSE_ONLY"));
		return results;
	}

	/**
	 * Recomputes which actions are enabled. Off the event dispatch thread it returns without doing
	 * anything, so calls from worker code have no effect.
	 */
	private void updateButtonStates() {
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}

		// Finish rule. Without "meet all required", any allocation row enables Finish. With it,
		// the order's total task must be non-zero and fully allocated. For example, a TASK_QTY_SUM
		// of 12 needs an ALLOC_QTY_SUM of exactly 12.
		finishAction
				.setEnabled((!meetAllRequiredCheck.isSelected() && allocResultSet
						.rowCount() > 0)
						|| (meetAllRequiredCheck.isSelected()
								&& orderDetailSet.getBigDecimal("TASK_QTY_SUM")
										.compareTo(BigDecimal.ZERO) != 0 && orderDetailSet
								.getBigDecimal("TASK_QTY_SUM").compareTo(
										orderDetailSet
												.getBigDecimal("ALLOC_QTY_SUM")) == 0));

		// Pass is offered only in single-warehouse mode, when the selected warehouse covers every
		// line.
		passAction.setEnabled(swModeRadio.isSelected() && warehSet.getString("STATUS").equals(SatisfiedStatus.ALL.toString()));
		
		// The clear buttons need at least one row with a positive allocation total in the current
		// list.
		if (mwModeRadio.isSelected()) {
			// Here !isEmpty() and rowCount() > 0 both test for rows before ALLOC_QTY_SUM is read.
			mwClearAction.setEnabled(!swAllocSet.isEmpty()
					&& swAllocSet.rowCount() > 0
					&& swAllocSet.getBigDecimal("ALLOC_QTY_SUM").compareTo(
							BigDecimal.ZERO) > 0);
			// The general-table actions need only some result row in any warehouse, not a row for
			// the warehouse now shown.
			mwFullClearAction.setEnabled(allocResultSet.rowCount() > 0);
			mwFullDeleteAction.setEnabled(allocResultSet.rowCount() > 0);
		} else {
			// In single mode only swClearAction is updated; the multi-warehouse actions keep their
			// previous state, since their buttons are on the hidden card.
			swClearAction.setEnabled(!swAllocSet.isEmpty()
					&& swAllocSet.rowCount() > 0
					&& swAllocSet.getBigDecimal("ALLOC_QTY_SUM").compareTo(
							BigDecimal.ZERO) > 0);
		}
	}

	/**
	 * How well a warehouse's available stock covers the order, as computed in refreshAllocation.
	 */
	private enum SatisfiedStatus {
		/**
		 * Each constant's toString is both the resource key for the match labels and the text
		 * stored in warehSet.STATUS, so renaming a constant needs matching resource entries.
		 */
		NONE, PARTIAL, ALL;
	}

	// Listeners

	private class WarehouseDataSetNavigationListener implements
			NavigationListener {
		/**
		 * In single-warehouse mode, allocations belong to one warehouse only. Moving to another
		 * warehouse therefore discards the result rows and the detail ALLOC_QTY values before the
		 * list is rebuilt. clearing keeps the listeners from re-checking these zeroing writes.
		 */
		public void navigated(NavigationEvent nevent) {
			if (swModeRadio.isSelected() && !allocResultSet.isEmpty()
					&& allocResultSet.rowCount() > 0) {
				try {
					clearing = true;
					// With clearing set, the edit listener does not zero each row before it is
					// deleted, so the loop below resets the detail totals directly.
					allocResultSet.deleteAllRows();
					selectedWarehIds.clear();

					for (orderDetailSet.first(); orderDetailSet.inBounds(); orderDetailSet
							.next()) {
						orderDetailSet.setBigDecimal("ALLOC_QTY",
								BigDecimal.ZERO);
					}
				} finally {
					clearing = false;
				}
			}
			// Called in both modes. In multi-warehouse mode nothing is cleared, and the rebuilt
			// list shows again the quantities held in allocResultSet for the new warehouse.
			refreshAllocation();
		}
	}

	/**
	 * Attached to orderDetailSet's ALLOC_QTY column in jbInit, so it runs on each ALLOC_QTY write
	 * made by the validators and the clear loops. VAL and QTY come from the same detail row being
	 * changed.
	 */
	private class OrderDetailDataSetAllocQtyColumnChangeListner extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// The mode switch's zeroing loops run under suppressListeners, so ALLOC_VAL is not
			// recomputed for those writes.
			if (suppressListeners || swModeRadio.isSelected()) {
				return;
			}

			// ALLOC_VAL is the quantity times the line's unit value, which is rounded to 2 places
			// first. For example, VAL 100 and QTY 3 give 33.33, and an allocation of 2 gives
			// 66.66. A zero or null quantity stores a null value.
			if (!newValue.isNull()
					&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
				dataSet.setBigDecimal(
						"ALLOC_VAL",
						newValue.getBigDecimal().multiply(
								dataSet.getBigDecimal("VAL").divide(dataSet.getBigDecimal("QTY"), 2, java.math.BigDecimal.ROUND_HALF_UP)));
			} else {
				dataSet.setAssignedNull("ALLOC_VAL");
			}
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Disposes the windows of any toolbar that is floating rather than in its recorded
			// parent.
			for (JToolBar toolBar : toolBarParents.keySet()) {
				// The check is by identity: a docked toolbar still has its recorded parent, while
				// a floated one sits in another container.
				if (toolBar.getParent() != toolBarParents.get(toolBar)) {
					// For a floated toolbar, the top-level ancestor is the window that holds it.
					// That window is disposed so it does not outlive the frame.
					Container topLevelAnces = toolBar.getTopLevelAncestor();
					if (topLevelAnces instanceof Window) {
						((Window) topLevelAnces).dispose();
					}
				}
			}

			// Undoes the registration made in bindParent.
			frameList.remove(ScatteredOrderAllocatingFrame.this);
			// The list under parentKey must still exist in the shared registry, because get(...)
			// is used without a null check.
			frameRegistry.get(parentKey).remove(parentId);
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// Events with no source are ignored without closing.
			if (e.getSource() == null) {
				return;
			}

			// Asks the user only when Finish is possible. suppressListeners is set by
			// FinishAction's own close, so the frame closes without the prompt after a successful
			// finish.
			if (!suppressListeners && finishAction.isEnabled()) {
				switch (JOptionPane.showConfirmDialog(
						ScatteredOrderAllocatingFrame.this, resources
								.getString("MSG_EXIT_WITHOUT_FINISH_PROMPT"),
						getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE)) {
				// YES starts the finish; the frame closes from that action's hook once the server
				// call returns.
				case JOptionPane.YES_OPTION:
					// FinishAction returns without closing if a job is running or there is nothing
					// to submit, so in those cases the frame stays open after YES.
					finishAction.actionPerformed(new ActionEvent(finishAction,
							0, (String) finishAction
									.getValue(Action.ACTION_COMMAND_KEY)));
					break;
				case JOptionPane.NO_OPTION:
					// interrupt stops a running job before dispose. JInternalFrame.dispose then
					// fires internalFrameClosed, which does the cleanup.
					wireWorker.interrupt();
					dispose();

					break;
				case JOptionPane.CANCEL_OPTION:
					break;
				// A dialog closed without a choice is treated like CANCEL.
				default:
					break;
				}
			} else {
				// The frame closes without a prompt when Finish is not possible or when
				// FinishAction's own hook triggered the close.
				wireWorker.interrupt();
				dispose();
			}
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Loads lookups, the task and the warehouse list in the background, then fills the
			// data sets in the hook. Any failure in the worker, the hook, the corrector or the
			// resumer closes the frame.
			wireWorker.attachDesktop(getTitle(), 3,
					leftPanel, new Component[] { splitPane });

			wireWorker.setWorker(new WireWorker.Worker() {
				// Runs off the event thread; it only fetches data and edits record sets, and the
				// Swing work is left to the hook.
				public Object work() throws Throwable {

					// Lookups and parameters are fetched first, so stockWarehOnly is set before
					// the filter further down reads it.
					Object fetchResult = fetchLookupData();

					VariantHolder vHolder = new VariantHolder();
					VariantHolder errMsg = new VariantHolder();

					ScatteredOrderAdmeasure sproAdmUnit = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(ScatteredOrderAdmeasure.class);

					// getTask returns three record sets: [0] the order header, [1] the detail
					// lines, [2] the candidate warehouses.
					if (!sproAdmUnit.getTask(parentKey, Global.GLOBAL_ID,
							parentId, vHolder, errMsg)) {
						throw new Exception((String) errMsg.value);
					}

					RecordSet[] recordSets = (RecordSet[]) vHolder.value;

					int row = -1;
					// Warehouses passed in by the parent are added to the candidate list when they
					// are not already in it, matched by WAREH_ID.
					for (int index = 0; index < parentRecordSet.recordCount(); index++) {
						// Each parent warehouse is looked up by its WAREH_ID in the server's
						// candidate list.
						row = recordSets[2].locate(0, "WAREH_ID",
								parentRecordSet.getRecord(index).getField(
										"WAREH_ID").getNumber(), 0);

						if (row < 0) {
							// The parent's record is appended as it is, so its fields must fit the
							// candidate record set's structure.
							recordSets[2].append(parentRecordSet
									.getRecord(index));
							recordSets[2].post();
						}
					}

					if (recordSets[2].recordCount() == 0) {
						throw new Exception(resources
								.getString("MSG_NO_AVAILABLE_WAREH"));
					}

					// prodIds is assigned on the worker thread here and read later by
					// refreshAllocation on the event thread.
					prodIds = new ArrayList<BigDecimal>();
					for (int i = 0; i < recordSets[1].recordCount(); i++) {
						prodIds.add(recordSets[1].getRecord(i).getField(
								"PROD_ID").getNumber());
					}

					// When the parameter is set, warehouses that have no positive available stock
					// for any ordered product are removed.
					if (stockWarehOnly) {
						ArrayList<BigDecimal> warehIds = new ArrayList<BigDecimal>();
						for (int i = 0; i < recordSets[2].recordCount(); i++) {
							warehIds.add(recordSets[2].getRecord(i).getField(
									"WAREH_ID").getNumber());
						}
						
						/*
						 * Select Stock
						 */
						String caption = "WAREHOUSE";
						String alias = "WAREHOUSE";
						int option = 0 | 1 | 2 | 8;

						String filterCaption = "PRODUCT";
						String filterAlias = "";
						
						HashMap<String, String> fetchParameters = new HashMap<String, String>();
						fetchParameters.put(caption, alias);
						fetchParameters.put(filterCaption, filterAlias);

						/*
						 * Select Filter
						 */
						ConditionTree selectFilter = new ConditionTree();
						selectFilter.setRoot(new ConditionJointNode("AND"));

						// One stock query covers all candidate warehouses and all ordered
						// products, rather than one query per warehouse.
						ConditionLeafNode warehIdEdge = new ConditionLeafNode(
								"WAREH_ID", 1, "IN");
						warehIdEdge.setNumberList(warehIds.toArray(new BigDecimal[] {}));
						selectFilter.addChildLast(selectFilter.getRoot(),
								warehIdEdge);

						ConditionLeafNode prodIdEdge = new ConditionLeafNode(
								"PROD_ID", 1, "IN");
						prodIdEdge.setNumberList(prodIds.toArray(new BigDecimal[] {}));
						selectFilter.addChildLast(selectFilter.getRoot(),
								prodIdEdge);
						
						ConditionLeafNode qtyEdge = new ConditionLeafNode(
								"QTY_ACBL", 1, ">");
						qtyEdge.setNumber(BigDecimal.ZERO);
						selectFilter.addChildLast(selectFilter.getRoot(),
								qtyEdge);
						
						HashMap<String, ConditionTree> selectParameters = new HashMap<String, ConditionTree>();
						selectParameters.put("filter", selectFilter);
						VariantHolder stockSet = new VariantHolder();
						stockSet.value = new TransientRecordSet();

						Stock stock = new RMIProxy(Consumer.getDefaultConsumer().getSession())
								.newStub(Stock.class);

						/*
						 * Call SERVER
						 */
						if (!stock.list(option, fetchParameters,
								selectParameters, stockSet, errMsg)) {
							throw new RemoteException((String) errMsg.value);
						}

						RecordSet stockRS = (RecordSet) stockSet.value;

						// Deletes run from the end backwards so the indexes still to be visited
						// stay valid.
						for (int i = recordSets[2].recordCount() - 1; i >= 0; i--) {
							// A candidate is kept when locate finds its WAREH_ID in the stock
							// result, which holds only rows with positive QTY_ACBL.
							if (stockRS.locate(0, "WAREH_ID", recordSets[2]
									.getRecord(i).getField("WAREH_ID")
									.getNumber(), 32) < 0) {
								recordSets[2].delete(i);
							}
						}
					}

					// The hook receives this pair: index 0 holds the lookup array and index 1
					// holds getTask's three record sets, after merging and filtering.
					return new Object[] { fetchResult, vHolder.value };
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook, corrector and resumer are cleared first so that later wireWorker
					// jobs, such as Finish, do not reuse them.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					boolean ok = true;
					Object[] results = (Object[]) result;

					try {
						RecordSet[] recordSets = (RecordSet[]) results[1];

						DataSetHelper.loadFromRecordSet(orderHeaderSet,
								recordSets[0], false, null);
						DataSetHelper.loadFromRecordSet(orderDetailSet,
								recordSets[1], false, null);
						DataSetHelper.loadFromRecordSet(warehSet,
								recordSets[2], false, null);

						// Lookups and parameters are applied after the three loads, because
						// loadFromResult counts warehSet rows and may click a mode radio whose
						// listener reads allocResultSet and moves warehSet.
						loadFromResult(results[0]);

						// Positioning and the buyer message check are deferred until after the
						// loads. warehSet.first() triggers navigation and with it the first
						// refreshAllocation.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// The header cursor is positioned before the buyer message is read
								// from it just below.
								orderHeaderSet.first();
								warehSet.first();
								// With no buyer message, the check box and the separator just
								// before it in the toolbar are both hidden.
								if (orderHeaderSet.isNull("BYR_MSG")
										|| orderHeaderSet
												.getString("BYR_MSG").length() == 0) {
									byrMsgCheck.setVisible(false);
									mainToolBar
											.getComponent(
													mainToolBar
															.getComponentIndex(byrMsgCheck) - 1)
											.setVisible(false);
								}

								updateButtonStates();
							}
						});

					} catch (Exception e) {
						ok = false;
						JOptionPane.showMessageDialog(
								ScatteredOrderAllocatingFrame.this, ExceptionFormat
										.format(e), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}

					// A failed load closes the frame instead of leaving an empty editor open.
					if (!ok) {
						// The close goes through internalFrameClosing, which disposes the frame
						// directly when Finish is not enabled.
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					} else {
						updateButtonStates();
					}
				}
			});

			wireWorker.setCorrector(new WireWorker.Corrector() {
				// Called when the opening job fails. The handlers are cleared and the frame
				// closes, since its data sets were never filled.
				public void correct(Throwable throwable) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * Before a result row is deleted, its ALLOC_QTY is set to zero. That write goes through the
	 * result column validator, which takes the quantity off the order line and, for the warehouse
	 * now shown, off the list row.
	 */
	private class AllocResultDataSetEditListener extends EditAdapter {
		@Override
		public void deleting(DataSet dataSet) throws Exception {
			// Bulk deletes under clearing, and the list validator's own deleteRow under
			// updatingAlloc, skip this step because those paths adjust the totals themselves.
			if (suppressListeners || refreshing || updatingAlloc || clearing) {
				return;
			}

			// A row that is already zero needs no rollback, so no write is made.
			if (dataSet.getBigDecimal("ALLOC_QTY").compareTo(BigDecimal.ZERO) != 0) {
				dataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
			}
		}
	}

	/**
	 * Handles ALLOC_QTY edits made directly in allocResultSet's general table, using the same
	 * bounds as the list validator.
	 */
	private class AllocResultDataSetAllocQtyColumnChangeListner extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (suppressListeners || clearing) {
				return;
			}

			// VAL and QTY come from orderDetailSet's current row, which validate has just located
			// by PROD_ID for user edits. For example, VAL 90 and QTY 4 give a unit value of 22.50,
			// so 2 units give 45.00.
			if (!newValue.isNull()
					&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
				dataSet.setBigDecimal(
						"ALLOC_VAL",
						newValue.getBigDecimal().multiply(
								orderDetailSet.getBigDecimal("VAL").divide(orderDetailSet.getBigDecimal("QTY"), 2, java.math.BigDecimal.ROUND_HALF_UP)));
			} else {
				dataSet.setAssignedNull("ALLOC_VAL");
			}
		}

		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (suppressListeners || refreshing || updatingAlloc || clearing) {
				return;
			}

			// The quantity is first rounded to the product's QTY_DIGIT. For example, 2.345 with 2
			// digits becomes 2.35, and the checks below use the rounded value.
			if (!newValue.isNull()) {
				newValue.setBigDecimal(newValue.getBigDecimal()
						.setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(),
								java.math.BigDecimal.ROUND_HALF_UP));
			}

			// delta is the change against the stored value. For example, old 3 and new 5 give a
			// delta of 2. A null new value makes getBigDecimal fail here.
			BigDecimal delta = newValue.getBigDecimal().subtract(
					dataSet.getBigDecimal(column.getColumnName()));
			// An unchanged value passes without touching any other data set.
			if (delta.compareTo(BigDecimal.ZERO) == 0) {
				// nothing done
			} else {
				// On each rejection, newValue is reset to the old value before throwing, so the
				// cell keeps its previous quantity.
				if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					newValue.setBigDecimal(dataSet.getBigDecimal(column.getColumnName()));
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption(
									"SCT_ADM_UNIT.ALLOC_QTY"), 0));
				} else if (newValue.getBigDecimal().compareTo(
						dataSet.getBigDecimal("QTY_ACBL")) > 0) {
					// The bound is the QTY_ACBL stored in this result row when the list row was
					// copied in, not a new stock reading.
					newValue.setBigDecimal(dataSet.getBigDecimal(column.getColumnName()));
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
							DataModel.getDefault().getCaption(
									"SCT_ADM_UNIT.ALLOC_QTY"),
							DataModel.getDefault().getCaption(
									"B$WAREH_STK.QTY_ACBL")));
				}

				// If no detail line has this product, the task check and the mirroring below are
				// skipped.
				DataRow row2 = new DataRow(orderDetailSet, new String[] { "PROD_ID" });
				row2.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
				if (orderDetailSet.locate(row2, Locate.FIRST)) {
					// The new line total must not exceed the task. For example, with ALLOC_QTY 4,
					// TASK_QTY 10 and a delta of 2, the total becomes 6, which is allowed; a delta
					// of 7 would be rejected.
					if (delta
							.add(orderDetailSet.getBigDecimal("ALLOC_QTY"))
							.compareTo(
									orderDetailSet.getBigDecimal("TASK_QTY")) > 0) {
						newValue.setBigDecimal(dataSet.getBigDecimal(column.getColumnName()));

						throw new DataSetException(MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
								DataModel.getDefault().getCaption(
										"SCT_ADM_UNIT.ALLOC_QTY"),
								DataModel.getDefault().getCaption(
										"SCT_ADM_UNIT.TASK_QTY")));
					}

					// The detail line takes the delta; orderDetailSet's own listener then
					// recomputes its ALLOC_VAL when in multi-warehouse mode.
					orderDetailSet.setBigDecimal(
							"ALLOC_QTY",
							delta.add(orderDetailSet
									.getBigDecimal("ALLOC_QTY")));

					// The visible list row is updated only when the edited row belongs to the
					// warehouse now shown. updatingAlloc stops that write from being validated and
					// echoed back here.
					if (warehSet
							.getBigDecimal("WAREH_ID")
							.compareTo(
									dataSet
											.getBigDecimal("WAREH_ID")) == 0) {
						try {
							updatingAlloc = true;
							DataRow row = new DataRow(swAllocSet,
									new String[] { "PROD_ID" });
							row.setBigDecimal("PROD_ID", dataSet
									.getBigDecimal("PROD_ID"));

							// The list row is found by PROD_ID and gets the same delta, so the
							// list and the result row stay equal.
							if (swAllocSet.locate(row, Locate.FIRST)) {
								swAllocSet.setBigDecimal(
										"ALLOC_QTY",
										swAllocSet
												.getBigDecimal(
														"ALLOC_QTY")
												.add(
														delta));
								swAllocSet.post();
							}
						} finally {
							updatingAlloc = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Listener on swAllocSet's ALLOC_QTY column. User typing, the allocate actions and the clear
	 * actions all pass through it.
	 */
	private class AllocDataSetAllocQtyColumnChangeListner extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (suppressListeners) {
				return;
			}

			if (!newValue.isNull()
					&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
				// During refreshAllocation the detail cursor is on the line being copied, so the
				// unit value matches there too; the zero written by the refresh stores a null
				// value.
				dataSet.setBigDecimal(
						"ALLOC_VAL",
						newValue.getBigDecimal().multiply(
								orderDetailSet.getBigDecimal("VAL").divide(orderDetailSet.getBigDecimal("QTY"), 2, java.math.BigDecimal.ROUND_HALF_UP)));
			} else {
				dataSet.setAssignedNull("ALLOC_VAL");
			}
		}

		/**
		 * Validates an edit in the per-warehouse list and applies it to orderDetailSet and to
		 * allocResultSet's row for this warehouse and product. Bounds: 0 <= qty <= QTY_ACBL, and
		 * the order line total must not exceed TASK_QTY.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (suppressListeners || refreshing || updatingAlloc || clearing) {
				return;
			}

			// Rounds to the product's QTY_DIGIT the same way the general-table validator does.
			if (!newValue.isNull()) {
				newValue.setBigDecimal(newValue.getBigDecimal()
						.setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(),
								java.math.BigDecimal.ROUND_HALF_UP));
			}

			// Example: changing 3 to 5 gives a delta of 2, which is added to the line's ALLOC_QTY
			// and to the result row.
			BigDecimal delta = newValue.getBigDecimal().subtract(
					dataSet.getBigDecimal(column.getColumnName()));
			// No change means no delta to pass on.
			if (delta.compareTo(BigDecimal.ZERO) == 0) {

			} else {
				if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					newValue.setBigDecimal(dataSet.getBigDecimal(column.getColumnName()));
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption(
									"SCT_ADM_UNIT.ALLOC_QTY"), 0));
				} else if (newValue.getBigDecimal().compareTo(
						dataSet.getBigDecimal("QTY_ACBL")) > 0) {
					// The bound is the current warehouse's available stock as loaded by the last
					// refresh.
					newValue.setBigDecimal(dataSet.getBigDecimal(column.getColumnName()));
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
							DataModel.getDefault().getCaption(
									"SCT_ADM_UNIT.ALLOC_QTY"),
							DataModel.getDefault().getCaption(
									"B$WAREH_STK.QTY_ACBL")));
				}

				DataRow row2 = new DataRow(orderDetailSet, new String[] { "PROD_ID" });
				row2.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
				if (orderDetailSet.locate(row2, Locate.FIRST)) {
					// For example, another warehouse already gives 4 of a task of 10, so the
					// line's ALLOC_QTY is 4. Raising this list row from 0 to 6 gives 4 + 6 = 10,
					// which is allowed; 7 is rejected.
					if (delta
							.add(orderDetailSet.getBigDecimal("ALLOC_QTY"))
							.compareTo(
									orderDetailSet.getBigDecimal("TASK_QTY")) > 0) {
						newValue.setBigDecimal(dataSet.getBigDecimal(column.getColumnName()));
						throw new DataSetException(MessageFormat.format(
								DataModel.getDefault().getSentence(
										"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
								DataModel.getDefault().getCaption(
										"SCT_ADM_UNIT.ALLOC_QTY"),
								DataModel.getDefault().getCaption(
										"SCT_ADM_UNIT.TASK_QTY")));
					}

					orderDetailSet.setBigDecimal(
							"ALLOC_QTY",
							delta.add(orderDetailSet
									.getBigDecimal("ALLOC_QTY")));

					// updatingAlloc is set so that writes and deletes on allocResultSet skip its
					// validator and its deleting listener, which would otherwise apply the delta a
					// second time.
					try {
						updatingAlloc = true;
						DataRow row3 = new DataRow(allocResultSet,
								new String[] { "WAREH_ID", "PROD_ID" });
						row3.setBigDecimal("PROD_ID", dataSet
								.getBigDecimal("PROD_ID"));
						row3.setBigDecimal("WAREH_ID", warehSet
								.getBigDecimal("WAREH_ID"));
						// If the result row exists and its total drops to zero, the row is
						// removed; otherwise the delta is added to it. If no row exists, a new one
						// is copied from the list row with the warehouse fields filled in.
						if (allocResultSet.locate(row3, Locate.FIRST)) {
							// For example, a result row of 3 with the list row changed from 3 to 0
							// gives a delta of -3, so the row reaches zero and is removed.
							if (allocResultSet
									.getBigDecimal("ALLOC_QTY")
									.add(delta).compareTo(BigDecimal.ZERO) == 0) {
								allocResultSet.deleteRow();
							} else {
								allocResultSet.setBigDecimal(
										"ALLOC_QTY",
										allocResultSet.getBigDecimal(
												"ALLOC_QTY")
												.add(delta));
								allocResultSet.post();
							}
						} else {
							// copyTo fills the new result row from the list row, including
							// product, prices and QTY_ACBL; the warehouse fields are set after it.
							allocResultSet.insertRow(false);
							swAllocSet.copyTo(allocResultSet);
							// The full new value is used rather than the delta, because a missing
							// row means nothing has been taken from this warehouse for the product
							// yet.
							allocResultSet.setBigDecimal(
									"ALLOC_QTY", newValue.getBigDecimal());
							allocResultSet
									.setBigDecimal("WAREH_ID", warehSet
											.getBigDecimal("WAREH_ID"));
							allocResultSet.setString(
									"WAREH_CODE", warehSet
											.getString("WAREH_CODE"));
							allocResultSet.setString(
									"WAREH_NAME", warehSet
											.getString("WAREH_NAME"));
							allocResultSet.post();

							// In multi-warehouse mode, each warehouse that gets a result row is
							// remembered for admeasure. Single mode adds its one warehouse in
							// FinishAction instead.
							if (mwModeRadio.isSelected()
									&& !selectedWarehIds
											.contains(warehSet
													.getBigDecimal("WAREH_ID"))) {
								selectedWarehIds.add(warehSet
										.getBigDecimal("WAREH_ID"));
							}
						}
					} finally {
						 // updatingAlloc is still true while updateButtonStates runs, and it is
						 // reset afterwards.
						 updateButtonStates();
						 updatingAlloc = false;
					}

				}
			}
		}
	}

	private class MeetAllRequiredCheckItemListener implements ItemListener {
		/**
		 * Toggling the option changes only which Finish rule applies; no data changes.
		 */
		public void itemStateChanged(ItemEvent ievent) {
			updateButtonStates();
		}
	}

	private class ShowByByrMsgCheckItemListener implements ItemListener {
		/**
		 * Shows or hides the buyer message panel in the south area to match the check box.
		 */
		public void itemStateChanged(ItemEvent ievent) {
			byrMsgPanel.setVisible(byrMsgCheck.isSelected());
		}
	}

	private class SwModeRadioItemListner implements ItemListener {
		public void itemStateChanged(ItemEvent ievent) {
			// Only the newly selected radio acts. The deselect event and programmatic clicks made
			// under suppressListeners are ignored.
			if (suppressListeners || ievent.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			// If allocations exist and the user declines the switch, the other radio is clicked
			// back under suppressListeners, so the previous mode returns without clearing
			// anything.
			if (allocResultSet.rowCount() > 0
					&& JOptionPane.showConfirmDialog(
							ScatteredOrderAllocatingFrame.this, 
							MessageFormat.format(DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), 
									MessageFormat.format(DataModel.getDefault().getCaption("MODE_OF"), DataModel.getDefault().getCaption("STOCK"))),
							getTitle(), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				try {
					suppressListeners = true;
					// Clicking the other radio selects it again, and its listener returns at once
					// under suppressListeners.
					mwModeRadio.doClick();
				} finally {
					suppressListeners = false;
				}
				return;
			}

			// Switching modes discards all allocations and rebinds swAllocSet to this mode's
			// table. warehSet.first() in finally triggers navigation, which rebuilds the list.
			try {
				suppressListeners = true;
				// swAllocSet is normally locked against deletes, so it is unlocked just for the
				// deleteAllRows below.
				swAllocSet.setEnableDelete(true);

				// The detail totals are zeroed under suppressListeners, so the detail ALLOC_VAL
				// listener does not run for these writes.
				if (allocResultSet.rowCount() > 0) {
					for (orderDetailSet.first(); orderDetailSet.inBounds(); orderDetailSet.next()) {
						orderDetailSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
					}
				}

				// suppressListeners also makes the deleting listener return, so the zeroing above
				// is the only rollback.
				allocResultSet.deleteAllRows();
				selectedWarehIds.clear();
				swAllocSet.deleteAllRows();
				// Unbinding the other table keeps swAllocSet bound to only one table at a time.
				segmentTable.setDataSet(null);
				swModeAllocTable.setDataSet(swAllocSet);
				cardLayout.show(cardPanel, swModeAllocPanel.getName());
			} finally {
				swAllocSet.setEnableDelete(false);
				suppressListeners = false;
				warehSet.first();
			}
		}
	}

	/**
	 * Mirror of SwModeRadioItemListner for multi-warehouse mode. swAllocSet is shown in
	 * segmentTable instead of swModeAllocTable.
	 */
	private class MwModeRadioItemListner implements ItemListener {
		public void itemStateChanged(ItemEvent ievent) {
			if (ievent.getStateChange() != ItemEvent.SELECTED || suppressListeners) {
				return;
			}

			if (allocResultSet.rowCount() > 0
					&& JOptionPane.showConfirmDialog(
							ScatteredOrderAllocatingFrame.this, 
							MessageFormat.format(DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), 
									MessageFormat.format(DataModel.getDefault().getCaption("MODE_OF"), DataModel.getDefault().getCaption("STOCK"))),
							getTitle(), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				try {
					suppressListeners = true;
					swModeRadio.doClick();
				} finally {
					suppressListeners = false;
				}
				return;
			}

			try {
				suppressListeners = true;
				swAllocSet.setEnableDelete(true);

				if (allocResultSet.rowCount() > 0) {
					for (orderDetailSet.first(); orderDetailSet.inBounds(); orderDetailSet.next()) {
						orderDetailSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
					}
				}

				allocResultSet.deleteAllRows();
				selectedWarehIds.clear();
				swAllocSet.deleteAllRows();
				// The same swap in the other direction: the single-mode table loses swAllocSet and
				// segmentTable gets it.
				swModeAllocTable.setDataSet(null);
				segmentTable.setDataSet(swAllocSet);
				cardLayout.show(cardPanel, mwModeAllocPanel.getName());
			} finally {
				swAllocSet.setEnableDelete(false);
				suppressListeners = false;
				warehSet.first();
			}
		}
	}

	private class SwRefreshAction extends AbstractAction {

		/**
		 * The caption comes from DataModel. The icon is loaded from the classpath only outside
		 * design time.
		 */
		SwRefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				// The icon path is resolved through this class's class loader.
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent evt) {
			// Rebuilds swAllocSet for the current warehouse with fresh stock figures and
			// recomputes its coverage status.
			refreshAllocation();
		}
	}

	private class MwRefreshAction extends AbstractAction {

		MwRefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent evt) {
			// In multi-warehouse mode the rebuilt list shows the quantities already in
			// allocResultSet for this warehouse again.
			refreshAllocation();
		}
	}

	private class SwAllocAction extends AbstractAction {

		SwAllocAction() {
			// The caption comes from DataModel's pop-up text, and the tooltip from its ALLOCATE
			// caption.
			super(DataModel.getDefault().getPopUp("ALLOCATE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/allocate.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("ALLOCATE"));
		}

		/**
		 * Fills each row with as much as possible: min(available, open task). For example,
		 * available 15 and open 6 give 6. Each write goes through the validator. Existing results
		 * trigger a confirm unless PassAction is running it.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (!swModeRadio.isSelected()) {
				return;
			}

			if (!updatingAlloc
					&& allocResultSet.rowCount() > 0
					&& JOptionPane
							.showConfirmDialog(
									ScatteredOrderAllocatingFrame.this,
									resources.getString("MSG_CLEAR_DETAIL_IF_REALLOCATE_PROMPT"),
									getTitle(), JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				// Declining leaves all quantities as they are.
				return;
			}

			// Each write runs the list validator, which carries the delta into the detail line and
			// result row. A row that already holds the maximum gives a delta of zero and is left
			// alone.
			for (swAllocSet.first(); swAllocSet.inBounds(); swAllocSet.next()) {
				swAllocSet.setBigDecimal("ALLOC_QTY", swAllocSet.getBigDecimal("QTY_ACBL").min(swAllocSet.getBigDecimal("TASK_QTY")));
			}
		}
	}

	private class MwAllocAction extends AbstractAction {

		MwAllocAction() {
			super(DataModel.getDefault().getPopUp("ALLOCATE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/allocate.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("ALLOCATE"));
		}

		/**
		 * Fills each list row with min(available, task minus what other warehouses already
		 * allocated). For example, available 5, task 10 and 7 already allocated give 3.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (!mwModeRadio.isSelected()) {
				return;
			}

			// A reusable key for finding each list row's detail line by PROD_ID.
			DataRow row = new DataRow(orderDetailSet, new String[] { "PROD_ID" });

			for (swAllocSet.first(); swAllocSet.inBounds();) {
				row.setBigDecimal("PROD_ID", swAllocSet.getBigDecimal("PROD_ID"));
				if (orderDetailSet.locate(row, Locate.FIRST)) {
					// The row's own ALLOC_QTY is added back so this warehouse's earlier share does
					// not count against itself. For example, task 10 with 7 allocated, 2 of them
					// here, and 8 available gives min(8, 10 - 7 + 2) = 5.
					swAllocSet.setBigDecimal("ALLOC_QTY",
							swAllocSet.getBigDecimal("QTY_ACBL")
								.min(orderDetailSet.getBigDecimal("TASK_QTY")
										.subtract(orderDetailSet.getBigDecimal("ALLOC_QTY"))
										.add(swAllocSet.getBigDecimal("ALLOC_QTY"))));
					swAllocSet.next();
				}
			}
		}
	}

	private class CloseAction extends AbstractAction {

		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		/**
		 * Routes through internalFrameClosing so the unfinished-work prompt applies.
		 */
		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class FinishAction extends AbstractAction {

		public FinishAction() {
			super(DataModel.getDefault().getCaption("FINISH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/finish.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("FINISH"));
		}

		/**
		 * Submits allocResultSet and selectedWarehIds through admeasure on the worker. On success
		 * it reports done and closes the frame without the exit prompt. Nothing is sent when there
		 * are no result rows.
		 */
		public void actionPerformed(ActionEvent e) {
			// finishing and isIdle together stop a second submission and any start while the
			// opening job is still running.
			if (finishing || !wireWorker.isIdle()) {
				return;
			}

			// Set before any exit path; the else branch below and the three handlers reset it.
			finishing = true;

			// Posts any pending edit so the last typed quantity is included.
			allocResultSet.post();

			if (swModeRadio.isSelected()
					&& !selectedWarehIds.contains(warehSet.getBigDecimal("WAREH_ID"))) {
				selectedWarehIds.add(warehSet.getBigDecimal("WAREH_ID"));
			}

			if (allocResultSet.rowCount() > 0 && selectedWarehIds.size() != 0) {
				// The result rows are saved into this RecordSet before the worker starts, and
				// admeasure receives this RecordSet.
				final RecordSet allocationResult = new RecordSet();
				DataSetHelper.saveToRecordSet(allocResultSet, allocationResult,
						true, null);
				wireWorker.setHook(new WireWorker.Hook() {

					public void hook(Object result) {
						// finishing is reset first, so the frame does not block a Finish if
						// closing is cancelled.
						finishing = false;
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						JOptionPane
						.showMessageDialog(
								ScatteredOrderAllocatingFrame.this,
								DataModel
										.getDefault()
										.getSentence("MSG_DONE"),
								getTitle(),
								JOptionPane.INFORMATION_MESSAGE);

						try {
							suppressListeners = true;
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						} finally {
							suppressListeners = false;
						}
					}
				});

				// On failure the frame stays open with its allocations intact; finishing is reset
				// so the user can submit again.
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable throwable) {
						finishing = false;
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
					}
				});

				// A stopped submission can be finished again too.
				wireWorker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						finishing = false;
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
					}
				});

				wireWorker.setWorker(new WireWorker.Worker() {

					public Object work() throws Throwable {
						VariantHolder vHolder = new VariantHolder();
						VariantHolder errMsg = new VariantHolder();

						// selectedWarehIds is turned into an array on the worker thread when the
						// job runs.
						if (!new RMIProxy(Consumer.getDefaultConsumer()
										.getSession()).newStub(ScatteredOrderAdmeasure.class)
								.admeasure(parentKey, Global.GLOBAL_ID,
										parentId, null, selectedWarehIds
												.toArray(new BigDecimal[0]),
										allocationResult, vHolder, null,
										errMsg)) {
							throw new Exception((String) errMsg.value);
						}

						return null;
					}
				});

				wireWorker.start();
			} else {
				// Nothing is submitted, and finishing is reset so a later click can try again.
				finishing = false;
			}
		}
	}

	private class PassAction extends AbstractAction {

		PassAction() {
			super(DataModel.getDefault().getCaption("PASS"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/pass.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("PASS"));
		}

		/**
		 * Pass means "allocate everything here and finish". updatingAlloc skips SwAllocAction's
		 * reallocate confirmation.
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				updatingAlloc = true;
				// doClick runs SwAllocAction at once, so the list is filled before Finish is
				// clicked.
				swAllocButton.doClick();
			} finally {
				updatingAlloc = false;
			}

			// doClick fires no action while finishAction is disabled, for example when meet all
			// required is on and the totals still differ.
			finishButton.doClick();
		}
	}

	private class SwClearAction extends AbstractAction {

		public SwClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		/**
		 * Each zeroing write goes through the validator, so the order detail and result rows
		 * shrink to match.
		 */
		public void actionPerformed(ActionEvent evt) {
			for (swAllocSet.first(); swAllocSet.inBounds(); swAllocSet.next()) {
				swAllocSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
			}
		}
	}

	private class MwClearAction extends AbstractAction {

		public MwClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		/**
		 * Zeroes only the list of the warehouse now shown. Each zero passes through the validator,
		 * which removes that warehouse's result rows when they reach zero.
		 */
		public void actionPerformed(ActionEvent evt) {
			for (swAllocSet.first(); swAllocSet.inBounds(); swAllocSet.next()) {
				swAllocSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
			}
		}
	}

	private class MwFullClearAction extends AbstractAction {

		public MwFullClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		/**
		 * Clears every allocation at once. clearing makes the listeners skip the per-row checks,
		 * which is why the detail and list totals are zeroed directly here.
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				clearing = true;
				allocResultSet.deleteAllRows();
				selectedWarehIds.clear();

				for (orderDetailSet.first(); orderDetailSet.inBounds(); orderDetailSet.next()) {
					orderDetailSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
				}

				// Without clearing, each list write would subtract its quantity again from detail
				// totals already zeroed above, driving them negative.
				for (swAllocSet.first(); swAllocSet.inBounds(); swAllocSet.next()) {
					swAllocSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
				}
			} finally {
				clearing = false;
			}
		}
	}

	private class MwFullDeleteAction extends AbstractAction {

		public MwFullDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		/**
		 * The internal row ids of the selected rows are collected first, because deleting rows
		 * shifts the table positions. Each delete zeroes the row's quantity through the edit
		 * listener first.
		 */
		public void actionPerformed(ActionEvent evt) {
			long[] locations;

			// With several rows selected, each selected row is visited to read its internal row
			// id.
			if (fullTable.getSelectedRowCount() > 1) {
				int[] rows = fullTable.getSelectedRows();

				locations = new long[rows.length];

				for (int i = 0; i < rows.length; i++) {
					// goToRow moves the data set cursor to the table's row index so getInternalRow
					// can read that row's id.
					fullTable.getDataSet().goToRow(rows[i]);
					locations[i] = fullTable.getDataSet().getInternalRow();
				}
			} else {
				// With one or no row selected, the row under the data set cursor is the one
				// deleted.
				locations = new long[] { fullTable.getDataSet()
						.getInternalRow() };
			}

			for (long location : locations) {
				fullTable.getDataSet().goToInternalRow(location);
				// Each deleteRow first runs the deleting listener, which zeroes the quantity and
				// rolls back the totals.
				fullTable.getDataSet().deleteRow();
			}

			// Buttons are updated after all deletes, since an emptied result set disables both
			// general-table actions.
			updateButtonStates();
		}
	}

}
