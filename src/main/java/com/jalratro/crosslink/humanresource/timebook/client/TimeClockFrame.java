/*
 * Runs an attendance time clock inside the workbench desktop. An employee enters or picks a
 * personnel number, optionally types a password, and registers a time entry on the server through
 * the TimeBook service. When the frame first opens, a background job reads the authentication
 * parameter and the server time and checks the TIME_CLOCK permission. A hook then shows or hides
 * the password row, starts a one-second clock, and closes the frame if either step failed. The
 * EMPL_NUM change listener resolves and caches the personnel record, fills EMPL_ID and EMPL_NAME,
 * and sets the flags that RegisterAction reads.
 */
package com.jalratro.crosslink.humanresource.timebook.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.humanresource.timebook.intf.TimeBook;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.intf.SysParameter;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The key listeners, column listeners and both actions share authRequired, hasUserAccount and
 * emplRecord, so the column validation and preparation must have run before RegisterAction can
 * succeed.
 */
public class TimeClockFrame extends FunctionFrame {
	/**
	 * The actions are created at field initialization, so they exist before initComponents binds
	 * them to the toolbar buttons and RegisterAction can be invoked from the key listeners.
	 */
	private CloseAction closeAction = new CloseAction();
	private RegisterAction registerAction = new RegisterAction();
	private JToolBar toolBar;
	private JButton closeButton;
	private JButton registerButton;
	private JPanel mainPanel;
	private JPanel emplNumPanel;
	private JLabel timeLabel;
	private JTextField timeField;
	private JLabel emplNumLabel;
	private JdbTextField emplNumField;
	private JdbButton emplNumButton;
	private JLabel emplNameLabel;
	private JdbTextField emplNameField;
	private JLabel pswdLabel;
	private JPasswordField pswdField;
	private JPanel spacerPanel;
	private JPanel southPanel;
	/**
	 * Backs the employee number and name fields; its EMPL_ID is the only source of the employee id
	 * that RegisterAction sends to the server.
	 */
	private StorageDataSet timeBookSet;
	/**
	 * This set and the two status sets below serve as lookup sources for the pick list columns;
	 * initComponents creates and opens them with columns only.
	 */
	private StorageDataSet shiftSet;
	private StorageDataSet arrivalStatusSet;
	private StorageDataSet departureStatusSet;
	/**
	 * Set by validateTimeClock inside the background job; if it is still false when the hook runs,
	 * the frame is closed.
	 */
	private boolean validated = false;
	/**
	 * Holds the last personnel record found by lookup or chosen in the selection dialog. The
	 * validator skips a new lookup while its PRSNL_NUM equals the entered number, and clears it
	 * when the employee is not active.
	 */
	private Record emplRecord = null;
	/**
	 * Runs prepareData and validateTimeClock when the frame opens; both close paths interrupt it.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * The open handler does its setup only while this is true.
	 */
	private boolean firstOpen = true;
	/**
	 * Loaded in prepareData from the TIME_CLOCK_AUTHENTICATION_REQUIRED parameter; it decides
	 * whether the password row is shown and whether the US lookup and password check happen.
	 */
	private boolean authRequired = false;
	/**
	 * True when the entered number also resolves as personnel type US. Only then does
	 * RegisterAction check the password, so with authentication on, an employee without that match
	 * registers without one.
	 */
	private boolean hasUserAccount = false;
	/**
	 * Created in prepared, so it stays null if preparation never got that far; the closed handler
	 * checks for that.
	 */
	private Timer timer;

	/**
	 * A failure inside initComponents is printed, not thrown, so the frame is still packed and
	 * returned; pack replaces the 400 by 300 bounds with the preferred size.
	 */
	public TimeClockFrame() {
		this.setBounds(0, 0, 400, 300);

		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.pack();
	}

	/**
	 * The three lookup sets are built before timeBookSet because its pick list columns refer to
	 * them; the toolbar and the labelled field grid follow.
	 */
	private void initComponents() throws Exception {
		Column col;
		shiftSet = new StorageDataSet();
		col = new Column();
		col.setModel("WTT_SHF.SHF_ID");
		Column shfNameCol = new Column();
		shfNameCol.setModel("WTT_SHF.SHF_NAME");
		this.shiftSet.setColumns(new Column[] { col, shfNameCol });
		this.shiftSet.open();
		this.arrivalStatusSet = new StorageDataSet();
		col = new Column();
		col.setModel("SYS_CODE_DTL.CODE");
		Column arvDescCol = new Column();
		arvDescCol.setModel("SYS_CODE_DTL.DESCRIPTION");
		this.arrivalStatusSet.setColumns(new Column[] { col, arvDescCol });
		this.arrivalStatusSet.open();
		this.departureStatusSet = new StorageDataSet();
		col = new Column();
		col.setModel("SYS_CODE_DTL.CODE");
		Column dptDescCol = new Column();
		dptDescCol.setModel("SYS_CODE_DTL.DESCRIPTION");
		this.departureStatusSet.setColumns(new Column[] { col, dptDescCol });
		this.departureStatusSet.open();
		this.timeBookSet = new StorageDataSet();
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("TIME_BOOK.UNIT_ID");
		Column emplIdColumn = new Column();
		emplIdColumn.setVisible(0);
		emplIdColumn.setModel("TIME_BOOK.EMPL_ID");
		Column emplNumColumn = new Column();
		emplNumColumn.setHeaderForeground(SystemColor.activeCaption);
		// Custom editing lets the find button supply the column value from the personnel selection
		// dialog; the change listener then validates every posted value, whether typed or chosen.
		emplNumColumn.setCustomEditable(true);
		emplNumColumn.addColumnCustomEditListener(new DataSetEmplNumColumnCustomEditListener());
		emplNumColumn.addColumnChangeListener(new DataSetEmplNumColumnChangeListener());
		emplNumColumn.setModel("EMPLOYEE.EMPL_NUM");
		Column emplNameColumn = new Column();
		emplNameColumn.setEditable(false);
		emplNameColumn.setModel("EMPLOYEE.EMPL_NAME");
		Column workDateColumn = new Column();
		workDateColumn.setHeaderForeground(SystemColor.activeCaption);
		workDateColumn.setModel("TIME_BOOK.WORK_DATE");
		Column column = new Column();
		column.setVisible(0);
		column.setModel("WTT_SHF.SHF_ID");
		Column shfNameColumn = new Column();
		shfNameColumn.setHeaderForeground(SystemColor.activeCaption);
		shfNameColumn.setCalcType(3);
		// The shift name is resolved by matching this row's SHF_ID against SHF_ID in shiftSet and
		// showing SHF_NAME.
		shfNameColumn.setPickList(new PickListDescriptor(this.shiftSet, new String[] { "SHF_ID" },
				new String[] { "SHF_NAME" }, new String[] { "SHF_ID" }, "SHF_NAME", true));
		shfNameColumn.setModel("WTT_SHF.SHF_NAME");
		Column arvTimeColumn = new Column();
		arvTimeColumn.setModel("TIME_BOOK.ARV_TIME");
		Column dptTimeColumn = new Column();
		dptTimeColumn.setModel("TIME_BOOK.DPT_TIME");
		Column arvStatusColumn = new Column();
		arvStatusColumn.setVisible(0);
		arvStatusColumn.setModel("TIME_BOOK.ARV_STATUS");
		Column arvStatusDescColumn = new Column();
		arvStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
		arvStatusDescColumn.setCalcType(3);
		// Each status description matches its hidden code column, ARV_STATUS here and DPT_STATUS
		// below, against CODE in its lookup set and shows DESCRIPTION.
		arvStatusDescColumn.setPickList(new PickListDescriptor(this.arrivalStatusSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ARV_STATUS" }, "DESCRIPTION", true));
		arvStatusDescColumn.setModel("SYS_CODE_DESC.ARV_STATUS_DESC");
		Column dptStatusColumn = new Column();
		dptStatusColumn.setVisible(0);
		dptStatusColumn.setModel("TIME_BOOK.DPT_STATUS");
		Column dptStatusDescColumn = new Column();
		dptStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
		dptStatusDescColumn.setCalcType(3);
		dptStatusDescColumn.setPickList(new PickListDescriptor(this.departureStatusSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DPT_STATUS" }, "DESCRIPTION", true));
		dptStatusDescColumn.setModel("SYS_CODE_DESC.DPT_STATUS_DESC");
		this.timeBookSet.setColumns(new Column[] { unitIdColumn, emplIdColumn, emplNumColumn, emplNameColumn,
				workDateColumn, column, shfNameColumn, arvTimeColumn, dptTimeColumn, arvStatusColumn, arvStatusDescColumn,
				dptStatusColumn, dptStatusDescColumn });
		this.timeBookSet.open();
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("REGISTER_OF"),
				DataModel.getDefault().getCaption("ATTENDANCE")));
		// The listener starts the background preparation on open and stops the clock timer on
		// close.
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setClosable(true);
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(this.toolBar, "North");
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Clearing the text leaves only the action's icon on the button, with the action's caption
		// as its tooltip; the register button below gets the same treatment.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.registerButton = new JButton();
		this.registerButton.setAction(this.registerAction);
		this.registerButton.setText("");
		this.toolBar.add(this.registerButton);
		this.mainPanel = new JPanel();
		this.mainPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.mainPanel);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Rows 1, 3, 5 and 7 get a 5 pixel minimum height as gaps between the field rows 0, 2, 4
		// and 6; row 6 also gets 5, so a hidden password row still keeps a small gap.
		int[] gridBagRowHeight = new int[8];
		gridBagRowHeight[1] = 5;
		gridBagRowHeight[3] = 5;
		gridBagRowHeight[5] = 5;
		gridBagRowHeight[6] = 5;
		gridBagRowHeight[7] = 5;
		gridBagLayout.rowHeights = gridBagRowHeight;
		// This array goes to columnWidths, not to row weights: columns 0 and 3 get 5 pixels as
		// side margins around label column 1 and field column 2.
		int[] gridBagRowWeight = new int[4];
		gridBagRowWeight[0] = 5;
		gridBagRowWeight[3] = 5;
		gridBagLayout.columnWidths = gridBagRowWeight;
		this.mainPanel.setLayout(gridBagLayout);
		this.mainPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("REGISTER_OF"),
				DataModel.getDefault().getCaption("ATTENDANCE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
				null));
		this.timeLabel = new JLabel();
		this.mainPanel.add(this.timeLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.timeLabel.setText(DataModel.getDefault().getCaption("TIME"));
		this.timeField = new JTextField();
		this.timeField.setColumns(28);
		this.mainPanel.add(this.timeField,
				new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		this.timeField.setEditable(false);
		this.emplNumLabel = new JLabel();
		this.emplNumLabel.setForeground(SystemColor.activeCaption);
		this.mainPanel.add(this.emplNumLabel,
				new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.emplNumLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.EMPL_NUM"));
		this.emplNumPanel = new JPanel();
		this.emplNumPanel.setLayout(new BorderLayout());
		this.mainPanel.add(this.emplNumPanel,
				new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		this.emplNumField = new JdbTextField();
		// Enter in this field either moves to the password or registers directly, as
		// EmplNumFieldKeyListener decides.
		this.emplNumField.addKeyListener(new EmplNumFieldKeyListener());
		this.emplNumField.setColumns(28);
		// Binding to EMPL_NUM sends typed values through the column's change listener when they
		// are posted.
		this.emplNumField.setDataSet(this.timeBookSet);
		this.emplNumField.setColumnName("EMPL_NUM");
		this.emplNumPanel.add(this.emplNumField);
		this.emplNumButton = new JdbButton();
		this.emplNumButton.addKeyListener(new EmplNumButtonKeyListener());
		this.emplNumButton.setDataSet(this.timeBookSet);
		this.emplNumButton.setColumnName("EMPL_NUM");
		this.emplNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.emplNumButton.setIcon(
				new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.emplNumPanel.add(this.emplNumButton, "East");
		this.emplNameLabel = new JLabel();
		this.mainPanel.add(this.emplNameLabel,
				new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.emplNameLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.EMPL_NAME"));
		this.emplNameField = new JdbTextField();
		this.emplNameField.setColumns(28);
		// Shows EMPL_NAME, which its column marks as not editable; only the change listener fills
		// it.
		this.emplNameField.setDataSet(this.timeBookSet);
		this.emplNameField.setColumnName("EMPL_NAME");
		this.mainPanel.add(this.emplNameField,
				new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		this.pswdLabel = new JLabel();
		this.mainPanel.add(this.pswdLabel,
				new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.pswdLabel.setText(DataModel.getDefault().getLabel("SYS_USER.USER_PSWD"));
		this.pswdField = new JPasswordField();
		this.pswdField.addKeyListener(new EmplPswdFieldKeyListener());
		this.mainPanel.add(this.pswdField,
				new GridBagConstraints(2, 6, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		this.pswdLabel.setLabelFor(this.pswdField);
		this.spacerPanel = new JPanel();
		// The spacer in row 8 takes all extra vertical weight, which keeps the field rows packed
		// at the top of the panel.
		this.spacerPanel.setPreferredSize(new Dimension(0, emplNumLabel.getPreferredSize().width));
		this.mainPanel.add(this.spacerPanel,
				new GridBagConstraints(1, 8, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 20));
		this.southPanel = new JPanel();
		this.southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.southPanel, "South");
	}

	/**
	 * Called from the background job. It returns the server's current time as a one-element Date
	 * array, which prepared unwraps. As a side effect it sets authRequired, which prepared reads
	 * later.
	 */
	protected Object prepareData() throws Exception {
		final SysParameter sysParameter = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
				SysParameter.class);
		this.authRequired = BoolStr.getBoolean(sysParameter.getValue("TIME_CLOCK_AUTHENTICATION_REQUIRED"));
		SysInformation sysInformation = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
				SysInformation.class);
		Date now = sysInformation.now();
		return new Date[] { now };
	}

	/**
	 * Receives the array built by prepareData, so the two must keep the same shape; a different
	 * result type would fail at the cast below. It shows the password row only when authentication
	 * is required.
	 */
	protected void prepared(Object data) {
		pswdLabel.setVisible(authRequired);
		pswdField.setVisible(authRequired);
		emplNumField.requestFocusInWindow();
		Date[] o = (Date[]) data;
		Date date = o[0];
		// The clock shows server time, shifted by the offset to the local clock
		final long offset = date.getTime() - new Date().getTime();
		// The timer fires every 1000 ms and is stopped when the frame is closed.
		timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Date date = new Date();
				// For example, server 10:00:05.000 against local 10:00:00.000 gives an offset of
				// 5000 ms, so a tick at local 10:00:30 shows 10:00:35.
				date.setTime(date.getTime() + offset);
				// The timestamp text is rebuilt on each tick from the shifted local time; no
				// further server call is made.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Pattern.TIMESTAMP);
				timeField.setText(simpleDateFormat.format(date));
			}
		});
		timer.start();
	}

	/**
	 * Checks the TIME_CLOCK permission and stores the outcome in validated; an exception here
	 * propagates out of the background job.
	 */
	private void validateTimeClock() throws Exception {
		final VariantHolder moduleTypeHolder = new VariantHolder();
		validated = SysUserPaHelper.validate(null, "TIME_CLOCK", Global.UNKNOWN_ID, moduleTypeHolder);
	}

	/**
	 * Fires the closing event so listeners run their closing handlers, then interrupts the
	 * preparation job and disposes the frame itself.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
			worker.interrupt();
			dispose();
		}
	}

	/**
	 * Validates every value posted to EMPL_NUM. An empty string nulls the number together with
	 * EMPL_ID and EMPL_NAME. Otherwise it resolves the personnel record, checks that it is active,
	 * and copies its id and full name into the row; any failure is rethrown as a
	 * DataAwareException tied to this column.
	 */
	private class DataSetEmplNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (variant.getString().toString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("EMPL_ID");
				dataSet.setAssignedNull("EMPL_NAME");
			} else {
				// The cached record is reused when it already matches, so a number picked in the
				// dialog is not looked up again. For example, picking 1001 caches its record and
				// posting 1001 skips this block, while typing 1002 queries the server.
				if (emplRecord == null || !emplRecord.getField("PRSNL_NUM").getString().equals(variant.getString())) {
					final VariantHolder messageHolder = new VariantHolder();
					final VariantHolder bitmapHolder = new VariantHolder();
					bitmapHolder.value = new TransientRecordSet();

					try {
						// Looks up the number as personnel type EM for the owner taken from the
						// environment; the helper fills bitmapHolder with a record set, or
						// messageHolder with the reason it failed.
						if (!SysPersonnelHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								variant.toString(), "EM", true, TimeClockFrame.this, bitmapHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						// Takes the first matching record and writes its PRSNL_NUM back into the
						// value, so the stored number is the form the server returned.
						emplRecord = ((RecordSet) bitmapHolder.value).getRecord(0);
						variant.setString(emplRecord.getField("PRSNL_NUM").getString());
					} catch (Exception ex) {
						throw new DataAwareException(1004, ex.getMessage(), column, null);
					}
				}

				try {
					// With authentication on, a second lookup as type US sets hasUserAccount; only
					// its success is kept, and its record set is discarded.
					if (authRequired) {
						final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						VariantHolder bitmapHolder = new VariantHolder();
						bitmapHolder.value = new TransientRecordSet();
						VariantHolder messageHolder = new VariantHolder();
						if (SysPersonnelHelper.get(ownerId, variant.getString(), "US", true, TimeClockFrame.this, bitmapHolder,
								messageHolder)) {
							hasUserAccount = true;
						} else {
							hasUserAccount = false;
						}
					}

					// Only status A is accepted. The cache is cleared before throwing, so the next
					// attempt with the same number queries again instead of reusing the rejected
					// record.
					if (!emplRecord.getField("PRSNL_STATUS").getString().equals("A")) {
						emplRecord = null;
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
								DataModel.getDefault().getCaption("EMPLOYEE"), variant.getString()));
					}
				} catch (Exception ex) {
					throw new DataAwareException(1004, ex.getMessage(), column, null);
				}

				// Reached only after the lookup and status checks pass, so EMPL_ID is set only for
				// a found, active employee, which RegisterAction relies on.
				dataSet.setBigDecimal("EMPL_ID", emplRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("EMPL_NAME", emplRecord.getField("FULL_NAME").getString());
				// Moves focus to the password, where the next Enter registers.
				if (authRequired && pswdField.isEnabled()) {
					pswdField.requestFocusInWindow();
				}
			}
		}
	}

	/**
	 * Supplies the custom edit of EMPL_NUM from the owner's personnel selection dialog for type
	 * EM. The first chosen record is cached in emplRecord and its number returned; when the dialog
	 * yields no record set, null is returned.
	 */
	private class DataSetEmplNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(TimeClockFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM", null, false, true);

			if (recordSet != null) {
				emplRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(emplRecord.getField("PRSNL_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	/**
	 * Lets Enter activate the focused find button as a mouse click would.
	 */
	private class EmplNumButtonKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				emplNumButton.doClick();
			}
		}
	}

	/**
	 * Enter on an empty field does nothing. With authentication on, Enter only moves to the
	 * password field, whose own Enter registers; otherwise it registers at once.
	 */
	private class EmplNumFieldKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER && emplNumField.getText().length() > 0) {
				if (authRequired) {
					pswdField.requestFocusInWindow();
				} else {
					registerAction.actionPerformed(new ActionEvent(registerAction, 0, (String) registerAction.getValue(Action.ACTION_COMMAND_KEY)));
				}
			}
		}
	}

	/**
	 * Enter in the password field always attempts the registration, even if the field is empty.
	 */
	private class EmplPswdFieldKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				registerAction.actionPerformed(new ActionEvent(registerAction, 0, (String) registerAction.getValue(Action.ACTION_COMMAND_KEY)));
			}
		}
	}

	/**
	 * Registers the current employee through the TimeBook service. When authentication is on and
	 * the employee has a user account, the password is checked first.
	 */
	private class RegisterAction extends AbstractAction {
		RegisterAction() {
			super(DataModel.getDefault().getCaption("REGISTER"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REGISTER"));
		}

		public void actionPerformed(ActionEvent e) {
			// The check reads the field text and the data set. EMPL_ID comes from the data set,
			// which only a valid, posted number fills.
			if (emplNumField.getText().length() == 0 || timeBookSet.isNull("EMPL_ID")) {
				JOptionPane.showMessageDialog(TimeClockFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("EMPLOYEE.EMPL_NUM")),
						title, 0);
				emplNumField.requestFocusInWindow();
			} else {
				VariantHolder messageHolder = new VariantHolder();
				BigDecimal emplId = timeBookSet.getBigDecimal("EMPL_ID");
				TimeBook timeBook = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(TimeBook.class);

				try {
					// Both flags are needed for the check; an employee without a matching user
					// account skips the password step.
					if (authRequired && hasUserAccount) {
						final SysUser sysUser = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUser.class);
						// The user is keyed by the employee id together with the owner id from the
						// environment; the password is trimmed, so leading and trailing spaces do
						// not count.
						if (!sysUser.validatePassword(new Object[] { emplId, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
								new String(pswdField.getPassword()).trim(), messageHolder)) {
							pswdField.requestFocusInWindow();
							// Failures are raised as RemoteException so the single catch below
							// reports them; the register call is then skipped.
							throw new RemoteException((String) messageHolder.value);
						}
					}

					// When register returns false, messageHolder carries the server's reason into
					// the exception.
					if (!timeBook.register(emplId, messageHolder)) {
						throw new RemoteException((String) messageHolder.value);
					}

					// After a successful register the employee and password are cleared and focus
					// returns to the number, ready for the next employee. On failure the entries
					// are kept for a retry.
					timeBookSet.setAssignedNull("EMPL_NUM");
					timeBookSet.setAssignedNull("EMPL_ID");
					timeBookSet.setAssignedNull("EMPL_NAME");
					pswdField.setText("");
					emplNumField.requestFocusInWindow();
				} catch (RemoteException ex) {
					// Errors from both the password check and the register call end here and are
					// shown under the frame title; the frame stays open.
					JOptionPane.showMessageDialog(TimeClockFrame.this, ExceptionFormat.format(ex), getTitle(),
							0);
				}
			}
		}
	}

	/**
	 * Drives the frame's lifecycle: on first open it runs preparation and the permission check in
	 * the background job, and on close it stops the job, the clock and the hosting window.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen) {
				return;
			}

			worker.attachDesktop(TimeClockFrame.this.getTitle(), 3, southPanel, new Component[] { mainPanel,
					toolBar });
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return prepareData();
				}
			});

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return prepareData();
				}
			});

			// The hook receives the job's result. An exception from prepared is shown, then the
			// frame closes if preparation failed or the permission check returned false.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object data) {
					boolean prepared = true;
					try {
						prepared(data);
					} catch (Exception ex) {
						prepared = false;
						JOptionPane.showMessageDialog(TimeClockFrame.this, ExceptionFormat.format(ex), getTitle(), 0);

					}

					// Closing goes through the closing event, whose handler interrupts the job and
					// disposes the frame.
					if (!validated || !prepared) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				}
			});

			// This job runs prepareData and then validateTimeClock, so validated is already set
			// when it returns its data to the hook.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object data = prepareData();
					validateTimeClock();
					return data;
				}
			});
			worker.start();
		}

		/**
		 * Interrupts any preparation still running before disposing the frame.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			worker.interrupt();
			dispose();
		}

		/**
		 * Stops the clock timer, which is null if prepared never ran, then disposes the window at
		 * the top of the toolbar's containment hierarchy, if that ancestor is a Window.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			if (timer != null) {
				timer.stop();
			}
			Container c = toolBar.getTopLevelAncestor();
			if (c instanceof Window) {
				((Window) c).dispose();
			}
		}
	}
}
