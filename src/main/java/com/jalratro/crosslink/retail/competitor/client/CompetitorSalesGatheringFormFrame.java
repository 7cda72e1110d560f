/*
 * Edits competitor sales gathering forms in a master-detail frame. Each master row holds a shop, a
 * form number, a type code with a date range, totals and a progress code, and each detail row
 * holds one competitor's gathered and sell values. Entering a shop number looks the shop up over
 * RMI and rebuilds the detail from that shop's competitor list. The confirm, redo, submit and
 * abolish menu actions all go through runAction, which calls the matching server method by name
 * for the current row or each selected row and then reloads those rows. showRowStatus enables
 * those actions from each row's progress code, cancelled flag and user privileges.
 */
package com.jalratro.crosslink.retail.competitor.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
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
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.competitor.intf.CompetitorSalesGatheringForm;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Uses inherited state from MasterDetailFrame: masterDataSet, detailDataSet, listTable, worker and
 * masterLoading. masterLoading is set true around cursor moves so that listeners such as
 * csgPropItemListener ignore them.
 */
public class CompetitorSalesGatheringFormFrame extends MasterDetailFrame {
	/**
	 * Code table for CSG_PROP, filled in prepared; the CSG_PROP_DESC pick list maps its CODE to
	 * CSG_PROP and shows DESCRIPTION.
	 */
	private StorageDataSet propDataSet;

	/**
	 * One BOOLEAN code table backs two pick lists, EFFECTIVE_DESC and CANCELLED_DESC.
	 */
	private StorageDataSet booleanDataSet;

	/**
	 * CSG_PROG codes behind PROGRESS_DESC, which the footer's progressLabel displays for the
	 * current row.
	 */
	private StorageDataSet progressDataSet;

	private JPanel westPanel;

	private JdbLabel progressLabel;

	/**
	 * Shown only for a cancelled current row; prepared hides it and showRowStatus sets its
	 * visibility row by row.
	 */
	private JLabel cancelledLabel;

	private JLabel shopNumLabel;

	private JdbTextField shopNumField;

	private JPanel shopNumPanel;

	private JdbButton shopFindButton;

	private JdbTextField csgNumField;

	private JLabel csgNumLabel;

	private JLabel csgPropLabel;

	private JdbComboBox csgPropComboBox;

	private JdbDatePicker fromDatePicker;

	private JLabel fromDateLabel;

	private JdbDatePicker toDatePicker;

	private JLabel toDateLabel;

	private JLabel totalGatherValLabel;

	private JdbTextField totalGatherValField;

	private JLabel totalSellValLabel;

	private JdbTextField totalSellValField;

	private JdbTextField shopNameField;

	private JLabel shopNameLabel;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem submitMenuItem;

	private JMenuItem abolishMenuItem;

	private JPanel footerSpacerPanel;

	private JdbLabel totalGatherValSumLabel;

	private JLabel footerGatherValLabel;

	private JdbLabel totalSellValSumLabel;

	private JLabel footerSellValLabel;

	/**
	 * Holds the shop found by the latest SHOP_NUM validation only between the lookup and the
	 * writes that follow it; it is null again once that validation finishes.
	 */
	private Record shopRecord = null;
	
	/**
	 * -1 marks that no usable DEFAULT_DAYS_IN_DOC_FILTER value was read; initializeFilter acts
	 * only on a value above zero.
	 */
	private int defaultDays = -1;

	/**
	 * The menu items and runAction share these four action instances. runAction receives one of
	 * them back and maps its class to a server method, so the instances must be exactly these
	 * types.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private SubmitAction submitAction = new SubmitAction();

	private AbolishAction abolishAction = new AbolishAction();

	private JLabel detailGatherValLabel;

	private JdbLabel detailGatherValSumLabel;

	private JLabel detailSellValLabel;

	private JdbLabel detailSellValSumLabel;

	private JPanel detailSummarySpacerPanel;

	/**
	 * Differs from the other three actions only in asking the user first; the prompt's message
	 * names the CSG object.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The abolish call runs only when the confirmation dialog returns 0; any other choice,
			// including closing the dialog, cancels it.
			if (JOptionPane.showConfirmDialog(
					CompetitorSalesGatheringFormFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("CSG")),
					CompetitorSalesGatheringFormFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			CompetitorSalesGatheringFormFrame.this
					.runAction(CompetitorSalesGatheringFormFrame.this.abolishAction);
		}

	}

	/**
	 * Confirm, redo and submit pass themselves straight to runAction with no prompt.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CompetitorSalesGatheringFormFrame.this
					.runAction(CompetitorSalesGatheringFormFrame.this.confirmAction);
		}

	}

	/**
	 * Change listener on the detail GTHR_VAL column, attached in jbInit; validate runs as a new
	 * value is being set.
	 */
	private class DetailDataSetGthrValColumnChangedListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			// Each gathered value is copied into SELL_VAL, which is read-only in the grid, so the
			// two columns stay equal row by row; the value is parsed from its text form, so a null
			// value would fail here.
			detailDataSet.setBigDecimal("SELL_VAL", new BigDecimal(
					value.toString()));
		}

	}

	/**
	 * Registered on masterDataSet in the constructor, after jbInit, so every master row inserted
	 * in this frame gets these defaults.
	 */
	private class MasterDataSetEditListener extends EditAdapter {

		@Override
		public void inserted(DataSet dataset) {
			// New forms start as type "G" from today; with "G" only FROM_DATE is editable, and
			// validateMaster copies it into TO_DATE.
			dataset.setString("CSG_PROP", "G");
			// The current time is passed as epoch milliseconds, so FROM_DATE starts as today.
			dataset.setDate("FROM_DATE", new java.util.Date().getTime());
		}

	}

	/**
	 * Attached to SHOP_NUM (col5), so it handles typed numbers and numbers returned by the shop
	 * picker alike. It fills SHOP_ID, SHOP_NAME and the whole detail from a single server call.
	 */
	private class MasterDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			// An empty shop number clears the shop id and name instead of looking up a shop, so
			// the row stays consistent with a blank field.
			if (value.getString().length() == 0) {
				// The new value itself becomes an assigned null, so the column ends up null rather
				// than an empty string.
				value.setNull(Variant.ASSIGNED_NULL);

				ds.setAssignedNull("SHOP_ID");
				ds.setAssignedNull("SHOP_NAME");
			} else {
				String errorInfo = null;
				RecordSet[] set;
				// A new Shop stub is made from the current session for each lookup.
				Shop proxy = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Shop.class);
				VariantHolder holder = new VariantHolder();
				// The holder carries five slots, with empty record sets in slots 0 and 4. After
				// the call, slot 0 is read for the shop and slot 4 for its competitors; slots 1 to
				// 3 are not read here.
				holder.value = new TransientRecordSet[] { new TransientRecordSet(),
						null, null, null, new TransientRecordSet() };
				VariantHolder error = new VariantHolder();

				try {
					// The shop is looked up by the typed number within the current owner; a false
					// result turns the returned error text into an exception.
					if (!proxy.get(new Object[] { value.toString(),
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID") }, holder, error))
						throw new Exception((String) error.value);
					set = (RecordSet[]) holder.value;
					// Only the first record of slot 0 is used as the shop.
					shopRecord = set[0].getRecord(0);
					set = (RecordSet[]) holder.value;
				} catch (Exception e) {
					// Any lookup failure, including a shop that is not found, ends up as a
					// RuntimeException with no message, so the server's error text does not reach
					// the user.
					throw new RuntimeException();
				}

				// The looked-up SHOP_NUM is written back so the field shows the number in the form
				// the server returned it.
				ds.setBigDecimal("SHOP_ID", shopRecord.getField("SHOP_ID")
						.getNumber());
				ds.setString("SHOP_NUM", shopRecord.getField("SHOP_NUM")
						.getString());
				ds.setString("SHOP_NAME", shopRecord.getField("SHOP_NAME")
						.getString());

				// The detail is rebuilt from scratch whenever the shop number changes, so any
				// gathered values already typed for the previous shop are discarded.
				detailDataSet.deleteAllRows();

				// Fill the detail with the shop's competitors, skipping ones already present
				if (null != set[4] && 0 < set[4].recordCount()) {
					// Insert is switched on only for this fill and switched off again below,
					// because showStatus keeps the detail closed to user inserts.
					detailDataSet.setEnableInsert(true);
					for (int k = 0; k < set[4].recordCount(); k++) {
						// A one-column DataRow holding just CPTR_ID serves as the locate key.
						DataRow lookup = new DataRow(detailDataSet, "CPTR_ID");
						lookup.setString("CPTR_ID", set[4].getRecord(k)
								.getField("CPTR_ID").getString());
						// Locating by CPTR_ID before inserting keeps one detail row per competitor
						// even if the returned list repeats an id; the 32 option is passed as it
						// stands.
						if (!detailDataSet.locate(lookup, Locate.FIRST)) {
							// Each new competitor row starts with zero gathered and sell values,
							// so the sum columns can add them from the start.
							detailDataSet.insertRow(false);
							detailDataSet.setString("CPTR_ID", set[4].getRecord(k)
									.getField("CPTR_ID").getString());
							detailDataSet.setString("CPTR_NAME",
									set[4].getRecord(k).getField("CPTR_NAME")
											.getString());
							detailDataSet.setBigDecimal("GTHR_VAL",
									BigDecimal.ZERO);
							detailDataSet
									.setBigDecimal("SELL_VAL", BigDecimal.ZERO);
						}
					}
				}
				// post runs even when nothing was inserted; it commits the last inserted row
				// before insert is switched off again.
				detailDataSet.post();
				detailDataSet.setEnableInsert(false);
				// shopRecord is a field shared across calls, so it is reset here; the next
				// validation always loads it afresh.
				shopRecord = null;
				set = null;
			}
		}

	}

	/**
	 * Custom editor for SHOP_NUM. It opens the owner unit picker and returns the first chosen
	 * UNIT_NUM as the new value, which then passes through the shop number change listener.
	 */
	private class MasterDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet ds, Column column) {
			RecordSet recordSet = null;

			// Units of type SS or SM are offered. The privilege code passed is the ADD one while a
			// new row is being edited and the MODIFY one otherwise.
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					CompetitorSalesGatheringFormFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "SS;SM", null, false, true,
					ds.isEditingNewRow() ? "COMPETITOR_SALES_GATHERING_FORM_ADD"
							: "COMPETITOR_SALES_GATHERING_FORM_MODIFY")) != null) {
				Variant value = new Variant(Variant.STRING);
				value.setString(recordSet.getRecord(0).getField("UNIT_NUM")
						.getString());
				return value;
			}

			// Returning null when the picker is cancelled leaves the column value as it was.
			return null;
		}

	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CompetitorSalesGatheringFormFrame.this
					.runAction(CompetitorSalesGatheringFormFrame.this.redoAction);
		}

	}

	private class SubmitAction extends AbstractAction {
		SubmitAction() {
			super(DataModel.getDefault().getCaption("SUBMIT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CompetitorSalesGatheringFormFrame.this
					.runAction(CompetitorSalesGatheringFormFrame.this.submitAction);
		}

	}

	/*
	 * Calls the server operation that matches the given action for each
	 * selected row and reloads the affected rows afterwards.
	 */
	private void runAction(final Action action) {
		// The selection and the current row are captured before the worker starts, so clicks made
		// while it runs do not change which rows are processed.
		final int[] selectedRows = listTable.getSelectedRows();
		// Saved so that both work() and hook() can put the cursor back on this row when they
		// finish.
		final long internalRow = masterDataSet.getInternalRow();
		// internalRows is allocated only for a multi-row selection; null means a single row, and
		// work() and hook() both branch on that same test.
		final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;

		// work() makes the server calls and hook(result) loads what work() returned. Both are set
		// on the frame's shared worker, and start() at the end launches them.
		worker.setWorker(new WireWorker.Worker() {

			public Object work() throws Throwable {
				String method = "";
				VariantHolder holder;
				VariantHolder error;
				Method api;
				CompetitorSalesGatheringForm proxy;

				// The action's class picks the server method by name, so each action class here
				// must match a confirm, redo, submit or abolish method on the interface taking
				// (Object, VariantHolder, VariantHolder).
				if (action instanceof CompetitorSalesGatheringFormFrame.ConfirmAction)
					method = "confirm";
				else if (action instanceof CompetitorSalesGatheringFormFrame.RedoAction)
					method = "redo";
				else if (action instanceof CompetitorSalesGatheringFormFrame.SubmitAction)
					method = "submit";
				else if (action instanceof CompetitorSalesGatheringFormFrame.AbolishAction)
					method = "abolish";

				// Reflection finds the interface method with parameters (Object, VariantHolder,
				// VariantHolder); api.invoke then calls it on the RMI stub and yields its Boolean
				// result.
				api = CompetitorSalesGatheringForm.class.getMethod(method,
						new Class[] { java.lang.Object.class,
								VariantHolder.class, VariantHolder.class });
				// One error holder serves every call in the batch; only the message from the call
				// that fails is used.
				error = new VariantHolder();
				holder = new VariantHolder();
				proxy = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(CompetitorSalesGatheringForm.class);

				if (null != internalRows) {
					// Row moves during the batch set masterLoading and switch off dataset events,
					// so moving the cursor does not trigger row-change handling; the finally block
					// restores both and the original row.
					boolean masterLoading = CompetitorSalesGatheringFormFrame.this.masterLoading;
					CompetitorSalesGatheringFormFrame.this.masterLoading = true;
					CompetitorSalesGatheringFormFrame.this.masterDataSet
							.enableDataSetEvents(false);
					// result[i] will hold the RecordSet[] returned for internalRows[i]; hook()
					// relies on this index pairing.
					Object[] result = new Object[internalRows.length];

					try {
						for (int i = 0; i < internalRows.length; i++) {
							// selectedRows are view positions, so each one is turned into an
							// internal row id here; hook() later uses those ids to find the same
							// records again.
							CompetitorSalesGatheringFormFrame.this.masterDataSet
									.goToRow(selectedRows[i]);
							internalRows[i] = CompetitorSalesGatheringFormFrame.this.masterDataSet
									.getInternalRow();
							// The holder is reset before each call so one row's returned records
							// are not passed into the next call; result[i] keeps the earlier
							// array.
							holder.value = new RecordSet[] {
									new RecordSet(), null };
							// buildKey() is called after goToRow, so it is evaluated with the
							// cursor on that row.
							Object[] args = { buildKey(), holder, error };
							// The first failing row throws and stops the batch; rows already
							// handled stay done on the server, but hook() does not run, so they
							// are not reloaded.
							if (Boolean.TRUE.equals(api.invoke(proxy, args)))
								result[i] = holder.value;
							else
								throw new RemoteException((String) error.value);
						}
					} finally {
						CompetitorSalesGatheringFormFrame.this.masterDataSet
								.goToInternalRow(internalRow);
						CompetitorSalesGatheringFormFrame.this.masterLoading = masterLoading;
						CompetitorSalesGatheringFormFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}

					// Multi-row work returns Object[] and single-row work returns RecordSet[], the
					// two shapes that hook() casts to.
					return result;
				} else {
					// A single selection uses the current row without moving the cursor.
					holder.value = new RecordSet[] { new RecordSet(), null };
					Object[] args = { buildKey(), holder, error };
					if (Boolean.TRUE.equals(api.invoke(proxy, args)))
						return holder.value;
					else
						throw new RemoteException((String) error.value);
				}
			}

		});
		worker.setHook(new WireWorker.Hook() {

			public void hook(Object result) {
				// The hook clears itself first so the shared worker does not run it again after a
				// later job.
				worker.setHook(null);

				// Reloading mirrors work(): events are off and masterLoading is set while the
				// cursor visits each processed row, then both are restored with the cursor back on
				// the saved row.
				if (null != internalRows) {
					boolean masterLoading = CompetitorSalesGatheringFormFrame.this.masterLoading;
					CompetitorSalesGatheringFormFrame.this.masterLoading = true;
					CompetitorSalesGatheringFormFrame.this.masterDataSet
							.enableDataSetEvents(false);

					try {
						for (int i = 0; i < internalRows.length; i++) {
							CompetitorSalesGatheringFormFrame.this.masterDataSet
									.goToInternalRow(internalRows[i]);
							// Each result goes back to the row it was fetched for because
							// result[i] matches internalRows[i].
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						CompetitorSalesGatheringFormFrame.this.masterDataSet
								.goToInternalRow(internalRow);
						CompetitorSalesGatheringFormFrame.this.masterLoading = masterLoading;
						CompetitorSalesGatheringFormFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}
				} else
					loadEntity((RecordSet[]) result);
				// showStatus runs after the reload so the enabled states follow the new progress
				// values.
				showStatus();
			}

		});
		worker.start();
	}

	/**
	 * Only rows still in progress "PG" and not cancelled can be edited.
	 */
	protected boolean canModifyRow() {
		// Example: PROGRESS "PG" with CANCELLED false returns true; "CN", or "PG" with CANCELLED
		// true, returns false.
		String progress = masterDataSet.getString("PROGRESS");
		boolean cancelled = BoolStr
				.getBoolean(masterDataSet.getString("CANCELLED"));

		if (progress.equals("PG") && !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * Extends the inherited status refresh; the parent's work runs first and these settings then
	 * override it.
	 */
	protected void showStatus() {
		super.showStatus();
		// With no master rows and no new row being edited, every workflow action and both date
		// pickers are switched off.
		if ((!masterDataSet.isEditingNewRow()) && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			submitAction.setEnabled(false);
			abolishAction.setEnabled(false);
			fromDatePicker.setEnabled(false);
			toDatePicker.setEnabled(false);
		}
		// Insert stays off here so detail rows come from the shop lookup's fill, which turns
		// insert on only for the length of that fill.
		detailDataSet.setEnableInsert(false);
	}

	protected void showRowStatus() {
		// Read from the current row. The single-row branch uses these values directly, and the
		// multi-row loop overwrites them for each row.
		String progress = masterDataSet.getString("PROGRESS");
		boolean cancelled = BoolStr
				.getBoolean(masterDataSet.getString("CANCELLED"));

		cancelledLabel
				.setVisible(BoolStr.getBoolean(masterDataSet
						.getString("CANCELLED")));

		boolean pending = false;
		boolean confirmed = false;
		boolean submitted = false;
		boolean abolished = false;

		// Failed privilege checks may write into this holder, but it is not read; a failed check
		// just gives false.
		VariantHolder error = new VariantHolder();
		
		// Workflow actions are worked out only while nothing is being edited; otherwise all four
		// flags stay false and every action is disabled.
		if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) {
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int row = masterDataSet.getRow();

				try {
					int[] selectedRows = listTable.getSelectedRows();
					// Example: with one PG row and one CN row selected, pending ends false because
					// of the CN row, and confirmed and submitted end false because of the PG row.
					// abolished stays true if the user has the ABOLISH privilege.
					pending = true;
					confirmed = true;
					submitted = true;
					abolished = true;

					// For a multi-row selection an action is enabled only when every selected row
					// allows it. The privilege check is repeated for each row, but it does not
					// depend on the row.
					for (int i : selectedRows) {
						masterDataSet.goToRow(i);
						progress = masterDataSet.getString("PROGRESS");
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						pending = pending
								&& progress.equals("PG")
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"COMPETITOR_SALES_GATHERING_FORM_CONFIRM",
												com.jalratro.workbench.types.Global.UNKNOWN_ID,
												error);

						confirmed = confirmed
								&& progress.equals("CN")
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"COMPETITOR_SALES_GATHERING_FORM_REDO",
												com.jalratro.workbench.types.Global.UNKNOWN_ID,
												error);

						submitted = submitted
								&& progress.equals("CN")
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"COMPETITOR_SALES_GATHERING_FORM_SUBMIT",
												com.jalratro.workbench.types.Global.UNKNOWN_ID,
												error);

						abolished = abolished
								&& (progress.equals("PG")
										|| progress.equals("CN") || progress
										.equals("SM"))
								&& !cancelled
								&& SysUserPaHelper
										.validate(
												null,
												"COMPETITOR_SALES_GATHERING_FORM_ABOLISH",
												com.jalratro.workbench.types.Global.UNKNOWN_ID,
												error);
					}
				} finally {
					// goToRow uses the position saved before the loop, so the cursor returns to
					// the row that was current.
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				// Single row: confirm needs PG, redo and submit need CN, and each also needs a row
				// that is not cancelled and the matching privilege.
				pending = progress.equals("PG")
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COMPETITOR_SALES_GATHERING_FORM_CONFIRM",
								Global.UNKNOWN_ID, error);

				confirmed = progress.equals("CN")
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COMPETITOR_SALES_GATHERING_FORM_REDO",
								Global.UNKNOWN_ID, error);

				submitted = progress.equals("CN")
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COMPETITOR_SALES_GATHERING_FORM_SUBMIT",
								Global.UNKNOWN_ID, error);

				// Abolish is allowed from PG, CN or SM, but never on a cancelled row.
				abolished = (progress.equals("PG") || progress.equals("CN") || progress
						.equals("SM"))
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"COMPETITOR_SALES_GATHERING_FORM_ABOLISH",
								Global.UNKNOWN_ID, error);
			}
		}

		// Only the second call of each pair takes effect, so each action ends up enabled exactly
		// when its flag is true.
		confirmAction.setEnabled(!pending);
		confirmAction.setEnabled(pending);
		redoAction.setEnabled(!confirmed);
		redoAction.setEnabled(confirmed);
		submitAction.setEnabled(!submitted);
		submitAction.setEnabled(submitted);
		abolishAction.setEnabled(!abolished);
		abolishAction.setEnabled(abolished);
	}

	/**
	 * Sets the four inherited permission flags from the VIEW, ADD, MODIFY and DELETE privileges;
	 * the error text is not used.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder error = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"COMPETITOR_SALES_GATHERING_FORM_VIEW", Global.UNKNOWN_ID,
				error);
		canInsert = SysUserPaHelper.validate(null,
				"COMPETITOR_SALES_GATHERING_FORM_ADD", Global.UNKNOWN_ID, error);
		canModify = SysUserPaHelper.validate(null,
				"COMPETITOR_SALES_GATHERING_FORM_MODIFY", Global.UNKNOWN_ID,
				error);
		canDelete = SysUserPaHelper.validate(null,
				"COMPETITOR_SALES_GATHERING_FORM_DELETE", Global.UNKNOWN_ID,
				error);
	}

	protected Object prepareData() throws Exception {
		// entityClass is the same interface that runAction calls, and keyColumns make SHOP_ID plus
		// CSG_NUM the master key.
		entityClass = CompetitorSalesGatheringForm.class;
		keyColumns = new String[] { "SHOP_ID", "CSG_NUM" };

		// Within a form each detail row is keyed by CPTR_ID, which matches the shop lookup's rule
		// of one row per competitor.
		detailKeyColumns.put(detailDataSet, new String[] { "CPTR_ID" });

		// The order CSG_PROP, BOOLEAN, CSG_PROG must match the indexes prepared reads: 0 for the
		// type table, 1 for booleans and 2 for progress.
		RecordSet[] args = { SysCodeHelper.getRecordSet("CSG_PROP"),
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("CSG_PROG"),
		};

		// csgNumField becomes editable only if the DOC_NUMBER_EDITABLE parameter, looked up for
		// the "CSG" pattern, reads as true.
		masterComponents.put(csgNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
						"CSG", },
						null)));
		
		// If the parameter is missing or not a number, defaultDays stays -1 and initializeFilter
		// leaves the date filter empty.
		try {
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// ignore
		}

		return args;
	}

	protected void prepared(Object args) {
		// Casts its argument to the three-element array that prepareData builds and loads each
		// code table into its pick list dataset.
		RecordSet[] o = (RecordSet[]) args;

		DataSetHelper.loadFromRecordSet(this.propDataSet, o[0]);
		DataSetHelper.loadFromRecordSet(this.booleanDataSet, o[1]);
		DataSetHelper.loadFromRecordSet(this.progressDataSet, o[2]);

		cancelledLabel.setVisible(false);
		
		// The filter panel's UNIT_TYPE variable is set to "SS;SM", the same unit types the shop
		// picker offers.
		dataSetFilterPanel.getVariables().put("UNIT_TYPE", "SS;SM");
	}

	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// The checks run in field order, and the first failure focuses its component. A SHOP_NUM
		// made only of spaces counts as missing because it is trimmed first.
		if (row.isNull("SHOP_NUM")
				|| 0 == row.getString("SHOP_NUM").trim().length()) {
			shopNumField.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
					shopNumField);
		}

		if (row.isNull("CSG_PROP")) {
			csgPropComboBox.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("CSG_PROP"),
					csgPropComboBox);
		}

		if (row.isNull("FROM_DATE")) {
			fromDatePicker.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("FROM_DATE"),
					fromDatePicker);
		}

		// Type "T" needs an explicit range with TO_DATE not before FROM_DATE; any other type gets
		// TO_DATE set equal to FROM_DATE.
		if (row.getString("CSG_PROP").equals("T")) {
			if (row.isNull("TO_DATE")) {
				toDatePicker.requestFocusInWindow();
				throw new ColumnRequiredException(row.getColumn("TO_DATE"),
						toDatePicker);
			}
			// Equal dates pass. For example, FROM_DATE on the 10th and TO_DATE on the 5th compare
			// greater than zero and fail, with focus moved to the TO_DATE picker.
			if (row.getDate("FROM_DATE").compareTo(row.getDate("TO_DATE")) > 0) {
				toDatePicker.requestFocusInWindow();
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
						DataModel.getDefault().getCaption("CSG.TO_DATE"),
						DataModel.getDefault().getCaption("CSG.FROM_DATE")));
			}
		} else {
			// The copy goes through the bound pickers, so it takes the date shown in
			// fromDatePicker rather than reading it from row.
			toDatePicker.setDate(fromDatePicker.getDate());
		}
	}

	protected void validateDetail(DataSet ds, ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// Only the competitor detail is checked. The detail tab is brought to the front before the
		// exception is thrown, so detailTable is visible when the error is shown.
		if (ds == detailDataSet && row.isNull("CPTR_ID")) {
			if (detailPane.getSelectedComponent() != detailPanel)
				detailPane.setSelectedComponent(detailPanel);
			throw new ColumnRequiredException(row.getColumn("CPTR_ID"),
					detailTable);
		}
	}

	protected void initializeFilter(DataSet filter) {
		// If defaultDays is zero or below, including -1 when unset, the filter keeps the dates it
		// already had.
		if (defaultDays>0) {
			// Calendar.getInstance() includes the current time of day, so both dates carry it.
			Calendar today = Calendar.getInstance();
			
			final String TO_DATE_KEY = "DOC_DATE#TO_DATE";
			// hasColumn gives null when the filter lacks the column, so each bound is set only if
			// the filter has it.
			if (filter.hasColumn(TO_DATE_KEY) != null) {
				filter.setDate(TO_DATE_KEY, new Date(today.getTimeInMillis()));

			}
			final String FROM_DATE_KEY = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(FROM_DATE_KEY) != null) {
				// The range includes today, so it covers defaultDays days: for 7, FROM_DATE is 6
				// days back.
				today.add(Calendar.DATE, -(defaultDays - 1));
				filter.setDate(FROM_DATE_KEY, new Date(today.getTimeInMillis()));
			}
		}
	}

	public CompetitorSalesGatheringFormFrame() {
		// pack later resizes the frame to its preferred size, which jbInit derives from the table
		// row heights.
		setBounds(0, 0, 700, 560);
		try {
			// A failure in jbInit is only printed, so the frame is still built, possibly with a
			// partial layout.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		this.masterDataSet
				.addEditListener(new CompetitorSalesGatheringFormFrame.MasterDataSetEditListener());
	}

	private void jbInit() throws Exception {
		// The pick list datasets must exist before the columns that reference them are built;
		// prepared fills them later.
		propDataSet = new StorageDataSet();
		booleanDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		Column col1 = new Column();
		// setVisible(0) keeps id and code columns in the dataset while hiding them from the grid.
		col1.setVisible(0);
		col1.setModel("CSG.UNIT_ID");
		Column col2 = new Column();
		col2.setVisible(0);
		col2.setModel("SYS_UNIT.UNIT_CODE");
		Column col3 = new Column();
		col3.setVisible(0);
		col3.setModel("SYS_UNIT.UNIT_NAME");
		Column col4 = new Column();
		col4.setVisible(0);
		col4.setModel("CSG.SHOP_ID");
		Column col5 = new Column();
		col5.setModel("SHOP.SHOP_NUM");
		// col5 carries both the picker (custom edit) listener and the lookup (change) listener, so
		// a picked unit number is validated like a typed one.
		col5.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
		col5.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
		Column col6 = new Column();
		col6.setModel("SHOP.SHOP_NAME");
		Column col7 = new Column();
		col7.setModel("CSG.CSG_NUM");
		Column col8 = new Column();
		col8.setModel("CSG.DOC_DATE");
		Column col9 = new Column();
		col9.setModel("CSG.CSG_PROP");
		col9.setVisible(0);
		Column col10 = new Column();
		col10.setModel("SYS_CODE_DESC.CSG_PROP_DESC");
		// Choosing a description writes its CODE into CSG_PROP, the hidden col9 that
		// validateMaster and the item listener read.
		col10.setPickList(new PickListDescriptor(this.propDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CSG_PROP" }, "DESCRIPTION", true));
		Column col11 = new Column();
		col11.setModel("CSG.FROM_DATE");
		Column col12 = new Column();
		col12.setModel("CSG.TO_DATE");
		Column col13 = new Column();
		col13.setModel("CSG.TTL_GTHR_VAL");
		Column col14 = new Column();
		col14.setModel("CSG.TTL_SELL_VAL");
		Column col15 = new Column();
		col15.setModel("CSG.OPR_ID");
		col15.setVisible(0);
		Column col16 = new Column();
		col16.setModel("OPR.OPR_NUM");
		Column col17 = new Column();
		col17.setModel("OPR.OPR_NAME");
		Column col18 = new Column();
		col18.setModel("CSG.OP_TIME");
		Column col19 = new Column();
		col19.setModel("CSG.SMTR_ID");
		col19.setVisible(0);
		Column col20 = new Column();
		col20.setModel("SMTR.SMTR_NUM");
		Column col21 = new Column();
		col21.setModel("SMTR.SMTR_NAME");
		Column col22 = new Column();
		col22.setModel("CSG.SMT_TIME");
		Column col23 = new Column();
		col23.setModel("CSG.EFFECTIVE");
		col23.setVisible(0);
		Column col24 = new Column();
		col24.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		col24.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		Column col25 = new Column();
		col25.setModel("CSB.PROGRESS");
		col25.setVisible(0);
		Column col26 = new Column();
		col26.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		col26.setPickList(new PickListDescriptor(this.progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		Column col27 = new Column();
		col27.setModel("CSG.CANCELLED");
		col27.setVisible(0);
		Column col28 = new Column();
		col28.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		col28.setPickList(new PickListDescriptor(this.booleanDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		Column col29 = new Column();
		col29.setModel("CSG.REMARKS");
		Column col30 = new Column();
		col30.setModel("CSG.SYN_SN");
		Column col31 = new Column();
		col31.setModel("CSG.TTL_GTHR_VAL");
		col31.setColumnName("TTL_GTHR_VAL_SUM");
		col31.setAgg(new AggDescriptor(null, "TTL_GTHR_VAL",
				new SumAggOperator()));
		// The two *_SUM columns sum TTL_GTHR_VAL and TTL_SELL_VAL over all master rows for the
		// footer labels.
		col31.setCalcType(2);
		Column col32 = new Column();
		col32.setModel("CSG.TTL_SELL_VAL");
		col32.setColumnName("TTL_SELL_VAL_SUM");
		col32.setAgg(new AggDescriptor(null, "TTL_SELL_VAL",
				new SumAggOperator()));
		col32.setCalcType(2);
		// col13 is placed before col11 and col12, so the column order here differs from the order
		// the columns are built in.
		this.masterDataSet.setColumns(new Column[] { col1, col2, col3, col4,
				col5, col6, col7, col8, col9, col10, col13, col11, col12, col14,
				col15, col16, col17, col18, col19, col20, col21, col22, col23,
				col24, col25, col26, col27, col28, col29, col30, col31, col32, });
		// The master is opened only after every column, including the aggregate ones, has been
		// set.
		this.masterDataSet.open();
		Column col33 = new Column();
		col33.setModel("CSG_DTL.CPTR_ID");
		// CPTR_ID, CPTR_NAME and SELL_VAL are read-only, so only GTHR_VAL and REMARKS can be
		// changed in the detail grid.
		col33.setEditable(false);
		Column col34 = new Column();
		col34.setModel("COMPETITOR.CPTR_NAME");
		col34.setEditable(false);
		Column col35 = new Column();
		col35.setModel("CSG_DTL.GTHR_VAL");
		col35.addColumnChangeListener(new DetailDataSetGthrValColumnChangedListener());
		Column col36 = new Column();
		col36.setModel("CSG_DTL.SELL_VAL");
		col36.setEditable(false);
		Column col37 = new Column();
		col37.setModel("CSG_DTL.REMARKS");
		Column col38 = new Column();
		// GTHR_VAL_SUM and SELL_VAL_SUM total the detail columns for the summary labels under the
		// detail grid.
		col38.setAgg(new AggDescriptor(null, "GTHR_VAL", new SumAggOperator()));
		col38.setCalcType(2);
		col38.setModel("CSG_DTL.GTHR_VAL");
		col38.setColumnName("GTHR_VAL_SUM");
		Column col39 = new Column();
		col39.setModel("CSG_DTL.SELL_VAL");
		col39.setColumnName("SELL_VAL_SUM");
		col39.setAgg(new AggDescriptor(null, "SELL_VAL", new SumAggOperator()));
		col39.setCalcType(2);
		this.detailDataSet.setColumns(new Column[] { col33, col34, col35, col36,
				col37, col39, col38, });
		this.detailDataSet.open();
		// With the detail toolbar hidden and insert turned off in showStatus, the detail is filled
		// through the shop lookup.
		this.detailToolBar.setVisible(false);
		setTitle(DataModel.getDefault().getCaption("CSG"));
		// Pane sizes follow the row height: the list pane is 12 by 10 row heights and the detail
		// pane 25 by 13.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
		this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
				.getRowHeight() * 25, this.detailTable.getRowHeight() * 13));
		// Each menu item is bound to its action, so enabling or disabling an action in
		// showRowStatus greys the item as well; the item captions match the action names.
		this.confirmMenuItem = new JMenuItem();
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption(
				"CONFIRM"));
		this.confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmMenuItem);
		this.redoMenuItem = new JMenuItem();
		this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoMenuItem);
		// Separators divide confirm and redo from submit, and submit from abolish.
		this.extOpMenu.addSeparator();
		this.submitMenuItem = new JMenuItem();
		this.submitMenuItem.setText(DataModel.getDefault().getCaption("SUBMIT"));
		this.submitMenuItem.setAction(this.submitAction);
		this.extOpMenu.add(this.submitMenuItem);
		this.extOpMenu.addSeparator();
		this.abolishMenuItem = new JMenuItem();
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault().getCaption(
				"ABOLISH"));
		this.extOpMenu.add(this.abolishMenuItem);
		// The west side of the footer shows the current row's progress description and, for a
		// cancelled row, a red label.
		this.formFooterPanel.setLayout(new BorderLayout());
		this.westPanel = new JPanel();
		this.formFooterPanel.add(this.westPanel, BorderLayout.WEST);
		this.progressLabel = new JdbLabel();
		this.westPanel.add(this.progressLabel);
		this.progressLabel.setDataSet(this.masterDataSet);
		this.progressLabel.setColumnName("PROGRESS_DESC");
		this.cancelledLabel = new JLabel();
		this.cancelledLabel.setForeground(SystemColor.RED);
		this.westPanel.add(this.cancelledLabel);
		this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		// Columns 0, 3, 6 and 9 and rows 1, 3 and 5 are 5-pixel gaps. Fields sit in label-field
		// pairs at columns 1-2, 4-5 and 7-8 on rows 0, 2 and 4.
		GridBagLayout masterLayout = new GridBagLayout();
		int[] masterColumnWidths = new int[10];
		masterColumnWidths[0] = 5;
		masterColumnWidths[3] = 5;
		masterColumnWidths[6] = 5;
		masterColumnWidths[9] = 5;
		masterLayout.columnWidths = masterColumnWidths;
		int[] masterRowHeights = new int[6];
		masterRowHeights[1] = 5;
		masterRowHeights[3] = 5;
		masterRowHeights[5] = 5;
		masterLayout.rowHeights = masterRowHeights;
		this.masterPanel.setLayout(masterLayout);
		this.shopNumLabel = new JLabel();
		this.shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NUM"));
		this.shopNumLabel.setForeground(SystemColor.activeCaption);
		// In these constraints anchor 17 is WEST and 10 is CENTER; fill 2 is HORIZONTAL and 0 is
		// NONE.
		this.masterPanel.add(this.shopNumLabel, new GridBagConstraints(1, 0, 1,
				1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		// The shop number field fills the panel's center, and the find button sits after it at the
		// line end.
		this.shopNumPanel = new JPanel();
		BorderLayout mgr = new BorderLayout();
		this.shopNumPanel.setLayout(mgr);
		this.masterPanel.add(this.shopNumPanel, new GridBagConstraints(2, 0, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNumField = new JdbTextField();
		this.shopNumField.setColumns(10);
		this.shopNumField.setDataSet(this.masterDataSet);
		this.shopNumField.setColumnName("SHOP_NUM");
		this.shopNumPanel.add(this.shopNumField);
		this.shopFindButton = new JdbButton();
		// The button is bound to SHOP_NUM of masterDataSet, the same column whose custom edit
		// listener opens the shop picker.
		this.shopFindButton.setDataSet(this.masterDataSet);
		this.shopFindButton.setColumnName("SHOP_NUM");
		this.shopFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.shopFindButton.setIcon(new ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.shopNumPanel.add(this.shopFindButton, BorderLayout.AFTER_LINE_ENDS);
		this.shopNameLabel = new JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NAME"));
		this.masterPanel.add(this.shopNameLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNameField = new JdbTextField();
		this.shopNameField.setColumns(10);
		this.shopNameField.setDataSet(this.masterDataSet);
		this.shopNameField.setColumnName("SHOP_NAME");
		// Shop name is read-only; the SHOP_NUM lookup fills it.
		this.shopNameField.setEditable(false);
		this.masterPanel.add(this.shopNameField, new GridBagConstraints(5, 0, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.csgNumLabel = new JLabel();
		this.csgNumLabel.setForeground(SystemColor.activeCaption);
		this.csgNumLabel.setText(DataModel.getDefault().getLabel("CSG.CSG_NUM"));
		this.masterPanel.add(this.csgNumLabel, new GridBagConstraints(7, 0, 1,
				1, 0.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.csgNumField = new JdbTextField();
		this.csgNumField.setDataSet(this.masterDataSet);
		this.csgNumField.setEditable(false);
		this.csgNumField.setColumnName("CSG_NUM");
		this.csgNumField.setColumns(10);
		this.masterPanel.add(this.csgNumField, new GridBagConstraints(8, 0, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.csgPropLabel = new JLabel();
		this.csgPropLabel.setForeground(SystemColor.activeCaption);
		this.csgPropLabel.setText(DataModel.getDefault().getLabel("CSG.CSG_PROP"));
		this.masterPanel.add(this.csgPropLabel, new GridBagConstraints(1, 2, 1,
				1, 1.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.csgPropComboBox = new JdbComboBox();
		this.csgPropComboBox.setDataSet(this.masterDataSet);
		// An empty prototype value stops the longest item from setting the combo box's preferred
		// width.
		this.csgPropComboBox.setPrototypeDisplayValue("");
		this.csgPropComboBox.setColumnName("CSG_PROP_DESC");
		// The item listener switches the date pickers on or off when the form type changes.
		this.csgPropComboBox.addItemListener(new csgPropItemListener());
		this.masterPanel.add(this.csgPropComboBox, new GridBagConstraints(2, 2, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setForeground(SystemColor.activeCaption);
		this.fromDateLabel.setText(DataModel.getDefault().getLabel(
				"CSG.FROM_DATE"));
		this.masterPanel.add(this.fromDateLabel, new GridBagConstraints(4, 2, 1,
				1, 1.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDatePicker = new JdbDatePicker();
		this.fromDatePicker.setDataSet(this.masterDataSet);
		this.fromDatePicker.setColumnName("FROM_DATE");
		this.masterPanel.add(this.fromDatePicker, new GridBagConstraints(5, 2, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.toDateLabel = new JLabel();
		this.toDateLabel.setForeground(SystemColor.activeCaption);
		this.toDateLabel.setText(DataModel.getDefault().getLabel("CSG.TO_DATE"));
		this.masterPanel.add(this.toDateLabel, new GridBagConstraints(7, 2, 1, 1,
				1.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.toDatePicker = new JdbDatePicker();
		this.toDatePicker.setDataSet(this.masterDataSet);
		this.toDatePicker.setColumnName("TO_DATE");
		this.masterPanel.add(this.toDatePicker, new GridBagConstraints(8, 2, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.totalGatherValLabel = new JLabel();
		this.totalGatherValLabel.setText(DataModel.getDefault().getLabel(
				"CSG.TTL_GTHR_VAL"));
		this.masterPanel.add(this.totalGatherValLabel, new GridBagConstraints(1,
				4, 1, 1, 1.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.totalGatherValField = new JdbTextField();
		this.totalGatherValField.setColumns(10);
		this.totalGatherValField.setDataSet(this.masterDataSet);
		this.totalGatherValField.setColumnName("TTL_GTHR_VAL");
		// Both totals are shown read-only from the master row's TTL_GTHR_VAL and TTL_SELL_VAL.
		this.totalGatherValField.setEditable(false);
		this.masterPanel.add(this.totalGatherValField, new GridBagConstraints(2,
				4, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.totalSellValLabel = new JLabel();
		this.totalSellValLabel.setText(DataModel.getDefault().getLabel(
				"CSG.TTL_SELL_VAL"));
		this.masterPanel.add(this.totalSellValLabel, new GridBagConstraints(4, 4,
				1, 1, 1.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.totalSellValField = new JdbTextField();
		this.totalSellValField.setColumns(8);
		this.totalSellValField.setDataSet(this.masterDataSet);
		this.totalSellValField.setColumnName("TTL_SELL_VAL");
		this.totalSellValField.setEditable(false);
		this.masterPanel.add(this.totalSellValField, new GridBagConstraints(5, 4,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		// Gap columns 0, 3 and 6; labels sit in columns 1-2 and 4-5, and the spacer in column 6
		// has weightx 1 so the totals stay on the left.
		GridBagLayout footerLayout = new GridBagLayout();
		int[] footerColumnWidths = new int[7];
		footerColumnWidths[0] = 5;
		footerColumnWidths[3] = 5;
		footerColumnWidths[6] = 5;
		footerLayout.columnWidths = footerColumnWidths;
		this.footerExtendedPanel.setLayout(footerLayout);
		this.footerGatherValLabel = new JLabel();
		this.footerGatherValLabel.setText(DataModel.getDefault().getLabel(
				"CSG.TTL_GTHR_VAL"));
		this.footerExtendedPanel.add(this.footerGatherValLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		this.totalGatherValSumLabel = new JdbLabel();
		// The sum labels start at "0" and then follow the TTL_*_SUM aggregate columns of
		// masterDataSet.
		this.totalGatherValSumLabel.setText("0");
		this.totalGatherValSumLabel.setDataSet(this.masterDataSet);
		this.totalGatherValSumLabel.setColumnName("TTL_GTHR_VAL_SUM");
		this.footerExtendedPanel.add(this.totalGatherValSumLabel,
				new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));
		this.footerSellValLabel = new JLabel();
		this.footerSellValLabel.setText(DataModel.getDefault().getLabel(
				"CSG.TTL_SELL_VAL"));
		this.footerExtendedPanel.add(this.footerSellValLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		this.totalSellValSumLabel = new JdbLabel();
		this.totalSellValSumLabel.setText("0");
		this.totalSellValSumLabel.setDataSet(this.masterDataSet);
		this.totalSellValSumLabel.setColumnName("TTL_SELL_VAL_SUM");
		this.footerExtendedPanel.add(this.totalSellValSumLabel,
				new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));
		this.footerSpacerPanel = new JPanel();
		this.footerExtendedPanel.add(this.footerSpacerPanel,
				new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));
		// Rows 0 and 2 and columns 0, 3, 6 and 9 are 5-pixel gaps. The summary labels sit in row
		// 1, and the spacer in column 9 takes up the extra width.
		GridBagLayout detailSummaryLayout = new GridBagLayout();
		int[] detailSummaryRowHeights = new int[3];
		detailSummaryRowHeights[0] = 5;
		detailSummaryRowHeights[2] = 5;
		detailSummaryLayout.rowHeights = detailSummaryRowHeights;
		int[] detailSummaryColumnWidths = new int[10];
		detailSummaryColumnWidths[0] = 5;
		detailSummaryColumnWidths[3] = 5;
		detailSummaryColumnWidths[6] = 5;
		detailSummaryColumnWidths[9] = 5;
		detailSummaryLayout.columnWidths = detailSummaryColumnWidths;
		this.detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
		this.detailGatherValLabel = new JLabel();
		this.detailGatherValLabel.setText(DataModel.getDefault().getLabel(
				"CSG.TTL_GTHR_VAL"));
		this.detailSummaryExtendedPanel.add(this.detailGatherValLabel,
				new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		this.detailGatherValSumLabel = new JdbLabel();
		// Bound to detailDataSet, so this label shows the detail's GTHR_VAL total and not the
		// master's.
		this.detailGatherValSumLabel.setDataSet(this.detailDataSet);
		this.detailGatherValSumLabel.setColumnName("GTHR_VAL_SUM");
		this.detailSummaryExtendedPanel.add(this.detailGatherValSumLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));
		this.detailSellValLabel = new JLabel();
		this.detailSellValLabel.setText(DataModel.getDefault().getLabel(
				"CSG.TTL_SELL_VAL"));
		this.detailSummaryExtendedPanel.add(this.detailSellValLabel,
				new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 10, 0,
						new Insets(0, 0, 0, 0), 0, 0));
		this.detailSellValSumLabel = new JdbLabel();
		this.detailSellValSumLabel.setText("0");
		this.detailSellValSumLabel.setDataSet(this.detailDataSet);
		this.detailSellValSumLabel.setColumnName("SELL_VAL_SUM");
		this.detailSummaryExtendedPanel.add(this.detailSellValSumLabel,
				new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));
		this.detailSummarySpacerPanel = new JPanel();
		this.detailSummaryExtendedPanel.add(this.detailSummarySpacerPanel,
				new GridBagConstraints(9, 1, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(
						0, 0, 0, 0), 0, 0));
	}

	/**
	 * Binds one picker callback to the SHOP_NUM, OPR_NUM and SMTR_NUM filter conditions; the
	 * callback returns true only when something was picked.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"SHOP_NUM", "OPR_NUM", "SMTR_NUM", },
				new ConditionValuePickable() {

					public boolean pick(ConditionItem item,
							VariantHolder<Object> value) {
						RecordSet recordSet = null;
						Object code = null;
						String field = item.name;
						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");
						// Operator and submitter conditions share the personnel picker and both
						// take PRSNL_NUM values.
						if (field.equals("OPR_NUM") || field.equals("SMTR_NUM")) {
							// Personnel are offered with type "US" for the current owner.
							if ((recordSet = SysOwnerPersonnelSelectDialog.select(
									CompetitorSalesGatheringFormFrame.this,
									ownerId, "US", null, true, false)) != null) {
								int count = recordSet.recordCount();

								// A multi-select pick yields a String[] and a single pick a plain
								// String, so the condition value can take either form.
								if (count > 1) {
									String[] code2 = new String[count];
									for (int i = 0; i < count; i++) {
										code2[i] = recordSet.getRecord(i)
												.getField("PRSNL_NUM").getString();
									}
									code = code2;
								} else {
									code = recordSet.getRecord(0)
											.getField("PRSNL_NUM").getString();
								}
							}
						} else if (field.equals("SHOP_NUM")) {
							// The shop filter offers units of type "SH", while the form's own shop
							// picker offers "SS;SM".
							if ((recordSet = SysOwnerUnitSelectDialog.select(
									CompetitorSalesGatheringFormFrame.this,
									ownerId, "SH", null, true, true)) != null) {
								int count = recordSet.recordCount();

								if (count > 1) {
									String[] code2 = new String[count];
									for (int i = 0; i < count; i++) {
										code2[i] = recordSet.getRecord(i)
												.getField("UNIT_NUM").getString();
									}
									code = code2;
								} else {
									code = recordSet.getRecord(0)
											.getField("UNIT_NUM").getString();
								}
							}
						}

						// code stays null if the picker is cancelled or the condition is none of
						// the three, so the value is left untouched and false is returned.
						if (code != null)
							value.value = code;
						if (code != null)
							return true;
						else
							return false;
					}

				});
	}

	/**
	 * Item listener on csgPropComboBox that enables the date pickers to suit the form type.
	 */
	private class csgPropItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			String value = null;
			// Changes while the master is loading or closed are ignored so that filling rows does
			// not toggle the pickers.
			if (!masterLoading && masterDataSet.isOpen()) {
				// The code is read from CSG_PROP in the dataset rather than from the combo item,
				// which holds the description.
				if (csgPropComboBox.getSelectedItem() != null)
					value = masterDataSet.getString("CSG_PROP");

				// "T" enables both dates, "G" only FROM_DATE; no selection or any other value
				// disables both.
				if (null != value && value.equals("T")) {
					fromDatePicker.setEnabled(true);
					toDatePicker.setEnabled(true);
				} else if (null != value && value.equals("G")) {
					fromDatePicker.setEnabled(true);
					toDatePicker.setEnabled(false);
				} else {
					fromDatePicker.setEnabled(false);
					toDatePicker.setEnabled(false);
				}
			}
		}

	}

}
