package com.jalratro.crosslink.waiter;

import com.jalratro.crosslink.customer.point.homeintf.PointEncashBillHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPricingNoteHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierDrBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopCashVoucherHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.exchange.waiter.SysDataExchangeWaiter;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

// Handles the upload of exchanged data sets for a range of business entities, choosing the
// table writes and follow-up checks by the data type name.
public class SysDataExchangePlugInWaiter extends com.jalratro.workbench.exchange.waiter.SysDataExchangePlugInWaiter {

	/**
	 * Dispatches on the exact, case-sensitive data type name. A name that matches no branch writes
	 * nothing and returns without error. Each branch pulls its record sets from the map by table
	 * name. A missing key yields null, which is handed as is to the SysDataExchangeWaiter helpers.
	 */
	public void upload(String unitCode, String dataType, Object context, Object dataMap, String operator)
			throws Exception {
		NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
		HashMap map = (HashMap) dataMap;
		if (dataType.equals("AREA")) {
			SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "AREA", "AREA_DTL" },
					new RecordSet[] { (RecordSet) map.get("AREA"), (RecordSet) map.get("AREA_DTL") });

		} else if (dataType.equals("COMPANY")) {
			SysDataExchangeWaiter.overwriteTables(namedStatement, new String[] { "COMPANY", "SYS_UNIT" },
					new RecordSet[] { (RecordSet) map.get("COMPANY"), (RecordSet) map.get("SYS_UNIT") }, null);

		} else if (dataType.equals("BRAND")) {
			SysDataExchangeWaiter.replaceTable(namedStatement, "BRAND", (RecordSet) map.get("BRAND"));

		} else if (dataType.equals("BRAND_GROUP")) {
			SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "BG", "BG_DTL" },
					new RecordSet[] { (RecordSet) map.get("BG"), (RecordSet) map.get("BG_DTL") });

		} else if (dataType.equals("PRODUCT_CATEGORY")) {
			SysDataExchangeWaiter.replaceTable(namedStatement, "PROD_CAT", (RecordSet) map.get("PROD_CAT"));

		} else if (dataType.equals("COLOR")) {
			SysDataExchangeWaiter.replaceTable(namedStatement, "COLOR", (RecordSet) map.get("COLOR"));

		} else if (dataType.equals("SPEC")) {
			SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "SPEC_GRP", "SPEC" },
					new RecordSet[] { (RecordSet) map.get("SPEC_GRP"), (RecordSet) map.get("SPEC") });

		} else if (dataType.equals("SPEC_SCOPE")) {
			SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "SPEC_SCP", "SPEC_SCP_DTL" },
					new RecordSet[] { (RecordSet) map.get("SPEC_SCP"), (RecordSet) map.get("SPEC_SCP_DTL") });

		} else if (dataType.equals("PRODUCT")) {
			SysDataExchangeWaiter.overwriteTables(namedStatement, new String[] { "PROD_CLS", "PRODUCT" },
					new RecordSet[] { (RecordSet) map.get("PROD_CLS"), (RecordSet) map.get("PRODUCT") }, null);

		} else if (dataType.equals("UNIT_PRODUCT")) {
			// SYN_SN is passed as the extra column list here, unlike the other overwrite calls,
			// which pass null.
			SysDataExchangeWaiter.overwriteTable(namedStatement, "UNIT_PROD_CLS", (RecordSet) map.get("UNIT_PROD_CLS"),
					new String[] { "SYN_SN" });

		} else if (dataType.equals("UNIT_BRAND_PRIVILEGE")) {
			// Child rows are removed for every UNIT_ID present in the SYS_UNIT set before
			// appending. An incoming unit with no brand rows ends with none, instead of keeping
			// its old ones. The keys are read from SYS_UNIT, not from UNIT_BRAND or UNIT_BG.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SYS_UNIT"),
					new String[] { "UNIT_ID" }, "UNIT_BG", new String[] { "UNIT_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SYS_UNIT"),
					new String[] { "UNIT_ID" }, "UNIT_BRAND", new String[] { "UNIT_ID" });
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "UNIT_BRAND", "UNIT_BG" },
					new RecordSet[] { (RecordSet) map.get("UNIT_BRAND"), (RecordSet) map.get("UNIT_BG") }, null);

		} else if (dataType.equals("USER_BRAND_PRIVILEGE")) {
			// Same as the unit branch, but sections are keyed by the USER_ID and OWNER_ID pair
			// taken from SYS_USER.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SYS_USER"),
					new String[] { "USER_ID", "OWNER_ID" }, "USER_BG", new String[] { "USER_ID", "OWNER_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SYS_USER"),
					new String[] { "USER_ID", "OWNER_ID" }, "USER_BRAND", new String[] { "USER_ID", "OWNER_ID" });
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "USER_BRAND", "USER_BG" },
					new RecordSet[] { (RecordSet) map.get("USER_BRAND"), (RecordSet) map.get("USER_BG") }, null);

		} else if (dataType.equals("VENDEE")) {
			SysDataExchangeWaiter.overwriteTable(namedStatement, "VENDEE", (RecordSet) map.get("VENDEE"), null);

		} else if (dataType.equals("VENDER")) {
			SysDataExchangeWaiter.overwriteTable(namedStatement, "VENDER", (RecordSet) map.get("VENDER"), null);

		} else if (dataType.equals("TRADE_FAIR")) {
			// Every child table of a trade fair, including TFB, is cleared by the TFR_NUM values
			// in TFR. TFB_DTL is then cleared by the TFB_NUM values in the incoming TFB set. Any
			// TFB rows stored locally under a number not in that set keep their details. The TFR
			// header itself is not deleted here, only appended below.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_DTL", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_PGP", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_PTP", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_WAVE", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_DTL_DVD", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_DTL_SCP", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_SPCT", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_PTP_SPCT", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_PSE", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFR_IBE", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFR"), new String[] { "TFR_NUM" },
					"TFB", new String[] { "TFR_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TFB"), new String[] { "TFB_NUM" },
					"TFB_DTL", new String[] { "TFB_NUM" });
			// The header comes first and details follow, which matches the order the rows depend
			// on each other.
			SysDataExchangeWaiter.appendTables(namedStatement,
					new String[] { "TFR", "TFR_DTL", "TFR_PGP", "TFR_PTP", "TFR_WAVE", "TFR_DTL_DVD", "TFR_DTL_SCP",
							"TFR_SPCT", "TFR_PTP_SPCT", "TFR_PSE", "TFR_IBE", "TFB", "TFB_DTL" },
					new RecordSet[] { (RecordSet) map.get("TFR"), (RecordSet) map.get("TFR_DTL"),
							(RecordSet) map.get("TFR_PGP"), (RecordSet) map.get("TFR_PTP"),
							(RecordSet) map.get("TFR_WAVE"), (RecordSet) map.get("TFR_DTL_DVD"),
							(RecordSet) map.get("TFR_DTL_SCP"), (RecordSet) map.get("TFR_SPCT"),
							(RecordSet) map.get("TFR_PTP_SPCT"), (RecordSet) map.get("TFR_PSE"),
							(RecordSet) map.get("TFR_IBE"), (RecordSet) map.get("TFB"), (RecordSet) map.get("TFB_DTL") },
					null);

		} else if (dataType.equals("WAREHOUSE")) {
			// Warehouse child tables are cleared by WAREH_ID, so the incoming set fully replaces
			// them. The warehouse and its unit rows are overwritten instead, keeping the rows not
			// sent.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("WAREH"),
					new String[] { "WAREH_ID" }, "WAREH_RMODE", new String[] { "WAREH_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("WAREH"),
					new String[] { "WAREH_ID" }, "WAREH_DMODE", new String[] { "WAREH_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("WAREH"),
					new String[] { "WAREH_ID" }, "WAREH_LOC", new String[] { "WAREH_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("WAREH"),
					new String[] { "WAREH_ID" }, "WAREH_ZONE", new String[] { "WAREH_ID" });
			SysDataExchangeWaiter.overwriteTables(namedStatement,
					new String[] { "WAREH", "SYS_UNIT", "SYS_UNIT_OWNER", "SYS_UNIT_CLSF" },
					new RecordSet[] { (RecordSet) map.get("WAREH"), (RecordSet) map.get("SYS_UNIT"),
							(RecordSet) map.get("SYS_UNIT_OWNER"), (RecordSet) map.get("SYS_UNIT_CLSF") },
					null);

		} else if (dataType.equals("CUSTOMER_GRADE")) {
			SysDataExchangeWaiter.replaceTable(namedStatement, "CUST_GRD", (RecordSet) map.get("CUST_GRD"));

		} else if (dataType.equals("CUSTOMER_MARKETING_ACTIVITY")) {
			// Children are deleted before the CMA header itself, keyed by RETAILER_ID and CMA_NUM.
			// The append then inserts the header first, the reverse order.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("CMA"),
					new String[] { "RETAILER_ID", "CMA_NUM" }, "CMA_CUST", new String[] { "RETAILER_ID", "CMA_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("CMA"),
					new String[] { "RETAILER_ID", "CMA_NUM" }, "CMA_CGD", new String[] { "RETAILER_ID", "CMA_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("CMA"),
					new String[] { "RETAILER_ID", "CMA_NUM" }, "CMA_SHOP", new String[] { "RETAILER_ID", "CMA_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("CMA"),
					new String[] { "RETAILER_ID", "CMA_NUM" }, "CMA", new String[] { "RETAILER_ID", "CMA_NUM" });
			SysDataExchangeWaiter.appendTables(namedStatement,
					new String[] { "CMA", "CMA_SHOP", "CMA_CGD", "CMA_CUST" },
					new RecordSet[] { (RecordSet) map.get("CMA"), (RecordSet) map.get("CMA_SHOP"),
							(RecordSet) map.get("CMA_CGD"), (RecordSet) map.get("CMA_CUST") },
					null);

		} else if (dataType.equals("GIFT")) {
			SysDataExchangeWaiter.overwriteTable(namedStatement, "GIFT", (RecordSet) map.get("GIFT"), null);

		} else if (dataType.equals("POINT_ENCASH_BILL")) {
			// Headers are forced to not effective, progress CN, and SYN_SN is cleared before
			// insertion. The waiter call below then runs each bill from that stored state. peb
			// must be present; a null here fails on recordCount.
			RecordSet peb = (RecordSet) map.get("PEB");
			for (int i = 0; i < peb.recordCount(); i++) {
				peb.getRecord(i).getField("EFFECTIVE").setString("F");
				peb.getRecord(i).getField("PROGRESS").setString("CN");
				peb.getRecord(i).getField("SYN_SN").clear();
			}
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "PEB", "PEB_DTL", "PEB_UID" },
					new RecordSet[] { (RecordSet) map.get("PEB"), (RecordSet) map.get("PEB_DTL"),
							(RecordSet) map.get("PEB_UID") },
					null);

			// Runs each appended bill by SHOP_ID and PEB_NUM in record order. The first failure
			// throws with the waiter's message. Bills before it have already been executed, and
			// every bill has already been appended.
			PointEncashBillHome pebWaiter = (PointEncashBillHome) WaiterFactory.getWaiter(PointEncashBillHome.class);
			VariantHolder msg = new VariantHolder();
			for (int i = 0; i < peb.recordCount(); i++) {
				if (!(pebWaiter.execute(
						new Object[] { peb.getRecord(i).getField("SHOP_ID").getNumber(),
								peb.getRecord(i).getField("PEB_NUM").getString() },
						null, msg))) {
					throw new Exception((String) msg.value);
				}
			}

		} else if (dataType.equals("PAYMENT_MODE")) {
			SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "PAY_MODE", "PAY_MODE_CURR" },
					new RecordSet[] { (RecordSet) map.get("PAY_MODE"), (RecordSet) map.get("PAY_MODE_CURR") });

		} else if (dataType.equals("SHOP")) {
			// Shop detail tables are cleared by SHOP_ID before the overwrite. Detail rows no
			// longer sent for an incoming shop do not survive.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
					"SHOP_CPTR", new String[] { "SHOP_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
					"SHOP_EMP", new String[] { "SHOP_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
					"SHOP_PAY_MODE", new String[] { "SHOP_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
					"SHOP_RENT_VAL", new String[] { "SHOP_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP"), new String[] { "SHOP_ID" },
					"SHOP_SP_FML", new String[] { "SHOP_ID" });
			SysDataExchangeWaiter.overwriteTables(namedStatement,
					new String[] { "SHOP", "SYS_UNIT", "SYS_UNIT_OWNER", "SYS_UNIT_CLSF", "SHOP_CPTR", "SHOP_EMP",
							"SHOP_PAY_MODE", "SHOP_RENT_VAL", "SHOP_SP_FML" },
					new RecordSet[] { (RecordSet) map.get("SHOP"), (RecordSet) map.get("SYS_UNIT"),
							(RecordSet) map.get("SYS_UNIT_OWNER"), (RecordSet) map.get("SYS_UNIT_CLSF"),
							(RecordSet) map.get("SHOP_CPTR"), (RecordSet) map.get("SHOP_EMP"),
							(RecordSet) map.get("SHOP_PAY_MODE"), (RecordSet) map.get("SHOP_RENT_VAL"),
							(RecordSet) map.get("SHOP_SP_FML") },
					null);

		} else if (dataType.equals("DEPARTMENT_STORE")) {
			SysDataExchangeWaiter.overwriteTable(namedStatement, "DPS", (RecordSet) map.get("DPS"), null);

		} else if (dataType.equals("CASH_REGISTER")) {
			SysDataExchangeWaiter.overwriteTable(namedStatement, "CASH_REG", (RecordSet) map.get("CASH_REG"), null);

		} else if (dataType.equals("SELLER_GROUP")) {
			// Group details are removed before the group rows, and both are keyed by SHOP_ID and
			// SG_ID from SHOP_SG.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP_SG"),
					new String[] { "SHOP_ID", "SG_ID" }, "SHOP_SG_DTL", new String[] { "SHOP_ID", "SG_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("SHOP_SG"),
					new String[] { "SHOP_ID", "SG_ID" }, "SHOP_SG", new String[] { "SHOP_ID", "SG_ID" });
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "SHOP_SG", "SHOP_SG_DTL" },
					new RecordSet[] { (RecordSet) map.get("SHOP_SG"), (RecordSet) map.get("SHOP_SG_DTL") }, null);

		} else if (dataType.equals("COMPETITOR")) {
			SysDataExchangeWaiter.replaceTable(namedStatement, "COMPETITOR", (RecordSet) map.get("COMPETITOR"));

		} else if (dataType.equals("RETAIL_BILL")) {
			// Same pattern as the point encash bill: reset the header state, append all detail
			// tables, then execute each bill by SHOP_ID and RLB_NUM.
			RecordSet rlb = (RecordSet) map.get("RLB");
			for (int i = 0; i < rlb.recordCount(); i++) {
				rlb.getRecord(i).getField("EFFECTIVE").setString("F");
				rlb.getRecord(i).getField("PROGRESS").setString("CN");
				rlb.getRecord(i).getField("SYN_SN").clear();
			}
			SysDataExchangeWaiter.appendTables(namedStatement,
					new String[] { "RLB", "RLB_DTL", "RLB_PAY", "RLB_UID", "RLB_SLR", "RLB_BRAND", "RLB_CII",
							"RLB_TPP" },
					new RecordSet[] { (RecordSet) map.get("RLB"), (RecordSet) map.get("RLB_DTL"),
							(RecordSet) map.get("RLB_PAY"), (RecordSet) map.get("RLB_UID"),
							(RecordSet) map.get("RLB_SLR"), (RecordSet) map.get("RLB_BRAND"),
							(RecordSet) map.get("RLB_CII"), (RecordSet) map.get("RLB_TPP") },
					null);

			RetailBillHome rlbWaiter = (RetailBillHome) WaiterFactory.getWaiter(RetailBillHome.class);
			VariantHolder msg = new VariantHolder();
			for (int i = 0; i < rlb.recordCount(); i++) {
				if (!(rlbWaiter.execute(
						new Object[] { rlb.getRecord(i).getField("SHOP_ID").getNumber(),
								rlb.getRecord(i).getField("RLB_NUM").getString() },
						null, msg))) {
					throw new Exception((String) msg.value);
				}
			}

		} else if (dataType.equals("GIFT_COUPON_BILL")) {
			// Gift coupon bills are only appended. No state reset or execution step follows,
			// unlike the other bill types.
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "GCB", "GCB_DTL" },
					new RecordSet[] { (RecordSet) map.get("GCB"), (RecordSet) map.get("GCB_DTL") }, null);

		} else if (dataType.equals("SHOP_CASH_VOUCHER")) {
			// Same pattern for shop cash vouchers, keyed by SHOP_ID and SCV_NUM.
			RecordSet scv = (RecordSet) map.get("SCV");
			for (int i = 0; i < scv.recordCount(); i++) {
				scv.getRecord(i).getField("EFFECTIVE").setString("F");
				scv.getRecord(i).getField("PROGRESS").setString("CN");
				scv.getRecord(i).getField("SYN_SN").clear();
			}
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "SCV", "SCV_PAY" },
					new RecordSet[] { (RecordSet) map.get("SCV"), (RecordSet) map.get("SCV_PAY") }, null);

			ShopCashVoucherHome scvWaiter = (ShopCashVoucherHome) WaiterFactory.getWaiter(ShopCashVoucherHome.class);
			VariantHolder msg = new VariantHolder();
			for (int i = 0; i < scv.recordCount(); i++) {
				if (!(scvWaiter.execute(
						new Object[] { scv.getRecord(i).getField("SHOP_ID").getNumber(),
								scv.getRecord(i).getField("SCV_NUM").getString() },
						null, msg))) {
					throw new Exception((String) msg.value);
				}
			}

		} else if (dataType.equals("AD")) {
			SysDataExchangeWaiter.replaceTable(namedStatement, "AD", (RecordSet) map.get("AD"));

		} else if (dataType.equals("AD_SCHEDULE")) {
			SysDataExchangeWaiter.replaceTables(namedStatement, new String[] { "ADS", "ADS_DTL" },
					new RecordSet[] { (RecordSet) map.get("ADS"), (RecordSet) map.get("ADS_DTL") });

		} else if (dataType.equals("SHOP_WEATHER")) {
			SysDataExchangeWaiter.overwriteTable(namedStatement, "SHOP_WTHR", (RecordSet) map.get("SHOP_WTHR"), null);

		} else if (dataType.equals("SHOP_CUSTOMER_FLOW")) {
			SysDataExchangeWaiter.overwriteTable(namedStatement, "SHOP_CF", (RecordSet) map.get("SHOP_CF"), null);

		} else if (dataType.equals("MARKET_FEEDBACK_NOTE")) {
			SysDataExchangeWaiter.appendTable(namedStatement, "MKF", (RecordSet) map.get("MKF"), null);

		} else if (dataType.equals("COMPETITOR_INFORMATION_NOTE")) {
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "CSG", "CSG_DTL" },
					new RecordSet[] { (RecordSet) map.get("CSG"), (RecordSet) map.get("CSG_DTL") }, null);

		} else if (dataType.equals("CASHIER_DR_BILL")) {
			// Same reset and append as the other bills. Each cashier bill is then passed to post
			// rather than execute, keyed by SHOP_ID and CDR_NUM.
			RecordSet cdr = (RecordSet) map.get("CDR");
			for (int i = 0; i < cdr.recordCount(); i++) {
				cdr.getRecord(i).getField("EFFECTIVE").setString("F");
				cdr.getRecord(i).getField("PROGRESS").setString("CN");
				cdr.getRecord(i).getField("SYN_SN").clear();
			}
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "CDR", "CDR_DTL" },
					new RecordSet[] { (RecordSet) map.get("CDR"), (RecordSet) map.get("CDR_DTL") }, null);

			CashierDrBillHome cdrWaiter = (CashierDrBillHome) WaiterFactory.getWaiter(CashierDrBillHome.class);
			VariantHolder msg = new VariantHolder();
			for (int i = 0; i < cdr.recordCount(); i++) {
				if (!(cdrWaiter.post(
						new Object[] { cdr.getRecord(i).getField("SHOP_ID").getNumber(),
								cdr.getRecord(i).getField("CDR_NUM").getString() },
						null, msg))) {
					throw new Exception((String) msg.value);
				}
			}

		} else if (dataType.equals("RETAIL_PRICE_LIST")) {
			SysDataExchangeWaiter.overwriteTable(namedStatement, "TPL", (RecordSet) map.get("TPL"), null);

		} else if (dataType.equals("RETAIL_PRICE_NOTE")) {
			// Incoming notes are stored as not effective with progress CK. Unlike the bill
			// branches, SYN_SN is left as received.
			RecordSet tpn = (RecordSet) map.get("TPN");
			for (int i = 0; i < tpn.recordCount(); i++) {
				tpn.getRecord(i).getField("EFFECTIVE").setString("F");
				tpn.getRecord(i).getField("PROGRESS").setString("CK");
			}
			namedStatement.prepare("SELECT 1 FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID");
			RecordSet tpnScp = (RecordSet) map.get("TPN_SCP");
			// Drop scope rows whose unit is neither global nor known locally
			for (int i = tpnScp.recordCount() - 1; i >= 0; i--) {
				BigDecimal unitId = tpnScp.getRecord(i).getField("UNIT_ID").getNumber();
				boolean keep = false;
				// keep is always false at this point, so this test always passes. It only wraps
				// the lookup.
				if (!(keep)) {
					// Scope rows for the global unit are kept without a lookup. Any other unit is
					// kept only if a SYS_UNIT row exists for it. The statement prepared above is
					// reused for every row, so only the parameter is rebound.
					if (unitId.compareTo(Global.GLOBAL_ID) != 0) {
						namedStatement.setBigDecimal("UNIT_ID", unitId);
						ResultSet rs = namedStatement.executeQuery();
						keep = rs.next();
						// The result set is closed on every pass. The same prepared statement is
						// executed again on the next iteration.
						rs.close();
					}
				}
				if (!(keep)) {
					tpnScp.delete(i);
				}
			}
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "TPN", "TPN_DTL", "TPN_SCP" },
					new RecordSet[] { (RecordSet) map.get("TPN"), (RecordSet) map.get("TPN_DTL"),
							(RecordSet) map.get("TPN_SCP") },
					null);

			RetailPricingNoteHome tpnWaiter = (RetailPricingNoteHome) WaiterFactory
					.getWaiter(RetailPricingNoteHome.class);
			VariantHolder msg = new VariantHolder();
			// Execution is driven by the filtered TPN_SCP rows, not by TPN. A note runs once per
			// kept scope unit, keyed by that unit's UNIT_ID and the note's TPN_NUM. A note whose
			// scope rows were all dropped is appended but never executed.
			for (int i = 0; i < tpnScp.recordCount(); i++) {
				if (!(tpnWaiter.execute(
						new Object[] { tpnScp.getRecord(i).getField("UNIT_ID").getNumber(),
								tpnScp.getRecord(i).getField("TPN_NUM").getString() },
						null, msg))) {
					throw new Exception((String) msg.value);
				}
			}

		} else if (dataType.equals("RETAIL_PROMOTION_POLICY")) {
			// Policy children are deleted before the TPP header, and the header is re-inserted
			// first. Each table gets a full replacement for every RETAILER_ID and TPP_NUM pair
			// sent.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
					new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_CUST", new String[] { "RETAILER_ID", "TPP_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
					new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_CGD", new String[] { "RETAILER_ID", "TPP_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
					new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_SHOP", new String[] { "RETAILER_ID", "TPP_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
					new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP_DTL", new String[] { "RETAILER_ID", "TPP_NUM" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TPP"),
					new String[] { "RETAILER_ID", "TPP_NUM" }, "TPP", new String[] { "RETAILER_ID", "TPP_NUM" });
			SysDataExchangeWaiter.appendTables(namedStatement,
					new String[] { "TPP", "TPP_DTL", "TPP_SHOP", "TPP_CGD", "TPP_CUST" },
					new RecordSet[] { (RecordSet) map.get("TPP"), (RecordSet) map.get("TPP_DTL"),
							(RecordSet) map.get("TPP_SHOP"), (RecordSet) map.get("TPP_CGD"),
							(RecordSet) map.get("TPP_CUST") },
					null);

		} else if (dataType.equals("RETAIL_SUITE")) {
			// Same child-first delete and header-first append for retail suites, keyed by
			// RETAILER_ID and TSU_ID.
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TSU"),
					new String[] { "RETAILER_ID", "TSU_ID" }, "TSU_SHOP", new String[] { "RETAILER_ID", "TSU_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TSU"),
					new String[] { "RETAILER_ID", "TSU_ID" }, "TSU_DTL", new String[] { "RETAILER_ID", "TSU_ID" });
			SysDataExchangeWaiter.deleteSection(namedStatement, (RecordSet) map.get("TSU"),
					new String[] { "RETAILER_ID", "TSU_ID" }, "TSU", new String[] { "RETAILER_ID", "TSU_ID" });
			SysDataExchangeWaiter.appendTables(namedStatement, new String[] { "TSU", "TSU_DTL", "TSU_SHOP" },
					new RecordSet[] { (RecordSet) map.get("TSU"), (RecordSet) map.get("TSU_DTL"),
							(RecordSet) map.get("TSU_SHOP") },
					null);

		} else if (dataType.equals("CURRENCY")) {
			SysDataExchangeWaiter.replaceTable(namedStatement, "CURR_TYPE", (RecordSet) map.get("CURR_TYPE"));

		} else if (dataType.equals("EMPLOYEE")) {
			SysDataExchangeWaiter.overwriteTables(namedStatement,
					new String[] { "EMPLOYEE", "SYS_PRSNL", "SYS_PRSNL_OWNER", "SYS_PRSNL_CLSF" },
					new RecordSet[] { (RecordSet) map.get("EMPLOYEE"), (RecordSet) map.get("SYS_PRSNL"),
							(RecordSet) map.get("SYS_PRSNL_OWNER"), (RecordSet) map.get("SYS_PRSNL_CLSF") },
					null);

		}
	}
}
