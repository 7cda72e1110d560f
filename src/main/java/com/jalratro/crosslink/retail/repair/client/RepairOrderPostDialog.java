/*
 * Shows a modal choice between two settlement radio buttons for a repair order and returns the
 * chosen inclusion flags to the caller through the same map it passed in. execute copies four flag
 * strings plus a progress code and a reversal flag from that map into fields, then opens the
 * dialog. Opening the window starts the wire worker, whose hook calls applyResult on the AWT
 * thread; applyResult seeds a hidden dataset with the flags and enables each radio from them.
 * Radio listeners rewrite the dataset columns, and ConfirmAction copies the non-null columns back
 * into the map.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RepairOrderPostDialog extends JDialog {

	private CancelAction cancelAction = new CancelAction();

	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * Set only by the two actions and read by execute after the modal setVisible call returns; it
	 * stays false if the window is closed any other way.
	 */
	private boolean confirmed = false;

	/**
	 * Runs loadInBackground and then applyResult once the window opens; ConfirmAction ignores
	 * clicks until this worker reports idle.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * The caller's own parameter map, not a copy: ConfirmAction clears it and writes results into
	 * it, so the caller reads its output from the map it passed in.
	 */
	private HashMap<String, Object> resultMap = null;

	private JPanel northPanel;
	private JPanel southPanel;
	private JButton confirmButton;
	private JButton cancelButton;
	private JRadioButton firstSettleRadio;
	private JRadioButton finalSettleRadio;
	private JPanel centerPanel;
	private JPanel radioPanel;
	private StorageDataSet ds;

	/**
	 * Filled by execute from the parameter map before the dialog is shown, and read by applyResult
	 * to seed the dataset and to decide which radios are enabled.
	 */
	private String dsIncluded = "";
	private String rtIncluded = "";
	private String feeIncluded = "";
	private String monIncluded = "";
	private String progress = "";
	private String isReversal = "";

	private void initialize() {
		// pack below resizes the dialog to its preferred layout size, replacing the width and
		// height set here.
		this.setBounds(0, 0, 508, 284);
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.pack();

		addWindowListener(new WindowListener());
	}

	/**
	 * This constructor creates a dialog without an owner.
	 */
	public RepairOrderPostDialog() {
		super();

		initialize();
	}

	/**
	 * This constructor takes a dialog parent.
	 */
	public RepairOrderPostDialog(Dialog parent) {
		super(parent);

		initialize();
	}

	/**
	 * This constructor takes a frame parent.
	 */
	public RepairOrderPostDialog(Frame parent) {
		super(parent);

		initialize();
	}

	/**
	 * Build up the dialog user interface.
	 * 
	 * @throws Exception
	 */
	private void buildUi() throws Exception {
		// In-memory dataset with hidden columns holding the four inclusion flags and the progress
		// code; it is the state the radio listeners edit and ConfirmAction reads back.
		ds = new StorageDataSet();
		Column dSetled = new Column();
		dSetled.setVisible(0);
		dSetled.setModel("RPS.DS_INCLD");//$NON-NLS-1$

		Column rTUsed = new Column();
		rTUsed.setVisible(0);
		rTUsed.setModel("RPS.RT_INCLD");//$NON-NLS-1$

		Column feeSetled = new Column();
		feeSetled.setVisible(0);
		feeSetled.setModel("RPS.FEE_INCLD");//$NON-NLS-1$

		Column monUsed = new Column();
		monUsed.setVisible(0);
		monUsed.setModel("RPS.MON_INCLD");//$NON-NLS-1$

		Column status = new Column();
		status.setModel("RPO.PROGRESS");//$NON-NLS-1$
		status.setVisible(0);
		ds.setColumns(new Column[] { dSetled, rTUsed, feeSetled, monUsed,
				status });
		ds.open();
		this
				.setTitle(DataModel.getDefault().getCaption(
						"POST_ACCOUNT")); //$NON-NLS-1$
		// Being modal makes setVisible in execute block until an action disposes the dialog, which
		// is what lets execute return the confirmed flag.
		this.setModal(true);
		getContentPane().setLayout(new BorderLayout());
		this.setResizable(true);

		northPanel = new JPanel();
		GridBagLayout northPanelLayout = new GridBagLayout();
		northPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5 };
		northPanelLayout.rowHeights = new int[] { 20, 0, 20, 0 };
		northPanel.setLayout(northPanelLayout);
		getContentPane().add(northPanel, BorderLayout.NORTH);

		JPanel spacerPanel = new JPanel();
		northPanel.add(spacerPanel, new GridBagConstraints(0, 0, 7, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		radioPanel = new JPanel();
		GridBagLayout radioPanelLayout = new GridBagLayout();
		radioPanelLayout.columnWidths = new int[] { 5, 5, 5 };
		radioPanel.setLayout(radioPanelLayout);
		northPanel.add(radioPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// The group makes the radios mutually exclusive, so selecting one also sends a DESELECTED
		// event to the other, which its listener ignores.
		ButtonGroup gb = new ButtonGroup();

		firstSettleRadio = new JRadioButton();
		firstSettleRadio.addItemListener(new FirstSettleRadioItemListener());
		radioPanel.add(firstSettleRadio, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		gb.add(firstSettleRadio);
		firstSettleRadio.setText("\u521d\u7ed3"); //$NON-NLS-1$

		finalSettleRadio = new JRadioButton();
		finalSettleRadio.addItemListener(new FinalSettleRadioItemListener());
		radioPanel.add(finalSettleRadio, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		gb.add(finalSettleRadio);
		finalSettleRadio.setText(DataModel.getDefault().getCaption(
				"INTERNAL_BUSINESS")); //$NON-NLS-1$
		finalSettleRadio.setText("\u7ec8\u7ed3"); //$NON-NLS-1$

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		northPanel.add(centerPanel, new GridBagConstraints(1, 2, 4, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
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

		// Seeding the columns with the incoming flags means confirming without touching a radio
		// hands the same non-null values straight back.
		ds.setString("DS_INCLD", dsIncluded);
		ds.setString("RT_INCLD", rtIncluded);
		ds.setString("FEE_INCLD", feeIncluded);
		ds.setString("MON_INCLD", monIncluded);

		// For a normal order the first radio is disabled only when both DS_INCLD and FEE_INCLD
		// read true, so it stays available while either of them is still open.
		if (!BoolStr.getBoolean(isReversal)) {
			if (BoolStr.getBoolean(dsIncluded)
					&&BoolStr.getBoolean(feeIncluded)) {
				firstSettleRadio.setEnabled(false);
			} else {
				firstSettleRadio.setEnabled(true);
			}
			

			// b is true only when MON_INCLD is not true and progress is ST or RT; the final radio
			// is then enabled unless RT_INCLD is already true. Example: MON_INCLD false, progress
			// ST, RT_INCLD false gives b true and an enabled final radio.
			boolean b = !BoolStr.getBoolean(monIncluded)&&(progress
					.equals("ST") || progress.equals("RT"));
			if (BoolStr.getBoolean(rtIncluded)|| !b) {
				finalSettleRadio.setEnabled(false);
			} else {
				finalSettleRadio.setEnabled(true);
			}
		} else {
			// For a reversal the rules invert: the first radio is enabled if any of DS_INCLD,
			// RT_INCLD or FEE_INCLD reads true, and the final radio only if MON_INCLD reads true.
			if (BoolStr.getBoolean(dsIncluded)
					|| BoolStr.getBoolean(rtIncluded)
					|| BoolStr.getBoolean(feeIncluded)) {
				firstSettleRadio.setEnabled(true);
			} else {
				firstSettleRadio.setEnabled(false);
			}

			if (BoolStr.getBoolean(monIncluded)) {
				finalSettleRadio.setEnabled(true);
			} else {
				finalSettleRadio.setEnabled(false);
			}
		}
		

	}

	/**
	 * Show the modal dialog owned by the component.
	 * 
	 * @param component
	 * @param parameterMap
	 * @return confirmed
	 */
	public static boolean execute(Component component, HashMap<String, Object> parameterMap) {
		RepairOrderPostDialog dialog;
		// Picks an owner window: the component itself if it is a Dialog or Frame, otherwise the
		// nearest such ancestor, and no owner if none is found.
		if (component instanceof Dialog) {
			dialog = new RepairOrderPostDialog((Dialog) component);
		} else if (component instanceof Frame) {
			dialog = new RepairOrderPostDialog((Frame) component);
		} else {
			Container parent = component.getParent();
			while (parent != null && !(parent instanceof Dialog)
					&& !(parent instanceof Frame)) {
				parent = parent.getParent();
			}

			if (parent != null) {
				if (parent instanceof Dialog) {
					dialog = new RepairOrderPostDialog((Dialog) parent);
				} else {
					dialog = new RepairOrderPostDialog((Frame) parent);
				}
			} else {
				dialog = new RepairOrderPostDialog();
			}
		}

		// These fields must be set before setVisible, because the windowOpened event starts the
		// worker whose hook calls applyResult, which reads them.
		dialog.resultMap = parameterMap;
		dialog.dsIncluded = (String) parameterMap.get("DS_INCLD");
		dialog.rtIncluded = (String) parameterMap.get("RT_INCLD");
		dialog.feeIncluded = (String) parameterMap.get("FEE_INCLD");
		dialog.monIncluded = (String) parameterMap.get("MON_INCLD");
		dialog.progress = (String) parameterMap.get("PROGRESS");
		dialog.isReversal = (String) parameterMap.get("IS_REV");

		dialog.pack();
		dialog.setLocationRelativeTo(component);
		// Blocks here until CancelAction or ConfirmAction disposes the modal dialog.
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
			// Cancelling leaves the caller's map untouched.
			confirmed = false;

			RepairOrderPostDialog.this.dispose();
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

			// Ignores the click while the background load is still running, so the dataset is
			// never read before applyResult has seeded it.
			if (!wireWorker.isIdle()) {
				return;
			}

			// Posts any pending edit in the dataset so the isNull and getString reads below see
			// the current values.
			ds.post();

			// If all four flag columns are null nothing is written and the map keeps its input
			// keys, with confirmed false.
			if ((ds.isNull("DS_INCLD") && ds.isNull("FEE_INCLD"))
					&& (ds.isNull("RT_INCLD") && ds.isNull("MON_INCLD"))) {
				confirmed = false;
			} else {
				// Clearing removes every caller key, including PROGRESS and IS_REV; only the flag
				// columns that are non-null are put back.
				resultMap.clear();

				if (!ds.isNull("DS_INCLD")) {
					resultMap.put("DS_INCLD", ds.getString("DS_INCLD"));
				}
				if (!ds.isNull("RT_INCLD")) {
					resultMap.put("RT_INCLD", ds.getString("RT_INCLD"));
				}
				if (!ds.isNull("FEE_INCLD")) {
					resultMap.put("FEE_INCLD", ds.getString("FEE_INCLD"));
				}
				if (!ds.isNull("MON_INCLD")) {
					resultMap.put("MON_INCLD", ds.getString("MON_INCLD"));
				}

				confirmed = true;
			}

			RepairOrderPostDialog.this.dispose();
		}
	}

	private class FirstSettleRadioItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only the SELECTED event is handled, so each radio change writes the dataset once
			// rather than again for the other radio's deselection.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			boolean dSetled = firstSettleRadio.isSelected();
			boolean rTUsed = finalSettleRadio.isSelected();

			// DS_INCLD and FEE_INCLD follow the first radio, RT_INCLD and MON_INCLD follow the
			// final radio; choosing the first radio sets the first pair to the BoolStr true string
			// and the second pair to false.
			ds.setString("DS_INCLD", BoolStr.getString(dSetled));
			ds.setString("RT_INCLD", BoolStr.getString(rTUsed));
			ds.setString("FEE_INCLD", BoolStr.getString(dSetled));
			ds.setString("MON_INCLD", BoolStr.getString(rTUsed));
		}

	}

	private class FinalSettleRadioItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			// Same body as the first radio's listener: both read the selected state of both
			// radios, so whichever fires writes the complete set of four flags.
			boolean dSetled = firstSettleRadio.isSelected();
			boolean rTUsed = finalSettleRadio.isSelected();

			ds.setString("DS_INCLD", BoolStr.getString(dSetled));
			ds.setString("RT_INCLD", BoolStr.getString(rTUsed));
			ds.setString("FEE_INCLD", BoolStr.getString(dSetled));
			ds.setString("MON_INCLD", BoolStr.getString(rTUsed));
		}

	}

	/**
	 * WindowListener inner class.
	 * 
	 */
	private class WindowListener extends WindowAdapter {

		@Override
		public void windowOpened(WindowEvent e) {
			// The worker runs loadInBackground off the AWT thread and the hook passes its result
			// to applyResult on the AWT thread, so the radios are only enabled or disabled after
			// the window is open.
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
