/*
 * Lists rows of stock tables for the current session owner: list reads WAREH_AST_PG per warehouse
 * and listLocation reads LOC_AST_PG per warehouse location. Both methods follow the same path.
 * They check a view permission, take OWNER_ID from the session, and map output names to qualified
 * columns. They widen the select list with product-class fields named in a system parameter, then
 * build a filter from the levels bitmask, the permitted unit list and the user's brands. The
 * composed statement fills the RecordSet the caller supplied, and any failure is reported through
 * errorMessage with a false result.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockPendingHome;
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
import java.util.HashMap;

/**
 * Has no fields, so each call builds its own statement and filter from the current session and
 * leaves nothing behind.
 */
public class AssortedStockPendingWaiter implements AssortedStockPendingHome {
  /**
   * levels is a bitmask: 0x1 and 0x2 add the owner's own warehouses, 0x4 adds warehouses with a
   * WAREH_MTR row for the owner, 0x8 adds warehouses whose FSCL_UNIT_ID is the owner, and 0x2 also
   * adds warehouses found through the unit hierarchy.
   */
  public boolean list(int levels, Object productClassParameters,
                      VariantHolder<Object> resultSet,
                      VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      VariantHolder examAll = new VariantHolder();
      VariantHolder unitIdList = new VariantHolder();
      // examine fills examAll with a Boolean and, when that is false, fills unitIdList with a
      // BigDecimal array of permitted units. A failed check is thrown so the catch block reports
      // it.
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).examine(
          null, "WAREHOUSE_AST_PENDING_VIEW", examAll, unitIdList, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      // The caller must place a RecordSet in resultSet.value beforehand, because this method fills
      // that object rather than creating one. Any other value makes the cast fail, and the method
      // returns false.
      RecordSet rs = (RecordSet) resultSet.value;
      BigDecimal curOwnerId = (BigDecimal) WaiterFactory.getSession().
          getContext().getTopic("OWNER_ID");
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Maps logical field names to aliased columns, for use by the extender and by composeSql
      // when it applies productClassParameters.
      HashMap<String, String> map = new HashMap<String, String> ();
      map.put("WAREH_NUM", "C.UNIT_NUM");
      map.put("WAREH_NAME", "B.UNIT_NAME");
      map.put("UNIT_CODE", "D.UNIT_CODE");
      map.put("UNIT_NAME", "D.UNIT_NAME");
      map.put("VENDEE_CODE", "VE.UNIT_CODE");

      // 记录系统表达字段含义的交集部分
      map.put("COLOR_ID", "A.COLOR_ID");
      map.put("EDITION", "A.EDITION");
      map.put("EGN_STR", "A.EGN_STR");
      map.put("WAREH_ID", "A.WAREH_ID");
      map.put("WAREH_NAME", "B.UNIT_NAME");
      map.put("PROD_CLS_ID", "A.PROD_CLS_ID");
      map.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
      map.put("PROD_NAME", "F.PROD_NAME");
      map.put("SPEC_GRP_ID", "F.SPEC_GRP_ID");
      map.put("BRAND_ID", "F.BRAND_ID");
      map.put("SAT_ID", "A.SAT_ID");
      map.put("SAT_NUM", "E.SAT_NUM");
      map.put("STK_TYPE", "A.STK_TYPE");
      map.put("QTY", "A.QTY");

      // The parameter holds name=value pairs separated by semicolons. Only the value of a PROD_CLS
      // pair is kept, and the last one wins. For example "X=1;PROD_CLS=a;PROD_CLS=b" yields "b".
      // With no such pair the setting stays empty.
      String productClassProperties = WaiterFactory.getWaiter(SysParameterHome.class).getValue("STOCK_QUERY_PROPERTY_FIELDS");
      String[] fieldPairs = productClassProperties.split(";");
      String productClassPropSetting = "";
      String fields = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.SPEC_GRP_ID, F.BRAND_ID, F.YEAR_VAL, F.SEASON,"+
                    " A.COLOR_ID, A.EDITION, A.SAT_ID, E.SAT_NUM, A.EGN_STR";
      for (String fieldPair : fieldPairs) {
        String[] fieldPairArr = fieldPair.split("=");
        if (fieldPairArr.length >= 2 && fieldPairArr[0].equalsIgnoreCase(
            "PROD_CLS"))
        {
          productClassPropSetting = fieldPairArr[1];
        }
      }

      // When the extender returns an empty string, no comma is added, so the fixed WAREH_NUM
      // column follows the other columns directly.
      String extField = DocProductClassSQLExtender.extend(productClassPropSetting, fields, "F", map);
      // E is an outer join, so rows with no SAT row are kept with a null SAT_NUM.
      String sql = "SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, " + extField +
                   (extField.length() == 0 ? "" : ",") + "C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME,A.STK_TYPE, A.QTY "
          + " FROM (((((((WAREH_AST_PG A "
          + "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
          + "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) "
          + "LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) "
          + "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID))";
      StringBuffer filters = new StringBuffer();
      // The filter starts with an always-false term so every optional condition can be appended
      // with OR. If levels sets none of bits 0x1, 0x2 (with examAll false), 0x4 or 0x8, this group
      // matches nothing. The full shape is (((false OR ...) AND permitted warehouses) OR
      // hierarchy) followed by the brand condition.
      filters.append("(((1 = 2");
      // && binds tighter than ||. The owner term is therefore added when bit 0x1 is set, or when
      // bit 0x2 is set and examAll is false. For example levels = 2 with examAll true skips it,
      // leaving only the hierarchy test.
      if ( (levels & 0x1) != 0 || (levels & 0x2) != 0 && !((Boolean)examAll.value)) {
        filters.append(" OR (Z.OWNER_ID = " + curOwnerId + ")");
      }
      if ( (levels & 0x4) != 0) {
        filters.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " +
                       curOwnerId + ")");
      }
      if ( (levels & 0x8) != 0) {
        filters.append(" OR (Z.FSCL_UNIT_ID = " + curOwnerId + ")");
      }
      filters.append(")");

      // Without full access, the OR group above is narrowed to warehouses in the permitted unit
      // list. Values are written straight into the SQL text.
      if (! (Boolean) examAll.value) {
        BigDecimal[] unitIds = (BigDecimal[]) unitIdList.value;
        filters.append(" AND (A.WAREH_ID IN (");
        for (int i = 0; i < unitIds.length; i++) {
          if (i > 0) {
            filters.append(",");
          }
          filters.append(unitIds[i]);
        }
        filters.append("))");
      }
      filters.append(")");

      // This EXISTS is ORed outside the permitted-warehouse restriction, so hierarchy matches are
      // not limited by that IN list. Z1 is the warehouse's own hierarchy row, and Z2 is a row in
      // the same hierarchy. The LIKE pattern is Z2's HIERARCHY followed by Z2's unit id, a bar and
      // a wildcard, so the warehouse must sit below Z2.
      if ( (levels & 0x2) != 0) {
        filters.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 " +
                       "WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
        // Without full access, Z2 must be a permitted unit that is either the owner itself or has
        // the owner's id between bars in its HIERARCHY. With full access, Z2 is just the owner.
        if (! (Boolean) examAll.value) {
          BigDecimal[] unitIds = (BigDecimal[]) unitIdList.value;
          filters.append("Z2.UNIT_ID IN (");
          for (int i = 0; i < unitIds.length; i++) {
            if (i > 0) {
              filters.append(",");
            }
            filters.append(unitIds[i]);
          }
          filters.append(") AND ($POS$(Z2.HIERARCHY, '|" + curOwnerId + "|" +
                         "') > 0 OR Z2.UNIT_ID = " + curOwnerId + ")");
        }
        else {
          filters.append("Z2.UNIT_ID = " + curOwnerId);
        }
        filters.append(
            " AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
      }
      filters.append(")");

      // Brand
      VariantHolder userBrandHolder = new VariantHolder();
      // listValidated writes into the same examAll holder, so from here on examAll reflects the
      // brand result, not the permission check. The filters built above had already used the
      // permission value.
      if (!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(
          null, examAll, userBrandHolder, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      if (!((Boolean)examAll.value)) {
        String[] brandIds = (String[]) userBrandHolder.value;
        // filters is never empty at this point, so the AND is always added. Rows with a null brand
        // always pass. Single quotes in brand ids are doubled so each id stays one literal. An
        // empty brand list leaves only null-brand rows.
        if (filters.length() > 0)
          filters.append(" AND ");
        if (brandIds.length > 0) {
          filters.append("(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
          for (int i=0;i<brandIds.length;i++) {
            if (i > 0)
              filters.append(",");
            filters.append("'"+brandIds[i].replace("'", "''")+"'");
          }
          filters.append("))");
        }
        else {
          filters.append("(F.BRAND_ID IS NULL)");
        }
      }

      // Hands over the base select, the built filter, two empty parts and the column list
      // D.UNIT_CODE through A.EGN_STR, with the caller's productClassParameters resolved through
      // map.
      ProvideHelper.composeSql(ns, sql, filters.toString(),
                               "",
                               "",
                               "D.UNIT_CODE, C.UNIT_NUM, F.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR",
                               productClassParameters, map);
      // Query rows are copied into the caller's RecordSet before the statement is closed.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    } catch (Exception e) {
      // Every exception, including a failed permission or brand check, ends here as a formatted
      // message and a false result.
      ExceptionFormat.format(e, errorMessage);
      return false;
    }
  }

  /**
   * Takes the same steps as list, with these differences. It uses permission code
   * LOCATION_AST_PG_VIEW's counterpart LOCATION_AST_PENDING_VIEW. It reads LOC_AST_PG joined to
   * WAREH_LOC, adds location columns and UNIT_QTY, and joins D as an inner join. It also adds
   * G.LOC_NUM to the column list given to composeSql.
   */
  public boolean listLocation(int levels, Object productClassParameters,
                              VariantHolder<Object> resultSet,
                              VariantHolder<String> errorMessage) throws RemoteException {

    try {
      VariantHolder examAll = new VariantHolder();
      VariantHolder unitIdList = new VariantHolder();
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).examine(
          null, "LOCATION_AST_PENDING_VIEW", examAll, unitIdList, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      RecordSet rs = (RecordSet) resultSet.value;
      BigDecimal curOwnerId = (BigDecimal) WaiterFactory.getSession().
          getContext().getTopic("OWNER_ID");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Adds LOC_ID, LOC_NUM, LOC_NAME and UNIT_QTY to the mapping used in list, so
      // productClassParameters can refer to location fields.
      HashMap<String, String> map = new HashMap<String, String> ();
      map.put("WAREH_NUM", "C.UNIT_NUM");
      map.put("WAREH_NAME", "B.UNIT_NAME");
      map.put("UNIT_CODE", "D.UNIT_CODE");
      map.put("UNIT_NAME", "D.UNIT_NAME");

      // 记录系统表达字段含义的交集部分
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
      map.put("SAT_ID", "A.SAT_ID");
      map.put("SAT_NUM", "E.SAT_NUM");
      map.put("LOC_ID", "A.LOC_ID");
      map.put("LOC_NUM", "G.LOC_NUM");
      map.put("LOC_NAME", "G.LOC_NAME");
      map.put("UNIT_QTY", "A.UNIT_QTY");
      map.put("STK_TYPE", "A.STK_TYPE");
      map.put("QTY", "A.QTY");

      // Same PROD_CLS lookup as in list. The last PROD_CLS pair wins, and the setting stays empty
      // if there is none.
      String productClassProperties = WaiterFactory.getWaiter(SysParameterHome.class).getValue("STOCK_QUERY_PROPERTY_FIELDS");
      String[] fieldPairs = productClassProperties.split(";");
      String productClassPropSetting = "";
      String fields = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.SPEC_GRP_ID, F.BRAND_ID, F.YEAR_VAL, F.SEASON,"+
                    " A.COLOR_ID, A.EDITION, A.SAT_ID, E.SAT_NUM, A.EGN_STR";
      for (String fieldPair : fieldPairs) {
        String[] fieldPairArr = fieldPair.split("=");
        if (fieldPairArr.length >= 2 && fieldPairArr[0].equalsIgnoreCase(
            "PROD_CLS"))
        {
          productClassPropSetting = fieldPairArr[1];
        }
      }

      String extField = DocProductClassSQLExtender.extend(productClassPropSetting, fields, "F", map);
      // Here the warehouse columns come before the extended fields, and the comma is added only
      // when extField is non-empty, so the location columns follow correctly.
      String sql = "SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, " + extField +
                   (extField.length() == 0 ? "" : ",") +
                   "A.LOC_ID, G.LOC_NUM, G.LOC_NAME, A.UNIT_QTY,A.STK_TYPE,A.QTY "
          + " FROM ((((((((LOC_AST_PG A "
          + "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
          + "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) "
          + "LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) "
          + "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) "
          + "INNER JOIN WAREH_LOC G ON (A.LOC_ID = G.LOC_ID))";

      StringBuffer filters = new StringBuffer();
      // Same always-false start and grouping as in list: (((false OR ...) AND permitted
      // warehouses) OR hierarchy).
      filters.append("(((1 = 2");
      // As in list, the owner term is added for bit 0x1, or for bit 0x2 when examAll is false.
      if ( (levels & 0x1) != 0 || (levels & 0x2) != 0 && !((Boolean)examAll.value)) {
        filters.append(" OR (Z.OWNER_ID = " + curOwnerId + ")");
      }
      if ( (levels & 0x4) != 0) {
        filters.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = " +
                       curOwnerId + ")");
      }
      if ( (levels & 0x8) != 0) {
        filters.append(" OR (Z.FSCL_UNIT_ID = " + curOwnerId + ")");
      }
      filters.append(")");

      if (! (Boolean) examAll.value) {
        BigDecimal[] unitIds = (BigDecimal[]) unitIdList.value;
        filters.append(" AND (A.WAREH_ID IN (");
        for (int i = 0; i < unitIds.length; i++) {
          if (i > 0) {
            filters.append(",");
          }
          filters.append(unitIds[i]);
        }
        filters.append("))");
      }
      filters.append(")");

      // Same hierarchy EXISTS as in list. It is ORed outside the permitted-warehouse restriction.
      if ( (levels & 0x2) != 0) {
        filters.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 " +
                       "WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
        if (! (Boolean) examAll.value) {
          BigDecimal[] unitIds = (BigDecimal[]) unitIdList.value;
          filters.append("Z2.UNIT_ID IN (");
          for (int i = 0; i < unitIds.length; i++) {
            if (i > 0) {
              filters.append(",");
            }
            filters.append(unitIds[i]);
          }
          filters.append(") AND ($POS$(Z2.HIERARCHY, '|" + curOwnerId + "|" +
                         "') > 0 OR Z2.UNIT_ID = " + curOwnerId + ")");
        }
        else {
          filters.append("Z2.UNIT_ID = " + curOwnerId);
        }
        filters.append(
            " AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
      }
      filters.append(")");
      // Brand
      VariantHolder userBrandHolder = new VariantHolder();
      // Again overwrites examAll with the brand call's result, so only the brand branch below uses
      // the new value.
      if (!WaiterFactory.getWaiter(UserBrandHome.class).listValidated(
          null, examAll, userBrandHolder, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      if (!((Boolean)examAll.value)) {
        String[] brandIds = (String[]) userBrandHolder.value;
        // filters is never empty here, so the AND is always added. Null brands pass, and quotes in
        // brand ids are doubled.
        if (filters.length() > 0)
          filters.append(" AND ");
        if (brandIds.length > 0) {
          filters.append("(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
          for (int i=0;i<brandIds.length;i++) {
            if (i > 0)
              filters.append(",");
            filters.append("'"+brandIds[i].replace("'", "''")+"'");
          }
          filters.append("))");
        }
        else {
          filters.append("(F.BRAND_ID IS NULL)");
        }
      }

      // The column list gains G.LOC_NUM after the fields used in list.
      ProvideHelper.composeSql(ns, sql, filters.toString(),
                               "",
                               "",
                               "D.UNIT_CODE, C.UNIT_NUM, F.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, G.LOC_NUM",
                               productClassParameters, map);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      return false;
    }
    // Reached only when the try block completes without an exception.
    return true;
  }
}
