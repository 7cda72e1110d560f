package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Serves the demand list for one ADM record. The query's shape depends on three switches: the
 * record's BXI_ENABLED flag (box rows or product rows), its ADM_DIR ("S", "D" or "P"), and which
 * optional ADM_* restriction tables hold rows for it.
 */
public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {

	/**
	 * param is an Object[] holding {UNIT_ID as BigDecimal, ADM_NUM as String}. option must map
	 * "FULL_SPEC" to a Boolean, because a missing key fails on unboxing. Rows are loaded into the
	 * RecordSet passed in recordset. Any exception is written to error and the method returns
	 * false instead of throwing.
	 */
	public boolean listDemand(Object param, Object option, Object cond,
			VariantHolder<Object> recordset, VariantHolder<String> error)
			throws RemoteException {

		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
			String admNum = (String) ((Object[]) param)[1];
			RecordSet recordSet = (RecordSet) recordset.value;
			boolean fullSpec = (Boolean) ((HashMap) option).get("FULL_SPEC");

			//得到bxiEnabled以及调拨方向
			boolean bxiEnabled;
			String admDir;

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			namedStatement.prepare("SELECT ADM_DIR, BXI_ENABLED FROM ADM WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("ADM_NUM", admNum);

			ResultSet rs = namedStatement.executeQuery();

			// The result of next() is not checked. If no ADM row matches, the getString calls
			// below throw, and the method returns false through the catch block.
			rs.next();

			bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			admDir = rs.getString("ADM_DIR");

			rs.close();

			// ADM_NUM is written straight into the SQL text in many joins below, so single quotes
			// are doubled to keep the literal closed. For example, A'1 becomes 'A''1'.
			String admNumLiteral = admNum.replace("'", "''");

			//是否含有仓库、经销商、门店、调拨任务以及调拨品类
			int hasWareh = 0;
			int hasVde = 0;
			int hasShop = 0;
			int hasTask = 0;
			int hasProdCls = 0;

			//仓库、经销商及门店排序序号
			BigDecimal warehSeqNum = BigDecimal.ONE;
			BigDecimal vdeSeqNum = BigDecimal.ONE;
			BigDecimal shopSeqNum = BigDecimal.ONE;

			//生成仓库、经销商及门店排序序号
			namedStatement.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS WAREH_MAX_SEQ_NUM " +
					"FROM ADM_WAREH WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("ADM_NUM", admNum);

			rs = namedStatement.executeQuery();

			int cnt = 0;

			if (rs.next()) {
				cnt = (rs.getInt("CNT"));

				BigDecimal warehMaxSeqNum = rs.getBigDecimal("WAREH_MAX_SEQ_NUM");

				if (warehMaxSeqNum == null || warehMaxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
					warehSeqNum = BigDecimal.ONE;
				} else {
					warehSeqNum = warehMaxSeqNum.add(BigDecimal.ONE);
				}
			}

			// The has* flags decide whether an INNER JOIN to that restriction table is added. With
			// no rows, the join would drop every row, so an empty table means "no restriction".
			if (cnt > 0) {
				hasWareh = 1;
			}

			namedStatement.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS VDE_MAX_SEQ_NUM " +
					"FROM ADM_VDE WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("ADM_NUM", admNum);

			rs = namedStatement.executeQuery();

			cnt = 0;

			if (rs.next()) {
				cnt = (rs.getInt("CNT"));

				BigDecimal vdeMaxSeqNum = rs.getBigDecimal("VDE_MAX_SEQ_NUM");

				if (vdeMaxSeqNum == null || vdeMaxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
					vdeSeqNum = BigDecimal.ONE;
				} else {
					vdeSeqNum = vdeMaxSeqNum.add(BigDecimal.ONE);
				}
			}

			if (cnt > 0) {
				hasVde = 1;
			}

			namedStatement.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS SHOP_MAX_SEQ_NUM " +
					"FROM ADM_SHOP WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("ADM_NUM", admNum);

			rs = namedStatement.executeQuery();

			cnt = 0;

			if (rs.next()) {
				cnt = (rs.getInt("CNT"));

				BigDecimal shopMaxSeqNum = rs.getBigDecimal("SHOP_MAX_SEQ_NUM");

				if (shopMaxSeqNum == null || shopMaxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
					shopSeqNum = BigDecimal.ONE;
				} else {
					shopSeqNum = shopMaxSeqNum.add(BigDecimal.ONE);
				}
			}

			if (cnt > 0) {
				hasShop = 1;
			}

			//未指定排序时使用的序号，排在所有已指定序号之后
			BigDecimal maxSeqNum = shopSeqNum.multiply(vdeSeqNum.multiply(warehSeqNum));

			//检查是否包含调拨任务以及是否存在调拨品类
			namedStatement.prepare("SELECT COUNT(*) AS CNT FROM ADM_TASK WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("ADM_NUM", admNum);

			rs = namedStatement.executeQuery();

			cnt = 0;

			if (rs.next()) {
				cnt = (rs.getInt("CNT"));
			}

			if (cnt > 0) {
				hasTask = 1;
			}

			namedStatement.prepare("SELECT COUNT(*) AS CNT FROM ADM_PROD_CLS WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("ADM_NUM", admNum);

			rs = namedStatement.executeQuery();

			cnt = 0;

			if (rs.next()) {
				cnt = (rs.getInt("CNT"));
			}

			if (cnt > 0) {
				hasProdCls = 1;
			}

			String selectStr = "";
			String whereStr = "";
			String orderStr = "";
			String having = "";
			String groupBy = "";

			String fullColumn = "D.UNIT_ID, D.DOC_TYPE, D.DOC_NUM, D.RCV_UNIT_ID, D.RCV_WAREH_ID";

			// unitId is concatenated as BigDecimal text rather than bound, because these fragments
			// become derived tables that are nested again and again. Only the outermost
			// :UNIT_ID/:ADM_NUM are bound, at the end.
			String pscWhere = "WHERE C.UNIT_ID = " + unitId + " AND A.IMPL_BY_INS = '" + "T" +
					"' AND A.IS_PU_ITMD = '" + "F" + "' AND A.IS_SL_ITMD = '" + "F" +
					"' AND A.PROGRESS = '" + "CK" + "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled) +
					"' AND C.SUSPENDED = '" + "F" + "' AND A.CANCELLED = '" + "F" +
					"' AND A.EFFECTIVE = '" + "T" + "'";

			String ibcWhere = "WHERE A.UNIT_ID = " + unitId + " AND A.IMPL_BY_INS = '" + "T" +
					"' AND A.PROGRESS = '" + "CK" + "' AND A.SUSPENDED = '" + "F" +
					"' AND A.CANCELLED = '" + "F" + "' AND A.EFFECTIVE = '" + "T" +
					"' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled) + "'";

			// Each branch unions SLC rows built from PSC and IBC rows into one derived table D
			// with the same column list. Both halves of a UNION ALL must keep identical column
			// order.
			if (bxiEnabled) {
				selectStr = "SELECT C.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, " +
						"A.VENDEE_ID AS RCV_UNIT_ID, A.VDE_WAREH_ID AS RCV_WAREH_ID, " +
						(hasVde == 1 ? "V.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
						"B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.UNIT_QTY, B.SAT_ID, " +
						"B.BOX - $IIF$(B.DELIV_BOX IS NULL, 0, B.DELIV_BOX) AS DMD_BOX FROM " +
						(hasVde == 1 ? "(":"") + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
						"INNER JOIN PSC_BXI B ON(A.PSC_NUM = B.PSC_NUM)) " +
						(hasVde == 1 ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId +
								" AND V.ADM_NUM = '" + admNumLiteral + "' AND A.VENDEE_ID = V.VENDEE_ID)) ":"") +
						pscWhere + " UNION ALL " + "SELECT A.UNIT_ID, '" + "IBC" +
						"' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
						"A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
						(hasShop == 1 ? "S.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
						"B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.UNIT_QTY, B.SAT_ID, " +
						"B.BOX - $IIF$(B.DELIV_BOX IS NULL, 0, B.DELIV_BOX) AS DMD_BOX FROM " +
						(hasShop == 1 ? "(":"") + "(IBC A INNER JOIN IBC_BXI B ON (A.IBC_NUM = B.IBC_NUM)) " +
						(hasShop == 1 ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId +
								" AND S.ADM_NUM = '" + admNumLiteral + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) ":"") +
						ibcWhere;
						
				// The box variant measures demand as BOX minus DELIV_BOX, with NULL taken as 0.
				// Only rows still owing a positive amount are kept.
				whereStr = "D.DMD_BOX > 0";
			} else {
				if (admDir.equals("D")) {
					// The second half of each union adds a row with DMD_QTY 0 for every
					// non-deleted PRODUCT sharing PROD_CLS_ID, COLOR_ID and EDITION with a
					// document line but absent from that document, which is checked by NOT EXISTS.
					// whereStr stays empty in this branch so those zero rows survive.
					if (fullSpec) { //要求完全规格，补齐同款同色同版的其余规格
						selectStr = "SELECT A.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, A.SLC_NUM AS DOC_NUM, " +
								"A.VENDEE_ID AS RCV_UNIT_ID, A.VDE_WAREH_ID AS RCV_WAREH_ID, " +
								(hasVde == 1 ? "V.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
								"A.PROD_ID, A.DMD_QTY FROM (" + (hasVde == 1 ? "(":"") +
								"SELECT C.UNIT_ID, C.SLC_NUM, A.VENDEE_ID, A.VDE_WAREH_ID, B.PROD_ID, " +
								"B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY " +
								"FROM ((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
								"INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) " +
								pscWhere + " UNION ALL " +
								"SELECT A.UNIT_ID, A.SLC_NUM, A.VENDEE_ID, A.VDE_WAREH_ID, B.PROD_ID, 0 AS DMD_QTY " +
								"FROM ((" +
								"SELECT DISTINCT A.PSC_NUM, A.VENDEE_ID, A.VDE_WAREH_ID, C.UNIT_ID, C.SLC_NUM, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION " +
								"FROM (((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
								"INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) " +
								"INNER JOIN PRODUCT D ON (B.PROD_ID = D.PROD_ID)) " + pscWhere +
								") A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION)) " +
								"WHERE B.DELETED = '"+ "F" + "' AND NOT EXISTS " +
								"(SELECT 1 FROM PSC_DTL C WHERE C.PSC_NUM = A.PSC_NUM AND C.PROD_ID = B.PROD_ID)" +
								")A " +
								(hasVde == 1 ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId +
										" AND V.ADM_NUM = '" + admNumLiteral + "' AND A.VENDEE_ID = V.VENDEE_ID)) " : "") +
								" UNION ALL " +
								"SELECT A.UNIT_ID, '" + "IBC" +
								"' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
								"A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
								(hasShop == 1 ? "S.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
								"A.PROD_ID, A.DMD_QTY FROM (" +
								(hasShop == 1 ? "(":"") + "SELECT A.UNIT_ID, A.IBC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_ID, " +
								"B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY " +
								"FROM (IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) " +
								ibcWhere + " UNION ALL SELECT A.UNIT_ID, A.IBC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_ID, 0 AS DMD_QTY " +
								"FROM (" +
								"SELECT A.UNIT_ID, A.IBC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION " +
								"FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
								"INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) " +
								ibcWhere + ") A INNER JOIN PRODUCT B " +
								"ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION) " +
								"WHERE B.DELETED = '"+ "F" + "' AND NOT EXISTS " +
								"(SELECT 1 FROM IBC_DTL C WHERE C.UNIT_ID = A.UNIT_ID AND C.IBC_NUM = A.IBC_NUM AND C.PROD_ID = B.PROD_ID)" +
								") A " +
								(hasShop == 1 ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId +
										" AND S.ADM_NUM = '" + admNumLiteral + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) ":"");
					} else { //要求产品规格
						selectStr = "SELECT C.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, " +
								"A.VENDEE_ID AS RCV_UNIT_ID, A.VDE_WAREH_ID AS RCV_WAREH_ID, " +
								(hasVde == 1 ? "V.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
								"B.PROD_ID, B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY FROM " +
								(hasVde == 1 ? "(":"") + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
								"INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) " +
								(hasVde == 1 ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId +
										" AND V.ADM_NUM = '" + admNumLiteral + "' AND A.VENDEE_ID = V.VENDEE_ID)) ":"") +
								pscWhere + " UNION ALL " + "SELECT A.UNIT_ID, '" + "IBC" +
								"' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
								"A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
								(hasShop == 1 ? "S.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
								"B.PROD_ID, B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY FROM " +
								(hasShop == 1 ? "(":"") + "(IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) " +
								(hasShop == 1 ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId +
										" AND S.ADM_NUM = '" + admNumLiteral + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) ":"") +
								ibcWhere;
						whereStr = "D.DMD_QTY > 0";
					}
				} else {
					selectStr = "SELECT C.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, " +
							"A.VENDEE_ID AS RCV_UNIT_ID, A.VDE_WAREH_ID AS RCV_WAREH_ID, " +
							(hasVde == 1 ? "V.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
							"B.PROD_ID, B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY FROM " +
							(hasVde == 1 ? "(":"") + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) " +
							"INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) " +
							(hasVde == 1 ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId +
									" AND V.ADM_NUM = '" + admNumLiteral + "' AND A.VENDEE_ID = V.VENDEE_ID)) ":"") +
							pscWhere + " UNION ALL " + "SELECT A.UNIT_ID, '" + "IBC" +
							"' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
							"A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, " +
							(hasShop == 1 ? "S.SEQ_NUM" : maxSeqNum.toString()) + " AS SEQ_NUM, " +
							"B.PROD_ID, B.QTY - $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) AS DMD_QTY FROM " +
							(hasShop == 1 ? "(":"") + "(IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) " +
							(hasShop == 1 ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId +
									" AND S.ADM_NUM = '" + admNumLiteral + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) ":"") +
							ibcWhere;
					whereStr = "D.DMD_QTY > 0";
				}
			}

			String fullSelect = "";
			// "S" starts from warehouse stock. Only warehouses owned by this unit, with
			// STK_ON_HAND above QTY_CMTD, contribute.
			if (admDir.equals("S")) { //按仓库可用库存
				if (bxiEnabled) {
					fullSelect = "SELECT WA.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, " +
							"D.COLOR_ID, D.EDITION, D.EGN_STR, WA.UNIT_QTY, WA.SAT_ID, " +
							(hasWareh == 1 ? "AW.SEQ_NUM * D.SEQ_NUM" : maxSeqNum.multiply(maxSeqNum).toString()) +
							" AS SEQ_NUM, " + fullColumn + ", D.DMD_BOX " +
							"FROM " + (hasWareh == 1 ? "(" : "") + (hasTask == 1 ? "(":"") + 
									(hasProdCls == 1? "(" : "") + "(((WAREH_AST WA INNER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) " +
									(hasWareh == 1 ? "INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = " + unitId +
											" AND AW.ADM_NUM = '" + admNumLiteral + "' AND WA.WAREH_ID = AW.WAREH_ID)) " : "") +
									(hasProdCls == 1 ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = " + unitId +
											" AND P.ADM_NUM = '" + admNumLiteral + "' AND WA.PROD_CLS_ID = P.PROD_CLS_ID)) " : "") +
									"INNER JOIN (" + selectStr + ")D " +
									"ON (WA.PROD_CLS_ID = D.PROD_CLS_ID AND WA.COLOR_ID = D.COLOR_ID AND WA.EDITION = D.EDITION AND WA.EGN_STR = D.EGN_STR)) " +
									(hasTask == 1? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
											" AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"") + 
									"INNER JOIN PROD_CLS B ON(WA.PROD_CLS_ID = B.PROD_CLS_ID)) ";
				} else {
					fullSelect = "SELECT C.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, D.PROD_ID, C.PROD_CODE, " +
							"C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
							(hasWareh == 1 ? "AW.SEQ_NUM * D.SEQ_NUM" : maxSeqNum.multiply(maxSeqNum).toString()) +
							" AS SEQ_NUM, " + fullColumn + ", D.DMD_QTY " +
							"FROM " + (hasWareh == 1 ? "(" : "") + (hasTask == 1 ? "(":"") + 
									(hasProdCls == 1? "(" : "") + "((((WAREH_STK WA INNER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) " +
									(hasWareh == 1 ? "INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = " + unitId +
											" AND AW.ADM_NUM = '" + admNumLiteral + "' AND WA.WAREH_ID = AW.WAREH_ID)) " : "") +
									"INNER JOIN (" + selectStr + ")D " +
									"ON (WA.PROD_ID = D.PROD_ID)) " +
									(hasTask == 1? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
											" AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"") +
									"INNER JOIN PRODUCT C ON (WA.PROD_ID = C.PROD_ID)) " +
									"INNER JOIN PROD_CLS B ON(C.PROD_CLS_ID = B.PROD_CLS_ID)) " +
									(hasProdCls == 1? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = " + unitId +
											" AND P.ADM_NUM = '" + admNumLiteral + "' AND B.PROD_CLS_ID = P.PROD_CLS_ID)) " : "");
				}

				// The stock filter is appended with AND only when a demand filter already exists.
				// In the fullSpec case it stands alone.
				if (whereStr.length() > 0) {
					whereStr += " AND ";
				}

				whereStr += " W.OWNER_ID = " + unitId + " AND WA.STK_ON_HAND > WA.QTY_CMTD";
			} else if (admDir.equals("D")) { //按需求单据
				if (bxiEnabled) {
					fullSelect = "SELECT D.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, D.COLOR_ID, D.EDITION, D.EGN_STR, D.UNIT_QTY, D.SAT_ID, " +
							fullColumn + ", D.SEQ_NUM, D.DMD_BOX " +
							"FROM (" + (hasTask == 1 ? "(":"") + (hasProdCls == 1? "(" : "") + "(" + selectStr + ") D " +
							(hasTask == 1? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
									" AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"") + 
							(hasProdCls == 1? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = " + unitId +
									" AND P.ADM_NUM = '" + admNumLiteral + "' AND D.PROD_CLS_ID = P.PROD_CLS_ID)) " : "") + 
							" INNER JOIN PROD_CLS B ON (D.PROD_CLS_ID = B.PROD_CLS_ID)) ";
				} else {
					fullSelect = "SELECT C.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, D.PROD_ID, C.PROD_CODE, " +
							"C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
							fullColumn + ", D.SEQ_NUM, " +
							"D.DMD_QTY FROM ((" + (hasTask == 1 ? "(":"") + (hasProdCls == 1? "(" : "") + "(" + selectStr + ") D " +
							"INNER JOIN PRODUCT C ON (D.PROD_ID = C.PROD_ID)) " +
							"INNER JOIN PROD_CLS B ON (C.PROD_CLS_ID = B.PROD_CLS_ID)) " +
							(hasTask == 1? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
									" AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"") + 
							(hasProdCls == 1? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = " + unitId +
									" AND P.ADM_NUM = '" + admNumLiteral + "' AND B.PROD_CLS_ID = P.PROD_CLS_ID)) " : "");
				}
			} else if (admDir.equals("P")) { //直接按品类
				if (bxiEnabled) {
					fullSelect = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, D.COLOR_ID, D.EDITION, " +
							"D.EGN_STR, D.UNIT_QTY, D.SAT_ID, " +
							fullColumn + ", D.SEQ_NUM, D.DMD_BOX " +
							"FROM ((" + (hasTask == 1 ? "(":"") + "ADM_PROD_CLS A " +
							"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
							"INNER JOIN (" + selectStr + ") D " +
							"ON(B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
							(hasTask == 1 ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
									" AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"");
				} else {
					fullSelect = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, C.PROD_ID, C.PROD_CODE, " +
							"C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
							fullColumn + ", D.SEQ_NUM, " +
							"D.DMD_QTY FROM (((" + (hasTask == 1 ? "(":"") + "ADM_PROD_CLS A " +
							"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
							"INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) " +
							"INNER JOIN (" + selectStr + ") D " +
							"ON(C.PROD_ID = D.PROD_ID)) " +
							(hasTask == 1 ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId +
									" AND T.ADM_NUM = '" + admNumLiteral + "' AND D.DOC_TYPE = T.DOC_TYPE AND D.DOC_NUM = T.DOC_NUM)) ":"");
				}

				if (whereStr.length() > 0) {
					whereStr += " AND ";
				}

				whereStr += "A.UNIT_ID = " + unitId + " AND A.ADM_NUM = '" + admNumLiteral + "'";
			}

			// The caller's cond is merged into the WHERE clause here. The resulting JDBC text is
			// then nested as derived table A, so it is taken before the statement is prepared
			// again.
			ProvideHelper.composeSql(namedStatement, fullSelect, whereStr, orderStr, groupBy, having, cond, null);
			fullSelect = namedStatement.getJdbcSql();

			// Totals already placed on PSO and IBO orders in the listed PROGRESS states and not
			// cancelled, per document and item. With ADM_TASK rows, the totals are limited to the
			// task's documents.
			String task = "";
			if (bxiEnabled) {
				task = (hasTask == 1 ? "SELECT A.UNIT_ID, A.DOC_TYPE, A.DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.ADM_QTY FROM ((":"")
					+ "SELECT A.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, E.SLC_NUM AS DOC_NUM, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, SUM(D.BOX) AS ADM_QTY " +
					"FROM ((((SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
					"INNER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM)) " +
					"INNER JOIN SLC E ON (C.PSC_NUM = E.PSC_NUM)) " +
					"INNER JOIN PSO_BXI D ON (B.PSO_NUM = D.PSO_NUM)) " +
					"WHERE A.UNIT_ID = " + unitId + " AND B.PROGRESS IN ('" + "CN" +
					"','" + "EK" + "','" + "RK" + "','" +
					"CK" + "','" + "DG" + "') AND B.CANCELLED = '" +
					"F" + "' AND C.BXI_ENABLED = '" +
					"T" + "' GROUP BY A.UNIT_ID, E.SLC_NUM, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR" +
					" UNION ALL " +
					"SELECT A.UNIT_ID, '" + "IBC" + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, SUM(C.BOX) AS ADM_QTY " +
					"FROM ((IBC A INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
					"INNER JOIN IBO_BXI C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM)) " +
					"WHERE A.UNIT_ID = " + unitId + " AND B.PROGRESS IN ('" + "CN" +
					"','" + "CK" + "','"+ "DG" + "') AND A.BXI_ENABLED = '" +
					"T" + "' AND B.CANCELLED = '" +
					"F" + "' GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR" +
					(hasTask == 1 ? ") A INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId + " AND T.ADM_NUM = '" + admNumLiteral +
							"' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) ":"");
			} else {
				task = (hasTask == 1 ? "SELECT A.UNIT_ID, A.DOC_TYPE, A.DOC_NUM, A.PROD_ID, A.ADM_QTY FROM ((":"")
					+ "SELECT A.UNIT_ID, '" + "SLC" + "' AS DOC_TYPE, E.SLC_NUM AS DOC_NUM, D.PROD_ID, SUM(D.QTY) AS ADM_QTY " +
					"FROM ((((SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
					"INNER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM)) " +
					"INNER JOIN SLC E ON (C.PSC_NUM = E.PSC_NUM)) " +
					"INNER JOIN PSO_DTL D ON (B.PSO_NUM = D.PSO_NUM)) " +
					"WHERE A.UNIT_ID = " + unitId + " AND B.PROGRESS IN ('" + "CN" +
					"','" + "EK" + "','" + "RK" + "','" +
					"CK" + "','" + "DG" + "') AND B.CANCELLED = '" +
					"F" + "' AND C.BXI_ENABLED = '" +
					"F" + "' GROUP BY A.UNIT_ID, E.SLC_NUM, D.PROD_ID" +
					" UNION ALL " +
					"SELECT A.UNIT_ID, '" + "IBC" + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, C.PROD_ID, SUM(C.QTY) AS ADM_QTY " +
					"FROM ((IBC A INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
					"INNER JOIN IBO_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM)) " +
					"WHERE A.UNIT_ID = " + unitId + " AND B.PROGRESS IN ('" + "CN" +
					"','" + "CK" + "','"+ "DG" + "') AND A.BXI_ENABLED = '" +
					"F" + "' AND B.CANCELLED = '" +
					"F" + "' GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_ID" +
					(hasTask == 1 ? ") A INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId + " AND T.ADM_NUM = '" + admNumLiteral +
							"' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) ":"");
			}

			//得到调拨数量并得到欠数
			String fullSql = "";
			
			if (bxiEnabled) {
				fullSql = "SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, " +
					"A.COLOR_ID, A.EDITION, A.EGN_STR, A.UNIT_QTY, A.SAT_ID, " +
					"A.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
					"A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
					"A.UNIT_ID, A.DOC_TYPE, A.DOC_NUM, A.SEQ_NUM, " +
					"A.DMD_BOX - $IIF$(Q.ADM_QTY IS NULL, 0, Q.ADM_QTY) AS DMD_BOX, " +
					"S.UNIT_CODE AS BXI_UNIT_CODE, S.UNIT_NAME AS BXI_UNIT_NAME, " +
					"B.ALLOC_BOX FROM ((((((((" + fullSelect + ")A LEFT OUTER JOIN " +
					"(SELECT UNIT_ID, ADM_NUM, DOC_TYPE, DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SUM(BOX) AS ALLOC_BOX " +
					"FROM ADM_BXI_ALLOC WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
					"GROUP BY UNIT_ID, ADM_NUM, DOC_TYPE, DOC_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR) B " +
					"ON (A.DOC_TYPE = B.DOC_TYPE AND A.DOC_NUM = B.DOC_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID " +
					"AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) " +
					"LEFT OUTER JOIN (" + task + ") Q ON " +
					"(A.UNIT_ID = Q.UNIT_ID AND A.DOC_TYPE = Q.DOC_TYPE AND A.DOC_NUM = Q.DOC_NUM AND A.PROD_CLS_ID = Q.PROD_CLS_ID " +
					"AND A.COLOR_ID = Q.COLOR_ID AND A.EDITION = Q.EDITION AND A.EGN_STR = Q.EGN_STR)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.UNIT_ID = G.OWNER_ID AND A.RCV_UNIT_ID = G.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_UNIT_ID = J.OWNER_ID AND A.RCV_WAREH_ID = J.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT S ON (" +
					"S.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, " +
					"$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) " +
					"ORDER BY A.SEQ_NUM, A.DOC_TYPE, A.DOC_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR";	
				
			} else {
				fullSql = "SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.PROD_ID, " +
					"A.PROD_CODE, A.COLOR_ID, A.EDITION, A.SPEC_ID, " +
					"A.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
					"A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
					"A.UNIT_ID, A.DOC_TYPE, A.DOC_NUM, A.SEQ_NUM, " +
					"A.DMD_QTY - $IIF$(Q.ADM_QTY IS NULL, 0, Q.ADM_QTY) AS DMD_QTY, B.ALLOC_QTY " +
					"FROM (((((((" + fullSelect + ")A LEFT OUTER JOIN " +
					"(SELECT UNIT_ID, ADM_NUM, DOC_TYPE, DOC_NUM, PROD_ID, SUM(QTY) AS ALLOC_QTY " +
					"FROM ADM_DTL_ALLOC WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
					"GROUP BY UNIT_ID, ADM_NUM, DOC_TYPE, DOC_NUM, PROD_ID) B ON " +
					"(A.DOC_TYPE = B.DOC_TYPE AND A.DOC_NUM = B.DOC_NUM AND A.PROD_ID = B.PROD_ID)) " +
					"LEFT OUTER JOIN (" + task + ") Q ON " +
					"(A.UNIT_ID = Q.UNIT_ID AND A.DOC_TYPE = Q.DOC_TYPE AND A.DOC_NUM = Q.DOC_NUM AND A.PROD_ID = Q.PROD_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.UNIT_ID = G.OWNER_ID AND A.RCV_UNIT_ID = G.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_UNIT_ID = J.OWNER_ID AND A.RCV_WAREH_ID = J.UNIT_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) " +
					"ORDER BY A.SEQ_NUM, A.DOC_TYPE, A.DOC_NUM, A.PROD_ID";
			}

			namedStatement.prepare(fullSql);

			// Binds the two named parameters in the ADM_BXI_ALLOC or ADM_DTL_ALLOC subquery.
			// Everything else in the text is already literal.
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("ADM_NUM", admNum);

			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSet);

			namedStatement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}
}
