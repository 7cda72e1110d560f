/*
 * Lets a user turn the given source objects into a new SLC document through a modal form, and
 * reports whether generation succeeded. The static transfer method builds the dialog, copies the
 * caller's vendee id and warehouse number into fields, and blocks on setVisible. On first open, a
 * background worker fetches the code record sets and the privilege flag. Its hook then runs
 * loadData on the event thread, which trims the progress codes, adds attribute columns and combo
 * boxes, and seeds the vendor warehouse. Column listeners resolve each typed or picked number into
 * an id and name in the single row of masterDataSet. GenerateAction reuses the same worker to call
 * generateSlc, and its hook sets generated and disposes the dialog.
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
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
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
import javax.swing.border.TitledBorder;

/**
 * One instance serves one call to transfer: construction lays out the form, windowOpened loads
 * data once, and Generate or Cancel ends it. Lookup state lives in fields shared between the
 * listener classes and the worker hooks, so those fields must only be touched on the event thread
 * or before the worker hook runs.
 */
public class PurchaseContractTransferDialog extends JDialog {

	/**
	 * Opens the modal dialog and blocks until it closes. Returns true only when generation
	 * succeeded. params must contain VDE_WAREH_NUM and VENDEE_ID; a missing parent chain falls
	 * back to an ownerless dialog.
	 */
	public static boolean transfer(Component parent, Object[] data, HashMap<String, Object> params) {
		// The constructor is chosen from the parent's type so the JDialog gets a proper Dialog or
		// Frame owner; the owner keeps the modal dialog above the calling window.
		PurchaseContractTransferDialog dialog;
		if (parent instanceof Dialog)
			dialog = new PurchaseContractTransferDialog((Dialog) parent);
		else if (parent instanceof Frame)
			dialog = new PurchaseContractTransferDialog((Frame) parent);
		else {
			Container parentParent;
			// Walks up until a Dialog or Frame owner is found, so the modal dialog stays above the
			// right window.
			for (parentParent = parent.getParent(); parentParent != null
					&& !(parentParent instanceof Dialog)
					&& !(parentParent instanceof Frame); parentParent = parentParent.getParent())
				;
			// When no ancestor is a Dialog or Frame, the loop ends with null and the dialog is
			// built without an owner.
			if (parentParent != null)
				if (parentParent instanceof Dialog)
					dialog = new PurchaseContractTransferDialog((Dialog) parentParent);
				else
					dialog = new PurchaseContractTransferDialog((Frame) parentParent);
			else
				dialog = new PurchaseContractTransferDialog();
		}

		// These fields must be set before setVisible, because windowOpened starts the load that
		// reads vdrWarehNum, and the warehouse listeners read vendeeId.
		dialog.sourceObjects = data;
	// The value stored under VDE_WAREH_NUM becomes vdrWarehNum, which loadData finally writes into
	// the VDR_WAREH_NUM column; a value that is not a String fails this cast with
	// ClassCastException.
	dialog.vdrWarehNum = (String) params.get("VDE_WAREH_NUM");
	// VENDEE_ID must be a BigDecimal or the cast throws; a missing key leaves vendeeId null, and
	// the vendor warehouse picker then refuses to open.
	dialog.vendeeId = (BigDecimal) params.get("VENDEE_ID");

		dialog.setLocationRelativeTo(parent);
		// Blocks here because the dialog is modal; generated is read only after it closes.
		dialog.setVisible(true);

		// Stays false after Cancel, after the window is closed from its frame, or after a failed
		// generation; only the generate hook sets it to true.
		return dialog.generated;
	}

	/**
	 * Used by transfer when the parent has no Dialog or Frame ancestor.
	 */
	public PurchaseContractTransferDialog() {
		initialize();
	}

	public PurchaseContractTransferDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	public PurchaseContractTransferDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * Runs on the worker thread right after fetchRecordSets; loadData reads privileged in the hook
	 * to decide whether the CK progress code stays.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder privileged = new VariantHolder();
		// The result is stored in the privileged field; the holder is discarded.
		this.privileged = SysUserPaHelper.validate(null, "SALES_CONTRACT_CHECK", Global.UNKNOWN_ID, privileged);
	}

	/**
	 * initComponents exceptions are only printed, so a failure there still lets the dialog pack
	 * and open with whatever components were created.
	 */
	private void initialize() {
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// This first pack sizes the fixed rows; loadData packs again after attribute rows are
		// added.
		pack();

		HelpManager.getDefault().registerHelpKey(getRootPane(),
				this.getClass().getName());
		// Enter triggers generation.
		getRootPane().setDefaultButton(generateButton);
	}

	/**
	 * Builds every data set and component; the attribute combo boxes are created here but are
	 * placed and bound only later in loadData.
	 */
	private void initComponents() throws Exception {
		// masterDataSet holds the single working row that every field binds to; the other data
		// sets are pick-list sources that loadData fills.
		masterDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		pucAttr1DataSet = new StorageDataSet();
		pucAttr2DataSet = new StorageDataSet();
		pucAttr1UnitDataSet = new StorageDataSet();
		pucAttr2UnitDataSet = new StorageDataSet();
		slcAttr1DataSet = new StorageDataSet();
		slcAttr2DataSet = new StorageDataSet();
		// Columns are later referred to by the part after the dot in their model, for example
		// PSC.VDR_WAREH_ID is read as VDR_WAREH_ID.
		Column vendeeIdColumn = new com.borland.dx.dataset.Column();
		vendeeIdColumn.setVisible(0);
		vendeeIdColumn.setModel("PSC.VDR_WAREH_ID");
		Column vendeeCodeColumn = new com.borland.dx.dataset.Column();
		// The change listener validates typed vendor warehouse numbers; the custom edit listener
		// supplies a value chosen in the picker, and validate then resolves it to an id and name.
		vendeeCodeColumn.addColumnChangeListener(new MasterDataSetVdrWarehNumColumnChangeListener());
		vendeeCodeColumn.addColumnCustomEditListener(new MasterDataSetVdrWarehNumColumnCustomEditListener());
		// Custom editing lets the bound find button call customEdit to fill this column from a
		// selection dialog.
		vendeeCodeColumn.setCustomEditable(true);
		vendeeCodeColumn.setModel("VDR_WAREH.VDR_WAREH_NUM");
		Column vendeeNameColumn = new com.borland.dx.dataset.Column();
		vendeeNameColumn.setModel("VDR_WAREH.VDR_WAREH_NAME");
		Column columnHidden = new com.borland.dx.dataset.Column();
		columnHidden.setVisible(0);
		columnHidden.setModel("PSC.VENDEE_ID");
		Column columnAttr1Order = new com.borland.dx.dataset.Column();
		columnAttr1Order.setCustomEditable(true);
		columnAttr1Order.setModel("VENDEE.VENDEE_CODE");
		// Vendee number column: validate fills VENDEE_ID and VENDEE_NAME and clears the receiving
		// warehouse, while changed clears per-unit attributes and reloads their code lists.
		Column columnAttr1 = new com.borland.dx.dataset.Column();
		columnAttr1.setCustomEditable(true);
		columnAttr1.setModel("VENDEE.VENDEE_NUM");
		columnAttr1.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
		columnAttr1.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());
		Column columnAttr1Desc = new com.borland.dx.dataset.Column();
		columnAttr1Desc.setModel("VENDEE.VENDEE_NAME");
		Column columnHidden2 = new com.borland.dx.dataset.Column();
		columnHidden2.setVisible(0);
		columnHidden2.setModel("PSC.VDE_WAREH_ID");
		// Receiving warehouse number; its validator refuses input until VENDEE_ID is set, because
		// the lookup is scoped to that vendee.
		Column columnAttr2Order = new com.borland.dx.dataset.Column();
		columnAttr2Order.addColumnChangeListener(new MasterDataSetVdeWarehNumColumnChangeListener());
		columnAttr2Order.addColumnCustomEditListener(new MasterDataSetVdeWarehNumColumnCustomEditListener());
		columnAttr2Order.setCustomEditable(true);
		columnAttr2Order.setModel("VDE_WAREH.VDE_WAREH_NUM");
		Column columnAttr2 = new com.borland.dx.dataset.Column();
		columnAttr2.setModel("VDE_WAREH.VDE_WAREH_NAME");
		// Despite the variable name, this column holds TRAN_UNIT_ID, which the transport unit
		// validator fills and GenerateAction sends.
		Column columnAttr2Desc = new com.borland.dx.dataset.Column();
		columnAttr2Desc.setModel("PSC.TRAN_UNIT_ID");
		// Transport unit number, resolved to TRAN_UNIT_ID and TRAN_UNIT_NAME by its listeners.
		Column columnPuc1 = new com.borland.dx.dataset.Column();
		columnPuc1.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
		columnPuc1.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
		columnPuc1.setCustomEditable(true);
		columnPuc1.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
		Column columnPuc1Desc = new com.borland.dx.dataset.Column();
		columnPuc1Desc.setModel("TRAN_UNIT.TRAN_UNIT_NAME");


		// Receives the chosen progress CODE from the pick list below; GenerateAction requires it
		// and sends it as PROGRESS.
		Column progressColumnHidden = new com.borland.dx.dataset.Column();
		progressColumnHidden.setVisible(0);
		progressColumnHidden.setModel("PSC.PROGRESS");
		Column progressColumn = new com.borland.dx.dataset.Column();
		// The pick list shows DESCRIPTION from progressDataSet, which loadData trims to the
		// allowed codes, and copies the matching CODE into PROGRESS.
		progressColumn.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" },
				"DESCRIPTION", true));
		progressColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		// Only these fixed columns exist at open; loadData appends two more per configured
		// attribute.
		masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				vendeeIdColumn, vendeeCodeColumn, vendeeNameColumn,
				columnHidden, columnAttr1, columnAttr1Desc,
				columnHidden2, columnAttr2Order, columnAttr2,
				columnAttr2Desc, columnPuc1, columnPuc1Desc,
				progressColumnHidden,
				progressColumn });

        // Opened with no rows yet; the first edit appends the single working row.
        masterDataSet.open();

		setName("PurchaseContractTransferDialog");
		// Modal, so setVisible in transfer blocks until dispose.
		setModal(true);
		addWindowListener(new ThisWindowListener());
		// Closing from the window frame disposes without touching generated, which the caller then
		// sees as false.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The TRANSFER_TO caption is a MessageFormat pattern that receives the SLC caption as its
		// first argument.
		setTitle(MessageFormat.format(                 
			DataModel.getDefault().getCaption("TRANSFER_TO"),
			DataModel.getDefault().getCaption("SLC")));

		//Begin main panel
		mainPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		// Odd rows hold fields and even rows are 5-pixel gaps; rows 9 to 12 are left for attribute
		// rows added in loadData, and row 13 holds progress.
		layout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 0, 0, 0,
				0, 5 };
		// Columns 0, 3 and 6 are 5-pixel gaps; each row has a label at gridx 1, a field at 2, a
		// label at 4 and a field at 5.
		layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		mainPanel.setLayout(layout);
		mainPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("CONTENT"), TitledBorder.LEFT,
				TitledBorder.DEFAULT_JUSTIFICATION, null, null));
		// The main panel goes north and the bottom panel south, so added attribute rows grow the
		// form downwards after a repack.
		getContentPane().add(mainPanel, BorderLayout.NORTH);

		vdrWarehNumLabel = new JLabel();
		vdrWarehNumLabel.setText(DataModel.getDefault().getLabel("VDR_WAREH.VDR_WAREH_NUM"));
        // Labels keep their natural width at weightx 0, while the field cells at gridx 2 and 5
        // take weightx 1 and share the extra width.
        mainPanel.add(vdrWarehNumLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));
		
		vdrWarehNumPanel = new JPanel();
		vdrWarehNumPanel.setLayout(new BorderLayout());
		// The panel holds the text field in its centre and the find button on its east edge, so
		// the button keeps its icon size.
		mainPanel.add(vdrWarehNumPanel, new GridBagConstraints(2, 1, 1, 1, 1.0,
										0.0, GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
		
		vdrWarehNumField = new JdbTextField();
		vdrWarehNumField.setColumns(8);
		vdrWarehNumField.setDataSet(masterDataSet);
		vdrWarehNumField.setColumnName("VDR_WAREH_NUM");
		vdrWarehNumPanel.add(vdrWarehNumField);
		// The button is bound to the same column, which is how it reaches the column's customEdit
		// listener.
		vdrWarehNumButton = new JdbButton();
		vdrWarehNumButton.setDataSet(masterDataSet);
		vdrWarehNumButton.setColumnName("VDR_WAREH_NUM");
		vdrWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		vdrWarehNumButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		vdrWarehNumPanel.add(vdrWarehNumButton, BorderLayout.EAST);
		

		vdrWarehNameLabel = new JLabel();
		vdrWarehNameLabel.setText(DataModel.getDefault().getLabel("VDR_WAREH.VDR_WAREH_NAME"));
		mainPanel.add(vdrWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));

		// Read-only; only the VDR_WAREH_NUM validator writes VDR_WAREH_NAME.
		vdrWarehNameField = new JdbTextField();
		vdrWarehNameField.setDataSet(masterDataSet);
		vdrWarehNameField.setColumnName("VDR_WAREH_NAME");
		vdrWarehNameField.setEditable(false);
		mainPanel.add(vdrWarehNameField, new GridBagConstraints(5, 1, 1, 1, 1.0,
										0.0, GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));		
		
		
		vendeeNumLabel = new JLabel();
		// Coloured differently from the other labels; VENDEE_NUM is the field GenerateAction
		// refuses to run without.
		vendeeNumLabel.setForeground(SystemColor.activeCaption);
		vendeeNumLabel.setText(DataModel.getDefault()
				.getLabel("VENDEE.VENDEE_NUM"));
		mainPanel.add(vendeeNumLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));

		vendeeNumPanel = new JPanel();
		vendeeNumPanel.setLayout(new BorderLayout());
		mainPanel.add(vendeeNumPanel, new GridBagConstraints(2, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Also the focus target when a warehouse entry or generation needs a vendee first.
        vendeeNumField = new JdbTextField();
		vendeeNumField.setDataSet(masterDataSet);
		vendeeNumField.setColumnName("VENDEE_NUM");
		vendeeNumPanel.add(vendeeNumField, BorderLayout.CENTER);		

		vendeeNumButton = new JdbButton();
		vendeeNumButton.setDataSet(masterDataSet);
		vendeeNumButton.setColumnName("VENDEE_NUM");
		vendeeNumButton.setMargin(new Insets(0, 0, 0, 0));
		vendeeNumButton
				.setIcon(new ImageIcon(PurchaseContractTransferDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		vendeeNumPanel.add(vendeeNumButton, BorderLayout.EAST);

		vendeeNameLabel = new JLabel();
		vendeeNameLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
		mainPanel.add(vendeeNameLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));

		// Filled by the vendee validator and cleared when the vendee number is emptied.
		vendeeNameField = new JdbTextField();
		vendeeNameField.setEditable(false);
		vendeeNameField.setDataSet(masterDataSet);
		vendeeNameField.setColumnName("VENDEE_NAME");
		vendeeNameField.setColumns(16);
		mainPanel.add(vendeeNameField, new GridBagConstraints(5, 3, 1, 1, 1.0,
										0.0, GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));

		
		vdeWarehNumLabel = new JLabel();
		vdeWarehNumLabel.setText(DataModel.getDefault().getLabel("VDE_WAREH.VDE_WAREH_NUM"));
        mainPanel.add(vdeWarehNumLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));
		
		vdeWarehNumPanel = new JPanel();
		vdeWarehNumPanel.setLayout(new BorderLayout());
		mainPanel.add(vdeWarehNumPanel, new GridBagConstraints(2, 5, 1, 1, 1.0,
										0.0, GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
		
		// Typing here requires VENDEE_ID, since the validator looks the warehouse up among that
		// vendee's units.
		vdeWarehNumField = new JdbTextField();
		vdeWarehNumField.setDataSet(masterDataSet);
		vdeWarehNumField.setColumnName("VDE_WAREH_NUM");
		vdeWarehNumPanel.add(vdeWarehNumField);
		vdeWarehNumButton = new JdbButton();
		vdeWarehNumButton.setDataSet(masterDataSet);
		vdeWarehNumButton.setColumnName("VDE_WAREH_NUM");
		vdeWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		vdeWarehNumButton.setIcon(new ImageIcon(PurchaseContractTransferDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		vdeWarehNumPanel.add(vdeWarehNumButton, BorderLayout.EAST);
		

		vdeWarehNameLabel = new JLabel();
		vdeWarehNameLabel.setText(DataModel.getDefault().getLabel("VDE_WAREH.VDE_WAREH_NAME"));
		mainPanel.add(vdeWarehNameLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));

		// Read-only; cleared together with VDE_WAREH_ID whenever the vendee changes.
		vdeWarehNameField = new JdbTextField();
		vdeWarehNameField.setDataSet(masterDataSet);
		vdeWarehNameField.setColumnName("VDE_WAREH_NAME");
		vdeWarehNameField.setEditable(false);
		mainPanel.add(vdeWarehNameField, new GridBagConstraints(5, 5, 1, 1, 1.0,
										0.0, GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
		
		tranUnitNumLabel = new JLabel();
		tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
        mainPanel.add(tranUnitNumLabel, new GridBagConstraints(
        		1, 7, 1, 1, 0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumPanel = new JPanel();
        tranUnitNumPanel.setLayout(new BorderLayout());
        // This cell has weightx 0 unlike the rows above, so its width comes from the weights other
        // rows give to the same grid column.
        mainPanel.add(tranUnitNumPanel, new GridBagConstraints(
        		2, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumField = new JdbTextField();
        tranUnitNumPanel.add(tranUnitNumField);
        tranUnitNumField.setDataSet(masterDataSet);
        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
        tranUnitNumButton = new JdbButton();
        tranUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
        tranUnitNumButton.setIcon(new ImageIcon(
        		PurchaseContractTransferDialog.class.getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));

        tranUnitNumButton.setDataSet(masterDataSet);
        tranUnitNumButton.setColumnName("TRAN_UNIT_NUM");
        tranUnitNumPanel.add(tranUnitNumButton, BorderLayout.EAST);

		tranUnitNameLabel = new JLabel();
		tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
		mainPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));

		tranUnitNameField = new JdbTextField();
		tranUnitNameField.setEditable(false);
		tranUnitNameField.setDataSet(masterDataSet);
		tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
		mainPanel.add(tranUnitNameField, new GridBagConstraints(5, 7, 1, 1, 0.0,
										0.0, GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));

		// The four attribute labels and combo boxes are not added here; loadData places only those
		// named in the PSC_ATTRIBUTES parameter.
		pucAttr1Label = new JLabel();
		pucAttr1Label.setText(DataModel.getDefault().getLabel("PSC.PUC_ATTR_1"));

		pucAttr1ComboBox = new JdbComboBox();
		pucAttr2Label = new JLabel();
		pucAttr2Label.setText(DataModel.getDefault().getLabel("PSC.PUC_ATTR_2"));


		pucAttr2ComboBox = new JdbComboBox();
		
		slcAttr1Label = new JLabel();
		slcAttr1Label.setText(DataModel.getDefault().getLabel("PSC.SLC_ATTR_1"));

		slcAttr1ComboBox = new JdbComboBox();
		slcAttr2Label = new JLabel();
		slcAttr2Label.setText(DataModel.getDefault().getLabel("PSC.SLC_ATTR_2"));

		slcAttr2ComboBox = new JdbComboBox();

		progressLabel = new JLabel();
		progressLabel.setText(DataModel.getDefault().getLabel("PSC.PROGRESS"));
        mainPanel.add(progressLabel, new GridBagConstraints(
				1, 13, 1, 1, 0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // The prototype of eight A characters fixes the preferred width regardless of how long the
        // progress descriptions are.
        progressComboBox = new JdbComboBox();
		progressComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 8));
		progressComboBox.setDataSet(masterDataSet);
		progressComboBox.setColumnName("PROGRESS_DESC");
        mainPanel.add(progressComboBox, new GridBagConstraints(
				2, 13, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

		// Sits in row 14 with weighty 1, so extra vertical space lands below the fields instead of
		// spreading them apart.
		spacerPanel = new JPanel();
        mainPanel.add(spacerPanel, new GridBagConstraints(1,
				14, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
		//End main panel

		//Begin bottom panel
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		// Left empty here; windowOpened attaches the worker's progress display to it.
		westPanel = new JPanel();
		westPanel.setLayout(new BorderLayout());
		bottomPanel.add(westPanel, BorderLayout.WEST);
		
		optionsPanel = new JPanel();
		layout = new GridBagLayout();
		layout.rowHeights = new int[] { 5, 0, 5 };
		layout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		optionsPanel.setLayout(layout);
		bottomPanel.add(optionsPanel, BorderLayout.CENTER);

		// Read by the generate hook to choose between opening the new document and a done message.
		displayAfterGeneratedCheckBox = new JCheckBox();
		displayAfterGeneratedCheckBox.setText(DataModel.getDefault()
				.getCaption("DISPLAY_AFTER_GENERATED"));
        optionsPanel.add(displayAfterGeneratedCheckBox, new GridBagConstraints(1, 1, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fillerPanel = new JPanel();
        optionsPanel.add(fillerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		generateButton = new JButton();
		// The actions are field initialisers, which run before the constructor calls initialize,
		// so they already exist here.
		generateButton.setAction(generateAction);
        optionsPanel.add(generateButton, new GridBagConstraints(3, 1, 1, 1, 0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
        optionsPanel.add(cancelButton, new GridBagConstraints(5, 1, 1, 1, 0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		//End bottom panel
	}

	/**
	 * Runs in the worker hook on the event thread; data is the RecordSet array built by
	 * fetchRecordSets, and attributes and the per-unit flags must already be set.
	 */
	private void loadData(Object data) throws Exception {
		Object[] recordSetArray = (Object[]) data;
		DataSetHelper.loadFromRecordSet(progressDataSet,
				(RecordSet) recordSetArray[0]);
		
		Vector<CodeValue> vec = new Vector<>();
		
		// This list is filled with one blank entry and is never read afterwards.
		vec.add(new CodeValue("", ""));
		
		// A one-column key row used to locate a progress code by CODE.
		DataRow key = new DataRow(progressDataSet, "CODE");
		
		// Walks backwards so deleteRow does not shift the rows still to be visited; only the CN
		// and CK progress codes survive this loop.
		for (int row = progressDataSet.rowCount() - 1; row >= 0; --row) {
			
			progressDataSet.goToRow(row);

			if (!progressDataSet.getString("CODE").equals("CN") && !progressDataSet.getString("CODE").equals("CK"))
				progressDataSet.deleteRow();				
		}
		
		// Users without the SALES_CONTRACT_CHECK privilege may not choose CK, so that row is
		// removed after the CN/CK filter has run.
		if (!privileged) {
			// locate moves the cursor onto the CK row so the following deleteRow removes that row.
			key.setString("CODE", "CK");
			progressDataSet.locate(key, Locate.FIRST);
			progressDataSet.deleteRow();
		}
		// Posts the pending deletions so the pick list sees only the remaining codes.
		progressDataSet.post();
		
		// attributes is a semicolon-separated list such as "PUC_ATTR_1;SLC_ATTR_2"; only these
		// four names are recognised and any other entry is ignored.
		if (attributes != null && attributes.length() > 0) {
			// Loads each listed attribute's code list into its pick data set; slots that
			// fetchRecordSets did not fill are never read here.
			for (String attrib : attributes.split(";")) {
				if (attrib.equals("PUC_ATTR_1")) {
					// The per-unit record set sits at index 6 (7 for PUC_ATTR_2) and the global
					// one at index 2 (3); this must match the slots fetchRecordSets filled for the
					// same flag, or the cast gets a null record set.
					if (this.pucAttr1Unit)
						DataSetHelper.loadFromRecordSet(pucAttr1UnitDataSet, 
							(RecordSet) recordSetArray[6]);
					else
						DataSetHelper.loadFromRecordSet(pucAttr1DataSet,
							(RecordSet) recordSetArray[2]);
				} else if (attrib.equals("PUC_ATTR_2")) {
					if (this.pucAttr2Unit)
						DataSetHelper.loadFromRecordSet(pucAttr2UnitDataSet, 
							(RecordSet) recordSetArray[7]);
					else
						DataSetHelper.loadFromRecordSet(pucAttr2DataSet,
							(RecordSet) recordSetArray[3]);
				} else if (attrib.equals("SLC_ATTR_1"))
					DataSetHelper.loadFromRecordSet(slcAttr1DataSet,
							(RecordSet) recordSetArray[4]);
				else if (attrib.equals("SLC_ATTR_2"))
					DataSetHelper.loadFromRecordSet(slcAttr2DataSet,
							(RecordSet) recordSetArray[5]);
			}
		}
		
		// Each attribute gets a hidden code column PSC.<attr> and a visible
		// SYS_CODE_DESC.<attr>_DESC column whose pick list writes the chosen CODE back into the
		// hidden column.
		if (attributes != null && attributes.length() > 0) {
			for (String attrib : attributes.split(";")) {
				// The hidden column receives the chosen code, and GenerateAction reads it under
				// the plain attribute name.
				Column masterDataSetColumn = new Column();
				masterDataSetColumn.setModel("PSC." + attrib);
				masterDataSetColumn.setVisible(0);
				masterDataSet.addColumn(masterDataSetColumn);
				
				masterDataSetColumn = new Column();
				// Bound later as <attr>_DESC by the combo box, matching the constraintsColumnName
				// values below.
				masterDataSetColumn.setModel("SYS_CODE_DESC." + attrib + "_DESC");
				
				if (attrib.equals("PUC_ATTR_1"))
					if (pucAttr1Unit) {
						// Per-unit attributes take their list from the unit data set so
						// loadVendeeAttributes can replace it when the vendee changes; the others
						// use the global list.
						masterDataSetColumn.setPickList(new PickListDescriptor(
								pucAttr1UnitDataSet, new String[] { "CODE" },
								new String[] { "DESCRIPTION" },
								new String[] { attrib },
								"DESCRIPTION", true));
						masterDataSet.addColumn(masterDataSetColumn);
					} else {
						masterDataSetColumn.setPickList(new PickListDescriptor(
								pucAttr1DataSet, new String[] { "CODE" },
								new String[] { "DESCRIPTION" },
								new String[] { attrib }, "DESCRIPTION",
								true));
						masterDataSet.addColumn(masterDataSetColumn);
					}
				else if (attrib.equals("PUC_ATTR_2"))
					if (pucAttr2Unit) {
						masterDataSetColumn.setPickList(new PickListDescriptor(
								pucAttr2UnitDataSet, new String[] { "CODE" },
								new String[] { "DESCRIPTION" },
								new String[] { attrib },
								"DESCRIPTION", true));
						masterDataSet.addColumn(masterDataSetColumn);
					} else {
						masterDataSetColumn.setPickList(new PickListDescriptor(
								pucAttr2DataSet, new String[] { "CODE" },
								new String[] { "DESCRIPTION" },
								new String[] { attrib }, "DESCRIPTION",
								true));
						masterDataSet.addColumn(masterDataSetColumn);
					}
				else if (attrib.equals("SLC_ATTR_1")
						|| attrib.equals("SLC_ATTR_2")) {
					// SLC attributes have no per-unit variant; both use the owner's code lists
					// loaded into slot 4 or 5.
					masterDataSetColumn.setPickList(new PickListDescriptor(
							(attrib.equals("SLC_ATTR_1")) ? slcAttr1DataSet
									: slcAttr2DataSet,
							new String[] { "CODE" },
							new String[] { "DESCRIPTION" },
							new String[] { attrib }, "DESCRIPTION", true));
					masterDataSet.addColumn(masterDataSetColumn);
				}
			}
		}
		
		if (attributes != null && attributes.length() > 0) {
			// Reads the transport unit row's gridy, 7, so attributes start at gridy 9.
			GridBagConstraints mainPanelConstraints = ((GridBagLayout) mainPanel
					.getLayout()).getConstraints(tranUnitNameField);
			int gridX = 1;
			// Attribute rows start two grid rows below the transport-unit row, leaving a spacer
			// row in between as the fixed layout does.
			int gridY = mainPanelConstraints.gridy + 2;
			JLabel constraintsLabel = null;
			JdbComboBox constraintsComboBox = null;
			String constraintsColumnName = "";
			int index = 0;
			// Built from substring tests on the parameter, so the order is fixed by these four
			// checks.
			ArrayList<String> contraintAttributes = new ArrayList<>();
			// Layout order is fixed as SLC_ATTR_1, SLC_ATTR_2, PUC_ATTR_1, PUC_ATTR_2 regardless
			// of the order in the parameter. contains is a substring test, so a name only has to
			// appear somewhere in the string.
			if (attributes.contains("SLC_ATTR_1"))
				contraintAttributes.add("SLC_ATTR_1");
			if (attributes.contains("SLC_ATTR_2"))
				contraintAttributes.add("SLC_ATTR_2");
			if (attributes.contains("PUC_ATTR_1"))
				contraintAttributes.add("PUC_ATTR_1");
			if (attributes.contains("PUC_ATTR_2"))
				contraintAttributes.add("PUC_ATTR_2");

			// Example with "PUC_ATTR_1;SLC_ATTR_1;SLC_ATTR_2": SLC_ATTR_1 goes to (1,9),
			// SLC_ATTR_2 to (4,9) and PUC_ATTR_1 to (1,11).
			for (int i = 0; i < contraintAttributes.size(); i++) {
				String attrib = contraintAttributes.get(i);

				if (attrib.equals("PUC_ATTR_1")) {
					constraintsLabel = pucAttr1Label;
					constraintsComboBox = pucAttr1ComboBox;
					constraintsColumnName = "PUC_ATTR_1_DESC";
				} else if (attrib.equals("PUC_ATTR_2")) {
					constraintsLabel = pucAttr2Label;
					constraintsComboBox = pucAttr2ComboBox;
					constraintsColumnName = "PUC_ATTR_2_DESC";
				} else if (attrib.equals("SLC_ATTR_1")) {
					constraintsLabel = slcAttr1Label;
					constraintsComboBox = slcAttr1ComboBox;
					constraintsColumnName = "SLC_ATTR_1_DESC";
				} else if (attrib.equals("SLC_ATTR_2")) {
					constraintsLabel = slcAttr2Label;
					constraintsComboBox = slcAttr2ComboBox;
					constraintsColumnName = "SLC_ATTR_2_DESC";
				}

				// Two attributes per row: index 0 and 1 share a row at gridx 1 and 4, index 2
				// starts a new row two grid rows lower. With three attributes the rows are gridy+2
				// and gridy+4.
				if (index != 0 && index % 2 == 0) {
					gridX = 1;
					gridY += 2;
				}
				GridBagConstraints c = new GridBagConstraints();
				// A 5-pixel bottom inset stands in for the gap rows the fixed layout uses between
				// fields.
				c.insets = new Insets(0, 0, 5, 0);
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.NONE;
				c.gridwidth = 1;
				c.gridx = gridX;
				c.gridy = gridY;
				c.weightx = 0;
				mainPanel.add(constraintsLabel,c);
				
				c.anchor = GridBagConstraints.CENTER;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.gridx = gridX + 1;
				c.gridy = gridY;
				c.weightx = 1;
				mainPanel.add(constraintsComboBox,c);
				// Binding after adding ties the combo box to the description column created above,
				// so picking an entry writes the hidden code column.
				constraintsComboBox.setDataSet(masterDataSet);
				constraintsComboBox.setColumnName(constraintsColumnName);

				index++;
				// Skips one column so each pair is label, combo box, gap; the next pair begins at
				// gridx 4.
				gridX = gridX + 3;
			}
			// Components added after the first layout need validate to be placed and repaint to be
			// drawn.
			mainPanel.validate();
			mainPanel.repaint();
			// Repacks because attribute rows added after the first pack change the preferred size.
			pack();
		}
		// Setting the number fires the VDR_WAREH_NUM validator, which looks the warehouse up and
		// fills its id and name. A lookup failure surfaces here as an exception to the caller.
		masterDataSet.setString("VDR_WAREH_NUM", vdrWarehNum);
	}
	
	 /**
	  * Runs on the worker thread and, besides returning the array, sets privilegeField, attributes
	  * and both per-unit flags as side effects that loadData and the listeners depend on.
	  */
	 private Object fetchRecordSets() throws Exception {
        // Slot layout: 0 progress codes; 2 and 3 global PUC_ATTR_1/2 codes; 4 and 5 SLC_ATTR_1/2
        // for the owner; 6 and 7 per-unit PUC_ATTR_1/2 codes. Slot 1 is never filled.
        RecordSet[] result = new RecordSet[8];
        // Progress codes come from the PSC_PROG code type; loadData later keeps only CN and CK.
        result[0] = SysCodeHelper.getRecordSet("PSC_PROG");
        // Read by the vendee picker: when it equals WAREHOUSE, no privilege code is passed to the
        // selection dialog.
        privilegeField = SysParameterHelper.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

        VariantHolder status = new VariantHolder();
        // A missing or empty parameter leaves all attribute slots null and adds no attribute rows
        // in loadData.
        attributes = SysParameterHelper.getValue("PSC_ATTRIBUTES");
        if (attributes != null && attributes.length() > 0) {
        	// The stub runs its calls through the default consumer's session.
        	RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
        			.getSession());
        	SysCode sysCode = proxy.newStub(SysCode.class);

        	VariantHolder recordSetHolder = new VariantHolder();
        	// The holder starts with an empty TransientRecordSet that the list call fills with the
        	// code type records.
        	recordSetHolder.value = new TransientRecordSet();

        	HashMap<String, Object> callParams = new HashMap<>();
        	ConditionTree conds = new ConditionTree();
        	// The OR root matches both PUC code types in one list call; the result decides whether
        	// each attribute is kept per unit.
        	conds.setRoot(new ConditionJointNode("OR"));
        	
        	ConditionLeafNode leafNode = new ConditionLeafNode("CODE_TYPE",
        			RecordFieldFormat.STRING, "=");
        	leafNode.setString("PUC_ATTR_1");
        	conds.addChildLast(conds.getRoot(), leafNode);
        	
        	leafNode = new ConditionLeafNode("CODE_TYPE", RecordFieldFormat.STRING, "=");
        	leafNode.setString("PUC_ATTR_2");
        	conds.addChildLast(conds.getRoot(), leafNode);
        	callParams.put("filter", conds);
        	
        	// A false result fails the whole background load with the server message.
        	if (!sysCode.list(callParams, recordSetHolder, status))
        		throw new RuntimeException((String) status.value);

        	// Holds one record per matching code type; each one carries the UNIT_IDP flag read
        	// below.
        	RecordSet rs = (RecordSet) recordSetHolder.value;
        	for (String attrib : attributes.split(";"))
        		if (attrib.equals("PUC_ATTR_1")) {
        			// Takes the UNIT_IDP flag from the first record of the matching code type; if
        			// none matches, the flag keeps its default of false.
        			for (int row = 0; row < rs.recordCount(); row++)
        				if (rs.getRecord(row).getField("CODE_TYPE")
        						.getString().equals("PUC_ATTR_1")) {
        					pucAttr1Unit = BoolStr.getBoolean(rs.getRecord(row).getField(
        							"UNIT_IDP").getString());
        					break;
        				}
        			// Per-unit codes are first loaded under the unknown id; loadVendeeAttributes
        			// reloads them once a vendee is chosen.
        			if (pucAttr1Unit)
        				result[6] = SysCodeHelper.getRecordSet(Global.UNKNOWN_ID, attrib);
        			else
	        			result[2] = SysCodeHelper.getRecordSet(Global.GLOBAL_ID,attrib);
    			} else if (attrib.equals("PUC_ATTR_2")) {
    				for (int row = 0; row < rs.recordCount(); row++)
    					if (rs.getRecord(row).getField("CODE_TYPE")
    							.getString().equals("PUC_ATTR_2")) {
    						pucAttr2Unit = BoolStr.getBoolean(rs.getRecord(row).getField(
    									"UNIT_IDP").getString());
    						break;
    					}
    				if (pucAttr2Unit)
    					result[7] = SysCodeHelper.getRecordSet(Global.UNKNOWN_ID, attrib);
    				else
    					result[3] = SysCodeHelper.getRecordSet(Global.GLOBAL_ID, attrib);
    			} else if (attrib.equals("SLC_ATTR_1"))
    				result[4] = SysCodeHelper.getRecordSet(ownerId, attrib);
    			else if (attrib.equals("SLC_ATTR_2"))
    				result[5] = SysCodeHelper.getRecordSet(ownerId, attrib);
        }
        // The array is returned as an Object and cast back in loadData.
        return result;
	}
	
	/**
	 * Reloads per-unit PUC attribute codes for the given vendee, but only for attributes flagged
	 * per unit whose data set was opened by loadData.
	 */
	private void loadVendeeAttributes(BigDecimal newVendeeId) {
        // A cleared vendee uses the same id as the first load.
        if (newVendeeId == null)
        	newVendeeId = Global.UNKNOWN_ID;
        if (pucAttr1Unit && pucAttr1UnitDataSet.isOpen()) {
        	// currentVendeeId is reset here, so the first test is true unless newVendeeId equals
        	// the unknown id, and the reload happens almost always.
        	currentVendeeId = Global.UNKNOWN_ID;
        	if (pucAttr1UnitDataSet.rowCount() == 0 || currentVendeeId.compareTo(newVendeeId) != 0) {
        		// Old rows are removed first so codes of the previous vendee do not mix with the
        		// new list.
        		pucAttr1UnitDataSet.deleteAllRows();
        		DataSetHelper.loadFromRecordSet(pucAttr1UnitDataSet,
        				SysCodeHelper.getRecordSet(newVendeeId, "PUC_ATTR_1"));
        	}
        }
        // Compares against currentVendeeId, which the block above may have just reset.
        if (pucAttr2Unit && pucAttr2UnitDataSet.isOpen() && (pucAttr2UnitDataSet.rowCount() == 0
        		|| currentVendeeId.compareTo(newVendeeId) != 0)) {
    		pucAttr2UnitDataSet.deleteAllRows();
    		DataSetHelper.loadFromRecordSet(pucAttr2UnitDataSet,
    				SysCodeHelper.getRecordSet(newVendeeId, "PUC_ATTR_2"));
    	}
        // Stored last so the checks above compare against the previous vendee.
        currentVendeeId = newVendeeId;
	}

	/**
	 * Closes the dialog with generated false; bound to the Cancel button.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"),
					null);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			generated = false;
			dispose();
		}
	}
	
	/**
	 * Checks the required fields, gathers the row's ids and codes into params, and runs
	 * generateSlc through the shared worker.
	 */
	private class GenerateAction extends AbstractAction {
		
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"),
					null);
		}

		public void actionPerformed(ActionEvent event) {
			// VENDEE_NUM and PROGRESS are required; the optional ids are sent only when set.
			if (masterDataSet.isNull("VENDEE_NUM")) {
				JOptionPane.showMessageDialog(PurchaseContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				vendeeNumField.requestFocusInWindow();
				return;
			}

			if (masterDataSet.isNull("PROGRESS")) {
				JOptionPane.showMessageDialog(PurchaseContractTransferDialog.this,
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("PSC.PROGRESS")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				progressComboBox.requestFocusInWindow();
				return;
			}

			// Final so the anonymous worker below can read it after actionPerformed returns.
			final HashMap<String, Object> params = new HashMap<>();
			if (!masterDataSet.isNull("VDR_WAREH_ID"))
				params.put("VDR_WAREH_ID", masterDataSet.getBigDecimal("VDR_WAREH_ID"));
			// Put without a null test, because a non-null VENDEE_NUM means the vendee validator
			// has set VENDEE_ID.
			params.put("VENDEE_ID", masterDataSet.getBigDecimal("VENDEE_ID"));
			if (!masterDataSet.isNull("VDE_WAREH_ID"))
				params.put("VDE_WAREH_ID", masterDataSet.getBigDecimal("VDE_WAREH_ID"));
			if (!masterDataSet.isNull("TRAN_UNIT_ID"))
				params.put("TRAN_UNIT_ID", masterDataSet.getBigDecimal("TRAN_UNIT_ID"));

			// PROGRESS holds the code written by the pick list, not the displayed description.
			params.put("PROGRESS", masterDataSet.getString("PROGRESS"));

			// Sends only configured attributes that have a chosen code, each keyed by its
			// attribute name.
			if (attributes != null && attributes.length() > 0) {
				for (String attrib : attributes.split(";")) {
					if (attrib.equals("PUC_ATTR_1")) {
						if (!masterDataSet.isNull("PUC_ATTR_1"))
							params.put("PUC_ATTR_1",
									masterDataSet.getString("PUC_ATTR_1"));
					} else if (attrib.equals("PUC_ATTR_2")) {
						if (!masterDataSet.isNull("PUC_ATTR_2"))
							params.put("PUC_ATTR_2",
									masterDataSet.getString("PUC_ATTR_2"));
					} else if (attrib.equals("SLC_ATTR_1")) {
						if (!masterDataSet.isNull("SLC_ATTR_1"))
							params.put("SLC_ATTR_1",
									masterDataSet.getString("SLC_ATTR_1"));
					} else if (attrib.equals("SLC_ATTR_2")) {
						if (!masterDataSet.isNull("SLC_ATTR_2"))
							params.put("SLC_ATTR_2",
									masterDataSet.getString("SLC_ATTR_2"));
					}
				}
			}

			// Replaces the worker set up by windowOpened; the server call runs off the event
			// thread.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					RMIProxy rp = new RMIProxy(
							Consumer.getDefaultConsumer().getSession());
					PurchaseContract ps = rp.newStub(PurchaseContract.class);

					// slcCode receives the generated document key, and pb receives the server
					// message when the call returns false.
					VariantHolder slcCode = new VariantHolder();
					VariantHolder pb = new VariantHolder();

					// A false result throws with the server message, so the hook does not run and
					// the dialog stays open.
					if (!ps.generateSlc(sourceObjects, params,
							slcCode, pb))
						throw new RemoteException((String) pb.value);

					return slcCode.value;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object workerData) {
					// Unhooked first so a later worker run does not reuse this success handler.
					worker.setHook(null);
					generated = true;

					// The worker result is the generated contract key, passed on when the new
					// document is to be shown.
					if (displayAfterGeneratedCheckBox.isSelected())
						DocHelper.showByKey(
								PurchaseContractTransferDialog.this,
								"SLC", workerData);
					else
						JOptionPane.showMessageDialog(
								PurchaseContractTransferDialog.this,
								DataModel.getDefault()
										.getSentence("MSG_DONE"),
								getTitle(),
								JOptionPane.INFORMATION_MESSAGE);

					dispose();
				}
			});
			// Starts the background call; the hook above runs only when work returns normally.
			worker.start();
		}
	}

	private JPanel mainPanel;
	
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

	private JLabel progressLabel;

	private JdbComboBox progressComboBox;
	
	private JPanel bottomPanel;
	
	private JPanel spacerPanel;
	
	private JPanel westPanel;

	private JPanel optionsPanel;
	
	private JPanel fillerPanel;
	
	private JCheckBox displayAfterGeneratedCheckBox;
	
	private JButton generateButton;
	
	private JButton cancelButton;
	
	private JLabel slcAttr1Label;

	private JdbComboBox slcAttr1ComboBox;

	private JLabel slcAttr2Label;

	private JdbComboBox slcAttr2ComboBox;
	
	private JLabel pucAttr1Label;

	private JdbComboBox pucAttr1ComboBox;

	private JLabel pucAttr2Label;

	private JdbComboBox pucAttr2ComboBox;
	
	private StorageDataSet masterDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet slcAttr1DataSet;

	private StorageDataSet slcAttr2DataSet;
	
	private StorageDataSet pucAttr1DataSet;
	
	private StorageDataSet pucAttr2DataSet;

	private StorageDataSet pucAttr1UnitDataSet;
	
	private StorageDataSet pucAttr2UnitDataSet;

	/**
	 * False until checkPrivileges runs on the worker, so CK is removed unless the check succeeded.
	 */
	private boolean privileged = false;

	private Object[] sourceObjects = null;

	/**
	 * One worker serves both the initial load and generation; each use replaces its worker and
	 * hook before start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * True until the load hook runs; guards windowOpened against a second load.
	 */
	private boolean firstOpen = true;

	private String privilegeField = "";

	/**
	 * Each record field passes a picked unit from customEdit to validate, which reuses it only if
	 * its UNIT_NUM equals the new value.
	 */
	private Record tranUnitRecord;
	
	private Record vendeeRecord = null;

	private Record vdeWarehRecord = null;
	
	private Record vdrWarehRecord = null;

	private  CancelAction cancelAction = new CancelAction();

    private	GenerateAction generateAction = new GenerateAction();

	private	boolean generated = false;

	/**
	 * Replaced by the PSC_ATTRIBUTES parameter in fetchRecordSets; it may come back null, hence
	 * the null tests before each use.
	 */
	private String attributes = "";

	/**
	 * Set from UNIT_IDP in fetchRecordSets; when true, the PUC_ATTR_1 codes depend on the chosen
	 * vendee.
	 */
	private boolean pucAttr1Unit = false;
	
	private boolean pucAttr2Unit = false;
	
	/**
	 * Vendee whose per-unit codes were last loaded, compared in loadVendeeAttributes.
	 */
	private BigDecimal currentVendeeId = Global.UNKNOWN_ID;

	/**
	 * Evaluated when the dialog is constructed; later lookups read OWNER_ID from the consumer
	 * again instead of using this field.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	/**
	 * Supplied by the caller through transfer; scopes the vendor warehouse lookup and picker,
	 * independent of the VENDEE_ID column.
	 */
	private BigDecimal vendeeId = null;

	/**
	 * Written into VDR_WAREH_NUM at the end of loadData, which runs its validator.
	 */
	private String vdrWarehNum = "";
	
	private class MasterDataSetVenderNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Runs after validate has accepted the value, so VENDEE_ID already holds the new id, or
		 * null when the number was cleared.
		 */
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			// Per-unit attribute codes belong to the old vendee, so their chosen values are
			// cleared before the lists are reloaded.
			if (pucAttr1Unit)
				dataSet.setAssignedNull("PUC_ATTR_1");
			if (pucAttr2Unit)
				dataSet.setAssignedNull("PUC_ATTR_2");
			loadVendeeAttributes(dataSet.getBigDecimal("VENDEE_ID"));
		}

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty entry clears the vendee and everything that depends on it, including the
			// receiving warehouse.
			if (newValue.getString().length() == 0) {
				// Stores null instead of an empty string, so GenerateAction's isNull check rejects
				// a cleared vendee.
				newValue.setNull(1);
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
				
			} else {
				// vendeeRecord is already set when customEdit just supplied this number; the
				// server lookup runs only for typed input.
				if (vendeeRecord == null
						|| !vendeeRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder units = new VariantHolder();
					units.value = new TransientRecordSet();
					VariantHolder pb = new VariantHolder();
					try {
						// Looks the number up among units of type VE for the current owner; a
						// false result carries its message in pb.
						if (!SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								newValue.toString(), "VE", true,
								PurchaseContractTransferDialog.this, units, pb))
							throw new Exception((String) pb.value);
						// Only the first match is used; the stored number is replaced with the
						// canonical UNIT_NUM.
						vendeeRecord = ((RecordSet) units.value).getRecord(0);
						// Replacing newValue means the column stores the server's UNIT_NUM, which
						// can differ from what was typed.
						newValue.setString(vendeeRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						// Rethrown as a DataAwareException that carries the column and
						// vendeeNumField, so the failure is tied to that field.
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, vendeeNumField);
					}
				}
				dataSet.setBigDecimal("VENDEE_ID", vendeeRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("VENDEE_NAME", vendeeRecord.getField(
						"UNIT_NAME").getString());
				// Changing the vendee always clears the receiving warehouse, because that
				// warehouse belongs to the vendee.
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
				// Cleared so the next validation does a fresh lookup instead of reusing a stale
				// record.
				vendeeRecord = null;
			}
		}
	}

	private class MasterDataSetVenderNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Called through the find button; returning null leaves the column unchanged, while a
		 * returned value goes through validate like typed input.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			// The last argument is a privilege code, PURCHASE_CONTRACT_ADD while a new row is
			// being edited and PURCHASE_CONTRACT_MODIFY otherwise, or null when privilegeField is
			// WAREHOUSE.
			if ((rs = SysOwnerUnitSelectDialog.select(
					PurchaseContractTransferDialog.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "VE", null, false, true,
					!privilegeField.equals("WAREHOUSE") ? (dataSet.isEditingNewRow() ? "PURCHASE_CONTRACT_ADD"
							: "PURCHASE_CONTRACT_MODIFY") : null)) != null) {
				// Kept so validate can skip the server lookup for this same UNIT_NUM.
				vendeeRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("UNIT_NUM").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetVdeWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// An empty entry clears only the receiving warehouse fields; the vendee is kept.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

			} else {
				BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
				// A warehouse can only be resolved within a chosen vendee; a zero or missing
				// VENDEE_ID rejects the entry.
				if (vendeeId == null || vendeeId.intValue() == 0) {
					dataSet.setAssignedNull("VDE_WAREH_ID");
					dataSet.setAssignedNull("VDE_WAREH_NAME");
					vendeeNumField.requestFocusInWindow();
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault()
									.getCaption("VENDEE.VENDEE_NUM")));

				} else if (vdeWarehRecord == null
						|| !vdeWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder units = new VariantHolder();
					units.value = new TransientRecordSet();
					VariantHolder pb = new VariantHolder();
					try {
						// Lookup is scoped to the vendee as owner with unit type WH.
						if (!SysUnitHelper.get(vendeeId, newValue.toString(),
								"WH", true, PurchaseContractTransferDialog.this,
								units, pb))
							throw new Exception((String) pb.value);
						// Only the first matching unit is used, and its UNIT_NUM replaces the
						// typed text.
						vdeWarehRecord = ((RecordSet) units.value).getRecord(0);
						newValue.setString(vdeWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, vdeWarehNumField);
					}
				}
				dataSet.setBigDecimal("VDE_WAREH_ID", vdeWarehRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("VDE_WAREH_NAME", vdeWarehRecord.getField(
						"UNIT_NAME").getString());
				// Cleared after use so a later typed value triggers a new lookup.
				vdeWarehRecord = null;
			}
		}
	}

	private class MasterDataSetVdeWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Picker for the receiving warehouse; it opens only after a vendee has been resolved.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
			if (vendeeId != null && vendeeId.intValue() != 0) {
				RecordSet rs;
				// The selection is limited to the vendee's WH units, with the filter field and
				// values passed exactly as written here.
				if ((rs = SysOwnerUnitSelectDialog.select(
						PurchaseContractTransferDialog.this, vendeeId, "WH",
						"WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true,
						null)) != null) {
					vdeWarehRecord = rs.getRecord(0);
					Variant v = new Variant(Variant.STRING);
					v.setString(vdeWarehRecord.getField("UNIT_NUM").getString());
					return v;
				} else
					return null;
			} else {
				// Without a vendee the warehouse fields are cleared and the user is pointed to the
				// vendee field instead of the picker.
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
				JOptionPane
						.showMessageDialog(
								PurchaseContractTransferDialog.this,
								MessageFormat.format(DataModel.getDefault()
										.getSentence("MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption(
												"VENDEE.VENDEE_NUM")),
								getTitle(), JOptionPane.ERROR_MESSAGE);
				vendeeNumField.requestFocusInWindow();
				return null;
			}
		}
	}
	
	private class MasterDataSetTranUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Same scheme as the other validators: empty clears id and name, otherwise a lookup or
		 * reused picked record fills them.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("TRAN_UNIT_ID");
				dataSet.setAssignedNull("TRAN_UNIT_NAME");
			} else {
				if (tranUnitRecord == null
						|| !tranUnitRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder units = new VariantHolder();
					units.value = new TransientRecordSet();
					VariantHolder pb = new VariantHolder();
					try {
						// The transport unit is looked up among the owner's units of type VE, the
						// same type as the vendee.
						if (!SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								newValue.toString(), "VE", true,
								PurchaseContractTransferDialog.this, units, pb))
							throw new Exception((String) pb.value);
						tranUnitRecord = ((RecordSet) units.value)
								.getRecord(0);
						newValue.setString(tranUnitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, tranUnitNumField);
					}
				}
				dataSet.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("TRAN_UNIT_NAME", tranUnitRecord.getField(
						"UNIT_NAME").getString());
				// Reset so the next typed number is looked up again.
				tranUnitRecord = null;
			}
		}
	}

	private class MasterDataSetTranUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			// With multi-select off, the first record of rs is the single chosen unit.
			boolean multiSelect = false;

			if ((rs = SysOwnerUnitSelectDialog.select(
					PurchaseContractTransferDialog.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "VE",
					null, multiSelect, true)) != null) {
				tranUnitRecord = rs.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(tranUnitRecord.getField("UNIT_NUM").getString());
				return v;
			} else
				return null;
		}
	}

	private class MasterDataSetVdrWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs both for user input and for the setString at the end of loadData, so a bad
		 * caller-supplied number surfaces there.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("VDR_WAREH_ID");
				dataSet.setAssignedNull("VDR_WAREH_NAME");
			} else {
				if (vdrWarehRecord == null
						|| !vdrWarehRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder units = new VariantHolder();
					units.value = new TransientRecordSet();
					VariantHolder pb = new VariantHolder();
					try {
						// Scoped by the vendeeId field passed to transfer, not by the VENDEE_ID
						// column, so it works before a vendee is picked in the dialog.
						if (!SysUnitHelper.get(vendeeId, newValue.getString(),
								"WH", true, PurchaseContractTransferDialog.this,
								units, pb))
							throw new Exception((String) pb.value);
						vdrWarehRecord = ((RecordSet) units.value).getRecord(0);
						newValue.setString(vdrWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, vdrWarehNumField);
					}
				}
				dataSet.setBigDecimal("VDR_WAREH_ID", vdrWarehRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("VDR_WAREH_NAME", vdrWarehRecord.getField(
						"UNIT_NAME").getString());
				// Cleared after use, as in the other validators, so a later value is looked up
				// again.
				vdrWarehRecord = null;
			}
		}
	}

	private class MasterDataSetVdrWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Picker for the vendor warehouse, limited to the caller's vendee's WH units with the
		 * filter passed as written.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			// The vendor warehouse picker needs the vendee id supplied by the caller; without it
			// the picker is not shown.
			if (vendeeId != null && vendeeId.intValue() != 0) {
				RecordSet rs;
				if ((rs = SysOwnerUnitSelectDialog.select(
						PurchaseContractTransferDialog.this, vendeeId, "WH",
						"WAREH_OF_DELIV_MODE", "SELL;CMSL", null, false, true,
						null)) != null) {
					vdrWarehRecord = rs.getRecord(0);
					Variant v = new Variant(Variant.STRING);
					v.setString(vdrWarehRecord.getField("UNIT_NUM").getString());
					return v;
				} else
					return null;
			} else {
				// Clears the vendor warehouse fields and shows the required-field message; it
				// returns null, so the column keeps its value.
				dataSet.setAssignedNull("VDR_WAREH_ID");
				dataSet.setAssignedNull("VDR_WAREH_NAME");
				JOptionPane
						.showMessageDialog(
								PurchaseContractTransferDialog.this,
								MessageFormat.format(DataModel.getDefault()
										.getSentence("MSG_FIELD_IS_REQUIRED"),
										DataModel.getDefault().getCaption(
												"VENDER.VENDER_NUM")),
								getTitle(), JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
	}

	/**
	 * Starts the one-time background load when the dialog first appears.
	 */
	private class ThisWindowListener extends WindowAdapter {
		public void windowOpened(WindowEvent event) {
			// windowOpened can fire again for the same dialog; the record sets and extra attribute
			// columns must be loaded only once, since loadData adds columns to masterDataSet each
			// time it runs.
			if (!firstOpen)
				return;

			// Attaches the worker to westPanel while mainPanel and bottomPanel are passed in, so
			// the progress display and the input panels are handled together during background
			// work.
			worker.attachDesktop(getTitle(), 3,
					westPanel, new Component[] { mainPanel, bottomPanel });

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object workerData) {
					// Cleared only once the fetch succeeds, so a later windowOpened will not
					// attach the worker or reload the record sets a second time.
					firstOpen = false;

					try {
						loadData(workerData);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(
								PurchaseContractTransferDialog.this,
								ExceptionFormat.format(ex), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// The worker must be set before start, which runs work in the background and the hook
			// above on success.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Runs off the event thread; fetchRecordSets must finish before
					// checkPrivileges so that attributes and the pucAttrUnit flags are set before
					// loadData uses them in the hook.
					Object result = fetchRecordSets();
					checkPrivileges();
					return result;
				}
			});

			worker.start();
		}
	}
}
