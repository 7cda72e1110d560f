/*
 * Sums six header totals from the RLB retail documents, optionally grouped by shop and by one
 * customer attribute. list first asks SysUserPaHome.examine for the allowed shops. It then builds
 * a WHERE clause from the rowCount bit flags, the shop rights, the unit hierarchy and the starting
 * date, and picks the grouping columns from criteria. Everything goes, with options and a
 * field-to-column map, to ProvideHelper.composeSql, and the rows are loaded into the RecordSet the
 * caller put in result.value.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.retail.achievement.homeintf.CustomerRetailReportHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>Title:VIP会员消费报表waiter实现 </p>
 */
public class CustomerRetailReportWaiter
        implements CustomerRetailReportHome {

    public CustomerRetailReportWaiter() {
    }

    /**
     * rowCount is a bit set, not a row limit: bit 1 selects documents of the session owner unit,
     * and bit 2 adds shops below the allowed units in the unit hierarchy. criteria must be a
     * HashMap.
     */
    public boolean list(int rowCount, Object criteria, Object options,
                        VariantHolder<Object> result, VariantHolder<String> message) {

        try {
            VariantHolder siteAll = new VariantHolder();
            VariantHolder siteIDs = new VariantHolder();

            // 得到合法的门店
            SysUserPaHome sysUserPaWaiter = WaiterFactory.
                                            getWaiter(SysUserPaHome.class);
            if (!sysUserPaWaiter.examine(null, "CUSTOMER_RETAIL_REPORT", siteAll, siteIDs, message)) {
                throw new Exception(message.value);
            }

            RecordSet rs = (RecordSet) result.value;
            BigDecimal ownerId = (BigDecimal) WaiterFactory.
                                 getSession().getContext().getTopic("OWNER_ID");

            //条件
            StringBuffer strCriteria = new StringBuffer();

            // The clause opens with the false test 1 = 2 so each branch can join with OR, and
            // rowCount 0 matches nothing. The final shape is (((1 = 2 [OR own unit]) [AND shop
            // list]) [OR EXISTS hierarchy]).
            strCriteria.append("(((1 = 2");

            // 位1：本单位，位2：下属单位
            if (((rowCount & 1) != 0) ||
                ((rowCount & 2) != 0) &&
                ! ((Boolean) siteAll.value).booleanValue()) {

                strCriteria.append(" OR (A.UNIT_ID = ").append(ownerId).append(")");
            }

            strCriteria.append(")");

            if (!((Boolean) siteAll.value).booleanValue()) {
                BigDecimal[] shopIds = (BigDecimal[]) siteIDs.value;
                strCriteria.append(" AND (A.SHOP_ID IN (");

                for (int i = 0; i < shopIds.length; i++) {
                    if (i > 0) {
                        strCriteria.append(",");
                    }

                    strCriteria.append(shopIds[i]);
                }

                strCriteria.append("))");
            }

            strCriteria.append(")");

            // The EXISTS keeps a shop when a unit Z2 in the same hierarchy has a path that,
            // followed by its own ID and '|', prefixes the shop's path, making the shop its
            // descendant. Z2 is any allowed shop, or the owner unit when all sites are allowed.
            if ((rowCount & 2) != 0) {

                strCriteria.append(
                        " OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 "
                        + "WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.SHOP_ID AND ");

                if (!((Boolean) siteAll.value).booleanValue()) {
                     BigDecimal[] shopIds = (BigDecimal[]) siteIDs.value;
                     strCriteria.append("Z2.UNIT_ID IN (");

                     for (int i = 0; i < shopIds.length; i++) {
                         if (i > 0) {
                             strCriteria.append(",");
                         }

                         strCriteria.append(shopIds[i]);
                     }

                     strCriteria.append(")");
                } else {
                     strCriteria.append("Z2.UNIT_ID = ").append(ownerId);
                }

                strCriteria.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
            }
            strCriteria.append(")");

            // 得到门店开始使用单据流水的日期
            VariantHolder dt = new VariantHolder();
            // Without a starting date no fiscal-date limit is added; the length check always
            // passes since the clause is non-empty.
            if (!sysUserPaWaiter.getStartingDate(null, dt, message)) {
                throw new Exception(message.value);
            }
            if (dt.value != null) {
                if (strCriteria.length() > 0) {
                    strCriteria.append(" AND ");
                }

                strCriteria.append("(A.FSCL_DATE >= $STRTODATE$('").append(new SimpleDateFormat(
                        "yyyyMMdd"). format((Date) dt.value))
                    .append("'))");
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // A missing SHOP or CUST key means no grouping on that dimension; a criteria that is
            // not a HashMap fails the cast and the method returns false.
            HashMap hashMap = (HashMap) criteria;
            String shpGroup = (String) hashMap.get("SHOP");
            if (shpGroup == null) {
                shpGroup = "";
            }

            String custGroup = (String) hashMap.get("CUST");
            if (custGroup == null) {
                custGroup = "";
            }

            HashMap joinList = new HashMap();
            joinList.put("SHOP_ID", "A.SHOP_ID");
            joinList.put("SHOP_NUM", "C.UNIT_NUM");
            joinList.put("SHOP_NAME", "B.UNIT_NAME");
            joinList.put("GENDER", "D.GENDER");
            joinList.put("CUST_TYPE", "E.CUST_TYPE");
            joinList.put("CUST_GRD", "E.CUST_GRD");
            joinList.put("FSCL_DATE", "A.FSCL_DATE");
            //唯一性(ID,编号，性别，类型，等级)

            String colNames = "";
            String grpBy = "";

            //门店维度
            if (shpGroup.equals("SHOP")) {
                if (grpBy.length() > 0) {
                    grpBy += ", ";
                }
                colNames += "A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME, ";
                grpBy += "A.SHOP_ID, C.UNIT_NUM, B.UNIT_NAME";
            }
            //客户维度
            if (custGroup.equals("GENDER") || custGroup.equals("CUST_TYPE") ||
                custGroup.equals("CUST_GRD")) {
                if (grpBy.length() > 0) {
                    grpBy += ", ";
                }
                // GENDER comes from the personnel table D, while CUST_TYPE and CUST_GRD come from
                // the customer table E; any other CUST value is ignored.
                colNames += (custGroup.equals("GENDER") ? "D" : "E") + "." +
                            custGroup + ", ";
                grpBy += (custGroup.equals("GENDER") ? "D" : "E") + "." +
                         custGroup;
            }

            boolean takeBooking = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue(
                            "RETAIL_TAKE_BOOKING_AS_SELLING"));

            String strCommand = "SELECT " + colNames + "SUM(A.TTL_QTY) AS TTL_QTY, SUM(A.TTL_VAL) AS TTL_VAL, " +
                                "SUM(A.TTL_PAY_VAL) AS TTL_PAY_VAL, " +
                                "SUM(A.PNT_ENC) AS PNT_ENC, SUM(A.PNT_PS) AS PNT_PS, SUM(A.EGC_VAL) AS EGC_VAL FROM " +
                                "((((RLB A " +
                                "INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.SHOP_ID = C.UNIT_ID AND A.UNIT_ID = C.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_ID = D.PRSNL_ID)) " +
                                "LEFT OUTER JOIN CUST E ON (A.CUST_ID = E.CUST_ID AND A.CUST_OWNER_ID = E.OWNER_ID))" +
                                " ";

            // With the booking parameter on, effective kind 'S' documents with a null or empty
            // booking number and all effective kind 'B' documents count; otherwise only effective
            // kind 'S' documents count.
            if (takeBooking) {
                strCriteria.append(" AND A.EFFECTIVE ='T' AND (" + "(A.RLB_KIND = 'S' AND (A.BK_RLB_NUM IS NULL OR $STRLEN$(A.BK_RLB_NUM) = 0)) OR " +
                                   "(A.RLB_KIND = 'B')) ");
            } else {
                strCriteria.append(" AND A.RLB_KIND = 'S' AND A.EFFECTIVE ='T'");
            }

            // The same grouping list also sets the row order.
            ProvideHelper.composeSql(ns, strCommand, strCriteria.toString(), grpBy, "", grpBy, options, joinList);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();

            return true;
        } catch (Exception ex) {
            // Any failure, including a false permission or date lookup, is formatted into message
            // and reported as false.
            ExceptionFormat.format(ex, message);
            return false;
        }
    }

}
