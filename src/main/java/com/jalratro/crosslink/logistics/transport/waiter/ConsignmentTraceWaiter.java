/*
 * Lists consignment headers for one company, optionally expanded to one row per delivery note or
 * per box, into the RecordSet the caller passes in through retVal. The method first builds a WHERE
 * fragment from the caller's unit, the user's company permissions and the user's starting date,
 * then picks one of three SELECT texts by the GROUP_BY entry of refrn. ProvideHelper.composeSql
 * merges that fragment, the caller's filter and the ordering into the statement before the named
 * parameters are bound. Any failure, including a refused permission check, is formatted into
 * errMsg and reported as false.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.transport.homeintf.ConsignmentTraceHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ConsignmentTraceWaiter implements ConsignmentTraceHome {
  @Override
  public boolean list(BigDecimal cmpyId, Object refrn, Object filtr,
      VariantHolder<Object> retVal, VariantHolder<String> errMsg)
      throws RemoteException {
    try {
      RecordSet rs = (RecordSet) retVal.value;
      // Relates each output column name to its table-qualified expression; it goes to composeSql
      // together with filtr, and each expanded mode adds its extra column before the call.
      HashMap map = new HashMap();
      // 单头信息
      map.put("CSB_NUM", "A.CSB_NUM");
      map.put("DOC_DATE", "A.DOC_DATE");
      map.put("UNIT_ID", "A.UNIT_ID");
      map.put("UNIT_CODE", "B.UNIT_CODE");
      map.put("UNIT_NAME", "B.UNIT_NAME");
      map.put("DELIV_WAREH_ID", "A.WAREH_ID");
      map.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
      map.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
      map.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
      map.put("RCV_UNIT_CODE", "O.UNIT_CODE");
      map.put("RCV_UNIT_NAME", "O.UNIT_NAME");
      map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      map.put("RCV_WAREH_NUM", "Q.UNIT_NUM");
      map.put("RCV_WAREH_NAME", "R.UNIT_NAME");
      map.put("FWDR_ID", "A.FWDR_ID");
      map.put("FWDR_CODE", "J.UNIT_CODE");
      map.put("FWDR_NAME", "J.UNIT_NAME");
      map.put("PROGRESS", "A.PROGRESS");
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The named parameters in this fragment are bound only after composeSql has built the
      // statement.
      StringBuffer conditionSql = new StringBuffer(
          " A.CANCELLED = :CANCELLED AND A.UNIT_ID = :UNIT_ID");
      VariantHolder allCompanies = new VariantHolder();
      // 单位ids
      VariantHolder cmpyIds = new VariantHolder();
      // 起始日期
      VariantHolder startingDate = new VariantHolder();
      SysUserPaHome sup = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // examine fills allCompanies with a Boolean and, when that is false, cmpyIds with the
      // permitted unit ids; a false return is turned into an exception carrying errMsg.
      if (!sup.examine(null, "CONSIGNMENT_TRACE", allCompanies, cmpyIds,
          errMsg)) { // 查询权限
        throw new Exception(errMsg.value);
      }
      // Restricts rows to the permitted units by writing the ids straight into the SQL, e.g. ids 3
      // and 7 give " AND (A.UNIT_ID IN (3,7))".
      if (!((Boolean) allCompanies.value).booleanValue()) {
        BigDecimal[] ids = (BigDecimal[]) cmpyIds.value;
        if (conditionSql.length() > 0) {
          conditionSql.append(" AND ");
        }
        conditionSql.append("(A.UNIT_ID IN (");
        for (int i = 0; i < ids.length; i++) {
          if (i > 0) {
            conditionSql.append(",");
          }
          conditionSql.append(ids[i]);
        }
        conditionSql.append("))");
      }
      // A null starting date means no lower bound on the document date.
      if (!sup.getStartingDate(null, startingDate, errMsg)) {
        throw new Exception(errMsg.value);
      }
      if (startingDate.value != null) {
        if (conditionSql.length() > 0) {
          conditionSql.append(" AND ");
        }
        // The date is rendered as eight digits (year, month, day) and wrapped in $STRTODATE$,
        // which composeSql or the statement layer is expected to turn into a date conversion.
        conditionSql.append("(A.DOC_DATE >= $STRTODATE$('").append(
            new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value))
            .append("'))");
      }
      String sqlStr = "";
      // refrn must be a HashMap; if it has no GROUP_BY entry, equals on null throws and the method
      // returns false with the message in errMsg.
      HashMap h = (HashMap) refrn;
      String groupBy = (String) h.get("GROUP_BY");
      if (groupBy.equals("GDN")) {// 按送货单展开

        // The left join to CSB_GDN repeats each header once per delivery-note row; a header with
        // no such rows still appears once, with a null GDN_NUM.
        map.put("GDN_NUM", "K.GDN_NUM");
        sqlStr = "SELECT A.CSB_NUM, A.DOC_DATE, "
            + "K.GDN_NUM, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
            + "A.WAREH_ID AS DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, "
            + "A.RCV_UNIT_ID, O.UNIT_CODE AS RCV_UNIT_CODE, O.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, Q.UNIT_NUM AS RCV_WAREH_NUM, R.UNIT_NAME AS RCV_WAREH_NAME, "
            + "A.FWDR_ID, J.UNIT_CODE AS FWDR_CODE, J.UNIT_NAME AS FWDR_NAME, A.PROGRESS FROM "
            + "((((((((((CSB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID AND A.UNIT_ID = C.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT O ON (A.RCV_UNIT_ID = O.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH P ON (A.RCV_WAREH_ID = P.WAREH_ID AND A.RCV_UNIT_ID = P.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (P.WAREH_ID = Q.UNIT_ID AND P.OWNER_ID = Q.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT R ON (A.RCV_WAREH_ID = R.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID)) "
            + "LEFT OUTER JOIN CSB_GDN K ON (A.UNIT_ID = K.UNIT_ID AND A.CSB_NUM = K.CSB_NUM))";
      } else if (groupBy.equals("BOX")) {// 按货箱展开
        // Same as the delivery-note case, but expanded over CSB_BOX, so a header appears once per
        // box, or once with a null BOX_CODE.
        map.put("BOX_CODE", "M.BOX_CODE");
        sqlStr = "SELECT A.CSB_NUM, A.DOC_DATE, "
            + "M.BOX_CODE, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
            + "A.WAREH_ID AS DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, "
            + "A.RCV_UNIT_ID, O.UNIT_CODE AS RCV_UNIT_CODE, O.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, Q.UNIT_NUM AS RCV_WAREH_NUM, R.UNIT_NAME AS RCV_WAREH_NAME, "
            + "A.FWDR_ID, J.UNIT_CODE AS FWDR_CODE, J.UNIT_NAME AS FWDR_NAME, A.PROGRESS FROM "
            + "((((((((((CSB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID AND A.UNIT_ID = C.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT O ON (A.RCV_UNIT_ID = O.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH P ON (A.RCV_WAREH_ID = P.WAREH_ID AND A.RCV_UNIT_ID = P.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (P.WAREH_ID = Q.UNIT_ID AND P.OWNER_ID = Q.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT R ON (A.RCV_WAREH_ID = R.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID)) "
            + "LEFT OUTER JOIN CSB_BOX M ON (A.UNIT_ID = M.UNIT_ID AND A.CSB_NUM = M.CSB_NUM)) ";
      } else {// 单头展开
        // Header-only mode has one join fewer, hence nine opening parentheses instead of ten.
        // Warehouses are looked up through WAREH and SYS_UNIT_OWNER by owner for their number, and
        // through SYS_UNIT for their name, on both the delivering and receiving side.
        sqlStr = "SELECT A.CSB_NUM, A.DOC_DATE, "
            + "A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
            + "A.WAREH_ID AS DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, "
            + "A.RCV_UNIT_ID, O.UNIT_CODE AS RCV_UNIT_CODE, O.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, Q.UNIT_NUM AS RCV_WAREH_NUM, R.UNIT_NAME AS RCV_WAREH_NAME, "
            + "A.FWDR_ID, J.UNIT_CODE AS FWDR_CODE, J.UNIT_NAME AS FWDR_NAME, A.PROGRESS FROM "
            + "(((((((((CSB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID AND A.UNIT_ID = C.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT O ON (A.RCV_UNIT_ID = O.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH P ON (A.RCV_WAREH_ID = P.WAREH_ID AND A.RCV_UNIT_ID = P.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (P.WAREH_ID = Q.UNIT_ID AND P.OWNER_ID = Q.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT R ON (A.RCV_WAREH_ID = R.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID))";
      }

      // Rows are ordered by company code and then consignment number.
      ProvideHelper.composeSql(ns, sqlStr, conditionSql.toString(), "", "",
          "B.UNIT_CODE, A.CSB_NUM", filtr, map);
      ns.setBigDecimal("UNIT_ID", cmpyId);
      // Only consignments whose CANCELLED flag is "F" are returned.
      ns.setString("CANCELLED", "F");
      ResultSet qrySet = ns.executeQuery();
      // Results are loaded into the RecordSet the caller placed in retVal.value, so the caller
      // must supply one.
      RecordSetHelper.loadFromResultSet(qrySet, rs);
      ns.close();
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
    return true;
  }
}
