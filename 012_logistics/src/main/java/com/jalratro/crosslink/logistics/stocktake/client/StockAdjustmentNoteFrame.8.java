package com.jalratro.crosslink.logistics.stocktake.client;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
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
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

@SuppressWarnings({ "serial", "unchecked" })
public class StockAdjustmentNoteFrame extends MasterDetailFrame {

	private boolean filling = false;

	private TdDataSet detailTdDataSet;

	private Record bxiUnitRecord = null;

	private boolean allowNegativeBox = false;

	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
			"OWNER_ID");

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(StockAdjustmentNoteFrame.class.getPackage().getName()
					+ ".Res");


	private RedoAction redoAction = new RedoAction();

	private JToolBar boxToolBar;

	private JCheckBox spreadCheckBox;

	private JPanel contentPanel;


	private JPanel bottomPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel centerPanel;

	private StorageDataSet boxDataSet;

	private StorageDataSet auxDataSet;

	private JPanel buttonPanel;



	private JCheckBox bxiAssisCheck;

	private JCheckBox autoCheckBox;

	private Record productRecord = null;

	private Record productClassRecord = null;

	private String dataCollectorDevice = null;

	private String dataCollectorFormat = null;

	private Pattern boxCodePattern = null;

	private String extenderKey;

	private class DetailDataSetProdCodeColumnCustomEditListener implements
	ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet productSelect = null;
			if ((productSelect = ProductSelectDialog.select(
					StockAdjustmentNoteFrame.this, null, false, false)) != null) {
				productRecord = productSelect.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(productRecord.getField("PROD_CODE").getString());
				return result;
			}
			return null;
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements
	ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet productClassSelect = null;
			if ((productClassSelect = ProductClassSelectDialog.select(
					StockAdjustmentNoteFrame.this, null, false, false)) != null) {
				productClassRecord = productClassSelect.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(productClassRecord.getField("PROD_CLS_CODE")
						.getString());
				return result;
			}
			return null;
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
	ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value)
		throws Exception {
			String prodCode = (String) value.getString();
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				// Every derived product column is cleared together so no row keeps attributes of a
				// previous product.
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(
						extenderKey, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else if (!filling) {
				// productRecord is already set when the value came from the selection dialog or
				// the spread-key listener, so the server lookup is skipped.
				if (productRecord == null) {
					VariantHolder recordsHolder = new VariantHolder();
					recordsHolder.value = new TransientRecordSet();
					VariantHolder errMsgHolder = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true,
							StockAdjustmentNoteFrame.this, recordsHolder,
							errMsgHolder)) {
						throw new Exception(
								(String) errMsgHolder.value);
					} else {
						productRecord = ((RecordSet) recordsHolder.value)
								.getRecord(0);
						value.setString(productRecord.getField("PROD_CODE")
								.getString());
					}
				}
				try {
					dataSet.setBigDecimal("PROD_ID", productRecord.getField("PROD_ID")
							.getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID",
							productRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", productRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME",
							productRecord.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
							"QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", productRecord.getField(
							"SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender
					.fillInExtendedColumnValues(extenderKey,
							(StorageDataSet) dataSet, productRecord);
					dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
							"COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
							"SPEC_ID").getNumber());
					dataSet.setString("EDITION", productRecord.getField(
							"EDITION").getString());
				} finally {
					productRecord = null;
				}
			}
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends
	ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				// Negative quantities are rejected unless allowNegativeBox is set; a null quantity
				// is accepted as is.
				if (!allowNegativeBox
						&& value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
									DataModel.getDefault().getCaption("SAN_DTL.QTY"), 0));
				}
				// Rounds to the product's digit count, e.g. 2.345 with QTY_DIGIT 2 becomes 2.35;
				// QTY_DIGIT must be set, which the product code listener ensures.
				value.setBigDecimal(value.getBigDecimal().setScale(dataSet
						.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
	TdKeysValidateListener {

		public void validate(TdDataSet tdDataSet, ReadWriteRow keys) {
			// Without a class code and a size number no product can be resolved, so the product
			// code is cleared.
			if (keys.getString("PROD_CLS_CODE").length() == 0
					|| keys.getString("SPEC_NUM").length() == 0) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder recordsHolder = new VariantHolder();
				recordsHolder.value = new TransientRecordSet();
				VariantHolder errMsgHolder = new VariantHolder();
				Object[] numbers = new Object[] { keys.getString("PROD_CLS_CODE"),
						keys.getString("COLOR_CODE"),
						"#" + keys.getString("SPEC_NUM"),
						keys.getString("EDITION") };
				try {
					if (!ProductHelper.getByNumber(numbers, false, null, recordsHolder,
							errMsgHolder)) {
						throw new Exception((String) errMsgHolder.value);
					}
					// The found record is left in productRecord so the product code listener fills
					// the row without a second lookup.
					productRecord = ((RecordSet) recordsHolder.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// The current row is posted before switching views; if that fails the check box is
			// flipped back so it still matches the table.
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));
					return;
				} else {
					throw ex;
				}
			}
			if (spreadCheckBox.isSelected()) {
				// Checked shows the spread view and registers it for this detail set; unchecked
				// detaches it and returns to the plain detail set.
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			} else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
			// Re-entering the current row refreshes the row-dependent displays for the newly bound
			// dataset.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showRowStatus();
			showDetailStatus();
		}
	}

	private class DetailTdDataSetNavigationListener implements
	NavigationListener {

		public void navigated(NavigationEvent e) {
			// Scope events are sent only while the spread view is shown.
			if (spreadCheckBox.isSelected()) {
				sendScopeEvent();
			}
		}
	}

	private class MasterDataSetBxiUnitCodeColumnCustomEditListener implements
	ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet unitSelect = null;
			if ((unitSelect = SysOwnerUnitSelectDialog.select(
					StockAdjustmentNoteFrame.this, ownerId, "VE", null, false,
					true, "STOCK_ADJUSTMENT_NOTE_ADD")) != null) {
				bxiUnitRecord = unitSelect.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(bxiUnitRecord.getField("UNIT_CODE").getString());
				return result;
			}
			return null;
		}
	}

	private class MasterDataSetBxiUnitCodeColumnChangeListener extends
	ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				// An empty code is stored as null and both dependent unit columns are cleared.
				value.setNull(1);
				dataSet.setAssignedNull("BXI_UNIT_ID");
				dataSet.setAssignedNull("BXI_UNIT_NAME");
			} else {
				// A record chosen in the dialog is reused only when its code still equals the
				// entered value; otherwise the unit is looked up by code.
				if (bxiUnitRecord == null
						|| !bxiUnitRecord.getField("UNIT_CODE").getString().equals(
								value.getString())) {
					VariantHolder recordsHolder = new VariantHolder();
					recordsHolder.value = new TransientRecordSet();
					VariantHolder errMsgHolder = new VariantHolder();
					try {
						if (!SysUnitHelper.get(ownerId, value.toString(), "VE",
								true, StockAdjustmentNoteFrame.this, recordsHolder,
								errMsgHolder)) {
							throw new Exception((String) errMsgHolder.value);
						}
						bxiUnitRecord = ((RecordSet) recordsHolder.value).getRecord(0);
						value.setString(bxiUnitRecord.getField("UNIT_CODE")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(1004,
								e.getMessage(), column);
					}
				}
				dataSet.setBigDecimal("BXI_UNIT_ID", bxiUnitRecord.getField("UNIT_ID")
						.getNumber());
				dataSet.setString("BXI_UNIT_NAME", bxiUnitRecord.getField("UNIT_NAME")
						.getString());
				// Cleared after use so the next entry is checked again.
				bxiUnitRecord = null;
			}
		}
	}

	private class DetailImportFromDcAction extends AbstractAction {

		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
						"com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// Posting first keeps a pending edit from being mixed into the rows the import locates
			// and updates.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}
			final boolean onByLoc = BoolStr.getBoolean(masterDataSet
					.getString("LOC_ADOPTED"));
			final ObjectHolder state = new ObjectHolder();
			state.object = 0;
			final ProcessingDialog dialog = new ProcessingDialog();
			Thread task = new Thread(new Runnable() {

				public void run() {
					String message = null;
					try {
						String fileName = DataCollectorFactory.getDevice(
								dataCollectorDevice).uploadFile();
						InputStream formatIn = ResourceLocater
						.loadStream(dataCollectorFormat + ".format");
						FormattedData format = new FormattedData(formatIn);
						formatIn.close();
						FileInputStream in = new FileInputStream(fileName);
						format.load(in);
						in.close();
						RecordSet records = format.getData();
						// When locations are adopted every detail row is keyed by location, so a
						// collector file without LOC_NUM is rejected before any row is touched.
						if (onByLoc
								&& records.getFormat().getField("LOC_NUM") == null) {
							throw new Exception(
									resourceBundle
									.getString("MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR"));
						}
						VariantHolder errMsgHolder = new VariantHolder();
						VariantHolder recordsHolder = new VariantHolder();
						recordsHolder.value = new TransientRecordSet();

						Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer()
								.getSession()).newStub(Box.class);
						VariantHolder recordsHolders = new VariantHolder();
						recordsHolders.value = new TransientRecordSet[] { null,
								new TransientRecordSet(), null };
						DataRow keyRow = onByLoc ? new DataRow(detailDataSet,
								new String[] { "PROD_CODE", "LOC_NUM" })
								: new DataRow(detailDataSet, "PROD_CODE");
						int row = 0;
						// Rows are consumed one at a time and the loop stops as soon as state
						// leaves 0, so a cancel from the dialog takes effect before the next
						// record is read.
						while (row < records.recordCount()
								&& (Integer) state.object == 0) {
							final ObjectHolder success = new ObjectHolder();
							success.object = true;
							final Record rec = records.getRecord(row);
							// All dataset edits run on the event thread while this worker blocks,
							// so each record is fully posted or cancelled before the next one is
							// read.
							SwingUtilities.invokeAndWait(new Runnable() {

								public void run() {
									try {
										String code = rec.getField("PROD_CODE")
												.getString();
										String loc = null;
										if (onByLoc) {
											loc = rec.getField("LOC_NUM").getString();
										}
										BigDecimal qty = rec.getField("QTY")
												.getNumber();
										RecordSet prodRecords;
										boolean isBox = false;
										// A code is treated as a box only when it matches the box
										// pattern and the box lookup succeeds; otherwise it falls
										// back to a single product lookup, and failure of both is
										// reported for this row.
										if (boxCodePattern.matcher(code).matches()
												&& box.get(code, recordsHolders,
														errMsgHolder)) {
											// Slot 1 of the three-element holder carries the box
											// contents; each content row's own QTY is the pieces
											// per box.
											prodRecords = ((RecordSet[]) recordsHolders.value)[1];
											isBox = true;
										} else if (ProductHelper.getByNumber(code, false,
												null, recordsHolder, errMsgHolder)) {
											prodRecords = (RecordSet) recordsHolder.value;
										} else {
											throw new Exception((String) errMsgHolder.value);
										}
										for (int i = 0; i < prodRecords.recordCount(); i++) {
											Record prodRecord = prodRecords.getRecord(i);
											code = prodRecord.getField("PROD_CODE")
													.getString();
											keyRow.setString("PROD_CODE", code);
											if (onByLoc) {
												keyRow.setString("LOC_NUM", loc);
											}
											// Matching on product code, plus location when
											// locations are adopted, lets repeated scans
											// accumulate into one detail row instead of adding
											// duplicates.
											if (detailDataSet.locate(keyRow, 32)) {
												detailDataSet.editRow();
												// For a box the added amount is content QTY times
												// scanned QTY, e.g. 6 pieces per box scanned 3 times
												// adds 18; for a product the scanned QTY is added as
												// is.
												detailDataSet
														.setBigDecimal(
																"QTY",
																detailDataSet
																		.getBigDecimal("QTY")
																		.add(
																				isBox ? prodRecord
																						.getField(
																								"QTY")
																						.getNumber()
																						.multiply(
																								qty)
																						: qty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString("PROD_CODE",
														code);
												if (onByLoc) {
													detailDataSet.setString("LOC_NUM",
															loc);
												}
												detailDataSet
														.setBigDecimal(
																"QTY",
																isBox ? prodRecord
																		.getField("QTY")
																		.getNumber()
																		.multiply(qty)
																		: qty);
											}
											detailDataSet.post();
										}
									} catch (Exception e) {
										// Cancel drops the half-edited row so a retry of the same
										// record starts from the last posted state; rows posted
										// earlier in the same box stay posted.
										detailDataSet.cancel();
										dialog.request(e.getMessage());
										// Marking failure sends the worker into the wait below
										// instead of advancing to the next record.
										success.object = false;
									}
								}
							});
							if ((Boolean) success.object) {
								row++;
								continue;
							}
							// Wait for the user's answer: 2 retries the row, 3 skips it, anything else aborts.
							synchronized (state) {
								while ((Integer) state.object == 0) {
									try {
										state.wait();
										continue;
									} catch (InterruptedException e) {
										break;
									}
								}
							}
							// Resetting state to 0 is what lets the outer loop keep running; any
							// answer other than 2 or 3 stores 4, so the loop condition stops
							// further rows.
							if ((Integer) state.object == 2) {
								state.object = 0;
								continue;
							} else if ((Integer) state.object == 3) {
								state.object = 0;
								row++;
								continue;
							} else {
								state.object = 4;
								break;
							}
						}
					} catch (Exception e) {
						// Interruption is treated as a cancel and shows no message; any other
						// failure is shown after the progress dialog closes.
						if (!(e instanceof InterruptedException)) {
							message = ExceptionFormat.format(e);
						}
					}
					// The dialog is closed and the current row re-entered on the event thread even
					// when the import ended with an error.
					try {
						SwingUtilities.invokeAndWait(new Runnable() {

							public void run() {
								dialog.close();
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}
					if (message != null) {
						final String msg = message;
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								JOptionPane.showMessageDialog(
										StockAdjustmentNoteFrame.this, msg,
										StockAdjustmentNoteFrame.this.getTitle(),
										0);
							}
						});
					}
				}
			});
			dialog.start(StockAdjustmentNoteFrame.this, state, resourceBundle
					.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), task);
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {

		/**
		 * New notes default the unit columns to the consumer's owner, the same id used for unit
		 * lookups.
		 */
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", ownerId);
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
					.getEnv("OWNER_NAME"));
		}
	}

}
