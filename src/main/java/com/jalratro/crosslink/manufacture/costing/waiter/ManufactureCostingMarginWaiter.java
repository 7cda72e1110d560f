/*
 * Answers the margin list request on the server. It first checks that the MANUFACTURE feature is
 * enabled and that the user has the margin privilege. It then runs one SQL query that sets each
 * order's planned unit cost per product class against the unit cost recorded in MCS. The rows go
 * into the caller's record set. Any failure returns false with a message instead of throwing.
 */
package com.jalratro.crosslink.manufacture.costing.waiter;

import com.jalratro.crosslink.manufacture.costing.homeintf.ManufactureCostingMarginHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.util.HashMap;

public class ManufactureCostingMarginWaiter implements ManufactureCostingMarginHome{
	public boolean list(Object condition, VariantHolder<Object> outData,
			VariantHolder<String> msg) throws RemoteException {

		try {
			AttributeJudger.checkEnabled("MANUFACTURE");

			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null,
					"MANUFACTURE_COSTING_MARGIN",
					Global.UNKNOWN_ID, msg)) {
				throw new Exception(msg.value);
			}
			// The caller must pass a RecordSet in outData; the frame sends an empty
			// TransientRecordSet, and the rows are loaded into it.
			RecordSet rs = (RecordSet) outData.value;
            // Translates the client's condition names into SQL expressions, so a filter on
            // DIFF_UNIT_COST compares the computed difference.
            HashMap fieldMap = new HashMap();
            
            fieldMap.put("MFO_NUM", "C.MFO_NUM");
            fieldMap.put("DOC_DATE", "C.DOC_DATE");
            fieldMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "C.PROD_NAME");
            fieldMap.put("EDITION", "C.EDITION");
            fieldMap.put("PLND_UNIT_COST", "C.PLND_UNIT_COST");
            fieldMap.put("ACT_UNIT_COST", "D.UNIT_COST");
            fieldMap.put("DIFF_UNIT_COST", "C.PLND_UNIT_COST - D.UNIT_COST");
            
            // Planned unit cost is SUM(FIN_VAL)/SUM(FIN_QTY) per order and class; for example,
            // values 300 and 200 over quantities 10 and 15 give 500/25 = 20. The outer join to MCS
            // leaves actual and difference null where no sheet row exists.
            String sqlStatement = "SELECT C.MFO_NUM, C.DOC_DATE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
            		              "C.EDITION, C.PLND_UNIT_COST, D.UNIT_COST AS ACT_UNIT_COST, C.PLND_UNIT_COST - " +
            		              "D.UNIT_COST AS DIFF_UNIT_COST FROM ((SELECT A.MFO_NUM,A.DOC_DATE,D.PROD_CLS_ID, " +
            		              "D.PROD_CLS_CODE, D.PROD_NAME, D.EDITION, SUM(B.FIN_VAL) / SUM(B.FIN_QTY) AS " +
            		              "PLND_UNIT_COST FROM (((MFO A LEFT OUTER JOIN MFO_DTL B ON(A.UNIT_ID = B.UNIT_ID " +
            		              "AND A.MFO_NUM = B.MFO_NUM)) LEFT OUTER JOIN PRODUCT C ON(B.PROD_ID = C.PROD_ID)) " +
            		              "LEFT OUTER JOIN PROD_CLS D ON(C.PROD_CLS_ID = D.PROD_CLS_ID)) ";
            
           // Only effective, uncancelled orders with PROGRESS 'CL' are counted.
           sqlStatement += "WHERE A.EFFECTIVE = 'T' AND A.PROGRESS = 'CL' AND A.CANCELLED = 'F' " ;
            
           sqlStatement += "GROUP BY A.MFO_NUM,A.DOC_DATE,D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
        		           "D.PROD_NAME, D.EDITION ) C LEFT OUTER JOIN (SELECT MFO_NUM, PROD_CLS_ID, " +
        		           "UNIT_COST FROM MCS "; 
           
           sqlStatement += "WHERE EFFECTIVE = 'T' AND CANCELLED = 'F' "; 
           
           sqlStatement += ") D ON(C.MFO_NUM = D.MFO_NUM AND C.PROD_CLS_ID = D.PROD_CLS_ID)) ";
           
           NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

           // Adds the client's condition through fieldMap and sorts by order number, date and
           // class code.
           ProvideHelper.composeSql(stmt, sqlStatement, "", "", "", "C.MFO_NUM, C.DOC_DATE, C.PROD_CLS_CODE ",condition, fieldMap);

           RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
           stmt.close();

           return true;
		} catch (Exception ex) {

			// Any failure, including a refused privilege, comes back as false with its cause in msg.
			msg.value = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			return false;
		}
	}
}
