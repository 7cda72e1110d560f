/*
 * Builds and runs a gross-profit summary query and loads the result into the caller's RecordSet.
 * It first reads the user's unit and brand permissions. It then reads the grouping choices and the
 * profit-related delivery and receiving modes, taking these from the arguments or from system
 * parameters. Two inner aggregate queries are composed: goods-out rows summed as positive amounts
 * and goods-in rows summed as negative amounts. An outer query regroups their UNION ALL by the
 * chosen unit, product, partner and date columns. The fieldExpr map, which links result column
 * names to SQL expressions, goes to every composeSql call, and any exception becomes an error
 * message with a false return.
 */
package com.jalratro.crosslink.finance.profit.waiter;

import com.jalratro.crosslink.finance.profit.homeintf.GrossProfitReportHome;
import com.jalratro.crosslink.logistics.types.DeliveryMode;
import com.jalratro.crosslink.logistics.types.ReceivingMode;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Has no fields, so every call builds its own statements and strings and shares no state with
 * other calls.
 */
public class GrossProfitReportWaiter implements GrossProfitReportHome {

    /**
     * Bits in flags choose the ownership tests in the permission filter: bit 1 is the owning
     * company, bit 2 is the unit hierarchy, and bit 4 is the warehouse link. keyArgs, extraArgs
     * and pageArgs must be HashMaps, and resultRecordSet.value must already hold a RecordSet,
     * which is filled in place. Returns true on success, or false with the message in
     * errMsgHolder.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean list(
          int flags
        , Object keyArgs
        , Object extraArgs
        , Object pageArgs
        , VariantHolder<Object> resultRecordSet
        , VariantHolder<String> errMsgHolder) throws RemoteException {
        // Every failure lands in the single catch below, including bad casts, a null grouping
        // value and an unparsable category level.
        try {
            AttributeJudger.checkEnabled("FINANCE.PROFIT"); // 判断是否允许使用

            // 按数据权限过滤数据（用户数据权限过滤查询）
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            VariantHolder allUnitIdsHolder = new VariantHolder();
            VariantHolder unitIdsHolder = new VariantHolder();
            // The later casts require allUnitIdsHolder to hold a Boolean, and unitIdsHolder to
            // hold a BigDecimal array whenever that Boolean is false; both feed the WHERE clause
            // built further down.
            if (!userPaHome.examine(null, "GROSS_PROFIT_REPORT",
                                    allUnitIdsHolder, unitIdsHolder,
                                    errMsgHolder)) {
                throw new Exception(errMsgHolder.value);
            }

            // 毛利计算相关参数
            HashMap profitArgs = (HashMap) keyArgs;
            // A null or empty list here makes the code fall back to a system parameter and then to
            // a built-in default.
            ArrayList rcvProfitModes = (ArrayList) profitArgs.get("RCV_PROFIT_MODES");
            ArrayList delivProfitModes = (ArrayList) profitArgs.get("DELIV_PROFIT_MODES");
            // A null or empty value skips the stock-adopted filter entirely.
            String adopted = (String) profitArgs.get("STOCK_ADOPTED");

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

            // 初始化
            NamedStatement mainSql = new NamedStatement(TxUnit.getConnection());
            NamedStatement salesOutSql = new NamedStatement(TxUnit.getConnection());
            NamedStatement salesInSql = new NamedStatement(TxUnit.getConnection());

            // 统计结果
            RecordSet recordSet = (RecordSet)resultRecordSet.value;

            // 分组
            HashMap extra = (HashMap) extraArgs;
            // WAREHOUSE picks the unit grouping (WAREHOUSE, WAREH_OWNER or FISCAL_UNIT), and any
            // other value adds no unit columns; PRODUCT picks the product grouping.
            String warehOwner = (String) extra.get("WAREHOUSE");
            String grouping = (String) extra.get("PRODUCT");

            // 产品的小类分组字段处理，类似于PROD_CAT@1
            int substrValue = 0;
            if (grouping.startsWith("PROD_CAT@")) {
                // The level is the number between '@' and an optional '{', or the end of the
                // string. For example, "PROD_CAT@2" gives 2 and "PROD_CAT@4{x}" gives 4. A value
                // of zero or less is rejected, and non-digits raise NumberFormatException.
                int end =
                        (grouping.contains("{") && grouping.contains("}")) ?
                                                      grouping.indexOf("{") :
                                                      grouping.length();
                substrValue =
                        Integer.parseInt(grouping.substring(grouping.indexOf("@") +
                                                            1, end));
                if (substrValue <= 0)
                    throw new IllegalArgumentException();
            }

            // 初始化字段属性值
            HashMap fieldExpr = new HashMap();

            // Keys are result column names and values are the SQL expressions behind them, using
            // the table aliases shared by the inner and outer queries.
            fieldExpr.put("FSCL_DATE", "A.FSCL_DATE");

            fieldExpr.put("COMPANY_ID", "G.UNIT_ID");
            fieldExpr.put("COMPANY_CODE", "G.UNIT_CODE");
            fieldExpr.put("COMPANY_NAME", "G.UNIT_NAME");
            fieldExpr.put("FSCL_UNIT_ID", "L.UNIT_ID");
            fieldExpr.put("FSCL_UNIT_CODE", "L.UNIT_CODE");
            fieldExpr.put("FSCL_UNIT_NAME", "L.UNIT_NAME");

            fieldExpr.put("WAREH_ID", "A.WAREH_ID");
            fieldExpr.put("WAREH_NUM", "E.UNIT_NUM");
            fieldExpr.put("PTNR_ID", "A.PTNR_ID");
            fieldExpr.put("PTNR_NUM", "A.PTNR_NUM");
            fieldExpr.put("PTNR_NAME", "A.PTNR_NAME");
            fieldExpr.put("WAREH_NAME", "D.UNIT_NAME");

            fieldExpr.put("PROD_ID", "A.PROD_ID");
            fieldExpr.put("PROD_CODE", "H.PROD_CODE");
            fieldExpr.put("PROD_NAME", "I.PROD_NAME");
            fieldExpr.put("BRAND_ID", "I.BRAND_ID");
            fieldExpr.put("GENDER", "I.GENDER");
            fieldExpr.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldExpr.put("PROD_CLS_CODE", "I.PROD_CLS_CODE");
            fieldExpr.put("PROD_CAT_ID", "J.PROD_CAT_ID");
            fieldExpr.put("PROD_CAT_NAME", "J.PROD_CAT_NAME");
            fieldExpr.put("SPEC_ID", "H.SPEC_ID");
            fieldExpr.put("COLOR_ID", "H.COLOR_ID");
            fieldExpr.put("EDITION", "H.EDITION");

            // 设置相关字段（产品类别分级+自定义属性）
            String[] propertyFields = sysParameterHome
                .getValue("GROSS_PROFIT_REPORT_PROPERTY_FIELDS").split(";");
            // The parameter is a ';' list of NAME=VALUE pairs, and only the PROD_CLS entry is
            // kept, with a later duplicate replacing an earlier one; for example,
            // "PROD_CLS=PROD_CAT_ID@2+COL1" leaves prds as "PROD_CAT_ID@2+COL1".
            String prds = "";
            String prdGrouping = "";
            for (String property : propertyFields) {
                String[] p = property.split("=");
                if (p.length >= 2) {
                    if (p[0].equalsIgnoreCase("PROD_CLS"))
                        prds = p[1];
                }
            }
            if (prds.length() > 0) {
                // Each '+' item adds one select column to prds and one group column to
                // prdGrouping, each with a leading comma. PROD_CAT_ID@n becomes an n-character
                // category prefix, so "PROD_CAT_ID@2+COL1" gives ", $SUBSTR$(I.PROD_CAT_ID, 1, 2)
                // AS PROD_CAT_ID_2, I.COL1". Any other item is read as a PROD_CLS column.
                String[] prdFields = prds.split("\\+");
                prds = "";
                for (String prd : prdFields) {
                    if (prd.startsWith("PROD_CAT_ID@")) {
                        int end =
                                (prd.contains("{") && prd.contains("}")) ?
                                                              prd.indexOf("{") :
                                                              prd.length();
                        int len =
                                Integer.parseInt(prd.substring(prd.indexOf("@") +
                                                               1, end));
                        // Same rule as the grouping level: a non-positive length aborts the whole
                        // call.
                        if (len <= 0)
                            throw new IllegalArgumentException();
                        String prodcatField =
                            "$SUBSTR$(I.PROD_CAT_ID, 1, " + len + ") ";
                        prds +=
                                ", $SUBSTR$(I.PROD_CAT_ID, 1, " + len + ") " +
                                "AS PROD_CAT_ID_" + len + ""; // 产品类别分级
                        prdGrouping += ", " + prodcatField + "";
                        fieldExpr.put("PROD_CAT_ID_" + len + "", prodcatField);
                    } else {
                        prds += ", I." + prd + ""; // 自定义属性
                        prdGrouping += ", I." + prd + ""; // 自定义属性
                        fieldExpr.put(prd, "I." + prd + "");
                    }
                }
            }

            // With a category-level grouping, the PROD_CAT_ID field maps to the same prefix that
            // the outer query uses to join PROD_CAT.
            if (substrValue > 0) // 设置产品小类分组字段
                fieldExpr.put("PROD_CAT_ID", "$SUBSTR$(I.PROD_CAT_ID, 1, " +
                              substrValue + ")");

            /* select语句select子句，group by子句，order by子句 */
            HashMap pageOption = (HashMap) pageArgs;
            // maxRows is taken out of the page options here and put back just before the final
            // composeSql call.
            Integer maxRows = (Integer) pageOption.get("maxRows");
            pageOption.remove("maxRows");

           // 分组设置
           // 1、根据产品设置
           // 2、商品主档相关字段查询（字段配置）
            String prodField = "";
            String prodGrouping = "";
            String prodOrderBy = "";
            // Only the PRODUCT, PROD_CLS, PROD_COLOR and PROD_SPEC groupings carry the configured
            // extra columns. Those three non-product groupings group by their selected columns.
            if (grouping.equals("PRODUCT")) { // 产品
                // prds and prdGrouping start with ", " when non-empty, so appending them after the
                // fixed column list still yields a valid comma-separated list.
                prodField =
                        "A.PROD_ID, H.PROD_CODE, I.PROD_NAME, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.COLOR_ID, H.SPEC_ID, H.EDITION " +
                        prds;
                prodGrouping =
                        "A.PROD_ID, H.PROD_CODE, I.PROD_NAME, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.BRAND_ID, I.PROD_CAT_ID, J.PROD_CAT_NAME, H.COLOR_ID, H.SPEC_ID, H.EDITION " +
                        prdGrouping;
                prodOrderBy = "H.PROD_CODE";
            } else if (grouping.equals("PROD_CLS")) { // 产品细类
                prodField =
                        "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID" +
                        prds;
                prodGrouping =
                        "A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID" +
                        prdGrouping;
                prodOrderBy = "I.PROD_CLS_CODE";
            } else if (grouping.equals("BRAND")) { // 品牌
                // BRAND and PROD_CAT leave out the configured extra columns.
                prodField = "I.BRAND_ID, I.GENDER";
                prodGrouping = prodField;
                prodOrderBy = "I.BRAND_ID";
            } else if (grouping.equals("PROD_CAT")) { // 产品按类别分类
                prodField = "I.PROD_CAT_ID, J.PROD_CAT_NAME";
                prodGrouping = "I.PROD_CAT_ID, J.PROD_CAT_NAME";
                prodOrderBy = "I.PROD_CAT_ID, J.PROD_CAT_NAME";
            } else if (grouping.startsWith("PROD_CAT@")) { // 产品按分级值分类
                // The select aliases the prefix as PROD_CAT_ID_n, while grouping and ordering
                // repeat the bare expression; with substrValue 3 the column becomes
                // "$SUBSTR$(I.PROD_CAT_ID, 1, 3) AS PROD_CAT_ID_3".
                prodField =
                        "$SUBSTR$(I.PROD_CAT_ID, 1, " + substrValue + ") AS PROD_CAT_ID_" +
                        substrValue + "";
                prodGrouping =
                        "$SUBSTR$(I.PROD_CAT_ID, 1, " + substrValue + ")";
                prodOrderBy =
                        "$SUBSTR$(I.PROD_CAT_ID, 1, " + substrValue + ")";
            } else if (grouping.equals("PROD_COLOR")) { // 颜色
                prodField =
                        "H.COLOR_ID, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID" +
                        prds;
                prodGrouping =
                        "H.COLOR_ID, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID" +
                        prdGrouping;
                prodOrderBy = "I.PROD_CLS_CODE, H.COLOR_ID";
            } else if (grouping.equals("PROD_SPEC")) { // 尺码
                prodField =
                        "H.SPEC_ID, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID" +
                        prds;
                prodGrouping =
                        "H.SPEC_ID, A.PROD_CLS_ID, I.PROD_CLS_CODE, I.PROD_NAME, I.BRAND_ID" +
                        prdGrouping;
                prodOrderBy = "I.PROD_CLS_CODE, H.SPEC_ID";
            }

            // 分组设置
            // 1、根据公司或仓库设置
            // 2、公司或仓库相关字段查询（字段配置）
            // （未选仓库、公司、客户时的字段处理）
            String f = "";
            String groupField = "";
            String g = "";
            String group = "";
            String o = "";
            String orderby = "";
            // When a warehouse has no number under its owner, its company code is shown and sorted
            // in its place.
            if (warehOwner.equals("WAREHOUSE")) { // 仓库
                f =
"A.COMPANY_ID, G.UNIT_CODE AS COMPANY_CODE, G.UNIT_NAME AS COMPANY_NAME, A.WAREH_ID, " +
"$IIF$(E.UNIT_NUM IS NULL, G.UNIT_CODE, E.UNIT_NUM) AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, D.INPUT_CODE";
                g =
"A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME, A.WAREH_ID, E.UNIT_NUM, D.UNIT_NAME,D.INPUT_CODE";
                o = "G.UNIT_CODE, $IIF$(E.UNIT_NUM IS NULL, G.UNIT_CODE, E.UNIT_NUM)";
            } else if (warehOwner.equals("WAREH_OWNER")) { // 公司
                f =
"A.COMPANY_ID, G.UNIT_CODE AS COMPANY_CODE, G.UNIT_NAME AS COMPANY_NAME,G.INPUT_CODE";
                g = "A.COMPANY_ID, G.UNIT_CODE, G.UNIT_NAME,G.INPUT_CODE";
                o = "G.UNIT_CODE";
            } else if (warehOwner.equals("FISCAL_UNIT")) { // 结算单位
                f =
"A.FSCL_UNIT_ID, L.UNIT_CODE AS FSCL_UNIT_CODE, L.UNIT_NAME AS FSCL_UNIT_NAME";
                g = "A.FSCL_UNIT_ID, L.UNIT_CODE, L.UNIT_NAME";
                o = "L.UNIT_CODE";
            }

            // （分组设置设置）
            group = g;
            // A comma is inserted only when both parts are non-empty. For example, the FISCAL_UNIT
            // columns plus BRAND give "A.FSCL_UNIT_ID, L.UNIT_CODE, L.UNIT_NAME, I.BRAND_ID,
            // I.GENDER".
            if (prodGrouping.length() > 0)
                group +=
                        ((group.length() == 0) ? "" : ", ") + prodGrouping + ""; // 分组

            // （排序设置）
            orderby = o;
            if (prodOrderBy.length() > 0)
                orderby +=
                        ((orderby.length() == 0) ? "" : ", ") + prodOrderBy + ""; // 排序

            // （字段设置）
            groupField =
                    f + ((f.length() == 0) ? "" : ", ") + prodField + ((prodField.length() == 0) ? "" : ", ");

            // （编号名称+日期分组设置）
            if (BoolStr.getBoolean((String) extra.get("PARTNER"))) {
                // groupField ends in ", " whenever it is non-empty, so the partner and date
                // columns append directly and the SUM columns of the outer select follow without a
                // separator.
                groupField += "A.PTNR_ID, A.PTNR_NUM, A.PTNR_NAME, ";
                group +=
                        ((group.length() == 0) ? "" : ", ") + "A.PTNR_NUM, A.PTNR_ID, A.PTNR_NAME ";
            }
            if (BoolStr.getBoolean((String) extra.get("DATE"))) {
                groupField += "A.FSCL_DATE, ";
                group += ((group.length() == 0) ? "" : ", ") + "A.FSCL_DATE ".toString();
            }

            // 查询销售出库售货毛利
            String rcvCondition =
                "A.EFFECTIVE = 'T' " + "AND A.CANCELLED = 'F' ";

            // 设置毛利范围销售方式
            // 1、业务参数配置
            String[] delivProfitModeArgs = null;
            // Delivery modes are chosen in order of precedence: the caller's list first, then the
            // ';'-split PROFIT_RELATED_DELIVERY_MODES parameter, then DeliveryMode.PROFIT_MODES.
            if (delivProfitModes != null && delivProfitModes.size() != 0) {
                delivProfitModeArgs =
                        (String[]) delivProfitModes.toArray(new String[0]);
            } else {                
                String paramValue = sysParameterHome.getValue("PROFIT_RELATED_DELIVERY_MODES");
                if(paramValue.length() > 0) {
                    delivProfitModeArgs = paramValue.split(";");                    
                } else {
                  delivProfitModeArgs = DeliveryMode.PROFIT_MODES;
                }
            }
            String delivProfitModeStrs = "";
            // Each mode is quoted with inner single quotes doubled; for example, ["A", "B'C"]
            // becomes "'A','B''C'".
            for (int i = 0; i < delivProfitModeArgs.length; i++) {
                if (i == 0)
                    delivProfitModeStrs +=
                            "'" + String.valueOf(delivProfitModeArgs[i]).replace("'", "''") + "'"; // 第1个值，无逗号
                else
                    delivProfitModeStrs +=
                            "," + "'" + String.valueOf(delivProfitModeArgs[i]).replace("'", "''") + "'"; // 第N个值，加逗号
            }
            // The goods-out query pairs each stock bill with its delivery note and takes the
            // partner from the receiving unit. It groups by company, fiscal unit, warehouse,
            // partner, date, product and class, and sums quantity, value and cost as positive
            // amounts.
            rcvCondition +=
                    " AND B.FSCL_DELIV_MODE IN (" + delivProfitModeStrs + " ) ";

            // 出库的数量、金额、成本按正值计入
            ProvideHelper.composeSql(salesOutSql,
                    "SELECT G.UNIT_ID AS COMPANY_ID, A.FSCL_UNIT_ID, A.WAREH_ID, J.UNIT_ID AS PTNR_ID, K.UNIT_NUM AS PTNR_NUM, J.UNIT_NAME AS PTNR_NAME, A.FSCL_DATE, C.PROD_ID, H.PROD_CLS_ID, SUM($IIF$(B.FSCL_DELIV_MODE IN (" +
           delivProfitModeStrs + 
           "), C.QTY, 0)) AS SELL_QTY_X, " +
          "SUM($IIF$(B.FSCL_DELIV_MODE IN (" +
           delivProfitModeStrs + 
           "), C.VAL, 0)) AS SELL_VAL_X, " +
          "SUM($IIF$(B.FSCL_DELIV_MODE IN (" + delivProfitModeStrs + 
          "), C.COST, 0)) AS SELL_COST_X " + 
          "FROM ((((((((((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) " + 
          "INNER JOIN STB_DTL C ON(A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) " + 
          "INNER JOIN WAREH D1 ON (A.WAREH_ID = D1.WAREH_ID)) " + 
          "INNER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
          "INNER JOIN SYS_UNIT_OWNER E ON (D1.OWNER_ID = E.OWNER_ID AND D1.WAREH_ID = E.UNIT_ID)) " + 
          "INNER JOIN SYS_UNIT G ON (E.OWNER_ID = G.UNIT_ID)) " + 
          "INNER JOIN PRODUCT H ON (C.PROD_ID = H.PROD_ID)) " + 
          "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " + 
          "LEFT OUTER JOIN SYS_UNIT J ON (B.RCV_UNIT_ID = J.UNIT_ID)) " + 
          "LEFT OUTER JOIN SYS_UNIT_OWNER K ON (B.RCV_UNIT_ID = K.UNIT_ID AND B.UNIT_ID = K.OWNER_ID)) ",
                    rcvCondition,
                    " G.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, J.UNIT_ID, K.UNIT_NUM, J.UNIT_NAME, A.FSCL_DATE, C.PROD_ID, H.PROD_CLS_ID ",
                    "", null, null, fieldExpr);

            // 查询销售退货入库售货毛利
            rcvCondition =
                "A.EFFECTIVE = 'T' " + "AND A.CANCELLED = 'F' ";

            // 设置毛利范围收货方式
            // 1、业务参数配置
            String[] rcvProfitModeArgs = null;
            // Receiving modes follow the same precedence: the caller's list, then
            // PROFIT_RELATED_RECEIVING_MODES, then ReceivingMode.PROFIT_MODES.
            if (rcvProfitModes != null && rcvProfitModes.size() != 0) {
                rcvProfitModeArgs =
                        (String[]) rcvProfitModes.toArray(new String[0]);
            } else {
                String paramValue = sysParameterHome.getValue("PROFIT_RELATED_RECEIVING_MODES");
                if(paramValue.length() > 0) {
                    rcvProfitModeArgs = paramValue.split(";");                    
                } else {
                  rcvProfitModeArgs = ReceivingMode.PROFIT_MODES;
                }
            }
            String rcvProfitModeStrs = "";
            for (int i = 0; i < rcvProfitModeArgs.length; i++) {
                if (i == 0)
                    rcvProfitModeStrs +=
                            "'" + String.valueOf(rcvProfitModeArgs[i]).replace("'", "''") + "'"; // 第1个值，无逗号
                else
                    rcvProfitModeStrs +=
                            "," + "'" + String.valueOf(rcvProfitModeArgs[i]).replace("'", "''") + "'"; // 第N个值，加逗号
            }
            // Goods-in rows come from receipt notes, with the partner taken from the delivering
            // unit, and are summed as negatives so that the UNION ALL in the outer query nets
            // returns against sales. For example, 10 sold for 100 with 2 returned for 20 gives
            // SELL_QTY 8 and SELL_VAL 80. The outer query computes GRS_PF as value minus cost and
            // GRS_PF_RATE as GRS_PF over value, or 0 when the value sums to zero.
            rcvCondition +=
                    " AND B.FSCL_RCV_MODE IN (" + rcvProfitModeStrs + " ) ";

            // 入库的数量、金额、成本按负值计入
            ProvideHelper.composeSql(salesInSql,
                    "SELECT G.UNIT_ID AS COMPANY_ID, A.FSCL_UNIT_ID, A.WAREH_ID, J.UNIT_ID AS PTNR_ID, K.UNIT_NUM AS PTNR_NUM, J.UNIT_NAME AS PTNR_NAME, A.FSCL_DATE, C.PROD_ID, H.PROD_CLS_ID, SUM($IIF$(B.FSCL_RCV_MODE IN (" +
          rcvProfitModeStrs + 
          "), 0 - C.QTY, 0)) AS SELL_QTY_X, " +
          "SUM($IIF$(B.FSCL_RCV_MODE IN (" +
            rcvProfitModeStrs + 
            "), 0 - C.VAL, 0)) AS SELL_VAL_X, " +
          "SUM($IIF$(B.FSCL_RCV_MODE IN (" + rcvProfitModeStrs + 
          "), 0 - C.COST, 0)) AS SELL_COST_X " + 
          "FROM ((((((((((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) " + 
          "INNER JOIN STB_DTL C ON(A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) " + 
          "INNER JOIN WAREH D1 ON (A.WAREH_ID = D1.WAREH_ID)) " + 
          "INNER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " + "INNER JOIN SYS_UNIT_OWNER E ON (D1.OWNER_ID = E.OWNER_ID AND D1.WAREH_ID = E.UNIT_ID)) " + 
          "INNER JOIN SYS_UNIT G ON (E.OWNER_ID = G.UNIT_ID)) " + "INNER JOIN PRODUCT H ON (C.PROD_ID = H.PROD_ID)) " + 
          "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " + "LEFT OUTER JOIN SYS_UNIT J ON (B.DELIV_UNIT_ID = J.UNIT_ID)) " + 
          "LEFT OUTER JOIN SYS_UNIT_OWNER K ON (B.DELIV_UNIT_ID = K.UNIT_ID AND B.UNIT_ID = K.OWNER_ID)) ",
                    rcvCondition,
                    " G.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, J.UNIT_ID, K.UNIT_NUM, J.UNIT_NAME, A.FSCL_DATE, C.PROD_ID, H.PROD_CLS_ID ",
                    "", null, null, fieldExpr);

            // 汇总数据（售货数量、销售额、销售成本、销售毛利额和销售毛利率）
            String sql = "SELECT " + groupField + "SUM(SELL_QTY_X) AS SELL_QTY, " +
                         "SUM(SELL_VAL_X) AS SELL_VAL, " +
                         "SUM(SELL_COST_X) AS SELL_COST, " +
                         "SUM(SELL_VAL_X - SELL_COST_X) AS GRS_PF, " +
                         "$IIF$(SUM(SELL_VAL_X) <> 0, SUM(SELL_VAL_X - SELL_COST_X) / SUM(SELL_VAL_X), 0) AS GRS_PF_RATE " +
                         "FROM (((((((((" + salesOutSql.getSql() +
                         " UNION ALL " + salesInSql.getSql() + ") A " +
                         "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
                         "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.WAREH_ID = E.UNIT_ID AND A.COMPANY_ID = E.OWNER_ID)) " +
                         "LEFT OUTER JOIN SYS_UNIT G ON (A.COMPANY_ID = G.UNIT_ID)) " +
                         "LEFT OUTER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) " +
                         "LEFT OUTER JOIN PROD_CLS I ON (A.PROD_CLS_ID = I.PROD_CLS_ID)) " +
                         "LEFT OUTER JOIN PROD_CAT J ON (" +
                         ((substrValue > 0) ?
                          "$SUBSTR$(I.PROD_CAT_ID, 1, " + substrValue + ")" :
                          "I.PROD_CAT_ID") + " = J.PROD_CAT_ID)) " +
                         "LEFT OUTER JOIN WAREH K ON (A.WAREH_ID = K.WAREH_ID)) " +
                         "LEFT OUTER JOIN SYS_UNIT L ON (A.FSCL_UNIT_ID = L.UNIT_ID)) ";

            // The session's OWNER_ID is written into the filter as a plain number.
            BigDecimal delegationId =(BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            // The filter takes the shape ((( 1 = 2 OR ownership tests ) AND warehouse list ) OR
            // hierarchy test ). The 1 = 2 seed lets each ownership test start with OR, and with no
            // ownership bits set that group matches nothing.
            StringBuffer whereX = new StringBuffer();

            // 按数据权限过滤数据（用户数据权限过滤查询）
            // 1、连接单位是直接代理单位，则需控制在其代理单位范围内
            // 2、或者连接单位是供应商，则需控制在其供应的仓库范围内
            // 3、或者连接单位是公司，则需控制在其下属的仓库范围内
            whereX.append("(((1 = 2");
            // Because && binds tighter than ||, the company test is added when bit 1 is set, or
            // when bit 2 is set and the user lacks access to all units.
            if ((flags & 1) != 0 ||
              (flags & 2) != 0 && !(Boolean) allUnitIdsHolder.value) {
                whereX.append(" OR (A.COMPANY_ID = " + delegationId + ")");
            }
            // With bit 4 set, a row passes when its warehouse has a WAREH_MTR entry whose partner
            // is the session's owner.
            if ((flags & 4) != 0) {
                whereX.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " + delegationId + ")");
            }
            whereX.append(")");
            // Without all-unit access, the ownership group is further limited to the permitted
            // warehouse ids, each written in BigDecimal text form.
            if (!(Boolean) allUnitIdsHolder.value) {
                // 1、该单位是不是选择了特定的仓库
                BigDecimal[] unitIds =
                    (BigDecimal[]) unitIdsHolder.value;
                whereX.append(" AND (A.WAREH_ID IN (");
                for (int i = 0; i < unitIds.length; i++) {
                    if (i > 0)
                        whereX.append(",");
                    whereX.append(unitIds[i]);
                }
                whereX.append("))");
            }
            whereX.append(")");

            // Bit 2 admits warehouses below a node Z2 in the same hierarchy, treating HIERARCHY as
            // a '|'-delimited path. Z1's path must start with Z2's path plus Z2's id and '|'; for
            // example, Z2 with path '|1|' and id 5 gives the pattern '|1|5|%'.
            if ((flags & 2) != 0) {
                whereX.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                // Without all-unit access, Z2 must be one of the permitted units and must either
                // be the owner itself or contain the owner in its path; with all-unit access, Z2
                // is the owner.
                if (!(Boolean) allUnitIdsHolder.value) {
                    BigDecimal[] unitIds =
                        (BigDecimal[]) unitIdsHolder.value;
                    whereX.append("Z2.UNIT_ID IN (");
                    for (int i = 0; i < unitIds.length; i++) {
                        if (i > 0)
                            whereX.append(",");
                        whereX.append(unitIds[i]);
                    }
                    whereX.append(") AND ($POS$(Z2.HIERARCHY, '|" +
                                  delegationId + '|' + "') > 0 OR Z2.UNIT_ID = " +
                                  delegationId + ")");
                } else {
                    whereX.append("Z2.UNIT_ID = " + delegationId);
                }
                whereX.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
            }
            whereX.append(")");

            // 其它条件
            VariantHolder startingDateHolder = new VariantHolder();
            // When a starting date is returned, rows with a fiscal date before it are excluded,
            // and the date is passed to $STRTODATE$ as yyyyMMdd text.
            if (!userPaHome.getStartingDate(null,
                    startingDateHolder, errMsgHolder)) {
                    throw new Exception(errMsgHolder.value);
            }
            if (startingDateHolder.value != null) {
                if (whereX.length() > 0)
                    whereX.append(" AND ");

                Date date = (Date) startingDateHolder.value;
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                whereX.append("(A.FSCL_DATE >= $STRTODATE$('" +
                              format.format(date) + "')) ");
            }
            
            // （根据品牌进行控制）
            VariantHolder allBrandIdsHolder = new VariantHolder();
            VariantHolder brandIdsHolder = new VariantHolder();
            UserBrandHome userBrandHome =
                WaiterFactory.getWaiter(UserBrandHome.class);
            // The later casts require allBrandIdsHolder to hold a Boolean and brandIdsHolder to
            // hold a String array; rows with a null brand are kept in every case.
            if (!userBrandHome.listValidated(null, 
                                             allBrandIdsHolder, 
                                             brandIdsHolder, 
                                             errMsgHolder)) {
                throw new Exception(errMsgHolder.value);
            }
            if (!(Boolean) allBrandIdsHolder.value) {
              String[] brandIds =
                  (String[]) brandIdsHolder.value;
              // An empty brand list narrows the result to rows with no brand.
              if (brandIds.length > 0) {
              whereX.append( " AND (I.BRAND_ID IS NULL OR I.BRAND_ID IN (");
              for (int i = 0; i < brandIds.length; i++) {
                  if (i > 0)
                      whereX.append(",");
                  whereX.append("'" + brandIds[i].replace("'", "''") + "'");
              }
              whereX.append("))");
             } else {
              whereX.append(" AND (I.BRAND_ID IS NULL)");
             }
            }
            
            // 是否已判断采纳为商家库存
            if(adopted != null && adopted.length() > 0) {
            whereX.append(" AND (K.STK_ADOPTED = '" + (BoolStr.getBoolean(adopted) ? "T" : "F") + "' ) " +
            " AND (I.STK_ADOPTED = '" + (BoolStr.getBoolean(adopted) ? "T" : "F") + "' )");
            }
           
            // pageOption is the same map object as pageArgs, so the restored maxRows is visible to
            // the composeSql call that follows.
            pageOption.put("maxRows", maxRows);
            // This call joins the outer SQL with the permission filter, grouping, ordering, paging
            // options and fieldExpr into mainSql.
            ProvideHelper.composeSql(mainSql, sql, whereX.toString(), // （select语句WHERE字句）
                                     group, // 分组
                                     "", orderby, // 排序
                                     pageArgs, fieldExpr);
            // Rows are appended to the caller's RecordSet instead of a new one.
            RecordSetHelper.loadFromResultSet(mainSql.executeQuery(),
                                              recordSet);
        } catch (Exception e) {
            // The exception is not rethrown; it is formatted into errMsgHolder and reported
            // through the false return.
            ExceptionFormat.format(e, errMsgHolder);
            return false;
        }
        return true;
    }
}
