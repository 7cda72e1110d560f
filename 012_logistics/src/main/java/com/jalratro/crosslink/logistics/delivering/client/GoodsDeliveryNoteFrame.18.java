package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleRequisition;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.delivering.intf.SpecialDeliveryOrder;
import com.jalratro.crosslink.logistics.document.intf.WarehouseCluster;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureReworkOrder;
import com.jalratro.crosslink.material.customersupply.intf.MaterialGiveBackNote;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialRequisition;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.JLabel;

/**
 * Detail frame for goods delivery notes whose header is filled from a chosen source document. The
 * listener below loads that document and keeps its header, lines and extra cost lines in the
 * fields that follow.
 */
@SuppressWarnings("serial")
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
	private JLabel infoLabel;
	private JdbTextField srcDocNumField;
	private JdbComboBox srcDocTypeComboBox;

	/**
	 * Logical warehouse record of the source document. It is set only when the warehouse cluster
	 * lookup succeeds.
	 */
	private Record lgcWarehRecord = null;
	/**
	 * Lines of the loaded source document, taken from slot 1 of the reply array. The empty-number
	 * branch sets this back to null.
	 */
	private RecordSet lineRecordSet = null;
	/**
	 * Extra cost lines from slot 3 of the reply. Only the PRC branch fills this.
	 */
	private RecordSet appCostLines = null;
	private Record sourceDocRecord = null;
	/**
	 * Only SLC, SLO, PRC, IBC, IBO and IRC assign this. Every other type leaves the value from the
	 * previous document in place.
	 */
	private boolean splEnabled = false;
	private String cachedKey = null;

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GoodsDeliveryNoteFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * Checks a new source document number before it is stored. It reverts the value, clears the
	 * source data, or loads the document, checks it and copies its fields into the header.
	 */
	private class MasterDataSetSrcDocNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet ds, Column c, Variant newValue)
				throws Exception {
			// When clearDetailIfChanged returns false, the old number is written back into
			// newValue. The edit then has no effect and the header and lines stay as they are.
			if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
					"STB.SRC_DOC_NUM"))) {
				newValue.setString(ds.getString("SRC_DOC_NUM"));
			} else if (newValue.toString().length() == 0) {
				ds.setAssignedNull("SRC_DOC_UNIT_ID");
				ds.setAssignedNull("SRC_DOC_UNIT_CODE");
				ds.setAssignedNull("SRC_DOC_UNIT_NAME");

				ds.setAssignedNull("RCV_UNIT_ID");
				ds.setAssignedNull("RCV_UNIT_CODE");
				ds.setAssignedNull("RCV_UNIT_NAME");

				ds.setAssignedNull("RCV_WAREH_ID");
				ds.setAssignedNull("RCV_WAREH_CODE");
				ds.setAssignedNull("RCV_WAREH_NAME");

				ds.setAssignedNull("DELIV_PSTD");
				ds.setAssignedNull("DELIV_PVN");
				ds.setAssignedNull("DELIV_CTY");
				ds.setAssignedNull("DELIV_DIST");
				ds.setAssignedNull("DELIV_ADDR");

				ds.setAssignedNull("RCVR_NAME");
				ds.setAssignedNull("RCVR_TEL_NUM");

				GoodsDeliveryNoteFrame.this.sourceDocRecord = null;
				GoodsDeliveryNoteFrame.this.lineRecordSet = null;
				GoodsDeliveryNoteFrame.this.appCostLines = null;
			} else {
				String srcDocType = ds.getString("SRC_DOC_TYPE");

				// The type chooses which remote service is called, so it must be set first. Focus
				// moves to the type combo box before the required-field error is raised.
				if (srcDocType.length() == 0) {
					srcDocTypeComboBox.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_FIELD_IS_REQUIRED"), DataModel
							.getDefault().getCaption("STB.SRC_DOC_TYPE")));
				}
				// Entering the number already stored triggers no remote call, so the cached
				// document state stays as it is.
				if (ds.getString("SRC_DOC_NUM").equals(newValue.toString())) {
					return;
				}

				String rcvUnitCodeFieldName = null;
				String rcvWarehCodeFieldName = null;

				String warehIdFieldName = null;
				String lgcWarehNum = null;
				BigDecimal warehId = null;
				BigDecimal phyWarehId = null;

				VariantHolder infoVHrd = new VariantHolder();
				// Every document service below receives the same pair: the note's UNIT_ID and the
				// typed document number.
				Object[] params = new Object[] { ds.getBigDecimal("UNIT_ID"),
						newValue.toString() };
				VariantHolder errorVHrd = new VariantHolder();

				// Any failure in this block, remote or validation, is rethrown as
				// DataAwareException 1004. It is tied to this column and the number field, so the
				// error is shown against the number the user typed.
				try {
					if (srcDocType.equals("SLC")) {
						rcvUnitCodeFieldName = "VENDEE_CODE";
						rcvWarehCodeFieldName = "VDE_WAREH_CODE";
						warehIdFieldName = "VDR_WAREH_ID";

						// The reply array's length differs by type, and each service fills its own
						// slots. Slot 0 holds the document header and slot 1 its lines. SLC, PRC,
						// IBC and TFN reserve four slots, while MRQ and MGB reserve only two.
						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null, null };
						if (!((SalesContract) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(SalesContract.class)).get(params,
								infoVHrd, errorVHrd)) {
							// A false return from the service carries the error text in errorVHrd,
							// which becomes the message.
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						// Delivery mode CMSL is accepted only for a source document whose IS_CMS
						// is not F.
						if ((ds.getString("DELIV_MODE").equals("CMSL"))
								&& (sourceDocRecord.getField("IS_CMS")
										.getString().equals("F"))) {
							throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"),
									DataModel.getDefault().getCaption(
											"STB.SRC_DOC_NUM"), sourceDocRecord
											.getField("STB.SRC_DOC_NUM")
											.getString()));
						}
						// The document must have progress CK and must not be cancelled. For SLC
						// and IBC it must also not be flagged IMPL_BY_INS.
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")
								|| sourceDocRecord.getField("IMPL_BY_INS")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("SLC"), newValue
									.toString()));
						}
						splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
					} else if (srcDocType.equals("SLO")) {
						rcvUnitCodeFieldName = "VENDEE_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null };
						if (!((SalesOrder) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(SalesOrder.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if ((ds.getString("DELIV_MODE").equals("CMSL"))
								&& (sourceDocRecord.getField("IS_CMS")
										.getString().equals("F"))) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("STB.SRC_DOC_NUM"),
									sourceDocRecord
											.getField("STB.SRC_DOC_NUM")
											.getString()));
						}
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("SLO"), newValue
									.toString()));
						}
						splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
					} else if (srcDocType.equals("PRC")) {
						rcvUnitCodeFieldName = "VENDER_CODE";
						rcvWarehCodeFieldName = "VDR_WAREH_CODE";
						// PRC reverses the roles: the receiver code comes from the vender and the
						// warehouse id from the vendee side.
						warehIdFieldName = "VDE_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null, null };
						if (!((PurchaseReturnContract) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(PurchaseReturnContract.class)).get(
								params, infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						// Only the purchase return contract reply uses slot 3, which holds the
						// extra cost lines.
						appCostLines = ((RecordSet[]) infoVHrd.value)[3];

						// For PRC the mode that requires IS_CMS is CDPR, not CMSL.
						if ((ds.getString("DELIV_MODE").equals("CDPR"))
								&& (sourceDocRecord.getField("IS_CMS")
										.getString().equals("F"))) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("STB.SRC_DOC_NUM"),
									sourceDocRecord
											.getField("STB.SRC_DOC_NUM")
											.getString()));
						}
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("PRC"), newValue
									.toString()));
						}
						splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
					} else if (srcDocType.equals("CPR")) {
						rcvUnitCodeFieldName = "VENDEE_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null };
						if (!((VenderComplimentaryNote) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(VenderComplimentaryNote.class)).get(
								params, infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("CPR"), newValue
									.toString()));
						}
					} else if (srcDocType.equals("IBC")) {
						rcvUnitCodeFieldName = "UNIT_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null, null };
						if (!((InternalContract) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(InternalContract.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}

						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")
								|| sourceDocRecord.getField("IMPL_BY_INS")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("IBC"), newValue
									.toString()));
						}
						splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
					} else if (srcDocType.equals("IBO")) {
						rcvUnitCodeFieldName = "UNIT_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null };
						if (!((InternalOrder) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(InternalOrder.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("IBO"), newValue
									.toString()));
						}
						splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
					} else if (srcDocType.equals("IRC")) {
						rcvUnitCodeFieldName = "UNIT_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null };
						if (!((InternalReturnContract) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(InternalReturnContract.class)).get(
								params, infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("IRC"), newValue
									.toString()));
						}
						splEnabled = BoolStr.getBoolean(sourceDocRecord.getField("SPL_ENABLED").toString());
					} else if (srcDocType.equals("TFN")) {
						rcvUnitCodeFieldName = "UNIT_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null, null };
						if (!((TransferNote) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(TransferNote.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("TFN"), newValue
									.toString()));
						}
					} else if (srcDocType.equals("ARQ")) {
						// For ARQ and MRO no receiving unit or warehouse code is copied, because
						// both field names are null.
						warehIdFieldName = "DELIV_WAREH_ID";
						rcvUnitCodeFieldName = null;
						rcvWarehCodeFieldName = null;

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null };
						if (!((ArticleRequisition) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(ArticleRequisition.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("ARQ"), newValue
									.toString()));
						}
					} else if (srcDocType.equals("ALO")) {
						rcvUnitCodeFieldName = "UNIT_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null };
						if (!((ArticleLendingOrder) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(ArticleLendingOrder.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("ALO"), newValue
									.toString()));
						}
					} else if (srcDocType.equals("MRO")) {
						rcvUnitCodeFieldName = null;
						rcvWarehCodeFieldName = null;
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null };
						if (!((ManufactureReworkOrder) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(ManufactureReworkOrder.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("MRO"), newValue
									.toString()));
						}
					} else if (srcDocType.equals("MRQ")) {
						rcvUnitCodeFieldName = "RCV_UNIT_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet() };
						if (!((MaterialRequisition) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(MaterialRequisition.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("MRQ"), newValue
									.toString()));
						}
					} else if (srcDocType.equals("MGB")) {
						rcvUnitCodeFieldName = "RCV_UNIT_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet() };
						if (!((MaterialGiveBackNote) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(MaterialGiveBackNote.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("MGB"), newValue
									.toString()));
						}
					} else if (srcDocType.equals("SDO")) {
						rcvUnitCodeFieldName = "RCV_UNIT_CODE";
						rcvWarehCodeFieldName = "RCV_WAREH_CODE";
						warehIdFieldName = "DELIV_WAREH_ID";

						infoVHrd.value = new TransientRecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet(), null };

						if (!((SpecialDeliveryOrder) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(SpecialDeliveryOrder.class)).get(params,
								infoVHrd, errorVHrd)) {
							throw new RemoteException((String) errorVHrd.value);
						}
						sourceDocRecord = ((RecordSet[]) infoVHrd.value)[0]
								.getRecord(0);
						// A special delivery order must also have the same delivery mode as this
						// note.
						if (!sourceDocRecord.getField("PROGRESS").toString()
								.equals("CK")
								|| sourceDocRecord.getField("CANCELLED")
										.toString().equals("T")
								|| !sourceDocRecord.getField("DELIV_MODE").toString().equals(ds.getString("DELIV_MODE"))) {
							throw new Exception(MessageFormat.format(DataModel
									.getDefault().getSentence(
											"MSG_DOC_IS_NOT_VALID"), DataModel
									.getDefault().getCaption("SDO"), newValue
									.toString()));
						}
					}
					// This runs after whichever branch matched, so the line set always comes from
					// slot 1 of the reply just fetched.
					lineRecordSet = ((RecordSet[]) infoVHrd.value)[1];
				} catch (Exception e) {
					throw new DataAwareException(1004, e.getMessage(), c,
							srcDocNumField);
				}

				if (warehIdFieldName != null
						&& sourceDocRecord.getField(warehIdFieldName)
								.isNull()) {
					warehId = null;
				} else {
					warehId = sourceDocRecord.getField(warehIdFieldName)
							.getNumber();
				}
				// By default the physical warehouse is the document's own warehouse id. It is
				// replaced only when the cluster lookup below succeeds.
				phyWarehId = warehId;

				// Resolve the physical warehouse and the logical warehouse number of the source document.
				if (warehId != null) {
					VariantHolder warehInfoVHrd = new VariantHolder();
					warehInfoVHrd.value = new TransientRecordSet[] { new TransientRecordSet(), null };

					// A false return here is not treated as an error. The physical id then stays
					// equal to the logical id, and LGC_WAREH_NUM is cleared further down.
					if (((WarehouseCluster) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(WarehouseCluster.class)).getByLogicalWarehouse(
							new Object[] { ds.getBigDecimal("UNIT_ID"),
									warehId }, warehInfoVHrd, errorVHrd)) {
						phyWarehId = ((TransientRecordSet[]) warehInfoVHrd.value)[0]
								.getRecord(0).getField("PHY_WAREH_ID").getNumber();

						SysOwnerUnit sou = (SysOwnerUnit) new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(SysOwnerUnit.class);
						VariantHolder vHrd = new VariantHolder();
						vHrd.value = new TransientRecordSet();
						// The owner unit of type WH for the logical warehouse supplies UNIT_NUM,
						// which is stored as LGC_WAREH_NUM.
						if (!sou.get(ds.getBigDecimal("UNIT_ID"), warehId,
								"WH", vHrd, errorVHrd)) {
							throw new Exception((String) errorVHrd.value);
						}
						GoodsDeliveryNoteFrame.this.lgcWarehRecord = ((RecordSet) vHrd.value)
								.getRecord(0);
						lgcWarehNum = GoodsDeliveryNoteFrame.this.lgcWarehRecord
								.getField("UNIT_NUM").getString();
					}
				}

				// The source document's physical warehouse must equal the note's WAREH_ID. For
				// example, a document in warehouse 12 is rejected on a note for warehouse 15. No
				// check is made when the document has no warehouse.
				if (phyWarehId != null && ds.getBigDecimal("WAREH_ID").compareTo(phyWarehId) != 0) {
					throw new DataAwareException(
							1004,
							resourceBundle
									.getString("MSG_SRC_DOC_DOES_NOT_BELONG_TO_CURRENT_WAREH"),
							c, srcDocNumField);
				}

				if (lgcWarehNum != null) {
					ds.setString("LGC_WAREH_NUM", lgcWarehNum);
				} else {
					ds.setAssignedNull("LGC_WAREH_NUM");
				}

				// The header fields are written only after all checks pass, so a rejected number
				// leaves them unchanged.
				ds.setBigDecimal("SRC_DOC_UNIT_ID", sourceDocRecord
						.getField("UNIT_ID").getNumber());
				ds.setString("SRC_DOC_UNIT_CODE", sourceDocRecord.getField(
						"UNIT_CODE").getString());
				ds.setString("SRC_DOC_UNIT_NAME", sourceDocRecord.getField(
						"UNIT_NAME").getString());

				// The receiving unit code is copied only when this type names a field and the
				// document has it. Otherwise the current RCV_UNIT_CODE is kept.
				if (rcvUnitCodeFieldName != null
						&& sourceDocRecord.getField(rcvUnitCodeFieldName) != null) {
					ds.setString("RCV_UNIT_CODE", sourceDocRecord.getField(
							rcvUnitCodeFieldName).getString());
				}
				if (rcvWarehCodeFieldName != null
						&& sourceDocRecord.getField(rcvWarehCodeFieldName) != null) {
					ds.setString("RCV_WAREH_CODE", sourceDocRecord.getField(
							rcvWarehCodeFieldName).getString());
				}

				// Each delivery field is copied only if the source record's format defines it. A
				// field the document lacks keeps its current value on the note.
				for (String fn : new String[] { "DELIV_MTHD", "DELIV_PSTD",
						"DELIV_PVN", "DELIV_CTY", "DELIV_DIST",
						"DELIV_ADDR", "RCVR_NAME", "RCVR_TEL_NUM" }) {
					if (sourceDocRecord.getFormat().getField(fn) != null) {
						ds.setString(fn, sourceDocRecord.getField(fn)
								.getString());
					}
				}
			}
		}
	}

}
