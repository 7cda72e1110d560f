/*
 * Runs two read-only stock history reports, one per warehouse and one per warehouse location, each
 * filling a caller-supplied RecordSet from a single composed SQL query. Both methods follow the
 * same sequence. They check the view privilege, then build a derived table that unions current
 * stock with either a snapshot plus later transactions or reversed transactions since a fiscal
 * date. They group it per product variant and join warehouse, owner and product tables. Rows are
 * then restricted by the master-stock bit filter, the user's authorized units and brands. Any
 * failure along the way ends as text in errStr with a false return.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHistoryHome;
import com.jalratro.crosslink.maintenance.homeintf.WarehouseSnapshotHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import java.util.Map;

/**
 * Implements both history queries of AssortedStockHistoryHome without holding state between calls;
 * each call looks up its collaborators through WaiterFactory and opens its statement on the
 * connection of the current TxUnit.
 */
public class AssortedStockHistoryWaiter implements AssortedStockHistoryHome {

    public AssortedStockHistoryWaiter() {
    }

    /**
     * Fills list.value, which must already hold a RecordSet, with stock per warehouse and product
     * variant. A txTime of exactly "TX_TIME" selects the snapshot-plus-transactions form; any
     * other value selects the fiscal-date form, and a null txTime fails inside the try and yields
     * false. masterStockFilter is a bit set (1, 2, 4, 8) read below. Returns true on success; on
     * any exception errStr receives the formatted message and false is returned.
     */
    @Override
    public boolean list(String txTime,
                        Date fsclDate,
                        int masterStockFilter,
                        Object terms,
                        VariantHolder<Object> list,
                        VariantHolder<String> errStr) throws RemoteException {
        try {
            // Examine user privilege
            SysUserPaHome sysUserPaHome = WaiterFactory
                .getWaiter(SysUserPaHome.class);
            VariantHolder<Object> isAllUnit = new VariantHolder<Object>();
            VariantHolder<Object> authUnitIds = new VariantHolder<Object>();
            // isAllUnit comes back as a Boolean telling whether the user may see every unit; when
            // it is false, authUnitIds holds a BigDecimal array of permitted unit ids used for the
            // IN lists below. A false return is turned into an exception so the single catch block
            // reports it.
            if (!sysUserPaHome.examine(null, "WAREHOUSE_AST_HISTORY_VIEW",
                (VariantHolder) isAllUnit, (VariantHolder) authUnitIds, errStr)) {
                throw new Exception(errStr.value);
            }

            // Rows are loaded into this caller-owned RecordSet at the end; list.value itself is
            // never replaced.
            RecordSet rs = (RecordSet)list.value;

            // Every ownership, partner, accounting and hierarchy condition below compares against
            // this session unit id, concatenated into the SQL as its decimal text.
            BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            // Two renderings of the same date: the 14-digit timestamp bounds the transaction
            // window in TX_TIME mode, the 8-digit day form bounds the fiscal-date mode.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String fsclDateEndStr = format.format(fsclDate);
            format = new SimpleDateFormat("yyyyMMdd");
            String fsclDateStr = format.format(fsclDate);

            // Maps the logical field names callers may use in terms to aliased columns of the
            // query below; the same map also goes to the property-field extender, so a key added
            // here should point at a column of one of the joined aliases.
            Map<String, String> map = new HashMap<String, String>();
            map.put("WAREH_NUM", "C.UNIT_NUM");
            map.put("WAREH_NAME", "B.UNIT_NAME");
            map.put("UNIT_CODE", "D.UNIT_CODE");
            map.put("UNIT_NAME", "D.UNIT_NAME");
            map.put("COLOR_ID", "A.COLOR_ID");
            map.put("EDITION", "A.EDITION");
            map.put("EGN_STR", "A.EGN_STR");
            map.put("VENDEE_CODE", "VE.UNIT_CODE");
            map.put("WAREH_ID", "A.WAREH_ID");
            map.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            map.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            map.put("PROD_NAME", "F.PROD_NAME");
            map.put("SPEC_GRP_ID", "F.SPEC_GRP_ID");
            map.put("BRAND_ID", "F.BRAND_ID");
            
            // The statement is created before the query text exists; composeSql later fills it,
            // and the parameter binding works against it.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            String equivTab = "";

            // The comparison is case-sensitive, so "tx_time" falls into the fiscal-date branch.
            if (txTime.equals("TX_TIME")) {
                WarehouseSnapshotHome wh = WaiterFactory
                    .getWaiter(WarehouseSnapshotHome.class);
                VariantHolder<Date> baseTime = new VariantHolder<Date>();
                // baseTime.value is formatted right after this call, so the call must leave a Date
                // in it; if it stays null, format throws and the method returns false.
                wh.getBaseTime(fsclDate, baseTime, errStr);
                format = new SimpleDateFormat("yyyyMMddHHmmss");
                String baseTimeStr = format.format(baseTime.value);
                
                // Three row sources per variant. The snapshot at the base time contributes its
                // stock as QTY_HIST, current stock contributes STK_ON_HAND, and transactions after
                // the base time up to the requested timestamp add to QTY_HIST. The lower bound is
                // exclusive and the upper inclusive. After grouping, a snapshot of 8, later
                // transactions of +2 and -1 and current stock of 12 give STK_ON_HAND 12 and
                // QTY_HIST 9.
                equivTab = "SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                           "A.SAT_ID, A.UNIT_QTY, 0 AS STK_ON_HAND, " +
                           "A.STK_ON_HAND AS QTY_HIST " +
                           "FROM WAREH_AST_X A WHERE A.SNPT_TIME = $STRTODATETIME$('" +
                               baseTimeStr + "') " +
                           "UNION ALL " +
                           "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                               "SAT_ID, UNIT_QTY, STK_ON_HAND, 0 AS QTY_HIST " +
                               "FROM WAREH_AST " +
                           "UNION ALL " +
                           "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                               "SAT_ID, UNIT_QTY, 0 AS STK_ON_HAND, TX_QTY AS QTY_HIST " +
                               "FROM WAREH_AST_TX WHERE TX_TIME > $STRTODATETIME$('" + baseTimeStr +
                               "') AND TX_TIME <= $STRTODATETIME$('" + fsclDateEndStr + "')";
                
            } else {
                // Fiscal-date form: current stock as STK_ON_HAND plus every transaction dated on
                // or after the fiscal day, negated. The second SELECT names its last column
                // STK_HIST, but in a UNION ALL the names come from the first SELECT, so the values
                // land in QTY_HIST. Current stock 10 with later transactions +3 and -1 groups to
                // STK_ON_HAND 10 and QTY_HIST -2, whose sum 8 backs the later movements out of
                // current stock.
                equivTab = "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                           "SAT_ID, UNIT_QTY, STK_ON_HAND, 0 AS QTY_HIST " +
                           "FROM WAREH_AST " +
                           "UNION ALL " +
                           "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                               "SAT_ID, UNIT_QTY, 0 AS STK_ON_HAND, (0 - TX_QTY) AS STK_HIST " +
                               "FROM WAREH_AST_TX WHERE FSCL_DATE >= $STRTODATE$('" + fsclDateStr +
                               "')";
            }
            
            // Product property fields
            String prodClsSql = "";
            String prodClsExpr = "";
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            // The parameter is a ';'-separated list of name=value entries. Only entries named
            // PROD_CLS, in any case, matter, and the last one wins, so "PROD_CLS=X;OTHER=Y" yields
            // X. Entries without '=' are skipped, and "PROD_CLS=a=b" keeps only "a". If getValue
            // returns null, split throws and the method returns false.
            String strFields = sysParameterHome.getValue("STOCK_QUERY_PROPERTY_FIELDS");
            String[] fields = strFields.split(";");
            for (String field : fields) {
                String[] field2s = field.split("=");
                if (field2s.length >= 2 && field2s[0].equalsIgnoreCase("PROD_CLS")) {
                    prodClsExpr = field2s[1];
                }
            }  
            // Default product columns handed to the extender together with prodClsExpr, the alias
            // F and the field map; its result is spliced into the select list.
            final String prodClsFields = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, " +
            		"F.SPEC_GRP_ID, F.BRAND_ID, F.YEAR_VAL, F.SEASON, A.COLOR_ID, A.EDITION, A.EGN_STR";
            prodClsSql = DocProductClassSQLExtender.extend(prodClsExpr, prodClsFields, "F", (HashMap) map);
            
            // An empty extension leaves no trailing comma before the warehouse columns. The inner
            // derived table groups the unioned rows per warehouse and variant (product, color,
            // edition, EGN_STR). It sums the two quantity columns and takes the largest SAT_ID,
            // SAT_NUM and UNIT_QTY of each group. SYS_UNIT D is joined outer here, so D columns
            // may be null, while the other joins drop rows lacking a match.
            String sqlStr = "SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, "  + prodClsSql + (prodClsSql.length() == 0 ? "" : ",") +
                "C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, " +
                "A.SAT_ID, A.SAT_NUM, A.UNIT_QTY, " +
                "A.STK_ON_HAND, A.QTY_HIST " +
                " FROM ((((((" +
                    "(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                        "MAX(A.SAT_ID) AS SAT_ID, MAX(E.SAT_NUM) AS SAT_NUM, MAX(A.UNIT_QTY) AS UNIT_QTY, " +
                        "SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_HIST) AS QTY_HIST " +
                        "FROM ((" + equivTab + ") A LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) " +
                        "GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR" +
                    ") A " +
                    "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) " +
                    "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) " +
                    "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) " +
                "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) " +
                "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID))";
            
            // The filter takes the shape ((( 1 = 2 OR ownership terms ) AND authorized warehouses
            // ) OR hierarchy term ). Seeding with the always-false 1 = 2 lets each selected bit
            // simply append " OR ...". When no term is appended, that innermost group matches
            // nothing.
            StringBuffer expression = new StringBuffer();
            expression.append("(((1 = 2");
            // Bit 1: owned warehouses; bit 2 without full access also covers them
            if ((masterStockFilter & 1) != 0 || (masterStockFilter & 2) != 0
                && !((Boolean)isAllUnit.value).booleanValue()) {
            	expression.append(" OR (Z.OWNER_ID = " + unitId + ")");
            }
            // Bit 4: warehouses the unit is a partner of
            if ((masterStockFilter & 4) != 0) {
                expression.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " + unitId + ")");
            }
            // Bit 8: warehouses the unit does the accounting for
            if ((masterStockFilter & 8) != 0) {
                expression.append(" OR (Z.FSCL_UNIT_ID = " + unitId + ")");
            }
            expression.append(")");
            // Users without full access see only warehouses whose id is in their authorized list.
            // This AND covers the owner, partner and accounting terms, but not the hierarchy term
            // appended after the next closing parenthesis.
            if (!((Boolean)isAllUnit.value).booleanValue()) {
                BigDecimal[] authUnits = (BigDecimal[])authUnitIds.value;
                expression.append(" AND (A.WAREH_ID IN (");
                for (int i = 0; i < authUnits.length; i++) {
                    if (i > 0) {
                        expression.append(",");
                    }
                    expression.append(authUnits[i]);
                }
                expression.append("))");
            }
            expression.append(")");
            // Bit 2: warehouses of subordinate units in the hierarchy
            if ((masterStockFilter & 2) != 0) {
                // Z1 is the warehouse's row and Z2 a unit in the same hierarchy. The LIKE below
                // requires the warehouse path to start with Z2's path, then Z2's id and '|'. For
                // Z2 with HIERARCHY '|1|' and UNIT_ID 5 the pattern is '|1|5|%', matching a
                // warehouse at '|1|5|9|' but not '|1|6|'.
                expression.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE "
                                + "Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                // Without full access, Z2 may be any authorized unit that is the session unit
                // itself or has '|id|' of the session unit in its path, so only branches at or
                // below the session unit count. With full access, Z2 is the session unit alone.
                if (!((Boolean)isAllUnit.value).booleanValue()) {
                    BigDecimal[] authUnits = (BigDecimal[])authUnitIds.value;
                    expression.append("Z2.UNIT_ID IN (");
                    for (int i = 0; i < authUnits.length; i++) {
                        if (i > 0) {
                            expression.append(",");
                        }
                        expression.append(authUnits[i]);
                    }
                    expression
                        .append(") AND ($POS$(Z2.HIERARCHY, '|" + unitId + '|'
                                + "') > 0 OR Z2.UNIT_ID = " + unitId + ")");
                }
                else {
                    expression.append("Z2.UNIT_ID = " + unitId);
                }
                expression.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
            }
            expression.append(")");

			// -----------------------------------------------------------
			// ----- Append product validation expression to terms -------
			// -----------------------------------------------------------

			// ----- First, we need to get available brands ----
			// ----- that is current use privileged ---
			VariantHolder<Object> brandIds = new VariantHolder<Object>();

			// The same isAllUnit holder is passed again, so the check on the following lines reads
			// whatever listValidated leaves in it, not the unit-level answer used above.
			UserBrandHome userBrandHome = WaiterFactory
					.getWaiter(UserBrandHome.class);
			if (!userBrandHome.listValidated(null, (VariantHolder) isAllUnit, brandIds, errStr)) {
				throw new Exception(errStr.value);
			}
			// When brands are restricted, products with no brand always pass, and an empty brand
			// list admits only those. Each id is quoted with embedded single quotes doubled, so
			// O'X becomes 'O''X'.
			if (!((Boolean) isAllUnit.value).booleanValue()) {
				String[] brandId = (String[]) brandIds.value;
				if (expression.length() > 0) {
					expression.append(" AND ");
				}

				if (brandId.length > 0) {
					expression.append("(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
					for (int i = 0; i < brandId.length; i++) {
						if (i > 0) {
							expression.append(",");
						}
						expression.append("'" + brandId[i].replace("'", "''") + "'");
					}
					expression.append("))");
				}
				else {
					expression.append("(F.BRAND_ID IS NULL)");
				}
			}
			// ---------------------------------------------------------

			if (expression.length() > 0) {
				expression.append(" AND ");
			}
            // STK_ADOPTED is a named parameter, bound to "T" further down after composeSql has
            // built the statement from this text.
            expression.append("F.STK_ADOPTED = :STK_ADOPTED");

            // composeSql merges the fixed query, this filter, the caller's terms translated
            // through map, and the listed columns into stmt.
            ProvideHelper.composeSql(stmt, sqlStr, expression.toString(), "", "",
                "D.UNIT_CODE, C.UNIT_NUM, F.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR",
                terms, map);
            
            // Parameter
            stmt.setString("STK_ADOPTED", "T");

            // The result set is copied into the caller's RecordSet before the statement is closed.
            java.sql.ResultSet result = stmt.executeQuery();
            
            RecordSetHelper.loadFromResultSet(result, rs);
            stmt.close();

            return true;
        } catch (Exception exp) {
            // Every failure ends here, including a refused privilege or brand lookup: the
            // exception text goes into errStr and the caller gets false instead of an exception.
            ExceptionFormat.format(exp, errStr);
            return false;
        }
    }
    
    /**
     * Same flow as list, but it checks the LOCATION_AST_HISTORY_VIEW privilege, reads
     * location-level stock tables, adds location columns and groups per warehouse, location and
     * variant. Unlike list, it adds no STK_ADOPTED condition, so products are not filtered on that
     * flag.
     */
    @Override
    public boolean listLocation(String txTime,
                                Date fsclDate,
                                int masterStockFilter,
                                Object terms,
                                VariantHolder<Object> list,
                                VariantHolder<String> errStr) throws RemoteException {
        try {
            /* Examine user privilege */
            SysUserPaHome sysUserPaHome = WaiterFactory
                .getWaiter(SysUserPaHome.class);
            VariantHolder<Object> isAllUnit = new VariantHolder<Object>();
            VariantHolder<Object> authUnitIds = new VariantHolder<Object>();
            if (!sysUserPaHome.examine(null, "LOCATION_AST_HISTORY_VIEW",
                (VariantHolder) isAllUnit, (VariantHolder) authUnitIds, errStr)) {
                throw new Exception(errStr.value);
            }

            RecordSet rs = (RecordSet)list.value;

            BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String fsclDateEndStr = format.format(fsclDate);
            format = new SimpleDateFormat("yyyyMMdd");
            String fsclDateStr = format.format(fsclDate);

            // Extends the mappings used by list with LOC_ID, LOC_NUM and LOC_NAME, pointing at the
            // grouped row and the WAREH_LOC alias G.
            Map<String, String> map = new HashMap<String, String>();
            map.put("UNIT_CODE", "D.UNIT_CODE");
            map.put("UNIT_NAME", "D.UNIT_NAME");
            map.put("WAREH_ID", "A.WAREH_ID");
            map.put("WAREH_NUM", "C.UNIT_NUM");
            map.put("WAREH_NAME", "B.UNIT_NAME");
            map.put("VENDEE_CODE", "VE.UNIT_CODE");
            map.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            map.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            map.put("PROD_NAME", "F.PROD_NAME");
            map.put("SPEC_GRP_ID", "F.SPEC_GRP_ID");
            map.put("BRAND_ID", "F.BRAND_ID");
            map.put("COLOR_ID", "A.COLOR_ID");
            map.put("EDITION", "A.EDITION");
            map.put("EGN_STR", "A.EGN_STR");
            map.put("LOC_ID", "A.LOC_ID");
            map.put("LOC_NUM", "G.LOC_NUM");
            map.put("LOC_NAME", "G.LOC_NAME");
            

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            String equivTab = "";

            if (txTime.equals("TX_TIME")) {
                WarehouseSnapshotHome wh = WaiterFactory
                    .getWaiter(WarehouseSnapshotHome.class);
                VariantHolder<Date> baseTime = new VariantHolder<Date>();
                wh.getBaseTime(fsclDate, baseTime, errStr);
                format = new SimpleDateFormat("yyyyMMddHHmmss");
                String baseTimeStr = format.format(baseTime.value);
                
                // Same three-source union as list, read from the location snapshot, stock and
                // transaction tables, with LOC_ID carried through so grouping keeps locations
                // apart.
                equivTab = "SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                           "A.LOC_ID, A.SAT_ID, A.UNIT_QTY, 0 AS STK_ON_HAND, " +
                           "A.STK_ON_HAND AS QTY_HIST " +
                           "FROM LOC_AST_X A WHERE A.SNPT_TIME = $STRTODATETIME$('" +
                               baseTimeStr + "') " +
                           "UNION ALL " +
                           "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                               "LOC_ID, SAT_ID, UNIT_QTY, STK_ON_HAND, " +
                               "0 AS QTY_HIST FROM LOC_AST " + 
                           "UNION ALL " +
                           "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                               "LOC_ID, SAT_ID, UNIT_QTY, 0 AS STK_ON_HAND, " +
                               "TX_QTY AS QTY_HIST " +
                               "FROM LOC_AST_TX WHERE TX_TIME > $STRTODATETIME$('" + baseTimeStr +
                               "') AND TX_TIME <= $STRTODATETIME$('" + fsclDateEndStr + "')";
                        
                stmt.prepare(equivTab);
                stmt.executeQuery();
                stmt.getJdbcSql();
                
            } else {
                // Fiscal-date form per location: as in list, the negated transactions fall into
                // QTY_HIST because the first SELECT names the column.
                equivTab = "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                           "LOC_ID, SAT_ID, UNIT_QTY, STK_ON_HAND, 0 AS QTY_HIST " +
                           "FROM LOC_AST " +
                           "UNION ALL " +
                           "SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                               "LOC_ID, SAT_ID, UNIT_QTY, 0 AS STK_ON_HAND, (0 - TX_QTY) AS STK_HIST " +
                               "FROM LOC_AST_TX WHERE FSCL_DATE >= $STRTODATE$('" + fsclDateStr + "')";
            }
            
            // Product property fields
            String prodClsSql = "";
            String prodClsExpr = "";
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String strFields = sysParameterHome.getValue("STOCK_QUERY_PROPERTY_FIELDS");
            String[] fields = strFields.split(";");
            for (String field : fields) {
                String[] field2s = field.split("=");
                if (field2s.length >= 2 && field2s[0].equalsIgnoreCase("PROD_CLS")) {
                    prodClsExpr = field2s[1];
                }
            }  
            final String prodClsFields = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, " +
            		"F.SPEC_GRP_ID, F.BRAND_ID, F.YEAR_VAL, F.SEASON, A.COLOR_ID, A.EDITION, A.EGN_STR";
            prodClsSql = DocProductClassSQLExtender.extend(prodClsExpr, prodClsFields, "F", (HashMap) map);
            
            // SYS_UNIT D and WAREH_LOC G are inner joins here, so rows whose owner unit or
            // location has no match are dropped, unlike the outer owner join in list.
            String sqlStr = "SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, " +
                            prodClsSql + (prodClsSql.length() == 0 ? "" : ",") +
                            "A.SAT_ID, A.SAT_NUM, A.UNIT_QTY, " +
                            "A.LOC_ID, G.LOC_NUM, G.LOC_NAME, " +
                            "A.STK_ON_HAND, A.QTY_HIST " +
                            " FROM (((((((" +
                            "(SELECT A.WAREH_ID, A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                            "MAX(A.SAT_ID) AS SAT_ID, MAX(E.SAT_NUM) AS SAT_NUM, MAX(A.UNIT_QTY) AS UNIT_QTY, " +
                            "SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_HIST) AS QTY_HIST " +
                            "FROM ((" + equivTab + ") A LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) " +
                            "GROUP BY A.WAREH_ID, A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR) A " +
                            "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) " +
                            "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) " +
                            "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) " +
                            "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) " +
                            "INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) " +
                            "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                            "INNER JOIN WAREH_LOC G ON (A.LOC_ID = G.LOC_ID))";
            
            StringBuffer expression = new StringBuffer();
            expression.append("(((1 = 2");
            // Bit 1: owned warehouses; bit 2 without full access also covers them
            if ((masterStockFilter & 1) != 0 || (masterStockFilter & 2) != 0
                && !((Boolean)isAllUnit.value).booleanValue()) {
            	expression.append(" OR (Z.OWNER_ID = " + unitId + ")");
            }
            // Bit 4: warehouses the unit is a partner of
            if ((masterStockFilter & 4) != 0) {
                expression.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " + unitId + ")");
            }
            // Bit 8: warehouses the unit does the accounting for
            if ((masterStockFilter & 8) != 0) {
                expression.append(" OR (Z.FSCL_UNIT_ID = " + unitId + ")");
            }
            expression.append(")");
            // As in list, the authorized-warehouse restriction covers only the first group, not
            // the hierarchy term.
            if (!((Boolean)isAllUnit.value).booleanValue()) {
                BigDecimal[] authUnits = (BigDecimal[])authUnitIds.value;
                expression.append(" AND (A.WAREH_ID IN (");
                for (int i = 0; i < authUnits.length; i++) {
                    if (i > 0) {
                        expression.append(",");
                    }
                    expression.append(authUnits[i]);
                }
                expression.append("))");
            }
            expression.append(")");

            // Bit 2: warehouses of subordinate units in the hierarchy
            if ((masterStockFilter & 2) != 0) {
                // Descendant test identical to list: the warehouse path must begin with Z2's path
                // plus Z2's id and '|'.
                expression.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE "
                                + "Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                if (!((Boolean)isAllUnit.value).booleanValue()) {
                    BigDecimal[] authUnits = (BigDecimal[])authUnitIds.value;
                    expression.append("Z2.UNIT_ID IN (");
                    for (int i = 0; i < authUnits.length; i++) {
                        if (i > 0) {
                            expression.append(",");
                        }
                        expression.append(authUnits[i]);
                    }
                    expression
                        .append(") AND ($POS$(Z2.HIERARCHY, '|" + unitId + '|'
                                + "') > 0 OR Z2.UNIT_ID = " + unitId + ")");
                }
                else {
                    expression.append("Z2.UNIT_ID = " + unitId);
                }
                expression.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
            }
            expression.append(")");
            
			// -----------------------------------------------------------
			// ----- Append product validation expression to terms -------
			// -----------------------------------------------------------

			// ----- First, we need to get available brands ----
			// ----- that is current use privileged ---
			VariantHolder<Object> brandIds = new VariantHolder<Object>();

			UserBrandHome userBrandHome = WaiterFactory
					.getWaiter(UserBrandHome.class);
			// Brand filter as in list; the reused isAllUnit holder now carries whatever
			// listValidated left in it.
			if (!userBrandHome.listValidated(null, (VariantHolder) isAllUnit, brandIds, errStr)) {
				throw new Exception(errStr.value);
			}
			if (!((Boolean) isAllUnit.value).booleanValue()) {
				String[] brandId = (String[]) brandIds.value;
				if (expression.length() > 0) {
					expression.append(" AND ");
				}

				if (brandId.length > 0) {
					expression.append("(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
					for (int i = 0; i < brandId.length; i++) {
						if (i > 0) {
							expression.append(",");
						}
						expression.append("'" + brandId[i].replace("'", "''") + "'");
					}
					expression.append("))");
				}
				else {
					expression.append("(F.BRAND_ID IS NULL)");
				}
			}
			// ---------------------------------------------------------

			ProvideHelper
					.composeSql(
							stmt,
							sqlStr,
							expression.toString(),
							"",
							"",
							"D.UNIT_CODE, C.UNIT_NUM, F.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, G.LOC_NUM",
							terms, map);
            // Unlike list, nothing is bound before executing, since this filter text carries no
            // named parameter; rows are then copied into the caller's RecordSet.
            java.sql.ResultSet result = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(result, rs);
            stmt.close();

            return true;
        } catch (Exception exp) {
            // Failure path as in list: the formatted message goes to errStr and false is returned.
            ExceptionFormat.format(exp, errStr);
            return false;
        }
    }
}
