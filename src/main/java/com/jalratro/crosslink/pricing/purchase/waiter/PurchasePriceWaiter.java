/*
 * Builds and runs purchase price queries over product classes, either for one product class (get)
 * or for a permission-filtered list (list). buildPriceQuery reads system parameters in one call
 * and assembles SQL text with $IIF$-style placeholders. That SQL nests left outer joins of product
 * classes, vendor relations, standard unit prices, the XPL price lists and the PSA agreement
 * tables, and each output column is a fallback chain across those sources. It returns the select
 * text, a WHERE clause and an ORDER BY clause. Both public methods bind :VENDEE_ID to the result
 * and report any failure as false with a message in the error holder.
 */
package com.jalratro.crosslink.pricing.purchase.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.RoundUnit;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no per-call state; the only field is the static message bundle, so one instance can serve
 * concurrent calls.
 */
public class PurchasePriceWaiter implements PurchasePriceHome {
    /**
     * Loaded from the "Res" bundle in this class's own package; get uses it only for the "price
     * not found" message.
     */
    private static final ResourceBundle messageBundle = ResourceBundle.getBundle(
        PurchasePriceWaiter.class.getPackage().getName() + ".Res");

    /**
     * Doubles single quotes so a value can sit inside an SQL string literal, e.g. O'K becomes
     * O''K. Null is returned as null, and string concatenation then writes it as the text null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 构造报价查询语句
     * @param vendeeId 客户ID
     * @param prcType 报价类型
     * @param distLevel 报价域
     * @param prcClsLeval 分类报价等级
     * @param pscType 客户类别
     * @param fieldMap 字段映射
     * @return String[] 报价查询语句、条件子句及排序子句
     */

    private String[] buildPriceQuery(BigDecimal vendeeId, String prcType,
        String distLevel, String prcClsLeval, String pscType,
        HashMap<String, String> fieldMap,
        boolean hasUnitDetails) throws Exception {
        // Every switch, default and field definition below comes from this one lookup. Parameters
        // are read as strings and turned into flags with BoolStr.getBoolean, so a missing flag
        // ends up as whatever BoolStr gives for null.
        HashMap<String, String> sysParamMap = WaiterFactory.
            getWaiter(SysParameterHome.class).
            getKeysMap(new String[] {
                   "FUTURES_PURCHASE_PRICE_ENABLED",
                   "COMMISSION_PURCHASE_PRICE_ENABLED", "LIST_PRICE_ENABLED",
                   "DEFAULT_PURCHASE_DISCOUNT_RATE",
                   "STANDARD_PURCHASE_PRICE_ENABLED",
                   "GLOBAL_STANDARD_PURCHASE_PRICE",
                   "STANDARD_SALES_PRICE_ENABLED",
                   "GLOBAL_STANDARD_SALES_PRICE", "PSA_DR_PSC_TYPE_ENABLED",
                   "PSA_DR_PROD_CAT_ENABLED", "PSA_DR_PROD_CAT_DEFINITION",
                   "PSA_DR_PRICE_SCOPE_ENABLED", "PSA_TR_PSC_TYPE_ENABLED",
                   "PSA_TR_PROD_CAT_ENABLED", "PSA_TR_PROD_CAT_DEFINITION",
                   "DEFAULT_TAX_RATE", "PRICE_QUERY_PROPERTY_FIELDS",
                   "PS_PRICE_ROUND_RULE"});

        // 设置报价检索类型
        if (prcType.equals("FT")) { // 期货
            // Futures pricing falls back to the plain "SP" type when its parameter is off. The CM
            // branch below works the same way, and any other type passes through unchanged into
            // the XP_TYPE filters of the C and D joins.
            if (!BoolStr.getBoolean(sysParamMap.get(
                "FUTURES_PURCHASE_PRICE_ENABLED"))) {
                prcType = "SP"; // 不使用期货付款单价方式
            }
        }
        else if (prcType.equals("CM")) { // 佣金
            if (!BoolStr.getBoolean(sysParamMap.get(
                "COMMISSION_PURCHASE_PRICE_ENABLED"))) {
                prcType = "SP"; // 不使用佣金付款单价方式
            }
        }

        // 是否显示分类目录价格
        boolean isListPriceEnabled = BoolStr.getBoolean(sysParamMap.get(
            "LIST_PRICE_ENABLED"));

        // 默认折扣率
        BigDecimal dfltDiscRate = BigDecimal.ONE;
        // A missing value makes s.length() throw, and that is caught here too. So a null, empty or
        // unparsable rate all leave the multiplier at 1.
        try {
            String s = sysParamMap.get("DEFAULT_PURCHASE_DISCOUNT_RATE");
            if (s.length() > 0) { // 已定义了默认采购折扣率
                // The rate is later written into the SQL as text, e.g. "0.95" becomes the literal
                // 0.95 in the discount and final price expressions.
                dfltDiscRate = new BigDecimal(s);
            }
        }
        catch (Exception e) { // 缺省为 1
        }

        // 是否使用标准付款单价
        boolean isStandardPurchasePriceEnabled = BoolStr.getBoolean(
            sysParamMap.get("STANDARD_PURCHASE_PRICE_ENABLED"));

        // 标准付款单价是否定义为全局属性
        boolean isGlobalStandardPurchasePriceEnabled = BoolStr.getBoolean(
            sysParamMap.get("GLOBAL_STANDARD_PURCHASE_PRICE"));

        // 是否使用标准销售单价
        boolean isStandardSalesPriceEnabled = false;

        // 标准销售单价是否定义为全局属性
        boolean isGlobalStandardSalesPriceEnabled = false;

        // Standard sales prices are only considered at unit level "U". At any other level both
        // flags stay false, so the B2 join and every B2 fallback are left out.
        if (distLevel.equals("U")) { // 单位
            isStandardSalesPriceEnabled = BoolStr.getBoolean(
                sysParamMap.get("STANDARD_SALES_PRICE_ENABLED"));

            // 标准销售单价是否定义为全局属性
            isGlobalStandardSalesPriceEnabled = BoolStr.getBoolean(
                sysParamMap.get("GLOBAL_STANDARD_SALES_PRICE"));
        }

        // 是否按客户类别协议
        boolean isPsaDrPscTypeEnabled = BoolStr.getBoolean(sysParamMap.get(
            "PSA_DR_PSC_TYPE_ENABLED"));

        // 是否按客户分类等级协议
        boolean isPsaDrProdCatEnabled = BoolStr.getBoolean(sysParamMap.get(
            "PSA_DR_PROD_CAT_ENABLED"));

        // 客户分类等级定义字段名称
        String psaDrProdCatFieldName = "A.PROD_CAT_ID";
        {
            // "PROD_CAT_ID@4" gives $LEFT$(A.PROD_CAT_ID, 4), and with "PROD_CAT_ID@4{...}"
            // everything from '{' on is dropped before the width is taken. Any other non-empty
            // value is used as a column of A, e.g. "BRAND_ID" gives A.BRAND_ID. An empty or
            // missing value keeps A.PROD_CAT_ID.
            String s = sysParamMap.get("PSA_DR_PROD_CAT_DEFINITION");
            if (s != null && s.length() > 0) {
                if (s.startsWith("PROD_CAT_ID@")) {
                    int i = s.indexOf('{');
                    if (i < 0) {
                        i = s.length();
                    }
                    String width = s.substring(
                        "PROD_CAT_ID@".length(), i);
                    psaDrProdCatFieldName = "$LEFT$(" + psaDrProdCatFieldName +
                        ", " + width + ")";
                }
                else {
                    psaDrProdCatFieldName = "A." + s;
                }
            }
        }

        // 是否按销售价格范围协议
        boolean isPsaDrPriceScopeEnabled = BoolStr.getBoolean(sysParamMap.get(
            "PSA_DR_PRICE_SCOPE_ENABLED"));

        // 是否按供货商类别协议
        boolean isPsaTrPscTypeEnabled = BoolStr.getBoolean(sysParamMap.get(
            "PSA_TR_PSC_TYPE_ENABLED"));

        // 是否按供货商控制协议
        boolean isPsaTrProdCatEnabled = BoolStr.getBoolean(sysParamMap.get(
            "PSA_TR_PROD_CAT_ENABLED"));

        // 供货商控制协议字段名称
        String psaTrProdCatFieldName = "A.PROD_CAT_ID";
        {
            // Applies the same parsing rule as the customer definition above, for the supplier
            // agreement's category column.
            String s = sysParamMap.get("PSA_TR_PROD_CAT_DEFINITION");
            if (s != null && s.length() > 0) {
                if (s.startsWith("PROD_CAT_ID@")) {
                    int i = s.indexOf('{');
                    if (i < 0) {
                        i = s.length();
                    }
                    String width = s.substring(
                        "PROD_CAT_ID@".length(), i);
                    psaTrProdCatFieldName = "$LEFT$(" + psaTrProdCatFieldName +
                        ", " + width + ")";
                }
                else {
                    psaTrProdCatFieldName = "A." + s;
                }
            }
        }

        // 默认税率
        BigDecimal dfltTaxRate;
        // A missing or unparsable tax rate becomes 0. That value is the last step of the TAX_RATE
        // fallback chain, so rows never end with a null tax rate from this step.
        try {
            dfltTaxRate = new BigDecimal(sysParamMap.get("DEFAULT_TAX_RATE"));
        }
        catch (Exception e) {
            dfltTaxRate = BigDecimal.ZERO;
        }

        // With level "D", PSC_TYPE is matched as '*'. The PSA_DR and PSA_TR joins are then added
        // only if category agreements are enabled.
        if (prcClsLeval.equals("D")) {
            isPsaDrPscTypeEnabled = false; // 忽略按客户类别协议
            isPsaTrPscTypeEnabled = false; // 忽略按供货商类别协议
        }

        String s;
        String psaDrProdClsCatFieldName = ""; // 产品分类扩展属性字段
        // Only the detailed (list) query reads PRICE_QUERY_PROPERTY_FIELDS, as ';'-separated
        // key=value pairs, and the last PROD_CLS entry wins. Its value is split on '+', so
        // "PROD_CLS=COLOR+SIZE" becomes ", A.COLOR, A.SIZE", which is appended to both select
        // lists.
        if (hasUnitDetails) {
            s = sysParamMap.get("PRICE_QUERY_PROPERTY_FIELDS");
            String[] ss = s.split(";");
            for (String sm : ss) {
                String[] sss = sm.split("=");
                if (sss.length >= 2) {
                    if (sss[0].equalsIgnoreCase("PROD_CLS")) { // 是产品分类
                        psaDrProdClsCatFieldName = sss[1];
                    }
                }
            }
            if (psaDrProdClsCatFieldName.length() > 0) { // 需要扩展
                ss = psaDrProdClsCatFieldName.split("\\+");
                psaDrProdClsCatFieldName = "";
                for (String f : ss) {
                    psaDrProdClsCatFieldName += ", A." + f;
                }
            }
        }

        // 当前日期
        Date today = WaiterFactory.getWaiter(
            SysInformationHome.class).date();
        // The yyyyMMdd text feeds $STRTODATE$ in the C and D joins. Price rows stay matched while
        // EXPD_DATE is null or later than today.
        String todayStr = new SimpleDateFormat("yyyyMMdd").format(today);

        // s is reused and now holds the leading columns of the outer SELECT. Product code, name
        // and extension columns appear only with unit details.
        s = "A.PROD_CLS_ID, " + (hasUnitDetails ?
            "A.PROD_CLS_CODE, A.PROD_NAME" + psaDrProdClsCatFieldName + ", " : "");

        // Vendor columns are selected only at unit level; the customer-level inner query has no
        // vendor dimension.
        String fVenderId = "";
        if (distLevel.equals("U")) { // 单位报价
            fVenderId = "A.VENDER_ID, " +
                (hasUnitDetails ? "A.VENDER_NUM, A.VENDER_NAME, " : "");
        }

        String fDiscRate; // 折扣率字段
        String fTaxRate; // 税率字段
        // At unit level the discount rate is taken from F.DISC_RATE when a PSA_DR agreement
        // applies, else from E.DFLT_DISC_RATE, else from the default parameter. The tax rate is
        // taken from G.TAX_RATE, else E.DFLT_TAX_RATE. Elsewhere the default discount literal and
        // NULL are used.
        if (distLevel.equals("U")) { // 报价域为单位
            fDiscRate = "$IIF$(E.DFLT_DISC_RATE IS NOT NULL, E.DFLT_DISC_RATE, " +
                dfltDiscRate + ")";
            fTaxRate = "E.DFLT_TAX_RATE";
            if (isPsaDrPscTypeEnabled || isPsaDrProdCatEnabled) {
                fDiscRate = "$IIF$(F.DISC_RATE IS NOT NULL, F.DISC_RATE, " +
                    fDiscRate + ")";
            }
            if (isPsaTrPscTypeEnabled || isPsaTrProdCatEnabled) {
                fTaxRate = "$IIF$(G.TAX_RATE IS NOT NULL, G.TAX_RATE, " +
                    fTaxRate + ")";
            }
        }
        else {
            fDiscRate = dfltDiscRate.toString();
            fTaxRate = "NULL";
        }
        // D (the exact vendee/vendor price row) is checked before C, and 'E' is the value when
        // neither row exists. The non-unit branch only adds parentheses.
        String fPrcCtlr = "$IIF$(C.UNIT_PRICE IS NOT NULL, C.PRC_CTLR, 'E')";
        if (distLevel.equals("U")) {
            fPrcCtlr = "$IIF$(D.UNIT_PRICE IS NOT NULL, D.PRC_CTLR, " + fPrcCtlr +
                ")";
        }
        else {
            fPrcCtlr = "(" + fPrcCtlr + ")";
        }
        // Uses the same D-then-C precedence as PRC_CTLR above, with 'D' as the policy when no
        // price row matched.
        String fPrcPlcy = "$IIF$(C.UNIT_PRICE IS NOT NULL, C.PRC_PLCY, 'D')";
        if (distLevel.equals("U")) {
            fPrcPlcy = "$IIF$(D.UNIT_PRICE IS NOT NULL, D.PRC_PLCY, " + fPrcPlcy +
                ")";
        }
        else {
            fPrcPlcy = "(" + fPrcPlcy + ")";
        }
        // Falls back from C.UNIT_PRICE to B1.PU_UNIT_PRICE (at unit level only when PSA_CTLR is
        // 'E'), then to B2.WS_UNIT_PRICE when PSA_CTLR is 'R', then to A.LST_PRICE if list prices
        // are enabled, else NULL. A disabled step contributes a bare "(" so the fixed closing
        // parentheses still balance.
        String fUnitPrice = "$IIF$(C.UNIT_PRICE IS NOT NULL, C.UNIT_PRICE, " +
            (isStandardPurchasePriceEnabled ?
             "$IIF$(" +
             (distLevel.equals("U") ? "A.PSA_CTLR = 'E' AND " : "") +
             "B1.PU_UNIT_PRICE IS NOT NULL, B1.PU_UNIT_PRICE, " :
             "(") +
             (isStandardSalesPriceEnabled ?
              "$IIF$(A.PSA_CTLR = 'R' AND B2.WS_UNIT_PRICE IS NOT NULL, B2.WS_UNIT_PRICE, " :
              "(") + (isListPriceEnabled ?
                      "$IIF$(A.LST_PRICE IS NOT NULL, A.LST_PRICE, A.LST_PRICE))" :
                      "NULL)") + "))";
        if (distLevel.equals("U")) {
            fUnitPrice =
                "$IIF$(D.UNIT_PRICE IS NOT NULL, D.UNIT_PRICE, " +
                fUnitPrice + ")";
        }
        else {
            fUnitPrice = "(" + fUnitPrice + ")";
        }
        // When a price row exists and its policy is 'D', that row's own DISC_RATE is reported.
        // Otherwise the agreement/default rate fDiscRate is reported, with D tested before C.
        String fDiscRate2 = "$IIF$(C.UNIT_PRICE IS NOT NULL, $IIF$(C.PRC_PLCY = 'D', C.DISC_RATE, " +
            fDiscRate + "), " + fDiscRate + ")";
        if (distLevel.equals("U")) {
            fDiscRate2 =
                "$IIF$(D.UNIT_PRICE IS NOT NULL, $IIF$(D.PRC_PLCY = 'D', D.DISC_RATE, " +
                fDiscRate + "), " + fDiscRate2 + ")";
        }
        else {
            fDiscRate2 = "(" + fDiscRate2 + ")";
        }
        // Checks D.TAX_RATE, then C.TAX_RATE, then the agreement tax, then B1.PU_TAX_RATE, then
        // B2.WS_TAX_RATE, then the default tax. At customer level fTaxRate is "NULL", so "NULL IS
        // NOT NULL" is false and evaluation falls through to the standard rates.
        String fTaxRate2 = "$IIF$(C.TAX_RATE IS NOT NULL, C.TAX_RATE, $IIF$(" +
            fTaxRate + " IS NOT NULL, " + fTaxRate + ", " +
            (isStandardPurchasePriceEnabled ?
             "$IIF$(" + (distLevel.equals("U") ? "A.PSA_CTLR = 'E' AND " : "") +
             "B1.PU_TAX_RATE IS NOT NULL, B1.PU_TAX_RATE, " : "(") +
             (isStandardSalesPriceEnabled ?
              "$IIF$(A.PSA_CTLR = 'R' AND B2.WS_TAX_RATE IS NOT NULL, B2.WS_TAX_RATE, " :
              "(") + dfltTaxRate + "))))";
        if (distLevel.equals("U")) {
            fTaxRate2 = "$IIF$(D.TAX_RATE IS NOT NULL, D.TAX_RATE, " +
                fTaxRate2 + ")";
        }
        else {
            fTaxRate2 = "(" + fTaxRate2 + ")";
        }
        // A price row with policy 'D' supplies its stored FNL_PRICE. Any other policy multiplies
        // that row's UNIT_PRICE by fDiscRate. Without a row, the standard or list price is
        // multiplied instead, e.g. list price 100 at rate 0.9 gives 90.
        String fFnlPrice = "$IIF$(C.UNIT_PRICE IS NOT NULL, $IIF$(C.PRC_PLCY = 'D', C.FNL_PRICE, C.UNIT_PRICE * " +
            fDiscRate + "), (" +
            (isStandardPurchasePriceEnabled ?
             "$IIF$(" + (distLevel.equals("U") ? "A.PSA_CTLR = 'E' AND " : "") +
             "B1.PU_UNIT_PRICE IS NOT NULL, B1.PU_UNIT_PRICE, " : "(") +
            (isStandardSalesPriceEnabled ?
             "$IIF$(A.PSA_CTLR = 'R' AND B2.WS_UNIT_PRICE IS NOT NULL, B2.WS_UNIT_PRICE, " :
             "(") + (isListPriceEnabled ?
                     "$IIF$(A.LST_PRICE IS NOT NULL, A.LST_PRICE, A.LST_PRICE))" :
                     "NULL)") + ")) * " +
            fDiscRate + ")";
        if (distLevel.equals("U")) {
            fFnlPrice = "$IIF$(D.UNIT_PRICE IS NOT NULL, $IIF$(D.PRC_PLCY = 'D', D.FNL_PRICE, D.UNIT_PRICE * " +
                fDiscRate + "), " +
                fFnlPrice + ")";
        }
        else {
            fFnlPrice = "(" + fFnlPrice + ")";
        }
        // 价格圆整处理
        String roundRule = sysParamMap.get("PS_PRICE_ROUND_RULE");
        // Rounding wraps only the final price expression, never UNIT_PRICE. Math.pow yields a
        // double, so a scale of 2 is written into the SQL as 100.0.
        if (roundRule.length() > 0) {
            RoundUnit ru = new RoundUnit(roundRule);
            // Mode 4 computes sign(x) * floor(|x| * 10^scale + 0.9) / 10^scale. With scale 2,
            // 12.341 gives floor(1235.0) = 1235, so 12.35. 12.3401 gives floor(1234.91) = 1234, so
            // 12.34.
            if (ru.getMode() == 4) { // 进位  
                if (ru.getScale() != 0) {
                    fFnlPrice =
                        "$IIF$(" + fFnlPrice + " < 0, -1, 1) * $FLOOR$($ABS$(" +
                        fFnlPrice + " * " +
                        Math.pow(10, ru.getScale()) + ") + 0.9) / " +
                        Math.pow(10, ru.getScale());
                }
                else {
                    fFnlPrice =
                        "$IIF$(" + fFnlPrice + " < 0, -1, 1) * $FLOOR$($ABS$(" +
                        fFnlPrice + ") + 0.9)";
                }
            }
            else if (ru.getMode() == 5) { // 舍尾 
                if (ru.getScale() != 0) {
                    fFnlPrice =
                        "$FLOOR$(" + fFnlPrice + " * " +
                        Math.pow(10, ru.getScale()) + ") / " +
                        Math.pow(10, ru.getScale());
                }
                else {
                    fFnlPrice =
                        "$FLOOR$(" + fFnlPrice + ")";
                }
            }
            else {
                // The breakpoint digit shifts ordinary rounding. With breakpoint 7 and scale 2 the
                // offset is 2/1000 = 0.002, so 12.346 becomes round(12.344, 2) = 12.34 while
                // 12.347 becomes 12.35. Breakpoint 5 gives offset 0, which is plain $ROUND$.
                double breakpoint = (ru.getBreakpoint() - 5) /
                    Math.pow(10, ru.getScale() + 1);
                fFnlPrice =
                    "$IIF$(" + fFnlPrice + " < 0, -1, 1) * $ROUND$($ABS$(" +
                    fFnlPrice + ") - " + breakpoint + "," + ru.getScale() +
                    ")";
            }
        }

        // Special offer defaults to 'F', and the expiry date to NULL, when no D or C price row
        // matched.
        String fSpecOfr = "$IIF$(C.UNIT_PRICE IS NOT NULL, C.SPEC_OFR, 'F')";
        if (distLevel.equals("U")) {
            fSpecOfr = "$IIF$(D.UNIT_PRICE IS NOT NULL, D.SPEC_OFR, " + fSpecOfr +
                ")";
        }
        else {
            fSpecOfr = "(" + fSpecOfr + ")";
        }
        String fExpdDate = "$IIF$(C.UNIT_PRICE IS NOT NULL, C.EXPD_DATE, NULL)";
        if (distLevel.equals("U")) {
            fExpdDate = "$IIF$(D.UNIT_PRICE IS NOT NULL, D.EXPD_DATE, " + fExpdDate +
                ")";
        }
        else {
            fExpdDate = "(" + fExpdDate + ")";
        }

        // 构造报价查询语句
        s = "SELECT " + s + fVenderId +
            fPrcCtlr + " AS PRC_CTLR, " + fPrcPlcy + " AS PRC_PLCY, " +
            fUnitPrice + " AS UNIT_PRICE, " + fDiscRate2 + " AS DISC_RATE, " +
            fTaxRate2 + " AS TAX_RATE, " + fFnlPrice + " AS FNL_PRICE, " +
            fSpecOfr + " AS SPEC_OFR, " + fExpdDate + " AS EXPD_DATE FROM (((((" +
            (isStandardPurchasePriceEnabled ? "(" : "") +
            (isStandardSalesPriceEnabled ? "(" : "") + "(" +


        "SELECT A.PROD_CLS_ID, A.BRAND_ID, " + psaDrProdCatFieldName +
            " AS DR_PROD_CAT_FLD, " + psaTrProdCatFieldName +
            " AS TR_PROD_CAT_FLD, " + " A.LST_PRICE, A.CTRL_UNIT_ID, " +
            (hasUnitDetails ?
             "A.PROD_CLS_CODE, A.PROD_NAME" + psaDrProdClsCatFieldName + ", " : "");

        // The unit-level inner query pairs every PROD_CLS row with each vendor relation of the
        // owner. PRL_VENDER_ID and PRL_VENDEE_ID redirect price lookups to PSA reference units
        // when PSA_CTLR matches. VDR_STATUS <> 'D' is part of the outer-join condition, so it
        // limits PSA matching rather than removing VENDER rows.
        if (distLevel.equals("U")) { // 单位报价
            s += "B.VENDER_ID, B.VENDEE_ID, B.PSA_CTLR, B.PRL_VENDER_ID, B.PRL_VENDEE_ID" +
                (hasUnitDetails ? ", B.VENDER_NUM, B.VENDER_NAME " : " ");
            s += "FROM PROD_CLS A, (" +
                "SELECT A.OWNER_ID AS VENDEE_ID, A.VENDER_ID, A.PSA_CTLR, " +
                "$IIF$(A.PSA_CTLR = 'E' AND B.PU_PRL_REF_ID IS NOT NULL, B.PU_PRL_REF_ID, A.VENDER_ID) AS PRL_VENDER_ID, " +
                "$IIF$(A.PSA_CTLR = 'R' AND B.SL_PRL_REF_ID IS NOT NULL, B.SL_PRL_REF_ID, A.OWNER_ID) AS PRL_VENDEE_ID" +
                (hasUnitDetails ? ", C.UNIT_NUM AS VENDER_NUM, D.UNIT_NAME AS VENDER_NAME " : " ") +
                "FROM (((VENDER A LEFT OUTER JOIN PSA B " +
                "ON (A.OWNER_ID = B.VENDEE_ID AND A.VENDER_ID = B.VENDER_ID AND " +
                "A.PSA_CTLR = B.PSA_CTLR AND A.VDR_STATUS <> 'D'))";
            // The two detail joins consume the two extra opening parentheses after FROM; without
            // details the bare "))" closes them instead.
            if (hasUnitDetails) { // 有单位扩展信息
                s += " LEFT OUTER JOIN SYS_UNIT_OWNER C " +
                    "ON (A.VENDER_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT D " +
                    "ON (A.VENDER_ID = D.UNIT_ID)) ";
            }
            else {
                s += "))";
            }
            s += ") B ";
        }
        else { // 客户报价
            // At customer level the vendee id is written in as a constant VENDEE_ID column, so the
            // WHERE clause's :VENDEE_ID test compares it with the bound value.
            s += vendeeId + " AS VENDEE_ID FROM PROD_CLS A";
        }

        // B1 joins on CTRL_UNIT_ID when the standard purchase price is global, else on VENDEE_ID.
        // B2 uses CTRL_UNIT_ID or VENDER_ID the same way. C at unit level matches the vendee side
        // for PSA_CTLR 'E' and the vendor side otherwise, with GLOBAL_ID on the other side. D
        // needs the exact pair. E is the base agreement. F adds PSC type, category and price range
        // (or an all-zero range). G adds PSC type and category. Omitted joins emit ")" to keep the
        // leading parentheses balanced.
        s += ") A " +
             ( (isStandardPurchasePriceEnabled) ?
              ("LEFT OUTER JOIN UNIT_PROD_CLS B1 " +
               "ON (A." +
               (isGlobalStandardPurchasePriceEnabled ?
                "CTRL_UNIT_ID" : "VENDEE_ID") +
               " = B1.UNIT_ID AND A.PROD_CLS_ID = B1.PROD_CLS_ID)) ") :
              "") +
              ( (isStandardSalesPriceEnabled) ?
               ("LEFT OUTER JOIN UNIT_PROD_CLS B2 " +
                "ON (A." +
                (isGlobalStandardSalesPriceEnabled ?
                 "CTRL_UNIT_ID" : "VENDER_ID") +
                " = B2.UNIT_ID AND A.PROD_CLS_ID = B2.PROD_CLS_ID)) ") : "") +
                "LEFT OUTER JOIN XPL C ON (" +

        // 客户定价
        (distLevel.equals("U") ?
            ("C.VENDEE_ID = $IIF$(A.PSA_CTLR = 'E', A.PRL_VENDEE_ID, " + Global.GLOBAL_ID + ") AND " +
             "C.VENDER_ID = $IIF$(A.PSA_CTLR = 'E', " + Global.GLOBAL_ID + ", A.PRL_VENDER_ID)") :
            ("A.VENDEE_ID = C.VENDEE_ID AND C.VENDER_ID = " + Global.GLOBAL_ID)
            ) + " AND " +
        "C.XP_TYPE = '" + quoteLiteral(prcType) + "' AND C.PRC_CTLR = " +
        (distLevel.equals("U") ?
             "A.PSA_CTLR" : "'E'") +
            " AND A.PROD_CLS_ID = C.PROD_CLS_ID AND " +
            "(C.EXPD_DATE IS NULL OR C.EXPD_DATE > $STRTODATE$('" + todayStr + "'))))" +

        // 供应商定价
        (distLevel.equals("U") ?
            (" LEFT OUTER JOIN XPL D ON (A.PRL_VENDEE_ID = D.VENDEE_ID AND " +
            "A.PRL_VENDER_ID = D.VENDER_ID AND D.XP_TYPE = '" + quoteLiteral(prcType) +
            "' AND A.PSA_CTLR = D.PRC_CTLR AND A.PROD_CLS_ID = D.PROD_CLS_ID AND " +
            "(D.EXPD_DATE IS NULL OR D.EXPD_DATE > $STRTODATE$('" + todayStr + "')))) " +

            // 基本协议
            "LEFT OUTER JOIN PSA E " +
            "ON (A.PRL_VENDEE_ID = E.VENDEE_ID AND A.PRL_VENDER_ID = E.VENDER_ID AND " +
            "A.PSA_CTLR = E.PSA_CTLR))" +

            // 客户协议
            (!isPsaDrPscTypeEnabled && !isPsaDrProdCatEnabled ? ")" :
            " LEFT OUTER JOIN PSA_DR F ON (A.PRL_VENDEE_ID = F.VENDEE_ID AND " +
            "A.PRL_VENDER_ID = F.VENDER_ID AND A.PSA_CTLR = F.PSA_CTLR AND " +
            "F.PSC_TYPE = '" + (isPsaDrPscTypeEnabled ? quoteLiteral(pscType) : "*") + "' AND " +
            (isPsaDrProdCatEnabled ? "A.DR_PROD_CAT_FLD" : "'*'") +
            " = F.PROD_CAT_ID AND " +
            (isPsaDrPriceScopeEnabled ?
             "A.LST_PRICE >= F.MIN_PRICE AND A.LST_PRICE <= F.MAX_PRICE" :
             "F.MAX_PRICE = 0 AND F.MIN_PRICE = 0") + "))") +

            // 供应商协议
            (!isPsaTrPscTypeEnabled && !isPsaTrProdCatEnabled ? ")" :
            " LEFT OUTER JOIN PSA_TR G ON (A.PRL_VENDER_ID = G.VENDER_ID AND " +
            "A.PRL_VENDEE_ID = G.VENDEE_ID AND A.PSA_CTLR = G.PSA_CTLR AND " +
            "G.PSC_TYPE = '" + (isPsaTrPscTypeEnabled ? quoteLiteral(pscType) : "*") + "' AND " +
            (isPsaTrProdCatEnabled ? "A.TR_PROD_CAT_FLD" : "'*'") +
            " = G.PROD_CAT_ID))")) :
            "))))");

        // The map is filled only when a caller passes one, which only list does. Each output
        // column name maps to the expression that produces it, so filters or sorts on names like
        // FNL_PRICE can be expressed against the full fallback chain. clear() drops entries from
        // any earlier use.
        if (fieldMap != null) {
            fieldMap.clear();
            fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "A.PROD_NAME");
            fieldMap.put("VENDER_ID", "A.VENDER_ID");
            fieldMap.put("VENDER_NUM", "A.VENDER_NUM");
            fieldMap.put("VENDER_NAME", "A.VENDER_NAME");
            fieldMap.put("PRC_CTLR", fPrcCtlr);
            fieldMap.put("PRC_PLCY", fPrcPlcy);
            fieldMap.put("UNIT_PRICE", fUnitPrice);
            fieldMap.put("DISC_RATE", fDiscRate2);
            fieldMap.put("TAX_RATE", fTaxRate2);
            fieldMap.put("FNL_PRICE", fFnlPrice);
            fieldMap.put("SPEC_OFR", fSpecOfr);
            fieldMap.put("EXPD_DATE", fExpdDate);

            if (psaDrProdClsCatFieldName.length() > 0) {
                {
                    for (String f : psaDrProdClsCatFieldName.split("\\+")) {
                        fieldMap.put(f, "A." + f);
                    }
                }
            }
        }

        // 条件子句
        String c = "A.VENDEE_ID = :VENDEE_ID AND (" +
            (isStandardPurchasePriceEnabled ?
             ("(" + (distLevel.equals("U") ? "A.PSA_CTLR = 'E' AND " : "") +
              "B1.PU_UNIT_PRICE IS NOT NULL) OR ") : "") +
            (isStandardSalesPriceEnabled ?
             "(A.PSA_CTLR = 'R' AND B2.WS_UNIT_PRICE IS NOT NULL) OR " : "") +
            (isListPriceEnabled ? "(A.LST_PRICE IS NOT NULL) OR " : "") +
            "C.UNIT_PRICE IS NOT NULL" +
            (distLevel.equals("U") ? " OR D.UNIT_PRICE IS NOT NULL" : "") + ")";

        // 排序子句
        String o = (distLevel.equals("U") ?
                    (hasUnitDetails ? "A.VENDER_NUM" : "A.VENDER_ID") : "") +
            ", " + (hasUnitDetails ? "A.PROD_CLS_CODE" : "A.PROD_CLS_ID");
        // The WHERE clause built above keeps a row only when at least one enabled price source is
        // non-null. For the ordering, customer level has no vendor part, so o begins with ", ";
        // the comma is cut, leaving e.g. " A.PROD_CLS_ID".
        if (o.charAt(0) == ',') {
            o = o.substring(1);
        }

        // Index 0 is the full SELECT … FROM text, 1 the condition without WHERE, 2 the ORDER BY
        // list without keywords.
        return new String[] {
            s, c, o
        };
    }

    /**
     * A null vendee falls back to the session's OWNER_ID topic. A vendor equal to GLOBAL_ID
     * selects customer level "D", anything else unit level "U". The fourth argument is "D" when
     * distLevel is null and "C" otherwise, and distLevel itself is passed on as the PSC type. A
     * null venderId throws and is reported through error.
     */
    public boolean get(BigDecimal vendeeId, BigDecimal venderId, String prcType,
                       String distLevel, BigDecimal prodClsId,
                       VariantHolder<PriceValue> prcVal,
                       VariantHolder<String> error) {
        try {
            if (vendeeId == null) {
                vendeeId = (BigDecimal) WaiterFactory.getSession().
                    getContext().getTopic("OWNER_ID");
            }

            String[] ss = buildPriceQuery(vendeeId, prcType,
                                          venderId.equals(Global.GLOBAL_ID) ?
                                          "D" : "U",
                                          distLevel == null ? "D" : "C",
                                          distLevel, null, false);
            // Adds the product class filter, and a vendor filter only when the vendor is not
            // GLOBAL_ID, so each :NAME here has a matching bind below.
            String s = ss[0] + " WHERE " + ss[1] +
                " AND A.PROD_CLS_ID = :PROD_CLS_ID" +
                (venderId.compareTo(Global.GLOBAL_ID) != 0 ?
                 " AND A.VENDER_ID = :VENDER_ID" : "");

            // Runs on the transaction's connection and binds by name, so the three bind calls must
            // match the placeholders appended above.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(s);
            ns.setBigDecimal("VENDEE_ID", vendeeId);
            ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            if (venderId.compareTo(Global.GLOBAL_ID) != 0) {
                ns.setBigDecimal("VENDER_ID", venderId);
            }

            ResultSet rs = ns.executeQuery();
            // Only the first row is read. An existing PriceValue is updated in place, and only the
            // fields set below change; prodClsId comes from the argument, not the row.
            boolean found = rs.next();
            if (found) {
                if (prcVal.value == null) {
                    prcVal.value = new PriceValue();
                }
                prcVal.value.prodClsId = prodClsId;
                prcVal.value.pricingPolicy = rs.getString("PRC_PLCY");
                prcVal.value.unitPrice = rs.getBigDecimal("UNIT_PRICE");
                prcVal.value.discountRate = rs.getBigDecimal("DISC_RATE");
                prcVal.value.finalPrice = rs.getBigDecimal("FNL_PRICE");
                prcVal.value.specialOffer = BoolStr.getBoolean(rs.getString("SPEC_OFR"));
                prcVal.value.taxRate = rs.getBigDecimal("TAX_RATE");
            }
            else {
                // No row is not an exception: error gets the bundle message formatted with the
                // product class code, and found stays false.
                ProductClassHome ph = WaiterFactory.getWaiter(ProductClassHome.class);
                error.value = MessageFormat.format(messageBundle.getString("MSG_PURCHASE_PRICE_NOT_FOUND"), ph.getCode(prodClsId)); // 无报价
            }
            rs.close();

            ns.close();
            return found;
        }
        catch (Exception e) {
            // Any failure, including SQL errors and missing parameters, is turned into the error
            // text and reported as false.
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * keysMap must be a HashMap holding XP_TYPE, PRC_SCP, XP_FTR and PSC_TYPE, and recordSet.value
     * must already hold the RecordSet to fill. The vendee always comes from the session's
     * OWNER_ID.
     */
    public boolean list(Object keysMap, Object sqlEcho,
                        VariantHolder<Object> recordSet,
                        VariantHolder<String> error) {
        try {
            HashMap<String, Object> masterKeys = (HashMap<String, Object>) keysMap;
            RecordSet rs = (RecordSet) recordSet.value;
            BigDecimal vendeeId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
            VariantHolder<Boolean> allVenders = new VariantHolder();
            VariantHolder<BigDecimal[]> venderIdValue = new VariantHolder();
            // The PURCHASE_PRICE_VIEW check fills allVenders and the permitted vendor ids; a
            // refusal is rethrown with its message and ends up as false.
            if (!uph.examine(null, "PURCHASE_PRICE_VIEW", allVenders, venderIdValue, error)) {
                throw new Exception(error.value);
            }
            String prcType = (String) masterKeys.get("XP_TYPE");
            String distLevel = (String) masterKeys.get("PRC_SCP");
            String operation = (String) masterKeys.get("XP_FTR");
            String pscType = (String) masterKeys.get("PSC_TYPE");
            StringBuffer extraSqlWhere = new StringBuffer();

            // Without full vendor rights, unit-level results are limited to the permitted vendor
            // ids, written into the SQL as plain numbers, e.g. " AND (A.VENDER_ID IN (11,12))".
            if (distLevel.equals("U") &&
                !allVenders.value) { // 单位报价且没有查看全部供应商权限
                BigDecimal[] venderId = venderIdValue.value;
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < venderId.length; i++) {
                    if (i > 0) {
                        buffer.append(",");
                    }
                    buffer.append(venderId[i]);
                }
                extraSqlWhere.append(
                    " AND (A.VENDER_ID IN (" + buffer + "))");
            }

            // The same allVenders holder is handed to listValidated, and the brand check below
            // reads it after that call.
            VariantHolder<String[]> brandId = new VariantHolder();
            if (!WaiterFactory.getWaiter(UserBrandHome.class).
                listValidated(null, allVenders, (VariantHolder) brandId, error)) {
                throw new Exception(error.value);
            }

            // Products with no brand stay visible in both cases. Brand ids are added as quoted
            // literals through quoteLiteral, and no permitted brands leaves only unbranded
            // products.
            if (!allVenders.value) { // 不是拥有全部品牌权限
                String[] values = brandId.value;
                if (values.length > 0) { // 有授权品牌权限
                    extraSqlWhere.append(" AND (A.BRAND_ID IS NULL OR A.BRAND_ID IN (");
                    for (int i = 0; i < values.length; i++) {
                        if (i > 0) {
                            extraSqlWhere.append(",");
                        }
                        extraSqlWhere.append("'" + quoteLiteral(values[i]) + "'");
                    }
                    extraSqlWhere.append("))");
                }
                else {
                    extraSqlWhere.append(" AND (A.BRAND_ID IS NULL)"); // 没有品牌权限只显示没有品牌的产品
                }
            }

            // 获取报价查询语句
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            // XP_FTR is passed as the level flag, so "D" turns off PSC-type agreements. Unit
            // details are on, which adds names, codes and extension columns.
            String[] ss = buildPriceQuery(vendeeId, prcType, distLevel, operation,
                                          pscType, fieldMap, true);

            // 进行报价查询
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The extra vendor and brand filters are appended to the base condition and passed to
            // composeSql together with the ordering, sqlEcho and fieldMap. VENDEE_ID is bound only
            // after this call, so ns must already be prepared by composeSql.
            ProvideHelper.composeSql(ns, ss[0], ss[1] + extraSqlWhere, "", "",
                                     ss[2], sqlEcho, fieldMap);
            ns.setBigDecimal("VENDEE_ID", vendeeId);
            // All result rows go into the caller's RecordSet, and success is reported as true.
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();
            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
