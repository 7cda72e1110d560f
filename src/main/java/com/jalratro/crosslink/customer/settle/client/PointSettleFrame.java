/*
 * Shows an internal frame that settles or unsettles a chosen unit hierarchy up to a picked date
 * through the remote PointSettle service. On first opening, a shared background worker checks both
 * permissions and loads the hierarchies, and its hook fills the combo and enables only the allowed
 * direction. Choosing a hierarchy fetches its last settle date and proposes a target one day after
 * it (carry forward) or one day before it (carry backward). A date-picker listener keeps every
 * later pick on the correct side of the last settle date, and Run sends the settle or unsettle
 * call. Each flow installs its own worker and hook on the one VisibleWireWorker before calling
 * start.
 */
package com.jalratro.crosslink.customer.settle.client;

import com.borland.dbswing.JdbTextField;
import com.jalratro.crosslink.customer.settle.intf.PointSettle;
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
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PointSettleFrame extends FunctionFrame {
    private JCheckBox handOnCheckBox;

    private ButtonGroup carryButtonGroup = new ButtonGroup();

    private JRadioButton carryBackwardRadio;

    private JRadioButton carryForwardRadio;

    private JPanel carryPanel;

    private JToolBar toolBar;

    private JButton closeButton;

    private JButton executeButton;

    private JPanel optionPanel;

    private JPanel southPanel;

    private JPanel blankPanel;

    private JLabel unitHierLabel;

    private JComboBox unitHierCombo;

    private JLabel lastSettleDateLabel;

    private JdbTextField lastSettleDateField;

    private JLabel toDateLabel;

    private JDatePicker settleDatePicker;

	// User declaration area
	private Date lastSettleDate = null;
	
	/**
	 * Makes the permission check and hierarchy load run only on the first internalFrameOpened, so
	 * reopening the frame does not repeat them.
	 */
	private boolean initPending = true;
	
	/**
	 * Set off the event thread by the opening worker from the POINT_SETTLE and POINT_UNSETTLE
	 * checks, and read in the hook to enable the radios or close the frame.
	 */
	private boolean forwardAllowed = false;
	
	private boolean backwardAllowed = false;
	
	/**
	 * Shared by the opening, hierarchy-change and Run flows; each replaces the worker and hook
	 * before start, so only one flow's callbacks are installed at a time.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	private CloseAction closeAction = new CloseAction();

	private ExecuteAction executeAction = new ExecuteAction();

    /**
     * Constructor
     */
    public PointSettleFrame() {
        // A failure here is only printed; pack still runs on whatever components were built.
        try {
            this.initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.pack();
    }

	/*
	 * fetch unit hierarchy
	 */
	private Object fetchUnitHierarchy() throws Exception {
		// Runs inside the opening worker's work method, off the event thread; its RecordSet
		// becomes the hook's result.
		return SysUnitHierarchyHelper.getJoinedRecordSet();
	}

	private void fillUnitHierarchy(Object result) {
		Vector unitHierVector = new Vector();
		// With more than one hierarchy, a blank first entry is added so nothing is chosen until
		// the user picks one; the status query and Run both ignore the blank code.
		if (((RecordSet) result).recordCount() != 1) {
			unitHierVector.add(new CodeValue("", ""));
			for (int i = 0; i < ((RecordSet) result).recordCount(); i++) {
				unitHierVector.add(new CodeValue(((RecordSet) result).getRecord(i).getField(
						"UNIT_HIER_ID").getString(), ((RecordSet) result).getRecord(i).getField(
						"UNIT_HIER_NAME").getString()));
				unitHierCombo.setModel(new DefaultComboBoxModel(unitHierVector));
			}
		} else {
			// With exactly one hierarchy, the combo holds only that entry.
			unitHierVector.add(new CodeValue(((RecordSet) result).getRecord(0).getField(
					"UNIT_HIER_ID").getString(), ((RecordSet) result).getRecord(0).getField(
					"UNIT_HIER_NAME").getString()));

			unitHierCombo.setModel(new DefaultComboBoxModel(unitHierVector));
			
			// Calls the listener directly with a null event, which it never reads, so the status
			// query runs for the single hierarchy without the user selecting it.
			new UnitHierChanged().itemStateChanged(null);
		}
		
		carryForwardRadio.setEnabled(forwardAllowed);
		
		carryBackwardRadio.setEnabled(backwardAllowed);
		
		// Forward is preferred when allowed; if neither direction is allowed, backward is
		// selected, but the hook then closes the frame.
		if (forwardAllowed)
			carryForwardRadio.setSelected(true);
		else
			carryBackwardRadio.setSelected(true);


	}

    /**
     * Component initialization
     * 
     * @throws Exception
     */
    private void initComponents() throws Exception {
        // Begin initComponents

        // Begin container generating, not including regions
        this.setClosable(true);
        // The close box does not close the frame by itself; closing goes through
        // ThisInternalFrameListener, which disposes it, and CloseAction takes the same path.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setIconifiable(true);
        this.setResizable(true);
        this.setMaximizable(true);
        this.setTitle(DataModel.getDefault().getCaption("POINT_SETTLE"));
        // Begin content pane generating
        this.addInternalFrameListener(new ThisInternalFrameListener());
        this.southPanel = new JPanel();
        this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);

        this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
                "TOOL_BAR"));
        this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		this.closeButton = new JButton();
		this.closeButton.setAction(closeAction);
		this
				.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar
				.addSeparator();
		this.executeButton = new JButton();
		this.executeButton.setAction(executeAction);
		this.executeButton.setText("");
		this.toolBar.add(this.executeButton);

        this.optionPanel = new JPanel();
        this.optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.getContentPane().add(this.optionPanel);
        GridBagLayout optionPanelLayout = new GridBagLayout();
        // The zero-height rows 0, 2, 4 and 6 hold the controls, and the odd rows of height 5 act
        // as vertical gaps between them.
        optionPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
        optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
        this.optionPanel.setLayout(optionPanelLayout);
        this.unitHierLabel = new JLabel();
        this.unitHierLabel.setText(DataModel.getDefault().getLabel(
                "SYS_UNIT_HIER"));
        this.optionPanel.add(this.unitHierLabel, new GridBagConstraints(1, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.unitHierCombo = new JComboBox();
        this.optionPanel.add(this.unitHierCombo, new GridBagConstraints(2, 0,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Each selection change starts a status query for the newly chosen hierarchy.
        this.unitHierCombo.addItemListener(new UnitHierChanged());
        this.lastSettleDateLabel = new JLabel();
        this.lastSettleDateLabel.setText(DataModel.getDefault().getLabel(
                "DST_CTRL.LAST_STL_DATE"));
        this.optionPanel.add(this.lastSettleDateLabel,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.lastSettleDateField = new JdbTextField();
        this.lastSettleDateField.setEditable(false);
        this.optionPanel.add(this.lastSettleDateField,
                new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.toDateLabel = new JLabel();
        this.toDateLabel.setText(DataModel.getDefault().getLabel(
                "FSCL_PERD.TO_DATE"));
        this.optionPanel.add(this.toDateLabel,
                new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.settleDatePicker = new JDatePicker();
        this.settleDatePicker
                .addPropertyChangeListener(new EndDatePickerPropertyChangeListener());
        // Starts empty; the picker listener returns early while lastSettleDate is null, so no date
        // correction happens until a status is loaded.
        this.settleDatePicker.setDate(null);
        this.optionPanel.add(this.settleDatePicker,
                new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.carryPanel = new JPanel();
        FlowLayout carryPanelLayout = new FlowLayout();
        carryPanelLayout.setAlignment(FlowLayout.LEFT);
        this.carryPanel.setLayout(carryPanelLayout);
        this.optionPanel.add(this.carryPanel,
                new GridBagConstraints(1, 6, 2, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.carryForwardRadio = new JRadioButton();
        this.carryForwardRadio
                .addItemListener(new CarryForwardRadioItemListener());
        this.carryButtonGroup.add(this.carryForwardRadio);
        this.carryForwardRadio.setText(DataModel.getDefault().getCaption(
                "CARRY_FORWARD"));
        this.carryPanel.add(this.carryForwardRadio);
        this.carryBackwardRadio = new JRadioButton();
        this.carryBackwardRadio
                .addItemListener(new CarryBackwardRadioItemListener());
        this.carryButtonGroup.add(this.carryBackwardRadio);
        this.carryBackwardRadio.setText(DataModel.getDefault().getCaption(
                "CARRY_BACKWARD"));
        this.carryPanel.add(this.carryBackwardRadio);
        this.handOnCheckBox = new JCheckBox();
        // Stays checked and disabled while carry forward is selected, so only an unsettle can send
        // it unchecked.
        this.handOnCheckBox.setSelected(true);
        this.handOnCheckBox.setText(DataModel.getDefault().getCaption("HAND_ON"));
        this.carryPanel.add(this.handOnCheckBox);
        this.blankPanel = new JPanel();
        this.blankPanel.setLayout(new BorderLayout());
        // weighty 1.0 lets this empty panel take the spare vertical space, keeping the option rows
        // at the top.
        this.optionPanel.add(this.blankPanel,
                new GridBagConstraints(1, 7, 1, 1, 0.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        // End content pane generating
        // End container generating, not including regions

        // End initComponents
    }

    /**
     * CarryBackwardRadioItemListener implementation
     */
    private class CarryBackwardRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Setting the picker to the last settle date makes the picker listener move it one day
            // earlier, because an equal date fails the backward rule.
            if (PointSettleFrame.this.carryBackwardRadio.isSelected()) {
                PointSettleFrame.this.handOnCheckBox.setEnabled(true);
                if (lastSettleDate != null)
        			PointSettleFrame.this.settleDatePicker.setDate(lastSettleDate);
            }
        }
    }

    /**
     * CarryForwardRadioItemListener implementation
     */
    private class CarryForwardRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Same reset as the backward listener; an equal date fails the forward rule, so the
            // picker ends one day after the last settle date.
            if (PointSettleFrame.this.carryForwardRadio.isSelected()) {
            	PointSettleFrame.this.handOnCheckBox.setSelected(true);
                PointSettleFrame.this.handOnCheckBox.setEnabled(false);
                if (lastSettleDate != null)
                	PointSettleFrame.this.settleDatePicker.setDate(lastSettleDate);
            }
        }
    }

	/**
	 * CloseAction implementation
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Closing through the frame event reuses the internalFrameClosing handler, the same
			// route as the title-bar close box.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

    /**
     * EndDatePickerPropertyChangeListener implementation
     */
    private class EndDatePickerPropertyChangeListener implements
            PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // Only date changes are checked, and only once a last settle date is known; clearing
            // the picker is left alone.
            if (!evt.getPropertyName().equals("date") || lastSettleDate == null || evt.getNewValue() == null)
				return;

        	Date settleDate = (Date) evt.getNewValue();
        	// Forward needs a date strictly after the last settle date and backward one strictly
        	// before it; for example, with last date D under carry forward, picking D or earlier
        	// resets the picker to D+1.
        	if (carryForwardRadio.isSelected() && settleDate.compareTo(lastSettleDate) <= 0 ||
        			carryBackwardRadio.isSelected() && settleDate.compareTo(lastSettleDate) >= 0) {
        		Calendar calendar = Calendar.getInstance();
        		
        		calendar.setTime(lastSettleDate);
        		
        		calendar.add(Calendar.DATE, carryForwardRadio.isSelected() ? 1 : -1);
        		
				// This setDate fires the listener again, but D+1 or D-1 already meets the rule, so
				// the second call changes nothing.
				settleDatePicker.setDate(calendar.getTime());
        	}
        }
    }

    /**
     * ThisInternalFrameListener implementation
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameClosed(InternalFrameEvent e) {
        	// Disposes the whole window that contains the toolbar once the frame is closed.
        	Container container = PointSettleFrame.this.toolBar
                    .getTopLevelAncestor();

            if (container instanceof Window)
                ((Window) container).dispose();
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            PointSettleFrame.this.dispose();
        }

		public void internalFrameOpened(InternalFrameEvent e) {
			if (!initPending)
				return;

			// Ties the worker's progress display to the south panel and passes the toolbar and
			// option panel to attachDesktop.
			worker.attachDesktop(getTitle(), 3, southPanel, new Component[] { toolBar, optionPanel });

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder status = new VariantHolder();

					// Both checks write into the same status holder; only the boolean results are
					// kept.
					forwardAllowed = SysUserPaHelper.validate(null, "POINT_SETTLE", Global.UNKNOWN_ID, status);
					
					backwardAllowed = SysUserPaHelper.validate(null, "POINT_UNSETTLE", Global.UNKNOWN_ID, status);

					// Runs after both permission checks, so the hook sees the final flags together
					// with the hierarchy records.
					return fetchUnitHierarchy();
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Removes all three callbacks so the worker keeps none of the opening ones
					// when the hierarchy-change or Run flows start it next.
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					initPending = false;

					boolean success = true;

					try {
						fillUnitHierarchy(result);
					} catch (Exception e) {
						success = false;

						JOptionPane.showMessageDialog(PointSettleFrame.this, ExceptionFormat
								.format(e), getTitle(), JOptionPane.ERROR_MESSAGE);
					}

					// Closes the frame when neither direction is permitted or the combo could not
					// be filled.
					if (!(forwardAllowed || backwardAllowed) || !success)
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			worker.setCorrector(new WireWorker.Corrector() {
				// If the load fails, the frame clears its callbacks and closes instead of staying
				// half initialised.
				public void correct(Throwable throwable) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			worker.setResumer(new WireWorker.Resumer() {
				// The resume path also closes the frame.
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			worker.start();
		}
    }

	/**
	 * ExecuteAction implementation
	 */
	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/run.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RUN"));
		}

		public void actionPerformed(ActionEvent e) {
			// Nothing runs unless a hierarchy and a target date are selected.
			if (unitHierCombo.getSelectedItem() == null)
				return;
			// The CodeValue code is turned into a String; the blank entry gives an empty code,
			// which stops the run below.
			final String settleCode = (((CodeValue)unitHierCombo.getSelectedItem()).code).toString();
			// OWNER_ID comes from the client consumer's environment and is sent with the call
			// unchanged.
			final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			final Date settleDate = settleDatePicker.getDate();
			if (settleCode.equals("") || settleDate == null)
				return;
			
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder result = new VariantHolder();
					
					PointSettle stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(PointSettle.class);

					// Because && binds tighter than ||, only the call for the selected direction
					// runs; a false return becomes an exception carrying the service's message
					// from result.value.
					if (carryForwardRadio.isSelected() && !stub.settle(settleCode, ownerId, settleDate, result) ||
							carryBackwardRadio.isSelected() && !stub.unsettle(settleCode, ownerId, settleDate,
									handOnCheckBox.isSelected(), result))
						throw new Exception((String) result.value);
					
					// The hook needs no payload; success alone means the call returned true.
					return null;
				}
			});
			
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Only the hook is cleared here; the corrector and resumer were already
					// removed by the opening hook.
					worker.setHook(null);
					
					JOptionPane.showMessageDialog(PointSettleFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
							JOptionPane.INFORMATION_MESSAGE);

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// The date just settled or unsettled becomes the new last settle date shown in
					// the read-only field.
					lastSettleDate = settleDatePicker.getDate();
					
					lastSettleDateField.setText(sdf.format(settleDatePicker.getDate()));
					
					Calendar calendar = Calendar.getInstance();
					
					calendar.setTime(lastSettleDate);
					// The next proposal steps one more day in the same direction, so with D just
					// settled forward the picker moves to D+1, already valid for the listener.
					calendar.add(Calendar.DATE, carryForwardRadio.isSelected() ? 1 : -1);
					settleDatePicker.setDate(calendar.getTime());
					
				}
			});

			worker.start();
		}
	}

	/**
	 * UnitHierChanged implementation
	 */
	private class UnitHierChanged implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Reads whichever item is selected when called, so the manual call with a null event
			// and real selection events are handled alike.
			final String unitHierId = (((CodeValue) unitHierCombo
					.getSelectedItem()).code).toString();
			
			// The blank entry has no status to load.
			if (unitHierId.equals("")) {
				return;
			}
			
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder status = new VariantHolder();

					VariantHolder queryResult = new VariantHolder();

					// Gives getStatus an empty record set to fill through the holder.
					queryResult.value = new TransientRecordSet();
					
					PointSettle stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(PointSettle.class);
					
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

					// A false return turns the service's status message into an exception for the
					// worker's error path.
					if (!stub.getStatus(unitHierId, ownerId, queryResult, status))
						throw new Exception((String) status.value);

					return (RecordSet) queryResult.value;
				}

			});
			
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					
					RecordSet statusRS = (RecordSet) result;
					Calendar temp = Calendar.getInstance();
					
					// Reads only the first record. With no stored date, the default is two days
					// before today's date part, so forward proposes yesterday and backward three
					// days ago.
					if(statusRS.getRecord(0).getField("LAST_STL_DATE").isNull()){
						temp.setTime(DateUtilities.getDateSection(new Date()));
						temp.add(Calendar.DATE, -2);
						lastSettleDate=temp.getTime();
					} else {
						lastSettleDate=statusRS.getRecord(0).getField("LAST_STL_DATE").getDate();
					}
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					
					// The Calendar is reused; setTime replaces any value set in the null branch
					// before the one-day step.
					temp.setTime(lastSettleDate);
					temp.add(Calendar.DATE, carryForwardRadio.isSelected() ? 1 : -1);
					
					lastSettleDateField.setText(sdf.format(lastSettleDate));
					// Shows the last date and proposes the next target, which already satisfies
					// the picker listener's rule.
					settleDatePicker.setDate(temp.getTime());
				}
			});
			
			worker.start();
		}

	}

}
