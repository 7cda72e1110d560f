/*
 * Builds each focus list's SQL from a shared SELECT, a scope picked by perspective and a date
 * test, and serves three calls: prepare describes the lists, isEmpty probes each list with LIMIT
 * 1, and run loads each list into a record set the caller supplies. The date test is the DAYS_TO
 * template with # replaced by a date column; it moves the date into TODAY's year, or into the next
 * year once this year's date has passed, and compares the day gap with the notice days. TODAY is
 * always the system date, and the template uses MySQL date functions.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerFocusedHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.util.HashMap;
import java.util.Map;

/**
 * The customers to take care of now, as the service unit (perspective SV_UNIT_ID: customers the
 * session owner serves) or the waiter (WAITER_ID: customers the user waits on) sees them: BIRTHDAY,
 * whose birthday, and MEMORIAL_DAY, whose memorial days (DAY_1, DAY_2), come within the customer's
 * notice days (BHDY_NT_DAYS, none: today only).
 */
public class CustomerFocusedWaiter implements CustomerFocusedHome {
	/**
	 * Order matters: run fills the caller's record sets in this order.
	 */
	private static final String[] LISTS = {"BIRTHDAY", "MEMORIAL_DAY"};

	/**
	 * Model names handed out by prepare, separated by ";"; their column parts match the aliases of
	 * SELECT.
	 */
	private static final String FIELDS = "CUST.CUST_ID;CUST.OWNER_ID;CUST.CUST_NUM;CUST.CUST_NAME;SYS_PRSNL.GENDER;"
		+ "CUST.MOBILE_NUM;CUST.SMS_ENABLED;CUST.CUST_GRD;CUST.BIRTHDAY;CUST.DAY_1;CUST.DAY_2;CUST.LAST_TX_DATE;"
		+ "CUST.PNT_AVL";

	/**
	 * Lists only active customers and ends in AND so query can append the scope and the date test.
	 */
	private static final String SELECT = "SELECT A.CUST_ID, A.OWNER_ID, Y.PRSNL_NUM AS CUST_NUM, B.FULL_NAME AS "
		+ "CUST_NAME, B.GENDER, B.MOBILE_NUM, A.SMS_ENABLED, A.CUST_GRD, A.BIRTHDAY, A.DAY_1, A.DAY_2, A.LAST_TX_DATE, "
		+ "A.PNT_AVL FROM CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID) "
		+ "INNER JOIN SYS_PRSNL_OWNER Y ON (A.CUST_ID = Y.PRSNL_ID AND A.OWNER_ID = Y.OWNER_ID) "
		+ "WHERE A.CUST_STATUS = 'A' AND ";

	/** Whether the next yearly return of the date column # is within the customer's notice days. */
	private static final String DAYS_TO = "DATEDIFF(CASE WHEN DATE_ADD(#, INTERVAL YEAR(:TODAY) - YEAR(#) YEAR) < :TODAY "
		+ "THEN DATE_ADD(#, INTERVAL YEAR(:TODAY) - YEAR(#) + 1 YEAR) ELSE DATE_ADD(#, INTERVAL YEAR(:TODAY) - YEAR(#) "
		+ "YEAR) END, :TODAY) <= COALESCE(A.BHDY_NT_DAYS, 0)";

	/** The lists: LIST (their names, ";"), and per list CAPTION, FIELDS (models) and LOOKUP_FIELDS (column=code type). */
	public boolean prepare(VariantHolder<Object> out, VariantHolder<String> message) throws RemoteException {
		try {
			HashMap<String, String> lists = new HashMap<String, String>();
			lists.put("LIST", String.join(";", LISTS));
			for (String list : LISTS) {
				// Example caption: MEMORIAL_DAY becomes "Memorial day".
				lists.put(list + ".CAPTION", list.charAt(0) + list.substring(1).toLowerCase().replace('_', ' '));
				lists.put(list + ".FIELDS", FIELDS);
				lists.put(list + ".LOOKUP_FIELDS", "GENDER=GENDER;SMS_ENABLED=BOOLEAN");
			}
			out.value = lists;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** Whether no list has a customer for the perspective (focused: a map with PERSPECTIVE). */
	public boolean isEmpty(Object focused) throws RemoteException {
		try {
			for (String list : LISTS) {
				// Both UNIT_ID and USER_ID are bound, though the scope uses only one of them; the
				// first list with any row ends the probe.
				if (Sql.value(query(list, focused) + " LIMIT 1", "TODAY", today(), "UNIT_ID", Sql.ownerId(), "USER_ID",
						Sql.topic("USER_ID")) != null) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e), e);
		}
	}

	/** Fills out's record sets, one per list in LIST order (CUSTOMER_FOCUSED_QUERY). */
	public boolean run(Object condition, VariantHolder<Object> out, VariantHolder<String> message)
			throws RemoteException {
		try {
			// The right is checked before any list is loaded; a refusal returns false with its
			// message.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "CUSTOMER_FOCUSED_QUERY",
					Global.UNKNOWN_ID, message)) {
				throw new IllogicException(message.value);
			}
			// out must already hold one RecordSet per list; lists beyond the array are skipped and
			// extra sets are left as they are.
			RecordSet[] sets = (RecordSet[]) out.value;
			for (int i = 0; i < LISTS.length && i < sets.length; i++) {
				Sql.load(sets[i], query(LISTS[i], condition) + " ORDER BY Y.PRSNL_NUM", "TODAY", today(), "UNIT_ID",
					Sql.ownerId(), "USER_ID", Sql.topic("USER_ID"));
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	private static String query(String list, Object condition) {
		// A condition that is not a Map, or has any other PERSPECTIVE, gets the service-unit
		// scope.
		Object perspective = condition instanceof Map ? ((Map) condition).get("PERSPECTIVE") : null;
		String scope = "WAITER_ID".equals(perspective) ? "A.WAITER_ID = :USER_ID" : "A.SV_UNIT_ID = :UNIT_ID";
		// Example with 7 notice days: a birthday 4 days after TODAY's month and day gives a gap of
		// 4 and is listed; one 5 days before it has passed this year, so next year's is used, the
		// gap is about 360 and it is not. A null DAY_1 or DAY_2 makes its own test null, so only
		// the other day can match.
		String when = list.equals("BIRTHDAY") ? DAYS_TO.replace("#", "A.BIRTHDAY")
			: "(" + DAYS_TO.replace("#", "A.DAY_1") + " OR " + DAYS_TO.replace("#", "A.DAY_2") + ")";
		return SELECT + scope + " AND " + when;
	}

	/**
	 * Fetched again on every call from the system information waiter.
	 */
	private static java.sql.Date today() throws Exception {
		return new java.sql.Date(WaiterFactory.getWaiter(SysInformationHome.class).date()
			.getTime());
	}
}
