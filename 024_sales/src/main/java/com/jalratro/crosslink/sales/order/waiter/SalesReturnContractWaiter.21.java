package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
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

public class SalesReturnContractWaiter implements SalesReturnContractHome {

	// Generates a purchase return contract from a sales return contract,
	// copying its header, lines and details and pricing the lines.
	public boolean generatePrc(Object input, Object option,
			VariantHolder<Object> output, VariantHolder<String> message)
			throws RemoteException {
		try {
			// The input is [unit id, SRC number]. It is passed unchanged to hSrc.get and
			// hSrc.attach, so that layout must be kept.
			Object[] cnt = (Object[]) input;
			BigDecimal unitId = (BigDecimal) cnt[0];
			String srcNum = (String) cnt[1];
			HashMap opt = (HashMap) option;

			BigDecimal venderId = (BigDecimal) opt.get("VENDER_ID");
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			// This no-op update locks the sales return row and checks that it exists and is not
			// suspended. Zero rows means it is missing or suspended, so generation stops.
			stat.prepare(
					"UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("SRC_NUM", srcNum);
			stat.setString("SUSPENDED", "F");
			if (stat.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault()
										.getSentence("MSG_OBJECT_IS_NOT_VALID"),
								new Object[] {
										DataModel.getDefault().getCaption(
												"SRC"), srcNum }));
			}

			SalesReturnContractHome hSrc = (SalesReturnContractHome) WaiterFactory
					.getWaiter(SalesReturnContractHome.class);
			VariantHolder vGetSrc = new VariantHolder();
			vGetSrc.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			if (!hSrc.get(input, vGetSrc, message)) {
				throw new Exception((String) message.value);
			}
			RecordSet src = ((RecordSet[]) vGetSrc.value)[0];
			RecordSet ssc = ((RecordSet[]) vGetSrc.value)[1];
			RecordSet st = ((RecordSet[]) vGetSrc.value)[2];
			RecordSet eadj = ((RecordSet[]) vGetSrc.value)[3];

			String transactionType = BoolStr
					.getBoolean(src.getRecord(0).getField("IS_CMS").getString())
					? "CM"
					: "SP";
			// The sales return's vender is the party buying back on the purchase side, so it is
			// used below as the vendee.
			BigDecimal vendeeId = src.getRecord(0).getField("VENDER_ID")
					.getNumber();
			String rtcNum = src.getRecord(0).getField("RTC_NUM").getString();
			String rtcType = src.getRecord(0).getField("RTC_TYPE").getString();
			// This locks the linked RTC row in the same way. It also requires that the RTC is at
			// progress "CK", not cancelled, and has no END_RTC_NUM; otherwise the sales return is
			// reported as not valid.
			stat.prepare(
					"UPDATE RTC SET PROGRESS = PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND END_RTC_NUM IS NULL ");
			stat.setString("PROGRESS", "CK");
			stat.setString("RTC_NUM", rtcNum);
			stat.setString("CANCELLED", "F");
			if (stat.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault()
										.getSentence("MSG_OBJECT_IS_NOT_VALID"),
								new Object[] {
										DataModel.getDefault().getCaption(
												"SRC"), srcNum }));
			}

			String psaCtlr = null;
			stat.prepare(
					"SELECT PSA_CTLR FROM VENDER WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID ");
			stat.setBigDecimal("VENDER_ID", venderId);
			stat.setBigDecimal("OWNER_ID", vendeeId);
			ResultSet rs;
			rs = stat.executeQuery();
			if (rs.next()) {
				psaCtlr = rs.getString("PSA_CTLR");
			}
			rs.close();

			String isCms = null;
			// The PSA default for IS_CMS is looked up only when a PSA controller is found for this
			// vender and owner.
			if (psaCtlr != null) {
				stat.prepare(
						"SELECT DFLT_IS_CMS FROM PSA WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR ");
				stat.setBigDecimal("VENDER_ID", venderId);
				stat.setBigDecimal("VENDEE_ID", vendeeId);
				stat.setString("PSA_CTLR", psaCtlr);
				rs = stat.executeQuery();
				if (rs.next()) {
					isCms = rs.getString("DFLT_IS_CMS");
				}
				rs.close();
			}

			stat.prepare(
					"SELECT B.PRC_TYPE, C.PR_BRDG_MODE, D.IS_CMS FROM (((RTC A LEFT OUTER JOIN PRC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE)) LEFT OUTER JOIN PRC C ON (A.RTC_NUM = C.RTC_NUM)) LEFT OUTER JOIN RTC_TYPE D ON (A.RTC_TYPE = D.RTC_TYPE)) WHERE A.RTC_NUM = :RTC_NUM");
			stat.setString("RTC_NUM", rtcNum);
			rs = stat.executeQuery();
			// The RTC row was locked above, so one row is expected. The outer joins can still give
			// null type, mode or IS_CMS.
			rs.next();
			String prcType = rs.getString("PRC_TYPE");
			String prBrdgMode = rs.getString("PR_BRDG_MODE");
			// IS_CMS from the RTC type is used only when no PSA default was found. The PSA value
			// has priority.
			if (isCms == null) {
				isCms = rs.getString("IS_CMS");
			}
			rs.close();

			PurchaseReturnContractHome hPrc = (PurchaseReturnContractHome) WaiterFactory
					.getWaiter(PurchaseReturnContractHome.class);
			VariantHolder prcStr = new VariantHolder();
			prcStr.value = new RecordSet[] { new RecordSet(), new RecordSet(),
					new RecordSet(), new RecordSet() };
			DeltaRecordSet[] dsAddPrc = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			if (!hPrc.getStructure(prcStr, message)) {
				throw new Exception((String) message.value);
			}
			RecordSet prc = ((RecordSet[]) prcStr.value)[0];
			RecordSet psc = ((RecordSet[]) prcStr.value)[1];
			RecordSet sad = ((RecordSet[]) prcStr.value)[2];
			RecordSet ead = ((RecordSet[]) prcStr.value)[3];

			HashMap map = new HashMap();
			map.put("VENDER_ID", null);
			map.put("VDR_FSCL_UNIT_ID", null);
			map.put("VDR_WAREH_ID", null);
			// The map renames fields while copying: the source VENDER_ID becomes VENDEE_ID and
			// VDR_FSCL_UNIT_ID becomes VDE_FSCL_UNIT_ID. The vender-side fields are then set from
			// the option map.
			map.put("VENDEE_ID", "VENDER_ID");
			map.put("VDE_FSCL_UNIT_ID", "VDR_FSCL_UNIT_ID");
			map.put("VDE_WAREH_ID", null);
			map.put("CANCELLED", null);
			map.put("SRC_DOC_TYPE", null);
			map.put("SRC_DOC_UNIT_ID", null);
			map.put("SRC_DOC_NUM", null);
			map.put("ST_UNIT_ID", null);
			map.put("ST_WAREH_ID", null);
			map.put("END_UNIT_ID", null);
			map.put("END_WAREH_ID", null);
			Record r = prc.append();
			r.copyFrom(src.getRecord(0), map);
			r.getField("VENDER_ID").setNumber(venderId);
			r.getField("VDR_WAREH_ID")
					.setNumber((BigDecimal) opt.get("VDR_WAREH_ID"));
			r.getField("VDE_WAREH_ID")
					.setNumber((BigDecimal) opt.get("VDE_WAREH_ID"));
			r.getField("TRAN_UNIT_ID")
					.setNumber((BigDecimal) opt.get("TRAN_UNIT_ID"));
			r.getField("PRC_TYPE").setString(prcType);
			// The bridge mode falls back to "D" when the RTC has no PRC row.
			r.getField("PR_BRDG_MODE")
					.setString(prBrdgMode != null ? prBrdgMode : "D");
			r.getField("AC_REQD").setString("F");
			r.getField("AC_BND").setString("F");
			r.getField("SR_FWDD").setString("F");
			r.getField("SRC_AUTO_GEN").setString("T");
			r.getField("SRC_AUTO_CHK").setString("T");
			// IS_CMS is set only when one of the lookups gave a value, so otherwise the
			// structure's default is kept.
			if (isCms != null) {
				r.getField("IS_CMS").setString(isCms);
			}
			r.getField("PRC_ATTR_1").setString((String) opt.get("PRC_ATTR_1"));
			r.getField("PRC_ATTR_2").setString((String) opt.get("PRC_ATTR_2"));
			r.getField("SRC_ATTR_1").setString((String) opt.get("SRC_ATTR_1"));
			r.getField("SRC_ATTR_2").setString((String) opt.get("SRC_ATTR_2"));
			r.post();

			Object pcMethod = null;
			PriceValue pp = new PriceValue();
			PriceValue mkp = new PriceValue();

			BigDecimal vdrWarehId = (BigDecimal) opt.get("VDR_WAREH_ID");
			BigDecimal vdeWarehId = (BigDecimal) opt.get("VDE_WAREH_ID");
			BigDecimal priceSrcVenderId = null;
			BigDecimal priceSrcOwnerId = null;
			// This statement is prepared once and reused for every line in the loop. No other
			// prepare may run on stat inside the loop.
			stat.prepare(
					"SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
			VariantHolder vSalesPrice = new VariantHolder();
			vSalesPrice.value = new PriceValue();
			SalesPriceHome hSalesPrice = (SalesPriceHome) WaiterFactory
					.getWaiter(SalesPriceHome.class);
			VariantHolder vRetailPrice = new VariantHolder();
			vRetailPrice.value = new PriceValue();
			RetailPriceHome hRetailPrice = (RetailPriceHome) WaiterFactory
					.getWaiter(RetailPriceHome.class);
			String priceSource = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class)).getValue(
							"PSC_RETAIL_PRICE_SOURCE");
			// A price source of "R" takes the markup price from the vender and its warehouse. Any
			// other value takes it from the vendee and its warehouse, or from the global id when
			// no vendee warehouse was given.
			if ("R".equals(priceSource)) {
				priceSrcVenderId = venderId;
				priceSrcOwnerId = vdrWarehId;
			} else {
				priceSrcVenderId = vendeeId;
				priceSrcOwnerId = vdeWarehId == null
						? Global.GLOBAL_ID
						: vdeWarehId;
			}
			for (int i = 0; i < ssc.recordCount(); i++) {
				Record rr = psc.append();
				rr.copyFrom(ssc.getRecord(i), null);
				stat.setBigDecimal("PROD_ID",
						rr.getField("PROD_ID").getNumber());
				rs = stat.executeQuery();
				rs.next();
				BigDecimal prodClsId = rs.getBigDecimal("PROD_CLS_ID");
				rs.close();
				// The sales price is fetched again only when the product class changes
				if (pp == null ||
						!(prodClsId.equals(pp.prodClsId))) {
					if (!hSalesPrice.get(venderId, vendeeId, transactionType,
							rtcType, prodClsId, vSalesPrice, message)) {
						throw new Exception((String) message.value);
					}
					pp = (PriceValue) vSalesPrice.value;
				}

				// When no retail price is found, MK_UNIT_PRICE and MKV are left null rather than
				// failing the whole contract.
				if (hRetailPrice.get(priceSrcVenderId, priceSrcOwnerId, "PB",
						prodClsId, vRetailPrice, message)) {
					mkp = (PriceValue) vRetailPrice.value;
				} else {
					mkp = null;
				}

				rr.getField("UNIT_PRICE").setNumber(pp.unitPrice);
				rr.getField("DISC_RATE").setNumber(pp.discountRate);
				rr.getField("FNL_PRICE").setNumber(pp.finalPrice);
				rr.getField("TAX_RATE").setNumber(pp.taxRate);

				if (mkp != null) {
					rr.getField("MK_UNIT_PRICE").setNumber(mkp.finalPrice);
				} else {
					rr.getField("MK_UNIT_PRICE").setNumber(null);
				}
				BigDecimal qty = rr.getField("QTY").getNumber();
				// VAL is the final price times the quantity, for example 10.00 × 3 = 30.00.
				rr.getField("VAL").setNumber(pp.finalPrice.multiply(qty));
				// Tax is taken out of the tax-inclusive value: VAL / (1 + rate) × rate. For
				// example, 113 at a rate of 0.13 gives 113 / 1.13 × 0.13 = 13.
				rr.getField("TAX")
						.setNumber(
								new BigDecimal(
										rr.getField("VAL").getNumber()
												.doubleValue()
												/ (1 + pp.taxRate
														.doubleValue())
												* pp.taxRate.doubleValue()));
				BigDecimal mkUnitPrice = rr.getField("MK_UNIT_PRICE").getNumber();
				rr.getField("MKV").setNumber(
						mkUnitPrice != null ? mkUnitPrice.multiply(qty) : null);
			}

			// Detail sets may be absent from the get result, so each is copied only when present.
			if (st != null) {
				for (int i = 0; i < st.recordCount(); i++) {
					sad.append().copyFrom(st.getRecord(i), null);
				}
			}
			if (eadj != null) {
				for (int i = 0; i < eadj.recordCount(); i++) {
					ead.append().copyFrom(eadj.getRecord(i), null);
				}
			}

			// Each working set is turned into a delta of new records in the order header, lines,
			// sad, ead, which is the order add expects.
			RecordSetHelper.saveToDeltaRecordSet(prc, dsAddPrc[0]);
			RecordSetHelper.saveToDeltaRecordSet(psc, dsAddPrc[1]);
			RecordSetHelper.saveToDeltaRecordSet(sad, dsAddPrc[2]);
			RecordSetHelper.saveToDeltaRecordSet(ead, dsAddPrc[3]);
			// The new contract is added and confirmed before anything is linked. A failure in
			// either step throws and rolls back.
			if (hPrc.add(null, dsAddPrc, output, null, message) &&
					hPrc.confirm(output.value, null, message)) {
				// Each contract is attached to the other's number: the sales return gets the new
				// RTC_NUM and the purchase return gets the original one.
				if (hSrc.attach(input, dsAddPrc[0].getNewRecord(0).getField("RTC_NUM").getString(),
						message) &&
						hPrc.attach(output.value, rtcNum, message)) {
					// SR_BRDG_MODE from the sales return is written to every SRC row sharing the
					// original RTC_NUM.
					stat.prepare(
							"UPDATE SRC SET SR_BRDG_MODE = :SR_BRDG_MODE WHERE RTC_NUM = :RTC_NUM");
					stat.setString("SR_BRDG_MODE",
							src.getRecord(0).getField("SR_BRDG_MODE").getString());
					stat.setString("RTC_NUM", rtcNum);
					stat.executeUpdate();

					// Check the new contract when the requested progress is "CK"
					if (opt.get("PROGRESS").toString().equals("CK")) {
						if (!hPrc.check(output.value, null, message)) {
							throw new Exception((String) message.value);
						}
					}
				} else {
					throw new Exception((String) message.value);
				}
			} else {
				throw new Exception((String) message.value);
			}
			stat.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Any failure marks the whole transaction for rollback, including the row locks and
			// the added contract, and returns false with the message filled in.
			TxUnit.setRollback();
			return false;
		}
	}

}
