/*
 * Serves one kind of document: a header row in UTN with detail lines in UTN_UID, keyed by the pair
 * unit id and UTN_NUM. Reads join the header to unit and personnel tables and the detail to
 * product tables. add and modify write client deltas through ResolveHelper. The other operations
 * move the note through the PROGRESS values PG, CN, CK and EX with guarded UPDATE statements that
 * also require SUSPENDED and CANCELLED to be F. Every call uses TxUnit's connection and the
 * session context, which supplies OWNER_ID, USER_ID and OWNER_CODE; a failing write fills error
 * and marks the transaction for rollback.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.UIDRetailPricingNoteHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every operation takes or returns a key as an Object array of {unit id as BigDecimal, UTN_NUM as
 * String}, and a record-set pair where index 0 is the header and index 1 is the detail. Write
 * operations return false rather than throwing, after putting the message in error. The one
 * exception is get, which throws RemoteException.
 */
public class UIDRetailPricingNoteWaiter implements UIDRetailPricingNoteHome {
	
	/**
	 * Loaded once, from the bundle named after this package plus ".Res". In the code shown it is
	 * read only in execute, for the message about an effective date still in the future.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle(UIDRetailPricingNoteWaiter.class.getPackage().getName() + ".Res");
	
	// ========== headerSql ==========
	
	private static final String headerSql = 
			  "SELECT A.UNIT_ID, A.UTN_NUM, A.DOC_DATE, A.TP_TYPE, A.PRC_RSN, A.EFF_DATE, A.EXPD_DATE, "
			+ "B.UNIT_CODE, B.UNIT_NAME, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, "
			+ "A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
			+ "A.EXTR_ID, A.EXEC_TIME, C.PRSNL_NUM AS EXTR_NUM, D.FULL_NAME AS EXTR_NAME, "
			+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
			+ "FROM (((((((UTN A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL_OWNER C ON (A.EXTR_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL D ON (A.EXTR_ID = D.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON "
			+ "(A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL F ON "
			+ "(A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID "
			+ "AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) ";
	
	// ========== detailSql ==========
	
	private static final String detailSql = 
			  "SELECT A.UNIT_ID, A.UTN_NUM, A.PROD_ID, B.PROD_CODE, A.PROD_UID, C.PROD_CLS_ID, "
			+ "C.PROD_CLS_CODE, C.PROD_NAME, B.EDITION, B.COLOR_ID, B.SPEC_ID, C.QTY_DIGIT, "
			+ "C.LST_PRICE, A.LINE_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.SPEC_OFR, "
			+ "A.REMARKS FROM ((UTN_UID A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

	/**
	 * Gives callers the column layout of both record sets without loading any data. If output is
	 * empty, a new pair of TransientRecordSets is created. An existing array may hold null in
	 * either slot, and that slot is then skipped.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			if (output.value == null) {
				output.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet(),
				};
			} 
			RecordSet header = ((RecordSet[]) output.value)[0];
			RecordSet detail = ((RecordSet[]) output.value)[1];
			// A single statement is reused for both queries. Each prepare replaces the previous
			// SQL, so the header result is loaded before the detail query is prepared.
			NamedStatement st = new NamedStatement(TxUnit.getConnection()); 
			if (header != null) {
				// "WHERE 1 = 2" matches no row, so the result carries only the columns of
				// headerSql. The same is done for detailSql below.
				st.prepare(
					headerSql +
					" WHERE 1 = 2"
				);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), header);
			}
			if (detail != null) {
				st.prepare(
					detailSql +
					" WHERE 1 = 2"
				);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), detail);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Loads one note by key. Passing output as null turns the call into an existence check: only
	 * the header query runs, and only its first row is probed. The status operations below call
	 * this through WaiterFactory to return the refreshed note after their update.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String UTN_NUM = (String) ((Object[]) key)[1];
			if (null != output && output.value == null) {
				output.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet(),
				};
			}
			// When output is null, both record sets stay null. The detail query is then skipped,
			// and the header result set is closed by hand further down.
			RecordSet header = null != output ? ((RecordSet[]) output.value)[0] : null;
			RecordSet detail = null != output ? ((RecordSet[]) output.value)[1] : null;
			boolean res = false;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
				headerSql +
				" WHERE A.UNIT_ID = :UNIT_ID AND A.UTN_NUM = :UTN_NUM"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			ResultSet reset = st.executeQuery();
			if (header != null) {
				RecordSetHelper.loadFromResultSet(reset, header);
				// The result is true only if the header row exists. A note whose header is missing
				// reports false even if detail rows were loaded.
				res = header.recordCount() > 0;
			} else {
				res = reset.next();
				reset.close();
			}
			if (detail != null) {
				// The detail SQL is first passed through DocProductClassSQLExtender, using the
				// formula stored for "UTN" and the alias list "C;B". The key condition is appended
				// to the extended text, so the extender's output must still accept a trailing
				// WHERE.
				st.prepare(
					DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("UTN"), detailSql, "C;B") +
					" WHERE A.UNIT_ID = :UNIT_ID AND A.UTN_NUM = :UTN_NUM"
				);
				st.setBigDecimal("UNIT_ID", UNIT_ID);
				st.setString("UTN_NUM", UTN_NUM);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), detail);
			}
			if (!res) {
				// Here error is written without a null check. A caller that can get a missing note
				// must always pass a holder.
				error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("UTN"), UTN_NUM);
			}
			return res;
		} catch (Exception e) {
			// Unlike the other operations, failures are rethrown as RemoteException. Callers such
			// as confirm catch it in their own handler, which then marks the rollback.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists headers for the session's own unit, limited by the caller's filter. The feature switch
	 * and the view permission must both pass first. output.value must already be a RecordSet; no
	 * new one is created here.
	 */
	@Override
	public boolean list(Object filter, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			AttributeJudger.checkEnabled("PRICING.UID-RETAIL");
			// Translates the field names a client may filter on into the aliased columns of
			// headerSql. A field left out of this map lacks a translation here, so a new header
			// column also needs an entry.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UNIT_ID", "A.UNIT_ID");
			map.put("UNIT_CODE", "B.UNIT_CODE");
			map.put("UNIT_NAME", "B.UNIT_NAME");
			map.put("UTN_NUM", "A.UTN_NUM");
			map.put("DOC_DATE", "A.DOC_DATE");
			map.put("TP_TYPE", "A.TP_TYPE");
			map.put("PRC_RSN", "A.PRC_RSN");
			map.put("EFF_DATE", "A.EFF_DATE");
			map.put("EXPD_DATE", "A.EXPD_DATE");
			map.put("OPR_ID", "A.OPR_ID");
			map.put("OPR_NUM", "E.PRSNL_NUM");
			map.put("OPR_NAME", "F.FULL_NAME");
			map.put("OP_TIME", "A.OP_TIME");
			map.put("CHKR_ID", "A.CHKR_ID");
			map.put("CHKR_NUM", "G.PRSNL_NUM");
			map.put("CHKR_NAME", "H.FULL_NAME");
			map.put("CHK_TIME", "A.CHK_TIME");
			map.put("EXTR_ID", "A.EXTR_ID");
			map.put("EXTR_NUM", "C.PRSNL_NUM");
			map.put("EXTR_NAME", "D.FULL_NAME");
			map.put("EXEC_TIME", "A.EXEC_TIME");
			map.put("EFFECTIVE", "A.EFFECTIVE");
			map.put("PROGRESS", "A.PROGRESS");
			map.put("SUSPENDED", "A.SUSPENDED");
			map.put("CANCELLED", "A.CANCELLED");
			map.put("REMARKS", "A.REMARKS");
			RecordSet rs = (RecordSet) output.value;
			
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// The fixed part of the filter always restricts rows to the session's OWNER_ID. This
			// value is bound only after composeSql has prepared the statement.
			StringBuffer filterStr = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			BigDecimal OWNER_ID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The permission check comes first. Its getStartingDate then gives an optional lower
			// bound on DOC_DATE for this user. A failure in either check is rethrown with the
			// message the check wrote into error.
			if (userPa.validate(null, "UID_RETAIL_PRICING_NOTE_VIEW", Global.UNKNOWN_ID, error)) {
				VariantHolder STRTDATE = new VariantHolder();
				if (userPa.getStartingDate(null, STRTDATE, error)) {
					if (STRTDATE.value != null) {
						if (filterStr.length() > 0) filterStr.append(" AND ");
						SimpleDateFormat instance = new SimpleDateFormat("yyyyMMdd");
						// The date is formatted as yyyyMMdd and passed to the $STRTODATE$ macro
						// inside the SQL text. Because the value is produced by SimpleDateFormat,
						// only digits reach the SQL.
						filterStr.append("(A.DOC_DATE >= $STRTODATE$('" + instance.format((Date) STRTDATE.value) + "'))");
					}
				} else {
					throw new Exception(error.value);
				}
			} else {
				throw new Exception(error.value);
			}
			// composeSql prepares st from headerSql, the fixed filter and the caller's filter,
			// translated through map. A.UTN_NUM is also passed in. :UNIT_ID is set afterwards,
			// because preparing replaces earlier bindings.
			ProvideHelper.composeSql(st, headerSql, filterStr.toString(), "", "", "A.UTN_NUM", filter, map);
			st.setBigDecimal("UNIT_ID", OWNER_ID);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Inserts a new note. The header delta must hold exactly one record in state 1; the detail
	 * delta may be empty. The key always takes the session's OWNER_ID as its unit, whatever unit
	 * oldKey holds.
	 */
	@Override
	public boolean add(Object oldKey, Object delta,
			VariantHolder<Object> newKey, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			DeltaRecordSet h = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet d = ((DeltaRecordSet[]) delta)[1];
			// 1.basic check
			if (!(h.recordCount() == 1 && h.getState(0) == 1)) {
				throw new IllegalArgumentException();
			}
			BigDecimal OWNER_ID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_ADD", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.key and defaults
			String UTN_NUM;
			// A new number is drawn from the reference-number sequence "UTN_NUM" for this owner
			// only when the caller supplies no number. Otherwise the caller's number is kept as
			// is, and a duplicate is left for the insert to reject.
			if (oldKey == null || ((Object[]) oldKey)[1] == null) {
				SysRefNumberHome refNumber = WaiterFactory.getWaiter(SysRefNumberHome.class);
				UTN_NUM = (String) refNumber.fetch("UTN_NUM", OWNER_ID, 1);
			} else {
				UTN_NUM = (String) ((Object[]) oldKey)[1];
			}
			newKey.value = new Object[] {
					OWNER_ID,
					UTN_NUM,
			};
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			// DOC_DATE and EFF_DATE keep a client value and default to the server time only when
			// empty. OP_TIME, OPR_ID and the four status flags are always overwritten, so a client
			// cannot create a note that has already advanced.
			if (h.getNewRecord(0).getField("DOC_DATE").isNull()) {
				h.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			if (h.getNewRecord(0).getField("EFF_DATE").isNull()) {
				h.getNewRecord(0).getField("EFF_DATE").setDate(now);
			}
			h.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			h.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			// A new note starts effective F, progress PG, not suspended and not cancelled. This
			// matches the state that modify, remove and confirm require.
			h.getNewRecord(0).getField("EFFECTIVE").setString("F");
			h.getNewRecord(0).getField("PROGRESS").setString("PG");
			h.getNewRecord(0).getField("SUSPENDED").setString("F");
			h.getNewRecord(0).getField("CANCELLED").setString("F");
			// 3.save
			ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			resolve.table = "UTN";
			resolve.option = 1;
			// The same key map and option are kept for the detail save below. Header and detail
			// are therefore written with the same UNIT_ID and UTN_NUM.
			HashMap map = new HashMap<String, BigDecimal>();
			map.put("UNIT_ID", OWNER_ID);
			map.put("UTN_NUM", UTN_NUM);
			resolve.foreignKeyValues = map;
			// These columns are written only by check and execute, so they are left out of the
			// insert.
			resolve.omitFields = new String[] {
					"CHKR_ID",
					"CHK_TIME",
					"EXTR_ID",
					"EXEC_TIME",
			};
			resolve.save(h);
			if (d.recordCount() > 0) {
				resolve.table = "UTN_UID";
				resolve.save(d);
			}
			// 4.output
			DeltaRecordSet[] deltas = new DeltaRecordSet[] { 
					new DeltaRecordSet(),
					new DeltaRecordSet(),
			};
			// The saved deltas are copied into fresh DeltaRecordSets and returned, so the caller
			// receives the records as they were written, including the defaults set above.
			RecordSetHelper.saveToDeltaRecordSet(h, deltas[0]);
			RecordSetHelper.saveToDeltaRecordSet(d, deltas[1]);
			output.value = deltas;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// Rolling back covers everything done so far in the transaction. For example, a header
			// saved just before a failing detail save is not kept.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates a note that is still in PG and neither suspended nor cancelled. The header delta
	 * must hold exactly one record in state 2. It may also rename the key, and the new key is what
	 * the remaining steps use.
	 */
	@Override
	public boolean modify(Object oldKey, Object delta,
			VariantHolder<Object> newKey, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			DeltaRecordSet h = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet d = ((DeltaRecordSet[]) delta)[1];
			// 1.basic check
			if (!(h.recordCount() == 1 && h.getState(0) == 2)) {
				throw new IllegalArgumentException();
			}
			// 2.update key
			ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			// If no new key is given, the old key is kept. Otherwise changeKey runs only if the
			// unit or the number differs, and it carries the UTN_UID children along. childTables
			// is cleared again so the later saves do not inherit it.
			if (newKey.value == null) {
				newKey.value = oldKey;
			} else {
				BigDecimal NEW_UNIT_ID;
				String NEW_UTN_NUM;
				NEW_UNIT_ID = (BigDecimal) ((Object[]) newKey.value)[0];
				NEW_UTN_NUM = (String) ((Object[]) newKey.value)[1];
				BigDecimal OLD_UNIT_ID;
				String OLD_UTN_NUM;
				OLD_UNIT_ID = (BigDecimal) ((Object[]) oldKey)[0];
				OLD_UTN_NUM = (String) ((Object[]) oldKey)[1];
				if (OLD_UNIT_ID.compareTo(NEW_UNIT_ID) != 0 || !OLD_UTN_NUM.equals(NEW_UTN_NUM)) {
					resolve.table = "UTN";
					resolve.childTables = new String[] {
						"UTN_UID",
					};
					resolve.changeKey(oldKey, newKey.value);
					resolve.childTables = null;
				}
			}
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) newKey.value)[0];
			UTN_NUM = (String) ((Object[]) newKey.value)[1];
			// The unit check uses the key after any rename. This means a note can never be moved
			// into a unit other than the session's own.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID)) {
				throw new IllegalArgumentException();
			}
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_MODIFY", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 3.lock row and check state
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// The no-op update locks the header row and confirms its state in one step. Exactly
			// one row must match: a note that has moved past PG, or is suspended, cancelled or
			// missing, is refused.
			st.prepare(
				"UPDATE UTN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROGRESS", "PG");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			if (st.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			// 4.process
			if (h.getNewRecord(0).getField("EFF_DATE").isNull()) {
				h.getNewRecord(0).getField("EFF_DATE").setDate(now);
			}
			// Every modification stamps the current user and time as operator. EFF_DATE is filled
			// only if the client cleared it.
			h.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			h.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// 5.save
			resolve.table = "UTN";
			resolve.option = 1;
			HashMap map = new HashMap<String, BigDecimal>();
			map.put("UNIT_ID", UNIT_ID);
			map.put("UTN_NUM", UTN_NUM);
			resolve.foreignKeyValues = map;
			// The status columns and the checker fields are omitted, so a modify can never change
			// the progress or flags. Those change only through the dedicated operations.
			resolve.omitFields = new String[] {
					"CHKR_ID",
					"CHK_TIME",
					"EFFECTIVE",
					"PROGRESS",
					"SUSPENDED",
					"CANCELLED",
			};
			resolve.save(h);
			if (d.recordCount() > 0) {
				resolve.table = "UTN_UID";
				resolve.save(d);
			}
			// 6.output
			DeltaRecordSet[] deltas = new DeltaRecordSet[] { 
					new DeltaRecordSet(),
					new DeltaRecordSet(),
			};
			RecordSetHelper.saveToDeltaRecordSet(h, deltas[0]);
			RecordSetHelper.saveToDeltaRecordSet(d, deltas[1]);
			output.value = deltas;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a note of the session's own unit while it is in PG or CN, not suspended and not
	 * cancelled. The guard update runs before the delete, so a note in any other state is refused
	 * before anything is removed.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID)) {
				throw new IllegalArgumentException();
			}
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_DELETE", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.delete
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
				"UPDATE UTN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROG_1", "PG");
			st.setString("PROG_2", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			if (st.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			resolve.table = "UTN";
			resolve.childTables = new String[] {
				"UTN_UID",
			};
			// removeByKey deletes the header and the UTN_UID children listed above. The audit
			// entry is recorded only after the delete has succeeded.
			resolve.removeByKey(key);
			// 3.audit
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "UID_RETAIL_PRICING_NOTE_DELETE", new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					UTN_NUM,
			});
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a note from PG to CN. When output is given, the refreshed note is returned. Unlike
	 * modify and remove, this does not compare the key's unit with the session owner.
	 */
	@Override
	public boolean confirm(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_CONFIRM", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.confirm
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			// The system parameter holds a pattern table that is looked up under "UTN". When the
			// entry reads as true, a note without detail lines cannot be confirmed. A count of 0,
			// or no result row, sets error and aborts before the status changes.
			if (BoolStr.getBoolean(
					new PatternedCodeTable(sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
						.get(new String[] {"UTN",}, null))) {
				st.prepare(
					"SELECT COUNT(*) AS CNT FROM UTN_UID WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM"
				);
				st.setBigDecimal("UNIT_ID", UNIT_ID);
				st.setString("UTN_NUM", UTN_NUM);
				ResultSet reset = st.executeQuery();
				boolean cnt_res = true;
				if (!reset.next() || reset.getInt("CNT") == 0) {
					cnt_res = false;
					error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM);
				}
				reset.close();
				if (!cnt_res) {
					throw new Exception(error.value);
				}
			}
			// The guard is in the WHERE clause: zero updated rows means the note was not in PG,
			// was suspended or cancelled, or does not exist. All of these produce the same
			// message.
			st.prepare(
				"UPDATE UTN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROGRESS", "PG");
			st.setString("NEW_PROGRESS", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			// 3.broadcast message
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast("UID_RETAIL_PRICING_NOTE_CONFIRMED", UNIT_ID, Global.UNKNOWN_ID, new Object[] {
					UTN_NUM,
			}, "UNIT_ID=" + UNIT_ID + ";" + "UTN_NUM=" + UTN_NUM);
			if (null != output) {
				// The reload goes through WaiterFactory rather than this instance, and its boolean
				// becomes the result. If get fails by throwing, the catch below rolls back the
				// confirmation.
				UIDRetailPricingNoteHome waiter = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
				return waiter.get(key, output, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses confirm: a note in CN goes back to PG. Nothing is broadcast or audited.
	 */
	@Override
	public boolean redo(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_REDO", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.redo
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
				"UPDATE UTN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROGRESS", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_PROGRESS", "PG");
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			if (null != output) {
				UIDRetailPricingNoteHome waiter = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
				return waiter.get(key, output, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a note from CN to CK. It records the session user as checker and the server time as
	 * check time. The change is broadcast to the unit and audited with OWNER_CODE.
	 */
	@Override
	public boolean check(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_CHECK", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.check
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
				"UPDATE UTN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROGRESS", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_PROGRESS", "CK");
			st.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			// SysInformationHome.now() returns a java.util.Date, so it is wrapped as a
			// java.sql.Timestamp to keep the time of day.
			st.setTimestamp("CHK_TIME", new java.sql.Timestamp(now.getTime()));
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			// 3.broadcast message
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast("UID_RETAIL_PRICING_NOTE_CHECK", UNIT_ID, Global.UNKNOWN_ID, new Object[] {
					UTN_NUM,
			}, "UNIT_ID=" + UNIT_ID + ";" + "UTN_NUM=" + UTN_NUM);
			// 4.audit
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "UID_RETAIL_PRICING_NOTE_CHECK", new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					UTN_NUM,
			});
			if (null != output) {
				UIDRetailPricingNoteHome waiter = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
				return waiter.get(key, output, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check: a note in CK goes back to CN, and the checker and check time are cleared so
	 * that a later check records them again.
	 */
	@Override
	public boolean uncheck(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_UNCHECK", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.uncheck
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
				"UPDATE UTN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROGRESS", "CK");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_PROGRESS", "CN");
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			// 3.audit
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "UID_RETAIL_PRICING_NOTE_UNCHECK", new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					UTN_NUM,
			});
			if (null != output) {
				UIDRetailPricingNoteHome waiter = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
				return waiter.get(key, output, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T on a note in any progress except EX that is not already suspended or
	 * cancelled. While SUSPENDED is T, every guarded transition except resume matches no row.
	 */
	@Override
	public boolean suspend(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_SUSPEND", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.suspend
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
				"UPDATE UTN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROGRESS", "EX");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_SUSPENDED", "T");
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			// 3.audit
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "UID_RETAIL_PRICING_NOTE_SUSPEND", new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					UTN_NUM,
			});
			if (null != output) {
				UIDRetailPricingNoteHome waiter = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
				return waiter.get(key, output, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED back to F. Progress is not tested, so a suspended note in any progress can be
	 * resumed, but a cancelled one cannot.
	 */
	@Override
	public boolean resume(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_RESUME", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.resume
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
				"UPDATE UTN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("SUSPENDED", "T");
			st.setString("CANCELLED", "F");
			st.setString("NEW_SUSPENDED", "F");
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			// 3.audit
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "UID_RETAIL_PRICING_NOTE_RESUME", new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					UTN_NUM,
			});
			if (null != output) {
				UIDRetailPricingNoteHome waiter = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
				return waiter.get(key, output, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets CANCELLED to T for a note in PG, CN or CK that is not suspended. A suspended note must
	 * be resumed first, and an executed note can never be abolished.
	 */
	@Override
	public boolean abolish(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_ABOLISH", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.abolish
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
				"UPDATE UTN SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROG_1", "PG");
			st.setString("PROG_2", "CN");
			st.setString("PROG_3", "CK");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_CANCELLED", "T");
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			// 3.audit
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "UID_RETAIL_PRICING_NOTE_ABOLISH", new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					UTN_NUM,
			});
			if (null != output) {
				UIDRetailPricingNoteHome waiter = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
				return waiter.get(key, output, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Applies a checked note. The header moves from CK to EX and becomes effective. Then every
	 * detail line replaces the matching UTP row for the same retailer, TP_TYPE and PROD_UID, and a
	 * history row is added to UTP_H. All steps share one transaction, so any failure after the
	 * status update undoes it.
	 */
	@Override
	public boolean execute(Object key, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID;
			String UTN_NUM;
			UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			UTN_NUM = (String) ((Object[]) key)[1];
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPa.validate(null, "UID_RETAIL_PRICING_NOTE_EXECUTE", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			// 2.execute
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			SysRefNumberHome sysRefNumber = WaiterFactory.getWaiter(SysRefNumberHome.class);
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// The status update comes first. It both guards the state and fixes EXEC_TIME, and the
			// UTP_H insert later copies EXEC_TIME from this header row.
			st.prepare(
				"UPDATE UTN SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.setString("PROGRESS", "CK");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_PROGRESS", "EX");
			st.setString("NEW_EFFECTIVE", "T");
			st.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			st.setTimestamp("EXEC_TIME", new java.sql.Timestamp(now.getTime()));
			if (st.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel.getDefault().getCaption("UTN"), UTN_NUM));
			}
			st.prepare(
				"SELECT TP_TYPE, EFF_DATE FROM UTN WHERE UNIT_ID = :UNIT_ID AND UTN_NUM = :UTN_NUM"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			ResultSet rs = st.executeQuery();
			// The row was just updated through the same key, so one row is expected here.
			rs.next();
			String TP_TYPE = rs.getString("TP_TYPE");
			Date EFF_DATE = rs.getDate("EFF_DATE");
			rs.close();
			// The effective date is compared with sysInformation.date() rather than with the time
			// stamp used above. A future EFF_DATE aborts execution, and the rollback restores CK.
			// An empty EFF_DATE never blocks.
			Date server_now = sysInformation.date();
			if (EFF_DATE != null && (EFF_DATE.compareTo(server_now) > 0)) {
				throw new Exception(resources.getString("MSG_DOC_CAN_NOTE_BE_EXECUTED_BEFORE_EFF_DATE"));
			}
			// The old UTP rows for this retailer and TP_TYPE are deleted before inserting, so each
			// PROD_UID in the note ends with the row taken from this note. For example, a note
			// with UIDs X and Y, where UTP already holds X, deletes 1 row and then inserts 2.
			st.prepare(
				"DELETE FROM UTP WHERE TP_TYPE = :TP_TYPE AND EXISTS (SELECT 1 FROM UTN_UID B WHERE B.UNIT_ID = :UNIT_ID AND B.UTN_NUM = :UTN_NUM AND UTP.RETAILER_ID = B.UNIT_ID AND UTP.PROD_UID = B.PROD_UID)"
			);
			st.setString("TP_TYPE", TP_TYPE);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.executeUpdate();
			// One number per execution is taken from the "UTP_SYN_SN" sequence of this unit. Every
			// UTP row inserted below gets that same SYN_SN.
			BigDecimal SYN_SN = (BigDecimal) sysRefNumber.fetch("UTP_SYN_SN", UNIT_ID, 1);
			st.prepare(
				  "INSERT INTO UTP (RETAILER_ID, TP_TYPE, PROD_UID, PROD_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE, SYN_SN) "
				+ "SELECT A.UNIT_ID, A.TP_TYPE, B.PROD_UID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.SPEC_OFR, A.EXPD_DATE, " + SYN_SN.intValue() + " AS SYN_SN "
				+ "FROM (UTN A INNER JOIN UTN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UTN_NUM = B.UTN_NUM)) "
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UTN_NUM = :UTN_NUM"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.executeUpdate();
			// History rows copy the same prices from UTN_UID, together with UTN_NUM, the literal
			// 'M' in PRC_OPR, and the header's EXEC_TIME and EXPD_DATE.
			st.prepare(
				  "INSERT INTO UTP_H (RETAILER_ID, TP_TYPE, PROD_UID, UTN_NUM, PRC_OPR, EXEC_TIME, PROD_ID, "
				+ "UNIT_PRICE, DISC_RATE, FNL_PRICE, SPEC_OFR, EXPD_DATE) "
				+ "SELECT A.UNIT_ID, A.TP_TYPE, B.PROD_UID, A.UTN_NUM, 'M' AS PRC_OPR, A.EXEC_TIME, B.PROD_ID, "
				+ "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.SPEC_OFR, A.EXPD_DATE "
				+ "FROM (UTN A INNER JOIN UTN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.UTN_NUM = B.UTN_NUM)) "
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.UTN_NUM = :UTN_NUM"
			);
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UTN_NUM", UTN_NUM);
			st.executeUpdate();
			// 3.broadcast message
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast("UID_RETAIL_PRICING_NOTE_EXECUTE", UNIT_ID, Global.UNKNOWN_ID, new Object[] {
					UTN_NUM,
			}, "UNIT_ID=" + UNIT_ID + ";" + "UTN_NUM=" + UTN_NUM);
			// 4.audit
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "UID_RETAIL_PRICING_NOTE_EXECUTE", new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					UTN_NUM,
			});
			if (null != output) {
				UIDRetailPricingNoteHome waiter = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
				return waiter.get(key, output, error);
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Counts the notes of one unit that wait for the step named by the suffix of type, and returns
	 * that count along with the marshalled condition tree. The owner id is taken from index 1 of
	 * key, unlike the other operations, which read a note key at index 0.
	 */
	@Override
	public boolean enquireTodo(Object key, String type,
			BigDecimal[] branchUnitIds, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> error) {
		try {
			BigDecimal OWNER_ID = (BigDecimal) ((Object[]) key)[1];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			ConditionTree ct = new ConditionTree();
			ct.setRoot(new ConditionJointNode("AND"));

			// progress filter
			if (type.endsWith("TO_CONFIRM")) {
				ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				progress.setString("PG");
				ct.addChildLast(ct.getRoot(), progress);
			} else if (type.endsWith("TO_CHECK")) {
				ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				progress.setString("CN");
				ct.addChildLast(ct.getRoot(), progress);
			} else if (type.endsWith("TO_EXECUTE")) {
				ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				progress.setString("CK");
				ct.addChildLast(ct.getRoot(), progress);
			} else {
				ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				ct.addChildLast(ct.getRoot(), progress);
			}

			// cancelled filter
			ConditionLeafNode cancelled = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			cancelled.setString("F");
			ct.addChildLast(ct.getRoot(), cancelled);

			// suspended filter
			ConditionLeafNode suspended = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			suspended.setString("F");
			ct.addChildLast(ct.getRoot(), suspended);

			// backward-days filter
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			Integer backwardDays = 3;
			try {
				backwardDays = new Integer(new PatternedCodeTable(sysParameter.getValue("TODO_TRACE_DAYS"))
						.get(new String[] { "UTN", }, null));
			} catch (Exception e) {
			}
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			// The cutoff is the current server time minus backwardDays, and the test is strictly
			// greater. For example, with 3 days at noon on day 10, a note dated noon on day 7 or
			// earlier is not counted.
			cal.add(Calendar.DATE, -backwardDays);
			now = cal.getTime();
			ConditionLeafNode startDate = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
			startDate.setDate(now);
			ct.addChildLast(ct.getRoot(), startDate);

			// unit_id filter
			HashMap<String, Object> filterMap = new HashMap<String, Object>();
			filterMap.put("filter", ct);
			
			ProvideHelper.composeSql(st, "SELECT COUNT(*) AS CNT FROM UTN", "UNIT_ID = :UNIT_ID", "", "", "", filterMap, null);
			st.setBigDecimal("UNIT_ID", OWNER_ID);
			ResultSet reset = st.executeQuery();
			if (reset.next()) {
				count.value = reset.getInt("CNT");
			} else {
				count.value = 0;
			}
			st.close();

			// The marshalled tree is the same condition used for the count. A caller can therefore
			// list exactly the notes that were counted.
			filter.value = new String(ct.marshal());

			return true;
		} catch (Exception e) {
			// No message is written to error here, so a failure shows only as false, with count
			// and filter left unset.
			return false;
		}
	}

}
