/*
 * Lets the user fill in the header values for a transfer of the selected source records and sends
 * them to the server to generate a new document. The modal dialog opens, and a background worker
 * loads the progress codes, the configured attribute code lists, the privilege flag and the
 * privilege-field parameter. A hook then builds the attribute columns and combos from that data.
 * Column listeners on a single-row StorageDataSet look up vendee, warehouse and unit numbers,
 * caching any record picked in a chooser so validation can reuse it. The generate action collects
 * the row into a parameter map and calls PurchaseReturnContract.generateSrc on the same worker.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class PurchaseReturnContractTransferDialog extends JDialog {

	private JPanel contentPanel;

	private JLabel vdrWarehNumLabel;

	private JPanel vdrWarehNumPanel;

	private JdbTextField vdrWarehNumField;

	private JdbButton vdrWarehNumButton;

	private JLabel vdrWarehNameLabel;

	private JdbTextField vdrWarehNameField;

	protected JdbButton vendeeNumButton;

	protected JPanel vendeeNumPanel;

	protected JdbTextField vendeeNameField;

	protected JLabel vendeeNameLabel;

	protected JdbTextField vendeeNumField;

	protected JLabel vendeeNumLabel;

	private JdbTextField vdeWarehNameField;

	private JLabel vdeWarehNameLabel;

	private JdbButton vdeWarehNumButton;

	private JdbTextField vdeWarehNumField;

	private JPanel vdeWarehNumPanel;

	private JLabel vdeWarehNumLabel;

	private JdbButton tranUnitNumButton;

	private JPanel tranUnitNumPanel;

	private JLabel tranUnitNumLabel;

	private JdbTextField tranUnitNumField;

	private JdbTextField tranUnitNameField;

	private JLabel tranUnitNameLabel;

	private JdbComboBox progressCombo;

	private JPanel spacerPanel;

	private JPanel southPanel;

	private JPanel westPanel;

	private JPanel bottomPanel;

	private JPanel fillerPanel;

	private JCheckBox displayCheckBox;

	private JButton generateButton;

	private JButton cancelButton;

	private JLabel prcAttr1Label;
	private JdbComboBox prcAttr1Combo;
	private JLabel prcAttr2Label;
	private JdbComboBox prcAttr2Combo;
	private JLabel srcAttr2Label;
	private JdbComboBox srcAttr2Combo;
	private JLabel srcAttr1Label;
	private JdbComboBox srcAttr1Combo;
	private JLabel progressLabel;

	/**
	 * Single-row data set behind every bound field; it holds the visible numbers and names plus
	 * hidden id, code and attribute columns.
	 */
	private StorageDataSet mainDataSet;

	/**
	 * Loaded from the RTC_PROG system codes and then cut down to the CN and CK rows in
	 * onDataLoaded; it feeds the PROGRESS_DESC pick list.
	 */
	private StorageDataSet progressCodeDataSet;
	private StorageDataSet srcAttr1DataSet;
	private StorageDataSet srcAttr2DataSet;
	private StorageDataSet prcAttr1DataSet;
	private StorageDataSet prcAttr2DataSet;
	/**
	 * The two unit data sets are used instead of prcAttr1DataSet and prcAttr2DataSet when the
	 * attribute's UNIT_IDP flag is set, and are reloaded per vendee by refreshUnitAttributes.
	 */
	private StorageDataSet prcAttr1UnitDataSet;
	private StorageDataSet prcAttr2UnitDataSet;

	/**
	 * Written by checkPrivileges on the worker thread and read in onDataLoaded to decide whether
	 * the CK progress code stays selectable.
	 */
	private boolean hasPrivilege = false;
	/**
	 * Passed through unchanged to generateSrc; the dialog never reads the records itself.
	 */
	private Object[] sourceRecords = null;

	/**
	 * One worker is shared by the initial load and by generation; each use replaces its worker and
	 * hook before start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Keeps the load from running more than once; it is cleared only when the load hook runs.
	 */
	private boolean firstOpen = true;

	/**
	 * Read from the PURCHASE_DATA_PRIVILEGE_FIELD parameter during loading; until then it is
	 * empty, so the vendee picker passes a privilege key.
	 */
	private String privilegeField = "";
	/**
	 * Record picked in a chooser, held until the next validate so that validate can skip the
	 * server lookup; each validate sets it back to null.
	 */
	private Record tranUnitRecord;
	private Record vendeeRecord = null;
	private Record vdeWarehRecord = null;
	private Record vdrWarehRecord = null;

	private CancelAction cancelAction = new CancelAction();

	private GenerateAction generateAction = new GenerateAction();

	/**
	 * Semicolon-separated names from the RTC_ATTRIBUTES parameter, for example
	 * "SRC_ATTR_1;PRC_ATTR_1"; each name that is recognised adds a hidden code column, a
	 * description column and a combo.
	 */
	private String rtcAttributes = "";
	/**
	 * True when the system code record for that attribute type has UNIT_IDP set; this makes the
	 * attribute's codes depend on the chosen vendee.
	 */
	private boolean prcAttr1UnitIdp = false;
	private boolean prcAttr2UnitIdp = false;
	/**
	 * The vendee whose unit-dependent codes were last loaded; refreshUnitAttributes compares
	 * against it.
	 */
	private BigDecimal currentVendeeId = Global.UNKNOWN_ID;

	/**
	 * Read once at construction from the consumer environment and used as the owner for the
	 * SRC_ATTR code lists.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
	/**
	 * Set by transfer from the caller's VENDEE_ID parameter; the vendor-warehouse lookups use it
	 * rather than the VENDEE_ID column in the row.
	 */
	private BigDecimal vendeeId = null;
	/**
	 * Set by transfer from the caller's VDE_WAREH_NUM parameter and written into the VDR_WAREH_NUM
	 * column once loading finishes, which runs that column's validate lookup.
	 */
	private String vdrWarehNum = "";

	/**
	 * Parents the dialog to the owner itself, or else to the nearest Dialog or Frame up its
	 * container chain, and with none found builds an unowned dialog. It copies the inputs into
	 * fields and shows it; because the dialog is modal, the call blocks until the dialog is
	 * disposed. It always returns null.
	 */
	public static Object transfer(Component owner, Object[] sourceRecords,
			HashMap<String, Object> params) {
		PurchaseReturnContractTransferDialog dialog;

		if (owner instanceof Dialog) {
			dialog = new PurchaseReturnContractTransferDialog((Dialog) owner);
		} else if (owner instanceof Frame) {
			dialog = new PurchaseReturnContractTransferDialog((Frame) owner);
		} else {
			// The walk starts at the owner's parent, so an owner that is neither Dialog nor Frame
			// is never itself chosen.
			Container container = owner.getParent();

			while (container != null && !(container instanceof Dialog)
					&& !(container instanceof Frame)) {
				container = container.getParent();
			}

			if (container != null) {
				if (container instanceof Dialog) {
					dialog = new PurchaseReturnContractTransferDialog(
							(Dialog) container);
				} else {
					dialog = new PurchaseReturnContractTransferDialog(
							(Frame) container);
				}
			} else {
				dialog = new PurchaseReturnContractTransferDialog();
			}
		}

		// These fields must be set before setVisible, because showing the window fires
		// windowOpened, which starts the load that reads them.
		dialog.sourceRecords = sourceRecords;
		dialog.vdrWarehNum = (String) params.get("VDE_WAREH_NUM");
		dialog.vendeeId = (BigDecimal) params.get("VENDEE_ID");

		dialog.setLocationRelativeTo(owner);

		dialog.setVisible(true);

		return null;
	}

	public PurchaseReturnContractTransferDialog() {
		super();
		init();
	}

	public PurchaseReturnContractTransferDialog(Dialog owner) {
		super(owner);
		init();
	}

	public PurchaseReturnContractTransferDialog(Frame owner) {
		super(owner);
		init();
	}

	/**
	 * Fills hasPrivilege from the SALES_RETURN_CONTRACT_CHECK check against Global.UNKNOWN_ID; the
	 * access holder is filled but not read.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder access = new VariantHolder();

		hasPrivilege = SysUserPaHelper.validate(null,
				"SALES_RETURN_CONTRACT_CHECK", Global.UNKNOWN_ID, access);

	}

	/**
	 * Shared by all three constructors. If building the components throws, the stack trace is
	 * printed and the dialog is still packed, so a partial layout can appear.
	 */
	private void init() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());

		// Enter in any field triggers the generate action.
		getRootPane().setDefaultButton(generateButton);
	}

	/**
	 * Builds the data set columns with their listeners, opens the data set and lays out the fixed
	 * rows: vendor warehouse, vendee, vendee warehouse, transport unit and progress. Attribute
	 * combos are created here but placed later in onDataLoaded.
	 */
	private void initComponents() throws Exception {
		mainDataSet = new StorageDataSet();
		progressCodeDataSet = new StorageDataSet();
		prcAttr1DataSet = new StorageDataSet();
		prcAttr2DataSet = new StorageDataSet();
		prcAttr1UnitDataSet = new StorageDataSet();
		prcAttr2UnitDataSet = new StorageDataSet();
		srcAttr1DataSet = new StorageDataSet();
		srcAttr2DataSet = new StorageDataSet();

		// Id and code columns are hidden with setVisible(0) and are filled only by the listeners
		// on their matching number columns.
		Column vdrWarehIdColumn = new Column();
		vdrWarehIdColumn.setVisible(0);
		vdrWarehIdColumn.setModel("RTC.VDR_WAREH_ID");

		Column vdrWarehNumColumn = new Column();
		vdrWarehNumColumn
				.addColumnChangeListener(new MasterDataSetVdrWarehNumColumnChangeListener());
		vdrWarehNumColumn
				.addColumnCustomEditListener(new MasterDataSetVdrWarehNumColumnCustomEditListener());
		// Custom-editable columns let their bound JdbButton open the chooser through the custom
		// edit listener.
		vdrWarehNumColumn.setCustomEditable(true);
		vdrWarehNumColumn.setModel("VDR_WAREH.VDR_WAREH_NUM");

		Column vdrWarehNameColumn = new Column();
		vdrWarehNameColumn.setModel("VDR_WAREH.VDR_WAREH_NAME");

		Column vendeeId = new Column();
		vendeeId.setVisible(0);
		vendeeId.setModel("RTC.VENDEE_ID");

		Column vendeeCode = new Column();
		vendeeCode.setCustomEditable(true);
		vendeeCode.setModel("VENDEE.VENDEE_CODE");

		Column vendeeNum = new Column();
		vendeeNum.setCustomEditable(true);
		vendeeNum.setModel("VENDEE.VENDEE_NUM");
		vendeeNum
				.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
		vendeeNum
				.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());

		Column vendeeName = new Column();
		vendeeName.setModel("VENDEE.VENDEE_NAME");

		Column vdeWarehId = new Column();
		vdeWarehId.setVisible(0);
		vdeWarehId.setModel("RTC.VDE_WAREH_ID");

		Column vdeWarehNum = new Column();
		vdeWarehNum
				.addColumnChangeListener(new MasterDataSetVdeWarehNumColumnChangeListener());
		vdeWarehNum
				.addColumnCustomEditListener(new MasterDataSetVdeWarehNumColumnCustomEditListener());
		vdeWarehNum.setCustomEditable(true);
		vdeWarehNum.setModel("VDE_WAREH.VDE_WAREH_NUM");

		Column vdeWarehName = new Column();
		vdeWarehName.setModel("VDE_WAREH.VDE_WAREH_NAME");

		Column tranUnitId = new Column();
		tranUnitId.setModel("RTC.TRAN_UNIT_ID");

		Column tranUnitNum = new Column();
		tranUnitNum
				.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
		tranUnitNum
				.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
		tranUnitNum.setCustomEditable(true);
		tranUnitNum.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

		Column tranUnitName = new Column();
		tranUnitName.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

		Column progressCol = new Column();
		progressCol.setVisible(0);
		progressCol.setModel("RTC.PROGRESS");

		Column progressDesc = new Column();
		// Choosing a DESCRIPTION from progressCodeDataSet copies that row's CODE into the hidden
		// PROGRESS column; the final true argument makes the lookup enforce that the value exists
		// in the pick list.
		progressDesc.setPickList(new PickListDescriptor(progressCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		// Only these columns exist at open time; the attribute columns are added later once
		// RTC_ATTRIBUTES is known.
		mainDataSet.setColumns(new Column[] { vdrWarehIdColumn, vdrWarehNumColumn,
				vdrWarehNameColumn, vendeeId,
				vendeeNum, vendeeName, vdeWarehId, vdeWarehNum, vdeWarehName,
				tranUnitId, tranUnitNum, tranUnitName, progressCol,
				progressDesc });

		// The data set must be open before the bound fields are attached below.
		mainDataSet.open();

		setName("PurchaseReturnContractTransferDialog");
		setModal(true);
		getContentPane().setLayout(new BorderLayout());
		addWindowListener(new ThisWindowListener());
		// Closing the window disposes it, which ends the blocking setVisible call in transfer.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(true);

		setTitle(MessageFormat.format(
				DataModel.getDefault().getCaption("TRANSFER_TO"),
				DataModel.getDefault().getCaption("SRC")));

		contentPanel = new JPanel();

		GridBagLayout contentPanelLayout = new GridBagLayout();

		// Even indexes are 5-pixel gaps. Rows 1, 3, 5 and 7 hold the fixed fields, rows 9 and 11
		// are left for up to two rows of attribute combos, row 13 holds progress, and row 14 is
		// the stretching spacer.
		contentPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5,
				0, 0, 0, 0, 0, 5 };

		// Columns 1-2 take the first label and field and columns 4-5 the second, with 5-pixel gaps
		// at 0, 3 and 6; attribute placement relies on this step of three.
		contentPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };

		contentPanel.setLayout(contentPanelLayout);

		contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CONTENT"), TitledBorder.LEFT,
				TitledBorder.DEFAULT_POSITION, null, null));

		getContentPane().add(contentPanel, BorderLayout.NORTH);

		vdrWarehNumLabel = new JLabel();
		vdrWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"VDR_WAREH.VDR_WAREH_NUM"));

		contentPanel.add(vdrWarehNumLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrWarehNumPanel = new JPanel();
		vdrWarehNumPanel.setLayout(new BorderLayout());
		contentPanel.add(vdrWarehNumPanel,
				new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		vdrWarehNumField = new JdbTextField();
		vdrWarehNumField.setColumns(8);
		vdrWarehNumField.setDataSet(mainDataSet);
		vdrWarehNumField.setColumnName("VDR_WAREH_NUM");
		vdrWarehNumPanel.add(vdrWarehNumField);

		vdrWarehNumButton = new JdbButton();
		vdrWarehNumButton.setDataSet(mainDataSet);
		vdrWarehNumButton.setColumnName("VDR_WAREH_NUM");
		vdrWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		vdrWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/"
						+ "find.png")));
		vdrWarehNumPanel.add(vdrWarehNumButton, BorderLayout.EAST);

		vdrWarehNameLabel = new JLabel();
		vdrWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"VDR_WAREH.VDR_WAREH_NAME"));
		contentPanel.add(vdrWarehNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdrWarehNameField = new JdbTextField();
		vdrWarehNameField.setDataSet(mainDataSet);
		vdrWarehNameField.setColumnName("VDR_WAREH_NAME");
		vdrWarehNameField.setEditable(false);
		contentPanel.add(vdrWarehNameField, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		vendeeNumLabel = new JLabel();
		vendeeNumLabel.setForeground(SystemColor.activeCaption);
		vendeeNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDEE.VENDEE_NUM"));
		contentPanel.add(vendeeNumLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vendeeNumPanel = new JPanel();
		vendeeNumPanel.setLayout(new BorderLayout());
		contentPanel.add(vendeeNumPanel,
				new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		vendeeNumField = new JdbTextField();
		vendeeNumField.setDataSet(mainDataSet);
		vendeeNumField.setColumnName("VENDEE_NUM");
		vendeeNumPanel.add(vendeeNumField, BorderLayout.CENTER);

		vendeeNumButton = new JdbButton();
		vendeeNumButton.setDataSet(mainDataSet);
		vendeeNumButton.setColumnName("VENDEE_NUM");
		vendeeNumButton.setMargin(new Insets(0, 0, 0, 0));
		vendeeNumButton.setIcon(new ImageIcon(
				PurchaseReturnContractTransferDialog.class.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "find.png")));
		vendeeNumPanel.add(vendeeNumButton, BorderLayout.EAST);

		vendeeNameLabel = new JLabel();
		vendeeNameLabel.setText(DataModel.getDefault().getLabel(
				"VENDEE.VENDEE_NAME"));
		contentPanel.add(vendeeNameLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vendeeNameField = new JdbTextField();
		vendeeNameField.setEditable(false);
		vendeeNameField.setDataSet(mainDataSet);
		vendeeNameField.setColumnName("VENDEE_NAME");
		vendeeNameField.setColumns(16);
		contentPanel.add(vendeeNameField, new GridBagConstraints(5, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		vdeWarehNumLabel = new JLabel();
		vdeWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"VDE_WAREH.VDE_WAREH_NUM"));
		contentPanel.add(vdeWarehNumLabel, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeWarehNumPanel = new JPanel();
		vdeWarehNumPanel.setLayout(new BorderLayout());
		contentPanel.add(vdeWarehNumPanel,
				new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		vdeWarehNumField = new JdbTextField();
		vdeWarehNumField.setDataSet(mainDataSet);
		vdeWarehNumField.setColumnName("VDE_WAREH_NUM");
		vdeWarehNumPanel.add(vdeWarehNumField);

		vdeWarehNumButton = new JdbButton();
		vdeWarehNumButton.setDataSet(mainDataSet);
		vdeWarehNumButton.setColumnName("VDE_WAREH_NUM");
		vdeWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		vdeWarehNumButton.setIcon(new ImageIcon(
				PurchaseReturnContractTransferDialog.class.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "find.png")));
		vdeWarehNumPanel.add(vdeWarehNumButton, BorderLayout.EAST);

		vdeWarehNameLabel = new JLabel();
		vdeWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"VDE_WAREH.VDE_WAREH_NAME"));
		contentPanel.add(vdeWarehNameLabel, new GridBagConstraints(4, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		vdeWarehNameField = new JdbTextField();
		vdeWarehNameField.setDataSet(mainDataSet);
		vdeWarehNameField.setColumnName("VDE_WAREH_NAME");
		vdeWarehNameField.setEditable(false);
		contentPanel.add(vdeWarehNameField, new GridBagConstraints(5, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNumLabel = new JLabel();
		tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"TRAN_UNIT.TRAN_UNIT_NUM"));
		contentPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNumPanel = new JPanel();
		tranUnitNumPanel.setLayout(new BorderLayout());
		// Unlike the other number panels, this one and the unit name field have zero horizontal
		// weight, so extra width goes to the other columns.
		contentPanel.add(tranUnitNumPanel,
				new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNumField = new JdbTextField();
		tranUnitNumPanel.add(tranUnitNumField);
		tranUnitNumField.setDataSet(mainDataSet);
		tranUnitNumField.setColumnName("TRAN_UNIT_NUM");

		tranUnitNumButton = new JdbButton();
		tranUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
		tranUnitNumButton.setIcon(new ImageIcon(
				PurchaseReturnContractTransferDialog.class.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "find.png")));
		tranUnitNumButton.setDataSet(mainDataSet);
		tranUnitNumButton.setColumnName("TRAN_UNIT_NUM");
		tranUnitNumPanel.add(tranUnitNumButton, BorderLayout.EAST);

		tranUnitNameLabel = new JLabel();
		tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"TRAN_UNIT.TRAN_UNIT_NAME"));
		contentPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNameField = new JdbTextField();
		tranUnitNameField.setEditable(false);
		tranUnitNameField.setDataSet(mainDataSet);
		tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
		contentPanel.add(tranUnitNameField, new GridBagConstraints(5, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Attribute labels and combos are placed once the configured attributes are known
		prcAttr1Label = new JLabel();
		prcAttr1Label.setText(DataModel.getDefault().getLabel("RTC.PRC_ATTR_1"));
		prcAttr1Combo = new JdbComboBox();
		prcAttr2Label = new JLabel();
		prcAttr2Label.setText(DataModel.getDefault().getLabel("RTC.PRC_ATTR_2"));
		prcAttr2Combo = new JdbComboBox();
		srcAttr1Label = new JLabel();
		srcAttr1Label.setText(DataModel.getDefault().getLabel("RTC.SRC_ATTR_1"));
		srcAttr1Combo = new JdbComboBox();
		srcAttr2Label = new JLabel();
		srcAttr2Label.setText(DataModel.getDefault().getLabel("RTC.SRC_ATTR_2"));
		srcAttr2Combo = new JdbComboBox();

		progressLabel = new JLabel();
		progressLabel.setText(DataModel.getDefault().getLabel("RTC.PROGRESS"));
		contentPanel.add(progressLabel, new GridBagConstraints(1, 13, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		progressCombo = new JdbComboBox();
		// Sizes the combo for eight characters instead of its longest description.
		progressCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		progressCombo.setDataSet(mainDataSet);
		progressCombo.setColumnName("PROGRESS_DESC");
		contentPanel.add(progressCombo, new GridBagConstraints(2, 13, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// Takes all spare vertical space so the rows stay packed at the top.
		contentPanel.add(spacerPanel, new GridBagConstraints(1, 14, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Bottom panel
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);

		westPanel = new JPanel();
		westPanel.setLayout(new BorderLayout());
		southPanel.add(westPanel, BorderLayout.WEST);

		bottomPanel = new JPanel();

		GridBagLayout bottomPanelLayout = new GridBagLayout();

		bottomPanelLayout.rowHeights = new int[] { 5, 0, 5 };

		bottomPanelLayout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5 };

		bottomPanel.setLayout(bottomPanelLayout);

		southPanel.add(bottomPanel, BorderLayout.CENTER);

		displayCheckBox = new JCheckBox();
		displayCheckBox.setText(DataModel.getDefault().getCaption(
				"DISPLAY_AFTER_GENERATED"));
		bottomPanel.add(displayCheckBox, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		fillerPanel = new JPanel();
		// Absorbs horizontal space so the checkbox stays left and the buttons stay right.
		bottomPanel.add(fillerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		generateButton = new JButton();
		generateButton.setAction(generateAction);
		bottomPanel.add(generateButton, new GridBagConstraints(3, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		bottomPanel.add(cancelButton, new GridBagConstraints(5, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Runs in the worker hook with the array from fetchAttributes, so the slot indexes here must
	 * match those filled there. It fills the code data sets and adds the attribute columns and
	 * combos to the open data set and the panel. Last, it writes the caller's warehouse number
	 * into the row.
	 */
	private void onDataLoaded(Object returnValue) throws Exception {
		Object[] records = (Object[]) returnValue;

		DataSetHelper.loadFromRecordSet(progressCodeDataSet,
				(RecordSet) records[0]);

		Vector<CodeValue> codeVec = new Vector<CodeValue>();
		codeVec.add(new CodeValue("", ""));
		// Key row used to find CK when it must be removed.
		DataRow locate = new DataRow(progressCodeDataSet, "CODE");
		// Only the CN and CK progress codes are offered
		for (int i = progressCodeDataSet.rowCount() - 1; i >= 0; i--) {
			// Going from the last row down keeps the lower row indexes valid after each deleteRow.
			progressCodeDataSet.goToRow(i);
			if (!(progressCodeDataSet.getString("CODE").equals("CN") || progressCodeDataSet
					.getString("CODE").equals("CK"))) {
				progressCodeDataSet.deleteRow();
			}
		}
		// Without the privilege, CK is removed as well, which leaves CN as the only progress
		// choice.
		if (!hasPrivilege) {
			locate.setString("CODE", "CK");
			progressCodeDataSet.locate(locate, Locate.FIRST);
			progressCodeDataSet.deleteRow();
		}
		progressCodeDataSet.post();

		// Only the slots matching each attribute's UnitIdp flag were filled by fetchAttributes, so
		// each branch reads the same slot that was filled.
		if (this.rtcAttributes != null && this.rtcAttributes.length() > 0) {
			for (String rtcAttribute : this.rtcAttributes.split(";")) {
				if (rtcAttribute.equals("PRC_ATTR_1")) {
					if (prcAttr1UnitIdp) {
						DataSetHelper.loadFromRecordSet(prcAttr1UnitDataSet,
								(RecordSet) records[5]);
					} else {
						DataSetHelper.loadFromRecordSet(prcAttr1DataSet,
								(RecordSet) records[1]);
					}
				} else if (rtcAttribute.equals("PRC_ATTR_2")) {
					if (prcAttr2UnitIdp) {
						DataSetHelper.loadFromRecordSet(prcAttr2UnitDataSet,
								(RecordSet) records[6]);
					} else {
						DataSetHelper.loadFromRecordSet(prcAttr2DataSet,
								(RecordSet) records[2]);
					}

				} else if (rtcAttribute.equals("SRC_ATTR_1")) {
					DataSetHelper.loadFromRecordSet(srcAttr1DataSet,
							(RecordSet) records[3]);
				} else if (rtcAttribute.equals("SRC_ATTR_2")) {
					DataSetHelper.loadFromRecordSet(srcAttr2DataSet,
							(RecordSet) records[4]);
				}
			}
		}

		// Each configured attribute gets a hidden RTC code column and a SYS_CODE_DESC description
		// column. The description column's pick list copies CODE into the code column, in the same
		// way as the progress column.
		if (this.rtcAttributes != null && this.rtcAttributes.length() > 0) {
			for (String rtcAttribute : this.rtcAttributes.split(";")) {
				// The hidden code column is added even for an unrecognised name, while its
				// description column is added only for the four known names.
				Column rtcAttributeColumn = new Column();
				rtcAttributeColumn.setModel("RTC." + rtcAttribute);
				rtcAttributeColumn.setVisible(0);
				mainDataSet.addColumn(rtcAttributeColumn);
				Column rtcAttributeDescColumn = new Column();
				rtcAttributeDescColumn.setModel("SYS_CODE_DESC."
						+ rtcAttribute + "_DESC");
				if (rtcAttribute.equals("PRC_ATTR_1")) {
					if (prcAttr1UnitIdp) {
						rtcAttributeDescColumn
								.setPickList(new PickListDescriptor(
										prcAttr1UnitDataSet,
										new String[] { "CODE" },
										new String[] { "DESCRIPTION" },
										new String[] { rtcAttribute },
										"DESCRIPTION", true));
						mainDataSet.addColumn(rtcAttributeDescColumn);
					} else {
						rtcAttributeDescColumn
								.setPickList(new PickListDescriptor(
										prcAttr1DataSet,
										new String[] { "CODE" },
										new String[] { "DESCRIPTION" },
										new String[] { rtcAttribute },
										"DESCRIPTION", true));
						mainDataSet.addColumn(rtcAttributeDescColumn);
					}
				} else if (rtcAttribute.equals("PRC_ATTR_2")) {
					if (prcAttr2UnitIdp) {
						rtcAttributeDescColumn
								.setPickList(new PickListDescriptor(
										prcAttr2UnitDataSet,
										new String[] { "CODE" },
										new String[] { "DESCRIPTION" },
										new String[] { rtcAttribute },
										"DESCRIPTION", true));
						mainDataSet.addColumn(rtcAttributeDescColumn);
					} else {
						rtcAttributeDescColumn
								.setPickList(new PickListDescriptor(
										prcAttr2DataSet,
										new String[] { "CODE" },
										new String[] { "DESCRIPTION" },
										new String[] { rtcAttribute },
										"DESCRIPTION", true));
						mainDataSet.addColumn(rtcAttributeDescColumn);
					}
				} else if (rtcAttribute.equals("SRC_ATTR_1")
						|| rtcAttribute.equals("SRC_ATTR_2")) {
					rtcAttributeDescColumn.setPickList(new PickListDescriptor(
							rtcAttribute.equals("SRC_ATTR_1") ? srcAttr1DataSet
									: srcAttr2DataSet, new String[] { "CODE" },
							new String[] { "DESCRIPTION" },
							new String[] { rtcAttribute }, "DESCRIPTION", true));
					mainDataSet.addColumn(rtcAttributeDescColumn);
				}
			}
		}

		// Places attribute combos starting two grid rows below the transport unit name field,
		// which sits in row 7, so the first attribute row is row 9.
		if (this.rtcAttributes != null && this.rtcAttributes.length() > 0) {
			GridBagConstraints gridBagConstraints = ((GridBagLayout) contentPanel
					.getLayout()).getConstraints(tranUnitNameField);
			int a_gridx = 1;
			int a_gridy = gridBagConstraints.gridy + 2;
			JLabel labelComponent = null;
			JdbComboBox jdbComboBox = null;
			String fieldString = "";

			int n = 0;

			// The order is fixed here, SRC before PRC, whatever the order in the parameter, and
			// the contains check matches substrings of the whole parameter string.
			ArrayList<String> list = new ArrayList<String>();
			if (this.rtcAttributes.contains("SRC_ATTR_1")) {
				list.add("SRC_ATTR_1");
			}

			if (this.rtcAttributes.contains("SRC_ATTR_2")) {
				list.add("SRC_ATTR_2");
			}

			if (this.rtcAttributes.contains("PRC_ATTR_1")) {
				list.add("PRC_ATTR_1");
			}

			if (this.rtcAttributes.contains("PRC_ATTR_2")) {
				list.add("PRC_ATTR_2");
			}

			// Two attributes per row, each taking a label and a combo
			for (int i = 0; i < list.size(); i++) {
				String rtcAttribute = list.get(i);
				if (rtcAttribute.equals("PRC_ATTR_1")) {
					labelComponent = prcAttr1Label;
					jdbComboBox = prcAttr1Combo;
					fieldString = "PRC_ATTR_1_DESC";
				} else if (rtcAttribute.equals("PRC_ATTR_2")) {
					labelComponent = prcAttr2Label;
					jdbComboBox = prcAttr2Combo;
					fieldString = "PRC_ATTR_2_DESC";
				} else if (rtcAttribute.equals("SRC_ATTR_1")) {
					labelComponent = srcAttr1Label;
					jdbComboBox = srcAttr1Combo;
					fieldString = "SRC_ATTR_1_DESC";
				} else if (rtcAttribute.equals("SRC_ATTR_2")) {
					labelComponent = srcAttr2Label;
					jdbComboBox = srcAttr2Combo;
					fieldString = "SRC_ATTR_2_DESC";
				}

				// Wraps after every second attribute. Trace for three attributes: the first goes
				// to label column 1 and combo column 2 in row 9, the second to columns 4 and 5 in
				// row 9, and the third back to columns 1 and 2 in row 11.
				if (n != 0 && n % 2 == 0) {
					a_gridx = 1;
					a_gridy = a_gridy + 2;
				}

				GridBagConstraints gridBagConstraints_labelComponent = new GridBagConstraints();
				gridBagConstraints_labelComponent.insets = new Insets(0, 0, 5, 0);
				gridBagConstraints_labelComponent.anchor = GridBagConstraints.WEST;
				gridBagConstraints_labelComponent.fill = GridBagConstraints.NONE;
				gridBagConstraints_labelComponent.gridwidth = 1;
				gridBagConstraints_labelComponent.gridx = a_gridx;
				gridBagConstraints_labelComponent.gridy = a_gridy;
				gridBagConstraints_labelComponent.weightx = 0.0;
				contentPanel.add(labelComponent,
						gridBagConstraints_labelComponent);

				// The same constraints object is reused for the combo; GridBagLayout copies
				// constraints on add, so changing it after the label's add does not move the
				// label.
				gridBagConstraints_labelComponent.anchor = GridBagConstraints.CENTER;
				gridBagConstraints_labelComponent.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints_labelComponent.gridx = a_gridx + 1;
				gridBagConstraints_labelComponent.gridy = a_gridy;
				gridBagConstraints_labelComponent.weightx = 1.0;
				contentPanel.add(jdbComboBox, gridBagConstraints_labelComponent);
				// The combo is bound only now, because its description column did not exist until
				// this method added it.
				jdbComboBox.setDataSet(mainDataSet);
				jdbComboBox.setColumnName(fieldString);
				n++;
				a_gridx = a_gridx + 3;
			}

			// The panel changed after the window was shown, so it is relaid out and the dialog
			// packed again to fit the new rows.
			contentPanel.validate();
			contentPanel.repaint();
			pack();

		}

		// Setting the number runs the VDR_WAREH_NUM validate listener, which looks the unit up and
		// fills its id and name, or raises an error if the lookup fails.
		mainDataSet.setString("VDR_WAREH_NUM", vdrWarehNum);
	}

	/**
	 * Runs on the worker thread and returns seven record sets by fixed slot. Slot 0 holds progress
	 * codes, slots 1 and 2 the global PRC codes, slots 3 and 4 owner SRC codes, and slots 5 and 6
	 * PRC codes keyed by Global.UNKNOWN_ID for unit-dependent attributes. Unused slots stay null.
	 * It also sets rtcAttributes, privilegeField and the two UnitIdp flags that onDataLoaded
	 * relies on.
	 */
	private Object fetchAttributes() throws Exception {
		RecordSet[] result = new RecordSet[7];
		result[0] = SysCodeHelper.getRecordSet("RTC_PROG");
		privilegeField = SysParameterHelper.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
		this.rtcAttributes = SysParameterHelper.getValue("RTC_ATTRIBUTES");
		if (this.rtcAttributes != null && this.rtcAttributes.length() > 0) {
			// The UNIT_IDP flags come from the code-type definitions, so one list call fetches
			// both PRC types with an OR of two CODE_TYPE equality leaves.
			SysCode sysCode = new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SysCode.class);
			VariantHolder affected = new VariantHolder();
			affected.value = new TransientRecordSet();
			VariantHolder errorInfo = new VariantHolder();
			HashMap<String, Object> params = new HashMap<String, Object>();
			ConditionTree filterTree = new ConditionTree();
			filterTree.setRoot(new ConditionJointNode("OR"));
			ConditionLeafNode filterLeaf1 = new ConditionLeafNode("CODE_TYPE",
					RecordFieldFormat.STRING, "=");
			filterLeaf1.setString("PRC_ATTR_1");
			filterTree.addChildLast(filterTree.getRoot(), filterLeaf1);
			ConditionLeafNode filterLeaf2 = new ConditionLeafNode("CODE_TYPE",
					RecordFieldFormat.STRING, "=");
			filterLeaf2.setString("PRC_ATTR_2");
			filterTree.addChildLast(filterTree.getRoot(), filterLeaf2);
			params.put("filter", filterTree);
			// A failed list call stops the whole load with the server's error text, which the load
			// hook never receives.
			if (!sysCode.list(params, affected, errorInfo)) {
				throw new RuntimeException((String) errorInfo.value);
			}
			RecordSet sysCodeSet = (RecordSet) affected.value;

			for (String rtcAttribute : this.rtcAttributes.split(";")) {
				if (rtcAttribute.equals("PRC_ATTR_1")) {
					// If no record for the type is found, the flag keeps its earlier value, false
					// at first, and the global code list is used.
					for (int i = 0; i < sysCodeSet.recordCount(); i++) {
						if (sysCodeSet.getRecord(i).getField("CODE_TYPE")
								.getString().equals("PRC_ATTR_1")) {
							prcAttr1UnitIdp = BoolStr.getBoolean(sysCodeSet
									.getRecord(i).getField("UNIT_IDP")
									.getString());
							break;
						}
					}

					// Unit-dependent codes start out as the set for Global.UNKNOWN_ID, matching
					// the initial currentVendeeId, until a vendee is chosen.
					if (prcAttr1UnitIdp) {
						result[5] = SysCodeHelper.getRecordSet(Global.UNKNOWN_ID,
								rtcAttribute);
					} else {
						result[1] = SysCodeHelper.getRecordSet(Global.GLOBAL_ID,
								rtcAttribute);
					}
				} else if (rtcAttribute.equals("PRC_ATTR_2")) {
					for (int i = 0; i < sysCodeSet.recordCount(); i++) {
						if (sysCodeSet.getRecord(i).getField("CODE_TYPE")
								.getString().equals("PRC_ATTR_2")) {
							prcAttr2UnitIdp = BoolStr.getBoolean(sysCodeSet
									.getRecord(i).getField("UNIT_IDP")
									.getString());
							break;
						}
					}
					if (prcAttr2UnitIdp) {
						result[6] = SysCodeHelper.getRecordSet(Global.UNKNOWN_ID,
								rtcAttribute);
					} else {
						result[2] = SysCodeHelper.getRecordSet(Global.GLOBAL_ID,
								rtcAttribute);
					}

				} else if (rtcAttribute.equals("SRC_ATTR_1")) {
					// Source attributes are always loaded for the owner from the consumer
					// environment.
					result[3] = SysCodeHelper.getRecordSet(ownerId,
							rtcAttribute);
				} else if (rtcAttribute.equals("SRC_ATTR_2")) {
					result[4] = SysCodeHelper.getRecordSet(ownerId,
							rtcAttribute);
				}
			}
		}

		return result;
	}

	// Reloads the unit dependent attribute codes for the selected vendee
	private void refreshUnitAttributes(BigDecimal newVendeeId) {
		// A cleared vendee uses the same id as the first load.
		if (newVendeeId == null) {
			// Mapping null here keeps compareTo below from being called with null.
			newVendeeId = Global.UNKNOWN_ID;
		}

		// Acts only on unit-dependent attributes whose data set has been opened by an earlier
		// load, so an unconfigured attribute is skipped.
		if (prcAttr1UnitIdp && prcAttr1UnitDataSet.isOpen()) {
			// For the first attribute, the stored id is reset before the comparison. Trace with
			// vendee 42 chosen: currentVendeeId becomes UNKNOWN_ID, 42 differs, so the codes for
			// 42 are loaded, and the second attribute then compares against that reset value.
			this.currentVendeeId = Global.UNKNOWN_ID;
			// A null newVendeeId, passed once the vendee number has been cleared, was mapped to
			// UNKNOWN_ID above.
			if (prcAttr1UnitDataSet.rowCount() == 0
					|| this.currentVendeeId.compareTo(newVendeeId) != 0) {
				// Old codes are removed before loading so the pick list holds only the new
				// vendee's rows.
				prcAttr1UnitDataSet.deleteAllRows();
				DataSetHelper.loadFromRecordSet(prcAttr1UnitDataSet,
						SysCodeHelper.getRecordSet(newVendeeId, "PRC_ATTR_1"));
			}
		}
		if (prcAttr2UnitIdp && prcAttr2UnitDataSet.isOpen()) {
			if (prcAttr2UnitDataSet.rowCount() == 0
					|| this.currentVendeeId.compareTo(newVendeeId) != 0) {
				prcAttr2UnitDataSet.deleteAllRows();
				DataSetHelper.loadFromRecordSet(prcAttr2UnitDataSet,
						SysCodeHelper.getRecordSet(newVendeeId, "PRC_ATTR_2"));
			}
		}
		// Recorded after both reloads, so the next call compares against this vendee.
		this.currentVendeeId = newVendeeId;
	}

	/**
	 * Starts the background load on the first open only. The worker fetches the code data and then
	 * checks privileges, and the hook builds the attribute UI from the result.
	 */
	private class ThisWindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			if (!firstOpen) {
				return;
			}

			// The worker is given the title, the west panel and the content and south panels to
			// use while it runs.
			worker.attachDesktop(getTitle(), 3, westPanel,
					new Component[] { contentPanel, southPanel });

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object returnValue) {
					// Set inside the hook, so a load that never reaches the hook leaves firstOpen
					// true.
					firstOpen = false;

					try {
						onDataLoaded(returnValue);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(
								PurchaseReturnContractTransferDialog.this,
								ExceptionFormat.format(ex), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Attributes are fetched before the privilege check; both run off the event
					// thread, and their results are read only in the hook.
					Object a = fetchAttributes();
					checkPrivileges();
					return a;
				}
			});
			worker.start();
		}
	}

	/**
	 * Resolves a typed or picked transport unit number to its id and name. The lookup is of type
	 * "VE" under the owner, and the result is written to the hidden and read-only columns.
	 */
	private class MasterDataSetTranUnitNumColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) {
			// An empty number clears the unit: the value becomes null and the id and name columns
			// are cleared with it.
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("TRAN_UNIT_ID");
				dataSet.setAssignedNull("TRAN_UNIT_NAME");
			} else {
				// Skips the server call when the number came from the chooser, because the cached
				// record already matches; a number typed by hand always goes to the lookup.
				if ((tranUnitRecord == null)
						|| !tranUnitRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder v = new VariantHolder();

					v.value = new TransientRecordSet();

					VariantHolder errorInfo = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								variant.toString(), "VE", true,
								PurchaseReturnContractTransferDialog.this, v,
								errorInfo)) {
							throw new Exception((String) errorInfo.value);
						} else {
							// Replaces the typed text with the number stored on the record, so the
							// column keeps the server's form of the number.
							tranUnitRecord = ((RecordSet) v.value)
									.getRecord(0);
							variant.setString(
									tranUnitRecord.getField("UNIT_NUM")
											.getString());
						}
					} catch (Exception ex) {
						// Any lookup failure becomes a DataAwareException tied to this column and
						// field, which rejects the new value.
						throw new DataAwareException(
								1004,
								ex.getMessage(), column, tranUnitNumField);
					}
				}

				dataSet.setBigDecimal("TRAN_UNIT_ID",
						tranUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("TRAN_UNIT_NAME",
						tranUnitRecord.getField("UNIT_NAME").getString());
				// Clearing the cache makes the next edit look the number up again unless a chooser
				// sets it first.
				tranUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the owner's unit chooser for type "VE" and returns the first picked record's number.
	 * It caches that record for validate; returning null on cancel leaves the column as it was.
	 */
	private class MasterDataSetTranUnitNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = SysOwnerUnitSelectDialog.select(
					PurchaseReturnContractTransferDialog.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "VE", null, false,
					true);

			if (result != null) {
				tranUnitRecord = result.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(tranUnitRecord.getField("UNIT_NUM").getString());
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves the vendee warehouse within the vendee now in the row, using a "WH" lookup under
	 * VENDEE_ID, and fills its id and name.
	 */
	private class MasterDataSetVdeWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
			} else {
				BigDecimal vendeeId = dataSet
						.getBigDecimal("VENDEE_ID");

				// A warehouse cannot be resolved before a vendee: its columns are cleared, focus
				// moves to the vendee field and the edit is rejected with the required-field
				// message.
				if ((vendeeId == null) || (vendeeId.intValue() == 0)) {
					dataSet.setAssignedNull("VDE_WAREH_ID");
					dataSet.setAssignedNull("VDE_WAREH_NAME");
					vendeeNumField.requestFocusInWindow();
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_FIELD_IS_REQUIRED"), DataModel
									.getDefault().getCaption(
											"VENDEE.VENDEE_NUM")));
				}

				// Reuses a record picked in the chooser when its number matches the value being
				// validated.
				if ((vdeWarehRecord == null)
						|| !vdeWarehRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder v = new VariantHolder();

					v.value = new TransientRecordSet();

					VariantHolder errorInfo = new VariantHolder();

					try {
						if (!SysUnitHelper.get(vendeeId, variant.toString(),
								"WH", true, PurchaseReturnContractTransferDialog.this, v, errorInfo)) {
							throw new Exception((String) errorInfo.value);
						} else {
							vdeWarehRecord = ((RecordSet) v.value).getRecord(0);
							variant.setString(vdeWarehRecord.getField(
									"UNIT_NUM").getString());
						}
					} catch (Exception ex) {
						throw new DataAwareException(
								1004,
								ex.getMessage(), column, vdeWarehNumField);
					}
				}

				dataSet.setBigDecimal("VDE_WAREH_ID",
						vdeWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("VDE_WAREH_NAME",
						vdeWarehRecord.getField("UNIT_NAME").getString());
				// The cache is cleared after each use, so a stale pick cannot satisfy a later
				// edit.
				vdeWarehRecord = null;
			}
		}
	}

	/**
	 * Opens the warehouse chooser for the row's vendee. It returns null with an error message when
	 * no vendee is set, and returns null on cancel.
	 */
	private class MasterDataSetVdeWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal vendeeId = dataSet
					.getBigDecimal("VENDEE_ID");

			if ((vendeeId == null) || (vendeeId.intValue() == 0)) {
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
				JOptionPane.showMessageDialog(
						PurchaseReturnContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"VENDEE.VENDEE_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				vendeeNumField.requestFocusInWindow();

				return null;
			}

			// Scoped to the vendee id and unit type "WH", with the WAREH_OF_DELIV_MODE arguments
			// shown; the vendor-warehouse chooser passes different mode arguments.
			RecordSet result = SysOwnerUnitSelectDialog.select(
					PurchaseReturnContractTransferDialog.this, vendeeId,
					"WH",
					"WAREH_OF_DELIV_MODE", "PURT;CDPR",
					null, false, true, null);

			if (result != null) {
				vdeWarehRecord = result.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(vdeWarehRecord.getField("UNIT_NUM").getString());
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves the vendor warehouse number the same way as the vendee warehouse. The lookup is
	 * scoped by the vendeeId field passed to transfer, not by the row, so choosing a vendee in the
	 * dialog does not change it.
	 */
	private class MasterDataSetVdrWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("VDR_WAREH_ID");
				dataSet.setAssignedNull("VDR_WAREH_NAME");

			} else {
				if ((vdrWarehRecord == null)
						|| !vdrWarehRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder v = new VariantHolder();
					v.value = new TransientRecordSet();
					VariantHolder errorInfo = new VariantHolder();

					try {
						// No vendee check is made before this lookup, unlike the chooser, so the
						// result depends on the caller's VENDEE_ID parameter.
						if (!SysUnitHelper.get(vendeeId,
								variant.getString(), "WH",
								true, PurchaseReturnContractTransferDialog.this, v,
								errorInfo)) {
							throw new Exception((String) errorInfo.value);
						} else {
							vdrWarehRecord = ((RecordSet) v.value)
									.getRecord(0);
							variant.setString(
									vdrWarehRecord.getField("UNIT_NUM")
											.getString());
						}
					} catch (Exception ex) {
						throw new DataAwareException(
								1004,
								ex.getMessage(), column, vdrWarehNumField);
					}
				}

				dataSet.setBigDecimal("VDR_WAREH_ID",
						vdrWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("VDR_WAREH_NAME",
						vdrWarehRecord.getField("UNIT_NAME").getString());
				vdrWarehRecord = null;
			}
		}
	}

	/**
	 * Chooser for the vendor warehouse under the caller's vendeeId. It returns null with an error
	 * message when that id is null or zero; the message names the caption key VENDER.VENDER_NUM as
	 * it stands.
	 */
	private class MasterDataSetVdrWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			if (vendeeId == null || vendeeId.intValue() == 0) {
				dataSet.setAssignedNull("VDR_WAREH_ID");
				dataSet.setAssignedNull("VDR_WAREH_NAME");
				JOptionPane.showMessageDialog(
						PurchaseReturnContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"VENDER.VENDER_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
			RecordSet result = SysOwnerUnitSelectDialog.select(
					PurchaseReturnContractTransferDialog.this, vendeeId,
					"WH", "WAREH_OF_RCV_MODE",
					"SLRT;CMSR", null, false, true, null);
			if (result != null) {
				vdrWarehRecord = result.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(vdrWarehRecord.getField("UNIT_NUM").getString());
				return v;
			} else {
				return null;
			}

		}

	}

	/**
	 * Handles the vendee number. Validate resolves it and clears the vendee warehouse. Changed
	 * then drops any unit-dependent attribute codes and reloads their lists for the new vendee.
	 */
	private class MasterDataSetVenderNumColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Runs after the new number is stored, by which point validate has already written
		 * VENDEE_ID, so the refresh sees the new vendee id, or null when the number was cleared.
		 */
		public void changed(DataSet dataSet, Column column, Variant variant) {
			// The flags can be true only for configured attributes, so these columns exist
			// whenever they are cleared.
			if (prcAttr1UnitIdp) {
				dataSet.setAssignedNull("PRC_ATTR_1");
			}
			if (prcAttr2UnitIdp) {
				dataSet.setAssignedNull("PRC_ATTR_2");
			}
			refreshUnitAttributes(dataSet.getBigDecimal("VENDEE_ID"));
		}

		public void validate(DataSet dataSet, Column column, Variant variant) {
			// Clearing the vendee also clears its warehouse, because the warehouse is only valid
			// within that vendee.
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
			} else {
				if ((vendeeRecord == null)
						|| !vendeeRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder v = new VariantHolder();

					v.value = new TransientRecordSet();

					VariantHolder errorInfo = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								variant.toString(), "VE", true,
								PurchaseReturnContractTransferDialog.this, v,
								errorInfo)) {
							throw new Exception((String) errorInfo.value);
						} else {
							vendeeRecord = ((RecordSet) v.value).getRecord(0);
							variant.setString(vendeeRecord
									.getField("UNIT_NUM").getString());
						}
					} catch (Exception ex) {
						throw new DataAwareException(
								1004,
								ex.getMessage(), column, vendeeNumField);
					}
				}

				dataSet.setBigDecimal("VENDEE_ID",
						vendeeRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("VENDEE_NAME",
						vendeeRecord.getField("UNIT_NAME").getString());
				// A new vendee always invalidates the previous vendee warehouse, even when the
				// same vendee is picked again.
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
				vendeeRecord = null;
			}
		}
	}

	/**
	 * Vendee chooser under the owner for type "VE". Unless privilegeField is WAREHOUSE, it passes
	 * a privilege key chosen by whether the row is being edited as new: PURCHASE_CONTRACT_ADD for
	 * a new row, otherwise PURCHASE_CONTRACT_MODIFY.
	 */
	private class MasterDataSetVenderNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = SysOwnerUnitSelectDialog.select(
					PurchaseReturnContractTransferDialog.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "VE", null, false,
					true,
					!privilegeField.equals("WAREHOUSE") ? (dataSet
							.isEditingNewRow() ? "PURCHASE_CONTRACT_ADD"
							: "PURCHASE_CONTRACT_MODIFY") : null);

			if (result != null) {
				// Cached so validate can use the picked record without a second lookup.
				vendeeRecord = result.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(result.getRecord(0).getField("UNIT_NUM")
						.getString());
				return v;
			} else {
				return null;
			}
		}
	}

	/**
	 * Checks the required fields, builds the parameter map from the row, and calls generateSrc on
	 * the shared worker. On success it either opens the generated document or shows a done
	 * message, and then disposes the dialog.
	 */
	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Vendee and progress are the only fields checked here. Each failure shows the
			// required-field message, focuses the field and stops before any server call.
			if (mainDataSet.isNull("VENDEE_NUM")) {
				JOptionPane.showMessageDialog(PurchaseReturnContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"VENDEE.VENDEE_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				vendeeNumField.requestFocusInWindow();
				return;
			}
			if (mainDataSet.isNull("PROGRESS")) {
				JOptionPane.showMessageDialog(PurchaseReturnContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"RTC.PROGRESS")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				progressCombo.requestFocusInWindow();
				return;
			}

			final HashMap<String, Object> params = new HashMap<String, Object>();

			// Vendor warehouse and transport unit are sent only when set. VENDEE_ID and
			// VDE_WAREH_ID are always put, so VDE_WAREH_ID may map to null.
			if (!mainDataSet.isNull("VDR_WAREH_ID")) {
				params.put("VDR_WAREH_ID",
						mainDataSet.getBigDecimal("VDR_WAREH_ID"));
			}
			params.put("VENDEE_ID", mainDataSet.getBigDecimal("VENDEE_ID"));
			params.put("VDE_WAREH_ID", mainDataSet.getBigDecimal("VDE_WAREH_ID"));
			if (!mainDataSet.isNull("TRAN_UNIT_ID")) {
				params.put("TRAN_UNIT_ID",
						mainDataSet.getBigDecimal("TRAN_UNIT_ID"));
			}
			params.put("PROGRESS", mainDataSet.getString("PROGRESS"));

			// Walks the configured list again, because the attribute columns exist only for
			// configured names; reading an unconfigured one would fail.
			if (rtcAttributes != null && rtcAttributes.length() > 0) {
				for (String rtcAttribute : rtcAttributes.split(";")) {
					if (rtcAttribute.equals("PRC_ATTR_1")) {
						if (!mainDataSet.isNull("PRC_ATTR_1")) {
							params.put("PRC_ATTR_1",
									mainDataSet.getString("PRC_ATTR_1"));
						}
					} else if (rtcAttribute.equals("PRC_ATTR_2")) {
						if (!mainDataSet.isNull("PRC_ATTR_2")) {
							params.put("PRC_ATTR_2",
									mainDataSet.getString("PRC_ATTR_2"));
						}
					} else if (rtcAttribute.equals("SRC_ATTR_1")) {
						if (!mainDataSet.isNull("SRC_ATTR_1")) {
							params.put("SRC_ATTR_1",
									mainDataSet.getString("SRC_ATTR_1"));
						}
					} else if (rtcAttribute.equals("SRC_ATTR_2")) {
						if (!mainDataSet.isNull("SRC_ATTR_2")) {
							params.put("SRC_ATTR_2",
									mainDataSet.getString("SRC_ATTR_2"));
						}
					}
				}
			}

			// Replaces the load worker; the map is final so this anonymous worker can read it on
			// the worker thread.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					PurchaseReturnContract purchaseReturnContract = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(PurchaseReturnContract.class);
					VariantHolder result = new VariantHolder();
					VariantHolder errorInfo = new VariantHolder();

					// A false return is turned into a RemoteException carrying the server's error
					// text, so the hook below does not run.
					if (!purchaseReturnContract.generateSrc(sourceRecords,
							params, result, errorInfo)) {
						throw new RemoteException((String) errorInfo.value);
					} else {
						return result.value;
					}
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object returnValue) {
					// Clears the hook first so a later start of the shared worker does not re-run
					// this success path.
					worker.setHook(null);

					// With the checkbox set, the returned value is used as the key to open the
					// generated SRC document; otherwise only a done message is shown.
					if (displayCheckBox.isSelected()) {
						DocHelper.showByKey(PurchaseReturnContractTransferDialog.this, "SRC", returnValue);
					} else {
						JOptionPane.showMessageDialog(
								PurchaseReturnContractTransferDialog.this,
								DataModel.getDefault().getSentence("MSG_DONE"),
								getTitle(), JOptionPane.INFORMATION_MESSAGE);
					}

					// Disposing ends the modal wait in transfer.
					dispose();
				}
			});
			worker.start();
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		/**
		 * Closes without generating; transfer returns null either way.
		 */
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}
}
