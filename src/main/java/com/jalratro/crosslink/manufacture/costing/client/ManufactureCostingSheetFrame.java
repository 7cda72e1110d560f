/*
 * Drives a master-detail window for manufacturing costing sheets: one master row per sheet, keyed
 * by unit and sheet number and holding its cost totals, and a detail grid of cost items keyed by
 * item code. The base frame calls the overrides here. prepareData fetches four code tables,
 * prepared loads them into the lookup datasets behind the pick lists, and showStatus and
 * showRowStatus decide which commands are live from PROGRESS, SUSPENDED, CANCELLED and the user's
 * privilege codes. All seven workflow commands go through runAction, which calls the remote method
 * of the same name for one or several selected sheets in a background worker and loads each
 * returned record set back into its row. The order-number and product-code column listeners share
 * the cached mfoRecord and prodClsRecord with their pickers, so a value just picked from a dialog
 * is not fetched again when it is validated.
 */
package com.jalratro.crosslink.manufacture.costing.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.manufacture.costing.intf.ManufactureCostingSheet;
import com.jalratro.crosslink.manufacture.order.client.ManufactureOrderFrame;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ManufactureCostingSheetFrame extends MasterDetailFrame {

	/**
	 * Builds the columns, components and menus, then hooks the hyperlink on the order-number label
	 * and the insert listener that stamps the owner unit onto new master rows.
	 */
	public ManufactureCostingSheetFrame() {
		// pack() below resizes the window to its preferred size, so in practice this call fixes
		// the origin at 0,0 and gives a starting size.
		setBounds(0, 0, 730, 660);

		try {
			// Must run before the lines below, because it creates mfoNumLabel and the columns that
			// the listener relies on. A failure is only printed, and construction goes on with
			// whatever was built up to that point.
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();

		// 设定链接
		UIHelper.enableHyperlink(mfoNumLabel, true);

		// 监听
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Attaches one personnel picker to both the OPR_NUM and the CHKR_NUM filter conditions, so the
	 * user can choose people from a dialog instead of typing their numbers.
	 */
	@Override
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"OPR_NUM", "CHKR_NUM" },
				new ConditionValuePickable() {
					@Override
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> value) {
						// Holds either a single String or a String[], depending on how many people
						// were chosen; it stays null when the dialog returns nothing.
						Object result = null;
						RecordSet sopsrs = null;
						if (conditionItem.name.equals("OPR_NUM")
								|| conditionItem.name.equals("CHKR_NUM")) {
							// Opens the personnel selection dialog for the owner unit taken from
							// the session environment of the default consumer.
							if ((sopsrs = SysOwnerPersonnelSelectDialog
									.select(
											ManufactureCostingSheetFrame.this,
											(BigDecimal) Consumer
													.getDefaultConsumer()
													.getEnv("OWNER_ID"), "US",
											null, true, true)) != null) {
								// With several records the condition gets an array of PRSNL_NUM
								// values, so three chosen people give a String[3]. With one record
								// it gets a plain String. The else branch reads record 0, so it
								// expects a non-empty set.
								if (sopsrs.recordCount() > 1) {
									result = new String[sopsrs.recordCount()];
									for (int i = 0; i < sopsrs.recordCount(); ++i) {
										((String[]) result)[i] = sopsrs
												.getRecord(i).getField(
														"PRSNL_NUM").getString();
									}
								} else {
									result = sopsrs.getRecord(0).getField(
											"PRSNL_NUM").getString();
								}
							}
						}

						// The holder is written only when something was picked, so a cancelled
						// dialog leaves the condition's previous value in place, and the return
						// value tells the caller whether anything changed.
						if (result != null) {
							value.value = result;
						}
						return result != null;
					}
				});
	}

	/**
	 * Sets the entity class and the master and detail key columns for the base frame, reads the
	 * default filter window, and returns the four code-table record sets that prepared() loads.
	 */
	@Override
	protected Object prepareData() throws Exception {
		entityClass = ManufactureCostingSheet.class;
		// A master row is identified by UNIT_ID plus MCS_NUM; a detail row within it is identified
		// by MCA_ITEM alone.
		keyColumns = new String[] { "UNIT_ID", "MCS_NUM" };
		detailKeyColumns.put(detailDataSet, new String[] { "MCA_ITEM" });
		// A missing or non-numeric parameter throws inside the try and is swallowed, which leaves
		// defaultDays at -1 so that initializeFilter sets no dates.
		try {
			defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		VariantHolder rsh = new VariantHolder();
		TransientRecordSet trs[] = new TransientRecordSet[2];
		trs[1] = new TransientRecordSet();
		rsh.value = trs;

		// The slot order is a contract with prepared(): 0 is BOOLEAN, 1 is MCS_PROG, 2 is MCA_ITEM
		// and 3 is MTRL_COST_SRC, and each slot is loaded into the lookup dataset that backs the
		// matching pick list.
		Object tmp[] = new RecordSet[4];
		tmp[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		tmp[1] = SysCodeHelper.getRecordSet("MCS_PROG");
		tmp[2] = SysCodeHelper.getRecordSet("MCA_ITEM");
		tmp[3] = SysCodeHelper.getRecordSet("MTRL_COST_SRC");

		// Gives the base frame a flag for mcsNumField, taken from the DOC_NUMBER_EDITABLE
		// parameter through a PatternedCodeTable looked up under the key "MCS" and turned into a
		// boolean by BoolStr.
		masterComponents.put(
				mcsNumField,BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
					.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "MCS" },
					null)));
		
		return tmp;
	}

	/**
	 * Receives the array from prepareData. The BOOLEAN codes fill effectiveDataSet, which is then
	 * shared by the EFFECTIVE, SUSPENDED and CANCELLED description columns.
	 */
	@Override
	protected void prepared(Object data) {
		Object mda[] = (Object[]) data;
		DataSetHelper.loadFromRecordSet(effectiveDataSet, (RecordSet) mda[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) mda[1]);
		DataSetHelper.loadFromRecordSet(this.mcaItemDataSet, (RecordSet) mda[2]);
		DataSetHelper.loadFromRecordSet(this.mtrlCostSrcDataSet,(RecordSet) mda[3]);
		// The two red status labels start hidden; showRowStatus shows them later according to the
		// current row's flags.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
	}

	/**
	 * Reads the four basic privileges once. The same holder oh is passed to every call and
	 * overwritten each time, so only the last call's output is left in it.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		final VariantHolder oh = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"MANUFACTURE_COSTING_SHEET_VIEW", Global.UNKNOWN_ID, oh);
		canInsert = SysUserPaHelper.validate(null,
				"MANUFACTURE_COSTING_SHEET_ADD", Global.UNKNOWN_ID, oh);
		canModify = SysUserPaHelper.validate(null,
				"MANUFACTURE_COSTING_SHEET_MODIFY", Global.UNKNOWN_ID, oh);
		canDelete = SysUserPaHelper.validate(null,
				"MANUFACTURE_COSTING_SHEET_DELETE", Global.UNKNOWN_ID, oh);
	}

	/**
	 * Runs after the base frame has set its own states, then forces all seven workflow actions off
	 * when there is no current row to act on, unless a new row is being inserted.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
		}
	}

	/**
	 * Editing is allowed only while PROGRESS is "PG" and the row is neither suspended nor
	 * cancelled; every other combination makes this return false.
	 */
	@Override
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr
				.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr
				.getBoolean(masterDataSet.getString("CANCELLED"));

		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		}

		return false;
	}

	/**
	 * Deletion allows one more progress code than editing: "PG" or "CN". Either flag being set
	 * still blocks it, so a suspended "PG" row cannot be deleted.
	 */
	@Override
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr
				.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr
				.getBoolean(masterDataSet.getString("CANCELLED"));

		if ((!progress.equals("PG") && !progress.equals("CN")) || suspended
				|| cancelled) {
			return false;
		}

		return true;
	}

	/**
	 * Shows the suspended and cancelled markers and works out which of the seven workflow actions
	 * may run. With several rows selected, an action is enabled only if every selected row
	 * qualifies.
	 */
	@Override
	protected void showRowStatus() {
		// 相关标识
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr
				.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr
				.getBoolean(masterDataSet.getString("CANCELLED"));

		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean canConfirm = false;
		boolean canRedo = false;
		boolean canCheck = false;
		boolean canUncheck = false;
		boolean canSuspend = false;
		boolean canResume = false;
		boolean canAbolish = false;

		VariantHolder oh = new VariantHolder();

		// While the current row has unsaved edits, every workflow flag stays false, so no command
		// can run against stale data.
		if (!isModified()) {
			// The indices from listTable.getSelectedRows() are used directly as masterDataSet row
			// numbers, so the list table must show the dataset rows in the same order.
			if (this.listTable.getSelectedRowCount() > 1) {
				// The previous masterLoading value is saved and put back in finally, so nested
				// callers keep their own setting. While it is true and events are off, stepping
				// the cursor through rows does not set off the frame's row-change handling.
				boolean master = this.masterLoading;

				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);

				int masterRow = this.masterDataSet.getRow();

				try {
					int iRowList[] = this.listTable.getSelectedRows();
					canConfirm = true;
					canRedo = true;
					canCheck = true;
					canUncheck = true;
					canSuspend = true;
					canResume = true;
					canAbolish = true;

					// Each flag is ANDed across the rows. For example, selecting one "PG" row and
					// one "CN" row turns canConfirm off at the "CN" row and canRedo off at the
					// "PG" row, while canSuspend and canAbolish can stay on.
					for (int iRow : iRowList) {
						this.masterDataSet.goToRow(iRow);
						progress = this.masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(this.masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(this.masterDataSet
								.getString("CANCELLED"));

						// The privilege check comes last in each chain, so a flag that is already
						// false skips the remote validation for the remaining rows.
						canConfirm = canConfirm
								&& progress.equals("PG")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"MANUFACTURE_COSTING_SHEET_CONFIRM",
												Global.UNKNOWN_ID, oh);
						
						// Redo is checked against the same privilege code as confirm,
						// MANUFACTURE_COSTING_SHEET_CONFIRM; there is no separate redo privilege
						// code.
						canRedo = canRedo
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper
									.validate(
											null, 
											"MANUFACTURE_COSTING_SHEET_CONFIRM",
											Global.UNKNOWN_ID, oh);
						
						canCheck = canCheck
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"MANUFACTURE_COSTING_SHEET_CHECK",
												Global.UNKNOWN_ID, oh);
						
						canUncheck = canUncheck
								&& progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"MANUFACTURE_COSTING_SHEET_UNCHECK",
												Global.UNKNOWN_ID, oh);
						
						// Suspend looks at no progress code at all: any row that is not suspended
						// and not cancelled qualifies if the privilege holds.
						canSuspend = canSuspend
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"MANUFACTURE_COSTING_SHEET_SUSPEND",
												Global.UNKNOWN_ID, oh);
						
						canResume = canResume
								&& suspended
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"MANUFACTURE_COSTING_SHEET_RESUME",
												Global.UNKNOWN_ID, oh);
						
						// Abolish needs the same progress codes as deletion, "PG" or "CN",
						// together with both flags clear.
						canAbolish = canAbolish
								&& !suspended
								&& !cancelled
								&& (progress.equals("PG") || progress
										.equals("CN"))
								&& SysUserPaHelper
										.validate(
												null,
												"MANUFACTURE_COSTING_SHEET_ABOLISH",
												Global.UNKNOWN_ID, oh);
					}
				} finally {
					// Moves the cursor back to the row that was current before the loop and turns
					// events on again. This runs even if a privilege check throws, so the form
					// never stays on the last row visited.
					this.masterDataSet.goToRow(masterRow);
					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = master;
				}
			} else {
				// With one row or none selected, the same rules as the loop above are applied once
				// to the current row.
				canConfirm = progress.equals("PG") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"MANUFACTURE_COSTING_SHEET_CONFIRM",
								Global.UNKNOWN_ID, oh);
				canRedo = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"MANUFACTURE_COSTING_SHEET_CONFIRM",
								Global.UNKNOWN_ID, oh);
				canCheck = progress.equals("CN") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"MANUFACTURE_COSTING_SHEET_CHECK",
								Global.UNKNOWN_ID, oh);
				canUncheck = progress.equals("CK") && !suspended && !cancelled
						&& SysUserPaHelper.validate(null,
								"MANUFACTURE_COSTING_SHEET_UNCHECK",
								Global.UNKNOWN_ID, oh);
				canSuspend = !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"MANUFACTURE_COSTING_SHEET_SUSPEND",
								Global.UNKNOWN_ID, oh);
				canResume = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"MANUFACTURE_COSTING_SHEET_RESUME",
								Global.UNKNOWN_ID, oh);
				canAbolish = !suspended
						&& !cancelled
						&& (progress.equals("PG") || progress.equals("CN"))
						&& SysUserPaHelper.validate(null,
								"MANUFACTURE_COSTING_SHEET_ABOLISH",
								Global.UNKNOWN_ID, oh);
			}
		}

		// 设定可否操作
		this.confirmAction.setEnabled(!canConfirm);
		this.confirmAction.setEnabled(canConfirm);
		// Each action is set to the opposite state first and then to the computed one, as the
		// unnumbered line above does for confirmAction. AbstractAction fires its enabled property
		// event only when the value changes, so the pair always fires and controls bound to the
		// action read it again.
		this.redoAction.setEnabled(!canRedo);
		this.redoAction.setEnabled(canRedo);
		this.checkAction.setEnabled(!canCheck);
		this.checkAction.setEnabled(canCheck);
		this.uncheckAction.setEnabled(!canUncheck);
		this.uncheckAction.setEnabled(canUncheck);
		this.suspendAction.setEnabled(!canSuspend);
		this.suspendAction.setEnabled(canSuspend);
		this.resumeAction.setEnabled(!canResume);
		this.resumeAction.setEnabled(canResume);
		this.abolishAction.setEnabled(!canAbolish);
		this.abolishAction.setEnabled(canAbolish);
	}

	/**
	 * Presets the document date range of a new filter so that it ends today and covers defaultDays
	 * calendar days. Nothing is set while defaultDays is -1 or 0.
	 */
	@Override
	protected void initializeFilter(DataSet filter) {
		if (defaultDays > 0) {
			Calendar today = Calendar.getInstance();
			String dateTo = "DOC_DATE#TO_DATE";

			// Each bound is written only if the filter dataset actually has that column, so a
			// filter without one of the date bounds still works.
			if (filter.hasColumn(dateTo) != null) {
				filter.setDate(dateTo, new java.sql.Date(today
						.getTimeInMillis()));
			}

			String dateFrom = "DOC_DATE#FROM_DATE";

			if (filter.hasColumn(dateFrom) != null) {
				// The same Calendar is moved back by defaultDays − 1 days, so both ends count:
				// with defaultDays 7 and today the 10th, the range runs from the 4th to the 10th.
				today.add(Calendar.DATE, -(defaultDays - 1));
				filter.setDate(dateFrom, new java.sql.Date(today
						.getTimeInMillis()));
			}
		}
	}

	/**
	 * Registers the print of the current sheet under the "MCS" document type. A refusal is raised
	 * as a RuntimeException carrying the message from the holder, which stops the report.
	 */
	protected void prepareReport() {
		VariantHolder oh = new VariantHolder();
		if (!DocPrintHelper.register("MCS", this.masterDataSet
				.getBigDecimal("UNIT_ID"), this.masterDataSet
				.getString("MCS_NUM"), oh)) {
			throw new RuntimeException((String) oh.value);
		}
	}

	/**
	 * The "detailIndex" report property is 1-based while detailDataSets is 0-based, so a value of
	 * "1" selects detailDataSets.get(0). A missing or non-numeric property makes parseInt throw.
	 */
	protected Object buildReportDataSource(String id) {
		// 返回详细数据集
		return this.detailDataSets.get(Integer.parseInt(ReportBuilder
				.getProperty("MCS", id, "detailIndex")) - 1);
	}

	/**
	 * Rejects saving a sheet with an empty MFO_NUM or PROD_CLS_CODE. Each exception names the
	 * column and the field to focus, so the user is taken to the missing entry.
	 */
	@Override
	protected void validateMaster(ReadWriteRow master, ReadRow oldMaster)
			throws Exception {
		// 生产批次必填
		if (master.getString("MFO_NUM").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("MFO_NUM"), this.mfoNumField);
		}
		// 产品代码必填
		if (master.getString("PROD_CLS_CODE").length() == 0) {
			throw new ColumnRequiredException(master.getColumn("PROD_CLS_CODE"),this.prodClsCodeField);
		}
	}

	/**
	 * Only the cost-item detail set is checked. An empty MCA_ITEM or a null COST is refused, and
	 * the order of the checks decides which column is reported first.
	 */
	@Override
	protected void validateDetail(DataSet detail, ReadWriteRow detailRow,ReadRow oldDetailRow) throws Exception {
		if (detail == detailDataSet) {
			// 费用项目必填
			if (detailRow.getString("MCA_ITEM").length() == 0) {
				// Brings the detail tab to the front before throwing, so that the table the
				// exception points at is visible.
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn("MCA_ITEM"),this.detailTable);
			}
			// 费用必填
			if (detailRow.isNull("COST")) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(detailRow.getColumn("COST"), this.detailTable);
			}
		}
	}

	/**
	 * Runs one workflow command remotely, either on the current sheet or, with several list rows
	 * selected, on each of them in turn. Each returned record set is then loaded back into the row
	 * it came from, and the action bars are refreshed.
	 */
	private void runAction(final Action action) {
		// The selection and the current row are captured here on the calling thread, before the
		// worker starts, and the worker closure uses these captured values instead of reading them
		// again.
		final int iRowList[] = this.listTable.getSelectedRows();
		final long masterRow = this.masterDataSet.getInternalRow();
		// mcsRow is non-null exactly when more than one row is selected, and that test chooses the
		// batch path both in the worker and in the hook.
		final long mcsRow[] = iRowList.length > 1 ? new long[iRowList.length]
				: null;

		worker.setWorker(new WireWorker.Worker() {

			public Object work() throws Throwable {
				String operation = "";

				// The action instance is turned into a remote method name. Each name must match a
				// ManufactureCostingSheet method taking (Object, VariantHolder, VariantHolder) and
				// returning Boolean, or getMethod throws.
				if (action instanceof ConfirmAction) {
					operation = "confirm";
				} else if (action instanceof RedoAction) {
					operation = "redo";
				} else if (action instanceof CheckAction) {
					operation = "check";
				} else if (action instanceof UncheckAction) {
					operation = "uncheck";
				} else if (action instanceof SuspendAction) {
					operation = "suspend";
				} else if (action instanceof ResumeAction) {
					operation = "resume";
				} else if (action instanceof AbolishAction) {
					operation = "abolish";
				}

				Method method = ManufactureCostingSheet.class.getMethod(
						operation, new Class[] { Object.class,
								VariantHolder.class, VariantHolder.class });
				// A fresh remote stub is made on the default consumer's session for every run.
				ManufactureCostingSheet sv = (new RMIProxy(
						Consumer.getDefaultConsumer().getSession()))
						.newStub(ManufactureCostingSheet.class);
				VariantHolder eh = new VariantHolder();
				VariantHolder rh = new VariantHolder();

				// In the batch path, cursor moves are made with events off, in the same way as in
				// showRowStatus, and the original row and masterLoading flag are restored in
				// finally.
				if (mcsRow != null) {
					boolean master = ManufactureCostingSheetFrame.this.masterLoading;

					ManufactureCostingSheetFrame.this.masterLoading = true;
					ManufactureCostingSheetFrame.this.masterDataSet
							.enableDataSetEvents(false);

					Object result[] = new Object[mcsRow.length];

					try {
						for (int i = 0; i < mcsRow.length; ++i) {
							// buildKey() reads the key of whichever row is current, so the cursor
							// has to be on row i before the call. The internal row id is kept so
							// the hook can find the same row again with goToInternalRow.
							ManufactureCostingSheetFrame.this.masterDataSet
									.goToRow(iRowList[i]);
							mcsRow[i] = ManufactureCostingSheetFrame.this.masterDataSet
									.getInternalRow();
							// A new three-slot result array is set up for every call with only
							// slot 0 filled, so one sheet's result never carries over into the
							// next.
							TransientRecordSet trs[] = new TransientRecordSet[3];
							trs[0] = new TransientRecordSet();
							rh.value = trs;

							// A false reply stops the loop at that sheet with the server's message
							// from eh. Sheets earlier in the selection have already been sent to
							// the server by then.
							if (!((Boolean) method.invoke(sv,new Object[] {	ManufactureCostingSheetFrame.this.buildKey(),rh, eh })).booleanValue()) {
								throw new RemoteException((String) eh.value);
							}

							result[i] = rh.value;
						}

						return result;
					} finally {
						ManufactureCostingSheetFrame.this.masterDataSet
								.goToInternalRow(masterRow);
						ManufactureCostingSheetFrame.this.masterLoading = master;
						ManufactureCostingSheetFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}
				} else {
					// In the single-row path the current row's key is used as it is, and the
					// filled result array becomes the worker's result.
					TransientRecordSet trs[] = new TransientRecordSet[3];
					trs[0] = new TransientRecordSet();
					rh.value = trs;

					if (!((Boolean) method.invoke(sv,new Object[] {	ManufactureCostingSheetFrame.this.buildKey(),rh, eh })).booleanValue()) {
						throw new RemoteException((String) eh.value);
					}

					return rh.value;
				}
			}
		});
		// The hook receives the worker's result: an Object[] of per-row results in the batch path,
		// or a single result otherwise.
		worker.setHook(new WireWorker.Hook() {

			public void hook(Object result) {
				// The hook unregisters itself first, so it runs for this command only and is not
				// fired again by a later use of the shared worker.
				worker.setHook(null);

				if (mcsRow != null) {
					boolean master = ManufactureCostingSheetFrame.this.masterLoading;

					ManufactureCostingSheetFrame.this.masterLoading = true;
					ManufactureCostingSheetFrame.this.masterDataSet
							.enableDataSetEvents(false);

					try {
						for (int i = 0; i < mcsRow.length; ++i) {
							// Each result is loaded into the row whose internal id was recorded
							// during the remote loop, so result i always goes back to the sheet it
							// was produced for.
							ManufactureCostingSheetFrame.this.masterDataSet
									.goToInternalRow(mcsRow[i]);
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						ManufactureCostingSheetFrame.this.masterDataSet
								.goToInternalRow(masterRow);
						ManufactureCostingSheetFrame.this.masterLoading = master;
						ManufactureCostingSheetFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[]) result);
				}

				// Action states are recomputed after reloading, because the command has usually
				// changed PROGRESS or the flags.
				showStatus();
			}
		});
		worker.start();
	}

	/**
	 * Declares the master and detail columns with their models, pick lists and listeners, then
	 * builds the panels, tabs, footer labels and menu items. The layouts use GridBagLayouts whose
	 * 5-pixel columns and rows act as spacers between label and field pairs.
	 */
	private void initComponents() throws Exception {
		// ---------effectiveDataSet begin---------
		effectiveDataSet = new StorageDataSet();

		// ---------progressDataSet begin---------
		progressDataSet = new StorageDataSet();

		// ---------mcaItemDataSet begin---------
		mcaItemDataSet = new StorageDataSet();

		// ---------mtrlCostSrcDataSet begin---------
		mtrlCostSrcDataSet = new StorageDataSet();

		// ---------masterDataSet begin---------
		Column masterColumns[] = new Column[36];

		// masterColumns has 36 slots: 31 are filled by index below, and the remaining five
		// (cancelled, its description, remarks and the two sums) are built as separate locals and
		// stored at 31 to 35.
		masterColumns[0] = new Column();
		masterColumns[0].setModel("MCS.UNIT_ID");
		// Columns hidden with setVisible(0) still carry data; their values appear through
		// description columns, bound fields, or not at all.
		masterColumns[0].setVisible(0);

		masterColumns[1] = new Column();
		masterColumns[1].setModel("SYS_UNIT.UNIT_CODE");
		masterColumns[1].setVisible(0);

		masterColumns[2] = new Column();
		masterColumns[2].setModel("SYS_UNIT.UNIT_NAME");
		masterColumns[2].setVisible(0);

		masterColumns[3] = new Column();
		masterColumns[3].setModel("MCS.MCS_NUM");

		masterColumns[4] = new Column();
		masterColumns[4].setModel("MCS.DOC_DATE");

		masterColumns[5] = new Column();
		masterColumns[5].setModel("MCS.MFO_NUM");
		// The custom editor supplies the value from the order picker, and the change listener
		// checks any value, typed or picked, before the dataset accepts it.
		masterColumns[5].addColumnCustomEditListener(new MasterDataSetMfoNumColumnCustomEditListener());
		masterColumns[5].addColumnChangeListener(new MasterDataSetMfoNumColumnChangeListener());

		masterColumns[6] = new Column();
		masterColumns[6].setModel("MCS.PROD_CLS_ID");
		masterColumns[6].setVisible(0);

		masterColumns[7] = new Column();
		masterColumns[7].setModel("PROD_CLS.PROD_CLS_CODE");
		// The product-code column gets the same picker and validator pair as the order number;
		// this validator also fills PROD_CLS_ID and PROD_NAME.
		masterColumns[7].addColumnCustomEditListener(new MasterDataSetProdClsCodeColumnCustomEditListener());
		masterColumns[7].addColumnChangeListener(new MasterDataSetProdClsCodeColumnChangeListener());
		// The column is hidden from grids, yet prodClsCodeField below is still bound to it, so it
		// stays editable on the form.
		masterColumns[7].setVisible(0);

		masterColumns[8] = new Column();
		masterColumns[8].setModel("PROD_CLS.PROD_NAME");
		masterColumns[8].setEditable(false);

		masterColumns[9] = new Column();
		masterColumns[9].setModel("MCS.MTRL_COST_SRC");
		masterColumns[9].setVisible(0);

		masterColumns[10] = new Column();
		masterColumns[10].setModel("SYS_CODE_DESC.MTRL_COST_SRC_DESC");
		// The pick list finds the mtrlCostSrcDataSet row whose CODE equals this row's
		// MTRL_COST_SRC and shows its DESCRIPTION; choosing a description writes the matching code
		// back.
		masterColumns[10].setPickList(new PickListDescriptor(
				mtrlCostSrcDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "MTRL_COST_SRC" },
				"DESCRIPTION", true));

		masterColumns[11] = new Column();
		masterColumns[11].setModel("MCS.TTL_MTRL_COST");

		masterColumns[12] = new Column();
		masterColumns[12].setModel("MCS.TTL_PW_COST");

		masterColumns[13] = new Column();
		masterColumns[13].setModel("MCS.TTL_APP_COST");

		masterColumns[14] = new Column();
		masterColumns[14].setModel("MCS.TTL_QTY");

		masterColumns[15] = new Column();
		masterColumns[15].setModel("MCS.TTL_COST");

		masterColumns[16] = new Column();
		masterColumns[16].setModel("MCS.UNIT_COST");

		masterColumns[17] = new Column();
		masterColumns[17].setModel("MCS.OPR_ID");
		masterColumns[17].setVisible(0);

		masterColumns[18] = new Column();
		masterColumns[18].setModel("OPR.OPR_NUM");

		masterColumns[19] = new Column();
		masterColumns[19].setModel("OPR.OPR_NAME");

		masterColumns[20] = new Column();
		masterColumns[20].setModel("MCS.OP_TIME");

		masterColumns[21] = new Column();
		masterColumns[21].setModel("MCS.CHKR_ID");
		masterColumns[21].setVisible(0);

		masterColumns[22] = new Column();
		masterColumns[22].setModel("CHKR.CHKR_NUM");

		masterColumns[23] = new Column();
		masterColumns[23].setModel("CHKR.CHKR_NAME");

		masterColumns[24] = new Column();
		masterColumns[24].setModel("MCS.CHK_TIME");

		masterColumns[25] = new Column();
		masterColumns[25].setModel("MCS.EFFECTIVE");
		masterColumns[25].setVisible(0);

		masterColumns[26] = new Column();
		masterColumns[26].setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// EFFECTIVE, SUSPENDED and CANCELLED all look up their text in effectiveDataSet, which
		// holds the BOOLEAN codes.
		masterColumns[26].setPickList(new PickListDescriptor(
				effectiveDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" },
				"DESCRIPTION", true));

		masterColumns[27] = new Column();
		masterColumns[27].setModel("MCS.PROGRESS");
		masterColumns[27].setVisible(0);

		masterColumns[28] = new Column();
		masterColumns[28].setModel("SYS_CODE_DESC.PROGRESS_DESC");
		masterColumns[28].setPickList(new PickListDescriptor(
				progressDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" },
				"DESCRIPTION", true));

		masterColumns[29] = new Column();
		masterColumns[29].setModel("MCS.SUSPENDED");
		masterColumns[29].setVisible(0);

		masterColumns[30] = new Column();
		masterColumns[30].setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		masterColumns[30].setPickList(new PickListDescriptor(
				effectiveDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" },
				"DESCRIPTION", true));

		Column cancelledColumn = new Column();
		cancelledColumn.setModel("MCS.CANCELLED");
		cancelledColumn.setVisible(0);

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(
				effectiveDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" },
				"DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();
		remarksColumn.setModel("MCS.REMARKS");

		// The two sum columns reuse the models of TTL_QTY and TTL_COST under new names and add up
		// those columns over the whole master dataset, since no grouping columns are given. The
		// footer labels display these totals.
		Column ttlQtySumColumn = new Column();
		ttlQtySumColumn.setModel("MCS.TTL_QTY");
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);

		Column ttlCostSumColumn = new Column();
		ttlCostSumColumn.setModel("MCS.TTL_COST");
		ttlCostSumColumn.setColumnName("TTL_COST_SUM");
		ttlCostSumColumn.setAgg(new AggDescriptor(null, "TTL_COST", new SumAggOperator()));
		ttlCostSumColumn.setCalcType(2);

		masterColumns[31] = cancelledColumn;
		masterColumns[32] = cancelledDescColumn;
		masterColumns[33] = remarksColumn;
		masterColumns[34] = ttlQtySumColumn;
		masterColumns[35] = ttlCostSumColumn;
		
		// Columns must be set before open(), because the dataset takes its structure from them
		// when it is opened.
		masterDataSet.setColumns(masterColumns);
		masterDataSet.open();

		// ---------detailDataSet begin---------
		Column detailColumnS[] = new Column[4];

		detailColumnS[0] = new Column();
		detailColumnS[0].setModel("MCS_APP.MCA_ITEM");
		detailColumnS[0].setVisible(0);

		detailColumnS[1] = new Column();
		detailColumnS[1].setModel("SYS_CODE_DESC.MCA_ITEM_DESC");
		// Works like the master pick lists: the code is kept in MCA_ITEM and the description comes
		// from mcaItemDataSet, filled by prepared().
		detailColumnS[1].setPickList(new PickListDescriptor(
				mcaItemDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "MCA_ITEM" },
				"DESCRIPTION", true));

		detailColumnS[2] = new Column();
		detailColumnS[2].setModel("MCS_APP.COST");

		detailColumnS[3] = new Column();
		detailColumnS[3].setModel("MCS_APP.REMARKS");

		// The detail set has four columns: the hidden item code, its description, COST and
		// REMARKS. MCA_ITEM is also the detail key set in prepareData.
		detailDataSet.setColumns(detailColumnS);
		detailDataSet.open();

		// ---------uses dataModel---------
		this.setTitle(DataModel.getDefault().getCaption("MCS"));

		// ---------GUIs begin---------
		// ---------detailSummaryExtendedPanel begin---------
		GridBagLayout gbl = null;

		gbl = new GridBagLayout();

		// Of 13 columns, the 5-pixel ones at 0, 3, 6, 9 and 12 are spacers and the columns between
		// them hold label and field pairs. Only summaryPanel is placed, at column 8.
		int colWidths[] = new int[13];
		colWidths[0] = 5;
		colWidths[3] = 5;
		colWidths[6] = 5;
		colWidths[9] = 5;
		colWidths[12] = 5;
		gbl.columnWidths = colWidths;

		// Rows 0 and 2 are 5-pixel margins around the single content row 1.
		int rowHeights[] = new int[3];
		rowHeights[0] = 5;
		rowHeights[2] = 5;
		gbl.rowHeights = rowHeights;

		detailSummaryExtendedPanel.setLayout(gbl);

		// ---------formFooterPanel begin ---------
		formFooterPanel.setLayout(new BorderLayout());

		
		// -----------------masterPanel begin-----------------
		gbl = new GridBagLayout();

		// Grid for the master panel: columns 0, 3, 6 and 9 are gaps, giving label and field pairs
		// at 1/2, 4/5 and 7/8. Rows 1, 3 and 5 are gaps after content rows 0, 2 and 4.
		colWidths = new int[10];
		colWidths[0] = 5;
		colWidths[3] = 5;
		colWidths[6] = 5;
		colWidths[9] = 5;
		gbl.columnWidths = colWidths;

		rowHeights = new int[6];
		rowHeights[1] = 5;
		rowHeights[3] = 5;
		rowHeights[5] = 5;
		gbl.rowHeights = rowHeights;

		masterPanel.setLayout(gbl);

		// listTablePane
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));

		// detailTablePane
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25,
				detailTable.getRowHeight() * 13));

		// ---------mcsNumLabel begin---------
		mcsNumLabel = new JLabel();

		mcsNumLabel.setText(DataModel.getDefault().getLabel("MCS.MCS_NUM"));
		// Labels sit in the odd columns with weight 0 and fields in the next column with weight 1,
		// so extra width goes to the fields.
		masterPanel.add(mcsNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------mcsNumField begin---------
		mcsNumField = new JdbTextField();

		mcsNumField.setDataSet(masterDataSet);
		// The sheet number field starts out read-only.
		mcsNumField.setEditable(false);
		mcsNumField.setColumnName("MCS_NUM");
		mcsNumField.setColumns(8);
		masterPanel.add(mcsNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------docDateLabel begin---------
		docDateLabel = new JLabel();

		docDateLabel.setText(DataModel.getDefault().getLabel("MCS.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------docDateField begin---------
		docDateField = new JdbTextField();

		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------mfoNumLabel begin---------
		mfoNumLabel = new JLabel();

		// The label for the order number is coloured like the product-code and material-source
		// labels, and it also works as the hyperlink turned on in the constructor.
		mfoNumLabel.setForeground(SystemColor.activeCaption);
		mfoNumLabel.setText(DataModel.getDefault().getLabel("MCS.MFO_NUM"));
		masterPanel.add(mfoNumLabel, new GridBagConstraints(7, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------mfoNumPanel begin---------
		mfoNumPanel = new JPanel();

		mfoNumPanel.setLayout(new BorderLayout());
		masterPanel.add(mfoNumPanel, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------mfoNumField begin---------
		mfoNumField = new JdbTextField();

		mfoNumField.setColumns(8);
		mfoNumField.setDataSet(masterDataSet);
		mfoNumField.setColumnName("MFO_NUM");
		// A double-click on the field opens the linked manufacturing order; see
		// MfoNumFieldMouseListener.
		mfoNumField.addMouseListener(new MfoNumFieldMouseListener());
		mfoNumPanel.add(mfoNumField);

		// ---------mfoFindButton begin---------
		mfoFindButton = new JdbButton();

		// The find button is bound to the same MFO_NUM column as the text field beside it.
		mfoFindButton.setDataSet(masterDataSet);
		mfoFindButton.setColumnName("MFO_NUM");
		mfoFindButton.setMargin(new Insets(0, 0, 0, 0));
		mfoFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		mfoNumPanel.add(mfoFindButton, BorderLayout.EAST);

		// ---------prodClsCodeLabel begin---------
		prodClsCodeLabel = new JLabel();

		prodClsCodeLabel.setForeground(SystemColor.activeCaption);
		prodClsCodeLabel.setText(DataModel.getDefault().getLabel(
				"PROD_CLS.PROD_CLS_CODE"));
		masterPanel.add(prodClsCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------prodClsPanel begin---------
		prodClsPanel = new JPanel();

		prodClsPanel.setLayout(new BorderLayout());
		masterPanel.add(prodClsPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------prodClsCodeField begin---------
		prodClsCodeField = new JdbTextField();

		prodClsCodeField.setDataSet(masterDataSet);
		prodClsCodeField.setColumnName("PROD_CLS_CODE");
		prodClsCodeField.setColumns(8);
		prodClsPanel.add(prodClsCodeField);

		// ---------prodClsFindButton begin---------
		prodClsFindButton = new JdbButton();

		prodClsFindButton.setDataSet(masterDataSet);
		prodClsFindButton.setColumnName("PROD_CLS_CODE");
		prodClsFindButton.setMargin(new Insets(0, 0, 0, 0));
		prodClsFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		prodClsPanel.add(prodClsFindButton, BorderLayout.EAST);

		// ---------prodNameLabel begin---------
		prodNameLabel = new JLabel();

		prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
		masterPanel.add(prodNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------prodNameField begin---------
		prodNameField = new JdbTextField();

		prodNameField.setDataSet(masterDataSet);
		prodNameField.setColumnName("PROD_NAME");
		prodNameField.setEditable(false);
		// The product name field spans four grid columns, 5 to 8, so it fills the rest of the row.
		masterPanel.add(prodNameField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------mtrlCostSrcLabel begin---------
		mtrlCostSrcLabel = new JLabel();

		mtrlCostSrcLabel.setForeground(SystemColor.activeCaption);
		mtrlCostSrcLabel.setText(DataModel.getDefault().getLabel("MCS.MTRL_COST_SRC"));
		masterPanel.add(mtrlCostSrcLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------mtrlCostSrcCombo begin---------
		mtrlCostSrcCombo = new JdbComboBox();

		mtrlCostSrcCombo.setDataSet(masterDataSet);
		// The combo is bound to the description column, so it shows and picks descriptions; the
		// pick list on that column keeps MTRL_COST_SRC in step.
		mtrlCostSrcCombo.setColumnName("MTRL_COST_SRC_DESC");
		mtrlCostSrcCombo.setPrototypeDisplayValue("");
		masterPanel.add(mtrlCostSrcCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------basicInfoPanel begin---------
		basicInfoPanel = new JPanel();

		gbl = new GridBagLayout();

		// The basic-info tab has the same ten-column pattern, with content rows 1, 3 and 5 between
		// 5-pixel gaps at rows 0, 2, 4 and 6.
		colWidths = new int[10];
		colWidths[0] = 5;
		colWidths[3] = 5;
		colWidths[6] = 5;
		colWidths[9] = 5;
		gbl.columnWidths = colWidths;

		rowHeights = new int[7];
		rowHeights[0] = 5;
		rowHeights[2] = 5;
		rowHeights[4] = 5;
		rowHeights[6] = 5;
		gbl.rowHeights = rowHeights;

		basicInfoPanel.setLayout(gbl);
		// The tab is added to the base frame's detailPane, where validateDetail switches between
		// tabs.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

		// ---------ttlMtrlCostLabel begin---------
		ttlMtrlCostLabel = new JLabel();

		ttlMtrlCostLabel.setText(DataModel.getDefault().getLabel("MCS.TTL_MTRL_COST"));
		basicInfoPanel.add(ttlMtrlCostLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlMtrlCostField begin---------
		ttlMtrlCostField = new JdbTextField();

		ttlMtrlCostField.setDataSet(masterDataSet);
		ttlMtrlCostField.setColumnName("TTL_MTRL_COST");
		ttlMtrlCostField.setEditable(false);
		ttlMtrlCostField.setColumns(8);
		basicInfoPanel.add(ttlMtrlCostField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlPwCostLabel begin---------
		ttlPwCostLabel = new JLabel();

		ttlPwCostLabel.setText(DataModel.getDefault().getLabel("MCS.TTL_PW_COST"));
		basicInfoPanel.add(ttlPwCostLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlPwCostField begin---------
		ttlPwCostField = new JdbTextField();

		ttlPwCostField.setDataSet(masterDataSet);
		ttlPwCostField.setColumnName("TTL_PW_COST");
		ttlPwCostField.setEditable(false);
		ttlPwCostField.setColumns(8);
		basicInfoPanel.add(ttlPwCostField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlAppCostLabel begin---------
		ttlAppCostLabel = new JLabel();

		ttlAppCostLabel.setText(DataModel.getDefault().getLabel("MCS.TTL_APP_COST"));
		basicInfoPanel.add(ttlAppCostLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlAppCostField begin---------
		ttlAppCostField = new JdbTextField();

		ttlAppCostField.setDataSet(masterDataSet);
		ttlAppCostField.setColumnName("TTL_APP_COST");
		ttlAppCostField.setEditable(false);
		ttlAppCostField.setColumns(8);
		basicInfoPanel.add(ttlAppCostField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlQtyLabel begin---------
		ttlQtyLabel = new JLabel();

		ttlQtyLabel.setText(DataModel.getDefault().getLabel("MCS.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlQtyField begin---------
		ttlQtyField = new JdbTextField();

		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setEditable(false);
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlCostLabel begin---------
		ttlCostLabel = new JLabel();

		ttlCostLabel.setText(DataModel.getDefault().getLabel("MCS.TTL_COST"));
		basicInfoPanel.add(ttlCostLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------ttlCostField begin---------
		ttlCostField = new JdbTextField();

		ttlCostField.setDataSet(masterDataSet);
		ttlCostField.setColumnName("TTL_COST");
		ttlCostField.setEditable(false);
		basicInfoPanel.add(ttlCostField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------unitCostLabel begin---------
		unitCostLabel = new JLabel();

		unitCostLabel.setText(DataModel.getDefault().getLabel("MCS.UNIT_COST"));
		basicInfoPanel.add(unitCostLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------unitCostField begin---------
		unitCostField = new JdbTextField();

		unitCostField.setDataSet(masterDataSet);
		unitCostField.setColumnName("UNIT_COST");
		unitCostField.setEditable(false);
		basicInfoPanel.add(unitCostField, new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------opTimeLabel begin---------
		opTimeLabel = new JLabel();

		opTimeLabel.setText(DataModel.getDefault().getLabel("MCS.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------opTimeField begin---------
		opTimeField = new JdbTextField();

		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		opTimeField.setColumns(8);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------chkTimeLabel begin---------
		chkTimeLabel = new JLabel();

		chkTimeLabel.setText(DataModel.getDefault().getLabel("MCS.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------chkTimeField begin---------
		chkTimeField = new JdbTextField();

		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setColumns(8);
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ---------fillerPanel begin---------
		fillerPanel = new JPanel();

		// The filler spans all ten columns with vertical weight 1, so it takes up the spare height
		// and keeps the rows above at the top.
		basicInfoPanel.add(fillerPanel, new GridBagConstraints(0, 6, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// ---------remarksPanel begin---------
		remarksPanel = new JPanel();

		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("MCS.REMARKS"), null, remarksPanel, null);

		// ---------remarksScrollPane begin---------
		remarksScrollPane = new JScrollPane();

		remarksPanel.add(remarksScrollPane, BorderLayout.CENTER);

		// ---------remarksArea begin---------
		remarksArea = new JdbTextArea();

		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);

		// -----------menuItems begin--------------
		confirmMenuItem = new JMenuItem();

		// setAction replaces the item's text with the action's own name, so this text is
		// overwritten; both come from the same caption key.
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(this.confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();

		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(this.redoAction);
		extOpMenu.add(redoMenuItem);

		extOpMenu.addSeparator();

		checkMenuItem = new JMenuItem();

		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(this.checkAction);
		extOpMenu.add(checkMenuItem);

		uncheckMenuItem = new JMenuItem();

		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(this.uncheckAction);
		extOpMenu.add(uncheckMenuItem);

		extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();

		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(this.suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();

		// Here setText follows setAction, so this caption is the one that stays. The result
		// matches the other items, since the keys are the same.
		resumeMenuItem.setAction(this.resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);

		extOpMenu.addSeparator();

		abolishMenuItem = new JMenuItem();

		abolishMenuItem.setAction(this.abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);

		// ---------footerWestPanel begin---------
		footerWestPanel = new JPanel();

		formFooterPanel.add(footerWestPanel, BorderLayout.WEST);

		// ---------progressDescLabel begin---------
		progressDescLabel = new JdbLabel();

		footerWestPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");

		// ---------suspendedLabel begin---------
		suspendedLabel = new JLabel();

		// The red suspended and cancelled markers sit beside the progress description; prepared()
		// hides them and showRowStatus toggles them.
		suspendedLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		// ---------cancelledLabel begin---------
		cancelledLabel = new JLabel();

		cancelledLabel.setForeground(SystemColor.RED);
		footerWestPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		// ---------footerEastPanel begin---------
		footerEastPanel = new JPanel();
		gbl = new GridBagLayout();

		// In the footer grid, columns 0, 3, 5, 8 and 10 are gaps; the operator's label, number and
		// name go in 1, 2 and 4, and the checker's in 6, 7 and 9.
		colWidths = new int[11];
		colWidths[0] = 5;
		colWidths[3] = 5;
		colWidths[5] = 5;
		colWidths[8] = 5;
		colWidths[10] = 5;
		gbl.columnWidths = colWidths;

		rowHeights = new int[3];
		rowHeights[0] = 5;
		rowHeights[2] = 5;
		gbl.rowHeights = rowHeights;

		footerEastPanel.setLayout(gbl);
		formFooterPanel.add(footerEastPanel, BorderLayout.EAST);

		// ---------oprLabel begin---------
		oprLabel = new JLabel();

		footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		// ---------oprNumLabel begin---------
		oprNumLabel = new JdbLabel();

		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------oprNameLabel begin---------
		oprNameLabel = new JdbLabel();

		footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		// ---------chkrLabel begin---------
		chkrLabel = new JLabel();

		footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		// ---------chkrNumLabel begin---------
		JdbLabel chkrNumLabel = new JdbLabel();

		// The checker number label is a local, unlike its neighbours; once added to the panel it
		// needs no field.
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------chkrNameLabel begin---------
		chkrNameLabel = new JdbLabel();

		footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		
		// ---------summaryPanel begin---------
		summaryPanel = new JPanel();

		detailSummaryExtendedPanel.add(summaryPanel, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// ---------footerExtendedPanel begin---------
		gbl = new GridBagLayout();

		// In the footer sum grid, columns 0, 3 and 6 are gaps. The quantity pair sits at 1/2, the
		// cost pair at 4/5, and the filler at 6 takes the extra width.
		colWidths = new int[7];
		colWidths[0] = 5;
		colWidths[3] = 5;
		colWidths[6] = 5;
		gbl.columnWidths = colWidths;

		footerExtendedPanel.setLayout(gbl);
		
		// ---------footerTtlQtyLabel begin---------
		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("MCS.TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// ---------ttlQtySumLabel begin---------
		ttlQtySumLabel = new JdbLabel();
		// Shows "0" until the bound sum column supplies a value.
		ttlQtySumLabel.setText("0");
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// ---------footerTtlCostLabel begin---------
		footerTtlCostLabel = new JLabel();
		footerTtlCostLabel.setText(DataModel.getDefault().getLabel("MCS.TTL_COST"));
		footerExtendedPanel.add(footerTtlCostLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// ---------ttlCostSumLabel begin---------
		ttlCostSumLabel = new JdbLabel();
		ttlCostSumLabel.setText("0");
		ttlCostSumLabel.setDataSet(masterDataSet);
		ttlCostSumLabel.setColumnName("TTL_COST_SUM");
		footerExtendedPanel.add(ttlCostSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// ---------footerFillerPanel begin---------
		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Exactly one instance of each action exists. runAction identifies the command from its class,
	 * and showRowStatus and showStatus enable and disable these same objects.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Order record from the last pick or lookup. The MFO_NUM change listener skips the server call
	 * when the new value equals this record's MFO_NUM, and clears the record when validation
	 * fails.
	 */
	private Record mfoRecord = null;
	/**
	 * Product record from the last pick or lookup; the code validator copies its ID and name into
	 * the row and then sets it back to null.
	 */
	private Record prodClsRecord = null;
	private JdbLabel chkrNameLabel;
	private JdbLabel oprNumLabel;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JPanel basicInfoPanel;
	private JPanel fillerPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JPanel remarksPanel;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JPanel footerEastPanel;
	private JPanel footerWestPanel;
	private JdbLabel progressDescLabel;
	private JLabel cancelledLabel;
	private JLabel suspendedLabel;
	private JLabel chkrLabel;
	private JdbLabel oprNameLabel;
	private JLabel oprLabel;
	private JPanel summaryPanel;
	private JdbTextField mcsNumField;
	private JLabel mcsNumLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JLabel mfoNumLabel;
	private JPanel mfoNumPanel;
	private JdbTextField mfoNumField;
	private JdbButton mfoFindButton;
	private JLabel prodClsCodeLabel;
	private JPanel prodClsPanel;
	private JdbTextField prodClsCodeField;
	private JdbButton prodClsFindButton;
	private JLabel prodNameLabel;
	private JdbTextField prodNameField;
	private JLabel mtrlCostSrcLabel;
	private JdbComboBox mtrlCostSrcCombo;
	private JLabel ttlMtrlCostLabel;
	private JdbTextField ttlMtrlCostField;
	private JLabel ttlPwCostLabel;
	private JdbTextField ttlPwCostField;
	private JLabel ttlAppCostLabel;
	private JdbTextField ttlAppCostField;
	private JLabel ttlQtyLabel;
	private JdbTextField ttlQtyField;
	private JLabel ttlCostLabel;
	private JdbTextField ttlCostField;
	private JLabel unitCostLabel;
	private JdbTextField unitCostField;
	private JLabel footerTtlCostLabel;
	private JdbLabel ttlCostSumLabel;
	private JdbLabel ttlQtySumLabel;
	private JLabel footerTtlQtyLabel;
	private JPanel footerFillerPanel;
	

	/**
	 * Loaded from the BOOLEAN code table and shared by three pick lists: effective, suspended and
	 * cancelled.
	 */
	private StorageDataSet effectiveDataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet mcaItemDataSet;
	private StorageDataSet mtrlCostSrcDataSet;
	/**
	 * Length in days of the default document date filter; -1 is kept when the parameter cannot be
	 * read, and initializeFilter then presets nothing.
	 */
	private int defaultDays = -1;

	/**
	 * The constructor takes the caption for its name, and the click is handed to runAction with
	 * the frame's single confirmAction instance.
	 */
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

	/**
	 * Same pattern as ConfirmAction; runAction maps this class to the remote "redo" method.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	/**
	 * Same pattern; mapped to the remote "check" method.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	/**
	 * Same pattern; mapped to the remote "uncheck" method.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}
	}

	/**
	 * Same pattern; mapped to the remote "suspend" method.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}
	}

	/**
	 * Same pattern; mapped to the remote "resume" method.
	 */
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	/**
	 * The only workflow action that asks the user first, because abolishing is a final step for
	 * the sheet.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// 0: yes/no buttons, 3: question message; 0 is the "yes" answer
			if (JOptionPane.showConfirmDialog(ManufactureCostingSheetFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("MCS")),
					ManufactureCostingSheetFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				// Any answer other than yes, including closing the dialog, ends the action without
				// contacting the server.
				return;
			}

			runAction(abolishAction);
		}
	}

	/**
	 * Fills the unit identity of each new master row from the session environment, so UNIT_ID,
	 * which is part of the key, is set before the user types anything.
	 */
	private class MasterDataSetEditListener extends EditAdapter {

		public void inserted(DataSet ds) {
			ds.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			ds.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_CODE"));
			ds.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Opens the manufacturing order picker with a condition tree, so only orders meeting the same
	 * status rules as the validator are offered.
	 */
	private class MasterDataSetMfoNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			Variant value = null;
			RecordSet rs = null;
			// All four leaves hang under one AND node, so an order is listed only if PROGRESS is
			// "CL", EFFECTIVE is "T", and SUSPENDED and CANCELLED are both "F".
			ConditionTree t = new ConditionTree();

			t.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
					RecordFieldFormat.STRING, "=");
			progressNode.setString("CL");
			t.addChildLast(t.getRoot(), progressNode);

			ConditionLeafNode effectiveNode = new ConditionLeafNode("EFFECTIVE",
					RecordFieldFormat.STRING, "=");
			effectiveNode.setString("T");
			t.addChildLast(t.getRoot(), effectiveNode);

			ConditionLeafNode suspendedNode = new ConditionLeafNode("SUSPENDED",
					RecordFieldFormat.STRING, "=");
			suspendedNode.setString("F");
			t.addChildLast(t.getRoot(), suspendedNode);

			ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED",
					RecordFieldFormat.STRING, "=");
			cancelledNode.setString("F");
			t.addChildLast(t.getRoot(), cancelledNode);
			
			
			// Single selection. On a pick, the first record is cached in mfoRecord, so the change
			// listener that follows can accept the returned MFO_NUM without asking the server.
			if ((rs = new ManufactureOrderFrame().select(
					ManufactureCostingSheetFrame.this, t, false)) != null) {
				ManufactureCostingSheetFrame.this.mfoRecord = rs.getRecord(0);
				value = new Variant(Variant.STRING);
				value.setString(ManufactureCostingSheetFrame.this.mfoRecord
						.getField("MFO_NUM").getString());
			}

			// Returns null when the picker yields nothing, and a string Variant with the chosen
			// MFO_NUM otherwise.
			return value;
		}
	}

	/**
	 * Checks every new MFO_NUM before the dataset stores it: empty becomes null, a value matching
	 * the cached record passes as it is, and anything else is fetched by key and checked against
	 * the order's status.
	 */
	private class MasterDataSetMfoNumColumnChangeListener extends
			ColumnChangeAdapter{

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Blank input becomes a null value rather than an empty string, so validateMaster's
			// required check later catches it.
			if (value.getString().length() == 0) {
				value.setNull(1);
			} else if (ManufactureCostingSheetFrame.this.mfoRecord == null
					|| !ManufactureCostingSheetFrame.this.mfoRecord.getField(
							"MFO_NUM").getString().equals(value.getString())) {
				// Reached only when nothing is cached or the cached order has a different number;
				// this is the path typed input takes.
				ManufactureOrder mos = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(ManufactureOrder.class);
				VariantHolder rsh = new VariantHolder();
				TransientRecordSet trs[] = new TransientRecordSet[2];
				trs[0] = new TransientRecordSet();
				rsh.value = trs;
				VariantHolder eh = new VariantHolder();
				
				try {
					// The order is fetched with the key (UNIT_ID, MFO_NUM), so an order of the
					// same number under another unit is not found.
					BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
					String mfoNum = value.getString();
					
					// When get returns false, the server message is thrown and the edit is refused.
					if(mos.get(
						new Object[]{ unitId, mfoNum },
						rsh,eh)){
						// The fetched record is cached before it is checked, so when the checks
						// pass it serves any later edit that brings back the same number.
						ManufactureCostingSheetFrame.this.mfoRecord = ((RecordSet[])rsh.value)[0].getRecord(0);
						
						if(ManufactureCostingSheetFrame.this.mfoRecord.getField("MF_ENABLED").getString().equals("F")||
								ManufactureCostingSheetFrame.this.mfoRecord.getField("EFFECTIVE").getString().equals("F")||
								ManufactureCostingSheetFrame.this.mfoRecord.getField("SUSPENDED").getString().equals("T")||
								ManufactureCostingSheetFrame.this.mfoRecord.getField("CANCELLED").getString().equals("T")||
								// only a closed order is costed, as its picker offers
								(!ManufactureCostingSheetFrame.this.mfoRecord.getField("PROGRESS").getString().equals("CL"))){
	
							// An order that is disabled, not effective, suspended, cancelled or
							// not yet at "CL" is refused with the sheet caption and the number
							// entered.
							throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"), 
									DataModel.getDefault().getCaption("MCS"),
									value.getString()));
						}
						
					} else {
						throw new Exception((String) eh.value);
					}
				} catch (Exception e) {
					// Any failure clears the cache and is rethrown as a DataAwareException that
					// points at mfoNumField, so the user is returned to that field with the
					// message.
					ManufactureCostingSheetFrame.this.mfoRecord = null;
					throw new DataAwareException(1004, e.getMessage(), column, ManufactureCostingSheetFrame.this.mfoNumField);
				}
			}
		}
	}

	/**
	 * Opens the product class selection dialog. The chosen record is cached so that its validator
	 * can fill the row without a second lookup.
	 */
	private class MasterDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			Variant value = null;
			RecordSet rs = null;

			// On a pick the first record is cached and its PROD_CLS_CODE returned; otherwise null
			// is returned.
			if ((rs = ProductClassSelectDialog.select(
					ManufactureCostingSheetFrame.this, null, false, false)) != null) {
				ManufactureCostingSheetFrame.this.prodClsRecord = rs
						.getRecord(0);
				value = new Variant(Variant.STRING);
				value.setString(ManufactureCostingSheetFrame.this.prodClsRecord
						.getField("PROD_CLS_CODE").getString());
			}

			return value;
		}
	}

	/**
	 * Resolves a product code to its class and copies PROD_CLS_ID and PROD_NAME into the row.
	 * Clearing the code clears both of those columns.
	 */
	private class MasterDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String prodClsCode = value.getString();

			// An empty code sets both dependent columns to assigned null, so they do not keep the
			// previous product's ID and name.
			if (prodClsCode.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				// A typed code, or one that differs from the cached pick, is looked up through
				// ProductClassHelper; a false result throws the helper's message and the edit is
				// refused.
				if (ManufactureCostingSheetFrame.this.prodClsRecord == null
						|| !ManufactureCostingSheetFrame.this.prodClsRecord
								.getField("PROD_CLS_CODE").getString().equals(
										prodClsCode)) {
					VariantHolder rsh = new VariantHolder();
					TransientRecordSet trs[] = new TransientRecordSet[2];
					trs[0] = new TransientRecordSet();
					rsh.value = trs;
					VariantHolder eh = new VariantHolder();

					if (!ProductClassHelper.get(prodClsCode, true,
							ManufactureCostingSheetFrame.this, rsh, eh)) {
						throw new Exception((String) eh.value);
					}

					ManufactureCostingSheetFrame.this.prodClsRecord = ((RecordSet[]) rsh.value)[0]
							.getRecord(0);
					// The value is replaced with PROD_CLS_CODE exactly as the looked-up record
					// holds it.
					value.setString(ManufactureCostingSheetFrame.this.prodClsRecord
							.getField("PROD_CLS_CODE").getString());
				}

				// The ID and name always come from the record that has just been resolved, whether
				// it came from the dialog or from the lookup.
				dataSet.setBigDecimal("PROD_CLS_ID",
						ManufactureCostingSheetFrame.this.prodClsRecord
								.getField("PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME",
						ManufactureCostingSheetFrame.this.prodClsRecord
								.getField("PROD_NAME").getString());
				// The cache is dropped after each use, so the next edit of this column does a
				// fresh lookup unless the dialog has just supplied a record.
				ManufactureCostingSheetFrame.this.prodClsRecord = null;
			}
		}
	}

	/**
	 * Opens the linked manufacturing order when the order-number field is double-clicked.
	 */
	private class MfoNumFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// 如果双击事件，则把该制造令号打开
			if (e.getClickCount() >= 2) {
				// Nothing happens when the master dataset has no rows or MFO_NUM is blank.
				if (masterDataSet.getRowCount() > 0) {
					if (!masterDataSet.getBigDecimal("UNIT_ID").toString().equals("")
							&& !masterDataSet.getString("MFO_NUM").equals("")) {
						Object ids[];

						// The order is opened with the same (UNIT_ID, MFO_NUM) key that the
						// validator uses to fetch it.
						ids = new Object[] {
								masterDataSet.getBigDecimal("UNIT_ID"),
								masterDataSet.getString("MFO_NUM") };
							// DocHelper opens the "MFO" document by this key, with the costing
							// sheet frame as its parent.
							DocHelper.showByKey(ManufactureCostingSheetFrame.this,
									"MFO", ids);
					}
				}
			}
		}
	}
}
