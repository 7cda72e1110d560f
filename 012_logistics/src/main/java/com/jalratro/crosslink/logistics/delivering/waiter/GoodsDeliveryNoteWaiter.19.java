package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * 送货单 Waiter
 */
public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
	/**
	 * 按商品、款式和箱三个层面汇总送货单的备货、挑货、复核与装箱数量。
	 * hasData 表示是否查到记录，valid 表示是否允许提取。
	 */
	public boolean validateFetch(
			Object input, VariantHolder<Boolean> hasData, VariantHolder<Boolean> valid,
			VariantHolder<Object> recordSets, VariantHolder<String> errorHolder) {

		try {
			// input must be an Object[] holding the unit id as a BigDecimal at index 0 and the
			// stocking-note number as a String at index 1. Any other shape throws, and the catch
			// below reports it as a failure.
			BigDecimal unitId = (BigDecimal)((Object[])input)[0];
			String stbNum     = (String)    ((Object[])input)[1];
			
			// recordSets.value must be a RecordSet[] of at least three slots, in the order
			// product, product class, box. Any slot may be null. A null slot only suppresses
			// loading of that level; it does not skip its query.
			RecordSet prodSet  = ((RecordSet[])recordSets.value)[0];
			RecordSet prodClsSet = ((RecordSet[])recordSets.value)[1];
			RecordSet boxSet   = ((RecordSet[])recordSets.value)[2];
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement.prepare(
				"SELECT A.WAREH_ID, " +
					"A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, " +
					"C.PICK_REQD, C.RCK_REQD " +
				"FROM ((STB A " +
				"INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
				"INNER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GDN_NUM))" +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM"
			);

			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("STB_NUM", stbNum);
			
			ResultSet rs = statement.executeQuery();
			
			// Only the first row is read. The flags below decide which quantity sources are
			// unioned into the three queries that follow.
			rs.next();
			
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean pickReqd   = BoolStr.getBoolean(rs.getString("PICK_REQD"));
			boolean rckReqd    = BoolStr.getBoolean(rs.getString("RCK_REQD"));
			boolean boxReqd    = BoolStr.getBoolean(rs.getString("BOX_REQD"));
			boolean boxSchd    = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
			
			rs.close();

			// These are the defaults before any query. hasData becomes true if any of the three
			// levels returns a row.
			hasData.value = false;
			valid.value = true;
			
			//通过系统参数判断箱号提货单是否能直接导入箱
			SysParameterHome sysParam = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
			/* 如果允许直接导入箱且送货单未排过箱，
			 * 则在没有备货明细时不要求装箱
			 * */
			if (BoolStr.getBoolean(sysParam.getValue("BOX_UP_DIRECTLY_ALLOWED")) &&
					!boxSchd){
				// The count joins to GDN, so a stocking note with detail lines but no matching
				// delivery note also counts as zero.
				statement.prepare(
				"SELECT COUNT(*) AS CNT FROM STB_DTL A " +
				" INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM) " +
				" WHERE B.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
				);
				
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("STB_NUM", stbNum);
				
				rs = statement.executeQuery();
				// An empty result and a zero count are treated the same. With no stocking detail,
				// boxing stops being required, and both the box unions and the box checks below
				// drop out.
				if (!rs.next() || rs.getInt("CNT") == 0)  boxReqd = false;
				rs.close();
			}

			// havingStmt collects one condition per required step. The first condition gets
			// "HAVING " and later ones get "OR ", so a row survives when any required quantity
			// differs from the expected quantity. For example, with DELIV_QTY 10 and PICK_QTY 8
			// the row is kept. If no step is required, the string stays empty and every product
			// row is returned.
			String havingStmt = "";
			String prodQueryStmt = 
				"SELECT A1.PROD_ID, B.PROD_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
					"A1.DELIV_QTY, A1.PICK_QTY, A1.RCK_QTY, A1.ABX_QTY, A1.BOX_QTY, " +
					"D.STK_ON_HAND " +
				"FROM $@ACCESS@(((" +
				"$ (SELECT A.PROD_ID, SUM(A.QTY) AS DELIV_QTY, SUM(A.PICK_QTY) AS PICK_QTY, " +
					"SUM(A.RCK_QTY) AS RCK_QTY, SUM(A.ABX_QTY) AS ABX_QTY, SUM(A.BOX_QTY) AS BOX_QTY " +
				"FROM (" +
				"SELECT B.PROD_ID, B.EXPD_QTY AS QTY, 0 AS PICK_QTY, 0 AS RCK_QTY, 0 AS ABX_QTY, 0 AS BOX_QTY " +
				"FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
				"WHERE A.UNIT_ID = " +
					unitId + " AND A.STB_NUM = :STB_NUM ";

			if (pickReqd) {
				prodQueryStmt = prodQueryStmt + 
					"UNION ALL " +
					"SELECT B.PROD_ID, 0 AS QTY, SUM(B.ACT_QTY) AS PICK_QTY, 0 AS RCK_QTY, 0 AS ABX_QTY, 0 AS BOX_QTY " +
					"FROM (PKN A INNER JOIN PKN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
					"WHERE A.UNIT_ID = " +
						unitId + " AND A.GDN_NUM = :STB_NUM " +
					"GROUP BY B.PROD_ID ";
				// Each union branch fills only its own column and puts 0 in the rest. The outer
				// SUM per PROD_ID therefore lines the sources up side by side. For example,
				// expected 10 plus picked 8 gives the row (10, 8, 0, 0, 0).
				havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.QTY) <> SUM(A.PICK_QTY) ";
			}

			if (rckReqd) {
				prodQueryStmt = prodQueryStmt + 
					"UNION ALL " +
					"SELECT B.PROD_ID, 0 AS QTY, 0 AS PICK_QTY, SUM(B.QTY) AS RCK_QTY, 0 AS ABX_QTY, 0 AS BOX_QTY " +
					"FROM (CKR A INNER JOIN CKR_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
					"WHERE A.UNIT_ID = " +
						unitId + " AND A.GDN_NUM = :STB_NUM " +
					"GROUP BY B.PROD_ID ";
				havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.QTY) <> SUM(A.RCK_QTY) ";
			}

			if (boxReqd) {
				prodQueryStmt = prodQueryStmt + 
					"UNION ALL " +
					"SELECT D.PROD_ID, 0 AS QTY, 0 AS PICK_QTY, 0 AS RCK_QTY, SUM(D.QTY) AS ABX_QTY, 0 AS BOX_QTY " +
					"FROM (((PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
					"INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE)) " +
					"INNER JOIN BOX_DTL D ON (C.BOX_CODE = D.BOX_CODE)) " +
					"WHERE A.UNIT_ID = " +
						unitId + " AND A.GDN_NUM = :STB_NUM " +
					"GROUP BY D.PROD_ID " +
					"UNION ALL " +
            		"SELECT B.PROD_ID, 0 AS QTY, 0 AS PICK_QTY, " +
                	"0 AS RCK_QTY, 0 AS ABX_QTY, SUM(B.QTY) AS BOX_QTY " +
                	"FROM (BXN A INNER JOIN BOX_DTL B " +
                	"ON (A.BOX_CODE = B.BOX_CODE)) " +
            		"WHERE A.REL_DOC_TYPE = '" + "GDN" + "' " +
               		"AND A.REL_DOC_UNIT_ID = " + unitId + " " +
               		"AND A.REL_DOC_NUM = :STB_NUM " +
               		"AND A.CANCELLED = '" + "F" + "' " +
            		"GROUP BY B.PROD_ID ";
				// The boxed quantity has two sources: boxes attached through picking notes (ABX)
				// and box notes tied to this delivery that are not cancelled (BOX). Their sum is
				// compared with the expected quantity, so 6 + 4 against 10 filters the row out.
				havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.QTY) <> SUM(A.ABX_QTY) + SUM(A.BOX_QTY) ";
			}
				
			// The closing text must match the opening parentheses and markers built into
			// prodQueryStmt above. Adding a join means adding both halves.
			prodQueryStmt = prodQueryStmt +
	
				") A GROUP BY A.PROD_ID " + 
				havingStmt + 
				" )A1 " +
				"LEFT OUTER JOIN PRODUCT B ON (A1.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
				"LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ " +
				"LEFT OUTER JOIN WAREH_STK D ON (D.WAREH_ID = " + warehId + " AND A1.PROD_ID = D.PROD_ID)$@ACCESS@)$ ";
			
			// The extender works on the finished statement, so ORDER BY is appended only after it
			// runs.
			prodQueryStmt = 
				DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("GDN"),
						prodQueryStmt,
						"C;B"
				);
			
			statement.prepare(prodQueryStmt + "ORDER BY B.PROD_CODE");
			statement.setString("STB_NUM", stbNum);
			
			rs = statement.executeQuery();
			
			// With no target set, only the existence of a row matters, so the result set is closed
			// without loading.
			if(prodSet != null) {
				RecordSetHelper.loadFromResultSet(rs, prodSet);
				hasData.value = (boolean)hasData.value || prodSet.recordCount() > 0;
			} else {
				hasData.value = (boolean)hasData.value || rs.next();
				rs.close();
			}
			
			// The same having scheme applies at product-class level, counted in boxes and grouped
			// by class, colour, edition and EGN_STR.
			havingStmt = "";
			String prodClsQueryStmt = 
				"SELECT A1.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, " +
					"A1.COLOR_ID, A1.EDITION, A1.EGN_STR, " +
					"A1.SAT_ID, E.SAT_NUM, " +
					"A1.UNIT_QTY, A1.DELIV_BOX, A1.PICK_BOX, A1.RCK_BOX, A1.ABX_BOX, A1.BOX_BOX, " +
					"D.STK_ON_HAND " +
				"FROM $@ACCESS@((($ " +
				"(SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, " +
					"SUM(A.BOX) AS DELIV_BOX, SUM(A.PICK_BOX) AS PICK_BOX, SUM(A.RCK_BOX) AS RCK_BOX, " +
					"SUM(A.ABX_BOX) AS ABX_BOX, SUM(A.BOX_BOX) AS BOX_BOX " +
				"FROM (" +
				"SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, " +
					"B.EXPD_BOX AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
				"FROM (STB A INNER JOIN STB_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
				"WHERE A.UNIT_ID = " +
					unitId + " AND A.STB_NUM = :STB_NUM ";

			if (pickReqd) {
				prodClsQueryStmt = prodClsQueryStmt +
					"UNION ALL " +
					"SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, " +
						"0 AS BOX, SUM(B.ACT_BOX) AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
					"FROM (PKN A INNER JOIN PKN_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
					"WHERE A.UNIT_ID = " +
						unitId + " AND A.GDN_NUM = :STB_NUM " +
					"GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY " ;
				havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.PICK_BOX) ";
			}

			if (rckReqd) {
				prodClsQueryStmt = prodClsQueryStmt +
					"UNION ALL " +
					"SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, " +
						"0 AS BOX, 0 AS PICK_BOX, SUM(B.BOX) AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
					"FROM (CKR A INNER JOIN CKR_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
					"WHERE A.UNIT_ID = " +
						unitId + " AND A.GDN_NUM = :STB_NUM " +
					"GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY " ;
				havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.RCK_BOX) ";
			}

			// Box-level sources for classes apply only when the stocking note itself has BXI
			// enabled. Each box with BXI enabled counts as one box through SUM(1).
			if (boxReqd && bxiEnabled) {
				prodClsQueryStmt = prodClsQueryStmt +
					"UNION ALL " +
					"SELECT C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.TTL_QTY AS UNIT_QTY, " +
						"0 AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, SUM(1) AS ABX_BOX, 0 AS BOX_BOX " +
					"FROM ((PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
					"INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE)) " +
					"WHERE A.UNIT_ID = " +
						unitId + " AND A.GDN_NUM = :STB_NUM " +
						"AND C.BXI_ENABLED = '" + "T" + "' " +
					"GROUP BY C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.TTL_QTY " +
					"UNION ALL " +
           			"SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY AS UNIT_QTY, " +
                		"0 AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, SUM(1) AS BOX_BOX " +
            			"FROM (BXN A " +
           				"INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))" +
            			"WHERE A.REL_DOC_TYPE = '" + "GDN" + "' " +
                     	"AND A.REL_DOC_UNIT_ID = " + unitId + " " +
                     	"AND A.REL_DOC_NUM = :STB_NUM " +
                     	"AND B.BXI_ENABLED = '" + "T" + "' " +
                     	"AND A.CANCELLED = '" + "F" + "' " + 
            			"GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY " ;
				havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.ABX_BOX) + SUM(A.BOX_BOX) ";
			}
				
			prodClsQueryStmt = prodClsQueryStmt +
				") A GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR " + havingStmt + " )A1 " +
				"LEFT OUTER JOIN PROD_CLS B ON (A1.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
				"LEFT OUTER JOIN SAT E ON (A1.SAT_ID = E.SAT_ID)$@ACCESS@)$ " +
				"LEFT OUTER JOIN WAREH_AST D ON (D.WAREH_ID = " +
				warehId + " AND A1.PROD_CLS_ID = D.PROD_CLS_ID AND A1.COLOR_ID = D.COLOR_ID " +
				"AND A1.EDITION = D.EDITION AND A1.EGN_STR = D.EGN_STR)$@ACCESS@)$ ";
			
			prodClsQueryStmt = 
				DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("GDN"),
						prodClsQueryStmt,
						"B"
				);
		
			statement.prepare(prodClsQueryStmt + "ORDER BY B.PROD_CLS_CODE, A1.COLOR_ID, A1.EDITION, A1.EGN_STR");
			statement.setString("STB_NUM", stbNum);
		
			rs = statement.executeQuery();
			
			if(prodClsSet != null) {
				RecordSetHelper.loadFromResultSet(rs, prodClsSet);
				hasData.value = (boolean)hasData.value || prodClsSet.recordCount() > 0;
			} else {
				hasData.value = (boolean)hasData.value || rs.next();
				rs.close();
			}
			
			havingStmt = "";
			String boxQueryStmt =
				"SELECT A1.BOX_CODE, B.UNIT_ID, B.BXN_NUM, " +
					"A1.DELIV_BOX, A1.PICK_BOX, A1.RCK_BOX, A1.ABX_BOX, A1.BOX_BOX, " +
					"D.STK_ON_HAND " +
				"FROM $@ACCESS@((" +
				"$ (SELECT A.BOX_CODE, SUM(A.BOX) AS DELIV_BOX, SUM(A.PICK_BOX) AS PICK_BOX, SUM(A.RCK_BOX) AS RCK_BOX, " +
					"SUM(A.ABX_BOX) AS ABX_BOX, SUM(A.BOX_BOX) AS BOX_BOX " +
				"FROM (" +
				"SELECT B.BOX_CODE, B.EXPD_BOX AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
				"FROM (STB A INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
				"WHERE A.UNIT_ID = " +
					unitId + " AND A.STB_NUM = :STB_NUM ";

			if (pickReqd) {
				boxQueryStmt = boxQueryStmt +
					"UNION ALL " +
					"SELECT B.BOX_CODE, 0 AS BOX, B.ACT_BOX AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
					"FROM (PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
					"WHERE A.UNIT_ID = " +
						unitId + " AND A.GDN_NUM = :STB_NUM ";
				// This level does not use SUM per source before the union. Each picking-box row
				// contributes its ACT_BOX, and each checked box contributes 1.
				havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.PICK_BOX) ";
			}

			if (rckReqd) {
				boxQueryStmt = boxQueryStmt +
					"UNION ALL " +
					"SELECT B.BOX_CODE, 0 AS BOX, 0 AS PICK_BOX, 1 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
					"FROM (CKR A INNER JOIN CKR_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
					"WHERE A.UNIT_ID = " +
						unitId + " AND A.GDN_NUM = :STB_NUM ";
				// Check is compared with boxes recorded by box notes, not with the expected boxes.
				havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX_BOX) <> SUM(A.RCK_BOX) ";
			}

			
			// The BOX_BOX branch also serves the check comparison above, so it is included when
			// checking is required even if no box schedule exists.
			if (boxReqd && (rckReqd || boxSchd)) {
				boxQueryStmt = boxQueryStmt +
					"UNION ALL " +
					"SELECT A.BOX_CODE, 0 AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 1 AS BOX_BOX " +
					"FROM BXN A WHERE A.REL_DOC_TYPE = 'GDN' " +
						"AND A.REL_DOC_UNIT_ID = " + unitId + " " +
						"AND A.REL_DOC_NUM = :STB_NUM " +
						"AND A.CANCELLED = '" + "F" + "' ";
				if (boxSchd) {
					boxQueryStmt = boxQueryStmt +
						"UNION ALL " +
						"SELECT B.BOX_CODE, 0 AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, B.ACT_BOX AS ABX_BOX, 0 AS BOX_BOX " +
						"FROM (PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
						"WHERE A.UNIT_ID = " +
							unitId + " AND A.GDN_NUM = :STB_NUM ";
					havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.ABX_BOX) + SUM(A.BOX_BOX) ";
				}
			}

			statement.prepare(boxQueryStmt + ") A GROUP BY A.BOX_CODE " + 
				havingStmt + 
				") A1 " +
				"LEFT OUTER JOIN BXN B ON (A1.BOX_CODE = B.BOX_CODE)$@ACCESS@)$ " +
				"LEFT OUTER JOIN WAREH_BST D ON (D.WAREH_ID = " +
					warehId + " AND A1.BOX_CODE = D.BOX_CODE)$@ACCESS@)$ " +
				"ORDER BY A1.BOX_CODE"
			);
			statement.setString("STB_NUM", stbNum);

			rs = statement.executeQuery();
			
			// The box level is always loaded, into a local set if the caller gave none, because
			// its row count feeds hasData and it drives the checks below.
			if(boxSet == null) {
				boxSet = new RecordSet();
			}
			RecordSetHelper.loadFromResultSet(rs, boxSet);
			
			statement.close();
			
			hasData.value = (boolean)hasData.value || boxSet.recordCount() > 0;
			
			if((boolean)hasData.value) {
				// Rows exist, so a difference was found or no step filtered the rows. The system
				// parameter decides whether fetching with differences is refused.
				valid.value = !BoolStr.getBoolean(sysParam.getValue("FETCHING_DIFFERENCE_FORBIDDEN"));
			}
			
			// Because && binds tighter than ||, picking plus checking enters this block whatever
			// hasData and valid are. The last term is already covered by the one before it. On
			// entry, valid is reset to true, which replaces the parameter result from above.
			if( ((boolean)hasData.value && (boolean)valid.value && ((boxReqd && pickReqd) || (boxReqd && rckReqd)))
					|| pickReqd && rckReqd || pickReqd && rckReqd && boxReqd) {
				valid.value = true;
				if(boxReqd) {
					if(boxSchd && boxSet != null) {
						BigDecimal pickBox, rckBox, boxBox, delivBox;
						Record record;
						for(int i = 0; i < boxSet.recordCount(); i++) {
							record = boxSet.getRecord(i);

							pickBox = record.getField("PICK_BOX").getNumber();
							rckBox = record.getField("RCK_BOX").getNumber();
							boxBox = record.getField("BOX_BOX").getNumber();
							delivBox = record.getField("DELIV_BOX").getNumber();

							// With a box schedule, no box may exceed the expected count on picking
							// or checking. No box note may exist for the box. With both steps
							// required, pick must equal check.
							if(
								pickBox.compareTo(delivBox) > 0 ||
								rckBox.compareTo(delivBox) > 0 ||
								boxBox.compareTo(BigDecimal.ZERO) != 0 ||
								(pickReqd && rckReqd && pickBox.compareTo(rckBox) != 0)
							) {
								valid.value = false;
								break;
							}
						}
						// This returns early, so the class and product checks below are not run
						// for scheduled boxes.
						return true;
					}
					else if(rckReqd && boxSet != null) {
						BigDecimal boxBox, rckBox;
						Record record;
						for(int i = 0; i < boxSet.recordCount(); i++) {
							record = boxSet.getRecord(i);

							boxBox = record.getField("BOX_BOX").getNumber();
							rckBox = record.getField("RCK_BOX").getNumber();

							// A box recorded by box notes more often than it was checked makes the
							// note invalid.
							if(boxBox.compareTo(rckBox) > 0) {
								valid.value = false;
								break;
							}
						}
					}
					
					if(bxiEnabled && prodClsSet != null) {
						BigDecimal pickBox = null, rckBox = null, abxBox = null, boxBox = null, delivBox = null;
						Record record;
						for(int i = 0; i < prodClsSet.recordCount(); i++) {
							record = prodClsSet.getRecord(i);

							pickBox = record.getField("PICK_BOX").getNumber();
							rckBox = record.getField("RCK_BOX").getNumber();
							abxBox = record.getField("ABX_BOX").getNumber();
							boxBox = record.getField("BOX_BOX").getNumber();
							delivBox = record.getField("DELIV_BOX").getNumber();

							// Per class: boxed must not exceed expected, picked must equal ABX
							// plus boxed, and when checking, boxed must not exceed checked and
							// checked must not exceed expected. For example, pick 5 with ABX 3 and
							// boxed 2 passes.
							if(
								boxBox.compareTo(delivBox) > 0 ||
								(pickReqd && pickBox.compareTo(abxBox.add(boxBox)) != 0) ||
								(rckReqd && (boxBox.compareTo(rckBox) > 0 || rckBox.compareTo(delivBox) > 0))
							) {
								valid.value = false;
								break;
							}
						}
					}
					else if(prodSet != null) {
						BigDecimal pickQty = null, rckQty = null, abxQty = null, boxQty = null, delivQty = null;
						Record record;
						for(int i = 0; i < prodSet.recordCount(); i++) {
							record = prodSet.getRecord(i);

							pickQty = record.getField("PICK_QTY").getNumber();
							rckQty = record.getField("RCK_QTY").getNumber();
							abxQty = record.getField("ABX_QTY").getNumber();
							boxQty = record.getField("BOX_QTY").getNumber();
							delivQty = record.getField("DELIV_QTY").getNumber();

							// These are the same rules as for classes, applied to quantities per
							// product when class boxes are not in use.
							if(
								boxQty.compareTo(delivQty) > 0 ||
								(pickReqd && pickQty.compareTo(abxQty.add(boxQty)) != 0) ||
								(rckReqd && (boxQty.compareTo(rckQty) > 0 || rckQty.compareTo(delivQty) > 0))
							) {
								valid.value = false;
								break;
							}
						}
					}
				}
				else {
					if(bxiEnabled && prodClsSet != null) {
						BigDecimal pickBox, rckBox;
						Record record;
						for(int i = 0; i < prodClsSet.recordCount(); i++) {
							record = prodClsSet.getRecord(i);

							pickBox = record.getField("PICK_BOX").getNumber();
							rckBox = record.getField("RCK_BOX").getNumber();

							// Without boxing, class picking must not exceed expected and must
							// equal checking exactly.
							if(
								pickBox.compareTo(record.getField("DELIV_BOX").getNumber()) > 0 ||
								pickBox.compareTo(rckBox) != 0
							) {
								valid.value = false;
								break;
							}
						}
					}
					else if(prodSet != null) {
						BigDecimal pickQty, rckQty;
						Record record;
						for(int i = 0; i < prodSet.recordCount(); i++) {
							record = prodSet.getRecord(i);

							pickQty = record.getField("PICK_QTY").getNumber();
							rckQty = record.getField("RCK_QTY").getNumber();

							// At product level, picking may not exceed expected or checked. Unlike
							// the class rule, a lower pick still passes.
							if(
								pickQty.compareTo(record.getField("DELIV_QTY").getNumber()) > 0 ||
								pickQty.compareTo(rckQty) > 0
							) {
								valid.value = false;
								break;
							}
						}
					}
				}
			}
			
			return true;
		} catch(Exception e) {
			// Any failure, including a bad input shape or SQL error, is formatted into
			// errorHolder. hasData and valid may then hold partial values.
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}
}
