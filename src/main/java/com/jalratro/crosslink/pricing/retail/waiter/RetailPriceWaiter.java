/*
 * Looks up retail prices for product classes by building SQL that falls back through several price
 * sources, then runs it for one price (get) or for a list filtered by the user's access (list).
 * buildPriceQuery reads system parameters and returns three pieces: the SELECT…FROM text, the base
 * condition and the ORDER BY list. It can also fill a map from logical field names to the SQL
 * expressions behind them. get and list add their own conditions, bind the named parameters and
 * execute on the current transaction connection. getEx adapts get to untyped holders, and failures
 * come back as false plus a text in msg.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.util.RoundUnit;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class RetailPriceWaiter implements RetailPriceHome {

  /**
   * Texts come from the "Res" bundle in this class's package; get formats
   * MSG_RETAIL_PRICE_NOT_FOUND with the product class code as its only argument.
   */
  private static final ResourceBundle resourceBundle =
      ResourceBundle.getBundle(
          RetailPriceWaiter.class.getPackage().getName() + ".Res");

  /**
   * Builds the retail price query. Returns the SELECT ... FROM part, the
   * WHERE condition and the ORDER BY list.
   */
  private String[] buildPriceQuery(BigDecimal retailerId, String unitHierId,
      String tpType, String prcScp, HashMap<String, String> fieldMap,
      boolean withNames, String propertyFields) throws Exception {
    // All six parameters are fetched in one call and shape the SQL below. RETAIL_PRICE_ROUND_RULE
    // must not be null, because its length() is called unconditionally.
    HashMap<String, String> keysMap =
        WaiterFactory.getWaiter(SysParameterHome.class)
        .getKeysMap(new String[] {
            "MEMBER_RETAIL_PRICE_ENABLED",
            "STANDARD_RETAIL_PRICE_ENABLED",
            "GLOBAL_STANDARD_RETAIL_PRICE",
            "LIST_PRICE_ENABLED",
            "PRICE_QUERY_PROPERTY_FIELDS",
            "RETAIL_PRICE_ROUND_RULE",
        });

    // With member pricing switched off, an MB request is queried as PB, so the C2/D2 fallback
    // joins and expression levels are never generated.
    if (tpType.equals("MB") &&
        !BoolStr.getBoolean(keysMap.get("MEMBER_RETAIL_PRICE_ENABLED"))) {
      tpType = "PB";
    }

    // tpType is written into SQL literals
    String tpTypeLiteral = tpType.replace("'", "''");

    boolean isSRP = BoolStr.getBoolean(keysMap.get("STANDARD_RETAIL_PRICE_ENABLED"));
    boolean useGlobalSRP = BoolStr.getBoolean(keysMap.get("GLOBAL_STANDARD_RETAIL_PRICE"));
    boolean useListPrice = BoolStr.getBoolean(keysMap.get("LIST_PRICE_ENABLED"));

    // Ends as a fragment like ", A.COLOR, A.SIZE" that is appended after A.PROD_NAME in both the
    // outer and the inner select lists.
    String propFields = "";

    if (withNames) {
      if (propertyFields == null || propertyFields.length() == 0) {
        propertyFields = keysMap.get("PRICE_QUERY_PROPERTY_FIELDS");
      }

      // The setting has the form "PROD_CLS=F1+F2;KEY=…". Only the PROD_CLS entry is used, and the
      // last one wins. For example "PROD_CLS=COLOR+SIZE" yields "COLOR+SIZE", which becomes
      // "COLOR+SIZE+PROD_CAT_ID".
      for (String propFlds : propertyFields.split(";")) {
        String[] pfs = propFlds.split("=");

        if (pfs.length >= 2 && pfs[0].equalsIgnoreCase("PROD_CLS")) {
          propFields = pfs[1];
        }
      }

      // The test is a substring match, so any existing field text containing PROD_CAT_ID stops it
      // being appended.
      if (propFields.indexOf("PROD_CAT_ID") < 0) {
        if (propFields.length() > 0) {
          propFields += "+";
        }

        propFields += "PROD_CAT_ID";
      }

      if (propFields.length() > 0) {
        String propFields2 = propFields;

        propFields = "";

        // PROD_CLS_ID, BRAND_ID, PROD_CLS_CODE and PROD_NAME are already written explicitly in the
        // inner select, so they are dropped here to avoid duplicate columns.
        for (String fld : propFields2.split("\\+")) {
          // only plain column names go into the select list
          if (fld.matches("\\w+") &&
              !fld.equals("PROD_CLS_ID") &&
              !fld.equals("BRAND_ID") &&
              !fld.equals("PROD_CLS_CODE") &&
              !fld.equals("PROD_NAME")) {
            propFields += ", A." + fld;
          }
        }
      }
    }

    // Uses the system date from SysInformationHome, not the JVM clock. Formatted as yyyyMMdd, it
    // is the expiry cutoff: a TPL row counts only if its EXPD_DATE is null or later than this day.
    Date date = WaiterFactory.getWaiter(SysInformationHome.class).date();
    String yyyymmdd = new SimpleDateFormat("yyyyMMdd").format(date);

    StringBuilder sql = new StringBuilder("SELECT ");

    sql.append("A.PROD_CLS_ID, ");
    sql.append(withNames ? "A.PROD_CLS_CODE, A.PROD_NAME" + propFields + ", " : "");

    // Retailer columns are selected only in hierarchy mode. Without a hierarchy, the condition
    // fixes a single retailer.
    sql.append(unitHierId != null ? "A.RETAILER_ID, " + (withNames ? "A.RETAILER_NUM, A.RETAILER_NAME, " : "") : "");
    sql.append(prcScp.equals("U") ? "A.SHOP_ID, " + (withNames ? "A.SHOP_NUM, A.SHOP_NAME, " : "") : "");

    // The unit price is the first non-null value in this order: shop TPL (D), retailer-wide TPL
    // (C), then for MB the PB rows D2 and C2, then the SRP, then the list price or NULL. Each
    // omitted level adds "(" or "((" instead of its $IIF$( calls. That keeps exactly five opening
    // parentheses in every combination, matching the closing ")))))".
    String priceExpr = (prcScp.equals("U") ? "$IIF$(D.UNIT_PRICE IS NOT NULL, D.UNIT_PRICE, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.UNIT_PRICE, " +
        (tpType.equals("MB") ?
        (prcScp.equals("U") ? "$IIF$(D2.UNIT_PRICE IS NOT NULL, D2.UNIT_PRICE, " : "(") +
        "$IIF$(C2.UNIT_PRICE IS NOT NULL, C2.UNIT_PRICE, " : "((") +
        (isSRP ? "$IIF$(B.RT_UNIT_PRICE IS NOT NULL, B.RT_UNIT_PRICE, " : "(") +
        (useListPrice ? "A.LST_PRICE" : "NULL") + ")))))";

    // Follows the same TPL order as the price but has no SRP or list-price level. It falls back to
    // 1 and has four opening parentheses, balanced by "1))))".
    String discRate = (prcScp.equals("U") ? "$IIF$(D.UNIT_PRICE IS NOT NULL, D.DISC_RATE, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.DISC_RATE, " +
        (tpType.equals("MB") ?
        (prcScp.equals("U") ? "$IIF$(D2.UNIT_PRICE IS NOT NULL, D2.DISC_RATE, " : "(") +
        "$IIF$(C2.UNIT_PRICE IS NOT NULL, C2.DISC_RATE, " : "((") +
        "1))))";

    // Mirrors the unit price chain but reads FNL_PRICE from the TPL rows. The SRP and list-price
    // levels have no separate final price, so their base price is used as the final price.
    String fnlPrice = (prcScp.equals("U") ? "$IIF$(D.UNIT_PRICE IS NOT NULL, D.FNL_PRICE, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.FNL_PRICE, " +
        (tpType.equals("MB") ?
        (prcScp.equals("U") ? "$IIF$(D2.UNIT_PRICE IS NOT NULL, D2.FNL_PRICE, " : "(") +
        "$IIF$(C2.UNIT_PRICE IS NOT NULL, C2.FNL_PRICE, " : "((") +
        (isSRP ? "$IIF$(B.RT_UNIT_PRICE IS NOT NULL, B.RT_UNIT_PRICE, " : "(") +
        (useListPrice ? "A.LST_PRICE" : "NULL") + ")))))";

    String roundRule = keysMap.get("RETAIL_PRICE_ROUND_RULE");

    // An empty rule leaves the final price unrounded; otherwise the whole fallback expression is
    // wrapped.
    if (roundRule.length() > 0) {
      RoundUnit ru = new RoundUnit(roundRule);

      // Mode 4 raises the magnitude when the remainder at the next digit is at least 0.1. At scale
      // 1, 12.31 gives 123.1 + 0.9 = 124.0, floored to 124, giving 12.4; 12.30 gives 123.9,
      // floored to 123, giving 12.3. Math.pow writes the factor as a double, such as "10.0".
      if (ru.getMode() == 4) {
        if (ru.getScale() != 0) {
          fnlPrice = "$IIF$(" + fnlPrice + " < 0, -1, 1) * $FLOOR$($ABS$(" + fnlPrice + " * " +
              (Math.pow(10, ru.getScale())) + ") + 0.9) / " + (Math.pow(10, ru.getScale()));
        } else {
          fnlPrice = "$IIF$(" + fnlPrice + " < 0, -1, 1) * $FLOOR$($ABS$(" + fnlPrice + ") + 0.9)";
        }
      } else if (ru.getMode() == 5) {
        // Mode 5 floors without sign handling, so it truncates toward negative infinity. At scale
        // 1, 12.37 gives 12.3 and -12.37 gives -12.4.
        if (ru.getScale() != 0) {
          fnlPrice = "$FLOOR$(" + fnlPrice + " * " +
          (Math.pow(10, ru.getScale())) + ") / " + (Math.pow(10, ru.getScale()));
        } else {
          fnlPrice = "$FLOOR$(" + fnlPrice + ")";
        }
      } else {
        // Every other mode shifts the magnitude by (breakpoint - 5) * 10^-(scale + 1) before ROUND,
        // which moves the rounding point. With breakpoint 5 the shift is 0 and this is plain ROUND
        // at the scale.
        double vr = ru.getBreakpoint() - 5;

        // Example: breakpoint 7 at scale 1 subtracts 0.020 before ROUND, so 12.36 becomes 12.34
        // and rounds to 12.3, while 12.38 becomes 12.36 and rounds to 12.4.
        fnlPrice = "$IIF$(" + fnlPrice + " < 0, -1, 1) * $ROUND$($ABS$(" + fnlPrice + ") - " + BigDecimal.valueOf(vr).movePointLeft(ru.getScale() + 1).toPlainString() + "," + ru.getScale() + ")";
      }
    }

    // SPEC_OFR defaults to 'F' and EXPD_DATE to NULL when only an SRP or list price exists. Those
    // two sources carry neither column.
    String specOffr = (prcScp.equals("U") ? "$IIF$(D.UNIT_PRICE IS NOT NULL, D.SPEC_OFR, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.SPEC_OFR, " +
        (tpType.equals("MB") ?
        (prcScp.equals("U") ? "$IIF$(D2.UNIT_PRICE IS NOT NULL, D2.SPEC_OFR, " : "(") +
        "$IIF$(C2.UNIT_PRICE IS NOT NULL, C2.SPEC_OFR, " : "((") +
        "'F'))))";

    String expdDate = (prcScp.equals("U") ? "$IIF$(D.UNIT_PRICE IS NOT NULL, D.EXPD_DATE, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.EXPD_DATE, " +
        (tpType.equals("MB") ?
        (prcScp.equals("U") ? "$IIF$(D2.UNIT_PRICE IS NOT NULL, D2.EXPD_DATE, " : "(") +
        "$IIF$(C2.UNIT_PRICE IS NOT NULL, C2.EXPD_DATE, " : "((") +
        "NULL))))";

    // These aliases are the column names get reads back from the result set.
    sql.append(priceExpr + " AS UNIT_PRICE, ");
    sql.append(discRate + " AS DISC_RATE, ");
    sql.append(fnlPrice + " AS FNL_PRICE, ");
    sql.append(specOffr + " AS SPEC_OFR, ");
    sql.append(expdDate + " AS EXPD_DATE ");
    // The opening parentheses pair with the later joins: CHA/shop joins, the optional
    // UNIT_PROD_CLS join (hence the extra "(" for SRP), then TPL C/D and C2/D2.
    sql.append("FROM ((((");
    sql.append(isSRP ? "(" : "");

    // Inner A is a comma join: every product class paired with every retailer (or retailer-shop)
    // row of subquery B. The outer condition then narrows the pairs to the requested retailer and
    // to rows with some price.
    sql.append("(SELECT A.PROD_CLS_ID, A.BRAND_ID, A.LST_PRICE, A.CTRL_UNIT_ID, ");
    sql.append(withNames ? "A.PROD_CLS_CODE, A.PROD_NAME" + propFields + ", " : "");
    sql.append(unitHierId == null ? "" : "B.ROOT_ID, B.UNIT_HIER_ID, B.HIERARCHY, B.UNIT_TYPE, ");
    sql.append("B.RETAILER_ID, B.PRL_RETAILER_ID");
    sql.append(unitHierId != null && withNames ? ", B.RETAILER_NUM, B.RETAILER_NAME" : "");
    sql.append(prcScp.equals("U") ? ", B.SHOP_ID" + (withNames ? ", B.SHOP_NUM, B.SHOP_NAME " : " ") : " ");

    sql.append("FROM PROD_CLS A");

    sql.append(", (SELECT ");
    sql.append(unitHierId == null ? "" : "A.ROOT_ID, A.UNIT_HIER_ID, A.HIERARCHY, A.UNIT_TYPE, ");
    sql.append("A.UNIT_ID AS RETAILER_ID, ");
    sql.append(unitHierId != null && withNames ? "A.UNIT_NUM AS RETAILER_NUM, A.UNIT_NAME AS RETAILER_NAME, " : "");
    // A CHA row with PSA_CTLR 'R' and a reference other than the unit itself redirects the
    // price-list lookup to that referenced retailer. Otherwise the unit uses its own id. All TPL
    // joins key on PRL_RETAILER_ID.
    sql.append("$IIF$(B.RT_PRL_REF_ID IS NULL, A.UNIT_ID, B.RT_PRL_REF_ID) AS PRL_RETAILER_ID");
    sql.append(prcScp.equals("U") ? ", D.SHOP_ID" + (withNames ? ", C.UNIT_NUM AS SHOP_NUM, F.UNIT_NAME AS SHOP_NAME " : " ") : " ");
    sql.append("FROM (((");

    // Hierarchy mode lists each root unit B together with every descendant C in the same
    // hierarchy. A descendant's HIERARCHY must start with B's HIERARCHY followed by B's id and
    // "|"; for root 7 with path P, the pattern is "P7|%". UNIT_NUM is '*' for the root row, and
    // UNIT_TYPE is set only for units classified 'VE'.
    sql.append("(" + (unitHierId == null ? "SYS_UNIT" :
    ("(SELECT A.UNIT_ID AS ROOT_ID, B.UNIT_HIER_ID, C.UNIT_ID, C.HIERARCHY, D.UNIT_TYPE" + (withNames ? ", $IIF$(B.UNIT_ID = C.UNIT_ID, '*', E.UNIT_NUM) AS UNIT_NUM, F.UNIT_NAME " : " ") +
    "FROM (((((" +
    "SYS_UNIT A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_ID = B.UNIT_ID)) " +
    "INNER JOIN SYS_UNIT_HIER_DTL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND (B.UNIT_ID = C.UNIT_ID OR C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '|%'))) " +
    "LEFT OUTER JOIN SYS_UNIT_CLSF D ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.UNIT_ID AND D.UNIT_TYPE = 'VE')) " +
    (withNames ? "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (C.OWNER_ID = E.OWNER_ID AND C.UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (C.UNIT_ID = F.UNIT_ID))" : "))") + ")")));

    sql.append(" A LEFT OUTER JOIN CHA B ON (A.UNIT_ID = B.VENDEE_ID AND B.PSA_CTLR = 'R' AND B.RT_PRL_REF_ID IS NOT NULL AND B.RT_PRL_REF_ID <> B.VENDEE_ID)) ");

    // Shop scope expands each retailer row into one row per owned shop. These are inner joins, so
    // retailers without a SHOP row yield nothing.
    sql.append(prcScp.equals("U") ? "INNER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID)) INNER JOIN SHOP D ON (C.UNIT_ID = D.SHOP_ID)) " + (withNames ? "INNER JOIN SYS_UNIT F ON (D.SHOP_ID = F.UNIT_ID))" : ")") : ")))");

    sql.append(") B");

    sql.append(") A ");

    // Standard retail prices are taken from UNIT_PROD_CLS. They are keyed on the class's control
    // unit when global SRP is on, otherwise on the retailer itself.
    sql.append(isSRP ? "LEFT OUTER JOIN UNIT_PROD_CLS B " +
    "ON (A." + (useGlobalSRP ? "CTRL_UNIT_ID" : "RETAILER_ID") + " = B.UNIT_ID AND " +
    "A.PROD_CLS_ID = B.PROD_CLS_ID)) ": "");

    // C is the retailer-wide price stored under shop Global.GLOBAL_ID; D is the price for the
    // row's own shop. Both must match the requested TP type and be unexpired as of the system
    // date.
    sql.append("LEFT OUTER JOIN TPL C " +
        "ON (A.PRL_RETAILER_ID = C.RETAILER_ID AND " +
        "C.SHOP_ID = " + Global.GLOBAL_ID + " AND " +
        "C.TP_TYPE = '" + tpTypeLiteral + "' AND " +
        "A.PROD_CLS_ID = C.PROD_CLS_ID AND " +
        "(C.EXPD_DATE IS NULL OR C.EXPD_DATE > $STRTODATE$('" + yyyymmdd + "')))) " +
        (prcScp.equals("U") ? "LEFT OUTER JOIN TPL D " +
        "ON (A.PRL_RETAILER_ID = D.RETAILER_ID AND " +
        "A.SHOP_ID = D.SHOP_ID AND " +
        "D.TP_TYPE = '" + tpTypeLiteral + "' AND " +
        "A.PROD_CLS_ID = D.PROD_CLS_ID AND " +
        "(D.EXPD_DATE IS NULL OR D.EXPD_DATE > $STRTODATE$('" + yyyymmdd + "')))) " : ") "));

    // For MB, C2 and D2 join the PB prices of the same retailer and shop, so members fall back to
    // the public price before SRP or list price.
    sql.append(tpType.equals("MB") ?
        "LEFT OUTER JOIN TPL C2 " +
        "ON (A.PRL_RETAILER_ID = C2.RETAILER_ID AND " +
        "C2.SHOP_ID = " + Global.GLOBAL_ID + " AND " +
        "C2.TP_TYPE = 'PB' AND " +
        "A.PROD_CLS_ID = C2.PROD_CLS_ID AND " +
        "(C2.EXPD_DATE IS NULL OR C2.EXPD_DATE > $STRTODATE$('" + yyyymmdd + "')))) " +
        (prcScp.equals("U") ? "LEFT OUTER JOIN TPL D2 " +
        "ON (A.PRL_RETAILER_ID = D2.RETAILER_ID AND " +
        "A.SHOP_ID = D2.SHOP_ID AND " +
        "D2.TP_TYPE = 'PB' AND " +
        "A.PROD_CLS_ID = D2.PROD_CLS_ID AND " +
        "(D2.EXPD_DATE IS NULL OR D2.EXPD_DATE > $STRTODATE$('" + yyyymmdd + "'))))" : ")") : "))");

    // The caller's map is cleared and refilled, so composeSql can translate logical names.
    // Computed columns map to their full expressions, so a filter or sort on FNL_PRICE repeats the
    // rounding expression, not the alias.
    if (fieldMap != null) {
      fieldMap.clear();

      fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
      fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");

      fieldMap.put("PROD_CAT_ID", "A.PROD_CAT_ID");

      fieldMap.put("PROD_NAME", "A.PROD_NAME");

      fieldMap.put("RETAILER_ID", "A.RETAILER_ID");
      fieldMap.put("RETAILER_NUM", "A.RETAILER_NUM");
      fieldMap.put("RETAILER_NAME", "A.RETAILER_NAME");

      fieldMap.put("SHOP_ID", "A.SHOP_ID");
      fieldMap.put("SHOP_NUM", "A.SHOP_NUM");
      fieldMap.put("SHOP_NAME", "A.SHOP_NAME");

      fieldMap.put("UNIT_PRICE", priceExpr);
      fieldMap.put("DISC_RATE", discRate);
      fieldMap.put("FNL_PRICE", fnlPrice);
      fieldMap.put("SPEC_OFR", specOffr);
      fieldMap.put("EXPD_DATE", expdDate);

      if (propFields.length() > 0) {
        String[] propFlds = propFields.split("\\+");

        propFields = "";

        for (String fld : propFlds) {
          fieldMap.put(fld, "A." + fld);
        }
      }
    }

    // Without a hierarchy, the rows belong to one retailer. With one, they are the root given as
    // :RETAILER_ID in :UNIT_HIER_ID plus its 'VE' descendants. The OR group drops classes that
    // have no price from any enabled source.
    StringBuilder condition = new StringBuilder(
        (unitHierId == null ? "A.RETAILER_ID = :RETAILER_ID" : "A.ROOT_ID = :RETAILER_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.RETAILER_ID = A.ROOT_ID OR A.UNIT_TYPE = 'VE')"));

    condition.append(" AND (");

    condition.append(isSRP ? "B.RT_UNIT_PRICE IS NOT NULL OR " : "");
    condition.append(useListPrice ? "A.LST_PRICE IS NOT NULL OR " : "");

    condition.append("C.UNIT_PRICE IS NOT NULL");
    condition.append(tpType.equals("MB") ?
        " OR C2.UNIT_PRICE IS NOT NULL " : "");

    condition.append(prcScp.equals("U") ?
        " OR D.UNIT_PRICE IS NOT NULL" +
        (tpType.equals("MB") ?
        " OR D2.UNIT_PRICE IS NOT NULL " : "") : "");

    condition.append(")");

    // Example: no hierarchy, scope D and no names give ", A.PROD_CLS_ID", so the leading comma is
    // stripped below. With a hierarchy and names in shop scope, the order is "A.RETAILER_NUM,
    // A.SHOP_NUM, A.PROD_CLS_CODE".
    String orderBy = (unitHierId != null ?
        ((withNames ? "A.RETAILER_NUM" : "A.RETAILER_ID")) : "") +
        (prcScp.equals("U") ? ", " + (withNames ? "A.SHOP_NUM" : "A.SHOP_ID") : "") +
        ", " + (withNames ? "A.PROD_CLS_CODE" : "A.PROD_CLS_ID");

    if (orderBy.charAt(0) == ',') {
      orderBy = orderBy.substring(1);
    }

    return new String[] {sql.toString(), condition.toString(), orderBy};
  }

  /**
   * Fetches one price into record, reusing an existing PriceValue. A null retailer means the
   * session's OWNER_ID. A null shopId throws inside the try and ends as false with the formatted
   * message.
   */
  public boolean get(BigDecimal retailerId, BigDecimal shopId,
      String tpTypeAndProd, BigDecimal prodClsId,
      VariantHolder<PriceValue> record,
      VariantHolder<String> msg) {
    try {
      if (retailerId == null) {
        retailerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }

      String tpType = null;
      String prodNum = null;

      // "PB@X123" splits at the first '@' into type "PB" and product "X123"; a string without '@'
      // is taken entirely as the type.
      int p = tpTypeAndProd.indexOf('@');

      if (p >= 0) {
        prodNum = tpTypeAndProd.substring(p + 1);
        tpType = tpTypeAndProd.substring(0, p);
      } else {
        tpType = tpTypeAndProd;
      }

      NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

      boolean found = false;

      // The product-specific UTP price is tried first with the raw type, so the MB-to-PB downgrade
      // in buildPriceQuery does not apply here. The expiry date is bound as the system date.
      if (prodNum != null) {
        Date date =
            WaiterFactory.getWaiter(SysInformationHome.class).date();

        ntmt.prepare("SELECT UNIT_PRICE, DISC_RATE, FNL_PRICE, " +
            "SPEC_OFR FROM UTP WHERE " +
            "RETAILER_ID = :RETAILER_ID AND " +
            "TP_TYPE = :TP_TYPE AND " +
            "PROD_UID = :PROD_UID AND " +
            "(EXPD_DATE IS NULL OR EXPD_DATE > :EXPD_DATE)");
        ntmt.setBigDecimal("RETAILER_ID", retailerId);
        ntmt.setString("TP_TYPE", tpType);
        ntmt.setString("PROD_UID", prodNum);
        ntmt.setDate("EXPD_DATE", new java.sql.Date(date.getTime()));

        ResultSet resultSet = ntmt.executeQuery();

        // Only the first matching row is used, and the tax rate is always set to zero.
        if (found = resultSet.next()) {
          if (record.value == null) {
            record.value = new PriceValue();
          }

          record.value.prodClsId = prodClsId;
          record.value.unitPrice = resultSet.getBigDecimal("UNIT_PRICE");
          record.value.discountRate = resultSet.getBigDecimal("DISC_RATE");
          record.value.finalPrice = resultSet.getBigDecimal("FNL_PRICE");
          record.value.specialOffer =
              BoolStr.getBoolean(resultSet.getString("SPEC_OFR"));
          record.value.taxRate = BigDecimal.ZERO;
        }

        resultSet.close();
      }

      if (!found) {
        // A shop id with no SHOP row falls back to retailer-wide pricing instead of failing.
        if (shopId.compareTo(Global.GLOBAL_ID) != 0) {
          ntmt.prepare("SELECT 1 FROM SHOP " +
              "WHERE SHOP_ID = :SHOP_ID");
          ntmt.setBigDecimal("SHOP_ID", shopId);

          ResultSet resultSet = ntmt.executeQuery();

          if (!resultSet.next()) {
            shopId = Global.GLOBAL_ID;
          }

          resultSet.close();
        }

        // Scope "D" queries retailer-wide prices and "U" shop prices. No field map and no name
        // columns are needed for a single lookup.
        String[] parts = buildPriceQuery(
            retailerId, null, tpType,
            shopId.equals(Global.GLOBAL_ID) ? "D" : "U",
            null, false, null);

        // A.SHOP_ID exists in the select only in scope U. The shop filter and its binding are
        // added under exactly the same test that chose U.
        ntmt.prepare(parts[0] + " WHERE " + parts[1] + " AND A.PROD_CLS_ID = :PROD_CLS_ID" + (shopId.compareTo(Global.GLOBAL_ID) != 0 ? " AND A.SHOP_ID = :SHOP_ID" : ""));
        ntmt.setBigDecimal("RETAILER_ID", retailerId);
        ntmt.setBigDecimal("PROD_CLS_ID", prodClsId);

        if (shopId.compareTo(Global.GLOBAL_ID) != 0) {
          ntmt.setBigDecimal("SHOP_ID", shopId);
        }

        ResultSet resultSet = ntmt.executeQuery();

        if (found = resultSet.next()) {
          if (record.value == null) {
            record.value = new PriceValue();
          }

          record.value.prodClsId = prodClsId;
          record.value.unitPrice = resultSet.getBigDecimal("UNIT_PRICE");
          record.value.discountRate = resultSet.getBigDecimal("DISC_RATE");
          record.value.finalPrice = resultSet.getBigDecimal("FNL_PRICE");
          record.value.specialOffer =
              BoolStr.getBoolean(resultSet.getString("SPEC_OFR"));
          record.value.taxRate = BigDecimal.ZERO;
        } else {
          // Not found: msg names the product class by its code, and the method returns false.
          msg.value = MessageFormat.format(
              resourceBundle.getString("MSG_RETAIL_PRICE_NOT_FOUND"),
              WaiterFactory.getWaiter(ProductClassHome.class).getCode(prodClsId)
          );
        }

        resultSet.close();
      }

      ntmt.close();

      return found;
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      return false;
    }
  }

  /**
   * Adapts get to an untyped holder: if the caller passed a PriceValue it is filled in place,
   * otherwise a new one is created.
   */
  public boolean getEx(BigDecimal retailerId, BigDecimal shopId,
      String prodIdAndPrice, BigDecimal prodId,
      VariantHolder<Object> rec, VariantHolder<String> msg) {
    VariantHolder<PriceValue> record = new VariantHolder<PriceValue>();

    if (rec.value != null && rec.value instanceof PriceValue) {
      record.value = (PriceValue)rec.value;
    } else {
      record.value = new PriceValue();
    }

    boolean result = get(retailerId, shopId, prodIdAndPrice, prodId, record, msg);

    // The caller's holder type decides the output: a PriceValue stays typed; anything else,
    // including null, is replaced by the result of toMap().
    if (rec.value != null && rec.value instanceof PriceValue) {
      rec.value = record.value;
    } else {
      rec.value = record.value.toMap();
    }

    return result;
  }

  /**
   * pars must be a HashMap with TP_TYPE, PRC_SCP and optional UNIT_HIER_ID and PROPERTY_FIELDS;
   * rset.value must already hold the RecordSet to fill. The retailer is always the session's
   * OWNER_ID.
   */
  public boolean list(Object pars, Object opts,
      VariantHolder<Object> rset, VariantHolder<String> msg) {
    try {
      HashMap<String, Object> parameters = (HashMap<String, Object>)pars;
      RecordSet resultSet = (RecordSet)rset.value;

      BigDecimal retailerId = (BigDecimal)WaiterFactory.getSession().
          getContext().getTopic("OWNER_ID");
      BigDecimal userId = (BigDecimal)WaiterFactory.getSession().
          getContext().getTopic("USER_ID");

      SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

      VariantHolder<Boolean> printAll = new VariantHolder<Boolean>();
      VariantHolder<BigDecimal[]> accUnitId = new VariantHolder<BigDecimal[]>();

      // The user whose id equals Global.GLOBAL_ID sees everything. Any other user needs the
      // RETAIL_PRICE_VIEW check, which fills printAll and the accessible unit ids.
      if (userId != null && userId.compareTo(Global.GLOBAL_ID) == 0) {
        printAll.value = true;
      } else {
        if (!userPaHome.examine(null, "RETAIL_PRICE_VIEW",
            printAll, accUnitId, msg)) {
          throw new Exception(msg.value);
        }
      }

      String tpType = (String)parameters.get("TP_TYPE");
      String prcScp = (String)parameters.get("PRC_SCP");

      String unitHierId = (String)parameters.get("UNIT_HIER_ID");

      // An empty UNIT_HIER_ID is treated like an absent one, so the single-retailer query is used.
      if (unitHierId != null && unitHierId.length() == 0) {
        unitHierId = null;
      }

      String propFields = (String)parameters.get("PROPERTY_FIELDS");

      NamedStatement ntmt = new NamedStatement(TxUnit.getConnection());

      StringBuffer extraCondition = new StringBuffer();

      if (!printAll.value) {
        BigDecimal[] _accUnitId = accUnitId.value;

        RecordSet rs = null;

        // Accessible units classified 'VE' in the hierarchy each allow their own rows and their
        // whole subtree. Unit 12 with path P adds "A.RETAILER_ID = 12 OR A.HIERARCHY LIKE
        // 'P12|%'".
        if (unitHierId != null) {
          StringBuffer sb = new StringBuffer();

          sb.append("SELECT A.UNIT_ID, A.HIERARCHY ");
          sb.append("FROM SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_CLSF B ON (A.OWNER_ID = B.OWNER_ID AND A.UNIT_ID = B.UNIT_ID) ");
          sb.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND B.UNIT_TYPE = :UNIT_TYPE AND A.UNIT_ID IN (");

          for (int i = 0; i < _accUnitId.length; i++) {
            if (i > 0) {
              sb.append(",");
            }

            sb.append(_accUnitId[i]);
          }

          sb.append(")");

          ntmt.prepare(sb.toString());
          ntmt.setString("UNIT_HIER_ID", unitHierId);
          ntmt.setString("UNIT_TYPE", "VE");

          rs = new RecordSet();

          RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), rs);

          for (int i = 0; i < rs.recordCount(); i++) {
            if (i > 0) {
              extraCondition.append(" OR ");
            }

            extraCondition.append("A.RETAILER_ID = " +
                rs.getRecord(i).getField("UNIT_ID").getNumber() +
                " OR A.HIERARCHY LIKE '" +
                rs.getRecord(i).getField("HIERARCHY").getString() +
                rs.getRecord(i).getField("UNIT_ID").getNumber() + '|' + "%'");
          }
        }

        // Shop scope also admits rows whose shop is an accessible unit. Scope D admits the session
        // retailer's own rows; other scope values add nothing.
        if (prcScp.equals("U")) {
          if (extraCondition.length() > 0) {
            extraCondition.append(" OR ");
          }

          extraCondition.append("A.SHOP_ID IN (");

          for (int i = 0; i < _accUnitId.length; i++) {
            if (i > 0) {
              extraCondition.append(",");
            }

            extraCondition.append(_accUnitId[i]);
          }

          extraCondition.append(")");
        } else if (prcScp.equals("D")) {
          if (extraCondition.length() > 0) {
            extraCondition.append(" OR ");
          }

          extraCondition.append("A.RETAILER_ID = " + retailerId);
        }

        // The OR terms are wrapped as " AND (…)" so they cannot escape the base condition. For
        // example: " AND (A.SHOP_ID IN (3,4))".
        if (extraCondition.length() > 0) {
          extraCondition.insert(0, " AND (");
          extraCondition.append(")");
        }
      }

      VariantHolder<String[]> accBrandIds = new VariantHolder<String[]>();

      // printAll is passed to listValidated and read again afterwards, so its value after that
      // call decides the brand filter.
      if (!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(
          null, printAll, (VariantHolder) accBrandIds, msg)) {
        throw new Exception(msg.value);
      }

      if (!printAll.value) {
        String[] _accBrandIds = accBrandIds.value;

        // Classes without a brand always pass. An empty brand list restricts the list to those
        // brandless classes.
        if (_accBrandIds.length > 0) {
          extraCondition.append(" AND (A.BRAND_ID IS NULL OR A.BRAND_ID IN (");

          for (int i = 0; i < _accBrandIds.length; i++) {
            if (i > 0) {
              extraCondition.append(",");
            }

            extraCondition.append("'" + _accBrandIds[i].replace("'", "''") + "'");
          }

          extraCondition.append("))");
        } else {
          extraCondition.append(" AND (A.BRAND_ID IS NULL)");
        }
      }

      HashMap<String, String> fieldMap = new HashMap<String, String>();

      // List output includes codes, names and the property fields, and fieldMap is filled for
      // composeSql.
      String[] ss = buildPriceQuery(retailerId, unitHierId, tpType,
          prcScp, fieldMap, true, propFields);

      // Appending extraCondition directly works because it is either empty or starts with " AND".
      // opts is resolved against fieldMap.
      ProvideHelper.composeSql(ntmt, ss[0], ss[1] + extraCondition, "", "", ss[2],
          opts, fieldMap);

      ntmt.setBigDecimal("RETAILER_ID", retailerId);

      // :UNIT_HIER_ID appears in the condition only in hierarchy mode, so it is bound only then.
      if (unitHierId != null) {
        ntmt.setString("UNIT_HIER_ID", unitHierId);
      }

      // Rows are loaded into the caller's RecordSet, and true is returned; any exception above
      // instead ends in msg and false.
      RecordSetHelper.loadFromResultSet(ntmt.executeQuery(), resultSet);

      ntmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);
      return false;
    }
  }
}
