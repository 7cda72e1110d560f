/*
 * Shows a modal dialog that previews a document adjustment and returns the user's edits as a
 * DeltaRecordSet, or null when the user cancels or loading fails. The static preview creates one
 * shared dialog on first use and forwards the call to the instance preview. That method reads
 * display flags from the rule map, prepares the panel's data once and loads the record sets. It
 * then blocks on setVisible until a button disposes the window, and the delta field carries the
 * result from the button actions back to that blocked caller.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class DocAdjustedPreviewDialog extends JDialog {
	private DocAdjustedPreviewPanel previewPanel;

	private JPanel buttonPanel;

	private JButton confirmButton;

	private JButton cancelButton;

	/**
	 * Set only after both prepareData and prepared succeed, so a failed preparation is tried again
	 * on the next preview call.
	 */
	private boolean dataPrepared = false;

	private DeltaRecordSet delta = null;

	/**
	 * Created by the first static preview call and reused afterwards, so the window's owner is
	 * fixed by the first parent passed in.
	 */
	private static DocAdjustedPreviewDialog instance = null;

	private ConfirmAction confirmAction = new ConfirmAction();

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Reads the delta before dispose so that the blocked preview call returns the panel's
			// edits.
			delta = previewPanel.getDelta();
			dispose();
		}
	}

	private CancelAction cancelAction = new CancelAction();

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			delta = null;

			dispose();
		}
	}

	public DocAdjustedPreviewDialog(Frame f) {
		super(f);

		initialize();
	}

	public DocAdjustedPreviewDialog(Dialog d) {
		super(d);

		initialize();
	}

	public DocAdjustedPreviewDialog(Component parent) {
		initialize();

		setLocationRelativeTo(parent);
	}

	public DeltaRecordSet preview(HashMap<String, Object> matchRules, RecordSet[] dtlDataSets, RecordSet[] bxiDtlDataSets) {
		boolean editable = false;
		// Each flag stays false when its key is absent or holds a non-Boolean; for example an
		// empty map gives a read-only panel with the bxi unit and required date parts hidden.
		Object editableObj = matchRules.get("editable");
		if (editableObj != null && editableObj instanceof Boolean)
			editable = ((Boolean) editableObj).booleanValue();

		boolean bxiUnitVisible = false;
		Object bxiUnitVisibleObj = matchRules.get("bxiUnitVisible");
		if (bxiUnitVisibleObj != null && bxiUnitVisibleObj instanceof Boolean)
			bxiUnitVisible = ((Boolean) bxiUnitVisibleObj).booleanValue();

		boolean reqdDateVisible = false;
		Object reqdDateVisibleObj = matchRules.get("reqdDateVisible");
		if (reqdDateVisibleObj != null && reqdDateVisibleObj instanceof Boolean)
			reqdDateVisible = ((Boolean) reqdDateVisibleObj).booleanValue();

		if (!dataPrepared) {
			try {
				previewPanel.prepared(previewPanel.prepareData());

				dataPrepared = true;
			} catch (Exception e) {
				e.printStackTrace();

				return null;
			}
		}

		previewPanel.setEditable(editable);
		previewPanel.setBxiUnitVisible(bxiUnitVisible);
		previewPanel.setReqdDateVisible(reqdDateVisible);
		previewPanel.load(dtlDataSets, bxiDtlDataSets);

		// Reset before showing because the dialog is reused; setVisible blocks since the dialog is
		// modal, and a window closed without either button returns the null set here.
		delta = null;
		setVisible(true);

		return delta;
	}

	public static DeltaRecordSet preview(Component parent, HashMap<String, Object> matchRules, RecordSet[] dtlDataSets, RecordSet[] bxiDtlDataSets) {
		// Picks the constructor that matches the parent's type so a Frame or Dialog becomes the
		// owner; any other component only positions the window.
		if (instance == null) {
			if (parent instanceof Frame)
				instance = new DocAdjustedPreviewDialog((Frame) parent);
			else if (parent instanceof Dialog)
				instance = new DocAdjustedPreviewDialog((Dialog) parent);
			else
				instance = new DocAdjustedPreviewDialog(parent);
		}

		return instance.preview(matchRules, dtlDataSets, bxiDtlDataSets);
	}
	
	public DeltaRecordSet preview(HashMap<String, Object> accessData) {
		// The base and adjusted detail sets are always passed, but the bxi pair is built only when
		// bxiEnabled is set and is null otherwise; the empty rule map makes this preview read-only
		// with the optional parts hidden.
		boolean bxiEnabled = BoolStr.getBoolean((String) accessData.get("bxiEnabled"));

		RecordSet[] dtlDataSets = new RecordSet[] { (RecordSet) accessData.get("baseDtlRecordSet"),
				(RecordSet) accessData.get("adjustDtlRecordSet") };
		RecordSet[] bxiDtlDataSets = null;
		if (bxiEnabled) {
			bxiDtlDataSets = new RecordSet[] { (RecordSet) accessData.get("baseBxiDtlRecordSet"),
					(RecordSet) accessData.get("adjustBxiDtlRecordSet") };
		}

		return preview(new HashMap<String, Object>(), dtlDataSets, bxiDtlDataSets);
	}

	private void initialize() {
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Packs after the layout is built so the size fits the panel and buttons; a layout
		// exception is only printed and construction carries on.
		pack();
		setLocationRelativeTo(getParent());
		HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());
	}

	private void buildLayout() throws Exception {
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ADJUSTMENT_OF"), DataModel.getDefault().getCaption("DOCUMENT")));
		setModal(true);
		setResizable(true);
		getContentPane().setLayout(new BorderLayout());

		previewPanel = new DocAdjustedPreviewPanel();
		getContentPane().add(previewPanel, BorderLayout.CENTER);

		buttonPanel = new JPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		confirmButton = new JButton();
		buttonPanel.add(confirmButton);
		confirmButton.setAction(confirmAction);

		cancelButton = new JButton();
		buttonPanel.add(cancelButton);
		cancelButton.setAction(cancelAction);
	}

}
