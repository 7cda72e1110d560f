/*
 * Finds products whose quantity totals disagree between a document's detail table and its BXI
 * table, and turns any mismatch into an exception. getBxiDetailDifference builds two SQL queries
 * from key and sum column names. The first finds detail products whose sums differ from the BXI
 * rows; the second finds BXI products absent from the detail. It runs both on one reusable
 * statement, binds only the header keys, and merges the chosen column into a list without
 * duplicates. checkBxiAgainstDetail asks for product codes and, if any come back, throws them
 * sorted inside a localized message.
 */
package com.jalratro.crosslink.waiterutil;

import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * 单据检查
 */
public class DocumentChecker {

  /**
   * Loaded when the class initializes, from a bundle named after this package plus ".Res". If it
   * cannot be found, class loading fails, and it must hold the
   * MSG_LIST_OF_UNMATCHED_BXI_AND_DETAIL key used below.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle(DocumentChecker.class.getPackage().getName()+".Res");

  public static ArrayList<Object> getBxiDetailDifference(Connection connection,
                                                         String detailTable,
                                                         String bxiTable,
                                                         String[] keys,
                                                         Object[] keyValues,
                                                         String[] sumColumns,
                                                         String[] sumAliases,
                                                         String listColumn) throws SQLException {
    // With no optional keys, every key is both a join column and a filter bound to its value in
    // keyValues.
    return getBxiDetailDifference(connection, detailTable, bxiTable, keys,
                                  keyValues, new String[] {}, sumColumns,
                                  sumAliases, listColumn);
  }

  /**
   * Returns the products whose summed quantities differ between the detail
   * table and the BXI table, as values of the given list column.
   */
  public static ArrayList<Object> getBxiDetailDifference(Connection connection,
                                                         String detailTable,
                                                         String bxiTable,
                                                         String[] headerKeys,
                                                         Object[] headerValues,
                                                         String[] optionalKeys,
                                                         String[] sumColumns,
                                                         String[] sumAliases,
                                                         String listColumn) throws SQLException {
    NamedStatement stmt = new NamedStatement(connection);
    ArrayList<Object> list = new ArrayList<Object>();
    // Key columns
    String sql6 = "";
    // On expr, where expr
    String sql5 = "", sql9 = "";
    // Header keys appear in the grouped column list, the join between the detail sums and the BXI
    // table, and the WHERE filter, whose named parameters take the key names themselves. For
    // headerKeys {DOC_NO, SHOP_ID}, sql9 becomes "A.DOC_NO = :DOC_NO AND A.SHOP_ID = :SHOP_ID".
    for (String headerKey : headerKeys) {
      if (sql6.length() > 0) {
        sql6 += ", ";
        sql5 += " AND ";
        sql9 += " AND ";
      }
      sql6 += "A." + headerKey;
      sql5 += "A." + headerKey + " = B." + headerKey;
      sql9 += "A." + headerKey + " = :" + headerKey;
    }
    // Optional keys only group and join and get no value filter, so matching runs per distinct
    // combination of them inside the header filter. With headerKeys {DOC_NO} and optionalKeys
    // {LINE}, sql6 is "A.DOC_NO, A.LINE" and sql5 ends "AND A.LINE = B.LINE".
    for (String optionalKey : optionalKeys) {
      if (sql6.length() > 0) {
        sql6 += ", ";
        sql5 += " AND ";
      }
      sql6 += "A." + optionalKey;
      sql5 += "A." + optionalKey + " = B." + optionalKey;
    }
    // DISTINCT is chosen whenever optionalKeys is non-null, including the empty array that the
    // shorter overload passes.
    String sql15 = optionalKeys != null ? " DISTINCT " : " ";
    // Sum expressions and their aliases
    String sql3 = "", sql4 = "";
    // Comparison of the sums
    String sql13 = "";
    // sumColumns and sumAliases are read in parallel, so sumAliases needs at least as many
    // entries. Each alias names both the detail sum and the BXI column it is compared with. For
    // sumColumns {AMT} and sumAliases {TOTAL}, sql3 is "SUM(B.QTY * A.AMT) AS TOTAL" and sql4 is
    // "TOTAL".
    for (int j = 0; j < sumColumns.length; j++) {
      if (sql4.length() > 0) {
        sql3 += ", ";
        sql4 += ", ";
        sql13 += " OR ";
      }
      sql3 += "SUM(B.QTY * A." + sumColumns[j] + ") AS " + sumAliases[j];
      sql4 += sumAliases[j];
      // A null sum on either side counts as 0. A product with a detail sum of 5 and no BXI row
      // compares 5 <> 0 and is reported. With several pairs, a row is returned when any
      // pair differs, because the comparisons are joined with OR.
      sql13 += "$IIF$(A." + sumAliases[j] + " IS NULL, 0, A." +
          sumAliases[j] + ") <> $IIF$(B." + sumAliases[j] +
          " IS NULL, 0, B." + sumAliases[j] + ")";
    }
    // In the first query, the innermost select expands detail rows through EGN_TBL_DTL and groups
    // them by key, class, color and spec. The middle select maps each group to a non-deleted
    // PRODUCT, and the outer left join still compares products that have no BXI row.
    String[] sql = new String[2];
    // Products of the detail whose sums differ from the BXI
    sql[0] = "SELECT" + sql15 + "A.PROD_ID, A.PROD_CODE FROM " + "( " +
        "SELECT " + sql6 + ", B.PROD_ID, B.PROD_CODE, " + sql4 + " " +
        "FROM " + "( " +
        "SELECT " + sql6 + ", A.PROD_CLS_ID, A.COLOR_ID, B.SPEC_ID, " +
                 sql3 + " " + "FROM " + detailTable + " A INNER JOIN EGN_TBL_DTL B " +
        "ON (A.EGN_STR = B.EGN_STR) " +
        "GROUP BY " + sql6 + ", A.PROD_CLS_ID, A.COLOR_ID, B.SPEC_ID " + ") A " +
        "INNER JOIN PRODUCT B " +
        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.SPEC_ID = B.SPEC_ID) " +
        "WHERE B.DELETED = '" + "F" + "') A " +
        "LEFT OUTER JOIN " + bxiTable + " B " +
        "ON (" + sql5 + " AND A.PROD_ID = B.PROD_ID) " +
        "WHERE " + sql9 + " AND (" + sql13 + ")";
    // Products of the BXI that are missing in the detail
    sql[1] = "SELECT" + sql15 + "A1.PROD_ID, A1.PROD_CODE FROM " + bxiTable + " A INNER JOIN PRODUCT A1 " +
        "ON (A.PROD_ID = A1.PROD_ID) " +
        "WHERE " + sql9 + " AND A1.DELETED = '" + "F" +
        "' AND NOT EXISTS ( " + "SELECT 1 " + "FROM " + detailTable + " B INNER JOIN EGN_TBL_DTL B1 " +
        "ON (B.EGN_STR = B1.EGN_STR) " +
        "WHERE " + sql5 + " AND " +
        "A1.PROD_CLS_ID = B.PROD_CLS_ID AND A1.COLOR_ID = B.COLOR_ID AND " +
        "A1.SPEC_ID = B1.SPEC_ID)";
    // Both queries run in order on the same statement, which is re-prepared and re-bound each
    // time. A product found by both queries is listed once, at its first position.
    for (String s : sql) {
      stmt.prepare(s);
      for (int i = 0; i < headerKeys.length; i++) {
        ResolveHelper.setParameter(stmt, headerKeys[i], headerValues[i]);
      }
      ResultSet rst = stmt.executeQuery();
      while (rst.next()) {
        // Only PROD_CODE (read as String) and PROD_ID (read as BigDecimal) are accepted. Any other
        // name throws only once a row is returned, so a call with no mismatches returns an empty
        // list instead.
        if (listColumn.equals("PROD_CODE")) {
          Object code = rst.getString(listColumn);
          if (!list.contains(code)) {
            list.add(code);
          }
        }
        else if (listColumn.equals("PROD_ID")) {
          Object id = rst.getBigDecimal(listColumn);
          if (!list.contains(id)) {
            list.add(id);
          }
        }
        else {
          throw new IllegalArgumentException("listColumn");
        }
      }
      rst.close();
    }
    stmt.close();
    return list;
  }

  /**
   *
   * @param connection Connection
   * @param detailTable String
   * @param bxiTable String
   * @param keys String[]
   * @param keyValues Object[]
   * @param sumColumns String[]
   * @param sumAliases String[]
   * @throws Exception
   */
  public static void checkBxiAgainstDetail(Connection connection,
                                           String detailTable,
                                           String bxiTable,
                                           String[] keys,
                                           Object[] keyValues,
                                           String[] sumColumns,
                                           String[] sumAliases) throws Exception {
    checkBxiAgainstDetail(connection, detailTable, bxiTable, keys, keyValues,
                          new String[] {}, sumColumns, sumAliases);
  }

  /**
   * 检查单据，如有不匹配则抛出异常。
   * @param connection Connection
   * @param detailTable String
   * @param bxiTable String
   * @param keys String[]
   * @param keyValues Object[]
   * @param optionalKeys String[]
   * @param sumColumns String[]
   * @param sumAliases String[]
   * @throws Exception
   */
  public static void checkBxiAgainstDetail(Connection connection,
                                           String detailTable,
                                           String bxiTable,
                                           String[] keys,
                                           Object[] keyValues,
                                           String[] optionalKeys,
                                           String[] sumColumns,
                                           String[] sumAliases) throws
      Exception {
    // Asking for PROD_CODE keeps every element a String, which the conversion to String[] below
    // requires.
    ArrayList<Object> list = getBxiDetailDifference(connection, detailTable,
        bxiTable, keys, keyValues, optionalKeys, sumColumns,
        sumAliases, "PROD_CODE");

    if (list != null && list.size() > 0) {
      StringBuffer sb = new
          StringBuffer(messages.getString("MSG_LIST_OF_UNMATCHED_BXI_AND_DETAIL"));
      String[] array = list.toArray(new String[] {});
      java.util.Arrays.sort(array);
      // The sorted codes are written ten per line, each line starting with a line separator and
      // with commas between the codes on it. For example, 23 codes give lines of 10, 10 and 3
      // after the message.
      for (int i = 0; i < array.length; i++) {
        if (i % 10 == 0) {
          sb.append(System.getProperty("line.separator"));
        }
        if (i % 10 != 0) {
          sb.append(", ");
        }
        sb.append(array[i]);
      }
      throw new Exception(sb.toString());
    }

  }
}
