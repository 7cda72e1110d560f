/*
 * Moves every customer whose status is not "D" from one owner unit to another inside the current
 * transaction. The customers can be narrowed by hierarchy id and by service unit. After a
 * permission check, it refuses when a customer is already classified under the destination, or
 * when an account holding a balance has no card in status "A". It then snapshots deposit balances,
 * gift-card balances and available points, and posts bills that negate them under the source
 * owner. Next, SQL rewrites the ownership columns of customers, classifications, cards and
 * accounts. Finally it posts the same amounts as positive bills under the destination owner, and
 * any exception rolls everything back.
 */
package com.jalratro.crosslink.document.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.BatchDepositBillHome;
import com.jalratro.crosslink.customer.point.homeintf.BatchPointAdjustmentBillHome;
import com.jalratro.crosslink.document.homeintf.CustomerOwnerChangeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Keeps no per-call state: everything `change` needs lives in its locals, and the only shared
 * field is the read-only message bundle.
 */
public class CustomerOwnerChangeWaiter implements CustomerOwnerChangeHome {
	/**
	 * Messages for the two pre-check failures come from the "Res" bundle in this class's package.
	 * The bundle is loaded once, when the class is initialised.
	 */
	private static ResourceBundle messageBundle = ResourceBundle
			.getBundle(CustomerOwnerChangeWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Returns true once all bills and SQL updates succeed and the audit is written. On any
	 * exception it puts the formatted message into `result`, marks the transaction for rollback
	 * and returns false. `criteriaVar.value` must be a non-null map, and FROM_UNIT_ID and
	 * TO_UNIT_ID are read as BigDecimal.
	 */
	public boolean change(VariantHolder<HashMap<String, Object>> criteriaVar, VariantHolder<String> result)
			throws RemoteException {
		try {
			HashMap<String, Object> criteria = criteriaVar.value;
			// Each cast throws ClassCastException if the map holds another type, and the catch at
			// the end turns that into a false return. An absent key yields null.
			BigDecimal fromOwnerId = (BigDecimal) criteria.get("FROM_UNIT_ID");
			BigDecimal toOwnerId = (BigDecimal) criteria.get("TO_UNIT_ID");
			String fromUnitHierId = (String) criteria.get("FROM_UNIT_HIER_ID");
			String toUnitHierId = (String) criteria.get("TO_UNIT_HIER_ID");
			BigDecimal fromSvUnitId = (BigDecimal) criteria.get("FROM_SV_UNIT_ID");
			BigDecimal toSvUnitId = (BigDecimal) criteria.get("TO_SV_UNIT_ID");
			String toCustNumPrefix = "";
			// Without the key, `toCustNumPrefix` stays the empty literal. The later owner-row
			// insert then builds PRSNL_NUM from the source number alone.
			if (criteria.get("TO_CUST_NUM_PREFIX") != null) {
				toCustNumPrefix = (String) criteria.get("TO_CUST_NUM_PREFIX");
			}
			// An empty hierarchy id becomes null, so every query below switches to `UNIT_HIER_ID
			// IS NULL` instead of binding an empty string. For example, a form that sends ""
			// selects customers with no hierarchy.
			if (fromUnitHierId != null && fromUnitHierId.length() == 0) {
				fromUnitHierId = null;
			}
			if (toUnitHierId != null && toUnitHierId.length() == 0) {
				toUnitHierId = null;
			}
			// A destination service unit of 0 or below counts as absent, so the later updates
			// write null into SV_UNIT_ID and OPEN_SHOP_ID. `fromSvUnitId` is not normalised this
			// way: only null drops its filter, and a zero still filters on SV_UNIT_ID = 0.
			if (toSvUnitId != null && toSvUnitId.compareTo(BigDecimal.ZERO) <= 0) {
				toSvUnitId = null;
			}

			SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Permission gate for the CUSTOMER_OWNER_CHANGE action. A refusal leaves its reason in
			// `result`, and that reason becomes the exception text.
			if (!paHome.validate(null, "CUSTOMER_OWNER_CHANGE", Global.UNKNOWN_ID, result)) {
				throw new Exception(result.value);
			}

			// A single NamedStatement is re-prepared for every query and update below. After each
			// prepare, every named parameter used by the new SQL is bound again before executing.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ResultSet rs = null;
			boolean bln = false;
			BigDecimal ownerId = null;

			// The caller's current OWNER_ID topic is saved here. Both finally blocks put it back
			// after the topic has been switched to the source or the destination owner.
			ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			BatchDepositBillHome depositBillHome = WaiterFactory
					.getWaiter(BatchDepositBillHome.class);

			// `getStructure` fills the two empty RecordSets with the head and line layout of a
			// deposit bill. Six such pairs are built up front, one per possible bill, so rows for
			// the source and destination bills never share a record set.
			VariantHolder fromDa4OcVar = new VariantHolder();
			fromDa4OcVar.value = new RecordSet[] { new RecordSet(), new RecordSet() };
			if (!depositBillHome.getStructure(fromDa4OcVar, result)) {
				throw new Exception(result.value);
			}
			// Index 0 is the bill head and index 1 holds the bill lines. The same order is used
			// when the sets are converted to DeltaRecordSets for `add`.
			RecordSet fromDa4OcHead = ((RecordSet[]) fromDa4OcVar.value)[0];
			RecordSet fromDa4OcLine = ((RecordSet[]) fromDa4OcVar.value)[1];

			VariantHolder fromEgc4Var = new VariantHolder();
			fromEgc4Var.value = new RecordSet[] { new RecordSet(), new RecordSet() };
			if (!depositBillHome.getStructure(fromEgc4Var, result)) {
				throw new Exception(result.value);
			}
			RecordSet fromEgc4Head = ((RecordSet[]) fromEgc4Var.value)[0];
			RecordSet fromEgc4Line = ((RecordSet[]) fromEgc4Var.value)[1];

			BatchPointAdjustmentBillHome pntAdjBillHome = WaiterFactory
					.getWaiter(BatchPointAdjustmentBillHome.class);
			// Point adjustment bills get their own layout from `pntAdjBillHome`. The head carries
			// only UNIT_HIER_ID, and the lines are keyed by customer rather than by card.
			VariantHolder fromPntVar = new VariantHolder();
			fromPntVar.value = new RecordSet[] { new RecordSet(), new RecordSet() };
			if (!pntAdjBillHome.getStructure(fromPntVar, result)) {
				throw new Exception(result.value);
			}
			RecordSet fromPntHead = ((RecordSet[]) fromPntVar.value)[0];
			RecordSet fromPntLine = ((RecordSet[]) fromPntVar.value)[1];

			VariantHolder toDa4OcVar = new VariantHolder();
			toDa4OcVar.value = new RecordSet[] { new RecordSet(), new RecordSet() };
			if (!depositBillHome.getStructure(toDa4OcVar, result)) {
				throw new Exception(result.value);
			}
			RecordSet toDa4OcHead = ((RecordSet[]) toDa4OcVar.value)[0];
			RecordSet toDa4OcLine = ((RecordSet[]) toDa4OcVar.value)[1];

			VariantHolder toEgc4Var = new VariantHolder();
			toEgc4Var.value = new RecordSet[] { new RecordSet(), new RecordSet() };
			if (!depositBillHome.getStructure(toEgc4Var, result)) {
				throw new Exception(result.value);
			}
			RecordSet toEgc4Head = ((RecordSet[]) toEgc4Var.value)[0];
			RecordSet toEgc4Line = ((RecordSet[]) toEgc4Var.value)[1];

			VariantHolder toPntVar = new VariantHolder();
			toPntVar.value = new RecordSet[] { new RecordSet(), new RecordSet() };
			if (!pntAdjBillHome.getStructure(toPntVar, result)) {
				throw new Exception(result.value);
			}
			RecordSet toPntHead = ((RecordSet[]) toPntVar.value)[0];
			RecordSet toPntLine = ((RecordSet[]) toPntVar.value)[1];

			// First pre-check: counts selected customers that already have a SYS_PRSNL_CLSF row of
			// any type under the destination owner. This also guarantees that the CU
			// classification insert further down creates no duplicate.
			stmt.prepare("SELECT COUNT(*) AS CNT FROM CUST A INNER JOIN SYS_PRSNL_CLSF B ON (A.CUST_ID = B.PRSNL_ID) " +
					"WHERE A.OWNER_ID = :FROM_UNIT_ID AND " + (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID") +
					" AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.CUST_STATUS <> :CUST_STATUS AND B.OWNER_ID = :TO_UNIT_ID");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			stmt.setBigDecimal("TO_UNIT_ID", toOwnerId);
			rs = stmt.executeQuery();
			// An empty result set counts the same as a count of zero, because `rs.next()`
			// short-circuits.
			bln = rs.next() && rs.getInt("CNT") > 0;
			rs.close();
			if (bln) {
				throw new Exception(messageBundle.getString("MSG_CUSTOMER_HAS_EXISTED_IN_DESTINATION_UNIT"));
			}

			// Second pre-check: finds accounts with a nonzero BALANCE or EGC_BAL but no card in
			// status "A". Such a balance could not be zeroed by the card-based deposit bills
			// below. This query does not filter on DA_STATUS.
			stmt.prepare("SELECT COUNT(*) AS CNT FROM DA A WHERE A.OWNER_ID = :FROM_UNIT_ID AND " +
					(fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID") +
					" AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND (A.BALANCE <> 0 OR A.EGC_BAL <> 0) AND " + "NOT EXISTS (" +
					"SELECT 1 FROM CARD B " +
					"WHERE B.DA_ID = A.DA_ID AND B.CARD_STATUS = :CARD_STATUS)");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CARD_STATUS", "A");
			rs = stmt.executeQuery();
			bln = rs.next() && rs.getInt("CNT") > 0;
			rs.close();
			if (bln) {
				throw new Exception(messageBundle.getString("MSG_DA_WITHOUT_CARD_FOUND"));
			}

			// Snapshot of the deposit balances to move. Grouping by account with MAX(CARD_NUM)
			// gives one row per account, even when several active cards point to it. For example,
			// an account with cards 1001 and 1002 and BALANCE 250 yields a single row (1002, 250).
			RecordSet cards4FromDa = new RecordSet();
			stmt.prepare("SELECT A.DA_ID, MAX(B.CARD_NUM) AS CARD_NUM, A.BALANCE FROM DA A INNER JOIN CARD B " +
					"ON (A.DA_ID = B.DA_ID) " +
					"WHERE A.OWNER_ID = :FROM_UNIT_ID AND " + (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID") +
					" AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.DA_STATUS <> :DA_STATUS AND A.BALANCE <> 0 AND B.CARD_STATUS = :CARD_STATUS "
					+ "GROUP BY A.DA_ID, A.BALANCE");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("DA_STATUS", "D");
			stmt.setString("CARD_STATUS", "A");
			rs = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, cards4FromDa);

			// Same snapshot for gift-card balances: one row per account with nonzero EGC_BAL and
			// at least one card in status "A".
			RecordSet cards4FromEgc = new RecordSet();
			stmt.prepare("SELECT A.DA_ID, MAX(B.CARD_NUM) AS CARD_NUM, A.EGC_BAL FROM DA A INNER JOIN CARD B " +
					"ON (A.DA_ID = B.DA_ID) " +
					"WHERE A.OWNER_ID = :FROM_UNIT_ID AND " + (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID") +
					" AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.DA_STATUS <> :DA_STATUS AND A.EGC_BAL <> 0 AND B.CARD_STATUS = :CARD_STATUS "
					+ "GROUP BY A.DA_ID, A.EGC_BAL");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("DA_STATUS", "D");
			stmt.setString("CARD_STATUS", "A");
			rs = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, cards4FromEgc);

			// Snapshot of customers with nonzero available points. The rows keep the source
			// OWNER_ID, which fills CUST_OWNER_ID on the negating point lines.
			RecordSet custs4Pnt = new RecordSet();
			stmt.prepare(
					"SELECT A.CUST_ID, A.OWNER_ID, A.PNT_AVL FROM CUST A " +
							"WHERE A.OWNER_ID = :FROM_UNIT_ID AND " +
							(fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
							+ " AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
							+ " AND A.CUST_STATUS <> :CUST_STATUS AND A.PNT_AVL <> 0");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			rs = stmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, custs4Pnt);

			// Clear balances, gift card balances and points under the source owner
			final boolean hasKey = paHome.hasPasskey();
			try {
				paHome.grantPasskey();

				// The bills below are posted with OWNER_ID set to the source owner, the owner that
				// still holds the accounts and customers at this point.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", fromOwnerId);

				// Skipped when no account has a balance, so no empty bill is created. Each line
				// negates the snapshot balance: BALANCE 250 becomes DEP_VAL -250, which brings the
				// account to zero, and the other value columns stay zero.
				if (cards4FromDa.recordCount() > 0) {
					Record rec = fromDa4OcHead.append();
					rec.getField("OPEN_CARD").setString("F");
					rec.getField("OPEN_DA").setString("F");
					rec.getField("UNIV_DTL").setString("F");
					rec.getField("UNIT_HIER_ID").setString(fromUnitHierId);
					rec.post();
					for (int i = 0; i < cards4FromDa.recordCount(); i++) {
						rec = fromDa4OcLine.append();
						rec.getField("CARD_NUM")
								.setString(cards4FromDa.getRecord(i).getField("CARD_NUM").getString());
						rec.getField("DA_ID").setNumber(cards4FromDa.getRecord(i).getField("DA_ID").getNumber());
						rec.getField("DEP_VAL").setNumber(
								cards4FromDa.getRecord(i).getField("BALANCE").getNumber().negate());
						rec.getField("PAY_VAL").setNumber(BigDecimal.ZERO);
						rec.getField("PNT_PS").setNumber(BigDecimal.ZERO);
						rec.getField("EGC_VAL").setNumber(BigDecimal.ZERO);
						rec.post();
					}

					VariantHolder ret = new VariantHolder();
					DeltaRecordSet[] billData = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(fromDa4OcHead, billData[0]);
					RecordSetHelper.saveToDeltaRecordSet(fromDa4OcLine, billData[1]);
					// The four calls run in order, and short-circuiting stops at the first one
					// that returns false, leaving its message in `result`. Whatever `add` stores
					// in `ret` is passed to `confirm`, `check` and `execute`.
					if (!depositBillHome.add(null, billData, ret, new VariantHolder(), result)
							|| !depositBillHome.confirm(ret.value, null, result)
							|| !depositBillHome.check(ret.value, null, result)
							|| !depositBillHome.execute(ret.value, null, result)) {
						throw new Exception(result.value);
					}

					// The head and line sets are emptied once the bill is executed.
					fromDa4OcHead.clear();
					fromDa4OcLine.clear();
				}

				// Gift-card counterpart of the deposit bill above. Only EGC_VAL carries the
				// negated EGC_BAL, for example 40 becomes -40, while DEP_VAL stays zero.
				if (cards4FromEgc.recordCount() > 0) {
					Record rec = fromEgc4Head.append();
					rec.getField("OPEN_CARD").setString("F");
					rec.getField("OPEN_DA").setString("F");
					rec.getField("UNIV_DTL").setString("F");
					rec.getField("UNIT_HIER_ID").setString(fromUnitHierId);
					rec.post();
					for (int i = 0; i < cards4FromEgc.recordCount(); i++) {
						rec = fromEgc4Line.append();
						rec.getField("CARD_NUM")
								.setString(cards4FromEgc.getRecord(i).getField("CARD_NUM").getString());
						rec.getField("DA_ID").setNumber(cards4FromEgc.getRecord(i).getField("DA_ID").getNumber());
						rec.getField("DEP_VAL").setNumber(BigDecimal.ZERO);
						rec.getField("PAY_VAL").setNumber(BigDecimal.ZERO);
						rec.getField("PNT_PS").setNumber(BigDecimal.ZERO);
						rec.getField("EGC_VAL").setNumber(
								cards4FromEgc.getRecord(i).getField("EGC_BAL").getNumber().negate());
						rec.post();
					}

					VariantHolder ret = new VariantHolder();
					DeltaRecordSet[] billData = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(fromEgc4Head, billData[0]);
					RecordSetHelper.saveToDeltaRecordSet(fromEgc4Line, billData[1]);
					if (!depositBillHome.add(null, billData, ret, new VariantHolder(), result)
							|| !depositBillHome.confirm(ret.value, null, result)
							|| !depositBillHome.check(ret.value, null, result)
							|| !depositBillHome.execute(ret.value, null, result)) {
						throw new Exception(result.value);
					}
					fromEgc4Head.clear();
					fromEgc4Line.clear();
				}

				// One point adjustment line per customer, with PNT_PS set to the negated available
				// points. For example, PNT_AVL 80 becomes PNT_PS -80, which leaves the customer at
				// zero before the move.
				if (custs4Pnt.recordCount() > 0) {
					Record rec = fromPntHead.append();
					rec.getField("UNIT_HIER_ID").setString(fromUnitHierId);
					rec.post();
					for (int i = 0; i < custs4Pnt.recordCount(); i++) {
						rec = fromPntLine.append();
						rec.getField("CUST_ID").setNumber(custs4Pnt.getRecord(i).getField("CUST_ID").getNumber());
						rec.getField("CUST_OWNER_ID")
								.setNumber(custs4Pnt.getRecord(i).getField("OWNER_ID").getNumber());
						rec.getField("PNT_PS")
								.setNumber(custs4Pnt.getRecord(i).getField("PNT_AVL").getNumber().negate());
						rec.getField("PNT_ENC").setNumber(BigDecimal.ZERO);
						rec.post();
					}

					VariantHolder ret = new VariantHolder();
					DeltaRecordSet[] billData = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(fromPntHead, billData[0]);
					RecordSetHelper.saveToDeltaRecordSet(fromPntLine, billData[1]);
					if (!pntAdjBillHome.add(null, billData, ret, new VariantHolder(), result)
							|| !pntAdjBillHome.confirm(ret.value, null, result)
							|| !pntAdjBillHome.check(ret.value, null, result)
							|| !pntAdjBillHome.execute(ret.value, null, result)) {
						throw new Exception(result.value);
					}

					fromPntHead.clear();
					fromPntLine.clear();
				}

			} finally {
				// Runs on both success and failure, so the session never stays pointed at the
				// source owner, even when a bill throws.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
				if (!hasKey) {
					paHome.revokePasskey();
				}
			}

			// Post-check that the point bills really zeroed every selected customer. Any customer
			// still holding points aborts the change through the catch, which rolls back the bills
			// just posted.
			stmt.prepare("SELECT COUNT(*) AS CNT FROM CUST A WHERE A.OWNER_ID = :FROM_UNIT_ID AND " +
					(fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.CUST_STATUS <> :CUST_STATUS AND A.PNT_AVL <> 0");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			rs = stmt.executeQuery();
			bln = rs.next() && rs.getInt("CNT") > 0;
			rs.close();
			if (bln) {
				throw new IllegalArgumentException();
			}

			// Same post-check for accounts: any account not in status "D" with a remaining BALANCE
			// or EGC_BAL aborts the change.
			stmt.prepare("SELECT COUNT(*) AS CNT FROM DA A WHERE A.OWNER_ID = :FROM_UNIT_ID AND " + (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.DA_STATUS <> :DA_STATUS AND (A.BALANCE <> 0 OR A.EGC_BAL <> 0)");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("DA_STATUS", "D");
			rs = stmt.executeQuery();
			bln = rs.next() && rs.getInt("CNT") > 0;
			rs.close();
			if (bln) {
				throw new IllegalArgumentException();
			}

			// Copies each selected customer's source SYS_PRSNL_OWNER row to the destination owner.
			// The row keeps its DELETED flag, and its PRSNL_NUM is combined with the prefix
			// through `$+$`. Single quotes in the prefix are doubled because the prefix is placed
			// in the SQL text as a literal, as is `toOwnerId`. NOT EXISTS skips customers that
			// already have a destination row, and those rows are handled by the update that
			// follows.
			stmt.prepare("INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) "
					+ "SELECT A.CUST_ID AS PRSNL_ID, " + toOwnerId + " AS OWNER_ID, " + "('" + toCustNumPrefix.replace("'", "''")
					+ "' $+$ B.PRSNL_NUM) AS PRSNL_NUM, " + "B.DELETED " + "FROM (CUST A INNER JOIN SYS_PRSNL_OWNER B "
					+ "ON (A.CUST_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) " + "WHERE A.OWNER_ID = :FROM_UNIT_ID AND "
					+ (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.CUST_STATUS <> :CUST_STATUS AND NOT EXISTS ("
					+ "SELECT 1 FROM SYS_PRSNL_OWNER C "
					+ "WHERE C.OWNER_ID = :TO_UNIT_ID AND A.CUST_ID = C.PRSNL_ID)");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			stmt.setBigDecimal("TO_UNIT_ID", toOwnerId);
			stmt.executeUpdate();

			// A destination row that already exists but is flagged deleted takes the DELETED value
			// of the customer's source owner row again.
			stmt.prepare("UPDATE SYS_PRSNL_OWNER SET DELETED = (SELECT B.DELETED FROM SYS_PRSNL_OWNER B "
					+ "WHERE B.PRSNL_ID = SYS_PRSNL_OWNER.PRSNL_ID AND B.OWNER_ID = :FROM_UNIT_ID) "
					+ "WHERE OWNER_ID = :TO_UNIT_ID AND DELETED = :DELETED AND EXISTS (SELECT 1 FROM CUST A "
					+ "INNER JOIN SYS_PRSNL_OWNER C ON (A.CUST_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID) "
					+ "WHERE A.CUST_ID = SYS_PRSNL_OWNER.PRSNL_ID AND A.OWNER_ID = :FROM_UNIT_ID AND "
					+ (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.CUST_STATUS <> :CUST_STATUS)");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			stmt.setString("DELETED", "T");
			stmt.setBigDecimal("TO_UNIT_ID", toOwnerId);
			// Only destination rows whose DELETED flag is "T" are rewritten. Rows that are already
			// active keep their own value.
			stmt.executeUpdate();

			// Gives every selected customer a CU classification under the destination owner. It
			// must run before the CUST update, while these customers can still be found through
			// the source OWNER_ID.
			stmt.prepare("INSERT INTO SYS_PRSNL_CLSF (PRSNL_ID, OWNER_ID, PRSNL_TYPE) "
					+ "SELECT A.CUST_ID AS PRSNL_ID, " + toOwnerId + " AS OWNER_ID, " + "'" + "CU"
					+ "' AS PRSNL_TYPE " + "FROM CUST A " + "WHERE A.OWNER_ID = :FROM_UNIT_ID AND "
					+ (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.CUST_STATUS <> :CUST_STATUS");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			stmt.executeUpdate();

			// Removes the CU classification of the moved customers under the source owner. The
			// EXISTS clause ties each deleted row to a selected customer still owned by the
			// source.
			stmt.prepare("DELETE FROM SYS_PRSNL_CLSF " + "WHERE OWNER_ID = :FROM_UNIT_ID AND "
					+ "PRSNL_TYPE = :PRSNL_TYPE AND " + "EXISTS (SELECT 1 FROM CUST A "
					+ "WHERE A.OWNER_ID = SYS_PRSNL_CLSF.OWNER_ID AND "
					+ (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID") + " AND "
					+ (fromSvUnitId == null ? "1 = 1" : "A.SV_UNIT_ID = :FROM_SV_UNIT_ID") + " AND "
					+ "A.CUST_ID = SYS_PRSNL_CLSF.PRSNL_ID AND A.CUST_STATUS <> :CUST_STATUS)");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("PRSNL_TYPE", "CU");
			stmt.setString("CUST_STATUS", "D");
			stmt.executeUpdate();

			// Marks DELETED = "T" on every source-owner SYS_PRSNL_OWNER row that no longer has a
			// classification under that owner. This touches any such person under the source
			// owner, not only the customers moved here.
			stmt.prepare("UPDATE SYS_PRSNL_OWNER SET DELETED = :DELETED "
					+ "WHERE OWNER_ID = :FROM_UNIT_ID AND "
					+ "NOT EXISTS (SELECT 1 FROM SYS_PRSNL_CLSF A WHERE "
					+ "A.OWNER_ID = SYS_PRSNL_OWNER.OWNER_ID AND A.PRSNL_ID = SYS_PRSNL_OWNER.PRSNL_ID)");
			stmt.setString("DELETED", "T");
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			stmt.executeUpdate();

			// Moves cards of source-owner accounts whose CUST_ID equals Global.GLOBAL_ID, setting
			// owner and holding unit to the destination and the opening shop to `toSvUnitId`.
			stmt.prepare("UPDATE CARD " + "SET OWNER_ID = :NEW_OWNER_ID, " + "HOLD_UNIT_ID = :NEW_HOLD_UNIT_ID, "
					+ "OPEN_SHOP_ID = :NEW_OPEN_SHOP_ID " + "WHERE EXISTS (SELECT 1 FROM DA A WHERE "
					+ "A.OWNER_ID = :FROM_UNIT_ID AND " + (fromUnitHierId == null ? "UNIT_HIER_ID IS NULL " : "UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.CUST_ID = :CUST_ID AND A.DA_STATUS <> :DA_STATUS "
					+ "AND A.DA_ID = CARD.DA_ID)");
			stmt.setBigDecimal("NEW_OWNER_ID", toOwnerId);
			stmt.setBigDecimal("NEW_HOLD_UNIT_ID", toOwnerId);
			stmt.setBigDecimal("NEW_OPEN_SHOP_ID", toSvUnitId);
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setBigDecimal("CUST_ID", Global.GLOBAL_ID);
			stmt.setString("DA_STATUS", "D");
			stmt.executeUpdate();

			// Moves cards belonging to the selected customers. The match requires CARD.OWNER_ID to
			// equal the customer's source owner, so it has to run before the CUST row changes
			// owner.
			stmt.prepare("UPDATE CARD " + "SET OWNER_ID = :NEW_OWNER_ID, " + "HOLD_UNIT_ID = :NEW_HOLD_UNIT_ID, "
					+ "OPEN_SHOP_ID = :NEW_OPEN_SHOP_ID " + "WHERE EXISTS (SELECT 1 FROM CUST A WHERE "
					+ "A.OWNER_ID = :FROM_UNIT_ID AND " + (fromUnitHierId == null ? "UNIT_HIER_ID IS NULL " : "UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND A.CUST_STATUS <> :CUST_STATUS " + "AND A.CUST_ID = CARD.CUST_ID "
					+ "AND A.OWNER_ID = CARD.OWNER_ID)");
			stmt.setBigDecimal("NEW_OWNER_ID", toOwnerId);
			stmt.setBigDecimal("NEW_HOLD_UNIT_ID", toOwnerId);
			stmt.setBigDecimal("NEW_OPEN_SHOP_ID", toSvUnitId);
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			stmt.executeUpdate();

			// Moves unassigned stock cards, those with no customer and no account, held by the
			// source unit. The hierarchy filter is not applied here, only the optional
			// opening-shop filter.
			stmt.prepare("UPDATE CARD " + "SET OWNER_ID = :NEW_OWNER_ID, " + "HOLD_UNIT_ID = :NEW_HOLD_UNIT_ID, "
					+ "OPEN_SHOP_ID = :NEW_OPEN_SHOP_ID " + "WHERE HOLD_UNIT_ID = :FROM_UNIT_ID AND "
					+ (fromSvUnitId == null ? "1 = 1" : "OPEN_SHOP_ID = :FROM_SV_UNIT_ID") + " AND CUST_ID IS NULL "
					+ "AND DA_ID IS NULL");
			stmt.setBigDecimal("NEW_OWNER_ID", toOwnerId);
			stmt.setBigDecimal("NEW_HOLD_UNIT_ID", toOwnerId);
			stmt.setBigDecimal("NEW_OPEN_SHOP_ID", toSvUnitId);
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.executeUpdate();

			// Moves the accounts themselves. Because these rows are selected by their own
			// OWNER_ID, they must change before the balances are re-posted under the destination.
			stmt.prepare("UPDATE DA " + "SET OWNER_ID = :NEW_OWNER_ID, " + "CUST_OWNER_ID = :NEW_CUST_OWNER_ID, "
					+ "UNIT_HIER_ID = :NEW_UNIT_HIER_ID, " + "SV_UNIT_ID = :NEW_SV_UNIT_ID "
					+ "WHERE OWNER_ID = :FROM_UNIT_ID AND " + (fromUnitHierId == null ? "UNIT_HIER_ID IS NULL " : "UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "SV_UNIT_ID = :FROM_SV_UNIT_ID")
					+ " AND DA_STATUS <> :DA_STATUS");
			stmt.setBigDecimal("NEW_OWNER_ID", toOwnerId);
			stmt.setBigDecimal("NEW_CUST_OWNER_ID", toOwnerId);
			stmt.setString("NEW_UNIT_HIER_ID", toUnitHierId);
			stmt.setBigDecimal("NEW_SV_UNIT_ID", toSvUnitId);
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("DA_STATUS", "D");
			stmt.executeUpdate();

			// Points the control unit of each selected person record at the destination owner. It
			// must run before the CUST update, since the subquery finds customers through the
			// source owner.
			stmt.prepare("UPDATE SYS_PRSNL SET CTRL_UNIT_ID = :TO_UNIT_ID " + "WHERE EXISTS (SELECT 1 FROM CUST A "
					+ "WHERE A.CUST_ID = SYS_PRSNL.PRSNL_ID AND A.OWNER_ID = :FROM_UNIT_ID AND " + (fromUnitHierId == null ? "A.UNIT_HIER_ID IS NULL" : "A.UNIT_HIER_ID = :FROM_UNIT_HIER_ID")
					+ " AND " + (fromSvUnitId == null ? "1 = 1" : "SV_UNIT_ID = :FROM_SV_UNIT_ID") + " AND A.CUST_STATUS <> :CUST_STATUS)");
			stmt.setBigDecimal("TO_UNIT_ID", toOwnerId);
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			stmt.executeUpdate();

			// Runs last among the ownership updates, because every earlier statement locates the
			// customers through OWNER_ID equal to the source. After this update those statements
			// would match nothing. REG_UNIT_ID is also set to the destination owner.
			stmt.prepare("UPDATE CUST " + "SET OWNER_ID = :TO_UNIT_ID, " + "UNIT_HIER_ID = :TO_UNIT_HIER_ID, "
					+ "REG_UNIT_ID = :TO_REG_UNIT_ID, " + "SV_UNIT_ID = :TO_SV_UNIT_ID " + "WHERE OWNER_ID = :FROM_UNIT_ID AND "
					+ (fromUnitHierId == null ? "UNIT_HIER_ID IS NULL" : "UNIT_HIER_ID = :FROM_UNIT_HIER_ID") + " AND "
					+ (fromSvUnitId == null ? "1 = 1" : "SV_UNIT_ID = :FROM_SV_UNIT_ID") + " AND CUST_STATUS <> :CUST_STATUS");
			stmt.setBigDecimal("TO_UNIT_ID", toOwnerId);
			stmt.setString("TO_UNIT_HIER_ID", toUnitHierId);
			stmt.setBigDecimal("TO_REG_UNIT_ID", toOwnerId);
			stmt.setBigDecimal("TO_SV_UNIT_ID", toSvUnitId);
			stmt.setBigDecimal("FROM_UNIT_ID", fromOwnerId);
			if (fromUnitHierId != null) {
				stmt.setString("FROM_UNIT_HIER_ID", fromUnitHierId);
			}
			if (fromSvUnitId != null) {
				stmt.setBigDecimal("FROM_SV_UNIT_ID", fromSvUnitId);
			}
			stmt.setString("CUST_STATUS", "D");
			stmt.executeUpdate();

			// Restore the cleared balances, gift card balances and points under the destination owner
			try {
				paHome.grantPasskey();

				// The restoring bills are posted under the destination owner, which now holds the
				// customers and accounts.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", toOwnerId);

				// Mirrors the negating deposit bill with the same snapshot and account ids. A
				// balance of 250 that was posted as -250 is now posted as +250, while the head
				// takes the destination hierarchy id.
				if (cards4FromDa.recordCount() > 0) {
					Record rec = toDa4OcHead.append();
					rec.getField("OPEN_CARD").setString("F");
					rec.getField("OPEN_DA").setString("F");
					rec.getField("UNIV_DTL").setString("F");
					rec.getField("UNIT_HIER_ID").setString(toUnitHierId);
					rec.post();
					for (int i = 0; i < cards4FromDa.recordCount(); i++) {
						rec = toDa4OcLine.append();
						rec.getField("CARD_NUM")
								.setString(cards4FromDa.getRecord(i).getField("CARD_NUM").getString());
						rec.getField("DA_ID").setNumber(cards4FromDa.getRecord(i).getField("DA_ID").getNumber());
						rec.getField("DEP_VAL")
								.setNumber(cards4FromDa.getRecord(i).getField("BALANCE").getNumber());
						rec.getField("PAY_VAL").setNumber(BigDecimal.ZERO);
						rec.getField("PNT_PS").setNumber(BigDecimal.ZERO);
						rec.getField("EGC_VAL").setNumber(BigDecimal.ZERO);
						rec.post();
					}

					VariantHolder ret = new VariantHolder();
					DeltaRecordSet[] billData = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(toDa4OcHead, billData[0]);
					RecordSetHelper.saveToDeltaRecordSet(toDa4OcLine, billData[1]);
					if (!depositBillHome.add(null, billData, ret, new VariantHolder(), result)
							|| !depositBillHome.confirm(ret.value, null, result)
							|| !depositBillHome.check(ret.value, null, result)
							|| !depositBillHome.execute(ret.value, null, result)) {
						throw new Exception(result.value);
					}

					toDa4OcHead.clear();
					toDa4OcLine.clear();
				}

				// Gift-card counterpart: EGC_VAL is set back to the snapshot EGC_BAL, which leaves
				// each account with the gift balance it had before the move.
				if (cards4FromEgc.recordCount() > 0) {
					Record rec = toEgc4Head.append();
					rec.getField("OPEN_CARD").setString("F");
					rec.getField("OPEN_DA").setString("F");
					rec.getField("UNIV_DTL").setString("F");
					rec.getField("UNIT_HIER_ID").setString(toUnitHierId);
					rec.post();
					for (int i = 0; i < cards4FromEgc.recordCount(); i++) {
						rec = toEgc4Line.append();
						rec.getField("CARD_NUM")
								.setString(cards4FromEgc.getRecord(i).getField("CARD_NUM").getString());
						rec.getField("DA_ID").setNumber(cards4FromEgc.getRecord(i).getField("DA_ID").getNumber());
						rec.getField("DEP_VAL").setNumber(BigDecimal.ZERO);
						rec.getField("PAY_VAL").setNumber(BigDecimal.ZERO);
						rec.getField("PNT_PS").setNumber(BigDecimal.ZERO);
						rec.getField("EGC_VAL").setNumber(
								cards4FromEgc.getRecord(i).getField("EGC_BAL").getNumber());
						rec.post();
					}

					VariantHolder ret = new VariantHolder();
					DeltaRecordSet[] billData = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(toEgc4Head, billData[0]);
					RecordSetHelper.saveToDeltaRecordSet(toEgc4Line, billData[1]);
					if (!depositBillHome.add(null, billData, ret, new VariantHolder(), result)
							|| !depositBillHome.confirm(ret.value, null, result)
							|| !depositBillHome.check(ret.value, null, result)
							|| !depositBillHome.execute(ret.value, null, result)) {
						throw new Exception(result.value);
					}
					toEgc4Head.clear();
					toEgc4Line.clear();
				}

				// Points are re-added with a positive PNT_PS. CUST_OWNER_ID is set to `toOwnerId`
				// rather than the snapshot owner, because the CUST rows were already moved.
				if (custs4Pnt.recordCount() > 0) {
					Record rec = toPntHead.append();
					rec.getField("UNIT_HIER_ID").setString(toUnitHierId);
					rec.post();
					for (int i = 0; i < custs4Pnt.recordCount(); i++) {
						rec = toPntLine.append();
						rec.getField("CUST_ID").setNumber(custs4Pnt.getRecord(i).getField("CUST_ID").getNumber());
						rec.getField("CUST_OWNER_ID").setNumber(toOwnerId);
						rec.getField("PNT_PS")
								.setNumber(custs4Pnt.getRecord(i).getField("PNT_AVL").getNumber());
						rec.getField("PNT_ENC").setNumber(BigDecimal.ZERO);
						rec.post();
					}

					VariantHolder ret = new VariantHolder();
					DeltaRecordSet[] billData = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
					RecordSetHelper.saveToDeltaRecordSet(toPntHead, billData[0]);
					RecordSetHelper.saveToDeltaRecordSet(toPntLine, billData[1]);
					if (!pntAdjBillHome.add(null, billData, ret, new VariantHolder(), result)
							|| !pntAdjBillHome.confirm(ret.value, null, result)
							|| !pntAdjBillHome.check(ret.value, null, result)
							|| !pntAdjBillHome.execute(ret.value, null, result)) {
						throw new Exception(result.value);
					}

					toPntHead.clear();
					toPntLine.clear();
				}

				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);

			} finally {
				// Restores the caller's OWNER_ID topic and drops a passkey this method granted,
				// whether the destination bills succeeded or threw.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
				if (!hasKey) {
					paHome.revokePasskey();
				}
			}

			stmt.close();

			// The audit record carries the session's OWNER_CODE topic and the source owner id. It
			// is written only after every step above succeeded.
			Object[] auditParams = new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), fromOwnerId};
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CUSTOMER_OWNER_CHANGE", auditParams);
			
			return true;

		} catch (Exception e) {
			// A failure at any step, including a bill or post-check failure, ends here.
			// `TxUnit.setRollback` marks the whole transaction for rollback, so the SQL updates
			// and every posted bill are undone together.
			ExceptionFormat.format(e, result);
			TxUnit.setRollback();
			return false;
		}
	}
}
