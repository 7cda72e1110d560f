/*
 * Builds and runs the sales price query. buildQuery reads system parameters and assembles one SQL
 * select whose computed columns pick a price for each product class: first from the most specific
 * XPL row, then from standard sales or purchase prices in UNIT_PROD_CLS, then from the list price.
 * get runs that query for a single vender, vendee and product class and copies the first row into
 * a PriceValue. list runs it with names shown, adds permission and brand filters, and loads all
 * rows into a RecordSet. Both methods report failures through the error holder and return false
 * rather than throwing. The $-delimited tokens such as $IIF$ and $ROUND$ are passed on unchanged
 * by this class.
 */
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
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

public class SalesPriceWaiter implements SalesPriceHome {
  /**
   * Messages come from the Res bundle in this class's own package; get reads
   * MSG_SALES_PRICE_NOT_FOUND from it.
   */
  private final static ResourceBundle bundle =
      ResourceBundle.getBundle(SalesPriceWaiter.class.getPackage().getName() +
      ".Res");

  // Returns the select statement, the where clause and the order-by list of the price query.
  private String[] buildQuery(BigDecimal venderId, String unitHierId,
                              String xpType, String prcScp, String xpFtr,
                              String pscType, HashMap fieldMap,
                              boolean showName) throws Exception {
    // All parameters are fetched in one call, and each value below is read from this map as a
    // String, so a key absent from the map reads as null.
    HashMap ciMap =
        WaiterFactory.getWaiter(SysParameterHome.class).
        getKeysMap(new String[] {
                   "FUTURES_SALES_PRICE_ENABLED",
                   "COMMISSION_SALES_PRICE_ENABLED",
                   "LIST_PRICE_ENABLED",
                   "DEFAULT_SALES_DISCOUNT_RATE",
                   "STANDARD_SALES_PRICE_ENABLED",
                   "GLOBAL_STANDARD_SALES_PRICE",
                   "STANDARD_PURCHASE_PRICE_ENABLED",
                   "GLOBAL_STANDARD_PURCHASE_PRICE",
                   "PSA_DR_PSC_TYPE_ENABLED",
                   "PSA_DR_PROD_CAT_ENABLED",
                   "PSA_DR_PROD_CAT_DEFINITION",
                   "PSA_DR_PRICE_SCOPE_ENABLED",
                   "PSA_TR_PSC_TYPE_ENABLED",
                   "PSA_TR_PROD_CAT_ENABLED",
                   "PSA_TR_PROD_CAT_DEFINITION",
                   "DEFAULT_TAX_RATE",
                   "PRICE_QUERY_PROPERTY_FIELDS",
                   "PS_PRICE_ROUND_RULE"});
    // A requested type of FT or CM falls back to SP when its enabling parameter is off, so XPL
    // rows are never matched on a disabled FT or CM type; any other type passes through unchanged.
    if (xpType.equals("FT")) {
      if (!BoolStr.getBoolean( (String) ciMap.get("FUTURES_SALES_PRICE_ENABLED"))) {
        xpType = "SP";
      }
    } else if (xpType.equals("CM")) {
      if (!BoolStr.getBoolean( (String) ciMap.get(
          "COMMISSION_SALES_PRICE_ENABLED"))) {
        xpType = "SP";
      }
    }
    boolean listPrcEnabled = BoolStr.getBoolean( (String) ciMap.get(
        "LIST_PRICE_ENABLED"));
    // The parameter default discount starts at 1; an empty parameter keeps it, and a null or
    // unparsable one is swallowed by the catch, which also keeps 1.
    BigDecimal xpDsc = BigDecimal.ONE;
    try {
      String sr = (String) ciMap.get("DEFAULT_SALES_DISCOUNT_RATE");
      if (sr.length() > 0) {
        xpDsc = new BigDecimal(sr);
      }
    }
    catch (Exception ex) {}

    boolean spEnabled = BoolStr.getBoolean( (String) ciMap.get(
        "STANDARD_SALES_PRICE_ENABLED"));
    boolean spGlobal = BoolStr.getBoolean( (String) ciMap.get(
        "GLOBAL_STANDARD_SALES_PRICE"));
    // Purchase prices are considered only for scope U; in every other scope ppEnabled stays false,
    // which drops the B2 join and every B2 branch from the generated SQL.
    boolean ppEnabled = false;
    boolean ppGlobal = false;
    if (prcScp.equals("U")) {
      ppEnabled = BoolStr.getBoolean( (String) ciMap.get(
          "STANDARD_PURCHASE_PRICE_ENABLED"));
      ppGlobal = BoolStr.getBoolean( (String) ciMap.get(
          "GLOBAL_STANDARD_PURCHASE_PRICE"));
    }
    boolean drType = BoolStr.getBoolean( (String) ciMap.get(
        "PSA_DR_PSC_TYPE_ENABLED"));
    boolean drCat = BoolStr.getBoolean( (String) ciMap.get(
        "PSA_DR_PROD_CAT_ENABLED"));
    String drCatDef = (String) ciMap.get("PSA_DR_PROD_CAT_DEFINITION");
    // Category column for the PSA_DR join: PROD_CAT_ID@n compares only the first n characters of
    // the product category, cut at the first '{', so PROD_CAT_ID@3{x} gives $LEFT$(A.PROD_CAT_ID,
    // 3); any other non-empty value is taken as a PROD_CLS column name.
    String drCatFld = "A.PROD_CAT_ID";
    if (drCatDef != null && drCatDef.length() > 0) {
      if (drCatDef.startsWith("PROD_CAT_ID@")) {
        int i = drCatDef.indexOf('{');
        if (i < 0) {
          i = drCatDef.length();
        }
        String idLen = drCatDef.substring("PROD_CAT_ID@".length(), i);
        drCatFld = "$LEFT$(A.PROD_CAT_ID, " + idLen + ")";
      } else {
        drCatFld = "A." + drCatDef;
      }
    }
    boolean drPrc = BoolStr.getBoolean( (String) ciMap.get(
        "PSA_DR_PRICE_SCOPE_ENABLED"));
    boolean trType = BoolStr.getBoolean( (String) ciMap.get(
        "PSA_TR_PSC_TYPE_ENABLED"));
    boolean trCat = BoolStr.getBoolean( (String) ciMap.get(
        "PSA_TR_PROD_CAT_ENABLED"));
    String trCatDef = (String) ciMap.get("PSA_TR_PROD_CAT_DEFINITION");
    // Same parsing as the discount category above, here producing the column matched against
    // PSA_TR.
    String trCatFld = "A.PROD_CAT_ID";
    if (trCatDef != null && trCatDef.length() > 0) {
      if (trCatDef.startsWith("PROD_CAT_ID@")) {
        int i = trCatDef.indexOf('{');
        if (i < 0) {
          i = trCatDef.length();
        }
        String idLen = trCatDef.substring("PROD_CAT_ID@".length(), i);
        trCatFld = "$LEFT$(A.PROD_CAT_ID, " + idLen + ")";
      } else {
        trCatFld = "A." + trCatDef;
      }
    }
    // A missing or unparsable default tax rate becomes zero; the value is written as a literal at
    // the end of the TAX_RATE fallback chain.
    BigDecimal defTaxRate = null;
    try {
      defTaxRate = new BigDecimal( (String) ciMap.get("DEFAULT_TAX_RATE"));
    }
    catch (Exception e) {
      defTaxRate = BigDecimal.ZERO;
    }
    // With filter D the PSC type takes no part in the rate lookups, so PSA_DR and PSA_TR rows are
    // matched with '*' in place of pscType, or their joins are dropped when category matching is
    // off as well.
    if (xpFtr.equals("D")) {
      drType = false;
      trType = false;
    }
    // values embedded in SQL literals get their quotes doubled
    xpType = xpType.replace("'", "''");
    // get passes a null pscType only together with filter D, which has just cleared both type
    // flags, so the null never reaches the SQL text from that path.
    if (pscType != null) {
      pscType = pscType.replace("'", "''");
    }

    // pf collects extra PROD_CLS columns for the named query. PRICE_QUERY_PROPERTY_FIELDS is a
    // ';'-separated list of key=value pairs whose PROD_CLS entry lists columns joined by '+', so
    // PROD_CLS=COLOR+SIZE gives ', A.COLOR, A.SIZE'; if several PROD_CLS entries exist, the last
    // one wins.
    String pf = "";
    if (showName) {
      String[] l = ( (String) ciMap.get("PRICE_QUERY_PROPERTY_FIELDS")).split(
          ";");
      for (String str : l) {
        String[] x = str.split("=");
        if (x.length >= 2) {
          if (x[0].equalsIgnoreCase("PROD_CLS")) {
            pf = x[1];
          }
        }
      }
      if (pf.length() > 0) {
        l = pf.split("\\+");
        pf = "";
        for (String str : l) {
          pf += ", A." + str;
        }
      }
    }

    SysInformationHome sysInfo = WaiterFactory.
        getWaiter(SysInformationHome.class);
    // Expiry is checked against the system date from SysInformationHome, formatted as yyyyMMdd;
    // XPL rows whose EXPD_DATE is on or before that day are ignored.
    Date date = sysInfo.date();
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
    String curDate = fmt.format(date);

    String prcFld =
        "A.PROD_CLS_ID, " +
        ( (!showName) ? "" : ("A.PROD_CLS_CODE, A.PROD_NAME" + pf + ", "));
    String venderFld =
        (unitHierId == null) ? "" :
        ("A.VENDER_ID, " + ( (!showName) ? "" : "A.VENDER_NUM, A.VENDER_NAME, "));
    String vendeeFld =
        !prcScp.equals("U") ? "" :
        ("A.VENDEE_ID, " + ( (!showName) ? "" : "A.VENDEE_NUM, A.VENDEE_NAME, "));
    // dsc_rate is the fallback discount. In scope U it is the PSA_DR rate when that join exists,
    // then the PSA default rate, then the parameter default. Other scopes use only the parameter
    // default as a literal.
    String dsc_rate =
        prcScp.equals("U") ?
        ( (!drType && !drCat) ?
         "$IIF$(E.DFLT_DISC_RATE IS NOT NULL, E.DFLT_DISC_RATE, " + xpDsc +
         ")" :
         "$IIF$(F.DISC_RATE IS NOT NULL, F.DISC_RATE, $IIF$(E.DFLT_DISC_RATE IS NOT NULL, E.DFLT_DISC_RATE, " +
         xpDsc + "))") : (xpDsc + "");
    String tax_rate = prcScp.equals("U") ?
        ( (!trType && !trCat) ? "E.DFLT_TAX_RATE" :
         "$IIF$(G.TAX_RATE IS NOT NULL, G.TAX_RATE, E.DFLT_TAX_RATE)") : "NULL";
    // The price columns share one pattern: the vendee-specific XPL row D (scope U only) wins over
    // the general XPL row C, which wins over the defaults. Outside scope U a bare '(' stands in
    // for D's $IIF$ opening, so the fixed closing parentheses still balance.
    String prc_ctlr =
        (prcScp.equals("U") ?
         "$IIF$(D.UNIT_PRICE IS NOT NULL, D.PRC_CTLR, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.PRC_CTLR, '" +
        "R" +
        "'))";
    String prc_plcy =
        (prcScp.equals("U") ?
         "$IIF$(D.UNIT_PRICE IS NOT NULL, D.PRC_PLCY, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.PRC_PLCY, '" +
        "D" + "'))";
    // UNIT_PRICE falls through D, then C, then the standard sales price B1 (limited to PSA_CTLR R
    // in scope U), then the standard purchase price B2 for PSA_CTLR E, and finally the list price
    // or NULL. Each disabled source contributes '(' instead of its $IIF$, so the four closing
    // parentheses stay matched.
    String unitPrice =
        (prcScp.equals("U") ?
         "$IIF$(D.UNIT_PRICE IS NOT NULL, D.UNIT_PRICE, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.UNIT_PRICE, " +
        (! (spEnabled) ? "(" :
         ("$IIF$(" + (prcScp.equals("U") ? "A.PSA_CTLR = 'R' AND " : "") +
          "B1.WS_UNIT_PRICE IS NOT NULL, B1.WS_UNIT_PRICE, ")) +
        (! (ppEnabled) ? "(" :
         "$IIF$(A.PSA_CTLR = 'E' AND B2.PU_UNIT_PRICE IS NOT NULL, B2.PU_UNIT_PRICE, ") +
        (! (listPrcEnabled) ? "NULL" :
         ("$IIF$(A.LST_PRICE IS NOT NULL, A.LST_PRICE, A.LST_PRICE)")) +
        "))))";
    // A matched XPL row with policy D supplies its own discount rate. With any other policy, or
    // when no XPL row matches, dsc_rate is reported.
    String discRate =
        (prcScp.equals("U") ?
         "$IIF$(D.UNIT_PRICE IS NOT NULL, $IIF$(D.PRC_PLCY = '" +
         "D" + "', D.DISC_RATE, " + dsc_rate + "), " :
         "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, $IIF$(C.PRC_PLCY = '" +
        "D" +
        "', C.DISC_RATE, " + dsc_rate + "), " +
        dsc_rate + "))";
    // TAX_RATE prefers D, then C, then the PSA_TR or PSA default tax rate, then the B1 and B2
    // standard rates, and ends with the default tax rate literal. Outside scope U tax_rate is the
    // literal NULL, so that test never passes and the chain moves on to B1.
    String taxRate =
        (prcScp.equals("U") ?
         "$IIF$(D.TAX_RATE IS NOT NULL, D.TAX_RATE, " : "(") +
        "$IIF$(C.TAX_RATE IS NOT NULL, C.TAX_RATE, " + "$IIF$(" + tax_rate +
        " IS NOT NULL, " + tax_rate + ", " +
        (! (spEnabled) ? "(" :
         ("$IIF$(" + (prcScp.equals("U") ? "A.PSA_CTLR = 'R' AND " : "") +
          "B1.WS_TAX_RATE IS NOT NULL, B1.WS_TAX_RATE, ")) +
        (! (ppEnabled) ? "(" :
         "$IIF$(A.PSA_CTLR = 'E' AND B2.PU_TAX_RATE IS NOT NULL, B2.PU_TAX_RATE, ") +
        defTaxRate + ")))))";
    // FNL_PRICE takes an XPL row's stored final price under policy D and otherwise multiplies that
    // row's unit price by dsc_rate. Without an XPL row, the standard or list price is multiplied
    // by dsc_rate, so a list price of 20 with a default rate of 0.9 gives 18.
    String fnlPrice =
          (prcScp.equals("U") ?
           "$IIF$(D.UNIT_PRICE IS NOT NULL, $IIF$(D.PRC_PLCY = 'D', D.FNL_PRICE, D.UNIT_PRICE * " +
           dsc_rate + "), " : "(") +
          "$IIF$(C.UNIT_PRICE IS NOT NULL, $IIF$(C.PRC_PLCY = '" +
          "D" +
          "', C.FNL_PRICE, C.UNIT_PRICE * " + dsc_rate + "), (" +
          (! (spEnabled) ? "(" :
           ("$IIF$(" + (prcScp.equals("U") ? "A.PSA_CTLR = 'R' AND " : "") +
            "B1.WS_UNIT_PRICE IS NOT NULL, B1.WS_UNIT_PRICE, ")) +
          (! (ppEnabled) ? "(" :
           "$IIF$(A.PSA_CTLR = 'E' AND B2.PU_UNIT_PRICE IS NOT NULL, B2.PU_UNIT_PRICE, ") +
          (! (listPrcEnabled) ? "NULL" :
           "$IIF$(A.LST_PRICE IS NOT NULL, A.LST_PRICE, A.LST_PRICE)") +
          "))) * " + dsc_rate +
          "))";
      // A rounding rule wraps the final price expression in place, so fnlPrice appears more than
      // once in the SQL. getScale gives decimal places and Math.pow turns it into a double factor;
      // scale 2, for example, writes 100.0.
      String prcRule = (String) ciMap.get("PS_PRICE_ROUND_RULE");
      if (prcRule.length() > 0) {
        RoundUnit prcRuleObj = new RoundUnit(prcRule);
        // Mode 4 rounds the magnitude up unless the fraction beyond the scale is under 0.1, then
        // restores the sign. At scale 2, 12.341 gives floor(1234.1 + 0.9) / 100 = 12.35, while
        // 12.3405 gives floor(1234.95) / 100 = 12.34.
        if (prcRuleObj.getMode() == 4) {
          if (prcRuleObj.getScale() != 0) {
            fnlPrice = "$IIF$(" + fnlPrice + " < 0, -1, 1) * $FLOOR$($ABS$(" +
                fnlPrice + " * " + Math.pow(10, prcRuleObj.getScale()) +
                ") + 0.9) / " + Math.pow(10, prcRuleObj.getScale());
          } else {
            fnlPrice = "$IIF$(" + fnlPrice + " < 0, -1, 1) * $FLOOR$($ABS$(" +
                fnlPrice +
                ") + 0.9)";
          }
        } else if (prcRuleObj.getMode() == 5) {
          // Mode 5 floors the signed value, so negative prices move away from zero: -12.341 at
          // scale 2 gives floor(-1234.1) / 100 = -12.35.
          if (prcRuleObj.getScale() != 0) {
            fnlPrice = "$FLOOR$(" + fnlPrice + " * " +
                Math.pow(10, prcRuleObj.getScale()) +
                ") / " + Math.pow(10, prcRuleObj.getScale());
          } else {
            fnlPrice = "$FLOOR$(" + fnlPrice + ")";
          }
        } else {
          // Other modes shift the rounding point by the breakpoint: offset = (breakpoint - 5) /
          // 10^(scale + 1). Breakpoint 7 at scale 2 subtracts 0.002, so 12.346 becomes 12.344 and
          // rounds to 12.34 instead of 12.35. Breakpoint 5 gives offset 0, which is plain rounding
          // of the magnitude.
          double offset = (prcRuleObj.getBreakpoint() - 5) /
              Math.pow(10, prcRuleObj.getScale() + 1);
          fnlPrice = "$IIF$(" + fnlPrice + " < 0, -1, 1) * $ROUND$($ABS$(" +
              fnlPrice + ") - " + offset + "," + prcRuleObj.getScale() + ")";
        }
      }
    // Without an XPL row the special-offer flag is F and the expiry date is NULL; get turns
    // SPEC_OFR into a boolean through BoolStr.
    String spec_ofr =
        (prcScp.equals("U") ?
         "$IIF$(D.UNIT_PRICE IS NOT NULL, D.SPEC_OFR, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.SPEC_OFR, '" +
        "F" + "'))";
    String expd_date =
        (prcScp.equals("U") ?
         "$IIF$(D.UNIT_PRICE IS NOT NULL, D.EXPD_DATE, " : "(") +
        "$IIF$(C.UNIT_PRICE IS NOT NULL, C.EXPD_DATE, NULL))";
    // Inner select A joins PROD_CLS with B, which is the vender hierarchy, the vendee list, or
    // both joined on VENDER_ID, depending on unitHierId and scope; with neither, venderId is
    // inlined as VENDER_ID. The hierarchy pairs each root with itself and with units whose
    // HIERARCHY starts with the root's HIERARCHY plus its id and '|', keeping the root and units
    // classified VE. In scope U, XPL row C uses the PRL vender with a GLOBAL_ID vendee when
    // PSA_CTLR is R, and a GLOBAL_ID vender with the PRL vendee otherwise; row D uses both PRL
    // ids.
    String sql = "SELECT " + prcFld +
        vendeeFld +
        venderFld +
        prc_ctlr + " AS PRC_CTLR, " +
        prc_plcy + " AS PRC_PLCY, " +
        unitPrice + " AS UNIT_PRICE, " +
        discRate + " AS DISC_RATE, " +
        taxRate + " AS TAX_RATE, " +
        fnlPrice + " AS FNL_PRICE, " +
        spec_ofr + " AS SPEC_OFR, " +
        expd_date + " AS EXPD_DATE " +
        "FROM (((((" +
        (! (spEnabled) ? "" : "(") +
        (! (ppEnabled) ? "" : "(") +
        "(SELECT A.PROD_CLS_ID, A.BRAND_ID, " +
        drCatFld + " AS DR_PROD_CAT_FLD, " +
        trCatFld + " AS TR_PROD_CAT_FLD, " +
        "A.LST_PRICE, A.CTRL_UNIT_ID" +
        ( (!showName) ? "" : (", A.PROD_CLS_CODE, A.PROD_NAME" + pf)) +
        ( (unitHierId == null) ? "" :
         (", B.ROOT_ID, B.UNIT_HIER_ID, B.HIERARCHY, B.VENDER_ID" +
          ( (!showName) ? "" : ", B.VENDER_NUM, B.VENDER_NAME"))) +
        (! (prcScp.equals("U")) ? "" :
         ( ( (unitHierId == null) ? ", B.VENDER_ID" : "") +
          ", B.VENDEE_ID, B.PSA_CTLR, B.PRL_VENDEE_ID, B.PRL_VENDER_ID" +
          ( (!showName) ? "" : ", B.VENDEE_NUM, B.VENDEE_NAME"))) +
        ( (unitHierId != null || prcScp.equals("U")) ? " " :
         (", " + venderId + " AS VENDER_ID ")) +
        " FROM PROD_CLS A" +
        ( (unitHierId == null && !prcScp.equals("U")) ? "" :
         (", (" +
          ( (unitHierId == null || !prcScp.equals("U")) ? "" :
           ("SELECT A.ROOT_ID, A.UNIT_HIER_ID, A.HIERARCHY, A.VENDER_ID, " +
            ( (!showName) ? "" : "A.VENDER_NUM, A.VENDER_NAME, ") +
            "B.VENDEE_ID, B.PSA_CTLR, B.PRL_VENDER_ID, PRL_VENDEE_ID" +
            ( (!showName) ? " " : ", B.VENDEE_NUM, B.VENDEE_NAME ") +
            "FROM (")) +
          ( (unitHierId == null) ? "" : "SELECT A.UNIT_ID AS ROOT_ID, B.UNIT_HIER_ID, C.HIERARCHY, C.UNIT_ID AS VENDER_ID" +
           ( (!showName) ? " " :
            ", $IIF$(B.UNIT_ID = C.UNIT_ID, '*', E.UNIT_NUM) AS VENDER_NUM, F.UNIT_NAME AS VENDER_NAME ") +
           "FROM (((((" +
           "SYS_UNIT A INNER JOIN SYS_UNIT_HIER_DTL B " +
           "ON (A.UNIT_ID = B.UNIT_ID)) " +
           "INNER JOIN SYS_UNIT_HIER_DTL C " +
           "ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND " +
           "(B.UNIT_ID = C.UNIT_ID OR C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '" +
           '|' + "%'))) " +
           "LEFT OUTER JOIN SYS_UNIT_CLSF D " +
           "ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.UNIT_ID AND D.UNIT_TYPE = '" +
           "VE" + "')) " +
           (!showName ? "))" :
            "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (C.OWNER_ID = E.OWNER_ID AND C.UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (C.UNIT_ID = F.UNIT_ID))") +
           " WHERE (C.UNIT_ID = A.UNIT_ID OR D.UNIT_ID IS NOT NULL)") +
          ( (unitHierId == null || !prcScp.equals("U")) ? "" : ") A INNER JOIN (") +
          ( (! (prcScp.equals("U"))) ? "" :
           ("SELECT A.OWNER_ID AS VENDER_ID, A.VENDEE_ID, A.PSA_CTLR, " +
            "$IIF$(A.PSA_CTLR = 'E' AND B.PU_PRL_REF_ID IS NOT NULL, B.PU_PRL_REF_ID, A.OWNER_ID) AS PRL_VENDER_ID, " +
            "$IIF$(A.PSA_CTLR = 'R' AND B.SL_PRL_REF_ID IS NOT NULL, B.SL_PRL_REF_ID, A.VENDEE_ID) AS PRL_VENDEE_ID" +
            ( (! (showName)) ? " " :
             ", C.UNIT_NUM AS VENDEE_NUM, D.UNIT_NAME AS VENDEE_NAME ") +
            "FROM (((VENDEE A LEFT OUTER JOIN PSA B " +
            "ON (A.OWNER_ID = B.VENDER_ID AND A.VENDEE_ID = B.VENDEE_ID AND " +
            "A.PSA_CTLR = B.PSA_CTLR AND A.VDE_STATUS <> '" + "D" + "'))" +
            (! (showName) ?
             "))" :
             " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDEE_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.VENDEE_ID = D.UNIT_ID)) "))) +
          ( (unitHierId == null || !prcScp.equals("U")) ? "" :
           ") B ON (A.VENDER_ID = B.VENDER_ID)")) + ") B") + ") A " +
        (! (spEnabled) ? "" :
         ("LEFT OUTER JOIN UNIT_PROD_CLS B1 ON (A." +
          (spGlobal ? "CTRL_UNIT_ID" : "VENDER_ID") +
          " = B1.UNIT_ID AND A.PROD_CLS_ID = B1.PROD_CLS_ID)) ")) +
        (! (ppEnabled) ? "" :
         ( ("LEFT OUTER JOIN UNIT_PROD_CLS B2 ON (A." +
            (ppGlobal ? "CTRL_UNIT_ID" : "VENDEE_ID") +
            " = B2.UNIT_ID AND A.PROD_CLS_ID = B2.PROD_CLS_ID)) "))) +
        "LEFT OUTER JOIN XPL C ON (" +
        ( (prcScp.equals("U")) ?
         ( ("C.VENDER_ID = $IIF$(A.PSA_CTLR = 'R', A.PRL_VENDER_ID, " +
            Global.GLOBAL_ID + ") AND ") +
           ("C.VENDEE_ID = $IIF$(A.PSA_CTLR = '" + "R" +
            "', " + Global.GLOBAL_ID + ", A.PRL_VENDEE_ID)")) :
         "A.VENDER_ID = C.VENDER_ID AND C.VENDEE_ID = " + Global.GLOBAL_ID) +
        " AND " +
        "C.XP_TYPE = '" + xpType + "' AND C.PRC_CTLR = " +
        ( (! (prcScp.equals("U"))) ?
         "'R'" : "A.PSA_CTLR") +
        " AND A.PROD_CLS_ID = C.PROD_CLS_ID AND " +
        "(C.EXPD_DATE IS NULL OR C.EXPD_DATE > $STRTODATE$('" + curDate + "'))))" +
        ( (!prcScp.equals("U")) ? "))))" :
         (" LEFT OUTER JOIN XPL D ON (A.PRL_VENDER_ID = D.VENDER_ID AND A.PRL_VENDEE_ID = D.VENDEE_ID AND D.XP_TYPE = '" +
          xpType + "' AND A.PSA_CTLR = D.PRC_CTLR AND A.PROD_CLS_ID = D.PROD_CLS_ID AND " +
          "(D.EXPD_DATE IS NULL OR D.EXPD_DATE > $STRTODATE$('" + curDate + "')))) " +
          "LEFT OUTER JOIN PSA E " +
          "ON (A.PRL_VENDER_ID = E.VENDER_ID AND A.PRL_VENDEE_ID = E.VENDEE_ID AND " +
          "A.PSA_CTLR = E.PSA_CTLR))" +
          ( (!drType && !drCat) ? ")" :
           (" LEFT OUTER JOIN PSA_DR F ON (A.PRL_VENDER_ID = F.VENDER_ID AND A.PRL_VENDEE_ID = F.VENDEE_ID AND " +
            "A.PSA_CTLR = F.PSA_CTLR AND F.PSC_TYPE = '" +
            (drType ? pscType : "*") + "' AND " +
            (drCat ? "A.DR_PROD_CAT_FLD" : "'*'") +
            " = F.PROD_CAT_ID AND " +
            (drPrc ? "A.LST_PRICE >= F.MIN_PRICE AND A.LST_PRICE <= F.MAX_PRICE" :
             "F.MAX_PRICE = 0 AND F.MIN_PRICE = 0") +
            "))")) +
          ( (!trType && !trCat) ? ")" :
           (" LEFT OUTER JOIN PSA_TR G ON (A.PRL_VENDER_ID = G.VENDER_ID AND A.PRL_VENDEE_ID = G.VENDEE_ID AND A.PSA_CTLR = G.PSA_CTLR AND G.PSC_TYPE = '" +
            (trType ? pscType : "*") + "' AND " +
            (trCat ? "A.TR_PROD_CAT_FLD" : "'*'") +
            " = G.PROD_CAT_ID" +
            "))"))));
    // fieldMap is cleared and refilled with each output alias and the SQL expression it stands
    // for, the computed aliases holding their full $IIF$ chains; list hands this map to
    // ProvideHelper.composeSql.
    if (fieldMap != null) {
      fieldMap.clear();
      fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
      fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
      fieldMap.put("PROD_NAME", "A.PROD_NAME");
      fieldMap.put("VENDEE_ID", "A.VENDEE_ID");
      fieldMap.put("VENDEE_NUM", "A.VENDEE_NUM");
      fieldMap.put("VENDEE_NAME", "A.VENDEE_NAME");
      fieldMap.put("VENDER_ID", "A.VENDER_ID");
      fieldMap.put("VENDER_NUM", "A.VENDER_NUM");
      fieldMap.put("VENDER_NAME", "A.VENDER_NAME");
      fieldMap.put("PRC_CTLR", prc_ctlr);
      fieldMap.put("PRC_PLCY", prc_plcy);
      fieldMap.put("UNIT_PRICE", unitPrice);
      fieldMap.put("DISC_RATE", discRate);
      fieldMap.put("TAX_RATE", taxRate);
      fieldMap.put("FNL_PRICE", fnlPrice);
      fieldMap.put("SPEC_OFR", spec_ofr);
      fieldMap.put("EXPD_DATE", expd_date);
      if (pf.length() > 0) {
        String[] l = pf.split("\\+");
        String s = "";
        for (String str : l) {
          fieldMap.put(str, "A." + str);
        }
      }
    }
    // The where clause binds :VENDER_ID, which is matched against the hierarchy root when a
    // hierarchy is given, together with :UNIT_HIER_ID. Rows are kept only when at least one
    // enabled price source yields a unit price.
    String where = ( (unitHierId == null) ?
                    "A.VENDER_ID = :VENDER_ID" :
                    ("A.ROOT_ID = :VENDER_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID")) +
        " AND " +
        "(" +
        ( (! (spEnabled)) ? "" :
         ("(" + (prcScp.equals("U") ? "A.PSA_CTLR = 'R' AND " : "") +
          "B1.WS_UNIT_PRICE IS NOT NULL) OR ")) +
        ( (! (ppEnabled)) ? "" :
         ( ("(A.PSA_CTLR = 'E' AND B2.PU_UNIT_PRICE IS NOT NULL) OR "))) +
        ( (! (listPrcEnabled)) ? "" : ("(A.LST_PRICE IS NOT NULL) OR ")) +
        "C.UNIT_PRICE IS NOT NULL" +
        (prcScp.equals("U") ? " OR D.UNIT_PRICE IS NOT NULL" : "") +
        ")";
    // Without a hierarchy the order list begins with ', ', and the leading comma is cut off below;
    // scope D with names, for example, gives ' A.PROD_CLS_CODE'.
    String order = ( (unitHierId == null) ? "" :
                    (showName ? "A.VENDER_NUM" : "A.VENDER_ID")) +
        (! (prcScp.equals("U")) ? "" :
         (", " + (showName ? "A.VENDEE_NUM" : "A.VENDEE_ID"))) + ", " +
        (showName ? "A.PROD_CLS_CODE" : "A.PROD_CLS_ID");
    if (order.charAt(0) == ',') {
      order = order.substring(1);
    }
    // Callers use index 0 as the select with its FROM, index 1 as the where clause without the
    // WHERE keyword, and index 2 as the order-by list.
    String[] a = {
        sql, where, order};
    return a;
  }

  /**
   * Looks up one price. A vendeeId equal to GLOBAL_ID selects scope D and any other vendee selects
   * scope U; a null pscType selects filter D. Returns true and fills priceValueHolder from the
   * first row only; otherwise puts a message naming the product class code into errorHolder and
   * returns false.
   */
  public boolean get(BigDecimal venderId, BigDecimal vendeeId, String xpType, String pscType,
                     BigDecimal prodClsId, VariantHolder<PriceValue> priceValueHolder,
                     VariantHolder<String> errorHolder) {
    try {
      // A null venderId falls back to the session context's OWNER_ID topic.
      if (venderId == null) {
        venderId = (BigDecimal) WaiterFactory.getSession().getContext().
            getTopic("OWNER_ID");
      }
      String[] s = buildQuery(venderId, null, xpType,
                              vendeeId.equals(Global.GLOBAL_ID) ?
                              "D" :
                              "U",
                              (pscType == null) ? "D" :
                              "C", pscType, null, false);
      // The vendee condition and its binding are skipped together for GLOBAL_ID, so every named
      // parameter in the text receives a value.
      String sql = s[0] + " WHERE " + s[1] +
          " AND A.PROD_CLS_ID = :PROD_CLS_ID" +
          ( (vendeeId.compareTo(Global.GLOBAL_ID) == 0) ? "" :
           " AND A.VENDEE_ID = :VENDEE_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(sql);
      stmt.setBigDecimal("VENDER_ID", venderId);
      stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
      if (vendeeId.compareTo(Global.GLOBAL_ID) != 0) {
        stmt.setBigDecimal("VENDEE_ID", vendeeId);
      }
      ResultSet rs = stmt.executeQuery();
      boolean has = rs.next();
      if (has) {
        // An existing PriceValue in the holder is reused and overwritten field by field; prodClsId
        // comes from the argument, not from the row.
        if (priceValueHolder.value == null) {
          priceValueHolder.value = new PriceValue();
        }
        priceValueHolder.value.prodClsId = prodClsId;
        priceValueHolder.value.pricingPolicy = rs.getString(
            "PRC_PLCY");
        priceValueHolder.value.unitPrice = rs.getBigDecimal(
            "UNIT_PRICE");
        priceValueHolder.value.discountRate = rs.getBigDecimal(
            "DISC_RATE");
        priceValueHolder.value.finalPrice = rs.getBigDecimal(
            "FNL_PRICE");
        priceValueHolder.value.specialOffer = BoolStr.getBoolean(
            rs.getString("SPEC_OFR"));
        priceValueHolder.value.taxRate = rs.getBigDecimal(
            "TAX_RATE");
      } else {
        ProductClassHome prodClsHome = WaiterFactory.
            getWaiter(ProductClassHome.
                      class);
        // The message is built from the bundle pattern with the product class code looked up
        // through ProductClassHome.
        errorHolder.value = MessageFormat.format(bundle.getString(
            "MSG_SALES_PRICE_NOT_FOUND"),
                                                 prodClsHome.getCode(prodClsId));
      }
      rs.close();
      stmt.close();
      return has;
    }
    catch (Exception ex) {
      // Any failure, including SQL errors, is formatted into errorHolder and reported as false,
      // the same result as a missing price.
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  /**
   * Lists prices with the session owner as vender. criteria supplies XP_TYPE, PRC_SCP, XP_FTR,
   * PSC_TYPE and UNIT_HIER_ID; recordOptionsObject goes to ProvideHelper.composeSql; rows are
   * loaded into the RecordSet already held by resultRecordSetHolder. Non-admin users are limited
   * to permitted units and brands.
   */
  public boolean list(Object criteriaObject, Object recordOptionsObject,
                      VariantHolder<Object> resultRecordSetHolder,
                      VariantHolder<String> errorHolder) {
    try {
      HashMap criteria = (HashMap) criteriaObject;
      RecordSet rsNew = (RecordSet) resultRecordSetHolder.value;
      BigDecimal venderId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      SysUserPaHome up = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      VariantHolder isAdminHolder = new VariantHolder();
      VariantHolder unitIdsHolder = new VariantHolder();
      // examine fills isAdminHolder and unitIdsHolder for SALES_PRICE_VIEW; on a false result its
      // message is rethrown, so the catch below formats it into errorHolder.
      if (!up.examine(null, "SALES_PRICE_VIEW", isAdminHolder, unitIdsHolder,
                      errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      String xpType = (String) criteria.get("XP_TYPE");
      String prcScp = (String) criteria.get("PRC_SCP");
      String xpFtr = (String) criteria.get("XP_FTR");
      String pscType = (String) criteria.get("PSC_TYPE");
      String unitHierId = (String) criteria.get("UNIT_HIER_ID");
      // An empty UNIT_HIER_ID is treated as absent, which makes buildQuery use the flat vender
      // query instead of the hierarchy.
      if (unitHierId != null && unitHierId.length() == 0) {
        unitHierId = null;
      }
      // The same statement first runs the unit lookup below and is then prepared again through
      // composeSql for the price query.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      StringBuffer privFilter = new StringBuffer();
      if (!( (Boolean) isAdminHolder.value).booleanValue()) {
        BigDecimal[] unitIds = (BigDecimal[]) unitIdsHolder.value;
        // Each permitted unit classified VE in the chosen hierarchy admits rows for itself and its
        // descendants: UNIT_ID 7 with HIERARCHY '1|' adds A.VENDER_ID = 7 OR A.HIERARCHY LIKE
        // '1|7|%'.
        if (unitHierId != null) {
          StringBuffer sb = new StringBuffer();
          sb.append("SELECT A.UNIT_ID, A.HIERARCHY ");
          sb.append("FROM SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_CLSF B ON (A.OWNER_ID = B.OWNER_ID AND A.UNIT_ID = B.UNIT_ID) ");
          sb.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND B.UNIT_TYPE = :UNIT_TYPE AND A.UNIT_ID IN (");
          for (int i = 0; i < unitIds.length; ++i) {
            if (i > 0) {
              sb.append(",");
            }
            sb.append(unitIds[i]);
          }
          sb.append(")");
          stmt.prepare(sb.toString());
          stmt.setString("UNIT_HIER_ID", unitHierId);
          stmt.setString("UNIT_TYPE", "VE");
          RecordSet rs = new RecordSet();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
          for (int i = 0; i < rs.recordCount(); ++i) {
            if (i > 0) {
              privFilter.append(" OR ");
            }
            privFilter.append(
                "A.VENDER_ID = " +
                rs.getRecord(i).getField("UNIT_ID").getNumber() +
                " OR A.HIERARCHY LIKE '" +
                rs.getRecord(i).getField("HIERARCHY").getString() +
                rs.getRecord(i).getField("UNIT_ID").getNumber() +
                '|' + "%'");
          }
        }
        // Scope U also admits vendees among the permitted units, and scope D admits the owner's
        // own rows. All alternatives are ORed together, and the group is attached to the where
        // clause behind ' AND ('.
        if (prcScp.equals("U")) {
          if (privFilter.length() > 0) {
            privFilter.append(" OR ");
          }
          privFilter.append("A.VENDEE_ID IN (");
          for (int i = 0; i < unitIds.length; ++i) {
            if (i > 0) {
              privFilter.append(",");
            }
            privFilter.append(unitIds[i]);
          }
          privFilter.append(")");
        } else if (prcScp.equals("D")) {
          if (privFilter.length() > 0) {
            privFilter.append(" OR ");
          }
          privFilter.append("A.VENDER_ID = " + venderId);
        }
        if (privFilter.length() > 0) {
          privFilter.insert(0, " AND (");
          privFilter.append(")");
        }
      }

      // listValidated writes its own admin flag into isAdminHolder, so the brand test below uses
      // that answer, not the one from examine.
      VariantHolder brandIdsHolder = new VariantHolder();
      UserBrandHome ub = WaiterFactory.getWaiter(
          UserBrandHome.class);
      if (!ub.listValidated(null, isAdminHolder, brandIdsHolder, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      if (!( (Boolean) isAdminHolder.value).booleanValue()) {
        String[] brandIds = (String[]) brandIdsHolder.value;
        // Non-admins see unbranded rows plus the permitted brands, each quoted with its quotes
        // doubled; with no permitted brands only unbranded rows remain.
        if (brandIds.length > 0) {
          privFilter.append(" AND (A.BRAND_ID IS NULL OR A.BRAND_ID IN (");
          for (int i = 0; i < brandIds.length; ++i) {
            if (i > 0) {
              privFilter.append(",");
            }
            privFilter.append("'" + brandIds[i].replace("'", "''") + "'");
          }
          privFilter.append("))");
        } else {
          privFilter.append(" AND (A.BRAND_ID IS NULL)");
        }
      }

      HashMap map = new HashMap();
      // buildQuery fills map with alias expressions; names are shown here, so number and name
      // columns are selected and the order uses them.
      String[] s = buildQuery(venderId, unitHierId, xpType, prcScp, xpFtr,
                              pscType, map, true);
      // The permission and brand filters are appended to the where clause. VENDER_ID is bound only
      // after composeSql has prepared the statement, and UNIT_HIER_ID only when the query refers
      // to it.
      ProvideHelper.composeSql(stmt, s[0],
                               s[1] + privFilter.toString(), "", "", s[2],
                               recordOptionsObject, map);
      stmt.setBigDecimal("VENDER_ID", venderId);
      if (unitHierId != null) {
        stmt.setString("UNIT_HIER_ID", unitHierId);
      }
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsNew);
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }
}
