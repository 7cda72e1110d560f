package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Waiter for picking notes: modify, remove, confirm and redo operations, which validate
 * requests, update note progress and save detail, box and unique-id records.
 */
public class PickingNoteWaiter implements PickingNoteHome {

	@Override
	public boolean modify(Object value, Object obj, VariantHolder<Object> key,
			VariantHolder<Object> drsa, VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet drs = ((DeltaRecordSet[]) obj)[0];
			DeltaRecordSet drsDtl = ((DeltaRecordSet[]) obj)[1];
			DeltaRecordSet drsBxi = ((DeltaRecordSet[]) obj)[2];
			DeltaRecordSet drsBox = ((DeltaRecordSet[]) obj)[3];
			// The unique-id set is optional, so callers passing only four record sets still work
			// and PKN_UID is left untouched.
			DeltaRecordSet drsUid = ((DeltaRecordSet[]) obj).length >= 5 ? ((DeltaRecordSet[]) obj)[4] : null;

			// Exactly one header record in state 2 is accepted; any other count or state is
			// refused as a bad argument.
			if (drs.recordCount() != 1 || drs.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome suph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!suph.validate(null, "PICKING_NOTE_MODIFY", drs.getNewRecord(0).getField("WAREH_ID").getNumber(), message)) {
				throw new Exception(message.value);
			}

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();

			// With no old key the incoming value becomes the key; key.value is then read back
			// below as an Object[] of unit id and note number.
			if (key.value == null) {
				key.value = value;
			} else {
				BigDecimal unitId = (BigDecimal) ((Object[]) key.value)[0];
				String pknNum = (String) ((Object[]) key.value)[1];

				// A client-side key change (unit or note number edited) is applied to PKN and all
				// four child tables before anything else, so the later saves and the lock below
				// address the new key.
				if (((BigDecimal) ((Object[]) value)[0]).compareTo(unitId) != 0 || !((String) ((Object[]) value)[1]).equals(pknNum)) {
					rh.table = "PKN";
					rh.childTables = new String[] { "PKN_DTL", "PKN_BXI", "PKN_BOX", "PKN_UID" };
					rh.changeKey(value, key.value);
					rh.childTables = null;
				}
			}

			BigDecimal unitId = (BigDecimal) ((Object[]) key.value)[0];
			String pknNum = (String) ((Object[]) key.value)[1];

			// The note must belong to the session's owner unit; any other unit is rejected before
			// the row is touched.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// Locks the note row and checks that it is still pending and not suspended
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The no-op UPDATE takes a row lock for the rest of the transaction, so a concurrent
			// confirm or remove waits; a count other than 1 means the note is missing, already
			// confirmed or suspended.
			ns.prepare("UPDATE PKN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PKN_NUM", pknNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("PKN"), pknNum));
			}

			SysInformationHome sif = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sif.now();
			// A blank document date is filled with the server time rather than the client clock.
			if (drs.getNewRecord(0).getField("DOC_DATE").isNull()) {
				drs.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			drs.getNewRecord(0).getField("OPR_ID")
					.setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			drs.getNewRecord(0).getField("OPR_NUM")
					.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			drs.getNewRecord(0).getField("OPR_NAME")
					.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			drs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// Progress and suspension are forced back to pending and not suspended, so the saved
			// header cannot carry a client-chosen state.
			drs.getNewRecord(0).getField("PROGRESS").setString("PG");
			drs.getNewRecord(0).getField("SUSPENDED").setString("F");
			rh.table = "PKN";
			rh.option = 1;

			HashMap<String, Object> fkvals = new HashMap<String, Object>();
			fkvals.put("UNIT_ID", unitId);
			fkvals.put("PKN_NUM", pknNum);
			rh.foreignKeyValues = fkvals;

			rh.save(drs);

			// ALLOC_QTY is reset from the incoming detail before saving, so a client cannot change
			// allocated quantities through modify.
			resetField(drsDtl, "ALLOC_QTY");
			if (drsDtl.recordCount() > 0) {
				rh.table = "PKN_DTL";
				rh.save(drsDtl);

				// Totals are recomputed from the saved detail rows and written into the header
				// record so the returned header matches the database.
				Object[] values = rh.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY"),
						new ResolveHelper.Aggregate(0, "ACT_QTY", "TTL_ACT_QTY") }, "PKN");

				if (drs.recordCount() == 1) {
					drs.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber((BigDecimal) values[0]);
					drs.getNewRecord(0).getField("TTL_ACT_QTY").setNumber((BigDecimal) values[1]);
				}
			}

			resetField(drsBxi, "ALLOC_BOX");
			if (drsBxi.recordCount() > 0) {
				rh.table = "PKN_BXI";
				// The box-item save goes through the eigen-string listener, and the listener is
				// cleared right after so the PKN_BOX and PKN_UID saves do not use it.
				rh.listener = ((EigenStringHome) WaiterFactory.getWaiter(EigenStringHome.class)).getResolveListener();
				rh.save(drsBxi);
				rh.listener = null;

				Object[] values = rh.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX"),
						new ResolveHelper.Aggregate(0, "ACT_BOX", "TTL_ACT_BOX") }, "PKN");

				if (drs.recordCount() == 1) {
					drs.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber((BigDecimal) values[0]);
					drs.getNewRecord(0).getField("TTL_ACT_BOX").setNumber((BigDecimal) values[1]);
				}
			}

			resetField(drsBox, "ALLOC_BOX");
			if (drsBox.recordCount() > 0) {
				rh.table = "PKN_BOX";
				rh.save(drsBox);
			}

			if (drsUid != null && drsUid.recordCount() > 0) {
				rh.table = "PKN_UID";
				rh.save(drsUid);
			}

			// When the caller asks for results, all five sets are returned, with an empty fifth
			// set if no unique-id set was sent.
			if (drsa != null) {
				DeltaRecordSet[] sets = new DeltaRecordSet[5];

				sets[0] = new DeltaRecordSet();
				sets[1] = new DeltaRecordSet();
				sets[2] = new DeltaRecordSet();
				sets[3] = new DeltaRecordSet();
				sets[4] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(drs, sets[0]);
				RecordSetHelper.saveToDeltaRecordSet(drsDtl, sets[1]);
				RecordSetHelper.saveToDeltaRecordSet(drsBxi, sets[2]);
				RecordSetHelper.saveToDeltaRecordSet(drsBox, sets[3]);
				if (drsUid != null) {
					RecordSetHelper.saveToDeltaRecordSet(drsUid, sets[4]);
				}
				drsa.value = sets;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean remove(Object key, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String pknNum = (String) ((Object[]) key)[1];

			SysUserPaHome suph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Removal is allowed from pending or confirmed progress, but never while suspended;
			// the no-op UPDATE also locks the row.
			ns.prepare("UPDATE PKN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PKN_NUM", pknNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("PKN"), pknNum));
			}

			// The warehouse comes from the linked stock bill, so the permission check below can
			// only run after the lock and the lookup.
			ns.prepare("SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PKN_NUM", pknNum);
			ResultSet rs = ns.executeQuery();
			// The result of next() is not checked; a note without a matching stock bill makes the
			// read below fail and the removal rolls back.
			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();

			if (!suph.validate(null, "PICKING_NOTE_DELETE", warehId, message)) {
				throw new Exception(message.value);
			}

			// Stock locations are deregistered before the rows are deleted, while the note and its
			// detail still exist.
			deregisterStockLocations(key);

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "PKN";
			rh.childTables = new String[] { "PKN_DTL", "PKN_BXI", "PKN_BOX", "PKN_UID" };
			rh.removeByKey(key);

			Object[] info = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pknNum };
			SysAuditHome sah = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
			sah.audit(unitId, "PICKING_NOTE_DELETE", info);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean confirm(Object key, VariantHolder<Object> valuesHolder,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String pknNum = (String) ((Object[]) key)[1];

			SysUserPaHome suph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			BigDecimal warehId;
			String gdnNum;
			boolean actStkFormAssorted;

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Unlike modify, this UPDATE moves progress from pending to confirmed in the same
			// statement that checks it, so two concurrent confirms cannot both pass.
			ns.prepare("UPDATE PKN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PKN_NUM", pknNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			ns.setString("NEW_PROGRESS", "CN");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PKN"), pknNum));
			}

			ns.prepare("SELECT A.GDN_NUM, A.ACT_STK_FORM, B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PKN_NUM", pknNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			gdnNum = rs.getString("GDN_NUM");
			actStkFormAssorted = rs.getString("ACT_STK_FORM").equals(StockForm.ASSORTED);
			warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();

			if (!suph.validate(null, "PICKING_NOTE_CONFIRM", warehId, message)) {
				throw new Exception(message.value);
			}

			SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String globalEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");

			// When a global edition is configured, any detail line whose product has that edition
			// blocks confirmation.
			if (globalEdition.length() > 0) {
				ns.prepare("SELECT COUNT(*) AS CNT FROM PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM AND B.EDITION = :EDITION");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PKN_NUM", pknNum);
				ns.setString("EDITION", globalEdition);

				ResultSet rs2 = ns.executeQuery();
				if (rs2.next() && rs2.getInt("CNT") > 0) {
					throw new Exception(
							MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
									DataModel.getDefault().getCaption("PKN"), pknNum));
				}
			}

			// Both settings are looked up per document type under the "PKN" code in a patterned
			// code table.
			boolean clearZeroDtl = BoolStr.getBoolean(new PatternedCodeTable(
					sph.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(new String[] { "PKN" }, null));
			boolean emptyDtlCheck = BoolStr.getBoolean(new PatternedCodeTable(
					sph.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] { "PKN" }, null));

			// Zero-quantity lines are deleted before the empty check, so a note holding only zero
			// lines counts as empty when both settings are on.
			if (clearZeroDtl) {
				ns.prepare("DELETE FROM PKN_DTL WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND ACT_QTY = 0");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PKN_NUM", pknNum);
				ns.executeUpdate();
				ns.prepare("DELETE FROM PKN_BXI WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND ACT_BOX = 0");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PKN_NUM", pknNum);
				ns.executeUpdate();
			}

			if (emptyDtlCheck) {
				ns.prepare("SELECT COUNT(*) AS CNT FROM PKN_DTL WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("PKN_NUM", pknNum);

				ResultSet rs2 = ns.executeQuery();
				if (!rs2.next() || rs2.getInt("CNT") == 0) {
					message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("PKN"), pknNum);
					throw new Exception(message.value);
				}
				rs2.close();
			}

			// Box items are checked against the detail only for assorted stock form, per location,
			// comparing ACT_BOX with ACT_QTY.
			if (actStkFormAssorted) {
				DocumentChecker
						.checkBxiAgainstDetail(TxUnit.getConnection(), "PKN_BXI", "PKN_DTL", new String[] { "UNIT_ID", "PKN_NUM" },
								new Object[] { unitId, pknNum }, new String[] { "LOC_ID" }, new String[] { "ACT_BOX" }, new String[] {
										"ACT_QTY" });
			}

			GoodsDeliveryNoteHome gdnh = (GoodsDeliveryNoteHome) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
			// Picking the goods delivery note runs in the same transaction; if it fails, the
			// progress change above is rolled back too.
			if (!gdnh.pick(new Object[] { unitId, gdnNum }, pknNum, message)) {
				throw new Exception(message.value);
			}

			// Without a holder the caller only wants the state change; otherwise the fresh note is
			// reloaded through the home interface.
			if (valuesHolder == null) {
				return true;
			}

			PickingNoteHome pnh = (PickingNoteHome) WaiterFactory.getWaiter(PickingNoteHome.class);
			return pnh.get(key, valuesHolder, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean redo(Object key, VariantHolder<Object> valuesHolder,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String pknNum = (String) ((Object[]) key)[1];

			SysUserPaHome suph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			BigDecimal warehId;

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Redo moves a confirmed, not suspended note back to pending, the reverse of confirm.
			ns.prepare("UPDATE PKN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PKN_NUM", pknNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("NEW_PROGRESS", "PG");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("PKN"), pknNum));
			}

			ns.prepare("SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("PKN_NUM", pknNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			warehId = rs.getBigDecimal("WAREH_ID");
			rs.close();

			// Permission is checked after the state change, which is undone by the rollback in the
			// catch block if validation fails.
			if (!suph.validate(null, "PICKING_NOTE_REDO", warehId, message)) {
				throw new Exception(message.value);
			}

			if (valuesHolder == null) {
				return true;
			}

			PickingNoteHome pnh = (PickingNoteHome) WaiterFactory.getWaiter(PickingNoteHome.class);
			return pnh.get(key, valuesHolder, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
