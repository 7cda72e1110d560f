/*
 * Drives a master-only editing screen for fault report notes, built on MasterDetailFrame. The
 * constructor builds the data-aware columns and Swing form, prepareData fetches the code lists and
 * parameters, and prepared loads those lists into the pick-list datasets. Column listeners fill
 * the shop, product class and trouble type details from a picker dialog or a server lookup, and
 * they share one cached record per column between customEdit and validate. Confirm, redo and
 * submit go through performAction, which calls the matching remote FaultReportNote method for one
 * or several selected rows. showRowStatus enables each of those actions from the row's PROGRESS
 * value and a privilege check.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.retail.config.client.TroubleTypeFrame;
import com.jalratro.crosslink.retail.config.intf.TroubleType;
import com.jalratro.crosslink.retail.repair.intf.FaultReportNote;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Single-dataset form: linkDetailDataSets drops the default detail dataset and the constructor
 * hides the bottom pane that would show it.
 */
public class FaultReportNoteFrame extends MasterDetailFrame {
	/**
	 * The three actions are created once per frame and reused by the menu items, showStatus and
	 * showRowStatus; each one's actionPerformed passes itself to performAction.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private SubmitAction submitAction = new SubmitAction();

	/**
	 * Shop record chosen in the shop picker; validate reuses it when the typed number still
	 * matches, then resets it to null.
	 */
	private Record shopUnitRecord = null;

	/**
	 * Product class record from the picker or a lookup, handed from customEdit to validate and
	 * always reset to null after use by validate.
	 */
	private Record prodClsRecord = null;

	/**
	 * Trouble type record shared in the same way between the trouble type customEdit and validate
	 * listeners.
	 */
	private Record trblTypeRecord = null;

	/**
	 * Reads its argument as an array whose first two entries are record sets, the same shape
	 * prepareData returns, and copies them into the pick-list datasets built in buildComponents.
	 */
	protected void prepared(Object data) throws Exception {
		Object[] p = (Object[]) data;

		// The first set holds the "BOOLEAN" codes, which back the EFFECTIVE_DESC lookup.
		DataSetHelper.loadFromRecordSet(effectiveCodes, (RecordSet) p[0]);
		DataSetHelper.loadFromRecordSet(progressCodes, (RecordSet) p[1]);
	}

	/**
	 * buildComponents has to run before the edit listener is added, because it defines and opens
	 * the master dataset's columns; a failure in it is only printed, so the frame still opens.
	 */
	public FaultReportNoteFrame() {
		this.setBounds(0, 0, 730, 660);

		// An empty, hidden bottom component with no border or divider gives the whole split pane
		// to the master form.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		formPane.setDividerSize(0);
		formPane.setDividerLocation(-1);

		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Sets the entity type and the two-column key (SHOP_ID, FRN_NUM) used for this document, then
	 * fetches the code lists that prepared later loads.
	 */
	protected Object prepareData() throws Exception {
		entityClass = FaultReportNote.class;
		keyColumns = new String[] { "SHOP_ID", "FRN_NUM" };

		RecordSet[] responses = new RecordSet[2];
		responses[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		responses[1] = SysCodeHelper.getRecordSet("FRN_PROG");

		// Looks up the "FRN" entry in the DOC_NUMBER_EDITABLE pattern table and maps the document
		// number field to that boolean.
		masterComponents.put(
				frnNumField,
				BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "FRN" }, null)));

		// If the parameter is missing or not an integer, the exception is swallowed and
		// defaultDocDays stays at -1, so initializeFilter leaves the date range empty.
		try {
			defaultDocDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
			// ignore the exception.
		}

		return responses;
	}

	/**
	 * Number of days the default document-date filter covers; any value of zero or below turns the
	 * default off.
	 */
	private int defaultDocDays = -1;

	/**
	 * Sets a default date range only on filter columns that exist, ending today and spanning
	 * defaultDocDays days inclusive.
	 */
	protected void initializeFilter(DataSet filterDataSet) {
		if (defaultDocDays > 0) {
			Calendar today = Calendar.getInstance();

			String toDateColumn = "DOC_DATE#TO_DATE";
			if (filterDataSet.hasColumn(toDateColumn) != null) {
				filterDataSet.setDate(toDateColumn, new Date(today
						.getTimeInMillis()));
			}

			String fromDateColumn = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(fromDateColumn) != null) {
				// The to-date has to be set before this shift, because the same Calendar is
				// changed in place. For example, 7 days moves the date back 6, so a range running
				// from the 4th to the 10th includes both ends.
				today.add(Calendar.DATE, -(defaultDocDays - 1));
				filterDataSet.setDate(fromDateColumn, new Date(today
						.getTimeInMillis()));
			}
		}
	}

	/**
	 * With no rows and no new row being edited there is nothing to act on, so all three actions
	 * are turned off whatever the base class enabled.
	 */
	protected void showStatus() {
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			submitAction.setEnabled(false);
		}
	}

	/**
	 * A new master row gets the owner unit from the consumer environment, so UNIT_ID, UNIT_CODE
	 * and UNIT_NAME start filled.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Opens the owner-unit picker for the shop column's find button and returns the chosen
	 * UNIT_NUM as the new column value.
	 */
	private class MasterDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = SysOwnerUnitSelectDialog
					.select(FaultReportNoteFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"),
							"SS;SM", null, false, true);

			// A cancelled picker returns null, so the column keeps its old value and the cached
			// record is left as it was.
			if (rs != null) {
				shopUnitRecord = rs.getRecord(0);

				Variant value = new Variant(Variant.STRING);
				value.setString(shopUnitRecord.getField("UNIT_NUM")
						.getString());

				return value;
			} else {
				return null;
			}
		}
	}

	/**
	 * Checks a typed or picked shop number and copies its id and name into SHOP_ID and SHOP_NAME.
	 */
	private class MasterDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			// An empty entry clears the shop number and both dependent columns; this null is what
			// validateMaster's isNull check on SHOP_NUM detects.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				// The server lookup is skipped only when the cached picker record has exactly the
				// same UNIT_NUM as the value being validated.
				if (shopUnitRecord == null
						|| !shopUnitRecord.getField("UNIT_NUM").getString()
						.equals(value.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder om = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
								dataSet.getBigDecimal("UNIT_ID"),
								value.toString(), "SS;SM", true,
								FaultReportNoteFrame.this, vh, om)) {
							throw new Exception((String) om.value);
						}

						// The value is rewritten with the number the server returned, so the
						// stored text matches the record.
						shopUnitRecord = ((RecordSet) vh.value).getRecord(0);
						value
								.setString(shopUnitRecord.getField("UNIT_NUM")
										.getString());
					} catch (Exception e) {
						// Any lookup failure, including the message from a false return, becomes a
						// DataAwareException tied to the column and to shopNumField.
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e.getMessage(),
								column, shopNumField);
					}
				}

				dataSet.setBigDecimal("SHOP_ID", shopUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("SHOP_NAME", shopUnitRecord.getField(
						"UNIT_NAME").getString());

				// The cache is cleared after each successful validation, so the next edit does its
				// own lookup unless it comes from the picker again.
				shopUnitRecord = null;
			}
		}
	}

	/**
	 * Opens the product class picker and returns the chosen PROD_CLS_CODE as the column value.
	 */
	private class MasterDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = ProductClassSelectDialog.select(
					FaultReportNoteFrame.this, null, false, false);
			if (rs != null) {
				prodClsRecord = rs.getRecord(0);

				Variant value = new Variant(Variant.STRING);
				value.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());

				return value;
			} else {
				return null;
			}
		}
	}

	/**
	 * Resolves the product class code into PROD_CLS_ID and PROD_NAME. Unlike the shop and trouble
	 * type listeners, a failed lookup is thrown as a plain Exception.
	 */
	private class MasterDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String valueText = value.getString();

			// The empty value itself is not set to null here, so the column can hold an empty
			// string; that is why validateMaster checks its length instead of isNull.
			if (valueText.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				if (prodClsRecord == null
						|| !prodClsRecord.getField("PROD_CLS_CODE").getString()
								.equals(valueText)) {
					// ProductClassHelper.get takes an array holder, and the first element carries
					// the matched record set.
					VariantHolder vh = new VariantHolder();
					RecordSet[] rsa = new RecordSet[2];
					rsa[0] = new TransientRecordSet();
					vh.value = rsa;
					VariantHolder om = new VariantHolder();

					if (!ProductClassHelper.get(valueText, true,
							FaultReportNoteFrame.this, vh, om)) {
						throw new Exception((String) om.value);
					}

					prodClsRecord = ((RecordSet[]) vh.value)[0].getRecord(0);
					value.setString(prodClsRecord.getField("PROD_CLS_CODE")
							.getString());
				}

				// The finally block clears the cached record even if copying the fields throws.
				try {
					dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
							.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_NAME", prodClsRecord
							.getField("PROD_NAME").getString());
				} finally {
					prodClsRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the trouble type picker; besides returning the chosen code, it also writes it straight
	 * into TRBL_TYPE.
	 */
	private class MasterDataSetTrblTypeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = new TroubleTypeFrame().select(
					FaultReportNoteFrame.this, true, false);
			if (rs != null) {
				trblTypeRecord = rs.getRecord(0);

				Variant value = new Variant(Variant.STRING);
				value.setString(trblTypeRecord.getField("TRBL_TYPE")
						.getString());

				dataSet.setString("TRBL_TYPE", trblTypeRecord
						.getField("TRBL_TYPE").getString());

				return value;
			} else {
				return null;
			}
		}
	}

	/**
	 * Checks a trouble type code against the server through a TroubleType remote stub, then fills
	 * TRBL_TYPE and TRBL_NAME.
	 */
	private class MasterDataSetTrblTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("TRBL_TYPE");
				dataSet.setAssignedNull("TRBL_NAME");
			} else {
				if (trblTypeRecord == null
						|| !trblTypeRecord.getField("TRBL_TYPE").getString()
								.equals(value.getString())) {
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					VariantHolder om = new VariantHolder();

					// A new stub on the default consumer's session is created for each lookup that
					// misses the cache.
					TroubleType tt = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(TroubleType.class);

					try {
						if (!tt.get(value.getString(), vh, om)) {
							throw new Exception((String) om.value);
						}

						trblTypeRecord = ((RecordSet) vh.value).getRecord(0);
					} catch (Exception e) {
						// Failures are reported against trblTypeField, the same way the shop
						// listener does it.
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e.getMessage(),
								column, trblTypeField);
					}
				}

				// TRBL_TYPE is written back from the record so the stored code is the one the
				// server or picker returned.
				dataSet.setString("TRBL_TYPE", trblTypeRecord
						.getField("TRBL_TYPE").getString());
				dataSet.setString("TRBL_NAME", trblTypeRecord
						.getField("TRBL_NAME").getString());

				trblTypeRecord = null;
			}
		}
	}

	/**
	 * Each flag comes from its own privilege code checked against Global.UNKNOWN_ID; the messages
	 * gathered in om are not used.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder om = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "FAULT_REPORT_NOTE_VIEW",
				Global.UNKNOWN_ID, om);

		canInsert = SysUserPaHelper.validate(null, "FAULT_REPORT_NOTE_ADD",
				Global.UNKNOWN_ID, om);

		canModify = SysUserPaHelper.validate(null, "FAULT_REPORT_NOTE_MODIFY",
				Global.UNKNOWN_ID, om);

		canDelete = SysUserPaHelper.validate(null, "FAULT_REPORT_NOTE_DELETE",
				Global.UNKNOWN_ID, om);
	}

	/**
	 * Registers the print of the current row with DocPrintHelper under the "FRN" type, keyed by
	 * SHOP_ID and FRN_NUM; a refusal stops the report with the server's message.
	 */
	protected void prepareReport() {
		VariantHolder om = new VariantHolder();

		if (!DocPrintHelper.register("FRN",
				masterDataSet.getBigDecimal("SHOP_ID"), masterDataSet
						.getString("FRN_NUM"), om)) {
			throw new RuntimeException((String) om.value);
		}
	}

	/**
	 * The report reads the master dataset directly, whatever template is asked for.
	 */
	protected Object buildReportDataSource(String templateName) {
		return masterDataSet;
	}

	/**
	 * Only rows whose PROGRESS is "PG" can be edited; deletion also allows "CN".
	 */
	protected boolean canModifyRow() {
		return masterDataSet.getString("PROGRESS").equals("PG");
	}

	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");

		return progress.equals("PG") || progress.equals("CN");
	}

	/**
	 * Takes the default detail dataset out of every map the base class filled, so no detail
	 * actions, row counts or data are handled for it.
	 */
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		detailDataSets.remove(detailDataSet);
		detailNewActions.remove(detailDataSet);
		detailBatchActions.remove(detailDataSet);
		detailDeleteActions.remove(detailDataSet);
		detailClearActions.remove(detailDataSet);
		detailRowCountLabels.remove(detailDataSet);
	}

	/**
	 * Save-time check for the two required columns; each failure names the column and the field to
	 * report against.
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		if (row.getString("PROD_CLS_CODE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
					prodClsCodeField);
		}

		if (row.isNull("SHOP_NUM")) {
			throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
					shopNumField);
		}
	}

	private JLabel frnNumLabel;

	private JdbTextField frnNumField;

	private JLabel docDateLabel;

	private JdbTextField docDateField;

	private JLabel prodNameLabel;

	private JdbTextField prodNameField;

	private JLabel prodClsCodeLabel;

	private JPanel prodClsCodePanel;

	private JdbTextField prodClsCodeField;

	private JdbButton prodClsCodeButton;

	private JLabel shopNameLabel;

	private JPanel shopNumPanel;

	private JdbTextField shopNameField;

	private JLabel shopNumLabel;

	private JdbTextField shopNumField;

	private JdbButton shopNumButton;

	private JLabel opTimeLabel;

	private JdbTextField opTimeField;

	private JLabel smtTimeLabel;

	private JdbTextField smtTimeField;

	private JLabel trblTypeLabel;

	private JPanel trblTypePanel;

	private JdbTextField trblTypeField;

	private JdbButton trblTypeButton;

	private JLabel trblNameLabel;

	private JdbTextField trblNameField;

	private JLabel trblDescLabel;

	private JScrollPane trblDescScrollPane;

	private JdbTextArea trblDescArea;

	private JLabel remarksLabel;

	private JScrollPane remarksScrollPane;

	private JdbTextArea remarksArea;

	private JPanel footerLeftPanel;

	private JPanel footerRightPanel;

	private JLabel oprLabel;

	private JdbLabel oprNumLabel;

	private JdbLabel oprNameLabel;

	private JLabel smtrLabel;

	private JdbLabel smtrNumLabel;

	private JdbLabel smtrNameLabel;

	private JdbLabel progressDescLabel;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem submitMenuItem;

	/**
	 * Filled in prepared from the "BOOLEAN" codes and used as the pick list that turns EFFECTIVE
	 * into EFFECTIVE_DESC.
	 */
	private StorageDataSet effectiveCodes;

	/**
	 * Filled from the "FRN_PROG" codes; it turns PROGRESS into the PROGRESS_DESC shown in the
	 * footer label.
	 */
	private StorageDataSet progressCodes;

	/**
	 * Works out whether confirm ("PG" rows), redo and submit ("CN" rows) can run, combining each
	 * with its own privilege check.
	 */
	protected void showRowStatus() {
		String progressValue = masterDataSet.getString("PROGRESS");

		boolean value1 = false;
		boolean value2 = false;
		boolean value3 = false;

		// While the row has unsaved changes, all three flags stay false and every action is
		// disabled.
		if (!isModified()) {
			VariantHolder om = new VariantHolder();
			// Privileges are checked against Global.UNKNOWN_ID, not the row's SHOP_ID.
			BigDecimal shopId = Global.UNKNOWN_ID;

			// With several rows selected, each row is visited in turn, and a flag stays true only
			// if every row passes. For example, one "PG" row plus one "CN" row leaves all three
			// false. Because of short-circuiting, a flag that turns false makes no more privilege
			// calls for that action.
			if (listTable.getSelectedRowCount() > 1) {
				// Setting masterLoading and turning dataset events off stop the row moves in this
				// loop from firing the frame's row-change handling; the old values are put back in
				// the finally block.
				boolean masterDataLoadingBack = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int selectedRow = masterDataSet.getRow();
				try {
					int[] selectedRows = listTable.getSelectedRows();
					value1 = true;
					value2 = true;
					value3 = true;
					int[] rowArray;
					int j = (rowArray = selectedRows).length;
					for (int i = 0; i < j; i++) {
						int row = rowArray[i];

						masterDataSet.goToRow(row);

						progressValue = masterDataSet.getString("PROGRESS");

						// an action is enabled only if every selected row allows it
						value1 = value1 && (progressValue.equals("PG"))
								&& (SysUserPaHelper.validate(null,
										"FAULT_REPORT_NOTE_CONFIRM", shopId, om));

						value2 = value2 && (progressValue.equals("CN"))
								&& (SysUserPaHelper.validate(null,
										"FAULT_REPORT_NOTE_REDO", shopId, om));

						value3 = value3 && (progressValue.equals("CN"))
								&& (SysUserPaHelper.validate(null,
										"FAULT_REPORT_NOTE_SUBMIT", shopId, om));
					}
				} finally {
					// Goes back to the row that was current before the loop, so the user's
					// position is kept.
					masterDataSet.goToRow(selectedRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = masterDataLoadingBack;
				}
			} else {
				// With one row selected, the current row's PROGRESS value read at the top is
				// checked directly.
				value1 = (progressValue.equals("PG"))
						&& (SysUserPaHelper.validate(null,
								"FAULT_REPORT_NOTE_CONFIRM", shopId, om));

				value2 = (progressValue.equals("CN"))
						&& (SysUserPaHelper.validate(null,
								"FAULT_REPORT_NOTE_REDO", shopId, om));

				value3 = (progressValue.equals("CN"))
						&& (SysUserPaHelper.validate(null,
								"FAULT_REPORT_NOTE_SUBMIT", shopId, om));
			}
		}

		// Setting the opposite state first makes AbstractAction fire a property change even when
		// the final state is the same as before, so bound menu items always refresh.
		confirmAction.setEnabled(!value1);
		confirmAction.setEnabled(value1);

		redoAction.setEnabled(!value2);
		redoAction.setEnabled(value2);

		submitAction.setEnabled(!value3);
		submitAction.setEnabled(value3);
	}

	/**
	 * Runs the remote confirm, redo or submit through the shared worker for the current row or for
	 * every selected row, then reloads the returned entities in the hook.
	 */
	private void performAction(final Action action) {
		final int[] selectedRows = listTable.getSelectedRows();
		// The current internal row is saved so that both the work and the hook can come back to it
		// after moving through the selection.
		final long internalRow = masterDataSet.getInternalRow();

		// The array is created only for a selection of more than one row; null means a single call
		// on the current row. The loop fills in internal row ids so the hook can find the same
		// rows again.
		final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String actionName = "";

				// The action type selects the method name; the three action classes are the only
				// callers, so a name is always found.
				if (action instanceof ConfirmAction) {
					actionName = "confirm";
				} else if (action instanceof RedoAction) {
					actionName = "redo";
				} else if (action instanceof SubmitAction) {
					actionName = "submit";
				}

				// Reflection finds confirm, redo or submit by the shared signature (key, result
				// holder, message holder), so one code path serves all three.
				Method method = FaultReportNote.class.getMethod(actionName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });

				FaultReportNote bizStub = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(FaultReportNote.class);

				VariantHolder om = new VariantHolder();
				VariantHolder rsh = new VariantHolder();

				// Multi-row mode moves through the selection with events off and masterLoading
				// set, as showRowStatus does, so buildKey reads each row's key.
				if (internalRows != null) {
					boolean masterDataLoadingBack = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] results = null;
					try {
						results = new Object[internalRows.length];
						for (int i = 0; i < internalRows.length; i++) {
							masterDataSet.goToRow(selectedRows[i]);

							internalRows[i] = masterDataSet.getInternalRow();

							// A fresh result set for each call stops a row from getting the
							// previous row's data.
							rsh.value = new TransientRecordSet();

							// A false return ends the loop with the server's message; no results
							// array is returned after such a failure.
							if (!(((Boolean) method.invoke(bizStub,
									new Object[] { buildKey(), rsh, om }))
									.booleanValue())) {
								throw new RemoteException((String) om.value);
							}

							results[i] = rsh.value;
						}
					} finally {
						// In the finally block, the position, masterLoading and dataset events are
						// restored whether the loop ends or fails.
						masterDataSet.goToInternalRow(internalRow);
						masterLoading = masterDataLoadingBack;
						masterDataSet.enableDataSetEvents(true);
					}
					return results;
				} else {
					// The single-row path calls on the current row and returns its one record set.
					rsh.value = new TransientRecordSet();
					if (!(((Boolean) method.invoke(bizStub, new Object[] {
							buildKey(), rsh, om })).booleanValue())) {
						throw new RemoteException((String) om.value);
					}
					return rsh.value;
				}
			}
		});

		// The hook gets the work's result and puts it back into the dataset, in the shape the work
		// built: an array for many rows, a single record set otherwise.
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook removes itself from the shared worker first, so a later run of the
				// worker does not call it again.
				worker.setHook(null);

				if (internalRows != null) {
					boolean masterDataLoadingBack = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < internalRows.length; i++) {
							// Rows are found by internal row id, and results[i] belongs to
							// internalRows[i] because the work filled both with the same index.
							masterDataSet.goToInternalRow(internalRows[i]);
							loadEntity((RecordSet) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(internalRow);
						masterLoading = masterDataLoadingBack;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet) result);
				}
				// Runs after the reload, so action states reflect the new PROGRESS values.
				showStatus();
			}
		});

		worker.start();
	}

	/**
	 * Captions come from the data model; this and the two classes below differ only in caption and
	 * in the field they pass to performAction.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			performAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			performAction(redoAction);
		}
	}

	private class SubmitAction extends AbstractAction {
		SubmitAction() {
			super(DataModel.getDefault().getCaption("SUBMIT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			performAction(submitAction);
		}
	}

	/**
	 * Sets up the master dataset's columns, the pick-list datasets, the extra-operation menu items
	 * and the form and footer layouts. The local masterDataSet is only a shortcut to the inherited
	 * field.
	 */
	private void buildComponents() throws Exception {
		StorageDataSet masterDataSet = this.masterDataSet;

		// Created here, empty, so the pick-list descriptors below can refer to them before
		// prepared loads their rows.
		effectiveCodes = new StorageDataSet();
		progressCodes = new StorageDataSet();

		// Each column is bound to a data-model entry by its TABLE.COLUMN name; setVisible(0) hides
		// id and raw-code columns from the list table.
		Column frnShopIdColumn = new Column();
		frnShopIdColumn.setVisible(0);
		frnShopIdColumn.setModel("FRN.SHOP_ID");

		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");

		Column shopNumColumn = new Column();
		// Change and custom-edit listeners are attached to the three lookup columns; a JdbButton
		// bound to the same column calls the custom-edit listener.
		shopNumColumn
				.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
		shopNumColumn
				.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column frnNumColumn = new Column();
		frnNumColumn.setModel("FRN.FRN_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("FRN.DOC_DATE");

		Column frnUnitIdColumn = new Column();
		frnUnitIdColumn.setVisible(0);
		frnUnitIdColumn.setModel("FRN.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("FRN.PROD_CLS_ID");

		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn
				.addColumnChangeListener(new MasterDataSetProdClsCodeColumnChangeListener());
		prodClsCodeColumn
				.addColumnCustomEditListener(new MasterDataSetProdClsCodeColumnCustomEditListener());
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodNameColumn = new Column();
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column trblTypeColumn = new Column();
		trblTypeColumn
				.addColumnChangeListener(new MasterDataSetTrblTypeColumnChangeListener());
		trblTypeColumn
				.addColumnCustomEditListener(new MasterDataSetTrblTypeColumnCustomEditListener());
		trblTypeColumn.setModel("FRN.TRBL_TYPE");

		Column trblNameColumn = new Column();
		trblNameColumn.setModel("TRBL_TYPE.TRBL_NAME");

		Column trblDescColumn = new Column();
		trblDescColumn.setVisible(0);
		trblDescColumn.setModel("FRN.TRBL_DESC");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("FRN.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("FRN.OP_TIME");

		Column smtrIdColumn = new Column();
		smtrIdColumn.setVisible(0);
		smtrIdColumn.setModel("FRN.SMTR_ID");

		Column smtrNumColumn = new Column();
		smtrNumColumn.setModel("SMTR.SMTR_NUM");

		Column smtrNameColumn = new Column();
		smtrNameColumn.setModel("SMTR.SMTR_NAME");

		Column frnSmtTimeColumn = new Column();
		frnSmtTimeColumn.setModel("FRN.SMT_TIME");

		Column frnEffectiveColumn = new Column();
		frnEffectiveColumn.setModel("FRN.EFFECTIVE");
		frnEffectiveColumn.setVisible(0);

		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// Lookup: the row's EFFECTIVE value is matched against CODE in effectiveCodes, and the
		// DESCRIPTION found is shown; progressDescColumn does the same for PROGRESS.
		effectiveDescColumn.setPickList(new PickListDescriptor(effectiveCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));

		Column frnProgressColumn = new Column();
		frnProgressColumn.setModel("FRN.PROGRESS");
		frnProgressColumn.setVisible(0);

		Column progressDescColumn = new Column();
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		progressDescColumn.setPickList(new PickListDescriptor(progressCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));

		Column frnRemarksColumn = new Column();
		frnRemarksColumn.setVisible(0);
		frnRemarksColumn.setModel("FRN.REMARKS");

		// The order of this array sets the column order in the dataset; the column names used by
		// the fields and listeners come from these models.
		masterDataSet.setColumns(new Column[] { frnNumColumn, frnShopIdColumn,
				shopNameColumn, shopNumColumn, docDateColumn, frnUnitIdColumn,
				unitCodeColumn, unitNameColumn, prodClsIdColumn,
				prodClsCodeColumn, prodNameColumn, trblTypeColumn,
				trblNameColumn, trblDescColumn, oprIdColumn, oprNumColumn,
				oprNameColumn, opTimeColumn, smtrIdColumn, smtrNumColumn,
				smtrNameColumn, frnSmtTimeColumn, frnEffectiveColumn,
				effectiveDescColumn, frnProgressColumn, progressDescColumn,
				frnRemarksColumn });

		// The dataset has to be open before the data-aware fields below are bound to it.
		masterDataSet.open();

		this.setTitle(DataModel.getDefault().getCaption("FRN"));

		// In these layouts, the fixed 5-pixel columns and rows act as spacers between the
		// zero-width cells that hold components.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5 };
		detailSummaryExtendedPanel.setLayout(gridBagLayout1);

		formFooterPanel.setLayout(new BorderLayout());

		formPane.setResizeWeight(0.0D);

		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
		gridBagLayout2.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
				0, 5, 0, 0, 5 };
		masterPanel.setLayout(gridBagLayout2);

		// Sizes the list pane from the row height; for example, 20-pixel rows give 240 by 260
		// pixels.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 12, listTable.getRowHeight() * 13));

		// setAction replaces the menu text with the action's name, which is the same caption, so
		// the setText call either before or after has the same result.
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);

		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();

		submitMenuItem = new JMenuItem();
		submitMenuItem.setAction(submitAction);
		submitMenuItem.setText(DataModel.getDefault().getCaption("SUBMIT"));
		extOpMenu.add(submitMenuItem);

		this.frnNumLabel = new JLabel();
		this.frnNumLabel.setText(DataModel.getDefault().getLabel("FRN.FRN_NUM"));
		// GridBagConstraints here use anchor 17 (WEST) for labels and 10 (CENTER) with fill 2
		// (HORIZONTAL) for fields; the text areas use fill 1 (BOTH).
		this.masterPanel.add(this.frnNumLabel, new GridBagConstraints(1, 0, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.frnNumField = new JdbTextField();
		this.frnNumField.setDataSet(this.masterDataSet);
		this.frnNumField.setEditable(false);
		this.frnNumField.setColumnName("FRN_NUM");
		this.masterPanel.add(this.frnNumField, new GridBagConstraints(2, 0, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.docDateLabel = new JLabel();
		this.docDateLabel.setText(DataModel.getDefault().getLabel(
				"FRN.DOC_DATE"));
		this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.docDateField = new JdbTextField();
		this.docDateField.setDataSet(this.masterDataSet);
		this.docDateField.setColumnName("DOC_DATE");
		this.docDateField.setEditable(false);
		this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.prodClsCodeLabel = new JLabel();
		// The activeCaption color marks the product class and shop number labels, the two columns
		// validateMaster requires.
		this.prodClsCodeLabel.setForeground(SystemColor.activeCaption);
		this.prodClsCodeLabel.setText(DataModel.getDefault().getLabel(
				"PROD_CLS.PROD_CLS_CODE"));
		this.prodClsCodeLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.prodClsCodeLabel, new GridBagConstraints(1, 2,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.prodClsCodePanel = new JPanel();
		this.prodClsCodePanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.prodClsCodePanel, new GridBagConstraints(2, 2,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.prodClsCodeField = new JdbTextField();
		this.prodClsCodeField.setDataSet(this.masterDataSet);
		this.prodClsCodeField.setColumnName("PROD_CLS_CODE");
		this.prodClsCodePanel.add(this.prodClsCodeField);

		this.prodClsCodeButton = new JdbButton();
		this.prodClsCodeButton.setDataSet(this.masterDataSet);
		this.prodClsCodeButton.setColumnName("PROD_CLS_CODE");
		this.prodClsCodeButton.setMargin(new Insets(0, 0, 0, 0));
		// A find-icon button bound to the same column sits east of the text field; pressing it
		// runs the column's custom-edit picker.
		this.prodClsCodeButton.setIcon(new ImageIcon(getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));
		this.prodClsCodePanel.add(this.prodClsCodeButton, "East");

		this.prodNameLabel = new JLabel();
		this.prodNameLabel.setText(DataModel.getDefault().getLabel(
				"PROD_CLS.PROD_NAME"));
		this.masterPanel.add(this.prodNameLabel, new GridBagConstraints(4, 2, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.prodNameField = new JdbTextField();
		this.prodNameField.setEditable(false);
		this.prodNameField.setDataSet(this.masterDataSet);
		this.prodNameField.setColumnName("PROD_NAME");
		this.masterPanel.add(this.prodNameField, new GridBagConstraints(5, 2, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.shopNumLabel = new JLabel();
		this.shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NUM"));
		this.shopNumLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.shopNumLabel, new GridBagConstraints(1, 4, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.shopNumPanel = new JPanel();
		this.shopNumPanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.shopNumPanel, new GridBagConstraints(2, 4, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.shopNumField = new JdbTextField();
		this.shopNumField.setDataSet(this.masterDataSet);
		this.shopNumField.setColumnName("SHOP_NUM");
		this.shopNumPanel.add(this.shopNumField);

		this.shopNumButton = new JdbButton();
		this.shopNumButton.setDataSet(this.masterDataSet);
		this.shopNumButton.setColumnName("SHOP_NUM");
		this.shopNumButton.setMargin(new Insets(0, 0, 0, 0));
		this.shopNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));
		this.shopNumPanel.add(this.shopNumButton, "East");

		this.shopNameLabel = new JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NAME"));
		this.masterPanel.add(this.shopNameLabel, new GridBagConstraints(4, 4, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.shopNameField = new JdbTextField();
		this.shopNameField.setDataSet(this.masterDataSet);
		this.shopNameField.setColumnName("SHOP_NAME");
		this.shopNameField.setEditable(false);
		this.masterPanel.add(this.shopNameField, new GridBagConstraints(5, 4, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("FRN.OP_TIME"));
		this.masterPanel.add(this.opTimeLabel, new GridBagConstraints(1, 6, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.opTimeField = new JdbTextField();
		this.opTimeField.setColumns(15);
		this.opTimeField.setDataSet(this.masterDataSet);
		this.opTimeField.setColumnName("OP_TIME");
		this.opTimeField.setEditable(false);
		this.masterPanel.add(this.opTimeField, new GridBagConstraints(2, 6, 1, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.smtTimeLabel = new JLabel();
		this.smtTimeLabel.setText(DataModel.getDefault().getLabel(
				"FRN.SMT_TIME"));
		this.masterPanel.add(this.smtTimeLabel, new GridBagConstraints(4, 6, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.smtTimeField = new JdbTextField();
		this.smtTimeField.setColumns(15);
		this.smtTimeField.setDataSet(this.masterDataSet);
		this.smtTimeField.setEditable(false);
		this.smtTimeField.setColumnName("SMT_TIME");
		this.masterPanel.add(this.smtTimeField, new GridBagConstraints(5, 6, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.trblTypeLabel = new JLabel();
		this.trblTypeLabel.setText(DataModel.getDefault().getLabel(
				"FRN.TRBL_TYPE"));
		this.masterPanel.add(this.trblTypeLabel, new GridBagConstraints(1, 8, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.trblTypePanel = new JPanel();
		this.trblTypePanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.trblTypePanel, new GridBagConstraints(2, 8, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.trblTypeField = new JdbTextField();
		this.trblTypeField.setDataSet(this.masterDataSet);
		this.trblTypeField.setColumnName("TRBL_TYPE");
		this.trblTypePanel.add(this.trblTypeField);

		this.trblTypeButton = new JdbButton();
		this.trblTypeButton.setDataSet(this.masterDataSet);
		this.trblTypeButton.setColumnName("TRBL_TYPE");
		this.trblTypeButton.setMargin(new Insets(0, 0, 0, 0));
		this.trblTypeButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/"
								+ "find.png")));
		this.trblTypePanel.add(this.trblTypeButton, "East");

		this.trblNameLabel = new JLabel();
		this.trblNameLabel.setText(DataModel.getDefault().getLabel(
				"TRBL_TYPE.TRBL_NAME"));
		this.masterPanel.add(this.trblNameLabel, new GridBagConstraints(4, 8, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.trblNameField = new JdbTextField();
		this.trblNameField.setDataSet(this.masterDataSet);
		this.trblNameField.setColumnName("TRBL_NAME");
		this.trblNameField.setEditable(false);
		this.masterPanel.add(this.trblNameField, new GridBagConstraints(5, 8, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		this.trblDescLabel = new JLabel();
		this.trblDescLabel.setText(DataModel.getDefault().getLabel(
				"FRN.TRBL_DESC"));
		this.masterPanel.add(this.trblDescLabel, new GridBagConstraints(1, 10,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.trblDescScrollPane = new JScrollPane();
		// The text areas span 8 columns and 2 rows and take the vertical weight, so extra height
		// goes to them.
		this.masterPanel.add(this.trblDescScrollPane, new GridBagConstraints(2,
				10, 8, 2, 0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		this.trblDescArea = new JdbTextArea();
		this.trblDescArea.setRows(2);
		this.trblDescArea.setColumns(30);
		this.trblDescArea.setDataSet(this.masterDataSet);
		this.trblDescArea.setColumnName("TRBL_DESC");
		this.trblDescScrollPane.setViewportView(this.trblDescArea);

		this.remarksLabel = new JLabel();
		this.remarksLabel.setText(DataModel.getDefault().getLabel(
				"FRN.REMARKS"));
		this.masterPanel.add(this.remarksLabel, new GridBagConstraints(1, 13, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.remarksScrollPane = new JScrollPane();
		this.masterPanel.add(this.remarksScrollPane, new GridBagConstraints(2,
				13, 8, 2, 0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

		this.remarksArea = new JdbTextArea();
		this.remarksArea.setRows(2);
		this.remarksArea.setColumns(30);
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);

		this.footerLeftPanel = new JPanel();
		this.formFooterPanel.add(this.footerLeftPanel, "West");

		// Shows PROGRESS_DESC, the looked-up description of the row's progress code.
		this.progressDescLabel = new JdbLabel();
		this.footerLeftPanel.add(this.progressDescLabel);
		this.progressDescLabel.setDataSet(this.masterDataSet);
		this.progressDescLabel.setColumnName("PROGRESS_DESC");

		// The right footer shows the OPR and SMTR numbers and names from the current row.
		this.footerRightPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5,
				0, 5 };
		this.footerRightPanel.setLayout(gridBagLayout3);
		this.formFooterPanel.add(this.footerRightPanel, "East");

		this.oprLabel = new JLabel();
		this.footerRightPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		this.oprNumLabel = new JdbLabel();
		this.oprNumLabel.setDataSet(this.masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.footerRightPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.oprNameLabel = new JdbLabel();
		this.footerRightPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");

		this.smtrLabel = new JLabel();
		this.footerRightPanel.add(this.smtrLabel, new GridBagConstraints(6, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.smtrLabel.setText(DataModel.getDefault().getLabel("SMTR"));

		this.smtrNumLabel = new JdbLabel();
		this.smtrNumLabel.setDataSet(this.masterDataSet);
		this.smtrNumLabel.setColumnName("SMTR_NUM");
		this.footerRightPanel.add(this.smtrNumLabel, new GridBagConstraints(7, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		this.smtrNameLabel = new JdbLabel();
		this.footerRightPanel.add(this.smtrNameLabel, new GridBagConstraints(9,
				1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.smtrNameLabel.setDataSet(this.masterDataSet);
		this.smtrNameLabel.setColumnName("SMTR_NAME");
	}

	/**
	 * Adds pickers to the filter conditions SHOP_NUM, PROD_CLS_CODE, TRBL_TYPE, SMTR_NUM and
	 * OPR_NUM; each one opens a multi-select dialog and writes the chosen codes into the condition
	 * value.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper
				.bindPicker(
						conditionItems,
						new String[] { "SHOP_NUM", "PROD_CLS_CODE",
								"TRBL_TYPE", "SMTR_NUM", "OPR_NUM" },
						new ConditionValuePickable() {
							public boolean pick(ConditionItem item,
									VariantHolder value) {
								Object newValue = null;
								String itemName = item.name;

								BigDecimal unitId = (BigDecimal) Consumer
										.getDefaultConsumer().getEnv("OWNER_ID");
								RecordSet rs;
								// Shops are picked under the current owner unit, and their
								// UNIT_NUM values are used.
								if (itemName.equals("SHOP_NUM")) {
									if ((rs = SysOwnerUnitSelectDialog.select(
											FaultReportNoteFrame.this, unitId,
											"SH", null, true, true)) != null) {
										// Several picks give a String array of codes in record
										// order; for example, three shops give three UNIT_NUM
										// strings. One pick gives a plain String.
										if (rs.recordCount() > 1) {
											newValue = new String[rs
													.recordCount()];
											for (int i = 0; i < rs
													.recordCount(); i++) {
												((String[]) newValue)[i] = rs
														.getRecord(i).getField(
																"UNIT_NUM")
														.getString();
											}
										} else {
											newValue = rs.getRecord(0)
													.getField("UNIT_NUM")
													.getString();
										}
									}
								} else if (itemName.equals("PROD_CLS_CODE")) {
									if ((rs = ProductClassSelectDialog.select(
											FaultReportNoteFrame.this, null,
											true, false)) != null) {
										if (rs.recordCount() > 1) {
											newValue = new String[rs
													.recordCount()];
											for (int i = 0; i < rs
													.recordCount(); i++) {
												((String[]) newValue)[i] = rs
														.getRecord(i).getField(
																"PROD_CLS_CODE")
														.getString();
											}
										} else {
											newValue = rs.getRecord(0)
													.getField("PROD_CLS_CODE")
													.getString();
										}
									}
								} else if (itemName.equals("OPR_NUM")
										|| (itemName.equals("SMTR_NUM"))) {
									// OPR_NUM and SMTR_NUM share the personnel picker and both use
									// PRSNL_NUM.
									if ((rs = SysOwnerPersonnelSelectDialog
											.select(FaultReportNoteFrame.this,
													unitId, "US", null, true,
													false)) != null) {
										if (rs.recordCount() > 1) {
											newValue = new String[rs
													.recordCount()];
											for (int i = 0; i < rs
													.recordCount(); i++) {
												((String[]) newValue)[i] = rs
														.getRecord(i).getField(
																"PRSNL_NUM")
														.getString();
											}
										} else {
											newValue = rs.getRecord(0)
													.getField("PRSNL_NUM")
													.getString();
										}
									}
								} else if (itemName.equals("TRBL_TYPE")) {
									if ((rs = new TroubleTypeFrame().select(
											FaultReportNoteFrame.this, true,
											true)) != null) {
										if (rs.recordCount() > 1) {
											newValue = new String[rs
													.recordCount()];
											for (int i = 0; i < rs
													.recordCount(); i++) {
												((String[]) newValue)[i] = rs
														.getRecord(i).getField(
																"TRBL_TYPE")
														.getString();
											}
										} else {
											newValue = rs.getRecord(0)
													.getField("TRBL_TYPE")
													.getString();
										}
									}
								}
								// A cancelled dialog leaves newValue null, so the condition keeps
								// its value and the picker returns false.
								if (newValue != null) {
									value.value = newValue;
								}
								return newValue != null;
							}
						});
	}
}
