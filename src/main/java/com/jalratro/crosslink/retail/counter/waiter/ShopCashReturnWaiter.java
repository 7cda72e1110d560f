/*
 * Creates return bills for counter shops over a date range, one per shop and payment-mode group
 * that still has a positive amount. `generate` reads its settings from system parameters. It sums
 * effective payments from several document types per shop, currency and payment mode. It then
 * folds the payment modes into the groups defined by a formula and subtracts the non-cancelled
 * return bills that already exist. Each remaining positive row is added and confirmed as its own
 * bill through `ShopDrBillHome`. Any exception is written to `errorInfo` and turns the result into
 * false.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopCashReturnHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopDrBillHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ShopCashReturnWaiter implements ShopCashReturnHome {

	/**
	 * Normalises a comma-separated id list for the SQL IN clauses below: blank entries are skipped
	 * and each entry is parsed as a `BigDecimal`, so only numeric text reaches the SQL; for
	 * example " 12, ,3.0" becomes "12,3.0", and a non-numeric entry throws
	 * `NumberFormatException`.
	 */
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String s : ids.split(",")) {
			String t = s.trim();
			if (t.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(new BigDecimal(t).toPlainString());
		}
		return sb.toString();
	}

	/**
	 * `criteria` must be a `HashMap` holding `FROM_DATE` and `TO_DATE` as `Date` and `SHOP_IDS` as
	 * a comma list; an empty `SHOP_IDS` drops the shop filter from every query, so all counter
	 * shops are covered.
	 */
	@Override
	public boolean generate(Object criteria, VariantHolder<String> errorInfo)
			throws RemoteException {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> cond = (HashMap<String, Object>) criteria;
			// Both date bounds go into the SQL text as yyyyMMdd strings wrapped in `$STRTODATE$`,
			// and `BETWEEN` makes the range inclusive at both ends.
			SimpleDateFormat smp = new SimpleDateFormat("yyyyMMdd");

			Date fromDate = (Date) cond.get("FROM_DATE");
			Date toDate = (Date) cond.get("TO_DATE");
			String shops = toIdList((String) cond.get("SHOP_IDS"));

			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// `payModeRef` becomes a comma list of `PAY_MODE_ID`s for the semicolon-separated
			// codes in `SHOP_CASH_EXCLUDED_PAY_MODES`; it stays empty when the parameter is empty,
			// and then the payment query has no NOT IN filter.
			String payModeRef = "";
			String payMode = paraHome.getValue("SHOP_CASH_EXCLUDED_PAY_MODES");
			VariantHolder payModeData = new VariantHolder();
			// One holder is reused for every payment-mode lookup, and each lookup's result is read
			// from element 0 before the next call replaces it.
			payModeData.value = new RecordSet[] { new RecordSet(), null };
			PaymentModeHome payModeHome = WaiterFactory
					.getWaiter(PaymentModeHome.class);

			if (payMode.length() > 0) {
				String[] codes = payMode.split(";");
				for (String c : codes) {
					if (!payModeHome.get(c, payModeData, errorInfo)) {
						throw new Exception(errorInfo.value);
					}
					BigDecimal v = ((RecordSet[]) payModeData.value)[0]
							.getRecord(0).getField("PAY_MODE_ID").getNumber();
					if (payModeRef.length() > 0) {
						payModeRef += ",";
					}
					payModeRef += v;
				}
			}

			// Each ';' item of the formula is a group numbered by its position. The text before
			// '=' lists pay-mode codes joined by '+', with '*' standing for `Global.GLOBAL_ID`,
			// and the text after '=' is the group's bill spec. For example, "C1+C2=SDR_TYPE:T1;C3"
			// maps C1 and C2 to 0 and C3 to 1, and stores "SDR_TYPE:T1" for 0 and null for 1. A
			// mode listed twice keeps the later group.
			Map<BigDecimal, BigDecimal> payModes = new HashMap<BigDecimal, BigDecimal>();
			Map<BigDecimal, String> funcs = new HashMap<BigDecimal, String>();
			int id = -1;
			String value = paraHome
					.getValue("SHOP_CASH_RETURN_PAY_MODE_GROUP_FORMULA");
			if (value.length() > 0) {
				String[] items = value.split(";");
				for (int i = 0; i < items.length; i++) {
					String s = items[i];
					int p = s.indexOf("=");
					String g = p >= 0 ? s.substring(p + 1, s.length()) : null;
					String[] codes = (p >= 0 ? s.substring(0, p) : s).split("\\+");
					for (String c : codes) {
						BigDecimal v = null;
						if (c.equals("*")) {
							v = Global.GLOBAL_ID;
						} else {
							if (!payModeHome.get(c, payModeData, errorInfo)) {
								throw new Exception(errorInfo.value);
							}
							v = ((RecordSet[]) payModeData.value)[0]
									.getRecord(0).getField("PAY_MODE_ID").getNumber();
						}
						payModes.put(v, new BigDecimal(i));
					}
					funcs.put(new BigDecimal(i), g);
				}
			}

			RecordSet sdr = new RecordSet();
			RecordSet recpay = new RecordSet();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Existing return bills that are not cancelled, for counter shops only, summed per
			// shop and currency over the whole date range, so each shop and currency gives one
			// row.
			String sql = "SELECT A.SHOP_ID, A.CURR_ID, "
					+ "SUM(A.PAY_VAL) AS PAY_VAL "
					+ "FROM (SDR A INNER JOIN SHOP B "
					+ "ON(A.UNIT_ID = B.OWNER_ID AND A.SHOP_ID = B.SHOP_ID)) "
					+ "WHERE A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ smp.format(fromDate)
					+ "') AND $STRTODATE$('"
					+ smp.format(toDate)
					+ "') "
					+ (shops.length() > 0 ? "AND A.SHOP_ID IN (" + shops + ")"
							: "") + " AND B.CT_DEP = :CT_DEP "
					+ "AND A.SDR_RSN = :SDR_RSN AND A.CANCELLED = :CANCELLED "
					+ "GROUP BY A.SHOP_ID, A.CURR_ID";
			stmt.prepare(sql);
			stmt.setString("CT_DEP", "T");
			stmt.setString("SDR_RSN", "RT");
			stmt.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sdr);

			// The union collects effective payments from seven sources, each filtered on its own
			// date column: two `CRA` branches use the open and close dates, and the `RPO` branches
			// use the register or settle warehouse as the shop. The column names come from the
			// first branch, so every row is read as `SHOP_ID`. The outer query keeps counter shops
			// only and removes the excluded modes.
			sql = "SELECT A.SHOP_ID, A.CURR_ID, A.PAY_MODE_ID, SUM(A.ORG_PAY_VAL) AS PAY_VAL FROM ("
					+

					"SELECT A.SHOP_ID, B.CURR_ID, B.PAY_MODE_ID, B.ORG_PAY_VAL "
					+ "FROM (RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
					+ "WHERE A.EFFECTIVE = "
					+ "'"
					+ "T"
					+ "' AND "
					+ "A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ smp.format(fromDate)
					+ "') AND $STRTODATE$('"
					+ smp.format(toDate)
					+ "') "
					+ (shops.length() > 0 ? "AND A.SHOP_ID IN (" + shops + ")"
							: "")
					+

					" UNION ALL "
					+

					"SELECT A.SHOP_ID, B.CURR_ID, B.PAY_MODE_ID, B.ORG_PAY_VAL "
					+ "FROM (SCV A INNER JOIN SCV_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.SCV_NUM = B.SCV_NUM)) "
					+ "WHERE A.EFFECTIVE = "
					+ "'"
					+ "T"
					+ "' AND "
					+ "A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ smp.format(fromDate)
					+ "') AND $STRTODATE$('"
					+ smp.format(toDate)
					+ "') "
					+ (shops.length() > 0 ? "AND A.SHOP_ID IN (" + shops + ")"
							: "")
					+

					" UNION ALL "
					+

					"SELECT A.SHOP_ID, B.CURR_ID, B.PAY_MODE_ID, B.ORG_PAY_VAL "
					+ "FROM (DPB A INNER JOIN DPB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.DPB_NUM = B.DPB_NUM)) "
					+ "WHERE A.EFFECTIVE = "
					+ "'"
					+ "T"
					+ "' AND "
					+ "A.FSCL_DATE BETWEEN $STRTODATE$('"
					+ smp.format(fromDate)
					+ "') AND $STRTODATE$('"
					+ smp.format(toDate)
					+ "') "
					+ (shops.length() > 0 ? "AND A.SHOP_ID IN (" + shops + ")"
							: "")
					+

					" UNION ALL "
					+

					"SELECT A.SHOP_ID, B.CURR_ID, B.PAY_MODE_ID, B.ORG_PAY_VAL "
					+ "FROM (CRA A INNER JOIN CRA_PPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM)) "
					+ "WHERE A.EFFECTIVE = "
					+ "'"
					+ "T"
					+ "' AND "
					+ "A.OPEN_FSCL_DATE BETWEEN $STRTODATE$('"
					+ smp.format(fromDate)
					+ "') AND $STRTODATE$('"
					+ smp.format(toDate)
					+ "') "
					+ (shops.length() > 0 ? "AND A.SHOP_ID IN (" + shops + ")"
							: "")
					+

					" UNION ALL "
					+

					"SELECT A.SHOP_ID, B.CURR_ID, B.PAY_MODE_ID, B.ORG_PAY_VAL "
					+ "FROM (CRA A INNER JOIN CRA_SPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM)) "
					+ "WHERE A.EFFECTIVE = "
					+ "'"
					+ "T"
					+ "' AND "
					+ "A.CLS_FSCL_DATE BETWEEN $STRTODATE$('"
					+ smp.format(fromDate)
					+ "') AND $STRTODATE$('"
					+ smp.format(toDate)
					+ "') "
					+ (shops.length() > 0 ? "AND A.SHOP_ID IN (" + shops + ")"
							: "")
					+

					" UNION ALL "
					+

					"SELECT A.REG_WAREH_ID, B.CURR_ID, B.PAY_MODE_ID, B.ORG_PAY_VAL "
					+ "FROM (RPO A INNER JOIN RPO_PPY B ON (A.RPO_NUM = B.RPO_NUM)) "
					+ "WHERE A.EFFECTIVE = "
					+ "'"
					+ "T"
					+ "' AND "
					+ "A.REG_FSCL_DATE BETWEEN $STRTODATE$('"
					+ smp.format(fromDate)
					+ "') AND $STRTODATE$('"
					+ smp.format(toDate)
					+ "') "
					+ (shops.length() > 0 ? "AND A.REG_WAREH_ID IN ("
							+ shops + ")" : "")
					+

					" UNION ALL "
					+

					"SELECT A.STL_WAREH_ID, B.CURR_ID, B.PAY_MODE_ID, B.ORG_PAY_VAL "
					+ "FROM (RPO A INNER JOIN RPO_SPY B ON (A.RPO_NUM = B.RPO_NUM)) "
					+ "WHERE A.EFFECTIVE = "
					+ "'"
					+ "T"
					+ "' AND "
					+ "A.STL_FSCL_DATE BETWEEN $STRTODATE$('"
					+ smp.format(fromDate)
					+ "') AND $STRTODATE$('"
					+ smp.format(toDate)
					+ "') "
					+ (shops.length() > 0 ? "AND A.STL_WAREH_ID IN ("
							+ shops + ")" : "")
					+

					") A INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID) "
					+ "WHERE B.CT_DEP = "
					+ "'"
					+ "T"
					+ "'"
					+ (payModeRef.length() > 0 ? " AND A.PAY_MODE_ID NOT IN ("
							+ payModeRef + ")" : "")
					+ " GROUP BY A.SHOP_ID, A.CURR_ID, A.PAY_MODE_ID";
			stmt.prepare(sql);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recpay);
			stmt.close();

			// With no payments nothing is generated, and the call still returns true.
			if (recpay.recordCount() > 0) {

				// Each row's real payment mode is replaced by its group number from the formula,
				// and modes the formula does not list get `Global.GLOBAL_ID`; the grouping key
				// used from here on is therefore the group, not the mode.
				for (int i = 0; i < recpay.recordCount(); i++) {
					BigDecimal modeId = payModes.get(recpay.getRecord(i)
							.getField("PAY_MODE_ID").getNumber());
					if (modeId == null) {
						modeId = Global.GLOBAL_ID;
					}
					recpay.getRecord(i).getField("PAY_MODE_ID").setNumber(modeId);
				}

				recpay = RecordSetHelper.aggregateRecordSet(recpay,
						new String[] { "SHOP_ID", "PAY_MODE_ID" },
						new String[] { "PAY_VAL" }, new String[] { "CURR_ID" });

				// The session's `OWNER_ID` is stamped as `UNIT_ID` on every generated bill.
				BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");
				DeltaRecordSet drs = new DeltaRecordSet();
				ShopDrBillHome drbHome = WaiterFactory
						.getWaiter(ShopDrBillHome.class);
				VariantHolder resId = new VariantHolder();

				// The bill structure is fetched once and its format cloned, so `tmpRec` has the
				// bill's fields for `copyFrom` and the field setters below.
				VariantHolder holder = new VariantHolder();
				holder.value = new RecordSet();
				if (!drbHome.getStructure(holder, errorInfo)) {
					throw new Exception(errorInfo.value);
				}
				RecordFormat fmt = (RecordFormat) ((RecordSet) holder.value)
						.getFormat().clone();
				RecordSet tmpRec = new RecordSet(fmt);

				RecordSet res = null;
				for (int i = 0; i < recpay.recordCount(); i++) {

					// `sdrType` is the bill spec text of this row's group, or null when the group
					// had no '=' part or the key is not a group number.
					String sdrType = funcs.get(recpay.getRecord(i).getField("PAY_MODE_ID")
							.getNumber());
					// locate returns the single sdr row for the shop and currency, holding the
					// returns of every fiscal date in the range.
					int idx = sdr.locate(0, new String[] { "SHOP_ID", "CURR_ID" }, new Object[] { recpay.getRecord(i).getField("SHOP_ID").getNumber(), 
						recpay.getRecord(i).getField("CURR_ID").getNumber() }, 0);
					// The shop and currency's total of existing returns is subtracted from this
					// row. For example, payments of 500 against existing returns of 200 leave 300,
					// while returns of 500 or more bring the row to zero or below, and the check
					// below skips it.
					if (idx >= 0) {
						BigDecimal v = recpay.getRecord(i).getField("PAY_VAL").getNumber();
						recpay.getRecord(i).getField("PAY_VAL").setNumber(v.subtract(sdr.getRecord(idx).getField("PAY_VAL").getNumber()));
					}

					// Rows with nothing left to return are skipped, so no bill is created with a
					// zero or negative value.
					if (recpay.getRecord(i).getField("PAY_VAL").getNumber()
							.compareTo(BigDecimal.ZERO) <= 0) {
						continue;
					}

					// Fields with matching names come from the payment row, and the bill is fixed
					// to zero received value and reason "RT", the same reason the existing-returns
					// query sums.
					Record r = tmpRec.append();
					r.copyFrom(recpay.getRecord(i), null);
					r.getField("UNIT_ID").setNumber(unitId);
					r.getField("RCV_VAL").setNumber(BigDecimal.ZERO);
					r.getField("SDR_RSN").setString("RT");

					// The spec is '+'-separated KEY:VALUE pairs, with keys `SDR_TYPE`, `SDR_PROP`
					// and `CF_CODE` matched without regard to case; pairs without ':' or with
					// other keys are ignored. For example, "SDR_TYPE:T1+CF_CODE:C9" gives type T1
					// and code C9, and the property is then read from the table.
					if (sdrType != null && sdrType.length() > 0) {
						String[] items = sdrType.split("\\+");
						String type = null, prop = null, cfCode = null;
						for (String item : items) {
							String[] it = item.split(":");
							if (it.length >= 2) {
								if (it[0].equalsIgnoreCase("SDR_TYPE")) {
									type = it[1];
								} else if (it[0].equalsIgnoreCase("SDR_PROP")) {
									prop = it[1];
								} else if (it[0].equalsIgnoreCase("CF_CODE")) {
									cfCode = it[1];
								}
							}
						}
						// Values given in the spec take priority; the `SDR_TYPE` table only fills
						// in a blank property or cash-flow code, and a type with no table row
						// leaves them as they were.
						if (type != null && type.length() > 0) {
							stmt.prepare("SELECT SDR_PROP, CF_CODE FROM SDR_TYPE WHERE SDR_TYPE = :SDR_TYPE");
							stmt.setString("SDR_TYPE", type);
							ResultSet rs = stmt.executeQuery();
							if (rs.next()) {
								if (prop == null || prop.length() == 0) {
									prop = rs.getString("SDR_PROP");
								}
								if (cfCode == null || cfCode.length() == 0) {
									cfCode = rs.getString("CF_CODE");
								}
							}
							rs.close();
						}
						// A field is set only when a value was found, so otherwise it keeps what
						// `copyFrom` or the bill format gave it.
						if (type != null) {
							r.getField("SDR_TYPE").setString(type);
						}
						if (prop != null) {
							r.getField("SDR_PROP").setString(prop);
						}
						if (cfCode != null) {
							r.getField("CF_CODE").setString(cfCode);
						}
					}

					// Each bill is posted, turned into a delta, added and then confirmed under the
					// id that `add` returned. Clearing `tmpRec` afterwards keeps the next delta to
					// a single record, and the first failure stops the loop.
					r.post();
					RecordSetHelper.saveToDeltaRecordSet(tmpRec, drs);
					if (!drbHome.add(res, drs, resId, null, errorInfo)) {
						throw new Exception(errorInfo.value);
					}
					if (!drbHome.confirm(resId.value, null, errorInfo)) {
						throw new Exception(errorInfo.value);
					}
					tmpRec.clear();
				}

			}
			return true;
		} catch (Exception ex) {
			// Every failure, including casts and parsing, is written into `errorInfo` and reported
			// as false instead of being thrown.
			ExceptionFormat.format(ex, errorInfo);
			return false;
		}
	}

}
