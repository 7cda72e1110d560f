/*
 * Builds a customer's consumption log. After a check through SysUserPaHome, list() assembles one
 * WHERE clause from either the customer arguments or the criteria map, and clamps the fiscal date
 * range to the system starting date. It runs that clause against both RLB and PEB. Each query
 * fills one caller-supplied record set, and a third set receives a single summary row with the
 * count and total of each. splitList and setListParams share the CUST_ID_n and CARD_NUM_n naming
 * that list() writes into the SQL.
 */
package com.jalratro.crosslink.customer.bill.waiter;

import com.jalratro.crosslink.customer.bill.homeintf.CustomerCsLogHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerCsLogWaiter implements CustomerCsLogHome {

	/**
	 * Retail document query. Every join is LEFT OUTER, so an RLB row is returned even when its
	 * shop, unit or person lookups are missing. Customer numbers are looked up under
	 * CUST_OWNER_ID, while operator and EXTR numbers are looked up under the row's UNIT_ID.
	 */
	private final static String rlbSelectSql = 
			"SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, " +
				"A.RLB_NUM, A.DOC_DATE, " +
				"A.FSCL_DATE, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, " +
				"A.CUST_ID, E.PRSNL_NUM AS CUST_NUM, F.FULL_NAME AS CUST_NAME, A.CARD_NUM, A.CUST_VALD, " +
				"A.TTL_QTY, A.TTL_VAL, A.TTL_PAY_VAL, A.PNT_PS, A.EGC_VAL, " +
				"A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
				"A.EXTR_ID, I.PRSNL_NUM AS EXTR_NUM, J.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, " +
				"A.EFFECTIVE, A.PROGRESS, A.REVERSED, A.IS_REV, A.ORG_RLB_NUM, " +
				"A.BK_RLB_NUM, A.REMARKS " +
			"FROM ((((((((((" +
				"RLB A" +
			" LEFT OUTER JOIN SYS_UNIT B" +
				" ON (A.UNIT_ID = B.UNIT_ID)" +
			") LEFT OUTER JOIN SHOP K" +
				" ON (A.SHOP_ID = K.SHOP_ID)" +
			") LEFT OUTER JOIN SYS_UNIT_OWNER C" +
				" ON (K.SHOP_ID = C.UNIT_ID AND K.OWNER_ID = C.OWNER_ID)" +
			") LEFT OUTER JOIN SYS_UNIT D" +
				" ON (A.SHOP_ID = D.UNIT_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL_OWNER E" +
				" ON (A.CUST_ID = E.PRSNL_ID AND A.CUST_OWNER_ID = E.OWNER_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL F" +
				" ON (A.CUST_ID = F.PRSNL_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL_OWNER G" +
				" ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL H" +
				" ON (A.OPR_ID = H.PRSNL_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL_OWNER I" +
				" ON (A.EXTR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL J" +
				" ON (A.EXTR_ID = J.PRSNL_ID)" +
			")";
	/**
	 * PEB counterpart of rlbSelectSql that returns TTL_PNT instead of money totals; it keeps alias
	 * A on the same filter columns, so list() can append one shared criteria string to both
	 * queries.
	 */
	private final static String pebSelectSql = 
			"SELECT A.SHOP_ID, B.UNIT_CODE AS SHOP_CODE, C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME, " +
				"A.PEB_NUM, A.DOC_DATE, " +
				"A.FSCL_DATE, A.UNIT_ID, " +
				"A.CUST_ID, D.PRSNL_NUM AS CUST_NUM, E.FULL_NAME AS CUST_NAME, A.CUST_OWNER_ID, A.CARD_NUM, A.CUST_VALD, " +
				"A.TTL_QTY, A.TTL_PNT, " +
				"A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
				"A.EXTR_ID, K.PRSNL_NUM AS EXTR_NUM, L.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, " +
				"A.EFFECTIVE, A.PROGRESS, A.CANCELLED, A.REMARKS, A.REF_NUM, A.SYN_SN " +
			"FROM (((((((((" +
				"PEB A" +
			" LEFT OUTER JOIN SYS_UNIT B" +
				" ON (A.SHOP_ID = B.UNIT_ID)" +
			") LEFT OUTER JOIN SHOP I" +
				" ON (A.SHOP_ID = I.SHOP_ID)" +
			") LEFT OUTER JOIN SYS_UNIT_OWNER C" +
				" ON (I.SHOP_ID = C.UNIT_ID AND I.OWNER_ID = C.OWNER_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL_OWNER D" +
				" ON (A.CUST_ID = D.PRSNL_ID AND A.CUST_OWNER_ID = D.OWNER_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL E" +
				" ON (A.CUST_ID = E.PRSNL_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL_OWNER G" +
				" ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL H" +
				" ON (A.OPR_ID = H.PRSNL_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL_OWNER K" +
				" ON (A.EXTR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)" +
			") LEFT OUTER JOIN SYS_PRSNL L" +
				" ON (A.EXTR_ID = L.PRSNL_ID)" +
			") ";
			
			

	/**
	 * Returns true after filling recordSets.value[0..2]. On any exception it writes the formatted
	 * error into message, marks the transaction for rollback and returns false.
	 */
	public boolean list(BigDecimal custId, BigDecimal custOwnerId, Object criteria, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
		try {
			SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// A false validation becomes an exception carrying its message, so the catch block
			// reports it like any other failure.
			if (!paHome.validate(null, "CUSTOMER_CS_LOG_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A1.UNIT_ID");
			fieldMap.put("UNIT_CODE", "A11.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "A11.UNIT_NAME");
			NamedStatement sql = new NamedStatement(TxUnit.getConnection());
			// criteria must be a HashMap. FROM_DATE and TO_DATE may each be null, which drops that
			// side of the date filter unless the system starting date supplies a lower bound.
			HashMap c = (HashMap)criteria;
			Date fromDate = (Date)c.get("FROM_DATE");
			Date toDate = (Date)c.get("TO_DATE");

			// The caller owns these three record sets; results are loaded into them rather than
			// returned.
			RecordSet rlbRSet = ((RecordSet[])recordSets.value)[0];
			RecordSet pebRSet = ((RecordSet[])recordSets.value)[1];
			RecordSet summaryRSet = ((RecordSet[])recordSets.value)[2];

			String criteriaStr = " WHERE A.CUST_OWNER_ID = :CUST_OWNER_ID";
			List<BigDecimal> custIdList = new ArrayList<BigDecimal>();
			List<String> cardNumList = new ArrayList<String>();
			// The criteria map is consulted only when both ids equal Global.UNKNOWN_ID; otherwise
			// the filter is the given custId under the given custOwnerId.
			if(custId.compareTo(Global.UNKNOWN_ID) == 0 && custOwnerId.compareTo(Global.UNKNOWN_ID) == 0){
				custOwnerId = (BigDecimal)c.get("OWNER_ID");
				
				String custIds = (String)c.get("CUST_IDS");
				String cardNums = (String)c.get("CARD_NUMS");
				// CUST_IDS and CARD_NUMS must be present strings: a null throws
				// NullPointerException and the call returns false, while an empty string adds no
				// filter.
				if(custIds.length() > 0){
					StringBuilder names = new StringBuilder();
					for (String item : splitList(custIds)) {
						if (names.length() > 0) {
							names.append(", ");
						}
						// Placeholders are numbered by list position, so "3, 7" gives :CUST_ID_0
						// and :CUST_ID_1, the same names that setListParams binds.
						names.append(":CUST_ID_").append(custIdList.size());
						custIdList.add(new BigDecimal(item));
					}
					criteriaStr += " AND A.CUST_ID IN (" + names + ")";
				}
				
				if(cardNums.length() > 0){
					StringBuilder names = new StringBuilder();
					for (String item : splitList(cardNums)) {
						if (names.length() > 0) {
							names.append(", ");
						}
						names.append(":CARD_NUM_").append(cardNumList.size());
						cardNumList.add(item);
					}
					criteriaStr += " AND A.CARD_NUM IN (" + names + ") ";
				}
				
			}else{
				criteriaStr += " AND A.CUST_ID = " + custId;
			}
			// 首先要得到当前整个系统的起始日期
			VariantHolder sysConfigDate = new VariantHolder();
			// If the starting date is null, the requested range is used as given.
			if(!paHome.getStartingDate(null, sysConfigDate, message)){
				throw new Exception(message.value);
			}
			Date sysDate = (Date)sysConfigDate.value;
			
			// yyyyMMdd strings have a fixed width, so String.compareTo orders them as dates. With
			// a starting date of 20200101 and a FROM_DATE of 20190601, the lower bound is raised
			// to 20200101.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			
			String sysStr = null;
			if (sysDate != null) {
				sysStr = sdf.format(sysDate);
			}
			if(fromDate != null && toDate != null) {
				String fromStr = sdf.format(fromDate);
				String toStr = sdf.format(toDate);
				if(sysStr != null){
					if (sysStr.compareTo(fromStr) > 0) {
						criteriaStr += " AND A.FSCL_DATE >=  $STRTODATE$('" + sysStr + "') AND A.FSCL_DATE<= $STRTODATE$('" + toStr + "')"; 
					}else{
						criteriaStr += " AND A.FSCL_DATE >= $STRTODATE$('" + fromStr 
								+ "') AND A.FSCL_DATE<= $STRTODATE$('" + toStr + "')"; 						
					}
				}else{
					criteriaStr += " AND A.FSCL_DATE >= $STRTODATE$('" + fromStr 
							+ "') AND A.FSCL_DATE<= $STRTODATE$('" + toStr + "')";
				}
			} else if (fromDate == null && toDate != null) {
				String toStr = sdf.format(toDate);
				if(sysStr != null){
					criteriaStr += " AND A.FSCL_DATE >=  $STRTODATE$('" + sysStr + 
								"') AND A.FSCL_DATE<= $STRTODATE$('" + toStr + "')"; 
				}else{
					criteriaStr += " AND A.FSCL_DATE<= $STRTODATE$('" + toStr + "')";
				}
			} else if (fromDate != null && toDate == null) {
				String fromStr = sdf.format(fromDate); 
				if(sysStr != null){
					if (sysStr.compareTo(fromStr) > 0) {
						criteriaStr += " AND A.FSCL_DATE >= $STRTODATE$('" + sysStr + "') "; 
					}else{
						criteriaStr += " AND A.FSCL_DATE >= $STRTODATE$('" + fromStr + "') "; 						
					}
				}else{
					criteriaStr += " AND A.FSCL_DATE >= $STRTODATE$('" + fromStr + "') ";
				}
			}
			
			// 零售记录
			sql.prepare(rlbSelectSql + criteriaStr + " AND A.EFFECTIVE = :EFFECTIVE "
						 + " ORDER BY A.FSCL_DATE");
			// Every placeholder written into criteriaStr must be bound here. custOwnerId is either
			// the argument or, in criteria mode, OWNER_ID from the map.
			sql.setBigDecimal("CUST_OWNER_ID", custOwnerId);
			setListParams(sql, custIdList, cardNumList);
			sql.setString("EFFECTIVE", "T");
			RecordSetHelper.loadFromResultSet(sql.executeQuery(), rlbRSet);
			// 积分消费
			sql.prepare(pebSelectSql + criteriaStr 
					+ " AND A.EFFECTIVE = :EFFECTIVE AND A.CANCELLED = :CANCELLED "
					+ " ORDER BY A.FSCL_DATE");
			sql.setBigDecimal("CUST_OWNER_ID", custOwnerId);
			// criteriaStr is reused for PEB, so the same list parameters are bound again for this
			// statement.
			setListParams(sql, custIdList, cardNumList);
			sql.setString("EFFECTIVE", "T");
			sql.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(sql.executeQuery(), pebRSet);
						
			// Sums TTL_VAL across the loaded retail rows; because it starts from ZERO, an empty
			// set gives a total of 0.
			BigDecimal rltlTtlVal = BigDecimal.ZERO;	// 零售总金额
			for(int i = 0; i < rlbRSet.recordCount(); i ++){
				if(rltlTtlVal == null){
					rltlTtlVal = rlbRSet.getRecord(i).getField("TTL_VAL").getNumber();
				}else{
					rltlTtlVal = rltlTtlVal.add(rlbRSet.getRecord(i).getField("TTL_VAL").getNumber());
				}
			}
				
			// Same summation for TTL_PNT over the PEB rows.
			BigDecimal ttlPnt = BigDecimal.ZERO;	// 积分消费总积分
			for(int i = 0; i < pebRSet.recordCount(); i ++){
				if(ttlPnt == null){
					ttlPnt = pebRSet.getRecord(i).getField("TTL_PNT").getNumber();
				}else{
					ttlPnt = ttlPnt.add(pebRSet.getRecord(i).getField("TTL_PNT").getNumber());
				}
			}
			
			// 将查询得到的单据进行汇总
			sql.prepare("SELECT TTL_PNT AS TTL_RT_CNT, TTL_PNT AS TTL_RT_VAL, " +
								"TTL_PNT AS TTL_PNT_ENC_CNT, TTL_PNT AS TTL_PNT_ENC_VAL FROM PEB WHERE 1 = 2"); 
			// WHERE 1 = 2 returns no rows, so this only gives summaryRSet four numeric columns
			// shaped like PEB.TTL_PNT; one summary row is then appended to it.
			RecordSetHelper.loadFromResultSet(sql.executeQuery(), summaryRSet);
			Record r = summaryRSet.append();
			
			// Counts come from the record sets: for example, 12 retail rows totalling 3400 give
			// TTL_RT_CNT 12 and TTL_RT_VAL 3400.
			r.getField("TTL_RT_CNT").setNumber(new BigDecimal(rlbRSet.recordCount()));
			r.getField("TTL_RT_VAL").setNumber(rltlTtlVal);
			r.getField("TTL_PNT_ENC_CNT").setNumber(new BigDecimal(pebRSet.recordCount()));
			r.getField("TTL_PNT_ENC_VAL").setNumber(ttlPnt);
			r.post();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Splits on commas, trims each token, and unquotes a token wrapped in single quotes, turning
	 * doubled quotes into one: " 'A''1', 'B' ," gives A'1 and B. Empty tokens are dropped,
	 * including a bare '' pair.
	 */
	private static List<String> splitList(String value) {
		List<String> items = new ArrayList<String>();
		for (String token : value.split(",")) {
			String item = token.trim();
			if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
				item = item.substring(1, item.length() - 1).replace("''", "'");
			}
			if (item.length() > 0) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Binds CUST_ID_i and CARD_NUM_i for each list index i. The lists must be the ones list()
	 * built alongside criteriaStr, so that each placeholder has a value.
	 */
	private static void setListParams(NamedStatement sql, List<BigDecimal> custIdList, List<String> cardNumList) throws Exception {
		for (int i = 0; i < custIdList.size(); i++) {
			sql.setBigDecimal("CUST_ID_" + i, custIdList.get(i));
		}
		for (int i = 0; i < cardNumList.size(); i++) {
			sql.setString("CARD_NUM_" + i, cardNumList.get(i));
		}
	}
}
