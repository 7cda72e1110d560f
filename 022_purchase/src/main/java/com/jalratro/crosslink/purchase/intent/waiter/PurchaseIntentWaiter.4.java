package com.jalratro.crosslink.purchase.intent.waiter;

import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PurchaseIntentWaiter implements PurchaseIntentHome {
  /*
   * Fills the purchase intent record set, applying the user's data-privilege
   * restrictions and the starting-date filter to the selection.
   */
  public boolean list(Object criteria, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      RecordSet result = (RecordSet) resultHolder.value;
      // The map links each result field name to the qualified column behind it, so a criteria
      // field such as VENDER_NAME is filtered on F.UNIT_NAME.
      HashMap fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("PUI_NUM", "A.PUI_NUM");
      fieldMap.put("PSI_NUM", "A.PSI_NUM");
      fieldMap.put("DOC_DATE", "B.DOC_DATE");
      fieldMap.put("PUI_TYPE", "A.PUI_TYPE");
      fieldMap.put("PSI_TYPE", "B.PSI_TYPE");
      fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("PUI_GEN", "B.PUI_GEN");
      fieldMap.put("PUI_AUTO_GEN", "B.PUI_AUTO_GEN");
      fieldMap.put("PUI_AUTO_CHK", "B.PUI_AUTO_CHK");
      fieldMap.put("VENDEE_ID", "B.VENDEE_ID");
      fieldMap.put("VENDER_ID", "B.VENDER_ID");
      fieldMap.put("VENDER_CODE", "F.UNIT_CODE");
      fieldMap.put("VENDER_NUM", "A1.UNIT_NUM");
      fieldMap.put("VENDER_NAME", "F.UNIT_NAME");
      fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
      fieldMap.put("VDR_INVD", "B.VDR_INVD");
      fieldMap.put("SLI_GEN", "B.SLI_GEN");
      fieldMap.put("SLI_AUTO_GEN", "B.SLI_AUTO_GEN");
      fieldMap.put("SLI_AUTO_CHK", "B.SLI_AUTO_CHK");
      fieldMap.put("TFR_NUM", "B.TFR_NUM");
      fieldMap.put("TFR_NAME", "M.TFR_NAME");
      fieldMap.put("RQD_CTRL", "B.RQD_CTRL");
      fieldMap.put("REQD_DATE", "B.REQD_DATE");
      fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");
      fieldMap.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
      fieldMap.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
      fieldMap.put("SRC_DOC_UNIT_CODE", "Q.UNIT_CODE");
      fieldMap.put("SRC_DOC_UNIT_NAME", "Q.UNIT_NAME");
      fieldMap.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
      fieldMap.put("PROD_CAT_ID", "B.PROD_CAT_ID");
      fieldMap.put("PROD_CAT_NAME", "CA.PROD_CAT_NAME");
      fieldMap.put("ORD_TYPE", "B.ORD_TYPE");
      fieldMap.put("TTL_QTY", "B.TTL_QTY");
      fieldMap.put("TTL_BOX", "B.TTL_BOX");
      fieldMap.put("TTL_VAL", "B.TTL_VAL");
      fieldMap.put("TTL_TAX", "B.TTL_TAX");
      fieldMap.put("TTL_MKV", "B.TTL_MKV");
      fieldMap.put("OPR_ID", "B.OPR_ID");
      fieldMap.put("OPR_CODE", "J.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "J.FULL_NAME");
      fieldMap.put("OP_TIME", "B.OP_TIME");
      fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
      fieldMap.put("PROGRESS", "B.PROGRESS");
      fieldMap.put("CANCELLED", "B.CANCELLED");
      fieldMap.put("ST_PSI_NUM", "B.ST_PSI_NUM");
      fieldMap.put("END_PSI_NUM", "B.END_PSI_NUM");
      // END_UNIT_ID, ST_UNIT_ID and related fields come from the joined start and end PSI rows (SP
      // and EP), not from this document's own PSI row B.
      fieldMap.put("END_UNIT_ID", "EP.VENDEE_ID");
      fieldMap.put("END_UNIT_NAME", "EF.UNIT_NAME");
      fieldMap.put("END_UNIT_NUM", "EF1.UNIT_NUM");
      fieldMap.put("END_WAREH_ID", "EP.RCV_WAREH_ID");
      fieldMap.put("END_WAREH_NUM", "EG.UNIT_NUM");
      fieldMap.put("END_WAREH_NAME", "EH.UNIT_NAME");
      fieldMap.put("ST_UNIT_ID", "SP.VENDER_ID");
      fieldMap.put("ST_UNIT_NAME", "SF.UNIT_NAME");
      fieldMap.put("ST_UNIT_NUM", "SF1.UNIT_NUM");
      // This key maps ST_WAREH_ID to SP.RCV_WAREH_ID, while the SELECT list fills ST_WAREH_ID from
      // SP.DELIV_WAREH_ID.
      fieldMap.put("ST_WAREH_ID", "SP.RCV_WAREH_ID");
      fieldMap.put("ST_WAREH_NUM", "SG.UNIT_NUM");
      fieldMap.put("ST_WAREH_NAME", "SH.UNIT_NAME");
      fieldMap.put("REMARKS", "B.REMARKS");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "L.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("TRAN_UNIT_ID", "B.TRAN_UNIT_ID");
      fieldMap.put("TRAN_UNIT_NUM", "N.UNIT_NUM");
      fieldMap.put("TRAN_UNIT_NAME", "O.UNIT_NAME");
      //加上用户数据权限
      SysParameterHome sysParameter=(SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String fieldName=sysParameter.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      // The base condition is never empty, so the sbWhere.length() > 0 checks below always append
      // " AND "; every later clause narrows this unit-scoped filter.
      StringBuffer sbWhere=new StringBuffer("A.UNIT_ID = :UNIT_ID");
      SysUserPaHome sysUserPaHome= (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      BigDecimal owner_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      VariantHolder isAll=new VariantHolder();
      VariantHolder owners=new VariantHolder();
      // A null first argument is passed with the PURCHASE_INTENT_VIEW right; the call reports
      // through isAll whether every owner is visible and through owners which owner ids are.
      boolean resulta = sysUserPaHome.examine((BigDecimal)null,"PURCHASE_INTENT_VIEW", isAll,
                                   owners,errorHolder);
      // A false return means the privilege lookup failed; its message in errorHolder is rethrown
      // and reaches the caller through the catch block.
      if (!resulta) {
        throw new Exception((String)errorHolder.value);
      }
      // When isAll is true, no privilege clause is added and only the unit and date conditions
      // apply.
      if(!((Boolean) isAll.value).booleanValue()){
        BigDecimal[] onwers=(BigDecimal[])(owners.value);
        if(sbWhere.length()>0){
          sbWhere.append(" AND ");
        }
        StringBuffer str=new StringBuffer();
        // The owner ids are joined with commas for an IN list; for example, ids 3 and 7 give
        // "3,7", which yields "B.VENDER_ID IN (3,7)".
        for(int i=0; i<onwers.length; i++){
          if(i>0){
            str.append(",");
          }
          str.append(onwers[i]);
        }
        // The whole privilege condition sits in one pair of parentheses so that the OR form cannot
        // combine with the surrounding AND clauses into a different meaning.
        sbWhere.append("(");
        // The PURCHASE_DATA_PRIVILEGE_FIELD parameter picks which columns the owner list
        // restricts; any value other than the three named ones falls through to the
        // vendor-OR-warehouse rule.
        if(fieldName.equals("VENDER")){
          sbWhere.append("B.VENDER_ID IN (");
          sbWhere.append(str+")");
        }else if(fieldName.equals("WAREHOUSE")){
          sbWhere.append("B.RCV_WAREH_ID IN (");
          sbWhere.append(str+")");
        }else if(fieldName.equals("VENDER AND WAREHOUSE")){
          sbWhere.append("B.VENDER_ID IN (");
          sbWhere.append(str+") ");
          sbWhere.append("AND B.RCV_WAREH_ID IN (");
          sbWhere.append(str+")");
        }else{
          sbWhere.append("B.VENDER_ID IN (");
          sbWhere.append(str+") ");
          sbWhere.append("OR B.RCV_WAREH_ID IN (");
          sbWhere.append(str+")");
        }
        sbWhere.append(")");
      }
      //加上统一起始日期控制 Begin
      VariantHolder startingDate = new VariantHolder();
      // A start date comes from the user's settings; when none is set, no date restriction is
      // added.
      boolean result1 = sysUserPaHome.getStartingDate((BigDecimal)null,startingDate,errorHolder);
      if (!result1) {
        throw new Exception((String)errorHolder.value);
      }
      if(startingDate.value!=null){
        if(sbWhere.length()>0){
          sbWhere.append(" AND ");
        }
        // The start date is formatted as yyyyMMdd and passed to the $STRTODATE$ placeholder, so
        // documents dated on the starting day itself are kept; for example, a start of 1 March
        // 2024 yields B.DOC_DATE >= $STRTODATE$('20240301').
        sbWhere.append("(B.DOC_DATE >= $STRTODATE$('"+new SimpleDateFormat("yyyyMMdd").format((Date)startingDate.value)+"'))");
      }
     //加上统一起始日期控制 End
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The SQL is composed from the base SELECT, the privilege and date conditions in sbWhere,
      // and the caller's criteria, with rows ordered by PUI_NUM.
      ProvideHelper.composeSql(stmt,
              "SELECT A.UNIT_ID, " +
              "C.UNIT_CODE, " +
              "C.UNIT_NAME, " +
             "A.PUI_NUM, " +
             "A.PSI_NUM, " +
             "B.DOC_DATE, " +
             "A.PUI_TYPE, " +
             "B.PSI_TYPE, " +
             "B.RCV_WAREH_ID, " +
             "D.UNIT_NUM AS RCV_WAREH_NUM, " +
             "E.UNIT_NAME AS RCV_WAREH_NAME, " +
             "B.PUI_GEN, " +
             "B.PUI_AUTO_GEN, " +
             "B.PUI_AUTO_CHK, " +
             "B.VENDEE_ID, " +
             " B.VENDER_ID, " +
             "F.UNIT_CODE AS VENDER_CODE, " +
             "F.UNIT_NAME AS VENDER_NAME, " +
             "A1.UNIT_NUM AS VENDER_NUM, " +
             " B.DELIV_WAREH_ID, " +
             "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
             "H.UNIT_NAME AS DELIV_WAREH_NAME, " +
             "B.VDR_INVD, " +
             "B.SLI_GEN, " +
             "B.SLI_AUTO_GEN, " +
             "B.SLI_AUTO_CHK, " +
             "B.TFR_NUM, " +
             "M.TFR_NAME, " +
             "B.RQD_CTRL, " +
             "B.REQD_DATE, " +
             "B.BXI_ENABLED, " +
             "B.SRC_DOC_TYPE, " +
             "B.SRC_DOC_UNIT_ID, " +
             "Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, " +
             "Q.UNIT_NAME AS SRC_DOC_UNIT_NAME, " +
             "B.SRC_DOC_NUM, " +
             "B.PROD_CAT_ID, " +
             "CA.PROD_CAT_NAME, " +
             "B.ORD_TYPE,  " +
             "B.TTL_QTY, " +
             "B.TTL_BOX, " +
             "B.TTL_VAL, " +
             "B.TTL_TAX, " +
             "B.TTL_MKV, " +
             "B.OPR_ID, " +
             "J.PRSNL_CODE AS OPR_CODE, " +
             "J.FULL_NAME AS OPR_NAME, " +
             "B.OP_TIME, " +
             "B.EFFECTIVE, " +
             "B.PROGRESS, " +
             "B.CANCELLED, " +
             "B.ST_PSI_NUM, " +
             "B.END_PSI_NUM, " +
             "SP.VENDER_ID AS ST_UNIT_ID, " + //起始单位
             "SF.UNIT_NAME AS ST_UNIT_NAME, " +
             "SF1.UNIT_NUM AS ST_UNIT_NUM, " +
             "SP.DELIV_WAREH_ID AS ST_WAREH_ID, " + //起始仓库
             "SG.UNIT_NUM AS ST_WAREH_NUM, " +
             "SH.UNIT_NAME AS ST_WAREH_NAME, " +
             "EP.VENDEE_ID AS END_UNIT_ID, " + //终止单位
             "EF.UNIT_NAME AS END_UNIT_NAME, " +
             "EF1.UNIT_NUM AS END_UNIT_NUM, " +
             "EP.RCV_WAREH_ID AS END_WAREH_ID, " + //终止仓库
             "EG.UNIT_NUM AS END_WAREH_NUM, " +
             "EH.UNIT_NAME AS END_WAREH_NAME, " +
             "B.TRAN_UNIT_ID, " +
             "N.UNIT_NUM AS TRAN_UNIT_NUM, " +
             "O.UNIT_NAME AS TRAN_UNIT_NAME, " +
             "A.CHKR_ID,  " +
             "K.PRSNL_NUM AS CHKR_NUM, " +
             "L.FULL_NAME AS CHKR_NAME, " +
             "A.CHK_TIME, " +
             "A.SUSPENDED, " +
             "B.REMARKS " +
             "FROM " +
             "((((((((((((((((((((((((((((((PUI A " +
             "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) " +
             "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
             "LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (B.VENDEE_ID = A1.OWNER_ID AND B.VENDER_ID = A1.UNIT_ID)) " +
             "LEFT OUTER JOIN WAREH H1 ON (B.DELIV_WAREH_ID = H1.WAREH_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (H1.OWNER_ID = G.OWNER_ID AND H1.WAREH_ID = G.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
             "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
             "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
             "LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM)) " +
             " LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.OWNER_ID AND B.TRAN_UNIT_ID = N.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT O ON (B.TRAN_UNIT_ID = O.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID)) " +
             "LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM)) " +
             " LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID)) " +
             "LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID)) " +
             "LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM)) " +
             " LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID)) " +
             "LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID)) " +
             "LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))", sbWhere.toString(),
              "", "", "PUI_NUM", criteria,fieldMap);

      // UNIT_ID is bound to the session's OWNER_ID, so only purchase intents owned by the current
      // unit are returned whatever the criteria say.
      stmt.setBigDecimal("UNIT_ID", owner_id);

      // Rows are appended to the RecordSet the caller supplied in resultHolder; the method does
      // not replace it.
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(),result);
      stmt.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);

      return false;
    }
  }

}
