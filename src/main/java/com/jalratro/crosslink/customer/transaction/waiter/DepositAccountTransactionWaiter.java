/*
 * Lists deposit-account transactions that the session's owner may see and loads them into the
 * caller's record set. The list method first checks CUSTOMER.DEPOSIT through AttributeJudger and
 * then checks the DEPOSIT_ACCOUNT_TRANSACTION_VIEW permission for the owner taken from the session
 * context. It then asks the unit hierarchy service for the hierarchies joined to that owner and
 * turns them into an extra OR filter. That filter, the base query, a field-to-column map and the
 * caller's args go to ProvideHelper.composeSql, and the owner id is bound to :OWNER_ID. Any
 * failure along the way becomes a message and a false result.
 */
package com.jalratro.crosslink.customer.transaction.waiter;

import com.jalratro.crosslink.customer.transaction.homeintf.PointAccountTransactionHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

public class DepositAccountTransactionWaiter implements PointAccountTransactionHome {
	
	/**
	 * Every join is a left outer join, so each DA_TX row is kept even when its account, document
	 * unit or customer is missing, and those columns then come back null; the filter's B.OWNER_ID
	 * and B.UNIT_HIER_ID come from the account table DA.
	 */
	private static final String depositAccountTransactionSql =
					  "SELECT A.UNIT_ID, A.DA_TX_ID, A.FSCL_DATE, A.TX_TIME, "
					+ "A.DA_ID, A.EGC_SN, A.CUST_ID, A.CUST_OWNER_ID, D.PRSNL_CODE AS CUST_CODE, "
					+ "Y.PRSNL_NUM AS CUST_NUM, D.FULL_NAME AS CUST_NAME, B.OWNER_ID, B.DA_SN, B.UNIT_HIER_ID, "
					+ "A.CARD_NUM, A.DOC_TYPE, A.DOC_UNIT_ID, "
					+ "C.UNIT_CODE AS DOC_UNIT_CODE, C.UNIT_NAME AS DOC_UNIT_NAME, "
					+ "A.DOC_NUM, A.DEP_VAL, A.PAY_VAL, A.BALANCE, A.REMARKS "
					+ "FROM ((((DA_TX A LEFT OUTER JOIN DA B ON (A.DA_ID = B.DA_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT C ON (A.DOC_UNIT_ID = C.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL_OWNER Y ON (A.CUST_ID = Y.PRSNL_ID AND A.CUST_OWNER_ID = Y.OWNER_ID)) "
					+ "LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_ID = D.PRSNL_ID))";
	
	public boolean list(Object args, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// On refusal, the message that validate filled is rethrown, so the catch block hands
			// it back to the caller.
			if (!sysUserPaHome.validate(null,
					"DEPOSIT_ACCOUNT_TRANSACTION_VIEW", ownerId, message))
				throw new Exception(message.value);
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			SysUnitHierarchyHome shh = WaiterFactory
					.getWaiter(SysUnitHierarchyHome.class);
			VariantHolder<Object> res = new VariantHolder<Object>();
			res.value = new RecordSet();
			// The string starts as " OR " so hierarchy terms can be appended after it; for
			// example, hierarchies H1 and H2 give " OR  B.UNIT_HIER_ID = 'H1' OR B.UNIT_HIER_ID =
			// 'H2'".
			String joinedHierString = " OR ";
			if (shh.listJoined(ownerId, res, message)) {
				RecordSet rs = (RecordSet) res.value;
				// Also accept accounts in any unit hierarchy joined to the owner
				for (int i = 0; i < rs.recordCount(); ++i) {
					// The first term gets no OR of its own because the initial " OR " already
					// supplies one.
					if (i == 0) {
						joinedHierString += " B.UNIT_HIER_ID = '"
								+ rs.getRecord(i).getField("UNIT_HIER_ID")
										.getString() + "'";
					} else {
						joinedHierString += " OR B.UNIT_HIER_ID = '"
								+ rs.getRecord(i).getField("UNIT_HIER_ID")
										.getString() + "'";
					}
				}
				// With no joined hierarchies only " OR " is left, which would end the condition
				// with a dangling OR, so it is dropped and only the owner's accounts without a
				// hierarchy match.
				if (joinedHierString.equals(" OR "))
					joinedHierString = "";
				// Pairs each result field name with the qualified column it comes from, so aliased
				// fields such as CUST_CODE resolve to D.PRSNL_CODE; the map is passed with args to
				// composeSql.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UNIT_ID", "A.UNIT_ID");
				map.put("DA_TX_ID", "A.DA_TX_ID");
				map.put("FSCL_DATE", "A.FSCL_DATE");
				map.put("TX_TIME", "A.TX_TIME");
		        map.put("DA_ID", "A.DA_ID");
		        map.put("CUST_ID", "A.CUST_ID");
		        map.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
		        map.put("CUST_CODE", "D.PRSNL_CODE");
		        map.put("CUST_NUM", "Y.PRSNL_NUM");
		        map.put("CUST_NAME", "D.FULL_NAME");
				map.put("EGC_SN", "A.EGC_SN");
				map.put("OWNER_ID", "B.OWNER_ID");
		        map.put("DA_SN", "B.DA_SN");
		        map.put("UNIT_HIER_ID", "B.UNIT_HIER_ID");
		        map.put("CARD_NUM", "A.CARD_NUM");
		        map.put("DOC_TYPE", "A.DOC_TYPE");
		        map.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
		        map.put("DOC_UNIT_CODE", "C.UNIT_CODE");
		        map.put("DOC_UNIT_NAME", "C.UNIT_NAME");
		        map.put("DOC_NUM", "A.DOC_NUM");
		        map.put("DEP_VAL", "A.DEP_VAL");
		        map.put("PAY_VAL", "A.PAY_VAL");
		        map.put("BALANCE", "A.BALANCE");
		        map.put("REMARKS", "A.REMARKS");
				
		        // The caller must put a RecordSet in recordSet.value, because the rows are loaded
		        // into that object.
		        RecordSet param = (RecordSet) recordSet.value;
		        // The fixed condition admits accounts of this owner that have no hierarchy, plus
		        // accounts in any joined hierarchy.
		        ProvideHelper.composeSql(ns,
						depositAccountTransactionSql,
						"((B.OWNER_ID = :OWNER_ID AND B.UNIT_HIER_ID IS NULL) "
								+ joinedHierString + " )", "", "",
						"A.UNIT_ID, A.DA_TX_ID", args, map);
				// The owner is bound after composition, because :OWNER_ID only exists in the
				// composed condition.
				ns.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), param);
				ns.close();
				return true;
			} else
				throw new Exception(message.value);
		} catch (Exception e) {
			// ExceptionFormat writes the reason into message, which is where callers read it when
			// false is returned.
			ExceptionFormat.format(e, message);
			return false;
		}
	}
}
