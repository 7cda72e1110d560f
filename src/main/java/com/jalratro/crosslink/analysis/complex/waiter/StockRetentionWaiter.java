/*
 * Builds and runs a stock retention report and fills the caller's RecordSet with it. It checks
 * query permission first. It turns the criteria and options into column, group and field-map
 * fragments, then composes three subqueries joined by UNION ALL: receipt movements, delivery
 * movements and current on-hand stock. An outer grouped select wraps them, and a WHERE clause is
 * added from the scope bits, the permitted warehouses and the permitted brands. Any failure is
 * written to errorMessageHolder and reported by returning false.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.StockRetentionHome;
import com.jalratro.crosslink.maintenance.homeintf.AccountBookArchiveHome;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Stateless implementation of StockRetentionHome; the single method gets its collaborators from
 * WaiterFactory on every call, so nothing is shared between calls.
 */
public class StockRetentionWaiter implements StockRetentionHome {

	/**
	 * scope is a bit mask (1, 2, 4, 8) choosing which ownership conditions join the WHERE clause.
	 * criteriaObject needs WAREHOUSE and PRODUCT strings, dateInfoObject needs FROM_DATE and
	 * TO_DATE dates, and optionsObject may carry bound, filter and maxRows. recordSetHolder must
	 * already hold the RecordSet to load. The method returns true on success, or false with the
	 * message set.
	 */
	public boolean list(int scope, Object criteriaObject, Object dateInfoObject,
			Object optionsObject, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorMessageHolder) throws RemoteException {
		try {
            // compile the SQL statement
			VariantHolder isAdmin = new VariantHolder();
            VariantHolder warehIdsHolder = new VariantHolder();
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // examine fills isAdmin and warehIdsHolder, which drive the warehouse and brand
            // filters later. A false result becomes an exception, so the catch block returns false
            // with the same message.
            if (! sysUserPaHome.examine(null, "STOCK_RETENTION_QUERY", isAdmin, warehIdsHolder, errorMessageHolder))
            	throw new Exception(errorMessageHolder.value);

            HashMap<String, Object> options = (HashMap<String, Object>) optionsObject;
            // Only bound and filter are forwarded, and only to the three inner subqueries; the
            // outer composeSql receives no params.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("bound", options.get("bound"));
            params.put("filter", options.get("filter"));
            
            NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
            RecordSet recordSet = (RecordSet) recordSetHolder.value;
            
            HashMap dateInfo = (HashMap) dateInfoObject;
            Date fromDate = (Date) dateInfo.get("FROM_DATE"),
            	 toDate = (Date) dateInfo.get("TO_DATE");
            
            HashMap criteria = (HashMap) criteriaObject;
            String warehLevel = (String) criteria.get("WAREHOUSE");
            String productLevel = (String) criteria.get("PRODUCT");
            
            int prodCatLevel = 0;
            // PROD_CAT@n, optionally followed by {...}, groups by the first n characters of the
            // category id. For "PROD_CAT@4{x}" the text between '@' and '{' is "4", so
            // prodCatLevel is 4. A '{' without a matching '}' leaves "4{x" to parse, which throws
            // NumberFormatException.
            if (productLevel.startsWith("PROD_CAT@")) {
            	int pcl = productLevel.contains("{") && productLevel.contains("}") ? productLevel.indexOf("{") : productLevel.length();
            	prodCatLevel = Integer.parseInt(productLevel.substring(productLevel.indexOf("@") + 1, pcl));
            	// A level of zero or less is rejected; like a parse failure, it ends in the catch
            	// block and a false return.
            	if (prodCatLevel <= 0) throw new IllegalArgumentException();
            }

            // Stays empty if WAREHOUSE matches none of the three levels below; the select and
            // group clauses then carry no company columns.
            String warehClause = "";

            // get stock base date
            VariantHolder baseDateHolder = new VariantHolder();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            AccountBookArchiveHome accountBookArchiveHome = WaiterFactory.getWaiter(AccountBookArchiveHome.class);
            // The listing is aborted with the archive's message if no base date can be found for
            // fromDate.
            if (! accountBookArchiveHome.getBaseDate(fromDate, baseDateHolder, errorMessageHolder))
            	throw new Exception(errorMessageHolder.value);

            // Maps logical field names to the SQL expressions of the inner query aliases; the same
            // map is handed to every composeSql call, and entries are added below for property
            // fields and the category level.
            HashMap fieldMap = new HashMap();
            fieldMap.put("COMPANY_ID", "G.UNIT_ID");
            fieldMap.put("COMPANY_CODE", "G.UNIT_CODE");
            fieldMap.put("COMPANY_NAME", "G.UNIT_NAME");
            fieldMap.put("FSCL_UNIT_ID", "K.UNIT_ID");
            fieldMap.put("FSCL_UNIT_CODE", "K.UNIT_CODE");
            fieldMap.put("FSCL_UNIT_NAME", "K.UNIT_NAME");
            fieldMap.put("WAREH_ID", "D.UNIT_ID");
            fieldMap.put("WAREH_NUM", "F.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("PROD_ID", "H.PROD_ID");
            fieldMap.put("PROD_CODE", "H.PROD_CODE");
            fieldMap.put("PROD_NAME", "I.PROD_NAME");
            fieldMap.put("BRAND_ID", "I.BRAND_ID");
            fieldMap.put("GENDER", "I.GENDER");
            fieldMap.put("PROD_CLS_ID", "I.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "I.PROD_CLS_CODE");
            fieldMap.put("PROD_CAT_ID", "I.PROD_CAT_ID");
            fieldMap.put("PROD_CAT_NAME", "J.PROD_CAT_NAME");
            fieldMap.put("SPEC_ID", "H.SPEC_ID");
            fieldMap.put("COLOR_ID", "H.COLOR_ID");
            fieldMap.put("EDITION", "H.EDITION");
            
            // maxRows is taken out of the caller's options map here and put back just before the
            // final composeSql. If it was absent, the put adds the key with a null value.
            Integer maxRrows = (Integer) options.get("maxRows");
            options.remove("maxRows");
            
            //
            // compile prop fields
            //
            String[] prop_fields = WaiterFactory.getWaiter(SysParameterHome.class).getValue("SRT_PROPERTY_FIELDS").split(";");
            // SRT_PROPERTY_FIELDS holds semicolon-separated key=value pairs; the last PROD_CLS
            // pair wins, and only the text between its first and second '=' is kept.
            String exField = "";
            String exGroupField = "";
            for (String pf : prop_fields) {
                String[] pfn = pf.split("=");
                if (pfn.length >= 2 && pfn[0].equalsIgnoreCase("PROD_CLS"))
                    exField = pfn[1];
            }
            if (exField.length() > 0) {
                // Each '+'-separated item becomes an extra select and group column with a leading
                // comma. For "SEASON+PROD_CAT_ID@2", exField becomes ", I.SEASON,
                // $SUBSTR$(I.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2" and exGroupField gets the same
                // expressions without aliases.
                String[] exFields = exField.split("\\+");
                exField = "";
                for (String ff : exFields) {
                    if (ff.startsWith("PROD_CAT_ID@")) {
                    	int pcl = ff.contains("{") && ff.contains("}") ? ff.indexOf("{") : ff.length();
                    	int prodCatLevelPf = Integer.parseInt(ff.substring(ff.indexOf("@") + 1, pcl));
                    	if (prodCatLevelPf <= 0) throw new IllegalArgumentException();
                        exField += (", $SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevelPf + ") " + "AS PROD_CAT_ID_" + prodCatLevelPf);
                        exGroupField += (", $SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevelPf + ") ");
                        
                        // Registers the alias so the truncated category column can also be
                        // addressed through fieldMap.
                        fieldMap.put("PROD_CAT_ID_" + prodCatLevelPf, "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevelPf + ") ");
                    } else {
                        exField += (", I." + ff);
                        exGroupField += ", I." + ff;
                        
                        fieldMap.put(ff, "I." + ff);
                    }
                }
            }
            
            // With a category level, the PROD_CAT_ID field resolves to the same prefix expression
            // used for grouping.
            if (prodCatLevel > 0)
            	fieldMap.put("PROD_CAT_ID", "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevel + ")");
            
            String companyCriterionString = "";
            String productCriterionString = "";
            String productGroupString = "";
            
    		// Chooses the location grain. WAREHOUSE adds the warehouse columns to company,
    		// WAREH_OWNER groups per company only, and FISCAL_UNIT groups per fiscal unit through
    		// alias K.
    		if (warehLevel.equals("WAREHOUSE")) {
    			companyCriterionString = "A.COMPANY_ID, G.UNIT_CODE AS COMPANY_CODE, G.UNIT_NAME AS COMPANY_NAME, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME";
    			warehClause = "A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME, A.WAREH_ID, F.UNIT_NUM, E.UNIT_NAME";
    		} else if (warehLevel.equals("WAREH_OWNER")) {
    			companyCriterionString = "A.COMPANY_ID, G.UNIT_CODE AS COMPANY_CODE, G.UNIT_NAME AS COMPANY_NAME";
    			warehClause = "A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME";
    		} else if (warehLevel.equals("FISCAL_UNIT")) {
    			companyCriterionString = "A.FSCL_UNIT_ID, K.UNIT_CODE AS FSCL_UNIT_CODE, K.UNIT_NAME AS FSCL_UNIT_NAME";
    			warehClause = "A.FSCL_UNIT_ID, K.UNIT_CODE, K.UNIT_NAME";
    		}

    		// Chooses the product grain. Only PRODUCT, PROD_CLS, PROD_COLOR and PROD_SPEC append
    		// the property columns. An unknown level leaves both strings empty, so rows group by
    		// location alone.
    		if (productLevel.equals("PRODUCT")) {
    			productCriterionString = "A.PROD_ID, $IIF$(H.PROD_CODE IS NULL, I.PROD_CLS_CODE, H.PROD_CODE) AS PROD_CODE, H.EDITION," +
    				"A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.SPEC_GRP_ID, H.COLOR_ID, H.SPEC_ID, I.BRAND_ID" + exField;
    			productGroupString = "A.PROD_ID, H.PROD_CODE, H.EDITION, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.SPEC_GRP_ID, H.COLOR_ID, H.SPEC_ID, I.BRAND_ID" + exGroupField;
    		} else if (productLevel.equals("PROD_CLS")) {
    			productCriterionString = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME" + exField;
    			productGroupString = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME" + exGroupField;
    		} else if (productLevel.equals("PROD_CAT"))
    			productCriterionString = productGroupString = "I.PROD_CAT_ID, J.PROD_CAT_NAME";
    		else if (productLevel.startsWith("PROD_CAT@")) {
    			// The prefix column is aliased PROD_CAT_ID_n, and the outer J join uses the same
    			// prefix so category names match the truncated codes.
    			productCriterionString = "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevel + ") AS PROD_CAT_ID_" + prodCatLevel + ", J.PROD_CAT_NAME";
    			productGroupString = "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevel + "), J.PROD_CAT_NAME";
    		} else if (productLevel.equals("PROD_COLOR")) {
    			productCriterionString = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.COLOR_ID" + exField;
    			productGroupString = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.COLOR_ID" + exGroupField;
    		} else if (productLevel.equals("PROD_SPEC")) {
    			productCriterionString = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.SPEC_ID" + exField;
    			productGroupString = "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.SPEC_ID" + exGroupField;
    		} else if (productLevel.equals("BRAND"))
    			productCriterionString = productGroupString = "I.BRAND_ID ";

            // The comma is added only when both parts are non-empty; if both are empty, the group
            // clause is empty too.
            StringBuffer groupClause = new StringBuffer(warehClause);
            if (productGroupString.length() > 0)
                groupClause.append(groupClause.length() == 0 ? "" : ", ").append(productGroupString);

            // Outer select over the union aliased A. RTT_DAYS is on-hand stock divided by sold +
            // returned + transferred, rounded to 2, or NULL when that sum is 0. For stock 30 and
            // movements 10 + 5 + 0 it is 2.00. The eight open parentheses are closed by the eight
            // joins appended to qry2.
            StringBuffer mainStatement = new StringBuffer(
				"SELECT ").append(companyCriterionString).append(companyCriterionString.length() == 0 ? "" : ", ").append(productCriterionString).append(productCriterionString.length() == 0 ? "" : ", "
			).append("SUM($IIF$(A.SL_QTY IS NULL,0,A.SL_QTY)) AS SL_QTY, ").append("SUM($IIF$(A.RT_QTY IS NULL,0,A.RT_QTY)) AS RT_QTY, ").append("SUM($IIF$(A.TF_QTY IS NULL,0,A.TF_QTY)) AS TF_QTY, "
			).append("SUM($IIF$(A.STK_ON_HAND IS NULL,0,A.STK_ON_HAND)) AS STK_ON_HAND, ").append("$IIF$(SUM($IIF$(A.SL_QTY IS NULL,0,A.SL_QTY) + $IIF$(A.RT_QTY IS NULL,0,A.RT_QTY) + $IIF$(A.TF_QTY IS NULL,0,A.TF_QTY)) = 0, NULL, ").append("$ROUND$(SUM($IIF$(A.STK_ON_HAND IS NULL,0,A.STK_ON_HAND)) / SUM($IIF$(A.SL_QTY IS NULL,0,A.SL_QTY) + $IIF$(A.RT_QTY IS NULL,0,A.RT_QTY) + $IIF$(A.TF_QTY IS NULL,0,A.TF_QTY)), 2)) AS RTT_DAYS FROM "
			).append("((((((((");
            
            // Effective, uncancelled STB headers whose FSCL_DATE lies in the inclusive range; both
            // dates are formatted as yyyyMMdd, so any time of day is dropped.
            StringBuffer stbSlt = new StringBuffer("(").append("SELECT A11.STB_NUM,A11.WAREH_ID,A11.UNIT_ID, A11.FSCL_UNIT_ID FROM STB A11 WHERE (A11.FSCL_DATE BETWEEN $STRTODATE$('" 
				+ dateFormat.format(fromDate) + "') AND $STRTODATE$('" + dateFormat.format(toDate) + "')) ").append("AND A11.EFFECTIVE = '").append("T").append("' ") 
				.append("AND A11.CANCELLED = '").append("F").append("'").append(")"
			);
            
            // Receipt side: STB headers matched to GRN rows with negated quantities, so
            // sales-return receipts (SLRT, DISR) lower SL_QTY, RTRT lowers RT_QTY and TRAN lowers
            // TF_QTY. STK_ON_HAND is 0 so the columns line up with the stock branch. Ten open
            // parentheses match the ten joins.
            ProvideHelper.composeSql(nstmt, "SELECT A1.UNIT_ID AS COMPANY_ID, A1.FSCL_UNIT_ID, A1.WAREH_ID" + 
                    ",C.PROD_ID,I.PROD_CLS_ID,SUM($IIF$(B.FSCL_RCV_MODE IN ('SLRT', 'DISR'), -C.QTY, 0)) AS SL_QTY, SUM($IIF$(B.FSCL_RCV_MODE = 'RTRT', -C.QTY, 0)) AS RT_QTY, "
    				+ "SUM($IIF$(B.FSCL_RCV_MODE = 'TRAN',  -C.QTY, 0)) AS TF_QTY,0 AS STK_ON_HAND " + 
                    "FROM (((((((((( " + stbSlt.toString() + " A1 " + 
                    "INNER JOIN GRN B ON (A1.STB_NUM=B.GRN_NUM AND A1.UNIT_ID=B.UNIT_ID)) " + 
                    "LEFT OUTER JOIN SYS_UNIT K ON (A1.FSCL_UNIT_ID = K.UNIT_ID)) " +
                    "INNER JOIN STB_DTL C ON (A1.STB_NUM=C.STB_NUM AND A1.UNIT_ID=C.UNIT_ID)) " +
    				"INNER JOIN PRODUCT H ON (C.PROD_ID = H.PROD_ID)) " +
    				"INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
					"LEFT OUTER JOIN WAREH E ON (A1.WAREH_ID = E.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT D ON (A1.WAREH_ID = D.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (E.OWNER_ID = F.OWNER_ID AND E.WAREH_ID = F.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID))" +
                    "LEFT OUTER JOIN PROD_CAT J ON (I.PROD_CAT_ID = J.PROD_CAT_ID)) ", "", " A1.UNIT_ID, A1.FSCL_UNIT_ID, A1.WAREH_ID, C.PROD_ID, I.PROD_CLS_ID ",
                    "", null, params, fieldMap);

            // The composed text is copied out because nstmt is reused by the next composeSql call.
            StringBuffer qry1 = new StringBuffer(nstmt.getSql());
            
            // Same header filter as stbSlt, with its own alias for the delivery branch.
            StringBuffer stbPnt = new StringBuffer("(").append("SELECT A21.STB_NUM,A21.WAREH_ID,A21.UNIT_ID, A21.FSCL_UNIT_ID FROM STB" 
				+ " A21 WHERE (A21.FSCL_DATE BETWEEN $STRTODATE$('" + dateFormat.format(fromDate) + "') AND $STRTODATE$('" + dateFormat.format(toDate) + "')) "
			).append("AND A21.EFFECTIVE = '").append("T").append("' ") .append("AND A21.CANCELLED = '").append("F").append("'").append(")"
    		);
    		
            // Delivery side: the same headers matched to GDN rows with positive quantities
            // (SELL/DISL to SL_QTY, RETL to RT_QTY, TRAN to TF_QTY). Summed with the receipt
            // branch, this gives net movement per row.
            ProvideHelper.composeSql(nstmt, "SELECT A2.UNIT_ID AS COMPANY_ID, A2.FSCL_UNIT_ID, A2.WAREH_ID" + 
                    ",C.PROD_ID,I.PROD_CLS_ID,SUM($IIF$(B.FSCL_DELIV_MODE IN ('SELL', 'DISL'), C.QTY, 0)) AS SL_QTY, SUM($IIF$(B.FSCL_DELIV_MODE = 'RETL', C.QTY, 0)) AS RT_QTY, "
    					+ "SUM($IIF$(B.FSCL_DELIV_MODE = 'TRAN',  C.QTY, 0)) AS TF_QTY,0 AS STK_ON_HAND " + 
                    "FROM (((((((((( " + stbPnt.toString() + " A2 " +
                    "INNER JOIN GDN B ON (A2.STB_NUM=B.GDN_NUM AND A2.UNIT_ID=B.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT K ON (A2.FSCL_UNIT_ID = K.UNIT_ID)) " +
                    "INNER JOIN STB_DTL C ON (A2.STB_NUM=C.STB_NUM AND A2.UNIT_ID=C.UNIT_ID)) " +
    				"INNER JOIN PRODUCT H ON (C.PROD_ID = H.PROD_ID)) " +
    				"INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
					"LEFT OUTER JOIN WAREH E ON (A2.WAREH_ID = E.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT D ON (A2.WAREH_ID = D.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (E.OWNER_ID = F.OWNER_ID AND E.WAREH_ID = F.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) " +
                    "LEFT OUTER JOIN PROD_CAT J ON (I.PROD_CAT_ID = J.PROD_CAT_ID)) ", "", " A2.UNIT_ID, A2.FSCL_UNIT_ID, A2.WAREH_ID, C.PROD_ID, I.PROD_CLS_ID ",
                    "", null, params, fieldMap);

            // UNION ALL keeps every branch row so the outer SUMs add receipts, deliveries and
            // stock for the same keys.
            qry1.append(" UNION ALL ").append(nstmt.getSql());

            // Stock branch: the current WAREH_STK rows, not limited by the date range, with
            // non-zero on-hand only and zero movement. Company comes from the owner unit G and the
            // fiscal unit from WAREH E.
            ProvideHelper.composeSql(nstmt, "SELECT G.UNIT_ID AS COMPANY_ID, E.FSCL_UNIT_ID,  A3.WAREH_ID" + 
                    ",A3.PROD_ID,I.PROD_CLS_ID,0 AS SL_QTY,0 AS RT_QTY,0 AS TF_QTY, A3.STK_ON_HAND " + 
                    "FROM ((((((((WAREH_STK A3 " + 
                    "INNER JOIN PRODUCT H ON (A3.PROD_ID = H.PROD_ID)) " +
    				"INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
					"LEFT OUTER JOIN WAREH E ON (A3.WAREH_ID = E.WAREH_ID)) " +
					"LEFT OUTER JOIN SYS_UNIT D ON (A3.WAREH_ID = D.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (E.OWNER_ID = F.OWNER_ID AND E.WAREH_ID = F.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) " +
                    "LEFT OUTER JOIN PROD_CAT J ON (I.PROD_CAT_ID = J.PROD_CAT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT K ON (E.FSCL_UNIT_ID = K.UNIT_ID)) ", "A3." 
    				+ "STK_ON_HAND <> 0", null,
                    "", null, params, fieldMap);

            qry1.append(" UNION ALL ").append(nstmt.getSql());

            StringBuffer qry2 = new StringBuffer(mainStatement);
            // Table Z is joined here because the scope and permission conditions below refer to
            // Z.FSCL_UNIT_ID and A.WAREH_ID.
            qry2.append("(").append(qry1.toString()).append(") A ").append(
    		"INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (Z.WAREH_ID = F.UNIT_ID AND "
                + "Z.OWNER_ID = F.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT G ON (A.COMPANY_ID = G.UNIT_ID)) " +
            "LEFT OUTER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) " +
			"LEFT JOIN PROD_CLS I ON (A.PROD_CLS_ID = I.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN PROD_CAT J ON (" + (prodCatLevel > 0 ? "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLevel + ")" : "I.PROD_CAT_ID") + " = J.PROD_CAT_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID))");

			//
            // compile warehouse Ids
            //
            BigDecimal rootOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // The clause starts as "(((1 = 2" so each scope condition can be appended with OR;
            // with no matching bits, the first group is false.
            StringBuffer warehouseIds = new StringBuffer();
            warehouseIds.append("(((1 = 2");
            // Bit 1 always adds the session owner's company; bit 2 adds it only for non-admins.
            // For scope 5, an admin gets "(((1 = 2 OR (A.COMPANY_ID = x) OR
            // EXISTS(...WAREH_MTR...))".
            if ((scope & 1) != 0 || ((scope & 2) != 0 && !((Boolean) isAdmin.value)))
                warehouseIds.append(" OR (A.COMPANY_ID = " + rootOwnerId + ")");
            if ((scope & 4) != 0)
                warehouseIds.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " + rootOwnerId + ")");
            if ((scope & 8) != 0)
                warehouseIds.append(" OR (Z.FSCL_UNIT_ID = " + rootOwnerId + ")");
            warehouseIds.append(")");
            // Non-admins are further limited to the warehouse ids returned by examine; this AND
            // sits inside the second parenthesis level, so it applies to the scope conditions
            // above.
            if (! (Boolean) isAdmin.value) {
                BigDecimal[] warehIds = (BigDecimal[]) warehIdsHolder.value;
                warehouseIds.append(" AND (A.WAREH_ID IN (");
                for (int i = 0 ; i < warehIds.length; i++) {
                    if (i > 0) warehouseIds.append(",");
                    warehouseIds.append(warehIds[i]);
                }
                warehouseIds.append("))");
            }
            // Closes the second level; bit 2's hierarchy test is ORed outside it, then the final
            // ')' closes the first.
            warehouseIds.append(")");
            // Bit 2 also admits warehouses lying below a unit Z2 in the same hierarchy, where Z1's
            // path starts with Z2's path followed by Z2's id and '|'. For admins, Z2 is the owner;
            // otherwise it is a permitted unit on or under the owner.
            if ((scope & 2) != 0) {
                warehouseIds.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2" 
    					+ " WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A."
    					+ "WAREH_ID AND ");
                if (! (Boolean) isAdmin.value) {
                    BigDecimal[] warehIds = (BigDecimal[]) warehIdsHolder.value;
                    warehouseIds.append("Z2.UNIT_ID IN (");
                    for (int i = 0 ; i < warehIds.length; i++) {
                        if (i > 0) warehouseIds.append(",");
                        warehouseIds.append(warehIds[i]);
                    }
                    warehouseIds.append(") AND ($POS$(Z2.HIERARCHY, '|" + rootOwnerId + '|' + "') > 0 OR Z2.UNIT_ID = " + rootOwnerId + ")");
                } else warehouseIds.append("Z2.UNIT_ID = " + rootOwnerId);
                warehouseIds.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
            }
            warehouseIds.append(")");

            VariantHolder brandIdsHolder = new VariantHolder();
            UserBrandHome userBrandHome = WaiterFactory.getWaiter(UserBrandHome.class);
            // listValidated updates isAdmin and fills brandIdsHolder; a false result aborts like
            // examine does.
            if (! userBrandHome.listValidated(null, isAdmin, brandIdsHolder, errorMessageHolder))
            	throw new Exception(errorMessageHolder.value);

            // The clause always starts with "(((1 = 2", so the AND is always appended. Brand ids
            // have single quotes doubled; an empty list admits only products with no brand.
            if (! (Boolean) isAdmin.value) {
                String[] brandIds = (String[]) brandIdsHolder.value;
                if (warehouseIds.toString().trim().length() > 0)
                    warehouseIds.append(" AND");
                if (brandIds.length > 0) {
                    warehouseIds.append(" (I.BRAND_ID IS NULL OR I.BRAND_ID IN (");
                    for (int i = 0; i < brandIds.length; i++) {
                        if (i > 0)
                            warehouseIds.append(",");
                        warehouseIds.append("'" + brandIds[i].replace("'", "''") + "'");
                    }
                    warehouseIds.append("))");
                } else {
                    warehouseIds.append(" (I.BRAND_ID IS NULL)");
                }
            }

            // Restored before the final composeSql.
            options.put("maxRows", maxRrows);

            // Final composition of the outer query with the permission clause and the group
            // clause; groupClause is passed for two arguments, and no params are given.
            ProvideHelper.composeSql(nstmt, qry2.toString(), warehouseIds.toString(),
					groupClause.toString(), groupClause.toString(), null, null, fieldMap);
            
            // Rows are loaded into the RecordSet the caller supplied, so the result reaches the
            // caller through recordSetHolder.
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), recordSet);
            nstmt.close();
		} catch (Exception e) {
			// Every exception type, including parse and cast errors from bad criteria, ends here
			// as a message and a false return.
			ExceptionFormat.format(e, errorMessageHolder);
			return false;
		}
		
		return true;
	}
}
