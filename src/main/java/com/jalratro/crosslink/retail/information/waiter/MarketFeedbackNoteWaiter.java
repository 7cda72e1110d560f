/*
 * Serves market feedback notes: reading (structure, one note, the owner's list), editing (add,
 * modify, remove) and the progress actions. Every write first validates the user's privilege
 * against the unit stored with the note. It then runs a guarded UPDATE through change, whose WHERE
 * carries the allowed progress, so a note in the wrong state is untouched and raises an error. On
 * any failure the transaction is marked for rollback. Reads load into the RecordSet the caller's
 * holder carries, and MASTER_SQL with FIELDS is the single column list all of them share.
 */
package com.jalratro.crosslink.retail.information.waiter;

import com.jalratro.crosslink.retail.information.homeintf.MarketFeedbackNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The market feedback note (MKF) a shop writes about its market (MI_TYPE, TITLE, CONTENT,
 * DETAIL). Key: {SHOP_ID, MKF_NUM}; the entity is the MKF row (a RecordSet). Progress: PG -> CN
 * (confirm) -> SM (submit, effective); redo takes CN back to PG.
 */
public class MarketFeedbackNoteWaiter implements MarketFeedbackNoteHome {
	/**
	 * Every read selects this column list. The outer joins add shop, unit, operator and submitter
	 * numbers and names; a missing match leaves its columns null instead of dropping the note.
	 */
	private static final String MASTER_SQL = "SELECT A.SHOP_ID, B.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, "
		+ "A.MKF_NUM, A.DOC_DATE, A.UNIT_ID, D.UNIT_CODE, D.UNIT_NAME, A.MI_TYPE, A.TITLE, A.CONTENT, A.DETAIL, A.OPR_ID, "
		+ "E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.SMTR_ID, G.PRSNL_NUM AS SMTR_NUM, "
		+ "H.FULL_NAME AS SMTR_NAME, A.SMT_TIME, A.EFFECTIVE, A.PROGRESS, A.REMARKS, A.SYN_SN FROM MKF A "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND A.UNIT_ID = B.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID) LEFT OUTER JOIN SYS_UNIT D ON (A.UNIT_ID = D.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.SMTR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.SMTR_ID = H.PRSNL_ID)";

	/**
	 * Maps each column name the client sees to its SQL expression, so composeSql can turn a list
	 * condition on client names into SQL.
	 */
	private static final Map<String, String> FIELDS = new HashMap<String, String>();

	static {
		// Cuts off "SELECT " (7 characters) and the FROM tail, then splits the column list.
		// "A.SHOP_ID" maps SHOP_ID to A.SHOP_ID, since substring(2) drops the one-letter alias.
		// "B.UNIT_NUM AS SHOP_NUM" maps SHOP_NUM to B.UNIT_NUM.
		for (String item : MASTER_SQL.substring(7, MASTER_SQL.indexOf(" FROM MKF A")).split(", ")) {
			String[] parts = item.trim().split(" AS ");
			FIELDS.put(parts.length > 1 ? parts[1] : parts[0].substring(2), parts[0]);
		}
	}

	public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			// The always-false WHERE loads the columns without any rows.
			Sql.load(Sql.target(data), MASTER_SQL + " WHERE 1 = 2");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * key is Object[] {SHOP_ID, MKF_NUM}. An unknown note returns false with a message naming
	 * MKF_NUM, while other failures are thrown as RemoteException rather than put into message.
	 */
	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			if (load(key, data)) {
				return true;
			}
			message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
				DataModel.getDefault().getCaption("MKF"), ((Object[]) key)[1]);
			return false;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/** The notes of the session owner's shops (MARKET_FEEDBACK_NOTE_VIEW). */
	public boolean list(Object condition, VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Listing needs the RETAIL.INFORMATION attribute and the view privilege for the
			// session owner. The fixed filter A.UNIT_ID = :UNIT_ID is combined with the client's
			// condition, and results are sorted by shop, then number.
			AttributeJudger.checkEnabled("RETAIL.INFORMATION");
			validate("MARKET_FEEDBACK_NOTE_VIEW", Sql.ownerId(), message);
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(statement, MASTER_SQL, "A.UNIT_ID = :UNIT_ID", "", "", "A.SHOP_ID, A.MKF_NUM",
				condition, FIELDS);
			statement.setBigDecimal("UNIT_ID", Sql.ownerId());
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), Sql.target(data));
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Adds a note from its delta (one new row); the number is key[1] or the shop's next MKF_NUM.
	 * newKey gets {SHOP_ID, MKF_NUM}, newData the delta with the values the server set.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("RETAIL.INFORMATION");
			// The client may send the delta alone or as the first element of an array.
			DeltaRecordSet delta = data instanceof DeltaRecordSet[] ? ((DeltaRecordSet[]) data)[0] : (DeltaRecordSet) data;
			// Only a delta of exactly one row in state 1 is accepted. Anything else throws
			// IllegalArgumentException, which is formatted into message and rolled back.
			if (delta.recordCount() != 1 || delta.getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record note = delta.getNewRecord(0);
			Object[] k = (Object[]) key;
			// The shop comes from key[0] when given, else from the row.
			BigDecimal shopId = k != null && k[0] != null ? (BigDecimal) k[0] : note.getField("SHOP_ID").getNumber();
			BigDecimal unitId = note.getField("UNIT_ID").isNull() ? Sql.ownerId() : note.getField("UNIT_ID").getNumber();
			validate("MARKET_FEEDBACK_NOTE_ADD", unitId, message);
			// Without key[1], the next MKF_NUM comes from a counter scoped to the shop. Numbers
			// can therefore repeat across shops, and only the pair {SHOP_ID, MKF_NUM} identifies a
			// note.
			String num = k != null && k[1] != null ? (String) k[1]
				: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("MKF_NUM", shopId, 1);
			Timestamp now = now();
			// Values for fields the row lacks go into init for the helper to write. Fields the row
			// has are set in the row itself, so the returned newData carries them.
			Map<String, Object> init = new HashMap<String, Object>();
			set(note, init, "UNIT_ID", unitId, true);
			set(note, init, "DOC_DATE", new java.sql.Date(WaiterFactory.getWaiter(
				SysInformationHome.class).date().getTime()), false);
			set(note, init, "PROGRESS", "PG", true);
			set(note, init, "EFFECTIVE", "F", true);
			set(note, init, "OPR_ID", Sql.topic("USER_ID"), true);
			set(note, init, "OP_TIME", now, true);
			set(note, init, "SMTR_ID", null, true);
			set(note, init, "SMT_TIME", null, true);
			// The helper gets the key as foreignKeyValues for the row it saves, so the stored key
			// is the one chosen here.
			ResolveHelper helper = resolver(shopId, num);
			helper.initValues = init;
			helper.save(delta);
			// The wedge runs after the save, inside the same transaction, with the new key.
			WedgeManager.run(MarketFeedbackNoteWaiter.class.getName() + ".add", new Object[] {shopId, num});
			if (newKey != null) {
				newKey.value = new Object[] {shopId, num};
			}
			if (newData != null) {
				newData.value = data;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Saves the changes of a pending (PG) note; its state and stamps change only through the actions. */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			Object[] k = (Object[]) key;
			DeltaRecordSet delta = data instanceof DeltaRecordSet[] ? ((DeltaRecordSet[]) data)[0] : (DeltaRecordSet) data;
			// The privilege is judged on the unit stored with the note, not one sent in the delta.
			// An unknown key fails here.
			validate("MARKET_FEEDBACK_NOTE_MODIFY", unitId(k), message);
			// This runs before the save: it stamps the operator and time and fails unless the note
			// is PG, so a note in any other state is never saved.
			change(k, "OPR_ID = :USER_ID, OP_TIME = :NOW", "PROGRESS = 'PG'", "MSG_DOC_CAN_NOT_BE_MODIFIED");
			ResolveHelper helper = resolver((BigDecimal) k[0], (String) k[1]);
			// These fields are skipped when the delta is saved, so modify cannot edit the unit,
			// state or stamps.
			helper.omitFields = new String[] {"UNIT_ID", "PROGRESS", "EFFECTIVE", "OPR_ID", "OP_TIME", "SMTR_ID",
				"SMT_TIME"};
			helper.save(delta);
			if (newKey != null) {
				newKey.value = key;
			}
			if (newData != null) {
				newData.value = data;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Deletes a pending or confirmed note. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			Object[] k = (Object[]) key;
			validate("MARKET_FEEDBACK_NOTE_DELETE", unitId(k), message);
			// The no-op SET makes change a pure guard: it fails unless the note exists in PG or
			// CN, and only then does the delete run.
			change(k, "PROGRESS = PROGRESS", "PROGRESS IN ('PG', 'CN')", "MSG_DOC_CAN_NOT_BE_DELETED");
			Sql.update("DELETE FROM MKF WHERE SHOP_ID = :SHOP_ID AND MKF_NUM = :MKF_NUM", "SHOP_ID", k[0], "MKF_NUM", k[1]);
			// The audit records the key array after the delete, in the same transaction.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "MARKET_FEEDBACK_NOTE_DELETE", k);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a note from PG to CN.
	 */
	public boolean confirm(Object in, VariantHolder<Object> inOut, VariantHolder<String> out) throws RemoteException {
		return step(in, "MARKET_FEEDBACK_NOTE_CONFIRM", "PROGRESS = 'CN'", "PROGRESS = 'PG'",
			"MSG_DOC_CAN_NOT_BE_CONFIRMED", "confirm", inOut, out);
	}

	/**
	 * Moves a note from CN back to PG.
	 */
	public boolean redo(Object in, VariantHolder<Object> inOut, VariantHolder<String> out) throws RemoteException {
		return step(in, "MARKET_FEEDBACK_NOTE_REDO", "PROGRESS = 'PG'", "PROGRESS = 'CN'", "MSG_DOC_CAN_NOT_BE_REDONE",
			"redo", inOut, out);
	}

	/** CN -> SM: the note takes effect, submitted by the user now. */
	public boolean submit(Object in, VariantHolder<Object> inOut, VariantHolder<String> out) throws RemoteException {
		return step(in, "MARKET_FEEDBACK_NOTE_SUBMIT", "PROGRESS = 'SM', EFFECTIVE = 'T', SMTR_ID = :USER_ID, SMT_TIME = "
			+ ":NOW", "PROGRESS = 'CN'", "MSG_DOC_CAN_NOT_ACTION", "submit", inOut, out);
	}

	/**
	 * Shared path of the progress actions. It checks the privilege on the note's unit, runs the
	 * guarded update, runs the wedge named after the action (for example
	 * MarketFeedbackNoteWaiter's class name plus ".confirm"), then reloads the note into data when
	 * a holder is given. It returns false if that reload finds no note.
	 */
	private boolean step(Object key, String privilege, String set, String condition, String sentence, String wedge,
			VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			Object[] k = (Object[]) key;
			validate(privilege, unitId(k), message);
			change(k, set, condition, sentence);
			WedgeManager.run(MarketFeedbackNoteWaiter.class.getName() + "." + wedge, key);
			return data == null || load(key, data);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	private static void change(Object[] key, String set, String condition, String sentence) throws Exception {
		// USER_ID and NOW are always bound, whether set uses them or not. Zero updated rows means
		// the note is missing or not in the required progress.
		if (Sql.update("UPDATE MKF SET " + set + " WHERE SHOP_ID = :SHOP_ID AND MKF_NUM = :MKF_NUM AND " + condition,
				"USER_ID", Sql.topic("USER_ID"), "NOW", now(), "SHOP_ID", key[0], "MKF_NUM", key[1]) == 0) {
			// The sentence gets the MKF caption, the note number and the SUBMIT caption as its
			// arguments.
			throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(sentence),
				DataModel.getDefault().getCaption("MKF"), key[1], DataModel.getDefault().getCaption("SUBMIT")));
		}
	}

	/** Loads the note into the holder's RecordSet (a new one when it holds none); false when unknown. */
	private static boolean load(Object key, VariantHolder<Object> data) throws Exception {
		Object[] k = (Object[]) key;
		return Sql.load(Sql.target(data), MASTER_SQL + " WHERE A.SHOP_ID = :SHOP_ID AND A.MKF_NUM = :MKF_NUM", "SHOP_ID",
			k[0], "MKF_NUM", k[1]).recordCount() > 0;
	}

	/**
	 * Reads the stored UNIT_ID. An unknown key throws the not-exist message, so every action on a
	 * missing note fails before any update.
	 */
	private static BigDecimal unitId(Object[] key) throws Exception {
		BigDecimal unitId = Sql.number("SELECT UNIT_ID FROM MKF WHERE SHOP_ID = :SHOP_ID AND MKF_NUM = :MKF_NUM", "SHOP_ID",
			key[0], "MKF_NUM", key[1]);
		if (unitId == null) {
			throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
				DataModel.getDefault().getCaption("MKF"), key[1]));
		}
		return unitId;
	}

	/**
	 * Builds a new helper on the transaction's connection, whose foreignKeyValues carry the note
	 * key for the rows it saves.
	 */
	private static ResolveHelper resolver(BigDecimal shopId, String num) {
		ResolveHelper helper = new ResolveHelper();
		helper.db = TxUnit.getConnection();
		helper.table = "MKF";
		HashMap<String, Object> keys = new HashMap<String, Object>();
		keys.put("SHOP_ID", shopId);
		keys.put("MKF_NUM", num);
		helper.foreignKeyValues = keys;
		return helper;
	}

	private static void validate(String privilege, BigDecimal unitId, VariantHolder<String> message) throws Exception {
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privilege, unitId, message)) {
			throw new IllogicException(message.value);
		}
	}

	/**
	 * Takes the time from SysInformationHome and converts it to a Timestamp for JDBC.
	 */
	private static Timestamp now() throws Exception {
		return new Timestamp(WaiterFactory.getWaiter(SysInformationHome.class).now().getTime());
	}

	/**
	 * For an absent field, the value goes into init. For a present field, force overwrites it;
	 * otherwise only a null or empty value is replaced. For example, DOC_DATE (force false) keeps
	 * a date the client typed.
	 */
	private static void set(Record record, Map<String, Object> init, String field, Object value, boolean force) {
		RecordField f = record.getField(field);
		if (f == null) {
			init.put(field, value);
		} else if (force || f.isNull() || f.getString().length() == 0) {
			f.setAsObject(value);
		}
	}
}
