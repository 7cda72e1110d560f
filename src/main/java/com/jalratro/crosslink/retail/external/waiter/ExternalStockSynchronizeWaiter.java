/*
 * Uploads stock to an external system on the server. For each shop in SHOP_ID_LIST, it lists the
 * products mapped to exSysId for that shop, narrowed by PROD_CODE_LIST when one is given. It then
 * takes the shop's first retail circle and reads that circle's published stock for those product
 * ids, and sends the gateway for exSysId one entry per product that has a stock row, carrying its
 * QTY_ACBL. A shop with no products, circle, stock rows or matches is skipped silently. Any
 * failure writes its message into pmsgHolder, flags the transaction for rollback and returns
 * false.
 */
package com.jalratro.crosslink.retail.external.waiter;

import com.jalratro.crosslink.product.document.homeintf.ExternalSystemProductHome;
import com.jalratro.crosslink.retail.document.homeintf.RetailCircleHome;
import com.jalratro.crosslink.retail.external.homeintf.ExternalStockSynchronizeHome;
import com.jalratro.crosslink.retail.order.homeintf.PublishedStockHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.ExSysGateway;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalStockSynchronizeWaiter implements ExternalStockSynchronizeHome {

	@Override
	public boolean execute(String exSysId, HashMap<String, Object> params, VariantHolder<String> pmsgHolder) {

		boolean rc = false;

		try {
			// Check if the product is enabled:
			AttributeJudger.checkEnabled("RETAIL.EXTERNAL");

			// If SHOP_ID_LIST is missing or empty, the call returns true having uploaded nothing.
			rc = true;

			String shopIdList = (String) params.get("SHOP_ID_LIST");

			String prodCodeList = (String) params.get("PROD_CODE_LIST");

			if ((shopIdList != null) && (shopIdList.length() > 0)) {
				for (String shopIdString : shopIdList.split(";")) {
					shopIdString = shopIdString.trim();
					if (shopIdString.length() != 0) {
						// A new filter tree is built for each shop: AND(EX_SYS_ID = exSysId,
						// SHOP_ID = shop).
						ConditionTree ct = new ConditionTree();

						ct.setRoot(new ConditionJointNode("AND"));

						ConditionLeafNode cln = new ConditionLeafNode("EX_SYS_ID", RecordFieldFormat.STRING, "=");
						cln.setString(exSysId);
						ct.addChildLast(ct.getRoot(), cln);

						cln = new ConditionLeafNode("SHOP_ID", RecordFieldFormat.NUMBER, "=");
						cln.setNumber(new BigDecimal(shopIdString));
						ct.addChildLast(ct.getRoot(), cln);

						// Example: with "A;B" and shop 5 the tree becomes AND(OR(PROD_CODE=A,
						// PROD_CODE=B), EX_SYS_ID=..., SHOP_ID=5). Codes are not trimmed, so " B"
						// would not match B.
						if ((prodCodeList != null) && (prodCodeList.length() > 0)) {
							String[] filterProdCodes = prodCodeList.split(";");

							// This check matters for input like ";", which splits into zero codes.
							// Without it an empty OR node would be added.
							if (filterProdCodes.length > 0) {
								ConditionJointNode prodCodeJointNode = new ConditionJointNode("OR");

								ct.addChildFirst(ct.getRoot(), prodCodeJointNode);

								for (final String filterProdCode : filterProdCodes) {
									cln = new ConditionLeafNode("PROD_CODE", RecordFieldFormat.STRING, "=");
									cln.setString(filterProdCode);
									ct.addChildLast(prodCodeJointNode, cln);
								}
							}
						}

						// Get product list:

						ExternalSystemProductHome esph = WaiterFactory.getWaiter(ExternalSystemProductHome.class);
						VariantHolder<RecordSet> vProdRs = new VariantHolder<RecordSet>();
						vProdRs.value = new TransientRecordSet();
						Map<String, Object> epp = new HashMap<String, Object>();
						epp.put("filter", ct);

						// On a false return the loop aborts with the service's message.
						if (!esph.list(epp, (VariantHolder) vProdRs, pmsgHolder)) {
							throw new Exception(pmsgHolder.value);
						}

						RecordSet prodRs = vProdRs.value;

						// If no mapped products are found, this shop is skipped.
						if ((prodRs != null) && (prodRs.recordCount() != 0)) {
							ConditionTree ct1 = new ConditionTree();

							ct1.setRoot(new ConditionJointNode("AND"));

							ConditionJointNode prodIdJointNode = new ConditionJointNode("OR");
							ct1.addChildLast(ct1.getRoot(), prodIdJointNode);

							// Builds AND(OR(PROD_ID = each found id)) so the stock query covers
							// exactly the products just listed.
							for (int i1 = 0; i1 < prodRs.recordCount(); i1++) {
								cln = new ConditionLeafNode("PROD_ID", RecordFieldFormat.NUMBER, "=");
								cln.setNumber(prodRs.getRecord(i1).getField("PROD_ID").getNumber());
								ct1.addChildLast(prodIdJointNode, cln);
							}

							// Get the shop's retail circle, then its published stock:
							RetailCircleHome rch = WaiterFactory.getWaiter(RetailCircleHome.class);
							VariantHolder<RecordSet> vCircleRs = new VariantHolder<RecordSet>();
							vCircleRs.value = new RecordSet();

							// Only the first circle returned is used; if there is none, the shop
							// is skipped.
							if (!rch.listByShop(new BigDecimal(shopIdString), (VariantHolder) vCircleRs, pmsgHolder)) {
								throw new Exception(pmsgHolder.value);
							}

							RecordSet rcRs = vCircleRs.value;

							if ((rcRs != null) && (rcRs.recordCount() != 0)) {
								String rccId = rcRs.getRecord(0).getField("RCC_ID").getString();

								HashMap<String, Object> typeHolder = new HashMap<String, Object>();
								typeHolder.put("PRODUCT", "PRODUCT");

								Map<String, Object> pna = new HashMap<String, Object>();
								pna.put("filter", ct1);

								VariantHolder<RecordSet> vStockRs = new VariantHolder<RecordSet>();
								vStockRs.value = new TransientRecordSet();

								// Reads the circle's published stock of type PRODUCT, filtered to
								// the product ids above.
								if (!WaiterFactory.getWaiter(PublishedStockHome.class).list(rccId, typeHolder, pna, (VariantHolder) vStockRs, pmsgHolder)) {
									throw new Exception(pmsgHolder.value);
								}

								RecordSet stockRs = vStockRs.value;

								if ((stockRs != null) && (stockRs.recordCount() != 0)) {
									List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();

									// Walks the product list rather than the stock rows, so each
									// upload entry also carries PROD_CODE and EX_PROD_CODE from
									// the product record.
									for (int i1 = 0; i1 < prodRs.recordCount(); i1++) {
										BigDecimal prodId = prodRs.getRecord(i1).getField("PROD_ID").getNumber();

										// A negative index means the product has no stock row.
										int index = stockRs.locate(0, new String[] { "PROD_ID" }, new Object[] { prodId }, 0);

										BigDecimal qty = BigDecimal.ZERO;

										// Products without a stock row are left out instead of
										// being sent as zero. For example, products 10 and 11 with
										// only 10 stocked at QTY_ACBL 4 give one entry with QTY 4.
										if (index >= 0) {
											qty = stockRs.getRecord(index).getField("QTY_ACBL").getNumber();

											Map<String, Object> sMap = new HashMap<String, Object>();
											sMap.put("EX_SYS_ID", exSysId);
											sMap.put("SHOP_ID", new BigDecimal(shopIdString));
											sMap.put("PROD_ID", prodId);
											sMap.put("PROD_CODE", prodRs.getRecord(i1).getField("PROD_CODE").getString());
											sMap.put("EX_PROD_CODE", prodRs.getRecord(i1).getField("EX_PROD_CODE").getString());
											sMap.put("QTY", qty);

											sList.add(sMap);
										}
									}

									// The gateway is called only when at least one entry was
									// built.
									if (sList.size() != 0) {
										ExSysGateway gateway = ExSysGatewayFactory.getDevice(exSysId);
										VariantHolder<HashMap<String, Object>> dhHolder = new VariantHolder<HashMap<String, Object>>();
										dhHolder.value = new HashMap<String, Object>();
										HashMap<String, Object> fkHolder = new HashMap<String, Object>();
										fkHolder.put("SHOP_ID", new BigDecimal(shopIdString));
										fkHolder.put("PROD_STK", sList);

										if (!gateway.uploadStock(fkHolder, dhHolder, pmsgHolder)) {
											throw new Exception(pmsgHolder.value);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (final Exception ex) {
			ExceptionFormat.format(ex, pmsgHolder);

			// Earlier shops in the same call are not exempt from the rollback flag set here.
			TxUnit.setRollback();

			rc = false;
		}

		return rc;
	}
}
