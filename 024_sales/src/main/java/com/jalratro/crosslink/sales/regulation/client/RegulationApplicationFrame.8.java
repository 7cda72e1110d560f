package com.jalratro.crosslink.sales.regulation.client;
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
import com.jalratro.workbench.security.intf.SysDomain;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RegulationApplicationFrame extends MasterDetailFrame {
	private JdbTextField chkTimeField;
	private JLabel infoLabel;
	private JdbTextField destUnitNumField;
	private JdbTextField delivWarehField;
	private JPanel contentPanel;
	private ProductInputPanel productInputPanel;
	private PssInfoPanel pssInfoPanel;
	private JCheckBox autoRefreshCheckBox;
	private JPanel bxiPanel;
	private JdbTextField destUnitNumField2;
	private JLabel destUnitNumLabel;
	private JdbTextField batchField;
	private ProductBxiInputPanel bxiInputPanel;
	private JCheckBox allCheckBox;
	private StorageDataSet auxDataSet;
	private TdDataSet detailTdDataSet;
	private TdDataSet bxiTdDataSet;
	private String dataCollectorDevice = null;
	private String dataCollectorFormatFile = null;
	private Pattern boxCodePattern = null;
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(RegulationApplicationFrame.class.getPackage().getName()
					+ ".Res");
	private Record delivWarehRecord = null;
	private Record productRecord = null;
	private Record destDomainRecord = null;
	private String deliveryMode;
	private BxiClearAction bxiClearAction = new BxiClearAction();

	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/import.png")));
			}

			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("IMPORT"));
		}

		/**
		 * Imports data-collector records into the detail rows on a worker thread while a
		 * ProcessingDialog shows progress. A pending edit is posted first so the import starts
		 * from a posted row.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (detailDataSet.isEditing()) {
				detailDataSet.post();
			}

			// Shared with the dialog: 0 means keep going. The dialog writes its reply here, and
			// the worker waits on this object for that reply after a failed record.
			final ObjectHolder progress = new ObjectHolder();

			progress.object = Integer.valueOf(0);

			final ProcessingDialog dialog = new ProcessingDialog();
			// The device upload, file parsing and lookups run on this thread. Each record's
			// dataset changes run on the event thread through invokeAndWait.
			Thread thread = new Thread(new Runnable() {

				public void run() {
					String errorMessage = null;

					try {
						String sourceFileName = DataCollectorFactory
								.getDevice(dataCollectorDevice).uploadFile();
						InputStream formatInputStream = ResourceLocater
								.loadStream(dataCollectorFormatFile + ".format");
						FormattedData formattedData = new FormattedData(
								formatInputStream);

						formatInputStream.close();

						FileInputStream dataInputStream = new FileInputStream(
								sourceFileName);

						formattedData.load(dataInputStream);
						dataInputStream.close();

						RecordSet data = formattedData.getData();
						VariantHolder messageHolder = new VariantHolder();
						VariantHolder productRecHolder = new VariantHolder();

						productRecHolder.value = new TransientRecordSet();

						Box box = (Box) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Box.class);
						VariantHolder recordSetsHolder = new VariantHolder();

						// Box.get puts the box content in slot 1. Only that slot is read below.
						recordSetsHolder.value = new TransientRecordSet[3];
						((TransientRecordSet[]) recordSetsHolder.value)[1] = new TransientRecordSet();

						// Search row keyed on PROD_CODE, so scanning a code that is already in the
						// detail adds to that row rather than making a duplicate.
						DataRow row = new DataRow(detailDataSet, "PROD_CODE");

						// The index moves on only when a record succeeds or the user skips it, so
						// a retry reprocesses the same record. Any reply other than 0 ends the
						// loop.
						for (int i = 0; i < data.recordCount()
								&& ((Integer) progress.object).intValue() == 0;) {
							// Set by the event-thread task and read by this thread after
							// invokeAndWait returns.
							final ObjectHolder ok = new ObjectHolder();

							ok.object = true;

							final Record dataRecord = data.getRecord(i);

							SwingUtilities.invokeAndWait(new Runnable() {

								public void run() {
									try {
										boolean boxed = false;
										RecordSet contentRS;
										String prodCode = dataRecord.getField(
												"PROD_CODE").getString();
										BigDecimal qty = dataRecord.getField(
												"QTY").getNumber();

										// A code is treated as a box only if it matches the box
										// pattern and the server knows the box. Otherwise it must
										// resolve as a product, or the record fails.
										if (boxCodePattern.matcher(prodCode)
												.matches()
												&& box.get(prodCode,
														recordSetsHolder,
														messageHolder)) {
											contentRS = ((RecordSet[]) recordSetsHolder.value)[1];
											boxed = true;
										} else {
											if (!ProductHelper.getByNumber(
													prodCode, false, null,
													productRecHolder,
													messageHolder)) {
												throw new Exception(
														(String) messageHolder.value);
											}

											contentRS = (RecordSet) productRecHolder.value;
										}

										// A box adds each content line times the scanned quantity.
										// For example, content QTY 6 with a scanned QTY 2 adds 12.
										// A plain product adds the scanned QTY as is.
										for (int i = 0; i < contentRS
												.recordCount(); i++) {
											Record contentRecord = contentRS
													.getRecord(i);

											prodCode = contentRecord.getField(
													"PROD_CODE").getString();

											row.setString("PROD_CODE", prodCode);

											if (detailDataSet.locate(row, 32)) {
												detailDataSet.editRow();
												detailDataSet
														.setBigDecimal(
																"QTY",
																detailDataSet
																		.getBigDecimal(
																				"QTY")
																		.add(boxed ? contentRecord
																				.getField(
																						"QTY")
																				.getNumber()
																				.multiply(
																						qty)
																				: qty));
											} else {
												detailDataSet.insertRow(false);
												detailDataSet.setString(
														"PROD_CODE", prodCode);
												detailDataSet
														.setBigDecimal(
																"QTY",
																boxed ? contentRecord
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
										// Drops the row left half-edited by the failure, then
										// hands the message to the dialog. The worker then waits
										// for the user's choice.
										detailDataSet.cancel();
										dialog.request(e.getMessage());
										ok.object = false;
									}
								}
							});

							if (((Boolean) ok.object).booleanValue()) {
								i++;
							} else {
								// Blocks until the dialog replaces 0 with a reply. An interrupt
								// stops waiting, and the current value then decides what happens
								// next.
								synchronized (progress) {
									while (((Integer) progress.object)
											.intValue() == 0) {
										try {
											progress.wait();
										} catch (InterruptedException ie) {
											break;
										}
									}
								}

								// Dialog reply: 2 retries the record, 3 skips it, anything else stops the import
								if (((Integer) progress.object).intValue() == 2) {
									progress.object = Integer.valueOf(0);
								} else if (((Integer) progress.object)
										.intValue() == 3) {
									progress.object = Integer.valueOf(0);
									i++;
								} else {
									progress.object = Integer.valueOf(4);

									break;
								}
							}
						}
					} catch (Exception e) {
						// An interrupt ends the import without an error box.
						if (!(e instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(e);
						}
					}

					// Always closes the dialog, even after an error. Moving to the current row
					// again refreshes the bound controls with the imported values.
					try {
						SwingUtilities.invokeAndWait(new Runnable() {

							public void run() {
								dialog.close();

								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
						;
					}

					if (errorMessage != null) {
						final String message = errorMessage;

						// Shown after the dialog has closed, so the two do not overlap.
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								JOptionPane
										.showMessageDialog(
												RegulationApplicationFrame.this,
												message,
												RegulationApplicationFrame.this
														.getTitle(),
												0);
							}
						});
					}
				}
			});

			dialog.start(RegulationApplicationFrame.this, progress,
					resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					thread);
		}
	}

	/**
	 * Switches the detail table between the plain detail dataset and the td view that keeps
	 * product info refreshing. A pending edit must post first. If it fails, the checkbox goes back
	 * to its old state so it keeps matching the table.
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				autoRefreshCheckBox.setSelected(!autoRefreshCheckBox
						.isSelected());

				// Registered exception listeners report the failure. Without them, the exception
				// goes up to the caller.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(detailDataSet, detailTable, ex));

					return;
				}

				throw ex;
			}

			if (autoRefreshCheckBox.isSelected()) {
				detailTdDataSet.setDataSet(detailDataSet);
				detailTable.setDataSet(detailTdDataSet);
				// Registering in detailTdDataSets makes the frame treat the td view as the active
				// view of the detail. Removing it turns that back off.
				detailTdDataSets.put(detailDataSet, detailTdDataSet);
			} else {
				detailTdDataSet.setDataSet(null);
				detailTable.setDataSet(detailDataSet);
				detailTdDataSets.remove(detailDataSet);
			}

			pssInfoPanel.setDetailVisible(autoRefreshCheckBox.isSelected());
			// Re-navigates to the current row so the panels refresh against the newly bound
			// dataset.
			detailTable.getDataSet().goToRow(
					detailTable.getDataSet().getRow());
			showDetailStatus();
		}
	}

	/**
	 * Product info is pushed on navigation only while auto refresh is on.
	 */
	private class DetailTdDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			if (autoRefreshCheckBox.isSelected()) {
				sendPssInfo();
			}
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {

		/**
		 * Builds PROD_CODE from the td key columns. With no class code or no spec number the code
		 * is cleared, not looked up. The spec is passed with a "#" prefix, and a failed lookup
		 * becomes a DataSetException that rejects the row.
		 */
		public void validate(TdDataSet tdInRS, ReadWriteRow tdRow) {
			if (tdRow.getString("PROD_CLS_CODE").length() == 0
					|| tdRow.getString("SPEC_NUM").length() == 0) {
				tdInRS.getDataSet().setAssignedNull("PROD_CODE");
			} else {
				VariantHolder recordSetHolder = new VariantHolder();

				recordSetHolder.value = new TransientRecordSet();

				VariantHolder stringHolder = new VariantHolder();

				try {
					if (!ProductHelper.getByNumber(new Object[] {
							tdRow.getString("PROD_CLS_CODE"),
							tdRow.getString("COLOR_CODE"),
							"#" + tdRow.getString("SPEC_NUM"),
							tdRow.getString("EDITION") }, false, null,
							recordSetHolder, stringHolder)) {
						throw new Exception((String) stringHolder.value);
					}

					productRecord = ((RecordSet) recordSetHolder.value)
							.getRecord(0);
					tdInRS.getDataSet().setString(
							"PROD_CODE",
							productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}
	}

	private class MasterDataSetDestUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant variant) {
			if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
				syncUnitScope();
			}

			showRowStatus();
		}

		/**
		 * If the user won't discard the detail, the previous number is put back into the variant
		 * and nothing else changes.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (!confirmDiscardDetail(DataModel.getDefault().getCaption(
					"DEST_UNIT.DEST_UNIT_NUM"))) {
				variant.setString(dataSet.getString("DEST_UNIT_NUM"));

				return;
			}

			// Clearing the number also clears the unit id and name.
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("DEST_UNIT_ID");
				dataSet.setAssignedNull("DEST_UNIT_NAME");
			} else {
				// When the select dialog has just filled destUnitRecord with the same number, the
				// server lookup is skipped.
				if ((destUnitRecord == null)
						|| !destUnitRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder stringHolder = new VariantHolder();

					try {
						if (!SysUnitHelper.get(
								dataSet.getBigDecimal("UNIT_ID"),
								variant.toString(), "VE",
								true, RegulationApplicationFrame.this, recordSetHolder,
								stringHolder)) {
							throw new Exception((String) stringHolder.value);
						}

						destUnitRecord = ((RecordSet) recordSetHolder.value)
								.getRecord(0);
						variant.setString(destUnitRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, destUnitNumField2);
					}
				}

				dataSet.setBigDecimal("DEST_UNIT_ID",
						destUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("DEST_UNIT_NAME", destUnitRecord.getField(
						"UNIT_NAME").getString());
				// Cleared after use so a number typed later is always looked up again, not matched
				// against an old pick.
				destUnitRecord = null;
				// A new destination unit makes the receiving warehouse invalid, so it is cleared.
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				dataSet.setAssignedNull("RCV_WAREH_NAME");

				// The domain is fetched again only when the destination unit id changes. A failed
				// fetch leaves it null.
				if ((destDomainRecord == null)
						|| destDomainRecord.getField("UNIT_ID").getNumber()
								.compareTo(dataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
					VariantHolder recordSetHolder = new VariantHolder();

					recordSetHolder.value = new TransientRecordSet();

					VariantHolder stringHolder2 = new VariantHolder();

					SysDomain destDomain = (SysDomain) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysDomain.class);

					try {
						if (destDomain.get(
								dataSet.getBigDecimal("DEST_UNIT_ID"),
								recordSetHolder, stringHolder2)) {
							destDomainRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
						}else
							destDomainRecord = null;
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), column, null);
					}
				}
			}
		}
	}

	private class MasterDataSetDestUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog.select(
					RegulationApplicationFrame.this,
					dataSet.getBigDecimal("UNIT_ID"), "VE", null, false, true,
					"REGULATION_APPLICATION_VIEW")) != null) {
				// Cached so the validate listener can use this pick without a second lookup.
				destUnitRecord = recordSet.getRecord(0);

				Variant unitNum = new Variant(Variant.STRING);

				unitNum.setString(destUnitRecord.getField("UNIT_NUM")
						.getString());

				return unitNum;
			}

			return null;
		}
	}

	private Record destUnitRecord = null;

	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A delivery warehouse can be set only after a source unit with a nonzero id. Without one,
		 * the user gets a required-field message and focus stays on the warehouse field.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) {
			BigDecimal srcUnitId = (BigDecimal) dataSet
					.getBigDecimal("SRC_UNIT_ID");

			if ((srcUnitId != null) && (srcUnitId.intValue() != 0)) {
				if (variant.getString().length() == 0) {
					variant.setNull(1);
					dataSet.setAssignedNull("DELIV_WAREH_ID");
					dataSet.setAssignedNull("DELIV_WAREH_NAME");
				} else {
					if ((delivWarehRecord == null)
							|| !delivWarehRecord.getField("UNIT_NUM")
									.getString().equals(variant.getString())) {
						VariantHolder recordSetHolder = new VariantHolder();

						recordSetHolder.value = new TransientRecordSet();

						VariantHolder resultHolder = new VariantHolder();

						try {
							if (!SysUnitHelper
									.get(dataSet.getBigDecimal("SRC_UNIT_ID"),
											variant.toString(), "WH",true, RegulationApplicationFrame.this,
											recordSetHolder, resultHolder)) {
								throw new Exception(
										(String) resultHolder.value);
							}

							// Same caching as for the destination unit: reused when the number
							// matches, cleared after the id and name are copied.
							delivWarehRecord = ((RecordSet) recordSetHolder.value)
									.getRecord(0);
							variant.setString(delivWarehRecord.getField(
									"UNIT_NUM").getString());
						} catch (Exception e) {
							throw new DataAwareException(
									1004,
									e.getMessage(), column, destUnitNumField2);
						}
					}

					dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord
							.getField("UNIT_ID").getNumber());
					dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord
							.getField("UNIT_NAME").getString());
					delivWarehRecord = null;
					// Product and box input panels resolve stock against the chosen warehouse.
					productInputPanel.setUnitId(masterDataSet
							.getBigDecimal("DELIV_WAREH_ID"));
					bxiInputPanel.setUnitId(masterDataSet
							.getBigDecimal("DELIV_WAREH_ID"));
				}
			} else {
				JOptionPane
						.showMessageDialog(
								RegulationApplicationFrame.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_FIELD_IS_REQUIRED"),
												new Object[] { DataModel
														.getDefault()
														.getCaption(
																"SRC_UNIT.SRC_UNIT_NUM") }),
								RegulationApplicationFrame.this.getTitle(),
								0);
				delivWarehField
						.requestFocusInWindow();
			}
		}
	}

	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal srcUnitId = (BigDecimal) dataSet
					.getBigDecimal("SRC_UNIT_ID");

			if ((srcUnitId != null) && (srcUnitId.intValue() != 0)) {
				RecordSet recordSet;
				// In the delivering modes, the selection is limited by the add or modify view key,
				// chosen by whether the row is new. Otherwise an empty key is passed.
				boolean allOwner = (deliveryMode.equals("DELIVER")
						|| deliveryMode.equals("DELIVER AND RECEIVER")) ? true
						: false;

				if ((recordSet = SysOwnerUnitSelectDialog.select(
						RegulationApplicationFrame.this, srcUnitId, "WH",
						null, false, true, allOwner ? dataSet
								.isEditingNewRow() ? "REGULATION_APPLICATION_ADD"
								: "REGULATION_APPLICATION_MODIFY"
								: "")) != null) {
					delivWarehRecord = recordSet.getRecord(0);

					Variant delivWarehNum = new Variant(Variant.STRING);

					delivWarehNum.setString(delivWarehRecord.getField(
							"UNIT_NUM").getString());

					return delivWarehNum;
				}

				return null;
			} else {
				JOptionPane
						.showMessageDialog(
								RegulationApplicationFrame.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_FIELD_IS_REQUIRED"),
												new Object[] { DataModel
														.getDefault()
														.getCaption(
																"SRC_UNIT.SRC_UNIT_NUM") }),
								RegulationApplicationFrame.this.getTitle(),
								0);
				delivWarehField
						.requestFocusInWindow();
			}

			return null;
		}
	}

	/**
	 * The detail lines and the box lines exclude each other. Turning the flag on deletes all
	 * detail rows and turning it off deletes all box rows, so switching the flag loses data. When
	 * it turns on while the detail tab is showing, the box tab is selected.
	 */
	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant variant) {
			if (BoolStr.getBoolean(variant.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiTdDataSet.deleteAllRows();
			}

			if (BoolStr.getBoolean(variant.getString())
					&& (detailPane.getSelectedComponent() == detailPanel)) {
				detailPane.setSelectedComponent(bxiPanel);
			}

			showRowStatus();
		}
	}

}
