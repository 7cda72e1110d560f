package com.jalratro.crosslink.sales.regulation.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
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
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductHelper;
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
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RegulationOrderFrame extends MasterDetailFrame {
	private JLabel ratioLabel;
	private JdbTextField rcvWarehNumField;
	private JdbTextField delivWarehNumField;
	private JPanel buttonPanel;
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JPanel detailOptionPanel;
	private JCheckBox byClassCheck;
	private TableScrollPane tableScrollPane;
	private JPanel bxiPanel;
	private JdbTextField destUnitNumField;
	private JdbTextField destUnitNameField;
	private ProductBxiInputPanel productBxiInputPanel;
	private JCheckBox bxiEnabledCheckBox;
	private TdDataSet bxiSelectionDataSet;
	private TdDataSet bxiDataSet;
	private String dataCollectorDevice = null;
	private String cachedProdCode = null;
	private Pattern boxCodePattern = null;
	private static ResourceBundle resources = ResourceBundle.getBundle(RegulationOrderFrame.class.getPackage().getName() + ".Res");
	private Record undoRecord = null;
	private Record productRecord = null;
	private String deliverableWarehouseTypes;
	private String dataPrivilegeField;
	private RedoAction redoAction = new RedoAction();
	private BxiClearAction bxiClearAction = new BxiClearAction();

	private class DetailDataSetSlUnitPriceColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			syncPriceFields(column);
		}
	}

	private class DetailDataSetSlTaxRateColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalculateAmounts(column);
		}
	}

	private class DetailDataSetSlTaxColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			recalculateAmounts(column);
		}

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception, DataSetException {
			if (newValue.isNull()) {
				// A cleared tax becomes zero only when both SL_VAL and SL_TAX_RATE are present.
				// Otherwise it stays null.
				if (!dataSet.isNull("SL_VAL") && !dataSet.isNull("SL_TAX_RATE")) {
					newValue.setBigDecimal(BigDecimal.ZERO);
				}
			} else {
				// If the tax is at least as large in magnitude as SL_VAL, it is replaced by half
				// of SL_VAL. For example, with SL_VAL 100, a tax of 120 becomes 50.
				if (newValue.getBigDecimal().abs().compareTo(dataSet.getBigDecimal("SL_VAL").abs()) >= 0) {
					newValue.setBigDecimal(new BigDecimal(dataSet.getBigDecimal("SL_VAL").doubleValue() / 2));
				}
			}
		}
	}
	private class MasterDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Turning BXI on clears the detail rows, and turning it off clears the BXI rows, so
			// only one of the two entry modes holds data at a time.
			if (BoolStr.getBoolean(newValue.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiDataSet.deleteAllRows();
			}
			if (BoolStr.getBoolean(newValue.getString()) && detailPane.getSelectedComponent() == detailPanel) {
				detailPane.setSelectedComponent(bxiPanel);
			}
			showRowStatus();
		}
	}
	private class DetailTdDataSetNavigationListener implements NavigationListener {
		@Override
		public void navigated(NavigationEvent event) {
			if (byClassCheck.isSelected()) {
				sendProductEvent();
			}
		}
	}
	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
		@Override
		public void validate(TdDataSet tdDataSet, ReadWriteRow newRow) {
			// PROD_CODE is resolved only when both class code and spec number are present.
			// Otherwise it is set to null.
			if (newRow.getString("PROD_CLS_CODE").length() == 0 || newRow.getString("SPEC_NUM").length() == 0) {
				tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder productsRS = new VariantHolder();
				productsRS.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();
				try {
					// The spec number is passed with a leading "#". The first matching product is
					// used.
					if (!ProductHelper.getByNumber(new Object[] { newRow.getString("PROD_CLS_CODE"), newRow.getString("COLOR_CODE"), "#" + newRow.getString("SPEC_NUM"), newRow.getString("EDITION") }, false, null, productsRS, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					productRecord = ((RecordSet) productsRS.value).getRecord(0);
					tdDataSet.getDataSet().setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					// Lookup failures are rethrown as DataSetException so the data set rejects the
					// key change.
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The pending edit must post before the table switches data sets. If it fails, the
				// checkbox is flipped back and the view stays as it was.
				detailTable.getDataSet().post();
			} catch (DataSetException dse) {
				byClassCheck.setSelected(!byClassCheck.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, detailTable, dse));
				} else {
					throw dse;
				}
				return;
			}
			if (byClassCheck.isSelected()) {
				// In by-class mode the table shows bxiSelectionDataSet, which wraps detailDataSet.
				// It is registered in detailTdDataSets and removed again when the mode is switched
				// off.
				bxiSelectionDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(bxiSelectionDataSet);
				detailTdDataSets.put(detailDataSet, bxiSelectionDataSet);
			} else {
				bxiSelectionDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}
			pssInfoPanel.setDetailVisible(byClassCheck.isSelected());
			// Going to the current row again makes navigation listeners fire for the new view.
			detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}
	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A pending edit is posted first so that locate and insertRow below do not clash with
			// an open row.
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			final ObjectHolder holder = new ObjectHolder();
			holder.object = new Integer(0);

			final ProcessingDialog dialog = new ProcessingDialog();

			Thread importThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String errorMessage = null;

					try {
						// 文件名
						String local = DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();

						// 结构化
						InputStream is = null;
						is = ResourceLocater.loadStream(cachedProdCode + ".format");
						FormattedData fd = new FormattedData(is);
						is.close();
						FileInputStream in = new FileInputStream(local);
						fd.load(in);
						in.close();
						RecordSet recordSet = fd.getData();

						VariantHolder errorMessageHolder = new VariantHolder();
						final VariantHolder productsRSHolder = new VariantHolder();
						productsRSHolder.value = new TransientRecordSet();
						Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
						final VariantHolder boxRSsHolder = new VariantHolder();
						// Only slot 1 of the three-element array is filled and later read. It
						// holds the box's product lines.
						boxRSsHolder.value = new TransientRecordSet[3];
						((RecordSet[]) boxRSsHolder.value)[1] = new TransientRecordSet();
						// This is a one-column key used by locate to find an existing detail row
						// by PROD_CODE.
						final DataRow lookupKey = new DataRow(detailDataSet, "PROD_CODE");

						// The loop runs only while holder stays 0. Once the dialog or the stop
						// branch sets another value, no more records are read.
						for (int i = 0; i < recordSet.recordCount() && ((Integer) holder.object).intValue() == 0; i++) {
							final ObjectHolder rowOK = new ObjectHolder();
							rowOK.object = true;

							final Record record = recordSet.getRecord(i);
							// Each record is applied on the Swing event thread through
							// invokeAndWait, because detailDataSet is shared with the UI. The
							// worker thread only reads the file and waits for the user.
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									try {
										String prodCode = record.getField("PROD_CODE").getString();
										BigDecimal qty = record.getField("QTY").getNumber();
										RecordSet productRS = null;
										boolean isBox = false;
										// A code is treated as a box only if it matches
										// boxCodePattern and the box lookup succeeds. Otherwise it
										// is looked up as a single product, and an unknown product
										// throws.
										if (boxCodePattern.matcher(prodCode).matches() && box.get(prodCode, boxRSsHolder, errorMessageHolder)) {
											productRS = ((RecordSet[]) boxRSsHolder.value)[1];
											isBox = true;
										} else {
											if (!ProductHelper.getByNumber(prodCode, false, null, productsRSHolder, errorMessageHolder)) {
												throw new Exception((String) errorMessageHolder.value);
											}
											productRS = (RecordSet) productsRSHolder.value;
										}

										for (int j = 0; j < productRS.recordCount(); j++) {
											Record productInfoRcd = productRS.getRecord(j);
											prodCode = productInfoRcd.getField("PROD_CODE").getString();
											lookupKey.setString("PROD_CODE", prodCode);
											// If a row with this PROD_CODE already exists, the
											// quantity is added to it. Otherwise a new row is
											// inserted, so importing the same code twice sums into
											// one row.
											if (detailDataSet.locate(lookupKey, 32)) {
												detailDataSet.editRow();
												// For a box, the quantity is the box line's QTY
												// times the scanned QTY. For example, 6 per box with
												// a scanned count of 2 adds 12.
												detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY").add(isBox ? productInfoRcd.getField("QTY").getNumber().multiply(qty) : qty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString("PROD_CODE", prodCode);
												setPriceColumns(detailDataSet);
												detailDataSet.setBigDecimal("QTY", isBox ? productInfoRcd.getField("QTY").getNumber().multiply(qty) : qty);
											}
											detailDataSet.post();
										}
									} catch (Exception e) {
										// Cancel drops the half-edited row, so rows posted earlier
										// in this record stay and the failed one leaves no partial
										// row. rowOK set to false makes the worker wait for the
										// user's choice.
										detailDataSet.cancel();
										dialog.request(e.getMessage());
										rowOK.object = false;
									}
								}
							});
							if ((Boolean) rowOK.object) {
								continue;
							}

							synchronized (holder) {
								// Sleeps until the progress dialog stores a choice in holder. From
								// the branches below: 2 retries the same record, 3 skips it and
								// goes on, and any other value stores 4 and stops the import. An
								// interrupt leaves the wait loop with holder still at 0, so it
								// falls to the stop branch.
								while (((Integer) holder.object).intValue() == 0) {
									try {
										holder.wait();
									} catch (InterruptedException ie) {
										break;
									}
								}

								if (((Integer) holder.object).intValue() == 2) {
									holder.object = new Integer(0);
									// Retry the same record
									i--;
									continue;
								} else if (((Integer) holder.object).intValue() == 3) {
									holder.object = new Integer(0);
								} else {
									holder.object = new Integer(4);
									break;
								}
							}
						}
					} catch (Exception e) {
						// An interruption is taken as cancellation, so no error message is shown
						// for it.
						if (!(e instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(e);
						}
					}

					try {
						// The dialog is closed and the current row refreshed on the event thread
						// whether the import ended normally or by error.
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								dialog.close();
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}

					if (errorMessage != null) {
						final String message = errorMessage;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(RegulationOrderFrame.this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});

			dialog.start(RegulationOrderFrame.this, holder, resources.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), importThread);
		}
	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal srcUnitId = dataSet.getBigDecimal("SRC_UNIT_ID");
			// A deliver warehouse can only be chosen after a source unit is set. A null or zero
			// SRC_UNIT_ID stops the selection.
			if (srcUnitId == null || srcUnitId.intValue() == 0) {
				JOptionPane.showMessageDialog(RegulationOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("SRC_UNIT.SRC_UNIT_NUM")), getTitle(), JOptionPane.ERROR_MESSAGE);
				delivWarehNumField.requestFocusInWindow();
				return null;
			}
			boolean show_work_inv_create = false;
			if (dataPrivilegeField.equals("DELIVER") || dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
				show_work_inv_create = true;
			}
			RecordSet resultRS = SysOwnerUnitSelectDialog.select(
					RegulationOrderFrame.this,
					srcUnitId,
					deliverableWarehouseTypes,
					"WAREH_OF_DELIV_MODE",
					"PURT;CDPR",
					null,
					false,
					true,
					show_work_inv_create ? (dataSet.isEditingNewRow() ? "REGULATION_ORDER_ADD" : "REGULATION_ORDER_MODIFY") : "");
			if (resultRS != null) {
				// The chosen unit is kept in undoRecord so that validate can reuse it without a
				// second lookup when the returned UNIT_NUM matches.
				undoRecord = resultRS.getRecord(0);
				Variant result = new Variant(Variant.STRING);
				result.setString(undoRecord.getField("UNIT_NUM").getString());
				return result;
			}
			return null;
		}
	}

	private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			BigDecimal srcUnitId = dataSet.getBigDecimal("SRC_UNIT_ID");
			if (srcUnitId == null || srcUnitId.intValue() == 0) {
				JOptionPane.showMessageDialog(RegulationOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("SRC_UNIT.SRC_UNIT_NUM")), getTitle(), JOptionPane.ERROR_MESSAGE);
				delivWarehNumField.requestFocusInWindow();
				return;
			}
			// An empty number clears the warehouse id and name along with the value.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// The server lookup happens only when the typed number differs from the unit the
				// dialog already chose.
				if (undoRecord == null || !undoRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
					VariantHolder unitRS = new VariantHolder();
					unitRS.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("SRC_UNIT_ID"), newValue.toString(), deliverableWarehouseTypes, true, RegulationOrderFrame.this, unitRS, errorMessage)) {
							throw new Exception((String) errorMessage.value);
						}
						undoRecord = ((RecordSet) unitRS.value).getRecord(0);
						newValue.setString(undoRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, destUnitNumField);
					}
				}
				dataSet.setBigDecimal("DELIV_WAREH_ID", undoRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NAME", undoRecord.getField("UNIT_NAME").getString());
				// undoRecord is cleared after use so that a later edit does not reuse a stale
				// selection.
				undoRecord = null;
				productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
				productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
			}
		}
	}
}
