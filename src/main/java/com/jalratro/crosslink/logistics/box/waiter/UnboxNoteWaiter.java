/*
 * Serves unbox notes stored in UBN through UnboxNoteHome: empty layouts, a single note with its
 * box, box detail and box UID sets, permission-filtered lists, and the note's lifecycle. Each
 * lifecycle step guards itself with a conditional UPDATE on PROGRESS and CANCELLED. confirm moves
 * PG to CN, redo moves CN back to PG, unpack moves CN to UP and updates box and stock records, and
 * abolish cancels from any of the three. add and modify always store the header as PG, then reach
 * CN or UP by calling confirm and unpack through WaiterFactory. Writing methods share TxUnit's
 * connection and, on failure, format the error and mark the transaction for rollback.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.box.homeintf.UnboxNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Record-set arrays exchanged with callers keep one slot order: 0 is the header from
 * unboxNoteQuery, 1 the box detail lines, 2 the box, 3 the box UIDs. Slot 3 is optional and is
 * only touched when the array has at least four entries.
 */
public class UnboxNoteWaiter implements UnboxNoteHome {

	/**
	 * Fills the caller's record sets with column layouts only. Each query gets "WHERE 1 = 2",
	 * which matches no row but still returns the result metadata that loadFromResultSet builds the
	 * columns from. A null holder gets five fresh TransientRecordSets, and slot 4 is never loaded
	 * here.
	 */
	public boolean getStructure(VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			if (dataHolder.value == null) {
				dataHolder.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			// Null entries in a caller-supplied array are skipped below, so a caller can ask for
			// just the layouts it needs.
			RecordSet ubn = ((RecordSet[]) dataHolder.value)[0];
			RecordSet ubnDtl = ((RecordSet[]) dataHolder.value)[1];
			RecordSet bx = ((RecordSet[]) dataHolder.value)[2];
			// A three-element array is accepted: slot 3 is indexed only when the length is at
			// least 4, which avoids an ArrayIndexOutOfBoundsException.
			RecordSet uid = ((RecordSet[]) dataHolder.value).length >= 4 ? ((RecordSet[]) dataHolder.value)[3]
					: null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (ubn != null) {
				stmt.prepare(unboxNoteQuery + " WHERE 1 = 2");
				// unboxNoteQuery always contains :UNIT_ID_1 in its UNIT_PROD_CLS join, so it must
				// be bound even for a query that returns no rows; Global.GLOBAL_ID just fills that
				// placeholder.
				stmt.setBigDecimal("UNIT_ID_1", Global.GLOBAL_ID);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ubn);
			}

			if (ubnDtl != null) {
				stmt.prepare(boxDetailQuery
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ubnDtl);
			}

			if (bx != null) {
				stmt.prepare(boxQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bx);
			}

			if (uid != null) {
				stmt.prepare(boxUidQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), uid);
			}

			// One statement is re-prepared for each query, so it is closed once, after the last.
			stmt.close();

			return true;
		} catch (Exception e) {
			// Unlike get, a failure here comes back as false with the formatted message in
			// errorHolder instead of a thrown RemoteException.
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Loads one note by key, an Object[] holding the owner unit id and then the note number. With
	 * a null dataHolder it only tests existence. Otherwise the header row supplies BOX_CODE, which
	 * keys the detail, box and UID queries. A missing note is not an exception: the message goes
	 * to errorHolder and false is returned. Any other failure is rethrown as a RemoteException.
	 */
	public boolean get(Object key, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String ubnNum = (String) ((Object[]) key)[1];
			String boxCode = null;

			// The null check keeps the existence-only path working, since every set below falls
			// back to null when there is no holder.
			if (dataHolder != null && dataHolder.value == null) {
				dataHolder.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			RecordSet ubn = dataHolder != null ? ((RecordSet[]) dataHolder.value)[0]
					: null;
			RecordSet ubnDtl = dataHolder != null ? ((RecordSet[]) dataHolder.value)[1]
					: null;
			RecordSet bx = dataHolder != null ? ((RecordSet[]) dataHolder.value)[2]
					: null;
			// The UID set is skipped when there is no holder or the array has fewer than four
			// slots.
			RecordSet uid = (dataHolder == null || ((RecordSet[]) dataHolder.value).length < 4) ? null
					: ((RecordSet[]) dataHolder.value)[3];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			boolean found;

			// Both UNIT_ID and UNIT_ID_1 get the note's unit, so the vendor columns from
			// UNIT_PROD_CLS are looked up for the same unit that owns the note.
			stmt.prepare(unboxNoteQuery
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.UBN_NUM = :UBN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("UNIT_ID_1", unitId);
			stmt.setString("UBN_NUM", ubnNum);

			ResultSet rs = stmt.executeQuery();

			// Either branch sets found and boxCode. A loaded header uses its first row, while the
			// existence-only path reads the cursor directly.
			if (ubn != null) {
				RecordSetHelper.loadFromResultSet(rs, ubn);

				found = ubn.recordCount() > 0;

				if (found)
					boxCode = ubn.getRecord(0).getField("BOX_CODE").getString();
			} else {
				found = rs.next();

				if (found)
					boxCode = rs.getString("BOX_CODE");
			}

			// If the note was not found, boxCode stays null and the box queries below still run
			// with a null BOX_CODE bound.
			if (ubnDtl != null) {
				// The box detail SQL is widened by DocProductClassSQLExtender with the "UBN"
				// formula. "C;B" names the aliases that boxDetailQuery gives to PROD_CLS and
				// PRODUCT.
				stmt.prepare(
						DocProductClassSQLExtender
								.extend(DocProductClassSQLExtender
										.getFormula("UBN"),
										boxDetailQuery,
										"C;B")
								+ "WHERE A.BOX_CODE = :BOX_CODE");
				stmt.setString("BOX_CODE", boxCode);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ubnDtl);
			}

			if (bx != null) {
				// Same extension for the box query, with only alias B, which is its PROD_CLS join.
				stmt.prepare(DocProductClassSQLExtender
						.extend(DocProductClassSQLExtender.getFormula("UBN"),
								boxQuery,
								"B")
						+ "WHERE A.BOX_CODE = :BOX_CODE");
				stmt.setString("BOX_CODE", boxCode);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bx);
			}

			if (uid != null) {
				stmt.prepare(boxUidQuery + " WHERE A.BOX_CODE = :BOX_CODE");
				stmt.setString("BOX_CODE", boxCode);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), uid);
			}

			// The message is built from the UBN caption and the requested number; found itself
			// stays the return value.
			if (!found)
				errorHolder.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("UBN"), ubnNum);

			stmt.close();

			return found;
		} catch (Exception e) {
			// Any failure other than a missing note leaves this method as a RemoteException
			// carrying the formatted message.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Loads the session owner's notes into the RecordSet held by dataHolder. The rows are narrowed
	 * by the caller's filter, the user's warehouse permissions and the user's starting date.
	 */
	public boolean list(Object filter, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			RecordSet result = (RecordSet) dataHolder.value;

			// Maps each client-side field name to the aliased column of unboxNoteQuery, so filters
			// written against result field names can be rewritten into SQL by composeSql.
			HashMap<String, String> fieldAliases = new HashMap<String, String>();

			fieldAliases.put("UNIT_ID", "A.UNIT_ID");
			fieldAliases.put("UNIT_CODE", "B.UNIT_CODE");
			fieldAliases.put("UNIT_NAME", "B.UNIT_NAME");
			fieldAliases.put("UBN_NUM", "A.UBN_NUM");
			fieldAliases.put("DOC_DATE", "A.DOC_DATE");
			fieldAliases.put("BOX_CODE", "A.BOX_CODE");
			fieldAliases.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
			fieldAliases.put("REL_DOC_NUM", "A.REL_DOC_NUM");
			fieldAliases.put("UNBOX_RSN", "A.UNBOX_RSN");
			fieldAliases.put("UNBOX_KIND", "A.UNBOX_KIND");
			fieldAliases.put("UPK_TIME", "A.UPK_TIME");
			fieldAliases.put("OP_TIME", "A.OP_TIME");
			fieldAliases.put("LOC_ADOPTED", "A.LOC_ADOPTED");
			fieldAliases.put("LOC_ID", "A.LOC_ID");
			fieldAliases.put("LOC_NUM", "E.LOC_NUM");
			fieldAliases.put("EFFECTIVE", "A.EFFECTIVE");
			fieldAliases.put("PROGRESS", "A.PROGRESS");
			fieldAliases.put("CANCELLED", "A.CANCELLED");
			fieldAliases.put("REMARKS", "A.REMARKS");
			fieldAliases.put("WAREH_ID", "A.WAREH_ID");
			fieldAliases.put("WAREH_NUM", "C.UNIT_NUM");
			fieldAliases.put("WAREH_NAME", "D.UNIT_NAME");
			fieldAliases.put("VENDER_ID", "O.VENDER_ID");
			fieldAliases.put("VENDER_CODE", "P.UNIT_CODE");
			fieldAliases.put("VENDER_NAME", "P.UNIT_NAME");
			fieldAliases.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
			fieldAliases.put("REL_DOC_UNIT_CODE", "F.UNIT_CODE");
			fieldAliases.put("REL_DOC_UNIT_NAME", "F.UNIT_NAME");
			fieldAliases.put("BXI_ENABLED", "T.BXI_ENABLED");
			fieldAliases.put("UID_ENABLED", "T.UID_ENABLED");
			fieldAliases.put("BOX_PROG", "T.PROGRESS");
			fieldAliases.put("COLOR_ID", "T.COLOR_ID");
			fieldAliases.put("EDITION", "T.EDITION");
			fieldAliases.put("EGN_STR", "T.EGN_STR");
			fieldAliases.put("SAT_ID", "T.SAT_ID");
			fieldAliases.put("SAT_NUM", "N.SAT_NUM");
			fieldAliases.put("BOX_STD_ID", "T.BOX_STD_ID");
			fieldAliases.put("TTL_QTY", "T.TTL_QTY");
			fieldAliases.put("PROD_CLS_ID", "T.PROD_CLS_ID");
			fieldAliases.put("PROD_CLS_CODE", "H.PROD_CLS_CODE");
			fieldAliases.put("PROD_NAME", "H.PROD_NAME");
			fieldAliases.put("SPEC_GRP_ID", "H.SPEC_GRP_ID");
			fieldAliases.put("QTY_DIGIT", "H.QTY_DIGIT");
			fieldAliases.put("PROD_ID", "T.PROD_ID");
			fieldAliases.put("PROD_CODE", "M.PROD_CODE");
			fieldAliases.put("OPR_ID", "A.OPR_ID");
			fieldAliases.put("OPR_NUM", "I.PRSNL_NUM");
			fieldAliases.put("OPR_NAME", "J.FULL_NAME");
			fieldAliases.put("UPKR_ID", "A.UPKR_ID");
			fieldAliases.put("UPKR_NUM", "K.PRSNL_NUM");
			fieldAliases.put("UPKR_NAME", "L.FULL_NAME");

			// Starts with the owner restriction, so each later clause is joined to it with AND.
			StringBuffer filterExpr = new StringBuffer("A.UNIT_ID = :UNIT_ID");

			VariantHolder allWarehouses = new VariantHolder();
			VariantHolder warehouseIds = new VariantHolder();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// examine reports in allWarehouses whether the user may view every warehouse, and
			// otherwise lists the permitted ids in warehouseIds. A false return aborts with the
			// message it left in errorHolder.
			if (!sysUserPa.examine(null, "UNBOX_NOTE_VIEW", allWarehouses,
					warehouseIds, errorHolder))
				throw new Exception(errorHolder.value);

			if (!((Boolean) allWarehouses.value).booleanValue()) {
				BigDecimal[] warehouses = (BigDecimal[]) warehouseIds.value;

				if (filterExpr.length() > 0)
					filterExpr.append(" AND ");

				// The permitted ids are written into the SQL as literals. For example, ids 3 and 7
				// give "A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN (3,7))".
				filterExpr.append("(A.WAREH_ID IN (");

				for (int i = 0; i < warehouses.length; i++) {
					if (i > 0)
						filterExpr.append(",");

					filterExpr.append(warehouses[i]);
				}

				filterExpr.append("))");
			}

			VariantHolder startingDate = new VariantHolder();

			// A null starting date leaves the document date unrestricted.
			if (!sysUserPa.getStartingDate(null, startingDate, errorHolder))
				throw new Exception(errorHolder.value);

			if (startingDate.value != null) {
				if (filterExpr.length() > 0)
					filterExpr.append(" AND ");

				// The date is formatted with the pattern yyyyMMdd and inlined as a quoted literal
				// inside the $STRTODATE$ token, not bound as a parameter.
				filterExpr
						.append("(A.DOC_DATE >= $STRTODATE$('"
								+ new SimpleDateFormat("yyyyMMdd")
										.format((Date) startingDate.value)
								+ "'))");
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// composeSql prepares stmt from unboxNoteQuery, the permission filter and the caller's
			// filter mapped through fieldAliases. Parameters are bound only after this call,
			// because it is where stmt gets its SQL.
			ProvideHelper.composeSql(stmt, unboxNoteQuery,
					filterExpr.toString(), "", "", "UBN_NUM", filter,
					fieldAliases);

			// Both placeholders take the session owner, so the list holds only notes of the owner
			// the user is logged in as, with vendor columns for that owner.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setBigDecimal("UNIT_ID_1", ownerId);

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Creates a note from deltaSets, a DeltaRecordSet array in the usual slot order, whose header
	 * must hold exactly one record in state 1. The number comes from the key in dummy or from
	 * SysRefNumberHome. The header is stamped with operator and default values and saved as PG,
	 * and a requested PROGRESS of CN or UP is then reached through confirm and unpack. Only the
	 * header set is written; the other sets are echoed back.
	 */
	public boolean add(Object dummy, Object deltaSets,
			VariantHolder<Object> keyHolder, VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			DeltaRecordSet ubn = ((DeltaRecordSet[]) deltaSets)[0];
			DeltaRecordSet ubnDtl = ((DeltaRecordSet[]) deltaSets)[1];
			DeltaRecordSet bx = ((DeltaRecordSet[]) deltaSets)[2];
			DeltaRecordSet uid = ((DeltaRecordSet[]) deltaSets).length >= 4 ? ((DeltaRecordSet[]) deltaSets)[3]
					: null;

			// Any other record count or state is rejected before anything is read or written.
			if (ubn.recordCount() != 1 || ubn.getState(0) != 1)
				throw new IllegalArgumentException();

			BigDecimal warehId = ubn.getNewRecord(0).getField("WAREH_ID")
					.getNumber();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Permission is checked against the warehouse of the new record, before a number is
			// drawn.
			if (!sysUserPa.validate(null, "UNBOX_NOTE_ADD", warehId, errorHolder))
				throw new Exception(errorHolder.value);

			// The requested progress is captured before PROGRESS is forced to PG below. The saved
			// row must start as PG because confirm only accepts PG and unpack only accepts CN.
			boolean confirming = ubn.getNewRecord(0).getField("PROGRESS")
					.getString().equals("CN");
			boolean unpacking = ubn.getNewRecord(0).getField("PROGRESS")
					.getString().equals("UP");

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			String ubnNum = null;

			// dummy, when given, is a key array whose slot 1 is a preset note number. The unit in
			// slot 0 is not used; the session owner always forms the key.
			if (dummy == null || ((Object[]) dummy)[1] == null) {
				// fetch draws the next "UBN_NUM" reference for the owner.
				ubnNum = (String) WaiterFactory.getWaiter(
						SysRefNumberHome.class).fetch("UBN_NUM", ownerId, 1);
			} else
				ubnNum = (String) ((Object[]) dummy)[1];

			// keyHolder is filled before the save, so the nested confirm and unpack calls and the
			// caller all work with the same key.
			keyHolder.value = new Object[] { ownerId, ubnNum };

			Date now = WaiterFactory.getWaiter(
					SysInformationHome.class).now();

			// A client-supplied DOC_DATE is kept; only a null one takes the server time.
			if (ubn.getNewRecord(0).getField("DOC_DATE").isNull())
				ubn.getNewRecord(0).getField("DOC_DATE").setDate(now);

			// The operator id, number and name always come from the session, overwriting any
			// client values, and OP_TIME gets the same server time.
			ubn.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			ubn.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			ubn.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			ubn.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// EFFECTIVE F, PROGRESS PG and CANCELLED F are forced whatever the client sent. unpack
			// is the step that later sets EFFECTIVE to T.
			ubn.getNewRecord(0).getField("EFFECTIVE").setString("F");
			ubn.getNewRecord(0).getField("PROGRESS").setString("PG");
			ubn.getNewRecord(0).getField("CANCELLED").setString("F");

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "UBN";
			resolveHelper.option = 1;

			// foreignKeyValues supplies the key columns UNIT_ID and UBN_NUM for the saved row,
			// since the number is decided here and not taken from the client record.
			HashMap fk = new HashMap();
			fk.put("UNIT_ID", ownerId);
			fk.put("UBN_NUM", ubnNum);
			resolveHelper.foreignKeyValues = fk;
			resolveHelper.save(ubn);
			resolveHelper.listener = null;

			// confirm and unpack are reached through the UnboxNoteHome waiter, so each runs its
			// own permission check and conditional UPDATE.
			UnboxNoteHome ubnHome = WaiterFactory
					.getWaiter(UnboxNoteHome.class);
			// subTask holds a three-slot array with only slot 0 set, so get reloads just the
			// header. Slots 1 and 2 are null, and the length of 3 skips the UIDs.
			VariantHolder subTask = new VariantHolder();
			RecordSet[] subSets = new RecordSet[3];
			subSets[0] = new RecordSet();
			subTask.value = subSets;

			// For UP the note goes from PG to CN with no reload, then from CN to UP with the
			// header reloaded into subTask. For CN, a single confirm does the reload.
			if (unpacking) {
				if (!ubnHome.confirm(keyHolder.value, null, errorHolder))
					throw new Exception(errorHolder.value);

				if (!ubnHome.unpack(keyHolder.value, subTask, errorHolder))
					throw new Exception(errorHolder.value);
			} else if (confirming) {
				if (!ubnHome.confirm(keyHolder.value, subTask, errorHolder))
					throw new Exception(errorHolder.value);
			}

			// The result echoes the incoming delta sets into four new DeltaRecordSets, with the
			// header now carrying the stamped fields. Slot 3 stays empty when no UID set was sent.
			if (resultHolder != null) {
				DeltaRecordSet[] deltaRS = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(ubn, deltaRS[0]);
				RecordSetHelper.saveToDeltaRecordSet(ubnDtl, deltaRS[1]);
				RecordSetHelper.saveToDeltaRecordSet(bx, deltaRS[2]);
				if (uid != null)
					RecordSetHelper.saveToDeltaRecordSet(uid, deltaRS[3]);
				resultHolder.value = deltaRS;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// setRollback undoes the saved header and any state change made by the nested calls.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Updates a note's header from deltaSets, whose header must hold one record in state 2. dummy
	 * carries the key the note should have and keyHolder the key it had. The stored note must
	 * still be PG and uncancelled. Box and state columns are not saved, and a requested CN or UP
	 * is reached through confirm and unpack as in add.
	 */
	public boolean modify(Object dummy, Object deltaSets,
			VariantHolder<Object> keyHolder, VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			DeltaRecordSet ubn = ((DeltaRecordSet[]) deltaSets)[0];
			DeltaRecordSet ubnDtl = ((DeltaRecordSet[]) deltaSets)[1];
			DeltaRecordSet bx = ((DeltaRecordSet[]) deltaSets)[2];
			DeltaRecordSet uid = ((DeltaRecordSet[]) deltaSets).length >= 4 ? ((DeltaRecordSet[]) deltaSets)[3]
					: null;

			if (ubn.recordCount() != 1 || ubn.getState(0) != 2)
				throw new IllegalArgumentException();

			BigDecimal warehId = ubn.getNewRecord(0).getField("WAREH_ID")
					.getNumber();
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPa
					.validate(null, "UNBOX_NOTE_MODIFY", warehId, errorHolder))
				throw new Exception(errorHolder.value);

			// The requested progress is read from the client record, because PROGRESS itself is
			// left out of the save below.
			boolean confirming = ubn.getNewRecord(0).getField("PROGRESS")
					.getString().equals("CN");
			boolean unpacking = ubn.getNewRecord(0).getField("PROGRESS")
					.getString().equals("UP");

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			// Without an old key, dummy is taken as the key as it stands.
			if (keyHolder.value == null) {
				keyHolder.value = dummy;
			} else {
				BigDecimal oldUnitId = (BigDecimal) ((Object[]) keyHolder.value)[0];
				String oldUbnNum = (String) ((Object[]) keyHolder.value)[1];

				// Units are compared with compareTo, so the same number at different scales counts
				// as equal; note numbers are compared as text.
				if (((BigDecimal) ((Object[]) dummy)[0]).compareTo(oldUnitId) != 0
						|| !((String) ((Object[]) dummy)[1]).equals(oldUbnNum)) {
					resolveHelper.table = "UBN";
					resolveHelper.changeKey(dummy, keyHolder.value);
				}
			}

			BigDecimal unitId = (BigDecimal) ((Object[]) keyHolder.value)[0];
			String ubnNum = (String) ((Object[]) keyHolder.value)[1];

			// Only the session owner's notes can be modified; a key for another unit fails with
			// IllegalArgumentException.
			if (!(WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)))
				throw new IllegalArgumentException();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The no-op UPDATE matches only a PG, uncancelled note and, in databases that lock
			// updated rows, holds that row for the rest of the transaction. A count other than 1
			// ends with MSG_DOC_CAN_NOT_BE_MODIFIED.
			stmt
					.prepare("UPDATE UBN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("CANCELLED", "F");

			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("UBN"),
								ubnNum));

			Date now = WaiterFactory.getWaiter(
					SysInformationHome.class).now();
			String boxCode = ubn.getNewRecord(0).getField("BOX_CODE")
					.getString();

			if (!ubn.getNewRecord(0).getField("BOX_CODE").getString()
					.equals(ubn.getNewRecord(0).getField("BOX_CODE").getString()))
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_OBJECT_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("UBN.BOX_CODE"), boxCode));

			// DOC_DATE and the operator fields are stamped as in add.
			if (ubn.getNewRecord(0).getField("DOC_DATE").isNull())
				ubn.getNewRecord(0).getField("DOC_DATE").setDate(now);

			ubn.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			ubn.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			ubn.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NAME"));
			ubn.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			resolveHelper.table = "UBN";
			resolveHelper.option = 1;

			HashMap fk = new HashMap();
			fk.put("UNIT_ID", unitId);
			fk.put("UBN_NUM", ubnNum);
			resolveHelper.foreignKeyValues = fk;
			// BOX_CODE, EFFECTIVE, PROGRESS and CANCELLED are named as omitted fields, so a modify
			// does not write the note's box or its state; those change only through the lifecycle
			// methods.
			resolveHelper.omitFields = new String[] { "BOX_CODE", "EFFECTIVE",
					"PROGRESS", "CANCELLED" };
			resolveHelper.save(ubn);
			resolveHelper.listener = null;

			UnboxNoteHome ubnHome = WaiterFactory
					.getWaiter(UnboxNoteHome.class);
			// Same header-only reload setup as in add.
			VariantHolder subTask = new VariantHolder();
			RecordSet[] subSets = new RecordSet[3];
			subSets[0] = new RecordSet();
			subTask.value = subSets;

			if (unpacking) {
				if (!ubnHome.confirm(keyHolder.value, null, errorHolder))
					throw new Exception(errorHolder.value);

				if (!ubnHome.unpack(keyHolder.value, subTask, errorHolder))
					throw new Exception(errorHolder.value);
			} else if (confirming) {
				if (!ubnHome.confirm(keyHolder.value, subTask, errorHolder))
					throw new Exception(errorHolder.value);
			}

			if (resultHolder != null) {
				DeltaRecordSet[] deltaRS = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),
						new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(ubn, deltaRS[0]);
				RecordSetHelper.saveToDeltaRecordSet(ubnDtl, deltaRS[1]);
				RecordSetHelper.saveToDeltaRecordSet(bx, deltaRS[2]);
				if (uid != null)
					RecordSetHelper.saveToDeltaRecordSet(uid, deltaRS[3]);
				resultHolder.value = deltaRS;
			}

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a note that is still PG or CN and not cancelled. A CN note is first taken back to PG
	 * through redo; then the row is removed and a UNBOX_NOTE_DELETE audit entry is written.
	 */
	public boolean remove(Object key, VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String ubnNum = (String) ((Object[]) key)[1];

			// Only the session owner's notes can be deleted.
			if (!(WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)))
				throw new IllegalArgumentException();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The no-op UPDATE checks the allowed states and touches the row. A count other than 1
			// fails with MSG_DOC_CAN_NOT_BE_DELETED, before any permission check.
			stmt
					.prepare("UPDATE UBN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("CANCELLED", "F");

			if (stmt.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("UBN"),
								ubnNum));

			stmt
					.prepare("SELECT WAREH_ID, PROGRESS FROM UBN WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);

			ResultSet rs = stmt.executeQuery();

			// The row's existence was proven by the update above, so the result of next() is not
			// tested.
			rs.next();

			String progress = rs.getString("PROGRESS");
			BigDecimal warehouseId = rs.getBigDecimal("WAREH_ID");

			rs.close();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Permission uses the stored warehouse, not a value supplied by the caller.
			if (!sysUserPa.validate(null, "UNBOX_NOTE_DELETE", warehouseId,
					errorHolder))
				throw new Exception(errorHolder.value);

			// redo runs its own UNBOX_NOTE_REDO permission check and returns the note from CN to
			// PG before the row is deleted.
			if (progress.equals("CN")) {
				if (!WaiterFactory
						.getWaiter(UnboxNoteHome.class).redo(key, null,
						errorHolder))
					throw new Exception(errorHolder.value);
			}

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "UBN";
			resolveHelper.removeByKey(key);

			// The audit arguments are the session owner's code and the note number.
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), ubnNum };
			WaiterFactory
			.getWaiter(SysAuditHome.class)
					.audit(null, "UNBOX_NOTE_DELETE", args);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a note from PG to CN after checking UNBOX_NOTE_CONFIRM on its stored warehouse. With a
	 * dataHolder the note is then reloaded through get, and get's result becomes the return value.
	 */
	public boolean confirm(Object key, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String ubnNum = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("SELECT WAREH_ID FROM UBN WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);

			ResultSet rs = stmt.executeQuery();

			// A missing note leaves the cursor without a row, so reading WAREH_ID fails and the
			// call ends in the catch.
			rs.next();
			BigDecimal warehouseId = rs.getBigDecimal("WAREH_ID");

			rs.close();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "UNBOX_NOTE_CONFIRM", warehouseId,
					errorHolder))
				throw new Exception(errorHolder.value);

			stmt
					.prepare("UPDATE UBN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM AND PROGRESS = :PROGRESS AND  CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");

			// Zero rows means the note is not PG or is cancelled. The call fails with
			// MSG_DOC_CAN_NOT_BE_CONFIRMED, and the transaction is marked for rollback.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("UBN"), ubnNum));

			stmt.close();

			// A null dataHolder skips the reload, which is how add and modify chain confirm before
			// unpack.
			return dataHolder == null ? true : WaiterFactory
					.getWaiter(UnboxNoteHome.class).get(key, dataHolder,
					errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a CN note back to PG after the UNBOX_NOTE_REDO check on its stored warehouse; the
	 * optional reload works as in confirm.
	 */
	public boolean redo(Object key, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String ubnNum = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("SELECT WAREH_ID FROM UBN WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();
			BigDecimal warehouseId = rs.getBigDecimal("WAREH_ID");

			rs.close();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPa
					.validate(null, "UNBOX_NOTE_REDO", warehouseId, errorHolder))
				throw new Exception(errorHolder.value);

			stmt
					.prepare("UPDATE UBN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PG");

			// Zero rows means the note is not CN or is cancelled.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
						.getDefault().getCaption("UBN"), ubnNum));

			stmt.close();

			return dataHolder == null ? true : WaiterFactory
					.getWaiter(UnboxNoteHome.class).get(key, dataHolder,
					errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Cancels a note in PG, CN or UP by setting CANCELLED to T, leaving PROGRESS as it was. For an
	 * UP note it also packs the box back into stock for reasons L and D. For GRN or GDN related
	 * documents it attaches the box to that document. It then audits UNBOX_NOTE_ABOLISH.
	 */
	public boolean abolish(Object key, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String ubnNum = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The cancel runs first and is the guard: zero rows means the note is already
			// cancelled or in none of the listed states. The permission check comes after it, so a
			// refusal relies on the rollback in the catch.
			stmt
					.prepare("UPDATE UBN SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("PROG_3", "UP");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");

			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("UBN"), ubnNum));

			// PROGRESS read here is the value from before cancellation, since the update above
			// changed only CANCELLED.
			stmt
					.prepare("SELECT A.WAREH_ID, A.BOX_CODE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, A.WAREH_ID, A.LOC_ID, A.UNBOX_RSN, A.UNBOX_KIND, B.LOC_ADOPTED, A.PROGRESS  FROM (UBN A  INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();
			BigDecimal warehouseId = rs.getBigDecimal("WAREH_ID");
			BigDecimal locationId = rs.getBigDecimal("LOC_ID");
			String unboxReason = rs.getString("UNBOX_RSN");
			String unboxKind = rs.getString("UNBOX_KIND");
			boolean locationAdopted = BoolStr.getBoolean(rs
					.getString("LOC_ADOPTED"));
			String relDocType = rs.getString("REL_DOC_TYPE");
			BigDecimal relDocUnitId = rs.getBigDecimal("REL_DOC_UNIT_ID");
			String relDocNum = rs.getString("REL_DOC_NUM");
			String boxCode = rs.getString("BOX_CODE");
			String progress = rs.getString("PROGRESS");

			BigDecimal newWarehId = rs.getBigDecimal("WAREH_ID");

			rs.close();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "UNBOX_NOTE_ABOLISH", newWarehId,
					errorHolder))
				throw new Exception(errorHolder.value);

			if (progress.equals("UP")) {
				Date now = WaiterFactory.getWaiter(
						SysInformationHome.class).now();
				BoxedStockHome stkHome = WaiterFactory
						.getWaiter(BoxedStockHome.class);

				if (unboxReason.equals("L") || unboxReason.equals("D")) {
					RecordSet bx = new RecordSet();

					// One box row is built for the stock call, with QTY fixed at 1. When the
					// warehouse adopts locations, the note's LOC_ID is inlined; location 12 gives
					// "SELECT BOX_CODE, 12 AS LOC_ID, BXI_ENABLED, 1 AS QTY ...", and a null
					// location is concatenated as the text null.
					stmt
							.prepare("SELECT BOX_CODE, "
									+ (locationAdopted ? locationId
											+ " AS LOC_ID, " : "")
									+ "BXI_ENABLED, 1 AS QTY FROM BOX  WHERE BOX_CODE = :BOX_CODE");
					stmt.setString("BOX_CODE", boxCode);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bx);

					// Unbox kinds BB and AB count as bulk; every other kind does not.
					boolean isBulk = unboxKind.equals("BB")
							|| unboxKind.equals("AB");

					// The final false sets these calls apart from the matching calls in unpack,
					// which pass true.
					if (locationAdopted) {
						if (!stkHome.packLocation(warehouseId, "UBN", unitId,
								ubnNum, now, isBulk, bx, false, errorHolder))
							throw new Exception(errorHolder.value);
					} else {
						if (!stkHome.pack(warehouseId, "UBN", unitId, ubnNum, now,
								isBulk, bx, false, errorHolder))
							throw new Exception(errorHolder.value);
					}
				}

				// All three related-document fields must be present; a partial reference is
				// skipped.
				if (relDocType != null && relDocUnitId != null
						&& relDocNum != null) {
					if (relDocType.equals("GRN") || relDocType.equals("GDN")) {
						if (!WaiterFactory
								.getWaiter(BoxHome.class).attach(boxCode,
								relDocType, relDocUnitId, relDocNum, warehouseId,
								"CM", false, errorHolder))
							throw new Exception(errorHolder.value);
					}
				}
			}

			// The audit arguments are the session owner's code and the note number, as in remove.
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), ubnNum };
			WaiterFactory
					.getWaiter(SysAuditHome.class)
					.audit(null, "UNBOX_NOTE_ABOLISH", args);

			stmt.close();

			// The optional reload works as in confirm.
			return dataHolder == null ? true : WaiterFactory
					.getWaiter(UnboxNoteHome.class).get(key, dataHolder,
					errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a CN note to UP, marks it EFFECTIVE and records the unpacking user and time. It then
	 * unpacks the box itself, detaches it from a related document other than GRN or GDN and, for
	 * reasons L and D, records it in boxed stock. A WedgeManager hook and an UNBOX_NOTE_UNPACK
	 * audit entry follow, all in the caller's transaction.
	 */
	public boolean unpack(Object key, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String ubnNum = (String) ((Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// One server time serves both UPK_TIME and the stock entry, so they carry the same
			// moment.
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			stmt
					.prepare("UPDATE UBN SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE, UPKR_ID = :UPKR_ID, UPK_TIME = :UPK_TIME WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM  AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			stmt.setString("NEW_PROGRESS", "UP");
			stmt.setBigDecimal("UPKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("UPK_TIME", new Timestamp(now.getTime()));

			// Zero rows means the note is not CN or is cancelled. The message takes the BOX_UNPACK
			// caption as a third argument.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"), DataModel
						.getDefault().getCaption("UBN"), ubnNum, DataModel
						.getDefault().getCaption("BOX_UNPACK")));

			// Details are read after the state change; the row exists because the update matched
			// it.
			stmt
					.prepare("SELECT A.BOX_CODE, A.REL_DOC_TYPE, A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, A.WAREH_ID, A.LOC_ID, A.UNBOX_RSN, A.UNBOX_KIND, B.LOC_ADOPTED  FROM (UBN A  INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) WHERE UNIT_ID = :UNIT_ID AND UBN_NUM = :UBN_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("UBN_NUM", ubnNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();
			BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			BigDecimal locationId = rs.getBigDecimal("LOC_ID");
			String unboxReason = rs.getString("UNBOX_RSN");
			String unboxKind = rs.getString("UNBOX_KIND");
			boolean locationAdopted = BoolStr.getBoolean(rs
					.getString("LOC_ADOPTED"));
			String relDocType = rs.getString("REL_DOC_TYPE");
			BigDecimal relDocUnitId = rs.getBigDecimal("REL_DOC_UNIT_ID");
			String relDocNum = rs.getString("REL_DOC_NUM");
			String boxCode = rs.getString("BOX_CODE");

			rs.close();

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Permission is checked after the update, so a refusal relies on the rollback in the
			// catch.
			if (!sysUserPa.validate(null, "UNBOX_NOTE_UNPACK", warehId,
					errorHolder))
				throw new Exception(errorHolder.value);

			BoxHome bxHome = WaiterFactory.getWaiter(BoxHome.class);

			// bxHome.unpack gets a null data holder, so no box data is reloaded.
			if (!bxHome.unpack(boxCode, null, errorHolder))
				throw new Exception(errorHolder.value);

			BoxedStockHome stkHome = WaiterFactory
					.getWaiter(BoxedStockHome.class);

			if (relDocType != null && relDocUnitId != null && relDocNum != null) {
				// No detach happens for GRN and GDN related documents; abolish's attach call
				// covers only those two types.
				if (!relDocType.equals("GRN") && !relDocType.equals("GDN")) {
					if (!bxHome.detach(boxCode, relDocType, relDocUnitId,
							relDocNum, warehId, "CM", errorHolder))
						throw new Exception(errorHolder.value);
				}
			}

			// Only unbox reasons L and D write stock. The box row is built as in abolish, and the
			// true flag here is the counterpart of abolish's false.
			if (unboxReason.equals("L") || unboxReason.equals("D")) {
				RecordSet bx = new RecordSet();

				stmt
						.prepare("SELECT BOX_CODE, "
								+ (locationAdopted ? locationId + " AS LOC_ID, "
										: "")
								+ "BXI_ENABLED, 1 AS QTY FROM BOX  WHERE BOX_CODE = :BOX_CODE");
				stmt.setString("BOX_CODE", boxCode);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bx);

				boolean isBulk = unboxKind.equals("BB")
						|| unboxKind.equals("AB");

				if (locationAdopted) {
					if (!stkHome.packLocation(warehId, "UBN", unitId, ubnNum,
							now, isBulk, bx, true, errorHolder))
						throw new Exception(errorHolder.value);
				} else {
					if (!stkHome.pack(warehId, "UBN", unitId, ubnNum, now,
							isBulk, bx, true, errorHolder))
						throw new Exception(errorHolder.value);
				}
			}

			// The hook is named after this class and method and receives the note key. It runs
			// after all updates, so it sees the unpacked note, and an exception from it ends in
			// the catch and rolls everything back.
			WedgeManager.run(UnboxNoteWaiter.class.getName() + "." + "unpack",
					key);

			// The audit arguments are the session owner's code and the note number.
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), ubnNum };
			WaiterFactory
			.getWaiter(SysAuditHome.class)
					.audit(null, "UNBOX_NOTE_UNPACK", args);

			stmt.close();

			// The optional reload works as in confirm.
			return dataHolder == null ? true : WaiterFactory
					.getWaiter(UnboxNoteHome.class).get(key, dataHolder,
					errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Lists uncancelled notes in any progress state that point to one related document. It returns
	 * unit, number and box code, ordered by box code, into the caller's RecordSet.
	 */
	public boolean listByRelDoc(String relDocType, BigDecimal relDocUnitId,
			String relDocNum, VariantHolder<Object> result,
			VariantHolder<String> errorHolder)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			RecordSet rs = (RecordSet) result.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("SELECT UNIT_ID, UBN_NUM, BOX_CODE FROM UBN WHERE REL_DOC_TYPE = :REL_DOC_TYPE AND REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND REL_DOC_NUM = :REL_DOC_NUM AND CANCELLED = :CANCELLED ORDER BY BOX_CODE");
			stmt.setString("REL_DOC_TYPE", relDocType);
			stmt.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
			stmt.setString("REL_DOC_NUM", relDocNum);
			stmt.setString("CANCELLED", "F");

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * Header query for get and list, with no WHERE clause, so callers append one. Every join
	 * except SYS_UNIT B is an outer join, so a note still loads when its warehouse, location, box,
	 * product, people or vendor rows are missing. The UNIT_PROD_CLS join uses :UNIT_ID_1, which
	 * every caller must bind, and the table aliases are the ones fieldAliases in list refers to.
	 */
	private static final String unboxNoteQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.UBN_NUM, A.DOC_DATE, A.BOX_CODE, A.REL_DOC_TYPE, A.REL_DOC_NUM, A.UNBOX_RSN, A.UNBOX_KIND, A.UPK_TIME, A.OP_TIME, A.LOC_ADOPTED, A.LOC_ID, E.LOC_NUM, A.EFFECTIVE, A.PROGRESS, A.CANCELLED, A.REMARKS, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, O.VENDER_ID, P.UNIT_CODE AS VENDER_CODE, P.UNIT_NAME AS VENDER_NAME, A.REL_DOC_UNIT_ID, F.UNIT_CODE AS REL_DOC_UNIT_CODE, F.UNIT_NAME AS REL_DOC_UNIT_NAME, T.BXI_ENABLED, T.UID_ENABLED, T.PROGRESS AS BOX_PROG, T.COLOR_ID, T.EDITION, T.EGN_STR, T.SAT_ID, N.SAT_NUM, T.BOX_STD_ID, T.TTL_QTY,T.PROD_CLS_ID, H.PROD_CLS_CODE, H.PROD_NAME, H.SPEC_GRP_ID, H.QTY_DIGIT, T.PROD_ID, M.PROD_CODE,A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.UPKR_ID, K.PRSNL_NUM AS UPKR_NUM, L.FULL_NAME AS UPKR_NAME FROM ((((((((((((((((UBN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WAREH G ON (A.WAREH_ID = G.WAREH_ID))LEFT OUTER JOIN SYS_UNIT_OWNER C ON (G.WAREH_ID = C.UNIT_ID AND G.OWNER_ID = C.OWNER_ID))LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID))LEFT OUTER JOIN WAREH_LOC E ON (A.WAREH_ID = E.WAREH_ID AND A.LOC_ID = E.LOC_ID))LEFT OUTER JOIN SYS_UNIT F ON (A.REL_DOC_UNIT_ID = F.UNIT_ID))LEFT OUTER JOIN BOX T ON (A.BOX_CODE = T.BOX_CODE))LEFT OUTER JOIN PROD_CLS H ON (T.PROD_CLS_ID = H.PROD_CLS_ID))LEFT OUTER JOIN PRODUCT M ON (T.PROD_ID = M.PROD_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID))LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UPKR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID))LEFT OUTER JOIN SYS_PRSNL L ON (A.UPKR_ID = L.PRSNL_ID))LEFT OUTER JOIN SAT N ON (T.SAT_ID = N.SAT_ID))LEFT OUTER JOIN UNIT_PROD_CLS O ON (O.UNIT_ID = :UNIT_ID_1 AND O.PROD_CLS_ID = T.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT P ON (O.VENDER_ID = P.UNIT_ID)) ";

	/**
	 * Box detail lines with inner joins to PRODUCT and PROD_CLS, so a line whose product or class
	 * row is missing is not returned; callers append the WHERE clause.
	 */
	private static final String boxDetailQuery = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.SPEC_ID, C.SPEC_GRP_ID, A.LINE_NUM, A.ROW_NUM, A.QTY FROM (BOX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";

	private static final String boxQuery = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, C.SAT_NUM, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, A.TTL_QTY AS UNIT_QTY FROM (((BOX A LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID))  LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";

	/**
	 * UIDs and products of a box; callers restrict it on A.BOX_CODE.
	 */
	private static final String boxUidQuery = "SELECT A.PROD_UID, A.PROD_ID FROM BOX_UID A";
}
