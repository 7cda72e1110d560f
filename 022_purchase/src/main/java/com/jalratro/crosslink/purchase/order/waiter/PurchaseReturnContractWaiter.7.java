package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PurchaseReturnContractWaiter implements
		PurchaseReturnContractHome {

	/*
	 * Lists the return contracts of the current owner unit, restricted by the
	 * user's data privileges and starting date, into the record set held by
	 * results.
	 */
	public boolean list(Object criteria, VariantHolder<Object> results,
			VariantHolder<String> errorOut) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) results.value;
			// Maps each field name a caller may use in criteria to the qualified column it stands
			// for, so that filters are applied to the correct joined table. A field missing here
			// cannot be used as a criterion, even if the query returns it.
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("UNIT_ID", "A.UNIT_ID");
			map.put("UNIT_CODE", "C.UNIT_CODE");
			map.put("UNIT_NAME", "C.UNIT_NAME");
			map.put("VENDEE_ID", "B.VENDEE_ID");
			map.put("PRC_NUM", "A.PRC_NUM");
			map.put("RTC_NUM", "A.RTC_NUM");

			map.put("PRC_TYPE", "A.PRC_TYPE");
			map.put("DOC_DATE", "B.DOC_DATE");
			map.put("RTC_TYPE", "B.RTC_TYPE");
			map.put("PSC_REQD", "B.PSC_REQD");
			map.put("PSC_NUM", "B.PSC_NUM");
			map.put("PUC_NUM", "Z.PUC_NUM");
			map.put("MULTI_IMPL", "B.MULTI_IMPL");

			map.put("TASKS_IN_DELIV", "B.TASKS_IN_DELIV");
			map.put("TASKS_IN_RCV", "B.TASKS_IN_RCV");

			map.put("VENDER_ID", "B.VENDER_ID");
			map.put("VENDER_CODE", "F.UNIT_CODE");
			map.put("VENDER_NAME", "F.UNIT_NAME");
			map.put("VENDER_NUM", "R.UNIT_NUM");

			map.put("VDE_FSCL_UNIT_ID", "B.VDE_FSCL_UNIT_ID");
			map.put("VDR_INVD", "B.VDR_INVD");
			map.put("VDE_FSCL_UNIT_CODE", "M.UNIT_CODE");
			map.put("VDE_FSCL_UNIT_NAME", "M.UNIT_NAME");

			map.put("ST_UNIT_ID", "B.ST_UNIT_ID");
			map.put("ST_UNIT_NUM", "S2.UNIT_NUM");
			map.put("ST_UNIT_NAME", "S.UNIT_NAME");
			map.put("ST_WAREH_ID", "B.ST_WAREH_ID");
			map.put("ST_WAREH_NUM", "G.UNIT_NUM");
			map.put("ST_WAREH_NAME", "H.UNIT_NAME");

			map.put("VDE_WAREH_ID", "B.VDE_WAREH_ID");
			map.put("VDE_WAREH_NUM", "V.UNIT_NUM");
			map.put("VDE_WAREH_NAME", "W.UNIT_NAME");
			map.put("SPL_ENABLED", "B.SPL_ENABLED");
			map.put("EXBL_RATE", "B.EXBL_RATE");
			map.put("VDE_INVD", "B.VDE_INVD");
			map.put("PRC_AUTO_GEN", "B.PRC_AUTO_GEN");
			map.put("PRC_AUTO_CHK", "B.PRC_AUTO_CHK");

			map.put("VDR_FSCL_UNIT_ID", "B.VDR_FSCL_UNIT_ID");
			map.put("VDR_FSCL_UNIT_CODE", "N.UNIT_CODE");
			map.put("VDR_FSCL_UNIT_NAME", "N.UNIT_NAME");

			map.put("END_UNIT_ID", "B.END_UNIT_ID");
			map.put("END_UNIT_NUM", "T2.UNIT_NUM");
			map.put("END_UNIT_NAME", "T.UNIT_NAME");
			map.put("END_WAREH_ID", "B.END_WAREH_ID");
			map.put("END_WAREH_NUM", "D.UNIT_NUM");
			map.put("END_WAREH_NAME", "E.UNIT_NAME");

			map.put("VDR_WAREH_ID", "B.VDR_WAREH_ID");
			map.put("VDR_WAREH_NUM", "X.UNIT_NUM");
			map.put("VDR_WAREH_NAME", "Y.UNIT_NAME");

			map.put("SRC_AUTO_GEN", "B.SRC_AUTO_GEN");
			map.put("SRC_AUTO_CHK", "B.SRC_AUTO_CHK");
			map.put("SRC_GEN", "B.SRC_GEN");
			map.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");
			map.put("PRC_SITE", "B.PRC_SITE");
			map.put("REQD_DATE", "B.REQD_DATE");
			map.put("IS_CMS", "B.IS_CMS");
			map.put("RTNA_INVD", "B.RTNA_INVD");
			map.put("ACC_ENABLED", "B.ACC_ENABLED");
			map.put("RTN_ACC_SITE", "B.RTN_ACC_SITE");
			map.put("ACC_VAL", "B.ACC_VAL");
			map.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
			map.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
			map.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
			map.put("PROD_CAT_ID", "B.PROD_CAT_ID");
			map.put("PROD_CAT_NAME", "Q.PROD_CAT_NAME");
			map.put("RTN_TYPE", "B.RTN_TYPE");

			map.put("EXPD_DATE", "B.EXPD_DATE");
			map.put("DELIV_MTHD", "B.DELIV_MTHD");
			map.put("DELIV_PSTD", "B.DELIV_PSTD");
			map.put("DELIV_ADDR", "B.DELIV_ADDR");

			map.put("BXI_ENABLED", "B.BXI_ENABLED");
			map.put("TTL_QTY", "B.TTL_QTY");
			map.put("TTL_BOX", "B.TTL_BOX");
			map.put("TTL_VAL", "B.TTL_VAL");
			map.put("TTL_TAX", "B.TTL_TAX");
			map.put("TTL_MKV", "B.TTL_MKV");
			map.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
			map.put("TTL_DELIV_BOX", "B.TTL_DELIV_BOX");
			map.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");
			map.put("TTL_DELIV_TAX", "B.TTL_DELIV_TAX");
			map.put("TTL_DELIV_MKV", "B.TTL_DELIV_MKV");
			map.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
			map.put("TTL_RCV_BOX", "B.TTL_RCV_BOX");
			map.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");
			map.put("TTL_RCV_TAX", "B.TTL_RCV_TAX");
			map.put("TTL_RCV_MKV", "B.TTL_RCV_MKV");

			map.put("OPR_ID", "B.OPR_ID");
			map.put("OPR_CODE", "J.PRSNL_CODE");
			map.put("OPR_NAME", "J.FULL_NAME");
			map.put("OP_TIME", "B.OP_TIME");
			map.put("EFFECTIVE", "B.EFFECTIVE");
			map.put("PROGRESS", "B.PROGRESS");
			map.put("CANCELLED", "B.CANCELLED");

			map.put("REMARKS", "B.REMARKS");

			map.put("CHKR_ID", "A.CHKR_ID");
			map.put("CHKR_NUM", "K.PRSNL_NUM");
			map.put("CHKR_NAME", "L.FULL_NAME");
			map.put("CHK_TIME", "A.CHK_TIME");
			map.put("SUSPENDED", "A.SUSPENDED");
			map.put("AC_REQD", "A.AC_REQD");
			map.put("AC_BND", "A.AC_BND");
			map.put("AC_BNDR_ID", "A.AC_BNDR_ID");
			map.put("AC_BNDR_NUM", "P.PRSNL_NUM");
			map.put("AC_BNDR_NAME", "O.FULL_NAME");
			map.put("AC_BND_TIME", "A.AC_BND_TIME");
			map.put("SR_FWDD", "A.SR_FWDD");
			map.put("PRC_ATTR_1", "B.PRC_ATTR_1");
			map.put("PRC_ATTR_2", "B.PRC_ATTR_2");
			map.put("SRC_ATTR_1", "B.SRC_ATTR_1");
			map.put("SRC_ATTR_2", "B.SRC_ATTR_2");

			// Every join except the first two is LEFT OUTER, so a contract still appears when a
			// vendor, warehouse, person or category lookup finds nothing; those name and number
			// columns are then null. The owner tables are joined on owner and unit together, so
			// each number is the one recorded for that owner.
			String deliveryUrl = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDEE_ID, B.PRC_GEN, "
					+ "A.PRC_NUM, A.RTC_NUM, A.PRC_TYPE, A.PR_BRDG_MODE,  B.IS_PR_ITMD, B.IS_SR_ITMD, B.DOC_DATE, "
					+ "B.RTC_TYPE, B.PSC_REQD, B.PSC_NUM, Z.PUC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV, B.TASKS_IN_RCV, U.PSA_CTLR, "
					+ "B.VENDER_ID, F.UNIT_CODE AS VENDER_CODE, F.UNIT_NAME AS VENDER_NAME, R.UNIT_NUM AS VENDER_NUM, "
					+ "B.VDE_FSCL_UNIT_ID, B.VDR_INVD, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, "
					+ "B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME, "
					+ "B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME, B.SPL_ENABLED, B.EXBL_RATE, B.VDE_INVD, "
					+ "B.PRC_AUTO_GEN, B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, "
					+ "B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, "
					+ "B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME, B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, "
					+ "B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.SRC_GEN, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, "
					+ "B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_ADDR, "
					+ "B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, "
					+ "B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, "
					+ "B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, B.REMARKS, "
					+ "A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, A.AC_REQD, A.AC_BND, A.AC_BNDR_ID, P.PRSNL_NUM AS AC_BNDR_NUM, O.FULL_NAME AS AC_BNDR_NAME, A.AC_BND_TIME, A.SR_FWDD, "
					+ "B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2 " + " FROM (((((((((((((((((((((((((((("
					+ "PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN "
					+ "SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) LEFT OUTER JOIN "
					+ "SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN "
					+ "SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL O ON (A.AC_BNDR_ID = O.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AC_BNDR_ID = P.PRSNL_ID)) LEFT OUTER JOIN PROD_CAT Q ON "
					+ "(B.PROD_CAT_ID = Q.PROD_CAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID))  "
					+ "LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID))  "
					+ "LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN "
					+ "SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = "
					+ "Y.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDEE_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) "
					+ "LEFT OUTER JOIN VENDER U ON (B.VENDEE_ID = U.OWNER_ID AND B.VENDER_ID = U.VENDER_ID)) LEFT OUTER JOIN PUC Z ON (B.PSC_NUM = Z.PSC_NUM))";

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			// Rows are always limited to the session's owner unit, bound to :UNIT_ID after the SQL
			// is composed.
			StringBuffer whereClause = new StringBuffer(" A.UNIT_ID = :UNIT_ID");

			SysUserPaHome sup = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			SysParameterHome parameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String tag = parameterHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			VariantHolder aor = new VariantHolder();
			VariantHolder wpc = new VariantHolder();
			// The owner ID comes from the session context and is bound as the UNIT_ID parameter
			// further down.
			BigDecimal self = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// Checking the view privilege fills aor with whether every row may be seen and wpc
			// with the permitted IDs; a failed check aborts the listing with the message it left
			// in errorOut.
			if (!sup.examine(null, "PURCHASE_RETURN_CONTRACT_VIEW",
					aor, wpc, errorOut)) {
				throw new Exception((String) errorOut.value);
			}
			// Without access to all rows, restrict to the permitted vendors and/or warehouses.
			if (!((Boolean) aor.value).booleanValue()) {
				BigDecimal[] wp = (BigDecimal[]) wpc.value;
				// The clause always starts with the unit condition, so this check is always true
				// here; it keeps the AND correct if that starting condition is ever removed.
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				StringBuffer wps = new StringBuffer();
				// The permitted IDs are joined with commas, so IDs 3 and 7 give "3,7". If the
				// array is empty this yields "IN ()", which the database may reject.
				for (int i = 0; i < wp.length; ++i) {
					if (i > 0) {
						wps.append(",");
					}
					wps.append(wp[i]);
				}
				// The whole privilege test is wrapped in parentheses so that the OR in the default
				// branch cannot bind across the preceding AND on UNIT_ID.
				whereClause.append("(");
				// The privilege field parameter decides which columns the permitted IDs are
				// matched against. Any value other than the three named ones, including an empty
				// one, falls through to the OR form, which admits a row when either the vendor or
				// the vendee warehouse is permitted. A null parameter value would throw here and
				// end up as an error result.
				if (tag.equals("VENDER")) {
					whereClause.append("B.VENDER_ID IN (");
					whereClause.append(wps + ")");
				} else if (tag.equals("WAREHOUSE")) {
					whereClause.append("B.VDE_WAREH_ID IN (");
					whereClause.append(wps + ")");
				} else if (tag.equals("VENDER AND WAREHOUSE")) {
					// Under "VENDER AND WAREHOUSE" the same ID list is tested against both
					// columns, so a row needs a permitted vendor and a permitted vendee warehouse
					// at once.
					whereClause.append("B.VENDER_ID IN (");
					whereClause.append(wps + ") ");
					whereClause.append("AND B.VDE_WAREH_ID IN (");
					whereClause.append(wps + ")");
				} else {
					whereClause.append("B.VENDER_ID IN (");
					whereClause.append(wps + ") ");
					whereClause.append("OR B.VDE_WAREH_ID IN (");
					whereClause.append(wps + ")");
				}
				whereClause.append(")");
			}
			VariantHolder sda = new VariantHolder();
			if (!sup.getStartingDate(null, sda, errorOut)) {
				throw new Exception((String) errorOut.value);
			}
			if (sda.value != null) {
				if (whereClause.length() > 0) {
					// When no starting date is configured the list is not limited by document
					// date; otherwise only contracts dated on or after it are kept, compared as an
					// eight-digit yyyyMMdd string, so 5 March 2024 becomes '20240305'. The
					// $STRTODATE$ token is left for the statement layer to resolve.
					whereClause.append(" AND ");
				}
				whereClause
						.append("(B.DOC_DATE >= $STRTODATE$("
								+ "'"
								+ new SimpleDateFormat("yyyyMMdd")
										.format((Date) sda.value) + "'))");
			}
			// Combines the base query, the built where clause and the caller's criteria, ordering
			// the result by A.PRC_NUM.
			ProvideHelper.composeSql(stat, deliveryUrl,
					whereClause.toString(), "", "", "A.PRC_NUM", criteria, map);
			stat.setBigDecimal("UNIT_ID", self);
			// The results go into the record set the caller passed in results.value, which must
			// already hold a RecordSet.
			RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			stat.close();
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorOut);
			return false;
		}
		return true;
	}

}
