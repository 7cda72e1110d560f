/*
 * Builds and runs a stock ledger history report for the session's owning unit and fills the
 * caller's RecordSet with it. The caller's criteria pick how rows are grouped by warehouse and by
 * product, and each choice yields select, select-without-alias and group-by fragments. Stock
 * ledger rows and cost rows are combined with UNION ALL, joined to unit, warehouse and product
 * tables, and summed. The SQL, grouping and ordering then go to ProvideHelper.composeSql. Any
 * failure is written into errorMsg and reported by returning false.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockLedgerHistoryHome;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class StockLedgerHistoryWaiter implements StockLedgerHistoryHome  {
	
    public boolean list(Object criteria, Object orders, VariantHolder<Object> result, VariantHolder<String> errorMsg) throws RemoteException {
        try {
			// If validation fails, the exception carries the message validate put in errorMsg, so
			// the catch block reports it and returns false before any SQL is built.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "STOCK_LEDGER_HISTORY_VIEW", Global.UNKNOWN_ID, errorMsg)) { //以库存总账查询权限加以控制
				throw new Exception(errorMsg.value);
			}
			// The caller must put a RecordSet in result.value beforehand; query rows are loaded
			// into that object rather than returned as a new one.
			RecordSet rs = (RecordSet)result.value;
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// The criteria must be a map with WAREHOUSE and PRODUCT entries; a missing PRODUCT
			// value throws NullPointerException at startsWith, which ends up as a false return.
			HashMap<String, String> criteriaMap=(HashMap<String, String>)criteria;
			String warehouseGrouping=criteriaMap.get("WAREHOUSE");
			String productGrouping=criteriaMap.get("PRODUCT");
			
			int productCat=-1;
			// For "PROD_CAT@3", productCat becomes 3 and categories are grouped by the first three
			// characters of their id. For "PROD_CAT@0" the grouping falls back to plain
			// "PROD_CAT". A non-numeric suffix throws NumberFormatException, so the call returns
			// false.
			if (productGrouping.startsWith("PROD_CAT@")) {
				productCat=Integer.parseInt(productGrouping.substring("PROD_CAT".length()+1));
				if (productCat<=0) {
					productGrouping="PROD_CAT";
				}
			}

			// Maps result column names to the qualified expressions behind them; it is handed to
			// composeSql together with the caller's orders.
			HashMap<String, String> formatMap=new HashMap<String, String>();
			formatMap.put("FSCL_YEAR","A.FSCL_YEAR");
			formatMap.put("FSCL_PERD","A.FSCL_PERD");
			formatMap.put("COST_GRP_ID","A.COST_GRP_ID");
			formatMap.put("UNIT_CODE","F.UNIT_CODE");
			formatMap.put("UNIT_NAME","F.UNIT_NAME");
			formatMap.put("WAREH_NUM","E.UNIT_NUM");
			formatMap.put("WAREH_NAME","D.UNIT_NAME");
			formatMap.put("FSCL_UNIT_CODE","B.UNIT_CODE");
			formatMap.put("FSCL_UNIT_NAME","B.UNIT_NAME");
			formatMap.put("PROD_CODE","G.PROD_CODE");
			formatMap.put("PROD_NAME","H.PROD_NAME");
			formatMap.put("PROD_CAT_ID","H.PROD_CAT_ID");
			formatMap.put("PROD_CAT_NAME","I.PROD_CAT_NAME");
			formatMap.put("COLOR_ID","G.COLOR_ID");
			formatMap.put("SPEC_ID","G.SPEC_ID");
			formatMap.put("EDITION","G.EDITION");
			// With a positive prefix length, PROD_CAT_ID resolves to the same substring expression
			// used for grouping.
			if (productCat>0) {
				formatMap.put("PROD_CAT_ID","$SUBSTR$(H.PROD_CAT_ID, 1, "+productCat+")");
			}

			// Each grouping needs three fragments: one with aliases for the outer select, one
			// without aliases for composeSql, and one with the group-by keys. An unrecognised
			// value leaves all three empty, so no warehouse columns appear.
			String warehouseSql;
			String warehouseSql2;
			String warehouseGroupBySql;
			if (warehouseGrouping.equals("WAREHOUSE")) {
				warehouseSql="F.UNIT_CODE, F.UNIT_NAME, A.WAREH_ID, E.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME";
				warehouseSql2="F.UNIT_CODE, F.UNIT_NAME, A.WAREH_ID, E.UNIT_NUM, D.UNIT_NAME";
				warehouseGroupBySql="F.UNIT_CODE, E.UNIT_NUM";
			} else if (warehouseGrouping.equals("WAREH_OWNER")) {
				warehouseSql="F.UNIT_CODE, F.UNIT_NAME";
				warehouseSql2=warehouseSql;
				warehouseGroupBySql="F.UNIT_CODE";
			} else if (warehouseGrouping.equals("FISCAL_UNIT")) {
				warehouseSql="B.UNIT_CODE AS FSCL_UNIT_CODE, B.UNIT_NAME AS FSCL_UNIT_NAME";
				warehouseSql2="B.UNIT_CODE, B.UNIT_NAME";
				warehouseGroupBySql="B.UNIT_CODE";
			} else {
				warehouseSql="";
				warehouseSql2="";
				warehouseGroupBySql="";
			}

			String productSql;
			String productSql2;
			String productGroupBySql;
			if (productGrouping.equals("PRODUCT")) {
				productSql="A.PROD_ID, G.PROD_CODE, H.PROD_NAME, H.PROD_CAT_ID, I.PROD_CAT_NAME, G.COLOR_ID, G.SPEC_ID, G.EDITION ";
				productSql2=productSql;
				productGroupBySql="G.PROD_CODE";
			} else if (productGrouping.equals("PROD_CLS")) {
				productSql="A.PROD_CLS_ID, H.PROD_CLS_CODE, H.PROD_NAME, H.PROD_CAT_ID, I.PROD_CAT_NAME";
				productSql2=productSql;
				productGroupBySql="H.PROD_CLS_CODE";
			} else if (productGrouping.equals("PROD_CAT")) {
				productSql="H.PROD_CAT_ID, I.PROD_CAT_NAME";
				productSql2=productSql;
				productGroupBySql="H.PROD_CAT_ID";
			} else if (productGrouping.startsWith("PROD_CAT@")) {
				productSql="$SUBSTR$(H.PROD_CAT_ID, 1, "+productCat+"), I.PROD_CAT_NAME";
				productSql2=productSql;
				productGroupBySql=productSql;
			} else if (productGrouping.equals("PROD_COLOR")) {
				productSql="A.PROD_CLS_ID, H.PROD_CLS_CODE, H.PROD_NAME, H.PROD_CAT_ID, I.PROD_CAT_NAME, G.COLOR_ID ";
				productSql2=productSql;
				productGroupBySql="H.PROD_CLS_CODE, G.COLOR_ID";
			} else if (productGrouping.equals("PROD_SPEC")) {
				productSql="A.PROD_CLS_ID, H.PROD_CLS_CODE, H.PROD_NAME, H.PROD_CAT_ID, I.PROD_CAT_NAME, G.SPEC_ID ";
				productSql2=productSql;
				productGroupBySql="H.PROD_CLS_CODE, G.SPEC_ID";
			} else if (productGrouping.equals("BRAND")) {
				productSql="H.BRAND_ID";
				productSql2=productSql;
				productGroupBySql="H.BRAND_ID";
			} else {
				productSql="";
				productSql2="";
				productGroupBySql="";
			}
			
			// The list starts with the cost group and period keys, so each non-empty fragment is
			// appended after a comma.
			String selectSql1="A.COST_GRP_ID, A.FSCL_YEAR, A.FSCL_PERD";
			if (warehouseSql2.length()>0) { selectSql1+=((selectSql1.length()==0)?"":", ")+warehouseSql2; }
			if (productSql2.length()>0) { selectSql1+=((selectSql1.length()==0)?"":", ")+productSql2; }

			String groupBySql="A.COST_GRP_ID, A.FSCL_YEAR, A.FSCL_PERD";
			if (warehouseGroupBySql.length()>0) { groupBySql+=((groupBySql.length()==0)?"":", ")+warehouseGroupBySql; }
			if (productGroupBySql.length()>0) { groupBySql+=((groupBySql.length()==0)?"":", ")+productGroupBySql; }
			
			// Each non-empty fragment is followed by a comma before the sums. For example,
			// WAREH_OWNER with BRAND gives "A.COST_GRP_ID, A.FSCL_YEAR, A.FSCL_PERD, F.UNIT_CODE,
			// F.UNIT_NAME, H.BRAND_ID, SUM(...".
			String selectSql="A.COST_GRP_ID, A.FSCL_YEAR, A.FSCL_PERD, "+warehouseSql+((warehouseSql.length()==0)?"":", ")+productSql+((productSql.length()==0)?"":", ");
			selectSql+="SUM(A.RCV_QTY) AS RCV_QTY, SUM(A.RCV_VAL) AS RCV_VAL,  ";
			selectSql+="SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.DELIV_VAL) AS DELIV_VAL, SUM(A.ADJ_VAL) AS ADJ_VAL, ";
			selectSql+="SUM(A.INIT_STK) AS INIT_STK, SUM(A.FNL_STK) AS FNL_STK, SUM(A.INIT_COST) AS INIT_COST, SUM(A.FNL_COST) AS FNL_COST, ";
			// Unit cost is weighted by stock: 10 units at 2 and 30 at 4 give (20 + 120) / 40 =
			// 3.5. When total stock is zero, a plain average is used so nothing is divided by
			// zero.
			selectSql+="$IIF$(SUM(A.INIT_STK) <> 0, SUM(A.INIT_UNIT_COST * A.INIT_STK) / SUM(A.INIT_STK), AVG(A.INIT_UNIT_COST)) AS INIT_UNIT_COST, ";
			selectSql+="$IIF$(SUM(A.FNL_STK) <> 0, SUM(A.FNL_UNIT_COST * A.FNL_STK) / SUM(A.FNL_STK), AVG(A.FNL_UNIT_COST)) AS FNL_UNIT_COST ";

			// The owner id from the session context is concatenated into the WHERE clause of both
			// subqueries, which limits every row to that unit.
			BigDecimal ownerId =  (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			// Ledger rows take their cost group from the warehouse fiscal table, or
			// Global.GLOBAL_ID when there is no match. They then pick up unit costs from
			// STK_COST_H by product class, so each cost is stock times unit cost, and ADJ_VAL is
			// zero.
			String stockSql="SELECT A.UNIT_ID, A.FSCL_YEAR, A.FSCL_PERD, A.WAREH_ID, "
				+"A.COST_GRP_ID, A.PROD_ID, A.PROD_CLS_ID, A.RCV_QTY, "
				+"A.RCV_VAL, A.DELIV_QTY, A.DELIV_VAL, 0 AS ADJ_VAL, "
				+"H.INIT_UNIT_COST, A.INIT_STK, (A.INIT_STK * H.INIT_UNIT_COST) AS INIT_COST, "
				+"H.FNL_UNIT_COST, A.FNL_STK, (A.FNL_STK * H.FNL_UNIT_COST) AS FNL_COST "
				+"FROM (SELECT A.UNIT_ID, A.FSCL_YEAR, A.FSCL_PERD, A.WAREH_ID, A.PROD_ID, B.PROD_CLS_ID, $IIF$(W.COST_GRP_ID IS NULL, "+Global.GLOBAL_ID+", W.COST_GRP_ID) AS COST_GRP_ID, "
				+"A.RCV_QTY, A.RCV_VAL, A.DELIV_QTY, A.DELIV_VAL, 0 AS ADJ_VAL, "
				+"A.INIT_STK, A.FNL_STK "
				+"FROM (STK_LEDG_H A "
				+"LEFT OUTER JOIN WAREH_FSCL_H W ON (A.UNIT_ID = W.UNIT_ID AND A.FSCL_YEAR = W.FSCL_YEAR AND A.FSCL_PERD = W.FSCL_PERD AND A.WAREH_ID = W.WAREH_ID)) "
				+"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
				+") A "
				+"LEFT OUTER JOIN STK_COST_H H "
				+"ON (A.UNIT_ID = H.UNIT_ID AND A.COST_GRP_ID = H.COST_GRP_ID AND "
				+"A.FSCL_YEAR = H.FSCL_YEAR AND A.FSCL_PERD = H.FSCL_PERD AND "
				+"A.PROD_CLS_ID = H.PROD_CLS_ID) "
				+"WHERE A.UNIT_ID = "+ownerId;

			// Cost rows are kept only if they have a non-zero INIT_PG_VAL or FNL_PG_VAL.
			// Quantities are zero, WAREH_ID takes the unit id and PROD_ID is PROD_CLS_ID minus
			// itself, so the columns line up with stockSql for UNION ALL while adding values
			// without stock.
			String costSql="SELECT A.UNIT_ID, A.FSCL_YEAR, A.FSCL_PERD, A.UNIT_ID AS WAREH_ID, "
				+"A.COST_GRP_ID, A.PROD_CLS_ID - A.PROD_CLS_ID AS PROD_ID, A.PROD_CLS_ID, "
				+"0 AS RCV_QTY, 0 AS RCV_VAL, 0 AS DELIV_QTY, 0 AS DELIV_VAL, A.ADJ_VAL, "
				+"A.INIT_UNIT_COST, 0 AS INIT_STK, INIT_PG_VAL AS INIT_COST, "
				+"A.FNL_UNIT_COST, 0 AS FNL_STK, FNL_PG_VAL AS FNL_COST "
				+"FROM STK_COST_H A WHERE A.UNIT_ID = "+ownerId+" AND (A.INIT_PG_VAL <> 0  OR A.FNL_PG_VAL <> 0) ";
			
			String sql="SELECT "+selectSql+"FROM ((((((((("+stockSql+" UNION ALL "+costSql+") A "
				+"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
				+"LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) "
				+"LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
				+"LEFT OUTER JOIN SYS_UNIT_OWNER E ON (C.WAREH_ID = E.UNIT_ID AND C.OWNER_ID = E.OWNER_ID)) "
				+"LEFT OUTER JOIN SYS_UNIT F ON (C.OWNER_ID = F.UNIT_ID)) "
				+"LEFT OUTER JOIN PRODUCT G ON (A.PROD_ID = G.PROD_ID)) "
				+"LEFT OUTER JOIN PROD_CLS H ON (A.PROD_CLS_ID = H.PROD_CLS_ID)) "
				+"LEFT OUTER JOIN PROD_CAT I ON ("+((productCat>0)?"$SUBSTR$(H.PROD_CAT_ID, 1, "+productCat+")":"H.PROD_CAT_ID")+" = I.PROD_CAT_ID))";

			// The two empty arguments leave those parts of composeSql with nothing extra; the
			// grouping and orders go to it separately.
			ProvideHelper.composeSql(ns, sql, "", selectSql1, groupBySql, "", orders, formatMap);	//将查询传入的参数转换为相应的子sql语句
			ResultSet netResultSet=ns.executeQuery();	//执行查询
			// Rows are copied into the RecordSet taken from result.value.
			RecordSetHelper.loadFromResultSet(netResultSet, rs);	//将结果集记录
			ns.close();
			
        } catch (Exception e) {
        	// Permission, parsing and SQL errors all end here, with the formatted message left in
        	// errorMsg.
        	ExceptionFormat.format(e, errorMsg);
        	return false;
        }
        
		return true;
    }

}
