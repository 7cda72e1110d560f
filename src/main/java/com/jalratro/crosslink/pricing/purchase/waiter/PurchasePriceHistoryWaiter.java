/*
 * Loads purchase price history rows for the session's owner into the caller's RecordSet, limited
 * to what the user may see. The steps run in order. The user's permission is checked first. Vendor
 * and brand restrictions are then built as an extra WHERE fragment, and a disabled price type
 * falls back to "SP". One of two query shapes is chosen by PRC_SCP, then composed, bound and run.
 * Any failure, including a refused check, ends in the catch block, which fills errText and returns
 * false instead of throwing.
 */
package com.jalratro.crosslink.pricing.purchase.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHistoryHome;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PurchasePriceHistoryWaiter implements PurchasePriceHistoryHome {

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean list(Object criteria, Object parameter, VariantHolder<Object> result,
            VariantHolder<String> errText) throws RemoteException {
        try {
            // The caller must place a RecordSet in result.value beforehand, because the query rows
            // are loaded into that object rather than into a new one.
            RecordSet rs = (RecordSet) result.value;
            // The session's OWNER_ID topic is the vendee whose history is read; it is bound as
            // VENDEE_ID further down.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID");
            SysUserPaHome supah = WaiterFactory.getWaiter(SysUserPaHome.class);
            VariantHolder<Boolean> allVenderPermitted = new VariantHolder<Boolean>();
            VariantHolder<BigDecimal[]> venderIds = new VariantHolder<BigDecimal[]>();

            // examine fills allVenderPermitted and venderIds, which drive both extra filters
            // below. A false return is rethrown so the single catch block reports it.
            if (!supah.examine(null, "PURCHASE_PRICE_HISTORY_VIEW", allVenderPermitted, venderIds,
                    errText)) {
                throw new Exception(errText.value);
            }
            // criteria must be a HashMap holding XP_TYPE, PRC_SCP, FROM_DATE and TO_DATE. A
            // missing PRC_SCP, XP_TYPE or date throws NullPointerException, which the catch turns
            // into a false return.
            HashMap<String, Object> condition = (HashMap<String, Object>) criteria;
            String xpType = (String) condition.get("XP_TYPE");
            String prcScp = (String) condition.get("PRC_SCP");
            Date fromDate = (Date) condition.get("FROM_DATE");
            Date toDate = (Date) condition.get("TO_DATE");
            StringBuffer specialCondition = new StringBuffer();

            // Only the vendor-scope query carries vendor rows, so only it is narrowed to the
            // permitted vendors. For example, ids 3 and 7 give " AND (A.VENDER_ID IN (3,7))".
            if (prcScp.equals("U") && !allVenderPermitted.value) {
                StringBuffer venderIdsVal = new StringBuffer();

                for (int i = 0; i < venderIds.value.length; i++) {
                    if (i > 0) {
                        venderIdsVal.append(",");
                    }
                    venderIdsVal.append(venderIds.value[i]);
                }
                specialCondition.append(
                        " AND (A.VENDER_ID IN (" + venderIdsVal.toString() + "))");
            }

            VariantHolder<String[]> brandIds = new VariantHolder<String[]>();
            // The raw VariantHolder cast lets the String[] holder be passed where the method's
            // declared holder type differs. A false result is rethrown like the permission check.
            boolean success = WaiterFactory.getWaiter(UserBrandHome.class)
                    .listValidated(null, allVenderPermitted, (VariantHolder) brandIds, errText);

            if (!success) {
                throw new Exception(errText.value);
            }
            // The brand filter applies in both scopes whenever the user lacks all-vendor
            // permission, and products with no brand always pass. Brands A1 and O'K give " AND
            // (B.BRAND_ID IS NULL OR B.BRAND_ID IN ('A1','O''K'))", where the doubled quote keeps
            // the value inside its literal. With no brands, only unbranded products remain.
            if (!allVenderPermitted.value) {
                if ((brandIds.value).length > 0) {
                    specialCondition.append(" AND (B.BRAND_ID IS NULL OR B.BRAND_ID IN (");
                    for (int i = 0; i < brandIds.value.length; i++) {
                        if (i > 0) {
                            specialCondition.append(",");
                        }
                        specialCondition.append("'" + brandIds.value[i].replace("'", "''") + "'");
                    }
                    specialCondition.append("))");
                } else {
                    specialCondition.append(" AND (B.BRAND_ID IS NULL)");
                }
            }
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

            // "FT" and "CM" are each switched to "SP" when their system parameter is not true, so
            // the query then returns "SP" rows instead; any other type is used as given.
            if (xpType.equals("FT")) {
                if (!BoolStr.getBoolean(
                        sysParameterHome.getValue("FUTURES_PURCHASE_PRICE_ENABLED"))) {
                    xpType = "SP";
                }
            } else {
                if (xpType.equals("CM")) {
                    if (!BoolStr.getBoolean(
                            sysParameterHome.getValue("COMMISSION_PURCHASE_PRICE_ENABLED"))) {
                        xpType = "SP";
                    }
                }
            }
            // With "U", a derived table joins XPL_H to VENDER on the vendee. Each vendor is paired
            // with its own rows and with the global-id rows, and PRC_SCP is computed as 'D' for
            // global rows and 'U' otherwise. Vendor number and name come from SYS_UNIT_OWNER and
            // SYS_UNIT, and VENDER F keeps only rows whose PRC_CTLR matches the vendor's PSA_CTLR.
            // Without "U", XPL_H is joined only to product and unit tables.
            String selectSql = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.EDITION, B.BRAND_ID, B.PROD_CAT_ID, "
                    + (prcScp.equals("U") ? "A.VENDER_ID, E.UNIT_NUM AS VENDER_NUM, D.UNIT_NAME AS VENDER_NAME, "
                            : "")
                    + "A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.XPN_NUM, "
                    + "A.PRC_CTLR, A.PRC_OPR, A.EXEC_TIME, " + (prcScp.equals("U") ? "A.PRC_SCP, " : "")
                    + "A.PRC_PLCY, A.UNIT_PRICE, A.DISC_RATE, A.TAX_RATE, A.FNL_PRICE, "
                    + "A.SPEC_OFR, A.EXPD_DATE " + "FROM (((((" +
                    // General-specific or Vendor-specific purchase price
                    (prcScp.equals("U") ? ("(SELECT B.VENDER_ID, A.VENDEE_ID, A.PRC_CTLR, A.XP_TYPE, A.PROD_CLS_ID, A.UNIT_ID, A.XPN_NUM, " +
                    // if VENDER_ID is the global id, it's general-specific purchase price
                    "$IIF$(A.VENDER_ID = " + Global.GLOBAL_ID + ", '" + "D"
                    + "', '" + "U" + "') AS PRC_SCP, "
                    + "A.PRC_OPR, A.EXEC_TIME, A.PRC_PLCY, "
                    + "A.UNIT_PRICE, A.DISC_RATE, A.TAX_RATE, A.FNL_PRICE, A.SPEC_OFR, A.EXPD_DATE "
                    + "FROM (XPL_H A INNER JOIN VENDER B " + "ON (A.VENDEE_ID = B.OWNER_ID AND "
                    + "(A.VENDER_ID = B.VENDER_ID OR A.VENDER_ID = " + Global.GLOBAL_ID + "))))")
                    : "XPL_H") + " A "
                    + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                    + "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))" +
                    (prcScp.equals("U")
                            ? (" INNER JOIN SYS_UNIT D ON (A.VENDER_ID = D.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER E ON (A.VENDEE_ID = E.OWNER_ID AND A.VENDER_ID = E.UNIT_ID))"
                                    + "INNER JOIN VENDER F ON (A.VENDEE_ID = F.OWNER_ID AND A.VENDER_ID = F.VENDER_ID AND A.PRC_CTLR = F.PSA_CTLR))")
                            : ")))");
            // The non-vendor shape restricts to the global vendor id and to PRC_CTLR "E", bound
            // below. Both shapes use a half-open time range: from inclusive, to exclusive.
            String whereSql = "A.VENDEE_ID = :VENDEE_ID"
                    + (prcScp.equals("U")
                            ? ""
                            : (" AND A.VENDER_ID = :GLOBAL_ID AND A.PRC_CTLR = :PRC_CTLR"))
                    + " AND A.XP_TYPE = :XP_TYPE" + " AND A.EXEC_TIME >= :FROM_EXEC_TIME"
                    + " AND A.EXEC_TIME < :TO_EXEC_TIME";
            // The order list is built with a leading comma so the optional vendor column can be
            // prepended. The comma is always present and is stripped next: "U" gives "E.UNIT_NUM,
            // B.PROD_CLS_CODE, A.EXEC_TIME".
            String orderBySql = ((prcScp.equals("U") ? ", E.UNIT_NUM" : ""))
                    + ", B.PROD_CLS_CODE, A.EXEC_TIME";

            if (orderBySql.charAt(0) == ',') {
                orderBySql = orderBySql.substring(1);
            }
            // Maps each result column name to its qualified SQL expression and is passed to
            // composeSql with parameter. The VENDER_NUM and VENDER_NAME entries point at aliases
            // that exist only in the "U" shape.
            HashMap<String, String> fieldMap = new HashMap<String, String>();

            fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "B.PROD_NAME");
            fieldMap.put("EDITION", "B.EDITION");
            fieldMap.put("BRAND_ID", "B.BRAND_ID");
            fieldMap.put("PROD_CAT_ID", "B.PROD_CAT_ID");
            fieldMap.put("VENDER_ID", "A.VENDER_ID");
            fieldMap.put("VENDER_NUM", "E.UNIT_NUM");
            fieldMap.put("VENDER_NAME", "D.UNIT_NAME");
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("XPN_NUM", "A.XPN_NUM");
            fieldMap.put("PRC_CTLR", "A.PRC_CTLR");
            fieldMap.put("PRC_OPR", "A.PRC_OPR");
            fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
            fieldMap.put("PRC_SCP", "A.PRC_SCP");
            fieldMap.put("PRC_PLCY", "A.PRC_PLCY");
            fieldMap.put("UNIT_PRICE", "A.UNIT_PRICE");
            fieldMap.put("DISC_RATE", "A.DISC_RATE");
            fieldMap.put("TAX_RATE", "A.TAX_RATE");
            fieldMap.put("FNL_PRICE", "A.FNL_PRICE");
            fieldMap.put("SPEC_OFR", "A.SPEC_OFR");
            fieldMap.put("EXPD_DATE", "A.EXPD_DATE");

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // specialCondition is empty or starts with " AND", so it always joins cleanly onto the
            // fixed conditions.
            ProvideHelper.composeSql(stmt, selectSql, whereSql + specialCondition.toString(), "", "",
                    orderBySql, parameter, fieldMap);
            stmt.setBigDecimal("VENDEE_ID", ownerId);
            // GLOBAL_ID and PRC_CTLR appear only in the non-vendor WHERE clause, so they are bound
            // only in that case.
            if (!prcScp.equals("U")) {
                stmt.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
                stmt.setString("PRC_CTLR", "E");
            }
            stmt.setString("XP_TYPE", xpType);
            stmt.setTimestamp("FROM_EXEC_TIME", new java.sql.Timestamp(fromDate.getTime()));
            // TO_DATE is made inclusive by adding one day and comparing with "<". A TO_DATE at
            // midnight yields a bound at the next midnight, covering that whole day. Calendar.add
            // carries over month and year ends.
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(toDate);
            calendar.add(Calendar.DATE, 1);
            Date toDatePlus = calendar.getTime();

            stmt.setTimestamp("TO_EXEC_TIME", new java.sql.Timestamp(toDatePlus.getTime()));
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errText);

            return false;
        }
    }
}
