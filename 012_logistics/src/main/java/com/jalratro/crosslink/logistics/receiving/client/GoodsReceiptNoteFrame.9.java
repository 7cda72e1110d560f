package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleReturnNote;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.receiving.intf.SpecialReceiptOrder;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.material.customersupply.intf.MaterialArrivalNote;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialReturnNote;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.crosslink.purchase.order.intf.VendeeComplimentaryNote;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * 商品收货单
 */

public class GoodsReceiptNoteFrame extends MasterDetailFrame {
	private RecordSet detailRecordSet = null;
	private RecordSet appCostRecords = null;
	private Record pendingRecord = null;
	private boolean splEnabled = false;
	private boolean delivSite = false;
	private PriceValue priceValue = new PriceValue();
	private PriceValue marketPrice = null;
	private BigDecimal defaultTaxRate = null;
	private String retailPriceUnit;
	private String bxiStockLimit;
	private GrnControl grnControl = new GrnControl();

	// Fills the prices of a detail row, either from the source document's
	// details or from the price lists, then the market and appraised prices.
	private void applyPricing(
			DataSet ds,
			boolean referenceInsert,
			String prodCode
		) throws
			com.jalratro.econnect.session.RemoteException,
			Exception {
		String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
		String srcDocNum = masterDataSet.getString("SRC_DOC_NUM");
		BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
		VariantHolder holder = new VariantHolder();
		// The holder starts with an empty PriceValue. Each successful lookup replaces
		// holder.value, and priceValue keeps that object, so one holder is shared by all lookups
		// in this call.
		holder.value = new PriceValue();
		VariantHolder errorMessage = new VariantHolder();

		// A note with no real source document takes its prices from the price lists. This covers a
		// missing type, type "GRN", an empty number or the number "*". Every other note copies
		// them from the source document's details.
		if (srcDocType == null ||
				srcDocType.equals("GRN") ||
				srcDocNum.length() <= 0 ||
				srcDocNum.equals("*")) {
			// A row with no product class, or with the global id as its class, is left untouched.
			// This early return also skips the market and appraised prices below.
			if (ds.isNull("PROD_CLS_ID") ||
					ds.getBigDecimal("PROD_CLS_ID").compareTo(
							com.jalratro.crosslink.types.Global.GLOBAL_ID
							) == 0) {
				return;
			}

			// priceValue holds the last lookup result, so consecutive rows of the same product
			// class reuse it without another remote call.
			if (priceValue.prodClsId == null ||
					!priceValue.prodClsId.equals(
						ds.getBigDecimal("PROD_CLS_ID"))) {
				// The receiving mode picks the price list. "DISR" uses sales prices, "DIPU" uses
				// purchase prices, and any other mode uses the retail "PB" list for the global
				// region.
				if (masterDataSet.getString("RCV_MODE").equals("DISR")) {
					SalesPrice obj = (SalesPrice)
							new com.jalratro.econnect.rmi.RMIProxy(
								com.jalratro.econnect.client.Consumer
									.getDefaultConsumer().getSession()
							)
							.newStub(SalesPrice.class);
					// Sales and purchase lookups in this branch always use party "SP" and no price
					// type. The region is the delivering unit, or the global region when there is
					// none.
					String party = "SP";
					BigDecimal regionId;

					if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
						regionId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
					} else {
						regionId = Global.GLOBAL_ID;
					}

					if (!obj.get(
								masterDataSet.getBigDecimal("UNIT_ID"),
								regionId,
								party,
								null,
								ds.getBigDecimal("PROD_CLS_ID"),
								holder,
								errorMessage
							)) {
						// With fixed unit prices a failed lookup stops the row. Without them the
						// row can be priced by hand.
						if (grnControl.fixedUnitPrice) {
							throw new Exception((String) errorMessage.value);
						}
					} else {
						priceValue = (PriceValue) holder.value;
					}
				} else if (masterDataSet.getString("RCV_MODE")
						.equals("DIPU")) {
					PurchasePrice obj = (PurchasePrice)
							new com.jalratro.econnect.rmi.RMIProxy(
								com.jalratro.econnect.client.Consumer
									.getDefaultConsumer().getSession()
							)
							.newStub(PurchasePrice.class);
					String party = "SP";
					BigDecimal regionId;

					if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
						regionId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
					} else {
						regionId = Global.GLOBAL_ID;
					}

					if (!obj.get(
								masterDataSet.getBigDecimal("UNIT_ID"),
								regionId,
								party,
								null,
								ds.getBigDecimal("PROD_CLS_ID"),
								holder,
								errorMessage
							)) {
						if (grnControl.fixedUnitPrice) {
							throw new Exception((String) errorMessage.value);
						} else {
							// This fallback gives a price of zero with no discount: a unit price
							// of 0, a discount rate of 1 and a final price of 0. The tax rate is
							// the default one. prodClsId is set so the next row of this class does
							// not repeat the failed lookup.
							priceValue.prodClsId = prodClsId;
							priceValue.pricingPolicy = "D";
							priceValue.unitPrice = BigDecimal.ZERO;
							priceValue.discountRate = BigDecimal.ONE;
							priceValue.finalPrice = BigDecimal.ZERO;
							priceValue.specialOffer = false;
							priceValue.taxRate = defaultTaxRate;
						}
					} else {
						priceValue = (PriceValue) holder.value;
					}
				} else {
					RetailPrice obj = (RetailPrice)
							new com.jalratro.econnect.rmi.RMIProxy(
								com.jalratro.econnect.client.Consumer
									.getDefaultConsumer().getSession()
							)
							.newStub(RetailPrice.class);

					if (!obj.get(
								masterDataSet.getBigDecimal("UNIT_ID"),
								Global.GLOBAL_ID,
								"PB",
								ds.getBigDecimal("PROD_CLS_ID"),
								holder,
								errorMessage
							)) {
						if (grnControl.fixedUnitPrice) {
							throw new Exception((String) errorMessage.value);
						} else {
							priceValue.prodClsId = prodClsId;
							priceValue.pricingPolicy = "D";
							priceValue.unitPrice = BigDecimal.ZERO;
							priceValue.discountRate = BigDecimal.ONE;
							priceValue.finalPrice = BigDecimal.ZERO;
							priceValue.specialOffer = false;
							priceValue.taxRate = defaultTaxRate;
						}
					} else {
						priceValue = (PriceValue) holder.value;
					}
				}
			}

			// These values come from the lookup or the fallback, or from the cached priceValue
			// when the class has not changed.
			ds.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
			ds.setBigDecimal("DISC_RATE", priceValue.discountRate);
			ds.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
			ds.setBigDecimal("TAX_RATE", priceValue.taxRate);
		} else {
			// The source document is fetched only once. Its details, header record, appraisal
			// costs, splEnabled and delivSite are then reused for every later row. They are
			// refreshed only after detailRecordSet is cleared or left empty.
			if (detailRecordSet == null || detailRecordSet.recordCount() <= 0) {
				VariantHolder detailRs = new VariantHolder();
				Object[] objArray = {
						masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID"),
						srcDocNum
					};
	
				if (srcDocType.equals("PUC")) {
					// Each slot in this array asks the stub for one result set. Slot 0 holds the
					// header, slot 1 the details and slot 3 the appraisal costs. A null slot
					// requests nothing, so the slots read below must not be null here.
					detailRs.value =
							new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									null,
									new TransientRecordSet(),
								};
					if (!((PurchaseContract)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										PurchaseContract
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					pendingRecord =
							((RecordSet[])
							detailRs.value)[0].getRecord(0);
					appCostRecords = ((RecordSet[]) detailRs.value)[3];
					splEnabled = BoolStr
							.getBoolean(
									pendingRecord.getField("SPL_ENABLED")
											.getString()
								);
					// For purchase contracts the delivery-site prices apply only when PRC_SITE is
					// "DL" and the contract is implemented by instalments. Purchase orders need
					// only "DL".
					delivSite =
							pendingRecord
								.getField("PRC_SITE")
								.getString()
									.equals(
										"DL"
									) &&
							BoolStr.getBoolean(
									pendingRecord.getField("IMPL_BY_INS")
											.getString()
								);
				} else if (srcDocType.equals("PUO")) {
					detailRs.value =
							new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									null,
									new TransientRecordSet(),
								};
					if (!((PurchaseOrder)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										PurchaseOrder
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					pendingRecord =
							((RecordSet[])
							detailRs.value)[0].getRecord(0);
					splEnabled = BoolStr
							.getBoolean(
									pendingRecord.getField("SPL_ENABLED")
											.getString()
								);
					appCostRecords = ((RecordSet[]) detailRs.value)[3];
					delivSite =
							pendingRecord
								.getField("PRC_SITE")
								.getString()
									.equals(
										"DL"
									);
				} else if (srcDocType.equals("SRC")) {
					detailRs.value =
							new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									null,
									null,
								};
					if (!((SalesReturnContract)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										SalesReturnContract
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					pendingRecord =
							((RecordSet[])
							detailRs.value)[0].getRecord(0);
					splEnabled = BoolStr
							.getBoolean(
									pendingRecord.getField("SPL_ENABLED")
											.getString()
								);
					delivSite =
							pendingRecord
								.getField("PRC_SITE")
								.getString()
									.equals(
										"DL"
									);
				} else if (srcDocType.equals("CPE")) {
					// Document types that request no header leave pendingRecord as it was and
					// switch off extra products. A product missing from their details therefore
					// always raises an error below.
					detailRs.value =
							new TransientRecordSet[] {
									null,
									new TransientRecordSet(),
									null,
								};
					
					if (!((VendeeComplimentaryNote)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										VendeeComplimentaryNote
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					splEnabled = false;
					delivSite = false;
				} else if (srcDocType.equals("IBC")) {
					detailRs.value =
							new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									null,
									null,
							};
					if (!((InternalContract)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										InternalContract
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					pendingRecord =
							((RecordSet[])
							detailRs.value)[0].getRecord(0);
					splEnabled = BoolStr
							.getBoolean(
									pendingRecord.getField("SPL_ENABLED")
											.getString()
								);
					delivSite = false;
				} else if (srcDocType.equals("IBO")) {
					detailRs.value =
							new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									null,
							};
					if (!((InternalOrder)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										InternalOrder
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					pendingRecord =
							((RecordSet[])
							detailRs.value)[0].getRecord(0);
					splEnabled = BoolStr
							.getBoolean(
									pendingRecord.getField("SPL_ENABLED")
											.getString()
								);
					delivSite = false;
				} else if (srcDocType.equals("IRC")) {
					detailRs.value =
							new TransientRecordSet[] {
									new TransientRecordSet(),
									new TransientRecordSet(),
									null,
							};
					if (!((InternalReturnContract)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										InternalReturnContract
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					pendingRecord =
							((RecordSet[])
							detailRs.value)[0].getRecord(0);
					splEnabled = BoolStr
							.getBoolean(
									pendingRecord.getField("SPL_ENABLED")
											.getString()
								);
					delivSite = false;
				} else if (srcDocType.equals("TFN")) {
					detailRs.value =
							new TransientRecordSet[] {
									null,
									new TransientRecordSet(),
									null,
									null,
								};
					if (!((TransferNote)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										TransferNote
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					splEnabled = false;
					delivSite = false;
				} else if (srcDocType.equals("ALO")) {
					detailRs.value =
							new TransientRecordSet[] {
									null,
									new TransientRecordSet(),
									null,
								};
					if (!((ArticleLendingOrder)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										ArticleLendingOrder
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					splEnabled = false;
					delivSite = false;
				} else if (srcDocType.equals("ARN")) {
					detailRs.value =
							new TransientRecordSet[] {
									null,
									new TransientRecordSet(),
									null,
								};
					if (!((ArticleReturnNote)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										ArticleReturnNote
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					splEnabled = false;
					delivSite = false;
				} else if (srcDocType.equals("MAV")) {
					detailRs.value =
							new TransientRecordSet[] {
									null,
									new TransientRecordSet(),
								};
					if (!((MaterialArrivalNote)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										MaterialArrivalNote
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					splEnabled = false;
					delivSite = false;
				} else if (srcDocType.equals("MRN")) {
					detailRs.value =
							new TransientRecordSet[] {
									null,
									new TransientRecordSet(),
								};
					if (!((MaterialReturnNote)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										MaterialReturnNote
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					splEnabled = false;
					delivSite = false;
				} else if (srcDocType.equals("MFO")) {
					detailRs.value =
							new TransientRecordSet[] {
									null,
									new TransientRecordSet(),
								};
					if (!((ManufactureOrder)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										com.jalratro
												.crosslink
												.manufacture
												.order
												.intf
												.ManufactureOrder
												.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					splEnabled = false;
					delivSite = false;
				} else if (srcDocType.equals("SRO")) {
					detailRs.value =
							new TransientRecordSet[] {
									null,
									new TransientRecordSet(),
									null,
								};
					if (!((SpecialReceiptOrder)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.Consumer
												.getDefaultConsumer()
												.getSession()
									)
									.newStub(
										SpecialReceiptOrder
											.class
									)
						)
							.get(objArray, detailRs, errorMessage)) {
						throw new com.jalratro.econnect.session.
								RemoteException((String) errorMessage.value);
					}
					splEnabled = false;
					delivSite = false;
				}

				// Slot 1 always holds the details, whatever the document type.
				detailRecordSet =
						((RecordSet[])
						detailRs.value)[1];
			}
			
			int locatePos;
			// A reference insert matches on product class, and any other insert matches on product
			// code. Only the first matching detail is used.
			if (referenceInsert) {
				locatePos = detailRecordSet.locate(0, "PROD_CLS_ID", prodClsId, 0);
			} else {
				locatePos = detailRecordSet.locate(0, "PROD_CODE", prodCode, 0);
			}
	
			if (locatePos >= 0) {
				// Only the plain field decides whether a value exists. When delivSite is set, the
				// value itself is read from the matching DELIV_ field. The tax rate never switches
				// to a delivery field.
				if (detailRecordSet.getRecord(locatePos).getField("UNIT_PRICE")
						!= null) {
					ds.setBigDecimal(
						"UNIT_PRICE",
						detailRecordSet
							.getRecord(locatePos)
							.getField(
								delivSite
									? "DELIV_UNIT_PRICE"
									: "UNIT_PRICE"
							)
							.getNumber()
					);
				} else {
					ds.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
				}
	
				if (detailRecordSet.getRecord(locatePos).getField("DISC_RATE")
						!= null) {
					ds.setBigDecimal(
						"DISC_RATE",
						detailRecordSet
							.getRecord(locatePos)
							.getField(
								delivSite
									? "DELIV_DISC_RATE"
									: "DISC_RATE"
							)
							.getNumber()
					);
				} else {
					ds.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
				}
	
				if (detailRecordSet.getRecord(locatePos).getField("FNL_PRICE")
						!= null) {
					ds.setBigDecimal(
						"FNL_PRICE",
						detailRecordSet
							.getRecord(locatePos)
							.getField(
								delivSite
									? "DELIV_FNL_PRICE"
									: "FNL_PRICE"
							)
							.getNumber()
					);
				} else {
					ds.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
				}
	
				if (detailRecordSet.getRecord(locatePos).getField("TAX_RATE")
						!= null) {
					ds.setBigDecimal(
						"TAX_RATE",
						detailRecordSet
							.getRecord(locatePos)
							.getField("TAX_RATE")
							.getNumber()
					);
				} else {
					ds.setBigDecimal("TAX_RATE", defaultTaxRate);
				}
			} else {
				// A product that is not in the source document is accepted only when the document
				// allows extra products. The message takes the document type caption, the document
				// number and the product code.
				if (!splEnabled) {
					if (referenceInsert) {
						throw new Exception(
								MessageFormat.format(
										DataModel.getDefault()
												.getSentence(
													"MSG_PROD_CLS_NOT_FOUND_IN_DOC"
												),
										DataModel.getDefault()
													.getCaption(srcDocType),
										srcDocNum,
										prodCode
									)
							);
					} else {
						throw new Exception(
								MessageFormat.format(
										DataModel.getDefault()
												 .getSentence(
													"MSG_PRODUCT_NOT_FOUND_IN_DOC"
												),
										DataModel.getDefault()
													.getCaption(srcDocType),
										srcDocNum,
										prodCode
									)
							);
					}
				}
	
				boolean specialOffer = false;
				// Despite its name, specialOffer only means that priceValue does not yet hold this
				// product class and must be looked up. This branch is reached only for PUC, PUO,
				// SRC, IBC, IBO and IRC, the types that set splEnabled from a header.
				if (priceValue.prodClsId == null) {
					specialOffer = true;
				} else if (!priceValue.prodClsId.equals(
						ds.getBigDecimal("PROD_CLS_ID"))) {
					specialOffer = true;
				}
	
				if (specialOffer) {
					if (srcDocType.equals("PUC") || srcDocType.equals("PUO")) {
						PurchasePrice obj = (PurchasePrice)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.
											Consumer.getDefaultConsumer().
											getSession()
									)
									.newStub(
										PurchasePrice.class
									);
						String party = "SP";
	
						// The purchase party is "CM" for consignment. Otherwise it is "FT" unless
						// the document is a spot purchase, and "SP" for spot purchases.
						if (BoolStr.getBoolean(
								pendingRecord.getField("IS_CMS").getString())) {
							party = "CM";
						} else if (!BoolStr.getBoolean(
								pendingRecord.getField("IS_SPOT").getString())) {
							party = "FT";
						}
	
						if (!obj.get(
								pendingRecord.getField("VENDEE_ID").getNumber(),
								pendingRecord.getField("VENDER_ID").getNumber(),
								party,
								pendingRecord.getField("PSC_TYPE").getString(),
								ds.getBigDecimal("PROD_CLS_ID"),
								holder,
								errorMessage
							)) {
							throw new Exception((String) errorMessage.value);
						}
					} else if (srcDocType.equals("SRC")) {
						SalesPrice obj = (SalesPrice)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.
											Consumer.getDefaultConsumer().
											getSession()
									)
									.newStub(
										SalesPrice.class
									);
						String party = "SP";
	
						if (BoolStr.getBoolean(
								pendingRecord.getField("IS_CMS").getString())) {
							party = "CM";
						}
	
						// Sales prices take the seller first, so vender and vendee are passed in
						// the opposite order to the purchase lookup.
						if (!obj.get(
								pendingRecord.getField("VENDER_ID").getNumber(),
								pendingRecord.getField("VENDEE_ID").getNumber(),
								party,
								null,
								ds.getBigDecimal("PROD_CLS_ID"),
								holder,
								errorMessage
							)) {
							throw new Exception((String) errorMessage.value);
						}
					} else if (srcDocType.equals("IBC") ||
								srcDocType.equals("IBO") ||
								srcDocType.equals("IRC")) {
						RetailPrice obj = (RetailPrice)
								new com.jalratro.econnect.rmi.RMIProxy(
										com.jalratro.econnect.client.
											Consumer.getDefaultConsumer().
											getSession()
									)
									.newStub(
										RetailPrice.class
									);
						BigDecimal regionId;
	
						// Internal return contracts are priced at the delivering warehouse.
						// Internal contracts and orders are priced at the receiving warehouse.
						if (srcDocType.equals("IRC")) {
							regionId =
									pendingRecord
											.getField("DELIV_WAREH_ID")
												.getNumber();
						} else {
							regionId =
									pendingRecord
											.getField("RCV_WAREH_ID")
												.getNumber();
						}
	
						if (!obj.get(
								pendingRecord.getField("UNIT_ID").getNumber(),
								regionId,
								"PB",
								ds.getBigDecimal("PROD_CLS_ID"),
								holder,
								errorMessage
							)) {
							throw new Exception((String) errorMessage.value);
						}
					}
	
					// holder.value is whatever the last successful lookup returned, since every
					// failure above throws before this point.
					priceValue = (PriceValue) holder.value;
				}
	
				ds.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
				ds.setBigDecimal("DISC_RATE", priceValue.discountRate);
				ds.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
				ds.setBigDecimal("TAX_RATE", priceValue.taxRate);
			}
		}

		// The market price is cached per product class like priceValue, and is fetched again only
		// when the class changes or the last lookup failed.
		if (marketPrice == null || prodClsId.compareTo(marketPrice.prodClsId) != 0) {
			RetailPrice obj = (RetailPrice)
					new com.jalratro.econnect.rmi.RMIProxy(
							com.jalratro.econnect.client.Consumer.
								getDefaultConsumer().getSession()
						)
						.newStub(
							RetailPrice.class
						);
			BigDecimal forUnitId;
			BigDecimal forRegionId;

			forUnitId = masterDataSet.getBigDecimal("UNIT_ID");
			forRegionId = masterDataSet.getBigDecimal("WAREH_ID");

			// With retailPriceUnit "D" and a delivering unit present, the market price comes from
			// the delivering unit and its warehouse. When that warehouse is empty, the global
			// region is used. Otherwise it comes from this note's own unit and warehouse.
			if (retailPriceUnit.equals("D") &&
					!masterDataSet.isNull("DELIV_UNIT_ID")) {
				forUnitId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
				forRegionId = masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID :
						masterDataSet.getBigDecimal("DELIV_WAREH_ID");
			}
			if (obj.get(
					forUnitId,
					forRegionId,
					"PB",
					prodClsId,
					holder,
					errorMessage
				)) {
				marketPrice = (PriceValue) holder.value;
			} else {
				// A failed lookup clears the cache, so the row gets a zero market price and the
				// next call tries again.
				marketPrice = null;
			}
		}

		if (marketPrice != null) {
			ds.setBigDecimal("MK_UNIT_PRICE", marketPrice.finalPrice);
		} else {
			ds.setBigDecimal("MK_UNIT_PRICE", BigDecimal.ZERO);
		}

		// The appraised price is written only when the source document returned appraisal costs
		// and lists this product class. Otherwise APP_PRICE keeps whatever the row already had.
		if (appCostRecords != null) {
			int locatePos = appCostRecords.locate(
					0, "PROD_CLS_ID", prodClsId, 0);

			if (locatePos >= 0) {
				ds.setBigDecimal(
					"APP_PRICE",
					appCostRecords.getRecord(locatePos)
						.getField("APP_COST").getNumber()
				);
			}
		}
	}
}
