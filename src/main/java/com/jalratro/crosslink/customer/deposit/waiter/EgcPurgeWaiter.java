/*
 * Finds the usable gift certificates whose own expiry date has passed on deposit accounts that are
 * still active and not yet expired, groups them per account and books one purge consumption per
 * account through the deposit booker. purge first checks the EGC_PURGE right when a session owner
 * is set, and for a hierarchy scope checks that the owner is the hierarchy root. It then builds
 * the WHERE clause and its named bind values side by side, loads the rows ordered by account and
 * serial, and fetches the run's document number on the first account. Any exception fills the
 * message and marks the transaction for rollback, so bookings already made in the same run are
 * undone too.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.deposit.homeintf.EgcPurgeHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Purges expired electronic gift certificates (EGC), the deposit mirror of PointPurgeWaiter: the
 * usable EGCs of the active deposit accounts in scope whose EXPD_DATE is past are consumed through
 * DepositAccountBookerHome as an EGC purge (document type EGP, one number per purge run) booked by
 * the beneficiary (EXPIRED_EGC_BENEFICIARY REG_UNIT: the customer's registration unit, else the
 * account owner).
 */
public class EgcPurgeWaiter implements EgcPurgeHome {
	private static final ResourceBundle messages = ResourceBundle.getBundle(EgcPurgeWaiter.class.getPackage()
			.getName() + ".Res");

	/**
	 * idcond: a map of GLOBAL (Boolean: every owner and hierarchy), UNIT_HIER_ID (the session
	 * owner's accounts of that hierarchy, which only its root may purge; empty: no hierarchy) and
	 * CUST_NUM (customer number prefixes, separated by ";").
	 */
	public boolean purge(Object idcond, VariantHolder<String> message) {
		try {
			// The condition must be a HashMap; any other type fails the cast and ends in the catch
			// with a false result.
			HashMap params = (HashMap) idcond;
			boolean global = Boolean.TRUE.equals(params.get("GLOBAL"));
			String unitHierId = (String) params.get("UNIT_HIER_ID");
			// An empty hierarchy id counts as none, so the query below matches only accounts whose
			// UNIT_HIER_ID is null.
			unitHierId = unitHierId == null || unitHierId.length() == 0 ? null : unitHierId;
			String custNum = (String) params.get("CUST_NUM");
			// The right is checked only when a session owner is set; a refusal leaves its text in
			// message and ends in the catch.
			if (Sql.ownerId() != null && !WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
					"EGC_PURGE", Global.UNKNOWN_ID, message)) {
				throw new IllogicException(message.value);
			}
			// A global purge ignores the hierarchy id, so no root check applies to it.
			if (!global && unitHierId != null) {
				VariantHolder<Object> root = new VariantHolder<Object>(new TransientRecordSet());
				if (!WaiterFactory.getWaiter(SysUnitHierarchyHome.class).getRoot(unitHierId, root,
						message)) {
					throw new IllogicException(message.value);
				}
				// Only the first root record is read; a root unit other than the session owner
				// stops the purge before anything is booked.
				if (((RecordSet) root.value).getRecord(0).getField("UNIT_ID").getNumber().compareTo(Sql.ownerId()) != 0) {
					throw new IllogicException(messages.getString("MSG_EGC_IN_HIERARCHY_CAN_ONLY_BE_PURGED_BY_HQ"));
				}
			}
			// The system date, not the machine clock, decides what is expired, and the same value
			// later becomes the booking date.
			java.util.Date today = WaiterFactory.getWaiter(SysInformationHome.class).date();
			// The parameter is compared ignoring case; any other value, or none, keeps the account
			// owner as beneficiary.
			boolean toRegUnit = "REG_UNIT".equalsIgnoreCase(WaiterFactory.getWaiter(
				SysParameterHome.class).getValue("EXPIRED_EGC_BENEFICIARY"));
			// A certificate expiring exactly today is not yet purged, because its EXPD_DATE must
			// be strictly before TODAY.
			StringBuilder where = new StringBuilder("A.DA_STATUS = 'A' AND (A.EXPD_DATE IS NULL OR A.EXPD_DATE > :TODAY) "
				+ "AND E.USABLE = 'T' AND E.EXPD_DATE < :TODAY");
			// values holds alternating name and value entries that Sql.load binds to the named
			// parameters of the query.
			ArrayList<Object> values = new ArrayList<Object>(java.util.Arrays.asList((Object) "TODAY", today));
			if (!global) {
				where.append(" AND A.OWNER_ID = :OWNER_ID AND ").append(unitHierId == null ? "A.UNIT_HIER_ID IS NULL"
					: "A.UNIT_HIER_ID = :UNIT_HIER_ID");
				values.addAll(java.util.Arrays.asList("OWNER_ID", Sql.ownerId(), "UNIT_HIER_ID", unitHierId));
				// Example: "12;;34 " splits into "12", "" and "34 "; the blank one is skipped, and
				// the others bind as CUST_NUM_0 = "12%" and CUST_NUM_2 = "34%", joined by OR.
				String[] prefixes = custNum == null ? new String[0] : custNum.split(";");
				StringBuilder any = new StringBuilder();
				for (int i = 0; i < prefixes.length; i++) {
					if (prefixes[i].trim().length() > 0) {
						any.append(any.length() == 0 ? "" : " OR ").append("B.PRSNL_NUM LIKE :CUST_NUM_").append(i);
						values.addAll(java.util.Arrays.asList("CUST_NUM_" + i, prefixes[i].trim() + "%"));
					}
				}
				// With no non-blank prefix the customer number filter is left out entirely.
				if (any.length() > 0) {
					where.append(" AND (").append(any).append(")");
				}
			}
			// The left joins keep accounts without a personal-owner or customer row; such an
			// account has a null B.PRSNL_NUM and fails any prefix filter, and its beneficiary
			// falls back to the owner.
			RecordSet expired = Sql.load(null, "SELECT A.DA_ID, A.OWNER_ID, "
				+ (toRegUnit ? "COALESCE(C.REG_UNIT_ID, A.OWNER_ID)" : "A.OWNER_ID") + " AS BNF_UNIT_ID, E.EGC_SN, "
				+ "E.PAR_VAL FROM DA A INNER JOIN EGC E ON (A.DA_ID = E.DA_ID) "
				+ "LEFT OUTER JOIN SYS_PRSNL_OWNER B ON (A.CUST_ID = B.PRSNL_ID AND A.CUST_OWNER_ID = B.OWNER_ID) "
				+ "LEFT OUTER JOIN CUST C ON (A.CUST_ID = C.CUST_ID AND A.CUST_OWNER_ID = C.OWNER_ID) WHERE " + where
				+ " ORDER BY A.DA_ID, E.EGC_SN", values.toArray());
			DepositAccountBookerHome booker = WaiterFactory.getWaiter(
				DepositAccountBookerHome.class);
			String docNum = null;
			// i advances only in the inner loop, which takes every consecutive row of one DA_ID;
			// the ORDER BY keeps each account's rows together.
			for (int i = 0; i < expired.recordCount();) {
				Record first = expired.getRecord(i);
				BigDecimal daId = first.getField("DA_ID").getNumber();
				ArrayList<BigDecimal> sns = new ArrayList<BigDecimal>();
				// Example: certificates of 50.00 and 25.005 sum to 75.005, which is booked as
				// 75.01 after rounding half up to two places.
				BigDecimal value = BigDecimal.ZERO;
				for (; i < expired.recordCount() && expired.getRecord(i).getField("DA_ID").getNumber().equals(daId); i++) {
					sns.add(expired.getRecord(i).getField("EGC_SN").getNumber());
					value = value.add(expired.getRecord(i).getField("PAR_VAL").getNumber());
				}
				BigDecimal unitId = first.getField("BNF_UNIT_ID").getNumber();
				// The number is fetched only once some account qualifies, so a run with nothing to
				// purge takes no EGP number, and every account of the run shares it.
				if (docNum == null) {
					docNum = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("EGP_NUM",
						Global.GLOBAL_ID, 1);
				}
				// The beneficiary unit is both the booking unit and the document unit; the record
				// set the booker fills is discarded.
				if (!booker.consumeEgc(unitId, daId, sns.toArray(new BigDecimal[0]), new java.sql.Date(today.getTime()),
						null, "EGP", unitId, docNum, value.setScale(2, BigDecimal.ROUND_HALF_UP), null,
						new VariantHolder<RecordSet>(), message)) {
					throw new IllogicException(message.value);
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
