/*
 * Serves a two-table document, a CDB header row with its CDB_DTL lines, keyed by owner unit id and
 * document number, to remote callers through CardDrawBillHome. Reads use the shared header and
 * detail SELECT texts, and writes go through ResolveHelper deltas inside the current TxUnit
 * transaction; every write failure marks that transaction for rollback. The header's PROGRESS
 * moves PG to CN to CK to EX through confirm, check and execute, with redo and uncheck stepping
 * back. The SUSPENDED and CANCELLED flags are set separately, and each move is one guarded UPDATE
 * whose WHERE clause holds the required prior state, so zero updated rows means the move is
 * refused. Every change requires the key's owner to equal the session OWNER_ID and a SysUserPaHome
 * permission, and most end with an audit, a broadcast and a reload through get; execute finally
 * hands each line's card range to CardHome.draw.
 */
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardDrawBillHome;
import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Holds no instance state. Each method takes its connection from TxUnit.getConnection() and its
 * user, owner and names from the WaiterFactory session context, so calls share data only through
 * the database and the ambient transaction. Outcomes are a boolean, with the reason text placed in
 * errorMessageHolder.
 */
public class CardDrawBillWaiter implements CardDrawBillHome {

	/**
	 * Header SELECT shared by getStructure, get and list, each of which appends its own WHERE
	 * text; it ends in a space so that text can be glued on directly. Personnel numbers come from
	 * SYS_PRSNL_OWNER rows matched on both person id and the bill's UNIT_ID, and the shop number
	 * comes through SHOP into SYS_UNIT_OWNER. All lookups are outer joins, so a bill with no
	 * checker or executor yet still yields one row, with nulls. The aliases here must match the
	 * keys of list's fieldExpressions.
	 */
	private static final String cardDrawBillHeaderQuery = "SELECT A.UNIT_ID, "
			+ "B.UNIT_CODE, B.UNIT_NAME, A.CDB_NUM, A.DOC_DATE, "
			+ "A.HOLD_UNIT_ID, C.UNIT_CODE AS HOLD_UNIT_CODE, C.UNIT_NAME AS HOLD_UNIT_NAME,  "
			+ "A.SHOP_ID, K.UNIT_NUM AS SHOP_NUM, L.UNIT_NAME AS SHOP_NAME, A.PAR_VAL, A.TTL_QTY , A.TTL_PAR_VAL, "
			+ "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, "
			+ "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
			+ "A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "
			+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
			+ "FROM (((((((((((CDB A"
			+ " INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT C ON (A.HOLD_UNIT_ID = C.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))"
			+ " LEFT OUTER JOIN SHOP M ON (A.SHOP_ID = M.SHOP_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER K ON (M.SHOP_ID = K.UNIT_ID AND M.OWNER_ID = K.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT L ON (A.SHOP_ID = L.UNIT_ID)) ";

	/**
	 * Detail SELECT for CDB_DTL lines, also ending in a space for an appended WHERE clause; lines
	 * belong to a header through UNIT_ID and CDB_NUM.
	 */
	private static final String cardDrawBillDetailQuery = "SELECT A.UNIT_ID, A.CDB_NUM, "
			+ "A.FROM_CARD_NUM, A.TO_CARD_NUM, A.LINE_NUM, A.QTY, A.REMARKS "
			+ "FROM CDB_DTL A ";

	/**
	 * Fills an array of two record sets, header then detail, with column layout only. When the
	 * holder is empty, a fresh pair is created; a caller may pass its own array with a null slot
	 * to skip that table. Errors go to errorMessageHolder with a false result rather than being
	 * thrown.
	 */
	public boolean getStructure(VariantHolder<Object> recordSetArray, VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			if (recordSetArray.value == null)
				recordSetArray.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet() };

			RecordSet recordSet1 = ((RecordSet[]) recordSetArray.value)[0];
			RecordSet recordSet2 = ((RecordSet[]) recordSetArray.value)[1];

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			if (recordSet1 != null) {
				// The condition 1 = 2 matches no row, so the result carries the query's columns
				// and no data.
				statement.prepare(cardDrawBillHeaderQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet1);
			}

			if (recordSet2 != null) {
				statement.prepare(cardDrawBillDetailQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet2);
			}

			return true;
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat.format(e,
					errorMessageHolder);
			return false;
		}
	}

	/**
	 * Loads one document. pk is an Object[] of owner unit id (BigDecimal) and document number
	 * (String). Returns true when the header row exists, or false with a localized "does not
	 * exist" message when it does not. Unlike the writing methods, any exception is rethrown as
	 * RemoteException. The status methods call this through the CardDrawBillHome waiter to return
	 * the refreshed document.
	 */
	public boolean get(Object pk, VariantHolder<Object> recordSetArray, VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			BigDecimal owner_id = (BigDecimal) ((Object[]) pk)[0];
			String cdbNum = (String) ((Object[]) pk)[1];
			// A null recordSetArray is allowed and means existence is only tested, with nothing
			// loaded.
			if (recordSetArray != null && recordSetArray.value == null)
				recordSetArray.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet() };

			RecordSet recordSet1 = recordSetArray != null ? ((RecordSet[]) recordSetArray.value)[0]
					: null;
			RecordSet recordSet2 = recordSetArray != null ? ((RecordSet[]) recordSetArray.value)[1]
					: null;

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			// The header query's trailing space separates its last join from this WHERE.
			statement.prepare(cardDrawBillHeaderQuery
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CDB_NUM = :CDB_NUM");
			statement.setBigDecimal("UNIT_ID", owner_id);
			statement.setString("CDB_NUM", cdbNum);
			ResultSet rs;
			boolean foundDetail;
			ResultSet rs1 = statement.executeQuery();
			// With a header set supplied, existence is read from its record count after loading;
			// otherwise one rs.next() answers the same question without copying the row.
			if (recordSet1 != null) {
				rs = rs1;

				RecordSetHelper.loadFromResultSet(rs, recordSet1);

				foundDetail = recordSet1.recordCount() > 0;
			} else {
				rs = rs1;

				foundDetail = rs.next();

			}

			// Lines are queried even when no header was found, so recordSet2 simply ends up empty
			// for a missing document.
			if (recordSet2 != null) {
				statement.prepare(cardDrawBillDetailQuery
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CDB_NUM = :CDB_NUM");
				statement.setBigDecimal("UNIT_ID", owner_id);
				statement.setString("CDB_NUM", cdbNum);

				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						recordSet2);

			}

			// The message gets the CDB caption as its first argument and the document number as
			// its second.
			if (!foundDetail)
				errorMessageHolder.value = MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"), new Object[] {
								DataModel.getDefault().getCaption("CDB"),
								cdbNum });

			return foundDetail;
		} catch (Exception e) {
			throw new RemoteException(com.jalratro.econnect.util.ExceptionFormat.format(e));
		}

	}

	/**
	 * Lists headers of the session's owner unit that pass the caller's filter, the view permission
	 * and the user's starting date. recordSetHolder.value must already hold the RecordSet to fill.
	 * fieldExpressions maps each header column name to the aliased expression that produces it in
	 * cardDrawBillHeaderQuery, and is handed with the filter to ProvideHelper.composeSql, which
	 * prepares the statement.
	 */
	public boolean list(Object filter, VariantHolder<Object> recordSetHolder, VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			RecordSet recordSet = (RecordSet) recordSetHolder.value;

			java.util.HashMap<String, String> fieldExpressions = new java.util.HashMap<String, String>();
			fieldExpressions.put("UNIT_ID", "A.UNIT_ID");
			fieldExpressions.put("UNIT_CODE", "B.UNIT_CODE");
			fieldExpressions.put("UNIT_NAME", "B.UNIT_NAME");
			fieldExpressions.put("CDB_NUM", "A.CDB_NUM");
			fieldExpressions.put("DOC_DATE", "A.DOC_DATE");
			fieldExpressions.put("HOLD_UNIT_ID", "A.HOLD_UNIT_ID");
			fieldExpressions.put("HOLD_UNIT_CODE", "C.UNIT_CODE");
			fieldExpressions.put("HOLD_UNIT_NAME", "C.UNIT_NAME");
			fieldExpressions.put("SHOP_ID", "A.SHOP_ID");
			fieldExpressions.put("SHOP_NUM", "K.UNIT_NUM");
			fieldExpressions.put("SHOP_NAME", "L.UNIT_NAME");
			fieldExpressions.put("PAR_VAL", "A.PAR_VAL");
			fieldExpressions.put("TTL_QTY", "A.TTL_QTY");
			fieldExpressions.put("TTL_PAR_VAL", "A.TTL_PAR_VAL");
			fieldExpressions.put("OPR_ID", "A.OPR_ID");
			fieldExpressions.put("OPR_NUM", "G.PRSNL_NUM");
			fieldExpressions.put("OPR_NAME", "H.FULL_NAME");
			fieldExpressions.put("OP_TIME", "A.OP_TIME");
			fieldExpressions.put("CHKR_ID", "A.CHKR_ID");
			fieldExpressions.put("CHKR_NUM", "I.PRSNL_NUM");
			fieldExpressions.put("CHKR_NAME", "J.FULL_NAME");
			fieldExpressions.put("CHK_TIME", "A.CHK_TIME");
			fieldExpressions.put("EXTR_ID", "A.EXTR_ID");
			fieldExpressions.put("EXTR_NUM", "E.PRSNL_NUM");
			fieldExpressions.put("EXTR_NAME", "F.FULL_NAME");
			fieldExpressions.put("EXEC_TIME", "A.EXEC_TIME");
			fieldExpressions.put("EFFECTIVE", "A.EFFECTIVE");
			fieldExpressions.put("PROGRESS", "A.PROGRESS");
			fieldExpressions.put("SUSPENDED", "A.SUSPENDED");
			fieldExpressions.put("CANCELLED", "A.CANCELLED");
			fieldExpressions.put("REMARKS", "A.REMARKS");

			// The base condition always restricts rows to one owner; its :UNIT_ID is bound only
			// after composeSql has prepared the statement.
			StringBuffer whereClause = new StringBuffer("A.UNIT_ID = :UNIT_ID");

			// Access Control Start [Starter]

			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			// A failed permission check throws with the text validate left in errorMessageHolder,
			// so the catch reports that same message.
			SysUserPaHome SysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_VIEW", Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			VariantHolder startingDate = new VariantHolder();

			// With no starting date every document date is listed; with one, older documents are
			// hidden.
			if (!SysUserPaHome.getStartingDate(null, startingDate, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			// whereClause starts non-empty, so the AND is always added here.
			if (startingDate.value != null) {
				if (whereClause.length() > 0)
					whereClause.append(" AND ");

				// The date is written into the SQL text as a quoted eight-digit literal, year then
				// month then day, inside $STRTODATE$( ), not bound as a parameter.
				whereClause.append("(A.DOC_DATE >= $STRTODATE$('"
								+ new SimpleDateFormat("yyyyMMdd").format((java.util.Date) startingDate.value)
								+ "'))");
			}

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(statement, cardDrawBillHeaderQuery,
					whereClause.toString(), "", "", "CDB_NUM",
					filter, fieldExpressions);

			// Binding happens after composeSql, once the statement text holding :UNIT_ID has been
			// prepared.
			statement.setBigDecimal("UNIT_ID", unitId);

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);

			return true;
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat.format(e,	errorMessageHolder);
			return false;
		}

	}

	/**
	 * Inserts a new document from two deltas, header first and detail second. The header delta
	 * must hold exactly one record in state 1, otherwise IllegalArgumentException is raised and
	 * handled like any other failure. The key is the session owner plus a number from futurePK or
	 * from SysRefNumberHome. It is returned in storedPKHolder, and the deltas with server-filled
	 * fields come back in resultRecordSetArrayHolder.
	 */
	public boolean add(Object futurePK, Object deltaRecordSetArray, VariantHolder<Object> storedPKHolder, VariantHolder<Object> resultRecordSetArrayHolder, VariantHolder<String> errorMessageHolder) throws RemoteException {
		try {
			DeltaRecordSet mainDelta = ((DeltaRecordSet[]) deltaRecordSetArray)[0];
			DeltaRecordSet detailDelta = ((DeltaRecordSet[]) deltaRecordSetArray)[1];

			if (mainDelta.recordCount() != 1
					|| mainDelta.getState(0) != 1)
				throw new IllegalArgumentException();

			// Access Control Start [Starter]

			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			SysUserPaHome SysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_ADD", Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			String cdbNum = null;

			// A caller-supplied number in futurePK[1] wins. futurePK[0] is never read, because the
			// owner always comes from the session.
			if (futurePK != null && ((Object[]) futurePK)[1] != null)
				cdbNum = (String) ((Object[]) futurePK)[1];
			else
				cdbNum = (String) WaiterFactory.getWaiter(SysRefNumberHome.class)
						.fetch("CDB_NUM", unitId, 1);

			// Set before any row is written, so on failure the holder still carries the key even
			// though false is returned and the transaction is marked for rollback.
			storedPKHolder.value = new Object[] { unitId, cdbNum };

			java.util.Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// Writes an explicit null into a PAR_VAL field that reads as null before it is tested
			// below.
			if (mainDelta.getNewRecord(0).getField("PAR_VAL").isNull())
				mainDelta.getNewRecord(0).getField("PAR_VAL").setNumber(null);

			// TTL_PAR_VAL is computed from the detail delta, not from stored rows: each line's QTY
			// times PAR_VAL is rounded to two decimals half-up and then summed. With PAR_VAL 50
			// and lines of QTY 3 and 2, the total is 150.00 + 100.00 = 250.00. Without a par value
			// or without any detail record, the total is null.
			if (mainDelta.getNewRecord(0).getField("PAR_VAL").isNull()
					|| detailDelta.recordCount() <= 0) {
				mainDelta.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(null);
			} else {
				BigDecimal parVal = mainDelta.getNewRecord(0).getField("PAR_VAL").getNumber();
				BigDecimal qty = null;
				BigDecimal ttlParVal = BigDecimal.ZERO;

				for (int i = 0; i < detailDelta.recordCount(); i++) {
					qty = detailDelta.getNewRecord(i).getField("QTY").getNumber();
					// The product is taken in double arithmetic, then turned back into a
					// BigDecimal and rounded to two places for each line.
					ttlParVal = ttlParVal.add(new BigDecimal(qty.doubleValue()
									* parVal.doubleValue()).setScale(2,
									BigDecimal.ROUND_HALF_UP));
				}

				mainDelta.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(ttlParVal);
			}
			
			// An empty holding unit defaults to the session owner, and its code and name are
			// copied from the session so the returned record shows them without a reload.
			if (mainDelta.getNewRecord(0).getField("HOLD_UNIT_ID").isNull()) {
				mainDelta.getNewRecord(0).getField("HOLD_UNIT_ID").setNumber(unitId);

				mainDelta.getNewRecord(0).getField("HOLD_UNIT_CODE")
						.setString((String) WaiterFactory.getSession()
								.getContext().getTopic("OWNER_CODE"));
				mainDelta.getNewRecord(0).getField("HOLD_UNIT_NAME")
						.setString((String) WaiterFactory.getSession()
								.getContext().getTopic("OWNER_NAME"));
			}

			if (mainDelta.getNewRecord(0).getField("DOC_DATE").isNull())
				mainDelta.getNewRecord(0).getField("DOC_DATE").setDate(now);

			// TTL_QTY starts at zero and is replaced below only when detail records are saved.
			mainDelta.getNewRecord(0).getField("TTL_QTY").setNumber(
					BigDecimal.ZERO);

			// The operator is always the calling user, whatever the client sent.
			mainDelta.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			mainDelta.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			mainDelta.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			mainDelta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// New documents start in PG, not effective, not suspended and not cancelled; confirm,
			// remove and abolish all look for this combination.
			mainDelta.getNewRecord(0).getField("EFFECTIVE").setString("F");
			mainDelta.getNewRecord(0).getField("PROGRESS").setString("PG");
			mainDelta.getNewRecord(0).getField("SUSPENDED").setString("F");
			mainDelta.getNewRecord(0).getField("CANCELLED").setString("F");

			// One ResolveHelper serves both tables. foreignKeyValues stays set when the table
			// switches to CDB_DTL, so detail rows receive the same UNIT_ID and CDB_NUM. omitFields
			// keeps the checker and executor columns out of the header save, because check and
			// execute fill them later.
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			resolveHelper.table = "CDB";
			resolveHelper.option = 1;

			java.util.HashMap<String, Object> defaultFKs = new java.util.HashMap<String, Object>();

			defaultFKs.put("UNIT_ID", unitId);
			defaultFKs.put("CDB_NUM", cdbNum);

			resolveHelper.foreignKeyValues = defaultFKs;
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
					"EXTR_ID", "EXEC_TIME" };

			// The header is saved before the detail rows that refer to it.
			resolveHelper.save(mainDelta);

			if (detailDelta.recordCount() > 0) {
				resolveHelper.table = "CDB_DTL";

				resolveHelper.save(detailDelta);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];

				// Aggregate(0, "QTY", "TTL_QTY") ties detail QTY to header TTL_QTY; the value
				// returned at index 0 replaces the zero set earlier.
				aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");

				Object[] aggregateVals = resolveHelper.aggregate(aggregates, "CDB");

				// Always true here, since the opening check required exactly one header record.
				if (mainDelta.recordCount() == 1)
					mainDelta.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregateVals[0]);
			}

			// Only the first two result slots are filled; the third stays an empty DeltaRecordSet.
			DeltaRecordSet[] deltaResult = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(mainDelta, deltaResult[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailDelta, deltaResult[1]);

			resultRecordSetArrayHolder.value = deltaResult;

			return true;
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat.format(e,
					errorMessageHolder);

			// Marks the ambient transaction for rollback so a partly saved header or detail set is
			// not kept.
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Updates a document that is still in PG, not suspended and not cancelled; its header delta
	 * must hold exactly one record in state 2. oldPK names the stored row, and newPKHolder may
	 * carry a replacement key; on return it always holds the key in use. Totals are recomputed on
	 * the server: TTL_QTY from the detail rows and TTL_PAR_VAL from PAR_VAL times TTL_QTY.
	 */
	public boolean modify(Object oldPK, Object deltaRecordSetArray, VariantHolder<Object> newPKHolder, VariantHolder<Object> resultRecordSetArrayHolder, VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			DeltaRecordSet mainDelta = ((DeltaRecordSet[]) deltaRecordSetArray)[0];
			DeltaRecordSet detailDelta = ((DeltaRecordSet[]) deltaRecordSetArray)[1];

			if (mainDelta.recordCount() != 1
					|| mainDelta.getState(0) != 2)
				throw new IllegalArgumentException();

			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			// Both the old and the new key must belong to the session owner; a mismatch raises
			// IllegalArgumentException.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(((Object[]) oldPK)[0]))
				throw new IllegalArgumentException();

			// A null newPKHolder.value means the key stays as it is.
			if (newPKHolder.value == null)
				newPKHolder.value = oldPK;
			else {
				BigDecimal kv1Old = (BigDecimal) ((Object[]) newPKHolder.value)[0];
				String kv2Old = (String) ((Object[]) newPKHolder.value)[1];
				BigDecimal kv1New = (BigDecimal) ((Object[]) oldPK)[0];
				String kv2New = (String) ((Object[]) oldPK)[1];

				// kv1Old and kv2Old hold newPKHolder's values, and kv1New and kv2New hold oldPK's.
				// The key is moved only when either part differs, and the owner part is compared
				// with compareTo, so 5 and 5.0 count as equal.
				if (kv1New.compareTo(kv1Old) != 0
						|| !kv2New.equals(kv2Old)) {
					resolveHelper.table = "CDB";
					// Naming CDB_DTL as a child table lets changeKey carry the lines to the new
					// key. childTables is cleared afterwards so the later saves leave it alone.
					resolveHelper.childTables = new String[] { "CDB_DTL" };

					resolveHelper.changeKey(oldPK, newPKHolder.value);

					resolveHelper.childTables = null;
				}
			}

			BigDecimal kv1 = (BigDecimal) ((Object[]) newPKHolder.value)[0];
			String kv2 = (String) ((Object[]) newPKHolder.value)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_MODIFY", Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// This update changes nothing, but it affects exactly one row only when the document
			// is in PG and neither suspended nor cancelled, and any other count aborts. Any key
			// change made above is then undone by the rollback in the catch.
			statement.prepare("UPDATE CDB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

			statement.setBigDecimal("UNIT_ID", kv1);
			statement.setString("CDB_NUM", kv2);
			statement.setString("PROGRESS", "PG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("CDB"), kv2));

			java.util.Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			// Same defaults as add: the holding unit comes from the session owner when empty and
			// DOC_DATE from server time, while the operator and OP_TIME are always overwritten.
			if (mainDelta.getNewRecord(0).getField("HOLD_UNIT_ID").isNull()) {
				mainDelta.getNewRecord(0).getField("HOLD_UNIT_ID").setNumber(kv1);
				mainDelta.getNewRecord(0).getField("HOLD_UNIT_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"));
				mainDelta.getNewRecord(0).getField("HOLD_UNIT_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("OWNER_NAME"));
			}

			if (mainDelta.getNewRecord(0).getField("DOC_DATE").isNull())
				mainDelta.getNewRecord(0).getField("DOC_DATE").setDate(now);

			mainDelta.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			mainDelta.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			mainDelta.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			mainDelta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			resolveHelper.table = "CDB";
			resolveHelper.option = 1;

			java.util.HashMap<String, Object> defaultFKs = new java.util.HashMap<String, Object>();

			defaultFKs.put("UNIT_ID", kv1);
			defaultFKs.put("CDB_NUM", kv2);

			resolveHelper.foreignKeyValues = defaultFKs;
			// TTL_QTY and TTL_PAR_VAL are left out of the header save; TTL_QTY comes from the
			// aggregate below and TTL_PAR_VAL from the second UPDATE.
			resolveHelper.omitFields = new String[] { "TTL_QTY", "TTL_PAR_VAL", "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME" };

			resolveHelper.save(mainDelta);

			// When the detail delta is empty, TTL_QTY keeps whatever value the client record
			// carries.
			if (detailDelta.recordCount() > 0) {
				resolveHelper.table = "CDB_DTL";
				resolveHelper.save(detailDelta);
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				Object[] aggregateVals = resolveHelper.aggregate(aggregates, "CDB");

				if (mainDelta.recordCount() == 1)
					mainDelta.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregateVals[0]);

			}
			BigDecimal parVal;

			// Unlike add, the par total is one product rounded once: PAR_VAL 10.5 with TTL_QTY 4
			// gives 42.00. Either field being null makes it null.
			if (mainDelta.getNewRecord(0).getField("PAR_VAL").isNull()
					|| mainDelta.getNewRecord(0).getField("TTL_QTY").isNull()) {
				parVal = null;
			} else {
				BigDecimal ttlQty = mainDelta.getNewRecord(0).getField("PAR_VAL").getNumber();
				parVal = new BigDecimal(ttlQty.doubleValue()
						* mainDelta.getNewRecord(0).getField("TTL_QTY").getNumber().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);

			}

			mainDelta.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(parVal);

			// The state guard is repeated, so the total is written only to a document still in PG,
			// not suspended and not cancelled.
			statement.prepare("UPDATE CDB SET TTL_PAR_VAL = :TTL_PAR_VAL WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

			statement.setBigDecimal("UNIT_ID", kv1);
			statement.setString("CDB_NUM", kv2);
			statement.setBigDecimal("TTL_PAR_VAL", parVal);
			statement.setString("PROGRESS", "PG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("CDB"), kv2));

			// As in add, only the first two result slots are filled.
			DeltaRecordSet[] deltaResult = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(mainDelta, deltaResult[0]);

			RecordSetHelper.saveToDeltaRecordSet(detailDelta, deltaResult[1]);

			resultRecordSetArrayHolder.value = deltaResult;

			return true;
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Deletes a document with its lines, allowed only in PG or CN while neither suspended nor
	 * cancelled. The owner in pk must match the session owner and the delete permission must pass.
	 * An audit entry with the owner code and document number follows the delete.
	 */
	public boolean remove(Object pk, VariantHolder<String> errorMessageHolder)throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			// Access Control Start [Starter]
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			SysUserPaHome SysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_DELETE",Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The no-op update serves as a state guard: anything but exactly one matching row
			// stops the method before removeByKey runs.
			statement.prepare("UPDATE CDB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", kv1);
			statement.setString("CDB_NUM", kv2);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),	DataModel.getDefault().getCaption("CDB"), kv2));

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CDB";
			// Listing CDB_DTL as a child table makes removeByKey take the lines along with the
			// header.
			resolveHelper.childTables = new String[] { "CDB_DTL" };
			resolveHelper.removeByKey(pk);
			Object[] auditKeys = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), kv2 };

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "CARD_DRAW_BILL_DELETE", auditKeys);

			return true;
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat.format(e,
					errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Moves a document from PG to CN after the owner and permission checks, refusing a document
	 * with no lines when the system parameter asks for that check. A CARD_DRAW_BILL_CONFIRMED
	 * message is then broadcast for the owner.
	 */
	public boolean confirm(Object pk, VariantHolder<Object> recordSetArray,
			VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			if (!SysUserPaHome.validate(null,
					"CARD_DRAW_BILL_CONFIRM", Global.UNKNOWN_ID,
					errorMessageHolder)) {
				throw new Exception(errorMessageHolder.value);
			}

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			SysParameterHome SysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

			// The parameter text is read as a PatternedCodeTable and looked up with the key "CDB";
			// BoolStr turns the entry found into the flag.
			PatternedCodeTable pCodeTable = new PatternedCodeTable(SysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));

			boolean needCheck = BoolStr.getBoolean(pCodeTable.get(new String[] { "CDB" }, null));

			if (needCheck) {
				namedStatement.prepare("SELECT COUNT(*) AS CNT FROM CDB_DTL WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM");
				namedStatement.setBigDecimal("UNIT_ID", kv1);
				namedStatement.setString("CDB_NUM", kv2);
				ResultSet rs = namedStatement.executeQuery();

				// A missing count row is treated like a count of zero.
				if (!rs.next() || rs.getInt("CNT") == 0) {
					errorMessageHolder.value = MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("CDB"),
							kv2);

					throw new Exception(errorMessageHolder.value);
				}

				rs.close();
			}

			namedStatement.prepare("UPDATE CDB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			namedStatement.setString("PROGRESS", "PG");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CN");

			// Zero updated rows means the document was not in PG, or was suspended, cancelled or
			// absent.
			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("CDB"), kv2));

			// The last argument spells the key as text, for example "UNIT_ID=7;CDB_NUM=A1".
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
					"CARD_DRAW_BILL_CONFIRMED", kv1, Global.UNKNOWN_ID,
					new Object[] { kv2 },
					"UNIT_ID=" + kv1 + ";CDB_NUM=" + kv2);

			// The reload goes through the CardDrawBillHome waiter, and the method's result is then
			// get's result.
			return recordSetArray == null ? true
					: WaiterFactory
							.getWaiter(CardDrawBillHome.class).get(pk,
							recordSetArray, errorMessageHolder);
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat
					.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Steps a document back from CN to PG so modify accepts it again; no message or audit entry is
	 * written.
	 */
	public boolean redo(Object pk, VariantHolder<Object> recordSetArray,
			VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null,
					"CARD_DRAW_BILL_REDO", Global.UNKNOWN_ID,
					errorMessageHolder)) {
				throw new Exception(errorMessageHolder.value);
			}

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare("UPDATE CDB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			namedStatement.setString("PROGRESS", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "PG");

			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("CDB"), kv2));

			return recordSetArray == null ? true
					: WaiterFactory
							.getWaiter(CardDrawBillHome.class).get(pk,
							recordSetArray, errorMessageHolder);
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat
					.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Moves CN to CK, recording the calling user as checker and server time as CHK_TIME. It then
	 * broadcasts CARD_DRAW_BILL_CHECKED and writes an audit entry.
	 */
	public boolean check(Object pk, VariantHolder<Object> recordSetArray,
			VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_CHECK", Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			java.util.Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare("UPDATE CDB SET PROGRESS = :NEW_PROGRESS, "
					+ " CHKR_ID = :CHKR_ID," + " CHK_TIME = :CHK_TIME "
					+ "WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
					+ "AND CANCELLED = :CANCELLED");

			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			namedStatement.setString("PROGRESS", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CK");

			namedStatement.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));

			// The stored time comes from SysInformationHome.now(), as in the other methods, not
			// from the database clock.
			namedStatement.setTimestamp("CHK_TIME", new Timestamp(now
					.getTime()));

			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("CDB"), kv2));

			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("CARD_DRAW_BILL_CHECKED", kv1,
							Global.UNKNOWN_ID,
							new Object[] { kv2 },
							"UNIT_ID=" + kv1 + ";CDB_NUM=" + kv2);

			Object[] auditKeys = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), kv2 };

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "CARD_DRAW_BILL_CHECK", auditKeys);

			return recordSetArray == null ? true
					: WaiterFactory
							.getWaiter(CardDrawBillHome.class).get(pk,
							recordSetArray, errorMessageHolder);
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat
					.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Reverses check, moving CK back to CN and clearing the checker and check time, then writes an
	 * audit entry.
	 */
	public boolean uncheck(Object pk, VariantHolder<Object> recordSetArray,
			VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_UNCHECK",
					Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare("UPDATE CDB SET PROGRESS = :NEW_PROGRESS, "
							+ "CHKR_ID = NULL, CHK_TIME = NULL "
							+ "WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND "
							+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
							+ "AND CANCELLED = :CANCELLED");

			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			namedStatement.setString("PROGRESS", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CN");

			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("CDB"), kv2));

			Object[] auditKeys = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), kv2 };

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "CARD_DRAW_BILL_UNCHECK", auditKeys);

			return recordSetArray == null ? true
					: WaiterFactory
							.getWaiter(CardDrawBillHome.class).get(pk,
							recordSetArray, errorMessageHolder);
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat
					.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Sets SUSPENDED to T for any progress except EX, provided the document is neither suspended
	 * nor cancelled. While it is suspended, every progress move, modify, remove and abolish fail
	 * their guards, because they all require SUSPENDED = F.
	 */
	public boolean suspend(Object pk, VariantHolder<Object> recordSetArray,
			VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_SUSPEND",
					Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare("UPDATE CDB SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM "
							+ "AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED "
							+ "AND CANCELLED = :CANCELLED");

			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			namedStatement.setString("PROGRESS", "EX");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "T");

			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("CDB"), kv2));
			Object[] auditKeys = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), kv2 };

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "CARD_DRAW_BILL_SUSPEND", auditKeys);

			return recordSetArray == null ? true
					: WaiterFactory
							.getWaiter(CardDrawBillHome.class).get(pk,
							recordSetArray, errorMessageHolder);
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat
					.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Clears SUSPENDED on a suspended, non-cancelled document, whatever its progress.
	 */
	public boolean resume(Object pk, VariantHolder<Object> recordSetArray,
			VariantHolder<String> errorMessageHolder) throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_RESUME",
					Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare("UPDATE CDB SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND "
							+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			namedStatement.setString("SUSPENDED", "T");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "F");

			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("CDB"), kv2));
			Object[] auditKeys = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), kv2 };

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "CARD_DRAW_BILL_RESUME", auditKeys);

			return recordSetArray == null ? true
					: WaiterFactory
							.getWaiter(CardDrawBillHome.class).get(pk,
							recordSetArray, errorMessageHolder);
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Sets CANCELLED to T for a document in PG, CN or CK that is not suspended, so an EX document
	 * cannot be abolished. Every other guard requires CANCELLED = F and no method here clears it,
	 * so this step is final.
	 */
	public boolean abolish(Object pk, VariantHolder<Object> recordSetArray, VariantHolder<String> errorMessageHolder)
			throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_ABOLISH",Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare("UPDATE CDB SET CANCELLED = :NEW_CANCELLED " +
					"WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND " +
					"PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND " +
					"SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			namedStatement.setString("PROG_1", "PG");
			namedStatement.setString("PROG_2", "CN");
			namedStatement.setString("PROG_3", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_CANCELLED", "T");

			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_DOC_CAN_NOT_BE_ABOLISHED"),
										DataModel.getDefault().getCaption("CDB"),
										kv2));

			Object[] auditKeys = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), kv2 };

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(null, "CARD_DRAW_BILL_ABOLISH", auditKeys);

			return recordSetArray == null ? true
					: WaiterFactory
							.getWaiter(CardDrawBillHome.class).get(pk,
							recordSetArray, errorMessageHolder);
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}

	/**
	 * Executes a checked document: it moves CK to EX, sets EFFECTIVE to T, and records executor
	 * and time. It then passes every line's card range to CardHome.draw. A failing line lands in
	 * the catch, which marks the whole transaction, status change included, for rollback.
	 */
	public boolean execute(Object pk, VariantHolder<Object> recordSetArray,	VariantHolder<String> errorMessageHolder)
			throws RemoteException {

		try {
			BigDecimal kv1 = (BigDecimal) ((Object[]) pk)[0];
			String kv2 = (String) ((Object[]) pk)[1];

			java.util.Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(kv1))
				throw new IllegalArgumentException();

			BigDecimal extrId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare("UPDATE CDB SET PROGRESS = :NEW_PROGRESS, " +
					"EFFECTIVE = :NEW_EFFECTIVE," +
					"EXTR_ID = :EXTR_ID, " +
					"EXEC_TIME = :EXEC_TIME " +
					"WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM AND " +
					"PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
					"AND CANCELLED = :CANCELLED");

			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			namedStatement.setString("PROGRESS", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "EX");
			namedStatement.setString("NEW_EFFECTIVE", "T");
			namedStatement.setBigDecimal("EXTR_ID", extrId);
			namedStatement.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));

			// Zero rows means the document was not in CK, or was suspended, cancelled or absent.
			if (namedStatement.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
						DataModel.getDefault().getCaption("CDB"),	kv2));

			// Access Control Start [Starter]

			SysUserPaHome SysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			// The permission check comes after the status update. When it fails, the catch marks
			// the transaction for rollback, so the update is not kept.
			if (!SysUserPaHome.validate(null, "CARD_DRAW_BILL_EXECUTE", Global.UNKNOWN_ID, errorMessageHolder))
				throw new Exception(errorMessageHolder.value);

			// Header values shared by every draw are read once; the shop id is passed to draw
			// under the key OPEN_SHOP_ID.
			namedStatement.prepare("SELECT PAR_VAL, HOLD_UNIT_ID, SHOP_ID FROM CDB WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM");

			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);
			ResultSet headRS = namedStatement.executeQuery();
			headRS.next();

			BigDecimal parValue = headRS.getBigDecimal("PAR_VAL");
			BigDecimal holdUnitId = headRS.getBigDecimal("HOLD_UNIT_ID");
			BigDecimal shopId = headRS.getBigDecimal("SHOP_ID");

			CardHome CardHome = WaiterFactory.getWaiter(CardHome.class);

			// One map is reused for all lines, and only FROM_CARD_NUM and TO_CARD_NUM change
			// between draw calls.
			java.util.HashMap<String, Object> drawValue = new java.util.HashMap<String, Object>();
			drawValue.put("PAR_VAL", parValue);
			drawValue.put("HOLD_UNIT_ID", holdUnitId);
			drawValue.put("OPEN_SHOP_ID", shopId);

			namedStatement.prepare("SELECT FROM_CARD_NUM, TO_CARD_NUM FROM CDB_DTL WHERE UNIT_ID = :UNIT_ID AND CDB_NUM = :CDB_NUM");
			namedStatement.setBigDecimal("UNIT_ID", kv1);
			namedStatement.setString("CDB_NUM", kv2);

			ResultSet detailRS = namedStatement.executeQuery();
			// Draw the cards of every detail line; all lines done means success.
			do {
				// A document with no lines reaches this branch on the first pass, so it succeeds
				// with nothing drawn.
				if (!detailRS.next()) {
					detailRS.close();

					WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
									"CARD_DRAW_BILL_EXECUTED", kv1, Global.UNKNOWN_ID, new Object[] { kv2 },
									"UNIT_ID=" + kv1 + ";CDB_NUM=" + kv2);

					Object[] auditKeys = new Object[] {
							WaiterFactory.getSession().getContext().getTopic(
									"OWNER_CODE"), kv2 };

					WaiterFactory.getWaiter(SysAuditHome.class)
							.audit(null, "CARD_DRAW_BILL_EXECUTE", auditKeys);

					return recordSetArray == null ? true
							: WaiterFactory
									.getWaiter(CardDrawBillHome.class).get(pk,
									recordSetArray, errorMessageHolder);
				}

				drawValue.put("FROM_CARD_NUM", detailRS.getString("FROM_CARD_NUM"));
				drawValue.put("TO_CARD_NUM", detailRS.getString("TO_CARD_NUM"));
			} while (CardHome.draw(drawValue, errorMessageHolder));
			// Reached only when draw returns false; its message in errorMessageHolder becomes the
			// failure text.
			throw new Exception(errorMessageHolder.value);
		} catch (Exception e) {
			com.jalratro.econnect.util.ExceptionFormat
					.format(e, errorMessageHolder);
			TxUnit.setRollback();

			return false;
		}

	}
	
	/**
	 * Counts one owner's documents that wait for a given step; employ is an Object[] whose index 1
	 * holds the owner id. The suffix of filterName selects the progress: TO_CONFIRM counts PG,
	 * TO_CHECK counts CN, TO_EXECUTE counts CK, and any other name applies the ISN operator to
	 * PROGRESS. Every case also requires CANCELLED = F and SUSPENDED = F. Any exception gives
	 * false with no message set.
	 */
	public boolean enquireTodo(Object employ, String filterName, java.math.BigDecimal[] codeList, VariantHolder<Integer> countHolder, VariantHolder<String> conditionHolder, VariantHolder<String> errorMessageHolder) {
		try {

			BigDecimal ownerID = (BigDecimal) ((Object[]) employ)[1];

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			ConditionTree tree = new ConditionTree();

			ConditionJointNode root = new ConditionJointNode("AND");
			tree.setRoot(root);

			ConditionLeafNode child;
			// Only the suffix is tested, so "X_TO_CHECK" and "TO_CHECK" select the same condition.
			if (filterName.endsWith("TO_CONFIRM")) {
				child = new ConditionLeafNode("PROGRESS",
						22, "=");
				child.setString("PG");
				tree.addChildLast(root, child);
			} else if (filterName.endsWith("TO_CHECK")) {
				child = new ConditionLeafNode("PROGRESS",
						22, "=");
				child.setString("CN");
				tree.addChildLast(root, child);
			} else if (filterName.endsWith("TO_EXECUTE")) {
				child = new ConditionLeafNode("PROGRESS",
						22, "=");
				child.setString("CK");
				tree.addChildLast(root, child);
			}else{
				child = new ConditionLeafNode("PROGRESS",
						22, "ISN");
				tree.addChildLast(root, child);
			}
			child = new ConditionLeafNode("CANCELLED", 22,
					"=");
			child.setString("F");
			tree.addChildLast(root, child);
			child = new ConditionLeafNode("SUSPENDED", 22,
					"=");
			child.setString("F");
			tree.addChildLast(root, child);

			HashMap<String, Object> params = new HashMap<String, Object>();
			// The tree is handed to composeSql under the key "filter", with no field expression
			// map.
			params.put("filter", tree);

			String whereclause = "UNIT_ID = :UNIT_ID";

			ProvideHelper.composeSql(statement, "SELECT COUNT(*) AS CNT"
					+ " FROM CDB", whereclause, "", "", "",
					params, null);

			statement.setBigDecimal("UNIT_ID", ownerID);

			ResultSet rs = statement.executeQuery();

			// A missing row gives a count of zero.
			if (rs.next()) {
				countHolder.value = new Integer(rs.getInt("CNT"));
			} else {
				countHolder.value = new Integer(0);
			}
			statement.close();
			// The same condition is returned in marshalled form through conditionHolder.
			conditionHolder.value = new String(tree.marshal());
			return true;

		} catch (Exception e) {
			return false;
		}

	}

}
