/*
 * Builds the cashier sales summary: one row per shop and cashier with sold, returned and net
 * quantities, values and discount values. list reads a system parameter, the owner ID from the
 * session context, the shops allowed by SysUserPaHome.examine and the starting date of document
 * flow. It folds these into a WHERE clause, then hands the fixed select, the clause, the grouping
 * and ordering, the caller's condition and a field-to-column map to ProvideHelper.composeSql. The
 * query result is loaded into the caller's RecordSet.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.retail.achievement.homeintf.CashierReportHome;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CashierReportWaiter
        implements CashierReportHome {

    /**
     * Detail lines with positive QTY count as sales and negative ones as returns with signs
     * flipped; NET_ columns sum both. Discount value is VAL minus UNIT_PRICE times QTY: QTY 3 at
     * 10 with VAL 27 gives SELL_DISC_VAL -3, and QTY -2 at 10 with VAL -18 gives RTN_QTY 2,
     * RTN_VAL 18 and RTN_DISC_VAL -2. The outer joins keep rows that lack an owner-specific
     * number.
     */
    private static final String CASHIER_REPORT_SQL =
        "SELECT A.SHOP_ID, C.UNIT_NAME AS SHOP_NAME, D.UNIT_NUM AS SHOP_NUM, "
        + "A.OPR_ID AS CASHIER_ID, E.FULL_NAME AS CASHIER_NAME, F.PRSNL_NUM AS CASHIER_NUM, "
        + "SUM($IIF$(B.QTY > 0, B.QTY, 0)) AS SELL_QTY, SUM($IIF$(B.QTY > 0, B.VAL, 0)) AS SELL_VAL, SUM($IIF$(B.QTY > 0, B.VAL - B.UNIT_PRICE * B.QTY, 0)) AS SELL_DISC_VAL, "
        + "SUM($IIF$(B.QTY < 0, B.QTY*(-1), 0)) AS RTN_QTY, SUM($IIF$(B.QTY < 0, B.VAL*(-1), 0)) AS RTN_VAL, SUM($IIF$(B.QTY < 0, (B.VAL - B.UNIT_PRICE * B.QTY)*(-1), 0)) AS RTN_DISC_VAL, "
        + "SUM(B.QTY) AS NET_QTY, SUM(B.VAL) AS NET_VAL, SUM(B.VAL - B.UNIT_PRICE * B.QTY) AS NET_DISC_VAL "
        + "FROM (((((RLB A "
        + "INNER JOIN RLB_DTL B ON(A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
        + "INNER JOIN SYS_UNIT C ON (A.SHOP_ID  = C.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.SHOP_ID = D.UNIT_ID AND A.UNIT_ID = D.OWNER_ID)) "
        + "INNER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.OPR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID))";

    public CashierReportWaiter() {
    }

    /**
     * 获得收银员销售汇总数据
     *
     * @param condition Object
     * @param result VariantHolder<Object>
     * @param message VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */
    public boolean list(Object condition, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
        try {
            boolean takeBooking = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue(
                            "RETAIL_TAKE_BOOKING_AS_SELLING"));
            // The caller must put a RecordSet in result.value first; rows are loaded into that
            // object.
            RecordSet rs = (RecordSet) result.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Maps field names the caller may use in condition to the qualified columns of the
            // joined query.
            HashMap joinList = new HashMap();
            joinList.put("SHOP_ID", "A.SHOP_ID");
            joinList.put("FSCL_DATE", "A.FSCL_DATE");
            joinList.put("SHOP_NUM", "D.UNIT_NUM");
            joinList.put("SHOP_NAME", "C.UNIT_NAME");
            joinList.put("CASHIER_ID", "A.OPR_ID");
            joinList.put("CASHIER_NUM", "F.PRSNL_NUM");
            joinList.put("CASHIER_NAME", "E.FULL_NAME");
            StringBuffer criteria = new StringBuffer(
                    "A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE");

            // 得到业务主体ID
            BigDecimal ownerId = (BigDecimal) WaiterFactory.
                    getSession().getContext().getTopic("OWNER_ID");


            // 得到合法的门店
            SysUserPaHome sysUserPaWaiter = WaiterFactory.
                                            getWaiter(SysUserPaHome.class);
            VariantHolder siteAll = new VariantHolder();
            VariantHolder siteIDs = new VariantHolder();
            // A false result becomes an exception so the catch block reports message.value and
            // returns false.
            if (!sysUserPaWaiter.examine(null, "CASHIER_REPORT", siteAll, siteIDs,
                                 message)) {
                        throw new Exception(message.value);
            }
            // Without all-site rights the query is limited to the listed shops, e.g. IDs 5 and 7
            // add AND (A.SHOP_ID IN (5,7)).
            if (!((Boolean) siteAll.value).booleanValue()) {
                        BigDecimal[] shopIds = (BigDecimal[]) siteIDs.value;
                        StringBuffer queryStr = new StringBuffer();
                        for (int i = 0; i < shopIds.length; i++) {
                            if (i > 0) {
                                queryStr.append(",");
                            }
                            queryStr.append(shopIds[i]);
                        }
                        criteria.append(" AND (A.SHOP_ID IN (").append(queryStr).append("))");
            }

            // 得到门店开始使用单据流水的日期
            VariantHolder dt = new VariantHolder();
            if (!sysUserPaWaiter.getStartingDate(null, dt, message)) {
                        throw new Exception(message.value);
            }
            // With no starting date fiscal dates are unrestricted; otherwise the date goes in as
            // yyyyMMdd text. The length check always passes because criteria starts non-empty.
            if (dt.value != null) {
                        if (criteria.length() > 0) {
                            criteria.append(" AND ");
                        }

                        criteria.append("(A.FSCL_DATE >= $STRTODATE$('").append(new SimpleDateFormat(
                        "yyyyMMdd"). format((Date) dt.value))
                            .append("'))");
            }

            // With the booking parameter on, rows whose RLB_KIND is not 'S' are kept, and kind 'S'
            // rows are kept only when BK_RLB_NUM is null; otherwise only kind 'B' rows are
            // dropped.
            if (takeBooking) {
                        criteria.append(
                                " AND (A.RLB_KIND <> 'S' OR A.BK_RLB_NUM IS NULL)");
            } else {
                        criteria.append(" AND A.RLB_KIND <> 'B'");
            }

            // The grouping list repeats every non-aggregated select column; ordering is by shop
            // number, then cashier number.
            ProvideHelper.composeSql(ns, CashierReportWaiter.
                                     CASHIER_REPORT_SQL, criteria.toString(),
                                     "A.SHOP_ID, D.UNIT_NUM, C.UNIT_NAME, A.OPR_ID, F.PRSNL_NUM, E.FULL_NAME",
                                 "", "D.UNIT_NUM, F.PRSNL_NUM", condition,
                                 joinList);

            // The named parameters are bound only after composeSql has built the statement text.
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("EFFECTIVE", "T");

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();
        } catch (Exception ex) {
            // Any failure, including a bad cast of result.value, ends here with its text in
            // message.
            ExceptionFormat.format(ex, message);
            return false;
        }

        return true;
    }

}
