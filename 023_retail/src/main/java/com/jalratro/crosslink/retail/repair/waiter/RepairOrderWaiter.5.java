package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

public class RepairOrderWaiter implements RepairOrderHome {

    /**
     * Lists repair orders visible to the session's owner unit. Returns true after filling
     * result.value; on any failure, including a disabled module or a failed permission check,
     * returns false with the message formatted into errorMsg.
     */
    public boolean list(Object args, VariantHolder<Object> result, VariantHolder<String> errorMsg)
    throws RemoteException {
      try {
        // Fails first when the RETAIL.REPAIR attribute is disabled, before any permission or
        // database work.
        AttributeJudger.checkEnabled("RETAIL.REPAIR");
        RecordSet data = (RecordSet) result.value;

        VariantHolder attrsHolder = new VariantHolder();
        VariantHolder dataHolder = new VariantHolder();

        SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
        // The REPAIR_ORDER_VIEW right is checked with a null first argument; attrsHolder and
        // dataHolder are filled by the check but are never read here. A failed check is turned
        // into an exception so it is reported through the same catch path.
        if(!sysUserPaHome.examine(null, "REPAIR_ORDER_VIEW", attrsHolder, dataHolder, errorMsg)) {
          throw new Exception((String) errorMsg.value);
        }

        // Maps client-side field names to qualified SQL columns so ProvideHelper.composeSql can
        // turn filter and sort conditions in args into SQL on the right table alias. A field
        // missing from this map cannot be filtered on, even if it is selected. Keep each alias in
        // step with the FROM clause: for example CUST_NUM maps to G.PRSNL_NUM, the customer number
        // joined through SYS_PRSNL_OWNER for the order's CUST_OWNER_ID.
        HashMap colMap = new HashMap();
        
        colMap.put("UNIT_ID", "A.UNIT_ID");
        colMap.put("RPO_NUM", "A.RPO_NUM");
        colMap.put("UNIT_NAME", "B.UNIT_NAME");
        colMap.put("UNIT_CODE", "B.UNIT_CODE");
        colMap.put("DOC_DATE", "A.DOC_DATE");
        colMap.put("REP_KIND", "A.REP_KIND");
        colMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
        colMap.put("PROD_CODE", "E.PROD_CODE");
        colMap.put("PROD_NAME", "F.PROD_NAME");
        colMap.put("BRAND_ID", "F.BRAND_ID");
        colMap.put("IS_CMS", "A.IS_CMS");
        colMap.put("REP_TRK_NUM", "A.REP_TRK_NUM");
        colMap.put("REP_PROD_ID","A.REP_PROD_ID");
        colMap.put("REP_PROD_VAL", "A.REP_PROD_VAL");
        colMap.put("REP_REQM", "A.REP_REQM");
        colMap.put("REQD_DATE", "A.REQD_DATE");
        colMap.put("APLCT_DESC", "A.APLCT_DESC");
        colMap.put("URGENT", "A.URGENT");
        colMap.put("TRBL_KIND", "A.TRBL_KIND");
        colMap.put("TRBL_TYPE", "A.TRBL_TYPE");
        colMap.put("TRBL_DESC", "A.TRBL_DESC");
        colMap.put("JDG_RSLT", "A.JDG_RSLT");
        colMap.put("STL_REP_KIND", "A.STL_REP_KIND");
        colMap.put("RSP_PTY", "A.RSP_PTY");
        colMap.put("REPAIRER", "A.REPAIRER");
        colMap.put("REP_MTHD", "A.REP_MTHD");
        colMap.put("REP_DESC", "A.REP_DESC");
        colMap.put("RPL_PROD_ID", "A.RPL_PROD_ID");
        colMap.put("RPL_PROD_UID", "A.RPL_PROD_UID");
        colMap.put("RPL_PROD_VAL", "A.RPL_PROD_VAL");
        colMap.put("REP_FEE", "A.REP_FEE");
        colMap.put("VAL_DIFF", "A.VAL_DIFF");
        colMap.put("STL_VAL", "A.STL_VAL");
        colMap.put("SP_TH_VAL", "A.SP_TH_VAL");
        colMap.put("EST_FEE", "A.EST_FEE");
        colMap.put("PAID_IN_ADV", "A.PAID_IN_ADV");
        colMap.put("PP_TH_VAL", "A.PP_TH_VAL");
        colMap.put("SMT_MODE", "A.SMT_MODE");
        colMap.put("SMT_TRK_NUM", "A.SMT_TRK_NUM");
        colMap.put("CARD_NUM", "A.CARD_NUM");
        colMap.put("RTN_MODE", "A.RTN_MODE");
        colMap.put("RTN_TRK_NUM", "A.RTN_TRK_NUM");
        colMap.put("CUST_ID", "A.CUST_ID");
        colMap.put("CUST_NUM", "G.PRSNL_NUM");
        colMap.put("CUST_NAME", "A.CUST_NAME");
        colMap.put("CUST_TEL_NUM", "A.CUST_TEL_NUM");
        colMap.put("DELIV_PSTD", "A.DELIV_PSTD");
        colMap.put("DELIV_PVN", "A.DELIV_PVN");
        colMap.put("DELIV_CTY", "A.DELIV_CTY");
        colMap.put("DELIV_DIST", "A.DELIV_DIST");
        colMap.put("DELIV_ADDR", "A.DELIV_ADDR");

        // Each warehouse gets its number from SYS_UNIT_OWNER under the warehouse's own owner (C,
        // C2, C3) and its name from SYS_UNIT (D, R, S); the two lookups are independent, so either
        // can be null while the other is filled.
        colMap.put("REG_WAREH_ID", "A.REG_WAREH_ID");
        colMap.put("REG_WAREH_NUM", "C.UNIT_NUM");
        colMap.put("REG_WAREH_NAME", "D.UNIT_NAME");

        colMap.put("RT_WAREH_ID", "A.RT_WAREH_ID");
        colMap.put("RT_WAREH_NUM", "C2.UNIT_NUM");
        colMap.put("RT_WAREH_NAME", "R.UNIT_NAME");

        colMap.put("STL_WAREH_ID", "A.STL_WAREH_ID");
        colMap.put("STL_WAREH_NUM", "C3.UNIT_NUM");
        colMap.put("STL_WAREH_NAME", "S.UNIT_NAME");

        colMap.put("JDG_WAREH_ID", "A.JDG_WAREH_ID");
        colMap.put("REP_WAREH_ID", "A.REP_WAREH_ID");
        colMap.put("RCL_WAREH_ID", "A.RCL_WAREH_ID");
        colMap.put("RIS_WAREH_ID", "A.RIS_WAREH_ID");

       
        colMap.put("REG_FSCL_DATE", "A.REG_FSCL_DATE");
        colMap.put("STL_FSCL_DATE", "A.STL_FSCL_DATE");
        colMap.put("RPL_PROD_CODE", "E1.PROD_CODE");
        colMap.put("RPL_PROD_NAME", "F1.PROD_NAME");

        colMap.put("REG_FSCL_UNIT_ID", "A.REG_FSCL_UNIT_ID");
        colMap.put("REG_FSCL_UNIT_CODE", "M.UNIT_CODE");
        colMap.put("REG_FSCL_UNIT_NAME", "M.UNIT_NAME");

        colMap.put("STL_FSCL_UNIT_ID", "A.STL_FSCL_UNIT_ID");
        colMap.put("STL_FSCL_UNIT_CODE", "N.UNIT_CODE");
        colMap.put("STL_FSCL_UNIT_NAME", "N.UNIT_NAME");

        colMap.put("REP_FSCL_UNIT_ID", "A.REP_FSCL_UNIT_ID");
        colMap.put("REP_FSCL_UNIT_CODE", "Q.UNIT_CODE");
        colMap.put("REP_FSCL_UNIT_NAME", "Q.UNIT_NAME");
        
        colMap.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
        colMap.put("CUST_OWNER_NUM", "I.UNIT_NUM");
        colMap.put("CUST_OWNER_NAME", "J.UNIT_NAME");
        
        // Operator and settler numbers are looked up under the order's UNIT_ID as owner, so a
        // person with no owner record for that unit shows a null number but still a name.
        colMap.put("OPR_ID", "A.OPR_ID");       
        colMap.put("OPR_NUM", "K.PRSNL_NUM");
        colMap.put("OPR_NAME", "L.FULL_NAME");
        colMap.put("OP_TIME", "A.OP_TIME");
        colMap.put("STLR_ID", "A.STLR_ID");
        colMap.put("STLR_NUM", "O.PRSNL_NUM");
        colMap.put("STLR_NAME", "P.FULL_NAME");
        colMap.put("STL_TIME", "A.STL_TIME");
        colMap.put("EFFECTIVE", "A.EFFECTIVE");
        colMap.put("PROGRESS","A.PROGRESS");
        colMap.put("SUSPENDED","A.SUSPENDED");
        colMap.put("CANCELLED","A.CANCELLED");
        colMap.put("REMARKS", "A.REMARKS");

        colMap.put("LAST_STEP_NUM", "A.LAST_STEP_NUM");
        // The OP.* entries come from the RPO_OP row whose STEP_NUM equals the order's
        // LAST_STEP_NUM, so they describe only the latest step. Orders with no step still appear,
        // with these columns null, because that join is an outer join.
        colMap.put("OP_WAREH_ID", "OP.OP_WAREH_ID");
        colMap.put("OP_UNIT_ID", "OP.OP_UNIT_ID");
        colMap.put("CPD_UNIT_ID", "OP.CPD_UNIT_ID");
        colMap.put("CPD_WAREH_ID", "OP.CPD_WAREH_ID");
        colMap.put("RPO_OP", "OP.RPO_OP");
        
        colMap.put("DS_STLD","A.DS_STLD");
        colMap.put("RT_STLD","A.RT_STLD");
        colMap.put("FEE_STLD","A.FEE_STLD");
        colMap.put("MON_STLD","A.MON_STLD");
        
        // The statement uses the transaction unit's current connection.
        NamedStatement stmt = new NamedStatement(
            TxUnit.getConnection());

        // Orders of the current unit, or orders with an operation step done by or passed to it
        ProvideHelper.composeSql(
            stmt,
                        "SELECT A.UNIT_ID, A.RPO_NUM, B.UNIT_NAME, B.UNIT_CODE, A.DOC_DATE, " +
                        "A.REP_KIND, A.UNIT_HIER_ID," + 
                        "E.PROD_CODE, A.RLB_NUM, A.STL_RLB_NUM, F.PROD_NAME, F.BRAND_ID, " +                         
                        " A.IS_CMS, A.REP_TRK_NUM, A.REP_PROD_ID, A.REP_PROD_UID, A.REP_PROD_VAL, " +
                        "A.REP_REQM, A.REQD_DATE, A.APLCT_DESC, A.URGENT, " +
                        "A.TRBL_KIND, A.TRBL_TYPE,T.TRBL_NAME, A.TRBL_DESC, A.JDG_RSLT, A.STL_REP_KIND, A.RSP_PTY, A.REPAIRER, " +
                        "A.REP_MTHD, A.REP_DESC, A.RPL_PROD_ID, A.RPL_PROD_UID, A.RPL_PROD_VAL, " + 
                        "A.REP_FEE, A.VAL_DIFF, A.STL_VAL, A.SP_TH_VAL, A.EST_FEE, A.PAID_IN_ADV, A.PP_TH_VAL, " +
                        "A.SMT_MODE, A.SMT_TRK_NUM, A.CARD_NUM, A.RTN_MODE, A.RTN_TRK_NUM, " +  
                        "A.CUST_ID, G.PRSNL_NUM AS CUST_NUM, A.CUST_NAME, A.CUST_OWNER_ID, " +                        
                        "A.CUST_TEL_NUM, A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, " + 
                        "A.REG_WAREH_ID, C.UNIT_NUM AS REG_WAREH_NUM, D.UNIT_NAME AS REG_WAREH_NAME, " +
                        "A.RT_WAREH_ID, C2.UNIT_NUM AS RT_WAREH_NUM, R.UNIT_NAME AS RT_WAREH_NAME, " +
                        "A.STL_WAREH_ID, C3.UNIT_NUM AS STL_WAREH_NUM, S.UNIT_NAME AS STL_WAREH_NAME, " +
                        "A.JDG_WAREH_ID, A.REP_WAREH_ID, A.RCL_WAREH_ID, A.RIS_WAREH_ID, "+
                        "A.REG_FSCL_DATE, A.STL_FSCL_DATE," +                         
                        "E1.PROD_CODE AS RPL_PROD_CODE, F1.PROD_NAME AS RPL_PROD_NAME, "+
                        "A.REG_FSCL_UNIT_ID, M.UNIT_CODE AS REG_FSCL_UNIT_CODE, M.UNIT_NAME AS REG_FSCL_UNIT_NAME, " +
                        "A.STL_FSCL_UNIT_ID, N.UNIT_CODE AS STL_FSCL_UNIT_CODE, N.UNIT_NAME AS STL_FSCL_UNIT_NAME, " +
                        "A.REP_FSCL_UNIT_ID, Q.UNIT_CODE AS REP_FSCL_UNIT_CODE, Q.UNIT_NAME AS REP_FSCL_UNIT_NAME, " + 
                        "A.OPR_ID, K.PRSNL_NUM AS OPR_NUM, L.FULL_NAME AS OPR_NAME, A.OP_TIME, A.STLR_ID, O.PRSNL_NUM AS STLR_NUM, " + 
                        "P.FULL_NAME AS STLR_NAME, A.STL_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, " +
                        "A.REMARKS, A.LAST_STEP_NUM, OP.OP_WAREH_ID, OP.OP_UNIT_ID, OP.CPD_UNIT_ID, OP.CPD_WAREH_ID, OP.RPO_OP, OP.IS_REV AS IS_REV," +
                        "OP.REMARKS AS OP_REMARKS, A.DS_STLD, A.RT_STLD, A.FEE_STLD, A.MON_STLD, A.RPO_ATTR_1, A.RPO_ATTR_2 FROM " + 
                        
                        "((((((((((((((((((((((((((SELECT A1.UNIT_ID, A1.RPO_NUM, A1.DOC_DATE, " +
                        "A1.REP_KIND, A1.UNIT_HIER_ID, A1.RLB_NUM, A1.STL_RLB_NUM, A1.IS_CMS, A1.REP_TRK_NUM, A1.REP_PROD_ID, A1.REP_PROD_UID, " +
                        "A1.REP_PROD_VAL, A1.REP_REQM, A1.REQD_DATE, A1.APLCT_DESC, A1.URGENT, " +
                        "A1.TRBL_KIND, A1.TRBL_TYPE, A1.TRBL_DESC, A1.JDG_RSLT, A1.STL_REP_KIND, A1.RSP_PTY, A1.REPAIRER, " +
                        "A1.REP_MTHD, A1.REP_DESC, A1.RPL_PROD_ID, A1.RPL_PROD_UID, A1.RPL_PROD_VAL, " + 
                        "A1.REP_FEE, A1.VAL_DIFF, A1.STL_VAL, A1.SP_TH_VAL, A1.EST_FEE, A1.PAID_IN_ADV, A1.PP_TH_VAL, " +
                        "A1.SMT_MODE, A1.SMT_TRK_NUM, A1.CARD_NUM, A1.RTN_MODE, A1.RTN_TRK_NUM," + 
                        "A1.CUST_ID, A1.CUST_NAME, A1.CUST_OWNER_ID, " +                        
                        "A1.CUST_TEL_NUM, A1.DELIV_PSTD, A1.DELIV_PVN, A1.DELIV_CTY, A1.DELIV_DIST, A1.DELIV_ADDR, " +  
                        "A1.REG_WAREH_ID, A1.RT_WAREH_ID, A1.STL_WAREH_ID, " +
                        "A1.JDG_WAREH_ID, A1.REP_WAREH_ID, A1.RCL_WAREH_ID, A1.RIS_WAREH_ID, " +                        
                        "A1.REG_FSCL_DATE, A1.STL_FSCL_DATE, " +
                        "A1.REG_FSCL_UNIT_ID, A1.STL_FSCL_UNIT_ID, A1.REP_FSCL_UNIT_ID, " +
                        "A1.OPR_ID,A1.OP_TIME, A1.STLR_ID, A1.STL_TIME, A1.EFFECTIVE, A1.PROGRESS, " +
                        "A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, A1.LAST_STEP_NUM,A1.DS_STLD, A1.RT_STLD, A1.FEE_STLD, A1.MON_STLD, "+ 
                        "A1.RPO_ATTR_1, A1.RPO_ATTR_2 FROM RPO A1 " +
                        "WHERE A1.UNIT_ID =:UNIT_ID OR EXISTS (SELECT 1 FROM RPO_OP OL WHERE OL.RPO_NUM= A1.RPO_NUM AND " +
                        "(OL.OP_UNIT_ID = :OP_UNIT_ID OR OL.CPD_UNIT_ID = :CPD_UNIT_ID))) A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                        
                    "LEFT OUTER JOIN PRODUCT E ON (A.REP_PROD_ID =E.PROD_ID)) " + 
                    "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN PRODUCT E1 ON (A.RPL_PROD_ID =E1.PROD_ID)) " +
                    "LEFT OUTER JOIN PROD_CLS F1 ON (E1.PROD_CLS_ID = F1.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID AND A.CUST_OWNER_ID = G.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL L ON (A.OPR_ID = L.PRSNL_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER O ON (A.STLR_ID = O.PRSNL_ID AND A.UNIT_ID = O.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL P ON (A.STLR_ID = P.PRSNL_ID)) " +
                    "LEFT OUTER JOIN WAREH D1 ON (A.REG_WAREH_ID = D1.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT D ON (A.REG_WAREH_ID = D.UNIT_ID)) " +
                    
                    "LEFT OUTER JOIN WAREH R1 ON (A.RT_WAREH_ID = R1.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER C2 ON (R1.WAREH_ID = C2.UNIT_ID AND R1.OWNER_ID = C2.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT R ON (A.RT_WAREH_ID = R.UNIT_ID)) " +
                    
                    "LEFT OUTER JOIN WAREH S1 ON (A.STL_WAREH_ID = S1.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER C3 ON (S1.WAREH_ID = C3.UNIT_ID AND S1.OWNER_ID = C3.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT S ON (A.STL_WAREH_ID = S.UNIT_ID)) " +
                    
                    
                    "LEFT OUTER JOIN SYS_UNIT M ON (A.REG_FSCL_UNIT_ID = M.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT N ON (A.STL_FSCL_UNIT_ID = N.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT Q ON (A.REP_FSCL_UNIT_ID = Q.UNIT_ID)) " +
                    
                    "LEFT OUTER JOIN TRBL_TYPE T ON (A.TRBL_TYPE = T.TRBL_TYPE)) " +
        			
                		"LEFT OUTER JOIN RPO_OP OP ON (OP.RPO_NUM = A.RPO_NUM AND OP.STEP_NUM = A.LAST_STEP_NUM))",

            "", "", "", "A.RPO_NUM", args, colMap);
        // The session's OWNER_ID is bound to all three named parameters, so an order is listed
        // when the current owner unit registered it, performed one of its steps, or was the
        // counterpart of a step. The value is cast straight to BigDecimal, so a session that
        // stores it as another type fails here.
        BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
            getContext()
            .getTopic("OWNER_ID");
        
        // Each named parameter is set separately even though they share one value; the statement
        // only accepts one binding per name, so leaving any of the three unset fails the query.
        stmt.setBigDecimal("UNIT_ID", ownerId);
        stmt.setBigDecimal("OP_UNIT_ID", ownerId);
        stmt.setBigDecimal("CPD_UNIT_ID", ownerId);
        
        // Rows are loaded into the caller's RecordSet taken from result.value; nothing new is put
        // back into result, so the caller must supply a non-null RecordSet or a
        // NullPointerException is reported through errorMsg.
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), data);

        return true;
      }
      catch (Exception e) {
        // Every exception, including the permission failure thrown above, ends here, so callers
        // see only false plus the formatted message and never a thrown exception.
        ExceptionFormat.format(e, errorMsg);
      }

      return false;
    }


    }
