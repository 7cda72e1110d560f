/*
 * Handles one kind of purchase-side regulation document, stored as a ROA row per owning unit that
 * points by GBA_NUM to a shared GBA header with GBA_DTL detail rows and GBA_BXI box rows. add and
 * modify write caller deltas through ResolveHelper. check, uncheck, confirm, redo, suspend,
 * resume, abolish and remove move the document between states with guarded UPDATE statements, and
 * get, getStructure, list and listCandidate read it back. Every method uses the transaction
 * connection from TxUnit and the session topics OWNER_ID, USER_ID, USER_CODE, USER_NAME and
 * OWNER_CODE. Writing methods catch every exception, format it into errMsg, flag the transaction
 * for rollback and return false. confirm, redo and remove also act on related applications of
 * other units by temporarily granting a passkey and switching OWNER_ID, and restore both in
 * finally blocks.
 */
package com.jalratro.crosslink.purchase.regulation.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state; each call reads its keys, session topics and connection afresh, so one
 * instance can serve any caller.
 */
public class RegulationOutgoApplicationWaiter implements
		RegulationOutgoApplicationHome {

	/**
	 * Cancels the shared GBA header, sets it non-effective, writes an audit entry and, when data
	 * is given, reloads the document; all updates roll back together if a later step fails.
	 */
	public boolean abolish(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// Every keyed method expects key as Object[] { unit id, ROA number }, the same pair
			// that add and confirmCandidate return in newKey.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The update changes nothing; its row count only tests that this ROA exists and has
			// SUSPENDED "F", so a suspended or missing document is refused before anything else
			// runs.
			ns.prepare("UPDATE ROA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("SUSPENDED", "F");

			// Zero rows raises IllogicException with the localized "cannot be abolished" sentence
			// filled with the ROA caption and number; the catch block turns it into errMsg and a
			// rollback.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}

			// The ROA-to-GBA join gives the GBA number to cancel and the destination unit used for
			// the permission check below.
			ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM (ROA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();
			// The guard above has shown the ROA row exists, so one row is expected and the flag
			// from next() is not tested.
			rs.next();

			String gbaNum = rs.getString("GBA_NUM");
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			rs.close();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Permission is checked against the destination unit of the GBA, not the owner unit in
			// the key; a refusal fills errMsg, which is rethrown so the catch rolls back.
			if (!userPaHome.validate(null,
					"REGULATION_OUTGO_APPLICATION_ABOLISH", destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Abolish only cancels a GBA still in PG or CN that is not yet cancelled. If it is in
			// any other progress, no row is updated and abolishing is refused before the audit
			// entry is written.
			ns.prepare("UPDATE GBA SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED ");
			ns.setString("NEW_CANCELLED", "T");
			ns.setString("NEW_EFFECTIVE", "F");
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("CANCELLED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}
			// ns.close is reached only on success; on failure control jumps straight to the catch.
			ns.close();

			// Audit parameters are the current owner unit code and the ROA number, in that order.
			Object[] texts = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), roaNum };
			SysAuditHome logHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			logHome.audit(null, "REGULATION_OUTGO_APPLICATION_ABOLISH", texts);

			// With data null only true is returned; otherwise the reload goes through the home
			// obtained from WaiterFactory, and its result, false when the row is gone, becomes
			// this method's result.
			return data == null ? true : WaiterFactory
					.getWaiter(RegulationOutgoApplicationHome.class).get(key,
					data, errMsg);
		} catch (Exception e) {
			// Any failure, including a refused permission, ends here: the message goes into errMsg
			// and TxUnit.setRollback undoes every update already made in this call.
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Creates a new document: one GBA header and one ROA row from the same header record, plus
	 * optional detail and box rows, with numbers drawn from SysRefNumberHome.
	 */
	public boolean add(Object key, Object delta, VariantHolder<Object> newKey,
			VariantHolder<Object> newDelta, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			// delta must be a DeltaRecordSet[] of at least three entries: header, product details
			// and box lines, in that order.
			DeltaRecordSet recordSet1 = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet recordSet2 = ((DeltaRecordSet[]) delta)[1];
			DeltaRecordSet recordSet3 = ((DeltaRecordSet[]) delta)[2];

			// Only a single header record in state 1 is accepted here; modify demands state 2
			// instead, so each method refuses the other's input.
			if (recordSet1.recordCount() != 1
					|| recordSet1.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			SysParameterHome paHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			BigDecimal destUnitId = recordSet1.getNewRecord(0)
					.getField("DEST_UNIT_ID").getNumber();
			// The ROA always belongs to the session's OWNER_ID, whatever unit the caller put in
			// the delta or key.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Permission is checked against the destination unit taken from the delta, before any
			// number is drawn or any row written.
			if (!userPaHome.validate(null, "REGULATION_OUTGO_APPLICATION_ADD",
					destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// 取系统参数文件，看单据是否统一编号
			String queue = "";
			// When the parameter is true, the ROA number and the GBA number are made equal.
			boolean uniqued = BoolStr.getBoolean(paHome
					.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
			SysRefNumberHome refHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);

			// A GBA number is always drawn from the global counter, even when it is later replaced
			// by the caller's ROA number under unified numbering.
			String gbaNum = (String) refHome.fetch("GBA_NUM", Global.GLOBAL_ID,
					1);
			String roaNum;

			// Numbering cases: no caller number and unified gives roaNum = gbaNum; no caller
			// number otherwise draws ROA_NUM from the owner unit's counter; a caller number is
			// kept and, when unified, also becomes the GBA number. Example: unified, key { 5,
			// "R100" } gives ROA R100 and GBA R100.
			if (key == null || ((Object[]) key)[1] == null) {
				if (uniqued) {
					roaNum = gbaNum;
				} else {
					roaNum = (String) refHome.fetch("ROA_NUM", unitId, 1);
				}
			} else {
				roaNum = (String) ((Object[]) key)[1];

				if (uniqued) {
					gbaNum = roaNum;
				}
			}

			// The owner unit from the session, not key[0], goes into the returned key.
			newKey.value = new Object[] { unitId, roaNum };

			SysInformationHome dateHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date date = dateHome.now();

			// These header fields are forced whatever the client sent: the new GBA carries this
			// ROA's number, is marked as having its ROA generated, and starts with no RGA or RIA
			// generated.
			recordSet1.getNewRecord(0).getField("GBA_NUM").setString(gbaNum);
			recordSet1.getNewRecord(0).getField("ROA_AUTO_GEN")
					.setString("F");
			recordSet1.getNewRecord(0).getField("ROA_AUTO_CHK")
					.setString("F");
			recordSet1.getNewRecord(0).getField("SRC_UNIT_INVD")
					.setString("T");
			recordSet1.getNewRecord(0).getField("ROA_GEN")
					.setString("T");
			recordSet1.getNewRecord(0).getField("RGA_GEN")
					.setString("F");
			recordSet1.getNewRecord(0).getField("RIA_GEN")
					.setString("F");

			// The boolean returned by SysDomainHome.get for the destination unit is stored as
			// DEST_UNIT_INVD; closedDate only receives the call's out value.
			VariantHolder<Object> closedDate = new VariantHolder<Object>();
			closedDate.value = null;
			SysDomainHome domainHome = WaiterFactory
					.getWaiter(SysDomainHome.class);
			boolean invd = domainHome.get(destUnitId, closedDate, errMsg);

			recordSet1.getNewRecord(0).getField("DEST_UNIT_INVD")
					.setString(BoolStr.getString(invd));

			// When that flag is false, the RIA auto-generate, auto-check and RIQ_BND flags are
			// forced to "F", so confirm later finds RIA_AUTO_GEN false and does not create an
			// income application for the destination unit.
			if (!invd) {
				recordSet1.getNewRecord(0).getField("RIA_AUTO_GEN")
						.setString("F");
				recordSet1.getNewRecord(0).getField("RIA_AUTO_CHK")
						.setString("F");
				recordSet1.getNewRecord(0).getField("RIQ_BND")
						.setString("F");
			}

			// The source unit of the GBA is always the owner unit of the ROA being created.
			recordSet1.getNewRecord(0).getField("SRC_UNIT_ID")
					.setNumber(unitId);

			// DOC_DATE is filled with the server time only when the client left it empty.
			if (recordSet1.getNewRecord(0).getField("DOC_DATE").isNull()) {
				recordSet1.getNewRecord(0).getField("DOC_DATE").setDate(date);
			}

			// An empty transfer warehouse defaults to the transfer unit's id.
			if (recordSet1.getNewRecord(0).getField("TRAN_WAREH_ID").isNull()) {
				recordSet1
						.getNewRecord(0)
						.getField("TRAN_WAREH_ID")
						.setNumber(
								recordSet1.getNewRecord(0)
										.getField("TRAN_UNIT_ID").getNumber());
			}

			// Totals start at zero and are replaced below by aggregates over the saved detail and
			// box rows when those are present.
			recordSet1.getNewRecord(0).getField("TTL_QTY")
					.setNumber(BigDecimal.ZERO);
			recordSet1.getNewRecord(0).getField("TTL_BOX")
					.setNumber(BigDecimal.ZERO);

			// Operator id, code and name come from the session, not from the client.
			recordSet1.getNewRecord(0).getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			recordSet1.getNewRecord(0).getField("OPR_CODE")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_CODE"));
			recordSet1.getNewRecord(0).getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			recordSet1.getNewRecord(0).getField("OP_TIME").setTimestamp(date);

			// Initial workflow state: not effective, not checked, progress PG, not suspended, not
			// cancelled. PG is the progress that confirm, modify and abolish require.
			recordSet1.getNewRecord(0).getField("EFFECTIVE")
					.setString("F");
			recordSet1.getNewRecord(0).getField("CHECKED")
					.setString("F");
			recordSet1.getNewRecord(0).getField("PROGRESS")
					.setString("PG");
			recordSet1.getNewRecord(0).getField("SUSPENDED")
					.setString("F");
			recordSet1.getNewRecord(0).getField("CANCELLED")
					.setString("F");

			// helper.option is 1 for both header saves; CHKR_ID and CHK_TIME are left out because
			// only check and uncheck set them.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			// keyMap is handed to the helper by reference, so the later clear and put calls change
			// the foreign keys used by the following saves without reassigning
			// helper.foreignKeyValues.
			HashMap<String, Object> keyMap = new HashMap<String, Object>();
			keyMap.put("UNIT_ID", unitId);
			keyMap.put("ROA_NUM", roaNum);

			helper.foreignKeyValues = keyMap;
			helper.table = "GBA";
			helper.option = 1;
			helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };
			// GBA is written first, then ROA from the same header record; ROA rows are looked up
			// through GBA_NUM everywhere else, so both rows must exist.
			helper.save(recordSet1);

			helper.table = "ROA";
			helper.save(recordSet1);

			// Detail rows are saved only when present, with GBA_NUM supplied through the shared
			// keyMap.
			if (recordSet2.recordCount() > 0) {
				helper.table = "GBA_DTL";
				keyMap.clear();
				keyMap.put("GBA_NUM", gbaNum);
				helper.save(recordSet2);

				// The helper aggregates GBA_DTL.QTY into GBA.TTL_QTY, and the returned value is
				// copied into the header record so the delta sent back carries the stored total.
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");
				Object[] values = helper.aggregate(aggregates, "GBA");

				if (recordSet1.recordCount() == 1) {
					recordSet1.getNewRecord(0).getField("TTL_QTY")
							.setNumber((BigDecimal) values[0]);
				}
			}

			if (recordSet3.recordCount() > 0) {
				helper.table = "GBA_BXI";
				keyMap.clear();
				keyMap.put("GBA_NUM", gbaNum);
				// The EigenStringHome resolve listener is attached only while box rows are saved
				// and is cleared at once, so it never applies to a later save on the same helper.
				helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
				helper.save(recordSet3);
				helper.listener = null;

				// Box count is rolled up the same way, from GBA_BXI.BOX into GBA.TTL_BOX.
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "BOX", "TTL_BOX");
				Object[] values = helper.aggregate(aggregates, "GBA");

				if (recordSet1.recordCount() == 1) {
					recordSet1.getNewRecord(0).getField("TTL_BOX")
							.setNumber((BigDecimal) values[0]);
				}
			}

			// Five delta sets are allocated but only the first three receive header, detail and
			// box changes; the last two stay empty. modify returns exactly three.
			if (newDelta != null) {
				DeltaRecordSet[] recordSets = new DeltaRecordSet[5];
				recordSets[0] = new DeltaRecordSet();
				recordSets[1] = new DeltaRecordSet();
				recordSets[2] = new DeltaRecordSet();
				recordSets[3] = new DeltaRecordSet();
				recordSets[4] = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(recordSet1, recordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(recordSet2, recordSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(recordSet3, recordSets[2]);

				newDelta.value = recordSets;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Marks the ROA checked by the current user at server time, requires the GBA to be in progress
	 * CN or CI, notifies RegulationApplicationHome and broadcasts a message to the destination
	 * unit.
	 */
	public boolean check(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			SysInformationHome dateHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date date = dateHome.now();
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The update also guards on SUSPENDED "F"; it does not require CHECKED "F", so
			// checking an already checked document succeeds again and overwrites checker and time.
			ns.prepare("UPDATE ROA SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME, CHECKED = :CHECKED WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal(
					"CHKR_ID",
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			// The check time is taken from SysInformationHome.now, the same server clock add and
			// modify use, not the local JVM clock.
			ns.setTimestamp("CHK_TIME", new Timestamp(date.getTime()));
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("CHECKED", "T");
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("ROA"), roaNum));
			}

			// The LEFT OUTER JOIN to SYS_UNIT supplies the owner unit code for the broadcast;
			// without a matching unit the code is null but the check still proceeds.
			ns.prepare("SELECT C.UNIT_CODE, A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM ((ROA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();
			rs.next();

			String unitCode = rs.getString("UNIT_CODE");
			String gbaNum = rs.getString("GBA_NUM");
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			rs.close();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null,
					"REGULATION_OUTGO_APPLICATION_CHECK", destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// A no-op update used as a guard: the GBA must be uncancelled with progress CN or CI,
			// or the check is refused and the ROA update above rolls back.
			ns.prepare("UPDATE GBA SET PROGRESS = PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("PROG_1", "CN");
			ns.setString("PROG_2", "CI");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("ROA"), roaNum));
			}

			RegulationApplicationHome raHome = WaiterFactory
					.getWaiter(RegulationApplicationHome.class);
			// The GBA number is passed to RegulationApplicationHome.sourceUnitChecked; a false
			// result fails the whole check, including the CHECKED flag already set.
			if (!raHome.sourceUnitChecked(gbaNum, errMsg)) {
				throw new Exception(errMsg.value);
			}

			ns.close();

			SysMessageHome messageHome = WaiterFactory
					.getWaiter(SysMessageHome.class);
			// The broadcast goes from the owner unit to the destination unit with the ROA number
			// and unit code as parameters and a key string; for unit 5 and R100 that string is
			// "UNIT_ID=5;ROA_NUM=R100".
			messageHome.broadcast(
					"REGULATION_OUTGO_APPLICATION_CHECKED",
					unitId,
					destUnitId,
					new Object[] { roaNum, unitCode },
					new StringBuilder("UNIT_ID=").append(unitId)
							.append(";ROA_NUM=").append(roaNum).toString());

			return data == null ? true : WaiterFactory
					.getWaiter(RegulationOutgoApplicationHome.class).get(key,
					data, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves the GBA from progress PG to CN, then auto-generates a related income application and
	 * regulation application when their generated flags are false and their auto flags are true,
	 * and broadcasts the confirmation.
	 */
	public boolean confirm(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE ROA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}

			// Besides the destination unit, the query loads the transfer unit and the generated
			// and auto-generate flags for RGA and RIA that decide the two optional steps below.
			ns.prepare("SELECT C.UNIT_CODE, A.GBA_NUM, B.TRAN_UNIT_ID, B.DEST_UNIT_ID, B.RGA_GEN, B.RGA_AUTO_GEN, B.RIA_GEN, B.RIA_AUTO_GEN FROM ((ROA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();
			rs.next();

			String unitCode = rs.getString("UNIT_CODE");
			String gbaNum = rs.getString("GBA_NUM");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			boolean rgaGen = BoolStr.getBoolean(rs.getString("RGA_GEN"));
			boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
			boolean rgaAutoGen = BoolStr.getBoolean(rs
					.getString("RGA_AUTO_GEN"));
			boolean riaAutoGen = BoolStr.getBoolean(rs
					.getString("RIA_AUTO_GEN"));
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			rs.close();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null,
					"REGULATION_OUTGO_APPLICATION_CONFIRM", destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// The transition happens only from PG on an uncancelled GBA; a document already at CN
			// or cancelled updates no row and is refused.
			ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CN");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}

			// Income application step: the current passkey state is recorded, a passkey is granted
			// and OWNER_ID is switched to the destination unit so
			// RegulationIncomeApplicationHome.confirmCandidate runs as that unit.
			if (!riaGen && riaAutoGen) {
				boolean passkey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", destUnitId);
					RegulationIncomeApplicationHome riaHome = WaiterFactory
							.getWaiter(RegulationIncomeApplicationHome.class);

					if (!riaHome.confirmCandidate(gbaNum,
							new VariantHolder<Object>(), errMsg)) {
						throw new Exception(errMsg.value);
					}
				} finally {
					if (!passkey) {
						userPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", unitId);
				}
			}

			// Regulation application step, done after the income step in the same way, but acting
			// as the transfer unit from the GBA header.
			if (!rgaGen && rgaAutoGen) {
				boolean passkey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", tranUnitId);
					RegulationApplicationHome raHome = WaiterFactory
							.getWaiter(RegulationApplicationHome.class);

					if (!raHome.confirmCandidate(gbaNum,
							new VariantHolder<Object>(), errMsg)) {
						throw new Exception(errMsg.value);
					}
				} finally {
					if (!passkey) {
						userPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", unitId);
				}
			}

			SysMessageHome messageHome = WaiterFactory
					.getWaiter(SysMessageHome.class);
			// The broadcast is sent only after both optional generations succeeded, from the owner
			// unit to the destination unit, with the same parameters as check.
			messageHome.broadcast(
					"REGULATION_OUTGO_APPLICATION_CONFIRMED",
					unitId,
					destUnitId,
					new Object[] { roaNum, unitCode },
					new StringBuilder("UNIT_ID=").append(unitId)
							.append(";ROA_NUM=").append(roaNum).toString());

			ns.close();

			return data == null ? true : WaiterFactory
					.getWaiter(RegulationOutgoApplicationHome.class).get(key,
					data, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Creates an ROA row for an existing GBA whose number is the key, for the unit currently in
	 * OWNER_ID, and returns the new ROA key in newKey.
	 */
	public boolean confirmCandidate(Object key, VariantHolder<Object> newKey,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			String gbaNum = (String) key;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The update both claims and guards the GBA: it sets ROA_GEN and ROA_AUTO_GEN to "T"
			// only when progress is CN, SRC_UNIT_INVD is "T" and no ROA was generated yet. A
			// second call for the same GBA finds ROA_GEN "T" and fails with the "generating
			// failed" message.
			ns.prepare("UPDATE GBA SET ROA_GEN = :NEW_ROA_GEN, ROA_AUTO_GEN = :NEW_ROA_AUTO_GEN WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND SRC_UNIT_INVD = :SRC_UNIT_INVD AND ROA_GEN = :ROA_GEN");
			ns.setString("NEW_ROA_GEN", "T");
			ns.setString("NEW_ROA_AUTO_GEN", "T");
			ns.setString("SRC_UNIT_INVD", "T");
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("ROA_GEN", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_GENERATING_FAILED"), DataModel
						.getDefault().getCaption("GBA"), gbaNum, DataModel
						.getDefault().getCaption("ROA")));
			}

			// ROA_TYPE is looked up from the GBA's GBA_TYPE through the ROA_TYPE table; with no
			// mapping the LEFT OUTER JOIN leaves it null and the ROA is inserted with a null type.
			ns.prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID, A.ROA_TYPE FROM  GBA B LEFT OUTER JOIN ROA_TYPE A ON (A.GBA_TYPE = B.GBA_TYPE) WHERE B.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);

			ResultSet rs = ns.executeQuery();
			rs.next();

			String roaType = rs.getString("ROA_TYPE");
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			rs.close();

			// The owner unit comes from the session, so a caller acting for another unit must set
			// OWNER_ID before calling, as confirm does around the other homes' confirmCandidate.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysParameterHome paHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// This path reuses the ADD permission, checked against the GBA's destination unit.
			if (!userPaHome.validate(null, "REGULATION_OUTGO_APPLICATION_ADD",
					destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			SysRefNumberHome refHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);

			String queue = "";
			String roaNum;
			boolean uniqued = BoolStr.getBoolean(paHome
					.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));

			// Same numbering rule as add without a caller number: unified numbering reuses the GBA
			// number, otherwise the owner unit's ROA_NUM counter supplies one.
			if (uniqued) {
				roaNum = gbaNum;
			} else {
				roaNum = (String) refHome.fetch("ROA_NUM", unitId, 1);
			}

			newKey.value = new Object[] { unitId, roaNum };

			// Only key, type, link and the CHECKED and SUSPENDED flags are written; header data
			// stays on the GBA, and the checker columns are left unset.
			ns.prepare("INSERT INTO ROA (UNIT_ID, ROA_NUM, ROA_TYPE, GBA_NUM, CHECKED, SUSPENDED) VALUES (:UNIT_ID, :ROA_NUM, :ROA_TYPE, :GBA_NUM, :CHECKED, :SUSPENDED)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("ROA_TYPE", roaType);
			ns.setString("SUSPENDED", "F");
			ns.setString("CHECKED", "F");

			ns.executeUpdate();
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Loads the document into three record sets: header, product details and box lines. With data
	 * null it only tests that the ROA exists.
	 */
	public boolean get(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			// When the caller passes a holder with no value, three fresh TransientRecordSets are
			// created and handed back through data.
			if (data != null && data.value == null) {
				RecordSet[] recordSets = new RecordSet[3];
				recordSets[0] = new TransientRecordSet();
				recordSets[1] = new TransientRecordSet();
				recordSets[2] = new TransientRecordSet();

				data.value = recordSets;
			}

			// With data null all three targets are null, which selects the existence-only path
			// below.
			RecordSet rs1 = data != null ? ((RecordSet[]) data.value)[0]
					: null;
			RecordSet rs2 = data != null ? ((RecordSet[]) data.value)[1]
					: null;
			RecordSet rs3 = data != null ? ((RecordSet[]) data.value)[2]
					: null;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The shared header query is filtered on the ROA key; B is the ROA alias in
			// roaDetailSql.
			ns.prepare(roaDetailSql
					+ " WHERE B.UNIT_ID = :UNIT_ID AND B.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();

			boolean exec;
			// Existence is taken from the loaded record count when a header set is given,
			// otherwise from a single next() on the result.
			if (rs1 != null) {
				RecordSetHelper.loadFromResultSet(rs, rs1);
				exec = rs1.recordCount() > 0;
			} else {
				exec = rs.next();
			}

			// Details are loaded only when the header exists; the product-detail query is first
			// passed through DocProductClassSQLExtender with the ROA formula and alias D, then
			// filtered on the ROA alias A.
			if (exec && rs2 != null) {
				ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("ROA"),
						productDetailSql, "D") + "WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");

				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("ROA_NUM", roaNum);

				rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, rs2);
			}

			// Box lines follow the same pattern with bxiDetailSql and alias C.
			if (exec && rs3 != null) {
				ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("ROA"),
						bxiDetailSql, "C") + "WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");

				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("ROA_NUM", roaNum);

				rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, rs3);
			}

			ns.close();

			// A missing document does not throw: errMsg gets the localized "does not exist"
			// message and false is returned.
			if (!exec) {
				errMsg.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("ROA"), roaNum);
			}

			return exec;
		} catch (Exception e) {
			// Unlike the writing methods, get turns any exception into a RemoteException and does
			// not flag a rollback.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Fills the three record sets with column layout only: each base query gets a WHERE 1 = 2
	 * filter, which returns no rows but still gives result metadata.
	 */
	public boolean getStructure(VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			if (data.value == null) {
				RecordSet[] recordSets = new RecordSet[3];
				recordSets[0] = new TransientRecordSet();
				recordSets[1] = new TransientRecordSet();
				recordSets[2] = new TransientRecordSet();

				data.value = recordSets;
			}

			RecordSet rs1 = ((RecordSet[]) data.value)[0];
			RecordSet rs2 = ((RecordSet[]) data.value)[1];
			RecordSet rs3 = ((RecordSet[]) data.value)[2];

			// The detail queries here are not passed through DocProductClassSQLExtender, so the
			// layout is that of the raw constants, while get loads the extended queries.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (rs1 != null) {
				ns.prepare(roaDetailSql + " WHERE 1 = 2");

				ResultSet rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, rs1);
			}

			if (rs2 != null) {
				ns.prepare(productDetailSql + " WHERE 1 = 2");
				ResultSet rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, rs2);
			}

			if (rs3 != null) {
				// No space is added before WHERE; the trailing space at the end of bxiDetailSql
				// keeps the SQL valid.
				ns.prepare(bxiDetailSql + "WHERE 1 = 2");
				ResultSet rs = ns.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, rs3);
			}

			ns.close();

			return true;
		} catch (Exception e) {
			// The call only reads, so failures set errMsg and return false without flagging a
			// rollback.
			ExceptionFormat.format(e, errMsg);

			return false;
		}
	}

	/**
	 * Lists ROA headers of the session's owner unit into the RecordSet the caller placed in
	 * data.value, filtered by the caller's conditions and the user's view permission.
	 */
	public boolean list(Object conditions, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// AttributeJudger.checkEnabled for PURCHASE.REGULATION runs before any query; any
			// exception from it goes to the catch and yields false.
			AttributeJudger.checkEnabled("PURCHASE.REGULATION");
			RecordSet rs = (RecordSet) data.value;

			// Maps client field names to the column expressions of roaDetailSql, so ProvideHelper
			// can translate conditions given in client field names into SQL.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UNIT_ID", "B.UNIT_ID");
			map.put("UNIT_CODE", "C.UNIT_CODE");
			map.put("UNIT_NAME", "C.UNIT_NAME");
			map.put("TRAN_UNIT_ID", "A.TRAN_UNIT_ID");
			map.put("TRAN_UNIT_CODE", "TC.UNIT_CODE");
			map.put("TRAN_UNIT_NUM", "F1.UNIT_NUM");
			map.put("TRAN_UNIT_NAME", "TC.UNIT_NAME");
			map.put("ROA_TYPE", "B.ROA_TYPE");
			map.put("GBA_TYPE", "A.GBA_TYPE");
			map.put("TRAN_WAREH_ID", "A.TRAN_WAREH_ID");
			map.put("TRAN_WAREH_NUM", "D.UNIT_NUM");
			map.put("TRAN_WAREH_NAME", "E.UNIT_NAME");
			map.put("RGA_AUTO_GEN", "A.RGA_AUTO_GEN");
			map.put("RGA_GEN", "RGA_GEN");
			map.put("ROQ_BND", "A.ROQ_BND");
			map.put("ROA_AUTO_GEN", "ROA_AUTO_GEN");
			map.put("ROA_GEN", "A.ROA_GEN");
			map.put("ROA_AUTO_CHK", "A.ROA_AUTO_CHK");
			map.put("RGA_AUTO_CHK", "A.RGA_AUTO_CHK");
			map.put("SRC_UNIT_ID", "A.SRC_UNIT_ID");
			map.put("SRC_UNIT_CODE", "F.UNIT_CODE");
			map.put("SRC_UNIT_NAME", "F.UNIT_NAME");
			map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			map.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
			map.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
			map.put("DEST_UNIT_ID", "A.DEST_UNIT_ID");
			map.put("DEST_UNIT_CODE", "I.UNIT_CODE");
			map.put("DEST_UNIT_NUM", "II.UNIT_NUM");
			map.put("DEST_UNIT_NAME", "I.UNIT_NAME");
			map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			map.put("RCV_WAREH_NUM", "J.UNIT_NUM");
			map.put("RCV_WAREH_NAME", "K.UNIT_NAME");
			map.put("SRC_UNIT_INVD", "A.SRC_UNIT_INVD");
			map.put("DEST_UNIT_INVD", "A.DEST_UNIT_INVD");
			map.put("RIQ_BND", "A.RIQ_BND");
			map.put("RIA_AUTO_GEN", "RIA_AUTO_GEN");
			map.put("RIA_GEN", "A.RIA_GEN");
			map.put("RIA_AUTO_CHK", "A.RIA_AUTO_CHK");
			map.put("BXI_ENABLED", "A.BXI_ENABLED");
			map.put("TTL_QTY", "A.TTL_QTY");
			map.put("TTL_BOX", "A.TTL_BOX");
			map.put("OPR_ID", "A.OPR_ID");
			map.put("OPR_CODE", "A18.PRSNL_CODE");
			map.put("OPR_NAME", "A18.FULL_NAME");
			map.put("OP_TIME", "A.OP_TIME");
			map.put("EFFECTIVE", "A.EFFECTIVE");
			map.put("PROGRESS", "A.PROGRESS");
			map.put("CANCELLED", "A.CANCELLED");
			map.put("REMARKS", "A.REMARKS");
			map.put("CHKR_ID", "B.CHKR_ID");
			map.put("CHKR_NUM", "T.PRSNL_NUM");
			map.put("CHKR_NAME", "S.FULL_NAME");
			map.put("CHK_TIME", "B.CHK_TIME");
			map.put("SUSPENDED", "B.SUSPENDED");
			map.put("CHECKED", "B.CHECKED");
			map.put("RGB_NUM", "B.RGB_NUM");
			map.put("GBA_NUM", "A.GBA_NUM");

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The owner-unit filter is always present, so the permission clause below is always
			// joined with AND.
			StringBuffer filter = new StringBuffer("B.UNIT_ID = :UNIT_ID");
			VariantHolder<Object> allPermitted = new VariantHolder<Object>();
			VariantHolder<Object> permittedUnitIds = new VariantHolder<Object>();
			// examine returns whether every unit is permitted and, if not, the permitted unit ids
			// as a BigDecimal array.
			if (!userPaHome.examine(null, "REGULATION_OUTGO_APPLICATION_VIEW",
					(VariantHolder) allPermitted, (VariantHolder) permittedUnitIds, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// A limited user sees only documents whose source unit is permitted. Example: ids 3
			// and 7 give "B.UNIT_ID = :UNIT_ID AND (A.SRC_UNIT_ID IN (3,7))".
			if (!(Boolean) allPermitted.value) {
				BigDecimal[] tmp = (BigDecimal[]) permittedUnitIds.value;
				if (filter.length() > 0) {
					filter.append(" AND ");
				}

				StringBuffer builder = new StringBuffer();
				for (int i = 0; i < tmp.length; i++) {
					if (i > 0) {
						builder.append(",");
					}
					builder.append(tmp[i]);
				}

				filter.append("(A.SRC_UNIT_ID IN (");
				filter.append(builder + ")").append(")");
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// ProvideHelper.composeSql prepares ns from roaDetailSql, the filter, the caller's
			// conditions translated through map, and B.ROA_NUM.
			ProvideHelper.composeSql(ns, roaDetailSql, filter.toString(), "", "",
					"B.ROA_NUM", conditions, map);
			// :UNIT_ID is bound only after composeSql, which prepares the statement, to the
			// session's OWNER_ID.
			ns.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"));

			ResultSet rs2 = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rs2, rs);
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			return false;
		}
	}

	/**
	 * Lists GBA headers from which this owner unit can still create an ROA: the owner is the
	 * source unit, no ROA generated yet, progress CN, not cancelled. confirmCandidate also
	 * requires SRC_UNIT_INVD "T", which this list does not test.
	 */
	public boolean listCandidate(Object conditions, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) data.value;

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("GBA_TYPE", "A.GBA_TYPE");
			map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			map.put("DELIV_WAREH_NUM", "C.UNIT_NUM");
			map.put("DELIV_WAREH_NAME", "D.UNIT_NAME");
			map.put("TTL_QTY", "A.TTL_QTY");
			map.put("TTL_BOX", "A.TTL_BOX");
			map.put("REMARKS", "A.REMARKS");
			map.put("GBA_NUM", "A.GBA_NUM");
			map.put("TRAN_UNIT_ID", "A.TRAN_UNIT_ID");
			map.put("TRAN_UNIT_CODE", "F.UNIT_CODE");
			map.put("TRAN_UNIT_NUM", "F1.UNIT_NUM");
			map.put("TRAN_UNIT_NAME", "F.UNIT_NAME");
			map.put("TRAN_WAREH_ID", "A.TRAN_WAREH_ID");
			map.put("TRAN_WAREH_NUM", "G.UNIT_NUM");
			map.put("TRAN_WAREH_NAME", "H.UNIT_NAME");
			map.put("DEST_UNIT_ID", "A.DEST_UNIT_ID");
			map.put("DEST_UNIT_CODE", "I.UNIT_CODE");
			map.put("DEST_UNIT_NUM", "II.UNIT_NUM");
			map.put("DEST_UNIT_NAME", "I.UNIT_NAME");
			map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			map.put("RCV_WAREH_NUM", "J.UNIT_NUM");
			map.put("RCV_WAREH_NAME", "K.UNIT_NAME");

			// The query reads GBA with unit and warehouse lookups only, without joining ROA,
			// because candidates have no ROA row yet.
			String sql = "SELECT A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, A.BXI_ENABLED, "
					+ " A.DELIV_WAREH_ID, C.UNIT_NUM AS DELIV_WAREH_NUM, D.UNIT_NAME AS DELIV_WAREH_NAME,"
					+ " A.TRAN_UNIT_ID, F1.UNIT_NUM AS TRAN_UNIT_NUM, F.UNIT_CODE AS TRAN_UNIT_CODE, F.UNIT_NAME AS TRAN_UNIT_NAME,"
					+ " A.TRAN_WAREH_ID, G.UNIT_NUM AS TRAN_WAREH_NUM, H.UNIT_NAME AS TRAN_WAREH_NAME,"
					+ " A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME,"
					+ " A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, "
					+ " A.TTL_QTY, A.TTL_BOX, A.REMARKS"
					+ " FROM ((((((((((((GBA A LEFT OUTER JOIN SYS_UNIT B ON (A.SRC_UNIT_ID = B.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.SRC_UNIT_ID = C.OWNER_ID AND A.DELIV_WAREH_ID = C.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT F ON (A.TRAN_UNIT_ID = F.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.TRAN_UNIT_ID = F1.UNIT_ID AND A.SRC_UNIT_ID = F1.OWNER_ID))"
					+ "LEFT OUTER JOIN WAREH TJ ON (A.TRAN_WAREH_ID = TJ.WAREH_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.TRAN_WAREH_ID = G.UNIT_ID AND A.TRAN_UNIT_ID = G.OWNER_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT H ON (A.TRAN_WAREH_ID = H.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND A.TRAN_UNIT_ID = II.OWNER_ID))"
					+ "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND A.DEST_UNIT_ID = J.OWNER_ID))"
					+ " LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) ";

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The filter starts empty here, unlike list, so the fixed conditions below add their
			// own AND only when a permission clause was written.
			StringBuffer filter = new StringBuffer();

			VariantHolder<Object> allPermitted = new VariantHolder<Object>();
			VariantHolder<Object> permittedUnitIds = new VariantHolder<Object>();
			if (!userPaHome.examine(null, "REGULATION_OUTGO_APPLICATION_VIEW",
					(VariantHolder) allPermitted, (VariantHolder) permittedUnitIds, errMsg)) {
				throw new Exception(errMsg.value);
			}

			if (!(Boolean) allPermitted.value) {
				BigDecimal[] tmp = (BigDecimal[]) permittedUnitIds.value;
				if (filter.length() > 0) {
					filter.append(" AND ");
				}

				StringBuffer builder = new StringBuffer();
				for (int i = 0; i < tmp.length; i++) {
					if (i > 0) {
						builder.append(",");
					}
					builder.append(tmp[i]);
				}

				filter.append("(A.SRC_UNIT_ID IN (");
				filter.append(builder + ")").append(")");
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// Fixed conditions follow the permission clause. Example: with permitted ids 3 and 7
			// the filter becomes "(A.SRC_UNIT_ID IN (3,7)) AND A.SRC_UNIT_ID = :UNIT_ID AND
			// A.ROA_GEN = :ROA_GEN AND A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED".
			ProvideHelper
					.composeSql(
							ns,
							sql,
							filter.toString()
									+ (filter.length() > 0 ? " AND " : "")
									+ " A.SRC_UNIT_ID = :UNIT_ID AND A.ROA_GEN = :ROA_GEN AND A.PROGRESS = :PROGRESS AND "
									+ "A.CANCELLED = :CANCELLED", "", "",
							"A.GBA_NUM", conditions, map);
			ns.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"));
			ns.setString("ROA_GEN", "F");
			ns.setString("PROGRESS", "CN");
			ns.setString("CANCELLED", "F");

			ResultSet rs2 = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rs2, rs);
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			return false;
		}
	}

	/**
	 * Saves changes to an existing document. When newKey holds a different key it first renames
	 * the ROA and, under unified numbering, also renames the GBA and the keys of its generated RIA
	 * and RGA rows.
	 */
	public boolean modify(Object oldKey, Object delta, VariantHolder<Object> newKey,
			VariantHolder<Object> newDelta, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			DeltaRecordSet recordSet1 = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet recordSet2 = ((DeltaRecordSet[]) delta)[1];
			DeltaRecordSet recordSet3 = ((DeltaRecordSet[]) delta)[2];

			// Exactly one header record in state 2 is accepted, the counterpart of add's state 1.
			if (recordSet1.recordCount() != 1
					|| recordSet1.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			BigDecimal destUnitId = recordSet1.getNewRecord(0)
					.getField("DEST_UNIT_ID").getNumber();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Permission for the new destination unit is checked before any key change or write.
			if (!userPaHome.validate(null,
					"REGULATION_OUTGO_APPLICATION_MODIFY", destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			SysParameterHome paHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// The old ROA number is used as the old GBA number; it is only used in the
			// unified-numbering branch, where the two are equal.
			String oldGbaNum = (String) ((Object[]) oldKey)[1];
			String newGbaNum = null;

			// With no new key the old key is kept and returned, so every later step works from
			// newKey.value.
			if (newKey.value == null) {
				newKey.value = oldKey;
			} else {
				BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
				String roaNum = (String) ((Object[]) newKey.value)[1];

				BigDecimal unitId_ = (BigDecimal) ((Object[]) oldKey)[0];
				String roaNum_ = (String) ((Object[]) oldKey)[1];

				// A rename happens only when the unit or the number differs; BigDecimal.compareTo
				// is used so 5 and 5.0 count as the same unit.
				if (unitId_.compareTo(unitId) != 0 || !roaNum_.equals(roaNum)) {
					helper.table = "ROA";
					helper.changeKey(oldKey, newKey.value);

					boolean uniqued = BoolStr.getBoolean(paHome
							.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));

					// Under unified numbering the GBA must follow the new ROA number. The RGA's
					// unit is looked up first, because RGA rows are keyed by their own unit; if
					// none is found it stays Global.UNKNOWN_ID.
					if (uniqued) {
						BigDecimal rgaUnitId = Global.UNKNOWN_ID;
						boolean rgaGen = BoolStr.getBoolean(recordSet1
								.getOldRecord(0).getField("RGA_GEN")
								.getString());

						if (rgaGen) {
							ns.prepare("SELECT B.UNIT_ID FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
							ns.setString("GBA_NUM", recordSet1.getOldRecord(0)
									.getField("GBA_NUM").getString());

							ResultSet rs = ns.executeQuery();
							if (rs.next()) {
								rgaUnitId = rs.getBigDecimal("UNIT_ID");
								rs.close();
							}
						}

						// The GBA key change is given the list of child tables that carry GBA_NUM,
						// and the new number is remembered for the saves below.
						helper.table = "GBA";
						helper.childTables = new String[] { "RIA", "RGA", "GBA_DTL", "GBA_BXI", "GBA_DTL_ALLOC", "GBA_BXI_ALLOC"};
						helper.changeKey(oldGbaNum, roaNum);
						newGbaNum = roaNum;

						// The RIA key is renamed with the destination unit and the RGA key with
						// the unit found above, each only when the old header says that
						// application was generated.
						if (BoolStr.getBoolean(recordSet1.getOldRecord(0)
								.getField("RIA_GEN").getString())) {
							helper.table = "RIA";
							helper.changeKey(new Object[] { destUnitId,
									oldGbaNum }, new Object[] { destUnitId,
									roaNum });
						}

						if (rgaGen) {
							helper.table = "RGA";
							helper.changeKey(
									new Object[] { rgaUnitId, oldGbaNum },
									new Object[] { rgaUnitId, roaNum });
						}
					}
				}
			}

			// From here the possibly renamed key is used.
			BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
			String roaNum = (String) ((Object[]) newKey.value)[1];

			// Without a GBA rename, the GBA number comes from the old header record.
			if (newGbaNum == null) {
				newGbaNum = recordSet1.getOldRecord(0).getField("GBA_NUM")
						.getString();
			}

			recordSet1.getNewRecord(0).getField("GBA_NUM")
					.setString(newGbaNum);

			// The ROA's unit must equal the session's OWNER_ID; otherwise IllegalArgumentException
			// rolls back the key changes made above.
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// The no-op update requires exactly one ROA row that is not suspended.
			ns.prepare("UPDATE ROA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}

			// The GBA must still be in progress PG and uncancelled, so a confirmed document cannot
			// be edited until redo returns it to PG.
			ns.prepare("UPDATE GBA SET PROGRESS = PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			ns.setString("GBA_NUM", newGbaNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}
			ns.close();

			SysInformationHome dateHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date date = dateHome.now();

			// DOC_DATE, DEST_UNIT_INVD and the RIA flags are derived exactly as in add, so
			// changing the destination unit re-evaluates whether RIA generation is allowed.
			if (recordSet1.getNewRecord(0).getField("DOC_DATE").isNull()) {
				recordSet1.getNewRecord(0).getField("DOC_DATE").setDate(date);
			}

			VariantHolder<Object> closedDate = new VariantHolder<Object>();
			closedDate.value = null;
			SysDomainHome domainHome = WaiterFactory
					.getWaiter(SysDomainHome.class);
			boolean invd = domainHome.get(recordSet1.getNewRecord(0)
					.getField("DEST_UNIT_ID").getNumber(), closedDate, errMsg);

			recordSet1.getNewRecord(0).getField("DEST_UNIT_INVD")
					.setString(BoolStr.getString(invd));

			if (!invd) {
				recordSet1.getNewRecord(0).getField("RIA_AUTO_GEN")
						.setString("F");
				recordSet1.getNewRecord(0).getField("RIA_AUTO_CHK")
						.setString("F");
				recordSet1.getNewRecord(0).getField("RIQ_BND")
						.setString("F");
			}

			// Operator fields and OP_TIME record who last saved and when.
			recordSet1.getNewRecord(0).getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			recordSet1.getNewRecord(0).getField("OPR_CODE")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_CODE"));
			recordSet1.getNewRecord(0).getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			recordSet1.getNewRecord(0).getField("OP_TIME").setTimestamp(date);

			// The same helper, still holding the connection, is reused with table GBA, option 1
			// and GBA_NUM as foreign key.
			helper.table = "GBA";
			helper.option = 1;
			HashMap<String, Object> keyMap = new HashMap<String, Object>();
			keyMap.put("GBA_NUM", newGbaNum);
			helper.foreignKeyValues = keyMap;
			// The omitted fields keep checker, workflow state and generation flags out of this
			// save, so they change only through check, confirm, redo, suspend and the other state
			// methods.
			helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
					"ROA_AUTO_GEN", "RIA_GEN", "RGA_GEN", "ROA_GEN",
					"PROGRESS", "CANCELLED", "EFFECTIVE", "SUSPENDED", "CHECKED" };
			helper.save(recordSet1);

			// The ROA row is saved from the same header record, with the new key in the shared
			// keyMap.
			helper.table = "ROA";
			keyMap.clear();
			keyMap.put("UNIT_ID", unitId);
			keyMap.put("ROA_NUM", roaNum);
			helper.save(recordSet1);

			// Details, boxes and their totals are handled as in add, keyed by the possibly renamed
			// GBA number.
			if (recordSet2.recordCount() > 0) {
				helper.table = "GBA_DTL";
				keyMap.clear();

				keyMap.put("GBA_NUM", newGbaNum);
				helper.save(recordSet2);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");
				Object[] values = helper.aggregate(aggregates, "GBA");

				if (recordSet1.recordCount() == 1) {
					recordSet1.getNewRecord(0).getField("TTL_QTY")
							.setNumber((BigDecimal) values[0]);
				}
			}

			if (recordSet3.recordCount() > 0) {
				helper.table = "GBA_BXI";
				keyMap.clear();
				keyMap.put("GBA_NUM", newGbaNum);
				helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
				helper.save(recordSet3);
				helper.listener = null;

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "BOX", "TTL_BOX");
				Object[] values = helper.aggregate(aggregates, "GBA");

				if (recordSet1.recordCount() == 1) {
					recordSet1.getNewRecord(0).getField("TTL_BOX")
							.setNumber((BigDecimal) values[0]);
				}
			}

			// Unlike add, the returned delta holds exactly three sets.
			if (newDelta != null) {
				DeltaRecordSet[] recordSets = new DeltaRecordSet[3];
				recordSets[0] = new DeltaRecordSet();
				recordSets[1] = new DeltaRecordSet();
				recordSets[2] = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(recordSet1, recordSets[0]);
				RecordSetHelper.saveToDeltaRecordSet(recordSet2, recordSets[1]);
				RecordSetHelper.saveToDeltaRecordSet(recordSet3, recordSets[2]);

				newDelta.value = recordSets;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean redo(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE ROA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}

			// The LEFT OUTER JOIN to RIA leaves RIA number and unit null when no income
			// application exists; they are used only when RIA_GEN and RIA_AUTO_GEN are both true.
			ns.prepare("SELECT A.GBA_NUM, B.BXI_ENABLED, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.RIA_GEN, B.RIA_AUTO_GEN, D.UNIT_ID AS RIA_UNIT_ID, D.RIA_NUM FROM ((ROA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN RIA D ON (A.GBA_NUM = D.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();
			rs.next();

			String gbaNum = rs.getString("GBA_NUM");
			String riaNum = rs.getString("RIA_NUM");
			BigDecimal riaUnitId = rs.getBigDecimal("RIA_UNIT_ID");
			boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
			boolean riaAutoGen = BoolStr.getBoolean(rs
					.getString("RIA_AUTO_GEN"));
			boolean bxiEnabled = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			rs.close();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "REGULATION_OUTGO_APPLICATION_REDO",
					destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Only an uncancelled GBA in CN can return to PG; anything else is refused and the
			// guard update rolls back.
			ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "PG");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}

			if (riaGen && riaAutoGen) {
				boolean passkey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", riaUnitId);
					RegulationIncomeApplicationHome riaHome = WaiterFactory
							.getWaiter(RegulationIncomeApplicationHome.class);

					if (!riaHome.remove(new Object[] { riaUnitId, riaNum },
							errMsg)) {
						throw new Exception(errMsg.value);
					}
				} finally {
					if (!passkey) {
						userPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", unitId);
				}
			}

			// The INNER JOIN returns no row when no RGA exists, and the regulation application
			// removal is skipped.
			ns.prepare("SELECT B.RGA_NUM, B.UNIT_ID, A.RGA_GEN, A.RGA_AUTO_GEN FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);

			ResultSet rs2 = ns.executeQuery();
			if (rs2.next()) {
				String rgaNum = rs2.getString("RGA_NUM");
				BigDecimal rgaUnitId = rs2.getBigDecimal("UNIT_ID");
				boolean rgaGen = BoolStr.getBoolean(rs2.getString("RGA_GEN"));
				boolean rgaAutoGen = BoolStr.getBoolean(rs2
						.getString("RGA_AUTO_GEN"));

				if (rgaGen && rgaAutoGen) {
					boolean passkey = userPaHome.hasPasskey();
					try {
						userPaHome.grantPasskey();
						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_ID", rgaUnitId);
						RegulationApplicationHome raHome = WaiterFactory
								.getWaiter(RegulationApplicationHome.class);

						if (!raHome.remove(new Object[] { rgaUnitId, rgaNum },
								errMsg)) {
							throw new Exception(errMsg.value);
						}
					} finally {
						if (!passkey) {
							userPaHome.revokePasskey();
						}

						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_ID", unitId);
					}
				}
			}
			rs2.close();

			// Allocation rows are always cleared for GBA_DTL; GBA_BXI_ALLOC is cleared only when
			// box lines are enabled on the GBA.
			ns.prepare("DELETE FROM GBA_DTL_ALLOC WHERE GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);
			ns.executeUpdate();

			if (bxiEnabled) {
				ns.prepare("DELETE FROM GBA_BXI_ALLOC WHERE GBA_NUM = :GBA_NUM");
				ns.setString("GBA_NUM", gbaNum);
				ns.executeUpdate();
			}

			ns.close();

			return data == null ? true : WaiterFactory
					.getWaiter(RegulationOutgoApplicationHome.class).get(key,
					data, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean remove(Object key, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The guard requires exactly one ROA row that is not suspended and whose GBA is
			// uncancelled with progress PG or CN; a checked or later document cannot be deleted.
			ns.prepare("UPDATE ROA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED AND EXISTS(SELECT 1 FROM GBA WHERE GBA_NUM = ROA.GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}

			ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.RIA_GEN, B.RIA_AUTO_GEN, D.UNIT_ID AS RIA_UNIT_ID, D.RIA_NUM FROM ((ROA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN RIA D ON (A.GBA_NUM = D.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();
			rs.next();

			String gbaNum = rs.getString("GBA_NUM");
			String riaNum = rs.getString("RIA_NUM");
			BigDecimal riaUnitId = rs.getBigDecimal("RIA_UNIT_ID");
			boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
			boolean riaAutoGen = BoolStr.getBoolean(rs
					.getString("RIA_AUTO_GEN"));
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			rs.close();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "REGULATION_OUTGO_APPLICATION_DELETE",
					destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// The ROA row is deleted before the related applications are removed, so everything
			// rolls back together if any removal fails.
			ns.prepare("DELETE FROM ROA WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ns.executeUpdate();
			// A second statement is used for the GBA changes so the deletes further down can run
			// while rs3, read through ns, is still open.
			NamedStatement ns2 = new NamedStatement(TxUnit.getConnection());
			ns2.prepare("UPDATE GBA SET ROA_GEN = :ROA_GEN WHERE GBA_NUM = :GBA_NUM");
			ns2.setString("GBA_NUM", gbaNum);
			ns2.setString("ROA_GEN", "F");

			ns2.executeUpdate();
			if (riaGen && riaAutoGen) {
				boolean passkey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", riaUnitId);
					RegulationIncomeApplicationHome riaHome = WaiterFactory
							.getWaiter(RegulationIncomeApplicationHome.class);

					if (!riaHome.remove(new Object[] { riaUnitId, riaNum },
							errMsg)) {
						throw new Exception(errMsg.value);
					}
				} finally {
					if (!passkey) {
						userPaHome.revokePasskey();
					}

					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", unitId);
				}
			}

			ns.prepare("SELECT B.RGA_NUM, B.UNIT_ID, A.RGA_GEN, A.RGA_AUTO_GEN FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);

			ResultSet rs2 = ns.executeQuery();
			if (rs2.next()) {
				String rgaNum = rs2.getString("RGA_NUM");
				BigDecimal rgaUnitId = rs2.getBigDecimal("UNIT_ID");
				boolean rgaAutoGen = BoolStr.getBoolean(rs2
						.getString("RGA_AUTO_GEN"));

				if (BoolStr.getBoolean(rs2.getString("RGA_GEN"))
						&& rgaAutoGen) {
					boolean passkey = userPaHome.hasPasskey();
					try {
						userPaHome.grantPasskey();
						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_ID", rgaUnitId);
						RegulationApplicationHome raHome = WaiterFactory
								.getWaiter(RegulationApplicationHome.class);

						if (!raHome.remove(new Object[] { rgaUnitId, rgaNum },
								errMsg)) {
							throw new Exception(errMsg.value);
						}
					} finally {
						if (!passkey) {
							userPaHome.revokePasskey();
						}

						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_ID", unitId);
					}
				}
			}
			rs2.close();

			// The generated flags are read again after the removals rather than reused from the
			// first query, so the decision sees any change those calls made to the GBA.
			ns.prepare("SELECT RGA_GEN, RIA_GEN FROM GBA WHERE GBA_NUM = :GBA_NUM");
			ns.setString("GBA_NUM", gbaNum);

			ResultSet rs3 = ns.executeQuery();
			if (rs3.next()) {
				boolean rgaGen = BoolStr.getBoolean(rs3
						.getString("RGA_GEN"));
				boolean riaGen_ = BoolStr.getBoolean(rs3
						.getString("RIA_GEN"));

				// The GBA and its detail and box rows are deleted only when no RGA or RIA remains
				// generated from it; otherwise the GBA stays with ROA_GEN "F" and can be listed as
				// a candidate again.
				if (!rgaGen && !riaGen_) {
					ns2.prepare("DELETE FROM GBA WHERE GBA_NUM = :GBA_NUM");
					ns2.setString("GBA_NUM", gbaNum);
					ns2.executeUpdate();

					ns2.prepare("DELETE FROM GBA_DTL WHERE GBA_NUM = :GBA_NUM");
					ns2.setString("GBA_NUM", gbaNum);
					ns2.executeUpdate();

					ns2.prepare("DELETE FROM GBA_BXI WHERE GBA_NUM = :GBA_NUM");
					ns2.setString("GBA_NUM", gbaNum);
					ns2.executeUpdate();
				}
			}
			rs3.close();

			ns.close();
			ns2.close();

			Object[] texts = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), roaNum };
			SysAuditHome logHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The deletion audit is written last, after every removal and delete has succeeded.
			logHome.audit(null, "REGULATION_OUTGO_APPLICATION_DELETE", texts);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Clears the suspended flag; only a row currently suspended ("T") is changed, so resuming an
	 * active document fails.
	 */
	public boolean resume(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE ROA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("SUSPENDED", "T");
			ns.setString("NEW_SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel
						.getDefault().getCaption("ROA"), roaNum));
			}

			// Only the destination unit is needed, for the permission check that follows the
			// update; a refusal rolls the update back.
			ns.prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM (ROA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();
			rs.next();

			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			rs.close();
			ns.close();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null,
					"REGULATION_OUTGO_APPLICATION_RESUME", destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			Object[] texts = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), roaNum };
			SysAuditHome logHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The audit entry uses the same parameters as abolish: owner unit code and ROA number.
			logHome.audit(null, "REGULATION_OUTGO_APPLICATION_RESUME", texts);

			return data == null ? true : WaiterFactory
					.getWaiter(RegulationOutgoApplicationHome.class).get(key,
					data, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Sets the suspended flag, but only on an unsuspended ROA whose GBA is uncancelled and not in
	 * progress CL.
	 */
	public boolean suspend(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE ROA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED AND EXISTS(SELECT 1 FROM GBA WHERE GBA_NUM = ROA.GBA_NUM AND CANCELLED = :CANCELLED AND PROGRESS <> :PROGRESS)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("SUSPENDED", "F");
			ns.setString("NEW_SUSPENDED", "T");
			ns.setString("CANCELLED", "F");
			ns.setString("PROGRESS", "CL");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("ROA"), roaNum));
			}

			ns.prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM ROA A INNER JOIN GBA B ON(A.GBA_NUM = B.GBA_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();
			rs.next();

			// As in resume, the permission check runs after the flag update and relies on the
			// rollback when it is refused.
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null,
					"REGULATION_OUTGO_APPLICATION_SUSPEND", destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}
			ns.close();

			Object[] texts = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), roaNum };
			SysAuditHome logHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			logHome.audit(null, "REGULATION_OUTGO_APPLICATION_SUSPEND", texts);

			return data == null ? true : WaiterFactory
					.getWaiter(RegulationOutgoApplicationHome.class).get(key,
					data, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Clears the checked flag and checker fields, requires the GBA to be in progress CI or CK, and
	 * notifies RegulationApplicationHome through sourceUnitUnchecked.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String roaNum = (String) ((Object[]) key)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// CHKR_ID and CHK_TIME are set to NULL with the flag, so the checker columns stay
			// empty until the next check.
			ns.prepare("UPDATE ROA SET CHECKED = :CHECKED, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND ROA_NUM = :ROA_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);
			ns.setString("CHECKED", "F");
			ns.setString("SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("ROA"), roaNum));
			}

			ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM (ROA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROA_NUM = :ROA_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ROA_NUM", roaNum);

			ResultSet rs = ns.executeQuery();
			rs.next();

			String gbaNum = rs.getString("GBA_NUM");
			BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
			rs.close();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null,
					"REGULATION_OUTGO_APPLICATION_UNCHECK", destUnitId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// The no-op update guards the GBA state: uncancelled, progress CI or CK. Check accepts
			// CN or CI instead, so the two guards overlap only at CI.
			ns.prepare("UPDATE GBA SET PROGRESS = PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			ns.setString("GBA_NUM", gbaNum);
			ns.setString("PROG_1", "CI");
			ns.setString("PROG_2", "CK");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("ROA"), roaNum));
			}

			RegulationApplicationHome raHome = WaiterFactory
					.getWaiter(RegulationApplicationHome.class);
			// Any failure from sourceUnitUnchecked rolls back the cleared flag along with
			// everything else.
			if (!raHome.sourceUnitUnchecked(gbaNum, errMsg)) {
				throw new Exception(errMsg.value);
			}
			ns.close();

			return data == null ? true : WaiterFactory
					.getWaiter(RegulationOutgoApplicationHome.class).get(key,
					data, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();

			return false;
		}
	}
	
	/**
	 * Header query shared by get, getStructure and list: GBA as A joined to ROA as B with unit,
	 * warehouse and personnel lookups. It has no WHERE, so callers append one. The INNER JOINs to
	 * SYS_UNIT C and TC drop documents whose owner or transfer unit has no SYS_UNIT row.
	 */
	private static final String roaDetailSql = 
			"SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, A.TRAN_UNIT_ID, F1.UNIT_NUM AS TRAN_UNIT_NUM, TC.UNIT_CODE AS TRAN_UNIT_CODE, TC.UNIT_NAME AS TRAN_UNIT_NAME, A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME,"+
				"A.RGA_AUTO_GEN, A.RGA_GEN,  A.SRC_UNIT_INVD, A.ROQ_BND, A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, A.SRC_UNIT_ID, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, "+
				"A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, "+
				"A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, "+
				"A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, "+
				"A.DEST_UNIT_INVD, A.RIQ_BND, A.RIA_AUTO_GEN, A.RIA_GEN, A.RIA_AUTO_CHK, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, "+
				"A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, A.OP_TIME, "+
				"A.EFFECTIVE, A.PROGRESS, B.SUSPENDED, A.CANCELLED, A.REMARKS, "+
				"B.ROA_NUM, B.ROA_TYPE, B.CHECKED, B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, B.CHK_TIME"+
				" FROM ((((((((((((((((GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM))"+
				" INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID))"+
				" INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID))"+
				" LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.TRAN_UNIT_ID = F1.UNIT_ID AND A.SRC_UNIT_ID = F1.OWNER_ID))"+
				"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND A.TRAN_UNIT_ID = D.OWNER_ID))"+
				" LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID))"+
				" LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID))"+
				" LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND A.SRC_UNIT_ID = G.OWNER_ID))"+
				" LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID))"+
				" LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID))"+
				" LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND A.TRAN_UNIT_ID = II.OWNER_ID))"+
				"LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND A.DEST_UNIT_ID = J.OWNER_ID))"+
				" LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) "+
				" LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID))"+
				" LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND B.UNIT_ID = T.OWNER_ID))"+
				"LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) ";
    /**
     * Product detail query for one ROA through its GBA_DTL rows, with product and class lookups;
     * it ends in spaces so a WHERE clause can follow directly.
     */
    private static final String productDetailSql = "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.QTY_DIGIT, C.COLOR_ID, C.EDITION," +
    		" D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS FROM (((ROA A INNER JOIN GBA_DTL B ON(A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))"+
    		" LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  ";
    /**
     * Box line query through GBA_BXI. The last join reads the number after the first '@' in
     * EGN_STR and matches it to a SYS_UNIT id; with no '@' it compares with NULL, leaving the G
     * columns null. Example: "X@42" gives position 2, so the text from position 3, "42", becomes
     * unit id 42.
     */
    private static final String bxiDetailSql = "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, B.COLOR_ID, B.EDITION," +
			" C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, D.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS FROM ((((ROA A INNER JOIN GBA_BXI B ON (A.GBA_NUM = B.GBA_NUM))"+
			" LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"+
			" LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID)) "+
			" LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";

}
