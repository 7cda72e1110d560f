/*
 * Collects a vender, two warehouses, a transport unit, a progress code and optional attribute
 * codes in a modal dialog, then asks the SalesContract remote service to generate a PUC document
 * from the given source keys. The static transfer method builds the dialog under the nearest owner
 * window, stores the caller's keys and map values, and blocks until the dialog closes, returning
 * whether generation succeeded. When the window first opens, a shared worker runs fetchInitialData
 * and checkPrivileges, and its hook hands the result to applyResult, which fills the pick lists,
 * adds the attribute columns and combos, and seeds the warehouse number. All input lives in the
 * single row of masterDataSet, whose column listeners turn typed or picked numbers into hidden id
 * and name columns; GenerateAction reads those columns into the parameter map for the remote call.
 */
package com.jalratro.crosslink.sales.order.client;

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
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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

/**
 * Sell contract transfer dialog
 * 
 */
public class SalesContractTransferDialog extends JDialog {
	/**
	 * Grid-bag panel holding every input row. applyResult adds the attribute labels and combos to
	 * it later, and windowOpened hands it, together with southPanel, to the worker.
	 */
	private JPanel contentPanel;
	private JLabel vdeWarehNumLabel;
	private JPanel vdeWarehNumPanel;
	private JdbTextField vdeWarehNumField;
	private JdbButton vdeWarehNumButton;
	private JLabel vdeWarehNameLabel;
	private JdbTextField vdeWarehNameField;
	protected JdbButton venderNumButton;
	protected JPanel venderNumPanel;
	protected JdbTextField venderNameField;
	protected JLabel venderNameLabel;
	/**
	 * Receives focus whenever a missing vender blocks generation or blocks entry of a vendor
	 * warehouse.
	 */
	protected JdbTextField venderNumField;
	protected JLabel venderNumLabel;
	private JdbTextField vdrWarehNameField;
	private JLabel vdrWarehNameLabel;
	private JPanel southSpacerPanel;
	private JPanel buttonSpacerPanel;
	private JdbButton vdrWarehNumButton;
	private JdbTextField vdrWarehNumField;
	private JPanel vdrWarehNumPanel;
	private JLabel vdrWarehNumLabel;
	private JdbButton tranUnitNumButton;
	private JPanel tranUnitNumPanel;
	private JLabel tranUnitNumLabel;
	private JdbTextField tranUnitNumField;
	private JdbTextField tranUnitNameField;
	private JLabel tranUnitNameLabel;
	private JLabel progressLabel;
	private JdbComboBox progressBox;
	private JPanel southPanel;
	private JPanel southWestPanel;
	private JPanel southCenterPanel;
	/**
	 * When selected, a successful generation opens the new document by its returned key instead of
	 * showing the done message.
	 */
	private JCheckBox displayAfterGeneratedBox;
	private JButton generateButton;
	private JButton cancelButton;
	/**
	 * The four attribute labels and combos are created unplaced in initComponents; applyResult
	 * places and binds only those named in PSC_ATTRIBUTES.
	 */
	private JLabel slcAttr1Label;
	private JdbComboBox slcAttr1Box;
	private JLabel slcAttr2Label;
	private JdbComboBox slcAttr2Box;
	private JLabel pucAttr1Label;
	private JdbComboBox pucAttr1Box;
	private JLabel pucAttr2Label;
	private JdbComboBox pucAttr2Box;

	/**
	 * Single editing row behind every bound control. Hidden id and code columns sit beside the
	 * visible number, name and description columns, and GenerateAction reads only from this set.
	 */
	private StorageDataSet masterDataSet;
	/**
	 * Progress codes from PSC_PROG, cut down by applyResult to CN and CK, or to CN alone without
	 * privilege; this set feeds the PROGRESS_DESC pick list.
	 */
	private StorageDataSet progressDataSet;
	/**
	 * Pick-list sources for the attribute codes. For each SLC attribute only one of its two sets
	 * is filled: the plain set or the ByVender set, depending on the matching UnitIdp flag.
	 */
	private StorageDataSet slcAttr1DataSet;
	private StorageDataSet slcAttr2DataSet;
	private StorageDataSet pucAttr1DataSet;
	private StorageDataSet pucAttr2DataSet;
	/**
	 * Refilled by reloadVenderSets with the codes of the current vender whenever the vender column
	 * changes.
	 */
	private StorageDataSet slcAttr1ByVenderDataSet;
	private StorageDataSet slcAttr2ByVenderDataSet;

	/**
	 * Result of validating PURCHASE_CONTRACT_CHECK. While it is false, applyResult removes CK from
	 * the progress choices.
	 */
	private boolean privileged = false;

	/**
	 * Keys given to transfer; they are forwarded unchanged to generatePuc.
	 */
	private Object[] sourceKeys = null;

	/**
	 * One worker serves both the initial load and generation. Each use replaces the worker's job
	 * and hook before calling start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Cleared by the load hook, so a later windowOpened event does not start the load again.
	 */
	private boolean firstOpen = true;
	/**
	 * Value of SALES_DATA_PRIVILEGE_FIELD, read by fetchInitialData. It decides which privilege
	 * name, if any, the vender and vde warehouse pickers receive, and it stays empty until the
	 * load has run.
	 */
	private String privilegeFieldName = "";
	/**
	 * Each record field caches the unit chosen in a picker, so the next validate of that column
	 * can skip a server lookup. validate clears the field after copying the id and name.
	 */
	private Record tranUnitRecord;
	private Record venderRecord = null;
	private Record vdeWarehRecord = null;
	private Record vdrWarehRecord = null;
	private CancelAction cancelAction = new CancelAction();
	private GenerateAction generateAction = new GenerateAction();
	/**
	 * Returned by transfer. Only the generation hook sets it true, so cancelling, closing the
	 * window or a failed call all leave it false.
	 */
	private boolean done = false;

	/**
	 * Semicolon-separated attribute names from PSC_ATTRIBUTES. Only PUC_ATTR_1, PUC_ATTR_2,
	 * SLC_ATTR_1 and SLC_ATTR_2 get pick lists and combos; an empty or null value means no
	 * attribute controls at all.
	 */
	private String pscAttributes = "";
	/**
	 * Each flag is copied from the UNIT_IDP field of the matching SLC code type. True means that
	 * attribute's codes are loaded per vender into its ByVender set and cleared whenever the
	 * vender changes.
	 */
	private boolean slcAttr1UnitIdp = false;
	private boolean slcAttr2UnitIdp = false;
	/**
	 * Vender whose codes reloadVenderSets last loaded; it starts as Global.UNKNOWN_ID.
	 */
	private BigDecimal loadedVenderId = Global.UNKNOWN_ID;

	/**
	 * Owner id taken from the consumer environment when the dialog is built; it is the owner for
	 * the PUC attribute code lists.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");// 业主机构

	/**
	 * Vender id from the caller's map. It is the owner for the vde warehouse lookup and picker,
	 * and it does not follow the VENDER_ID column the user edits.
	 */
	private BigDecimal venderId = null;

	/**
	 * Warehouse number from the caller's VDR_WAREH_NUM entry. applyResult writes it into the
	 * VDE_WAREH_NUM column, not into the vendor warehouse column.
	 */
	private String vdrWarehNum = "";

	/**
	 * Opens the dialog for the given source keys and returns only after the modal dialog is
	 * disposed; the result is true only after a successful generation. The map supplies
	 * VDR_WAREH_NUM and VENDER_ID and must not be null. parentDialog must not be null either,
	 * because a component that is neither a Dialog nor a Frame is walked upward through getParent.
	 */
	public static boolean transfer(Component parentDialog,
			Object[] purchaseContractKeys, HashMap<String, Object> map) {
		SalesContractTransferDialog transferDialog;
		if (parentDialog instanceof Dialog) {
			transferDialog = new SalesContractTransferDialog((Dialog) parentDialog);
		} else if (parentDialog instanceof Frame) {
			transferDialog = new SalesContractTransferDialog((Frame) parentDialog);
		} else {
			Container container;

			// Climbs the containment chain to the nearest Dialog or Frame so the dialog gets a
			// window owner; for example, a button inside a frame's panel yields the frame. If no
			// such ancestor exists, the dialog is created without an owner.
			for (container = parentDialog.getParent(); (container != null)
					&& !((container instanceof Dialog) || (container instanceof Frame));
			) {
				container = container.getParent();
			}
			if (container != null) {
				if (container instanceof Dialog) {
					transferDialog = new SalesContractTransferDialog((Dialog) container);
				} else {
					transferDialog = new SalesContractTransferDialog((Frame) container);
				}
			} else {
				transferDialog = new SalesContractTransferDialog();
			}
		}

		// These fields must be set before setVisible. The window-open load and applyResult read
		// them, and setVisible does not return until the dialog is gone.
		transferDialog.sourceKeys = purchaseContractKeys;
		transferDialog.vdrWarehNum = (String) map.get("VDR_WAREH_NUM");
		transferDialog.venderId = (BigDecimal) map.get("VENDER_ID");

		// Show the modal dialog
		transferDialog.setLocationRelativeTo(parentDialog);
		// Blocks here until CancelAction, the generation hook or the close box disposes the
		// dialog.
		transferDialog.setVisible(true);

		// Return the done value
		return transferDialog.done;
	}

	/**
	 * The three constructors differ only in the owner passed to JDialog; all of them end in
	 * initialize.
	 */
	public SalesContractTransferDialog() {
		super();
		this.initialize();
	}

	public SalesContractTransferDialog(Dialog owner) {
		super(owner);
		this.initialize();
	}

	public SalesContractTransferDialog(Frame owner) {
		super(owner);
		this.initialize();
	}

	/**
	 * Runs inside the load worker after fetchInitialData, so privileged is already set when the
	 * hook calls applyResult. The text left in the reason holder is not used.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder reason = new VariantHolder();

		this.privileged = SysUserPaHelper.validate(null,
				"PURCHASE_CONTRACT_CHECK", Global.UNKNOWN_ID, reason);
	}

	/**
	 * Builds the components, then pack replaces the fixed 508x384 bounds with the preferred size.
	 * An exception from initComponents is only printed, and construction continues with pack.
	 */
	private void initialize() {
		try {
			this.setBounds(0, 0, 508, 384);
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();

		HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());

		// Making generateButton the default button lets Enter run GenerateAction.
		this.getRootPane().setDefaultButton(this.generateButton);
	}

	/**
	 * Defines and opens the master columns and lays out the fixed rows. Attribute rows are added
	 * later by applyResult, once PSC_ATTRIBUTES is known.
	 */
	private void initComponents() throws Exception {
		this.masterDataSet = new StorageDataSet();
		this.progressDataSet = new StorageDataSet();
		this.pucAttr1DataSet = new StorageDataSet();
		this.pucAttr2DataSet = new StorageDataSet();
		this.slcAttr1ByVenderDataSet = new StorageDataSet();
		this.slcAttr2ByVenderDataSet = new StorageDataSet();
		this.slcAttr1DataSet = new StorageDataSet();
		this.slcAttr2DataSet = new StorageDataSet();

		// The hidden PSC.* columns hold the ids and codes sent to the server, and the visible
		// number columns carry the listeners that fill them. Controls and listeners refer to each
		// column by the part of its model after the dot, for example VDE_WAREH_ID.
		Column column = new Column();
		column.setVisible(0);
		column.setModel("PSC.VDE_WAREH_ID");

		Column column1 = new Column();
		column1.addColumnChangeListener(this.new MasterDataSetVdeWarehNumColumnChangeListener());
		column1.addColumnCustomEditListener(this.new MasterDataSetVdeWarehNumColumnCustomEditListener());
		// Custom editing routes to MasterDataSetVdeWarehNumColumnCustomEditListener, which opens a
		// unit picker; the change listener then resolves the chosen number.
		column1.setCustomEditable(true);
		column1.setModel("VDE_WAREH.VDE_WAREH_NUM");

		Column column2 = new Column();
		column2.setModel("VDE_WAREH.VDE_WAREH_NAME");

		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("PSC.VENDER_ID");

		Column column4 = new Column();
		column4.setCustomEditable(true);
		column4.setModel("VENDER.VENDER_CODE");

		Column column5 = new Column();
		column5.setCustomEditable(true);
		column5.setModel("VENDER.VENDER_NUM");
		column5.addColumnCustomEditListener(this.new MasterDataSetVenderNumColumnCustomEditListener());
		column5.addColumnChangeListener(this.new MasterDataSetVenderNumColumnChangeListener());

		Column column6 = new Column();
		column6.setModel("VENDER.VENDER_NAME");

		Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("PSC.VDR_WAREH_ID");

		Column column8 = new Column();
		column8.addColumnChangeListener(this.new MasterDataSetVdrWarehNumColumnChangeListener());
		column8.addColumnCustomEditListener(this.new MasterDataSetVdrWarehNumColumnCustomEditListener());
		column8.setCustomEditable(true);
		column8.setModel("VDR_WAREH.VDR_WAREH_NUM");

		Column column9 = new Column();
		column9.setModel("VDR_WAREH.VDR_WAREH_NAME");

		Column column10 = new Column();
		column10.setModel("PSC.TRAN_UNIT_ID");

		Column column11 = new Column();
		column11.addColumnChangeListener(this.new MasterDataSetTranUnitNumColumnChangeListener());
		column11.addColumnCustomEditListener(this.new MasterDataSetTranUnitNumColumnCustomEditListener());
		column11.setCustomEditable(true);
		column11.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

		Column column12 = new Column();
		column12.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

		Column column13 = new Column();
		column13.setVisible(0);
		column13.setModel("PSC.PROGRESS");

		Column column14 = new Column();
		// The combo shows DESCRIPTION from progressDataSet and writes the chosen row's CODE into
		// PROGRESS, which GenerateAction requires.
		column14.setPickList(new PickListDescriptor(this.progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		column14.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		// applyResult later adds the attribute columns to this set after it has been opened here.
		this.masterDataSet
				.setColumns(new Column[] { column, column1, column2, column3,
						column5, column6, column7, column8, column9, column10,
						column11, column12, column13, column14 });
		this.masterDataSet.open();
		this.setName("SalesContractTransferDialog");
		// Modality is what makes setVisible in transfer wait for the dialog to close.
		this.setModal(true);
		this.getContentPane().setLayout(new BorderLayout());
		this.addWindowListener(new ThisWindowListener());
		// Closing through the window frame disposes the dialog without touching done, so transfer
		// returns false.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setResizable(true);
		// The title is the TRANSFER_TO caption with the PUC caption substituted into its
		// placeholder.
		this.setTitle(
				MessageFormat.format(
						DataModel.getDefault().getCaption("TRANSFER_TO"),
						DataModel.getDefault().getCaption("PUC")));
		this.contentPanel = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Odd rows and columns hold components, and the 5-pixel entries at even indexes are gaps.
		// applyResult fills rows 9 and 11 with attribute combos, row 13 holds progress, and row 14
		// holds the vertical spacer.
		gridBagLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 0,
				0, 0, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.contentPanel.setLayout(gridBagLayout);
		this.contentPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("CONTENT"),
				TitledBorder.LEFT,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.getContentPane().add(this.contentPanel, BorderLayout.NORTH);

		// Warehouse info
		this.vdeWarehNumLabel = new JLabel();
		this.vdeWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"VDE_WAREH.VDE_WAREH_NUM"));
		this.contentPanel
				.add(this.vdeWarehNumLabel, new GridBagConstraints(1, 1, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Each number field shares a BorderLayout panel with its find button, which keeps the
		// button at the panel's right edge.
		this.vdeWarehNumPanel = new JPanel();
		this.vdeWarehNumPanel.setLayout(new BorderLayout());
		this.contentPanel.add(this.vdeWarehNumPanel, new GridBagConstraints(2,
				1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.vdeWarehNumField = new JdbTextField();
		this.vdeWarehNumField.setColumns(8);
		this.vdeWarehNumField.setDataSet(this.masterDataSet);
		this.vdeWarehNumField.setColumnName("VDE_WAREH_NUM");
		this.vdeWarehNumPanel.add(this.vdeWarehNumField);

		this.vdeWarehNumButton = new JdbButton();
		this.vdeWarehNumButton.setDataSet(this.masterDataSet);
		this.vdeWarehNumButton.setColumnName("VDE_WAREH_NUM");
		this.vdeWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.vdeWarehNumButton
				.setIcon(new ImageIcon(this.getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		this.vdeWarehNumPanel.add(this.vdeWarehNumButton, BorderLayout.EAST);

		this.vdeWarehNameLabel = new JLabel();
		this.vdeWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"VDE_WAREH.VDE_WAREH_NAME"));
		this.contentPanel
				.add(this.vdeWarehNameLabel, new GridBagConstraints(4, 1, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.vdeWarehNameField = new JdbTextField();
		this.vdeWarehNameField.setDataSet(this.masterDataSet);
		this.vdeWarehNameField.setColumnName("VDE_WAREH_NAME");
		this.vdeWarehNameField.setEditable(false);
		this.contentPanel.add(this.vdeWarehNameField,
				new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// Vender
		this.venderNumLabel = new JLabel();
		// The vender is one of the two inputs GenerateAction requires, and its label alone is
		// drawn in the activeCaption colour.
		this.venderNumLabel.setForeground(SystemColor.activeCaption);
		this.venderNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NUM"));
		this.contentPanel
				.add(this.venderNumLabel, new GridBagConstraints(1, 3, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.venderNumPanel = new JPanel();
		this.venderNumPanel.setLayout(new BorderLayout());
		this.contentPanel.add(this.venderNumPanel, new GridBagConstraints(2, 3,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.venderNumField = new JdbTextField();
		this.venderNumField.setDataSet(this.masterDataSet);
		this.venderNumField.setColumnName("VENDER_NUM");
		this.venderNumPanel.add(this.venderNumField, BorderLayout.CENTER);

		this.venderNumButton = new JdbButton();
		this.venderNumButton.setDataSet(this.masterDataSet);
		this.venderNumButton.setColumnName("VENDER_NUM");
		this.venderNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.venderNumButton
				.setIcon(new ImageIcon(SalesContractTransferDialog.class.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		this.venderNumPanel.add(this.venderNumButton, BorderLayout.EAST);

		this.venderNameLabel = new JLabel();
		this.venderNameLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NAME"));
		this.contentPanel
				.add(this.venderNameLabel, new GridBagConstraints(4, 3, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.venderNameField = new JdbTextField();
		this.venderNameField.setEditable(false);
		this.venderNameField.setDataSet(this.masterDataSet);
		this.venderNameField.setColumnName("VENDER_NAME");
		this.venderNameField.setColumns(16);
		this.contentPanel.add(this.venderNameField,
				new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// Vendor warehouse
		this.vdrWarehNumLabel = new JLabel();
		this.vdrWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"VDR_WAREH.VDR_WAREH_NUM"));
		this.contentPanel
				.add(this.vdrWarehNumLabel, new GridBagConstraints(1, 5, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.vdrWarehNumPanel = new JPanel();
		this.vdrWarehNumPanel.setLayout(new BorderLayout());
		this.contentPanel.add(this.vdrWarehNumPanel, new GridBagConstraints(2,
				5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.vdrWarehNumField = new JdbTextField();
		this.vdrWarehNumField.setDataSet(this.masterDataSet);
		this.vdrWarehNumField.setColumnName("VDR_WAREH_NUM");
		this.vdrWarehNumPanel.add(this.vdrWarehNumField);

		this.vdrWarehNumButton = new JdbButton();
		this.vdrWarehNumButton.setDataSet(this.masterDataSet);
		this.vdrWarehNumButton.setColumnName("VDR_WAREH_NUM");
		this.vdrWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.vdrWarehNumButton
				.setIcon(new ImageIcon(SalesContractTransferDialog.class.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		this.vdrWarehNumPanel.add(this.vdrWarehNumButton, BorderLayout.EAST);

		this.vdrWarehNameLabel = new JLabel();
		this.vdrWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"VDR_WAREH.VDR_WAREH_NAME"));
		this.contentPanel
				.add(this.vdrWarehNameLabel, new GridBagConstraints(4, 5, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.vdrWarehNameField = new JdbTextField();
		this.vdrWarehNameField.setDataSet(this.masterDataSet);
		this.vdrWarehNameField.setColumnName("VDR_WAREH_NAME");
		this.vdrWarehNameField.setEditable(false);
		this.contentPanel.add(this.vdrWarehNameField,
				new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// Transport
		this.tranUnitNumLabel = new JLabel();
		this.tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"TRAN_UNIT.TRAN_UNIT_NUM"));
		this.contentPanel
				.add(this.tranUnitNumLabel, new GridBagConstraints(1, 7, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.tranUnitNumPanel = new JPanel();
		this.tranUnitNumPanel.setLayout(new BorderLayout());
		this.contentPanel.add(this.tranUnitNumPanel, new GridBagConstraints(2,
				7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.tranUnitNumField = new JdbTextField();
		this.tranUnitNumPanel.add(this.tranUnitNumField);
		this.tranUnitNumField.setDataSet(this.masterDataSet);
		this.tranUnitNumField.setColumnName("TRAN_UNIT_NUM");

		this.tranUnitNumButton = new JdbButton();
		this.tranUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.tranUnitNumButton
				.setIcon(new ImageIcon(SalesContractTransferDialog.class.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		this.tranUnitNumButton.setDataSet(this.masterDataSet);
		this.tranUnitNumButton.setColumnName("TRAN_UNIT_NUM");
		this.tranUnitNumPanel.add(this.tranUnitNumButton, BorderLayout.EAST);

		this.tranUnitNameLabel = new JLabel();
		this.tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"TRAN_UNIT.TRAN_UNIT_NAME"));
		this.contentPanel
				.add(this.tranUnitNameLabel, new GridBagConstraints(4, 7, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.tranUnitNameField = new JdbTextField();
		this.tranUnitNameField.setEditable(false);
		this.tranUnitNameField.setDataSet(this.masterDataSet);
		this.tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
		this.contentPanel.add(this.tranUnitNameField,
				new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// All codes
		this.pucAttr1Label = new JLabel();
		this.pucAttr1Label.setText(DataModel.getDefault().getLabel(
				"PSC.PUC_ATTR_1"));

		this.pucAttr1Box = new JdbComboBox();

		this.pucAttr2Label = new JLabel();
		this.pucAttr2Label.setText(DataModel.getDefault().getLabel(
				"PSC.PUC_ATTR_2"));

		this.pucAttr2Box = new JdbComboBox();

		this.slcAttr1Label = new JLabel();
		this.slcAttr1Label.setText(DataModel.getDefault().getLabel(
				"PSC.SLC_ATTR_1"));

		this.slcAttr1Box = new JdbComboBox();

		this.slcAttr2Label = new JLabel();
		this.slcAttr2Label.setText(DataModel.getDefault().getLabel(
				"PSC.SLC_ATTR_2"));

		this.slcAttr2Box = new JdbComboBox();

		// Progress
		this.progressLabel = new JLabel();
		this.progressLabel.setText(DataModel.getDefault().getLabel(
				"PSC.PROGRESS"));
		this.contentPanel
				.add(this.progressLabel, new GridBagConstraints(1, 13, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.progressBox = new JdbComboBox();
		// A prototype of eight 'A' characters fixes the combo's preferred width regardless of the
		// loaded descriptions.
		this.progressBox.setPrototypeDisplayValue(
				StringUtilities.stringOfChar('A', 8));

		this.progressBox.setDataSet(this.masterDataSet);
		this.progressBox.setColumnName("PROGRESS_DESC");
		this.contentPanel
				.add(this.progressBox, new GridBagConstraints(2, 13, 1, 1, 1.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// The spacer's weighty of 1.0 absorbs extra height, so the input rows stay packed at the
		// top.
		this.southSpacerPanel = new JPanel();
		this.contentPanel.add(this.southSpacerPanel,
				new GridBagConstraints(1, 14, 1, 1, 0.0, 1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
						0));

		// South panel
		this.southPanel = new JPanel();
		this.southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);

		// Left empty here; windowOpened gives it to the worker as the worker's display area.
		this.southWestPanel = new JPanel();
		this.southWestPanel.setLayout(new BorderLayout());
		this.southPanel.add(this.southWestPanel, BorderLayout.WEST);

		this.southCenterPanel = new JPanel();
		GridBagLayout southCenterPanelLayout = new GridBagLayout();
		southCenterPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		southCenterPanelLayout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		this.southCenterPanel.setLayout(southCenterPanelLayout);
		this.southPanel.add(this.southCenterPanel, BorderLayout.CENTER);

		this.displayAfterGeneratedBox = new JCheckBox();
		this.displayAfterGeneratedBox.setText(DataModel.getDefault()
				.getCaption("DISPLAY_AFTER_GENERATED"));
		this.southCenterPanel.add(this.displayAfterGeneratedBox,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// The spacer takes all spare width, pushing the generate and cancel buttons to the right.
		this.buttonSpacerPanel = new JPanel();
		this.southCenterPanel.add(this.buttonSpacerPanel,
				new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
						0, 0));

		this.generateButton = new JButton();
		this.generateButton.setAction(this.generateAction);
		this.southCenterPanel.add(this.generateButton,
				new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.southCenterPanel.add(this.cancelButton,
				new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Runs in the load hook on the array built by fetchInitialData. It trims the progress choices,
	 * loads the attribute pick lists, adds the attribute columns and controls, and seeds
	 * VDE_WAREH_NUM. It relies on privileged, pscAttributes and both UnitIdp flags having been set
	 * in the same worker run.
	 */
	private void applyResult(Object fetchInitialResult) throws Exception {
		Object[] fetchInitalResultMemberArray = (Object[]) fetchInitialResult;

		// Slot 0 always holds the PSC_PROG codes; the attribute slots may be null.
		DataSetHelper.loadFromRecordSet(this.progressDataSet, (RecordSet) fetchInitalResultMemberArray[0]);

		new Vector<>().add(new CodeValue("" //$NON-NLS-1$
				, "")); //$NON-NLS-1$

		// A lookup row holding only CODE, used to find the CK row.
		DataRow lookupRow = new DataRow(this.progressDataSet, "CODE"); //$NON-NLS-1$

		// Walking from the last row down keeps the indexes of rows not yet visited stable when a
		// row is deleted. For codes [A, CN, B, CK]: i=3 keeps CK, i=2 deletes B, i=1 keeps CN, i=0
		// deletes A, leaving [CN, CK].
		for (int i = this.progressDataSet.rowCount() - 1; i >= 0; i--) {
			this.progressDataSet.goToRow(i);

			if (this.progressDataSet.getString("CODE").equals("CN") //$NON-NLS-1$ //$NON-NLS-2$
					|| this.progressDataSet.getString("CODE").equals("CK")) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}

			this.progressDataSet.deleteRow();
		}

		// Without the check privilege, CK is removed too, leaving CN as the only progress choice.
		if (!this.privileged) {
			lookupRow.setString("CODE", "CK"); //$NON-NLS-1$ //$NON-NLS-2$
			this.progressDataSet.locate(lookupRow, 32);
			this.progressDataSet.deleteRow();
		}

		this.progressDataSet.post();

		// Only attributes named in the parameter are loaded. The slots follow fetchInitialData: 2
		// and 3 hold the PUC codes, 4 and 5 the shared SLC codes, 6 and 7 the per-vender SLC
		// codes. The UnitIdp flags select the same slot fetchInitialData filled.
		if ((this.pscAttributes != null) && (this.pscAttributes.length() > 0)) {

			for (String attribute : this.pscAttributes.split(";")) { //$NON-NLS-1$
				if (attribute.equals("PUC_ATTR_1")) { //$NON-NLS-1$
					DataSetHelper.loadFromRecordSet(this.pucAttr1DataSet, (RecordSet) fetchInitalResultMemberArray[2]);
				} else if (attribute.equals("PUC_ATTR_2")) { //$NON-NLS-1$
					DataSetHelper.loadFromRecordSet(this.pucAttr2DataSet, (RecordSet) fetchInitalResultMemberArray[3]);
				} else if (attribute.equals("SLC_ATTR_1")) { //$NON-NLS-1$
					if (this.slcAttr1UnitIdp) {
						DataSetHelper.loadFromRecordSet(this.slcAttr1ByVenderDataSet,
								(RecordSet) fetchInitalResultMemberArray[6]);
					} else {
						DataSetHelper.loadFromRecordSet(this.slcAttr1DataSet, (RecordSet) fetchInitalResultMemberArray[4]);
					}
				} else if (attribute.equals("SLC_ATTR_2")) { //$NON-NLS-1$
					if (this.slcAttr2UnitIdp) {
						DataSetHelper.loadFromRecordSet(this.slcAttr2ByVenderDataSet,
								(RecordSet) fetchInitalResultMemberArray[7]);
					} else {
						DataSetHelper.loadFromRecordSet(this.slcAttr2DataSet, (RecordSet) fetchInitalResultMemberArray[5]);
					}
				}
			}
		}

		// For each attribute, a hidden PSC.<name> column receives the code, and a
		// SYS_CODE_DESC.<name>_DESC column shows its description through a pick list on the set
		// loaded above. A name outside the four known ones still gets the hidden column but no
		// description column.
		if ((this.pscAttributes != null) && (this.pscAttributes.length() > 0)) {
			for (String attribute : this.pscAttributes.split(";")) {
				Column tempColumn = new Column();

				tempColumn.setModel("PSC." + attribute);
				tempColumn.setVisible(0);
				this.masterDataSet.addColumn(tempColumn);

				tempColumn = new Column();
				tempColumn.setModel("SYS_CODE_DESC." + attribute + //$NON-NLS-1$
						"_DESC"); //$NON-NLS-1$

				if (attribute.equals("SLC_ATTR_1")) { //$NON-NLS-1$
					if (this.slcAttr1UnitIdp) {
						tempColumn.setPickList(
								new PickListDescriptor(
										this.slcAttr1ByVenderDataSet,
										new String[] { "CODE" }, //$NON-NLS-1$
										new String[] { "DESCRIPTION" }, new String[] { attribute }, //$NON-NLS-1$
										"DESCRIPTION", //$NON-NLS-1$
										true));
						this.masterDataSet.addColumn(tempColumn);
					} else {
						tempColumn.setPickList(
								new PickListDescriptor(this.slcAttr1DataSet,
										new String[] { "CODE" }, //$NON-NLS-1$
										new String[] { "DESCRIPTION" }, new String[] { attribute }, //$NON-NLS-1$
										"DESCRIPTION", //$NON-NLS-1$
										true));
						this.masterDataSet.addColumn(tempColumn);
					}
				} else if (attribute.equals("SLC_ATTR_2")) { //$NON-NLS-1$
					if (this.slcAttr2UnitIdp) {
						tempColumn.setPickList(
								new PickListDescriptor(
										this.slcAttr2ByVenderDataSet,
										new String[] { "CODE" }, //$NON-NLS-1$
										new String[] { "DESCRIPTION" }, new String[] { attribute }, //$NON-NLS-1$
										"DESCRIPTION", //$NON-NLS-1$
										true));
						this.masterDataSet.addColumn(tempColumn);
					} else {
						tempColumn.setPickList(
								new PickListDescriptor(this.slcAttr2DataSet,
										new String[] { "CODE" }, //$NON-NLS-1$
										new String[] { "DESCRIPTION" }, new String[] { attribute }, //$NON-NLS-1$
										"DESCRIPTION", //$NON-NLS-1$
										true));
						this.masterDataSet.addColumn(tempColumn);
					}
				} else if (attribute.equals("PUC_ATTR_1") //$NON-NLS-1$
						|| attribute.equals("PUC_ATTR_2")) { //$NON-NLS-1$
					// Both PUC attributes share this branch; the ternary picks pucAttr1DataSet for
					// PUC_ATTR_1 and pucAttr2DataSet otherwise.
					tempColumn.setPickList(
							new PickListDescriptor(
									attribute.equals("PUC_ATTR_1") //$NON-NLS-1$
											? this.pucAttr1DataSet
											: this.pucAttr2DataSet,
									new String[] { "CODE" }, //$NON-NLS-1$
									new String[] { "DESCRIPTION" }, //$NON-NLS-1$
									new String[] { attribute }, "DESCRIPTION", //$NON-NLS-1$
									true));
					this.masterDataSet.addColumn(tempColumn);
				}
			}
		}

		if ((this.pscAttributes != null) && (this.pscAttributes.length() > 0)) {
			GridBagConstraints tempConstraints = ((GridBagLayout) this.contentPanel
					.getLayout()).getConstraints(this.tranUnitNameField);

			// rowIndex serves as gridx and colIndex as gridy. colIndex starts two grid rows below
			// the transport row, so with that row at 7 the first attribute row is 9.
			int rowIndex = 1;
			int colIndex = tempConstraints.gridy + 2;

			JLabel attributeLabel = null;
			JdbComboBox attributeCombo = null;
			String columnName = ""; //$NON-NLS-1$
			int index = 0;
			ArrayList<String> codeArray = new ArrayList<>();

			// codeArray fixes the layout order PUC_ATTR_1, PUC_ATTR_2, SLC_ATTR_1, SLC_ATTR_2
			// regardless of the order the parameter lists them. contains is a substring test,
			// unlike the exact matches on the split names above.
			if (this.pscAttributes.contains("PUC_ATTR_1")) { //$NON-NLS-1$
				codeArray.add("PUC_ATTR_1"); //$NON-NLS-1$
			}

			if (this.pscAttributes.contains("PUC_ATTR_2")) { //$NON-NLS-1$
				codeArray.add("PUC_ATTR_2"); //$NON-NLS-1$
			}

			if (this.pscAttributes.contains("SLC_ATTR_1")) { //$NON-NLS-1$
				codeArray.add("SLC_ATTR_1"); //$NON-NLS-1$
			}

			if (this.pscAttributes.contains("SLC_ATTR_2")) { //$NON-NLS-1$
				codeArray.add("SLC_ATTR_2"); //$NON-NLS-1$
			}

			for (int i = 0; i < codeArray.size(); i++) {
				String codeType = codeArray.get(i);

				if (codeType.equals("PUC_ATTR_1")) { //$NON-NLS-1$
					attributeLabel = this.pucAttr1Label;
					attributeCombo = this.pucAttr1Box;
					columnName = "PUC_ATTR_1_DESC"; //$NON-NLS-1$
				} else if (codeType.equals("PUC_ATTR_2")) { //$NON-NLS-1$
					attributeLabel = this.pucAttr2Label;
					attributeCombo = this.pucAttr2Box;
					columnName = "PUC_ATTR_2_DESC"; //$NON-NLS-1$
				} else if (codeType.equals("SLC_ATTR_1")) { //$NON-NLS-1$
					attributeLabel = this.slcAttr1Label;
					attributeCombo = this.slcAttr1Box;
					columnName = "SLC_ATTR_1_DESC"; //$NON-NLS-1$
				} else if (codeType.equals("SLC_ATTR_2")) { //$NON-NLS-1$
					attributeLabel = this.slcAttr2Label;
					attributeCombo = this.slcAttr2Box;
					columnName = "SLC_ATTR_2_DESC"; //$NON-NLS-1$
				}

				// Two attributes go on each row: after every second one, gridx returns to 1 and
				// gridy moves down 2. With all four listed, PUC_ATTR_1 lands in columns 1-2 of row
				// 9, PUC_ATTR_2 in 4-5 of row 9, SLC_ATTR_1 in 1-2 of row 11 and SLC_ATTR_2 in 4-5
				// of row 11.
				if ((index != 0) && ((index % 2) == 0)) {
					rowIndex = 1;
					colIndex = colIndex + 2;
				}

				// GridBagLayout copies the constraints when a component is added, so the same
				// object can be changed and reused for the combo.
				GridBagConstraints attributeLabelConstriants = new GridBagConstraints();

				attributeLabelConstriants.insets = new Insets(0, 0, 5, 0);
				attributeLabelConstriants.anchor = GridBagConstraints.WEST;
				attributeLabelConstriants.fill = GridBagConstraints.NONE;
				attributeLabelConstriants.gridwidth = 1;
				attributeLabelConstriants.gridx = rowIndex;
				attributeLabelConstriants.gridy = colIndex;
				attributeLabelConstriants.weightx = 0;

				this.contentPanel.add(attributeLabel, attributeLabelConstriants);

				attributeLabelConstriants.anchor = GridBagConstraints.CENTER;
				attributeLabelConstriants.fill = GridBagConstraints.HORIZONTAL;
				attributeLabelConstriants.gridx = rowIndex + 1;
				attributeLabelConstriants.gridy = colIndex;
				attributeLabelConstriants.weightx = 1.0;

				this.contentPanel.add(attributeCombo, attributeLabelConstriants);

				// Binding works only because the matching _DESC column was added to masterDataSet
				// earlier in this method.
				attributeCombo.setDataSet(this.masterDataSet);
				attributeCombo.setColumnName(columnName);

				index++;
				// Moving gridx by 3 skips the combo column and the gap column, so the next label
				// starts in column 4.
				rowIndex += 3;
			}

			// The new rows change the preferred size, so the panel is laid out again and the
			// dialog is repacked.
			this.contentPanel.validate();
			this.contentPanel.repaint();
			this.pack();
		}

		// Writing the caller's number fires the vde warehouse validate listener. It resolves the
		// number against the caller's venderId and fills VDE_WAREH_ID and VDE_WAREH_NAME; an empty
		// string clears them instead.
		this.masterDataSet.setString("VDE_WAREH_NUM", this.vdrWarehNum); //$NON-NLS-1$
	}

	/**
	 * Runs in the load worker. Reads the progress codes and the privilege-field and attribute
	 * parameters, then fetches each listed attribute's code list into a fixed slot of an
	 * eight-slot array. Slots for attributes that are not listed stay null.
	 */
	private Object fetchInitialData() throws Exception {
		RecordSet[] resultRecordSetMemberArray = new RecordSet[8];

		resultRecordSetMemberArray[0] = SysCodeHelper.getRecordSet("PSC_PROG"); //$NON-NLS-1$

		this.privilegeFieldName = SysParameterHelper.getValue("SALES_DATA_PRIVILEGE_FIELD"); //$NON-NLS-1$

		VariantHolder reason = new VariantHolder();

		this.pscAttributes = SysParameterHelper.getValue("PSC_ATTRIBUTES"); //$NON-NLS-1$

		if ((this.pscAttributes != null) && (this.pscAttributes.length() > 0)) {
			// Only the two SLC code types are queried, to learn their UNIT_IDP setting; the filter
			// is CODE_TYPE = SLC_ATTR_1 OR CODE_TYPE = SLC_ATTR_2.
			SysCode sysCodeStub = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
							.newStub(SysCode.class);
			VariantHolder recordSet = new VariantHolder();
			recordSet.value = new TransientRecordSet();
			HashMap<String, Object> where = new HashMap<>();
			ConditionTree tree = new ConditionTree();
			tree.setRoot(new ConditionJointNode("OR")); //$NON-NLS-1$

			ConditionLeafNode leaf = new ConditionLeafNode("CODE_TYPE", //$NON-NLS-1$
					22, "="); //$NON-NLS-1$
			leaf.setString("SLC_ATTR_1"); //$NON-NLS-1$
			tree.addChildLast(tree.getRoot(), leaf);

			ConditionLeafNode leaf2 = new ConditionLeafNode("CODE_TYPE", //$NON-NLS-1$
					22, "="); //$NON-NLS-1$
			leaf2.setString("SLC_ATTR_2"); //$NON-NLS-1$
			tree.addChildLast(tree.getRoot(), leaf2);

			where.put("filter", tree); //$NON-NLS-1$

			// A false return turns the server's reason into an exception. The load then ends
			// before any attribute slot is filled, and applyResult does not run with this data.
			if (!sysCodeStub.list(where, recordSet, reason)) {
				throw new RuntimeException((String) reason.value);
			}

			RecordSet recordData = (RecordSet) recordSet.value;

			for (String attribute : this.pscAttributes.split(";")) { //$NON-NLS-1$
				if (attribute.equals("PUC_ATTR_1")) { //$NON-NLS-1$
					// PUC attribute codes are fetched with ownerId as the owner.
					resultRecordSetMemberArray[2] = SysCodeHelper.getRecordSet(this.ownerId, attribute);
				} else if (attribute.equals("PUC_ATTR_2")) { //$NON-NLS-1$
					resultRecordSetMemberArray[3] = SysCodeHelper.getRecordSet(this.ownerId, attribute);
				} else if (attribute.equals("SLC_ATTR_1")) { //$NON-NLS-1$
					// The first record of the matching code type sets the flag; if none matches,
					// the flag keeps its previous value, false at start.
					for (int i = 0; i < recordData.recordCount(); i++) {
						if (recordData.getRecord(i).getField("CODE_TYPE") //$NON-NLS-1$
								.getString().equals("SLC_ATTR_1")) { //$NON-NLS-1$
							this.slcAttr1UnitIdp = BoolStr
									.getBoolean(recordData.getRecord(i).getField("UNIT_IDP") //$NON-NLS-1$
											.getString());
							break;
						}
					}

					// Per-vender codes are first loaded with Global.UNKNOWN_ID as the owner, and
					// the real vender's codes arrive through reloadVenderSets once a vender is
					// entered. Otherwise the codes owned by Global.GLOBAL_ID are used.
					if (this.slcAttr1UnitIdp) {
						resultRecordSetMemberArray[6] = SysCodeHelper.getRecordSet(Global.UNKNOWN_ID, attribute);
					} else {
						resultRecordSetMemberArray[4] = SysCodeHelper.getRecordSet(Global.GLOBAL_ID, attribute);
					}
				} else if (attribute.equals("SLC_ATTR_2")) { //$NON-NLS-1$
					for (int i = 0; i < recordData.recordCount(); i++) {
						if (recordData.getRecord(i).getField("CODE_TYPE") //$NON-NLS-1$
								.getString().equals("SLC_ATTR_2")) { //$NON-NLS-1$
							this.slcAttr2UnitIdp = BoolStr
									.getBoolean(recordData.getRecord(i).getField("UNIT_IDP") //$NON-NLS-1$
											.getString());
							break;
						}
					}

					if (this.slcAttr2UnitIdp) {
						resultRecordSetMemberArray[7] = SysCodeHelper.getRecordSet(Global.UNKNOWN_ID, attribute);
					} else {
						resultRecordSetMemberArray[5] = SysCodeHelper.getRecordSet(Global.GLOBAL_ID, attribute);
					}
				}
			}

			return resultRecordSetMemberArray;
		}

		return resultRecordSetMemberArray;
	}

	/**
	 * Called from the vender change listener with the new VENDER_ID; null becomes
	 * Global.UNKNOWN_ID. For each SLC attribute that is per vender and whose set is open, it
	 * replaces that set's rows with the codes owned by the vender, then records that vender in
	 * loadedVenderId.
	 */
	private void reloadVenderSets(BigDecimal venderId) {
		if (venderId == null) {
			venderId = Global.UNKNOWN_ID;
		}

		if (this.slcAttr1UnitIdp) {
			if (this.slcAttr1ByVenderDataSet.isOpen()) {
				this.loadedVenderId = Global.UNKNOWN_ID;

				if ((this.slcAttr1ByVenderDataSet.rowCount() == 0) || (this.loadedVenderId.compareTo(venderId) != 0)) {
					this.slcAttr1ByVenderDataSet.deleteAllRows();
					DataSetHelper.loadFromRecordSet(this.slcAttr1ByVenderDataSet,
							SysCodeHelper.getRecordSet(venderId, "SLC_ATTR_1")); //$NON-NLS-1$
				}
			}
		}

		// This set is reloaded only when it is empty or loadedVenderId differs from the requested
		// vender.
		if (this.slcAttr2UnitIdp) {
			if (this.slcAttr2ByVenderDataSet.isOpen()) {
				if ((this.slcAttr2ByVenderDataSet.rowCount() == 0)
						|| (this.loadedVenderId.compareTo(venderId) != 0)) {
					this.slcAttr2ByVenderDataSet.deleteAllRows();
					DataSetHelper.loadFromRecordSet(this.slcAttr2ByVenderDataSet,
							SysCodeHelper.getRecordSet(venderId, "SLC_ATTR_2")); //$NON-NLS-1$
				}
			}
		}

		this.loadedVenderId = venderId;
	}

	/**
	 * Sets done to false and disposes the dialog, so transfer returns false.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			SalesContractTransferDialog.this.done = false;
			SalesContractTransferDialog.this.dispose();
		}
	}

	/**
	 * Checks the two required inputs, copies the row into a parameter map, then runs generatePuc
	 * on the shared worker; the hook finishes the dialog only after a successful call.
	 */
	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null); //$NON-NLS-1$
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A missing vender or progress code shows a required-field message with the dialog
			// title and moves focus to the offending control, without calling the server.
			if (SalesContractTransferDialog.this.masterDataSet.isNull("VENDER_NUM")) { //$NON-NLS-1$
				JOptionPane.showMessageDialog(
						SalesContractTransferDialog.this, MessageFormat.format(
								DataModel.getDefault()
										.getSentence("MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
								DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), //$NON-NLS-1$
						SalesContractTransferDialog.this.getTitle(),
						0);
				SalesContractTransferDialog.this.venderNumField
						.requestFocusInWindow();
				return;
			}

			if (SalesContractTransferDialog.this.masterDataSet.isNull("PROGRESS")) { //$NON-NLS-1$
				JOptionPane.showMessageDialog(
						SalesContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
								DataModel.getDefault().getCaption("PSC.PROGRESS")), //$NON-NLS-1$
						SalesContractTransferDialog.this.getTitle(),
						0);
				SalesContractTransferDialog.this.progressBox
						.requestFocusInWindow();
				return;
			}

			// Optional ids enter the map only when filled, so the server sees a missing key rather
			// than a null for a blank warehouse or transport unit.
			final HashMap<String, Object> params = new HashMap<>();

			if (!SalesContractTransferDialog.this.masterDataSet
					.isNull("VDE_WAREH_ID")) { //$NON-NLS-1$
				params.put("VDE_WAREH_ID", //$NON-NLS-1$
						SalesContractTransferDialog.this.masterDataSet
								.getBigDecimal("VDE_WAREH_ID")); //$NON-NLS-1$
			}

			// VENDER_ID is always put; the vender listener fills it together with VENDER_NUM,
			// which was checked above.
			params.put("VENDER_ID", //$NON-NLS-1$
					SalesContractTransferDialog.this.masterDataSet.getBigDecimal("VENDER_ID")); //$NON-NLS-1$

			if (!SalesContractTransferDialog.this.masterDataSet
					.isNull("VDR_WAREH_ID")) { //$NON-NLS-1$
				params.put("VDR_WAREH_ID", //$NON-NLS-1$
						SalesContractTransferDialog.this.masterDataSet
								.getBigDecimal("VDR_WAREH_ID")); //$NON-NLS-1$
			}

			if (!SalesContractTransferDialog.this.masterDataSet
					.isNull("TRAN_UNIT_ID")) { //$NON-NLS-1$
				params.put("TRAN_UNIT_ID", //$NON-NLS-1$
						SalesContractTransferDialog.this.masterDataSet
								.getBigDecimal("TRAN_UNIT_ID")); //$NON-NLS-1$
			}

			params.put("PROGRESS", //$NON-NLS-1$
					SalesContractTransferDialog.this.masterDataSet.getString("PROGRESS")); //$NON-NLS-1$

			// Attribute codes are sent only for names listed in PSC_ATTRIBUTES whose hidden column
			// holds a value.
			if ((SalesContractTransferDialog.this.pscAttributes != null) && (SalesContractTransferDialog.this.pscAttributes.length() > 0)) {
				for (String attribute : SalesContractTransferDialog.this.pscAttributes.split(";")) { //$NON-NLS-1$
					if (attribute.equals("PUC_ATTR_1")) { //$NON-NLS-1$
						if (!SalesContractTransferDialog.this.masterDataSet
								.isNull("PUC_ATTR_1")) { //$NON-NLS-1$
							params.put("PUC_ATTR_1", //$NON-NLS-1$
									SalesContractTransferDialog.this.masterDataSet
											.getString("PUC_ATTR_1")); //$NON-NLS-1$
						}
					} else if (attribute.equals("PUC_ATTR_2")) { //$NON-NLS-1$
						if (!SalesContractTransferDialog.this.masterDataSet
								.isNull("PUC_ATTR_2")) { //$NON-NLS-1$
							params.put("PUC_ATTR_2", //$NON-NLS-1$
									SalesContractTransferDialog.this.masterDataSet
											.getString("PUC_ATTR_2")); //$NON-NLS-1$
						}
					} else if (attribute.equals("SLC_ATTR_1")) { //$NON-NLS-1$
						if (!SalesContractTransferDialog.this.masterDataSet
								.isNull("SLC_ATTR_1")) { //$NON-NLS-1$
							params.put("SLC_ATTR_1", //$NON-NLS-1$
									SalesContractTransferDialog.this.masterDataSet
											.getString("SLC_ATTR_1")); //$NON-NLS-1$
						}
					} else if (attribute.equals("SLC_ATTR_2")) { //$NON-NLS-1$
						if (!SalesContractTransferDialog.this.masterDataSet
								.isNull("SLC_ATTR_2")) { //$NON-NLS-1$
							params.put("SLC_ATTR_2", //$NON-NLS-1$
									SalesContractTransferDialog.this.masterDataSet
											.getString("SLC_ATTR_2")); //$NON-NLS-1$
						}
					}
				}
			}

			// The job builds a SalesContract stub on the current session. A false result from
			// generatePuc becomes a RemoteException carrying the server's reason, and on success
			// the new document key from the key holder is returned to the hook.
			SalesContractTransferDialog.this.worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					SalesContract salesContract = new RMIProxy(
							Consumer.getDefaultConsumer()
									.getSession())
											.newStub(SalesContract.class);
					VariantHolder key = new VariantHolder();
					VariantHolder reason = new VariantHolder();


					if (!salesContract.generatePuc(SalesContractTransferDialog.this.sourceKeys, params, key, reason)) {
						throw new RemoteException((String) reason.value);
					}

					return key.value;
				}
			});
			// Runs with the key returned by the job. Clearing the hook first leaves nothing
			// attached to the shared worker, then done is set so transfer returns true after
			// dispose.
			SalesContractTransferDialog.this.worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					SalesContractTransferDialog.this.worker.setHook(null);
					SalesContractTransferDialog.this.done = true;

					if (SalesContractTransferDialog.this.displayAfterGeneratedBox.isSelected()) {
						DocHelper.showByKey(SalesContractTransferDialog.this, "PUC", // $NON-NLS-1$
								result);
					} else {
						JOptionPane.showMessageDialog(SalesContractTransferDialog.this,
								DataModel.getDefault().getSentence("MSG_DONE"), // $NON-NLS-1$
								SalesContractTransferDialog.this.getTitle(),
								1);
					}

					SalesContractTransferDialog.this.dispose();
				}
			});
			SalesContractTransferDialog.this.worker.start();
		}
	}

	/**
	 * Resolves a typed or picked transport unit number into TRAN_UNIT_ID and TRAN_UNIT_NAME. It
	 * follows the same pattern as the other number listeners: clear on empty, otherwise look up
	 * unless the picker's cached record already matches.
	 */
	private class MasterDataSetTranUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataset, Column column, Variant newValue) {
			// Empty text stores null in the number and clears the id and name as well.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataset.setAssignedNull("TRAN_UNIT_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("TRAN_UNIT_NAME"); //$NON-NLS-1$
			} else {
				// The server lookup is skipped when the cached record's UNIT_NUM equals the
				// entered text, which is the case right after the picker returns.
				if ((SalesContractTransferDialog.this.tranUnitRecord == null)
						|| !SalesContractTransferDialog.this.tranUnitRecord
								.getField("UNIT_NUM").getString() //$NON-NLS-1$
								.equals(newValue.getString())) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();

					VariantHolder reason = new VariantHolder();

					try {
						// Looks up units of type VD owned by the OWNER_ID environment value and
						// keeps the first record returned.
						if (!SysUnitHelper
								.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), // $NON-NLS-1$
										newValue.toString(), "VD", true, // $NON-NLS-1$
										SalesContractTransferDialog.this, recordSet, reason)) {
							throw new Exception((String) reason.value);
						}

						SalesContractTransferDialog.this.tranUnitRecord = ((RecordSet) recordSet.value)
								.getRecord(0);

						// The stored value is replaced by the record's own UNIT_NUM, so the column
						// holds the number as the server returns it rather than as it was typed.
						newValue.setString(SalesContractTransferDialog.this.tranUnitRecord
								.getField("UNIT_NUM").getString()); //$NON-NLS-1$
					} catch (Exception e) {
						// Wrapping the failure in DataAwareException ties the message to this
						// column and to tranUnitNumField.
						throw new DataAwareException(
								1004,
								e.getMessage(), column,
								SalesContractTransferDialog.this.tranUnitNumField);
					}
				}

				dataset.setBigDecimal("TRAN_UNIT_ID", //$NON-NLS-1$
						SalesContractTransferDialog.this.tranUnitRecord
								.getField("UNIT_ID").getNumber()); //$NON-NLS-1$
				dataset.setString("TRAN_UNIT_NAME", //$NON-NLS-1$
						SalesContractTransferDialog.this.tranUnitRecord
								.getField("UNIT_NAME").getString()); //$NON-NLS-1$
				// Clearing the cache forces a fresh lookup for the next entry.
				SalesContractTransferDialog.this.tranUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the unit picker for type VD under OWNER_ID. The first chosen record is cached and its
	 * UNIT_NUM returned, so the validate that follows accepts it without a second lookup; when the
	 * picker returns null, this returns null.
	 */
	private class MasterDataSetTranUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * {@inheritDoc}
		 *
		 * @see com.borland.dx.dataset.ColumnCustomEditListener
		 *      #ColumnCustomEditListener.customEdit(com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column)
		 */
		@Override
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet recordSet = null;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractTransferDialog.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), // $NON-NLS-1$
					"VD", null, // $NON-NLS-1$
					false, true)) != null) {
				SalesContractTransferDialog.this.tranUnitRecord = recordSet
						.getRecord(0);

				Variant temp = new Variant(Variant.STRING);

				temp.setString(SalesContractTransferDialog.this.tranUnitRecord
						.getField("UNIT_NUM").getString()); //$NON-NLS-1$

				return temp;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves the vde warehouse number using the caller's venderId as owner and unit type WH,
	 * then fills VDE_WAREH_ID and VDE_WAREH_NAME from the record.
	 */
	private class MasterDataSetVdeWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataset, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataset.setAssignedNull("VDE_WAREH_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VDE_WAREH_NAME"); //$NON-NLS-1$
			} else {
				if ((SalesContractTransferDialog.this.vdeWarehRecord == null)
						|| !SalesContractTransferDialog.this.vdeWarehRecord
								.getField("UNIT_NUM").getString() //$NON-NLS-1$
								.equals(newValue.getString())) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();

					VariantHolder reason = new VariantHolder();

					try {
						if (!SysUnitHelper.get(SalesContractTransferDialog.this.venderId,
								// $NON-NLS-1$
								newValue.toString(), "WH", true, // $NON-NLS-1$
								SalesContractTransferDialog.this, recordSet, reason)) {
							throw new Exception((String) reason.value);
						}

						SalesContractTransferDialog.this.vdeWarehRecord = ((RecordSet) recordSet.value)
								.getRecord(0);

						newValue.setString(SalesContractTransferDialog.this.vdeWarehRecord
								.getField("UNIT_NUM").getString()); //$NON-NLS-1$
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column,
								SalesContractTransferDialog.this.vdeWarehNumField);
					}
				}

				dataset.setBigDecimal("VDE_WAREH_ID", //$NON-NLS-1$
						SalesContractTransferDialog.this.vdeWarehRecord
								.getField("UNIT_ID").getNumber()); //$NON-NLS-1$
				dataset.setString("VDE_WAREH_NAME", //$NON-NLS-1$
						SalesContractTransferDialog.this.vdeWarehRecord
								.getField("UNIT_NAME").getString()); //$NON-NLS-1$
				SalesContractTransferDialog.this.vdeWarehRecord = null;
			}
		}
	}

	/**
	 * Opens a WH picker under the caller's venderId, filtered to WAREH_OF_DELIV_MODE SELL, and
	 * caches the chosen record for the following validate.
	 */
	private class MasterDataSetVdeWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * {@inheritDoc}
		 *
		 * @see com.borland.dx.dataset.ColumnCustomEditListener
		 *      #ColumnCustomEditListener.customEdit(com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column)
		 */
		@Override
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet recordSet = null;

			boolean useProtectOfAdd = false;

			// A privilege name is passed only when privilegeFieldName is WAREHOUSE or VENDEE AND
			// WAREHOUSE. The name is PURCHASE_CONTRACT_ADD for a new row and
			// PURCHASE_CONTRACT_MODIFY otherwise.
			if (SalesContractTransferDialog.this.privilegeFieldName
					.equals("WAREHOUSE") //$NON-NLS-1$
					|| SalesContractTransferDialog.this.privilegeFieldName
							.equals("VENDEE AND WAREHOUSE")) { //$NON-NLS-1$
				useProtectOfAdd = true;
			}

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractTransferDialog.this,
					SalesContractTransferDialog.this.venderId, "WH", //$NON-NLS-1$
					"WAREH_OF_DELIV_MODE", "SELL", null, //$NON-NLS-1$ //$NON-NLS-2$
					false, true,
					useProtectOfAdd
							? (dataset.isEditingNewRow()
									? "PURCHASE_CONTRACT_ADD" // $NON-NLS-1$
									: "PURCHASE_CONTRACT_MODIFY") // $NON-NLS-1$
							: null)) != null) {
				SalesContractTransferDialog.this.vdeWarehRecord = recordSet
						.getRecord(0);

				Variant temp = new Variant(Variant.STRING);

				temp.setString(SalesContractTransferDialog.this.vdeWarehRecord
						.getField("UNIT_NUM").getString()); //$NON-NLS-1$

				return temp;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves the vendor warehouse against the VENDER_ID column of the row rather than the
	 * caller's venderId, so a vender must be entered first.
	 */
	private class MasterDataSetVdrWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataset, Column column, Variant newValue)
				throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$
			} else {
				BigDecimal venderId = dataset.getBigDecimal("VENDER_ID"); //$NON-NLS-1$

				// intValue truncates, so any VENDER_ID whose integer part is 0 counts as missing
				// here. The id and name are cleared, focus moves to the vender field, and a plain
				// Exception carries the required-field message.
				if ((venderId == null) || (venderId.intValue() == 0)) {

					dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
					dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$

					SalesContractTransferDialog.this.venderNumField
							.requestFocusInWindow();

					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), // $NON-NLS-1$
									DataModel.getDefault().getCaption("VENDER.VENDER_NUM"))); // $NON-NLS-1$
				}

				if ((SalesContractTransferDialog.this.vdrWarehRecord == null)
						|| !SalesContractTransferDialog.this.vdrWarehRecord
								.getField("UNIT_NUM").getString() //$NON-NLS-1$
								.equals(newValue.getString())) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();

					VariantHolder reason = new VariantHolder();

					try {
						// Warehouses of type WH owned by the row's vender; the first record found
						// is used.
						if (!SysUnitHelper.get(venderId, newValue.toString(),
								// $NON-NLS-1$
								"WH", true, // $NON-NLS-1$
								SalesContractTransferDialog.this, recordSet, reason)) {
							throw new Exception((String) reason.value);
						}

						SalesContractTransferDialog.this.vdrWarehRecord = ((RecordSet) recordSet.value)
								.getRecord(0);

						newValue.setString(SalesContractTransferDialog.this.vdrWarehRecord
								.getField("UNIT_NUM").getString()); //$NON-NLS-1$
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column,
								SalesContractTransferDialog.this.vdrWarehNumField);
					}
				}

				dataset.setBigDecimal("VDR_WAREH_ID", //$NON-NLS-1$
						SalesContractTransferDialog.this.vdrWarehRecord
								.getField("UNIT_ID").getNumber()); //$NON-NLS-1$
				dataset.setString("VDR_WAREH_NAME", //$NON-NLS-1$
						SalesContractTransferDialog.this.vdrWarehRecord
								.getField("UNIT_NAME").getString()); //$NON-NLS-1$
				SalesContractTransferDialog.this.vdrWarehRecord = null;
			}
		}
	}

	/**
	 * Applies the same vender check as validate, but shows a message and returns null instead of
	 * throwing. The picker lists WH units of that vender with delivery mode SELL or CMSL and
	 * passes no privilege name.
	 */
	private class MasterDataSetVdrWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * {@inheritDoc}
		 *
		 * @see com.borland.dx.dataset.ColumnCustomEditListener
		 *      #ColumnCustomEditListener.customEdit(com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column)
		 */
		@Override
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet recordSet = null;
			BigDecimal venderId = dataset.getBigDecimal("VENDER_ID"); //$NON-NLS-1$

			if ((venderId == null) || (venderId.intValue() == 0)) {
				dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$

				JOptionPane.showMessageDialog(
						SalesContractTransferDialog.this, MessageFormat.format(
								DataModel.getDefault()
										.getSentence("MSG_FIELD_IS_REQUIRED"), //$NON-NLS-1$
								DataModel.getDefault().getCaption("VENDER.VENDER_NUM")), //$NON-NLS-1$
						SalesContractTransferDialog.this.getTitle(),
						0);
				SalesContractTransferDialog.this.venderNumField
						.requestFocusInWindow();

				return null;
			}

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractTransferDialog.this, venderId, "WH", //$NON-NLS-1$
					"WAREH_OF_DELIV_MODE", "SELL;CMSL", null, //$NON-NLS-1$ //$NON-NLS-2$
					false, true, null)) != null) {
				SalesContractTransferDialog.this.vdrWarehRecord = recordSet
						.getRecord(0);

				Variant temp = new Variant(Variant.STRING);

				temp.setString(SalesContractTransferDialog.this.vdrWarehRecord
						.getField("UNIT_NUM").getString()); //$NON-NLS-1$

				return temp;
			} else {
				return null;
			}
		}
	}

	/**
	 * Keeps the vender id, name and dependent columns consistent with the vender number. changed
	 * then refreshes the per-vender attribute lists.
	 */
	private class MasterDataSetVenderNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs after the new vender has been stored. Per-vender SLC codes are cleared because
		 * their lists are replaced for the new vender, then reloadVenderSets loads the lists for
		 * VENDER_ID.
		 */
		@Override
		public void changed(DataSet dataset, Column column, Variant newValue) {

			if (SalesContractTransferDialog.this.slcAttr1UnitIdp) {
				dataset.setAssignedNull("SLC_ATTR_1");
			}

			if (SalesContractTransferDialog.this.slcAttr2UnitIdp) {
				dataset.setAssignedNull("SLC_ATTR_2");
			}

			SalesContractTransferDialog.this
					.reloadVenderSets(dataset.getBigDecimal("VENDER_ID")); // $NON-NLS-1$
		}

		@Override
		public void validate(DataSet dataset, Column column, Variant newValue) {
			// Clearing the vender also clears the vendor warehouse id, number and name, because
			// that warehouse is resolved against the vender.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataset.setAssignedNull("VENDER_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VENDER_NAME"); //$NON-NLS-1$
				dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VDR_WAREH_NUM"); //$NON-NLS-1$
				dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$
			} else {
				if ((SalesContractTransferDialog.this.venderRecord == null)
						|| !SalesContractTransferDialog.this.venderRecord
								.getField("UNIT_NUM").getString() //$NON-NLS-1$
								.equals(newValue.getString())) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();

					VariantHolder reason = new VariantHolder();

					try {
						// Looks up units of type VD owned by the OWNER_ID environment value, the
						// same type as the transport unit.
						if (!SysUnitHelper
								.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), // $NON-NLS-1$
										newValue.toString(), "VD", true, // $NON-NLS-1$
										SalesContractTransferDialog.this, recordSet, reason)) {
							throw new Exception((String) reason.value);
						}

						SalesContractTransferDialog.this.venderRecord = ((RecordSet) recordSet.value)
								.getRecord(0);

						newValue.setString(SalesContractTransferDialog.this.venderRecord
								.getField("UNIT_NUM").getString()); //$NON-NLS-1$
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column,
								SalesContractTransferDialog.this.venderNumField);
					}
				}

				dataset.setBigDecimal("VENDER_ID", //$NON-NLS-1$
						SalesContractTransferDialog.this.venderRecord
								.getField("UNIT_ID").getNumber()); //$NON-NLS-1$
				dataset.setString("VENDER_NAME", //$NON-NLS-1$
						SalesContractTransferDialog.this.venderRecord
								.getField("UNIT_NAME").getString()); //$NON-NLS-1$

				// Every accepted vender also clears the vendor warehouse, since it was resolved
				// against the previous VENDER_ID.
				dataset.setAssignedNull("VDR_WAREH_ID"); //$NON-NLS-1$
				dataset.setAssignedNull("VDR_WAREH_NUM"); //$NON-NLS-1$
				dataset.setAssignedNull("VDR_WAREH_NAME"); //$NON-NLS-1$

				SalesContractTransferDialog.this.venderRecord = null;
			}
		}
	}

	/**
	 * Opens the VD picker under OWNER_ID and caches the chosen record for validate. A privilege
	 * name is passed unless privilegeFieldName is WAREHOUSE, in which case null is passed.
	 */
	private class MasterDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * {@inheritDoc}
		 *
		 * @see com.borland.dx.dataset.ColumnCustomEditListener
		 *      #ColumnCustomEditListener.customEdit(com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column)
		 */
		@Override
		public Variant customEdit(DataSet dataset, Column column) {
			RecordSet recordSet = null;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					SalesContractTransferDialog.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), // $NON-NLS-1$
					"VD", null, false, true, // $NON-NLS-1$
					!SalesContractTransferDialog.this.privilegeFieldName
							.equals("WAREHOUSE") ? // $NON-NLS-1$
									(dataset.isEditingNewRow()
											? "PURCHASE_CONTRACT_ADD" // $NON-NLS-1$
											: "PURCHASE_CONTRACT_MODIFY") // $NON-NLS-1$
									: null)) != null) {
				SalesContractTransferDialog.this.venderRecord = recordSet
						.getRecord(0);

				Variant temp = new Variant(Variant.STRING);

				temp.setString(recordSet.getRecord(0).getField("UNIT_NUM") // $NON-NLS-1$
						.getString());

				return temp;
			} else {
				return null;
			}
		}
	}

	/**
	 * Starts the one-time initial load when the dialog first appears.
	 */
	private class ThisWindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			if (!SalesContractTransferDialog.this.firstOpen) {
				return;
			}

			// Attaches the worker to southWestPanel as its display area and passes contentPanel
			// and southPanel along with it.
			SalesContractTransferDialog.this.worker
					.attachDesktop(SalesContractTransferDialog.this.getTitle(),
							3, SalesContractTransferDialog.this.southWestPanel,
							new Component[] { SalesContractTransferDialog.this.contentPanel,
									SalesContractTransferDialog.this.southPanel });
			// The hook is set before start, so it is in place when the job's result arrives.
			// firstOpen is cleared even when applyResult fails, and the failure is shown in a
			// message box with the dialog title.
			SalesContractTransferDialog.this.worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					SalesContractTransferDialog.this.firstOpen = false;

					try {
						SalesContractTransferDialog.this.applyResult(result);
					} catch (Exception exp) {
						JOptionPane.showMessageDialog(SalesContractTransferDialog.this,
								ExceptionFormat.format(exp),
								SalesContractTransferDialog.this.getTitle(),
								0);
					}
				}
			});
			SalesContractTransferDialog.this.worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					// fetchInitialData runs before checkPrivileges, and both must finish before
					// the hook because applyResult reads pscAttributes, the UnitIdp flags and
					// privileged.
					Object fetchInitialResult = SalesContractTransferDialog.this.fetchInitialData();

					SalesContractTransferDialog.this.checkPrivileges();

					return fetchInitialResult;
				}
			});
			SalesContractTransferDialog.this.worker.start();
		}
	}
}
