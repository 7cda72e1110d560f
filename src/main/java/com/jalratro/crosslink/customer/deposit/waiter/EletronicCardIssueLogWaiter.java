/*
 * Lists electronic card issue log entries for one owner. It first runs a feature check and a
 * view-permission check. It then queries EC_ISS_LOG joined to the card, deposit account and
 * personnel tables, narrows the rows to accounts of the given owner plus the caller's condition,
 * and loads them into the caller's RecordSet. Failures of any step come back as a false return
 * with the formatted reason in errorHolder, not as an exception.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.intf.EletronicCardIssueLog;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class EletronicCardIssueLogWaiter implements EletronicCardIssueLog {

	/**
	 * Every join is a left outer join, so a log row still appears when its customer or operator
	 * personnel rows are missing; those columns then come back null. CUST_NUM needs both CUST_ID
	 * and CUST_OWNER_ID to match. The owner filter that list adds still requires a matching
	 * account row.
	 */
	private static final String listQuery =
		"SELECT A.CARD_NUM, A.CUST_ID, A.CUST_OWNER_ID, E.PRSNL_NUM AS CUST_NUM, D.FULL_NAME AS CUST_NAME, A.CUST_BND, C.DA_ID, " +
		"C.OWNER_ID, C.DA_TYPE, C.BALANCE, A.ISS_MODE, A.DEST_ADDR, A.OPR_ID, F.PRSNL_CODE AS OPR_CODE, F.FULL_NAME AS OPR_NAME, " +
		"A.OP_TIME, $DATEVALUE$(OP_TIME) AS OP_DATE FROM (((((EC_ISS_LOG A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) " +
		"LEFT OUTER JOIN DA C ON (B.DA_ID = C.DA_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_ID = D.PRSNL_ID))" +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.CUST_ID = E.PRSNL_ID AND A.CUST_OWNER_ID = E.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) ";

	@Override
	public boolean list(
			BigDecimal ownerId,
			Object condition,
			VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// A failed validate leaves its reason in errorHolder; rethrowing it lets the catch
			// below format it and return false.
			if (!sysUserPaHome.validate(null, "ELETRONIC_CARD_LOG_VIEW", Global.UNKNOWN_ID, errorHolder))
				throw new Exception(errorHolder.value);
			// recordHolder.value must already hold a RecordSet; rows are loaded into that
			// instance, not returned as a new one.
			RecordSet recordSet = (RecordSet)recordHolder.value;
			// Maps each column name the result exposes to the qualified expression that produces
			// it in listQuery. It is handed to composeSql together with the caller's condition.
			HashMap<String, String> columnMap = new HashMap<String, String>();
			columnMap.put("CARD_NUM", "A.CARD_NUM");
			columnMap.put("CUST_ID", "A.CUST_ID");
			columnMap.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
			columnMap.put("CUST_NUM", "E.PRSNL_NUM");
			columnMap.put("CUST_NAME", "D.FULL_NAME");
			columnMap.put("CUST_BND", "A.CUST_BND");
			columnMap.put("DA_ID", "C.DA_ID");
			columnMap.put("OWNER_ID", "C.OWNER_ID");
			columnMap.put("DA_TYPE", "C.DA_TYPE");
			columnMap.put("BALANCE", "C.BALANCE");
			columnMap.put("ISS_MODE", "A.ISS_MODE");
			columnMap.put("DEST_ADDR", "A.DEST_ADDR");
			columnMap.put("OPR_ID", "A.OPR_ID");
			columnMap.put("OPR_CODE", "F.PRSNL_CODE");
			columnMap.put("OPR_NAME", "F.FULL_NAME");
			columnMap.put("OP_TIME", "A.OP_TIME");
			columnMap.put("OP_DATE", "$DATEVALUE$(OP_TIME) ");
			NamedStatement namedStatement =
				new NamedStatement(TxUnit.getConnection());
			// The fixed where clause holds the OWNER_ID placeholder. Its value can only be bound
			// after composeSql has prepared the statement.
			ProvideHelper.composeSql
			    (namedStatement, listQuery,
			     "C." + "OWNER_ID" + " = :" + "OWNER_ID",
			     "", "", "A.CARD_NUM", condition, columnMap);
			namedStatement.setBigDecimal("OWNER_ID", ownerId);
			ResultSet rs = namedStatement.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, recordSet);
			namedStatement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}
}
