package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

public class InternalReturnContractGenerateFrame extends FunctionFrame {
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalReturnContractGenerateFrame.class.getPackage()
					.getName() + ".Res");
	private String currentCode = null;
	private JdbTable resultTable;
	private StorageDataSet resultDataSet;
	private boolean suppressEvents = false;
	private ConditionTree conditionTree = null;
	private boolean deleting = false;
	private boolean bxiEnabled = false;
	private boolean accumulating = false;
	private BigDecimal currentId = Global.UNKNOWN_ID;
	private Record contractRecord = null;
	private Record receiverWarehRecord = null;
	private Record productRecord = null;
	private Record productClassRecord = null;
	private Record colorRecord = null;
	private ArrayList<String> codeList = null;
	private String ownerUnitType;
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	private class ResultDataSetFnlPriceColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet dataSet, Column column, Variant variant) {
			// VAL follows FNL_PRICE times QTY and is null if either is null. The product is taken
			// in double, so a price of 0.1 times 3 gives the binary value 0.30000000000000004, not
			// 0.3.
			if (dataSet.isNull("QTY") || variant.isNull()) {
				dataSet.setAssignedNull("VAL");
			} else {
				dataSet.setBigDecimal("VAL", new BigDecimal(dataSet
						.getBigDecimal("FNL_PRICE").doubleValue()
						* dataSet.getBigDecimal("QTY").doubleValue()));
			}
		}
	}

	private class ResultDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (suppressEvents || accumulating)
				return;

			// IBC_NUM
			if (variant.getString().length() == 0) {
				// An empty number is stored as null, and the warehouse columns taken from the
				// contract are cleared with it.
				variant.setNull(1);

				// RCV_WAREH_ID
				dataSet.setAssignedNull("RCV_WAREH_ID");
				// RCV_WAREH_NUM
				dataSet.setAssignedNull("RCV_WAREH_NUM");
				// RCV_WAREH_NAME
				dataSet.setAssignedNull("RCV_WAREH_NAME");

				// DELIV_WAREH_ID
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				// DELIV_WAREH_NUM
				dataSet.setAssignedNull("DELIV_WAREH_NUM");
				// DELIV_WAREH_NAME
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// MUST BE A VALID INTERNAL BUSINESS CONTRACT
				if (contractRecord == null
						|| !contractRecord.getField("IBC_NUM").getString()
								.equals(variant.getString())) {
					Object[] keys = { ownerId, variant.toString() };
					InternalContract internalContract = (InternalContract) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalContract.class);
					VariantHolder record = new VariantHolder();
					VariantHolder description = new VariantHolder();

					try {
						// The server fills the array; only slot 0 is read below, and it holds the
						// contract header.
						TransientRecordSet[] returnData = new TransientRecordSet[4];
						returnData[0] = new TransientRecordSet();
						record.value = returnData;

						if (!internalContract
								.get(keys, record, description)) {
							throw new Exception((String) description.value);
						}

						contractRecord = ((RecordSet[]) record.value)[0]
								.getRecord(0);
					} catch (Exception e) {
						// Lookup failures are rethrown as DataAwareException bound to this column,
						// with the server message as its text.
						throw new DataAwareException(1004,
								e.getMessage(), column);
					}
				}

				// BXI_ENABLED
				if (!contractRecord.getField("BXI_ENABLED").getString()
						.equals(bxiEnabled ? "T" : "F")
						|| contractRecord.getField("EFFECTIVE").getString()
								.equals("F")
						|| contractRecord.getField("SUSPENDED").getString()
								.equals("T")
						|| contractRecord.getField("CANCELLED").getString()
								.equals("T")) {
					throw new Exception(
							MessageFormat
									.format(
											DataModel.getDefault().getSentence(
													"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption(
													"IBC"), variant.toString()));
				}

				// DELIV_WAREH_ID
				dataSet.setBigDecimal("DELIV_WAREH_ID", contractRecord
						.getField("RCV_WAREH_ID").getNumber());
				// DELIV_WAREH_NUM
				dataSet.setString("DELIV_WAREH_NUM", contractRecord.getField(
						"RCV_WAREH_NUM").getString());
				// DELIV_WAREH_NAME
				dataSet.setString("DELIV_WAREH_NAME", contractRecord.getField(
						"RCV_WAREH_NAME").getString());

				// RCV_WAREH_ID
				dataSet.setBigDecimal("RCV_WAREH_ID", contractRecord.getField(
						"DELIV_WAREH_ID").getNumber());
				// RCV_WAREH_NUM
				dataSet.setString("RCV_WAREH_NUM", contractRecord.getField(
						"DELIV_WAREH_NUM").getString());
				// RCV_WAREH_NAME
				dataSet.setString("RCV_WAREH_NAME", contractRecord.getField(
						"DELIV_WAREH_NAME").getString());

				// Cleared after each use so the record from the picker is matched to one edit
				// only; the next typed number goes back to the server.
				contractRecord = null;
			}
		}
	}

	private class ResultDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			// The filter is built once and kept; bxiEnabled is read only at this point, so a later
			// change to it does not reach the cached tree.
			if (conditionTree == null) {
				conditionTree = new ConditionTree();
				conditionTree.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode condition = new ConditionLeafNode(
						"EFFECTIVE", 22, "=");
				condition.setString("T");
				conditionTree.addChildLast(conditionTree.getRoot(), condition);

				condition = new ConditionLeafNode("SUSPENDED", 22, "=");
				condition.setString("F");
				conditionTree.addChildLast(conditionTree.getRoot(), condition);

				condition = new ConditionLeafNode("CANCELLED", 22, "=");
				condition.setString("F");
				conditionTree.addChildLast(conditionTree.getRoot(), condition);

				condition = new ConditionLeafNode("BXI_ENABLED", 22, "=");
				condition.setString(bxiEnabled ? "T" : "F");
				conditionTree.addChildLast(conditionTree.getRoot(), condition);
			}

			InternalContractFrame internalContractFrame = new InternalContractFrame();
			RecordSet resultRecordSet = null;
			if ((resultRecordSet = internalContractFrame.select(
					InternalReturnContractGenerateFrame.this, conditionTree,
					false)) != null) {
				contractRecord = resultRecordSet.getRecord(0);
				Variant ibcNum = new Variant(16);
				ibcNum.setString(contractRecord.getField("IBC_NUM").getString());
				return ibcNum;
			} else {
				return null;
			}
		}
	}

	private class ResultDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (suppressEvents || accumulating)
				return;

			// While a product or colour record is pending from a lookup, the product-code listener
			// is the one filling the class columns, so this listener stays out of the way.
			if (productRecord != null || colorRecord != null)
				return;

			// PROD_CLS_CODE
			String prodClsCodeStr = variant.getString();
			if (prodClsCodeStr.length() == 0) {

				// PROD_CLS_ID
				dataSet.setAssignedNull("PROD_CLS_ID");
				// PROD_NAME
				dataSet.setAssignedNull("PROD_NAME");
				// QTY_DIGIT
				dataSet.setAssignedNull("QTY_DIGIT");
				// SPEC_GRP_ID
				dataSet.setAssignedNull("SPEC_GRP_ID");
			} else {
				// A record already chosen in the class dialog is used as is; only a typed code
				// goes to the server, and the found code then replaces the typed text in the cell.
				if (productClassRecord == null) {
					VariantHolder product = new VariantHolder();
					TransientRecordSet[] returnData = new TransientRecordSet[2];
					returnData[0] = new TransientRecordSet();
					product.value = returnData;

					VariantHolder message = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCodeStr, true,
							InternalReturnContractGenerateFrame.this, product,
							message)) {
						throw new Exception((String) message.value);
					}

					productClassRecord = ((RecordSet[]) product.value)[0]
							.getRecord(0);

					variant.setString(productClassRecord.getField(
							"PROD_CLS_CODE").getString());
				}

				try {
					// A product out of production is refused only when the owner is its
					// manufacturer.
					if (BoolStr.getBoolean(productClassRecord.getField(
							"END_OF_PDN").getString())
							&& ownerId.compareTo(productClassRecord.getField(
									"MFR_ID").getNumber()) == 0) {
						throw new Exception(
								MessageFormat
										.format(
												resourceBundle
														.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
												Consumer
														.getDefaultConsumer()
														.getEnv("OWNER_CODE"),
												variant.toString()));
					}

					// PROD_CLS_ID
					dataSet.setBigDecimal("PROD_CLS_ID", productClassRecord
							.getField("PROD_CLS_ID").getNumber());
					fillProductDetail(null, prodClsCodeStr, null, true, dataSet);
					// PROD_NAME
					dataSet.setString("PROD_NAME", productClassRecord
							.getField("PROD_NAME").getString());
					// QTY_DIGIT
					dataSet.setBigDecimal("QTY_DIGIT", productClassRecord
							.getField("QTY_DIGIT").getNumber());
					// SPEC_GRP_ID
					dataSet.setString("SPEC_GRP_ID", productClassRecord
							.getField("SPEC_GRP_ID").getString());

					// A single colour or edition is copied to the row only when the class is not
					// multi-valued and the field is set; otherwise the row keeps what it has.
					BigDecimal colorId = (BoolStr.getBoolean(productClassRecord
							.getField("MULTI_COLOR").getString()) || productClassRecord
							.getField("COLOR_ID").isNull()) ? null
							: productClassRecord.getField("COLOR_ID")
									.getNumber();
					String edition = (BoolStr.getBoolean(productClassRecord
							.getField("MULTI_EDITION").getString()) || productClassRecord
							.getField("EDITION").isNull()) ? null
							: productClassRecord.getField("EDITION")
									.getString();
					
					if (colorId != null) {
						dataSet.setBigDecimal("COLOR_ID", colorId);
					}
					
					if (edition != null) {
						dataSet.setString("EDITION", edition);
					}

				} finally {
					// Cleared even when the end-of-production check throws, so a rejected class is
					// never reused for the next entry.
					productClassRecord = null;
				}
			}
		}
	}

	private class ResultDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet resultRecordSet = null;
			if ((resultRecordSet = ProductClassSelectDialog
					.select(InternalReturnContractGenerateFrame.this, null,
							false, false)) != null) {
				productClassRecord = resultRecordSet.getRecord(0);
				Variant prodClsCode = new Variant(16);
				prodClsCode.setString(productClassRecord.getField(
						"PROD_CLS_CODE").getString());
				return prodClsCode;
			} else {
				return null;
			}
		}
	}

	private class ResultDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (suppressEvents || accumulating)
				return;

			// PROD_CODE
			String prodCodeStr = variant.getString();
			// An empty code clears every column this listener fills.
			if (prodCodeStr.length() == 0) {
				// PROD_ID
				dataSet.setAssignedNull("PROD_ID");
				// PROD_CLS_ID
				dataSet.setAssignedNull("PROD_CLS_ID");
				// PROD_CLS_CODE
				dataSet.setAssignedNull("PROD_CLS_CODE");
				// PROD_NAME
				dataSet.setAssignedNull("PROD_NAME");
				// COLOR_ID
				dataSet.setAssignedNull("COLOR_ID");
				// QTY_DIGIT
				dataSet.setAssignedNull("QTY_DIGIT");
				// SPEC_GRP_ID
				dataSet.setAssignedNull("SPEC_GRP_ID");
				// SPEC_ID
				dataSet.setAssignedNull("SPEC_ID");
				// EDITION
				dataSet.setAssignedNull("EDITION");
			} else {
				if (productRecord == null) {
					VariantHolder product = new VariantHolder();
					product.value = new TransientRecordSet();

					// Deal with product by code
					VariantHolder message = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCodeStr, true,
							InternalReturnContractGenerateFrame.this, product,
							message)) {
						throw new Exception((String) message.value);
					}

					productRecord = ((RecordSet) product.value).getRecord(0);
					variant.setString(productRecord.getField("PROD_CODE")
							.getString());
				}

				try {
					if (BoolStr.getBoolean(productRecord.getField("END_OF_PDN")
							.getString())
							&& ownerId.compareTo(productRecord.getField(
									"MFR_ID").getNumber()) == 0) {
						throw new Exception(
								MessageFormat
										.format(
												resourceBundle
														.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
												Consumer
														.getDefaultConsumer()
														.getEnv("OWNER_CODE"),
												variant.toString()));
					}

					// PROD_ID
					dataSet.setBigDecimal("PROD_ID", productRecord.getField(
							"PROD_ID").getNumber());
					// PROD_CLS_ID
					dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
							"PROD_CLS_ID").getNumber());
					// PROD_CLS_CODE
					dataSet.setString("PROD_CLS_CODE", productRecord.getField(
							"PROD_CLS_CODE").getString());
					// PROD_NAME
					dataSet.setString("PROD_NAME", productRecord.getField(
							"PROD_NAME").getString());
					// COLOR_ID
					dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
							"COLOR_ID").getNumber());
					// QTY_DIGIT
					dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
							"QTY_DIGIT").getNumber());
					// SPEC_GRP_ID
					dataSet.setString("SPEC_GRP_ID", productRecord.getField(
							"SPEC_GRP_ID").getString());
					// SPEC_ID
					dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
							"SPEC_ID").getNumber());
					// EDITION
					dataSet.setString("EDITION", productRecord.getField(
							"EDITION").getString());

					if (dataSet == resultDataSet
							&& resultTable.getDataSet() == resultDataSet) {

						fillProductDetail(null, prodCodeStr, null, false, dataSet);
						
					}
				} finally {
					productRecord = null;
				}
			}
		}
	}

	private class ResultDataSetProdCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			// The product picker opens only on a new row or while quantities are being
			// accumulated; existing rows keep their product.
			if (!accumulating && !dataSet.isEditingNewRow()) {
				return null;
			}

			RecordSet resultRecordSet = null;
			if ((resultRecordSet = ProductSelectDialog.select(
					InternalReturnContractGenerateFrame.this, null, false,
					false)) != null) {
				productRecord = resultRecordSet.getRecord(0);
				Variant prodCode = new Variant(16);
				prodCode.setString(productRecord.getField("PROD_CODE")
						.getString());
				return prodCode;
			} else {
				return null;
			}
		}
	}

	private class ResultDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception, DataSetException {
			// Skipped while a row is being deleted or quantities are accumulated, so those writes
			// do not start another accumulation.
			if (suppressEvents || accumulating || deleting)
				return;

			// Nothing runs when the new value equals the current quantity, so a re-entered value
			// does not accumulate twice.
			if (variant.isNull()
					|| dataSet.getBigDecimal("QTY").compareTo(
							variant.getBigDecimal()) != 0) {
				// QTY
				if (variant.isNull()
						|| variant.toString().trim().length() == 0
						|| variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
					throw new Exception(MessageFormat
							.format(DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
									DataModel.getDefault().getCaption(
											"IRC_DTL.QTY"), BigDecimal.ZERO
											.toString()));
				}

				// Only the difference is passed on; new 5 against old 3 accumulates +2, and new 1
				// against old 3 accumulates -2.
				accumulateQuantity(dataSet, variant.getBigDecimal().subtract(
						dataSet.getBigDecimal("QTY")));
			}
		}
	}

	private class ResultDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (variant.getString().length() == 0) {
				// RCV_WAREH_NUM
				variant.setNull(1);

				// RCV_WAREH_ID
				dataSet.setAssignedNull("RCV_WAREH_ID");
				// RCV_WAREH_NAME
				dataSet.setAssignedNull("RCV_WAREH_NAME");
				// RCV_FSCL_UNIT_ID
				dataSet.setAssignedNull("RCV_FSCL_UNIT_ID");

				return;
			}

			// The receiving warehouse may not be the same as the delivering one; the entry is
			// trimmed before the comparison.
			if (variant.getString().trim().equals(
					dataSet.getString("DELIV_WAREH_NUM"))) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
						DataModel.getDefault()
								.getCaption("RCV_WAREH.RCV_WAREH_NUM"),
						DataModel.getDefault().getCaption(
								"DELIV_WAREH.DELIV_WAREH_NUM")));
			}

			// WAREHOUSE_NUM
			VariantHolder record = new VariantHolder();
			VariantHolder message = new VariantHolder();
			// A warehouse unit is only looked up again when the entered number differs from the
			// cached record's UNIT_NUM.
			if (receiverWarehRecord == null
					|| !receiverWarehRecord.getField("UNIT_NUM").getString()
							.equals(variant.getString())) {

				record.value = new TransientRecordSet();
				try {
					if (!SysUnitHelper.get(ownerId, variant
							.toString(), ownerUnitType, true,
							InternalReturnContractGenerateFrame.this, record,
							message)) {
						throw new Exception((String) message.value);
					}

					receiverWarehRecord = ((RecordSet) record.value)
							.getRecord(0);

					variant.setString(receiverWarehRecord.getField("UNIT_NUM")
							.getString());
				} catch (Exception e) {
					throw new DataAwareException(1004, e
									.getMessage(), column);
				}
			}

			// FSCL_UNIT
			Warehouse warehouse = (Warehouse) new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(Warehouse.class);
			// The holder is reused for the warehouse call, so it is given a fresh record set
			// first.
			record.value = new TransientRecordSet();
			if (!warehouse.get(receiverWarehRecord.getField("UNIT_ID")
					.getNumber(), record, message)) {
				throw new Exception((String) message.value);
			}

			Record warehouseRecord = ((RecordSet) record.value).getRecord(0);

			// RCV_FSCL_UNIT_ID is only written when the warehouse has a fiscal unit; otherwise the
			// previous value stays in the row.
			if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
				dataSet.setBigDecimal("RCV_FSCL_UNIT_ID", warehouseRecord
						.getField("FSCL_UNIT_ID").getNumber());
			}

			// RCV_WAREH_ID
			dataSet.setBigDecimal("RCV_WAREH_ID", receiverWarehRecord.getField(
					"UNIT_ID").getNumber());
			// RCV_WAREH_NAME
			dataSet.setString("RCV_WAREH_NAME", receiverWarehRecord.getField(
					"UNIT_NAME").getString());

			// Cleared after use, so the next entry is looked up again.
			receiverWarehRecord = null;
		}
	}

}
