package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.box.intf.BoxNote;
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

public class BoxNoteFrame extends MasterDetailFrame {
	private JdbButton button;

	private JdbTextField textField;

	private JLabel label;

	private StorageDataSet primaryStorageDataSet;

	private StorageDataSet secondaryStorageDataSet;

	private JPanel panel;

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}

	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// 0 = yes/no buttons, 3 = question message; answer 0 = yes
			if (JOptionPane
					.showConfirmDialog(
							BoxNoteFrame.this,
							MessageFormat
									.format(
											DataModel
													.getDefault()
													.getSentence(
															"MSG_ABOLISH_OBJECT_PROMPT"),
											DataModel.getDefault().getCaption(
													"BXN")),
							getTitle(), 0,
							3) != 0) {
				return;
			}
			runAction(abolishAction);
		}

	}

	private class PackAction extends AbstractAction {
		PackAction() {
			super(DataModel.getDefault().getCaption("PACK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(packAction);
		}

	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}

	}

	/**
	 * Runs one remote BoxNote operation on the selected rows in a background worker, then reloads
	 * each processed row from the returned record sets on the hook.
	 */
	private void runAction(final Action action) {
		final int[] selectedRows = listTable.getSelectedRows();
		final long savedRow = masterDataSet.getInternalRow();
		final long[] rowKeys;

		// A single selected row takes the plain path on the current row; only a multi-row
		// selection fills rowKeys, so null means one row.
		if (selectedRows.length > 1) {
			rowKeys = new long[selectedRows.length];
		} else {
			rowKeys = null;
		}

		worker.setWorker(new WireWorker.Worker() {

			@Override
			public Object work() throws Throwable {
				String methodName = "";
				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				} else if (action instanceof PackAction) {
					methodName = "pack";
				}
				// The action's class picks the BoxNote method by name; all four share the (key,
				// result, message) signature.
				Method method = BoxNote.class.getMethod(methodName, Object.class, VariantHolder.class,
						VariantHolder.class);
				VariantHolder message = new VariantHolder();
				VariantHolder result = new VariantHolder();
				BoxNote boxNote = (BoxNote) new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(BoxNote.class);
				if (rowKeys != null) {
					boolean saveMasterLoading = masterLoading;
					// Masking masterLoading and dataset events keeps the row moves below from
					// firing the frame's selection and detail handlers.
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] results = new Object[rowKeys.length];
					try {
						for (int i = 0; i < rowKeys.length; ++i) {
							masterDataSet.goToRow(selectedRows[i]);
							// Internal row ids are kept so the hook can return to the same records
							// after the view moves.
							rowKeys[i] = masterDataSet.getInternalRow();

							// Each call gets a fresh four-slot array whose first slot is preset,
							// so one row's result never overwrites another's.
							result.value = new TransientRecordSet[4];
							((TransientRecordSet[]) result.value)[0] = new TransientRecordSet();

							// A false return aborts the whole batch; rows already processed stay
							// done, and the server's text becomes the error.
							if (!(Boolean) method.invoke(boxNote, buildKey(), result, message)) {
								throw new RemoteException((String) message.value);
							}

							results[i] = result.value;
						}

						return results;
					} finally {
						// The cursor, loading flag and events are restored even when a call fails.
						masterDataSet.goToInternalRow(savedRow);
						masterLoading = saveMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					result.value = new TransientRecordSet[4];
					((TransientRecordSet[]) result.value)[0] = new TransientRecordSet();

					if (!(Boolean) method.invoke(boxNote, buildKey(), result, message)) {
						throw new RemoteException((String) message.value);
					}

					return result.value;
				}
			}

		});
		worker.setHook(new WireWorker.Hook() {

			@Override
			public void hook(Object obj) {
				// The hook is cleared first so a later run does not reuse this one.
				worker.setHook(null);

				if (rowKeys != null) {
					boolean saveMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < rowKeys.length; ++i) {
							masterDataSet.goToInternalRow(rowKeys[i]);
							// The results are in rowKeys order, so entry i belongs to rowKeys[i].
							loadEntity((RecordSet[]) ((Object[]) obj)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(savedRow);
						masterLoading = saveMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[]) obj);
				}
				showStatus();
			}

		});
		worker.start();
	}

}
