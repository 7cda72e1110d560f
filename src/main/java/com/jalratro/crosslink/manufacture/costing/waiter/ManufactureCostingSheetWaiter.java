/*
 * Serves manufacturing costing sheets: one header row in MCS plus extra-cost lines in MCS_APP,
 * which are read, listed, created, edited and moved through a status lifecycle. Every database
 * step uses the connection from TxUnit. The writing methods turn any failure into text in message
 * and call TxUnit.setRollback, so earlier writes in the same call are undone. The header's
 * PROGRESS (PG, CN, CK), SUSPENDED and CANCELLED columns drive the lifecycle, and each transition
 * is one guarded UPDATE whose row count decides success: add creates PG, confirm computes totals
 * and moves PG to CN, check moves CN to CK, and uncheck and redo step back. Sheet keys are
 * two-element arrays of unit ID and sheet number, and most transitions end by reloading the sheet
 * through get.
 */
package com.jalratro.crosslink.manufacture.costing.waiter;

import com.jalratro.crosslink.manufacture.costing.homeintf.ManufactureCostingSheetHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ManufactureCostingSheetWaiter implements ManufactureCostingSheetHome {
	/**
	 * Message texts used only by confirm, loaded from a bundle named after this class's package
	 * plus ".Res", so that properties file must sit in the same package as this class.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(ManufactureCostingSheetWaiter.class.getPackage()
					.getName()
					+ ".Res");

	/**
	 * Header query shared by getStructure, get and list. SYS_UNIT is an inner join, so a sheet
	 * whose unit row is missing never appears. The other joins are outer, so a missing product
	 * class or person only leaves those columns null. Operator and checker numbers come from
	 * SYS_PRSNL_OWNER matched on both person and unit, and names come from SYS_PRSNL. The string
	 * ends in a space because get and list append their WHERE text directly.
	 */
	private static final String mcsSelect = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.MCS_NUM, A.DOC_DATE, "
			+ "A.MFO_NUM, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, A.MTRL_COST_SRC, A.TTL_MTRL_COST, "
			+ "A.TTL_PW_COST, A.TTL_APP_COST, A.UNIT_COST, A.TTL_QTY, A.TTL_COST, A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, A.OP_TIME, "
			+ "A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM "
			+ "(((((("
			+ "MCS A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN "
			+ "PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) ";

	/**
	 * Extra-cost line query; each line is outer-joined to the SYS_CODE_DTL entry of CODE_TYPE
	 * 'MCA_ITEM' whose DESCRIPTION equals the item, so an item with no such entry still appears
	 * with a null DESCRIPTION. It also ends in a space for the appended WHERE.
	 */
	private static final String mcsAppSelect = "SELECT A.MCA_ITEM,B.DESCRIPTION,A.COST FROM (MCS_APP A LEFT JOIN "
			+ "SYS_CODE_DTL B ON(A.MCA_ITEM = B.DESCRIPTION AND B.CODE_TYPE = 'MCA_ITEM')) ";

	/**
	 * Fills record sets with the column layout only. informationSets.value is an array of header
	 * set then line set; when it is null a new pair of TransientRecordSet is created and handed
	 * back, and a null slot in a caller-supplied array skips that query.
	 */
	public boolean getStructure(VariantHolder<Object> informationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			if (informationSets.value == null)
				informationSets.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet() };
			RecordSet mcsRecordSet = ((RecordSet[]) informationSets.value)[0];
			RecordSet mcsAppRecordSet = ((RecordSet[]) informationSets.value)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			if (mcsRecordSet != null) {
				// "WHERE 1 = 2" matches no row, so loadFromResultSet sees only the result's
				// columns and the record set ends up empty but shaped exactly like real header
				// results.
				stmt.prepare(mcsSelect + " " + "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						mcsRecordSet);
			}
			if (mcsAppRecordSet != null) {
				stmt.prepare(mcsAppSelect + " " + "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						mcsAppRecordSet);
			}
			return true;

		} catch (Exception e) {
			// Unlike get, failures here come back as false with the formatted text in message
			// rather than as a RemoteException.
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Loads one sheet by key {unitId, mcsNum}. With informationSets null only existence is tested;
	 * otherwise the header goes to slot 0 and its extra lines to slot 1. A missing header returns
	 * false with MSG_DOC_DOES_NOT_EXIST, formatted with the MCS caption and the number, in
	 * message. Any exception is rethrown as RemoteException instead of being reported through
	 * message.
	 */
	public boolean get(Object key, VariantHolder<Object> informationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			// The array is created only when the holder exists; a null holder leaves both record
			// sets null and skips both loads below.
			if (informationSets != null && informationSets.value == null)
				informationSets.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet() };
			RecordSet mcsRecordSet = informationSets != null ? ((RecordSet[]) informationSets.value)[0]
					: null;
			RecordSet mcsAppRecordSet = informationSets != null ? ((RecordSet[]) informationSets.value)[1]
					: null;

			boolean existsFlag = true;
			ResultSet rs;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(mcsSelect + "WHERE A.UNIT_ID = :UNIT_ID AND "
					+ "A.MCS_NUM = :MCS_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			rs = stmt.executeQuery();
			// With a target record set the loaded row count decides existence; without one the
			// cursor is advanced once, which is enough to tell whether the key matched.
			if (mcsRecordSet != null) {
				RecordSetHelper.loadFromResultSet(rs, mcsRecordSet);
				existsFlag = mcsRecordSet.recordCount() > 0;
			} else {
				existsFlag = rs.next();
			}
			// 读取明细
			if (mcsAppRecordSet != null) {
				// Runs whether or not the header was found; parameters are bound again after the
				// new prepare.
				stmt.prepare(mcsAppSelect + "WHERE A.UNIT_ID = :UNIT_ID AND "
						+ "A.MCS_NUM = :MCS_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("MCS_NUM", mcsNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						mcsAppRecordSet);
			}
			// message is written only on the not-found path, so a true result leaves whatever the
			// caller put there.
			if (!existsFlag)
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption(
								"MCS"), mcsNum);
			return existsFlag;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists headers matching a client condition into the single RecordSet in
	 * informationSets.value, which here is not an array. Fails when the MANUFACTURE feature is
	 * disabled. Rows are always limited to the session's OWNER_ID, further to the unit IDs
	 * returned by examine when it reports ahead as false, and to sheets dated on or after the
	 * user's starting date when one is set.
	 */
	public boolean list(Object condition,
			VariantHolder<Object> informationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("MANUFACTURE");
			RecordSet recordSet = (RecordSet) informationSets.value;

			// Maps client field names to the qualified columns of mcsSelect, so that composeSql
			// can turn a condition on OPR_NAME into one on E.FULL_NAME, or one on CHKR_NUM into
			// F.PRSNL_NUM.
			HashMap<String, String> fieldNameMapping = new HashMap<String, String>();
			fieldNameMapping.put("UNIT_ID", "A.UNIT_ID");
			fieldNameMapping.put("UNIT_CODE", "B.UNIT_CODE");
			fieldNameMapping.put("UNIT_NAME", "B.UNIT_NAME");
			fieldNameMapping.put("MCS_NUM", "A.MCS_NUM");
			fieldNameMapping.put("DOC_DATE", "A.DOC_DATE");
			fieldNameMapping.put("MFO_NUM", "A.MFO_NUM");
			fieldNameMapping.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldNameMapping.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
			fieldNameMapping.put("PROD_NAME", "C.PROD_NAME");
			fieldNameMapping.put("MTRL_COST_SRC", "A.MTRL_COST_SRC");
			fieldNameMapping.put("TTL_MTRL_COST", "A.TTL_MTRL_COST");
			fieldNameMapping.put("TTL_PW_COST", "A.TTL_PW_COST");
			fieldNameMapping.put("TTL_APP_COST", "A.TTL_APP_COST");
			fieldNameMapping.put("UNIT_COST", "A.UNIT_COST");
			fieldNameMapping.put("TTL_QTY", "A.TTL_QTY");
			fieldNameMapping.put("TTL_COST", "A.TTL_COST");
			fieldNameMapping.put("OPR_ID", "A.OPR_ID");
			fieldNameMapping.put("OPR_NUM", "D.PRSNL_NUM");
			fieldNameMapping.put("OPR_NAME", "E.FULL_NAME");
			fieldNameMapping.put("OP_TIME", "A.OP_TIME");
			fieldNameMapping.put("CHKR_ID", "A.CHKR_ID");
			fieldNameMapping.put("CHKR_NUM", "F.PRSNL_NUM");
			fieldNameMapping.put("CHKR_NAME", "G.FULL_NAME");
			fieldNameMapping.put("CHK_TIME", "A.CHK_TIME");
			fieldNameMapping.put("EFFECTIVE", "A.EFFECTIVE");
			fieldNameMapping.put("PROGRESS", "A.PROGRESS");
			fieldNameMapping.put("SUSPENDED", "A.SUSPENDED");
			fieldNameMapping.put("CANCELLED", "A.CANCELLED");
			fieldNameMapping.put("REMARKS", "A.REMARKS");

			// Base restriction; :UNIT_ID is bound from the session after composing, and the
			// clauses below are ANDed onto it.
			StringBuffer xtraCondition = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			VariantHolder ahead = new VariantHolder();
			VariantHolder aheadUnitIds = new VariantHolder();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine for MANUFACTURE_COSTING_SHEET_VIEW yields ahead as a Boolean and
			// aheadUnitIds as a BigDecimal[]; a false return carries its reason in message, which
			// is rethrown so the catch passes it back unchanged.
			if (!sysUserPaHome.examine(null,
					"MANUFACTURE_COSTING_SHEET_VIEW", ahead,
					aheadUnitIds, message))
				throw new Exception(message.value);
			// When ahead is false the allowed units are written into the SQL as literals; for unit
			// IDs 3 and 7 the condition becomes "A.UNIT_ID = :UNIT_ID AND (A.UNIT_ID IN (3,7))".
			if (!((Boolean) ahead.value).booleanValue()) {
				BigDecimal[] unitIds = (BigDecimal[]) aheadUnitIds.value;
				if (xtraCondition.length() > 0)
					xtraCondition.append(" AND ");
				xtraCondition.append("(A.UNIT_ID IN (");
				for (int i = 0; i < unitIds.length; i++) {
					if (i > 0)
						xtraCondition.append(",");
					xtraCondition.append(unitIds[i]);
				}
				xtraCondition.append("))");
			}

			// 根据用户权限设置限制期初时间
			VariantHolder startingDate = new VariantHolder();
			if (!sysUserPaHome.getStartingDate(null, startingDate, message))
				throw new Exception(message.value);
			// The date is formatted as an eight-digit yyyyMMdd literal inside $STRTODATE$(...),
			// which composeSql receives as part of the extra condition.
			if (startingDate.value != null) {
				if (xtraCondition.length() > 0)
					xtraCondition.append(" AND ");

				xtraCondition
						.append("(A.DOC_DATE >= $STRTODATE$('"
								+ new SimpleDateFormat("yyyyMMdd")
										.format((Date) startingDate.value)
								+ "'))");
			}

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Builds the final statement from mcsSelect, the extra condition and the client's
			// condition, translating client field names through fieldNameMapping, and prepares it
			// on stmt.
			ProvideHelper.composeSql(stmt, mcsSelect, xtraCondition.toString(),
					"", "", "MCS_NUM", condition, fieldNameMapping);
			// Bound only after composeSql, because the :UNIT_ID placeholder exists only once the
			// extra condition has been placed into the prepared statement.
			stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory
					.getSession().getContext()
					.getTopic("OWNER_ID"));

			RecordSetHelper
					.loadFromResultSet(stmt.executeQuery(), recordSet);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Creates one sheet. deltaRecordSets holds the header delta and then the extra-line delta; the
	 * header delta must have exactly one record in state 1, or IllegalArgumentException is raised.
	 * The new key {OWNER_ID, number} is handed back in key. informationSets receives a three-slot
	 * array whose first two slots mirror the saved header and lines and whose third stays empty.
	 */
	public boolean add(Object contextKey, Object deltaRecordSets,
			VariantHolder<Object> key, VariantHolder<Object> informationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet mcsDeltaRecordSet = ((DeltaRecordSet[]) deltaRecordSets)[0];
			DeltaRecordSet mcsXtraDeltaRecordSet = ((DeltaRecordSet[]) deltaRecordSets)[1];
			if (mcsDeltaRecordSet.recordCount() != 1
					|| mcsDeltaRecordSet.getState(0) != 1)
				throw new IllegalArgumentException();
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome
					.validate(null,
							"MANUFACTURE_COSTING_SHEET_ADD",
							Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			// A number given in contextKey[1] is used as is; otherwise SysRefNumberHome supplies
			// the next one of the MCS_NUM series for this owner.
			String mcsNum = null;
			if (contextKey != null && ((Object[]) contextKey)[1] != null)
				mcsNum = (String) ((Object[]) contextKey)[1];
			else
				mcsNum = (String) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch(
						"MCS_NUM", ownerId, 1);
			key.value = new Object[] { ownerId, mcsNum };
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			// A client-supplied DOC_DATE is kept; only a null one defaults to the server's current
			// time from SysInformationHome.
			if (mcsDeltaRecordSet.getNewRecord(0).getField("DOC_DATE")
					.isNull())
				mcsDeltaRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(
						now);
			// All totals start at zero because only confirm computes them; TTL_APP_COST may be
			// refreshed below from the extra lines.
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"TTL_MTRL_COST").setNumber(BigDecimal.ZERO);
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"TTL_QTY").setNumber(BigDecimal.ZERO);
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"TTL_APP_COST").setNumber(BigDecimal.ZERO);
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"TTL_PW_COST").setNumber(BigDecimal.ZERO);
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"TTL_COST").setNumber(BigDecimal.ZERO);
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"UNIT_COST").setNumber(BigDecimal.ZERO);
			// Operator number, name and ID come from the session and overwrite whatever the client
			// sent, and OP_TIME uses the same server time as DOC_DATE.
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"OP_TIME").setTimestamp(now);
			// Starting status: EFFECTIVE F, PROGRESS PG, not suspended, not cancelled. modify and
			// confirm accept only PG, and remove and abolish accept PG or CN.
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"EFFECTIVE").setString(
					"F");
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"PROGRESS").setString(
					"PG");
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"SUSPENDED").setString(
					"F");
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"CANCELLED").setString(
					"F");
			// foreignKeyValues supplies UNIT_ID and MCS_NUM for the rows written, and omitFields
			// names the checker columns that only check sets. These settings stay on the helper
			// when table is switched to MCS_APP below, so the lines are saved with the same key
			// values.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "MCS";
			resolveHelper.option = 1;
			HashMap forignKeyValues = new HashMap();
			forignKeyValues.put("UNIT_ID", ownerId);
			forignKeyValues.put("MCS_NUM", mcsNum);
			resolveHelper.foreignKeyValues = forignKeyValues;
			resolveHelper.omitFields = new String[] {
					"CHKR_ID", "CHK_TIME" };

			// The header is saved first; the aggregate below targets MCS, so that row must already
			// be written.
			resolveHelper.save(mcsDeltaRecordSet);
			// 保存额外费用并汇总计算总表
			if (mcsXtraDeltaRecordSet.recordCount() > 0) {
				resolveHelper.table = "MCS_APP";
				resolveHelper.save(mcsXtraDeltaRecordSet);

				// One aggregate maps MCS_APP.COST onto MCS.TTL_APP_COST. Its first result is
				// copied into the header delta so that the returned record shows that value
				// instead of the zero set above.
				ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[1];
				aggs[0] = new ResolveHelper.Aggregate(0,
						"COST",
						"TTL_APP_COST");
				Object[] values = resolveHelper
						.aggregate(aggs,
								"MCS");
				if (mcsDeltaRecordSet.recordCount() == 1)
					mcsDeltaRecordSet.getNewRecord(0).getField(
							"TTL_APP_COST").setNumber(
							(BigDecimal) values[0]);
			}
			// Only slots 0 and 1 are filled; slot 2 is returned as an empty DeltaRecordSet.
			DeltaRecordSet[] updateDeltaRecordSets = { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(mcsDeltaRecordSet,
					updateDeltaRecordSets[0]);

			RecordSetHelper.saveToDeltaRecordSet(mcsXtraDeltaRecordSet,
					updateDeltaRecordSets[1]);

			informationSets.value = updateDeltaRecordSets;
			return true;
		} catch (Exception e) {
			// Rollback also undoes the header and line inserts already saved in this call.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Edits a sheet; the header delta must hold exactly one record in state 2. A null newKey.value
	 * keeps the key; otherwise header and MCS_APP lines move to the new key through changeKey. The
	 * old and new unit must both equal the session's OWNER_ID, and the sheet must be PG,
	 * unsuspended and uncancelled, or the call rolls back with MSG_DOC_CAN_NOT_BE_MODIFIED. Status
	 * and checker columns are never taken from the client.
	 */
	public boolean modify(Object key, Object deltaRecordSets,
			VariantHolder<Object> newKey,
			VariantHolder<Object> informationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet mcsDeltaRecordSet = ((DeltaRecordSet[]) deltaRecordSets)[0];
			DeltaRecordSet mcsXtraDeltaRecordSet = ((DeltaRecordSet[]) deltaRecordSets)[1];
			if (mcsDeltaRecordSet.recordCount() != 1
					|| mcsDeltaRecordSet.getState(0) != 2)
				throw new IllegalArgumentException();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome
					.validate(null,
							"MANUFACTURE_COSTING_SHEET_MODIFY",
							Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(((Object[]) key)[0]))
				throw new IllegalArgumentException();
			if (newKey.value == null) {
				newKey.value = key;
			} else {
				// Keys match when the units compare equal numerically and the numbers are equal
				// strings; {5, "A1"} against {5.0, "A1"} counts as unchanged because compareTo
				// ignores scale.
				if (!(((BigDecimal) ((Object[]) key)[0])
						.compareTo((BigDecimal) ((Object[]) newKey.value)[0]) == 0 && ((String) ((Object[]) key)[1])
						.equals((String) ((Object[]) newKey.value)[1]))) {
					// 单据编号变更
					resolveHelper.table = "MCS";
					// childTables is cleared straight after changeKey so the later save calls on
					// this helper see none; the rename happens before the editability guard, and a
					// failed guard's rollback undoes it.
					resolveHelper.childTables = new String[] { "MCS_APP" };
					resolveHelper.changeKey(key, newKey.value);
					resolveHelper.childTables = null;
				}
			}

			BigDecimal ownerId = (BigDecimal) ((Object[]) newKey.value)[0];
			String mcsNum = (String) ((Object[]) newKey.value)[1];
			// Checked again on the new key, so a renumbering cannot move the sheet to another
			// unit.
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(ownerId))
				throw new IllegalArgumentException();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Sets PROGRESS to itself, so nothing changes, but the matched-row count tells whether
			// the sheet exists in an editable state; exactly one row must match. It runs against
			// the new key, after any rename.
			stmt.prepare("UPDATE MCS SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
					+ "MCS_NUM = :MCS_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");

			if (stmt.executeUpdate() != 1)
				throw new Exception(
						MessageFormat.format(
								DataModel
										.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_MODIFIED"),
								DataModel.getDefault().getCaption(
										"MCS"), mcsNum));

			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			if (mcsDeltaRecordSet.getNewRecord(0).getField("DOC_DATE")
					.isNull())
				mcsDeltaRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(
						now);

			// The operator fields are refreshed to the editing user and the server time, as in
			// add.
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NUMBER"));
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
			mcsDeltaRecordSet.getNewRecord(0).getField(
					"OP_TIME").setTimestamp(now);

			resolveHelper.table = "MCS";
			resolveHelper.option = 1;
			HashMap forignKeyValues = new HashMap();
			forignKeyValues.put("UNIT_ID", ownerId);
			forignKeyValues.put("MCS_NUM", mcsNum);
			resolveHelper.foreignKeyValues = forignKeyValues;
			// Besides the checker columns, all status columns are listed, so an edit can never
			// change PROGRESS, EFFECTIVE, SUSPENDED or CANCELLED.
			resolveHelper.omitFields = new String[] {
					"CHKR_ID", "CHK_TIME",
					"EFFECTIVE", "PROGRESS",
					"SUSPENDED", "CANCELLED" };
			resolveHelper.save(mcsDeltaRecordSet);

			// 保存额外费用并汇总计算总表
			if (mcsXtraDeltaRecordSet.recordCount() > 0) {
				resolveHelper.table = "MCS_APP";
				resolveHelper.save(mcsXtraDeltaRecordSet);

				ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[1];
				aggs[0] = new ResolveHelper.Aggregate(0,
						"COST",
						"TTL_APP_COST");
				Object[] values = resolveHelper
						.aggregate(aggs,
								"MCS");
				// No record-count test is needed here because the header delta was checked above
				// to hold exactly one record.
				mcsDeltaRecordSet.getNewRecord(0).getField(
						"TTL_APP_COST").setNumber(
						(BigDecimal) values[0]);
			}
			DeltaRecordSet[] updateDeltaRecordSets = { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(mcsDeltaRecordSet,
					updateDeltaRecordSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(mcsXtraDeltaRecordSet,
					updateDeltaRecordSets[1]);
			informationSets.value = updateDeltaRecordSets;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a sheet with its extra lines. The unit must be the session's OWNER_ID. The sheet
	 * must be PG or CN, unsuspended and uncancelled, or MSG_DOC_CAN_NOT_BE_DELETED is raised.
	 * Permission is checked only after that guard, then the rows are removed and an audit entry
	 * records the owner code and number.
	 */
	public boolean remove(Object key, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID").equals(unitId))
				throw new IllegalArgumentException();

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE MCS SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
					+ "MCS_NUM = :MCS_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND "
					+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			// A no-op UPDATE, as in modify, used only for its row count; PROG_1 and PROG_2 let
			// either PG or CN pass.
			if (stmt.executeUpdate() != 1)
				throw new Exception(
						MessageFormat.format(
								DataModel
										.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_DELETED"),
								DataModel.getDefault().getCaption(
										"MCS"), mcsNum));
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome
					.validate(null,
							"MANUFACTURE_COSTING_SHEET_DELETE",
							Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "MCS";
			// Naming MCS_APP as a child table lets removeByKey remove the sheet's lines in the
			// same call.
			resolveHelper.childTables = new String[] { "MCS_APP" };
			resolveHelper.removeByKey(key);
			Object[] aux = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), mcsNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId,
					"MANUFACTURE_COSTING_SHEET_DELETE", aux);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Computes the sheet's costs from other documents, stores them and moves PG to CN. The order
	 * is: permission, read header, require the manufacturing order to exist and be CL, allow at
	 * most one uncancelled sheet for that order and product class, then compute material, labour
	 * and quantity. Only after that does the guarded UPDATE write the totals.
	 */
	public boolean confirm(Object key,
			VariantHolder<Object> updatedInformationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ResultSet rs;

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome
					.validate(null,
							"MANUFACTURE_COSTING_SHEET_CONFIRM",
							Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			// 计算各项费用构成价格
			stmt.prepare("SELECT MFO_NUM, PROD_CLS_ID, MTRL_COST_SRC, "
					+ "TTL_APP_COST FROM MCS WHERE UNIT_ID = :UNIT_ID AND MCS_NUM = :MCS_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			rs = stmt.executeQuery();
			rs.next();
			String mfo_num = rs.getString("MFO_NUM");
			BigDecimal prod_cls_id = rs.getBigDecimal("PROD_CLS_ID");
			String mtrl_cost_src = rs.getString("MTRL_COST_SRC");
			// TTL_APP_COST is taken as stored; confirm recomputes every other total but keeps this
			// one.
			BigDecimal ttl_app_cost = rs.getBigDecimal("TTL_APP_COST");

			// 关闭MFO后再核算
			stmt.prepare("UPDATE MFO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = "
					+ ":UNIT_ID AND MFO_NUM = :MFO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MFO_NUM", mfo_num);
			// Sets SUSPENDED to itself on the MFO row: zero rows means the order does not exist,
			// and the write happens inside this transaction before its PROGRESS is read.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption(
								"MFO"), mfo_num));

			stmt.prepare("SELECT PROGRESS FROM MFO WHERE UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MFO_NUM", mfo_num);
			rs = stmt.executeQuery();
			rs.next();
			// Costing needs the order's PROGRESS to be CL; any other value stops with
			// MSG_DOC_MUST_BE_CLOSED_WHEN_COSTING from this package's bundle.
			if (!rs.getString("PROGRESS").equals("CL"))
				throw new IllogicException(MessageFormat.format(messages
						.getString("MSG_DOC_MUST_BE_CLOSED_WHEN_COSTING"),
						DataModel.getDefault().getCaption(
								"MFO"), mfo_num));

			// Counts uncancelled sheets of the same order and product class, this one included: a
			// count of 1 passes, while 2 or more fails with MSG_DUPLICATED_MCS_FOR_MFO. An
			// abolished sheet no longer counts.
			stmt.prepare("SELECT COUNT(MCS_NUM) AS MCS_COUNT FROM MCS WHERE "
					+ "UNIT_ID = :UNIT_ID AND MFO_NUM = :MFO_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND "
					+ "CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MFO_NUM", mfo_num);
			stmt.setBigDecimal("PROD_CLS_ID", prod_cls_id);
			stmt.setString("CANCELLED", "F");
			rs = stmt.executeQuery();
			rs.next();
			if (rs.getBigDecimal("MCS_COUNT").compareTo(BigDecimal.ONE) > 0)
				throw new IllogicException(
						messages.getString("MSG_DUPLICATED_MCS_FOR_MFO"));

			// (1)材料总费用
			BigDecimal ttl_mtrl_cost = BigDecimal.ZERO;
			// MTRL_COST_SRC picks the material source: B from bills of materials, M from issue and
			// return documents. Any other value, null included since "B".equals(null) is false,
			// leaves material cost at zero.
			if ("B".equals(mtrl_cost_src)) {
				// 由物料清单决定，考虑【物料均价】作为加权
				stmt.prepare("SELECT SUM(C.AVG_COMP_QTY * D.UNIT_COST) AS TTL_MTRL_COST FROM ((( "
						+ "SELECT C.PROD_CLS_ID, A.UNIT_ID, E.MTRL_ID, AVG(E.COMP_QTY) AS AVG_COMP_QTY FROM ((((PROD_BOM A INNER JOIN "
						+ "PRODUCT B ON(A.PROD_ID  = B.PROD_ID)) INNER JOIN "
						+ "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) INNER JOIN "
						+ "BOM D ON (A.UNIT_ID = D.UNIT_ID AND A.BOM_ID = D.BOM_ID)) LEFT OUTER JOIN "
						+ "BOM_CALC E ON (D.UNIT_ID = E.UNIT_ID AND D.BOM_ID = E.BOM_ID)) WHERE "
						+ "A.UNIT_ID = :UNIT_ID AND C.PROD_CLS_ID = :PROD_CLS_ID "
						+ "GROUP BY C.PROD_CLS_ID, A.UNIT_ID, E.MTRL_ID ) C "
						+ " LEFT OUTER JOIN PRODUCT F ON (C.MTRL_ID = F.PROD_ID)) "
						+ " LEFT OUTER JOIN STK_COST D "
						+ "ON (C.UNIT_ID = D.UNIT_ID AND D.COST_GRP_ID = "
						+ Global.GLOBAL_ID + " AND F.PROD_CLS_ID = D.PROD_CLS_ID))");
				// The inner query averages COMP_QTY per material over every BOM linked through
				// PROD_BOM to products of this class in the unit; a material at 2 in one BOM and 4
				// in another averages 3. Each average is multiplied by the STK_COST unit cost of
				// the material's own product class in cost group Global.GLOBAL_ID and summed.
				// Averages 2 at cost 15 and 0.5 at cost 40 give 2×15 + 0.5×40 = 50.
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setBigDecimal("PROD_CLS_ID", prod_cls_id);
				rs = stmt.executeQuery();
				ttl_mtrl_cost = BigDecimal.ZERO;
				// A material with no STK_COST row gives a null product that SUM skips; a null or
				// missing total becomes zero.
				if (rs.next())
					ttl_mtrl_cost = (rs.getBigDecimal("TTL_MTRL_COST") != null)
							? rs.getBigDecimal("TTL_MTRL_COST")
							: BigDecimal.ZERO;
			} else if ("M".equals(mtrl_cost_src)) {
				stmt.prepare("SELECT SUM(C.TTL_DELIV_VAL - C.TTL_RCV_VAL) AS TTL_MTRL_COST FROM\t "
						+ "(SELECT SUM(B.TTL_DELIV_VAL) AS TTL_DELIV_VAL, 0 AS TTL_RCV_VAL "
						+ "FROM (MRQ A INNER JOIN MTU B ON "
						+ "(A.MRQ_NUM = B.MTU_NUM)) WHERE "
						+ "A.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND A.REL_DOC_TYPE = :REL_DOC_TYPE AND A.REL_DOC_NUM = :REL_DOC_NUM AND "
						+ "B.EP_CLS_ID = :EP_CLS_ID AND B.CANCELLED = :CANCELLED AND B.EFFECTIVE = :EFFECTIVE UNION ALL "
						+ "SELECT 0 AS TTL_DELIV_VAL, SUM(B.TTL_RCV_VAL) AS TTL_RCV_VAL "
						+ "FROM (MRN A INNER JOIN MRM B ON "
						+ "(A.MRN_NUM = B.MRM_NUM)) WHERE "
						+ "A.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID_1 AND A.REL_DOC_TYPE = :REL_DOC_TYPE_1 AND A.REL_DOC_NUM = :REL_DOC_NUM_1 AND "
						+ "B.EP_CLS_ID = :EP_CLS_ID_1 AND B.CANCELLED = :CANCELLED_1 AND B.EFFECTIVE = :EFFECTIVE_1 )"
						+ "C");
				// Deliveries from MTU rows whose number equals an MRQ number related to this MFO,
				// minus receipts from MRM rows matching MRN numbers related to it. Both sides must
				// be effective and uncancelled, with EP_CLS_ID equal to this product class. Each
				// placeholder name appears once in the SQL, so the second branch uses _1 copies
				// bound to the same values.
				stmt.setBigDecimal("REL_DOC_UNIT_ID", unitId);
				stmt.setBigDecimal("REL_DOC_UNIT_ID_1", unitId);
				stmt.setString("REL_DOC_TYPE", "MFO");
				stmt.setString("REL_DOC_TYPE_1", "MFO");
				stmt.setString("REL_DOC_NUM", mfo_num);
				stmt.setString("REL_DOC_NUM_1", mfo_num);
				stmt.setBigDecimal("EP_CLS_ID", prod_cls_id);
				stmt.setBigDecimal("EP_CLS_ID_1", prod_cls_id);
				stmt.setString("CANCELLED", "F");
				stmt.setString("CANCELLED_1", "F");
				stmt.setString("EFFECTIVE", "T");
				stmt.setString("EFFECTIVE_1", "T");
				rs = stmt.executeQuery();

				// Delivered 500 and returned 120 give 500 − 120 = 380. If one branch matches
				// nothing its SUM is null, the outer SUM skips that row, and returns alone give a
				// negative total such as −120.
				ttl_mtrl_cost = BigDecimal.ZERO;
				if (rs.next())
					ttl_mtrl_cost = (rs.getBigDecimal("TTL_MTRL_COST") != null)
							? rs.getBigDecimal("TTL_MTRL_COST")
							: BigDecimal.ZERO;
			}

			// (2)人工费用
			stmt.prepare("SELECT SUM(TTL_VAL) AS TTL_PW_COST FROM TLN WHERE UNIT_ID = :UNIT_ID AND "
					+ "MFO_NUM = :MFO_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND CANCELLED = :CANCELLED AND "
					+ "EFFECTIVE = :EFFECTIVE ");
			// Labour cost sums TTL_VAL of the effective, uncancelled TLN rows for this order and
			// product class; none found leaves zero.
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MFO_NUM", mfo_num);
			stmt.setBigDecimal("PROD_CLS_ID", prod_cls_id);
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			rs = stmt.executeQuery();

			BigDecimal ttl_pw_cost = BigDecimal.ZERO;
			if (rs.next())
				ttl_pw_cost = (rs.getBigDecimal("TTL_PW_COST") != null)
						? rs.getBigDecimal("TTL_PW_COST")
						: BigDecimal.ZERO;

			// (3)产品总量
			stmt.prepare("SELECT SUM(B.RCV_QTY - B.RWK_QTY) AS TTL_QTY  "
					+ "FROM (((MFO A INNER JOIN MFO_DTL B ON "
					+ "(A.UNIT_ID = B.UNIT_ID AND A.MFO_NUM = B.MFO_NUM)) " + "INNER JOIN "
					+ "PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
					+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE "
					+ "A.UNIT_ID = :UNIT_ID AND A.MFO_NUM = :MFO_NUM AND C.PROD_CLS_ID = :PROD_CLS_ID AND "
					+ "A.CANCELLED = :CANCELLED AND " + "A.EFFECTIVE = :EFFECTIVE ");
			// Quantity is received minus reworked over MFO_DTL lines whose product is in this
			// class, counted only while the order is effective and uncancelled; lines with 80/5
			// and 40/15 give 75 + 25 = 100.
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MFO_NUM", mfo_num);
			stmt.setBigDecimal("PROD_CLS_ID", prod_cls_id);
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			rs = stmt.executeQuery();

			BigDecimal ttl_qty = BigDecimal.ZERO;
			if (rs.next())
				ttl_qty = (rs.getBigDecimal("TTL_QTY") != null) ? rs
						.getBigDecimal("TTL_QTY") : BigDecimal.ZERO;

			// 加总核算费用单位核算费用 TTL_COST
			BigDecimal ttl_cost = ttl_mtrl_cost.add(ttl_pw_cost)
					.add(ttl_app_cost);

			// 单位成本 UNIT_COST
			BigDecimal unit_cost = BigDecimal.ZERO;
			// Total cost is material + labour + extra, e.g. 600 + 300 + 100 = 1000. With zero
			// quantity unit cost stays zero and no division happens. Otherwise the double quotient
			// is rounded to 4 places with mode 4, BigDecimal.ROUND_HALF_UP, so 1000/100 gives
			// 10.0000 and 1000/3 gives 333.3333.
			if (ttl_qty.compareTo(BigDecimal.ZERO) != 0) {
				double a = ttl_cost.doubleValue();
				double b = ttl_qty.doubleValue();
				unit_cost = new BigDecimal(a / b).setScale(4, 4);

			}

			// Totals and the PG to CN step are written in one statement guarded on PG, unsuspended
			// and uncancelled. A sheet in any other state is rejected only here, after all
			// computation, with MSG_DOC_CAN_NOT_BE_CONFIRMED; the rollback then also covers the
			// MFO update above.
			stmt.prepare("UPDATE MCS SET PROGRESS = :NEW_PROGRESS, TTL_MTRL_COST = :TTL_MTRL_COST, "
					+ "TTL_PW_COST = :TTL_PW_COST, UNIT_COST = :UNIT_COST, TTL_QTY = :TTL_QTY, TTL_COST = :TTL_COST "
					+ "WHERE UNIT_ID = :UNIT_ID AND MCS_NUM = :MCS_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("PROGRESS", "PG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");

			stmt.setBigDecimal("TTL_MTRL_COST", ttl_mtrl_cost);
			stmt.setBigDecimal("TTL_PW_COST", ttl_pw_cost);
			stmt.setBigDecimal("UNIT_COST", unit_cost);
			stmt.setBigDecimal("TTL_QTY", ttl_qty);
			stmt.setBigDecimal("TTL_COST", ttl_cost);

			if (stmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat
								.format(DataModel
										.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
										DataModel
												.getDefault()
												.getCaption(
														"MCS"),
										mcsNum));
			Object[] data = { mcsNum };

			// Broadcast only after the state change, with the number as data and a reference
			// string such as "UNIT_ID=5;MCS_NUM=A1".
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("MANUFACTURE_COSTING_SHEET_CONFIRMED", unitId,
							Global.UNKNOWN_ID, data, "UNIT_ID=" + unitId
									+ ";" + "MCS_NUM=" + mcsNum);

			// Without a holder the call ends true; with one, the sheet is reloaded through the
			// ManufactureCostingSheetHome waiter, and get's result, false for a missing sheet,
			// becomes this method's result.
			return (updatedInformationSets == null) ? true
					: WaiterFactory
							.getWaiter(ManufactureCostingSheetHome.class).get(
							key, updatedInformationSets, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a CN sheet back to PG, unsuspended and uncancelled only. The permission check comes
	 * after the update; a denial throws, and the rollback undoes the status change. No audit or
	 * broadcast is made.
	 */
	public boolean redo(Object key,
			VariantHolder<Object> updatedInformationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE MCS SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
					+ "MCS_NUM = :MCS_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "PG");
			if (stmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat
								.format(DataModel
										.getDefault()
										.getSentence(
												"MSG_DOC_CAN_NOT_BE_REDONE"),
										DataModel
												.getDefault()
												.getCaption(
														"MCS"),
										mcsNum));
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome
					.validate(null,
							"MANUFACTURE_COSTING_SHEET_REDO",
							Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			return (updatedInformationSets == null) ? true
					: WaiterFactory
							.getWaiter(ManufactureCostingSheetHome.class).get(
							key, updatedInformationSets, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean check(Object key, VariantHolder<Object> updatedInformationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Moves CN to CK and sets EFFECTIVE T, recording the session's USER_ID as checker and
			// the server time from SysInformationHome, converted to a Timestamp, as check time.
			stmt.prepare("UPDATE MCS SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "
					+ "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND "
					+ "MCS_NUM = :MCS_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("PROGRESS", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setString("NEW_EFFECTIVE", "T");
			stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext()
					.getTopic("USER_ID"));
			stmt.setTimestamp("CHK_TIME", new Timestamp(now
					.getTime()));
			if (stmt.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence(
								"MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption(
								"MCS"), mcsNum));
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Permission is checked after the update, so a denial rolls back the status change;
			// broadcast and audit follow only on success.
			if (!sysUserPaHome.validate(null,
					"MANUFACTURE_COSTING_SHEET_CHECK",
					Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			Object[] data = { mcsNum };
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("MANUFACTURE_COSTING_SHEET_CHECKED", unitId,
							Global.UNKNOWN_ID, data, "UNIT_ID=" + unitId
									+ ";" + "MCS_NUM=" + mcsNum);
			Object[] aux = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), mcsNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId, "MANUFACTURE_COSTING_SHEET_CHECK", aux);
			return (updatedInformationSets == null) ? true
					: WaiterFactory
							.getWaiter(ManufactureCostingSheetHome.class).get(
							key, updatedInformationSets, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean uncheck(Object key,
			VariantHolder<Object> updatedInformationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Reverses check: CK back to CN, EFFECTIVE back to F, and the checker columns cleared.
			// A CK sheet is never suspended because suspend excludes CK, so the SUSPENDED F guard
			// holds for it.
			stmt.prepare("UPDATE MCS SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "
					+ "CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND "
					+ "MCS_NUM = :MCS_NUM AND "
					+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_PROGRESS", "CN");
			stmt.setString("NEW_EFFECTIVE", "F");
			if (stmt.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption(
								"MCS"), mcsNum));
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"MANUFACTURE_COSTING_SHEET_UNCHECK",
					Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			Object[] aux = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), mcsNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId,
					"MANUFACTURE_COSTING_SHEET_UNCHECK", aux);
			return (updatedInformationSets == null) ? true
					: WaiterFactory
							.getWaiter(ManufactureCostingSheetHome.class).get(
							key, updatedInformationSets, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean suspend(Object key,
			VariantHolder<Object> updatedInformationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Any PROGRESS except CK may be suspended. While SUSPENDED is T, the guards of modify,
			// remove, confirm, redo, check, uncheck and abolish all match no row.
			stmt.prepare("UPDATE MCS SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
					+ "MCS_NUM = :MCS_NUM AND "
					+ "PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "T");
			if (stmt.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence(
								"MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption(
								"MCS"), mcsNum));
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"MANUFACTURE_COSTING_SHEET_SUSPEND",
					Global.UNKNOWN_ID, message))
				throw new Exception(message.value);
			Object[] aux = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), mcsNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId,
					"MANUFACTURE_COSTING_SHEET_SUSPEND", aux);

			return (updatedInformationSets == null) ? true
					: WaiterFactory
							.getWaiter(ManufactureCostingSheetHome.class).get(
							key, updatedInformationSets, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean resume(Object key,
			VariantHolder<Object> updatedInformationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// No PROGRESS condition: any suspended, uncancelled sheet goes back to SUSPENDED F.
			stmt.prepare("UPDATE MCS SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND "
					+ "MCS_NUM = :MCS_NUM AND "
					+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("SUSPENDED", "T");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "F");
			if (stmt.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence(
								"MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption(
								"MCS"), mcsNum));
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"MANUFACTURE_COSTING_SHEET_RESUME",
					Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			Object[] aux = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), mcsNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId,
					"MANUFACTURE_COSTING_SHEET_RESUME", aux);

			return (updatedInformationSets == null) ? true
					: WaiterFactory
							.getWaiter(ManufactureCostingSheetHome.class).get(
							key, updatedInformationSets, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean abolish(Object key,
			VariantHolder<Object> updatedInformationSets,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String mcsNum = (String) ((Object[]) key)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Only PG or CN, unsuspended sheets can be cancelled. Once CANCELLED is T every other
			// guard in this class fails, and confirm's duplicate count skips the sheet.
			stmt.prepare("UPDATE MCS SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND "
					+ "MCS_NUM = :MCS_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND "
					+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("MCS_NUM", mcsNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			if (stmt.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence(
								"MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption(
								"MCS"), mcsNum));
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null,
					"MANUFACTURE_COSTING_SHEET_ABOLISH",
					Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			Object[] aux = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), mcsNum };
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					unitId,
					"MANUFACTURE_COSTING_SHEET_ABOLISH", aux);

			return (updatedInformationSets == null) ? true
					: WaiterFactory
							.getWaiter(ManufactureCostingSheetHome.class).get(
							key, updatedInformationSets, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean enquireTodo(Object contextkey, String todo,
			BigDecimal[] ids, VariantHolder<Integer> todoCount,
			VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) contextkey)[1]);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			if (todo.endsWith("TO_CONFIRM")) {
				// 待提交
				ConditionLeafNode condition1 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				condition1.setString("PG");
				conditionTree.addChildLast(conditionTree.getRoot(), condition1);
			} else if (todo.endsWith("TO_CHECK")) {
				// 待审核
				ConditionLeafNode condition1 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				condition1.setString("CN");
				conditionTree.addChildLast(conditionTree.getRoot(), condition1);
			} else {
				ConditionLeafNode condition1 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
				conditionTree.addChildLast(conditionTree.getRoot(), condition1);
			}

			ConditionLeafNode condition2 = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
			condition2.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), condition2);
			ConditionLeafNode condition3 = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
			condition3.setString("F");
			conditionTree.addChildLast(conditionTree.getRoot(), condition3);

			HashMap conditions = new HashMap();
			conditions.put("filter", conditionTree);
			// The tree is passed under the key "filter" with no field mapping, so leaf names must
			// be MCS column names exactly as written.
			ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM MCS",
					"UNIT_ID = :UNIT_ID", "", "", "", conditions, null);
			stmt.setBigDecimal("UNIT_ID", unitId);
			ResultSet rs = stmt.executeQuery();
			// A COUNT(*) query yields one row, and the zero branch applies only if the cursor is
			// empty.
			if (rs.next()) {
				todoCount.value = rs.getInt("CNT");
			} else
				todoCount.value = 0;
			stmt.close();

			// The same tree that produced the count is marshalled and returned in filter, so count
			// and filter always agree.
			filter.value = new String(conditionTree.marshal());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
