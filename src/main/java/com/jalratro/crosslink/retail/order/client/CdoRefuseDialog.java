/*
 * Collects the options for refusing an order in a modal dialog: a refusal kind, a reason, an
 * optional warehouse and a free-text description, all held in one in-memory row of refuseDataSet.
 * Static input() builds the dialog under the nearest window, seeds the row from the caller's map,
 * and blocks while the dialog is shown. It then returns the codes RFS_KIND, RFS_RSN, RFS_DESC and
 * FRZ_WAREH_ID, or null if the dialog was cancelled or closed. Column listeners chain: picking a
 * reason sets the kind from its first letter, and kind "P" unlocks the warehouse fields and fills
 * in a default warehouse number. A warehouse number, typed or picked, is resolved to its id and
 * name through warehRecord, which the custom-edit and validate listeners share.
 */
package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class CdoRefuseDialog extends JDialog {
	private Action confirmAction = new ConfirmAction();

	private Action cancelAction = new CancelAction();

	private JButton cancelButton;

	private JButton confirmButton;

	private JPanel inputPanel;

	/**
	 * Single-row dataset bound to every input widget; its hidden columns RFS_KIND, RFS_RSN and
	 * FRZ_WAREH_ID carry the codes handed back, while the description, number and name columns are
	 * what the user sees.
	 */
	private StorageDataSet refuseDataSet;

	private JPanel buttonPanel;

	private JPanel bottomPanel;

	private JPanel buttonSpacerPanel;

	private JdbLabel rfsKindLabel;

	private JdbTextField rfsKindDescField;

	private JdbLabel rfsRsnLabel;

	private JdbComboBox rfsRsnComboBox;

	private JLabel warehNumLabel;

	private JPanel warehNumPanel;

	private JdbTextField warehNumField;

	private JdbButton warehFindButton;

	private JLabel warehNameLabel;

	private JdbTextField warehNameField;

	private JLabel rfsDescLabel;

	private JdbTextField rfsDescField;

	/**
	 * Code table for refusal kinds, loaded in initialize and read by the RFS_KIND_DESC picklist to
	 * map CODE to DESCRIPTION.
	 */
	private StorageDataSet kindDataSet;

	/**
	 * Code table for refusal reasons, loaded in initialize and feeding the reason combo box's
	 * picklist.
	 */
	private StorageDataSet reasonDataSet;

	/**
	 * A null value here means the dialog was cancelled; Cancel and window closing set it to null,
	 * and input() returns it as is.
	 */
	private HashMap<String, Object> result = new HashMap<String, Object>();

	/**
	 * Replaced by input() with the caller's map before applyInitialValues reads it.
	 */
	private HashMap<String, Object> initialValues = new HashMap<String, Object>();

	/**
	 * Confirm does nothing unless this worker reports idle.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Unit record chosen in the warehouse selector, passed from the custom-edit listener to the
	 * validate listener so the unit is not looked up twice; validation clears it afterwards.
	 */
	private Record warehRecord = null;

	/**
	 * Resource bundle named Res in this class's package; supplies the dialog title.
	 */
	private static ResourceBundle bundle = ResourceBundle
	.getBundle(CdoRefuseDialog.class.getPackage().getName() + ".Res");

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CONFIRM"));
		}

		/**
		 * Commits the row before reading it so text still being edited in a bound field reaches
		 * the dataset; an empty dataset gets a blank row first so the getters have a row to read.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle()) {
				return;
			}

			refuseDataSet.post();
			if (refuseDataSet.isEmpty()) {
				refuseDataSet.insertRow(false);
			}
			result.put("RFS_KIND", refuseDataSet.getString("RFS_KIND"));
			result.put("RFS_RSN", refuseDataSet.getString("RFS_RSN"));
			result.put("RFS_DESC", refuseDataSet.getString("RFS_DESC"));
			result.put("FRZ_WAREH_ID", refuseDataSet.getBigDecimal("FRZ_WAREH_ID"));
			if (result != null) {
				dispose();
			}
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		/**
		 * A null result tells input() that nothing was chosen.
		 */
		public void actionPerformed(ActionEvent e) {
			result = null;
			dispose();
		}
	}

	private class WindowListener extends WindowAdapter {
		public void windowOpened(WindowEvent ev) {
		}

		/**
		 * Closing from the title bar counts as a cancel; the dialog is then hidden, so the modal
		 * setVisible call in input() returns.
		 */
		public void windowClosing(WindowEvent ev) {
			result = null;
		}
	}

	/**
	 * Component-building errors are printed, not rethrown. The code tables are loaded only after
	 * the picklist columns exist, so descriptions can be resolved.
	 */
	private void initialize() {
		try {
			createComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		DataSetHelper.loadFromRecordSet(kindDataSet, SysCodeHelper.getRecordSet("CDO_RFS_KIND"));
		DataSetHelper.loadFromRecordSet(reasonDataSet, SysCodeHelper.getRecordSet("CDO_RFS_RSN"));
		pack();

		com.jalratro.workbench.clientutil.HelpManager.getDefault()
		.registerHelpKey(getRootPane(), getClass().getName());
		addWindowListener(new WindowListener());
		// With WHEN_FOCUSED, Enter fires a button's action only while that button has the keyboard
		// focus.
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
	}

	/**
	 * Unowned variant, used by input() when the owner is not inside any Dialog or Frame.
	 */
	public CdoRefuseDialog() {
		initialize();
	}

	public CdoRefuseDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public CdoRefuseDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * Builds the dataset columns first, then the widgets that bind to them by column name, so each
	 * column must exist before a widget names it.
	 */
	private void createComponents() throws Exception {
		refuseDataSet = new com.borland.dx.dataset.StorageDataSet();
		kindDataSet = new com.borland.dx.dataset.StorageDataSet();
		reasonDataSet = new com.borland.dx.dataset.StorageDataSet();
		Column rfsKindColumn = new com.borland.dx.dataset.Column();
		rfsKindColumn
		.addColumnChangeListener(new DataSetRfsKindColumnChangeListener());
		// Code columns are hidden (setVisible(0)); the user edits only the matching description
		// columns.
		rfsKindColumn.setVisible(0);
		rfsKindColumn.setModel("CDO.RFS_KIND");
		Column rfsKindDescColumn = new com.borland.dx.dataset.Column();
		// Picking a DESCRIPTION from kindDataSet copies that row's CODE into RFS_KIND, which fires
		// the kind change listener.
		rfsKindDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(kindDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "RFS_KIND" }, "DESCRIPTION", true));
		rfsKindDescColumn.setModel("SYS_CODE_DESC.RFS_KIND_DESC");
		Column rfsRsnColumn = new com.borland.dx.dataset.Column();
		rfsRsnColumn.addColumnChangeListener(new DataSetRfsRsnColumnChangeListener());
		rfsRsnColumn.setVisible(0);
		rfsRsnColumn.setModel("CDO.RFS_RSN");
		Column rfsRsnDescColumn = new com.borland.dx.dataset.Column();
		// Choosing a reason description in the combo copies its CODE into RFS_RSN; the reason
		// listener then derives RFS_KIND from it.
		rfsRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(reasonDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "RFS_RSN" }, "DESCRIPTION", true));
		rfsRsnDescColumn.setModel("SYS_CODE_DESC.RFS_RSN_DESC");
		Column warehIdColumn = new com.borland.dx.dataset.Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("CDO.FRZ_WAREH_ID");
		Column warehNumColumn = new com.borland.dx.dataset.Column();
		// The custom-edit listener supplies a value from the selector dialog, and the change
		// listener validates every new number and fills in FRZ_WAREH_ID and FRZ_WAREH_NAME.
		warehNumColumn
		.addColumnCustomEditListener(new DataSetFrzWarehNumColumnCustomEditListener());
		warehNumColumn
		.addColumnChangeListener(new DataSetFrzWarehNumColumnChangeListener());
		warehNumColumn.setModel("FRZ_WAREH.FRZ_WAREH_NUM");
		Column warehNameColumn = new com.borland.dx.dataset.Column();
		warehNameColumn.setEditable(false);
		warehNameColumn.setModel("FRZ_WAREH.FRZ_WAREH_NAME");
		Column rfsDescColumn = new com.borland.dx.dataset.Column();
		rfsDescColumn.setModel("CDO.RFS_DESC");
		// Columns must be set before open() so the widgets can bind to them.
		refuseDataSet.setColumns(new Column[] { rfsKindColumn, rfsKindDescColumn, rfsRsnColumn, rfsRsnDescColumn,
				warehIdColumn, warehNumColumn, warehNameColumn, rfsDescColumn });
		refuseDataSet.open();

		this.setTitle(bundle.getString("REFUSE_OPTIONS"));
		this.setModal(true);
		inputPanel = new JPanel();
		GridBagLayout jPanel1Layout = new GridBagLayout();
		// Spacer tracks: rows 1, 3 and 5 and columns 0, 3 and 6 are 5-pixel gaps. Labels sit in
		// columns 1 and 4, and fields in columns 2 and 5, on rows 0, 2 and 4.
		jPanel1Layout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		jPanel1Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		inputPanel.setLayout(jPanel1Layout);
		getContentPane().add(inputPanel, BorderLayout.CENTER);
		inputPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("INPUT"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,
				null, null));
		rfsKindLabel = new JdbLabel();
		rfsKindLabel.setText(DataModel.getDefault().getLabel("CDO.RFS_KIND"));
		inputPanel.add(rfsKindLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rfsKindDescField = new JdbTextField();
		rfsKindDescField.setDataSet(refuseDataSet);
		rfsKindDescField.setColumnName("RFS_KIND_DESC");
		// Read-only because the kind is derived from the chosen reason, not picked here.
		rfsKindDescField.setEditable(false);
		rfsKindDescField.setColumns(8);
		inputPanel.add(rfsKindDescField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		rfsRsnLabel = new JdbLabel();
		rfsRsnLabel.setText(DataModel.getDefault().getLabel("CDO.RFS_RSN"));
		inputPanel.add(rfsRsnLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rfsRsnComboBox = new JdbComboBox();
		rfsRsnComboBox.setDataSet(refuseDataSet);
		rfsRsnComboBox.setColumnName("RFS_RSN_DESC");
		inputPanel.add(rfsRsnComboBox, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel(
		"FRZ_WAREH.FRZ_WAREH_NUM"));
		inputPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		inputPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JdbTextField();
		warehNumField.setDataSet(refuseDataSet);
		warehNumField.setColumnName("FRZ_WAREH_NUM");
		warehNumField.setColumns(8);
		warehNumPanel.add(warehNumField);
		// Bound to FRZ_WAREH_NUM so clicking it runs that column's custom edit, which opens the
		// warehouse selector.
		warehFindButton = new JdbButton();
		warehFindButton.setDataSet(refuseDataSet);
		warehFindButton.setColumnName("FRZ_WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehFindButton, BorderLayout.EAST);
		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel(
		"FRZ_WAREH.FRZ_WAREH_NAME"));
		inputPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new JdbTextField();
		warehNameField.setDataSet(refuseDataSet);
		warehNameField.setColumnName("FRZ_WAREH_NAME");
		warehNameField.setEditable(false);
		warehNameField.setColumns(8);
		inputPanel.add(warehNameField, new GridBagConstraints(5, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rfsDescLabel = new JLabel();
		rfsDescLabel.setText(DataModel.getDefault().getLabel("CDO.RFS_DESC"));
		inputPanel.add(rfsDescLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rfsDescField = new JdbTextField();
		rfsDescField.setDataSet(refuseDataSet);
		rfsDescField.setColumnName("RFS_DESC");
		// Spans columns 2 to 5 (gridwidth 4), so the description field runs under both field
		// columns.
		inputPanel.add(rfsDescField, new GridBagConstraints(2, 4, 4, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		// weighty 1.0 sends extra vertical space to this empty last row, keeping the input rows at
		// the top.
		inputPanel.add(bottomPanel, new GridBagConstraints(1, 5, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		GridBagLayout jPanel3Layout = new GridBagLayout();
		jPanel3Layout.rowHeights = new int[] { 5, 0, 5 };
		jPanel3Layout.columnWidths = new int[] { 5, 0, 5, 0, 5 };
		buttonPanel.setLayout(jPanel3Layout);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonSpacerPanel = new JPanel();
		// weightx 1.0 lets this empty panel take the spare width, pushing Confirm and Cancel to
		// the right.
		buttonPanel.add(buttonSpacerPanel, new GridBagConstraints(0, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		confirmButton = new JButton();
		buttonPanel.add(confirmButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		confirmButton.setAction(confirmAction);

		cancelButton = new JButton();
		buttonPanel.add(cancelButton, new GridBagConstraints(3, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cancelButton.setAction(cancelAction);
	}

	/**
	 * Uses owner as the dialog's parent if it is a Dialog or Frame, or else the nearest such
	 * ancestor. With no such ancestor the dialog is unowned. Returns null on cancel or close,
	 * otherwise a map with the four code entries.
	 */
	public static HashMap<String, Object> input(Component owner, HashMap<String, Object> initialValues) {
		CdoRefuseDialog dialog = null;
		if (owner instanceof Dialog) {
			dialog = new CdoRefuseDialog((Dialog) owner);
		} else if (owner instanceof Frame) {
			dialog = new CdoRefuseDialog((Frame) owner);
		} else {
			Container parent = owner.getParent();
			while (parent != null) {
				if (parent instanceof Dialog || parent instanceof Frame) {
					break;
				}
				parent = parent.getParent();
			}
			if (parent != null) {
				if (parent instanceof Dialog) {
					dialog = new CdoRefuseDialog((Dialog) parent);
				} else { // parent instanceof Frame
					dialog = new CdoRefuseDialog((Frame) parent);
				}
			} else {
				// owner is outside any window
				dialog = new CdoRefuseDialog();
			}
		}
		// initialValues is applied after construction so the column listeners already exist and
		// react to the seeded codes.
		dialog.initialValues = initialValues;
		if (initialValues != null) {
			dialog.applyInitialValues();
		}
		// Packed again because seeded values can change the preferred field sizes.
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		// The dialog is modal, so this call blocks until Confirm, Cancel or a window close.
		dialog.setVisible(true);
		// On confirm the codes are read again from the row, replacing the entries ConfirmAction
		// stored.
		if (dialog.result != null) {
			dialog.result.put("RFS_KIND", dialog.refuseDataSet.getString("RFS_KIND"));
			dialog.result.put("RFS_RSN", dialog.refuseDataSet.getString("RFS_RSN"));
			dialog.result.put("RFS_DESC", dialog.refuseDataSet.getString("RFS_DESC"));
			dialog.result.put("FRZ_WAREH_ID", dialog.refuseDataSet.getBigDecimal("FRZ_WAREH_ID"));
		}
		return dialog.result;
	}

	/**
	 * Makes sure a row exists, then copies each non-null entry whose key names a column. For
	 * example, {RFS_RSN="P1", X=5} sets RFS_RSN, which triggers the reason and kind listeners just
	 * as a user edit would, and skips X.
	 */
	private void applyInitialValues() {
		if (refuseDataSet.isEmpty()) {
			refuseDataSet.insertRow(false);
		}
		for (String key : initialValues.keySet()) {
			Object v = initialValues.get(key);
			if (v == null || refuseDataSet.hasColumn(key) == null) {
				continue;
			}
			// BigDecimal values keep their numeric type, as FRZ_WAREH_ID needs; any other value is
			// stored as its toString().
			if (v instanceof BigDecimal) {
				refuseDataSet.setBigDecimal(key, (BigDecimal) v);
			} else {
				refuseDataSet.setString(key, v.toString());
			}
		}
	}

	private class DataSetRfsKindColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		/**
		 * Kind "P" unlocks the warehouse fields. It then fetches the company record for the
		 * session's OWNER_ID through an RMI stub and writes that record's DFLT_INF_WAREH_NUM into
		 * FRZ_WAREH_NUM, which runs the warehouse validation. Any other kind, or none, clears and
		 * locks the fields.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			String rfsKind = value.getString();
			if (rfsKind != null && rfsKind.length() > 0 && rfsKind.equals("P")) {
				warehNumField.setEditable(true);
				warehFindButton.setEnabled(true);
				try {
					Company company = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Company.class);
					VariantHolder rs = new VariantHolder();
					rs.value = new TransientRecordSet();
					VariantHolder errMsg = new VariantHolder();
					if (!company.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), rs, errMsg)) {
						throw new Exception((String) errMsg.value);
					}
					dataSet.setString("FRZ_WAREH_NUM", ((RecordSet) rs.value)
							.getRecord(0).getField("DFLT_INF_WAREH_NUM")
							.getString());
				} catch (Exception ex) {
					// A failed company lookup is only reported; the kind stays "P" and the
					// warehouse fields stay editable.
					JOptionPane.showMessageDialog(CdoRefuseDialog.this, ex
							.getMessage(), CdoRefuseDialog.this.getTitle(),
							JOptionPane.ERROR_MESSAGE);
				}
			} else {
				dataSet.setAssignedNull("FRZ_WAREH_NUM");
				warehNumField.setEditable(false);
				warehFindButton.setEnabled(false);
			}
		}
	}

	private class DataSetFrzWarehNumColumnCustomEditListener
	implements ColumnCustomEditListener {
		/**
		 * Opens the unit selector for the session's OWNER_ID, limited to unit type "WH". The first
		 * chosen record is kept in warehRecord, and its UNIT_NUM is returned as the column's new
		 * value. Returns null when nothing is chosen.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = null;
			rs = SysOwnerUnitSelectDialog
			.select(
					CdoRefuseDialog.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
					"OWNER_ID"), "WH", null, false, true);
			if (rs != null) {
				warehRecord = rs.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(rs.getRecord(0).getField("UNIT_NUM").getString());
				return var;
			}
			return null;
		}
	}

	private class DataSetFrzWarehNumColumnChangeListener extends
	com.borland.dx.dataset.ColumnChangeAdapter {
		/**
		 * Rejects the new number by throwing, with the message from the lookup. A blank or null
		 * number clears FRZ_WAREH_ID and FRZ_WAREH_NAME instead. Otherwise the number is replaced
		 * by the unit's UNIT_NUM, and the unit's id and name are copied into the row.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
		throws Exception, DataSetException {
			if (value.isNull() || value.getString().toString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("FRZ_WAREH_ID");
				dataSet.setAssignedNull("FRZ_WAREH_NAME");
				return;
			}
			String warehNum = value.getString();
			VariantHolder rs = new VariantHolder();
			VariantHolder errMsg = new VariantHolder();
			// The record from the selector is reused only if its UNIT_CODE equals the entered
			// number; otherwise the unit is looked up by owner, number and type "WH".
			if (warehRecord == null || !warehRecord.getField("UNIT_CODE").getString().equals(warehNum)) {
				rs.value = new TransientRecordSet();
				if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), warehNum, "WH", true, CdoRefuseDialog.this, rs, errMsg)) {
					throw new Exception((String) errMsg.value);
				}
				warehRecord = ((RecordSet) rs.value).getRecord(0);
				value.setString(warehRecord.getField("UNIT_NUM").getString());
			}
			dataSet.setBigDecimal("FRZ_WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
			dataSet.setString("FRZ_WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
			// Cleared so a later typed number is not matched against an old selection.
			warehRecord = null;
		}
	}

	private class DataSetRfsRsnColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		/**
		 * The first letter of the reason code sets the kind: "P01" gives kind "P", which unlocks
		 * the warehouse. "O02" gives "O", which locks it. Any other letter, or an empty reason,
		 * clears the kind and so the warehouse too.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			String rfsRsnStr = value.getString();
			if (rfsRsnStr != null && rfsRsnStr.length() > 0) {
				if (rfsRsnStr.startsWith("P")) {
					dataSet.setString("RFS_KIND", "P");
				} else if (rfsRsnStr.startsWith("O")) {
					dataSet.setString("RFS_KIND", "O");
				} else {
					dataSet.setAssignedNull("RFS_KIND");
				}
			} else {
				dataSet.setAssignedNull("RFS_KIND");
			}
		}
	}
}
