/*
 * Loads the sales price history for the session's owner into the caller's RecordSet, limited to
 * one price type, price scope and date range. SysUserPaHome.examine first checks the view right
 * and fills bOperAll and unitLst. The SQL is then built as text: one form with a unit hierarchy
 * and one without, and vendee columns and joins only for scope "U". For users without full rights,
 * unit and brand filters are appended. ProvideHelper.composeSql combines the pieces with the
 * caller's key and a column mapping, and the named parameters are bound afterwards. Any exception
 * becomes a false result with errMsg filled.
 */
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHistoryHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SalesPriceHistoryWaiter implements SalesPriceHistoryHome {
	/**
	 * searchObj must be a HashMap whose XP_TYPE, PRC_SCP, FROM_DATE and TO_DATE are non-null, and
	 * resultObj.value must already hold a RecordSet. A missing entry throws inside the try, so the
	 * method returns false with the message in errMsg.
	 */
	public boolean list(Object searchObj, Object key, VariantHolder<Object> resultObj,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet rs1 = (RecordSet) resultObj.value;
			BigDecimal venderId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// These holders are outputs of examine. bOperAll is later overwritten by
			// listValidated, so each restriction block reads the flag from the call just before
			// it.
			VariantHolder bOperAll = new VariantHolder();
			VariantHolder unitLst = new VariantHolder();

			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).examine(null,
					"SALES_PRICE_HISTORY_VIEW",
					bOperAll, unitLst, errMsg)) {
				throw new Exception(errMsg.value);
			}

			HashMap cond = (HashMap) searchObj;
			String xpType = (String) cond.get("XP_TYPE");
			String prcScp = (String) cond.get("PRC_SCP");
			Date fromDate = (Date) cond.get("FROM_DATE");
			Date toDate = (Date) cond.get("TO_DATE");
			String unitHierId = (String) cond.get("UNIT_HIER_ID");
			// An empty UNIT_HIER_ID counts as absent, so the hierarchy SQL is used only for a
			// non-empty id.
			if ((unitHierId != null) && (unitHierId.length() == 0)) {
				unitHierId = null;
			}

			SysParameterHome spHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// FT or CM falls back to SP when its feature parameter is off, so those rows are never
			// listed while the feature is disabled. Other types pass through unchanged.
			if (xpType.equals("FT")) {
				if (!BoolStr.getBoolean(spHome
						.getValue("FUTURES_SALES_PRICE_ENABLED"))) {
					xpType = "SP";
				}
			} else if (xpType.equals("CM")) {
				if (!BoolStr.getBoolean(spHome
						.getValue("COMMISSION_SALES_PRICE_ENABLED"))) {
					xpType = "SP";
				}
			}

			// With a hierarchy, each root unit A is paired with itself and every unit B whose
			// HIERARCHY starts with A's HIERARCHY followed by A's id and '|'. Each of those units
			// is joined to its XPL_H rows, and VENDER_NUM is '*' on the root's own rows. The
			// dollar-delimited tokens stay in the text as written.
			String fromSql = unitHierId != null
					? "(SELECT A.UNIT_ID AS ROOT_ID, A.UNIT_HIER_ID, B.HIERARCHY, $IIF$(A.UNIT_ID = B.UNIT_ID, '*', E.UNIT_NUM) AS VENDER_NUM, D.UNIT_NAME AS VENDER_NAME, C.* "
							+ "FROM ((((SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND (A.UNIT_ID = B.UNIT_ID OR B.HIERARCHY LIKE A.HIERARCHY $+$ $NUMBERTOSTR$(A.UNIT_ID) $+$ '|%'))) "
							+ "INNER JOIN XPL_H C ON (B.UNIT_ID = C.VENDER_ID)) INNER JOIN SYS_UNIT D ON (B.UNIT_ID = D.UNIT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (B.OWNER_ID = E.OWNER_ID AND B.UNIT_ID = E.UNIT_ID)))"
					: "XPL_H";

			// For scope "U" the source is wrapped so that each row is matched to the vender's
			// VENDEE entries, either by its own vendee or by GLOBAL_ID. PRC_SCP is derived as 'D'
			// for global rows and 'U' otherwise, and the F join keeps only rows whose PRC_CTLR
			// equals the vendee's PSA_CTLR. The two branches close the five opening parentheses
			// differently, so edit them together.
			String qrySelect = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.EDITION, B.BRAND_ID, B.PROD_CAT_ID, "
					+ (unitHierId != null ? "A.ROOT_ID, A.UNIT_HIER_ID, A.HIERARCHY, A.VENDER_ID, A.VENDER_NUM, A.VENDER_NAME, "
							: "")
					+ (prcScp.equals("U") ? "A.VENDEE_ID, E.UNIT_NUM AS VENDEE_NUM, D.UNIT_NAME AS VENDEE_NAME, " : "")
					+ "A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.XPN_NUM, "
					+ "A.PRC_CTLR, A.PRC_OPR, A.EXEC_TIME, "
					+ (prcScp.equals("U") ? "A.PRC_SCP, " : "")
					+ "A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.TAX_RATE, A.FNL_PRICE, "
					+ "A.SPEC_OFR, A.EXPD_DATE "
					+ "FROM ((((("
					+ (prcScp.equals("U") ? "(SELECT B.VENDEE_ID, A.VENDER_ID, "
							+ (unitHierId != null ? "A.ROOT_ID, A.UNIT_HIER_ID, A.HIERARCHY, A.VENDER_NUM, A.VENDER_NAME, "
									: "")
							+ "A.PRC_CTLR, A.XP_TYPE, "
							+ "A.PROD_CLS_ID, A.UNIT_ID, A.XPN_NUM, "
							+ "$IIF$(A.VENDEE_ID = " + Global.GLOBAL_ID + ", 'D', 'U') AS PRC_SCP, "
							+ "A.PRC_OPR, A.EXEC_TIME, A.PRC_PLCY, "
							+ "A.UNIT_PRICE, A.DISC_RATE, A.TAX_RATE, A.FNL_PRICE, A.SPEC_OFR, A.EXPD_DATE "
							+ "FROM (" + fromSql + " A INNER JOIN VENDEE B "
							+ "ON (A.VENDER_ID = B.OWNER_ID AND "
							+ "(A.VENDEE_ID = B.VENDEE_ID OR A.VENDEE_ID = "
							+ Global.GLOBAL_ID + "))))" : fromSql)
					+ " A "
					+ "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
					+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))"
					+ (prcScp.equals("U")
							? " INNER JOIN SYS_UNIT D ON (A.VENDEE_ID = D.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER E ON (A.VENDER_ID = E.OWNER_ID AND A.VENDEE_ID = E.UNIT_ID))"
									+ "INNER JOIN VENDEE F ON (A.VENDER_ID = F.OWNER_ID AND A.VENDEE_ID = F.VENDEE_ID AND A.PRC_CTLR = F.PSA_CTLR))"
							: ")))");

			// With a hierarchy, the owner is matched on ROOT_ID, so rows of all descendant venders
			// are included. Outside scope "U", only global-vendee rows with controller "R"
			// qualify.
			String qryWhere = (unitHierId != null
					? "A.ROOT_ID = :VENDER_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID"
					: "A.VENDER_ID = :VENDER_ID")
					+ (prcScp.equals("U") ? "" : " AND A.VENDEE_ID = :GLOBAL_ID AND A.PRC_CTLR = :PRC_CTLR")
					+ " AND A.XP_TYPE = :XP_TYPE"
					+ " AND A.EXEC_TIME >= :FROM_EXEC_TIME"
					+ " AND A.EXEC_TIME < :TO_EXEC_TIME";
			// For example, with no hierarchy and scope "D" this gives ", B.PROD_CLS_CODE,
			// A.EXEC_TIME", and the leading comma is stripped below.
			String qryOrder = (unitHierId != null ? "A.VENDER_NUM" : "")
					+ (prcScp.equals("U") ? ", E.UNIT_NUM" : "")
					+ ", B.PROD_CLS_CODE, A.EXEC_TIME";

			if (qryOrder.charAt(0) == ',') {
				qryOrder = qryOrder.substring(1);
			}

			// ps1 first runs the sub-hierarchy lookup and is then reused for the main query.
			NamedStatement ps1 = new NamedStatement(TxUnit.getConnection());
			StringBuffer unitCond = new StringBuffer();
			if (!((Boolean) bOperAll.value)) {
				BigDecimal[] unitAry = (BigDecimal[]) unitLst.value;
				// Keeps the permitted units that are of type VE in this hierarchy, and for each
				// one admits rows sold by that unit or by any unit below it. For example, unit 12
				// with HIERARCHY h adds "A.VENDER_ID = 12 OR A.HIERARCHY LIKE 'h12|%'".
				if (unitHierId != null) {
					StringBuffer subHierCond = new StringBuffer();
					subHierCond.append("SELECT A.UNIT_ID, A.HIERARCHY ");
					subHierCond
							.append("FROM SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_CLSF B ON (A.OWNER_ID = B.OWNER_ID AND A.UNIT_ID = B.UNIT_ID) ");
					subHierCond.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND B.UNIT_TYPE = :UNIT_TYPE AND A.UNIT_ID IN (");
					for (int i = 0; i < unitAry.length; i++) {
						if (i > 0) {
							subHierCond.append(",");
						}
						subHierCond.append(unitAry[i]);
					}
					subHierCond.append(")");

					ps1.prepare(subHierCond.toString());
					ps1.setString("UNIT_HIER_ID", unitHierId);
					ps1.setString("UNIT_TYPE", "VE");

					RecordSet rsSubUnit = new RecordSet();
					RecordSetHelper.loadFromResultSet(ps1.executeQuery(),
							rsSubUnit);
					for (int i = 0; i < rsSubUnit.recordCount(); i++) {
						if (i > 0) {
							unitCond.append(" OR ");
						}
						unitCond.append("A.VENDER_ID = "
								+ rsSubUnit.getRecord(i)
										.getField("UNIT_ID")
										.getNumber()
								+ " OR A.HIERARCHY LIKE '"
								+ rsSubUnit
										.getRecord(i)
										.getField("HIERARCHY")
										.getString()
								+ rsSubUnit
										.getRecord(i)
										.getField("UNIT_ID")
										.getNumber() + "|" + "%'");
					}
				}

				// Scope "U" also admits rows whose vendee is a permitted unit. Scope "D" also
				// admits the owner's own rows.
				if (prcScp.equals("U")) {
					if (unitCond.length() > 0) {
						unitCond.append(" OR ");
					}
					unitCond.append("A.VENDEE_ID IN (");
					for (int i = 0; i < unitAry.length; i++) {
						if (i > 0) {
							unitCond.append(",");
						}
						unitCond.append(unitAry[i]);
					}
					unitCond.append(")");
				} else if (prcScp.equals("D")) {
					if (unitCond.length() > 0) {
						unitCond.append(" OR ");
					}
					unitCond.append("A.VENDER_ID = " + venderId);
				}

				// The OR terms are wrapped as one AND group, so they cannot loosen the fixed WHERE
				// conditions.
				if (unitCond.length() > 0) {
					unitCond.insert(0, " AND (");
					unitCond.append(")");
				}
			}
			VariantHolder brandLst = new VariantHolder();

			if (!WaiterFactory
					.getWaiter(UserBrandHome.class).listValidated(null,
					bOperAll, brandLst, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// A product passes if it has no brand or one of the permitted brands. Single quotes
			// are doubled so each brand stays a single SQL literal. An empty list leaves only
			// products without a brand.
			if (!((Boolean) bOperAll.value)) {
				String[] brandAry = (String[]) brandLst.value;

				if (brandAry.length > 0) {
					unitCond.append(" AND (B.BRAND_ID IS NULL OR B.BRAND_ID IN (");

					for (int i = 0; i < brandAry.length; i++) {
						if (i > 0) {
							unitCond.append(",");
						}
						unitCond.append("'" + brandAry[i].replace("'", "''") + "'");
					}

					unitCond.append("))");
				} else {
					unitCond.append(" AND (B.BRAND_ID IS NULL)");
				}
			}
			// Maps each output field name to its qualified column in this query, for composeSql.
			HashMap mapping = new HashMap();

			mapping.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			mapping.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
			mapping.put("PROD_NAME", "B.PROD_NAME");
			mapping.put("EDITION", "B.EDITION");
			mapping.put("BRAND_ID", "B.BRAND_ID");
			mapping.put("PROD_CAT_ID", "B.PROD_CAT_ID");

			mapping.put("ROOT_ID", "A.ROOT_ID");
			mapping.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			mapping.put("VENDER_ID", "A.VENDER_ID");
			mapping.put("VENDER_NUM", "A.VENDER_NUM");
			mapping.put("VENDER_NAME", "A.VENDER_NAME");

			mapping.put("VENDEE_ID", "A.VENDEE_ID");
			mapping.put("VENDEE_NUM", "E.UNIT_NUM");
			mapping.put("VENDEE_NAME", "D.UNIT_NAME");

			mapping.put("UNIT_ID", "A.UNIT_ID");
			mapping.put("UNIT_CODE", "C.UNIT_CODE");
			mapping.put("UNIT_NAME", "C.UNIT_NAME");

			mapping.put("XPN_NUM", "A.XPN_NUM");

			mapping.put("PRC_CTLR", "A.PRC_CTLR");
			mapping.put("EXEC_TIME", "A.EXEC_TIME");
			mapping.put("PRC_OPR", "A.PRC_OPR");
			mapping.put("PRC_SCP", "A.PRC_SCP");
			mapping.put("PRC_PLCY", "A.PRC_PLCY");
			mapping.put("UNIT_PRICE", "A.UNIT_PRICE");
			mapping.put("DISC_RATE", "A.DISC_RATE");
			mapping.put("TAX_RATE", "A.TAX_RATE");
			mapping.put("FNL_PRICE", "A.FNL_PRICE");
			mapping.put("SPEC_OFR", "A.SPEC_OFR");
			mapping.put("EXPD_DATE", "A.EXPD_DATE");

			ProvideHelper.composeSql(ps1, qrySelect, qryWhere + unitCond.toString(), "", "", qryOrder, key, mapping);

			// Parameters are bound only after composeSql has built the statement from the pieces.
			ps1.setBigDecimal("VENDER_ID", venderId);

			if (unitHierId != null) {
				ps1.setString("UNIT_HIER_ID", unitHierId);
			}
			// GLOBAL_ID and PRC_CTLR appear in the WHERE text only outside scope "U", so they are
			// bound only then.
			if (!prcScp.equals("U")) {
				ps1.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);

				ps1.setString("PRC_CTLR", "R");
			}

			ps1.setString("XP_TYPE", xpType);

			ps1.setTimestamp("FROM_EXEC_TIME", new Timestamp(fromDate.getTime()));

			// The upper bound is exclusive, so move it to the start of the following day.
			Calendar cd = Calendar.getInstance();
			cd.setTime(toDate);
			// For example, a TO_DATE at midnight on the 10th becomes midnight on the 11th, so
			// every time on the 10th passes the "<" test.
			cd.add(Calendar.DAY_OF_MONTH, 1);
			toDate = cd.getTime();
			ps1.setTimestamp("TO_EXEC_TIME", new Timestamp(toDate.getTime()));

			RecordSetHelper.loadFromResultSet(ps1.executeQuery(), rs1);

			ps1.close();
		}
		catch (Exception ex) {
			// Unlike SalesPriceJobWaiter.execute, this read-only path does not mark the
			// transaction for rollback.
			ExceptionFormat.format(ex, errMsg);
			return false;
		}
		return true;
	}
}
