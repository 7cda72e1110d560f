package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.logistics.box.client.ReceiveBoxUpFrame;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {

	private static ResourceBundle resourceBundle = ResourceBundle.
			getBundle(GoodsReceiptNoteFrame.class.getPackage().getName() + ".Res");

	private ConfirmAction confirmAction = new ConfirmAction();
	private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();
	private UIDClearAction uidClearAction = new UIDClearAction();

	private TdDataSet boxDataSet2;
	private JLabel boxLabel;
	private JPanel detailsPanel;
	private JPanel bottomPanel;
	private JdbTable bxiTable;
	private JLabel detailLabel;
	private JdbButton actionButton;
	private JLabel statusLabel;
	private JCheckBox checkBox;
	private StorageDataSet bxiDataSet;

	private TdDataSet boxHeaderDataSet;
	// 商品信息缓存
	private Record cachedProductRecord = null;
	// 关闭校验
	private boolean suppressValidation = false;
	// 条码机
	private String dataCollectorId = null;
	private String bxiCollectorFormat = null;
	private Pattern boxCodePattern = null;
	private boolean allowNegativeBox = false;
	private BigDecimal defaultId = Global.UNKNOWN_ID;

	private String bxiStockLimit;

	private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet set, ReadWriteRow row) {
			// Key validation is delegated to the box header dataset's listener, so both datasets
			// apply the same key rules.
			boxHeaderDataSet.getKeysValidateListener().validate(set, row);
		}
	}

	private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant value) {
			updatePrices(column);
		}
	}
	private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant value) {
			updateAmounts(column);
		}
	}
	private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet set, Column column, Variant value) {
			updateAmounts(column);
		}

		public void validate(DataSet set, Column column, Variant value) {
			// Quantities are rounded half-up to the row's QTY_DIGIT scale. With QTY_DIGIT 0, 2.5
			// becomes 3.
			if (!value.isNull())
				value.setBigDecimal(
						value.getBigDecimal().setScale(set.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
		}
	}

	private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant value) throws Exception {
			// Product code validation reuses the detail dataset's PROD_CODE listener.
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(set, column, value);
		}
	}

	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant value) {
			// When suppressValidation is set, all cross-column updates are skipped, so the frame
			// can set columns programmatically without triggering them.
			if (suppressValidation) {
				return;
			}

			String columnName = column.getColumnName();

			// A new assortment number replaces the line's quantities with those from its eigen
			// string. An empty number only clears SAT_ID.
			if (columnName.equals("SAT_NUM")) {
				set.setAssignedNull("SAT_ID");

				if (value.getString().length() == 0) {
					return;
				}

				if (!set.isNull("BLK_SPEC_ID")) {
					set.setAssignedNull("BLK_SPEC_NUM");
				}

				Record satRecord =
						SatHelper.getBySatNumber(set.getString("SPEC_GRP_ID"), value.getString());
				String eigenString = satRecord.getField("EGN_STR").getString();
				SpecHelper.fillInEigenString(eigenString, set, "QTY", true);
				set.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
				set.setString("EGN_STR", eigenString);
			} else if (columnName.equals("BLK_SPEC_NUM")) {
				// An empty bulk spec clears BLK_SPEC_ID. SAT_ID is cleared only when it holds the
				// UNKNOWN_ID marker that a bulk spec sets, so a real assortment stays.
				if ((value.isNull()) || (value.getString().length() <= 0)) {
					set.setAssignedNull("BLK_SPEC_ID");

					if (set.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
						set.setAssignedNull("SAT_ID");
					}
				} else {
					// cachedProductRecord lets a lookup already done elsewhere skip the server
					// call. It is used once and cleared, so later edits fetch again.
					if (cachedProductRecord == null) {
						VariantHolder extraHolder = new VariantHolder();
						extraHolder.value = new TransientRecordSet();
						VariantHolder errorHolder = new VariantHolder();
						try {
							if (!ProductHelper.getByNumber(new Object[] {set.getString("PROD_CLS_CODE"),
									set.getString("COLOR_CODE"), "#" + value.getString(),
									set.getString("EDITION")}, false, null, extraHolder, errorHolder)) {
								throw new Exception((String) errorHolder.value);
							}

							cachedProductRecord = ((RecordSet) extraHolder.value).getRecord(0);
						} catch (Exception e) {
							throw new DataSetException(e.getMessage());
						}
					}

					BigDecimal specId = cachedProductRecord.getField("SPEC_ID").getNumber();
					cachedProductRecord = null;

					set.setAssignedNull("SAT_NUM");
					set.setAssignedNull("BLK_SPEC_ID");

					// A bulk spec is stored as a single-entry eigen string of the form specId=1.
					// SAT_ID is set to UNKNOWN_ID to mark the line as bulk instead of assortment.
					String eigenString = specId + "=1";
					SpecHelper.fillInEigenString(eigenString, set, "QTY", true);
					set.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
					set.setString("EGN_STR", eigenString);
					set.setBigDecimal("BLK_SPEC_ID", specId);
				}
			} else if (columnName.startsWith("QTY$")) {
				// Changing any per-spec QTY$ value so it no longer matches the assortment breaks
				// the assortment. The line's SAT and bulk spec numbers are then cleared.
				if ((!set.isNull("SAT_ID")) && ((value.getBigDecimal().compareTo(set
						.getBigDecimal(column.getColumnName())) != 0) || (value.isNull() != set
								.isNull(column.getColumnName())))) {
					set.setAssignedNull("SAT_ID");
					set.setAssignedNull("SAT_NUM");

					if (!set.isNull("BLK_SPEC_ID"))
						set.setAssignedNull("BLK_SPEC_NUM");
				}
			} else if ((columnName.equals("BOX")) && (!value.isNull()) && (!allowNegativeBox)) {
				// Negative BOX values are rejected unless allowNegativeBox is set. Null is
				// accepted.
				if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("STB_BXI.BOX"), 0));
				}
			}
		}
	}

	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int rowNo, ReadWriteRow row) {
			// A color lookup failure is ignored and leaves COLOR_CODE as loaded.
			try {
				row.setString("COLOR_CODE", ColorHelper.getByColorId(row
						.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}

			String eigenString = row.getString("EGN_STR");
			SpecHelper.fillInEigenString(eigenString, row, "QTY", true);

			// On load, a SAT_ID of UNKNOWN_ID marks a bulk-spec line. Its spec id is the part of
			// EGN_STR before '='. For example, "15=1" gives spec 15.
			if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
				row.setBigDecimal("BLK_SPEC_ID", specId);
				row.setString("BLK_SPEC_NUM",
						SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
			} else {
				row.setAssignedNull("BLK_SPEC_ID");
				row.setAssignedNull("BLK_SPEC_NUM");
			}

			// bxiDataSet is reset with dataset events off, so clearing it does not fire listeners
			// mid-load or mid-store.
			bxiDataSet.enableDataSetEvents(false);

			try {
				bxiDataSet.reset();
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent e) {
			bxiDataSet.enableDataSetEvents(false);

			try {
				bxiDataSet.reset();
			} finally {
				bxiDataSet.enableDataSetEvents(true);
			}
		}
	}

	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				boxDataSet2.insertRow(false);
			} catch (DataSetException ex) {
				// A registered dataset exception listener reports the failure against the table.
				// Without one, the exception propagates.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners()
					.dispatch(new ExceptionEvent(boxDataSet2, bxiTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] rows = bxiTable.getSelectedRows();
				long[] internals = new long[rows.length];

				// Selected view rows are converted to internal row ids before any delete, because
				// deleting shifts the view row numbers of the remaining selection.
				for (int i = 0; i < rows.length; i++) {
					boxDataSet2.goToRow(rows[i]);
					internals[i] = boxDataSet2.getInternalRow();
				}

				long[] internalRows = internals;
				int count = internalRows.length;

				for (int k = 0; k < count; k++) {
					long internal = internalRows[k];
					boxDataSet2.goToInternalRow(internal);
					boxDataSet2.deleteRow();
				}
			} else {
				boxDataSet2.deleteRow();
			}
		}
	}

	private class BxiImportFromDcAction extends AbstractAction {
		BxiImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/import.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// A pending edit is posted first so the import's locate and insert calls start from a
			// committed row.
			if (boxDataSet2.isEditing()) {
				boxDataSet2.post();
			}

			final ObjectHolder progressState = new ObjectHolder();
			progressState.object = Integer.valueOf(0);
			final ProcessingDialog progressDialog = new ProcessingDialog();

			Thread dataLoadingThread = new Thread(new Runnable() {
				public void run() {
					String errorText = null;

					try {
						String fileName =
								DataCollectorFactory.getDevice(GoodsReceiptNoteFrame.this.dataCollectorId).uploadFile();
						InputStream formatStream =
								ResourceLocater.loadStream(bxiCollectorFormat + ".format");
						FormattedData upData = new FormattedData(formatStream);
						formatStream.close();
						FileInputStream fis = new FileInputStream(fileName);
						upData.load(fis);
						fis.close();
						RecordSet boxBxiRecordSet = upData.getData();

						VariantHolder errorHolder = new VariantHolder();
						VariantHolder boxRecordSetHolder = new VariantHolder();
						boxRecordSetHolder.value =
								new RecordSet[] { new TransientRecordSet(), null, null };
						VariantHolder productRecordSetHolder = new VariantHolder();
						productRecordSetHolder.value = new RecordSet[] { new TransientRecordSet(), null };
						Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
						VariantHolder extraHolder = new VariantHolder();
						extraHolder.value = new TransientRecordSet[] { null, null,
								new TransientRecordSet() };

						DataRow boxRow = new DataRow(boxDataSet2, new String[] { "PROD_CLS_CODE",
								"COLOR_ID", "EDITION", "EGN_STR" });

						// Each file record is applied only while progressState is 0; the progress
						// dialog changes it when the user answers a failure prompt, which also
						// stops the loop.
						for (int i = 0; (i < boxBxiRecordSet.recordCount())
								&& (((Integer) progressState.object).intValue() == 0); i++) {
							final ObjectHolder rowAcceptedHolder = new ObjectHolder();
							rowAcceptedHolder.object = Boolean.valueOf(true);
							final Record boxBxiRecord = boxBxiRecordSet.getRecord(i);
							// All dataset edits run on the event thread through invokeAndWait, so
							// this loader thread never touches boxDataSet2 directly and each
							// record is finished before the next is read.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String prodClsCode = boxBxiRecord.getField("PROD_CLS_CODE").getString();
										BigDecimal boxQty = boxBxiRecord.getField("BOX").getNumber();

										RecordSet bxiRecordSet = null;
										boolean boxConverted = false;
										// A code matching boxCodePattern that Box.get also
										// resolves is treated as a box: its content lines are
										// expanded and each line's BOX is multiplied by the
										// scanned quantity. Any other code is looked up as a
										// product item.
										if ((boxCodePattern.matcher(prodClsCode).matches()) && (box.get(prodClsCode,
												extraHolder, errorHolder))) {
											bxiRecordSet = ((RecordSet[]) extraHolder.value)[2];
											boxConverted = true;
										} else {
											if (!ProductBxiHelper.get(prodClsCode, productRecordSetHolder,
													errorHolder)) {
												throw new Exception((String) errorHolder.value);
											}
											bxiRecordSet = ((RecordSet[]) productRecordSetHolder.value)[0];
										}

										for (int j = 0; j < bxiRecordSet.recordCount(); j++) {
											Record record = bxiRecordSet.getRecord(j);
											prodClsCode = record.getField("PROD_CLS_CODE").getString();
											BigDecimal colorId = record.getField("COLOR_ID").getNumber();
											String edition = record.getField("EDITION").getString();
											String egnStr = record.getField("EGN_STR").getString();
											String satNum = record.getField("SAT_NUM").getString();

											boxRow.setString("PROD_CLS_CODE", prodClsCode);
											boxRow.setBigDecimal("COLOR_ID", colorId);
											boxRow.setString("EDITION", edition);
											boxRow.setString("EGN_STR", egnStr);

											// An existing line with the same class code, color,
											// edition and eigen string is incremented instead of
											// duplicated. For example, content BOX 3 scanned with
											// quantity 2 adds 6 to the current BOX.
											if (boxDataSet2.locate(boxRow, 32)) {
												boxDataSet2.editRow();
												boxDataSet2.setBigDecimal("BOX", boxDataSet2.
														getBigDecimal("BOX")
														.add(boxConverted ? record.getField("BOX").
																getNumber().multiply(boxQty)
																: boxQty));
											} else {
												boxDataSet2.insertRow(false);
												boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);
												boxDataSet2.setBigDecimal("COLOR_ID", colorId);
												boxDataSet2.setString("EDITION", edition);
												boxDataSet2.setString("EGN_STR", egnStr);
												boxDataSet2.setString("SAT_NUM", satNum);
												boxDataSet2.setBigDecimal("BOX", boxConverted ? record
														.getField("BOX").getNumber().multiply(boxQty)
														: boxQty);
												applyPricing(boxDataSet2, true, prodClsCode);
											}

											boxDataSet2.post();
										}
									} catch (Exception e) {
										// A failing record cancels the pending edit or insert, so
										// a half-filled row is not posted. The message goes to the
										// progress dialog and this thread then waits for the
										// user's choice.
										boxDataSet2.cancel();
										progressDialog.request(e.getMessage());
										rowAcceptedHolder.object = Boolean.valueOf(false);
									}
								}
							});
							if (((Boolean) rowAcceptedHolder.object).booleanValue()) {
								continue;
							}
							// The loader blocks until the dialog sets progressState to a nonzero
							// value. An interrupt ends the wait and the state is then read as it
							// is.
							synchronized (progressState) {
								while (((Integer) progressState.object).intValue() == 0) {
									try {
										progressState.wait();
									} catch (InterruptedException e) {
										break;
									}
								}
							}
							// State 2 replays the same record because the loop step undoes i--.
							// State 3 skips the record and continues. Any other value becomes 4
							// and ends the import.
							if (((Integer) progressState.object).intValue() == 2) {
								progressState.object = Integer.valueOf(0);
								// retry the same record
								i--;
							} else {
								if (((Integer) progressState.object).intValue() != 3) {
									progressState.object = Integer.valueOf(4);
									break;
								}
								progressState.object = Integer.valueOf(0);
							}
						}
					} catch (Exception e) {
						// An interrupt ends the import without an error dialog. Other exceptions
						// are formatted and shown after the progress dialog closes.
						if (!(e instanceof InterruptedException)) {
							errorText = ExceptionFormat.format(e);
						}
					}
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								progressDialog.close();
								// Going back to the current row refreshes the bound table after
								// the bulk changes.
								boxDataSet2.goToRow(boxDataSet2.getRow());
							}
						});
					} catch (Exception e) {
					}

					if (errorText != null) {
						final String finalErrorText = errorText;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(GoodsReceiptNoteFrame.this, finalErrorText,
										GoodsReceiptNoteFrame.this.getTitle(), 0);
							}
						});
					}
				}
			});
			progressDialog.start(GoodsReceiptNoteFrame.this, progressState,
					resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					dataLoadingThread);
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

	private class DeliverScanAction extends AbstractAction {
		DeliverScanAction() {
			super(resourceBundle.getString("RECEIVE_SCAN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			ReceiveBoxUpFrame frame = new ReceiveBoxUpFrame();
			Workbench.workArea.add(frame);
			frame.open("DOC_TYPE="+"GRN"+";DOC_NUM="+masterDataSet.getString("GRN_NUM"));
		}
	}

}
