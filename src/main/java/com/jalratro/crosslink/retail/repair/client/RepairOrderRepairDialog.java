/*
 * Shows a modal form for entering a repair order's repairer, repair method, fee and description,
 * and returns the entries through a map the caller supplies. The static execute method finds an
 * owner window, stores the caller's map, shows the dialog and then reports whether the user
 * confirmed. Each input control is bound to a single in-memory dataset, and the two description
 * columns are pick lists over code tables. Those code tables are filled by a worker that starts
 * when the window opens. On confirm, the current row is posted, a repairer is required, and the
 * non-null values are copied into the caller's map.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RepairOrderRepairDialog extends JDialog {

	private CancelAction cancelAction = new CancelAction();
	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * Set to true only by ConfirmAction; execute reads it after the modal dialog has closed.
	 */
	private boolean confirmed = false;

	/**
	 * Shared by windowOpened, which starts the code-table load, and ConfirmAction, which checks
	 * whether the worker is idle before accepting input.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * This is the caller's map, assigned by execute before the dialog is shown and used only as
	 * output.
	 */
	private HashMap<String, Object> params = null;

	private JPanel formPanel;
	private JPanel buttonPanel;
	private JLabel repairerLabel;
	private JdbComboBox repairerCombo;
	private JLabel repMethodLabel;
	private JdbComboBox repMethodCombo;
	private JLabel descLabel;
	private JdbTextArea descArea;
	private JLabel feeLabel;
	private JdbTextField feeField;
	private StorageDataSet dataSet;
	private JButton confirmButton;
	private JButton cancelButton;
	private StorageDataSet repairerSet;
	private StorageDataSet repMethodSet;

	/**
	 * Exceptions from building the form are only printed, so the dialog can still appear with a
	 * partial form; the window listener is added either way.
	 */
	private void initialize() {
		try {
			buildComponents();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
		addWindowListener(new WindowListener());
	}

	public RepairOrderRepairDialog() {
		super();
		initialize();
	}

	public RepairOrderRepairDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public RepairOrderRepairDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * The code below refers to these columns by the part of each model after the dot, such as
	 * REPAIRER or RPO_REPR_DESC.
	 */
	private void buildComponents() throws Exception {
		repairerSet = new StorageDataSet();
		repMethodSet = new StorageDataSet();
		dataSet = new StorageDataSet();
		Column column1 = new Column();
		column1.setModel("RPO.REPAIRER");
		Column column2 = new Column();
		column2.setModel("SYS_CODE_DESC.RPO_REPR_DESC");
		// Choosing a DESCRIPTION row from repairerSet copies that row's CODE into REPAIRER. The
		// final true restricts the entry to values in the pick list.
		column2.setPickList(new PickListDescriptor(repairerSet, new String[]{"CODE"},
			new String[]{"DESCRIPTION"}, new String[]{"REPAIRER"}, "DESCRIPTION", true));
		Column column3 = new Column();
		column3.setModel("RPO.REP_MTHD");
		Column column4 = new Column();
		column4.setModel("SYS_CODE_DESC.RPO_REP_MTHD_DESC");
		// This works like the repairer pick list: a choice from repMethodSet writes its CODE into
		// REP_MTHD.
		column4.setPickList(new PickListDescriptor(repMethodSet, new String[]{"CODE"},
			new String[]{"DESCRIPTION"}, new String[]{"REP_MTHD"}, "DESCRIPTION", true));
		Column column5 = new Column();
		column5.setModel("RPO.REP_DESC");
		Column column6 = new Column();
		column6.setModel("RPO.REP_FEE");
		dataSet.setColumns(new Column[]{column1,column2,column3,column4,column5,column6});
		dataSet.open();

		setTitle(DataModel.getDefault().getCaption("REPAIR"));
		setModal(true);
		formPanel = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The 5-pixel minimum widths and heights turn the unused cells into gutters, because the
		// controls sit only in columns 1 and 2 and in odd rows 1, 3, 5 and 7.
		gridBagLayout.columnWidths = new int[] {5, 5, 5, 5};
		gridBagLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		formPanel.setLayout(gridBagLayout);
		getContentPane().add(formPanel, BorderLayout.CENTER);
		repairerLabel = new JLabel();
		repairerLabel.setText(DataModel.getDefault().getLabel("RPO.REPAIRER"));
		formPanel.add(repairerLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		repairerCombo = new JdbComboBox();
		repairerCombo.setDataSet(dataSet);
		repairerCombo.setColumnName("RPO_REPR_DESC");
		formPanel.add(repairerCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		repMethodLabel = new JLabel();
		repMethodLabel.setText(DataModel.getDefault().getLabel("RPO.REP_MTHD"));
		formPanel.add(repMethodLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		repMethodCombo = new JdbComboBox();
		repMethodCombo.setDataSet(dataSet);
		repMethodCombo.setColumnName("RPO_REP_MTHD_DESC");
		formPanel.add(repMethodCombo, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		feeLabel = new JLabel();
		feeLabel.setText(DataModel.getDefault().getLabel("RPO.REP_FEE"));
		formPanel.add(feeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		feeField = new JdbTextField();
		feeField.setDataSet(dataSet);
		feeField.setColumnName("REP_FEE");
		feeField.setColumns(15);
		formPanel.add(feeField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		descLabel = new JLabel();
		descLabel.setText(DataModel.getDefault().getLabel("RPO.REP_DESC"));
		formPanel.add(descLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		descArea = new JdbTextArea();
		descArea.setDataSet(dataSet);
		descArea.setColumnName("REP_DESC");
		descArea.setColumns(20);
		// The description area spans three grid rows, 7 to 9, and its ipady of 30 adds 30 pixels
		// to its preferred height.
		formPanel.add(descArea, new GridBagConstraints(2, 7, 1, 3, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 30));
		buttonPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] {5, 0, 5};
		// With the confirm button at column 1 and cancel at column 7, the minimum widths of
		// columns 2 to 6 add up to 15 pixels of space between the buttons.
		gridBagLayout2.columnWidths = new int[] {5, 7, 0, 5, 0, 5, 0, 7, 5, 0, 5};
		buttonPanel.setLayout(gridBagLayout2);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		confirmButton = new JButton();
		buttonPanel.add(confirmButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		confirmButton.setAction(confirmAction);
		cancelButton = new JButton();
		buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cancelButton.setAction(cancelAction);
	}

	/**
	 * This runs as the worker's job. The array order, repairer codes first and then method codes,
	 * must match the indexes that loadRecordSets reads.
	 */
	private Object fetchRecordSets() throws Exception {
	  RecordSet[] recordSets = new RecordSet[2];
	  recordSets[0] = SysCodeHelper.getRecordSet("RPO_REPR");
	  recordSets[1] = SysCodeHelper.getRecordSet("RPO_REP_MTHD");
	  return recordSets;
	}

	/**
	 * Receives the result of fetchRecordSets through the worker hook and fills the two pick-list
	 * datasets that the combos rely on.
	 */
	private void loadRecordSets(Object data) {
	  RecordSet[] recordSets = (RecordSet[]) data;
	  DataSetHelper.loadFromRecordSet(repairerSet, recordSets[0]);
	  DataSetHelper.loadFromRecordSet(repMethodSet, recordSets[1]);
	}

	/**
	 * The parent must not be null, since the fallback branch calls its getParent method. Because
	 * the dialog is modal, setVisible blocks until it is disposed, and only then is confirmed
	 * read.
	 */
	public static boolean execute(Component parent, HashMap<String, Object> params) {
		RepairOrderRepairDialog repairOrderRepairDialog;
		if (parent instanceof Dialog) {
			repairOrderRepairDialog = new RepairOrderRepairDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			repairOrderRepairDialog = new RepairOrderRepairDialog((Frame) parent);
		} else {
			// Walks up the containers until it finds a Dialog or Frame to use as owner; if there
			// is none, the dialog has no owner.
			Container parentContainer = parent.getParent();
			while ((parentContainer != null) && !(parentContainer instanceof Dialog)
				&& !(parentContainer instanceof Frame)) {
				parentContainer = parentContainer.getParent();
			}
			if (parentContainer != null) {
				if (parentContainer instanceof Dialog) {
					repairOrderRepairDialog = new RepairOrderRepairDialog((Dialog) parentContainer);
				} else {
					repairOrderRepairDialog = new RepairOrderRepairDialog((Frame) parentContainer);
				}
			} else {
				repairOrderRepairDialog = new RepairOrderRepairDialog();
			}
		}

		// This is stored before the dialog is shown, because ConfirmAction writes into it while
		// setVisible is still blocking.
		repairOrderRepairDialog.params = params;

		repairOrderRepairDialog.pack();

		repairOrderRepairDialog.setLocationRelativeTo(parent);

		repairOrderRepairDialog.setVisible(true);

		return repairOrderRepairDialog.confirmed;
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
	    }

	    public void actionPerformed(ActionEvent e) {
	    	// Disposing ends the blocking setVisible call in execute, which then returns false.
	    	confirmed = false;

	    	dispose();
	    }
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM"));
	    }

	    public void actionPerformed(ActionEvent e) {
	    	// Confirm is ignored unless the wire worker reports that it is idle; this is the same
	    	// worker started in windowOpened to load the code tables.
	    	if (!wireWorker.isIdle()) {
	    		return;
	    	}

			// Posting moves any pending edit from the bound controls into the row, so the isNull
			// and get calls below read the values the user last entered.
			dataSet.post();

			// A missing repairer keeps the dialog open, shows an error message and moves focus
			// back to the repairer combo.
			if (dataSet.isNull("REPAIRER")) {
				JOptionPane.showMessageDialog(RepairOrderRepairDialog.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("RPO.REPAIRER")), RepairOrderRepairDialog.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				repairerCombo.requestFocusInWindow();
	    		return;
	    	}

			if ((dataSet.isNull("REPAIRER")) && (dataSet.isNull("REP_MTHD")) && (dataSet.isNull("REP_DESC")) && (dataSet.isNull("REP_FEE"))) {
				confirmed = false;
			} else {
				// The map is cleared first, so keys left from earlier use do not remain. A key is
				// added only when its column is non-null, so a missing key means the field was
				// left empty. The map must not be null.
				params.clear();
				if (!dataSet.isNull("REPAIRER")) {
					params.put("REPAIRER", dataSet.getString("REPAIRER"));
				}
				if (!dataSet.isNull("REP_MTHD")) {
					params.put("REP_MTHD", dataSet.getString("REP_MTHD"));
				}
				if (!dataSet.isNull("REP_DESC")) {
					params.put("REP_DESC", dataSet.getString("REP_DESC"));
				}
				if (!dataSet.isNull("REP_FEE")) {
					params.put("REP_FEE", dataSet.getBigDecimal("REP_FEE"));
				}

				confirmed = true;
			}

			dispose();
	    }
	}

	private class WindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
				// The worker and hook are both set before start. The worker fetches the code
				// tables, and the hook passes the result to loadRecordSets.
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						return fetchRecordSets();
					}
				});
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object data) {
						loadRecordSets(data);
					}
				});
				wireWorker.start();
		}
	}
}
