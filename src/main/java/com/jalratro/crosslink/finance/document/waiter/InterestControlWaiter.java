/*
 * Loads interest control settings together with company, fiscal unit and operator details through
 * one shared query. detailQuery starts from COMPANY and left-joins IN_CTRL, so a company without
 * settings still yields a row whose settings and operator columns are null. get runs the query for
 * one unit id. list drops the WHERE clause and lets ProvideHelper build the SQL from the caller's
 * criteria.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.InterestControlHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Connection;

public class InterestControlWaiter implements InterestControlHome {
	/**
	 * F is matched on both the settings row's unit and the operator id, so OPR_NUM is the
	 * operator's number within that unit, while OPR_NAME comes from SYS_PRSNL.
	 */
	private static final String detailQuery =
	     "SELECT B.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
	   + "A.FSCL_UNIT_ID, C.UNIT_CODE AS FSCL_UNIT_CODE, "
	   + "C.UNIT_NAME AS FSCL_UNIT_NAME, "
	   + "D.DB_DAILY_IR,D.DB_IR_PERD,D.DB_LAST_IB_DATE,D.DB_LAST_IS_DATE,D.CR_DAILY_IR,D.CR_IR_PERD,D.CR_LAST_IB_DATE,D.CR_LAST_IS_DATE,"
	   + "D.OPR_ID, F.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, D.OP_TIME, "
	   + "D.REMARKS "
	   + "FROM ((((COMPANY A INNER JOIN SYS_UNIT B ON (A.COMPANY_ID = B.UNIT_ID)) "
	   + "LEFT OUTER JOIN SYS_UNIT C ON (A.FSCL_UNIT_ID = C.UNIT_ID)) "
	   + "LEFT OUTER JOIN IN_CTRL D ON (B.UNIT_ID = D.UNIT_ID)) "
	   + "LEFT OUTER JOIN SYS_PRSNL E ON (D.OPR_ID = E.PRSNL_ID)) "
	   + "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (D.UNIT_ID = F.OWNER_ID "
	   + "AND D.OPR_ID = F.PRSNL_ID) "
	   + "WHERE A.COMPANY_ID = :UNIT_ID";

	public boolean get(Object key,VariantHolder<Object> result,VariantHolder<String> message) throws RemoteException {
		try {
           BigDecimal unitId = (BigDecimal)key;
           // An empty holder gets a new TransientRecordSet. A null holder skips the query
           // entirely, and the method still returns true.
           if (result != null && result.value == null) {
			   result.value = new TransientRecordSet();
           }
           RecordSet resultSet = result == null ? null : (RecordSet)result.value;

           NamedStatement ps = new NamedStatement(TxUnit.getConnection());
           if (resultSet != null) {
        	   ps.prepare(detailQuery);
        	   ps.setBigDecimal("UNIT_ID", unitId);
        	   RecordSetHelper.loadFromResultSet(ps.executeQuery(), resultSet);
           }
           ps.close();
           // The method returns true even when no row matches, for example for an unknown unit id;
           // the caller then receives an empty record set.
           return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean list(Object criteria,VariantHolder<Object> result,VariantHolder<String> message) throws RemoteException {
		try {
           // Unlike get, no default is created here, so result.value must already hold a
           // RecordSet.
           RecordSet recordSet = (RecordSet)result.value;
           Connection conn = TxUnit.getConnection();
           NamedStatement ps = new NamedStatement(conn);
           // Cutting at the last "WHERE " removes the single-unit condition and keeps the FROM
           // clause, including its trailing space. The criteria and UNIT_CODE are then passed to
           // composeSql.
           ProvideHelper.composeSql(ps, detailQuery.substring(0, detailQuery.lastIndexOf("WHERE "))
        		   , "", "", "", "UNIT_CODE", criteria, null);
           RecordSetHelper.loadFromResultSet(ps.executeQuery(), recordSet);
           ps.close();
           return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}
}
