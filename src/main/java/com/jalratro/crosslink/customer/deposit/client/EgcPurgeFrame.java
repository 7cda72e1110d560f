/*
 * Internal frame that starts a remote EGC purge for one customer number within a chosen unit
 * hierarchy. When it first opens, a background VisibleWireWorker fetches the deposit service-scope
 * records. The frame then fills the hierarchy combo with the entries whose root unit equals the
 * session's OWNER_ID. The Purge action puts the selected hierarchy and the customer number into a
 * map and calls the remote EgcPurge service on the same worker. When the call finishes, a
 * confirmation message is shown. Closing the frame disposes it, and also disposes the window that
 * hosts its toolbar.
 */
package com.jalratro.crosslink.customer.deposit.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.customer.deposit.intf.EgcPurge;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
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
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class EgcPurgeFrame extends FunctionFrame {
	private JToolBar toolBar;
	private JButton closeButton;
	private JButton purgeButton;
	private JPanel centerPanel;
	private JLabel unitHierLabel;
	private JComboBox unitHierCombo;
	private JLabel custNumLabel;
	private JTextField custNumField;
	private JPanel southPanel;
	private JPanel spacerPanel;

	/**
	 * Stays true until the scope data has loaded and the combo is filled. After that,
	 * internalFrameOpened does nothing.
	 */
	private boolean firstOpen = true;

	/**
	 * One worker serves both the initial load and the purge. Each use replaces the worker's task
	 * and hook before calling start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * The bundle is named after this class's package plus ".Res", for example
	 * com.jalratro.crosslink.customer.deposit.client.Res. It supplies the purge-done message.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(EgcPurgeFrame.class.getPackage().getName() + ".Res");

	private CloseAction closeAction = new CloseAction();

	private PurgeAction purgeAction = new PurgeAction();

	/**
	 * Construct default instance of EgcPurgeFrame.
	 */
	public EgcPurgeFrame() {
		super();

		try {
			// An error while building the UI is only printed, and the frame is still packed, so a
			// partly built frame can appear.
			this.buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	private Object fetchScopeSets() throws Exception {
		// A one-element array; fillUnitHierCombo reads the set back from index 0.
		RecordSet[] scopeSets = new RecordSet[1];

		// Fetch Customer Service Scope for DEPOSIT.
		scopeSets[0] = CustomerServiceScopeHelper.getRecordSet(null,
				CustomerServiceScopeHelper.BUSINESS_DEPOSIT);

		return scopeSets;
	}

	/**
	 * Runs in the worker hook and receives the array that fetchScopeSets returned.
	 */
	private void fillUnitHierCombo(Object scopeSets) {
		RecordSet scopeSet = ((RecordSet[]) scopeSets)[0];
		Vector<CodeValue> codeValues = new Vector<CodeValue>();

		// Only scope rows whose ROOT_UNIT_ID numerically equals the session's OWNER_ID are
		// offered. Because compareTo ignores scale, 5 and 5.00 count as equal.
		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
				.getEnv("OWNER_ID");
		for (int i = 0; i < scopeSet.recordCount(); i++) {
			if (ownerId.compareTo(scopeSet.getRecord(i).getField("ROOT_UNIT_ID")
					.getNumber()) == 0) {
				codeValues.add(new CodeValue(scopeSet.getRecord(i)
						.getField("UNIT_HIER_ID").getString(), scopeSet.getRecord(i).getField("UNIT_HIER_NAME")));
			}
		}

		this.unitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(codeValues));

		if (codeValues.size() > 0) {
			// A new DefaultComboBoxModel already selects its first item. Stepping through index -1
			// forces a real selection change, so listeners fire for index 0.
			this.unitHierCombo.setSelectedIndex(-1);
			this.unitHierCombo.setSelectedIndex(0);
		}
	}

	private void buildUi() {
		getContentPane().setLayout(new BorderLayout());
		// A close request goes to ThisInternalFrameListener.internalFrameClosing, which disposes
		// the frame.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"PURGER_OF"), DataModel.getDefault()
				.getCaption("EGC")));

		toolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(this.closeAction);
		// Clearing the text leaves only the action's icon on the button, with the caption shown as
		// its tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		purgeButton = new JButton();
		purgeButton.setAction(this.purgeAction);
		purgeButton.setText("");
		toolBar.add(purgeButton);

		centerPanel = new JPanel();
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		GridBagLayout centerPanelLayout = new GridBagLayout();
		// The outer 5-pixel columns and rows act as margins. Row 1 holds the hierarchy and row 3
		// the customer number, with row 2 as a 5-pixel gap between them.
		centerPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		centerPanelLayout.rowHeights = new int[] { 5, 5, 5, 5 };
		centerPanel.setLayout(centerPanelLayout);

		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_HIER"));
		centerPanel.add(unitHierLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		unitHierCombo = new JComboBox<Object>();
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		centerPanel.add(unitHierCombo, new GridBagConstraints(2, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		custNumLabel = new JLabel();
		custNumLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NUM"));
		centerPanel.add(custNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		custNumField = new JTextField();
		// The document upper-cases whatever is typed, so the customer number is always sent in
		// capitals.
		custNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 0));
		custNumField.setColumns(30);
		centerPanel.add(custNumField, new GridBagConstraints(2, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		BorderLayout spacerPanelLayout = new BorderLayout();
		spacerPanel.setLayout(spacerPanelLayout);
		centerPanel.add(spacerPanel, new GridBagConstraints(2, 4, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// The spacer is a square whose side equals the label's preferred width, which reserves
		// some height below the fields. Its weights of 1.0 also let it absorb any extra space.
		Dimension spacerPanelPS = unitHierLabel.getPreferredSize();
		spacerPanelPS.height = spacerPanelPS.width;
		spacerPanel.setPreferredSize(spacerPanelPS);

		southPanel = new JPanel();
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		BorderLayout southPanelLayout = new BorderLayout();
		southPanel.setLayout(southPanelLayout);
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// Icons are loaded only at runtime, not when a GUI builder instantiates the action.
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			EgcPurgeFrame.this.doDefaultCloseAction();
		}
	}

	private class PurgeAction extends AbstractAction {
		PurgeAction() {
			super(DataModel.getDefault().getCaption("PURGE"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(this.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")));
			}
			this.putValue(this.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("PURGE"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			final String custNum = custNumField.getText().trim();
			String unitHierId = null;
			// If nothing is selected or the selected code is empty, unitHierId stays null and goes
			// into the map as null.
			if (unitHierCombo.getSelectedItem() != null && ((CodeValue)unitHierCombo.getSelectedItem()).code.toString().length() != 0) 
				unitHierId = ((CodeValue)unitHierCombo.getSelectedItem()).code.toString();
			// This map is the whole request sent to EgcPurge.purge. This frame always sends GLOBAL
			// as false.
			final HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("GLOBAL", false);
			params.put("UNIT_HIER_ID", unitHierId);
			params.put("CUST_NUM", custNum);
			
			// The task runs on the worker rather than the event thread.
			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					VariantHolder<String> reason = new VariantHolder<String>();
					// A false result from the server becomes a RemoteException that carries the
					// server's reason text.
					if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
									.newStub(EgcPurge.class).purge((Object) params, reason)) {
						throw new RemoteException(reason.value);
					}

					return null;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					// The shared hook is cleared first, so the worker no longer holds this dialog
					// callback.
					wireWorker.setHook(null);
					
					JOptionPane
							.showMessageDialog(
									EgcPurgeFrame.this,
									resourceBundle
											.getString("MSG_PURGE_DONE"),
									getTitle(),
									1);
				}
			});
			
			wireWorker.start();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent evt) {
			if (!firstOpen) {
				return;
			}

			wireWorker.attachDesktop(EgcPurgeFrame.this.getTitle(),
					3,
					southPanel, new Component[] { toolBar, centerPanel, });

			wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					return fetchScopeSets();
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					wireWorker.setHook(null);

					// Cleared only in the hook after a load, so a failed load leaves firstOpen
					// true and a later open tries again.
					firstOpen = false;
					fillUnitHierCombo(result);
				}
			});

			wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent evt) {
			// Swing's JInternalFrame.dispose fires the closed event, which leads to
			// internalFrameClosed below.
			dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent evt) {
			// If the toolbar's top-level ancestor is a Window, that window is disposed too, so the
			// host window closes together with this frame.
			Container parent = toolBar.getTopLevelAncestor();

			if (parent instanceof Window) {
				((Window) parent).dispose();
			}
		}
	}
}
