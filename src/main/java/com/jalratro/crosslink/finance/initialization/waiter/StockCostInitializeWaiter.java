/*
 * Maintains per-unit opening stock unit costs in STK_COST_I and applies them to the live costs in
 * STK_COST. getStructure, get and list read entries joined to PROD_CLS through the shared baseSql.
 * flush saves client edits, but only while the account book is opening. stop discards every entry
 * for the unit. finish compares the entries with STK_COST, posts one stock cost adjustment bill
 * per cost group for the differences, and then empties STK_COST_I. The unit comes from the
 * session's OWNER_ID, except in get, where it is part of the key, and the writing methods mark the
 * transaction for rollback on failure.
 */
package com.jalratro.crosslink.finance.initialization.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostAdjustmentBillHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookReadmeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.StockCostInitializeHome;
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

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class StockCostInitializeWaiter implements StockCostInitializeHome {

	/**
	 * Callers either append a WHERE clause or let composeSql add filtering and ordering.
	 */
	private static final String baseSql = "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, "
			+ "B.PROD_CLS_CODE, B.PROD_NAME, B.BRAND_ID, A.UNIT_COST "
			+ "FROM (STK_COST_I A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))";

	@Override
	public boolean getStructure(VariantHolder<Object> recordSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			// A TransientRecordSet is created when the caller passes none. WHERE 1 = 2 matches no
			// rows, so only the column layout is loaded.
			if (recordSets.value == null) {
				recordSets.value = new TransientRecordSet();
			}
			RecordSet recordSet = (RecordSet) recordSets.value;

			Connection connection = TxUnit.getConnection();
			NamedStatement statement = new NamedStatement(connection);
			statement.prepare(
					baseSql
							+ " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	@Override
	public boolean get(Object key, VariantHolder<Object> record,
			VariantHolder<String> message) throws RemoteException {

		try {
			// The key must be an Object[] of unit, cost group and product class, in that order.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			BigDecimal costGrpId = (BigDecimal) ((Object[]) key)[1];
			BigDecimal prodClsId = (BigDecimal) ((Object[]) key)[2];
			if (record != null && record.value == null) {
				record.value = new TransientRecordSet();
			}
			// With a null record holder the method only checks whether the row exists, using
			// resultSet.next.
			RecordSet recordSet = record != null ? (RecordSet) record.value : null;

			Connection connection = TxUnit.getConnection();
			NamedStatement statement = new NamedStatement(connection);
			statement.prepare(
					baseSql
							+ " WHERE A.PROD_CLS_ID = :PROD_CLS_ID"
							+ " AND A.COST_GRP_ID = :COST_GRP_ID" + " AND A.UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setBigDecimal("COST_GRP_ID", costGrpId);
			statement.setBigDecimal("PROD_CLS_ID", prodClsId);
			ResultSet resultSet = statement.executeQuery();

			boolean getResult = true;
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				getResult = recordSet.recordCount() > 0;
			} else {
				getResult = resultSet.next();
			}
			resultSet.close();

			if (!getResult) {
				// On a miss the object is named as cost group and product class, for example
				// "7:42", and false is returned. Unlike the other methods, exceptions here are
				// rethrown as RemoteException.
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("STK_COST_I"), costGrpId + ":" + prodClsId);
			}

			return getResult;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object condition, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The STOCK_COST_INITIALIZE permission is checked for the session unit.
			// recordSet.value must already hold a RecordSet.
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_INITIALIZE", unitId, message)) {
				throw new Exception(message.value);
			}

			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "B.PROD_NAME");
			fieldMap.put("UNIT_COST", "A.UNIT_COST");

			RecordSet rc = ((RecordSet) recordSet.value);
			NamedStatement sn = new NamedStatement(TxUnit.getConnection());
			// The unit filter is always applied, and results are ordered by cost group and then
			// product class code.
			ProvideHelper.composeSql(sn, baseSql, "A.UNIT_ID = :UNIT_ID", "", "",
					"A.COST_GRP_ID, B.PROD_CLS_CODE", condition, fieldMap);
			sn.setBigDecimal("UNIT_ID", unitId);
			RecordSetHelper.loadFromResultSet(sn.executeQuery(), rc);
			sn.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	@Override
	public boolean flush(Object recordSet, VariantHolder<Object> delta,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet drcSet = (DeltaRecordSet) recordSet;
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_INITIALIZE", unitId, message)) {
				throw new Exception(message.value);
			}
			AccountBookReadmeHome accountBookReadmeHome = WaiterFactory.getWaiter(AccountBookReadmeHome.class);
			// Edits are refused with an IllogicException unless AccountBookReadmeHome.isOpening
			// reports true.
			if (!accountBookReadmeHome.isOpening(message)) {
				throw new IllogicException(message.value);
			}

			// ResolveHelper saves the delta into STK_COST_I, supplying UNIT_ID from the session
			// through foreignKeyValues.
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			HashMap map = new HashMap();
			map.put("UNIT_ID", unitId);
			rh.foreignKeyValues = map;
			rh.table = "STK_COST_I";
			rh.option = 1;
			rh.save(drcSet);

			// Get resolved DeltaRecordSet
			DeltaRecordSet drs = new DeltaRecordSet();
			// The resolved record set is copied into a new DeltaRecordSet and returned to the
			// caller through delta.
			RecordSetHelper.saveToDeltaRecordSet(drcSet, drs);
			delta.value = drs;
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Rollback is marked so that a partial save is not committed.
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean stop(VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_INITIALIZE", unitId, message)) {
				throw new Exception(message.value);
			}
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Removes every opening cost entry for the unit, which abandons the initialization.
			statement
					.prepare("DELETE FROM STK_COST_I WHERE UNIT_ID = :UNIT_ID");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.executeUpdate();
			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean finish(VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			AccountBookHome accountBookHome = WaiterFactory.getWaiter(AccountBookHome.class);
			VariantHolder dataHolder = new VariantHolder();
			// Only the first of the three record sets is preset, because only the book header's
			// current fiscal year and period are read from it.
			RecordSet[] bookSets = new RecordSet[3];
			bookSets[0] = new RecordSet();
			dataHolder.value = bookSets;
			if (!accountBookHome.get(unitId, dataHolder, message)) {
				throw new Exception(message.value);
			}
			Record book = ((RecordSet[]) dataHolder.value)[0]
					.getRecord(0);
			BigDecimal currentFiscalYear = book.getField("CUR_FSCL_YEAR").getNumber();
			BigDecimal currentFiscalPeriod = book.getField("CUR_FSCL_PERD").getNumber();

			FiscalPeriodHome fiscalPeriodHome = WaiterFactory.getWaiter(FiscalPeriodHome.class);
			dataHolder.value = new RecordSet();
			if (!fiscalPeriodHome.get(new Object[] { currentFiscalYear, currentFiscalPeriod }, dataHolder, message)) {
				throw new Exception(message.value);
			}
			// The FROM_DATE of the current fiscal period becomes the FSCL_DATE of every adjustment
			// bill.
			Date postedDate = ((RecordSet) dataHolder.value).getRecord(0).getField("FROM_DATE").getDate();

			// Pre-validate
			StockCostAdjustmentBillHome stockCostAdjustmentBillHome = null;
			SysUserPaHome spo = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!spo.validate(null,
					"STOCK_COST_INITIALIZE", unitId, message))
				throw new Exception(message.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			RecordSet rc = new RecordSet();
			// The first branch selects entries whose cost differs from STK_COST or that have no
			// STK_COST row. The second branch selects STK_COST rows that have no entry and sets
			// their target cost to 0. For example, entry (1, A, 10) against STK_COST (1, A, 8) and
			// (1, B, 5) yields (1, A, 10) and (1, B, 0). Ordering by COST_GRP_ID keeps each group
			// contiguous, which the loop below depends on.
			ns
					.prepare("SELECT A.COST_GRP_ID, A.PROD_CLS_ID, A.UNIT_COST FROM (STK_COST_I A LEFT OUTER JOIN STK_COST B ON (A.UNIT_ID = B.UNIT_ID "
							+ "AND A.COST_GRP_ID = B.COST_GRP_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID_1 AND (A.UNIT_COST <> B.UNIT_COST OR B.UNIT_COST IS NULL) "
							+ "UNION ALL "
							+ "SELECT A.COST_GRP_ID, A.PROD_CLS_ID, 0 AS UNIT_COST FROM (STK_COST A LEFT OUTER JOIN STK_COST_I B ON (A.UNIT_ID = B.UNIT_ID "
							+ "AND A.COST_GRP_ID = B.COST_GRP_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID_2 AND B.UNIT_ID IS NULL "
							+ "ORDER BY COST_GRP_ID");
			ns.setBigDecimal("UNIT_ID_1", unitId);
			ns.setBigDecimal("UNIT_ID_2", unitId);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rc);
			ns.close();
			if (rc.recordCount() > 0) {
				// The passkey is granted for the bill calls, and in the finally block it is
				// revoked only if it was not already held, so the caller's prior state is
				// restored.
				boolean hasPasskey = spo.hasPasskey();
				try {
					spo.grantPasskey();

					stockCostAdjustmentBillHome = WaiterFactory
							.getWaiter(StockCostAdjustmentBillHome.class);

					dataHolder.value = new RecordSet[] { new RecordSet(), new RecordSet() };
					// getStructure fills in the empty bill header and item record sets.
					if (!stockCostAdjustmentBillHome.getStructure(dataHolder, message)) {
						throw new RemoteException(message.value);
					}
					RecordSet billRs = ((RecordSet[]) dataHolder.value)[0];
					RecordSet itemsRs = ((RecordSet[]) dataHolder.value)[1];

					// One adjustment bill is posted per cost group; a null record flushes the last group
					BigDecimal previousCostGrpId = Global.UNKNOWN_ID;
					// A bill is posted whenever the cost group changes or the rows run out, and
					// only if items have accumulated. For groups 1, 1, 2, the first row does not
					// trigger a bill because there are no items yet. The third row posts the bill
					// for group 1. When i reaches the record count, r is null, group 2 is posted
					// and the loop exits.
					for (int i = 0;;) {
						Record r = null;
						if (i < rc.recordCount()) {
							r = rc.getRecord(i);
						}

						if ((r == null || r.getField("COST_GRP_ID")
								.getNumber()
								.compareTo(previousCostGrpId) != 0)
								&& itemsRs.recordCount() > 0) {
							Record bill = billRs.append();
							bill.getField("FSCL_DATE").setDate(postedDate);
							bill.getField("COST_GRP_ID").setNumber(previousCostGrpId);
							billRs.post();

							dataHolder = new VariantHolder();
							dataHolder.value = new DeltaRecordSet[] {
									new DeltaRecordSet(), new DeltaRecordSet() };
							RecordSetHelper.saveToDeltaRecordSet(
									billRs,
									((DeltaRecordSet[]) dataHolder.value)[0]);
							RecordSetHelper.saveToDeltaRecordSet(
									itemsRs,
									((DeltaRecordSet[]) dataHolder.value)[1]);

							VariantHolder fhBillCode = new VariantHolder();
							// The bill code returned by add identifies the bill for confirm, check
							// and post. The calls short-circuit, so the first failure stops the
							// chain and its message is thrown.
							if (!stockCostAdjustmentBillHome.add(
									null, dataHolder.value,
									fhBillCode,
									new VariantHolder(), message)
									|| !stockCostAdjustmentBillHome.confirm(
											fhBillCode.value, null,
											message)
									|| !stockCostAdjustmentBillHome.check(
											fhBillCode.value, null,
											message)
									|| !stockCostAdjustmentBillHome.post(
											fhBillCode.value, null,
											message))
								throw new Exception(message.value);

							// Both sets are cleared so that the next group's bill starts empty.
							billRs.clear();
							itemsRs.clear();
						}
						if (r == null) {
							break;
						}
						previousCostGrpId = r.getField("COST_GRP_ID")
								.getNumber();

						Record item = itemsRs.append();
						item.getField("PROD_CLS_ID").setNumber(
										r.getField("PROD_CLS_ID").getNumber());
						item.getField("CUR_UNIT_COST").setNumber(r.getField("UNIT_COST").getNumber());
						itemsRs.post();

						i++;
					}
				} finally {
					if (!hasPasskey) {
						spo.revokePasskey();
					}
				}
			}

			// The statement is reused to clear all entries, whether or not any adjustment was
			// posted.
			ns.prepare("DELETE FROM STK_COST_I WHERE UNIT_ID = :UNIT_ID");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.executeUpdate();
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
