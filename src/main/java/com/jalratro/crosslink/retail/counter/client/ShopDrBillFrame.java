/*
 * Provides a master-detail editing frame for shop bills, backed by the ShopDrBill remote service.
 * prepareData gathers code lists, hierarchies, bill types and parameters, and prepared loads them
 * into lookup data sets and the hierarchy combo. buildLayout defines the master columns, their
 * pick lists and the data-aware controls. Column listeners resolve shop and cash account numbers
 * through dialogs or server lookups and fill the dependent id columns. showRowStatus derives the
 * enabled workflow actions from PROGRESS, SUSPENDED, CANCELLED and per-shop privileges, and
 * executeBillAction calls the matching service method in the shared worker and reloads the
 * returned rows. The toolbar hierarchy combo switches listing, filtering, shop lookup and new-row
 * defaults between the owner unit and a chosen hierarchy.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.retail.counter.intf.ShopDrBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ShopDrBillFrame extends MasterDetailFrame {
	private JPanel basicInfoPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JPanel remarksPanel;
	/**
	 * Holds the BOOLEAN code list; it is the pick list for four description columns:
	 * CPD_HA_REQD_DESC, EFFECTIVE_DESC, SUSPENDED_DESC and CANCELLED_DESC.
	 */
	private StorageDataSet flagCodeSet;

	private JPanel formFooterRightPanel;

	/**
	 * Currency, reason, cash-flow code, property and progress lookup sets, each filled once in
	 * prepared and used as a pick list source; cfCodeSet serves both CF_CODE and CPD_CF_CODE.
	 */
	private StorageDataSet currencySet;
	private StorageDataSet reasonSet;
	private StorageDataSet cfCodeSet;
	private StorageDataSet propertySet;
	private StorageDataSet progressSet;
	private JLabel currencyLabel;
	private JdbComboBox currencyComboBox;
	private JLabel sdrTypeLabel;
	private JdbComboBox sdrTypeComboBox;
	private JLabel shopNumLabel;
	private JPanel shopNumPanel;
	private JdbTextField shopNumField;
	private JdbButton shopNumButton;
	private JLabel shopNameLabel;
	private JdbTextField shopNameField;
	private JLabel sdrNumLabel;
	private JdbTextField sdrNumField;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JLabel fsclDateLabel;
	private JdbDatePicker fsclDatePicker;
	private JLabel sdrRsnLabel;
	private JdbComboBox sdrRsnComboBox;
	private JLabel sdrPropLabel;
	private JdbComboBox sdrPropComboBox;
	private JLabel cfCodeLabel;
	private JdbComboBox cfCodeComboBox;
	private JLabel cpdCfCodeLabel;
	private JdbComboBox cpdCfCodeComboBox;
	private JLabel cpdHaNumLabel;
	private JdbTextField cpdHaNumField;
	private JPanel cpdHaNumPanel;
	private JdbButton cpdHaNumButton;
	private JPanel basicInfoSpacerPanel;
	private JLabel rcvValLabel;
	private JdbTextField rcvValField;
	private JLabel payValLabel;
	private JdbTextField payValField;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField chkTimeField;
	private JLabel postTimeLabel;
	private JdbTextField postTimeField;
	private JdbLabel oprNameLabel;
	private JdbLabel oprNumLabel;
	private JPanel footerDetailPanel;
	private JPanel footerStatusPanel;
	private JdbLabel progressDescLabel;
	private JLabel suspendedLabel;
	private JLabel cancelledLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JPanel summaryPanel;
	private JLabel oprLabel;
	private JdbLabel chkrNameLabel;
	private JLabel chkrLabel;
	private JMenuItem postMenuItem;
	private JMenuItem unpostMenuItem;
	private JdbLabel acckNameLabel;
	private JLabel acckLabel;
	private JLabel unitHierLabel;
	private JComboBox unitHierComboBox;
	private JPanel footerExtraPanel;

	/**
	 * Last cash account record chosen in the dialog or fetched by number; the change listener
	 * reuses it when the typed number matches, then sets it back to null after copying it into the
	 * row.
	 */
	private Record cpdHaRecord;
	/**
	 * Last shop record chosen in the dialog or fetched from the server; unlike cpdHaRecord it is
	 * kept after use, so retyping the same number skips the lookup.
	 */
	private Record shopRecord;

	/**
	 * Bill types available to the user, with one row per SDR_TYPE carrying the defaults and
	 * alterable flags that SdrTypeControl reads.
	 */
	private StorageDataSet sdrTypeSet;

	/**
	 * Shared state: showRowStatus and the type change listener reload it, while validateMaster
	 * only reads whatever type was loaded last.
	 */
	private SdrTypeControl sdrTypeControl = new SdrTypeControl();

	/**
	 * Number of days for the default document-date filter range; it stays -1 when the parameter
	 * cannot be read.
	 */
	private int defaultFilterDays = -1;

	/**
	 * One instance per workflow action, each bound to a menu item; executeBillAction picks the
	 * service method from the instance's class, so these instances are what it receives.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private PostAction postAction = new PostAction();
	private UnpostAction unpostAction = new UnpostAction();

	public ShopDrBillFrame() {
		// These bounds are only a starting size, because pack below resizes the frame to the
		// preferred size of the layout.
		setBounds(0, 0, 800, 600);

		// A layout failure is only printed, so the frame is still created and packed with whatever
		// components were built.
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// Setup listeners
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	@Override
	protected void linkDetailDataSets() {
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = ShopDrBill.class;
		// A bill is identified by unit and number together, so the same SDR_NUM may occur under
		// different units.
		keyColumns = new String[] { "UNIT_ID", "SDR_NUM" };

		// The index order here must match the indexes read in prepared; index 3 goes to the
		// hierarchy combo rather than a data set.
		RecordSet[] prepared = new RecordSet[8];

		// The BOOLEAN and SDR_PROG code lists feed flagCodeSet and progressSet, which supply the
		// flag and progress descriptions shown for each row.
		prepared[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		prepared[1] = SysCodeHelper.getRecordSet("SDR_PROG");
		prepared[2] = CurrencyHelper.getRecordSet();
		prepared[3] = SysUnitHierarchyHelper.getJoinedRecordSet();
		prepared[4] = SysCodeHelper.getRecordSet("SDR_RSN");
		prepared[5] = SysCodeHelper.getRecordSet("SDR_PROP");
		prepared[6] = SysCodeHelper.getRecordSet("CF_CODE");
		// Bill types are restricted to the current user for the SDR document type; the result
		// fills sdrTypeSet.
		prepared[7] = BusinessTypeHelper.getByUserDocType(null, "SDR");

		// Whether the document number field is editable
		masterComponents.put(sdrNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "SDR" }, null)));

		// A missing or non-numeric parameter leaves the value at -1, which disables the default
		// range.
		try {
			// Integer parsing throws on a non-numeric value, and the catch below swallows that
			// exception as well as any failure while reading the parameter.
			defaultFilterDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// do nothing
		}

		return prepared;
	}

	@Override
	protected void prepared(Object data) {
		RecordSet[] prepared = (RecordSet[]) data;

		// Loading order does not matter here, but each index must be the one prepareData assigned;
		// for example prepared[7] must be the bill types, or sdrTypeSet would hold codes instead.
		DataSetHelper.loadFromRecordSet(flagCodeSet, prepared[0]);
		DataSetHelper.loadFromRecordSet(progressSet, prepared[1]);
		DataSetHelper.loadFromRecordSet(currencySet, prepared[2]);
		DataSetHelper.loadFromRecordSet(reasonSet, prepared[4]);
		DataSetHelper.loadFromRecordSet(propertySet, prepared[5]);
		DataSetHelper.loadFromRecordSet(cfCodeSet, prepared[6]);
		DataSetHelper.loadFromRecordSet(sdrTypeSet, prepared[7]);

		Vector<CodeValue> unitHierVector = new Vector<CodeValue>();
		// The leading empty entry with a null code means "no hierarchy": listing, shop lookup and
		// new rows then use the logged-in owner unit.
		unitHierVector.add(new CodeValue(null, ""));
		// Each hierarchy record becomes one entry whose code is UNIT_HIER_ID and whose text is
		// UNIT_HIER_NAME, placed after the empty entry; with two hierarchies the combo holds three
		// items.
		for (int i = 0; i < prepared[3].recordCount(); i++)
			unitHierVector.add(new CodeValue(prepared[3].getRecord(i).getField(
					"UNIT_HIER_ID").getString(), prepared[3].getRecord(i)
					.getField("UNIT_HIER_NAME").getString()));

		unitHierComboBox.setModel(new DefaultComboBoxModel<CodeValue>(
				unitHierVector));
		// Starts in the no-hierarchy mode, which matches the NORMAL filter schema and owner-unit
		// defaults.
		unitHierComboBox.setSelectedIndex(0);

		// Both status labels stay hidden until showRowStatus evaluates a row.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);

		// Publishes the view privilege name to the filter panel under the PRIV_SHOP_DR_BILL
		// variable.
		dataSetFilterPanel.getVariables().put("PRIV_SHOP_DR_BILL",
				"SHOP_DR_BILL_VIEW");
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder param = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "SHOP_DR_BILL_VIEW",
				Global.UNKNOWN_ID, param);
		canInsert = SysUserPaHelper.validate(null, "SHOP_DR_BILL_ADD",
				Global.UNKNOWN_ID, param);
		canModify = SysUserPaHelper.validate(null, "SHOP_DR_BILL_MODIFY",
				Global.UNKNOWN_ID, param);
		canDelete = SysUserPaHelper.validate(null, "SHOP_DR_BILL_DELETE",
				Global.UNKNOWN_ID, param);
	}

	@Override
	protected void initializeFilter(DataSet criteria) {
		// Zero, negative or unparsable settings (left at -1) apply no default date range.
		if (defaultFilterDays > 0) {
			// The calendar starts at the current time, so TO_DATE becomes today and FROM_DATE is
			// derived from the same instant.
			Calendar calendar = Calendar.getInstance();
			// Filter columns are named column plus a range suffix; each bound is set only if the
			// filter schema has that column.
			String column = "DOC_DATE" + "#TO_DATE";

			if (criteria.hasColumn(column) != null)
				criteria.setDate(column, new Date(calendar.getTimeInMillis()));

			column = "DOC_DATE" + "#FROM_DATE";

			if (criteria.hasColumn(column) != null) {
				// The range includes today, so N days back means subtracting N minus 1; for 7
				// days, from six days ago up to today.
				calendar.add(Calendar.DATE, -(defaultFilterDays - 1));
				criteria.setDate(column, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	@Override
	protected void showStatus() {
		// The base status runs first; this override only adds the bill actions and the hierarchy
		// combo.
		super.showStatus();

		// With no row and no new row, showRowStatus has nothing to evaluate, so every bill action
		// is turned off here.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			// Disable actions
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			postAction.setEnabled(false);
			unpostAction.setEnabled(false);
		}

		// The hierarchy cannot change during an edit, since shop and unit lookup depend on it.
		unitHierComboBox.setEnabled(!masterDataSet.isEditing());
	}

	@Override
	protected void showRowStatus() {
		// The type rules are reloaded on every row change, so the enabled combos and the required
		// marker always follow the current row's SDR_TYPE.
		sdrTypeControl.load(masterDataSet.getString("SDR_TYPE"), sdrTypeSet);

		// A combo is editable only when the row can be updated and the type marks that field as
		// alterable; a type with the flag off keeps its default value fixed.
		sdrRsnComboBox.setEnabled(masterDataSet.isEnableUpdate()
				&& sdrTypeControl.sdrRsnAlt);
		sdrPropComboBox.setEnabled(masterDataSet.isEnableUpdate()
				&& sdrTypeControl.sdrPropAlt);
		cfCodeComboBox.setEnabled(masterDataSet.isEnableUpdate()
				&& sdrTypeControl.cfCodeAlt);
		cpdCfCodeComboBox.setEnabled(masterDataSet.isEnableUpdate()
				&& sdrTypeControl.cpdCfCodeAlt);

		// A null flag from an unknown type counts as not required.
		boolean cpdHaReqd = BoolStr.getBoolean(sdrTypeControl.cpdHaReqd);

		// The required colour matches the labels marked required in buildLayout, and a null
		// foreground returns the label to its inherited colour.
		cpdHaNumLabel.setForeground(cpdHaReqd ? SystemColor.activeCaption
				: null);

		// Bill status
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		// The shop id is passed to each privilege check, so a user may be allowed an action on one
		// shop's bills and not on another's.
		BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		// Every action starts disabled, so a modified row, which skips both branches below, leaves
		// all of them off.
		boolean enableConfirm = false;
		boolean enableRedo = false;
		boolean enableCheck = false;
		boolean enableUncheck = false;
		boolean enableSuspend = false;
		boolean enableResume = false;
		boolean enableAbolish = false;
		boolean enablePost = false;
		boolean enableUnpost = false;

		// One message holder serves all privilege checks; the denial messages are not shown
		// anywhere.
		VariantHolder msg = new VariantHolder();

		// Action states are only computed for a row with no pending edits; while it is modified,
		// every action stays disabled.
		if (!isModified())
			if (listTable.getSelectedRowCount() > 1) {
				// Suppress master data set events
				boolean saveMasterLoading = masterLoading;

				// masterLoading and data set events are switched off while the cursor walks the
				// selection, so visiting rows does not re-enter row-change handling; the saved
				// value is restored rather than set to false, so nested callers keep their state.
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				// The starting row is remembered so the finally block can return the cursor to it.
				int row = masterDataSet.getRow();

				try {
					// Every selected row must allow the action
					enableConfirm = true;
					enableRedo = true;
					enableCheck = true;
					enableUncheck = true;
					enableSuspend = true;
					enableResume = true;
					enableAbolish = true;
					enablePost = true;
					enableUnpost = true;

					// These are view row indexes from the table, used directly as data set rows.
					for (int strId : listTable.getSelectedRows()) {
						masterDataSet.goToRow(strId);

						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));
						shopId = masterDataSet.getBigDecimal("SHOP_ID");

						// Bill actions
						enableConfirm = enableConfirm
								&& progress.equals("PG")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper
										.validate(null, "SHOP_DR_BILL_CONFIRM",
												shopId, msg);

						enableRedo = enableRedo
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SHOP_DR_BILL_REDO", shopId, msg);

						enableCheck = enableCheck
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SHOP_DR_BILL_CHECK", shopId, msg);

						enableUncheck = enableUncheck
								&& progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SHOP_DR_BILL_UNCHECK", shopId, msg);

						// Suspend ignores PROGRESS, so any row that is neither suspended nor
						// cancelled qualifies, including a posted one.
						enableSuspend = enableSuspend
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SHOP_DR_BILL_SUSPEND", shopId, msg);

						// Resume needs the row to be suspended and not cancelled, which is the
						// reverse of suspend.
						enableResume = enableResume
								&& suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SHOP_DR_BILL_RESUME", shopId, msg);

						// Abolish is allowed from PG, CN or CK even while suspended, but never
						// from PS or once cancelled.
						enableAbolish = enableAbolish
								&& !cancelled
								&& (progress.equals("PG")
										|| progress.equals("CN") || progress
											.equals("CK"))
								&& SysUserPaHelper.validate(null,
										"SHOP_DR_BILL_ABOLISH", shopId, msg);

						enablePost = enablePost
								&& progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SHOP_DR_BILL_POST", shopId, msg);

						enableUnpost = enableUnpost
								&& progress.equals("PS")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SHOP_DR_BILL_UNPOST", shopId, msg);
					}
				} finally {
					// The original row is restored before events are turned back on, so listeners
					// see no net cursor change.
					masterDataSet.goToRow(row);

					masterDataSet.enableDataSetEvents(true);
					masterLoading = saveMasterLoading;
				}
			} else {
				// Bill actions
				enableConfirm = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SHOP_DR_BILL_CONFIRM", shopId, msg);
				enableRedo = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "SHOP_DR_BILL_REDO",
								shopId, msg);
				enableCheck = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SHOP_DR_BILL_CHECK", shopId, msg);
				enableUncheck = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SHOP_DR_BILL_UNCHECK", shopId, msg);
				enableSuspend = !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SHOP_DR_BILL_SUSPEND", shopId, msg);
				enableResume = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "SHOP_DR_BILL_RESUME",
								shopId, msg);
				enableAbolish = !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK"))
						&& SysUserPaHelper.validate(null,
								"SHOP_DR_BILL_ABOLISH", shopId, msg);
				enablePost = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "SHOP_DR_BILL_POST",
								shopId, msg);
				enableUnpost = progress.equals("PS")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SHOP_DR_BILL_UNPOST", shopId, msg);
			}

		// AbstractAction.setEnabled fires a property change only when the value differs, so
		// flipping to the opposite state first makes every bound menu item receive an event
		// carrying the final state.
		confirmAction.setEnabled(!enableConfirm);
		confirmAction.setEnabled(enableConfirm);

		redoAction.setEnabled(!enableRedo);
		redoAction.setEnabled(enableRedo);

		checkAction.setEnabled(!enableCheck);
		checkAction.setEnabled(enableCheck);

		uncheckAction.setEnabled(!enableUncheck);
		uncheckAction.setEnabled(enableUncheck);

		suspendAction.setEnabled(!enableSuspend);
		suspendAction.setEnabled(enableSuspend);

		resumeAction.setEnabled(!enableResume);
		resumeAction.setEnabled(enableResume);

		abolishAction.setEnabled(!enableAbolish);
		abolishAction.setEnabled(enableAbolish);

		postAction.setEnabled(!enablePost);
		postAction.setEnabled(enablePost);

		unpostAction.setEnabled(!enableUnpost);
		unpostAction.setEnabled(enableUnpost);
	}

	@Override
	protected boolean canModifyRow() {
		// canModifyRow and canDeleteRow read the current master row, so callers must position the
		// cursor on the bill in question first.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// Only a pending bill that is neither suspended nor cancelled can be edited.
		if (progress.equals("PG") && !suspended && !cancelled)
			return true;

		return false;
	}

	@Override
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// Deletion is also allowed once confirmed (CN), but not after check or posting.
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled)
			return true;

		return false;
	}

	@Override
	protected Object listEntity(Object criteria) throws Exception {
		// With a hierarchy selected, bills of lower units in that hierarchy are listed through the
		// service instead of the default listing.
		if (((CodeValue) unitHierComboBox.getSelectedItem()).code == null)
			return super.listEntity(criteria);
		else {
			// The holder is pre-filled with an empty TransientRecordSet that the service fills; a
			// false return turns the server message into a RemoteException that ends the listing.
			VariantHolder outRS = new VariantHolder();

			outRS.value = new TransientRecordSet();

			VariantHolder msg = new VariantHolder();

			if (!new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(ShopDrBill.class).listLower((String) ((CodeValue) unitHierComboBox
					.getSelectedItem()).code, criteria, outRS, msg))
				throw new RemoteException((String) msg.value);

			return outRS.value;
		}
	}

	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow savedRow)
			throws Exception {
		// Check mandatory fields
		if (row.getString("SHOP_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
					shopNumField);

		// Before reporting a missing field on the basic info tab, that tab is shown so the
		// highlighted control is visible.
		if (row.isNull("SDR_RSN")) {
			if (detailPane.getSelectedComponent() != basicInfoPanel)
				detailPane.setSelectedComponent(basicInfoPanel);

			throw new ColumnRequiredException(row.getColumn("SDR_RSN"),
					sdrRsnComboBox);
		}

		if (row.isNull("CURR_ID")) {
			if (detailPane.getSelectedComponent() != basicInfoPanel)
				detailPane.setSelectedComponent(basicInfoPanel);

			throw new ColumnRequiredException(row.getColumn("CURR_ID"),
					currencyComboBox);
		}

		// The cash account is required only when the current bill type says so.
		if (BoolStr.getBoolean(sdrTypeControl.cpdHaReqd)
				&& row.getString("CPD_HA_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != basicInfoPanel)
				detailPane.setSelectedComponent(basicInfoPanel);

			throw new ColumnRequiredException(row.getColumn("CPD_HA_NUM"),
					cpdHaNumField);
		}

		// Set default values
		if (row.isNull("RCV_VAL"))
			row.setBigDecimal("RCV_VAL", BigDecimal.ZERO);

		if (row.isNull("PAY_VAL"))
			row.setBigDecimal("PAY_VAL", BigDecimal.ZERO);
	}

	private void buildLayout() throws Exception {
		// Builds every master column, binds each control by column name and adds the workflow
		// menu, status footer and hierarchy toolbar combo; the lookup sets are created here empty
		// and filled in prepared.
		StorageDataSet masterSet = masterDataSet;

		currencySet = new StorageDataSet();
		flagCodeSet = new StorageDataSet();
		progressSet = new StorageDataSet();
		propertySet = new StorageDataSet();
		reasonSet = new StorageDataSet();
		sdrTypeSet = new StorageDataSet();
		cfCodeSet = new StorageDataSet();

		// Each stored id or code column is hidden with setVisible(0) and paired with a visible
		// description or number column; controls and listeners refer to columns by the part after
		// the dot, such as UNIT_ID and SHOP_NUM.
		Column sdr_unit_id = new Column();
		sdr_unit_id.setModel("SDR.UNIT_ID");
		sdr_unit_id.setVisible(0);

		Column sys_unit_unit_code = new Column();
		sys_unit_unit_code.setModel("SYS_UNIT.UNIT_CODE");
		sys_unit_unit_code.setVisible(0);

		Column sys_unit_unit_name = new Column();
		sys_unit_unit_name.setModel("SYS_UNIT.UNIT_NAME");
		sys_unit_unit_name.setVisible(0);

		Column sdr_sdr_num = new Column();
		sdr_sdr_num.setModel("SDR.SDR_NUM");

		Column sdr_doc_date = new Column();
		sdr_doc_date.setModel("SDR.DOC_DATE");

		Column sdr_fscl_date = new Column();
		sdr_fscl_date.setModel("SDR.FSCL_DATE");

		Column sdr_sdr_type = new Column();
		// Any write to SDR_TYPE, including one made by the type pick list below, fires this
		// listener, which applies the type defaults.
		sdr_sdr_type.addColumnChangeListener(new MasterDataSetSdrTypeColumnChangeListener());
		sdr_sdr_type.setVisible(0);
		sdr_sdr_type.setModel("SDR.SDR_TYPE");

		Column sdr_type_sdr_type_desc = new Column();
		// Choosing a description copies the lookup's SDR_TYPE into the master's SDR_TYPE column,
		// with DESCRIPTION as the displayed value.
		sdr_type_sdr_type_desc
				.setPickList(new PickListDescriptor(sdrTypeSet,
						new String[] { "SDR_TYPE" },
						new String[] { "DESCRIPTION" },
						new String[] { "SDR_TYPE" }, "DESCRIPTION", true));
		sdr_type_sdr_type_desc.setModel("SDR_TYPE.SDR_TYPE_DESC");

		Column sdr_shop_id = new Column();
		sdr_shop_id.setModel("SDR.SHOP_ID");
		sdr_shop_id.setVisible(0);

		Column shop_shop_num = new Column();
		// The shop number has two listeners: customEdit offers a selection dialog, and the change
		// listener validates and resolves whatever value arrives, whether typed or picked.
		shop_shop_num
				.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
		shop_shop_num
				.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
		shop_shop_num.setModel("SHOP.SHOP_NUM");

		Column shop_shop_name = new Column();
		shop_shop_name.setModel("SHOP.SHOP_NAME");

		Column sdr_sdr_rsn = new Column();
		sdr_sdr_rsn.setModel("SDR.SDR_RSN");
		sdr_sdr_rsn.setVisible(0);

		Column sys_code_desc_sdr_rsn_desc = new Column();
		sys_code_desc_sdr_rsn_desc.setModel("SYS_CODE_DESC.SDR_RSN_DESC");
		// Reason, property and both cash-flow pick lists follow the same pattern: the lookup CODE
		// is copied into the hidden master code column and DESCRIPTION is displayed.
		sys_code_desc_sdr_rsn_desc.setPickList(new PickListDescriptor(
				reasonSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SDR_RSN" },
				"DESCRIPTION", true));

		Column sdr_sdr_prop = new Column();
		sdr_sdr_prop.setModel("SDR.SDR_PROP");
		sdr_sdr_prop.setVisible(0);

		Column sys_code_desc_sdr_prop_desc = new Column();
		sys_code_desc_sdr_prop_desc.setModel("SYS_CODE_DESC.SDR_PROP_DESC");
		sys_code_desc_sdr_prop_desc.setPickList(new PickListDescriptor(
				propertySet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SDR_PROP" },
				"DESCRIPTION", true));

		Column sdr_cf_code = new Column();
		sdr_cf_code.setModel("SDR.CF_CODE");
		sdr_cf_code.setVisible(0);

		Column sys_code_desc_cf_code_desc = new Column();
		sys_code_desc_cf_code_desc.setModel("SYS_CODE_DESC.CF_CODE_DESC");
		sys_code_desc_cf_code_desc.setPickList(new PickListDescriptor(cfCodeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CF_CODE" }, "DESCRIPTION", true));

		Column sdr_cpd_cf_code = new Column();
		sdr_cpd_cf_code.setModel("SDR.CPD_CF_CODE");
		sdr_cpd_cf_code.setVisible(0);

		Column sys_code_desc_cpd_cf_code_desc = new Column();
		sys_code_desc_cpd_cf_code_desc
				.setModel("SYS_CODE_DESC.CPD_CF_CODE_DESC");
		// CPD_CF_CODE shares cfCodeSet with CF_CODE, so both combos offer the same code list.
		sys_code_desc_cpd_cf_code_desc.setPickList(new PickListDescriptor(
				cfCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CPD_CF_CODE" },
				"DESCRIPTION", true));

		Column sdr_curr_id = new Column();
		// Attached to CURR_ID, so a currency change made through the currency pick list also
		// clears the cash account.
		sdr_curr_id
				.addColumnChangeListener(new MasterDataSetCurrIdColumnChangeListener());
		sdr_curr_id.setVisible(0);
		sdr_curr_id.setModel("SDR.CURR_ID");

		Column curr_type_curr_name = new Column();
		curr_type_curr_name.setPickList(new PickListDescriptor(currencySet,
				new String[] { "CURR_ID" }, new String[] { "CURR_NAME" },
				new String[] { "CURR_ID" }, "CURR_NAME", true));
		curr_type_curr_name.setModel("CURR_TYPE.CURR_NAME");

		// The type's cash-account-required flag is stored in the row; the type change listener
		// writes it from SdrTypeControl.
		Column sdr_type_cpd_ha_reqd = new Column();
		sdr_type_cpd_ha_reqd.setVisible(0);
		sdr_type_cpd_ha_reqd.setModel("SDR_TYPE.CPD_HA_REQD");

		Column sys_code_desc_cpd_ha_reqd_desc = new Column();
		sys_code_desc_cpd_ha_reqd_desc
				.setModel("SYS_CODE_DESC.CPD_HA_REQD_DESC");
		sys_code_desc_cpd_ha_reqd_desc.setPickList(new PickListDescriptor(
				flagCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CPD_HA_REQD" },
				"DESCRIPTION", true));

		Column sdr_cpd_ha_id = new Column();
		sdr_cpd_ha_id.setVisible(0);
		sdr_cpd_ha_id.setModel("SDR.CPD_HA_ID");

		Column cpd_ha_cpd_ha_num = new Column();
		// Like the shop number, the cash account number has a dialog for customEdit and a change
		// listener that resolves and checks the account.
		cpd_ha_cpd_ha_num
				.addColumnCustomEditListener(new MasterDataSetCpdHaNumColumnCustomEditListener());
		cpd_ha_cpd_ha_num
				.addColumnChangeListener(new MasterDataSetCpdHaNumColumnChangeListener());
		cpd_ha_cpd_ha_num.setModel("CPD_HA.CPD_HA_NUM");

		Column sdr_rcv_val = new Column();
		sdr_rcv_val.setModel("SDR.RCV_VAL");

		Column sdr_pay_val = new Column();
		sdr_pay_val.setModel("SDR.PAY_VAL");

		Column sdr_opr_id = new Column();
		sdr_opr_id.setModel("SDR.OPR_ID");
		sdr_opr_id.setVisible(0);

		Column opr_opr_num = new Column();
		opr_opr_num.setModel("OPR.OPR_NUM");

		Column opr_opr_name = new Column();
		opr_opr_name.setModel("OPR.OPR_NAME");

		Column sdr_op_time = new Column();
		sdr_op_time.setModel("SDR.OP_TIME");

		Column sdr_chkr_id = new Column();
		sdr_chkr_id.setModel("SDR.CHKR_ID");
		sdr_chkr_id.setVisible(0);

		Column chkr_chkr_num = new Column();
		chkr_chkr_num.setModel("CHKR.CHKR_NUM");

		Column chkr_chkr_name = new Column();
		chkr_chkr_name.setModel("CHKR.CHKR_NAME");

		Column sdr_chk_time = new Column();
		sdr_chk_time.setModel("SDR.CHK_TIME");

		Column sdr_acck_id = new Column();
		sdr_acck_id.setModel("SDR.ACCK_ID");
		sdr_acck_id.setVisible(0);

		Column acck_acck_num = new Column();
		acck_acck_num.setModel("ACCK.ACCK_NUM");

		Column acck_acck_name = new Column();
		acck_acck_name.setModel("ACCK.ACCK_NAME");

		Column sdr_post_time = new Column();
		sdr_post_time.setModel("SDR.POST_TIME");

		Column sdr_effective = new Column();
		sdr_effective.setModel("SDR.EFFECTIVE");
		sdr_effective.setVisible(0);

		Column sys_code_desc_effective_desc = new Column();
		sys_code_desc_effective_desc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		sys_code_desc_effective_desc.setPickList(new PickListDescriptor(
				flagCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
				"DESCRIPTION", true));

		Column sdr_progress = new Column();
		sdr_progress.setModel("SDR.PROGRESS");
		sdr_progress.setVisible(0);

		Column sys_code_desc_progress_desc = new Column();
		sys_code_desc_progress_desc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		sys_code_desc_progress_desc.setPickList(new PickListDescriptor(
				progressSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
				"DESCRIPTION", true));

		Column sdr_suspended = new Column();
		sdr_suspended.setModel("SDR.SUSPENDED");
		sdr_suspended.setVisible(0);

		Column sys_code_desc_suspended_desc = new Column();
		sys_code_desc_suspended_desc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		sys_code_desc_suspended_desc.setPickList(new PickListDescriptor(
				flagCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
				"DESCRIPTION", true));

		Column sdr_cancelled = new Column();
		sdr_cancelled.setModel("SDR.CANCELLED");
		sdr_cancelled.setVisible(0);

		Column sys_code_desc_cancelled_desc = new Column();
		sys_code_desc_cancelled_desc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		sys_code_desc_cancelled_desc.setPickList(new PickListDescriptor(
				flagCodeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
				"DESCRIPTION", true));

		Column sdr_remarks = new Column();
		sdr_remarks.setModel("SDR.REMARKS");

		// The column array defines the master schema; every column named in a setColumnName call
		// or a listener must appear here, or the binding and lookups fail.
		masterSet.setColumns(new Column[] { sdr_unit_id, sys_unit_unit_code,
				sys_unit_unit_name, sdr_sdr_num, sdr_doc_date, sdr_fscl_date,
				sdr_sdr_type, sdr_type_sdr_type_desc, sdr_shop_id,
				shop_shop_num, shop_shop_name, sdr_sdr_rsn,
				sys_code_desc_sdr_rsn_desc, sdr_sdr_prop,
				sys_code_desc_sdr_prop_desc, sdr_cf_code,
				sys_code_desc_cf_code_desc, sdr_cpd_cf_code,
				sys_code_desc_cpd_cf_code_desc, sdr_curr_id,
				curr_type_curr_name, sdr_type_cpd_ha_reqd,
				sys_code_desc_cpd_ha_reqd_desc, sdr_cpd_ha_id,
				cpd_ha_cpd_ha_num, sdr_rcv_val, sdr_pay_val, sdr_opr_id,
				opr_opr_num, opr_opr_name, sdr_op_time, sdr_chkr_id,
				chkr_chkr_num, chkr_chkr_name, sdr_chk_time, sdr_acck_id,
				acck_acck_num, acck_acck_name, sdr_post_time, sdr_effective,
				sys_code_desc_effective_desc, sdr_progress,
				sys_code_desc_progress_desc, sdr_suspended,
				sys_code_desc_suspended_desc, sdr_cancelled,
				sys_code_desc_cancelled_desc, sdr_remarks });
		// The master set is opened before any control binds to it.
		masterSet.open();

		setTitle(DataModel.getDefault().getCaption("SDR"));
		// Spacer tracks alternate with content tracks: column widths {5,0,0,5,...} put labels at
		// columns 1, 4 and 7, fields at 2, 5 and 8, and 5-pixel gaps at 0, 3, 6 and 9; row heights
		// put content at rows 0, 2 and 4.
		java.awt.GridBagLayout masterPanelLayout2 = new java.awt.GridBagLayout();
		masterPanelLayout2.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterPanelLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5 };
		masterPanel.setLayout(masterPanelLayout2);
		formPane.setResizeWeight(0.0);
		// The list pane is sized from the table row height: 12 rows wide and 13 rows high.
		listTablePane.setPreferredSize(new java.awt.Dimension(listTable
				.getRowHeight() * 12, listTable.getRowHeight() * 13));
		// The base detail panel is removed; the basic info and remarks tabs added below take its
		// place in detailPane.
		detailPane.remove(detailPanel);
		sdrNumLabel = new javax.swing.JLabel();
		sdrNumLabel.setText(DataModel.getDefault().getLabel("SDR.SDR_NUM"));
		masterPanel.add(sdrNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		sdrNumField = new JdbTextField();
		sdrNumField.setDataSet(masterDataSet);
		// Starts read-only; prepareData later registers the parameter-driven flag for this field
		// in masterComponents.
		sdrNumField.setEditable(false);
		sdrNumField.setColumnName("SDR_NUM");
		masterPanel.add(sdrNumField, new java.awt.GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		docDateLabel = new javax.swing.JLabel();
		masterPanel.add(docDateLabel, new java.awt.GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		docDateLabel.setText(DataModel.getDefault().getLabel("SDR.DOC_DATE"));
		docDateField = new JdbTextField();
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		masterPanel.add(docDateField, new java.awt.GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		fsclDateLabel = new javax.swing.JLabel();
		masterPanel.add(fsclDateLabel, new java.awt.GridBagConstraints(7, 0, 1, 1,
				0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		fsclDateLabel.setText(DataModel.getDefault().getLabel("SDR.FSCL_DATE"));
		fsclDatePicker = new JdbDatePicker();
		masterPanel.add(fsclDatePicker, new java.awt.GridBagConstraints(8, 0, 1, 1,
				1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		fsclDatePicker.setDataSet(masterDataSet);
		fsclDatePicker.setColumnName("FSCL_DATE");
		shopNumLabel = new javax.swing.JLabel();
		shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		// Required fields get the activeCaption colour; the cash account label gets it per row
		// from showRowStatus instead.
		shopNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		masterPanel
				.add(shopNumLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		shopNumPanel = new JPanel();
		shopNumPanel.setLayout(new java.awt.BorderLayout());
		masterPanel.add(shopNumPanel, new java.awt.GridBagConstraints(2, 2, 1, 1,
				1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		shopNumField = new JdbTextField();
		shopNumField.setDataSet(masterDataSet);
		shopNumField.setColumnName("SHOP_NUM");
		shopNumPanel.add(shopNumField);
		shopNumButton = new JdbButton();
		shopNumButton.setDataSet(masterDataSet);
		shopNumButton.setColumnName("SHOP_NUM");
		shopNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		// The find icon is loaded through the class loader from a classpath resource path.
		shopNumButton
				.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		shopNumPanel.add(shopNumButton, java.awt.BorderLayout.EAST);
		shopNameLabel = new javax.swing.JLabel();
		shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		masterPanel
				.add(shopNameLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		shopNameField = new JdbTextField();
		shopNameField.setColumns(15);
		shopNameField.setDataSet(masterDataSet);
		shopNameField.setColumnName("SHOP_NAME");
		shopNameField.setEditable(false);
		masterPanel.add(shopNameField, new java.awt.GridBagConstraints(5, 2, 1, 1,
				1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		currencyLabel = new javax.swing.JLabel();
		currencyLabel.setForeground(java.awt.SystemColor.activeCaption);
		currencyLabel.setText(DataModel.getDefault().getLabel("CURR_TYPE.CURR_NAME"));
		masterPanel.add(currencyLabel, new java.awt.GridBagConstraints(7, 2, 1, 1,
				0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		currencyComboBox = new JdbComboBox();
		currencyComboBox.setDataSet(masterDataSet);
		currencyComboBox.setColumnName("CURR_NAME");
		// A prototype of ten A characters fixes the combo's preferred width, so it does not depend
		// on the longest currency name.
		currencyComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 10));
		masterPanel.add(currencyComboBox, new java.awt.GridBagConstraints(8, 2, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		sdrTypeLabel = new javax.swing.JLabel();
		sdrTypeLabel.setForeground(java.awt.SystemColor.activeCaption);
		sdrTypeLabel.setText(DataModel.getDefault().getLabel("SDR.SDR_TYPE"));
		masterPanel
				.add(sdrTypeLabel, new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		sdrTypeComboBox = new JdbComboBox();
		sdrTypeComboBox.setDataSet(masterDataSet);
		sdrTypeComboBox.setColumnName("SDR_TYPE_DESC");
		sdrTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 10));
		masterPanel.add(sdrTypeComboBox, new java.awt.GridBagConstraints(2, 4, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		// The basic info tab uses the same spacer scheme as the master panel, with gaps on the
		// even rows and content on rows 1, 3, 5 and 7.
		basicInfoPanel = new JPanel();
		java.awt.GridBagLayout basicInfoPanelLayout2 = new java.awt.GridBagLayout();
		basicInfoPanelLayout2.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		basicInfoPanelLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5 };
		basicInfoPanel.setLayout(basicInfoPanelLayout2);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
				basicInfoPanel, null);
		sdrRsnLabel = new javax.swing.JLabel();
		sdrRsnLabel.setForeground(java.awt.SystemColor.activeCaption);
		sdrRsnLabel.setText(DataModel.getDefault().getLabel("SDR.SDR_RSN"));
		basicInfoPanel
				.add(sdrRsnLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		sdrRsnComboBox = new JdbComboBox();
		sdrRsnComboBox.setDataSet(masterDataSet);
		sdrRsnComboBox.setColumnName("SDR_RSN_DESC");
		sdrRsnComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				10));
		basicInfoPanel.add(sdrRsnComboBox, new java.awt.GridBagConstraints(2, 1,
				1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		sdrPropLabel = new javax.swing.JLabel();
		sdrPropLabel.setText(DataModel.getDefault().getLabel("SDR.SDR_PROP"));
		basicInfoPanel.add(sdrPropLabel, new java.awt.GridBagConstraints(4, 1, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		sdrPropComboBox = new JdbComboBox();
		sdrPropComboBox.setDataSet(masterDataSet);
		sdrPropComboBox.setColumnName("SDR_PROP_DESC");
		sdrPropComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				10));
		basicInfoPanel.add(sdrPropComboBox, new java.awt.GridBagConstraints(5, 1,
				1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		cfCodeLabel = new javax.swing.JLabel();
		cfCodeLabel.setForeground(java.awt.SystemColor.activeCaption);
		cfCodeLabel.setText(DataModel.getDefault().getLabel("SDR.CF_CODE"));
		basicInfoPanel
				.add(cfCodeLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		cfCodeComboBox = new JdbComboBox();
		cfCodeComboBox.setDataSet(masterDataSet);
		cfCodeComboBox.setColumnName("CF_CODE_DESC");
		// An empty prototype leaves the width to the layout's horizontal fill and weight instead
		// of to the description lengths.
		cfCodeComboBox.setPrototypeDisplayValue("");
		basicInfoPanel.add(cfCodeComboBox, new java.awt.GridBagConstraints(2, 3,
				1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		cpdCfCodeLabel = new javax.swing.JLabel();
		cpdCfCodeLabel.setText(DataModel.getDefault().getLabel("SDR.CPD_CF_CODE"));
		basicInfoPanel
				.add(cpdCfCodeLabel, new java.awt.GridBagConstraints(4, 3, 1, 1,
						0.0, 0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		cpdCfCodeComboBox = new JdbComboBox();
		cpdCfCodeComboBox.setDataSet(masterDataSet);
		cpdCfCodeComboBox.setColumnName("CPD_CF_CODE_DESC");
		cpdCfCodeComboBox.setPrototypeDisplayValue("");
		basicInfoPanel.add(cpdCfCodeComboBox, new java.awt.GridBagConstraints(5,
				3, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		cpdHaNumLabel = new javax.swing.JLabel();
		cpdHaNumLabel.setText(DataModel.getDefault().getLabel("CPD_HA.CPD_HA_NUM"));
		basicInfoPanel.add(cpdHaNumLabel, new java.awt.GridBagConstraints(7, 1, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		// The cash account number and its find button share a BorderLayout panel, with the button
		// at EAST, in the same way as the shop number.
		cpdHaNumPanel = new JPanel();
		cpdHaNumPanel.setLayout(new java.awt.BorderLayout());
		basicInfoPanel.add(cpdHaNumPanel, new java.awt.GridBagConstraints(8, 1, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		cpdHaNumField = new JdbTextField();
		cpdHaNumField.setColumns(10);
		cpdHaNumField.setDataSet(masterDataSet);
		cpdHaNumField.setColumnName("CPD_HA_NUM");
		cpdHaNumPanel.add(cpdHaNumField);
		cpdHaNumButton = new JdbButton();
		cpdHaNumButton.setDataSet(masterDataSet);
		cpdHaNumButton.setColumnName("CPD_HA_NUM");
		cpdHaNumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		cpdHaNumButton
				.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		cpdHaNumPanel.add(cpdHaNumButton, java.awt.BorderLayout.EAST);
		rcvValLabel = new javax.swing.JLabel();
		rcvValLabel.setText(DataModel.getDefault().getLabel("SDR.RCV_VAL"));
		basicInfoPanel
				.add(rcvValLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		rcvValField = new JdbTextField();
		rcvValField.setDataSet(masterDataSet);
		rcvValField.setColumnName("RCV_VAL");
		basicInfoPanel.add(rcvValField, new java.awt.GridBagConstraints(2, 5, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		payValLabel = new javax.swing.JLabel();
		payValLabel.setText(DataModel.getDefault().getLabel("SDR.PAY_VAL"));
		basicInfoPanel
				.add(payValLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		payValField = new JdbTextField();
		payValField.setDataSet(masterDataSet);
		payValField.setColumnName("PAY_VAL");
		basicInfoPanel.add(payValField, new java.awt.GridBagConstraints(5, 5, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		opTimeLabel = new javax.swing.JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("SDR.OP_TIME"));
		basicInfoPanel
				.add(opTimeLabel, new java.awt.GridBagConstraints(1, 7, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		// Operation, check and post times are read-only fields filled by the server.
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new java.awt.GridBagConstraints(2, 7, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		chkTimeLabel = new javax.swing.JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("SDR.CHK_TIME"));
		basicInfoPanel
				.add(chkTimeLabel, new java.awt.GridBagConstraints(4, 7, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new java.awt.GridBagConstraints(5, 7, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		postTimeLabel = new javax.swing.JLabel();
		postTimeLabel.setText(DataModel.getDefault().getLabel("SDR.POST_TIME"));
		basicInfoPanel
				.add(postTimeLabel, new java.awt.GridBagConstraints(7, 7, 1, 1, 0.0,
						0.0, java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		postTimeField = new JdbTextField();
		postTimeField.setDataSet(masterDataSet);
		postTimeField.setEditable(false);
		postTimeField.setColumnName("POST_TIME");
		basicInfoPanel.add(postTimeField, new java.awt.GridBagConstraints(8, 7, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		basicInfoSpacerPanel = new JPanel();
		// The spacer spans all ten columns with vertical weight 1.0, so it takes the extra height
		// and keeps the fields at the top of the tab.
		basicInfoPanel.add(basicInfoSpacerPanel,
				new java.awt.GridBagConstraints(0, 8, 10, 1, 0.0, 1.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new java.awt.BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("SDR.REMARKS"), null,
				remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
		formFooterRightPanel = new JPanel();
		java.awt.GridBagLayout formFooterRightPanelLayout = new java.awt.GridBagLayout();
		formFooterRightPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		formFooterRightPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5, 0,
				0, 5 };
		formFooterRightPanel.setLayout(formFooterRightPanelLayout);
		formFooterPanel.add(formFooterRightPanel, java.awt.BorderLayout.EAST);
		confirmMenuItem = new JMenuItem();
		confirmMenuItem
				.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction makes the item take its text and enabled state from the action and follow
		// later changes to it, so enabling an action in showRowStatus also enables its menu item.
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);
		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem
				.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();
		suspendMenuItem = new JMenuItem();
		suspendMenuItem
				.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);
		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		extOpMenu.addSeparator();
		postMenuItem = new JMenuItem();
		postMenuItem.setAction(postAction);
		postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		extOpMenu.add(postMenuItem);
		unpostMenuItem = new JMenuItem();
		unpostMenuItem.setAction(unpostAction);
		// The unpost caption is the REVERSE_ACTION pattern with the POST_ACCOUNT caption
		// substituted, the same text that UnpostAction uses as its name.
		unpostMenuItem.setText(java.text.MessageFormat.format(
				DataModel.getDefault().getCaption("REVERSE_ACTION"),
				DataModel.getDefault().getCaption("POST_ACCOUNT")));
		extOpMenu.add(unpostMenuItem);
		footerStatusPanel = new JPanel();
		formFooterPanel.add(footerStatusPanel, java.awt.BorderLayout.WEST);
		// The progress description follows the current row through its data binding, while the
		// suspended and cancelled labels are shown or hidden by showRowStatus.
		progressDescLabel = new JdbLabel();
		footerStatusPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		suspendedLabel = new javax.swing.JLabel();
		suspendedLabel.setForeground(java.awt.Color.red);
		footerStatusPanel.add(suspendedLabel);
		suspendedLabel
				.setText(DataModel.getDefault().getCaption("SUSPEND"));
		cancelledLabel = new javax.swing.JLabel();
		cancelledLabel.setForeground(java.awt.Color.red);
		footerStatusPanel.add(cancelledLabel);
		cancelledLabel
				.setText(DataModel.getDefault().getCaption("CANCEL"));
		footerDetailPanel = new JPanel();
		java.awt.GridBagLayout footerDetailPanelLayout = new java.awt.GridBagLayout();
		footerDetailPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		footerDetailPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0,
				0, 5, 0, 5, 0, 0, 5, 0, 5 };
		footerDetailPanel.setLayout(footerDetailPanelLayout);
		formFooterPanel.add(footerDetailPanel, java.awt.BorderLayout.EAST);
		oprLabel = new javax.swing.JLabel();
		footerDetailPanel.add(oprLabel, new java.awt.GridBagConstraints(1, 1, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerDetailPanel.add(oprNumLabel, new java.awt.GridBagConstraints(2, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		oprNameLabel = new JdbLabel();
		footerDetailPanel.add(oprNameLabel, new java.awt.GridBagConstraints(4, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new javax.swing.JLabel();
		footerDetailPanel.add(chkrLabel, new java.awt.GridBagConstraints(6, 1, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		// The checker and acceptor number labels are locals, since nothing changes them after they
		// are bound.
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		footerDetailPanel.add(chkrNumLabel, new java.awt.GridBagConstraints(7, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		chkrNameLabel = new JdbLabel();
		footerDetailPanel.add(chkrNameLabel, new java.awt.GridBagConstraints(9, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		acckLabel = new javax.swing.JLabel();
		footerDetailPanel.add(acckLabel, new java.awt.GridBagConstraints(11, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));
		JdbLabel acckNumLabel = new JdbLabel();
		acckNumLabel.setDataSet(masterDataSet);
		acckNumLabel.setColumnName("ACCK_NUM");
		footerDetailPanel.add(acckNumLabel, new java.awt.GridBagConstraints(12, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		acckNameLabel = new JdbLabel();
		footerDetailPanel.add(acckNameLabel, new java.awt.GridBagConstraints(14,
				1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		acckNameLabel.setDataSet(masterDataSet);
		acckNameLabel.setColumnName("ACCK_NAME");
		summaryPanel = new JPanel();
		detailSummaryExtendedPanel.add(summaryPanel,
				new java.awt.GridBagConstraints(6, 1, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		mainToolBar.addSeparator();
		// The hierarchy selector lives on the main toolbar, outside any tab; showStatus disables
		// it while a row is being edited.
		unitHierLabel = new javax.swing.JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		mainToolBar.add(unitHierLabel);
		unitHierComboBox = new javax.swing.JComboBox();
		unitHierComboBox
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		// The item listener switches the filter schema whenever the selection changes.
		unitHierComboBox
				.addItemListener(new UnitHierComboItemListener());
		mainToolBar.add(unitHierComboBox);
		java.awt.GridBagLayout footerExtendedPanelLayout = new java.awt.GridBagLayout();
		// Places footerExtraPanel at grid column 6 of the extended footer.
		footerExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(footerExtendedPanelLayout);
		footerExtraPanel = new JPanel();
		footerExtendedPanel.add(footerExtraPanel,
				new java.awt.GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"SHOP_NUM", "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
				new ConditionValuePickable() {
					@Override
					public boolean pick(ConditionItem item,
							VariantHolder<Object> holder) {
						Object ret = null;
						String itemName = item.name;
						// The owner comes from the session environment, so the dialogs list the
						// logged-in owner's shops and personnel.
						BigDecimal owner = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						if (itemName.equals("SHOP_NUM")) {
							RecordSet selectedRS = SysOwnerUnitSelectDialog
									.select(ShopDrBillFrame.this, owner, "SH",
											null, true, true);

							if (selectedRS != null) {
								int recordCount = selectedRS.recordCount();

								// A multi-selection becomes an array of numbers, a single one a
								// plain string; a cancelled dialog leaves the condition unchanged
								// and returns false.
								if (recordCount > 1) {
									String[] vals = new String[recordCount];

									for (int i = 0; i < recordCount; i++)
										vals[i] = selectedRS.getRecord(i)
												.getField("UNIT_NUM")
												.getString();

									ret = vals;
								} else
									ret = selectedRS.getRecord(0).getField(
											"UNIT_NUM").getString();
							}
						} else if (itemName.equals("OPR_NUM")
								|| itemName.equals("CHKR_NUM")
								|| itemName.equals("ACCK_NUM")) {
							// Operator, checker and acceptor all pick from the same personnel
							// dialog with type EM and store PRSNL_NUM, as the shop branch does
							// with UNIT_NUM.
							RecordSet selectedRS = SysOwnerPersonnelSelectDialog
									.select(ShopDrBillFrame.this, owner, "EM",
											null, true, false);

							if (selectedRS != null) {
								int recordCount = selectedRS.recordCount();

								if (recordCount > 1) {
									String[] vals = new String[recordCount];

									for (int i = 0; i < recordCount; i++)
										vals[i] = selectedRS.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();

									ret = vals;
								} else
									ret = selectedRS.getRecord(0).getField(
											"PRSNL_NUM").getString();
							}
						}

						// The holder is only written when something was picked, so a cancelled
						// dialog keeps the condition's earlier value.
						if (ret != null)
							holder.value = ret;

						return ret != null;
					}
				});
	}

	/**
	 * Read by showRowStatus for combo enablement, by validateMaster for the cash account rule and
	 * by the type change listener for defaults; each load replaces all values.
	 */
	class SdrTypeControl {
		/**
		 * sdrType is not cleared by reset, so it keeps the last requested type even when the
		 * lookup finds nothing.
		 */
		String sdrType;
		String cpdHaReqd;
		String sdrRsn;
		boolean sdrRsnAlt;
		String sdrProp;
		/**
		 * Holds the defaults and the per-field "alterable" flags of one SDR_TYPE; a type not found
		 * in the type set leaves every field null and every Alt flag false, which disables the
		 * matching combos.
		 */
		boolean sdrPropAlt;
		String cfCode;
		boolean cfCodeAlt;
		String cpdCfCode;
		boolean cpdCfCodeAlt;

		SdrTypeControl() {
			reset();
		}

		/**
		 * Clears every default and flag except sdrType; the constructor calls it so a fresh
		 * instance behaves like an unknown type.
		 */
		void reset() {
			sdrProp = null;
			sdrPropAlt = false;
			sdrRsn = null;
			sdrRsnAlt = false;
			cfCode = null;
			cfCodeAlt = false;
			cpdCfCode = null;
			cpdCfCodeAlt = false;
			cpdHaReqd = null;
		}

		void load(String newSdrType, DataSet sdrTypeData) {
			// Called with a row's SDR_TYPE; a null or unknown type simply fails the locate and
			// leaves the reset values.
			sdrType = newSdrType;

			// Clearing first means a failed lookup never keeps the previous type's values.
			reset();

			// The DataRow carries only the SDR_TYPE column, so the locate compares on that column
			// alone.
			DataRow row = new DataRow(sdrTypeData, new String[] { "SDR_TYPE" });

			row.setString("SDR_TYPE", newSdrType);

			// 32: locate the first match
			if (sdrTypeData.locate(row, Locate.FIRST)) {
				// A successful locate moves sdrTypeData's cursor to the match, so the getString
				// calls read that type's row; the cursor stays there afterwards.
				cpdHaReqd = sdrTypeData.getString("CPD_HA_REQD");
				sdrProp = sdrTypeData.getString("SDR_PROP");
				sdrPropAlt = BoolStr.getBoolean(sdrTypeData
						.getString("SDR_PROP_ALT"));
				sdrRsn = sdrTypeData.getString("SDR_RSN");
				sdrRsnAlt = BoolStr.getBoolean(sdrTypeData
						.getString("SDR_RSN_ALT"));
				cfCode = sdrTypeData.getString("CF_CODE");
				cfCodeAlt = BoolStr.getBoolean(sdrTypeData
						.getString("CF_CODE_ALT"));
				cpdCfCode = sdrTypeData.getString("CPD_CF_CODE");
				cpdCfCodeAlt = BoolStr.getBoolean(sdrTypeData
						.getString("CPD_CF_CODE_ALT"));
			}
		}
	}

	private class PostAction extends AbstractAction {
		/**
		 * Every workflow action is built with a caption and no icon; its enabled state is driven
		 * only by showStatus and showRowStatus.
		 */
		PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			// Passes its own frame field rather than this; executeBillAction identifies the action
			// by class, so either refers to the same instance.
			executeBillAction(postAction);
		}
	}

	private class UnpostAction extends AbstractAction {
		UnpostAction() {
			super(java.text.MessageFormat.format(
					DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("POST_ACCOUNT")), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			executeBillAction(unpostAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			// Abolish is the only action that asks first; any answer other than yes, including
			// closing the dialog, cancels it.
			if (JOptionPane.showConfirmDialog(ShopDrBillFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("SDR")), getTitle(),
					javax.swing.JOptionPane.YES_NO_OPTION,
					javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION)
				return;

			executeBillAction(abolishAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			executeBillAction(resumeAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			executeBillAction(suspendAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			executeBillAction(uncheckAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			executeBillAction(checkAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			executeBillAction(redoAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			executeBillAction(confirmAction);
		}
	}

	private class MasterDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// The item at index 0 is always the empty entry with a null code, so the selected item
			// is never null once prepared has run.
			String unitHierID = (String) ((CodeValue) unitHierComboBox
					.getSelectedItem()).code;

			// In owner mode the dialog lists SH units owned by the row's UNIT_ID and passes
			// SHOP_DR_BILL_ADD as the privilege; in hierarchy mode it walks the chosen hierarchy
			// from the session owner, showing VE and SH units but allowing only SH to be chosen.
			if (unitHierID == null) {
				RecordSet selectedRS = SysOwnerUnitSelectDialog.select(
						ShopDrBillFrame.this, dataSet.getBigDecimal("UNIT_ID"),
						"SH", null, false, true, "SHOP_DR_BILL_ADD");

				if (selectedRS != null) {
					// The chosen record is cached before its number is returned, so the change
					// listener finds a match and skips the server lookup.
					shopRecord = selectedRS.getRecord(0);

					Variant val = new Variant(Variant.STRING);

					val.setString(shopRecord.getField("UNIT_NUM").getString());

					return val;
				}
			} else {
				RecordSet selectedRS = SysHierarchyUnitSelectDialog
						.select(ShopDrBillFrame.this,
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"), unitHierID,
								new String[] { "VE", "SH" },
								new String[] { "SH" }, false,
								"SHOP_DR_BILL_ADD");

				if (selectedRS != null) {
					Variant val = new Variant(Variant.STRING);

					// An empty selection from the hierarchy dialog yields an empty string, which
					// the change listener turns into a cleared shop.
					if (selectedRS.recordCount() > 0) {
						shopRecord = selectedRS.getRecord(0);

						val.setString(shopRecord.getField("UNIT_NUM")
								.getString());
					} else
						val.setString("");

					return val;
				}
			}

			return null;
		}
	}

	private class MasterDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newVal) {
			String unitHierID = (String) ((CodeValue) unitHierComboBox
					.getSelectedItem()).code;

			// An empty shop number becomes null and clears the shop; under a hierarchy the owning
			// unit is cleared too, since it was taken from the shop.
			if (newVal.getString().length() == 0) {
				newVal.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");

				if (unitHierID != null) {
					dataSet.setAssignedNull("UNIT_ID");
					dataSet.setAssignedNull("UNIT_CODE");
					dataSet.setAssignedNull("UNIT_NAME");
				}
			} else {
				// A server lookup is skipped when the typed number matches the record just picked
				// in the dialog.
				if (shopRecord == null
						|| !shopRecord.getField("UNIT_NUM").getString()
								.equals(newVal.getString())) {
					// In owner mode the shop is fetched by the row's UNIT_ID and the typed text,
					// and newVal is replaced by UNIT_NUM as returned, so the stored number is the
					// server's form of it.
					if (unitHierID == null) {
						VariantHolder shopRS = new VariantHolder();

						shopRS.value = new TransientRecordSet();

						VariantHolder msg = new VariantHolder();

						try {
							if (!SysUnitHelper.get(dataSet
									.getBigDecimal("UNIT_ID"), newVal
									.toString(), "SH", true, ShopDrBillFrame.this, shopRS,
									msg))
								throw new Exception((String) msg.value);

							// Only the first record of the result is used.
							shopRecord = ((RecordSet) shopRS.value).getRecord(0);

							newVal.setString(shopRecord.getField("UNIT_NUM")
									.getString());
						} catch (Exception e) {
							// Lookup failures are reported against the shop number column and
							// field so focus returns there.
							throw new DataAwareException(
									DataAwareException.INVALID_VALUE, e
											.getMessage(), column, shopNumField);
						}
					} else {
						// In hierarchy mode the shop is found as a SH node of the hierarchy under
						// the session owner; the typed number is kept as entered.
						SysUnitHierarchy hier = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysUnitHierarchy.class);

						VariantHolder outRS = new VariantHolder();

						outRS.value = new TransientRecordSet();

						VariantHolder msg = new VariantHolder();

						try {
							if (!hier
									.getNode(
											unitHierID,
											(BigDecimal) Consumer
													.getDefaultConsumer()
													.getEnv("OWNER_ID"), newVal
													.getString(),
											new String[] { "SH" }, outRS, msg))
								throw new Exception((String) msg.value);

							shopRecord = ((RecordSet) outRS.value).getRecord(0);
						} catch (Exception e) {
							throw new DataAwareException(
									DataAwareException.INVALID_VALUE, e
											.getMessage(), column, shopNumField);
						}
					}
				}

				// Under a hierarchy the bill's unit is the shop's owner, so UNIT_ID, UNIT_CODE and
				// UNIT_NAME follow the shop.
				if (unitHierID != null) {
					// These come from the OWNER_* fields of the shop record, which is why the
					// hierarchy mode leaves UNIT_ID unset on insert.
					dataSet.setBigDecimal("UNIT_ID", shopRecord.getField(
							"OWNER_ID").getNumber());
					dataSet.setString("UNIT_CODE", shopRecord.getField(
							"OWNER_CODE").getString());
					dataSet.setString("UNIT_NAME", shopRecord.getField(
							"OWNER_NAME").getString());
				}

				// SHOP_ID and SHOP_NAME are filled in both modes, whether the record came from the
				// dialog, the cache or a lookup.
				dataSet.setBigDecimal("SHOP_ID", shopRecord
						.getField("UNIT_ID").getNumber());
				dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME")
						.getString());
			}

			// Cash accounts are looked up by UNIT_ID, so a shop change under a hierarchy (which
			// may change the unit) drops the chosen cash account.
			if (unitHierID != null) {
				dataSet.setAssignedNull("CPD_HA_ID");
				dataSet.setAssignedNull("CPD_HA_NUM");
			}
		}
	}

	private class MasterDataSetCurrIdColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newVal) {
			// A cash account must match the bill currency, so any currency change drops it.
			dataSet.setAssignedNull("CPD_HA_ID");
			dataSet.setAssignedNull("CPD_HA_NUM");
		}
	}

	private class MasterDataSetCpdHaNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// Accounts are listed for the bill's UNIT_ID, so the unit must be set, for example by
			// choosing a shop under a hierarchy, before the list is meaningful.
			RecordSet selectedRS = CashAccountSelectDialog.select(
					ShopDrBillFrame.this, dataSet.getBigDecimal("UNIT_ID"), null, false,
					true);

			if (selectedRS != null) {
				// Cached so the change listener can use this record without another server call.
				cpdHaRecord = selectedRS.getRecord(0);

				Variant val = new Variant(Variant.STRING);

				val.setString(cpdHaRecord.getField("HA_NUM").getString());

				return val;
			}

			return null;
		}
	}

	private class MasterDataSetCpdHaNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newVal) {
			// An empty number becomes null and clears the stored account id as well.
			if (newVal.getString().length() == 0) {
				newVal.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("CPD_HA_ID");
				dataSet.setAssignedNull("CPD_HA_NUM");
			} else {
				// The dialog result is reused when its number matches; otherwise the account is
				// fetched by the key (UNIT_ID, typed number).
				if (cpdHaRecord == null
						|| !cpdHaRecord.getField("HA_NUM").getString()
								.equals(newVal.getString())) {
					CashAccount cashAccount = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(CashAccount.class);

					VariantHolder outRS = new VariantHolder();

					outRS.value = new TransientRecordSet();

					VariantHolder msg = new VariantHolder();

					// The account key is the pair (UNIT_ID, number), in that order; the same
					// number under another unit is a different account.
					Object[] key = new Object[2];

					key[0] = dataSet.getBigDecimal("UNIT_ID");

					key[1] = newVal.getString();

					try {
						if (!cashAccount.get(key, outRS, msg))
							throw new Exception((String) msg.value);

						cpdHaRecord = ((RecordSet) outRS.value).getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e
										.getMessage(), column, cpdHaNumField);
					}
				}

				// An empty currency is taken from the account; a different existing currency
				// rejects the account and clears it rather than changing the bill currency.
				if (dataSet.isNull("CURR_ID"))
					dataSet.setBigDecimal("CURR_ID", cpdHaRecord.getField(
							"CURR_ID").getNumber());
				else if (dataSet.getBigDecimal("CURR_ID").compareTo(
						cpdHaRecord.getField("CURR_ID").getNumber()) != 0) {
					JOptionPane.showMessageDialog(ShopDrBillFrame.this,
							java.text.MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_UNMATCH_VALUES"), DataModel
									.getDefault().getCaption("SDR.CURR_ID")),
							getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);

					// Returning here skips the writes below, so the rejected account never reaches
					// CPD_HA_ID.
					newVal.setNull(Variant.ASSIGNED_NULL);

					dataSet.setAssignedNull("CPD_HA_ID");
					dataSet.setAssignedNull("CPD_HA_NUM");

					return;
				}

				dataSet.setBigDecimal("CPD_HA_ID", cpdHaRecord.getField(
						"HA_ID").getNumber());
				dataSet.setString("CPD_HA_NUM", cpdHaRecord.getField("HA_NUM")
						.getString());

				// The cached record is discarded after use, so the next entry is always looked up
				// or picked again.
				cpdHaRecord = null;
			}
		}
	}

	private class MasterDataSetSdrTypeColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newVal) {
			// Picking a type overwrites reason, property and both cash-flow codes with the type's
			// defaults, discarding any values the user chose before.
			sdrTypeControl.load(newVal.getString(), sdrTypeSet);

			// For an unknown type the control holds nulls, so each of these columns is written as
			// null.
			dataSet.setString("CPD_HA_REQD", sdrTypeControl.cpdHaReqd);
			dataSet.setString("SDR_RSN", sdrTypeControl.sdrRsn);
			dataSet.setString("SDR_PROP", sdrTypeControl.sdrProp);
			dataSet.setString("CF_CODE", sdrTypeControl.cfCode);
			dataSet.setString("CPD_CF_CODE", sdrTypeControl.cpdCfCode);

			// When the type no longer requires a cash account, a previously entered one is
			// cleared.
			if (!BoolStr.getBoolean(sdrTypeControl.cpdHaReqd)) {
				dataSet.setAssignedNull("CPD_HA_ID");
				dataSet.setAssignedNull("CPD_HA_NUM");
			}

			// Re-evaluated here because the alterable flags change which combos can be edited.
			showRowStatus();
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(final DataSet dataSet) {
			// With no hierarchy selected, a new bill belongs to the logged-in owner unit; with a
			// hierarchy, the unit comes from the chosen shop instead.
			if (((CodeValue) unitHierComboBox.getSelectedItem()).code == null) {
				// Unit id, code and name come from the session environment values OWNER_ID,
				// OWNER_CODE and OWNER_NAME.
				dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));
				dataSet.setString("UNIT_CODE", (String) Consumer
						.getDefaultConsumer().getEnv("OWNER_CODE"));
				dataSet.setString("UNIT_NAME", (String) Consumer
						.getDefaultConsumer().getEnv("OWNER_NAME"));
			}

			// Auto-selection only applies when exactly one bill type is available to the user.
			if (sdrTypeSet.rowCount() == 1)
				// Preselect the only available type after the insertion completes
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Writing SDR_TYPE fires the type change listener, which fills reason,
						// property, cash-flow codes and the cash account flag for the new row.
						dataSet.setString("SDR_TYPE", sdrTypeSet
								.getString("SDR_TYPE"));
					}
				});
		}
	}

	private class UnitHierComboItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent ev) {
			String unitHierID = (String) ((CodeValue) unitHierComboBox
					.getSelectedItem()).code;

			// The filter schema switches with the hierarchy; the lower schema receives the
			// hierarchy id and which unit types are shown and selectable.
			if (unitHierID == null)
				dataSetFilterPanel.setSchema("NORMAL");
			else {
				// The variables are set before setSchema, so the LOWER schema is applied with the
				// current hierarchy id already in place.
				dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
						unitHierID);
				dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
						"VE;SH");
				dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
						"SH");

				dataSetFilterPanel.setSchema("LOWER");
			}
		}
	}

	private void executeBillAction(final Action action) {
		// Selection, current internal row and the result array are captured before the worker
		// starts, so later changes to the selection do not affect this run.
		final int[] strIds = listTable.getSelectedRows();
		final long masterRow = masterDataSet.getInternalRow();
		// Null means a single-row run; otherwise this array is filled in the worker with each
		// selected row's internal row id, so results can be loaded back onto the same rows even if
		// visible row positions shift.
		final long[] selectedRows = strIds.length > 1 ? new long[strIds.length]
				: null;

		worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				String actionName = "";

				// The action's class picks the service method name, so adding a new action means
				// adding both a class here and a same-named ShopDrBill method.
				if (action instanceof ConfirmAction)
					actionName = "confirm";
				else if (action instanceof RedoAction)
					actionName = "redo";
				else if (action instanceof CheckAction)
					actionName = "check";
				else if (action instanceof UncheckAction)
					actionName = "uncheck";
				else if (action instanceof SuspendAction)
					actionName = "suspend";
				else if (action instanceof ResumeAction)
					actionName = "resume";
				else if (action instanceof AbolishAction)
					actionName = "abolish";
				else if (action instanceof PostAction)
					actionName = "post";
				else if (action instanceof UnpostAction)
					actionName = "unpost";

				java.lang.reflect.Method m = ShopDrBill.class.getMethod(
						actionName, new Class[] { Object.class,
								VariantHolder.class, VariantHolder.class });

				// A new stub is created for each run from the default consumer's session.
				ShopDrBill sdrBill = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ShopDrBill.class);
				// The message holder is shared across rows, while sdrHolder gets a fresh record
				// set per row so each entry in sdrs is a separate result.
				VariantHolder msgHolder = new VariantHolder(), sdrHolder = new VariantHolder();

				if (selectedRows != null) {
					boolean saveMasterLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] sdrs = new Object[selectedRows.length];

					try {
						// Rows are sent one at a time in selection order; a failing row throws,
						// and the rows after it are not sent.
						for (int i = 0; i < selectedRows.length; i++) {
							// The selected view rows are mapped to internal rows here, one by one,
							// because buildKey reads the key from the current master row.
							masterDataSet.goToRow(strIds[i]);
							selectedRows[i] = masterDataSet.getInternalRow();

							sdrHolder.value = new TransientRecordSet();

							// The service method is found by name, so each action class must map
							// to a ShopDrBill method named confirm, redo, check and so on, taking
							// (Object, VariantHolder, VariantHolder) and returning Boolean.
							if (!((Boolean) m.invoke(sdrBill,
									new Object[] { buildKey(), sdrHolder,
											msgHolder })).booleanValue())
								throw new RemoteException((String) msgHolder.value);

							sdrs[i] = sdrHolder.value;
						}
					} finally {
						// The cursor and event state are restored even on failure, so the grid
						// does not stay on the last visited row with events turned off.
						masterDataSet.goToInternalRow(masterRow);
						masterLoading = saveMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}

					return sdrs;
				} else {
					// Single-row runs use the current master row, the one whose key buildKey
					// reads.
					sdrHolder.value = new TransientRecordSet();

					if (!((Boolean) m.invoke(sdrBill, new Object[] { buildKey(),
							sdrHolder, msgHolder })).booleanValue())
						throw new RemoteException((String) msgHolder.value);

					return sdrHolder.value;
				}
			}
		});

		worker.setHook(new WireWorker.Hook() {
			// Receives what work returned: an Object array of record sets for a multi-row run, or
			// one record set otherwise.
			public void hook(Object value) {
				// The hook clears itself so a later worker run on this shared worker does not
				// reload rows through a stale closure.
				worker.setHook(null);

				if (selectedRows != null) {
					boolean saveMasterLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < selectedRows.length; i++) {
							// Rows are located by internal row id, so each result returns to its
							// own bill even if view positions shifted.
							masterDataSet.goToInternalRow(selectedRows[i]);
							// Result i belongs to selectedRows[i] because both arrays were filled
							// in the same order in the worker.
							loadEntity((RecordSet) ((Object[]) value)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(masterRow);
						masterLoading = saveMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet) value);

				// The action states depend on the new PROGRESS, SUSPENDED and CANCELLED values
				// just loaded.
				showStatus();
			}
		});

		worker.start();
	}
}
