/*
 * Shows a modal prompt for a replacement product unique code and checks it against the server
 * before handing it back to the caller. execute resolves an owner window, keeps the caller's
 * parameter map and its RPL_PROD_ID value, and blocks on the modal dialog. ConfirmAction validates
 * the typed code through a ProductUIDFile RMI stub, checks the adoption rule and that the code's
 * product matches the expected product, and on success puts RPL_PROD_UID into the caller's map.
 * The window listener runs the wire worker on open, and confirming is ignored while it is busy.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbTextField;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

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
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RepairOrderReissueDialog extends JDialog {

	private CancelAction cancelAction = new CancelAction();

	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * Set true only after every check in ConfirmAction passes; execute returns it once the modal
	 * dialog is disposed.
	 */
	private boolean confirmed = false;

	/**
	 * Expected replacement product id taken from RPL_PROD_ID in execute; ConfirmAction compares
	 * the validated code's PROD_ID against it.
	 */
	private BigDecimal productId = null;
	private Record resultRecord;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * The caller's parameter map itself, so results written here are what the caller sees after
	 * execute returns.
	 */
	private HashMap<String, Object> resultMap = null;
	private JPanel centerPanel;

	private JPanel southPanel;
	private JButton confirmButton;
	private JButton cancelButton;
	private JLabel uidLabel;
	private JdbTextField uidField;

	private void initialize() {
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The listener is attached before the dialog can be shown, so windowOpened always starts
		// the wire worker.
		addWindowListener(new WindowListener());
		this.pack();
	}

	/**
	 * This constructor creates a dialog without an owner.
	 */
	public RepairOrderReissueDialog() {
		super();

		initialize();
	}

	/**
	 * This constructor takes a dialog parent.
	 */
	public RepairOrderReissueDialog(Dialog parent) {
		super(parent);

		initialize();
	}

	/**
	 * This constructor takes a frame parent.
	 */
	public RepairOrderReissueDialog(Frame parent) {
		super(parent);

		initialize();
	}

	/**
	 * Build up the dialog user interface.
	 * 
	 * @throws Exception
	 */
	private void buildUi() throws Exception {
		this
				.setTitle(DataModel.getDefault().getCaption(
						"REISSUE")); //$NON-NLS-1$
		// Modal, so setVisible in execute blocks until one of the actions disposes the dialog.
		this.setModal(true);

		centerPanel = new JPanel();
		GridBagLayout centerPanelLayout = new GridBagLayout();
		centerPanelLayout.columnWidths = new int[] { 5, 5, 5, 5 };
		centerPanelLayout.rowHeights = new int[] { 20, 0, 20, 0 };
		centerPanel.setLayout(centerPanelLayout);
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		uidLabel = new JLabel();
		uidLabel.setText(DataModel.getDefault().getLabel(
				"RPO.RPL_PROD_UID")); //$NON-NLS-1$
		centerPanel.add(uidLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		uidField = new JdbTextField();
		uidField.setColumns(18);
		centerPanel.add(uidField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		southPanel = new JPanel();
		GridBagLayout southPanelLayout = new GridBagLayout();
		southPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		southPanelLayout.columnWidths = new int[] { 20, 0, 5, 0, 5, 0, 20 };
		southPanel.setLayout(southPanelLayout);
		getContentPane().add(southPanel, BorderLayout.SOUTH);

		confirmButton = new JButton();
		southPanel.add(confirmButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		confirmButton.setAction(confirmAction);

		cancelButton = new JButton();
		southPanel.add(cancelButton, new GridBagConstraints(5, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cancelButton.setAction(cancelAction);
	}

	/**
	 * Load the dialog content in background.
	 * 
	 * <p>
	 * Called without synchronizing on the AWT thread. The returned object is
	 * send to the {@link #applyResult(Object)} method in the AWT thread.
	 * </p>
	 * 
	 * @return result object to be send to
	 *         {@link #applyResult(Object)}
	 * @throws Exception
	 */
	private Object loadInBackground() throws Exception {
		return null;
	}

	/**
	 * Apply the result from the background.
	 * 
	 * <p>
	 * Executed on the AWT thread.
	 * </p>
	 * 
	 * @param result
	 *            result returned from {@link #loadInBackground()}
	 */
	private void applyResult(Object result) {
	}

	/**
	 * Show the modal dialog owned by the component.
	 * 
	 * @param component
	 * @param parameterMap
	 * @return confirmed
	 */
	public static boolean execute(Component component, HashMap<String, Object> parameterMap) {
		RepairOrderReissueDialog dialog;
		// Picks an owner window: the component itself if it is a Dialog or Frame, otherwise the
		// nearest such ancestor, and no owner if none is found.
		if (component instanceof Dialog) {
			dialog = new RepairOrderReissueDialog((Dialog) component);
		} else if (component instanceof Frame) {
			dialog = new RepairOrderReissueDialog((Frame) component);
		} else {
			Container parent = component.getParent();
			while (parent != null && !(parent instanceof Dialog)
					&& !(parent instanceof Frame)) {
				parent = parent.getParent();
			}

			if (parent != null) {
				if (parent instanceof Dialog) {
					dialog = new RepairOrderReissueDialog((Dialog) parent);
				} else {
					dialog = new RepairOrderReissueDialog((Frame) parent);
				}
			} else {
				dialog = new RepairOrderReissueDialog();
			}
		}

		dialog.resultMap = parameterMap;
		// The id is copied into a field here because ConfirmAction clears the map before it
		// compares product ids.
		dialog.productId = (BigDecimal) parameterMap.get("RPL_PROD_ID");

		dialog.pack();
		dialog.setLocationRelativeTo(component);
		// Blocks here until CancelAction or a successful ConfirmAction disposes the dialog.
		dialog.setVisible(true);

		return dialog.confirmed;
	}

	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(
					DataModel.getDefault().getCaption("CANCEL"), null); //$NON-NLS-1$
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			confirmed = false;
			RepairOrderReissueDialog.this.dispose();
		}
	}

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel
					.getDefault().getCaption("CONFIRM"), null); //$NON-NLS-1$
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CONFIRM")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {

			// Ignores the click while the wire worker is still running after the window opened.
			if (!wireWorker.isIdle()) {
				return;
			}

			String productUid = uidField.getText();
			Record productRecord = null;

			if (productUid != null) {
				// The map is emptied before validation, so if a check below fails and the dialog
				// stays open the caller's map is already empty.
				resultMap.clear();
				ProductUIDFile productUidFile = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(ProductUIDFile.class);

				// The holder is pre-filled with an empty TransientRecordSet; productRec is the
				// same holder object, so whatever validate stores in it is read back through
				// productUIDDummyRec below.
				VariantHolder productUIDDummyRec = new VariantHolder();
				productUIDDummyRec.value = new TransientRecordSet();
				VariantHolder productRec = productUIDDummyRec;

				RecordSet productRecordSet = null;
				VariantHolder prodUidDummyPClassRec = new VariantHolder();

				String adopted;

				VariantHolder errMsg = new VariantHolder();
				// validate reports success as its return value and fills the record holder, the
				// Boolean holder and the error message holder; on failure the server message is
				// shown and focus returns to the field so the user can retype.
				if (!productUidFile.validate(productUid, productRec,
						prodUidDummyPClassRec, errMsg)) {
					JOptionPane
							.showMessageDialog(
									RepairOrderReissueDialog.this,
									errMsg.value,
									RepairOrderReissueDialog.this.getTitle(),
									JOptionPane.ERROR_MESSAGE);

					uidField.requestFocus();
					return;
				}

				productRecordSet = (RecordSet) productUIDDummyRec.value;

				// Only the first record of the returned set is used.
				resultRecord = productRecordSet.getRecord(0);

				adopted = resultRecord.getField("UID_ADOPTED").getString();

				boolean isAdopting = BoolStr.getBoolean(adopted);
				// Rejects the code when the UID_ADOPTED flag on the record is true but the second
				// holder came back false, showing the required-field message for the replacement
				// unique code.
				if (!((Boolean) prodUidDummyPClassRec.value) && isAdopting) {
					JOptionPane.showMessageDialog(RepairOrderReissueDialog.this,
							MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_FIELD_IS_REQUIRED"),
									new Object[] { DataModel
											.getDefault().getCaption(
													"RPO.RPL_PROD_UID") }), //$NON-NLS-1$ //$NON-NLS-1$
							RepairOrderReissueDialog.this.getTitle(),
							JOptionPane.ERROR_MESSAGE);

					return;

				}

				BigDecimal prodId = resultRecord.getField("PROD_ID")
						.getNumber();

				// The code must belong to the expected replacement product: a null PROD_ID or any
				// numeric difference (compareTo ignores scale, so 5 and 5.00 match) shows the
				// mismatch message and keeps the dialog open.
				if ((prodId == null) || prodId.compareTo(productId) != 0) {
					JOptionPane.showMessageDialog(RepairOrderReissueDialog.this,
							"唯一码与替换品不对应",
							RepairOrderReissueDialog.this.getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				confirmed = true;
			} else {
				confirmed = false;
			}

			// Only a confirmed code is written back, so the map holds RPL_PROD_UID alone after a
			// successful confirm.
			if (confirmed && productUid != null) {
				resultMap.put("RPL_PROD_UID", productUid);
			}

			RepairOrderReissueDialog.this.dispose();
		}
	}

	/**
	 * WindowListener inner class.
	 * 
	 */
	private class WindowListener extends WindowAdapter {

		@Override
		public void windowOpened(WindowEvent e) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return loadInBackground();
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					applyResult(result);
				}
			});
			wireWorker.start();
		}
	}
}
