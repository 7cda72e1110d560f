/*
 * Shows a modal picker that queries records from the remote InvoiceVerificationQuota service and
 * hands the rows the user chooses back to the caller as a RecordSet. The static select method
 * places the dialog under the caller's nearest Dialog or Frame, copies the caller's bound tree and
 * picks single or multiple selection, then blocks until the dialog is disposed. When the window
 * first opens, a background fetch loads the BOOLEAN and DR_TYPE code sets, then fills the filter
 * panels and may run a query straight away. Each query merges the filter with the bound tree and a
 * row cap before loading the result into the list table. In stepping mode the user moves rows
 * between the list and a selected table, matched by STB_NUM, and confirming returns either the
 * whole selected table or the highlighted list rows.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceVerificationQuota;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog whose only output is resultRecordSet, which stays null unless SelectAction fills it
 * before disposing.
 */
public class InvoiceVerificationStockBillSelectDialog extends JDialog {
	
	/**
	 * The actions are created by field initializers, which run before the constructor body calls
	 * setupDialog, so buildComponents can bind them to buttons.
	 */
	private CancelAction cancelAction = new CancelAction();
	private SteppingAction steppingAction = new SteppingAction();
	private AppendAction appendAction = new AppendAction();
	private AppendAllAction appendAllAction = new AppendAllAction();
	private RemoveAction removeAction = new RemoveAction();
	private RemoveAllAction removeAllAction = new RemoveAllAction();
	private SelectAllAction selectAllAction = new SelectAllAction();
	private SelectAction selectAction = new SelectAction();
	private QueryAction queryAction = new QueryAction();
	
	/**
	 * Holds the rows collected in stepping mode; its structure is cloned from listDataSet, so rows
	 * copy between the two datasets column for column.
	 */
	private StorageDataSet selectedDataSet;
	private JLabel selectedCountLabel;
	private JLabel lineCountCaption;
	private JPanel selectedButtonsPanel;
	private JdbTable selectedTable;
	private JPanel selectedPanel;
	private JPanel selectedContentPanel;
	private TableScrollPane selectedScrollPane;
	private JPanel transferButtonsPanel;
	private JButton removeAllButton;
	private JButton removeButton;
	private JButton appendAllButton;
	private JButton appendButton;
	private JCheckBox steppingCheckBox;
	private JPanel listPanel;
	private JPanel searchPanel;
	private JPanel searchContentPanel;
	private DataSetFilterPanel filterPanel;
	private JSplitPane filterSplitPane;
	private ConditionTreePanel conditionTreePanel;
	private SortListPanel sortListPanel;
	private JPanel modeButtonsPanel;
	private ButtonGroup modeButtonGroup = new ButtonGroup();
	private JPanel advancedPanel;
	private JRadioButton advancedModeRadio;
	private JRadioButton simpleModeRadio;
	/**
	 * Filled from the BOOLEAN code set once the lookup fetch finishes.
	 */
	private StorageDataSet booleanDataSet;
	/**
	 * Filled from the DR_TYPE code set; it backs the pick list of the description column and stays
	 * empty until the lookup fetch finishes.
	 */
	private StorageDataSet drTypeDataSet;
	/**
	 * Holds the current query result; each query empties it first, and stepping moves rows out of
	 * it and back into it.
	 */
	private StorageDataSet listDataSet;
	private TableScrollPane listScrollPane;
	private JPanel listContentPanel;
	private JdbTable listTable;
	private JPanel listFillerPanel;
	private JLabel rowCountCaption;
	private JLabel listCountLabel;
	private JLabel maxRowsCaption;
	private JPanel listFooterPanel;
	private JSpinner maxRowsSpinner;
	private JPanel buttonsPanel;
	private JButton selectButton;
	private JPanel buttonSpacerPanel;
	private JButton selectAllButton;
	private JButton queryButton;
	private JButton confirmButton;
	private JPanel bottomPanel;

	/**
	 * Runs both the lookup fetch and every query; QueryAction starts nothing while this worker is
	 * not idle.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Cleared when the lookup hook runs; windowOpened does nothing once it is false.
	 */
	private boolean firstOpen = true;
	/**
	 * Set by select; it decides whether Select All can be enabled and whether the stepping check
	 * box is shown.
	 */
	private boolean multiSelect = false;
	/**
	 * When true, SelectAction returns every row of selectedDataSet and a double-click moves rows;
	 * when false, it returns the highlighted list rows and a double-click confirms.
	 */
	private boolean steppingActive = true;
	private RecordSet resultRecordSet;
	private Component ownerComponent = null;
	/**
	 * Static, so the value is shared by every dialog: once MANDATORY_MAX_ROWS lowers it through
	 * Math.min, later dialogs start from the lowered value too.
	 */
	private static int maxRowsLimit = 1000;
	/**
	 * Loaded from the caller's tree through marshal and unmarshal into this dialog's own instance,
	 * and sent as "bound" with every query.
	 */
	private ConditionTree boundTree = new ConditionTree();
	private boolean autoQuery = false;
	
	/**
	 * Used only in simple mode, as the value of the CA_UNIT_ID = condition.
	 */
	private BigDecimal unitId;
	/**
	 * -1 means no default date range; fetchLookupData sets it from DEFAULT_DAYS_IN_DOC_FILTER and
	 * leaves it unchanged when that value does not parse.
	 */
	private int defaultDays = -1;
	
	/**
	 * Filled from listDataSet's columns in applyLookupData and given to the condition tree panel.
	 */
	ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();
	
	/**
	 * Copies each selected source row into the destination unless a destination row with the same
	 * STB_NUM exists, then deletes every selected row from the source, so a duplicate is dropped
	 * rather than moved back. Deleting works from internal row ids captured beforehand, because
	 * each delete shifts the visible indexes: with rows 2 and 5 selected, deleting row 2 first
	 * would turn row 5 into row 4.
	 */
	private void moveSelectedRows(JdbTable srcTable, DataSet dstDataSet) {
		// Nothing is selected, so nothing moves and the button states are not refreshed.
		if (srcTable.getSelectedRow() < 0) {
			return;
		}
		DataSet srcDataSet = srcTable.getDataSet();
		int[] selectedRows = srcTable.getSelectedRows();
		DataRow dataRow = new DataRow(srcDataSet);
		DataRow rowToAppend = new DataRow(dstDataSet);
		// Search key that carries only STB_NUM, used to look for an existing destination row
		// before copying.
		DataRow row2 = new DataRow(dstDataSet, new String[] { "STB_NUM" });
		
		
		for (int i : selectedRows) {
			srcDataSet.getDataRow(i, dataRow);
			row2.setString("STB_NUM", dataRow.getString("STB_NUM"));
			// A match means the number is already present, so this row is not copied but is still
			// removed from the source below.
			if (!dstDataSet.locate(row2, 32)) {
				dataRow.copyTo(rowToAppend);
				dstDataSet.addRow(rowToAppend);
				dstDataSet.last();
			}
			
		}
		// Every internal id is captured before any delete, because goToRow indexes would go stale
		// once the first row is gone.
		long internalRows[] = new long[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			srcDataSet.goToRow(selectedRows[i]);
			internalRows[i] = srcDataSet.getInternalRow();
		}
		for (long r : internalRows) {
			srcDataSet.goToInternalRow(r);
			srcDataSet.deleteRow();
		}
		// Both datasets are posted so the tables and row counts show the change before the buttons
		// are refreshed.
		dstDataSet.post();
		srcDataSet.post();
		refreshButtonStates();
	}
	
	/**
	 * Same move as moveSelectedRows, used by the append-all and remove-all actions after they
	 * select every row; the early return covers an empty table, where selectAll leaves nothing
	 * selected.
	 */
	private void moveSelectedRowsAndPost(JdbTable srcTable, DataSet dstDataSet) {
		if (srcTable.getSelectedRow() < 0) {
			return;
		} else {
			moveSelectedRows(srcTable, dstDataSet);
			dstDataSet.post();
			DataSet srcDataSet = srcTable.getDataSet();
			srcDataSet.post();
		}
	}
	
	/**
	 * Entry point. The owner is the parent when it is a Dialog or a Frame; otherwise the method
	 * walks getParent up to the first Dialog or Frame and builds an ownerless dialog if none is
	 * found. Because the dialog is modal, setVisible blocks, and the method returns null when the
	 * user cancels or closes the window, or the chosen rows otherwise.
	 */
	public static RecordSet select(Component parent, BigDecimal unitId, ConditionTree boundTree, boolean multiSelect, boolean autoQuery)  {
		InvoiceVerificationStockBillSelectDialog dialog;
		if (parent instanceof Dialog) {
			dialog = new InvoiceVerificationStockBillSelectDialog((Dialog)parent);
		} else if (!(parent instanceof Frame)) {
			// parent is dereferenced here whenever it is neither a Dialog nor a Frame, so callers
			// must pass a component.
			Container parentize = parent.getParent();
			while (parentize != null && !(parentize instanceof Dialog) && !(parentize instanceof Frame)) {
				parentize = parentize.getParent();
			}
			if (parentize != null) {
				if (parentize instanceof Dialog) {
					dialog = new InvoiceVerificationStockBillSelectDialog((Dialog)parentize);
				} else {
					dialog = new InvoiceVerificationStockBillSelectDialog((Frame)parentize);
				}
			} else {
				dialog = new InvoiceVerificationStockBillSelectDialog();
			}
		} else {
			dialog = new InvoiceVerificationStockBillSelectDialog((Frame)parent);
		}
		dialog.setLocationRelativeTo(parent);
		if (boundTree != null) {
			// When no tree is passed, the dialog's own empty tree is sent as the bound condition.
			dialog.boundTree.unmarshal(boundTree.marshal());
		}
		dialog.multiSelect = multiSelect;
		if (multiSelect){
			dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// The check box starts unchecked, so doClick checks it and fires SteppingAction, which
			// shows the selected panel and hides Select All; multi-select therefore opens in
			// stepping mode.
			dialog.steppingActive = true;
			dialog.steppingCheckBox.doClick();
		} else {
			// Single selection never steps: the check box is hidden and SelectAction returns the
			// one highlighted list row.
			dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			dialog.steppingActive = false;
		}
		dialog.unitId = unitId;
		dialog.steppingCheckBox.setVisible(multiSelect);
		dialog.steppingCheckBox.requestFocus();
		dialog.autoQuery = autoQuery;
		// Reset before showing, so only a later SelectAction can set a result.
		dialog.resultRecordSet = null;
		dialog.ownerComponent = parent;
		// Blocks here until dispose runs in SelectAction, CancelAction or the window close.
		dialog.setVisible(true);
		return dialog.resultRecordSet;
	}
	
	/**
	 * Recomputes the enabled state and counters from both datasets. Select needs a highlighted
	 * list row, except in multi-select stepping mode, where it needs at least one collected row;
	 * Select All needs multi-select and a non-empty list. The append buttons follow the list rows
	 * and the remove buttons follow the collected rows.
	 */
	private void refreshButtonStates() {
		boolean selectEnabled = listTable.getSelectedRowCount() > 0;
		boolean selectAllEnabled = multiSelect && listDataSet.getRowCount() > 0;
		if (multiSelect && steppingActive) {
			selectEnabled = selectedDataSet.getRowCount() > 0;
		}
		selectAction.setEnabled(selectEnabled);
		selectAllAction.setEnabled(selectAllEnabled);
		
		if(listDataSet.getRowCount() == 0||!listDataSet.isOpen()) {
			appendButton.setEnabled(false);
			appendAllButton.setEnabled(false);
		}else {
			appendButton.setEnabled(true);
			appendAllButton.setEnabled(true);
		}
	
		if(selectedDataSet.getRowCount() == 0||!selectedDataSet.isOpen()) {
			removeButton.setEnabled(false);
			removeAllButton.setEnabled(false);
		}else {
			removeButton.setEnabled(true);
			removeAllButton.setEnabled(true);
		}
		listCountLabel.setText(listDataSet.rowCount()+"");
		selectedCountLabel.setText(selectedDataSet.rowCount()+"");
		
	}
	
	/**
	 * Shared by every constructor. Exceptions from buildComponents are only printed, so the dialog
	 * still opens even if some part of the layout failed.
	 */
	private void setupDialog() {
		setBounds(0, 0, 700, 550);
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;
		filterPanel.addLayoutListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent arg0) {
			}
		});
		// The filter layout is stored under the class path and panel name, e.g.
		// "com/jalratro/crosslink/finance/currentaccounting/client/InvoiceVerificationStockBillSelectDialog#dataSetFilterPanel".
		filterPanel.loadConfig(listDataSet, getClass().getName().replace('.', '/') + "#" + filterPanel.getName());
		// Stays 0 when the parameter is missing or not a number, which leaves the spinner without
		// a mandatory cap.
		int maxRowsMandatory = 0;
		try {
			maxRowsMandatory = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
		} catch (Exception e) {
		
		}
		// With the parameter at 500 the limit becomes min(1000, 500) = 500 and the spinner range 1
		// to 500; with 2000 the limit stays 1000 while the spinner may still go up to 2000.
		if (maxRowsMandatory > 0) {
			maxRowsLimit = Math.min(maxRowsLimit, maxRowsMandatory);
			SpinnerNumberModel model = (SpinnerNumberModel) maxRowsSpinner
					.getModel();
			model.setMinimum(1);
			model.setMaximum(maxRowsMandatory);
		}
		maxRowsSpinner.setValue(Integer.valueOf(maxRowsLimit));
		pack();
		
		// The three arrays run in parallel: index 0 pairs key "SL", default "F9" and selectAction;
		// index 1 pairs "ES", "ESC" and cancelAction.
		String[] actionKeys = new String[] { "SL", "ES" };
		String[] defaultActionKeys = new String[] { "F9", "ESC" };
		Action[] actions = new Action[] { selectAction, cancelAction };
		
		// Expected as entries separated by semicolons, e.g. "SL=F5;ES=ESC" maps SL to F5 and ES to
		// ESC.
		String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		HashMap<String, String> definedActionKeys = new HashMap<String, String>();
		if (defaultHotKeys.length() > 0) {
			for (String s : defaultHotKeys.split(";")) {
				// Skips empty entries, entries without '=' and entries ending in '=', so "SL=" is
				// ignored.
				if (s.length() == 0 || s.indexOf('=') < 0 || s.indexOf('=') == s.length() - 1) continue;
				int p = s.indexOf('=');
				// Splits at the first '=', so the key is the text before it and the stroke is
				// everything after it.
				definedActionKeys.put(s.substring(0, p), s.substring(p + 1));
			}
		}

		// Bound on the content pane for ancestors of the focused component, so the keys work
		// wherever focus sits inside the dialog.
		InputMap inputMap = ((JComponent)this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = ((JComponent)this.getContentPane()).getActionMap();
		for (int i = 0; i < actionKeys.length; i++) {
			String actionKey = actionKeys[i];
			KeyStroke keyStroke = null;
			String keyDef = definedActionKeys.get(actionKey);
			// If the configured text yields no stroke, a configured entry leaves that action
			// unbound, while a missing entry falls back to the default key.
			if((keyStroke = KeyStrokeHelper.buildKeyStroke(keyDef)) == null) {
				if (keyDef != null) {
					continue;
				}
				keyStroke = KeyStrokeHelper.buildKeyStroke(defaultActionKeys[i]);
			}
			inputMap.put(keyStroke, actionKey);
			actionMap.put(actionKey, actions[i]);
		}
		
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
		// Enter triggers the query button.
		getRootPane().setDefaultButton(queryButton);
	}
	
	public InvoiceVerificationStockBillSelectDialog() {
		super();
		setupDialog();
	}
	
	public InvoiceVerificationStockBillSelectDialog(Dialog owner) {
		super(owner);
		setupDialog();
	}
	
	public InvoiceVerificationStockBillSelectDialog(Frame owner) {
		super(owner);
		setupDialog();
	}

	/**
	 * Defines the nine list columns, opens both datasets and lays out the dialog: the selected
	 * panel on the west, hidden until stepping; the select and cancel buttons on the east; the
	 * list with its search panel in the centre; and a bottom panel the wire worker uses.
	 */
	private void buildComponents() throws Exception {
		booleanDataSet = new StorageDataSet();
		drTypeDataSet = new StorageDataSet();
		listDataSet = new StorageDataSet();
		
		Column column;
		// Each column model names its source as "TABLE.FIELD", and the same columns are written
		// into the returned records.
		column = new Column();																//#0
		column.setVisible(0);
		column.setModel("IVV_QTA.UNIT_ID");
		
		Column column1 = new Column();														//STB_UNIT_ID
		column1.setVisible(0);																//#1
		column1.setModel("IVV_QTA.STB_UNIT_ID");
		
		Column column2 = new Column();
		column2.setModel("STB_UNIT.STB_UNIT_NUM");											//STB_UNIT_NUM		
 																							//#2
		Column column3 = new Column();
		column3.setModel("IVV_QTA.STB_NUM");												//STB_NUM#3
																							//FSCL_DATE
		Column column4 = new Column();														//#4
		column4.setModel("STB.FSCL_DATE");
		
		Column column5 = new Column();												//DR_TYPE#5
		column5.setVisible(0);
		column5.setModel("STB.DR_TYPE");
		
		Column column6 = new Column();														//DR_TYPE_DESC#6
		// Pick list that matches this row's DR_TYPE against drTypeDataSet's CODE column and shows
		// that entry's DESCRIPTION.
		column6.setPickList(new PickListDescriptor(drTypeDataSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] { "DR_TYPE" }, "DESCRIPTION",
				true));
		column6.setModel("SYS_CODE_DESC.DR_TYPE_DESC");
		
		Column column7 = new Column();														//INV_QTA#7
		column7.setModel("IVV_QTA.INV_QTA");
		
		Column column8 = new Column();														//USED_QTA#8
		column8.setModel("IVV_QTA.USED_QTA");
		
		listDataSet.setColumns(new Column[] { column,column1,column2,column3,column4,column5,
				column6,column7,column8});
		
		// Opened here so the tables, locate and row counts work before any query runs.
		listDataSet.open();
		
		selectedDataSet = new StorageDataSet();
		// Cloning gives the selected set the same columns, so DataRow.copyTo works in both
		// directions and both result paths build the same record format.
		selectedDataSet = listDataSet.cloneDataSetStructure();
		selectedDataSet.open();

		this.setName("ivvPcSelectDialog");
		// Modality is what makes select block until the dialog closes.
		this.setModal(true);
		this.getContentPane().setLayout(new BorderLayout());
		this.addWindowListener(new ThisWindowListener());
		// Closing the window disposes it without setting a result, so select returns null.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setResizable(true);
		this.setTitle(MessageFormat.format(
				DataModel.getDefault().getCaption("SELECT_OF"), DataModel
						.getDefault().getCaption("IVV_STB")));

		selectedPanel = new JPanel();
		selectedPanel.setVisible(false);
		selectedPanel.setLayout(new BorderLayout());
		selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SELECTED_LIST"), TitledBorder.LEFT,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.getContentPane().add(selectedPanel, BorderLayout.WEST);

		selectedContentPanel = new JPanel();
		selectedContentPanel.setLayout(new BorderLayout());
		selectedPanel.add(selectedContentPanel);

		selectedScrollPane = new TableScrollPane();
		selectedContentPanel.add(selectedScrollPane);

		selectedTable = new JdbTable();
		selectedTable.setName("selectedTable");
		selectedTable.setDataSet(selectedDataSet);
		selectedTable.setEditable(false);
		selectedScrollPane.setPreferredSize(new Dimension(selectedTable
				.getRowHeight() * 10, selectedTable.getRowHeight() * 15));
		selectedScrollPane.setViewportView(selectedTable);

		selectedButtonsPanel = new JPanel();
		selectedContentPanel.add(selectedButtonsPanel, BorderLayout.SOUTH);
		FlowLayout selectedButtonsPanelLayout = new FlowLayout();
		selectedButtonsPanelLayout.setAlignment(FlowLayout.RIGHT);
		selectedButtonsPanel.setLayout(selectedButtonsPanelLayout);

		lineCountCaption = new JLabel();
		lineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		selectedButtonsPanel.add(lineCountCaption);

		selectedCountLabel = new JLabel();
		selectedCountLabel.setText("0");
		selectedButtonsPanel.add(selectedCountLabel);

		transferButtonsPanel = new JPanel();
		GridBagLayout transferButtonsPanelLayout = new GridBagLayout();
		// Rows of height 5 separate the four transfer buttons, which sit at grid rows 0, 2, 4 and
		// 6.
		transferButtonsPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
		transferButtonsPanelLayout.columnWidths = new int[] { 5, 5, 5 };
		transferButtonsPanel.setLayout(transferButtonsPanelLayout);
		selectedPanel.add(transferButtonsPanel, BorderLayout.EAST);

		appendButton = new JButton();
		appendButton.setAction(appendAction);
		transferButtonsPanel.add(appendButton, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		appendAllButton = new JButton();
		appendAllButton.setAction(appendAllAction);
		transferButtonsPanel.add(appendAllButton, new GridBagConstraints(1, 2,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		removeButton = new JButton();
		removeButton.setAction(removeAction);
		transferButtonsPanel.add(removeButton, new GridBagConstraints(1, 4, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		removeAllButton = new JButton();
		removeAllButton.setAction(removeAllAction);
		transferButtonsPanel.add(removeAllButton, new GridBagConstraints(1, 6,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		buttonsPanel = new JPanel();
		GridBagLayout buttonsPanelLayout = new GridBagLayout();
		buttonsPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		buttonsPanelLayout.columnWidths = new int[] { 5, 0, 5 };
		buttonsPanel.setLayout(buttonsPanelLayout);
		this.getContentPane().add(buttonsPanel, BorderLayout.EAST);

		confirmButton = new JButton();
		// confirmButton carries selectAction; the steps that move rows enable or disable it
		// directly.
		confirmButton.setAction(selectAction);
		buttonsPanel.add(confirmButton, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 0), 0, 0));

		selectButton = new JButton();
		// selectButton carries cancelAction, so it closes the dialog without a result.
		selectButton.setAction(cancelAction);
		buttonsPanel.add(selectButton, new GridBagConstraints(1, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		steppingCheckBox = new JCheckBox();
		steppingCheckBox.setAction(steppingAction);
		steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
		buttonsPanel.add(steppingCheckBox, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		buttonSpacerPanel = new JPanel();
		// The spacer takes all spare vertical weight, which pushes selectAllButton to the bottom
		// of the column.
		buttonsPanel.add(buttonSpacerPanel, new GridBagConstraints(1, 6, 1, 1,
				0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		selectAllButton = new JButton();
		selectAllButton.setAction(selectAllAction);
		buttonsPanel.add(selectAllButton, new GridBagConstraints(1, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		this.getContentPane().add(listPanel);

		listContentPanel = new JPanel();
		listContentPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		listPanel.add(listContentPanel);
		listContentPanel.setLayout(new BorderLayout());

		listScrollPane = new TableScrollPane();
		listContentPanel.add(listScrollPane);

		listTable = new JdbTable();
		listTable.setName("listTable");
		
		// Handles double-clicks: confirm outside stepping mode, move rows inside it.
		listTable.addMouseListener(new ListTableMouseListener());
		listTable.setDataSet(listDataSet);
		listTable.setEditable(false);
		listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 15, listTable.getRowHeight() * 15));
		listScrollPane.setViewportView(listTable);

		listFooterPanel = new JPanel();
		listContentPanel.add(listFooterPanel, BorderLayout.SOUTH);
		GridBagLayout listFooterPanelLayout = new GridBagLayout();
		listFooterPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		listFooterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		listFooterPanel.setLayout(listFooterPanelLayout);

		maxRowsCaption = new JLabel();
		listFooterPanel.add(maxRowsCaption, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		maxRowsCaption.setText(DataModel.getDefault().getLabel("MAX_ROWS"));

		maxRowsSpinner = new JSpinner();
		((JSpinner.NumberEditor) maxRowsSpinner.getEditor()).getTextField()
				.setColumns(7);
		listFooterPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		listFillerPanel = new JPanel();
		listFillerPanel.setLayout(new BorderLayout());
		// The filler takes all spare width, separating the max-rows controls on the left from the
		// row count on the right.
		listFooterPanel.add(listFillerPanel, new GridBagConstraints(3, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rowCountCaption = new JLabel();
		listFooterPanel.add(rowCountCaption, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

		listCountLabel = new JLabel();
		listFooterPanel.add(listCountLabel, new GridBagConstraints(5, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		listCountLabel.setText("0");

		searchPanel = new JPanel();
		searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		searchPanel.setLayout(new BorderLayout());
		listPanel.add(searchPanel, BorderLayout.NORTH);

		searchContentPanel = new JPanel();
		GridBagLayout jPanel3Layout = new GridBagLayout();
		searchContentPanel.setLayout(jPanel3Layout);
		searchPanel.add(searchContentPanel);

		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("dataSetFilterPanel");
		searchContentPanel.add(filterPanel, new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		filterSplitPane = new JSplitPane();
		filterSplitPane.setResizeWeight(0.8);
		filterSplitPane.setOneTouchExpandable(true);
		// Hidden until advanced mode swaps it in for the filter panel.
		filterSplitPane.setVisible(false);
		searchContentPanel.add(filterSplitPane, new GridBagConstraints(0, 1, 1,
				1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		conditionTreePanel = new ConditionTreePanel();
		filterSplitPane.setLeftComponent(conditionTreePanel);

		sortListPanel = new SortListPanel();
		filterSplitPane.setRightComponent(sortListPanel);

		modeButtonsPanel = new JPanel();
		GridBagLayout modeButtonsPanelLayout = new GridBagLayout();
		modeButtonsPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		modeButtonsPanelLayout.columnWidths = new int[] { 5, 0, 5 };
		modeButtonsPanel.setLayout(modeButtonsPanelLayout);
		searchPanel.add(modeButtonsPanel, BorderLayout.EAST);

		queryButton = new JButton();
		modeButtonsPanel.add(queryButton, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		queryButton.setAction(queryAction);

		simpleModeRadio = new JRadioButton();
		modeButtonGroup.add(simpleModeRadio);
		// Simple mode is the default, so QueryAction uses the filter panel unless the advanced
		// radio is chosen.
		simpleModeRadio.setSelected(true);
		simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
		simpleModeRadio.setText(DataModel.getDefault().getCaption(
				"SIMPLE_MODE"));
		modeButtonsPanel.add(simpleModeRadio, new GridBagConstraints(1, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		advancedModeRadio = new JRadioButton();
		advancedModeRadio.addActionListener(new AdvancedModeRadioActionListener());
		modeButtonGroup.add(advancedModeRadio);
		advancedModeRadio.setText(DataModel.getDefault().getCaption(
				"ADVANCED_MODE"));
		modeButtonsPanel.add(advancedModeRadio, new GridBagConstraints(1, 4, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		advancedPanel = new JPanel();
		advancedPanel.setLayout(new BorderLayout());
		modeButtonsPanel.add(advancedPanel, new GridBagConstraints(1, 5, 1, 1,
				0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		bottomPanel = new JPanel();
		// Handed to the wire worker in windowOpened.
		this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.setLayout(new BorderLayout());
	}

	/**
	 * Runs setup only on the first open. It sets the corrector, resumer, hook and worker before
	 * start, so the fetched lookups always reach the hook; both the corrector and the resumer only
	 * refresh the buttons.
	 */
	private class ThisWindowListener extends WindowAdapter{
		public void windowOpened(WindowEvent e) {
			if (!firstOpen) {
				return;
			}
			wireWorker.attachDesktop(getTitle(), 3,
					bottomPanel, new Component[] { listPanel, buttonsPanel });
			wireWorker.setCorrector(new WireWorker.Corrector() {
				
				public void correct(Throwable throwable) {
					refreshButtonStates();
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				
				public void resume() {
					refreshButtonStates();
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				
				// Receives the RecordSet array from fetchLookupData. The filter initializer is
				// assigned before initializeFilter so the default dates are applied, and any
				// failure is shown in a message box rather than thrown.
				public void hook(Object returnee) {
					firstOpen = false;
					try {
						applyLookupData(returnee);
						filterPanel.initializer = new DataSetFilterPanel.Initializer() {
							public void initialize(DataSet ds) {
								applyDefaultDates(ds);
							}
						};
						filterPanel.initializeFilter();
					} catch (Exception e) {
						JOptionPane.showMessageDialog(InvoiceVerificationStockBillSelectDialog.this,
								ExceptionFormat.format(e), getTitle(),
								0);
					}
					if (autoQuery) {
						// Deferred to a later event so it runs after this hook returns;
						// QueryAction itself does nothing while the worker is still busy.
						SwingUtilities.invokeLater(new Runnable() {
							
							public void run() {
								queryAction.actionPerformed(new ActionEvent(queryAction, 0, (String)queryAction.getValue(Action.ACTION_COMMAND_KEY)));
							}
						});
						
					}
					refreshButtonStates();
				}
			});
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Runs as the worker's job; its return value becomes the hook's returnee.
					return fetchLookupData();
				}
			});
			wireWorker.start();
		}
	}
	
	/**
	 * Returns the BOOLEAN code set at index 0 and the DR_TYPE code set at index 1, the order
	 * applyLookupData reads them in, and loads defaultDays along the way.
	 */
	private Object fetchLookupData() throws Exception {
		RecordSet[] lookup = new RecordSet[2];
		lookup[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		lookup[1] = SysCodeHelper.getRecordSet("DR_TYPE");
		try {
			// A missing or non-numeric parameter lands in the catch and keeps the -1 default.
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception ignore) {
		
		}
		return lookup;
	}
	
	/**
	 * Casts the returnee back to the array from fetchLookupData, then builds the condition and
	 * sort items from listDataSet's columns for the advanced-mode panels.
	 */
	private void applyLookupData(Object lookup) throws Exception {
		DataSetHelper.loadFromRecordSet(booleanDataSet, ((RecordSet[]) lookup)[0]);
		DataSetHelper.loadFromRecordSet(drTypeDataSet,((RecordSet[]) lookup)[1]);
	
		ArrayList sortItems = new ArrayList();
		ConditionItemsHelper.load(conditionItems, listDataSet, null);
		SortItemsHelper.load(sortItems, listDataSet, null);
		conditionTreePanel.setItems(conditionItems);
		sortListPanel.setItems(sortItems);
	}
	
	/**
	 * Presets a date range on the filter dataset. With defaultDays 7, TO_DATE is the current time
	 * and FROM_DATE is 6 days earlier, which spans 7 days counting today. A value of zero or less
	 * leaves both fields alone, as does a filter dataset without those columns.
	 */
	private void applyDefaultDates(DataSet ds) {
		if (defaultDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String colId = "FSCL_DATE#TO_DATE";
			if (ds.hasColumn(colId) != null) {
				ds.setDate(colId, new Date(calendar.getTimeInMillis()));
			}
			colId = "FSCL_DATE#FROM_DATE";
			if (ds.hasColumn(colId) != null) {
				// The same calendar is moved only after TO_DATE has been set, so TO_DATE keeps the
				// current time.
				calendar.add(Calendar.DATE, -(defaultDays - 1));
				ds.setDate(colId, new Date(calendar.getTimeInMillis()));
			}
		}
	}
	
	/**
	 * Simple mode: the filter panel becomes the query source and the split pane is hidden.
	 */
	private class SimpleModeRadioActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			filterPanel.setVisible(true);
			filterSplitPane.setVisible(false);
		}
	}
	
	/**
	 * Advanced mode: the condition tree and sort list become the query source.
	 */
	private class AdvancedModeRadioActionListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			filterPanel.setVisible(false);
			filterSplitPane.setVisible(true);
			// A proportional divider location only takes effect once the pane has a size, so it is
			// set after the layout pass caused by showing it.
			SwingUtilities.invokeLater(new Runnable() {

				
				public void run() {
					filterSplitPane.setDividerLocation(1.0);
				}
			});
		}
	}
	
	/**
	 * Closes the dialog without a result, so select returns null.
	 */
	private class CancelAction extends AbstractAction {
		
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"),
					null);
		}

		
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}
	
	/**
	 * Toggles stepping mode. Checking it shows the selected panel, hides Select All and enables
	 * confirm only when rows are already collected. Unchecking it hides the panel, shows Select
	 * All and enables confirm when a list row is highlighted. The dialog then repacks and
	 * recentres to fit the panel.
	 */
	private class SteppingAction extends AbstractAction {
		
		public void actionPerformed(ActionEvent e) {
			if (steppingCheckBox.isSelected()) {
				if (selectedTable.getRowCount() > 0) {
					confirmButton.setEnabled(true);
				} else {
					confirmButton.setEnabled(false);
				}
				steppingActive = true;
				selectAllButton.setVisible(false);
				selectedPanel.setVisible(true);
				pack();
				setLocationRelativeTo(ownerComponent);
			} else {
				steppingActive = false;
				selectedPanel.setVisible(false);
				selectAllButton.setVisible(true);
				confirmButton.setEnabled(listTable.getSelectedRows().length > 0);
				pack();
				setLocationRelativeTo(ownerComponent);
			}
			pack();
			setLocationRelativeTo(ownerComponent);
		}
	}
	
	/**
	 * Moves the highlighted list rows into the selected set, then sets the append buttons from the
	 * list rows still highlighted and the remove and confirm buttons from the collected rows,
	 * overriding the states refreshButtonStates just set.
	 */
	private class AppendAction extends AbstractAction {
		AppendAction() {
			super("<", null);
		}

		
		public void actionPerformed(ActionEvent e) {
			// Only a click on appendButton itself acts; the same action triggered from another
			// source is ignored.
			if (e.getSource().equals(appendButton)) {
				moveSelectedRows(listTable, selectedDataSet);
				listCountLabel.setText(listDataSet.rowCount()+"");
				selectedCountLabel.setText(selectedDataSet.rowCount()+"");
				confirmButton.setEnabled(selectedDataSet.getRowCount() > 0);
				appendButton.setEnabled(listTable.getSelectedRows().length > 0);
				appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
				removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
				removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
	
			}
		}
	}
	
	/**
	 * Highlights every list row and moves them all; rows whose STB_NUM is already collected are
	 * dropped from the list instead of copied.
	 */
	private class AppendAllAction extends AbstractAction {
		AppendAllAction() {
			super("<<", null);
		}

		
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(appendAllButton)) {
				listTable.selectAll();
				moveSelectedRowsAndPost(listTable, selectedDataSet);
				listCountLabel.setText(listDataSet.rowCount()+"");
				selectedCountLabel.setText(selectedDataSet.rowCount()+"");
				confirmButton.setEnabled(selectedDataSet.getRowCount() > 0);
				appendButton.setEnabled(listTable.getSelectedRows().length > 0);
				appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
				removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
				removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
			}
		}
	}
	
	/**
	 * Moves the highlighted collected rows back into the list; a row whose STB_NUM is already in
	 * the list is removed without being copied.
	 */
	private class RemoveAction extends AbstractAction {
		RemoveAction() {
			super(">", null);
		}

		
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(removeButton)) {
				moveSelectedRows(selectedTable, listDataSet);
				listCountLabel.setText(listDataSet.rowCount()+"");
				selectedCountLabel.setText(selectedDataSet.rowCount()+"");
				confirmButton.setEnabled(selectedDataSet.getRowCount() > 0);
				appendButton.setEnabled(listTable.getSelectedRows().length > 0);
				appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
				removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
				removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
			}
		}
	}
	
	/**
	 * Highlights every collected row and moves them all back, which empties the selected set and
	 * disables confirm.
	 */
	private class RemoveAllAction extends AbstractAction {
		RemoveAllAction() {
			super(">>", null);
		}

		
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(removeAllButton)) {
				selectedTable.selectAll();
				moveSelectedRowsAndPost(selectedTable, listDataSet);
				listCountLabel.setText(listDataSet.rowCount()+"");
				selectedCountLabel.setText(selectedDataSet.rowCount()+"");
				confirmButton.setEnabled(selectedDataSet.getRowCount() > 0);
				appendButton.setEnabled(listTable.getSelectedRows().length > 0);
				appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
				removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
				removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
			}
		}
	}
	
	/**
	 * Only highlights every list row; the caller still has to confirm.
	 */
	private class SelectAllAction extends AbstractAction {
		SelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		
		public void actionPerformed(ActionEvent e) {
			listTable.selectAll();
		}
	}
	
	/**
	 * Turns rows into the result. The record format is built from the source dataset's metadata,
	 * one Record is appended per row, and disposing the dialog lets select return it. Outside
	 * stepping mode, with nothing highlighted, it returns without closing.
	 */
	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		
		public void actionPerformed(ActionEvent e) {
			if (steppingActive) {
				if (selectedDataSet.rowCount() < 0) {
					return;
				}
				RecordFormat recordFormat = new RecordFormat("@");
				DataSetHelper.saveMetaToRecordFormat(selectedDataSet,
						recordFormat);
				resultRecordSet = new RecordSet(recordFormat);
				resultRecordSet.setTrace(false);
				DataRow rowToSave = new DataRow(selectedDataSet);
				// Highlights every collected row so that all of them are returned, not only the
				// ones the user last clicked.
				selectedTable.selectAll();
				for (int i : selectedTable.getSelectedRows()) {
					selectedTable.getDataSet().getDataRow(i, rowToSave);
					Record newRecord = new Record(recordFormat);
					DataSetHelper.saveRowToRecord(rowToSave, newRecord);
					resultRecordSet.append(newRecord);
				}
				dispose();
			} else {
				// No highlighted list row means no result, and the dialog stays open.
				if (listTable.getSelectedRow() < 0) {
					return;
				}
				RecordFormat recordFormat = new RecordFormat("@");
				DataSetHelper.saveMetaToRecordFormat(listDataSet,
						recordFormat);
				resultRecordSet = new RecordSet(recordFormat);
				resultRecordSet.setTrace(false);
				DataRow rowToSave = new DataRow(listDataSet);
				for (int i : listTable.getSelectedRows()) {
					listTable.getDataSet().getDataRow(i, rowToSave);
					Record newRecord = new Record(recordFormat);
					DataSetHelper.saveRowToRecord(rowToSave, newRecord);
					resultRecordSet.append(newRecord);
				}
				dispose();
			}
		}
	}
	
	/**
	 * Runs a query and loads its rows into the list. Simple mode filters by unit plus the filter
	 * panel and sends an empty sort list; advanced mode sends the condition tree and sort list as
	 * entered. The request carries the bound tree, filter, sort and maxRows to the remote list
	 * call.
	 */
	private class QueryAction extends AbstractAction {
		QueryAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
		}

		
		public void actionPerformed(ActionEvent e) {
			// Emptied before any checks, so a query that is refused or aborted still leaves the
			// list empty.
			listDataSet.empty();
			
			ConditionTree filterTree = new ConditionTree();
			SortList sortList = new SortList();
			// With a filter of STB_NUM = X the tree becomes AND(CA_UNIT_ID = unitId, STB_NUM = X);
			// with an empty filter it becomes AND(CA_UNIT_ID = unitId).
			if (simpleModeRadio.isSelected()) {
				// The filter panel's tree, when not empty, is combined with the unit condition on
				// CA_UNIT_ID under an AND node.
				filterTree = filterPanel.buildFilterTree();
				// The old root's subtree is taken before setRoot replaces it, otherwise the filter
				// conditions would be lost.
				ConditionTree tree = filterTree.isEmpty() ? null : filterTree.derive(filterTree.getRoot());
				filterTree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode leafNode = new ConditionLeafNode("CA_UNIT_ID",RecordFieldFormat.NUMBER,"=");
				leafNode.setNumber(unitId);
				filterTree.addChildLast(filterTree.getRoot(),leafNode);
				
				if (tree != null) {
					filterTree.addChildLast(filterTree.getRoot(), tree, tree.getRoot());
				}
				filterTree.shear();
			} else {
				// Errors from either panel are shown and stop the query.
				try {
					filterTree = conditionTreePanel.getTree();
					sortList = sortListPanel.getList();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(InvoiceVerificationStockBillSelectDialog.this, ExceptionFormat.format(ex), getTitle(), 0);
					return;
				}
				filterTree.shear();
				// Advanced mode adds no unit condition, so an empty tree is refused with a message
				// instead of being sent.
				if (filterTree.getRoot() == null) {
					JOptionPane.showMessageDialog(InvoiceVerificationStockBillSelectDialog.this, DataModel.getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"), getTitle(), 0);
					return;
				}
			}
			
			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("bound", boundTree);
			params.put("filter", filterTree);
			params.put("sort", sortList);
			params.put("maxRows", (Integer) maxRowsSpinner.getValue());
			
			// A lookup fetch or earlier query still running makes this request a no-op, after the
			// list has already been emptied.
			if (!wireWorker.isIdle()) {
				return;
			}
			
			// Calls the remote list method with the parameter map and two holders: values starts
			// as an empty TransientRecordSet and receives the rows, and cause receives the error
			// text when the call returns false, which is rethrown as a RemoteException.
			class QueryWorker implements WireWorker.Worker {
				private Object params;
				
				public QueryWorker(Object params) {
					this.params = params;
				}

				public Object work() throws Throwable {
					VariantHolder values = new VariantHolder();
					values.value = new TransientRecordSet();
					VariantHolder cause = new VariantHolder();
					if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InvoiceVerificationQuota.class).list(params, values, cause)) {
						throw new RemoteException((String) cause.value);
					}
					return values.value;
				}
			}
			
			wireWorker.setWorker(new QueryWorker(params));
			
			// Removes itself from the worker first, then loads at most the spinner's value of
			// rows, makes the first row current and refreshes the buttons.
			class QueryHook implements WireWorker.Hook {
				public void hook(Object returnee) {
					wireWorker.setHook(null);
					DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet)returnee, true, null, (Integer)maxRowsSpinner.getValue());
					if (!listDataSet.isEmpty()) {
						listDataSet.first();
						appendButton.setEnabled(true);
						appendAllButton.setEnabled(true);
					}
					refreshButtonStates();
				}
			}
			
			wireWorker.setHook(new QueryHook());
			wireWorker.start();
		}
	}
	
	/**
	 * A double-click with fewer than two clicks does nothing. Outside stepping mode it presses
	 * confirm when confirm is enabled; in stepping mode it moves the highlighted rows exactly as
	 * AppendAction does, but only while appendButton is enabled.
	 */
	private class ListTableMouseListener extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e) {
			if (!steppingActive) {
				if (e.getClickCount() >= 2) {
					if (confirmButton.isEnabled()) {
						confirmButton.doClick();
					}
				}
			} else {
				if (e.getClickCount() >= 2) {
					if (appendButton.isEnabled()) {
						moveSelectedRows(listTable, selectedDataSet);
						listCountLabel.setText(listDataSet.rowCount()+"");
						selectedCountLabel.setText(selectedDataSet.rowCount()+"");
						confirmButton.setEnabled(selectedDataSet.getRowCount() > 0);
						appendButton.setEnabled(listTable.getSelectedRows().length > 0);
						appendAllButton.setEnabled(listTable.getSelectedRows().length > 0);
						removeButton.setEnabled(selectedDataSet.getRowCount() > 0);
						removeAllButton.setEnabled(selectedDataSet.getRowCount() > 0);
					}
				}
			}
		}
	}
}
