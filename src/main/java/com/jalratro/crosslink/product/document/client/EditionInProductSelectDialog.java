/*
 * Shows a modal dialog for picking one or more product editions that belong to a given product
 * class. The static select method finds an owning window, builds the dialog, sets the selection
 * mode and blocks in setVisible until the dialog is disposed, then returns the selections field.
 * On the first window-open event, a background worker runs fetchData, which gets the EDITION code
 * list and the editions of the class over RMI; the worker's hook passes that result to loadData,
 * which fills the pick-list and table data sets. The filter panel drives a row filter on the
 * edition data set. Select copies the chosen rows into a RecordSet, while Cancel or closing the
 * window leave it null.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.document.intf.ProductEdition;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;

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
import java.util.HashMap;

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
import javax.swing.border.TitledBorder;

public class EditionInProductSelectDialog extends JDialog {
	private CancelAction cancelAction = new CancelAction();

	private SelectAllAction selectAllAction = new SelectAllAction();

	private SelectAction selectAction = new SelectAction();

	private JPanel centerPanel;

	private JPanel listPanel;

	private TableScrollPane tableScrollPane;

	private JdbTable table;

	private DataSetFilterPanel filterPanel;

	private JPanel southPanel;

	private JPanel buttonPanel;

	private JButton selectButton;

	private JButton selectAllButton;

	private JButton cancelButton;

	private JPanel spacerPanel;

	private StorageDataSet pickDataSet;

	private StorageDataSet editionDataSet;

	/**
	 * Runs fetchData off the event thread once windowOpened has wired its callbacks.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Decides the table's selection mode and whether Select All can be enabled.
	 */
	private boolean multiSelect = false;

	/**
	 * Stays null unless SelectAction completes; select returns it after the modal dialog closes.
	 */
	protected RecordSet selections;

	private BigDecimal productClassId;

	/**
	 * Makes the data load in windowOpened start at most once per dialog.
	 */
	private boolean firstOpen = true;

	/**
	 * The component must not be null, because its getParent is called when it is neither a Dialog
	 * nor a Frame.
	 */
	public static RecordSet select(Component component,
			BigDecimal productClassId, boolean multiSelect) {
		EditionInProductSelectDialog dialog;

		if (component instanceof Dialog) {
			dialog = new EditionInProductSelectDialog((Dialog) component);
		} else if (component instanceof Frame) {
			dialog = new EditionInProductSelectDialog((Frame) component);
		} else {
			// Climbs to the nearest enclosing Dialog or Frame so the modal dialog gets an owner;
			// if none is found, an ownerless dialog is built.
			Container container = component.getParent();

			while ((container != null)
					&& !(container instanceof Dialog || container instanceof Frame)) {
				container = container.getParent();
			}

			if (container != null) {
				if (container instanceof Dialog) {
					dialog = new EditionInProductSelectDialog((Dialog) container);
				} else {
					dialog = new EditionInProductSelectDialog((Frame) container);
				}
			} else {
				dialog = new EditionInProductSelectDialog();
			}
		}

		dialog.setLocationRelativeTo(component);
		// Must be set before setVisible, because fetchData reads productClassId only after the
		// window opens.
		dialog.productClassId = productClassId;
		dialog.multiSelect = multiSelect;

		if (multiSelect) {
			dialog.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			dialog.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		// setVisible blocks here because the dialog is modal, so selections is read only after
		// Select, Cancel or closing disposes it.
		dialog.selections = null;
		dialog.setVisible(true);

		return dialog.selections;
	}

	/**
	 * Runs after the worker succeeds, fails or resumes, so both buttons stay disabled until data
	 * has been loaded.
	 */
	private void updateActionStates() {
		boolean canSelect = table.getSelectedRowCount() > 0;
		boolean canSelectAll = multiSelect && (editionDataSet.getRowCount() > 0);

		selectAction.setEnabled(canSelect);
		selectAllAction.setEnabled(canSelectAll);
	}

	private void initDialog() {
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The config key is the class name with dots turned into slashes, then '#' and the panel
		// name, for example ".../client/EditionInProductSelectDialog#shieldPanel".
		filterPanel.loadConfig(editionDataSet, EditionInProductSelectDialog.class
				.getName().replace('.', '/')
				+ "#" + filterPanel.getName());

		// Any change to the filter conditions refilters the table's data set, which calls
		// ListDataSetRowFilterListener again for each row.
		filterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {

			public void filter(ReadRow readRow) {
				table.getDataSet().refilter();
			}

		});

		pack();

		// DEFAULT_HOT_KEYS is read as ';'-separated ID=key entries, for example "SL=F5;ES=" gives
		// {SL=F5}. Empty entries, entries with no '=' and entries ending in '=' are skipped.
		String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");

		HashMap defaultHotKeyMap = new HashMap();

		if (defaultHotKeys.length() > 0) {

			for (String defaultHotKey : defaultHotKeys.split(";")) {
				if (defaultHotKey.length() == 0) {
					continue;
				}

				if (defaultHotKey.indexOf('=') < 0) {
					continue;
				}

				if (defaultHotKey.indexOf('=') == defaultHotKey.length() - 1) {
					continue;
				}

				// Splits at the first '=', so any further '=' stays part of the key text. A
				// repeated ID overwrites the earlier one.
				int p = defaultHotKey.indexOf('=');

				defaultHotKeyMap.put(defaultHotKey.substring(0, p),
						defaultHotKey.substring(p + 1));
			}
		}

		String[] buttonIDs = new String[] { "SL", "ES" };
		String[] defaultKeyDescs = new String[] { "F9", "ESC" };
		Action[] buttonActions = new Action[] { selectAction, cancelAction };

		InputMap inputMap = ((JComponent) getContentPane())
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

		// A key set in the parameter is used when it parses. If it is set but does not parse, that
		// action gets no binding at all. The F9 or ESC default applies only when the ID has no
		// entry.
		for (int i = 0; i < buttonIDs.length; ++i) {
			String keyDesc = (String) defaultHotKeyMap.get(buttonIDs[i]);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(keyDesc);

			if (keyStroke == null) {
				if (keyDesc != null) {
					continue;
				}

				keyStroke = KeyStrokeHelper.buildKeyStroke(defaultKeyDescs[i]);
			}

			// Bound in the WHEN_IN_FOCUSED_WINDOW map, so the keys work wherever focus is inside
			// the dialog.
			inputMap.put(keyStroke, buttonIDs[i]);
			actionMap.put(buttonIDs[i], buttonActions[i]);
		}
		
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
	}

	public EditionInProductSelectDialog() {
		initDialog();
	}

	public EditionInProductSelectDialog(Dialog dialog) {
		super(dialog);
		initDialog();
	}

	public EditionInProductSelectDialog(Frame frame) {
		super(frame);
		initDialog();
	}

	private void initComponents() throws Exception {
		// pickDataSet holds the EDITION system codes that the description column looks up.
		pickDataSet = new StorageDataSet();

		editionDataSet = new StorageDataSet();
		// The row filter is attached before the data set is opened and loaded, so loaded rows pass
		// through the filter panel.
		editionDataSet.addRowFilterListener(new ListDataSetRowFilterListener());

		Column codeColumn = new Column();
		codeColumn.setModel("PRODUCT.EDITION");

		Column descColumn = new Column();
		// Links the EDITION destination column of each row to a CODE in pickDataSet and takes the
		// matching DESCRIPTION for display.
		descColumn.setPickList(new PickListDescriptor(pickDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		descColumn.setCalcType(3);
		descColumn.setModel("SYS_CODE_DESC.EDITION_DESC");

		Column cmtColumn = new Column();
		cmtColumn.setModel("PRODUCT.EDITION_CMT");

		editionDataSet.setColumns(new Column[] { codeColumn, descColumn,
				cmtColumn });
		editionDataSet.open();

		getContentPane().setLayout(new BorderLayout());
		this.addWindowListener(new ThisWindowListener());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setResizable(true);
		this.setModal(true);
		this.setTitle(DataModel.getDefault().getCaption(
				"EDITION_IN_PRODUCT_SELECT"));

		{
			buttonPanel = new JPanel();
			GridBagLayout buttonPanelLayout = new GridBagLayout();
			getContentPane().add(buttonPanel, BorderLayout.EAST);
			// Odd grid cells hold the buttons, with 5-pixel gutters between them. The spacer in
			// row 4 has weighty 1.0 and takes the spare height, which pushes Select All to the
			// bottom.
			buttonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
			buttonPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
			buttonPanel.setLayout(buttonPanelLayout);
			{
				selectButton = new JButton();
				selectButton.setAction(selectAction);
				buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				cancelButton = new JButton();
				cancelButton.setAction(cancelAction);
				buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1,
						0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				spacerPanel = new JPanel();
				buttonPanel.add(spacerPanel, new GridBagConstraints(1, 4, 1, 1,
						0.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				selectAllButton = new JButton();
				selectAllButton.setAction(selectAllAction);
				buttonPanel.add(selectAllButton, new GridBagConstraints(1, 5, 1,
						1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
		}
		{
			centerPanel = new JPanel();
			getContentPane().add(centerPanel, BorderLayout.CENTER);
			centerPanel.setLayout(new BorderLayout(0, 0));
			{
				listPanel = new JPanel();
				centerPanel.add(listPanel, BorderLayout.NORTH);
				listPanel
						.setBorder(new TitledBorder(null, DataModel
								.getDefault().getCaption("LIST"),
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, null, null));
				listPanel.setLayout(new BorderLayout());
				{
					tableScrollPane = new TableScrollPane();
					listPanel.add(tableScrollPane);
					{
						table = new JdbTable();
						table.setName("listTable");
						table.addMouseListener(new ListTableMouseListener());
						table.setDataSet(editionDataSet);
						table.setEditable(false);

						// The size is derived from row height: a 16-pixel row gives a 240 by 160
						// viewport.
						tableScrollPane.setPreferredSize(new java.awt.Dimension(
								table.getRowHeight() * 15, table.getRowHeight() * 10));
						tableScrollPane.setViewportView(table);
					}
				}
			}
			{
				filterPanel = new DataSetFilterPanel();
				filterPanel.setName("shieldPanel");
				filterPanel.setBorder(new TitledBorder(null, DataModel
						.getDefault().getCaption("SHIELD_CONDITIONS"),
						TitledBorder.ABOVE_BOTTOM, TitledBorder.CENTER, null,
						null));
				centerPanel.add(filterPanel, BorderLayout.SOUTH);
			}
		}
		{
			// Left empty here and passed to the wire worker in windowOpened.
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			getContentPane().add(southPanel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Runs on the worker thread and returns a two-element array: index 0 holds the EDITION system
	 * codes and index 1 holds the editions whose PROD_CLS_ID equals productClassId.
	 */
	private Object fetchData() throws Exception {
		RecordSet[] recordSets = new RecordSet[2];

		recordSets[0] = SysCodeHelper.getRecordSet("EDITION");

		ConditionTree filterCondition = new ConditionTree();
		filterCondition.setRoot(new ConditionJointNode("AND"));

		ConditionLeafNode productClassIdCondition = new ConditionLeafNode(
				"PROD_CLS_ID", 1, "=");
		productClassIdCondition
				.setNumber(productClassId);
		// The condition tree is a single AND node with one equality leaf, sent to the server as
		// the "filter" parameter.
		filterCondition.addChildLast(filterCondition.getRoot(),
				productClassIdCondition);

		HashMap parameters = new HashMap();

		parameters.put("filter", filterCondition);

		VariantHolder rsH = new VariantHolder();
		// The result holder is given an empty TransientRecordSet before the remote call, which
		// replaces or fills its value.
		rsH.value = new TransientRecordSet();
		VariantHolder errorMessageH = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(ProductEdition.class).list(parameters,
				rsH, errorMessageH)) {
			// A false result from the remote list becomes an exception carrying the server's
			// message, so the worker takes its failure path instead of calling the hook.
			throw new Exception((String) errorMessageH.value);
		}

		recordSets[1] = (RecordSet) rsH.value;

		return recordSets;
	}

	/**
	 * The array indexes must match fetchData: 0 feeds the pick list and 1 feeds the table.
	 */
	private void loadData(Object result) throws Exception {
		DataSetHelper.loadFromRecordSet(pickDataSet, ((RecordSet[]) result)[0]);
		DataSetHelper.loadFromRecordSet(editionDataSet,
				((RecordSet[]) result)[1], true, null);

		// Moves the cursor to the first row only when rows exist.
		if (!editionDataSet.isEmpty()) {
			editionDataSet.first();
		}
	}

	/**
	 * Disposes without touching selections, so select returns null.
	 */
	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			dispose();
		}

	}

	/**
	 * Keeps a row only when the filter panel's conditions match it.
	 */
	private class ListDataSetRowFilterListener implements RowFilterListener {

		public void filterRow(ReadRow readRow, RowFilterResponse response) {
			if (filterPanel.match(readRow)) {
				response.add();
			} else {
				response.ignore();
			}
		}

	}

	/**
	 * A double-click goes through selectButton.doClick, so it follows the same path as the button,
	 * and only while Select is enabled.
	 */
	private class ListTableMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() < 2) {
				return;
			}

			if (!selectButton.isEnabled()) {
				return;
			}

			selectButton.doClick();
		}

	}

	private class SelectAction extends AbstractAction {

		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// With no row selected, nothing is built and the dialog stays open.
			if (table.getSelectedRow() < 0) {
				return;
			}

			// The record format copies the edition data set's column metadata, so each returned
			// record carries the code, description and comment columns.
			RecordFormat selectionsFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(editionDataSet,
					selectionsFormat);
			selections = new RecordSet(selectionsFormat);
			selections.setTrace(false);

			DataRow dataRow = new DataRow(editionDataSet);
			Record selectionsRecord;

			// getSelectedRows gives indexes in ascending order, so records are appended in table
			// order rather than click order.
			for (int row : table.getSelectedRows()) {
				table.getDataSet().getDataRow(row, dataRow);

				selectionsRecord = new Record(selectionsFormat);
				DataSetHelper.saveRowToRecord(dataRow, selectionsRecord);
				selections.append(selectionsRecord);
			}

			// Disposing ends the modal setVisible call in select, which then returns the filled
			// RecordSet.
			dispose();
		}

	}

	private class SelectAllAction extends AbstractAction {

		SelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Selection changes do not call updateActionStates, because Select stays enabled once
			// data has loaded rows.
			table.selectAll();
		}

	}

	private class ThisWindowListener extends WindowAdapter {

		/**
		 * Sets every worker callback before start, so the worker has a corrector, resumer and hook
		 * in place when it runs.
		 */
		@Override
		public void windowOpened(WindowEvent e) {
			if (!firstOpen) {
				return;
			}

			firstOpen = false;

			wireWorker.attachDesktop(getTitle(),
					3, getContentPane(),
					new Component[] { southPanel });
			wireWorker.setCorrector(new WireWorker.Corrector() {

				// After a failed fetch, the buttons are only re-evaluated, and the table stays
				// empty.
				public void correct(Throwable throwable) {
					updateActionStates();
				}

			});
			wireWorker.setResumer(new WireWorker.Resumer() {

				public void resume() {
					updateActionStates();
				}

			});
			wireWorker.setHook(new WireWorker.Hook() {

				// Errors while loading the fetched data are shown in a message dialog.
				// updateActionStates still runs afterwards, so the buttons match whatever was
				// loaded.
				public void hook(Object result) {
					try {
						loadData(result);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(
								EditionInProductSelectDialog.this,
								ExceptionFormat.format(ex),
								EditionInProductSelectDialog.this.getTitle(),
								0);
					}

					updateActionStates();
				}

			});
			wireWorker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					return fetchData();
				}

			});
			wireWorker.start();
		}

	}

}
