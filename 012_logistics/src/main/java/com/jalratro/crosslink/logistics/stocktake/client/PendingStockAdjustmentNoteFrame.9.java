package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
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
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
			PendingStockAdjustmentNoteFrame.class.getPackage().getName()
					+ ".Res");

	private RedoAction redoAction = new RedoAction();

	private JToolBar toolBar;

	private JCheckBox spreadCheckBox;

	private JPanel approvalInfoPanel;

	private JdbButton actionButton;

	private JPanel detailFooterInfoPanel;

	private StorageDataSet boxDataSet;

	private StorageDataSet auxDataSet;

	private JPanel bxiAssistPanel;

	private JCheckBox boxCheckBox;

	private JCheckBox boxAssisInputCheckBox;

	private boolean suppressValidation = false;

	private String docProductFormula;

	private Record productRecord = null;

	private Record batchRecord = null;

	private Record locationRecord = null;

	private String dataCollectorDevice = null;

	private String dataCollectorFormatFile = null;

	private boolean allowNegativeBox = false;

	private Pattern boxCodePattern = null;

	private Record originalRecord = null;

	private class DetailDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Quantities below zero are rejected unless negative quantities are allowed, then rounded
		 * half-up to the row's QTY_DIGIT scale, so 2.345 at 2 digits becomes 2.35.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				if (!allowNegativeBox
						&& newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption("SPA_DTL.QTY"),
							0));
				}

				// Round
				newValue.setBigDecimal(newValue.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Keep the picked product record so the change listener can fill the row without a second
		 * lookup; a cancelled dialog returns null and leaves the value unchanged.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedProducts = ProductSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, null, false, false);

			if (selectedProducts != null) {
				productRecord = selectedProducts.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(productRecord.getField("PROD_CODE")
						.getString());
				return newValue;
			}

			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty code clears every derived product column. Otherwise the record picked in the
		 * dialog is used, or the code is looked up, and the product fields are copied onto the
		 * row.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String newProdCode = newValue.getString();

			if (newProdCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						docProductFormula, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				if (!suppressValidation) {
					// No record was picked in the dialog, so the typed code is resolved here and
					// the value is replaced with the stored form of the code.
					if (productRecord == null) {
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet();

						VariantHolder errorDescription = new VariantHolder();
						if (!ProductHelper.getByNumber(newProdCode, true,
								PendingStockAdjustmentNoteFrame.this, result,
								errorDescription)) {
							throw new Exception((String) errorDescription.value);
						}

						productRecord = ((RecordSet) result.value)
								.getRecord(0);
						newValue.setString(productRecord.getField("PROD_CODE")
								.getString());
					}

					try {
						dataSet
								.setBigDecimal("PROD_ID", productRecord
										.getField("PROD_ID").getNumber());
						dataSet.setBigDecimal("PROD_CLS_ID", productRecord
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", productRecord
								.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", productRecord.getField(
								"PROD_NAME").getString());
						dataSet.setBigDecimal("QTY_DIGIT", productRecord
								.getField("QTY_DIGIT").getNumber());
						dataSet.setString("SPEC_GRP_ID", productRecord
								.getField("SPEC_GRP_ID").getString());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(docProductFormula,
										(StorageDataSet) dataSet, productRecord);
						dataSet.setBigDecimal("COLOR_ID", productRecord
								.getField("COLOR_ID").getNumber());
						dataSet.setBigDecimal("SPEC_ID", productRecord
								.getField("SPEC_ID").getNumber());
						dataSet.setString("EDITION", productRecord.getField(
								"EDITION").getString());
					} finally {
						productRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetNavigationListener implements NavigationListener {
		/**
		 * While spreading is selected, moving between rows sends no selection event.
		 */
		public void navigated(NavigationEvent evt) {
			if (!spreadCheckBox.isSelected()) {
				sendSelectionEvent();
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedProductClasses = ProductClassSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, null, false, false);

			if (selectedProductClasses != null) {
				batchRecord = selectedProductClasses.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(batchRecord.getField("PROD_CLS_CODE")
						.getString());
				return newValue;
			}

			return null;
		}
	}

	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * This runs only when no product record or original record is pending and validation is
		 * not suppressed, so setting PROD_CLS_CODE from the product listener does not overwrite
		 * the product's own fields.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			if (productRecord == null && originalRecord == null
					&& !suppressValidation) {
				String newProdClsCode = newValue.getString();

				if (newProdClsCode.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(
							docProductFormula, (StorageDataSet) dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				} else {
					if (batchRecord == null) {
						VariantHolder result = new VariantHolder();
						result.value = new TransientRecordSet[] {
								new TransientRecordSet(), null };

						VariantHolder errorDescription = new VariantHolder();
						if (!ProductClassHelper.get(newProdClsCode, true,
								PendingStockAdjustmentNoteFrame.this, result,
								errorDescription)) {
							throw new Exception((String) errorDescription.value);
						}

						batchRecord = ((RecordSet[]) result.value)[0]
								.getRecord(0);
						newValue.setString(batchRecord.getField(
								"PROD_CLS_CODE").getString());
					}

					try {
						dataSet
								.setBigDecimal("PROD_CLS_ID", batchRecord
										.getField("PROD_CLS_ID").getNumber());
						dataSet
								.setString("PROD_NAME", batchRecord.getField(
										"PROD_NAME").getString());
						dataSet
								.setString("SPEC_GRP_ID", batchRecord.getField(
										"SPEC_GRP_ID").getString());
						dataSet
								.setBigDecimal("QTY_DIGIT", batchRecord
										.getField("QTY_DIGIT").getNumber());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(docProductFormula,
										(StorageDataSet) dataSet, batchRecord);

						// Color and edition are filled in only when the class is single-color or
						// single-edition and has a value; otherwise the row's current values stay.
						BigDecimal colorId = !BoolStr
								.getBoolean(batchRecord.getField("MULTI_COLOR")
										.getString())
								&& !batchRecord.getField("COLOR_ID").isNull() ? batchRecord
								.getField("COLOR_ID").getNumber()
								: null;
						String edition = !BoolStr
								.getBoolean(batchRecord
										.getField("MULTI_EDITION").getString())
								&& !batchRecord.getField("EDITION").isNull() ? batchRecord
								.getField("EDITION").getString()
								: null;

						if (colorId != null) {
							dataSet.setBigDecimal("COLOR_ID", colorId);
						}

						if (edition != null) {
							dataSet.setString("EDITION", edition);
						}
					} finally {
						batchRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetLocNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Locations come from the master's warehouse, and the pick is kept in locationRecord.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selectedLocations = LocationSelectDialog.select(
					PendingStockAdjustmentNoteFrame.this, masterDataSet
							.getBigDecimal("WAREH_ID"), null, false, false);

			if (selectedLocations != null) {
				locationRecord = selectedLocations.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(locationRecord.getField("LOC_NUM")
						.getString());
				return newValue;
			}

			return null;
		}
	}

	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"IMPORT"));
		}

		public void actionPerformed(ActionEvent evt) {
			// Post any pending edit first so the import locates and adds to committed rows.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			final boolean locAdopted = BoolStr.getBoolean(masterDataSet
					.getString("LOC_ADOPTED"));
			final ObjectHolder stateHolder = new ObjectHolder();
			stateHolder.object = 0;
			final ProcessingDialog dialog = new ProcessingDialog();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String errorMassage = null;

					try {
						String sourceDataFilePath = DataCollectorFactory
								.getDevice(dataCollectorDevice).uploadFile();
						InputStream formatFileStream = ResourceLocater
								.loadStream(dataCollectorFormatFile + ".format");
						FormattedData formattedData = new FormattedData(
								formatFileStream);
						formatFileStream.close();
						InputStream sourceDataFileStream = new FileInputStream(
								sourceDataFilePath);
						formattedData.load(sourceDataFileStream);
						sourceDataFileStream.close();
						final RecordSet records = formattedData.getData();
						// Without a LOC_NUM field the rows could not be matched by location, so
						// the import stops before any row is touched.
						if (locAdopted
								&& records.getFormat().getField("LOC_NUM") == null) {
							throw new Exception(
									resourceBundle
											.getString("MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR"));
						}

						final VariantHolder errorDescription = new VariantHolder();
						final VariantHolder result1 = new VariantHolder();
						result1.value = new TransientRecordSet();
						final Box boxInterface = (Box) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Box.class);
						final VariantHolder result2 = new VariantHolder();
						result2.value = new TransientRecordSet[] { null,
								new TransientRecordSet(), null };

						final DataRow dataRow = locAdopted ? new DataRow(
								detailDataSet, new String[] { "PROD_CODE",
										"LOC_NUM" }) : new DataRow(
								detailDataSet, "PROD_CODE");
						int index = 0;
						while (index < records.recordCount()) {
							// Any non-zero state means the processing dialog has ended the run, so
							// stop before reading the next record.
							if (((Integer) stateHolder.object).intValue() != 0) {
								break;
							}

							final ObjectHolder continueLoop = new ObjectHolder();
							continueLoop.object = true;
							final Record sourceRecord = records.getRecord(index);
							// Every dataset change runs on the Swing event thread, and
							// invokeAndWait keeps records in file order because the next one
							// starts only after this one is done.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										RecordSet records;
										String prodNum = sourceRecord.getField(
												"PROD_CODE").getString();
										String locNum = null;
										if (locAdopted) {
											locNum = sourceRecord.getField(
													"LOC_NUM").getString();
										}

										BigDecimal qty = sourceRecord.getField(
												"QTY").getNumber();
										boolean boxMode = false;

										// A code that matches the box pattern and is found by the
										// box service expands into its content lines; anything
										// else is looked up as a single product.
										if (boxCodePattern.matcher(prodNum)
												.matches()
												&& boxInterface.get(prodNum,
														result2, errorDescription)) {
											records = ((RecordSet[]) result2.value)[1];
											boxMode = true;
										} else {
											if (!ProductHelper.getByNumber(
													prodNum, false, null, result1,
													errorDescription)) {
												throw new Exception(
														(String) errorDescription.value);
											}

											records = (RecordSet) result1.value;
										}

										for (int i = 0; i < records
												.recordCount(); i++) {
											Record aRecord = records
													.getRecord(i);
											String prodNum2 = aRecord.getField(
													"PROD_CODE").getString();

											dataRow
													.setString("PROD_CODE",
															prodNum2);
											if (locAdopted) {
												dataRow
														.setString("LOC_NUM",
																locNum);
											}
											// Lines are merged on PROD_CODE, plus LOC_NUM when
											// locations are used, so a repeated code adds to the
											// existing quantity instead of making a second row.
											if (detailDataSet.locate(dataRow,
													32)) {
												detailDataSet.editRow();
												// In box mode the added amount is the per-box
												// quantity times the scanned count, so a box of 6
												// scanned as 2 adds 12.
												detailDataSet
														.setBigDecimal(
																"QTY",
																detailDataSet
																		.getBigDecimal(
																				"QTY")
																		.add(
																				boxMode ? aRecord
																						.getField(
																								"QTY")
																						.getNumber()
																						.multiply(
																								qty)
																						: qty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString(
														"PROD_CODE", prodNum2);
												if (locAdopted) {
													detailDataSet.setString(
															"LOC_NUM", locNum);
												}
												detailDataSet
														.setBigDecimal(
																"QTY",
																boxMode ? aRecord
																		.getField(
																				"QTY")
																		.getNumber()
																		.multiply(
																				qty)
																		: qty);
											}

											detailDataSet.post();
										}
									} catch (Exception e) {
										// Drop the half-edited row so a failed record leaves the
										// detail dataset unchanged before the error is shown.
										detailDataSet.cancel();

										dialog.request(e.getMessage());
										continueLoop.object = false;
									}
								}
							});
							// A record that imported without error moves on to the next one; a
							// failed record falls through and waits for the user's choice from the
							// dialog.
							if (((Boolean) continueLoop.object)
									.booleanValue()) {
								++index;
								continue;
							}

							// Block this worker until the processing dialog writes a non-zero
							// state into stateHolder, after the error shown through
							// dialog.request.
							synchronized (stateHolder) {
								while (((Integer) stateHolder.object)
										.intValue() == 0) {
									try {
										stateHolder.wait();
									} catch (InterruptedException e) {
										break;
									}
								}
							}

							// State 2 retries the same record, state 3 skips it, and any other
							// value is stored as 4 and ends the import.
							if (((Integer) stateHolder.object).intValue() == 2) {
								stateHolder.object = 0;
								continue;
							} else if (((Integer) stateHolder.object).intValue() == 3) {
								stateHolder.object = 0;
								++index;
								continue;
							} else {
								stateHolder.object = 4;
								break;
							}
						}
					} catch (Exception e) {
						// An interrupted run counts as a cancel and shows no error message.
						if (!(e instanceof InterruptedException)) {
							errorMassage = ExceptionFormat.format(e);
						}
					}

					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.close();

								// Moving to the current row again fires navigation after the batch
								// of inserts, so any listeners refresh.
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}

					if (errorMassage != null) {
						final String finalErrorMessage = errorMassage;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										PendingStockAdjustmentNoteFrame.this,
										finalErrorMessage,
										PendingStockAdjustmentNoteFrame.this
												.getTitle(),
										JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});

			// The dialog owns stateHolder and starts the worker thread; the worker blocks on
			// stateHolder and waits for the dialog to set it.
			dialog.start(PendingStockAdjustmentNoteFrame.this, stateHolder,
					resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					thread);
		}
	}
}
