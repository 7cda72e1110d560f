package com.jalratro.crosslink.purchase.order.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Purchase return contract service. It holds the SQL for a contract's header, item lines, box
 * lines and cost lines, and it registers and deregisters the goods delivery task tied to a
 * contract.
 */
public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {
	private static final String returnContractQuery;
	private static final String itemLinesQuery;
	private static final String bxiLinesQuery;
	private static final String appCostQuery;
	private static final ResourceBundle resourceBundle;

	static {
		// A is PRC and B is RTC. All lookups for names and numbers are LEFT OUTER joins, so a
		// contract row is still returned when an optional unit, warehouse, person or category is
		// not set. The query has no WHERE clause of its own.
		returnContractQuery = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDEE_ID,"
				+ " B.PRC_GEN, A.PRC_NUM, A.RTC_NUM, A.PRC_TYPE, A.PR_BRDG_MODE, "
				+ " B.IS_PR_ITMD, B.IS_SR_ITMD, B.DOC_DATE, B.RTC_TYPE,"
				+ " B.PSC_REQD, B.PSC_NUM, Z.PUC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV,"
				+ " B.TASKS_IN_RCV, U.PSA_CTLR, B.VENDER_ID, F.UNIT_CODE AS VENDER_CODE, F.UNIT_NAME AS VENDER_NAME, R.UNIT_NUM AS VENDER_NUM,"
				+ " B.VDE_FSCL_UNIT_ID, B.VDR_INVD, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME,"
				+ " B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME,"
				+ " B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME,"
				+ " B.SPL_ENABLED, B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_AUTO_CHK,"
				+ " B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME,"
				+ " B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME,"
				+ " B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME,"
				+ " B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME,"
				+ " B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.SRC_GEN, B.DR_DIFF_JGD,"
				+ " B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL,"
				+ " B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME,"
				+ " B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_ADDR,"
				+ " B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV,"
				+ " B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV,"
				+ " B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV,"
				+ " B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME,"
				+ " B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM,"
				+ " B.REMARKS, A.CHKR_ID, "
				+ " K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED,"
				+ " A.AC_REQD, A.AC_BND, A.AC_BNDR_ID, P.PRSNL_NUM AS AC_BNDR_NUM, O.FULL_NAME AS AC_BNDR_NAME, A.AC_BND_TIME, A.SR_FWDD,"
				+ " B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2 "
				+ " FROM ((((((((((((((((((((((((((((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
				+ " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL O ON (A.AC_BNDR_ID = O.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AC_BNDR_ID = P.PRSNL_ID))"
				+ " LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID)) "
				+ " LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID)) "
				+ " LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID)) "
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDEE_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID))"
				+ " LEFT OUTER JOIN VENDER U ON (B.VENDEE_ID = U.OWNER_ID AND B.VENDER_ID = U.VENDER_ID)) LEFT OUTER JOIN PUC Z ON (B.PSC_NUM = Z.PSC_NUM))";

		// The INNER joins to PRODUCT and PROD_CLS drop any detail line whose product or class row
		// is missing.
		itemLinesQuery = "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, "
				+ "C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, "
				+ " B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.REMARKS"
				+ " FROM (((PRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

		bxiLinesQuery = "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, "
				+ "B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM,"
				+ " B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, "
				+ "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
				+ " D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV "
				+ " FROM ((((("
				+ "PRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN "
				+ " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN "
				+ " (SELECT "
				+ " A.RTC_NUM, B.PROD_CLS_ID, "
				+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, "
				+ " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, "
				+ " MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV "
				+ " FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
				+ " GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D "
				+ " ON (B.RTC_NUM = D.RTC_NUM AND "
				+ " B.PROD_CLS_ID = D.PROD_CLS_ID)) "
				+ " LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) "
				+ " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, "
				+ "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";

		// Cost lines are matched on both the unit and the PRC number, because a PRC number is only
		// unique within its unit.
		appCostQuery = "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.APP_COST "
				+ "FROM ((PRC A INNER JOIN PRC_AC B ON "
				+ "(A.UNIT_ID = B.UNIT_ID AND A.PRC_NUM = B.PRC_NUM)) INNER JOIN "
				+ " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

		// The bundle is loaded from "<this package>.Res". The class fails to load if that bundle
		// is missing.
		resourceBundle = ResourceBundle.getBundle(PurchaseReturnContractWaiter.class
				.getPackage().getName()
				+ ".Res");
	}

	/**
	 * Registers a delivery task for the contract's outstanding quantity and value. The key must be
	 * an Object[] with the unit id (BigDecimal) at 0 and the PRC number (String) at 1; any other
	 * shape throws ClassCastException.
	 */
	private void registerDeliveryTask(Object key,
			Boolean autoExec) throws Exception {
		BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
		String prcNum = (String) (((Object[]) key)[1]);

		NamedStatement statement = new NamedStatement(TxUnit.getConnection());

		statement.prepare(
				"SELECT B.DOC_DATE, B.MULTI_IMPL, B.IS_CMS,"
						+ " B.VDE_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID,"
						+ " B.VENDER_ID, B.VDR_WAREH_ID,"
						+ " B.TTL_QTY - $IIF$(B.TTL_DELIV_QTY IS NULL, 0, B.TTL_DELIV_QTY) AS TTL_QTY,"
						+ " B.TTL_VAL - $IIF$(B.TTL_DELIV_VAL IS NULL, 0, B.TTL_DELIV_VAL) AS TTL_VAL,"
						+ " B.REMARKS" + " FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
						+ " LEFT OUTER JOIN WAREH C ON (B.VDE_WAREH_ID = C.WAREH_ID)"
						+ " WHERE A.UNIT_ID = " + ":UNIT_ID AND A.PRC_NUM = " + ":PRC_NUM");
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setString("PRC_NUM", prcNum);

		ResultSet resultSet = statement.executeQuery();

		// If no contract matches, no task is registered and no error is raised.
		if (resultSet.next()) {
			HashMap taskAttrs = new HashMap();

			taskAttrs.put("WAREH_ID", resultSet.getBigDecimal("VDE_WAREH_ID"));
			taskAttrs.put("TASK_DOC_DATE", resultSet.getDate("DOC_DATE"));
			// The delivery mode is decided only by the IS_CMS flag.
			taskAttrs.put("DELIV_MODE",
					BoolStr.getBoolean(resultSet.getString("IS_CMS"))
							? "CDPR" : "PURT");
			taskAttrs.put("RCV_UNIT_ID", resultSet.getBigDecimal("VENDER_ID"));
			taskAttrs.put("RCV_WAREH_ID",
					resultSet.getBigDecimal("VDR_WAREH_ID"));
			taskAttrs.put("MULTI_IMPL", resultSet.getString("MULTI_IMPL"));
			taskAttrs.put("TTL_QTY", resultSet.getBigDecimal("TTL_QTY"));
			taskAttrs.put("TTL_VAL", resultSet.getBigDecimal("TTL_VAL"));

			// AUTO_EXEC is left out entirely when autoExec is null, so the task side sees no value
			// rather than false.
			if (autoExec != null) {
				taskAttrs.put("AUTO_EXEC", BoolStr.getString(autoExec));
			}

			taskAttrs.put("REMARKS", resultSet.getString("REMARKS"));

			BigDecimal unitId2 = resultSet.getBigDecimal("DELIV_UNIT_ID");

			// Fall back to the contract's own unit when the warehouse has no owner
			if (unitId2 == null) {
				unitId2 = unitId;
			}

			// Every needed column is copied out before the cursor is closed, and that happens
			// before the other service is called.
			resultSet.close();

			GoodsDeliveryTaskHome taskWaiter = (GoodsDeliveryTaskHome) WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			VariantHolder bool = new VariantHolder();

			// On failure, the reason is returned through bool.value and rethrown as the exception
			// message.
			if (!taskWaiter.register(unitId2, "PRC", unitId, prcNum, taskAttrs,
					bool)) {
				throw new Exception((String) (bool.value));
			}
		}

		statement.close();
	}

	/**
	 * Removes the delivery task registered for the contract. It uses the same key layout as
	 * registerDeliveryTask and the same rule for choosing the unit.
	 */
	private void deregisterDeliveryTask(Object key) throws Exception {
		BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
		String prcNum = (String) (((Object[]) key)[1]);

		NamedStatement statement = new NamedStatement(TxUnit.getConnection());

		statement.prepare(
				"SELECT C.OWNER_ID AS DELIV_UNIT_ID"
						+ " FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
						+ " LEFT OUTER JOIN WAREH C ON (B.VDE_WAREH_ID = C.WAREH_ID)"
						+ " WHERE A.UNIT_ID = " + ":UNIT_ID AND A.PRC_NUM = " + ":PRC_NUM");
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.setString("PRC_NUM", prcNum);

		ResultSet resultSet = statement.executeQuery();

		// If no contract matches, nothing is deregistered and no error is raised.
		if (resultSet.next()) {
			BigDecimal unitId2 = resultSet.getBigDecimal("DELIV_UNIT_ID");

			// This must match the fallback in registerDeliveryTask, or the task would be looked up
			// under a different unit from the one it was registered under.
			if (unitId2 == null) {
				unitId2 = unitId;
			}

			resultSet.close();

			GoodsDeliveryTaskHome taskWaiter = (GoodsDeliveryTaskHome) WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			VariantHolder bool = new VariantHolder();

			// On failure, the reason is returned through bool.value and rethrown as the exception
			// message.
			if (!taskWaiter.deregister(unitId2, "PRC", unitId, prcNum, bool)) {
				throw new Exception((String) (bool.value));
			}
		}

		statement.close();
	}

}
