/*
 * A read-only browser for purchase fairs (TFR rows) that opens child frames on the current fair
 * and lets privileged users finish or reopen the selected fairs on the server. The constructor
 * calls buildComponents, which defines the master columns, the lookup data sets and the screen
 * layout. The base frame then calls prepareData, whose three record sets prepared() loads into
 * those lookup data sets so the *_DESC pick-list columns can show descriptions. showStatus and
 * showRowStatus turn the actions on or off from the current row's flags and the privileges read in
 * checkPrivileges. Each child frame gets masterDataSet and the shared childFrames list, which the
 * closing listener walks. Finish and reopen send the selected TFR_NUM values to a PurchaseFair
 * stub through the inherited worker, then refresh the list.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * masterDataSet, formPane, masterPanel, listTable, listTablePane, mainToolBar, extOpMenu,
 * formFooterPanel, filterTree, conditionItems, worker, refreshAction, the toolbar buttons and the
 * can* and refreshWhenOpened flags all come from MasterDetailFrame; this class only fills in its
 * hooks.
 */
public class PurchaseFairFrame extends MasterDetailFrame {

	/**
	 * The actions are built as field initializers, so they exist before the constructor body runs
	 * buildComponents and binds them to menu items and buttons. Each constructor reads a DataModel
	 * caption, so DataModel.getDefault() must be usable before this frame is created.
	 */
	private DetailAction detailAction = new DetailAction();
	private DtlDvdAction dtlDvdAction = new DtlDvdAction();
	private WaveAction waveAction = new WaveAction();
	private SpctAction spctAction = new SpctAction();
	private PtpSpctAction ptpSpctAction = new PtpSpctAction();
	private ParticipantTreeAction participantTreeAction = new ParticipantTreeAction();
	private ParticipantAction participantAction = new ParticipantAction();
	private FinishAction finishAction = new FinishAction();
	private ReopenAction reopenAction = new ReopenAction();

	private JdbLabel chkrNameLabel;
	private JdbLabel oprCodeLabel;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JPanel basicInfoPanel;
	private JPanel basicFillerPanel;
	private JdbTextArea descriptionArea;
	private JScrollPane descriptionScrollPane;
	private JPanel descriptionPanel;
	private JPanel footerInfoPanel;
	private JLabel chkrLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JdbTextField tfrNumField;
	private JLabel tfrNumLabel;
	private JdbTextField tfrNameField;
	private JLabel tfrNameLabel;

	private JLabel ttlCandQtyLabel;
	private JdbTextField ttlCandQtyField;
	private JLabel ttlPrldQtyLabel;
	private JdbTextField ttlPrldQtyField;

	private JLabel ttlEltdQtyLabel;

	private JdbTextField ttlEltdQtyField;

	private JLabel fromDateLabel;

	private JdbTextField fromDateField;

	private JLabel toDateLabel;

	private JdbTextField toDateField;

	private JLabel prlnReqdLabel;

	private JdbTextField prlnReqdDescField;

	private JLabel wgtEnabledLabel;

	private JdbTextField wgtEnabledDescField;

	private JLabel rvtEnabledLabel;

	private JdbTextField rvtEnabledDescField;

	private JLabel ptsCtrlLabel;

	private JdbTextField ptsCtrlDescField;

	private JLabel waveCtrlLabel;

	private JdbTextField waveCtrlDescField;

	private JLabel swEnabledLabel;

	private JdbTextField swEnabledDescField;

	private JLabel dvdCtrlLabel;

	private JdbTextField dvdCtrlDescField;
	private JLabel delivDateLabel;
	private JdbTextField delivDateField;

	private JLabel multiColorLabel;

	private JdbTextField multiColorDescField;

	private JLabel multiEditionLabel;

	private JdbTextField multiEditionDescField;

	private JLabel multiSpecLabel;

	private JdbTextField multiSpecDescField;

	private JLabel unitHierLabel;

	private JdbTextField unitHierNameField;

	/**
	 * Holds two tabs, the basic-info panel and the description panel, placed in the last content
	 * row of the master panel.
	 */
	private JTabbedPane detailTabbedPane;

	/**
	 * Each menu item is bound to one action. participantTreeMenuItem is also shown or hidden per
	 * row by showRowStatus.
	 */
	private JMenuItem participantMenuItem;
	private JMenuItem participantTreeMenuItem;
	private JMenuItem detailMenuItem;
	private JMenuItem dtlDvdMenuItem;
	private JMenuItem waveMenuItem;

	private JMenuItem spctMenuItem;
	private JLabel venderCodeLabel;
	private JdbTextField venderCodeField;
	private JLabel venderNameLabel;
	private JdbTextField venderNameField;
	private JButton finishButton;
	private JButton reopenButton;

	/**
	 * Footer status labels, created in buildComponents, hidden in prepared() and shown per row in
	 * showRowStatus.
	 */
	private JLabel closedLabel;
	private JLabel checkedLabel;
	private JPanel statusPanel;

	/**
	 * Lookup set for every *_DESC pick list except DVD_CTRL_DESC. It is filled from the BOOLEAN
	 * code record set in prepared().
	 */
	private StorageDataSet codeDataSet;
	/**
	 * Lookup set used only by DVD_CTRL_DESC. It is filled from the DVD_CTRL code record set.
	 */
	private StorageDataSet dvdCtrlDataSet;
	/**
	 * Lookup set for UNIT_HIER_NAME. It holds the joined hierarchy rows plus one row whose id is
	 * null.
	 */
	private StorageDataSet unitHierDataSet;
	/**
	 * Both stay false until checkPrivileges sets them. showRowStatus reads them for every row
	 * without checking again.
	 */
	private boolean closePrivilege = false;
	private boolean reopenPrivilege = false;
	/**
	 * Passed to every child frame through bindParent. In this class it is only read, when the
	 * frame is closing.
	 */
	private ArrayList<JInternalFrame> childFrames = new ArrayList<JInternalFrame>();
	/**
	 * Set in prepareData and read in beforeRefresh on every refresh.
	 */
	private String defaultFairNumber;
	private JMenuItem ptpSpctMenuItem;


	/**
	 * Loaded once when the class is initialized, from the Res bundle in this package. It supplies
	 * the participant-tree caption, which is the only text here not taken from DataModel.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseFairFrame.class
			.getPackage().getName()
			+ ".Res");

	public PurchaseFairFrame() {
		super();

		// The size is set before the components are built. pack() then recomputes it from their
		// preferred sizes.
		this.setBounds(0, 0, 800, 660);
		// The lower side of the form split pane gets an empty hidden panel. Together with the
		// resize weight of 1.0 and the divider size of 0 set in buildComponents, this gives the
		// upper form all the space.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// A failure while building the components is only printed, so the frame still opens,
		// possibly incomplete.
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

		// The listener closes the child frames once this frame closes.
		this.addInternalFrameListener(new ThisInternalFrameListener());
	}

	/**
	 * No detail data sets are linked to the master here. Detail data lives in separate child
	 * frames that receive masterDataSet.
	 */
	@Override
	protected void linkDetailDataSets() {
	}

	protected Object prepareData() throws Exception {
		// The base frame uses entityClass and keyColumns. TFR_NUM identifies a fair, and finish
		// and reopen send the same column's values to the server.
		entityClass = PurchaseFair.class;
		keyColumns = new String[] { "TFR_NUM" };

		// A non-blank default fair number makes the frame refresh as soon as it opens.
		// beforeRefresh then narrows that first query to this fair.
		defaultFairNumber = SysParameterHelper.getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
		if (defaultFairNumber.trim().length() > 0)
			refreshWhenOpened = true;

		// The order here must match the indexes read in prepared(): 0 is the boolean codes, 1 is
		// the DVD_CTRL codes, 2 is the unit hierarchy.
		RecordSet[] resultRecordSets = new RecordSet[3];

		// Each helper call fetches one record set. Any exception they throw propagates out of
		// prepareData.
		resultRecordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		resultRecordSets[1] = SysCodeHelper.getRecordSet("DVD_CTRL");
		resultRecordSets[2] = SysUnitHierarchyHelper.getJoinedRecordSet();

		return resultRecordSets;
	}

	protected void prepared(Object data) {
		RecordSet[] recordSets = (RecordSet[]) data;

		// The pick-list descriptors built in buildComponents hold these same data set objects, so
		// loading into them is enough for the descriptions to resolve.
		DataSetHelper.loadFromRecordSet(codeDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(dvdCtrlDataSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet, recordSets[2]);

		// Appends a row whose UNIT_HIER_ID is an assigned null, so the hierarchy pick list can
		// resolve a fair with no hierarchy. This row must be posted after the load, or the load
		// would drop it.
		unitHierDataSet.insertRow(true);
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.post();

		// Both status labels start hidden. showRowStatus shows them per row from CHECKED and
		// CLOSED.
		checkedLabel.setVisible(false);
		closedLabel.setVisible(false);

	}

	/**
	 * This frame is read-only: insert, modify and delete are always refused. Only view, close
	 * (finish) and reopen are checked against the user's privileges.
	 */
	protected void checkPrivileges() throws Exception {
		// One holder serves all three checks. Each call may overwrite its reason, and nothing here
		// reads it.
		VariantHolder reason = new VariantHolder();

		// Each check passes null and Global.UNKNOWN_ID as they stand, so a result is not tied to
		// any one row.
		canView = SysUserPaHelper.validate(null, "PURCHASE_FAIR_VIEW", Global.UNKNOWN_ID, reason);
		// These three flags are fixed at false, and buildComponents hides the new, save, delete
		// and cancel buttons to match.
		canInsert = false;
		canModify = false;
		canDelete = false;

		closePrivilege = SysUserPaHelper.validate(null, "PURCHASE_FAIR_CLOSE", Global.UNKNOWN_ID,
				reason);

		reopenPrivilege = SysUserPaHelper.validate(null, "PURCHASE_FAIR_REOPEN", Global.UNKNOWN_ID,
				reason);

	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no rows there is no current fair, so every per-fair action is turned off.
		// showRowStatus is relied on to turn them back on for a real row.
		if (masterDataSet.isEmpty()) {
			detailAction.setEnabled(false);
			participantAction.setEnabled(false);
			participantTreeAction.setEnabled(false);

			dtlDvdAction.setEnabled(false);
			waveAction.setEnabled(false);
			spctAction.setEnabled(false);
			ptpSpctAction.setEnabled(false);
			finishAction.setEnabled(false);
			reopenAction.setEnabled(false);

		}
	}

	@Override
	protected void showRowStatus() {
		super.showRowStatus();

		boolean ptsCtrl = BoolStr.getBoolean(masterDataSet.getString("PTS_CTRL"));
		boolean waveCtrl = BoolStr.getBoolean(masterDataSet.getString("WAVE_CTRL"));
		boolean finished = BoolStr.getBoolean(masterDataSet.getString("FINISHED"));
		boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
		boolean closed = BoolStr.getBoolean(masterDataSet.getString("CLOSED"));

		checkedLabel.setVisible(checked);
		closedLabel.setVisible(closed);

		// Detail, spec and participant-spec frames are available for any current row, whatever its
		// flags.
		detailAction.setEnabled(true);
		// The delivery-date detail applies only when wave control is off and DVD_CTRL is exactly
		// "FR". With wave control on, the wave detail is used instead.
		dtlDvdAction.setEnabled(!waveCtrl && masterDataSet.getString("DVD_CTRL").equals("FR"));
		// Wave and delivery-date detail cannot both be on: with WAVE_CTRL true and DVD_CTRL "FR",
		// wave is enabled and delivery-date is disabled; with WAVE_CTRL false and DVD_CTRL "FR",
		// the reverse.
		waveAction.setEnabled(waveCtrl);
		spctAction.setEnabled(true);
		ptpSpctAction.setEnabled(true);

		// The participant list opens when a unit hierarchy is set or PTS control is on. The tree
		// view needs a hierarchy and no PTS control, because it is built from that hierarchy.
		participantAction.setEnabled(!masterDataSet.isNull("UNIT_HIER_ID") || ptsCtrl);
		// Worked cases: a hierarchy set with PTS control off enables both; no hierarchy with PTS
		// control on enables only the list; no hierarchy with PTS control off enables neither.
		participantTreeAction.setEnabled(!masterDataSet.isNull("UNIT_HIER_ID") && !ptsCtrl);

		// Finish needs the close privilege, a fair that is checked, not yet finished and not
		// closed, and no PTS control. Reopen needs only the reopen privilege, a finished fair and
		// no PTS control.
		finishAction.setEnabled(closePrivilege && !ptsCtrl && !finished && checked && !closed);
		reopenAction.setEnabled(reopenPrivilege && !ptsCtrl && finished);

		// Under PTS control the tree item is hidden as well as disabled, so it cannot be reached
		// from the menu at all.
		if (!ptsCtrl) {
			// The menu item persists across rows, so it must be shown again when a later row has
			// PTS control off.
			participantTreeMenuItem.setVisible(true);
		} else {
			participantTreeMenuItem.setVisible(false);
			participantTreeAction.setEnabled(false);
		}

	}

	/**
	 * Before each refresh, an empty TFR_NUM condition is filled with the configured default fair
	 * number. Only the first empty TFR_NUM leaf is filled; one that already holds a value is left
	 * untouched.
	 */
	protected boolean beforeRefresh() {
		// The filter tree's node list can hold node types other than leaves, and the loop skips
		// those.
		ArrayList nodes = filterTree.getNodes();

		for (Object node : nodes) {
			// Only ConditionLeafNode entries are matched by name.
			if (!(node instanceof ConditionLeafNode))
				continue;

			ConditionLeafNode cln = (ConditionLeafNode) node;

			if (!cln.name.equals("TFR_NUM"))
				continue;

			// Only a zero-length value counts as empty, so a value made only of spaces is kept.
			if (cln.getString().length() == 0) {
				cln.setString(defaultFairNumber);
				break;
			}
		}

		// Always true, so the refresh goes ahead whether or not a value was filled.
		return true;
	}

	/**
	 * Creates the lookup data sets, defines and opens the master columns, lays out the master
	 * panel, tabs, footer, menu and toolbar, and hides the editing buttons. It must complete
	 * before prepared(), which loads into the data sets and hides the status labels created here.
	 */
	private void buildComponents() throws Exception {
		// The pick-list descriptors below keep references to these three objects. Later code must
		// reload them, not replace them, or the descriptions would read stale sets.
		codeDataSet = new StorageDataSet();
		dvdCtrlDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();

		// Each column is tied to a model entry named table.column. Columns marked setVisible(0)
		// hold raw ids or codes that pick lists and showRowStatus read but the grid does not show.
		Column TFR_NUM = new Column();

		TFR_NUM.setModel("TFR.TFR_NUM");

		Column TFR_NAME = new Column();

		TFR_NAME.setModel("TFR.TFR_NAME");

		Column VENDER_ID = new Column();

		// Only the vendor code and name are shown. The id stays in the row.
		VENDER_ID.setVisible(0);
		VENDER_ID.setModel("TFR.VENDER_ID");

		Column VENDER_CODE = new Column();

		VENDER_CODE.setModel("VENDER.VENDER_CODE");

		Column VENDER_NAME = new Column();

		VENDER_NAME.setModel("VENDER.VENDER_NAME");

		Column UNIT_HIER_ID = new Column();

		UNIT_HIER_ID.setModel("TFR.UNIT_HIER_ID");

		Column UNIT_HIER_NAME = new Column();

		// The hierarchy name is looked up from unitHierDataSet by UNIT_HIER_ID. That set includes
		// the null-id row added in prepared().
		UNIT_HIER_NAME.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] { "UNIT_HIER_ID" }, new String[] { "UNIT_HIER_NAME" },
				new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		UNIT_HIER_NAME.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

		Column FROM_DATE = new Column();

		FROM_DATE.setModel("TFR.FROM_DATE");

		Column TO_DATE = new Column();

		TO_DATE.setModel("TFR.TO_DATE");

		Column PRLN_REQD = new Column();

		PRLN_REQD.setVisible(0);
		PRLN_REQD.setModel("TFR.PRLN_REQD");

		Column PRLN_REQD_DESC = new Column();

		// Each *_DESC column shows the description of its hidden code column, looked up by CODE in
		// the shared boolean code set.
		PRLN_REQD_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PRLN_REQD" }, "DESCRIPTION", true));
		PRLN_REQD_DESC.setModel("SYS_CODE_DESC.PRLN_REQD_DESC");

		Column WGT_ENABLED = new Column();

		WGT_ENABLED.setVisible(0);
		WGT_ENABLED.setModel("TFR.WGT_ENABLED");

		Column WGT_ENABLED_DESC = new Column();

		WGT_ENABLED_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "WGT_ENABLED" }, "DESCRIPTION",
				true));
		WGT_ENABLED_DESC.setModel("SYS_CODE_DESC.WGT_ENABLED_DESC");

		Column RVT_ENABLED = new Column();

		RVT_ENABLED.setVisible(0);
		RVT_ENABLED.setModel("TFR.RVT_ENABLED");

		Column RVT_ENABLED_DESC = new Column();

		RVT_ENABLED_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "RVT_ENABLED" }, "DESCRIPTION",
				true));
		RVT_ENABLED_DESC.setModel("SYS_CODE_DESC.RVT_ENABLED_DESC");

		Column MULTI_COLOR = new Column();

		MULTI_COLOR.setVisible(0);
		MULTI_COLOR.setModel("TFR.MULTI_COLOR");

		Column MULTI_COLOR_DESC = new Column();

		MULTI_COLOR_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_COLOR" }, "DESCRIPTION",
				true));
		MULTI_COLOR_DESC.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

		Column MULTI_EDITION = new Column();

		MULTI_EDITION.setVisible(0);
		MULTI_EDITION.setModel("TFR.MULTI_EDITION");

		Column MULTI_EDITION_DESC = new Column();

		MULTI_EDITION_DESC.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MULTI_EDITION" }, "DESCRIPTION", true));
		MULTI_EDITION_DESC.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

		Column MULTI_SPEC = new Column();

		MULTI_SPEC.setVisible(0);
		MULTI_SPEC.setModel("TFR.MULTI_SPEC");

		Column MULTI_SPEC_DESC = new Column();

		MULTI_SPEC_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_SPEC" }, "DESCRIPTION", true));
		MULTI_SPEC_DESC.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

		Column DVD_CTRL = new Column();

		DVD_CTRL.setVisible(0);
		DVD_CTRL.setModel("TFR.DVD_CTRL");

		Column DVD_CTRL_DESC = new Column();

		// DVD_CTRL_DESC resolves against dvdCtrlDataSet, not the boolean set, because its codes
		// come from the separate DVD_CTRL record set.
		DVD_CTRL_DESC.setPickList(new PickListDescriptor(dvdCtrlDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DVD_CTRL" }, "DESCRIPTION", true));
		DVD_CTRL_DESC.setModel("SYS_CODE_DESC.DVD_CTRL_DESC");

		Column DELIV_DATE = new Column();

		DELIV_DATE.setModel("TFR.DELIV_DATE");

		Column PTS_CTRL = new Column();

		// Hidden raw flag read by showRowStatus to gate participants, the tree view, finish and
		// reopen.
		PTS_CTRL.setVisible(0);
		PTS_CTRL.setModel("TFR.PTS_CTRL");

		Column PTS_CTRL_DESC = new Column();

		PTS_CTRL_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PTS_CTRL" }, "DESCRIPTION", true));
		PTS_CTRL_DESC.setModel("SYS_CODE_DESC.PTS_CTRL_DESC");

		Column WAVE_CTRL = new Column();

		// Hidden raw flag that selects between the wave and delivery-date detail actions.
		WAVE_CTRL.setVisible(0);
		WAVE_CTRL.setModel("TFR.WAVE_CTRL");

		Column WAVE_CTRL_DESC = new Column();

		WAVE_CTRL_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "WAVE_CTRL" }, "DESCRIPTION", true));
		WAVE_CTRL_DESC.setModel("SYS_CODE_DESC.WAVE_CTRL_DESC");

		Column SW_ENABLED = new Column();

		SW_ENABLED.setVisible(0);
		SW_ENABLED.setModel("TFR.SW_ENABLED");

		Column SW_ENABLED_DESC = new Column();

		SW_ENABLED_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SW_ENABLED" }, "DESCRIPTION", true));
		SW_ENABLED_DESC.setModel("SYS_CODE_DESC.SW_ENABLED_DESC");

		Column TTL_CAND_QTY = new Column();

		TTL_CAND_QTY.setModel("TFR.TTL_CAND_QTY");

		Column TTL_PRLD_QTY = new Column();

		TTL_PRLD_QTY.setModel("TFR.TTL_PRLD_QTY");

		Column TTL_ELTD_QTY = new Column();

		TTL_ELTD_QTY.setModel("TFR.TTL_ELTD_QTY");

		Column OPR_ID = new Column();

		OPR_ID.setVisible(0);
		OPR_ID.setModel("TFR.OPR_ID");

		Column OPR_CODE = new Column();

		OPR_CODE.setModel("OPR.OPR_CODE");

		Column OPR_NAME = new Column();

		OPR_NAME.setModel("OPR.OPR_NAME");

		Column OP_TIME = new Column();

		OP_TIME.setModel("TFR.OP_TIME");

		Column CHKR_ID = new Column();

		CHKR_ID.setVisible(0);
		CHKR_ID.setModel("TFR.CHKR_ID");

		Column CHKR_NUM = new Column();

		CHKR_NUM.setModel("CHKR.CHKR_NUM");

		Column CHKR_NAME = new Column();

		CHKR_NAME.setModel("CHKR.CHKR_NAME");

		Column CHK_TIME = new Column();

		CHK_TIME.setModel("TFR.CHK_TIME");

		Column DELETED = new Column();

		DELETED.setVisible(0);
		DELETED.setModel("TFR.DELETED");

		Column DELETED_DESC = new Column();

		DELETED_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DELETED" }, "DESCRIPTION", true));
		DELETED_DESC.setModel("SYS_CODE_DESC.DELETED_DESC");

		Column CHECKED = new Column();
		// Hidden raw flag that drives the checked label and is required for finish.
		CHECKED.setVisible(0);
		CHECKED.setModel("TFR.CHECKED");

		Column CHECKED_DESC = new Column();
		CHECKED_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CHECKED" }, "DESCRIPTION", true));

		CHECKED_DESC.setColumnName("CHECKED_DESC");
		CHECKED_DESC.setModel("SYS_CODE_DESC.CHECKED_DESC");

		Column CLOSED = new Column();

		// Hidden raw flag that drives the red closed label and blocks finish.
		CLOSED.setVisible(0);
		CLOSED.setModel("TFR.CLOSED");

		Column CLOSED_DESC = new Column();

		CLOSED_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CLOSED" }, "DESCRIPTION", true));
		CLOSED_DESC.setColumnName("CLOSED_DESC");
		CLOSED_DESC.setModel("SYS_CODE_DESC.CLOSED_DESC");

		// FINISHED comes from TFR_PTP, not TFR.
		Column FINISHED = new Column();

		FINISHED.setVisible(0);
		FINISHED.setModel("TFR_PTP.FINISHED");

		Column FINISHED_DESC = new Column();

		FINISHED_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "FINISHED" }, "DESCRIPTION", true));
		FINISHED_DESC.setColumnName("FINISHED_DESC");
		// FINISHED_DESC uses the CLOSED_DESC model entry for its caption.
		FINISHED_DESC.setModel("SYS_CODE_DESC.CLOSED_DESC");

		Column DESCRIPTION = new Column();

		DESCRIPTION.setModel("TFR.DESCRIPTION");

		// Sets the column order of the data set. The code here reads columns only by name, never
		// by position.
		masterDataSet.setColumns(new Column[] { TFR_NUM, TFR_NAME, VENDER_ID, VENDER_CODE,
				VENDER_NAME, UNIT_HIER_ID, UNIT_HIER_NAME, FROM_DATE, TO_DATE, PRLN_REQD,
				PRLN_REQD_DESC, WGT_ENABLED, WGT_ENABLED_DESC, RVT_ENABLED, RVT_ENABLED_DESC,
				PTS_CTRL, PTS_CTRL_DESC, WAVE_CTRL, WAVE_CTRL_DESC, SW_ENABLED, SW_ENABLED_DESC,
				DVD_CTRL, DVD_CTRL_DESC, DELIV_DATE, TTL_CAND_QTY, MULTI_COLOR, MULTI_COLOR_DESC,
				MULTI_EDITION, MULTI_EDITION_DESC, MULTI_SPEC, MULTI_SPEC_DESC, TTL_PRLD_QTY,
				TTL_ELTD_QTY, OPR_ID, OPR_CODE, OPR_NAME, OP_TIME, CHKR_ID, CHKR_NUM, CHKR_NAME,
				CHK_TIME, DELETED, DELETED_DESC, CHECKED, CHECKED_DESC, CLOSED, CLOSED_DESC,
				FINISHED, FINISHED_DESC, DESCRIPTION });

		// Opened only after all columns are set, so the bound fields below attach to a complete
		// schema.
		masterDataSet.open();

		// The VENDER_OBJECT caption is used as a MessageFormat pattern, with the TFR caption
		// passed as its first argument.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("VENDER_OBJECT"),
				DataModel.getDefault().getCaption("TFR")));

		// The list is sized in row heights: 10 wide by 15 tall. With a 20-pixel row that is 200 by
		// 300 pixels.
		listTablePane.setPreferredSize(new java.awt.Dimension(listTable.getRowHeight() * 10,
				listTable.getRowHeight() * 15));

		this.formPane.setResizeWeight(1.0);
		this.formPane.setDividerSize(0);

		// Fields sit in odd-numbered columns and rows. The zero-width entries in between act as
		// 5-pixel gaps.
		java.awt.GridBagLayout masterPanelLayout;
		(masterPanelLayout = new java.awt.GridBagLayout()).columnWidths = new int[] { 5, 0, 0, 5,
				0, 0, 5, 0, 0, 5 };
		// The layout has three label-field pairs per row, at columns 1-2, 4-5 and 7-8, with
		// 5-pixel gap columns 0, 3, 6 and 9. Content rows are 0, 2, up to 14, and the 5-pixel rows
		// between them keep them apart.
		masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(masterPanelLayout);


		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		// Labels take no extra width (weightx 0). Fields with weightx 1.0 share the leftover
		// width.
		masterPanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		tfrNumField = new JdbTextField();
		tfrNumField.setDataSet(masterDataSet);
		tfrNumField.setColumnName("TFR_NUM");
		masterPanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));


		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		masterPanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		tfrNameField = new JdbTextField();
		tfrNameField.setDataSet(masterDataSet);
		tfrNameField.setColumnName("TFR_NAME");
		// The name spans four grid columns, 5 to 8, across the gap column, so it lines up with the
		// rightmost field below.
		masterPanel.add(tfrNameField, new GridBagConstraints(5, 0, 4, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		venderCodeLabel = new JLabel();
		venderCodeLabel.setText(DataModel.getDefault().getLabel("VENDER.VENDER_CODE"));
		masterPanel.add(venderCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		venderCodeField = new JdbTextField();
		venderCodeField.setDataSet(masterDataSet);
		venderCodeField.setColumnName("VENDER_CODE");
		masterPanel.add(venderCodeField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		venderNameLabel = new JLabel();
		venderNameLabel.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NAME"));
		masterPanel.add(venderNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		venderNameField = new JdbTextField();
		venderNameField.setDataSet(masterDataSet);
		venderNameField.setColumnName("VENDER_NAME");
		masterPanel.add(venderNameField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		masterPanel.add(unitHierLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		unitHierNameField = new JdbTextField();
		// Ten character columns set the field's preferred width, which GridBag uses before sharing
		// out extra space.
		unitHierNameField.setColumns(10);
		unitHierNameField.setDataSet(masterDataSet);
		unitHierNameField.setColumnName("UNIT_HIER_NAME");
		masterPanel.add(unitHierNameField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		fromDateLabel = new JLabel();
		fromDateLabel.setText(DataModel.getDefault().getLabel("TFR.FROM_DATE"));
		masterPanel.add(fromDateLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromDateField = new JdbTextField();
		fromDateField.setColumns(10);
		fromDateField.setDataSet(masterDataSet);
		fromDateField.setColumnName("FROM_DATE");
		masterPanel.add(fromDateField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		toDateLabel = new JLabel();
		toDateLabel.setText(DataModel.getDefault().getLabel("TFR.TO_DATE"));
		masterPanel.add(toDateLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toDateField = new JdbTextField();
		toDateField.setColumns(10);
		toDateField.setDataSet(masterDataSet);
		toDateField.setColumnName("TO_DATE");
		masterPanel.add(toDateField, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		prlnReqdLabel = new JLabel();
		prlnReqdLabel.setText(DataModel.getDefault().getLabel("TFR.PRLN_REQD"));
		masterPanel.add(prlnReqdLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		prlnReqdDescField = new JdbTextField();
		prlnReqdDescField.setDataSet(masterDataSet);
		prlnReqdDescField.setColumnName("PRLN_REQD_DESC");
		masterPanel.add(prlnReqdDescField, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		wgtEnabledLabel = new JLabel();
		wgtEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.WGT_ENABLED"));
		masterPanel.add(wgtEnabledLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		wgtEnabledDescField = new JdbTextField();
		wgtEnabledDescField.setDataSet(masterDataSet);
		wgtEnabledDescField.setColumnName("WGT_ENABLED_DESC");
		masterPanel.add(wgtEnabledDescField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		rvtEnabledLabel = new JLabel();
		rvtEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.RVT_ENABLED"));
		masterPanel.add(rvtEnabledLabel, new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rvtEnabledDescField = new JdbTextField();
		rvtEnabledDescField.setDataSet(masterDataSet);
		rvtEnabledDescField.setColumnName("RVT_ENABLED_DESC");
		masterPanel.add(rvtEnabledDescField, new GridBagConstraints(8, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		ptsCtrlLabel = new JLabel();
		ptsCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.PTS_CTRL"));
		masterPanel.add(ptsCtrlLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		waveCtrlLabel = new JLabel();
		waveCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.WAVE_CTRL"));
		masterPanel.add(waveCtrlLabel, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		waveCtrlDescField = new JdbTextField();
		waveCtrlDescField.setDataSet(masterDataSet);
		waveCtrlDescField.setColumnName("WAVE_CTRL_DESC");
		masterPanel.add(waveCtrlDescField, new GridBagConstraints(5, 8, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		// Added after the wave fields but placed at column 2 of row 8. GridBag positions by
		// constraints, not by the order of add calls.
		ptsCtrlDescField = new JdbTextField();
		ptsCtrlDescField.setDataSet(masterDataSet);
		ptsCtrlDescField.setColumnName("PTS_CTRL_DESC");
		masterPanel.add(ptsCtrlDescField, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		swEnabledLabel = new JLabel();
		swEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.SW_ENABLED"));
		masterPanel.add(swEnabledLabel, new GridBagConstraints(7, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		dvdCtrlLabel = new JLabel();
		dvdCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.DVD_CTRL"));
		masterPanel.add(dvdCtrlLabel, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		dvdCtrlDescField = new JdbTextField();
		dvdCtrlDescField.setDataSet(masterDataSet);
		dvdCtrlDescField.setColumnName("DVD_CTRL_DESC");
		masterPanel.add(dvdCtrlDescField, new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		delivDateLabel = new JLabel();
		delivDateLabel.setText(DataModel.getDefault().getLabel("TFR.DELIV_DATE"));
		masterPanel.add(delivDateLabel, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		delivDateField = new JdbTextField();
		delivDateField.setDataSet(masterDataSet);
		delivDateField.setColumnName("DELIV_DATE");
		masterPanel.add(delivDateField, new GridBagConstraints(5, 10, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		swEnabledDescField = new JdbTextField();
		swEnabledDescField.setDataSet(masterDataSet);
		swEnabledDescField.setColumnName("SW_ENABLED_DESC");
		// Likewise placed by constraints at column 8 of row 8, next to swEnabledLabel, even though
		// it is added after the delivery-date fields.
		masterPanel.add(swEnabledDescField, new GridBagConstraints(8, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		multiColorLabel = new JLabel();
		multiColorLabel.setText(DataModel.getDefault().getLabel("TFR.MULTI_COLOR"));
		masterPanel.add(multiColorLabel, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		multiColorDescField = new JdbTextField();
		multiColorDescField.setDataSet(masterDataSet);
		multiColorDescField.setColumnName("MULTI_COLOR_DESC");
		masterPanel.add(multiColorDescField, new GridBagConstraints(2, 12, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		multiEditionLabel = new JLabel();
		multiEditionLabel.setText(DataModel.getDefault().getLabel("TFR.MULTI_EDITION"));
		masterPanel.add(multiEditionLabel, new GridBagConstraints(4, 12, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		multiEditionDescField = new JdbTextField();
		multiEditionDescField.setDataSet(masterDataSet);
		multiEditionDescField.setColumnName("MULTI_EDITION_DESC");
		masterPanel.add(multiEditionDescField, new GridBagConstraints(5, 12, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		multiSpecLabel = new JLabel();
		multiSpecLabel.setText(DataModel.getDefault().getLabel("TFR.MULTI_SPEC"));
		masterPanel.add(multiSpecLabel, new GridBagConstraints(7, 12, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		multiSpecDescField = new JdbTextField();
		multiSpecDescField.setDataSet(masterDataSet);
		multiSpecDescField.setColumnName("MULTI_SPEC_DESC");
		masterPanel.add(multiSpecDescField, new GridBagConstraints(8, 12, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
				0));

		detailTabbedPane = new JTabbedPane();
		// Spans all eight content columns of row 14 with weighty 1.0, so the tabs take any extra
		// height of the master panel.
		masterPanel.add(detailTabbedPane, new GridBagConstraints(1, 14, 8, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		basicInfoPanel = new JPanel();

		java.awt.GridBagLayout basicInfoPanelLayout;
		(basicInfoPanelLayout = new java.awt.GridBagLayout()).rowHeights = new int[] { 5, 0, 5,
				0, 5 };
		// Rows 1 and 3 hold the quantity fields and the time fields, and columns follow the same
		// label-field pattern as the master panel.
		basicInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		basicInfoPanel.setLayout(basicInfoPanelLayout);
		detailTabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
				basicInfoPanel, null);
		{
			ttlCandQtyLabel = new JLabel();
			ttlCandQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_CAND_QTY"));
			basicInfoPanel.add(ttlCandQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
					0));
		}
		{
			ttlCandQtyField = new JdbTextField();
			ttlCandQtyField.setDataSet(masterDataSet);
			ttlCandQtyField.setColumnName("TTL_CAND_QTY");
			basicInfoPanel.add(ttlCandQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
					0, 0));
		}
		{
			ttlPrldQtyLabel = new JLabel();
			ttlPrldQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_PRLD_QTY"));
			basicInfoPanel.add(ttlPrldQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
					0));
		}
		{
			ttlPrldQtyField = new JdbTextField();
			ttlPrldQtyField.setDataSet(masterDataSet);
			ttlPrldQtyField.setColumnName("TTL_PRLD_QTY");
			basicInfoPanel.add(ttlPrldQtyField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
					0, 0));
		}
		{
			ttlEltdQtyLabel = new JLabel();
			ttlEltdQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_ELTD_QTY"));
			basicInfoPanel.add(ttlEltdQtyLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
					0));
		}
		{
			ttlEltdQtyField = new JdbTextField();
			ttlEltdQtyField.setColumns(10);
			ttlEltdQtyField.setDataSet(masterDataSet);
			ttlEltdQtyField.setColumnName("TTL_ELTD_QTY");
			basicInfoPanel.add(ttlEltdQtyField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
					0, 0));
		}
		{
			opTimeLabel = new JLabel();
			opTimeLabel.setText(DataModel.getDefault().getLabel("TFR.OP_TIME"));
			basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
					0));
		}
		{
			opTimeField = new JdbTextField();
			opTimeField.setDataSet(masterDataSet);
			opTimeField.setColumns(10);
			opTimeField.setColumnName("OP_TIME");
			basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
					0, 0));
		}
		{
			chkTimeLabel = new JLabel();
			chkTimeLabel.setText(DataModel.getDefault().getLabel("TFR.CHK_TIME"));
			basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
					0));
		}
		{
			chkTimeField = new JdbTextField();
			chkTimeField.setDataSet(masterDataSet);
			chkTimeField.setColumns(10);
			chkTimeField.setColumnName("CHK_TIME");
			basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
					0, 0));
		}
		{
			basicFillerPanel = new JPanel();
			// Placed in the last row with weighty 1.0, this empty panel absorbs leftover height so
			// the fields stay at the top of the tab.
			basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 4, 8, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			descriptionPanel = new JPanel();
			java.awt.BorderLayout descriptionPanelLayout = new java.awt.BorderLayout();
			descriptionPanel.setLayout(descriptionPanelLayout);
			// The second tab shows the multi-line DESCRIPTION column inside a scroll pane.
			detailTabbedPane.addTab(DataModel.getDefault().getCaption("TFR.DESCRIPTION"), null,
					descriptionPanel, null);
			{
				descriptionScrollPane = new JScrollPane();
				descriptionPanel.add(descriptionScrollPane);
			}
			{
				descriptionArea = new JdbTextArea();
				descriptionScrollPane.setViewportView(descriptionArea);
				descriptionArea.setDataSet(masterDataSet);
				descriptionArea.setColumnName("DESCRIPTION");
			}
		}

		{
			participantMenuItem = new JMenuItem();
			participantMenuItem.setText(DataModel.getDefault().getCaption("TFR_PTP"));
			// Each item is bound to an action, so it follows that action's enabled state as
			// showStatus and showRowStatus change it.
			participantMenuItem.setAction(participantAction);
			extOpMenu.add(participantMenuItem);
		}
		{
			participantTreeMenuItem = new JMenuItem();
			participantTreeMenuItem.setText(resourceBundle.getString("TFR_PTP_TREE"));
			participantTreeMenuItem.setAction(participantTreeAction);
			extOpMenu.add(participantTreeMenuItem);
		}

		{
			detailMenuItem = new JMenuItem();
			detailMenuItem.setText(DataModel.getDefault().getCaption("TFR_DTL"));
			detailMenuItem.setAction(detailAction);
			extOpMenu.add(detailMenuItem);
		}
		{
			dtlDvdMenuItem = new JMenuItem();
			dtlDvdMenuItem.setText(DataModel.getDefault().getCaption("TFR_DTL_DVD"));
			dtlDvdMenuItem.setAction(dtlDvdAction);
			extOpMenu.add(dtlDvdMenuItem);
		}
		{
			waveMenuItem = new JMenuItem();
			waveMenuItem.setText(DataModel.getDefault().getCaption("TFR_WAVE"));
			waveMenuItem.setAction(waveAction);
			extOpMenu.add(waveMenuItem);
		}
		{
			spctMenuItem = new JMenuItem();
			spctMenuItem.setText(DataModel.getDefault().getCaption("TFR_SPCT"));
			spctMenuItem.setAction(spctAction);
			extOpMenu.add(spctMenuItem);
		}
		{
			ptpSpctMenuItem = new JMenuItem();
			ptpSpctMenuItem.setText(DataModel.getDefault().getCaption("TFR_PTP_SPCT"));
			ptpSpctMenuItem.setAction(ptpSpctAction);
			extOpMenu.add(ptpSpctMenuItem);
		}

		// The reopen and finish buttons come after a separator, at the end of the inherited
		// toolbar.
		mainToolBar.addSeparator();
		reopenButton = new JButton();
		reopenButton.setAction(reopenAction);
		// The buttons show only the action's icon. The caption stays available as the tooltip
		// through ShortDescription.
		reopenButton.setText("");
		mainToolBar.add(reopenButton);

		finishButton = new JButton();
		finishButton.setAction(finishAction);
		finishButton.setText("");
		mainToolBar.add(finishButton);

		{
			footerInfoPanel = new JPanel();
			java.awt.GridBagLayout footerInfoPanelLayout = new java.awt.GridBagLayout();
			footerInfoPanelLayout.rowHeights = new int[] { 5, 0, 5 };
			footerInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
			footerInfoPanel.setLayout(footerInfoPanelLayout);
			// Operator and checker details sit on the right of the footer, and the status labels
			// on the left.
			formFooterPanel.add(footerInfoPanel, java.awt.BorderLayout.EAST);
		}
		{
			statusPanel = new JPanel();
			formFooterPanel.add(statusPanel, java.awt.BorderLayout.WEST);
			{
				checkedLabel = new JLabel();
				statusPanel.add(checkedLabel);
				// Created visible with a caption here. prepared() hides it until a checked row is
				// shown.
				checkedLabel.setText(DataModel.getDefault().getCaption("SYS_CODE_DESC.CHECKED_DESC"));
			}
			{
				closedLabel = new JLabel();
				// Closed fairs are flagged in red, which sets them apart from the checked label.
				closedLabel.setForeground(java.awt.SystemColor.RED);
				closedLabel.setText(DataModel.getDefault().getCaption("CLOSE"));
				statusPanel.add(closedLabel);
			}
		}
		{
			oprLabel = new JLabel();
			footerInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		}
		{
			oprCodeLabel = new JdbLabel();
			oprCodeLabel.setDataSet(masterDataSet);
			oprCodeLabel.setColumnName("OPR_CODE");
			footerInfoPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			oprNameLabel = new JdbLabel();
			footerInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			oprNameLabel.setDataSet(masterDataSet);
			oprNameLabel.setColumnName("OPR_NAME");
		}
		{
			chkrLabel = new JLabel();
			footerInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		}
		{
			// The checker number label is a local variable, not a field. It stays bound to
			// masterDataSet through the panel.
			JdbLabel chkrNumLabel = new JdbLabel();
			chkrNumLabel.setDataSet(masterDataSet);
			chkrNumLabel.setColumnName("CHKR_NUM");
			footerInfoPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}

		{
			chkrNameLabel = new JdbLabel();
			footerInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			chkrNameLabel.setDataSet(masterDataSet);
			chkrNameLabel.setColumnName("CHKR_NAME");
		}
		// Matches checkPrivileges, where insert, modify and delete are fixed at false.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hides the separator that follows cancel and delete, so no empty gap is left once those
		// buttons are hidden.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
		// This index step depends on the base toolbar placing a separator right after each of
		// these buttons. Otherwise it would hide whatever component sits there.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(deleteButton) + 1).setVisible(false);

	}

	protected void prepareConditions() {
		// Attaches the same picker to three condition items. The picker branches on the item name,
		// so a name added to this array needs its own branch below.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "VENDER_CODE", "OPR_CODE",
				"CHKR_NUM" }, new ConditionValuePickable() {
			// Opens a unit picker for the vendor code, or a personnel picker for the operator or
			// checker. Several picked rows give an array of codes and one row gives a single
			// string. A null result means the pick was cancelled, and the condition value is then
			// left unchanged.
			public boolean pick(ConditionItem conditionItem, VariantHolder value) {
				Object result = null;
				String attrName = conditionItem.name;
				// The owner id comes from the default consumer's environment and is passed to both
				// selection dialogs.
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

				if (attrName.equals("VENDER_CODE")) {
					RecordSet rs = SysOwnerUnitSelectDialog.select(PurchaseFairFrame.this,
							ownerId, "VD", null, true, true);

					if (rs != null) {
						int rows = rs.recordCount();

						// Worked case: picking three vendors gives a three-element array of
						// UNIT_CODE strings, while picking one gives a single string.
						if (rows > 1) {
							String[] res = new String[rows];

							for (int i = 0; i < rows; i++) {
								res[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
							}
							result = res;
						} else {
							result = rs.getRecord(0).getField("UNIT_CODE").getString();
						}
					}
				} else if (attrName.equals("OPR_CODE") || attrName.equals("CHKR_NUM")) {
					RecordSet rs = SysOwnerPersonnelSelectDialog.select(PurchaseFairFrame.this,
							ownerId, "US", null, true, true);

					if (rs != null) {
						int rows = rs.recordCount();

						if (rows > 1) {
							String[] res = new String[rows];

							for (int i = 0; i < rows; i++) {
								// The operator condition matches personnel by PRSNL_CODE and the
								// checker condition by PRSNL_NUM, matching the OPR_CODE and
								// CHKR_NUM columns.
								res[i] = rs.getRecord(i).getField(
										attrName.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM")
										.getString();
							}
							result = res;
						} else {
							result = rs.getRecord(0).getField(
									attrName.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM")
									.getString();
						}
					}
				}
				if (result != null)
					value.value = result;

				// Returning true tells the caller a new value was set. False means nothing was
				// picked.
				return result != null;
			}
		});
	}

	/**
	 * Opens the fair-detail frame. showRowStatus enables it for any current row.
	 */
	private class DetailAction extends AbstractAction {
		DetailAction() {
			super(DataModel.getDefault().getCaption("TFR_DTL"), null);

		}

		public void actionPerformed(ActionEvent event) {
			// Each child frame registers itself in childFrames and follows the master data set, so
			// the frame-closing listener can close it.
			new PurchaseFairDetailFrame().bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Opens the participant-spec percentage frame for the current fair.
	 */
	private class PtpSpctAction extends AbstractAction {
		PtpSpctAction() {
			super(DataModel.getDefault().getCaption("TFR_PTP_SPCT"), null);

		}

		public void actionPerformed(ActionEvent event) {
			new PurchaseFairParticipentSpecPercentageFrame()
					.bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Opens the delivery-date frame. showRowStatus enables it only when wave control is off and
	 * DVD_CTRL is "FR".
	 */
	private class DtlDvdAction extends AbstractAction {
		DtlDvdAction() {
			super(DataModel.getDefault().getCaption("TFR_DTL_DVD"), null);

		}

		public void actionPerformed(ActionEvent event) {
			new PurchaseFairDeliveryDateFrame().bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Opens the wave frame. It is enabled exactly when the row has wave control on.
	 */
	private class WaveAction extends AbstractAction {
		WaveAction() {
			super(DataModel.getDefault().getCaption("TFR_WAVE"), null);

		}

		public void actionPerformed(ActionEvent event) {
			new PurchaseFairWaveFrame().bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Closing this frame closes every child frame opened through an action here. Failures on one
	 * child are swallowed so the rest still get closed.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {

			// Returns early when no child frame was ever opened.
			if (childFrames.size() == 0)
				return;

			// JInternalFrame.setClosed throws PropertyVetoException when a listener vetoes the
			// close. That exception jumps past dispose, so a child that refuses stays open.
			for (int i = 0; i < childFrames.size(); i++) {
				JInternalFrame frame = childFrames.get(i);
				try {
					frame.setClosed(true);
					frame.dispose();
				} catch (Exception exc) {
				}
			}
		}
	}

	/**
	 * Opens the spec percentage frame for the current fair.
	 */
	private class SpctAction extends AbstractAction {
		SpctAction() {
			super(DataModel.getDefault().getCaption("TFR_SPCT"), null);

		}

		public void actionPerformed(ActionEvent event) {
			new PurchaseFairSpecPercentageFrame().bindParent(childFrames, masterDataSet);

		}
	}

	/**
	 * Opens the participant list. It is enabled when the fair has a unit hierarchy or PTS control
	 * on.
	 */
	private class ParticipantAction extends AbstractAction {
		ParticipantAction() {
			super(DataModel.getDefault().getCaption("TFR_PTP"), null);

		}

		public void actionPerformed(ActionEvent event) {
			new PurchaseFairParticipantFrame().bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Opens the hierarchy-based participant tree. Its caption comes from the package resource
	 * bundle, not from DataModel.
	 */
	private class ParticipantTreeAction extends AbstractAction {
		ParticipantTreeAction() {
			super(resourceBundle.getString("TFR_PTP_TREE"), null);

		}

		public void actionPerformed(ActionEvent event) {
			new PurchaseFairParticipantTreeFrame().bindParent(childFrames, masterDataSet);
		}
	}

	/**
	 * Enabled by showRowStatus only with the close privilege, on a checked, unfinished, unclosed
	 * fair without PTS control.
	 */
	private class FinishAction extends AbstractAction {
		public FinishAction() {
			super(DataModel.getDefault().getCaption("FINISH"), null);
			// The icon is loaded only at run time, so a designer can build the action without the
			// resource.
			if (!Beans.isDesignTime())
				putValue(
						"SmallIcon",
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/stop.png")));
			// ShortDescription is the standard Action key for a tooltip, so the icon-only toolbar
			// button still shows the caption on hover.
			putValue("ShortDescription", DataModel.getDefault().getCaption("FINISH"));
		}

		/**
		 * Finishes every selected fair in the list, not only the current row. The fair numbers are
		 * read on the UI thread before the worker starts, so later selection changes cannot affect
		 * the batch.
		 */
		public void actionPerformed(ActionEvent ae) {
			// The table's selected row indexes are passed straight to getVariant as data set row
			// numbers.
			int[] rows = listTable.getSelectedRows();

			if (rows.length == 0)
				return;

			final ArrayList tfrNums = new ArrayList();
			// One Variant is reused for each read, and getString copies the number out before the
			// next read overwrites it.
			Variant v = new Variant(Variant.STRING);
			int n = rows.length;

			for (int i = 0; i < n; i++) {
				masterDataSet.getVariant("TFR_NUM", rows[i], v);
				tfrNums.add(v.getString());
			}

			worker.setWorker(new WireWorker.Worker() {
				// Builds a new PurchaseFair stub from the current session and calls finish once
				// per number, in selection order, passing "*" as it stands. Example: with fairs A,
				// B and C selected and B refused, A is finished, the exception carries B's reason
				// and C is never sent.
				public Object work() throws Throwable {
					VariantHolder reason = new VariantHolder();
					PurchaseFair pf = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(PurchaseFair.class);
					int n = tfrNums.size();

					// Stops at the first fair the server refuses and raises its reason. Fairs
					// earlier in the batch stay finished.
					for (int i = 0; i < n; i++) {
						if (!pf.finish(tfrNums.get(i), "*", reason))
							throw new Exception((String) (reason.value));
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				// The hook is cleared first so it runs once, for this batch only. The refresh is
				// queued on the event thread after the hook returns.
				public void hook(Object data) {
					worker.setHook(null);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
									(String) (refreshAction.getValue(Action.ACTION_COMMAND_KEY))));
						}
					});

					// Runs right away inside the hook, before the queued refresh reloads the rows.
					showStatus();
				}
			});
			// Starts the batch set up above. The worker and hook are shared with the reopen
			// action, so each action resets both before starting.
			worker.start();
		}
	}

	/**
	 * Enabled by showRowStatus only with the reopen privilege, on a finished fair without PTS
	 * control.
	 */
	private class ReopenAction extends AbstractAction {
		public ReopenAction() {
			super(DataModel.getDefault().getCaption("RESTART"), null);
			if (!Beans.isDesignTime()) {

				putValue(
						"SmallIcon",
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/start.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("RESTART"));
		}

		/**
		 * Mirrors FinishAction but calls reopen. A refusal part-way through leaves the fairs
		 * before it reopened.
		 */
		public void actionPerformed(ActionEvent e) {
			int[] rows = listTable.getSelectedRows();

			if (rows.length == 0)
				return;

			// The numbers are collected the same way as in FinishAction, before the worker runs.
			final ArrayList tfrNums = new ArrayList();
			Variant v = new Variant(Variant.STRING);
			int n = rows.length;

			for (int i = 0; i < n; i++) {
				masterDataSet.getVariant("TFR_NUM", rows[i], v);
				tfrNums.add(v.getString());
			}
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder reason = new VariantHolder();
					PurchaseFair pf = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(PurchaseFair.class);
					int n = tfrNums.size();

					for (int i = 0; i < n; i++) {
						// Each selected fair is reopened in order, with "*" passed as it stands.
						// The first refusal throws its reason as the exception message.
						if (!pf.reopen(tfrNums.get(i), "*", reason))
							throw new Exception((String) (reason.value));
					}
					return null;

				}
			});
			// Same one-shot hook as finish: it clears itself, queues a refresh on the event
			// thread, then updates the status.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object data) {
					worker.setHook(null);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
									(String) (refreshAction.getValue(Action.ACTION_COMMAND_KEY))));
						}
					});

					showStatus();
				}
			});
			worker.start();
		}
	}

}
