/*
 * Implements CardMaintainBillHome for card maintenance bills stored in table CTB, each keyed by an
 * Object[] of UNIT_ID (BigDecimal) and CTB_NUM (String). Reads run BASE_SQL with an appended
 * condition, so every result carries the joined unit, shop and personnel display columns. Writes
 * use ResolveHelper or named UPDATE statements on the TxUnit connection. The key's owner is
 * checked against the session OWNER_ID and the required permission is checked through
 * SysUserPaHome before any row is changed. Bills move from PG to CN by confirm, from CN back to PG
 * by redo and from CN to EX by execute, and abolish sets CANCELLED to T; add and modify can chain
 * into confirm and execute, and failing writes mark the TxUnit for rollback and return false.
 */
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.homeintf.CardMaintainBillHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no per-call state: every method opens its statements on TxUnit.getConnection() and reads
 * the user and owner from the session context, so one instance can serve any caller.
 */
public class CardMaintainBillWaiter implements CardMaintainBillHome {
	/**
	 * Ends without a WHERE clause so each caller appends its own; the inner join to SYS_UNIT drops
	 * bills whose unit row is missing, while the outer joins leave shop and personnel columns null
	 * when no match exists; the column aliases are the field names that list maps back in
	 * fieldMap.
	 */
	private static final String BASE_SQL = "SELECT A.UNIT_ID, "
			+ "B.UNIT_CODE, B.UNIT_NAME, A.CTB_NUM, A.DOC_DATE, A.CARD_NUM, "
			+ "A.NEW_CARD_NUM, A.CMT_TYPE,A.SHOP_ID, "
			+ "C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, A.OPR_ID, "
			+ "G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, "
			+ "A.EXTR_ID, K.PRSNL_NUM AS EXTR_NUM, L.FULL_NAME AS EXTR_NAME, "
			+ "A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS,  A.CANCELLED, A.REMARKS "
			+ "FROM ((((((((((CTB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN CARD E ON (A.CARD_NUM = E.CARD_NUM)) "
			+ "LEFT OUTER JOIN CUST F ON (E.CUST_ID = F.CUST_ID AND E.OWNER_ID = F.OWNER_ID)) "
			+ "LEFT OUTER JOIN SHOP I ON (A.SHOP_ID = I.SHOP_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (I.SHOP_ID = C.UNIT_ID AND I.OWNER_ID = C.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.EXTR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.EXTR_ID = L.PRSNL_ID)) ";

	public CardMaintainBillWaiter() {
	}

	/**
	 * Fills structure.value, creating a TransientRecordSet when it is null, with the column layout
	 * of BASE_SQL and no rows, so a client can build an empty bill before calling add.
	 */
	public boolean getStructure(VariantHolder<Object> structure,
			VariantHolder<String> error) throws RemoteException {
		try {
			if (structure.value == null) {
				structure.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet) structure.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (rs != null) {
				// The condition 1 = 2 never holds, so the query returns zero rows and
				// loadFromResultSet takes only the column metadata.
				stmt.prepare(BASE_SQL + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Looks up one bill by key; when result is null only existence is tested, otherwise the row is
	 * loaded into result.value, creating a TransientRecordSet if needed.
	 */
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal param_UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String param_CTB_NUM = (String) ((Object[]) key)[1];

			// A key belonging to another owner is rejected before any query runs, so one unit
			// cannot read another unit's bills through this method.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
					param_UNIT_ID)) {
				throw new IllegalArgumentException();
			}

			if (result != null) {
				if (result.value == null) {
					result.value = new TransientRecordSet();
				}
			}

			RecordSet rs = result != null ? (RecordSet) result.value : null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(BASE_SQL
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CTB_NUM = :CTB_NUM");

			stmt.setBigDecimal("UNIT_ID", param_UNIT_ID);
			stmt.setString("CTB_NUM", param_CTB_NUM);

			ResultSet orst = stmt.executeQuery();
			boolean nj = false;

			if (rs != null) {
				RecordSetHelper.loadFromResultSet(orst, rs);

				// Found means at least one row was loaded; with the full key in the WHERE clause
				// this should be zero or one.
				nj = rs.recordCount() > 0;
			} else {
				nj = orst.next();
			}

			// On a miss the method returns false with a localized message naming the CTB caption
			// and the number; no exception is raised for this case.
			if (nj == false) {
				error.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("CTB"), param_CTB_NUM);
			}

			return nj;
		} catch (Exception e) {
			// Unlike the other methods, get does not return false on an exception but throws
			// RemoteException, which callers such as confirm and execute see when they reload a
			// bill.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * result.value must already hold a RecordSet, since no default is created here; the caller's
	 * filter is merged with an owner condition and an optional start-date condition.
	 */
	public boolean list(Object filter, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) result.value;
			// Maps client field names to qualified SQL columns so composeSql can turn a filter on,
			// for example, SHOP_NAME into a condition on D.UNIT_NAME.
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("CTB_NUM", "A.CTB_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("CARD_NUM", "A.CARD_NUM");
			fieldMap.put("NEW_CARD_NUM", "A.NEW_CARD_NUM");
			fieldMap.put("CMT_TYPE", "A.CMT_TYPE");
			fieldMap.put("SHOP_ID", "A.SHOP_ID");
			fieldMap.put("SHOP_NUM", "C.UNIT_NUM");
			fieldMap.put("SHOP_NAME", "D.UNIT_NAME");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_NUM", "G.PRSNL_NUM");
			fieldMap.put("OPR_NAME", "H.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("EXTR_ID", "A.EXTR_ID");
			fieldMap.put("EXTR_NUM", "K.PRSNL_NUM");
			fieldMap.put("EXTR_NAME", "L.FULL_NAME");
			fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
			fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldMap.put("PROGRESS", "A.PROGRESS");
			fieldMap.put("CANCELLED", "A.CANCELLED");
			fieldMap.put("REMARKS", "A.REMARKS");

			// The base condition limits rows to the session owner; the :UNIT_ID value is bound
			// after composeSql has built the statement text.
			StringBuffer vf = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			BigDecimal v_owner_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome ph = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Listing needs the CARD_MAINTAIN_BILL_VIEW permission; on refusal the exception
			// carries whatever message validate left in error.value.
			if (!ph.validate(null, "CARD_MAINTAIN_BILL_VIEW", Global.UNKNOWN_ID,
					error)) {
				throw new Exception(error.value);
			}

			VariantHolder lds = new VariantHolder();

			if (!ph.getStartingDate(null, lds, error)) {
				throw new Exception(error.value);
			}

			// A null starting date adds no date limit; otherwise bills dated before it are
			// excluded.
			if (lds.value != null) {
				if (vf.length() > 0) {
					vf.append(" AND ");
				}

				// The date is written as eight digits, year then month then day, inside the
				// $STRTODATE$ marker rather than bound as a parameter.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				vf.append("(A.DOC_DATE >= $STRTODATE$('").append(
						sdf.format((Date) lds.value)).append("'))");
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, BASE_SQL, vf.toString(), "", "",
					"CTB_NUM", filter, fieldMap);
			stmt.setBigDecimal("UNIT_ID", v_owner_id);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	// Data modification methods
	public boolean add(Object usage, Object delta,
			VariantHolder<Object> newKey, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// The delta must hold exactly one record in state 1; anything else raises
			// IllegalArgumentException and the method returns false with the transaction marked
			// for rollback.
			DeltaRecordSet drs = (DeltaRecordSet) delta;

			if ((drs.recordCount() != 1)
					|| (drs.getState(0) != 1)) {
				throw new IllegalArgumentException();
			}

			BigDecimal v_owner_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome ph8 = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Adding needs the CARD_MAINTAIN_BILL_ADD permission before a bill number is taken.
			if (!ph8.validate(null, "CARD_MAINTAIN_BILL_ADD", Global.UNKNOWN_ID,
					error)) {
				throw new Exception(error.value);
			}

			// Use the given bill number, or fetch the next one
			String v_ctb_num = (String) ((usage == null)
					|| (((Object[]) usage)[1] == null) ? WaiterFactory
					.getWaiter(SysRefNumberHome.class).fetch("CTB_NUM",
					v_owner_id, 1)
					: ((String) ((Object[]) usage)[1]));
			// The new key pairs the session owner with the number from usage[1] or, when usage or
			// that slot is null, one number fetched from SysRefNumberHome under CTB_NUM for this
			// owner; it is set before saving because confirm and execute below use it.
			newKey.value = new Object[] { v_owner_id, v_ctb_num };

			SysInformationHome sih = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// One timestamp serves both the DOC_DATE default and OP_TIME, so on a new bill without
			// a date both show the same moment.
			java.util.Date currentTime = sih.now();

			// A client-supplied DOC_DATE is kept; only a null one is defaulted.
			if (drs.getNewRecord(0).getField("DOC_DATE").isNull()){
				drs.getNewRecord(0).getField("DOC_DATE").setDate(
						currentTime);
			}

			// Operator ID, number and name always come from the session user and overwrite
			// anything the client sent.
			drs.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			drs.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			drs.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			drs.getNewRecord(0).getField("OP_TIME").setTimestamp(currentTime);
			// EFFECTIVE starts at F; only execute sets it to T.
			drs.getNewRecord(0).getField("EFFECTIVE").setString("F");

			// For auto-confirmation or auto-execution
			String progress = drs.getNewRecord(0).getField("PROGRESS")
					.getString();
			// The requested PROGRESS was read before this line; the row is always inserted at PG
			// and CN or EX are reached only through confirm and execute, so their permission and
			// state checks still run.
			drs.getNewRecord(0).getField("PROGRESS").setString("PG");
			drs.getNewRecord(0).getField("CANCELLED").setString("F");

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "CTB";
			helper.option = 1;

			HashMap dkv = new HashMap();
			dkv.put("UNIT_ID", v_owner_id);
			dkv.put("CTB_NUM", v_ctb_num);
			// The key values are supplied to the helper so the saved row uses the owner and number
			// chosen above.
			helper.foreignKeyValues = dkv;
			// EXTR_ID and EXEC_TIME are left out of the insert; execute is the only method shown
			// that writes them.
			helper.omitFields = new String[] { "EXTR_ID", "EXEC_TIME" };
			helper.save(drs);

			// If need to auto-confirm or auto-execute
			VariantHolder recv = new VariantHolder();
			recv.value = new RecordSet();

			CardMaintainBillHome home = (WaiterFactory
					.getWaiter(CardMaintainBillHome.class));

			// CN runs confirm alone, EX runs confirm then execute, and null or any other value
			// leaves the bill at PG; in each chained case the reloaded row in recv is copied over
			// the delta's new record so the returned data shows the new state.
			if ((progress != null)
					&& progress.equals("CN")) {
				// Confirm
				if (!home.confirm(newKey.value, recv, error)) {
					throw new Exception(error.value);
				}

				// Get confirmed record
				((RecordSet) recv.value).getRecord(0).copyTo(
						drs.getNewRecord(0), null);
			} else if ((progress != null)
					&& progress.equals("EX")) {
				// Confirm first
				if (!home.confirm(newKey.value, recv, error)) {
					throw new Exception(error.value);
				}

				// Execute
				if (!home.execute(newKey.value, recv, error)) {
					throw new Exception(error.value);
				}

				// Get executed record
				((RecordSet) recv.value).getRecord(0).copyTo(
						drs.getNewRecord(0), null);
			}

			// The result is a new DeltaRecordSet filled from drs, including any values copied back
			// from a chained transition.
			DeltaRecordSet persistent = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, persistent);
			result.value = persistent;

			return true;
		} catch (Exception e) {
			// Any failure, including a failed chained confirm or execute, formats the message into
			// error and marks the TxUnit for rollback.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean modify(Object newKey, Object delta,
			VariantHolder<Object> oldKey, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// The delta must hold exactly one record in state 2, otherwise the method fails with
			// IllegalArgumentException.
			DeltaRecordSet drs = (DeltaRecordSet) delta;

			if ((drs.recordCount() != 1)
					|| (drs.getState(0) != 2)) {
				throw new IllegalArgumentException();
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			// A null oldKey.value means the key is unchanged and newKey is used as the old key;
			// otherwise a different key is applied with changeKey after owner and permission
			// checks.
			if (oldKey.value == null) {
				oldKey.value = newKey;
			} else {
				BigDecimal v_owner_id = (BigDecimal) ((Object[]) oldKey.value)[0];
				String v_ctb_num = (String) ((Object[]) oldKey.value)[1];

				// BigDecimal.compareTo is used so owners such as 1 and 1.0 count as equal, while
				// the number is compared with String.equals.
				if (((((BigDecimal) ((Object[]) newKey)[0]).compareTo(v_owner_id) != 0)
						|| !((String) ((Object[]) newKey)[1])
								.equals(v_ctb_num))) {
					Object v_session_owner = WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID");

					// Both the old and the new owner must equal the session owner, so a key change
					// cannot move a bill to another unit.
					if (!v_session_owner.equals(v_owner_id)
							|| !v_session_owner.equals(((Object[]) newKey)[0])) {
						throw new IllegalArgumentException();
					}

					SysUserPaHome ph20 = WaiterFactory
							.getWaiter(SysUserPaHome.class);

					if (!ph20.validate(null, "CARD_MAINTAIN_BILL_MODIFY",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}

					helper.table = "CTB";
					helper.changeKey(newKey, oldKey.value);
				}
			}

			// The owner and number used for the lock, the save and any chained transition are read
			// from oldKey.value.
			BigDecimal v_owner_id = (BigDecimal) ((Object[]) oldKey.value)[0];
			String v_ctb_num = (String) ((Object[]) oldKey.value)[1];

			// This owner check runs in every case, including when no key change was requested.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
					v_owner_id)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome ph21 = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!ph21.validate(null, "CARD_MAINTAIN_BILL_MODIFY",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			// Lock the bill and make sure it is still pending and not cancelled
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("UPDATE CTB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND CTB_NUM = :CTB_NUM "
							+ "AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");

			stmt.setBigDecimal("UNIT_ID", v_owner_id);
			stmt.setString("CTB_NUM", v_ctb_num);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("CANCELLED", "F");

			// Requiring exactly one updated row means a bill at CN or EX, a cancelled bill or a
			// missing key all fail here with MSG_DOC_CAN_NOT_BE_MODIFIED before any field is
			// written.
			if (stmt.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("CTB"), v_ctb_num));
			}

			SysInformationHome sih11 = WaiterFactory
					.getWaiter(SysInformationHome.class);
			java.util.Date currentTime = sih11.now();

			if (drs.getNewRecord(0).getField("DOC_DATE").isNull()){
								drs.getNewRecord(0).getField("DOC_DATE").setDate(
						currentTime);
			}

			// As in add, the operator fields and OP_TIME are restamped with the current user and
			// time on every modification.
			drs.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			drs.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			drs.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			drs.getNewRecord(0).getField("OP_TIME").setTimestamp(currentTime);

			helper.table = "CTB";
			helper.option = 1;

			HashMap dkv = new HashMap();
			dkv.put("UNIT_ID", v_owner_id);
			dkv.put("CTB_NUM", v_ctb_num);
			helper.foreignKeyValues = dkv;
			// The status columns are omitted, so modify never changes EFFECTIVE, PROGRESS or
			// CANCELLED directly; those move only through the transition methods.
			helper.omitFields = new String[] { "EXTR_ID", "EXEC_TIME",
					"EFFECTIVE", "PROGRESS", "CANCELLED" };
			helper.save(drs);

			// If need to auto-confirm or auto-execute
			String progress = drs.getNewRecord(0).getField("PROGRESS")
					.getString();

			VariantHolder recv = new VariantHolder();
			recv.value = new RecordSet();

			CardMaintainBillHome home = (WaiterFactory
					.getWaiter(CardMaintainBillHome.class));

			// The PROGRESS read from the delta's new record decides the chained transition exactly
			// as in add; since PROGRESS was not saved, the row is still PG when confirm starts.
			if ((progress != null)
					&& progress.equals("CN")) {
				// Confirm
				if (!home.confirm(oldKey.value, recv, error)) {
					throw new Exception(error.value);
				}

				// Get confirmed record
				((RecordSet) recv.value).getRecord(0).copyTo(
						drs.getNewRecord(0), null);
			} else if ((progress != null)
					&& progress.equals("EX")) {
				// Confirm first
				if (!home.confirm(oldKey.value, recv, error)) {
					throw new Exception(error.value);
				}

				// Execute
				if (!home.execute(oldKey.value, recv, error)) {
					throw new Exception(error.value);
				}

				// Get executed record
				((RecordSet) recv.value).getRecord(0).copyTo(
						drs.getNewRecord(0), null);
			}

			DeltaRecordSet persistent = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, persistent);
			result.value = persistent;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a bill only when it is at PG or CN and not cancelled, after the owner check and the
	 * CARD_MAINTAIN_BILL_DELETE permission.
	 */
	public boolean remove(Object key, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal v_owner_id = (BigDecimal) ((Object[]) key)[0];
			String v_ctb_num = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
					v_owner_id)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome ph33 = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!ph33.validate(null, "CARD_MAINTAIN_BILL_DELETE",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			// Lock the bill and make sure it is not executed or cancelled
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt
					.prepare("UPDATE CTB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND CTB_NUM = :CTB_NUM "
							+ "AND PROGRESS IN (:PROG_1, :PROG_2) "
							+ " AND CANCELLED = :CANCELLED");

			stmt.setBigDecimal("UNIT_ID", v_owner_id);
			stmt.setString("CTB_NUM", v_ctb_num);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("CANCELLED", "F");

			// A count other than one, for example an executed or already cancelled bill, stops the
			// delete with MSG_DOC_CAN_NOT_BE_DELETED.
			if (stmt.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("CTB"), v_ctb_num));
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "CTB";
			// The row is removed by the caller's key, which the lock above has just confirmed
			// exists for this owner.
			helper.removeByKey(key);

			SysAuditHome ah = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The audit entry, recording the owner code and bill number, is written only after the
			// delete succeeds.
			ah.audit(null, "CARD_MAINTAIN_BILL_DELETE", new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), v_ctb_num });

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	// Transition methods
	public boolean confirm(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal v_owner_id = (BigDecimal) ((Object[]) key)[0];
			String v_ctb_num = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
					v_owner_id)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome ph = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!ph.validate(null, "CARD_MAINTAIN_BILL_CONFIRM",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Moves a bill from PG to CN; the WHERE clause is the state check, so a bill in any
			// other state, or one that is cancelled, updates zero rows.
			stmt
					.prepare("UPDATE CTB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND CTB_NUM = :CTB_NUM "
							+ "AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");

			stmt.setBigDecimal("UNIT_ID", v_owner_id);
			stmt.setString("CTB_NUM", v_ctb_num);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");

			// Zero updated rows becomes MSG_DOC_CAN_NOT_BE_CONFIRMED, which add and modify surface
			// when they chain into confirm.
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("CTB"), v_ctb_num));
			}

			// With a result holder the bill is reloaded through the CardMaintainBillHome waiter's
			// get and that call's return value becomes this method's; a null holder just returns
			// true.
			return (result == null) ? true
					: (WaiterFactory
							.getWaiter(CardMaintainBillHome.class)).get(key,
							result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean redo(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal v_owner_id = (BigDecimal) ((Object[]) key)[0];
			String v_ctb_num = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
					v_owner_id)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome ph = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!ph.validate(null, "CARD_MAINTAIN_BILL_REDO", Global.UNKNOWN_ID,
					error)) {
				throw new Exception(error.value);
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Redo is the reverse of confirm: only a bill at CN that is not cancelled goes back to
			// PG.
			stmt
					.prepare("UPDATE CTB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID "
							+ "AND CTB_NUM = :CTB_NUM "
							+ "AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");

			stmt.setBigDecimal("UNIT_ID", v_owner_id);
			stmt.setString("CTB_NUM", v_ctb_num);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PG");

			// Zero updated rows, such as for a bill already at PG or EX, becomes
			// MSG_DOC_CAN_NOT_BE_REDONE.
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
						.getDefault().getCaption("CTB"), v_ctb_num));
			}

			return (result == null) ? true
					: (WaiterFactory
							.getWaiter(CardMaintainBillHome.class)).get(key,
							result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean abolish(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal v_owner_id = (BigDecimal) ((Object[]) key)[0];
			String v_ctb_num = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
					v_owner_id)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome ph = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!ph.validate(null, "CARD_MAINTAIN_BILL_ABOLISH",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Abolishing sets CANCELLED to T and leaves PROGRESS unchanged, and only applies to
			// bills at PG or CN; after this every other transition and modify fail, since each
			// requires CANCELLED = F.
			stmt
					.prepare("UPDATE CTB SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID "
							+ "AND CTB_NUM = :CTB_NUM "
							+ "AND PROGRESS IN (:PROG_1, :PROG_2) "
							+ "AND CANCELLED = :CANCELLED");

			stmt.setBigDecimal("UNIT_ID", v_owner_id);
			stmt.setString("CTB_NUM", v_ctb_num);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");

			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("CTB"), v_ctb_num));
			}

			SysAuditHome ah = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The abolish is audited before the bill is reloaded, so a reload failure still rolls
			// back both the update and the audit call's work in this transaction.
			ah.audit(null, "CARD_MAINTAIN_BILL_ABOLISH", new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), v_ctb_num });

			return (result == null) ? true
					: (WaiterFactory
							.getWaiter(CardMaintainBillHome.class)).get(key,
							result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean execute(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal v_owner_id = (BigDecimal) ((Object[]) key)[0];
			String v_ctb_num = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(
					v_owner_id)) {
				throw new IllegalArgumentException();
			}

			// call home to freeze/defreeze/issue new card
			SysUserPaHome ph = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!ph.validate(null, "CARD_MAINTAIN_BILL_EXECUTE",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			SysInformationHome sih = WaiterFactory
					.getWaiter(SysInformationHome.class);
			java.util.Date currentTime = sih.now();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Moves a bill from CN to EX in one statement, setting EFFECTIVE to T and stamping the
			// executing user and time; a bill not at CN, or a cancelled one, updates nothing.
			stmt
					.prepare("UPDATE CTB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
							+ "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME "
							+ "WHERE UNIT_ID = :UNIT_ID "
							+ "AND CTB_NUM = :CTB_NUM "
							+ "AND PROGRESS = :PROGRESS "
							+ "AND CANCELLED = :CANCELLED");

			stmt.setBigDecimal("UNIT_ID", v_owner_id);
			stmt.setString("CTB_NUM", v_ctb_num);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "EX");
			stmt.setString("NEW_EFFECTIVE", "T");
			stmt
					.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory.getSession()
							.getContext().getTopic("USER_ID"));
			stmt.setTimestamp("EXEC_TIME", new Timestamp(currentTime.getTime()));

			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel
						.getDefault().getCaption("CTB"), v_ctb_num));
			}

			// The statement object is reused to read back the card fields; the update above has
			// just matched this key, so the single next() call is expected to find the row.
			stmt.prepare("SELECT CARD_NUM, CMT_TYPE, NEW_CARD_NUM FROM CTB "
					+ "WHERE UNIT_ID = :UNIT_ID AND CTB_NUM = :CTB_NUM ");
			stmt.setBigDecimal("UNIT_ID", v_owner_id);
			stmt.setString("CTB_NUM", v_ctb_num);

			ResultSet rs = stmt.executeQuery();
			rs.next();

			String v_card_num = rs.getString("CARD_NUM");
			String v_cmt_type = rs.getString("CMT_TYPE");
			String v_new_card_num = rs.getString("NEW_CARD_NUM");
			rs.close();
			stmt.close();

			CardHome ch = WaiterFactory.getWaiter(CardHome.class);

			// FZ freezes the card, DF unfreezes it and CH replaces it with NEW_CARD_NUM; any other
			// type leaves the card untouched while the bill stays at EX, and a null type ends in
			// an exception that rolls back the update.
			if (v_cmt_type.equals("FZ")) {
				// A failed card operation throws, so the bill's move to EX is rolled back with it.
				if (!ch.freeze(v_card_num, error)) {
					throw new Exception(error.value);
				}
			} else if (v_cmt_type.equals("DF")) {
				if (!ch.defreeze(v_card_num, error)) {
					throw new Exception(error.value);
				}
			} else if (v_cmt_type.equals("CH")) {
				if (!ch.replace(v_card_num, v_new_card_num, error)) {
					throw new Exception(error.value);
				}
			}

			SysAuditHome ah = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The audit entry is written only after the card operation has succeeded.
			ah.audit(null, "CARD_MAINTAIN_BILL_EXECUTE", new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), v_ctb_num });

			// The returned record reflects the EX state, EFFECTIVE T and the stamped executor,
			// which add and modify copy back into their delta.
			return (result == null) ? true
					: (WaiterFactory
							.getWaiter(CardMaintainBillHome.class)).get(key,
							result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}
	
}
