package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivingReport;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Master-detail frame for receiving reports. It wires several detail data sets to their row
 * actions and runs the remote state changes (confirm, redo, suspend, resume) on one or many
 * selected master rows.
 */
public class ReceivingReportFrame extends MasterDetailFrame {
	private JLabel statusLabel;
	private JPanel boxPanel;
	private JLabel bxiLineCountValue;
	private JdbLabel infoLabel;
	private JLabel boxLineCountValue;
	private JPanel boxPanel2;
	private JLabel detailProcRowCountLabel;
	private JLabel infoLabel2;
	private JLabel bxiProcLineCountValue;
	private TdDataSet bxiDataSet;
	private JLabel uidRowCountLabel;
	private JButton actionButton;
	private TdDataSet boxDataSet3;
	private StorageDataSet dialogDataSet;
	private StorageDataSet boxDataSet2;
	private StorageDataSet acceptMetaDataSet;
	private StorageDataSet boxDataSet;
	private RecordSet acceptRecordSet;
	private RecordSet boxRecordSet3;
	private StorageDataSet uidDataSet;
	private boolean boxCheckEnabled;
	private boolean acceptEnabled;

	private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

	private DetailProcDeleteAction detailProcDeleteAction = new DetailProcDeleteAction();

	private DetailProcClearAction detailProcClearAction = new DetailProcClearAction();

	private BxiNewAction bxiNewAction = new BxiNewAction();

	private BxiBatchAction bxiBatchAction = new BxiBatchAction();

	private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

	private BxiClearAction clearAction = new BxiClearAction();

	private BxiProcDeleteAction bxiProcDeleteAction = new BxiProcDeleteAction();

	private BxiProcClearAction bxiProcClearAction = new BxiProcClearAction();

	private BoxClearAction boxClearAction = new BoxClearAction();

	private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

	private BoxNewAction boxNewAction = new BoxNewAction();

	private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();

	private UIDClearAction uidClearAction = new UIDClearAction();

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			executeRemoteAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			executeRemoteAction(resumeAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			executeRemoteAction(redoAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// These cached sets are dropped before confirming so the next load rebuilds them from
			// the confirmed result rather than from earlier data.
			cachedRecordSet1 = null;
			bxiRecords = null;
			boxRecords = null;
			executeRemoteAction(confirmAction);
		}
	}

	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		detailDataSets.add(acceptMetaDataSet);
		detailDeleteActions.put(acceptMetaDataSet, detailProcDeleteAction);
		detailClearActions.put(acceptMetaDataSet, detailProcClearAction);
		detailRowCountLabels.put(acceptMetaDataSet, detailProcRowCountLabel);
		
		detailDataSets.add(bxiDataSet);
		detailNewActions.put(bxiDataSet, bxiNewAction);
		detailBatchActions.put(bxiDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
		detailClearActions.put(bxiDataSet, clearAction);
		detailRowCountLabels.put(bxiDataSet, bxiLineCountValue);
		
		detailDataSets.add(boxDataSet3);
		detailDeleteActions.put(boxDataSet3, bxiProcDeleteAction);
		detailClearActions.put(boxDataSet3, bxiProcClearAction);
		detailRowCountLabels.put(boxDataSet3, bxiProcLineCountValue);

		// These data sets are listed as details but get no actions or count labels. Null entries
		// are put so each one still has a key in every map.
		detailDataSets.add(dialogDataSet);
		detailNewActions.put(dialogDataSet, null);
		detailDeleteActions.put(dialogDataSet, null);
		detailClearActions.put(dialogDataSet, null);
		detailRowCountLabels.put(dialogDataSet, null);
		
		detailDataSets.add(boxDataSet);
		detailNewActions.put(boxDataSet, boxNewAction);
		detailDeleteActions.put(boxDataSet, boxDeleteAction);
		detailClearActions.put(boxDataSet, boxClearAction);
		detailRowCountLabels.put(boxDataSet, boxLineCountValue);
		
		detailDataSets.add(boxDataSet2);
		detailNewActions.put(boxDataSet2, null);
		detailDeleteActions.put(boxDataSet2, null);
		detailClearActions.put(boxDataSet2, null);
		detailRowCountLabels.put(boxDataSet2, null);
		
		detailDataSets.add(uidDataSet);
		detailDeleteActions.put(uidDataSet, uidDeleteAction);
		detailClearActions.put(uidDataSet, uidClearAction);
		detailRowCountLabels.put(uidDataSet, uidRowCountLabel);
	}

	/**
	 * After the base load, the dialog and acceptance sets are copied to their record sets only
	 * when the matching feature flag is on. The row status is then refreshed.
	 */
	@Override
	protected void loadEntity(Object obj) {
		super.loadEntity(obj);
		if (boxCheckEnabled)
			DataSetHelper.saveToRecordSet(dialogDataSet, boxRecordSet3,
					true, null);
		if (acceptEnabled)
			DataSetHelper.saveToRecordSet(boxDataSet2,
					acceptRecordSet, true, null);
		showRowStatus();
	}

	private void executeRemoteAction(final Action action) {
		int[] selectedRows = listTable.getSelectedRows();
		// The current internal row is saved here so both the worker and the hook can go back to
		// it, even when a per-row call throws.
		final long masterRow = masterDataSet.getInternalRow();
		// rows is non-null only when more than one list row is selected. The worker fills it with
		// internal row ids, and the hook reads it to find the same records again after the view
		// may have moved.
		final long[] rows = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// The remote method is picked by the kind of action
				String methodName = "";
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				// Every remote method has the same (Object, VariantHolder, VariantHolder)
				// signature, so one reflective lookup serves all four actions. An action of any
				// other kind leaves the name empty, and the lookup then fails.
				Method method = ReceivingReport.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });

				VariantHolder holder1 = new VariantHolder();
				VariantHolder holder2 = new VariantHolder();
				ReceivingReport stub = (ReceivingReport) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(ReceivingReport.class);
				// Multi-row path: masterLoading is raised and data set events are turned off while
				// the cursor walks the selection, so moving rows does not trigger the frame's
				// normal reload logic.
				if (rows != null) {
					boolean masterLoading = ReceivingReportFrame.this.masterLoading;
					ReceivingReportFrame.this.masterLoading = true;
					ReceivingReportFrame.this.masterDataSet
							.enableDataSetEvents(false);
					Object result[] = new Object[rows.length];
					try {
						for (int i = 0; i < rows.length; i++) {
							ReceivingReportFrame.this.masterDataSet
									.goToRow(selectedRows[i]);
							rows[i] = ReceivingReportFrame.this.masterDataSet
									.getInternalRow();
							// A nine-slot array goes out with only the first slot filled. The
							// server's reply replaces holder2.value, and that reply is what
							// loadEntity reads.
							TransientRecordSet rs[] = new TransientRecordSet[9];
							rs[0] = new TransientRecordSet();
							holder2.value = rs;
							// A false return means failure, and holder1 then holds the message
							// text. The first failing row stops the loop, so rows already
							// processed on the server are not reloaded on the client.
							if (!(Boolean) method.invoke(stub, new Object[] {
									ReceivingReportFrame.this.buildKey(),
									holder2, holder1 }))
								throw new RemoteException((String) holder1.value);
							result[i] = holder2.value;
						}
						return result;
					} finally {
						ReceivingReportFrame.this.masterDataSet
								.goToInternalRow(masterRow);
						ReceivingReportFrame.this.masterLoading = masterLoading;
						ReceivingReportFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}
				} else {
					TransientRecordSet rs[] = new TransientRecordSet[9];
					rs[0] = new TransientRecordSet();
					holder2.value = rs;
					if (!(Boolean) method.invoke(stub, new Object[] {
							ReceivingReportFrame.this.buildKey(), holder2,
							holder1 }))
						throw new RemoteException((String) holder1.value);
					return holder2.value;
				}
			}
		});
		worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				// The hook clears itself first so a later worker run does not call this reload
				// again.
				worker.setHook(null);
				if (rows != null) {
					boolean masterLoading = ReceivingReportFrame.this.masterLoading;
					ReceivingReportFrame.this.masterLoading = true;
					ReceivingReportFrame.this.masterDataSet
							.enableDataSetEvents(false);
					try {
						// Results line up by index with rows. For example, three selected rows
						// give result[0..2], and each is loaded while the cursor sits on its
						// matching internal row.
						for (int i = 0; i < rows.length; i++) {
							ReceivingReportFrame.this.masterDataSet
									.goToInternalRow(rows[i]);
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(masterRow);
						ReceivingReportFrame.this.masterLoading = masterLoading;
						ReceivingReportFrame.this.masterDataSet
								.enableDataSetEvents(true);
					}
				} else {
					loadEntity(((RecordSet[]) result));
				}

				// Status is refreshed once after every reloaded row has been loaded.
				showStatus();
			}
		});
		worker.start();
	}

	/**
	 * Binds a personnel picker to the operator and acceptor conditions. The operator condition
	 * uses kind "US" and the acceptor uses "EM".
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"OPR_NUM", "ACPTR_NUM" }, new ConditionValuePickable() {
			@Override
			public boolean pick(ConditionItem conditionItem,
					VariantHolder<Object> holder) {
				Object value = null;
				RecordSet rs;
				if ((conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("ACPTR_NUM"))
						&& (rs = SysOwnerPersonnelSelectDialog.select(
								ReceivingReportFrame.this, ownerId, conditionItem.name.equals("OPR_NUM") ? "US" : "EM", null,
								true, true)) != null)
					if (rs.recordCount() > 1) {
						String[] values = new String[rs.recordCount()];
						for (int i = 0; i < rs.recordCount(); i++)
							values[i] = rs.getRecord(i).getField("PRSNL_NUM")
									.getString();
						value = values;
					} else
						value = rs.getRecord(0).getField("PRSNL_NUM").getString();
				if (value != null)
					holder.value = value;
				return value != null;
			}
		});
	}
}
