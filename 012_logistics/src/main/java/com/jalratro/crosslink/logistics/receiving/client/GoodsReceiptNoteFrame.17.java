package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleReturnNote;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.document.intf.WarehouseCluster;
import com.jalratro.crosslink.logistics.receiving.intf.SpecialReceiptOrder;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.material.customersupply.intf.MaterialArrivalNote;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialReturnNote;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.crosslink.purchase.order.intf.VendeeComplimentaryNote;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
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
import javax.swing.JCheckBox;

/**
 * Desktop frame for a goods receipt note. When the source document number changes, this frame
 * loads that document, checks that it can still be received against, and copies its unit and
 * warehouse data into the master row.
 */
public class GoodsReceiptNoteFrame extends MasterDetailFrame {
	
	private JdbTextField srcDocNumField;
	private JdbComboBox srcDocTypeCombo;
	private JdbButton actionButton;
	private JCheckBox checkBox;
	
	/**
	 * Holds the system owner unit record of the source document's logical warehouse. It is set
	 * only when the warehouse cluster lookup succeeds.
	 */
	private Record lgcWarehRecord = null;
	/**
	 * Detail rows of the last accepted source document, taken from slot 1 of the fetched record
	 * sets. It is null when the number is cleared.
	 */
	private RecordSet detailRecordSet = null;
	/**
	 * Slot 3 of a PUC or PUO fetch. No other source type assigns it, so after a switch it can
	 * still hold the value from an earlier fetch.
	 */
	private RecordSet appCostRecords = null;
	/**
	 * Header record of the last fetched source document. It is replaced on every fetch, including
	 * fetches that later fail validation.
	 */
	private Record pendingRecord = null;
	/**
	 * Taken from SPL_ENABLED only for PUC, PUO, SRC, IBC, IBO and IRC. Other source types leave
	 * the previous value in place.
	 */
	private boolean splEnabled = false;
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
	        GoodsReceiptNoteFrame.class.getPackage()
	        .getName()+".Res");

    /**
     * Validates a new SRC_DOC_NUM before it is stored. To reject an edit, it either throws or
     * writes the old value back into newValue.
     */
    private class MasterDataSetSrcDocNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
        	// Changing the number may discard existing detail lines. If the user declines, the old
        	// value is put back so that nothing changes.
        	if (!confirmClearDetails(DataModel.getDefault().getCaption("STB.SRC_DOC_NUM"))) {
        		newValue.setString(dataSet.getString("SRC_DOC_NUM"));
        	} else if (newValue.toString().length() == 0) {
        		dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
        		dataSet.setAssignedNull("SRC_DOC_UNIT_CODE");
                dataSet.setAssignedNull("SRC_DOC_UNIT_NAME");
        		pendingRecord = null;
        		detailRecordSet = null;
    			appCostRecords = null;
        	} else {
                String srcDocType = dataSet.getString("SRC_DOC_TYPE");
                // The source type picks which remote interface to query. Without it the number
                // cannot be resolved, so focus moves to the type combo.
                if (srcDocType.length() == 0) {
                	srcDocTypeCombo.requestFocusInWindow();
                    throw new Exception(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption("STB.SRC_DOC_TYPE")));
        		} else if (!dataSet.getString("SRC_DOC_NUM").equals(newValue.toString())) {
                    String warehField = null;
                    VariantHolder v = new VariantHolder();
                    // Every source interface is keyed by the receiving unit plus the document
                    // number.
                    Object[] keys = { dataSet.getBigDecimal("UNIT_ID"), newValue.toString() };
                    VariantHolder e = new VariantHolder();
                    try {
	        			// 买货合同
	        			if (srcDocType.equals("PUC")) {
	        				// The server fills the record sets passed in v. Slot 0 is the header,
	        				// slot 1 the details and slot 3 the applied costs. Slot 2 is left null
	        				// here.
	        				TransientRecordSet[] trs = new TransientRecordSet[4];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				trs[3] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((PurchaseContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(PurchaseContract.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	        				// CDPU receive mode accepts only consignment contracts, that is, where
	        				// IS_CMS is not F.
	        				if (dataSet.getString("RCV_MODE").equals("CDPU") && pendingRecord.getField("IS_CMS").getString().equals("F")) {
		                		throw new Exception(MessageFormat.format(DataModel.getDefault()
	                                    .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
	                                    .getCaption("STB.SRC_DOC_NUM"), pendingRecord.getField("STB.SRC_DOC_NUM").getString()));
	        				}
	        				appCostRecords = ((RecordSet[]) v.value)[3];
	        				// A document passes only when it is in progress CK with VDR_INVD F, or
	        				// in progress DD with VDR_INVD T. Any other mix fails, as do cancelled
	        				// documents and documents carried out by instalments (IMPL_BY_INS).
	        				if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("VDR_INVD").getString().equals("F")) ||
	        						!(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("VDR_INVD").getString().equals("T")) ||
				                    pendingRecord.getField("CANCELLED").getString().equals("T") || pendingRecord.getField("IMPL_BY_INS").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("PUC"), newValue.toString()));
				            }
	        				// Only these source types drive splEnabled, which is read as a T/F
	        				// flag by BoolStr.
	        				splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
	        				// For a purchase contract the receiving side is the vendee, so its
	        				// warehouse is VDE_WAREH_ID. Other types use RCV_WAREH_ID.
	        				warehField = "VDE_WAREH_ID";
	        			} /* 买货订单 */ else if (srcDocType.equals("PUO")) {
	        				TransientRecordSet[] trs = new TransientRecordSet[4];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				trs[3] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((PurchaseOrder) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(PurchaseOrder.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	        				if (dataSet.getString("RCV_MODE").equals("CDPU") && pendingRecord.getField("IS_CMS").getString().equals("F")) {
		                		throw new Exception(MessageFormat.format(DataModel.getDefault()
	                                    .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
	                                    .getCaption("STB.SRC_DOC_NUM"), pendingRecord.getField("STB.SRC_DOC_NUM").getString()));
	        				}
	        				appCostRecords = ((RecordSet[]) v.value)[3];
	        				// Same progress and invoice pairing as PUC, but a purchase order has
	        				// no IMPL_BY_INS check.
	        				if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("VDR_INVD").getString().equals("F")) ||
	        						!(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("VDR_INVD").getString().equals("T")) ||
				                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("PUO"), newValue.toString()));
				            }
	        				splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
	        				warehField = "RCV_WAREH_ID";
	        			} /* 销退合同 */ else if (srcDocType.equals("SRC")) {
	        				TransientRecordSet[] trs = new TransientRecordSet[4];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((SalesReturnContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(SalesReturnContract.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		// In CMSR mode, sales return contracts must be consignment contracts.
	                		if (dataSet.getString("RCV_MODE").equals("CMSR") && pendingRecord.getField("IS_CMS").getString().equals("F")) {
		                		throw new Exception(MessageFormat.format(DataModel.getDefault()
	                                    .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
	                                    .getCaption("STB.SRC_DOC_NUM"), pendingRecord.getField("STB.SRC_DOC_NUM").getString()));
	        				}
	        				// A sales return is paired on VDE_INVD rather than VDR_INVD. The
	        				// allowed pairs are the same: CK with F, or DD with T.
	        				if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("VDE_INVD").getString().equals("F")) ||
	        						!(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("VDE_INVD").getString().equals("T")) ||
				                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("SRC"), newValue.getString()));
				            }
	        				splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
	        				// The goods return to the vendor side of the sales contract, so the
	        				// check uses VDR_WAREH_ID.
	        				warehField = "VDR_WAREH_ID";
	        			} /* 赠品单 */ else if (srcDocType.equals("CPE")) {
	        				TransientRecordSet[] trs = new TransientRecordSet[3];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((VendeeComplimentaryNote) new RMIProxy(Consumer.getDefaultConsumer().getSession())
	        						.newStub(VendeeComplimentaryNote.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                	    if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("VDR_INVD").getString().equals("F")) ||
	                	    		!(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("VDR_INVD").getString().equals("T")) ||
	                	    		pendingRecord.getField("CANCELLED").getString().equals("T")) {
	                	    	throw new Exception(MessageFormat.format(DataModel.getDefault()
	                	    			.getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
	                	    			.getCaption("CPE"), newValue.toString()));
	                	    }
	                	    warehField = "RCV_WAREH_ID";
	            		} /* 内部合同 */ else if (srcDocType.equals("IBC")) {
	            			TransientRecordSet[] trs = new TransientRecordSet[4];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((InternalContract) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(InternalContract.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		// Internal documents, transfers and loans are accepted only in
	                		// progress DD and not cancelled.
	                		if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
	                				pendingRecord.getField("CANCELLED").getString().equals("T") ||
				                    pendingRecord.getField("IMPL_BY_INS").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("IBC"), newValue.getString()));
				            }
	                		splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
	            			warehField = "RCV_WAREH_ID";
	            		} /* 内部订货单 */ else if (srcDocType.equals("IBO")) {
	        				TransientRecordSet[] trs = new TransientRecordSet[3];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((InternalOrder) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(InternalOrder.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
	                				pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("IBO"), newValue.toString()));
				            }
	                		splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
	                		warehField = "RCV_WAREH_ID";
	        			} /* 内部退货合同 */ else if (srcDocType.equals("IRC")) {
	                		TransientRecordSet[] trs = new TransientRecordSet[3];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((InternalReturnContract) new RMIProxy(Consumer.getDefaultConsumer().getSession())
	        						.newStub(InternalReturnContract.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
	                				pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("IRC"), newValue.toString()));
				            }
	                		splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
	                		warehField = "RCV_WAREH_ID";
	            		} /* 转仓调拨通知单 */ else if (srcDocType.equals("TFN")) {
	        				TransientRecordSet[] trs = new TransientRecordSet[4];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((TransferNote) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(TransferNote.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
	                				pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("TFN"), newValue.toString()));
				            }
	                		warehField = "RCV_WAREH_ID";
	                	} /* 借出单 */ else if (srcDocType.equals("ALO")) {
	                		TransientRecordSet[] trs = new TransientRecordSet[3];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((ArticleLendingOrder) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(ArticleLendingOrder.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
	                				pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("ALO"), newValue.toString()));
				            }
	                		warehField = "RCV_WAREH_ID";
	            		} /* 物品归还通知单 */ else if (srcDocType.equals("ARN")) {
	            			TransientRecordSet[] trs = new TransientRecordSet[3];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((ArticleReturnNote) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(ArticleReturnNote.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		// Return notes, material arrival and return notes, manufacture orders
	                		// and special receipts require progress CK.
	                		if (!pendingRecord.getField("PROGRESS").getString().equals("CK") ||
	                				pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("ARN"), newValue.toString()));
				            }
	            			warehField = "RCV_WAREH_ID";
	            		} /* 客供料物料到货通知单 */ else if (srcDocType.equals("MAV")) {
	            			TransientRecordSet[] trs = new TransientRecordSet[2];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((MaterialArrivalNote) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(MaterialArrivalNote.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		// Material notes pair the progress with DELIV_UNIT_INVD instead of the
	                		// vendor invoice flag.
	                		if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("DELIV_UNIT_INVD").getString().equals("F")) ||
	                				!(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("DELIV_UNIT_INVD").getString().equals("T")) ||
				                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("MAV"), newValue.toString()));
				            }
	            			warehField = "RCV_WAREH_ID";
	            		} /* 自供料物料退还通知单 */ else if (srcDocType.equals("MRN")) {
	            			TransientRecordSet[] trs = new TransientRecordSet[2];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((MaterialReturnNote) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(MaterialReturnNote.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("DELIV_UNIT_INVD").getString().equals("F")) ||
	                				!(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("DELIV_UNIT_INVD").getString().equals("T")) ||
				                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("MRN"), newValue.toString()));
				            }
	            			warehField = "RCV_WAREH_ID";
	            		} /* 生产单 */ else if (srcDocType.equals("MFO")) {
	            			TransientRecordSet[] trs = new TransientRecordSet[2];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((ManufactureOrder) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(ManufactureOrder.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		if (!pendingRecord.getField("PROGRESS").getString().equals("CK") ||
	                				pendingRecord.getField("CANCELLED").getString().equals("T")) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("MFO"), newValue.toString()));
				            }
	            			warehField = "RCV_WAREH_ID";
	                	} /* 特殊收货单 */ else if (srcDocType.equals("SRO")){
	            			TransientRecordSet[] trs = new TransientRecordSet[3];
							trs[0] = new TransientRecordSet();
	        				trs[1] = new TransientRecordSet();
	        				v.value = trs;
	        				if (!((SpecialReceiptOrder) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	        						newStub(SpecialReceiptOrder.class)).get(keys, v, e)) {
	                            throw new RemoteException((String) e.value);
	        				}
	                		pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
	                		// A special receipt must also have the same receive mode as the note
	                		// being entered.
	                		if (!pendingRecord.getField("PROGRESS").getString().equals("CK") ||
	                				pendingRecord.getField("CANCELLED").getString().equals("T") ||
	                				!pendingRecord.getField("RCV_MODE").getString().equals(dataSet.getString("RCV_MODE"))) {
				                throw new Exception(MessageFormat.format(DataModel.getDefault()
				                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
				                        .getCaption("SRO"), newValue.toString()));
				            }
	            			warehField = "RCV_WAREH_ID";
	            		}
		            	// This is reached for every type, even one not matched above, in which
		            	// case v.value is still null and this line fails. The catch turns the
		            	// failure into a field error.
		            	detailRecordSet = ((RecordSet[]) v.value) [1];
                    } catch (Exception ex) {
                        // Every lookup or validation failure is reported against the number field,
                        // so the edit is refused with the message from the cause.
                        throw new DataAwareException(1004, ex
                                .getMessage(), column, srcDocNumField);
                    }
                    // The source document's own warehouse, which may be a logical warehouse. Null
                    // means no warehouse check applies.
                    BigDecimal recordWarehId = warehField != null && pendingRecord.getField(warehField).isNull() ? null : pendingRecord.getField(warehField).getNumber();
	                // The logical id is kept because recordWarehId may be replaced below by the id
	                // of its physical warehouse.
	                BigDecimal logicalWarehId = recordWarehId;
	                String logicalWarehNum = null;
	                if (recordWarehId != null) {
		                VariantHolder withv = new VariantHolder();
	                    TransientRecordSet[] trs = new TransientRecordSet[2];
						trs[0] = new TransientRecordSet();
	                    withv.value = trs;
						// If the id belongs to a warehouse cluster, the comparison uses the
						// physical warehouse, and the logical warehouse number is looked up for
						// display. If getByLogicalWarehouse returns false, the id is compared as
						// it stands.
						if (((WarehouseCluster) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	                			newStub(WarehouseCluster.class)).getByLogicalWarehouse(new Object[] {
	                			dataSet.getBigDecimal("UNIT_ID"), recordWarehId }, withv, e)) {
	                    	// the physical warehouse that holds the source document's logical warehouse
	                    	recordWarehId = ((TransientRecordSet[]) withv.value) [0].getRecord(0).getField("PHY_WAREH_ID").getNumber();
	                    	SysOwnerUnit sysOwnerUnit = (SysOwnerUnit) new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(SysOwnerUnit.class);
					        VariantHolder out = new VariantHolder();
					        out.value = new TransientRecordSet();
					        // The logical warehouse is fetched as an owner unit of type WH under
					        // the current unit. If that lookup fails, the server message is thrown
					        // as is, not wrapped in DataAwareException.
					        if (sysOwnerUnit.get(dataSet.getBigDecimal("UNIT_ID"), logicalWarehId, "WH", out, e)) {
				            	lgcWarehRecord = ((RecordSet) out.value).getRecord(0);
				            	logicalWarehNum = lgcWarehRecord.getField("UNIT_NUM").getString();
					        } else {
				                throw new Exception((String) e.value);
					        }
	                    }
	                }
	                // The note's WAREH_ID must equal the resolved warehouse. For example, a
	                // logical warehouse 12 held by physical warehouse 3 passes only when WAREH_ID
	                // is 3.
	                if (recordWarehId != null && dataSet.getBigDecimal("WAREH_ID").compareTo(recordWarehId) != 0) {
	                	throw new DataAwareException(1004,
	                			resourceBundle.getString("MSG_SRC_DOC_DOES_NOT_BELONG_TO_CURRENT_WAREH"), column,
	                			srcDocNumField);
	                }
	                // LGC_WAREH_NUM is set only when the source warehouse resolved through a
	                // cluster. Otherwise it is cleared, so no stale value from an earlier source
	                // document remains.
	                if (logicalWarehNum != null) {
	                	dataSet.setString("LGC_WAREH_NUM", logicalWarehNum);
	                } else {
	                	dataSet.setAssignedNull("LGC_WAREH_NUM");
	                }
	                // The unit fields are copied last, so a rejected document leaves them
	                // untouched, although the cached records have already been replaced.
	                dataSet.setBigDecimal("SRC_DOC_UNIT_ID", pendingRecord.getField("UNIT_ID").getNumber());
	                dataSet.setString("SRC_DOC_UNIT_CODE", pendingRecord.getField("UNIT_CODE").getString());
	                dataSet.setString("SRC_DOC_UNIT_NAME", pendingRecord.getField("UNIT_NAME").getString());
        		}
            }
        }
    }

}
