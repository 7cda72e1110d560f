/*
 * Books deposit-account transactions against the DA table: cash deposits and payments, and the
 * issue, consumption and restoration of EGC records that feed a separate EGC_BAL. Each public
 * entry point first reads the account owner to look up configuration parameters. It then calls
 * checkDaLimits to lock and validate the account row, updates DA, writes DA_TX rows, and calls
 * registerUnitHierarchy with each new transaction ID. All steps share one NamedStatement on the
 * TxUnit connection, so later statements rely on row locks taken earlier in the same transaction.
 * Any exception is formatted into errMsg, the transaction is marked for rollback and false is
 * returned; the shorter overloads only fill in defaults.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state; the only shared member is the static messages bundle, so each call
 * works through its own NamedStatement and the transaction bound to TxUnit.
 */
public class DepositAccountBookerWaiter implements DepositAccountBookerHome {
	/**
	 * Validates one booking before any balance changes and throws on the first broken rule,
	 * returning normally when the booking may proceed. depVal and payVal are this booking's
	 * amounts and only matter in the hierarchy branch, where every unit between the owner and the
	 * booking unit is checked against its DST_CTRL settings. intraUnitDepStl selects whether the
	 * fiscal unit or the booking unit counts as the settling unit.
	 */
	private void checkDaLimits(NamedStatement st, BigDecimal daId,
			BigDecimal unitId, BigDecimal fsclUnitId, java.util.Date date,
			BigDecimal depVal, BigDecimal payVal, boolean intraUnitDepStl)
			throws Exception {
		// Lock the deposit account header row for update, and make sure its status is active
		st.prepare("UPDATE DA SET DA_STATUS = DA_STATUS WHERE DA_ID = :DA_ID AND DA_STATUS = :DA_STATUS");
		st.setBigDecimal("DA_ID", daId);
		st.setString("DA_STATUS", "A");

		// The no-op update takes a row lock held until the transaction ends and proves the row
		// exists with status "A"; a missing account and a wrong status both give zero rows and the
		// same message.
		if (st.executeUpdate() == 0)
			throw new IllogicException(messages
					.getString("MSG_INVALID_DA_STATUS"));

		st
				.prepare("SELECT OWNER_ID, UNIT_HIER_ID, EXPD_DATE FROM DA WHERE DA_ID = :DA_ID");
		st.setBigDecimal("DA_ID", daId);

		ResultSet rs = st.executeQuery();

		// The row is known to exist from the update above, so the result of next() is not tested.
		rs.next();

		BigDecimal ownerId = rs.getBigDecimal("OWNER_ID");
		String unitHierId = rs.getString("UNIT_HIER_ID");
		// An expiry date equal to the booking date already counts as expired, because the check
		// below rejects when EXPD_DATE <= date.
		java.sql.Date expdDate = rs.getDate("EXPD_DATE");

		rs.close();

		// Check the expired date
		if (expdDate != null && expdDate.compareTo(date) <= 0)
			throw new IllogicException(messages.getString("MSG_DA_EXPIRED"));

		// Check the fiscal date
		VariantHolder msg = new VariantHolder();

		// The fiscal-date check for fsclUnitId is delegated to AccountBookHome.precheck; when it
		// returns false, the text it left in msg becomes the exception message, and its other
		// VariantHolder output is discarded.
		if (!WaiterFactory.getWaiter(AccountBookHome.class)
				.precheck(fsclUnitId, date, new VariantHolder(), msg))
			throw new Exception((String) msg.value);

		// Unit hierarchy check
		if (unitHierId == null || unitHierId.length() == 0) { // No hierarchy
			// defined

			if (unitId.compareTo(ownerId) == 0
					&& (!intraUnitDepStl || fsclUnitId.compareTo(ownerId) == 0)) // Out account and settling unit belong to owner
				return;
			else
				// Otherwise the transaction is out of range
				throw new Exception(messages
						.getString("MSG_DEPOSIT_TRANSACTION_EXCEEDS_RANGE"));
		} else { // Hierarchy defined
			// Without a hierarchy (above) only the owner unit may book, and under intra-unit
			// settlement the fiscal unit must be the owner too. With a hierarchy the settling unit
			// is the fiscal unit under intra-unit settlement and the booking unit otherwise; e.g.
			// unitId 7, fsclUnitId 3 and intra true give settling unit 3.
			BigDecimal settleUnitId = intraUnitDepStl ? fsclUnitId : unitId;

			// A settling unit equal to the owner needs no range control, so no DST_CTRL limits are
			// read.
			if (settleUnitId.compareTo(ownerId) == 0) // In account belongs to
				// owner
				return;
			else { // Out account does not belong to owner
				ArrayList unitChain = null; // Unit chain from owner unit to
											// settling unit

				// Get any settlement range and balance control
				if (unitHierId != null && unitHierId.length() > 0) {
					String ownerHier = null;
					String settleHier = null;

					// Both lookups reuse this prepared statement and only rebind UNIT_ID; a unit
					// missing from the hierarchy leaves its path null, which ends in the range
					// error below.
					st.prepare( // Find hierarchy for owner unit
							"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
					st.setString("UNIT_HIER_ID", unitHierId);
					st.setBigDecimal("UNIT_ID", ownerId);

					ResultSet hrs = st.executeQuery();

					if (hrs.next())
						ownerHier = hrs.getString("HIERARCHY");

					hrs.close();

					// Find hierarchy for settling unit
					st.setBigDecimal("UNIT_ID", settleUnitId);

					hrs = st.executeQuery();

					if (hrs.next())
						settleHier = hrs.getString("HIERARCHY");

					// The settling unit must sit strictly below the owner, meaning its path
					// extends the owner's path; an equal path or one outside the owner's subtree
					// leaves unitChain null.
					if (ownerHier != null
							&& settleHier != null
							&& settleHier.length() > ownerHier.length()
							&& settleHier.startsWith(ownerHier)) {
						// Unit chain from owner to in account unit
						unitChain = new java.util.ArrayList();
						// The booking unit is checked first even when it is not on the path, so
						// its own DST_CTRL row under this hierarchy also applies.
						unitChain.add(unitId); // Add out account unit first

						// The part after the owner's prefix is split on '|' and walked from its
						// end back toward the owner. With an owner path "1|" and a settling path
						// "1|5|9|", the tail "5|9|" splits into 5 and 9, and the chain becomes
						// [unitId, 9, 5].
						String[] units = settleHier.substring(
								ownerHier.length()).split("\\|");

						for (int i = units.length - 1; i >= 0; i--) // Go down
																	// the
																	// hierarchy
						{
							if (units[i].length() == 0)
								continue; // Skip consecutive 'hier sep'

							// A segment that is not a number throws NumberFormatException, which
							// the public callers turn into a false result.
							BigDecimal chainUnitId = new BigDecimal(units[i]);

							if (chainUnitId.compareTo(ownerId) != 0)
								unitChain.add(chainUnitId); // Add next unit ID, skipping the owner unit
						}
					}
				}

				// Every way of failing to show the settling unit is below the owner ends in the
				// same range error.
				if (unitChain == null) // No hierarchy range control found
					throw new Exception(
							messages
									.getString("MSG_DEPOSIT_TRANSACTION_EXCEEDS_RANGE"));
				else {
					// Each chain unit is checked on its own, and the first unit that breaks a rule
					// stops the booking.
					for (java.util.Iterator iter = unitChain.iterator(); iter
							.hasNext();) {
						BigDecimal dstUnitId = (BigDecimal) iter.next();

						// Settlement control
						java.sql.Date lastStlDate = null;
						boolean depEnabled = true;
						boolean payEnabled = true;
						BigDecimal maxBal = null;
						BigDecimal minBal = null;
						BigDecimal pgDepVal = null;
						BigDecimal pgPayVal = null;

						st
								.prepare("SELECT LAST_STL_DATE, DEP_ENABLED, PAY_ENABLED, MAX_BAL, MIN_BAL, PG_DEP_VAL, PG_PAY_VAL FROM DST_CTRL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
						st.setString("UNIT_HIER_ID", unitHierId);
						st.setBigDecimal("UNIT_ID", dstUnitId);

						ResultSet csrs = st.executeQuery();

						// Without a DST_CTRL row for the unit the defaults stand: both directions
						// enabled, no balance bounds, no last settlement date and zero pending
						// amounts.
						if (csrs.next()) {
							lastStlDate = csrs.getDate("LAST_STL_DATE");
							depEnabled = BoolStr.getBoolean(csrs
									.getString("DEP_ENABLED"));
							payEnabled = BoolStr.getBoolean(csrs
									.getString("PAY_ENABLED"));
							maxBal = csrs.getBigDecimal("MAX_BAL");
							minBal = csrs.getBigDecimal("MIN_BAL");
							pgDepVal = csrs.getBigDecimal("PG_DEP_VAL");
							pgPayVal = csrs.getBigDecimal("PG_PAY_VAL");
						}

						csrs.close();

						// PG_DEP_VAL and PG_PAY_VAL are raised by registerUnitHierarchy under
						// instant registration; null values count as zero in the projections
						// below.
						if (pgDepVal == null)
							pgDepVal = BigDecimal.ZERO;

						if (pgPayVal == null)
							pgPayVal = BigDecimal.ZERO;

						// Transaction date must not be earlier than last
						// settlement date
						if (lastStlDate != null
								&& lastStlDate.compareTo(date) > 0)
							throw new Exception(MessageFormat
									.format(
											messages
													.getString("MSG_DEPOSIT_TRANSACTION_IS_NOT_ALLOWED_BEFORE_LAST_SETTLED_DATE"),
											new java.text.SimpleDateFormat(
													"yyyy-MM-dd")
													.format(lastStlDate)));

						// A disabled direction rejects any nonzero amount, negative ones included.
						if (!depEnabled
								&& depVal.compareTo(BigDecimal.ZERO) != 0)
							throw new Exception(
									messages
											.getString("MSG_DA_DEPOSIT_IS_FORBIDDEN"));

						if (!payEnabled
								&& payVal.compareTo(BigDecimal.ZERO) != 0)
							throw new Exception(
									messages
											.getString("MSG_DA_PAY_IS_FORBIDDEN"));

						// The maximum applies only to a net pay booking. The projection is payVal
						// - depVal + pgPayVal - pgDepVal. With maxBal 100, pending pay 80, pending
						// deposit 10 and a pay of 50 it is 120, so the booking fails and the
						// message reports the excess of 20 with the unit's code from SysUnitHome.
						if (maxBal != null
								&& payVal.subtract(depVal).compareTo(
										BigDecimal.ZERO) > 0
								&& payVal.subtract(depVal).add(pgPayVal)
										.subtract(pgDepVal).compareTo(maxBal) > 0)
							throw new Exception(
									MessageFormat
											.format(
													messages
															.getString("MSG_DEPOSIT_TRANSACTION_EXCEEDS_SETTLEMENT_MAX_BALANCE_LIMIT"),
													WaiterFactory
															.getWaiter(SysUnitHome.class)
															.getCode(dstUnitId),
													payVal.subtract(depVal)
															.add(pgPayVal)
															.subtract(pgDepVal)
															.subtract(maxBal)));

						// The minimum applies only to a net deposit and uses the same projection.
						// With minBal -100, pending deposit 50 and a deposit of 60 the projection
						// is -110, below the bound, and the message reports the shortfall of 10 as
						// a positive number.
						if (minBal != null
								&& depVal.subtract(payVal).compareTo(
										BigDecimal.ZERO) > 0
								&& payVal.subtract(depVal).add(pgPayVal)
										.subtract(pgDepVal).compareTo(minBal) < 0)
							throw new Exception(
									MessageFormat
											.format(
													messages
															.getString("MSG_DEPOSIT_TRANSACTION_EXCEEDS_SETTLEMENT_MIN_BALANCE_LIMIT"),
													WaiterFactory
															.getWaiter(SysUnitHome.class)
															.getCode(dstUnitId),
													payVal.subtract(depVal)
															.add(pgPayVal)
															.subtract(pgDepVal)
															.subtract(minBal)
															.negate()));
					}
				}
			}
		}
	}

	/**
	 * Records which units between the account owner and the settling unit must see this
	 * transaction by inserting one DA_XU_TX row per unit. With xuInsReg the rows are marked
	 * registered at once, missing DST_CTRL rows are created, and the amounts are added to the
	 * pending totals that checkDaLimits projects against. Callers invoke it right after inserting
	 * the DA_TX row for daTxId, within the same transaction.
	 */
	private void registerUnitHierarchy(NamedStatement st, String unitHierId,
			BigDecimal ownerId, BigDecimal unitId, BigDecimal fsclUnitId,
			java.util.Date date, BigDecimal daTxId, BigDecimal depVal,
			BigDecimal payVal, boolean intraUnitDepStl, boolean xuInsReg)
			throws Exception {
		BigDecimal settleUnitId = intraUnitDepStl ? fsclUnitId : unitId;

		// Mirrors checkDaLimits: when the settling unit is the owner, nothing is written.
		if (settleUnitId.compareTo(ownerId) == 0) // Transactions in owner unit
			// need not be handled
			return;

		st
				.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID"); // Lookup
		// hierarchy
		// for
		// settling
		// unit
		st.setString("UNIT_HIER_ID", unitHierId);
		st.setBigDecimal("UNIT_ID", settleUnitId);

		ResultSet rs = st.executeQuery();
		String hierarchy;

		// A settling unit without a hierarchy row yields an empty path, so the unit lists below
		// shrink to the settling unit alone.
		if (rs.next())
			hierarchy = rs.getString("HIERARCHY");
		else
			hierarchy = "";

		rs.close();

		// The owner ID between separators marks where the owner sits in the chain. Everything up to
		// and including it is dropped, so the owner gets no registration row.
		String ownerStr = new StringBuilder().append('|').append(ownerId.intValue())
				.append('|').toString();
		// Prefixing '|' lets an owner at the very start of the path match "|id|". Example: path
		// "1|5|" with owner 1 gives i = 0, and substring(2) leaves "5|"; if the owner is not
		// found, the whole path is kept.
		int i = ('|' + hierarchy).indexOf(ownerStr);

		if (i >= 0)
			hierarchy = hierarchy.substring(i + ownerStr.length() - 1); // Trim off
		// hierarchy
		// above
		// deposit
		// account
		// owner

		st
				.prepare(new StringBuilder(
						"INSERT INTO DA_XU_TX (UNIT_HIER_ID, OWNER_ID, STL_UNIT_ID, UNIT_ID, DA_TX_ID, REGISTERING, REGISTERED) SELECT UNIT_HIER_ID, OWNER_ID, UNIT_ID AS STL_UNIT_ID, ")
						.append(unitId)
						.append(" AS UNIT_ID, ")
						.append(daTxId)
						.append(" AS DA_TX_ID, '")
						.append("F")
						.append("' AS REGISTERING, '")
						.append(xuInsReg ? "T"
								: "F").append(
								"' AS REGISTERED ").append(
								"FROM SYS_UNIT_HIER_DTL ").append(
								"WHERE UNIT_HIER_ID = :UNIT_HIER_ID")
						.append(" AND UNIT_ID IN (").append(
								hierarchy.replace('|', ',')).append(settleUnitId
								.intValue()).append(")")
						.toString());
		// The unit list is the trimmed path with '|' turned into ',', followed by the settling
		// unit ID; continuing the example with settling unit 9, "5|" becomes "5,9". The list is
		// well formed only when the trimmed path is empty or ends with '|'. Only units with a
		// SYS_UNIT_HIER_DTL row under unitHierId produce rows, each pairing its unit as
		// STL_UNIT_ID with the booking unitId and daTxId.
		st.setString("UNIT_HIER_ID", unitHierId);
		st.executeUpdate();

		// Without instant registration the DA_XU_TX rows stay at REGISTERED "F" and DST_CTRL is
		// not touched.
		if (xuInsReg) {
			Calendar cal = Calendar.getInstance();

			cal.setTime(date);
			// New DST_CTRL rows get a last settlement date one day before the booking date; e.g. a
			// booking on the first of a month yields the last day of the previous month. That
			// keeps the "not before last settled date" rule in checkDaLimits from rejecting this
			// date.
			cal.add(Calendar.DAY_OF_MONTH, -1);

			String dateStr = new SimpleDateFormat("yyyyMMdd").format(cal
					.getTime());

			// NOT EXISTS keeps existing DST_CTRL rows and their limits unchanged; only units
			// lacking a row get one, with both directions enabled and no bounds.
			st
					.prepare(new StringBuilder(
							"INSERT INTO DST_CTRL (UNIT_HIER_ID, UNIT_ID, DEP_ENABLED, PAY_ENABLED, LAST_STL_DATE) SELECT UNIT_HIER_ID, UNIT_ID, '")
							.append("T")
							.append("' AS DEP_ENABLED, '")
							.append("T")
							.append("' AS PAY_ENABLED, $STRTODATE$('").append(
									dateStr).append("') AS LAST_STL_DATE ")
							.append("FROM SYS_UNIT_HIER_DTL ").append(
									"WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID IN (").append(
									hierarchy.replace('|', ',')).append(settleUnitId.intValue()).append(")").append(
									" AND NOT EXISTS (").append("SELECT 1 FROM DST_CTRL ").append("WHERE SYS_UNIT_HIER_DTL.UNIT_HIER_ID = DST_CTRL.UNIT_HIER_ID AND ").append(
									"SYS_UNIT_HIER_DTL.UNIT_ID = DST_CTRL.UNIT_ID)")
							.toString());
			st.setString("UNIT_HIER_ID", unitHierId);
			st.executeUpdate();

			// Pending totals grow by this booking's amounts for the same unit list, with null
			// totals counted as zero; checkDaLimits later adds them into its projection.
			st
					.prepare(new StringBuilder(
							"UPDATE DST_CTRL SET PG_DEP_VAL = $IIF$(PG_DEP_VAL IS NULL, 0, PG_DEP_VAL) + :DEP_VAL, PG_PAY_VAL = $IIF$(PG_PAY_VAL IS NULL, 0, PG_PAY_VAL) + :PAY_VAL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID IN (")
							.append(hierarchy.replace('|', ',')).append(settleUnitId.intValue()).append(")").toString());
			st.setBigDecimal("DEP_VAL", depVal);
			st.setBigDecimal("PAY_VAL", payVal);
			st.setString("UNIT_HIER_ID", unitHierId);
			st.executeUpdate();
		}
	}

	/**
	 * Books a cash deposit and/or payment on one account and returns true on success. It validates
	 * through checkDaLimits, then updates BALANCE, the counters, the last transaction date and
	 * optionally the take-home figures. It re-reads the row to enforce count and balance limits,
	 * locks the customer and writes DA_TX. It then registers the booking in the hierarchy, may
	 * extend the expiry, and records an offline reference when needed. takeHomeRate receives the
	 * account's take-home rate.
	 */
	public boolean updateBalance(BigDecimal unitId, BigDecimal daId, // Book in/out/balance
			BigDecimal fsclUnitId, // Post in fiscal unit
			java.util.Date date, String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal depVal,
			BigDecimal takeHomeVal, BigDecimal payVal, String remarks, VariantHolder<BigDecimal> takeHomeRate, VariantHolder<String> errMsg) {
		try {
			AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT"); // Sub-system
																// enable check

			if (fsclUnitId == null)
				fsclUnitId = unitId; // Same as physical unit if fiscal unit is
										// not specified

			if (depVal == null)
				depVal = BigDecimal.ZERO;

			if (payVal == null)
				payVal = BigDecimal.ZERO;

			// All later checks and writes use the amounts rounded half-up to cents; e.g. 10.005
			// becomes 10.01 and -0.005 becomes -0.01.
			BigDecimal locDepVal = depVal.setScale(2, BigDecimal.ROUND_HALF_UP); // Round
																					// out
																					// deposit
																					// val
																					// to
																					// 2
																					// decimal
																					// places
			BigDecimal locPayVal = payVal.setScale(2, BigDecimal.ROUND_HALF_UP); // Round
																					// out
																					// pay
																					// val
																					// to
																					// 2
																					// decimal
																					// places
			BigDecimal locTakeHomeVal = takeHomeVal == null ? locDepVal
					: takeHomeVal;

			// A missing takeHomeVal defaults to the rounded deposit, giving this booking a
			// take-home ratio of 1, while a supplied value is used unrounded. A null holder is
			// replaced so the rate can always be written, though the caller then does not see it.
			if (takeHomeRate == null)
				takeHomeRate = new VariantHolder();

			// This one statement object serves every query and update in the call, including those
			// inside checkDaLimits and registerUnitHierarchy, so each prepare replaces the
			// previous SQL and bindings.
			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// Find owner organization
			BigDecimal ownerId = null;

			// The owner is read before any locking only to choose configuration; if the account is
			// missing, ownerId stays null and checkDaLimits then fails on its status update.
			st.prepare("SELECT OWNER_ID FROM DA WHERE DA_ID = :DA_ID");
			st.setBigDecimal("DA_ID", daId);

			ResultSet rs = st.executeQuery();

			if (rs.next())
				ownerId = rs.getBigDecimal("OWNER_ID");

			rs.close();

			SysParameterHome sph = WaiterFactory
					.getWaiter(SysParameterHome.class);
			HashMap env = new HashMap();

			env.put("OWNER_ID", ownerId);

			// The four parameters are looked up with the owner's ID in the environment map.
			HashMap cfgParams = sph
					.getKeysMapByEnv(
							new String[] { "DEPOSIT_ACCOUNT_VALID_PERIOD",
									"DEPOSIT_XU_INSTANT_REGISTER",
									"INTRA_UNIT_DEPOSIT_SETTLE_ENABLED",
									"DEPOSIT_ACCOUNT_TAKE_HOME_CONTROL" }, env);

			// Validation runs on the rounded amounts and locks the DA row before it is changed.
			checkDaLimits(
					st,
					daId,
					unitId,
					fsclUnitId,
					date,
					locDepVal,
					locPayVal,
					BoolStr
							.getBoolean((String) cfgParams
									.get("INTRA_UNIT_DEPOSIT_SETTLE_ENABLED")));

			SysInformationHome sih = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// now stamps LAST_TX_DATE and TX_TIME, while the caller's date is the fiscal date used
			// for the checks and for FSCL_DATE.
			java.util.Date now = sih.now();
			String takeHomeCtrl = (String) cfgParams
					.get("DEPOSIT_ACCOUNT_TAKE_HOME_CONTROL");
			// Take-home figures change only when the control value is "A" or "C" and the booking
			// has a nonzero deposit or take-home amount; any other control value leaves TH_VAL and
			// TH_RATE unchanged.
			boolean updTh = !takeHomeCtrl.equals("A")
					&& !takeHomeCtrl.equals("C") ? false
					: locDepVal.compareTo(BigDecimal.ZERO) != 0
							|| locTakeHomeVal.compareTo(BigDecimal.ZERO) != 0;

			// With updTh, TH_VAL gains the take-home amount, and TH_RATE becomes (TH_VAL +
			// take-home) / (TH_VAL + deposit) rounded to 4 places, keeping the old rate when the
			// denominator is zero. For example, a TH_VAL of 50, a take-home of 30 and a deposit of
			// 100 give 80 / 150 = 0.5333.
			st
					.prepare(
							new StringBuilder(
									"UPDATE DA SET BALANCE = BALANCE + :DEP_VAL - :PAY_VAL, DEP_CNT = DEP_CNT + :DEP_CNT, ")
									// deposit/pay
									// count
									.append(" PAY_CNT = PAY_CNT + :PAY_CNT, LAST_TX_DATE = :LAST_TX_DATE")
									.append(
											updTh ? ",TH_VAL = $IIF$(TH_VAL IS NULL, 0, TH_VAL) + :TH_VAL, TH_RATE = $IIF$(($IIF$(TH_VAL IS NULL, 0, TH_VAL) + :DEP_VAL_1) = 0, TH_RATE, $ROUND$(($IIF$(TH_VAL IS NULL, 0, TH_VAL) + :TH_VAL_2) / ($IIF$(TH_VAL IS NULL, 0, TH_VAL) + :DEP_VAL_2), 4)) "
													: "").append(
											" WHERE DA_ID = :DA_ID").toString());
			st.setBigDecimal("DA_ID", daId);
			st.setBigDecimal("DEP_VAL", locDepVal);
			st.setBigDecimal("PAY_VAL", locPayVal);

			if (updTh) {
				st.setBigDecimal("TH_VAL", locTakeHomeVal);
				st.setBigDecimal("DEP_VAL_1", locDepVal);
				st.setBigDecimal("TH_VAL_2", locTakeHomeVal);
				st.setBigDecimal("DEP_VAL_2", locDepVal);
			}

			// Counters move by the sign of the amount: +1 for a positive value, -1 for a negative
			// one, 0 for zero; e.g. a depVal of -20 lowers DEP_CNT by one.
			st.setBigDecimal("DEP_CNT", locDepVal.compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ONE
					: (locDepVal.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ONE
							.negate() : BigDecimal.ZERO));
			st.setBigDecimal("PAY_CNT", locPayVal.compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ONE
					: (locPayVal.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ONE
							.negate() : BigDecimal.ZERO));
			st.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));

			// This update filters on DA_ID alone, so zero rows here means the account row was not
			// found.
			if (st.executeUpdate() == 0) // Double check
											// DA_STATUS_constraint
				throw new IllogicException(messages
						.getString("MSG_INVALID_DA_STATUS"));

			// Reading after the update yields the new balance and counters, so the limits below
			// test the state this booking produces.
			st
					.prepare("SELECT OWNER_ID, UNIT_HIER_ID, CUST_ID, CUST_OWNER_ID, DA_TYPE, BALANCE, MAX_BAL, MIN_BAL, MAX_DEP_CNT, MAX_PAY_CNT, DEP_CNT, PAY_CNT, TH_RATE, EXPD_DATE FROM DA WHERE DA_ID = :DA_ID");
			st.setBigDecimal("DA_ID", daId);

			rs = st.executeQuery();

			rs.next();

			BigDecimal ownerId2 = rs.getBigDecimal("OWNER_ID");
			String hierId = rs.getString("UNIT_HIER_ID");
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
			String daType = rs.getString("DA_TYPE");
			BigDecimal balance = rs.getBigDecimal("BALANCE");
			BigDecimal maxBal = rs.getBigDecimal("MAX_BAL");
			BigDecimal minBal = rs.getBigDecimal("MIN_BAL");
			BigDecimal maxDepCnt = rs.getBigDecimal("MAX_DEP_CNT");
			BigDecimal maxPayCnt = rs.getBigDecimal("MAX_PAY_CNT");
			BigDecimal depCnt = rs.getBigDecimal("DEP_CNT");
			BigDecimal payCnt = rs.getBigDecimal("PAY_CNT");
			BigDecimal daPrevThRate = rs.getBigDecimal("TH_RATE");
			Date expdDate = rs.getDate("EXPD_DATE"); // Expired date

			// Count limits apply only to positive amounts and only when the maximum is above zero;
			// because the counters were already incremented, a maximum of 3 permits the third
			// deposit and rejects the fourth.
			rs.close();

			// With control "A", or whenever a rate is stored, the stored rate is returned, which
			// can be null under "A"; otherwise the caller gets 1.
			if (takeHomeCtrl.equals("A")
					|| daPrevThRate != null)
				takeHomeRate.value = daPrevThRate;
			else
				takeHomeRate.value = BigDecimal.ONE;

			// Check deposit count limit
			if (locDepVal.compareTo(BigDecimal.ZERO) > 0
					&& maxDepCnt.compareTo(BigDecimal.ZERO) > 0
					&& maxDepCnt.compareTo(depCnt) < 0)
				throw new Exception(messages
						.getString("MSG_DA_DEPOSIT_COUNT_EXCEEDS_LIMIT"));

			// Check pay count limit
			if (locPayVal.compareTo(BigDecimal.ZERO) > 0
					&& maxPayCnt.compareTo(BigDecimal.ZERO) > 0
					&& maxPayCnt.compareTo(payCnt) < 0)
				throw new Exception(messages
						.getString("MSG_DA_PAY_COUNT_EXCEEDS_LIMIT"));

			// Check balance
			if (minBal != null && balance.compareTo(minBal) < 0)
				throw new Exception(messages
						.getString("MSG_DEFICIENT_BALANCE"));

			// Both bounds are tested on the post-booking balance; breaking one throws, and the
			// rollback set in the catch undoes the update above.
			if (maxBal != null && balance.compareTo(maxBal) > 0)
				throw new Exception(messages
						.getString("MSG_BALANCE_EXCEEDS_LIMIT"));

			// Lock the customer row and make sure the customer is active
			if (custId != null && custId.compareTo(Global.GLOBAL_ID) != 0) {
				// The no-op update on CUST locks the customer and confirms status "A" under the
				// account's CUST_OWNER_ID; accounts with no customer or with the Global.GLOBAL_ID
				// customer skip it.
				st
						.prepare("UPDATE CUST SET CUST_STATUS = CUST_STATUS WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND CUST_STATUS = :CUST_STATUS");
				st.setBigDecimal("CUST_ID", custId);
				st.setBigDecimal("OWNER_ID", custOwnerId);
				st.setString("CUST_STATUS", "A");

				if (st.executeUpdate() == 0)
					throw new IllogicException(messages
							.getString("MSG_INVALID_CUST_STATUS"));
			}

			// Book in/out/balance
			SysRefNumberHome srnh = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			// With a count of 1, the "DA_TX_ID" fetch for unitId returns a single BigDecimal,
			// hence the cast.
			BigDecimal txId = (BigDecimal) srnh.fetch("DA_TX_ID", unitId, 1); // Fetch
																				// transaction
																				// ID

			st
					.prepare("INSERT INTO DA_TX (UNIT_ID, DA_TX_ID, FSCL_DATE, FSCL_UNIT_ID, TX_TIME, DA_ID, CUST_ID, CUST_OWNER_ID, CARD_NUM, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DEP_VAL, PAY_VAL, BALANCE, REMARKS) VALUES(:UNIT_ID, :DA_TX_ID, :FSCL_DATE, :FSCL_UNIT_ID, :TX_TIME, :DA_ID, :CUST_ID, :CUST_OWNER_ID, :CARD_NUM, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :DEP_VAL, :PAY_VAL, :BALANCE, :REMARKS)");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setBigDecimal("DA_TX_ID", txId);
			// FSCL_DATE takes the caller's date and TX_TIME takes server time, while BALANCE
			// stores the post-booking balance read above.
			st.setDate("FSCL_DATE", new java.sql.Date(date.getTime()));
			st.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
			st.setTimestamp("TX_TIME", new java.sql.Timestamp(now.getTime()));
			st.setBigDecimal("DA_ID", daId);
			st.setBigDecimal("CUST_ID", custId); // Transaction on behalf of
													// customer
			st.setBigDecimal("CUST_OWNER_ID", custOwnerId);
			st.setString("CARD_NUM", cardNum);
			st.setString("DOC_TYPE", docType);
			st.setBigDecimal("DOC_UNIT_ID", docUnitId);
			st.setString("DOC_NUM", docNum);
			st.setBigDecimal("DEP_VAL", locDepVal);
			st.setBigDecimal("PAY_VAL", locPayVal);
			st.setBigDecimal("BALANCE", balance);
			st.setString("REMARKS", remarks);
			st.executeUpdate();

			// Uses the owner and hierarchy from the re-read row and the rounded amounts, so the
			// pending totals match what DA_TX records.
			registerUnitHierarchy(st, hierId, ownerId2, unitId, fsclUnitId,
					date, txId, locDepVal, locPayVal, BoolStr
							.getBoolean((String) cfgParams
									.get("INTRA_UNIT_DEPOSIT_SETTLE_ENABLED")),
					BoolStr.getBoolean((String) cfgParams
							.get("DEPOSIT_XU_INSTANT_REGISTER"))); // Hierarchy
																		// registration

			if (locDepVal.compareTo(BigDecimal.ZERO) > 0 && expdDate != null) {
				// Expiry is extended only by a positive deposit on an account that already has an
				// expiry date; accounts without one stay open-ended.
				String validPeriod = (String) cfgParams
						.get("DEPOSIT_ACCOUNT_VALID_PERIOD");
				PatternedCodeTable periodTable = new PatternedCodeTable(
						validPeriod);
				// The period for the account's DA_TYPE comes from the pattern table built from the
				// parameter text and is applied to today's date from sih.date(), not to the
				// booking date. No match or a blank period leaves nd null and the date unchanged.
				String period = periodTable
						.get(new String[] { daType }, null); // Find matching valid
				// period
				java.util.Date nd = null; // New proposed expiration date

				if (period != null && period.length() > 0)
					nd = new java.sql.Date(DateUtilities.skip(DateUtilities
							.getDateSection(sih.date()), period, true)
							.getTime()); // Calculate new expiration date

				// The expiry only moves later: a proposed date on or before the stored one leaves
				// it as it is.
				if (nd != null && expdDate.before(nd)) // If new expiration
														// date is later
				{
					st
							.prepare("UPDATE DA SET EXPD_DATE = :EXPD_DATE WHERE DA_ID = :DA_ID");
					st.setBigDecimal("DA_ID", daId);
					st.setDate("EXPD_DATE", new java.sql.Date(nd.getTime())); // Set
																				// new
																				// date
					st.executeUpdate();
				}
			}

			// When the OFFLINE_TRANSACTION environment flag is true, a DA_OF_TX row keyed by this
			// transaction is added. Its reference is the session's USER_CODE followed by a number
			// from the "DA_OF_TX_REF_NUM" series, and it is published as OFFLINE_REFERENCE_NUMBER.
			Boolean offline = (Boolean) WaiterFactory
					.getEnv("OFFLINE_TRANSACTION");

			if (Boolean.valueOf(offline == null ? false : offline
					.booleanValue())) {
				String refNum = new StringBuilder(String.valueOf((String) WaiterFactory
						.getSession().getContext().getTopic("USER_CODE"))).append(
						srnh.fetch("DA_OF_TX_REF_NUM", unitId, 1))
						.toString();

				st
						.prepare("INSERT INTO DA_OF_TX (UNIT_ID, DA_TX_ID, REF_NUM, CANCELLED, CHECKED) VALUES (:UNIT_ID, :DA_TX_ID, :REF_NUM, :CANCELLED, :CHECKED)");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setBigDecimal("DA_TX_ID", txId);
				st.setString("REF_NUM", refNum);
				st.setString("CANCELLED", "F");
				st.setString("CHECKED", "F");
				st.executeUpdate();
				WaiterFactory.registerEnv("OFFLINE_REFERENCE_NUMBER", refNum);
			}

			st.close();
			// Reached only after every write succeeded; it passes the qualified method name with
			// unitId and txId to WedgeManager.run, and an exception from it still lands in the
			// catch and rolls the booking back.
			WedgeManager.run(new StringBuilder(DepositAccountBookerWaiter.class
					.getName()).append(".updateBalance").toString(),
					new Object[] { unitId, txId });

			return true;
		} catch (Exception e) {
			// Every failure, validation messages included, is formatted into errMsg and the
			// transaction is marked for rollback, so callers must test the boolean result instead
			// of expecting an exception.
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Passes fsclUnitId through; a null fiscal unit falls back to the physical unit.
	 */
	public boolean updateBalance(BigDecimal unitId, BigDecimal daId,
			BigDecimal fsclUnitId, java.util.Date date, String cardNum, String docType, BigDecimal docUnitId,
			String docNum, BigDecimal depVal, BigDecimal payVal, String remarks, VariantHolder<String> errMsg) {
		// Passes a null take-home amount, which defaults to the rounded deposit, and a null rate
		// holder, which the full method replaces with its own.
		return updateBalance(unitId, daId, fsclUnitId, date, cardNum, docType, docUnitId, docNum, depVal, null, payVal, remarks, null, errMsg);
	}

	public boolean updateBalance(BigDecimal unitId, BigDecimal daId,
			java.util.Date date, String cardNum, String docType,
			BigDecimal docUnitId, String docNum, BigDecimal depVal,
			BigDecimal payVal, String remarks, VariantHolder<String> errMsg) {
		// Books in the physical unit, since the null fiscal unit becomes unitId.
		return updateBalance(unitId, daId, null, date, cardNum, docType,
				docUnitId, docNum, depVal, null, payVal, remarks, null, errMsg);
	}

	/**
	 * Issues or tops up an EGC on the account. The par value is checked as a deposit through
	 * checkDaLimits and added to EGC_BAL. It is then added to the EGC already tied to the same
	 * purchase document, or a new EGC is created with the next serial, which egcNum receives. One
	 * DA_TX row records the deposit against that EGC, followed by hierarchy registration and the
	 * optional offline reference, as in updateBalance.
	 */
	public boolean generateEgc(BigDecimal unitId, BigDecimal daId, // Book
																	// in/out/balance
			BigDecimal fsclUnitId, // Post in fiscal unit
			java.util.Date date, HashMap<String, Object> elements, // May be null
			String cardNum, String docType, BigDecimal docUnitId, String docNum, BigDecimal parVal, String remarks,
			VariantHolder<BigDecimal> egcNum, VariantHolder<String> errMsg) {
		try {
			if (fsclUnitId == null)
				fsclUnitId = unitId; // Same as physical unit if fiscal unit is
										// not specified

			BigDecimal locParVal = parVal.setScale(2, BigDecimal.ROUND_HALF_UP); // Round
																					// out
																					// par
																					// val
																					// to
																					// 2
																					// decimal
																					// places
			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// Find owner organization
			BigDecimal ownerId = null;

			st.prepare("SELECT OWNER_ID FROM DA WHERE DA_ID = :DA_ID");
			st.setBigDecimal("DA_ID", daId);

			ResultSet rs = st.executeQuery();

			if (rs.next())
				ownerId = rs.getBigDecimal("OWNER_ID");

			rs.close();

			SysParameterHome sph = WaiterFactory
					.getWaiter(SysParameterHome.class);
			HashMap env = new HashMap();

			env.put("OWNER_ID", ownerId);

			// EGC_VALID_PERIOD takes the place of the validity and take-home parameters that
			// updateBalance reads.
			HashMap cfgParams = sph
					.getKeysMapByEnv(
							new String[] { "EGC_VALID_PERIOD",
									"DEPOSIT_XU_INSTANT_REGISTER",
									"INTRA_UNIT_DEPOSIT_SETTLE_ENABLED" }, env);

			// The par value, rounded half-up to cents, is checked as a pure deposit with zero pay.
			checkDaLimits(
					st,
					daId,
					unitId,
					fsclUnitId,
					date,
					locParVal,
					BigDecimal.ZERO,
					BoolStr
							.getBoolean((String) cfgParams
									.get("INTRA_UNIT_DEPOSIT_SETTLE_ENABLED")));

			SysInformationHome sih = WaiterFactory
					.getWaiter(SysInformationHome.class);
			java.util.Date now = sih.now();

			// The update has no status filter; the lock and status check from checkDaLimits
			// already cover the row.
			st
					.prepare("UPDATE DA SET EGC_BAL = EGC_BAL + :EGC_BAL, LAST_TX_DATE = :LAST_TX_DATE WHERE DA_ID = :DA_ID");
			st.setBigDecimal("EGC_BAL", locParVal); // Add par val to EGC
													// balance
			st.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
			st.setBigDecimal("DA_ID", daId);
			st.executeUpdate();

			st
					.prepare("SELECT OWNER_ID, UNIT_HIER_ID, CUST_ID, CUST_OWNER_ID, EGC_BAL FROM DA WHERE DA_ID = :DA_ID"); // Double
																																	// check
			st.setBigDecimal("DA_ID", daId);

			rs = st.executeQuery();

			rs.next();

			BigDecimal ownerId2 = rs.getBigDecimal("OWNER_ID");
			String hierId = rs.getString("UNIT_HIER_ID");
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
			// EGC_BAL here already includes this par value and becomes the DA_TX balance.
			BigDecimal egcBal = rs.getBigDecimal("EGC_BAL");

			rs.close();

			// Lock the customer row and make sure the customer is active
			if (custId != null && custId.compareTo(Global.GLOBAL_ID) != 0) {
				st
						.prepare("UPDATE CUST SET CUST_STATUS = CUST_STATUS WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND CUST_STATUS = :CUST_STATUS");
				st.setBigDecimal("CUST_ID", custId);
				st.setBigDecimal("OWNER_ID", custOwnerId);
				st.setString("CUST_STATUS", "A");

				if (st.executeUpdate() == 0)
					throw new IllogicException(messages
							.getString("MSG_INVALID_CUST_STATUS"));
			}

			SysRefNumberHome srnh = WaiterFactory
					.getWaiter(SysRefNumberHome.class);

			// The purchase document identifies an EGC: repeating a document adds to that card's
			// PAR_VAL instead of creating a second card.
			st
					.prepare("UPDATE EGC SET PAR_VAL = PAR_VAL + :PAR_VAL WHERE DA_ID = :DA_ID AND PS_DOC_TYPE = :PS_DOC_TYPE "
							+ " AND PS_DOC_UNIT_ID = :PS_DOC_UNIT_ID AND PS_DOC_NUM = :PS_DOC_NUM "); // Check
																										// if
																										// duplicated
																										// voucher
			st.setBigDecimal("DA_ID", daId);
			st.setBigDecimal("PAR_VAL", locParVal);

			st.setString("PS_DOC_TYPE", docType);
			st.setBigDecimal("PS_DOC_UNIT_ID", docUnitId);
			st.setString("PS_DOC_NUM", docNum);

			// Only exactly one matched row counts as an existing card; any other count goes on to
			// insert a new one.
			if (st.executeUpdate() != 1) { // Insert new egc
				BigDecimal newEgcNum = null;

				st
						.prepare("SELECT MAX(EGC_SN) AS MAX_EGC_NUM FROM EGC WHERE DA_ID = :DA_ID");
				st.setBigDecimal("DA_ID", daId);

				ResultSet crs = st.executeQuery();
				BigDecimal maxEgcNum = null;

				if (crs.next())
					maxEgcNum = crs.getBigDecimal("MAX_EGC_NUM");

				// Serials are per account: the highest EGC_SN plus one, or 1 for the first card;
				// e.g. existing serials 1 and 4 give 5.
				if (maxEgcNum != null)
					newEgcNum = maxEgcNum.add(BigDecimal.ONE);
				else
					newEgcNum = BigDecimal.ONE;

				egcNum.value = newEgcNum;

				java.util.Date expdDate = null;

				if (elements != null) // May be null if no EGC expiration date
										// is given
					expdDate = (java.util.Date) elements.get("EGC_EXPD_DATE");

				// A caller-supplied EGC_EXPD_DATE wins. Otherwise the trimmed, upper-cased
				// EGC_VALID_PERIOD is applied from today through DateUtilities.skip, and a blank
				// period stores a null expiry.
				if (expdDate == null) {
					String validPeriod = (String) cfgParams
							.get("EGC_VALID_PERIOD");

					validPeriod = validPeriod.trim().toUpperCase();

					if (validPeriod.length() > 0)
						expdDate = DateUtilities.skip(DateUtilities
								.getDateSection(now), validPeriod, true);
				}

				st
						.prepare("INSERT INTO EGC (DA_ID, EGC_SN, OPEN_DATE, EXPD_DATE, PAR_VAL, USABLE, PS_DOC_TYPE, PS_DOC_UNIT_ID, PS_DOC_NUM, CS_DOC_TYPE, CS_DOC_UNIT_ID, CS_DOC_NUM) VALUES (:DA_ID, :EGC_SN, :OPEN_DATE, :EXPD_DATE, :PAR_VAL, :USABLE, :PS_DOC_TYPE, :PS_DOC_UNIT_ID, :PS_DOC_NUM, :CS_DOC_TYPE, :CS_DOC_UNIT_ID, :CS_DOC_NUM)");
				st.setBigDecimal("DA_ID", daId);
				st.setBigDecimal("EGC_SN", egcNum.value);
				st.setDate("OPEN_DATE", new java.sql.Date(now.getTime()));
				st.setDate("EXPD_DATE", expdDate == null ? null : new java.sql.Date(expdDate
						.getTime()));
				st.setBigDecimal("PAR_VAL", locParVal); // Add par val to EGC
				// A new card starts usable with empty consumption-document fields, which
				// consumeEgc fills and recoverEgc clears.
				st.setString("USABLE", "T");
				st.setString("PS_DOC_TYPE", docType);
				st.setBigDecimal("PS_DOC_UNIT_ID", docUnitId);
				st.setString("PS_DOC_NUM", docNum);
				st.setString("CS_DOC_TYPE", (String) null);
				st.setBigDecimal("CS_DOC_UNIT_ID", (BigDecimal) null);
				st.setString("CS_DOC_NUM", (String) null);
				st.executeUpdate(); // Book in
			} else {
				// On a top-up the existing serial is read back by the same document key, so egcNum
				// still reports it.
				st
						.prepare("SELECT EGC_SN FROM EGC "
								+ " WHERE DA_ID = :DA_ID AND PS_DOC_TYPE = :PS_DOC_TYPE "
								+ " AND PS_DOC_UNIT_ID = :PS_DOC_UNIT_ID AND PS_DOC_NUM = :PS_DOC_NUM ");
				st.setBigDecimal("DA_ID", daId);
				st.setString("PS_DOC_TYPE", docType);
				st.setBigDecimal("PS_DOC_UNIT_ID", docUnitId);
				st.setString("PS_DOC_NUM", docNum);

				ResultSet ers = st.executeQuery();

				ers.next();
				egcNum.value = ers.getBigDecimal("EGC_SN");
			}

			BigDecimal txId = (BigDecimal) srnh.fetch("DA_TX_ID", unitId, 1); // Fetch
																				// transaction
																				// ID

			st
					.prepare("INSERT INTO DA_TX (UNIT_ID, DA_TX_ID, FSCL_DATE, FSCL_UNIT_ID, TX_TIME, DA_ID, EGC_SN, CUST_ID, CUST_OWNER_ID, CARD_NUM, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DEP_VAL, PAY_VAL, BALANCE, REMARKS) VALUES (:UNIT_ID, :DA_TX_ID, :FSCL_DATE, :FSCL_UNIT_ID, :TX_TIME, :DA_ID, :EGC_SN, :CUST_ID, :CUST_OWNER_ID, :CARD_NUM, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :DEP_VAL, :PAY_VAL, :BALANCE, :REMARKS)");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setBigDecimal("DA_TX_ID", txId);
			// FSCL_DATE here is the date argument, which is also used for hierarchy
			// registration.
			st.setDate("FSCL_DATE", new java.sql.Date(date.getTime()));
			st.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
			st.setTimestamp("TX_TIME", new java.sql.Timestamp(now.getTime()));
			st.setBigDecimal("DA_ID", daId);
			st.setBigDecimal("CUST_ID", custId); // Transaction on behalf of
													// customer
			st.setBigDecimal("CUST_OWNER_ID", custOwnerId);
			st.setBigDecimal("EGC_SN", egcNum.value);
			st.setString("CARD_NUM", cardNum);
			st.setString("DOC_TYPE", docType);
			st.setBigDecimal("DOC_UNIT_ID", docUnitId);
			st.setString("DOC_NUM", docNum);
			st.setBigDecimal("DEP_VAL", locParVal);
			// The issue is booked as a deposit of the par value with zero pay, and BALANCE is the
			// EGC balance, not the cash balance.
			st.setBigDecimal("PAY_VAL", BigDecimal.ZERO);
			st.setBigDecimal("BALANCE", egcBal);
			st.setString("REMARKS", remarks);
			st.executeUpdate();

			registerUnitHierarchy(st, hierId, ownerId2, unitId, fsclUnitId,
					date, txId, locParVal, BigDecimal.ZERO, BoolStr
							.getBoolean((String) cfgParams
									.get("INTRA_UNIT_DEPOSIT_SETTLE_ENABLED")),
					BoolStr.getBoolean((String) cfgParams
							.get("DEPOSIT_XU_INSTANT_REGISTER"))); // Hierarchy
																		// registration

			Boolean offline = (Boolean) WaiterFactory
					.getEnv("OFFLINE_TRANSACTION");

			if (Boolean.valueOf(offline == null ? false : offline
					.booleanValue())) {
				String refNum = new StringBuilder(String.valueOf((String) WaiterFactory
						.getSession().getContext().getTopic("USER_CODE"))).append(
						srnh.fetch("DA_OF_TX_REF_NUM", unitId, 1))
						.toString();

				st
						.prepare("INSERT INTO DA_OF_TX (UNIT_ID, DA_TX_ID, REF_NUM, CANCELLED, CHECKED) VALUES (:UNIT_ID, :DA_TX_ID, :REF_NUM, :CANCELLED, :CHECKED)");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setBigDecimal("DA_TX_ID", txId);
				st.setString("REF_NUM", refNum);
				st.setString("CANCELLED", "F");
				st.setString("CHECKED", "F");
				st.executeUpdate();
				WaiterFactory.registerEnv("OFFLINE_REFERENCE_NUMBER", refNum);
			}

			st.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean generateEgc(BigDecimal unitId, BigDecimal daId,
			java.util.Date date, HashMap<String, Object> elements, String cardNum,
			String docType, BigDecimal docUnitId, String docNum,
			BigDecimal parVal, String remarks, VariantHolder<BigDecimal> egcNum,
			VariantHolder<String> errMsg) {
		// Passes a null fiscal unit, so the booking unit and the fiscal unit coincide.
		return generateEgc(unitId, daId, null, date, elements, cardNum, docType,
				docUnitId, docNum, parVal, remarks, egcNum, errMsg);
	}

	public boolean generateEgc(BigDecimal unitId, BigDecimal daId,
			java.util.Date date, String cardNum, String docType,
			BigDecimal docUnitId, String docNum, BigDecimal parVal,
			String remarks, VariantHolder<BigDecimal> egcNum, VariantHolder<String> errMsg) {
		// No elements map is given, so the expiry comes from EGC_VALID_PERIOD.
		return generateEgc(unitId, daId, date, null, cardNum, docType,
				docUnitId, docNum, parVal, remarks, egcNum, errMsg);
	}

	/**
	 * Pays payVal out of the account's usable EGCs by consuming whole cards. It uses either the
	 * cards listed in particSns, in that order, or a selection from all usable cards ordered by
	 * expiry and then par value. Each consumed card is marked unusable with the consuming document
	 * and reduces EGC_BAL by its full par value. It then gets its own DA_TX row, hierarchy
	 * registration and optional offline row, and egcs receives copies of the consumed records.
	 */
	public boolean consumeEgc(BigDecimal unitId, BigDecimal daId,
			BigDecimal[] particSns, BigDecimal fsclUnitId, java.util.Date date, String cardNum, String docType,
			BigDecimal docUnitId, String docNum, BigDecimal payVal, String remarks, VariantHolder<RecordSet> egcs, VariantHolder<String> errMsg) {
		try {
			// A negative amount is rejected; zero passes every check and consumes nothing.
			if (payVal.compareTo(BigDecimal.ZERO) < 0)
				throw new Exception(messages
						.getString("MSG_INVALID_EGC_PAY_VAL"));

			if (fsclUnitId == null)
				fsclUnitId = unitId; // Same as physical unit if fiscal unit is
										// not specified

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// Find owner organization
			BigDecimal ownerId = null;

			st.prepare("SELECT OWNER_ID FROM DA WHERE DA_ID = :DA_ID");
			st.setBigDecimal("DA_ID", daId);

			ResultSet rs = st.executeQuery();

			if (rs.next())
				ownerId = rs.getBigDecimal("OWNER_ID");

			rs.close();

			SysParameterHome sph = WaiterFactory
					.getWaiter(SysParameterHome.class);
			HashMap env = new HashMap();

			env.put("OWNER_ID", ownerId);

			HashMap cfgParams = sph
					.getKeysMapByEnv(
							new String[] {
									"DEPOSIT_XU_INSTANT_REGISTER",
									"INTRA_UNIT_DEPOSIT_SETTLE_ENABLED" }, env);

			// The full requested amount is validated as a pay.
			checkDaLimits(
					st,
					daId,
					unitId,
					fsclUnitId,
					date,
					BigDecimal.ZERO,
					payVal,
					BoolStr
							.getBoolean((String) cfgParams
									.get("INTRA_UNIT_DEPOSIT_SETTLE_ENABLED")));

			st
					.prepare("SELECT OWNER_ID, UNIT_HIER_ID, CUST_ID, CUST_OWNER_ID, EGC_BAL FROM DA WHERE DA_ID = :DA_ID"); // Double
																																	// check
			st.setBigDecimal("DA_ID", daId);

			rs = st.executeQuery();

			rs.next();

			BigDecimal ownerId2 = rs.getBigDecimal("OWNER_ID");
			String hierId = rs.getString("UNIT_HIER_ID");
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
			BigDecimal egcBal = rs.getBigDecimal("EGC_BAL");

			rs.close();

			// Lock the customer row and make sure the customer is active
			if (custId != null && custId.compareTo(Global.GLOBAL_ID) != 0) {
				st
						.prepare("UPDATE CUST SET CUST_STATUS = CUST_STATUS WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND CUST_STATUS = :CUST_STATUS");
				st.setBigDecimal("CUST_ID", custId);
				st.setBigDecimal("OWNER_ID", custOwnerId);
				st.setString("CUST_STATUS", "A");

				if (st.executeUpdate() == 0)
					throw new IllogicException(messages
							.getString("MSG_INVALID_CUST_STATUS"));
			}

			// Checks the stored EGC balance before any card is selected.
			if (egcBal.compareTo(payVal) < 0)
				throw new IllogicException(messages
						.getString("MSG_DEFICIENT_EGC_BAL"));

			RecordSet egcRecords = new RecordSet();

			// Automatic selection orders cards by expiry, placing undated cards after all dated
			// ones through a far-future substitute, and then by smaller par value first.
			if (particSns == null || particSns.length == 0) { // Select all EGC
																// records for
																// consumption
				st
						.prepare("SELECT EGC_SN, PAR_VAL, $IIF$(EXPD_DATE IS NULL, $STRTODATE$('20701231'), EXPD_DATE) AS EXPD_DATE_2 FROM EGC WHERE DA_ID = :DA_ID AND USABLE = :USABLE ORDER BY $IIF$(EXPD_DATE IS NULL, $STRTODATE$('20701231'), EXPD_DATE), PAR_VAL");
				st.setBigDecimal("DA_ID", daId);
				st.setString("USABLE", "T");

				RecordSetHelper.loadFromResultSet(st.executeQuery(), egcRecords);

				BigDecimal balance = BigDecimal.ZERO;
				int i = 0;

				// Cards are added until their sum reaches payVal, and i ends as the number of
				// cards taken.
				for (int j = 0; j < egcRecords.recordCount()
						&& balance.compareTo(payVal) < 0; j++, i = j)
					balance = balance.add(egcRecords.getRecord(j).getField(
							"PAR_VAL").getNumber());

				BigDecimal leftOver = balance.subtract(payVal);

				// Walking back from the last card taken, any card whose par value fits within the
				// surplus is dropped. With pars 10, 20, 50 and payVal 55 the sum is 80 and the
				// surplus 25: 50 stays, 20 is dropped leaving 5, and 10 stays, so 10 and 50 are
				// used. Cards after position i remain in the set, but the loop below never reaches
				// them.
				if (payVal.compareTo(BigDecimal.ZERO) > 0
						&& leftOver.compareTo(BigDecimal.ZERO) > 0) // Remove
																	// left-over
																	// records
					for (int j = i - 1; j >= 0; j--) {
						BigDecimal parVal = egcRecords.getRecord(j).getField(
								"PAR_VAL").getNumber();

						if (leftOver.compareTo(parVal) >= 0) {
							leftOver = leftOver.subtract(parVal);
							egcRecords.delete(j);
						}

						if (leftOver.compareTo(BigDecimal.ZERO) <= 0)
							break;
					}
			} else { // Consume specified EGC records
				// Listed serials that are absent, unusable or belong to another account load no
				// row and are skipped.
				st
						.prepare("SELECT EGC_SN, PAR_VAL, EXPD_DATE FROM EGC WHERE DA_ID = :DA_ID AND EGC_SN = :EGC_SN AND USABLE = :USABLE");
				st.setBigDecimal("DA_ID", daId);
				st.setString("USABLE", "T");

				for (int i = 0; i < particSns.length; i++) {
					st.setBigDecimal("EGC_SN", particSns[i]);
					st.executeQuery();

					if (i == 0)
						RecordSetHelper.loadFromResultSet(st.executeQuery(),
								egcRecords);
					else
						RecordSetHelper.appendFromResultSet(st.executeQuery(),
								egcRecords);
				}
			}

			// Walks the chosen cards in order, summing rounded par values until payVal is covered;
			// k marks the last card needed and stays -1 when payVal is zero.
			BigDecimal egcBalA = BigDecimal.ZERO; // EGC balace accumulation
			int k = -1; // Record index position (inclusive) for last record to
						// be consumed

			for (int j = 0; j < egcRecords.recordCount(); j++) {
				BigDecimal parVal = egcRecords.getRecord(j).getField("PAR_VAL")
						.getNumber().setScale(2, BigDecimal.ROUND_HALF_UP); // Round
																			// out
																			// par
																			// val
																			// to
																			// 2
																			// decimal
																			// places

				if (egcBalA.compareTo(payVal) < 0) { // Accumulate to fulfill
														// consumption
					egcBalA = egcBalA.add(parVal);

					if (egcBalA.compareTo(payVal) >= 0) { // Fulfilled
						k = j;

						break;
					}
				}
			}

			// Listed cards that do not cover the amount fail here, and the rollback undoes the
			// lock updates.
			if (egcBalA.compareTo(payVal) < 0) // Consumption not met
				throw new IllogicException(messages
						.getString("MSG_DEFICIENT_EGC_BAL"));

			SysRefNumberHome srnh = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			java.util.Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			Boolean offline = (Boolean) WaiterFactory
					.getEnv("OFFLINE_TRANSACTION");
			boolean offlineFlag = offline == null ? false : offline
					.booleanValue();
			String refNum = null;

			// All DA_OF_TX rows written by this call share one reference number.
			if (offlineFlag) {
				refNum = new StringBuilder(String.valueOf((String) WaiterFactory
						.getSession().getContext().getTopic("USER_CODE"))).append(
						srnh.fetch("DA_OF_TX_REF_NUM", unitId, 1))
						.toString();
			}

			// LAST_TX_DATE moves only when at least one card is consumed.
			if (k != -1) { // At least one EGC record is decremented
				st
						.prepare("UPDATE DA SET LAST_TX_DATE = :LAST_TX_DATE WHERE DA_ID = :DA_ID AND DA_STATUS = :DA_STATUS");
				st.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
				st.setBigDecimal("DA_ID", daId);
				st.setString("DA_STATUS", "A");
				st.executeUpdate();
			}

			RecordSet consumedEgcRecords = new RecordSet(egcRecords
					.getFormat()); // Consumed EGC records

			// Whole cards are consumed: EGC_BAL drops by each card's full par value even when the
			// last card exceeds what remained of payVal; e.g. paying 55 with cards of 10 and 50
			// removes 60.
			for (int j = 0; j <= k; j++) { // Iterate up to last usable EGC
											// record
				BigDecimal egcSn = egcRecords.getRecord(j).getField("EGC_SN")
						.getNumber();
				BigDecimal usedParVal = egcRecords.getRecord(j).getField(
						"PAR_VAL").getNumber().setScale(2,
						BigDecimal.ROUND_HALF_UP); // Round out par val to 2
													// decimal places

				st
						.prepare("UPDATE DA SET EGC_BAL = EGC_BAL - :EGC_BAL WHERE DA_ID = :DA_ID AND DA_STATUS = :DA_STATUS");
				st.setBigDecimal("EGC_BAL", usedParVal); // Reduce EGC balance
				st.setBigDecimal("DA_ID", daId);
				st.setString("DA_STATUS", "A");
				st.executeUpdate();

				st
						.prepare("UPDATE EGC SET USABLE = :USABLE, CS_DOC_TYPE = :CS_DOC_TYPE, CS_DOC_UNIT_ID = :CS_DOC_UNIT_ID, CS_DOC_NUM = :CS_DOC_NUM WHERE DA_ID = :DA_ID AND EGC_SN = :EGC_SN"); // Mark
																																																												// EGC
																																																												// as
																																																												// consumed
				st.setBigDecimal("DA_ID", daId);
				st.setBigDecimal("EGC_SN", egcSn);
				st.setString("USABLE", "F");

				st.setString("CS_DOC_TYPE", docType);
				st.setBigDecimal("CS_DOC_UNIT_ID", docUnitId);
				st.setString("CS_DOC_NUM", docNum);
				st.executeUpdate();

				// Get new balance
				st.prepare("SELECT EGC_BAL FROM DA WHERE DA_ID = :DA_ID");
				// Re-reading after each decrement gives every DA_TX row the running EGC balance.
				st.setBigDecimal("DA_ID", daId);

				ResultSet brs = st.executeQuery();

				brs.next();

				BigDecimal balance = brs.getBigDecimal("EGC_BAL");

				brs.close();

				// Book out/balance
				BigDecimal txId = (BigDecimal) srnh
						.fetch("DA_TX_ID", unitId, 1);

				st
						.prepare("INSERT INTO DA_TX (UNIT_ID, DA_TX_ID, FSCL_DATE, FSCL_UNIT_ID, TX_TIME, DA_ID, EGC_SN, CUST_ID, CUST_OWNER_ID, CARD_NUM, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DEP_VAL, PAY_VAL, BALANCE, REMARKS) VALUES (:UNIT_ID, :DA_TX_ID, :FSCL_DATE, :FSCL_UNIT_ID, :TX_TIME, :DA_ID, :EGC_SN, :CUST_ID, :CUST_OWNER_ID, :CARD_NUM, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :DEP_VAL, :PAY_VAL, :BALANCE, :REMARKS)");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setBigDecimal("DA_TX_ID", txId);
				st
						.setDate("FSCL_DATE", new java.sql.Date(date.getTime()));
				st.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
				st.setTimestamp("TX_TIME", new java.sql.Timestamp(now
						.getTime()));
				st.setBigDecimal("DA_ID", daId);
				st.setBigDecimal("CUST_ID", custId); // Transaction on behalf of
														// customer
				st.setBigDecimal("CUST_OWNER_ID", custOwnerId);
				st.setBigDecimal("EGC_SN", egcSn);
				st.setString("CARD_NUM", cardNum);
				st.setString("DOC_TYPE", docType);
				st.setBigDecimal("DOC_UNIT_ID", docUnitId);
				st.setString("DOC_NUM", docNum);
				st.setBigDecimal("DEP_VAL", BigDecimal.ZERO);
				// Each card is booked as a pay of its own rounded par value with zero deposit.
				st.setBigDecimal("PAY_VAL", usedParVal);
				st.setBigDecimal("BALANCE", balance);
				st.setString("REMARKS", remarks);
				st.executeUpdate();

				consumedEgcRecords.append((Record) egcRecords.getRecord(j)
						.clone());

				// Each card registers separately, with its own txId and its par value as the pay
				// amount.
				registerUnitHierarchy(st, hierId, ownerId2, unitId, fsclUnitId,
						date, txId, BigDecimal.ZERO, usedParVal, BoolStr
								.getBoolean((String) cfgParams
										.get("INTRA_UNIT_DEPOSIT_SETTLE_ENABLED")),
						BoolStr.getBoolean((String) cfgParams
								.get("DEPOSIT_XU_INSTANT_REGISTER"))); // Hierarchy
																			// registration

				if (offlineFlag) {
					st
							.prepare("INSERT INTO DA_OF_TX (UNIT_ID, DA_TX_ID, REF_NUM, CANCELLED, CHECKED) VALUES (:UNIT_ID, :DA_TX_ID, :REF_NUM, :CANCELLED, :CHECKED)");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setBigDecimal("DA_TX_ID", txId);
					st.setString("REF_NUM", refNum);
					st.setString("CANCELLED", "F");
					st.setString("CHECKED", "F");
					st.executeUpdate();
				}
			}

			// The holder is optional; a null one only skips returning the consumed cards.
			if (egcs != null)
				egcs.value = consumedEgcRecords;

			if (offlineFlag)
				WaiterFactory.registerEnv("OFFLINE_REFERENCE_NUMBER", refNum);

			st.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean consumeEgc(BigDecimal unitId, BigDecimal daId,
			BigDecimal[] particsns, java.util.Date date, String cardNum, String docType,
			BigDecimal docUnitId, String docNum, BigDecimal payVal, String remarks, VariantHolder<RecordSet> egcs, VariantHolder<String> errMsg) {
		// Uses unitId as the fiscal unit.
		return consumeEgc(unitId, daId, particsns, null, date, cardNum,
				docType, docUnitId, docNum, payVal, remarks, egcs, errMsg);
	}

	/**
	 * Reverses a consumption. It finds the account's EGCs whose consuming document matches
	 * docType, psDocUnitId and psDocNum, makes them usable again, clears those fields and adds
	 * each par value back to EGC_BAL. Each restored card gets a DA_TX row with a negative pay
	 * amount under docType, docUnitId and docNum, plus hierarchy registration and an optional
	 * offline row. egcs receives the restored records.
	 */
	public boolean recoverEgc(BigDecimal unitId, BigDecimal daId,
			BigDecimal fsclUnitId, java.util.Date date, String cardNum, String docType,
			BigDecimal docUnitId, String docNum, BigDecimal psDocUnitId, String psDocNum, VariantHolder<RecordSet> egcs, VariantHolder<String> errMsg) {
		try {
			if (fsclUnitId == null)
				fsclUnitId = unitId; // Same as physical unit if fiscal unit is
										// not specified

			// Find EGC records to recover
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// docType serves both as the consuming document type searched here and as the type of
			// the new DA_TX rows.
			st
					.prepare("SELECT PAR_VAL, EGC_SN FROM EGC WHERE DA_ID = :DA_ID AND CS_DOC_TYPE = :CS_DOC_TYPE AND CS_DOC_UNIT_ID = :CS_DOC_UNIT_ID AND CS_DOC_NUM = :CS_DOC_NUM");
			st.setBigDecimal("DA_ID", daId);
			st.setString("CS_DOC_TYPE", docType);
			st.setBigDecimal("CS_DOC_UNIT_ID", psDocUnitId);
			st.setString("CS_DOC_NUM", psDocNum);

			RecordSet egcRecords = new RecordSet();

			RecordSetHelper.loadFromResultSet(st.executeQuery(), egcRecords);

			BigDecimal parValSum = BigDecimal.ZERO; // Par val summarization

			for (int i = 0; i < egcRecords.recordCount(); i++)
				parValSum = parValSum.add(egcRecords.getRecord(i).getField(
						"PAR_VAL").getNumber());

			// Find owner organization
			BigDecimal ownerId = null;

			st.prepare("SELECT OWNER_ID FROM DA WHERE DA_ID = :DA_ID");
			st.setBigDecimal("DA_ID", daId);

			ResultSet rs = st.executeQuery();

			if (rs.next())
				ownerId = rs.getBigDecimal("OWNER_ID");

			rs.close();

			SysParameterHome sph = WaiterFactory
					.getWaiter(SysParameterHome.class);
			HashMap env = new HashMap();

			env.put("OWNER_ID", ownerId);

			HashMap cfgParams = sph
					.getKeysMapByEnv(
							new String[] {
									"DEPOSIT_XU_INSTANT_REGISTER",
									"INTRA_UNIT_DEPOSIT_SETTLE_ENABLED" }, env);

			// The unrounded restored total is validated in the pay position, so the pay-enabled,
			// range and balance rules applied are those for a pay of that size.
			checkDaLimits(
					st,
					daId,
					unitId,
					fsclUnitId,
					date,
					BigDecimal.ZERO,
					parValSum,
					BoolStr
							.getBoolean((String) cfgParams
									.get("INTRA_UNIT_DEPOSIT_SETTLE_ENABLED")));

			st
					.prepare("SELECT OWNER_ID, UNIT_HIER_ID, CUST_ID, CUST_OWNER_ID, EGC_BAL FROM DA WHERE DA_ID = :DA_ID"); // Double
																																	// check
			st.setBigDecimal("DA_ID", daId);

			rs = st.executeQuery();

			rs.next();

			BigDecimal ownerId2 = rs.getBigDecimal("OWNER_ID");
			String hierId = rs.getString("UNIT_HIER_ID");
			BigDecimal custId = rs.getBigDecimal("CUST_ID");
			BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");

			rs.close();

			// Lock the customer row and make sure the customer is active
			if (custId != null && custId.compareTo(Global.GLOBAL_ID) != 0) {
				st
						.prepare("UPDATE CUST SET CUST_STATUS = CUST_STATUS WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND CUST_STATUS = :CUST_STATUS");
				st.setBigDecimal("CUST_ID", custId);
				st.setBigDecimal("OWNER_ID", custOwnerId);
				st.setString("CUST_STATUS", "A");

				if (st.executeUpdate() == 0)
					throw new IllogicException(messages
							.getString("MSG_INVALID_CUST_STATUS"));
			}

			// Recover EGC records
			SysRefNumberHome srnh = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			java.util.Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			BigDecimal[] txIds;

			// IDs are fetched in one batch: with more than one card the fetch returns an array,
			// and with one card it returns a single BigDecimal that is wrapped, so txIds[i] lines
			// up with card i.
			if (egcRecords.recordCount() > 1)
				txIds = (BigDecimal[]) srnh.fetch("DA_TX_ID", unitId, egcRecords
						.recordCount());
			else {
				BigDecimal txId = (BigDecimal) srnh.fetch("DA_TX_ID", unitId,
						egcRecords.recordCount());

				txIds = new BigDecimal[] { txId };
			}

			Boolean offline = (Boolean) WaiterFactory
					.getEnv("OFFLINE_TRANSACTION");
			boolean offlineFlag = offline == null ? false : offline
					.booleanValue();
			String refNum = null;

			if (offlineFlag) {
				refNum = new StringBuilder(String.valueOf((String) WaiterFactory
						.getSession().getContext().getTopic("USER_CODE"))).append(
						srnh.fetch("DA_OF_TX_REF_NUM", unitId, 1))
						.toString();
			}

			// LAST_TX_DATE changes only when something is restored.
			if (egcRecords.recordCount() > 0) // At least one EGC record is
												// recovered
			{
				st
						.prepare("UPDATE DA SET LAST_TX_DATE = :LAST_TX_DATE WHERE DA_ID = :DA_ID");
				st.setDate("LAST_TX_DATE", new java.sql.Date(now.getTime()));
				st.setBigDecimal("DA_ID", daId);
				st.executeUpdate();
			}

			for (int i = 0; i < egcRecords.recordCount(); i++) {
				BigDecimal parVal = egcRecords.getRecord(i).getField("PAR_VAL")
						.getNumber().setScale(2, BigDecimal.ROUND_HALF_UP); // Round
																			// out
																			// par
																			// val
																			// to
																			// 2
																			// decimal
																			// places
				BigDecimal egcNum = egcRecords.getRecord(i).getField("EGC_SN")
						.getNumber();

				st
						.prepare("UPDATE EGC SET USABLE = :USABLE, CS_DOC_TYPE = NULL, CS_DOC_UNIT_ID = NULL, CS_DOC_NUM = NULL WHERE DA_ID = :DA_ID AND EGC_SN = :EGC_SN");
				st.setBigDecimal("DA_ID", daId);
				st.setBigDecimal("EGC_SN", egcNum);
				st.setString("USABLE", "T");
				st.executeUpdate();

				st
						.prepare("UPDATE DA SET EGC_BAL = EGC_BAL + :EGC_BAL WHERE DA_ID = :DA_ID");
				st.setBigDecimal("EGC_BAL", parVal); // Augment EGC balance
				st.setBigDecimal("DA_ID", daId);
				st.executeUpdate();

				// Get new balance
				st.prepare("SELECT EGC_BAL FROM DA WHERE DA_ID = :DA_ID");
				st.setBigDecimal("DA_ID", daId);

				ResultSet brs = st.executeQuery();

				brs.next();

				BigDecimal balance = brs.getBigDecimal("EGC_BAL");

				brs.close();

				// Book out/balance
				st
						.prepare("INSERT INTO DA_TX (UNIT_ID, DA_TX_ID, FSCL_DATE, FSCL_UNIT_ID, TX_TIME, DA_ID, EGC_SN, CUST_ID, CUST_OWNER_ID, CARD_NUM, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DEP_VAL, PAY_VAL, BALANCE) VALUES(:UNIT_ID, :DA_TX_ID, :FSCL_DATE, :FSCL_UNIT_ID, :TX_TIME, :DA_ID, :EGC_SN, :CUST_ID, :CUST_OWNER_ID, :CARD_NUM, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :DEP_VAL, :PAY_VAL, :BALANCE)");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setBigDecimal("DA_TX_ID", txIds[i]);
				st
						.setDate("FSCL_DATE", new java.sql.Date(date.getTime()));
				st.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
				st.setTimestamp("TX_TIME", new java.sql.Timestamp(now
						.getTime()));
				st.setBigDecimal("DA_ID", daId);
				st.setBigDecimal("CUST_ID", custId); // Transaction on behalf of
														// customer
				st.setBigDecimal("CUST_OWNER_ID", custOwnerId);
				st.setBigDecimal("EGC_SN", egcNum);
				st.setString("CARD_NUM", cardNum);
				st.setString("DOC_TYPE", docType);
				st.setBigDecimal("DOC_UNIT_ID", docUnitId);
				st.setString("DOC_NUM", docNum);
				st.setBigDecimal("PAY_VAL", parVal.negate()); // Negative
																// pay value
																// for the
																// recovered
																// amount
				st.setBigDecimal("DEP_VAL", BigDecimal.ZERO);
				st.setBigDecimal("BALANCE", balance);
				st.executeUpdate();

				// Registration counts the restored par value as a deposit, so in the pending
				// totals it offsets the pay amount added when the card was consumed.
				registerUnitHierarchy(st, hierId, ownerId2, unitId, fsclUnitId,
						date, txIds[i], parVal, BigDecimal.ZERO, BoolStr
								.getBoolean((String) cfgParams
										.get("INTRA_UNIT_DEPOSIT_SETTLE_ENABLED")),
						BoolStr.getBoolean((String) cfgParams
								.get("DEPOSIT_XU_INSTANT_REGISTER"))); // Hierarchy
																			// registration

				if (offlineFlag) {
					st
							.prepare("INSERT INTO DA_OF_TX (UNIT_ID, DA_TX_ID, REF_NUM, CANCELLED, CHECKED) VALUES (:UNIT_ID, :DA_TX_ID, :REF_NUM, :CANCELLED, :CHECKED)");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setBigDecimal("DA_TX_ID", txIds[i]);
					st.setString("REF_NUM", refNum);
					st.setString("CANCELLED", "F");
					st.setString("CHECKED", "F");
					st.executeUpdate();
				}
			}

			// Returns the restored records as loaded, with their unrounded PAR_VAL.
			if (egcs != null)
				egcs.value = egcRecords;

			if (offlineFlag)
				WaiterFactory.registerEnv("OFFLINE_REFERENCE_NUMBER", refNum);

			st.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean recoverEgc(BigDecimal unitId, BigDecimal daId,
			java.util.Date date, String cardNum, String docType,
			BigDecimal docUnitId, String docNum, BigDecimal psDocUnitId,
			String psDocNum, VariantHolder<RecordSet> egcs, VariantHolder<String> errMsg) {
		// Uses unitId as the fiscal unit.
		return recoverEgc(unitId, daId, null, date, cardNum, docType,
				docUnitId, docNum, psDocUnitId, psDocNum, egcs, errMsg);
	}

	public boolean recoverEgc(BigDecimal unitId, BigDecimal daId,
			java.util.Date date, String cardNum, String docType,
			BigDecimal docUnitId, String docNum, VariantHolder<RecordSet> egcs, VariantHolder<String> errMsg) {
		// Treats the current document as the consuming one: docUnitId and docNum also locate the
		// cards to restore.
		return recoverEgc(unitId, daId, date, cardNum, docType,
				docUnitId, docNum, docUnitId, docNum, egcs, errMsg);
	}

	/**
	 * Message texts come from the Res bundle in this class's package, loaded once per class; a
	 * missing key makes getString throw, which the public methods turn into a false result.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(new StringBuilder(DepositAccountBookerWaiter.class
					.getPackage().getName()).append(".Res").toString());
}
