package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.config.homeintf.PucTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * Waiter for external interface document tasks. It turns a task's master and detail records into a
 * purchase contract and related documents, running under the fixed interface user code.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	private String USER_CODE = "INTF_USER";

	/**
	 * Builds a purchase contract from the interface task data, saves, confirms and checks it,
	 * optionally runs the delivery task, and returns the registration options in backfill.
	 */
	private boolean generatePuc(HashMap<String, Object> option, VariantHolder<Object> backfill,
			VariantHolder<String> errMsg) throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		boolean hasPasskey = sysUserPa.hasPasskey();
		// Everything up to the registration options runs inside this try so that any failure rolls
		// the transaction back and reports false with the message in errMsg, instead of throwing
		// to the caller.
		try {
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			RecordSet stbDs = (RecordSet) option.get("MASTER");
			RecordSet stbDtlDs = (RecordSet) option.get("DTL");
			PurchaseContractHome purchaseContractHome = (PurchaseContractHome) WaiterFactory.getWaiter(PurchaseContractHome.class);
			RetailPriceHome retailPriceHome = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);
			PurchasePriceHome purchasePriceHome = (PurchasePriceHome) WaiterFactory.getWaiter(PurchasePriceHome.class);
			VariantHolder<PriceValue> price = new VariantHolder<>();
			VariantHolder<Object> data = new VariantHolder<>();
			data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			if (!purchaseContractHome.getStructure(data, errMsg)) {
				throw new Exception(errMsg.value);
			}
			RecordSet ds = ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = ((RecordSet[]) data.value)[1];
			RecordSet bxiDs = ((RecordSet[]) data.value)[2];
			Record targetRecord = null;
			Record sourceRecord = null;
			BigDecimal rcvUnitId = null;
			BigDecimal rcvWarehId = null;
			BigDecimal delivUnitId = null;
			BigDecimal delivWarehId = null;
			String extSysId = "";
			boolean autoExec = false;
			String extSysDocNum = "";
			// The contract is filled only when exactly one master record is passed. Otherwise an
			// empty contract set is handed on to add, and the outcome is left to the contract
			// waiter.
			if (stbDs != null && stbDs.recordCount() == 1) {
				sourceRecord = stbDs.getRecord(0);
				targetRecord = ds.append();
				rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
				delivWarehId = sourceRecord.getField("DELIV_WAREH_ID").getNumber();
				// The owner of a given warehouse takes precedence over the unit passed in
				if (rcvWarehId != null && rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
				} else {
					rcvUnitId = sourceRecord.getField("RCV_UNIT_ID").getNumber();
				}
				if (delivWarehId != null && delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
					delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
				} else {
					delivUnitId = sourceRecord.getField("DELIV_UNIT_ID").getNumber();
				}
				extSysId = sourceRecord.getField("EXT_SYS_ID").getString();
				String extDocNum = sourceRecord.getField("DOC_NUM").getString();
				String srcDocNum = sourceRecord.getField("SRC_DOC_NUM").getString();
				String srcDocType = sourceRecord.getField("SRC_DOC_TYPE").getString();
				BigDecimal srcDocUnitId = sourceRecord.getField("SRC_DOC_UNIT_ID").getNumber();
				extSysDocNum = extDocNum;
				// The receiving unit becomes the owner before the contract type and prices are
				// fetched, and again before add.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rcvUnitId);
				autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC").getString());
				String busiType = sourceRecord.getField("BUSI_TYPE").getString();
				String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("PUC");
				// A blank or null business type falls back to the default type for PUC documents.
				busiType = busiType != null && busiType.trim().length() != 0 ? busiType : deftBusiType;
				VariantHolder<Object> pucList = new VariantHolder<>();
				pucList.value = new TransientRecordSet();
				PucTypeHome pucTypeHome = (PucTypeHome) WaiterFactory.getWaiter(PucTypeHome.class);
				if (!pucTypeHome.get(busiType, pucList, errMsg)) {
					throw new Exception(errMsg.value);
				}
				RecordSet pucTypeRcdSet = (RecordSet) pucList.value;
				// The contract type lookup is expected to return at least one record. Only the
				// first one is used.
				Record pucTypeRcd = pucTypeRcdSet.getRecord(0);
				// The pricing category comes from the contract type. CMS takes priority over spot,
				// and all others are FT.
				String xpType = BoolStr.getBoolean(pucTypeRcd.getField("IS_CMS").getString()) ? "CM"
						: BoolStr.getBoolean(pucTypeRcd.getField("IS_SPOT").getString()) ? "SP" : "FT";
				String pscType = pucTypeRcd.getField("PSC_TYPE").getString();
				targetRecord.getField("PSC_TYPE").setString(pscType);
				targetRecord.getField("VENDEE_ID").setNumber(rcvUnitId);
				targetRecord.getField("VDE_FSCL_UNIT_ID").setNumber(rcvUnitId);
				targetRecord.getField("VDE_WAREH_ID").setNumber(rcvWarehId);
				targetRecord.getField("VDE_INVD").setString("F");
				targetRecord.getField("PUC_AUTO_GEN").setString(pucTypeRcd.getField("PUC_AUTO_GEN").getString());
				targetRecord.getField("PUC_GEN").setString("F");
				targetRecord.getField("PUC_AUTO_CHK").setString("T");
				targetRecord.getField("IS_PU_ITMD").setString("F");
				targetRecord.getField("VENDER_ID").setNumber(delivUnitId);
				targetRecord.getField("VDR_FSCL_UNIT_ID").setNumber(delivUnitId);
				targetRecord.getField("VDR_WAREH_ID").setNumber(delivWarehId);
				targetRecord.getField("VDR_INVD").setString("F");
				targetRecord.getField("IS_SL_ITMD").setString("F");
				targetRecord.getField("SLC_AUTO_GEN").setString(pucTypeRcd.getField("SLC_AUTO_GEN").getString());
				targetRecord.getField("SLC_GEN").setString("F");
				targetRecord.getField("SLC_AUTO_CHK").setString(pucTypeRcd.getField("SLC_AUTO_CHK").getString());
				targetRecord.getField("DR_DIFF_JGD").setString(pucTypeRcd.getField("DR_DIFF_JGD").getString());
				targetRecord.getField("IMPL_BY_INS").setString("F");
				targetRecord.getField("MULTI_IMPL").setString(pucTypeRcd.getField("MULTI_IMPL").getString());
				targetRecord.getField("IS_SPOT").setString(pucTypeRcd.getField("IS_SPOT").getString());
				targetRecord.getField("PRC_SITE").setString(pucTypeRcd.getField("PRC_SITE").getString());
				targetRecord.getField("RQD_CTRL").setString(pucTypeRcd.getField("RQD_CTRL").getString());
				targetRecord.getField("SPL_ENABLED").setString(pucTypeRcd.getField("SPL_ENABLED").getString());
				targetRecord.getField("EXBL_RATE").setNumber(pucTypeRcd.getField("EXBL_RATE").getNumber());
				targetRecord.getField("IS_CMS").setString(pucTypeRcd.getField("IS_CMS").getString());
				targetRecord.getField("PS_STL_MTHD").setString(pucTypeRcd.getField("PS_STL_MTHD").getString());
				targetRecord.getField("MFZ_ENABLED").setString(pucTypeRcd.getField("MFZ_ENABLED").getString());
				targetRecord.getField("PS_MFZ_SITE").setString(pucTypeRcd.getField("PS_MFZ_SITE").getString());
				targetRecord.getField("GM_ENABLED").setString(pucTypeRcd.getField("GM_ENABLED").getString());
				targetRecord.getField("PLAN_CTRL").setString("F");
				targetRecord.getField("SRC_DOC_TYPE").setString(srcDocType);
				targetRecord.getField("SRC_DOC_UNIT_ID").setNumber(srcDocUnitId);
				targetRecord.getField("SRC_DOC_NUM").setString(srcDocNum);
				targetRecord.getField("TFR_NUM").setString(extDocNum);
				targetRecord.getField("ORD_TYPE").setString("");
				targetRecord.getField("DELIV_MTHD").setString("");
				targetRecord.getField("BXI_ENABLED").setString(pucTypeRcd.getField("BXI_ENABLED").getString());
				targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
				targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO);
				targetRecord.getField("PUC_TYPE").setString(busiType);
				targetRecord.getField("PU_BRDG_MODE").setString("D");
				targetRecord.getField("SL_CTRL").setString("I");
				targetRecord.getField("AC_REQD").setString("F");
				targetRecord.getField("AC_BND").setString("F");
				targetRecord.getField("SL_FWDD").setString("F");
				String remarks = sourceRecord.getField("REMARKS").getString();
				targetRecord.getField("REMARKS").setString(remarks);
				targetRecord.post();
				if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
					// Line numbers start at 1 and follow the order of the detail records.
					BigDecimal lineNum = new BigDecimal(0);
					// Prices are looked up once per product class
					HashMap<BigDecimal, PriceValue> priceMap = new HashMap<>();
					for (int i = 0; i < stbDtlDs.recordCount(); i++) {
						sourceRecord = stbDtlDs.getRecord(i);
						targetRecord = dtlDs.append();
						BigDecimal prodClsId = getProdClsId(sourceRecord.getField("PROD_ID").getNumber());
						PriceValue priceValue = priceMap.get(prodClsId);
						// The cache is keyed by product class. The class comparison only decides
						// again whether a cached price belongs to the current class.
						if (priceValue == null || priceValue.prodClsId.compareTo(prodClsId) != 0) {
							// A contract with a PSC type is priced from the purchase price between
							// receiver and deliverer. Without one, the global retail price is used
							// instead.
							if (pscType != null && pscType.trim().length() > 0) {
								if (!purchasePriceHome.get(rcvUnitId, delivUnitId, xpType, pscType, prodClsId, price,
										errMsg)) {
									throw new Exception(errMsg.value);
								}
							} else if (!retailPriceHome.get(null, Global.GLOBAL_ID, "PB", prodClsId, price, errMsg)) {
								throw new Exception(errMsg.value);
							}
							// price is a single shared holder, so the PriceValue it holds at this
							// point is what gets cached for this class.
							priceMap.put(prodClsId, price.value);
							priceValue = price.value;
						}
						BigDecimal qty = sourceRecord.getField("QTY").getNumber();
						targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());
						lineNum = lineNum.add(BigDecimal.ONE);
						targetRecord.getField("LINE_NUM").setNumber(lineNum);
						targetRecord.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
						targetRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
						targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
						targetRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
						targetRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
						targetRecord.getField("MK_UNIT_PRICE").setNumber(priceValue.unitPrice);
						targetRecord.getField("QTY").setNumber(qty);
						// Values are rounded half up to 2 decimals. For example, 12.345 times 3
						// gives 37.035, which becomes 37.04.
						targetRecord.getField("VAL")
								.setNumber(priceValue.finalPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
						targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
						targetRecord.getField("MKV")
								.setNumber(priceValue.unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP));
						targetRecord.getField("REMARKS").setString("");
						targetRecord.post();
					}
				}
			}
			DeltaRecordSet[] delta = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet()};
			RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
			RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
			VariantHolder<Object> newKey = new VariantHolder<>();
			String newDocNum = "";
			// Use the external document number, otherwise generate one
			if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
				newDocNum = extSysDocNum;
			} else {
				SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
				boolean psDocumentUniquedNumbered = BoolStr.getBoolean(sysParameter.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
				String docNum = psDocumentUniquedNumbered ? (String) generator.fetch("PSC_NUM", Global.GLOBAL_ID, 1)
						: (String) generator.fetch("PUC_NUM", rcvUnitId, 1);
				newDocNum = "CP_" + docNum;
			}
			Object[] docKey = {rcvUnitId, newDocNum};
			data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rcvUnitId);
			// The contract goes through add, confirm and check in that order. Each step works on
			// the key returned by add. The data filled by check supplies the task record used
			// below.
			if (!purchaseContractHome.add(docKey, delta, newKey, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
			if (!purchaseContractHome.confirm(newKey.value, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
			if (!purchaseContractHome.check(newKey.value, data, errMsg)) {
				throw new Exception(errMsg.value);
			}
			RecordSet taskDs = ((RecordSet[]) data.value)[0];
			Object pucKey = newKey.value;
			BigDecimal pucUnitId = (BigDecimal) ((Object[]) pucKey)[0];
			String pucNum = (String) ((Object[]) pucKey)[1];
			Object slcKey = purchaseContractHome.getPeerKey(pucKey);
			// When there is no peer sales contract, its unit stays null and its number stays
			// empty.
			BigDecimal slcUnitId = slcKey != null ? (BigDecimal) ((Object[]) slcKey)[0] : null;
			String slcNum = slcKey != null ? (String) ((Object[]) slcKey)[1] : "";
			Object gdnKey = new Object();
			BigDecimal gdnUnitId = null;
			String gdnNum = "";
			new Object();
			BigDecimal grnUnitId = null;
			String grnNum = "";
			BigDecimal ttlQty = null;
			BigDecimal ttlVal = null;
			String relDocType = null;
			BigDecimal relDocUnitId = null;
			String relDocNum = null;
			String relSrcDocType = "";
			BigDecimal relSrcDocUnitId = null;
			String relSrcDocNum = "";
			String remarks = "";
			// Append the sales and purchase contract numbers to the contract remarks
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			remarks = "SLC_" + slcNum + "   PUC_" + pucNum;
			// $+$ is the named-statement concatenation token, so the contract numbers are appended
			// to the existing PSC remarks rather than replacing them.
			st.prepare("UPDATE PSC SET REMARKS = REMARKS $+$ :REMARKS  WHERE PSC_NUM = (SELECT PSC_NUM FROM PUC WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM) ");
			st.setBigDecimal("UNIT_ID", pucUnitId);
			st.setString("PUC_NUM", pucNum);
			st.setString("REMARKS", remarks);
			st.executeUpdate();
			st.close();
			// Without auto execution, the purchase contract itself is reported, using the receiver
			// and totals from the check result. With auto execution, the totals and remarks come
			// from the delivery note, which is given as the source document.
			if (!autoExec) {
				// check is expected to return at least one task record. Only the first one is
				// read.
				Record record = taskDs.getRecord(0);
				rcvUnitId = record.getField("VENDEE_ID").getNumber();
				rcvWarehId = record.getField("VDE_WAREH_ID").getNumber();
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();
				relDocType = "PUC";
				relDocUnitId = pucUnitId;
				relDocNum = pucNum;
				relSrcDocType = null;
				relSrcDocUnitId = null;
				relSrcDocNum = null;
				remarks = record.getField("REMARKS").getString();
			} else {
				// Find the delivery note of the sales contract, creating it when missing
				gdnKey = DataHelper.getGdnDocBySrcDoc("SLC", slcKey);
				if (gdnKey == null || ((Object[]) gdnKey)[0] == null || ((Object[]) gdnKey)[1] == null) {
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", delivUnitId);
					if (!excuteGdnTask("SLC", slcUnitId, slcNum, delivWarehId, option, backfill, errMsg)) {
						throw new Exception(errMsg.value);
					}
					// excuteGdnTask leaves its own registration map in backfill. Only REL_DOC_NUM
					// is taken from it here, and backfill is overwritten with this method's
					// options at the end.
					HashMap<String, Object> map = (HashMap<String, Object>) backfill.value;
					gdnNum = (String) map.get("REL_DOC_NUM");
					gdnKey = new Object[]{slcUnitId, gdnNum};
				}
				GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
				gdnUnitId = (BigDecimal) ((Object[]) gdnKey)[0];
				gdnNum = (String) ((Object[]) gdnKey)[1];
				// Seven sets are passed here, against eight for the contract calls. This is the
				// set count the delivery note get is called with.
				data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet()};
				if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
					throw new Exception(errMsg.value);
				}
				RecordSet gdnDs = ((RecordSet[]) data.value)[0];
				Record record = gdnDs.getRecord(0);
				ttlQty = record.getField("TTL_QTY").getNumber();
				ttlVal = record.getField("TTL_VAL").getNumber();
				relDocType = "PUC";
				relDocUnitId = pucUnitId;
				relDocNum = pucNum;
				relSrcDocType = "GDN";
				relSrcDocUnitId = gdnUnitId;
				relSrcDocNum = gdnNum;
				remarks = record.getField("REMARKS").getString();
			}
			HashMap<String, Object> regOptions = new HashMap<>();
			regOptions.put("DELIV_UNIT_ID", delivUnitId);
			regOptions.put("DELIV_WAREH_ID", delivWarehId);
			regOptions.put("RCV_UNIT_ID", rcvUnitId);
			regOptions.put("RCV_WAREH_ID", rcvWarehId);
			regOptions.put("TTL_QTY", ttlQty);
			regOptions.put("TTL_VAL", ttlVal);
			regOptions.put("REL_DOC_TYPE", relDocType);
			regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
			regOptions.put("REL_DOC_NUM", relDocNum);
			regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
			regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
			regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
			// The remarks name the related document and its source as TYPE_NUMBER pairs. When
			// there is no source, null is shown for it.
			regOptions.put("REMARKS",
					"CP\u53d1\u8d77\u7684\u91c7\u8d2d\u751f\u6210\uff1a\u3010" + relDocType
					+ "_" + relDocNum + "," + relSrcDocType + "_" + relSrcDocNum
					+ "\u3011");
			backfill.value = regOptions;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		} finally {
			// The passkey is revoked only when this call granted it, so a caller that already held
			// one keeps it.
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			// OWNER_ID is switched to the receiving and delivering units during the run. It is
			// always restored to the caller's unit here, on success and on failure alike.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
		}
		return true;
	}
}
