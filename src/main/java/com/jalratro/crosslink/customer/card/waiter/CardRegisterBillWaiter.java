/*
 * Serves card register bills: each is a CRB header row with CRB_DTL line rows, both keyed by unit
 * id and document number. Callers pass that key as an Object[] of {unit id, CRB_NUM}. Reads share
 * two SELECT texts, and add and modify write record sets through ResolveHelper. The workflow
 * methods move PROGRESS from PG to CN to CK to EX, or set SUSPENDED or CANCELLED, each through one
 * guarded UPDATE that must match the row. Every call uses TxUnit's connection and the session
 * context for OWNER_ID and USER_ID. On failure each call fills the message and, when writing,
 * calls TxUnit.setRollback; execute finally hands each line's card range to CardHome.register.
 */
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.homeintf.CardRegisterBillHome;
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
import com.jalratro.econnect.util.ExceptionFormat;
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
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state beyond the two SQL constants, so every method works from its arguments,
 * the session context and the database. The workflow methods reload the document through the
 * CardRegisterBillHome waiter rather than calling get on this instance.
 */
public class CardRegisterBillWaiter implements CardRegisterBillHome {

	/**
	 * Header query: the CRB row joined to its unit, plus personnel number and name for the
	 * operator (G, H), checker (I, J) and executor (E, F). The outer joins keep the row when any
	 * of these people is unset, and the SYS_PRSNL_OWNER joins also require the person to belong to
	 * the bill's unit. The text ends in a space, so callers append a WHERE clause straight after
	 * it.
	 */
	private static final String headerSelectSql
			= "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CRB_NUM, A.DOC_DATE, " +
		      "A.PAR_VAL, A.CARD_STATUS, A.TTL_QTY , A.TTL_PAR_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
		      "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, " +
		      "F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, " +
		      "A.REMARKS FROM (((((((CRB A " +
		      "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
		      "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
		      "LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) " +
		      "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
		      "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) " +
		      "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) " +
		      "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID)) ";

	/**
	 * Detail query over CRB_DTL alone; the FROM_CARD_NUM and TO_CARD_NUM of each line are what
	 * execute later hands to CardHome.register. It also ends in a space so a WHERE clause can be
	 * appended directly.
	 */
	private static final String detailSelectSql =
			"SELECT A.UNIT_ID, A.CRB_NUM, A.FROM_CARD_NUM, " +
			"A.TO_CARD_NUM, A.LINE_NUM, A.QTY, A.REMARKS " +
			"FROM CRB_DTL A ";

	public CardRegisterBillWaiter() {
		super();
	}

	/**
	 * Fills a header and a detail record set with the column layout of the two queries, without
	 * rows. A null holder value gets a fresh pair of TransientRecordSets; a caller supplying its
	 * own array may leave either slot null to skip that part.
	 */
	public boolean getStructure(VariantHolder<Object> structures,
			VariantHolder<String> message) throws RemoteException {
		try {
			if (structures.value == null) {
				structures.value = new RecordSet[] {
						/* Header */
						new TransientRecordSet(),
						/* Detail */
						new TransientRecordSet()
				};
			}

			RecordSet headerRs = ((RecordSet[])structures.value)[0];
			RecordSet dtlRs = ((RecordSet[])structures.value)[1];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			/* Get the header structure */
			if (headerRs != null) {
				// The condition 1 = 2 is never true, so the query returns no rows and only its
				// column metadata reaches the record set.
				ns.prepare(headerSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), headerRs);
			}

			/* Get the detail structure */
			if (dtlRs != null) {
				ns.prepare(detailSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), dtlRs);
			}

			return true;
		} catch (Exception e) {
			// Failure is reported through message and a false return, not by throwing.
			ExceptionFormat.format(e, message);
			return false;
		}
	}



	/**
	 * Loads one bill by its {unit id, CRB_NUM} key into a header and a detail record set. It
	 * returns true only when the header row exists; with a null records holder it only tests
	 * existence. Unlike the other methods, any failure is rethrown as RemoteException instead of
	 * being returned as false.
	 */
	public boolean get(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];

			if (records != null && records.value == null) {
				records.value = new RecordSet[] {
						/* Header */
						new TransientRecordSet(),
						/* Detail */
						new TransientRecordSet()
				};
			}

			// With a null records holder both sets stay null, so the header rows are only probed
			// and the detail query is skipped.
			RecordSet headerRs = records == null ? null : ((RecordSet[])records.value)[0];
			RecordSet dtlRs = records == null ? null : ((RecordSet[])records.value)[1];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			boolean result;

			/* Get the header rows */
			ns.prepare(headerSelectSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.CRB_NUM = :CRB_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("CRB_NUM", crbNum);
			ResultSet resultSet = ns.executeQuery();

			if (headerRs != null) {
				RecordSetHelper.loadFromResultSet(resultSet, headerRs);
				result = headerRs.recordCount() > 0;
			} else {
				// Without a header set, one next() call is enough to tell whether the bill exists.
				result = resultSet.next();
			}

			/* Get the detail rows */
			if (dtlRs != null) {
				// The detail query runs whether or not the header was found.
				ns.prepare(detailSelectSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.CRB_NUM = :CRB_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("CRB_NUM", crbNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), dtlRs);
			}

			if (!result) {
				// A missing bill is not an exception: the caller gets false and a
				// MSG_DOC_DOES_NOT_EXIST sentence filled with the CRB caption and the number.
				message.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("CRB"), crbNum);
			}

			return result;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Loads the headers of the session's unit into the RecordSet passed in records.value. The
	 * caller's filters are applied together with the operator's starting date, and the VIEW
	 * privilege is checked first.
	 */
	public boolean list(Object filters, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet rs = (RecordSet)(records.value);
			// Maps each record-set field name to its aliased column in headerSelectSql, so filters
			// written against field names can be turned into SQL on the right table alias.
			HashMap fieldMap = new HashMap();

			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("CRB_NUM", "A.CRB_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("PAR_VAL", "A.PAR_VAL");
			fieldMap.put("CARD_STATUS", "A.CARD_STATUS");
			fieldMap.put("TTL_QTY", "A.TTL_QTY");
			fieldMap.put("TTL_PAR_VAL", "A.TTL_PAR_VAL");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_NUM", "G.PRSNL_NUM");
			fieldMap.put("OPR_NAME", "H.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("CHKR_ID", "A.CHKR_ID");
			fieldMap.put("CHKR_NUM", "I.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "J.FULL_NAME");
			fieldMap.put("CHK_TIME", "A.CHK_TIME");
			fieldMap.put("EXTR_ID", "A.EXTR_ID");
			fieldMap.put("EXTR_NUM", "E.PRSNL_NUM");
			fieldMap.put("EXTR_NAME", "F.FULL_NAME");
			fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
			fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldMap.put("PROGRESS", "A.PROGRESS");
			fieldMap.put("SUSPENDED", "A.SUSPENDED");
			fieldMap.put("CANCELLED", "A.CANCELLED");
			fieldMap.put("REMARKS", "A.REMARKS");

			// The unit is always the session's OWNER_ID, bound after the SQL is composed, so the
			// list never shows another unit's bills.
			StringBuffer filterBuffer = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome userPaHome =
					WaiterFactory.getWaiter(SysUserPaHome.class);
			// getStartingDate may leave this null, meaning no lower bound on DOC_DATE.
			VariantHolder startingDate = new VariantHolder();

			// A refusal leaves its reason in message; throwing it sends control to the catch,
			// which returns false.
			if (!userPaHome.validate(null, "CARD_REGISTER_BILL_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			if (!userPaHome.getStartingDate(null, startingDate, message)) {
				throw new Exception((message.value));
			}

			if (startingDate.value != null) {
				// filterBuffer starts non-empty, so the AND is always added here.
				if (filterBuffer.length() > 0) {
					filterBuffer.append(" AND ");
				}
				// The date is written into the SQL text as an eight-digit yyyyMMdd literal (year,
				// month, day) inside $STRTODATE$(...), not bound as a parameter.
				filterBuffer.append("(A.DOC_DATE >= $STRTODATE$('" +
						(new SimpleDateFormat("yyyyMMdd")).format((Date)(startingDate.value)) + "'))");
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// composeSql prepares ns from the header query, the base filter and the caller's
			// filters translated through fieldMap; that is why :UNIT_ID can only be bound after
			// this call.
			ProvideHelper.composeSql(ns, headerSelectSql, filterBuffer.toString(), "", "",
					"CRB_NUM", filters, fieldMap);
			ns.setBigDecimal("UNIT_ID", ownerId);
			ResultSet resultSet = ns.executeQuery();

			RecordSetHelper.loadFromResultSet(resultSet, rs);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Inserts a new bill from a two-element DeltaRecordSet array {header, detail}. On success
	 * keyOut holds {owner id, number} and recordsOut the saved header and lines. On failure
	 * message is filled, the transaction is marked for rollback, and false is returned.
	 */
	public boolean add(Object keyIn, Object records, VariantHolder<Object> keyOut,
			VariantHolder<Object> recordsOut, VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet headerRs = ((DeltaRecordSet[])records)[0];
			DeltaRecordSet dtlRs = ((DeltaRecordSet[])records)[1];

			// Exactly one header record in state 1 is accepted; anything else raises
			// IllegalArgumentException and ends in the catch.
			if (headerRs.recordCount() != 1 ||
					headerRs.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			// The bill always belongs to the session's unit; keyIn[0] is never read.
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome userPaHome =
					WaiterFactory.getWaiter(SysUserPaHome.class);
			String crbNum;

			/* Validate operator's privileges */
			if (!userPaHome.validate(null, "CARD_REGISTER_BILL_ADD", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			/* Get document number */
			if (keyIn == null || ((Object [])keyIn)[1] == null) {
				SysRefNumberHome refNumberHome =
						WaiterFactory.getWaiter(SysRefNumberHome.class);
				crbNum = (String)refNumberHome.fetch("CRB_NUM", ownerId, 1);
			} else {
				crbNum = (String)((Object [])keyIn)[1];
			}
			keyOut.value = new Object [] {
					ownerId,
					crbNum
			};

			/* The authoritative time when operate this document */
			SysInformationHome informationHome =
					WaiterFactory.getWaiter(SysInformationHome.class);
			// The time comes from SysInformationHome.now(), not the local clock, and the same
			// value may fill both DOC_DATE and OP_TIME.
			Date optime = informationHome.now();

			/*  calculate ttl_par_val */

			BigDecimal ttlParVal = null;

			// TTL_PAR_VAL is the sum over all lines of QTY × PAR_VAL, with each product rounded
			// half-up to two decimals before it is added. For example, PAR_VAL 2.5 with lines of
			// QTY 4 and 6 gives 10.00 + 15.00 = 25.00. Without a PAR_VAL or without lines, the
			// total is null.
			if (!headerRs.getNewRecord(0).getField("PAR_VAL").isNull() && dtlRs.recordCount() > 0) {
				BigDecimal parVal = headerRs.getNewRecord(0).getField("PAR_VAL").getNumber();
				BigDecimal recordValue = null;
				ttlParVal = BigDecimal.ZERO;;
				for (int i = 0; i < dtlRs.recordCount(); i++) {
					BigDecimal qty = dtlRs.getNewRecord(i).getField("QTY").getNumber();
					// The product is computed in double and converted back to BigDecimal, so the
					// rounding applies to the double result.
					ttlParVal = ttlParVal.add(
							new BigDecimal(qty.doubleValue() * parVal.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
				}

				headerRs.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(ttlParVal);
			} else {
				headerRs.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(null);
			}

			/* Fill the columns for the header record */
			if (headerRs.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headerRs.getNewRecord(0).getField("DOC_DATE").setDate(optime);
			}
			String status = headerRs.getNewRecord(0).getField("CARD_STATUS").getString();
			// Only E and B are kept as CARD_STATUS; any other value is replaced by E.
			if (!status.equals("E") && !status.equals("B")) {
				headerRs.getNewRecord(0).getField("CARD_STATUS").setString("E");
			}
			// TTL_QTY starts at zero and is replaced below by the aggregate of the saved lines, so
			// a bill without lines keeps zero.
			headerRs.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			// The operator fields come from the session topics USER_ID, USER_NUMBER and USER_NAME
			// and override anything the client sent.
			headerRs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			headerRs.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession()
					.getContext().getTopic("USER_NUMBER"));
			headerRs.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession()
					.getContext().getTopic("USER_NAME"));
			headerRs.getNewRecord(0).getField("OP_TIME").setTimestamp(optime);
			// A new bill starts as not effective, at progress PG, not suspended and not cancelled.
			// This is the state the later modify, remove and confirm guards require.
			headerRs.getNewRecord(0).getField("EFFECTIVE").setString("F");
			headerRs.getNewRecord(0).getField("PROGRESS").setString("PG");
			headerRs.getNewRecord(0).getField("SUSPENDED").setString("F");
			headerRs.getNewRecord(0).getField("CANCELLED").setString("F");

			/* Save the header record */
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CRB";
			resolveHelper.option = 1;

			// The key map is set once as foreignKeyValues and reused by the detail save below,
			// since the same helper object saves both tables.
			HashMap currentKey = new HashMap();
			currentKey.put("UNIT_ID", ownerId);
			currentKey.put("CRB_NUM", crbNum);
			resolveHelper.foreignKeyValues = currentKey;
			// The checker and executor columns are left out of the insert; only check and execute
			// write them.
			resolveHelper.omitFields = new String [] {
					"CHKR_ID",
					"CHK_TIME",
					"EXTR_ID",
					"EXEC_TIME"
			};
			resolveHelper.save(headerRs);

			/* Save the detail records */
			if (dtlRs.recordCount() > 0) {
				// Switching only the table keeps the key map and omitted fields set for the header
				// save.
				resolveHelper.table = "CRB_DTL";
				resolveHelper.save(dtlRs);

				ResolveHelper.Aggregate[] aggs = {
						new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY")
				};
				// The Aggregate pairs QTY with TTL_QTY for CRB, and results[0] is copied into the
				// header record so the returned header shows the new total.
				Object[] results = resolveHelper.aggregate(aggs, "CRB");

				/* Update CRB 's total quantity */
				if (headerRs.recordCount() == 1) {
					headerRs.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)results[0]);
				}
			}

			// Three sets are returned; only the first two are filled and the third stays empty.
			DeltaRecordSet [] deltaRecordSets = new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()
			};
			RecordSetHelper.saveToDeltaRecordSet(headerRs, deltaRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(dtlRs, deltaRecordSets[1]);
			recordsOut.value = deltaRecordSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Rewrites an existing bill from {header, detail} delta sets while it is at progress PG. keyIn
	 * is the key the client holds, and currentKey, if set, is the key the bill should end up with.
	 * When the two differ, the header and its lines are renamed first. Totals are recomputed after
	 * the save, and recordsOut returns the saved data.
	 */
	public boolean modify(Object keyIn, Object records, VariantHolder<Object> currentKey,
			VariantHolder<Object> recordsOut, VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet headerRs = ((DeltaRecordSet[])records)[0];
			DeltaRecordSet dtlRs = ((DeltaRecordSet[])records)[1];

			// Exactly one header record in state 2 is accepted.
			if (headerRs.recordCount() != 1 ||
					headerRs.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			BigDecimal ownerId = (BigDecimal)((Object [])keyIn)[0];

			// The key's unit must equal the session's OWNER_ID. BigDecimal.equals also compares
			// scale, so 12 and 12.0 count as different here.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome =
					WaiterFactory.getWaiter(SysUserPaHome.class);

			/* Validate operator's privileges */
			if (!userPaHome.validate(null, "CARD_REGISTER_BILL_MODIFY", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			// With no target key the bill keeps keyIn, and currentKey.value is set so the caller
			// gets the key back.
			if (currentKey.value == null) {
				currentKey.value = keyIn;
			} else {
				BigDecimal crtOwnerId = (BigDecimal)((Object [])currentKey.value)[0];
				String crtCRBNum = (String)((Object [])currentKey.value)[1];

				// The unit is compared with compareTo, which ignores scale, and the number with
				// equals. Only a real difference triggers the rename.
				if (!(((BigDecimal)((Object [])keyIn)[0]).compareTo(crtOwnerId) == 0 &&
						((String)((Object [])keyIn)[1]).equals(crtCRBNum))) {
					resolveHelper.table = "CRB";
					// childTables makes changeKey carry the CRB_DTL lines along. It is cleared
					// right after so the later saves work only on their own table.
					resolveHelper.childTables = new String [] {"CRB_DTL"};
					resolveHelper.changeKey(keyIn, currentKey.value);
					resolveHelper.childTables = null;
				}
			}

			// From here on, the possibly renamed key is used everywhere.
			BigDecimal crtOwnerId = (BigDecimal)((Object [])currentKey.value)[0];
			String crtCRBNum = (String)((Object [])currentKey.value)[1];

			/* Check document progress */
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// A no-change UPDATE serves as a guard: it matches exactly one row only if the bill is
			// at PG and neither suspended nor cancelled. Any other count throws
			// MSG_DOC_CAN_NOT_BE_MODIFIED, and the rollback also undoes a rename made above.
			ns.prepare("UPDATE CRB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", crtOwnerId);
			ns.setString("CRB_NUM", crtCRBNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("CRB"), crtCRBNum));
			}

			/* The authoritative time when operate this document */
			SysInformationHome informationHome =
					WaiterFactory.getWaiter(SysInformationHome.class);
			Date optime = informationHome.now();

			/* Fill the columns for the header record */
			if (headerRs.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headerRs.getNewRecord(0).getField("DOC_DATE").setDate(optime);
			}

			String status = headerRs.getNewRecord(0).getField("CARD_STATUS").getString();
			if (!status.equals("E") && !status.equals("B")) {
				headerRs.getNewRecord(0).getField("CARD_STATUS").setString("E");
			}

			// Every modification re-stamps the operator and OP_TIME with the current user and
			// time.
			headerRs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			headerRs.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession()
					.getContext().getTopic("USER_NUMBER"));
			headerRs.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession()
					.getContext().getTopic("USER_NAME"));
			headerRs.getNewRecord(0).getField("OP_TIME").setTimestamp(optime);

			/* Save the header record */
			resolveHelper.table = "CRB";
			resolveHelper.option = 1;

			HashMap tmpKey = new HashMap();
			tmpKey.put("UNIT_ID", crtOwnerId);
			tmpKey.put("CRB_NUM", crtCRBNum);
			resolveHelper.foreignKeyValues = tmpKey;
			// Unlike add, TTL_QTY is also omitted, so the header save leaves the stored total
			// alone until the aggregate below updates it.
			resolveHelper.omitFields = new String [] {
					"TTL_QTY",
					"CHKR_ID",
					"CHK_TIME",
					"EXTR_ID",
					"EXEC_TIME"
			};
			resolveHelper.save(headerRs);

			/* Save the detail records */
			if (dtlRs.recordCount() > 0) {
				resolveHelper.table = "CRB_DTL";
				resolveHelper.save(dtlRs);

				ResolveHelper.Aggregate[] aggs = {
						new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY")
				};
				Object[] results = resolveHelper.aggregate(aggs, "CRB");

				/* Update CRB's total quantity */
				if (headerRs.recordCount() == 1) {
					headerRs.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)results[0]);
				}
			}

			/*  calculate ttl_par_val */

			BigDecimal ttlParVal = null;

			// Here TTL_PAR_VAL is PAR_VAL × TTL_QTY, rounded half-up to two decimals once; for
			// example, 2.5 × 10 gives 25.00. If either value is null, the total is null and is
			// written as null.
			if (!headerRs.getNewRecord(0).getField("PAR_VAL").isNull() && !headerRs.getNewRecord(0).getField("TTL_QTY").isNull()) {
				BigDecimal parVal = headerRs.getNewRecord(0).getField("PAR_VAL").getNumber();
				ttlParVal = new BigDecimal(parVal.doubleValue() * headerRs.getNewRecord(0).getField("TTL_QTY").getNumber()
					.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
			}

			headerRs.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(ttlParVal);

			/* Update CRB's ttl_par_val */
			ns.prepare("UPDATE CRB SET TTL_PAR_VAL = :TTL_PAR_VAL WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", crtOwnerId);
			ns.setString("CRB_NUM", crtCRBNum);
			ns.setBigDecimal("TTL_PAR_VAL", ttlParVal);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("CRB"), crtCRBNum));
			}

			DeltaRecordSet [] deltaRecordSets = new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()
			};
			RecordSetHelper.saveToDeltaRecordSet(headerRs, deltaRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(dtlRs, deltaRecordSets[1]);
			recordsOut.value = deltaRecordSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a bill and its lines. This is allowed only at progress PG or CN and only while the
	 * bill is neither suspended nor cancelled; the deletion is then audited.
	 */
	public boolean remove(Object key, VariantHolder<String> message) throws
			RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome =
					WaiterFactory.getWaiter(SysUserPaHome.class);

			/* Validate operator's privileges */
			if (!userPaHome.validate(null, "CARD_REGISTER_BILL_DELETE", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			/* Check document progress */
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// A no-change guard UPDATE; a count other than 1 means the bill is missing or in a
			// state that may not be deleted.
			ns.prepare("UPDATE CRB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) " +
					"AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");

			if (ns.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}

			/* Remove the records from the database */
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CRB";
			// childTables makes removeByKey also delete the key's CRB_DTL lines along with the
			// header.
			resolveHelper.childTables = new String [] {"CRB_DTL"};
			resolveHelper.removeByKey(key);

			/* Write an audit record for the deleted CRB */
			Object[] auditData = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), crbNum};
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "CARD_REGISTER_BILL_DELETE", auditData);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from PG to CN. With a null records holder it returns true; otherwise it reloads
	 * the bill through get and returns that result.
	 */
	public boolean confirm(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			/* Validate operator's privileges */
			if (!userPaHome.
					validate(null, "CARD_REGISTER_BILL_CONFIRM", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			/* Check whether the document has detail records */

			SysParameterHome parameterHome = WaiterFactory.
					getWaiter(SysParameterHome.class);
			// The system parameter DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is read as a
			// PatternedCodeTable and looked up for CRB. A true entry makes confirmation refuse a
			// bill that has no lines.
			PatternedCodeTable pct = new PatternedCodeTable(parameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));

			if (BoolStr.getBoolean(
					pct.get(
					new String[] {"CRB"}, null))) {
				ns.prepare("SELECT COUNT(*) AS CNT FROM CRB_DTL " +
						"WHERE UNIT_ID = :UNIT_ID AND CRB_NUM = :CRB_NUM");
				ns.setBigDecimal("UNIT_ID", ownerId);
				ns.setString("CRB_NUM", crbNum);

				ResultSet rs = ns.executeQuery();

				// Confirmation fails when the count row is missing or CNT is 0; the message is set
				// before throwing, so it already holds the final text.
				if (!rs.next() || rs.getInt("CNT") == 0) {
					message.value = MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("CRB"), crbNum);
					throw new Exception(message.value);
				}
				rs.close();
			}

			/* Check document progress */
			ns.prepare("UPDATE CRB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CN");

			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}

			/* Broadcast a message to CRB CONFIRM */
			SysMessageHome messageHome =
					WaiterFactory.getWaiter(SysMessageHome.class);
			// The last argument packs the key as text; for example, unit 7 and number R1 give
			// "UNIT_ID=7;CRB_NUM=R1".
			messageHome.broadcast("CARD_REGISTER_BILL_CONFIRMED",
					ownerId, Global.UNKNOWN_ID, new Object[] {crbNum},
					"UNIT_ID=" + ownerId + ";CRB_NUM=" + crbNum);

			// The reloaded bill reflects the new progress. If the reload fails, the method returns
			// false even though the state change has already been made.
			return records == null ? true :
					WaiterFactory.getWaiter(CardRegisterBillHome.class).
					get(key, records, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns a bill at CN to PG so that modify accepts it again; no broadcast or audit is
	 * written.
	 */
	public boolean redo(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			/* Validate operator's privileges */
			if (!userPaHome.
					validate(null, "CARD_REGISTER_BILL_REDO", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			/* Check document progress */
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE CRB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "PG");

			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}

			return records == null ? true :
					WaiterFactory.getWaiter(CardRegisterBillHome.class).
					get(key, records, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from CN to CK, stamping CHKR_ID with the session's USER_ID and CHK_TIME with
	 * the server time. It then broadcasts CARD_REGISTER_BILL_CHECKED and audits the step.
	 */
	public boolean check(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			/* Validate operator's privileges */
			if (!userPaHome.
					validate(null, "CARD_REGISTER_BILL_CHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			/* The authoritative time when operate this document */
			SysInformationHome informationHome =
					WaiterFactory.getWaiter(SysInformationHome.class);
			Date optime = informationHome.now();

			/* Check document progress */
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE CRB SET PROGRESS = :NEW_PROGRESS,  CHKR_ID = :CHKR_ID, " +
					"CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CK");
			ns.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			// The Date is converted to a Timestamp through its millisecond value.
			ns.setTimestamp("CHK_TIME", new Timestamp(optime.getTime()));

			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}

			/* Broadcast a message to CRB CHECK */
			SysMessageHome messageHome =
					WaiterFactory.getWaiter(SysMessageHome.class);
			messageHome.broadcast("CARD_REGISTER_BILL_CHECKED",
					ownerId, Global.UNKNOWN_ID, new Object[] {crbNum},
					"UNIT_ID=" + ownerId + ";CRB_NUM=" + crbNum);
             /* Write an audit record to check   CRB */

			Object[] auditData = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					crbNum
			};
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "CARD_REGISTER_BILL_CHECK", auditData);

			return records == null ? true :
					WaiterFactory.getWaiter(CardRegisterBillHome.class).
					get(key, records, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from CK back to CN and clears CHKR_ID and CHK_TIME, so a later check stamps
	 * them afresh.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			/* Validate operator's privileges */
			if (!userPaHome.
					validate(null, "CARD_REGISTER_BILL_UNCHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			/* Check document progress */
			ns.prepare("UPDATE CRB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, " +
					"CHK_TIME = NULL " +
					"WHERE UNIT_ID = :UNIT_ID AND CRB_NUM = :CRB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CN");

			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}

             /* Write an audit record to uncheck   CRB */

			Object[] auditData = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					crbNum
			};
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "CARD_REGISTER_BILL_UNCHECK", auditData);

			return records == null ? true :
					WaiterFactory.getWaiter(CardRegisterBillHome.class).
					get(key, records, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T at any progress except EX. Every other workflow UPDATE here requires
	 * SUSPENDED = 'F', so a suspended bill is frozen until resume.
	 */
	public boolean suspend(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			/* Validate operator's privileges */
			if (!userPaHome.
					validate(null, "CARD_REGISTER_BILL_SUSPEND", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			/* Check document progress */
			ns.prepare(
					"UPDATE CRB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("PROGRESS", "EX");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_SUSPENDED", "T");

			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}
			Object[] auditData = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					crbNum
			};
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "CARD_REGISTER_BILL_SUSPEND", auditData);
			return records == null ? true :
					WaiterFactory.getWaiter(CardRegisterBillHome.class).
					get(key, records, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED at any progress, as long as the bill is not cancelled.
	 */
	public boolean resume(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {

			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			/* Validate operator's privileges */
			if (!userPaHome.
					validate(null, "CARD_REGISTER_BILL_RESUME", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			/* Check document progress */
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					"UPDATE CRB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CRB_NUM = :CRB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("SUSPENDED", "T");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_SUSPENDED", "F");

			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}

			Object[] auditData = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					crbNum
			};
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "CARD_REGISTER_BILL_RESUME", auditData);

			return records == null ? true :
					WaiterFactory.getWaiter(CardRegisterBillHome.class).
					get(key, records, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets CANCELLED to T at progress PG, CN or CK. Nothing in this class sets it back, and every
	 * guard requires CANCELLED = 'F', so a cancelled bill is final here.
	 */
	public boolean abolish(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			/* Validate operator's privileges */
			if (!userPaHome.
					validate(null, "CARD_REGISTER_BILL_ABOLISH", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			/* Check document progress */
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE CRB SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) " +
					"AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("PROG_3", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_CANCELLED", "T");

			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}
			Object[] auditData = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					crbNum
			};
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "CARD_REGISTER_BILL_ABOLISH", auditData);

			return records == null ? true :
					WaiterFactory.getWaiter(CardRegisterBillHome.class).
					get(key, records, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a bill from CK to EX, marking it EFFECTIVE and stamping the executor and time. It then
	 * registers the cards of every line with CardHome, broadcasts the execution and writes an
	 * audit record.
	 */
	public boolean execute(Object key, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)((Object [])key)[0];
			String crbNum = (String)((Object [])key)[1];
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
				throw new IllegalArgumentException();
			}

			/* Validate operator's privileges */
			if (!userPaHome.
					validate(null, "CARD_REGISTER_BILL_EXECUTE", Global.UNKNOWN_ID, message)) {
				throw new Exception((message.value));
			}

			/* The authoritative time when operate this document */
			SysInformationHome informationHome =
					WaiterFactory.getWaiter(SysInformationHome.class);
			Date optime = informationHome.now();
			BigDecimal userId = (BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");

			/* Check document progress */
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					"UPDATE CRB SET PROGRESS = :NEW_PROGRESS, " +
					"EFFECTIVE = :NEW_EFFECTIVE," +
					"EXTR_ID = :EXTR_ID, " +
					"EXEC_TIME = :EXEC_TIME " +
					"WHERE UNIT_ID = :UNIT_ID AND CRB_NUM = :CRB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "EX");
			ns.setString("NEW_EFFECTIVE", "T");
			ns.setBigDecimal("EXTR_ID", userId);
			ns.setTimestamp("EXEC_TIME", new Timestamp(optime.getTime()));

			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
						DataModel.getDefault().getCaption("CRB"), crbNum));
			}

			/* get crb par_val , status and detail */

			ns.prepare("SELECT PAR_VAL, CARD_STATUS FROM CRB WHERE UNIT_ID = :UNIT_ID " +
					"AND CRB_NUM = :CRB_NUM");
			ns.setBigDecimal("UNIT_ID",ownerId);
			ns.setString("CRB_NUM", crbNum);
			ResultSet rs = ns.executeQuery();

			// The row exists because the UPDATE above has just matched it, so the result of next()
			// is not checked.
			rs.next();
			BigDecimal parVal = rs.getBigDecimal("PAR_VAL");
			String status = rs.getString("CARD_STATUS");

			CardHome cardHome = WaiterFactory.getWaiter(CardHome.class);
			// One map is shared by all lines. PAR_VAL and CARD_STATUS are set once, while the card
			// range is overwritten for each line before its register call.
			HashMap parameters = new HashMap();

			ns.prepare(
					"SELECT FROM_CARD_NUM, TO_CARD_NUM FROM CRB_DTL " +
					"WHERE UNIT_ID = :UNIT_ID AND CRB_NUM = :CRB_NUM");
			ns.setBigDecimal("UNIT_ID", ownerId);
			ns.setString("CRB_NUM", crbNum);

			ResultSet dtlRs = ns.executeQuery();
			parameters.put("PAR_VAL", parVal);
			parameters.put("CARD_STATUS", status);
			while(dtlRs.next()){
				parameters.put("FROM_CARD_NUM", dtlRs.getString("FROM_CARD_NUM"));
				parameters.put("TO_CARD_NUM", dtlRs.getString("TO_CARD_NUM"));
				// The first line that CardHome.register refuses stops the loop; its reason in
				// message becomes the error, and the catch marks the transaction for rollback.
				if(!cardHome.register(parameters,message)){
					throw new Exception((message.value));
				}
			}
			dtlRs.close();


			/* Broadcast a message to CRB EXECUTE */
			SysMessageHome messageHome =
					WaiterFactory.getWaiter(SysMessageHome.class);
			messageHome.broadcast("CARD_REGISTER_BILL_EXECUTED",
					ownerId, Global.UNKNOWN_ID, new Object[] {crbNum},
					"UNIT_ID=" + ownerId + ";CRB_NUM=" + crbNum);
			Object[] auditData = {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					crbNum
			};
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "CARD_REGISTER_BILL_EXECUTE", auditData);

			return records == null ? true :
					WaiterFactory.getWaiter(CardRegisterBillHome.class).
					get(key, records, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Counts the bills of one unit that are waiting for a step, chosen by the suffix of homeName,
	 * and returns the conditions used as a marshalled filter. The unit id is read from key[1]. Any
	 * exception returns false without setting message.
	 */
	public boolean enquireTodo(Object key, String homeName, BigDecimal[] options,
			VariantHolder<Integer> todoCount, VariantHolder<String> filter,
			VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal)((Object [])key)[1];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ConditionTree tree = new ConditionTree();

			tree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode node;

			// For example, a homeName ending in TO_CHECK counts bills at CN, and one ending in
			// TO_EXECUTE counts bills at CK.
			if (homeName.endsWith("TO_CONFIRM")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("PG");
				tree.addChildLast(tree.getRoot(), node);
			} else if (homeName.endsWith("TO_CHECK")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CN");
				tree.addChildLast(tree.getRoot(), node);
			} else if (homeName.endsWith("TO_EXECUTE")) {
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CK");
				tree.addChildLast(tree.getRoot(), node);
			} else {
				// Any other suffix adds a PROGRESS condition with operator ISN and no value.
				node = new ConditionLeafNode("PROGRESS", 22, "ISN");
				tree.addChildLast(tree.getRoot(), node);
			}

			// Every case also requires the bill to be neither cancelled nor suspended.
			node = new ConditionLeafNode("CANCELLED", 22, "=");
			node.setString("F");
			tree.addChildLast(tree.getRoot(), node);

			node = new ConditionLeafNode("SUSPENDED", 22, "=");
			node.setString("F");
			tree.addChildLast(tree.getRoot(), node);

			HashMap parameters = new HashMap();
			parameters.put("filter", tree);
			// The tree travels to composeSql under the key "filter", with no field map, and is
			// combined with the UNIT_ID condition.
			ProvideHelper.composeSql(ns, "SELECT COUNT(*) AS CNT FROM CRB",
					"UNIT_ID = :UNIT_ID", "", "", "", parameters, null);
			ns.setBigDecimal("UNIT_ID", unitId);
			ResultSet rs = ns.executeQuery();

			if (rs.next()) {
				todoCount.value = rs.getInt("CNT");
			} else {
				todoCount.value = 0;
			}

			ns.close();

			// The same tree is marshalled into filter.value, so the caller gets the exact
			// conditions behind the count.
			filter.value = new String(tree.marshal());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
