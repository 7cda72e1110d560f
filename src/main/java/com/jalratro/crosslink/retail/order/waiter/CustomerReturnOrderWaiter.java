package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerReturnOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The customer return order (CRO): goods of a customer delivery order (CDO_NUM) of a customer
 * order (CUO_NUM) coming back, registered at REG_WAREH_ID and received into RCV_WAREH_ID. Key:
 * CRO_NUM (the receiving calls of DocReceivable get {RCV_UNIT_ID, CRO_NUM}). Record sets: [0] CRO,
 * [1] CRO_DTL, [2] CRO_UID. Progress: PG -> CN (confirm) -> CK (check, effective) -> UT
 * (undertake, when CUSTOMER_RETURN_ORDER_UNDERTAKE_CONTROL asks for it) -> RR (registered at the
 * registration warehouse) -> AC (accepted: given back); a customer handing the goods in at a shop
 * submits the order (SB) instead. An accepted order, or a submitted one whose goods are already in
 * the receiving warehouse, is received: RG (a receipt note is made) -> RD. When the goods are
 * back (given back, or submitted into the receiving warehouse) they are booked as returned on the
 * delivery order and the customer order; lines with RPL_MARK T are to be delivered again.
 * RFS_KIND/RFS_RSN/RFS_DESC mark a refused order.
 */
public class CustomerReturnOrderWaiter implements CustomerReturnOrderHome {
	private static final String MASTER_SQL = "SELECT A.CRO_NUM, A.DOC_DATE, A.FSCL_DATE, A.CUO_NUM, E.RCC_ID, "
		+ "E.SHOP_ID, A.CDO_NUM, A.RCV_UNIT_ID, A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, "
		+ "D.UNIT_NAME AS RCV_WAREH_NAME, A.RCV_FSCL_UNIT_ID, F.UNIT_CODE AS RCV_FSCL_UNIT_CODE, "
		+ "F.UNIT_NAME AS RCV_FSCL_UNIT_NAME, A.REG_UNIT_ID, A.REG_WAREH_ID, P.UNIT_NUM AS REG_WAREH_NUM, "
		+ "Q.UNIT_NAME AS REG_WAREH_NAME, A.REQD_DATE, A.RTN_WAY, A.RTN_KIND, A.RTN_RSN, A.RTN_DESC, A.FWDR_ID, "
		+ "G.UNIT_CODE AS FWDR_CODE, G.UNIT_NAME AS FWDR_NAME, A.TRK_NUM, A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, "
		+ "A.CUST_DIST, A.CUST_ADDR, A.TTL_QTY, A.TTL_VAL, A.TTL_RCV_QTY, A.TTL_RCV_VAL, A.PNT_DDT, A.STL_TH_VAL, "
		+ "A.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, L.PRSNL_CODE AS CHKR_CODE, "
		+ "L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, N.PRSNL_CODE AS EXTR_CODE, N.FULL_NAME AS EXTR_NAME, "
		+ "A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.RFS_KIND, A.RFS_RSN, A.RFS_DESC, "
		+ "A.REMARKS FROM CRO A LEFT OUTER JOIN CUO E ON (A.CUO_NUM = E.CUO_NUM) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.RCV_WAREH_ID = C.UNIT_ID AND A.RCV_UNIT_ID = C.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER P ON (A.REG_WAREH_ID = P.UNIT_ID AND A.REG_UNIT_ID = P.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT Q ON (A.REG_WAREH_ID = Q.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_FSCL_UNIT_ID = F.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT G ON (A.FWDR_ID = G.UNIT_ID) LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID) LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)";

	private static final String DETAIL_SQL = "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, "
		+ "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, "
		+ "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.QTY, B.VAL, B.RCV_QTY, B.RCV_VAL, B.RPL_MARK, B.RTV_QTY, "
		+ "B.RTV_VAL, B.APP_QTY, B.APP_VAL, B.RTG_QTY, B.RTG_VAL, B.REMARKS FROM CRO_DTL B "
		+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID) "
		+ "WHERE B.CRO_NUM = :CRO_NUM ORDER BY B.LINE_NUM";

	private static final String UID_SQL = "SELECT PROD_UID, PROD_ID, QTY FROM CRO_UID WHERE CRO_NUM = :CRO_NUM";

	/** The goods of the return as given back to the orders: replacement lines are to be delivered again. */
	private static final String RETURNED_SQL = "SELECT PROD_ID, QTY, VAL, CASE WHEN RPL_MARK = 'T' THEN QTY "
		+ "ELSE 0 END AS RPL_QTY, CASE WHEN RPL_MARK = 'T' THEN VAL ELSE 0 END AS RPL_VAL FROM CRO_DTL "
		+ "WHERE CRO_NUM = :CRO_NUM AND QTY <> 0";

	/** A live, unrefused order: not suspended, not cancelled. */
	private static final String LIVE = " AND SUSPENDED = 'F' AND CANCELLED = 'F'";

	private static final Map<String, String> FIELDS = new HashMap<String, String>();

	static {
		for (String item : MASTER_SQL.substring(7, MASTER_SQL.indexOf(" FROM CRO A")).split(", ")) {
			String[] parts = item.trim().split(" AS ");
			FIELDS.put(parts.length > 1 ? parts[1] : parts[0].substring(2), parts[0]);
		}
	}

	public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			load(null, OrderSupport.sets(data, 3));
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
		try {
			if (load(num(key), OrderSupport.sets(data, 3))) {
				return true;
			}
			message.value = OrderSupport.sentence("MSG_DOC_DOES_NOT_EXIST", "CRO", num(key), null);
			return false;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/** The return orders of the session owner, as registering or receiving unit. */
	public boolean list(Object condition, VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException {
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_VIEW", Global.UNKNOWN_ID, message);
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(statement, MASTER_SQL, "(A.RCV_UNIT_ID = :UNIT_ID OR A.REG_UNIT_ID = :UNIT_ID)", "",
				"", "A.CRO_NUM", condition, FIELDS);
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
	 * Adds a return order from its deltas ([0] one new master, [1] lines, [2] product UIDs); the
	 * number is key or the next CRO_NUM. Lines without a number are numbered in their order.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("RETAIL.ORDER");
			DeltaRecordSet[] deltas = (DeltaRecordSet[]) data;
			if (deltas[0].recordCount() != 1 || deltas[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record master = deltas[0].getNewRecord(0);
			BigDecimal warehId = master.getField("RCV_WAREH_ID").getNumber();
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_ADD", warehId, message);
			String num = key != null ? (String) key
				: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("CRO_NUM",
					Global.GLOBAL_ID, 1);
			Map<String, Object> init = new HashMap<String, Object>();
			OrderSupport.set(master, init, "DOC_DATE", OrderSupport.today(), false);
			OrderSupport.set(master, init, "RCV_FSCL_UNIT_ID", Sql.number("SELECT FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID = "
				+ ":WAREH_ID", "WAREH_ID", warehId), false);
			OrderSupport.set(master, init, "PROGRESS", "PG", true);
			for (String flag : new String[] {"EFFECTIVE", "SUSPENDED", "CANCELLED"}) {
				OrderSupport.set(master, init, flag, "F", true);
			}
			OrderSupport.set(master, init, "OPR_ID", OrderSupport.userId(), true);
			OrderSupport.set(master, init, "OP_TIME", OrderSupport.now(), true);
			for (int i = 0; deltas.length > 1 && deltas[1] != null && i < deltas[1].recordCount(); i++) {
				OrderSupport.set(deltas[1].getNewRecord(i), new HashMap<String, Object>(), "LINE_NUM", new BigDecimal(i + 1),
					false);
			}
			ResolveHelper helper = OrderSupport.resolver("CRO", "CRO_NUM", num);
			helper.initValues = init;
			helper.save(deltas[0]);
			saveLines(num, deltas);
			WedgeManager.run(CustomerReturnOrderWaiter.class.getName() + ".add", num);
			if (newKey != null) {
				newKey.value = num;
			}
			if (newData != null) {
				newData.value = deltas;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Saves the changes of a pending (PG) return order; state and stamps change only through the actions. */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] deltas = (DeltaRecordSet[]) data;
			String num = num(key);
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_MODIFY", warehId(num), message);
			OrderSupport.change("CRO", "CRO_NUM", num, "OPR_ID = :USER_ID, OP_TIME = :NOW", "PROGRESS = 'PG'" + LIVE,
				"MSG_DOC_CAN_NOT_BE_MODIFIED", null);
			if (deltas[0] != null && deltas[0].recordCount() > 0) {
				ResolveHelper helper = OrderSupport.resolver("CRO", "CRO_NUM", num);
				helper.omitFields = new String[] {"PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED", "OPR_ID", "OP_TIME",
					"CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME", "RFS_KIND", "RFS_RSN", "RFS_DESC", "TTL_RCV_QTY",
					"TTL_RCV_VAL"};
				helper.save(deltas[0]);
			}
			saveLines(num, deltas);
			if (newKey != null) {
				newKey.value = num;
			}
			if (newData != null) {
				newData.value = deltas;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Deletes a pending or confirmed return order with its lines and UIDs. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			String num = num(key);
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_DELETE", warehId(num), message);
			OrderSupport.change("CRO", "CRO_NUM", num, "PROGRESS = PROGRESS", "PROGRESS IN ('PG', 'CN')" + LIVE,
				"MSG_DOC_CAN_NOT_BE_DELETED", null);
			for (String table : new String[] {"CRO_UID", "CRO_DTL", "CRO"}) {
				Sql.update("DELETE FROM " + table + " WHERE CRO_NUM = :CRO_NUM", "CRO_NUM", num);
			}
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "CUSTOMER_RETURN_ORDER_DELETE",
				new Object[] {num});
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CONFIRM", "PROGRESS = 'CN'", "PROGRESS = 'PG'", "MSG_DOC_CAN_NOT_BE_CONFIRMED", null, data,
			message);
	}

	public boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "REDO", "PROGRESS = 'PG'", "PROGRESS = 'CN'", "MSG_DOC_CAN_NOT_BE_REDONE", null, data, message);
	}

	public boolean check(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "CHECK", "PROGRESS = 'CK', EFFECTIVE = 'T', CHKR_ID = :USER_ID, CHK_TIME = :NOW",
			"PROGRESS = 'CN'", "MSG_DOC_CAN_NOT_BE_CHECKED", null, data, message);
	}

	public boolean uncheck(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "UNCHECK", "PROGRESS = 'CN', EFFECTIVE = 'F', CHKR_ID = NULL, CHK_TIME = NULL",
			"PROGRESS = 'CK'", "MSG_DOC_CAN_NOT_BE_UNCHECKED", null, data, message);
	}

	/** A carrier undertakes to bring the goods back: CK -> UT. */
	public boolean undertake(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "UNDERTAKE", "PROGRESS = 'UT'", "PROGRESS = 'CK' AND RFS_KIND IS NULL",
			"MSG_DOC_CAN_NOT_ACTION", "UNDERTAKE", data, message);
	}

	public boolean reverseUndertake(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "UNDERTAKE", "PROGRESS = 'CK'", "PROGRESS = 'UT'", "MSG_DOC_CAN_NOT_REVERSE_ACTION",
			"UNDERTAKE", data, message);
	}

	/** Refuses an effective order not yet back (reasonKey: a map of RFS_KIND, RFS_RSN and RFS_DESC). */
	public boolean refuse(Object key, Object reasonKey, VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			Map reason = (Map) reasonKey;
			String num = num(key);
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_REFUSE", warehId(num), message);
			OrderSupport.expect(Sql.update("UPDATE CRO SET RFS_KIND = :RFS_KIND, RFS_RSN = :RFS_RSN, RFS_DESC = :RFS_DESC "
				+ "WHERE CRO_NUM = :CRO_NUM AND PROGRESS IN ('CK', 'UT', 'RR', 'SB') AND RFS_KIND IS NULL" + LIVE, "RFS_KIND",
				reason.get("RFS_KIND"), "RFS_RSN", reason.get("RFS_RSN"), "RFS_DESC", reason.get("RFS_DESC"), "CRO_NUM",
				num), "MSG_DOC_CAN_NOT_BE_REFUSED", "CRO", num, null);
			WedgeManager.run(CustomerReturnOrderWaiter.class.getName() + ".refuse", num);
			return data == null || load(num, OrderSupport.sets(data, 3));
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean reverseRefuse(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "REFUSE", "RFS_KIND = NULL, RFS_RSN = NULL, RFS_DESC = NULL", "RFS_KIND IS NOT NULL",
			"MSG_DOC_CAN_NOT_REVERSE_ACTION", "REFUSE", data, message);
	}

	/** Abolishes an order whose goods are not back yet. */
	public boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "ABOLISH", "CANCELLED = 'T', EFFECTIVE = 'F'", "PROGRESS IN ('PG', 'CN', 'CK', 'UT', 'RR')",
			"MSG_DOC_CAN_NOT_BE_ABOLISHED", null, data, message);
	}

	public boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "SUSPEND", "SUSPENDED = 'T'", "PROGRESS NOT IN ('RD', 'PI', 'PS')",
			"MSG_DOC_CAN_NOT_BE_SUSPENDED", null, data, message);
	}

	public boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			String num = num(key);
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_RESUME", warehId(num), message);
			OrderSupport.change("CRO", "CRO_NUM", num, "SUSPENDED = 'F'", "SUSPENDED = 'T' AND CANCELLED = 'F'",
				"MSG_DOC_CAN_NOT_BE_RESUMED", null);
			return data == null || load(num, OrderSupport.sets(data, 3));
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * The customer hands the goods in at a shop (the registration warehouse): CK or UT -> SB,
	 * executed by the user now. When that is the receiving warehouse the goods are back at once.
	 * The overdue arguments are not read: the order's own lines are what is handed in.
	 */
	public boolean submit(Object key, Object overdueProcessKey, Object overdueProcessPermissibility,
			VariantHolder<String> message) {
		try {
			String num = num(key);
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_SUBMIT", warehId(num), message);
			OrderSupport.change("CRO", "CRO_NUM", num, "PROGRESS = 'SB', EXTR_ID = :USER_ID, EXEC_TIME = :NOW",
				"PROGRESS IN ('CK', 'UT') AND RFS_KIND IS NULL" + LIVE, "MSG_DOC_CAN_NOT_ACTION", "SUBMIT");
			if (atReceiver(num)) {
				giveBack(num, Sql.load(null, RETURNED_SQL, "CRO_NUM", num), false, false, message);
			}
			WedgeManager.run(CustomerReturnOrderWaiter.class.getName() + ".submit", num);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean reverseSubmit(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			String num = num(key);
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_SUBMIT", warehId(num), message);
			OrderSupport.change("CRO", "CRO_NUM", num, "PROGRESS = '" + checkedState() + "', EXTR_ID = NULL, EXEC_TIME = NULL", "PROGRESS = 'SB'" + LIVE, "MSG_DOC_CAN_NOT_REVERSE_ACTION", "SUBMIT");
			if (atReceiver(num)) {
				giveBack(num, Sql.load(null, RETURNED_SQL, "CRO_NUM", num), true, true, message);
			}
			return data == null || load(num, OrderSupport.sets(data, 3));
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** The goods arrived at the registration warehouse: CK or UT -> RR. */
	public boolean register(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "REGISTER", "PROGRESS = 'RR'", "PROGRESS IN ('CK', 'UT') AND RFS_KIND IS NULL",
			"MSG_DOC_CAN_NOT_ACTION", "REGISTER", data, message);
	}

	public boolean reverseRegister(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "REGISTER", "PROGRESS = '" + checkedState() + "'", "PROGRESS = 'RR'",
			"MSG_DOC_CAN_NOT_REVERSE_ACTION", "REGISTER", data, message);
	}

	/** The registration warehouse turns the whole registered order down (refusal kind O, order). */
	public boolean reject(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "REJECT", "RFS_KIND = 'O'", "PROGRESS = 'RR' AND RFS_KIND IS NULL", "MSG_DOC_CAN_NOT_ACTION",
			"REJECT", data, message);
	}

	public boolean reverseReject(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
		return step(key, "REJECT", "RFS_KIND = NULL", "PROGRESS = 'RR' AND RFS_KIND = 'O' AND RFS_RSN IS NULL",
			"MSG_DOC_CAN_NOT_REVERSE_ACTION", "REJECT", data, message);
	}

	/** A receipt note for the accepted (or submitted-into-place) goods was made: -> RG. */
	public boolean startReceive(Object key, VariantHolder<String> error) {
		try {
			OrderSupport.change("CRO", "CRO_NUM", num(key), "PROGRESS = 'RG'", "(PROGRESS = 'AC' OR (PROGRESS = 'SB' AND "
				+ "RTN_WAY = 'S' AND RCV_WAREH_ID = REG_WAREH_ID)) AND RFS_KIND IS NULL" + LIVE,
				"MSG_DOC_CAN_NOT_START_RECEIVE", null);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/** The receipt note went away: RG -> AC (SB for goods handed in at the receiving warehouse). */
	public boolean stopReceive(Object key, VariantHolder<String> error) {
		try {
			OrderSupport.change("CRO", "CRO_NUM", num(key), "PROGRESS = CASE WHEN RTN_WAY = 'S' AND RCV_WAREH_ID = "
				+ "REG_WAREH_ID AND EXTR_ID IS NOT NULL THEN 'SB' ELSE 'AC' END", "PROGRESS = 'RG'",
				"MSG_DOC_CAN_NOT_STOP_RECEIVE", null);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/** The goods were received (params: RecordSet[] whose [0] holds PROD_ID, QTY and VAL): RG -> RD. */
	public boolean receive(Object key, Object params, VariantHolder<String> error) {
		try {
			String num = num(key);
			OrderSupport.change("CRO", "CRO_NUM", num, "PROGRESS = 'RD'", "PROGRESS = 'RG'", "MSG_DOC_CAN_NOT_RECEIVE",
				null);
			received(num, params, BigDecimal.ONE);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean reverseReceive(Object key, Object params, VariantHolder<String> error) {
		try {
			String num = num(key);
			OrderSupport.change("CRO", "CRO_NUM", num, "PROGRESS = 'RG'", "PROGRESS = 'RD'",
				"MSG_DOC_CAN_NOT_REVERSE_RECEIVE", null);
			received(num, params, BigDecimal.ONE); // the reversing note sends its lines negated
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * The receiving warehouse accepted the goods (params: RecordSet[] {lines with PROD_ID, QTY,
	 * VAL, RPL_QTY, RPL_VAL; UIDs}): -> AC, and they are booked as returned on the orders.
	 */
	public boolean giveBack(Object key, Object params, VariantHolder<String> error) {
		try {
			String num = num(key);
			OrderSupport.change("CRO", "CRO_NUM", num, "PROGRESS = 'AC'", "PROGRESS IN ('CK', 'UT', 'RR', 'SB') AND "
				+ "RFS_KIND IS NULL" + LIVE, "MSG_DOC_CAN_NOT_ACTION", "GIVE_BACK");
			giveBack(num, ((RecordSet[]) params)[0], false, false, error);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Takes the acceptance back (params: the same sets, negated): AC -> the state before it. */
	public boolean reverseGiveBack(Object key, Object params, VariantHolder<String> error) {
		try {
			String num = num(key);
			OrderSupport.change("CRO", "CRO_NUM", num, "PROGRESS = CASE WHEN RTN_WAY = 'S' AND EXTR_ID IS NOT NULL THEN "
				+ "'SB' WHEN REG_WAREH_ID <> RCV_WAREH_ID AND EXTR_ID IS NULL THEN 'RR' ELSE '" + checkedState() + "' END",
				"PROGRESS = 'AC'" + LIVE, "MSG_DOC_CAN_NOT_REVERSE_ACTION", "GIVE_BACK");
			giveBack(num, ((RecordSet[]) params)[0], false, true, error);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Counts the live return orders of the to-do kind ending todoType (TO_CONFIRM, TO_CHECK,
	 * TO_UNDERTAKE, TO_RECEIVE; any other: all) for the receiving warehouses ids (null: all), and
	 * gives the filter as marshalled text.
	 */
	public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			ConditionTree tree = new ConditionTree(new ConditionJointNode("AND"));
			if (todoType.endsWith("TO_CONFIRM") || todoType.endsWith("TO_CHECK") || todoType.endsWith("TO_UNDERTAKE")) {
				leaf(tree, tree.getRoot(), "PROGRESS", 22, "=", todoType.endsWith("TO_CONFIRM") ? "PG"
					: todoType.endsWith("TO_CHECK") ? "CN" : "CK");
			} else if (todoType.endsWith("TO_RECEIVE")) {
				leaf(tree, tree.getRoot(), "PROGRESS", 22, "IN", new String[] {"AC", "SB"});
			}
			leaf(tree, tree.getRoot(), "CANCELLED", 22, "=", "F");
			leaf(tree, tree.getRoot(), "SUSPENDED", 22, "=", "F");
			leaf(tree, tree.getRoot(), "RFS_KIND", 22, "ISN", null);
			if (ids != null && ids.length > 0) {
				ConditionJointNode any = new ConditionJointNode("OR");
				tree.addChildLast(tree.getRoot(), any);
				for (BigDecimal id : ids) {
					leaf(tree, any, "RCV_WAREH_ID", 1, "=", id);
				}
			}
			HashMap<String, Object> condition = new HashMap<String, Object>();
			condition.put("filter", tree);
			count.value = Sql.list(null, "SELECT COUNT(*) AS CNT FROM CRO A", "", "", condition).getRecord(0)
				.getField("CNT").getNumber().intValue();
			filter.value = new String(tree.marshal(), "UTF-8");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** The state step action (privilege CUSTOMER_RETURN_ORDER_action) of a live order. */
	private boolean step(Object key, String action, String set, String condition, String sentence, String caption,
			VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			String num = num(key);
			OrderSupport.validate("CUSTOMER_RETURN_ORDER_" + action, warehId(num), message);
			OrderSupport.change("CRO", "CRO_NUM", num, set, condition + LIVE, sentence, caption);
			WedgeManager.run(CustomerReturnOrderWaiter.class.getName() + "." + action.toLowerCase(), num);
			return data == null || load(num, OrderSupport.sets(data, 3));
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Books the returned lines (negated first when negate) on the order's delivery order (which adds
	 * them to its RTN totals) and customer order, as a giving back or, when reverse, as taking one
	 * back.
	 */
	private void giveBack(String num, RecordSet lines, boolean negate, boolean reverse, VariantHolder<String> message)
			throws Exception {
		RecordSet order = Sql.load(null, "SELECT CUO_NUM, CDO_NUM FROM CRO WHERE CRO_NUM = :CRO_NUM", "CRO_NUM", num);
		String cdoNum = order.getRecord(0).getField("CDO_NUM").getString();
		String cuoNum = order.getRecord(0).getField("CUO_NUM").getString();
		RecordSet delivered = new RecordSet();
		BigDecimal sign = negate ? BigDecimal.ONE.negate() : BigDecimal.ONE;
		for (int i = 0; i < lines.recordCount(); i++) {
			Record line = lines.getRecord(i);
			for (String field : new String[] {"QTY", "VAL", "RPL_QTY", "RPL_VAL"}) {
				if (line.getField(field) != null) {
					line.getField(field).setNumber(OrderSupport.zero(line.getField(field).getNumber()).multiply(sign));
				}
			}
			RecordSet row = Sql.load(null, "SELECT CDO_NUM, LINE_NUM, PROD_ID, :QTY AS QTY, "
				+ ":VAL AS VAL FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND PROD_ID = :PROD_ID",
				"QTY", line.getField("QTY").getNumber(), "VAL", line.getField("VAL").getNumber(), "CDO_NUM", cdoNum,
				"PROD_ID", line.getField("PROD_ID").getNumber());
			if (row.recordCount() == 0) {
				throw new IllogicException(OrderSupport.sentence("MSG_INVALID_OBJECT", "PRODUCT",
					line.getField("PROD_ID").getNumber(), null));
			}
			if (i == 0) {
				delivered = new RecordSet(row.getFormat());
			}
			delivered.append().copyFrom(row.getRecord(0), null);
		}
		if (lines.recordCount() == 0) {
			return;
		}
		CustomerDeliveryOrderHome cdo = WaiterFactory.getWaiter(
			CustomerDeliveryOrderHome.class);
		CustomerOrderHome cuo = WaiterFactory.getWaiter(CustomerOrderHome.class);
		RecordSet[] cdoLines = new RecordSet[] {delivered};
		RecordSet[] cuoLines = new RecordSet[] {lines};
		if (!(reverse ? cdo.reverseGiveBack(cdoNum, cdoLines, message) : cdo.giveBack(cdoNum, cdoLines, message))
				|| !(reverse ? cuo.reverseGiveBack(cuoNum, cuoLines, message) : cuo.giveBack(cuoNum, cuoLines, message))) {
			throw new IllogicException(message.value);
		}
	}

	/** Adds sign times the received lines (params: RecordSet[] whose [0] holds PROD_ID, QTY, VAL) to RCV_QTY/VAL. */
	private static void received(String num, Object params, BigDecimal sign) throws Exception {
		RecordSet lines = params instanceof RecordSet[] ? ((RecordSet[]) params)[0] : (RecordSet) params;
		for (int i = 0; lines != null && i < lines.recordCount(); i++) {
			Record line = lines.getRecord(i);
			OrderSupport.expect(Sql.update("UPDATE CRO_DTL SET RCV_QTY = COALESCE(RCV_QTY, 0) + :QTY, RCV_VAL = "
				+ "COALESCE(RCV_VAL, 0) + :VAL WHERE CRO_NUM = :CRO_NUM AND PROD_ID = :PROD_ID", "QTY",
				OrderSupport.zero(line.getField("QTY").getNumber()).multiply(sign), "VAL",
				OrderSupport.zero(line.getField("VAL").getNumber()).multiply(sign), "CRO_NUM", num, "PROD_ID",
				line.getField("PROD_ID").getNumber()), "MSG_INVALID_OBJECT", "PRODUCT", line.getField("PROD_ID")
				.getNumber(), null);
		}
		totals(num);
	}

	private static void saveLines(String num, DeltaRecordSet[] deltas) throws Exception {
		if (deltas.length > 1 && deltas[1] != null) {
			OrderSupport.saveRows("CRO_DTL", "CRO_NUM", num, "PROD_ID", deltas[1]);
		}
		if (deltas.length > 2 && deltas[2] != null) {
			OrderSupport.saveRows("CRO_UID", "CRO_NUM", num, "PROD_UID", deltas[2]);
		}
		totals(num);
	}

	private static void totals(String num) throws Exception {
		Sql.update("UPDATE CRO SET TTL_QTY = (SELECT COALESCE(SUM(QTY), 0) FROM CRO_DTL WHERE CRO_NUM = :CRO_NUM), TTL_VAL "
			+ "= (SELECT COALESCE(SUM(VAL), 0) FROM CRO_DTL WHERE CRO_NUM = :CRO_NUM), TTL_RCV_QTY = (SELECT "
			+ "COALESCE(SUM(RCV_QTY), 0) FROM CRO_DTL WHERE CRO_NUM = :CRO_NUM), TTL_RCV_VAL = (SELECT "
			+ "COALESCE(SUM(RCV_VAL), 0) FROM CRO_DTL WHERE CRO_NUM = :CRO_NUM) WHERE CRO_NUM = :CRO_NUM", "CRO_NUM", num);
	}

	private static boolean load(String num, RecordSet[] sets) throws Exception {
		String where = num == null ? " WHERE 1 = 2" : " WHERE A.CRO_NUM = :CRO_NUM";
		boolean found = sets[0] != null ? Sql.load(sets[0], MASTER_SQL + where, "CRO_NUM", num).recordCount() > 0
			: num != null && Sql.value("SELECT 1 FROM CRO WHERE CRO_NUM = :CRO_NUM", "CRO_NUM", num) != null;
		if (sets[1] != null) {
			Sql.load(sets[1], DETAIL_SQL, "CRO_NUM", num);
		}
		if (sets[2] != null) {
			Sql.load(sets[2], UID_SQL, "CRO_NUM", num);
		}
		return found;
	}

	/** Whether the goods are handed in where they are received. */
	private static boolean atReceiver(String num) throws Exception {
		return Sql.value("SELECT 1 FROM CRO WHERE CRO_NUM = :CRO_NUM AND RCV_WAREH_ID = REG_WAREH_ID", "CRO_NUM", num)
			!= null;
	}

	/** The checked state a step taken back returns to: UT when undertaking is mandatory, else CK. */
	private static String checkedState() {
		return "M".equals(WaiterFactory.getWaiter(SysParameterHome.class).getValue(
			"CUSTOMER_RETURN_ORDER_UNDERTAKE_CONTROL")) ? "UT" : "CK";
	}

	private static void leaf(ConditionTree tree, Object parent, String name, int type, String operator, Object value) {
		ConditionLeafNode leaf = new ConditionLeafNode(name, type, operator);
		if (value instanceof String[]) {
			leaf.setStringList((String[]) value);
		} else if (value instanceof String) {
			leaf.setString((String) value);
		} else if (value != null) {
			leaf.setNumber((BigDecimal) value);
		}
		tree.addChildLast((ConditionJointNode) parent, leaf);
	}

	/** The return order's number: the key, or the last element of a {unit, number} key. */
	private static String num(Object key) {
		return key instanceof Object[] ? (String) ((Object[]) key)[((Object[]) key).length - 1] : (String) key;
	}

	private static BigDecimal warehId(String num) throws Exception {
		BigDecimal warehId = Sql.number("SELECT RCV_WAREH_ID FROM CRO WHERE CRO_NUM = :CRO_NUM", "CRO_NUM", num);
		if (warehId == null) {
			throw new IllogicException(OrderSupport.sentence("MSG_DOC_DOES_NOT_EXIST", "CRO", num, null));
		}
		return warehId;
	}
}
