package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Waiter for purchase return contracts: to-do enquiry and generation of the
 * sales return contract that follows a purchase return contract.
 */
public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {

	/**
	 * Counts the unit's PRC rows (joined to their RTC) for the to-do type and returns the
	 * marshalled filter so the caller can list the same rows. Any exception yields false with
	 * count and filter left unchanged.
	 */
	public boolean enquireTodo(
			Object context,
			String todoType,
			BigDecimal[] ids,
			VariantHolder<Integer> count,
			VariantHolder<String> filter,
			VariantHolder<String> tip) {
		try {
			// Context element 1 is the owner unit here, while generateSrc reads element 0 as the
			// unit and element 1 as the PRC number.
			BigDecimal ownerUnitId = (BigDecimal) ((Object[]) context)[1];
			NamedStatement readStatement = new NamedStatement(
					TxUnit.getConnection());
			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			// The to-do type is matched by suffix, so prefixed variants share one filter.
			if (todoType.endsWith("TO_CONFIRM")) {
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				conditionLeafNode.setString("PG");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
			} else if (todoType
					.endsWith("TO_CHECK")) {
				// TO_CHECK covers both "CN" and "RK" progress, OR-ed under the root AND.
				ConditionJointNode conditionJointNode = new ConditionJointNode(
						"OR");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionJointNode);
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				conditionLeafNode.setString("CN");
				conditionTree.addChildLast(conditionJointNode,
						conditionLeafNode);
				conditionLeafNode = new ConditionLeafNode("PROGRESS",
						22, "=");
				conditionLeafNode.setString("RK");
				conditionTree.addChildLast(conditionJointNode,
						conditionLeafNode);
			} else if (todoType
					.endsWith("TO_CLOSE")) {
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				conditionLeafNode.setString("CK");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
				conditionLeafNode = new ConditionLeafNode("MULTI_IMPL",
						22, "=");
				conditionLeafNode.setString("T");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
			} else {
				// Other to-do types: no progress yet
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"PROGRESS", 22, "ISN");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionLeafNode);
			}
			ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
					"CANCELLED", 22, "=");
			conditionLeafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(),
					conditionLeafNode);
			conditionLeafNode = new ConditionLeafNode("SUSPENDED", 22,
					"=");
			conditionLeafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(),
					conditionLeafNode);
			// With no ids the result is not restricted to any vender; otherwise it matches any of
			// the given venders.
			if (ids != null && ids.length > 0) {
				ConditionJointNode conditionJointNode = new ConditionJointNode(
						"OR");
				conditionTree.addChildLast(conditionTree.getRoot(),
						conditionJointNode);
				for (int i = 0; i < ids.length; i++) {
					conditionLeafNode = new ConditionLeafNode(
							"VENDER_ID",
							1,
							"=");
					conditionLeafNode.setNumber(ids[i]);
					conditionTree.addChildLast(conditionJointNode,
							conditionLeafNode);
				}
			}
			HashMap<String, Object> filterMap = new HashMap<String, Object>();
			filterMap.put("filter",
					conditionTree);
			ProvideHelper
					.composeSql(
							readStatement,
							"SELECT COUNT(*) AS CNT FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)",
							"A.UNIT_ID = :UNIT_ID", "", "", "", filterMap,
							null);
			readStatement.setBigDecimal("UNIT_ID", ownerUnitId);
			ResultSet rs = readStatement.executeQuery();
			if (rs.next()) {
				count.value = rs.getInt("CNT");
			} else {
				count.value = 0;
			}
			readStatement.close();
			filter.value = new String(conditionTree.marshal());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Generates, confirms and optionally checks the sales return contract that follows a purchase
	 * return contract. key holds the vendee, warehouses, transport unit, attributes and requested
	 * PROGRESS. Returns false with err set and the transaction marked for rollback on any failure.
	 */
	public boolean generateSrc(
			Object context,
			Object key,
			VariantHolder<Object> src,
			VariantHolder<String> err)
			throws RemoteException {
		try {
			BigDecimal ownerUnitId = (BigDecimal) ((Object[]) context)[0];
			// Make sure the PRC exists and is not suspended
			String prcNum = (String) ((Object[]) context)[1];
			HashMap<String, Object> prcTranMap = (HashMap<String, Object>) key;
			BigDecimal vendeeId = (BigDecimal) prcTranMap.get("VENDEE_ID");
			NamedStatement versionStatement = new NamedStatement(
					TxUnit.getConnection());
			versionStatement
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			versionStatement.setBigDecimal("UNIT_ID", ownerUnitId);
			versionStatement.setString("PRC_NUM", prcNum);
			versionStatement.setString("SUSPENDED", "F");
			// The no-op UPDATE both locks the PRC row for this transaction and proves it exists
			// for this unit and is not suspended; zero rows updated means it is missing or
			// suspended.
			if (versionStatement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			}
			// Get original PRC
			PurchaseReturnContractHome home = (PurchaseReturnContractHome) WaiterFactory
					.getWaiter(PurchaseReturnContractHome.class);
			VariantHolder originalMasters = new VariantHolder();
			// get fills four record sets in order: PRC master, items, POALOG and AFPSTL.
			originalMasters.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			if (!home.get(context, originalMasters, err)) {
				throw new Exception(err.value);
			}
			RecordSet rsPRC = ((RecordSet[]) originalMasters.value)[0];
			RecordSet rsPRITEM = ((RecordSet[]) originalMasters.value)[1];
			RecordSet rsPOALOG = ((RecordSet[]) originalMasters.value)[2];
			RecordSet rsAFPSTL = ((RecordSet[]) originalMasters.value)[3];

			// Prepare settings variables
			String dfltSrcType = BoolStr.getBoolean(rsPRC.getRecord(0)
					.getField("IS_CMS").getString()) ? "CM"
					: "SP";
			// Vendee, RTC number and RTC type of the original PRC
			BigDecimal dbven_id = rsPRC.getRecord(0).getField("VENDEE_ID")
					.getNumber();
			String rtcNum = rsPRC.getRecord(0).getField("RTC_NUM").getString();
			String rtcType = rsPRC.getRecord(0).getField("RTC_TYPE")
					.getString();
			// Make sure the RTC is checked, not cancelled and not yet handled
			versionStatement
					.prepare("UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND ST_RTC_NUM IS NULL");
			versionStatement.setString("PROGRESS", "CK");
			versionStatement.setString("RTC_NUM", rtcNum);
			versionStatement.setString("CANCELLED", "F");
			if (versionStatement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
						DataModel.getDefault().getCaption("PRC"), prcNum));
			}
			// Get vendee's PSA_CTLR value
			String vdePsaCtlr = null;
			versionStatement
					.prepare("SELECT PSA_CTLR FROM VENDEE WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID ");
			versionStatement.setBigDecimal("VENDEE_ID", vendeeId);
			versionStatement.setBigDecimal("OWNER_ID", dbven_id);
			ResultSet rs = versionStatement.executeQuery();
			if (rs.next()) {
				vdePsaCtlr = rs.getString("PSA_CTLR");
			}
			rs.close();
			// Get PSA's DFLT_IS_CMS value if vendee & vender has a PSA
			String psaDfltIsCms = null;
			if (vdePsaCtlr != null) {
				versionStatement
						.prepare("SELECT DFLT_IS_CMS FROM PSA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR ");
				versionStatement.setBigDecimal("VENDER_ID", dbven_id);
				versionStatement.setBigDecimal("VENDEE_ID", vendeeId);
				versionStatement.setString("PSA_CTLR", vdePsaCtlr);
				rs = versionStatement.executeQuery();
				if (rs.next()) {
					psaDfltIsCms = rs.getString("DFLT_IS_CMS");
				}
				rs.close();
			}

			// Get information of generated SRC
			versionStatement
					.prepare("SELECT B.SRC_TYPE, C.SR_BRDG_MODE, D.IS_CMS FROM (((RTC A LEFT OUTER JOIN SRC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE)) LEFT OUTER JOIN SRC C ON (A.RTC_NUM = C.RTC_NUM)) LEFT OUTER JOIN RTC_TYPE D ON (A.RTC_TYPE = D.RTC_TYPE)) WHERE A.RTC_NUM = :RTC_NUM");
			versionStatement.setString("RTC_NUM", rtcNum);
			rs = versionStatement.executeQuery();
			// Exactly one row is expected because the RTC was locked above; all joins are outer,
			// so SRC_TYPE, SR_BRDG_MODE and IS_CMS may each be null.
			rs.next();
			String srcType = rs.getString("SRC_TYPE");
			String srBrdgMode = rs.getString("SR_BRDG_MODE");
			// The PSA default takes precedence; the RTC type's IS_CMS is used only when no PSA row
			// or no PSA_CTLR was found.
			if (psaDfltIsCms == null) {
				psaDfltIsCms = rs.getString("IS_CMS");
			}
			rs.close();

			SalesReturnContractHome srcHome = (SalesReturnContractHome) WaiterFactory
					.getWaiter(SalesReturnContractHome.class);
			VariantHolder srcDefStrut = new VariantHolder();
			srcDefStrut.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			DeltaRecordSet[] deltaResults = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			if (!srcHome.getStructure(srcDefStrut, err)) {
				throw new Exception(err.value);
			}
			RecordSet rsSRC = ((RecordSet[]) srcDefStrut.value)[0];
			RecordSet rsSRITEM = ((RecordSet[]) srcDefStrut.value)[1];
			RecordSet rsSOALOG = ((RecordSet[]) srcDefStrut.value)[2];
			RecordSet rsAFSSTL = ((RecordSet[]) srcDefStrut.value)[3];

			// Generate master record for SRC
			HashMap<String, String> tranMap = new HashMap<String, String>();
			tranMap.put("VENDEE_ID", null);
			tranMap.put("VDE_FSCL_UNIT_ID", null);
			tranMap.put("VDE_WAREH_ID", null);
			tranMap.put("VENDER_ID", "VENDEE_ID");
			tranMap.put("VDR_FSCL_UNIT_ID", "VDE_FSCL_UNIT_ID");
			tranMap.put("VDR_WAREH_ID", null);
			tranMap.put("CANCELLED", null);
			tranMap.put("SRC_DOC_TYPE", null);
			tranMap.put("SRC_DOC_UNIT_ID", null);
			tranMap.put("SRC_DOC_NUM", null);
			tranMap.put("ST_UNIT_ID", null);
			tranMap.put("ST_WAREH_ID", null);
			tranMap.put("END_UNIT_ID", null);
			tranMap.put("END_WAREH_ID", null);
			Record rcSRC = rsSRC.append();
			rcSRC.copyFrom(rsPRC.getRecord(0), tranMap);
			rcSRC.getField("VENDEE_ID").setNumber(vendeeId);
			rcSRC.getField("VDE_WAREH_ID").setNumber(
					(java.math.BigDecimal) prcTranMap.get("VDE_WAREH_ID"));
			rcSRC.getField("VDR_WAREH_ID").setNumber(
					(java.math.BigDecimal) prcTranMap.get("VDR_WAREH_ID"));
			if (prcTranMap.get("TRAN_UNIT_ID") != null) {
				rcSRC.getField("TRAN_UNIT_ID").setNumber(
						(java.math.BigDecimal) prcTranMap.get("TRAN_UNIT_ID"));
			}
			rcSRC.getField("SRC_TYPE").setString(srcType);
			rcSRC.getField("SR_BRDG_MODE").setString(
					srBrdgMode != null ? srBrdgMode : "D");
			rcSRC.getField("AF_REQD").setString("F");
			rcSRC.getField("AF_BND").setString("F");
			rcSRC.getField("PR_FWDD").setString("F");
			rcSRC.getField("PRC_AUTO_GEN").setString("T");
			rcSRC.getField("PRC_AUTO_CHK").setString("T");
			if (psaDfltIsCms != null) {
				rcSRC.getField("IS_CMS").setString(psaDfltIsCms);
			}
			rcSRC.getField("PRC_ATTR_1")
					.setString((String) prcTranMap.get("PRC_ATTR_1"));
			rcSRC.getField("PRC_ATTR_2")
					.setString((String) prcTranMap.get("PRC_ATTR_2"));
			rcSRC.getField("SRC_ATTR_1")
					.setString((String) prcTranMap.get("SRC_ATTR_1"));
			rcSRC.getField("SRC_ATTR_2")
					.setString((String) prcTranMap.get("SRC_ATTR_2"));
			rcSRC.post();

			// Prepare variables for price
			VariantHolder<PriceValue> rpPV = null;
			PriceValue ppPV = new PriceValue();
			PriceValue rpActPV = new PriceValue();
			BigDecimal vder_whid = (BigDecimal) prcTranMap.get("VDR_WAREH_ID");
			BigDecimal vde_whid = (BigDecimal) prcTranMap.get("VDE_WAREH_ID");

			// select prod_cls_id
			versionStatement
					.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");

			// purchase price variable
			VariantHolder ppvh = new VariantHolder();
			ppvh.value = new PriceValue();
			PurchasePriceHome ppHome = (PurchasePriceHome) WaiterFactory
					.getWaiter(PurchasePriceHome.class);
			// retail price variable, get parameter value
			VariantHolder rpvh = new VariantHolder();
			rpvh.value = new PriceValue();
			RetailPriceHome rpHome = (RetailPriceHome) WaiterFactory
					.getWaiter(RetailPriceHome.class);
			SysParameterHome sph = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String pscSetted = sph
					.getValue("PSC_RETAIL_PRICE_SOURCE");
			// "E": retail price of the vendee's warehouse, else of the vender's
			BigDecimal price_vende_id = vendeeId;
			BigDecimal price_ware_id = vde_whid;
			// Any value other than "E", including an unset parameter, prices from the vender side;
			// a missing vender warehouse falls back to Global.GLOBAL_ID.
			if (!"E".equals(pscSetted)) {
				price_vende_id = dbven_id;
				price_ware_id = vder_whid == null ? Global.GLOBAL_ID : vder_whid;
			}
			// Add SRITEM records
			for (int i = 0; i < rsPRITEM.recordCount(); i++) {
				rcSRC = rsSRITEM.append();
				rcSRC.copyFrom(rsPRITEM.getRecord(i), null);
				versionStatement.setBigDecimal("PROD_ID", rcSRC.getField(
						"PROD_ID").getNumber());
				rs = versionStatement.executeQuery();
				// Assumes every item's product exists; a missing PRODUCT row makes getBigDecimal
				// throw and the whole generation rolls back.
				rs.next();
				BigDecimal prodClsId = rs.getBigDecimal("PROD_CLS_ID");
				rs.close();
				// Calc. price and amount
				if (ppPV == null || !prodClsId.equals(ppPV.prodClsId)) {
					// Get the purchase price for the item
					if (!ppHome.get(vendeeId, dbven_id, dfltSrcType, rtcType,
							prodClsId, ppvh, err)) {
						throw new Exception(err.value);
					}
					ppPV = (PriceValue) ppvh.value;
				}
				// Get the market price for the item
				rpActPV = null;
				if (rpHome.get(price_vende_id, price_ware_id,
						"PB", prodClsId, rpvh, err)) {
					rpActPV = (PriceValue) rpvh.value;
				}
				// Update unit price, discount rate, final price, tax rate
				rcSRC.getField("UNIT_PRICE").setNumber(ppPV.unitPrice);
				rcSRC.getField("DISC_RATE").setNumber(ppPV.discountRate);
				rcSRC.getField("FNL_PRICE").setNumber(ppPV.finalPrice);
				rcSRC.getField("TAX_RATE").setNumber(ppPV.taxRate);
				if (rpActPV != null) {
					rcSRC.getField("MK_UNIT_PRICE").setNumber(rpActPV.finalPrice);
				} else {
					rcSRC.getField("MK_UNIT_PRICE").setNumber(null);
				}
				// Calculate value/tax and market value
				BigDecimal qty = rcSRC.getField("QTY").getNumber();
				rcSRC.getField("VAL").setNumber(ppPV.finalPrice.multiply(qty));
				// Tax is taken out of the tax-inclusive value: VAL / (1 + rate) * rate. With VAL
				// 113 and rate 0.13 this gives 113 / 1.13 * 0.13 = 13. It is computed in double,
				// so the BigDecimal carries binary rounding digits.
				rcSRC.getField("TAX").setNumber(
						new BigDecimal(rcSRC.getField("VAL").getDouble()
								/ (1 + ppPV.taxRate.doubleValue())
								* ppPV.taxRate.doubleValue()));
				BigDecimal mkUnitPrice = rcSRC.getField("MK_UNIT_PRICE").getNumber();
				rcSRC.getField("MKV").setNumber(
						mkUnitPrice != null ? mkUnitPrice.multiply(qty) : null);
			}
			// Add POALOG records
			if (rsPOALOG != null) {
				for (int i = 0; i < rsPOALOG.recordCount(); i++) {
					rcSRC = rsSOALOG.append();
					rcSRC.copyFrom(rsPOALOG.getRecord(i), null);
				}
			}
			// Add AFPSTL records
			if (rsAFPSTL != null) {
				for (int i = 0; i < rsAFPSTL.recordCount(); i++) {
					rcSRC = rsAFSSTL.append();
					rcSRC.copyFrom(rsAFPSTL.getRecord(i), null);
				}
			}

			// Apply to record set to generate SRC
			RecordSetHelper.saveToDeltaRecordSet(rsSRC, deltaResults[0]);
			RecordSetHelper.saveToDeltaRecordSet(rsSRITEM, deltaResults[1]);
			RecordSetHelper.saveToDeltaRecordSet(rsSOALOG, deltaResults[2]);
			RecordSetHelper.saveToDeltaRecordSet(rsAFSSTL, deltaResults[3]);
			// The SRC is added and then confirmed in one step; either failing aborts and rolls
			// back everything, including the row locks taken above.
			if (!srcHome.add(null, deltaResults, src, null, err)
					|| !srcHome.confirm(src.value, null, err)) {
				throw new Exception(err.value);
			}
			// The generated SRC number is read back from the delta record set, which add is
			// expected to fill with the new RTC_NUM.
			String generatedSrcNum = deltaResults[0].getNewRecord(0).getField(
					"RTC_NUM").getString();

			// Build PRC/SRC relation
			if (!home.attach(context, generatedSrcNum, err)
					|| !srcHome.attach(src.value, rtcNum, err)) {
				throw new Exception(err.value);
			}

			// Update sub doc's PR_BRDG_MODE
			versionStatement
					.prepare("UPDATE PRC SET PR_BRDG_MODE = :PR_BRDG_MODE WHERE RTC_NUM = :RTC_NUM");
			versionStatement.setString("PR_BRDG_MODE", rsPRC.getRecord(0)
					.getField("PR_BRDG_MODE").getString());
			versionStatement.setString("RTC_NUM", generatedSrcNum);
			versionStatement.executeUpdate();

			// Check the generated SRC when the requested progress is CK
			if (prcTranMap.get("PROGRESS").toString().equals("CK")) {
				if (!srcHome.check(src.value, null, err)) {
					throw new Exception(err.value);
				}
			}
			versionStatement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, err);
			// All work in this transaction is rolled back on any failure, so a partially built SRC
			// is never left behind.
			TxUnit.setRollback();
			return false;
		}
	}
}
