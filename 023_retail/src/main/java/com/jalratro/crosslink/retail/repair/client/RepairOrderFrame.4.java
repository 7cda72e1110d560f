package com.jalratro.crosslink.retail.repair.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.retail.repair.intf.RepairOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RepairOrderFrame extends MasterDetailFrame {

	private int dateRangeDays = -1;

	private StorageDataSet registerPaymentDataSet;

	private StorageDataSet settlementDataSet;

	protected void initializeFilter(DataSet filterDataSet) {
		// The filter dates are only preset when dateRangeDays is positive; the default of -1
		// leaves them untouched. Each date is set only if the filter dataset has that column.
		if (dateRangeDays > 0) {
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			String toDateColumnName = "DOC_DATE#TO_DATE";
			if (filterDataSet.hasColumn(toDateColumnName) != null) {
				filterDataSet.setDate(toDateColumnName, new java.sql.Date(calendar.getTimeInMillis()));
			}
			String fromDateColumnName = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(fromDateColumnName) != null) {
				// Moves back dateRangeDays - 1 days so the range includes today; with
				// dateRangeDays = 7 and today the 10th, the range runs from the 4th to the 10th.
				calendar.add(java.util.Calendar.DATE, -(dateRangeDays - 1));
				filterDataSet.setDate(fromDateColumnName, new java.sql.Date(calendar.getTimeInMillis()));
			}
		}
	}

	protected void prepareReport() {
		VariantHolder message = new VariantHolder();

		// If the print registration fails, the message it returns is raised as an exception, and
		// this stops report preparation.
		if (!DocPrintHelper.register("RPO", com.jalratro.workbench.types.Global.GLOBAL_ID,
				masterDataSet.getString("RPO_NUM"), message)) {
			throw new RuntimeException((String) message.value);
		}
	}

	protected Object buildReportDataSource(String reportTemplate) {
		return operationFlowDataSet;
	}

	protected void validateMaster(ReadWriteRow row, ReadRow originalRow) throws Exception {
		// Each missing required field switches to the detail tab first, so the field named in the
		// exception can be seen. The fields are checked in a fixed order, and only the first empty
		// one is reported.
		if (row.getString("PROD_CODE").length() == 0) {
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}

			throw new ColumnRequiredException(row.getColumn("PROD_CODE"), prodCodeField);
		}

		if (row.getString("TRBL_KIND").length() == 0) {
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}

			throw new ColumnRequiredException(row.getColumn("TRBL_KIND"), trblKindCombo);
		}

		if (row.getString("REP_KIND").length() == 0) {
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}

			throw new ColumnRequiredException(row.getColumn("REP_KIND"), repairTypeComboBox);
		}

		if (row.getString("REP_REQM").length() == 0) {
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}

			throw new ColumnRequiredException(row.getColumn("REP_REQM"), repReqmCombo);
		}

		if (row.getString("REG_WAREH_NUM").length() == 0) {
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}

			throw new ColumnRequiredException(row.getColumn("REG_WAREH_NUM"), regWarehField);
		}
	}

	protected void afterInsert() {
		// The first combo entry is selected along with the default repair kind.
		masterDataSet.setString("REP_KIND", "C");
		repairKindComboBox.setSelectedIndex(0);
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeAction(redoAction);
		}
	}

	private class RegisterAction extends AbstractAction {
		RegisterAction() {
			super(DataModel.getDefault().getCaption("REGISTER"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeAction(registerAction);
		}
	}

	private class DeregisterAction extends AbstractAction {
		DeregisterAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("REGISTER")), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeAction(deregisterAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// 0 = yes/no options, 3 = question message; 0 = "yes" answer
			if (JOptionPane.showConfirmDialog(RepairOrderFrame.this, MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().getCaption("RPO")), getTitle(), 0, 3) != 0) {
				return;
			}

			invokeAction(abolishAction);
		}
	}

	private class SettleAction extends AbstractAction {
		SettleAction() {
			super(DataModel.getDefault().getCaption("FINALIZE"), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeAction(settleAction);
		}
	}

	private class UnsettleAction extends AbstractAction {
		UnsettleAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("FINALIZE")), null);
		}

		public void actionPerformed(ActionEvent event) {
			invokeAction(unsettleAction);
		}
	}

	private void invokeAction(Action action) {
		final int[] rows = listTable.getSelectedRows();
		final long oldRow = masterDataSet.getInternalRow();
		// Stays null for a single selected row, which picks the single-call branch. For several
		// rows it is filled inside the worker with each row's internal row id, so the hook can
		// return to the same rows after the call.
		final long[] rowsToInvoke = rows.length > 1 ? new long[rows.length] : null;

		// Payment entry happens before the worker starts. If the user cancels the dialog, no
		// remote call is made. A zero amount skips the dialog, so the payment dataset still holds
		// its rows from the last payment.
		if (action instanceof RegisterAction) {
			// 预付款登记
			if (masterDataSet.getBigDecimal("PAID_IN_ADV").compareTo(BigDecimal.ZERO) != 0) {
				// Cleared so that rows from an earlier payment entry are not sent again with this
				// one.
				registerPaymentDataSet.empty();

				if (!DocPayDialog.settle(this, null, masterDataSet.getBigDecimal("PAID_IN_ADV"),
						masterDataSet.getBigDecimal("PAID_IN_ADV"), masterDataSet.getBigDecimal("PAID_IN_ADV"), null,
						null, registerPaymentDataSet)) {
					showStatus();
					return;
				}
			}
		} else if (action instanceof SettleAction) {
			// 结算
			if (masterDataSet.getBigDecimal("STL_VAL").compareTo(BigDecimal.ZERO) != 0) {
				settlementDataSet.empty();

				if (!DocPayDialog.settle(this, null, masterDataSet.getBigDecimal("STL_VAL"),
						masterDataSet.getBigDecimal("STL_VAL"), masterDataSet.getBigDecimal("STL_VAL"), null, null,
						settlementDataSet)) {
					return;
				}
			}
		}

		// The worker runs the remote call on every selected row and returns one result per row.
		// The hook then loads each result back into its matching row.
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";

				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof RegisterAction) {
					methodName = "register";
				} else if (action instanceof DeregisterAction) {
					methodName = "deregister";
				} else if (action instanceof SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof ResumeAction) {
					methodName = "resume";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				} else if (action instanceof SettleAction) {
					methodName = "settle";
				} else if (action instanceof UnsettleAction) {
					methodName = "unsettle";
				}

				Method method = null;

				// register and settle take an extra parameter map, so their signature differs from
				// the other actions. The method name must match a RepairOrder method, or getMethod
				// throws NoSuchMethodException.
				if (methodName.equals("register") || methodName.equals("settle")) {
					method = RepairOrder.class.getMethod(methodName, Object.class, Object.class, VariantHolder.class,
							VariantHolder.class);
				} else {
					method = RepairOrder.class.getMethod(methodName, Object.class, VariantHolder.class,
							VariantHolder.class);
				}

				VariantHolder impHolder = new VariantHolder();
				VariantHolder expHolder = new VariantHolder();
				HashMap impMap = new HashMap();
				// Read here, before any row moves, so the single-row settle sends the values of
				// the current row.
				String rtnMode = masterDataSet.getString("RTN_MODE");
				String rtnTrkNum = masterDataSet.getString("RTN_TRK_NUM");
				BigDecimal opWarehId = masterDataSet.getBigDecimal("OP_WAREH_ID");

				RepairOrder repairOrder = (RepairOrder) new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(RepairOrder.class);

				if (rowsToInvoke != null) {
					// Row moves are made with dataset events turned off and the loading flag set.
					// This stops each goToRow from triggering row-change handling. The finally
					// block restores the flag, the events and the original row even if a call
					// fails.
					boolean rememberedLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] result = new Object[rowsToInvoke.length];

					try {
						for (int i = 0; i < rowsToInvoke.length; ++i) {
							// rows holds view indexes from the table. Each one is turned into a
							// stable internal row id, and the hook uses that id to find the row
							// again.
							masterDataSet.goToRow(rows[i]);
							rowsToInvoke[i] = masterDataSet.getInternalRow();

							// The array has four result slots, and only the first is filled before
							// the call. It is passed through expHolder, and after the call
							// expHolder.value is taken as that row's result.
							TransientRecordSet[] recordSets = new TransientRecordSet[4];
							recordSets[0] = new TransientRecordSet();
							expHolder.value = recordSets;

							if (methodName.equals("register")) {
								RecordSet rpoRrmRecordSet = new RecordSet();

								DataSetHelper.saveToRecordSet(registerPaymentDataSet, rpoRrmRecordSet, true, null);
								impMap.put("RPO_PPY", rpoRrmRecordSet);
								// Each row's call reads its own REG_WAREH_ID, but every row gets
								// the same payment records, entered once from the first selected
								// row's amount.
								impMap.put("WAREH_ID", masterDataSet.getBigDecimal("REG_WAREH_ID"));

								// The remote methods return false on failure and put the message
								// in impHolder. Throwing here stops the loop, so rows after the
								// failing one are not processed.
								if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), impMap, expHolder,
										impHolder })) {
									throw new RemoteException((String) impHolder.value);
								}
							} else if (methodName.equals("settle")) {
								RecordSet rpoRrmRecordSet = new RecordSet();

								DataSetHelper.saveToRecordSet(settlementDataSet, rpoRrmRecordSet, true, null);
								impMap.put("RPO_SPY", rpoRrmRecordSet);
								// In the multi-row path the return fields are read from each row
								// as it is visited. This differs from the single-row path, which
								// uses the values captured before the loop.
								impMap.put("RTN_MODE", masterDataSet.getString("RTN_MODE"));
								impMap.put("RTN_TRK_NUM", masterDataSet.getString("RTN_TRK_NUM"));
								impMap.put("WAREH_ID", masterDataSet.getBigDecimal("OP_WAREH_ID"));

								if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), impMap, expHolder,
										impHolder })) {
									throw new RemoteException((String) impHolder.value);
								}
							} else {
								if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), expHolder,
										impHolder })) {
									throw new RemoteException((String) impHolder.value);
								}
							}

							// Result i belongs to rowsToInvoke[i]; the hook relies on this order.
							result[i] = expHolder.value;
						}
					} finally {
						masterDataSet.goToInternalRow(oldRow);
						masterLoading = rememberedLoading;
						masterDataSet.enableDataSetEvents(true);
					}

					return result;
				} else {
					TransientRecordSet[] recordSets = new TransientRecordSet[4];
					recordSets[0] = new TransientRecordSet();
					expHolder.value = recordSets;

					if (methodName.equals("register")) {
						RecordSet rpoRrmRecordSet = new RecordSet();

						DataSetHelper.saveToRecordSet(registerPaymentDataSet, rpoRrmRecordSet, true, null);
						impMap.put("RPO_PPY", rpoRrmRecordSet);
						impMap.put("WAREH_ID", masterDataSet.getBigDecimal("REG_WAREH_ID"));

						if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), impMap, expHolder,
								impHolder })) {
							throw new RemoteException((String) impHolder.value);
						}
					} else if (methodName.equals("settle")) {
						RecordSet rpoRrmRecordSet = new RecordSet();

						DataSetHelper.saveToRecordSet(settlementDataSet, rpoRrmRecordSet, true, null);
						impMap.put("RPO_SPY", rpoRrmRecordSet);
						impMap.put("RTN_MODE", rtnMode);
						impMap.put("RTN_TRK_NUM", rtnTrkNum);
						impMap.put("WAREH_ID", opWarehId);

						if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), impMap, expHolder,
								impHolder })) {
							throw new RemoteException((String) impHolder.value);
						}
					} else {
						if (!(Boolean) method.invoke(repairOrder, new Object[] { buildKey(), expHolder, impHolder })) {
							throw new RemoteException((String) impHolder.value);
						}
					}

					return expHolder.value;
				}
			}
		});
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook clears itself so it runs only once for this call and does not fire
				// again on the next worker run.
				worker.setHook(null);

				if (rowsToInvoke != null) {
					boolean rememberedLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rowsToInvoke.length; ++i) {
							masterDataSet.goToInternalRow(rowsToInvoke[i]);
							// Each returned record-set array is loaded into the row it came from.
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(oldRow);
						masterLoading = rememberedLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity(((RecordSet[]) result));
				}

				showStatus();
			}
		});
		worker.start();
	}

	private DeregisterAction deregisterAction = new DeregisterAction();

	private RecheckAction recheckAction = new RecheckAction();

	private JPanel detailPanel;

	private JLabel statusLabel;

	private JdbComboBox trblKindCombo;

	private JdbTextField prodCodeField;

	private JdbTextField regWarehField;

	private JdbComboBox repReqmCombo;

	private JdbComboBox repairTypeComboBox;

	private JdbComboBox repairKindComboBox;

	private JLabel hintLabel;

	private JLabel noteLabel;

	private JdbTextField operatorField;

	private StorageDataSet operationFlowDataSet;

}
