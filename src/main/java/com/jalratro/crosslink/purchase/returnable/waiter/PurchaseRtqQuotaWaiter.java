/*
 * Reads, edits and maintains the buyer-side rows of RTQ_QTA for the session owner, whose id every
 * method takes from the session context and binds as VENDEE_ID or OWNER_ID. getStructure, get and
 * list read rows through one shared join with vender, owner-number and product-class lookups.
 * flush saves a screen's delta through ResolveHelper, with the nested adapter vetting each row and
 * deletions audited afterwards. calculate, accumulate, consume, freeze and defreeze first ask
 * buyerControls about the VENDER row and only then pass the work to PsRtqQuotaHome. All statements
 * run on the current TxUnit connection, and the writing methods mark that transaction for rollback
 * when any step fails.
 */
package com.jalratro.crosslink.purchase.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtqQuotaHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtqQuotaHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Return quantity quotas (RTQ_QTA) of the session owner as buyer (VENDEE_ID = OWNER_ID) per vender
 * and product class: the buyer-side mirror of SalesRtqQuotaWaiter, beside PurchaseRtvQuotaWaiter
 * (the value quotas). Quotas are kept only for venders whose agreement the buyer controls
 * (VENDER.PSA_CTLR = 'E'); for other venders accumulate, consume, freeze and defreeze do nothing.
 * The quota work itself is PsRtqQuotaHome's, called with (vender, buyer, 'E').
 */
public class PurchaseRtqQuotaWaiter implements PurchaseRtqQuotaHome {

	/**
	 * Texts for the rejections raised by calculate and by the adapter's row checks.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(PurchaseRtqQuotaWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Inner joins: a quota row is listed only when its vender has a SYS_UNIT row, an owner number
	 * under the same buyer (VENDEE_ID = OWNER_ID) and a PROD_CLS row. The string ends in a space,
	 * so callers can append a WHERE clause directly.
	 */
	private static final String BASE_SELECT_SQL = "SELECT A.VENDER_ID, B.UNIT_NAME AS VENDER_NAME, "
			+ "C.UNIT_NUM AS VENDER_NUM, A.PSA_CTLR, A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
			+ "A.RTQ_QTA, A.ADJ_QTA, A.USED_QTY, A.FRZ_QTY, A.EXPD_DATE FROM "
			+ "(((RTQ_QTA A INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) "
			+ "INNER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.UNIT_ID AND A.VENDEE_ID = C.OWNER_ID)) "
			+ "INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)) ";

	/**
	 * PSA_CTLR value that marks a buyer-controlled agreement; it is the filter in buyerControls,
	 * the role passed to every PsRtqQuotaHome call, and the only value the adapter accepts on
	 * saved rows.
	 */
	private static final String BUYER = "E";

	public boolean getStructure(VariantHolder<Object> structure, VariantHolder<String> message)
			throws RemoteException {
		try {
			// A caller may pass its own record set to fill; otherwise one is created so the
			// columns have somewhere to go.
			if (structure.value == null)
				structure.value = new TransientRecordSet();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// WHERE 1 = 2 matches no row, so only the column layout of the shared select reaches
			// the record set.
			stmt.prepare(BASE_SELECT_SQL + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), (RecordSet) structure.value);
			stmt.close();
			return true;
		} catch (Exception ex) {
			// Failures come back as false with the formatted text in message instead of an
			// exception.
			ExceptionFormat.format(ex, message);
			return false;
		}
	}

	/**
	 * key: {VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID}; structure may be null to test existence.
	 */
	public boolean get(Object key, VariantHolder<Object> structure, VariantHolder<String> message)
			throws RemoteException {
		try {
			// The key must be an Object[] in the order VENDER_ID, VENDEE_ID, PSA_CTLR,
			// PROD_CLS_ID; any other shape fails in the casts below and surfaces as a
			// RemoteException.
			Object[] k = (Object[]) key;
			if (structure != null && structure.value == null)
				structure.value = new TransientRecordSet();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(BASE_SELECT_SQL + "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = "
					+ ":VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR AND A.PROD_CLS_ID = :PROD_CLS_ID");
			stmt.setBigDecimal("VENDER_ID", (BigDecimal) k[0]);
			stmt.setBigDecimal("VENDEE_ID", (BigDecimal) k[1]);
			stmt.setString("PSA_CTLR", (String) k[2]);
			stmt.setBigDecimal("PROD_CLS_ID", (BigDecimal) k[3]);
			ResultSet rs = stmt.executeQuery();
			boolean exists;
			// With a holder the loaded rows decide existence; without one only the first row is
			// probed and the result set closed, so an existence check loads nothing.
			if (structure != null) {
				RecordSetHelper.loadFromResultSet(rs, (RecordSet) structure.value);
				exists = ((RecordSet) structure.value).recordCount() > 0;
			} else {
				exists = rs.next();
				rs.close();
			}
			stmt.close();
			// The not-found text names the quota caption and only the vender id k[0], not the
			// whole key.
			if (!exists)
				message.value = MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("RTQ_QTA"), k[0]);
			return exists;
		} catch (Exception ex) {
			// Unlike the other readers, get throws instead of reporting false, so a false return
			// always means the row is missing.
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}

	public boolean list(Object criteria, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			// The view privilege is checked before any read; a refusal throws and comes back as
			// false with the privilege text.
			validate("PURCHASE_RTQ_QUOTA_VIEW", message);
			// Maps the field names a client condition may use onto the columns of the shared
			// select, so composeSql can turn the criteria into SQL over the joined tables.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("VENDER_ID", "A.VENDER_ID");
			fieldMap.put("VENDER_NAME", "B.UNIT_NAME");
			fieldMap.put("VENDER_NUM", "C.UNIT_NUM");
			fieldMap.put("PSA_CTLR", "A.PSA_CTLR");
			fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "D.PROD_NAME");
			fieldMap.put("RTQ_QTA", "A.RTQ_QTA");
			fieldMap.put("ADJ_QTA", "A.ADJ_QTA");
			fieldMap.put("USED_QTY", "A.USED_QTY");
			fieldMap.put("FRZ_QTY", "A.FRZ_QTY");
			fieldMap.put("EXPD_DATE", "A.EXPD_DATE");
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The fixed condition binds the session owner's id, so client criteria can narrow the
			// list but never reach another buyer's quotas.
			ProvideHelper.composeSql(stmt, BASE_SELECT_SQL, "A.VENDEE_ID = :VENDEE_ID", "", "",
					"VENDER_ID", criteria, fieldMap);
			stmt.setBigDecimal("VENDEE_ID", ownerId());
			// records.value must already hold a record set; list does not create one, unlike get.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), (RecordSet) records.value);
			stmt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			return false;
		}
	}

	/**
	 * Saves the screen's changes: only ADJ_QTA and EXPD_DATE are the user's; new rows start with
	 * zero quota, usage and frozen quantity.
	 */
	public boolean flush(Object arguments, VariantHolder<Object> changes,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet delta = (DeltaRecordSet) arguments;
			// checked and privileges are indexed by delta state, 1 insert, 2 update, 3 delete, so
			// each needed privilege is validated once per call: a delta of three inserts and one
			// delete checks ADD and DELETE once each and never MODIFY.
			boolean[] checked = new boolean[4];
			String[] privileges = { null, "PURCHASE_RTQ_QUOTA_ADD", "PURCHASE_RTQ_QUOTA_MODIFY",
					"PURCHASE_RTQ_QUOTA_DELETE" };
			for (int i = 0; i < delta.recordCount(); i++) {
				int state = delta.getState(i);
				if (state >= 1 && state <= 3 && !checked[state]) {
					validate(privileges[state], message);
					checked[state] = true;
				}
			}
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.listener = new PurchaseRtqQuotaAdapter();
			resolveHelper.table = "RTQ_QTA";
			resolveHelper.option = 1;
			// New rows get zero quota, usage and frozen quantity, and omitFields keeps those three
			// columns out of what is written from the client, so only the PsRtqQuotaHome routines
			// change them.
			HashMap<String, Object> initValues = new HashMap<String, Object>();
			initValues.put("RTQ_QTA", BigDecimal.ZERO);
			initValues.put("USED_QTY", BigDecimal.ZERO);
			initValues.put("FRZ_QTY", BigDecimal.ZERO);
			resolveHelper.initValues = initValues;
			resolveHelper.omitFields = new String[] { "RTQ_QTA", "USED_QTY", "FRZ_QTY" };
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			// VENDEE_ID is set to the session owner on saved rows, whatever the client sent.
			foreignKeyValues.put("VENDEE_ID", ownerId());
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// save runs the adapter's checks row by row; a DataException there ends the flush
			// through the catch below.
			resolveHelper.save(delta);

			// The saved delta is copied into a fresh DeltaRecordSet so the caller receives the
			// rows as stored, including the values set during save.
			DeltaRecordSet result = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(delta, result);
			changes.value = result;

			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			// Deletions are audited only after save succeeded, with the owner code, vender number
			// and product class code read from each deleted row's record.
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 3)
					sysAuditHome.audit(null, "PURCHASE_RTQ_QUOTA_DELETE", new Object[] {
							WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
							delta.getNewRecord(i).getField("VENDER_NUM").getString(),
							delta.getNewRecord(i).getField("PROD_CLS_CODE").getString() });
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			// The rollback mark undoes rows already written in this flush when a later row fails.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Recalculates the quotas of one vender from the documents of the period the screen gives
	 * (common: FROM_DATE, TO_DATE, CALC_RTQ_QTA, CALC_USED_QTY, EXPD_DATE, PROD_CLS_LIST); the
	 * buyer's agreement with the vender must control returns by quantity (PSA.RTN_CTRL 'Q').
	 */
	public boolean calculate(BigDecimal venderId, HashMap<String, Object> common,
			VariantHolder<String> message) throws RemoteException {
		try {
			validate("PURCHASE_RTQ_QUOTA_CALCULATE", message);
			BigDecimal vendeeId = ownerId();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// When the buyer does not control the agreement, or no PSA row exists, nothing is
			// calculated, yet the broadcast and audit below still run and true is returned.
			if (buyerControls(stmt, venderId)) {
				// The PSA row of this buyer, vender and buyer control must have RTN_CTRL 'Q'; any
				// other value stops the calculation with an IllogicException before PsRtqQuotaHome
				// is called.
				stmt.prepare("SELECT RTN_CTRL FROM PSA WHERE VENDEE_ID = :VENDEE_ID AND "
						+ "VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR");
				stmt.setBigDecimal("VENDEE_ID", vendeeId);
				stmt.setBigDecimal("VENDER_ID", venderId);
				stmt.setString("PSA_CTLR", BUYER);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					if (!"Q".equals(rs.getString("RTN_CTRL")))
						throw new IllogicException(messages.getString("MSG_RTN_MUST_BE_UNDER_QTY_CTRL"));
					// A false return from PsRtqQuotaHome is turned into an exception carrying its
					// message, so the catch marks the transaction for rollback.
					if (!psRtqQuota().calculate(venderId, vendeeId, BUYER, common, message))
						throw new IllogicException(message.value);
				}
				rs.close();
			}
			// The one statement served buyerControls and the PSA query, so it is closed once,
			// after both.
			stmt.close();
			// The broadcast goes to the buyer with the vender id as argument and a UNIT_ID and
			// VENDER_ID filter text.
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
					"PURCHASE_RTQ_QUOTA_CALCULATED", vendeeId, Global.UNKNOWN_ID,
					new Object[] { venderId }, "UNIT_ID=" + vendeeId + ";VENDER_ID=" + venderId);
			// The audit names the vender by the number the buyer gave it in SYS_UNIT_OWNER, not by
			// its id.
			String venderNum = WaiterFactory.getWaiter(SysUnitOwnerHome.class)
					.getNumber(venderId, vendeeId);
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"PURCHASE_RTQ_QUOTA_CALCULATE", new Object[] {
							WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), venderNum });
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** total: PROD_CLS_ID, QTY rows added to the quotas. */
	public boolean accumulate(BigDecimal venderId, RecordSet total, VariantHolder<String> message) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The && short-circuits: PsRtqQuotaHome is called only for a buyer-controlled vender,
			// so for other venders the call succeeds without changing anything.
			if (buyerControls(stmt, venderId)
					&& !psRtqQuota().accumulate(venderId, ownerId(), BUYER, total, message))
				throw new IllogicException(message.value);
			stmt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** consumeMain: PROD_CLS_ID, QTY rows used by a return. */
	public boolean consume(BigDecimal venderId, RecordSet consumeMain, VariantHolder<String> message) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Same gate as accumulate; a refusal from PsRtqQuotaHome keeps its text in message and
			// marks the transaction for rollback.
			if (buyerControls(stmt, venderId)
					&& !psRtqQuota().consume(venderId, ownerId(), BUYER, consumeMain, message))
				throw new IllogicException(message.value);
			stmt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Freezes the PROD_CLS_ID, QTY rows of total for the document (docType, docUnitId, docNum),
	 * e.g. ("PRC", unit, purchase return contract number).
	 */
	public boolean freeze(BigDecimal venderId, String docType, BigDecimal docUnitId, String docNum,
			RecordSet total, VariantHolder<String> message) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The document triple identifies the frozen amounts, so defreeze can later release
			// them by the same docType, docUnitId and docNum.
			if (buyerControls(stmt, venderId) && !psRtqQuota().freeze(venderId, ownerId(), BUYER,
					docType, docUnitId, docNum, total, message))
				throw new IllogicException(message.value);
			stmt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Releases all that the document froze. */
	public boolean defreeze(BigDecimal venderId, String docType, BigDecimal docUnitId,
			String docNum, VariantHolder<String> message) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// No quantities are passed, so the triple given to freeze is the only link to the
			// amounts released.
			if (buyerControls(stmt, venderId) && !psRtqQuota().defreeze(venderId, ownerId(), BUYER,
					docType, docUnitId, docNum, message))
				throw new IllogicException(message.value);
			stmt.close();
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Whether the session owner controls its agreement with the vender (VENDER.PSA_CTLR 'E'). */
	private static boolean buyerControls(NamedStatement stmt, BigDecimal venderId) throws Exception {
		// Reuses the caller's statement, which the caller closes; a vender with no VENDER row for
		// this owner counts as not controlled.
		stmt.prepare("SELECT PSA_CTLR FROM VENDER WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID");
		stmt.setBigDecimal("VENDER_ID", venderId);
		stmt.setBigDecimal("OWNER_ID", ownerId());
		ResultSet rs = stmt.executeQuery();
		boolean controls = rs.next() && BUYER.equals(rs.getString("PSA_CTLR"));
		rs.close();
		return controls;
	}

	private static PsRtqQuotaHome psRtqQuota() {
		// Looked up on every call rather than kept in a field.
		return WaiterFactory.getWaiter(PsRtqQuotaHome.class);
	}

	private static void validate(String privilege, VariantHolder<String> message) throws Exception {
		// A refusal becomes an exception carrying the privilege's message, which each caller's
		// catch turns into a false return.
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				privilege, Global.UNKNOWN_ID, message))
			throw new Exception(message.value);
	}

	private static BigDecimal ownerId() {
		// Read from the session context on each call; every query of this class binds it as
		// VENDEE_ID or OWNER_ID.
		return (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	}

	/**
	 * Only quotas the buyer controls may be saved; a quota in use (quota, usage or frozen
	 * quantity above zero) may not be deleted.
	 */
	private static class PurchaseRtqQuotaAdapter extends ResolveAdapter {
		/**
		 * Rejects rows not under buyer control, defaults a missing ADJ_QTA to zero and zeroes the
		 * three computed columns even if the client sent values, matching flush's initValues.
		 */
		public boolean beforeInsert(Record record) throws DataException {
			if (!BUYER.equals(record.getField("PSA_CTLR").getString()))
				throw new DataException(messages.getString("MSG_RTQ_QTA_CAN_NOT_BE_SAVED"));
			if (record.getField("ADJ_QTA").isNull())
				record.getField("ADJ_QTA").setNumber(BigDecimal.ZERO);
			record.getField("RTQ_QTA").setNumber(BigDecimal.ZERO);
			record.getField("USED_QTY").setNumber(BigDecimal.ZERO);
			record.getField("FRZ_QTY").setNumber(BigDecimal.ZERO);
			return false;
		}

		public boolean beforeUpdate(Record newRecord, Record oldRecord) throws DataException {
			// Both the stored and the new PSA_CTLR must be 'E', so an update can neither edit a
			// row outside buyer control nor move a row out of it.
			if (!BUYER.equals(oldRecord.getField("PSA_CTLR").getString()))
				throw new DataException(messages.getString("MSG_RTQ_QTA_CAN_NOT_BE_UPDATED"));
			if (!BUYER.equals(newRecord.getField("PSA_CTLR").getString()))
				throw new DataException(messages.getString("MSG_RTQ_QTA_CAN_NOT_BE_SELECTED"));
			return false;
		}

		public boolean beforeDelete(Record record) throws DataException {
			// Example: a row with RTQ_QTA 0, USED_QTY null and FRZ_QTY 5 is refused because of the
			// frozen 5; with all three zero or null it may be deleted.
			if (!BUYER.equals(record.getField("PSA_CTLR").getString())
					|| positive(record, "RTQ_QTA") || positive(record, "USED_QTY")
					|| positive(record, "FRZ_QTY"))
				throw new DataException(messages.getString("MSG_RTQ_QTA_CAN_NOT_BE_DELETED"));
			return false;
		}

		private static boolean positive(Record record, String field) {
			// A null amount counts as not positive.
			BigDecimal value = record.getField(field).getNumber();
			return value != null && value.signum() > 0;
		}
	}
}
