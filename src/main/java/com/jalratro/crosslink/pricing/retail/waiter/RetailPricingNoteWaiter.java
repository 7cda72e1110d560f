/*
 * Stores and moves retail pricing notes through their life cycle. A note is a TPN header with
 * TPN_DTL product lines and TPN_SCP scope rows, keyed by a two-element Object array of unit id and
 * note number. getStructure, get and list read through three shared SELECT texts. add and modify
 * write the header and child delta sets through ResolveHelper. The remaining commands each run one
 * guarded UPDATE on the PROGRESS, SUSPENDED and CANCELLED columns of TPN. execute then copies the
 * note's prices into the TPL price table, writes TPL_H history rows and can carry the prices down
 * a unit hierarchy. Every method uses the shared TxUnit connection, and most failures call
 * TxUnit.setRollback before returning false.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPricingNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state, so each call depends only on its arguments, the session context from
 * WaiterFactory and the current TxUnit connection. Every status command follows one pattern: check
 * a permission code with SysUserPaHome, run one UPDATE whose WHERE clause holds the allowed
 * starting state, and treat zero affected rows as "not allowed now".
 */
public class RetailPricingNoteWaiter implements RetailPricingNoteHome {
	/**
	 * Loaded when the class is initialised, from a bundle named after this package plus ".Res". It
	 * supplies the messages that DataModel does not, such as the pricing-scope and effective-date
	 * errors.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(RetailPricingNoteWaiter.class.getPackage().getName() + ".Res");
	/**
	 * Header query without a WHERE clause, so callers append their own filter or, in list, pass it
	 * to ProvideHelper as the base text. The checker, executor and operator numbers come from
	 * SYS_PRSNL_OWNER under the note's own UNIT_ID, and their names come from SYS_PRSNL. Those are
	 * outer joins, so a note with no checker yet still returns a row with null CHKR_NUM and
	 * CHKR_NAME. The join to SYS_UNIT is inner, so a note whose UNIT_ID has no SYS_UNIT row is
	 * never returned.
	 */
	private static final String tpnQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.TPN_NUM, A.DOC_DATE, A.TP_TYPE, "
			+ "A.PRC_SCP, A.RSV_UNIT, A.UNIT_HIER_ID, A.HAND_ON, A.PRC_RSN, A.EFF_DATE, A.EXPD_DATE, "
			+ " A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, "
			+ "H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, C.PRSNL_NUM AS EXTR_NUM, D.FULL_NAME AS EXTR_NAME, "
			+ "A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS"
			+ " FROM (((((((TPN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = " + "B.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.EXTR_ID = C.PRSNL_ID" + " AND A.UNIT_ID = C.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL D ON (A.EXTR_ID = D.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID"
			+ " AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL F ON"
			+ " (A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON"
			+ " (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER"
			+ " JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) ";
	/**
	 * Detail query joining each TPN_DTL line to its PROD_CLS row with the alias B. get passes this
	 * text through DocProductClassSQLExtender with that alias, so the alias must stay B for the
	 * extension to apply.
	 */
	private static final String tpnDtlQuery = "SELECT A.TPN_NUM, B.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME,"
			+ " B.EDITION, B.QTY_DIGIT, B.LST_PRICE, A.LINE_NUM, A.UNIT_PRICE,"
			+ " A.DISC_RATE, A.FNL_PRICE, A.SPEC_OFR, A.REMARKS " + " FROM (TPN_DTL A"
			+ " INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) ";
	/**
	 * Scope query built in layers: the innermost SELECT pairs each TPN_SCP row with its header to
	 * get UNIT_HIER_ID, and the next layer finds the retailer's owner in that hierarchy.
	 * RETAILER_NUM is '*' when the retailer is the note's own unit, and otherwise the number
	 * registered under that hierarchy owner. Shop number and name come through SHOP and its owner,
	 * so rows whose SHOP_ID is no real shop still appear, with null shop columns.
	 */
	private static final String tpnScpQuery = "SELECT A.RETAILER_ID, $IIF$(A.RETAILER_ID = A.UNIT_ID, '*', B.UNIT_NUM) AS RETAILER_NUM,"
			+ " C.UNIT_NAME AS RETAILER_NAME, A.SHOP_ID, D.UNIT_NUM AS SHOP_NUM, E.UNIT_NAME AS SHOP_NAME"
			+ " FROM ((((((SELECT A.UNIT_ID, A.TPN_NUM, A.UNIT_HIER_ID, A.RETAILER_ID, C.OWNER_ID AS RETAILER_OWNER_ID,"
			+ " A.SHOP_ID FROM (SELECT A.UNIT_ID, A.TPN_NUM, A.UNIT_HIER_ID, B.RETAILER_ID, B.SHOP_ID"
			+ " FROM TPN A INNER JOIN TPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM))"
			+ " A LEFT OUTER JOIN SYS_UNIT_HIER_DTL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID"
			+ " AND A.RETAILER_ID = C.UNIT_ID)) A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.RETAILER_OWNER_ID = B.OWNER_ID"
			+ " AND A.RETAILER_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.RETAILER_ID = C.UNIT_ID))"
			+ " LEFT OUTER JOIN SHOP F ON (A.SHOP_ID = F.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D"
			+ " ON (F.OWNER_ID = D.OWNER_ID AND F.SHOP_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E"
			+ " ON (A.SHOP_ID = E.UNIT_ID))";

	/**
	 * Returns empty record sets that carry only column layouts, so a client can build an editing
	 * form before any note exists. The slots are in the order header, details, scope, the same
	 * order add and modify expect in their data array. It returns false with the formatted message
	 * in error rather than throwing.
	 */
	public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet recordSet1 = null;
			RecordSet recordSet2 = null;
			RecordSet recordSet3 = null;
			// A null holder value gets three fresh TransientRecordSets. A caller-supplied array
			// keeps its own objects, so a caller can pass a null slot to skip one layout.
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			recordSet1 = ((RecordSet[]) recordSets.value)[0];
			recordSet2 = ((RecordSet[]) recordSets.value)[1];
			recordSet3 = ((RecordSet[]) recordSets.value)[2];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			if (recordSet1 != null) {
				// "1 = 2" matches no row, so loadFromResultSet gets the result set's columns with
				// zero records.
				statement.prepare(tpnQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet1);
			}

			if (recordSet2 != null) {
				statement.prepare(tpnDtlQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet2);
			}

			if (recordSet3 != null) {
				statement.prepare(tpnScpQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet3);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Loads one note by its key into up to three record sets and returns whether the header row
	 * exists. The header query runs every time, while the detail and scope queries run only for
	 * non-null slots. A missing note is reported through error and a false result; any exception
	 * is thrown as a RemoteException instead.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> error)
			throws RemoteException {
		try {
			// The key must be an Object array whose element 0 is a BigDecimal unit id and element
			// 1 a String note number; any other shape fails in the casts.
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			RecordSet recordSet1 = null;
			RecordSet recordSet2 = null;
			RecordSet recordSet3 = null;
			// A null recordSets holder is allowed and means "only test existence"; every slot is
			// then null and no rows are loaded.
			if (recordSets != null && recordSets.value == null) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			recordSet1 = recordSets != null ? ((RecordSet[]) recordSets.value)[0] : null;
			recordSet2 = recordSets != null ? ((RecordSet[]) recordSets.value)[1] : null;
			recordSet3 = recordSets != null ? ((RecordSet[]) recordSets.value)[2] : null;
			boolean result = false;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(tpnQuery + " WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM");
			statement.setBigDecimal("UNIT_ID", unitID);
			statement.setString("TPN_NUM", tpnNum);
			ResultSet resultSet = statement.executeQuery();
			// With a header set, existence is judged by its loaded row count. Without one, a
			// single next() on the raw result set answers the same question, and the result set is
			// then closed because nothing else reads it.
			if (recordSet1 != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet1);
				result = recordSet1.recordCount() > 0;
			} else {
				result = resultSet.next();
				resultSet.close();
			}

			if (recordSet2 != null) {
				// The TPN formula extension is applied to the bare detail query first, and the key
				// filter is appended after it, so that the extended text still ends before the
				// WHERE clause.
				statement.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("TPN"),
						tpnDtlQuery, "B") + " WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM");
				statement.setBigDecimal("UNIT_ID", unitID);
				statement.setString("TPN_NUM", tpnNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet2);
			}

			if (recordSet3 != null) {
				// Scope rows whose RETAILER_ID equals Global.GLOBAL_ID are left out of the loaded
				// scope.
				statement.prepare(tpnScpQuery + " WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM"
						+ " AND RETAILER_ID <> :GLOBAL_ID ");
				statement.setBigDecimal("UNIT_ID", unitID);
				statement.setString("TPN_NUM", tpnNum);
				statement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet3);
			}

			// When the note is not found, the message is built from the MSG_DOC_DOES_NOT_EXIST
			// sentence with the TPN caption and the number, but no exception is raised, so the
			// caller gets false with error set.
			if (!result) {
				error.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("TPN"), tpnNum);
			}

			return result;
		} catch (Exception e) {
			// Unlike the other methods, get turns failures into a RemoteException and does not
			// mark the transaction for rollback.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists note headers of the session's owner unit into the RecordSet in result.value, filtered
	 * by the caller's condition object. The caller must already have placed a RecordSet in
	 * result.value, because the rows are loaded into that object.
	 */
	public boolean list(Object condition, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			// Translates field names a client may use in its condition into the qualified columns
			// of tpnQuery. For example, a filter on OPR_NAME becomes a test on F.FULL_NAME. A
			// field missing here cannot be mapped to the joined column.
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("TPN_NUM", "A.TPN_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("TP_TYPE", "A.TP_TYPE");
			fieldMap.put("PRC_SCP", "A.PRC_SCP");
			fieldMap.put("RSV_UNIT", "A.RSV_UNIT");
			fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			fieldMap.put("HAND_ON", "A.HAND_ON");
			fieldMap.put("PRC_RSN", "A.PRC_RSN");
			fieldMap.put("EFF_DATE", "A.EFF_DATE");
			fieldMap.put("EXPD_DATE", "A.EXPD_DATE");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_NUM", "E.PRSNL_NUM");
			fieldMap.put("OPR_NAME", "F.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("CHKR_ID", "A.CHKR_ID");
			fieldMap.put("CHKR_NUM", "G.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "H.FULL_NAME");
			fieldMap.put("CHK_TIME", "A.CHK_TIME");
			fieldMap.put("EXTR_ID", "A.EXTR_ID");
			fieldMap.put("EXTR_NUM", "C.PRSNL_NUM");
			fieldMap.put("EXTR_NAME", "D.FULL_NAME");
			fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
			fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldMap.put("PROGRESS", "A.PROGRESS");
			fieldMap.put("SUSPENDED", "A.SUSPENDED");
			fieldMap.put("CANCELLED", "A.CANCELLED");
			fieldMap.put("REMARKS", "A.REMARKS");
			RecordSet recordSet = (RecordSet) result.value;
			Connection connection = TxUnit.getConnection();
			NamedStatement nqs = new NamedStatement(connection);
			// The list is always limited to the session's OWNER_ID, bound below as UNIT_ID,
			// whatever the caller's condition says.
			StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			BigDecimal unitID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The permission check uses Global.UNKNOWN_ID. A refusal leaves its message in error,
			// and that message is rethrown so the catch block formats it again into error.
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_VIEW", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				VariantHolder startingDate = new VariantHolder();
				// A non-null starting date from the user's permissions adds a lower bound on
				// DOC_DATE. A null date leaves the documents unbounded.
				if (!sysUserPaHome.getStartingDate(null, startingDate, error)) {
					throw new Exception(error.value);
				} else {
					if (startingDate.value != null) {
						if (where.length() > 0) {
							where.append(" AND ");
						}

						// The date is written into the SQL text as an eight-digit year, month and
						// day string, in yyyyMMdd pattern order, and $STRTODATE$ turns it back
						// into a date.
						String documentDateString = (new SimpleDateFormat("yyyyMMdd"))
								.format((Date) startingDate.value);
						where.append(
								"(A.DOC_DATE >= $STRTODATE$('" + documentDateString + "'))");
					}

					// The base query, the where text, the sort name TPN_NUM, the caller's
					// condition and fieldMap all go into ProvideHelper.composeSql. UNIT_ID is
					// bound only after composing, because composeSql prepares the statement that
					// declares the parameter.
					ProvideHelper.composeSql(nqs, tpnQuery, where.toString(), "", "", "TPN_NUM", condition, fieldMap);
					nqs.setBigDecimal("UNIT_ID", unitID);
					RecordSetHelper.loadFromResultSet(nqs.executeQuery(), recordSet);
					nqs.close();
					return true;
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Inserts a new note from three DeltaRecordSets (header, details, scope) and returns the saved
	 * key and the delta sets. The owner comes from the session's OWNER_ID, never from the key. The
	 * key supplies at most the note number; otherwise a new number is fetched from
	 * SysRefNumberHome for that unit.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> newData, VariantHolder<String> error)
			throws RemoteException {
		try {
			DeltaRecordSet tpnRecordSet = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet tpnDtlRecordSet = ((DeltaRecordSet[]) data)[1];
			DeltaRecordSet tpnScpRecordSet = ((DeltaRecordSet[]) data)[2];
			// Exactly one header record is required, and it must be in state 1. Anything else
			// fails before any database work.
			if (tpnRecordSet.recordCount() != 1 || tpnRecordSet.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			BigDecimal unitID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_ADD", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}

			String tpnNum;
			// A key with a non-null element 1 fixes the note number. Element 0 of such a key is
			// ignored.
			if (key != null && ((Object[]) key)[1] != null) {
				tpnNum = (String) ((Object[]) key)[1];
			} else {
				SysRefNumberHome sysReferenceNumberHome = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				tpnNum = (String) sysReferenceNumberHome.fetch("TPN_NUM", unitID,
						1);
			}

			// newKey is set before the save, so the caller holds the key even when a later step
			// fails; on failure the catch block still marks the transaction for rollback.
			newKey.value = new Object[] { unitID, tpnNum };
			SysInformationHome homeIntf = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date currDate = homeIntf.now();
			// DOC_DATE and EFF_DATE default to the server time from SysInformationHome only when
			// the client left them null. OP_TIME and OPR_ID are always overwritten with that time
			// and the session user.
			if (tpnRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
				tpnRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(currDate);
			}

			if (tpnRecordSet.getNewRecord(0).getField("EFF_DATE").isNull()) {
				tpnRecordSet.getNewRecord(0).getField("EFF_DATE").setDate(currDate);
			}

			tpnRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(currDate);
			tpnRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			// New notes always start with PROGRESS "PG" and with EFFECTIVE, SUSPENDED and
			// CANCELLED all "F". Every later command's WHERE clause starts from these values.
			tpnRecordSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
			tpnRecordSet.getNewRecord(0).getField("PROGRESS").setString("PG");
			tpnRecordSet.getNewRecord(0).getField("SUSPENDED").setString("F");
			tpnRecordSet.getNewRecord(0).getField("CANCELLED").setString("F");
			// One ResolveHelper is reused for the header and both child tables; only table changes
			// between saves. foreignKeyValues carries the unit id and note number into each save.
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "TPN";
			rh.option = 1;
			HashMap hm = new HashMap();
			hm.put("UNIT_ID", unitID);
			hm.put("TPN_NUM", tpnNum);
			rh.foreignKeyValues = hm;
			// These checker and executor columns are left out of the insert, so a client cannot
			// arrive with a note that is already checked or executed.
			rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME" };
			rh.save(tpnRecordSet);
			// Empty child sets are skipped, so a note can be created with no lines or no scope.
			// confirm can then reject the empty detail.
			if (tpnDtlRecordSet.recordCount() > 0) {
				rh.table = "TPN_DTL";
				rh.save(tpnDtlRecordSet);
			}

			if (tpnScpRecordSet.recordCount() > 0) {
				rh.table = "TPN_SCP";
				rh.save(tpnScpRecordSet);
			}

			// The three sets saved above are copied into fresh delta sets and returned in the same
			// header, detail, scope order.
			DeltaRecordSet[] newSets = new DeltaRecordSet[] { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(tpnRecordSet, newSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(tpnDtlRecordSet, newSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(tpnScpRecordSet, newSets[2]);
			newData.value = (Object) newSets;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// Every failure after a possible write marks the TxUnit transaction for rollback, so a
			// partial save of header and children is not kept.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates a note, optionally changing its key first, then saves header and child deltas. The
	 * note must belong to the session owner and must still be in PG and neither suspended nor
	 * cancelled.
	 */
	public boolean modify(Object oldKey, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> newData, VariantHolder<String> error)
			throws RemoteException {
		try {
			DeltaRecordSet tpnRecordSet = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet tpnDtlRecordSet = ((DeltaRecordSet[]) data)[1];
			DeltaRecordSet tpnScpRecordSet = ((DeltaRecordSet[]) data)[2];
			// Exactly one header record in state 2 is required.
			if (tpnRecordSet.recordCount() != 1 || tpnRecordSet.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			// A null newKey means the key stays the same; oldKey is copied into newKey so the code
			// below can read the key from one place.
			if (newKey.value == null) {
				newKey.value = oldKey;
			} else {
				BigDecimal unitID = (BigDecimal) ((Object[]) newKey.value)[0];
				String tpnNum = (String) ((Object[]) newKey.value)[1];
				// The key moves only when the unit id differs (compareTo, so a value with another
				// scale but the same number counts as equal) or the number differs. changeKey then
				// also rekeys the TPN_DTL and TPN_SCP rows.
				if (((BigDecimal) ((Object[]) oldKey)[0])
						.compareTo(unitID) != 0
						|| !((String) ((Object[]) oldKey)[1]).equals(tpnNum)) {
					rh.table = "TPN";
					rh.childTables = new String[] { "TPN_DTL", "TPN_SCP" };
					rh.changeKey(oldKey, newKey.value);
					// childTables is cleared at once so that the later save calls on the same
					// helper do not carry child-table settings.
					rh.childTables = null;
				}
			}

			BigDecimal unitID = (BigDecimal) ((Object[]) newKey.value)[0];
			String tpnNum = (String) ((Object[]) newKey.value)[1];
			// The ownership test uses the new key's unit id. The key change above has already run
			// by this point, and any refusal here relies on the rollback in the catch block.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitID)) {
				throw new IllegalArgumentException();
			} else {
				SysUserPaHome sysUserPaHome = WaiterFactory
						.getWaiter(SysUserPaHome.class);
				if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_MODIFY",
						Global.UNKNOWN_ID, error)) {
					throw new Exception(error.value);
				} else {
					NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
					// Sets PROGRESS to itself, so nothing changes. The affected-row count shows
					// whether the note exists in PG, unsuspended and uncancelled, and in the usual
					// database behaviour the row stays write-locked until the transaction ends.
					namedStatement.prepare(
							"UPDATE TPN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND TPN_NUM ="
									+ " :TPN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND"
									+ " CANCELLED = :CANCELLED");
					namedStatement.setBigDecimal("UNIT_ID", unitID);
					namedStatement.setString("TPN_NUM", tpnNum);
					namedStatement.setString("PROGRESS", "PG");
					namedStatement.setString("SUSPENDED", "F");
					namedStatement.setString("CANCELLED", "F");
					// Any count other than 1, including 0 for a missing note or a note in the
					// wrong state, rejects the modification with MSG_DOC_CAN_NOT_BE_MODIFIED.
					if (namedStatement.executeUpdate() != 1) {
						throw new Exception(
								MessageFormat.format(
										DataModel.getDefault()
												.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
										DataModel.getDefault().getCaption("TPN"), tpnNum));
					} else {
						SysInformationHome homeIntf = WaiterFactory
								.getWaiter(SysInformationHome.class);
						Date currDate = homeIntf.now();
						// Only EFF_DATE is defaulted here; DOC_DATE is left as the client sent it.
						// OPR_ID and OP_TIME are restamped with the current user and time.
						if (tpnRecordSet.getNewRecord(0).getField("EFF_DATE").isNull()) {
							tpnRecordSet.getNewRecord(0).getField("EFF_DATE").setDate(currDate);
						}

						tpnRecordSet.getNewRecord(0).getField("OPR_ID")
								.setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
						tpnRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(currDate);
						rh.table = "TPN";
						rh.option = 1;
						HashMap hm = new HashMap();
						hm.put("UNIT_ID", unitID);
						hm.put("TPN_NUM", tpnNum);
						rh.foreignKeyValues = hm;
						// The state columns and checker columns are excluded from the update, so a
						// client edit cannot change progress or flags. Those change only through
						// the status commands.
						rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED",
								"CANCELLED" };
						rh.save(tpnRecordSet);
						if (tpnDtlRecordSet.recordCount() > 0) {
							rh.table = "TPN_DTL";
							rh.save(tpnDtlRecordSet);
						}

						if (tpnScpRecordSet.recordCount() > 0) {
							rh.table = "TPN_SCP";
							rh.save(tpnScpRecordSet);
						}

						DeltaRecordSet[] newSets = new DeltaRecordSet[] { new DeltaRecordSet(),
								new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
						RecordSetHelper.saveToDeltaRecordSet(tpnRecordSet, newSets[0]);
						RecordSetHelper.saveToDeltaRecordSet(tpnDtlRecordSet, newSets[1]);
						RecordSetHelper.saveToDeltaRecordSet(tpnScpRecordSet, newSets[2]);
						newData.value = (Object) newSets;
						return true;
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a note and its children. Deletion is allowed only for the session's own unit, with
	 * the delete permission, while PROGRESS is PG or CN and the note is neither suspended nor
	 * cancelled.
	 */
	public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			// The session OWNER_ID is compared with equals against the key's BigDecimal, so the
			// two must match in scale as well as in value.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitID)) {
				throw new IllegalArgumentException();
			} else {
				SysUserPaHome sysUserPaHome = WaiterFactory
						.getWaiter(SysUserPaHome.class);
				if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_DELETE",
						Global.UNKNOWN_ID, error)) {
					throw new Exception(error.value);
				} else {
					NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
					// A no-op update in the same style as modify, widened to the two progress
					// values PG and CN. Exactly one row must match.
					namedStatement.prepare(
							"UPDATE TPN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND TPN_NUM ="
									+ " :TPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED ="
									+ " :SUSPENDED AND CANCELLED = :CANCELLED");
					namedStatement.setBigDecimal("UNIT_ID", unitID);
					namedStatement.setString("TPN_NUM", tpnNum);
					namedStatement.setString("PROG_1", "PG");
					namedStatement.setString("PROG_2", "CN");
					namedStatement.setString("SUSPENDED", "F");
					namedStatement.setString("CANCELLED", "F");
					if (namedStatement.executeUpdate() != 1) {
						throw new Exception(
								MessageFormat.format(
										DataModel.getDefault()
												.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
										DataModel.getDefault().getCaption("TPN"), tpnNum));
					} else {
						// removeByKey deletes the header together with the listed child tables
						// TPN_DTL and TPN_SCP, using the same two-element key.
						ResolveHelper rh = new ResolveHelper();
						rh.db = TxUnit.getConnection();
						rh.table = "TPN";
						rh.childTables = new String[] { "TPN_DTL", "TPN_SCP" };
						rh.removeByKey(key);
						// An audit entry is written with the session's OWNER_CODE and the note
						// number after the rows are gone.
						SysAuditHome sysAuditHome = WaiterFactory
								.getWaiter(SysAuditHome.class);
						sysAuditHome.audit(null, "PURCHASE_PRICING_NOTE_EXECUTE",
								new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
										tpnNum });
						return true;
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a note from PG to CN, then makes its scope rows consistent with PRC_SCP and the unit
	 * hierarchy, checks retailer restrictions, notifies and optionally reloads the note. All scope
	 * edits happen after the state update, so any thrown error reaches setRollback with both
	 * undone together.
	 */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_CONFIRM",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				SysParameterHome sysParameterHome = WaiterFactory
						.getWaiter(SysParameterHome.class);
				// The DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED parameter is a patterned code table
				// looked up for "TPN". When it reads true, a note with no TPN_DTL rows cannot be
				// confirmed.
				if (BoolStr.getBoolean(
						(new PatternedCodeTable(sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")))
								.get(new String[] { "TPN" }, null))) {
					namedStatement.prepare("SELECT COUNT(*) AS CNT FROM TPN_DTL WHERE UNIT_ID ="
							+ " :UNIT_ID AND TPN_NUM = :TPN_NUM");
					namedStatement.setBigDecimal("UNIT_ID", unitID);
					namedStatement.setString("TPN_NUM", tpnNum);
					ResultSet resultSet = namedStatement.executeQuery();
					// A missing count row and a count of zero are treated alike.
					if (!resultSet.next() || resultSet.getInt("CNT") == 0) {
						error.value = MessageFormat.format(
								DataModel.getDefault()
										.getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
								new Object[] { DataModel.getDefault().getCaption("TPN"), tpnNum });
						throw new Exception(error.value);
					}

					resultSet.close();
				}

				// The PG to CN transition. Zero affected rows means the note is missing, already
				// past PG, suspended or cancelled.
				namedStatement.prepare("UPDATE TPN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID ="
						+ " :UNIT_ID AND TPN_NUM = :TPN_NUM AND PROGRESS = :PROGRESS AND"
						+ " SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				namedStatement.setBigDecimal("UNIT_ID", unitID);
				namedStatement.setString("TPN_NUM", tpnNum);
				namedStatement.setString("PROGRESS", "PG");
				namedStatement.setString("SUSPENDED", "F");
				namedStatement.setString("CANCELLED", "F");
				namedStatement.setString("NEW_PROGRESS", "CN");
				if (namedStatement.executeUpdate() == 0) {
					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault()
											.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
									new Object[] { DataModel.getDefault().getCaption("TPN"), tpnNum }));
				} else {
					// Scope handling depends on PRC_SCP, UNIT_HIER_ID and HAND_ON read back after
					// the update. The single next() assumes the row exists, which the successful
					// update has just shown.
					namedStatement.prepare(
							"SELECT PRC_SCP, UNIT_HIER_ID, HAND_ON FROM TPN WHERE UNIT_ID = :UNIT_ID"
									+ " AND TPN_NUM = :TPN_NUM");
					namedStatement.setBigDecimal("UNIT_ID", unitID);
					namedStatement.setString("TPN_NUM", tpnNum);
					ResultSet resultSet = namedStatement.executeQuery();
					resultSet.next();
					String prcScp = resultSet.getString("PRC_SCP");
					String unitHierID = resultSet.getString("UNIT_HIER_ID");
					boolean handOn = BoolStr.getBoolean(resultSet.getString("HAND_ON"));
					namedStatement.close();
					// Unless the note is "D" scope without a hierarchy, at least one TPN_SCP row
					// must exist. For example, a "D" note with hierarchy "H1" needs one, and so
					// does a non-"D" note with no hierarchy.
					if (!prcScp.equals("D") || unitHierID != null && unitHierID.length() != 0) {
						namedStatement.prepare("SELECT COUNT(*) AS CNT FROM TPN_SCP WHERE "
								+ "UNIT_ID = :UNIT_ID AND TPN_NUM = :TPN_NUM");
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						RecordSet resultRecordSet = new RecordSet();
						RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), resultRecordSet);
						if (resultRecordSet.recordCount() == 0
								|| resultRecordSet.getRecord(0).getField("CNT").getNumber().intValue() == 0) {
							throw new Exception(
									resourceBundle.getString("MSG_PRICING_SCOPE_IS_REQUIRED"));
						}
					} else {
						// For a "D" note with no hierarchy the scope is rebuilt as one row: the
						// owning unit itself as retailer with Global.GLOBAL_ID as shop. Every
						// other row is deleted first.
						namedStatement.prepare(
								"DELETE FROM TPN_SCP WHERE UNIT_ID = :UNIT_ID AND TPN_NUM"
										+ " = :TPN_NUM AND (RETAILER_ID <> UNIT_ID" + " OR SHOP_ID <> :GLOBAL_ID)");
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
						namedStatement.executeUpdate();
						// A no-op update tests whether that single row already exists; an affected
						// count of 0 makes the INSERT below add it, so the row is never
						// duplicated.
						namedStatement
								.prepare("UPDATE TPN_SCP SET RETAILER_ID = RETAILER_ID WHERE UNIT_ID"
										+ " = :UNIT_ID AND TPN_NUM = :TPN_NUM AND RETAILER_ID = " + "UNIT_ID AND SHOP_ID"
										+ " = :GLOBAL_ID");
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
						if (namedStatement.executeUpdate() == 0) {
							namedStatement
									.prepare("INSERT INTO TPN_SCP (UNIT_ID, TPN_NUM, RETAILER_ID, "
											+ "SHOP_ID) VALUES (:UNIT_ID, :TPN_NUM, :RETAILER_ID, :GLOBAL_ID)");
							namedStatement.setBigDecimal("UNIT_ID", unitID);
							namedStatement.setString("TPN_NUM", tpnNum);
							namedStatement.setBigDecimal("RETAILER_ID", unitID);
							namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
							namedStatement.executeUpdate();
						}
					}

					// "*" is used when there is no hierarchy or the owner has no row in it. The
					// resulting LIKE pattern then starts with "*", which can only match hierarchy
					// strings that begin with that character.
					String retailerHier = "*";
					if (unitHierID != null && unitHierID.length() > 0) {
						namedStatement.prepare(
								"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = "
										+ ":UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
						namedStatement.setString("UNIT_HIER_ID", unitHierID);
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						resultSet = namedStatement.executeQuery();
						if (resultSet.next()) {
							retailerHier = resultSet.getString("HIERARCHY");
						}

						resultSet.close();
					}

					// Removes scope retailers, other than the owning unit itself, that are not
					// below the owner in the note's hierarchy. With a null UNIT_HIER_ID the
					// subquery's equality never holds, so every other retailer is removed.
					namedStatement.prepare(
							"DELETE FROM TPN_SCP WHERE UNIT_ID = :UNIT_ID AND TPN_NUM =" + " :TPN_NUM AND UNIT_ID <> "
									+ "RETAILER_ID AND NOT EXISTS (SELECT 1 FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID"
									+ " = :UNIT_HIER_ID AND SYS_UNIT_HIER_DTL.UNIT_ID = TPN_SCP.RETAILER_ID AND "
									+ "SYS_UNIT_HIER_DTL.HIERARCHY LIKE :HIERARCHY)");
					namedStatement.setBigDecimal("UNIT_ID", unitID);
					namedStatement.setString("TPN_NUM", tpnNum);
					namedStatement.setString("UNIT_HIER_ID", unitHierID);
					// The pattern is the owner's HIERARCHY string, then its unit id, then "|%".
					// For example, an owner whose HIERARCHY is "3|" and whose id is 12 gives
					// "3|12|%", which matches units whose path starts with that prefix.
					namedStatement
							.setString("HIERARCHY", new StringBuilder(String.valueOf(retailerHier)).append(unitID)
									.append('|').append("%").toString());
					namedStatement.executeUpdate();
					// With HAND_ON set and a hierarchy present, any scope retailer that lies below
					// another scope retailer in the hierarchy is removed. Only the highest listed
					// units stay, and execute later carries prices down from them.
					if (handOn && unitHierID != null && unitHierID.length() > 0) {
						namedStatement.prepare(
								"DELETE FROM TPN_SCP WHERE UNIT_ID = :UNIT_ID AND TPN_NUM ="
										+ " :TPN_NUM AND EXISTS (SELECT 1 FROM ((TPN_SCP A INNER JOIN"
										+ " SYS_UNIT_HIER_DTL B ON (B.UNIT_HIER_ID = :UNIT_HIER_ID AND"
										+ " A.RETAILER_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_HIER_DTL C"
										+ " ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND C.HIERARCHY LIKE B.HIERARCHY"
										+ " $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '|%')) WHERE A.UNIT_ID ="
										+ " TPN_SCP.UNIT_ID AND A.TPN_NUM = TPN_SCP.TPN_NUM AND TPN_SCP"
										+ ".RETAILER_ID = C.UNIT_ID)");
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						namedStatement.setString("UNIT_HIER_ID", unitHierID);
						namedStatement.executeUpdate();
					}

					// For "D" notes, confirmation fails, naming the first retailer found, if any
					// scope retailer has a CHA row whose RT_PRL_REF_ID is set and differs from its
					// VENDEE_ID. The join path runs through VENDEE and the hierarchy owner.
					if (prcScp.equals("D")) {
						namedStatement.prepare("SELECT F.UNIT_NUM FROM ((((TPN_SCP A INNER JOIN"
								+ " SYS_UNIT_HIER_DTL B ON (A.RETAILER_ID = B.UNIT_ID)) INNER JOIN" + " VENDEE C ON "
								+ "(B.UNIT_ID = C.VENDEE_ID AND B.OWNER_ID = C.OWNER_ID)) INNER JOIN"
								+ " CHA D ON (C.OWNER_ID = D.VENDER_ID AND C.VENDEE_ID ="
								+ " D.VENDEE_ID AND C.PSA_CTLR = D.PSA_CTLR)) LEFT OUTER JOIN"
								+ " SYS_UNIT_OWNER F ON (B.OWNER_ID = F.OWNER_ID AND" + " B.UNIT_ID = F.UNIT_ID))"
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND B.UNIT_HIER_ID"
								+ " = :UNIT_HIER_ID AND (D.RT_PRL_REF_ID IS NOT NULL AND D.RT_PRL_REF_ID"
								+ " <> D.VENDEE_ID)");
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						namedStatement.setString("UNIT_HIER_ID", unitHierID);
						resultSet = namedStatement.executeQuery();
						if (resultSet.next()) {
							throw new Exception(
									MessageFormat.format(
											resourceBundle
													.getString("MSG_INVALID_RETAILER_IN_SCOPE"),
											resultSet.getString("UNIT_NUM")));
						}

						resultSet.close();
					}

					// Shop-specific rows (SHOP_ID not GLOBAL_ID) are deleted when the retailer
					// owns no shop at all in SHOP and SYS_UNIT_OWNER. This checks only that the
					// retailer has some shop, not that it owns that particular one.
					namedStatement.prepare(
							"DELETE FROM TPN_SCP WHERE UNIT_ID = :UNIT_ID AND TPN_NUM = "
									+ ":TPN_NUM AND SHOP_ID <> :GLOBAL_ID AND NOT EXISTS (SELECT 1 FROM SHOP A INNER"
									+ " JOIN SYS_UNIT_OWNER B ON (A.SHOP_ID = B.UNIT_ID) WHERE B.OWNER_ID = "
									+ "TPN_SCP.RETAILER_ID)");
					namedStatement.setBigDecimal("UNIT_ID", unitID);
					namedStatement.setString("TPN_NUM", tpnNum);
					namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
					namedStatement.executeUpdate();
					SysMessageHome sysMessageHome = WaiterFactory
							.getWaiter(SysMessageHome.class);
					// Broadcast to the owning unit with the note number as argument and a
					// "UNIT_ID=...;TPN_NUM=..." string that identifies the note.
					sysMessageHome.broadcast("RETAIL_PRICING_NOTE_CONFIRMED", unitID,
							Global.UNKNOWN_ID, new Object[] { tpnNum },
							new StringBuilder("UNIT_ID=").append(unitID).append(";TPN_NUM=").append(tpnNum)
									.toString());
					// The key is handed to WedgeManager under this class's qualified name plus
					// ".confirm", after all scope changes and before any reload.
					WedgeManager.run(new StringBuilder(RetailPricingNoteWaiter.class.getName()).append(".confirm")
							.toString(), key);
					// A null result holder means the caller wants no data back. Otherwise the note
					// is reloaded through the waiter returned by WaiterFactory, and that get
					// call's outcome becomes the return value.
					if (result == null) {
						return true;
					} else {
						RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
								.getWaiter(RetailPricingNoteHome.class);
						return retailPricingNoteHome.get(key, result, error);
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a confirmed note back from CN to PG so that it can be edited again. Scope rows changed
	 * during confirmation are not restored.
	 */
	public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_REDO", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				// Zero affected rows means the note is not in CN, or is suspended or cancelled.
				namedStatement.prepare("UPDATE TPN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID ="
						+ " :UNIT_ID AND TPN_NUM = :TPN_NUM AND PROGRESS = :PROGRESS AND"
						+ " SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				namedStatement.setBigDecimal("UNIT_ID", unitID);
				namedStatement.setString("TPN_NUM", tpnNum);
				namedStatement.setString("PROGRESS", "CN");
				namedStatement.setString("SUSPENDED", "F");
				namedStatement.setString("CANCELLED", "F");
				namedStatement.setString("NEW_PROGRESS", "PG");
				if (namedStatement.executeUpdate() == 0) {
					throw new Exception(
							MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
									DataModel.getDefault().getCaption("TPN"), tpnNum));
				} else if (result == null) {
					return true;
				} else {
					RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
							.getWaiter(RetailPricingNoteHome.class);
					return retailPricingNoteHome.get(key, result, error);
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a note from CN to CK and records the session user and the current server time as
	 * checker, then broadcasts, audits and optionally reloads.
	 */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_CHECK", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				SysInformationHome homeIntf = WaiterFactory
						.getWaiter(SysInformationHome.class);
				Date currDate = homeIntf.now();
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				// The checker columns are written in the same statement as the state change, so
				// they are set only when the transition itself succeeds.
				namedStatement
						.prepare("UPDATE TPN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID,"
								+ " CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND TPN_NUM = :"
								+ "TPN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND"
								+ " CANCELLED = :CANCELLED");
				namedStatement.setBigDecimal("UNIT_ID", unitID);
				namedStatement.setString("TPN_NUM", tpnNum);
				namedStatement.setString("PROGRESS", "CN");
				namedStatement.setString("SUSPENDED", "F");
				namedStatement.setString("CANCELLED", "F");
				namedStatement.setString("NEW_PROGRESS", "CK");
				namedStatement.setBigDecimal("CHKR_ID",
						(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				// The server time from SysInformationHome is converted to a JDBC Timestamp.
				namedStatement.setTimestamp("CHK_TIME", new Timestamp(currDate.getTime()));
				if (namedStatement.executeUpdate() == 0) {
					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
									DataModel.getDefault().getCaption("TPN"), tpnNum));
				} else {
					// Broadcast and audit both run only after a successful transition; a rejected
					// check produces neither.
					SysMessageHome sysMessageHome = WaiterFactory
							.getWaiter(SysMessageHome.class);
					sysMessageHome.broadcast("RETAIL_PRICING_NOTE_CHECKED", unitID,
							Global.UNKNOWN_ID, new Object[] { tpnNum },
							new StringBuilder("UNIT_ID=").append(unitID).append(";TPN_NUM=").append(tpnNum)
									.toString());
					SysAuditHome sysAuditHome = WaiterFactory
							.getWaiter(SysAuditHome.class);
					sysAuditHome.audit(null, "RETAIL_PRICING_NOTE_CHECK",
							new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
									tpnNum });
					if (result == null) {
						return true;
					} else {
						RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
								.getWaiter(RetailPricingNoteHome.class);
						return retailPricingNoteHome.get(key, result, error);
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check, from CK back to CN, nulling CHKR_ID and CHK_TIME in the same UPDATE.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_UNCHECK",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				// Only a note in CK, unsuspended and uncancelled, matches; an executed note (EX)
				// cannot be unchecked here.
				namedStatement
						.prepare("UPDATE TPN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE"
								+ " UNIT_ID = :UNIT_ID AND TPN_NUM = :TPN_NUM AND PROGRESS = "
								+ ":PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				namedStatement.setBigDecimal("UNIT_ID", unitID);
				namedStatement.setString("TPN_NUM", tpnNum);
				namedStatement.setString("PROGRESS", "CK");
				namedStatement.setString("SUSPENDED", "F");
				namedStatement.setString("CANCELLED", "F");
				namedStatement.setString("NEW_PROGRESS", "CN");
				if (namedStatement.executeUpdate() == 0) {
					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault()
											.getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
									DataModel.getDefault().getCaption("TPN"), tpnNum));
				} else {
					SysAuditHome sysAuditHome = WaiterFactory
							.getWaiter(SysAuditHome.class);
					sysAuditHome.audit(null, "RETAIL_PRICING_NOTE_UNCHECK",
							new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
									tpnNum });
					if (result == null) {
						return true;
					} else {
						RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
								.getWaiter(RetailPricingNoteHome.class);
						return retailPricingNoteHome.get(key, result, error);
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to "T" for a note in any progress except EX, provided it is not already
	 * suspended and not cancelled.
	 */
	public boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_SUSPEND",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				// PROGRESS <> 'EX' is the only progress test, so notes in PG, CN or CK can all be
				// suspended.
				namedStatement
						.prepare("UPDATE TPN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TPN_NUM"
								+ " = :TPN_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND"
								+ " CANCELLED = :CANCELLED");
				namedStatement.setBigDecimal("UNIT_ID", unitID);
				namedStatement.setString("TPN_NUM", tpnNum);
				namedStatement.setString("PROGRESS", "EX");
				namedStatement.setString("SUSPENDED", "F");
				namedStatement.setString("CANCELLED", "F");
				namedStatement.setString("NEW_SUSPENDED", "T");
				if (namedStatement.executeUpdate() == 0) {
					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
									DataModel.getDefault().getCaption("TPN"), tpnNum));
				} else {
					SysAuditHome sysAuditHome = WaiterFactory
							.getWaiter(SysAuditHome.class);
					sysAuditHome.audit(null, "RETAIL_PRICING_NOTE_SUSPEND",
							new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
									tpnNum });
					if (result == null) {
						return true;
					} else {
						RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
								.getWaiter(RetailPricingNoteHome.class);
						return retailPricingNoteHome.get(key, result, error);
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED for a suspended, uncancelled note without touching PROGRESS, so the note
	 * returns to the state it held before suspension.
	 */
	public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_RESUME",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				// There is no progress condition; only SUSPENDED = T and CANCELLED = F must hold.
				namedStatement
						.prepare("UPDATE TPN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TPN_NUM"
								+ " = :TPN_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				namedStatement.setBigDecimal("UNIT_ID", unitID);
				namedStatement.setString("TPN_NUM", tpnNum);
				namedStatement.setString("SUSPENDED", "T");
				namedStatement.setString("CANCELLED", "F");
				namedStatement.setString("NEW_SUSPENDED", "F");
				if (namedStatement.executeUpdate() == 0) {
					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
									DataModel.getDefault().getCaption("TPN"), tpnNum));
				} else {
					SysAuditHome sysAuditHome = WaiterFactory
							.getWaiter(SysAuditHome.class);
					sysAuditHome.audit(null, "RETAIL_PRICING_NOTE_RESUME",
							new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
									tpnNum });
					if (result == null) {
						return true;
					} else {
						RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
								.getWaiter(RetailPricingNoteHome.class);
						return retailPricingNoteHome.get(key, result, error);
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Marks a note cancelled when it is in PG, CN or CK and is not suspended. An executed or
	 * suspended note cannot be abolished.
	 */
	public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_ABOLISH",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				// CANCELLED becomes "T". Every other command requires CANCELLED = F, so the note
				// can no longer be changed by them.
				namedStatement
						.prepare("UPDATE TPN SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND "
								+ "TPN_NUM = :TPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND"
								+ " SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				namedStatement.setBigDecimal("UNIT_ID", unitID);
				namedStatement.setString("TPN_NUM", tpnNum);
				namedStatement.setString("PROG_1", "PG");
				namedStatement.setString("PROG_2", "CN");
				namedStatement.setString("PROG_3", "CK");
				namedStatement.setString("SUSPENDED", "F");
				namedStatement.setString("CANCELLED", "F");
				namedStatement.setString("NEW_CANCELLED", "T");
				if (namedStatement.executeUpdate() == 0) {
					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
									DataModel.getDefault().getCaption("TPN"), tpnNum));
				} else {
					SysAuditHome sysAuditHome = WaiterFactory
							.getWaiter(SysAuditHome.class);
					sysAuditHome.audit(null, "RETAIL_PRICING_NOTE_ABOLISH",
							new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
									tpnNum });
					if (result == null) {
						return true;
					} else {
						RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
								.getWaiter(RetailPricingNoteHome.class);
						return retailPricingNoteHome.get(key, result, error);
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Applies a checked note: marks it EX and effective, then replaces the matching TPL price rows
	 * with the note's lines, logs history to TPL_H and, for hand-on "D" notes, carries the prices
	 * down the hierarchy. All of this runs in one transaction; any exception, including the
	 * effective-date check, reaches setRollback.
	 */
	public boolean execute(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
			String tpnNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "RETAIL_PRICING_NOTE_EXECUTE",
					Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			} else {
				SysInformationHome sysInformationHome = WaiterFactory
						.getWaiter(SysInformationHome.class);
				Date currDate = sysInformationHome.now();
				SysRefNumberHome sysReferenceNumberHome = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
				// The CK to EX transition sets EFFECTIVE, EXTR_ID and EXEC_TIME in one UPDATE.
				// EXEC_TIME is later copied into the TPL_H rows from A.EXEC_TIME.
				namedStatement.prepare("UPDATE TPN SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
						+ " EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE UNIT_ID ="
						+ " :UNIT_ID AND TPN_NUM = :TPN_NUM AND PROGRESS = :PROGRESS AND"
						+ " SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				namedStatement.setBigDecimal("UNIT_ID", unitID);
				namedStatement.setString("TPN_NUM", tpnNum);
				namedStatement.setString("PROGRESS", "CK");
				namedStatement.setString("SUSPENDED", "F");
				namedStatement.setString("CANCELLED", "F");
				namedStatement.setString("NEW_PROGRESS", "EX");
				namedStatement.setString("NEW_EFFECTIVE", "T");
				namedStatement.setBigDecimal("EXTR_ID",
						(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				namedStatement.setTimestamp("EXEC_TIME", new Timestamp(currDate.getTime()));
				if (namedStatement.executeUpdate() == 0) {
					throw new Exception(
							MessageFormat.format(
									DataModel.getDefault()
											.getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
									DataModel.getDefault().getCaption("TPN"), tpnNum));
				} else {
					// Header values are read after the update; the single next() relies on that
					// update having matched the row.
					namedStatement
							.prepare("SELECT TP_TYPE, PRC_SCP, RSV_UNIT, UNIT_HIER_ID, HAND_ON, EFF_DATE,"
									+ " EXPD_DATE FROM TPN WHERE UNIT_ID = :UNIT_ID AND TPN_NUM = :TPN_NUM");
					namedStatement.setBigDecimal("UNIT_ID", unitID);
					namedStatement.setString("TPN_NUM", tpnNum);
					ResultSet resultSet = namedStatement.executeQuery();
					resultSet.next();
					String tpType = resultSet.getString("TP_TYPE");
					String prcScp = resultSet.getString("PRC_SCP");
					Boolean rsvUnit = BoolStr.getBoolean(resultSet.getString("RSV_UNIT"));
					String unitHierId = resultSet.getString("UNIT_HIER_ID");
					// HAND_ON counts only when a hierarchy is set; otherwise handOn is false
					// regardless of the stored flag.
					Boolean handOn = unitHierId != null && unitHierId.length() > 0
							? BoolStr.getBoolean(resultSet.getString("HAND_ON"))
							: false;
					Date effectiveDate = (Date) resultSet.getDate("EFF_DATE");
					resultSet.close();
					Date today = sysInformationHome.date();
					// An effective date later than today's date from SysInformationHome aborts
					// execution. The CK to EX update already issued is then subject to the catch
					// block's setRollback.
					if (effectiveDate != null && effectiveDate.compareTo(today) > 0) {
						throw new Exception(
								resourceBundle.getString(
										"MSG_DOC_CAN_NOTE_BE_EXECUTED_BEFORE_EFF_DATE"));
					} else {
						// Before deletion, for "D" scope without RSV_UNIT, the existing shop-level
						// TPL rows (SHOP_ID not GLOBAL_ID) of each scope retailer and note product
						// are copied into TPL_H with PRC_OPR 'D'.
						if (prcScp.equals("D") && !rsvUnit) {
							namedStatement.prepare(
									"INSERT INTO TPL_H (RETAILER_ID, SHOP_ID, TP_TYPE, PROD_CLS_ID, UNIT_ID, TPN_NUM, "
											+ "PRC_OPR, EXEC_TIME, UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE) "
											+ "SELECT B.RETAILER_ID, B.SHOP_ID, B.TP_TYPE, B.PROD_CLS_ID, A.UNIT_ID,"
											+ " A.TPN_NUM, 'D' AS PRC_OPR, A.EXEC_TIME, B.UNIT_PRICE, B.DISC_RATE,"
											+ " B.FNL_PRICE, B.SPEC_OFR, B.EXPD_DATE FROM ((SELECT A.UNIT_ID, A.TPN_NUM,"
											+ " A.TP_TYPE, B.RETAILER_ID, C.PROD_CLS_ID, A.EXEC_TIME FROM ((TPN A INNER"
											+ " JOIN TPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)) INNER"
											+ " JOIN TPN_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.TPN_NUM = C.TPN_NUM))) A"
											+ " INNER JOIN TPL B ON (A.RETAILER_ID = B.RETAILER_ID AND A.TP_TYPE ="
											+ " B.TP_TYPE AND A.PROD_CLS_ID = B.PROD_CLS_ID)) WHERE A.UNIT_ID ="
											+ " :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND B.SHOP_ID <> :GLOBAL_ID");
							namedStatement.setBigDecimal("UNIT_ID", unitID);
							namedStatement.setString("TPN_NUM", tpnNum);
							namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
							namedStatement.executeUpdate();
						}

						// Removes the TPL rows of this TP_TYPE for every scope retailer and note
						// product. For "D" scope without RSV_UNIT the shop condition is dropped,
						// so all of a retailer's shop rows for that product go, matching the 'D'
						// history just written. Otherwise only the exact retailer and shop pair is
						// removed.
						String deleteSql = "DELETE FROM TPL WHERE TP_TYPE = :TP_TYPE AND"
								+ " EXISTS (SELECT 1 FROM TPN_SCP INNER JOIN TPN_DTL ON"
								+ " (TPN_SCP.UNIT_ID = TPN_DTL.UNIT_ID AND "
								+ "TPN_SCP.TPN_NUM = TPN_DTL.TPN_NUM) WHERE TPN_SCP.UNIT_ID = :UNIT_ID AND "
								+ "TPN_SCP.TPN_NUM = :TPN_NUM AND TPN_SCP.RETAILER_ID = TPL.RETAILER_ID"
								+ (prcScp.equals("D") && !rsvUnit ? "" : " AND TPN_SCP.SHOP_ID = TPL.SHOP_ID")
								+ " AND TPN_DTL.PROD_CLS_ID = TPL.PROD_CLS_ID)";
						namedStatement.prepare(deleteSql);
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						namedStatement.setString("TP_TYPE", tpType);
						namedStatement.executeUpdate();
						// Finds each distinct scope retailer that owns at least one shop listed in
						// SYS_OFFLINE_UNIT.
						namedStatement.prepare(
								"SELECT DISTINCT B.RETAILER_ID FROM (((TPN A INNER JOIN TPN_SCP B"
										+ " ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)) INNER"
										+ " JOIN SHOP C ON (B.RETAILER_ID = C.OWNER_ID)) INNER JOIN"
										+ " SYS_OFFLINE_UNIT D ON (C.SHOP_ID = D.UNIT_ID)) WHERE A.UNIT_ID"
										+ " = :UNIT_ID AND A.TPN_NUM = :TPN_NUM");
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						RecordSet offlineRetailerRecordSet = new RecordSet();
						RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
								offlineRetailerRecordSet);

						// fetch is called once per such retailer on the TPL_SYN_SN sequence. The
						// TPL insert below reads SYS_REF_NUM_DTL.LAST_NUM for each retailer as
						// SYN_SN, so these fetches must run first. Retailers without an offline
						// shop get whatever LAST_NUM already holds, or null when there is no row.
						for (int i = 0; i < offlineRetailerRecordSet.recordCount(); ++i) {
							sysReferenceNumberHome.fetch("TPL_SYN_SN",
									offlineRetailerRecordSet.getRecord(i).getField("RETAILER_ID").getNumber(), 1);
						}

						// Inserts one TPL row per scope row and detail line, using the scope's own
						// shop id, the header's TP_TYPE and EXPD_DATE, and the line's prices. The
						// variable name is reused here although the statement inserts.
						deleteSql = "INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE,"
								+ " PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR"
								+ ", EXPD_DATE, SYN_SN) SELECT B.RETAILER_ID, B.SHOP_ID, A.TP_TYPE, C.PROD_CLS_ID,"
								+ " C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.SPEC_OFR,"
								+ " A.EXPD_DATE, D.LAST_NUM FROM ((TPN A INNER JOIN TPN_SCP B"
								+ " ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)) INNER JOIN"
								+ " TPN_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.TPN_NUM = C.TPN_NUM))"
								+ " LEFT OUTER JOIN SYS_REF_NUM_DTL D ON (D.REF_NUM_ID = 'TPL_SYN_SN' AND"
								+ " B.RETAILER_ID = D.UNIT_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM";
						namedStatement.prepare(deleteSql);
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						namedStatement.executeUpdate();
						// Every inserted price is also logged to TPL_H with PRC_OPR 'M' and the
						// execution time.
						deleteSql = "INSERT INTO TPL_H (RETAILER_ID, SHOP_ID, TP_TYPE,"
								+ " PROD_CLS_ID, UNIT_ID, TPN_NUM, PRC_OPR, EXEC_TIME,"
								+ " UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE)"
								+ " SELECT B.RETAILER_ID, B.SHOP_ID, A.TP_TYPE,"
								+ " C.PROD_CLS_ID, A.UNIT_ID, A.TPN_NUM, 'M' AS PRC_OPR,"
								+ " A.EXEC_TIME, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE,"
								+ " C.SPEC_OFR, A.EXPD_DATE FROM ((TPN A INNER JOIN TPN_SCP B"
								+ " ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)) INNER JOIN"
								+ " TPN_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.TPN_NUM = C.TPN_NUM))"
								+ " WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM";
						namedStatement.prepare(deleteSql);
						namedStatement.setBigDecimal("UNIT_ID", unitID);
						namedStatement.setString("TPN_NUM", tpnNum);
						namedStatement.executeUpdate();
						// The hand-on cascade runs only for "D" notes with a hierarchy. It acts on
						// vendees with PSA_CTLR "R" and VDE_STATUS "A" below any scope retailer,
						// whether or not they appear in TPN_SCP themselves.
						if (handOn && prcScp.equals("D") && unitHierId != null && unitHierId.length() > 0) {
							// Per-hierarchy statements are used only while the scope has at most batchLimit retailers
							int batchLimit = 200;
							// A non-null vendeeRecordSet selects the per-retailer path, which runs
							// one statement per scope retailer with its hierarchy prefix written
							// in as a literal. Null selects the single set-based statements that
							// compute the prefix in SQL.
							RecordSet vendeeRecordSet = null;
							if (batchLimit > 0) {
								vendeeRecordSet = new RecordSet();
								namedStatement
										.prepare("SELECT B.OWNER_ID, B.UNIT_ID, B.HIERARCHY FROM TPN_SCP A INNER"
												+ " JOIN SYS_UNIT_HIER_DTL B ON (A.RETAILER_ID = B.UNIT_ID) WHERE A"
												+ ".UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND B.UNIT_HIER_ID ="
												+ " :UNIT_HIER_ID");
								namedStatement.setBigDecimal("UNIT_ID", unitID);
								namedStatement.setString("TPN_NUM", tpnNum);
								namedStatement.setString("UNIT_HIER_ID", unitHierId);
								RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), vendeeRecordSet);
								// With 201 or more scope retailers in the hierarchy the list is
								// dropped, so each of the four steps below runs once instead of
								// once per retailer.
								if (vendeeRecordSet.recordCount() > batchLimit) {
									vendeeRecordSet = null;
								}
							}

							int i;
							int j;
							if (vendeeRecordSet != null) {
								// Template for the per-retailer 'D' history of the vendees'
								// existing shop-level prices. "@HIERARCHY@" is replaced textually,
								// not bound, before each prepare.
								deleteSql = "INSERT INTO TPL_H (RETAILER_ID, SHOP_ID, TP_TYPE, "
										+ "PROD_CLS_ID, UNIT_ID, TPN_NUM, PRC_OPR, EXEC_TIME,"
										+ " UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE)"
										+ " SELECT G.RETAILER_ID, G.SHOP_ID, G.TP_TYPE, G.PROD_CLS_ID,"
										+ " A.UNIT_ID, A.TPN_NUM, 'D' AS PRC_OPR, A.EXEC_TIME, G.UNIT_PRICE, G.DISC_RATE,"
										+ " G.FNL_PRICE, G.SPEC_OFR, A.EXPD_DATE FROM ((((TPN A INNER JOIN SYS_UNIT_HIER_DTL D"
										+ " ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID AND D.HIERARCHY LIKE '@HIERARCHY@%'))"
										+ " INNER JOIN VENDEE E ON (D.OWNER_ID = E.OWNER_ID AND D.UNIT_ID = E.VENDEE_ID))"
										+ " INNER JOIN TPN_DTL F ON (A.UNIT_ID = F.UNIT_ID AND A.TPN_NUM ="
										+ " F.TPN_NUM)) INNER JOIN TPL G ON (E.VENDEE_ID = G.RETAILER_ID)) WHERE"
										+ " A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND A.TP_TYPE =" + " G.TP_TYPE"
										+ " AND G.SHOP_ID <> :GLOBAL_ID AND F.PROD_CLS_ID = G.PROD_CLS_ID AND"
										+ " E.PSA_CTLR = :PSA_CTLR AND E.VDE_STATUS = :VDE_STATUS";

								for (i = 0; i < vendeeRecordSet.recordCount(); ++i) {
									// The replacement is the retailer's HIERARCHY, its UNIT_ID and
									// "|". For example, HIERARCHY "3|" and UNIT_ID 12 gives LIKE
									// '3|12|%', which matches only units beneath retailer 12.
									namedStatement.prepare(deleteSql.replace("@HIERARCHY@",
											new StringBuilder(String.valueOf(
													vendeeRecordSet.getRecord(i).getField("HIERARCHY").getString()))
													.append(vendeeRecordSet.getRecord(i).getField("UNIT_ID")
															.getNumber())
													.append('|').toString()));
									namedStatement.setBigDecimal("UNIT_ID", unitID);
									namedStatement.setString("TPN_NUM", tpnNum);
									namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
									namedStatement.setString("PSA_CTLR", "R");
									namedStatement.setString("VDE_STATUS", "A");
									namedStatement.executeUpdate();
								}
							} else {
								// The set-based form of the same 'D' history. The prefix is built
								// in SQL from C.HIERARCHY and C.UNIT_ID, and A.UNIT_HIER_ID =
								// C.UNIT_HIER_ID keeps it within the note's hierarchy.
								namedStatement.prepare(
										"INSERT INTO TPL_H (RETAILER_ID, SHOP_ID, TP_TYPE, PROD_CLS_ID,"
												+ " UNIT_ID, TPN_NUM, PRC_OPR, EXEC_TIME, UNIT_PRICE, DISC_RATE,"
												+ " FNL_PRICE, SPEC_OFR, EXPD_DATE) SELECT G.RETAILER_ID,"
												+ " G.SHOP_ID, G.TP_TYPE, G.PROD_CLS_ID, A.UNIT_ID,"
												+ " A.TPN_NUM, 'D' AS PRC_OPR, A.EXEC_TIME, G.UNIT_PRICE,"
												+ " G.DISC_RATE, G.FNL_PRICE, G.SPEC_OFR, A.EXPD_DATE"
												+ " FROM ((((((TPN A INNER JOIN TPN_SCP B ON (A.UNIT_ID ="
												+ " B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)) INNER"
												+ " JOIN SYS_UNIT_HIER_DTL C ON (B.RETAILER_ID ="
												+ " C.UNIT_ID)) INNER JOIN SYS_UNIT_HIER_DTL D"
												+ " ON (C.UNIT_HIER_ID = D.UNIT_HIER_ID AND"
												+ " D.HIERARCHY LIKE C.HIERARCHY $+$ $NUMBERTOSTR$(C.UNIT_ID) $+$ '|%'))"
												+ " INNER JOIN VENDEE E ON (D.OWNER_ID = E.OWNER_ID AND"
												+ " D.UNIT_ID = E.VENDEE_ID)) INNER JOIN TPN_DTL F"
												+ " ON (A.UNIT_ID = F.UNIT_ID AND A.TPN_NUM ="
												+ " F.TPN_NUM)) INNER JOIN TPL G ON (E.VENDEE_ID ="
												+ " G.RETAILER_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM"
												+ " = :TPN_NUM AND A.UNIT_HIER_ID = C.UNIT_HIER_ID AND"
												+ " A.TP_TYPE = G.TP_TYPE AND G.SHOP_ID <> :GLOBAL_ID AND"
												+ " F.PROD_CLS_ID = G.PROD_CLS_ID AND E.PSA_CTLR ="
												+ " :PSA_CTLR AND E.VDE_STATUS = :VDE_STATUS");
								namedStatement.setBigDecimal("UNIT_ID", unitID);
								namedStatement.setString("TPN_NUM", tpnNum);
								namedStatement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);
								namedStatement.setString("PSA_CTLR", "R");
								namedStatement.setString("VDE_STATUS", "A");
								namedStatement.executeUpdate();
							}

							if (vendeeRecordSet != null) {
								// Removes the vendees' existing TPL rows for the note's products
								// and TP_TYPE in all shops, one statement per scope retailer
								// prefix.
								deleteSql = "DELETE FROM TPL WHERE TP_TYPE = :TP_TYPE AND "
										+ "EXISTS (SELECT 1 FROM (SYS_UNIT_HIER_DTL D"
										+ " INNER JOIN VENDEE E ON (D.OWNER_ID = E.OWNER_ID AND D.UNIT_ID = E.VENDEE_ID))"
										+ ", TPN_DTL F WHERE D.UNIT_HIER_ID = :UNIT_HIER_ID AND D.HIERARCHY LIKE '@HIERARCHY@%'"
										+ " AND E.PSA_CTLR = :PSA_CTLR AND E.VDE_STATUS = :VDE_STATUS AND F.UNIT_ID"
										+ " = :UNIT_ID AND F.TPN_NUM = :TPN_NUM AND D.UNIT_ID = TPL.RETAILER_ID AND F.PROD_CLS_ID ="
										+ " TPL.PROD_CLS_ID)";

								for (i = 0; i < vendeeRecordSet.recordCount(); ++i) {
									namedStatement.prepare(deleteSql.replace("@HIERARCHY@",
											new StringBuilder(String.valueOf(
													vendeeRecordSet.getRecord(i).getField("HIERARCHY").getString()))
													.append(vendeeRecordSet.getRecord(i).getField("UNIT_ID")
															.getNumber())
													.append('|').toString()));
									namedStatement.setString("TP_TYPE", tpType);
									namedStatement.setString("UNIT_HIER_ID", unitHierId);
									namedStatement.setBigDecimal("UNIT_ID", unitID);
									namedStatement.setString("TPN_NUM", tpnNum);
									namedStatement.setString("PSA_CTLR", "R");
									namedStatement.setString("VDE_STATUS", "A");
									namedStatement.executeUpdate();
								}
							} else {
								// The set-based delete matches TP_TYPE through the header join
								// instead of a bound parameter; otherwise it removes the same rows
								// as the loop.
								namedStatement.prepare(
										"DELETE FROM TPL WHERE EXISTS (SELECT 1 FROM (((((TPN A INNER"
												+ " JOIN TPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM ="
												+ " B.TPN_NUM)) INNER JOIN SYS_UNIT_HIER_DTL C ON (B.RETAILER_ID ="
												+ " C.UNIT_ID)) INNER JOIN SYS_UNIT_HIER_DTL D ON (C.UNIT_HIER_ID ="
												+ " D.UNIT_HIER_ID AND D.HIERARCHY LIKE C.HIERARCHY $+$ $NUMBERTOSTR$(C"
												+ ".UNIT_ID) $+$ '|%')) INNER JOIN VENDEE E ON (D.OWNER_ID ="
												+ " E.OWNER_ID AND D.UNIT_ID = E.VENDEE_ID)) INNER JOIN TPN_DTL"
												+ " F ON (A.UNIT_ID = F.UNIT_ID AND A.TPN_NUM = F.TPN_NUM)) WHERE"
												+ " A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND A.UNIT_HIER_ID ="
												+ " C.UNIT_HIER_ID AND E.PSA_CTLR = :PSA_CTLR AND E.VDE_STATUS ="
												+ " :VDE_STATUS AND E.VENDEE_ID = TPL.RETAILER_ID"
												+ " AND A.TP_TYPE = TPL.TP_TYPE AND F.PROD_CLS_ID"
												+ " = TPL.PROD_CLS_ID)");
								namedStatement.setBigDecimal("UNIT_ID", unitID);
								namedStatement.setString("TPN_NUM", tpnNum);
								namedStatement.setString("PSA_CTLR", "R");
								namedStatement.setString("VDE_STATUS", "A");
								namedStatement.executeUpdate();
							}

							String selectSql;
							// The set-based path bumps TPL_SYN_SN once for each distinct vendee
							// that owns an offline shop. The same vendee can be bumped more than
							// once on the per-retailer path if it lies under two scope retailers.
							if (vendeeRecordSet == null) {
								namedStatement.prepare(
										"SELECT DISTINCT E.VENDEE_ID FROM ((((((TPN A INNER JOIN"
												+ " TPN_SCP B ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM ="
												+ " B.TPN_NUM)) INNER JOIN SYS_UNIT_HIER_DTL C ON (B.RETAILER_ID ="
												+ " C.UNIT_ID)) INNER JOIN SYS_UNIT_HIER_DTL D ON (C.UNIT_HIER_ID ="
												+ " D.UNIT_HIER_ID AND D.HIERARCHY LIKE C.HIERARCHY $+$ $NUMBERTOSTR$(C"
												+ ".UNIT_ID) $+$ '|%')) INNER JOIN VENDEE E ON (D.OWNER_ID ="
												+ " E.OWNER_ID AND D.UNIT_ID = E.VENDEE_ID)) INNER JOIN SHOP F ON"
												+ " (E.VENDEE_ID = F.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT G"
												+ " ON (F.SHOP_ID = G.UNIT_ID)) WHERE A.UNIT_ID ="
												+ " :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND A.UNIT_HIER_ID"
												+ " = C.UNIT_HIER_ID AND E.PSA_CTLR = :PSA_CTLR "
												+ "AND E.VDE_STATUS = :VDE_STATUS");
								namedStatement.setBigDecimal("UNIT_ID", unitID);
								namedStatement.setString("TPN_NUM", tpnNum);
								namedStatement.setString("PSA_CTLR", "R");
								namedStatement.setString("VDE_STATUS", "A");
								offlineRetailerRecordSet = new RecordSet();
								RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
										offlineRetailerRecordSet);
								for (i = 0; i < offlineRetailerRecordSet.recordCount(); ++i) {
									sysReferenceNumberHome.fetch("TPL_SYN_SN",
											offlineRetailerRecordSet.getRecord(i).getField("VENDEE_ID").getNumber(),
											1);
								}
							} else {
								// Per-retailer version of the offline-vendee query, again with the
								// "@HIERARCHY@" prefix written into the text.
								selectSql = "SELECT DISTINCT E.VENDEE_ID FROM ((((TPN A INNER"
										+ " JOIN SYS_UNIT_HIER_DTL D ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID"
										+ " AND D.HIERARCHY LIKE '@HIERARCHY@%'))"
										+ " INNER JOIN VENDEE E ON (D.OWNER_ID = E.OWNER_ID AND"
										+ " D.UNIT_ID = E.VENDEE_ID)) INNER JOIN SHOP F ON"
										+ " (E.VENDEE_ID = F.OWNER_ID)) INNER JOIN SYS_OFFLINE_UNIT G ON"
										+ " (F.SHOP_ID = G.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM"
										+ " = :TPN_NUM AND E.PSA_CTLR = :PSA_CTLR AND E.VDE_STATUS = :VDE_STATUS";

								for (i = 0; i < vendeeRecordSet.recordCount(); ++i) {
									namedStatement.prepare(selectSql.replace("@HIERARCHY@",
											new StringBuilder(String.valueOf(
													vendeeRecordSet.getRecord(i).getField("HIERARCHY").getString()))
													.append(vendeeRecordSet.getRecord(i).getField("UNIT_ID")
															.getNumber())
													.append('|').toString()));
									namedStatement.setBigDecimal("UNIT_ID", unitID);
									namedStatement.setString("TPN_NUM", tpnNum);
									namedStatement.setString("PSA_CTLR", "R");
									namedStatement.setString("VDE_STATUS", "A");
									offlineRetailerRecordSet = new RecordSet();
									RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
											offlineRetailerRecordSet);

									for (j = 0; j < offlineRetailerRecordSet.recordCount(); ++j) {
										sysReferenceNumberHome.fetch("TPL_SYN_SN", offlineRetailerRecordSet
												.getRecord(j).getField("VENDEE_ID").getNumber(),
												1);
									}
								}
							}

							if (vendeeRecordSet != null) {
								// Inserts the note's lines as TPL rows for each vendee with shop
								// Global.GLOBAL_ID and SYN_SN from LAST_NUM, which the fetches
								// above have just updated.
								selectSql = "INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE, "
										+ "PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, "
										+ "EXPD_DATE, SYN_SN) SELECT E.VENDEE_ID, "
										+ Global.GLOBAL_ID
										+ " AS SHOP_ID, A.TP_TYPE, F.PROD_CLS_ID, F.UNIT_PRICE, F.DISC_RATE, "
										+ "F.FNL_PRICE, F.SPEC_OFR, A.EXPD_DATE, Z.LAST_NUM "
										+ "FROM ((((TPN A INNER JOIN SYS_UNIT_HIER_DTL D "
										+ "ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID AND D.HIERARCHY LIKE '@HIERARCHY@%')) "
										+ "INNER JOIN VENDEE E ON (D.OWNER_ID = E.OWNER_ID AND D.UNIT_ID = E.VENDEE_ID)) "
										+ "LEFT OUTER JOIN SYS_REF_NUM_DTL Z "
										+ "ON (Z.REF_NUM_ID = 'TPL_SYN_SN' AND E.VENDEE_ID = Z.UNIT_ID)) "
										+ "INNER JOIN TPN_DTL F "
										+ "ON (A.UNIT_ID = F.UNIT_ID AND A.TPN_NUM = F.TPN_NUM)) "
										+ "WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND "
										+ "E.PSA_CTLR = :PSA_CTLR AND E.VDE_STATUS = :VDE_STATUS";

								for (i = 0; i < vendeeRecordSet.recordCount(); ++i) {
									namedStatement.prepare(selectSql.replace("@HIERARCHY@",
											new StringBuilder(String.valueOf(
													vendeeRecordSet.getRecord(i).getField("HIERARCHY").getString()))
													.append(vendeeRecordSet.getRecord(i).getField("UNIT_ID")
															.getNumber())
													.append('|').toString()));
									namedStatement.setBigDecimal("UNIT_ID", unitID);
									namedStatement.setString("TPN_NUM", tpnNum);
									namedStatement.setString("PSA_CTLR", "R");
									namedStatement.setString("VDE_STATUS", "A");
									namedStatement.executeUpdate();
								}
							} else {
								// Set-based insert of the same vendee TPL rows. A vendee under two
								// scope retailers is matched through each, so this form can
								// produce a row per match.
								selectSql = "INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE, "
										+ "PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, "
										+ "EXPD_DATE, SYN_SN) SELECT E.VENDEE_ID, "
										+ Global.GLOBAL_ID
										+ " AS SHOP_ID, A.TP_TYPE, F.PROD_CLS_ID, F.UNIT_PRICE, F.DISC_RATE, "
										+ "F.FNL_PRICE, F.SPEC_OFR, A.EXPD_DATE, Z.LAST_NUM "
										+ "FROM ((((((TPN A INNER JOIN TPN_SCP B "
										+ "ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM)) "
										+ "INNER JOIN SYS_UNIT_HIER_DTL C " + "ON (B.RETAILER_ID = C.UNIT_ID)) "
										+ "INNER JOIN SYS_UNIT_HIER_DTL D "
										+ "ON (C.UNIT_HIER_ID = D.UNIT_HIER_ID AND "
										+ "D.HIERARCHY LIKE C.HIERARCHY $+$ $NUMBERTOSTR$(C.UNIT_ID) $+$ '"
										+ '|' + "%')) " + "INNER JOIN VENDEE E "
										+ "ON (D.OWNER_ID = E.OWNER_ID AND D.UNIT_ID = E.VENDEE_ID)) "
										+ "LEFT OUTER JOIN SYS_REF_NUM_DTL Z "
										+ "ON (Z.REF_NUM_ID = 'TPL_SYN_SN' AND E.VENDEE_ID = Z.UNIT_ID)) "
										+ "INNER JOIN TPN_DTL F "
										+ "ON (A.UNIT_ID = F.UNIT_ID AND A.TPN_NUM = F.TPN_NUM)) "
										+ "WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND "
										+ "A.UNIT_HIER_ID = C.UNIT_HIER_ID AND "
										+ "E.PSA_CTLR = :PSA_CTLR AND E.VDE_STATUS = :VDE_STATUS";
								namedStatement.prepare(selectSql);
								namedStatement.setBigDecimal("UNIT_ID", unitID);
								namedStatement.setString("TPN_NUM", tpnNum);
								namedStatement.setString("PSA_CTLR", "R");
								namedStatement.setString("VDE_STATUS", "A");
								namedStatement.executeUpdate();
							}

							if (vendeeRecordSet != null) {
								// Logs the vendee prices just inserted to TPL_H with PRC_OPR 'M'.
								// The per-retailer loop uses the same prefix as the preceding
								// steps.
								selectSql = "INSERT INTO TPL_H (RETAILER_ID, SHOP_ID, TP_TYPE, "
										+ "PROD_CLS_ID, UNIT_ID, TPN_NUM, PRC_OPR, EXEC_TIME, "
										+ "UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE) "
										+ "SELECT E.VENDEE_ID, " + Global.GLOBAL_ID
										+ " AS SHOP_ID, A.TP_TYPE, F.PROD_CLS_ID, "
										+ "A.UNIT_ID, A.TPN_NUM, '" + "M" + "' AS PRC_OPR, "
										+ "A.EXEC_TIME, F.UNIT_PRICE, F.DISC_RATE, F.FNL_PRICE, "
										+ "F.SPEC_OFR, A.EXPD_DATE FROM (((TPN A INNER JOIN SYS_UNIT_HIER_DTL D "
										+ "ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID AND D.HIERARCHY LIKE '@HIERARCHY@%')) "
										+ "INNER JOIN VENDEE E ON (D.OWNER_ID = E.OWNER_ID AND D.UNIT_ID = E.VENDEE_ID)) "
										+ "INNER JOIN TPN_DTL F " + "ON (A.UNIT_ID = F.UNIT_ID AND A.TPN_NUM = F.TPN_NUM)) "
										+ "WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND "
										+ "E.PSA_CTLR = :PSA_CTLR AND E.VDE_STATUS = :VDE_STATUS";

								for (i = 0; i < vendeeRecordSet.recordCount(); ++i) {
									namedStatement.prepare(selectSql.replace("@HIERARCHY@",
											new StringBuilder(String.valueOf(
													vendeeRecordSet.getRecord(i).getField("HIERARCHY").getString()))
													.append(vendeeRecordSet.getRecord(i).getField("UNIT_ID")
															.getNumber())
													.append('|').toString()));
									namedStatement.setBigDecimal("UNIT_ID", unitID);
									namedStatement.setString("TPN_NUM", tpnNum);
									namedStatement.setString("PSA_CTLR", "R");
									namedStatement.setString("VDE_STATUS", "A");
									namedStatement.executeUpdate();
								}
							} else {
								selectSql = "INSERT INTO TPL_H (RETAILER_ID, SHOP_ID, TP_TYPE,"
										+ " PROD_CLS_ID, UNIT_ID, TPN_NUM, PRC_OPR, EXEC_TIME,"
										+ " UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE)"
										+ " SELECT E.VENDEE_ID, " + Global.GLOBAL_ID
										+ " AS SHOP_ID, A.TP_TYPE,"
										+ " F.PROD_CLS_ID, A.UNIT_ID, A.TPN_NUM, '" + "M" + "' AS"
										+ " PRC_OPR, A.EXEC_TIME, F.UNIT_PRICE, F.DISC_RATE,"
										+ " F.FNL_PRICE, F.SPEC_OFR, A.EXPD_DATE"
										+ " FROM (((((TPN A INNER JOIN TPN_SCP B"
										+ " ON (A.UNIT_ID = B.UNIT_ID AND A.TPN_NUM = B.TPN_NUM))"
										+ " INNER JOIN SYS_UNIT_HIER_DTL C ON (B.RETAILER_ID ="
										+ " C.UNIT_ID)) INNER JOIN SYS_UNIT_HIER_DTL D"
										+ " ON (C.UNIT_HIER_ID = D.UNIT_HIER_ID AND D.HIERARCHY"
										+ " LIKE C.HIERARCHY $+$ $NUMBERTOSTR$(C.UNIT_ID) $+$ '" + '|'
										+ "%')) INNER JOIN VENDEE E"
										+ " ON (D.OWNER_ID = E.OWNER_ID AND D.UNIT_ID"
										+ " = E.VENDEE_ID)) INNER JOIN TPN_DTL F ON"
										+ " (A.UNIT_ID = F.UNIT_ID AND A.TPN_NUM =" + " F.TPN_NUM))"
										+ " WHERE A.UNIT_ID = :UNIT_ID AND A.TPN_NUM = :TPN_NUM AND"
										+ " A.UNIT_HIER_ID = C.UNIT_HIER_ID AND E.PSA_CTLR ="
										+ " :PSA_CTLR AND E.VDE_STATUS = :VDE_STATUS";
								namedStatement.prepare(selectSql);
								namedStatement.setBigDecimal("UNIT_ID", unitID);
								namedStatement.setString("TPN_NUM", tpnNum);
								namedStatement.setString("PSA_CTLR", "R");
								namedStatement.setString("VDE_STATUS", "A");
								namedStatement.executeUpdate();
							}
						}

						// The broadcast, audit and wedge call run only after every price change
						// above has succeeded, in the same order as in confirm.
						SysMessageHome sysMessageHome = WaiterFactory
								.getWaiter(SysMessageHome.class);
						sysMessageHome.broadcast("RETAIL_PRICING_NOTE_EXECUTED", unitID,
								Global.UNKNOWN_ID, new Object[] { tpnNum },
								new StringBuilder("UNIT_ID=").append(unitID).append(";TPN_NUM=").append(tpnNum)
										.toString());
						SysAuditHome sysAuditHome = WaiterFactory
								.getWaiter(SysAuditHome.class);
						sysAuditHome.audit(null, "RETAIL_PRICING_NOTE_EXECUTE",
								new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
										tpnNum });
						// The key is handed to WedgeManager under the qualified class name plus
						// ".execute", before the optional reload.
						WedgeManager.run(new StringBuilder(RetailPricingNoteWaiter.class.getName())
								.append(".execute").toString(), key);
						if (result == null) {
							return true;
						} else {
							RetailPricingNoteHome retailPricingNoteHome = WaiterFactory
									.getWaiter(RetailPricingNoteHome.class);
							return retailPricingNoteHome.get(key, result, error);
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean enquireTodo(Object key, String todoType, BigDecimal[] unitIDs, VariantHolder<Integer> todoCount,
			VariantHolder<String> filter, VariantHolder<String> error) {
		try {
			// The unit id is read from element 1 of the key, not element 0 as in the note keys of
			// the other methods.
			BigDecimal unitID = (BigDecimal) ((Object[]) key)[1];
			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			ConditionTree conditions = new ConditionTree();
			ConditionLeafNode conditionLeafNode = null;
			conditions.setRoot(new ConditionJointNode("AND"));
			if (todoType.endsWith("TO_CONFIRM")) {
				conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("PG");
				conditions.addChildLast(conditions.getRoot(), conditionLeafNode);
			} else if (todoType.endsWith("TO_CHECK")) {
				conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("CN");
				conditions.addChildLast(conditions.getRoot(), conditionLeafNode);
			} else if (todoType.endsWith("TO_EXECUTE")) {
				conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("CK");
				conditions.addChildLast(conditions.getRoot(), conditionLeafNode);
			} else {
				conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				conditions.addChildLast(conditions.getRoot(), conditionLeafNode);
			}

			// The cancel and suspend leaves are added under the same AND root, so every leaf must
			// hold.
			conditionLeafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("F");
			conditions.addChildLast(conditions.getRoot(), conditionLeafNode);
			conditionLeafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("F");
			conditions.addChildLast(conditions.getRoot(), conditionLeafNode);
			SysParameterHome parameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			Object traceDays;
			try {
				traceDays = new Integer(
						(new PatternedCodeTable(parameterHome.getValue("TODO_TRACE_DAYS")))
								.get(new String[] { "TPN" }, null));
			} catch (Exception ex) {
				traceDays = Integer.valueOf(3);
			}

			SysInformationHome sysInfoHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date currDate = sysInfoHome.now();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currDate);
			// Field 5 is Calendar.DATE, so this subtracts whole days from the server time. With 3
			// trace days, only documents dated after the moment exactly three days ago are
			// counted.
			calendar.add(5, -((Integer) traceDays).intValue());
			Date since = calendar.getTime();
			conditionLeafNode = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
			conditionLeafNode.setDate(since);
			conditions.addChildLast(conditions.getRoot(), conditionLeafNode);
			HashMap params = new HashMap();
			params.put("filter", conditions);
			// The tree goes to ProvideHelper under the "filter" key with no field map, so the leaf
			// names must be plain TPN column names.
			ProvideHelper.composeSql(namedStatement, "SELECT COUNT(*) AS CNT FROM TPN",
					"UNIT_ID = :UNIT_ID", "", "", "", params, null);
			namedStatement.setBigDecimal("UNIT_ID", unitID);
			ResultSet resultSet = namedStatement.executeQuery();
			// An empty result counts as zero.
			if (resultSet.next()) {
				todoCount.value = resultSet.getInt("CNT");
			} else {
				todoCount.value = 0;
			}

			namedStatement.close();
			// The same tree that produced the count is marshalled into filter, so the count and
			// any later listing share one condition.
			filter.value = new String(conditions.marshal());
			return true;
		} catch (Exception e) {
			// Every failure returns false without setting error and without marking the
			// transaction for rollback, since this method only reads.
			return false;
		}
	}
}
