/*
 * Builds a deposit-account statement for one account, or for every matching account of an owner,
 * and fills two caller-supplied record sets: transaction details and a one-row balance summary.
 * The single method first checks that the deposit feature is enabled and that the user holds the
 * CUSTOMER_DA_BILL right. It then runs a fixed sequence of queries on one NamedStatement taken
 * from the current transaction's connection. Plain deposits (EGC_SN null) and gift-certificate
 * movements (EGC_SN set) are totalled separately. Opening balances are worked backwards from
 * current balances, and any failure is reported through the error holder with the transaction
 * marked for rollback.
 */
package com.jalratro.crosslink.customer.bill.waiter;

import com.jalratro.crosslink.customer.bill.homeintf.CustomerDaBillHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CustomerDaBillWaiter implements CustomerDaBillHome {
	
	/**
	 * Detail columns for each DA_TX row together with its account's figures; the left outer join
	 * keeps transactions whose UNIT_ID has no SYS_UNIT row, leaving unit code and name null.
	 */
	private static final String DETAIL_SELECT_SQL = "" +
		"SELECT " +
		"A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, " +
		"A.DA_TX_ID, A.FSCL_DATE, A.TX_TIME, A.DA_ID, A.EGC_SN, B.DA_SN, " +
		"B.BALANCE, B.EGC_BAL, A.CARD_NUM, A.DOC_TYPE, A.DOC_UNIT_ID,  " +
		"A.DOC_NUM, A.DEP_VAL, A.PAY_VAL, A.REMARKS " +
		"FROM ((DA_TX A  INNER JOIN DA B ON (A.DA_ID = B.DA_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT C ON(A.UNIT_ID = C.UNIT_ID)) ";
	
	/**
	 * One SQL literal with optional surrounding spaces: a signed integer or decimal such as -2.5,
	 * or a single-quoted string that may contain doubled quotes but no backslash or lone quote.
	 */
	private static final String SQL_LITERAL =
		"\\s*(?:[+-]?\\d+(?:\\.\\d+)?|'(?:[^'\\\\]|'')*')\\s*";
	
	/**
	 * A comma-separated list of one or more such literals; e.g. "10, 20,'A''B'" matches, while "1
	 * OR 1=1" and the empty string do not.
	 */
	private static final Pattern SQL_LITERAL_LIST =
		Pattern.compile(SQL_LITERAL + "(?:," + SQL_LITERAL + ")*");
	
	/**
	 * Guards the customer and card lists that are concatenated into IN (...) clauses: the whole
	 * string must match, else IllegalArgumentException is thrown, which bill's catch turns into a
	 * false return with the message in errHolder.
	 */
	private static String checkLiteralList(String list) {
		if (!SQL_LITERAL_LIST.matcher(list).matches()) {
			throw new IllegalArgumentException("Invalid value list: " + list);
		}
		return list;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalratro.crosslink.customer.bill.homeintf.CustomerDaBillHome#bill(java.math.BigDecimal,
	 *      java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder,
	 *      com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean bill(BigDecimal daId, Object criteria,
			VariantHolder<Object> recordSets, VariantHolder<String> errHolder)
			throws RemoteException {
		// Contract: criteria must be a HashMap holding FROM_DATE and TO_DATE, plus OWNER_ID,
		// CUST_IDS and CARD_NUMS when daId equals Global.UNKNOWN_ID. Returns true with nothing
		// loaded when no customer is selected or no account is found.
		try {
			AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");
			SysUserPaHome sysUserHome = WaiterFactory.
			getWaiter(SysUserPaHome.class);
			// On refusal validate leaves its message in errHolder, which is rethrown so the common
			// catch handles it.
			if (!sysUserHome.validate(null, "CUSTOMER_DA_BILL",
					Global.UNKNOWN_ID, errHolder)) {
				throw new Exception(errHolder.value);
			}
			// One statement serves every query below; each prepare replaces the previous SQL, so
			// parameters are bound again after every prepare.
			NamedStatement statement = new NamedStatement(TxUnit
			.getConnection());
			HashMap criteriaMap = (HashMap) criteria;
			
			ResultSet rs = null;
			BigDecimal ownerId = Global.GLOBAL_ID;
			String sql = "";
			//判断对象是单个DA还是所有DA
			boolean isMulti = false;
			
			// 所有DA的情况
			if(daId.compareTo(Global.UNKNOWN_ID) == 0){
				isMulti = true;
				
				sql = "WHERE A.OWNER_ID = :OWNER_ID ";
				ownerId = (BigDecimal) criteriaMap.get("OWNER_ID");
				// An empty CUST_IDS ends with true and nothing loaded, while a missing key throws
				// inside the try and yields false; CARD_NUMS only narrows the selection when
				// non-empty.
				String custIds = (String) criteriaMap.get("CUST_IDS");
				String cardNums = (String) criteriaMap.get("CARD_NUMS");
				// 用户未选定客户
				if(custIds.length() <= 0) return true;
				sql = sql + " AND A.CUST_ID IN (" + checkLiteralList(custIds) + ")";
				
				// 用户选定了卡号
				if(cardNums.length() > 0){
					sql = sql + " AND B.CARD_NUM IN (" + checkLiteralList(cardNums) + ") ";
				}
			}
			else {
				// Single mode filters by DA_ID only; ownerId stays Global.GLOBAL_ID and is never
				// bound.
				sql = "WHERE A.DA_ID = :DA_ID ";
			}
			
			// Accumulates account IDs as a literal list, e.g. rows 5, 7, 7 give "5 , 7 , 7", later
			// placed inside IN (...).
			String allDaId = "";
			if(isMulti){
				// Here DA is alias A and DA_TX is B, the reverse of later queries, so A.CUST_ID
				// resolves on the account and B.CARD_NUM on the transaction. Only accounts with at
				// least one transaction are found, and an ID repeats once per transaction row.
				statement.
				prepare("SELECT A.DA_ID FROM DA A " +
					"INNER JOIN DA_TX B ON (A.DA_ID = B.DA_ID) " + sql);
				statement.setBigDecimal("OWNER_ID", ownerId);
				rs = statement.executeQuery();
				while(rs.next()){
					if(allDaId.length() == 0)
						allDaId = allDaId + rs.getBigDecimal("DA_ID");
					else allDaId = allDaId + " , " + rs.getBigDecimal("DA_ID");
				}
				rs.close();
				// 用户未选定客户或卡号未查询到DA
				if(allDaId.length() <= 0) return true;
			}
			
			// Current balances summed over the selected accounts are the reference point from
			// which opening balances are worked back.
			statement.
			prepare("SELECT SUM(A.BALANCE) AS BALANCE, SUM(A.EGC_BAL) AS EGC_BAL " +
				"FROM DA A WHERE " + (isMulti ? "A.OWNER_ID = :OWNER_ID AND A.DA_ID IN (" +
					allDaId + ")" : "A.DA_ID = :DA_ID"));
			if(isMulti)
				statement.setBigDecimal("OWNER_ID", ownerId);
			else statement.setBigDecimal("DA_ID", daId);
			rs = statement.executeQuery();
			if (rs.next()) {
				//客户当前存款余额
				BigDecimal curBal = rs.getBigDecimal("BALANCE");
				//客户当前礼券余额
				BigDecimal curEgcBal = rs.getBigDecimal("EGC_BAL");
				Date fromDate = (Date) criteriaMap.get("FROM_DATE");
				Date toDate = (Date) criteriaMap.get("TO_DATE");
				// The caller's array must hold at least two record sets: [0] receives details, [1]
				// the summary.
				RecordSet details = ((RecordSet[]) recordSets.value)[0];
				RecordSet summary = ((RecordSet[]) recordSets.value)[1];
				
				// From here on A is DA_TX and B is DA, so the owner filter moves to B.OWNER_ID;
				// this clause is shared by every remaining query.
				sql = "WHERE " + (isMulti ?
						"B.OWNER_ID = :OWNER_ID AND A.DA_ID IN (" +
							allDaId + ")" : "A.DA_ID = :DA_ID ");
				
				//期间存款增加金额
				BigDecimal depVal = BigDecimal.ZERO;
				//期间取款减少金额
				BigDecimal payVal = BigDecimal.ZERO;
				
				// Period totals for plain deposit rows only; when both sums are zero HAVING
				// returns no row, leaving depVal and payVal at zero.
				statement.
					prepare("SELECT SUM(A.DEP_VAL) AS TTL_DEP_VAL, " +
						"SUM(A.PAY_VAL) AS TTL_PAY_VAL " +
						"FROM DA_TX A  INNER JOIN DA B ON(A.DA_ID = B.DA_ID) " + sql  +
						" AND A.FSCL_DATE >= :FROM_DATE AND A.FSCL_DATE<= :TO_DATE " + 
						" AND A.EGC_SN IS NULL " + " HAVING SUM(A.DEP_VAL) <> 0 OR SUM(A.PAY_VAL) <> 0"
						);
					statement.setDate("FROM_DATE",
							new java.sql.Date(fromDate.getTime()));
					statement.setDate("TO_DATE",
							new java.sql.Date(toDate.getTime()));
					if(isMulti)
						statement.setBigDecimal("OWNER_ID", ownerId);
					else statement.setBigDecimal("DA_ID", daId);
					rs = statement.executeQuery();
					// 期间存款增加金额和金额减少金额
					if(rs.next()) {
						depVal = rs.getBigDecimal("TTL_DEP_VAL");
						payVal = rs.getBigDecimal("TTL_PAY_VAL");
					}
					
					//期间礼券增加金额
					BigDecimal psVal = BigDecimal.ZERO;
					//期间礼券减少金额
					BigDecimal useVal = BigDecimal.ZERO;
					// Without HAVING, this aggregate returns a row even when nothing matched, with
					// null sums, which is why both values are reset to zero below.
					statement.
						prepare(" SELECT SUM(A.DEP_VAL) AS TTL_PS_VAL, " +
							"SUM(PAY_VAL) AS TTL_USE_VAL " +
							"FROM DA_TX A  INNER JOIN DA B ON(A.DA_ID = B.DA_ID) " + sql  +
							" AND A.FSCL_DATE >= :FROM_DATE AND A.FSCL_DATE<= :TO_DATE " + 
							" AND A.EGC_SN IS NOT NULL");
						statement.setDate("FROM_DATE",
								new java.sql.Date(fromDate.getTime()));
						statement.setDate("TO_DATE",
								new java.sql.Date(toDate.getTime()));
						if(isMulti)
							statement.setBigDecimal("OWNER_ID", ownerId);
						else statement.setBigDecimal("DA_ID", daId);
						rs = statement.executeQuery();
						// 期间礼券增加金额和金额减少金额
						if(rs.next()) {
							psVal = rs.getBigDecimal("TTL_PS_VAL");
							useVal = rs.getBigDecimal("TTL_USE_VAL");
						}
						if(psVal == null) psVal = BigDecimal.ZERO;
						if(useVal == null) useVal = BigDecimal.ZERO;
						
						// 期初存款余额
						BigDecimal initBal = curBal;
						// 期末存款余额
						BigDecimal endBal = curBal.add(depVal).subtract(payVal);
						
						// With no movement since FROM_DATE, HAVING yields no row and the opening
						// balance stays the current balance.
						statement.
							prepare("SELECT SUM(A.DEP_VAL - A.PAY_VAL) AS TTL_DEP_VAL FROM DA_TX A  " +
							"INNER JOIN DA B ON(A.DA_ID = B.DA_ID) " + sql  +
							" AND A.FSCL_DATE >= :FROM_DATE " +
							"AND A.EGC_SN IS NULL "  +
							" HAVING SUM(A.DEP_VAL - A.PAY_VAL) <> 0");
						// 获得从统计起始日至今的存款增减总金额，那么期
						// 初存款余额即为当前存款余额减去此金额，期末存款余额则为期初存款余额加上期间存款增减金额
						statement.setDate("FROM_DATE",
								new java.sql.Date(fromDate.getTime()));
						if(isMulti)
							statement.setBigDecimal("OWNER_ID", ownerId);
						else statement.setBigDecimal("DA_ID", daId);
						rs = statement.executeQuery();
						if(rs.next()) {
							// E.g. current balance 500 and net movement 200 since FROM_DATE give
							// opening balance 300; with period deposits 150 and withdrawals 50 the
							// closing balance is 400. Movement after TO_DATE counts in the 200 but
							// not in the period totals, so the closing figure is the balance as of
							// TO_DATE.
							initBal = curBal.subtract(rs.getBigDecimal("TTL_DEP_VAL"));
							endBal = initBal.add(depVal).subtract(payVal);
						}
						
						//期初礼券余额
						BigDecimal initEgc = curEgcBal;
						//期末礼券余额
						BigDecimal endEgc = curEgcBal.add(psVal).subtract(useVal);
						
						// Same backward derivation for the gift-certificate balance, over rows
						// with EGC_SN set.
						statement.
							prepare("SELECT SUM(A.DEP_VAL - A.PAY_VAL) AS TTL_PS_VAL  FROM DA_TX A  " +
							"INNER JOIN DA B ON(A.DA_ID = B.DA_ID) " + sql  +
							" AND A.FSCL_DATE >= :FROM_DATE "  +
							"AND A.EGC_SN IS NOT NULL " + " HAVING SUM(A.DEP_VAL - A.PAY_VAL) <> 0");
						statement.setDate("FROM_DATE",
								new java.sql.Date(fromDate.getTime()));
						if(isMulti)
							statement.setBigDecimal("OWNER_ID", ownerId);
						else statement.setBigDecimal("DA_ID", daId);
						rs = statement.executeQuery();
						if(rs.next()) {
							initEgc = curEgcBal.subtract(rs.getBigDecimal("TTL_PS_VAL"));
							endEgc = initEgc.add(psVal).subtract(useVal);
						}
						
						Date startingDate = null;
						VariantHolder startingDateVh = new VariantHolder();
						// The system starting date may be null; when present it bounds only the
						// detail rows, while the summary figures above use FROM_DATE as given.
						if(!sysUserHome.
								getStartingDate(null, startingDateVh, errHolder))
								throw new Exception(errHolder.value);
						startingDate = (Date) startingDateVh.value;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						String startingDateStr = null;
						if(startingDate != null)
							startingDateStr = sdf.format(startingDate);
						String fD = sdf.format(fromDate);
						String tD = sdf.format(toDate);
						
						// yyyyMMdd strings sort in date order, so compareTo picks the later of the
						// starting date and FROM_DATE as the lower bound.
						if(startingDateStr != null) {
							if(startingDateStr.compareTo(fD) > 0) {
								// These bounds are inlined as yyyyMMdd text inside
								// $STRTODATE$(...), not bound as parameters, so the detail query
								// sets only OWNER_ID or DA_ID.
								sql = sql + " AND A.FSCL_DATE >=  " +
								"$STRTODATE$('" + startingDateStr + "') " +
								"AND A.FSCL_DATE<= $STRTODATE$('" + tD + "')";
							}
							else {
								sql = sql + " AND A.FSCL_DATE >= " +
								"$STRTODATE$('" + fD + "') " +
								"AND A.FSCL_DATE<= $STRTODATE$('" + tD + "')";	
							}
						}
						else {
							sql = sql + " AND A.FSCL_DATE >= $STRTODATE$('" + fD +
							"') AND A.FSCL_DATE<= $STRTODATE$('" + tD +"')";
						}
						
						//Detail数据集
						statement.prepare(DETAIL_SELECT_SQL + sql + "ORDER BY A.FSCL_DATE");
						if(isMulti)
							statement.setBigDecimal("OWNER_ID", ownerId);
						else statement.setBigDecimal("DA_ID", daId);
						RecordSetHelper.loadFromResultSet(statement.executeQuery(),
								details);
						
						//Summary数据集
						statement.prepare("SELECT " +
								"DEP_VAL AS INIT_BAL, " +
								"DEP_VAL AS TTL_DEP_VAL, " +
								"DEP_VAL AS TTL_PAY_VAL, " +
								"DEP_VAL AS END_BAL, " +
								"DEP_VAL AS CUR_BAL, " + 
								"DEP_VAL AS INIT_EGC, " +
								"DEP_VAL AS TTL_PS_VAL, " +
								"DEP_VAL AS TTL_USE_VAL, " +
								"DEP_VAL AS END_EGC, " +
								"DEP_VAL AS CUR_EGC " +
								"FROM DA_TX WHERE 1 = 2");
						// WHERE 1 = 2 returns no rows; the query is loaded only for its layout of
						// ten columns shaped like DEP_VAL, which the single record below fills.
						RecordSetHelper.loadFromResultSet(statement.executeQuery(),
								summary);
						Record r = summary.append();
						r.getField("INIT_BAL").setNumber(initBal);
						r.getField("TTL_DEP_VAL").setNumber(depVal);
						r.getField("TTL_PAY_VAL").setNumber(payVal);
						r.getField("END_BAL").setNumber(endBal);
						r.getField("CUR_BAL").setNumber(curBal);
						r.getField("INIT_EGC").setNumber(initEgc);
						r.getField("TTL_PS_VAL").setNumber(psVal);
						r.getField("TTL_USE_VAL").setNumber(useVal);
						r.getField("END_EGC").setNumber(endEgc);
						r.getField("CUR_EGC").setNumber(curEgcBal);
						r.post();
						return true;
			}
			else {
				// Reached only when the balance query yields no row; the message names the DA
				// caption and the requested daId.
				throw new Exception(MessageFormat.format(DataModel.
						getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("DA"), daId));
			}
		}
		catch (Exception e) {
			// Every failure ends here, including permission refusal, invalid lists and missing
			// criteria: the error text goes to errHolder, the transaction is marked for rollback
			// and false is returned.
			ExceptionFormat.format(e, errHolder);
			TxUnit.setRollback();
			return false;
		}
	}
}
