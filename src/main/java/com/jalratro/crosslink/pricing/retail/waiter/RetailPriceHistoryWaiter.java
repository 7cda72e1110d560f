/*
 * Lists retail price history rows from TPL_H for the session's owner, filtered by transaction type
 * and an execution-time window, once the caller's view permission has been checked. The list
 * method reads the criteria map and builds the SELECT, WHERE and ORDER BY text in pieces. Two
 * switches change the shape of that text: a non-empty UNIT_HIER_ID widens the source to the owner
 * and every unit below it in that hierarchy, and PRC_SCP "U" joins in shop rows. If the caller
 * lacks full access, an OR-group limits rows to permitted units, and a brand condition is added
 * unless all brands are allowed. ProvideHelper.composeSql merges this with the caller's order,
 * then the parameters are bound and the rows are loaded into the caller's RecordSet.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHistoryHome;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class RetailPriceHistoryWaiter implements RetailPriceHistoryHome {

    /**
     * Returns true with the rows loaded, or false with errMesg set. Every failure, a denied
     * permission included, is caught and formatted rather than thrown.
     */
    @Override
	public boolean list(Object criteria, Object order,
            VariantHolder<Object> rst,
            VariantHolder<String> errMesg) throws RemoteException {
        try {
            // rst.value must already hold a RecordSet, because rows are loaded into it rather than
            // into a new one.
            RecordSet rs = (RecordSet)rst.value;
     		// The session owner is bound as :RETAILER_ID. In hierarchy mode it is the root whose
     		// subtree is listed.
     		BigDecimal retailerId = (BigDecimal)WaiterFactory.getSession().getContext().
               getTopic("OWNER_ID");
			VariantHolder<Boolean> isFullAccess = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> unitIds = new VariantHolder<BigDecimal[]>();
			// examine fills isFullAccess and unitIds. unitIds is read later only when isFullAccess
			// is false.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                        .examine(null, "RETAIL_PRICE_HISTORY_VIEW",
                                 isFullAccess, unitIds, errMesg)) {
                throw new Exception(errMesg.value);
            }

			// TP_TYPE, PRC_SCP, FROM_DATE and TO_DATE are dereferenced below, so the caller has to
			// supply them.
			HashMap c = (HashMap)criteria;
            String tpType = (String)c.get("TP_TYPE");
            String prcScp = (String)c.get("PRC_SCP");
            Date fromExecTime = (Date)c.get("FROM_DATE");
            Date toExecTime = (Date)c.get("TO_DATE");
            String unitHierId = (String)c.get("UNIT_HIER_ID");
			// An empty hierarchy id is treated as absent, so every later null check takes the
			// plain TPL_H path.
			if (unitHierId != null && unitHierId.length() == 0)
                unitHierId = null;

			/* Check related system parameters */
			SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
			// A request for "MB" falls back to "PB" when MEMBER_RETAIL_PRICE_ENABLED is false.
			if (tpType.equals("MB") &&
                !BoolStr.getBoolean(sph.getValue("MEMBER_RETAIL_PRICE_ENABLED")))
                tpType = "PB";

			Connection conn = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(conn);

			// The self-join pairs each hierarchy unit A with itself and with every B whose
			// HIERARCHY starts with A's HIERARCHY, then A's id, then '|'. For A with HIERARCHY H
			// and UNIT_ID 5, the pattern is 'H5|%'. RETAILER_NUM is '*' on A's own row. Otherwise
			// it comes from SYS_UNIT_OWNER, which is outer-joined, so a missing owner row yields
			// null.
			String retailerHier = (unitHierId != null)?
               "(SELECT A.UNIT_ID AS ROOT_ID, A.UNIT_HIER_ID, B.HIERARCHY, $IIF$(A.UNIT_ID = B.UNIT_ID, '*', E.UNIT_NUM) AS RETAILER_NUM, D.UNIT_NAME AS RETAILER_NAME, C.* " +
               "FROM ((((SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND (A.UNIT_ID = B.UNIT_ID OR B.HIERARCHY LIKE A.HIERARCHY $+$ $NUMBERTOSTR$(A.UNIT_ID) $+$ '|%')" +
               ")) INNER JOIN TPL_H C ON (B.UNIT_ID = C.RETAILER_ID)) INNER JOIN SYS_UNIT D ON (B.UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER E ON (B.OWNER_ID = E.OWNER_ID AND B.UNIT_ID = E.UNIT_ID" +
               ")))":
               "TPL_H";
			
			// With "U", the source is wrapped so that each price row joins SHOP on its own
			// SHOP_ID, or on every shop when SHOP_ID is GLOBAL_ID. Such global rows repeat once
			// per shop and are tagged PRC_SCP 'D', while shop rows are tagged 'U'. The four
			// parentheses after FROM are closed by the PROD_CLS and SYS_UNIT joins plus either the
			// two shop joins or the trailing "))", so adding a join means rebalancing them.
			String stmtStr =
                   "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.EDITION, B.BRAND_ID, B.PROD_CAT_ID, " +
                   ((unitHierId != null)?
                     "A.ROOT_ID, A.UNIT_HIER_ID, A.RETAILER_ID, A.RETAILER_NUM, A.RETAILER_NAME, ":
                     "") +
                   ((prcScp.equals("U"))?
                     "A.SHOP_ID, E.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, ":
                     "") +
                   "A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.TPN_NUM, " +
                   "A.PRC_OPR, A.EXEC_TIME, " +
                   ((prcScp.equals("U"))?
                     "A.PRC_SCP, ":
                     "") +
                   "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.SPEC_OFR, A.EXPD_DATE " +
                   "FROM ((((" +
                       ((prcScp.equals("U"))?
                         "(SELECT A.RETAILER_ID, " +
                         ((unitHierId != null)?
                           "A.ROOT_ID, A.UNIT_HIER_ID, A.HIERARCHY, A.RETAILER_NUM, A.RETAILER_NAME, ":
                           "") +
                         "B.SHOP_ID, A.TP_TYPE, " +
                         "A.PROD_CLS_ID, A.UNIT_ID, A.TPN_NUM, " +
                         "$IIF$(A.SHOP_ID = " + Global.GLOBAL_ID +
                         ", '" + "D" +
                         "', '" + "U" + "')" +
                         " AS PRC_SCP, " +
                         "A.PRC_OPR, A.EXEC_TIME, " +
                         "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.SPEC_OFR, A.EXPD_DATE " +
                         "FROM (" + retailerHier + " A INNER JOIN SHOP B " +
                         "ON (A.SHOP_ID = B.SHOP_ID OR A.SHOP_ID = " +
                         Global.GLOBAL_ID + ")))":
                         retailerHier) +
                         " A " +
                 "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                        "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))" +
                        ((prcScp.equals("U"))?
                          " INNER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) " +
                      "INNER JOIN SYS_UNIT_OWNER E ON (A.RETAILER_ID = E.OWNER_ID AND A.SHOP_ID = E.UNIT_ID))":
                          "))");
            // Without a hierarchy, only rows of the owner itself match. With one, rows rooted at
            // the owner in that hierarchy match. Outside "U" scope only global-shop rows are kept.
            // The time window is half-open, and its upper bound is set below.
            String whereStr =
				(unitHierId == null?"A.RETAILER_ID = :RETAILER_ID":"A.ROOT_ID = :RETAILER_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID") +
				(prcScp.equals("U")?
				 "":
				 " AND A.SHOP_ID = :GLOBAL_ID") + " AND A.TP_TYPE = :TP_TYPE" +
				 " AND A.EXEC_TIME >= :FROM_EXEC_TIME" +
				 " AND A.EXEC_TIME < :TO_EXEC_TIME";

			// Each optional key carries a leading comma, so the first one present may start with a
			// comma.
			String orderStr =
                    (unitHierId != null? "A.RETAILER_NUM": "") +
                    (prcScp.equals("U")? ", E.UNIT_NUM": "") +
                    ", B.PROD_CLS_CODE, A.EXEC_TIME";
            // For example, with no hierarchy and scope "D" the text is ", B.PROD_CLS_CODE,
            // A.EXEC_TIME", and the comma is stripped here. With a hierarchy it already starts
            // with A.RETAILER_NUM.
            if (orderStr.charAt(0) == ',')
                 orderStr = orderStr.substring(1);

			/*
			 * Compose access control field
			 */
            StringBuffer accessStr = new StringBuffer();
            // Terms are ORed together, so a row passes if any permission covers it. When no branch
            // adds a term, no access restriction is appended.
            if (!isFullAccess.value) {
            //** Access control on A.RETAILER_ID, A.HIERARCHY for retailer filter
                if (unitHierId != null) {
                    // Selects the permitted units of type "VE" in this hierarchy. Their own rows
                    // and their descendants' rows become visible.
                    StringBuffer subStmtStr = new StringBuffer();
                    subStmtStr.append("SELECT A.UNIT_ID, A.HIERARCHY ");
                    subStmtStr.append("FROM SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_CLSF B ON (A.OWNER_ID = B.OWNER_ID AND A.UNIT_ID = B.UNIT_ID) ");
                    subStmtStr.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND B.UNIT_TYPE = :UNIT_TYPE ");
                    subStmtStr.append("AND A.UNIT_ID IN (");
                    for (int k = 0; k < unitIds.value.length; k++) {
                        if (k > 0) subStmtStr.append(",");
                        subStmtStr.append(unitIds.value[k]);
                    }
                    subStmtStr.append(")");

                    // stmt serves this lookup first, and the main query is composed into the same
                    // object afterwards, so this block must run before composeSql.
                    stmt.prepare(subStmtStr.toString());
                    stmt.setString("UNIT_HIER_ID", unitHierId);
                    stmt.setString("UNIT_TYPE", "VE");
                    RecordSet subRs = new RecordSet();
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), subRs);
                    for (int k = 0; k < subRs.recordCount(); k++) {
                        if (k > 0) accessStr.append(" OR ");
                         // For a row with UNIT_ID 7 and HIERARCHY H this appends "A.RETAILER_ID =
                         // 7 OR A.HIERARCHY LIKE 'H7|%'".
                         accessStr.append("A.RETAILER_ID = " +
                                        subRs.getRecord(k).getField("UNIT_ID").getNumber() +
                                        " OR A.HIERARCHY LIKE '" +
                                        subRs.getRecord(k).getField("HIERARCHY").getString() + subRs.getRecord(k).getField("UNIT_ID").getNumber() + '|' + "%'");
                    }
                }

           //** Access control on A.SHOP_ID for shop filter
                if (prcScp.equals("U")) {
                    // In shop scope, permitted unit ids are matched against the shop of each row.
                    if (accessStr.length() > 0) accessStr.append(" OR ");
                    accessStr.append("A.SHOP_ID IN (");
                    for (int k = 0; k < unitIds.value.length; k++) {
                        if (k > 0) accessStr.append(",");
                        accessStr.append(unitIds.value[k]);
                    }
                    accessStr.append(")");
                }
                else if (prcScp.equals("D")) {
                    // In "D" scope the owner's own rows are allowed.
                    if (accessStr.length() > 0) accessStr.append(" OR ");
                    accessStr.append("A.RETAILER_ID = " + retailerId);
                }

                if (accessStr.length() > 0) {
                    // Wrapping keeps the ORs inside one group. "A.SHOP_ID IN (3,4)" becomes " AND
                    // (A.SHOP_ID IN (3,4))", so it cannot loosen the preceding AND conditions.
                    accessStr.insert(0, " AND (");
                    accessStr.append(")");
                }
            }

            //**Compose condition on B.BRAND_ID
			VariantHolder<Boolean> hasAll = new VariantHolder<Boolean>();
            VariantHolder<String[]> brandIds =  new VariantHolder<String[]>();
            // The brand condition is appended after the access group, so it applies even to
            // callers with full access.
            if (!WaiterFactory.getWaiter(UserBrandHome.class)
                        .listValidated(null, hasAll, (VariantHolder) brandIds, errMesg))
                throw new Exception(errMesg.value);

            // Products with no brand always stay visible. Ids are quoted, with embedded single
            // quotes doubled. An empty list leaves only brandless products.
            if (!hasAll.value) {
                if (brandIds.value.length > 0) {
                	accessStr.append(" AND (B.BRAND_ID IS NULL OR B.BRAND_ID IN (");
                	for (int k = 0; k < brandIds.value.length; k++) {
                		if (k > 0) accessStr.append(",");
                		accessStr.append("'" + brandIds.value[k].replace("'", "''") + "'");
                	}
                	accessStr.append("))");
                } else
                	accessStr.append(" AND (B.BRAND_ID IS NULL)");
			}

			//** Compose the resulting statement accordingly
			HashMap dataMD = new HashMap();
            // Maps result field names to qualified columns for composeSql. SHOP_NUM and SHOP_NAME
            // refer to aliases E and D, which exist only in "U" scope.
            dataMD.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            dataMD.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
			dataMD.put("PROD_NAME", "B.PROD_NAME");
			dataMD.put("EDITION", "B.EDITION");
			dataMD.put("BRAND_ID", "B.BRAND_ID");
			dataMD.put("PROD_CAT_ID", "B.PROD_CAT_ID");
            dataMD.put("ROOT_ID", "A.ROOT_ID");
            dataMD.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			dataMD.put("RETAILER_ID", "A.RETAILER_ID");
            dataMD.put("RETAILER_NUM", "A.RETAILER_NUM");
            dataMD.put("RETAILER_NAME", "A.RETAILER_NAME");
            dataMD.put("SHOP_ID", "A.SHOP_ID");
            dataMD.put("SHOP_NUM", "E.UNIT_NUM");
            dataMD.put("SHOP_NAME", "D.UNIT_NAME");
			dataMD.put("UNIT_ID", "A.UNIT_ID");
            dataMD.put("UNIT_CODE", "C.UNIT_CODE");
			dataMD.put("UNIT_NAME", "C.UNIT_NAME");
			dataMD.put("TPN_NUM", "A.TPN_NUM");
			dataMD.put("EXEC_TIME", "A.EXEC_TIME");
			dataMD.put("PRC_OPR", "A.PRC_OPR");
			dataMD.put("PRC_SCP", "A.PRC_SCP");
			dataMD.put("PRC_PLCY", "A.PRC_PLCY");
            dataMD.put("UNIT_PRICE", "A.UNIT_PRICE");
            dataMD.put("DISC_RATE", "A.DISC_RATE");
            dataMD.put("FNL_PRICE", "A.FNL_PRICE");
			dataMD.put("SPEC_OFR", "A.SPEC_OFR");
			dataMD.put("EXPD_DATE", "A.EXPD_DATE");

			// The access and brand text is appended to the base WHERE, and orderStr is passed
			// alongside the caller's order.
			ProvideHelper.composeSql(stmt, stmtStr, whereStr+accessStr.toString(), "", "",
										orderStr, order,
										dataMD);

            /* Set actual values */
            stmt.setBigDecimal("RETAILER_ID", retailerId);
            // UNIT_HIER_ID and GLOBAL_ID are bound only when the composed text contains their
            // placeholders.
            if (unitHierId != null)
            	stmt.setString("UNIT_HIER_ID", unitHierId);
            if (!prcScp.equals("U"))
            	stmt.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
            stmt.setString("TP_TYPE", tpType);
            stmt.setTimestamp("FROM_EXEC_TIME", new Timestamp(fromExecTime.getTime()));
            // One day is added to the end date because the bound is exclusive. A TO_DATE of
            // midnight on 10 March gives an upper bound of midnight on 11 March, which covers all
            // of 10 March.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(toExecTime);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            toExecTime = calendar.getTime();
            stmt.setTimestamp("TO_EXEC_TIME", new Timestamp(toExecTime.getTime()));

			//** Execute statement to get result
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
            return true;
        }
        catch (Exception ex) {
            // All errors, the permission and brand checks included, end here as a false return.
            ExceptionFormat.format(ex, errMesg);
            return false;
        }
    }

 }
