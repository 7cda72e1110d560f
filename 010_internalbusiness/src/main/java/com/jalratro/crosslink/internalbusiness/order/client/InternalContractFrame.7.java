package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class InternalContractFrame extends MasterDetailFrame {
	private JLabel headerLabel;

	private JCheckBox spreadCheckBox;

	private JdbTextField ibcAttr2TextField;

	private JLabel infoLabel;

	private TdDataSet bxiTdDataSet;

	private TdDataSet bxiDataSet;

	private StorageDataSet tempDataSet;

	private StorageDataSet auxDataSet;

	private String currentPriceColumn = null;

	private String currentAmountColumn = null;

	private JLabel hintLabel;

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		} // ConfirmAction

		public void actionPerformed(ActionEvent e) {
			executeAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		} // RedoAction

		public void actionPerformed(ActionEvent e) {
			executeAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		} // CheckAction

		public void actionPerformed(ActionEvent e) {
			executeAction(checkAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		} // ResumeAction

		public void actionPerformed(ActionEvent e) {
			executeAction(resumeAction);
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
		} // CloseAction

		public void actionPerformed(ActionEvent e) {
			executeAction(closeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		} // AbolishAction

		public void actionPerformed(ActionEvent e) {
			// 0 = yes/no options, 3 = question message; 0 = yes
			if (JOptionPane.showConfirmDialog(InternalContractFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("IBC")), getTitle(), 0, 3) != 0) return;
			executeAction(abolishAction);
		}
	}

	private class CompleteReceiveAction extends AbstractAction {
		CompleteReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"), DataModel.getDefault().getCaption("RECEIVE")), null);
		} // CompleteReceiveAction

		public void actionPerformed(ActionEvent e) {
			executeAction(completeReceiveAction);
		}
	}

	private class RestartReceiveAction extends AbstractAction {
		RestartReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"), DataModel.getDefault().getCaption("RECEIVE")), null);
		} // RestartReceiveAction

		public void actionPerformed(ActionEvent e) {
			executeAction(restartReceiveAction);
		}
	}

	private class JoinPurchaseAction extends AbstractAction {
		JoinPurchaseAction() {
			super(DataModel.getDefault().getCaption("JOIN") + DataModel.getDefault().getCaption("PURCHASE"), null);
		} // JoinPurchaseAction

		public void actionPerformed(ActionEvent e) {
			executeAction(joinPurchaseAction);
		}
	}

	private class QuitPurchaseAction extends AbstractAction {
		QuitPurchaseAction() {
			super(DataModel.getDefault().getCaption("BREAK_AWAY") + DataModel.getDefault().getCaption("PURCHASE"), null);
		} // QuitPurchaseAction

		public void actionPerformed(ActionEvent e) {
			executeAction(quitPurchaseAction);
		}
	}

	private class FinishPurchaseAction extends AbstractAction {
		FinishPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"), DataModel.getDefault().getCaption("PURCHASE")), null);
		} // FinishPurchaseAction

		public void actionPerformed(ActionEvent e) {
			executeAction(finishPurchaseAction);
		}
	}

	private class RestartPurchaseAction extends AbstractAction {
		RestartPurchaseAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"), DataModel.getDefault().getCaption("PURCHASE")), null);
		} // RestartPurchaseAction

		public void actionPerformed(ActionEvent e) {
			executeAction(restartPurchaseAction);
		}
	}

	// Keeps unit price, discount rate and final price consistent; guarded against re-entry.
	private void calcPrices(final Column column) {
		// The column name acts as a re-entry flag: setting FNL_PRICE here triggers this method
		// again through column events, and that nested call returns at once. The finally block
		// clears the flag even when a setter throws.
		if (currentPriceColumn != null) return;
		currentPriceColumn = column.getColumnName();
		try {
			DataSet ds = column.getDataSet();
			// Changing UNIT_PRICE or DISC_RATE gives FNL_PRICE = UNIT_PRICE × DISC_RATE, for
			// example 50 × 0.8 = 40. If either one is null, FNL_PRICE is nulled. The math is done
			// in double, so the stored BigDecimal carries binary rounding digits.
			if (currentPriceColumn.equals("UNIT_PRICE") || currentPriceColumn.equals("DISC_RATE")) if (!ds.isNull("UNIT_PRICE") && !ds.isNull("DISC_RATE")) ds.setBigDecimal("FNL_PRICE", new BigDecimal(ds.getBigDecimal("UNIT_PRICE").doubleValue() * ds.getBigDecimal("DISC_RATE").doubleValue())); else ds.setAssignedNull("FNL_PRICE");
			if (currentPriceColumn.equals("FNL_PRICE")) if (ds.isNull("FNL_PRICE")) {
				ds.setAssignedNull("UNIT_PRICE");
				ds.setAssignedNull("DISC_RATE");
			} else {
				// With no usable unit price, the final price becomes the unit price and the rate
				// is set to 1. This also avoids dividing by zero in the else branch, for example
				// FNL 40 / UNIT 50 gives a rate of 0.8.
				if (ds.isNull("UNIT_PRICE") || ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0.0) {
					ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
					ds.setBigDecimal("DISC_RATE", BigDecimal.ONE);
				} else ds.setBigDecimal("DISC_RATE", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() / ds.getBigDecimal("UNIT_PRICE").doubleValue()));
			}
		} finally {
			currentPriceColumn = null;
		}
	}

	// Recomputes value, tax and market value from quantity and prices; guarded against re-entry.
	private void calcAmounts(final Column column) {
		if (currentAmountColumn != null) return;
		DataSet ds = column.getDataSet();
		// A null quantity clears all three derived amounts without setting the re-entry flag.
		if (ds.isNull("QTY")) {
			ds.setAssignedNull("VAL");
			ds.setAssignedNull("TAX");
			ds.setAssignedNull("MKV");
			return;
		}
		try {
			currentAmountColumn = column.getColumnName();
			if (currentAmountColumn.equals("QTY") || currentAmountColumn.equals("FNL_PRICE")) if (ds.isNull("FNL_PRICE")) ds.setAssignedNull("VAL"); else ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue() * ds.getBigDecimal("QTY").doubleValue()));
			// TAX is taken as included in VAL: TAX = VAL / (1 + rate) × rate. For example, VAL 113
			// at rate 0.13 gives TAX 13. This reads VAL, which the line above has just set for QTY
			// and FNL_PRICE changes.
			if (currentAmountColumn.equals("QTY") || currentAmountColumn.equals("TAX_RATE") || currentAmountColumn.equals("FNL_PRICE")) if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) ds.setAssignedNull("TAX"); else ds.setBigDecimal("TAX", new BigDecimal(ds.getBigDecimal("VAL").doubleValue() / (1.0 + ds.getBigDecimal("TAX_RATE").doubleValue()) * ds.getBigDecimal("TAX_RATE").doubleValue()));
			// Editing TAX back-derives the rate as TAX / (VAL − TAX), for example 13 / 100 = 0.13.
			// There is no null check on VAL or TAX here.
			if (currentAmountColumn.equals("TAX")) ds.setBigDecimal("TAX_RATE", new BigDecimal(ds.getBigDecimal("TAX").doubleValue() / ds.getBigDecimal("VAL").subtract(ds.getBigDecimal("TAX")).doubleValue()));
			if (currentAmountColumn.equals("QTY") || currentAmountColumn.equals("MK_UNIT_PRICE")) if (ds.isNull("MK_UNIT_PRICE")) ds.setAssignedNull("MKV"); else ds.setBigDecimal("MKV", new BigDecimal(ds.getBigDecimal("MK_UNIT_PRICE").doubleValue() * ds.getBigDecimal("QTY").doubleValue()));
		} finally {
			currentAmountColumn = null;
		}
	}

	private void clearReqdDates(final Column column) {
		DataSet ds = column.getDataSet();
		// "SG" clears REQD_DATE on every detail row, in the spread or plain detail set, and in
		// bxiDataSet, with events off so that no per-row handlers run. The loops stop at atLast(),
		// so the last row of each set is not cleared.
		if (ds.getString("RQD_CTRL").equals("SG")) {
			if (spreadCheckBox.isSelected()) {
				bxiTdDataSet.enableDataSetEvents(false);
				try {
					bxiTdDataSet.first();
					for (; !bxiTdDataSet.atLast(); bxiTdDataSet.next())
						bxiTdDataSet.setAssignedNull("REQD_DATE");
				} finally {
					bxiTdDataSet.enableDataSetEvents(true);
				}
			} else {
				detailDataSet.enableDataSetEvents(false);
				try {
					detailDataSet.first();
					for (; !detailDataSet.atLast(); detailDataSet.next())
						detailDataSet.setAssignedNull("REQD_DATE");
				} finally {
					detailDataSet.enableDataSetEvents(true);
				}
			}
			bxiDataSet.enableDataSetEvents(false);
			try {
				bxiDataSet.first();
				for (; !bxiDataSet.atLast(); bxiDataSet.next())
					bxiDataSet.setAssignedNull("REQD_DATE");
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		} else if (ds.getString("RQD_CTRL").equals("PD")) {
			if (spreadCheckBox.isSelected())
				bxiTdDataSet.post();
			else
				detailDataSet.post();
			bxiDataSet.post();
			ds.setAssignedNull("REQD_DATE");
		}
	}

	// Calls the remote contract operation matching the action for every selected row, then reloads them.
	private void executeAction(final Action action) {
		final int[] selectedRows = listTable.getSelectedRows();
		final long originalInternalRow = masterDataSet.getInternalRow();
		// A selection of more than one row uses the batch path, and this array later receives each
		// row's internal id. For zero or one selected row it stays null, and only the current
		// master row is sent.
		final long[] selectedInternalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof CloseAction)
					methodName = "close";
				else if (action instanceof ReuseAction)
					methodName = "reuse";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				else if (action instanceof CompleteReceiveAction)
					methodName = "completeReceive";
				else if (action instanceof RestartReceiveAction)
					methodName = "restartReceive";
				else if (action instanceof JoinPurchaseAction)
					methodName = "joinPurchase";
				else if (action instanceof QuitPurchaseAction)
					methodName = "quitPurchase";
				else if (action instanceof FinishPurchaseAction)
					methodName = "finishPurchase";
				else if (action instanceof RestartPurchaseAction)
					methodName = "restartPurchase";
				// The operation is looked up by name on InternalContract. Each name chosen above
				// must match a method taking (Object, VariantHolder, VariantHolder) that returns
				// Boolean. If no branch matches, the name stays "" and getMethod throws
				// NoSuchMethodException.
				Method method = InternalContract.class.getMethod(methodName, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });
				VariantHolder messageHolder = new VariantHolder();
				VariantHolder resultHolder = new VariantHolder();
				InternalContract jb = (InternalContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(InternalContract.class);
				if (selectedInternalRows != null) {
					// masterLoading is forced true and master events are disabled while the cursor
					// moves across the selection, so row-change handlers do not fire for each
					// visited row. The earlier flag value is restored in finally.
					boolean masterLoading_ = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] resultHolders = new Object[selectedInternalRows.length];
					try {
						for (int i = 0; i < selectedInternalRows.length; i++) {
							// Rows are visited by view position but remembered by internal row id,
							// so the reload step can find each contract again even if the view
							// order shifts after an update.
							masterDataSet.goToRow(selectedRows[i]);
							selectedInternalRows[i] = masterDataSet.getInternalRow();
							// The result holder is pre-filled with a four-slot array whose first
							// slot is an empty TransientRecordSet. A fresh array is made for every
							// row, so each entry in resultHolders is a separate object.
							TransientRecordSet[] sets = new TransientRecordSet[4];
							sets[0] = new TransientRecordSet();
							resultHolder.value = sets;
							// Each remote method returns false to signal a business failure, with
							// the text in messageHolder. This is raised as a RemoteException, so
							// the first failing row ends the batch and no reload runs.
							if (!((Boolean) method.invoke(jb, new Object[] { buildKey(), resultHolder, messageHolder })).booleanValue()) throw new RemoteException((String) messageHolder.value);
							resultHolders[i] = resultHolder.value;
						}
					} finally {
						// The cursor always returns to the row that was current before the loop,
						// including when a remote call fails partway. Rows already processed keep
						// their server-side effect.
						masterDataSet.goToInternalRow(originalInternalRow);
						masterLoading = masterLoading_;
						masterDataSet.enableDataSetEvents(true);
					}
					return resultHolders;
				} else {
					TransientRecordSet[] sets = new TransientRecordSet[4];
					sets[0] = new TransientRecordSet();
					resultHolder.value = sets;
					if (!((Boolean) method.invoke(jb, new Object[] { buildKey(), resultHolder, messageHolder })).booleanValue()) throw new RemoteException((String) messageHolder.value);
					return resultHolder.value;
				}
			} // work
		});
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook clears itself first, so a later worker run does not reload rows with
				// this action's results.
				worker.setHook(null);
				if (selectedInternalRows != null) {
					boolean masterLoading_ = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < selectedInternalRows.length; i++) {
							masterDataSet.goToInternalRow(selectedInternalRows[i]);
							// result[i] belongs to selectedInternalRows[i]; both arrays were
							// filled in the same loop order.
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(originalInternalRow);
						masterLoading = masterLoading_;
						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity(((RecordSet[]) result));
				showStatus();
			}
		});
		worker.start();
	}
}
