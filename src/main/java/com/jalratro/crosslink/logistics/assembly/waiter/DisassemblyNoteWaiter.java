/*
 * Serves disassembly notes, which are DAN master rows with DAN_DTL part lines: it reads them,
 * writes them from client delta record sets, and moves them through status changes, checking each
 * write against the session user's warehouse permissions. Each status method first runs an UPDATE
 * whose WHERE clause names the allowed PROGRESS, SUSPENDED and CANCELLED values and treats zero
 * matched rows as the wrong state. It then reads WAREH_ID and checks permission, so a later
 * failure reaches the catch, which calls TxUnit.setRollback(). PROGRESS moves PG, CN, CK, EX
 * through confirm, check and execute, and redo and uncheck step it back. execute turns a checked
 * note into a goods delivery note for the assembled product and a goods receipt note for its
 * parts.
 */
package com.jalratro.crosslink.logistics.assembly.waiter;

import com.jalratro.crosslink.logistics.assembly.homeintf.DisassemblyNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.DeliveryModeHome;
import com.jalratro.crosslink.logistics.document.homeintf.ReceivingModeHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DisassemblyNoteWaiter implements DisassemblyNoteHome {
	/**
	 * Master select with no WHERE clause; every caller appends its own. The operator, checker and
	 * executor numbers come from SYS_PRSNL_OWNER rows scoped to A.UNIT_ID, and the warehouse
	 * number from the SYS_UNIT_OWNER row of the warehouse's owner. The PRODUCT and PROD_CLS joins
	 * for ASPD_ID are inner joins, so a DAN row whose ASPD_ID has no product row is never
	 * returned. OP_TIME, CHK_TIME and EXEC_TIME are left unqualified.
	 */
	private static final String masterQuery =
		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.DAN_NUM, A.DOC_DATE," +
		" A.LOC_ADOPTED, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM," +
		" D.UNIT_CODE AS WAREH_CODE, D.UNIT_NAME AS WAREH_NAME," +
		" A.LOC_ID, E.LOC_NUM, E.LOC_NAME, A.ASPD_ID," +
		" F.PROD_CODE AS ASPD_CODE, G.PROD_NAME AS ASPD_NAME," +
		" G.QTY_DIGIT AS ASPD_QTY_DIGIT, A.ASPD_UNIT_PRICE," +
		" A.ASPD_QTY, A.ASPD_VAL, A.TTL_PART_QTY, A.TTL_PART_VAL," +
		" A.OPR_ID, H.PRSNL_NUM AS OPR_NUM," +
		" I.PRSNL_CODE AS OPR_CODE, I.FULL_NAME AS OPR_NAME, OP_TIME," +
		" A.CHKR_ID, J.PRSNL_NUM AS CHKR_NUM," +
		" K.PRSNL_CODE AS CHKR_CODE, K.FULL_NAME AS CHKR_NAME, CHK_TIME," +
		" A.EXTR_ID, L.PRSNL_NUM AS EXTR_NUM," +
		" M.PRSNL_CODE AS EXTR_CODE, M.FULL_NAME AS EXTR_NAME, EXEC_TIME," +
		" A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS" +
		" FROM (((((((((((((DAN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
		" LEFT OUTER JOIN WAREH D1 ON (A.WAREH_ID = D1.WAREH_ID))" +
		" LEFT OUTER JOIN SYS_UNIT_OWNER C" +
		" ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID))" +
		" LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID))" +
		" LEFT OUTER JOIN WAREH_LOC E" +
		" ON (A.WAREH_ID = E.WAREH_ID AND A.LOC_ID = E.LOC_ID))" +
		" INNER JOIN PRODUCT F ON (A.ASPD_ID = F.PROD_ID))" +
		"INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))" +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER H" +
		" ON (A.OPR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID))" +
		" LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID))" +
		" LEFT OUTER JOIN SYS_PRSNL_OWNER J" +
		" ON (A.CHKR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID))" +
		" LEFT OUTER JOIN SYS_PRSNL K ON (A.CHKR_ID = K.PRSNL_ID))" +
		" LEFT OUTER JOIN SYS_PRSNL_OWNER L" +
		" ON (A.EXTR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID))" +
		" LEFT OUTER JOIN SYS_PRSNL M ON (A.EXTR_ID = M.PRSNL_ID))";
	/**
	 * Detail select over DAN_DTL, with no WHERE and no ORDER BY. The inner joins drop any line
	 * whose PART_ID has no PRODUCT or PROD_CLS row. Aliases B and C are the ones get passes to
	 * DocProductClassSQLExtender as "C;B".
	 */
	private static final String detailQuery =
		"SELECT A.PART_ID, B.PROD_CODE AS PART_CODE," +
		" C.PROD_CLS_ID AS PART_CLS_ID, C.SPEC_GRP_ID," +
		" C.PROD_CLS_CODE AS PART_CLS_CODE, C.PROD_NAME AS PART_NAME," +
		" C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.SPEC_ID, A.LINE_NUM," +
		" A.ROW_NUM, A.PART_UNIT_PRICE,A.PART_QTY, A.PART_VAL, A.REMARKS" +
		" FROM ((DAN_DTL A INNER JOIN PRODUCT B ON (A.PART_ID = B.PROD_ID))" +
		" INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";


	/**
	 * Fills the caller's record sets with the column layout of the master and detail queries
	 * without loading any rows. Only slots 0 and 1 of the array are read. Unlike get, it reports
	 * errors through message and a false return instead of throwing.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> message)
			throws RemoteException {
		try {
			// A null holder value gets two fresh TransientRecordSets, so a caller can pass an
			// empty holder and receive both layouts back.
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};
			}
			RecordSet masterRecordSet = ((RecordSet[]) recordSets.value)[0];
			RecordSet detailRecordSet = ((RecordSet[]) recordSets.value)[1];

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			// A caller may put null in either slot to skip that query; the other set is still
			// filled.
			if (masterRecordSet != null) {
				// The always-false condition returns no rows, so loadFromResultSet only takes the
				// result-set columns.
				String masterSql = masterQuery + " WHERE 1 = 2";

				namedStatement.prepare(masterSql);
				ResultSet resultSet = namedStatement.executeQuery();
				RecordSetHelper.loadFromResultSet(resultSet, masterRecordSet);
			}
			if (detailRecordSet != null) {
				String detailSql = detailQuery + " WHERE 1 = 2";

				namedStatement.prepare(detailSql);
				ResultSet resultSet = namedStatement.executeQuery();
				RecordSetHelper.loadFromResultSet(resultSet, detailRecordSet);
			}

			namedStatement.close();

			return true;
		} catch (Exception e) {
			// The formatted error goes into message and the caller sees false; nothing is thrown.
			ExceptionFormat.format(e, message);
			return false;
		}
	}


	/**
	 * Loads one note by key into the master and detail record sets and returns whether the master
	 * row exists. With a null recordSets it only tests existence. The status methods below call
	 * this through WaiterFactory to hand back the refreshed note, so their final result is this
	 * method's result.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Keys throughout this class are Object[] {unit id as BigDecimal, DAN_NUM as String};
			// any other shape fails with a ClassCastException, which the catch rethrows.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];

			// With no holder at all, both set variables stay null and only the master query runs.
			if (recordSets != null) {
				if (recordSets.value == null) {
					recordSets.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};
				}
			}
			RecordSet masterRecordSet = (recordSets != null) ? ((RecordSet[]) recordSets.value)[0] : null;
			RecordSet detailRecordSet = (recordSets != null) ? ((RecordSet[]) recordSets.value)[1] : null;

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			// The clause is appended straight after the closing parenthesis of masterQuery, which
			// ends in ")", so the SQL still parses. UNIT_ID and DAN_NUM together identify a single
			// note.
			namedStatement.prepare(masterQuery + "WHERE A.UNIT_ID = :UNIT_ID AND A.DAN_NUM = :DAN_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			boolean result;
			// When a master set is given, existence is its record count after loading; otherwise
			// it is whether the cursor has a first row, so no records are copied.
			if (masterRecordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, masterRecordSet);
				result = (masterRecordSet.recordCount() > 0);
			} else {
				result = resultSet.next();
			}

			if (detailRecordSet != null) {
				// The detail SQL is passed through DocProductClassSQLExtender with the formula
				// registered for "DAN" and the aliases of PROD_CLS (C) and PRODUCT (B) in
				// detailQuery, before the key clause is appended.
				String detailSql =
					DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("DAN"),
						detailQuery,
						"C;B");

				namedStatement.prepare(detailSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.DAN_NUM = :DAN_NUM");
				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("DAN_NUM", danNum);
				RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), detailRecordSet);
			}

			// A missing note is not an exception: the detail set still loads (it will have no
			// rows), message is filled with the MSG_DOC_DOES_NOT_EXIST sentence and false is
			// returned.
			if (!result) {
				message.value =
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("DAN"),
						danNum);
			}

			namedStatement.close();

			return result;
		} catch (Exception e) {
			// Failures are rethrown as RemoteException, unlike getStructure and the write methods,
			// which return false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}


	/**
	 * Lists note headers for the session's unit, narrowed by the user's warehouse rights and
	 * starting date, and by the caller's filter. Rows are loaded into the record set held in
	 * recordSet.value, which the caller must supply. Errors come back as false plus message.
	 */
	@Override
	public boolean list(Object filter, VariantHolder<Object> recordSet, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Runs before any database work; if it throws, the catch turns that into a false
			// return.
			AttributeJudger.checkEnabled("LOGISTICS.ASSEMBLY");

			RecordSet rs = (RecordSet) recordSet.value;
			// Maps each column name the filter may use to the qualified column of masterQuery.
			// Columns such as WAREH_CODE, OPR_CODE, CHKR_CODE and the EXTR_ ones are not in the
			// map.
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("UNIT_ID", "A.UNIT_ID");
			fields.put("UNIT_CODE", "B.UNIT_CODE");
			fields.put("UNIT_NAME", "B.UNIT_NAME");
			fields.put("DAN_NUM", "A.DAN_NUM");
			fields.put("DOC_DATE", "A.DOC_DATE");
			fields.put("LOC_ADOPTED", "A.LOC_ADOPTED");
			fields.put("WAREH_ID", "A.WAREH_ID");
			fields.put("WAREH_NUM", "C.UNIT_NUM");
			fields.put("WAREH_NAME", "D.UNIT_NAME");
			fields.put("LOC_ID", "A.LOC_ID");
			fields.put("LOC_NUM", "E.LOC_NUM");
			fields.put("LOC_NAME", "E.LOC_NAME");
			fields.put("ASPD_ID", "A.ASPD_ID");
			fields.put("ASPD_CODE", "F.PROD_CODE");
			fields.put("ASPD_NAME", "G.PROD_NAME");
			fields.put("ASPD_QTY_DIGIT", "G.QTY_DIGIT");
			fields.put("ASPD_UNIT_PRICE", "A.ASPD_UNIT_PRICE");
			fields.put("ASPD_QTY", "A.ASPD_QTY");
			fields.put("ASPD_VAL", "A.ASPD_VAL");
			fields.put("TTL_PART_QTY", "A.TTL_PART_QTY");
			fields.put("TTL_PART_VAL", "A.TTL_PART_VAL");
			fields.put("OPR_ID", "A.OPR_ID");
			fields.put("OPR_NUM", "H.PRSNL_NUM");
			fields.put("OPR_NAME", "I.FULL_NAME");
			fields.put("CHKR_ID", "A.CHKR_ID");
			fields.put("CHKR_NUM", "J.PRSNL_NUM");
			fields.put("CHKR_NAME", "K.FULL_NAME");
			fields.put("EFFECTIVE", "A.EFFECTIVE");
			fields.put("PROGRESS", "A.PROGRESS");
			fields.put("SUSPENDED", "A.SUSPENDED");
			fields.put("CANCELLED", "A.CANCELLED");
			fields.put("REMARKS", "A.REMARKS");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			StringBuffer codition = new StringBuffer();
			// The base condition always restricts to the unit bound below, so the text is never
			// empty when the later parts are appended.
			codition.append("A.UNIT_ID = :UNIT_ID");

			// 指定仓库权限检查
			VariantHolder<Boolean> isAdmin = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> warehIds = new VariantHolder<BigDecimal[]>();

			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			// examine reports through isAdmin whether the user is unrestricted for
			// "DISASSEMBLY_NOTE_VIEW" and, through warehIds, the warehouses allowed otherwise. A
			// false result aborts the listing with examine's message.
			if (!sysUserPaHome.examine(null, "DISASSEMBLY_NOTE_VIEW", isAdmin, warehIds, message)) {
				throw new Exception(message.value);
			}

			// For a restricted user the warehouses become a literal IN list. For ids 3 and 7 the
			// condition grows to "A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN (3,7))".
			if (!isAdmin.value) {
				BigDecimal[] array = warehIds.value;
				// Because the condition already holds the unit clause, this check always appends "
				// AND ".
				if (codition.length() > 0) codition.append(" AND ");
				codition.append("(");
				codition.append("A.WAREH_ID");
				codition.append(" IN (");
				for (int i = 0; i < array.length; i++) {
					if (i > 0) codition.append(",");
					codition.append(array[i]);
				}
				codition.append("))");
			}

			// 指定起始时间权限检查
			VariantHolder<Date> startingDate = new VariantHolder<Date>();
			if (!sysUserPaHome.getStartingDate(null, startingDate, message)) {
				throw new Exception(message.value);
			}
			// A null starting date leaves the date unrestricted; otherwise only notes dated on or
			// after it are listed.
			if (startingDate.value != null) {
				if (codition.length() > 0) codition.append(" AND ");
				codition.append("(");
				codition.append("A.DOC_DATE");
				codition.append(" >= $STRTODATE$('");
				// The date goes into the SQL as an eight-digit year-month-day string inside the
				// $STRTODATE$ wrapper, which ProvideHelper.composeSql receives as part of the
				// condition text.
				codition.append(new SimpleDateFormat("yyyyMMdd").format(startingDate.value));
				codition.append("')");
				codition.append(")");
			}

			// 动态SQL构造
			ProvideHelper.composeSql(
				ns,
				masterQuery,
				codition.toString(),
				"",
				"",
				"DAN_NUM",
				filter,
				fields);

			// The :UNIT_ID placeholder from the condition text is bound only after composeSql has
			// built and prepared the statement. The value is the session's OWNER_ID, so a caller
			// cannot list another unit's notes.
			ns.setBigDecimal(
				"UNIT_ID",
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

			// Rows are appended into the caller's record set.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}


	/**
	 * Creates a note from one new master record and any number of detail records, then returns
	 * key.value and the saved rows in deltas.value. warehId is read as an optional Object[] whose
	 * slot 1, when not null, supplies the note number. The unit always comes from the session,
	 * never from the client record. Any failure marks the transaction for rollback and returns
	 * false.
	 */
	@Override
	public boolean add(
			Object warehId,
			Object recordSets,
			VariantHolder<Object> key,
			VariantHolder<Object> deltas,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet master = ((DeltaRecordSet[]) recordSets)[0];
			DeltaRecordSet detailSet = ((DeltaRecordSet[]) recordSets)[1];

			// The master must hold exactly one record in state 1, the only state this method
			// accepts; otherwise it fails with an IllegalArgumentException carrying no text.
			if (master.recordCount() != 1 || master.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			// 指定仓库权限检查
			BigDecimal newWarehId = master.getNewRecord(0).getField("WAREH_ID").getNumber();
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			// Permission is checked against the WAREH_ID the client sent, before anything is
			// numbered or written.
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_ADD", newWarehId, message)) {
				throw new Exception(message.value);
			}

			// The session's OWNER_ID becomes the unit part of the key and of every saved row,
			// whatever the client record holds.
			BigDecimal unitId =
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			// 获取业务单号
			String danNum = null;
			// A caller-supplied number in slot 1 is used as given. Otherwise
			// SysRefNumberHome.fetch("DAN_NUM", unitId, 1) issues the next number for this unit.
			if (warehId != null && ((Object[]) warehId)[1] != null) {
				danNum = (String) ((Object[]) warehId)[1];
			} else {
				SysRefNumberHome sysRefNumberHome =
					WaiterFactory.getWaiter(SysRefNumberHome.class);
				danNum = (String) sysRefNumberHome.fetch("DAN_NUM", unitId, 1);
			}
			// The key is published before saving, so on a later failure the caller still sees it
			// in key.value even though false is returned.
			key.value = new Object[] {unitId, danNum};

			// 获取服务器当前时间
			SysInformationHome sysInfo =
				WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInfo.now();

			// DOC_DATE defaults to the server's current time only when the client left it null; a
			// client date is kept.
			if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
				master.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			// Totals start at zero and are recomputed from the saved detail lines below. A note
			// saved with no lines keeps zero totals.
			master.getNewRecord(0).getField("TTL_PART_QTY").setNumber(BigDecimal.ZERO);
			master.getNewRecord(0).getField("TTL_PART_VAL").setNumber(BigDecimal.ZERO);
			// The operator fields are stamped from the session user, overriding anything the
			// client sent.
			master.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			master.getNewRecord(0).getField("OPR_NUM").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			master.getNewRecord(0).getField("OPR_NAME").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// Every new note starts with PROGRESS "PG" and all three flags "F", which is the state
			// confirm, modify and remove expect.
			master.getNewRecord(0).getField("EFFECTIVE").setString("F");
			master.getNewRecord(0).getField("PROGRESS").setString("PG");
			master.getNewRecord(0).getField("SUSPENDED").setString("F");
			master.getNewRecord(0).getField("CANCELLED").setString("F");

			// 主表
			ResolveHelper resolveHelper = new ResolveHelper();
			// One helper saves both tables. Only table is switched before the detail save, so the
			// connection, option, key map and omitted fields set here apply to DAN_DTL too.
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "DAN";
			resolveHelper.option = 1;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("UNIT_ID", unitId);
			map.put("DAN_NUM", danNum);
			// The key map carries the unit and number chosen above into the save.
			resolveHelper.foreignKeyValues = map;

			// CHKR_ID and CHK_TIME are left out of the insert; check sets them later.
			resolveHelper.omitFields = new String[] {"CHKR_ID", "CHK_TIME"};

			resolveHelper.save(master);

			// 从表
			if (detailSet.recordCount() > 0) {
				// Detail rows are saved only after the master row, with the helper now pointed at
				// DAN_DTL.
				resolveHelper.table = "DAN_DTL";
				resolveHelper.save(detailSet);

				// Sums PART_QTY and PART_VAL into TTL_PART_QTY and TTL_PART_VAL for "DAN". The
				// code reads the results back from values in the same order as the aggregates,
				// quantity first.
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
				aggregates[0] = new ResolveHelper.Aggregate(0, "PART_QTY", "TTL_PART_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(0, "PART_VAL", "TTL_PART_VAL");
				Object[] values = resolveHelper.aggregate(aggregates, "DAN");

				// Always true here, since the method already required exactly one master record;
				// the sums are copied into the returned master record.
				if (master.recordCount() == 1) {
					master.getNewRecord(0).getField("TTL_PART_QTY").setNumber((BigDecimal) values[0]);
					master.getNewRecord(0).getField("TTL_PART_VAL").setNumber((BigDecimal) values[1]);
				}
			}

			// Three delta sets are returned. Only the first two are filled, with the master and
			// the details, and the third stays empty.
			DeltaRecordSet[] returnSets =
				new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()};

			RecordSetHelper.saveToDeltaRecordSet(master, returnSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailSet, returnSets[1]);

			deltas.value = returnSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// The rollback request covers everything written above, including the master row when
			// the detail save fails.
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Saves edits to one existing master record and its detail changes while the note has PROGRESS
	 * "PG" and is neither suspended nor cancelled. warehId is read as the old key, Object[] {unit
	 * id, number}, and key.value as the new key, or null to keep the old one. Status columns are
	 * never written here. Any failure marks the transaction for rollback and returns false.
	 */
	@Override
	public boolean modify(
			Object warehId,
			Object recordSets,
			VariantHolder<Object> key,
			VariantHolder<Object> deltas,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet master = ((DeltaRecordSet[]) recordSets)[0];
			DeltaRecordSet detailSet = ((DeltaRecordSet[]) recordSets)[1];

			// Exactly one master record in state 2 is accepted; anything else fails with an
			// IllegalArgumentException carrying no text.
			if (master.recordCount() != 1 || master.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			// 指定仓库权限检查
			BigDecimal newWarehId = master.getNewRecord(0).getField("WAREH_ID").getNumber();
			// The old warehouse comes from the record's original values, so moving a note to
			// another warehouse needs the modify right on both.
			BigDecimal oldWarehId = master.getOldRecord(0).getField("WAREH_ID").getNumber();
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_MODIFY", newWarehId, message)) {
				throw new Exception(message.value);
			}
			// BigDecimal.equals also compares scale, so 5 and 5.0 count as different here and the
			// old warehouse is checked as well; this only adds a check.
			if (!newWarehId.equals(oldWarehId)) {
				if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_MODIFY", oldWarehId, message)) {
					throw new Exception(message.value);
				}
			}

			// 刷新主表主键
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			// With no new key, the old key is kept. Otherwise a unit or number that differs from
			// the old one is renamed in DAN and, as a child table, in DAN_DTL before any other
			// write. For example, old {1, "N1"} and new {1, "N2"} renames N1 to N2.
			if (key.value == null) {
				key.value = warehId;
			} else {
				BigDecimal unitId = (BigDecimal) ((Object[]) key.value)[0];
				String danNum = (String) ((Object[]) key.value)[1];
				if (((BigDecimal) ((Object[]) warehId)[0]).compareTo(unitId) != 0
						|| !((String) ((Object[]) warehId)[1]).equals(danNum)) {
					resolveHelper.table = "DAN";
					resolveHelper.childTables = new String[] {"DAN_DTL"};
					resolveHelper.changeKey(warehId, key.value);
					// childTables is cleared so the saves below do not carry the child-table
					// setting.
					resolveHelper.childTables = null;
				}
			}
			// The unit is checked against the session only after a possible key change; a mismatch
			// throws, and the catch requests a rollback of that change.
			BigDecimal unitId = (BigDecimal) ((Object[]) key.value)[0];
			String danNum = (String) ((Object[]) key.value)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// The UPDATE changes nothing: PROGRESS is set to itself. It matches only a row in "PG"
			// that is neither suspended nor cancelled, so its row count is the state check. This
			// method requires exactly one matched row; the status methods below only reject zero.
			String sql = "UPDATE DAN SET PROGRESS = PROGRESS";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			sql += " AND PROGRESS = :PROGRESS";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("PROGRESS", "PG");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			if (namedStatement.executeUpdate() != 1) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取服务器当前时间
			SysInformationHome sysInfo =
				WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInfo.now();

			// As in add, a null DOC_DATE becomes the server time, and the operator and OP_TIME are
			// restamped for whoever edits.
			if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
				master.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			master.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			master.getNewRecord(0).getField("OPR_NUM").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			master.getNewRecord(0).getField("OPR_NAME").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// 主表
			resolveHelper.table = "DAN";
			resolveHelper.option = 1;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("UNIT_ID", unitId);
			map.put("DAN_NUM", danNum);
			resolveHelper.foreignKeyValues = map;
			// Besides the checker columns, EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED are never
			// written by a modify. In this class they change only through the status methods.
			resolveHelper.omitFields =
				new String[] {"CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS",
											"SUSPENDED", "CANCELLED"};
			resolveHelper.save(master);

			// 从表
			if (detailSet.recordCount() > 0) {
				// When detail rows arrive, they are saved and the totals are recomputed from the
				// table. With none, TTL_PART_QTY and TTL_PART_VAL are left as they stand in the
				// master record.
				resolveHelper.table = "DAN_DTL";
				resolveHelper.save(detailSet);
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
				aggregates[0] = new ResolveHelper.Aggregate(0, "PART_QTY", "TTL_PART_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(0, "PART_VAL", "TTL_PART_VAL");
				Object[] values = resolveHelper.aggregate(aggregates, "DAN");

				// No record-count guard is needed here, since the method already required exactly
				// one master record.
				master.getNewRecord(0).getField("TTL_PART_QTY").setNumber((BigDecimal) values[0]);
				master.getNewRecord(0).getField("TTL_PART_VAL").setNumber((BigDecimal) values[1]);
			}

			DeltaRecordSet[] returnSets =
				new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()};

			RecordSetHelper.saveToDeltaRecordSet(master, returnSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailSet, returnSets[1]);

			deltas.value = returnSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Deletes a note and its lines. The warehId argument is read as the note key Object[] {unit
	 * id, number}. Only notes in PROGRESS "PG" or "CN", not suspended or cancelled, qualify. The
	 * deletion is audited.
	 */
	@Override
	public boolean remove(Object warehId, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) warehId)[0];
			String danNum = (String) ((Object[]) warehId)[1];
			// The key's unit must be the session's OWNER_ID; comparing a BigDecimal with equals
			// also requires the same scale.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			String sql = "UPDATE DAN SET PROGRESS = PROGRESS";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			// Unlike modify, a confirmed "CN" note may still be deleted, but not a checked or
			// executed one.
			sql += " AND PROGRESS IN (:PROG_1, :PROG_2)";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("PROG_1", "PG");
			namedStatement.setString("PROG_2", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			if (namedStatement.executeUpdate() != 1) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取仓库ID
			sql = "SELECT WAREH_ID FROM DAN WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			// next() is not tested: the UPDATE above just matched this row in the same
			// transaction, so the select finds it.
			resultSet.next();
			BigDecimal warehId1 = resultSet.getBigDecimal("WAREH_ID");
			namedStatement.close();

			// 指定仓库权限检查
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			// Permission is checked against the stored warehouse only after the state check. A
			// refusal throws, and the catch requests a rollback of the no-op update.
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_DELETE", warehId1, message)) {
				throw new Exception(message.value);
			}

			// 删除业务单据
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "DAN";
			// Listing DAN_DTL as a child table lets removeByKey delete the lines with the master
			// row.
			resolveHelper.childTables = new String[] {"DAN_DTL"};
			resolveHelper.removeByKey(warehId);

			// 使用日志
			Object[] auditArgs =
				{
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					danNum};

			// The audit record carries the session's OWNER_CODE and the note number.
			SysAuditHome sysAudit =
				WaiterFactory.getWaiter(SysAuditHome.class);
			sysAudit.audit(unitId, "DISASSEMBLY_NOTE_DELETE", auditArgs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Moves a note from PROGRESS "PG" to "CN", then applies the edition, zero-line and empty-note
	 * rules, broadcasts, runs the extension hook and, when recordSets is given, reloads the note
	 * into it. Any failure after the UPDATE, such as a refused permission or an empty note, marks
	 * the transaction for rollback.
	 */
	@Override
	public boolean confirm(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// The transition and its state check are one statement: the row changes only if it is
			// in "PG", with SUSPENDED and CANCELLED both "F".
			String sql = "UPDATE DAN SET PROGRESS = :NEW_PROGRESS";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			sql += " AND PROGRESS = :PROGRESS";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("PROGRESS", "PG");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CN");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取仓库ID
			sql = "SELECT WAREH_ID FROM DAN WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
			namedStatement.close();

			// 指定仓库权限检查
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_CONFIRM", warehId, message)) {
				throw new Exception(message.value);
			}

			// 全球版本检查
			SysParameterHome sysParameterHome =
				WaiterFactory.getWaiter(SysParameterHome.class);

			// When PRODUCT_GLOBAL_EDITION holds a value, a note with any part line whose product
			// EDITION equals it cannot be confirmed. An empty parameter skips this check.
			String globalEdition = (sysParameterHome).getValue("PRODUCT_GLOBAL_EDITION");
			if (globalEdition.length() > 0) {
				sql =
					"SELECT COUNT(*) AS CNT FROM DAN_DTL A" +
					" INNER JOIN PRODUCT B ON (A.PART_ID = B.PROD_ID)" +
					" WHERE A.UNIT_ID = :UNIT_ID AND A.DAN_NUM = :DAN_NUM" +
					" AND B.EDITION = :EDITION";
				namedStatement.prepare(sql);
				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("DAN_NUM", danNum);
				namedStatement.setString("EDITION", globalEdition);

				resultSet = namedStatement.executeQuery();
				if (resultSet.next() && resultSet.getInt("CNT") > 0) {
					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
									DataModel.getDefault().getCaption("DAN"),
									danNum));
				}
			}

			// Both switches are looked up in pattern tables kept in system parameters under the
			// code "DAN", with BoolStr.getBoolean turning the entry into a flag.
			PatternedCodeTable clearZeroDetailLineWhenConfirmed =
				new PatternedCodeTable(sysParameterHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
			boolean clearZeroDetailLine =
				BoolStr.getBoolean(clearZeroDetailLineWhenConfirmed.get(new String[] {"DAN"}, null));
			PatternedCodeTable emptyDetailCheckWhenConfirmed =
				new PatternedCodeTable(sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			boolean emptyDetailCheck =
				BoolStr.getBoolean(emptyDetailCheckWhenConfirmed.get(new String[] {"DAN"}, null));

			// 清除数量为0的从表明细行
			if (clearZeroDetailLine) {
				// Zero-quantity lines are deleted before the empty check, so with both switches
				// on, a note whose two lines both have PART_QTY 0 loses both lines, counts zero
				// and fails. The rollback request then restores the lines and the old PROGRESS.
				sql = "DELETE FROM DAN_DTL WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM AND PART_QTY = 0";
				namedStatement.prepare(sql);
				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("DAN_NUM", danNum);
				namedStatement.executeUpdate();
			}

			// 空单据检查
			if (emptyDetailCheck) {
				// An empty note is refused only when the parameter asks for it; otherwise a note
				// with no lines confirms normally.
				sql = "SELECT COUNT(*) AS CNT FROM DAN_DTL WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
				namedStatement.prepare(sql);
				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("DAN_NUM", danNum);
				resultSet = namedStatement.executeQuery();
				if (!resultSet.next() || resultSet.getInt("CNT") == 0) {
					message.value =
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum);

					throw new Exception(message.value);
				}
				resultSet.close();
			}

			// 消息广播
			SysMessageHome sysMessage =
				WaiterFactory.getWaiter(SysMessageHome.class);
			// The broadcast names the unit, the warehouse, the note number as argument and a
			// "UNIT_ID=...;DAN_NUM=..." selector string.
			sysMessage.broadcast(
				"DISASSEMBLY_NOTE_CONFIRMED",
				unitId,
				warehId,
				new Object[] {danNum},
				"UNIT_ID=" + unitId + ";" + "DAN_NUM=" + danNum);

			// 扩展
			WedgeManager.run(
				DisassemblyNoteWaiter.class.getName() + ".confirm",
				key);

			// The reload goes through WaiterFactory rather than a direct call. The return value is
			// then get's: false with a message if the note cannot be read back.
			if (recordSets == null) {
				return true;
			} else {
				return WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, recordSets, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Sends a confirmed note back from "CN" to "PG" so it can be modified again. It checks the
	 * "DISASSEMBLY_NOTE_REDO" right but broadcasts nothing and writes no audit record.
	 */
	@Override
	public boolean redo(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// Matches only a "CN" row that is not suspended or cancelled, and sets PROGRESS back
			// to "PG".
			String sql = "UPDATE DAN SET PROGRESS = :NEW_PROGRESS";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			sql += " AND PROGRESS = :PROGRESS";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("PROGRESS", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "PG");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取仓库ID
			sql = "SELECT WAREH_ID FROM DAN WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
			namedStatement.close();

			// 指定仓库权限检查
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_REDO", warehId, message)) {
				throw new Exception(message.value);
			}

			if (recordSets == null) {
				return true;
			} else {
				return WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, recordSets, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Moves a confirmed note from "CN" to "CK" and records the session user and server time as
	 * checker. It then checks permission, broadcasts, audits and optionally reloads.
	 */
	@Override
	public boolean check(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 获取服务器当前时间
			SysInformationHome sysInfo =
				WaiterFactory.getWaiter(SysInformationHome.class);
			// The server time is read before the update, so CHK_TIME uses the server clock, not
			// the database's.
			Date now = sysInfo.now();

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// The checker columns are written in the same statement as the transition, so a note
			// in "CK" always has them set by this method.
			String sql = "UPDATE DAN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			sql += " AND PROGRESS = :PROGRESS";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("PROGRESS", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CK");
			namedStatement.setBigDecimal(
				"CHKR_ID",
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			namedStatement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取仓库ID
			sql = "SELECT WAREH_ID FROM DAN WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
			namedStatement.close();

			// 指定仓库权限检查
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_CHECK", warehId, message)) {
				throw new Exception(message.value);
			}

			// 消息广播
			SysMessageHome sysMessage =
			WaiterFactory.getWaiter(SysMessageHome.class);
			// The broadcast follows a successful permission check, so a refused user produces no
			// message.
			sysMessage.broadcast(
					"DISASSEMBLY_NOTE_CHECKED",
					unitId,
					warehId,
					new Object[] {danNum},
					"UNIT_ID=" + unitId + ";" + "DAN_NUM=" + danNum);

			// 使用日志
			Object[] auditArgs =
				{
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					danNum};

			SysAuditHome sysAudit =
				WaiterFactory.getWaiter(SysAuditHome.class);
			sysAudit.audit(unitId, "DISASSEMBLY_NOTE_CHECK", auditArgs);

			if (recordSets == null) {
				return true;
			} else {
				return WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, recordSets, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Steps a checked note back from "CK" to "CN", clears the checker columns, checks permission
	 * and audits.
	 */
	@Override
	public boolean uncheck(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// CHKR_ID and CHK_TIME are cleared here, so a "CN" note never keeps the checker of an
			// earlier check.
			String sql = "UPDATE DAN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			sql += " AND PROGRESS = :PROGRESS";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("PROGRESS", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CN");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取仓库ID
			sql = "SELECT WAREH_ID FROM DAN WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
			namedStatement.close();

			// 指定仓库权限检查
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_UNCHECK", warehId, message)) {
				throw new Exception(message.value);
			}

			// 使用日志
			Object[] auditArgs =
				{
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					danNum};

			SysAuditHome sysAudit =
				WaiterFactory.getWaiter(SysAuditHome.class);
			sysAudit.audit(unitId, "DISASSEMBLY_NOTE_UNCHECK", auditArgs);

			if (recordSets == null) {
				return true;
			} else {
				return WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, recordSets, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Sets SUSPENDED to "T" on a note that is not cancelled, whatever its PROGRESS, even an
	 * executed one. Every other transition here requires SUSPENDED "F", so a suspended note is
	 * frozen until resume.
	 */
	@Override
	public boolean suspend(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// Only the SUSPENDED flag changes, and only from "F", so suspending twice fails the
			// second time.
			String sql = "UPDATE DAN SET SUSPENDED = :NEW_SUSPENDED";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "T");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取仓库ID
			sql = "SELECT WAREH_ID FROM DAN WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
			namedStatement.close();

			// 指定仓库权限检查
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_SUSPEND", warehId, message)) {
				throw new Exception(message.value);
			}

			// 使用日志
			Object[] auditArgs =
				{
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					danNum};

			SysAuditHome sysAudit =
				WaiterFactory.getWaiter(SysAuditHome.class);
			sysAudit.audit(unitId, "DISASSEMBLY_NOTE_SUSPEND", auditArgs);

			if (recordSets == null) {
				return true;
			} else {
				return WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, recordSets, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Sets SUSPENDED back from "T" to "F" on a note that is not cancelled. It checks the
	 * "DISASSEMBLY_NOTE_RESUME" right and audits.
	 */
	@Override
	public boolean resume(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// The WHERE clause matches only a suspended, uncancelled row, so resuming an active
			// note fails with MSG_DOC_CAN_NOT_BE_RESUMED.
			String sql = "UPDATE DAN SET SUSPENDED = :NEW_SUSPENDED";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("SUSPENDED", "T");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "F");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取仓库ID
			sql = "SELECT WAREH_ID FROM DAN WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
			namedStatement.close();

			// 指定仓库权限检查
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_RESUME", warehId, message)) {
				throw new Exception(message.value);
			}

			// 使用日志
			Object[] auditArgs =
				{
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					danNum};

			SysAuditHome sysAudit =
				WaiterFactory.getWaiter(SysAuditHome.class);
			sysAudit.audit(unitId, "DISASSEMBLY_NOTE_RESUME", auditArgs);

			if (recordSets == null) {
				return true;
			} else {
				return WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, recordSets, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Sets CANCELLED to "T" on a note in "PG", "CN" or "CK" that is not suspended. No method here
	 * matches a cancelled row, so cancellation is final in this class.
	 */
	@Override
	public boolean abolish(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			String sql = "UPDATE DAN SET CANCELLED = :NEW_CANCELLED";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			// An executed "EX" note is not in the list and cannot be abolished.
			sql += " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("PROG_1", "PG");
			namedStatement.setString("PROG_2", "CN");
			namedStatement.setString("PROG_3", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_CANCELLED", "T");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 获取仓库ID
			sql = "SELECT WAREH_ID FROM DAN WHERE UNIT_ID = :UNIT_ID AND DAN_NUM = :DAN_NUM";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
			namedStatement.close();

			// 指定仓库权限检查
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_ABOLISH", warehId, message)) {
				throw new Exception(message.value);
			}

			// 使用日志
			Object[] auditArgs =
				{
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					danNum};

			SysAuditHome sysAudit =
				WaiterFactory.getWaiter(SysAuditHome.class);
			sysAudit.audit(unitId, "DISASSEMBLY_NOTE_ABOLISH", auditArgs);

			if (recordSets == null) {
				return true;
			} else {
				return WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, recordSets, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	/**
	 * Executes a checked note. The note moves from "CK" to "EX", becomes EFFECTIVE "T" and records
	 * the session user and server time as executor. A goods delivery note is created, confirmed
	 * and delivered for the assembled product, and a goods receipt note is created, confirmed and
	 * received for the parts. Any failure along the chain reaches the catch and requests a
	 * rollback.
	 */
	@Override
	public boolean execute(
			Object key,
			VariantHolder<Object> recordSets,
			VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String danNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 获取服务器当前时间
			SysInformationHome sysInfo =
				WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInfo.now();

			// 单据状态检查
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// Matches only a "CK" row that is neither suspended nor cancelled. The status change
			// happens before the goods documents are built, and the rollback request covers it
			// when they fail.
			String sql = "UPDATE DAN SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE, ";
			sql+="EXTR_ID =:EXTR_ID, EXEC_TIME = :EXEC_TIME ";
			sql += " WHERE UNIT_ID = :UNIT_ID";
			sql += " AND DAN_NUM = :DAN_NUM";
			sql += " AND PROGRESS = :PROGRESS";
			sql += " AND SUSPENDED = :SUSPENDED";
			sql += " AND CANCELLED = :CANCELLED";
			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("DAN_NUM", danNum);
			namedStatement.setString("PROGRESS", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "EX");
			namedStatement.setString("EFFECTIVE", "T");
			namedStatement.setBigDecimal(
			"EXTR_ID",
			(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			namedStatement.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
								DataModel.getDefault().getCaption("DAN"),
								danNum));
			}

			// 取拆卸单单据
			VariantHolder<Object> tempRecordSets = new VariantHolder<Object>();
			// The note is read back after the update, through get, into plain RecordSets. Its
			// master and detail rows feed both goods documents.
			tempRecordSets.value = new RecordSet[] {new RecordSet(), new RecordSet()};
			if (!WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, tempRecordSets, message)) {
				throw new Exception(message.value);
			}
			RecordSet masterRecordSet = ((RecordSet[]) tempRecordSets.value)[0];
			RecordSet detailRecordSet = ((RecordSet[]) tempRecordSets.value)[1];

			// 权限检查
			BigDecimal warehId = masterRecordSet.getRecord(0).getField("WAREH_ID").getNumber();
			// The warehouse comes from the loaded master row, which must exist because the update
			// just matched it.
			SysUserPaHome sysUserPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DISASSEMBLY_NOTE_EXECUTE", warehId, message)) {
				throw new Exception(message.value);
			}

			// 取送货方式
			int deliModeRow = -1;
			DeliveryModeHome deliveryModeHome =
				WaiterFactory.getWaiter(DeliveryModeHome.class);
			// Delivery modes are listed for the note's warehouse into a fresh record set,
			// replacing the pair held before.
			tempRecordSets.value = new RecordSet();
			if (!deliveryModeHome.list(warehId, null, tempRecordSets, message)) {
				throw new Exception(message.value);
			}
			RecordSet temp = (RecordSet) tempRecordSets.value;
			// locate searches from row 0 and gives a negative row when no mode "ASMB" is
			// configured for the warehouse. Execution then fails with the MSG_UNKNOWN_OBJECT
			// sentence naming that code's description.
			deliModeRow = temp.locate(0, "DELIV_MODE", "ASMB", 0);

			if (deliModeRow < 0) {
				SysCodeHome sysCode =
					WaiterFactory.getWaiter(SysCodeHome.class);
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("WAREH_DMODE"),
								sysCode.getCodeDescription("DELIV_MODE", "ASMB")));
			}

			// 取收货方式
			int rcvModeRow = -1;
			ReceivingModeHome receivingModeHome =
				WaiterFactory.getWaiter(ReceivingModeHome.class);
			tempRecordSets.value = new RecordSet();
			if (!receivingModeHome.list(warehId, null, tempRecordSets, message)) {
				throw new Exception(message.value);
			}
			temp = (RecordSet) tempRecordSets.value;
			// Receiving modes are checked the same way: the warehouse must list RCV_MODE "ASMB".
			rcvModeRow = temp.locate(0, "RCV_MODE", "ASMB", 0);

			if (rcvModeRow < 0) {
				SysCodeHome sysCode =
					WaiterFactory.getWaiter(SysCodeHome.class);
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("WAREH_RMODE"),
								sysCode.getCodeDescription("RCV_MODE", "ASMB")));
			}

			// 交货单
			tempRecordSets.value =
				new RecordSet[] {
					new RecordSet(),
					new RecordSet(),
					new RecordSet(),
					new RecordSet()};

			// getStructure fills four empty record sets with the goods delivery note layout:
			// master, detail and two further sets sent back empty.
			GoodsDeliveryNoteHome goodsDeliveryNoteHome =
				WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
			if (!goodsDeliveryNoteHome.getStructure(tempRecordSets, message)) {
				throw new Exception(message.value);
			}
			RecordSet gdMaster = ((RecordSet[]) tempRecordSets.value)[0];
			RecordSet gdDetailSet = ((RecordSet[]) tempRecordSets.value)[1];
			RecordSet gdEC1 = ((RecordSet[]) tempRecordSets.value)[2];
			RecordSet gdEC2 = ((RecordSet[]) tempRecordSets.value)[3];

			// Keys are target columns on the delivery note and values are source columns of the
			// DAN master row. SRC_DOC_UNIT_ID and SRC_DOC_NUM take the note's UNIT_ID and DAN_NUM,
			// so the new document points back to this note.
			HashMap<String, String> masterMap = new HashMap<String, String>();
			masterMap.put("FSCL_UNIT_ID", null);
			masterMap.put("SRC_DOC_UNIT_ID", "UNIT_ID");
			masterMap.put("SRC_DOC_NUM", "DAN_NUM");
			masterMap.put("RCV_UNIT_ID", null);
			masterMap.put("RCV_WAREH_ID", null);
			masterMap.put("RCV_FSCL_UNIT_ID", null);
			masterMap.put("DOC_DATE", null);
			masterMap.put("FSCL_DATE", null);
			masterMap.put("PROGRESS", null);
			masterMap.put("EFFECTIVE", null);
			masterMap.put("SUSPENDED", null);
			masterMap.put("CANCELLED", null);
			Record master = gdMaster.append();
			master.copyFrom(masterRecordSet.getRecord(0), masterMap);
			// The unit and warehouse are set explicitly from the session and the note, and the
			// requirement flags are set to "F".
			master.getField("UNIT_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			master.getField("WAREH_ID").setNumber(warehId);
			master.getField("BXI_ENABLED").setString("F");
			master.getField("BOX_REQD").setString("F");
			master.getField("BOX_SCHD").setString("F");
			master.getField("PICK_REQD").setString("F");
			master.getField("RCK_REQD").setString("F");
			master.getField("FSCL_DATE_APTD").setString("F");
			master.getField("VEH_REQD").setString("F");
			master.getField("CNSN_REQD").setString("F");
			// Both the delivery mode and the fiscal delivery mode are set to "DSAM", and
			// SRC_DOC_TYPE "DAN" pairs with the source number above.
			master.getField("DELIV_MODE").setString("DSAM");
			master.getField("FSCL_DELIV_MODE").setString("DSAM");
			master.getField("SRC_DOC_TYPE").setString("DAN");
			master.post();

			// Source columns here are the assembled-product columns of the DAN master, not detail
			// lines.
			HashMap<String, String> detailMap = new HashMap<String, String>();
			detailMap.put("PROD_ID", "ASPD_ID");
			detailMap.put("UNIT_PRICE", "ASPD_UNIT_PRICE");
			detailMap.put("FNL_PRICE", "ASPD_UNIT_PRICE");
			detailMap.put("QTY", "ASPD_QTY");
			detailMap.put("EXPD_QTY", "ASPD_QTY");
			detailMap.put("VAL", "ASPD_VAL");
			// The delivery note gets exactly one line: the assembled product with ASPD_QTY as both
			// QTY and EXPD_QTY, and ASPD_UNIT_PRICE as both UNIT_PRICE and FNL_PRICE. With
			// ASPD_QTY 2, the line ships 2.
			Record detail = gdDetailSet.append();
			detail.copyFrom(masterRecordSet.getRecord(0), detailMap);
			// Discount rate 1 and zero tax are fixed, so the goods documents carry no discount or
			// tax of their own.
			detail.getField("DISC_RATE").setNumber(BigDecimal.ONE);
			detail.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
			detail.getField("TAX").setNumber(BigDecimal.ZERO);
			detail.post();

			// The posted rows become delta sets for add. The two extra sets are converted though
			// they hold no rows.
			DeltaRecordSet[] gdDeltaSets =
				new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()};

			RecordSetHelper.saveToDeltaRecordSet(gdMaster, gdDeltaSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(gdDetailSet, gdDeltaSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(gdEC1, gdDeltaSets[2]);
			RecordSetHelper.saveToDeltaRecordSet(gdEC2, gdDeltaSets[3]);

			VariantHolder<Object> returnKey = new VariantHolder<Object>();
			VariantHolder<Object> returnRecordSets = new VariantHolder<Object>();

			// A null first argument leaves numbering of the delivery note to its own add.
			if (!goodsDeliveryNoteHome.add(
					null,
					gdDeltaSets,
					returnKey,
					returnRecordSets,
					message)) {
				throw new Exception(message.value);
			}

			// The new delivery note key is rebuilt from the returned unit and number and used for
			// both confirm and deliver.
			BigDecimal deliNoteUnitId = (BigDecimal) ((Object[]) returnKey.value)[0];
			String deliNoteNum = (String) ((Object[]) returnKey.value)[1];
			Object deliNoteKey = new Object[] {deliNoteUnitId, deliNoteNum};

			// confirm and then deliver run in that order; either failing throws with the delivery
			// note's message.
			if (!goodsDeliveryNoteHome.confirm(deliNoteKey, null, message)) {
				throw new Exception(message.value);
			}

			if (!goodsDeliveryNoteHome.deliver(deliNoteKey, null, message)) {
				throw new Exception(message.value);
			}

			// 收货单
			tempRecordSets.value =
				new RecordSet[] {
					new RecordSet(),
					new RecordSet(),
					new RecordSet(),
					new RecordSet()};

			// The receipt note layout is fetched the same way, into a fresh array of four record
			// sets.
			GoodsReceiptNoteHome goodsReceiptNoteHome =
				WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
			if (!goodsReceiptNoteHome.getStructure(tempRecordSets, message)) {
				throw new Exception(message.value);
			}

			RecordSet grMaster = ((RecordSet[]) tempRecordSets.value)[0];
			RecordSet grDetailSet = ((RecordSet[]) tempRecordSets.value)[1];
			RecordSet grEC1 = ((RecordSet[]) tempRecordSets.value)[2];
			RecordSet grEC2 = ((RecordSet[]) tempRecordSets.value)[3];

			// The map is cleared and refilled with the same source links as the delivery note, so
			// the receipt also points back to this DAN.
			masterMap.clear();
			masterMap.put("FSCL_UNIT_ID", null);
			masterMap.put("SRC_DOC_UNIT_ID", "UNIT_ID");
			masterMap.put("SRC_DOC_NUM", "DAN_NUM");
			masterMap.put("RCV_UNIT_ID", null);
			masterMap.put("RCV_WAREH_ID", null);
			masterMap.put("RCV_FSCL_UNIT_ID", null);
			masterMap.put("DOC_DATE", null);
			masterMap.put("FSCL_DATE", null);
			masterMap.put("PROGRESS", null);
			masterMap.put("EFFECTIVE", null);
			masterMap.put("SUSPENDED", null);
			masterMap.put("CANCELLED", null);
			master = grMaster.append();
			master.copyFrom(masterRecordSet.getRecord(0), masterMap);
			master.getField("UNIT_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			master.getField("WAREH_ID").setNumber(warehId);
			master.getField("BXI_ENABLED").setString("F");
			master.getField("BOX_REQD").setString("F");
			master.getField("BOX_SCHD").setString("F");
			master.getField("PA_REQD").setString("F");
			master.getField("ACPT_REQD").setString("F");
			master.getField("FSCL_DATE_APTD").setString("F");
			master.getField("RCV_MODE").setString("DSAM");
			master.getField("FSCL_RCV_MODE").setString("DSAM");
			master.getField("SRC_DOC_TYPE").setString("DAN");
			master.post();

			// Receipt lines come from the DAN_DTL part columns rather than the assembled product.
			detailMap.clear();
			detailMap.put("PROD_ID", "PART_ID");
			detailMap.put("UNIT_PRICE", "PART_UNIT_PRICE");
			detailMap.put("FNL_PRICE", "PART_UNIT_PRICE");
			detailMap.put("QTY", "PART_QTY");
			detailMap.put("EXPD_QTY", "PART_QTY");
			detailMap.put("VAL", "PART_VAL");
			// One receipt line is appended per detail row, keeping the detail order. A note with 3
			// part lines produces a receipt with 3 lines, while the delivery note above always has
			// one.
			for (int i = 0; i < detailRecordSet.recordCount(); i++) {
				detail = grDetailSet.append();
				detail.copyFrom(detailRecordSet.getRecord(i), detailMap);

				detail.getField("DISC_RATE").setNumber(BigDecimal.ONE);
				detail.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
				detail.getField("TAX").setNumber(BigDecimal.ZERO);

				detail.post();
			}

			DeltaRecordSet[] grDeltaSets =
				new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()};

			RecordSetHelper.saveToDeltaRecordSet(grMaster, grDeltaSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(grDetailSet, grDeltaSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(grEC1, grDeltaSets[2]);
			RecordSetHelper.saveToDeltaRecordSet(grEC2, grDeltaSets[3]);

			returnKey = new VariantHolder<Object>();
			returnRecordSets = new VariantHolder<Object>();

			// As with the delivery note, the receipt note is numbered by its own add, then
			// confirmed and received.
			if (!goodsReceiptNoteHome.add(
					null,
					grDeltaSets,
					returnKey,
					returnRecordSets,
					message)) {
				throw new Exception(message.value);
			}

			BigDecimal grNoteUnitId = (BigDecimal) ((Object[]) returnKey.value)[0];
			String grNoteNum = (String) ((Object[]) returnKey.value)[1];
			Object grNoteKey = new Object[] {grNoteUnitId, grNoteNum};

			if (!goodsReceiptNoteHome.confirm(grNoteKey, null, message)) {
				throw new Exception(message.value);
			}

			if (!goodsReceiptNoteHome.receive(grNoteKey, null, message)) {
				throw new Exception(message.value);
			}

			// 扩展
			WedgeManager.run(
				DisassemblyNoteWaiter.class.getName() + ".execute",
				key);

			// 消息广播
			SysMessageHome sysMessage =
				WaiterFactory.getWaiter(SysMessageHome.class);
			// The broadcast and audit run only after the extension hook registered under this
			// class's name plus ".execute" has run with the key and not thrown.
			sysMessage.broadcast(
					"DISASSEMBLY_NOTE_EXECUTED",
					unitId,
					warehId,
					new Object[] {danNum},
					"UNIT_ID=" + unitId + ";" + "DAN_NUM=" + danNum);

			// 使用日志
			Object[] auditArgs =
				{WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), danNum};

			SysAuditHome sysAudit =
				WaiterFactory.getWaiter(SysAuditHome.class);
			sysAudit.audit(unitId, "DISASSEMBLY_NOTE_EXECUTE", auditArgs);

			// With no recordSets, success is reported without reading the note back.
			if (recordSets == null)
				return true;
			else
				return WaiterFactory.getWaiter(DisassemblyNoteHome.class)
					.get(key, recordSets, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}


	@Override
	public boolean enquireTodo(
			Object globalKey,
			String discriminator,
			BigDecimal[] warehIds,
			VariantHolder<Integer> todo,
			VariantHolder<String> condition,
			VariantHolder<String> message) {
		try {
			// Here the unit id is slot 1 of globalKey, not slot 0 as in the note keys above.
			BigDecimal unitId = (BigDecimal) ((Object[]) globalKey)[1];

			// 构造查询
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			String sql = "SELECT COUNT(*) AS CNT FROM DAN";
			// The unit restriction is plain SQL text bound below. It is not part of the condition
			// tree, so the marshalled condition does not include it.
			String codition = "UNIT_ID = :UNIT_ID";

			// The root node joins every condition with AND; each leaf tests one DAN column.
			ConditionTree filter = new ConditionTree();
			ConditionJointNode parent = new ConditionJointNode("AND");
			filter.setRoot(parent);
			ConditionLeafNode node;
			ConditionLeafNode topic;

			// Only the ending is tested: a discriminator ending in "TO_CONFIRM" counts "PG" notes,
			// "TO_CHECK" counts "CN" and "TO_EXECUTE" counts "CK". A null discriminator throws and
			// yields false.
			if (discriminator.endsWith("TO_CONFIRM")) {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				node.setString("PG");
				filter.addChildLast(filter.getRoot(), node);
			} else if (discriminator.endsWith("TO_CHECK")) {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				node.setString("CN");
				filter.addChildLast(filter.getRoot(), node);
			} else if (discriminator.endsWith("TO_EXECUTE")) {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				node.setString("CK");
				filter.addChildLast(filter.getRoot(), node);
			} else {
				// Any other discriminator adds a PROGRESS leaf with the "ISN" operator and no
				// value.
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				filter.addChildLast(filter.getRoot(), node);
			}

			// Suspended or cancelled notes never count as waiting.
			node = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			node.setString("F");
			filter.addChildLast(filter.getRoot(), node);

			node = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			node.setString("F");
			filter.addChildLast(filter.getRoot(), node);

			// 指定仓库权限检查
			if (warehIds != null && warehIds.length > 0) {
				// The warehouses form an OR group under the AND root, so a note counts when its
				// WAREH_ID equals any of them. A null or empty array adds no warehouse
				// restriction.
				parent = new ConditionJointNode("OR");
				filter.addChildLast(filter.getRoot(), parent);
				for (int i = 0; i < warehIds.length; i++) {
					topic = new ConditionLeafNode("WAREH_ID", RecordFieldFormat.NUMBER, "=");
					topic.setNumber(warehIds[i]);
					filter.addChildLast(parent, topic);
				}
			}

			// 待办跟踪天数
			SysParameterHome sysParameterHome =
				WaiterFactory.getWaiter(SysParameterHome.class);

			// Defaults to 3 days. Any failure reading or parsing the parameter falls back to 3,
			// including a missing entry for "DAN" or text that is not a whole number.
			Integer tdays = 3;
			try {
				PatternedCodeTable todoTraceDays = new PatternedCodeTable(sysParameterHome.getValue("TODO_TRACE_DAYS"));
				tdays = new Integer(todoTraceDays.get(new String[] {"DAN"}, null));
			} catch (Exception e) {
				tdays = 3;
			}

			SysInformationHome sysInfo =
				WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInfo.now();
			// The cutoff keeps the time of day. With 3 days, a note counts only if its DOC_DATE is
			// strictly later than the same moment three days before the server's current time.
			Calendar gCal = Calendar.getInstance();
			gCal.setTime(now);
			int day = -tdays.intValue();
			gCal.add(Calendar.DATE, day);
			java.util.Date date = gCal.getTime();

			node = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
			node.setDate(date);
			filter.addChildLast(filter.getRoot(), node);

			HashMap<String, Object> keys = new HashMap<String, Object>();
			// composeSql receives the tree under the key "filter" and no field map, so the leaves
			// use the bare DAN column names.
			keys.put("filter", filter);
			ProvideHelper.composeSql(
				namedStatement,
				sql,
				codition,
				"",
				"",
				"",
				keys,
				null);

			// Binding follows composeSql, which builds and prepares the statement.
			namedStatement.setBigDecimal("UNIT_ID", unitId);

			// 取待办单据数量
			ResultSet rs = namedStatement.executeQuery();
			// COUNT(*) always returns one row; the else branch only guards against an empty
			// result.
			if (rs.next()) {
				todo.value = rs.getInt("CNT");
			} else {
				todo.value = 0;
			}
			namedStatement.close();

			// The tree is marshalled so the caller can reuse the same status, warehouse and date
			// conditions.
			condition.value = new String(filter.marshal());

			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
