package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

public class DocumentAllocatingFrame extends FunctionFrame {

	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/close.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Closing goes through the internal-frame closing event, so the frame's listener
			// handles it the same way as the window close button.
			fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class StockDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			// Navigation during loading is ignored, so bulk operations do not trigger a refresh
			// for each row.
			if (loading)
				return;
			refreshView(false);
		}
	}

	private class TaskAction extends AbstractAction {
		public TaskAction() {
			super(DataModel.getDefault().getCaption("TASK").concat(DataModel.getDefault().getCaption("INFO")), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/write.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("TASK").concat(DataModel.getDefault().getCaption("INFO")));
		}

		public void actionPerformed(ActionEvent e) {
			// With no master rows there is no task to edit. A confirmed task edit marks the frame
			// busy.
			if (masterDataSet.getRowCount() <= 0)
				return;
			if (DocumentAllocTaskDialog.edit(DocumentAllocatingFrame.this, masterDataSet))
				setBusy(true);
		}
	}

	private StockDataSetNavigationListener stockNavigationListener = new StockDataSetNavigationListener();

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(DocumentAllocatingFrame.class.getPackage()
			.getName() + ".Res");

	private JPanel headerPanel;
	private JdbLabel unitValueLabel;
	private JLabel unitLabel;
	private JdbLabel warehouseValueLabel;
	private JLabel warehouseLabel;
	private JPanel filterPanel;
	private JPanel optionPanel;
	private ButtonGroup viewModeGroup;
	private JRadioButton viewModeRadio;
	private DataSetFilterPanel dataSetFilterPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel stockPanel;
	private JdbTable stockTable;
	private JLabel stockTitleLabel;
	private JLabel stockHintLabel;
	private JPanel detailPanel;
	private TableScrollPane detailScrollPane;
	private JdbTable detailTable;
	private JLabel detailTitleLabel;
	private JLabel detailHintLabel;
	private JPanel summaryPanel;
	private TableScrollPane stockScrollPane;
	private TableScrollPane summaryScrollPane;
	private JdbTable summaryTable;
	private JdbTable specTable;
	private TableScrollPane specScrollPane;
	private JPanel leftPanel;
	private JPanel rightPanel;
	private JPanel topPanel;
	private JPanel bottomPanel;
	private JSplitPane mainSplitPane;
	private JSplitPane detailSplitPane;
	private JCheckBox detailCheck;
	private JPanel conditionPanel;
	private JPanel buttonPanel;
	private JLabel sortLabel;
	private JRadioButton ascendingRadio;
	private JRadioButton descendingRadio;
	private ButtonGroup sortGroup;
	private JCheckBox showStockCheck;
	private JCheckBox showTaskCheck;
	private JCheckBox showContainerCheck;
	private JCheckBox showAllocCheck;
	private JCheckBox showValueCheck;
	private JCheckBox autoAllocCheck;
	private JRadioButton allRadio;
	private JRadioButton allocatedRadio;
	private JRadioButton unallocatedRadio;
	private JButton validateButton;
	private JButton saveButton;
	private JButton cancelButton;
	private JButton checkButton;
	private JButton confirmButton;
	private JToolBar mainToolBar;
	private JPanel toolBarPanel;
	private JPanel statusPanel;
	private JButton allocButton;
	private JButton splitButton;
	private JButton refreshButton;
	private JButton shieldButton;
	private JButton unShieldButton;
	private JButton shrinkButton;
	private JButton taskButton;
	private JButton closeButton;
	private JButton reallocButton;
	private JCheckBox shieldCheck;
	private JPanel caPanel;
	private JSplitPane caSplitPane;
	private JToolBar detailToolBar;
	private CaInfoPanel caInfoPanel;
	private JCheckBox caCheck;
	private JdbLabel totalQtyValueLabel;
	private JLabel totalQtyLabel;
	private JdbLabel totalValValueLabel;
	private JLabel totalValLabel;
	private JdbLabel allocQtyValueLabel;
	private JLabel allocQtyLabel;
	private JdbLabel allocValValueLabel;
	private JLabel allocValLabel;
	private JCheckBox zeroStockCheck;
	private JCheckBox nonAssortedCheck;
	private JCheckBox keepAllocCheck;
	private JLabel progressLabel;
	private JComboBox progressComboBox;
	private StorageDataSet masterDataSet;
	private StorageDataSet qtyTypeSet;
	private StorageDataSet stockDataSet;
	private StorageDataSet detailDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet taskDataSet;
	private StorageDataSet containerDataSet;
	private StorageDataSet shieldDataSet;
	private StorageDataSet summaryDataSet;
	private TdDataSet summaryTdDataSet;
	private StorageDataSet stockViewDataSet;
	private TdDataSet stockTdDataSet;
	private StorageDataSet allocDataSet;
	private TdDataSet dtlAllocTdDataSet;
	private TdDataSet altDataView;
	private StorageDataSet dtlAllocDataSet;
	private TdDataSet allocTdDataSet;
	private StorageDataSet assortDataSet;
	private StorageDataSet egnDataSet;
	private StorageDataSet batchDataSet;
	private StorageDataSet dtlAllocViewDataSet;
	private TdDataSet batchGroupTdDataSet;
	private StorageDataSet batchGroupSource;
	private TdDataSet batchGroupDataSet;
	private ValidateCaAction validateCaAction = new ValidateCaAction();
	private CloseAction closeAction = new CloseAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private CheckAction checkAction = new CheckAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private AllocAction allocAction = new AllocAction();
	private SplitAction splitAction = new SplitAction();
	private RefreshAction refreshAction = new RefreshAction();
	private ShieldAction shieldAction = new ShieldAction();
	private UnShieldAction unShieldAction = new UnShieldAction();
	private ShrinkAction shrinkAction = new ShrinkAction();
	private TaskAction taskAction = new TaskAction();
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private boolean modified = false;
	private boolean loading = false;
	private ArrayList<JInternalFrame> parentFrames;
	private HashMap<String, ArrayList<String>> openDocuments;
	private String[][] documents;
	private BigDecimal unitId;
	private boolean assorted = false;
	private boolean busy = false;
	private String lastFilter = null;
	private PatternedCodeTable specCodeTable = null;
	private Object[][] specColumns = null;
	private Record currentRecord;
	private boolean readOnly;
	private String docTypeId;
	private String docId;
	private String docStatus;
	private String filterText = "";
	private String parentKey;
	private boolean autoLoad = false;
	private String[] columnNames = null;
	private boolean firstShow = true;
	private String sortColumn = "";
	boolean showDetail = true;
	private boolean filtered = false;
	private String prodFilter = "";
	private String colorFilter = "";
	private String editionFilter = "";
	private boolean caValidated = false;
	private boolean shieldChanged = false;
	private PatternedCodeTable progressCodeTable = null;

	// Writes the given progress caption into every allocation row.
	private void updateProgress(String progressCaption) {
		busy = true;
		try {
			// busy is raised around this refilter and lowered in finally, so it is reset even if
			// the refilter throws.
			detailTable.getDataSet().refilter();
		} finally {
			busy = false;
		}
		StorageDataSet ds = (assorted ? allocTdDataSet : allocDataSet);
		ds.first();
		// Every row of the active allocation set gets the same caption; an empty set is left
		// untouched.
		while (ds.inBounds()) {
			ds.setString("PROGRESS", progressCaption);
			ds.post();
			ds.next();
		}
		// Clears the busy state that the per-row posts raised through the change listeners.
		setBusy(false);
		detailTable.getDataSet().refilter();
		// Re-entering the current row refreshes views bound to the allocation set after the bulk
		// edit.
		if (assorted)
			allocTdDataSet.goToRow(allocTdDataSet.getRow());
		else {
			allocDataSet.goToRow(allocDataSet.getRow());
		}
	}

	public DocumentAllocatingFrame() {
		setBounds(0, 0, 720, 540);
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		addInternalFrameListener(new ThisInternalFrameListener());

		// Remember the original parent container of each tool bar
		ArrayList<Component> asList = new ArrayList<Component>();
		// Tool bars are recorded with their original parents, presumably so they can be put back
		// after being moved.
		ContainerHelper.listComponents(getRootPane(), asList, JToolBar.class);
		for (Component c : asList) {
			toolBarParents.put((JToolBar) c, c.getParent());
		}

		allocDataSet.addEditListener(new EditAdapter() {
			public void deleted(DataSet dataSet) {
				unShieldAction.setEnabled(true);
			}

			// Edits made while loading do not mark the frame busy; any other edit or data change
			// does.
			public void modifying(DataSet dataSet) {
				if (loading) return;
				setBusy(true);
			}
		});
		allocDataSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent e) {
				setBusy(true);
			}
		});
		allocTdDataSet.addEditListener(new EditAdapter() {
			public void deleted(DataSet dataSet) {
				unShieldAction.setEnabled(true);
			}

			public void modifying(DataSet dataSet) {
				if (loading) return;
				setBusy(true);
			}
		});
		allocTdDataSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent e) {
				setBusy(true);
			}
		});
	}

	public void bindParent(ArrayList<JInternalFrame> frames, HashMap<String, ArrayList<String>> docMap, Record record,
			String[][] docs, String parentKey, boolean assorted) {
		parentFrames = frames;
		openDocuments = docMap;
		documents = docs;
		this.parentKey = parentKey;
		// The record must carry UNIT_ID; a missing field fails here before the frame is
		// registered.
		unitId = record.getField("UNIT_ID").getNumber();
		this.assorted = assorted;
		pssInfoPanel.setDetailVisible(assorted || detailCheck.isSelected());
		if (assorted) {
			nonAssortedCheck.setSelected(false);
		}
		// An assorted frame always works in assorted mode, so the non-assorted option is cleared
		// and locked.
		nonAssortedCheck.setEnabled(!assorted);
		frames.add(this);
		// Register the documents handled by this frame
		for (int i = 0; i < docs.length; i++) {
			// Each docs entry is a pair of a map key and a document id. docMap must already hold a
			// list for every key used, or this throws.
			docMap.get(docs[i][0]).add(docs[i][1]);
		}
		Workbench.workArea.add(this);
		show();
	}

	private void buildQtySummary() {
		qtyTypeSet.empty();
		// The summary is always emptied first. It stays empty while loading or when the detail
		// view has no rows.
		if (loading || detailTable.getDataSet().getRowCount() <= 0) 
			return;
		// loading stays set while rows are inserted, so navigation and edit listeners ignore these
		// inserts. It is reset in finally.
		loading = true;
		try {
			// The order of these quantity types is the order of the summary rows.
			final String[] TD_TYPE = { "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL", "CNTR_QTY", "TASK_QTY", "ALLOC_QTY" };
			if (!detailCheck.isSelected()) {
				for (int i = 0; i < TD_TYPE.length; i++) {
					qtyTypeSet.insertRow(false);
					qtyTypeSet.setString("QTY_TYPE", TD_TYPE[i]);
					qtyTypeSet.setString("SPEC_GRP_ID", allocDataSet.getString("SPEC_GRP_ID"));
					qtyTypeSet.setBigDecimal("SPEC_ID", allocDataSet.getBigDecimal("SPEC_ID"));
					qtyTypeSet.setBigDecimal("QTY", allocDataSet.getBigDecimal(TD_TYPE[i]));
					qtyTypeSet.post();
				}
			} else {
				// The view is bound to qtyTypeSet lazily, on the first detailed build only.
				if (altDataView.getDataSet() == null){ 
					altDataView.setDataSet(qtyTypeSet);
				}
				for (int i = 0; i < TD_TYPE.length; i++) {
					altDataView.insertRow(false);
					altDataView.setString("QTY_TYPE", TD_TYPE[i]);
					altDataView.setString("SPEC_GRP_ID", allocDataSet.getString("SPEC_GRP_ID"));
					// Copy the per-spec columns of this quantity type, skipping the totals
					for (int j = 0; j < dtlAllocTdDataSet.getColumnCount(); j++) {
						String columnNmme = dtlAllocTdDataSet.getColumn(j).getColumnName();
						// Per-spec columns are named TYPE$..., and the TYPE prefix is renamed to
						// QTY. Example: ALLOC_QTY$x goes to QTY$x. The $SUM totals are skipped.
						if (columnNmme.startsWith(TD_TYPE[i] + "$") && !columnNmme.endsWith("$SUM")) {
							altDataView.setBigDecimal(columnNmme.replaceFirst(TD_TYPE[i], "QTY"),
									dtlAllocTdDataSet.getBigDecimal(columnNmme));
						}
					}
					altDataView.post();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			loading = false;
		}
	}

	private void sortByDocNum(boolean withEdb) {
		// loading suppresses navigation refreshes while duplicates are removed and the sort is
		// applied. It is reset in finally.
		loading = true;
		try {
			if (assorted) {
				allocTdDataSet.deleteDuplicates();
				// withEdb gives the sort direction of DOC_NUM for the single sort column.
				allocTdDataSet.setSort(new SortDescriptor("UIDX$", new String[] { "DOC_NUM" }, new boolean[] { withEdb },
						Locale.getDefault().toString(),
						1));
				if (!allocTdDataSet.isOpen())
					allocTdDataSet.open();
				allocTdDataSet.first();
			} else {
				allocDataSet.deleteDuplicates();
				allocDataSet.setSort(new SortDescriptor("UIDX$", new String[] { "DOC_NUM" }, new boolean[] { withEdb },
						Locale.getDefault().toString(),
						1));
				if (!allocDataSet.isOpen())
					allocDataSet.open();
				allocDataSet.first();
			}
		} finally {
			loading = false;
		}
	}

	// Caps the allocated quantities of matching rows by the available quantity of each record.
	private void allocateRecords(RecordSet allocSet) {
		StorageDataSet ds = (assorted ? allocTdDataSet : allocDataSet);
		String aCol = (assorted ? "ALLOC_BOX" : "ALLOC_QTY");
		ArrayList<String> ia = new ArrayList<String>();
		// The match key depends on the view. Assorted or detailed rows match on class, color and
		// edition (plus EGN_STR when assorted); otherwise they match on PROD_ID alone.
		if (assorted || detailCheck.isSelected()) {
			ia.add("PROD_CLS_ID");
			ia.add("COLOR_ID");
			ia.add("EDITION");
			if (assorted)
				ia.add("EGN_STR");
		} else
			ia.add("PROD_ID");
		String[] cols = (String[]) ia.toArray(new String[0]);
		DataRow keyRow = new DataRow(ds, cols);
		String editon = null;
		for (int i = 0; i < allocSet.recordCount(); i++) {
			BigDecimal allocSum = BigDecimal.ZERO;
			Record rec = allocSet.getRecord(i);
			BigDecimal toAlloc = rec.getField("QTY_ACBL").getNumber();
			for (int j = 0; j < cols.length; j++) {
				// EGN_STR and EDITION are the only string key columns; the other key columns are
				// numeric and are set as BigDecimal.
				if (cols[j].equals("EGN_STR") || cols[j].equals("EDITION")) {
					keyRow.setString(cols[j], rec.getField(cols[j]).getString());
				} else
					keyRow.setBigDecimal(cols[j], rec.getField(cols[j]).getNumber());
			}
			// 32: locate first match, 2: locate next match
			if (ds.locate(keyRow, 32)) {
				BigDecimal toStore; 
				if (toAlloc.compareTo(ds.getBigDecimal(aCol)) < 0) {
					// A negative or zero remainder stores zero, so a row is never given a negative
					// allocation.
					toStore = (toAlloc.compareTo(BigDecimal.ZERO) > 0 ? toAlloc : BigDecimal.ZERO);
					ds.setBigDecimal(aCol, toStore);
				} else
					toStore = ds.getBigDecimal(aCol);
				toAlloc = toAlloc.subtract(toStore);
				// Walks the remaining rows with the same key. Rows after the budget runs out are
				// set to zero, never negative, because toStore is clamped at zero.
				while (ds.locate(keyRow, 2)) {
					if (toAlloc.compareTo(ds.getBigDecimal(aCol)) < 0) {
						toStore = (toAlloc.compareTo(BigDecimal.ZERO) > 0 ? toAlloc : BigDecimal.ZERO);
						ds.setBigDecimal(aCol, toStore);
					} else
						toStore = ds.getBigDecimal(aCol);
					toAlloc = toAlloc.subtract(toStore);
				}
			}
		}
		// Re-enters the current row so bound controls and listeners pick up the values changed
		// while locating.
		ds.goToRow(ds.getLongRow());
		updateControls();
	}

	private void refreshView(boolean reGather) {
		if (loading)
			return;
		if (reGather) {
			// The prior loading value is restored rather than cleared, although the guard above
			// means it is false on entry here.
			boolean lsd = loading;
			try {
				loading = true;
				stockTable.getDataSet().refilter();
			} finally {
				loading = lsd;
			}
		}
		detailTable.getDataSet().refilter();
		// With autoLoad, aggregated columns are reloaded: box columns for assorted data and
		// quantity/value columns otherwise.
		if (autoLoad) {
			if (assorted)
				loadAggregatedRows(allocTdDataSet, columnNames,
						new String[] { "CNTR_BOX", "TASK_BOX", "ALLOC_BOX" }, batchGroupDataSet);
			else
				loadAggregatedRows(allocDataSet, columnNames, new String[] { "CNTR_QTY", "CNTR_VAL", "TASK_QTY",
						"TASK_VAL", "ALLOC_QTY", "ALLOC_VAL" }, dtlAllocViewDataSet);
		}
		// Moves to the first detail row only when the set is open, has rows and is not already
		// there, which avoids a needless navigation event.
		if (detailTable.getDataSet().isOpen() && detailTable.getDataSet().rowCount() > 0) {
			if (!detailTable.getDataSet().atFirst())
				detailTable.getDataSet().first();
		}
		// The quantity summary is rebuilt only while automatic allocation is selected.
		if (autoAllocCheck.isSelected())
			buildQtySummary();
		updateControls();
	}
}
