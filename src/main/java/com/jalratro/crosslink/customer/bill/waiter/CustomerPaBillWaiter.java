/*
 * Builds a points statement for one customer, or for a list of customers and optionally card
 * numbers, over a date period. bill checks the user's right, then runs its queries one after
 * another on one NamedStatement: current available points, points earned and redeemed in the
 * period, a net sum used for the opening and closing balances, and the transaction list. A shared
 * WHERE fragment, select, grows as these steps run. The transactions go into the first
 * caller-supplied record set and a one-row summary of the five balances into the second.
 */
package com.jalratro.crosslink.customer.bill.waiter;

import com.jalratro.crosslink.customer.bill.homeintf.CustomerPaBillHome;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomerPaBillWaiter implements CustomerPaBillHome {
	/**
	 * Base transaction query; callers append a WHERE clause that starts with a space. The left
	 * outer join keeps transactions whose unit has no SYS_UNIT row, giving null code and name.
	 */
	private static final String paTxQuery =
		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PA_TX_ID, A.FSCL_DATE, A.TX_TIME, A.CUST_ID, A.CUST_OWNER_ID, " +
			"A.BRAND_ID, A.CARD_NUM, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, A.PNT_PS, A.PNT_ENC, A.REMARKS " +
			"FROM PA_TX A LEFT OUTER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID) ";
	
	/**
	 * Splits a comma list, dropping whitespace outside single quotes and keeping it inside; a
	 * doubled quote inside quotes yields one quote. E.g. "1, 'a b','it''s'" gives [1, a b, it's].
	 * An empty string gives one empty item, and a trailing comma adds an empty last item.
	 */
	private static List<String> splitList(String list) {
		List<String> items = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		for(int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if(c == '\'') {
				if(quoted && i + 1 < list.length() && list.charAt(i + 1) == '\'') {
					item.append(c);
					i++;
				} else {
					quoted = !quoted;
				}
			} else if(!quoted && c == ',') {
				items.add(item.toString());
				item.setLength(0);
			} else if(quoted || !Character.isWhitespace(c)) {
				item.append(c);
			}
		}
		items.add(item.toString());
		return items;
	}
	
	/**
	 * Builds placeholders numbered from zero, e.g. prefix CUST_ID_LIST_ and count 3 give
	 * ":CUST_ID_LIST_0, :CUST_ID_LIST_1, :CUST_ID_LIST_2"; count zero gives an empty string.
	 */
	private static String placeholders(String prefix, int count) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++) {
			if(i > 0) {
				sb.append(", ");
			}
			sb.append(":").append(prefix).append(i);
		}
		return sb.toString();
	}
	
	/**
	 * Binds values under the same names placeholders produces, so list sizes must match the ones
	 * used to build the SQL. A null card list is skipped, for statements that have no card filter.
	 */
	private static void bindLists(NamedStatement ns, List<BigDecimal> custIdList, List<String> cardNumList) throws Exception {
		for(int i = 0; i < custIdList.size(); i++) {
			ns.setBigDecimal("CUST_ID_LIST_" + i, custIdList.get(i));
		}
		if(cardNumList != null) {
			for(int i = 0; i < cardNumList.size(); i++) {
				ns.setString("CARD_NUM_LIST_" + i, cardNumList.get(i));
			}
		}
	}
	
	/**
	 * Returns true once the summary row is written. On the list path an empty CUST_IDS also
	 * returns true, leaving both record sets untouched. para must be a HashMap holding FROM_DATE
	 * and TO_DATE. detailSetHolder must hold an array of two record sets: detail first, summary
	 * second.
	 */
	public boolean bill(BigDecimal custId, BigDecimal custOwnerId, Object para,
	VariantHolder<Object> detailSetHolder, VariantHolder<String> message) throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Access check for CUSTOMER_PA_BILL; a refusal leaves its reason in message, which the
			// catch then formats.
			if(!sysUserPaHome.validate(null, "CUSTOMER_PA_BILL", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			HashMap hm = (HashMap)para;
			Date fromDate = (Date)hm.get("FROM_DATE");
			Date toDate = (Date)hm.get("TO_DATE");
			String cardIds = null;
			String custIds = null;
			List<BigDecimal> custIdList = null;
			List<String> cardNumList = null;
			boolean module = false;
			String select = " WHERE A.CUST_OWNER_ID = :CUST_OWNER_ID";
			// Both ids unknown: customers and cards are taken from the parameter map
			if(custId.compareTo(Global.UNKNOWN_ID) == 0 && custOwnerId.compareTo(Global.UNKNOWN_ID) == 0) {
				module = true;
				// On this path the owner id from the map replaces the argument, and every later
				// query binds this value.
				custOwnerId = (BigDecimal)hm.get("OWNER_ID");
				custIds = (String)hm.get("CUST_IDS");
				cardIds = (String)hm.get("CARD_NUMS");
				// An empty customer list means there is nothing to report.
				if(custIds.length() <= 0) {
					return true;
				}
				custIdList = new ArrayList<BigDecimal>();
				for(String item : splitList(custIds)) {
					custIdList.add(new BigDecimal(item));
				}
				select += (
						" AND A.CUST_ID" +
						" IN (" +
						placeholders("CUST_ID_LIST_", custIdList.size()) +
						")" 
						);
				if(cardIds.length() > 0) {
					// Card numbers stay strings, so quoted entries keep their inner spaces.
					cardNumList = splitList(cardIds);
					select += (
							" AND A.CARD_NUM" +
							" IN (" +
							placeholders("CARD_NUM_LIST_", cardNumList.size()) +
							") "
							);
				}
			} else {
				select += (
						" AND A.CUST_ID" +
						" = :CUST_ID" +
						" "
						);
			}
			
			// Both record sets come from the caller: transactions go into the detail set, one row
			// of totals into the summary set.
			RecordSet[] recordSets = (RecordSet[])detailSetHolder.value;
			RecordSet detailRecordSet = recordSets[0];
			RecordSet recordSet = recordSets[1];
			
			// Current available points of the customer
			ns.prepare(
				"SELECT PNT_AVL" +
				" FROM CUST" +
				" WHERE " + (module == true ? "CUST_ID IN ( " + placeholders("CUST_ID_LIST_", custIdList.size()) + ")" :
				"CUST_ID = :CUST_ID") +
				" AND OWNER_ID = :OWNER_ID"
				);
			// Parameters are bound after each prepare, and the names must match the SQL just
			// prepared.
			if(module == false) {
				ns.setBigDecimal("CUST_ID", custId);
			} else {
				bindLists(ns, custIdList, null);
			}
			ns.setBigDecimal("OWNER_ID", custOwnerId);
			
			ResultSet rs = ns.executeQuery();
			BigDecimal pntAvl = BigDecimal.ZERO;
			// With several customers the current balances of all rows are added together.
			if(rs.next()) {
				pntAvl = rs.getBigDecimal("PNT_AVL");
				while(rs.next()) {
					pntAvl = pntAvl.add(rs.getBigDecimal("PNT_AVL"));
				}
			} else {
				// No row means no matching customer under this owner; the message shows custId,
				// which is the unknown id on the list path.
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("CUST"),
								custId
								)
						);
			}
			
			// Points earned and redeemed within the period
			BigDecimal ttlPntPs = BigDecimal.ZERO;
			BigDecimal ttlPntEnc = BigDecimal.ZERO;
			// Sums over the period, with select adding the owner, customer and card filters. SUM
			// over no rows yields null, which the checks below turn into zero.
			ns.prepare(
					"SELECT SUM(A.PNT_PS" +
					") AS SUM_PNT_PS,"+
					" SUM(A.PNT_ENC" +
					") AS SUM_PNT_ENC" +
					" FROM (PA_TX" +
					" A " +
					" INNER JOIN CUST" +
					" B ON (" +
					"A.CUST_ID" +
					" = B.CUST_ID" +
					" AND " +
					"A.CUST_OWNER_ID" +
					" = B.OWNER_ID" +
					")" +
					")" +
					select +
					"AND A.FSCL_DATE >= :FROM_DATE" +
					" AND A.FSCL_DATE<= :TO_DATE" +
					" "
					);

			ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
			
			if(module == false) {
				ns.setBigDecimal("CUST_ID", custId);
			} else {
				bindLists(ns, custIdList, cardNumList);
			}
			ns.setBigDecimal("CUST_OWNER_ID", custOwnerId);
			
			rs = ns.executeQuery();
			if(rs.next()) {
				BigDecimal tmp = rs.getBigDecimal("SUM_PNT_PS");
				if(tmp == null) {
					ttlPntPs = BigDecimal.ZERO;
				} else {
					ttlPntPs = tmp;
				}
				tmp = rs.getBigDecimal("SUM_PNT_ENC");
				if(tmp == null) {
					ttlPntEnc = BigDecimal.ZERO;
				} else {
					ttlPntEnc = tmp;
				}
			}
			// Opening and closing balance of the period
			BigDecimal inAvl = BigDecimal.ZERO;
			BigDecimal outAvl = BigDecimal.ZERO;
			// The comparison depends on cardNumList: without cards the query sums the net from the
			// start date onward, with cards the net before it.
			ns.prepare(
					"SELECT SUM(A.PNT_PS" +
					" - A.PNT_ENC" +
					") AS SUM_PNT_ENC" +
					" FROM (PA_TX" +
					" A " +
					" INNER JOIN CUST" +
					" B ON (" +
					"A.CUST_ID" +
					" = B.CUST_ID" +
					" AND " +
					"A.CUST_OWNER_ID" +
					" = B.OWNER_ID" +
					")" +
					") " +
					select +
					"AND A.FSCL_DATE " + (cardNumList == null ? ">=" : "<") + " :FROM_DATE "
					);
			
			ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			
			if(module == false) {
				ns.setBigDecimal("CUST_ID", custId);
			} else {
				bindLists(ns, custIdList, cardNumList);
			}
			ns.setBigDecimal("CUST_OWNER_ID", custOwnerId);
			
			rs = ns.executeQuery();
			if(rs.next()) {
				BigDecimal tmp = rs.getBigDecimal("SUM_PNT_ENC");
				if(tmp == null) {tmp = BigDecimal.ZERO;}
				// The period-onward net is backed out of the current balance; e.g. current 500 and
				// 120 net since the start date gives an opening balance of 380. The current balance
				// is the customers', so with card numbers the opening balance is the cards' net
				// before the start date.
				inAvl = cardNumList == null ? pntAvl.subtract(tmp) : tmp;
				// Closing balance, e.g. opening 380, earned 50 and redeemed 30 give 400. Both stay
				// zero if the query returns no row.
				outAvl = inAvl.add(ttlPntPs).subtract(ttlPntEnc);
			}
			
			// Transactions are listed no earlier than the system starting date
			VariantHolder sdHolder = new VariantHolder();
			Date sd = null;
			// A null starting date means the transaction list is bounded only by the period.
			if(sysUserPaHome.getStartingDate(null, sdHolder, message)) {
				sd = (Date)sdHolder.value;
			} else {
				throw new Exception(message.value);
			}
			// yyyyMMdd strings compare in date order, so the compareTo below picks the later of
			// the starting date and the period start.
			SimpleDateFormat smpDateFormat = new SimpleDateFormat("yyyyMMdd");
			String startingDate = null;
			if(sd != null) {
				startingDate = smpDateFormat.format(sd);
			}
			String fsd = smpDateFormat.format(fromDate);
			String tsd = smpDateFormat.format(toDate);
			if(startingDate != null) {
				if(startingDate.compareTo(fsd) > 0) {
					// These bounds go into the SQL as literals wrapped in $STRTODATE$, not as
					// bound parameters, so only the customer, card and owner names need binding
					// below.
					select += (
							" AND A.FSCL_DATE" +
							" >= " +
							" $STRTODATE$('" + startingDate + "')" +
							" AND A.FSCL_DATE" +
							"<= $STRTODATE$('" + tsd + "')"
							);
				} else {
					select += (
							" AND A.FSCL_DATE" +
							" >= $STRTODATE$('" + fsd + "')" +
							" AND A.FSCL_DATE" +
							"<= $STRTODATE$('" + tsd + "')"
							);
				}	
			} else {
				select += (
						" AND A.FSCL_DATE" +
						" >= $STRTODATE$('" + fsd + "')" +
						" AND A.FSCL_DATE" +
						"<= $STRTODATE$('" + tsd + "')"
						);
			}
			
			// select now carries the date bounds, so the detail list follows the same filters as
			// the sums plus the starting-date limit.
			ns.prepare(
				paTxQuery +
				select +
				" ORDER BY A.FSCL_DATE"
				);
			
			if(module == false) {
				ns.setBigDecimal("CUST_ID", custId);
			} else {
				bindLists(ns, custIdList, cardNumList);
			}
			ns.setBigDecimal("CUST_OWNER_ID", custOwnerId);
			
			rs = ns.executeQuery();

			// The detail record set is loaded from the transaction rows in fiscal date order.
			RecordSetHelper.loadFromResultSet(rs, detailRecordSet);
			
			// Empty query only to get the structure of the summary record set
			ns.prepare(
					"SELECT " +
					"PNT_PS" + " AS " + "INIT_PNT_AVL" + ", " +
					"PNT_PS" + " AS " + "END_PNT_AVL" + ", " +
					"PNT_PS" +	" AS " + "CUR_PNT_AVL" + ", " +
					"PNT_PS" + " AS " + "TTL_PNT_PS" + ", " +
					"PNT_PS" + " AS " + "TTL_PNT_ENC" + " "+
					"FROM PA_TX" +
					" WHERE 1 = 2"
					);
			
			rs = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, recordSet);
			// One summary row holds the opening, closing and current balances and the period
			// totals, then is posted to the set.
			Record record = recordSet.append();
			record.getField("INIT_PNT_AVL").setNumber(inAvl);
			record.getField("END_PNT_AVL").setNumber(outAvl);
			record.getField("CUR_PNT_AVL").setNumber(pntAvl);
			record.getField("TTL_PNT_PS").setNumber(ttlPntPs);
			record.getField("TTL_PNT_ENC").setNumber(ttlPntEnc);
			record.post();
			return true;
		} catch(Exception e) {
			// On any failure the error text goes into message and the transaction is marked for
			// rollback before returning false.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
