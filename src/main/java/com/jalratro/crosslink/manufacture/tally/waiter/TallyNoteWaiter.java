/*
 * Serves tally notes, a header row in TLN with detail lines in TLN_DTL, to remote callers through
 * TallyNoteHome, keyed by an Object[] of unit id and note number. The read methods load RecordSets
 * from the two shared SELECT constants. add and modify save delta record sets through
 * ResolveHelper and write the detail aggregates back into the header. The remaining methods move a
 * note between states with guarded UPDATEs, then validate permission, audit or broadcast, and
 * finally reload the note through get. Failures fill message and return false, with
 * TxUnit.setRollback on every writing path; get is the exception and throws RemoteException
 * instead.
 */
package com.jalratro.crosslink.manufacture.tally.waiter;

import com.jalratro.crosslink.manufacture.tally.homeintf.TallyNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import java.util.Date;
import java.util.HashMap;

/**
 * The guarded UPDATEs keep a small workflow. confirm moves PROGRESS from PG to CN and redo moves
 * it back. check moves it from CN to CK and sets EFFECTIVE to T and the checker; uncheck reverses
 * both. SUSPENDED and CANCELLED are separate flags. Every method that writes requires CANCELLED =
 * F, so once abolish sets it to T nothing here changes the note again, and only resume accepts
 * SUSPENDED = T.
 */
public class TallyNoteWaiter implements TallyNoteHome {
	/**
	 * Header query shared by getStructure, get and list. Only SYS_UNIT is an inner join, so a note
	 * whose unit row is missing never appears. The other joins are outer and leave their columns
	 * null when unmatched. SYS_PRSNL_OWNER and SYS_PRSNL are each joined twice, as E and F for the
	 * operator and as G and H for the checker, which is why their columns are aliased OPR_ and
	 * CHKR_. The string ends in a space so a WHERE clause can be appended directly.
	 */
	private static final String TALLY_NOTE_SELECT = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.TLN_NUM, A.DOC_DATE," +
            " A.MFO_NUM, A.WG_ID, C.WG_NUM, C.WG_NAME, A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME," +
            " A.TTL_QTY, A.TTL_VAL, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME," +
            " A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME," +
            " A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS" +
         " FROM (((((((TLN A" +
                       " INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
                       " LEFT OUTER JOIN WRK_GRP C ON (A.UNIT_ID = C.UNIT_ID AND A.WG_ID = C.WG_ID))" +
                       " LEFT OUTER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID))" +
                       " LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))" +
                       " LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID))" +
                       " LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID))" +
                       " LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) ";
    /**
     * Detail query for TLN_DTL rows. All three lookups are outer joins matched on the row's own
     * UNIT_ID, so a line keeps its QTY, VAL and WORK_PNT even when the worker or SWP row is
     * missing. DFLT_WORK_PNT from SWP sits beside the line's own WORK_PNT. Like the header query,
     * it ends in a space for an appended WHERE clause.
     */
    private static final String TALLY_NOTE_DETAIL_SELECT = "SELECT A.WORKER_ID, B.PRSNL_NUM AS WORKER_NUM," +
            " C.FULL_NAME AS WORKER_NAME, A.SWP_ID, D.SWP_NUM, D.SWP_NAME, D.DFLT_WORK_PNT," +
            " A.WORK_PNT, A.QTY, A.VAL, A.REMARKS" +
         " FROM (((TLN_DTL A" +
                  " LEFT JOIN SYS_PRSNL_OWNER B ON (A.WORKER_ID = B.PRSNL_ID AND A.UNIT_ID = B.OWNER_ID))" +
                  " LEFT OUTER JOIN SYS_PRSNL C ON (A.WORKER_ID = C.PRSNL_ID))" +
                  " LEFT OUTER JOIN SWP D ON (A.SWP_ID = D.SWP_ID AND A.UNIT_ID = D.UNIT_ID)) ";

	/**
	 * Fills record sets with the column layout of both queries and no rows. Entry 0 of the
	 * holder's array receives the header layout and entry 1 the detail layout. A null entry is
	 * skipped, so a caller can ask for just one of them.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
		try {
			// When the caller passes no array, three empty record sets are created; only the first
			// two are loaded below, and the third stays empty.
			if (recordSets.value == null)
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };

			// The casts require a non-null holder value to be a RecordSet array with at least two
			// entries.
			RecordSet recordSet0 = ((RecordSet[])recordSets.value)[0];
			RecordSet recordSet1 = ((RecordSet[])recordSets.value)[1];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			if (recordSet0 != null) {
				// 1 = 2 is never true, so the query returns no rows and only its column
				// description is loaded.
				statement.prepare(TALLY_NOTE_SELECT + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet0);
			}

			if (recordSet1 != null) {
				statement.prepare(TALLY_NOTE_DETAIL_SELECT + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet1);
			}

			return true;
		} catch (Exception x) {
			// Errors are reported through message and a false result rather than thrown.
			ExceptionFormat.format(x, message);

			return false;
		}
	}

	/**
	 * Loads one note by its key, Object[]{unit id, note number}, and reports whether the header
	 * row exists. recordSets may be null for a plain existence test; otherwise entry 0 gets the
	 * header and entry 1 the detail lines. The state methods below call this through the waiter
	 * factory to refresh the caller's copy after a change.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
            // key must hold a BigDecimal unit id at 0 and a String note number at 1; any other
            // shape fails these casts and surfaces as RemoteException.
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String tlnNum = (String)((Object[])key)[1];

            // A holder with a null value gets two fresh record sets. A null holder leaves both
            // record sets null, so nothing is loaded.
            if (recordSets != null && recordSets.value == null)
            	recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

        	RecordSet recordSet0 = recordSets != null ? ((RecordSet[])recordSets.value)[0] : null;
            RecordSet recordSet1 = recordSets != null ? ((RecordSet[])recordSets.value)[1] : null;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            boolean exists;
            statement.prepare(TALLY_NOTE_SELECT + "WHERE A.UNIT_ID = :UNIT_ID AND A.TLN_NUM = :TLN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);

            ResultSet resultSet = statement.executeQuery();

            // With a record set, existence is its record count after loading. Without one,
            // existence is whether the cursor has a first row, and nothing is loaded.
            if (recordSet0 != null) {
                RecordSetHelper.loadFromResultSet(resultSet, recordSet0);
                exists = recordSet0.recordCount() > 0;
            } else {
                exists = resultSet.next();
            }

            // The detail query runs whether or not the header was found, reusing the same
            // statement with a new prepare and fresh bindings of the same two key values.
            if (recordSet1 != null) {
                statement.prepare(TALLY_NOTE_DETAIL_SELECT + "WHERE A.UNIT_ID = :UNIT_ID AND A.TLN_NUM = :TLN_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("TLN_NUM", tlnNum);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet1);
            }

            // A missing note is not an error here. The message is built from the
            // MSG_DOC_DOES_NOT_EXIST sentence with the TLN caption and the note number, and false
            // is returned.
            if (!exists)
                message.value = MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum);

            return exists;
        } catch (Exception x) {
        	// Unlike the other methods, a failure here is thrown as RemoteException instead of
        	// being returned as false with a message.
        	throw new RemoteException(ExceptionFormat.format(x));
        }
	}

	/**
	 * Lists the notes visible to the session into the record set held by recordSet. The SQL
	 * condition always starts with the session unit. It is narrowed by the user's owner
	 * permissions and starting date before ProvideHelper.composeSql combines it with the caller's
	 * filter.
	 */
	@Override
	public boolean list(Object filter, VariantHolder<Object> recordSet, VariantHolder<String> message) throws RemoteException {
		try {
			// If this throws, the catch turns it into the message and a false result before any
			// query runs.
			AttributeJudger.checkEnabled("MANUFACTURE");

            RecordSet rs = (RecordSet)recordSet.value;
            // Pairs each result field name with the aliased column it comes from in
            // TALLY_NOTE_SELECT, for example OPR_NUM with E.PRSNL_NUM and CHKR_NAME with
            // H.FULL_NAME. The map is handed to composeSql together with the caller's filter.
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("TLN_NUM", " A.TLN_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("MFO_NUM", "A.MFO_NUM");
            fieldMap.put("WG_ID", "A.WG_ID");
            fieldMap.put("WG_NUM", "C.WG_NUM");
            fieldMap.put("WG_NAME", "C.WG_NAME");
            fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "D.PROD_NAME");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_VAL", "A.TTL_VAL");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "E.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "F.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "G.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "H.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");

			// The base condition ties every listed note to the session unit bound at UNIT_ID
			// below, so each later clause is joined with AND.
			StringBuffer filterSql = new StringBuffer("A.UNIT_ID = :UNIT_ID");

			VariantHolder enabled = new VariantHolder();
			VariantHolder ownerIds = new VariantHolder();
			SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

			// examine fills enabled and ownerIds for TALLY_NOTE_VIEW; a false result aborts the
			// listing with the message it set.
			if (!hoUserPa.examine(null, "TALLY_NOTE_VIEW", enabled, ownerIds, message))
				throw new Exception(message.value);

			// When enabled is false, the listing is further limited to the units in ownerIds,
			// written as literals into the SQL. For ids 3 and 7 the condition becomes A.UNIT_ID =
			// :UNIT_ID AND (A.UNIT_ID IN (3,7)).
			if (!(Boolean)enabled.value) {
				BigDecimal[] ids = (BigDecimal[])ownerIds.value;

				if (filterSql.length() > 0)
					filterSql.append(" AND ");

				filterSql.append("(A.UNIT_ID IN (");

				for (int i = 0; i < ids.length; i++) {
					if (i > 0)
						filterSql.append(",");

					filterSql.append(ids[i]);
				}

				filterSql.append("))");
			}

			VariantHolder startingDate = new VariantHolder();

			if (!hoUserPa.getStartingDate(null, startingDate, message))
				throw new Exception(message.value);

			// When getStartingDate leaves the value null, no date bound is applied.
			if (startingDate.value != null) {
				if (filterSql.length() > 0)
					filterSql.append(" AND ");

				// The date is written as an eight-digit yyyyMMdd literal inside $STRTODATE$(...),
				// so only notes whose DOC_DATE is on or after it are listed.
				filterSql.append(new StringBuilder("(A.DOC_DATE >= $STRTODATE$('").append(new SimpleDateFormat("yyyyMMdd").format((Date)startingDate.value)).append("'))").toString());
			}

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// composeSql builds the statement from the header query, the condition built above,
			// the TLN_NUM argument, the caller's filter and fieldMap. The named UNIT_ID parameter
			// in that condition is bound only afterwards, on the prepared statement.
			ProvideHelper.composeSql(statement, TALLY_NOTE_SELECT, filterSql.toString(), "", "", "TLN_NUM", filter, fieldMap);
			// The unit comes from the session's OWNER_ID topic, never from the caller.
			statement.setBigDecimal("UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);

			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, message);

			return false;
		}
	}

	/**
	 * Inserts a new note from changeSet, an array whose entry 0 holds the single new header and
	 * entry 1 its detail lines. The key is the session unit plus a note number, which is taken
	 * from filter or fetched from SysRefNumberHome. Server-side fields are stamped before saving.
	 * The saved delta sets are returned in changeSetAck and the key in id.
	 */
	@Override
	public boolean add(Object filter, Object changeSet, VariantHolder<Object> id, VariantHolder<Object> changeSetAck, VariantHolder<String> message) throws RemoteException {
		try {
            DeltaRecordSet drs0 = ((DeltaRecordSet[])changeSet)[0];
            DeltaRecordSet drs1 = ((DeltaRecordSet[])changeSet)[1];

            // Exactly one header record in state 1 is accepted. Anything else throws
            // IllegalArgumentException, which the catch turns into a message and a setRollback
            // call.
            if (!(drs0.recordCount() == 1 && drs0.getState(0) == 1))
                throw new IllegalArgumentException();

            BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            // The permission is checked before any number is fetched or any row is written.
            if (!hoUserPa.validate(null, "TALLY_NOTE_ADD", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            String tlnNum;

            // A number supplied by the caller at filter[1] is used as it is. Otherwise one is
            // fetched from the TLN_NUM sequence for this unit, with 1 as the last argument.
            if (filter != null && ((Object[])filter)[1] != null)
            	tlnNum = (String)((Object[])filter)[1];
            else {
                tlnNum = (String)WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("TLN_NUM", unitId, 1);
            }

            // The key goes back in the same Object[]{unit id, note number} form that get, modify
            // and the state methods take.
            id.value = new Object[] { unitId, tlnNum };
            SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            // DOC_DATE defaults to the server's current time only when the client left it null.
            // OP_TIME below is always overwritten with the same instant.
            if (drs0.getNewRecord(0).getField("DOC_DATE").isNull())
            	drs0.getNewRecord(0).getField("DOC_DATE").setDate(now);

            // Totals start at zero and are replaced below only when detail lines are saved, so a
            // note added without lines carries zero totals.
            drs0.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            drs0.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
            // The operator is always the session user, whatever the client sent, taken from the
            // USER_ID, USER_NUMBER and USER_NAME topics.
            drs0.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            drs0.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            drs0.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            drs0.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // The initial state, PG with every flag F, is exactly what modify, remove and confirm
            // require, so a freshly added note can be edited, deleted or confirmed.
            drs0.getNewRecord(0).getField("EFFECTIVE").setString("F");
            drs0.getNewRecord(0).getField("PROGRESS").setString("PG");
            drs0.getNewRecord(0).getField("SUSPENDED").setString("F");
            drs0.getNewRecord(0).getField("CANCELLED").setString("F");

            // One helper saves both tables: the header first, then the details, with the same
            // foreignKeyValues map holding the new key in place for both saves.
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "TLN";
            helper.option = 1;
            HashMap<String, Object> fkv = new HashMap<String, Object>();
            fkv.put("UNIT_ID", unitId);
            fkv.put("TLN_NUM", tlnNum);
            helper.foreignKeyValues = fkv;
            // CHKR_ID and CHK_TIME are written only by check and uncheck, which set and clear them
            // with their own UPDATE.
            helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };
            helper.save(drs0);

            if (drs1.recordCount() > 0) {
                helper.table = "TLN_DTL";
                helper.save(drs1);

                // The helper aggregates the saved QTY and VAL into TTL_QTY and TTL_VAL for TLN.
                // aggr comes back in the order of the Aggregate array, so aggr[0] is the quantity
                // and aggr[1] the value. Both are copied into the header record so the
                // acknowledgement shows them.
                Object[] aggr = helper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"), new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL") }, "TLN");

                if (drs0.recordCount() == 1) {
                	drs0.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)aggr[0]);
                	drs0.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal)aggr[1]);
                }
            }

            // The acknowledgement mirrors changeSet, with the header in entry 0 and the details in
            // entry 1; the third entry is left empty.
            DeltaRecordSet[] changeSetAck2 = new DeltaRecordSet[] {
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

            RecordSetHelper.saveToDeltaRecordSet(drs0, changeSetAck2[0]);
            RecordSetHelper.saveToDeltaRecordSet(drs1, changeSetAck2[1]);
            changeSetAck.value = changeSetAck2;

            return true;
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            // setRollback is reached on every failure, including the argument and permission
            // checks above.
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Updates an existing note and can also move it to another key. id is the note's key on entry.
	 * Every step after the key handling uses the key in idAck, which is id itself when idAck
	 * starts null. drs0 must hold exactly one header in state 2. The note must still be in PG,
	 * neither suspended nor cancelled.
	 */
	@Override
	public boolean modify(Object id, Object changeSet, VariantHolder<Object> idAck, VariantHolder<Object> changeSetAck, VariantHolder<String> message) throws RemoteException {
        try {
            DeltaRecordSet drs0 = ((DeltaRecordSet[])changeSet)[0];
            DeltaRecordSet drs1 = ((DeltaRecordSet[])changeSet)[1];

            // State 2 is the only header state accepted here, where add accepts only state 1.
            if (!(drs0.recordCount() == 1 && drs0.getState(0) == 2))
                throw new IllegalArgumentException();

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_MODIFY", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            // The incoming key must belong to the session unit before anything is read or changed.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(((Object[])id)[0]))
                throw new IllegalArgumentException();

            // A null idAck means the key stays the same. It is filled with id so the caller gets
            // the key back either way.
            if (idAck.value == null)
            	idAck.value = id;
            else {
                BigDecimal oldUnitId = (BigDecimal)((Object[])idAck.value)[0];
                String oldTlnNum = (String)((Object[])idAck.value)[1];

                // changeKey runs only when the unit or the number differs, and TLN_DTL is listed
                // as its child table. For id [5, A1] and idAck [5, A2] the numbers differ, so the
                // key is changed, and every later step uses unit 5 and number A2.
                if (!(((BigDecimal)((Object[])id)[0]).compareTo(oldUnitId) == 0 &&
                        ((String)((Object[])id)[1]).equals(oldTlnNum))) {
                    helper.table = "TLN";
                    helper.childTables = new String[] { "TLN_DTL" };
                    helper.changeKey(id, idAck.value);
                    // childTables is cleared before the same helper is reused for the saves below.
                    helper.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal)((Object[])idAck.value)[0];
            String tlnNum = (String)((Object[])idAck.value)[1];

            // Checked again on the key from idAck, so a key change into another unit fails here
            // and ends in the catch.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // No-op update that only succeeds while the note is still in an editable state
            statement.prepare("UPDATE TLN" +
                " SET PROGRESS = PROGRESS" +
                " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
                " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            // Exactly one row must match. Zero rows means the note is missing, no longer in PG,
            // suspended or cancelled, and MSG_DOC_CAN_NOT_BE_MODIFIED is raised.
            if (statement.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            // As in add, a null DOC_DATE is set to now, and the operator fields are stamped again
            // with the session user making this change.
            if (drs0.getNewRecord(0).getField("DOC_DATE").isNull())
            	drs0.getNewRecord(0).getField("DOC_DATE").setDate(now);

            drs0.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            drs0.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            drs0.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            drs0.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            helper.table = "TLN";
            helper.option = 1;
            HashMap<String, Object> fkv = new HashMap<String, Object>();
            fkv.put("UNIT_ID", unitId);
            fkv.put("TLN_NUM", tlnNum);
            helper.foreignKeyValues = fkv;
            // EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED join the checker fields in omitFields.
            // These are exactly the columns that the state methods below set with their own
            // UPDATEs.
            helper.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED" };
            helper.save(drs0);

            if (drs1.recordCount() > 0) {
                helper.table = "TLN_DTL";
                helper.save(drs1);

                Object[] aggr = helper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"), new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL") }, "TLN");

                // drs0 was required above to hold exactly one record, so record 0 always exists.
                // When there are no detail changes, this step is skipped and the totals stay as
                // drs0 carries them.
                drs0.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)aggr[0]);
                drs0.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal)aggr[1]);
            }

            DeltaRecordSet[] changeSetAck2 = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

            RecordSetHelper.saveToDeltaRecordSet(drs0, changeSetAck2[0]);
            RecordSetHelper.saveToDeltaRecordSet(drs1, changeSetAck2[1]);
            changeSetAck.value = changeSetAck2;

            return true;
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Deletes a note together with its detail lines. The note must belong to the session unit, be
	 * in PG or CN, and be neither suspended nor cancelled. After the guard, TALLY_NOTE_DELETE is
	 * validated, the rows are removed by key, and the deletion is audited.
	 */
	@Override
	public boolean remove(Object id, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])id)[0];
            String tlnNum = (String)((Object[])id)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // No-op update that only succeeds while the note is still in a deletable state
            statement.prepare("UPDATE TLN" +
                " SET PROGRESS = PROGRESS" +
                " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM AND PROGRESS IN (:PROG_1, :PROG_2)" +
                " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            // Exactly one row must match, so a note in CK cannot be deleted until uncheck has
            // moved it back to CN.
            if (statement.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_DELETE", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "TLN";
            // removeByKey is given TLN as the table, TLN_DTL as its child table, and id as the
            // key.
            helper.childTables = new String[] { "TLN_DTL" };
            helper.removeByKey(id);
    		SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
    		Object[] content = new Object[] {
    			WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
    			tlnNum
    		};
    		// Audited under the note's unit, with the session OWNER_CODE and the note number as
    		// content; check, uncheck, suspend, resume and abolish use the same pair.
    		sysAuditHome.audit(unitId, "TALLY_NOTE_DELETE", content);

            return true;
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Moves a note from PG to CN. After the guarded UPDATE and the TALLY_NOTE_CONFIRM permission,
	 * two system parameters decide whether zero-quantity detail lines are deleted and whether a
	 * note without lines is refused. On success TALLY_NOTE_CONFIRMED is broadcast, and the note is
	 * reloaded through get when recordSets is given.
	 */
	@Override
	public boolean confirm(Object id, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[])id)[0];
        	String tlnNum = (String)((Object[])id)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("UPDATE TLN" +
            	" SET PROGRESS = :NEW_PROGRESS" +
            	" WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
            	" AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CN");
            // Zero rows means the note is missing, not in PG, suspended or cancelled.
            if (statement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_CONFIRM", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

            // Each parameter is read as a PatternedCodeTable and looked up with the key TLN and
            // null as the second argument; BoolStr turns the entry into the flag.
            PatternedCodeTable clearZeroDetails = new PatternedCodeTable(
            		sysParameterHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
            boolean isClearZeroDetails = BoolStr.getBoolean(clearZeroDetails.get(new String[] { "TLN" }, null));
            PatternedCodeTable checkEmptyDetails = new PatternedCodeTable(
            		sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
            boolean isCheckEmptyDetails = BoolStr.getBoolean(checkEmptyDetails.get(new String[] { "TLN" }, null));

            // Deletion runs before the empty check, so the two settings combine. A note whose
            // three lines include two with QTY 0 keeps one line and passes. A note whose lines all
            // have QTY 0 ends with none and is refused when the check is on.
            if (isClearZeroDetails) {
                statement.prepare(
                    "DELETE FROM TLN_DTL" +
                    " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
                    " AND QTY = 0");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("TLN_NUM", tlnNum);
                statement.executeUpdate();
            }

            if (isCheckEmptyDetails) {
                statement.prepare(
                    "SELECT COUNT(*) AS CNT FROM TLN_DTL" +
                    " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("TLN_NUM", tlnNum);

                ResultSet rs = statement.executeQuery();

                // A missing count row and a count of 0 both refuse the confirmation. The message
                // is set here, and the same text is thrown so the catch reports it and calls
                // setRollback.
                if (!(rs.next() && rs.getInt("CNT") != 0)) {
                    message.value = MessageFormat.format(
                    		DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                    		DataModel.getDefault().getCaption("TLN"), tlnNum);

                    throw new Exception(message.value);
                }

                rs.close();
            }
            statement.close();

            SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);

            // The broadcast carries the note number as its argument and a key string; for unit 5
            // and note A1 that string is UNIT_ID=5;TLN_NUM=A1.
            sysMessageHome.broadcast("TALLY_NOTE_CONFIRMED", unitId, Global.UNKNOWN_ID,
                new Object[] { tlnNum }, "UNIT_ID=" + unitId + ";TLN_NUM=" + tlnNum);

            // The reload goes through WaiterFactory and its result becomes the return value, so a
            // note that cannot be found afterwards yields false with the not-found message.
            return recordSets == null ? true : WaiterFactory.getWaiter(TallyNoteHome.class).get(
                id, recordSets, message);
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Returns a confirmed note from CN to PG, which makes it editable by modify again. The same
	 * suspended and cancelled guards apply, and TALLY_NOTE_REDO is validated after the UPDATE.
	 * Nothing is broadcast or audited.
	 */
	@Override
	public boolean redo(Object id, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])id)[0];
            String tlnNum = (String)((Object[])id)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("UPDATE TLN" +
                " SET PROGRESS = :NEW_PROGRESS" +
                " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
                " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "PG");
            if (statement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_REDO", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            return recordSets == null ? true : WaiterFactory.getWaiter(TallyNoteHome.class).get(
                id, recordSets, message);
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Moves a note from CN to CK in one UPDATE. That UPDATE also sets EFFECTIVE to T and records
	 * the session user and the current time as checker. Afterwards TALLY_NOTE_CHECK is validated,
	 * TALLY_NOTE_CHECKED is broadcast, and the change is audited.
	 */
	@Override
	public boolean check(Object id, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])id)[0];
            String tlnNum = (String)((Object[])id)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            // CHK_TIME comes from SysInformationHome.now, the same source that add and modify use
            // for OP_TIME.
            SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("UPDATE TLN" +
                " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
                  " CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME" +
                " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
                " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CK");
            statement.setString("NEW_EFFECTIVE", "T");
            statement.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
            if (statement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_CHECK", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);

            sysMessageHome.broadcast("TALLY_NOTE_CHECKED", unitId, Global.UNKNOWN_ID,
                new Object[] { tlnNum }, "UNIT_ID=" + unitId + ";TLN_NUM=" + tlnNum);
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] content = new Object[] {
        			WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        			tlnNum
            };
            sysAuditHome.audit(unitId, "TALLY_NOTE_CHECK", content);

            return recordSets == null ? true : WaiterFactory.getWaiter(TallyNoteHome.class).get(
                id, recordSets, message);
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Reverses check: the note goes from CK back to CN with EFFECTIVE = F and both checker columns
	 * set to NULL. Then TALLY_NOTE_UNCHECK is validated and the change is audited; nothing is
	 * broadcast.
	 */
	@Override
	public boolean uncheck(Object id, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])id)[0];
            String tlnNum = (String)((Object[])id)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("UPDATE TLN" +
                " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
                  " CHKR_ID = NULL, CHK_TIME = NULL" +
                " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
                " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("PROGRESS", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CN");
            statement.setString("NEW_EFFECTIVE", "F");
            if (statement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_UNCHECK", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] content = new Object[] {
        			WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        			tlnNum
            };
            sysAuditHome.audit(unitId, "TALLY_NOTE_UNCHECK", content);

            return recordSets == null ? true : WaiterFactory.getWaiter(TallyNoteHome.class).get(
                id, recordSets, message);
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Sets SUSPENDED to T on a note that is neither suspended nor cancelled, whatever its
	 * PROGRESS. While the note is suspended, every other method that writes requires SUSPENDED =
	 * F, so only resume matches it.
	 */
	@Override
	public boolean suspend(Object id, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])id)[0];
            String tlnNum = (String)((Object[])id)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("UPDATE TLN" +
                " SET SUSPENDED = :NEW_SUSPENDED" +
                " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
                " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_SUSPENDED", "T");
            if (statement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_SUSPEND", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] content = new Object[] {
        			WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        			tlnNum
            };
            sysAuditHome.audit(unitId, "TALLY_NOTE_SUSPEND", content);

            return recordSets == null ? true : WaiterFactory.getWaiter(TallyNoteHome.class).get(
                id, recordSets, message);
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Clears SUSPENDED on a suspended, uncancelled note. PROGRESS is untouched, so the note
	 * returns to the step it had reached before suspend.
	 */
	@Override
	public boolean resume(Object id, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])id)[0];
            String tlnNum = (String)((Object[])id)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("UPDATE TLN" +
                " SET SUSPENDED = :NEW_SUSPENDED" +
                " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
                " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("SUSPENDED", "T");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_SUSPENDED", "F");
            if (statement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_RESUME", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] content = new Object[] {
        			WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        			tlnNum
            };
            sysAuditHome.audit(unitId, "TALLY_NOTE_RESUME", content);

            return recordSets == null ? true : WaiterFactory.getWaiter(TallyNoteHome.class).get(
                id, recordSets, message);
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

	/**
	 * Sets CANCELLED to T for a note in PG, CN or CK that is not suspended. Every other method
	 * that writes requires CANCELLED = F, so an abolished note can no longer be modified, removed,
	 * resumed or moved between states here.
	 */
	@Override
	public boolean abolish(Object id, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])id)[0];
            String tlnNum = (String)((Object[])id)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("UPDATE TLN" +
                " SET CANCELLED = :NEW_CANCELLED" +
                " WHERE UNIT_ID = :UNIT_ID AND TLN_NUM = :TLN_NUM" +
                " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)" +
                " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("TLN_NUM", tlnNum);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("PROG_3", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_CANCELLED", "T");
            if (statement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                		DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                		DataModel.getDefault().getCaption("TLN"), tlnNum));

            SysUserPaHome hoUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!hoUserPa.validate(null, "TALLY_NOTE_ABOLISH", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] content = new Object[] {
        			WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
        			tlnNum
            };
            sysAuditHome.audit(unitId, "TALLY_NOTE_ABOLISH", content);

            return recordSets == null ? true : WaiterFactory.getWaiter(TallyNoteHome.class).get(
                id, recordSets, message);
        } catch (Exception x) {
            ExceptionFormat.format(x, message);
            TxUnit.setRollback();

            return false;
        }
	}

    public boolean enquireTodo(
            Object handle,
            String todo,
            BigDecimal[] ids,
            VariantHolder<Integer> count,
            VariantHolder<String> todoFilter,
            VariantHolder<String> message) {
        try {
			// The unit id is read from handle[1], not from the session as in the other methods.
			BigDecimal unitId = (BigDecimal)((Object[])handle)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            ConditionTree ct = new ConditionTree();

            ct.setRoot(new ConditionJointNode("AND"));

			if (todo.endsWith("TO_CONFIRM")) {
				ConditionLeafNode condition = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				condition.setString("PG");
				ct.addChildLast(ct.getRoot(), condition);
			} else if (todo.endsWith("TO_CHECK")) {
				ConditionLeafNode condition = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				condition.setString("CN");
				ct.addChildLast(ct.getRoot(), condition);
			} else {
				ConditionLeafNode condition = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				ct.addChildLast(ct.getRoot(), condition);
			}

			ConditionLeafNode condition = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			condition.setString("F");
			ct.addChildLast(ct.getRoot(), condition);

			condition = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			condition.setString("F");
			ct.addChildLast(ct.getRoot(), condition);

			HashMap<String, Object> filter = new HashMap<String, Object>();

			filter.put("filter", ct);
			// The tree is placed under the filter key of a map, and composeSql combines it with
			// UNIT_ID = :UNIT_ID on a COUNT(*) over TLN alone. The tree's names are plain TLN
			// columns, and no field map is passed.
			ProvideHelper.composeSql(statement, "SELECT COUNT(*) AS CNT FROM TLN", "UNIT_ID = :UNIT_ID", "",
					"", "", filter, null);
            statement.setBigDecimal("UNIT_ID", unitId);

			ResultSet rs = statement.executeQuery();

			// A missing result row gives a count of 0.
			if (rs.next())
				count.value = rs.getInt("CNT");
			else
				count.value = 0;

			statement.close();
	        todoFilter.value = new String(ct.marshal());

            return true;
        } catch (Exception x) {
            // On failure, false is returned without filling message.
            return false;
        }
    }
}
