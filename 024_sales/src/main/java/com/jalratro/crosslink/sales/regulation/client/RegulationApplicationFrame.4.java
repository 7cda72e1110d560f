package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.sales.regulation.intf.RegulationApplication;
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
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegulationApplicationFrame extends MasterDetailFrame {
	private JPanel infoPanel;
	private JLabel infoLabel;
	private JPanel statusPanel;
	private JLabel statusLabel;
	private StorageDataSet storageDataSet;
	private TdDataSet bxiTdDataSet;
	private RgaTypeControl rgaTypeControl = new RgaTypeControl();

    private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(uncheckAction);
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(closeAction);
		}
	}

	private class ReuseAction extends AbstractAction {
		ReuseAction() {
			super(DataModel.getDefault().getCaption("REUSE"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(reuseAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			runActionOnServer(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(RegulationApplicationFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("RGA")),
					getTitle(), 0, 3) != 0) {
				return;
			}
			runActionOnServer(abolishAction);
		}
	}

	/**
	 * Runs the action's server method for the selected rows on the worker, then reloads each
	 * changed row from the server's result in the hook. Only the class of the action is used to
	 * choose the method.
	 */
	private void runActionOnServer(final Action action) {
		int[] selectedRows = listTable.getSelectedRows();
		final long savedRow = masterDataSet.getInternalRow();
		// A single selection leaves this null and takes the single-row path; with several rows
		// each entry is filled in work() with the internal row id, so the hook can find the same
		// record after the visible order changes.
		final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;

		worker.setWorker(new WireWorker.Worker() {

			@Override
			public Object work() throws Throwable {
				String methodName = ""; //$NON-NLS-1$

				if (action instanceof ConfirmAction) {
					methodName = "confirm"; //$NON-NLS-1$
				} else if (action instanceof RedoAction) {
					methodName = "redo"; //$NON-NLS-1$
				} else if (action instanceof CheckAction) {
					methodName = "check"; //$NON-NLS-1$
				} else if (action instanceof UncheckAction) {
					methodName = "uncheck"; //$NON-NLS-1$
				} else if (action instanceof CloseAction) {
					methodName = "close"; //$NON-NLS-1$
				} else if (action instanceof ReuseAction) {
					methodName = "reuse"; //$NON-NLS-1$
				} else if (action instanceof SuspendAction) {
					methodName = "suspend"; //$NON-NLS-1$
				} else if (action instanceof ResumeAction) {
					methodName = "resume"; //$NON-NLS-1$
				} else if (action instanceof AbolishAction) {
					methodName = "abolish"; //$NON-NLS-1$
				}

				// The server method is looked up by name with the signature (Object,
				// VariantHolder, VariantHolder), so every action name here must exist on
				// RegulationApplication with that exact signature or getMethod throws.
				Method method = RegulationApplication.class
						.getMethod(methodName, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });

				VariantHolder eHolder = new VariantHolder();
				VariantHolder rsHolder = new VariantHolder();
				RegulationApplication stub = (RegulationApplication) new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(RegulationApplication.class);
				if (internalRows != null) { // Multi-select
					// With masterLoading set and dataset events off, moving the cursor over each
					// selected row does not trigger the frame's normal row-change reloads.
					boolean savedActive = RegulationApplicationFrame.this.masterLoading;
					RegulationApplicationFrame.this.masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] invokeResults = new Object[internalRows.length];
					try {
						// Rows are sent one at a time. The first false result throws and stops the
						// loop, so rows already processed stay changed on the server, but no
						// result reaches the hook.
						for (int i = 0; i < internalRows.length; i++) {
							// selectedRows holds view positions, so the cursor is moved there
							// before buildKey reads the current row.
							masterDataSet.goToRow(selectedRows[i]);
							internalRows[i] = masterDataSet.getInternalRow();
							// A fresh holder array is sent for each row so one row's returned
							// record sets are not reused for the next row.
							TransientRecordSet[] newRs = { new TransientRecordSet(), null, null };
							rsHolder.value = newRs;
							Boolean result = (Boolean) method.invoke(stub, new Object[] { buildKey(), rsHolder, eHolder });

							if (!result.booleanValue()) {
								// The server reports failure by returning false and placing the
								// message text in eHolder.
								throw new RemoteException((String) eHolder.value);
							} else {
								invokeResults[i] = rsHolder.value;
							}
						}
					} finally {
						// The cursor, the loading flag and dataset events are restored even when a
						// call fails, so the frame is never left with events turned off.
						masterDataSet.goToInternalRow(savedRow);
						RegulationApplicationFrame.this.masterLoading = savedActive;
						masterDataSet.enableDataSetEvents(true);
					}
					return invokeResults;
				} else {
					TransientRecordSet[] newRs = { new TransientRecordSet(), null, null };
					rsHolder.value = newRs;
					Boolean result = (Boolean) method.invoke(stub, new Object[] { buildKey(), rsHolder, eHolder });

					if (!result.booleanValue()) {
						throw new RemoteException((String) eHolder.value);
					}
					return rsHolder.value;
				}
			}

		});

		worker.setHook(new WireWorker.Hook() {

			@Override
			public void hook(Object result) {
				// The hook clears itself so a later worker run does not reload rows for this
				// action again.
				RegulationApplicationFrame.this.worker.setHook(null);
				if (internalRows != null) {
					boolean savedActive = RegulationApplicationFrame.this.masterLoading;
					RegulationApplicationFrame.this.masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < internalRows.length; i++) {
							// Returns to each processed row by its internal id, so result[i] is
							// loaded into the same record it came from.
							masterDataSet.goToInternalRow(internalRows[i]);
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(savedRow);
						RegulationApplicationFrame.this.masterLoading = savedActive;
						masterDataSet.enableDataSetEvents(true);
					}

				} else {
					loadEntity((RecordSet[]) result);
				}
				RegulationApplicationFrame.this.showStatus();
			}

		});

		worker.start();
	}

	/**
	 * Returns false only when the user declines. When detail or bxi rows exist and the user
	 * agrees, both datasets are emptied before returning true; with no rows there, it returns true
	 * without asking.
	 */
	private boolean confirmDiscardDetail(String targetName) {
		if (detailDataSet.getRowCount() > 0 || bxiTdDataSet.getRowCount() > 0) {
			if (JOptionPane.showConfirmDialog(RegulationApplicationFrame.this,
					MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
							targetName),
					getTitle(), 0, 3) != 0) {
				return false;
			} else {
				detailDataSet.deleteAllRows();
				bxiTdDataSet.deleteAllRows();
				return true;
			}
		} else {
			return true;
		}
	}

}
