/*
 * Lists consignment (DCS) rows of one unit for tracing, loading the query result into the
 * RecordSet the caller passes in d. The WHERE text is built in three steps: fixed cancelled and
 * unit conditions, then a unit list from the user permission check when the user is not cleared
 * for all units, then a lower DOC_DATE bound from the system starting date. The GROUP_BY entry of
 * queryMode picks one of three SELECT texts, two of which add a joined CSB or BOX detail column.
 * ProvideHelper.composeSql merges the chosen text, the WHERE text, the caller's filter and the
 * field map into the statement before any parameter is bound. Any failure is formatted into
 * errorMessage and reported as a false return.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.transport.homeintf.DelivererConsignmentTraceHome;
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

/**
 *
 * This is the stateless waiter class of
 * <b>DelivererConsignmentTrace</b>.
 *
 * <h3>Description</h3>
 * <p>
 * Lists deliverer consignments (DCS) for tracing.
 */
public class DelivererConsignmentTraceWaiter
    implements DelivererConsignmentTraceHome {

  public DelivererConsignmentTraceWaiter() {
  }

  /**
   * query for result dataset
   */
  public boolean list(BigDecimal unitId, Object queryMode,
                      Object filter, VariantHolder<Object> d,
                      VariantHolder<String> errorMessage) throws RemoteException {

    try {
      // d.value must already hold a RecordSet; the rows are appended to it, and a value of any
      // other type fails the cast and ends in a false return.
      RecordSet rs = (RecordSet) d.value;
      // Keys are the column aliases of the SELECT texts below and values are their qualified
      // source expressions; the map goes to composeSql together with the caller's filter.
      HashMap internalFields = new HashMap();
      internalFields.put("DCS_NUM","A.DCS_NUM");
      internalFields.put("DOC_DATE","A.DOC_DATE");
      internalFields.put("UNIT_ID","A.UNIT_ID");
      internalFields.put("UNIT_CODE","B.UNIT_CODE");
      internalFields.put("UNIT_NAME","B.UNIT_NAME");
      internalFields.put("RCV_WAREH_ID","A.WAREH_ID");
      internalFields.put("RCV_WAREH_NUM","D.UNIT_NUM");
      internalFields.put("RCV_WAREH_NAME","E.UNIT_NAME");
      internalFields.put("DELIV_UNIT_ID","A.DELIV_UNIT_ID");
      internalFields.put("DELIV_UNIT_CODE","O.UNIT_CODE");
      internalFields.put("DELIV_UNIT_NAME","O.UNIT_NAME");
      internalFields.put("DELIV_WAREH_ID","A.DELIV_WAREH_ID");
      internalFields.put("DELIV_WAREH_NUM","Q.UNIT_NUM");
      internalFields.put("DELIV_WAREH_NAME","R.UNIT_NAME");
      internalFields.put("FWDR_ID","A.FWDR_ID");
      internalFields.put("FWDR_CODE","J.UNIT_CODE");
      internalFields.put("FWDR_NAME","J.UNIT_NAME");
      internalFields.put("PROGRESS","A.PROGRESS");


      // The statement runs on the current transaction's connection from TxUnit.
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Both named parameters in this text are bound only after composeSql has built the full
      // statement.
      String preWhereStatement = " A.CANCELLED = :CANCELLED AND A.UNIT_ID = :UNIT_ID";


      //业务员权限
      VariantHolder ifAll = new VariantHolder() ;
      VariantHolder v1 = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Checks the CONSIGNMENT_TRACE permission; on success ifAll holds a Boolean and v1 holds the
      // unit ids the user may see, and a false return becomes an exception carrying the message.
      if (!sysUserPaHome.examine(null, "CONSIGNMENT_TRACE", ifAll, v1, errorMessage)) {
        throw new Exception(errorMessage.value);
      }
      boolean isAll = ( (Boolean) ifAll.value).booleanValue();
      // A user cleared for all units gets no extra unit condition.
      if( !isAll){
        BigDecimal[] uids = (BigDecimal[])v1.value;

        // The base condition is never empty, so this check always adds the AND.
        if(preWhereStatement.length() >0)
          preWhereStatement += " AND ";
        preWhereStatement += "(A.UNIT_ID IN (";
        // Unit ids are written into the text as numbers, so ids 3 and 7 give " AND (A.UNIT_ID IN
        // (3,7))" with no bound parameters.
        for( int i=0; i<uids.length; i++){
          if( i > 0)
            preWhereStatement += ",";
          preWhereStatement += uids[i];
        }
        preWhereStatement += "))";
      }

      //系统开帐日期在用户录入的值之前
      VariantHolder startingDate = new VariantHolder();
      // A null starting date adds no date bound.
      if (!sysUserPaHome.getStartingDate(null, startingDate,
                                         errorMessage)) {
        throw new Exception( (errorMessage.value));
      }
      if( null != startingDate.value ){
        if(preWhereStatement.length() >0)
          preWhereStatement += " AND ";
        // The date is rendered as eight digits, year then month then day, and placed inside the
        // $STRTODATE$ marker in the SQL text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String ssdate = sdf.format( (Date) startingDate.value);
        preWhereStatement += "(A.DOC_DATE >= $STRTODATE$('" + ssdate + "'))";
      }

      String preFromWhereSqlPrefix = "";

      // queryMode must be a HashMap with a String under GROUP_BY; a missing key leaves groupby
      // null, so equals throws and the method returns false.
      HashMap M = (HashMap)queryMode;
      String groupby = (String)M.get("GROUP_BY");
      // CSB mode left-joins DCS_CSB on unit and DCS number, so a consignment appears once per
      // matching CSB row, or once with a null CSB_NUM when it has none.
      if( groupby.equals("CSB")){
        // Registering CSB_NUM lets the caller's filter name the extra column in this mode only.
        internalFields.put("CSB_NUM","K.CSB_NUM");
        // Each join closes one of the leading parentheses, so their count must stay equal to the
        // number of joins when a join is added or removed.
        preFromWhereSqlPrefix = "SELECT A.DCS_NUM, " +
                            "A.DOC_DATE, " +
                            "K.CSB_NUM, " +
                            "A.UNIT_ID, " +
                            "B.UNIT_CODE, " +
                            "B.UNIT_NAME, " +
                            "A.WAREH_ID AS RCV_WAREH_ID, " +
                            "D.UNIT_NUM AS RCV_WAREH_NUM, " +
                            "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                            "A.DELIV_UNIT_ID, " +
                            "O.UNIT_CODE AS DELIV_UNIT_CODE, " +
                            "O.UNIT_NAME AS DELIV_UNIT_NAME, " +
                            "A.DELIV_WAREH_ID, " +
                            "Q.UNIT_NUM AS DELIV_WAREH_NUM, " +
                            "R.UNIT_NAME AS DELIV_WAREH_NAME, " +
                            "A.FWDR_ID, " +
                            "J.UNIT_CODE AS FWDR_CODE, " +
                            "J.UNIT_NAME AS FWDR_NAME, " +
                            "A.PROGRESS " +
                            "FROM ((((((((((DCS A " +
                            "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                            "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID AND A.UNIT_ID = C.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT O ON (A.DELIV_UNIT_ID = O.UNIT_ID)) " +
                            "LEFT OUTER JOIN WAREH P ON (A.DELIV_WAREH_ID = P.WAREH_ID AND A.DELIV_UNIT_ID = P.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (P.WAREH_ID = Q.UNIT_ID AND P.OWNER_ID = Q.OWNER_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT R ON (A.DELIV_WAREH_ID = R.UNIT_ID)) " +
                            "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID)) " +
                            "LEFT OUTER JOIN DCS_CSB K ON (A.UNIT_ID = K.UNIT_ID AND A.DCS_NUM = K.DCS_NUM))";
      }
      else if( groupby.equals("BOX")){
        // BOX_CODE is registered only in BOX mode, matching the DCS_BOX join below.
        internalFields.put("BOX_CODE","M.BOX_CODE");
        // The DCS_BOX left join gives one row per box of a consignment, and one row with a null
        // BOX_CODE when there are none.
        preFromWhereSqlPrefix = "SELECT A.DCS_NUM, " +
                                "A.DOC_DATE, " +
                                "M.BOX_CODE, " +
                                "A.UNIT_ID, " +
                                "B.UNIT_CODE, " +
                                "B.UNIT_NAME, " +
                                "A.WAREH_ID AS RCV_WAREH_ID, " +
                                "D.UNIT_NUM AS RCV_WAREH_NUM,"+
                                "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                                "A.DELIV_UNIT_ID, " +
                                "O.UNIT_CODE AS DELIV_UNIT_CODE, " +
                                "O.UNIT_NAME AS DELIV_UNIT_NAME, " +
                                "A.DELIV_WAREH_ID, " +
                                "Q.UNIT_NUM AS DELIV_WAREH_NUM, " +
                                "R.UNIT_NAME AS DELIV_WAREH_NAME, " +
                                "A.FWDR_ID, " +
                                "J.UNIT_CODE AS FWDR_CODE, " +
                                "J.UNIT_NAME AS FWDR_NAME, " +
                                "A.PROGRESS " +
                                "FROM ((((((((((DCS A " +
                                "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                                "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID AND A.UNIT_ID = C.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT O ON (A.DELIV_UNIT_ID = O.UNIT_ID)) " +
                                "LEFT OUTER JOIN WAREH P ON (A.DELIV_WAREH_ID = P.WAREH_ID AND A.DELIV_UNIT_ID = P.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (P.WAREH_ID = Q.UNIT_ID AND P.OWNER_ID = Q.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT R ON (A.DELIV_WAREH_ID = R.UNIT_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID)) " +
                                "LEFT OUTER JOIN DCS_BOX M ON (A.UNIT_ID = M.UNIT_ID AND A.DCS_NUM = M.DCS_NUM)) ";
      }
      else{
        // Any other GROUP_BY value uses this text, which has no detail join and so one fewer
        // leading parenthesis.
        preFromWhereSqlPrefix = "SELECT A.DCS_NUM, "+
                                "A.DOC_DATE, " +
                                "A.UNIT_ID, " +
                                "B.UNIT_CODE, " +
                                "B.UNIT_NAME, " +
                                "A.WAREH_ID AS RCV_WAREH_ID, " +
                                "D.UNIT_NUM AS RCV_WAREH_NUM, " +
                                "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                                "A.DELIV_UNIT_ID, " +
                                "O.UNIT_CODE AS DELIV_UNIT_CODE, " +
                                "O.UNIT_NAME AS DELIV_UNIT_NAME, " +
                                "A.DELIV_WAREH_ID, " +
                                "Q.UNIT_NUM AS DELIV_WAREH_NUM, " +
                                "R.UNIT_NAME AS DELIV_WAREH_NAME, " +
                                "A.FWDR_ID, " +
                                "J.UNIT_CODE AS FWDR_CODE, " +
                                "J.UNIT_NAME AS FWDR_NAME, " +
                                "A.PROGRESS FROM (((((((((DCS A " +
                                "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                                "LEFT OUTER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID AND A.UNIT_ID = C.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT O ON (A.DELIV_UNIT_ID = O.UNIT_ID)) " +
                                "LEFT OUTER JOIN WAREH P ON (A.DELIV_WAREH_ID = P.WAREH_ID AND A.DELIV_UNIT_ID = P.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (P.WAREH_ID = Q.UNIT_ID AND P.OWNER_ID = Q.OWNER_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT R ON (A.DELIV_WAREH_ID = R.UNIT_ID)) " +
                                "LEFT OUTER JOIN SYS_UNIT J ON (A.FWDR_ID = J.UNIT_ID))";
      }

      String groupByStatement = "";
      // Rows are sorted by unit code and then by consignment number within each unit.
      String orderByStatemet = "B.UNIT_CODE, A.DCS_NUM";
      // The caller's filter and internalFields are merged here with the prefix and WHERE text;
      // groupByStatement and the fifth argument are empty.
      ProvideHelper.composeSql(ns,preFromWhereSqlPrefix,preWhereStatement,groupByStatement,"",orderByStatemet,filter,internalFields);
      ns.setBigDecimal("UNIT_ID",unitId);
      // Only rows whose CANCELLED flag is F are listed.
      ns.setString("CANCELLED","F");
      ResultSet rset = ns.executeQuery();

      // Moves every row of the result into the caller's RecordSet.
      RecordSetHelper.loadFromResultSet(rset,rs);

      ns.close();

      return true;

    }
    catch (Exception ex) {
      // The exception text goes into errorMessage for the caller, and the false return signals the
      // failure.
      ExceptionFormat.format(ex, errorMessage);
      return false;
    }
  }

}
