/*
 * Modal dialog that asks for a range of warehouse location numbers, plus a location property, a
 * dimension, a location and a description, and writes the checked values into a map the caller
 * supplies. batchGen picks an owner window, shows the dialog and blocks until it is disposed, then
 * returns whether Confirm succeeded. When the window opens, a wire worker runs prepareData to
 * fetch the LOC_PROP codes, and its hook passes them to prepared, which fills the combo.
 * ConfirmAction splits the two numbers at their first differing character into a shared prefix and
 * two integer tails.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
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
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class LocationBatchGenDialog extends JDialog {
	private JComboBox locPropCombo;
	private JLabel locPropLabel;
	private JTextField fromNumField;
	private JLabel locNumLabel;
	private JTextField toNumField;
	private JLabel toLabel;
	private JTextField dimensionField;
	private JLabel dimensionLabel;
	private JTextField locationField;
	private JLabel locationLabel;
	private JTextField descriptionField;
	private JLabel descriptionLabel;
	private JPanel infoPanel;
	private JPanel spacerPanel;
	private JPanel southPanel;
	private JPanel southInnerPanel;
	private JPanel buttonPanel;
	private JButton closeButton;
	private JButton confirmButton;

	/**
	 * Replaced by the caller's map in batchGen, so the values ConfirmAction puts here reach the
	 * caller directly.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();
	/**
	 * Stays false unless ConfirmAction passes every check, so closing the window any other way
	 * makes batchGen return false.
	 */
	private boolean confirmed = false;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Bundle named Res in this class's package; it holds the range-check messages that the
	 * DataModel captions do not cover.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(LocationBatchGenDialog.class.getPackage().getName() + ".Res");

	private CloseAction closeAction = new CloseAction();
	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * Builds the widgets only; the combo stays empty and the number fields keep their default
	 * documents until prepared runs after the window opens.
	 */
	private void buildLayout() {
		// Modal, so setVisible in batchGen blocks until one of the actions disposes the dialog.
		this.setModal(true);
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("GENERATOR_OF"),
				DataModel.getDefault().getCaption("WAREH_LOC")));
		infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		this.getContentPane().add(infoPanel, BorderLayout.PAGE_START);
		
		GridBagLayout layout = new GridBagLayout();
		// Minimum sizes of 5 keep the unused rows 1 and 3 and columns 0 and 3 as gaps between the
		// label and field pairs placed in columns 1, 2, 4 and 5.
		layout.rowHeights = new int[]{5, 5, 5, 5, 5, 5};
		layout.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5};
		infoPanel.setLayout(layout);
		infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		locNumLabel = new JLabel();
		locNumLabel.setForeground(SystemColor.activeCaption);
		locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
		infoPanel.add(locNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fromNumField = new JTextField();
		fromNumField.setColumns(10);
		infoPanel.add(fromNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		toLabel = new JLabel();
		toLabel.setText(DataModel.getDefault().getLabel("TO"));
		infoPanel.add(toLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		toNumField = new JTextField();
		toNumField.setColumns(10);
		infoPanel.add(toNumField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		locPropLabel = new JLabel();
		locPropLabel.setForeground(SystemColor.activeCaption);
		locPropLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_PROP"));
		infoPanel.add(locPropLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		locPropCombo = new JComboBox();
		infoPanel.add(locPropCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		dimensionLabel = new JLabel();
		dimensionLabel.setForeground(SystemColor.activeCaption);
		dimensionLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.DIMENSION"));
		infoPanel.add(dimensionLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		dimensionField = new JTextField();
		infoPanel.add(dimensionField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		locationLabel = new JLabel();
		locationLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOCATION"));
		infoPanel.add(locationLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		locationField = new JTextField();
		infoPanel.add(locationField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		descriptionLabel = new JLabel();
		descriptionLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.DESCRIPTION"));
		infoPanel.add(descriptionLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		descriptionField = new JTextField();
		infoPanel.add(descriptionField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		// Height is taken from the location-number label's preferred width; with weighty 1.0 at
		// row 5 this panel takes any extra vertical space below the fields.
		spacerPanel.setPreferredSize(new Dimension(0, locNumLabel.getPreferredSize().width));
		infoPanel.add(spacerPanel, new GridBagConstraints(1, 5, 5, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
		southInnerPanel = new JPanel();
		southInnerPanel.setLayout(new BorderLayout());
		// Added at the centre of southPanel and later passed to the wire worker's attachDesktop in
		// windowOpened.
		southPanel.add(southInnerPanel);
		buttonPanel = new JPanel();
		southPanel.add(buttonPanel, BorderLayout.EAST);
		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		buttonPanel.add(closeButton);
	}
	
	/**
	 * Returns a one-element array so prepared can index the LOC_PROP record set; the wire worker
	 * set up in windowOpened calls this and hands the result to the hook.
	 */
	protected Object prepareData() throws Exception {
		RecordSet[] retVal = new RecordSet[1];
		retVal[0] = SysCodeHelper.getRecordSet("LOC_PROP");
		return retVal;
	}
	protected void prepared(Object data) {
		// The cast relies on the array built by prepareData.
		RecordSet locPropRS = ((RecordSet[])data)[0];
		Vector<CodeValue> items = new Vector<CodeValue>();
		// Blank first entry: DefaultComboBoxModel selects the first element of a non-empty vector,
		// so the combo starts on this entry and an unchosen property is sent as an empty code.
		items.add(new CodeValue("", ""));
		for (int i = 0; i < locPropRS.recordCount(); i++)
			items.add(new CodeValue(
					locPropRS.getRecord(i).getField("CODE").getString(),
					locPropRS.getRecord(i).getField("DESCRIPTION").getString()));
		locPropCombo.setModel(new DefaultComboBoxModel<CodeValue>(items));
		// Fresh upper-case documents replace any text typed into the number fields before the
		// codes arrived.
		fromNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 15));
		toNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 15));
	}
	
	private void initialize() {
		buildLayout();
		// Packs after building so the dialog takes its preferred size before batchGen positions
		// it.
		this.pack();
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		this.addWindowListener(new ThisWindowListener());
	}

	public LocationBatchGenDialog() {
		initialize();
	}

	public LocationBatchGenDialog(Dialog owner) {
		super(owner);
		initialize();
	}
	
	public LocationBatchGenDialog(Frame owner) {
		super(owner);
		initialize();
	}
	
	/**
	 * Needs a non-null owner, since owner.getParent() is called when it is neither a Dialog nor a
	 * Frame.
	 */
	public static boolean batchGen(Component owner, HashMap<String, Object> params) {
		LocationBatchGenDialog dlg = null;
		if (owner instanceof Dialog)
			dlg = new LocationBatchGenDialog((Dialog)owner);
		else if (owner instanceof Frame)
			dlg = new LocationBatchGenDialog((Frame)owner);
		else {
			// Walks up the container chain to the nearest Dialog or Frame so the modal dialog gets
			// a window owner; with none found it is created without one.
			Container parent = owner.getParent();
			while (parent != null && !(parent instanceof Dialog) && !(parent instanceof Frame))
				parent = parent.getParent();
			if (parent != null)
				if (parent instanceof Dialog)
					dlg = new LocationBatchGenDialog((Dialog)parent);
				else
					dlg = new LocationBatchGenDialog((Frame)parent);
			else
				dlg = new LocationBatchGenDialog();
		}
		dlg.setLocationRelativeTo(owner);
		// Must be set before setVisible, because the modal call does not return until
		// ConfirmAction has already written into this map.
		dlg.params = params;
		dlg.setVisible(true);
		// Read after the dialog is disposed; true only when ConfirmAction reached its end.
		return dlg.confirmed;
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Explicit reset, so closing after any earlier state still reports not confirmed.
			LocationBatchGenDialog.this.confirmed = false;
			LocationBatchGenDialog.this.dispose();
		}
	}
	
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Both values are trimmed, so the length and prefix checks below see no surrounding
			// spaces.
			String from = fromNumField.getText().trim();
			String to = toNumField.getText().trim();
			if (from.length() == 0) {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
						LocationBatchGenDialog.this.getTitle(),	0);
				fromNumField.requestFocusInWindow();
				return;
			} else if (to.length() == 0) {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
						LocationBatchGenDialog.this.getTitle(),	0);
				toNumField.requestFocusInWindow();
				return;
			}
			String locProp = null;
			// Null only if the combo has no model yet, that is before prepared has run; once
			// loaded, the blank entry keeps a selection.
			if (locPropCombo.getSelectedItem() != null)
				locProp = ((CodeValue)locPropCombo.getSelectedItem()).code.toString();
			else {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("WAREH_LOC.LOC_PROP")),
						LocationBatchGenDialog.this.getTitle(),	0);
				locPropCombo.requestFocusInWindow();
				return;
			}
			// The untrimmed text is tested; blank text such as spaces passes here and is caught by
			// the parse below.
			if (dimensionField.getText().length() == 0) {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("WAREH_LOC.DIMENSION")),
						LocationBatchGenDialog.this.getTitle(),	0);
				dimensionField.requestFocusInWindow();
				return;
			}
			try {
				// Only checks that the text parses; the dimension is still stored as the raw
				// string in params.
				Double.parseDouble(dimensionField.getText());
			} catch (Exception e2) {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("WAREH_LOC.DIMENSION")),
						LocationBatchGenDialog.this.getTitle(),	0);
				// Reuses the required-field message for bad numbers and clears the field so the
				// user retypes it.
				dimensionField.setText("");
				dimensionField.requestFocusInWindow();
				return;
			}
			// Equal lengths are required because the split below compares character by character
			// at the same positions.
			if (from.length() != to.length()) {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						messages.getString("MSG_FROM_NUM_MUST_BE_EQUAL_TO_TO_NUM"),
						LocationBatchGenDialog.this.getTitle(), 0);
				toNumField.requestFocusInWindow();
				return;
			}
			// Split both numbers at the first differing character into a common prefix and numeric tails
			String leadStr = "";
			String sFromNum = "";
			String sToNum = "";
			// Example: A01-05 to A01-12 first differ at index 4, giving prefix A01- and tails 05
			// and 12; A09 to A10 give prefix A and tails 09 and 10.
			for (int i = 0; i < from.length(); i++)
				if (!from.substring(i, i + 1).equals(to.substring(i, i + 1))) {
					leadStr = from.substring(0, i);
					sFromNum = from.substring(i, from.length());
					sToNum = to.substring(i, to.length());
					break;
				}
			// If from and to are identical the loop never breaks, the tails stay empty, and
			// parseInt fails with the from-number message.
			int fromNum = 0;
			int toNum = 0;
			try {
				// Leading zeros are dropped here, e.g. 05 becomes 5, so only the prefix, the two
				// ints and equal field lengths remain for the caller.
				fromNum = Integer.parseInt(sFromNum);
			} catch (Exception e2) {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						messages.getString("MSG_FROM_NUM_IS_NOT_CORRECT"),
						LocationBatchGenDialog.this.getTitle(), 0);
				fromNumField.requestFocusInWindow();
				return;
			}
			try {
				toNum = Integer.parseInt(sToNum);
			} catch (Exception e2) {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						messages.getString("MSG_TO_NUM_IS_NOT_CORRECT"),
						LocationBatchGenDialog.this.getTitle(), 0);
				toNumField.requestFocusInWindow();
				return;
			}
			// An equal pair cannot reach this point, since identical strings fail to parse above;
			// this rejects ranges where the from tail is larger.
			if (fromNum >= toNum) {
				JOptionPane.showMessageDialog(LocationBatchGenDialog.this,
						messages.getString("MSG_FROM_NUM_MUST_BE_LESS_THAN_TO_NUM"),
						LocationBatchGenDialog.this.getTitle(), 0);
				toNumField.requestFocusInWindow();
				return;
			}
			
			// The keys are the names the caller reads back; the from value is stored under
			// FORM_NUM.
			params.put("LEAD_STR", leadStr);
			params.put("FORM_NUM", fromNum);
			params.put("TO_NUM", toNum);
			params.put("LOC_PROP", locProp);
			params.put("DIMENSION", dimensionField.getText());
			params.put("LOCATION", locationField.getText());
			params.put("DESCRIPTION", descriptionField.getText());
		
			// Set before dispose so that batchGen, resuming after the modal call, returns true.
			confirmed = true;
			LocationBatchGenDialog.this.dispose();
		}
	}
			
	/**
	 * Loading starts only once the window is shown, so the code lookup happens while the dialog is
	 * open rather than during construction.
	 */
	private class ThisWindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			wireWorker.attachDesktop(getTitle(), 3,
					getContentPane(), new Component[]{southInnerPanel});
			// The corrector and resumer are left empty; a failure in prepareData is not handled by
			// them here.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				@Override
				public void correct(Throwable problem) {
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				@Override
				public void resume() {
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object data) {
					// Errors thrown while filling the combo are shown in a message box, leaving
					// the dialog open with whatever state prepared reached.
					try {
						prepared(data);
					} catch (Exception excp) {
						JOptionPane.showMessageDialog(
								LocationBatchGenDialog.this,
								ExceptionFormat.format(excp),
								getTitle(), 0);
					}
				}
			});
			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					return prepareData();
				}
			});
			// Called after the worker, hook and handlers are set, so the started job uses
			// prepareData and delivers its result to prepared.
			wireWorker.start();
		}
	}
}
