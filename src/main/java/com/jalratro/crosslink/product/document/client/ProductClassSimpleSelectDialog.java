/*
 * Shows product class records from a given record set in a read-only, modal table and reports
 * which ones the user picked. select() creates the dialog under the nearest Frame or Dialog,
 * stores the source set, sets single or multiple selection and blocks in show(). When the window
 * opens, its listener copies the source rows into listDataSet. Enter, a double click or the select
 * hot key run SelectAction, which maps the chosen rows back to source indexes and disposes.
 * Escape, the cancel key or closing the window leaves the result null. sourceSet must be assigned
 * before the window opens, because both the loader and SelectAction read it.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * Modal list for choosing among several product classes; select() returns indexes into the given
 * record set, or null on cancel.
 */
public class ProductClassSimpleSelectDialog extends JDialog {

	/**
	 * Field initializers run before the constructor body, so both actions exist when initialize()
	 * binds them to the buttons and to the hot keys.
	 */
	private SelectAction selectAction = new SelectAction();

	private CancelAction cancelAction = new CancelAction();

	private final JPanel listPanel = new JPanel();

	private final TableScrollPane tableScrollPane = new TableScrollPane();

	private final JdbTable listTable = new JdbTable();

	private final JPanel buttonPanel = new JPanel();

	private final javax.swing.JButton selectButton = new JButton();

	private final javax.swing.JButton cancelButton = new JButton();

	private final JPanel footerPanel = new JPanel();

	private final JLabel rowCountCaption = new JLabel();

	private final JLabel rowCountLabel = new JLabel();

	private final StorageDataSet listDataSet = new StorageDataSet();

	private final StorageDataSet colorDataSet = new StorageDataSet();

	private final StorageDataSet editionDataSet = new StorageDataSet();

	private final StorageDataSet specDataSet = new StorageDataSet();

	/**
	 * Assigned by select() after construction and before show(); it is read when the window opens
	 * and when selected rows are located.
	 */
	private RecordSet sourceSet = null;

	/**
	 * Stays null unless SelectAction runs, so cancelling or closing the window yields a null
	 * result from select().
	 */
	private int[] selectedIndexes = null;

	/**
	 * Each constructor calls initialize() once after super(), so the layout, key bindings and
	 * lookup data sets are built once per dialog instance.
	 */
	public ProductClassSimpleSelectDialog() {
		super();

		initialize();
	}

	public ProductClassSimpleSelectDialog(Frame owner) {
		super(owner);

		initialize();
	}

	public ProductClassSimpleSelectDialog(Dialog owner) {
		super(owner);

		initialize();
	}

	private void initialize() {
		buildLayout();

		// Sizes the list to about 15 by 10 row heights before packing.
		tableScrollPane.setPreferredSize(new Dimension(
				15 * listTable.getRowHeight(), 10 * listTable.getRowHeight()));

		pack();

		// DEFAULT_HOT_KEYS is a ";"-separated list of NAME=KEY pairs; entries with no "=" or an
		// empty key are skipped.
		String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
		HashMap<String, String> hotKeyMap = new HashMap<String, String>();
		if (hotKeys.length() > 0) {
			// For example, "SL=F5;ES=" maps SL to F5 and skips ES because its key is empty, so ES
			// later falls back to ESC.
			for (String hotKey : hotKeys.split(";")) {
				if (hotKey.length() == 0 || hotKey.indexOf('=') < 0
						|| hotKey.indexOf('=') == hotKey.length() - 1) {
					continue;
				}
				int i = hotKey.indexOf('=');
				hotKeyMap.put(hotKey.substring(0, i), hotKey.substring(i + 1));
			}
		}

		String[] actionNames = { "SL", "ES" };
		String[] defaultHotKeys = { "F9", "ESC" };
		Action[] actions = { selectAction, cancelAction };

		InputMap inputMap = ((javax.swing.JComponent) getContentPane())
				.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		javax.swing.ActionMap actionMap = ((javax.swing.JComponent) getContentPane())
				.getActionMap();
		// The three arrays are read by the same index, so their order and length must match: SL
		// pairs with F9 and selectAction, ES with ESC and cancelAction.
		for (int i = 0; i < actionNames.length; ++i) {
			String actionName = actionNames[i];
			String hotKey = hotKeyMap.get(actionName);
			javax.swing.KeyStroke ks = KeyStrokeHelper.buildKeyStroke(hotKey);
			// A configured key that cannot be parsed disables that action's shortcut; only an
			// unconfigured action falls back to F9 or ESC.
			if (ks == null) {
				if (hotKey != null) {
					continue;
				}
				ks = KeyStrokeHelper.buildKeyStroke(defaultHotKeys[i]);
			}

			inputMap.put(ks, actionName);
			actionMap.put(actionName, actions[i]);
		}

		DataSetHelper.loadFromRecordSet(colorDataSet, ColorHelper
				.getRecordSet());
		DataSetHelper.loadFromRecordSet(editionDataSet, SysCodeHelper
				.getRecordSet("EDITION"));
		DataSetHelper.loadFromRecordSet(specDataSet, SpecHelper.getRecordSet());

		// listDataSet is still empty here, so this shows 0; windowOpened sets the real count after
		// loading rows.
		rowCountLabel.setText(Integer.toString(listDataSet.getRowCount()));
	}

	static public int[] select(java.awt.Component owner, RecordSet set,
			boolean multiSelect) {
		ProductClassSimpleSelectDialog dialog;

		if (owner == null) {
			dialog = new ProductClassSimpleSelectDialog();
		} else if (owner instanceof Frame) {
			dialog = new ProductClassSimpleSelectDialog((Frame) owner);
		} else if (owner instanceof Dialog) {
			dialog = new ProductClassSimpleSelectDialog((Dialog) owner);
		} else {
			// Walks up to the nearest Frame or Dialog so the modal dialog has a proper owner; none
			// found gives an ownerless dialog.
			java.awt.Container container = owner.getParent();
			while (container != null && !(container instanceof Frame)
					&& !(container instanceof Dialog)) {
				container = container.getParent();
			}

			if (container != null) {
				if (container instanceof Frame) {
					dialog = new ProductClassSimpleSelectDialog(
							(Frame) container);
				} else {
					dialog = new ProductClassSimpleSelectDialog(
							(Dialog) container);
				}
			} else {
				dialog = new ProductClassSimpleSelectDialog();
			}
		}

		dialog.sourceSet = set;

		dialog.setLocationRelativeTo(dialog.getParent());
		// Only multiple-interval mode can produce more than one index, and ProductClassHelper asks
		// for single selection.
		if (multiSelect) {
			dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		// Blocks because the dialog is modal, so selectedIndexes is read only after it closes.
		dialog.show();

		return dialog.selectedIndexes;
	}

	private void buildLayout() {
		// The id column is hidden but must stay, because SelectAction reads PROD_CLS_ID from each
		// selected row to find the matching source record.
		Column iDColumn = new Column();
		iDColumn.setVisible(0);
		iDColumn.setModel("PROD_CLS.PROD_CLS_ID");
		Column codeColumn = new com.borland.dx.dataset.Column();
		codeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column nameColumn = new com.borland.dx.dataset.Column();
		nameColumn.setModel("PROD_CLS.PROD_NAME");

		listDataSet.setColumns(new Column[] { iDColumn, codeColumn, nameColumn });

		// The data set is opened empty here; its rows are added only when the window opens.
		listDataSet.open();

		addWindowListener(new ThisWindowListener());
		// With DISPOSE_ON_CLOSE, closing the window ends the modal show() without setting
		// selectedIndexes, which gives the same result as cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(java.text.MessageFormat.format(DataModel.getDefault()
				.getCaption("SELECT_OF"), DataModel.getDefault().getCaption(
				"PROD_CLS")));
		setModal(true);
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		getContentPane().add(listPanel, java.awt.BorderLayout.CENTER);
		listPanel.setLayout(new java.awt.BorderLayout(0, 0));
		listPanel.add(tableScrollPane);
		listTable.addKeyListener(new ListTableKeyListener());
		listTable.addMouseListener(new ListTableMouseListener());
		listTable.setEditable(false);
		listTable.setDataSet(listDataSet);
		listTable.setName("listTable");
		tableScrollPane.setViewportView(listTable);
		listPanel.add(footerPanel, java.awt.BorderLayout.SOUTH);
		java.awt.GridBagLayout footerLayout = new java.awt.GridBagLayout();
		// The first spacer column has weight 1 and takes any extra width, which pushes the caption
		// and count to the right edge; rows of weight 1 above and below keep them vertically
		// centred.
		footerLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		footerLayout.rowHeights = new int[] { 5, 0, 5 };
		footerLayout.columnWeights = new double[] { 1, 0, 0, 0 };
		footerLayout.rowWeights = new double[] { 1, 0, 1 };
		footerPanel.setLayout(footerLayout);
		rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		footerPanel.add(rowCountCaption, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,
				java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.NONE,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rowCountLabel.setText("0");
		footerPanel.add(rowCountLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0,
				java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.NONE,
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(buttonPanel, java.awt.BorderLayout.EAST);
		java.awt.GridBagLayout buttonLayout = new java.awt.GridBagLayout();
		buttonLayout.columnWidths = new int[] { 0 };
		buttonLayout.rowHeights = new int[] { 0, 0, 0 };
		buttonLayout.columnWeights = new double[] { 1 };
		// The empty third row takes any extra height, which keeps the two buttons at the top of
		// the panel.
		buttonLayout.rowWeights = new double[] { 0, 0, 1 };
		buttonPanel.setLayout(buttonLayout);
		selectButton.setAction(selectAction);
		buttonPanel.add(selectButton, new java.awt.GridBagConstraints(0, 0, 1, 1, 0, 0,
				java.awt.GridBagConstraints.NORTH, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(5, 5, 0, 5), 0, 0));
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new java.awt.GridBagConstraints(0, 1, 1, 1, 0, 0,
				java.awt.GridBagConstraints.NORTH, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(5, 5, 0, 5), 0, 0));
	}

	private class ListTableKeyListener extends KeyAdapter {

		public void keyPressed(KeyEvent e) {
			// Enter and Escape are handled on the table itself, so they still select or cancel
			// even when DEFAULT_HOT_KEYS binds those actions to other keys; doClick runs the
			// button's action.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				selectButton.doClick();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				cancelButton.doClick();
			}
		}

	}

	private class ListTableMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// A double click acts on the table's current selection, which the first click of the
			// pair has already set.
			if (e.getClickCount() >= 2) {
				selectButton.doClick();
			}
		}

	}

	private class ThisWindowListener extends java.awt.event.WindowAdapter {

		public void windowOpened(java.awt.event.WindowEvent e) {
			// Rows are loaded when the window opens, since sourceSet is set after construction.
			listDataSet.empty();

			DataSetHelper.loadFromRecordSet(listDataSet, sourceSet);
			rowCountLabel.setText(Integer.toString(listDataSet.getRowCount()));

			listTable.requestFocusInWindow();
		}

	}

	private class SelectAction extends AbstractAction {

		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// With no row selected the dialog stays open and selectedIndexes keeps its previous
			// value.
			if (listTable.getSelectedRowCount() == 0) {
				return;
			}

			int[] rows = listTable.getSelectedRows();

			// The result has one entry per selected table row, in the order getSelectedRows
			// returns them.
			selectedIndexes = new int[rows.length];

			Variant variant = new Variant();
			for (int i = 0; i < rows.length; ++i) {
				// Maps each selected table row back to its source record by PROD_CLS_ID, so
				// sorting in the table does not change the result.
				listDataSet.getVariant("PROD_CLS_ID", rows[i], variant);
				selectedIndexes[i] = sourceSet.locate(0, "PROD_CLS_ID",
						variant.getBigDecimal(), 0);
			}

			dispose();
		}

	}

	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Explicitly nulls the result, so a cancel always returns null from select() and
			// discards any earlier selection.
			selectedIndexes = null;

			dispose();
		}

	}

}
