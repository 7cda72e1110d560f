/*
 * Lists point settlement log rows (PSL) for one hierarchy and the session owner. Point totals are
 * turned into values with a point exchange rate. The rate is the POINT_EXCHANGE_RATE parameter,
 * looked up for the hierarchy's root unit, or for the owner when no hierarchy is given. It is
 * written into the select list and the field map as a literal multiplier.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.PointSettleLogHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class PointSettleLogWaiter implements PointSettleLogHome {
  @Override
  public boolean list(String uhier, Object condition,
                      VariantHolder< Object > result,
                      VariantHolder< String > errorMessage) throws
      RemoteException {
    try {
      AttributeJudger.checkEnabled("CUSTOMER.SETTLE");

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");

      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // The view right is checked against Global.UNKNOWN_ID rather than a particular unit.
      if (!userPaHome.validate(null, "DEPOSIT_SETTLE_LOG_VIEW",
                               Global.UNKNOWN_ID, errorMessage)) {
        throw new Exception(errorMessage.value);
      }

      RecordSet rs = (RecordSet) result.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // 获取根单位
      BigDecimal rootUnitId = ownerId;

      // With a hierarchy id given, the parameter is looked up for the UNIT_ID of the first record
      // getRoot returns instead of the owner.
      if (uhier != null && uhier.length() > 0) {
        SysUnitHierarchyHome uhierHome = WaiterFactory.
            getWaiter(SysUnitHierarchyHome.class);
        VariantHolder roots = new VariantHolder();

        roots.value = new RecordSet();

        if (!uhierHome.getRoot(uhier, roots, errorMessage)) {
          throw new Exception(errorMessage.value);
        }

        rootUnitId = ( (RecordSet) roots.value).getRecord(0).getField("UNIT_ID").
            getNumber();
      }

      // 获取积分兑换率
      SysParameterHome sysParamHome = WaiterFactory.
          getWaiter(
          SysParameterHome.class);
      Map env = new HashMap();

      env.put("OWNER_ID", rootUnitId);

      String pointRate = sysParamHome.getValueByEnv("POINT_EXCHANGE_RATE", env);

      // The rate is parsed here because it goes into the SQL text as an expression. A rate of
      // 0.01, for example, makes VAL_PS become A.PNT_PS * 0.01.
      try {
        new BigDecimal(pointRate);
      }
      catch (NumberFormatException e) {
        // 没有定义积分兑换率时,相应的结算金额的结果为0
        pointRate = "0";
      }

      // Computed fields map to the same expressions as the select list, so a condition on NET_PNT
      // or VAL_PS filters on the computed value.
      Map fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      fieldMap.put("TX_DATE", "A.TX_DATE");
      fieldMap.put("STL_UNIT_ID", "A.STL_UNIT_ID");
      fieldMap.put("PNT_PS", "A.PNT_PS");
      fieldMap.put("PNT_ENC", "A.PNT_ENC");
      fieldMap.put("NET_PNT", "A.PNT_PS - A.PNT_ENC");
      fieldMap.put("VAL_PS", "A.PNT_PS * " + pointRate);
      fieldMap.put("VAL_ENC", "A.PNT_ENC * " + pointRate);
      fieldMap.put("NET_VAL", "(A.PNT_PS - A.PNT_ENC) * " + pointRate);
      fieldMap.put("POSTED", "A.POSTED");
      fieldMap.put("STL_UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("STL_UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("STL_UNIT_NUM", "C.UNIT_NUM");
      fieldMap.put("STL_DOC_NUM", "A.STL_DOC_NUM");
      // STL_DATE maps to D.FSCL_DATE, matching the select list's D.FSCL_DATE AS STL_DATE.
      fieldMap.put("STL_DATE", "D.FSCL_DATE");

      // Outer joins keep a log row even when its settling unit, that unit's number under the
      // owner, or its CAV document is missing. Results are ordered by TX_DATE, then unit number.
      ProvideHelper.composeSql(stmt,
                               "SELECT A.UNIT_ID, A.UNIT_HIER_ID, A.TX_DATE, A.STL_UNIT_ID, A.PNT_PS, " +
                               "A.PNT_ENC, (A.PNT_PS - A.PNT_ENC) AS NET_PNT, " +
                               "(A.PNT_PS * " + pointRate + ") AS VAL_PS, " +
                               "(A.PNT_ENC * " + pointRate + ") AS VAL_ENC, " +
                               "((A.PNT_PS - A.PNT_ENC) * " + pointRate +
                               ") AS NET_VAL, A.GEN_DATE, " +
                               "A.STL_DOC_NUM, D.FSCL_DATE AS STL_DATE, " +
                               "A.POSTED, B.UNIT_NAME AS STL_UNIT_NAME, " +
                               "B.UNIT_CODE AS STL_UNIT_CODE, C.UNIT_NUM AS STL_UNIT_NUM " +
                               "FROM (((PSL A LEFT OUTER JOIN SYS_UNIT B ON(B.UNIT_ID = A.STL_UNIT_ID)) " +
                               "LEFT OUTER JOIN SYS_UNIT_OWNER C ON(C.UNIT_ID = A.STL_UNIT_ID AND C.OWNER_ID = A.UNIT_ID)) " +
                               "LEFT OUTER JOIN CAV D ON (A.UNIT_ID = D.UNIT_ID AND A.STL_DOC_NUM = D.CAV_NUM))",
                               "A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID",
                               "", "", "A.TX_DATE, C.UNIT_NUM",
                               condition, fieldMap);
      // UNIT_ID is bound to the session owner even when the rate came from another root, so only
      // the owner's own log rows are listed.
      stmt.setString("UNIT_HIER_ID", uhier);
      stmt.setBigDecimal("UNIT_ID", ownerId);

      ResultSet res = stmt.executeQuery();

      RecordSetHelper.loadFromResultSet(res, rs);
      stmt.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      return false;
    }
  }
}
