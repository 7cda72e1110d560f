package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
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
import java.awt.event.ActionListener;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class PickingNoteFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PickingNoteFrame.class.getPackage().getName() + ".Res");
	private JLabel headerLabel;
	private JLabel locationLabel;
	private JLabel infoLabel;
	private LocationInputPanel adoptedLocationPanel;
	private PssInfoPanel pssInfoPanel;
	private JCheckBox checkBoxShowAll;
	private JCheckBox checkBoxAutoPost;
	private JPanel optionPanel;
	private JCheckBox checkBoxUrgent;
	private JPanel detailExtPanel;
	private JdbTable sumTable;
	private JLabel sumLabel;
	private JToolBar sumToolBar;
	private JButton importButton;
	private TdDataSet boxDataSet2;
	private Record assistRecord = null;
	private Record currentBxiRecord = null;
	private Record colorRecord = null;
	private boolean boxFilling = false;
	private String dataCollectorDocDtl = null;
	private String dataCollectorFormat = null;
	private Pattern barcodePattern = null;
	private String pickingNumber;

	/**
	 * Fills the product columns of a detail row from the entered product code; an empty code
	 * clears them all, including the class extension columns.
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			String productNumber = value.getString();
			if (productNumber.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("UID_ADOPTED");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						pickingNumber, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				verifyProductInNote(productNumber);
				// While boxes are being filled the columns are left as they are, and only the
				// product check above runs.
				if (!boxFilling) {
					// assistRecord is set beforehand when the product came from the select dialog
					// or from the size key lookup; otherwise the code is looked up here and the
					// entered value is replaced by the record's PROD_CODE.
					if (assistRecord == null) {
						VariantHolder products = new VariantHolder();
						products.value = new TransientRecordSet();
						VariantHolder message = new VariantHolder();
						if (!ProductHelper.getByNumber(productNumber, true,
								PickingNoteFrame.this, products, message)) {
							throw new Exception((String) message.value);
						}
						assistRecord = ((RecordSet) products.value)
								.getRecord(0);
						value.setString(assistRecord.getField("PROD_CODE")
								.getString());
					}
					try {
						dataSet.setBigDecimal("PROD_ID", assistRecord.getField(
								"PROD_ID").getNumber());
						dataSet.setBigDecimal("PROD_CLS_ID", assistRecord
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_CLS_CODE", assistRecord
								.getField("PROD_CLS_CODE").getString());
						dataSet.setString("PROD_NAME", assistRecord.getField(
								"PROD_NAME").getString());
						dataSet.setString("UID_ADOPTED", assistRecord.getField(
								"UID_ADOPTED").getString());
						dataSet.setBigDecimal("QTY_DIGIT", assistRecord.getField(
								"QTY_DIGIT").getNumber());
						dataSet.setString("SPEC_GRP_ID", assistRecord.getField(
								"SPEC_GRP_ID").getString());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(pickingNumber,
										(StorageDataSet) dataSet, assistRecord);
						dataSet.setBigDecimal("COLOR_ID", assistRecord
								.getField("COLOR_ID").getNumber());
						dataSet.setBigDecimal("SPEC_ID", assistRecord.getField(
								"SPEC_ID").getNumber());
						dataSet.setString("EDITION", assistRecord.getField(
								"EDITION").getString());
					} finally {
						assistRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Returns null when the dialog is cancelled; otherwise the chosen record is kept so the
		 * validation listener uses it without a second lookup.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = ProductSelectDialog.select(
					PickingNoteFrame.this, null, false, false);
			if (selected != null) {
				assistRecord = selected.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(assistRecord.getField("PROD_CODE").getString());
				return value;
			}
			return null;
		}
	}

	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
					.getClassLoader().getResource(
						"com/jalratro/workbench/resources/"
								+ "buttons/import.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent evt) {
			// Commits a pending edit first so the import's locate, edit and insert calls do not
			// meet a row already in edit mode.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}
			final boolean locAdopted = BoolStr.getBoolean(masterDataSet
					.getString("LOC_ADOPTED"));
			// 0 while running; the processing dialog sets 2 to retry, 3 to skip, anything else stops
			final ObjectHolder state = new ObjectHolder();
			state.object = 0;
			final ProcessingDialog dialog = new ProcessingDialog();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String errorMessage = null;
					try {
						String fileName = DataCollectorFactory.getDevice(
								dataCollectorDocDtl).uploadFile();
						InputStream formatArchive = ResourceLocater
								.loadStream(dataCollectorFormat + ".format");
						FormattedData formattedData = new FormattedData(
								formatArchive);
						formatArchive.close();
						FileInputStream fileInput = new FileInputStream(
								fileName);
						formattedData.load(fileInput);
						fileInput.close();
						final RecordSet dcData = formattedData.getData();
						// When locations are adopted the location must come either from a LOC_NUM
						// field in the collector format or from the location panel; without
						// either, the import stops before any row is changed.
						if (locAdopted
								&& dcData.getFormat().getField("LOC_NUM") == null
								&& adoptedLocationPanel
										.getLocationData() == null) {
							throw new Exception(resourceBundle
									.getString("MSG_LOC_NUM_IS_REQUIRED"
											+ "_IN_DATA_COLLECTOR"));
						}

						final VariantHolder message = new VariantHolder();
						final VariantHolder singleProduct = new VariantHolder();
						singleProduct.value = new TransientRecordSet();
						RMIProxy proxy = new RMIProxy(Consumer
								.getDefaultConsumer().getSession());
						final Box boxRef = (Box) proxy
								.newStub(Box.class);
						final VariantHolder products = new VariantHolder();
						// The box lookup fills slot 1 with the box's products; only that slot is
						// read below.
						products.value = new TransientRecordSet[] { null,
								new TransientRecordSet(), null };

						final DataRow detailKey = locAdopted ? new DataRow(
								detailDataSet, new String[] { "PROD_CODE",
										"LOC_NUM" }) : new DataRow(
								detailDataSet, "PROD_CODE");
						int i = 0;
						while (i < dcData.recordCount()
								&& ((Integer) state.object).intValue() == 0) {
							final ObjectHolder succeeded = new ObjectHolder();
							succeeded.object = Boolean.TRUE;
							final Record record = dcData.getRecord(i);
							// Each record is applied on the event thread and the worker blocks
							// until it finishes, so detail rows are only touched from Swing and
							// the success flag is set before it is read below.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String productNumber = record.getField(
												"PROD_CODE").getString();
										String locationNumber = null;
										if (locAdopted) {
											if (dcData
													.getFormat().getField(
															"LOC_NUM") != null) {
												locationNumber = record
														.getField("LOC_NUM")
														.getString();
											} else {
												locationNumber = adoptedLocationPanel
														.getLocationData()
														.getField("LOC_NUM")
														.getString();
											}
										}
										RecordSet seriesOfProducts = null;
										boolean convert = false;
										BigDecimal boxQty = record.getField(
												"QTY").getNumber();
										// A code that matches the barcode pattern and is known as
										// a box expands to the box's product list, and each
										// product's QTY is multiplied by the scanned quantity;
										// anything else is looked up as a single product. Example:
										// a box holding 6 of a product, scanned with QTY 2, adds
										// 12.
										if (barcodePattern.matcher(
												productNumber).matches()
												&& boxRef.get(productNumber,
														products, message)) {
											seriesOfProducts = ((RecordSet[]) products.value)[1];
											convert = true;
										} else {
											if (!ProductHelper.getByNumber(
													productNumber, false, null,
													singleProduct, message)) {
												throw new Exception(
														(String) message.value);
											}
											seriesOfProducts = (RecordSet) singleProduct.value;
										}
										for (int j = 0; j < seriesOfProducts
												.recordCount(); j++) {
											Record aProduct = seriesOfProducts
													.getRecord(j);
											String productCode = aProduct.getField(
													"PROD_CODE").getString();

											detailKey.setString("PROD_CODE",
													productCode);
											if (locAdopted) {
												detailKey.setString("LOC_NUM",
														locationNumber);
											}
											// The key is PROD_CODE, plus LOC_NUM when locations
											// are adopted, so a product already on the note at
											// that location gets the quantity added to ACT_QTY
											// instead of a second row.
											if (detailDataSet.locate(detailKey,
													32)) {
												detailDataSet.editRow();
												detailDataSet
														.setBigDecimal(
																"ACT_QTY",
																detailDataSet
																		.getBigDecimal(
																				"ACT_QTY")
																		.add(
																				convert ? aProduct
																						.getField(
																								"QTY")
																						.getNumber()
																						.multiply(
																								boxQty)
																						: boxQty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString(
														"PROD_CODE", productCode);
												if (locAdopted) {
													detailDataSet.setString(
															"LOC_NUM",
															locationNumber);
												}
												detailDataSet
														.setBigDecimal(
																"ACT_QTY",
																convert ? aProduct
																		.getField(
																				"QTY")
																		.getNumber()
																		.multiply(
																				boxQty)
																		: boxQty);
											}
											detailDataSet.post();
										}
									} catch (Exception e) {
										// Drops any row left half-inserted or half-edited so the
										// next record starts from a clean row; the message is then
										// handed to the dialog, which decides between retry, skip
										// and stop.
										detailDataSet.cancel();
										dialog.request(e.getMessage());
										succeeded.object = Boolean.FALSE;
									}
								}
							});
							if (!((Boolean) succeeded.object).booleanValue()) {
								synchronized (state) {
									// Wait on the state holder until the processing dialog writes
									// a non-zero value; an interrupt leaves the loop with the
									// value still 0, and that falls into the stop branch below.
									while (((Integer) state.object).intValue() == 0) {
										try {
											state.wait();
										} catch (InterruptedException e) {
											break;
										}
									}
								}
								// 2 keeps i unchanged so the same collector record is tried again,
								// 3 moves past it, and any other value sets 4 and leaves the loop,
								// so the while condition also ends further records.
								if (((Integer) state.object).intValue() == 2) {
									state.object = 0;
								} else if (((Integer) state.object).intValue() == 3) {
									state.object = 0;
									i++;
								} else {
									state.object = 4;
									break;
								}
							} else {
								i++;
							}
						}
					} catch (Exception e) {
						// An interrupt ends the import without an error message; other failures
						// are shown after the dialog closes.
						if (!(e instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(e);
						}
					}
					// The dialog always closes, even after an error; going to the current row
					// refreshes anything bound to the detail cursor.
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.close();
								detailDataSet.goToRow(detailDataSet
										.getRow());
							}
						});
					} catch (Exception e) {
					}
					if (errorMessage != null) {
						final String message = errorMessage;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										PickingNoteFrame.this, message,
										getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});
			dialog.start(PickingNoteFrame.this, state, resourceBundle
					.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
		}
	}

	/**
	 * Fills the class columns from a product class code. It does nothing while a product record or
	 * colour record is pending or boxes are being filled, so it does not overwrite columns that
	 * those paths set.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			if (assistRecord == null && colorRecord == null && !boxFilling) {
				String productClassNumber = value.getString();
				if (productClassNumber.length() == 0) {
					dataSet.setAssignedNull("PROD_CLS_ID");
					dataSet.setAssignedNull("PROD_NAME");
					dataSet.setAssignedNull("UID_ADOPTED");
					dataSet.setAssignedNull("SPEC_GRP_ID");
					dataSet.setAssignedNull("QTY_DIGIT");
					DocProductClassColumnsExtender.clearExtendedColumnValues(
							pickingNumber, (StorageDataSet) dataSet);
					dataSet.setAssignedNull("COLOR_ID");
					dataSet.setAssignedNull("EDITION");
				} else {
					if (currentBxiRecord == null) {
						VariantHolder productClasses = new VariantHolder();
						productClasses.value = new TransientRecordSet[] { new TransientRecordSet(), null };
						VariantHolder message = new VariantHolder();
						if (!ProductClassHelper.get(productClassNumber, true,
								PickingNoteFrame.this, productClasses, message)) {
							throw new Exception((String) message.value);
						}
						currentBxiRecord = ((RecordSet[]) productClasses.value)[0]
								.getRecord(0);
						value.setString(currentBxiRecord
								.getField("PROD_CLS_CODE").getString());
					}
					try {
						dataSet.setBigDecimal("PROD_CLS_ID", currentBxiRecord
								.getField("PROD_CLS_ID").getNumber());
						dataSet.setString("PROD_NAME", currentBxiRecord
								.getField("PROD_NAME").getString());
						dataSet.setString("UID_ADOPTED", currentBxiRecord
								.getField("UID_ADOPTED").getString());
						dataSet.setString("SPEC_GRP_ID", currentBxiRecord
								.getField("SPEC_GRP_ID").getString());
						dataSet.setBigDecimal("QTY_DIGIT", currentBxiRecord
								.getField("QTY_DIGIT").getNumber());
						DocProductClassColumnsExtender
								.fillInExtendedColumnValues(pickingNumber,
										(StorageDataSet) dataSet,
										currentBxiRecord);
						// Colour and edition are copied only when the class has a single value for
						// them and the field is present; otherwise the row keeps what it had.
						BigDecimal colorId = !BoolStr.getBoolean(
								currentBxiRecord.getField("MULTI_COLOR")
										.getString())
								&& !currentBxiRecord.getField("COLOR_ID")
										.isNull() ? currentBxiRecord.getField(
								"COLOR_ID").getNumber() : null;
						String edition = !BoolStr.getBoolean(currentBxiRecord.getField(
								"MULTI_EDITION").getString())
								&& !currentBxiRecord.getField("EDITION")
										.isNull() ? currentBxiRecord.getField(
								"EDITION").getString() : null;
						if (colorId != null) {
							dataSet.setBigDecimal("COLOR_ID", colorId);
						}
						if (edition != null) {
							dataSet.setString("EDITION", edition);
						}
					} finally {
						currentBxiRecord = null;
					}
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet productClasses = ProductClassSelectDialog.
					select(PickingNoteFrame.this, null, false, false);
			if (productClasses != null) {
				currentBxiRecord = productClasses.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(currentBxiRecord.getField(
						"PROD_CLS_CODE").getString());
				return value;
			}
			return null;
		}
	}

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
		/**
		 * The grid summary and the row status refresh only when the grid view is on or the note
		 * adopts unique ids.
		 */
		public void navigated(NavigationEvent evt) {
			if (checkBoxUrgent.isSelected()) {
				sendScopeEvent();
			}
			if (BoolStr.getBoolean(masterDataSet
					.getString("UID_ADOPTED"))) {
				showDetailStatus();
			}
		}
	}

	/**
	 * Switches the detail table between the plain detail set and the size-grid view. The pending
	 * edit is posted first; on failure the checkbox is put back and the error is dispatched, or
	 * rethrown when no listener is registered.
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException e) {
				checkBoxUrgent.setSelected(!checkBoxUrgent.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, e));
					return;
				} else {
					throw e;
				}
			}
			if (checkBoxUrgent.isSelected()) {
				// The grid wraps the detail set and is registered as its view, and it is
				// unregistered again when the box is cleared.
				boxDataSet2.setDataSet(detailDataSet);
				detailTable.setDataSet(boxDataSet2);
				detailTdDataSets.put(detailDataSet, boxDataSet2);
			} else {
				boxDataSet2.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(checkBoxUrgent.isSelected());
			detailTable.getDataSet().goToRow(
					detailTable.getDataSet().getRow());
			showRowStatus();
			showDetailStatus();
		}
	}

	/**
	 * Resolves the product code for a grid cell from class, colour, size number and edition. The
	 * size number is sent with a leading "#". An empty class or size clears PROD_CODE.
	 */
	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet tdDataSet, ReadWriteRow keys) {
			if (tdDataSet.getString("PROD_CLS_CODE").length() != 0
					&& keys.getString("SPEC_NUM").length() != 0) {
				VariantHolder products = new VariantHolder();
				products.value = new TransientRecordSet();
				VariantHolder message = new VariantHolder();
				try {
					if (!ProductHelper.getByNumber(new Object[] {
							tdDataSet.getString("PROD_CLS_CODE"),
							tdDataSet.getString("COLOR_CODE"),
							"#" + keys.getString("SPEC_NUM"),
							keys.getString("EDITION") }, false,
							null, products, message)) {
						throw new Exception((String) message.value);
					}
					// Kept in assistRecord so the product-code validation that follows fills the
					// row without a second lookup.
					assistRecord = ((RecordSet) products.value)
							.getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE",
							assistRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					// Lookup failures are rethrown as a data set error so the grid rejects the
					// keys.
					throw new DataSetException(e.getMessage());
				}
			} else {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			}
		}
	}
}
