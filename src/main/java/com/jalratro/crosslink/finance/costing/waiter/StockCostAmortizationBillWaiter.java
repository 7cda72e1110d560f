/*
 * Serves a two-table bill to remote callers: a CMB header row and its CMB_DTL lines, both keyed by
 * unit id and bill number. It offers layout and record reads, filtered listing, add, modify and
 * delete, plus a set of state transitions. Every key is an Object[] of {unit id as BigDecimal,
 * bill number as String}, and all SQL runs on the shared TxUnit connection. PROGRESS moves PG to
 * CN (confirm), back by redo, CN to CK (check), back by uncheck, and CK to PS (post), while
 * SUSPENDED and CANCELLED are separate F/T flags. Each step is a conditional UPDATE whose WHERE
 * names the expected prior state, so zero updated rows means the bill is missing or in the wrong
 * state. Failures become errorMessage text with a false return and a rollback mark; get throws
 * RemoteException instead, and enquireTodo just returns false.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostAmortizationBillHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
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
import com.jalratro.econnect.util.IllogicException;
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
 * Every operation except getStructure, get and enquireTodo first calls SysUserPaHome.validate for
 * a STOCK_COST_AMORTIZATION_BILL_* right on the unit concerned. If the right is refused, the
 * operation throws with the message validate wrote.
 */
public class StockCostAmortizationBillWaiter implements
		StockCostAmortizationBillHome {
	/**
	 * Shared header query: CMB (alias A) inner-joined to SYS_UNIT, so a bill whose unit row is
	 * missing never appears. It is left-joined twice each for operator, checker and poster
	 * (OPR_ID, CHKR_ID, ACCK_ID): SYS_PRSNL_OWNER gives the person's number within the bill's unit
	 * and SYS_PRSNL the full name. A null person id yields null number and name instead of
	 * dropping the row. The text has no WHERE and ends in a space, so callers append a clause
	 * directly.
	 */
	private final static String billHeaderSelect;

	static {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, ");
		stringBuilder.append("A.CMB_NUM, A.DOC_DATE, A.FSCL_DATE, ");
		stringBuilder.append("A.CAM_TYPE, A.COST_GRP_ID, A.TTL_QTY, A.TTL_AMOR,  ");
		stringBuilder.append("A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, ");
		stringBuilder.append("E.FULL_NAME AS OPR_NAME, A.OP_TIME, ");
		stringBuilder.append("A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, ");
		stringBuilder.append("G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, ");
		stringBuilder.append("A.ACCK_ID, H.PRSNL_NUM AS ACCK_NUM, ");
		stringBuilder.append("I.FULL_NAME AS ACCK_NAME, A.POST_TIME, ");
		stringBuilder.append("A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, ");
		stringBuilder.append("A.CANCELLED, A.REMARKS ");
		// The seven opening parentheses match the seven joins, each closed by the "))" ending its
		// ON clause; adding or removing a join means changing this count as well.
		stringBuilder.append("FROM (((((((CMB A ");
		stringBuilder
				.append("INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID)) ");
		stringBuilder
				.append("LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) ");
		stringBuilder
				.append("LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) ");
		stringBuilder
				.append("LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) ");
		stringBuilder
				.append("LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) ");
		stringBuilder
				.append("LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.ACCK_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) ");
		stringBuilder
				.append("LEFT OUTER JOIN SYS_PRSNL I ON (A.ACCK_ID = I.PRSNL_ID)) ");
		billHeaderSelect = stringBuilder.toString();
	}

	/**
	 * Line query: CMB_DTL (alias A) inner-joined to PROD_CLS (alias B) for product class code and
	 * name, so a line whose class is missing is not returned. Like the header query it carries no
	 * WHERE; get runs it through DocProductClassSQLExtender with alias "B" before appending one.
	 */
	private final static String billDetailSelect;

	static {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder
				.append("SELECT A.LINE_NUM, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, A.AMOR, ");
		stringBuilder
				.append("A.ORG_UNIT_COST, A.CUR_UNIT_COST, A.QTY, A.REMARKS ");
		stringBuilder.append("FROM (CMB_DTL A ");
		stringBuilder
				.append("INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID))");
		billDetailSelect = stringBuilder.toString();
	}

	public StockCostAmortizationBillWaiter() {
	}

	/**
	 * Fills record sets with column layouts only. When set, recordSets.value must be a RecordSet[]
	 * whose slot 0 is the header and slot 1 the lines. A null slot is skipped, so a caller can ask
	 * for just one layout. When value is null, two TransientRecordSets are created and handed back
	 * through the holder.
	 */
	public boolean getStructure(VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}
			RecordSet billHeader = ((RecordSet[]) recordSets.value)[0];
			RecordSet billDetail = ((RecordSet[]) recordSets.value)[1];

			NamedStatement smtHelper = new NamedStatement(TxUnit
					.getConnection());
			if (billHeader != null) {
				// "WHERE 1 = 2" matches no row, so loadFromResultSet sees only the result's
				// columns and the record set ends up empty but shaped like the real query.
				smtHelper.prepare(billHeaderSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(smtHelper.executeQuery(),
						billHeader);
			}
			if (billDetail != null) {
				smtHelper.prepare(billDetailSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(smtHelper.executeQuery(),
						billDetail);
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			return false;
		}
	}

	/**
	 * Loads one bill by key. With recordSets null it only tests existence: the header query runs,
	 * rs.next() decides the result, and no line query is made. Otherwise header and lines go into
	 * slots 0 and 1, and the line query runs even when no header was found, leaving an empty set.
	 * A missing bill returns false with a formatted MSG_DOC_DOES_NOT_EXIST message naming the CMB
	 * caption and bill number. Any exception is rethrown as RemoteException rather than written to
	 * errorMessage.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			if (recordSets != null && recordSets.value == null)
				recordSets.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };

			RecordSet billHeader = (recordSets != null) ? ((RecordSet[]) recordSets.value)[0]
					: null;
			RecordSet billDetail = (recordSets != null) ? ((RecordSet[]) recordSets.value)[1]
					: null;

			boolean isOK = false;

			NamedStatement smtHelper = new NamedStatement(TxUnit
					.getConnection());

			smtHelper.prepare(billHeaderSelect
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CMB_NUM = :CMB_NUM");
			smtHelper.setBigDecimal("UNIT_ID", unitId);
			smtHelper.setString("CMB_NUM", cmbNum);
			ResultSet rs = smtHelper.executeQuery();
			if (billHeader != null) {
				RecordSetHelper.loadFromResultSet(rs, billHeader);
				isOK = billHeader.recordCount() > 0;
			} else {
				isOK = rs.next();
			}
			if (billDetail != null) {
				// The line SQL is extended by DocProductClassSQLExtender with the formula kept for
				// "CMB", applied to the PROD_CLS alias B. UNIT_ID and CMB_NUM are bound again
				// after this second prepare.
				String billDetailSQL = DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("CMB"),
						billDetailSelect, "B");
				smtHelper.prepare(billDetailSQL
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.CMB_NUM = :CMB_NUM");
				smtHelper.setBigDecimal("UNIT_ID", unitId);
				smtHelper.setString("CMB_NUM", cmbNum);
				RecordSetHelper.loadFromResultSet(smtHelper.executeQuery(),
						billDetail);
			}
			if (!isOK)
				errorMessage.value = MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("CMB"), cmbNum);
			return isOK;
		} catch (Exception ex) {
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}

	/**
	 * Lists bill headers of the session's unit (OWNER_ID topic) into the single RecordSet held in
	 * recordSets.value, which the caller must supply. Here it is a lone set, not the array get
	 * uses. The caller's filter is turned into SQL by ProvideHelper.composeSql with fieldNames,
	 * and the VIEW right is checked against the session unit. Failures return false with
	 * errorMessage set but mark no rollback.
	 */
	public boolean list(Object filter, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			RecordSet result = (RecordSet) recordSets.value;

			// Maps each column name a filter may use to its qualified column in billHeaderSelect,
			// including the joined person columns. A new header column has to be added both to the
			// query and to this map before filters can refer to it.
			HashMap fieldNames = new HashMap();
			fieldNames.put("UNIT_ID", "A.UNIT_ID");
			fieldNames.put("UNIT_CODE", "B.UNIT_CODE");
			fieldNames.put("UNIT_NAME", "B.UNIT_NAME");
			fieldNames.put("CMB_NUM", "A.CMB_NUM");
			fieldNames.put("DOC_DATE", "A.DOC_DATE");
			fieldNames.put("FSCL_DATE", "A.FSCL_DATE");
			fieldNames.put("CAM_TYPE", "A.CAM_TYPE");
			fieldNames.put("COST_GRP_ID", "A.COST_GRP_ID");
			fieldNames.put("TTL_QTY", "A.TTL_QTY");
			fieldNames.put("TTL_AMOR", "A.TTL_AMOR");
			fieldNames.put("OPR_ID", "A.OPR_ID");
			fieldNames.put("OPR_NUM", "D.PRSNL_NUM");
			fieldNames.put("OPR_NAME", "E.FULL_NAME");
			fieldNames.put("OP_TIME", "A.OP_TIME");
			fieldNames.put("CHKR_ID", "A.CHKR_ID");
			fieldNames.put("CHKR_NUM", "F.PRSNL_NUM");
			fieldNames.put("CHKR_NAME", "G.FULL_NAME");
			fieldNames.put("CHK_TIME", "A.CHK_TIME");
			fieldNames.put("ACCK_ID", "A.ACCK_ID");
			fieldNames.put("ACCK_NUM", "H.PRSNL_NUM");
			fieldNames.put("ACCK_NAME", "I.FULL_NAME");
			fieldNames.put("POST_TIME", "A.POST_TIME");
			fieldNames.put("EFFECTIVE", "A.EFFECTIVE");
			fieldNames.put("PROGRESS", "A.PROGRESS");
			fieldNames.put("SUSPENDED", "A.SUSPENDED");
			fieldNames.put("CANCELLED", "A.CANCELLED");
			fieldNames.put("REMARKS", "A.REMARKS");

			NamedStatement smtHelper = new NamedStatement(TxUnit
					.getConnection());

			// The base condition restricts to :UNIT_ID, which is bound below to the session's
			// OWNER_ID rather than to anything in the filter.
			StringBuffer basical = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			BigDecimal owUnitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_VIEW", owUnitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			VariantHolder comInfStlDate = new VariantHolder();
			if (!sysUserPaHome.getStartingDate(null, comInfStlDate,
					errorMessage))
				throw new Exception(errorMessage.value);

			// When the user has a starting date, bills dated before it are left out. The date is
			// written into the SQL text as an eight-digit yyyyMMdd string inside the $STRTODATE$
			// marker instead of being bound. basical already holds the unit condition, so the
			// length test always picks " AND ", giving "A.UNIT_ID = :UNIT_ID AND (A.DOC_DATE >=
			// $STRTODATE$('…'))". A null starting date leaves only the unit condition.
			if (comInfStlDate.value != null)
				basical
						.append(((basical.length() > 0) ? " AND "
								: "")
								+ "(A.DOC_DATE >= $STRTODATE$('")
						.append(new SimpleDateFormat("yyyyMMdd")
								.format((Date) comInfStlDate.value)).append(
								"'))");

			// composeSql builds the statement from billHeaderSelect, the base condition, the
			// filter and fieldNames. UNIT_ID is bound only afterwards, since that parameter exists
			// only in the statement composeSql produces.
			ProvideHelper.composeSql(smtHelper, billHeaderSelect,
					basical.toString(), "", "", "CMB_NUM", filter, fieldNames);

			smtHelper.setBigDecimal("UNIT_ID", owUnitId);
			RecordSetHelper
					.loadFromResultSet(smtHelper.executeQuery(), result);
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			return false;
		}
	}

	/**
	 * Creates a bill from delta sets. Slot 0 must hold exactly one inserted header (state 1) and
	 * slot 1 the inserted lines. The bill number is refKey[1] when given, otherwise the next
	 * CMB_NUM number for the session unit from SysRefNumberHome, and {unit id, bill number} is
	 * returned in keyOut. Defaults and operator stamps are filled in and both tables are saved
	 * through one ResolveHelper. Copies of the completed deltas come back in recordSets; any
	 * failure sets errorMessage, marks a rollback and returns false.
	 */
	public boolean add(Object refKey, Object deltaRecordSets,
			VariantHolder<Object> keyOut, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			DeltaRecordSet billHeader = ((DeltaRecordSet[]) deltaRecordSets)[0];
			DeltaRecordSet billDetail = ((DeltaRecordSet[]) deltaRecordSets)[1];

			// exactly one newly inserted header record is expected
			if (billHeader.recordCount() != 1
					|| billHeader.getState(0) != 1)
				throw new IllegalArgumentException();

			// The unit always comes from the session's OWNER_ID and refKey[0] is never read, so a
			// bill is created only in the caller's current unit.
			BigDecimal owUnitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_ADD", owUnitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			String cmbNum = null;
			// A refKey whose second element is null falls back to numbering, exactly as a null
			// refKey does.
			if (refKey != null && ((Object[]) refKey)[1] != null)
				cmbNum = (String) ((Object[]) refKey)[1];
			else {
				SysRefNumberHome sysRefNumberHome = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				cmbNum = (String) sysRefNumberHome.fetch("CMB_NUM", owUnitId, 1);
			}
			// keyOut is filled before anything is saved and is not cleared if a later step fails.
			keyOut.value = new Object[] { owUnitId, cmbNum };

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// One server time from SysInformationHome serves as default for both dates and as
			// OP_TIME, so all three agree.
			Date opTime = sysInformationHome.now();

			// Only null dates are defaulted; dates sent by the client are kept as they are.
			if (billHeader.getNewRecord(0).getField("DOC_DATE").isNull())
				billHeader.getNewRecord(0).getField("DOC_DATE").setDate(opTime);
			if (billHeader.getNewRecord(0).getField("FSCL_DATE").isNull())
				billHeader.getNewRecord(0).getField("FSCL_DATE").setDate(opTime);

			// Null AMOR values become zero before saving, so every line stores a number and the
			// AMOR aggregate below never meets a null. For example, lines sent with AMOR 10, null
			// and 5 are saved as 10, 0 and 5.
			for (int i = 0; i < billDetail.recordCount(); i++) {
				if (billDetail.getNewRecord(i).getField("AMOR").isNull())
					billDetail.getNewRecord(i).getField("AMOR").setNumber(
							BigDecimal.ZERO);
			}
			// Any TTL_AMOR sent by the client is replaced by zero. It changes only through the
			// aggregate below, so a bill added without lines keeps zero.
			billHeader.getNewRecord(0).getField("TTL_AMOR").setNumber(
					BigDecimal.ZERO);

			billHeader.getNewRecord(0).getField("TTL_AMOR").setNumber(
					BigDecimal.ZERO);

			// Operator id, number and name come from the session topics USER_ID, USER_NUMBER and
			// USER_NAME, overriding whatever the client put in the header.
			billHeader
					.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic(
											"USER_ID"));
			billHeader
					.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			billHeader.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			billHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);
			// A new bill always starts at PROGRESS PG with EFFECTIVE, SUSPENDED and CANCELLED all
			// F, the state that modify and confirm require.
			billHeader.getNewRecord(0).getField("EFFECTIVE").setString("F");
			billHeader.getNewRecord(0).getField("PROGRESS").setString("PG");
			billHeader.getNewRecord(0).getField("SUSPENDED").setString("F");
			billHeader.getNewRecord(0).getField("CANCELLED").setString("F");

			// This helper and its foreignKeyValues map, holding the session unit and the bill
			// number, are reused for CMB_DTL below, so header and lines are saved against one key.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CMB";
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", owUnitId);
			foreignKeyValues.put("CMB_NUM", cmbNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// Checker and poster columns are left out of the insert; check fills CHKR_ID and
			// CHK_TIME, and post fills ACCK_ID and POST_TIME.
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
					"ACCK_ID", "POST_TIME" };
			resolveHelper.save(billHeader);

			// Lines are saved only after the header. With no line records, both the line save and
			// the aggregate are skipped.
			if (billDetail.recordCount() > 0) {
				resolveHelper.table = "CMB_DTL";
				resolveHelper.save(billDetail);

				// One aggregate over CMB_DTL.AMOR targeting TTL_AMOR on "CMB". Element 0 of its
				// result is copied into the header delta so the returned copy carries the total.
				// The recordCount test always holds here, because the header count was checked to
				// be 1 on entry.
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "AMOR", "TTL_AMOR");
				Object[] aggregateAmounts = resolveHelper.aggregate(
						aggregates, "CMB");

				if (billHeader.recordCount() == 1)
					billHeader.getNewRecord(0).getField("TTL_AMOR").setNumber(
							(BigDecimal) aggregateAmounts[0]);
			}

			// The returned deltas are fresh copies taken after the defaults, stamps and total were
			// written into the input deltas.
			DeltaRecordSet[] ret = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(billHeader, ret[0]);
			RecordSetHelper.saveToDeltaRecordSet(billDetail, ret[1]);
			recordSets.value = ret;
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			// A failure after the header or lines were saved still only reaches the caller as
			// false plus the message, with the transaction marked for rollback.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves changes to a bill. Slot 0 must hold exactly one updated header (state 2) and slot 1
	 * any line changes. oldKey.value is set to key when absent; when it differs from key, the CMB
	 * row and its CMB_DTL lines are rekeyed first by changeKey. The bill's unit must equal the
	 * session's, the MODIFY right is checked, and the bill must be PG, not suspended and not
	 * cancelled.
	 */
	public boolean modify(Object key, Object deltaRecordSets,
			VariantHolder<Object> oldKey, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			DeltaRecordSet billHeader = ((DeltaRecordSet[]) deltaRecordSets)[0];
			DeltaRecordSet billDetail = ((DeltaRecordSet[]) deltaRecordSets)[1];

			// exactly one updated header record is expected
			if (billHeader.recordCount() != 1
					|| billHeader.getState(0) != 2)
				throw new IllegalArgumentException();

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			if (oldKey.value == null)
				oldKey.value = key;
			else {
				// The unit is compared with compareTo, so 1 and 1.00 count as equal, and the bill
				// number with equals. Any difference triggers changeKey for header and lines
				// together.
				BigDecimal oUnitId = (BigDecimal) ((Object[]) oldKey.value)[0];
				String oCmbNum = (String) ((Object[]) oldKey.value)[1];
				if (((BigDecimal) ((Object[]) key)[0]).compareTo(oUnitId) != 0
						|| !((String) ((Object[]) key)[1]).equals(oCmbNum)) {
					resolveHelper.table = "CMB";
					resolveHelper.childTables = new String[] { "CMB_DTL" };
					resolveHelper.changeKey(key, oldKey.value);
					// childTables is reset to null right after the rekey, so the saves below run
					// with no child tables set.
					resolveHelper.childTables = null;
				}
			}

			// unitId and cmbNum for every later step are read from oldKey.value, after the rekey
			// step above.
			BigDecimal unitId = (BigDecimal) ((Object[]) oldKey.value)[0];
			String cmbNum = (String) ((Object[]) oldKey.value)[1];
			// Bills of another unit are refused. The session topic is compared with
			// BigDecimal.equals, which also compares scale, so 1 and 1.0 would not match. A null
			// OWNER_ID topic ends in an exception and a false return.
			if (!WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_MODIFY", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			// no-op update that locks the bill and verifies it is still editable
			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			// Only an update count of exactly 1 passes. Zero means the bill is missing or no
			// longer PG, unsuspended and uncancelled, and MSG_DOC_CAN_NOT_BE_MODIFIED is raised as
			// an IllogicException.
			smt
					.prepare("UPDATE CMB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROGRESS", "PG");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			if (smt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("CMB"), cmbNum));

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// The same rules as in add apply: server time, null dates defaulted, and null AMOR
			// values zeroed before saving.
			Date opTime = sysInformationHome.now();

			if (billHeader.getNewRecord(0).getField("DOC_DATE").isNull())
				billHeader.getNewRecord(0).getField("DOC_DATE").setDate(opTime);
			if (billHeader.getNewRecord(0).getField("FSCL_DATE").isNull())
				billHeader.getNewRecord(0).getField("FSCL_DATE").setDate(opTime);

			for (int i = 0; i < billDetail.recordCount(); i++) {
				if (billDetail.getNewRecord(i).getField("AMOR").isNull())
					billDetail.getNewRecord(i).getField("AMOR").setNumber(
							BigDecimal.ZERO);
			}

			// The last editor replaces the original operator: OPR_ID, number, name and OP_TIME are
			// restamped from the session on every modify.
			billHeader
					.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic(
											"USER_ID"));
			billHeader
					.getNewRecord(0)
					.getField("OPR_NUM")
					.setString(
							(String) WaiterFactory.getSession().getContext()
									.getTopic("USER_NUMBER"));
			billHeader.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			billHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

			resolveHelper.table = "CMB";
			resolveHelper.option = 1;

			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("CMB_NUM", cmbNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;

			// Besides the checker and poster columns, EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED
			// are omitted, so a header sent to modify cannot alter the workflow flags.
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
					"ACCK_ID", "POST_TIME", "EFFECTIVE", "PROGRESS",
					"SUSPENDED", "CANCELLED" };
			resolveHelper.save(billHeader);

			// Unlike add, TTL_AMOR is not reset first. Without changed lines the header saves the
			// TTL_AMOR it was sent with; otherwise it gets the aggregate.
			if (billDetail.recordCount() > 0) {
				resolveHelper.table = "CMB_DTL";
				resolveHelper.save(billDetail);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "AMOR", "TTL_AMOR");
				Object[] aggregateAmounts = resolveHelper.aggregate(
						aggregates, "CMB");
				if (billHeader.recordCount() == 1)
					billHeader.getNewRecord(0).getField("TTL_AMOR").setNumber(
							(BigDecimal) aggregateAmounts[0]);
			}
			DeltaRecordSet[] ret = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(billHeader, ret[0]);
			RecordSetHelper.saveToDeltaRecordSet(billDetail, ret[1]);
			recordSets.value = ret;
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a bill and its lines. The bill's unit must equal the session's, the DELETE right is
	 * checked, and the bill must be PG or CN, not suspended and not cancelled; bills in CK or PS
	 * are refused. The deletion is written to the audit log with the session's OWNER_CODE and the
	 * bill number.
	 */
	public boolean remove(Object key, VariantHolder<String> errorMessage)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_DELETE", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			// no-op update that locks the bill and verifies it may be deleted
			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			// Exactly one row must match. The IN list with PROG_1 and PROG_2 admits both PG and
			// CN.
			smt
					.prepare("UPDATE CMB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROG_1", "PG");
			smt.setString("PROG_2", "CN");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			if (smt.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("CMB"), cmbNum));

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			resolveHelper.table = "CMB";
			// CMB_DTL is named as child table for removeByKey, so the lines under the same unit
			// and bill number go with the header.
			resolveHelper.childTables = new String[] { "CMB_DTL" };
			resolveHelper.removeByKey(key);

			Object[] auditArgs = { WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"), cmbNum };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "STOCK_COST_AMORTIZATION_BILL_DELETE",
					auditArgs);
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Confirms a bill, moving PROGRESS from PG to CN when it is neither suspended nor cancelled,
	 * after the CONFIRM right check on the key's unit and an optional empty-bill check. A
	 * CONFIRMED message is broadcast to the unit. When recordSets is given, the bill is reloaded
	 * through the waiter from WaiterFactory and that get's result becomes the return value.
	 */
	public boolean confirm(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_CONFIRM", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// The system parameter DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is read as a
			// PatternedCodeTable and looked up for "CMB" with a null default. When BoolStr reads
			// the result as true, a bill with zero CMB_DTL lines is refused with
			// MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED.
			if (BoolStr
					.getBoolean(new PatternedCodeTable(sysParameterHome
							.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
							.get(new String[] { "CMB" }, null))) {
				smt
						.prepare("SELECT COUNT(*) AS CNT FROM CMB_DTL WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM");
				smt.setBigDecimal("UNIT_ID", unitId);
				smt.setString("CMB_NUM", cmbNum);
				ResultSet detailSet = smt.executeQuery();
				// COUNT(*) without grouping returns one row; the !next() branch only guards an
				// empty result.
				if (!detailSet.next() || detailSet.getInt("CNT") == 0) {
					errorMessage.value = MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("CMB"), cmbNum);
					throw new Exception(errorMessage.value);
				}
				detailSet.close();
			}
			smt
					.prepare("UPDATE CMB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROGRESS", "PG");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			smt.setString("NEW_PROGRESS", "CN");
			// Zero rows updated means the bill is missing, not PG, suspended or cancelled.
			if (smt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
						.getDefault().getCaption("CMB"), cmbNum));

			Object[] messageTokens = new Object[] { cmbNum };
			SysMessageHome sysMessageHome = WaiterFactory
					.getWaiter(SysMessageHome.class);
			// Broadcast arguments are the message key, the unit as both sender and target, the
			// bill number as token, and a "UNIT_ID=…;CMB_NUM=…" string; unit 12 and bill A001 give
			// "UNIT_ID=12;CMB_NUM=A001".
			sysMessageHome
					.broadcast(
							"STOCK_COST_AMORTIZATION_BILL_CONFIRMED",
							unitId,
							unitId,
							messageTokens,
							"UNIT_ID=" + unitId + ";" + "CMB_NUM=" + cmbNum);
			// A false from that get, such as a bill not found, is returned as is with get's
			// message in errorMessage, and no rollback is marked.
			return recordSets == null ? true
					: WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class)
							.get(key, recordSets, errorMessage);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses confirm: CN back to PG for a bill neither suspended nor cancelled, under the REDO
	 * right. It sends no message and writes no audit entry, then reloads the bill as confirm does.
	 */
	public boolean redo(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_REDO", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			smt
					.prepare("UPDATE CMB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROGRESS", "CN");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			smt.setString("NEW_PROGRESS", "PG");
			if (smt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("CMB"), cmbNum));

			return recordSets == null ? true
					: WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class)
							.get(key, recordSets, errorMessage);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Checks a bill: CN to CK, stamping CHKR_ID with the session USER_ID and CHK_TIME with the
	 * server time from SysInformationHome. Needs the CHECK right, broadcasts a CHECKED message,
	 * writes an audit entry and then reloads as confirm does.
	 */
	public boolean check(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_CHECK", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date opTime = sysInformationHome.now();

			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			smt
					.prepare("UPDATE CMB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROGRESS", "CN");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			smt.setString("NEW_PROGRESS", "CK");
			smt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			// The Date from now() becomes a java.sql.Timestamp with the same milliseconds.
			smt.setTimestamp("CHK_TIME", new Timestamp(opTime
					.getTime()));
			if (smt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("CMB"), cmbNum));

			Object[] messageTokens = new Object[] { cmbNum };
			SysMessageHome sysMessageHome = WaiterFactory
					.getWaiter(SysMessageHome.class);
			sysMessageHome.broadcast(
					"STOCK_COST_AMORTIZATION_BILL_CHECKED", unitId,
					unitId, messageTokens, "UNIT_ID=" + unitId + ";"
							+ "CMB_NUM=" + cmbNum);

			Object[] auditArgs = { WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"), cmbNum };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "STOCK_COST_AMORTIZATION_BILL_CHECK",
					auditArgs);
			return recordSets == null ? true
					: WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class)
							.get(key, recordSets, errorMessage);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes check: CK back to CN, with CHKR_ID and CHK_TIME set to NULL so a later check records
	 * a fresh checker and time. Audited; no message.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_UNCHECK", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			smt
					.prepare("UPDATE CMB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROGRESS", "CK");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			smt.setString("NEW_PROGRESS", "CN");
			if (smt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
						.getDefault().getCaption("CMB"), cmbNum));

			Object[] auditArgs = { WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"), cmbNum };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "STOCK_COST_AMORTIZATION_BILL_UNCHECK",
					auditArgs);
			return recordSets == null ? true
					: WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class)
							.get(key, recordSets, errorMessage);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T on a bill that is not in PS, not already suspended and not cancelled.
	 * PROGRESS is left untouched, so after resume the bill is at the same step. While suspended,
	 * every transition except resume fails, since each requires SUSPENDED = F.
	 */
	public boolean suspend(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_SUSPEND", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			smt
					.prepare("UPDATE CMB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROGRESS", "PS");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			smt.setString("NEW_SUSPENDED", "T");
			if (smt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("CMB"), cmbNum));

			Object[] auditArgs = { WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"), cmbNum };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "STOCK_COST_AMORTIZATION_BILL_SUSPEND",
					auditArgs);
			return recordSets == null ? true
					: WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class)
							.get(key, recordSets, errorMessage);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED for a suspended, uncancelled bill at any PROGRESS, and writes an audit
	 * entry.
	 */
	public boolean resume(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_RESUME", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			smt
					.prepare("UPDATE CMB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("SUSPENDED", "T");
			smt.setString("CANCELLED", "F");
			smt.setString("NEW_SUSPENDED", "F");
			if (smt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("CMB"), cmbNum));

			Object[] auditArgs = { WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"), cmbNum };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "STOCK_COST_AMORTIZATION_BILL_RESUME",
					auditArgs);
			return recordSets == null ? true
					: WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class)
							.get(key, recordSets, errorMessage);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets CANCELLED to T on a bill in PG, CN or CK that is neither suspended nor already
	 * cancelled; a bill in PS, which post produces, is refused. Every transition here and remove
	 * require CANCELLED = F, so no method in this class moves an abolished bill further.
	 */
	public boolean abolish(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_ABOLISH", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			NamedStatement smt = new NamedStatement(TxUnit.getConnection());
			smt
					.prepare("UPDATE CMB SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROG_1", "PG");
			smt.setString("PROG_2", "CN");
			smt.setString("PROG_3", "CK");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			smt.setString("NEW_CANCELLED", "T");
			if (smt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("CMB"), cmbNum));

			Object[] auditArgs = { WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"), cmbNum };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "STOCK_COST_AMORTIZATION_BILL_ABOLISH",
					auditArgs);

			return recordSets == null ? true
					: WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class)
							.get(key, recordSets, errorMessage);
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Posts a checked bill. The CK to PS update runs first and also sets EFFECTIVE to T and stamps
	 * ACCK_ID and POST_TIME. Then the account book's COST_MODE and the bill's FSCL_DATE and
	 * COST_GRP_ID are read, and the account book precheck runs for that date. The lines go through
	 * StockCostingHome.amortize, and the resulting unit costs, quantities and header TTL_QTY are
	 * written back. A failure at any step marks the transaction for rollback and returns false.
	 */
	public boolean post(Object key, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String cmbNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"STOCK_COST_AMORTIZATION_BILL_POST", unitId,
					errorMessage))
				throw new Exception(errorMessage.value);

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date opTime = sysInformationHome.now();

			NamedStatement smt = new NamedStatement(TxUnit.getConnection());

			smt
					.prepare("UPDATE CMB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setString("PROGRESS", "CK");
			smt.setString("SUSPENDED", "F");
			smt.setString("CANCELLED", "F");
			smt.setString("NEW_PROGRESS", "PS");
			smt.setString("NEW_EFFECTIVE", "T");
			smt.setBigDecimal("ACCK_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			smt.setTimestamp("POST_TIME", new Timestamp(opTime
					.getTime()));
			if (smt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
						DataModel.getDefault().getCaption("CMB"), cmbNum));

			AccountBookHome accountBookHome = WaiterFactory
					.getWaiter(AccountBookHome.class);
			VariantHolder abRecordSet = new VariantHolder();
			{
				// The account book is read into a three-slot array of which only slot 0 is
				// allocated, and COST_MODE is taken from that set's first record.
				RecordSet[] recordSet = new RecordSet[3];
				recordSet[0] = new RecordSet();
				abRecordSet.value = recordSet;
			}

			if (!accountBookHome.get(unitId, abRecordSet, errorMessage))
				throw new Exception(errorMessage.value);
			String costMode = ((RecordSet[]) abRecordSet.value)[0].getRecord(0)
					.getField("COST_MODE").getString();

			// The row is known to exist here, because the update above has just changed it under
			// the same key.
			smt
					.prepare("SELECT FSCL_DATE, COST_GRP_ID FROM CMB WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM ");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			ResultSet costTable = smt.executeQuery();
			costTable.next();
			BigDecimal costGroup = costTable.getBigDecimal("COST_GRP_ID");
			java.sql.Date fsclDate = costTable.getDate("FSCL_DATE");
			costTable.close();

			// precheck receives the bill's FSCL_DATE, not the posting time opTime.
			if (!accountBookHome.precheck(unitId, fsclDate, null, errorMessage))
				throw new Exception(errorMessage.value);

			// Lines are loaded into rs01 with only the columns amortize and the write-back use:
			// PROD_CLS_ID, AMOR, both unit costs and QTY.
			smt
					.prepare("SELECT PROD_CLS_ID, AMOR, ORG_UNIT_COST, CUR_UNIT_COST, QTY FROM CMB_DTL WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM ");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			RecordSet rs01 = new RecordSet();
			RecordSetHelper.loadFromResultSet(smt.executeQuery(), rs01);

			StockCostingHome stockCostingHome = WaiterFactory
					.getWaiter(StockCostingHome.class);
			// amortize receives unit, cost group, document type "CMB", bill number, cost mode and
			// rs01. The loop below writes to CMB_DTL whatever ORG_UNIT_COST, CUR_UNIT_COST and QTY
			// rs01 holds once it returns.
			if (!stockCostingHome.amortize(unitId, costGroup, "CMB", cmbNum,
					costMode, rs01, errorMessage))
				throw new Exception(errorMessage.value);

			BigDecimal orgCost = null;
			BigDecimal curCost = null;
			BigDecimal amount = null;
			BigDecimal ttlQty = BigDecimal.ZERO;
			// Each line is updated by UNIT_ID, CMB_NUM and PROD_CLS_ID rather than LINE_NUM, one
			// statement per line. Null quantities are stored as null but left out of the total:
			// QTY 3, null and 2 give TTL_QTY 5, and no lines give 0.
			for (int i = 0; i < rs01.recordCount(); i++) {
				BigDecimal prodclsId = rs01.getRecord(i).getField("PROD_CLS_ID")
						.getNumber();
				orgCost = rs01.getRecord(i).getField("ORG_UNIT_COST")
						.getNumber();
				curCost = rs01.getRecord(i).getField("CUR_UNIT_COST")
						.getNumber();
				amount = rs01.getRecord(i).getField("QTY").getNumber();
				smt
						.prepare("UPDATE CMB_DTL SET ORG_UNIT_COST = :ORG_UNIT_COST, CUR_UNIT_COST = :CUR_UNIT_COST, QTY = :QTY WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM AND PROD_CLS_ID = :PROD_CLS_ID ");
				smt.setBigDecimal("UNIT_ID", unitId);
				smt.setString("CMB_NUM", cmbNum);
				smt.setBigDecimal("PROD_CLS_ID", prodclsId);
				smt.setBigDecimal("ORG_UNIT_COST", orgCost);
				smt.setBigDecimal("CUR_UNIT_COST", curCost);
				smt.setBigDecimal("QTY", amount);
				smt.executeUpdate();

				if (amount != null)
					ttlQty = ttlQty.add(amount);
			}

			// TTL_QTY is written from the quantities as they stand after amortize, not from
			// anything the client sent.
			smt
					.prepare("UPDATE CMB SET TTL_QTY = :TTL_QTY WHERE UNIT_ID = :UNIT_ID AND CMB_NUM = :CMB_NUM");
			smt.setBigDecimal("UNIT_ID", unitId);
			smt.setString("CMB_NUM", cmbNum);
			smt.setBigDecimal("TTL_QTY", ttlQty);
			smt.executeUpdate();

			Object[] messageTokens = new Object[] { cmbNum };
			SysMessageHome sysMessageHome = WaiterFactory
					.getWaiter(SysMessageHome.class);
			sysMessageHome
					.broadcast(
							"STOCK_COST_AMORTIZATION_BILL_POSTED",
							unitId,
							unitId,
							messageTokens,
							"UNIT_ID=" + unitId + ";" + "CMB_NUM=" + cmbNum);

			Object[] auditArgs = { WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"), cmbNum };
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "STOCK_COST_AMORTIZATION_BILL_POST",
					auditArgs);
			return recordSets == null ? true
					: WaiterFactory
							.getWaiter(StockCostAmortizationBillHome.class)
							.get(key, recordSets, errorMessage);

		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean enquireTodo(Object key, String todoType,
			BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> conditionText, VariantHolder<String> errorMessage) {
		try {
			// The unit id is read from element 1 of key here, whereas the other methods read it
			// from element 0.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[1];
			NamedStatement smt = new NamedStatement(TxUnit.getConnection());

			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			// Suffixes are tested in this order with endsWith. For example, "X_TO_CHECK" yields
			// PROGRESS = 'CN' AND CANCELLED = 'F' AND SUSPENDED = 'F' under one AND root.
			if (todoType.endsWith("TO_CONFIRM")) {
				ConditionLeafNode leafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				leafNode.setString("PG");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			} else if (todoType.endsWith("TO_CHECK")) {
				ConditionLeafNode leafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				leafNode.setString("CN");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			} else if (todoType.endsWith("TO_POST")) {
				ConditionLeafNode leafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				leafNode.setString("CK");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			} else {
				ConditionLeafNode leafNode = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "ISN");
				conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
			}
			ConditionLeafNode cancelledNode = new ConditionLeafNode(
					"CANCELLED", RecordFieldFormat.STRING, "=");
			cancelledNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), cancelledNode);
			ConditionLeafNode suspendedNode = new ConditionLeafNode("SUSPENDED",
					RecordFieldFormat.STRING, "=");
			suspendedNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), suspendedNode);
			// The tree is handed to composeSql under the "filter" key with a null field-name map,
			// and its leaves name the CMB columns as written.
			HashMap parameters = new HashMap();
			parameters.put("filter", conditionTree);
			ProvideHelper.composeSql(smt,
					"SELECT COUNT(*) AS CNT FROM CMB", "UNIT_ID = :UNIT_ID",
					"", "", "", parameters, null);
			smt.setBigDecimal("UNIT_ID", unitId);
			ResultSet rs = smt.executeQuery();

			if (rs.next())
				count.value = rs.getInt("CNT");
			else
				count.value = 0;
			smt.close();
			// conditionText receives the same three-part tree that produced the count, marshalled
			// after the query has run.
			conditionText.value = new String(conditionTree.marshal());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
