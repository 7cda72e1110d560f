package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class SalesReturnContractWaiter implements SalesReturnContractHome {
	// Loads a sales return contract: header, product details, bxi lines and app fees.
	public boolean get(Object criteria, VariantHolder<Object> recordSets, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
			String srcNum = (String) ((Object[]) criteria)[1];
			// Four record sets are created only when the caller passed a holder with no value, in
			// the order header, detail, bxi, app fee; a caller supplying its own array must keep
			// that order and length.
			if (recordSets != null && recordSets.value == null) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
			}
			// A null holder means existence is checked only and no rows are loaded.
			RecordSet rs = (recordSets != null) ? ((RecordSet[]) recordSets.value)[0] : null;
			RecordSet dtl = (recordSets != null) ? ((RecordSet[]) recordSets.value)[1] : null;
			RecordSet bxi = (recordSets != null) ? ((RecordSet[]) recordSets.value)[2] : null;
			RecordSet af = (recordSets != null) ? ((RecordSet[]) recordSets.value)[3] : null;
			boolean rtn = false;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDER_ID, A.SRC_NUM, A.RTC_NUM, A.SRC_TYPE, B.DOC_DATE, B.RTC_TYPE, A.SR_BRDG_MODE, B.IS_SR_ITMD, B.IS_PR_ITMD, B.PSC_REQD, B.PSC_NUM, Z.SLC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV,  B.TASKS_IN_RCV, U.PSA_CTLR, B.VENDEE_ID, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, R.UNIT_NUM AS VENDEE_NUM, B.VDE_FSCL_UNIT_ID, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME, B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME, B.SPL_ENABLED, B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_GEN, B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME, B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_PVN, B.DELIV_CTY, B.DELIV_DIST, B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, B.REMARKS, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, A.AF_REQD, A.AF_BND, A.AF_BNDR_ID, P.PRSNL_NUM AS AF_BNDR_NUM, O.FULL_NAME AS AF_BNDR_NAME, A.AF_BND_TIME, A.PR_FWDD,  B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2  FROM ((((((((((((((((((((((((((((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL O ON (A.AF_BNDR_ID = O.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AF_BNDR_ID = P.PRSNL_ID)) LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDER_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) LEFT OUTER JOIN VENDEE U ON (B.VENDER_ID = U.OWNER_ID AND B.VENDEE_ID = U.VENDEE_ID)) LEFT OUTER JOIN SLC Z ON (B.PSC_NUM = Z.PSC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);
			ResultSet rrs = ns.executeQuery();
			String prcSite = null;
			boolean vdeInvd = false;
			// With a record set the header is loaded into it and existence is its row count;
			// without one, only the first row is read and the cursor is closed here.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rrs, rs);
				rtn = (rs.recordCount() > 0);
				if (rtn) {
					// PRC_SITE and VDE_INVD are read from the first header row only; the query is
					// keyed by unit and number, so at most one contract row is expected.
					prcSite = rs.getRecord(0).getField("PRC_SITE").getString();
					vdeInvd = BoolStr.getBoolean(rs.getRecord(0).getField("VDE_INVD").getString());
				}
			} else {
				rtn = rrs.next();
				if (rtn) {
					prcSite = rrs.getString("PRC_SITE");
					vdeInvd = BoolStr.getBoolean(rrs.getString("VDE_INVD"));
				}
				rrs.close();
			}
			BigDecimal stbUnitId = null;
			String stbNum = null;
			// The delivered-price lookup runs only when PRC_SITE is "DL" and VDE_INVD reads true;
			// otherwise stbUnitId and stbNum stay null and the detail and bxi queries below take
			// their plain form without DELIV_* price columns.
			if (prcSite != null && prcSite.equals("DL") && vdeInvd) {
				// Finds, per stock unit, the highest STB_NUM among STB rows raised from this
				// contract's PRC documents whose GDN has reached progress "DD" and which are not
				// cancelled. Only the first grouped row is read, so if several units qualify,
				// which one is used depends on row order.
				ns.prepare("SELECT C.UNIT_ID, MAX(C.STB_NUM) AS STB_NUM FROM (((SRC A INNER JOIN PRC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN STB C ON (C.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.UNIT_ID = C.SRC_DOC_UNIT_ID AND B.PRC_NUM = C.SRC_DOC_NUM)) INNER JOIN GDN D ON (C.UNIT_ID = D.UNIT_ID AND C.STB_NUM = D.GDN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM AND D.PROGRESS = :PROGRESS AND C.CANCELLED = :CANCELLED GROUP BY C.UNIT_ID");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRC_NUM", srcNum);
				ns.setString("PROGRESS", "DD");
				ns.setString("CANCELLED", "F");
				ns.setString("SRC_DOC_TYPE", "PRC");
				rrs = ns.executeQuery();
				if (rrs.next()) {
					stbUnitId = rrs.getBigDecimal("UNIT_ID");
					stbNum = rrs.getString("STB_NUM");
				}
			}
			if (dtl != null) {
				// Both values must be present to join STB_DTL; the branch chosen here decides
				// whether the dtl record set carries DELIV_UNIT_PRICE, DELIV_DISC_RATE and
				// DELIV_FNL_PRICE, so callers see a different column layout depending on the price
				// site.
				if (stbUnitId != null && stbNum != null) {
					// Each DELIV_* column falls back to the contract's own price when no STB_DTL
					// row matches the product, so a product missing from the stock document still
					// shows a delivered price equal to its contract price.
					ns.prepare(new StringBuilder(String.valueOf(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SRC"),
							"SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL,  B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.REMARKS, $IIF$(E.PROD_ID IS NULL, B.UNIT_PRICE, E.UNIT_PRICE) AS DELIV_UNIT_PRICE,  $IIF$(E.PROD_ID IS NULL, B.DISC_RATE, E.DISC_RATE) AS DELIV_DISC_RATE,  $IIF$(E.PROD_ID IS NULL, B.FNL_PRICE, E.FNL_PRICE) AS DELIV_FNL_PRICE  FROM (((SRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  LEFT OUTER JOIN STB_DTL E  ON (E.UNIT_ID = :STB_UNIT_ID AND E.STB_NUM = :STB_NUM AND B.PROD_ID = E.PROD_ID)",
							"D"))).append(" WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM").toString());
					ns.setBigDecimal("STB_UNIT_ID", stbUnitId);
					ns.setString("STB_NUM", stbNum);
				} else {
					// Unlike the branch above, the appended WHERE has no leading space and relies
					// on the closing parenthesis of the FROM clause to separate it; adding text
					// after that parenthesis in the extended SQL must keep a separator.
					ns.prepare(new StringBuilder(String.valueOf(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SRC"),
							"SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL,  B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.REMARKS FROM (((SRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))",
							"D"))).append("WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM").toString());
				}
				// UNIT_ID and SRC_NUM are bound after prepare in both branches because each
				// prepare replaces the earlier statement and its parameters.
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRC_NUM", srcNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), dtl);
			}
			if (bxi != null) {
				if (stbUnitId != null && stbNum != null) {
					// The per-class subquery takes MAX of each price over all products of a class,
					// so a bxi line shows one price even when its products are priced differently;
					// DELIV_* follows the same per-product fallback to contract prices before the
					// MAX.
					ns.prepare(new StringBuilder(String.valueOf(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SRC"),
							"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, D.DELIV_UNIT_PRICE, D.DELIV_DISC_RATE, D.DELIV_FNL_PRICE  FROM (((((SRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN  (SELECT  A.RTC_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV, MAX($IIF$(C.UNIT_PRICE IS NULL, A.UNIT_PRICE, C.UNIT_PRICE)) AS DELIV_UNIT_PRICE, MAX($IIF$(C.DISC_RATE IS NULL, A.DISC_RATE, C.DISC_RATE)) AS DELIV_DISC_RATE, MAX($IIF$(C.FNL_PRICE IS NULL, A.FNL_PRICE, C.FNL_PRICE)) AS DELIV_FNL_PRICE FROM (RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN STB_DTL C ON (C.UNIT_ID = :STB_UNIT_ID AND C.STB_NUM = :STB_NUM AND A.PROD_ID = C.PROD_ID) GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D ON (B.RTC_NUM = D.RTC_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))  LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ",
							"C"))).append(" WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM").toString());
					ns.setBigDecimal("STB_UNIT_ID", stbUnitId);
					ns.setString("STB_NUM", stbNum);
				} else {
					ns.prepare(new StringBuilder(String.valueOf(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SRC"),
							"SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV  FROM (((((SRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN  (SELECT  A.RTC_NUM, B.PROD_CLS_ID,  MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,  MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE,  MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV  FROM RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)  GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D  ON (B.RTC_NUM = D.RTC_NUM AND  B.PROD_CLS_ID = D.PROD_CLS_ID))  LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ",
							"C"))).append("WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM").toString());
				}
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRC_NUM", srcNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxi);
			}
			// App fees are joined on unit and source number directly, not through RTC_NUM as the
			// other detail queries are.
			if (af != null) {
				ns.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.APP_FEE FROM ((SRC A INNER JOIN SRC_AF B ON (A.UNIT_ID = B.UNIT_ID AND A.SRC_NUM = B.SRC_NUM)) INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("SRC_NUM", srcNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), af);
			}
			// A missing contract is not an error: the detail sets are still queried and come back
			// empty, the message names the document and number, and false is returned.
			if (!rtn)
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						new Object[] { DataModel.getDefault().getCaption("SRC"), srcNum });
			return rtn;
		} catch (Exception e) {
			// Any failure, including a ClassCastException from a criteria array that is not a
			// BigDecimal and a String, is wrapped into a RemoteException with the formatted cause.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
}
