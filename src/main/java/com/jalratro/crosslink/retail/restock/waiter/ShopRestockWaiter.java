package com.jalratro.crosslink.retail.restock.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.internalbusiness.config.homeintf.IbcTypeHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.logistics.document.homeintf.MonitoredWarehouseHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.purchase.config.homeintf.PucTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.retail.restock.homeintf.ShopRestockHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * The only field is the message bundle, and each method gets its collaborators per call through
 * WaiterFactory, so calls share no per-request state apart from the TxUnit transaction they run
 * in.
 */
public class ShopRestockWaiter implements ShopRestockHome {
	/**
	 * Resolved from the package name plus ".Res". Only MSG_DOC_REMARKS is read, as the REMARKS
	 * text stamped on every generated contract header.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle.getBundle(ShopRestockWaiter.class.getPackage().getName()	+ ".Res");
    
	/**
	 * criteria must be a HashMap with SHOP_ID, FROM_DATE, TO_DATE and MODE, plus optional
	 * DELIV_WAREH_ID, VDR_WAREH_ID, DOC_TYPE and DOC_NUM. previewData.value must be a RecordSet,
	 * which receives the suggestion rows. data.value must be a HashMap, which receives
	 * MAX_STK_VAL, MIN_STK_VAL and STK_VAL. paging is passed through to ProvideHelper.composeSql.
	 */
	public boolean refresh(Object criteria, Object paging,
			VariantHolder<Object> data, VariantHolder<Object> previewData,
			VariantHolder<String> result) throws RemoteException {
		try {			
			HashMap parameter = (HashMap)criteria;
			BigDecimal shopId = (BigDecimal)parameter.get("SHOP_ID");
			new VariantHolder<BigDecimal[]>().value = new BigDecimal[] {shopId};
			SysUserPaHome usp = WaiterFactory.getWaiter(SysUserPaHome.class);
			// validate leaves its reason in result, and that reason becomes the exception message,
			// so the caller sees the denial text through the catch block.
			if (!usp.validate(null, "SHOP_RESTOCK", shopId, result))
				throw new Exception(result.value);
			// The session's OWNER_ID scopes the stock-limit subqueries, the document lookup and
			// the stock-value control lookup below.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
			// The setting is either a bare column name or TABLE:COLUMN. For example, X:Y makes Y
			// the category column read from table X, while a value without a colon is used whole
			// and the SHOP/WAREH derived table below stands in for the table.
			String categoryField = sp.getValue("CATEGORY_FIELD_IN_WAREHOUSE_STOCK_LIMIT_CONTROL").trim();
			String type = null;
			if(categoryField.split(":").length == 2){
				type = categoryField.split(":")[0];
				categoryField = categoryField.split(":")[1];
			}
			// An empty category column name ends the refresh with the unknown-object message
			// naming this system parameter.
			if (categoryField == null || categoryField.length() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("SYS_PARAMETER"),
						"CATEGORY_FIELD_IN_WAREHOUSE_STOCK_LIMIT_CONTROL"));
			
			// One statement serves all three queries of this method. It is composed here for the
			// preview, then prepared again for the stock-value limit and the stock-value total,
			// and named parameters are bound after each preparation.
			NamedStatement query = new NamedStatement(TxUnit.getConnection());
			
			Date fromDate = (Date)parameter.get("FROM_DATE");
			Date toDate = (Date)parameter.get("TO_DATE");
			String mode = parameter.get("MODE").toString();
			// The rows are loaded into this caller-owned record set in place; nothing new is
			// assigned to previewData.value.
			RecordSet shopStock = (RecordSet)previewData.value;
			
		    BigDecimal delivWarehId = null;
			Object shopIds = null;
			String shopSQL = "";
			// DELIV_WAREH_ID wins when both ids are given. The chosen id is the supplying
			// warehouse used by RT_QTY, SHOP_STK and DELIV_STK and in the extra permission checks.
			if (parameter.get("DELIV_WAREH_ID") != null) { // 送货仓
				delivWarehId = (BigDecimal)parameter.get("DELIV_WAREH_ID");
			} else if (parameter.get("VDR_WAREH_ID") != null) {
				delivWarehId = (BigDecimal)parameter.get("VDR_WAREH_ID");
			}
			
			String catLimitTypeField = "";
			String catLimitTypeDefine = "";
			
			String warehouseStockLimit = null;
			// Produces one row per product that has any stock limit applying to this shop. The
			// three UNION branches cover a limit set on the shop itself, a category limit set by
			// the owner for the shop's category, and a category limit set under Global.GLOBAL_ID.
			// The key column of table B is SHOP_ID when the type is SHOP and WAREH_ID otherwise.
			// All branches give the same UNIT_ID, WAREH_ID and CAT_ID for the shop, so UNION
			// collapses a product found by several branches into one row.
			if(type != null) {
				warehouseStockLimit = "SELECT B.OWNER_ID AS UNIT_ID, A.WAREH_ID, B." + categoryField + " AS CAT_ID, A.PROD_ID FROM WAREH_STK_LMT A "
											+ "INNER JOIN " + type + " B ON (A.WAREH_ID = B." + (type.equals("SHOP")?"SHOP_ID":"WAREH_ID") + ") "
											+ "WHERE B.OWNER_ID = " + ownerId + " AND A.WAREH_ID = " + shopId + " UNION " 
											+ "SELECT B.OWNER_ID AS UNIT_ID, " + (type.equals("SHOP")?"B.SHOP_ID AS WAREH_ID":"B.WAREH_ID") + ", A.CAT_ID, A.PROD_ID FROM CAT_STK_LMT A "
											+ "INNER JOIN " + type + " B ON(A.UNIT_ID = B.OWNER_ID AND A.CAT_ID = B." + categoryField + ") "
											+ "WHERE B.OWNER_ID = " + ownerId + " AND A.UNIT_ID <> " + Global.GLOBAL_ID + " AND B." + (type.equals("SHOP")?"SHOP_ID":"WAREH_ID") + " = " + shopId + " UNION " 
											+ "SELECT B.OWNER_ID AS UNIT_ID, " + (type.equals("SHOP")?"B.SHOP_ID AS WAREH_ID":"B.WAREH_ID") + ", A.CAT_ID, A.PROD_ID FROM CAT_STK_LMT A "
											+ "INNER JOIN " + type + " B ON(B.OWNER_ID = " + ownerId + " AND A.CAT_ID = B." + categoryField + ") "
											+ "WHERE A.UNIT_ID = " + Global.GLOBAL_ID + " AND B." + (type.equals("SHOP")?"SHOP_ID":"WAREH_ID") + " = " + shopId;
			} else {
				// Without a table prefix, B is this SHOP and WAREH join. The category column must
				// therefore be one of its columns, such as SALES_LVL, SHOP_PROP or WAREH_PROP.
				String warehouse = "(SELECT B.WAREH_ID, A.OWNER_ID, A.SHOP_PROP, A.SALES_LVL, B.WAREH_PROP FROM SHOP A "
						+ "LEFT OUTER JOIN WAREH B ON (A.SHOP_ID = B.WAREH_ID))";
				warehouseStockLimit = "SELECT B.OWNER_ID AS UNIT_ID, A.WAREH_ID, B." + categoryField + " AS CAT_ID, A.PROD_ID FROM WAREH_STK_LMT A "
											+ "INNER JOIN " + warehouse + " B ON (A.WAREH_ID = B.WAREH_ID) "
											+ "WHERE B.OWNER_ID = " + ownerId + " AND A.WAREH_ID = " + shopId + " UNION " 
											+ "SELECT B.OWNER_ID AS UNIT_ID, B.WAREH_ID, A.CAT_ID, A.PROD_ID FROM CAT_STK_LMT A "
											+ "INNER JOIN " + warehouse + " B ON(A.UNIT_ID = B.OWNER_ID AND A.CAT_ID = B." + categoryField + ") "
											+ "WHERE B.OWNER_ID = " + ownerId + " AND A.UNIT_ID <> " + Global.GLOBAL_ID + " AND B.WAREH_ID = " + shopId + " UNION " 
											+ "SELECT B.OWNER_ID AS UNIT_ID, B.WAREH_ID, A.CAT_ID, A.PROD_ID FROM CAT_STK_LMT A "
											+ "INNER JOIN " + warehouse + " B ON(B.OWNER_ID = " + ownerId + " AND A.CAT_ID = B." + categoryField + ") "
											+ "WHERE A.UNIT_ID = " + Global.GLOBAL_ID + " AND B.WAREH_ID = " + shopId;
			}
			
			// For each product in the limit set, the level comes from the shop's own WAREH_STK_LMT
			// row first, then the owner's category limit (A2), then the global category limit
			// (A3), and is 0 when none exists. For example, with no shop row, owner MIN_STK 5 and
			// global MIN_STK 8, the result is 5; with only a global BEST_STK of 12, it is 12.
			StringBuilder minMaxQtySQL = new StringBuilder();
			minMaxQtySQL.append("SELECT A.WAREH_ID, A.PROD_ID, $IIF$(A1.MIN_STK IS NOT NULL, A1.MIN_STK, $IIF$(A2.MIN_STK IS NOT NULL, A2.MIN_STK, $IIF$(A3.MIN_STK IS NULL, 0, A3.MIN_STK))) AS MIN_STK, ")
				 .append("$IIF$(A1.BEST_STK IS NOT NULL, A1.BEST_STK, $IIF$(A2.BEST_STK IS NOT NULL, A2.BEST_STK, $IIF$(A3.BEST_STK IS NULL, 0, A3.BEST_STK))) AS BEST_STK ")
				 .append("FROM ((")
				 .append("(")
				 .append("(" + warehouseStockLimit + ")A LEFT OUTER JOIN WAREH_STK_LMT A1 ON (A.WAREH_ID = A1.WAREH_ID AND A.PROD_ID = A1.PROD_ID)) ")
				 .append("LEFT OUTER JOIN CAT_STK_LMT A2 ON (A.UNIT_ID = A2.UNIT_ID AND A.PROD_ID = A2.PROD_ID AND A.CAT_ID = A2.CAT_ID)) ")
				 .append("LEFT OUTER JOIN CAT_STK_LMT A3 ON (A3.UNIT_ID = " + Global.GLOBAL_ID + " AND A.PROD_ID = A3.PROD_ID AND A.CAT_ID = A3.CAT_ID)) ");
				
			
			// These two modes differ only in which limit column the shortfall is measured against.
			if(mode.equals("MIN_STK") || mode.equals("BEST_STK")) {
				String qtyColumn = "";
				if(mode.equals("MIN_STK")) {
					qtyColumn = "C.MIN_STK";
				} else {
					qtyColumn = "C.BEST_STK";
				}
					
				// Sums sold quantity per product over effective sales documents whose fiscal date
				// falls in the range. Sales of an ML-type shop that carry a counter id are
				// credited to that counter, and all others to the shop. EFFECTIVE and RLB_KIND are
				// bound further down, to 'T' and 'S'.
				StringBuilder sellQtySQL = new StringBuilder();
				sellQtySQL.append("SELECT B11.PROD_ID,")
				.append("$IIF$(A11.SHOP_TYPE = 'ML' AND B11.COUNTER_ID IS NOT NULL,B11.COUNTER_ID,B11.SHOP_ID) AS SELL_SHOP_ID,")
				.append("SUM(B11.QTY) AS SELL_QTY ")
				.append("FROM  (")
				.append("(SELECT SHOP_ID,SHOP_TYPE,RLB_NUM ")
				.append("FROM RLB ")
				.append("WHERE EFFECTIVE = :EFFECTIVE ")
				.append("AND RLB_KIND = :RLB_KIND ")
				.append("AND FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE")
				.append(") A11 ")
				.append("INNER JOIN ")
				.append("RLB_DTL B11 ")
				.append("ON (A11.SHOP_ID = B11.SHOP_ID AND A11.RLB_NUM = B11.RLB_NUM)")
				.append(") GROUP BY B11.PROD_ID,$IIF$(A11.SHOP_TYPE = 'ML' AND B11.COUNTER_ID IS NOT NULL,B11.COUNTER_ID,B11.SHOP_ID) ");
				
				// Shortfall = limit − (on hand + expected + in transit − booked − committed), and
				// a product with no stock row counts as having none. Example: BEST_STK 20, on hand
				// 6, expected 2, in transit 1, booked 3, committed 1 gives 20 − 5 = 15.
				String qtyField = new StringBuilder("(")
				.append(qtyColumn).append(" - $IIF$(G.STK_ON_HAND IS NULL, 0, ")
				.append("G.STK_ON_HAND + G.QTY_EXPD + G.QTY_IN_TRAN - G.QTY_BKD - G.QTY_CMTD)) AS QTY ").toString();
				
				// Starts from the limit rows C, so a product appears here only if some stock limit
				// applies. Stock (G), sales (D), product (E) and class (F) are outer-joined and
				// may be null.
				StringBuilder minMaxQueryString = new StringBuilder();
				minMaxQueryString.append("SELECT C.WAREH_ID, C.PROD_ID, ")
				.append("E.PROD_CLS_ID, F.PROD_CAT_ID, F.BRAND_ID, E.PROD_CODE, F.PROD_CLS_CODE, F.PROD_NAME, ")
				.append("E.COLOR_ID, E.EDITION, F.SPEC_GRP_ID, E.SPEC_ID, F.LST_PRICE, ")
				.append("G.STK_ON_HAND, G.QTY_EXPD, G.QTY_IN_TRAN, G.QTY_BKD, G.QTY_CMTD, ")
				.append("D.SELL_QTY, C.MIN_STK, C.BEST_STK, ").append(qtyField)
				.append(" FROM((((").append("(" + minMaxQtySQL + ") C ")
				.append("LEFT OUTER JOIN WAREH_STK G ON (C.WAREH_ID = G.WAREH_ID AND C.PROD_ID = G.PROD_ID)) ")
				.append("LEFT OUTER JOIN (" + sellQtySQL + ") D ")
				.append("ON (C.WAREH_ID = D.SELL_SHOP_ID AND C.PROD_ID = D.PROD_ID)) ")
				.append("LEFT OUTER JOIN PRODUCT E ")
				.append("ON (C.PROD_ID = E.PROD_ID)) ")
				.append("LEFT OUTER JOIN PROD_CLS F ")
				.append("ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) ");
				
				// The shortfall is computed in an inner select so that the outer WHERE can test
				// its QTY alias. RCMD_QTY, RST_QTY and CHK_QTY all start equal to that shortfall.
				String minMaxQueryWrapper =  new StringBuilder()
				.append("SELECT WAREH_ID, PROD_ID, PROD_CLS_ID, PROD_CAT_ID, BRAND_ID, ")
				.append("PROD_CODE, PROD_CLS_CODE, PROD_NAME, COLOR_ID, EDITION, ")
				.append("SPEC_GRP_ID, SPEC_ID, LST_PRICE, STK_ON_HAND, QTY_EXPD, ")
				.append("QTY_IN_TRAN, QTY_BKD, QTY_CMTD, SELL_QTY, MIN_STK, BEST_STK, ")
				.append("QTY AS RCMD_QTY, QTY AS RST_QTY, QTY AS CHK_QTY ")
				.append("FROM (" + minMaxQueryString + ") A ").toString();
				
				// Keeps only this shop's rows with a positive shortfall, ordered by PROD_CODE and
				// paged.
				ProvideHelper.composeSql(query, minMaxQueryWrapper, "WAREH_ID = :SHOP_ID AND QTY > 0 ", "", "", "PROD_CODE", paging, null);
				// An unpaged, unordered copy with the same filter, kept so a DOC_TYPE request can
				// nest it as the D1 subquery.
				shopSQL = minMaxQueryWrapper + " WHERE WAREH_ID = :SHOP_ID AND QTY > 0 ";
			} else {
				// Unlike the sales sum above, this version inner-joins SHOP on the credited id.
				// Sales credited to an id with no SHOP row drop out, and each row carries that
				// shop's OWNER_ID.
				String sellQtySQL = "SELECT A11.PROD_ID, SELL_SHOP_ID, SELL_QTY, B11.OWNER_ID "
								+ "FROM ((SELECT B1.PROD_ID,$IIF$(A1.SHOP_TYPE = 'ML' AND B1.COUNTER_ID IS NOT NULL,B1.COUNTER_ID,B1.SHOP_ID) AS SELL_SHOP_ID,SUM(B1.QTY) AS SELL_QTY FROM "
								+ " "
								+ " ((SELECT SHOP_ID,SHOP_TYPE,RLB_NUM FROM RLB WHERE EFFECTIVE = :EFFECTIVE AND RLB_KIND = :RLB_KIND AND FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE) A1 "
								+ "INNER JOIN RLB_DTL B1 "
								+ "ON (A1.SHOP_ID = B1.SHOP_ID AND A1.RLB_NUM = B1.RLB_NUM)) "
								+ "GROUP BY B1.PROD_ID,$IIF$(A1.SHOP_TYPE = 'ML' AND B1.COUNTER_ID IS NOT NULL,B1.COUNTER_ID,B1.SHOP_ID)) A11 "
								+ "INNER JOIN SHOP B11 ON(A11.SELL_SHOP_ID = B11.SHOP_ID))";
				// One row per product held in any shop's stock table. A shop with no stock rows
				// still yields one row, with a null PROD_ID.
				String shopProd = "SELECT C.PROD_ID, A.SHOP_ID AS SELL_SHOP_ID, A.OWNER_ID "
								+ "FROM (SHOP A LEFT OUTER JOIN WAREH_STK C ON (A.SHOP_ID = C.WAREH_ID))";
				
				// DELIV_ACBL is on hand minus committed per product and warehouse, for example 40
				// − 15 = 25.
				String delivProd = "SELECT C.PROD_ID, A.WAREH_ID, C.STK_ON_HAND - C.QTY_CMTD AS DELIV_ACBL "
								+ "FROM (WAREH A LEFT OUTER JOIN WAREH_STK C ON (A.WAREH_ID = C.WAREH_ID))";
				
				// The supplying-warehouse column and join are added only when a supplying
				// warehouse was given. The extra "(" inserted in the RT_QTY and SHOP_STK FROM
				// clauses balances the ")" that closes this join, so all three pieces must change
				// together.
				String column = delivWarehId != null ? "DS.DELIV_ACBL, " : "";
				String table = delivWarehId != null ? "LEFT OUTER JOIN (" + delivProd + " WHERE A.WAREH_ID = :DS_WAREH_ID"
									+ ") DS ON(A.PROD_ID = DS.PROD_ID)) " : "";
						
				// Rows start from sales, so only products sold at the shop in the period appear.
				if(mode.equals("RT_QTY")) {	
					// RST_QTY and RCMD_QTY are sold minus on hand minus committed, floored at 0,
					// or the full sold quantity when there is no stock row; CHK_QTY starts at the
					// sold quantity. Example: sold 12, on hand 4, committed 3 gives 5, while sold
					// 5 with on hand 8 gives 0.
					shopSQL = "SELECT A.PROD_ID, D.PROD_CLS_ID, E.PROD_CAT_ID, E.BRAND_ID, D.PROD_CODE, E.PROD_CLS_CODE, E.PROD_NAME, D.COLOR_ID, D.EDITION, E.SPEC_GRP_ID, D.SPEC_ID, E.LST_PRICE, "
					+ "C.STK_ON_HAND, C.QTY_EXPD, C.QTY_IN_TRAN, C.QTY_BKD, $IIF$(C.STK_ON_HAND IS NULL, A.SELL_QTY, $IIF$(A.SELL_QTY - C.STK_ON_HAND - C.QTY_CMTD > 0, A.SELL_QTY - C.STK_ON_HAND - C.QTY_CMTD, 0)) AS RST_QTY, $IIF$(C.STK_ON_HAND IS NULL, A.SELL_QTY, $IIF$(A.SELL_QTY - C.STK_ON_HAND - C.QTY_CMTD > 0, A.SELL_QTY - C.STK_ON_HAND - C.QTY_CMTD, 0)) AS RCMD_QTY, C.QTY_CMTD, A.SELL_QTY, A.SELL_QTY AS CHK_QTY, C.STK_ON_HAND - C.QTY_CMTD AS QTY_ACBL, "
					+ column + " B.MIN_STK, B.BEST_STK "
					+ "FROM ("
					+ "((("
					+ (delivWarehId != null? "(" : "") + "(" + sellQtySQL + ") A "
					+ table
					+ "LEFT OUTER JOIN (" + minMaxQtySQL + ") B "
					+ "ON (A.PROD_ID = B.PROD_ID AND A.SELL_SHOP_ID = B.WAREH_ID)) "
					+ "LEFT OUTER JOIN WAREH_STK C "
					+ "ON (A.PROD_ID = C.PROD_ID AND A.SELL_SHOP_ID = C.WAREH_ID)) "
					+ "LEFT OUTER JOIN PRODUCT D "
					+ "ON (A.PROD_ID = D.PROD_ID)) "
					+ "LEFT OUTER JOIN PROD_CLS E "
					+ "ON (D.PROD_CLS_ID = E.PROD_CLS_ID))";
					
					
					// The filter applies to the sales subquery's columns, so only this shop's
					// products with positive sales remain.
					ProvideHelper.composeSql(query, shopSQL, "A.SELL_QTY > 0 AND A.SELL_SHOP_ID = :SHOP_ID ", "", "", "D.PROD_CODE", paging, null);
					shopSQL = shopSQL + " WHERE A.SELL_QTY > 0 AND A.SELL_SHOP_ID = :SHOP_ID ";
				} else if(mode.equals("SHOP_STK")) {
					// Lists what the shop holds. All suggested quantities are 0 here, and the user
					// chooses what to move.
					shopSQL = "SELECT A.PROD_ID, D.PROD_CLS_ID, E.PROD_CAT_ID, E.BRAND_ID, D.PROD_CODE, E.PROD_CLS_CODE,"
									+ "E.PROD_NAME, D.COLOR_ID, D.EDITION, E.SPEC_GRP_ID, D.SPEC_ID, E.LST_PRICE, "
									+ "C.STK_ON_HAND, C.QTY_EXPD, C.QTY_IN_TRAN, C.QTY_BKD, C.QTY_CMTD, 0 AS RCMD_QTY, 0 AS RST_QTY, 0 AS CHK_QTY, S.SELL_QTY, C.STK_ON_HAND - C.QTY_CMTD AS QTY_ACBL, "
									+ column + "B.MIN_STK, B.BEST_STK "
									+ "FROM (" 
									+ "(" 
									+ "((" 
									+ "((" 
									+ (delivWarehId != null? "(" : "") + shopProd + ") A LEFT OUTER JOIN (" + sellQtySQL + ") S "
									+ "ON(A.SELL_SHOP_ID = S.SELL_SHOP_ID AND A.PROD_ID = S.PROD_ID)) "
									+ table
									+ "LEFT OUTER JOIN (" + minMaxQtySQL + ") B "
									+ "ON (A.PROD_ID = B.PROD_ID AND A.SELL_SHOP_ID = B.WAREH_ID)) "
									+ "LEFT OUTER JOIN WAREH_STK C "
									+ "ON (A.PROD_ID = C.PROD_ID AND A.SELL_SHOP_ID = C.WAREH_ID))"
									+ "LEFT OUTER JOIN PRODUCT D "
									+ "ON (A.PROD_ID = D.PROD_ID)) "
									+ "LEFT OUTER JOIN PROD_CLS E "
									+ "ON (D.PROD_CLS_ID = E.PROD_CLS_ID))";
					// Keeps only products whose available stock (on hand minus committed) in the
					// shop is positive.
					ProvideHelper.composeSql(query, shopSQL,
							"A.SELL_SHOP_ID = :SHOP_ID AND C.STK_ON_HAND - C.QTY_CMTD > 0", "", "", "D.PROD_CODE", paging, null);
					shopSQL = shopSQL + " WHERE A.SELL_SHOP_ID = :SHOP_ID AND C.STK_ON_HAND - C.QTY_CMTD > 0";
				} else if(mode.equals("DELIV_STK")) {
					// Rows start from the supplying warehouse's stock, so the C stock columns here
					// describe that warehouse, not the shop. Sales are joined by product only and
					// then narrowed by the WHERE clause.
					shopSQL = "SELECT A.PROD_ID, D.PROD_CLS_ID, E.PROD_CAT_ID, E.BRAND_ID, D.PROD_CODE, E.PROD_CLS_CODE, E.PROD_NAME, D.COLOR_ID, D.EDITION, E.SPEC_GRP_ID, D.SPEC_ID, E.LST_PRICE, "
									+ "C.STK_ON_HAND, C.QTY_EXPD, C.QTY_IN_TRAN, C.QTY_BKD, C.QTY_CMTD, 0 AS RCMD_QTY, 0 AS RST_QTY, 0 AS CHK_QTY, A.DELIV_ACBL, S.SELL_QTY , B.MIN_STK, B.BEST_STK "
									+ "FROM ((((((" + delivProd + ") A LEFT OUTER JOIN (" + sellQtySQL + ") S "
									+ "ON(A.PROD_ID = S.PROD_ID))"
									+ "LEFT OUTER JOIN (" + minMaxQtySQL + ") B "
									+ "ON (A.PROD_ID = B.PROD_ID AND A.WAREH_ID = B.WAREH_ID)) "
									+ "LEFT OUTER JOIN WAREH_STK C "
									+ "ON (A.PROD_ID = C.PROD_ID AND A.WAREH_ID = C.WAREH_ID))" 
									+ "LEFT OUTER JOIN PRODUCT D "
									+ "ON (A.PROD_ID = D.PROD_ID)) "
									+ "LEFT OUTER JOIN PROD_CLS E "
									+ "ON (D.PROD_CLS_ID = E.PROD_CLS_ID))";
					
					// Keeps products in the supplying warehouse that this shop sold in the period
					// and that still have positive available stock there.
					ProvideHelper.composeSql(query, shopSQL, "A.WAREH_ID = :WAREH_ID AND S.SELL_SHOP_ID = :DS_SHOP_ID AND C.STK_ON_HAND - C.QTY_CMTD > 0", 
						"", "", "D.PROD_CODE", paging, null);
					shopSQL = shopSQL + " WHERE A.WAREH_ID = :WAREH_ID AND S.SELL_SHOP_ID = :DS_SHOP_ID AND C.STK_ON_HAND - C.QTY_CMTD > 0 ";
				}
			}
			
			// With a document given, rows come from that document's lines instead. Each line is
			// left-joined to the mode's rows (D1) by product, and its stock figures come from the
			// shop's own stock through SHOP_ID_4.
			if (parameter.get("DOC_TYPE") != null) {
				String docType = parameter.get("DOC_TYPE").toString();
				String sql = "";			
				String condition = "";
				HashMap mapKeys = new HashMap();
				// Purchase contract lines are reached through the PSC header and PSC_DTL rows that
				// share the PUC's PSC_NUM.
				if(docType.equals("PUC")) {
					// CHK_QTY falls back to the document line's QTY when the mode's query has no
					// row for that product.
					sql = "SELECT A1.PROD_ID, B1.PROD_CODE, B1.PROD_CLS_ID, C1.PROD_CAT_ID, C1.BRAND_ID, C1.PROD_CLS_CODE, " 
					+ "C1.PROD_NAME, B1.COLOR_ID, B1.EDITION, C1.SPEC_GRP_ID, B1.SPEC_ID, C1.LST_PRICE, "
					+ "F1.STK_ON_HAND, F1.QTY_EXPD, F1.QTY_IN_TRAN, F1.QTY_BKD, F1.QTY_CMTD, " 
					+ "D1.SELL_QTY, D1.MIN_STK, D1.BEST_STK, D1.RCMD_QTY, D1.RST_QTY, " 
					+ "$IIF$(D1.CHK_QTY IS NULL, A1.QTY, D1.CHK_QTY) AS CHK_QTY "
					+ "FROM ("
					+ "((("
					+ "((PUC A INNER JOIN PSC P ON(A.PSC_NUM = P.PSC_NUM)) INNER JOIN PSC_DTL A1 ON (A.PSC_NUM = A1.PSC_NUM)) "
					+ "INNER JOIN PRODUCT B1 "
					+ "ON (A1.PROD_ID = B1.PROD_ID)) "
					+ "LEFT OUTER JOIN PROD_CLS C1 "
					+ "ON (B1.PROD_CLS_ID = C1.PROD_CLS_ID)) "
					+ "LEFT OUTER JOIN (" + shopSQL + ") D1 "
					+ "ON (A1.PROD_ID = D1.PROD_ID)) "
					+ "LEFT OUTER JOIN WAREH_STK F1 "
					+ "ON (A1.PROD_ID = F1.PROD_ID AND F1.WAREH_ID = :SHOP_ID_4)) ";
					
					// Only documents in progress PG or CN that are neither cancelled nor suspended
					// qualify. The shop must be the vendee warehouse unless shopId is
					// Global.GLOBAL_ID.
					condition = "A1.UNIT_ID = :UNIT_ID AND A1.PUC_NUM = :DOC_NUM AND P.PROGRESS IN ('PG','CN') " 
								+ "AND P.CANCELLED = :CANCELLED AND P.SUSPENDED = :SUSPENDED "
								+ ((shopId.compareTo(Global.GLOBAL_ID) != 0) ? " AND P.VDE_WAREH_ID = :RCV_WAREH_ID" : "");
					
					
				} else {
					// Any DOC_TYPE other than PUC is read as an internal contract, with the shop
					// matched against RCV_WAREH_ID.
					sql = "SELECT A1.PROD_ID, B1.PROD_CODE, B1.PROD_CLS_ID, C1.PROD_CAT_ID, C1.BRAND_ID, C1.PROD_CLS_CODE, "
					+ "C1.PROD_NAME, B1.COLOR_ID, B1.EDITION, C1.SPEC_GRP_ID, B1.SPEC_ID, C1.LST_PRICE, "
					+ "F1.STK_ON_HAND, F1.QTY_EXPD, F1.QTY_IN_TRAN, F1.QTY_BKD, F1.QTY_CMTD, "
					+ "D1.SELL_QTY, D1.MIN_STK, D1.BEST_STK, D1.RCMD_QTY, D1.RST_QTY, "
					+ "$IIF$(D1.CHK_QTY IS NULL, A1.QTY, D1.CHK_QTY) AS CHK_QTY "
					+ "FROM (("
					+ "(("
					+ "(IBC_DTL A1 INNER JOIN IBC P ON(A1.IBC_NUM = P.IBC_NUM)) INNER JOIN PRODUCT B1 ON (A1.PROD_ID = B1.PROD_ID)) "
					+ "LEFT OUTER JOIN PROD_CLS C1 "
					+ "ON (B1.PROD_CLS_ID = C1.PROD_CLS_ID)) "
					+ "LEFT OUTER JOIN (" + shopSQL + ") D1 ON (A1.PROD_ID = D1.PROD_ID)) "
					+ "LEFT OUTER JOIN WAREH_STK F1 "
					+ "ON (A1.PROD_ID = F1.PROD_ID AND F1.WAREH_ID = :SHOP_ID_4)) ";
					
					condition = "A1.UNIT_ID = :UNIT_ID AND A1.IBC_NUM = :DOC_NUM AND P.PROGRESS IN ('PG','CN') " 
								+ "AND P.CANCELLED = :CANCELLED AND P.SUSPENDED = :SUSPENDED "
								+ ((shopId.compareTo(Global.GLOBAL_ID) != 0) ? " AND P.RCV_WAREH_ID = :RCV_WAREH_ID" : "");
				}
				
				// Maps each output column to the qualified expression it is selected from, and is
				// given to composeSql. CHK_QTY is computed by an expression and has no entry.
				mapKeys.put("PROD_ID", "A1.PROD_ID");
				mapKeys.put("PROD_CODE", "B1.PROD_CODE");
				mapKeys.put("PROD_CLS_ID", "B1.PROD_CLS_ID");
				mapKeys.put("PROD_CAT_ID", "C1.PROD_CAT_ID");
				mapKeys.put("BRAND_ID", "C1.BRAND_ID");
				mapKeys.put("PROD_CLS_CODE", "C1.PROD_CLS_CODE");
				mapKeys.put("PROD_NAME", "C1.PROD_NAME");
				mapKeys.put("COLOR_ID", "B1.COLOR_ID");
				mapKeys.put("EDITION", "B1.EDITION");
				mapKeys.put("SPEC_GRP_ID", "C1.SPEC_GRP_ID");
				mapKeys.put("SPEC_ID", "B1.SPEC_ID");
				mapKeys.put("LST_PRICE", "C1.LST_PRICE");
				mapKeys.put("STK_ON_HAND", "F1.STK_ON_HAND");
				mapKeys.put("QTY_EXPD", "F1.QTY_EXPD");
				mapKeys.put("QTY_IN_TRAN", "F1.QTY_IN_TRAN");
				mapKeys.put("QTY_BKD", "F1.QTY_BKD");
				mapKeys.put("QTY_CMTD", "F1.QTY_CMTD");
				mapKeys.put("SELL_QTY", "D1.SELL_QTY");
				mapKeys.put("MIN_STK", "D1.MIN_STK");
				mapKeys.put("BEST_STK", "D1.BEST_STK");
				mapKeys.put("RCMD_QTY", "D1.RCMD_QTY");
				mapKeys.put("RST_QTY", "D1.RST_QTY");
				
				ProvideHelper.composeSql(query, sql, condition, "", "", "B1.PROD_CODE", paging, mapKeys);
				
				// These bind the document query's own parameters. The parameters inside the nested
				// shopSQL are bound below, on both paths.
				query.setBigDecimal("UNIT_ID", ownerId);
				query.setString("DOC_NUM", parameter.get("DOC_NUM").toString());
				query.setString("CANCELLED", "F");
				query.setString("SUSPENDED", "F");
				query.setBigDecimal("SHOP_ID_4", shopId);
				if (shopId.compareTo(Global.GLOBAL_ID) != 0) query.setBigDecimal("RCV_WAREH_ID", shopId);
			} else {
				// Without a document, a supplying warehouse used by SHOP_STK or DELIV_STK needs
				// the same SHOP_RESTOCK right as the shop. In DELIV_STK with VDR_WAREH_ID given,
				// the monitored-warehouse lookup of the pair (warehouse, owner) must also succeed.
				if (delivWarehId != null && (mode.equals("SHOP_STK") || mode.equals("DELIV_STK"))) {
					if (!usp.validate(null, "SHOP_RESTOCK", delivWarehId, result))
						throw new Exception(result.value);
					if (mode.equals("DELIV_STK") && parameter.get("VDR_WAREH_ID") != null
							&& !WaiterFactory.getWaiter(MonitoredWarehouseHome.class)
									.get(new Object[] {delivWarehId, ownerId}, null, result))
						throw new Exception(result.value);
				}
			}
			
		    // The binds must match the mode's SQL. DELIV_STK filters on WAREH_ID and DS_SHOP_ID,
		    // the other modes on SHOP_ID, and DS_WAREH_ID exists only where the
		    // supplying-warehouse join was added.
		    if(mode.equals("DELIV_STK")) {
		    	query.setBigDecimal("DS_SHOP_ID", shopId);
		    	query.setBigDecimal("WAREH_ID", delivWarehId);
		    }else {
			    query.setBigDecimal("SHOP_ID", shopId);
			    if ((mode.equals("SHOP_STK") || mode.equals("RT_QTY")) && delivWarehId != null)
			    		query.setBigDecimal("DS_WAREH_ID", delivWarehId);
		    }
		    
			// Sales are counted only from documents with EFFECTIVE 'T' and RLB_KIND 'S'. FROM_DATE
			// and TO_DATE must be non-null Dates, since both are converted here.
			query.setString("EFFECTIVE", "T");
			query.setString("RLB_KIND", "S");
		    query.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			query.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
			
			// Runs the paged preview query and loads its rows into the caller's record set.
			RecordSetHelper.loadFromResultSet(query.executeQuery(), shopStock);
			
			HashMap rtnData = (HashMap)data.value;
			// Chooses between two ways of finding the shop's stock-value limits. When the setting
			// is off, only the shop's SALES_LVL is matched.
			boolean showShopStockValue = BoolStr.getBoolean(sp.getValue("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED"));
			
			String sql = "";
			if (showShopStockValue) {
				// Entries are separated by ";" and hold key=value. Keys match without regard to
				// case, entries lacking a value are skipped, and a repeated key keeps its last
				// value.
				String fields = sp.getValue("SHOP_STOCK_VALUE_CONTROL_FIELDS"); //SHOP_PROP_1=SALES_LVL;SHOP_PROP_2=SHOP_PROP;PROD_PROP_1=BRAND_ID;PROD_PROP_2=PROD_CAT_ID;PROD_PROP_3=PROD_CLS_ID
				boolean hasShopProp1 = false, hasShopProp2 = false;
				boolean hasProdProp1 = false, hasProdProp2 = false;
				boolean hasProdProp3 = false;
				String shopProp1 = "";
				String shopProp2 = "";
				String prodProp1 = "";
				String prodProp2 = "";
				String prodProp3 = "";
				if (fields != null && fields.length() > 0) {
					String[] fieldList = fields.split(";");
					for (String field : fieldList) {
						String[] keys = field.split("=");
						if (keys.length >= 2 && keys[0].equalsIgnoreCase("SHOP_PROP_1")) {
							hasShopProp1 = true;
							shopProp1 = keys[1];
						} else if (keys.length >= 2 && keys[0].equalsIgnoreCase("SHOP_PROP_2")) {
							hasShopProp2 = true;
							shopProp2 = keys[1];
						} else if (keys.length >= 2 && keys[0].equalsIgnoreCase("PROD_PROP_1")) {
							hasProdProp1 = true;
							prodProp1 = keys[1];
							
							// A product property written as PROD_CAT_ID@… is reduced to the
							// PROD_CAT_ID column of PROD_CLS, and the text after @ is ignored.
							if (prodProp1.startsWith("PROD_CAT_ID@"))
								prodProp1 = "PROD_CAT_ID";
						} else if (keys.length >= 2 && keys[0].equalsIgnoreCase("PROD_PROP_2")) {
							hasProdProp2 = true;
							prodProp2 = keys[1];
							
							if (prodProp2.startsWith("PROD_CAT_ID@"))
								prodProp2 = "PROD_CAT_ID";
						} else if (keys.length >= 2 && keys[0].equalsIgnoreCase("PROD_PROP_3")) {
							hasProdProp3 = true;
							prodProp3 = keys[1];
							
							if (prodProp3.startsWith("PROD_CAT_ID@"))
								prodProp3 = "PROD_CAT_ID";
						}
					}
				}
				// Base rows are global (Global.GLOBAL_ID) control rows whose shop properties match
				// the configured SHOP columns and whose product properties match some PROD_CLS
				// row. Unconfigured properties must be '*'. The owner's own row with the same five
				// properties then overrides the global MAX_VAL and MIN_VAL. Example: global MAX
				// 100000 and owner MAX 80000 give 80000, and with no owner row the result is
				// 100000.
				sql = "SELECT $IIF$(B.MAX_VAL IS NULL, A.MAX_VAL, B.MAX_VAL) AS MAX_STK_VAL, $IIF$(B.MIN_VAL IS NULL, A.MIN_VAL, B.MIN_VAL) AS MIN_STK_VAL "
					+ "FROM ("
					+ "("
					+ "SELECT A.SHOP_ID, A.OWNER_ID AS UNIT_ID, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_VAL, B.MIN_VAL "
					+ "FROM (("
					+ "SHOP A INNER JOIN SHOP_STK_V_CTRL B "
					+ "ON (B.UNIT_ID = "
					+ Global.GLOBAL_ID + 
					((hasShopProp1) ? " AND A." + shopProp1 + " = B.SHOP_PROP_1" : " AND B.SHOP_PROP_1 ='*'") + 
					((hasShopProp2) ? " AND A." + shopProp2 + " = B.SHOP_PROP_2" : " AND B.SHOP_PROP_2 ='*'") +
					")) "
					+ "INNER JOIN PROD_CLS C "
					+ "ON (1 = 1" +
					((hasProdProp1) ? " AND B.PROD_PROP_1 = C." + prodProp1 : " AND B.PROD_PROP_1 ='*'") +
					((hasProdProp2) ? " AND B.PROD_PROP_2 = C." + prodProp2 : " AND B.PROD_PROP_2 ='*'") +
					((hasProdProp3) ? " AND B.PROD_PROP_3 = C." + prodProp3 : " AND B.PROD_PROP_3 ='*'") +
					")" +
					")"
					+  ") A "
					+ "LEFT OUTER JOIN SHOP_STK_V_CTRL B "
					+ "ON (A.SHOP_PROP_1 = B.SHOP_PROP_1 "
					+ "AND A.SHOP_PROP_2 = B.SHOP_PROP_2 "
					+ "AND A.PROD_PROP_1 = B.PROD_PROP_1 "
					+ "AND A.PROD_PROP_2 = B.PROD_PROP_2 "
					+ "AND A.PROD_PROP_3 = B.PROD_PROP_3 "
					+ "AND B.UNIT_ID = A.UNIT_ID)) WHERE A.SHOP_ID = :SHOP_ID";
			} else {
				// Matches global control rows by the shop's SALES_LVL against SHOP_PROP_1 only,
				// then applies the same owner override.
				sql = "SELECT $IIF$(B.MAX_VAL IS NULL, A.MAX_VAL, B.MAX_VAL) AS MAX_STK_VAL, $IIF$(B.MIN_VAL IS NULL, A.MIN_VAL, B.MIN_VAL) AS MIN_STK_VAL "
					+ "FROM ("
					+ "("
					+ "SELECT A.SHOP_ID, A.OWNER_ID AS UNIT_ID, B.SHOP_PROP_1, B.SHOP_PROP_2, B.PROD_PROP_1, B.PROD_PROP_2, B.PROD_PROP_3, B.MAX_VAL, B.MIN_VAL FROM ("
					+ "SHOP A INNER JOIN SHOP_STK_V_CTRL B ON (B.UNIT_ID = " + Global.GLOBAL_ID + " AND A.SALES_LVL = B.SHOP_PROP_1))) A "
					+ "LEFT OUTER JOIN SHOP_STK_V_CTRL B ON (A.SHOP_PROP_1 = B.SHOP_PROP_1 "
					+ "AND A.SHOP_PROP_2 = B.SHOP_PROP_2 "
					+ "AND A.PROD_PROP_1 = B.PROD_PROP_1 "
					+ "AND A.PROD_PROP_2 = B.PROD_PROP_2 "
					+ "AND A.PROD_PROP_3 = B.PROD_PROP_3 "
					+ "AND B.UNIT_ID = A.UNIT_ID)) "
					+ "WHERE A.SHOP_ID = :SHOP_ID";
			}
			
			
		    // Preparing again discards the preview binds, so SHOP_ID is bound afresh for this
		    // query.
		    query.prepare(sql);
		    query.setBigDecimal("SHOP_ID", shopId);
			ResultSet rs = query.executeQuery();
			// Only the first row is read. With no matching row, both keys stay absent from the map
			// rather than being set to null.
			if (rs.next()) {
				rtnData.put("MAX_STK_VAL", rs.getBigDecimal("MAX_STK_VAL"));
				rtnData.put("MIN_STK_VAL", rs.getBigDecimal("MIN_STK_VAL"));
			}
			rs.close();
			
			// STK_VAL = Σ LST_PRICE × (on hand + expected + in transit), grouped per product class
			// and price. Example: class A at 50 with 10 + 2 + 0 units is 600, and class B at 20
			// with 5 units is 100, so 700. A class with no price yields null and SUM skips it.
			sql = "SELECT SUM(Y.LST_PRICE * Y.STK_QTY_SUM) AS STK_VAL FROM ("
				+ "SELECT X.LST_PRICE, (X.STK_ON_HAND_SUM + X.QTY_EXPD_SUM + X.QTY_IN_TRAN_SUM) AS STK_QTY_SUM "
				+ "FROM ("
				+ "SELECT B.PROD_CLS_ID, C.LST_PRICE, "
				+ "SUM(A.STK_ON_HAND) AS STK_ON_HAND_SUM, SUM(A.QTY_EXPD) AS QTY_EXPD_SUM, SUM(A.QTY_IN_TRAN) AS QTY_IN_TRAN_SUM "
				+ "FROM ((WAREH_STK A "
				+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
				+ "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
				+ "WHERE A.WAREH_ID = :WAREH_ID "
				+ "GROUP BY B.PROD_CLS_ID, C.LST_PRICE "
				+ ") X"
				+ ") Y";
			
		    // The statement is prepared once more and WAREH_ID is bound to the shop, so the total
		    // covers the shop's own stock.
		    query.prepare(sql);
		    query.setBigDecimal("WAREH_ID", shopId);
			rs = query.executeQuery();
			if (rs.next()) {
				rtnData.put("STK_VAL", rs.getBigDecimal("STK_VAL"));
			}
			rs.close();
			
			return true;
		} catch (Exception ex) {
			// Every failure, including a denied right or an unknown parameter, is reported through
			// result and a rollback mark instead of being thrown to the caller.
			ExceptionFormat.format(ex, result);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * criteria needs SHOP_ID, DOC_TYPE and DOC_BIZ_TYPE, and may carry AUTO_CHK, VENDER_ID,
	 * VDR_WAREH_ID and DELIV_WAREH_ID. previewData is the RecordSet filled by refresh and reads
	 * PROD_ID, PROD_CLS_ID and RST_QTY. On success docNums receives the new document number.
	 */
	public boolean generate(Object criteria, Object previewData,
			VariantHolder<String> docNums, VariantHolder<String> result)
			throws RemoteException {
		SysUserPaHome usp = null;
		boolean hasPasskey = false;
		try {
			HashMap parameter = (HashMap)criteria;
			BigDecimal shopId = (BigDecimal)parameter.get("SHOP_ID");
			new VariantHolder<BigDecimal[]>().value = new BigDecimal[] {shopId};
			usp = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!usp.validate(null, "SHOP_RESTOCK", shopId, result))
				throw new Exception(result.value);
			String docType = parameter.get("DOC_TYPE").toString();
			String docBizType = parameter.get("DOC_BIZ_TYPE").toString();
			RecordSet detail = (RecordSet)previewData;
			boolean autoCheck = false;
			if (parameter.get("AUTO_CHK") != null)
				autoCheck = BoolStr.getBoolean(parameter.get("AUTO_CHK").toString());
			// Captured before grantPasskey, so the finally block revokes only a passkey that this
			// call granted.
			hasPasskey = usp.hasPasskey();
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			BigDecimal nullBigDecimal = null;
			// temp holds the product class last priced. Prices are looked up again only when the
			// class changes from the previous row, so rows grouped by class share one lookup; A,
			// B, A costs three lookups.
			BigDecimal temp = BigDecimal.ZERO;
			PriceValue price = null;
			PriceValue mkPrice = null;
			VariantHolder priceHolder = new VariantHolder();
			VariantHolder mktPriceHolder = new VariantHolder();
			PurchasePriceHome pp = WaiterFactory.getWaiter(PurchasePriceHome.class);
			RetailPriceHome rp = WaiterFactory.getWaiter(RetailPriceHome.class);
			VariantHolder pc = new VariantHolder();
			// A holder for the product-class lookup. The IBC branch resets it and uses it for the
			// TP price source.
			pc.value = new RecordSet[] {new RecordSet(), null};
			SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
			VariantHolder docInfo = new VariantHolder();
			VariantHolder key = new VariantHolder();
			
			// Purchase contract path: the header comes from the PUC business type, and line prices
			// come from the vendor's purchase price.
			if(docType.equals("PUC")) {
				BigDecimal venderId = null;
				BigDecimal vdrWarehId = null;
				if (parameter.get("VENDER_ID") != null) 
					venderId = (BigDecimal)parameter.get("VENDER_ID");
				if (parameter.get("VDR_WAREH_ID") != null)
					vdrWarehId = (BigDecimal)parameter.get("VDR_WAREH_ID");
				
				PucTypeHome pt = WaiterFactory.getWaiter(PucTypeHome.class);
				VariantHolder docStructure = new VariantHolder();
				docStructure.value = new TransientRecordSet();
				// The business type's first record supplies the flags copied onto the new header.
				if (!pt.get(docBizType, docStructure, result))
					throw new RemoteException(result.value);
				Record purchType = ((RecordSet)docStructure.value).getRecord(0);
				
				PurchaseContractHome pch = WaiterFactory.getWaiter(PurchaseContractHome.class);
				// getStructure fills empty header and detail record sets in a four-slot array, and
				// only slots 0 and 1 are used.
				docStructure.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), null, null};
				if (!pch.getStructure(docStructure, result))
					throw new RemoteException(result.value);
				RecordSet header = ((RecordSet[])docStructure.value)[0];
				RecordSet itemdtl = ((RecordSet[])docStructure.value)[1];
				// The shop is the vendee warehouse, and the vendor and its warehouse come from
				// criteria and may be null.
				Record newitem = header.append();
				newitem.getField("VENDER_ID").setNumber(venderId);
				newitem.getField("VDR_WAREH_ID").setNumber(vdrWarehId);
				newitem.getField("VDE_WAREH_ID").setNumber(shopId);
				newitem.getField("PUC_TYPE").setString(docBizType);
				newitem.getField("PSC_TYPE").setString(purchType.getField("PSC_TYPE").getString());
				newitem.getField("SLC_AUTO_GEN").setString(purchType.getField("SLC_AUTO_GEN").getString());
				newitem.getField("SLC_AUTO_CHK").setString(purchType.getField("SLC_AUTO_CHK").getString());
				newitem.getField("IS_SL_ITMD").setString(purchType.getField("IS_SL_ITMD").getString());
				newitem.getField("PUC_AUTO_GEN").setString(purchType.getField("PUC_AUTO_GEN").getString());
				newitem.getField("IS_PU_ITMD").setString(purchType.getField("IS_PU_ITMD").getString());
				newitem.getField("PUC_AUTO_CHK").setString(purchType.getField("PUC_AUTO_CHK").getString());
				newitem.getField("PU_BRDG_MODE").setString(purchType.getField("PU_BRDG_MODE").getString());
				newitem.getField("RQD_CTRL").setString(purchType.getField("RQD_CTRL").getString());
				newitem.getField("BXI_ENABLED").setString(purchType.getField("BXI_ENABLED").getString());
				newitem.getField("AC_REQD").setString(purchType.getField("AC_REQD").getString());
				newitem.getField("DR_DIFF_JGD").setString(purchType.getField("DR_DIFF_JGD").getString());
				newitem.getField("MULTI_IMPL").setString(purchType.getField("MULTI_IMPL").getString());
				newitem.getField("IMPL_BY_INS").setString(purchType.getField("IMPL_BY_INS").getString());
				newitem.getField("IS_SPOT").setString(purchType.getField("IS_SPOT").getString());
				newitem.getField("PS_STL_MTHD").setString(purchType.getField("PS_STL_MTHD").getString());
				newitem.getField("PRC_SITE").setString(purchType.getField("PRC_SITE").getString());
				newitem.getField("IS_CMS").setString(purchType.getField("IS_CMS").getString());
				newitem.getField("PLAN_CTRL").setString(purchType.getField("PLAN_CTRL").getString());
				newitem.getField("SPL_ENABLED").setString(purchType.getField("SPL_ENABLED").getString());
				newitem.getField("EXBL_RATE").setNumber(purchType.getField("EXBL_RATE").getNumber());
				newitem.getField("MFZ_ENABLED").setString(purchType.getField("MFZ_ENABLED").getString());
				newitem.getField("PS_MFZ_SITE").setString(purchType.getField("PS_MFZ_SITE").getString());
				newitem.getField("GM_ENABLED").setString(purchType.getField("GM_ENABLED").getString());
				newitem.getField("REMARKS").setString(messageBundle.getString("MSG_DOC_REMARKS"));
				newitem.post();
				
				PsRtRateHome prr = WaiterFactory.getWaiter(PsRtRateHome.class);
				String retailPriceSource = sp.getValue("PSC_RETAIL_PRICE_SOURCE");

				// IS_CMS takes precedence: CM when it is true, otherwise SP when IS_SPOT is true,
				// otherwise FT.
				String saleType = BoolStr.getBoolean(purchType.getField("IS_CMS").getString())?"CM":BoolStr.getBoolean(purchType.getField("IS_SPOT").getString())?"SP":"FT";
				String pscType = purchType.getField("PSC_TYPE").getString();
				PsAgreementHome psa = null;
				VariantHolder<BigDecimal> rtRate = new VariantHolder<BigDecimal>();
				// The return rate is looked up once per document for owner, vendor and PSC type,
				// and applies to every line.
				if (!prr.getByVendee(ownerId, venderId, pscType, nullBigDecimal, rtRate, result))
					throw new Exception(result.value);
				BigDecimal rtnaRate = rtRate.value;
				
				for (int i = 0; i < detail.recordCount(); i++) {
					// Rows with a null or zero RST_QTY produce no line. Any other value, including
					// a negative one, becomes the line QTY.
					if (!detail.getRecord(i).getField("RST_QTY").isNull() && detail.getRecord(i).getField("RST_QTY").getNumber().compareTo(BigDecimal.ZERO) != 0) {
						Record dtl = itemdtl.append();
						dtl.getField("PROD_ID").setNumber(detail.getRecord(i).getField("PROD_ID").getNumber());
						dtl.getField("QTY").setNumber(detail.getRecord(i).getField("RST_QTY").getNumber());
						BigDecimal prodClsId = detail.getRecord(i).getField("PROD_CLS_ID").getNumber();
						if(!prodClsId.equals(temp)) {
							priceHolder.value = new PriceValue();
							if (!pp.get(ownerId, venderId, saleType, pscType, prodClsId, priceHolder, result))
								throw new Exception(result.value);
							price = (PriceValue)priceHolder.value;
							
							mktPriceHolder.value = new PriceValue();
							// When PSC_RETAIL_PRICE_SOURCE is R, the market price comes from the
							// vendor and its warehouse, otherwise from the owner and the shop. A
							// failed lookup leaves mkPrice null, so MK_UNIT_PRICE is not set.
							if (rp.get(retailPriceSource.equals("R") ? venderId:ownerId, retailPriceSource.equals("R") ? vdrWarehId:shopId, "PB", prodClsId, mktPriceHolder, result))
								mkPrice = (PriceValue) mktPriceHolder.value;
							else mkPrice = null;
							temp = prodClsId;
						}
						
						// Null price parts default to zero, except TAX_RATE, which is copied as
						// returned.
						dtl.getField("RTNA_RATE").setNumber(rtnaRate == null ? BigDecimal.ZERO : rtnaRate);
						dtl.getField("UNIT_PRICE").setNumber(price.unitPrice == null ? BigDecimal.ZERO : price.unitPrice);	
				        dtl.getField("DISC_RATE").setNumber(price.discountRate == null ? BigDecimal.ZERO : price.discountRate);	
					    dtl.getField("FNL_PRICE").setNumber(price.finalPrice == null ? BigDecimal.ZERO : price.finalPrice);	
					    if(mkPrice != null) 
					    	dtl.getField("MK_UNIT_PRICE").setNumber(mkPrice.finalPrice == null ? BigDecimal.ZERO : mkPrice.finalPrice);
						dtl.getField("TAX_RATE").setNumber(price.taxRate);
						// VAL is the final price times the restock quantity, for example 25.00 × 4
						// = 100.00.
						dtl.getField("VAL").setNumber(dtl.getField("FNL_PRICE").getNumber().multiply(detail.getRecord(i).getField("RST_QTY").getNumber()));
                        // TAX is the tax contained in a tax-inclusive value: VAL × rate ÷ (1 +
                        // rate), half-up to 2 places. Example: VAL 113, rate 0.13 gives 14.69 ÷
                        // 1.13 = 13.00.
                        dtl.getField("TAX").setNumber(dtl.getField("VAL").getNumber().multiply(price.taxRate).divide(price.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
						dtl.post();
					}
				}
				
				DeltaRecordSet[] recordset = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()}; //单据header, 单据明细 
				RecordSetHelper.saveToDeltaRecordSet(header, recordset[0]);
				RecordSetHelper.saveToDeltaRecordSet(itemdtl, recordset[1]);
				
				// The passkey is granted just before the contract calls.
				usp.grantPasskey();
				// add must succeed before confirm runs. docInfo.value, filled by add, is the key
				// for both confirm and check.
				if (!pch.add(null, recordset, docInfo, key, result) || !pch.confirm(docInfo.value, null, result))
					throw new RemoteException(result.value);
				if(autoCheck)
					if (!pch.check(docInfo.value, null, result))
						throw new RemoteException(result.value);
			} else if(docType.equals("IBC")) {
				// Internal contract path: goods move from an optional supplying warehouse to the
				// shop, and the fiscal units of both ends decide how lines are priced.
				BigDecimal delivFsclUnitId = null;
				BigDecimal delivWarehId = null;
				BigDecimal rcvFsclUnitId = null;
				
				WarehouseHome wh = WaiterFactory.getWaiter(WarehouseHome.class);
				VariantHolder warehouse = new VariantHolder();
				warehouse.value = new TransientRecordSet();
				// The warehouse holder is reused: this lookup's result is replaced by the shop's
				// lookup below, so FSCL_UNIT_ID must be read before that.
				if (parameter.get("DELIV_WAREH_ID") != null) {
					delivWarehId = (BigDecimal)parameter.get("DELIV_WAREH_ID");
					if (!wh.get(delivWarehId, warehouse, result))
						throw new Exception(result.value);
					if (!((RecordSet)warehouse.value).getRecord(0).getField("FSCL_UNIT_ID").isNull())
						delivFsclUnitId = ((RecordSet)warehouse.value).getRecord(0).getField("FSCL_UNIT_ID").getNumber();
				}
				
				if (!wh.get(shopId, warehouse, result))
					throw new Exception(result.value);
				if (!((RecordSet)warehouse.value).getRecord(0).getField("FSCL_UNIT_ID").isNull())
					rcvFsclUnitId = ((RecordSet)warehouse.value).getRecord(0).getField("FSCL_UNIT_ID").getNumber();
				
				// purchType here holds the IBC business-type record, whose flags are copied onto
				// the header.
				IbcTypeHome it = WaiterFactory.getWaiter(IbcTypeHome.class);
				VariantHolder docStructure = new VariantHolder();
				docStructure.value = new TransientRecordSet();
				if (!it.get(docBizType, docStructure, result))
					throw new RemoteException(result.value);
				Record purchType = ((RecordSet)docStructure.value).getRecord(0);
				
				InternalContractHome ich = WaiterFactory.getWaiter(InternalContractHome.class);
				// The internal contract structure has three slots, and only header and details are
				// used.
				docStructure.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), null};
				if (!ich.getStructure(docStructure, result))
					throw new RemoteException(result.value);
				RecordSet header = ((RecordSet[])docStructure.value)[0];
				RecordSet dtl = ((RecordSet[])docStructure.value)[1];
				Record newitem = header.append();
				newitem.getField("IBC_TYPE").setString(docBizType);
				newitem.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
				newitem.getField("RCV_WAREH_ID").setNumber(shopId);
				newitem.getField("DELIV_FSCL_UNIT_ID").setNumber(delivFsclUnitId);
				newitem.getField("RCV_FSCL_UNIT_ID").setNumber(rcvFsclUnitId);
				newitem.getField("DR_DIFF_JGD").setString(purchType.getField("DR_DIFF_JGD").getString());
				newitem.getField("MULTI_IMPL").setString(purchType.getField("MULTI_IMPL").getString());
				newitem.getField("IMPL_BY_INS").setString(purchType.getField("IMPL_BY_INS").getString());
				newitem.getField("IS_SPOT").setString(purchType.getField("IS_SPOT").getString());
				newitem.getField("SPL_ENABLED").setString(purchType.getField("SPL_ENABLED").getString());
				newitem.getField("EXBL_RATE").setNumber(purchType.getField("EXBL_RATE").getNumber());
				newitem.getField("RQD_CTRL").setString(purchType.getField("RQD_CTRL").getString());
				newitem.getField("PLAN_CTRL").setString(purchType.getField("PLAN_CTRL").getString());
				newitem.getField("BXI_ENABLED").setString(purchType.getField("BXI_ENABLED").getString());
				newitem.getField("REMARKS").setString(messageBundle.getString("MSG_DOC_REMARKS"));
				newitem.post();
				
				// In this branch pch is the product-class service, unlike the purchase-contract
				// service of the same name above.
				ProductClassHome pch = WaiterFactory.getWaiter(ProductClassHome.class);
				SalesPriceHome sh = WaiterFactory.getWaiter(SalesPriceHome.class);
				StockCostHome sc = WaiterFactory.getWaiter(StockCostHome.class);
				// zero plays the same role as temp: it holds the last priced class and starts at
				// ZERO.
				BigDecimal prodClsId = null;
				BigDecimal zero = BigDecimal.ZERO;
				pc.value = new RecordSet[] {new RecordSet(), null};
				String isSpot = "";
				String internalBusinessPriceSource;
				boolean absentable;
				BigDecimal defaultTaxRate;
				internalBusinessPriceSource = sp.getValue("INTERNAL_BUSINESS_PRICE_SOURCE").trim(); // PP: 进货价格, SP: 销售价格, UC: 库存成本, TP: 产品牌价, 其他: 零售价格
				// When true, a missing price becomes unit and final price 0, discount 1 and the
				// default tax rate, instead of aborting the document.
				absentable = BoolStr.getBoolean(sp.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
				
				// An unreadable DEFAULT_TAX_RATE setting counts as 0.
				try {
					defaultTaxRate = new BigDecimal(sp.getValue("DEFAULT_TAX_RATE"));
				} catch (Exception _ex) {
					defaultTaxRate = BigDecimal.ZERO;
				}
				for (int i = 0; i < detail.recordCount(); i++) {
					if (!detail.getRecord(i).getField("RST_QTY").isNull() && detail.getRecord(i).getField("RST_QTY").getNumber().compareTo(BigDecimal.ZERO) != 0) {
						Record itemdtl = dtl.append();
						itemdtl.getField("PROD_ID").setNumber(detail.getRecord(i).getField("PROD_ID").getNumber());
						itemdtl.getField("QTY").setNumber(detail.getRecord(i).getField("RST_QTY").getNumber());
						prodClsId = detail.getRecord(i).getField("PROD_CLS_ID").getNumber();
						isSpot = BoolStr.getBoolean(purchType.getField("IS_SPOT").getString())?"SP":"FT";
						// Prices are fetched only when the class differs from the previous row's;
						// otherwise price and mkPrice carry over.
						if(!prodClsId.equals(zero)) {
							mkPrice = null;
							// Both ends in the same fiscal unit, or either unit unknown, means
							// pricing from the configured source with tax forced to 0. Different
							// units mean a sales price between the units, with its tax rate kept.
							if (delivFsclUnitId == null || rcvFsclUnitId == null || delivFsclUnitId.equals(rcvFsclUnitId)) {
								priceHolder.value = new PriceValue();
								if (internalBusinessPriceSource.equals("PP")) {
									// The purchase and sales price lookups here pass
									// Global.GLOBAL_ID as the counterparty and no PSC type.
									if (pp.get(ownerId, Global.GLOBAL_ID, isSpot, null, prodClsId, priceHolder, result))
										price = (PriceValue)priceHolder.value;
									else if (absentable) {
										((PriceValue)priceHolder.value).prodClsId = prodClsId;
										((PriceValue)priceHolder.value).unitPrice = BigDecimal.ZERO;
										((PriceValue)priceHolder.value).discountRate = BigDecimal.ONE;
										((PriceValue)priceHolder.value).finalPrice = BigDecimal.ZERO;
										((PriceValue)priceHolder.value).taxRate = defaultTaxRate;
										price = (PriceValue)priceHolder.value;
									} else
										throw new Exception(result.value);
								} else if (internalBusinessPriceSource.equals("SP")) {
									if (sh.get(ownerId, Global.GLOBAL_ID, isSpot, null, prodClsId, priceHolder, result))
										price = (PriceValue)priceHolder.value;
									else if (absentable) {
										((PriceValue)priceHolder.value).prodClsId = prodClsId;
										((PriceValue)priceHolder.value).unitPrice = BigDecimal.ZERO;
										((PriceValue)priceHolder.value).discountRate = BigDecimal.ONE;
										((PriceValue)priceHolder.value).finalPrice = BigDecimal.ZERO;
										((PriceValue)priceHolder.value).taxRate = defaultTaxRate;
										price = (PriceValue)priceHolder.value;
									} else
										throw new Exception(result.value);
								} else if (internalBusinessPriceSource.equals("UC")) {
									// Stock cost becomes both unit and final price with discount
									// 1. The tax rate is then set by the zero-tax rule below.
									VariantHolder unitCostHolder = new VariantHolder();
									if (sc.getByUnit(ownerId, Global.GLOBAL_ID, prodClsId, unitCostHolder, result)) {
										price = new PriceValue();
										price.unitPrice = (BigDecimal)unitCostHolder.value;
										price.discountRate = BigDecimal.ONE;
										price.finalPrice = (BigDecimal)unitCostHolder.value;
									} else if (absentable) {
										((PriceValue)priceHolder.value).prodClsId = prodClsId;
										((PriceValue)priceHolder.value).unitPrice = BigDecimal.ZERO;
										((PriceValue)priceHolder.value).discountRate = BigDecimal.ONE;
										((PriceValue)priceHolder.value).finalPrice = BigDecimal.ZERO;
										((PriceValue)priceHolder.value).taxRate = defaultTaxRate;
										price = (PriceValue)priceHolder.value;
									} else
										throw new Exception(result.value);
								} else if (internalBusinessPriceSource.equals("TP")) {
									// The list price is taken from the first record of the class's
									// first record set.
									if (!pch.get(prodClsId, pc, result))
										throw new Exception(result.value);
									RecordSet listPrice = ((RecordSet[])pc.value)[0];
									Record r = listPrice.getRecord(0);
									price = new PriceValue();
									price.unitPrice = r.getField("LST_PRICE").getNumber();
									price.discountRate = BigDecimal.ONE;
									price.finalPrice = r.getField("LST_PRICE").getNumber();	
								} else {									
									// Here the retail price also serves as the market price, so
									// the separate market-price lookup below is skipped.
									if (rp.get(ownerId, shopId, "PB", prodClsId, priceHolder, result)) {
										price = (PriceValue)priceHolder.value;
										mkPrice = price;
									} else if (absentable) {
										((PriceValue)priceHolder.value).prodClsId = prodClsId;
										((PriceValue)priceHolder.value).unitPrice = BigDecimal.ZERO;
										((PriceValue)priceHolder.value).discountRate = BigDecimal.ONE;
										((PriceValue)priceHolder.value).finalPrice = BigDecimal.ZERO;
										((PriceValue)priceHolder.value).taxRate = defaultTaxRate;
										price = (PriceValue)priceHolder.value;
									} else
										throw new Exception(result.value);
								}
								// Transfers within one fiscal unit carry no tax, and this
								// overrides even the default tax rate of the absent-price
								// fallback.
								price.taxRate = BigDecimal.ZERO;
							} else {
								warehouse.value = new TransientRecordSet();
								BigDecimal autoExFsclUnitId = delivFsclUnitId;
								BigDecimal autoExRecFsclUnitId = rcvFsclUnitId;
								PsAgreementHome pash = WaiterFactory.getWaiter(PsAgreementHome.class);
								// If an agreement exists between the two fiscal units, its first
								// row's vendor and vendee replace them for the sales-price lookup.
								// Otherwise, or on failure, the fiscal units themselves are used.
								if (pash.listByPair(delivFsclUnitId, rcvFsclUnitId, warehouse, result)) {
                                    if (((RecordSet)warehouse.value).recordCount() > 0) {
                                    	Record r = ((RecordSet)warehouse.value).getRecord(0);
                                        autoExFsclUnitId = r.getField("VENDER_ID").getNumber(); //按协议, 自动返回供应商帐套与接收方帐套的ID
                                    	autoExRecFsclUnitId = r.getField("VENDEE_ID").getNumber();
                                    }
								}
								
								priceHolder.value = new PriceValue();
								if (sh.get(autoExFsclUnitId, autoExRecFsclUnitId, isSpot, null, prodClsId, priceHolder, result))
									price = (PriceValue)priceHolder.value;
								else if (absentable)
								{
									((PriceValue)priceHolder.value).prodClsId = prodClsId;
									((PriceValue)priceHolder.value).unitPrice = BigDecimal.ZERO;
									((PriceValue)priceHolder.value).discountRate = BigDecimal.ONE;
									((PriceValue)priceHolder.value).finalPrice = BigDecimal.ZERO;
									((PriceValue)priceHolder.value).taxRate = defaultTaxRate;
									price = (PriceValue)priceHolder.value;
								} else
									throw new Exception(result.value);
							}
							
							// Unless the retail source already supplied it, the market price is
							// the owner's retail price at the shop, and a failed lookup leaves it
							// null.
							if(mkPrice == null) {
								mktPriceHolder.value = new PriceValue();
								if (rp.get(ownerId, shopId, "PB", prodClsId, mktPriceHolder, result))
									mkPrice = (PriceValue) mktPriceHolder.value;
								else mkPrice = null;
							}
							
							zero = prodClsId;
						}
						// Unlike the purchase path, price parts are written without null defaults.
						itemdtl.getField("UNIT_PRICE").setNumber(price.unitPrice);
						itemdtl.getField("DISC_RATE").setNumber(price.discountRate);
						itemdtl.getField("FNL_PRICE").setNumber(price.finalPrice);
						// A missing market price is written as 0.
						itemdtl.getField("MK_UNIT_PRICE").setNumber(mkPrice == null ? BigDecimal.ZERO : mkPrice.finalPrice);
						itemdtl.getField("TAX_RATE").setNumber(price.taxRate);
						itemdtl.getField("VAL").setNumber(itemdtl.getField("FNL_PRICE").getNumber().multiply(detail.getRecord(i).getField("RST_QTY").getNumber()));
						// Same contained-tax formula as the purchase path. With the zero tax rate
						// of a same-unit transfer, TAX is 0.
						itemdtl.getField("TAX").setNumber(itemdtl.getField("VAL").getNumber().multiply(price.taxRate).divide(price.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
						itemdtl.post();
					}
				}
				
				// Three delta sets match the three-slot internal contract structure, and only the
				// first two are filled.
				DeltaRecordSet[] recordset = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(header, recordset[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtl, recordset[1]);
				
				// As on the purchase path, the passkey covers add, confirm and the optional check.
				usp.grantPasskey();
				if (!ich.add(null, recordset, docInfo, key, result) || !ich.confirm(docInfo.value, null, result))
					throw new RemoteException(result.value);
				if(autoCheck) 
					if (!ich.check(docInfo.value, null, result))
						throw new RemoteException(result.value);
			}
			// docInfo.value holds the document number in its second element. A DOC_TYPE other than
			// PUC or IBC leaves docInfo empty, so this line fails and the call returns false.
			docNums.value = ((Object[])docInfo.value)[1].toString();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, result);
			TxUnit.setRollback();
			return false;
		} finally {
			// Only a passkey granted by this call is revoked, so a caller that already held one
			// keeps it.
			if (!hasPasskey)
				usp.revokePasskey();
		}
	}
	
	/**
	 * key must be a HashMap with DOC_TYPE, DOC_NUM and SHOP_ID. detail is a RecordSet whose rows
	 * give PROD_ID and CHK_QTY. The shop needs the SHOP_RESTOCK_CHECK right.
	 */
	public boolean check(Object key, Object detail, VariantHolder<String> result) throws RemoteException {
		SysUserPaHome usp = null;
		boolean hasPasskey = false;
		try {
			HashMap parameter = (HashMap)key;
			String docType = parameter.get("DOC_TYPE").toString();
			String docNum = parameter.get("DOC_NUM").toString();
			BigDecimal shopId = (BigDecimal)parameter.get("SHOP_ID");
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			usp = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!usp.validate(null, "SHOP_RESTOCK_CHECK", shopId, result))
				throw new Exception(result.value);
			hasPasskey = usp.hasPasskey();
			VariantHolder data = new VariantHolder();
			RecordSet header = new RecordSet();
			RecordSet dtl = new RecordSet();
			// header and dtl are filled by the contract get on either path. The IBC path swaps in
			// a three-slot array holding the same two record sets.
			data.value = new RecordSet[] {header, dtl, null, null};
			// Documents are keyed by the session owner and the document number.
			Object[] keys = new Object[] {ownerId, docNum};
			if(docType.equals("PUC")) {
				PurchaseContractHome pch = WaiterFactory.getWaiter(PurchaseContractHome.class);
				if (!pch.get(keys, data, result))
					throw new Exception(result.value);
			} else {
				InternalContractHome ich = WaiterFactory.getWaiter(InternalContractHome.class);
				data.value = new RecordSet[] {header, dtl, null};
				if (!ich.get(keys, data, result))
					throw new Exception(result.value);
			}
			// Matching reads dtl, and edits go to the record at the same index in dtlNew, which is
			// what gets saved.
			RecordSet dtlNew = (RecordSet)dtl.clone();
			// Each line is compared with every preview row. A later matching row with a non-zero
			// CHK_QTY overwrites an earlier one, and null or zero leaves the line as loaded here.
			for(int i = 0; i < dtl.recordCount(); i++) {
				for(int j = 0; j < ((RecordSet)detail).recordCount(); j++) {
					if(dtl.getRecord(i).getField("PROD_ID").getNumber().compareTo(((RecordSet)detail).getRecord(j).getField("PROD_ID").getNumber()) == 0) {
						if (((RecordSet)detail).getRecord(j).getField("CHK_QTY").getNumber() != null && ((RecordSet)detail).getRecord(j).getField("CHK_QTY").getNumber().compareTo(BigDecimal.ZERO) != 0) {
							// QTY becomes CHK_QTY, and VAL becomes CHK_QTY × FNL_PRICE, both
							// half-up to 2 places.
							dtlNew.getRecord(i).getField("QTY").setNumber(((RecordSet)detail).getRecord(j).getField("CHK_QTY").getNumber().setScale(2, BigDecimal.ROUND_HALF_UP));
							dtlNew.getRecord(i).getField("VAL").setNumber((((RecordSet)detail).getRecord(j).getField("CHK_QTY").getNumber().multiply(dtlNew.getRecord(i).getField("FNL_PRICE").getNumber())).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        // TAX rounds the net part first: VAL ÷ (1 + rate), half-even to 2
	                        // places, then × rate, half-up to 2 places. Example: VAL 113.01 at
	                        // 0.13 gives 100.01, then 13.0013, then 13.00.
	                        dtlNew.getRecord(i).getField("TAX").setNumber((dtlNew.getRecord(i).getField("VAL").getNumber().divide(dtlNew.getRecord(i).getField("TAX_RATE").getNumber().add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_EVEN)).multiply(dtlNew.getRecord(i).getField("TAX_RATE").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP));
	                        // MKV is the checked quantity times the line's market unit price.
	                        dtlNew.getRecord(i).getField("MKV").setNumber(((RecordSet)detail).getRecord(j).getField("CHK_QTY").getNumber().multiply(dtlNew.getRecord(i).getField("MK_UNIT_PRICE").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP));
						}
					}
				}
			}
			// Deletion runs from the last index down, so removing line i never shifts the lower
			// indexes still to be visited. A line is removed when a matching preview row has
			// CHK_QTY exactly zero.
			for(int i = dtl.recordCount() - 1; i >= 0; i--) {
				for(int j = 0; j < ((RecordSet)detail).recordCount(); j++) {
					if(dtl.getRecord(i).getField("PROD_ID").getNumber().compareTo(((RecordSet)detail).getRecord(j).getField("PROD_ID").getNumber()) == 0)
						if (((RecordSet)detail).getRecord(j).getField("CHK_QTY").getNumber() != null && ((RecordSet)detail).getRecord(j).getField("CHK_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0) {
							dtlNew.delete(i);
						}
				}
			}
			// PROGRESS is read from the header as loaded. A CN document is first passed to redo
			// before it is modified.
			String oldProgress = header.getRecord(0).getField("PROGRESS").getString();
			VariantHolder dataHolder = new VariantHolder();
			VariantHolder msg = new VariantHolder();
			if(docType.equals("PUC")) {
				PurchaseContractHome pch = WaiterFactory.getWaiter(PurchaseContractHome.class);
				if (oldProgress.equals("CN")) {
					dataHolder.value = new RecordSet[] {header, null, null, null};
					if (!pch.redo(keys, dataHolder, result))
						throw new Exception(result.value);
				}
				
				DeltaRecordSet[] detailNew = null;
				// The header delta is built with the loaded header's format and filled from clones
				// of that header record. The checked quantities travel only in the line delta.
				detailNew = new DeltaRecordSet[] {new DeltaRecordSet(header.getFormat()), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
				
				Record oldItem;
				oldItem = (Record)header.getRecord(0).clone();
				detailNew[0].append(0, 2, oldItem, (Record)oldItem.clone());

				RecordSetHelper.saveToDeltaRecordSet(dtlNew, detailNew[1]);
				
				// modify, confirm and check run in that order, and the first failure stops the
				// chain, rolls back and returns false.
				if (!pch.modify(keys, detailNew, msg, dataHolder, result)
						|| !pch.confirm(keys, null, result)
						|| !pch.check(keys, null, result))
					throw new Exception(result.value);
			} else {
				InternalContractHome ich = WaiterFactory.getWaiter(InternalContractHome.class);
				if (oldProgress.equals("CN")) {
					dataHolder.value = new RecordSet[] {header, null, null, null};
					if (!ich.redo(keys, dataHolder, result))
						throw new Exception(result.value);
				}
				
				DeltaRecordSet[] detailNew = null;
				detailNew = new DeltaRecordSet[] {new DeltaRecordSet(header.getFormat()), new DeltaRecordSet(), new DeltaRecordSet()};
				
				Record oldItem;
				oldItem = (Record)header.getRecord(0).clone();
				detailNew[0].append(0, 2, oldItem, (Record)oldItem.clone());

				RecordSetHelper.saveToDeltaRecordSet(dtlNew, detailNew[1]);
				
				// Same modify, confirm and check sequence on the internal contract, with a
				// three-slot delta.
				if (!ich.modify(keys, detailNew, msg, dataHolder, result)
						|| !ich.confirm(keys, null, result)
						|| !ich.check(keys, null, result))
					throw new Exception(result.value);
			}		
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, result);
			TxUnit.setRollback();
			return false;
		} finally {
			if (!hasPasskey)
				usp.revokePasskey();
		}
	}

}
