/*
 * Swing internal frame that runs a deposit settle (carry forward) or unsettle (carry backward) for
 * a chosen unit hierarchy up to a chosen end date, through a remote DepositSettle stub. On first
 * open, a background job checks the two permissions and loads the hierarchies, then
 * populateUnitHierarchy fills the combo and sets up the radios. Choosing a hierarchy fetches its
 * status, which shows the last settle date and proposes an end date one day past it. A single
 * VisibleWireWorker carries every remote call, so each caller sets its work and hook before start.
 * lastSettleDate is shared state that the date and radio listeners use to keep the end date on the
 * correct side.
 */
package com.jalratro.crosslink.customer.settle.client;

import com.jalratro.crosslink.customer.settle.intf.DepositSettle;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class DepositSettleFrame extends FunctionFrame {

	private ButtonGroup carryGroup;

	private JCheckBox handOnCheckBox;

	private JRadioButton carryBackwardRadio;

	private JRadioButton carryForwardRadio;

	private JPanel carryPanel;

	private JToolBar toolBar;

	private JButton closeButton;

	private JButton runButton;

	private JPanel optionPanel;

	private JPanel southPanel;

	private JPanel fillerPanel;

	private JLabel unitHierLabel;

	private JComboBox unitHierCombo;

	private JLabel lastSettleDateLabel;

	private JTextField lastSettleDateField;

	private JLabel toDateLabel;

	private JDatePicker endDatePicker;

	/**
	 * Stays null until a hierarchy status is loaded; while it is null, the date and radio
	 * listeners leave endDatePicker alone.
	 */
	private Date lastSettleDate = null;

	/**
	 * Makes the permission and hierarchy load in internalFrameOpened run once; only the success
	 * hook sets it false.
	 */
	private boolean firstOpen = true;

	/**
	 * Set on the worker thread from the permission check, then read by populateUnitHierarchy to
	 * enable and preselect the radios.
	 */
	private boolean settleAllowed = false;

	private boolean unsettleAllowed = false;

	/**
	 * Shared by the initial load, the status fetch and the run action; whichever caller last set
	 * its worker and hook before start handles the result.
	 */
	private VisibleWireWorker worker;

	private CloseAction closeAction;

	private ExecuteAction executeAction;
	
	
	public DepositSettleFrame() {
		super();
		carryGroup = new ButtonGroup();
		worker = new VisibleWireWorker();
		closeAction = new CloseAction();
		executeAction = new ExecuteAction();

		// A failure while building the components is only printed, and the frame is still packed.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		pack();
	}

	private Object fetchUnitHierarchy() throws Exception {
		return (SysUnitHierarchyHelper.getJoinedRecordSet());
	}

	/**
	 * Expects a RecordSet with UNIT_HIER_ID and UNIT_HIER_NAME fields. When the count is not one,
	 * a blank entry leads the list, so no hierarchy starts out chosen and UnitHierChanged ignores
	 * that entry; the model is rebuilt on each pass of the loop and ends up holding every entry.
	 */
	private void populateUnitHierarchy(Object result) {
		Vector options = new Vector();

		if (((RecordSet) result).recordCount() != 1) {
			options.add(new CodeValue("", ""));

			for (int i = 0; i < ((RecordSet) result).recordCount(); i++) {

				options.add(new CodeValue(((RecordSet) result)
						.getRecord(i).getField("UNIT_HIER_ID").getString(),
						((RecordSet) result).getRecord(i).getField(
								"UNIT_HIER_NAME").getString()));
				unitHierCombo.setModel(new DefaultComboBoxModel(options));
			}
		} else {
			// With exactly one hierarchy there is no blank entry, and its status load starts at
			// once by calling the listener directly with a null event, which the listener never
			// reads.
			options.add(new CodeValue(((RecordSet) result).getRecord(0)
					.getField("UNIT_HIER_ID").getString(), ((RecordSet) result)
					.getRecord(0).getField("UNIT_HIER_NAME").getString()));
			unitHierCombo.setModel(new DefaultComboBoxModel(options));
			new UnitHierChanged().itemStateChanged(null);
		}
		// Each radio is enabled by its own permission; carry forward is preselected when settling
		// is allowed, otherwise carry backward, and the selection fires the radio listeners that
		// set up the hand-on checkbox.
		carryForwardRadio.setEnabled(settleAllowed);
		carryBackwardRadio.setEnabled(unsettleAllowed);
		if (settleAllowed) {
			carryForwardRadio.setSelected(true);
		} else {
			carryBackwardRadio.setSelected(true);
		}
	}

	private void initComponents() throws Exception {
		setClosable(true);
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconifiable(true);
		setResizable(true);
		setMaximizable(true);
		setTitle(DataModel.getDefault().getCaption("DEPOSIT_SETTLE"));
		addInternalFrameListener(new ThisInternalFrameListener());

		southPanel = new JPanel();
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText(""); // NOI18N
		toolBar.add(closeButton);
		toolBar.addSeparator();

		runButton = new JButton();
		runButton.setAction(executeAction);
		runButton.setText(""); // NOI18N
		toolBar.add(runButton);

		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		getContentPane().add(optionPanel);

		GridBagLayout gridBagLayout = new GridBagLayout();
		// The 5-pixel rows space out the content rows 0, 2, 4 and 6; the filler in row 7 has
		// weighty 1.0, so it takes the spare height and keeps the controls at the top.
		gridBagLayout.rowHeights = new int[]{0, 5,
				0, 5, 0, 5, 7, 5};
		gridBagLayout.columnWidths = new int[]{5, 5, 5, 5};
		optionPanel.setLayout(gridBagLayout);
		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		optionPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		unitHierCombo = new JComboBox();
		optionPanel.add(unitHierCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		unitHierCombo.addItemListener(new UnitHierChanged());
		lastSettleDateLabel = new JLabel();
		lastSettleDateLabel.setText(DataModel.getDefault().getLabel(
				"DST_CTRL.LAST_STL_DATE"));
		optionPanel.add(lastSettleDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
				0, 0));
		lastSettleDateField = new JTextField();
		lastSettleDateField.setEditable(false);
		optionPanel.add(lastSettleDateField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("FSCL_PERD.TO_DATE"));
		optionPanel.add(toDateLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
				0, 0));
		endDatePicker = new JDatePicker();
		endDatePicker.addPropertyChangeListener(new EndDatePickerPropertyChangeListener());
		// The listener is already attached here, but it ignores null values, so clearing the
		// picker triggers nothing.
		endDatePicker.setDate(null);
		optionPanel.add(endDatePicker, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
				0, 0));
		carryPanel = new JPanel();
		FlowLayout carryPanelLayout = new FlowLayout();
		// Alignment 0 is FlowLayout.LEFT.
		carryPanelLayout.setAlignment(0);
		carryPanel.setLayout(carryPanelLayout);
		optionPanel.add(carryPanel, new GridBagConstraints(1, 6, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
				0, 0));
		carryForwardRadio = new JRadioButton();
		carryGroup.add(carryForwardRadio);
		carryForwardRadio.addItemListener(new CarryForwardRadioItemListener());
		carryForwardRadio.setText(DataModel.getDefault().getCaption(
				"CARRY_FORWARD"));
		carryPanel.add(carryForwardRadio);
		carryBackwardRadio = new JRadioButton();
		carryBackwardRadio.addItemListener(new CarryBackwardRadioItemListener());
		carryGroup.add(carryBackwardRadio);
		carryBackwardRadio.setText(DataModel.getDefault().getCaption(
				"CARRY_BACKWARD"));
		carryPanel.add(carryBackwardRadio);
		handOnCheckBox = new JCheckBox();
		// Starts checked; carry forward forces it checked and locked, carry backward unlocks it,
		// and only unsettle receives its value.
		handOnCheckBox.setSelected(true);
		handOnCheckBox.setText(DataModel.getDefault().getCaption("HAND_ON"));
		carryPanel.add(handOnCheckBox);
		fillerPanel = new JPanel();
		fillerPanel.setLayout(new BorderLayout());
		optionPanel.add(fillerPanel, new GridBagConstraints(1, 7, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
				0, 0));
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen) {
				return;
			}
			worker.attachDesktop(getTitle(), 3,
					southPanel, new Component[] {
							toolBar, optionPanel });
			worker.setWorker(new WireWorker.Worker() {
				
				// Both permission checks share one message holder; the value returned is the
				// hierarchy RecordSet that the hook receives.
				public Object work() throws Throwable {
					VariantHolder msg = new VariantHolder();
					settleAllowed = SysUserPaHelper.validate(null, "DEPOSIT_SETTLE", Global.UNKNOWN_ID, msg);
					unsettleAllowed = SysUserPaHelper.validate(null, "DEPOSIT_UNSETTLE", Global.UNKNOWN_ID, msg);
					return (fetchUnitHierarchy());
				}
			});
			worker.setHook(new WireWorker.Hook() {
				
				public void hook(Object result) {
					// Clearing all three handlers stops the later reuse of the shared worker by
					// UnitHierChanged or ExecuteAction from inheriting handlers that close the
					// frame.
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					firstOpen = false;

					boolean unitHierarchyOk = true;

					try {
						populateUnitHierarchy(result);
					} catch (Exception e) {
						unitHierarchyOk = false;

						JOptionPane.showMessageDialog(DepositSettleFrame.this,
								ExceptionFormat.format(e), getTitle(),
								0);
					}
					// The frame closes when the user holds neither permission or when the
					// hierarchy list could not be shown.
					if (!settleAllowed && !unsettleAllowed ||!unitHierarchyOk) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					} 

				}
			});
			worker.setCorrector(new WireWorker.Corrector() {
				
				// If the initial load fails, the corrector closes the frame after clearing the
				// shared handlers, as the resumer below also does.
				public void correct(Throwable e) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setResumer(new WireWorker.Resumer() {
				
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.start();
		}

		/**
		 * The frame is set to DO_NOTHING_ON_CLOSE, so every close path fires
		 * INTERNAL_FRAME_CLOSING and ends here.
		 */
		public void internalFrameClosing(InternalFrameEvent evt) {
			DepositSettleFrame.this.dispose();
		}

		public void internalFrameClosed(InternalFrameEvent evt) {
			// When the frame sits in its own top-level window, that window is disposed as well.
			Container container = toolBar.getTopLevelAncestor();

			if (container instanceof Window) {
				((Window) container).dispose();
			}
		}
	}

	private class UnitHierChanged implements ItemListener {
		
		public void itemStateChanged(final ItemEvent event) {
			// Assumes the selection is a CodeValue; the blank placeholder entry stops here without
			// any remote call.
			final String unitHierId = ((CodeValue) unitHierCombo
					.getSelectedItem()).code.toString();
			if (unitHierId.equals(""))
				return;
			worker.setWorker(new WireWorker.Worker() {
				
				public Object work() throws Throwable {
					VariantHolder resultHolder = new VariantHolder();
					VariantHolder msgHolder = new VariantHolder();

					// getStatus fills this empty record set; a false return is rethrown with the
					// server message so the worker's error handling takes over.
					resultHolder.value = new TransientRecordSet();

					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(DepositSettle.class)
							.getStatus(unitHierId, (BigDecimal) Consumer
									.getDefaultConsumer().getEnv("OWNER_ID"),
									resultHolder, msgHolder)) {
						throw new Exception((String) msgHolder.value);
					}
					return (RecordSet) resultHolder.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				
				public void hook(Object result) {
					worker.setHook(null);

					RecordSet rs = (RecordSet) result;
					Calendar cal = Calendar.getInstance();
					// With no recorded settle date, the default is two days before today's date
					// part; for example, on the 10th lastSettleDate becomes the 8th and the
					// proposed end date the 9th going forward, or the 7th going backward.
					if (rs.getRecord(0).getField("LAST_STL_DATE").isNull()) {
						cal.setTime(DateUtilities.getDateSection(new Date()));
						cal.add(Calendar.DAY_OF_MONTH, -2);
						lastSettleDate = cal.getTime();
					} else
						lastSettleDate = rs.getRecord(0).getField(
								"LAST_STL_DATE").getDate();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// The proposal is one day after the last settle date for carry forward and one
					// day before it for carry backward.
					cal.setTime(lastSettleDate);
					cal.add(Calendar.DAY_OF_MONTH,
							carryForwardRadio.isSelected() ? 1 : -1);

					lastSettleDateField.setText(sdf.format(lastSettleDate));
					endDatePicker.setDate(cal.getTime());
				}
			});
			worker.start();
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e) {
			// The run does nothing without a hierarchy, with the blank entry, or with no end date.
			if (unitHierCombo.getSelectedItem() == null)
				return;
			final String unitCode = ((CodeValue) unitHierCombo
					.getSelectedItem()).code.toString();
			final BigDecimal ownerID = (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID");
			final Date untilDate = endDatePicker.getDate();
			if (unitCode.equals("") || untilDate == null)
				return;

			worker.setWorker(new WireWorker.Worker() {
				
				public Object work() throws Throwable {
					VariantHolder message = new VariantHolder();

					DepositSettle depositSettle = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(DepositSettle.class);

					// && binds tighter than ||, so settle is called only when carry forward is
					// selected and unsettle only when carry backward is selected; a false return
					// from the chosen call throws the server message.
					if (carryForwardRadio.isSelected()
							&& !depositSettle.settle(unitCode, ownerID,
									untilDate, message)
							|| carryBackwardRadio.isSelected()
							&& !depositSettle.unsettle(unitCode, ownerID,
									untilDate, handOnCheckBox.isSelected(),
									message)) {
						throw new Exception((String) message.value);
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				
				// On success the end date just used becomes the last settle date, and the picker
				// moves one more day in the same direction; for example, settling to the 9th gives
				// a last date of the 9th and a picker date of the 10th.
				public void hook(Object result) {
					worker.setHook(null);
					JOptionPane.showMessageDialog(DepositSettleFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							getTitle(), 1);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					lastSettleDate = endDatePicker.getDate();
					lastSettleDateField.setText(sdf.format(endDatePicker.getDate()));
					Calendar cal = Calendar.getInstance();
					cal.setTime(lastSettleDate);
					cal.add(Calendar.DAY_OF_MONTH,
							carryForwardRadio.isSelected() ? 1 : -1);
					endDatePicker.setDate(cal.getTime());
				}
			});
			worker.start();
		}
	}

	private class EndDatePickerPropertyChangeListener implements PropertyChangeListener {

		
		public void propertyChange(PropertyChangeEvent evt) {
			// Only reacts to "date" changes with a non-null value once a last settle date is
			// known.
			if (!evt.getPropertyName().equals("date")
					|| lastSettleDate == null || evt.getNewValue() == null) {
				return;
			}
			Date endDate = (Date) evt.getNewValue();

			// Keep the end date on the proper side of the last settle date
			if ((carryForwardRadio.isSelected() && endDate.compareTo(lastSettleDate) <= 0)
					|| (carryBackwardRadio.isSelected() && endDate
							.compareTo(lastSettleDate) >= 0)) {
				Calendar cal = Calendar.getInstance();

				cal.setTime(lastSettleDate);
				cal.add(Calendar.DAY_OF_MONTH, carryForwardRadio.isSelected() ? 1
						: -1);
				endDatePicker.setDate(cal.getTime());
			}
		}

	}

	private class CarryForwardRadioItemListener implements ItemListener {

		
		public void itemStateChanged(ItemEvent event) {
			// Both the selecting and the deselecting item events arrive here, so acting only when
			// selected skips the deselect event.
			if (carryForwardRadio.isSelected()) {
				handOnCheckBox.setSelected(true);
				handOnCheckBox.setEnabled(false);
				if (lastSettleDate != null) {
					// Setting the picker to lastSettleDate itself lets the date listener move it
					// one day forward, because an equal date fails the carry-forward check.
					endDatePicker.setDate(lastSettleDate);
				}
			}
		}
	}

	private class CarryBackwardRadioItemListener implements ItemListener {

		
		public void itemStateChanged(ItemEvent event) {
			if (carryBackwardRadio.isSelected()) {
				handOnCheckBox.setEnabled(true);
				if (lastSettleDate != null) {
					// As with carry forward, the equal date is moved by the date listener, here to
					// one day before the last settle date.
					endDatePicker.setDate(lastSettleDate);
				}
			}
		}
	}

}
