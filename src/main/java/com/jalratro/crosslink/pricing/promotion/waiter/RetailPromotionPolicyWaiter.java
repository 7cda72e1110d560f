/*
 * Manages retail promotion policies: it stores and reads each policy header in TPP and its child
 * rows in TPP_DTL, TPP_SHOP, TPP_SHOP_UG, TPP_CGD, TPP_CUST and TPP_ATTR, moves the policy's
 * status, and checks which policies and customers qualify and whether activation codes can be
 * used. A policy is keyed by an Object[] of {retailer id as BigDecimal, policy number as String}.
 * getStructure, get, add and modify share one array order: header, detail, shop, shop group,
 * customer grade, customer, attribute. Every statement runs on TxUnit.getConnection(), so it joins
 * the caller's transaction. Write methods call TxUnit.setRollback() on failure, then register
 * download notifications and run WedgeManager hooks on success.
 */
package com.jalratro.crosslink.pricing.promotion.waiter;

import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 零售促销政策业务对象实现
 */
public class RetailPromotionPolicyWaiter implements RetailPromotionPolicyHome {

	/**
	 * Base query for the policy header; callers append their own WHERE on alias A. SYS_PRSNL gives
	 * the operator's full name, and SYS_PRSNL_OWNER gives the operator's number as seen by the
	 * retailer. Both are left outer joins, so a policy whose operator has no matching person row
	 * is still returned, with null OPR_NUM and OPR_NAME.
	 */
	private static final String policySql =
		"SELECT A.RETAILER_ID, A.TPP_NUM, A.TPP_NAME, A.FROM_DATE, A.TO_DATE, A.FROM_TIME," +
		"A.UNIT_HIER_ID, A.TO_TIME, A.UNLIMITED, A.BRAND_ID, A.CUST_SCP, A.CUST_LMT, A.CUST_GR_TIMES, A.ACT_FML, A.TPP_STATUS, A.OPR_ID, C.PRSNL_NUM AS OPR_NUM," +
		" B.FULL_NAME AS OPR_NAME, A.UPD_TIME, A.REMARKS" +
		" FROM ((TPP A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.RETAILER_ID = C.OWNER_ID AND A.OPR_ID = C.PRSNL_ID))";
	/**
	 * Shop rows of a policy. The key columns are not selected because every caller filters on
	 * A.RETAILER_ID and A.TPP_NUM. The shop number comes from SYS_UNIT_OWNER, matched on the owner
	 * recorded in SHOP. All joins are outer, so a shop id with no SHOP or SYS_UNIT row still
	 * yields a row with null number and name.
	 */
	private static final String shopSql =
		"SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME" +
		" FROM (((TPP_SHOP A LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D.SHOP_ID = C.UNIT_ID AND D.OWNER_ID = C.OWNER_ID))";
	/**
	 * Shop-group rows of a policy. This is an inner join, so a TPP_SHOP_UG row whose group is
	 * missing from SYS_UG is not returned.
	 */
	private static final String shopUgSql =
		"SELECT A.UG_ID, B.UG_NUM, B.UG_NAME" + 
		" FROM TPP_SHOP_UG A INNER JOIN SYS_UG B ON (A.UG_ID = B.UG_ID) ";
	/**
	 * Detail lines of a policy. TPP_PARM holds the pipe-separated key=value text that
	 * checkDistinctScope parses.
	 */
	private static final String dtlSql = "SELECT A.LINE_NUM, A.TPP_TYPE, A.TPP_PARM FROM TPP_DTL A";
	/**
	 * Customer grades attached to a policy. It carries no joins and is filtered by the caller.
	 */
	private static final String cgdSql = "SELECT A.CUST_GRD FROM TPP_CGD A";
	/**
	 * Customer list of a policy, with number and name scoped to the customer's owner. Both joins
	 * are inner, so a customer without a matching person or owner row is left out.
	 */
	private static final String custSql =
		"SELECT A.CUST_ID, A.CUST_OWNER_ID, C.PRSNL_NUM AS CUST_NUM, B.FULL_NAME AS CUST_NAME" +
		" FROM ((TPP_CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) INNER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.CUST_OWNER_ID = C.OWNER_ID))";
	/**
	 * Attribute rows of a policy. The query has no table alias, so get filters it with unqualified
	 * column names, unlike the other child queries.
	 */
	private static final String attrSql = "SELECT ATTR_TYPE, ATTR_VAL FROM TPP_ATTR";
	
	/**
	 * Messages specific to this package, loaded once when the class initializes. If the bundle is
	 * missing, ResourceBundle.getBundle throws MissingResourceException and the class cannot load.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle(RetailPromotionPolicyWaiter.class.getPackage().getName() + ".Res");
	
	/**
	 * 产品约束范围，同品不同量支持
	 * @param key
	 * @throws Exception
	 */
	private void checkDistinctScope(Object key) throws Exception {
		// Reads the stored detail rows of the policy after add or modify has saved them in the
		// same transaction, so the check sees the final state. The key must be an Object[] whose
		// element 0 is a BigDecimal and element 1 is a String.
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		ns.prepare("SELECT TPP_TYPE, TPP_PARM FROM TPP_DTL WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM");
		ns.setBigDecimal("RETAILER_ID", (BigDecimal)((Object[])key)[0]);
		ns.setString("TPP_NUM", (String)((Object[])key)[1]);
		// Rows are copied into an in-memory RecordSet and the statement is closed before any
		// parsing starts.
		RecordSet rs = new RecordSet(); RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs); ns.close();
		
		String[] tokens, kv;
		String tppType, tppParm;
		String prodCode = "", exProdCode = "";
		BigDecimal drLmt = null;
		boolean first = true;
		String prpProdCode = "", prpExProdCode = "";
		BigDecimal prpDrLmt = null;
		for(int i=0;i<rs.recordCount();i++) {
			tppType = rs.getRecord(i).getField("TPP_TYPE").getString();
			// Only detail rows whose TPP_TYPE starts with "W" take part in the check; all other
			// rows are ignored. A non-empty TPP_TYPE is assumed here.
			if(tppType.substring(0, 1).equals("W")) {
				//同品不同量
				prodCode = ""; exProdCode = ""; drLmt = null;
				tppParm = rs.getRecord(i).getField("TPP_PARM").getString();
				// TPP_PARM is read as "key=value" pairs separated by "|". For example,
				// "PROD_CODE=P1|DR_LM=3" sets prodCode to "P1" and drLmt to 3, and leaves
				// exProdCode as "".
				tokens = tppParm.split("\\|");
				for(int j=0;j<tokens.length;j++) {
					kv = tokens[j].split("=");
					// A token with no "=" or with an empty key or value is skipped. For "A=B=C"
					// only "B" is used as the value.
					if(kv == null || kv.length < 2 || kv[0].length() <= 0 || kv[1].length() <= 0) {
						continue;
					}
					// Keys are matched without regard to case, and unknown keys are ignored.
					if(kv[0].equalsIgnoreCase("PROD_CODE")) {
						prodCode = kv[1];
					} else if(kv[0].equalsIgnoreCase("EX_PROD_CODE")) {
						exProdCode = kv[1];
					} else if(kv[0].equalsIgnoreCase("DR_LM")) {
						// A DR_LM value that is not a number throws NumberFormatException. The
						// exception leaves this method, and the calling add or modify rolls back.
						drLmt = new BigDecimal(kv[1]);
					}
				}
				
				// The first "W" row becomes the reference. Every later "W" row must have the same
				// PROD_CODE and EX_PROD_CODE, and its DR_LM must also match: either both are
				// absent, or both are numerically equal.
				if(first) {
					prpProdCode = prodCode;
					prpExProdCode = exProdCode;
					prpDrLmt = drLmt;
					
					first = false;
				} else {
					if(prpProdCode.equals(prodCode) && prpExProdCode.equals(exProdCode)) {
						//判断档数限制
						boolean error = false;
						// Example: if the reference has DR_LM=3 and a later row has no DR_LM, the
						// error is raised. If both rows have DR_LM=3, the check passes.
						if(prpDrLmt != null && drLmt == null) {
							error = true;
						} else if(prpDrLmt == null && drLmt != null) {
							error = true;
						} else if(prpDrLmt != null && drLmt != null && prpDrLmt.compareTo(drLmt) != 0) {
							error = true;
						}
						if(error) {
							throw new Exception(messages.getString("MSG_TPP_OF_WHOLE_KIND_SHOULD_HAVE_DISTINCT_PRODUCT_SCOPE"));
						}
					} else {
						// A different PROD_CODE or EX_PROD_CODE throws the same message as a DR_LM
						// mismatch.
						throw new Exception(messages.getString("MSG_TPP_OF_WHOLE_KIND_SHOULD_HAVE_DISTINCT_PRODUCT_SCOPE"));
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#listValidPolicy(java.math.BigDecimal, java.util.Date, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean listValidPolicy(BigDecimal shopId, Date txDate,
			VariantHolder<Object> out, VariantHolder<String> errorMsg) {
		// Returns true once the rows are loaded. Any failure is written to errorMsg and the method
		// returns false. Nothing is written, so no rollback is requested.
		try {
			// out.value must already hold a RecordSet; the matching rows are loaded into it.
			RecordSet rsOut = (RecordSet)out.value;
			Connection conn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(conn);
			
			// The retailer is the shop's owner. If SHOP has no row for the shop, ownerId stays
			// Global.UNKNOWN_ID and is bound as is in the query below.
			BigDecimal ownerId = Global.UNKNOWN_ID;
			ns.prepare("SELECT OWNER_ID FROM SHOP WHERE SHOP_ID = :SHOP_ID");
			ns.setBigDecimal("SHOP_ID", shopId);
			ResultSet rs = ns.executeQuery();
			if(rs.next()) {
				ownerId = rs.getBigDecimal("OWNER_ID");
			}
			
			// The inner UNION gathers each qualifying (retailer, policy number) pair once. Every
			// branch requires TPP_STATUS "A" and FROM_DATE <= txDate <= TO_DATE, both bounds
			// inclusive. Branch 1: the retailer's policies with UNLIMITED "T". Branch 2: the
			// retailer's policies with UNLIMITED "F" that list this shop. Branches 3, 4 and 6 use
			// SYS_UNIT_HIER_DTL: the policy owner's node must be an ancestor, because the
			// retailer's node (branch 3) or the shop's node (branches 4 and 6) has a HIERARCHY
			// that begins with the owner's HIERARCHY followed by the owner's UNIT_ID and "|".
			ns.prepare("SELECT A.RETAILER_ID, A.TPP_NUM, B.TPP_NAME, B.BRAND_ID, B.CUST_SCP, B.CUST_LMT, B.CUST_GR_TIMES, D.CUST_GRD, B.ACT_FML, " +
					"B.FROM_DATE, B.TO_DATE, B.FROM_TIME, B.TO_TIME, C.LINE_NUM, C.TPP_TYPE, C.TPP_PARM FROM " +
					"(((" +
					"SELECT A.RETAILER_ID, A.TPP_NUM FROM " +
						"TPP A WHERE " +
						"A.RETAILER_ID = :RETAILER_ID_1 AND A.UNLIMITED = :UNLIMITED_1 AND " +
						"(A.FROM_DATE <= :TX_DATE_1_1 AND A.TO_DATE >= :TX_DATE_1_2) AND " +
						"A.TPP_STATUS = :TPP_STATUS_1 " +
					"UNION " +
					"SELECT A.RETAILER_ID, A.TPP_NUM FROM " +
						"(TPP A INNER JOIN TPP_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)) WHERE " +
						"A.RETAILER_ID = :RETAILER_ID_2 AND A.UNLIMITED = :UNLIMITED_2 AND " +
						"B.SHOP_ID = :SHOP_ID_2 AND " +
						"(A.FROM_DATE <= :TX_DATE_2_1 AND A.TO_DATE >= :TX_DATE_2_2) AND " +
						"A.TPP_STATUS = :TPP_STATUS_2 " +
					"UNION " +
					"SELECT A.RETAILER_ID, A.TPP_NUM FROM " +
						"((TPP A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.RETAILER_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_HIER_DTL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID)) WHERE " +
						"A.UNLIMITED = :UNLIMITED_3 AND C.UNIT_ID = :RETAILER_ID_3 AND C.HIERARCHY LIKE B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '|%' AND " +
						"(A.FROM_DATE <= :TX_DATE_3_1 AND A.TO_DATE >= :TX_DATE_3_2) AND " +
						"A.TPP_STATUS = :TPP_STATUS_3 " +
					"UNION " +
					"SELECT A.RETAILER_ID, A.TPP_NUM FROM " +
						"(((TPP A INNER JOIN TPP_SHOP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)) INNER JOIN SYS_UNIT_HIER_DTL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND A.RETAILER_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT_HIER_DTL D ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID)) WHERE " +
						"A.UNLIMITED = :UNLIMITED_4 AND B.SHOP_ID = :SHOP_ID_4_1 AND D.UNIT_ID = :SHOP_ID_4_2 AND D.HIERARCHY LIKE C.HIERARCHY $+$ $NUMBERTOSTR$(C.UNIT_ID) $+$ '|%' AND " +
						"(A.FROM_DATE <= :TX_DATE_4_1 AND A.TO_DATE >= :TX_DATE_4_2) AND " +
						"A.TPP_STATUS = :TPP_STATUS_4 " +
					"UNION " +
					"SELECT A.RETAILER_ID, A.TPP_NUM FROM " +
						"((TPP A INNER JOIN TPP_SHOP_UG B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)) INNER JOIN SYS_UG_DTL C ON (B.UG_ID = C.UG_ID)) WHERE " +
						"A.RETAILER_ID = :RETAILER_ID_5 AND A.UNLIMITED = :UNLIMITED_5 AND C.MBR_ID = :SHOP_ID_5 AND " +
						"(A.FROM_DATE <= :TX_DATE_5_1 AND A.TO_DATE >= :TX_DATE_5_2) AND " +
						"A.TPP_STATUS = :TPP_STATUS_5 " +
					"UNION " +
					"SELECT A.RETAILER_ID, A.TPP_NUM FROM " +
						"((((TPP A INNER JOIN TPP_SHOP_UG B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)) INNER JOIN SYS_UG_DTL E ON (B.UG_ID = E.UG_ID)) INNER JOIN SYS_UNIT_HIER_DTL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND A.RETAILER_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT_HIER_DTL D ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID)) WHERE " +
						"A.UNLIMITED = :UNLIMITED_6 AND E.MBR_ID = :SHOP_ID_6_1 AND D.UNIT_ID = :SHOP_ID_6_2 AND D.HIERARCHY LIKE C.HIERARCHY $+$ $NUMBERTOSTR$(C.UNIT_ID) $+$ '|%' AND " +
						"(A.FROM_DATE <= :TX_DATE_6_1 AND A.TO_DATE >= :TX_DATE_6_2) AND " +
						"A.TPP_STATUS = :TPP_STATUS_6 " +
						") A INNER JOIN TPP B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TPP_NUM = B.TPP_NUM)" +
					") INNER JOIN TPP_DTL C ON (A.RETAILER_ID = C.RETAILER_ID AND A.TPP_NUM = C.TPP_NUM)" +
					") LEFT OUTER JOIN TPP_CGD D ON (A.RETAILER_ID = D.RETAILER_ID AND A.TPP_NUM = D.TPP_NUM)");
			//业务规则
			ns.setBigDecimal("RETAILER_ID_1", ownerId);
			// Branch 4 matches the shop as listed in TPP_SHOP and as a node in the hierarchy.
			// Branch 5 takes the retailer's UNLIMITED "F" policies whose shop groups contain the
			// shop as a member. Branch 6 does the same for ancestor-owned policies. Each parameter
			// name occurs once in the statement and is bound here, so a new branch needs its own
			// names and its own set calls.
			ns.setString("UNLIMITED_1", "T");
			ns.setDate("TX_DATE_1_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_1_2", new java.sql.Date(txDate.getTime()));
			ns.setString("TPP_STATUS_1", "A");
			ns.setString("UNLIMITED_2", "F");
			ns.setBigDecimal("RETAILER_ID_2", ownerId);
			ns.setBigDecimal("SHOP_ID_2", shopId);
			ns.setDate("TX_DATE_2_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_2_2", new java.sql.Date(txDate.getTime()));
			ns.setString("TPP_STATUS_2", "A");
			ns.setString("UNLIMITED_3", "T");
			ns.setBigDecimal("RETAILER_ID_3", ownerId);
			ns.setDate("TX_DATE_3_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_3_2", new java.sql.Date(txDate.getTime()));
			ns.setString("TPP_STATUS_3", "A");
			ns.setString("UNLIMITED_4", "F");
			ns.setBigDecimal("SHOP_ID_4_1", shopId);
			ns.setBigDecimal("SHOP_ID_4_2", shopId);
			ns.setDate("TX_DATE_4_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_4_2", new java.sql.Date(txDate.getTime()));
			ns.setString("TPP_STATUS_4", "A");
			ns.setString("UNLIMITED_5", "F");
			ns.setBigDecimal("RETAILER_ID_5", ownerId);
			ns.setBigDecimal("SHOP_ID_5", shopId);
			ns.setDate("TX_DATE_5_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_5_2", new java.sql.Date(txDate.getTime()));
			ns.setString("TPP_STATUS_5", "A");
			ns.setString("UNLIMITED_6", "F");
			ns.setBigDecimal("SHOP_ID_6_1", shopId);
			ns.setBigDecimal("SHOP_ID_6_2", shopId);
			ns.setDate("TX_DATE_6_1", new java.sql.Date(txDate.getTime()));
			ns.setDate("TX_DATE_6_2", new java.sql.Date(txDate.getTime()));
			ns.setString("TPP_STATUS_6", "A");
			// The outer joins produce one row per detail line and customer grade. Policies without
			// TPP_DTL rows are dropped, and a policy without grades yields a null CUST_GRD. For
			// example, 2 detail lines and 3 grades give 6 rows.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsOut); ns.close();
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, errorMsg);
		}
		return false;
	}
	
	@Override
	public boolean validateCustomer(BigDecimal custId, BigDecimal custOwnerId, BigDecimal policyOwnerId, String policyNum, 
			VariantHolder<Boolean> valid, VariantHolder<String> errorMsg) {
		// The return value only says whether the check could run. The verdict is in valid.value,
		// with the reason in errorMsg when it is false. An unknown policy throws inside the
		// method, so the method returns false.
		try {
			Connection conn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(conn); ResultSet rs;
			
			String cp = null, cl = null;
			BigDecimal cgt = null;
			boolean exists = false;
			ns.prepare("SELECT CUST_SCP, CUST_LMT, CUST_GR_TIMES FROM TPP WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM");
			ns.setBigDecimal("RETAILER_ID", policyOwnerId);
			ns.setString("TPP_NUM", policyNum);
			rs = ns.executeQuery();
			exists = rs.next();
			if(exists) {
				cp = rs.getString("CUST_SCP");
				cl = rs.getString("CUST_LMT");
				cgt = rs.getBigDecimal("CUST_GR_TIMES");
			}
			// The result set is closed before the existence test, so it is not left open when the
			// not-found exception is thrown.
			rs.close();
			if(!exists) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					DataModel.getDefault().getCaption("TPP.TPP_NUM"), policyNum)
				);
			}
			
			//校验作用范围
			valid.value = true;
			//客户是否在列表内
			if(valid.value && cl != null && cl.equals("I")) {
				//客户必须出现在客户列表中
				ns.prepare("SELECT 1 FROM TPP_CUST WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM AND CUST_ID = :CUST_ID AND CUST_OWNER_ID = :CUST_OWNER_ID");
				// This branch runs only when CUST_LMT is "I". The customer must then appear in
				// TPP_CUST under this policy with the same id and the same owner.
				ns.setBigDecimal("RETAILER_ID", policyOwnerId);
				ns.setString("TPP_NUM", policyNum);
				ns.setBigDecimal("CUST_ID", custId);
				ns.setBigDecimal("CUST_OWNER_ID", custOwnerId);
				rs = ns.executeQuery();
				// valid becomes true exactly when such a row exists.
				valid.value = rs.next();
				rs.close();
				if(!valid.value) {
					//客户不属于促销作用范围
					errorMsg.value = messages.getString("MSG_CUSTOMER_DOES_NOT_BELONG_TO_TPP");
				}
			}
			// The usage limit is checked only when the list check passed, CUST_SCP is "V" and
			// CUST_GR_TIMES is set. A null CUST_GR_TIMES means there is no limit.
			if(valid.value && cp != null && cp.equals("V") && cgt != null) {
				//校验是否已经到达团购限制档数
				ns.prepare("SELECT USE_TIMES FROM CUST_TPP_USED WHERE CUST_ID = :CUST_ID AND CUST_OWNER_ID = :CUST_OWNER_ID AND RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM");
				ns.setBigDecimal("CUST_ID", custId);
				ns.setBigDecimal("CUST_OWNER_ID", custOwnerId);
				ns.setBigDecimal("RETAILER_ID", policyOwnerId);
				ns.setString("TPP_NUM", policyNum);
				rs = ns.executeQuery();
				// A customer with no CUST_TPP_USED row is allowed. Otherwise the customer is
				// allowed only while USE_TIMES is below CUST_GR_TIMES: with a limit of 3, a usage
				// of 2 passes and a usage of 3 fails.
				valid.value = !rs.next() || rs.getBigDecimal("USE_TIMES").compareTo(cgt) < 0;
				rs.close();
				if(!valid.value) {
					// errorMsg is filled even though the method returns true. Callers must read
					// valid.value rather than the return value.
					errorMsg.value = messages.getString("MSG_CUSTOMER_TPP_USED_REACHES_GRANTED_TIMES");
				}
			}
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
		}
		return false;
	}

	@Override
	public boolean getStructure(VariantHolder<Object> out,
			VariantHolder<String> errorMsg) {
		// Loads column layouts only, with no data. The layouts let a client build empty record
		// sets in the same seven-slot order that add and modify expect.
		try {
			// A null out.value gets seven new TransientRecordSets. A caller-supplied array must
			// have at least seven entries, because slots 0 to 6 are read directly; a shorter array
			// throws and the method returns false.
			if(out.value == null) {
				out.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
						,new TransientRecordSet()};
			}
			RecordSet rsPolicy = ((RecordSet[])out.value)[0];
			RecordSet rsDtl = ((RecordSet[])out.value)[1];
			RecordSet rsShop = ((RecordSet[])out.value)[2];
			RecordSet rsShopUg = ((RecordSet[])out.value)[3];
			RecordSet rsCgd = ((RecordSet[])out.value)[4];
			RecordSet rsCust = ((RecordSet[])out.value)[5];
			RecordSet rsAttr = ((RecordSet[])out.value)[6];
			
			//load structure
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// A null slot skips its table. Appending "WHERE 1 = 2" makes each query return zero
			// rows, so loadFromResultSet fills in only the columns.
			if(rsPolicy != null) {
				ns.prepare(policySql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsPolicy);
			}
			if(rsDtl != null) {
				ns.prepare(dtlSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsDtl);
			}
			if(rsShop != null) {
				ns.prepare(shopSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsShop);
			}
			if(rsShopUg != null) {
				ns.prepare(shopUgSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsShopUg);
			}
			if(rsCgd != null) {
				ns.prepare(cgdSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsCgd);
			}
			if(rsCust != null) {
				ns.prepare(custSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsCust);
			}
			if(rsAttr != null) {
				ns.prepare(attrSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsAttr);
			}
			// The one NamedStatement is re-prepared for each table and closed once at the end.
			ns.close();
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, errorMsg);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#get(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> out,
			VariantHolder<String> errorMsg) throws RemoteException {
		// A missing policy returns false with errorMsg set. Any other failure is thrown as
		// RemoteException rather than reported through errorMsg.
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String policyNum = (String)((Object[])key)[1];
			
			// out may be null; then only existence is checked and no rows are loaded.
			if(out != null && out.value == null) {
				out.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet()};
			}
			RecordSet[] allOut = out != null ? (RecordSet[])out.value : null;
			// Unlike getStructure, a caller array shorter than seven is accepted: slots past its
			// end are treated as null and skipped.
			RecordSet rsPolicy = allOut == null || allOut.length <= 0 ? null : allOut[0];
			RecordSet rsDtl = allOut == null || allOut.length <= 1 ? null : allOut[1];
			RecordSet rsShop = allOut == null || allOut.length <= 2 ? null : allOut[2];
			RecordSet rsShopUg = allOut == null || allOut.length <= 3 ? null : allOut[3];
			RecordSet rsCgd = allOut == null || allOut.length <= 4 ? null : allOut[4];
			RecordSet rsCust = allOut == null || allOut.length <= 5 ? null : allOut[5];
			RecordSet rsAttr = allOut == null || allOut.length <= 6 ? null : allOut[6];
			
			Connection conn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(conn);
			boolean exists = false;
			
			ns.prepare(policySql + " WHERE A.RETAILER_ID = :UNIT_ID AND A.TPP_NUM = :TPP_NUM");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("TPP_NUM", policyNum);
			ResultSet rs = ns.executeQuery();
			// With a header RecordSet, existence is decided by its row count after loading.
			// Without one, a single rs.next() decides it and the result set is closed.
			if(rsPolicy != null) {
				RecordSetHelper.loadFromResultSet(rs, rsPolicy);
				exists = rsPolicy.recordCount() > 0;
			} else {
				exists = rs.next();
				rs.close();
			}
			
			// Child sets are loaded whether or not the header exists, so they simply come back
			// empty for an unknown key.
			if(rsDtl != null) {
				ns.prepare(dtlSql + " WHERE A.RETAILER_ID = :UNIT_ID AND A.TPP_NUM = :TPP_NUM");
				ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("TPP_NUM", policyNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsDtl);
			}
			
			if(rsShop != null) {
				ns.prepare(shopSql + " WHERE A.RETAILER_ID = :UNIT_ID AND A.TPP_NUM = :TPP_NUM");
				ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("TPP_NUM", policyNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsShop);
			}
			
			if(rsShopUg != null) {
				ns.prepare(shopUgSql + " WHERE A.RETAILER_ID = :UNIT_ID AND A.TPP_NUM = :TPP_NUM");
				ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("TPP_NUM", policyNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsShopUg);			
			}
			
			if(rsCgd != null) {
				ns.prepare(cgdSql + " WHERE A.RETAILER_ID = :UNIT_ID AND A.TPP_NUM = :TPP_NUM");
				ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("TPP_NUM", policyNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsCgd);	
			}
			
			if(rsCust != null) {
				ns.prepare(custSql + " WHERE A.RETAILER_ID = :UNIT_ID AND A.TPP_NUM = :TPP_NUM");
				ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("TPP_NUM", policyNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsCust);				
			}
			// Attributes, unlike the other children, are loaded only when the header row exists.
			if(exists) {
				if(rsAttr != null) {
					ns.prepare(attrSql + " WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM");
					ns.setBigDecimal("RETAILER_ID", ownerId);
					ns.setString("TPP_NUM", policyNum);
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsAttr);	
				}
			}
			
			ns.close();
			if(!exists) {
				// The not-found message is formatted from the DataModel sentence, using the
				// TPP.TPP_NUM caption and the requested number.
				errorMsg.value = MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					DataModel.getDefault().getCaption("TPP.TPP_NUM"),
					policyNum
				);
			}
			return exists;
		} catch(Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#list(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean list(Object filter, VariantHolder<Object> out,
			VariantHolder<String> errorMsg) {
		// Lists the session owner's policies for the given filter after a view-permission check.
		// Errors are reported through errorMsg with a false return.
		try {
			RecordSet rs;
			// out.value must already hold a RecordSet; the rows are loaded into it.
			rs = (RecordSet)out.value;
			
			//设置字段映射
			HashMap<String, String> fieldMappings = new HashMap<String, String>();
			// Maps the field names a client may use in the filter to the qualified columns of
			// policySql, including the joined operator number and name.
			fieldMappings.put("RETAILER_ID", "A.RETAILER_ID");
			fieldMappings.put("TPP_NUM", "A.TPP_NUM");
			fieldMappings.put("TPP_NAME", "A.TPP_NAME");
			fieldMappings.put("FROM_DATE", "A.FROM_DATE");
			fieldMappings.put("TO_DATE", "A.TO_DATE");
			fieldMappings.put("FROM_TIME", "A.FROM_TIME");
			fieldMappings.put("TO_TIME", "A.TO_TIME");
			fieldMappings.put("UNLIMITED", "A.UNLIMITED");
			fieldMappings.put("BRAND_ID", "A.BRAND_ID");
			fieldMappings.put("CUST_SCP", "A.CUST_SCP");
			fieldMappings.put("CUST_LMT", "A.CUST_LMT");
			fieldMappings.put("CUST_GR_TIMES", "A.CUST_GR_TIMES");
			fieldMappings.put("ACT_FML", "A.ACT_FML");
			fieldMappings.put("TPP_STATUS", "A.TPP_STATUS");
			fieldMappings.put("OPR_ID", "A.OPR_ID");
			fieldMappings.put("OPR_NUM", "C.PRSNL_NUM");
			fieldMappings.put("OPR_NAME", "B.FULL_NAME");
			fieldMappings.put("UPD_TIME", "A.UPD_TIME");
			fieldMappings.put("REMARKS", "A.REMARKS");
				
			//获取会话上下文
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			//判断
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// validate writes its own message to errorMsg. Rethrowing that message sends control
			// to the catch block, which formats it back into errorMsg and returns false.
			if(!userPaHome.validate(null, "RETAIL_PROMOTION_POLICY_VIEW", Global.UNKNOWN_ID, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			
			//加载数据
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// composeSql prepares ns from policySql, the fixed condition, the filter and the
			// ordering by A.TPP_NUM. The fixed condition keeps only the session owner's rows and
			// leaves out TPP_STATUS "D".
			ProvideHelper.composeSql(
				ns, policySql, "A.RETAILER_ID = :UNIT_ID AND A.TPP_STATUS <> :TPP_STATUS", "", "", "A.TPP_NUM", filter, fieldMappings
			);
			// The parameters are bound after composeSql, because composeSql is what prepares the
			// statement.
			ns.setBigDecimal("UNIT_ID", ownerId); ns.setString("TPP_STATUS", "D");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs); ns.close();
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, errorMsg);
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#add(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean add(Object key, Object in, VariantHolder<Object> ret,
			VariantHolder<Object> financialData, VariantHolder<String> errorMsg) {
		// Inserts a new policy and its children for the session owner. It returns the new key in
		// ret.value and, if a holder is given, copies of the saved sets in financialData. Any
		// failure sets errorMsg, marks rollback and returns false.
		try {
			// in must be a DeltaRecordSet[] in the shared seven-slot order, with at least six
			// entries; the attribute slot is optional.
			DeltaRecordSet[] al = (DeltaRecordSet[])in;
			DeltaRecordSet rsPolicy = al[0];
			DeltaRecordSet rsDtl = al[1];
			DeltaRecordSet rsShop = al[2];
			DeltaRecordSet rsShopUg = al[3];
			DeltaRecordSet rsCgd = al[4];
			DeltaRecordSet rsCust = al[5];
			DeltaRecordSet rsAttr = al.length > 6 ? al[6] : null;
			
			//校验数据
			if(rsPolicy.recordCount() != 1 || rsPolicy.getState(0) != 1) {
				// The header set must hold exactly one record in state 1. modify accepts only
				// state 2 instead.
				throw new IllegalArgumentException();
			}
			
			//获取会话上下文
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			//判断
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The add permission is checked before any number is fetched or any row is written.
			if(!userPaHome.validate(null, "RETAIL_PROMOTION_POLICY_ADD", Global.UNKNOWN_ID, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			
			//获取编号
			String tppNum;
			// A key that is null, or that has a null number, gets a number from SysRefNumberHome
			// under series "TPP_NUM" for this owner. Otherwise the caller's number is used. The
			// retailer is always the session owner, never key[0].
			if(key == null || ((Object[])key)[1] == null) {
				SysRefNumberHome srnh = WaiterFactory.getWaiter(SysRefNumberHome.class);
				tppNum = (String) srnh.fetch("TPP_NUM", ownerId, 1);
			} else {
				tppNum = (String)((Object[])key)[1];
			}
			// ret.value is set early because it also serves as the key for checkDistinctScope and
			// the wedge hook below.
			ret.value = new Object[]{ownerId, tppNum};
			
			//保存
			SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
			// Operator id, number, name and update time are overwritten from the session and
			// SysInformationHome, replacing whatever the client sent.
			Date now = sysInformationHome.now();
			rsPolicy.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			rsPolicy.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			rsPolicy.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			rsPolicy.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
			
			// The hierarchy id is read before saving because it later decides which download
			// domains are notified.
			String unitHierId = rsPolicy.getNewRecord(0).getField("UNIT_HIER_ID").getString();
			// One ResolveHelper saves every table; only its table field changes between saves.
			// foreignKeyValues supply RETAILER_ID and TPP_NUM, which the records themselves do not
			// carry.
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "TPP";
			rh.option = 1;
			HashMap<String, Object> fk = new HashMap<String, Object>();
			fk.put("RETAILER_ID", ownerId);
			fk.put("TPP_NUM", tppNum);
			rh.foreignKeyValues = fk;
			
			// TPP_MODE "T" is set as an initial value for the header only. The field is reset to
			// null before the child saves so the children do not receive it.
			HashMap<String, Object> initFieldValues = new HashMap<String, Object>();
			initFieldValues.put("TPP_MODE", "T");
			rh.initValues = initFieldValues;
			
			rh.save(rsPolicy);
			
			//save detail
			rh.initValues = null;
			// Empty child sets are skipped, so no save call is made for them.
			if(rsDtl.recordCount() > 0) {
				rh.table = "TPP_DTL"; rh.save(rsDtl);
			}
			
			//保存shop
			if(rsShop.recordCount() > 0) {
				rh.table = "TPP_SHOP"; rh.save(rsShop);
			}
			
			//保存shopUg
			if(rsShopUg.recordCount() > 0) {
				rh.table = "TPP_SHOP_UG"; rh.save(rsShopUg);
			}
			
			//保存cgd
			if(rsCgd.recordCount() > 0) {
				rh.table = "TPP_CGD"; rh.save(rsCgd);
			}
			
			//保存cust
			if(rsCust.recordCount() > 0) {
				rh.table = "TPP_CUST"; rh.save(rsCust);
			}
			
			//保存attr
			if(rsAttr != null && rsAttr.recordCount() > 0) {
				// deletedMarks and childTables are set to null just before the attribute save.
				rh.deletedMarks = null;
				rh.table = "TPP_ATTR";
				rh.childTables = null;
				rh.save(rsAttr);
			}
			
			//再处理下团购档数
			checkDistinctScope(ret.value);
			
			// By this point checkDistinctScope has validated the stored detail rows; a failure
			// there throws and rolls back all the saves above. When a holder is given, the input
			// sets are copied into seven new DeltaRecordSets after saving, so the copies include
			// the stamped operator fields. Slot 6 stays empty when no attribute set was sent.
			if(financialData != null) {
				DeltaRecordSet[] financialDataDrs = new DeltaRecordSet[]{
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
						, new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(rsPolicy, financialDataDrs[0]);
				RecordSetHelper.saveToDeltaRecordSet(rsDtl, financialDataDrs[1]);
				RecordSetHelper.saveToDeltaRecordSet(rsShop, financialDataDrs[2]);
				RecordSetHelper.saveToDeltaRecordSet(rsShopUg, financialDataDrs[3]);
				RecordSetHelper.saveToDeltaRecordSet(rsCgd, financialDataDrs[4]);
				RecordSetHelper.saveToDeltaRecordSet(rsCust, financialDataDrs[5]);
				if(rsAttr != null) {
					RecordSetHelper.saveToDeltaRecordSet(rsAttr, financialDataDrs[6]);
				}
				
				financialData.value = financialDataDrs;
			}
			
			//register sys_download_notify
			SysDataExchangePlugInHome sdepiHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sdCtrlHome = WaiterFactory.getWaiter(SysDownloadControlHome.class);
			String[] domains = null;
			// When the policy names a unit hierarchy, the owner's HIERARCHY in it is looked up,
			// defaulting to "#". The domains are then the SUBSYS_ID of offline units belonging to
			// domain units that are either the owner itself or below it: with hier "X", the
			// pattern is "X|%".
			if(unitHierId.length() > 0) {
				NamedStatement ns = new NamedStatement(TxUnit.getConnection());
				ns.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				ns.setString("UNIT_HIER_ID", unitHierId); ns.setBigDecimal("UNIT_ID", ownerId);
				ResultSet rs = ns.executeQuery();
				
				String hier = "#";
				if(rs.next()) {
					hier = rs.getString("HIERARCHY");
				}
				ArrayList<String> listOfDomain = new ArrayList<String>();
				ns.prepare("SELECT D.SUBSYS_ID FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN " +
						   "SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT D ON (C.UNIT_ID = D.UNIT_ID) WHERE " +
						   "A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");
				ns.setString("UNIT_HIER_ID", unitHierId); ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("HIERARCHY", hier + "|%");
				rs = ns.executeQuery();
				while(rs.next()) {
					listOfDomain.add(rs.getString("SUBSYS_ID"));
				}
				ns.close();
				domains = listOfDomain.toArray(new String[0]);
			} else {
				// Without a hierarchy, the domains come from the data-exchange plug-in's map for
				// the owner.
				domains = sdepiHome.getDomainMap(ownerId);
			}
			
			// The wedge hook runs with the new key before the download registration with action
			// "O".
			WedgeManager.run(RetailPromotionPolicyWaiter.class.getName()+".add", ret.value);
			sdCtrlHome.register(domains, ownerId, "RETAIL_PROMOTION_POLICY", 
					tppNum, tppNum, "O");
			
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#modify(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean modify(Object key, Object in, VariantHolder<Object> ret,
			VariantHolder<Object> financialData, VariantHolder<String> errorMsg) {
		// Updates an existing policy owned by the session owner. It uses the same seven-slot
		// input, stamping and save order as add. It also registers deletion for domains dropped by
		// a hierarchy change, and returns the key in ret.value.
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String tppNum = (String)((Object[])key)[1];
			DeltaRecordSet[] al = (DeltaRecordSet[])in;
			DeltaRecordSet rsPolicy = al[0];
			DeltaRecordSet rsDtl = al[1];
			DeltaRecordSet rsShop = al[2];
			DeltaRecordSet rsShopUg = al[3];
			DeltaRecordSet rsCgd = al[4];
			DeltaRecordSet rsCust = al[5];
			DeltaRecordSet rsAttr = al.length > 6 ? al[6] : null;
			
			//校验数据
			if(rsPolicy.recordCount() != 1 || rsPolicy.getState(0) != 2) {
				// The header set must hold exactly one record in state 2; anything else throws
				// IllegalArgumentException.
				throw new IllegalArgumentException();
			}
			
			//获取会话上下文
			ret.value = key;
			// The key's retailer must equal the session OWNER_ID. ret.value already holds the key
			// even when this check throws.
			if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}
			
			//判断
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The modify permission is checked before any row is stamped or saved.
			if(!userPaHome.validate(null, "RETAIL_PROMOTION_POLICY_MODIFY", Global.UNKNOWN_ID, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			
			//保存
			SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();
			// As in add, operator fields and update time come from the session and server time.
			rsPolicy.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			rsPolicy.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			rsPolicy.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			rsPolicy.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
			
			// The old and new hierarchy ids come from the old and new images of the header record.
			String unitHierIdOld = rsPolicy.getOldRecord(0).getField("UNIT_HIER_ID").getString();
			String unitHierIdNew = rsPolicy.getNewRecord(0).getField("UNIT_HIER_ID").getString();
			String[] dmOld = null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Domains for the old hierarchy are collected before saving, only when an old
			// hierarchy existed and it changed. If there was no old hierarchy, no "D" registration
			// is made, even when a new one is added.
			if(unitHierIdOld.length() > 0 && !unitHierIdOld.equals(unitHierIdNew)) {
				ArrayList<String> listOfDomain = new ArrayList<String>();
				ns.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				ns.setString("UNIT_HIER_ID", unitHierIdOld); ns.setBigDecimal("UNIT_ID", ownerId);
				ResultSet rs = ns.executeQuery();
				
				String hier = "#";
				if(rs.next()) {
					hier = rs.getString("HIERARCHY");
				}
				ns.prepare("SELECT D.SUBSYS_ID FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN " +
						   "SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT D ON (C.UNIT_ID = D.UNIT_ID) WHERE " +
						   "A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");
				ns.setString("UNIT_HIER_ID", unitHierIdOld); ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("HIERARCHY", hier + "|%");
				rs = ns.executeQuery();
				while(rs.next()) {
					listOfDomain.add(rs.getString("SUBSYS_ID"));
				}
				dmOld = listOfDomain.toArray(new String[0]);
			}
			
			// This helper is built without initValues, so TPP_MODE is not reset by a modify.
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "TPP";
			rh.option = 1;
			HashMap<String, Object> fk = new HashMap<String, Object>();
			fk.put("RETAILER_ID", ownerId);
			fk.put("TPP_NUM", tppNum);
			rh.foreignKeyValues = fk;
			
			//保存policy
			rh.save(rsPolicy);
			
			//save detail
			if(rsDtl.recordCount() > 0) {
				rh.table = "TPP_DTL"; rh.save(rsDtl);
			}
			
			//save shop
			if(rsShop.recordCount() > 0) {
				rh.table = "TPP_SHOP"; rh.save(rsShop);
			}
			
			//save shopUg
			if(rsShopUg.recordCount() > 0) {
				rh.table = "TPP_SHOP_UG"; rh.save(rsShopUg);
			}
			
			//save cgd
			if(rsCgd.recordCount() > 0) {
				rh.table = "TPP_CGD"; rh.save(rsCgd);
			}
			
			//save cust
			if(rsCust.recordCount() > 0) {
				rh.table = "TPP_CUST"; rh.save(rsCust);
			}
			
			//保存attr
			if(rsAttr != null && rsAttr.recordCount() > 0) {
				rh.deletedMarks = null;
				rh.table = "TPP_ATTR";
				rh.childTables = null;
				rh.save(rsAttr);
			}
			
			//再处理下团购档数
			checkDistinctScope(key);
			
			// At this point checkDistinctScope has re-validated the detail rows against the saved
			// state; its failure rolls back the saves. The financial copies follow the same layout
			// as in add.
			if(financialData != null) {
				DeltaRecordSet[] financialDataDrs = new DeltaRecordSet[]{
						new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
						, new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(rsPolicy, financialDataDrs[0]);
				RecordSetHelper.saveToDeltaRecordSet(rsDtl, financialDataDrs[1]);
				RecordSetHelper.saveToDeltaRecordSet(rsShop, financialDataDrs[2]);
				RecordSetHelper.saveToDeltaRecordSet(rsShopUg, financialDataDrs[3]);
				RecordSetHelper.saveToDeltaRecordSet(rsCgd, financialDataDrs[4]);
				RecordSetHelper.saveToDeltaRecordSet(rsCust, financialDataDrs[5]);
				if(rsAttr != null) {
					RecordSetHelper.saveToDeltaRecordSet(rsAttr, financialDataDrs[6]);
				}
				
				financialData.value = financialDataDrs;
			}
			
			//register sys_dl_notify for new dms
			SysDataExchangePlugInHome sdepiHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sdCtrlHome = WaiterFactory.getWaiter(SysDownloadControlHome.class);
			String[] dm = null;
			// The new domain set is computed as in add. Without a hierarchy, it falls back to the
			// plug-in domain map.
			if(unitHierIdNew.length() > 0) {
				ns.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				ns.setString("UNIT_HIER_ID", unitHierIdNew); ns.setBigDecimal("UNIT_ID", ownerId);
				ResultSet rs = ns.executeQuery();
				
				String hier = "#";
				if(rs.next()) {
					hier = rs.getString("HIERARCHY");
				}
				ArrayList<String> listOfDomain = new ArrayList<String>();
				ns.prepare("SELECT D.SUBSYS_ID FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN " +
						   "SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT D ON (C.UNIT_ID = D.UNIT_ID) WHERE " +
						   "A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");
				ns.setString("UNIT_HIER_ID", unitHierIdNew); ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("HIERARCHY", hier + "|%");
				rs = ns.executeQuery();
				while(rs.next()) {
					listOfDomain.add(rs.getString("SUBSYS_ID"));
				}
				dm = listOfDomain.toArray(new String[0]);
			} else {
				dm = sdepiHome.getDomainMap(ownerId);
			}
			// The same NamedStatement served the old and new hierarchy queries and is closed only
			// here.
			ns.close();
			
			//domains have been removed and added, and both of them are registered
			if(dmOld != null) {
				// Old domains are registered with "D" before the new ones with "O", so a domain
				// present in both receives both notices in that order.
				sdCtrlHome.register(dmOld, ownerId, "RETAIL_PROMOTION_POLICY", 
						tppNum, tppNum, "D");
			}
			sdCtrlHome.register(dm, ownerId, "RETAIL_PROMOTION_POLICY", 
					tppNum, tppNum, "O");
			
			// Unlike add, the wedge hook runs after the download registration.
			WedgeManager.run(RetailPromotionPolicyWaiter.class.getName()+".modify", key);
			return true;
			
		} catch(Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
		}
		return false;
	}

	@Override
	public boolean remove(Object key, VariantHolder<String> errorMsg) {
		// Deletes a policy with its children and activation codes, then notifies download domains
		// and writes an audit entry. The key's retailer must be the session owner.
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String tppNum = (String)((Object[])key)[1];
			// This must match the session owner, otherwise IllegalArgumentException is thrown.
			if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}
			
			//判断
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The delete permission is checked before anything is read or removed.
			if(!userPaHome.validate(null, "RETAIL_PROMOTION_POLICY_DELETE", Global.UNKNOWN_ID, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// UNIT_HIER_ID is read before the delete, because the row is gone afterwards. A
			// missing policy or a null value becomes "", which selects the plug-in domain map.
			ns.prepare("SELECT UNIT_HIER_ID FROM TPP WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM");
			ns.setBigDecimal("RETAILER_ID", ownerId);
			ns.setString("TPP_NUM", tppNum);
			ResultSet rs = ns.executeQuery();
			String unitHierId = null;
			if(rs.next()) {
				unitHierId = rs.getString("UNIT_HIER_ID");
			}
			rs.close();
			if(unitHierId == null) {
				unitHierId = "";
			}
			
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "TPP";
			// removeByKey deletes the header and every listed child table for this key, including
			// TPP_ACT_CODE, which add and modify never write.
			rh.childTables = new String[]{"TPP_DTL", "TPP_SHOP", "TPP_SHOP_UG", "TPP_CGD", "TPP_CUST", "TPP_ATTR", "TPP_ACT_CODE"};
			rh.removeByKey(key);
			
			//sys_download_notify
			SysDataExchangePlugInHome sdepiHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome sdCtrlHome = WaiterFactory.getWaiter(SysDownloadControlHome.class);
			String[] domains = null;
			if(unitHierId.length() > 0) {
				ns.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				ns.setString("UNIT_HIER_ID", unitHierId); ns.setBigDecimal("UNIT_ID", ownerId);
				rs = ns.executeQuery();
				
				String hier = "#";
				if(rs.next()) {
					hier = rs.getString("HIERARCHY");
				}
				ArrayList<String> listOfDomain = new ArrayList<String>();
				ns.prepare("SELECT D.SUBSYS_ID FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN " +
						   "SYS_UNIT_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT D ON (C.UNIT_ID = D.UNIT_ID) WHERE " +
						   "A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)");
				ns.setString("UNIT_HIER_ID", unitHierId); ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("HIERARCHY", hier + "|%");
				rs = ns.executeQuery();
				while(rs.next()) {
					listOfDomain.add(rs.getString("SUBSYS_ID"));
				}
				domains = listOfDomain.toArray(new String[0]);
			} else {
				domains = sdepiHome.getDomainMap(ownerId);
			}
			ns.close();
			
			// Domains are told to drop the policy with action "D".
			sdCtrlHome.register(domains, ownerId, "RETAIL_PROMOTION_POLICY", 
					tppNum, tppNum, "D");
			
			// The audit entry records the session OWNER_CODE and the policy number.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "RETAIL_PROMOTION_POLICY_DELETE", new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), tppNum
			});
			WedgeManager.run(RetailPromotionPolicyWaiter.class.getName()+".remove", key);
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#confirm(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean confirm(Object key, VariantHolder<String> errorMsg) {
		// Moves a policy from TPP_STATUS "I" to "C". No session-owner or permission check is made
		// here.
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String tppNum = (String)((Object[])key)[1];
			
			//update tpp status
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The status condition is part of the UPDATE itself, so a missing policy or one in any
			// other status updates zero rows.
			ns.prepare("UPDATE TPP SET TPP_STATUS = :NEW_TPP_STATUS WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM AND TPP_STATUS = :TPP_STATUS");
			ns.setString("NEW_TPP_STATUS", "C");
			ns.setString("TPP_STATUS", "I");
			ns.setBigDecimal("RETAILER_ID", ownerId);
			ns.setString("TPP_NUM", tppNum);
			// Zero updated rows raises IllogicException with the "cannot be confirmed" sentence.
			// The catch block then marks rollback.
			if(ns.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
					DataModel.getDefault().getCaption("TPP"), tppNum)
				);
			}
			WedgeManager.run(RetailPromotionPolicyWaiter.class.getName()+".confirm", key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#redo(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean redo(Object key, VariantHolder<String> errorMsg) {
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String tppNum = (String)((Object[])key)[1];
			
			//update tpp status
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// This is the reverse of confirm: the status goes from "C" back to "I", again only if
			// the current status matches.
			ns.prepare("UPDATE TPP SET TPP_STATUS = :NEW_TPP_STATUS WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM AND TPP_STATUS = :TPP_STATUS");
			ns.setString("NEW_TPP_STATUS", "I");
			ns.setString("TPP_STATUS", "C");
			ns.setBigDecimal("RETAILER_ID", ownerId);
			ns.setString("TPP_NUM", tppNum);
			// Zero updated rows means the policy is absent or not in status "C".
			if(ns.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDO"),
					DataModel.getDefault().getCaption("TPP"), tppNum)
				);
			}
			WedgeManager.run(RetailPromotionPolicyWaiter.class.getName()+".redo", key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#check(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean check(Object key, VariantHolder<String> errorMsg) {
		// Moves a policy to status "A" and records the checker and the check time.
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String policyNum = (String)((Object[])key)[1];
			
			SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformationHome.now();
			
			// The expected current status depends on the TPP_STATUS code list. If its second
			// RecordSet contains CODE "C", check requires status "C"; otherwise it requires "I".
			// For example, with codes {I, C, A} the update runs from "C" to "A".
			boolean returnToDraft = true;
			SysCodeHome sysCodeHome = WaiterFactory.getWaiter(SysCodeHome.class);
			VariantHolder<Object> sysCodeOut = new VariantHolder<Object>();
			sysCodeOut.value = new RecordSet[]{null, new RecordSet()};
			// SysCodeHome fills slot 1 of the array; a failure there is rethrown with its own
			// message.
			if(!sysCodeHome.get("TPP_STATUS", sysCodeOut, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			if(((RecordSet[])sysCodeOut.value)[1].locate(0, "CODE", "C", 0) >= 0) {
				returnToDraft = false;
			}
			
			//update tpp status
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The check time comes from SysInformationHome.now() and the checker from the session
			// USER_ID.
			ns.prepare("UPDATE TPP SET TPP_STATUS = :NEW_TPP_STATUS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM AND TPP_STATUS = :TPP_STATUS");
			ns.setString("NEW_TPP_STATUS", "A");
			ns.setString("TPP_STATUS", returnToDraft ? "I" : "C");
			ns.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			ns.setBigDecimal("RETAILER_ID", ownerId);
			ns.setString("TPP_NUM", policyNum);
			// Zero updated rows, because the policy is absent or in the wrong status, raises
			// IllogicException with the "cannot be checked" sentence.
			if(ns.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
					DataModel.getDefault().getCaption("TPP"), policyNum)
				);
			}
			WedgeManager.run(RetailPromotionPolicyWaiter.class.getName()+".check", key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#uncheck(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean uncheck(Object key, VariantHolder<String> errorMsg) {
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String policyNum = (String)((Object[])key)[1];
			
			// The same code-list lookup as check decides where the policy returns to: "C" when
			// that code exists, otherwise "I".
			boolean returnToDraft = true;
			SysCodeHome sysCodeHome = WaiterFactory.getWaiter(SysCodeHome.class);
			VariantHolder<Object> sysCodeOut = new VariantHolder<Object>();
			sysCodeOut.value = new RecordSet[]{null, new RecordSet()};
			if(!sysCodeHome.get("TPP_STATUS", sysCodeOut, errorMsg)) {
				throw new Exception(errorMsg.value);
			}
			if(((RecordSet[])sysCodeOut.value)[1].locate(0, "CODE", "C", 0) >= 0) {
				returnToDraft = false;
			}
			
			//update tpp status
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Only a policy in status "A" is reverted, and the checker id and check time are
			// cleared.
			ns.prepare("UPDATE TPP SET TPP_STATUS = :NEW_TPP_STATUS, CHKR_ID = NULL, CHK_TIME = NULL WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM AND TPP_STATUS = :TPP_STATUS");
			ns.setString("NEW_TPP_STATUS", returnToDraft ? "I" : "C");
			ns.setString("TPP_STATUS", "A");
			ns.setBigDecimal("RETAILER_ID", ownerId);
			ns.setString("TPP_NUM", policyNum);
			if(ns.executeUpdate() == 0) {
				throw new IllogicException(
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
					DataModel.getDefault().getCaption("TPP"), policyNum)
				);
			}
			WedgeManager.run(RetailPromotionPolicyWaiter.class.getName()+".uncheck", key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyHome#validateActivateCode(java.lang.String, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean validateActivateCode(String actCode, VariantHolder<Object[][]> out,
			VariantHolder<String> errorMsg) throws RemoteException {
		// Returns every open pairing (CLOSED "F") of this activation code as rows of {retailer id,
		// policy number}. One code may map to several policies.
		try {
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("SELECT RETAILER_ID, TPP_NUM FROM TPP_ACT_CODE WHERE ACT_CODE = :ACT_CODE AND CLOSED = :CLOSED");
			ns.setString("ACT_CODE", actCode);
			ns.setString("CLOSED", "F");
			RecordSet rs = new RecordSet(); RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			Object[][] vOut = null;
			// With no open row, the not-valid message is thrown and the method returns false,
			// leaving out.value untouched.
			if(rs.recordCount() > 0) {
				vOut = new Object[rs.recordCount()][2];
				for(int i=0;i<rs.recordCount();i++) {
					vOut[i][0] = rs.getRecord(i).getField("RETAILER_ID").getNumber();
					vOut[i][1] = rs.getRecord(i).getField("TPP_NUM").getString();
				}
				out.value = vOut;
				ns.close();
				return true;
			} else {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
					DataModel.getDefault().getCaption("TPP_ACT_CODE.ACT_CODE"), actCode)
				);
			}
		} catch(Exception e) {
			ExceptionFormat.format(e, errorMsg);
			return false;
		}
	}

	@Override
	public void registerActivateCode(String actCode, Object key, Object activeOrden) throws Exception {
		// Consumes an activation code for a document. This happens only when the policy's ACT_FML
		// is exactly "*"; for any other policy the method returns without changes.
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String policyNum = (String)((Object[])key)[1];
			
			//判断促销政策是否有这个字段
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("SELECT ACT_FML FROM TPP WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM AND ACT_FML = :ACT_FML");
			ns.setBigDecimal("RETAILER_ID", ownerId);
			ns.setString("TPP_NUM", policyNum);
			ns.setString("ACT_FML", "*");
			ResultSet rs = ns.executeQuery();
			// hasCode is true when the policy exists with ACT_FML "*".
			boolean hasCode = rs.next(); rs.close();
			ns.close();
			if(!hasCode) {
				return;
			}
			
			// The code is closed with CLOSED "T" and tied to the document only if it is still open
			// for this policy. activeOrden must be an Object[] holding {document type String, unit
			// id BigDecimal, document number String}.
			ns.prepare("UPDATE TPP_ACT_CODE SET DOC_TYPE = :DOC_TYPE, DOC_UNIT_ID = :DOC_UNIT_ID, DOC_NUM = :DOC_NUM, CLOSED = :NEW_CLOSED WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM AND ACT_CODE = :ACT_CODE AND CLOSED = :CLOSED");
			ns.setBigDecimal("RETAILER_ID", ownerId);
			ns.setString("TPP_NUM", policyNum);
			ns.setString("ACT_CODE", actCode);
			ns.setString("CLOSED", "F");
			ns.setString("DOC_TYPE", (String)((Object[])activeOrden)[0]);
			ns.setBigDecimal("DOC_UNIT_ID", (BigDecimal)((Object[])activeOrden)[1]);
			ns.setString("DOC_NUM", (String)((Object[])activeOrden)[2]);
			ns.setString("NEW_CLOSED", "T");
			// Zero updated rows, because the code is already closed or unknown for this policy,
			// raises the "has been used" message with the code filled in.
			if(ns.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(messages.getString("MSG_ACT_CODE_HAS_BEEN_USED"), actCode)
				);
			}
			ns.close();
		} catch(Exception e) {
			// Unlike the boolean methods, errors here mark rollback and then propagate to the
			// caller as an Exception carrying the formatted text.
			TxUnit.setRollback();
			throw new Exception(ExceptionFormat.format(e));
		}
	}

	@Override
	public void deregisterActivateCode(String actCode, Object key) throws Exception {
		// Reopens an activation code for the policy and clears its document link. ACT_FML is not
		// checked here.
		try {
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			String policyNum = (String)((Object[])key)[1];
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The update has no CLOSED condition, so it reopens the code whatever its current
			// state.
			ns.prepare("UPDATE TPP_ACT_CODE SET DOC_TYPE = NULL, DOC_UNIT_ID = NULL, DOC_NUM = NULL, CLOSED = :CLOSED WHERE RETAILER_ID = :RETAILER_ID AND TPP_NUM = :TPP_NUM AND ACT_CODE = :ACT_CODE");
			ns.setBigDecimal("RETAILER_ID", ownerId);
			ns.setString("TPP_NUM", policyNum);
			ns.setString("ACT_CODE", actCode);
			ns.setString("CLOSED", "F");
			// A zero row count is not treated as an error; an unknown code leaves the table
			// unchanged.
			ns.executeUpdate();
			ns.close();
		} catch(Exception e) {
			// Failures mark rollback and are rethrown as an Exception with the formatted message.
			TxUnit.setRollback();
			throw new Exception(ExceptionFormat.format(e));
		}		
	}
}
