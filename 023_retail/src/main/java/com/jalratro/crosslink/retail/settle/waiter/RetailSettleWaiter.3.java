package com.jalratro.crosslink.retail.settle.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

public class RetailSettleWaiter implements RetailSettleHome {
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(RetailSettleWaiter.class.getPackage().getName() + ".Res");

	/**
	 * 撤消零售结算。
	 * 
	 * @param rccId
	 *            零售结算规则ID
	 * @param unitId
	 *            商业单位ID
	 * @param settleDate
	 *            结算日期
	 * @param cascade
	 *            级联操作
	 * @param errorHolder
	 *            错误
	 * @return boolean
	 */

	public boolean unsettle(String rccId, BigDecimal unitId, Date settleDate,
			boolean cascade, VariantHolder<String> errorHolder) {
	  SysUserPaHome suph=null;
	  boolean hadPasskey=false;
	  try {
	  AttributeJudger.checkEnabled("RETAIL.SETTLE");

		suph = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		if (!suph.validate(null, "RETAIL_UNSETTLE", Global.UNKNOWN_ID,
					errorHolder)) {
	        throw new Exception((String) errorHolder.value);
	    }

		
		BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
		NamedStatement statement = new NamedStatement(
				TxUnit.getConnection());
		// The no-op UPDATE only tests whether the control row exists; when it touches no row, the
		// row is inserted with no LAST_STL_DATE so the SELECT below always finds one.
		statement.prepare("UPDATE RST_CTRL SET LAST_STL_DATE = LAST_STL_DATE WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
		statement.setString("RCC_ID", rccId);
		statement.setBigDecimal("UNIT_ID", unitId);
		if (statement.executeUpdate() == 0) {
			statement.prepare("INSERT INTO RST_CTRL (RCC_ID, UNIT_ID) VALUES (:RCC_ID, :UNIT_ID)");
			statement.setString("RCC_ID", rccId);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.executeUpdate();
		}
		java.sql.Date lastStlDate = null;
		statement.prepare("SELECT LAST_STL_DATE FROM RST_CTRL WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
		statement.setString("RCC_ID", rccId);
		statement.setBigDecimal("UNIT_ID", unitId);
		ResultSet resultSet = statement.executeQuery();
		if (resultSet.next()) {
			lastStlDate = resultSet.getDate("LAST_STL_DATE");
		}
		resultSet.close();
		// A missing or null LAST_STL_DATE becomes the epoch, so a unit that was never settled
		// takes the early return below.
		if (lastStlDate == null) {
			lastStlDate = new java.sql.Date(0);
		}
		// Nothing is undone when the unit is settled only up to settleDate or earlier. For
		// example, LAST_STL_DATE 2 and settleDate 5 returns true with no changes.
		if (lastStlDate.compareTo(settleDate) <= 0) {
			return true;
		}
		String unitHierId = null;
		statement.prepare("SELECT UNIT_HIER_ID FROM RCC WHERE RCC_ID = :RCC_ID");
		statement.setString("RCC_ID", rccId);
		resultSet = statement.executeQuery();
		if (resultSet.next()) {
			unitHierId = resultSet.getString("UNIT_HIER_ID");
		}
		resultSet.close();
		BigDecimal parentUnitId = null;
		statement.prepare("SELECT OWNER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
		statement.setString("UNIT_HIER_ID", unitHierId);
		statement.setBigDecimal("UNIT_ID", unitId);
		resultSet = statement.executeQuery();
		if (resultSet.next()) {
			parentUnitId = resultSet.getBigDecimal("OWNER_ID");
		}
		resultSet.close();
		// The passkey is granted for the inner document calls. It is revoked in the outer finally
		// only when it was not held on entry, so a passkey held by a caller stays in place.
		hadPasskey = suph.hasPasskey();
		suph.grantPasskey();
		if (parentUnitId != null) {
			// The unit cannot be unsettled past a date the parent has already settled beyond,
			// because the parent's settlement rows depend on this unit's days.
			statement.prepare("SELECT 1 FROM RST_CTRL WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND LAST_STL_DATE > :LAST_STL_DATE");
			statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
					.getTime()));
			statement.setString("RCC_ID", rccId);
			statement.setBigDecimal("UNIT_ID", parentUnitId);
			resultSet = statement.executeQuery();
			boolean exceedsLimit = resultSet.next();
			resultSet.close();
			if (exceedsLimit) {
				throw new Exception(
						MessageFormat.format(messageBundle
								.getString("MSG_UNSETTLE_DATE_EXCEEDS_LIMIT"),
								new Object[] { settleDate }));
			}
		}
		VariantHolder variantHolder = new VariantHolder();
		VariantHolder structHolder = new VariantHolder();
		GoodsDeliveryNoteHome gdnh = (GoodsDeliveryNoteHome) WaiterFactory
				.getWaiter(GoodsDeliveryNoteHome.class);
		GoodsReceiptNoteHome grnh = (GoodsReceiptNoteHome) WaiterFactory
				.getWaiter(GoodsReceiptNoteHome.class);

		// Only slots 0 (header) and 1 (detail) are filled by getStructure; the empty record sets
		// obtained here are reused as templates for every reversal document below.
		structHolder.value = new RecordSet[] { new RecordSet(),
				new RecordSet(), null, null, null };
		if (!grnh.getStructure((VariantHolder<RecordSet[]>) structHolder,
				errorHolder)) {
			throw new Exception((String) errorHolder.value);
		}
		RecordSet grnRshHeader = ((RecordSet[]) structHolder.value)[0];
		RecordSet grnRshDetail = ((RecordSet[]) structHolder.value)[1];

		structHolder.value = new RecordSet[] { new RecordSet(),
				new RecordSet(), null, null, null };
		if (!gdnh.getStructure((VariantHolder<RecordSet[]>) structHolder,
				errorHolder)) {
			throw new Exception((String) errorHolder.value);
		}
		RecordSet gdnRshHeader = ((RecordSet[]) structHolder.value)[0];
		RecordSet gdnRshDetail = ((RecordSet[]) structHolder.value)[1];

		RecordSet rsOS = null;
		try {
			// Outgoing documents recorded after settleDate are read under the parent's unit, or
			// under the session owner when there is no parent. Each one is reversed by posting a
			// copy with negated amounts.
			statement.prepare("SELECT TX_DATE, DOC_UNIT_ID, DOC_TYPE, DOC_NUM FROM RSL_OS WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE > :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
			statement.setString("RCC_ID", rccId);
			statement.setBigDecimal("UNIT_ID",
					(parentUnitId == null) ? ownerId : parentUnitId);
			statement.setBigDecimal("STL_UNIT_ID", unitId);
			statement.setDate("TX_DATE", new java.sql.Date(settleDate.getTime()));
			rsOS = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsOS);
			if (rsOS.recordCount() > 0) {
				for (int i = 0; i < rsOS.recordCount(); i++) {
					BigDecimal documentUnitId = rsOS.getRecord(i).getField(
							"DOC_UNIT_ID").getNumber();
					String docNum = rsOS.getRecord(i).getField("DOC_NUM")
							.getString();
					DeltaRecordSet[] drs = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), null };
					// OWNER_ID is switched to the document's own unit so the note is read and the
					// reversal is created under that unit. The outer finally restores the original
					// owner even when a reversal fails.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", documentUnitId);
					if (rsOS.getRecord(i).getField("DOC_TYPE").getString()
							.equals("GDN")) {
						structHolder.value = new RecordSet[] { new RecordSet(),
								new RecordSet(), null, null, null };
						if (!gdnh.get(new Object[] { documentUnitId, docNum }, structHolder,
								errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}
						RecordSet headerTable = ((RecordSet[]) structHolder.value)[0];
						RecordSet detailTable = ((RecordSet[]) structHolder.value)[1];
						// The templates are cleared so each reversal carries only the header and
						// lines of the current document.
						gdnRshHeader.clear();
						gdnRshDetail.clear();
						Record record = gdnRshHeader.append();
						// Only the first header record is copied, so the note is assumed to have
						// exactly one header.
						record.copyFrom(headerTable.getRecord(0), null);
						record.post();
						for (int j = 0; j < detailTable.recordCount(); j++) {
							record = gdnRshDetail.append();
							record.copyFrom(detailTable.getRecord(j), null);
							// Every quantity and amount column is negated so the new note cancels
							// the original. For example, QTY 3 and VAL 30 become -3 and -30.
							record.getField("EXPD_QTY").setNumber(
									record.getField("EXPD_QTY").getNumber()
											.negate());
							record.getField("QTY").setNumber(
									record.getField("QTY").getNumber()
											.negate());
							record.getField("VAL").setNumber(
									record.getField("VAL").getNumber()
											.negate());
							record.getField("TAX").setNumber(
									record.getField("TAX").getNumber()
											.negate());
							record.getField("COST").setNumber(
									record.getField("COST").getNumber()
											.negate());
							record.getField("MKV").setNumber(
									record.getField("MKV").getNumber()
											.negate());
							record.getField("RWD").setNumber(
									record.getField("RWD").getNumber()
											.negate());
							record.post();
						}
						RecordSetHelper.saveToDeltaRecordSet(gdnRshHeader, drs[0]);
						RecordSetHelper.saveToDeltaRecordSet(gdnRshDetail, drs[1]);
						// A reversal is complete only after add, confirm and deliver all succeed.
						// Short-circuit evaluation stops at the first failure, and the thrown
						// exception rolls back the transaction.
						if (!gdnh.add(null, drs, variantHolder, null, errorHolder)
								|| (!gdnh.confirm(variantHolder.value, null, errorHolder))
								|| (!gdnh.deliver(variantHolder.value, null, errorHolder))) {
							throw new Exception((String) errorHolder.value);
						}
					} else if (rsOS.getRecord(i).getField("DOC_TYPE").getString()
							.equals("GRN")) {
						structHolder.value = new RecordSet[] { new RecordSet(),
								new RecordSet(), null, null, null };
						if (!grnh.get(new Object[] { documentUnitId, docNum }, structHolder,
								errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}
						RecordSet headerTable = ((RecordSet[]) structHolder.value)[0];
						RecordSet detailTable = ((RecordSet[]) structHolder.value)[1];
						grnRshHeader.clear();
						grnRshDetail.clear();
						Record record = grnRshHeader.append();
						record.copyFrom(headerTable.getRecord(0), null);
						record.post();
						for (int j = 0; j < detailTable.recordCount(); j++) {
							record = grnRshDetail.append();
							// Each GRN line is negated in the same way as a GDN line.
							record.copyFrom(detailTable.getRecord(j), null);
							record.getField("EXPD_QTY").setNumber(
									record.getField("EXPD_QTY").getNumber()
											.negate());
							record.getField("QTY").setNumber(
									record.getField("QTY").getNumber()
											.negate());
							record.getField("VAL").setNumber(
									record.getField("VAL").getNumber()
											.negate());
							record.getField("TAX").setNumber(
									record.getField("TAX").getNumber()
											.negate());
							record.getField("COST").setNumber(
									record.getField("COST").getNumber()
											.negate());
							record.getField("MKV").setNumber(
									record.getField("MKV").getNumber()
											.negate());
							record.getField("RWD").setNumber(
									record.getField("RWD").getNumber()
											.negate());
							record.post();
						}
						RecordSetHelper.saveToDeltaRecordSet(grnRshHeader, drs[0]);
						RecordSetHelper.saveToDeltaRecordSet(grnRshDetail, drs[1]);
						// A GRN reversal has to be received rather than delivered to take effect.
						if (!grnh.add(null, drs, variantHolder, null, errorHolder)
								|| (!grnh.confirm(variantHolder.value, null, errorHolder))
								|| (!grnh.receive(variantHolder.value, null, errorHolder))) {
							throw new Exception((String) errorHolder.value);
						}
					}
				}
				// Rows are deleted one TX_DATE at a time, using the dates read above, so only the
				// rows that were reversed are removed.
				statement.prepare("DELETE FROM RSL_OS WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
				statement.setString("RCC_ID", rccId);
				statement.setBigDecimal("UNIT_ID",
						(parentUnitId == null) ? ownerId : parentUnitId);
				statement.setBigDecimal("STL_UNIT_ID", unitId);
				for (int i = 0; i < rsOS.recordCount(); i++) {
					statement.setDate("TX_DATE", new java.sql.Date(
							((rsOS.getRecord(i).getField("TX_DATE")).getDate())
									.getTime()));
					statement.executeUpdate();
				}
			}
			// Incoming documents are read the same way, but they belong to unitId, so OWNER_ID is
			// set once for the whole loop rather than per document.
			statement.prepare("SELECT DOC_TYPE, DOC_NUM, TX_DATE FROM RSL_IS WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE > :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
			statement.setString("RCC_ID", rccId);
			statement.setBigDecimal("UNIT_ID",
					(parentUnitId == null) ? ownerId : parentUnitId);
			statement.setBigDecimal("STL_UNIT_ID", unitId);
			statement.setDate("TX_DATE", new java.sql.Date(settleDate.getTime()));
			RecordSet rsIS = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsIS);
			if (rsIS.recordCount() > 0) {
				WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", unitId);
				for (int i = 0; i < rsIS.recordCount(); i++) {
					String docNum = rsIS.getRecord(i).getField("DOC_NUM")
							.getString();
					DeltaRecordSet[] drs = { new DeltaRecordSet(),
							new DeltaRecordSet(), new DeltaRecordSet(),
							new DeltaRecordSet(), null };
					if (rsIS.getRecord(i).getField("DOC_TYPE").getString()
							.equals("GDN")) {
						structHolder.value = new RecordSet[] { new RecordSet(),
								new RecordSet(), null, null, null };
						if (!gdnh.get(new Object[] { unitId, docNum }, structHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}
						RecordSet headerTable = ((RecordSet[]) structHolder.value)[0];
						RecordSet detailTable = ((RecordSet[]) structHolder.value)[1];
						gdnRshHeader.clear();
						gdnRshDetail.clear();
						Record record = gdnRshHeader.append();
						record.copyFrom(headerTable.getRecord(0), null);
						record.post();
						for (int j = 0; j < detailTable.recordCount(); j++) {
							record = gdnRshDetail.append();
							record.copyFrom(detailTable.getRecord(j), null);
							record.getField("EXPD_QTY").setNumber(
									record.getField("EXPD_QTY").getNumber()
											.negate());
							record.getField("QTY").setNumber(
									record.getField("QTY").getNumber()
											.negate());
							record.getField("VAL").setNumber(
									record.getField("VAL").getNumber()
											.negate());
							record.getField("TAX").setNumber(
									record.getField("TAX").getNumber()
											.negate());
							record.getField("COST").setNumber(
									record.getField("COST").getNumber()
											.negate());
							record.getField("MKV").setNumber(
									record.getField("MKV").getNumber()
											.negate());
							record.getField("RWD").setNumber(
									record.getField("RWD").getNumber()
											.negate());
							record.post();
						}
						RecordSetHelper.saveToDeltaRecordSet(gdnRshHeader, drs[0]);
						RecordSetHelper.saveToDeltaRecordSet(gdnRshDetail, drs[1]);
						if (!gdnh.add(null, drs, variantHolder, null, errorHolder)
								|| (!gdnh.confirm(variantHolder.value, null, errorHolder))
								|| (!gdnh.deliver(variantHolder.value, null, errorHolder))) {
							throw new Exception((String) errorHolder.value);
						}
					} else if (rsIS.getRecord(i).getField("DOC_TYPE").getString()
							.equals("GRN")) {
						structHolder.value = new RecordSet[] { new RecordSet(),
								new RecordSet(), null, null, null };
						if (!grnh.get(new Object[] { unitId, docNum }, structHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}
						RecordSet headerTable = ((RecordSet[]) structHolder.value)[0];
						RecordSet detailTable = ((RecordSet[]) structHolder.value)[1];
						grnRshHeader.clear();
						grnRshDetail.clear();
						Record record = grnRshHeader.append();
						record.copyFrom(headerTable.getRecord(0), null);
						record.post();
						for (int j = 0; j < detailTable.recordCount(); j++) {
							record = grnRshDetail.append();
							record.copyFrom(detailTable.getRecord(j), null);
							record.getField("EXPD_QTY").setNumber(
									record.getField("EXPD_QTY").getNumber()
											.negate());
							record.getField("QTY").setNumber(
									record.getField("QTY").getNumber()
											.negate());
							record.getField("VAL").setNumber(
									record.getField("VAL").getNumber()
											.negate());
							record.getField("TAX").setNumber(
									record.getField("TAX").getNumber()
											.negate());
							record.getField("COST").setNumber(
									record.getField("COST").getNumber()
											.negate());
							record.getField("MKV").setNumber(
									record.getField("MKV").getNumber()
											.negate());
							record.getField("RWD").setNumber(
									record.getField("RWD").getNumber()
											.negate());
							record.post();
						}
						RecordSetHelper.saveToDeltaRecordSet(grnRshHeader, drs[0]);
						RecordSetHelper.saveToDeltaRecordSet(grnRshDetail, drs[1]);
						if (!grnh.add(null, drs, variantHolder, null, errorHolder)
								|| (!grnh.confirm(variantHolder.value, null, errorHolder))
								|| (!grnh.receive(variantHolder.value, null, errorHolder))) {
							throw new Exception((String) errorHolder.value);
						}
					}
				}
				statement.prepare("DELETE FROM RSL_IS WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
				statement.setString("RCC_ID", rccId);
				statement.setBigDecimal("UNIT_ID",
						(parentUnitId == null) ? ownerId : parentUnitId);
				statement.setBigDecimal("STL_UNIT_ID", unitId);
				for (int i = 0; i < rsIS.recordCount(); i++) {
					statement.setDate("TX_DATE", new java.sql.Date(
							((rsIS.getRecord(i).getField("TX_DATE")).getDate())
									.getTime()));
					statement.executeUpdate();
				}
			}
		} finally {
			// The caller's owner is restored here even when a reversal throws. Otherwise later
			// code in the session would run under another unit.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
					ownerId);
		}
		// The parent's settlement rows are cleared only when a parent exists. Vouchers for posted
		// days are generated first, with the final true argument, and the rows are deleted
		// afterwards.
		if (parentUnitId != null) {
			RecordSet rsl = new RecordSet();
			statement.prepare("SELECT TX_DATE, POSTED FROM RSL WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE > :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
			statement.setString("RCC_ID", rccId);
			statement.setBigDecimal("UNIT_ID", parentUnitId);
			statement.setBigDecimal("STL_UNIT_ID", unitId);
			statement.setDate("TX_DATE", new java.sql.Date(settleDate.getTime()));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsl);
			ArrayList postedDates = new ArrayList();
			// Only days marked POSTED are passed to the voucher step. All rows after settleDate
			// are deleted whatever their POSTED flag.
			for (int i = 0; i < rsl.recordCount(); i++) {
				if (BoolStr.getBoolean(rsl.getRecord(i).getField("POSTED")
						.getString())) {
					postedDates.add(rsl.getRecord(i).getField("TX_DATE")
							.getDate());
				}
			}
			generateSettleVoucher(rccId, parentUnitId, unitId,
					(Date[]) postedDates.toArray(new Date[0]), true);
			statement.prepare("DELETE FROM RSL WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
			statement.setString("RCC_ID", rccId);
			statement.setBigDecimal("UNIT_ID", parentUnitId);
			statement.setBigDecimal("STL_UNIT_ID", unitId);
			for (int i = 0; i < rsl.recordCount(); i++) {
				Date settleDate1 = rsl.getRecord(i).getField("TX_DATE")
						.getDate();
				statement.setDate("TX_DATE", new java.sql.Date(settleDate1
						.getTime()));
				statement.executeUpdate();
			}
		}
		// The settled-up-to date moves back to settleDate. A later unsettle to the same date or
		// later then returns early.
		statement.prepare("UPDATE RST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
		statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
				.getTime()));
		statement.setString("RCC_ID", rccId);
		statement.setBigDecimal("UNIT_ID", unitId);
		statement.executeUpdate();
		// The statement is closed here but still prepared again in the cascade branch below, and
		// closed a second time after that query.
		statement.close();
		if (cascade) {
			RetailSettleHome retailsettlewaiter = (RetailSettleHome) WaiterFactory
					.getWaiter(RetailSettleHome.class);
			// Child units of this unit under the rule's hierarchy are selected if they have shops
			// or warehouses below them and are either never settled or settled past settleDate.
			// Each one is unsettled recursively with the same settleDate.
			statement.prepare("SELECT A.UNIT_ID FROM ((SELECT A.UNIT_HIER_ID, A.HIERARCHY, A.UNIT_ID, A.OWNER_ID, B.RCC_ID FROM SYS_UNIT_HIER_DTL A INNER JOIN RCC B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) WHERE A.OWNER_ID = :OWNER_ID AND B.RCC_ID = :RCC_ID AND (EXISTS (SELECT 1 FROM RCC_SHOP RS, SYS_UNIT_HIER_DTL S1 WHERE S1.UNIT_HIER_ID = A.UNIT_HIER_ID AND RS.RCC_ID = B.RCC_ID AND S1.HIERARCHY LIKE A.HIERARCHY $+$ $NUMBERTOSTR$(A.UNIT_ID) $+$ '|%') OR EXISTS(SELECT 1 FROM RCC_WAREH RW, SYS_UNIT_HIER_DTL S2 WHERE S2.UNIT_HIER_ID = A.UNIT_HIER_ID AND RW.RCC_ID = B.RCC_ID AND S2.HIERARCHY LIKE A.HIERARCHY $+$ $NUMBERTOSTR$(A.UNIT_ID) $+$ '|%'))) A LEFT OUTER JOIN RST_CTRL B ON (A.RCC_ID = B.RCC_ID AND A.UNIT_ID = B.UNIT_ID)) WHERE B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE > :LAST_STL_DATE");
			statement.setBigDecimal("OWNER_ID", unitId);
			statement.setString("RCC_ID", rccId);
			statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
					.getTime()));
			RecordSet rs = new RecordSet();
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			for (int i = 0; i < rs.recordCount(); i++) {
				// The nested call reports failure through errorHolder. That failure is rethrown so
				// this call also rolls back and returns false.
				if (!retailsettlewaiter.unsettle(rccId, rs.getRecord(i)
						.getField("UNIT_ID").getNumber(), settleDate, cascade,
						errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
			}
		}
		SysUnitHome unitHome = (SysUnitHome) WaiterFactory
				.getWaiter(SysUnitHome.class);
		// The audit context holds the rule, the unit code and the date, in that order.
		Object[] context = { rccId, unitHome.getCode(unitId), settleDate };
		SysAuditHome auditHome = (SysAuditHome) WaiterFactory
				.getWaiter(SysAuditHome.class);
		auditHome.audit(null, "RETAIL_UNSETTLE", context);
		SysMessageHome msgHome=(SysMessageHome)WaiterFactory.getWaiter(SysMessageHome.class);
	    msgHome.broadcast("RETAIL_UNSETTLED", unitId, Global.UNKNOWN_ID,new Object[]{rccId,settleDate}, 
	    null);

	  } catch (Exception e) {
       // Any failure is formatted into errorHolder and the transaction is marked for rollback. The
       // caller sees false instead of an exception.
       ExceptionFormat.format(e,errorHolder);
       TxUnit.setRollback();
       return false;
    }
    finally{
        // suph is null only when the feature check failed before the waiter was obtained.
        if (!hadPasskey && suph != null){
          suph.revokePasskey();
        }
       
    }
    return true;
  }
  
}
