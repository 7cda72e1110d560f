/*
 * Recomputes customer grades, both in a batch over whole owners and at once for a single customer.
 * Each change writes the new grade, discount, rating date and points to CUST, or to CUST_BRAND
 * when brand control is on; with brand control the brand rows are then rolled up into CUST. rate
 * chooses the owners, builds one extra SQL filter, and for each owner reads its parameters and
 * runs three candidate passes. In those passes each customer is updated once per pass, a grade
 * event is registered when the grade changes, and a message built from a template is queued.
 * instantRate applies the single best upgrade rule to one customer, can also send an internal
 * message, and reports whether any rule matched. Both methods share the TxUnit connection, and on
 * failure they put the error text in holder, mark the transaction for rollback and return false.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerRatingHome;
import com.jalratro.crosslink.customer.transaction.homeintf.CustomerGradeEventHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Keeps no fields. Every collaborator is fetched from WaiterFactory on each call, so all working
 * state lives in locals and in the database rows inside the current transaction.
 */
public class CustomerRatingWaiter implements CustomerRatingHome {

	/**
	 * params must be a HashMap holding GLOBAL (Boolean), and optionally UNIT_HIER_ID and CUST_NUM,
	 * where CUST_NUM is a ';'-separated list of customer-number prefixes. Returns true when every
	 * owner was processed. Any exception ends the run with false and a rollback.
	 */
	public boolean rate(Object params, VariantHolder<String> holder)
			throws RemoteException {
		try {
			// GLOBAL is unboxed, so a missing key throws a NullPointerException, which the catch
			// below turns into a false result.
			HashMap param = (HashMap) params;
			boolean global = ((java.lang.Boolean) param.get("GLOBAL"))
					.booleanValue();
			String unitHierId = (String) param.get("UNIT_HIER_ID");
			String custNums = (String) param.get("CUST_NUM");
			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The permission check runs only when the session carries an OWNER_ID topic. validate
			// writes its reason into holder, and that reason becomes the exception message.
			if ((BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID") != null
					&& !userPaHome.validate(null, "CUSTOMER_RATING",
							Global.UNKNOWN_ID, holder))
				throw new Exception(holder.value);
			BigDecimal ownerId;
			BigDecimal ownerIds[];
			StringBuffer filter = new StringBuffer();
			// ns is reused several times: first for the owner list, then for each pass's candidate
			// query, and then for the CUST_EA lookups inside a pass.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The empty array is the typed target for toArray. It is also the result when CUST has
			// no rows, in which case the owner loop never runs and the method still returns true.
			ownerIds = new BigDecimal[0];
			if (global) {
				// Global mode rates every distinct owner in CUST with an empty filter, so
				// UNIT_HIER_ID and CUST_NUM are not applied.
				ns.prepare("SELECT DISTINCT OWNER_ID FROM CUST");
				ResultSet rs = ns.executeQuery();
				ArrayList _ownerIds = new ArrayList();
				while (rs.next())
					_ownerIds.add(rs.getBigDecimal("OWNER_ID"));
				rs.close();
				ownerIds = (BigDecimal[]) _ownerIds.toArray(ownerIds);
			} else {
				ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
						.getTopic("OWNER_ID");
				if (unitHierId != null && unitHierId.length() > 0) {
					SysUnitHierarchyHome sysUnitHierarchyHome = WaiterFactory
							.getWaiter(SysUnitHierarchyHome.class);
					VariantHolder vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					// On success getRoot fills vh with a record set whose first record carries the
					// root UNIT_ID of the hierarchy.
					if (!sysUnitHierarchyHome.getRoot(unitHierId, vh, holder)) {
						throw new Exception(holder.value);
					} else {
						BigDecimal rootUnitId = ((RecordSet) vh.value)
								.getRecord(0).getField("UNIT_ID").getNumber();
						// For hierarchy H1 with root 10 and session owner 5, the filter is "AND
						// A.UNIT_HIER_ID = 'H1' AND (A.OWNER_ID = 10 OR A.REG_UNIT_ID = 5) ".
						// Single quotes are doubled so the value stays inside the SQL literal.
						// Every candidate query aliases CUST as A and SYS_PRSNL_OWNER as B, so
						// this text fits all four queries.
						filter.append((new StringBuilder(
								"AND A.UNIT_HIER_ID = '")).append(unitHierId.replace("'", "''"))
								.append("' AND (A.OWNER_ID = ")
								.append(rootUnitId).append(" OR A.REG_UNIT_ID = ")
								.append(ownerId).append(") ").toString());
						// From here on the root unit is the owner, so the :OWNER_ID binds, the
						// updates and the events all use it.
						ownerId = rootUnitId;
					}
				} else {
					// With no hierarchy given, only customers without a hierarchy are rated.
					filter.append("AND A.UNIT_HIER_ID IS NULL ");
				}
				if (custNums != null && custNums.trim().length() > 0) {
					// "1 = 2" opens an always-false disjunction, and each non-blank part ORs in a
					// prefix match. For example, "C01; C02" gives "AND (1 = 2 OR B.PRSNL_NUM LIKE
					// 'C01%' OR B.PRSNL_NUM LIKE 'C02%') ". If every part is blank, the clause
					// stays "AND (1 = 2) " and no customer matches.
					filter.append("AND (1 = 2");
					String parts[] = custNums.split(";");
					int i = 0;
					for (int j = parts.length; i < j; i++) {
						String custNum = parts[i].trim();
						if (custNum.length() > 0)
							filter.append((new StringBuilder(" OR B.PRSNL_NUM LIKE '"))
									.append(custNum.replace("'", "''")).append("%'").toString());
					}

					filter.append(") ");
				}
				// Non-global mode always rates exactly one owner.
				ownerIds = (new BigDecimal[] { ownerId });
			}
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// currDate is the RATING_DATE written by every update in this call, and the base from
			// which the period cutoff is derived.
			java.util.Date currDate = sysInformationHome.date();
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// ns2 is prepared again for each owner, because its SQL depends on that owner's brand
			// control and point action settings.
			NamedStatement ns2 = new NamedStatement(TxUnit.getConnection());
			NamedStatement ns3 = new NamedStatement(TxUnit.getConnection());
			// ns3 reads all brand rows of a customer for the roll-up, ns4 writes the rolled-up
			// values into CUST, and ns5 fetches contact and template fields.
			ns3.prepare("SELECT A.CUST_GRD, A.RATING_PNT, A.DISC_RATE, B.GRD_VAL FROM CUST_BRAND A LEFT OUTER JOIN CUST_GRD B ON (A.CUST_GRD = B.CUST_GRD) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
			NamedStatement ns4 = new NamedStatement(TxUnit.getConnection());
			ns4.prepare("UPDATE CUST SET CUST_GRD = :CUST_GRD, DISC_RATE = :DISC_RATE, RATING_DATE = :RATING_DATE, RATING_PNT = :RATING_PNT WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
			NamedStatement ns5 = new NamedStatement(TxUnit.getConnection());
			ns5.prepare("SELECT A.SMS_ENABLED, B.MOBILE_NUM, C.PRSNL_NUM AS CUST_NUM, B.FULL_NAME AS CUST_NAME, A.REG_UNIT_ID,D.UNIT_CODE AS SV_UNIT_CODE, D.TEL_NUM AS SV_TEL_NUM FROM ((CUST A LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_ID = D.UNIT_ID) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
			BigDecimal custId;
			int i = 0;
			for (int j = ownerIds.length; i < j; i++) {
				// Every parameter below is looked up with this owner as the environment, so owners
				// can differ in policy.
				ownerId = ownerIds[i];
				HashMap env = new HashMap();
				env.put("OWNER_ID", ownerId);
				boolean brandControl = BoolStr
						.getBoolean(sysParameterHome.getValueByEnv(
								"CUSTOMER_BRAND_CONTROL", env));
				String ratingPointAction = sysParameterHome.getValueByEnv(
						"CUSTOMER_RATING_POINT_ACTION_WHEN_RATED", env);
				// "R" leaves points untouched, "D" subtracts the threshold of the applied rule,
				// and any other value resets points to zero. For example, under "D" with 120
				// points and a rule PNT_ACMD of 100, 20 points remain.
				boolean rPA = ratingPointAction.equalsIgnoreCase("R");
				boolean dPA = ratingPointAction.equalsIgnoreCase("D");
				// This cutoff comes from currDate and the CUSTOMER_RATING_PERIOD parameter. Passes
				// 1 and 2 select only rows whose RATING_DATE is on or before it.
				java.util.Date nextDate = DateUtilities.skip(currDate,
						sysParameterHome.getValueByEnv(
								"CUSTOMER_RATING_PERIOD", env), false);

				String _triggerPoints = sysParameterHome
						.getValueByEnv("CUSTOMER_SMS_TRIGGER_POINTS", env);
				// The value is upper-cased and given a trailing ';' so that each trigger can be
				// tested as "NAME;". For example, "upgrade;degrade" becomes "UPGRADE;DEGRADE;",
				// and both indexOf tests below succeed.
				String triggerPoints = (new StringBuilder(
						String.valueOf(_triggerPoints.toUpperCase())))
						.append(';').toString();
				String upgradeTriggerPoint = "UPGRADE";
				String degradeTriggerPoint = "DEGRADE";
				String smsSender = sysParameterHome.getValueByEnv(
						"CUSTOMER_SMS_SENDER", env);
				// The sender table maps a trigger point to a sender type. Any value other than
				// REG_UNIT_SA (case-insensitive), including no entry, falls back to OWNER_SA.
				PatternedCodeTable pct = new PatternedCodeTable(smsSender);
				String upgradeSenderType = pct.get(
						new String[] { upgradeTriggerPoint }, null);
				if (upgradeSenderType == null
						|| !upgradeSenderType.equalsIgnoreCase("REG_UNIT_SA"))
					upgradeSenderType = "OWNER_SA";
				String degradeSenderType = pct.get(
						new String[] { degradeTriggerPoint }, null);
				if (degradeSenderType == null
						|| !degradeSenderType.equalsIgnoreCase("REG_UNIT_SA"))
					degradeSenderType = "OWNER_SA";
				SysCodeHome sysCodeHome = WaiterFactory
						.getWaiter(SysCodeHome.class);
				boolean hasUpgrade = triggerPoints
						.indexOf((new StringBuilder(
								String.valueOf(upgradeTriggerPoint)))
								.append(';').toString()) >= 0;
				String _upgradeTemplet = null;
				if (hasUpgrade)
					_upgradeTemplet = sysCodeHome.getCodeDescription(
							"CUST_SMS_TEMPLET", upgradeTriggerPoint);
				// The parser exists only when the trigger is enabled. A null parser later stops
				// messages for that pass.
				SymbolParser upgradeSP = hasUpgrade ? new SymbolParser(
						_upgradeTemplet, '{', '}') : null;
				boolean hasDegrade = triggerPoints
						.indexOf((new StringBuilder(
								String.valueOf(degradeTriggerPoint)))
								.append(';').toString()) >= 0;
				String _degradeTemplet = null;
				if (hasDegrade)
					_degradeTemplet = sysCodeHome.getCodeDescription(
							"CUST_SMS_TEMPLET", degradeTriggerPoint);
				SymbolParser degradeSP = hasDegrade ? new SymbolParser(
						_degradeTemplet, '{', '}') : null;

				// Both arrays are indexed by pass: 0 is upgrade, 1 is degrade, 2 has nothing. Pass
				// 2 never changes a grade, so its null slots are never read.
				String policyTemplet[] = { _upgradeTemplet, _degradeTemplet,
						null };
				SymbolParser triggerPointsSP[] = { upgradeSP, degradeSP,
						null };

				SmsQueueHome smsQueueHome = WaiterFactory
						.getWaiter(SmsQueueHome.class);
				HashMap _postSMSParam = new HashMap();
				VariantHolder _postSMSParamHolder = new VariantHolder();
				HashMap smsParam = new HashMap();
				// CUSTOMER_SMS_WAYS lists channels per trigger, separated by '+', and defaults to
				// "SMS". For example, "SMS+EMAIL" splits into {"SMS", "EMAIL"}.
				String upgradePATs = (new PatternedCodeTable(
						sysParameterHome.getValueByEnv("CUSTOMER_SMS_WAYS",
								env))).get(
						new String[] { upgradeTriggerPoint }, null);
				if (upgradePATs == null || upgradePATs.length() == 0)
					upgradePATs = "SMS";
				// The length of policyPATs (three) also sets the number of passes in the loop
				// below.
				String policyPATs[][] = { upgradePATs.split("\\+"), null, null };
				String degradePATs = (new PatternedCodeTable(
						sysParameterHome.getValueByEnv("CUSTOMER_SMS_WAYS",
								env))).get(
						new String[] { degradeTriggerPoint }, null);
				if (degradePATs == null || degradePATs.length() == 0)
					degradePATs = "SMS";
				policyPATs[1] = degradePATs.split("\\+");
				// txTime is taken once per owner and formatted into every TX_TIME placeholder for
				// that owner.
				Date txTime = sysInformationHome.now();

				// With "R" no points clause is added; with "D" the statement subtracts
				// :RATING_PNT; otherwise it sets RATING_PNT = 0. The brand variant also keys on
				// BRAND_ID.
				if (!brandControl) {
					ns2.prepare((new StringBuilder(
							"UPDATE CUST SET CUST_GRD = :CUST_GRD, RATING_DATE = :RATING_DATE, DISC_RATE = :DISC_RATE"))
							.append(rPA ? "" : dPA ? ", RATING_PNT = RATING_PNT - :RATING_PNT"
									: ", RATING_PNT = 0").append(" ")
							.append("WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID")
							.toString());
				} else {
					ns2.prepare((new StringBuilder(
							"UPDATE CUST_BRAND SET CUST_GRD = :CUST_GRD, RATING_DATE = :RATING_DATE, DISC_RATE = :DISC_RATE"))
							.append(rPA ? "" : dPA ? ", RATING_PNT = RATING_PNT - :RATING_PNT"
									: ", RATING_PNT = 0").append(" ")
							.append("WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND BRAND_ID = :BRAND_ID")
							.toString());
				}
				// RATING_DATE is bound once per owner, because it is the same for every row. The
				// other parameters are bound per row.
				ns2.setDate("RATING_DATE", new java.sql.Date(currDate.getTime()));
				CustomerGradeEventHome sysEventHome = WaiterFactory
						.getWaiter(CustomerGradeEventHome.class);
				// The event map is reused across rows, and each registration overwrites its keys.
				HashMap sysEventCandidate = new HashMap();
				// pass 0: upgrades, pass 1: grade changes after the rating period,
				// pass 2: the remaining customers whose rating period has passed keep their grade
				for (int k = 0; k < policyPATs.length; k++) {
					if (!brandControl) {
						if (k < policyPATs.length - 1) {
							// Passes 0 and 1 join each customer to every CUST_GDC rule that starts
							// from the customer's current grade and whose PNT_ACMD the customer's
							// points reach. Pass 0 keeps only rules that lead to a higher GRD_VAL.
							// Pass 1 keeps any such rule, but only for customers due by the
							// cutoff. Sorting by PNT_ACMD descending puts the highest reached
							// threshold first for each customer.
							ns.prepare((new StringBuilder(
									"SELECT A.CUST_ID, A.OWNER_ID, A.CUST_GRD, A.RATING_PNT, C.TO_CUST_GRD, D.CUST_GRD_NAME, E.CUST_GRD_NAME AS TO_CUST_GRD_NAME, C.PNT_ACMD, E.DISC_RATE FROM (((CUST A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.CUST_ID = B.PRSNL_ID)) INNER JOIN CUST_GDC C ON (A.CUST_GRD = C.FROM_CUST_GRD)) INNER JOIN CUST_GRD D ON (C.FROM_CUST_GRD = D.CUST_GRD)) INNER JOIN CUST_GRD E ON (C.TO_CUST_GRD = E.CUST_GRD) WHERE A.OWNER_ID = :OWNER_ID AND A.CUST_STATUS = :CUST_STATUS AND "))
									.append(
											k == 0 ? "D.GRD_VAL < E.GRD_VAL AND "
													: "A.RATING_DATE <= :LAST_RATING_DATE AND ")
									.append("A.RATING_PNT >= C.PNT_ACMD ")
									.append(filter.toString())
									.append("ORDER BY A.CUST_ID ASC, A.OWNER_ID ASC, C.PNT_ACMD DESC")
									.toString());
						} else {
							// Pass 2 selects every due customer whatever the rules say. The rows
							// carry the customer's own DISC_RATE, so grade and discount are
							// rewritten unchanged.
							ns.prepare((new StringBuilder(
									"SELECT A.CUST_ID, A.OWNER_ID, A.CUST_GRD, A.RATING_PNT, A.DISC_RATE FROM (CUST A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.CUST_ID = B.PRSNL_ID)) WHERE A.OWNER_ID = :OWNER_ID AND A.CUST_STATUS = :CUST_STATUS AND A.RATING_DATE <= :LAST_RATING_DATE "))
									.append(filter.toString())
									.append("ORDER BY A.CUST_ID ASC, A.OWNER_ID ASC")
									.toString());
						}
					} else if (k < policyPATs.length - 1) {
						// This is the brand-controlled form of passes 0 and 1, working per
						// customer and brand on CUST_BRAND. CUST still supplies the status and the
						// filter columns.
						ns.prepare((new StringBuilder(
								"SELECT A1.CUST_ID, A1.OWNER_ID, A1.BRAND_ID, A1.CUST_GRD, A1.RATING_PNT, C.TO_CUST_GRD, D.CUST_GRD_NAME, E.CUST_GRD_NAME AS TO_CUST_GRD_NAME, C.PNT_ACMD, E.DISC_RATE FROM ((((CUST A INNER JOIN CUST_BRAND A1 ON (A.OWNER_ID = A1.OWNER_ID AND A.CUST_ID = A1.CUST_ID)) INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.CUST_ID = B.PRSNL_ID)) INNER JOIN CUST_GDC C ON (A1.CUST_GRD = C.FROM_CUST_GRD)) INNER JOIN CUST_GRD D ON (C.FROM_CUST_GRD = D.CUST_GRD)) INNER JOIN CUST_GRD E ON (C.TO_CUST_GRD = E.CUST_GRD) WHERE A.OWNER_ID = :OWNER_ID AND A.CUST_STATUS = :CUST_STATUS AND "))
								.append(
										k == 0 ? "D.GRD_VAL < E.GRD_VAL AND "
												: "A1.RATING_DATE <= :LAST_RATING_DATE AND ")
								.append("A1.RATING_PNT >= C.PNT_ACMD ")
								.append(filter.toString())
								.append("ORDER BY A1.CUST_ID ASC, A.OWNER_ID ASC, A1.BRAND_ID ASC, C.PNT_ACMD DESC")
								.toString());
					} else {
						ns.prepare((new StringBuilder(
								"SELECT A1.CUST_ID, A1.OWNER_ID, A1.BRAND_ID, A1.CUST_GRD, A1.RATING_PNT, A1.DISC_RATE FROM ((CUST A INNER JOIN CUST_BRAND A1 ON (A.OWNER_ID = A1.OWNER_ID AND A.CUST_ID = A1.CUST_ID)) INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.CUST_ID = B.PRSNL_ID)) WHERE A.OWNER_ID = :OWNER_ID AND A.CUST_STATUS = :CUST_STATUS AND A1.RATING_DATE <= :LAST_RATING_DATE "))
								.append(filter.toString())
								.append("ORDER BY A1.CUST_ID ASC, A.OWNER_ID ASC, A1.BRAND_ID ASC")
								.toString());
					}
					ns.setBigDecimal("OWNER_ID", ownerId);
					ns.setString("CUST_STATUS", "A");
					// Only the pass 1 and pass 2 queries contain :LAST_RATING_DATE.
					if (k == 1 || k == 2)
						ns.setDate("LAST_RATING_DATE", new java.sql.Date(
								nextDate.getTime()));
					RecordSet rs = new RecordSet();
					// All candidate rows are loaded into memory before any update. This lets ns be
					// re-prepared for CUST_EA inside the row loop.
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
					// _custId and _brandId remember the previous row for de-duplication, and they
					// start fresh in each pass.
					String brandId = null;
					BigDecimal _custId = null;
					String _brandId = null;
					for (int n = 0; n < rs.recordCount(); n++) {
						Record record = rs.getRecord(n);
						custId = record.getField("CUST_ID").getNumber();
						String custGrd = record.getField("CUST_GRD")
								.getString();
						// In passes 0 and 1, DISC_RATE is the target grade's discount
						// (E.DISC_RATE). In pass 2 it is the customer's current discount.
						BigDecimal discRate = record.getField("DISC_RATE")
								.getNumber();
						String _toCustGrd;
						BigDecimal _ratingPnt;
						if (k < policyPATs.length - 1) {
							_toCustGrd = record.getField("TO_CUST_GRD")
									.getString();
							// An empty TO_CUST_GRD keeps the current grade, so no event or message
							// follows for that row.
							if (_toCustGrd.length() == 0)
								_toCustGrd = custGrd;
							// In passes 0 and 1 the subtracted amount is the rule threshold. In
							// pass 2 it is the whole current balance, so "D" brings points to
							// zero.
							_ratingPnt = record.getField("PNT_ACMD")
									.getNumber();
						} else {
							_toCustGrd = custGrd;
							_ratingPnt = record.getField("RATING_PNT")
									.getNumber();
						}
						// Only the first row of each customer is applied; the rest are skipped.
						// For example, a customer reaching rules of 500 and 200 gets the 500 rule,
						// and the 200 row is skipped.
						if (!brandControl) {
							if (_custId != null && custId.compareTo(_custId) == 0)
								continue;
						} else {
							// Under brand control, the de-duplication key is the customer plus the
							// brand.
							brandId = record.getField("BRAND_ID").getString();
							if (_custId != null
									&& custId.compareTo(_custId) == 0
									&& brandId.equals(_brandId))
								continue;
							_brandId = brandId;
							ns2.setString("BRAND_ID", brandId);
							sysEventCandidate.put("BRAND_ID", brandId);
						}
						_custId = custId;
						ns2.setBigDecimal("CUST_ID", custId);
						ns2.setBigDecimal("OWNER_ID", ownerId);
						ns2.setString("CUST_GRD", _toCustGrd);
						ns2.setBigDecimal("DISC_RATE", discRate);
						if (dPA)
							ns2.setBigDecimal("RATING_PNT", _ratingPnt);
						// Every applied row updates the rating date and points, even when the
						// grade stays the same.
						ns2.executeUpdate();
						// A grade event is recorded only on a real change. CHG_RSN is "UAP" in
						// pass 0 and "DDC" otherwise. Pass 2 never reaches this block.
						if (!custGrd.equals(_toCustGrd)) {
							sysEventCandidate.put("UNIT_ID", ownerId);
							sysEventCandidate.put("CUST_ID", custId);
							if (brandControl)
								sysEventCandidate.put("BRAND_ID", brandId);
							sysEventCandidate.put("FROM_CUST_GRD", custGrd);
							sysEventCandidate.put("TO_CUST_GRD",
									_toCustGrd);
							sysEventCandidate.put("CHG_RSN", k == 0 ? "UAP"
									: "DDC");
							// A failed registration throws, so the whole call rolls back.
							if (!sysEventHome.register(sysEventCandidate,
									new VariantHolder(), holder))
								throw new Exception(holder.value);
						}
						if (brandControl) {
							// roll the brand grades up to the customer: highest grade, lowest discount, summed points
							ns3.setBigDecimal("CUST_ID", custId);
							ns3.setBigDecimal("OWNER_ID", ownerId);
							// Because maxGrdVal starts at zero, a brand grade is chosen only when
							// its GRD_VAL is positive, and on a tie the first row wins. For
							// example, rows (GOLD, 3, 0.9, 100) and (SILVER, 2, 0.95, 50) give
							// GOLD, discount 0.9 and 150 points.
							ResultSet rs22 = ns3.executeQuery();
							String custGrd2 = null;
							BigDecimal maxGrdVal = BigDecimal.ZERO;
							BigDecimal minDiscRate = null;
							BigDecimal totalPoints = BigDecimal.ZERO;
							while (rs22.next()) {
								String _grd = rs22.getString("CUST_GRD");
								BigDecimal _val = rs22
										.getBigDecimal("GRD_VAL");
								BigDecimal _discRate = rs22
										.getBigDecimal("DISC_RATE");
								BigDecimal _totalPoints = rs22
										.getBigDecimal("RATING_PNT");
								if (_val != null
										&& _val.compareTo(maxGrdVal) > 0) {
									maxGrdVal = _val;
									custGrd2 = _grd;
								}
								if (_discRate != null
										&& (minDiscRate == null || _discRate
												.compareTo(minDiscRate) < 0))
									minDiscRate = _discRate;
								if (_totalPoints != null)
									totalPoints = totalPoints
											.add(_totalPoints);
							}
							rs22.close();
							// When no brand grade has a positive GRD_VAL, CUST is left unchanged.
							if (custGrd2 != null) {
								ns4.setString("CUST_GRD", custGrd2);
								ns4.setBigDecimal("DISC_RATE", minDiscRate);
								ns4.setBigDecimal("RATING_PNT", totalPoints);
								ns4.setDate("RATING_DATE", new java.sql.Date(
										currDate.getTime()));
								ns4.setBigDecimal("CUST_ID", custId);
								ns4.setBigDecimal("OWNER_ID", ownerId);
								ns4.executeUpdate();
							}
						}
						if (!custGrd.equals(_toCustGrd)) {
							String toNums = null;
							StringBuffer toNums2 = new StringBuffer();
							BigDecimal regUnitId = null;
							ns5.setBigDecimal("CUST_ID", custId);
							ns5.setBigDecimal("OWNER_ID", ownerId);
							// Only the first contact row is used. A null REG_UNIT_ID falls back to
							// the current owner, and with no row both toNums and regUnitId stay
							// null.
							ResultSet rs5 = ns5.executeQuery();
							if (rs5.next()) {
								if (BoolStr.getBoolean(rs5
										.getString("SMS_ENABLED")))
									toNums = rs5.getString("MOBILE_NUM");
								regUnitId = rs5
										.getBigDecimal("REG_UNIT_ID");
								if (regUnitId == null)
									regUnitId = ownerId;
								smsParam.put("CUST_NUM", rs5.getString("CUST_NUM"));
								smsParam.put("CUST_NAME", rs5.getString("CUST_NAME"));
								smsParam.put("SV_UNIT_CODE", rs5.getString("SV_UNIT_CODE"));
								smsParam.put("SV_TEL_NUM", rs5.getString("SV_TEL_NUM"));
							}
							rs5.close();
							String _types;
							RecordSet eas = new RecordSet();
							// Re-preparing ns here does not disturb this pass: its rows are
							// already in rs, and the next pass prepares its own query again.
							ns.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
							ns.setBigDecimal("CUST_ID", custId);
							ns.setBigDecimal("OWNER_ID", ownerId);
							RecordSetHelper.loadFromResultSet(ns.executeQuery(),
									eas);
							int _index = -1;
							String types[] = policyPATs[k];
							// This builds a ';'-joined recipient list. "SMS" adds the mobile
							// number, when SMS is enabled. Any other type adds "TYPE:ID" from the
							// first CUST_EA row of that type, and a type with no row is skipped.
							// For example, mobile M1 with EMAIL row E9 gives "M1;EMAIL:E9".
							for (int _l = 0; _l < types.length; _l++) {
								_types = types[_l];
								if (_types.equals("SMS")) {
									// A separator is added only when the buffer already has text
									// and a mobile number exists, so a missing number adds nothing
									// at all.
									toNums2.append(toNums2.length() <= 0
											|| toNums == null ? "" : ";");
									toNums2.append((new StringBuilder(
											String.valueOf(toNums == null ? ""
													: toNums))).toString());
								} else if ((_index = eas.locate(0, "EA_TYPE",
										_types, 0)) >= 0) {
									String eaId = eas.getRecord(_index)
											.getField("EA_ID").getString();
									toNums2.append(toNums2.length() <= 0 ? ""
											: ";");
									toNums2.append((new StringBuilder(
											String.valueOf(_types)))
											.append(":").append(eaId)
											.toString());
								}
							}

							// Pass 0 uses the upgrade sender; the later passes use the degrade
							// sender.
							BigDecimal unitId = ((k == 0
									? upgradeSenderType
									: degradeSenderType)
									.equalsIgnoreCase("REG_UNIT_SA") ? regUnitId
									: ownerId);
							// A message is queued only when this pass has a template parser and at
							// least one recipient.
							if (triggerPointsSP[k] != null && toNums2 != null
									&& toNums2.length() > 0) {
								// The "kk" pattern prints hours 1 to 24, so midnight shows as
								// 24:00:00.
								smsParam.put("TX_TIME",
										(new SimpleDateFormat(
												"yyyy-MM-dd kk:mm:ss"))
												.format(txTime));
								if (brandControl)
									smsParam.put("BRAND_ID", brandId);
								// The grade names come from the current pass row; the contact
								// fields were filled from ns5 above.
								smsParam.put("FROM_CUST_GRD_NAME", rs
										.getRecord(n).getField("CUST_GRD_NAME")
										.getString());
								smsParam.put("TO_CUST_GRD_NAME", rs.getRecord(n)
										.getField("TO_CUST_GRD_NAME")
										.getString());
								String _content = "";
								_index = 0;
								// Text between placeholders is copied as is. Each placeholder
								// found between '{' and '}' is replaced by the smsParam value for
								// the parser's getNet key, or dropped when that value is null. The
								// tail after the last match is appended after the loop.
								for (triggerPointsSP[k].reset(); triggerPointsSP[k]
										.find();) {
									_content = (new StringBuilder(
											String.valueOf(_content)))
											.append(policyTemplet[k].substring(
													_index, triggerPointsSP[k]
															.getBeginIndex())).toString();
									Object val = smsParam.get(triggerPointsSP[k]
											.getNet());
									if (val != null)
										_content = (new StringBuilder(
												String.valueOf(_content)))
												.append(val).toString();
									_index = triggerPointsSP[k].getEndIndex();
								}

								_content = (new StringBuilder(
										String.valueOf(_content))).append(
										policyTemplet[k].substring(_index))
										.toString();
								// _postSMSParam is reused for each message with a null SNDR_ID.
								// The unit is either the registering unit or the owner, as chosen
								// above.
								_postSMSParam.put("UNIT_ID", unitId);
								_postSMSParam.put("SNDR_ID", null);
								_postSMSParam.put("TO_NUM", toNums2.toString());
								_postSMSParam.put("CONTENT", _content);
								smsQueueHome.post(_postSMSParam,
										_postSMSParamHolder, holder);
							}
						}
					}

				}

			}

			ns.close();
			ns2.close();
			ns3.close();
			ns4.close();
			ns5.close();
			return true;
		} catch (Exception e) {
			// Any failure formats the exception into holder and marks the transaction for
			// rollback, so no update from this call persists.
			ExceptionFormat.format(e, holder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Upgrades one customer at once when points reach a rule or a single consumption value CST_VAL
	 * reaches SGL_VAL. customer must be an array of customer id and owner id; matched reports
	 * whether any upgrade rule applied.
	 */
	public boolean instantRate(Object customer, HashMap<String, Object> params,
			VariantHolder<Boolean> matched, VariantHolder<String> holder) {
		try {
			// customer must be an Object[] holding the customer id and then the owner id. Any
			// other shape throws here and the method returns false.
			BigDecimal custId = (BigDecimal) ((Object[]) customer)[0];
			BigDecimal ownerId = (BigDecimal) ((Object[]) customer)[1];
			BigDecimal custValue = (BigDecimal) params.get("CST_VAL");
			// When CST_VAL is absent it counts as zero, so the single-value branch matches only
			// rules whose SGL_VAL is zero or below.
			if (custValue == null)
				custValue = BigDecimal.ZERO;
			String brandId = (String) params.get("BRAND_ID");
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			java.util.Date currDate = sysInformationHome.date();
			HashMap env = new HashMap();
			env.put("OWNER_ID", ownerId);
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// All six policy parameters are fetched in one call for this owner.
			HashMap map = sysParameterHome
					.getKeysMapByEnv(
							new String[] {
									"CUSTOMER_BRAND_CONTROL",
									"CUSTOMER_RATING_POINT_ACTION_WHEN_RATED",
									"CUSTOMER_GRADE_CHANGED_CLIENT_NOTIFICATION",
									"CUSTOMER_SMS_TRIGGER_POINTS",
									"CUSTOMER_SMS_SENDER",
									"CUSTOMER_SMS_WAYS" }, env);
			boolean brandControl = BoolStr.getBoolean((String) map
					.get("CUSTOMER_BRAND_CONTROL"));
			String ratingPointAction = (String) map
					.get("CUSTOMER_RATING_POINT_ACTION_WHEN_RATED");
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Only upgrade rules are considered (C.GRD_VAL < D.GRD_VAL), matched either by points
			// or by the single consumption value. Sorting by PNT_ACMD descending makes the first
			// record the rule that is applied.
			if (!brandControl)
				ns.prepare((new StringBuilder(
						"SELECT A.CUST_GRD, A.RATING_PNT, B.FROM_CUST_GRD, C.CUST_GRD_NAME AS FROM_CUST_GRD_NAME, B.TO_CUST_GRD, D.CUST_GRD_NAME AS TO_CUST_GRD_NAME, B.PNT_ACMD, B.SGL_VAL, D.DISC_RATE FROM ((CUST A INNER JOIN CUST_GDC B ON (A.CUST_GRD = B.FROM_CUST_GRD)) INNER JOIN CUST_GRD C ON (B.FROM_CUST_GRD = C.CUST_GRD)) INNER JOIN CUST_GRD D ON (B.TO_CUST_GRD = D.CUST_GRD) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID AND A.CUST_STATUS = :CUST_STATUS AND C.GRD_VAL < D.GRD_VAL AND (A.RATING_PNT >= B.PNT_ACMD OR (B.SGL_VAL IS NOT NULL AND B.SGL_VAL <= :CST_VAL)) ORDER BY B.PNT_ACMD DESC"))
						.toString());
			else {
				ns.prepare((new StringBuilder(
						"SELECT A1.CUST_GRD, A1.RATING_PNT, B.FROM_CUST_GRD, C.CUST_GRD_NAME AS FROM_CUST_GRD_NAME, B.TO_CUST_GRD, D.CUST_GRD_NAME AS TO_CUST_GRD_NAME, B.PNT_ACMD, B.SGL_VAL, D.DISC_RATE FROM (((CUST A INNER JOIN CUST_BRAND A1 ON (A.OWNER_ID = A1.OWNER_ID AND A.CUST_ID = A1.CUST_ID)) INNER JOIN CUST_GDC B ON (A1.CUST_GRD = B.FROM_CUST_GRD)) INNER JOIN CUST_GRD C ON (B.FROM_CUST_GRD = C.CUST_GRD)) INNER JOIN CUST_GRD D ON (B.TO_CUST_GRD = D.CUST_GRD) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID AND A.CUST_STATUS = :CUST_STATUS AND A1.BRAND_ID = :BRAND_ID AND C.GRD_VAL < D.GRD_VAL AND (A1.RATING_PNT >= B.PNT_ACMD OR (B.SGL_VAL IS NOT NULL AND B.SGL_VAL <= :CST_VAL)) ORDER BY B.PNT_ACMD DESC"))
						.toString());
				ns.setString("BRAND_ID", brandId);
			}
			ns.setBigDecimal("CUST_ID", custId);
			ns.setBigDecimal("OWNER_ID", ownerId);
			ns.setString("CUST_STATUS", "A");
			ns.setBigDecimal("CST_VAL", custValue);
			RecordSet rs = new RecordSet();
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			// When no rule matches, nothing is written and matched is false.
			matched.value = rs.recordCount() > 0;
			if (matched.value.booleanValue()) {
				CustomerGradeEventHome sysEventHome = WaiterFactory
						.getWaiter(CustomerGradeEventHome.class);
				HashMap sysEventCandidate = new HashMap();
				boolean rPA = ratingPointAction.equalsIgnoreCase("R");
				boolean dPA = ratingPointAction.equalsIgnoreCase("D");
				// The point clause follows the same "R", "D" or reset-to-zero choice as in rate.
				if (!brandControl)
					ns.prepare((new StringBuilder(
							"UPDATE CUST SET CUST_GRD = :CUST_GRD, RATING_DATE = :RATING_DATE, DISC_RATE = :DISC_RATE"))
							.append(rPA ? "" : dPA ? ", RATING_PNT = RATING_PNT - :RATING_PNT"
									: ", RATING_PNT = 0").append(" ")
							.append("WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID")
							.toString());
				else {
					ns.prepare((new StringBuilder(
							"UPDATE CUST_BRAND SET CUST_GRD = :CUST_GRD, RATING_DATE = :RATING_DATE, DISC_RATE = :DISC_RATE"))
							.append(rPA ? "" : dPA ? ", RATING_PNT = RATING_PNT - :RATING_PNT"
									: ", RATING_PNT = 0").append(" ")
							.append("WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND BRAND_ID = :BRAND_ID")
							.toString());
					ns.setString("BRAND_ID", brandId);
				}
				ns.setString("CUST_GRD", rs.getRecord(0)
						.getField("TO_CUST_GRD").getString());
				ns.setDate("RATING_DATE", new java.sql.Date(currDate.getTime()));
				ns.setBigDecimal("DISC_RATE", rs.getRecord(0)
						.getField("DISC_RATE").getNumber());
				// Under "D" the chosen rule's threshold is subtracted. For example, 350 points
				// with a 300 rule leave 50.
				if (dPA)
					ns.setBigDecimal("RATING_PNT", rs.getRecord(0)
							.getField("PNT_ACMD").getNumber());
				ns.setBigDecimal("CUST_ID", custId);
				ns.setBigDecimal("OWNER_ID", ownerId);
				ns.executeUpdate();
				sysEventCandidate.put("UNIT_ID", ownerId);
				sysEventCandidate.put("CUST_ID", custId);
				if (brandControl)
					sysEventCandidate.put("BRAND_ID", brandId);
				sysEventCandidate.put("FROM_CUST_GRD", rs.getRecord(0)
						.getField("CUST_GRD").getString());
				sysEventCandidate.put("TO_CUST_GRD", rs.getRecord(0)
						.getField("TO_CUST_GRD").getString());
				// CHG_RSN is "USC" when the rule has an SGL_VAL no greater than CST_VAL, and "UAP"
				// otherwise. For example, with SGL_VAL 1000, CST_VAL 1200 gives USC, while 800
				// gives UAP, meaning the points matched.
				sysEventCandidate.put("CHG_RSN", rs.getRecord(0)
						.getField("SGL_VAL").isNull()
						|| rs.getRecord(0).getField("SGL_VAL").getNumber()
								.compareTo(custValue) > 0 ? "UAP" : "USC");
				if (!sysEventHome.register(sysEventCandidate, new VariantHolder(),
						holder))
					throw new Exception(holder.value);
				// The roll-up works as in rate: the highest positive GRD_VAL wins, the lowest
				// discount is kept, and points are summed into CUST.
				if (brandControl) {
					// roll the brand grades up to the customer: highest grade, lowest discount, summed points
					ns.prepare("SELECT A.CUST_GRD, A.RATING_PNT, A.DISC_RATE, B.GRD_VAL FROM CUST_BRAND A LEFT OUTER JOIN CUST_GRD B ON (A.CUST_GRD = B.CUST_GRD) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
					ns.setBigDecimal("CUST_ID", custId);
					ns.setBigDecimal("OWNER_ID", ownerId);
					ResultSet rs2 = ns.executeQuery();
					String custGrd2 = null;
					BigDecimal maxGrdVal = BigDecimal.ZERO;
					BigDecimal minDiscRate = null;
					BigDecimal totalPoints = BigDecimal.ZERO;
					while (rs2.next()) {
						String _grd = rs2.getString("CUST_GRD");
						BigDecimal _val = rs2.getBigDecimal("GRD_VAL");
						BigDecimal _discRate = rs2.getBigDecimal("DISC_RATE");
						BigDecimal _totalPoints = rs2.getBigDecimal("RATING_PNT");
						if (_val != null && _val.compareTo(maxGrdVal) > 0) {
							maxGrdVal = _val;
							custGrd2 = _grd;
						}
						if (_discRate != null
								&& (minDiscRate == null || _discRate
										.compareTo(minDiscRate) < 0))
							minDiscRate = _discRate;
						if (_totalPoints != null)
							totalPoints = totalPoints.add(_totalPoints);
					}
					rs2.close();
					if (custGrd2 != null) {
						ns.prepare("UPDATE CUST SET CUST_GRD = :CUST_GRD, DISC_RATE = :DISC_RATE, RATING_DATE = :RATING_DATE, RATING_PNT = :RATING_PNT WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
						ns.setString("CUST_GRD", custGrd2);
						ns.setBigDecimal("DISC_RATE", minDiscRate);
						ns.setBigDecimal("RATING_PNT", totalPoints);
						ns.setDate("RATING_DATE", new java.sql.Date(currDate.getTime()));
						ns.setBigDecimal("CUST_ID", custId);
						ns.setBigDecimal("OWNER_ID", ownerId);
						ns.executeUpdate();
					}
				}
				boolean notification = BoolStr.getBoolean((String) map
						.get("CUSTOMER_GRADE_CHANGED_CLIENT_NOTIFICATION"));
				// Trigger membership uses the same upper-case and trailing-';' test as in rate.
				String triggerPoints = (new StringBuilder(
						String.valueOf(((String) map
								.get("CUSTOMER_SMS_TRIGGER_POINTS"))
								.toUpperCase()))).append(';').toString();
				String upgradeTriggerPoint = "UPGRADE";
				boolean upgrading = triggerPoints.indexOf((new StringBuilder(
						String.valueOf(upgradeTriggerPoint))).append(';')
						.toString()) >= 0;
				// The channel list is read again through getValueByEnv rather than from map; it
				// defaults to "SMS" and is split on '+'.
				String upgradePATs = (new PatternedCodeTable(
						sysParameterHome.getValueByEnv("CUSTOMER_SMS_WAYS",
								env))).get(
						new String[] { upgradeTriggerPoint }, null);
				if (upgradePATs == null || upgradePATs.length() == 0)
					upgradePATs = "SMS";
				String upgradePATs1[] = upgradePATs.split("\\+");
				String smsSender = (String) map.get("CUSTOMER_SMS_SENDER");
				String upgradeSenderType = null;
				PatternedCodeTable pct = new PatternedCodeTable(smsSender);
				upgradeSenderType = pct.get(new String[] { "UPGRADE" },
						null);
				if (upgradeSenderType == null
						|| !upgradeSenderType.equalsIgnoreCase("REG_UNIT_SA"))
					upgradeSenderType = "OWNER_SA";
				String custNum = null;
				String custName = null;
				String toNums = null;
				StringBuffer toNums2 = new StringBuffer();
				BigDecimal regUnitId = null;
				String svUnitCode = null;
				String svTelNum = null;
				// The contact row is needed by both the internal message and the queued message,
				// so it is read when either is active.
				if (notification || upgrading) {
					ns.prepare("SELECT A.SMS_ENABLED, B.MOBILE_NUM, C.PRSNL_NUM AS CUST_NUM, B.FULL_NAME AS CUST_NAME, A.REG_UNIT_ID, D.UNIT_CODE AS SV_UNIT_CODE, D.TEL_NUM AS SV_TEL_NUM FROM ((CUST A LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_ID = D.UNIT_ID) WHERE A.CUST_ID = :CUST_ID AND A.OWNER_ID = :OWNER_ID");
					ns.setBigDecimal("CUST_ID", custId);
					ns.setBigDecimal("OWNER_ID", ownerId);
					ResultSet rs11 = ns.executeQuery();
					if (rs11.next()) {
						if (BoolStr
								.getBoolean(rs11.getString("SMS_ENABLED")))
							toNums = rs11.getString("MOBILE_NUM");
						regUnitId = rs11.getBigDecimal("REG_UNIT_ID");
						if (regUnitId == null)
							regUnitId = ownerId;
						custNum = rs11.getString("CUST_NUM");
						custName = rs11.getString("CUST_NAME");
						svUnitCode = rs11.getString("SV_UNIT_CODE");
						svTelNum = rs11.getString("SV_TEL_NUM");
					}
					rs11.close();
				}
				if (notification) {
					SysMessageHome sysMessageHome = WaiterFactory
							.getWaiter(SysMessageHome.class);
					// The message is built from the CUSTOMER_GRADE_CHANGED template for the
					// session owner and user, filled with customer number, name and both grade
					// names. It carries a reference like "CUST_ID=7;OWNER_ID=3". A failed send
					// throws.
					if (!sysMessageHome.send(sysMessageHome
							.buildFromTempletByUser(
									"CUSTOMER_GRADE_CHANGED",
									(BigDecimal) WaiterFactory.getSession()
											.getContext().getTopic("OWNER_ID"),
									(BigDecimal) WaiterFactory.getSession()
											.getContext().getTopic("USER_ID"),
									new Object[] {
											custNum,
											custName,
											rs.getRecord(0)
													.getField("FROM_CUST_GRD_NAME")
													.getString(),
											rs.getRecord(0)
													.getField("TO_CUST_GRD_NAME")
													.getString() },
									(new StringBuilder("CUST_ID=")).append(
											custId).append(';').append(
											"OWNER_ID").append('=').append(
											ownerId).toString()), null, holder))
						throw new Exception(holder.value);
				}
				if (upgrading) {
					RecordSet eas = new RecordSet();
					ns.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
					ns.setBigDecimal("CUST_ID", custId);
					ns.setBigDecimal("OWNER_ID", ownerId);
					RecordSetHelper.loadFromResultSet(ns.executeQuery(), eas);
					int _index = -1;
					// Unlike rate, the SMS entry adds a separator and number only when a non-empty
					// mobile number exists.
					for (int _l = 0; _l < upgradePATs1.length; _l++) {
						String _types1 = upgradePATs1[_l];
						if (_types1.equals("SMS")) {
							if (toNums != null && toNums.length() > 0) {
								toNums2.append(toNums2.length() > 0 ? ";" : "");
								toNums2.append(toNums);
							}
							continue;
						}
						if ((_index = eas.locate(0, "EA_TYPE", _types1, 0)) >= 0) {
							String eaId = eas.getRecord(_index)
									.getField("EA_ID").getString();
							toNums2.append(toNums2.length() <= 0 ? "" : ";");
							toNums2.append((new StringBuilder(
									String.valueOf(_types1))).append(":")
									.append(eaId).toString());
						}
					}

					SmsQueueHome smsQueueHome = WaiterFactory
							.getWaiter(SmsQueueHome.class);
					HashMap smsParam = new HashMap();
					VariantHolder _postSMSParamHolder = new VariantHolder();
					HashMap smsTemplate = new HashMap();
					smsTemplate.put("CUST_NUM", custNum);
					smsTemplate.put("CUST_NAME", custName);
					smsTemplate.put("SV_UNIT_CODE", svUnitCode);
					smsTemplate.put("SV_TEL_NUM", svTelNum);
					BigDecimal unitId = (upgradeSenderType
							.equalsIgnoreCase("REG_UNIT_SA") ? regUnitId : ownerId);
					// Under REG_UNIT_SA with no contact row, unitId is null and no message is
					// queued.
					if (unitId != null && toNums2 != null
							&& toNums2.toString().length() > 0) {
						Date txTime = sysInformationHome.now();
						smsTemplate.put("TX_TIME",
								(new SimpleDateFormat(
										"yyyy-MM-dd kk:mm:ss")).format(txTime));
						// BRAND_ID is set even without brand control. A null value simply drops
						// its placeholder from the content.
						smsTemplate.put("BRAND_ID", brandId);
						smsTemplate.put("FROM_CUST_GRD_NAME",
								rs.getRecord(0)
										.getField("FROM_CUST_GRD_NAME")
										.getString());
						smsTemplate.put("TO_CUST_GRD_NAME",
								rs.getRecord(0)
										.getField("TO_CUST_GRD_NAME")
										.getString());
						SysCodeHome sysCodeHome = WaiterFactory
								.getWaiter(SysCodeHome.class);
						String _templet = sysCodeHome.getCodeDescription(
								"CUST_SMS_TEMPLET", upgradeTriggerPoint);
						SymbolParser sp = new SymbolParser(_templet, '{', '}');
						String content = "";
						int _index0 = 0;
						// This is the same substitution as in rate: the loop update moves _index0
						// past each match before the next find.
						for (; sp.find(); _index0 = sp.getEndIndex()) {
							content = (new StringBuilder(String
									.valueOf(content))).append(
									_templet.substring(_index0,
											sp.getBeginIndex())).toString();
							Object val = smsTemplate.get(sp.getNet());
							if (val != null)
								content = (new StringBuilder(String
										.valueOf(content))).append(val)
										.toString();
						}

						content = (new StringBuilder(String.valueOf(content)))
								.append(_templet.substring(_index0)).toString();
						smsParam.put("UNIT_ID", unitId);
						smsParam.put("SNDR_ID", null);
						smsParam.put("TO_NUM", toNums2.toString());
						smsParam.put("CONTENT", content);
						smsQueueHome.post(smsParam, _postSMSParamHolder, holder);
					}
				}
			}
			ns.close();
		} catch (Exception e) {
			// Error handling matches rate: the text goes to holder, rollback is marked and the
			// result is false.
			ExceptionFormat.format(e, holder);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

}
