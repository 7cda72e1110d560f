/*
 * Shows a modal dialog that collects parties, warehouses, a progress code and optional attribute
 * codes, then asks the server to generate a PRC document from a set of selected items. The static
 * transfer entry builds the dialog under the nearest owning window and stores the items and two
 * values from the map. When the window first opens, a background worker fetches code lists and the
 * check privilege, and its hook fills the pick lists and adds attribute rows to the form. Each
 * number column pairs a custom-edit picker with a change listener, and the two share a cached
 * record. Generate sends the collected values to the server and then closes the dialog.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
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
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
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
import javax.swing.border.TitledBorder;

/**
 * All form values live in the single row of masterDataSet. The Jdb fields and combo boxes bind to
 * its columns by name, so renaming a column means renaming it in every binding and in every
 * listener that sets it.
 */
public class SalesReturnContractTransferDialog extends JDialog {
	private JPanel mainPanel;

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

	protected JdbTextField venderNumField;

	protected JLabel venderNumLabel;

	private JdbTextField vdrWarehNameField;

	private JLabel vdrWarehNameLabel;

	private JPanel spacerPanel;

	private JPanel fillerPanel;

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

	private JdbComboBox progressComboBox;

	private JPanel southPanel;

	private JPanel southWestPanel;

	private JPanel actionPanel;

	private JCheckBox displayAfterGeneratedCheckBox;

	private JButton generateButton;

	private JButton cancelButton;

	private JLabel srcAttr1Label;

	private JdbComboBox srcAttr1ComboBox;

	private JLabel srcAttr2Label;

	private JdbComboBox srcAttr2ComboBox;

	private JLabel prcAttr1Label;

	private JdbComboBox prcAttr1ComboBox;

	private JLabel prcAttr2Label;

	private JdbComboBox prcAttr2ComboBox;

	private com.borland.dx.dataset.StorageDataSet masterDataSet;

	private com.borland.dx.dataset.StorageDataSet progressDataSet;

	private com.borland.dx.dataset.StorageDataSet srcAttr1DataSet;

	private com.borland.dx.dataset.StorageDataSet srcAttr2DataSet;

	private com.borland.dx.dataset.StorageDataSet prcAttr1DataSet;

	private com.borland.dx.dataset.StorageDataSet prcAttr2DataSet;

	private com.borland.dx.dataset.StorageDataSet srcAttr1UnitDataSet;

	private com.borland.dx.dataset.StorageDataSet srcAttr2UnitDataSet;

	/**
	 * Set by checkPrivileges on the worker thread before the load hook runs. When it is false,
	 * applyLoadedData removes the CK progress option.
	 */
	private boolean privileged = false;

	/**
	 * Items passed to transfer and handed as they are to generatePrc.
	 */
	private Object[] selectedItems = null;

	/**
	 * One worker serves both the initial load and generation; each use installs its own worker and
	 * hook before calling start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Lets windowOpened start the load only once; the load hook clears it.
	 */
	private boolean pendingLoad = true;

	/**
	 * Read from the SALES_DATA_PRIVILEGE_FIELD parameter in fetchLookupSets and stays empty until
	 * then. It decides which privilege name the vender and vendee warehouse pickers pass.
	 */
	private String salesDataPrivilegeField = "";

	/**
	 * The custom-edit picker fills this record and the column's validate reads it, skipping the
	 * server lookup when its UNIT_NUM equals the new value; validate then clears it. The three
	 * records below follow the same pattern for their columns.
	 */
	private Record tranUnitRecord; // Used as temp variable by tranUnitNum column DisplayItem

	private Record venderRecord = null; // Used as temp variable by venderNum column DisplayItem

	private Record vdeWarehRecord = null; // Used as temp variable by vdeWarehNum column DisplayItem

	private Record vdrWarehRecord = null; // Used as temp variable by vdrWarehNum column DisplayItem

	private CancelAction cancelAction = new CancelAction();

	private GenerateAction generateAction = new GenerateAction();

	/**
	 * Semicolon-separated list from the RTC_ATTRIBUTES parameter. Each of PRC_ATTR_1, PRC_ATTR_2,
	 * SRC_ATTR_1 and SRC_ATTR_2 that appears adds a hidden code column, a description pick list
	 * and a combo box; other entries are ignored.
	 */
	private String rtcAttributes = "";
	/**
	 * Set in fetchLookupSets from the UNIT_IDP flag of the SRC_ATTR_1 code type definition; it
	 * chooses which pick-list set that attribute uses.
	 */
	private boolean srcAttr1UnitIdp = false; // 供应商辅助属性1受控与供应商
	private boolean srcAttr2UnitIdp = false; // 供应商辅助属性2受控与供应商
	/**
	 * Vender whose vender-scoped attribute codes are currently loaded; refreshVenderSets compares
	 * against it.
	 */
	private BigDecimal currentVenderId = Global.UNKNOWN_ID;
	/**
	 * Read once at construction from the consumer environment; it scopes the PRC attribute code
	 * lists.
	 */
	private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	/**
	 * Comes from the VENDER_ID map entry. It scopes the vendee warehouse lookup and picker and is
	 * separate from the VENDER_ID column that the user edits.
	 */
	private BigDecimal venderId = null;
	/**
	 * Comes from the VDR_WAREH_NUM map entry; applyLoadedData writes it into the VDE_WAREH_NUM
	 * column as its last step.
	 */
	private String vdrWarehNum = "";

	/**
	 * Picks the owner for the modal dialog: the parent itself if it is a Dialog or Frame, else its
	 * nearest such ancestor, else no owner. Both parent and map are dereferenced, so they must be
	 * non-null. The fields are set before setVisible because a modal setVisible does not return
	 * until the dialog is disposed, and the listeners and the load started on window open read
	 * them. Returns null in every case.
	 */
	public static Object transfer(Component parent, Object[] items, HashMap<String,Object> map) {
		SalesReturnContractTransferDialog instance;

		if (parent instanceof java.awt.Dialog) {
			instance = new SalesReturnContractTransferDialog((java.awt.Dialog) parent);
		} else if (parent instanceof Frame) {
			instance = new SalesReturnContractTransferDialog((Frame) parent);
		} else {
			Container p = parent.getParent();

			// Climbs the container chain until it finds a window type that can own a JDialog.
			while (p != null && !(p instanceof java.awt.Dialog)
					&& !(p instanceof Frame)) {
				p = p.getParent();
			}

			if (p != null) {
				if (p instanceof java.awt.Dialog) {
					instance = new SalesReturnContractTransferDialog((java.awt.Dialog) p);
				} else {
					instance = new SalesReturnContractTransferDialog((Frame) p);
				}
			} else {
				instance = new SalesReturnContractTransferDialog();
			}
		}

		instance.selectedItems = items;

		instance.vdrWarehNum = (String)map.get("VDR_WAREH_NUM");
		instance.venderId = (BigDecimal)map.get("VENDER_ID");
		
		instance.setLocationRelativeTo(parent);
		instance.setVisible(true);

		return null;
	}

	public SalesReturnContractTransferDialog() {
		super();
		initialize();
	}

	public SalesReturnContractTransferDialog(java.awt.Dialog parent) {
		super(parent);
		initialize();
	}

	public SalesReturnContractTransferDialog(Frame parent) {
		super(parent);
		initialize();
	}

	/**
	 * Asks for the PURCHASE_RETURN_CONTRACT_CHECK privilege with no unit scope. It runs inside the
	 * load worker, so privileged is known before applyLoadedData filters the progress options; the
	 * holder's content is not read.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		privileged = SysUserPaHelper.validate(null, "PURCHASE_RETURN_CONTRACT_CHECK",
				Global.UNKNOWN_ID, holder);
	}

	/**
	 * Errors from building components are printed and swallowed, so the dialog can still appear
	 * with whatever was built. Making Generate the default button lets Enter start generation.
	 */
	private void initialize() {
		try {
			createComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());

		getRootPane().setDefaultButton(generateButton);
	}

	/**
	 * Builds the single-row master dataset and the fixed part of the form. The four attribute
	 * labels and combo boxes are created here but not added to the panel; applyLoadedData places
	 * only the configured ones, in rows below the transport unit row.
	 */
	private void createComponents() throws Exception {
		masterDataSet = new com.borland.dx.dataset.StorageDataSet();
		progressDataSet = new com.borland.dx.dataset.StorageDataSet();
		prcAttr1DataSet = new com.borland.dx.dataset.StorageDataSet();
		prcAttr2DataSet = new com.borland.dx.dataset.StorageDataSet();
		srcAttr1UnitDataSet = new com.borland.dx.dataset.StorageDataSet();
		srcAttr2UnitDataSet = new com.borland.dx.dataset.StorageDataSet();
		srcAttr1DataSet = new com.borland.dx.dataset.StorageDataSet();
		srcAttr2DataSet = new com.borland.dx.dataset.StorageDataSet();

		// Id columns are hidden. The visible number column sets each id and name through its
		// change listener.
		com.borland.dx.dataset.Column vdeWarehIdColumn = new com.borland.dx.dataset.Column();
		vdeWarehIdColumn.setVisible(0);
		vdeWarehIdColumn.setModel("PSC.VDE_WAREH_ID");
		com.borland.dx.dataset.Column vdeWarehNumColumn = new com.borland.dx.dataset.Column();
		vdeWarehNumColumn
				.addColumnChangeListener(new MasterDataSetVdeWarehNumColumnChangeListener());
		vdeWarehNumColumn
				.addColumnCustomEditListener(new MasterDataSetVdeWarehNumColumnCustomEditListener());
		vdeWarehNumColumn.setCustomEditable(true);
		vdeWarehNumColumn.setModel("VDE_WAREH.VDE_WAREH_NUM");
		com.borland.dx.dataset.Column vdeWarehNameColumn = new com.borland.dx.dataset.Column();
		vdeWarehNameColumn.setModel("VDE_WAREH.VDE_WAREH_NAME");
		com.borland.dx.dataset.Column venderIdColumn = new com.borland.dx.dataset.Column();
		venderIdColumn.setVisible(0);
		venderIdColumn.setModel("RTC.VENDER_ID");
		com.borland.dx.dataset.Column venderCodeColumn = new com.borland.dx.dataset.Column();
		venderCodeColumn.setCustomEditable(true);
		venderCodeColumn.setModel("VENDER.VENDER_CODE");
		com.borland.dx.dataset.Column venderNumColumn = new com.borland.dx.dataset.Column();
		venderNumColumn.setCustomEditable(true);
		venderNumColumn.setModel("VENDER.VENDER_NUM");
		venderNumColumn
				.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
		venderNumColumn
				.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());
		com.borland.dx.dataset.Column venderNameColumn = new com.borland.dx.dataset.Column();
		venderNameColumn.setModel("VENDER.VENDER_NAME");
		com.borland.dx.dataset.Column vdrWarehIdColumn = new com.borland.dx.dataset.Column();
		vdrWarehIdColumn.setVisible(0);
		vdrWarehIdColumn.setModel("RTC.VDR_WAREH_ID");
		com.borland.dx.dataset.Column vdrWarehNumColumn = new com.borland.dx.dataset.Column();
		vdrWarehNumColumn
				.addColumnChangeListener(new MasterDataSetVdrWarehNumColumnChangeListener());
		vdrWarehNumColumn
				.addColumnCustomEditListener(new MasterDataSetVdrWarehNumColumnCustomEditListener());
		vdrWarehNumColumn.setCustomEditable(true);
		vdrWarehNumColumn.setModel("VDR_WAREH.VDR_WAREH_NUM");
		com.borland.dx.dataset.Column vdrWarehNameColumn = new com.borland.dx.dataset.Column();
		vdrWarehNameColumn.setModel("VDR_WAREH.VDR_WAREH_NAME");
		com.borland.dx.dataset.Column tranUnitIdColumn = new com.borland.dx.dataset.Column();
		tranUnitIdColumn.setModel("RTC.TRAN_UNIT_ID");
		com.borland.dx.dataset.Column tranUnitNumColumn = new com.borland.dx.dataset.Column();
		tranUnitNumColumn
				.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
		tranUnitNumColumn
				.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
		tranUnitNumColumn.setCustomEditable(true);
		tranUnitNumColumn.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
		com.borland.dx.dataset.Column tranUnitNameColumn = new com.borland.dx.dataset.Column();
		tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
		com.borland.dx.dataset.Column progressColumn = new com.borland.dx.dataset.Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("RTC.PROGRESS");
		com.borland.dx.dataset.Column progressDescColumn = new com.borland.dx.dataset.Column();
		// The progress pick list shows DESCRIPTION from progressDataSet and writes the matching
		// CODE into the hidden PROGRESS column, which Generate sends.
		progressDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				progressDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				vdeWarehIdColumn, vdeWarehNumColumn, vdeWarehNameColumn,
				venderIdColumn, venderNumColumn, venderNameColumn,
				vdrWarehIdColumn, vdrWarehNumColumn, vdrWarehNameColumn,
				tranUnitIdColumn, tranUnitNumColumn, tranUnitNameColumn,
				progressColumn, progressDescColumn });
		masterDataSet.open();

		setName("SalesReturnContractTransferDialog");
		// Modal, so transfer blocks until the dialog closes.
		setModal(true);
		getContentPane().setLayout(new BorderLayout());
		addWindowListener(new ThisWindowListener());
		setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
		setResizable(true);
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"TRANSFER_TO"), DataModel.getDefault()
				.getCaption("PRC")));
		{
			mainPanel = new JPanel();
			java.awt.GridBagLayout mainPanelGBL = new java.awt.GridBagLayout();
			// Rows 1, 3, 5 and 7 hold the fixed fields with 5-pixel gaps between them. Rows 9 and
			// 11 receive attribute combos in applyLoadedData, row 13 holds progress and row 14 the
			// spacer.
			mainPanelGBL.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
					0, 0, 0, 5 };
			// Columns 1 to 2 and 4 to 5 are label and field pairs, with 5-pixel gap columns around
			// them.
			mainPanelGBL.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
			mainPanel.setLayout(mainPanelGBL);
			mainPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
					.getCaption("CONTENT"),
					TitledBorder.LEFT,
					TitledBorder.DEFAULT_POSITION, null, null));
			getContentPane().add(mainPanel, java.awt.BorderLayout.NORTH);
			{
				vdeWarehNumLabel = new JLabel();
				vdeWarehNumLabel.setText(DataModel.getDefault().getLabel(
						"VDE_WAREH.VDE_WAREH_NUM"));
				mainPanel.add(vdeWarehNumLabel,
						new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				vdeWarehNumPanel = new JPanel();
				vdeWarehNumPanel.setLayout(new BorderLayout());
				mainPanel.add(vdeWarehNumPanel,
						new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
				{
					vdeWarehNumField = new JdbTextField();
					vdeWarehNumField.setColumns(8);
					vdeWarehNumField.setDataSet(masterDataSet);
					vdeWarehNumField.setColumnName("VDE_WAREH_NUM");
					vdeWarehNumPanel.add(vdeWarehNumField);
				}
				{
					vdeWarehNumButton = new JdbButton();
					vdeWarehNumButton.setDataSet(masterDataSet);
					vdeWarehNumButton.setColumnName("VDE_WAREH_NUM");
					vdeWarehNumButton
							.setMargin(new java.awt.Insets(0, 0, 0, 0));
					vdeWarehNumButton
							.setIcon(new ImageIcon(
									getClass()
											.getClassLoader()
											.getResource(
													"com/jalratro/workbench/resources/buttons/find.png")));
					vdeWarehNumPanel.add(vdeWarehNumButton,
							java.awt.BorderLayout.EAST);
				}
			}
			{
				vdeWarehNameLabel = new JLabel();
				vdeWarehNameLabel.setText(DataModel.getDefault().getLabel(
						"VDE_WAREH.VDE_WAREH_NAME"));
				mainPanel.add(vdeWarehNameLabel,
						new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				vdeWarehNameField = new JdbTextField();
				vdeWarehNameField.setDataSet(masterDataSet);
				vdeWarehNameField.setColumnName("VDE_WAREH_NAME");
				vdeWarehNameField.setEditable(false);
				mainPanel.add(vdeWarehNameField,
						new java.awt.GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				venderNumLabel = new JLabel();
				venderNumLabel.setForeground(SystemColor.activeCaption);
				venderNumLabel.setText(DataModel.getDefault().getLabel(
						"VENDER.VENDER_NUM"));
				mainPanel.add(venderNumLabel,
						new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				venderNumPanel = new JPanel();
				venderNumPanel.setLayout(new BorderLayout());
				mainPanel.add(venderNumPanel,
						new java.awt.GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
				{
					venderNumField = new JdbTextField();
					venderNumField.setDataSet(masterDataSet);
					venderNumField.setColumnName("VENDER_NUM");
					venderNumPanel.add(venderNumField, BorderLayout.CENTER);
				}
				{
					venderNumButton = new JdbButton();
					venderNumButton.setDataSet(masterDataSet);
					venderNumButton.setColumnName("VENDER_NUM");
					venderNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
					venderNumButton
							.setIcon(new ImageIcon(
									SalesReturnContractTransferDialog.class
											.getClassLoader()
											.getResource(
													"com/jalratro/workbench/resources/buttons/find.png")));
					venderNumPanel.add(venderNumButton,
							java.awt.BorderLayout.EAST);
				}
			}
			{
				venderNameLabel = new JLabel();
				venderNameLabel.setText(DataModel.getDefault().getLabel(
						"VENDER.VENDER_NAME"));
				mainPanel.add(venderNameLabel,
						new java.awt.GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				venderNameField = new JdbTextField();
				venderNameField.setEditable(false);
				venderNameField.setDataSet(masterDataSet);
				venderNameField.setColumnName("VENDER_NAME");
				venderNameField.setColumns(16);
				mainPanel.add(venderNameField,
						new java.awt.GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				vdrWarehNumLabel = new JLabel();
				vdrWarehNumLabel.setText(DataModel.getDefault().getLabel(
						"VDR_WAREH.VDR_WAREH_NUM"));
				mainPanel.add(vdrWarehNumLabel,
						new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				vdrWarehNumPanel = new JPanel();
				vdrWarehNumPanel.setLayout(new BorderLayout());
				mainPanel.add(vdrWarehNumPanel,
						new java.awt.GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
				{
					vdrWarehNumField = new JdbTextField();
					vdrWarehNumField.setDataSet(masterDataSet);
					vdrWarehNumField.setColumnName("VDR_WAREH_NUM");
					vdrWarehNumPanel.add(vdrWarehNumField);
				}
				{
					vdrWarehNumButton = new JdbButton();
					vdrWarehNumButton.setDataSet(masterDataSet);
					vdrWarehNumButton.setColumnName("VDR_WAREH_NUM");
					vdrWarehNumButton
							.setMargin(new java.awt.Insets(0, 0, 0, 0));
					vdrWarehNumButton
							.setIcon(new ImageIcon(
									SalesReturnContractTransferDialog.class
											.getClassLoader()
											.getResource(
													"com/jalratro/workbench/resources/buttons/find.png")));
					vdrWarehNumPanel.add(vdrWarehNumButton,
							java.awt.BorderLayout.EAST);
				}
			}
			{
				vdrWarehNameLabel = new JLabel();
				vdrWarehNameLabel.setText(DataModel.getDefault().getLabel(
						"VDR_WAREH.VDR_WAREH_NAME"));
				mainPanel.add(vdrWarehNameLabel,
						new java.awt.GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				vdrWarehNameField = new JdbTextField();
				vdrWarehNameField.setDataSet(masterDataSet);
				vdrWarehNameField.setColumnName("VDR_WAREH_NAME");
				vdrWarehNameField.setEditable(false);
				mainPanel.add(vdrWarehNameField,
						new java.awt.GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				tranUnitNumLabel = new JLabel();
				tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
						"TRAN_UNIT.TRAN_UNIT_NUM"));
				mainPanel.add(tranUnitNumLabel,
						new java.awt.GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				tranUnitNumPanel = new JPanel();
				tranUnitNumPanel.setLayout(new BorderLayout());
				mainPanel.add(tranUnitNumPanel,
						new java.awt.GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
				{
					tranUnitNumField = new JdbTextField();
					tranUnitNumPanel.add(tranUnitNumField);
					tranUnitNumField.setDataSet(masterDataSet);
					tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
				}
				{
					tranUnitNumButton = new JdbButton();
					tranUnitNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
					tranUnitNumButton
							.setIcon(new ImageIcon(
									SalesReturnContractTransferDialog.class
											.getClassLoader()
											.getResource(
													"com/jalratro/workbench/resources/buttons/find.png")));
					tranUnitNumButton.setDataSet(masterDataSet);
					tranUnitNumButton.setColumnName("TRAN_UNIT_NUM");
					tranUnitNumPanel.add(tranUnitNumButton,
							java.awt.BorderLayout.EAST);
				}
			}
			{
				tranUnitNameLabel = new JLabel();
				tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
						"TRAN_UNIT.TRAN_UNIT_NAME"));
				mainPanel.add(tranUnitNameLabel,
						new java.awt.GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				tranUnitNameField = new JdbTextField();
				tranUnitNameField.setEditable(false);
				tranUnitNameField.setDataSet(masterDataSet);
				tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
				mainPanel.add(tranUnitNameField,
						new java.awt.GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				prcAttr1Label = new JLabel();
				prcAttr1Label.setText(DataModel.getDefault().getLabel(
						"RTC.PRC_ATTR_1"));
			}
			{
				prcAttr1ComboBox = new JdbComboBox();
			}
			{
				prcAttr2Label = new JLabel();
				prcAttr2Label.setText(DataModel.getDefault().getLabel(
						"RTC.PRC_ATTR_2"));
			}
			{
				prcAttr2ComboBox = new JdbComboBox();
			}
			{
				srcAttr1Label = new JLabel();
				srcAttr1Label.setText(DataModel.getDefault().getLabel(
						"RTC.SRC_ATTR_1"));
			}
			{
				srcAttr1ComboBox = new JdbComboBox();
			}
			{
				srcAttr2Label = new JLabel();
				srcAttr2Label.setText(DataModel.getDefault().getLabel(
						"RTC.SRC_ATTR_2"));
			}
			{
				srcAttr2ComboBox = new JdbComboBox();
			}
			{
				progressLabel = new JLabel();
				progressLabel.setText(DataModel.getDefault().getLabel(
						"RTC.PROGRESS"));
				mainPanel.add(progressLabel,
						new java.awt.GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
								java.awt.GridBagConstraints.WEST,
								java.awt.GridBagConstraints.NONE,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				progressComboBox = new JdbComboBox();
				// An eight-character prototype sets the combo's preferred width instead of
				// measuring its items.
				progressComboBox.setPrototypeDisplayValue(StringUtilities
						.stringOfChar('A', 8));
				progressComboBox.setDataSet(masterDataSet);
				progressComboBox.setColumnName("PROGRESS_DESC");
				mainPanel.add(progressComboBox,
						new java.awt.GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
								java.awt.GridBagConstraints.CENTER,
								java.awt.GridBagConstraints.HORIZONTAL,
								new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
			{
				// The spacer takes all extra vertical height, so the fields stay at the top.
				spacerPanel = new JPanel();
				mainPanel.add(spacerPanel, new java.awt.GridBagConstraints(1,
						14, 1, 1, 0.0, 1.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
			}
		}
		{
			southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);
			{
				// Left empty here; windowOpened passes it to the wire worker as its display area.
				southWestPanel = new JPanel();
				southWestPanel.setLayout(new BorderLayout());
				southPanel.add(southWestPanel, java.awt.BorderLayout.WEST);
			}
			{
				actionPanel = new JPanel();
				java.awt.GridBagLayout actionPanelGBL = new java.awt.GridBagLayout();
				actionPanelGBL.rowHeights = new int[] { 5, 0, 5 };
				actionPanelGBL.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5 };
				actionPanel.setLayout(actionPanelGBL);
				southPanel.add(actionPanel, java.awt.BorderLayout.CENTER);
				{
					displayAfterGeneratedCheckBox = new JCheckBox();
					displayAfterGeneratedCheckBox
							.setText(DataModel.getDefault().getCaption(
									"DISPLAY_AFTER_GENERATED"));
					actionPanel
							.add(displayAfterGeneratedCheckBox,
									new java.awt.GridBagConstraints(1, 1, 1, 1,
											0.0, 0.0,
											java.awt.GridBagConstraints.WEST,
											java.awt.GridBagConstraints.NONE,
											new java.awt.Insets(0, 0, 0, 0), 0,
											0));
				}
				{
					// The filler takes the spare width, which pushes the two buttons to the right.
					fillerPanel = new JPanel();
					actionPanel.add(fillerPanel,
							new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0,
									1.0, java.awt.GridBagConstraints.WEST,
									java.awt.GridBagConstraints.BOTH,
									new java.awt.Insets(0, 0, 0, 0), 0, 0));
				}
				{
					generateButton = new JButton();
					generateButton.setAction(generateAction);
					actionPanel
							.add(generateButton,
									new java.awt.GridBagConstraints(3, 1, 1, 1,
											0.0, 0.0,
											java.awt.GridBagConstraints.EAST,
											java.awt.GridBagConstraints.NONE,
											new java.awt.Insets(0, 0, 0, 0), 0,
											0));
				}
				{
					cancelButton = new JButton();
					cancelButton.setAction(cancelAction);
					actionPanel.add(cancelButton,
							new java.awt.GridBagConstraints(5, 1, 1, 1, 0.0,
									0.0, java.awt.GridBagConstraints.EAST,
									java.awt.GridBagConstraints.NONE,
									new java.awt.Insets(0, 0, 0, 0), 0, 0));
				}
			}
		}
	}

	/**
	 * Runs in the load hook with the array from fetchLookupSets. It filters the progress codes and
	 * loads the attribute pick-list sets. It then adds a hidden code column and a description
	 * column to masterDataSet for each configured attribute and lays their combos out two per row.
	 * Any exception is shown by the hook in a message box.
	 */
	private void applyLoadedData(Object data) throws Exception {
		Object[] dataArray = (Object[]) data;

		DataSetHelper.loadFromRecordSet(progressDataSet,
				(RecordSet) dataArray[0]);

		Vector<CodeValue> codeValueVec = new Vector<CodeValue>();
		codeValueVec.add(new CodeValue("", ""));
		// Key row used below to find the CK code.
		DataRow row = new DataRow(progressDataSet, "CODE");
		// Walks from the last row down so that deleteRow does not shift rows still to be visited,
		// and keeps only CN and CK. Example: codes XX, CN, YY, CK leave CN and CK.
		for (int i = progressDataSet.rowCount() - 1; i >= 0; --i) {
			progressDataSet.goToRow(i);

			if (!progressDataSet.getString("CODE").equals("CN")
					&& !progressDataSet.getString("CODE").equals("CK")) {
				progressDataSet.deleteRow();
			}
		}
		if (!privileged) {// 没有通过"审核"的权限,则不能包含"已审核"选项
			row.setString("CODE", "CK");
			// locate moves the cursor to the CK row so that deleteRow removes that option.
			progressDataSet.locate(row, 32);
			progressDataSet.deleteRow();
		}
		progressDataSet.post();

		// Lookup sets sit at fixed positions filled by fetchLookupSets
		if (null != rtcAttributes && rtcAttributes.length() > 0) {
			// Index choice mirrors fetchLookupSets: PRC attributes at 2 and 3, SRC attributes at 4
			// and 5 when shared, or at 6 and 7 when they depend on the vender.
			for (String attr : rtcAttributes.split(";")) {
				if (attr.equals("PRC_ATTR_1")) {
					DataSetHelper.loadFromRecordSet(prcAttr1DataSet,
							(RecordSet) dataArray[2]);
				} else if (attr.equals("PRC_ATTR_2")) {
					DataSetHelper.loadFromRecordSet(prcAttr2DataSet,
							(RecordSet) dataArray[3]);
				} else if (attr.equals("SRC_ATTR_1")) {
					// The branch follows srcAttr1UnitIdp as fetchLookupSets set it, so the set
					// that gets rows is the one the pick list below binds to.
					if(srcAttr1UnitIdp){
						DataSetHelper.loadFromRecordSet(srcAttr1UnitDataSet,
								(RecordSet) dataArray[6]);
					}else{
						DataSetHelper.loadFromRecordSet(srcAttr1DataSet,
								(RecordSet) dataArray[4]);
					}
				} else if (attr.equals("SRC_ATTR_2")) {
					if(srcAttr2UnitIdp){
						DataSetHelper.loadFromRecordSet(srcAttr2UnitDataSet,
								(RecordSet) dataArray[7]);
					}else{
						DataSetHelper.loadFromRecordSet(srcAttr2DataSet,
								(RecordSet) dataArray[5]);
					}
				}
			}
		}

		if (null != rtcAttributes && rtcAttributes.length() > 0) {
			for (String attr : rtcAttributes.split(";")) {
				// Each attribute gets a hidden RTC column named after it and a visible description
				// column. The pick list copies CODE into the hidden column, which Generate reads
				// by the attribute name.
				com.borland.dx.dataset.Column col = new com.borland.dx.dataset.Column();
				col.setModel("RTC." + attr);
				col.setVisible(0);
				masterDataSet.addColumn(col);
				com.borland.dx.dataset.Column colx = new com.borland.dx.dataset.Column();
				colx.setModel("SYS_CODE_DESC." + attr + "_DESC");
				if (attr.equals("SRC_ATTR_1")) {
					if(srcAttr1UnitIdp){
						colx.setPickList(new com.borland.dx.dataset.PickListDescriptor(
								srcAttr1UnitDataSet, new String[] { "CODE" },
								new String[] { "DESCRIPTION" },
								new String[] { attr }, "DESCRIPTION", true));
						masterDataSet.addColumn(colx);
					}else{
						colx.setPickList(new com.borland.dx.dataset.PickListDescriptor(
								srcAttr1DataSet, new String[] { "CODE" },
								new String[] { "DESCRIPTION" },
								new String[] { attr }, "DESCRIPTION", true));
						masterDataSet.addColumn(colx);
					}
				} else if (attr.equals("SRC_ATTR_2")) {
					if(srcAttr2UnitIdp){
						colx.setPickList(new com.borland.dx.dataset.PickListDescriptor(
								srcAttr2UnitDataSet, new String[] { "CODE" },
								new String[] { "DESCRIPTION" },
								new String[] { attr }, "DESCRIPTION", true));
						masterDataSet.addColumn(colx);
					}else{
						colx.setPickList(new com.borland.dx.dataset.PickListDescriptor(
								srcAttr2DataSet, new String[] { "CODE" },
								new String[] { "DESCRIPTION" },
								new String[] { attr }, "DESCRIPTION", true));
						masterDataSet.addColumn(colx);
					}
				} else if (attr.equals("PRC_ATTR_1")
						|| attr.equals("PRC_ATTR_2")) {
					colx.setPickList(new com.borland.dx.dataset.PickListDescriptor(
							attr.equals("PRC_ATTR_1") ? prcAttr1DataSet
									: prcAttr2DataSet, new String[] { "CODE" },
							new String[] { "DESCRIPTION" },
							new String[] { attr }, "DESCRIPTION", true));
					masterDataSet.addColumn(colx);
				}
			}
		}
		// Places the configured attribute combos below the transport unit row.
		if (null != rtcAttributes && rtcAttributes.length() > 0) {
			GridBagLayout gbl = (GridBagLayout) mainPanel.getLayout();
			GridBagConstraints gbc = gbl.getConstraints(tranUnitNameField);
			int x = 1;
			// Starts two grid rows under tranUnitNameField. That field sits at row 7, so the first
			// attribute row is 9.
			int y = gbc.gridy + 2;
			JLabel label = null;
			JdbComboBox combo = null;
			String column = "";
			int cnt = 0;
			// The order here is fixed as PRC_ATTR_1, PRC_ATTR_2, SRC_ATTR_1, SRC_ATTR_2, whatever
			// the order in the parameter; presence is tested with contains.
			ArrayList<String> attrVec = new ArrayList<String>();
			if (rtcAttributes.contains("PRC_ATTR_1")) {
				attrVec.add("PRC_ATTR_1");
			}
			if (rtcAttributes.contains("PRC_ATTR_2")) {
				attrVec.add("PRC_ATTR_2");
			}
			if (rtcAttributes.contains("SRC_ATTR_1")) {
				attrVec.add("SRC_ATTR_1");
			}
			if (rtcAttributes.contains("SRC_ATTR_2")) {
				attrVec.add("SRC_ATTR_2");
			}
			for (int i = 0; i < attrVec.size(); i++) {
				String attr = attrVec.get(i);
				if (attr.equals("PRC_ATTR_1")) {
					label = prcAttr1Label;
					combo = prcAttr1ComboBox;
					column = "PRC_ATTR_1_DESC";
				} else if (attr.equals("PRC_ATTR_2")) {
					label = prcAttr2Label;
					combo = prcAttr2ComboBox;
					column = "PRC_ATTR_2_DESC";
				} else if (attr.equals("SRC_ATTR_1")) {
					label = srcAttr1Label;
					combo = srcAttr1ComboBox;
					column = "SRC_ATTR_1_DESC";
				} else if (attr.equals("SRC_ATTR_2")) {
					label = srcAttr2Label;
					combo = srcAttr2ComboBox;
					column = "SRC_ATTR_2_DESC";
				}
				// Two pairs go on each row, and every third pair restarts at column 1 two rows
				// lower. Example with three attributes: PRC_ATTR_1 at columns 1 and 2 of row 9,
				// PRC_ATTR_2 at columns 4 and 5 of row 9, SRC_ATTR_1 at columns 1 and 2 of row 11.
				if (cnt != 0 && cnt % 2 == 0) {
					x = 1;
					y += 2;
				}

				GridBagConstraints gbcLabel = new GridBagConstraints();
				gbcLabel.insets = new Insets(0, 0, 5, 0);
				gbcLabel.anchor = GridBagConstraints.WEST;
				gbcLabel.fill = GridBagConstraints.NONE;
				gbcLabel.gridwidth = 1;
				gbcLabel.gridx = x;
				gbcLabel.gridy = y;
				gbcLabel.weightx = 0;
				mainPanel.add(label, gbcLabel);

				GridBagConstraints gbcCombo = new GridBagConstraints();
				gbcCombo.insets = new Insets(0, 0, 5, 0);
				gbcCombo.anchor = GridBagConstraints.CENTER;
				gbcCombo.fill = GridBagConstraints.HORIZONTAL;
				gbcCombo.gridx = x + 1;
				gbcCombo.gridy = y;
				gbcCombo.weightx = 1.0;
				mainPanel.add(combo, gbcCombo);

				// Binding comes after the description column was added above, because the combo
				// binds by column name.
				combo.setDataSet(masterDataSet);
				combo.setColumnName(column);

				cnt++;
				x += 3;
			}
			mainPanel.validate();
			mainPanel.repaint();
			// Re-packs so that the dialog grows to fit the new rows.
			pack();
		}
		masterDataSet.setString("VDE_WAREH_NUM", vdrWarehNum);
	}

	/**
	 * Runs on the worker thread and returns an eight-slot array: slot 0 holds the RTC_PROG codes,
	 * 2 and 3 the PRC attribute codes, 4 and 5 the shared SRC codes, and 6 and 7 the vender-scoped
	 * SRC codes. Slot 1 and the slots of unconfigured attributes stay null. It also sets
	 * salesDataPrivilegeField, rtcAttributes and the two UnitIdp flags, so it must finish before
	 * applyLoadedData.
	 */
	private Object fetchLookupSets() throws Exception {
		RecordSet[] sets = new RecordSet[8];
		sets[0] = SysCodeHelper.getRecordSet("RTC_PROG");
		salesDataPrivilegeField = SysParameterHelper.getValue(
				"SALES_DATA_PRIVILEGE_FIELD");

		VariantHolder holder = new VariantHolder();

		rtcAttributes = SysParameterHelper.getValue("RTC_ATTRIBUTES");
		// Without configured attributes, only slot 0 is filled.
		if (null!=rtcAttributes && rtcAttributes.length() > 0) {
			SysCode sysCodeProxy = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SysCode.class);
	
			VariantHolder dataHolder = new VariantHolder();
			dataHolder.value = new TransientRecordSet();
			HashMap<String, Object> wrapper = new HashMap<String, Object>();
	
			// OR filter that fetches the SRC_ATTR_1 and SRC_ATTR_2 code type definitions; their
			// UNIT_IDP flag says whether their codes depend on the vender.
			ConditionTree condition = new ConditionTree();
			condition.setRoot(new ConditionJointNode("OR"));
	
			// 添加筛选条件
			ConditionLeafNode attr1 = new ConditionLeafNode("CODE_TYPE",
					22, "=");
			attr1.setString("SRC_ATTR_1");
			condition.addChildLast(condition.getRoot(), attr1);
			ConditionLeafNode attr2 = new ConditionLeafNode("CODE_TYPE",
					22, "=");
			attr2.setString("SRC_ATTR_2");
			condition.addChildLast(condition.getRoot(), attr2);

			wrapper.put("filter", condition);
			// A false return carries its message in holder, and the message becomes a
			// RuntimeException that ends the fetch.
			if (!sysCodeProxy.list(wrapper, dataHolder, holder)) {
				throw new RuntimeException((String) holder.value);
			}
			RecordSet rs = (RecordSet) dataHolder.value;
			for (String attr : rtcAttributes.split(";")) {
				if (attr.equals("PRC_ATTR_1")) {
					// PRC attribute codes are scoped by the owner read at construction.
					sets[2] = SysCodeHelper.getRecordSet(
							ownerId, attr);
				} else if (attr.equals("PRC_ATTR_2")) {
					sets[3] = SysCodeHelper.getRecordSet(
							ownerId, attr);
				} else if (attr.equals("SRC_ATTR_1")) {
					// Takes the first matching definition. If none matches, the flag stays false
					// and the shared list at slot 4 is used.
					for(int i=0; i<rs.recordCount(); i++){
						if(rs.getRecord(i).getField("CODE_TYPE").getString().equals("SRC_ATTR_1")){
							srcAttr1UnitIdp = BoolStr.getBoolean(rs.getRecord(i).getField("UNIT_IDP").getString());
							break;
						}
					}
					// Vender-scoped codes are first loaded for UNKNOWN_ID, since no vender is
					// chosen yet; refreshVenderSets reloads them when the vender changes.
					if(srcAttr1UnitIdp){
						sets[6] = SysCodeHelper
						.getRecordSet(Global.UNKNOWN_ID, attr);
					}else{
						sets[4] = SysCodeHelper
						.getRecordSet(Global.GLOBAL_ID, attr);
					}
				} else if (attr.equals("SRC_ATTR_2")) {
					for(int i=0; i<rs.recordCount(); i++){
						if(rs.getRecord(i).getField("CODE_TYPE").getString().equals("SRC_ATTR_2")){
							srcAttr2UnitIdp = BoolStr.getBoolean(rs.getRecord(i).getField("UNIT_IDP").getString());
							break;
						}
					}
					if(srcAttr2UnitIdp){
						sets[7] = SysCodeHelper
						.getRecordSet(Global.UNKNOWN_ID, attr);
					}else{
						sets[5] = SysCodeHelper
						.getRecordSet(Global.GLOBAL_ID, attr);
					}
				}
			}
			return sets;
		}
		return sets;
	}

	/**
	 * Called from the vender column's changed listener. For each SRC attribute that depends on the
	 * vender and whose set is open, it clears the set and reloads codes for venderId when the set
	 * is empty or the id differs from currentVenderId. It then records venderId as current.
	 */
	private void refreshVenderSets(BigDecimal venderId) {
		// A cleared vender uses the same id as the first load.
		if(venderId == null){
			venderId = Global.UNKNOWN_ID;
		}
		if(srcAttr1UnitIdp && srcAttr1UnitDataSet.isOpen()){
			currentVenderId = Global.UNKNOWN_ID;
			if(srcAttr1UnitDataSet.rowCount()==0 || currentVenderId.compareTo(venderId) != 0){
				// Removing the old rows first keeps codes of the previous vender out of the pick
				// list.
				srcAttr1UnitDataSet.deleteAllRows();
				DataSetHelper.loadFromRecordSet(srcAttr1UnitDataSet,
						SysCodeHelper.getRecordSet(venderId, "SRC_ATTR_1"));
			}
		}
		if(srcAttr2UnitIdp && srcAttr2UnitDataSet.isOpen()){
			if(srcAttr2UnitDataSet.rowCount()==0 || currentVenderId.compareTo(venderId) != 0){
				srcAttr2UnitDataSet.deleteAllRows();
				DataSetHelper.loadFromRecordSet(srcAttr2UnitDataSet,
						SysCodeHelper.getRecordSet(venderId, "SRC_ATTR_2"));
			}
		}
		currentVenderId = venderId;
	}
	
	/**
	 * Closes without generating and discards the form values.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"),
					null);
		}

		/**
		 * Checks the two required fields, each with a message naming the field and focus moved to
		 * it. It then builds the parameter map and runs generation on the shared worker.
		 */
		public void actionPerformed(ActionEvent e) {
			if (masterDataSet.isNull("VENDER_NUM")) {
				JOptionPane
						.showMessageDialog(SalesReturnContractTransferDialog.this,
								MessageFormat.format(DataModel.getDefault()
										.getSentence(
												"MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption(
												"VENDER.VENDER_NUM")),
								getTitle(), JOptionPane.ERROR_MESSAGE);
				venderNumField.requestFocusInWindow();
				return;
			}

			if (masterDataSet.isNull("PROGRESS")) {
				JOptionPane.showMessageDialog(SalesReturnContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence(
										"MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("RTC.PROGRESS")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				progressComboBox.requestFocusInWindow();
				return;
			}

			final HashMap<String, Object> params = new HashMap<String, Object>();

			// Optional ids are put only when set, so the map lacks the key rather than holding
			// null. VENDER_ID and VDR_WAREH_ID are always put, VDR_WAREH_ID possibly as null.
			if (!masterDataSet.isNull("VDE_WAREH_ID")) {
				params.put("VDE_WAREH_ID", masterDataSet
						.getBigDecimal("VDE_WAREH_ID"));
			}
			params.put("VENDER_ID", masterDataSet.getBigDecimal("VENDER_ID"));
			params.put("VDR_WAREH_ID", masterDataSet.getBigDecimal("VDR_WAREH_ID"));
			if (!masterDataSet.isNull("TRAN_UNIT_ID")){
				params.put("TRAN_UNIT_ID", masterDataSet.getBigDecimal("TRAN_UNIT_ID"));
			}
			params.put("PROGRESS", masterDataSet.getString("PROGRESS"));

			// Attribute codes go in under the attribute name, and only for configured attributes
			// that have a value.
			if (null!=rtcAttributes && rtcAttributes.length() > 0) {
				for (String attr: rtcAttributes.split(";")) {
					if (attr.equals("PRC_ATTR_1")) {
						if(!masterDataSet.isNull("PRC_ATTR_1"))
							params.put("PRC_ATTR_1", masterDataSet.getString("PRC_ATTR_1"));
					} else if (attr.equals("PRC_ATTR_2")) {
						if(!masterDataSet.isNull("PRC_ATTR_2"))
							params.put("PRC_ATTR_2", masterDataSet.getString("PRC_ATTR_2"));
					} else if (attr.equals("SRC_ATTR_1")) {
						if(!masterDataSet.isNull("SRC_ATTR_1"))
							params.put("SRC_ATTR_1", masterDataSet.getString("SRC_ATTR_1"));
					} else if (attr.equals("SRC_ATTR_2")) {
						if(!masterDataSet.isNull("SRC_ATTR_2"))
							params.put("SRC_ATTR_2", masterDataSet.getString("SRC_ATTR_2"));
					}
				}
			}

			// The server call runs off the event thread. A false return becomes a RemoteException
			// with the server message; otherwise the returned value is the key of the new
			// document.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					SalesReturnContract sysSalesReturnContractProxy = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SalesReturnContract.class);

					VariantHolder contractIdHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					if (!sysSalesReturnContractProxy.generatePrc(selectedItems,
							params, contractIdHolder, messageHolder)) {
						throw new RemoteException((String) messageHolder.value);
					}
					return contractIdHolder.value;
				}
			});

			// This hook replaces the load hook and clears itself first. It then opens the new PRC
			// by its key or confirms completion, depending on the checkbox, and closes the dialog.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object data) {
					wireWorker.setHook(null);

					if (displayAfterGeneratedCheckBox.isSelected()) {
						DocHelper.showByKey(SalesReturnContractTransferDialog.this,
								"PRC", data);
					} else {
						JOptionPane.showMessageDialog(
								SalesReturnContractTransferDialog.this, DataModel
										.getDefault()
										.getSentence("MSG_DONE"),
								getTitle(), JOptionPane.INFORMATION_MESSAGE);
					}

					dispose();
				}
			});

			wireWorker.start();
		}
	}

	/**
	 * Turns a typed or picked transport unit number into the unit's id and name in the master row.
	 */
	private class MasterDataSetTranUnitNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant newValue) {
			// An emptied number sets the value and both derived columns to null.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("TRAN_UNIT_ID");

				dataSet.setAssignedNull("TRAN_UNIT_NAME");
			} else {
				// Skips the lookup when the picker cached a record with the same number. Otherwise
				// it looks the number up among VD units of the current owner and uses the first
				// returned record.
				if (null == tranUnitRecord
						|| !tranUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder dataHolder = new VariantHolder();
					dataHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								newValue.toString(), "VD", true, SalesReturnContractTransferDialog.this,
								dataHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						tranUnitRecord = ((RecordSet) dataHolder.value)
								.getRecord(0);

						// Replaces the typed value with the number as the record holds it.
						newValue.setString(tranUnitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						// Any failure becomes a DataAwareException tied to this column and field,
						// which rejects the edit.
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004,
								e.getMessage(), column, tranUnitNumField);
					}
				}

				dataSet.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("TRAN_UNIT_NAME", tranUnitRecord.getField(
						"UNIT_NAME").getString());

				// Cleared so that a later edit with the same text does a fresh lookup.
				tranUnitRecord = null;

			}
		}
	}

	/**
	 * Opens the VD unit picker for the owner. On a choice it caches the first record for the
	 * change listener and returns that record's number as the new value; on cancel it returns
	 * null.
	 */
	private class MasterDataSetTranUnitNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet unit;

			if ((unit = SysOwnerUnitSelectDialog.select(SalesReturnContractTransferDialog.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					"VD", null, false, true)) != null) {
				tranUnitRecord = unit.getRecord(0);

				com.borland.dx.dataset.Variant customEditedValue = new com.borland.dx.dataset.Variant(
						16);
				customEditedValue.setString(tranUnitRecord.getField("UNIT_NUM")
						.getString());

				return customEditedValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Same resolve pattern as the transport unit, but looks up WH units under venderId from the
	 * transfer map, not the VENDER_ID column.
	 */
	private class MasterDataSetVdeWarehNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("VDE_WAREH_ID");

				dataSet.setAssignedNull("VDE_WAREH_NAME");
			} else {
				if (null == vdeWarehRecord
						|| !vdeWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder dataHolder = new VariantHolder();
					dataHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(venderId, newValue
								.toString(), "WH", true, SalesReturnContractTransferDialog.this,
								dataHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						vdeWarehRecord = ((RecordSet) dataHolder.value)
								.getRecord(0);

						newValue.setString(vdeWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004,
								e.getMessage(), column, vdeWarehNumField);
					}
				}

				dataSet.setBigDecimal("VDE_WAREH_ID", vdeWarehRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("VDE_WAREH_NAME", vdeWarehRecord.getField(
						"UNIT_NAME").getString());

				vdeWarehRecord = null;

			}
		}
	}

	private class MasterDataSetVdeWarehNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet unit;
			boolean checkPrivilege = false;
			// Privilege checking applies when SALES_DATA_PRIVILEGE_FIELD is WAREHOUSE or VENDEE
			// AND WAREHOUSE. In that case the picker gets the ADD privilege for a new row and
			// MODIFY otherwise; in every other case it gets null.
			if (salesDataPrivilegeField.equals("WAREHOUSE")
					|| salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
				checkPrivilege = true;
			}
			// The picker lists WH units under venderId and passes WAREH_OF_DELIV_MODE with the
			// SELL;CMSL value list as its filter.
			if ((unit = SysOwnerUnitSelectDialog.select(
					SalesReturnContractTransferDialog.this, venderId, "WH",
					"WAREH_OF_DELIV_MODE", "SELL;CMSL", null, false, true,
					checkPrivilege ? (dataSet.isEditingNewRow() ? "PURCHASE_RETURN_CONTRACT_ADD"
							: "PURCHASE_RETURN_CONTRACT_MODIFY")
							: null)) != null) {
				vdeWarehRecord = unit.getRecord(0);

				com.borland.dx.dataset.Variant customEditedValue = new com.borland.dx.dataset.Variant(
						16);
				customEditedValue.setString(vdeWarehRecord.getField("UNIT_NUM")
						.getString());

				return customEditedValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves the return warehouse number within the vender chosen in the form.
	 */
	private class MasterDataSetVdrWarehNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant newValue) throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("VDR_WAREH_ID");

				dataSet.setAssignedNull("VDR_WAREH_NAME");
			} else {
				// This local venderId comes from the column and hides the field, so the return
				// warehouse depends on the vender the user entered.
				BigDecimal venderId = dataSet
						.getBigDecimal("VENDER_ID");

				// A null vender, or one whose intValue is zero, clears the warehouse, moves focus
				// to the vender field and rejects the edit with the required-field message.
				if (venderId == null || venderId.intValue() == 0) {
					dataSet.setAssignedNull("VDR_WAREH_ID");
					dataSet.setAssignedNull("VDR_WAREH_NAME");

					venderNumField.requestFocusInWindow();

					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault()
									.getCaption("VENDER.VENDER_NUM")));
				}

				if (null == vdrWarehRecord
						|| !vdrWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder dataHolder = new VariantHolder();
					dataHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(venderId, newValue
								.toString(), "WH", true, SalesReturnContractTransferDialog.this,
								dataHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						vdrWarehRecord = ((RecordSet) dataHolder.value)
								.getRecord(0);

						newValue.setString(vdrWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004,
								e.getMessage(), column, vdrWarehNumField);
					}
				}

				dataSet.setBigDecimal("VDR_WAREH_ID", vdrWarehRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("VDR_WAREH_NAME", vdrWarehRecord.getField(
						"UNIT_NAME").getString());

				vdrWarehRecord = null;

			}
		}
	}

	/**
	 * On a missing vender this picker shows an error box and returns null instead of throwing.
	 * With a vender set it lists that vender's WH units, passing WAREH_OF_RCV_MODE and SLRT;CMSR.
	 */
	private class MasterDataSetVdrWarehNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			BigDecimal venderId = dataSet
					.getBigDecimal("VENDER_ID");

			if (venderId == null || venderId.intValue() == 0) {
				dataSet.setAssignedNull("VDR_WAREH_ID");
				dataSet.setAssignedNull("VDR_WAREH_NAME");

				JOptionPane.showMessageDialog(SalesReturnContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault()
								.getSentence(
										"MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption(
										"VENDER.VENDER_NUM")), getTitle(),
						JOptionPane.ERROR_MESSAGE);
				venderNumField.requestFocusInWindow();

				return null;
			}

			RecordSet unit;

			if ((unit = SysOwnerUnitSelectDialog.select(SalesReturnContractTransferDialog.this,
					venderId, "WH", "WAREH_OF_RCV_MODE", "SLRT;CMSR", null,
					false, true, null)) != null) {
				vdrWarehRecord = unit.getRecord(0);

				com.borland.dx.dataset.Variant customEditedValue = new com.borland.dx.dataset.Variant(
						16);
				customEditedValue.setString(vdrWarehRecord.getField("UNIT_NUM")
						.getString());

				return customEditedValue;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetVenderNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		/**
		 * Runs after validate has written VENDER_ID, so refreshVenderSets gets the new id, or null
		 * when the vender was cleared. Vender-dependent SRC codes are nulled first because they
		 * belong to the previous vender.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if(srcAttr1UnitIdp){
				dataSet.setAssignedNull("SRC_ATTR_1");
			}
			if(srcAttr2UnitIdp){
				dataSet.setAssignedNull("SRC_ATTR_2");
			}
			refreshVenderSets(dataSet.getBigDecimal("VENDER_ID"));
		}
		
		public void validate(com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column,
				com.borland.dx.dataset.Variant newValue) {
			// Clearing the vender also clears the return warehouse, since that lookup is scoped by
			// vender.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);

				dataSet.setAssignedNull("VENDER_ID");

				dataSet.setAssignedNull("VENDER_NAME");

				dataSet.setAssignedNull("VDR_WAREH_ID");

				dataSet.setAssignedNull("VDR_WAREH_NUM");

				dataSet.setAssignedNull("VDR_WAREH_NAME");
			} else {
				// Looked up among VD units of the owner, the same way as the transport unit.
				if (null == venderRecord
						|| !venderRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder dataHolder = new VariantHolder();
					dataHolder.value = new TransientRecordSet();

					VariantHolder messageHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								newValue.toString(), "VD", true,
								SalesReturnContractTransferDialog.this, dataHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}

						venderRecord = ((RecordSet) dataHolder.value)
								.getRecord(0);

						newValue.setString(venderRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004,
								e.getMessage(), column, venderNumField);
					}
				}

				dataSet.setBigDecimal("VENDER_ID", venderRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("VENDER_NAME", venderRecord.getField(
						"UNIT_NAME").getString());

				// Any accepted vender number drops the current return warehouse, even if it is the
				// same vender again.
				dataSet.setAssignedNull("VDR_WAREH_ID");

				dataSet.setAssignedNull("VDR_WAREH_NUM");

				dataSet.setAssignedNull("VDR_WAREH_NAME");

				venderRecord = null;

			}
		}
	}

	/**
	 * Passes no privilege when SALES_DATA_PRIVILEGE_FIELD is WAREHOUSE; otherwise it passes
	 * PURCHASE_CONTRACT_ADD for a new row or PURCHASE_CONTRACT_MODIFY.
	 */
	private class MasterDataSetVenderNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {
		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet dataSet,
				com.borland.dx.dataset.Column column) {
			RecordSet unit;

			if ((unit = SysOwnerUnitSelectDialog.select(
					SalesReturnContractTransferDialog.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "VD", null, false, true,
					salesDataPrivilegeField.equals("WAREHOUSE") ? null
							: (dataSet.isEditingNewRow() ? "PURCHASE_CONTRACT_ADD"
									: "PURCHASE_CONTRACT_MODIFY"))) != null) {
				venderRecord = unit.getRecord(0);

				com.borland.dx.dataset.Variant customEditedValue = new com.borland.dx.dataset.Variant(
						16);
				customEditedValue.setString(unit.getRecord(0).getField(
						"UNIT_NUM").getString());

				return customEditedValue;
			} else {
				return null;
			}
		}
	}

	/**
	 * Starts the one-time load when the window first opens. The worker fetches lookup sets and
	 * checks the privilege off the event thread, and the hook applies the result. attachDesktop
	 * receives the title, southWestPanel, and mainPanel and southPanel as its components.
	 */
	private class ThisWindowListener extends java.awt.event.WindowAdapter {
		@Override
		public void windowOpened(java.awt.event.WindowEvent e) {
			if (!pendingLoad) {
				return;
			}

			wireWorker.attachDesktop(getTitle(),
					3, southWestPanel,
					new Component[] { mainPanel, southPanel });

			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object data) {
					// Cleared before applying, so a load that fails in applyLoadedData is still
					// not started again.
					pendingLoad = false;
					try {
						applyLoadedData(data);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(
								SalesReturnContractTransferDialog.this,
								ExceptionFormat.format(e), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// The fetch comes before the privilege check, and both finish before the hook,
					// which needs the privileged flag.
					Object data = fetchLookupSets();

					checkPrivileges();

					return data;
				}
			});

			wireWorker.start();
		}
	}
}
