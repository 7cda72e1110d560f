/*
 * Lists point-account transactions that the session's owner may see and loads them into the
 * caller's record set. The list method checks the POINT_ACCOUNT_TRANSACTION_VIEW permission for
 * the owner taken from the session context. It then builds an OR filter from the unit hierarchies
 * joined to that owner and passes the query, filter, field map and caller's args to
 * ProvideHelper.composeSql. Visibility depends on the transaction's customer owner and the
 * customer's hierarchy, not on an account table. Failures become a message and a false result.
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

import java.math.BigDecimal;
import java.util.HashMap;

public class PointAccountTransactionWaiter implements PointAccountTransactionHome {

	/**
	 * The customer's hierarchy comes from CUST, matched on both customer id and owner. The owner
	 * number comes from SYS_UNIT_OWNER with the transaction's unit as the owner. Because every
	 * join is a left outer join, missing matches yield nulls, not dropped rows.
	 */
	private static final String pointAccountTransactionSql = 
		"SELECT A.UNIT_ID, A.PA_TX_ID, A.FSCL_DATE, A.TX_TIME, A.CUST_ID, G.PRSNL_NUM AS CUST_NUM, H.FULL_NAME AS CUST_NAME, A.CUST_OWNER_ID, "
		+ "I.UNIT_NUM AS CUST_OWNER_NUM, J.UNIT_NAME AS CUST_OWNER_NAME, C.UNIT_HIER_ID, A.BRAND_ID, A.CARD_NUM, A.DOC_TYPE, "
		+ "A.DOC_UNIT_ID, D.UNIT_CODE AS DOC_UNIT_CODE, D.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM, A.PNT_PS, A.PNT_ENC, A.PNT_AVL, A.REMARKS "
		+ "FROM ((((((PA_TX A  LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID AND A.CUST_OWNER_ID = G.OWNER_ID)) "
		+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.CUST_OWNER_ID = I.UNIT_ID AND A.UNIT_ID = I.OWNER_ID)) "
		+ "LEFT OUTER JOIN SYS_UNIT J ON(A.CUST_OWNER_ID = J.UNIT_ID)) "
		+ "LEFT OUTER JOIN CUST C ON (A.CUST_ID = C.CUST_ID AND A.CUST_OWNER_ID = C.OWNER_ID)) " 
		+ "LEFT OUTER JOIN SYS_UNIT D ON (A.DOC_UNIT_ID = D.UNIT_ID)) ";
	
	@Override
	public boolean list(Object args, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// A refusal's message is rethrown so that the catch block returns it.
			if (!sysUserPaHome.validate(null,
					"POINT_ACCOUNT_TRANSACTION_VIEW", ownerId, message)) {
				throw new Exception(message.value);
			}
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			SysUnitHierarchyHome shh = WaiterFactory
					.getWaiter(SysUnitHierarchyHome.class);
			VariantHolder<Object> res = new VariantHolder<Object>();
			res.value = new RecordSet();
			// Starts as " OR " so each C.UNIT_HIER_ID term can be appended after it; one hierarchy
			// H1 gives " OR  C.UNIT_HIER_ID = 'H1'".
			String joinedHierString = " OR ";
			if (shh.listJoined(ownerId, res, message)) {
				RecordSet rs = (RecordSet) res.value;
				// Also accept customers in any unit hierarchy joined to the owner
				for (int i = 0; i < rs.recordCount(); ++i) {
					// Only later terms add their own OR, because the first one reuses the leading
					// " OR ".
					if (i == 0) {
						joinedHierString += " C.UNIT_HIER_ID = '"
								+ rs.getRecord(i).getField("UNIT_HIER_ID")
										.getString() + "'";
					} else {
						joinedHierString += " OR C.UNIT_HIER_ID = '"
								+ rs.getRecord(i).getField("UNIT_HIER_ID")
										.getString() + "'";
					}
				}
				// With no joined hierarchies the bare " OR " would leave a dangling operator, so
				// it is cleared and only the owner's customers without a hierarchy match.
				if (joinedHierString.equals(" OR "))
					joinedHierString = "";
				// Pairs each result field name with its qualified source column, for example
				// CUST_OWNER_NAME with J.UNIT_NAME, for composeSql to use alongside args.
				HashMap<String, String> map = new HashMap<String, String>();
				
				map.put("CUST_ID", "A.CUST_ID");
				map.put("CUST_NUM", "G.PRSNL_NUM");
				map.put("CUST_NAME", "H.FULL_NAME");
				map.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
				map.put("CUST_OWNER_NUM", "I.UNIT_NUM");
				map.put("CUST_OWNER_NAME", "J.UNIT_NAME");
		        map.put("UNIT_HIER_ID", "C.UNIT_HIER_ID");
		        map.put("BRAND_ID", "A.BRAND_ID");
		        map.put("CARD_NUM", "A.CARD_NUM");
		        map.put("DOC_TYPE", "A.DOC_TYPE");
		        map.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
		        map.put("DOC_UNIT_CODE", "D.UNIT_CODE");
		        map.put("DOC_UNIT_NAME", "D.UNIT_NAME");
		        map.put("DOC_NUM", "A.DOC_NUM");
		        map.put("PNT_PS", "A.PNT_PS");
		        map.put("PNT_ENC", "A.PNT_ENC");
		        map.put("PNT_AVL", "A.PNT_AVL");
		        map.put("REMARKS", "A.REMARKS");
				
		        // recordSet.value must already hold a RecordSet, because the rows are loaded into
		        // it.
		        RecordSet param = (RecordSet) recordSet.value;
		        // Rows pass if the customer owner is this owner and the customer has no hierarchy,
		        // or if the customer sits in a joined hierarchy.
		        ProvideHelper.composeSql(ns,
						pointAccountTransactionSql,
						"((A.CUST_OWNER_ID = :OWNER_ID AND C.UNIT_HIER_ID IS NULL) "
								+ joinedHierString + " )", "", "",
						"A.UNIT_ID, A.PA_TX_ID", args, map);
				// The binding must follow composition, because :OWNER_ID appears only in the
				// composed condition.
				ns.setBigDecimal("OWNER_ID", ownerId);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), param);
				ns.close();
				return true;
			} else
				throw new Exception(message.value);
		} catch (Exception e) {
			// The exception text goes into message, so a false return always comes with its
			// reason.
			ExceptionFormat.format(e, message);
			return false;
		}
	}
}
