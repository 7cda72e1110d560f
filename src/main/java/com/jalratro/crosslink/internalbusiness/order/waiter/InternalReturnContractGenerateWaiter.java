/*
 * Turns selected returnable internal-business lines into internal return contracts, and lists
 * which lines can still be returned. listReturnable builds one of four SQL queries, chosen by
 * BXI_ENABLED and GROUP_BY, and loads the rows into the caller's record set. generate takes such
 * rows and groups them by document number or by delivering warehouse. For each group it fills a
 * header, detail lines and, when BXI_ENABLED is "T", box lines, then adds one contract through
 * InternalReturnContractHome and may confirm and check it. Both methods check the same permission
 * first and report failure through the message holder and a false result.
 */
package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.config.homeintf.IrcTypeHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalReturnContractGenerateHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalReturnContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Holds no fields. Each call keeps its work in locals and reaches the database through the
 * connection of the current TxUnit.
 */
public class InternalReturnContractGenerateWaiter implements InternalReturnContractGenerateHome {

	/**
	 * Criteria must be a HashMap with BXI_ENABLED, GROUP_BY, PROGRESS and IRC_TYPE strings; a
	 * missing one ends in an exception that is caught and returned as false. Source is a
	 * RecordSet, and an empty one returns true before anything is created.
	 */
	@Override
	public boolean generate(Object criteria, Object source, VariantHolder<String> message) throws RemoteException {

		// Starts as true so the finally block revokes nothing when the method fails before the
		// passkey state is read.
		boolean hadPasskey = true;
		SysUserPaHome paHome = null;
		try {

			java.math.BigDecimal unitId = (java.math.BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The permission is checked against the owner unit from the session context, and its
			// message is rethrown so the catch block formats it.
			if (!paHome.validate(null, "INTERNAL_RETURN_CONTRACT_GENERATE", unitId, message)) {
				throw new Exception(message.value);
			}

			HashMap criteriaMap = (HashMap) criteria;
			String bxiEnabled = (String) criteriaMap.get("BXI_ENABLED");
			String groupBy = (String) criteriaMap.get("GROUP_BY");
			String progress = (String) criteriaMap.get("PROGRESS");
			String ircType = (String) criteriaMap.get("IRC_TYPE");

			Record sourceLine = null;
			RecordSet sourceLines = (RecordSet) source;
			if (sourceLines.recordCount() == 0) {
				return true;
			}

			InternalReturnContractHome returnContractHome = WaiterFactory
					.getWaiter(InternalReturnContractHome.class);

			IrcTypeHome ircTypeHome = WaiterFactory.getWaiter(IrcTypeHome.class);

			// One delta per record set handed to add: header, detail and box lines. The fourth
			// slot is passed along without being filled.
			DeltaRecordSet[] deltas = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			VariantHolder keyHolder = new VariantHolder();
			VariantHolder structureHolder = new VariantHolder();

			// getStructure fills these transient sets. The first three are then used as the
			// header, detail and box sets for every group.
			structureHolder.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), null };
			if (!returnContractHome.getStructure(structureHolder, message)) {
				throw new Exception(message.value);
			}

			RecordSet headerSet = ((RecordSet[]) structureHolder.value)[0];
			RecordSet detailSet = ((RecordSet[]) structureHolder.value)[1];
			RecordSet bxiSet = ((RecordSet[]) structureHolder.value)[2];

			// Maps each group key to "receivingWarehouse;remarks" from the first source line seen
			// with that key; later lines of the same group do not change it. RCV_WAREH_ID 12 with
			// REMARKS "urgent" gives "12;urgent". A null receiving warehouse stores only the
			// UNKNOWN_ID text, with no remarks.
			HashMap groups = new HashMap();
			for (int i = 0; i < sourceLines.recordCount(); i++) {
				sourceLine = sourceLines.getRecord(i);
				String groupKey = null;

				if (groupBy.equals("DOC")) {
					groupKey = sourceLine.getField("IBC_NUM").getString();
				} else {
					// In warehouse mode the key is the number's text, and it is parsed back into a
					// BigDecimal when the group is processed.
					groupKey = sourceLine.getField("DELIV_WAREH_ID").getNumber().toString();
				}
				String groupValue = sourceLine.getField("RCV_WAREH_ID").isNull() ? Global.UNKNOWN_ID.toString()
						: sourceLine.getField("RCV_WAREH_ID").getNumber().toString().concat(";")
								.concat(sourceLine.getField("REMARKS").isNull() ? "" : sourceLine.getField("REMARKS").getString());

				if (!groups.containsKey(groupKey)) {
					groups.put(groupKey, groupValue);
				}

			}

			VariantHolder ircTypeHolder = new VariantHolder();
			ircTypeHolder.value = new TransientRecordSet();

			// The record of the chosen contract type supplies the starting header values copied in
			// for every group.
			if (!ircTypeHome.get(ircType, ircTypeHolder, message)) {
				throw new Exception(message.value);
			}

			RecordSet ircTypeRecords = (RecordSet) ircTypeHolder.value;

			NamedStatement stmt = null;
			RecordSet bxiProducts = null;

			stmt = new NamedStatement(TxUnit.getConnection());

			// Box mode expands each source line into products: every product of the line's class,
			// colour and edition whose spec has an EGN_TBL_DTL row for the line's EGN_STR. Each
			// product's quantity is the spec quantity times the line's boxes, so BOX 4 with a spec
			// quantity of 3 gives QTY 12. Because the WHERE clause tests B.EGN_STR, only products
			// with a matching row come back.
			if (bxiEnabled.equals("T")) {
				stmt.prepare(
						"SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, B.EGN_STR, A.SPEC_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");

				bxiProducts = new RecordSet();

			}

			// Records whether the passkey was already held, so the finally block revokes it only
			// when this call granted it.
			hadPasskey = paHome.hasPasskey();
			paHome.grantPasskey();

			String[] columns = null;
			if (groupBy.equals("DOC")) {
				columns = new String[] { "IBC_NUM" };
			} else {
				columns = new String[] { "DELIV_WAREH_ID" };
			}

			// Indexes the same column that forms the group key, so all source lines of a group are
			// found without rescanning the set.
			Index index = new Index(columns);
			index.build(sourceLines);

			// REMARKS is left out when copying into box and product lines; the group's remarks go
			// to the header instead.
			HashMap skippedFields = new HashMap();
			skippedFields.put("REMARKS", null);

			int j = 0;
			// Group keys come from a HashMap, so contracts are created in hash order, not in the
			// order of the source lines.
			for (int i = 0; i < groups.keySet().size(); i++) {
				Record bxiLine = null;
				Record detailLine = null;
				Record headerLine = null;

				String ibcNum = null;
				java.math.BigDecimal delivWarehId = null;
				String key = (String) groups.keySet().toArray()[i];

				if (groupBy.equals("DOC")) {
					ibcNum = key;
				} else {
					delivWarehId = new java.math.BigDecimal(key);
				}

				// 获取关联基础单据              
				Record[] records = index.list(groupBy.equals("DELIV_WAREH") ? new Object[] { delivWarehId } : new Object[] { key });
				// A group with no indexed lines gets no contract, and the loop moves on without
				// touching the record sets.
				if (records == null) {
					continue;
				}

				// 获取收货仓库与备注
				String[] groupValues = ((String) groups.get((Object) key)).split(";");

				j = 0;
				while (j < records.length) {
					sourceLine = records[j];
					// 通过物理规格循环,获取对应的外部条码

					java.math.BigDecimal fnlprice = null;
					java.math.BigDecimal taxrate = null;
					java.math.BigDecimal mkunitprice = null;

					java.math.BigDecimal unitprice = null;
					java.math.BigDecimal discrate = null;

					if (bxiEnabled.equals("T")) {
						// Each source line is kept as a box line. Its prices are saved so that new
						// product lines created from it carry the same prices.
						bxiLine = bxiSet.append();

						bxiLine.copyFrom(sourceLine, skippedFields);

						bxiLine.post();

						// 缓存IBC单据的信息
						unitprice = sourceLine.getField("UNIT_PRICE").getNumber();
						discrate = sourceLine.getField("DISC_RATE").getNumber();
						fnlprice = sourceLine.getField("FNL_PRICE").getNumber();
						taxrate = sourceLine.getField("TAX_RATE").getNumber();
						mkunitprice = sourceLine.getField("MK_UNIT_PRICE").getNumber();

						stmt.setBigDecimal("PROD_CLS_ID", sourceLine.getField("PROD_CLS_ID").getNumber());
						stmt.setBigDecimal("COLOR_ID", sourceLine.getField("COLOR_ID").getNumber());
						stmt.setString("EDITION", sourceLine.getField("EDITION").getString());
						stmt.setString("EGN_STR", sourceLine.getField("EGN_STR").getString());
						stmt.setBigDecimal("BOX", sourceLine.getField("BOX").getNumber());

						RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiProducts);

						// 合并同类项
						for (int m = 0; m < bxiProducts.recordCount(); m++) {
							Record bxiProduct = bxiProducts.getRecord(m);

							// Product lines are merged by PROD_CODE across all source lines of the
							// current group, because the detail set is emptied only after each
							// contract is added.
							int idx = -1;
							if (detailSet.recordCount() > 0) {
								idx = detailSet.locate(0, "PROD_CODE", bxiProduct.getField("PROD_CODE").getString(), 0);

							}

							// On a merge the quantity is added and VAL, MKV and TAX are recomputed
							// from the current source line's prices. An existing QTY of 12 plus 6
							// gives 18, and with FNL_PRICE 10, VAL becomes 180.
							if (idx >= 0) {
								java.math.BigDecimal totalQty = detailSet.getRecord(idx).getField("QTY").getNumber()
										.add(bxiProduct.getField("QTY").getNumber());
								detailSet.getRecord(idx).getField("QTY").setNumber(totalQty);
								detailSet.getRecord(idx).getField("VAL")
										.setNumber(sourceLine.getField("FNL_PRICE").getNumber().multiply(totalQty));
								detailSet.getRecord(idx).getField("MKV")
										.setNumber(sourceLine.getField("MK_UNIT_PRICE").getNumber().multiply(totalQty));
								// TAX is the tax contained in a tax-inclusive value: VAL times the
								// rate, divided by one plus the rate, rounded half up to two
								// places. VAL 30 at rate 0.13 gives 3.9 / 1.13 = 3.4513, stored as
								// 3.45.
								detailSet.getRecord(idx).getField("TAX").setNumber(detailSet.getRecord(idx).getField("VAL")
										.getNumber().multiply(sourceLine.getField("TAX_RATE").getNumber())
										.divide(sourceLine.getField("TAX_RATE").getNumber().add(BigDecimal.ONE), 2,
												BigDecimal.ROUND_HALF_UP));
							} else {
								detailLine = detailSet.append();
								detailLine.copyFrom(bxiProduct, skippedFields);

								detailLine.getField("UNIT_PRICE").setNumber(unitprice);
								detailLine.getField("DISC_RATE").setNumber(discrate);
								detailLine.getField("FNL_PRICE").setNumber(fnlprice);
								detailLine.getField("TAX_RATE").setNumber(taxrate);
								detailLine.getField("MK_UNIT_PRICE").setNumber(mkunitprice);

								detailLine.getField("VAL").setNumber(
										fnlprice.multiply(detailLine.getField("QTY").getNumber()));

								detailLine.getField("MKV").setNumber(
										mkunitprice.multiply(detailLine.getField("QTY").getNumber()));
								detailLine.getField("TAX").setNumber(
										(detailLine.getField("VAL").getNumber().multiply(taxrate)).divide(
												taxrate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
								detailLine.post();
							}
						}

					} else {
						// Without boxes, each source line becomes one detail line with all of its
						// fields. VAL, MKV and TAX are computed from that line's own QTY and
						// prices.
						detailLine = detailSet.append();
						detailLine.copyFrom(sourceLine, null);

						detailLine.getField("VAL").setNumber(
								sourceLine.getField("FNL_PRICE").getNumber()
										.multiply(sourceLine.getField("QTY").getNumber()));

						detailLine.getField("MKV").setNumber(
								sourceLine.getField("MK_UNIT_PRICE").getNumber()
										.multiply(sourceLine.getField("QTY").getNumber()));

						detailLine.getField("TAX").setNumber(
								detailLine.getField("VAL").getNumber()
										.multiply(sourceLine.getField("TAX_RATE").getNumber())
										.divide(sourceLine.getField("TAX_RATE").getNumber().add(BigDecimal.ONE), 2,
												BigDecimal.ROUND_HALF_UP));
						detailLine.post();
					}
					j++;
				}

				// The UNKNOWN_ID text written while grouping is turned back into a null receiving
				// warehouse here.
				java.math.BigDecimal rcvWarehId = groupValues[0].equals(Global.UNKNOWN_ID.toString()) ? null
						: new java.math.BigDecimal(groupValues[0]);

				headerLine = headerSet.append();
				// Only the first record of the contract type result is used, and the fields set
				// below overwrite what it supplied.
				headerLine.copyFrom(ircTypeRecords.getRecord(0), null);

				headerLine.getField("UNIT_ID").setNumber(unitId);

				// A warehouse equal to UNKNOWN_ID is stored as null, the same as a missing one.
				headerLine.getField("DELIV_WAREH_ID").setNumber(
						delivWarehId == null || delivWarehId.compareTo(Global.UNKNOWN_ID) == 0 ? null
								: delivWarehId);
				headerLine.getField("RCV_WAREH_ID").setNumber(
						rcvWarehId == null || rcvWarehId.compareTo(Global.UNKNOWN_ID) == 0 ? null : rcvWarehId);

				headerLine.getField("IRC_TYPE").setString(ircType);

				if (ibcNum != null) {
					headerLine.getField("IBC_NUM").setString(ibcNum);
				}

				headerLine.getField("BXI_ENABLED").setString(bxiEnabled);

				// split drops trailing empty strings, so "12;" yields one element and REMARKS is
				// not set. "12;urgent" yields two elements and sets REMARKS to "urgent".
				if (groupValues.length > 1) {
					if (groupValues[1].length() > 0) {
						headerLine.getField("REMARKS").setString(groupValues[1]);
					}
				}

				headerLine.post();

				// Header and detail changes are turned into deltas, and the whole contract is
				// added in one call. keyHolder receives the key that confirm and check use.
				RecordSetHelper.saveToDeltaRecordSet(headerSet, deltas[0]);

				RecordSetHelper.saveToDeltaRecordSet(detailSet, deltas[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxiSet, deltas[2]);

				// If add, confirm or check fails, the code throws. That stops the loop and leads
				// to the catch block, which requests a rollback.
				if (!returnContractHome.add(null, deltas, keyHolder, null, message)) {
					throw new Exception(message.value);
				}

				// With PROGRESS "CK" the new contract is confirmed and then checked, both by the
				// key that add returned. Any other value leaves the contract as added.
				if (progress.equals("CK")) {
					if (!returnContractHome.confirm(keyHolder.value, null, message)) {
						throw new Exception(message.value);
					}

					if (!returnContractHome.check(keyHolder.value, null, message)) {
						throw new Exception(message.value);
					}
				}

				// 重置数据集及请求包
				deltas[0].clear();
				// Clearing the deltas and record sets here keeps the next group's contract from
				// repeating this group's lines.
				deltas[1].clear();
				deltas[2].clear();

				headerSet.clear();
				detailSet.clear();
				bxiSet.clear();

			}

			// 回收参数化语句
			stmt.close();

			return true;
		} catch (Exception e) {
			// 格式化事务异常
			ExceptionFormat.format(e, message);

			// 事务回滚
			TxUnit.setRollback();

			// 返回错误
			return false;
		} finally {
			// The passkey is revoked on success and on failure alike, unless it was held before
			// the call. A caught exception has already been formatted into message, and a rollback
			// requested, before false is returned.
			if (!hadPasskey) {
				paHome.revokePasskey();
			}
		}

	}

	/**
	 * Criteria must hold GROUP_BY and BXI_ENABLED, and fields carries the client's filters.
	 * result.value must already be a RecordSet, which receives the rows.
	 */
	@Override
	public boolean listReturnable(Object criteria, Object fields, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			RecordSet records = (RecordSet) result.value;

			java.math.BigDecimal unitId = (java.math.BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Unlike generate, the permission check here passes UNKNOWN_ID rather than the owner
			// unit.
			if (!paHome.validate(null, "INTERNAL_RETURN_CONTRACT_GENERATE", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			HashMap criteriaMap = (HashMap) criteria;

			String groupBy = (String) criteriaMap.get("GROUP_BY");

			String bxiEnabled = (String) criteriaMap.get("BXI_ENABLED");

			// Maps client field names to qualified columns so that filters in fields resolve
			// against the aliased joins.
			HashMap columns = new HashMap();
			columns.put("PROD_ID", "C.PROD_ID");
			columns.put("PROD_CODE", "D.PROD_CODE");
			columns.put("PROD_CLS_ID", "D.PROD_CLS_ID");
			columns.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
			columns.put("PROD_NAME", "E.PROD_NAME");

			columns.put("PROD_CAT_ID", "E.PROD_CAT_ID");
			columns.put("BRAND_ID", "E.BRAND_ID");
			columns.put("YEAR_VAL", "E.YEAR_VAL");

			columns.put("COLOR_ID", "D.COLOR_ID");
			columns.put("SPEC_ID", "D.SPEC_ID");
			columns.put("EDITION", "D.EDITION");

			columns.put("SPEC_GRP_ID", "E.SPEC_GRP_ID");
			columns.put("DOC_DATE", "A.DOC_DATE");

			columns.put("BXI_ENABLED", "A.BXI_ENABLED");
			columns.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			columns.put("DELIV_WAREH_NUM", "X.UNIT_NUM");
			columns.put("DELIV_WAREH_NAME", "Y.UNIT_NAME");
			columns.put("IBC_NUM", "A.IBC_NUM");
			columns.put("EGN_STR", "A.EGN_STR");
			columns.put("SAT_ID", "A.SAT_ID");
			columns.put("SAT_NUM", "A.SAT_NUM");

			// The fixed condition limits rows to the session owner's unit, to the requested
			// BXI_ENABLED value with its quotes doubled, and to EFFECTIVE 'T'. Only the warehouse
			// queries fill groupColumns and having.
			String select = "";
			String groupColumns = "";
			String having = "";
			String order = "";
			String keyOrder = "";

			// 强制过滤本企业、状态有效的单据
			String where = "A.UNIT_ID = " + unitId + " AND A.BXI_ENABLED = '" + bxiEnabled.replace("'", "''") + "' AND A.EFFECTIVE = '" + "T" + "'";

			// 查询非表体外部条码
			if (bxiEnabled.equals("F")) {
				// Without boxes, DOC mode returns one row per IBC_DTL line whose received quantity
				// exceeds the quantity already returned, with nulls read as 0. QTY comes back as 0
				// in every row, and generate reads QTY from its source rows.
				if (groupBy.equals("DOC")) {
					select = "SELECT A.IBC_NUM, A.DOC_DATE, A.DELIV_FSCL_UNIT_ID, A.RCV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, " + "X.UNIT_NUM AS DELIV_WAREH_NUM, Y.UNIT_NAME AS DELIV_WAREH_NAME, " + "A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, C.PROD_ID, C.UNIT_PRICE, "
							+ "C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE," + "E.SPEC_GRP_ID, E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, C.RCV_QTY, C.RR_QTY, " + "0 AS QTY "
							+ "FROM (((((((IBC A INNER JOIN IBC_DTL C ON (A.IBC_NUM = C.IBC_NUM)) INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.DELIV_WAREH_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (A.DELIV_WAREH_ID = Y.UNIT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (A.UNIT_ID = V.OWNER_ID AND A.RCV_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) ";

					where = where + " AND $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) > $IIF$(C.RR_QTY IS NULL, 0, C.RR_QTY)";
				} else {
					// Warehouse mode sums received and returned quantities per warehouse and
					// product and keeps the lowest of each price, so one row may cover lines from
					// several documents. The HAVING clause keeps only products whose total
					// received exceeds their total returned.
					select = "SELECT A.DELIV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, " + "X.UNIT_NUM AS DELIV_WAREH_NUM, Y.UNIT_NAME AS DELIV_WAREH_NAME, C.PROD_ID, MIN(C.UNIT_PRICE) AS UNIT_PRICE, "
							+ "MIN(C.DISC_RATE) AS DISC_RATE, MIN(C.FNL_PRICE) AS FNL_PRICE, MIN(C.TAX_RATE) AS TAX_RATE, MIN(C.MK_UNIT_PRICE) AS MK_UNIT_PRICE, D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE,"
							+ "E.SPEC_GRP_ID, E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, " + "SUM($IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)) AS RCV_QTY, "
							+ "SUM($IIF$(C.RR_QTY IS NULL, 0, C.RR_QTY)) AS RR_QTY, 0 AS QTY " + "FROM (((((IBC A INNER JOIN IBC_DTL C ON (A.IBC_NUM = C.IBC_NUM)) "
							+ "INNER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.DELIV_WAREH_ID = X.UNIT_ID)) INNER JOIN SYS_UNIT Y ON (A.DELIV_WAREH_ID = Y.UNIT_ID)) "
							+ "INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ";

					having = "SUM($IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)) > SUM($IIF$(C.RR_QTY IS NULL, 0, C.RR_QTY))";

					groupColumns = "A.DELIV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, " + "X.UNIT_NUM, Y.UNIT_NAME, C.PROD_ID, D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE, " + "E.SPEC_GRP_ID, E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL";
				}
			}

			// 查询表体外部条码
			else {

				// Box mode reads IBC_BXI lines counted in boxes. Subquery D supplies the prices:
				// the highest of each price among the document's IBC_DTL lines whose product is in
				// the same class. G is the unit whose ID is the number after the first '@' in
				// EGN_STR; there is no such unit when EGN_STR has no '@'.
				if (groupBy.equals("DOC")) {
					select = "SELECT A.IBC_NUM, A.DOC_DATE, A.DELIV_FSCL_UNIT_ID, A.RCV_FSCL_UNIT_ID, A.DELIV_WAREH_ID," + " X.UNIT_NUM AS DELIV_WAREH_NUM, Y.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME,"
							+ " C.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, E.QTY_DIGIT, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, S.SAT_NUM, C.UNIT_QTY, C.REQD_DATE, "
							+ "0 AS BOX, $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) AS RCV_BOX, $IIF$(C.RR_BOX IS NULL, 0, C.RR_BOX) AS RR_BOX, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, D.UNIT_PRICE, "
							+ "D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE FROM (((((((((IBC A INNER JOIN IBC_BXI C ON (A.IBC_NUM = C.IBC_NUM)) INNER JOIN PROD_CLS E ON (C.PROD_CLS_ID = E.PROD_CLS_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.DELIV_WAREH_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (A.DELIV_WAREH_ID = Y.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER V "
							+ "ON (A.UNIT_ID = V.OWNER_ID AND A.RCV_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) LEFT OUTER JOIN "
							+ "(SELECT A.IBC_NUM, C.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, "
							+ "MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM IBC_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID) GROUP BY A.IBC_NUM, C.PROD_CLS_ID) D " + "ON (C.IBC_NUM = D.IBC_NUM AND C.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT S ON (C.SAT_ID = S.SAT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(C.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(C.EGN_STR, $POS$(C.EGN_STR, '@') + 1, $STRLEN$(C.EGN_STR))), NULL))) ";

					where = where + " AND $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) > $IIF$(C.RR_BOX IS NULL, 0, C.RR_BOX)";

				} else {

					// Box warehouse mode adds up received and returned boxes over the grouped
					// columns, which include warehouse, class, colour, edition and EGN_STR. It
					// keeps the lowest of each class price.
					select = "SELECT A.DELIV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, X.UNIT_NUM AS DELIV_WAREH_NUM, Y.UNIT_NAME AS DELIV_WAREH_NAME, C.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, E.QTY_DIGIT, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL,"
							+ " C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, S.SAT_NUM, C.UNIT_QTY, C.REQD_DATE, 0 AS BOX, SUM($IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX)) AS RCV_BOX, SUM($IIF$(C.RR_BOX IS NULL, 0, C.RR_BOX)) AS RR_BOX, "
							+ "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, MIN(D.UNIT_PRICE) AS UNIT_PRICE, MIN(D.DISC_RATE) AS DISC_RATE, MIN(D.FNL_PRICE) AS FNL_PRICE,"
							+ " MIN(D.TAX_RATE) AS TAX_RATE, MIN(D.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM (((((((IBC A INNER JOIN IBC_BXI C ON (A.IBC_NUM = C.IBC_NUM)) "
							+ "INNER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.DELIV_WAREH_ID = X.UNIT_ID)) INNER JOIN SYS_UNIT Y ON (A.DELIV_WAREH_ID = Y.UNIT_ID)) INNER JOIN PROD_CLS E ON (C.PROD_CLS_ID = E.PROD_CLS_ID)) "
							+ "LEFT OUTER JOIN (SELECT A.IBC_NUM, C.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, "
							+ "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM IBC_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID) GROUP BY A.IBC_NUM, C.PROD_CLS_ID) D ON "
							+ "(C.IBC_NUM = D.IBC_NUM AND C.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT S ON (C.SAT_ID = S.SAT_ID)) LEFT OUTER JOIN SYS_UNIT G ON "
							+ "(G.UNIT_ID = $IIF$($POS$(C.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(C.EGN_STR, $POS$(C.EGN_STR, '@') + 1, $STRLEN$(C.EGN_STR))), NULL))) ";

					having = "SUM($IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX)) > SUM($IIF$(C.RR_BOX IS NULL, 0, C.RR_BOX))";

					groupColumns = "A.DELIV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, X.UNIT_NUM, Y.UNIT_NAME, C.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, E.QTY_DIGIT, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL,"
							+ " C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, S.SAT_NUM, C.UNIT_QTY, C.REQD_DATE, G.UNIT_CODE, G.UNIT_NAME";

				}
			}

			// All parts, including empty ones, are passed so ProvideHelper can add the client
			// filters from fields to the fixed condition.
			ProvideHelper.composeSql(stmt, select, where, groupColumns, having, order, keyOrder, fields, columns);

			// Rows load into the caller's record set with BOX or QTY at 0. generate later binds
			// BOX from these rows when it expands boxes.
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);

			// 回收参数化语句
			stmt.close();

		} catch (Exception e) {
			// 格式化事务异常
			ExceptionFormat.format(e, message);

			// 返回错误
			return false;
		}
		return true;
	}

}
