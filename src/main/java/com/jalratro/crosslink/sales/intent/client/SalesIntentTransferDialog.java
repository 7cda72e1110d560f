/*
 * Shows a modal dialog that gathers the settings for generating a "PUI" document from the caller's
 * source objects through the remote SalesIntent.generatePui call. The static transfer method
 * creates the dialog under the nearest window. It stores the source objects and the caller's
 * DELIV_WAREH_NUM and VENDER_ID, shows the dialog and returns whether generation succeeded. When
 * the window first opens, a background worker loads the PSC_PROG code list and a privilege
 * parameter and checks a user privilege; its hook then narrows the progress choices and seeds the
 * receiving warehouse. Each lookup column in masterDataSet pairs a picker listener, which caches
 * the chosen record, with a change listener that resolves the number into hidden id and name
 * columns. Generate checks the required fields, builds a parameter map and runs the remote call on
 * the same worker, whose hook records success and disposes the dialog.
 */
package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SalesIntentTransferDialog extends JDialog {

	private JPanel formPanel;

	private JLabel rcvWarehNumLabel;

	private JPanel rcvWarehPanel;

	private JdbTextField rcvWarehNumField;

	private JdbButton rcvWarehNumButton;

	private JLabel rcvWarehNameLabel;

	private JdbTextField rcvWarehNameField;

	protected JdbButton venderNumButton;

	protected JPanel venderNumPanel;

	protected JdbTextField venderNameField;

	protected JLabel venderNameLabel;

	protected JdbTextField venderNumField;

	protected JLabel venderNumLabel;

	private JdbTextField delivWarehNameField;

	private JLabel delivWarehNameLabel;

	private JPanel fillerPanel;

	private JPanel buttonFillerPanel;

	private JdbButton delivWarehNumButton;

	private JdbTextField delivWarehNumField;

	private JPanel delivWarehPanel;

	private JLabel delivWarehNumLabel;

	private JdbButton tranUnitNumButton;

	private JPanel tranUnitPanel;

	private JLabel tranUnitNumLabel;

	private JdbTextField tranUnitNumField;

	private JdbTextField tranUnitNameField;

	private JLabel tranUnitNameLabel;

	private JLabel progressLabel;

	private JdbComboBox progressCombo;

	private JPanel southPanel;

	private JPanel westPanel;

	private JPanel buttonPanel;

	private JCheckBox displayAfterCheck;

	private JButton generateButton;

	private JButton cancelButton;

	/**
	 * Holds every value on the form. Each Jdb field, button and the combo binds to one of its
	 * columns by name, and the change listeners fill the id and name columns from lookups.
	 */
	private StorageDataSet masterDataSet;

	/**
	 * Backs the progress pick list. It is loaded from the PSC_PROG record set and then cut down to
	 * the CN and CK rows in applyProgressCodes.
	 */
	private StorageDataSet progressDataSet;

	/**
	 * Written by checkPrivileges on the worker thread and read in applyProgressCodes. When it
	 * stays false, the CK progress code is removed from the choices.
	 */
	private boolean hasPrivilege = false;

	/**
	 * Set by transfer after construction and passed unchanged as the first argument of
	 * generatePui.
	 */
	private Object[] sourceObjects = null;

	/**
	 * Shared by the init load in windowOpened and by GenerateAction. Each use installs its own
	 * worker and hook before calling start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private boolean firstOpen = true;

	/**
	 * Holds the SALES_DATA_PRIVILEGE_FIELD parameter and is compared with "WAREHOUSE" and "VENDEE
	 * AND WAREHOUSE" in the vender and receiving warehouse pickers. It stays empty until
	 * loadInitData sets it, so a picker opened earlier uses the rules for an empty value.
	 */
	private String salesPrivilegeField = "";

	/**
	 * Each of these four records is set by a picker's customEdit and then consumed and cleared by
	 * the matching change listener. While one is non-null and its UNIT_NUM equals the new column
	 * value, the server lookup is skipped.
	 */
	private Record tranUnitRecord;

	private Record venderRecord = null;

	private Record rcvWarehRecord = null;

	private Record delivWarehRecord = null;

	private CancelAction cancelAction = new CancelAction();

	private GenerateAction generateAction = new GenerateAction();

	/**
	 * Becomes true only in the generate hook after a successful remote call. Cancel, closing the
	 * window or a failed call all leave it false.
	 */
	private boolean confirmed = false;

	/**
	 * Comes from the caller's map and scopes both the lookup and the picker for the receiving
	 * warehouse.
	 */
	private BigDecimal venderId = null;

	/**
	 * Comes from the caller's map. It is written to RCV_WAREH_NUM once the progress codes have
	 * loaded.
	 */
	private String delivWarehNum = "";

	/**
	 * Opens the dialog for the given source objects and returns true only if the generate hook
	 * ran, meaning generatePui reported success. The map supplies DELIV_WAREH_NUM, which seeds the
	 * receiving warehouse number, and VENDER_ID, which scopes the receiving warehouse lookups.
	 */
	static public boolean transfer(Component component, Object[] useSoObjs,
			HashMap<String, Object> map) {
		SalesIntentTransferDialog dialog;
		// A Dialog or Frame passed in is used directly as the owner.
		if (component instanceof Dialog)
			dialog = new SalesIntentTransferDialog((Dialog) component);
		else if (component instanceof Frame)
			dialog = new SalesIntentTransferDialog((Frame) component);
		else {
			Container owner;
			owner = component.getParent();
			// For any other component, this walks up to the nearest Dialog or Frame to use as the
			// owner. With none found, the dialog is created without an owner. A null component
			// throws NullPointerException here.
			while (owner != null && !((owner instanceof Dialog) || (owner instanceof Frame)))
				owner = owner.getParent();
			if (owner != null)
				if (owner instanceof Dialog)
					dialog = new SalesIntentTransferDialog((Dialog) owner);
				else
					dialog = new SalesIntentTransferDialog((Frame) owner);
			else
				dialog = new SalesIntentTransferDialog();
		}

		dialog.sourceObjects = useSoObjs;
		// Both map values are cast without a check. A missing key gives null. A null map throws
		// NullPointerException before the dialog is shown.
		dialog.delivWarehNum = (String) map.get("DELIV_WAREH_NUM");
		dialog.venderId = (BigDecimal) map.get("VENDER_ID");

		dialog.setLocationRelativeTo(component);
		// The dialog is modal, so this call blocks until it is disposed.
		dialog.setVisible(true);

		return dialog.confirmed;
	}

	/**
	 * All three constructors build the same form through initialize and differ only in the owner
	 * handed to JDialog. transfer picks one of them according to the owner type it found.
	 */
	public SalesIntentTransferDialog() {
		super();
		initialize();
	}

	public SalesIntentTransferDialog(Dialog dialog) {
		super(dialog);
		initialize();
	}

	public SalesIntentTransferDialog(Frame frame) {
		super(frame);
		initialize();
	}

	/**
	 * Runs on the worker thread from windowOpened. Only the boolean result for
	 * PURCHASE_INTENT_CHECK is kept, and the message filled into the holder is not read.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();

		hasPrivilege = SysUserPaHelper.validate(null, "PURCHASE_INTENT_CHECK",
				Global.UNKNOWN_ID, message);
	}

	/**
	 * A failure while building the components is only printed, so pack, help registration and the
	 * default button still run on a partly built form.
	 */
	private void initialize() {
		try {
			this.setBounds(0, 0, 508, 384);

			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// pack() runs after the components are built and overrides the 508 by 384 bounds set
		// earlier.
		pack();
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		// Pressing Enter anywhere in the dialog triggers generateButton, and with it
		// GenerateAction.
		this.getRootPane().setDefaultButton(generateButton);
	}

	/**
	 * Builds the masterDataSet columns first, because every Jdb component below binds to them by
	 * column name. The fields refer to each column by the part after the dot in its model string;
	 * for example, "RCV_WAREH.RCV_WAREH_NUM" becomes "RCV_WAREH_NUM". The form rows are laid out
	 * next, then the button bar in the south panel.
	 */
	private void initComponents() throws Exception {
		masterDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();

		Column col;
		Column col1;
		Column col2;
		Column col3;
		Column col4;
		Column col5;
		Column col6;
		Column col7;
		Column col8;
		Column col9;
		Column col10;
		Column col11;
		Column col12;
		Column col13;
		Column col14;
		GridBagConstraints gridBagConstraints;
		GridBagLayout gridBagLayout;
		BorderLayout borderLayout;

		// The id columns carry the values later sent to generatePui. They are filled only by the
		// change listener on the matching number column, never typed in directly.
		col = new Column();
		col.setVisible(0);
		col.setModel("PSI.RCV_WAREH_ID");
		col1 = new Column();
		// Each editable number column gets two listeners: the custom edit listener opens a picker,
		// and the change listener validates the value and fills the related id and name.
		col1.addColumnChangeListener(new MasterDataSetVdeWarehNumColumnChangeListener());
		col1.addColumnCustomEditListener(new MasterDataSetVdeWarehNumColumnCustomEditListener());
		col1.setCustomEditable(true);
		col1.setModel("RCV_WAREH.RCV_WAREH_NUM");
		col2 = new Column();
		col2.setModel("RCV_WAREH.RCV_WAREH_NAME");
		col3 = new Column();
		col3.setVisible(0);
		col3.setModel("PSI.VENDER_ID");
		col4 = new Column();
		col4.setCustomEditable(true);
		col4.setModel("VENDER.VENDER_CODE");
		col5 = new Column();
		col5.setCustomEditable(true);
		col5.setModel("VENDER.VENDER_NUM");
		col5.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
		col5.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());
		col6 = new Column();
		col6.setModel("VENDER.VENDER_NAME");
		col7 = new Column();
		col7.setVisible(0);
		col7.setModel("PSI.DELIV_WAREH_ID");
		col8 = new Column();
		col8.addColumnChangeListener(new MasterDataSetVdrWarehNumColumnChangeListener());
		col8.addColumnCustomEditListener(new MasterDataSetVdrWarehNumColumnCustomEditListener());
		col8.setCustomEditable(true);
		col8.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		col9 = new Column();
		col9.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		col10 = new Column();
		col10.setModel("PSI.TRAN_UNIT_ID");
		col11 = new Column();
		col11.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
		col11.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
		col11.setCustomEditable(true);
		col11.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
		col12 = new Column();
		col12.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
		col13 = new Column();
		col13.setVisible(0);
		col13.setModel("PSI.PROGRESS");
		col14 = new Column();
		// The pick list fills PROGRESS from CODE by matching DESCRIPTION, so choosing a
		// description also sets the hidden progress code.
		col14.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		col14.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		// col4 (VENDER_CODE) is built but left out of the column list, so the dataset has no
		// VENDER_CODE column.
		masterDataSet.setColumns(new Column[] { col, col1, col2, col3, col5,
				col6, col7, col8, col9, col10, col11, col12, col13, col14 });
		// The dataset must be open before the Jdb components bind to it and before
		// applyProgressCodes writes RCV_WAREH_NUM.
		masterDataSet.open();

		this.setName("SalesIntentTransferDialog");
		this.setModal(true);
		this.getContentPane().setLayout(new java.awt.BorderLayout());
		this.addWindowListener(new ThisWindowListener());
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setResizable(true);
		// The title is the TRANSFER_TO caption with the PUI caption filled into its placeholder.
		this.setTitle((MessageFormat.format(DataModel
				.getDefault().getCaption("TRANSFER_TO"), DataModel
				.getDefault().getCaption("PUI"))));

		formPanel = new JPanel();
		gridBagLayout = new GridBagLayout();
		// The 5-pixel entries are spacer rows and columns. Fields sit at odd indices 1, 3, 5, 7
		// and 9, and the row 10 filler absorbs extra height.
		gridBagLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		formPanel.setLayout(gridBagLayout);
		formPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CONTENT"), TitledBorder.LEFT,
				TitledBorder.DEFAULT_POSITION, null, null));
		getContentPane().add(formPanel, BorderLayout.NORTH);

		rcvWarehNumLabel = new JLabel();
		rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NUM"));
		// Labels sit in columns 1 and 4 with zero weight. The field panels in columns 2 and 5
		// carry weight 1.0, so extra width is shared between them.
		gridBagConstraints = new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(rcvWarehNumLabel, gridBagConstraints);

		// The number field and its find button share a BorderLayout panel: the button sits EAST
		// and the field fills the rest.
		rcvWarehPanel = new JPanel();
		borderLayout = new BorderLayout();
		rcvWarehPanel.setLayout(borderLayout);
		gridBagConstraints = new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(rcvWarehPanel, gridBagConstraints);

		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setColumns(8);
		rcvWarehNumField.setDataSet(masterDataSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		rcvWarehPanel.add(rcvWarehNumField);

		// The button is bound to the same column as the field, so it acts on RCV_WAREH_NUM, a
		// column set as custom editable with a picker listener.
		rcvWarehNumButton = new JdbButton();
		rcvWarehNumButton.setDataSet(masterDataSet);
		rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		rcvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		rcvWarehPanel.add(rcvWarehNumButton, BorderLayout.EAST);

		rcvWarehNameLabel = new JLabel();
		rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NAME"));
		gridBagConstraints = new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(rcvWarehNameLabel, gridBagConstraints);

		rcvWarehNameField = new JdbTextField();
		rcvWarehNameField.setDataSet(masterDataSet);
		rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		// Name fields are read-only and are filled only through the change listeners.
		rcvWarehNameField.setEditable(false);
		gridBagConstraints = new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(rcvWarehNameField, gridBagConstraints);

		venderNumLabel = new JLabel();
		// The vender label gets a different color from the other labels; vender number is one of
		// the two fields GenerateAction requires.
		venderNumLabel.setForeground(SystemColor.activeCaption);
		venderNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NUM"));
		gridBagConstraints = new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(venderNumLabel, gridBagConstraints);

		venderNumPanel = new JPanel();
		venderNumPanel.setLayout(new java.awt.BorderLayout());

		gridBagConstraints = new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(venderNumPanel, gridBagConstraints);

		venderNumField = new JdbTextField();
		venderNumField.setDataSet(masterDataSet);
		venderNumField.setColumnName("VENDER_NUM");
		venderNumPanel.add(venderNumField, java.awt.BorderLayout.CENTER);

		venderNumButton = new JdbButton();
		venderNumButton.setDataSet(masterDataSet);
		venderNumButton.setColumnName("VENDER_NUM");
		venderNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		venderNumButton
				.setIcon(new javax.swing.ImageIcon(
						SalesIntentTransferDialog.class.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));

		venderNumPanel.add(venderNumButton, java.awt.BorderLayout.EAST);

		venderNameLabel = new JLabel();
		venderNameLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NAME"));
		gridBagConstraints = new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(venderNameLabel, gridBagConstraints);

		venderNameField = new JdbTextField();
		venderNameField.setEditable(false);
		venderNameField.setDataSet(masterDataSet);
		venderNameField.setColumnName("VENDER_NAME");
		venderNameField.setColumns(16);
		gridBagConstraints = new GridBagConstraints(5, 3, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(venderNameField, gridBagConstraints);

		delivWarehNumLabel = new JLabel();
		delivWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NUM"));
		gridBagConstraints = new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(delivWarehNumLabel, gridBagConstraints);

		delivWarehPanel = new JPanel();
		delivWarehPanel.setLayout(new java.awt.BorderLayout());
		gridBagConstraints = new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(delivWarehPanel, gridBagConstraints);

		delivWarehNumField = new JdbTextField();
		delivWarehNumField.setDataSet(masterDataSet);
		delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
		delivWarehPanel.add(delivWarehNumField);

		delivWarehNumButton = new JdbButton();
		delivWarehNumButton.setDataSet(masterDataSet);
		delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
		delivWarehNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		delivWarehNumButton
				.setIcon(new javax.swing.ImageIcon(
						SalesIntentTransferDialog.class.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		delivWarehPanel.add(delivWarehNumButton, java.awt.BorderLayout.EAST);

		delivWarehNameLabel = new JLabel();
		delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NAME"));
		gridBagConstraints = new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(delivWarehNameLabel, gridBagConstraints);

		delivWarehNameField = new JdbTextField();
		delivWarehNameField.setDataSet(masterDataSet);
		delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		delivWarehNameField.setEditable(false);
		gridBagConstraints = new GridBagConstraints(5, 5, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(delivWarehNameField, gridBagConstraints);

		tranUnitNumLabel = new JLabel();
		tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"TRAN_UNIT.TRAN_UNIT_NUM"));
		gridBagConstraints = new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(tranUnitNumLabel, gridBagConstraints);

		tranUnitPanel = new JPanel();
		tranUnitPanel.setLayout(new java.awt.BorderLayout());
		// Unlike the other rows, the transport unit panel and name field have zero horizontal
		// weight, so the extra width goes to the wider rows.
		gridBagConstraints = new GridBagConstraints(2, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(tranUnitPanel, gridBagConstraints);

		tranUnitNumField = new JdbTextField();
		tranUnitPanel.add(tranUnitNumField);
		tranUnitNumField.setDataSet(masterDataSet);
		tranUnitNumField.setColumnName("TRAN_UNIT_NUM");

		tranUnitNumButton = new JdbButton();

		tranUnitNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		tranUnitNumButton
				.setIcon(new javax.swing.ImageIcon(
						SalesIntentTransferDialog.class.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		tranUnitNumButton.setDataSet(masterDataSet);
		tranUnitNumButton.setColumnName("TRAN_UNIT_NUM");

		tranUnitPanel.add(tranUnitNumButton, java.awt.BorderLayout.EAST);

		tranUnitNameLabel = new JLabel();
		tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"TRAN_UNIT.TRAN_UNIT_NAME"));
		gridBagConstraints = new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(tranUnitNameLabel, gridBagConstraints);

		tranUnitNameField = new JdbTextField();
		tranUnitNameField.setEditable(false);
		tranUnitNameField.setDataSet(masterDataSet);
		tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
		gridBagConstraints = new GridBagConstraints(5, 7, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(tranUnitNameField, gridBagConstraints);

		progressLabel = new JLabel();
		progressLabel.setText(DataModel.getDefault().getLabel("PSC.PROGRESS"));
		gridBagConstraints = new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		formPanel.add(progressLabel, gridBagConstraints);

		progressCombo = new JdbComboBox();
		// The combo's width comes from an eight-character prototype rather than from the longest
		// description.
		progressCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		// Bound to PROGRESS_DESC, whose pick list also writes the hidden PROGRESS code that
		// GenerateAction checks and sends.
		progressCombo.setDataSet(masterDataSet);
		progressCombo.setColumnName("PROGRESS_DESC");
		gridBagConstraints = new GridBagConstraints(2, 9, 1, 1, 1.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(progressCombo, gridBagConstraints);

		// Row 10 has vertical weight 1.0, so any extra height goes here and the field rows stay
		// packed at the top.
		fillerPanel = new JPanel();
		gridBagConstraints = new GridBagConstraints(1, 10, 1, 1, 0.0D, 1.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		formPanel.add(fillerPanel, gridBagConstraints);

		southPanel = new JPanel();
		borderLayout = new BorderLayout();
		southPanel.setLayout(borderLayout);
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);

		// westPanel starts empty and is later handed to wireWorker.attachDesktop in windowOpened.
		westPanel = new JPanel();
		borderLayout = new BorderLayout();
		westPanel.setLayout(borderLayout);
		southPanel.add(westPanel, BorderLayout.WEST);

		buttonPanel = new JPanel();
		gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		buttonPanel.setLayout(gridBagLayout);
		southPanel.add(buttonPanel, BorderLayout.CENTER);

		// Read by the generate hook to choose between opening the new document and showing a
		// completion message.
		displayAfterCheck = new JCheckBox();
		displayAfterCheck.setText(DataModel.getDefault().getCaption(
				"DISPLAY_AFTER_GENERATED"));
		gridBagConstraints = new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0);
		buttonPanel.add(displayAfterCheck, gridBagConstraints);
		buttonFillerPanel = new JPanel();
		gridBagConstraints = new GridBagConstraints(2, 1, 1, 1, 1.0D, 1.0D,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0,
						0, 0, 0), 0, 0);
		buttonPanel.add(buttonFillerPanel, gridBagConstraints);

		generateButton = new JButton();
		generateButton.setAction(generateAction);
		gridBagConstraints = new GridBagConstraints(3, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0);
		buttonPanel.add(generateButton, gridBagConstraints);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		gridBagConstraints = new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0);
		buttonPanel.add(cancelButton, gridBagConstraints);
	}

	/**
	 * Runs in the init hook once the worker finishes. initData must be an Object array whose
	 * element 0 is a RecordSet; any other shape fails on the casts. For example, codes CN, CK and
	 * XX leave CN and CK after the loop, and only CN when hasPrivilege is false.
	 */
	private void applyProgressCodes(Object initData) throws Exception {
		Object[] recordSets;

		recordSets = (Object[]) initData;

		DataSetHelper.loadFromRecordSet(progressDataSet,
				(RecordSet) (recordSets[0]));

		Vector<CodeValue> vector = new Vector<CodeValue>();

		// The empty code/description pair is built but never added to any dataset.
		vector.add(new CodeValue("", ""));

		// A one-column key row used below to locate the CK code.
		DataRow row = new DataRow(progressDataSet, "CODE");

		// Only the "CN" and "CK" progress codes may be chosen
		for (int i = progressDataSet.rowCount() - 1; i >= 0; i--) {
			progressDataSet.goToRow(i);

			if (!(progressDataSet.getString("CODE").equals("CN"))
					&& !(progressDataSet.getString("CODE").equals("CK")))
				progressDataSet.deleteRow();
		}

		// Without the privilege only "CN" is left to choose. If no "CK" row survived the filter,
		// locate finds nothing, and deleteRow then acts on whatever row is current.
		if (!hasPrivilege) {
			row.setString("CODE", "CK");

			progressDataSet.locate(row, 32);
			progressDataSet.deleteRow();
		}

		// Posts the pending changes so the pick list works on the trimmed rows.
		progressDataSet.post();

		// This runs only after the progress codes load, so the change listener on RCV_WAREH_NUM
		// resolves the caller's DELIV_WAREH_NUM into a receiving warehouse id and name. An empty
		// value clears both instead.
		masterDataSet.setString("RCV_WAREH_NUM", delivWarehNum);
	}

	/**
	 * Runs on the worker thread and returns a one-element array holding the PSC_PROG record set;
	 * applyProgressCodes reads that element. As a side effect it stores the privilege parameter in
	 * salesPrivilegeField.
	 */
	private Object loadInitData() throws Exception {
		RecordSet[] sets = new RecordSet[] {
				SysCodeHelper.getRecordSet("PSC_PROG") };
		salesPrivilegeField = SysParameterHelper
				.getValue("SALES_DATA_PRIVILEGE_FIELD");
		return sets;
	}

	/**
	 * Leaves confirmed false and disposes the dialog, which lets the modal setVisible in transfer
	 * return.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent arg0) {
			confirmed = false;
			dispose();
		}
	}

	/**
	 * Validates the form, builds the parameter map from masterDataSet and runs generatePui in the
	 * background. On success the hook sets confirmed, shows either the new document or a done
	 * message, and disposes the dialog.
	 */
	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
		}

		public void actionPerformed(ActionEvent arg0) {
			// Both VENDER_NUM and PROGRESS are required. VENDER_ID is sent unconditionally because
			// it is set together with VENDER_NUM. The warehouse and transport ids are sent only
			// when they are present.
			if (masterDataSet.isNull("VENDER_NUM")) {
				JOptionPane.showMessageDialog(SalesIntentTransferDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
								.getCaption("VENDER.VENDER_NUM")),
						SalesIntentTransferDialog.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				venderNumField.requestFocusInWindow();

				return;
			}
			if (masterDataSet.isNull("PROGRESS")) {
				JOptionPane.showMessageDialog(SalesIntentTransferDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
								.getCaption("PSI.PROGRESS")),
						SalesIntentTransferDialog.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				progressCombo.requestFocusInWindow();

				return;
			}

			// The map is final because the anonymous worker reads it on another thread after this
			// method returns.
			final HashMap<String, Object> params = new HashMap<String, Object>();

			if (!masterDataSet.isNull("RCV_WAREH_ID"))
				params.put("RCV_WAREH_ID", masterDataSet.getBigDecimal("RCV_WAREH_ID"));

			params.put("VENDER_ID", masterDataSet.getBigDecimal("VENDER_ID"));

			if (!masterDataSet.isNull("DELIV_WAREH_ID"))
				params.put("DELIV_WAREH_ID", masterDataSet.getBigDecimal("DELIV_WAREH_ID"));

			if (!masterDataSet.isNull("TRAN_UNIT_ID"))
				params.put("TRAN_UNIT_ID", masterDataSet.getBigDecimal("TRAN_UNIT_ID"));

			// Sends the hidden progress code, not the description shown in the combo.
			params.put("PROGRESS", masterDataSet.getString("PROGRESS"));

			// The remote call runs on the worker. When generatePui returns false, the message in
			// alt2 becomes a RemoteException, and the success hook is then not expected to run.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {

					// A fresh stub is built on each run from the default consumer's session.
					SalesIntent co = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SalesIntent.class);
					VariantHolder alt1 = new VariantHolder();
					VariantHolder alt2 = new VariantHolder();

					if (!co.generatePui(sourceObjects, params, alt1, alt2))
						throw new RemoteException((String) (alt2.value));

					// The value placed in alt1 becomes the hook's result and is later passed to
					// DocHelper.showByKey as the key of the new document.
					return alt1.value;
				}
			});

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook removes itself first, so a later start of this worker does not
					// repeat the success handling.
					wireWorker.setHook(null);

					// confirmed is set only on success; transfer() returns it after the modal
					// setVisible call returns.
					confirmed = true;

					if (displayAfterCheck.isSelected()) {
						DocHelper.showByKey(SalesIntentTransferDialog.this,
								"PUI", result);

					} else {
						JOptionPane.showMessageDialog(SalesIntentTransferDialog.this,
								DataModel.getDefault().getSentence("MSG_DONE"),
								SalesIntentTransferDialog.this.getTitle(),
								JOptionPane.INFORMATION_MESSAGE);
					}

					dispose();
				}
			});

			// Starts the background call. The dialog stays open until the hook disposes it, or
			// until the user cancels or closes it.
			wireWorker.start();
		}
	}

	/**
	 * Resolves a typed transport unit number through SysUnitHelper with type "VD" under the
	 * consumer's OWNER_ID. An empty string clears the id and name. For example, when the picker
	 * returns UNIT_NUM "X", tranUnitRecord already holds that record, so validate skips the
	 * lookup, copies its id and name, and clears the cache.
	 */
	private class MasterDataSetTranUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("TRAN_UNIT_ID");
				dataSet.setAssignedNull("TRAN_UNIT_NAME");
			} else {
				// The lookup is skipped when the picker just set tranUnitRecord to the same
				// number, so a value chosen in the dialog is not fetched a second time.
				if (tranUnitRecord == null
						|| !tranUnitRecord.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					VariantHolder alt1 = new VariantHolder();
					alt1.value = new TransientRecordSet();

					VariantHolder alt2 = new VariantHolder();

					try {
						// The lookup is scoped by the OWNER_ID value from the consumer
						// environment, cast to BigDecimal.
						if (!SysUnitHelper.get((BigDecimal) (Consumer
								.getDefaultConsumer().getEnv("OWNER_ID")),
								value.toString(), "VD", true,
								SalesIntentTransferDialog.this, alt1, alt2))
							throw new Exception((String) (alt2.value));
						// Only the first match is used. The "true" argument to SysUnitHelper.get
						// is passed along with that; whether it asks for an exact match is not
						// shown here.
						tranUnitRecord = ((RecordSet) (alt1.value))
								.getRecord(0);
						// The typed text is replaced by the number stored on the record, so the
						// field shows that exact form.
						value.setString(tranUnitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						// Lookup failures are rethrown as DataAwareException bound to this column
						// and field, so the edit is rejected and the error is tied to the field
						// that caused it.
						throw new DataAwareException(
								1004,
								e.getMessage(), column, tranUnitNumField);
					}
				}
				// These assignments read from tranUnitRecord, which on this path was either cached
				// by the picker or just fetched above.
				dataSet.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("TRAN_UNIT_NAME", tranUnitRecord.getField(
						"UNIT_NAME").getString());

				// The cached record is dropped once its id and name are copied. A later edit of
				// the same number then looks it up again instead of reusing a stale pick.
				tranUnitRecord = null;
			}
		}
	}

	private class MasterDataSetTranUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the owner unit picker with type "VD" for the consumer's OWNER_ID. The first
		 * selected record is cached and its UNIT_NUM is returned as the new column value, which
		 * then runs the change listener. A cancelled picker returns null.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(
					SalesIntentTransferDialog.this, (BigDecimal) (Consumer
							.getDefaultConsumer().getEnv("OWNER_ID")), "VD",
					null, false, true)) != null) {
				tranUnitRecord = rs.getRecord(0);

				Variant result = new Variant(
						Variant.STRING);

				result.setString(tranUnitRecord.getField("UNIT_NUM")
						.getString());

				return result;
			}

			return null;
		}
	}

	private class MasterDataSetVdeWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Follows the same pattern as the transport unit listener, using type "WH" and caching in
		 * rcvWarehRecord.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// The same caching rule applies to the receiving warehouse. Its lookup is scoped
				// to the venderId passed in by the caller, not to the vender chosen in this
				// dialog.
				if (rcvWarehRecord == null
						|| !rcvWarehRecord.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					VariantHolder alt1 = new VariantHolder();
					alt1.value = new TransientRecordSet();

					VariantHolder alt2 = new VariantHolder();

					try {
						if (!SysUnitHelper.get(venderId,
								value.toString(), "WH", true,
								SalesIntentTransferDialog.this, alt1, alt2))
							throw new Exception((String) (alt2.value));
						rcvWarehRecord = ((RecordSet) (alt1.value))
								.getRecord(0);
						value.setString(rcvWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, rcvWarehNumField);
					}
				}
				dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField(
						"UNIT_NAME").getString());

				rcvWarehRecord = null;
			}
		}
	}

	private class MasterDataSetVdeWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			int privilegeFiltered = 0;
			// The warehouse picker is filtered by the ADD or MODIFY privilege only when the sales
			// data privilege field includes the warehouse. Otherwise null is passed and no
			// privilege filter applies.
			if (salesPrivilegeField.equals("WAREHOUSE")
					|| salesPrivilegeField.equals("VENDEE AND WAREHOUSE"))
				privilegeFiltered = 1;

			RecordSet rs;

			// Extra arguments restrict the picker to "WAREH_OF_RCV_MODE" with "PURC;CDPU" as
			// given. With filtering on, a new row passes "PURCHASE_INTENT_ADD" and an existing row
			// passes "PURCHASE_INTENT_MODIFY"; for example, "WAREHOUSE" while editing a new row
			// gives "PURCHASE_INTENT_ADD".
			if ((rs = SysOwnerUnitSelectDialog.select(
					SalesIntentTransferDialog.this, venderId, "WH",
					"WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true,
					(privilegeFiltered != 0) ? (dataSet.isEditingNewRow() ? "PURCHASE_INTENT_ADD"
							: "PURCHASE_INTENT_MODIFY")
							: null)) != null) {
				rcvWarehRecord = rs.getRecord(0);

				Variant result = new Variant(
						Variant.STRING);

				result.setString(rcvWarehRecord.getField("UNIT_NUM")
						.getString());

				return result;
			}

			return null;
		}
	}

	private class MasterDataSetVdrWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Unlike the other change listeners, this one is declared to throw Exception, so the
		 * missing-vender case can reject the value with a plain Exception.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// The delivering warehouse belongs to the vender chosen in this dialog. A missing
				// or zero VENDER_ID rejects the value and sends focus back to the vender field.
				BigDecimal vderId = dataSet.getBigDecimal("VENDER_ID");

				// intValue() truncates, so an id between 0 and 1 also counts as missing here.
				if (vderId == null || vderId.intValue() == 0) {
					dataSet.setAssignedNull("DELIV_WAREH_ID");
					dataSet.setAssignedNull("DELIV_WAREH_NAME");
					venderNumField.requestFocusInWindow();

					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"VENDER.VENDER_NUM")));
				}

				if (delivWarehRecord == null
						|| !delivWarehRecord.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					VariantHolder alt1 = new VariantHolder();
					alt1.value = new TransientRecordSet();

					VariantHolder alt2 = new VariantHolder();

					try {
						// The lookup uses the VENDER_ID currently in the dataset, which was
						// checked above to be non-null and not zero.
						if (!SysUnitHelper.get(vderId, value.toString(), "WH",
								true, SalesIntentTransferDialog.this, alt1, alt2))
							throw new Exception((String) (alt2.value));
						delivWarehRecord = ((RecordSet) (alt1.value))
								.getRecord(0);
						value.setString(delivWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, delivWarehNumField);
					}
				}
				dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord
						.getField("UNIT_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord
						.getField("UNIT_NAME").getString());

				delivWarehRecord = null;
			}
		}
	}

	private class MasterDataSetVdrWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The picker applies the same vender precondition as the change listener, but it
			// reports the problem in a message box and returns null so the column is left
			// unchanged.
			BigDecimal vderId = dataSet.getBigDecimal("VENDER_ID");

			if (vderId == null || vderId.intValue() == 0) {
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");

				JOptionPane.showMessageDialog(SalesIntentTransferDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
								.getCaption("VENDER.VENDER_NUM")),
						SalesIntentTransferDialog.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);

				venderNumField.requestFocusInWindow();
				return null;
			}

			RecordSet rs;

			// Restricted to "WAREH_OF_DELIV_MODE" with "SELL;CMSL" as given, and passes null as
			// the final argument, where the other warehouse picker passes a privilege name.
			if ((rs = SysOwnerUnitSelectDialog.select(
					SalesIntentTransferDialog.this, vderId, "WH",
					"WAREH_OF_DELIV_MODE", "SELL;CMSL", null, false, true, null)) != null) {
				delivWarehRecord = rs.getRecord(0);

				Variant result = new Variant(
						Variant.STRING);

				result.setString(delivWarehRecord.getField("UNIT_NUM")
						.getString());

				return result;
			}

			return null;
		}
	}

	/**
	 * Resolves a typed vender number through SysUnitHelper with type "VD" under OWNER_ID and fills
	 * VENDER_ID and VENDER_NAME. Every outcome, empty or resolved, also clears all three
	 * delivering warehouse columns.
	 */
	private class MasterDataSetVenderNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("VENDER_ID");
				dataSet.setAssignedNull("VENDER_NAME");

				// Clearing the vender also clears the delivering warehouse, because that warehouse
				// was looked up under the previous vender.
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				if (venderRecord == null
						|| !venderRecord.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					VariantHolder alt1 = new VariantHolder();
					alt1.value = new TransientRecordSet();

					VariantHolder alt2 = new VariantHolder();

					try {
						// A failed lookup throws here, before any column is changed, so the
						// previous vender and delivering warehouse remain as they were.
						if (!SysUnitHelper.get((BigDecimal) (Consumer
								.getDefaultConsumer().getEnv("OWNER_ID")),
								value.toString(), "VD", true,
								SalesIntentTransferDialog.this, alt1, alt2))
							throw new Exception((String) (alt2.value));
						venderRecord = ((RecordSet) (alt1.value))
								.getRecord(0);
						value.setString(venderRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, venderNumField);
					}
				}
				dataSet.setBigDecimal("VENDER_ID", venderRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("VENDER_NAME", venderRecord.getField(
						"UNIT_NAME").getString());

				// Any new vender resets the delivering warehouse, even when the same vender is
				// picked again, so the user must choose it once more.
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");

				venderRecord = null;
			}

		}
	}

	/**
	 * The privilege filter here is applied unless salesPrivilegeField is exactly "WAREHOUSE". So
	 * "VENDEE AND WAREHOUSE" filters both this picker and the receiving warehouse picker, while an
	 * empty value filters only this one.
	 */
	private class MasterDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;

			if ((rs = SysOwnerUnitSelectDialog.select(
					SalesIntentTransferDialog.this, (BigDecimal) (Consumer
							.getDefaultConsumer().getEnv("OWNER_ID")), "VD",
					null, false, true,
					((salesPrivilegeField.equals("WAREHOUSE")) ? null
							: (dataSet.isEditingNewRow() ? "PURCHASE_INTENT_ADD"
									: "PURCHASE_INTENT_MODIFY")))) != null) {
				venderRecord = rs.getRecord(0);

				Variant result = new Variant(
						Variant.STRING);

				// Reads the same first record that was just cached in venderRecord, so the change
				// listener finds a matching UNIT_NUM and skips its lookup.
				result.setString(rs.getRecord(0).getField("UNIT_NUM")
						.getString());

				return result;
			}

			return null;
		}
	}

	/**
	 * Runs the one-time init load when the window opens. The order matters: the worker loads codes
	 * and privileges off the event thread, then the hook trims the progress list and seeds
	 * RCV_WAREH_NUM.
	 */
	private class ThisWindowListener extends WindowAdapter {

		@Override
		public void windowOpened(WindowEvent e) {
			// The init load runs once per dialog. firstOpen is cleared only inside the hook, so a
			// reopen before the load finishes would start it again.
			if (!firstOpen)
				return;

			// The title, westPanel and both content panels are handed to the worker before it
			// starts.
			wireWorker.attachDesktop(SalesIntentTransferDialog.this.getTitle(),
					3, westPanel, new Component[] {
							formPanel, southPanel });

			// The hook runs with the worker's result after work() returns. That result is the
			// RecordSet array from loadInitData, and applyProgressCodes reads element 0 of it.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					firstOpen = false;

					try {
						applyProgressCodes(result);
					} catch (Exception e) {
						// A failure is only reported, and the dialog stays open with whatever
						// progress codes were loaded.
						JOptionPane.showMessageDialog(
								SalesIntentTransferDialog.this,
								ExceptionFormat.format(e),
								SalesIntentTransferDialog.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object initData;

					initData = loadInitData();

					// The privilege is read after the init data loads but before the hook runs, so
					// applyProgressCodes always sees the final hasPrivilege value.
					checkPrivileges();

					return initData;
				}
			});

			// The hook must be set before start so that it receives this run's result.
			wireWorker.start();
		};
	}

}
