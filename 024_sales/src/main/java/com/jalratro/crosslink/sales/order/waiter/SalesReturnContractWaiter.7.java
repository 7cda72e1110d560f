package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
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
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

// The list query of the sales return contract waiter. It maps field names to source columns,
// limits the rows by the user's data privileges and start date, runs the query, and loads the
// result into a record set.
public class SalesReturnContractWaiter implements SalesReturnContractHome {

	@Override
	public boolean list(Object filter, VariantHolder<Object> dataHolder, VariantHolder<String> message) throws RemoteException {
		try {       
        	RecordSet rs = (RecordSet)dataHolder.value;        	
        	HashMap map = new HashMap();
        	map.put("UNIT_ID", "A.UNIT_ID");
        	map.put("UNIT_CODE", "C.UNIT_CODE");
        	map.put("UNIT_NAME", "C.UNIT_NAME");
        	map.put("VENDER_ID", "B.VENDER_ID");
        	map.put("SRC_NUM", "A.SRC_NUM");
        	map.put("RTC_NUM", "A.RTC_NUM");
        	map.put("SRC_TYPE", "A.SRC_TYPE");
        	map.put("DOC_DATE", "B.DOC_DATE");
        	map.put("RTC_TYPE", "B.RTC_TYPE");
        	map.put("PSC_REQD", "B.PSC_REQD");
        	map.put("PSC_NUM", "B.PSC_NUM");
        	map.put("SLC_NUM", "Z.SLC_NUM");
        	map.put("MULTI_IMPL", "B.MULTI_IMPL");
        	map.put("TASKS_IN_DELIV", "B.TASKS_IN_DELIV");
        	map.put("TASKS_IN_RCV", "B.TASKS_IN_RCV");
        	map.put("VENDEE_ID", "B.VENDEE_ID");
        	map.put("VENDEE_CODE", "F.UNIT_CODE"); 
        	map.put("VENDEE_NAME", "F.UNIT_NAME");
        	map.put("VENDEE_NUM", "R.UNIT_NUM");
        	map.put("VDE_FSCL_UNIT_ID", "B.VDE_FSCL_UNIT_ID");
        	map.put("VDE_FSCL_UNIT_CODE", "M.UNIT_CODE"); 
        	map.put("VDE_FSCL_UNIT_NAME", "M.UNIT_NAME");
        	map.put("ST_UNIT_ID", "B.ST_UNIT_ID");
        	map.put("ST_UNIT_NUM", "S2.UNIT_CODE");
        	map.put("ST_UNIT_NAME", "S.UNIT_NAME");
        	map.put("ST_WAREH_ID", "B.ST_WAREH_ID");
        	map.put("ST_WAREH_NUM", "G.UNIT_NUM");
        	map.put("ST_WAREH_NAME", "H.UNIT_NAME");
        	map.put("VDE_WAREH_ID", "B.VDE_WAREH_ID");
        	map.put("VDE_WAREH_NUM", "V.UNIT_NUM");
        	map.put("VDE_WAREH_NAME", "W.UNIT_NAME");
        	map.put("SPL_ENABLED", "B.SPL_ENABLED");
        	map.put("EXBL_RATE", "B.EXBL_RATE");
        	map.put("VDE_INVD", "B.VDE_INVD");
        	map.put("PRC_AUTO_GEN", "B.PRC_AUTO_GEN");
        	map.put("PRC_GEN", "B.PRC_GEN");
        	map.put("PRC_AUTO_CHK", "B.PRC_AUTO_CHK");
        	map.put("VDR_FSCL_UNIT_ID", "B.VDR_FSCL_UNIT_ID");
        	map.put("VDR_FSCL_UNIT_CODE", "N.UNIT_CODE");
        	map.put("VDR_FSCL_UNIT_NAME", "N.UNIT_NAME");
        	map.put("END_UNIT_ID", "B.END_UNIT_ID");
        	map.put("END_UNIT_NUM", "T2.UNIT_NUM");
        	map.put("END_UNIT_NAME", "T.UNIT_NAME");
        	map.put("END_WAREH_ID", "B.END_WAREH_ID");
        	map.put("END_WAREH_NUM", "D.UNIT_NUM");
        	map.put("END_WAREH_NAME", "E.UNIT_NAME");     
        	map.put("VDR_WAREH_ID", "B.VDR_WAREH_ID");
        	map.put("VDR_WAREH_NUM", "X.UNIT_NUM");
        	map.put("VDR_WAREH_NAME", "Y.UNIT_NAME");
        	map.put("TRAN_UNIT_ID", "B.TRAN_UNIT_ID");
        	map.put("TRAN_UNIT_NUM", "X2.UNIT_NUM");
        	map.put("TRAN_UNIT_NAME", "Y2.UNIT_NAME");        	
        	map.put("SRC_AUTO_GEN", "B.SRC_AUTO_GEN");
        	map.put("SRC_AUTO_CHK", "B.SRC_AUTO_CHK");        	
        	map.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");
        	map.put("PRC_SITE", "B.PRC_SITE");        	
        	map.put("REQD_DATE", "B.REQD_DATE");
        	map.put("IS_CMS", "B.IS_CMS");
        	map.put("RTNA_INVD", "B.RTNA_INVD");
        	map.put("ACC_ENABLED", "B.ACC_ENABLED");
        	map.put("RTN_ACC_SITE", "B.RTN_ACC_SITE");    
        	map.put("ACC_VAL", "B.ACC_VAL"); 
        	map.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
        	map.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");           	
        	map.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");      
        	map.put("PROD_CAT_ID", "B.PROD_CAT_ID");	
        	map.put("PROD_CAT_NAME", "Q.PROD_CAT_NAME");
        	map.put("RTN_TYPE", "B.RTN_TYPE");
        	map.put("EXPD_DATE", "B.EXPD_DATE");
        	map.put("DELIV_MTHD", "B.DELIV_MTHD");
        	map.put("DELIV_PSTD", "B.DELIV_PSTD");
        	map.put("DELIV_PVN", "B.DELIV_PVN");
        	map.put("DELIV_CTY", "B.DELIV_CTY");
        	map.put("DELIV_DIST", "B.DELIV_DIST");
        	map.put("DELIV_ADDR", "B.DELIV_ADDR");
        	map.put("RCVR_NAME", "B.RCVR_NAME");
        	map.put("RCVR_TEL_NUM", "B.RCVR_TEL_NUM");
        	map.put("BXI_ENABLED", "B.BXI_ENABLED");
        	map.put("TTL_QTY", "B.TTL_QTY");
        	map.put("TTL_BOX", "B.TTL_BOX");
        	map.put("TTL_VAL", "B.TTL_VAL");
        	map.put("TTL_TAX", "B.TTL_TAX");
        	map.put("TTL_MKV", "B.TTL_MKV");
        	map.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
        	map.put("TTL_DELIV_BOX", "B.TTL_DELIV_BOX");
        	map.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");
        	map.put("TTL_DELIV_TAX", "B.TTL_DELIV_TAX");
        	map.put("TTL_DELIV_MKV", "B.TTL_DELIV_MKV");
        	map.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
        	map.put("TTL_RCV_BOX", "B.TTL_RCV_BOX");
        	map.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");
        	map.put("TTL_RCV_TAX", "B.TTL_RCV_TAX");
        	map.put("TTL_RCV_MKV", "B.TTL_RCV_MKV");
        	map.put("OPR_ID", "B.OPR_ID");
        	map.put("OPR_CODE", "J.PRSNL_CODE");
        	map.put("OPR_NAME", "J.FULL_NAME"); 	
        	map.put("OP_TIME", "B.OP_TIME");    
        	map.put("ST_RTC_NUM", "B.ST_RTC_NUM");  
        	map.put("END_RTC_NUM", "B.END_RTC_NUM");  
        	map.put("EFFECTIVE", "B.EFFECTIVE");
        	map.put("PROGRESS", "B.PROGRESS");
        	map.put("CANCELLED", "B.CANCELLED");
        	map.put("REMARKS", "B.REMARKS");
        	map.put("CHKR_ID", "A.CHKR_ID");
        	map.put("CHKR_NUM", "K.PRSNL_NUM");
        	map.put("CHKR_NAME", "L.FULL_NAME");
        	map.put("CHK_TIME", "A.CHK_TIME");
        	map.put("SUSPENDED", "A.SUSPENDED");        	
        	map.put("AF_REQD", "A.AF_REQD");
        	map.put("AF_BND", "A.AF_BND"); 
        	map.put("AF_BNDR_ID", "A.AF_BNDR_ID");
        	map.put("AF_BNDR_NUM", "P.PRSNL_NUM");
        	map.put("AF_BNDR_NAME", "O.FULL_NAME");
        	map.put("AF_BND_TIME", "A.AF_BND_TIME");
        	map.put("PR_FWDD", "A.PR_FWDD");        	         	
        	map.put("PRC_ATTR_1", "B.PRC_ATTR_1");
        	map.put("PRC_ATTR_2", "B.PRC_ATTR_2");
        	map.put("SRC_ATTR_1", "B.SRC_ATTR_1");
        	map.put("SRC_ATTR_2", "B.SRC_ATTR_2");
            // The returned value is compared with equals below, so a null value makes the
            // privilege branch fail and the call return false through the catch block.
            String vendeeDataPrivilegeField = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class)).getValue("SALES_DATA_PRIVILEGE_FIELD");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Every query is limited to the owner unit taken from the session, which is bound to
			// :UNIT_ID just before execution.
			StringBuffer whereSB = new StringBuffer(" A.UNIT_ID = :UNIT_ID");
			VariantHolder matchAll = new VariantHolder();
			VariantHolder ValueList = new VariantHolder();
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			// The OWNER_ID topic of the session context is the unit whose contracts are listed; it
			// fills the :UNIT_ID parameter below.
			BigDecimal allUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// A failed privilege lookup ends the method through the catch block, with the message
			// text becoming the exception text.
			if (!sysUserPa.examine(null, "SALES_RETURN_CONTRACT_VIEW", matchAll, ValueList, message)) {
				throw new Exception((String) message.value);
			}
			// The IN lists are built only when the privilege check reports that the user may not
			// see everything; ValueList then holds the allowed unit ids, which are joined into the
			// SQL text rather than bound as parameters.
			if (!((Boolean) (matchAll.value))) { // 如果不能查看所有客户/仓库
				BigDecimal[] unitIDs = (BigDecimal[]) (ValueList.value);
					// whereSB always starts with the unit condition, so this test is always true
					// here and the privilege clause is always joined with AND.
					if (whereSB.length() > 0) {
						whereSB.append(" AND ");
					}
					StringBuffer idJoint = new StringBuffer();
				  // The ids are joined with commas and no spaces, so ids 101, 102 and 205 give
				  // "101,102,205" inside the IN clause.
				  for (int i = 0; i < unitIDs.length; i++) {
					  if (i > 0) {
						  idJoint.append(",");
					  }
					  idJoint.append(unitIDs[i]);
				  }
				  // The outer parentheses keep the OR branch from binding with the rest of the
				  // filter. Without them, "A AND B.VENDEE_ID IN (...) OR B.VDR_WAREH_ID IN (...)"
				  // would let rows from other units through on the OR side.
				  whereSB.append("(");
				  // The system parameter picks which column the privilege list limits. "VENDEE"
				  // limits the vendee, "WAREHOUSE" the vendor warehouse, "VENDEE AND WAREHOUSE"
				  // requires both, and any other value falls through to the last branch, where
				  // either one is enough.
				  if (vendeeDataPrivilegeField.equals("VENDEE")){
					  whereSB.append("B.VENDEE_ID IN (");
					  whereSB.append(idJoint + ")");
				  }else if (vendeeDataPrivilegeField.equals("WAREHOUSE")){
					  whereSB.append("B.VDR_WAREH_ID IN (");
					  whereSB.append(idJoint + ")");
				  }else if (vendeeDataPrivilegeField.equals("VENDEE AND WAREHOUSE")){
					  whereSB.append("B.VENDEE_ID IN (");
					  whereSB.append(idJoint + ") ");
					  whereSB.append("AND B.VDR_WAREH_ID IN (");
					  whereSB.append(idJoint + ")");
				  }else{
					  whereSB.append("B.VENDEE_ID IN (");
					  whereSB.append(idJoint + ") ");
					  whereSB.append("OR B.VDR_WAREH_ID IN (");
					  whereSB.append(idJoint + ")");
				  }
				  whereSB.append(")");
				}
			VariantHolder startingDate = new VariantHolder();
			// The starting date limits how far back a user may see documents; when it is null, no
			// date limit is added.
			if (!sysUserPa.getStartingDate(null, startingDate, message)) {
				throw new Exception((String) message.value);
			}
			if (startingDate.value != null) { // 如果起始日期不为 null
				if (whereSB.length() > 0) {
					whereSB.append(" AND ");
				}
				// The date is formatted as yyyyMMdd, so a starting date of 5 March 2021 gives the
				// literal '20210305'. $STRTODATE$ is left in the SQL text as written.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				whereSB
						.append("(B.DOC_DATE >= $STRTODATE$('" + sdf.format(((Date) (startingDate.value))) + "'))");
			}
			// The map turns field names used in the filter into qualified source columns, so the
			// filter can name a field such as VENDEE_CODE and get F.UNIT_CODE. SRC A is inner
			// joined to RTC B and to SYS_UNIT C, so a row appears only when both exist. Every
			// other join is a left outer join, so a missing lookup only leaves its code or name
			// empty. The results are ordered by A.SRC_NUM.
			ProvideHelper.composeSql(
				ns,
				"SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDER_ID, A.SRC_NUM, A.RTC_NUM, "
				 + "A.SRC_TYPE, B.DOC_DATE, B.RTC_TYPE, A.SR_BRDG_MODE, B.IS_SR_ITMD, B.IS_PR_ITMD, "
				 + "B.PSC_REQD, B.PSC_NUM, Z.SLC_NUM, B.MULTI_IMPL, B.TASKS_IN_DELIV, "
				 + " B.TASKS_IN_RCV, U.PSA_CTLR, "
				 + "B.VENDEE_ID, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, R.UNIT_NUM AS VENDEE_NUM, "
				 + "B.VDE_FSCL_UNIT_ID, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, "
				 + "B.ST_UNIT_ID, S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, "
				 + "B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, H.UNIT_NAME AS ST_WAREH_NAME, "
				 + "B.VDE_WAREH_ID, V.UNIT_NUM AS VDE_WAREH_NUM, W.UNIT_NAME AS VDE_WAREH_NAME, "
				 + "B.SPL_ENABLED, "
				 + "B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_GEN, "
				 + "B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, B.TRAN_UNIT_ID, X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, "
				 + "B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, T.UNIT_NAME AS END_UNIT_NAME, "
				 + "B.END_WAREH_ID, D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, "
				 + "B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME, "
				 + "B.SRC_AUTO_GEN, "
				 + "B.SRC_AUTO_CHK, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, B.IS_CMS, B.RTNA_INVD, "
				 + "B.ACC_ENABLED, B.RTN_ACC_SITE, B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, "
				 + "B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_PVN, B.DELIV_CTY, "
				 + "B.DELIV_DIST, B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, "
				 + "B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, "
				 + "B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, "
				 + "B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, B.REMARKS, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, "
				 + "A.AF_REQD, A.AF_BND, A.AF_BNDR_ID, P.PRSNL_NUM AS AF_BNDR_NUM, O.FULL_NAME AS AF_BNDR_NAME, A.AF_BND_TIME, A.PR_FWDD, "
				 + " B.PRC_ATTR_1, B.PRC_ATTR_2, B.SRC_ATTR_1, B.SRC_ATTR_2 "
				 + " FROM   "
				 + "((((((((((((((((((((((((((((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
				 + " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID AND B.END_WAREH_ID = D.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) "
				+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) "
				+ "LEFT OUTER JOIN SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) "				
				 + " LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " 
				 + " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " 
				 + " LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_PRSNL O ON (A.AF_BNDR_ID = O.PRSNL_ID)) "
				 + " LEFT OUTER JOIN SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AF_BNDR_ID = P.PRSNL_ID)) "
				 + " LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID AND B.ST_UNIT_ID = S2.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT S ON (B.ST_UNIT_ID = S.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT_OWNER T2 ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) "				 
				 + " LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) "		
				 + " LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID)) "	
				 + " LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDER_ID = X2.OWNER_ID AND B.TRAN_UNIT_ID = X2.UNIT_ID)) "
				 + " LEFT OUTER JOIN SYS_UNIT Y2 ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) "		
				 + " LEFT OUTER JOIN VENDEE U ON (B.VENDER_ID = U.OWNER_ID AND B.VENDEE_ID = U.VENDEE_ID)) "		
				 + "LEFT OUTER JOIN SLC Z ON (B.PSC_NUM = Z.PSC_NUM))",
				whereSB.toString(), "", "", "A.SRC_NUM", filter, map);				
			// The parameter is bound only after composeSql has built the statement, because the
			// named parameter has to exist in the composed SQL first.
			ns.setBigDecimal("UNIT_ID", allUnitId);
        	ResultSet temp = ns.executeQuery();         	
        	// The rows are loaded into the record set the caller passed in dataHolder, so the
        	// caller has to supply a RecordSet there.
        	RecordSetHelper.loadFromResultSet(temp, rs);            
  
	        return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}
}
