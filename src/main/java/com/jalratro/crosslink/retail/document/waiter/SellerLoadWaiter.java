/*
 * Loads seller assignments row by row in one transaction. Each row resolves a shop, then that
 * shop's actual owner, then an employee among that owner's personnel, and writes a SHOP_EMP row
 * keyed by the employee. The first failing row ends the loop, formats its error into message and
 * marks the whole transaction for rollback, so rows already written are undone too.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.SellerLoadHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

/**
 * Loads shop sellers (SHOP_EMP) from rows a user typed or imported, the seller counterpart of
 * ShopLoadWaiter: each row names a shop (SHOP_ID, else SHOP_NUM of the owner OWNER_ID or the
 * session's owner) and an employee (EMPL_ID, else EMPL_NUM among the shop owner's personnel) with
 * the seller's MIN_RT_DISC_RATE and SMPD_CODE. An employee sells in one shop (SHOP_EMP is keyed by
 * EMPL_ID): an employee already loaded moves to the row's shop.
 */
public class SellerLoadWaiter implements SellerLoadHome {
	/** Loads the rows (condition: a RecordSet; data is not read); one bad row undoes them all. */
	public boolean generate(Object data, Object condition, VariantHolder<String> message) throws RemoteException {
		try {
			// The load privilege is checked once for the whole batch, against Global.UNKNOWN_ID
			// rather than against any unit named in the rows.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "SELLER_LOAD",
					Global.UNKNOWN_ID, message)) {
				throw new IllogicException(message.value);
			}
			RecordSet rows = (RecordSet) condition;
			for (int i = 0; i < rows.recordCount(); i++) {
				Record row = rows.getRecord(i);
				BigDecimal ownerId = number(row, "OWNER_ID");
				// A row without OWNER_ID looks its SHOP_NUM up among the session owner's units.
				ownerId = ownerId == null ? Sql.ownerId() : ownerId;
				BigDecimal shopId = number(row, "SHOP_ID");
				if (shopId == null) {
					shopId = Sql.number("SELECT A.SHOP_ID FROM SHOP A INNER JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID AND "
						+ "A.OWNER_ID = B.OWNER_ID) WHERE B.OWNER_ID = :OWNER_ID AND B.UNIT_NUM = :UNIT_NUM", "OWNER_ID",
						ownerId, "UNIT_NUM", string(row, "SHOP_NUM"));
				}
				// The owner is re-read from SHOP, so the employee is always looked up among the
				// shop's own owner's personnel, even when the row gave a different OWNER_ID. A
				// null shopId or an unknown shop leaves ownerId null, and the row fails below.
				ownerId = Sql.number("SELECT OWNER_ID FROM SHOP WHERE SHOP_ID = :SHOP_ID", "SHOP_ID", shopId);
				if (ownerId == null) {
					throw new IllogicException(Sql.unknown("SHOP", shopId != null ? shopId : string(row, "SHOP_NUM")));
				}
				BigDecimal emplId = number(row, "EMPL_ID");
				if (emplId == null) {
					emplId = Sql.number("SELECT A.EMPL_ID FROM EMPLOYEE A INNER JOIN SYS_PRSNL_OWNER B ON (A.EMPL_ID = "
						+ "B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID) WHERE B.OWNER_ID = :OWNER_ID AND B.PRSNL_NUM = :PRSNL_NUM",
						"OWNER_ID", ownerId, "PRSNL_NUM", string(row, "EMPL_NUM"));
				}
				// A given EMPL_ID is still checked against EMPLOYEE, so an id that names no
				// employee fails the row the same way an unknown EMPL_NUM does.
				if (emplId == null || Sql.value("SELECT 1 FROM EMPLOYEE WHERE EMPL_ID = :EMPL_ID", "EMPL_ID", emplId) == null) {
					throw new IllogicException(Sql.unknown("EMPLOYEE", emplId != null ? emplId : string(row, "EMPL_NUM")));
				}
				Object[] values = {"SHOP_ID", shopId, "EMPL_ID", emplId, "MIN_RT_DISC_RATE", number(row, "MIN_RT_DISC_RATE"),
					"SMPD_CODE", string(row, "SMPD_CODE")};
				// The update runs first and the insert only when it matched no row. An employee
				// already in SHOP_EMP therefore keeps a single row and moves to this shop. A null
				// MIN_RT_DISC_RATE or SMPD_CODE in the row overwrites the stored value.
				if (Sql.update("UPDATE SHOP_EMP SET SHOP_ID = :SHOP_ID, MIN_RT_DISC_RATE = :MIN_RT_DISC_RATE, SMPD_CODE = "
						+ ":SMPD_CODE WHERE EMPL_ID = :EMPL_ID", values) == 0) {
					Sql.update("INSERT INTO SHOP_EMP (SHOP_ID, EMPL_ID, MIN_RT_DISC_RATE, SMPD_CODE) VALUES (:SHOP_ID, "
						+ ":EMPL_ID, :MIN_RT_DISC_RATE, :SMPD_CODE)", values);
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * A field missing from the row gives null.
	 */
	private static BigDecimal number(Record row, String field) {
		RecordField f = row.getField(field);
		return f == null ? null : f.getNumber();
	}

	/**
	 * Gives null both when the field is missing and when it holds null.
	 */
	private static String string(Record row, String field) {
		RecordField f = row.getField(field);
		return f == null || f.isNull() ? null : f.getString();
	}
}
