/*
 * Runs the opening stock ledger for the session's fiscal unit, taken from the OWNER_ID session
 * topic. Opening quantities are kept per warehouse and product in the WAREH_STK_I staging table,
 * where they can be read, listed and edited. stop throws the staged rows away, and finish turns
 * them into posted stock adjustment notes before deleting them. Every method except getStructure
 * and get first checks the "STOCK_LEDGER_INTIALIZE" permission for the unit, and flush also needs
 * the account books to still be opening. Failures go into the error holder, and the writing
 * methods mark the transaction for rollback.
 */
package com.jalratro.crosslink.finance.initialization.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookReadmeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.StockLedgerInitializeHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class StockLedgerInitializeWaiter implements StockLedgerInitializeHome {
	/**
	 * Shared base query that callers extend with their own WHERE clause. It joins staging rows to
	 * the warehouse, the unit's code and name, the owner-specific unit number, the product and the
	 * product class. The joins are all inner, so a staging row missing any of these rows is never
	 * returned.
	 */
	private static final String stockLedgerQuery = "SELECT A.WAREH_ID, " +
		"B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME AS WAREH_NAME, " +
		"C.UNIT_NUM AS WAREH_NUM, A.PROD_ID, D.PROD_CODE, E.PROD_NAME, " +
		"E.BRAND_ID, D.EDITION, D.COLOR_ID, D.SPEC_ID, A.STK_ON_HAND " +
		"FROM (((((" + "WAREH_STK_I A INNER JOIN WAREH F ON " +
		"(A.WAREH_ID = F.WAREH_ID)) INNER JOIN " + "SYS_UNIT B ON " +
		"(A.WAREH_ID = B.UNIT_ID)) INNER JOIN " + "SYS_UNIT_OWNER C ON " +
		"(F.WAREH_ID = C.UNIT_ID AND F.OWNER_ID = C.OWNER_ID)) INNER JOIN " +
		"PRODUCT D ON " + "(A.PROD_ID = D.PROD_ID)) INNER JOIN " +
		"PROD_CLS E ON " + "(D.PROD_CLS_ID = E.PROD_CLS_ID))";

	public StockLedgerInitializeWaiter() {
	}

	/**
	 * Adds "WHERE 1 = 2" so the query matches nothing, and only the column layout is loaded into
	 * the record set. A null holder value is first replaced with a new TransientRecordSet.
	 */
	public boolean getStructure(VariantHolder<Object> result,
		VariantHolder<String> error) throws RemoteException {
		try {
			if (result.value == null) {
				result.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet)result.value;
			Connection cn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(cn);
			ns.prepare(StockLedgerInitializeWaiter.stockLedgerQuery +
				" WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> result,
		VariantHolder<String> error) throws RemoteException {
		try {
			// The key must be an Object[] holding the warehouse id and then the product id. Any
			// other shape fails the cast, and that failure leaves as a RemoteException rather than
			// through the error holder.
			BigDecimal warehId = (BigDecimal)((Object[])key)[0];
			BigDecimal prodId = (BigDecimal)((Object[])key)[1];

			if ((result != null) && (result.value == null)) {
				result.value = new TransientRecordSet();
			}

			// With a null result holder, nothing is loaded and only the existence of a row is
			// tested through rs1.next().
			RecordSet rs = (result != null) ? (RecordSet)result.value : null;
			Connection cn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(cn);
			ns.prepare(StockLedgerInitializeWaiter.stockLedgerQuery +
				" WHERE A.WAREH_ID = :WAREH_ID AND A.PROD_ID = :PROD_ID");
			ns.setBigDecimal("WAREH_ID", warehId);
			ns.setBigDecimal("PROD_ID", prodId);

			boolean found;
			ResultSet rs1 = ns.executeQuery();

			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rs1, rs);
				found = rs.recordCount() > 0;
			} else {
				found = rs1.next();
			}

			// A missing row is reported through the error holder and a false return, not an
			// exception, so error must not be null here.
			if (!found) {
				error.value = MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] { DataModel.getDefault().getCaption("WAREH_STK_I"),
					warehId + ":" + prodId });
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object filter, VariantHolder<Object> result,
		VariantHolder<String> error) throws RemoteException {
		try {
			// The OWNER_ID topic is both the unit whose permission is checked and the fiscal unit
			// the rows are filtered by.
			BigDecimal unitId = (BigDecimal)WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHoime = WaiterFactory
				.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHoime.validate(null, "STOCK_LEDGER_INTIALIZE",
					unitId, error)) {
				throw new Exception(error.value);
			}

			// Maps the record set's field names to the qualified columns of the joined query, so
			// composeSql can translate the caller's filter into SQL.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("WAREH_ID", "A.WAREH_ID");
			fieldMap.put("WAREH_CODE", "B.UNIT_CODE");
			fieldMap.put("WAREH_NAME", "B.UNIT_NAME");
			fieldMap.put("WAREH_NUM", "C.UNIT_NUM");
			fieldMap.put("PROD_ID", "A.PROD_ID");
			fieldMap.put("PROD_CODE", "D.PROD_CODE");
			fieldMap.put("PROD_NAME", "E.PROD_NAME");
			fieldMap.put("STK_ON_HAND", "A.STK_ON_HAND");

			// result.value must already hold a RecordSet, because unlike getStructure this method
			// never creates one.
			RecordSet rs = (RecordSet)result.value;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The fixed condition limits rows to warehouses of the session's fiscal unit. Rows are
			// ordered by unit number, then product code.
			ProvideHelper.composeSql(ns,
				StockLedgerInitializeWaiter.stockLedgerQuery,
				"F.FSCL_UNIT_ID = :FSCL_UNIT_ID", "", "",
				"C.UNIT_NUM, D.PROD_CODE", filter, fieldMap);
			ns.setBigDecimal("FSCL_UNIT_ID", unitId);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	public boolean flush(Object data, VariantHolder<Object> changeLog,
		VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet drs = (DeltaRecordSet)data;
			BigDecimal unitId = (BigDecimal)WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHoime = WaiterFactory
				.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHoime.validate(null, "STOCK_LEDGER_INTIALIZE",
					unitId, error)) {
				throw new Exception(error.value);
			}

			AccountBookReadmeHome accountBookReadmeHome = WaiterFactory
				.getWaiter(AccountBookReadmeHome.class);

			// Staged quantities can only be edited while the account books report the opening
			// state. Afterwards the change is refused with an IllogicException.
			if (!accountBookReadmeHome.isOpening(error)) {
				throw new IllogicException(error.value);
			}

			// Applies the client's inserts, updates and deletes straight to WAREH_STK_I on the
			// transaction's connection.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "WAREH_STK_I";
			resolveHelper.option = 1;
			resolveHelper.save(drs);

			// Copies the applied delta into a new set that the caller receives as the change log.
			DeltaRecordSet changeLogDataModel = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, changeLogDataModel);
			changeLog.value = changeLogDataModel;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// Marks the transaction for rollback, so a save that failed partway leaves no rows
			// changed.
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean stop(VariantHolder<String> error) {
		try {
			BigDecimal unitId = (BigDecimal)WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserHome.validate(null, "STOCK_LEDGER_INTIALIZE", unitId, error)) {
				throw new Exception(error.value);
			}
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Deletes every staged row of the unit's warehouses and leaves the real stock in
			// WAREH_STK untouched.
			ns.prepare("DELETE FROM WAREH_STK_I " +
				"WHERE EXISTS (SELECT 1 FROM WAREH " +
				"WHERE WAREH_STK_I.WAREH_ID = WAREH.WAREH_ID " +
				"AND WAREH.FSCL_UNIT_ID = :UNIT_ID)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.executeUpdate();
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean finish(VariantHolder<String> error) {
		try {
			BigDecimal unitId = (BigDecimal)WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
			RecordSet rs = null;

			SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserHome.validate(null, "STOCK_LEDGER_INTIALIZE", unitId, error)) {
				throw new Exception(error.value);
			}

			AccountBookHome accountBookHome = WaiterFactory.getWaiter(AccountBookHome.class);
			// AccountBookHome.get is given an array of three record sets, of which only the first
			// is allocated here and read. Its first record supplies the current fiscal year and
			// period.
			VariantHolder dataModel = new VariantHolder();

			dataModel.value = new RecordSet[3];
			(( RecordSet[])dataModel.value)[0] = new RecordSet();
			if (!accountBookHome.get(unitId, dataModel, error)) {
				throw new Exception(error.value);
			}
			Record accountBook = (( RecordSet[])dataModel.value)[0].getRecord(0);

			BigDecimal fscl_year = accountBook.getField("CUR_FSCL_YEAR").getNumber();
			BigDecimal fscl_perd = accountBook.getField("CUR_FSCL_PERD").getNumber();

			FiscalPeriodHome fiscalPeriodHome = WaiterFactory.getWaiter(FiscalPeriodHome.class);
			dataModel.value = new RecordSet();
			if (!fiscalPeriodHome.get(new Object[] { fscl_year, fscl_perd }, dataModel, error)) {
				throw new Exception(error.value);
			}
			// The start date of the current fiscal period becomes the date of every adjustment
			// note.
			Date fscl_date = ( (RecordSet)dataModel.value).getRecord(0).getField("FROM_DATE").getDate();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The first branch gives the staged quantity minus the current stock, counting missing
			// stock as 0, for pairs where the two differ. The second branch gives the negated
			// stock of products with nonzero current stock and no staged row. For example, staged
			// 10 against stock 7 gives QTY 3, and stock 5 with no staged row gives QTY -5. There
			// is no ORDER BY, so rows of one warehouse that are not adjacent end up in separate
			// notes.
			ns.prepare("SELECT A.OWNER_ID, A.WAREH_ID, B.PROD_ID, B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND) AS QTY " +
						"FROM (WAREH A INNER JOIN WAREH_STK_I B ON (A.WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN WAREH_STK C ON (B.WAREH_ID = C.WAREH_ID AND B.PROD_ID = C.PROD_ID) " +
						"WHERE A.FSCL_UNIT_ID = :UNIT_ID_1 AND B.STK_ON_HAND <> $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND) " +
						"UNION ALL SELECT A.OWNER_ID, A.WAREH_ID, B.PROD_ID, 0 - B.STK_ON_HAND AS QTY " +
						"FROM (WAREH A INNER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN WAREH_STK_I C ON (B.WAREH_ID = C.WAREH_ID AND B.PROD_ID = C.PROD_ID) " +
						"WHERE A.FSCL_UNIT_ID = :UNIT_ID_2 AND B.STK_ON_HAND <> :STK_ON_HAND AND C.WAREH_ID IS NULL");
			ns.setBigDecimal("UNIT_ID_1", unitId);
			ns.setBigDecimal("UNIT_ID_2", unitId);
			ns.setBigDecimal("STK_ON_HAND", BigDecimal.ZERO);

			rs = new RecordSet();
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();

			// When staged and current stock already agree everywhere, no note is written and only
			// the staging rows are deleted.
			if (rs.recordCount() > 0) {
				// Remembers whether the passkey was already held, so the finally block revokes it
				// only if it was granted here.
				boolean hasPasskey = sysUserHome.hasPasskey();
				try {
					sysUserHome.grantPasskey();
					StockAdjustmentNoteHome stockAdjustmentHome = WaiterFactory.getWaiter(StockAdjustmentNoteHome.class);

					RecordSet note = null;
					RecordSet detail = null;
					RecordSet lot = null;
					RecordSet series = null;
					DeltaRecordSet noteDms[] = null;
					VariantHolder vhQueryIn = new VariantHolder();

					VariantHolder vhStructure = new VariantHolder();
					// getStructure is given five record sets; only the first four (note, detail,
					// lot, series) are used below.
					vhStructure.value = new RecordSet[5];
					(( RecordSet[])vhStructure.value)[0] = new RecordSet();
					(( RecordSet[])vhStructure.value)[1] = new RecordSet();
					(( RecordSet[])vhStructure.value)[2] = new RecordSet();
					(( RecordSet[])vhStructure.value)[3] = new RecordSet();
					(( RecordSet[])vhStructure.value)[4] = new RecordSet();
					if (!stockAdjustmentHome.getStructure(vhStructure, error)) {
						throw new Exception(error.value);
					}

					note = ((RecordSet[])vhStructure.value)[0];
					detail = ((RecordSet[])vhStructure.value)[1];
					lot = ((RecordSet[])vhStructure.value)[2];
					series = ((RecordSet[])vhStructure.value)[3];

					// Starting from UNKNOWN_ID makes the first row always count as a warehouse
					// change. Because detail is still empty at that point, nothing is flushed.
					BigDecimal prv_warehId = Global.UNKNOWN_ID;
					BigDecimal prv_refUnitId = Global.UNKNOWN_ID;
					boolean loc_adopted = false;
					BigDecimal rcv_loc_id_blink = null;

					// One pass past the last record flushes the note of the last warehouse.
					for (int i = 0; (i <= rs.recordCount()); ++i) {
						Record r = null;
						if (i < rs.recordCount()) {
							r = rs.getRecord(i);
						}

						// A new warehouse id, or the pass past the end, closes the current group
						// and writes its note if it has any detail lines.
						if (r == null || r.getField("WAREH_ID").getNumber().compareTo(prv_warehId) != 0) {
							if (detail.recordCount() > 0) {
								// Switches the OWNER_ID topic to the owner of the warehouse, so
								// the note is created under that owner. The finally block below
								// puts the session unit back.
								WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prv_refUnitId);

								// Header of the note: the fiscal period start date, bulk stock
								// form, adjustment type "OTH", and the location flag read for this
								// warehouse.
								Record r1 = note.append();
								r1.getField("FSCL_DATE").setDate(fscl_date);
								r1.getField("WAREH_ID").setNumber(prv_warehId);
								r1.getField("STK_FORM").setString(StockForm.BULK);
								r1.getField("SAD_TYPE").setString("OTH");
								r1.getField("LOC_ADOPTED").setString(BoolStr.getString(loc_adopted));
								r1.post();

								noteDms = new DeltaRecordSet[4];
								noteDms[0] = new DeltaRecordSet();
								noteDms[1] = new DeltaRecordSet();
								noteDms[2] = new DeltaRecordSet();
								noteDms[3] = new DeltaRecordSet();
								RecordSetHelper.saveToDeltaRecordSet(note,
										noteDms[0]);
								RecordSetHelper.saveToDeltaRecordSet(detail,
										noteDms[1]);
								RecordSetHelper.saveToDeltaRecordSet(lot,
										noteDms[2]);
								RecordSetHelper.saveToDeltaRecordSet(series,
										noteDms[3]);

								// add fills vhQueryIn with the new note's key. That key then
								// drives confirm, check and post in that order, and any failing
								// step aborts the whole finish.
								vhQueryIn.value = null;
								if (!stockAdjustmentHome.add(null, noteDms, vhQueryIn, new VariantHolder(), error)) {
									throw new Exception(error.value);
								}

								if (!stockAdjustmentHome.confirm(vhQueryIn.value, null, error)) {
									throw new Exception(error.value);
								}

								if (!stockAdjustmentHome.check(vhQueryIn.value, null, error)) {
									throw new Exception(error.value);
								}

								if (!stockAdjustmentHome.post(vhQueryIn.value, null, error)) {
									throw new Exception(error.value);
								}

								// Clearing the buffers and rcv_loc_id_blink makes the next
								// warehouse start a fresh note and look up its own location.
								note.clear();
								detail.clear();
								lot.clear();
								series.clear();
								rcv_loc_id_blink = null;
							}
						}

						if (r == null) {
							break;
						}

						prv_warehId = r.getField("WAREH_ID").getNumber();
						prv_refUnitId = r.getField("OWNER_ID").getNumber();

						// The warehouse is looked up only once per group, because rcv_loc_id_blink
						// stays set until the group's note is written.
						if (rcv_loc_id_blink == null) {
							WarehouseHome warehouseHome = WaiterFactory.getWaiter(WarehouseHome.class);
							VariantHolder vhfacility = new VariantHolder();
							vhfacility.value = new RecordSet();

							// If the warehouse cannot be read, lines fall back to GLOBAL_ID, and
							// loc_adopted keeps whatever value the previous warehouse left.
							if (!warehouseHome.get(prv_warehId, vhfacility, error)) {
								rcv_loc_id_blink = Global.GLOBAL_ID;
							} else {
								Record r1 = ((RecordSet)vhfacility.value).getRecord(0);

								// When the warehouse uses locations, every line goes to its
								// receiving location; otherwise lines use GLOBAL_ID.
								loc_adopted = BoolStr.getBoolean(r1.getField("LOC_ADOPTED").getString());
								if (loc_adopted) {
									rcv_loc_id_blink = r1.getField("RCV_LOC_ID").getNumber();
								} else {
									rcv_loc_id_blink = Global.GLOBAL_ID;
								}
							}
						}

						// One detail line is added per difference row, with the signed quantity
						// from the query, so a single note can both add and remove stock.
						Record r1 = detail.append();
						r1.getField("PROD_ID").setNumber(r.getField("PROD_ID").getNumber());
						r1.getField("QTY").setNumber(r.getField("QTY").getNumber());
						r1.getField("LOC_ID").setNumber(rcv_loc_id_blink);
						r1.post();
					}
				} finally {
					if (!hasPasskey) {
						sysUserHome.revokePasskey();
					}

					// Runs even when posting fails, so later calls in the session see the fiscal
					// unit again rather than the last warehouse owner.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}

			// The statement object is prepared again after its earlier close. The staging rows are
			// deleted only after every note has posted, and a failure before this point rolls back
			// the notes and the deletion together.
			ns.prepare("DELETE FROM WAREH_STK_I " +
				"WHERE EXISTS (SELECT 1 FROM WAREH " +
				"WHERE WAREH_STK_I.WAREH_ID = WAREH.WAREH_ID " +
				"AND WAREH.FSCL_UNIT_ID = :UNIT_ID)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.executeUpdate();
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();

			return false;
		}
	}
}
