package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.intf.DeliveryMode;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
	//Controls
	private JLabel infoLabel;
	private JCheckBox detailSpreadCheckBox;
	private JdbTextArea remarkArea;
	private JdbTextField delivTimeField;
	private JLabel captionLabel;
	private JLabel hintLabel;
	private JdbTextField valueTextField;
	private JLabel noteLabel;
	private PssInfoPanel pssInfoPanel;
	private StorageDataSet deliveryModeDataSet;
	private PropertyListPanel propertyListPanel;
  private TdDataSet detailTdDataSet;
  private StorageDataSet attrDataSet;
  private Record productRecord = null;
  private boolean detailStatusEnabled = true;
  private String cachedKey = null;
  private RecordSet attrRecordSet = new RecordSet();
  private class DetailSpreadedCheckActionListener implements
			ActionListener {
		// ~ Methods ==================================================================

		/**
		 * 
		 * @param e
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			// The pending detail edit is posted before the view is switched. If posting fails, the
			// checkbox is put back to its previous state so it still matches the table.
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				detailSpreadCheckBox.setSelected(!detailSpreadCheckBox.isSelected());
				// Errors go to the registered dataset exception listeners when there are any.
				// Otherwise the exception is rethrown to the caller.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));

					return;
				}
				throw ex;
			}
			// When checked, the detail table is bound through the TdDataSet, which spreads rows
			// out, and the pairing is registered in detailTdDataSets. When unchecked, the table is
			// bound straight to detailDataSet and the pairing is removed.
			if (detailSpreadCheckBox.isSelected()) {
				detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			}
			else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}	
      pssInfoPanel.setDetailVisible(detailSpreadCheckBox.isSelected());
			// Re-entering the current row fires navigation again, so the info panel and status bar
			// refresh for the new binding.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
		}
	}

	class GdnControl {
		boolean pickRequired = false;
		boolean rckRequired = false;
		boolean boxRequired = false;
		boolean boxScheduled = false;
		boolean diffMatchRequired = false;
		boolean manualReworkRequired = false;
		boolean installStl = false;
		boolean fixedUnitPrice = false;
		boolean rcvUnitRequired = false;
		boolean rcvWarehRequired = false;

		void reset() {
			pickRequired = false;
			rckRequired = false;
			boxRequired = false;
			boxScheduled = false;
			diffMatchRequired = false;
			manualReworkRequired = false;
			installStl = false;
			fixedUnitPrice = false;
			rcvUnitRequired = false;
			rcvWarehRequired = false;
		}

		/**
		 * The delivery-mode list is cached for a single warehouse. It is fetched again only when
		 * the dataset is closed or was loaded for a different WAREH_ID. If no matching mode is
		 * found, the flags keep their previous values, so call reset() first when a clean state is
		 * needed.
		 */
		void loadDeliveryMode(BigDecimal whid, String code) {
			if (!deliveryModeDataSet.isOpen()
					|| deliveryModeDataSet.getBigDecimal("WAREH_ID").compareTo(whid) != 0) {
				VariantHolder schedule = new VariantHolder();
				VariantHolder info = new VariantHolder();
				schedule.value = new TransientRecordSet();
				DeliveryMode deliveryMode = (DeliveryMode) new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(DeliveryMode.class);
				try {
					if (!deliveryMode.list(whid, null, schedule, info)) {
						throw new Exception((String) info.value);
					}
				} catch (Exception ex) {
					throw new DataAwareException(ex.getMessage());
				}
				DataSetHelper.loadFromRecordSet(deliveryModeDataSet, (RecordSet) schedule.value);
			}
			DataRow r = new DataRow(deliveryModeDataSet, new String[] {"WAREH_ID", "DELIV_MODE"});
			r.setBigDecimal("WAREH_ID", whid);
			r.setString("DELIV_MODE", code);
			if (deliveryModeDataSet.locate(r, 32)) {
				pickRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("PICK_REQD"));
				rckRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("RCK_REQD"));
				boxRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("BOX_REQD"));
				boxScheduled = BoolStr.getBoolean(deliveryModeDataSet.getString("BOX_SCHD"));
				diffMatchRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("DIFF_MTRD"));
				manualReworkRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("MNL_RWD"));
				installStl = BoolStr.getBoolean(deliveryModeDataSet.getString("INST_STL"));
				fixedUnitPrice = BoolStr.getBoolean(deliveryModeDataSet.getString("FIXED_UNIT_PRICE"));
				rcvUnitRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("RCV_UNIT_REQD"));
				rcvWarehRequired = BoolStr.getBoolean(deliveryModeDataSet.getString("RCV_WAREH_REQD"));
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements  TdKeysValidateListener{
    public void validate(TdDataSet tds, ReadWriteRow row) {
      // PROD_CODE is resolved only when both the class code and SPEC_NUM are present. Otherwise it
      // is set to an assigned null, so a partial key never keeps a stale product. SPEC_NUM is sent
      // with a "#" prefix.
      if (row.getString("PROD_CLS_CODE").length() != 0 &&
          row.getString("SPEC_NUM").length() != 0) {
        VariantHolder products = new VariantHolder();
        products.value = new TransientRecordSet();
        VariantHolder error = new VariantHolder();
        try {
          if (!ProductHelper.
              getByNumber(new Object[] {
                          row.getString("PROD_CLS_CODE"),
                          row.getString("COLOR_CODE"),
                          "#" + row.getString("SPEC_NUM"),
                          row.getString("EDITION")}, false, null,
                          products, error)) {
            throw new Exception((String) error.value);
          }
          // Uses the first matching product. The record is kept in productRecord for later use.
          productRecord = ((RecordSet) products.value).getRecord(0);
          tds.getDataSet().setString("PROD_CODE",
                                     productRecord.getField("PROD_CODE").
                                     getString());
        } catch (Exception ex) {
          throw new DataSetException(ex.getMessage());
        }
      } else {
        tds.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  private class DetailTdDataSetNavigationListener implements
  NavigationListener{
    public void navigated(NavigationEvent e) {
      if (detailSpreadCheckBox.isSelected()) {
        notifyPssInfo();
      }
      // The detail status is shown when the master has adopted UIDs, or when detail status display
      // is enabled.
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) ||
          detailStatusEnabled) {
        showDetailStatus();
      }
    }
  }

  private class DocAttrDataSetLoadListener implements LoadListener  {
    public void dataLoaded(LoadEvent e) {
      // The attribute dataset is flagged as loading while the property panel is filled, so its
      // change handlers can ignore the load. The finally block always clears the flag, even on the
      // early return from the catch.
      detailLoadings.put(attrDataSet, true);
      try {
        // An empty attribute dataset clears the panel by loading null.
        if (attrDataSet.getRowCount() > 0) {
          attrRecordSet.clear();
          DataSetHelper.saveToRecordSet(attrDataSet,
                                        attrRecordSet, true, null);
          propertyListPanel.load(attrRecordSet);
        } else {
          propertyListPanel.load(null);
        }
      } catch (Exception ex) {
        return;
      }
      finally {
        detailLoadings.put(attrDataSet, false);
      }
    }
  }

  private class FetchAction  extends AbstractAction {
		// ~ Constructors ===============================================================

		FetchAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"), DataModel
					.getDefault().getCaption("FETCH")), null);
		}

		// ~ Methods ==================================================================

		/**
		 * 
		 * @param ae
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent ae) {
			// With one selected row, rowIds stays null and only the current master row is
			// processed. With several, each selected row is visited and its internal row id
			// recorded, so the hook can return to the same records even if view positions shift.
			int[] rows = listTable.getSelectedRows();
			final long rowId = masterDataSet.getInternalRow();
			final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;
			// Runs off the Swing thread; it only collects fetch results, and the hook below
			// applies them. The returned array holds needCheck, needCheck2 and the per-row
			// documents, in that order.
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder checkResult = new VariantHolder();
					VariantHolder canFetch = new VariantHolder();
					VariantHolder docs = new VariantHolder();
					VariantHolder fetchResult = new VariantHolder();
					VariantHolder error = new VariantHolder();
					GoodsDeliveryNote bizSvc = (GoodsDeliveryNote) new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
					// masterLoading is raised and dataset events are muted while the loop moves
					// the cursor across rows, so row changes do not set off the frame's normal
					// master reload. The previous flag value is restored rather than cleared,
					// which allows nesting.
					final boolean loading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					int l = rowIds == null ? 1 : rowIds.length;
					Boolean[] needCheck = new Boolean[l];
					Boolean[] needCheck2 = new Boolean[l];
					Object[] array = new Object[l];
					try {
						for (int i = 0; i < l; i++) {
							if (rowIds != null) {
								masterDataSet.goToRow(rows[i]);
								rowIds[i] = masterDataSet.getInternalRow();
							}
							docs.value = new TransientRecordSet[] {new TransientRecordSet(),
									new TransientRecordSet(), new TransientRecordSet()};
							if (!bizSvc.validateFetch(buildKey(), canFetch, checkResult, docs, error)) {
								throw new RemoteException((String) error.value);
							}
							// When canFetch is true, the differences must be confirmed by the user
							// first, so only the validation documents are kept. Otherwise the
							// fetch runs at once, and the row is marked as not needing a check.
							if ((Boolean) canFetch.value) {
								needCheck[i] = true;
								needCheck2[i] = (Boolean) checkResult.value;
								array[i] = docs.value;
							}
							else {
								fetchResult.value = new TransientRecordSet[] {new TransientRecordSet(),
										new TransientRecordSet(), new TransientRecordSet(),
										new TransientRecordSet(), new TransientRecordSet()};

								if (!bizSvc.fetch(buildKey(), fetchResult, error)) {
									throw new RemoteException((String) error.value);
								}
								needCheck[i] = false;
								needCheck2[i] = true;
								array[i] = fetchResult.value;
							}
						}
					} finally {
						if (rowIds != null) {
							masterDataSet.goToInternalRow(rowId);
						}
						masterLoading = loading;
						masterDataSet.enableDataSetEvents(true);
					}
					return new Object[] {needCheck, needCheck2, array};
				}
			});
			// Runs on the UI thread once work() finishes. The hook clears itself first, so the
			// shared worker does not run it again on a later start.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object obj) {
					worker.setHook(null);
					final Boolean[] needCheck = (Boolean[]) ((Object[]) obj)[0];
					final Boolean[] needCheck2 = (Boolean[]) ((Object[]) obj)[1];
					final Object[] array = (Object[]) ((Object[]) obj)[2];
					boolean isDiff = false;
					final boolean loading = masterLoading;
					masterLoading = true;
					if (rowIds != null) {
						masterDataSet.enableDataSetEvents(false);
					}
					try {
						for (int i = 0; i < array.length; i++) {
							if (rowIds != null) {
								masterDataSet.goToInternalRow(rowIds[i]);
							}
							// Rows that were fetched directly are loaded now. Rows that need a
							// difference check are left for the dialog pass below.
							if (!needCheck[i]) {
								loadEntity(array[i]);
							}
							else {
								isDiff = true;
							}
						}
					} finally {
						if (rowIds != null) {
							masterDataSet.goToInternalRow(rowId);
						}
						masterLoading = loading;
						if (rowIds != null) {
							masterDataSet.enableDataSetEvents(true);
						}
					}
					showStatus();
					if (!isDiff) {
						return;
					}
					// Deferred with invokeLater so the dialogs open only after this hook and
					// showStatus have finished, one modal dialog per row that needs a check.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							boolean isInitiate = false;

							for (int i = 0; i < array.length; i++) {
								if (needCheck[i]) {
									// The validation documents arrive in a fixed order: sale
									// orders, purchase orders, then existing details, matching the
									// three empty sets created in validateFetch.
									RecordSet SALE_ORDERS = ((RecordSet[]) array[i])[0];
									RecordSet PURCH_ORDERS = ((RecordSet[]) array[i])[1];
									RecordSet OLD_DTLS = ((RecordSet[]) array[i])[2];

									RecordSet[] docs = new RecordSet[] {SALE_ORDERS, PURCH_ORDERS,
											OLD_DTLS};
									HashMap doc2 = new HashMap();
									doc2.put("BXI_ENABLED", masterDataSet.getString("BXI_ENABLED"));
									doc2.put("BOX_SCHD", masterDataSet.getString("BOX_SCHD"));
									doc2.put("PICK_REQD", masterDataSet.getString("PICK_REQD"));
									doc2.put("RCK_REQD", masterDataSet.getString("RCK_REQD"));
									doc2.put("BOX_REQD", masterDataSet.getString("BOX_REQD"));
									// CAN_PASS passes the server's check result to the dialog. The
									// dialog's answer then replaces needCheck2[i] and decides
									// whether this row is fetched.
									doc2.put("CAN_PASS", BoolStr.getString(needCheck2[i]));

									needCheck2[i] = FetchDifferenceDialog.show(GoodsDeliveryNoteFrame.this,
											doc2, docs);

									isInitiate = isInitiate || needCheck2[i];
								}
							}
							// Nothing is fetched unless at least one dialog was confirmed.
							if (!isInitiate) {
								return;
							}

							worker.setWorker(new WireWorker.Worker() {
								public Object work() throws Throwable {
									VariantHolder docs = new VariantHolder();
									VariantHolder error = new VariantHolder();
									GoodsDeliveryNote bizSvc = (GoodsDeliveryNote) new RMIProxy(
											Consumer.getDefaultConsumer().getSession())
											.newStub(GoodsDeliveryNote.class);
									final boolean loading = masterLoading;
									masterLoading = true;
									if (rowIds != null) {
										masterDataSet.enableDataSetEvents(false);
									}
									Object[] result = new Object[array.length];
									try {
										for (int i = 0; i < array.length; i++) {
											if (needCheck[i] && needCheck2[i]) {
												if (rowIds != null) {
													masterDataSet.goToInternalRow(rowIds[i]);
												}
												// Only the row that was current at the start gets
												// all five result sets. Other rows get just the
												// first set and null for the rest, presumably so
												// detail data is returned only for the record on
												// screen.
												docs.value = new TransientRecordSet[] {
														new TransientRecordSet(),
														masterDataSet.getInternalRow() == rowId ? new TransientRecordSet()
																: null,
														masterDataSet.getInternalRow() == rowId ? new TransientRecordSet()
																: null,
														masterDataSet.getInternalRow() == rowId ? new TransientRecordSet()
																: null,
														masterDataSet.getInternalRow() == rowId ? new TransientRecordSet()
																: null};
												if (!bizSvc.fetch(buildKey(), docs, error)) {
													throw new Exception((String) error.value);
												}
												result[i] = docs.value;
											}
										}
										return result;
									} finally {
										// Unlike the other blocks, this one repositions the cursor
										// even with a single row, where rowId is already the
										// current row.
										masterDataSet.goToInternalRow(rowId);
										masterLoading = loading;
										if (rowIds != null) {
											masterDataSet.enableDataSetEvents(true);
										}
									}
								}
							});
							worker.setHook(new WireWorker.Hook() {
								public void hook(Object obj) {
									worker.setHook(null);
									Object[] docs = (Object[]) obj;
									final boolean loading = masterLoading;
									masterLoading = true;
									if (rowIds != null) {
										masterDataSet.enableDataSetEvents(false);
									}
									try {
										for (int i = 0; i < docs.length; i++) {
											// Null entries are rows that were skipped or declined,
											// so they are not loaded.
											if (docs[i] != null) {
												if (rowIds != null) {
													masterDataSet.goToInternalRow(rowIds[i]);
												}
												loadEntity((RecordSet[]) docs[i]);
											}
										}
									} finally {
										if (rowIds != null) {
											masterDataSet.goToInternalRow(rowId);
										}
										masterLoading = loading;
										if (rowIds != null) {
											masterDataSet.enableDataSetEvents(true);
										}
									}
									showStatus();
								}
							});
							worker.start();
						}
					});
				}
			});
			worker.start();
		}
	}
}
