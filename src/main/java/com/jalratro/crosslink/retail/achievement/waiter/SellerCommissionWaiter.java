/*
 * Builds a per-seller commission summary for the owner unit held in the session. It first checks
 * permission, then counts rows in the shift, category-quantity and sales-value commission tables
 * and reads each table's fallback amount or rate stored under Global.GLOBAL_ID. Those fallbacks
 * are written into the SQL as literals for rows that have no specific setting. One sub-query for
 * each commission kind that has rows is unioned onto an empty template and summed per seller. The
 * statement is then composed with the caller's options, and its rows are loaded into the RecordSet
 * the caller passed in resultRS.value; any failure returns false with the message in errMsg.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.retail.achievement.homeintf.SellerCommissionHome;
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
import java.sql.ResultSet;
import java.util.HashMap;

/**
 *
 * <p>Title: 公共模块</p>
 *
 * <p>Description: 营业员销售奖金汇总表</p>
 *
 */
public class SellerCommissionWaiter implements SellerCommissionHome {

  public SellerCommissionWaiter() {
  }

  /**
   * list
   *
   * @param queryParam Object
   * @param options Object
   * @param resultRS VariantHolder
   * @param errMsg VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean list(Object queryParam, Object options,
                      VariantHolder<Object> resultRS,
                      VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      // queryParam must be a HashMap; any other type throws a ClassCastException, which the catch
      // below turns into errMsg text and a false return.
      HashMap paramMap = (HashMap) queryParam;

      // When true, sub-queries sx2 and sx3 credit each receipt line to the sellers in RLB_SLR,
      // scaled by WEIGHT, instead of to the line's own B.SELLER_ID.
      boolean sellerGroupExpanded =
          BoolStr.getBoolean( (String) paramMap.get("SELLER_GROUP_EXPANDED"));

      // Chooses which receipts count as sales: when true, kind 'S' rows that carry a BK_RLB_NUM
      // are dropped; when false, kind 'B' rows are dropped.
      boolean takeBookingAsSelling =
          BoolStr.getBoolean(WaiterFactory.getWaiter(
          SysParameterHome.class).getValue(
          "RETAIL_TAKE_BOOKING_AS_SELLING"));

      // The owner id is bound as a parameter in the lookups below and also pasted as a literal
      // into the three sub-queries.
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      // resultRS.value must already hold a RecordSet; rows are loaded into it rather than into a
      // new object.
      RecordSet columnProvideRs = (RecordSet) resultRS.value;

      /** 检查权限 */
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "SELLER_COMMISSION", Global.UNKNOWN_ID, errMsg)) {
        // A refused permission becomes an exception so that the single catch block formats the
        // message and returns false.
        throw new Exception(errMsg.value);
      }

      /** 检查是否有班次提成 */
      boolean isShf=false;

      /** 检查是否有品类提成 */
      boolean isCatQty=false;

      /** 检查是否有销售金额提成 */
      boolean isCatVal = false;

      /** 班次提成金额 */
      BigDecimal cmsValShfVal = BigDecimal.ZERO;

      /** 品类提成金额 */
      BigDecimal cmsValQtyVal = BigDecimal.ZERO;

      /** 金额提成比例 */
      BigDecimal cmsValRate = BigDecimal.ZERO;


      /** 检查是否有班次提成 */
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      String sql = "SELECT COUNT(*) AS SHF_COUNT FROM CMS_SHF WHERE UNIT_ID = :UNIT_ID";
      st.prepare(sql);
      st.setBigDecimal("UNIT_ID", ownerId);

      ResultSet rs = st.executeQuery();
      // COUNT(*) without GROUP BY always yields exactly one row, so the result of next() is not
      // checked.
      rs.next();

      BigDecimal shfCount = rs.getBigDecimal("SHF_COUNT");
      // Only the result set is closed here; st stays open because the final query is composed into
      // this same statement and closed at the end.
      rs.close();
      // Any nonzero count enables the shift sub-query sqlX1 in the union below.
      if (shfCount.compareTo(BigDecimal.ZERO) != 0) {
        isShf=true;
      }

      /** 检查是否有品类提成 */
      NamedStatement stQty = new NamedStatement(TxUnit.getConnection());
      sql = "SELECT COUNT(*) AS QTY_COUNT FROM CMS_QTY WHERE UNIT_ID = :UNIT_ID";
      stQty.prepare(sql);
      stQty.setBigDecimal("UNIT_ID", ownerId);

      ResultSet rs2 = stQty.executeQuery();
      rs2.next();

      BigDecimal qtyCount = rs2.getBigDecimal("QTY_COUNT");
      rs2.close();
      stQty.close();
      // A nonzero count enables the category-quantity sub-query sqlX2.
      if (qtyCount.compareTo(BigDecimal.ZERO) != 0) {
        isCatQty=true;
      }

      /** 检查是否有销售金额提成 */
      NamedStatement stVal = new NamedStatement(TxUnit.getConnection());
      sql = "SELECT COUNT(*) AS VAL_COUNT FROM CMS_VAL WHERE UNIT_ID = :UNIT_ID";
      stVal.prepare(sql);
      stVal.setBigDecimal("UNIT_ID",
                       (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

      ResultSet rs3 = stVal.executeQuery();
      rs3.next();

      BigDecimal valCount = rs3.getBigDecimal("VAL_COUNT");
      rs3.close();
      stVal.close();
      // A nonzero count enables the sales-value sub-query sqlX3.
      if (valCount.compareTo(BigDecimal.ZERO) != 0) {
        isCatVal = true;
      }

      //查找该用户分级提成比例和基本提成设置
      /** 执行班次提现金额 */
      NamedStatement stShfVal = new NamedStatement(TxUnit.getConnection());
      sql = "SELECT CMS_VAL FROM CMS_SHF WHERE UNIT_ID = :UNIT_ID AND SHF_ID = :SHF_ID";
      stShfVal.prepare(sql);
      stShfVal.setBigDecimal("UNIT_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      // The row keyed by Global.GLOBAL_ID holds the per-shift fallback amount; if there is no such
      // row, cmsValShfVal stays zero.
      stShfVal.setBigDecimal("SHF_ID", Global.GLOBAL_ID);

      rs = stShfVal.executeQuery();

      if (rs.next()) {
        cmsValShfVal = rs.getBigDecimal("CMS_VAL");
        rs.close();
      }
      stShfVal.close();

      /** 执行品分类提现金额 */
      NamedStatement stQtyVal = new NamedStatement(TxUnit.getConnection());
      sql =
          "SELECT CMS_VAL FROM CMS_QTY WHERE UNIT_ID = :UNIT_ID AND PROD_CAT_ID = :PROD_CAT_ID";
      stQtyVal.prepare(sql);
      stQtyVal.setBigDecimal("UNIT_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      // The Global.GLOBAL_ID category row gives the per-unit fallback amount for categories
      // without their own CMS_QTY row; it defaults to zero.
      stQtyVal.setBigDecimal("PROD_CAT_ID", Global.GLOBAL_ID);

      rs = stQtyVal.executeQuery();

      if (rs.next()) {
        cmsValQtyVal = rs.getBigDecimal("CMS_VAL");
        rs.close();
      }
      stQtyVal.close();

      /** 执行分级提现比例 */
      NamedStatement stRate = new NamedStatement(TxUnit.getConnection());
      sql =
          "SELECT CMS_RATE FROM CMS_VAL WHERE UNIT_ID = :UNIT_ID AND PROD_CAT_ID = :PROD_CAT_ID";
      stRate.prepare(sql);
      stRate.setBigDecimal("UNIT_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      // The Global.GLOBAL_ID category row gives the fallback rate for categories without their own
      // CMS_VAL row; it defaults to zero.
      stRate.setBigDecimal("PROD_CAT_ID", Global.GLOBAL_ID);

      rs = stRate.executeQuery();

      if (rs.next()) {
        cmsValRate = rs.getBigDecimal("CMS_RATE");
        rs.close();
      }
      stRate.close();
      // sqlX1 gives one row per seller per work date from TIME_BOOK entries whose ARV_STATUS and
      // DPT_STATUS are 'N'. SHF_CMS_X counts those entries, and SHF_CMS_VAL_X sums each shift's
      // CMS_VAL, or the fallback when the shift has none. For example, two entries, one on a shift
      // worth 20 and one on an unlisted shift with a fallback of 15, give 2 and 35. The zero
      // columns keep the column layout aligned for the union.
      String sqlX1 =
          new StringBuilder("SELECT A.WORK_DATE AS FSCL_DATE, ").append(
              "A.EMPL_ID AS SELLER_ID, ")
          .append("C.PRSNL_NUM AS SELLER_NUM, ")
          .append("B.FULL_NAME AS SELLER_NAME, ") //基础信息
          .append(
              "COUNT(*) AS SHF_CMS_X, ")
          .append(//班次分级提成数
          "SUM($IIF$(D.CMS_VAL IS NULL,")
          .append(cmsValShfVal).append(", D.CMS_VAL)) AS SHF_CMS_VAL_X, ") //该营业员班次**提成金额
          .append(
              "0 AS QTY_CMS_X, 0 AS QTY_CMS_VAL_X, ") //品类提成**和**提成金额
          .append("0 AS VAL_CMS_X, 0 AS VAL_CMS_VAL_X ") //金额提成**和**提成金额
          .append(
              "FROM ((TIME_BOOK A INNER JOIN SYS_PRSNL B ON (A.EMPL_ID = B.PRSNL_ID)) ") //查班次分级提成数的SQL
          .append(
              "INNER JOIN SYS_PRSNL_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.EMPL_ID = C.PRSNL_ID)) ")
          .append(
              "LEFT OUTER JOIN CMS_SHF D ON (A.UNIT_ID = D.UNIT_ID AND A.SHF_ID = D.SHF_ID) ")
          .append("WHERE A.UNIT_ID = ").append(ownerId).
          append(" AND ").append("A.ARV_STATUS = '").append("N").append(
              "' AND ").
          append("A.DPT_STATUS = '").append("N").append("' ")
          .append(
              "GROUP BY A.WORK_DATE, A.EMPL_ID, C.PRSNL_NUM, B.FULL_NAME ")
          .toString();

      // sqlX2 first sums effective receipt quantities per unit, date, seller and product category.
      // The outer part then multiplies each sum by the category's CMS_VAL or the fallback. With
      // expansion, a line of 10 split by weights 0.6 and 0.4 credits 6 and 4. For example, 6 units
      // at 2 plus 3 units in an unlisted category at a fallback of 1 give QTY_CMS_X 9 and
      // QTY_CMS_VAL_X 15. The inner join to SYS_PRSNL_OWNER keeps only sellers that have an owner
      // record.
      String sqlX2 =
          new StringBuilder(
              "SELECT A.FSCL_DATE, A.SELLER_ID, C.PRSNL_NUM AS SELLER_NUM, ") //基础信息
              .append("B.FULL_NAME AS SELLER_NAME, ").append(
              "0 AS SHF_CMS_X, 0 AS SHF_CMS_VAL_X, ") //班次提成**和**提成金额
              .append("SUM(SBT_QTY) AS QTY_CMS_X, ") //品分类提成**
              .append(
              "SUM(SBT_QTY * $IIF$(D.CMS_VAL IS NULL, ") //品分类提成**提成金额
              .append(cmsValQtyVal)
              .append(", D.CMS_VAL)) AS QTY_CMS_VAL_X, ") //品分类提成**提成金额
              .append("0 AS VAL_CMS_X, 0 AS VAL_CMS_VAL_X ") //金额提成**和**提成金额
             .append(
              "FROM ((( ") //查品分类提成数的SQL
             .append(
              "SELECT A.UNIT_ID, A.FSCL_DATE, ").append(
              sellerGroupExpanded ? "E.SELLER_ID" : "B.SELLER_ID")
              .append(", D.PROD_CAT_ID, ").append("SUM(B.QTY").append(
              sellerGroupExpanded ? " * E.WEIGHT" : "").append(") AS SBT_QTY ")
              .append("FROM (((RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) ") //品类分级提成数
              .append(
              "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) ")
              .append(
              "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) ")
              .append(
              sellerGroupExpanded ?
              "INNER JOIN RLB_SLR E ON (B.SHOP_ID = E.SHOP_ID AND B.RLB_NUM = E.RLB_NUM AND B.LINE_NUM = E.LINE_NUM)" :
              "")
              .append(
              "WHERE A.UNIT_ID =  ").append(ownerId).append(
              " AND EFFECTIVE = '").
              append("T").append("' AND ")
              .append(
              takeBookingAsSelling ?
              "(A.RLB_KIND <> 'S' OR A.BK_RLB_NUM IS NULL)" :
              "A.RLB_KIND <> 'B'")
              .append(
              "GROUP BY A.UNIT_ID, A.FSCL_DATE, ").append(
              sellerGroupExpanded ? "E.SELLER_ID" : "B.SELLER_ID") //分组
              .append(", D.PROD_CAT_ID) A ")
              .append(
              "INNER JOIN SYS_PRSNL B ON (A.SELLER_ID = B.PRSNL_ID)) ")
              .append(
              "INNER JOIN SYS_PRSNL_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.SELLER_ID = C.PRSNL_ID)) ")
              .append(
              "LEFT OUTER JOIN CMS_QTY D ON (A.UNIT_ID = D.UNIT_ID AND A.PROD_CAT_ID = D.PROD_CAT_ID) ")
              .append("GROUP BY A.FSCL_DATE, A.SELLER_ID, C.PRSNL_NUM, B.FULL_NAME ").toString();
      // sqlX3 has the same shape as sqlX2 but sums B.VAL and multiplies it by the category's
      // CMS_RATE or the fallback rate; for example, a value of 1000 at 0.02 gives 20. Here
      // SYS_PRSNL_OWNER is left-joined, so sellers without an owner record still appear, with a
      // null SELLER_NUM.
      String sqlX3 =
          new StringBuilder(
              "SELECT A.FSCL_DATE, A.SELLER_ID, C.PRSNL_NUM AS SELLER_NUM, ") //基础信息
              .append("B.FULL_NAME AS SELLER_NAME, ").append(
              "0 AS SHF_CMS_X, 0 AS SHF_CMS_VAL_X, ") //班次提成**和**提成金额
              .append("0 AS QTY_CMS_X, 0 AS QTY_CMS_VAL_X, ") //品类提成**和**提成金额
              .append("SUM(SBT_VAL) AS VAL_CMS_X, ") //金额提成**
              .append(
              "SUM(SBT_VAL * $IIF$(D.CMS_RATE IS NULL, ")
              .append(cmsValRate)
              .append(", D.CMS_RATE)) AS VAL_CMS_VAL_X ") //金额提成**提成金额

              .append("FROM ((( ") //查金额提成数的SQL
              .append(
              "SELECT A.UNIT_ID, A.FSCL_DATE, ").append(
              sellerGroupExpanded ? "E.SELLER_ID" : "B.SELLER_ID") //分组
              .append(", D.PROD_CAT_ID, ").append(
              "SUM(B.VAL").append(
              sellerGroupExpanded ? " * E.WEIGHT" : "").append(") AS SBT_VAL ")
              .append("FROM (((RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) ")
              .append(
              "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) ")
              .append(
              "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) ")
              .append(
              sellerGroupExpanded ?
              "INNER JOIN RLB_SLR E ON (B.SHOP_ID = E.SHOP_ID AND B.RLB_NUM = E.RLB_NUM AND B.LINE_NUM = E.LINE_NUM)" :
              "")
              .append(
              "WHERE A.UNIT_ID = ").append(ownerId).append(" AND EFFECTIVE = '").
              append("T").append("' AND ")
              .append(takeBookingAsSelling ?
                      "(A.RLB_KIND <> 'S' OR A.BK_RLB_NUM IS NULL)" :
                      "A.RLB_KIND <> 'B'")
              .append(
              "GROUP BY A.UNIT_ID, A.FSCL_DATE, ").append(
              sellerGroupExpanded ? "E.SELLER_ID" : "B.SELLER_ID") //分组
              .append(", D.PROD_CAT_ID) A ")
              .append("INNER JOIN SYS_PRSNL B ON (A.SELLER_ID = B.PRSNL_ID)) ")
              .append(
              "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.SELLER_ID = C.PRSNL_ID)) ")
              .append(
              "LEFT OUTER JOIN CMS_VAL D ON (A.UNIT_ID = D.UNIT_ID AND A.PROD_CAT_ID = D.PROD_CAT_ID) ")
              .append("GROUP BY A.FSCL_DATE, A.SELLER_ID, C.PRSNL_NUM, B.FULL_NAME ") //生产汇总sql语句,按营业员进行汇总
              .toString();
      // The WHERE 1 = 2 branch returns no rows and only fixes the column names and order for the
      // union. If no commission kind has rows, the result is empty. Rows are summed per seller
      // across dates and kinds, and CMS_VAL is the total of all three amounts; for example, 35 +
      // 15 + 20 gives 55.
      String sqlX =
          new StringBuilder(
              "SELECT SELLER_ID, SELLER_NUM, SELLER_NAME, SUM(SHF_CMS_X) AS SHF_CMS, ")
              .append("SUM(SHF_CMS_VAL_X) AS SHF_CMS_VAL, SUM(QTY_CMS_X) AS QTY_CMS, ")
              .append("SUM(QTY_CMS_VAL_X) AS QTY_CMS_VAL, SUM(VAL_CMS_X) AS VAL_CMS, ")
              .append("SUM(VAL_CMS_VAL_X) AS VAL_CMS_VAL, ")
              .append(
              "SUM(SHF_CMS_VAL_X + QTY_CMS_VAL_X + VAL_CMS_VAL_X) AS CMS_VAL FROM (") //提成合计的SQL
              .append("SELECT B.FSCL_DATE AS FSCL_DATE, ")
              .append("A.PRSNL_ID AS SELLER_ID, ") //营业员编号
              .append("A.PRSNL_CODE AS SELLER_NUM, ") //营业员工号
              .append("A.FULL_NAME AS SELLER_NAME, ") //营业员名称
              .append("0 AS SHF_CMS_X, 0 AS SHF_CMS_VAL_X, ") //班次提成**和**提成金额
              .append("0 AS QTY_CMS_X, 0 AS QTY_CMS_VAL_X, ") //品类提成**和**提成金额
              .append("0 AS VAL_CMS_X, 0 AS VAL_CMS_VAL_X ") //金额提成**和**提成金额
              .append(
              "FROM SYS_PRSNL A LEFT OUTER JOIN SHOP B ON (A.PRSNL_ID = B.SHOP_ID)") //空结果，只定义列结构
              .append("WHERE 1 = 2 ")
              .append(
              isShf ? new StringBuilder(" UNION ALL ").append(sqlX1).toString() : "") //UNIONAL班次分级提成数合并
              .append(
              isCatQty ? new StringBuilder(" UNION ALL ").append(sqlX2).toString() : "") //UNIONAL品类提成数合并
              .append(
              isCatVal ? new StringBuilder(" UNION ALL ").append(sqlX3).toString() : "") //UNIONAL金额提成数合并
              .append(") Z ").toString(); //Z提成汇总表




      // No condition or field map is passed, because filtering is already built into the
      // sub-queries; the grouping columns match the non-aggregated columns of sqlX.
      ProvideHelper.composeSql(st,
                               sqlX, "", "SELLER_ID, SELLER_NUM, SELLER_NAME",
                               "SELLER_NUM", "", options, null);

      RecordSetHelper.loadFromResultSet(st.executeQuery(), columnProvideRs);
      st.close();

      return true;
    }
    catch (Exception err) {
      // Every failure, including a refused permission or a missing RecordSet, ends here as errMsg
      // text with a false return.
      ExceptionFormat.format(err, errMsg);
      return false;
    }

  }
}
