/*
 * Serves customer invoices (CIV): reading, editing and the progress and flag actions, plus the
 * link between an invoice and its delivery order (CDO.CIV_NUM). Each action checks the privilege
 * on the invoice's stored UNIT_ID, then calls OrderSupport.change with a WHERE condition that
 * encodes the allowed state. Most state steps go through step, which also requires the invoice to
 * be neither suspended nor cancelled. add, modify, remove and abolish keep CDO.CIV_NUM in line
 * with the invoice number. load fills either a single master RecordSet or a {CIV, lines} pair,
 * where the lines are those of the delivery order.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerInvoiceHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The customer invoice (CIV) of a customer delivery order (CDO_NUM) of a customer order. Key:
 * CIV_NUM. The entity is the CIV row (a RecordSet), or RecordSet[] {CIV, the delivery order's
 * lines}. Progress: PG -> CN (confirm) -> CK (check, effective) -> PS (post); redo, uncheck and
 * unpost go back one step; SUSPENDED and CANCELLED are flags beside it. A courier receipt that
 * carries the invoice dispatches it (CRR_NUM).
 */
public class CustomerInvoiceWaiter implements CustomerInvoiceHome {
	/**
	 * Every master read selects this column list. The outer joins add unit, fiscal unit, order,
	 * forwarder, operator and checker names; a missing match leaves its columns null instead of
	 * dropping the invoice.
	 */
	private static final String MASTER_SQL = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CIV_NUM, A.DOC_DATE, "
		+ "A.FSCL_UNIT_ID, C.UNIT_CODE AS FSCL_UNIT_CODE, C.UNIT_NAME AS FSCL_UNIT_NAME, A.FSCL_DATE, A.CUO_NUM, "
		+ "D.RCC_ID, E.RCC_NAME, A.CDO_NUM, A.DELIV_WAY, A.CIV_TITLE, A.CIV_CNT, A.TTL_QTY, A.TTL_VAL, A.TAX_RATE, "
		+ "A.TTL_TAX, A.EX_CIV_NUM, A.FWDR_ID, F.UNIT_NUM AS FWDR_NUM, G.UNIT_NAME AS FWDR_NAME, A.CRR_NUM, A.OPR_ID, "
		+ "H.PRSNL_NUM AS OPR_NUM, I.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, J.PRSNL_NUM AS CHKR_NUM, "
		+ "K.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
		+ "FROM CIV A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT C ON (A.FSCL_UNIT_ID = C.UNIT_ID) "
		+ "LEFT OUTER JOIN CUO D ON (A.CUO_NUM = D.CUO_NUM) LEFT OUTER JOIN RCC E ON (D.RCC_ID = E.RCC_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.FWDR_ID = F.UNIT_ID AND A.UNIT_ID = F.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT G ON (A.FWDR_ID = G.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.CHKR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL K ON (A.CHKR_ID = K.PRSNL_ID)";

	/**
	 * Joins CIV X to CDO_DTL on CDO_NUM, so the lines shown are those of the delivery order the
	 * invoice is for. The WHERE and ORDER BY are added in load.
	 */
	private static final String LINES_SQL = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, "
		+ "C.PROD_NAME, C.UID_ADOPTED, A.LINE_NUM, A.ROW_NUM, B.COLOR_ID, D.COLOR_CODE, D.COLOR_NAME, B.SPEC_ID, "
		+ "E.SPEC_CODE, E.SPEC_NUM, E.SPEC_NAME, B.EDITION, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL, "
		+ "A.DELIV_QTY, A.DELIV_VAL, A.RTN_QTY, A.RTN_VAL FROM CIV X INNER JOIN CDO_DTL A ON (X.CDO_NUM = A.CDO_NUM) "
		+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
		+ "LEFT OUTER JOIN COLOR D ON (B.COLOR_ID = D.COLOR_ID) "
		+ "LEFT OUTER JOIN SPEC E ON (C.SPEC_GRP_ID = E.SPEC_GRP_ID AND B.SPEC_ID = E.SPEC_ID) ";

	private static final Map<String, String> FIELDS = new HashMap<String, String>();

	static {
		// Parses the master column list the same way: "A.CIV_NUM" maps CIV_NUM to A.CIV_NUM, and
		// "C.UNIT_CODE AS FSCL_UNIT_CODE" maps FSCL_UNIT_CODE to C.UNIT_CODE.
		for (String item : MASTER_SQL.substring(7, MASTER_SQL.indexOf(" FROM CIV A")).split(", ")) {
			String[] parts = item.trim().split(" AS ");
			FIELDS.put(parts.length > 1 ? parts[1] : parts[0].substring(2), parts[0]);
		}
	}

	public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			// A null number makes load select no rows, giving the structure of each set the holder
			// carries.
			load(null, data);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			// Here the key is the CIV_NUM string itself.
			if (load((String) key, data)) {
				return true;
			}
			message.value = OrderSupport.sentence("MSG_DOC_DOES_NOT_EXIST", "CIV", key, null);
			return false;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/** The invoices of the session owner. */
	public boolean list(Object condition, VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			// Listing is limited to the session owner's invoices, sorted by CIV_NUM.
			OrderSupport.validate("CUSTOMER_INVOICE_VIEW", Sql.ownerId(), message);
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(statement, MASTER_SQL, "A.UNIT_ID = :UNIT_ID", "", "", "A.CIV_NUM", condition, FIELDS);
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
	 * Adds an invoice from its delta (a DeltaRecordSet, or the first of an array) with one new
	 * row; the number is key or the next CIV_NUM. The delivery order it is for takes its number.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			// The client may send the delta alone or as the first element of an array.
			DeltaRecordSet delta = data instanceof DeltaRecordSet[] ? ((DeltaRecordSet[]) data)[0] : (DeltaRecordSet) data;
			// Only a delta of exactly one row in state 1 is accepted.
			if (delta.recordCount() != 1 || delta.getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record master = delta.getNewRecord(0);
			// A missing or null UNIT_ID defaults to the session owner.
			BigDecimal unitId = master.getField("UNIT_ID") != null && !master.getField("UNIT_ID").isNull()
				? master.getField("UNIT_ID").getNumber() : Sql.ownerId();
			OrderSupport.validate("CUSTOMER_INVOICE_ADD", unitId, message);
			// Without a key, the number comes from the CIV_NUM counter under Global.GLOBAL_ID, a
			// single sequence for all units.
			String num = key != null ? (String) key
				: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("CIV_NUM",
					Global.GLOBAL_ID, 1);
			Map<String, Object> init = new HashMap<String, Object>();
			// The fiscal unit and date get the same defaults as the unit and document date.
			OrderSupport.set(master, init, "UNIT_ID", unitId, false);
			OrderSupport.set(master, init, "DOC_DATE", OrderSupport.today(), false);
			OrderSupport.set(master, init, "FSCL_UNIT_ID", unitId, false);
			OrderSupport.set(master, init, "FSCL_DATE", OrderSupport.today(), false);
			OrderSupport.set(master, init, "PROGRESS", "PG", true);
			// A new invoice starts with all three flags F.
			for (String flag : new String[] {"EFFECTIVE", "SUSPENDED", "CANCELLED"}) {
				OrderSupport.set(master, init, flag, "F", true);
			}
			OrderSupport.set(master, init, "OPR_ID", OrderSupport.userId(), true);
			OrderSupport.set(master, init, "OP_TIME", OrderSupport.now(), true);
			// The checker, check time and courier receipt start null.
			for (String cleared : new String[] {"CHKR_ID", "CHK_TIME", "CRR_NUM"}) {
				OrderSupport.set(master, init, cleared, null, true);
			}
			ResolveHelper helper = OrderSupport.resolver("CIV", "CIV_NUM", num);
			helper.initValues = init;
			helper.save(delta);
			// This runs after the save because it reads the new row's CDO_NUM, so the delivery
			// order then points back at this invoice. With a null CDO_NUM the subquery yields
			// null, and no CDO row matches.
			Sql.update("UPDATE CDO SET CIV_NUM = :CIV_NUM WHERE CDO_NUM = (SELECT CDO_NUM FROM CIV WHERE CIV_NUM = :CIV_NUM)",
				"CIV_NUM", num);
			WedgeManager.run(CustomerInvoiceWaiter.class.getName() + ".add", num);
			if (newKey != null) {
				newKey.value = num;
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

	/** Saves the changes of a pending (PG) invoice; state and stamps change only through the actions. */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet delta = data instanceof DeltaRecordSet[] ? ((DeltaRecordSet[]) data)[0] : (DeltaRecordSet) data;
			// The privilege is judged on the stored unit. An unknown number fails here, before
			// anything is saved.
			OrderSupport.validate("CUSTOMER_INVOICE_MODIFY", unitId(key), message);
			// This runs before the save: it stamps the operator and time and fails unless the
			// invoice is PG and live, so other invoices are never saved.
			OrderSupport.change("CIV", "CIV_NUM", key, "OPR_ID = :USER_ID, OP_TIME = :NOW", "PROGRESS = 'PG' AND "
				+ "SUSPENDED = 'F' AND CANCELLED = 'F'", "MSG_DOC_CAN_NOT_BE_MODIFIED", null);
			ResolveHelper helper = OrderSupport.resolver("CIV", "CIV_NUM", key);
			// A non-null newKey that differs from key renames the invoice before the delta is
			// saved.
			if (newKey != null && newKey.value != null && !key.equals(newKey.value)) {
				helper.foreignKeyValues = null;
				helper.changeKey(key, newKey.value);
				// The delivery order follows the renamed invoice.
				Sql.update("UPDATE CDO SET CIV_NUM = :NEW_NUM WHERE CIV_NUM = :CIV_NUM", "NEW_NUM", newKey.value, "CIV_NUM",
					key);
				// The delta is then saved under the new number.
				helper = OrderSupport.resolver("CIV", "CIV_NUM", newKey.value);
			}
			// CDO_NUM and CUO_NUM are skipped along with state and stamps, so modify cannot move
			// an invoice to another order.
			helper.omitFields = new String[] {"PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED", "OPR_ID", "OP_TIME",
				"CHKR_ID", "CHK_TIME", "CRR_NUM", "CDO_NUM", "CUO_NUM"};
			helper.save(delta);
			// An unchanged number is returned as the key.
			if (newKey != null && newKey.value == null) {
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

	/** Deletes a pending or confirmed invoice; its delivery order loses the number. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			OrderSupport.validate("CUSTOMER_INVOICE_DELETE", unitId(key), message);
			// The no-op SET makes change a guard: deleting needs a live PG or CN invoice.
			OrderSupport.change("CIV", "CIV_NUM", key, "PROGRESS = PROGRESS", "PROGRESS IN ('PG', 'CN') AND "
				+ "SUSPENDED = 'F' AND CANCELLED = 'F'", "MSG_DOC_CAN_NOT_BE_DELETED", null);
			// The link is cleared before the delete, so no delivery order keeps the number of a
			// deleted invoice.
			Sql.update("UPDATE CDO SET CIV_NUM = NULL WHERE CIV_NUM = :CIV_NUM", "CIV_NUM", key);
			Sql.update("DELETE FROM CIV WHERE CIV_NUM = :CIV_NUM", "CIV_NUM", key);
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CUSTOMER_INVOICE_DELETE",
				new Object[] {key});
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves an invoice from PG to CN.
	 */
	public boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CUSTOMER_INVOICE_CONFIRM", "PROGRESS = 'CN'", "PROGRESS = 'PG'", "MSG_DOC_CAN_NOT_BE_CONFIRMED",
			"confirm", data, message);
	}

	/**
	 * Moves an invoice from CN back to PG.
	 */
	public boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CUSTOMER_INVOICE_REDO", "PROGRESS = 'PG'", "PROGRESS = 'CN'", "MSG_DOC_CAN_NOT_BE_REDONE",
			"redo", data, message);
	}

	/**
	 * Moves an invoice from CN to CK; it becomes effective, with the checker and time stamped.
	 */
	public boolean check(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CUSTOMER_INVOICE_CHECK", "PROGRESS = 'CK', EFFECTIVE = 'T', CHKR_ID = :USER_ID, CHK_TIME = :NOW",
			"PROGRESS = 'CN'", "MSG_DOC_CAN_NOT_BE_CHECKED", "check", data, message);
	}

	/**
	 * Moves an invoice from CK back to CN and clears the check. An invoice a courier receipt
	 * carries (CRR_NUM set) cannot go back.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CUSTOMER_INVOICE_UNCHECK", "PROGRESS = 'CN', EFFECTIVE = 'F', CHKR_ID = NULL, CHK_TIME = NULL",
			"PROGRESS = 'CK' AND CRR_NUM IS NULL", "MSG_DOC_CAN_NOT_BE_UNCHECKED", "uncheck", data,
			message);
	}

	/**
	 * Moves an invoice from CK to PS.
	 */
	public boolean post(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CUSTOMER_INVOICE_POST", "PROGRESS = 'PS'", "PROGRESS = 'CK'", "MSG_DOC_CAN_NOT_BE_POST", "post",
			data, message);
	}

	/**
	 * Moves an invoice from PS back to CK.
	 */
	public boolean unpost(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CUSTOMER_INVOICE_UNPOST", "PROGRESS = 'CK'", "PROGRESS = 'PS'", "MSG_DOC_CAN_NOT_BE_UNPOST",
			"unpost", data, message);
	}

	/** Abolishes an invoice in any progress; its delivery order loses the number. */
	public boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// step adds the live condition to 1 = 1, so only an invoice that is neither suspended nor
		// cancelled can be abolished. Passing null data skips step's reload, so the reload happens
		// after the unlink below.
		boolean done = step(key, "CUSTOMER_INVOICE_ABOLISH", "CANCELLED = 'T', EFFECTIVE = 'F'", "1 = 1",
			"MSG_DOC_CAN_NOT_BE_ABOLISHED", "abolish", null, message);
		try {
			// step catches its own failures and returns false, so the unlink runs only after a
			// successful update.
			if (done) {
				Sql.update("UPDATE CDO SET CIV_NUM = NULL WHERE CIV_NUM = :CIV_NUM", "CIV_NUM", key);
			}
			return done && (data == null || load((String) key, data));
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Suspends an invoice that is not posted. */
	public boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		// Because step adds SUSPENDED = 'F', suspending an already suspended invoice fails.
		return step(key, "CUSTOMER_INVOICE_SUSPEND", "SUSPENDED = 'T'", "PROGRESS <> 'PS'",
			"MSG_DOC_CAN_NOT_BE_SUSPENDED", "suspend", data, message);
	}

	public boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			// This calls change directly because step would add SUSPENDED = 'F', which contradicts
			// the guard. No wedge runs for resume.
			OrderSupport.validate("CUSTOMER_INVOICE_RESUME", unitId(key), message);
			OrderSupport.change("CIV", "CIV_NUM", key, "SUSPENDED = 'F'", "SUSPENDED = 'T'", "MSG_DOC_CAN_NOT_BE_RESUMED",
				null);
			return data == null || load((String) key, data);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** A courier receipt (pushTime: a RecordSet whose first row has CRR_NUM) carries the effective invoice. */
	public boolean dispatch(Object ciKey, Object pushTime, VariantHolder<String> errMsg) {
		try {
			// No privilege check is made here. The no-op SET only guards that the invoice is
			// effective (checked, and not unchecked since) and live.
			OrderSupport.change("CIV", "CIV_NUM", ciKey, "PROGRESS = PROGRESS",
				"EFFECTIVE = 'T' AND SUSPENDED = 'F' AND CANCELLED = 'F'", "MSG_DOC_CAN_NOT_ACTION", "DISPATCH");
			// The receipt number comes from the CRR_NUM field of pushTime's first row.
			Sql.update("UPDATE CIV SET CRR_NUM = :CRR_NUM WHERE CIV_NUM = :CIV_NUM", "CRR_NUM",
				((RecordSet) pushTime).getRecord(0).getField("CRR_NUM").getString(), "CIV_NUM", ciKey);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean reverseDispatch(Object ciKey, Object reversePushTime, VariantHolder<String> errMsg) {
		try {
			// Clears CRR_NUM for any invoice that is not suspended, in any progress, after which
			// uncheck becomes possible again.
			OrderSupport.change("CIV", "CIV_NUM", ciKey, "CRR_NUM = NULL", "SUSPENDED = 'F'",
				"MSG_DOC_CAN_NOT_REVERSE_ACTION", "DISPATCH");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/** A state step of a live (not suspended, not cancelled) invoice; data, when given, gets it as it is now. */
	private boolean step(Object key, String privilege, String set, String condition, String sentence, String wedge,
			VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			// An unknown number fails here, before the update.
			OrderSupport.validate(privilege, unitId(key), message);
			// Each step's own condition is always combined with the live check.
			OrderSupport.change("CIV", "CIV_NUM", key, set, condition + " AND SUSPENDED = 'F' AND CANCELLED = 'F'",
				sentence, null);
			// The wedge is named after the class plus the step, for example ".check", and runs
			// inside the same transaction.
			WedgeManager.run(CustomerInvoiceWaiter.class.getName() + "." + wedge, key);
			return data == null || load((String) key, data);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Loads the invoice num (null: the structure) into the holder's RecordSet, or into the
	 * non-null slots of its RecordSet[] {CIV, lines}; an empty holder gets a RecordSet.
	 */
	private static boolean load(String num, VariantHolder<Object> data) throws Exception {
		// An empty holder gets a single RecordSet, so it receives only the master.
		if (data.value == null) {
			data.value = new RecordSet();
		}
		// A RecordSet[] holder gets its two slots through OrderSupport.sets; a single RecordSet
		// fills slot 0 and loads no lines.
		RecordSet[] sets = data.value instanceof RecordSet[] ? OrderSupport.sets(data, 2)
			: new RecordSet[] {(RecordSet) data.value, null};
		String where = num == null ? " WHERE 1 = 2" : " WHERE A.CIV_NUM = :CIV_NUM";
		// The result comes from the master load when slot 0 exists, otherwise from a SELECT 1
		// probe. A null number is never reported as found.
		boolean found = sets[0] != null ? Sql.load(sets[0], MASTER_SQL + where, "CIV_NUM", num).recordCount() > 0
			: num != null && Sql.value("SELECT 1 FROM CIV WHERE CIV_NUM = :CIV_NUM", "CIV_NUM", num) != null;
		// Lines load only into a slot the caller supplied and do not affect the result. LINES_SQL
		// is extended by DocProductClassSQLExtender with the CDO formula on alias C and ordered by
		// LINE_NUM.
		if (sets[1] != null) {
			Sql.load(sets[1], DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("CDO"), LINES_SQL,
				"C") + (num == null ? " WHERE 1 = 2" : " WHERE X.CIV_NUM = :CIV_NUM") + " ORDER BY A.LINE_NUM", "CIV_NUM",
				num);
		}
		return found;
	}

	/**
	 * Reads the stored UNIT_ID. An unknown number throws the not-exist message, so every action on
	 * it fails early.
	 */
	private static BigDecimal unitId(Object key) throws Exception {
		BigDecimal unitId = Sql.number("SELECT UNIT_ID FROM CIV WHERE CIV_NUM = :CIV_NUM", "CIV_NUM", key);
		if (unitId == null) {
			throw new com.jalratro.econnect.util.IllogicException(OrderSupport.sentence("MSG_DOC_DOES_NOT_EXIST", "CIV",
				key, null));
		}
		return unitId;
	}
}
