/*
 * Collects a vendee, optional delivery and receiving warehouses, an optional transport unit and a
 * progress code in a modal dialog, then asks the server to generate the SLI document from the
 * objects the caller selected. The static transfer entry finds the nearest Dialog or Frame owner,
 * seeds the dialog from the caller's parameter map, shows it and returns whether generation
 * succeeded. On first open a background worker loads the PSC_PROG codes, the privilege parameter
 * and the check privilege, and its hook fills the progress choices and seeds the delivery
 * warehouse number. Each number column has a change listener that looks the number up on the
 * server and a custom edit listener that opens a picker; a picked record is kept in a field so the
 * change listener can skip its lookup. Generate checks the required fields, builds a parameter map
 * from the dataset and runs the server call on the same shared worker.
 */
package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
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

/**
 * Values entered in the dialog live in dataSet and are read back by column name. The widgets, the
 * listeners, loadData and GenerateAction all use those names, so renaming a column means changing
 * every string that refers to it.
 */
public class PurchaseIntentTransferDialog extends JDialog {
	private JPanel contentPanel;

	private JLabel delivWarehNumLabel;

	private JPanel delivWarehNumPanel;

	private JdbTextField delivWarehNumField;

	private JdbButton delivWarehNumButton;

	private JLabel delivWarehNameLabel;

	private JdbTextField delivWarehNameField;

	protected JdbButton vendeeNumButton;

	protected JPanel vendeeNumPanel;

	protected JdbTextField vendeeNameField;

	protected JLabel vendeeNameLabel;

	protected JdbTextField vendeeNumField;

	protected JLabel vendeeNumLabel;

	private JdbTextField rcvWarehNameField;

	private JLabel rcvWarehNameLabel;

	private JdbButton rcvWarehNumButton;

	private JdbTextField rcvWarehNumField;

	private JPanel rcvWarehNumPanel;

	private JLabel rcvWarehNumLabel;

	private JdbButton tranUnitNumButton;

	private JPanel tranUnitNumPanel;

	private JLabel tranUnitNumLabel;

	private JdbTextField tranUnitNumField;

	private JdbTextField tranUnitNameField;

	private JLabel tranUnitNameLabel;

	private JLabel progressLabel;

	private JdbComboBox progressComboBox;

	private JPanel buttonPanel;

	private JPanel fillerPanel;

	private JPanel westPanel;

	private JPanel southPanel;

	private JPanel spacerPanel;

	private JCheckBox displayAfterCheckBox;

	private JButton generateButton;

	private JButton cancelButton;

	/**
	 * Backs every bound field in the dialog. The change listeners write IDs and names into it, and
	 * GenerateAction reads it to build the server parameters.
	 */
	private StorageDataSet dataSet;

	/**
	 * Source rows for the progress pick list. It stays empty until loadData copies the PSC_PROG
	 * code set into it and trims it to the allowed codes.
	 */
	private StorageDataSet progressDataSet;

	/**
	 * Stays false unless checkPrivileges is granted the check, and loadData is the only reader.
	 */
	private boolean privileged = false;

	/**
	 * The objects handed to transfer, passed on unchanged as the first argument of generateSli. It
	 * stays null for a dialog built with a constructor alone.
	 */
	private Object[] selectedObjects = null;

	/**
	 * One worker serves both the first-open load and each Generate run. Every use replaces the
	 * worker and the hook before start, so a run only sees the handlers set for it.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Guards windowOpened so the initial load starts at most once. The load's hook sets it to
	 * false.
	 */
	private boolean firstOpen = true;

	/**
	 * Set from the PURCHASE_DATA_PRIVILEGE_FIELD parameter by loadInitData. Until then it is
	 * empty, which does not equal WAREHOUSE, so the vendee picker still passes an operation.
	 */
	private String privilegeField = "";

	/**
	 * Carries a record from the transport unit picker to its change listener. It is non-null only
	 * between a pick and the validate call that uses it and then clears it.
	 */
	private Record tranUnitRecord;

	/**
	 * Same hand-off as tranUnitRecord, for the vendee number column.
	 */
	private Record vendeeRecord = null;

	/**
	 * Same hand-off, for the receiving warehouse number column.
	 */
	private Record rcvWarehRecord = null;

	/**
	 * Same hand-off, for the delivery warehouse number column.
	 */
	private Record delivWarehRecord = null;

	/**
	 * Field initializers run before the constructor body, so both actions exist when init binds
	 * them to the buttons.
	 */
	private CancelAction cancelAction = new CancelAction();

	private GenerateAction generateAction = new GenerateAction();

	/**
	 * Returned by transfer. Generate's success hook sets it true and Cancel sets it false; closing
	 * the window any other way leaves it false.
	 */
	private boolean transferred = false;

	/**
	 * Vendee ID passed by the caller, kept apart from the VENDEE_ID column. Only the delivery
	 * warehouse lookup and its picker use it.
	 */
	private BigDecimal vendeeId = null;

	/**
	 * The caller's RCV_WAREH_NUM value, which loadData writes into the DELIV_WAREH_NUM column once
	 * the initial load finishes.
	 */
	private String delivWarehNum = "";

	/**
	 * Shows the dialog modally and returns true only if a generation succeeded. param must map
	 * RCV_WAREH_NUM to a String and VENDEE_ID to a BigDecimal, or to null; any other type fails
	 * the casts below. The owner is $parent itself when it is a Dialog or Frame, and otherwise its
	 * nearest such ancestor.
	 */
	public static boolean transfer(Component $parent,
			final Object[] $selectedObjects, HashMap<String, Object> param) {
		PurchaseIntentTransferDialog dialog;

		if ($parent instanceof Dialog) {
			dialog = new PurchaseIntentTransferDialog((Dialog) $parent);
		} else if ($parent instanceof Frame) {
			dialog = new PurchaseIntentTransferDialog((Frame) $parent);
		} else {
			// Example: for a button on a panel in a JFrame, the walk starts at the panel and
			// climbs through the frame's inner containers until it reaches the JFrame itself.
			Container parent = $parent.getParent();

			while ((parent != null) && !(parent instanceof Dialog)
					&& !(parent instanceof Frame))
				parent = parent.getParent();

			// If no Dialog or Frame is among the ancestors, the dialog is created without an
			// owner.
			dialog = (parent != null) ? ((parent instanceof Dialog) ? new PurchaseIntentTransferDialog(
					(Dialog) parent)
					: new PurchaseIntentTransferDialog((Frame) parent))
					: new PurchaseIntentTransferDialog();
		}
		// These fields must be set before setVisible. The modal show fires windowOpened, and the
		// load it starts later reads delivWarehNum and vendeeId.
		dialog.selectedObjects = $selectedObjects;
		dialog.delivWarehNum = (String) param.get("RCV_WAREH_NUM");
		dialog.vendeeId = (BigDecimal) param.get("VENDEE_ID");
		// Centers the dialog over the component that was passed in, which may be a child of the
		// owner found above.
		dialog.setLocationRelativeTo($parent);
		// The dialog is modal, so this call blocks until it is disposed; transferred is then read
		// as the result.
		dialog.setVisible(true);

		return dialog.transferred;
	}

	/**
	 * Each constructor hands the owner, if any, to JDialog and then runs init. None of them sets
	 * selectedObjects, vendeeId or delivWarehNum; only transfer does.
	 */
	public PurchaseIntentTransferDialog() {
		super();
		init();
	}

	public PurchaseIntentTransferDialog(Dialog owner) {
		super(owner);
		init();
	}

	public PurchaseIntentTransferDialog(Frame owner) {
		super(owner);
		init();
	}

	/**
	 * The result sets privileged, which loadData reads to decide whether the CK progress option
	 * stays in the list.
	 */
	protected void checkPrivileges() throws Exception {
		// Runs on the worker thread after loadInitData. Only the boolean result is kept; the
		// holder is not read afterwards.
		VariantHolder passedHolder = new VariantHolder();
		privileged = SysUserPaHelper.validate(null,
				"SALES_INTENT_CHECK", Global.UNKNOWN_ID, passedHolder);
	}

	/**
	 * A failure while building the components is only printed; the dialog is still packed and
	 * shown with whatever was built.
	 */
	private void init() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		// The help key is the fully qualified class name, registered on the root pane.
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		// Enter in any field fires Generate.
		getRootPane().setDefaultButton(generateButton);
	}

	/**
	 * Builds dataSet's columns first and attaches the lookup and picker listeners. It then lays
	 * out the widgets bound to those columns and the two buttons bound to the actions.
	 */
	private void initComponents() throws Exception {
		this.dataSet = new StorageDataSet();
		this.progressDataSet = new StorageDataSet();

		Column delivWarehIdColumn = new com.borland.dx.dataset.Column();
		// The ID columns are hidden; they are filled only by the change listeners after a number
		// is looked up, and Generate reads these IDs, not the numbers.
		delivWarehIdColumn.setVisible(0);
		delivWarehIdColumn.setModel("PSI.DELIV_WAREH_ID");

		Column delivWarehNumColumn = new com.borland.dx.dataset.Column();
		delivWarehNumColumn.addColumnChangeListener(new MasterDataSetVdrWarehNumColumnChangeListener());
		delivWarehNumColumn.addColumnCustomEditListener(new MasterDataSetVdrWarehNumColumnCustomEditListener());
		// Custom-editable columns let their bound controls call the custom edit listener, which
		// opens a picker and returns the chosen number as the new value.
		delivWarehNumColumn.setCustomEditable(true);
		delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column delivWarehNameColumn = new com.borland.dx.dataset.Column();
		delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column vendeeIdColumn = new com.borland.dx.dataset.Column();
		vendeeIdColumn.setVisible(0);
		vendeeIdColumn.setModel("PSI.VENDEE_ID");

		Column vendeeCodeColumn = new com.borland.dx.dataset.Column();
		vendeeCodeColumn.setCustomEditable(true);
		vendeeCodeColumn.setModel("VENDEE.VENDEE_CODE");

		Column vendeeNumColumn = new com.borland.dx.dataset.Column();
		vendeeNumColumn.setCustomEditable(true);
		vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
		vendeeNumColumn.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
		vendeeNumColumn.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());

		Column vendeeNameColumn = new com.borland.dx.dataset.Column();
		vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");

		Column rcvWarehIdColumn = new com.borland.dx.dataset.Column();
		rcvWarehIdColumn.setVisible(0);
		rcvWarehIdColumn.setModel("PSI.RCV_WAREH_ID");

		Column rcvWarehNumColumn = new com.borland.dx.dataset.Column();
		rcvWarehNumColumn.addColumnChangeListener(new MasterDataSetVdeWarehNumColumnChangeListener());
		rcvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetVdeWarehNumColumnCustomEditListener());
		rcvWarehNumColumn.setCustomEditable(true);
		rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column rcvWarehNameColumn = new com.borland.dx.dataset.Column();
		rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column tranUnitIdColumn = new com.borland.dx.dataset.Column();
		tranUnitIdColumn.setModel("PSI.TRAN_UNIT_ID");

		Column tranUnitNumColumn = new com.borland.dx.dataset.Column();
		tranUnitNumColumn.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
		tranUnitNumColumn.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
		tranUnitNumColumn.setCustomEditable(true);
		tranUnitNumColumn.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

		Column tranUnitNameColumn = new com.borland.dx.dataset.Column();
		tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

		Column progressColumn = new com.borland.dx.dataset.Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("PSI.PROGRESS");

		// Choosing a description writes the matching CODE from progressDataSet into PROGRESS.
		// Generate checks PROGRESS, not this column.
		Column progressDescColumn = new com.borland.dx.dataset.Column();
		// The choices come from progressDataSet, so the combo box has nothing to offer until
		// loadData fills that dataset.
		progressDescColumn.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		// Only the columns in this array belong to dataSet. Widgets, listeners and GenerateAction
		// find them by name.
		this.dataSet.setColumns(new com.borland.dx.dataset.Column[] {
				delivWarehIdColumn,
				delivWarehNumColumn,
				delivWarehNameColumn,
				vendeeIdColumn,
				vendeeNumColumn,
				vendeeNameColumn,
				rcvWarehIdColumn,
				rcvWarehNumColumn,
				rcvWarehNameColumn,
				tranUnitIdColumn,
				tranUnitNumColumn,
				tranUnitNameColumn,
				progressColumn,
				progressDescColumn });

		// The dataset must be open before the bound fields and the loadData writes use it.
		dataSet.open();
		setName("PurchaseIntentTransferDialog");

		setModal(true);
		// Registered before the first show, since it starts the initial load from windowOpened.
		addWindowListener(new ThisWindowListener());

		// Closing through the window frame disposes without touching transferred, so transfer
		// returns false, as it does after Cancel.
		setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
		// The TRANSFER_TO caption is a MessageFormat pattern, filled with the SLI caption as its
		// first argument.
		setTitle(java.text.MessageFormat.format(DataModel.getDefault()
				.getCaption("TRANSFER_TO"),
				DataModel.getDefault().getCaption("SLI")));
		{
			contentPanel = new JPanel();
			GridBagLayout jPanel1Layout = new GridBagLayout();
			// The 5-pixel rows and columns are gaps; content sits in the odd indexes (rows
			// 1,3,5,7,9 and columns 1,2,4,5), which the GridBagConstraints below must match.
			jPanel1Layout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
					5 };
			jPanel1Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
			contentPanel.setLayout(jPanel1Layout);
			contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
					"CONTENT"), TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, null, null));
			// The input grid sits at the top of the content pane and the button bar at the bottom.
			this.getContentPane().add(contentPanel, BorderLayout.NORTH);
			{
				delivWarehNumLabel = new JLabel();
				delivWarehNumLabel
						.setText(DataModel.getDefault().getLabel(
								"DELIV_WAREH.DELIV_WAREH_NUM"));
				contentPanel.add(delivWarehNumLabel,
						new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				delivWarehNumPanel = new JPanel();
				BorderLayout purchPanelLayout = new BorderLayout();
				delivWarehNumPanel.setLayout(purchPanelLayout);
				// Number panels and name fields in rows 1 to 5 have weightx 1.0, so extra width is
				// shared between columns 2 and 5 while the labels keep their preferred size.
				contentPanel.add(delivWarehNumPanel,
						new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
				{
					delivWarehNumField = new JdbTextField();
					delivWarehNumField.setColumns(8);
					delivWarehNumField.setDataSet(dataSet);
					delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
					delivWarehNumPanel.add(delivWarehNumField);
				}
				{
					delivWarehNumButton = new JdbButton();
					delivWarehNumButton.setDataSet(dataSet);
					delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
					delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
					delivWarehNumButton.setIcon(new ImageIcon(getClass()
							.getClassLoader()
							.getResource(
									"com/jalratro/workbench/resources/buttons/find.png")));
					// The find button sits at the east edge of the number panel and is bound to
					// the same column as the text field beside it.
					delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);
				}
			}
			{
				delivWarehNameLabel = new JLabel();
				delivWarehNameLabel
						.setText(DataModel.getDefault().getLabel(
								"DELIV_WAREH.DELIV_WAREH_NAME"));
				contentPanel.add(delivWarehNameLabel,
						new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				delivWarehNameField = new JdbTextField();
				delivWarehNameField.setDataSet(dataSet);
				delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
				// Name fields are read-only. Only a successful lookup in the number column's
				// change listener fills them.
				delivWarehNameField.setEditable(false);
				contentPanel.add(delivWarehNameField,
						new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
			}
			{
				vendeeNumLabel = new JLabel();
				// The vendee label alone gets a different color; the vendee number is the lookup
				// GenerateAction will not run without.
				vendeeNumLabel.setForeground(SystemColor.activeCaption);
				vendeeNumLabel.setText(DataModel.getDefault().getLabel(
						"VENDEE.VENDEE_NUM"));
				contentPanel.add(vendeeNumLabel,
						new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				vendeeNumPanel = new JPanel();
				BorderLayout jPanel7Layout = new BorderLayout();
				vendeeNumPanel.setLayout(jPanel7Layout);
				contentPanel.add(vendeeNumPanel,
						new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
				{
					vendeeNumField = new JdbTextField();
					vendeeNumField.setDataSet(dataSet);
					vendeeNumField.setColumnName("VENDEE_NUM");
					vendeeNumPanel.add(vendeeNumField, BorderLayout.CENTER);
				}
				{
					vendeeNumButton = new JdbButton();
					vendeeNumButton.setDataSet(dataSet);
					vendeeNumButton.setColumnName("VENDEE_NUM");
					vendeeNumButton.setMargin(new Insets(0, 0, 0, 0));
					vendeeNumButton.setIcon(new ImageIcon(PurchaseIntentTransferDialog.class
							.getClassLoader()
							.getResource(
									"com/jalratro/workbench/resources/buttons/find.png")));
					vendeeNumPanel.add(vendeeNumButton, BorderLayout.EAST);
				}
			}
			{
				vendeeNameLabel = new JLabel();
				vendeeNameLabel.setText(DataModel.getDefault().getLabel(
						"VENDEE.VENDEE_NAME"));
				contentPanel.add(vendeeNameLabel,
						new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				vendeeNameField = new JdbTextField();
				vendeeNameField.setEditable(false);
				vendeeNameField.setDataSet(dataSet);
				vendeeNameField.setColumnName("VENDEE_NAME");
				vendeeNameField.setColumns(16);
				contentPanel.add(vendeeNameField,
						new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
			}

			{
				rcvWarehNumLabel = new JLabel();
				rcvWarehNumLabel
						.setText(DataModel.getDefault().getLabel(
								"RCV_WAREH.RCV_WAREH_NUM"));
				contentPanel.add(rcvWarehNumLabel,
						new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				rcvWarehNumPanel = new JPanel();
				BorderLayout purchPanelLayout = new BorderLayout();
				rcvWarehNumPanel.setLayout(purchPanelLayout);
				contentPanel.add(rcvWarehNumPanel,
						new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
				{
					rcvWarehNumField = new JdbTextField();
					rcvWarehNumField.setDataSet(dataSet);
					rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
					rcvWarehNumPanel.add(rcvWarehNumField);
				}
				{
					rcvWarehNumButton = new JdbButton();
					rcvWarehNumButton.setDataSet(dataSet);
					rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
					rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
					rcvWarehNumButton.setIcon(new ImageIcon(PurchaseIntentTransferDialog.class
							.getClassLoader()
							.getResource(
									"com/jalratro/workbench/resources/buttons/find.png")));
					rcvWarehNumPanel.add(rcvWarehNumButton, BorderLayout.EAST);
				}
			}
			{
				rcvWarehNameLabel = new JLabel();
				rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
						"RCV_WAREH.RCV_WAREH_NAME"));
				contentPanel.add(rcvWarehNameLabel,
						new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				rcvWarehNameField = new JdbTextField();
				rcvWarehNameField.setDataSet(dataSet);
				rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
				rcvWarehNameField.setEditable(false);
				contentPanel.add(rcvWarehNameField,
						new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
			}
			{
				tranUnitNumLabel = new JLabel();
				tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
						"TRAN_UNIT.TRAN_UNIT_NUM"));
				contentPanel.add(tranUnitNumLabel,
						new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				tranUnitNumPanel = new JPanel();
				BorderLayout warehNumPanelLayout = new BorderLayout();
				tranUnitNumPanel.setLayout(warehNumPanelLayout);
				// This row's panel and name field have weightx 0.0, unlike the rows above, so they
				// take no share of extra width.
				contentPanel.add(tranUnitNumPanel,
						new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
				{
					tranUnitNumField = new JdbTextField();
					tranUnitNumPanel.add(tranUnitNumField);
					tranUnitNumField.setDataSet(dataSet);
					tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
				}
				{
					tranUnitNumButton = new JdbButton();
					tranUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
					tranUnitNumButton.setIcon(new ImageIcon(PurchaseIntentTransferDialog.class
							.getClassLoader()
							.getResource(
									"com/jalratro/workbench/resources/buttons/find.png")));
					tranUnitNumButton.setDataSet(dataSet);
					tranUnitNumButton.setColumnName("TRAN_UNIT_NUM");
					tranUnitNumPanel.add(tranUnitNumButton, BorderLayout.EAST);
				}
			}
			{
				tranUnitNameLabel = new JLabel();
				tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
						"TRAN_UNIT.TRAN_UNIT_NAME"));
				contentPanel.add(tranUnitNameLabel,
						new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				tranUnitNameField = new JdbTextField();
				tranUnitNameField.setEditable(false);
				tranUnitNameField.setDataSet(dataSet);
				tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
				contentPanel.add(tranUnitNameField,
						new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
			}
			{
				progressLabel = new JLabel();
				progressLabel.setText(DataModel.getDefault().getLabel(
						"PSC.PROGRESS"));
				contentPanel.add(progressLabel,
						new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
			}
			{
				progressComboBox = new JdbComboBox();
				// An eight-character prototype sizes the combo box without reading its items. The
				// items are not loaded yet when pack computes the layout in init.
				progressComboBox.setPrototypeDisplayValue(StringUtilities
						.stringOfChar('A', 8));
				progressComboBox.setDataSet(dataSet);
				progressComboBox.setColumnName("PROGRESS_DESC");
				contentPanel.add(progressComboBox,
						new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0,
										0, 0), 0, 0));
			}
			{
				// Placed in the last gap row with weighty 1.0, so it takes any extra height and
				// the input rows stay at the top.
				fillerPanel = new JPanel();
				contentPanel.add(fillerPanel,
						new GridBagConstraints(1, 10, 1, 1, 0.0, 1.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 0,
										0), 0, 0));
			}
			{
				buttonPanel = new JPanel();
				BorderLayout buttonPaneLayout = new BorderLayout();
				buttonPanel.setLayout(buttonPaneLayout);
				this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
				{
					// westPanel starts empty. windowOpened hands it to the worker's attachDesktop
					// call.
					westPanel = new JPanel();
					BorderLayout jPanel1Layout1 = new BorderLayout();
					westPanel.setLayout(jPanel1Layout1);
					buttonPanel.add(westPanel, BorderLayout.WEST);
				}
				{
					southPanel = new JPanel();
					GridBagLayout jPanel3Layout = new GridBagLayout();
					// Checkbox in column 1, a stretching spacer in column 2 that pushes the
					// buttons right, Generate in column 3 and Cancel in column 5, with 5-pixel
					// gaps around them.
					jPanel3Layout.rowHeights = new int[] { 5, 0, 5 };
					jPanel3Layout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5 };
					southPanel.setLayout(jPanel3Layout);
					buttonPanel.add(southPanel, BorderLayout.CENTER);
					{
						// Read only in Generate's success hook, to choose between opening the
						// generated document and showing a done message.
						displayAfterCheckBox = new JCheckBox();
						displayAfterCheckBox.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
						southPanel.add(displayAfterCheckBox,
								new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0, 0,
												0, 0), 0, 0));
					}
					{
						spacerPanel = new JPanel();
						southPanel.add(spacerPanel,
								new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0,
										GridBagConstraints.WEST,
										GridBagConstraints.BOTH, new Insets(0, 0,
												0, 0), 0, 0));
					}
					{
						generateButton = new JButton();
						// setAction takes the button text from the action's name, the GENERATE
						// caption.
						generateButton.setAction(generateAction);
						southPanel.add(generateButton,
								new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.EAST,
										GridBagConstraints.NONE, new Insets(0, 0,
												0, 0), 0, 0));
					}
					{
						cancelButton = new JButton();
						cancelButton.setAction(cancelAction);
						southPanel.add(cancelButton,
								new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.EAST,
										GridBagConstraints.NONE, new Insets(0, 0,
												0, 0), 0, 0));
					}
				}
			}
		}
	}

	/**
	 * Runs in the first-open hook with the array from loadInitData. It copies element 0 into
	 * progressDataSet, trims the codes and seeds the delivery warehouse number. Any exception
	 * reaches the hook, which shows it in a message.
	 */
	private void loadData(Object resultObject) throws Exception {
		Object[] results = (Object[]) resultObject;

		com.jalratro.workbench.clientdataset.DataSetHelper
				.loadFromRecordSet(progressDataSet, (RecordSet) results[0]);

		Vector<CodeValue> vc = new Vector<CodeValue>();

		// A blank entry added to this vector is never read in the shown code; the pick list takes
		// its choices from progressDataSet alone.
		vc.add(new CodeValue("", ""));
		// A key row holding only the CODE column, used below to locate a row by its code.
		DataRow dataLocateRow = new DataRow(progressDataSet, "CODE");

		// Keep only the CN and CK progress codes; CK needs the check privilege.
		for (int i = progressDataSet.rowCount() - 1; i >= 0; --i) {
			progressDataSet.goToRow(i);
			if (!progressDataSet.getString("CODE").equals("CN")
					&& !progressDataSet.getString("CODE").equals("CK")) {
				progressDataSet.deleteRow();
			}
		}

		// Must run after the loop above: it assumes a CK row is still there to locate and delete.
		// If the code set holds no CK row, locate finds nothing and deleteRow acts on whatever row
		// is current.
		if (!privileged) {
			dataLocateRow.setString("CODE", "CK");
			progressDataSet.locate(dataLocateRow, Locate.FIRST);
			progressDataSet.deleteRow();
		}
		// Completes any pending change so progressDataSet is settled before the pick list shows
		// it.
		progressDataSet.post();

		// Seeds the delivery warehouse from the caller's RCV_WAREH_NUM. Setting the column fires
		// its change listener, which looks the number up under vendeeId.
		this.dataSet.setString("DELIV_WAREH_NUM", this.delivWarehNum);
	}

	/**
	 * Runs on the worker thread. Element 0 of the returned array is the PSC_PROG code set that
	 * loadData expects; privilegeField is set here as a side effect.
	 */
	private Object loadInitData() throws Exception {
		RecordSet[] resultDataSets = { SysCodeHelper.getRecordSet("PSC_PROG") };

		privilegeField = SysParameterHelper
				.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

		return resultDataSets;
	}

	/**
	 * Sets the result to false and disposes, which ends the modal show in transfer.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			transferred = false;
			dispose();
		}
	}

	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
		}

		/**
		 * The checks run in order, so only the first missing field is reported and focused: the
		 * vendee number, then the progress code. When both pass, params is built from dataSet and
		 * the server call runs on wireWorker.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// The vendee is the only required lookup. The warehouses and the transport unit are
			// optional and go into params only when their ID is set.
			if (dataSet.isNull("VENDEE_NUM")) {
				JOptionPane.showMessageDialog(PurchaseIntentTransferDialog.this,
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"VENDEE.VENDEE_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				vendeeNumField.requestFocusInWindow();
			} else if (dataSet.isNull("PROGRESS")) {
				JOptionPane.showMessageDialog(PurchaseIntentTransferDialog.this,
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("PSI.PROGRESS")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				progressComboBox.requestFocusInWindow();
			} else {
				// Keys match the dataset column names. The map is final so the worker's anonymous
				// class can capture it.
				final HashMap<String, Object> params = new HashMap<String, Object>();
				if (!dataSet.isNull("DELIV_WAREH_ID")) {
					params.put("DELIV_WAREH_ID", dataSet.getBigDecimal("DELIV_WAREH_ID"));
				}
				// This ID is always present here, since the vendee listener sets it whenever
				// VENDEE_NUM passes validation.
				params.put("VENDEE_ID", dataSet.getBigDecimal("VENDEE_ID"));
				if (!dataSet.isNull("RCV_WAREH_ID")) {
					params.put("RCV_WAREH_ID", dataSet.getBigDecimal("RCV_WAREH_ID"));
				}
				if (!dataSet.isNull("TRAN_UNIT_ID")) {
					params.put("TRAN_UNIT_ID", dataSet.getBigDecimal("TRAN_UNIT_ID"));
				}
				// PROGRESS holds the code chosen through the pick list, which after loadData's
				// trimming can only be CN or CK.
				params.put("PROGRESS", dataSet.getString("PROGRESS"));

				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						// A new stub is made for each run, on the worker thread, from the current
						// consumer session.
						PurchaseIntent purchaseIntent = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(PurchaseIntent.class);
						VariantHolder returnObjectVH = new VariantHolder();
						VariantHolder msgHolder = new VariantHolder();

						// A false status carries its reason in msgHolder; it is rethrown so the
						// worker reports it as a failure, and the success hook never runs.
						boolean status = purchaseIntent.generateSli(selectedObjects,
								params, returnObjectVH, msgHolder);

						if (!status) {
							throw new RemoteException((String) msgHolder.value);
						}

						// This value reaches the hook below as resultObject.
						return returnObjectVH.value;
					}
				});
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object resultObject) {
						// The hook is cleared before doing anything else so the shared wireWorker
						// does not run this success handling on any later job.
						wireWorker.setHook(null);
						// Set before the dialog is disposed, so the modal call in transfer returns
						// true.
						transferred = true;
						if (displayAfterCheckBox.isSelected()) {
							// The returned value is the key of the generated document, used to
							// open it.
							DocHelper.showByKey(PurchaseIntentTransferDialog.this, "SLI", resultObject);
						} else {
							JOptionPane.showMessageDialog(PurchaseIntentTransferDialog.this,
									DataModel.getDefault().getSentence("MSG_DONE"),
									getTitle(), JOptionPane.INFORMATION_MESSAGE);
						}
						// Disposing ends the modal show, whichever message branch ran.
						dispose();
					}
				});
				wireWorker.start();
			}
		}
	}

	/**
	 * Checks a transport unit number against the server and fills TRAN_UNIT_ID and TRAN_UNIT_NAME.
	 * Example: the picker returns a record with UNIT_NUM U7; validate then finds tranUnitRecord
	 * holding the same number, skips the lookup, copies its ID and name and clears the record. A
	 * number typed by hand finds tranUnitRecord null and calls SysUnitHelper.get.
	 */
	private class MasterDataSetTranUnitNumColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column, com.borland.dx.dataset.Variant newValue) {
			// An empty number clears the column and its ID and name, leaving the unit optional.
			if (newValue.getString().length() == 0) {
				// Storing null instead of an empty string makes a blank entry count as missing for
				// isNull checks.
				newValue.setNull(1);
				dataSet.setAssignedNull("TRAN_UNIT_ID");
				dataSet.setAssignedNull("TRAN_UNIT_NAME");
			} else {
				// Skips the server lookup when the pick dialog has just stored a record with this
				// same number.
				if ((tranUnitRecord == null)
						|| (!tranUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString()))) {
					VariantHolder recordSetHolder = new VariantHolder();
					VariantHolder infoVH = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					try {
						// The lookup is scoped by the OWNER_ID environment value and type VE. On
						// success the holder's record set supplies record 0; on failure infoVH
						// carries the message.
						if (SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID"), newValue.toString(), "VE",
								true, PurchaseIntentTransferDialog.this,
								recordSetHolder, infoVH)) {
							tranUnitRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
							// Replaces the typed text with the number as the server stores it.
							newValue.setString(tranUnitRecord.getField(
									"UNIT_NUM").getString());
						} else {
							// Any failure, including one thrown by the helper itself, is rewrapped
							// below as a DataAwareException, so validate rejects the new value.
							throw new Exception((String) infoVH.value);
						}
					} catch (Exception e) {
						// The error is tied to this column and field so the data-aware UI can show
						// it and return focus there.
						throw new DataAwareException(1004, e.getMessage(), column, tranUnitNumField);
					}
				}

				// Also reached straight after a pick, using the stored record; either path leaves
				// tranUnitRecord set at this point.
				dataSet.setBigDecimal("TRAN_UNIT_ID",
						tranUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("TRAN_UNIT_NAME", tranUnitRecord
						.getField("UNIT_NAME").getString());
				// Cleared after use so the next edit by typing does a fresh lookup instead of
				// reusing a stale pick.
				tranUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the owner unit picker for type VE under OWNER_ID. A cancelled picker gives null, and
	 * no value is handed back to the column.
	 */
	private class MasterDataSetTranUnitNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					PurchaseIntentTransferDialog.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "VE",
					null, false, true)) != null) {
				// Saved so the change listener fired by the returned value can use this record
				// without a second lookup.
				tranUnitRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(tranUnitRecord.getField("UNIT_NUM").getString());

				return variant;
			} else
				return null;
		}
	}

	/**
	 * Receiving warehouse lookup with the same flow as the transport unit listener, but scoped by
	 * the VENDEE_ID column and type WH.
	 */
	private class MasterDataSetVdeWarehNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant newValue) throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// Receiving warehouses are looked up under the vendee chosen in this dialog, so
				// the vendee must be set first; a null or zero ID is rejected.
				BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
				if (vendeeId == null || vendeeId.intValue() == 0) {
					// Before rejecting, the old warehouse ID and name are cleared and focus moves
					// to the vendee number field.
					dataSet.setAssignedNull("RCV_WAREH_ID");
					dataSet.setAssignedNull("RCV_WAREH_NAME");
					vendeeNumField.requestFocusInWindow();
					throw new Exception(java.text.MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")));
				}
				if ((rcvWarehRecord == null)
						|| (!rcvWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString()))) {
					VariantHolder recordSetHolder = new VariantHolder();
					VariantHolder infoVH = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					try {
						if (SysUnitHelper.get(vendeeId, newValue.toString(),
								"WH", true, PurchaseIntentTransferDialog.this,
								recordSetHolder, infoVH)) {
							rcvWarehRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
							newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
						} else {
							throw new Exception((String) infoVH.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, rcvWarehNumField);
					}
				}

				dataSet.setBigDecimal("RCV_WAREH_ID",
						rcvWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());
				rcvWarehRecord = null;
			}
		}
	}

	/**
	 * Opens the warehouse picker under the vendee from the VENDEE_ID column. With no vendee it
	 * clears the warehouse fields, shows the required-field message and returns null instead.
	 */
	private class MasterDataSetVdeWarehNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {

			BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");

			// The pick list is limited to warehouses of the chosen vendee whose WAREH_OF_RCV_MODE
			// is PURC or CDPU.
			if (vendeeId != null && vendeeId.intValue() != 0) {
				RecordSet recordSet;

				if ((recordSet = SysOwnerUnitSelectDialog.select(
						PurchaseIntentTransferDialog.this, vendeeId, "WH",
						"WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true, null)) != null) {
					// Kept for the change listener that runs when the returned number is applied.
					rcvWarehRecord = recordSet.getRecord(0);

					Variant variant = new Variant(Variant.STRING);

					variant.setString(rcvWarehRecord.getField("UNIT_NUM").getString());

					return variant;
				} else
					return null;
			} else {
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
				JOptionPane.showMessageDialog(PurchaseIntentTransferDialog.this,
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				vendeeNumField.requestFocusInWindow();
				return null;

			}
		}
	}

	/**
	 * Fills DELIV_WAREH_ID and DELIV_WAREH_NAME from a typed or picked number, in the same pattern
	 * as the transport unit listener. loadData's seeding of DELIV_WAREH_NUM also goes through this
	 * listener.
	 */
	private class MasterDataSetVdrWarehNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant newValue) throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				if ((delivWarehRecord == null)
						|| (!delivWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString()))) {
					VariantHolder recordSetHolder = new VariantHolder();
					VariantHolder infoVH = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					try {
						// Unlike the receiving warehouse, this looks up under the vendeeId passed
						// in by the caller, not the vendee picked in this dialog.
						if (SysUnitHelper.get(vendeeId, newValue.getString(),
								"WH", true, PurchaseIntentTransferDialog.this,
								recordSetHolder, infoVH)) {
							delivWarehRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
							newValue.setString(delivWarehRecord.getField("UNIT_NUM").getString());
						} else {
							throw new Exception((String) infoVH.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, delivWarehNumField);
					}
				}

				dataSet.setBigDecimal("DELIV_WAREH_ID",
						delivWarehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField("UNIT_NAME").getString());
				delivWarehRecord = null;
			}
		}
	}

	/**
	 * The picked record reaches the change listener through delivWarehRecord, which lets it skip a
	 * second lookup.
	 */
	private class MasterDataSetVdrWarehNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {

			// Uses the caller's vendeeId; without one no delivery warehouse can be picked.
			if (vendeeId == null || vendeeId.intValue() == 0) {
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
				JOptionPane.showMessageDialog(PurchaseIntentTransferDialog.this,
						java.text.MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("VENDER.VENDER_NUM")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				return null;
			} else {
				RecordSet recordSet;

				// Limited to warehouses whose WAREH_OF_DELIV_MODE is SELL or CMSL.
				if ((recordSet = SysOwnerUnitSelectDialog.select(
						PurchaseIntentTransferDialog.this, vendeeId, "WH",
						"WAREH_OF_DELIV_MODE", "SELL;CMSL", null, false, true, null)) != null) {
					// Kept so the validate call fired by the returned number reuses this record.
					delivWarehRecord = recordSet.getRecord(0);

					Variant variant = new Variant(Variant.STRING);

					variant.setString(delivWarehRecord.getField("UNIT_NUM")
							.getString());

					return variant;
				} else
					return null;
			}
		}
	}

	/**
	 * Vendee lookup under OWNER_ID with type VE. Every accepted value clears the receiving
	 * warehouse, and the receiving listener needs VENDEE_ID, so the vendee has to be chosen before
	 * the receiving warehouse.
	 */
	private class MasterDataSetVenderNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant newValue) {
			// Clearing the vendee also clears the receiving warehouse, which belongs to it.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				if ((vendeeRecord == null)
						|| (!vendeeRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString()))) {
					VariantHolder recordSetHolder = new VariantHolder();
					VariantHolder infoVH = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					try {
						if (SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID"), newValue.toString(), "VE",
								true, PurchaseIntentTransferDialog.this,
								recordSetHolder, infoVH)) {
							vendeeRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
							newValue.setString(vendeeRecord.getField("UNIT_NUM").getString());
						} else {
							throw new Exception((String) infoVH.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column, vendeeNumField);
					}
				}

				dataSet.setBigDecimal("VENDEE_ID",
						vendeeRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("VENDEE_NAME", vendeeRecord.getField("UNIT_NAME").getString());
				// Any change of vendee drops the receiving warehouse chosen before, since it was
				// looked up under the old vendee.
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
				vendeeRecord = null;
			}
		}
	}

	private class MasterDataSetVenderNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet recordSet;
			String operation = null;
			// When the privilege parameter is WAREHOUSE, no operation is passed and the vendee
			// choice is not filtered by an operation.
			if (!privilegeField.equals("WAREHOUSE")) {
				// isEditingNewRow chooses PURCHASE_INTENT_ADD for a row being inserted and
				// PURCHASE_INTENT_MODIFY otherwise.
				operation = dataSet.isEditingNewRow() ? "PURCHASE_INTENT_ADD"
						: "PURCHASE_INTENT_MODIFY";
			}
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					PurchaseIntentTransferDialog.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "VE",
					null, false, true, operation)) != null) {
				// Kept for the change listener, which then skips its lookup and copies this
				// record's ID and name.
				vendeeRecord = recordSet.getRecord(0);

				Variant resultVariant = new Variant(Variant.STRING);

				resultVariant.setString(recordSet.getRecord(0).getField("UNIT_NUM")
						.getString());

				return resultVariant;
			} else
				return null;
		}
	}

	/**
	 * Starts the background load when the window first opens.
	 */
	private class ThisWindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			if (!firstOpen)
				return;

			// Runs once, on the first open: loads the progress codes and the purchase data
			// privilege field, and checks the privilege off the UI thread; the hook then fills the
			// dialog from the result.
			wireWorker.attachDesktop(getTitle(),
					3,
					westPanel,
					new Component[] { contentPanel,
							buttonPanel });
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object resultObject) {
					// Cleared in the hook, not in windowOpened, so a later open that fires before
					// the first load finishes still returns early and does not start a second
					// load.
					firstOpen = false;

					try {
						// The result must be the RecordSet array that loadInitData returns;
						// loadData reads element 0 as the progress code set.
						loadData(resultObject);
					} catch (Exception exception) {
						// A load failure is shown, but firstOpen is already false, so a later
						// windowOpened does not retry the load.
						JOptionPane.showMessageDialog(PurchaseIntentTransferDialog.this,
								ExceptionFormat.format(exception), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			// checkPrivileges runs after loadInitData and before the result is returned, so
			// privileged is settled when the hook calls loadData.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object resultObject = loadInitData();

					checkPrivileges();

					return resultObject;
				}
			});
			wireWorker.start();
		}
	}
}
