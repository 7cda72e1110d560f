/*
 * Shows a small internal frame where the user picks a unit hierarchy and enters a mobile number,
 * then asks the server to send an SMS for them. On first open, a background worker loads the
 * business-customer service scopes and checks the CUSTOMER_SMS_VALIDATE privilege; its hook fills
 * the combo and closes the frame if the privilege is missing. The send action reuses the same
 * shared worker: it calls the remote CustomerValidator and shows a done message on success.
 * Closing always goes through the internal-frame listener, which disposes the frame.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.customer.document.intf.CustomerValidator;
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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CustomerSmsValidateFrame extends FunctionFrame {
	/**
	 * Cleared by the load hook, so the load in internalFrameOpened runs only for the first open.
	 */
	private boolean loadPending = true;
	/**
	 * Written by checkSmsPrivilege on the worker thread and read in the load hook after the work
	 * has returned.
	 */
	private boolean hasSmsPrivilege;
	/**
	 * One worker is shared by the initial load and every send; each use replaces its worker and
	 * hook before start().
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	private CloseAction closeAction = new CloseAction();
	private SendAction sendAction = new SendAction();
	private JToolBar toolBar;
	private JButton closeButton;
	private JButton sendButton;
	private JPanel centerPanel;
	private JLabel unitHierLabel;
	private JComboBox unitHierCombo;
	private JLabel mobileNumLabel;
	private JTextField mobileNumField;
	private JPanel southPanel;
	private JPanel fillPanel;

	/**
	 * Construct a <code>CustomerSmsValidateFrame</code>
	 */
	public CustomerSmsValidateFrame() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sizes the filler as a square whose side equals the hierarchy label's preferred width,
		// leaving blank space below the fields.
		Dimension size = unitHierLabel.getPreferredSize();
		size.height = size.width;
		fillPanel.setPreferredSize(size);

		pack();
	}

	private void checkSmsPrivilege() throws Exception {
		VariantHolder admin = new VariantHolder();

		hasSmsPrivilege = SysUserPaHelper.validate(null,
				"CUSTOMER_SMS_VALIDATE", Global.UNKNOWN_ID, admin);
	}

	private Object loadScopeData() throws Exception {
		// Wrapped in a one-element array; fillUnitHierCombo reads only element 0 of this array.
		RecordSet[] unitHierFields = new RecordSet[] { CustomerServiceScopeHelper
				.getRecordSet(null,
						CustomerServiceScopeHelper.BUSINESS_CUSTOMER) };

		return unitHierFields;
	}

	@SuppressWarnings("unchecked")
	private void fillUnitHierCombo(Object unitHierFields) {
		// Precondition: the argument is the array built by loadScopeData.
		RecordSet unitHierFieldsRS = ((RecordSet[]) unitHierFields)[0];
		Vector list = new Vector();

		// Each record becomes a CodeValue whose code is the ROOT_UNIT_ID number and whose value is
		// the UNIT_HIER_NAME field; SendAction later casts that code to BigDecimal.
		for (int i = 0; i < unitHierFieldsRS.recordCount(); i++) {
			list
					.add(new CodeValue(
							unitHierFieldsRS.getRecord(i).getField(
									"ROOT_UNIT_ID").getNumber(),
							unitHierFieldsRS.getRecord(i).getField(
									"UNIT_HIER_NAME")));
		}

		unitHierCombo.setModel(new DefaultComboBoxModel(list));

		// DefaultComboBoxModel already selects the first element of a non-empty Vector, so going
		// through -1 first makes selecting index 0 a real change that fires selection events; an
		// empty list leaves nothing selected.
		if (list.size() > 0) {
			unitHierCombo.setSelectedIndex(-1);
			unitHierCombo.setSelectedIndex(0);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		getContentPane().setLayout(new BorderLayout());

		// With DO_NOTHING_ON_CLOSE, the close box only fires the closing event, and
		// ThisInternalFrameListener.internalFrameClosing does the dispose.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		setTitle(DataModel.getDefault().getCaption("CUSTOMER_SMS_VALIDATE"));

		// ToolBar

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

		getContentPane().add(toolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves an icon-only button; the action name still
		// shows as its tooltip.
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		sendButton = new JButton();
		sendButton.setAction(sendAction);
		sendButton.setText("");
		toolBar.add(sendButton);

		// Center

		centerPanel = new JPanel();

		getContentPane().add(centerPanel, BorderLayout.CENTER);

		GridBagLayout layout = new GridBagLayout();
		// Outer columns and rows of 5 form a margin. Labels go in column 1 and fields in column 2,
		// with an empty 5-pixel row 2 between the two fields.
		layout.columnWidths = new int[] { 5, 0, 0, 5 };
		layout.rowHeights = new int[] { 5, 5, 5, 5 };
		centerPanel.setLayout(layout);
		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		centerPanel.add(unitHierLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		unitHierCombo = new JComboBox();
		// An empty prototype keeps the combo's preferred width from tracking the longest hierarchy
		// name; HORIZONTAL fill stretches it to the column instead.
		unitHierCombo.setPrototypeDisplayValue("");
		centerPanel.add(unitHierCombo, new GridBagConstraints(2, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mobileNumLabel = new JLabel();
		mobileNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.MOBILE_NUM"));
		centerPanel.add(mobileNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		mobileNumField = new JTextField();
		// Text typed into the mobile number field is converted to upper case.
		mobileNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
				0));
		mobileNumField.setColumns(30);
		centerPanel.add(mobileNumField, new GridBagConstraints(2, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fillPanel = new JPanel();
		fillPanel.setLayout(new BorderLayout());
		// Row 4 takes all extra vertical space (weighty 1.0), keeping the two fields packed at the
		// top when the frame grows.
		centerPanel.add(fillPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						0, 0, 0, 0), 0, 0));

		// South

		southPanel = new JPanel();

		getContentPane().add(southPanel, BorderLayout.SOUTH);

		southPanel.setLayout(new BorderLayout());
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			// At design time, loading the icon resource is skipped.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent event) {
			doDefaultCloseAction();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!loadPending) {
				return;
			}

			// Binds the worker to this frame's title, the south panel and the toolbar and center
			// panel before any work runs.
			worker.attachDesktop(getTitle(), 3, southPanel,
					new Component[] { toolBar, centerPanel });

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Runs off the event thread: the scope data is fetched first and the privilege
					// check second, so an exception from either one means no result reaches the
					// hook.
					Object unitHierFields = loadScopeData();

					checkSmsPrivilege();

					return unitHierFields;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Removes the hook once it has been used, because the worker is shared with
					// SendAction.
					worker.setHook(null);

					loadPending = false;

					fillUnitHierCombo(result);

					// The combo is filled before the privilege is tested. Without the privilege,
					// the frame fires its own closing event, and internalFrameClosing disposes it.
					if (!hasSmsPrivilege) {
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
			// If the toolbar's top-level ancestor is a Window at this point, that window is
			// disposed as well.
			Container c = toolBar.getTopLevelAncestor();

			if (c instanceof Window) {
				((Window) c).dispose();
			}
		}
	}

	private class SendAction extends AbstractAction {
		SendAction() {
			super(DataModel.getDefault().getCaption("SEND"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/send.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SEND"));
		}

		public void actionPerformed(ActionEvent event) {
			// Sends nothing when no hierarchy is selected, for example when the scope list was
			// empty.
			if (unitHierCombo.getSelectedItem() == null) {
				return;
			}

			// Both inputs are read on the event thread and captured as finals before the
			// background work starts; the mobile number is sent exactly as typed, even when empty.
			final BigDecimal unitHierId = (BigDecimal) ((CodeValue) unitHierCombo
					.getSelectedItem()).code;
			final String mobileNum = mobileNumField.getText();

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder errMsg = new VariantHolder();

					// The validator returns false and puts a message in errMsg on failure. That
					// case is turned into a RemoteException, so work() fails instead of returning
					// normally.
					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(CustomerValidator.class)
							.smsDynamicIdString(unitHierId, mobileNum, errMsg)) {
						throw new RemoteException((String) errMsg.value);
					}

					return null;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);

					// Only reached when work() returned normally, meaning the server accepted the
					// request.
					JOptionPane.showMessageDialog(CustomerSmsValidateFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							CustomerSmsValidateFrame.this.getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});

			worker.start();
		}
	}
}
