/*
 * Looks up one product spec, or lists many, by querying product classes joined with the control
 * unit, the operator and stylist, per-unit prices and vendor, and a per-class summary of specs and
 * editions taken from non-deleted PRODUCT rows. get and list only forward to getEr and listEr.
 * Both read the session's OWNER_ID topic as the unit for the price join and for the control-unit
 * filter. Both share the static cachedShield flag, which the first call to find it null loads from
 * the SHIELD_INACTIVE_PRODUCT system parameter and later calls reuse. getEr throws RemoteException
 * on errors, while listEr returns false and puts the error text in message.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.config.homeintf.SpecHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductSpecHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Waiter for product specs.
 */
public class ProductSpecWaiter implements ProductSpecHome {
  /** Resource bundle for the package. */
  private final static ResourceBundle BUNDLE = ResourceBundle.getBundle(ProductSpecWaiter.class.getPackage().getName() + ".Res");

  /** Base SQL. */
  private final static String BASE_SQL =
      "SELECT A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, A1.PROD_CAT_ID, A1.BRAND_ID, A1.GENDER, A1.MODEL, " +
      "A1.SUB_MODEL, A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, A1.UOM, A1.QTY_DIGIT, " +
      "A1.YEAR_VAL, A1.SEASON, A1.SALES_DATE, A1.EXPD_DATE, " +
      "A1.MKT_SORT, A1.MKT_TYPE, A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, A1.PROD_STD, A1.PROD_GRD, " +
      "A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, " +
      "A1.IS_SAMPLE, A1.SAMPLE_NUM, A1.PROD_LINK, " +
      "A1.INPUT_CODE, A1.SHARED, A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, A2.UNIT_NAME AS CTRL_UNIT_NAME, " +
      "A1.SEQ_NUM, A1.DESCRIPTION, A1.SPEC_GRP_ID, A1.MULTI_SPEC, " +
      "$IIF$(A1.MULTI_SPEC = 'T', B1.SPEC_ID, A1.SPEC_ID) AS SPEC_ID, " +
      "$IIF$(B1.EDT_CNT = 1, 'F', A1.MULTI_EDITION) AS MULTI_EDITION, " +
      "$IIF$(B1.EDT_CNT = 1, B1.EDITION, A1.EDITION) AS EDITION, A1.STK_ADOPTED, " +
      "A1.PROD_STATUS, A1.OPR_ID, A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, " +
      "A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE, A4.PU_UNIT_PRICE, A4.VENDER_ID, " +
      "A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME " +
      "FROM ((((((PROD_CLS A1 " +
      "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID))" +
      "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) " +
      "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID AND A1.PROD_CLS_ID = A4.PROD_CLS_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)) " +
      "LEFT OUTER JOIN (SELECT A.PROD_CLS_ID, A.SPEC_ID, MAX(A.EDITION) AS EDITION, COUNT(A.EDITION) AS EDT_CNT " +
      "FROM (SELECT DISTINCT PROD_CLS_ID, SPEC_ID, EDITION FROM PRODUCT WHERE DELETED = 'F') A " +
      "GROUP BY PROD_CLS_ID, SPEC_ID) B1 ON (A1.PROD_CLS_ID = B1.PROD_CLS_ID))";

  /** Filter SQL. */
  private final static String FILTER_SQL =
      "A1.PROD_STATUS <> 'D' AND (A1.SHARED = 'T' OR A1.CTRL_UNIT_ID = :CTRL_UNIT_ID)";

  /** Order by. */
  private final static String ORDER_BY =
      "A1.PROD_CLS_CODE, B1.SPEC_ID";

  /** Cached boolean of shield inactive product. */
  private static Boolean cachedShield = null;

  /**
   * Constructs a new <code>ProductSpecWaiter</code> instance.
   */
  public ProductSpecWaiter() {
  }

  @Override
  public boolean get(Object pk, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    // Passes a null operation and null options, so get and getEr behave the same.
    return getEr(null, null, pk, result, message);
  }

  /**
   * pk must be a two-element Object array holding the product class and then the spec, each given
   * as a BigDecimal id or a String code. Returns true when at least one row matches; on no match
   * it fills message and returns false.
   */
  @Override
  public boolean getEr(String operation, Object options, Object pk,
      VariantHolder<Object> result, VariantHolder<String> message)
          throws RemoteException {
    try {
      // An empty holder gets a new TransientRecordSet so the rows can be loaded into it; a null
      // holder turns the call into an existence check only.
      if (result != null && result.value == null) {
        result.value = new TransientRecordSet();
      }

      RecordSet rs = (result != null) ? (RecordSet)result.value : null;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The same owner unit is bound below to both UNIT_ID (per-unit price join) and CTRL_UNIT_ID
      // (visibility filter).
      BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      Object prodCls = ((Object[])pk)[0];
      Object spec = ((Object[])pk)[1];

      // The static flag is shared with listEr and is only read from the system parameter while it
      // is still null.
      if (cachedShield == null) {
        SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
        cachedShield = BoolStr.getBoolean(sysParameterHome.getValue("SHIELD_INACTIVE_PRODUCT"));
      }

      boolean shield = cachedShield;

      // Base filter excludes status 'D' and keeps shared classes or classes controlled by this
      // unit; with shielding on, only status 'A' remains.
      String sql = BASE_SQL + " WHERE " + FILTER_SQL +
          (shield ? " AND A1.PROD_STATUS = 'A'" : "");

      if (prodCls instanceof BigDecimal) {
        // Numeric ids go into the SQL as literal text, while codes are bound below as named
        // parameters.
        sql += " AND A1.PROD_CLS_ID = " + (BigDecimal)prodCls;
      } else if (prodCls instanceof String) {
        sql += " AND A1.PROD_CLS_CODE = :PROD_CLS_CODE";
      }

      // A class with MULTI_SPEC 'F' matches whatever spec is asked for; only multi-spec classes
      // must match the spec. For example, pk {100, "S1"} adds " AND A1.PROD_CLS_ID = 100 AND
      // (A1.MULTI_SPEC = 'F' OR EXISTS(...SPEC_CODE = :SPEC_CODE...))".
      sql += " AND (A1.MULTI_SPEC = '" + "F" + "' OR ";

      if (spec instanceof BigDecimal) {
        sql += "B1.SPEC_ID = " + (BigDecimal)spec;
      } else if (spec instanceof String) {
        // B1 has one row per class and spec, so a spec code is matched through the SPEC table's
        // id.
        sql += "EXISTS(SELECT 1 FROM SPEC WHERE SPEC_CODE = :SPEC_CODE AND B1.SPEC_ID = SPEC_ID)";
      }

      sql += ")";

      // The named parameters can only be bound after prepare, and only the code parameters that
      // were put into the SQL are set.
      stmt.prepare(sql);
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setBigDecimal("CTRL_UNIT_ID", unitId);
      if (prodCls instanceof String) {
        stmt.setString("PROD_CLS_CODE", (String)prodCls);
      }
      if (spec instanceof String) {
        stmt.setString("SPEC_CODE", (String)spec);
      }

      ResultSet rsql = stmt.executeQuery();
      boolean ok;

      // With a record set, every matching row is loaded and success means at least one record.
      // Without one, only the first row is probed and the cursor is closed.
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsql, rs);
        ok = (rs.recordCount() > 0);
      } else {
        ok = rsql.next();
        rsql.close();
      }

      stmt.close();

      // message must be non-null on this path; ids are turned back into codes so the text shows
      // codes in both cases.
      if (!ok) {
        String prodClsCode = prodCls.toString();
        if (prodCls instanceof BigDecimal) {
          ProductClassHome prodClsHome = WaiterFactory.getWaiter(ProductClassHome.class);
          prodClsCode = prodClsHome.getCode((BigDecimal)prodCls);
        }

        String specCode = spec.toString();
        if (spec instanceof BigDecimal) {
          SpecHome specHome = WaiterFactory.getWaiter(SpecHome.class);
          specCode = specHome.getCode((BigDecimal)spec);
        }

        // The bundle pattern takes the class code as {0} and the spec code as {1}.
        message.value = MessageFormat.format(BUNDLE.getString("MSG_UNKNOWN_PRODUCT_SPEC"), prodClsCode, specCode);
      }

      return ok;
    } catch (Exception e) {
      // Any failure, including a pk that is not an Object array, is rethrown as a RemoteException
      // carrying the formatted text.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  @Override
  public boolean list(Object listArg, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    // Passes a null operation and null options, so list and listEr behave the same.
    return listEr(null, null, listArg, result, message);
  }

  /**
   * listArg carries the caller's conditions and is turned into SQL through the property mapping.
   * Returns true once the rows are loaded and false, with message set, on any exception.
   */
  @Override
  public boolean listEr(String operation, Object options, Object listArg,
      VariantHolder<Object> result, VariantHolder<String> message)
          throws RemoteException {
    try {
      // Maps the property names used in listArg to SQL expressions. SPEC_ID uses the same IIF as
      // the select list, but MULTI_EDITION and EDITION map to the raw A1 columns, not the
      // B1-adjusted output values.
      Map<String, String> propertySQLMapping = new HashMap<String, String>();

      propertySQLMapping.put("PROD_CLS_ID", "A1.PROD_CLS_ID");
      propertySQLMapping.put("PROD_CLS_CODE", "A1.PROD_CLS_CODE");
      propertySQLMapping.put("PROD_NAME", "A1.PROD_NAME");
      propertySQLMapping.put("PROD_CAT_ID", "A1.PROD_CAT_ID");
      propertySQLMapping.put("BRAND_ID", "A1.BRAND_ID");
      propertySQLMapping.put("GENDER", "A1.GENDER");
      propertySQLMapping.put("MODEL", "A1.MODEL");
      propertySQLMapping.put("SUB_MODEL", "A1.SUB_MODEL");
      propertySQLMapping.put("MAIN_STYLE", "A1.MAIN_STYLE");
      propertySQLMapping.put("ASSIS_STYLE", "A1.ASSIS_STYLE");
      propertySQLMapping.put("SUB_STYLE", "A1.SUB_STYLE");
      propertySQLMapping.put("MULTI_EDITION", "A1.MULTI_EDITION");
      propertySQLMapping.put("EDITION", "A1.EDITION");
      propertySQLMapping.put("UOM", "A1.UOM");
      propertySQLMapping.put("QTY_DIGIT", "A1.QTY_DIGIT");
      propertySQLMapping.put("YEAR_VAL", "A1.YEAR_VAL");
      propertySQLMapping.put("SEASON", "A1.SEASON");
      propertySQLMapping.put("SALES_DATE", "A1.SALES_DATE");
      propertySQLMapping.put("EXPD_DATE", "A1.EXPD_DATE");
      propertySQLMapping.put("MKT_SORT", "A1.MKT_SORT");
      propertySQLMapping.put("MKT_TYPE", "A1.MKT_TYPE");
      propertySQLMapping.put("LST_PRICE", "A1.LST_PRICE");
      propertySQLMapping.put("OUT_MTRL", "A1.OUT_MTRL");
      propertySQLMapping.put("IN_MTRL", "A1.IN_MTRL");
      propertySQLMapping.put("PROD_STD", "A1.PROD_STD");
      propertySQLMapping.put("PROD_GRD", "A1.PROD_GRD");
      propertySQLMapping.put("STYLIST_ID", "A1.STYLIST_ID");
      propertySQLMapping.put("STYLIST_CODE", "A6.PRSNL_CODE");
      propertySQLMapping.put("STYLIST_NAME", "A6.FULL_NAME");
      propertySQLMapping.put("IS_SAMPLE", "A1.IS_SAMPLE");
      propertySQLMapping.put("SAMPLE_NUM", "A1.SAMPLE_NUM");
      propertySQLMapping.put("PROD_LINK", "A1.PROD_LINK");
      propertySQLMapping.put("INPUT_CODE", "A1.INPUT_CODE");
      propertySQLMapping.put("SHARED", "A1.SHARED");
      propertySQLMapping.put("CTRL_UNIT_ID", "A1.CTRL_UNIT_ID");
      propertySQLMapping.put("CTRL_UNIT_CODE", "A2.UNIT_CODE");
      propertySQLMapping.put("CTRL_UNIT_NAME", "A2.UNIT_NAME");
      propertySQLMapping.put("SEQ_NUM", "A1.SEQ_NUM");
      propertySQLMapping.put("DESCRIPTION", "A1.DESCRIPTION");
      propertySQLMapping.put("SPEC_ID", "$IIF$(A1.MULTI_SPEC = 'T', B1.SPEC_ID, A1.SPEC_ID)");
      propertySQLMapping.put("MULTI_SPEC", "A1.MULTI_SPEC");
      propertySQLMapping.put("SPEC_GRP_ID", "A1.SPEC_GRP_ID");
      propertySQLMapping.put("STK_ADOPTED", "A1.STK_ADOPTED");
      propertySQLMapping.put("PROD_STATUS", "A1.PROD_STATUS");
      propertySQLMapping.put("OPR_ID", "A1.OPR_ID");
      propertySQLMapping.put("OPR_CODE", "A3.PRSNL_CODE");
      propertySQLMapping.put("OPR_NAME", "A3.FULL_NAME");
      propertySQLMapping.put("UPD_TIME", "A1.UPD_TIME");
      propertySQLMapping.put("SALES_MODE", "A4.SALES_MODE");
      propertySQLMapping.put("RT_UNIT_PRICE", "A4.RT_UNIT_PRICE");
      propertySQLMapping.put("WS_UNIT_PRICE", "A4.WS_UNIT_PRICE");
      propertySQLMapping.put("PU_UNIT_PRICE", "A4.PU_UNIT_PRICE");
      propertySQLMapping.put("VENDER_ID", "A4.VENDER_ID");
      propertySQLMapping.put("VENDER_CODE", "A41.UNIT_CODE");
      propertySQLMapping.put("VENDER_NAME", "A41.UNIT_NAME");

      // Unlike getEr, no record set is created here, so result.value must already hold one.
      RecordSet rs = (RecordSet)result.value;
      BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      StringBuffer brandFilter = new StringBuffer();

      VariantHolder all = new VariantHolder();
      VariantHolder brands = new VariantHolder();

      UserBrandHome userBrandHome = WaiterFactory.getWaiter(UserBrandHome.class);
      // listValidated fills all with a Boolean and brands with a String array; a false return
      // becomes an exception that the catch turns into a false result.
      if (!userBrandHome.listValidated(null, all, brands, message)) {
        throw new Exception(message.value);
      }

      // Restrict to the user's brands unless all brands are allowed
      if (!(Boolean)all.value) {
        String[] sBrands = (String[])brands.value;

        if (sBrands.length > 0) {
          // Rows without a brand always pass. Codes are quoted with their single quotes doubled,
          // so {"A","B'C"} gives " AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN ('A','B''C'))".
          brandFilter.append(" AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN (");

          for (int i = 0; i < sBrands.length; i++) {
            if (i > 0) brandFilter.append(",");
            brandFilter.append("'" + sBrands[i].replace("'", "''") + "'");
          }

          brandFilter.append("))");
        } else {
          // A restricted user with no brands sees only rows that have no brand.
          brandFilter.append(" AND A1.BRAND_ID IS NULL ");
        }
      }

      if (cachedShield == null) {
        SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
        cachedShield = BoolStr.getBoolean(sysParameterHome.getValue("SHIELD_INACTIVE_PRODUCT"));
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The fixed filter, the shield condition and the brand filter go in as a single filter text.
      // composeSql joins them with BASE_SQL, the listArg conditions and ORDER_BY, and leaves stmt
      // ready for the parameters bound next.
      ProvideHelper.composeSql(stmt, BASE_SQL, FILTER_SQL +
          (cachedShield ? " AND A1.PROD_STATUS = 'A'" : "") + brandFilter.toString(),
          "",
          "", ORDER_BY, listArg, propertySQLMapping);

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setBigDecimal("CTRL_UNIT_ID", unitId);

      // The rows are added to the caller's record set, ordered by class code and then spec id.
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();

      return true;
    } catch (Exception e) {
      // The error text goes into message instead of being thrown, unlike getEr.
      ExceptionFormat.format(e, message);
      return false;
    }
  }
}
