/*
 * Builds and runs a report query of stock quantity, cost and CHP amount, after a feature check and
 * a permission check. The criteria map picks the grouping through its "WAREHOUSE" and "PRODUCT"
 * values. The method builds matching SELECT, GROUP BY and ORDER BY fragments and adds the metric
 * columns. It hands everything to ProvideHelper.composeSql with the caller's params and a
 * field-to-column map, then loads the rows into the caller's RecordSet. Any failure is formatted
 * into message, and the method returns false.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCheapenEvaluationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

public class StockCheapenEvaluationWaiter implements StockCheapenEvaluationHome {

	/** 
	 * 报表类型约定
	 * 
	 *		WAREHOUSE	仓库
	 *		WAREH_OWNER	仓库所有者
	 *      FISCAL_UNIT 成本计算主体
	 *
	 *		PRODUCT		商品
	 * 		PROD_CLS	商品分类
	 *		PROD_CAT	商品类别
	 *		PROD_CAT@n	商品类别编码前n位
	 *		PROD_COLOR	商品分类+商品颜色
	 *		PROD_SPEC	商品分类+商品规格 
	 *		BRAND		品牌
	 */
	public boolean report(
	        Object criteria, Object params,
	        VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {

		try {
			AttributeJudger.checkEnabled("FINANCE.PROFIT");

            SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
            // If the feature check or this permission check fails, the exception goes to the catch
            // block. The catch block formats it into message and returns false.
            if (!sup.validate(null, "STOCK_CHEAPEN_EVALUATION", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }
        
			// result.value must already hold a RecordSet. Nothing is created here, and any other
			// type raises a ClassCastException that is reported through message.
			RecordSet rs = (RecordSet)result.value;
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			/** 分组字段，分组逻辑，以参数名为依据*/
		
			int len = -1;
			// criteria must be a HashMap. A missing "PRODUCT" value makes s2 null and fails at
			// startsWith. A missing "WAREHOUSE" value fails at the first equals below.
			String s1 = (String)((HashMap)criteria).get("WAREHOUSE");
			String s2 = (String)((HashMap)criteria).get("PRODUCT");
			if(s2.startsWith("PROD_CAT@")) {
				// Parses the number after "PROD_CAT@". For example, "PROD_CAT@4" gives len 4, and
				// "PROD_CAT@0" falls back to plain PROD_CAT with len 0. A non-numeric suffix
				// throws NumberFormatException and is reported through message.
				len = Integer.parseInt(s2.substring("PROD_CAT".length() + 1));
				if(len <= 0) {
					s2 = "PROD_CAT";
				}
			}
			
			/** sql search condition */	
		  
			HashMap map = new HashMap();
			// Maps report field names to the table-qualified expressions they stand for in this
			// query. It is passed to composeSql together with params.
			map.put("WAREH_NUM", "C.UNIT_NUM");
			map.put("PROD_CODE", "E.PROD_CODE");
			map.put("PROD_CAT_ID", "F.PROD_CAT_ID");
			map.put("FSCL_UNIT_CODE", "D.UNIT_CODE");
			map.put("FSCL_UNIT_NAME", "D.UNIT_NAME");
			
			if(len > 0) {
				// With a prefix length, PROD_CAT_ID becomes the same prefix expression used in the
				// select list and the PROD_CAT join. Filters, grouping and category names
				// therefore all work on the first len characters.
				map.put("PROD_CAT_ID", "$SUBSTR$(F.PROD_CAT_ID, 1, " + len + ")");
			}		
						
			String warehSelectPortion = "";
			String warehGroupByPortion = "";
			String warehOrderByPortion = "";
		
			// An unrecognised s1, including "", leaves all three warehouse fragments empty, so the
			// report has no warehouse columns.
			if (s1.equals("WAREHOUSE")){	
			
				warehSelectPortion += "D.UNIT_CODE, D.UNIT_NAME, ";
				warehSelectPortion += "A.WAREH_ID, ";
				warehSelectPortion += "C.UNIT_NUM AS WAREH_NUM, ";
				warehSelectPortion += "B.UNIT_NAME AS WAREH_NAME";
	
				// GROUP BY must repeat every non-aggregated warehouse column. It lists them
				// without the aliases used in the select list.
				warehGroupByPortion += "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM, B.UNIT_NAME";
	
				warehOrderByPortion += "D.UNIT_CODE, ";
				warehOrderByPortion += "C.UNIT_NUM";						
			}
			
			/* 按仓库所有者 */
			else if	(s1.equals("WAREH_OWNER")) {
				warehSelectPortion += "D.UNIT_CODE, D.UNIT_NAME";
				
				// This can reuse the select text because this branch uses no aliases.
				warehGroupByPortion += warehSelectPortion;
	
				warehOrderByPortion += "D.UNIT_CODE";
			}
		
			/** 按成本计算主体 */
			else if (s1.equals("FISCAL_UNIT")) {
	            // The aliases match the FSCL_UNIT_CODE and FSCL_UNIT_NAME map keys. GROUP BY below
	            // uses the plain columns.
	            warehSelectPortion += "D.UNIT_CODE AS FSCL_UNIT_CODE, ";
	            warehSelectPortion += "D.UNIT_NAME AS FSCL_UNIT_NAME";
	            
	            warehGroupByPortion += "D.UNIT_CODE, D.UNIT_NAME";
	            
	            warehOrderByPortion += "D.UNIT_CODE";
			}
	
			String prodSelectPortion = "";
			String prodGroupByPortion = "";
			String prodOrderByPortion = "";
			
		    /** 按商品 */
	        if (s2.equals("PRODUCT")) {
	            prodSelectPortion += "A.PROD_ID, ";
	            prodSelectPortion += "E.PROD_CODE, ";
	            prodSelectPortion += "F.PROD_NAME, ";
	            prodSelectPortion += "F.PROD_CAT_ID, ";
	            prodSelectPortion += "G.PROD_CAT_NAME, ";
	            prodSelectPortion += "E.COLOR_ID, ";
	            prodSelectPortion += "E.SPEC_ID,";
	            prodSelectPortion += "E.EDITION ";
	            
				// The select text is copied into GROUP BY, trailing space included. This works
				// only because the product fragments carry no aliases.
				prodGroupByPortion += prodSelectPortion;
					
				prodOrderByPortion += "E.PROD_CODE";
			}
	        
	        else if (s2.equals("PROD_CLS")){
	            prodSelectPortion += "E.PROD_CLS_ID, ";
	            prodSelectPortion += "F.PROD_CLS_CODE, ";
	            prodSelectPortion += "F.PROD_NAME, ";
	            prodSelectPortion += "F.PROD_CAT_ID, ";
	            prodSelectPortion += "G.PROD_CAT_NAME";
	            
				prodGroupByPortion += prodSelectPortion;
	
				prodOrderByPortion += "F.PROD_CLS_CODE";
			}
	        
			else if (s2.equals("PROD_CAT")) {
				prodSelectPortion += "F.PROD_CAT_ID, G.PROD_CAT_NAME"; 
					
				prodGroupByPortion += prodSelectPortion;
	
				prodOrderByPortion += prodSelectPortion;
			}
			
			else if (s2.startsWith("PROD_CAT@")) {
				// Selects the category-ID prefix unaliased. G.PROD_CAT_NAME comes from the join on
				// that same prefix.
				prodSelectPortion = "$SUBSTR$(F.PROD_CAT_ID, 1, " + len + "), G.PROD_CAT_NAME";
				
				prodGroupByPortion += prodSelectPortion;
	
				prodOrderByPortion += prodSelectPortion;
			}
			
		    /** 按商品分类/颜色 */
	        else if (s2.equals("PROD_COLOR")){
	            prodSelectPortion += "E.PROD_CLS_ID, ";
	            prodSelectPortion += "F.PROD_CLS_CODE, ";
	            prodSelectPortion += "F.PROD_NAME, ";
	            prodSelectPortion += "F.PROD_CAT_ID, ";
	            prodSelectPortion += "G.PROD_CAT_NAME, ";
	            prodSelectPortion += "E.COLOR_ID ";
	            
	            prodGroupByPortion += prodSelectPortion;
	            
	            prodOrderByPortion += "F.PROD_CLS_CODE, ";
	            prodOrderByPortion += "E.COLOR_ID";
	        }
			
		    /** 按商品分类/规格 */
	        else if (s2.equals("PROD_SPEC")){
	            prodSelectPortion += "E.PROD_CLS_ID, ";
	            prodSelectPortion += "F.PROD_CLS_CODE, ";
	            prodSelectPortion += "F.PROD_NAME, ";
	            prodSelectPortion += "F.PROD_CAT_ID, ";
	            prodSelectPortion += "G.PROD_CAT_NAME, ";
	            prodSelectPortion += "E.SPEC_ID ";
	            
	            prodGroupByPortion += prodSelectPortion;
	            
	            prodOrderByPortion += "F.PROD_CLS_CODE, ";
	            prodOrderByPortion += "E.SPEC_ID";
	        }
			
	
			else if (s2.equals("BRAND")) {
				prodSelectPortion += "F.BRAND_ID"; 
					
				prodGroupByPortion += prodSelectPortion;
	
				prodOrderByPortion += prodSelectPortion;
			}
	
			// The group-by and order-by fragments are joined with ", " only when both sides are
			// non-empty. For example, "D.UNIT_CODE" plus "F.PROD_CAT_ID, G.PROD_CAT_NAME" gives
			// "D.UNIT_CODE, F.PROD_CAT_ID, G.PROD_CAT_NAME".
			String groupByPortion = warehGroupByPortion;
			if (prodGroupByPortion.length() > 0) {
				groupByPortion = groupByPortion + (groupByPortion.length() == 0 ? "" : ", ") + prodGroupByPortion;
			}
	
			String orderByPortion = warehOrderByPortion;
			if (prodOrderByPortion.length() > 0) {
				orderByPortion = orderByPortion + (orderByPortion.length() == 0 ? "" : ", ") + prodOrderByPortion;
			}
	
			/** 向前两段公用 */	
	
			String selectPortion = 
				warehSelectPortion + (warehSelectPortion.length() == 0 ? "" : ", " ) +
				prodSelectPortion + (prodSelectPortion.length() == 0 ? "" : ", ");
	
			/* 计算列段 */ 	
			
			String metricPortion = "";			
			// Each non-empty select fragment above ends in ", ", so the metrics follow directly.
			// WAREHOUSE with PRODUCT is the row-level case: it uses raw columns and no GROUP BY.
			if ((s1.equals("WAREHOUSE")) &&	(s2.equals("PRODUCT"))) {
				metricPortion += 
					"A.STK_ON_HAND, " + 
					"A.QTY_HLDN, " + 
					"(A.STK_ON_HAND + A.QTY_HLDN) AS QTY, ";
			    // QTY is stock on hand plus QTY_HLDN. COST is QTY times UNIT_COST, and CHP is COST
			    // times CHP_RATE. For example, 8 and 2 with unit cost 5 and rate 0.1 give QTY 10,
			    // COST 50 and CHP 5.
			    metricPortion += "((A.STK_ON_HAND + A.QTY_HLDN) * I.UNIT_COST) AS COST, ";
			    metricPortion += "((A.STK_ON_HAND + A.QTY_HLDN) * I.UNIT_COST) * H.CHP_RATE AS CHP ";
				
				/** 汇总段无 By */			
				groupByPortion = "";
			}
			
			else {
				metricPortion += 				
					"SUM(A.STK_ON_HAND) AS STK_ON_HAND, " +
					"SUM(A.QTY_HLDN) AS QTY_HLDN, " + 
					"SUM(A.STK_ON_HAND + A.QTY_HLDN) AS QTY, ";
				metricPortion += "SUM((A.STK_ON_HAND + A.QTY_HLDN) * I.UNIT_COST) AS COST, ";
			    // CHP is summed row by row because CHP_RATE comes per category and date range, so
			    // a group can mix rates. With both dimensions empty, this yields a single total
			    // row.
			    metricPortion += "SUM((A.STK_ON_HAND + A.QTY_HLDN) * I.UNIT_COST * H.CHP_RATE) AS CHP ";			    
			}
	
			selectPortion += metricPortion;
			
			/* 主表 */
			String fromPortion = "" +
			"FROM (((((((((WAREH_STK A " +	
			"INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) " +
			"INNER JOIN SYS_UNIT B ON (W.WAREH_ID = B.UNIT_ID)) " +	
			"INNER JOIN SYS_UNIT_OWNER C ON (W.WAREH_ID = C.UNIT_ID AND W.OWNER_ID = C.OWNER_ID)) " +
			"INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) " +
			"INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) " +
			"INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
			"INNER JOIN STK_COST I ON (E.PROD_CLS_ID = I.PROD_CLS_ID)) " +
            "INNER JOIN STK_CHP_CFG H ON (F.PROD_CAT_ID = H.PROD_CAT_ID AND " +
            "F.SALES_DATE >= H.FROM_DATE AND F.SALES_DATE <= H.TO_DATE)) " +   	        
			"LEFT OUTER JOIN PROD_CAT G ON (" +
			 ((len > 0) ? ("$SUBSTR$(F.PROD_CAT_ID, 1, " + len + ")") : "F.PROD_CAT_ID")  +
			 " = G.PROD_CAT_ID)) ";	
			
			// The FROM clause uses inner joins. A stock row whose product class has no STK_COST
			// row, or no STK_CHP_CFG range covering F.SALES_DATE, drops out of the report.
			// PROD_CAT is left-joined, so a missing category only nulls PROD_CAT_NAME.
			String sql = "SELECT " + selectPortion + fromPortion;
			
			BigDecimal ownerId = (BigDecimal) (WaiterFactory.getSession().getContext()).getTopic("OWNER_ID");
			
			// Ties the cost row to the warehouse's cost group. The cost unit, rate unit and
			// warehouse fiscal unit are all restricted to the session's OWNER_ID, whatever params
			// contain.
			String conditionPortion = "W.COST_GRP_ID = I.COST_GRP_ID AND I.UNIT_ID = " + ownerId + " AND H.UNIT_ID = " + ownerId + " AND W.FSCL_UNIT_ID = " + ownerId;
			
			// composeSql combines the base SQL, this condition, the grouping and ordering with
			// params and map, and prepares ns.
			ProvideHelper.composeSql(
				ns, sql, conditionPortion, groupByPortion, "", orderByPortion, params, map);
			
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			
				ns.close();	
			
				// An aggregate query with no GROUP BY always returns one row, even when nothing
				// matches, and its sums are then null. That blank total row is removed here so the
				// caller sees an empty set.
				if((s1.equals("")) && (s2.equals("")) && rs.getRecord(0).getField("STK_ON_HAND").isNull()){
					rs.clear();
				}

			return true;
		}
		catch (Exception x) {

			// Errors are reported only through message, and the method returns false.
			ExceptionFormat.format(x, message);
		}

		return false;
	}
}
