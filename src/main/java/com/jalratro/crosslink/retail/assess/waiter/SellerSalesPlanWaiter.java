/*
 * Serves seller sales plans, each a header row in SSP with one line per seller in SSP_DTL, read
 * through two joined selects and written through ResolveHelper. getStructure, get and list fill
 * record sets supplied by the caller, while add and modify save delta sets and then recompute the
 * header totals from the lines. The other operations either move a plan along the progress chain
 * PG, CN, CK, AD and back, or flip its SUSPENDED and CANCELLED flags. Each one first runs a
 * conditional UPDATE whose row count proves the plan was in the required state, then re-reads the
 * plan's shop for a per-shop permission check, then broadcasts or audits. Every write path marks
 * the transaction for rollback on any failure, so a state change already made is undone when a
 * later check fails.
 */
package com.jalratro.crosslink.retail.assess.waiter;

import com.jalratro.crosslink.retail.assess.homeintf.SellerSalesPlanAssessHome;
import com.jalratro.crosslink.retail.assess.homeintf.SellerSalesPlanHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Every operation here takes or builds its key as Object[] { unit id as BigDecimal, plan number as
 * String }, and it casts the two slots directly. A key of another shape therefore fails inside the
 * try block and ends up in errMsg, or in a RemoteException for get.
 */
public class SellerSalesPlanWaiter implements SellerSalesPlanHome {

	/**
	 * Header select that later methods extend with a WHERE clause. Only the unit join is inner, so
	 * a plan whose shop, operator, checker or assessor has no matching row still appears, with
	 * nulls in the looked-up columns. Personnel numbers come from SYS_PRSNL_OWNER matched on
	 * A.UNIT_ID, so they are the numbers within the plan's own unit. The aliases here must stay
	 * equal to the keys of the column map in list.
	 */
	private static final String SSP_SELECT =
		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SSP_NUM, A.DOC_DATE, A.SSP_NAME, A.SHOP_ID, "
			+ "C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, "
			+ "A.FROM_DATE,A.TO_DATE, "
			+ "A.TTL_QTY , A.TTL_VAL, A.TTL_FIN_VAL, A.TTL_FIN_QTY, "
			+ "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, "
			+ "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
			+ "A.ASSR_ID, E.PRSNL_NUM AS ASSR_NUM, F.FULL_NAME AS ASSR_NAME, A.AS_TIME, "
			+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
			+ "FROM ((((((((((SSP A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SHOP K ON (A.SHOP_ID = K.SHOP_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (K.SHOP_ID = C.UNIT_ID AND K.OWNER_ID = C.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.ASSR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL F ON (A.ASSR_ID = F.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))";
	/**
	 * Line select, with the seller's number in the plan's unit and the seller's full name
	 * outer-joined onto each SSP_DTL row. It ends with a space, so a WHERE clause can be appended
	 * directly.
	 */
	private static final String SSP_DTL_SELECT = "SELECT A.UNIT_ID, A.SELLER_ID, "
		+ "D.PRSNL_NUM AS SELLER_NUM, E.FULL_NAME AS SELLER_NAME, "
		+ "A.SSP_NUM, A.QTY, A.VAL, A.FIN_QTY, A.FIN_VAL, A.REMARKS "
		+ "FROM ((SSP_DTL A LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.SELLER_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) "
		+ "LEFT OUTER JOIN SYS_PRSNL E ON (A.SELLER_ID = E.PRSNL_ID)) ";

	/* ------------------------------
	 * (1) START SellerSalesPlanWaiter Definition
	 * ------------------------------------------
	 */

	public boolean getStructure(VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			// A null holder gets two fresh transient sets, header first and lines second. A caller
			// that passes its own array can put null in either slot to skip loading that side.
			if (sets.value == null) {
				sets.value = new RecordSet[] {
					new TransientRecordSet(),
					new TransientRecordSet()
				};
			}

			RecordSet headerSet = ((RecordSet[]) sets.value)[0];
			RecordSet lineSet = ((RecordSet[]) sets.value)[1];

			// One statement object is prepared again for each query, so each executeQuery runs
			// against the most recent prepare.
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			if (headerSet != null) {
				// The condition 1 = 2 matches no row, so the load gives the header set the
				// select's columns without any data.
				statement.prepare(SellerSalesPlanWaiter.SSP_SELECT + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), headerSet);
			}

			if (lineSet != null) {
				statement.prepare(SellerSalesPlanWaiter.SSP_DTL_SELECT + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), lineSet);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	/**
	 * Loads one plan by key, or just tests that it exists when sets is null, and returns whether
	 * the header row was found.
	 */
	public boolean get(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String sspNum = ((String) ((Object[]) key)[1]);

			// This mirrors getStructure: a holder whose value is null gets two new transient sets,
			// header first and lines second.
			if (sets != null) {
				if (sets.value == null) {
					sets.value = new RecordSet[] {
						new TransientRecordSet(),
						new TransientRecordSet()
					};
				}
			}

			RecordSet headerSet = sets != null ? ((RecordSet[]) sets.value)[0] : null;
			RecordSet lineSet = sets != null ? ((RecordSet[]) sets.value)[1] : null;

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Bound parameters carry both key parts, so the plan number never becomes part of the
			// SQL text.
			statement.prepare(SellerSalesPlanWaiter.SSP_SELECT
				+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SSP_NUM = :SSP_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();
			boolean found;

			// With a header set, existence is judged by how many rows were loaded. Without one, a
			// single rs.next() is enough, because the key selects at most one plan.
			if (headerSet != null) {
				RecordSetHelper.loadFromResultSet(rs, headerSet);
				found = headerSet.recordCount() > 0;
			} else {
				found = rs.next();
			}

			// Lines are loaded even when the header was not found, so in that case the line set
			// comes back from an empty result.
			if (lineSet != null) {
				statement.prepare(SellerSalesPlanWaiter.SSP_DTL_SELECT
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.SSP_NUM = :SSP_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("SSP_NUM", sspNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), lineSet);
			}

			// When the plan is missing, errMsg gets the localized not-found sentence filled with
			// the document caption and the plan number, and the method returns false without
			// throwing.
			if (!found) {
				errMsg.value = MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					});
			}

			return found;
		} catch (Exception e) {
			// Unlike the other operations, a failure here is rethrown as a RemoteException instead
			// of being reported through errMsg with a false result.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object params, VariantHolder<Object> holder, VariantHolder<String> errMsg)
		throws RemoteException {
		try {
			// The caller owns the target record set and passes it in through holder.value. This
			// method only appends the loaded rows to it.
			RecordSet records = (RecordSet) holder.value;

			// This map translates the result-column names a client uses into the qualified
			// expressions of SSP_SELECT. composeSql receives it so that names in params resolve
			// against the joined tables.
			HashMap columnMap = new HashMap();

			columnMap.put("UNIT_ID", "A.UNIT_ID");
			columnMap.put("UNIT_CODE", "B.UNIT_CODE");
			columnMap.put("UNIT_NAME", "B.UNIT_NAME");
			columnMap.put("SSP_NUM", "A.SSP_NUM");
			columnMap.put("DOC_DATE", "A.DOC_DATE");
			columnMap.put("SSP_NAME", "A.SSP_NAME");
			columnMap.put("SHOP_ID", "A.SHOP_ID");
			columnMap.put("SHOP_NUM", "C.UNIT_NUM");
			columnMap.put("SHOP_NAME", "D.UNIT_NAME");
			columnMap.put("FROM_DATE", "A.FROM_DATE");
			columnMap.put("TO_DATE", "A.TO_DATE");
			columnMap.put("TTL_QTY", "A.TTL_QTY");
			columnMap.put("TTL_VAL", "A.TTL_VAL");
			columnMap.put("TTL_FIN_VAL", "A.TTL_FIN_VAL");
			columnMap.put("TTL_FIN_QTY", "A.TTL_FIN_QTY");
			columnMap.put("OPR_ID", "A.OPR_ID");
			columnMap.put("OPR_NUM", "G.PRSNL_NUM");
			columnMap.put("OPR_NAME", "H.FULL_NAME");
			columnMap.put("OP_TIME", "A.OP_TIME");
			columnMap.put("CHKR_ID", "A.CHKR_ID");
			columnMap.put("CHKR_NUM", "I.PRSNL_NUM");
			columnMap.put("CHKR_NAME", "J.FULL_NAME");
			columnMap.put("CHK_TIME", "A.CHK_TIME");
			columnMap.put("ASSR_ID", "A.ASSR_ID");
			columnMap.put("ASSR_NUM", "E.PRSNL_NUM");
			columnMap.put("ASSR_NAME", "F.FULL_NAME");
			columnMap.put("AS_TIME", "A.AS_TIME");
			columnMap.put("EFFECTIVE", "A.EFFECTIVE");
			columnMap.put("PROGRESS", "A.PROGRESS");
			columnMap.put("SUSPENDED", "A.SUSPENDED");
			columnMap.put("CANCELLED", "A.CANCELLED");
			columnMap.put("REMARKS", "A.REMARKS");

			// The base condition restricts the list to the session's owner unit, which is bound to
			// UNIT_ID after composeSql runs.
			StringBuffer buffer = new StringBuffer("A.UNIT_ID = :UNIT_ID");

			/* 行级访问控制 START */
			VariantHolder allShops = new VariantHolder();
			VariantHolder shopIdsHolder = new VariantHolder();
			SysUserPaHome waiter = WaiterFactory.getWaiter(SysUserPaHome.class);

			// The permission service reports in allShops whether the user may see every shop under
			// SELLER_SALES_PLAN_VIEW. When that is not so, shopIdsHolder gets the shop ids the
			// user may see. A refusal becomes an exception carrying the service's message.
			if (!waiter.examine(null, "SELLER_SALES_PLAN_VIEW", allShops, shopIdsHolder, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Row-level limit. For permitted shops 3 and 7 the clause becomes "A.UNIT_ID =
			// :UNIT_ID AND (A.SHOP_ID IN (3,7))". The ids are BigDecimal values appended as their
			// text.
			if (!(Boolean) allShops.value) {
				BigDecimal[] shopId = (BigDecimal[]) shopIdsHolder.value;

				if (buffer.length() > 0) {
					buffer.append(" AND ");
				}

				buffer.append("(A.SHOP_ID IN (");
				for (int i = 0; i < shopId.length; i++) {
					if (i > 0) {
						buffer.append(",");
					}

					buffer.append(shopId[i]);
				}
				buffer.append("))");
			}

			/* 时间访问控制 START */
			VariantHolder startDateHolder = new VariantHolder();

			// Time-level limit. The same permission waiter may return a starting date, and plans
			// dated before it are left out of the list. A null date means no limit.
			if (!waiter.getStartingDate(null, startDateHolder, errMsg)) {
				throw new Exception(errMsg.value);
			}

			if (startDateHolder.value != null) {
				if (buffer.length() > 0) {
					buffer.append(" AND ");
				}

				// The date is written into the clause as an eight-digit year-month-day literal
				// inside the $STRTODATE$ token, not as a bound parameter.
				buffer.append("(A.DOC_DATE >= $STRTODATE$('")
					.append(new SimpleDateFormat("yyyyMMdd").format((Date) startDateHolder.value))
					.append("'))");
			}

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// composeSql combines the base select, the access clause built above, the caller's
			// params and the column map. The UNIT_ID parameter can only be bound after this call
			// has prepared the statement.
			ProvideHelper.composeSql(statement, SellerSalesPlanWaiter.SSP_SELECT,
				buffer.toString(), "", "", "SSP_NUM", params, columnMap);
			// OWNER_ID from the session context is the unit being listed, so a caller cannot list
			// another unit's plans through params alone.
			statement.setBigDecimal("UNIT_ID",
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), records);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	public boolean add(Object key, Object sets, VariantHolder<Object> keyOut, VariantHolder<Object> results,
		VariantHolder<String> errMsg) throws RemoteException {
		try {
			DeltaRecordSet header = ((DeltaRecordSet[]) sets)[0];
			DeltaRecordSet lines = ((DeltaRecordSet[]) sets)[1];

			// Exactly one header record is accepted, and its delta state must be 1. modify
			// requires state 2, so a header meant for modify is refused here.
			if (header.recordCount() != 1 || header.getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			// The new plan always belongs to the session's owner unit. Any unit passed in the key
			// is ignored when keyOut is built.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
				.getTopic("OWNER_ID");
			// The shop comes from the new header record and is checked under SELLER_SALES_PLAN_ADD
			// before anything is written.
			BigDecimal shopId = header.getNewRecord(0).getField("SHOP_ID").getNumber();

			/* 行级访问控制 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_ADD", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			/* 业务对象编码 START */
			BigDecimal unitId = null;
			String sspNum;

			// With no key, or no plan number in slot 1, the next number comes from the
			// reference-number service for "SSP_NUM" in this owner unit. Otherwise the caller's
			// number is used as given.
			if (key == null || ((Object[]) key)[1] == null) {
				SysRefNumberHome home = WaiterFactory.getWaiter(SysRefNumberHome.class);

				sspNum = (String) home.fetch("SSP_NUM", ownerId, 1);
			} else {
				sspNum = (String) ((Object[]) key)[1];
			}

			// keyOut tells the caller the key the plan was actually stored under, which matters
			// when the number was generated.
			keyOut.value = new Object[] {
				ownerId,
				sspNum
			};
			/* 业务对象编码 END */

			/* 取当前日期 START */
			SysInformationHome infoWaiter = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = infoWaiter.now();

			// DOC_DATE defaults to the server's current time from SysInformationHome only when the
			// client left it null.
			if (header.getNewRecord(0).getField("DOC_DATE").isNull()) {
				header.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			/* 取当前日期 END */

			/* 状态初始化 START */
			header.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			// Both planned totals start at zero, so a plan saved without lines still has numbers.
			// When lines are saved, the aggregate below replaces these values.
			header.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);

			// The operator fields are taken from the session user, overwriting anything the client
			// sent, and OP_TIME is stamped with the same moment as the default DOC_DATE.
			header.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			header.getNewRecord(0).getField("OPR_NUM").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			header.getNewRecord(0).getField("OPR_NAME").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// A new plan always starts not effective, in progress PG, not suspended and not
			// cancelled. That is the only state from which modify and confirm accept it.
			header.getNewRecord(0).getField("EFFECTIVE").setString("F");
			header.getNewRecord(0).getField("PROGRESS").setString("PG");
			header.getNewRecord(0).getField("SUSPENDED").setString("F");
			header.getNewRecord(0).getField("CANCELLED").setString("F");
			/* 状态初始化 END */

			/* 保存 START */
			ResolveHelper helper = new ResolveHelper();

			// One helper is reused for both tables. Its table and omitFields are reassigned
			// between the two saves, while db, option and foreignKeyValues carry over.
			helper.db = TxUnit.getConnection();
			helper.table = "SSP";
			helper.option = 1;
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", ownerId);
			keyValues.put("SSP_NUM", sspNum);
			// The key values are given to the helper so that the header and every line are written
			// under the same unit and plan number. This matters most when the number was generated
			// above.
			helper.foreignKeyValues = keyValues;
			// Completion totals, checker and assessor are excluded from the insert, because check
			// and assess set them later.
			helper.omitFields = new String[] {
				"TTL_FIN_QTY", "TTL_FIN_VAL", "CHKR_ID", "CHK_TIME", "ASSR_ID",
				"AS_TIME"
			};
			helper.save(header);

			// The line and total steps run only when the client sent at least one line, so a plan
			// without lines keeps the zero totals set above.
			if (lines.recordCount() > 0) {
				helper.table = "SSP_DTL";
				helper.omitFields = new String[] {
					"FIN_QTY", "FIN_VAL"
				};
				helper.save(lines);

				//计算主档汇总信息
				Object[] aggregated = helper.aggregate(new ResolveHelper.Aggregate[] {
							new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
							new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
							new ResolveHelper.Aggregate(0, "FIN_QTY", "TTL_FIN_QTY"),
							new ResolveHelper.Aggregate(0, "FIN_VAL", "TTL_FIN_VAL")
						}, "SSP");

				// The aggregate returns its sums in the order the Aggregate entries were listed:
				// quantity, value, finished quantity, finished value. They are copied into the
				// header record so that the returned delta shows the totals stored for the plan.
				if (header.recordCount() == 1) {
					header.getNewRecord(0).getField("TTL_QTY").setNumber(
						(BigDecimal) aggregated[0]);
					header.getNewRecord(0).getField("TTL_VAL").setNumber(
						(BigDecimal) aggregated[1]);
					header.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(
						(BigDecimal) aggregated[2]);
					header.getNewRecord(0).getField("TTL_FIN_VAL").setNumber(
						(BigDecimal) aggregated[3]);
				}
			}

			// Results use three delta slots but fill only the first two, header then lines. A
			// caller reading slot 2 finds an empty set.
			DeltaRecordSet[] resultDeltas = new DeltaRecordSet[] {
				new DeltaRecordSet(),
				new DeltaRecordSet(),
				new DeltaRecordSet()
			};

			RecordSetHelper.saveToDeltaRecordSet(header, resultDeltas[0]);
			RecordSetHelper.saveToDeltaRecordSet(lines, resultDeltas[1]);
			results.value = resultDeltas;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			// Marking the transaction for rollback undoes any rows already saved, such as the
			// header when a line fails.
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean modify(Object original, Object sets, VariantHolder<Object> currentKey,
		VariantHolder<Object> results, VariantHolder<String> errMsg) throws RemoteException {
		try {
			DeltaRecordSet header = ((DeltaRecordSet[]) sets)[0];
			DeltaRecordSet lines = ((DeltaRecordSet[]) sets)[1];

			// Exactly one header record is accepted, and its delta state must be 2. A new-record
			// state 1 as used by add is refused.
			if (header.recordCount() != 1 || header.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();

			/* 修改KEY START */
			if (currentKey.value == null) {
				// A null current key means the caller is not renumbering the plan, so it becomes
				// the original key and the rest of the method uses that.
				currentKey.value = original;
			} else {
				BigDecimal originalOwnerId = (BigDecimal) ((Object[]) currentKey.value)[0];
				String originalNum = (String) ((Object[]) currentKey.value)[1];

				// The plan is re-keyed only when the unit or the number differ. Both SSP and its
				// SSP_DTL child rows move to the new key before anything else is written.
				if (((BigDecimal) ((Object[]) original)[0]).compareTo(originalOwnerId)
					!= 0 || !((String) ((Object[]) original)[1]).equals(originalNum)) {
					helper.table = "SSP";
					helper.childTables = new String[] {
						"SSP_DTL"
					};
					helper.changeKey(original, currentKey.value);
					// childTables is cleared again so that the saves further down write only their
					// own table.
					helper.childTables = null;
				}
			}

			/* 修改KEY END */

			/* 获取KEY START */
			BigDecimal unitId = (BigDecimal) ((Object[]) currentKey.value)[0];
			// The key used from here on must belong to the session's owner unit. A renumbering
			// into another unit fails, and the rollback reverses the changeKey above.
			String sspNum = (String) ((Object[]) currentKey.value)[1];
			/* 获取KEY END */

			/* ownerId验证 START */
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			/* ownerId验证 END */

			BigDecimal shopId = header.getNewRecord(0).getField("SHOP_ID").getNumber();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_MODIFY", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// A no-op UPDATE serves as the state test. It must touch exactly one row, which
			// happens only when the plan exists in progress PG and is neither suspended nor
			// cancelled. Any other plan cannot be modified.
			statement.prepare(
				"UPDATE SSP SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}
			/* 状态查验 END */

			//取原shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			// The stored shop is read before the header is saved, so it is the plan's shop before
			// this edit. If this read moved after the save, it would return the new shop.
			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal originalShopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			// The user needs modify rights on the new shop, checked above, and on the stored shop.
			// So moving a plan between shops requires rights on both.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_MODIFY", originalShopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			/* 取当前日期 START */
			SysInformationHome infoWaiter = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = infoWaiter.now();

			if (header.getNewRecord(0).getField("DOC_DATE").isNull()) {
				header.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			/* 取当前日期 END */

			/* 状态初始化 START */
			header.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			// As in add, the operator fields and OP_TIME are restamped with the current session
			// user on every modify.
			header.getNewRecord(0).getField("OPR_NUM").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			header.getNewRecord(0).getField("OPR_NAME").setString(
				(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			/* 状态初始化 END */

			/* 保存 START */
			helper.table = "SSP";
			// The header save reuses the helper created for the key change, now aimed at SSP with
			// the current key values.
			helper.option = 1;
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", unitId);
			keyValues.put("SSP_NUM", sspNum);
			helper.foreignKeyValues = keyValues;
			// Along with the fields add leaves out, the status flags are excluded here, so an edit
			// can never change progress, effectiveness, suspension or cancellation.
			helper.omitFields = new String[] {
				"TTL_FIN_QTY", "TTL_FIN_VAL", "CHKR_ID", "CHK_TIME", "ASSR_ID",
				"AS_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"
			};
			helper.save(header);

			// The totals are recomputed only when the delta carries line changes. Without lines
			// the stored totals stay as they were.
			if (lines.recordCount() > 0) {
				helper.table = "SSP_DTL";
				helper.omitFields = new String[] {
					"FIN_QTY", "FIN_VAL"
				};
				helper.save(lines);

				//计算主档汇总信息
				Object[] aggregated = helper.aggregate(new ResolveHelper.Aggregate[] {
							new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
							new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
							new ResolveHelper.Aggregate(0, "FIN_QTY", "TTL_FIN_QTY"),
							new ResolveHelper.Aggregate(0, "FIN_VAL", "TTL_FIN_VAL")
						}, "SSP");

				if (header.recordCount() == 1) {
					header.getNewRecord(0).getField("TTL_QTY").setNumber(
						(BigDecimal) aggregated[0]);
					header.getNewRecord(0).getField("TTL_VAL").setNumber(
						(BigDecimal) aggregated[1]);
					header.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(
						(BigDecimal) aggregated[2]);
					header.getNewRecord(0).getField("TTL_FIN_VAL").setNumber(
						(BigDecimal) aggregated[3]);
				}
			}

			DeltaRecordSet[] resultDeltas = new DeltaRecordSet[] {
				new DeltaRecordSet(),
				new DeltaRecordSet(),
				new DeltaRecordSet()
			};

			RecordSetHelper.saveToDeltaRecordSet(header, resultDeltas[0]);
			RecordSetHelper.saveToDeltaRecordSet(lines, resultDeltas[1]);
			results.value = resultDeltas;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			// A failure at any point, including a permission refusal after the key change, rolls
			// back everything this call wrote.
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean remove(Object key, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* ownerId验证 START */
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				// The plan's unit must match the session's owner unit, so a caller cannot delete
				// another unit's plan by passing its key.
				throw new IllegalArgumentException();
			}

			/* ownerId验证 END */

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Deletion is allowed only in progress PG or CN while the plan is neither suspended
			// nor cancelled. The no-op UPDATE must match exactly one row.
			statement.prepare("UPDATE SSP SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED"
				+ " AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			// Any row count other than 1, including zero for a missing plan, turns into the
			// localized cannot-be-deleted message.
			if (statement.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			// The key does not carry the shop, so the shop is read from the row after the state
			// test and used for the per-shop delete permission.
			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_DELETE", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			/* 删除 START */
			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "SSP";
			// SSP_DTL is named as a child table so the plan's lines are removed along with the
			// header by the same key.
			helper.childTables = new String[] {
				"SSP_DTL"
			};
			// removeByKey takes the caller's key object unchanged, the same Object[] unit and
			// number used in the queries above.
			helper.removeByKey(key);

			/* 记录审计信息 START */
			Object[] auditArgs = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				sspNum
			};

			// The audit entry records the owner code from the session and the plan number under
			// the SELLER_SALES_PLAN_DELETE event.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
				"SELLER_SALES_PLAN_DELETE", auditArgs);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			// The state test and the permission check both run before the delete. A refusal after
			// the state test leaves nothing changed once this rollback takes effect.
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean confirm(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Confirming moves the plan from PG to CN in one conditional UPDATE. Only a plan that
			// is not suspended and not cancelled matches, so the transition and its precondition
			// happen together.
			statement.prepare("UPDATE SSP SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
				+ " AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");

			// A count of zero means the plan is missing or in another state. Either way the caller
			// gets the localized cannot-be-confirmed sentence.
			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			// The shop is re-read after the update so the per-shop permission and the broadcast
			// use the plan's stored shop. If permission fails, the rollback reverts the progress
			// change.
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_CONFIRM", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// The broadcast carries the unit, the shop, the plan number as a message argument, and
			// a locator string. For unit 5 and plan P001 that string is "UNIT_ID=5;SSP_NUM=P001".
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
				"SELLER_SALES_PLAN_CONFIRMED", unitId, shopId, new Object[] {
					sspNum
				}, "UNIT_ID=" + unitId + ";SSP_NUM=" + sspNum);
			// When the caller passes sets, the updated plan is reloaded through the
			// SellerSalesPlanHome waiter's get. The result is then get's found flag, and any
			// not-found message lands in errMsg.
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean redo(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Redo reverses confirm, moving CN back to PG, which makes the plan editable through
			// modify again. Suspended or cancelled plans do not match.
			statement.prepare("UPDATE SSP SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "PG");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_REDO", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// Redo neither broadcasts nor audits. It returns after the permission check,
			// optionally reloading the plan.
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean check(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 取当前日期 START */
			SysInformationHome infoWaiter = WaiterFactory.getWaiter(SysInformationHome.class);
			// A single server time is fetched before the update so that CHK_TIME is set from
			// SysInformationHome and not from the database clock.
			Date now = infoWaiter.now();

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Checking moves CN to CK, makes the plan effective and records the checker and check
			// time, all in one conditional UPDATE.
			statement.prepare("UPDATE SSP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "
				+ "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CK");
			statement.setString("NEW_EFFECTIVE", "T");
			// The checker is the session user, converted from the session's USER_ID topic.
			statement.setBigDecimal("CHKR_ID",
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_CHECK", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// After the permission passes, the checked event is broadcast, then audited, then
			// handed to WedgeManager. Each of these runs only if the steps before it did not
			// throw.
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
				"SELLER_SALES_PLAN_CHECKED", unitId, shopId, new Object[] {
					sspNum
				}, "UNIT_ID=" + unitId + ";SSP_NUM=" + sspNum);

			/* 记录审计信息 START */
			Object[] auditArgs = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				sspNum
			};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
				"SELLER_SALES_PLAN_CHECK", auditArgs);

			// WedgeManager.run is given this class's name with ".check" appended, plus the plan
			// key. A failure there rolls back the whole check.
			WedgeManager.run(SellerSalesPlanWaiter.class.getName() + ".check", key);

			// As in the other transitions, the plan is reloaded only when the caller supplied
			// sets.
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean uncheck(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Unchecking reverses check. It moves CK back to CN, clears the effective flag and
			// nulls the checker and check time, so a later check restamps them.
			statement.prepare("UPDATE SSP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "
				+ "CHKR_ID = NULL, CHK_TIME = NULL "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");
			statement.setString("NEW_EFFECTIVE", "F");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_UNCHECK", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			/* 记录审计信息 START */
			Object[] auditArgs = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				sspNum
			};

			// Uncheck is audited but not broadcast.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
				"SELLER_SALES_PLAN_UNCHECK", auditArgs);
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	//计算绩效 
	public boolean assess(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		// Assessing fills each line's finished quantity and value from the assessment report,
		// rolls them into the header totals and then marks the plan AD. The plan must be in CK and
		// neither suspended nor cancelled.
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 取当前日期 START */
			SysInformationHome infoWaiter = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = infoWaiter.now();

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The no-op UPDATE only tests that the plan is in CK. Progress is not changed until
			// the report has been applied further down.
			statement.prepare("UPDATE SSP SET PROGRESS = PROGRESS "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ASSESS"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_CALCULATE", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			//调取计算接口
			SellerSalesPlanAssessHome assessWaiter = WaiterFactory.getWaiter(
				SellerSalesPlanAssessHome.class);
			HashMap reportParams = new HashMap();

			// SELLER_NUM is passed as null in the report parameters. The report fills a fresh
			// RecordSet that is handed to it through reportHolder.
			reportParams.put("SELLER_NUM", null);

			VariantHolder reportHolder = new VariantHolder();

			reportHolder.value = new RecordSet();

			// A report failure becomes an exception with the report's message, so the lines and
			// header stay as they were once the rollback runs.
			if (!assessWaiter.report(unitId, sspNum, reportParams, reportHolder, errMsg)) {
				throw new Exception(errMsg.value);
			}

			//fillIn SSP_DTL
			ResolveHelper helper = new ResolveHelper();

			helper.db = TxUnit.getConnection();
			helper.table = "SSP_DTL";
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", unitId);
			keyValues.put("SSP_NUM", sspNum);
			helper.foreignKeyValues = keyValues;
			// fillIn writes only FIN_QTY and FIN_VAL from the report rows into this plan's SSP_DTL
			// rows, keyed by the unit and number in foreignKeyValues. The aggregate that follows
			// adds them up into TTL_FIN_QTY and TTL_FIN_VAL on SSP.
			helper.fillIn((RecordSet) reportHolder.value, new String[] {
				"FIN_QTY", "FIN_VAL"
			}, null);

			//计算主档汇总信息
			helper.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "FIN_QTY", "TTL_FIN_QTY"),
						new ResolveHelper.Aggregate(0, "FIN_VAL", "TTL_FIN_VAL")
					}, "SSP");

			//更新SSP
			statement.prepare(
				"UPDATE SSP SET PROGRESS = :NEW_PROGRESS, ASSR_ID = :ASSR_ID, AS_TIME = :AS_TIME "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM");
			// This update has no state filter, because the CK test at the start of the method
			// already ran in this transaction. It sets AD and stamps the assessor with the session
			// user and the time fetched at entry.
			statement.setString("NEW_PROGRESS", "AD");
			statement.setBigDecimal("ASSR_ID",
				(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			statement.setTimestamp("AS_TIME", new Timestamp(now.getTime()));
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			// The update's row count is not checked here.
			statement.executeUpdate();
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
				"SELLER_SALES_PLAN_CALCULATED", unitId, shopId, new Object[] {
					sspNum
				}, "UNIT_ID=" + unitId + ";SSP_NUM=" + sspNum);

			/* 记录审计信息 START */
			Object[] auditArgs = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				sspNum
			};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
				"SELLER_SALES_PLAN_CALCULATE", auditArgs);
			// After the calculated broadcast and the audit, the plan is reloaded when sets was
			// supplied.
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean unassess(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg)
		throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Unassessing first moves AD back to CK. If it matched no row, nothing else runs.
			statement.prepare("UPDATE SSP SET PROGRESS = :NEW_PROGRESS "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROGRESS", "AD");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CK");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNASSESS"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_UNCALCULATE", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			//清除SSP的实发数量和金额
			statement.prepare("UPDATE SSP SET TTL_FIN_QTY = NULL, TTL_FIN_VAL = NULL, "
				+ "ASSR_ID = NULL, AS_TIME = NULL "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			// This clearing update matches the plan through PROGRESS = CK, which holds only
			// because the update above has just set it. Moving this step before that update would
			// clear nothing.
			statement.setString("PROGRESS", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.executeUpdate();

			//清除SSP_DTL的实发数量和金额
			statement.prepare("UPDATE SSP_DTL SET FIN_QTY = NULL, FIN_VAL = NULL "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			// Every line of the plan loses its finished quantity and value, so a later assess
			// starts from empty values.
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.executeUpdate();

			/* 记录审计信息 START */
			Object[] auditArgs = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				sspNum
			};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
				"SELLER_SALES_PLAN_UNCALCULATE", auditArgs);
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean suspend(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Suspending is refused only for plans in AD, or ones already suspended or cancelled.
			// Any other progress value can be suspended, and progress itself is left unchanged.
			statement.prepare("UPDATE SSP SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			// PROGRESS is compared with <> here, so "AD" names the one progress value that blocks
			// suspension, unlike the other methods where it names the required state.
			statement.setString("PROGRESS", "AD");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_SUSPENDED", "T");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_SUSPEND", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			/* 记录审计信息 START */
			Object[] auditArgs = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				sspNum
			};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
				"SELLER_SALES_PLAN_SUSPEND", auditArgs);
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean resume(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Resuming ignores progress entirely. Any suspended, non-cancelled plan goes back to
			// SUSPENDED = F in the progress it had.
			statement.prepare("UPDATE SSP SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("SUSPENDED", "T");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_SUSPENDED", "F");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_RESUME", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			/* 记录审计信息 START */
			Object[] auditArgs = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				sspNum
			};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
				"SELLER_SALES_PLAN_RESUME", auditArgs);
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean abolish(Object key, VariantHolder<Object> sets, VariantHolder<String> errMsg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String sspNum = (String) ((Object[]) key)[1];

			/* 状态查验 START */
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Cancelling is allowed from PG, CN or CK while the plan is not suspended. A plan in
			// AD must be unassessed first, and cancellation cannot be undone by any method here.
			statement.prepare(
				"UPDATE SSP SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM"
				+ " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED"
				+ " AND CANCELLED = :CANCELLED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("PROG_3", "CK");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_CANCELLED", "T");

			if (statement.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
					new Object[] {
						DataModel.getDefault().getCaption("SSP"),
						sspNum
					}));
			}

			/* 状态查验 END */

			//取shopId
			statement.prepare("SELECT SHOP_ID "
				+ "FROM SSP "
				+ "WHERE UNIT_ID = :UNIT_ID AND SSP_NUM = :SSP_NUM ");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("SSP_NUM", sspNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal shopId = rs.getBigDecimal("SHOP_ID");

			rs.close();

			/* 拥有权限验证 START */
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
				"SELLER_SALES_PLAN_ABOLISH", shopId, errMsg)) {
				throw new Exception(errMsg.value);
			}

			/* 记录审计信息 START */
			Object[] auditArgs = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				sspNum
			};

			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
				"SELLER_SALES_PLAN_ABOLISH", auditArgs);
			return sets == null ? true : WaiterFactory.getWaiter(
				SellerSalesPlanHome.class).get(key, sets, errMsg);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean enquireTodo(Object key, String todo, BigDecimal[] properties,
		VariantHolder<Integer> count, VariantHolder<String> filter, VariantHolder<String> errMsg) {
		try {
			// The unit is read from the second slot of key, unlike the other methods, which read
			// it from slot 0.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[1];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			ConditionTree tree = new ConditionTree();

			tree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode node;

			if (todo.endsWith("TO_CONFIRM")) {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				node.setString("PG");
				tree.addChildLast(tree.getRoot(), node);
			} else if (todo.endsWith("TO_CHECK")) {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				node.setString("CN");
				tree.addChildLast(tree.getRoot(), node);
			} else if (todo.endsWith("TO_CALCULATE")) {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				node.setString("CK");
				tree.addChildLast(tree.getRoot(), node);
			} else {
				node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				tree.addChildLast(tree.getRoot(), node);
			}

			node = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			node.setString("F");
			tree.addChildLast(tree.getRoot(), node);
			node = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			node.setString("F");
			tree.addChildLast(tree.getRoot(), node);

			HashMap map = new HashMap();

			map.put("filter", tree);
			// The tree goes to composeSql under the "filter" key. The unit condition is passed
			// separately and bound after the statement is prepared.
			ProvideHelper.composeSql(statement, "SELECT COUNT(*) AS CNT FROM SSP", "UNIT_ID = :UNIT_ID", "", "", "", map,
				null);

			statement.setBigDecimal("UNIT_ID", unitId);

			ResultSet rs = statement.executeQuery();

			// COUNT(*) always returns one row, and the zero branch only covers a result set
			// without rows.
			if (rs.next()) {
				count.value = new Integer(rs.getInt("CNT"));
			} else {
				count.value = new Integer(0);
			}

			statement.close();

			// The same tree is marshalled into filter, so a caller can list exactly the plans that
			// were counted.
			filter.value = new String(tree.marshal());
			return true;
		} catch (Exception e) {
			// Any failure returns false without writing errMsg and without marking a rollback,
			// because this method only reads.
			return false;
		}
	}
}
/* ------------------------------------
 * (1) END SellerSalesPlanWaiter Definition
 * ----------------------------------------
 */
