/*
 * Shows an internal frame where the user picks a unit hierarchy and enters a customer number, then
 * asks the server to rate customers. On first opening, one background job loads the
 * business-customer scope record set and checks the CUSTOMER_RATING permission. Its hook fills the
 * hierarchy combo and closes the frame when access is denied. The rate action sends the chosen
 * options to the CustomerRating stub and reports completion. A single worker is shared by both
 * jobs, and each hook clears itself before acting. The loadPending and hasAccess flags are written
 * by the job and its hook, and read by the open handler and the hook.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.customer.document.intf.CustomerRating;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CustomerRatingFrame extends FunctionFrame {
	private JToolBar toolBar;

	private JButton closeButton;

	private JButton rateButton;

	private JPanel optionPanel;

	private JLabel unitHierLabel;

	private JComboBox unitHierCombo;

	private JLabel custNumLabel;

	private JTextField custNumField;

	private JPanel southPanel;

	private JPanel scopePanel;

	/**
	 * Stays true until the load hook has run, so the load is attempted only while no load has
	 * completed.
	 */
	private boolean loadPending = true;

	private boolean hasAccess;

	private VisibleWireWorker worker = new VisibleWireWorker();

	private CloseAction closeAction = new CloseAction();

	private RateAction rateAction = new RateAction();

	public CustomerRatingFrame() {
		super();

		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Makes the scope panel square, with its side equal to the label's preferred width; a
		// label 80 pixels wide gives an 80 by 80 panel.
		Dimension d = unitHierLabel.getPreferredSize();

		d.height = d.width;

		scopePanel.setPreferredSize(d);

		pack();
	}

	/**
	 * The outcome goes into hasAccess rather than being returned, because the load hook reads it
	 * after the worker finishes.
	 */
	private void checkAccess() throws Exception {
		VariantHolder group = new VariantHolder();

		hasAccess = SysUserPaHelper.validate(null, "CUSTOMER_RATING",
				Global.UNKNOWN_ID, group);
	}

	/**
	 * Returns an Object so that it can pass through the worker as the job's result;
	 * fillUnitHierarchy casts it back to RecordSet[].
	 */
	private Object loadRecordSets() throws Exception {
		RecordSet[] recordSets = new RecordSet[1];

		recordSets[0] = CustomerServiceScopeHelper
				.getRecordSet(null,
						CustomerServiceScopeHelper.BUSINESS_CUSTOMER);

		return recordSets;
	}

	/**
	 * Expects the one-element array from loadRecordSets as the worker result.
	 */
	private void fillUnitHierarchy(Object recordSets) {
		RecordSet hierarchy = ((RecordSet[]) recordSets)[0];
		Vector options = new Vector();
		BigDecimal unitID = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");

		for (int i = 0; i < hierarchy.recordCount(); i++) {
			// Keeps only rows whose ROOT_UNIT_ID equals the session's OWNER_ID. compareTo is used
			// because BigDecimal.equals also compares scale, so 5 and 5.0 would otherwise not
			// match.
			if (unitID.compareTo(hierarchy.getRecord(i).getField("ROOT_UNIT_ID")
					.getNumber()) == 0) {
				options.add(new CodeValue(hierarchy.getRecord(i).getField(
						"UNIT_HIER_ID").getString(), hierarchy.getRecord(i)
						.getField("UNIT_HIER_NAME")));
			}
		}

		unitHierCombo.setModel(new javax.swing.DefaultComboBoxModel(options));

		if (options.size() > 0) {
			// DefaultComboBoxModel preselects its first element, so selecting 0 directly would
			// fire no change; clearing the selection first forces a selection event for item 0.
			unitHierCombo.setSelectedIndex(-1);
			unitHierCombo.setSelectedIndex(0);
		}
	}

	private void buildLayout() {
		getContentPane().setLayout(new BorderLayout());
		// Closing is routed through ThisInternalFrameListener, whose internalFrameClosing disposes
		// the frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		this.setTitle(DataModel.getDefault().getCaption("CUSTOMER_RATING"));
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clears the text that the action put on the button, so the toolbar shows only the icon.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		rateButton = new JButton();
		rateButton.setAction(rateAction);
		rateButton.setText("");
		toolBar.add(rateButton);
		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		getContentPane().add(optionPanel, BorderLayout.CENTER);
		GridBagLayout optionPanelLayout = new GridBagLayout();
		// The 5-pixel outer columns and rows act as margins and gaps. Labels sit in column 1 and
		// inputs in column 2, with row 1 as the spacer between the two input rows.
		optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		optionPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		optionPanel.setLayout(optionPanelLayout);
		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault()
				.getLabel("SYS_UNIT_HIER"));
		optionPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		unitHierCombo = new JComboBox();
		// Sizes the combo from an empty prototype instead of measuring its items, so long
		// hierarchy names do not widen the layout; the horizontal fill stretches it instead.
		unitHierCombo.setPrototypeDisplayValue("");
		optionPanel.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		custNumLabel = new JLabel();
		custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
		optionPanel.add(custNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custNumField = new JTextField();
		custNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
				0));
		custNumField.setColumns(30);
		optionPanel.add(custNumField, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		scopePanel = new JPanel();
		scopePanel.setLayout(new BorderLayout());
		// The only cell with vertical weight, so the scope panel takes any extra height when the
		// frame is resized.
		optionPanel.add(scopePanel, new GridBagConstraints(2, 3, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		southPanel = new JPanel();
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		southPanel.setLayout(new BorderLayout());
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		/**
		 * Runs the frame's close path, which ends in the listener's dispose.
		 */
		public void actionPerformed(ActionEvent e) {
			doDefaultCloseAction();
		}
	}

	private class RateAction extends AbstractAction {
		RateAction() {
			super(DataModel.getDefault().getCaption("RATE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RATE"));
		}

		public void actionPerformed(ActionEvent e) {
			final String custNum = custNumField.getText();
			String unitHierID = null;

			// unitHierID stays null when nothing is selected or the selected code is empty, and
			// the null is sent as UNIT_HIER_ID.
			if (unitHierCombo.getSelectedItem() != null)
				if (((CodeValue) unitHierCombo.getSelectedItem()).code
						.toString().length() != 0)
					unitHierID = ((CodeValue) unitHierCombo.getSelectedItem()).code
							.toString();

			final HashMap params = new HashMap();

			params.put("GLOBAL", Boolean.FALSE);
			params.put("UNIT_HIER_ID", unitHierID);
			params.put("CUST_NUM", custNum);

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder msg = new VariantHolder();

					// rate reports failure by returning false and placing the server's text in
					// msg; that text becomes the RemoteException message.
					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(CustomerRating.class).rate((Object) params, msg))
						throw new RemoteException((String) msg.value);

					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Removes itself from the shared worker, so a later job does not rerun this
					// hook.
					worker.setHook(null);

					JOptionPane.showMessageDialog(CustomerRatingFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							CustomerRatingFrame.this.getTitle(),
							1);
				}
			});
			worker.start();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// Returns immediately once a load has completed, so reopening or re-showing the frame
			// does not reload.
			if (!loadPending)
				return;

			worker.attachDesktop(CustomerRatingFrame.this.getTitle(),
					3, southPanel,
					new Component[] { toolBar, optionPanel });

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Loading runs before the access check inside the same job, so the combo is
					// filled even when access turns out to be denied.
					Object result = loadRecordSets();

					checkAccess();
					return result;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					// Cleared only here, so the flag stays set if the job never reaches the hook.
					loadPending = false;
					fillUnitHierarchy(result);

					if (!hasAccess) {
						// Firing the closing event lets internalFrameClosing dispose the frame,
						// the same path the close button uses.
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

						return;
					}
				}
			});
			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			// Also disposes the frame's top-level window, but only when that ancestor is a Window.
			Container ancestor = toolBar.getTopLevelAncestor();

			if (ancestor instanceof Window)
				((Window) ancestor).dispose();
		}
	}
}
