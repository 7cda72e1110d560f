/*
 * Shows and edits the participants of one sales fair, identified by tfrNum, as rows of a single
 * data set, with every read and write going through the remote SalesFair service. The frame is
 * opened in one of two ways: bindParent copies the fair's header values from a master row, and
 * showByNumber fetches them remotely. Both then set the checked, closed and ptsCtrl flags and the
 * unit hierarchy, pick the filter schema, and show the frame. prepareData gathers the code lists
 * and participant groups into an array, and prepared unpacks that array by position into the
 * pick-list sets. Participant and warehouse cells are resolved by pairs of column listeners that
 * share ptpRecord or warehRecord, so that a row picked in a dialog is reused instead of being
 * looked up again. The finish and reopen toolbar actions send the selected rows' keys to the
 * server on a worker and then trigger a refresh.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Holds one fair's participant list; tfrNum stays fixed for the frame's lifetime once bindParent
 * or showByNumber has set it.
 */
public class SalesFairParticipantFrame extends SingleDataSetFrame {

	/**
	 * Enabled and disabled only by showStatus, according to the FINISHED state of the selected
	 * rows and the canClose right.
	 */
	private SalesFairParticipantFrame.FinishAction finishAction = new SalesFairParticipantFrame.FinishAction();

	/**
	 * Mirror of finishAction: showStatus enables it only when every selected row is already
	 * finished and canReopen is set.
	 */
	private SalesFairParticipantFrame.ReopenAction reopenAction = new SalesFairParticipantFrame.ReopenAction();

	private JButton finishButton;

	private JButton reopenButton;

	/**
	 * Pick-list source for PTP_TYPE_DESC; prepared fills it from recordSets[0], the PTP_TYPE code
	 * list.
	 */
	private StorageDataSet ptpTypeSet;

	/**
	 * Pick-list source for FINISHED_DESC, filled from the BOOLEAN code list so that the stored F/T
	 * codes show as descriptions.
	 */
	private StorageDataSet finishedSet;

	/**
	 * Pick-list source for ORD_TYPE_DESC, filled from the ORD_TYPE code list.
	 */
	private StorageDataSet ordTypeSet;

	private JLabel nameLabel;

	private JTextField nameField;

	private JLabel numberLabel;

	private JTextField numberField;

	/**
	 * Unit record handed from the participant dialog, or from a lookup, to the PTP_NUM validator;
	 * it is reset to null after each use so that a later edit cannot reuse a stale unit.
	 */
	private Record ptpRecord;

	/**
	 * Same hand-off as ptpRecord, but for the receiving-warehouse cell; it is cleared once the
	 * warehouse columns have been filled.
	 */
	private Record warehRecord;

	/**
	 * The four group pick lists all share one column structure; prepared routes each group record
	 * into one of them by its PGP_TYPE.
	 */
	private StorageDataSet prodPgpSet;

	private StorageDataSet spctPgpSet;

	private StorageDataSet wavePgpSet;

	private StorageDataSet dvdPgpSet;

	/**
	 * Right to finish participants, set in checkPrivileges and read by showStatus; unlike the edit
	 * rights it does not depend on the fair's checked or closed state.
	 */
	private boolean canClose = false;

	private boolean canReopen = false;

	/**
	 * True when the fair requires an order type per participant; it makes ORD_TYPE_DESC visible
	 * and ORD_TYPE mandatory in validateData.
	 */
	private boolean ptsCtrl = false;

	private boolean checked = false;

	private boolean closed = false;

	/**
	 * Semicolon-separated list from a system parameter; checkPrivileges only looks for the entry
	 * TFR_PTP, which keeps editing open on a checked fair.
	 */
	private String updatableData;

	/**
	 * Null means the fair has no unit hierarchy; it chooses the filter schema, the participant
	 * lookup path and the selection dialog. An empty string from the server is kept as null.
	 */
	private String unitHierId = null;

	/**
	 * Owner under which participant units are looked up and selected, read from the consumer
	 * environment.
	 */
	private BigDecimal ownerId = null;

	/**
	 * Fair number passed as the key to every SalesFair call in this frame.
	 */
	private String tfrNum;

	/**
	 * List owned by the caller; this frame adds itself in bindParent and removes itself when
	 * closed. It stays null when the frame was opened through showByNumber.
	 */
	private ArrayList<JInternalFrame> parentFrames;

	public SalesFairParticipantFrame() {
		this.setBounds(0, 0, 500, 375);

		// A failure while building the components is only printed, so the frame is still
		// constructed, possibly without its columns.
		try {
			this.initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Keeps the caller's list of open frames accurate; the null check covers frames opened
		// through showByNumber, which never receive a list.
		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);
				if (parentFrames != null) {
					parentFrames.remove(SalesFairParticipantFrame.this);
				}
			}
		});

		this.pack();

		UIHelper.enableHyperlink(this.numberLabel, true);

		// Read once at construction, before checkPrivileges splits it on semicolons.
		this.updatableData = SysParameterHelper.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");
		this.ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	}

	/**
	 * Expects masterSet to be positioned on the fair's row, since every value is read from its
	 * current row. The flags and unitHierId must be set before setFilterSchema runs, because that
	 * method reads unitHierId.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet masterSet) {
		this.tfrNum = masterSet.getString("TFR_NUM");
		this.numberField.setText(tfrNum);
		this.nameField.setText(masterSet.getString("TFR_NAME"));
		// Treats both null and an empty string as "no hierarchy", leaving unitHierId null.
		if (!masterSet.isNull("UNIT_HIER_ID") && masterSet.getString("UNIT_HIER_ID").length() > 0) {
			this.unitHierId = masterSet.getString("UNIT_HIER_ID");
		}
		this.ptsCtrl = BoolStr.getBoolean(masterSet.getString("PTS_CTRL"));
		this.checked = BoolStr.getBoolean(masterSet.getString("CHECKED"));
		this.closed = BoolStr.getBoolean(masterSet.getString("CLOSED"));
		setFilterSchema();

		parentFrames.add(this);
		this.parentFrames = parentFrames;

		Workbench.workArea.add(this);
		this.show();
	}

	/**
	 * Without a hierarchy the NORMAL schema is used. With one, two sets of variables are stored
	 * before switching to LOWER: the plain set lets unit types VE and SH be seen and selected,
	 * while the set ending in 1 is limited to VE. Both sets use the same hierarchy id.
	 */
	private void setFilterSchema() {
		if (this.unitHierId == null) {
			this.dataSetFilterPanel.setSchema("NORMAL");
		} else {
			this.dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;SH");
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE;SH");
			this.dataSetFilterPanel.getVariables().put("PRIV_SFP", "SALES_FAIR_PARTICIPANT_VIEW");
			this.dataSetFilterPanel.getVariables().put("UNIT_HIER_ID1", unitHierId);
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE1", "VE");
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE1", "VE");
			this.dataSetFilterPanel.setSchema("LOWER");
		}
	}

	/**
	 * Edit rights reduce to: the fair is not closed, and either it is not checked or TFR_PTP
	 * appears in updatableData. For example, with checked true, closed false and the parameter
	 * "TFR_PTP;X", dml is true, but with the parameter "X" it is false. A closed fair always gives
	 * false.
	 */
	protected void checkPrivileges() throws Exception {
		String[] pdarr = updatableData.split(";");
		ArrayList<String> pdmap = new ArrayList<String>();
		for (String s : pdarr)
			pdmap.add(s);

		boolean dml = false;
		if (pdmap != null && pdmap.contains("TFR_PTP")) {
			if (checked) {
				if (checked && !closed && pdmap.contains("TFR_PTP"))
					dml = true;
			} else {
				if (!checked && !closed)
					dml = true;
			}
		} else {
			if (!checked && !closed)
				dml = true;
		}

		VariantHolder alert = new VariantHolder();
		// Viewing, closing and reopening are checked without dml, so a closed fair can still be
		// viewed and have participants finished or reopened.
		this.canView = SysUserPaHelper.validate(null, "SALES_FAIR_PARTICIPANT_VIEW", Global.UNKNOWN_ID, alert);
		this.canInsert = dml
				&& SysUserPaHelper.validate(null, "SALES_FAIR_PARTICIPANT_ADD", Global.UNKNOWN_ID, alert);
		this.canModify = dml
				&& SysUserPaHelper.validate(null, "SALES_FAIR_PARTICIPANT_MODIFY", Global.UNKNOWN_ID, alert);
		this.canDelete = dml
				&& SysUserPaHelper.validate(null, "SALES_FAIR_PARTICIPANT_DELETE", Global.UNKNOWN_ID, alert);

		this.canClose = SysUserPaHelper.validate(null, "SALES_FAIR_CLOSE_PARTICIPANT", Global.UNKNOWN_ID, alert);
		this.canReopen = SysUserPaHelper.validate(null, "SALES_FAIR_REOPEN_PARTICIPANT", Global.UNKNOWN_ID, alert);
	}

	/**
	 * Fetches fresh rows for the given keys from the server; a false return turns the alert text
	 * into a RemoteException.
	 */
	@Override
	protected Object flushEntity(Object keys) throws Exception {
		VariantHolder entity = new VariantHolder();
		VariantHolder alert = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SalesFair.class).flushParticipant(this.tfrNum, keys, entity, alert))
			throw new RemoteException((String) alert.value);

		return entity.value;
	}

	/**
	 * Most coded values come as a pair: a hidden column holding the stored code and a visible
	 * description column. The description column's pick list copies the chosen lookup row's key,
	 * such as CODE or PGP_NUM, into the hidden code column.
	 */
	private void initComponents() throws Exception {
		this.ptpTypeSet = new StorageDataSet();
		this.finishedSet = new StorageDataSet();
		this.ordTypeSet = new StorageDataSet();
		this.prodPgpSet = new StorageDataSet();
		this.spctPgpSet = new StorageDataSet();
		this.wavePgpSet = new StorageDataSet();
		this.dvdPgpSet = new StorageDataSet();

		Column colPtpType = new Column();
		// Changing the participant type clears the participant number and its control unit,
		// through DataSetPtpTypeColumnChangeListner.
		colPtpType.addColumnChangeListener(new DataSetPtpTypeColumnChangeListner());
		colPtpType.setModel("TFR_PTP.PTP_TYPE");
		colPtpType.setVisible(0);

		Column colPtpTypeDesc = new Column();
		colPtpTypeDesc.setPickList(new PickListDescriptor(this.ptpTypeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PTP_TYPE" }, "DESCRIPTION", true));
		colPtpTypeDesc.setModel("SYS_CODE_DESC.PTP_TYPE_DESC");
		colPtpTypeDesc.setHeaderForeground(SystemColor.activeCaption);

		Column colPtpId = new Column();
		colPtpId.setVisible(0);
		colPtpId.setModel("TFR_PTP.PTP_ID");

		Column colPtpCode = new Column();
		colPtpCode.setModel("PARTICIPANT.PTP_CODE");
		colPtpCode.setVisible(0);

		Column colPtpNum = new Column();
		colPtpNum.setModel("PARTICIPANT.PTP_NUM");
		colPtpNum.addColumnChangeListener(new DataSetPtpNumColumnChangeListner());
		// Two ways to set the number: the custom editor opens a selection dialog, and the change
		// listener resolves a typed or picked value into id, code and name.
		colPtpNum.addColumnCustomEditListener(new DataSetPtpNumColumnCustomEditListener());
		colPtpNum.setCustomEditable(true);
		colPtpNum.setHeaderForeground(SystemColor.activeCaption);

		Column colPtpName = new Column();
		colPtpName.setModel("PARTICIPANT.PTP_NAME");
		// Name, control unit and warehouse name are filled by the listeners, never typed, so these
		// columns are read-only.
		colPtpName.setEditable(false);

		Column colCtrlUnitId = new Column();
		colCtrlUnitId.setModel("SYS_UNIT.CTRL_UNIT_ID");
		colCtrlUnitId.setVisible(0);

		Column colCtrlUnitCode = new Column();
		colCtrlUnitCode.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		colCtrlUnitCode.setEditable(false);

		Column colCtrlUnitName = new Column();
		colCtrlUnitName.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		colCtrlUnitName.setEditable(false);

		Column colOrdType = new Column();
		colOrdType.setModel("TFR_PTP.ORD_TYPE");
		colOrdType.setVisible(0);
		Column colOrdTypeDesc = new Column();
		colOrdTypeDesc.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
		colOrdTypeDesc.setPickList(new PickListDescriptor(this.ordTypeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ORD_TYPE" }, "DESCRIPTION", true));
		colOrdTypeDesc.setHeaderForeground(SystemColor.activeCaption);

		Column colRcvWarehId = new Column();
		colRcvWarehId.setModel("TFR_PTP.RCV_WAREH_ID");
		colRcvWarehId.setVisible(0);

		Column colRcvWarehNum = new Column();
		colRcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");
		colRcvWarehNum.addColumnChangeListener(new DataSetRcvWarehNumColumnChangeListner());
		// Warehouse cells follow the same pattern as the participant number, with the participant
		// as owner of the warehouse.
		colRcvWarehNum.addColumnCustomEditListener(new DataSetRcvWarehNumColumnCustomEditListener());
		colRcvWarehNum.setCustomEditable(true);

		Column colRcvWarehName = new Column();
		colRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
		colRcvWarehName.setEditable(false);

		Column colProdPgpNum = new Column();
		colProdPgpNum.setModel("TFR_PTP.PROD_PGP_NUM");
		colProdPgpNum.setVisible(0);

		Column colProdPgpName = new Column();
		colProdPgpName.setPickList(new PickListDescriptor(this.prodPgpSet, new String[] { "PGP_NUM" },
				new String[] { "PGP_NAME" }, new String[] { "PROD_PGP_NUM" }, "PGP_NAME", true));
		colProdPgpName.setModel("TFR_PROD_PGP.PROD_PGP_NAME");

		Column colSpctPgpNum = new Column();
		colSpctPgpNum.setModel("TFR_PTP.SPCT_PGP_NUM");
		colSpctPgpNum.setVisible(0);

		Column colSpctPgpName = new Column();
		colSpctPgpName.setPickList(new PickListDescriptor(this.spctPgpSet, new String[] { "PGP_NUM" },
				new String[] { "PGP_NAME" }, new String[] { "SPCT_PGP_NUM" }, "PGP_NAME", true));
		colSpctPgpName.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");

		Column colWavePgpNum = new Column();
		colWavePgpNum.setModel("TFR_PTP.WAVE_PGP_NUM");
		colWavePgpNum.setVisible(0);

		Column colWavePgpName = new Column();
		colWavePgpName.setPickList(new PickListDescriptor(this.wavePgpSet, new String[] { "PGP_NUM" },
				new String[] { "PGP_NAME" }, new String[] { "WAVE_PGP_NUM" }, "PGP_NAME", true));
		colWavePgpName.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");

		Column colDvdPgpNum = new Column();
		colDvdPgpNum.setModel("TFR_PTP.DVD_PGP_NUM");
		colDvdPgpNum.setVisible(0);

		Column colDvdPgpName = new Column();
		colDvdPgpName.setPickList(new PickListDescriptor(this.dvdPgpSet, new String[] { "PGP_NUM" },
				new String[] { "PGP_NAME" }, new String[] { "DVD_PGP_NUM" }, "PGP_NAME", true));
		colDvdPgpName.setModel("TFR_DVD_PGP.DVD_PGP_NAME");

		Column colFinished = new Column();
		colFinished.setModel("TFR_PTP.FINISHED");
		colFinished.setVisible(0);

		Column colFinishedDesc = new Column();
		colFinishedDesc.setPickList(new PickListDescriptor(this.finishedSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "FINISHED" }, "DESCRIPTION", true));
		colFinishedDesc.setModel("SYS_CODE_DESC.FINISHED_DESC");
		// Finished state is changed only through the finish and reopen actions on the server,
		// never in the grid.
		colFinishedDesc.setEditable(false);

		this.dataSet.setColumns(new Column[] { colPtpType, colPtpTypeDesc, colPtpId, colPtpCode, colPtpNum,
				colPtpName, colCtrlUnitId, colCtrlUnitCode, colCtrlUnitName, colOrdType, colOrdTypeDesc,
				colRcvWarehId, colRcvWarehNum, colRcvWarehName, colProdPgpNum, colProdPgpName, colSpctPgpNum,
				colSpctPgpName, colWavePgpNum, colWavePgpName, colDvdPgpNum, colDvdPgpName, colFinished,
				colFinishedDesc });

		// Gives each new row FINISHED = "F", so that it counts as unfinished in showStatus.
		this.dataSet.addEditListener(new DataSetEditListener());

		this.dataSet.open();

		this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		this.setTitle(DataModel.getDefault().getCaption("TFR_PTP"));

		// Sized in row-height units: with a row height of 16, the table pane asks for 640 by 240
		// pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 40,
				this.listTable.getRowHeight() * 15));

		this.mainToolBar.addSeparator();

		this.reopenButton = new JButton();
		this.reopenButton.setAction(this.reopenAction);
		// Clearing the text after setAction leaves only the action's icon on the button, with its
		// caption as the tooltip.
		this.reopenButton.setText("");
		this.mainToolBar.add(this.reopenButton);

		this.finishButton = new JButton();
		this.finishButton.setAction(this.finishAction);
		this.finishButton.setText("");
		this.mainToolBar.add(this.finishButton);

		GridBagLayout layout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel spacers around the two label/field pairs, at columns 1-2
		// and 4-5; row 1 is a 5-pixel bottom gap. The name field alone has weightx 1.0, so it
		// takes any extra width.
		layout.rowHeights = new int[] { 0, 5 };
		layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		this.titlePanel.setLayout(layout);

		this.numberLabel = new JLabel();
		this.numberLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		this.titlePanel.add(this.numberLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.numberField = new JTextField();
		this.numberField.setColumns(10);
		this.numberField.setEditable(false);
		// Double-clicking the read-only fair number opens the fair itself; see
		// TfrNumFieldMouseListener.
		this.numberField.addMouseListener(new TfrNumFieldMouseListener());
		this.titlePanel.add(this.numberField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.nameLabel = new JLabel();
		this.nameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		this.titlePanel.add(this.nameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.nameField = new JTextField();
		this.nameField.setEditable(false);
		this.titlePanel.add(this.nameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * Loads the participant rows matching keys for this fair; the holder starts as an empty
	 * TransientRecordSet, and a false return becomes a RemoteException carrying the alert text.
	 */
	@Override
	protected Object listEntity(Object keys) throws Exception {
		VariantHolder entity = new VariantHolder();
		entity.value = new TransientRecordSet();
		VariantHolder alert = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SalesFair.class).listParticipant(this.tfrNum, keys, entity, alert))
			throw new RemoteException((String) alert.value);
		return entity.value;
	}

	/**
	 * Unpacks the array built by prepareData by position: 0 is participant types, 1 is the boolean
	 * codes, 2 is order types, and 3 is the participant groups.
	 */
	@Override
	protected void prepared(Object preparedData) {
		RecordSet[] recordSets = (RecordSet[]) preparedData;
		DataSetHelper.loadFromRecordSet(this.ptpTypeSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(this.finishedSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(this.ordTypeSet, recordSets[2]);
		RecordSet groupSet = recordSets[3];

		// All four group sets take their structure from the same record format and are opened
		// before any row is inserted into them.
		DataSetHelper.loadMetaFromRecordFormat(this.prodPgpSet, groupSet
				.getFormat());
		this.prodPgpSet.open();

		DataSetHelper.loadMetaFromRecordFormat(this.spctPgpSet, groupSet
				.getFormat());
		this.spctPgpSet.open();

		DataSetHelper.loadMetaFromRecordFormat(this.dvdPgpSet, groupSet
				.getFormat());
		this.dvdPgpSet.open();

		DataSetHelper.loadMetaFromRecordFormat(this.wavePgpSet, groupSet
				.getFormat());
		this.wavePgpSet.open();

		// Routes each group by PGP_TYPE: PS to the product set, SP to spct, DD to dvd and WV to
		// wave. Records with any other type are ignored.
		for (int i = 0; i < groupSet.recordCount(); i++) {
			String pgpType = groupSet.getRecord(i).getField("PGP_TYPE")
					.getString();
			if (pgpType.equals("PS")) {
				this.prodPgpSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(this.prodPgpSet, groupSet
						.getRecord(i));
				this.prodPgpSet.post();
			} else if (pgpType.equals("SP")) {
				this.spctPgpSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(this.spctPgpSet, groupSet
						.getRecord(i));
				this.spctPgpSet.post();
			} else if (pgpType.equals("DD")) {
				this.dvdPgpSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(this.dvdPgpSet, groupSet
						.getRecord(i));
				this.dvdPgpSet.post();
			} else if (pgpType.equals("WV")) {
				this.wavePgpSet.insertRow(false);
				DataSetHelper.loadRowFromRecord(this.wavePgpSet, groupSet
						.getRecord(i));
				this.wavePgpSet.post();
			}
		}

		// The order-type column is shown only for fairs with ptsCtrl; otherwise validateData fills
		// it in automatically.
		this.dataSet.getColumn("ORD_TYPE_DESC").setVisible(
				(ptsCtrl) ? 1 : 0);
	}

	@Override
	protected Object prepareData() throws Exception {
		// These three columns are also the per-row key sent by the finish and reopen actions.
		this.uniqueColumns = new String[] { "PTP_TYPE", "PTP_ID", "ORD_TYPE" };
		RecordSet[] recordSets = new RecordSet[4];
		// Code lists and groups are collected in a fixed order that prepared relies on; changing
		// the order here means changing the indexes there too.
		recordSets[0] = SysCodeHelper.getRecordSet("PTP_TYPE");
		recordSets[1] = SysCodeHelper.getRecordSet("BOOLEAN");
		recordSets[2] = SysCodeHelper.getRecordSet("ORD_TYPE");

		VariantHolder entity = new VariantHolder();
		entity.value = new TransientRecordSet();
		VariantHolder alert = new VariantHolder();

		// Fetches every participant group of the fair, passing null keys; the result becomes
		// recordSets[3].
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SalesFair.class).listParticipantGroup(this.tfrNum, null, entity, alert))
			throw new RemoteException((String) alert.value);

		recordSets[3] = (RecordSet) entity.value;

		return recordSets;
	}

	@Override
	protected void validateData(ReadWriteRow modifiedRow, ReadRow originalRow)
			throws Exception {

		// PTP_TYPE
		if (modifiedRow.isNull("PTP_TYPE")) {
			// The error is reported on the visible description column, because PTP_TYPE itself is
			// hidden.
			throw new ColumnRequiredException(modifiedRow
					.getColumn("PTP_TYPE_DESC"), this.listTable);
		}

		// PTP_NUM
		if (modifiedRow.isNull("PTP_NUM")) {
			throw new ColumnRequiredException(modifiedRow.getColumn("PTP_NUM"),
					this.listTable);
		}

		// ORD_TYPE
		if (modifiedRow.isNull("ORD_TYPE")) {
			// When the fair does not require an order type, an empty one is stored as "*" rather
			// than null. For example, a row saved with ptsCtrl false and no order type is posted
			// with ORD_TYPE "*".
			if (ptsCtrl) {
				throw new ColumnRequiredException(modifiedRow
						.getColumn("ORD_TYPE"), this.listTable);
			} else {
				modifiedRow.setString("ORD_TYPE", "*");
			}
		}
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// If rows exist but nothing is selected, the current row is selected so that the action
		// states below reflect a real selection.
		if (this.dataSet.getRowCount() > 0 && this.listTable.getSelectedRow() == -1) {
			this.listTable.getSelectionModel().setSelectionInterval(
					this.dataSet.getRow(), this.dataSet.getRow());
		}

		// Both actions stay off while there are unsaved changes, so the server never acts on rows
		// that have not yet been posted.
		if (this.dataSet.isEmpty() || this.isModified()) {
			this.finishAction.setEnabled(false);
			this.reopenAction.setEnabled(false);
		} else {
			int finished = 0;
			int unfinished = 0;
			int[] selectedRows = this.listTable.getSelectedRows();
			Variant key = new Variant(Variant.STRING);
			for (int index : selectedRows) {
				this.dataSet.getVariant("FINISHED", index, key);
				if (BoolStr.getBoolean(key.getString())) {
					finished++;
				} else {
					unfinished++;
				}
			}

			// Finish requires every selected row to be unfinished, and reopen requires every
			// selected row to be finished. A selection of two finished rows and one unfinished row
			// disables both actions.
			this.finishAction.setEnabled(this.canClose && unfinished > 0 && finished == 0);
			this.reopenAction.setEnabled(this.canReopen && unfinished == 0 && finished > 0);
		}
	}

	/**
	 * The value "@" stands for the default fair number taken from a system parameter. Unlike
	 * bindParent, this path never sets parentFrames, so the close listener has nothing to remove.
	 */
	public void showByNumber(String tfrNum) {
		if (tfrNum.equals("@")) {
			this.tfrNum = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
		} else {
			this.tfrNum = tfrNum;
		}

		VariantHolder sfRecord = new VariantHolder();
		sfRecord.value = new TransientRecordSet();
		VariantHolder alert = new VariantHolder();

		SalesFair salesFair = new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SalesFair.class);

		// If the fair cannot be read, the error is shown and the frame is never added to the work
		// area or shown.
		try {
			if (!salesFair.get(this.tfrNum, sfRecord, alert))
				throw new Exception((String) alert.value);

			RecordSet rs = (RecordSet) sfRecord.value;
			// Only the first record of the result is read; the flags are set before
			// setFilterSchema, as in bindParent.
			this.checked = BoolStr.getBoolean(rs.getRecord(0).getField(
					"CHECKED").getString());
			this.closed = BoolStr.getBoolean(rs.getRecord(0).getField("CLOSED")
					.getString());
			this.ptsCtrl = BoolStr.getBoolean(rs.getRecord(0).getField("PTS_CTRL")
					.getString());
			String hierId = rs.getRecord(0).getField("UNIT_HIER_ID").getString();
			if (hierId != null && hierId.length() > 0) {
				this.unitHierId = hierId;
			}
			setFilterSchema();
			this.numberField.setText(rs.getRecord(0).getField("TFR_NUM")
					.getString());
			this.nameField.setText(rs.getRecord(0).getField("TFR_NAME")
					.getString());
			Workbench.workArea.add(this);
			this.show();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Resolves a participant number into PTP_ID, PTP_CODE, PTP_NAME and CTRL_UNIT_CODE. An empty
	 * value clears those derived columns instead. Any failed lookup throws with the server's alert
	 * text.
	 */
	private class DataSetPtpNumColumnChangeListner extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {

			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("PTP_ID");
				dataSet.setAssignedNull("PTP_CODE");
				dataSet.setAssignedNull("PTP_NAME");
			} else {
				// A participant cannot be resolved without a type, because both lookup paths
				// filter by PTP_TYPE.
				if (dataSet.isNull("PTP_TYPE")) {
					throw new ColumnRequiredException(dataSet
							.getColumn("PTP_TYPE"), listTable);
				}

				// A remote lookup is skipped when ptpRecord already holds the unit just picked in
				// the dialog, that is, when its UNIT_NUM equals the new value.
				if (ptpRecord == null
						|| !ptpRecord.getField("UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder alert = new VariantHolder();

					if (unitHierId == null) {
						// Without a hierarchy, the unit is looked up by owner, number and type,
						// and the entered value is replaced by the record's UNIT_NUM.
						if (!SysUnitHelper.get(ownerId, newValue.toString(),
								dataSet.getString("PTP_TYPE"), true, SalesFairParticipantFrame.this,
								unitHolder, alert))
							throw new Exception((String) alert.value);
						ptpRecord = ((RecordSet) unitHolder.value)
								.getRecord(0);
						newValue.setString(ptpRecord.getField("UNIT_NUM")
								.getString());
					} else {
						// With a hierarchy, the node lookup accepts unit type VE and the row's
						// participant type; the entered value is kept as typed in this branch.
						if (!new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(SysUnitHierarchy.class).getNode(
								unitHierId, ownerId, newValue.toString(),
								new String[] { "VE",
										dataSet.getString("PTP_TYPE") },
								unitHolder, alert))
							throw new Exception((String) alert.value);
						ptpRecord = ((RecordSet) unitHolder.value)
								.getRecord(0);
					}
				}

				dataSet.setBigDecimal("PTP_ID", ptpRecord.getField("UNIT_ID")
						.getNumber());
				dataSet.setString("PTP_CODE", ptpRecord.getField(
						"UNIT_CODE").getString());
				dataSet.setString("PTP_NAME", ptpRecord.getField(
						"UNIT_NAME").getString());

				VariantHolder unitHolder = new VariantHolder();
				unitHolder.value = new TransientRecordSet();
				VariantHolder alert = new VariantHolder();

				// A second remote call reads the participant's control unit by CTRL_UNIT_ID, only
				// to fill CTRL_UNIT_CODE; CTRL_UNIT_ID itself is not written here.
				if (!new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(SysUnit.class).get(
						ptpRecord.getField("CTRL_UNIT_ID").getNumber(),
						unitHolder, alert))
					throw new Exception((String) alert.value);

				dataSet.setString("CTRL_UNIT_CODE",
						((RecordSet) unitHolder.value).getRecord(0).getField(
								"UNIT_CODE").getString());

				// Cleared so that the next edit cannot skip its lookup by matching an old record.
				ptpRecord = null;
			}
		}
	}

	private class DataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			dataSet.setString("FINISHED", "F");
		}
	}

	/**
	 * Opens the unit selection dialog for the participant number and returns the chosen UNIT_NUM.
	 * It leaves the chosen record in ptpRecord so that the change listener can skip its own
	 * lookup.
	 */
	private class DataSetPtpNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {

			if (dataSet.isNull("PTP_TYPE"))
				throw new ColumnRequiredException(dataSet
						.getColumn("PTP_TYPE"), listTable);

			RecordSet resultSet = null;

			if (unitHierId == null) {
				// Without a hierarchy, units are chosen from the owner's units of the row's type.
				// With a hierarchy, VE units are also visible, but only units of the row's type
				// can be selected.
				resultSet = SysOwnerUnitSelectDialog.select(SalesFairParticipantFrame.this, ownerId,
						dataSet.getString("PTP_TYPE"), null, false, true);
			} else {
				resultSet = SysHierarchyUnitSelectDialog.select(SalesFairParticipantFrame.this, ownerId,
						unitHierId, new String[] { "VE",
								dataSet.getString("PTP_TYPE") },
						new String[] { dataSet.getString("PTP_TYPE") }, false,
						"SALES_FAIR_PARTICIPANT_VIEW");
			}

			// A cancelled dialog or an empty result returns null, which leaves the cell unchanged.
			if (resultSet == null || resultSet.recordCount() <= 0)
				return null;
			
			ptpRecord = resultSet.getRecord(0);
			Variant newValue = new Variant(Variant.STRING);
			newValue.setString(ptpRecord.getField("UNIT_NUM").getString());
			return newValue;
		}
	}

	private class DataSetPtpTypeColumnChangeListner extends
			ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Clears the participant and its control unit code so that a unit of the previous type
			// does not stay on the row.
			dataSet.setAssignedNull("PTP_NUM");
			dataSet.setAssignedNull("CTRL_UNIT_CODE");
		}
	}

	/**
	 * Resolves a receiving-warehouse number into RCV_WAREH_ID and RCV_WAREH_NAME. The lookup is
	 * for type WH under the row's PTP_ID as owner, so the participant must be resolved first.
	 */
	private class DataSetRcvWarehNumColumnChangeListner extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {

			String rcvWarehNum = newValue.getString();
			if (rcvWarehNum.length() == 0) {
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// As with participants, a remote lookup is skipped when warehRecord already holds
				// the warehouse picked in the dialog.
				if (warehRecord == null
						|| !warehRecord.getField("UNIT_NUM").getString()
								.equals(rcvWarehNum)) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();
					VariantHolder alert = new VariantHolder();

					if (!SysUnitHelper.get(dataSet.getBigDecimal("PTP_ID"),
							newValue.toString(), "WH", true, SalesFairParticipantFrame.this, unitHolder,
							alert))
						throw new Exception((String) alert.value);
					warehRecord = ((RecordSet) unitHolder.value)
							.getRecord(0);
					newValue.setString(warehRecord.getField("UNIT_NUM").getString());
				}

				dataSet.setBigDecimal("RCV_WAREH_ID", warehRecord.getField(
						"UNIT_ID").getNumber());
				newValue.setString(warehRecord.getField(
						"UNIT_NUM").getString());
				dataSet.setString("RCV_WAREH_NAME", warehRecord
						.getField("UNIT_NAME").getString());
				warehRecord = null;
			}
		}
	}

	/**
	 * Offers the warehouse dialog only for rows whose participant type is VE and whose participant
	 * is already resolved. In every other case it returns null, so no dialog appears.
	 */
	private class DataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {

			if (dataSet.getString("PTP_TYPE").equals("VE")
					&& !dataSet.isNull("PTP_ID")) {
				RecordSet resultSet = SysOwnerUnitSelectDialog.select(SalesFairParticipantFrame.this,
						dataSet.getBigDecimal("PTP_ID"), "WH", null, false,
						true);

				if (resultSet == null || resultSet.recordCount() <= 0)
					return null;

				warehRecord = resultSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(warehRecord.getField("UNIT_NUM").getString());
				return newValue;
			} else {
				return null;
			}
		}
	}

	private class FinishAction extends AbstractAction {
		public FinishAction() {
			super(DataModel.getDefault().getCaption("FINISH"), null);
			if (!Beans.isDesignTime())
				this
						.putValue(
								"SmallIcon",
								new ImageIcon(
										this
												.getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/stop.png")));
			this.putValue("ShortDescription", DataModel.getDefault()
					.getCaption("FINISH"));
		}

		/**
		 * Collects the keys (type, id and order type) of the selected rows that are still "F",
		 * then closes them one by one on a worker. The values are read on the calling thread,
		 * before the worker starts, so the worker never touches the data set.
		 */
		public void actionPerformed(ActionEvent e) {
			final int[] selectedRows = listTable.getSelectedRows();
			if (selectedRows.length == 0)
				return;

			final ArrayList<Object[]> items = new ArrayList<Object[]>();
			Variant fVar = new Variant(Variant.STRING);
			Variant ptTypeVar = new Variant(Variant.STRING);
			Variant ptIdVar = new Variant(10);
			Variant otVar = new Variant(Variant.STRING);
			for (int index : selectedRows) {
				dataSet.getVariant("FINISHED", index, fVar);
				dataSet.getVariant("PTP_TYPE", index, ptTypeVar);
				dataSet.getVariant("PTP_ID", index, ptIdVar);
				dataSet.getVariant("ORD_TYPE", index, otVar);
				if (fVar.getString().equals("F")) {
					items.add(new Object[] {
							ptTypeVar.getString(),
							ptIdVar.getBigDecimal(),
							otVar.getString() 
					});
				}
			}

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder alert = new VariantHolder();
					SalesFair salesFair = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(SalesFair.class);
					int len = items.size();

					// Calls run in selection order, and the first failure throws with its alert
					// text. Participants closed before the failure stay closed, and the rest are
					// not sent.
					for (int i = 0; i < len; i++) {
						Object[] item = items.get(i);
						if (!salesFair.closeParticipant(tfrNum,
								(String) item[0], (BigDecimal) item[1], 
								(String) item[2], alert)) {
							throw new Exception((String) alert.value);
						}
					}

					return null;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Detaches the hook before use so that it does not fire on a later job of the
					// shared worker. The refresh is then queued on the Swing event thread.
					worker.setHook(null);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(
									refreshAction, 0,
									(String) refreshAction
											.getValue(Action.ACTION_COMMAND_KEY)));
						}
					});
					showStatus();
				}
			});
			worker.start();
		}
	}

	private class ReopenAction extends AbstractAction {
		public ReopenAction() {
			super(DataModel.getDefault().getCaption("RESTART"), null);
			if (!Beans.isDesignTime())
				this
						.putValue(
								"SmallIcon",
								new ImageIcon(
										this
												.getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/start.png")));
			this.putValue("ShortDescription", DataModel.getDefault()
					.getCaption("RESTART"));
		}

		/**
		 * Same flow as FinishAction, but it collects rows whose FINISHED value is "T" and calls
		 * reopenParticipant.
		 */
		public void actionPerformed(ActionEvent e) {
			final int[] selectedRows = listTable.getSelectedRows();
			if (selectedRows.length == 0)
				return;

			final ArrayList<Object[]> items = new ArrayList<Object[]>();
			Variant fVar = new Variant(Variant.STRING);
			Variant ptTypeVar = new Variant(Variant.STRING);
			Variant ptIdVar = new Variant(10);
			Variant otVar = new Variant(Variant.STRING);
			for (int index : selectedRows) {
				dataSet.getVariant("FINISHED", index, fVar);
				dataSet.getVariant("PTP_TYPE", index, ptTypeVar);
				dataSet.getVariant("PTP_ID", index, ptIdVar);
				dataSet.getVariant("ORD_TYPE", index, otVar);
				if (fVar.getString().equals("T")) {
					items.add(new Object[] {
							ptTypeVar.getString(),
							ptIdVar.getBigDecimal(),
							otVar.getString() 
					});
				}
			}

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder alert = new VariantHolder();
					SalesFair salesFair = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(SalesFair.class);
					int len = items.size();

					// As in FinishAction, the first failed reopen stops the loop; earlier reopens
					// are not undone.
					for (int i = 0; i < len; i++) {
						Object[] item = items.get(i);
						if (!salesFair.reopenParticipant(tfrNum,
								(String) item[0], (BigDecimal) item[1], 
								(String) item[2], alert)) {
							throw new Exception((String) alert.value);
						}
					}

					return null;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(
									refreshAction, 0,
									(String) refreshAction
											.getValue(Action.ACTION_COMMAND_KEY)));
						}
					});
					showStatus();
				}
			});
			worker.start();
		}
	}

	private class TfrNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Requires a double click and a non-blank fair number; the trimmed number is used to
			// open the fair's own frame.
			if (e.getClickCount() >= 2
					&& numberField.getText().trim().length() != 0) {
				SalesFairFrame frame = new SalesFairFrame();
				frame.showByKey(SalesFairParticipantFrame.this, numberField.getText().trim());
			}
		}
	}
}
