package com.jalratro.crosslink.purchase.order.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.EigenString;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContractBatchAdjust;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PurchaseContractBatchAdjustFrame extends FunctionFrame {

	private static ResourceBundle bundle = ResourceBundle
			.getBundle(PurchaseContractBatchAdjustFrame.class.getPackage()
					.getName()
					+ ".Res");

	private DataSetFilterPanel detailFilterPanel;

	private DataSetFilterPanel filterPanel;

	private JCheckBox dataSetboxCheckBox;

	private JCheckBox qtyCheckBox;

	private JCheckBox bxiCheckBox;

	private JCheckBox autoCheckBox;

	private JPanel buttonPanel;

	private JLabel infoLabel;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private ConditionTree conditions = new ConditionTree();


	private StorageDataSet sourceDataSet;

	private TdDataSet adjustTdDataSet;

	private StorageDataSet resultDataSet;

	private Record cachedRecord = null;

	private StorageDataSet prodClsDataSet;

	private class SourceRefreshButtonAction extends AbstractAction {
		public SourceRefreshButtonAction() {
			super(DataModel.getDefault().getCaption("REFRESH"),
					Beans.isDesignTime() ? null : new ImageIcon(PurchaseContractBatchAdjustFrame.class
							.getClassLoader()
							.getResource(
									"com/jalratro/workbench/resources/buttons/refresh.png")));
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
						.getDefault().getCaption("REFRESH"));
			}
		}

		public void actionPerformed(ActionEvent event) {
			// A second refresh is ignored while a server call is still running.
			if (!wireWorker.isIdle())
				return;

			// Only the data set that the box-mode check box selects is cleared, since the response
			// is loaded into that same one.
			if (bxiCheckBox.isSelected()) {
				adjustTdDataSet.deleteAllRows();
			} else {
				sourceDataSet.empty();
			}
			conditions.clear();

			// Loads the source rows from the server with the current filter
			class ListSourceWorker implements WireWorker.Worker {
				@SuppressWarnings("unchecked")
				public Object work() throws Throwable {
					HashMap retParamMap = new HashMap();
					retParamMap.put("BXI_ENABLED", BoolStr
							.getString(bxiCheckBox.isSelected()));
					retParamMap.put("INCL_ALL_PROD", BoolStr
							.getString(autoCheckBox.isSelected()));
					// This flag is sent as a Boolean, unlike the two flags above which go as
					// BoolStr strings.
					retParamMap.put("ELIMINATE_THE_ARRIVED", qtyCheckBox
							.isSelected());

					HashMap filterMap = new HashMap();

					filterMap.put("filter", filterPanel.buildFilterTree());
					PurchaseContractBatchAdjust stub = (PurchaseContractBatchAdjust) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(PurchaseContractBatchAdjust.class);

					VariantHolder recordsetHolder = new VariantHolder();
					recordsetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();

					boolean result = stub.listSource(retParamMap, filterMap,
							recordsetHolder, errorMessageHolder);

					// A false result turns the server's message into an exception so the worker
					// reports it.
					if (!result)
						throw new Exception((String) errorMessageHolder.value);

					return recordsetHolder.value;
				}
			}

			wireWorker.setWorker(new ListSourceWorker());

			class ListSourceHook implements WireWorker.Hook {
				public void hook(Object response) {
					// The hook clears itself so a later call started on this worker does not run
					// this loading code again.
					wireWorker.setHook(null);
					if (bxiCheckBox.isSelected()) {
						DataSetHelper.loadFromRecordSet(adjustTdDataSet,
								(RecordSet) response, false, null);

						if (!adjustTdDataSet.isEmpty()) {
							// Moving to the first row and refreshing the buttons is deferred to a
							// later event so it runs after the load has settled.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (!adjustTdDataSet.atFirst()) {
										adjustTdDataSet.first();
									}
									refreshButtonStates();
								}
							});
						} else {
							refreshButtonStates();
						}
					} else {
						DataSetHelper.loadFromRecordSet(sourceDataSet,
								(RecordSet) response, false, null);

						if (!sourceDataSet.isEmpty()) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (!sourceDataSet.atFirst()) {
										sourceDataSet.first();
									}
									refreshButtonStates();
								}
							});
						} else {
							refreshButtonStates();
						}
					}
				}
			}

			wireWorker.setHook(new ListSourceHook());

			wireWorker.start();
		}
	}

	private class SourceReplaceButtonAction extends AbstractAction {
		public SourceReplaceButtonAction() {
			super(DataModel.getDefault().getCaption("REPLACE"), null);
		}

		public void actionPerformed(ActionEvent event) {
			if (!wireWorker.isIdle())
				return;

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {

					// PROD_CLS_CODE, COLOR_ID and EDITION chosen in prodClsDataSet override the
					// per-row values; a colour is taken only with a non-empty code, and an edition
					// only with a description.
					String prodClsCode = prodClsDataSet
							.getString("PROD_CLS_CODE");

					BigDecimal colorId = null;
					String edition = "";

					if (!prodClsDataSet.isNull("COLOR_ID")
							&& !prodClsDataSet.isNull("COLOR_CODE")
							&& prodClsDataSet.getString("COLOR_CODE").length() > 0) {
						colorId = prodClsDataSet.getBigDecimal("COLOR_ID");
					}

					if (!prodClsDataSet.isNull("EDITION")
							&& !prodClsDataSet.isNull("EDITION_DESC")) {
						edition = prodClsDataSet.getString("EDITION");
					}

					VariantHolder recordsetHolder = new VariantHolder();
					VariantHolder errorMessageHolder = new VariantHolder();

					if (!bxiCheckBox.isSelected()) {
						RecordFormat format = new RecordFormat("@");
						DataSetHelper
								.saveMetaToRecordFormat(sourceDataSet, format);
						RecordSet newRecordset = new RecordSet(format);

						{
							// The merge walks a cloned view so the cursor of sourceDataSet is not
							// moved while rows are read; sourceDataSet is repositioned only by the
							// later passes.
							DataSetView dsv = sourceDataSet
									.cloneDataSetView();
							dsv.first();
							int index = -1;

							while (dsv.inBounds()) {
								// Rows with a null or zero QTY are skipped here and again in the
								// zeroing pass below, so they never contribute to the merge and
								// keep their NEW_QTY.
								if (dsv.isNull("QTY")
										|| BigDecimal.ZERO.compareTo(dsv
												.getBigDecimal("QTY")) == 0) {
									dsv.next();
									continue;
								}

								final String pucNum = dsv.getString("PUC_NUM");
								final BigDecimal specId = dsv
										.getBigDecimal("SPEC_ID");
								final BigDecimal newQty = dsv
										.getBigDecimal("NEW_QTY");

								// Blank class, colour and edition taken from prodClsDataSet are
								// filled from the first counted row and then kept for every later
								// row, because the local values are only replaced while still
								// empty.
								if (prodClsCode.length() == 0)
									prodClsCode = dsv
											.getString("PROD_CLS_CODE");

								if (colorId == null)
									colorId = dsv.getBigDecimal("COLOR_ID");

								if (edition.length() == 0)
									edition = dsv.getString("EDITION");

								Record record;
								final BigDecimal prodId;
								// The lookup key is ordered class code, colour id, spec id,
								// edition; only SPEC_ID varies per row once the first row has
								// filled the other three.
								final Object[] prodFilter = new Object[] {
										prodClsCode, colorId, specId, edition };

								recordsetHolder.value = new TransientRecordSet();
								try {

									if (!ProductHelper.getByNumber(prodFilter,
											false, null, recordsetHolder,
											errorMessageHolder))
										throw new Exception(
												(String) errorMessageHolder.value);

								} catch (Exception ex) {
									throw new DataSetException(ex.getMessage());
								}

								// Only the first product returned for the key is used;
								// cachedRecord keeps it after the loop ends.
								cachedRecord = ((RecordSet) recordsetHolder.value)
										.getRecord(0);

								record = cachedRecord;
								prodId = record.getField("PROD_ID").getNumber();

								// Rows that resolve to the same PUC_NUM and PROD_ID are merged
								// into one record whose NEW_QTY is the sum, e.g. 3 and 5 for the
								// same contract and product give one record with 8.
								index = newRecordset.locate(0, new String[] {
										"PUC_NUM", "PROD_ID" }, new Object[] {
										pucNum, prodId }, 0);

								if (index >= 0) {
									newRecordset.getRecord(index)
											.getField("NEW_QTY")
											.setNumber(
													newRecordset
															.getRecord(index)
															.getField(
																	"NEW_QTY")
															.getNumber().add(
																	dsv
																			.getBigDecimal("NEW_QTY")));
								} else {

									record = loadProductRecord(pucNum, prodId,
											false);

									Record dum = newRecordset.append();

									String replacedProdCode = dsv
											.getString("PROD_CODE");

									// The product fields are copied first so that PUC_NUM, NEW_QTY
									// and REMARKS below overwrite whatever the product record
									// carried.
									dum.copyFrom(record, null);

									dum.getField("PUC_NUM").setString(pucNum);
									dum.getField("NEW_QTY").setNumber(newQty);
									dum.getField("REMARKS")
											.setString(
													bundle
															.getString("REPLACED_PROD_CODE")
															+ replacedProdCode);

									dum.post();
								}

								dsv.next();
							} // end while

						}

						// All counted rows are reset to zero before the merged quantities are
						// written back, so a row whose product was replaced and not located again
						// ends with NEW_QTY 0.
						sourceDataSet.first();

						while (sourceDataSet.inBounds()) {

							if (sourceDataSet.isNull("QTY")
									|| BigDecimal.ZERO.compareTo(sourceDataSet
											.getBigDecimal("QTY")) == 0) {
								sourceDataSet.next();
								continue;
							}

							sourceDataSet.setBigDecimal("NEW_QTY",
									BigDecimal.ZERO);
							sourceDataSet.next();
						}

						int row = -1;

						for (int i = 0; i < newRecordset.recordCount(); i++) {

							final String pucNum = newRecordset.getRecord(i)
									.getField("PUC_NUM").getString();
							final BigDecimal prodId = newRecordset
									.getRecord(i).getField("PROD_ID")
									.getNumber();
							final BigDecimal adjustedQty = newRecordset
									.getRecord(i).getField("NEW_QTY")
									.getNumber();

							boolean test = false;

							DataRow dataRow = new DataRow(
									sourceDataSet, new String[] { "PUC_NUM",
											"PROD_ID" });
							dataRow.setString("PUC_NUM", pucNum);
							dataRow.setBigDecimal("PROD_ID", prodId);
							// When a row for this contract and product already exists it receives
							// the merged quantity; otherwise a new row is appended from the merged
							// record.
							test = sourceDataSet.locate(dataRow, 32);

							if (test) {
								sourceDataSet.setBigDecimal("NEW_QTY",
										adjustedQty);
							} else {

								// Update and insert are enabled only for the append and restored
								// in finally, so the data set's own editing flags survive an
								// exception.
								boolean flag = sourceDataSet.isEnableUpdate();
								boolean flag2 = sourceDataSet.isEnableInsert();
								sourceDataSet.setEnableUpdate(true);
								sourceDataSet.setEnableInsert(true);

								try {
									sourceDataSet.last();
									sourceDataSet.insertRow(false);
									DataSetHelper.loadRowFromRecord(
											sourceDataSet,
											newRecordset.getRecord(i), true);

								} finally {
									sourceDataSet.setEnableUpdate(flag);
									sourceDataSet.setEnableInsert(flag2);
								}
							}

						}

					} else {
						// In the box branch rows are keyed by contract, product class, colour,
						// edition and size string instead of by single product.
						RecordFormat format = new RecordFormat("@");
						DataSetHelper.saveMetaToRecordFormat(adjustTdDataSet,
								format);
						RecordSet newRecordset = new RecordSet(format);

						{
							EigenString eigenString = (EigenString) new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(EigenString.class);

							// The filter array is shared by every lookup in this loop; slots 0, 1
							// and 3 are set once per new record and slot 2 changes per size.
							final Object[] prodFilter = new Object[4];

							DataSetView dsv = adjustTdDataSet
									.cloneDataSetView();
							dsv.first();
							int index = -1;
							while (dsv.inBounds()) {

								final String pucNum = dsv.getString("PUC_NUM");
								final String egnStr = dsv.getString("EGN_STR");
								final BigDecimal satId = dsv
										.getBigDecimal("SAT_ID");
								final String satNum = dsv.getString("SAT_NUM");
								final BigDecimal unitQty = dsv
										.getBigDecimal("UNIT_QTY");
								final BigDecimal newBox = dsv
										.getBigDecimal("NEW_BOX");

								if (prodClsCode.length() == 0)
									prodClsCode = dsv
											.getString("PROD_CLS_CODE");

								if (colorId == null)
									colorId = dsv.getBigDecimal("COLOR_ID");

								if (edition.length() == 0)
									edition = dsv.getString("EDITION");

								Record record;
								BigDecimal prodClassId;
								// ProductClassHelper.get is given a two-slot array holder; only
								// the first record set is read.
								recordsetHolder.value = new TransientRecordSet[] {
										new TransientRecordSet(), null };

								try {
									if (!ProductClassHelper.get(prodClsCode,
											false, PurchaseContractBatchAdjustFrame.this,
											recordsetHolder,
											errorMessageHolder))
										throw new Exception(
												(String) errorMessageHolder.value);
								} catch (Exception ex) {
									throw new DataSetException(ex.getMessage());
								}
								record = ((RecordSet[]) recordsetHolder.value)[0]
										.getRecord(0);
								prodClassId = record
										.getField("PROD_CLS_ID")
										.getNumber();
								String productClassCode = dsv
										.getString("PROD_CLS_CODE");

								// Rows with the same key are merged by adding their NEW_BOX
								// counts, e.g. 2 boxes and 4 boxes of one contract, class, colour,
								// edition and size string become one record with 6.
								index = newRecordset.locate(0, new String[] {
										"PUC_NUM", "PROD_CLS_ID", "COLOR_ID",
										"EDITION", "EGN_STR" }, new Object[] {
										pucNum, prodClassId, colorId, edition,
										egnStr }, 0);

								if (index >= 0) {

									newRecordset
											.getRecord(index)
											.getField("NEW_BOX")
											.setNumber(
													newRecordset
															.getRecord(index)
															.getField(
																	"NEW_BOX")
															.getNumber()
															.add(
																	dsv
																			.getBigDecimal("NEW_BOX")));
								} else {

									record = loadColorRecord(pucNum,
											prodClassId, colorId, edition);

									// The assortment lookup runs only when a SAT_NUM is present.
									if (satNum != null && satNum.length() > 0) {
										SatHelper.getBySatNumber(record
												.getField("SPEC_GRP_ID")
												.getString(), satNum);
									}

									// Each parsed entry starts with a spec id in position 0; every
									// spec in the size string must resolve to a product or the
									// whole replace fails with the server message.
									final BigDecimal[][] specQty = eigenString
											.parse(egnStr);

									prodFilter[0] = prodClsCode;
									prodFilter[1] = colorId;
									prodFilter[3] = edition;

									try {
										for (int i = 0; i < specQty.length; i++) {
											prodFilter[2] = specQty[i][0];
											recordsetHolder.value = new TransientRecordSet();
											if (!ProductHelper
													.getByNumber(
															prodFilter,
															false,
															null,
															null,
															errorMessageHolder))
												throw new Exception(
														(String) errorMessageHolder.value);
										}
									} catch (Exception e) {
										throw new DataSetException(e
												.getMessage());
									}

									final Record dum = newRecordset.append();

									// The colour record is copied first; the key fields, box data
									// and remarks set below take precedence over it.
									dum.copyFrom(record, null);

									dum.getField("PUC_NUM").setString(pucNum);
									dum.getField("EGN_STR").setString(egnStr);
									dum.getField("COLOR_ID").setNumber(colorId);
									dum.getField("COLOR_CODE")
											.setString(
													ColorHelper
															.getByColorId(
																	colorId)
															.getField(
																	"COLOR_CODE")
															.getString());
									dum.getField("EDITION").setString(edition);
									dum.getField("SAT_ID").setNumber(satId);
									dum.getField("SAT_NUM").setString(satNum);
									dum.getField("UNIT_QTY")
											.setNumber(unitQty);
									dum.getField("NEW_BOX").setNumber(newBox);

									dum.getField("REMARKS")
											.setString(
													bundle
															.getString("REPLACED_PROD_CODE")
															+ productClassCode);

									// The per-size QTY columns are filled from the size string
									// after the copy so they are not overwritten by it.
									SpecHelper.fillInEigenString(egnStr, dum,
											"QTY", true);

									dum.post();
								}

								dsv.next();
							} // end while

						}

						// Every row's per-size NEW_QTY$ columns and NEW_BOX are zeroed before the
						// merged box counts are written back.
						adjustTdDataSet.first();

						while (adjustTdDataSet.inBounds()) {
							for (int i = 0; i < adjustTdDataSet.columnCount(); i++) {
								String columnName = adjustTdDataSet.getColumn(
										i).getColumnName();
								// Only columns named with the NEW_QTY$ prefix are per-size
								// quantity columns.
								if (!columnName.startsWith("NEW_QTY$"))
									continue;
								adjustTdDataSet.setBigDecimal(columnName,
										BigDecimal.ZERO);
							}
							adjustTdDataSet.setBigDecimal("NEW_BOX",
									BigDecimal.ZERO);

							adjustTdDataSet.next();
						}

						int row = -1;

						for (int i = 0; i < newRecordset.recordCount(); i++) {

							final String pucNum = newRecordset.getRecord(i)
									.getField("PUC_NUM").getString();
							final BigDecimal prodClsId = newRecordset
									.getRecord(i).getField("PROD_CLS_ID")
									.getNumber();
							final BigDecimal prodColor = newRecordset
									.getRecord(i).getField("COLOR_ID")
									.getNumber();
							final String prodEdition = newRecordset
									.getRecord(i).getField("EDITION")
									.getString();
							final String egnStr = newRecordset.getRecord(i)
									.getField("EGN_STR").getString();
							final BigDecimal newBox = newRecordset
									.getRecord(i).getField("NEW_BOX")
									.getNumber();


							boolean test = false;

							DataRow dataRow = new DataRow(
									adjustTdDataSet, new String[] { "PUC_NUM",
											"PROD_CLS_ID", "COLOR_ID",
											"EDITION", "EGN_STR" });
							dataRow.setString("PUC_NUM", pucNum);
							dataRow.setBigDecimal("PROD_CLS_ID", prodClsId);
							dataRow.setBigDecimal("COLOR_ID", prodColor);
							dataRow.setString("EDITION", prodEdition);
							dataRow.setString("EGN_STR", egnStr);
							// An existing row with the same five-part key gets the merged NEW_BOX;
							// otherwise a new row is appended.
							test = adjustTdDataSet.locate(dataRow, 32);

							if (test) {
								adjustTdDataSet.setBigDecimal("NEW_BOX",
										newBox);
							} else {
								int columnToHilite = 0;

								boolean flag = adjustTdDataSet.isEnableUpdate();
								adjustTdDataSet.setEnableUpdate(true);

								try {
									adjustTdDataSet.last();
									adjustTdDataSet.insertRow(false);
									DataSetHelper.loadRowFromRecord(
											adjustTdDataSet,
											newRecordset.getRecord(i), true);
									
								} catch (Exception e) {
									adjustTdDataSet.deleteRow();
									throw new Exception(e.getMessage());
								} finally {
									adjustTdDataSet.setEnableUpdate(flag);
								}
							}

						}

					}

					refreshButtonStates();

					return null;
				}

			});

			wireWorker.start();
		}
	}

	private class SourceReplaceCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			// The button panel is shown exactly while this check box is selected.
			buttonPanel.setVisible(dataSetboxCheckBox.isSelected());
		}
	}

}
