/*
 * Serves one kind of header-and-detail plan document kept in the HSP and HSP_DTL tables, keyed by
 * a two-element array of unit id and document number. get, list and getStructure read through two
 * shared SQL bodies, and add and modify write through ResolveHelper, which also rolls the detail
 * quantities up into header totals. The remaining methods move a document between PROGRESS values
 * (PG, CN, CK, AD) or set its SUSPENDED and CANCELLED flags, each with one conditional UPDATE
 * whose row count tells whether the document was in the required state. Every method runs on the
 * connection from TxUnit, and failures mark that transaction for rollback.
 */
package com.jalratro.crosslink.retail.assess.waiter;

import com.jalratro.crosslink.retail.assess.homeintf.ShopSalesPlanAssessHome;
import com.jalratro.crosslink.retail.assess.homeintf.ShopSalesPlanHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Both SQL bodies end at their FROM clause, so callers append a WHERE clause. In the header query,
 * operator, checker and assessor each join SYS_PRSNL_OWNER for the personnel number within the
 * document's unit and SYS_PRSNL for the full name. These are outer joins, so a missing person
 * gives null columns rather than dropping the row. The detail query takes the shop number from
 * SYS_UNIT_OWNER, matched through the shop row's OWNER_ID.
 */
public class ShopSalesPlanWaiter implements ShopSalesPlanHome {
	/**
	 * HEADER: 店铺销量计划
	 * SEA:UNIT_ID,UNIT_CODE,UNIT_NAME,HSP_NUM,DOC_DATE,HSP_NAME,FROM_DATE,TO_DATE,TTL_QTY,TTL_VAL,TTL_FIN_VAL,TTL_FIN_QTY,OPR_ID,OPR_NUM,OPR_NAME,OP_TIME,CHKR_ID,CHKR_NUM,CHKR_NAME,CHK_TIME,ASSR_ID,ASSR_NUM,ASSR_NAME,AS_TIME,EFFECTIVE,PROGRESS,SUSPENDED,CANCELLED,REMARKS
	 */
	private static final String headerSelectSql =
		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.HSP_NUM, A.DOC_DATE, " +
		"A.HSP_NAME, A.FROM_DATE, A.TO_DATE, A.TTL_QTY , A.TTL_VAL, " +
		"A.TTL_FIN_VAL, A.TTL_FIN_QTY, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, " +
		"H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, " +
		"J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ASSR_ID, E.PRSNL_NUM AS ASSR_NUM, " +
		"F.FULL_NAME AS ASSR_NAME, A.AS_TIME, A.EFFECTIVE, A.PROGRESS, " +
		"A.SUSPENDED, A.CANCELLED, A.REMARKS FROM " +
		"(((((((HSP A " +
		"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.ASSR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL F ON (A.ASSR_ID = F.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))";

	/**
	 * DETAIL: 店铺销量计划明细
	 * SEA:UNIT_ID,UNIT_CODE,UNIT_NAME,HSP_NUM,SHOP_ID,SHOP_NUM,SHOP_NAME,QTY,VAL,FIN_QTY,FIN_VAL,REMARKS
	 */
	private static final String detailSelectSql =
		"SELECT A.UNIT_ID, C.UNIT_CODE AS UNIT_CODE, B.UNIT_NAME AS UNIT_NAME, A.HSP_NUM, A.SHOP_ID, " +
		"D.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.QTY, A.VAL, A.FIN_QTY, " +
		"A.FIN_VAL, A.REMARKS FROM ((((HSP_DTL A " +
		"INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
		"LEFT OUTER JOIN SHOP E ON (A.SHOP_ID = E.SHOP_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E.OWNER_ID = D.OWNER_ID AND E.SHOP_ID = D.UNIT_ID)) ";

	/**
	 * Holds no state, so one instance can serve any number of calls; everything a call needs comes
	 * from its arguments, the session context and TxUnit.
	 */
	public ShopSalesPlanWaiter() {
		// Empty
	}

	/**
	 * Fills caller-supplied (or newly made) header and detail record sets with the columns of the
	 * two queries but no rows, so a client can build an empty document of the right shape. A null
	 * slot in a supplied array skips that query.
	 */
	public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		RecordSet headerRecordSet;
		RecordSet detailRecordSet;
		NamedStatement namedStatement;

		try {
			// When the caller passes no array, a two-slot array is created, index 0 for the header
			// and 1 for the detail. Every method that takes a result reads it in that layout.
			if (result.value == null) {
				result.value =
					new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet()
					};
			}

			headerRecordSet = ((RecordSet[]) result.value)[0];
			detailRecordSet = ((RecordSet[]) result.value)[1];
			namedStatement = new NamedStatement(TxUnit.getConnection());

			// "1 = 2" is never true, so the query returns no rows and only its column layout
			// reaches the record set.
			if (headerRecordSet != null) {
				namedStatement.prepare(
					ShopSalesPlanWaiter.headerSelectSql +
					" WHERE 1 = 2"
				);
				RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), headerRecordSet);
			}

			if (detailRecordSet != null) {
				namedStatement.prepare(
					ShopSalesPlanWaiter.detailSelectSql +
					" WHERE 1 = 2"
				);
				RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), detailRecordSet);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			return false;
		}
	}

	/**
	 * Loads one document by key {unitId, hspNum}. The method returns whether the header row
	 * exists. Unlike the other methods, failures are thrown as RemoteException instead of being
	 * reported through errorMessage.
	 */
	public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) throws RemoteException {
		BigDecimal unitId;
		String hspNum;
		RecordSet headerRecordSet;
		RecordSet detailRecordSet;
		NamedStatement namedStatement;
		ResultSet resultSet;
		boolean exist;

		try {
			// The key must be an Object[] holding a BigDecimal then a String; anything else throws
			// a ClassCastException, which ends up wrapped in the RemoteException below.
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			// A null result holder means the caller wants only an existence check: both record
			// sets stay null, and neither header columns nor detail rows are loaded.
			if (result != null && result.value == null) {
				result.value =
					new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet()
					};
			}

			headerRecordSet = (result != null) ? ((RecordSet[]) result.value)[0] : null;
			detailRecordSet = (result != null) ? ((RecordSet[]) result.value)[1] : null;
			namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare(
				ShopSalesPlanWaiter.headerSelectSql +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.HSP_NUM = :HSP_NUM"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);

			// The header query runs even for an existence check, because its result set alone
			// decides whether the document exists.
			resultSet = namedStatement.executeQuery();

			// When the header is loaded, existence is judged by the record count after loading.
			// Otherwise one call to next() on the raw result set answers it without reading
			// columns.
			if (headerRecordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, headerRecordSet);

				exist = (headerRecordSet.recordCount() > 0);
			} else {
				exist = resultSet.next();
			}

			// The same NamedStatement is prepared again for the detail. This is safe here because
			// the header result set has already been fully used above.
			if (detailRecordSet != null) {
				namedStatement.prepare(
					ShopSalesPlanWaiter.detailSelectSql +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.HSP_NUM = :HSP_NUM"
				);
				namedStatement.setBigDecimal("UNIT_ID", unitId);
				namedStatement.setString("HSP_NUM", hspNum);

				RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), detailRecordSet);
			}

			// A missing document still returns normally with false, and the message names the
			// document caption and number. errorMessage must therefore be non-null whenever the
			// key may not exist.
			if (!exist) {
				errorMessage.value =
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					);
			}

			return exist;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists headers for the unit in the session's OWNER_ID into the RecordSet passed in
	 * result.value, filtered by the caller's key and limited by the user's starting date. It
	 * returns false with a message on a permission or query failure, without marking a rollback.
	 */
	public boolean list(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		RecordSet resultRecordSet;
		NamedStatement namedStatement;
		HashMap drivingSource;
		StringBuffer constantSources;
		SysUserPaHome sysUserPaHome;
		VariantHolder startingDate;

		try {
			resultRecordSet = (RecordSet) result.value;
			// Maps each field name a client may filter or sort on to the column expression in
			// headerSelectSql. For example, a filter on OPR_NAME becomes a condition on
			// H.FULL_NAME, the operator name join. A field added to the SELECT needs an entry here
			// to be usable in a filter.
			drivingSource = new HashMap();
			drivingSource.put("UNIT_ID", "A.UNIT_ID");
			drivingSource.put("UNIT_CODE", "B.UNIT_CODE");
			drivingSource.put("UNIT_NAME", "B.UNIT_NAME");
			drivingSource.put("HSP_NUM", "A.HSP_NUM");
			drivingSource.put("DOC_DATE", "A.DOC_DATE");
			drivingSource.put("HSP_NAME", "A.HSP_NAME");
			drivingSource.put("FROM_DATE", "A.FROM_DATE");
			drivingSource.put("TO_DATE", "A.TO_DATE");
			drivingSource.put("TTL_QTY", "A.TTL_QTY");
			drivingSource.put("TTL_VAL", "A.TTL_VAL");
			drivingSource.put("TTL_FIN_VAL", "A.TTL_FIN_VAL");
			drivingSource.put("TTL_FIN_QTY", "A.TTL_FIN_QTY");
			drivingSource.put("OPR_ID", "A.OPR_ID");
			drivingSource.put("OPR_NUM", "G.PRSNL_NUM");
			drivingSource.put("OPR_NAME", "H.FULL_NAME");
			drivingSource.put("OP_TIME", "A.OP_TIME");
			drivingSource.put("CHKR_ID", "A.CHKR_ID");
			drivingSource.put("CHKR_NUM", "I.PRSNL_NUM");
			drivingSource.put("CHKR_NAME", "J.FULL_NAME");
			drivingSource.put("CHK_TIME", "A.CHK_TIME");
			drivingSource.put("ASSR_ID", "A.ASSR_ID");
			drivingSource.put("ASSR_NUM", "E.PRSNL_NUM");
			drivingSource.put("ASSR_NAME", "F.FULL_NAME");
			drivingSource.put("AS_TIME", "A.AS_TIME");
			drivingSource.put("EFFECTIVE", "A.EFFECTIVE");
			drivingSource.put("PROGRESS", "A.PROGRESS");
			drivingSource.put("SUSPENDED", "A.SUSPENDED");
			drivingSource.put("CANCELLED", "A.CANCELLED");
			drivingSource.put("REMARKS", "A.REMARKS");
			constantSources = new StringBuffer();
			// The unit restriction is always present, so it stays bound by the setBigDecimal call
			// after composeSql, and the date condition further down is always joined with AND.
			constantSources.append("A.UNIT_ID = :UNIT_ID");

			sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			// The view permission is checked before any SQL is built; a refusal leaves the reason
			// in errorMessage and rethrows it so the catch reports it.
			if (
				!sysUserPaHome.validate(
					null,
					"SHOP_SALES_PLAN_VIEW",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			startingDate = new VariantHolder();
			if (!sysUserPaHome.getStartingDate(null, startingDate, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			// Without a starting date, every date is listed. With one, the date is written as
			// eight-digit yyyyMMdd text inside $STRTODATE$(...), so only documents whose DOC_DATE
			// is on or after it are returned.
			if (startingDate.value != null) {
				if (constantSources.length() > 0) {
					constantSources.append(" AND ");
				}

				constantSources.append(
					"(A.DOC_DATE >= $STRTODATE$('" +
					new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value) +
					"'))"
				);
			}

			namedStatement = new NamedStatement(TxUnit.getConnection());

			// composeSql merges the fixed conditions, the caller's key and the field map into the
			// statement, with HSP_NUM as the final argument among the strings passed. The UNIT_ID
			// parameter is bound only after this call, once the placeholder is in the composed
			// text.
			ProvideHelper.composeSql(
				namedStatement,
				ShopSalesPlanWaiter.headerSelectSql,
				constantSources.toString(),
				"",
				"",
				"HSP_NUM",
				key,
				drivingSource
			);

			namedStatement.setBigDecimal(
				"UNIT_ID",
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
			);

			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), resultRecordSet);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			return false;
		}
	}

	/**
	 * Creates a document from a two-slot DeltaRecordSet array (header, detail) and writes both
	 * tables in the current transaction. The method returns the final key in newKey and the saved
	 * rows in completeData. Server-side defaults overwrite whatever the client sent for totals,
	 * operator and status.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> completeData, VariantHolder<String> errorMessage) {
		DeltaRecordSet headerRecordSet;
		DeltaRecordSet detailRecordSet;
		BigDecimal unitId;
		String hspNum;
		SysUserPaHome sysUserPaHome;
		ResolveHelper resolveHelper;
		Date now;
		DeltaRecordSet[] completeDeltaRecordSets;
		HashMap foreignKeyValues;
		Object[] aggregatedValues;

		try {
			// The header set must hold exactly one record in state 1; any other count or state
			// throws IllegalArgumentException before anything is written.
			headerRecordSet = ((DeltaRecordSet[]) data)[0];
			detailRecordSet = ((DeltaRecordSet[]) data)[1];

			// 状态 1：新增记录
			if (headerRecordSet.recordCount() != 1 ||
				headerRecordSet.getState(0) != 1
			) {
				throw new IllegalArgumentException();
			}

			// The document always belongs to the session's unit; a unit id given in the key is
			// never used here.
			unitId =
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (
				!sysUserPaHome.validate(
					null,
					"SHOP_SALES_PLAN_ADD",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			// A caller-supplied number in key[1] is kept as given. Otherwise the next number comes
			// from SysRefNumberHome for the "HSP_NUM" sequence of this unit, with 1 as the final
			// argument.
			if (key != null && ((Object []) key)[1] != null) {
				hspNum = (String) ((Object []) key)[1];
			} else {
				hspNum =
					(String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch(
						"HSP_NUM",
						unitId,
						1
					);
			}

			// newKey is set before the writes, so on failure it may already hold the intended key
			// even though the transaction is marked for rollback.
			newKey.value =
				new Object[] {
					unitId,
					hspNum
				};

			now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			// DOC_DATE defaults to the server's current time only when left empty; a
			// client-supplied date is kept.
			if (headerRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headerRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}

			// Totals start at zero and are replaced by the detail sums below when detail rows
			// exist. A document saved with no detail rows keeps zero totals.
			headerRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			headerRecordSet.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			headerRecordSet.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID")
			);
			headerRecordSet.getNewRecord(0).getField("OPR_NUM").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER")
			);
			headerRecordSet.getNewRecord(0).getField("OPR_NAME").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME")
			);
			headerRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// Every new document starts as effective "F", progress "PG", not suspended and not
			// cancelled. These are the exact values that modify, confirm and the other state
			// changes later test for.
			headerRecordSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
			headerRecordSet.getNewRecord(0).getField("PROGRESS").setString("PG");
			headerRecordSet.getNewRecord(0).getField("SUSPENDED").setString("F");
			headerRecordSet.getNewRecord(0).getField("CANCELLED").setString("F");

			// 保存头文件
			resolveHelper = new ResolveHelper();
			// foreignKeyValues supplies UNIT_ID and HSP_NUM, so the rows written carry the
			// resolved key whatever the client filled in. The helper keeps these values when it is
			// reused for the detail table.
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "HSP";
			resolveHelper.option = 1;
			foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("HSP_NUM", hspNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// Omitted columns are not written from the client data, so check, assessment and
			// finished totals can only be set by the state-change methods.
			resolveHelper.omitFields =
				new String[] {
					"TTL_FIN_QTY",
					"TTL_FIN_VAL",
					"CHKR_ID",
					"CHK_TIME",
					"ASSR_ID",
					"AS_TIME"
				};
			resolveHelper.save(headerRecordSet);

			if (detailRecordSet.recordCount() > 0) {
				// 保存明细文件
				resolveHelper.table = "HSP_DTL";
				// The detail rows inherit the header's key through the foreignKeyValues set above;
				// FIN_QTY and FIN_VAL stay unwritten until assess fills them.
				resolveHelper.omitFields =
					new String[] {
						"FIN_QTY",
						"FIN_VAL"
					};
				// Detail rows are saved before aggregating, so the sums include them. The results
				// are read by position and must stay in the order of this Aggregate list: index 0
				// is TTL_QTY, 1 TTL_VAL, 2 TTL_FIN_QTY and 3 TTL_FIN_VAL.
				resolveHelper.save(detailRecordSet);

				// 汇整明细数据到头文件
				aggregatedValues =
					resolveHelper.aggregate(new ResolveHelper.Aggregate[] {
							new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
							new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
							new ResolveHelper.Aggregate(0, "FIN_QTY", "TTL_FIN_QTY"),
							new ResolveHelper.Aggregate(0, "FIN_VAL", "TTL_FIN_VAL")
						}, "HSP");

				// This test always holds, because the record count was checked at the top. The
				// sums are copied into the in-memory header so the returned data matches the
				// stored totals.
				if (headerRecordSet.recordCount() == 1) {
					headerRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(
						(BigDecimal) aggregatedValues[0]
					);
					headerRecordSet.getNewRecord(0).getField("TTL_VAL").setNumber(
						(BigDecimal) aggregatedValues[1]
					);
					headerRecordSet.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(
						(BigDecimal) aggregatedValues[2]
					);
					headerRecordSet.getNewRecord(0).getField("TTL_FIN_VAL").setNumber(
						(BigDecimal) aggregatedValues[3]
					);
				}
			}

			// 产生差异性完整数据集
			completeDeltaRecordSets =
				new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()
				};

			// Header and detail are copied into the first two slots of the returned array; the
			// third slot is left as a new empty DeltaRecordSet.
			RecordSetHelper.saveToDeltaRecordSet(headerRecordSet, completeDeltaRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailRecordSet, completeDeltaRecordSets[1]);

			completeData.value = completeDeltaRecordSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			// Any failure, including a permission refusal, marks the whole transaction for
			// rollback. This keeps the header, the detail rows and a consumed sequence number from
			// being committed in part.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Updates a document, optionally renaming its key, after checking that it is still in progress
	 * "PG" and neither suspended nor cancelled. The save and rollup steps match add, but every
	 * status column is left untouched.
	 */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> completeData, VariantHolder<String> errorMessage) {
		DeltaRecordSet headerRecordSet;
		DeltaRecordSet detailRecordSet;
		BigDecimal unitId;
		String hspNum;
		ResolveHelper resolveHelper;
		NamedStatement namedStatement;
		Date now;
		DeltaRecordSet[] completeDeltaRecordSets;
		HashMap foreignKeyValues;
		Object[] aggregatedValues;

		try {
			headerRecordSet = ((DeltaRecordSet[]) data)[0];
			detailRecordSet = ((DeltaRecordSet[]) data)[1];

			// 状态 2：修改记录
			if (headerRecordSet.recordCount() != 1 ||
				headerRecordSet.getState(0) != 2
			) {
				throw new IllegalArgumentException();
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_MODIFY",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			// 处理关键字更名
			resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			// A null newKey means no rename. Otherwise the keys are compared part by part:
			// BigDecimal.compareTo ignores scale, so units 5.0 and 5.00 count as equal. For
			// example, key {5, "A"} with newKey {5, "B"} triggers changeKey, and {5, "A"} with {5,
			// "A"} does not.
			if (newKey.value == null) {
				newKey.value = key;
			} else if (
				((BigDecimal) ((Object []) key)[0]).compareTo(
					(BigDecimal) ((Object []) newKey.value)[0]
				)
				!= 0
				|| !((String) ((Object []) key)[1]).equals(
					(String) ((Object []) newKey.value)[1]
				)
			) {
				resolveHelper.table = "HSP";
				resolveHelper.childTables =
					new String[] {
						"HSP_DTL"
					};

				resolveHelper.changeKey(key, newKey.value);

				// childTables is cleared so that the later saves on the same helper do not treat
				// HSP_DTL as a child of the table being saved.
				resolveHelper.childTables = null;
			}

			// From here on the new key is used, so the rename has to come before the state check
			// and the saves, which look up the row by the new number.
			unitId = (BigDecimal) ((Object []) newKey.value)[0];

			hspNum = (String) ((Object []) newKey.value)[1];

			// Only documents of the session's own unit can be modified; a mismatch throws, and the
			// rename above is rolled back with it.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// The UPDATE changes nothing, but it matches only a row still in progress "PG" that is
			// not suspended or cancelled. It also holds that row under the database's row lock
			// until the transaction ends, which blocks a concurrent state change between this
			// check and the saves.
			namedStatement = new NamedStatement(TxUnit.getConnection());

			// 检测状态，并锁定
			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "PG");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");

			// Exactly one matching row is required; zero means the document is missing or already
			// past "PG", suspended or cancelled.
			if (namedStatement.executeUpdate() != 1) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			if (headerRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headerRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}

			headerRecordSet.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID")
			);
			headerRecordSet.getNewRecord(0).getField("OPR_NUM").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER")
			);
			headerRecordSet.getNewRecord(0).getField("OPR_NAME").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME")
			);
			headerRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// 保存头文件
			resolveHelper.table = "HSP";
			resolveHelper.option = 1;
			foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("HSP_NUM", hspNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// Beyond the columns add omits, the status flags are also omitted, so a client cannot
			// change effective, progress, suspended or cancelled through modify.
			resolveHelper.omitFields =
				new String[] {
					"TTL_FIN_QTY",
					"TTL_FIN_VAL",
					"CHKR_ID",
					"CHK_TIME",
					"ASSR_ID",
					"AS_TIME",
					"EFFECTIVE",
					"PROGRESS",
					"SUSPENDED",
					"CANCELLED"
				};
			resolveHelper.save(headerRecordSet);

			if (detailRecordSet.recordCount() > 0) {
				// 保存明细文件
				resolveHelper.table = "HSP_DTL";
				resolveHelper.omitFields =
					new String[] {
						"FIN_QTY",
						"FIN_VAL"
					};
				resolveHelper.save(detailRecordSet);

				// 汇整明细数据到头文件
				aggregatedValues =
					resolveHelper.aggregate(new ResolveHelper.Aggregate[] {
							new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
							new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
							new ResolveHelper.Aggregate(0, "FIN_QTY", "TTL_FIN_QTY"),
							new ResolveHelper.Aggregate(0, "FIN_VAL", "TTL_FIN_VAL")
						}, "HSP");

				if (headerRecordSet.recordCount() == 1) {
					headerRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(
						(BigDecimal) aggregatedValues[0]
					);
					headerRecordSet.getNewRecord(0).getField("TTL_VAL").setNumber(
						(BigDecimal) aggregatedValues[1]
					);
					headerRecordSet.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(
						(BigDecimal) aggregatedValues[2]
					);
					headerRecordSet.getNewRecord(0).getField("TTL_FIN_VAL").setNumber(
						(BigDecimal) aggregatedValues[3]
					);
				}
			}

			// 产生差异性完整数据集
			completeDeltaRecordSets =
				new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()
				};

			RecordSetHelper.saveToDeltaRecordSet(headerRecordSet, completeDeltaRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailRecordSet, completeDeltaRecordSets[1]);

			completeData.value = completeDeltaRecordSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a document and its detail rows. This is allowed only for the session's unit, only
	 * while progress is "PG" or "CN", and only when the document is neither suspended nor
	 * cancelled. The deletion is then recorded in the audit log.
	 */
	public boolean remove(Object key, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		NamedStatement namedStatement;
		Object[] objectValues;
		ResolveHelper resolveHelper;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			// The unit check and the permission check both come before any database write, so a
			// refusal here leaves nothing to roll back.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_DELETE",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			// The no-op UPDATE checks the allowed states and locks the row, as in modify; a "CK"
			// or "AD" document, for example, matches no row and cannot be deleted.
			namedStatement = new NamedStatement(TxUnit.getConnection());

			// 检测状态，并锁定
			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROG_1", "PG");
			namedStatement.setString("PROG_2", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");

			if (namedStatement.executeUpdate() != 1) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			// 删除数据
			resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();

			resolveHelper.table = "HSP";
			resolveHelper.childTables =
				new String[] {
					"HSP_DTL"
				};

			// removeByKey removes the HSP row and, through childTables, the HSP_DTL rows of the
			// same key.
			resolveHelper.removeByKey(key);

			// The audit entry records the session's OWNER_CODE and the document number, since the
			// row itself no longer exists.
			objectValues =
				new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					hspNum
				};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "SHOP_SALES_PLAN_DELETE", objectValues
			);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves progress from "PG" to "CN" and notifies listeners. When result is non-null, it then
	 * reloads the document into result through get.
	 */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		NamedStatement namedStatement;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			namedStatement = new NamedStatement(TxUnit.getConnection());

			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = :NEW_PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "PG");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CN");

			// The state change is applied before the permission check. A refused permission throws
			// into the catch, where setRollback marks the transaction so the change is not kept.
			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_CONFIRM",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			// The broadcast carries the unit, the document number as a message argument and a
			// reference string. For example, unit 12 and number "H001" give
			// "UNIT_ID=12;HSP_NUM=H001".
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
				"SHOP_SALES_PLAN_CONFIRMED",
				unitId,
				Global.UNKNOWN_ID,
				new Object[] {
					hspNum
				},
				"UNIT_ID=" + unitId + ";HSP_NUM=" + hspNum
			);

			// The reload goes through WaiterFactory rather than this instance. If get returns
			// false the result is false without a rollback; if get throws, the catch marks the
			// rollback.
			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reverses confirm by moving progress from "CN" back to "PG", which makes the document
	 * editable and deletable through modify and remove again. Nothing is broadcast or audited.
	 */
	public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		NamedStatement namedStatement;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			namedStatement = new NamedStatement(TxUnit.getConnection());

			// The WHERE conditions are the only guard: a document that is suspended, cancelled or
			// not at "CN" matches no row, and the zero count becomes the "cannot be redone" error.
			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = :NEW_PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "PG");

			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_REDO",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a document of the session's unit from "CN" to "CK", sets EFFECTIVE to "T" and records
	 * the current user and server time as checker. It then broadcasts, audits and optionally
	 * reloads the document.
	 */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		Date now;
		NamedStatement namedStatement;
		Object[] objectValues;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			// Unlike confirm and redo, check rejects documents of another unit before touching the
			// database.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			namedStatement = new NamedStatement(TxUnit.getConnection());

			// Progress, effectiveness and the checker columns change in one statement, so they can
			// never disagree with each other.
			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, " +
				"CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "CN");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CK");
			namedStatement.setString("NEW_EFFECTIVE", "T");
			namedStatement.setBigDecimal("CHKR_ID",
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			// The server clock from SysInformationHome is used, not the JVM's, so CHK_TIME lines
			// up with the other server-stamped times.
			namedStatement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_CHECK",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
				"SHOP_SALES_PLAN_CHECKED",
				unitId,
				Global.UNKNOWN_ID,
				new Object[] {
					hspNum
				},
				"UNIT_ID=" + unitId + ";HSP_NUM=" + hspNum
			);

			// The audit record is written only after the state change, permission check and
			// broadcast have all succeeded.
			objectValues =
				new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					hspNum
				};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "SHOP_SALES_PLAN_CHECK", objectValues
			);

			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reverses check by moving progress from "CK" to "CN", setting EFFECTIVE back to "F" and
	 * clearing the checker columns. Unlike check, it does not compare the session's unit with the
	 * key and does not broadcast.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		NamedStatement namedStatement;
		Object[] objectValues;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			namedStatement = new NamedStatement(TxUnit.getConnection());

			// Clearing the checker columns in the same statement keeps a "CN" document from
			// carrying a stale checker.
			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, " +
				"CHKR_ID = NULL, CHK_TIME = NULL " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CN");
			namedStatement.setString("NEW_EFFECTIVE", "F");

			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_UNCHECK",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			objectValues =
				new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					hspNum
				};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "SHOP_SALES_PLAN_UNCHECK", objectValues
			);

			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * For a "CK" document, gets computed figures from ShopSalesPlanAssessHome.report and writes
	 * them into the detail FIN_QTY and FIN_VAL columns. It then sums them into the header, sets
	 * progress "AD" and records the assessor.
	 */
	public boolean assess(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		Date now;
		NamedStatement namedStatement;
		ShopSalesPlanAssessHome shopSalesPlanAssessHome;
		HashMap options;
		VariantHolder reportResult;
		Object[] objectValues;
		ResolveHelper resolveHelper;
		HashMap foreignKeyValues;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			// The no-op UPDATE checks for "CK" and locks the row, so the detail fill and the final
			// status update below work on a document no other call can move meanwhile.
			namedStatement = new NamedStatement(TxUnit.getConnection());

			// 检测状态，并锁定
			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");

			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ASSESS"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_CALCULATE",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			// 重新计算销量
			shopSalesPlanAssessHome = WaiterFactory.getWaiter(ShopSalesPlanAssessHome.class);

			// The options map is passed to report empty, and report fills the RecordSet held in
			// reportResult.
			options = new HashMap();

			reportResult = new VariantHolder();

			reportResult.value = new RecordSet();

			// A report failure aborts before any figures are written, and its message is rethrown
			// so the catch rolls back.
			if (
				!shopSalesPlanAssessHome.report(
					unitId,
					hspNum,
					options,
					reportResult,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			// 将推算结果填入明细
			resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "HSP_DTL";
			foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("HSP_NUM", hspNum);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// fillIn writes only FIN_QTY and FIN_VAL from the report rows into HSP_DTL, limited to
			// this document through foreignKeyValues. Quantities and values entered by users are
			// not overwritten.
			resolveHelper.fillIn(
				(RecordSet) reportResult.value,
				new String[] {
					"FIN_QTY",
					"FIN_VAL"
				},
				null
			);

			// 汇整明细数据到头文件
			resolveHelper.aggregate(new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "FIN_QTY", "TTL_FIN_QTY"),
					new ResolveHelper.Aggregate(0, "FIN_VAL", "TTL_FIN_VAL")
				}, "HSP");

			// This final UPDATE has no state conditions and its row count is ignored; it relies on
			// the locked "CK" check at the start of the method.
			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = :NEW_PROGRESS, " +
				"ASSR_ID = :ASSR_ID, AS_TIME = :AS_TIME " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM"
			);
			namedStatement.setString("NEW_PROGRESS", "AD");
			namedStatement.setBigDecimal("ASSR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			namedStatement.setTimestamp("AS_TIME", new Timestamp(now.getTime()));
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);

			namedStatement.executeUpdate();

			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
				"SHOP_SALES_PLAN_CALCULATED",
				unitId,
				Global.UNKNOWN_ID,
				new Object[] {
					hspNum
				},
				"UNIT_ID=" + unitId + ";HSP_NUM=" + hspNum
			);

			objectValues =
				new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					hspNum
				};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "SHOP_SALES_PLAN_CALCULATE", objectValues
			);

			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reverses assess: moves progress from "AD" to "CK" and clears the assessor, the header
	 * finished totals and every detail FIN_QTY and FIN_VAL, so a later assess starts from empty
	 * figures.
	 */
	public boolean unassess(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		NamedStatement namedStatement;
		Object[] objectValues;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			// Here the permission check comes first, so a refused user changes nothing before the
			// rollback.
			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_UNCALCULATE",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			// The first UPDATE both moves the document from "AD" to "CK" and locks it; a zero
			// count means it was not assessed, is suspended or is cancelled.
			namedStatement = new NamedStatement(TxUnit.getConnection());

			// 检测状态，并锁定
			namedStatement.prepare(
				"UPDATE HSP SET PROGRESS = :NEW_PROGRESS " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "AD");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CK");

			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNASSESS"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			// 清除推算结果
			namedStatement.prepare(
				"UPDATE HSP SET TTL_FIN_QTY = NULL, TTL_FIN_VAL = NULL, " +
				"ASSR_ID = NULL, AS_TIME = NULL " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			// This clearing update matches only the "CK" state just set above, so it runs only on
			// the row the first statement moved.
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");

			namedStatement.executeUpdate();

			// Detail figures are cleared for every row of the document, with no state test,
			// because the header state was already checked above.
			namedStatement.prepare(
				"UPDATE HSP_DTL SET FIN_QTY = NULL, FIN_VAL = NULL " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM "
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);

			namedStatement.executeUpdate();

			objectValues =
				new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					hspNum
				};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "SHOP_SALES_PLAN_UNCALCULATE", objectValues
			);

			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Sets SUSPENDED to "T" on a document in any progress state other than "AD" that is not
	 * already suspended or cancelled. Suspended documents then fail every other state change,
	 * since they all require SUSPENDED = "F".
	 */
	public boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		NamedStatement namedStatement;
		Object[] objectValues;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			namedStatement = new NamedStatement(TxUnit.getConnection());

			// "PROGRESS <> :PROGRESS" excludes "AD"; under SQL comparison rules, a row whose
			// PROGRESS is NULL would not match either.
			namedStatement.prepare(
				"UPDATE HSP SET SUSPENDED = :NEW_SUSPENDED " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("PROGRESS", "AD");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "T");

			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_SUSPEND",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			objectValues =
				new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					hspNum
				};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "SHOP_SALES_PLAN_SUSPEND", objectValues
			);

			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Clears a suspension, setting SUSPENDED from "T" back to "F" on any uncancelled document.
	 * Progress is not tested, so the document returns to whatever state it had.
	 */
	public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		NamedStatement namedStatement;
		Object[] objectValues;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			namedStatement = new NamedStatement(TxUnit.getConnection());

			// Cancelled documents stay suspended; resume cannot act on them.
			namedStatement.prepare(
				"UPDATE HSP SET SUSPENDED = :NEW_SUSPENDED " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
			namedStatement.setString("SUSPENDED", "T");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "F");

			if (namedStatement.executeUpdate() == 0) {
				throw new Exception(
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_RESUME",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			objectValues =
				new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					hspNum
				};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "SHOP_SALES_PLAN_RESUME", objectValues
			);

			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Cancels a document by setting CANCELLED to "T" when progress is "PG", "CN" or "CK" and it is
	 * not suspended. Nothing here sets CANCELLED back to "F", so every state-changing method
	 * refuses the document afterwards.
	 */
	public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> errorMessage) {
		BigDecimal unitId;
		String hspNum;
		NamedStatement namedStatement;
		Object[] objectValues;

		try {
			unitId = (BigDecimal) ((Object []) key)[0];
			hspNum = (String) ((Object []) key)[1];

			namedStatement = new NamedStatement(TxUnit.getConnection());

			// "AD" documents are excluded, so a document must be unassessed before it can be
			// cancelled.
			namedStatement.prepare(
				"UPDATE HSP SET CANCELLED = :NEW_CANCELLED " +
				"WHERE UNIT_ID = :UNIT_ID AND HSP_NUM = :HSP_NUM " +
				"AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED " +
				"AND CANCELLED = :CANCELLED"
			);
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("HSP_NUM", hspNum);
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
						DataModel.getDefault().getCaption("HSP"),
						hspNum
					)
				);
			}

			if (
				!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null,
					"SHOP_SALES_PLAN_ABOLISH",
					Global.UNKNOWN_ID,
					errorMessage
				)
			) {
				throw new Exception(errorMessage.value);
			}

			objectValues =
				new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					hspNum
				};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
				null, "SHOP_SALES_PLAN_ABOLISH", objectValues
			);

			return
				(result == null) ? true :
				WaiterFactory.getWaiter(ShopSalesPlanHome.class).get(
					key,
					result,
					errorMessage
				);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Counts this owner's documents waiting on one action and returns that count together with the
	 * filter as marshalled text. Errors are swallowed and only reported as false, because the
	 * method has no error-message holder.
	 */
	public boolean enquireTodo(Object key, String pageId, BigDecimal[] actions, VariantHolder<Integer> count, VariantHolder<String> where, VariantHolder<String> outputs) {
		BigDecimal ownerId;
		NamedStatement namedStatement;
		ConditionTree conditionTree;
		ConditionLeafNode conditionLeafNode;
		HashMap inputs;
		ResultSet resultSet;

		try {
			// Here the owner id comes from key[1], not key[0] as in the other methods.
			ownerId = (BigDecimal) ((Object []) key)[1];

			// 计算待审数量
			namedStatement = new NamedStatement(TxUnit.getConnection());

			// 设置条件（22：字符串类型）
			conditionTree = new ConditionTree();
			// All conditions hang under one AND node, so a document must meet the progress test
			// and be neither cancelled nor suspended.
			conditionTree.setRoot(new ConditionJointNode("AND"));

			// The page id suffix chooses the progress to count: "…TO_CONFIRM" counts "PG",
			// "…TO_CHECK" counts "CN" and "…TO_CALCULATE" counts "CK". For example,
			// "SHOP_SALES_PLAN_TO_CHECK" counts uncancelled, unsuspended documents at "CN".
			if (pageId.endsWith("TO_CONFIRM")) {
				conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("PG");
				conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);
			} else if (pageId.endsWith("TO_CHECK")) {
				conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("CN");
				conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);
			} else if (pageId.endsWith("TO_CALCULATE")) {
				conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				conditionLeafNode.setString("CK");
				conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);
			} else {
				// Any other page id gets a PROGRESS leaf with the "ISN" operator and no value set.
				conditionLeafNode = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);
			}

			conditionLeafNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

			conditionLeafNode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			conditionLeafNode.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);

			inputs = new HashMap();
			inputs.put("filter", conditionTree);

			// The condition tree is passed under the "filter" entry of the inputs map. No field
			// map is given, so the leaf names must be real HSP column names.
			ProvideHelper.composeSql(
				namedStatement,
				"SELECT COUNT(*) AS CNT FROM HSP",
				"UNIT_ID = :UNIT_ID",
				"",
				"",
				"",
				inputs,
				null
			);
			namedStatement.setBigDecimal("UNIT_ID", ownerId);

			resultSet = namedStatement.executeQuery();

			// COUNT(*) always returns one row; the else branch only guards against a driver
			// returning none, and it reports zero.
			if (resultSet.next()) {
				count.value = resultSet.getInt("CNT");
			} else {
				count.value = 0;
			}

			// The statement is closed only on success; on an exception the method returns before
			// this line.
			namedStatement.close();

			where.value = new String(conditionTree.marshal());

			return true;
		} catch (Exception e) {
			// count and where are left unchanged when an exception ends the method here.
			return false;
		}
	}
}
