/*
 * Serves the competitor sales gathering document, a CSG header row with CSG_DTL detail rows keyed
 * by shop id and CSG number. Every method runs on the shared transaction connection from TxUnit
 * and sends results and errors back through VariantHolder arguments. Documents move through
 * PROGRESS codes: add writes PG, confirm turns PG into CN, redo turns CN back into PG, and submit
 * turns CN into SM and sets EFFECTIVE to T. Abolish can cancel any uncancelled document. Submit
 * then checks or recalculates detail values, depending on CSG_PROP. Writing methods mark the
 * transaction for rollback on any failure, so a step that fails after an earlier write leaves
 * nothing behind.
 */
package com.jalratro.crosslink.retail.competitor.waiter;

import com.jalratro.crosslink.retail.competitor.homeintf.CompetitorSalesGatheringFormHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every key this class takes or returns is an Object array holding the shop id as a BigDecimal at
 * index 0 and the CSG number as a String at index 1.
 */
public class CompetitorSalesGatheringFormWaiter implements
		CompetitorSalesGatheringFormHome {

	/**
	 * Loaded once from the Res bundle in this class's own package; submit reads the duplicate
	 * gathering message from it.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(CompetitorSalesGatheringFormWaiter.class.getPackage()
					.getName()
					+ ".Res");

	/**
	 * C, H and J are joined on both the row id and A.UNIT_ID, so the shop, operator and submitter
	 * numbers are the ones registered under the document's owning unit. The string ends with a
	 * space so callers can append a WHERE clause directly.
	 */
	private static final String masterSelectSql = "SELECT"
				+ " A.UNIT_ID,B.UNIT_CODE,B.UNIT_NAME,A.SHOP_ID,C.UNIT_NUM AS SHOP_NUM,D.UNIT_NAME AS SHOP_NAME"
				+ ",A.CSG_NUM,A.DOC_DATE,A.CSG_PROP,A.FROM_DATE,A.TO_DATE,A.TTL_GTHR_VAL,A.TTL_SELL_VAL"
				+ ",A.OPR_ID,H.PRSNL_NUM AS OPR_NUM,G.FULL_NAME AS OPR_NAME"
				+ ", A.OP_TIME,A.SMTR_ID,J.PRSNL_NUM AS SMTR_NUM,I.FULL_NAME AS SMTR_NAME,A.SMT_TIME"
				+ ",A.EFFECTIVE,A.PROGRESS,A.CANCELLED"
				+ ",A.REMARKS,A.SYN_SN"
				+ " FROM (((((((((CSG A"
				+ " LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID =B.UNIT_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.SHOP_ID=C.UNIT_ID AND A.UNIT_ID=C.OWNER_ID))"
				+ " LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID=D.UNIT_ID))"
				+ " LEFT OUTER JOIN SHOP E ON(A.SHOP_ID=E.SHOP_ID))"
				+ " LEFT OUTER JOIN  DPS F ON (E.DPS_ID=F.DPS_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID=G.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID=H.PRSNL_ID AND A.UNIT_ID=H.OWNER_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL I ON (A.SMTR_ID=I.PRSNL_ID))"
				+ " LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.SMTR_ID=J.PRSNL_ID AND A.UNIT_ID=J.OWNER_ID))"
				+ " ";
	/**
	 * Also ends with a space, so get can append "WHERE ..." with no separator of its own.
	 */
	private static final String detailSelectSql = "SELECT A.CPTR_ID,B.CPTR_NAME,A.GTHR_VAL,A.SELL_VAL,A.REMARKS"
			+ " FROM (CSG_DTL A LEFT OUTER JOIN COMPETITOR B ON (A.CPTR_ID=B.CPTR_ID)) ";

	/**
	 * Fills record sets with column layouts only. A caller may pass its own two-element array and
	 * put null in either slot to skip that query.
	 */
	public boolean getStructure(
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			// Index 0 always holds the master and index 1 the detail; every other method reads the
			// array in that order.
			if (resultRecordSets.value == null)
				resultRecordSets.value = new RecordSet[] {
						new TransientRecordSet(), // master
						new TransientRecordSet(), // detail
				};
			RecordSet masterRc = ((RecordSet[]) resultRecordSets.value)[0];
			RecordSet detailRc = ((RecordSet[]) resultRecordSets.value)[1];

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Queries that return no rows, only the column structure
			if (masterRc != null) {
				// Because 1 = 2 is never true, the result has the full column metadata of the
				// joins and no rows.
				statement.prepare(masterSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), masterRc);
			}
			if (detailRc != null) {
				statement.prepare(detailSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRc);
			}

			statement.close();
			return true;
		} catch (Exception x) {
			// Read-only, so no rollback is requested; the caller gets false and the formatted
			// text.
			ExceptionFormat.format(x, errMessage);
			return false;
		}
	}

	/**
	 * Inserts one new header and its detail rows. The caller's key may supply the CSG number;
	 * otherwise a new one is drawn. On success keyOrError holds the final key and resultRecordSets
	 * holds the saved master.
	 */
	public boolean add(Object key, Object deltaRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<Object> keyOrError,
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			DeltaRecordSet[] drses = (DeltaRecordSet[]) deltaRecordSets;
			DeltaRecordSet masterDrs = drses[0];
			DeltaRecordSet detailDrs = drses[1];

			// Exactly one master row with state 1 is accepted; any other shape fails before
			// anything is written.
			if (masterDrs.recordCount() != 1
					|| masterDrs.getState(0) != 1)
				throw new IllegalArgumentException();

			BigDecimal shopId = masterDrs.getNewRecord(0).getField("SHOP_ID")
					.getNumber();

			// Only when the OFFLINE parameter is false must the shop pass the sub-system online
			// check; in offline mode this check is skipped.
			if (!BoolStr.getBoolean(WaiterFactory
					.getWaiter(SysParameterHome.class).getValue("OFFLINE")))
				if (!WaiterFactory
						.getWaiter(SysSubSystemHome.class).isOnlineEnabled(
						shopId, errMessage))
					throw new Exception(
							errMessage.value);

			// Permission is checked against the target shop, so a user may add for some shops and
			// not for others.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "COMPETITOR_SALES_GATHERING_FORM_ADD",
							shopId, errMessage))
				throw new Exception(errMessage.value);

			// The session's OWNER_ID becomes the default UNIT_ID below, and list and modify later
			// filter on that value.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			 BigDecimal unitId =null;

			String csgNum = null;

			// A caller-supplied number at index 1 is used as is; with a null key or a null number,
			// SysRefNumberHome hands out the next CSG_NUM for this shop.
			if (key != null && ((Object[]) key)[1] != null)
				csgNum = (String) ((Object[]) key)[1];
			else
				csgNum = (String) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch("CSG_NUM",
						shopId,
						1
				);

			// Set before saving so the caller learns the key even though a later failure will roll
			// the insert back.
			keyOrError.value = new Object[] { shopId, csgNum };

			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// UNIT_ID and DOC_DATE are only defaulted when the client left them empty; client
			// values win.
			if (masterDrs.getNewRecord(0).getField("UNIT_ID").isNull())
				masterDrs.getNewRecord(0).getField("UNIT_ID").setNumber(
						ownerId);
			
			if (masterDrs.getNewRecord(0).getField("DOC_DATE").isNull())
				masterDrs.getNewRecord(0).getField("DOC_DATE").setDate(now);
			
			// Totals always start at zero and are only overwritten from the detail sums below, so
			// a document with no detail rows is stored with zero totals.
			masterDrs.getNewRecord(0).getField("TTL_SELL_VAL")
					.setNumber(BigDecimal.ZERO);
			masterDrs.getNewRecord(0).getField("TTL_GTHR_VAL")
					.setNumber(BigDecimal.ZERO);
				
			// The operator fields are always taken from the session and never from the client.
			masterDrs.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			masterDrs.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			masterDrs.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			masterDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// Every new document starts as not effective, at PG, and not cancelled; confirm,
			// submit and redo only match rows in these states.
			masterDrs.getNewRecord(0).getField("EFFECTIVE").setString("F");
			masterDrs.getNewRecord(0).getField("PROGRESS").setString("PG");
			masterDrs.getNewRecord(0).getField("CANCELLED").setString("F");

			// One helper is reused for the header and then the detail; the later steps change its
			// table and childTables fields between the saves.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CSG";
			resolveHelper.option = 1;
			HashMap filledValues = new HashMap();
			filledValues.put("SHOP_ID", shopId);
			filledValues.put("CSG_NUM", csgNum);
			// SHOP_ID and CSG_NUM are given here so the saved rows carry the key chosen above,
			// whatever the client sent.
			resolveHelper.foreignKeyValues = filledValues;
			resolveHelper.childTables = new String[] { "CSG_DTL" };
			resolveHelper.save(masterDrs);

			// Detail rows are saved only after the header exists, and only when there are any.
			if (detailDrs.recordCount() > 0) {
				resolveHelper.table = "CSG_DTL";
				resolveHelper.childTables = null;
				resolveHelper.save(detailDrs);
				// Update the master totals
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "SELL_VAL", "TTL_SELL_VAL");
				aggregates[1] = new ResolveHelper.Aggregate(
						0, "GTHR_VAL", "TTL_GTHR_VAL");
				// Results come back in the order of the aggregates array: result[0] is the
				// SELL_VAL sum and result[1] is the GTHR_VAL sum. For example, details with
				// SELL_VAL 40 and 60 give a TTL_SELL_VAL of 100 on the returned master.
				Object[] result = resolveHelper.aggregate(aggregates, "CSG");
				if (masterDrs.recordCount() == 1) {
					masterDrs.getNewRecord(0).getField("TTL_SELL_VAL")
							.setNumber((BigDecimal) result[0]);
					masterDrs.getNewRecord(0).getField("TTL_GTHR_VAL")
							.setNumber((BigDecimal) result[1]);
				}
			}
			// Result data sets: the master is sent back with the new record,
			// the detail is left empty.
			DeltaRecordSet[] oresultRecordSets = {
					new DeltaRecordSet(), // master
					null, // detail
			};
			// The returned master carries the defaults and totals filled in above, so the client
			// can refresh without calling get.
			RecordSetHelper.saveToDeltaRecordSet(masterDrs,
					oresultRecordSets[0]);

			resultRecordSets.value = oresultRecordSets;

			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, errMessage);
			// Marks the shared transaction for rollback, which undoes the header and detail
			// inserts together.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a document from PG to CN and then, if asked, reloads it.
	 */
	public boolean confirm(Object key,
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String csgNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "COMPETITOR_SALES_GATHERING_FORM_CONFIRM",
							shopId, errMessage))
				throw new Exception(errMessage.value);

			// Change PROGRESS from 'PG' to 'CN':
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The guarded WHERE turns the state change into a compare-and-set: a document that is
			// already CN, SM or cancelled matches no row.
			statement
					.prepare("UPDATE CSG SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("CSG_NUM", csgNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");

			// Zero updated rows covers both a missing document and one in the wrong state; both
			// get the same message.
			if (statement.executeUpdate() == 0)
				throw new com.jalratro.econnect.util.IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
								DataModel.getDefault().getCaption("CSG"),
								csgNum));

			// A null holder means the caller wants no data back. Otherwise the reload goes through
			// WaiterFactory instead of calling this.get directly.
			return resultRecordSets == null ? true : WaiterFactory
					.getWaiter(CompetitorSalesGatheringFormHome.class).get(
					key, resultRecordSets, errMessage);

		} catch (Exception x) {
			ExceptionFormat.format(x, errMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Loads one document by key. Unlike the other methods it throws RemoteException on failure,
	 * and it returns false with a not-found message when the header is missing.
	 */
	public boolean get(Object key,
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String csgNum = (String) ((Object[]) key)[1];

			boolean result = false;

			// A null holder turns this into an existence check. A holder with a null value gets a
			// fresh pair of record sets.
			if (resultRecordSets != null && resultRecordSets.value == null)
				resultRecordSets.value = new RecordSet[] {
						new TransientRecordSet(), // master
						new TransientRecordSet(), // detail
				};
			// Either slot of a caller-supplied array may be null, which skips that half of the
			// load.
			RecordSet masterRc = resultRecordSets != null ? ((RecordSet[]) resultRecordSets.value)[0]
					: null;
			RecordSet detailRc = resultRecordSets != null ? ((RecordSet[]) resultRecordSets.value)[1]
					: null;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// masterSelectSql ends in a space, so the appended WHERE still yields valid SQL.
			statement
					.prepare(masterSelectSql
							+

							"WHERE A.SHOP_ID = :SHOP_ID AND A.CSG_NUM = :CSG_NUM");

			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("CSG_NUM", csgNum);
			ResultSet rs = statement.executeQuery();
			// The result depends on the header alone; the detail is loaded even when no header row
			// exists.
			if (masterRc != null) {
				RecordSetHelper.loadFromResultSet(rs, masterRc);
				result = masterRc.recordCount() > 0;
			} else {
				// With no master to fill, one rs.next() is enough to tell whether the row exists,
				// and the result set is closed by hand.
				result = rs.next();
				rs.close();
			}
			if (detailRc != null) {
				statement
						.prepare(detailSelectSql + "WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM");
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("CSG_NUM", csgNum);
				rs = statement.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, detailRc);
			}

			statement.close();

			// errMessage is only written on a miss; on success it keeps whatever value it had
			// before.
			if (!result)
				errMessage.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("CSG"), csgNum);

			return result;

		} catch (Exception x) {
			// The error is rethrown instead of returned, so the confirm, submit, redo and abolish
			// callers that delegate here see it in their own catch and roll back.
			throw new com.jalratro.econnect.session.RemoteException(
					ExceptionFormat.format(x));
		}
	}

	/**
	 * Lists headers that match the client criteria. The result is limited to the session's owning
	 * unit, to the shops the user may view, and to the user's starting date.
	 */
	public boolean list(Object criteria,
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			// Fails at once when the RETAIL.COMPETITOR attribute is not enabled.
			AttributeJudger.checkEnabled("RETAIL.COMPETITOR");

			RecordSet masterRc = (RecordSet) resultRecordSets.value;

			// Maps each record-set field name to the qualified column in masterSelectSql;
			// composeSql receives this map together with the criteria.
			HashMap fieldsMap = new HashMap();

			fieldsMap.put("UNIT_ID", "A.UNIT_ID");
			fieldsMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldsMap.put("UNIT_NAME", "B.UNIT_NAME");

			fieldsMap.put("SHOP_ID", "A.SHOP_ID");

			fieldsMap.put("SHOP_NUM", "C.UNIT_NUM");
			fieldsMap.put("SHOP_NAME", "D.UNIT_NAME");

			fieldsMap.put("CSG_NUM", "A.CSG_NUM");
			fieldsMap.put("DOC_DATE", "A.DOC_DATE");
			fieldsMap.put("CSG_PROP", "A.CSG_PROP");
			fieldsMap.put("FROM_DATE", "A.FROM_DATE");
			fieldsMap.put("TO_DATE", "A.TO_DATE");
			fieldsMap.put("TTL_GTHR_VAL", "A.TTL_GTHR_VAL");
			fieldsMap.put("TTL_SELL_VAL", "A.TTL_SELL_VAL");

			fieldsMap.put("OPR_ID", "A.OPR_ID");
			fieldsMap.put("OPR_NUM", "H.PRSNL_NUM");
			fieldsMap.put("OPR_NAME", "G.FULL_NAME");

			fieldsMap.put("OP_TIME", "A.OP_TIME");			
			
			fieldsMap.put("SMTR_ID", "A.SMTR_ID");
			fieldsMap.put("SMTR_NUM", "J.PRSNL_NUM");
			fieldsMap.put("SMTR_NAME", "I.FULL_NAME");

			fieldsMap.put("SMT_TIME", "A.SMT_TIME");

			fieldsMap.put("EFFECTIVE", "A.EFFECTIVE");

			fieldsMap.put("PROGRESS", "A.PROGRESS");

			fieldsMap.put("CANCELLED", "A.CANCELLED");

			fieldsMap.put("REMARKS", "A.REMARKS");

			fieldsMap.put("SYN_SN", "A.SYN_SN");

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The clause always starts with the owner filter, so the length checks below are
			// always true and each later condition is joined with AND.
			StringBuffer whereAppendix = new StringBuffer(" A.UNIT_ID = :UNIT_ID ");

			VariantHolder enabledHolder = new VariantHolder();
			VariantHolder shopIdsHolder = new VariantHolder();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// examine reports through enabledHolder whether every shop is allowed, and through
			// shopIdsHolder which shops are allowed when not.
			if (!userPaHome
					.examine(null, "COMPETITOR_SALES_GATHERING_FORM_VIEW",
							enabledHolder, shopIdsHolder, errMessage))
				throw new Exception(errMessage.value);
			// For allowed shops 101 and 102 this appends " AND (A.SHOP_ID IN (101,102))". Ids are
			// written as numeric literals and are not bound.
			if (!(Boolean) enabledHolder.value) {
				BigDecimal[] shopIds = (BigDecimal[]) shopIdsHolder.value;
				if (whereAppendix.length() > 0)
					whereAppendix.append(" AND ");
				whereAppendix.append("(A.SHOP_ID IN (");
				for (int i = 0; i < shopIds.length; ++i) {
					if (i > 0)
						whereAppendix.append(",");
					whereAppendix.append(shopIds[i]);
				}
				whereAppendix.append("))");
			}

			VariantHolder startingDateHolder = new VariantHolder();
			// A null starting date means no date limit; otherwise only documents dated on or after
			// it are listed.
			if (!userPaHome.getStartingDate(null, startingDateHolder, errMessage))
				throw new Exception(errMessage.value);
			if (startingDateHolder.value != null) {
				if (whereAppendix.length() > 0)
					whereAppendix.append(" AND ");
				// The date is written as an eight-digit year, month and day string inside the
				// clause.
				String dateString = new SimpleDateFormat("yyyyMMdd")
						.format((Date) startingDateHolder.value);
				whereAppendix.append("(A.DOC_DATE >= $STRTODATE$('").append(
						dateString).append("'))");
			}

			// composeSql merges masterSelectSql, the where clause, the criteria and the field map
			// into the statement, so UNIT_ID can only be bound after this call.
			ProvideHelper.composeSql(statement, masterSelectSql,
					whereAppendix.toString(), "", "", "CSG_NUM", criteria,
					fieldsMap);

			// Binds the :UNIT_ID named in the where clause to the session's OWNER_ID.
			statement.setBigDecimal("UNIT_ID",
				      (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), masterRc);
			statement.close();

			return true;

		} catch (Exception x) {
			ExceptionFormat.format(x, errMessage);
			return false;
		}
	}

	/**
	 * Updates one existing document. key is the stored key; a non-null keyOrError.value on entry
	 * is the requested new key. When the two differ, both tables are re-keyed before the new data
	 * is saved.
	 */
	public boolean modify(Object key, Object deltaRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<Object> keyOrError,
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			// The stored shop id drives the ownership lookup below.
			BigDecimal oldShopId = (BigDecimal) ((Object[]) key)[0];
			DeltaRecordSet[] drses = (DeltaRecordSet[]) deltaRecordSets;
			DeltaRecordSet masterDrs = drses[0];
			DeltaRecordSet detailDrs = drses[1];

			BigDecimal unitId = masterDrs.getNewRecord(0).getField("UNIT_ID")
			.getNumber();

			// Exactly one master row with state 2 is accepted.
			if (masterDrs.recordCount() != 1
					|| masterDrs.getState(0) != 2)
				throw new IllegalArgumentException();

			// BigDecimal.equals also compares scale, so the owner id must match UNIT_ID in scale
			// as well as in value.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId))
				throw new IllegalArgumentException();

			// Check that the stored document belongs to the current owner; a missing one is
			// refused by the pending check below with its own message
			NamedStatement ownerStatement = new NamedStatement(TxUnit.getConnection());
			ownerStatement
					.prepare("SELECT UNIT_ID FROM CSG WHERE SHOP_ID=:SHOP_ID AND CSG_NUM=:CSG_NUM ");
			ownerStatement.setBigDecimal("SHOP_ID", oldShopId);
			ownerStatement.setString("CSG_NUM", (String) ((Object[]) key)[1]);
			ResultSet ownerRs = ownerStatement.executeQuery();
			// A missing row counts as owned here; the pending check further down rejects it with
			// its own message.
			boolean ownedByCurrent = !ownerRs.next()
					|| WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
							.equals(ownerRs.getBigDecimal("UNIT_ID"));
			ownerRs.close();
			ownerStatement.close();
			if (!ownedByCurrent)
				throw new IllegalArgumentException();

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// No new key given means the document keeps its key, and keyOrError returns the old
			// one.
			if (keyOrError.value == null)
				keyOrError.value = key;
			else {
				BigDecimal oldShopIdTemp = (BigDecimal) ((Object[]) keyOrError.value)[0];
				String csgNumTemp = (String) ((Object[]) keyOrError.value)[1];
				// Both parts are compared; shop ids are compared with compareTo, so 5 and 5.00
				// count as the same shop.
				if (((BigDecimal) ((Object[]) key)[0]).compareTo(oldShopIdTemp) != 0
						|| !((String) ((Object[]) key)[1]).equals(csgNumTemp)) {
					resolveHelper.table = "CSG";
					resolveHelper.childTables = new String[] { "CSG_DTL" };
					resolveHelper.changeKey(key, keyOrError.value);
					resolveHelper.childTables = null;
				}
			}

			// From here on every check and save uses the final key, which is the new one when the
			// key was changed above.
			BigDecimal shopIdNew = (BigDecimal) ((Object[]) keyOrError.value)[0];
			String csgNumNew = (String) ((Object[]) keyOrError.value)[1];

			// Lock the document and check that it is still pending
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The no-op SET lets the database lock the row while the WHERE checks state. Exactly
			// one row must match: PG and not cancelled.
			statement
					.prepare("UPDATE CSG SET PROGRESS = PROGRESS WHERE SHOP_ID=:SHOP_ID AND CSG_NUM = :CSG_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("SHOP_ID", shopIdNew);
			statement.setString("CSG_NUM", csgNumNew);
			statement.setString("PROGRESS", "PG");
			statement.setString("CANCELLED", "F");
			if (statement.executeUpdate() != 1)
				throw new com.jalratro.econnect.util.IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
								.getDefault().getCaption("CSG"), csgNumNew));

			// The old record's SHOP_ID is also checked below, so the user needs modify permission
			// for both shops when a document moves between them.
			BigDecimal oldRecordShopId = masterDrs.getOldRecord(0)
					.getField("SHOP_ID").getNumber();

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "COMPETITOR_SALES_GATHERING_FORM_MODIFY",
					shopIdNew, errMessage))
				throw new Exception(errMessage.value);
			// equals is scale-sensitive, so ids that are equal in value but differ in scale also
			// trigger the second validate.
			if (!oldRecordShopId.equals(shopIdNew))
				if (!userPaHome.validate(null,
						"COMPETITOR_SALES_GATHERING_FORM_MODIFY", oldRecordShopId,
						errMessage))
					throw new Exception(errMessage.value);

			StringBuffer whereAppendix = new StringBuffer(" A.UNIT_ID = :UNIT_ID ");

			VariantHolder enabledHolder = new VariantHolder();
			VariantHolder shopIdsHolder = new VariantHolder();

			// examine must succeed here, or modify stops with its message before anything is
			// saved.
			if (!userPaHome.examine(null,
					"COMPETITOR_SALES_GATHERING_FORM_MODIFY", enabledHolder,
					shopIdsHolder, errMessage))
				throw new Exception(errMessage.value);
			if (!(Boolean) enabledHolder.value) {
				BigDecimal[] shopIds = (BigDecimal[]) shopIdsHolder.value;
				if (whereAppendix.length() > 0)
					whereAppendix.append(" AND ");
				whereAppendix.append("(A.SHOP_ID IN (");
				for (int i = 0; i < shopIds.length; ++i) {
					if (i > 0)
						whereAppendix.append(",");
					whereAppendix.append(shopIds[i]);
				}
				whereAppendix.append("))");
			}

			VariantHolder startingDateHolder = new VariantHolder();
			if (!userPaHome
					.getStartingDate(null, startingDateHolder, errMessage))
				throw new Exception(errMessage.value);
			if (startingDateHolder.value != null) {
				if (whereAppendix.length() > 0)
					whereAppendix.append(" AND ");
				String dateString = new SimpleDateFormat("yyyyMMdd")
						.format((Date) startingDateHolder.value);
				whereAppendix.append("(DOC_DATE >= $STRTODATE$('").append(
						dateString).append("'))");
			}

			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// As in add, DOC_DATE is only defaulted when empty, and the operator fields and time
			// are always replaced by the session user and the current time.
			if (masterDrs.getNewRecord(0).getField("DOC_DATE").isNull())
				masterDrs.getNewRecord(0).getField("DOC_DATE").setDate(now);
			masterDrs.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			masterDrs.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			masterDrs.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			masterDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// The key columns are forced to the final key, so rows the client added carry the same
			// SHOP_ID and CSG_NUM as the header.
			resolveHelper.table = "CSG";
			resolveHelper.option = 1;
			HashMap filledValues = new HashMap();
			filledValues.put("SHOP_ID", shopIdNew);
			filledValues.put("CSG_NUM", csgNumNew);
			resolveHelper.foreignKeyValues = filledValues;
			resolveHelper.save(masterDrs);

			// Totals are only recalculated when detail rows changed in this call; otherwise the
			// client's master values are saved as sent.
			if (detailDrs.recordCount() > 0) {
				resolveHelper.table = "CSG_DTL";
				resolveHelper.save(detailDrs);

				// Update the master totals
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
				aggregates[0] = new ResolveHelper.Aggregate(
						0, "SELL_VAL", "TTL_SELL_VAL");
				aggregates[1] = new ResolveHelper.Aggregate(
						0, "GTHR_VAL", "TTL_GTHR_VAL");
				Object[] result = resolveHelper.aggregate(aggregates, "CSG");
				if (masterDrs.recordCount() == 1) {
					masterDrs.getNewRecord(0).getField("TTL_SELL_VAL")
							.setNumber((BigDecimal) result[0]);
					masterDrs.getNewRecord(0).getField("TTL_GTHR_VAL")
							.setNumber((BigDecimal) result[1]);
				}
			}

			// Result data sets: master and detail
			DeltaRecordSet[] oresultRecordSets = {
					new DeltaRecordSet(), // master
					new DeltaRecordSet(), // detail
			};

			// Unlike add, both the master and the detail deltas are returned.
			RecordSetHelper.saveToDeltaRecordSet(masterDrs,
					oresultRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detailDrs,
					oresultRecordSets[1]);

			resultRecordSets.value = oresultRecordSets;
			return true;

		} catch (Exception x) {
			ExceptionFormat.format(x, errMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a document in PG or CN that belongs to the session's owner, together with its detail
	 * rows, and writes an audit entry with the shop number and CSG number.
	 */
	public boolean remove(Object key,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String csgNum = (String) ((Object[]) key)[1];

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Check that the document belongs to the current owner
			statement
					.prepare("SELECT UNIT_ID FROM CSG WHERE SHOP_ID=:SHOP_ID AND CSG_NUM=:CSG_NUM ");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("CSG_NUM", csgNum);

			ResultSet rs = statement.executeQuery();

			// No stored row means nothing to delete; the exception carries whatever text
			// errMessage holds at this point.
			if (!rs.next())
				throw new RemoteException(errMessage.value);

			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			// Only the owning unit may delete; the check is done before the row lock below.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId))
				throw new IllegalArgumentException();

			// Lock the document and check that its PROGRESS is 'PG' or 'CN'
			statement
					.prepare("UPDATE CSG SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("CSG_NUM", csgNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("CANCELLED", "F");

			// Exactly one row must be locked, so an SM or cancelled document cannot be deleted.
			if (statement.executeUpdate() != 1)
				throw new com.jalratro.econnect.util.IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption("CSG"),
								csgNum));

			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// The delete permission is checked against the document's own shop.
			if (!userPaHome.validate(null, "COMPETITOR_SALES_GATHERING_FORM_DELETE",
					shopId, errMessage))
				throw new Exception(errMessage.value);

			StringBuffer whereAppendix = new StringBuffer(" A.UNIT_ID = :UNIT_ID ");

			VariantHolder enabledHolder = new VariantHolder();
			VariantHolder shopIdsHolder = new VariantHolder();

			if (!userPaHome.examine(null,
					"COMPETITOR_SALES_GATHERING_FORM_DELETE", enabledHolder,
					shopIdsHolder, errMessage))
				throw new Exception(errMessage.value);
			if (!(Boolean) enabledHolder.value) {
				BigDecimal[] shopIds = (BigDecimal[]) shopIdsHolder.value;
				if (whereAppendix.length() > 0)
					whereAppendix.append(" AND ");
				whereAppendix.append("(A.SHOP_ID IN (");
				for (int i = 0; i < shopIds.length; ++i) {
					if (i > 0)
						whereAppendix.append(",");
					whereAppendix.append(shopIds[i]);
				}
				whereAppendix.append("))");
			}

			VariantHolder startingDateHolder = new VariantHolder();
			if (!userPaHome
					.getStartingDate(null, startingDateHolder, errMessage))
				throw new Exception(errMessage.value);
			if (startingDateHolder.value != null) {
				if (whereAppendix.length() > 0)
					whereAppendix.append(" AND ");
				String dateString = new SimpleDateFormat("yyyyMMdd")
						.format((Date) startingDateHolder.value);
				whereAppendix.append("(DOC_DATE >= $STRTODATE$('").append(
						dateString).append("'))");
			}

			// Delete records
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CSG";
			resolveHelper.childTables = new String[] { "CSG_DTL" };

			// childTables makes removeByKey take out the CSG_DTL rows under the same key as well
			// as the header.
			resolveHelper.removeByKey(key);

			SysUnitOwnerHome sysUnitOwnerWaiter = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class);

			// The audit records the shop number registered under the current owner, not the raw
			// shop id.
			String ownerC = sysUnitOwnerWaiter.getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] rpar = { ownerC, csgNum };
			SysAuditHome sysAuditWaiter = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditWaiter.audit(null,
					"COMPETITOR_SALES_GATHERING_FORM_DELETE", rpar);
			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, errMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a document from CN to SM and makes it effective. It then checks or recalculates values
	 * by CSG_PROP, stamps a sync number in offline mode, and writes an audit entry.
	 */
	public boolean submit(Object key,
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String csgNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "COMPETITOR_SALES_GATHERING_FORM_SUBMIT",
							shopId, errMessage))
				throw new Exception(errMessage.value);

			// Change PROGRESS from 'CN' to 'SM' and make the document effective
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement
					.prepare("UPDATE CSG SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("CSG_NUM", csgNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "SM");
			statement.setString("EFFECTIVE", "T");

			// Zero rows means the document is missing, not in CN, or cancelled.
			if (statement.executeUpdate() == 0)
				throw new com.jalratro.econnect.util.IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_SUBMITTED"),
								DataModel.getDefault().getCaption("CSG"),
								csgNum));

			// Read the document's property and period
			statement
					.prepare("SELECT CSG_PROP, DOC_DATE, FROM_DATE, TO_DATE FROM CSG WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM ");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("CSG_NUM", csgNum);
			ResultSet rs = statement.executeQuery();

			String csgProp = null;
			java.sql.Date fromDate = null;
			java.sql.Date toDate = null;

			// The read comes after the status update in the same transaction, so it sees the
			// document as submitted.
			if (rs.next()) {
				csgProp = rs.getString("CSG_PROP");
				fromDate = new java.sql.Date(rs.getDate("FROM_DATE").getTime());
				toDate = new java.sql.Date(rs.getDate("TO_DATE").getTime());
			}
			rs.close();

			// Only the G and T property codes have follow-up work; a document with another code
			// goes straight to the sync and audit steps.
			if (csgProp.equals("G")) {

				boolean currentDocHasGatheringData = false;

				// Check whether the same gathering data is already effective
				statement.prepare("SELECT A.CSG_NUM FROM CSG A "
						+ "WHERE A.SHOP_ID = :SHOP_ID "
						+ "AND A.CSG_PROP = :CSG_PROP "
						+ "AND A.FROM_DATE = :FROM_DATE "
						+ "AND A.EFFECTIVE = :EFFECTIVE "
						+ "AND A.CANCELLED = :CANCELLED "
						+ "AND A.CSG_NUM <> :CSG_NUM ");

				// The CSG_NUM exclusion leaves this document out, since it was made effective
				// above. Any other effective, uncancelled G document of the same shop with the
				// same FROM_DATE counts as a clash.
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("CSG_PROP", "G");
				statement.setDate("FROM_DATE", fromDate);
				statement.setString("EFFECTIVE", "T");
				statement.setString("CANCELLED", "F");
				statement.setString("CSG_NUM", csgNum);
				rs = statement.executeQuery();
				if (rs.next()) {
					currentDocHasGatheringData = true;
				}
				// Throwing sends control to the catch, and its rollback undoes the CN to SM change
				// made above.
				if (currentDocHasGatheringData) {
					// Must throw out an exception to prohibit current document
					// submission
					throw new RuntimeException(MessageFormat.format(resourceBundle.getString("MSG_GATHERING_DATA_DUPLICATED"),rs.getString("CSG_NUM")));
				}
			}

			else if (csgProp.equals("T")) { // Calculate default sell value
				// Each competitor row of this document is handled on its own, using its GTHR_VAL
				// as the value to spread.
				RecordSet detailRs = new RecordSet();

				statement
						.prepare("SELECT CPTR_ID, GTHR_VAL FROM CSG_DTL WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM");
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("CSG_NUM", csgNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRs);

				for (int i = 0; i < detailRs.recordCount(); i++) {
					BigDecimal gatheringValue = detailRs.getRecord(i)
					   .getField("GTHR_VAL").getNumber();
					String cpId = detailRs.getRecord(i)
					   .getField("CPTR_ID").getString();

					// Sums GTHR_VAL for this competitor over the shop's effective, uncancelled G
					// documents whose FROM_DATE falls within this document's period, inclusive at
					// both ends.
					statement
							.prepare("SELECT SUM(GTHR_VAL) AS TTL_GTHR_VAL FROM CSG_DTL A INNER JOIN CSG B ON (A.SHOP_ID = B.SHOP_ID AND A.CSG_NUM = B.CSG_NUM) WHERE A.SHOP_ID = :SHOP_ID AND A.CPTR_ID = :CPTR_ID AND B.CSG_PROP = :CSG_PROP AND B.EFFECTIVE = :EFFECTIVE AND B.CANCELLED = :CANCELLED AND B.FROM_DATE BETWEEN :FROM_DATE AND :TO_DATE");
					
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setString("CPTR_ID", cpId);
					statement.setString("CSG_PROP", "G");
					statement.setString("EFFECTIVE", "T");
					statement.setString("CANCELLED", "F");
					statement.setDate("FROM_DATE", fromDate);
					statement.setDate("TO_DATE", toDate);

					rs = statement.executeQuery();
					// Starts at zero so that a missing row skips the update; SUM over no rows
					// gives NULL, which the null test below also catches.
					BigDecimal sumGatheringValue = BigDecimal.ZERO;
					if(rs.next())
					{
						sumGatheringValue = rs.getBigDecimal("TTL_GTHR_VAL");
					}
					rs.close();					
					// A zero or null sum is skipped, so the division below never divides by zero.
					if (sumGatheringValue != null &&
							sumGatheringValue.compareTo(BigDecimal.ZERO)!=0) {

						// Spread this document's value over the gathering
						// documents of the period in proportion
						statement
								.prepare("UPDATE CSG_DTL SET SELL_VAL = GTHR_VAL * "
									+gatheringValue
									+" / "+sumGatheringValue
									+" WHERE SHOP_ID ="
										+ " :SHOP_ID AND CPTR_ID = :CPTR_ID AND "
										+ "EXISTS (SELECT 1 FROM CSG B "
										+ "WHERE CSG_DTL.SHOP_ID = B.SHOP_ID AND CSG_DTL.CSG_NUM = B.CSG_NUM AND "
										+ "B.CSG_PROP = :CSG_PROP AND B.EFFECTIVE = :EFFECTIVE AND B.CANCELLED = :CANCELLED AND "
										+ "B.FROM_DATE BETWEEN :FROM_DATE AND :TO_DATE)"
				                  );
						// Each matching G detail row gets SELL_VAL = its GTHR_VAL times this value
						// over the sum. For example, with this value at 300 and a sum of 1200, a G
						// row with GTHR_VAL 400 gets SELL_VAL 100. The factors are written into
						// the SQL text, and the others are bound below.
						statement.setBigDecimal("SHOP_ID", shopId);
						statement.setString("CPTR_ID", cpId);
						statement.setString("CSG_PROP", "G");
						statement.setString("EFFECTIVE", "T");
						statement.setString("CANCELLED", "F");
						statement.setDate("FROM_DATE", fromDate);
						statement.setDate("TO_DATE", toDate);
						statement.executeUpdate();						
					}
				}
				
				
			}

			// Record off line sales syn number
			if (BoolStr.getBoolean(WaiterFactory
					.getWaiter(SysParameterHome.class).getValue("OFFLINE"))) {
				// In offline mode each submitted document gets the next CSG_SYN_SN number for its
				// shop, written straight into SYN_SN.
				SysRefNumberHome sysRefNumberWaiter = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				statement
						.prepare("UPDATE CSG SET SYN_SN = :SYN_SN WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM");
				statement.setBigDecimal("SYN_SN", (BigDecimal) sysRefNumberWaiter
						.fetch("CSG_SYN_SN", shopId, 1));
				statement.setBigDecimal("SHOP_ID", shopId);
				statement.setString("CSG_NUM", csgNum);
				statement.executeUpdate();
			}

			SysUnitOwnerHome sysUnitOwnerWaiter = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class);

			String ownerC = sysUnitOwnerWaiter.getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] rpar = { ownerC, csgNum };
			SysAuditHome sysAuditWaiter = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditWaiter.audit(null,
					"COMPETITOR_SALES_GATHERING_FORM_SUBMIT", rpar); // audit

			// As in confirm, the submitted document is reloaded only when the caller passed a
			// holder.
			return resultRecordSets == null ? true : WaiterFactory
					.getWaiter(CompetitorSalesGatheringFormHome.class).get(
					key, resultRecordSets, errMessage);

		} catch (Exception x) {
			ExceptionFormat.format(x, errMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sends a document from CN back to PG, so that modify's pending check will accept it again.
	 */
	public boolean redo(Object key,
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String csgNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "COMPETITOR_SALES_GATHERING_FORM_REDO",
							shopId, errMessage))
				throw new Exception(errMessage.value);

			// Change PROGRESS from 'CN' back to 'PG':
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement
					.prepare("UPDATE CSG SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("CSG_NUM", csgNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "PG");

			// Zero rows means the document is missing, not in CN, or cancelled; an SM document
			// cannot be sent back.
			if (statement.executeUpdate() == 0)
				throw new com.jalratro.econnect.util.IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
								DataModel.getDefault().getCaption("CSG"),
								csgNum));

			return resultRecordSets == null ? true : WaiterFactory
					.getWaiter(CompetitorSalesGatheringFormHome.class).get(
					key, resultRecordSets, errMessage);

		} catch (Exception x) {
			ExceptionFormat.format(x, errMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a document in any PROGRESS state, as long as it is not already cancelled, and writes
	 * an audit entry.
	 */
	public boolean abolish(Object key,
			com.jalratro.econnect.dataformat.VariantHolder<Object> resultRecordSets,
			com.jalratro.econnect.dataformat.VariantHolder<String> errMessage)
			throws com.jalratro.econnect.session.RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String csgNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "COMPETITOR_SALES_GATHERING_FORM_ABOLISH",
							shopId, errMessage))
				throw new Exception(errMessage.value);

			// Make current document cancelled
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Setting EFFECTIVE to F removes the document from the effective G documents that
			// submit checks and sums.
			statement
					.prepare("UPDATE CSG SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE SHOP_ID = :SHOP_ID AND CSG_NUM = :CSG_NUM AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("CSG_NUM", csgNum);
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_CANCELLED", "T");
			statement.setString("NEW_EFFECTIVE", "F");

			// A second abolish of the same document matches no row and fails with this message.
			if (statement.executeUpdate() == 0)
				throw new com.jalratro.econnect.util.IllogicException(
						MessageFormat.format(DataModel.getDefault()
								.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
								DataModel.getDefault().getCaption("CSG"),
								csgNum));

			SysUnitOwnerHome sysUnitOwnerWaiter = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class);

			// The same owner-specific shop number as in remove and submit goes into the audit
			// parameters.
			String ownerC = sysUnitOwnerWaiter.getNumber(shopId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"));

			Object[] rpar = { ownerC, csgNum };
			SysAuditHome sysAuditWaiter = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditWaiter.audit(null,
					"COMPETITOR_SALES_GATHERING_FORM_ABOLISH", rpar); // audit

			return resultRecordSets == null ? true : WaiterFactory
					.getWaiter(CompetitorSalesGatheringFormHome.class).get(
					key, resultRecordSets, errMessage);

		} catch (Exception x) {
			ExceptionFormat.format(x, errMessage);
			TxUnit.setRollback();
			return false;
		}
	}

}
