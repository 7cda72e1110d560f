/*
 * Serves article return notes: a header row in ARN, product lines in ARN_DTL and box lines in
 * ARN_BXI, all keyed by UNIT_ID and ARN_NUM. Reads, paged lists and edits go through ResolveHelper
 * and the three SELECT constants at the end. Each status change is one conditional UPDATE on
 * PROGRESS, SUSPENDED, CANCELLED and EFFECTIVE, followed by a privilege check chosen by the
 * GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD parameter. Check, receive and their reverses keep pending
 * stock, supply and a goods receiving task in step with PROGRESS. Every writing method uses
 * TxUnit's connection; on any exception it marks the transaction for rollback and returns false.
 */
package com.jalratro.crosslink.generalaffairs.article.waiter;

import com.jalratro.crosslink.generalaffairs.article.homeintf.ArticleReturnNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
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
 * Waiter implementation class for ARN
 */
public class ArticleReturnNoteWaiter implements ArticleReturnNoteHome {
	/**
	 * Registers or refreshes the goods receiving task for one note. The key is an Object[] of
	 * {UNIT_ID, ARN_NUM}. It reads the header with its warehouse's owner and hands
	 * GoodsReceivingTaskHome an attribute map. If no ARN row matches, nothing is registered and no
	 * error is raised. check, stopReceive, the SDMR path of receive and restartReceive call it, so
	 * the task exists exactly while the note sits in PROGRESS "CK". Any refusal by the agent is
	 * thrown, which makes the caller roll back.
	 */
	private void registerReceivingTask(Object key, Boolean autoExec)
			throws Exception {
		BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
		String ARN_NUM = (String) ((Object[]) key)[1];

		// The LEFT OUTER JOIN keeps the note even when RCV_WAREH_ID is null or has no WAREH row;
		// RCV_UNIT_ID is then null and the fallback below applies.
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		stmt
				.prepare("SELECT A.DOC_DATE, A.RCV_WAREH_ID, B.OWNER_ID AS RCV_UNIT_ID, "
						+ "A.TTL_QTY, A.TTL_VAL, A.REMARKS FROM ARN A LEFT OUTER JOIN WAREH B ON "
						+ "(A.RCV_WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = "
						+ ":UNIT_ID AND A.ARN_NUM = :ARN_NUM ");
		stmt.setBigDecimal("UNIT_ID", UNIT_ID);
		stmt.setString("ARN_NUM", ARN_NUM);

		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
			// The map carries the task attributes. RCV_MODE "ATRT" and MULTI_IMPL "F" are fixed
			// for this document type. DELIV_UNIT_ID is the issuing unit, and DELIV_WAREH_ID is put
			// explicitly as null.
			HashMap map = new HashMap();
			map.put("WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
			map.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
			map.put("RCV_MODE", "ATRT");
			map.put("DELIV_UNIT_ID", UNIT_ID);
			map.put("DELIV_WAREH_ID", null);
			map.put("MULTI_IMPL", "F");
			map.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
			map.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
			// A null autoExec leaves AUTO_EXEC out of the map entirely; check passes null, while
			// stopReceive, receive and restartReceive pass false, which is stored through BoolStr.
			if (autoExec != null) {
				map.put("AUTO_EXEC", BoolStr.getString(autoExec));
			}
			map.put("REMARKS", rs.getString("REMARKS"));

			// When the receiving warehouse has no owner, the task is filed under the note's own
			// unit. deregisterReceivingTask and suspend/resume apply the same rule, so register
			// and deregister address the same task.
			BigDecimal RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
			if (RCV_UNIT_ID == null) {
				RCV_UNIT_ID = UNIT_ID;
			}
			// The result set is closed before the agent call; the statement stays open until the
			// end and is closed even when no row was found.
			rs.close();

			GoodsReceivingTaskHome agent = WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);

			VariantHolder warning = new VariantHolder();
			// The task is identified by receiving unit, document type "ARN", issuing unit and note
			// number. A false return carries its reason in warning, which becomes the exception
			// text.
			if (!agent.register(RCV_UNIT_ID, "ARN", UNIT_ID, ARN_NUM, map,
					warning)) {
				throw new Exception((String) warning.value);
			}
		}

		stmt.close();
	}

	/**
	 * Removes the goods receiving task that registerReceivingTask created. It finds the receiving
	 * unit with the same join and the same fallback to UNIT_ID, so both sides agree on the owner.
	 * It is used by uncheck, by abolish of a "CK" note, by startReceive, by completeReceive and by
	 * reverseReceive when leaving "CK". If the header row does not exist, it does nothing.
	 */
	private void deregisterReceivingTask(Object key) throws Exception {
		BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
		String ARN_NUM = (String) ((Object[]) key)[1];

		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		stmt.prepare("SELECT B.OWNER_ID AS RCV_UNIT_ID FROM ARN "
				+ "A LEFT OUTER JOIN WAREH B ON "
				+ "(A.RCV_WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = "
				+ ":UNIT_ID AND A.ARN_NUM = :ARN_NUM ");
		stmt.setBigDecimal("UNIT_ID", UNIT_ID);
		stmt.setString("ARN_NUM", ARN_NUM);

		ResultSet rs = stmt.executeQuery();
		// Only the owner column is needed here, because deregistering takes the key and the
		// receiving unit but no attributes.
		if (rs.next()) {
			BigDecimal RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
			if (RCV_UNIT_ID == null) {
				RCV_UNIT_ID = UNIT_ID;
			}
			rs.close();

			GoodsReceivingTaskHome agent = WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);

			VariantHolder warning = new VariantHolder();
			if (!agent.deregister(RCV_UNIT_ID, "ARN", UNIT_ID, ARN_NUM, warning)) {
				throw new Exception((String) warning.value);
			}
		}

		stmt.close();
	}

	// Retrieve structure of ARN
	public boolean getStructure(VariantHolder<Object> resultHolder,
			VariantHolder<String> warningHolder) throws RemoteException {
		// Returns empty record sets that carry only the column layout of the header, detail and
		// box queries. Index 0 is ARN, 1 is ARN_DTL and 2 is ARN_BXI, the same order that get, add
		// and modify use. A caller may pass its own array and leave a slot null to skip that set.
		try {
			if (resultHolder.value == null) {
				resultHolder.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			RecordSet RCDS_ARN = ((RecordSet[]) resultHolder.value)[0];
			RecordSet RCDS_ARN_DTL = ((RecordSet[]) resultHolder.value)[1];
			RecordSet RCDS_ARN_BXI = ((RecordSet[]) resultHolder.value)[2];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (RCDS_ARN != null) {
				// WHERE 1 = 2 matches no row, so loadFromResultSet receives the result metadata
				// and no data.
				stmt.prepare(ARN_SELECT + " WHERE " + "1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_ARN);
			}

			if (RCDS_ARN_DTL != null) {
				stmt.prepare(ARN_DTL_SELECT + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_ARN_DTL);
			}

			if (RCDS_ARN_BXI != null) {
				stmt.prepare(ARN_BXI_SELECT + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_ARN_BXI);
			}

			return true;
		} catch (Exception e) {
			// Errors come back as a warning with false. get, by contrast, throws RemoteException.
			ExceptionFormat.format(e, warningHolder);
			return false;
		}
	}

	// Read ARN
	public boolean get(Object key, VariantHolder<Object> resultHolder,
			VariantHolder<String> warningHolder) throws RemoteException {
		// Reads one note by its {UNIT_ID, ARN_NUM} key. With a null resultHolder it only tests
		// whether the header exists. Otherwise it fills whichever of the three record sets are
		// non-null.
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String ARN_NUM = (String) ((Object[]) key)[1];

			// A holder with no value gets three fresh sets, so a caller can ask for a full read
			// without building the array.
			if (resultHolder != null && resultHolder.value == null) {
				resultHolder.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			// Each slot may be null in a caller-supplied array, and then the matching query below
			// is skipped.
			RecordSet RCDS_ARN = resultHolder != null ? ((RecordSet[]) resultHolder.value)[0]
					: null;
			RecordSet RCDS_ARN_DTL = resultHolder != null ? ((RecordSet[]) resultHolder.value)[1]
					: null;
			RecordSet RCDS_ARN_BXI = resultHolder != null ? ((RecordSet[]) resultHolder.value)[2]
					: null;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(ARN_SELECT + " WHERE " + "A.UNIT_ID = :UNIT_ID AND "
					+ "A.ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			boolean result;
			// Existence is decided by the header alone. With a header set, it is a loaded record
			// count above zero; without one, it is whether the cursor has a first row.
			if (RCDS_ARN != null) {
				RecordSetHelper.loadFromResultSet(rs, RCDS_ARN);
				result = RCDS_ARN.recordCount() > 0;
			} else {
				result = rs.next();
				rs.close();
			}

			if (RCDS_ARN_DTL != null) {
				// The detail query is widened by the "ARN" product-class formula. "C" is passed
				// because PROD_CLS carries alias C in ARN_DTL_SELECT.
				stmt.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("ARN"),
						ARN_DTL_SELECT, "C")
						+ " WHERE " + "A.UNIT_ID = :UNIT_ID AND "
						+ "A.ARN_NUM = :ARN_NUM");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_ARN_DTL);
			}

			if (RCDS_ARN_BXI != null) {
				// The box query uses alias "B" for the same reason: PROD_CLS is joined as B in
				// ARN_BXI_SELECT.
				stmt.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("ARN"),
						ARN_BXI_SELECT, "B")
						+ " WHERE " + "A.UNIT_ID = :UNIT_ID AND "
						+ "A.ARN_NUM = :ARN_NUM");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_ARN_BXI);
			}

			// A missing note is not an exception. The detail sets are still queried and come back
			// empty, the warning names the caption and number, and the method returns false.
			if (!result) {
				warningHolder.value = MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("ARN"), ARN_NUM);
			}

			return result;
		} catch (Exception e) {
			// Failures are rethrown as RemoteException instead of returning false. Callers such as
			// confirm catch this through their own Exception handler, so a failed re-read also
			// rolls back their update.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	// Page read ARN
	public boolean list(Object items, VariantHolder<Object> resultHolder,
			VariantHolder<String> warningHolder) throws RemoteException {
		// Loads a page of headers into the RecordSet the caller passes in resultHolder. The rows
		// are limited to the session's unit, to the user's privileged departments or warehouses,
		// and to the user's starting date. The checkEnabled call comes first, so a failed check
		// there stops the list before any query runs.
		try {
			AttributeJudger.checkEnabled("GENERAL-AFFAIRS");

			RecordSet RCDS_ARN = (RecordSet) resultHolder.value;

			// Generate field mapping
			HashMap map = new HashMap();
			// Each client field name maps to the qualified column or alias in ARN_SELECT.
			// composeSql can then turn filters and ordering found in items into SQL on the joined
			// query. Any field added to ARN_SELECT needs an entry here before it can be filtered.
			map.put("UNIT_ID", "A.UNIT_ID");
			map.put("UNIT_CODE", "B.UNIT_CODE");
			map.put("UNIT_NAME", "B.UNIT_NAME");
			map.put("ARN_NUM", "A.ARN_NUM");
			map.put("DOC_DATE", "A.DOC_DATE");
			map.put("ARN_TYPE", "A.ARN_TYPE");
			map.put("DEPT_ID", "A.DEPT_ID");
			map.put("DEPT_NUM", "C.UNIT_NUM");
			map.put("DEPT_NAME", "D.UNIT_NAME");
			map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			map.put("RCV_WAREH_NUM", "E.UNIT_NUM");
			map.put("RCV_WAREH_NAME", "F.UNIT_NAME");
			map.put("ARN_RSN", "A.ARN_RSN");
			map.put("BXI_ENABLED", "A.BXI_ENABLED");
			map.put("TTL_QTY", "A.TTL_QTY");
			map.put("TTL_BOX", "A.TTL_BOX");
			map.put("TTL_VAL", "A.TTL_VAL");
			map.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
			map.put("TTL_RCV_BOX", "A.TTL_RCV_BOX");
			map.put("TTL_RCV_VAL", "A.TTL_RCV_VAL");
			map.put("OPR_ID", "A.OPR_ID");
			map.put("OPR_NUM", "G.PRSNL_NUM");
			map.put("OPR_NAME", "H.FULL_NAME");
			map.put("OP_TIME", "A.OP_TIME");
			map.put("CHKR_ID", "A.CHKR_ID");
			map.put("CHKR_NUM", "I.PRSNL_NUM");
			map.put("CHKR_NAME", "J.FULL_NAME");
			map.put("CHK_TIME", "A.CHK_TIME");
			map.put("EFFECTIVE", "A.EFFECTIVE");
			map.put("PROGRESS", "A.PROGRESS");
			map.put("SUSPENDED", "A.SUSPENDED");
			map.put("CANCELLED", "A.CANCELLED");
			map.put("REMARKS", "A.REMARKS");

			// Generate condition
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD");

			// The base condition always binds :UNIT_ID, which is set from the session's OWNER_ID
			// after composition. cnd is therefore never empty, and the later " AND " joins always
			// fire.
			StringBuffer cnd = new StringBuffer("A.UNIT_ID = :UNIT_ID");

			VariantHolder autz = new VariantHolder();
			VariantHolder ownrLst = new VariantHolder();
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine reports in autz whether the user may view all notes. When it reports false,
			// ownrLst holds the unit ids the user may see, and the condition is narrowed to them.
			if (!paAgent.examine(null, "ARTICLE_RETURN_NOTE_VIEW", autz,
					ownrLst, warningHolder)) {
				throw new Exception(warningHolder.value);
			}
			if (!(Boolean) autz.value) {
				BigDecimal[] ownerList = (BigDecimal[]) ownrLst.value;
				// Generate limitation on privileged department and warehouse
				if (cnd.length() > 0) {
					cnd.append(" AND ");
				}

				// The ids are joined with commas, so an owner list of 101 and 205 gives "101,205".
				// That text is pasted into the IN lists that follow.
				StringBuffer ids = new StringBuffer();
				for (int i = 0; i < ownerList.length; i++) {
					if (i > 0) {
						ids.append(",");
					}
					ids.append(ownerList[i]);
				}
				cnd.append("(");
				// With ids "101,205", DEPARTMENT gives (A.DEPT_ID IN (101,205)), and DEPARTMENT
				// AND WAREHOUSE requires both columns to match. Any value not matched here,
				// including different letter case, falls to the last branch, which gives
				// (A.DEPT_ID IN (101,205) OR A.RCV_WAREH_ID IN (101,205)).
				if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
					cnd.append("A.DEPT_ID IN (");
					cnd.append(ids + ")");
				} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
						.equals("WAREHOUSE")) {
					cnd.append("A.RCV_WAREH_ID IN (");
					cnd.append(ids + ")");
				} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
						.equals("DEPARTMENT AND WAREHOUSE")) {
					cnd.append("A.DEPT_ID IN (");
					cnd.append(ids + ") ");
					cnd.append("AND A.RCV_WAREH_ID IN (");
					cnd.append(ids + ")");
				} else { // DEPARTMENT OR WAREHOUSE
					cnd.append("A.DEPT_ID IN (");
					cnd.append(ids + ") ");
					cnd.append("OR A.RCV_WAREH_ID IN (");
					cnd.append(ids + ")");
				}
				// End
				cnd.append(")");
			}

			// A non-null starting date adds A.DOC_DATE >= that day. The date is written as
			// yyyyMMdd text inside the $STRTODATE$ placeholder, so only the day counts and the
			// time of day is dropped.
			VariantHolder vSDAY = new VariantHolder();
			if (!paAgent.getStartingDate(null, vSDAY, warningHolder)) {
				throw new Exception(warningHolder.value);
			}

			if (vSDAY.value != null) {
				if (cnd.length() > 0) {
					cnd.append(" AND ");
				}
				cnd
						.append("(A.DOC_DATE >= $STRTODATE$('"
								+ new SimpleDateFormat("yyyyMMdd")
										.format((Date) vSDAY.value) + "'))");
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// composeSql joins ARN_SELECT, the built condition, the client's items and the field
			// map into stmt. The binding for :UNIT_ID follows because it can only be set once the
			// final SQL has been prepared.
			ProvideHelper.composeSql(stmt, ARN_SELECT, cnd.toString(), "", "",
					"ARN_NUM", items, map);
			stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), RCDS_ARN);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			return false;
		}
	}

	// Add ARN
	public boolean add(Object I_NU, Object T_NU, VariantHolder<Object> O_NU,
			VariantHolder<Object> O_T_NU, VariantHolder<String> warningHolder)
			throws RemoteException {
		// Inserts a new note. T_NU holds three DeltaRecordSets in getStructure order; I_NU may
		// carry a wanted number at index 1. The header set must hold exactly one record in state
		// 1, whereas modify demands state 2. O_NU returns the key used, and O_T_NU returns post
		// images of all three sets after the server has filled its fields.
		try {
			DeltaRecordSet RCDS_ARN = ((DeltaRecordSet[]) T_NU)[0];
			DeltaRecordSet RCDS_ARN_DTL = ((DeltaRecordSet[]) T_NU)[1];
			DeltaRecordSet RCDS_ARN_BXI = ((DeltaRecordSet[]) T_NU)[2];

			if (RCDS_ARN.recordCount() != 1) {
				throw new IllegalArgumentException();
			}

			if (RCDS_ARN.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			// The parameter is upper-cased before comparison, so its letter case in the
			// configuration does not matter here.
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();

			BigDecimal DEPT_ID = RCDS_ARN.getNewRecord(0).getField("DEPT_ID")
					.getNumber();
			BigDecimal RCV_WAREH_ID = RCDS_ARN.getNewRecord(0).getField(
					"RCV_WAREH_ID").getNumber();

			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Privilege is checked on the new header values. DEPARTMENT checks DEPT_ID and
			// WAREHOUSE checks RCV_WAREH_ID. DEPARTMENT AND WAREHOUSE needs both; it stops at the
			// first failure, whose message is thrown. Any other value needs either one, so it
			// throws only when both fail, with the second failure's message.
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_ADD",
						DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_ADD",
						RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_ADD",
						DEPT_ID, warningHolder)
						|| !paAgent.validate(null, "ARTICLE_RETURN_NOTE_ADD",
								RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_ADD",
						DEPT_ID, warningHolder)
						&& !paAgent.validate(null, "ARTICLE_RETURN_NOTE_ADD",
								RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// The unit comes from the session's OWNER_ID, not from I_NU, so a note is always
			// created under the caller's own unit.
			BigDecimal UNIT_ID = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			String ARN_NUM = null;
			// With no key, or no number in it, the next number for "ARN_NUM" is fetched from
			// SysRefNumberHome for this unit with a count of 1. Otherwise the caller's number is
			// used as given.
			if (I_NU == null || ((Object[]) I_NU)[1] == null) {
				ARN_NUM = (String) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch("ARN_NUM",
						UNIT_ID, 1);
			} else {
				ARN_NUM = (String) ((Object[]) I_NU)[1];
			}

			O_NU.value = new Object[] { UNIT_ID, ARN_NUM };

			// One server timestamp serves as the default DOC_DATE and as OP_TIME, so both agree
			// when DOC_DATE was left empty.
			java.util.Date TIME_NOW = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			if (RCDS_ARN.getNewRecord(0).getField("DOC_DATE").isNull()) {
				RCDS_ARN.getNewRecord(0).getField("DOC_DATE").setDate(TIME_NOW);
			}
			// Totals start at zero whatever the client sent. They are overwritten below from the
			// saved lines when lines exist, so a note without lines keeps zero totals.
			RCDS_ARN.getNewRecord(0).getField("TTL_QTY").setNumber(
					BigDecimal.ZERO);
			RCDS_ARN.getNewRecord(0).getField("TTL_BOX").setNumber(
					BigDecimal.ZERO);
			RCDS_ARN.getNewRecord(0).getField("TTL_VAL").setNumber(
					BigDecimal.ZERO);
			RCDS_ARN.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			RCDS_ARN.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			RCDS_ARN.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			RCDS_ARN.getNewRecord(0).getField("OP_TIME").setTimestamp(TIME_NOW);
			// A new note always starts not effective, in PROGRESS "PG", not suspended and not
			// cancelled. That is the only state from which modify and confirm accept it.
			RCDS_ARN.getNewRecord(0).getField("EFFECTIVE").setString("F");
			RCDS_ARN.getNewRecord(0).getField("PROGRESS")
					.setString("PG");
			RCDS_ARN.getNewRecord(0).getField("SUSPENDED").setString("F");
			RCDS_ARN.getNewRecord(0).getField("CANCELLED").setString("F");

			// Resolve ARN
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "ARN";
			helper.option = 1;
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", UNIT_ID);
			fieldMap.put("ARN_NUM", ARN_NUM);
			helper.foreignKeyValues = fieldMap;
			helper.omitFields = new String[] { "TTL_RCV_QTY", "TTL_RCV_BOX",
					"TTL_RCV_VAL", "CHKR_ID", "CHK_TIME" };
			helper.save(RCDS_ARN);

			// Detail lines are saved with the same key values, but RCV_QTY and RCV_VAL are left
			// out. The helper then aggregates QTY into TTL_QTY and VAL into TTL_VAL on ARN. Its
			// result array follows the order of the Aggregate list.
			if (RCDS_ARN_DTL.recordCount() > 0) {
				// Resolve ARN_DTL
				helper.table = "ARN_DTL";
				helper.omitFields = new String[] { "RCV_QTY", "RCV_VAL" };
				helper.save(RCDS_ARN_DTL);

				// Aggregate to ARN
				ResolveHelper.Aggregate[] sums = new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(
								0, "QTY",
								"TTL_QTY"),
						new ResolveHelper.Aggregate(
								0, "VAL",
								"TTL_VAL") };
				Object[] result = helper.aggregate(sums, "ARN");

				// The header set was proven to hold one record at the start, so this test always
				// passes. It copies the totals into the post image so the client sees the values
				// the database now holds.
				if (RCDS_ARN.recordCount() == 1) {
					RCDS_ARN.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) result[0]);
					RCDS_ARN.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) result[1]);
				}
			}

			if (RCDS_ARN_BXI.recordCount() > 0) {
				// Resolve ARN_BXI
				helper.table = "ARN_BXI";
				helper.omitFields = new String[] { "RCV_BOX" };
				// The EigenStringHome listener is attached only while box lines are saved and is
				// cleared right after. Saves that follow on the same helper then run without it.
				helper.listener = WaiterFactory
						.getWaiter(EigenStringHome.class).getResolveListener();
				helper.save(RCDS_ARN_BXI);
				helper.listener = null;

				// Aggregate to ARN
				ResolveHelper.Aggregate[] sums = new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
						0, "BOX", "TTL_BOX") };
				Object[] result = helper.aggregate(sums, "ARN");

				if (RCDS_ARN.recordCount() == 1) {
					RCDS_ARN.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) result[0]);
				}
			}

			// Generate post images
			DeltaRecordSet[] dbmd = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			// The returned post images are fresh DeltaRecordSets filled from the saved sets. They
			// include the generated number, operator, flags and totals.
			RecordSetHelper.saveToDeltaRecordSet(RCDS_ARN, dbmd[0]);
			RecordSetHelper.saveToDeltaRecordSet(RCDS_ARN_DTL, dbmd[1]);
			RecordSetHelper.saveToDeltaRecordSet(RCDS_ARN_BXI, dbmd[2]);

			O_T_NU.value = dbmd;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			// setRollback undoes the header, lines, totals and any number fetched inside this
			// transaction together. The caller sees only false and the formatted warning.
			TxUnit.setRollback();
			return false;
		}
	}

	// Modify ARN
	public boolean modify(Object I_NU, Object T_NU, VariantHolder<Object> O_NU,
			VariantHolder<Object> O_T_NU, VariantHolder<String> warningHolder)
			throws RemoteException {
		try {
			// Updates a note in place with the same three-set layout as add. The header must be in
			// modified state 2. I_NU is the current key; a non-null O_NU.value on entry asks to
			// rename the note to that key.
			DeltaRecordSet RCDS_ARN = ((DeltaRecordSet[]) T_NU)[0];
			DeltaRecordSet RCDS_ARN_DTL = ((DeltaRecordSet[]) T_NU)[1];
			DeltaRecordSet RCDS_ARN_BXI = ((DeltaRecordSet[]) T_NU)[2];

			if (RCDS_ARN.recordCount() != 1) {
				throw new IllegalArgumentException();
			}

			if (RCDS_ARN.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();

			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// The new department is always checked. When it differs from the old one, the old
			// department is checked too, so moving a note needs the right on both sides.
			// BigDecimal.equals also compares scale, so 5 and 5.0 count as a change and trigger
			// the second check.
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				BigDecimal NEW_DEPT_ID = RCDS_ARN.getNewRecord(0).getField(
						"DEPT_ID").getNumber();
				BigDecimal OLD_DEPT_ID = RCDS_ARN.getOldRecord(0).getField(
						"DEPT_ID").getNumber();
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_MODIFY",
						NEW_DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
				if (!NEW_DEPT_ID.equals(OLD_DEPT_ID)) {
					if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_MODIFY",
							OLD_DEPT_ID, warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				BigDecimal NEW_RCV_WAREH_ID = RCDS_ARN.getNewRecord(0)
						.getField("RCV_WAREH_ID").getNumber();
				BigDecimal OLD_RCV_WAREH_ID = RCDS_ARN.getOldRecord(0)
						.getField("RCV_WAREH_ID").getNumber();
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_MODIFY",
						NEW_RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
				if (!NEW_RCV_WAREH_ID.equals(OLD_RCV_WAREH_ID)) {
					if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_MODIFY",
							OLD_RCV_WAREH_ID, warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				BigDecimal NEW_DEPT_ID = RCDS_ARN.getNewRecord(0).getField(
						"DEPT_ID").getNumber();
				BigDecimal NEW_RCV_WAREH_ID = RCDS_ARN.getNewRecord(0)
						.getField("RCV_WAREH_ID").getNumber();
				BigDecimal OLD_DEPT_ID = RCDS_ARN.getOldRecord(0).getField(
						"DEPT_ID").getNumber();
				BigDecimal OLD_RCV_WAREH_ID = RCDS_ARN.getOldRecord(0)
						.getField("RCV_WAREH_ID").getNumber();
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_MODIFY",
						NEW_DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_MODIFY", NEW_RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
				if (!NEW_DEPT_ID.equals(OLD_DEPT_ID)) {
					if (!paAgent.validate(null,
							"ARTICLE_RETURN_NOTE_MODIFY", OLD_DEPT_ID,
							warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				}
				if (!NEW_RCV_WAREH_ID.equals(OLD_RCV_WAREH_ID)) {
					if (!paAgent.validate(null,
							"ARTICLE_RETURN_NOTE_MODIFY", OLD_RCV_WAREH_ID,
							warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				}
			} else { // DEPARTMENT OR WAREHOUSE
				// In the OR mode, one of the two new values is enough. The old pair is checked
				// only when both department and warehouse changed, and again either one suffices.
				BigDecimal NEW_DEPT_ID = RCDS_ARN.getNewRecord(0).getField(
						"DEPT_ID").getNumber();
				BigDecimal NEW_RCV_WAREH_ID = RCDS_ARN.getNewRecord(0)
						.getField("RCV_WAREH_ID").getNumber();
				BigDecimal OLD_DEPT_ID = RCDS_ARN.getOldRecord(0).getField(
						"DEPT_ID").getNumber();
				BigDecimal OLD_RCV_WAREH_ID = RCDS_ARN.getOldRecord(0)
						.getField("RCV_WAREH_ID").getNumber();
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_MODIFY",
						NEW_DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_MODIFY", NEW_RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
				if (!NEW_DEPT_ID.equals(OLD_DEPT_ID)) {
					if (!NEW_RCV_WAREH_ID.equals(OLD_RCV_WAREH_ID)) {
						if (!paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_MODIFY", OLD_DEPT_ID,
								warningHolder)
								&& !paAgent.validate(null,
										"ARTICLE_RETURN_NOTE_MODIFY",
										OLD_RCV_WAREH_ID, warningHolder)) {
							throw new Exception(warningHolder.value);
						}
					}
				}
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			// Without a requested key, the current key is kept. Otherwise the unit is compared
			// with compareTo, which ignores scale, and the number with equals. changeKey moves ARN
			// and both child tables to the new key before anything else is saved.
			if (O_NU.value == null) {
				O_NU.value = I_NU;
			} else { // Check and modify key as necessary
				BigDecimal OLD_UNIT_ID = (BigDecimal) ((Object[]) O_NU.value)[0];
				String OLD_ARN_NUM = (String) ((Object[]) O_NU.value)[1];
				if (((BigDecimal) ((Object[]) I_NU)[0]).compareTo(OLD_UNIT_ID) != 0
						|| !((String) ((Object[]) I_NU)[1])
								.equals(OLD_ARN_NUM)) {
					helper.table = "ARN";
					helper.childTables = new String[] { "ARN_DTL", "ARN_BXI" };
					helper.changeKey(I_NU, O_NU.value);
					helper.childTables = null;
				}
			}

			// From here on, the note is addressed by the final key, and it must belong to the
			// session's unit. A mismatch stops the modification with IllegalArgumentException.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) O_NU.value)[0];
			String ARN_NUM = (String) ((Object[]) O_NU.value)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(UNIT_ID)) {
				throw new IllegalArgumentException();
			}

			// Concurrence processing - dummy update of ARN for exclusive access
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Setting PROGRESS to itself locks the row and tests its state in one statement. Only
			// a note in "PG" that is neither suspended nor cancelled can be modified, and a count
			// other than 1 means that test failed or the note does not exist.
			stmt.prepare("UPDATE ARN SET PROGRESS = PROGRESS WHERE "
					+ "UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM "
					+ "AND PROGRESS = :PROGRESS "
					+ "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("PROGRESS",
					"PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");

			if (stmt.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Operator and time are refreshed on every modification, and an emptied DOC_DATE is
			// set back to the current day.
			java.util.Date TIME_NOW = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			if (RCDS_ARN.getNewRecord(0).getField("DOC_DATE").isNull()) {
				RCDS_ARN.getNewRecord(0).getField("DOC_DATE").setDate(TIME_NOW);
			}
			RCDS_ARN.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			RCDS_ARN.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			RCDS_ARN.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			RCDS_ARN.getNewRecord(0).getField("OP_TIME").setTimestamp(TIME_NOW);

			// Resolve ARN
			helper.table = "ARN";
			helper.option = 1;
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", UNIT_ID);
			fieldMap.put("ARN_NUM", ARN_NUM);
			helper.foreignKeyValues = fieldMap;
			// Besides the receiving totals and checker, the status flags are omitted, so a
			// modification can never change EFFECTIVE, PROGRESS, SUSPENDED or CANCELLED.
			helper.omitFields = new String[] { "TTL_RCV_QTY", "TTL_RCV_BOX",
					"TTL_RCV_VAL", "EFFECTIVE", "PROGRESS", "SUSPENDED",
					"CANCELLED", "CHKR_ID", "CHK_TIME" };
			helper.save(RCDS_ARN);

			if (RCDS_ARN_DTL.recordCount() > 0) {
				// Resolve ARN_DTL
				helper.table = "ARN_DTL";
				helper.omitFields = new String[] { "RCV_QTY", "RCV_VAL" };
				helper.save(RCDS_ARN_DTL);

				// Aggregate to ARN
				ResolveHelper.Aggregate[] sums = new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(
								0, "QTY",
								"TTL_QTY"),
						new ResolveHelper.Aggregate(
								0, "VAL",
								"TTL_VAL") };
				Object[] result = helper.aggregate(sums, "ARN");

				// The totals are copied without a record-count test, which is sound because the
				// single-record rule was enforced on entry.
				RCDS_ARN.getNewRecord(0).getField("TTL_QTY").setNumber(
						(BigDecimal) result[0]);
				RCDS_ARN.getNewRecord(0).getField("TTL_VAL").setNumber(
						(BigDecimal) result[1]);
			}

			if (RCDS_ARN_BXI.recordCount() > 0) {
				// Resolve ARN_BXI
				helper.table = "ARN_BXI";
				helper.omitFields = new String[] { "RCV_BOX" };
				helper.listener = WaiterFactory
						.getWaiter(EigenStringHome.class).getResolveListener();
				helper.save(RCDS_ARN_BXI);
				helper.listener = null;

				// Aggregate to ARN
				ResolveHelper.Aggregate[] sums = new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
						0, "BOX", "TTL_BOX") };
				Object[] result = helper.aggregate(sums, "ARN");

				RCDS_ARN.getNewRecord(0).getField("TTL_BOX").setNumber(
						(BigDecimal) result[0]);
			}

			// Generate post images
			DeltaRecordSet[] dbmd = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(RCDS_ARN, dbmd[0]);
			RecordSetHelper.saveToDeltaRecordSet(RCDS_ARN_DTL, dbmd[1]);
			RecordSetHelper.saveToDeltaRecordSet(RCDS_ARN_BXI, dbmd[2]);

			O_T_NU.value = dbmd;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Remove ARN
	public boolean remove(Object I_NU, VariantHolder<String> warningHolder)
			throws RemoteException {
		try {
			// Deletes a note with its lines. The key must belong to the session's unit, and the
			// note must be in "PG" or "CN" and neither suspended nor cancelled.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(UNIT_ID)) {
				throw new IllegalArgumentException();
			}

			// Concurrence processing - dummy update of ARN for exclusive access
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE ARN SET PROGRESS = PROGRESS WHERE "
					+ "UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM "
					+ "AND PROGRESS IN (:PROG_1, :PROG_2) "
					+ "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("PROG_1",
					"PG");
			stmt.setString("PROG_2",
					"CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");

			if (stmt.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field
			stmt
					.prepare("SELECT DEPT_ID, RCV_WAREH_ID FROM ARN "
							+ "WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			rs.next();

			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");

			stmt.close();

			// Validate user privilege
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();
			// These are the same four privilege modes as in add, but checked against the stored
			// values. A refusal after the locking update rolls the whole removal back.
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_DELETE",
						DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_DELETE",
						RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_DELETE"
								+ "", DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_DELETE", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_DELETE"
						, DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_DELETE", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			helper.table = "ARN";
			helper.childTables = new String[] { "ARN_DTL", "ARN_BXI" };
			// With childTables set, removeByKey deletes the ARN_DTL and ARN_BXI rows of the key as
			// well as the header.
			helper.removeByKey(I_NU);

			// Post audit log
			Object[] param = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), ARN_NUM };
			// The audit entry records the session's OWNER_CODE and the note number under the
			// delete action.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "ARTICLE_RETURN_NOTE_DELETE", param);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Confirm ARN
	public boolean confirm(Object I_NU, VariantHolder<Object> O_NU,
			VariantHolder<String> warningHolder) throws RemoteException {
		// Moves a note from "PG" to "CN". One conditional UPDATE both tests and sets the state.
		// Privilege is checked afterwards, and a refusal undoes the update through setRollback.
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
					+ "ARN_NUM = :ARN_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
					+ "CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field and BXI_ENABLED
			stmt
					.prepare("SELECT DEPT_ID, RCV_WAREH_ID, BXI_ENABLED FROM ARN "
							+ "WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			// BXI_ENABLED is read here because it decides, further down, whether box lines must
			// agree with detail lines.
			ResultSet rs = stmt.executeQuery();
			rs.next();

			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			boolean BXI_ENABLED = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));

			stmt.close();

			// Validate user privilege
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			SysParameterHome parAgent = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = parAgent
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_CONFIRM"
						, DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_CONFIRM"
						, RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_CONFIRM"
								+ "", DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_CONFIRM", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_CONFIRM"
						, DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_CONFIRM", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// Check document parameters
			boolean DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED = BoolStr
					.getBoolean(new PatternedCodeTable(parAgent
							.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
							.get(new String[] { "ARN" }, null));
			// Each parameter is a pattern table read with the document type "ARN" and converted by
			// BoolStr, so each can be switched per document type.
			boolean DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED = BoolStr
					.getBoolean(new PatternedCodeTable(parAgent
							.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
							.get(new String[] { "ARN" }, null));

			// Clear zero detail line as necessary
			if (DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED) {
				// Zero-quantity detail lines and zero-box lines are deleted before the empty
				// check. A note holding only zero lines therefore fails that check when both
				// options are on.
				stmt
						.prepare("DELETE FROM ARN_DTL WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM AND QTY = 0");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				stmt.executeUpdate();

				stmt
						.prepare("DELETE FROM ARN_BXI WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM AND BOX = 0");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				stmt.executeUpdate();
			}

			// Check empty document as necessary
			if (DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED) {
				// Only ARN_DTL is counted. A note with box lines but no detail lines still counts
				// as empty.
				stmt
						.prepare("SELECT COUNT(*) AS CNT FROM ARN_DTL WHERE UNIT_ID = :UNIT_ID "
								+ "AND ARN_NUM = :ARN_NUM");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);

				rs = stmt.executeQuery();
				// No row, or a count of 0, fills the warning and throws it, which rolls the status
				// change back.
				if (!rs.next() || rs.getInt("CNT") == 0) {
					warningHolder.value = MessageFormat
							.format(DataModel.getDefault().getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
									DataModel.getDefault().getCaption("ARN"),
									ARN_NUM);
					throw new Exception(warningHolder.value);
				}
				rs.close();
			}

			// Check BXI against detail
			if (BXI_ENABLED) {
				// For notes with BXI_ENABLED, DocumentChecker compares ARN_BXI.BOX with
				// ARN_DTL.QTY for the same UNIT_ID and ARN_NUM. Any exception it raises aborts the
				// confirmation.
				DocumentChecker
						.checkBxiAgainstDetail(TxUnit.getConnection(),
								"ARN_BXI", "ARN_DTL", new String[] {
										"UNIT_ID", "ARN_NUM" }, new Object[] {
										UNIT_ID, ARN_NUM }, new String[] { "BOX" },
								new String[] { "QTY" });
			}

			// Invoke message interception
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("ARTICLE_RETURN_NOTE_CONFIRMED", UNIT_ID,
							DEPT_ID, new Object[] { ARN_NUM }, "UNIT_ID="
									+ UNIT_ID + ";ARN_NUM=" + ARN_NUM);

			// A null O_NU ends with true. Otherwise the note is re-read through the
			// ArticleReturnNoteHome waiter, and its result becomes the return value. A
			// RemoteException from get lands in the catch below and rolls back.
			return O_NU == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							O_NU, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Redo ARN
	public boolean redo(Object I_NU, VariantHolder<Object> O_NU,
			VariantHolder<String> warningHolder) throws RemoteException {
		try {
			// Moves a note from "CN" back to "PG", then checks the privilege on the stored values.
			// No stock, supply or task was registered at "CN", so none is reversed.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
					+ "ARN_NUM = :ARN_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
					+ "CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PG");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field
			stmt
					.prepare("SELECT DEPT_ID, RCV_WAREH_ID FROM ARN "
							+ "WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			rs.next();

			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");

			stmt.close();

			// Validate user privilege
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_REDO",
						DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_REDO"
					, RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_REDO",
								DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_REDO", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_REDO",
								DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_REDO", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			return O_NU == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							O_NU, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Check ARN
	public boolean check(Object I_NU, VariantHolder<Object> O_NU,
			VariantHolder<String> warningHolder) throws RemoteException {
		try {
			// Moves a note from "CN" to "CK" and makes it effective. It then registers pending
			// stock, supply and the receiving task, runs the ".check" wedge, broadcasts and
			// audits. Any failing step rolls all of them back with the status.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			java.util.Date TIME_NOW = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// One UPDATE records the checker from the session's USER_ID and the check time. Those
			// columns are cleared again only by uncheck.
			stmt.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = "
					+ ":NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, "
					+ "CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
					+ "CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setString("NEW_EFFECTIVE", "T");
			stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("CHK_TIME", new Timestamp(TIME_NOW.getTime()));
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field and BXI_ENABLED
			stmt
					.prepare("SELECT DEPT_ID, BXI_ENABLED, RCV_WAREH_ID FROM ARN WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			rs.next();

			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			// With no receiving warehouse, the unit id stands in as the warehouse. Because this
			// happens before validation, the WAREHOUSE privilege modes check UNIT_ID for such
			// notes.
			if (RCV_WAREH_ID == null) {
				RCV_WAREH_ID = UNIT_ID;
			}
			boolean BXI_ENABLED = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));

			rs.close();

			// Validate user privilege
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_CHECK",
						DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_CHECK"
					, RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_CHECK",
								DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_CHECK", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_CHECK",
								DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_CHECK", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// With BXI_ENABLED, the box lines are loaded with BOX returned as QTY and STK_ADOPTED
			// taken from PROD_CLS. The same set goes to AssortedStockHome as pending stock of kind
			// "EP" and to SupplyBxiHome as supply. The inner join drops box lines whose class has
			// no PROD_CLS row.
			if (BXI_ENABLED) {
				// Retrieve detail
				RecordSet RCDS_BX_DTL = new RecordSet();
				stmt
						.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
								+ "A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY "
								+ "FROM ARN_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE "
								+ "A.UNIT_ID = :UNIT_ID AND A.ARN_NUM = :ARN_NUM");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_BX_DTL);

				// Register pending stock
				if (!WaiterFactory
						.getWaiter(AssortedStockHome.class).registerPending(
						RCV_WAREH_ID, "EP", "ARN", UNIT_ID, ARN_NUM,
						RCDS_BX_DTL, false, warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Register supply
				if (!WaiterFactory.getWaiter(
						SupplyBxiHome.class).register(UNIT_ID, "ARN", ARN_NUM,
						RCDS_BX_DTL, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // BXI_ENABLED = 'F'
				// Retrieve detail
				RecordSet RCDS_STK_DTL = new RecordSet();
				// Without boxes, the detail lines supply PROD_ID, QTY and STK_ADOPTED through
				// PRODUCT and PROD_CLS. They are registered with StockHome and SupplyHome instead.
				stmt
						.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((ARN_DTL A "
								+ "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS "
								+ "C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND "
								+ "A.ARN_NUM = :ARN_NUM ");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_STK_DTL);

				// Register pending stock
				if (!WaiterFactory.getWaiter(StockHome.class)
						.registerPending(RCV_WAREH_ID, "EP", "ARN", UNIT_ID,
								ARN_NUM, RCDS_STK_DTL, false, warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Register supply
				if (!WaiterFactory.getWaiter(SupplyHome.class)
						.register(UNIT_ID, "ARN", ARN_NUM, RCDS_STK_DTL,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// Register goods receiving task
			registerReceivingTask(I_NU, null);

			// Set up wedge procedure
			WedgeManager.run(ArticleReturnNoteWaiter.class.getName()
					+ ".check", I_NU);

			// Invoke message interception
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("ARTICLE_RETURN_NOTE_CHECKED", UNIT_ID, DEPT_ID,
							new Object[] { ARN_NUM }, "UNIT_ID=" + UNIT_ID
									+ ";ARN_NUM=" + ARN_NUM);

			// Post audit log
			Object[] param = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), ARN_NUM };
			// Before this audit entry, the receiving task was registered with no AUTO_EXEC
			// attribute, WedgeManager ran the name of this class plus ".check" with the key, and
			// the checked message went out with DEPT_ID and a key text such as
			// "UNIT_ID=7;ARN_NUM=A1".
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "ARTICLE_RETURN_NOTE_CHECK", param);

			return O_NU == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							O_NU, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Uncheck ARN
	public boolean uncheck(Object I_NU, VariantHolder<Object> O_NU,
			VariantHolder<String> warningHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Moves a note from "CK" back to "CN", makes it not effective and clears checker and
			// check time. All of this happens before the receipt test, which can still roll it
			// back.
			stmt.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS, "
					+ "EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, "
					+ "CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
					+ "CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			stmt.setString("NEW_EFFECTIVE", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Detect receipt detail
			stmt.prepare("SELECT COUNT(*) AS CNT FROM ARN_DTL WHERE "
					+ "UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM AND "
					+ "$IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			ResultSet rs = stmt.executeQuery();
			// Any detail line with a non-zero RCV_QTY, where null counts as 0, blocks unchecking.
			// It is thrown as IllogicException with the same message as a failed state test.
			if (rs.next() && rs.getInt("CNT") > 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field and BXI_ENABLED
			stmt
					.prepare("SELECT DEPT_ID, BXI_ENABLED, RCV_WAREH_ID FROM ARN WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			rs = stmt.executeQuery();
			rs.next();

			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			if (RCV_WAREH_ID == null) {
				RCV_WAREH_ID = UNIT_ID;
			}
			boolean BXI_ENABLED = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));

			rs.close();

			// Validate user privilege
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_UNCHECK",
						DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_UNCHECK"
					, RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_UNCHECK",
								DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_UNCHECK", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_UNCHECK",
								DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_UNCHECK", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// This reverses exactly what check registered, using the same choice between box and
			// detail services and the same fallback from warehouse to unit. The receiving task is
			// then deregistered, the ".uncheck" wedge runs and the step is audited.
			if (BXI_ENABLED) {
				// Deregister pending stock
				if (!WaiterFactory
						.getWaiter(AssortedStockHome.class).deregisterPending(
						RCV_WAREH_ID, "EP", "ARN", UNIT_ID, ARN_NUM,
						warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Deregister supply
				if (!WaiterFactory.getWaiter(
						SupplyBxiHome.class).deregister(UNIT_ID, "ARN",
						ARN_NUM, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // BXI_ENABLED = 'F'
				// Deregister pending stock
				if (!WaiterFactory.getWaiter(StockHome.class)
						.deregisterPending(RCV_WAREH_ID, "EP", "ARN", UNIT_ID,
								ARN_NUM, warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Deregister supply
				if (!WaiterFactory.getWaiter(SupplyHome.class)
						.deregister(UNIT_ID, "ARN", ARN_NUM, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// Deregister goods receiving task
			deregisterReceivingTask(I_NU);

			// Set up wedge procedure
			WedgeManager.run(ArticleReturnNoteWaiter.class.getName()
					+ ".uncheck", I_NU);

			// Post audit log
			Object[] param = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), ARN_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "ARTICLE_RETURN_NOTE_UNCHECK", param);

			return O_NU == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							O_NU, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Suspend ARN
	public boolean suspend(Object I_NU, VariantHolder<Object> O_NU,
			VariantHolder<String> warningHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Suspension is allowed in any PROGRESS except "RG", provided the note is neither
			// suspended nor cancelled already.
			stmt.prepare("UPDATE ARN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
					+ "ARN_NUM = :ARN_NUM AND "
					+ "PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND "
					+ "CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("PROGRESS",
					"RG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "T");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field and owner
			stmt
					.prepare("SELECT A.DEPT_ID, A.RCV_WAREH_ID, B.OWNER_ID AS RCV_UNIT_ID "
							+ "FROM ARN A LEFT OUTER JOIN WAREH B ON "
							+ "(A.RCV_WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = "
							+ ":UNIT_ID AND A.ARN_NUM = :ARN_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			rs.next();

			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
			// The receiving unit is found the same way as in registerReceivingTask.
			// GoodsReceivingTaskHome.suspend is then called for that unit with the note's key and
			// a null fourth argument, and a refusal rolls the suspension back.
			if (RCV_UNIT_ID == null) {
				RCV_UNIT_ID = UNIT_ID;
			}

			rs.close();
			stmt.close();

			// Validate user privilege
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_SUSPEND",
						DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_SUSPEND",
						RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_SUSPEND",
								DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_SUSPEND", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_SUSPEND",
								DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_SUSPEND", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// Suspend goods receiving task
			if (!WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class).suspend(
					RCV_UNIT_ID, "ARN", UNIT_ID, ARN_NUM, null, warningHolder)) {
				throw new Exception(warningHolder.value);
			}

			// Post audit log
			Object[] param = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), ARN_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "ARTICLE_RETURN_NOTE_SUSPEND", param);

			return O_NU == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							O_NU, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Resume ARN
	public boolean resume(Object I_NU, VariantHolder<Object> O_NU,
			VariantHolder<String> warningHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Resume tests only SUSPENDED = "T" and CANCELLED = "F", not PROGRESS. It then resumes
			// the receiving task under the same receiving unit and audits.
			stmt.prepare("UPDATE ARN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
					+ "ARN_NUM = :ARN_NUM AND "
					+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("SUSPENDED", "T");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field and owner
			stmt
					.prepare("SELECT A.DEPT_ID, A.RCV_WAREH_ID, B.OWNER_ID AS RCV_UNIT_ID "
							+ "FROM ARN A LEFT OUTER JOIN WAREH B ON "
							+ "(A.RCV_WAREH_ID = B.WAREH_ID) WHERE A.UNIT_ID = "
							+ ":UNIT_ID AND A.ARN_NUM = :ARN_NUM ");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			rs.next();

			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
			if (RCV_UNIT_ID == null) {
				RCV_UNIT_ID = UNIT_ID;
			}

			rs.close();
			stmt.close();

			// Validate user privilege
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_RESUME",
						DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_RESUME",
						RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_RESUME",
								DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_RESUME", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_RESUME",
								DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_RESUME", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// Resume goods receiving task
			if (!WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class).resume(
					RCV_UNIT_ID, "ARN", UNIT_ID, ARN_NUM, warningHolder)) {
				throw new Exception(warningHolder.value);
			}

			// Post audit log
			Object[] param = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), ARN_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "ARTICLE_RETURN_NOTE_RESUME", param);

			return O_NU == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							O_NU, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Abolish ARN
	public boolean abolish(Object I_NU, VariantHolder<Object> O_NU,
			VariantHolder<String> warningHolder) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Cancels a note in "PG", "CN" or "CK" and clears EFFECTIVE in the same statement.
			// Notes in "RG" or "RD", suspended notes and cancelled notes are refused.
			stmt.prepare("UPDATE ARN SET CANCELLED = :NEW_CANCELLED, "
					+ "EFFECTIVE = :NEW_EFFECTIVE WHERE "
					+ "UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM AND "
					+ "PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND "
					+ "CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("PROG_1",
					"PG");
			stmt.setString("PROG_2",
					"CN");
			stmt.setString("PROG_3",
					"CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			stmt.setString("NEW_EFFECTIVE", "F");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Detect receipt detail
			stmt.prepare("SELECT COUNT(*) AS CNT FROM ARN_DTL WHERE "
					+ "UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM AND "
					+ "RCV_QTY <> 0");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			ResultSet rs = stmt.executeQuery();
			// A positive count of lines with RCV_QTY <> 0 refuses the cancellation. In SQL a null
			// RCV_QTY makes that comparison unknown, so such lines do not count.
			if (rs.next() && rs.getInt("CNT") > 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field and BXI_ENABLED
			stmt
					.prepare("SELECT DEPT_ID, BXI_ENABLED, RCV_WAREH_ID, PROGRESS FROM ARN "
							+ "WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			rs = stmt.executeQuery();
			rs.next();

			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			if (RCV_WAREH_ID == null) {
				RCV_WAREH_ID = UNIT_ID;
			}
			boolean BXI_ENABLED = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));
			// The UPDATE above did not touch PROGRESS, so this is still the state before
			// cancellation. It decides whether check-time registrations exist to undo.
			String PROGRESS = rs.getString("PROGRESS");

			rs.close();

			// Validate user privilege
			SysUserPaHome paAgent = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
					.getWaiter(SysParameterHome.class)
					.getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
					.toUpperCase();
			if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD.equals("DEPARTMENT")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_ABOLISH",
						DEPT_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_ABOLISH",
						RCV_WAREH_ID, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
					.equals("DEPARTMENT AND WAREHOUSE")) {
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_ABOLISH",
								DEPT_ID, warningHolder)
						|| !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_ABOLISH", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // DEPARTMENT OR WAREHOUSE
				if (!paAgent.validate(null, "ARTICLE_RETURN_NOTE_ABOLISH",
								DEPT_ID, warningHolder)
						&& !paAgent.validate(null,
								"ARTICLE_RETURN_NOTE_ABOLISH", RCV_WAREH_ID,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			if (PROGRESS.equals("CK")) {
				// Only a "CK" note has pending stock, supply and a receiving task. They are
				// deregistered with the same box-or-detail choice as uncheck, so a "PG" or "CN"
				// note is cancelled without touching them.
				if (BXI_ENABLED) {
					// Deregister pending stock
					if (!WaiterFactory
							.getWaiter(AssortedStockHome.class)
							.deregisterPending(RCV_WAREH_ID, "EP", "ARN",
									UNIT_ID, ARN_NUM, warningHolder)) {
						throw new Exception(warningHolder.value);
					}

					// Deregister supply
					if (!WaiterFactory
							.getWaiter(SupplyBxiHome.class).deregister(UNIT_ID,
							"ARN", ARN_NUM, warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				} else { // BXI_ENABLED = 'F'
					// Deregister pending stock
					if (!WaiterFactory.getWaiter(StockHome.class)
							.deregisterPending(RCV_WAREH_ID, "EP", "ARN",
									UNIT_ID, ARN_NUM, warningHolder)) {
						throw new Exception(warningHolder.value);
					}

					// Deregister supply
					if (!WaiterFactory
							.getWaiter(SupplyHome.class).deregister(UNIT_ID,
							"ARN", ARN_NUM, warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				}

				// Deregister goods receiving task
				deregisterReceivingTask(I_NU);
			}

			// Post audit log
			Object[] param = new Object[] { WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), ARN_NUM };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "ARTICLE_RETURN_NOTE_ABOLISH", param);

			return O_NU == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							O_NU, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Start ARN receiving
	public boolean startReceive(Object I_NU, VariantHolder<String> warningHolder) {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Moves an effective, active note from "CK" to "RG" and deregisters its receiving
			// task. Unlike the user actions, it checks no privilege and is not declared to throw
			// RemoteException.
			stmt
					.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM AND "
							+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
							+ "CANCELLED = :CANCELLED AND "
							+ "EFFECTIVE = :EFFECTIVE");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("NEW_PROGRESS",
					"RG");
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_START_RECEIVE"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			deregisterReceivingTask(I_NU);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Stop ARN receiving
	public boolean stopReceive(Object I_NU, VariantHolder<String> warningHolder) {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Moves a note from "RG" back to "CK" and registers the receiving task again with
			// AUTO_EXEC "false". That restores the state startReceive left.
			stmt
					.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM AND "
							+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
							+ "CANCELLED = :CANCELLED AND "
							+ "EFFECTIVE = :EFFECTIVE");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setString("PROGRESS",
					"RG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_STOP_RECEIVE"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			registerReceivingTask(I_NU, false);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Receive to ARN
	public boolean receive(Object I_NU, Object T_NU,
			VariantHolder<String> warningHolder) {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Finishes a receipt by moving the note from "RG" to "RD". The received lines are
			// written back, then the method decides whether a remainder keeps the note open. T_NU
			// here is a two-element RecordSet array of detail and box lines, not the three-set
			// layout of add.
			stmt
					.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM AND "
							+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
							+ "CANCELLED = :CANCELLED AND "
							+ "EFFECTIVE = :EFFECTIVE");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt
					.setString("NEW_PROGRESS",
							"RD");
			stmt.setString("PROGRESS",
					"RG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
						DataModel.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve privilege field and BXI_ENABLED
			stmt
					.prepare("SELECT BXI_ENABLED, DEPT_ID, RCV_WAREH_ID "
							+ " FROM ARN "
							+ " WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal DEPT_ID = rs.getBigDecimal("DEPT_ID");
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			if (RCV_WAREH_ID == null) {
				RCV_WAREH_ID = UNIT_ID;
			}
			boolean BXI_ENABLED = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));
			rs.close();

			// Write back received data
			RecordSet RCDS_ARN_DTL = ((RecordSet[]) T_NU)[0];
			// The box set is only read when BXI_ENABLED is true, so callers of notes without boxes
			// may pass an empty set in that slot.
			RecordSet RCDS_ARN_BXI = ((RecordSet[]) T_NU)[1];
			ResolveHelper helper = new ResolveHelper();
			HashMap map = new HashMap();
			helper.db = TxUnit.getConnection();
			helper.table = "ARN_DTL";
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", UNIT_ID);
			keyValues.put("ARN_NUM", ARN_NUM);
			helper.foreignKeyValues = keyValues;
			// helper.map holds the same HashMap object, so the puts and clear() calls below change
			// what fillIn and aggregate see. Each mapping names a target column and a source
			// field.
			helper.map = map;
			map.put("RCV_QTY", "QTY");
			map.put("RCV_VAL", "VAL");
			// fillIn writes the incoming QTY and VAL of each line into RCV_QTY and RCV_VAL of the
			// matching ARN_DTL row for this note's key.
			helper.fillIn(RCDS_ARN_DTL, new String[] { "QTY", "VAL" }, null);

			// The map is emptied before aggregating, so the RCV mapping does not apply to the
			// totals. RCV_QTY and RCV_VAL are then summed into TTL_RCV_QTY and TTL_RCV_VAL.
			map.clear();
			ResolveHelper.Aggregate[] sums = new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "RCV_QTY", "TTL_RCV_QTY"),
					new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL") };
			helper.aggregate(sums, "ARN");

			// For box notes, the incoming QTY goes into RCV_BOX, and the received boxes are
			// totalled into TTL_RCV_BOX. The map is cleared again afterwards.
			if (BXI_ENABLED) {
				helper.table = "ARN_BXI";
				map.put("RCV_BOX", "QTY");
				helper.fillIn(RCDS_ARN_BXI, new String[] { "QTY" }, null);

				map.clear();
				sums = new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
						0, "RCV_BOX", "TTL_RCV_BOX") };
				helper.aggregate(sums, "ARN");
			}

			// Check for unreceived quantity as necessary
			boolean SDMR_DIFF = BoolStr
					.getBoolean(WaiterFactory
							.getWaiter(SysParameterHome.class)
							.getValue("ARTICLE_RETURN_NOTE_SDMR_ENABLED"));
			// With the SDMR parameter on, SDMR_DIFF becomes true only if some line still has QTY
			// above RCV_QTY, nulls counting as 0. QTY 10 against RCV_QTY 6 sets it, and full
			// receipt on every line clears it. With the parameter off, it stays false.
			if (SDMR_DIFF) {
				stmt
						.prepare("SELECT COUNT(*) AS CNT FROM ARN_DTL WHERE UNIT_ID = "
								+ ":UNIT_ID AND ARN_NUM = :ARN_NUM AND $IIF$(QTY IS NULL"
								+ ", 0, QTY)"
								+ "> $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				rs = stmt.executeQuery();
				if (rs.next() && rs.getInt("CNT") > 0) {
					SDMR_DIFF = true;
				} else {
					SDMR_DIFF = false;
				}
				rs.close();
			}

			// With a remainder, pending stock is registered again from the record sets the caller
			// sent, so pending reflects the quantities just received. Supply is left unchanged in
			// that case.
			if (SDMR_DIFF) {
				// Register pending input
				if (BXI_ENABLED) {
					if (!WaiterFactory
							.getWaiter(AssortedStockHome.class)
							.registerPending(RCV_WAREH_ID, "EP", "ARN",
									UNIT_ID, ARN_NUM, RCDS_ARN_BXI, false, 
									warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				} else { // BXI_ENABLED = 'F'
					if (!WaiterFactory.getWaiter(StockHome.class)
							.registerPending(RCV_WAREH_ID, "EP", "ARN",
									UNIT_ID, ARN_NUM, RCDS_ARN_DTL, false, 
									warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				}
			} else { // Reverse pending input
				// With no remainder, pending stock is dropped and supply gets the
				// received-minus-ordered difference per line. BOX 10 with RCV_BOX 7 gives QTY -3,
				// lines where the two are equal are skipped, and a null RCV_BOX counts as 0.
				if (BXI_ENABLED) {
					// Deregister pending stock
					if (!WaiterFactory
							.getWaiter(AssortedStockHome.class)
							.deregisterPending(RCV_WAREH_ID, "EP", "ARN",
									UNIT_ID, ARN_NUM, warningHolder)) {
						throw new Exception(warningHolder.value);
					}

					RecordSet RCDS_BX_DTL = new RecordSet();
					stmt
							.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
									+ "UNIT_QTY, $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY "
									+ "FROM ARN_BXI WHERE UNIT_ID = :UNIT_ID AND "
									+ "ARN_NUM = :ARN_NUM AND $IIF$(RCV_BOX IS NULL, "
									+ "0, RCV_BOX) - BOX <> 0");
					stmt.setBigDecimal("UNIT_ID", UNIT_ID);
					stmt.setString("ARN_NUM", ARN_NUM);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
							RCDS_BX_DTL);

					if (!WaiterFactory
							.getWaiter(SupplyBxiHome.class).register(UNIT_ID,
							"ARN", ARN_NUM, RCDS_BX_DTL, warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				} else { // BXI_ENABLED = 'F'
					// Deregister pending stock
					if (!WaiterFactory.getWaiter(StockHome.class)
							.deregisterPending(RCV_WAREH_ID, "EP", "ARN",
									UNIT_ID, ARN_NUM, warningHolder)) {
						throw new Exception(warningHolder.value);
					}

					// The detail form is the same: RCV_QTY 6 against QTY 10 registers -4 for that
					// product, and only non-zero differences are loaded.
					RecordSet RCDS_STK_DTL = new RecordSet();
					stmt
							.prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM "
									+ "ARN_DTL A WHERE A.UNIT_ID = :UNIT_ID AND "
									+ "A.ARN_NUM = :ARN_NUM AND "
									+ "$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY <> 0");
					stmt.setBigDecimal("UNIT_ID", UNIT_ID);
					stmt.setString("ARN_NUM", ARN_NUM);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
							RCDS_STK_DTL);

					if (!WaiterFactory
							.getWaiter(SupplyHome.class).register(UNIT_ID,
							"ARN", ARN_NUM, RCDS_STK_DTL, warningHolder)) {
						throw new Exception(warningHolder.value);
					}
				}
			}

			// With a remainder, the note is put back to "CK" without a state test; the opening
			// UPDATE already locked it. The task is then registered again with AUTO_EXEC false,
			// leaving the same state stopReceive produces.
			if (SDMR_DIFF) {
				// Change status of ARN back to checked
				stmt.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS "
						+ "WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				stmt.setString("NEW_PROGRESS",
						"CK");

				stmt.executeUpdate();

				// Update ARN receiving task
				registerReceivingTask(I_NU, false);
			}

			// Invoke message interception
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("ARTICLE_RETURN_NOTE_RECEIVED", UNIT_ID, DEPT_ID,
							new Object[] { ARN_NUM }, "UNIT_ID=" + UNIT_ID
									+ ";ARN_NUM=" + ARN_NUM);

			// The received message is broadcast in both outcomes, and no audit entry is written.
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Reverse receive
	public boolean reverseReceive(Object I_NU, Object T_NU,
			VariantHolder<String> warningHolder) {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Setting PROGRESS to itself locks an effective, active note whatever its progress.
			// The real state test follows once PROGRESS has been read.
			stmt
					.prepare("UPDATE ARN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM AND "
							+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND "
							+ "EFFECTIVE = :EFFECTIVE");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			if (stmt.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			stmt
					.prepare("SELECT BXI_ENABLED, RCV_WAREH_ID, PROGRESS"
							+ " FROM ARN WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			String PROGRESS = rs.getString("PROGRESS");
			if (RCV_WAREH_ID == null) {
				RCV_WAREH_ID = UNIT_ID;
			}
			boolean BXI_ENABLED = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));
			rs.close();

			boolean SDMR_ENABLED = BoolStr
					.getBoolean(WaiterFactory
							.getWaiter(SysParameterHome.class)
							.getValue("ARTICLE_RETURN_NOTE_SDMR_ENABLED"));

			// Reversal is allowed from "RD", or from "CK" when SDMR is on. For "CK" with SDMR off,
			// !RD is true and !SDMR_ENABLED is true, so it throws. With SDMR on, both inner tests
			// are false and the method continues.
			if (!PROGRESS.equals("RD")
					&& (!SDMR_ENABLED || !PROGRESS
							.equals("CK"))) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_REVERSE_RECEIVE"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Change status of ARN back to receiving
			stmt.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS "
					+ "WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM ");
			// The note is put into "RG" before the write-back. A later failure rolls this back
			// with everything else.
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("NEW_PROGRESS",
					"RG");
			stmt.executeUpdate();

			// Write back received data
			RecordSet RCDS_ARN_DTL = ((RecordSet[]) T_NU)[0];
			// The write-back and the totals repeat receive's steps. The caller's quantities
			// replace RCV_QTY, RCV_VAL and RCV_BOX, and TTL_RCV_QTY, TTL_RCV_VAL and TTL_RCV_BOX
			// are recomputed from them.
			RecordSet RCDS_ARN_BXI = ((RecordSet[]) T_NU)[1];
			ResolveHelper helper = new ResolveHelper();
			HashMap map = new HashMap();
			helper.db = TxUnit.getConnection();
			helper.table = "ARN_DTL";
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", UNIT_ID);
			keyValues.put("ARN_NUM", ARN_NUM);
			helper.foreignKeyValues = keyValues;
			helper.map = map;
			map.put("RCV_QTY", "QTY");
			map.put("RCV_VAL", "VAL");
			helper.fillIn(RCDS_ARN_DTL, new String[] { "QTY", "VAL" }, null);

			map.clear();
			ResolveHelper.Aggregate[] sums = new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "RCV_QTY", "TTL_RCV_QTY"),
					new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL") };
			helper.aggregate(sums, "ARN");

			if (BXI_ENABLED) {
				helper.table = "ARN_BXI";
				map.put("RCV_BOX", "QTY");
				helper.fillIn(RCDS_ARN_BXI, new String[] { "QTY" }, null);

				map.clear();
				sums = new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
						0, "RCV_BOX", "TTL_RCV_BOX") };
				helper.aggregate(sums, "ARN");
			}

			// Pending stock is registered again from the full BOX lines. The same set is then
			// reloaded with BOX minus received boxes for supply, the opposite sign of receive. BOX
			// 10 with RCV_BOX 7 gives +3, matching the -3 receive registered.
			if (BXI_ENABLED) {
				// Register pending input - bxi
				RecordSet RCDS_BX_DTL = new RecordSet();
				stmt
						.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "
								+ "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY "
								+ "FROM ARN_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE "
								+ "A.UNIT_ID = :UNIT_ID AND A.ARN_NUM = :ARN_NUM");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_BX_DTL);

				if (!WaiterFactory
						.getWaiter(AssortedStockHome.class).registerPending(
						RCV_WAREH_ID, "EP", "ARN", UNIT_ID, ARN_NUM,
						RCDS_BX_DTL, false, warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Supply to confirm - bxi
				stmt
						.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
								+ "UNIT_QTY, BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) AS QTY "
								+ "FROM ARN_BXI WHERE UNIT_ID = :UNIT_ID AND "
								+ "ARN_NUM = :ARN_NUM AND BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) <> 0");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_BX_DTL);

				if (!WaiterFactory
						.getWaiter(SupplyBxiHome.class).register(UNIT_ID,
						"ARN", ARN_NUM, RCDS_BX_DTL, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // BXI_ENABLED = 'F'
				// Register pending input
				RecordSet RCDS_STK_DTL = new RecordSet();
				// The detail form registers pending stock from the full QTY lines. Supply then
				// gets QTY minus RCV_QTY, nulls as 0, keeping only non-zero differences.
				stmt
						.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((ARN_DTL A "
								+ "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
								+ "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE "
								+ "A.UNIT_ID = :UNIT_ID AND A.ARN_NUM = :ARN_NUM");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_STK_DTL);

				if (!WaiterFactory.getWaiter(StockHome.class)
						.registerPending(RCV_WAREH_ID, "EP", "ARN", UNIT_ID,
								ARN_NUM, RCDS_STK_DTL, false, warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Supply to confirm
				stmt
						.prepare("SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY FROM "
								+ "ARN_DTL A WHERE A.UNIT_ID = :UNIT_ID AND "
								+ "A.ARN_NUM = :ARN_NUM AND A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)"
								+ " <> 0");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_STK_DTL);

				if (!WaiterFactory.getWaiter(SupplyHome.class)
						.register(UNIT_ID, "ARN", ARN_NUM, RCDS_STK_DTL,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			// Deregister goods receiving task as necessary
			if (!PROGRESS.equals("RD")) {
				// Coming from "CK", receive's SDMR path had registered the receiving task again.
				// It is removed here because the note is back in "RG", just as startReceive
				// removes it.
				deregisterReceivingTask(I_NU);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	// Enquire todo of ARN
	public boolean enquireTodo(Object owner, String type,
			BigDecimal[] deptIds, VariantHolder<Integer> lengthHolder,
			VariantHolder<String> shiftHolder, VariantHolder<String> warningHolder) {
		try {
			// The unit id is read from index 1 of owner, unlike the {UNIT_ID, ARN_NUM} keys
			// elsewhere, where it sits at index 0. Failures return false without a warning or
			// rollback.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) owner)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			ConditionTree filter = new ConditionTree();
			filter.setRoot(new ConditionJointNode("AND"));

			// A type ending in TO_CONFIRM counts notes in "PG", and one ending in TO_CHECK counts
			// notes in "CN". Any other type uses the "ISN" operator on PROGRESS with no value.
			if (type.endsWith("TO_CONFIRM")) {
				ConditionLeafNode pgLeaf = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				pgLeaf.setString("PG");
				filter.addChildLast(filter.getRoot(), pgLeaf);
			} else if (type.endsWith("TO_CHECK")) {
				ConditionLeafNode cnLeaf = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				cnLeaf.setString("CN");
				filter.addChildLast(filter.getRoot(), cnLeaf);
			} else {
				ConditionLeafNode nullLeaf = new ConditionLeafNode(
						"PROGRESS", 22, "ISN");
				filter.addChildLast(filter.getRoot(), nullLeaf);
			}

			// Suspended and cancelled notes are never counted, whatever the type.
			ConditionLeafNode fLeaf = new ConditionLeafNode(
					"CANCELLED", 22, "=");
			fLeaf.setString("F");
			filter.addChildLast(filter.getRoot(), fLeaf);

			fLeaf = new ConditionLeafNode(
					"SUSPENDED", 22, "=");
			fLeaf.setString("F");
			filter.addChildLast(filter.getRoot(), fLeaf);

			// A null or empty deptIds array leaves departments unfiltered. Otherwise an OR node
			// under the AND root accepts any listed id, so ids 3 and 4 give (DEPT_ID = 3 OR
			// DEPT_ID = 4).
			if (deptIds != null && deptIds.length > 0) {
				ConditionJointNode orJoin = new ConditionJointNode("OR");
				filter.addChildLast(filter.getRoot(), orJoin);

				for (int i = 0; i < deptIds.length; i++) {
					ConditionLeafNode deptLeaf = new ConditionLeafNode(
							"DEPT_ID", 1, "=");
					deptLeaf.setNumber(deptIds[i]);
					filter.addChildLast(orJoin, deptLeaf);
				}
			}

			HashMap fakeItems = new HashMap();
			fakeItems.put("filter", filter);
			// The tree goes to composeSql inside a map under the key "filter", with no field map,
			// so its leaf names must be plain ARN columns. :UNIT_ID is bound after composition.
			ProvideHelper.composeSql(stmt,
					"SELECT COUNT(*) AS CNT FROM ARN",
					"UNIT_ID = :UNIT_ID", "", "", "", fakeItems, null);
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);

			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				lengthHolder.value = rs.getInt("CNT");
			} else {
				lengthHolder.value = 0;
			}

			stmt.close();

			// shiftHolder gets the same filter in marshalled text form next to the count.
			shiftHolder.value = new String(filter.marshal());

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean completeReceive(Object I_NU, VariantHolder<Object> resultHolder,
			VariantHolder<String> warningHolder) throws RemoteException {
		try {
			// Ends receiving straight from "CK" to "RD" without passing through "RG". The task is
			// deregistered and pending stock dropped, then supply is cancelled with the negated
			// ordered quantities.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM AND PROGRESS = :PROGRESS AND "
							+ "CANCELLED = :CANCELLED AND EFFECTIVE = "
							+ ":EFFECTIVE AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt
					.setString("NEW_PROGRESS",
							"RD");
			stmt.setString("PROGRESS", "CK");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			stmt.setString("SUSPENDED", "F");
			// Failure to match "CK", effective, active is thrown as IllogicException.
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve warehouse and BXI_ENABLED
			stmt
					.prepare("SELECT BXI_ENABLED, DEPT_ID, RCV_WAREH_ID "
							+ " FROM ARN "
							+ " WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			rs.next();

			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			if (RCV_WAREH_ID == null) {
				RCV_WAREH_ID = UNIT_ID;
			}
			boolean BXI_ENABLED = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));

			rs.close();

			// Deregister goods receiving task
			deregisterReceivingTask(I_NU);

			// The box form registers -BOX for every non-zero box line, so BOX 10 records -10.
			// Unlike receive, it takes nothing from RCV_BOX.
			if (BXI_ENABLED) {
				// Deregister pending input
				if (!WaiterFactory
						.getWaiter(AssortedStockHome.class).deregisterPending(
						RCV_WAREH_ID, "EP", "ARN", UNIT_ID, ARN_NUM,
						warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Supply to confirm
				RecordSet RCDS_BX_DTL = new RecordSet();
				stmt
						.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
								+ "UNIT_QTY, -BOX AS QTY "
								+ "FROM ARN_BXI WHERE UNIT_ID = :UNIT_ID AND "
								+ "ARN_NUM = :ARN_NUM AND BOX <> 0");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_BX_DTL);

				if (!WaiterFactory
						.getWaiter(SupplyBxiHome.class).register(UNIT_ID,
						"ARN", ARN_NUM, RCDS_BX_DTL, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // BXI_ENABLED = 'F'
				// Deregister pending input
				if (!WaiterFactory.getWaiter(StockHome.class)
						.deregisterPending(RCV_WAREH_ID, "EP", "ARN", UNIT_ID,
								ARN_NUM, warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Settle all to confirm
				RecordSet RCDS_STK_DTL = new RecordSet();
				// The detail form registers -QTY per non-zero line. 12 ordered becomes -12,
				// whatever was received.
				stmt
						.prepare("SELECT A.PROD_ID, - A.QTY AS QTY FROM "
								+ "ARN_DTL A WHERE A.UNIT_ID = :UNIT_ID AND "
								+ "A.ARN_NUM = :ARN_NUM AND A.QTY <> 0");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_STK_DTL);

				if (!WaiterFactory.getWaiter(SupplyHome.class)
						.register(UNIT_ID, "ARN", ARN_NUM, RCDS_STK_DTL,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			stmt.close();

			// A null resultHolder returns true. Otherwise the refreshed note comes from get, as in
			// the other state methods.
			return resultHolder == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							resultHolder, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean restartReceive(Object I_NU, VariantHolder<Object> resultHolder,
			VariantHolder<String> warningHolder) throws RemoteException {
		try {
			// Undoes completeReceive, moving a note from "RD" back to "CK". Pending stock and
			// supply are registered again from the full lines, and the receiving task with
			// AUTO_EXEC false.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) I_NU)[0];
			String ARN_NUM = (String) ((Object[]) I_NU)[1];

			// Update ARN and concurrence processing
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("UPDATE ARN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
							+ "ARN_NUM = :ARN_NUM AND PROGRESS = :PROGRESS AND "
							+ "CANCELLED = :CANCELLED AND EFFECTIVE = "
							+ ":EFFECTIVE AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);
			stmt.setString("NEW_PROGRESS", "CK");
			stmt
					.setString("PROGRESS",
							"RD");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_RESTART_RECEIVE"), DataModel
						.getDefault().getCaption("ARN"), ARN_NUM));
			}

			// Retrieve warehouse and BXI_ENABLED
			stmt
					.prepare("SELECT BXI_ENABLED, DEPT_ID, RCV_WAREH_ID "
							+ " FROM ARN "
							+ " WHERE UNIT_ID = :UNIT_ID AND ARN_NUM = :ARN_NUM");
			stmt.setBigDecimal("UNIT_ID", UNIT_ID);
			stmt.setString("ARN_NUM", ARN_NUM);

			ResultSet rs = stmt.executeQuery();
			rs.next();

			BigDecimal RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
			if (RCV_WAREH_ID == null) {
				RCV_WAREH_ID = UNIT_ID;
			}
			boolean BXI_ENABLED = BoolStr.getBoolean(rs
					.getString("BXI_ENABLED"));

			rs.close();

			if (BXI_ENABLED) {
				// Register pending input
				RecordSet RCDS_BX_DTL = new RecordSet();
				// One set built from full BOX values serves both pending stock and supply. The +10
				// for a box line offsets the -10 completeReceive registered.
				stmt
						.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, "
								+ "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY "
								+ "FROM ARN_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) "
								+ "WHERE A.UNIT_ID = :UNIT_ID AND A.ARN_NUM = :ARN_NUM");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_BX_DTL);

				if (!WaiterFactory
						.getWaiter(AssortedStockHome.class).registerPending(
						RCV_WAREH_ID, "EP", "ARN", UNIT_ID, ARN_NUM,
						RCDS_BX_DTL, false, warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Supply to confirm
				if (!WaiterFactory
						.getWaiter(SupplyBxiHome.class).register(UNIT_ID,
						"ARN", ARN_NUM, RCDS_BX_DTL, warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			} else { // BXI_ENABLED = 'F'
				// Register pending input
				RecordSet RCDS_STK_DTL = new RecordSet();
				// In the detail form, the full QTY of each line goes to both StockHome and
				// SupplyHome, mirroring the negated values of completeReceive.
				stmt
						.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((ARN_DTL A "
								+ "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
								+ "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE "
								+ "A.UNIT_ID = :UNIT_ID AND A.ARN_NUM = :ARN_NUM ");
				stmt.setBigDecimal("UNIT_ID", UNIT_ID);
				stmt.setString("ARN_NUM", ARN_NUM);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						RCDS_STK_DTL);

				if (!WaiterFactory.getWaiter(StockHome.class)
						.registerPending(RCV_WAREH_ID, "EP", "ARN", UNIT_ID,
								ARN_NUM, RCDS_STK_DTL, false, warningHolder)) {
					throw new Exception(warningHolder.value);
				}

				// Supply to confirm
				if (!WaiterFactory.getWaiter(SupplyHome.class)
						.register(UNIT_ID, "ARN", ARN_NUM, RCDS_STK_DTL,
								warningHolder)) {
					throw new Exception(warningHolder.value);
				}
			}

			stmt.close();

			// Update goods receiving task
			registerReceivingTask(I_NU, false);

			// After the task is registered again, the note is re-read when resultHolder is
			// non-null.
			return resultHolder == null ? true
					: WaiterFactory
							.getWaiter(ArticleReturnNoteHome.class).get(I_NU,
							resultHolder, warningHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, warningHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Header query shared by getStructure, get and list. B gives the unit's code and name. C and D
	 * give the department's number (owned by the note's unit) and its name. F1, E and F give the
	 * warehouse's number under the warehouse's own owner and its name. G, H and I, J give operator
	 * and checker. Every join after B is LEFT OUTER, so notes lacking a department, warehouse or
	 * checker are kept with nulls.
	 */
	private static final String ARN_SELECT = "SELECT "
			+ "A.UNIT_ID, B.UNIT_CODE , B.UNIT_NAME, A.ARN_NUM, A.DOC_DATE, A.ARN_TYPE, "
			+ "A.DEPT_ID, C.UNIT_NUM AS DEPT_NUM, D.UNIT_NAME AS DEPT_NAME, "
			+ "A.RCV_WAREH_ID, E.UNIT_NUM AS RCV_WAREH_NUM, F.UNIT_NAME AS RCV_WAREH_NAME, "
			+ "A.ARN_RSN, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, "
			+ "A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_RCV_VAL, "
			+ "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, "
			+ "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
			+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
			+ "FROM ((((((((((ARN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.DEPT_ID = C.UNIT_ID AND "
			+ "A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.DEPT_ID = "
			+ "D.UNIT_ID)) LEFT OUTER JOIN WAREH F1 ON (A.RCV_WAREH_ID = F1.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.WAREH_ID = E.UNIT_ID AND F1.OWNER_ID"
			+ " = E.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID)"
			+ ") LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND "
			+ "A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = "
			+ "H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID"
			+ " AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = "
			+ "J.PRSNL_ID))";

	/**
	 * Detail query used with alias A for ARN_DTL and C for PROD_CLS, the alias get passes to
	 * DocProductClassSQLExtender. The inner joins drop lines whose product or class row is absent.
	 */
	private static final String ARN_DTL_SELECT = "SELECT A.PROD_ID, B.PROD_CODE, B.COLOR_ID, B.EDITION, "
			+ "C.SPEC_GRP_ID, B.SPEC_ID, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, "
			+ "A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL, "
			+ "A.RCV_QTY, A.RCV_VAL, A.REMARKS FROM (ARN_DTL A INNER JOIN PRODUCT B ON "
			+ "(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";

	/**
	 * Box query. Prices come from subquery C, which groups ARN_DTL lines per note and class and
	 * takes MAX of each price column, so a class sold at 8 and 9 shows 9. G is the unit whose id
	 * follows '@' in EGN_STR: "X@12" has '@' at 2 and yields 12, and text without '@' yields NULL.
	 */
	private static final String ARN_BXI_SELECT = "SELECT A.PROD_CLS_ID, "
			+ "B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, "
			+ "A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.LINE_NUM, "
			+ "A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, "
			+ "A.BOX, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, A.RCV_BOX, "
			+ "A.REMARKS FROM ((((ARN_BXI A INNER JOIN PROD_CLS B ON "
			+ "(A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.UNIT_ID, A.ARN_NUM, "
			+ "B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS "
			+ "DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE FROM ARN_DTL A INNER JOIN PRODUCT B "
			+ "ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, A.ARN_NUM, B.PROD_CLS_ID) C "
			+ "ON (A.UNIT_ID = C.UNIT_ID AND A.ARN_NUM = C.ARN_NUM AND A.PROD_CLS_ID = "
			+ "C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) "
			+ " LEFT OUTER JOIN "
			+ "SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, "
			+ "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1,"
			+ " $STRLEN$(A.EGN_STR))), NULL))) ";
}
