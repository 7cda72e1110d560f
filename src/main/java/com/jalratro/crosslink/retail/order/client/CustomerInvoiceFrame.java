/*
 * Lists, edits and advances customer invoices, where each invoice is filled from one customer
 * delivery order and then moved through its states by remote calls. prepareData fetches code
 * tables and parameters, prepared copies them into local pick-list datasets, and jbInit builds the
 * master columns, the report columns and the form. Column listeners on CDO_NUM, FSCL_UNIT_CODE,
 * FWDR_NUM and TAX_RATE look values up and write the derived columns, sharing the picked records
 * and the loading flag between them. showRowStatus enables the nine state actions from PROGRESS,
 * SUSPENDED, CANCELLED and the user's privileges. runAction then sends the chosen action to the
 * server through the worker and reloads the changed rows in its hook.
 */
package com.jalratro.crosslink.retail.order.client;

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
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.retail.order.intf.CustomerDeliveryOrder;
import com.jalratro.crosslink.retail.order.intf.CustomerInvoice;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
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
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CustomerInvoiceFrame extends MasterDetailFrame {

	/**
	 * Captured once, when the frame is created, from the session's OWNER_ID. The CDO change
	 * listener compares retail circle units against this value, while the forwarder listeners,
	 * afterInsert and the condition picker read OWNER_ID from the environment again on each call.
	 */
	BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	/**
	 * Looked up by the frame's own package plus ".Res". It supplies the two retail circle scope
	 * messages used by the CDO change listener; every other caption and sentence comes from
	 * DataModel.
	 */
	private static ResourceBundle resourceBundle =
			ResourceBundle.getBundle(CustomerInvoiceFrame.class.getPackage().getName() + ".Res");

	/**
	 * Each action field holds the single instance of its class. The same instance is bound to its
	 * menu item in jbInit, enabled or disabled in showStatus and showRowStatus, and passed to
	 * runAction, which tells the actions apart only by their class.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private PostAction postAction = new PostAction();

	private UnpostAction unpostAction = new UnpostAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private JdbTextField civCntField;

	private JLabel civCntLabel;

	private JPanel basicInfoPanel;

	private JdbTextField cuoNumField;

	private JLabel cuoNumLabel;

	private JPanel cdoNumPanel;

	private JdbButton cdoNumButton;

	private JdbTextField cdoNumField;

	private JLabel cdoNumLabel;

	private JdbTextArea remarksArea;

	private JScrollPane remarksScrollPane;

	private JPanel remarksPanel;

	private StorageDataSet booleanCodeSet;

	private StorageDataSet docTypeSet;

	private StorageDataSet specSet;

	private StorageDataSet colorSet;

	private StorageDataSet editionSet;

	private JPanel footerEastPanel;

	private StorageDataSet progressCodeSet;

	private JLabel rccLabel;

	private JdbTextField rccNameField;

	private JLabel crrNumLabel;

	private JdbTextField crrNumField;

	private JLabel civTitleLabel;

	private JdbTextField civTitleField;

	private JLabel ttlValLabel;

	private JdbTextField ttlValField;

	private JLabel taxRateLabel;

	private JdbTextField taxRateField;

	private JLabel ttlTaxLabel;

	private JdbTextField ttlTaxField;

	private JLabel fsclUnitCodeLabel;

	private JdbTextField fsclUnitCodeField;

	private JLabel fsclUnitNameLabel;

	private JdbTextField fsclUnitNameField;

	private JLabel civNumLabel;

	private JdbTextField civNumField;

	private JLabel docDateLabel;

	private JdbTextField docDateField;

	private JLabel fsclDateLabel;

	private JdbTextField fsclDateField;

	private JLabel chkTimeLabel;

	private JdbTextField chkTimeField;

	private JPanel basicInfoFillerPanel;

	private JLabel opTimeLabel;

	private JdbTextField opTimeField;

	private JdbLabel oprNumLabel;

	private JPanel oprChkrPanel;

	private JPanel progressPanel;

	private JdbLabel progressDescLabel;

	private JLabel suspendedLabel;

	private JLabel cancelledLabel;

	private JMenuItem redoMenuItem;

	private JMenuItem confirmMenuItem;

	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem postMenuItem;

	private JMenuItem unpostMenuItem;

	private JPanel detailSummaryPanel;

	private JLabel oprLabel;

	private JdbLabel oprNameLabel;

	private JdbLabel chkrNameLabel;

	private JLabel chkrLabel;

	private JLabel delivWayLabel;

	private JdbComboBox delivWayComboBox;

	private JLabel ttlQtyLabel;

	private JdbTextField ttlQtyField;

	private JLabel exCivNumLabel;

	private JdbTextField exCivNumField;

	private JPanel footerFillerPanel;

	private JdbLabel ttlValSumLabel;

	private JLabel ttlValFooterLabel;

	private JdbLabel ttlQtySumLabel;

	private JLabel ttlQtyFooterLabel;

	private StorageDataSet delivWayCodeSet;

	private StorageDataSet rccSet;

	private JdbTextField fwdrNameField;

	private JLabel fwdrNameLabel;

	private JdbButton fwdrNumButton;

	private JdbTextField fwdrNumField;

	private JPanel fwdrNumPanel;

	private JLabel fwdrNumLabel;

	/**
	 * Raised by the CDO change listener while it copies delivery order values into the master row.
	 * The forwarder change listener returns at once while it is true, so the copy cannot start a
	 * forwarder lookup.
	 */
	boolean loading = false;

	/**
	 * Header record of the last delivery order, set either by the picker or by the CDO change
	 * listener's own lookup. The change listener sets it back to null after copying, so no stale
	 * order outlives one edit.
	 */
	private Record cdoRecord;

	/**
	 * Unit record chosen in the fiscal unit dialog. The change listener reuses it, without calling
	 * the server, only when its UNIT_CODE equals the value being validated, and clears it once the
	 * id and name are written.
	 */
	private Record fsclUnitRecord;

	/**
	 * Forwarder unit chosen in the dialog, matched by UNIT_NUM in the same way as the fiscal unit
	 * record, and cleared after FWDR_ID and FWDR_NAME are written.
	 */
	private Record fwdrUnitRecord;

	/**
	 * Detail lines of a delivery order. The CDO change listener sets and then clears it, and
	 * buildReportDataSource resets it and fills it again on every print, so its contents never
	 * last between two uses.
	 */
	private RecordSet cdoDetailRecordSet;

	/**
	 * Holds the delivery order detail lines for printing. Its columns are built in jbInit, and it
	 * is emptied and refilled by buildReportDataSource for each report.
	 */
	private StorageDataSet reportDataSet;

	/**
	 * Number of days the document date filter covers by default. -1 stays when the
	 * DEFAULT_DAYS_IN_DOC_FILTER parameter cannot be read, and initializeFilter treats any value
	 * below 1 as no default.
	 */
	private int defaultDaysInFilter = -1;

	/**
	 * The action classes differ only in their caption and in the class runAction maps to a server
	 * method name. The caption comes from DataModel when the frame is built, and no icon is set.
	 */
	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}

	}

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}

	}

	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}

	}

	private class UncheckAction extends AbstractAction {

		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}

	}

	private class PostAction extends AbstractAction {

		PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(postAction);
		}

	}

	private class UnpostAction extends AbstractAction {

		UnpostAction() {
			// The REVERSE_ACTION caption is used as a MessageFormat pattern, with the POST_ACCOUNT
			// caption as its first argument, so the text of unpost follows the text of post.
			// unpostMenuItem builds the same string again in jbInit.
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("POST_ACCOUNT")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(unpostAction);
		}

	}

	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}

	}

	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}

	}

	private class AbolishAction extends AbstractAction {

		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The prompt names the document through the CIV caption. Any answer other than Yes,
			// including closing the dialog, returns before runAction, so nothing reaches the
			// server.
			if (JOptionPane.showConfirmDialog(CustomerInvoiceFrame.this, MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().getCaption("CIV")),
					getTitle(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			runAction(abolishAction);
		}

	}

	/**
	 * Runs one state change (confirm, redo, check and so on) on the server in the background
	 * worker. The worker picks the remote method by the action's class, so each action class below
	 * must have a CustomerInvoice method of the same name taking (Object, VariantHolder,
	 * VariantHolder) and returning Boolean.
	 */
	private void runAction(final Action action) {
		// The selection and the current internal row are captured now, on the calling thread. The
		// worker and the hook run later, and by then the user may have changed the selection.
		final int[] rows = listTable.getSelectedRows();
		// The internal row of the current record. In the single-row path this is the record acted
		// on. After a batch it is the record both the worker and the hook return to, whatever row
		// they visited last.
		final long row = masterDataSet.getInternalRow();
		// rowSet is only allocated for a multi-row selection. Its null value is what sends both
		// the worker and the hook down the single-row path.
		final long[] rowSet = (rows.length > 1) ? new long[rows.length] : null;
		// The worker object only stores the code here. It is run when worker.start() is called at
		// the end of this method, and its return value is what the hook below receives.
		worker.setWorker(new WireWorker.Worker() {

			public Object work() throws Throwable {
				// Any Action that is not one of the nine classes keeps the empty name.
				// Class.getMethod then throws NoSuchMethodException, and work() ends with that
				// exception instead of calling the server.
				String methodName = "";
				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof CheckAction) {
					methodName = "check";
				} else if (action instanceof UncheckAction) {
					methodName = "uncheck";
				} else if (action instanceof PostAction) {
					methodName = "post";
				} else if (action instanceof UnpostAction) {
					methodName = "unpost";
				} else if (action instanceof SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof ResumeAction) {
					methodName = "resume";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				}
				// The lookup is by name and exact parameter types, so a server method declared
				// with narrower types would not be found. Its return value is cast to Boolean and
				// unboxed below, so the method must return a non-null Boolean.
				Method method = CustomerInvoice.class.getMethod(methodName, new Class[] {
					Object.class,
					VariantHolder.class,
					VariantHolder.class
				});
				// Both holders are out parameters the server fills in. In a batch they are reused
				// for every row: entity gets a fresh TransientRecordSet before each call, and
				// message is read only when a call returns false.
				VariantHolder message = new VariantHolder();
				VariantHolder entity = new VariantHolder();
				// A new stub is made from the current session on every run. The same stub serves
				// every row of a batch.
				CustomerInvoice customerInvoice = new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(CustomerInvoice.class);

				// Batch path. Each selected row is visited in turn so that buildKey() reads that
				// row's key. Events are off and masterLoading is set while doing so, so moving
				// through the rows does not refresh the detail view or run the row-change logic.
				if (rowSet != null) {
					// The earlier value of masterLoading is kept so that a nested run of this
					// code, with masterLoading already true, does not turn it off early in the
					// finally block.
					boolean masterLoadingChanged = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					// result[i] receives the entity returned for rows[i]. It is returned to the
					// hook only when every row has succeeded.
					Object[] result = new Object[rowSet.length];
					try {
						for (int i = 0; i < rowSet.length; ++i) {
							// rows holds the selected table indices captured at the start of
							// runAction, so each one is taken as the position of the same record
							// in masterDataSet.
							masterDataSet.goToRow(rows[i]);
							// The internal row id is stored because view row indices can shift
							// once the rows are reloaded. The hook uses these ids to find the same
							// records again.
							rowSet[i] = masterDataSet.getInternalRow();
							entity.value = new TransientRecordSet();
							// A false result stops the whole batch at the first failing row. Rows
							// already processed on the server stay changed, but none of their
							// results reach the hook.
							if (!(Boolean) method.invoke(customerInvoice, new Object[] {
									buildKey(),
									entity,
									message
							})) {
								// The server's text in message becomes the exception message, and
								// the throw passes through the finally block below, so the dataset
								// position and events are restored before the worker sees the
								// failure.
								throw new RemoteException(
										(String) message.value);
							}
							result[i] = entity.value;
						}
						// The array is returned only after the loop has finished, while
						// masterDataSet is still on the last visited row. The finally block then
						// moves it back to the captured row.
						return result;
					} finally {
						masterDataSet.goToInternalRow(row);
						masterLoading = masterLoadingChanged;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// current is where the dataset stands when the worker runs. It can differ from
					// row if the user moved between clicking and the worker starting, which is why
					// the key is read from row and the position is then put back.
					long current = masterDataSet.getInternalRow();
					boolean masterLoadingChanged = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object key;
					try {
						masterDataSet.goToInternalRow(row);
						// buildKey reads the current row, so it must run while the dataset is on
						// the captured row. The key is taken before any remote call, so the
						// dataset is not kept off its position during the server round trip.
						key = buildKey();
					} finally {
						masterDataSet.goToInternalRow(current);
						masterLoading = masterLoadingChanged;
						masterDataSet.enableDataSetEvents(true);
					}
					// An empty record set for the server to fill with the invoice as it is after
					// the change. It is returned as the result only when the call succeeds.
					entity.value = new TransientRecordSet();
					if (!(Boolean) method.invoke(customerInvoice, new Object[] {
							key,
							entity,
							message
					})) {
						// In the single-row path a false result also becomes a RemoteException
						// with the server's message, and the hook receives nothing for this run.
						throw new RemoteException((String) message.value);
					}
					return entity.value;
				}
			}

		});
		// The hook receives the value work() returned: an Object[] of record sets in the batch
		// path, or one record set otherwise. It casts according to the same rowSet test the worker
		// used.
		worker.setHook(new WireWorker.Hook() {

			// The hook clears itself first, so a later worker run without a new hook does not
			// reload entities from this run.
			public void hook(Object result) {
				worker.setHook(null);
				// rowSet was filled with internal row ids during work(). Using them here, rather
				// than the table indices, finds the same records even if the view order changed
				// meanwhile.
				if (rowSet != null) {
					boolean masterLoadingChanged = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < rowSet.length; ++i) {
							// Results are matched to rows by position. result[i] belongs to
							// rowSet[i] because both arrays were filled in the same loop order.
							masterDataSet.goToInternalRow(rowSet[i]);
							// Each returned record set is passed to loadEntity while its own row
							// is current, so every selected invoice takes its new PROGRESS,
							// SUSPENDED and CANCELLED values from the server.
							loadEntity((RecordSet) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(row);
						masterLoading = masterLoadingChanged;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// As in the worker, the position at hook time is saved, the captured row is
					// loaded, and then the position is put back, so the user stays on the row they
					// are viewing.
					long current = masterDataSet.getInternalRow();
					boolean masterLoadingChanged = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						masterDataSet.goToInternalRow(row);
						loadEntity((RecordSet) result);
					} finally {
						masterDataSet.goToInternalRow(current);
						masterLoading = masterLoadingChanged;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				// Refreshing the status after reloading lets the enabled state of each action
				// follow the new PROGRESS, SUSPENDED and CANCELLED values.
				showStatus();
			}

		});
		// Nothing happens on the server until this call. The worker and hook set above replace any
		// earlier ones held by the shared worker field.
		worker.start();
	}

	/**
	 * Registered on the CDO_NUM column in jbInit. The value it returns is then checked by
	 * MasterDataSetCdoNumColumnChangeListener like a typed number.
	 */
	private class MasterDataSetCdoNumColumnCustomEditListener implements ColumnCustomEditListener {

		/**
		 * Opens the delivery order picker with a fixed filter: effective, not suspended, and no
		 * invoice number yet. The filter tree is rebuilt on every call, so earlier conditions do
		 * not carry over.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			ConditionLeafNode effectiveNode;
			ConditionLeafNode suspendedNode;
			ConditionLeafNode civNumNode;

			// filterTree is a shared field of the frame, so it is cleared first. Otherwise nodes
			// from an earlier condition built on it would still be part of the search.
			filterTree.clear();

			filterTree.setRoot(new ConditionJointNode("AND"));

			// Each leaf takes a field name, a field format and an operator. The three leaves sit
			// under one AND node, so a delivery order must meet every condition to be listed.
			effectiveNode = new ConditionLeafNode("EFFECTIVE", RecordFieldFormat.STRING, "=");
			effectiveNode.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), effectiveNode);

			suspendedNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			suspendedNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), suspendedNode);

			civNumNode = new ConditionLeafNode("CIV_NUM", RecordFieldFormat.STRING, "ISN");
			filterTree.addChildLast(filterTree.getRoot(), civNumNode);

			RecordSet keySet;

			// A null return from the dialog means nothing was picked. The listener then returns
			// null too, and cdoRecord keeps whatever it held before.
			if ((keySet = DocHelper.select(CustomerInvoiceFrame.this, "CDO", filterTree, false, true)) != null) {
				// The picked record is kept so the change listener can use it. Only the CDO number
				// is returned as the new column value.
				cdoRecord = keySet.getRecord(0);
				// Only record 0 is used, so if the dialog returns several records, every record
				// after the first is ignored.
				Variant value = new Variant(Variant.STRING);
				value.setString(cdoRecord.getField("CDO_NUM").getString());
				return value;
			}
			return null;
		}

	}

	private class MasterDataSetCdoNumColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * Fills the invoice from a customer delivery order when CDO_NUM changes. An empty value
		 * clears the CDO link and every value copied from it. The same number as before is
		 * ignored, so re-entering it does not trigger a new lookup.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// The empty check uses toString(), so a value that prints as an empty string is
			// treated as clearing the link, not as a number to look up.
			if (value.toString().length() == 0) {
				// Setting the incoming value to ASSIGNED_NULL makes the column hold null rather
				// than an empty string, which matches the other columns cleared here.
				value.setNull(Variant.ASSIGNED_NULL);
				// These are the columns the lookup below copies, apart from CUO_NUM, RCC_ID and
				// RCC_NAME, which keep the values they already had.
				dataSet.setAssignedNull("CDO_NUM");
				dataSet.setAssignedNull("DELIV_WAY");
				dataSet.setAssignedNull("CRR_NUM");
				dataSet.setAssignedNull("TTL_QTY");
				dataSet.setAssignedNull("TTL_VAL");
				dataSet.setAssignedNull("TAX_RATE");
				dataSet.setAssignedNull("TTL_TAX");
			} else if (!dataSet.getString("CDO_NUM").equals(value.toString())) {
				// result.value starts as a single record set but is replaced below by the
				// three-slot array the delivery order lookup expects.
				VariantHolder result = new VariantHolder();
				result.value  = new TransientRecordSet();
				String docNum = value.toString();
				VariantHolder message = new VariantHolder();

				try {
					CustomerDeliveryOrder customerDeliveryOrder = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(CustomerDeliveryOrder.class);

					// The third slot is null, so the lookup fills only the header (slot 0) and the
					// detail lines (slot 1).
					TransientRecordSet[] result_ = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), null};

					result.value = result_;

					// The columns are cleared before the throw, so a rejected number leaves no
					// totals from a previous order. The thrown message is wrapped at the catch
					// below into a field error on cdoNumField.
					if (!customerDeliveryOrder.get(docNum, result, message)) {
						dataSet.setAssignedNull("DELIV_WAY");
						dataSet.setAssignedNull("CRR_NUM");
						dataSet.setAssignedNull("TTL_QTY");
						dataSet.setAssignedNull("TTL_VAL");
						dataSet.setAssignedNull("TAX_RATE");
						dataSet.setAssignedNull("TTL_TAX");
						throw new Exception((String)message.value);
					}

					// Slot 0 holds the header, and its first record is the delivery order itself.
					// Every value copied below is read from this record.
					cdoRecord = ((RecordSet[]) result.value)[0].getRecord(0);

					// A null or empty CIV_NUM counts as no invoice yet. Any other value means the
					// order already belongs to an invoice and it is rejected below.
					String relCivNum = cdoRecord.getField("CIV_NUM").getString();

					// only an effective, unsuspended delivery order that has no invoice yet is accepted
					if (!cdoRecord.getField("EFFECTIVE").toString().equals("T")
							|| !cdoRecord.getField("SUSPENDED").toString().equals("F")
							|| relCivNum != null && relCivNum.length() != 0) {
						throw new Exception(MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
								DataModel.getDefault().getCaption("CDO"),
								value.toString()));
					}

					//check rccID is in current owner unit loop
					String rccId = cdoRecord.getField("RCC_ID").getString();
					// The same joined retail circle set that prepareData loads into rccSet,
					// fetched again here so the scope check uses the current data.
					RecordSet unitRccLoop = RetailCircleHelper.getJoinedRecordSet();
					boolean rccFlag = false;

					if (unitRccLoop != null && unitRccLoop.recordCount() > 0) {
						// A negative result means the RCC_ID was not found. An empty or null set
						// leaves rccFlag false as well, so the order is then rejected as out of
						// scope.
						int rccRow = unitRccLoop.locate(0, "RCC_ID", rccId, 0);
						if (rccRow >= 0) {
							rccFlag = true;
						}
					}

					if (!rccFlag) {
						throw new Exception(MessageFormat.format(
								resourceBundle.getString("MSG_RCC_NOT_IN_CURRENT_UNIT_SCOPE"), rccId,
								(String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE")));
					}

					// Only slot 0 of the retail circle lookup is requested, which is the circle's
					// own record. The null slots ask for nothing more.
					VariantHolder rccResult = new VariantHolder();
					rccResult.value = new TransientRecordSet[] {
						new TransientRecordSet(),
						null,
						null
					};
					RetailCircle retailCircle = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(RetailCircle.class);

					String rccName = null;
					String rtSite = null;
					BigDecimal ownerUnitId = null;
					BigDecimal dfltSvUnitId = null;
					BigDecimal mainStoreUnitId = null;

					// A failed lookup throws the server's message. When it succeeds the record
					// supplies the name copied into RCC_NAME and the three unit ids checked next.
					if (retailCircle.get(rccId, rccResult, message)) {
						Record retailCircleRecord = ((RecordSet[])rccResult.value)[0].getRecord(0);
						rccName = retailCircleRecord.getField("RCC_NAME").getString();
						rtSite = retailCircleRecord.getField("RT_SITE").getString();
						ownerUnitId = retailCircleRecord.getField("OWNER_ID").getNumber();
						dfltSvUnitId = retailCircleRecord.getField("DFLT_SV_UNIT_ID").getNumber();
						mainStoreUnitId = retailCircleRecord.getField("MAIN_STORE_UNIT_ID").getNumber();
					} else {
						throw new Exception((String)message.value);
					}

					// The unit that must match the current owner depends on the retail site type:
					// MS checks the main store unit, SH checks the circle's owner, WH checks the
					// default service unit. Any other site type skips the check. A null RT_SITE
					// would throw here and be reported as a field error.
					if (rtSite.equals("MS")) {
						// BigDecimal.compareTo ignores scale, so 12 and 12.00 count as the same
						// unit. A null unit id in the circle record throws here and is reported as
						// a field error by the catch below, like a null RT_SITE.
						if (mainStoreUnitId.compareTo(ownerId) != 0) {
							throw new Exception(MessageFormat.format(
									resourceBundle.getString("MSG_RCC_RT_SITE_NOT_EQUAL_CURRENT_UNIT"), rccId, ownerId));
						}
					} else if (rtSite.equals("SH")) {
						if (ownerUnitId.compareTo(ownerId) != 0) {
							throw new Exception(MessageFormat.format(
									resourceBundle.getString("MSG_RCC_RT_SITE_NOT_EQUAL_CURRENT_UNIT"), rccId, ownerId));
						}
					} else if (rtSite.equals("WH")) {
						if (dfltSvUnitId.compareTo(ownerId) != 0) {
							throw new Exception(MessageFormat.format(
									resourceBundle.getString("MSG_RCC_RT_SITE_NOT_EQUAL_CURRENT_UNIT"), rccId, ownerId));
						}
					}

					// Slot 1 of the delivery order lookup holds its detail lines. They are kept in
					// the shared field only until the end of this validation.
					cdoDetailRecordSet = ((RecordSet[]) result.value)[1];

					// loading is set while the copied columns are written, so listeners that check
					// it (the forwarder one) ignore these programmatic writes.
					loading = true;
					try {
						// The invoiced value is delivered value minus returned value. For example,
						// 500.00 delivered and 120.00 returned gives 380.00.
						BigDecimal ttlVal = cdoRecord.getField("TTL_DELIV_VAL").getNumber()
								.subtract(cdoRecord.getField("TTL_RTN_VAL").getNumber());
						// The values are written to masterDataSet, which is the dataset this
						// column belongs to. Each write after the first happens while loading is
						// true.
						masterDataSet.setString("CUO_NUM", cdoRecord.getField("CUO_NUM").getString());
						masterDataSet.setString("RCC_ID", rccId);
						masterDataSet.setString("RCC_NAME", rccName);
						masterDataSet.setString("CDO_NUM", cdoRecord.getField("CDO_NUM").getString());
						masterDataSet.setString("DELIV_WAY", cdoRecord.getField("DELIV_WAY").getString());
						masterDataSet.setString("CRR_NUM", cdoRecord.getField("CRR_NUM").getString());
						masterDataSet.setBigDecimal("TTL_QTY", cdoRecord
								.getField("TTL_QTY").getNumber());
						masterDataSet.setBigDecimal("TTL_VAL", ttlVal);
						// The tax is worked out from the rate already on the row. For example,
						// TTL_VAL 380.00 at TAX_RATE 0.17 gives 380.00 × 0.17 / 1.17 = 55.2136…,
						// which is kept as 55.21. With no rate set, TTL_TAX is left as it was.
						if (!masterDataSet.isNull("TAX_RATE")) {
							masterDataSet.setBigDecimal("TTL_TAX", ttlVal.multiply(masterDataSet.getBigDecimal("TAX_RATE"))
									.divide(BigDecimal.valueOf(1).add(masterDataSet.getBigDecimal("TAX_RATE")), 2, 4));
						}
					}
					finally {
						loading = false;
					}
				}
				catch (Exception e) {
					// Every failure in the lookup and checks, including those from null values,
					// becomes one INVALID_VALUE error tied to the CDO_NUM column and to
					// cdoNumField, so the edit is refused with the underlying message.
					throw new DataAwareException(DataAwareException.INVALID_VALUE,
							e.getMessage(), column, cdoNumField);
				}
				// cdoRecord is dropped once its values have been copied, so a later edit looks the
				// order up again instead of reusing stale data.
				cdoRecord = null;
				// Runs only after a successful copy, since any failure has already thrown. The
				// detail lines are not used by this frame after this point; buildReportDataSource
				// fetches them again when printing.
				cdoDetailRecordSet.clear();
			}
		}

	}

	/**
	 * Registered on the FSCL_UNIT_CODE column. The "VE" argument limits the dialog to that unit
	 * type, and the returned code then goes through MasterDataSetFsclUnitCodeColumnChangeListener.
	 */
	private class MasterDataSetFsclUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet keySet;
			// Lets the user pick a fiscal unit ("VE" units). The chosen record is kept so that
			// validation does not need a second lookup.
			if ((keySet = SysUnitSelectDialog.select(CustomerInvoiceFrame.this, "VE", null, false, true)) != null) {
				fsclUnitRecord = keySet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(keySet.getRecord(0).getField("UNIT_CODE").getString());
				return value;
			} else {
				return null;
			}
		}

	}

	private class MasterDataSetFsclUnitCodeColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception, DataSetException {
			// An empty code clears the fiscal unit id and name. The return skips the block at the
			// end, which would otherwise read fsclUnitRecord.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("FSCL_UNIT_ID");
				dataSet.setAssignedNull("FSCL_UNIT_NAME");
				return;
			} else if (fsclUnitRecord == null || !fsclUnitRecord.getField("UNIT_CODE").getString().equals(value.getString())) {
				VariantHolder unit = new VariantHolder();
				VariantHolder message = new VariantHolder();
				unit.value = new TransientRecordSet();
				if (!SysUnitHelper.get(null, value.toString(), null, true, CustomerInvoiceFrame.this, unit, message)) {
					dataSet.setAssignedNull("FSCL_UNIT_ID");
					dataSet.setAssignedNull("FSCL_UNIT_NAME");
					// Unlike the CDO and forwarder listeners, this failure is thrown as a plain
					// Exception, not wrapped in a DataAwareException.
					throw new Exception((String)message.value);
				}
				fsclUnitRecord = ((RecordSet)unit.value).getRecord(0);
				// The value is replaced by the code as stored, so the column holds the server's
				// form of what was typed.
				value.setString(fsclUnitRecord.getField("UNIT_CODE").getString());
			}
			// Both columns are written from whichever record passed the match or the lookup above,
			// so the id, name and code always come from the same unit.
			dataSet.setBigDecimal("FSCL_UNIT_ID", fsclUnitRecord.getField("UNIT_ID").getNumber());
			dataSet.setString("FSCL_UNIT_NAME", fsclUnitRecord.getField("UNIT_NAME").getString());
			// Cleared after use, so the next edit never matches against an earlier pick.
			fsclUnitRecord = null;
		}

	}

	/**
	 * Registered on the FWDR_NUM column. The dialog is scoped to the current owner and to "FW"
	 * units, the same scope the change listener's lookup uses.
	 */
	private class MasterDataSetFwdrNumColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet keySet;
			// Lets the user pick a forwarder unit ("FW") of the current owner. The chosen record
			// is kept for the change listener.
			if ((keySet = SysOwnerUnitSelectDialog.select(CustomerInvoiceFrame.this,
					(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "FW", null, false, true)) != null) {
				fwdrUnitRecord = keySet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(fwdrUnitRecord.getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}

	}

	private class MasterDataSetFwdrNumColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value) {
			// Writes made while the CDO fields are being filled are skipped.
			if (loading) {
				return;
			}
			// An empty number clears FWDR_ID and FWDR_NAME together with the number itself,
			// leaving no half-filled forwarder.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("FWDR_ID");
				dataSet.setAssignedNull("FWDR_NAME");
			} else {
				// As with the fiscal unit, a forwarder picked in the dialog skips the lookup. The
				// search is limited to forwarder ("FW") units of the current owner.
				if (fwdrUnitRecord == null
						|| !fwdrUnitRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					try {
						// A false return clears the id and name first, so a rejected number does
						// not leave the previous forwarder's details in the row.
						if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.toString(), "FW", true, CustomerInvoiceFrame.this, result, message)) {
							dataSet.setAssignedNull("FWDR_ID");
							dataSet.setAssignedNull("FWDR_NAME");
							throw new Exception((String)message.value);
						}
						fwdrUnitRecord = ((RecordSet)result.value).getRecord(0);
						value.setString(fwdrUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						// The error is tied to fwdrNumField, so the message refers to the
						// forwarder input rather than to the whole row.
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, fwdrNumField);
					}
				}
				// Reached only after a dialog match or a successful lookup, since every failure
				// above throws, so fwdrUnitRecord is not null here.
				dataSet.setBigDecimal("FWDR_ID", fwdrUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("FWDR_NAME", fwdrUnitRecord.getField("UNIT_NAME").getString());
				// Cleared after use, so the next edit starts from a fresh lookup.
				fwdrUnitRecord = null;
			}
		}

	}

	public CustomerInvoiceFrame() {
		// These bounds are only a starting point. pack() below resizes the frame to the preferred
		// size of the controls jbInit adds.
		setBounds(0, 0, 800, 1600);
		// The default detail panel is removed. This frame shows only tabs for basic info and
		// remarks.
		detailPane.remove(detailPanel);
		// A failure in jbInit is printed and not rethrown, so the frame is still packed and built
		// with whatever controls were added before the failure.
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// pack() runs after jbInit, so the size fits the controls that were added.
		pack();

		// show the linked document labels as hyperlinks
		UIHelper.enableHyperlink(cuoNumLabel, true);
		UIHelper.enableHyperlink(cdoNumLabel, true);
		UIHelper.enableHyperlink(crrNumLabel, true);
	}

	/**
	 * No detail datasets are linked here. The delivery order lines appear in the report data set,
	 * which is filled when printing rather than through a master-detail link.
	 */
	protected void linkDetailDataSets() {
	}

	/**
	 * Runs before prepared, which receives the returned array. It also sets entityClass and
	 * keyColumns for the base frame and reads the two parameters this frame uses.
	 */
	protected Object prepareData() throws Exception {

		RecordSet[] data;

		entityClass = CustomerInvoice.class;

		// CIV_NUM is the only key column. runAction relies on buildKey to send this key for each
		// invoice acted on.
		keyColumns = new String[] {
			"CIV_NUM",
		};

		// The order of this array is relied on by index in prepared(). Any change here must be
		// made there too.
		data = new RecordSet[] {
			SysCodeHelper.getRecordSet("BOOLEAN"),
			SysCodeHelper.getRecordSet("CIV_PROG"),
			SysCodeHelper.getRecordSet("DOC_TYPE"),
			SysCodeHelper.getRecordSet("CUO_DELIV_WAY"),
			RetailCircleHelper.getJoinedRecordSet(),
			ColorHelper.getRecordSet(),
			SpecHelper.getRecordSet(),
			SysCodeHelper.getRecordSet("EDITION")
		};

		// Whether the invoice number field can be edited comes from the DOC_NUMBER_EDITABLE
		// pattern table, looked up by the CIV document type.
		PatternedCodeTable codeTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"));

		// masterComponents maps civNumField to whether it may be edited. The value is the pattern
		// table's entry for CIV, or null when there is none, passed through BoolStr.getBoolean.
		masterComponents.put(civNumField, BoolStr.getBoolean(codeTable.get(new String[] {"CIV"}, null)));

		// A missing or non-numeric parameter is ignored, which keeps the default date filter off.
		try {
			// For example, a parameter value of "30" gives 30. A value that does not parse throws
			// and is caught, so defaultDaysInFilter stays -1.
			defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}

		return data;
	}

	protected void prepared(Object data) {

		// The indices below follow the order of the array built in prepareData: booleans,
		// progress, document types, delivery ways, retail circles, colors, specs, editions.
		RecordSet[] recordSets = (RecordSet[]) data;

		//Booleans
		DataSetHelper.loadFromRecordSet(booleanCodeSet, recordSets[0]);
		//Progress
		DataSetHelper.loadFromRecordSet(progressCodeSet, recordSets[1]);
		//Doc Type
		RecordSet docSet = (RecordSet) recordSets[2].clone();
		// Walks backwards, so deleting a record does not shift the ones not yet visited. Only the
		// CUO document type is kept.
		for (int i = docSet.recordCount()-1;i>=0;i--) {
			// A record is kept only if its CODE is exactly "CUO". With no such record, docTypeSet
			// is loaded empty.
			if (!docSet.getRecord(i).getField("CODE").toString().equals("CUO")) {
				docSet.delete(i);
			}
		}
		DataSetHelper.loadFromRecordSet(docTypeSet, docSet);
		//Deliver Way
		DataSetHelper.loadFromRecordSet(delivWayCodeSet, recordSets[3]);
		//Rccs
		DataSetHelper.loadFromRecordSet(rccSet, recordSets[4]);
		//Colors
		DataSetHelper.loadFromRecordSet(colorSet, recordSets[5]);
		//Specs
		DataSetHelper.loadFromRecordSet(specSet, recordSets[6]);
		//Editions
		DataSetHelper.loadFromRecordSet(editionSet, recordSets[7]);

		// The status labels start hidden. showRowStatus shows them for each row.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);

	}

	/**
	 * Presets the document date range to the last defaultDaysInFilter days, counting today. For
	 * example, 7 gives today minus 6 days up to today. A value of 0 or less, or an unreadable
	 * parameter (left at -1), leaves the filter unset.
	 */
	protected void initializeFilter(DataSet filter) {
		if (defaultDaysInFilter > 0) {
			Calendar calendar = Calendar.getInstance();

			String column = "DOC_DATE#TO_DATE";
			// hasColumn returns null when the filter has no such column, so each end of the range
			// is set only if the filter offers it.
			if (filter.hasColumn(column) != null) {
				filter.setDate(column, new Date(calendar.getTimeInMillis()));
			}

			// TO_DATE is set before the calendar is moved back. Swapping these two blocks would
			// put the earlier date into TO_DATE as well.
			column = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(column) != null) {
				calendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
				filter.setDate(column, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	protected void prepareConditions() {
		// The same picker serves both the operator and the checker conditions. Each personnel
		// number becomes the condition value.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] {"OPR_NUM", "CHKR_NUM"},
				new ConditionValuePickable() {

			// Lets the user pick one or more personnel of the current owner for the operator or
			// checker conditions. Several picks give a String array, one gives a String.
			// Cancelling leaves the value unchanged and returns false.
			public boolean pick(ConditionItem item,
					VariantHolder<Object> value) {
				Object value_ = null;
				RecordSet personnelSet;
				// The "US" type and the owner id limit the dialog to that personnel type of the
				// current owner. The true before the last one lets several people be chosen at
				// once.
				if ((item.name.equals("OPR_NUM")||item.name.equals("CHKR_NUM")) &&
						(personnelSet = SysOwnerPersonnelSelectDialog.select(
								CustomerInvoiceFrame.this,
								(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								"US",
								null,
								true,
								true)) != null) {
					// One chosen person gives a plain String, and two or more give a String array
					// of their numbers in dialog order.
					if (personnelSet.recordCount() > 1) {
						value_ = new String[personnelSet.recordCount()];
						for (int i = 0; i < personnelSet.recordCount(); ++i) {
							((String[])value_)[i] = personnelSet.getRecord(i).getField("PRSNL_NUM").getString();
						}
					} else {
						value_ = personnelSet.getRecord(0).getField("PRSNL_NUM").getString();
					}
				}

				if (value_ != null) {
					value.value = value_;
				}

				if (value_ != null) {
					return true;
				} else {
					return false;
				}
			}

		});
	}

	/**
	 * Each privilege is checked with no unit and Global.UNKNOWN_ID, so the answer covers the user
	 * in general, not one invoice. The four flags drive what the base frame allows.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();
		// Each privilege is checked on its own. The message holder is shared, so it only holds the
		// last result's text.
		canView = SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_VIEW", Global.UNKNOWN_ID, message);
		canInsert = SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_ADD", Global.UNKNOWN_ID, message);
		canModify = SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_MODIFY", Global.UNKNOWN_ID, message);
		canDelete = SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_DELETE", Global.UNKNOWN_ID, message);
	}

	/**
	 * A new invoice belongs to the current owner unit taken from the session environment.
	 */
	protected void afterInsert() {
		// The unit columns are filled from the session environment each time a row is inserted, so
		// a new invoice always starts in the logged-in owner's unit.
		masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		masterDataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
		masterDataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

	}

	protected void showStatus() {
		// The base status runs first. The block below overrides the actions only when there is no
		// row at all; otherwise showRowStatus decides.
		super.showStatus();
		// When the list is empty and no row is being added, there is no current row to act on, so
		// every state action is turned off.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			postAction.setEnabled(false);
			unpostAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
	}

	protected void showRowStatus() {

		// The status labels in the footer follow the current row's own flags, even when several
		// rows are selected.
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		String progress = masterDataSet.getString("PROGRESS");
		boolean confirm = false;
		boolean redo = false;
		boolean check = false;
		boolean uncheck = false;
		boolean post = false;
		boolean unpost = false;
		boolean suspend = false;
		boolean resume = false;
		boolean abolish = false;

		// One holder serves every privilege check in this method. Only the result of each check is
		// used, never the message text.
		VariantHolder message = new VariantHolder();

		// Actions stay disabled while the current row has unsaved edits, because every flag keeps
		// its false default.
		if (!isModified()) {
			// With several rows selected, an action is enabled only if it is allowed for every
			// selected row. Each flag starts true and is ANDed row by row, so one row that does
			// not qualify disables the action for the whole selection.
			if (listTable.getSelectedRowCount() > 1) {
				boolean masterLoadingChanged = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				// The row index is saved so the finally block can put the dataset back after the
				// selected rows have been visited.
				int row = masterDataSet.getRow();
				try {
					int[] rowSet = listTable.getSelectedRows();
					confirm = true;
					redo = true;
					check = true;
					uncheck = true;
					post = true;
					unpost = true;
					suspend = true;
					resume = true;
					abolish = true;
					// Each selected row is checked in turn. For example, if one row is PG and
					// another CN, confirm needs PG and check needs CN, so both end false.
					for (int i: rowSet) {
						// goToRow uses view indices from the table here, while runAction records
						// internal rows. Both are only valid while the table and the dataset keep
						// the same order.
						masterDataSet.goToRow(i);
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
						// State flow checked here: PG can be confirmed; CN can be redone or
						// checked; CK can be unchecked or posted; PS can be unposted. Apart from
						// resume, every action also requires the row to be neither suspended nor
						// cancelled, plus the matching user privilege.
						confirm = confirm && progress.equals("PG")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_CONFIRM", Global.UNKNOWN_ID, message);
						redo = redo && progress.equals("CN")
								&& !cancelled
								&& !suspended
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_REDO", Global.UNKNOWN_ID, message);
						check = check && progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_CHECK", Global.UNKNOWN_ID, message);
						uncheck = uncheck && progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_UNCHECK", Global.UNKNOWN_ID, message);
						post = post && progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_POST", Global.UNKNOWN_ID, message);
						unpost = unpost && progress.equals("PS")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_UNPOST", Global.UNKNOWN_ID, message);
						// A posted (PS) invoice cannot be suspended. It has to be unposted first.
						suspend = suspend && !suspended
								&& !cancelled
								&& !progress.equals("PS")
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_SUSPEND", Global.UNKNOWN_ID, message);
						// Resume only needs the suspended flag and the privilege. It does not
						// check progress or cancellation.
						resume = resume && suspended
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_RESUME", Global.UNKNOWN_ID, message);
						abolish = abolish && !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_ABOLISH", Global.UNKNOWN_ID, message);
					}
				} finally {
					masterDataSet.goToRow(row);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = masterLoadingChanged;
				}
			} else {
				// With one row or no selection, the flags come straight from the current row's
				// PROGRESS, SUSPENDED and CANCELLED values using the same rules as the batch path.
				confirm = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_CONFIRM", Global.UNKNOWN_ID, message);
				redo = progress.equals("CN")
						&& !cancelled
						&& !suspended
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_REDO", Global.UNKNOWN_ID, message);
				check = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_CHECK", Global.UNKNOWN_ID, message);
				uncheck = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_UNCHECK", Global.UNKNOWN_ID, message);
				post = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_POST", Global.UNKNOWN_ID, message);
				unpost = progress.equals("PS")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_UNPOST", Global.UNKNOWN_ID, message);
				suspend = !suspended
						&& !cancelled
						&& !progress.equals("PS")
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_SUSPEND", Global.UNKNOWN_ID, message);
				resume = suspended
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_RESUME", Global.UNKNOWN_ID, message);
				abolish = !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "CUSTOMER_INVOICE_ABOLISH", Global.UNKNOWN_ID, message);
			}
		}
		// Each action is first set to the opposite state and then to the wanted one.
		// AbstractAction fires a property change only when the value differs, so this pair makes
		// bound menu items and buttons always receive an event and refresh.
		confirmAction.setEnabled(!confirm);
		confirmAction.setEnabled(confirm);
		redoAction.setEnabled(!redo);
		redoAction.setEnabled(redo);
		checkAction.setEnabled(!check);
		checkAction.setEnabled(check);
		uncheckAction.setEnabled(!uncheck);
		uncheckAction.setEnabled(uncheck);
		postAction.setEnabled(!post);
		postAction.setEnabled(post);
		unpostAction.setEnabled(!unpost);
		unpostAction.setEnabled(unpost);
		suspendAction.setEnabled(!suspend);
		suspendAction.setEnabled(suspend);
		resumeAction.setEnabled(!resume);
		resumeAction.setEnabled(resume);
		abolishAction.setEnabled(!abolish);
		abolishAction.setEnabled(abolish);
	}

	protected boolean canModifyRow() {
		// Checked against the current row. A row in any state other than PG is read-only in the
		// form.
		String progress = masterDataSet.getString("PROGRESS");
		// Editing is allowed only in PG state; once confirmed, the invoice changes only through
		// the state actions.
		return progress.equals("PG");//只有PG（未确认）状态下才允许修改
	}

	/**
	 * Deletion is allowed in PG or CN state, and only when the invoice is neither suspended nor
	 * cancelled.
	 */
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		// For example, a CN invoice that is suspended cannot be deleted, while the same invoice
		// after resume can.
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if (((progress.equals("PG"))
				|| (progress.equals("CN"))) && !suspended && !cancelled) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Registers the print of this invoice for its unit. A failed registration stops printing with
	 * the server's message.
	 */
	protected void prepareReport() {
		VariantHolder message = new VariantHolder();

		// The document is registered as "CIV" under the row's unit and invoice number before the
		// report is built.
		if (!DocPrintHelper.register("CIV",
				masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet
						.getString("CIV_NUM"), message)) {
			// A RuntimeException is thrown since this method cannot declare checked exceptions,
			// and it carries the server's message.
			throw new RuntimeException((String) message.value);
		}
	}

	/**
	 * The report lists the delivery order's detail lines. They are fetched for the current
	 * invoice on every print. A failed fetch leaves the report empty.
	 */
	protected Object buildReportDataSource(String reportType) {
		VariantHolder message = new VariantHolder();

		// The data set is opened before it is emptied, so empty() works even if it had been
		// closed.
		reportDataSet.open();
		// Emptied first, so lines from an earlier print are not shown again.
		reportDataSet.empty();
		// Resetting the field makes the test below always fetch the lines again, so the report
		// matches the invoice's current CDO_NUM.
		cdoDetailRecordSet = null;
		String cdoNum = masterDataSet.getString("CDO_NUM");
		// A null or blank CDO_NUM skips the fetch, and the report is returned empty.
		if (cdoNum != null && cdoNum.trim().length() > 0) {
			if (cdoDetailRecordSet == null || cdoDetailRecordSet.recordCount() == 0) {
				CustomerDeliveryOrder customerDeliveryOrder = new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(CustomerDeliveryOrder.class);
				VariantHolder entity = new VariantHolder();
				// Only slot 1, the detail lines, is requested. The header slot is left null
				// because the report does not use it.
				entity.value = new TransientRecordSet[] {
						null,
						new TransientRecordSet(),
						null,
					};
				boolean result = false;
				try {
					result = customerDeliveryOrder.get(cdoNum, entity, message);
				}
				catch (RemoteException e) {
					// A remote failure is printed and leaves result false, so the report is
					// returned empty instead of raising an error.
					e.printStackTrace();
				}
				if (result) {
					cdoDetailRecordSet = ((RecordSet[]) entity.value)[1];
				}
			}
		}

		if (cdoDetailRecordSet != null) {
			DataSetHelper.loadFromRecordSet(reportDataSet, cdoDetailRecordSet);
		}
		return reportDataSet;
	}

	/**
	 * CUO, CDO, delivery way and forwarder are all required before the master row is saved. Each
	 * error puts focus on the matching input.
	 */
	protected void validateMaster(
    ReadWriteRow row, ReadRow oldRow
    ) throws Exception {

		// The checks run in this order and stop at the first missing value, so only one required
		// field is reported per save.
		if (row.getString("CUO_NUM").length() == 0) {
			throw new ColumnRequiredException(
					row.getColumn("CUO_NUM"), cuoNumField);
		}

		if (row.getString("CDO_NUM").length() == 0) {
			throw new ColumnRequiredException(
					row.getColumn("CDO_NUM"), cdoNumField);
		}

		if (row.getString("DELIV_WAY").length() == 0) {
			throw new ColumnRequiredException(
					row.getColumn("DELIV_WAY"), delivWayComboBox);
		}

		if (row.getString("FWDR_NUM").length() == 0) {
			throw new ColumnRequiredException(
					row.getColumn("FWDR_NUM"), fwdrNumField);
		}

	}

	protected void validateDetail(
    DataSet dataSet, ReadWriteRow row, ReadRow oldRow
    ) throws Exception {

	}

	private class CdoNumMouseListener extends MouseAdapter {

		/**
		 * A double click opens the linked document. This only happens when there is a current row
		 * with a value to show.
		 */
		public void mouseClicked(MouseEvent e) {
			// Single clicks are ignored. A double click on an empty list or an empty CDO_NUM does
			// nothing.
			if (e.getClickCount() >= 2) {
				if (masterDataSet.getRowCount() > 0
						&& masterDataSet.getString("CDO_NUM").length() > 0) {
					DocHelper.showByKey(
							CustomerInvoiceFrame.this,
							"CDO",
							masterDataSet.getString("CDO_NUM")
					);
				}
			}
		}

	}

	private class CuoNumMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// Works like the CDO listener, opening the sales order named in CUO_NUM. The field
			// itself cannot be edited.
			if (e.getClickCount() >= 2) {
				if (masterDataSet.getRowCount() > 0
						&& masterDataSet.getString("CUO_NUM").length() > 0) {
					DocHelper.showByKey(
							CustomerInvoiceFrame.this,
							"CUO",
							masterDataSet.getString("CUO_NUM")
					);
				}
			}
		}

	}

	private class CrrNumMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				// The CRR document key is the unit together with the trimmed CRR number.
				if (masterDataSet.getRowCount() > 0
						&& crrNumField.getText().trim().length() > 0) {
					DocHelper.showByKey(
							CustomerInvoiceFrame.this,
							"CRR",
							new Object[]{
								masterDataSet.getBigDecimal("UNIT_ID"),
								crrNumField.getText().trim()
							});
						}
			}
		}

	}

	private void jbInit() throws Exception {

		GridBagLayout gridBagLayout;

		// The lookup data sets are created first because the pick lists of the master and report
		// columns refer to them. prepared fills them later.
		booleanCodeSet = new StorageDataSet();
		docTypeSet = new StorageDataSet();
		progressCodeSet = new StorageDataSet();
		reportDataSet = new StorageDataSet();
		colorSet = new StorageDataSet();
		specSet = new StorageDataSet();
		editionSet = new StorageDataSet();
		delivWayCodeSet = new StorageDataSet();
		rccSet = new StorageDataSet();

		//
		// masterDataSet
		//
		Column unitIdCol = new Column();
		unitIdCol.setVisible(0);
		unitIdCol.setModel("CIV.UNIT_ID");

		Column unitCodeCol = new Column();
		unitCodeCol.setVisible(0);
		unitCodeCol.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameCol = new Column();
		unitNameCol.setVisible(0);
		unitNameCol.setModel("SYS_UNIT.UNIT_NAME");

		Column civNumCol = new Column();
		civNumCol.setModel("CIV.CIV_NUM");

		Column docDateCol = new Column();
		docDateCol.setModel("CIV.DOC_DATE");

		Column fsclUnitIdCol = new Column();
		fsclUnitIdCol.setModel("CIV.FSCL_UNIT_ID");
		fsclUnitIdCol.setVisible(0);

		Column fsclUnitCodeCol = new Column();
		// The field is registered with both listeners: the custom edit picks a unit, and the
		// change listener checks it and fills FSCL_UNIT_ID and FSCL_UNIT_NAME.
		fsclUnitCodeCol.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		fsclUnitCodeCol.addColumnCustomEditListener(new MasterDataSetFsclUnitCodeColumnCustomEditListener());
		fsclUnitCodeCol.addColumnChangeListener(new MasterDataSetFsclUnitCodeColumnChangeListener());

		Column fsclUnitNameCol = new Column();
		fsclUnitNameCol.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column fsclDateCol = new Column();
		fsclDateCol.setModel("CIV.FSCL_DATE");

		Column cuoNumCol = new Column();
		cuoNumCol.setModel("CIV.CUO_NUM");

		Column rccIdCol = new Column();
		rccIdCol.setModel("CUO.RCC_ID");

		Column rccNameCol = new Column();
		// The pick list finds the row in rccSet whose RCC_ID matches the master's RCC_ID and shows
		// its RCC_NAME.
		rccNameCol.setPickList(new PickListDescriptor(rccSet, new String[] {"RCC_ID"},
				new String[] {"RCC_NAME"}, new String[] {"RCC_ID"}, "RCC_NAME", true));
		rccNameCol.setModel("RCC.RCC_NAME");
		rccNameCol.setModel("RCC.RCC_NAME");

		Column cdoNumCol = new Column();
		// The change listener is added before the custom edit listener. Either way, a picked
		// number is checked by the change listener just like a typed one.
		cdoNumCol.addColumnChangeListener(new MasterDataSetCdoNumColumnChangeListener());
		cdoNumCol.addColumnCustomEditListener(new MasterDataSetCdoNumColumnCustomEditListener());
		cdoNumCol.setModel("CIV.CDO_NUM");

		Column delivWayCol = new Column();
		delivWayCol.setModel("CIV.DELIV_WAY");

		Column delivWayDescCol = new Column();
		// DELIV_WAY holds the code and DELIV_WAY_DESC shows its description from delivWayCodeSet.
		// Choosing a description in the combo box writes the matching code back to DELIV_WAY.
		delivWayDescCol.setPickList(new PickListDescriptor(delivWayCodeSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"DELIV_WAY"}, "DESCRIPTION", true));
		delivWayDescCol.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");

		Column civTitleCol = new Column();
		civTitleCol.setModel("CIV.CIV_TITLE");

		Column civCntCol = new Column();
		civCntCol.setModel("CIV.CIV_CNT");

		Column ttlQtyCol = new Column();
		ttlQtyCol.setModel("CIV.TTL_QTY");
		Column ttlQtySumCol = new Column();
		ttlQtySumCol.setModel("CIV.TTL_QTY");
		// Without the new name this column would clash with TTL_QTY, since both come from the same
		// model.
		ttlQtySumCol.setColumnName("TTL_QTY_SUM");
		// The sum columns use the same models as the row columns but renamed. They total over all
		// master rows and feed the footer labels.
		ttlQtySumCol.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		ttlQtySumCol.setCalcType(2);

		Column ttlValCol = new Column();
		ttlValCol.setModel("CIV.TTL_VAL");
		Column ttlValSumCol = new Column();
		ttlValSumCol.setModel("CIV.TTL_VAL");
		ttlValSumCol.setColumnName("TTL_VAL_SUM");
		ttlValSumCol.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		ttlValSumCol.setCalcType(2);

		Column taxRateCol = new Column();
		taxRateCol.setModel("CIV.TAX_RATE");
		// Editing the rate recomputes TTL_TAX through the listener at the end of this class.
		taxRateCol.addColumnChangeListener(new MasterDataSetTaxRateColumnChangeListener());

		Column ttlTaxCol = new Column();
		ttlTaxCol.setModel("CIV.TTL_TAX");
		Column ttlTaxSumCol = new Column();
		ttlTaxSumCol.setModel("CIV.TTL_TAX");
		ttlTaxSumCol.setColumnName("TTL_TAX_SUM");
		ttlTaxSumCol.setAgg(new AggDescriptor(null, "TTL_TAX", new SumAggOperator()));
		ttlTaxSumCol.setCalcType(2);

		Column exCivNumCol = new Column();
		exCivNumCol.setModel("CIV.EX_CIV_NUM");

		Column fwdrIdCol = new Column();
		fwdrIdCol.setModel("CIV.FWDR_ID");
		fwdrIdCol.setVisible(0);

		Column fwdrNumCol = new Column();
		fwdrNumCol.addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
		fwdrNumCol.addColumnChangeListener(new MasterDataSetFwdrNumColumnChangeListener());
		fwdrNumCol.setModel("FORWARDER.FWDR_NUM");

		Column fwdrNameCol = new Column();
		fwdrNameCol.setModel("FORWARDER.FWDR_NAME");

		Column crrNumCol = new Column();
		crrNumCol.setModel("CIV.CRR_NUM");

		Column oprIdCol = new Column();
		oprIdCol.setVisible(0);
		oprIdCol.setModel("CIV.OPR_ID");

		Column oprNumCol = new Column();
		oprNumCol.setModel("OPR.OPR_NUM");

		Column oprNameCol = new Column();
		oprNameCol.setModel("OPR.OPR_NAME");

		Column opTimeCol = new Column();
		opTimeCol.setModel("CIV.OP_TIME");

		Column chkrIdCol = new Column();
		chkrIdCol.setVisible(0);
		chkrIdCol.setModel("CIV.CHKR_ID");

		Column chkrNumCol = new Column();
		chkrNumCol.setModel("CHKR.CHKR_NUM");

		Column chkrNameCol = new Column();
		chkrNameCol.setModel("CHKR.CHKR_NAME");

		Column chkTimeCol = new Column();
		chkTimeCol.setModel("CIV.CHK_TIME");

		Column effectiveCol = new Column();
		effectiveCol.setVisible(0);
		effectiveCol.setModel("CIV.EFFECTIVE");

		Column effectiveDescCol = new Column();
		// EFFECTIVE, SUSPENDED and CANCELLED all use booleanCodeSet for their descriptions, each
		// writing its own code column, while PROGRESS uses progressCodeSet.
		effectiveDescCol.setPickList(new PickListDescriptor(booleanCodeSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
		effectiveDescCol.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressCol = new Column();
		progressCol.setVisible(0);
		progressCol.setModel("CIV.PROGRESS");

		Column progressDescCol = new Column();
		progressDescCol.setPickList(new PickListDescriptor(progressCodeSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
		progressDescCol.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedCol = new Column();
		suspendedCol.setVisible(0);
		suspendedCol.setModel("CIV.SUSPENDED");

		Column suspendedDescCol = new Column();
		suspendedDescCol.setPickList(new PickListDescriptor(booleanCodeSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"}, "DESCRIPTION", true));
		suspendedDescCol.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledCol = new Column();
		cancelledCol.setVisible(0);
		cancelledCol.setModel("CIV.CANCELLED");

		Column cancelledDescCol = new Column();
		cancelledDescCol.setPickList(new PickListDescriptor(booleanCodeSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION", true));
		cancelledDescCol.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksCol = new Column();
		remarksCol.setModel("CIV.REMARKS");

		// The column order only sets the dataset layout. Controls bind by column name, so the
		// names must match the strings used in the listeners.
		masterDataSet.setColumns(new Column[] {
				unitIdCol,
				unitCodeCol,
				unitNameCol,
				civNumCol,
				docDateCol,
				fsclUnitIdCol,
				fsclUnitCodeCol,
				fsclUnitNameCol,
				fsclDateCol,
				cuoNumCol,
				rccIdCol,
				rccNameCol,
				cdoNumCol,
				delivWayCol,
				delivWayDescCol,
				civTitleCol,
				civCntCol,
				ttlQtyCol,
				ttlQtySumCol,
				ttlValCol,
				ttlValSumCol,
				taxRateCol,
				ttlTaxCol,
				ttlTaxSumCol,
				exCivNumCol,
				fwdrIdCol,
				fwdrNumCol,
				fwdrNameCol,
				crrNumCol,
				oprIdCol,
				oprNumCol,
				oprNameCol,
				opTimeCol,
				chkrIdCol,
				chkrNumCol,
				chkrNameCol,
				chkTimeCol,
				effectiveCol,
				effectiveDescCol,
				progressCol,
				progressDescCol,
				suspendedCol,
				suspendedDescCol,
				cancelledCol,
				cancelledDescCol,
				remarksCol
		});

		// Opened after all columns are set. Opening earlier would lock in a partial structure.
		masterDataSet.open();

		// reportDataSet
		Column prodIdCol = new Column();
		prodIdCol.setVisible(0);
		prodIdCol.setModel("CDO_DTL.PROD_ID");

		Column prodCodeCol = new Column();
		// The report columns mirror the delivery order detail model. Their edit flags have no
		// effect in this frame because the set is only filled and printed.
		prodCodeCol.setCustomEditable(true);
		prodCodeCol.setModel("PRODUCT.PROD_CODE");

		Column prodClsIdCol = new Column();
		prodClsIdCol.setVisible(0);
		prodClsIdCol.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsCodeCol = new Column();

		prodClsCodeCol.setCustomEditable(true);
		prodClsCodeCol.setVisible(0);
		prodClsCodeCol.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodNameCol = new Column();
		prodNameCol.setEditable(false);
		prodNameCol.setModel("PROD_CLS.PROD_NAME");

		Column uidAdoptedCol = new Column();
		uidAdoptedCol.setModel("PROD_CLS.UID_ADOPTED");
		uidAdoptedCol.setEditable(false);
		uidAdoptedCol.setVisible(0);

		Column lineNumCol = new Column();
		lineNumCol.setVisible(0);
		lineNumCol.setModel("CDO_DTL.LINE_NUM");

		Column rowNumCol = new Column();
		rowNumCol.setModel("CDO_DTL.ROW_NUM");
		rowNumCol.setVisible(0);

		Column colorIdCol = new Column();
		colorIdCol.setVisible(0);
		colorIdCol.setModel("PRODUCT.COLOR_ID");

		Column colorCodeCol = new Column();
		colorCodeCol.setCustomEditable(true);
		colorCodeCol.setVisible(0);
		colorCodeCol.setPickList(new PickListDescriptor(colorSet, new String[] {"COLOR_ID"},
				new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		colorCodeCol.setModel("COLOR.COLOR_CODE");

		Column colorNameCol = new Column();
		colorNameCol.setEditable(false);
		colorNameCol.setPickList(new PickListDescriptor(colorSet, new String[] {"COLOR_ID"},
				new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		colorNameCol.setModel("COLOR.COLOR_NAME");

		Column specIdCol = new Column();
		specIdCol.setScale(0);
		specIdCol.setVisible(0);
		specIdCol.setModel("PRODUCT.SPEC_ID");

		Column specCodeCol = new Column();
		specCodeCol.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"},
				new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
		specCodeCol.setVisible(0);
		specCodeCol.setModel("SPEC.SPEC_CODE");

		Column specNumCol = new Column();
		specNumCol.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"},
				new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		specNumCol.setWidth(6);
		specNumCol.setVisible(0);
		specNumCol.setModel("SPEC.SPEC_NUM");

		Column specNameCol = new Column();
		specNameCol.setEditable(false);
		specNameCol.setPickList(new PickListDescriptor(specSet, new String[] {"SPEC_ID"},
				new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
		specNameCol.setModel("SPEC.SPEC_NAME");

		Column editionCol = new Column();
		editionCol.setModel("PRODUCT.EDITION");
		editionCol.setVisible(0);

		Column editionDescCol = new Column();
		editionDescCol.setModel("SYS_CODE_DESC.EDITION_DESC");
		editionDescCol.setEditable(false);
		editionDescCol.setPickList(new PickListDescriptor(editionSet, new String[] {"CODE"},
				new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));

		Column unitPriceCol = new Column();
		unitPriceCol.setEditable(false);
		unitPriceCol.setModel("CDO_DTL.UNIT_PRICE");

		Column discRateCol = new Column();
		discRateCol.setEditable(false);
		discRateCol.setModel("CDO_DTL.DISC_RATE");

		Column fnlPriceCol = new Column();
		fnlPriceCol.setEditable(false);
		fnlPriceCol.setModel("CDO_DTL.FNL_PRICE");

		Column qtyCol = new Column();
		qtyCol.setModel("CDO_DTL.QTY");

		Column valCol = new Column();
		valCol.setEditable(false);
		valCol.setModel("CDO_DTL.VAL");

		Column delivQtyCol = new Column();
		delivQtyCol.setEditable(false);
		delivQtyCol.setModel("CDO_DTL.DELIV_QTY");

		Column delivValCol = new Column();
		delivValCol.setEditable(false);
		delivValCol.setModel("CDO_DTL.DELIV_VAL");

		Column rtnQtyCol = new Column();
		rtnQtyCol.setEditable(false);
		rtnQtyCol.setModel("CDO_DTL.RTN_QTY");

		Column rtnValCol = new Column();
		rtnValCol.setEditable(false);
		rtnValCol.setModel("CDO_DTL.RTN_VAL");

		// Report columns follow the delivery order detail model, so loadFromRecordSet can fill
		// them from the CDO detail records.
		reportDataSet.setColumns(new Column[] {
				prodIdCol,
				prodCodeCol,
				prodClsIdCol,
				prodClsCodeCol,
				prodNameCol,
				uidAdoptedCol,
				lineNumCol,
				rowNumCol,
				colorIdCol,
				colorCodeCol,
				colorNameCol,
				specIdCol,
				specCodeCol,
				specNumCol,
				specNameCol,
				editionCol,
				editionDescCol,
				unitPriceCol,
				discRateCol,
				fnlPriceCol,
				qtyCol,
				valCol,
				delivQtyCol,
				delivValCol,
				rtnQtyCol,
				rtnValCol
		});

		reportDataSet.open();

		//
		// this
		//
		gridBagLayout = new GridBagLayout();
		// The 5-pixel rows and columns are spacers. Controls go in rows 0 and 2, and in label and
		// field column pairs 1–2, 4–5 and 7–8.
		gridBagLayout.rowHeights = new int[] {0, 5, 0, 5};
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		masterPanel.setLayout(gridBagLayout);
		formPane.setResizeWeight(0);
		setTitle(DataModel.getDefault().getCaption("CIV")
		);
		// The list's preferred size is derived from its row height. For example, a 20-pixel row
		// gives 240 by 260 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 13));
		civNumLabel = new JLabel();
		civNumLabel.setText(DataModel.getDefault().getLabel("CIV.CIV_NUM")
		);
		masterPanel.add(civNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		civNumField = new JdbTextField();
		civNumField.setDataSet(masterDataSet);
		// Starts read-only. The flag put into masterComponents by prepareData decides whether the
		// invoice number can be edited.
		civNumField.setEditable(false);
		civNumField.setColumnName("CIV_NUM");
		civNumField.setColumns(15);
		masterPanel.add(civNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel = new JLabel();
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel.setText(DataModel.getDefault().getLabel("CIV.DOC_DATE")
		);
		docDateField = new JdbTextField();
		docDateField.setEditable(false);
		docDateField.setColumns(15);
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cuoNumLabel = new JLabel();
		cuoNumLabel.setText(DataModel.getDefault().getLabel("CIV.CUO_NUM")
		);
		masterPanel.add(cuoNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cuoNumField = new JdbTextField();
		cuoNumField.setColumns(12);
		cuoNumField.setDataSet(masterDataSet);
		cuoNumField.setColumnName("CUO_NUM");
		cuoNumField.addMouseListener(new CuoNumMouseListener());
		// Read-only because CUO_NUM is set by the CDO change listener. The field is used to open
		// the sales order on a double click.
		cuoNumField.setEditable(false);
		masterPanel.add(cuoNumField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cdoNumLabel = new JLabel();
		cdoNumLabel.setText(DataModel.getDefault().getLabel("CIV.CDO_NUM")
		);
		// Coloured like the delivery way and forwarder labels, the inputs that validateMaster
		// requires and that the user fills.
		cdoNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(cdoNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cdoNumPanel = new JPanel();
		cdoNumPanel.setLayout(new BorderLayout());
		masterPanel.add(cdoNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Typing a number here goes through the CDO change listener, and a double click opens the
		// delivery order.
		cdoNumField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		cdoNumField.setDataSet(masterDataSet);
		cdoNumField.setColumnName("CDO_NUM");
		cdoNumField.addMouseListener(new CdoNumMouseListener());
		cdoNumPanel.add(cdoNumField);
		cdoNumButton = new JdbButton(); //JdbButton() = Java Database Bound Button
		// The button is bound to the same CDO_NUM column as the field next to it. It shares the
		// find icon with the forwarder button.
		cdoNumButton.setDataSet(masterDataSet);
		cdoNumButton.setColumnName("CDO_NUM");
		cdoNumButton.setMargin(new Insets(0, 0, 0, 0));
		cdoNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png"
		)));
		cdoNumPanel.add(cdoNumButton, BorderLayout.EAST);
		delivWayLabel = new JLabel();
		delivWayLabel.setText(DataModel.getDefault().getLabel("CIV.DELIV_WAY")
		);
		delivWayLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(delivWayLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		delivWayComboBox = new JdbComboBox();
		delivWayComboBox.setDataSet(masterDataSet);
		delivWayComboBox.setColumnName("DELIV_WAY_DESC");
		// A prototype display value keeps the combo box width from depending on the longest
		// delivery way description.
		delivWayComboBox.setPrototypeDisplayValue(0);
		masterPanel.add(delivWayComboBox, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		basicInfoPanel = new JPanel();
		gridBagLayout = new GridBagLayout();
		// The same pattern as the master panel: odd rows hold controls and even rows are 5-pixel
		// spacers.
		gridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		basicInfoPanel.setLayout(gridBagLayout);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO")
		,
											 null, basicInfoPanel, null);
		fsclUnitCodeLabel = new JLabel();
		fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE")
		);
		basicInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitCodeField = new JdbTextField();
		fsclUnitCodeField.setDataSet(masterDataSet);
		fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
		// The fiscal unit fields are read-only in the form. Their values still go through the
		// fiscal unit listeners when the column is set.
		fsclUnitCodeField.setEditable(false);
		basicInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNameLabel = new JLabel();
		fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME")
		);
		basicInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclUnitNameField = new JdbTextField();
		fsclUnitNameField.setDataSet(masterDataSet);
		fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
		fsclUnitNameField.setEditable(false);
		basicInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fsclDateLabel = new JLabel();
		basicInfoPanel.add(fsclDateLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclDateLabel.setText(DataModel.getDefault().getLabel("CIV.FSCL_DATE")
		);
		fsclDateField = new JdbTextField();
		fsclDateField.setDataSet(masterDataSet);
		fsclDateField.setColumnName("FSCL_DATE");
		fsclDateField.setEditable(false);
		basicInfoPanel.add(fsclDateField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rccLabel = new JLabel();
		rccLabel.setText(DataModel.getDefault().getLabel("RCC")
		);
		basicInfoPanel.add(rccLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rccNameField = new JdbTextField();
		rccNameField.setDataSet(masterDataSet);
		rccNameField.setColumnName("RCC_NAME");
		// RCC_NAME is filled by the CDO change listener and by the retail circle pick list, so the
		// field cannot be edited directly.
		rccNameField.setEditable(false);
		basicInfoPanel.add(rccNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		civTitleLabel = new JLabel();
		basicInfoPanel.add(civTitleLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		civTitleLabel.setText(DataModel.getDefault().getLabel("CIV.CIV_TITLE")
		);
		civTitleField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		civTitleField.setDataSet(masterDataSet);
		civTitleField.setColumnName("CIV_TITLE");
		basicInfoPanel.add(civTitleField, new GridBagConstraints(2, 5, 7, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		civCntLabel = new JLabel();
		civCntLabel.setText(DataModel.getDefault().getLabel("CIV.CIV_CNT")
		);
		basicInfoPanel.add(civCntLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		civCntField = new JdbTextField();
		civCntField.setColumnName("CIV_CNT");
		civCntField.setDataSet(masterDataSet);
		basicInfoPanel.add(civCntField, new GridBagConstraints(2, 7, 7, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fwdrNumLabel = new JLabel();
		fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM")
		);
		fwdrNumLabel.setForeground(SystemColor.activeCaption);
		basicInfoPanel.add(fwdrNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fwdrNumPanel = new JPanel();
		fwdrNumPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(fwdrNumPanel, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fwdrNumField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		fwdrNumField.setDataSet(masterDataSet);
		fwdrNumField.setColumnName("FWDR_NUM");
		fwdrNumPanel.add(fwdrNumField);
		fwdrNumButton = new JdbButton(); //JdbButton() = Java Database Bound Button
		fwdrNumButton.setMargin(new Insets(0, 0, 0, 0));
		fwdrNumButton.setColumnName("FWDR_NUM");
		fwdrNumButton.setDataSet(masterDataSet);
		fwdrNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
				"com/jalratro/workbench/resources/buttons/find.png"
		)));
		fwdrNumPanel.add(fwdrNumButton, BorderLayout.EAST);
		fwdrNameLabel = new JLabel();
		fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME")
		);
		basicInfoPanel.add(fwdrNameLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fwdrNameField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		fwdrNameField.setEditable(false);
		fwdrNameField.setDataSet(masterDataSet);
		fwdrNameField.setColumnName("FWDR_NAME");
		basicInfoPanel.add(fwdrNameField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		crrNumLabel = new JLabel();
		crrNumLabel.setText(DataModel.getDefault().getLabel("CIV.CRR_NUM")
		);
		basicInfoPanel.add(crrNumLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		crrNumField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		crrNumField.setDataSet(masterDataSet);
		crrNumField.setColumnName("CRR_NUM");
		crrNumField.setEditable(false);
		// The double click opens the CRR document keyed by the row's unit and this number.
		crrNumField.addMouseListener(new CrrNumMouseListener());
		basicInfoPanel.add(crrNumField, new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("CIV.TTL_QTY")
		);
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setEditable(false);
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlValLabel = new JLabel();
		ttlValLabel.setText(DataModel.getDefault().getLabel("CIV.TTL_VAL")
		);
		basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlValField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		ttlValField.setDataSet(masterDataSet);
		ttlValField.setColumnName("TTL_VAL");
		ttlValField.setEditable(false);
		basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		taxRateLabel = new JLabel();
		taxRateLabel.setText(DataModel.getDefault().getLabel("CIV.TAX_RATE")
		);
		basicInfoPanel.add(taxRateLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		taxRateField = new JdbTextField();
		taxRateField.setDataSet(masterDataSet);
		// One of the few editable value fields. A change here recomputes TTL_TAX from TTL_VAL.
		taxRateField.setColumnName("TAX_RATE");
		basicInfoPanel.add(taxRateField, new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ttlTaxLabel = new JLabel();
		ttlTaxLabel.setText(DataModel.getDefault().getLabel("CIV.TTL_TAX")
		);
		basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlTaxField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		ttlTaxField.setDataSet(masterDataSet);
		ttlTaxField.setColumnName("TTL_TAX");
		ttlTaxField.setEditable(false);
		basicInfoPanel.add(ttlTaxField, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		exCivNumLabel = new JLabel();
		exCivNumLabel.setText(DataModel.getDefault().getLabel("CIV.EX_CIV_NUM")
		);
		basicInfoPanel.add(exCivNumLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		exCivNumField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		exCivNumField.setDataSet(masterDataSet);
		exCivNumField.setColumnName("EX_CIV_NUM");
		basicInfoPanel.add(exCivNumField, new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("CIV.OP_TIME")
		);
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("CIV.CHK_TIME")
		);
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0
						, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField(); //JdbTextField() = Java Database Bound TextField
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		basicInfoFillerPanel = new JPanel();
		// The filler takes all extra height with weight 1.0, so the fields stay packed at the top
		// of the tab.
		basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 16, 8, 1, 1.0, 1.0
						, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		// The remarks tab holds only the text area, which grows with the tab through BorderLayout
		// and the scroll pane.
		detailPane.addTab(DataModel.getDefault().getCaption("CIV.REMARKS")
		,
											 null, remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
		footerEastPanel = new JPanel();
		gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] {5, 0, 5};
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 0, 5, 0, 0, 5};
		footerEastPanel.setLayout(gridBagLayout);
		formFooterPanel.add(footerEastPanel, BorderLayout.EAST);
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM")
		);
		// setAction copies the action's name into the item, so the text shown comes from
		// ConfirmAction's caption. It uses the same key as the text set just above.
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO")
		);
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK")
		);
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);
		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK")
		);
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();
		postMenuItem = new JMenuItem();
		postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT")
		);
		postMenuItem.setAction(postAction);
		extOpMenu.add(postMenuItem);
		unpostMenuItem = new JMenuItem();
		unpostMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
				DataModel.getDefault().getCaption("POST_ACCOUNT"))
		);
		unpostMenuItem.setAction(unpostAction);
		extOpMenu.add(unpostMenuItem);
		extOpMenu.addSeparator();
		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND")
		);
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);
		resumeMenuItem = new JMenuItem();
		// Here the text is set after the action, so this text is the one shown until the action's
		// name changes.
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME")
		);
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH")
		);
		extOpMenu.add(abolishMenuItem);
		progressPanel = new JPanel();
		formFooterPanel.add(progressPanel, BorderLayout.WEST);
		// Shows the description of the current row's PROGRESS next to the suspended and cancelled
		// labels.
		progressDescLabel = new JdbLabel();
		progressPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED")
		);
		progressPanel.add(suspendedLabel);
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED")
		);
		progressPanel.add(cancelledLabel);
		oprChkrPanel = new JPanel();
		gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] {5, 0, 5};
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		// Spacer columns are placed around each of the label pairs for the operator and the
		// checker.
		oprChkrPanel.setLayout(gridBagLayout);
		// oprChkrPanel takes the EAST slot of the footer that footerEastPanel was given earlier.
		// BorderLayout keeps only the last component added per slot.
		formFooterPanel.add(oprChkrPanel, BorderLayout.EAST);
		oprLabel = new JLabel();
		oprChkrPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,
										 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR")
		);
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		oprChkrPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
				,
										 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		oprChkrPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();
		oprChkrPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0
				,
										 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR")
		);
		// A local variable is enough here because nothing else in the frame refers to the checker
		// number label after it is added.
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		oprChkrPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
				,
										 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		oprChkrPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		detailSummaryPanel = new JPanel();
		// The panel is added empty to the detail summary area at grid column 6.
		detailSummaryExtendedPanel.add(detailSummaryPanel, new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0
				,
										 GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		// The footer shows the totals of all master rows through the sum columns built above.
		footerExtendedPanel.setLayout(gridBagLayout);
		ttlQtyFooterLabel = new JLabel();
		ttlQtyFooterLabel.setText(DataModel.getDefault().getLabel("TTL_QTY")
		);
		footerExtendedPanel.add(ttlQtyFooterLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtySumLabel = new JdbLabel();
		// The "0" is only a placeholder until the bound sum column supplies its value.
		ttlQtySumLabel.setText("0");
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlValFooterLabel = new JLabel();
		ttlValFooterLabel.setText(DataModel.getDefault().getLabel("TTL_VAL")
		);
		footerExtendedPanel.add(ttlValFooterLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlValSumLabel = new JdbLabel();
		ttlValSumLabel.setText("0");
		ttlValSumLabel.setDataSet(masterDataSet);
		ttlValSumLabel.setColumnName("TTL_VAL_SUM");
		footerExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerFillerPanel = new JPanel();
		// The filler takes the extra width, so the total labels stay at the left of the footer.
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
						, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	private class MasterDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Recomputes the tax whenever the rate changes. A null rate also clears the tax.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {

			// A null rate assigns null to TTL_TAX, so a rate that is removed leaves no tax from
			// the old rate.
			if (value.isNull()) {
				dataSet.setAssignedNull("TTL_TAX");
			} else {
				// tax included in the total value: value * rate / (1 + rate)
				dataSet.setBigDecimal("TTL_TAX", dataSet.getBigDecimal("TTL_VAL")
						.multiply(value.getBigDecimal()).divide(BigDecimal.valueOf(1).add(value.getBigDecimal()), 2, 4));
			}
		}

	}

}
