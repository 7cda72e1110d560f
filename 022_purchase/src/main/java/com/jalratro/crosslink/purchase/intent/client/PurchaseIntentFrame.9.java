package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbTextField;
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
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PurchaseIntentFrame extends MasterDetailFrame {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseIntentFrame.class.getPackage().getName()
			+ ".Res");
	private JdbTextField textField;
	private JMenuItem menuItem;
	private JCheckBox optionCheckBox;
	private PssInfoPanel pssInfoPanel;
	private JPanel extraPanel;
	private JCheckBox detailCheckBox;
	private TdDataSet detailTableDataSet;
	private TdDataSet secondaryTdDataSet;
	private ConditionTree conditionTree = new ConditionTree();
	private JLabel statusLabel2;
	private boolean allowNegative = false;
	private String extenderContext;
	private String dataCollectorDevice = null;
	private String dataCollectorFormatFile = null;
	private Pattern boxCodePattern = null;
	private Record currentProductRecord = null;
	private Record batchRecord = null;
	private String amountColumn = null;
	private String bxiSelectFilter = null;
	private HashMap<String, Object> bxiSelectParams = null;

	private class DetailDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = ProductSelectDialog.selectEr(PurchaseIntentFrame.this, bxiSelectFilter, bxiSelectParams,
					conditionTree, false, false);

			if (rs == null) {
				return null;
			} else {
				currentProductRecord = rs.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(currentProductRecord.getField("PROD_CODE").getString());

				return result;
			}
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			String prodCode = newValue.getString();

			// An empty code clears every product-derived column, including the extended class
			// columns, so no value from the previous product is left behind.
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(extenderContext, (StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				// A lookup by code happens only when the value was typed rather than picked in the
				// dialog. A record from customEdit whose code matches is reused. The lookup may
				// normalise the code, so newValue is overwritten with the stored PROD_CODE.
				if (currentProductRecord == null
						|| !currentProductRecord.getField("PROD_CODE").getString().equals(prodCode)) {
					VariantHolder message = new VariantHolder();
					VariantHolder rs = new VariantHolder();

					rs.value = new TransientRecordSet();

					if (!ProductHelper.getByNumberEr(bxiSelectFilter, bxiSelectParams, prodCode, true,
							PurchaseIntentFrame.this, rs, message)) {
						throw new Exception((String) message.value);
					} else {
						currentProductRecord = ((RecordSet) rs.value).getRecord(0);
						newValue.setString(currentProductRecord.getField("PROD_CODE").getString());
					}
				}

				try {
					String prodCatID = masterDataSet.getString("PROD_CAT_ID");

					// A non-empty master PROD_CAT_ID acts as a prefix. A product whose category
					// does not start with it is rejected before any detail column is filled.
					if (prodCatID.length() != 0
							&& !currentProductRecord.getField("PROD_CAT_ID").getString().startsWith(prodCatID)) {
						throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_UNMATCH_PROD_CAT_ID"),
								newValue.getString(), prodCatID));
					}

					dataSet.setBigDecimal("PROD_ID", currentProductRecord.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord.getField("PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", currentProductRecord.getField("PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", currentProductRecord.getField("PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord.getField("QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", currentProductRecord.getField("SPEC_GRP_ID").getString());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(extenderContext, (StorageDataSet) dataSet,
							currentProductRecord);
					dataSet.setBigDecimal("COLOR_ID", currentProductRecord.getField("COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", currentProductRecord.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", currentProductRecord.getField("EDITION").getString());

					// Prices are filled only for the plain detail dataset while the table shows it
					// directly, not while the spread view is active.
					if (dataSet == detailDataSet && detailTable.getDataSet() == detailDataSet) {
						fillPrices(dataSet);
					}
				} finally {
					// The cached record is cleared on every path, including a rejection, so a
					// later edit cannot reuse a stale selection.
					currentProductRecord = null;
				}
			}
		}
	}

	private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs = ProductClassSelectDialog.selectEr(PurchaseIntentFrame.this, bxiSelectFilter, bxiSelectParams,
					conditionTree, false, false);

			if (rs == null) {
				return null;
			} else {
				batchRecord = rs.getRecord(0);

				Variant result = new Variant(Variant.STRING);

				result.setString(batchRecord.getField("PROD_CLS_CODE").getString());

				return result;
			}
		}
	}

	private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcPrice(column);
		}
	}

	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcAmounts(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!value.isNull()) {
				// Quantity is rounded half-up to the product's QTY_DIGIT scale before the sign
				// check. With QTY_DIGIT 0, 2.5 becomes 3.
				value.setBigDecimal(
						value.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));

				BigDecimal qty = value.getBigDecimal();

				if (!allowNegative && qty.compareTo(BigDecimal.ZERO) < 0) {
					throw new DataSetException(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption(
							"PSI_DTL.QTY"), 0));
				}
			}
		}
	}

	private class DetailDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcAmounts(column);
		}
	}

	private class DetailDataSetTaxColumnChangeListener extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			recalcAmounts(column);
		}

		public void validate(DataSet dataSet, Column column, Variant value) throws Exception, DataSetException {
			// A null tax becomes 0 when both VAL and TAX_RATE are present. A tax whose magnitude
			// reaches or exceeds VAL is replaced by half of VAL, computed through double.
			if (value.isNull()) {
				if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
					value.setBigDecimal(BigDecimal.ZERO);
				}
			} else if (value.getBigDecimal().abs().compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
				value.setBigDecimal(new BigDecimal(dataSet.getBigDecimal("VAL").doubleValue() / 2));
			}
		}
	}

	private RedoAction redoAction = new RedoAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();
	private JLabel infoLabel;

	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/import.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// A pending detail edit is posted first, so imported rows do not merge with an unsaved
			// row.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			final ObjectHolder status = new ObjectHolder();

			// 0: waiting, 2: retry, 3: skip and continue, 4: stopped.
			status.object = 0;

			final ProcessingDialog processingDialog = new ProcessingDialog();

			// The import runs off the Swing thread so the processing dialog stays responsive and
			// can change status for retry, skip or stop.
			Thread t = new Thread(new Runnable() {
				public void run() {
					String errMsg = null;

					try {
						// 从数据采集器导出数据。
						String txtPath = DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();

						// 装载格式。
						InputStream formatedIs = ResourceLocater.loadStream(dataCollectorFormatFile + ".format");
						FormattedData formattedData = new FormattedData(formatedIs);

						formatedIs.close();

						FileInputStream data = new FileInputStream(txtPath);

						formattedData.load(data);
						data.close();

						RecordSet formattedRS = formattedData.getData();
						VariantHolder message = new VariantHolder();
						VariantHolder rs = new VariantHolder();

						rs.value = new TransientRecordSet();

						Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
						VariantHolder batchRS = new VariantHolder();
						TransientRecordSet[] batchSets = new TransientRecordSet[3];

						batchSets[1] = new TransientRecordSet();
						batchRS.value = batchSets;

						DataRow row = new DataRow(detailDataSet, "PROD_CODE");
						int i = 0;

						// Rows are processed one at a time, and the loop only continues while
						// status is 0 (waiting). A failed row leaves i unchanged, so a retry
						// re-reads the same record. Skip advances i and stop exits the loop.
						while (i < formattedRS.recordCount() && ((Integer) status.object).intValue() == 0) {
							final ObjectHolder success = new ObjectHolder();

							success.object = true;

							final Record record = formattedRS.getRecord(i);

							// All dataset edits run on the Swing thread via invokeAndWait, so the
							// worker stays in step with the UI. Each row finishes, and its success
							// flag is set, before the status check below reads it.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String code = record.getField("PROD_CODE").getString();
										BigDecimal qty = record.getField("QTY").getNumber();
										RecordSet prodRS;
										boolean isBox = false;

										// A code is treated as a box only if it matches the box
										// pattern and the box lookup succeeds. Otherwise it falls
										// through to a single product lookup, and a failure there
										// aborts only this row.
										if (boxCodePattern.matcher(code).matches() && box.get(code, batchRS, message)) {
											prodRS = ((RecordSet[]) batchRS.value)[1];
											isBox = true;
										} else {
											if (!ProductHelper.getByNumber(code, false, null, rs, message)) {
												throw new Exception((String) message.value);
											}
											prodRS = (RecordSet) rs.value;
										}
										for (int j = 0; j < prodRS.recordCount(); ++j) {
											Record r = prodRS.getRecord(j);
											String prodCode = r.getField("PROD_CODE").getString();

											row.setString("PROD_CODE", prodCode);

											if (detailDataSet.locate(row, 32)) {
												detailDataSet.editRow();
												// For a box, the added quantity is the box line's
												// QTY times the scanned quantity. With 6 per box and
												// 2 boxes scanned, 12 is added. An existing row with
												// the same PROD_CODE is increased rather than
												// duplicated.
												detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY").add(
																isBox ? r.getField("QTY").getNumber().multiply(qty) : qty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString("PROD_CODE", prodCode);
												fillPrices(detailDataSet);
												detailDataSet.setBigDecimal("QTY", isBox ? r.getField("QTY").getNumber()
														.multiply(qty) : qty);
											}
											detailDataSet.post();
										}
									} catch (Exception x) {
										// Any failure cancels the row being inserted or edited so
										// it is not left half-filled. The message then goes to the
										// dialog, which asks the user to retry, skip or stop.
										detailDataSet.cancel();

										processingDialog.request(x.getMessage());

										success.object = false;
									}
								}
							});

							if ((Boolean) success.object) {
								++i;
							} else {
								synchronized (status) {
									// The worker blocks until the processing dialog changes status
									// away from 0. An interrupt ends the wait and falls to the
									// stop branch unless the status has already changed.
									while (((Integer) status.object).intValue() == 0) {
										try {
											status.wait();
										} catch (InterruptedException x) {
											break;
										}
									}
								}

								if (((Integer) status.object).intValue() == 2) {
									status.object = 0;
								} else if (((Integer) status.object).intValue() == 3) {
									status.object = 0;

									++i;
								} else {
									status.object = 4;
									break;
								}
							}
						}
					} catch (Exception x2) {
						// An InterruptedException shows no message, while any other failure is
						// reported after the dialog closes.
						if (!(x2 instanceof InterruptedException)) {
							errMsg = ExceptionFormat.format(x2);
						}
					}

					// The dialog is closed and the current row re-entered even after an error, so
					// the UI is always released. Failures here are ignored.
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								processingDialog.close();
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception x) {
					}
					if (errMsg != null) {
						final String msg = errMsg;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(PurchaseIntentFrame.this, msg, getTitle(), 0);
							}
						});
					}
				}
			});

			processingDialog.start(PurchaseIntentFrame.this, status, resourceBundle
					.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), t);
		}
	}

	private class DetailTdDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			// The spread detail is refreshed on navigation only while spread mode is on.
			if (detailCheckBox.isSelected()) {
				refreshSpreadedDetail();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		public void validate(TdDataSet td, ReadWriteRow keys) {
			// Without both a class code and a spec number the product cannot be resolved, so
			// PROD_CODE is nulled instead of looked up. The spec number is passed with a "#"
			// prefix.
			if (keys.getString("PROD_CLS_CODE").length() == 0 || keys.getString("SPEC_NUM").length() == 0) {
				td.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder message = new VariantHolder();
				VariantHolder rs = new VariantHolder();

				rs.value = new TransientRecordSet();

				try {
					if (!ProductHelper.getByNumberEr(bxiSelectFilter, bxiSelectParams, new Object[] {
							keys.getString("PROD_CLS_CODE"), keys.getString("COLOR_CODE"),
							"#" + keys.getString("SPEC_NUM"), keys.getString("EDITION") }, false, null, rs, message)) {
						throw new Exception((String) message.value);
					} else {
						currentProductRecord = ((RecordSet) rs.value).getRecord(0);
						td.getDataSet().setString("PROD_CODE", currentProductRecord.getField("PROD_CODE").getString());
					}
				} catch (Exception x) {
					throw new DataSetException(x.getMessage());
				}
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException x) {
				// If posting the pending edit fails, the checkbox is put back so the view mode
				// stays unchanged. The error goes to the registered listeners when there are any,
				// and is rethrown otherwise.
				detailCheckBox.setSelected(!detailCheckBox.isSelected());

				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners()
							.dispatch(new ExceptionEvent(detailDataSet, detailTable, x));
					return;
				} else {
					throw x;
				}
			}

			// In spread mode the table shows a TdDataSet wrapping the detail, and the pair is
			// registered in detailTdDataSets. Unchecking unwraps the detail and removes that
			// registration.
			if (detailCheckBox.isSelected()) {
				detailTableDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTableDataSet);
				detailTdDataSets.put(detailDataSet, detailTableDataSet);
			} else {
				detailTableDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(detailCheckBox.isSelected());
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showRowStatus();
			showDetailStatus();
		}
	}
}
