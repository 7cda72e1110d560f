package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivePlan;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class ReceivingAllocateFrame extends FunctionFrame {
	private class ReceiveClearAction extends AbstractAction {
		ReceiveClearAction() {
			super(
				DataModel.getDefault().getCaption("CLEAR_LINES"),
				null);

			if (!Beans.isDesignTime()) {
				putValue(
					SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			putValue(
				SHORT_DESCRIPTION,
				DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Detail, box and allocation data sets are linked, so their change events are muted
			// while all are cleared; finally restores them even if a delete fails.
			suppressEvents = true;

			try {
				rcpDtlDataSet.deleteAllRows();
				rcpDtlTdDataSet.deleteAllRows();
				boxStorageDataSet.deleteAllRows();
				allocTdDataSet.deleteAllRows();
				allocDataSet2.deleteAllRows();

				allocView.deleteAllRows();
				allocDataSet.deleteAllRows();
				allocTdDataSet2.deleteAllRows();

				allocQtyDataSet.empty();
				allocQtyTdDataSet.empty();
				allocBoxDataSet.empty();
				allocBoxTdDataSet.empty();
			} finally {
				suppressEvents = false;
			}

			// Clearing counts as an unsaved change.
			dirty = true;
			updateControls();
		}
	}

	private class ReceiveDataFooterCheckItemListener implements
			ItemListener {
		public void itemStateChanged(ItemEvent e) {
			footerPanel.setVisible(checkBox5.isSelected());
		}
	}

	private class ReceiveDeleteAction extends AbstractAction {
		ReceiveDeleteAction() {
			super(
				DataModel.getDefault().getCaption("DELETE_LINE"),
				null);

			if (!Beans.isDesignTime()) {
				putValue(
					SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			putValue(
				SHORT_DESCRIPTION,
				DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			long[] ids;

			// Internal row ids are gathered first because deleting shifts visible row positions,
			// so deleting by row index in a loop would hit the wrong rows.
			if (receiveTable.getSelectedRowCount() > 1) {
				int[] rows = receiveTable.getSelectedRows();

				ids = new long[rows.length];

				for (int i = 0; i < rows.length; i++) {
					receiveTable.getDataSet().goToRow(rows[i]);

					ids[i] = receiveTable.getDataSet().getInternalRow();
				}
			} else {
				ids = new long[] {receiveTable.getDataSet().getInternalRow()};
			}

			for (long id : ids) {
				// The cursor is moved only when it is not already on the target row.
				if (receiveTable.getDataSet().getInternalRow() != id) {
					receiveTable.getDataSet().goToInternalRow(id);
				}

				receiveTable.getDataSet().deleteRow();
			}
		}
	}

	private class ReceiveImportFromDcAction extends AbstractAction {
		ReceiveImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(
					SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/import.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			if (rcpDtlDataSet.isEditing()) {
				rcpDtlDataSet.post();
			}

			final ObjectHolder stateHolder = new ObjectHolder();

			// stateHolder is shared with the dialog: 0 means keep going, 2 retry the same record,
			// 3 skip it, and any other value set by the dialog aborts the loop; the loop writes 4
			// itself on abort.
			stateHolder.object = 0;

			final ProcessingDialog dialog = new ProcessingDialog();
			// Import runs on a worker thread so the processing dialog can show progress and take
			// the user's answer; every change to rcpDtlDataSet is marshalled back onto the event
			// thread with invokeAndWait.
			Thread t = new Thread(
				new Runnable() {
					public void run() {
						String error = null;

						try {
							String fname = DataCollectorFactory.getDevice(deviceId).uploadFile();
							InputStream in = ResourceLocater.loadStream(docDtlFormatFile + ".format");
							FormattedData fd = new FormattedData(in);
							in.close();

							FileInputStream fin = new FileInputStream(fname);

							fd.load(fin);
							fin.close();

							RecordSet records = fd.getData();
							final VariantHolder errorHolder = new VariantHolder();
							final VariantHolder productHolder = new VariantHolder();

							productHolder.value = new TransientRecordSet();

							final Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession())
									.newStub(Box.class);
							final VariantHolder bh = new VariantHolder();

							bh.value = new TransientRecordSet[3];
							((RecordSet[]) bh.value)[1] = new TransientRecordSet();

							final DataRow searcher = new DataRow(rcpDtlDataSet, "PROD_CODE");

							int i = 0;
							while (i < records.recordCount()) {
								// A nonzero state set by the dialog while a record is being
								// processed stops the import before the next record is read.
								if ((Integer) stateHolder.object != 0) {
									break;
								}

								final ObjectHolder successfulHolder = new ObjectHolder();

								successfulHolder.object = true;

								final Record record = records.getRecord(i);

								SwingUtilities.invokeAndWait(
									new Runnable() {
										public void run() {
											try {
												String code = record.getField("PROD_CODE").getString();
												BigDecimal qty = record.getField("QTY").getNumber();

												RecordSet childRecords = null;
												boolean boxed = false;

												// A code is treated as a box only when it matches
												// boxCodePattern and the box service finds it;
												// otherwise it falls back to a product lookup, and
												// if neither succeeds the lookup's error message
												// becomes the failure.
												if (boxCodePattern.matcher(code).matches()
														&& box.get(code, bh, errorHolder)) {
													// Slot 1 of the box result holds the box contents;
													// it is the only slot pre-filled before the call.
													childRecords = ((RecordSet[]) bh.value)[1];
													boxed = true;
												} else if (ProductHelper.getByNumber(
													code,
													false,
													null,
													productHolder,
													errorHolder)) {
													childRecords = (RecordSet) productHolder.value;
												} else {
													throw new Exception((String) errorHolder.value);
												}

												for (int j = 0; j < childRecords.recordCount(); j++) {
													Record childRecord = childRecords.getRecord(j);
													String childCode = childRecord.getField("PROD_CODE")
															.getString();

													searcher.setString("PROD_CODE", childCode);

													// An existing line for the same product code has its
													// received quantity increased rather than getting a
													// second line, so repeated scans accumulate.
													if (rcpDtlDataSet.locate(searcher, 32)) {
														rcpDtlDataSet.editRow();
														// For a box, each content quantity is multiplied by
														// the scanned count, e.g. a box holding 6 of an item
														// scanned with QTY 2 adds 12; a plain product adds
														// QTY as is.
														rcpDtlDataSet.setBigDecimal(
															"RCV_QTY",
															rcpDtlDataSet.getBigDecimal("RCV_QTY")
																	.add(
																		(boxed) ?
																				childRecord.getField("QTY")
																						.getNumber().multiply(qty) :
																					qty));
													} else {
														rcpDtlDataSet.insertRow(false);
														rcpDtlDataSet.setString("PROD_CODE", childCode);
														rcpDtlDataSet.setBigDecimal(
															"RCV_QTY",
															(boxed) ?
																	childRecord.getField("QTY").getNumber()
																			.multiply(qty) :
																qty);
													}

													rcpDtlDataSet.post();
												}
											} catch (Exception e) {
												// Cancel drops any half-edited row so that a failed
												// record leaves no partial change before the user
												// decides.
												rcpDtlDataSet.cancel();

												dialog.request(e.getMessage());
												successfulHolder.object = false;
											}
										}
									});

								// Only a successful record moves the index forward; a failure
								// parks the thread until the dialog answers.
								if ((Boolean) successfulHolder.object) {
									i++;
									continue;
								}

								synchronized (stateHolder) {
									// Waits until the dialog writes a nonzero state; an interrupt
									// ends the wait and, since the state is still 0, falls through
									// to abort.
									while ((Integer) stateHolder.object == 0) {
										try {
											stateHolder.wait();
										} catch (InterruptedException e) {
											break;
										}
									}
								}

								// The index stays unchanged here, so the same record is read
								// again.
								if ((Integer) stateHolder.object == 2) { // Retry the same record
									stateHolder.object = 0;

									continue;
								} else if ((Integer) stateHolder.object == 3) { // Ignore and go on
									stateHolder.object = 0;
									i++;
								} else { // Abort
									stateHolder.object = 4;

									break;
								}
							}
						} catch (Exception e) {
							// An interrupt ends the import quietly; any other failure is shown to
							// the user after the dialog closes.
							if (!(e instanceof InterruptedException)) {
								error = ExceptionFormat.format(e);
							}
						}

						try {
							SwingUtilities.invokeAndWait(
								new Runnable() {
									public void run() {
										dialog.close();
										// Moving to the current row again refreshes the views
										// bound to the data set after the bulk changes.
										rcpDtlDataSet.goToRow(rcpDtlDataSet.getRow());
									}
								});
						} catch (Exception e1) {
							// Empty
						}

						if (error != null) {
							final String message = error;

							SwingUtilities.invokeLater(
								new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(
											ReceivingAllocateFrame.this,
											message,
											getTitle(),
											JOptionPane.ERROR_MESSAGE);
									}
								});
						}
					}
				});

			dialog.start(
				ReceivingAllocateFrame.this,
				stateHolder,
				resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
				t);
		}
	}

	private class ReceiveNewNewAction extends AbstractAction {
		ReceiveNewNewAction() {
			super(
				DataModel.getDefault().getCaption("NEW_LINE"),
				null);

			if (!Beans.isDesignTime()) {
				putValue(
					SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}

			putValue(
				SHORT_DESCRIPTION,
				DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				receiveTable.getDataSet().insertRow(false);
			} catch (DataSetException exception) {
				// Failures go to the registered data set exception listeners when any exist;
				// otherwise they propagate to the caller.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(
							receiveTable.getDataSet(),
							receiveTable,
							exception));
				} else {
					throw exception;
				}
			}
		}
	}

	private class ReceiveSpreadedCheckItemListener implements
			ItemListener {
		public void itemStateChanged(ItemEvent e) {
			try {
				// The pending edit is posted before switching views; if it fails the checkbox is
				// flipped back so the view it shows stays the one in use.
				receiveTable.getDataSet().post();
			} catch (DataSetException exception) {
				checkBox4.setSelected(!checkBox4.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(
							(checkBox4.isSelected()) ? boxStorageDataSet : rcpDtlDataSet,
							receiveTable,
							exception));

					return;
				} else {
					throw exception;
				}
			}

			// Rebinding the table fires data set events that must not trigger the linked
			// recalculations.
			suppressEvents = true;

			try {
				if (checkBox4.isSelected()) {
					// When checked, the table shows the detail rows through rcpDtlTdDataSet; when
					// unchecked, that view is detached and the table shows the details directly.
					rcpDtlTdDataSet.setDataSet(rcpDtlDataSet);
					receiveTable.setDataSet(rcpDtlTdDataSet);
				} else {
					rcpDtlTdDataSet.setDataSet(null);
					receiveTable.setDataSet(rcpDtlDataSet);
				}
			} finally {
				suppressEvents = false;
			}

			if (receiveTable.getDataSet().getRowCount() > 0) {
				// Re-selecting the current row makes dependent controls follow the newly bound
				// data set.
				receiveTable.getDataSet().goToRow(receiveTable.getDataSet().getRow());
			}
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime()) {
				putValue(
					SMALL_ICON,
					new ImageIcon(
						getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/refresh.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {
			// -----------------------------------------------------------
			// Clear all data
			// -----------------------------------------------------------
			masterDataSet.empty();
			// Every data set is emptied and reset before loading, so a failed or skipped load
			// leaves the frame blank rather than showing a previous plan.
			masterDataSet.reset();

			rcpDtlDataSet.empty();
			rcpDtlDataSet.reset();

			rcpDtlTdDataSet.empty();
			rcpDtlTdDataSet.reset();

			boxStorageDataSet.empty();
			boxStorageDataSet.reset();

			allocTdDataSet.empty();
			allocTdDataSet.reset();

			allocDataSet2.empty();
			allocDataSet2.reset();

			allocView.empty();
			allocView.reset();

			allocDataSet.empty();
			allocDataSet.reset();

			allocTdDataSet2.empty();
			allocTdDataSet2.reset();

			// With no plan chosen in comboBox2, nothing is loaded and the empty state counts as
			// clean.
			if (comboBox2.getSelectedIndex() <= 0) {
				dirty = false;
				updateControls();

				return;
			}

			// -----------------------------------------------------------
			// Retrieve new data
			// -----------------------------------------------------------
			class LoadPlanWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					Object args[] = new Object[] {
						ownerId,
						(String) comboBox2.getSelectedItem()};
					VariantHolder dataSetsHolder = new VariantHolder();

					// The plan service fills up to seven record sets; the hook reads only slots 0
					// to 4 and skips any left null.
					dataSetsHolder.value = new TransientRecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet(),
						new TransientRecordSet()};

					VariantHolder errorHolder = new VariantHolder();

					if (!((ReceivePlan) (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
								.newStub(ReceivePlan.class)).get(args, dataSetsHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}

					return dataSetsHolder.value;
				}
			}

			worker.setWorker(new LoadPlanWorker());
			worker.setHook(
				new WireWorker.Hook() {
					public void hook(Object result) {
						// The hook removes itself so a later run of the shared worker does not
						// reuse this load handler.
						worker.setHook(null);

						if (((RecordSet[]) result)[0] != null) {
							DataSetHelper.loadFromRecordSet(masterDataSet, ((RecordSet[]) result)[0]);
						}

						if (((RecordSet[]) result)[1] != null) {
							DataSetHelper.loadFromRecordSet(rcpDtlDataSet, ((RecordSet[]) result)[1]);
						}

						if (((RecordSet[]) result)[2] != null) {
							DataSetHelper.loadFromRecordSet(allocDataSet2, ((RecordSet[]) result)[2]);
						}

						if (((RecordSet[]) result)[3] != null) {
							DataSetHelper.loadFromRecordSet(allocTdDataSet, ((RecordSet[]) result)[3]);
						}

						if (((RecordSet[]) result)[4] != null) {
							DataSetHelper.loadFromRecordSet(allocTdDataSet2, ((RecordSet[]) result)[4]);
						}

						dirty = false;
						allocateAllMode = false;

						updateControls();

						if (receiveTable.getDataSet().getRowCount() > 0) {
							receiveTable.getDataSet().goToRow(0);
						}

						if (allocTable.getDataSet().getRowCount() > 0) {
							allocTable.getDataSet().goToRow(0);
						}

						// lastKey records the warehouse number of the plan just loaded.
						lastKey = masterDataSet.getString("WAREH_NUM");
					}
				});
			worker.start();
		}
	}

	private JButton cancelButton;
	private JComboBox comboBox2;
	private JLabel infoLabel;
	private JSplitPane splitPane;
	private JCheckBox assisInputCheckBox;
	private JCheckBox checkBox4;
	private JCheckBox checkBox5;
	private JdbTable receiveTable;
	private JLabel countLabel;
	private JPanel footerPanel;
	private JButton button11;
	private JCheckBox allocateCheckBox;
	private JdbTable allocTable;
	private StorageDataSet masterDataSet;
	private StorageDataSet rcpDtlDataSet;
	private TdDataSet rcpDtlTdDataSet;
	private StorageDataSet boxStorageDataSet;
	private TdDataSet allocTdDataSet;
	private StorageDataSet allocQtyDataSet;
	private TdDataSet allocQtyTdDataSet;
	private StorageDataSet allocBoxDataSet;
	private TdDataSet allocBoxTdDataSet;
	private StorageDataSet allocDataSet2;
	private TdDataSet allocView;
	private StorageDataSet allocDataSet;
	private TdDataSet allocTdDataSet2;
	/**
	 * dirty marks unsaved changes; suppressEvents mutes listeners while data sets are rebuilt in
	 * bulk.
	 */
	private boolean dirty = false;
	private boolean allocateAllMode = false;
	private boolean suppressEvents = false;
	private Record currentRecord = null;
	private String deviceId = null;
	private String docDtlFormatFile = null;
	private VisibleWireWorker worker = new VisibleWireWorker();
	private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	private String lastKey = null;
	private Pattern boxCodePattern = null;
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(ReceivingAllocateFrame.class
			.getPackage().getName()
			+ ".Res");
	private ReceiveNewNewAction receiveNewAction = new ReceiveNewNewAction();
}
