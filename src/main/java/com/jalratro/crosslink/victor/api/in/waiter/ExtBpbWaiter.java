/*
 * Stores and serves batch point adjustment documents, a header row in EXT_BPB with detail rows in
 * EXT_BPB_DTL, each identified by the three-part key unit code, document number and external
 * system id. getStructure, get and listLower read into a two-element record set array, header at
 * index 0 and detail at index 1, while add, modify and remove write the matching DeltaRecordSet
 * pair inside the current TxUnit transaction and mark it for rollback on failure. handleData turns
 * an inbound Bpb object into that pair through getStructure and add, then calls registerTask to
 * register an interface task for the saved document. The methods share session context topics:
 * OWNER_ID and OWNER_CODE pick the document's unit, and USER_CODE becomes the operator code.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.api.in.homeintf.ExtBpbHome;
import com.jalratro.crosslink.victor.api.in.types.Bpb;
import com.jalratro.crosslink.victor.api.in.types.BpbItem;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.types.ResultData;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.LoggerManager;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 积分调整单下发接口
 * 
 */
public class ExtBpbWaiter implements ExtBpbHome {

	/**
	 * 基本SQL语句
	 */
	private static final String SQL_SELECT = "SELECT A.EXT_SYS_ID, "
			+ "B.UNIT_ID, A.UNIT_CODE, B.UNIT_NAME, A.BPB_NUM, A.DOC_DATE, "
			+ "A.FSCL_DATE, A.UNIT_HIER_ID, K.UNIT_ID AS FSCL_UNIT_ID, A.FSCL_UNIT_CODE, "
			+ "K.UNIT_NAME AS FSCL_UNIT_NAME, A.BRAND_ID, A.PAJ_RSN, "
			+ "H.PRSNL_ID AS OPR_ID, A.OPR_CODE, H.FULL_NAME AS OPR_NAME, "
			+ "A.OP_TIME, A.REMARKS, A.SYN_FLAG, "
			+ "A.SYN_TIME, A.HAND_STATUS, A.HAND_TIME, A.HAND_MSG "
			+ "FROM (((EXT_BPB A INNER JOIN SYS_UNIT B ON (A.UNIT_CODE = B.UNIT_CODE)) "
			+ "LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_CODE = K.UNIT_CODE)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_CODE = H.PRSNL_CODE)) ";

	/**
	 * 基本SQL语句
	 */
	private static final String SQL_SELECT_DTL = "SELECT D.PRSNL_ID AS CUST_ID, A.CUST_CODE, "
			+ "D.FULL_NAME AS CUST_NAME, A.CUST_OWNER_CODE,  F.UNIT_ID AS CUST_OWNER_ID, "
			+ "F.UNIT_NAME AS CUST_OWNER_NAME, A.CARD_NUM, B.DA_ID, C.DA_SN,  "
			+ "A.PNT_VAL, A.LINE_NUM, A.REMARKS "
			+ "FROM (((((EXT_BPB_DTL A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM))"
			+ "LEFT OUTER JOIN DA C ON (B.DA_ID = C.DA_ID))"
			+ "LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_CODE = D.PRSNL_CODE)) "
			+ "LEFT OUTER JOIN CUST E ON (D.PRSNL_ID = E.CUST_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT F ON (A.CUST_OWNER_CODE= F.UNIT_CODE)) ";

	/**
	 * 获取单据结构
	 * 
	 * @see com.jalratro.crosslink.victor.api.in.homeintf.ExtBpbHome#getStructure(com.jalratro.econnect.dataformat.VariantHolder,
	 *      com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> data,
			VariantHolder<String> errMsg) {
		// Fills the caller's record sets with columns only, so a caller such as handleData can
		// build rows into them. A null entry in the supplied array skips that table, and any
		// exception is reported through errMsg with a false result instead of being thrown.
		try {
			// A caller may pass an empty holder; it then gets a fresh header and detail pair in
			// the same index order that every other method expects.
			if (data.value == null) {
				data.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}
			RecordSet ds = ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = ((RecordSet[]) data.value)[1];
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			if (ds != null) {
				// The condition 1 = 2 is never true, so the query returns no rows and
				// loadFromResultSet only learns the column layout, including joined columns such
				// as UNIT_NAME and OPR_NAME.
				st.prepare(SQL_SELECT + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			}
			if (dtlDs != null) {
				st.prepare(SQL_SELECT_DTL + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	/**
	 * @see com.jalratro.crosslink.victor.api.in.homeintf.ExtBpbHome#get(java.lang.Object,
	 *      com.jalratro.econnect.dataformat.VariantHolder,
	 *      com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> data,
			VariantHolder<String> errMsg) throws RemoteException {

		// The key must be an Object[] holding unit code, document number and external system id in
		// that order. Unlike the write methods, a failure here is rethrown as RemoteException,
		// while a missing document gives false with a message in errMsg.
		try {
			String unitCode = (String) ((Object[]) key)[0]; // 组织代码
			String bpbNum = (String) ((Object[]) key)[1];
			String extSysId = (String) ((Object[]) key)[2];
			if (data != null && data.value == null) {
				data.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}
			// With a null data holder both sets stay null, and the call becomes a pure existence
			// check on the header.
			RecordSet ds = (data == null) ? null : ((RecordSet[]) data.value)[0];
			RecordSet dtlDs = (data == null) ? null
					: ((RecordSet[]) data.value)[1];
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(SQL_SELECT
					+ " WHERE A.UNIT_CODE = :UNIT_CODE AND A.BPB_NUM = :BPB_NUM AND  A.EXT_SYS_ID=:EXT_SYS_ID");
			st.setString("UNIT_CODE", unitCode);
			st.setString("BPB_NUM", bpbNum);
			st.setString("EXT_SYS_ID", extSysId);
			ResultSet rs = st.executeQuery();
			boolean found;
			if (ds != null) {
				RecordSetHelper.loadFromResultSet(rs, ds);
				// The row count is read after loading, because loading consumes the result set and
				// rs.next() could no longer be used.
				found = ds.recordCount() > 0;
			} else {
				// With no header set to fill, only the first row is probed to decide found.
				found = rs.next();
			}
			// The detail query runs with the same three key values whether or not the header was
			// found.
			if (dtlDs != null) {
				st.prepare(SQL_SELECT_DTL
						+ " WHERE A.UNIT_CODE = :UNIT_CODE AND A.BPB_NUM = :BPB_NUM AND  A.EXT_SYS_ID=:EXT_SYS_ID");
				st.setString("UNIT_CODE", unitCode);
				st.setString("BPB_NUM", bpbNum);
				st.setString("EXT_SYS_ID", extSysId);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), dtlDs);
			}
			// The message combines the MSG_DOC_DOES_NOT_EXIST sentence with the BPB caption and
			// the document number.
			if (!found) {
				errMsg.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("BPB"), bpbNum);
			}
			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object filter, VariantHolder<Object> list,
			VariantHolder<String> errMsg) throws RemoteException {
		// Passing a null hierarchy id makes listLower restrict rows to the session's own unit,
		// B.UNIT_ID equal to OWNER_ID.
		return listLower(null, filter, list, errMsg);
	}

	/**
	 * @see com.jalratro.crosslink.victor.api.in.homeintf.ExtBpbHome#listLower(java.lang.String,
	 *      java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder,
	 *      com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean listLower(String unitHierId, Object filter,
			VariantHolder<Object> list, VariantHolder<String> errMsg)
			throws RemoteException {
		// Needs the view right; examine also reports whether the user sees all units (global) and
		// which unit ids they may see. The WHERE text is built in steps: own unit or hierarchy
		// subtree, then the starting date, then, for non-global users with a hierarchy, the
		// permitted units. composeSql then adds the caller's filter, and parameters are bound
		// last.
		try {
			VariantHolder<Boolean> global = new VariantHolder();
			VariantHolder<Object> unitIds = new VariantHolder();
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.examine(null,
					"BATCH_POINT_ADJUSTMENT_BILL_VIEW", global,
					(VariantHolder) unitIds, errMsg)) {
				throw new Exception(errMsg.value);
			}
			RecordSet ds = (RecordSet) list.value;
			// Maps the output column names a filter may use to the aliased columns of SQL_SELECT,
			// so composeSql can turn filter fields into conditions on the joined query.
			HashMap<String, String> map = new HashMap();
			map.put("EXT_SYS_ID", "A.EXT_SYS_ID");
			map.put("UNIT_ID", "B.UNIT_ID");// 组织ID
			map.put("UNIT_CODE", "A.UNIT_CODE");// 组织代码
			map.put("UNIT_NAME", "B.UNIT_NAME");// 组织名称
			map.put("FSCL_UNIT_ID", "K.UNIT_ID");// 结算组织ID
			map.put("FSCL_UNIT_CODE", "A.FSCL_UNIT_CODE");// 结算组织代码
			map.put("FSCL_UNIT_NAME", "K.UNIT_NAME");// 结算组织名称
			map.put("BPB_NUM", "A.BPB_NUM");
			map.put("DOC_DATE", "A.DOC_DATE");
			map.put("FSCL_DATE", "A.FSCL_DATE");
			map.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			map.put("BRAND_ID", "A.BRAND_ID");
			map.put("PAJ_RSN", "A.PAJ_RSN");
			map.put("OPR_ID", "H.PRSNL_ID"); // 操作员ID
			map.put("OPR_CODE", "A.OPR_CODE"); // 操作员代码
			map.put("OPR_NAME", "H.FULL_NAME"); // 操作员名称
			map.put("OP_TIME", "A.OP_TIME");
			map.put("REMARKS", "A.REMARKS");
			map.put("SYN_FLAG", "A.SYN_FLAG");
			map.put("SYN_TIME", "A.SYN_TIME");
			map.put("HAND_STATUS", "A.HAND_STATUS");
			map.put("HAND_TIME", "A.HAND_TIME");
			map.put("HAND_MSG", "A.HAND_MSG");

			// OWNER_ID is the unit the listing is relative to, both for the own-unit case and for
			// locating its hierarchy path.
			BigDecimal unitId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			String hierarchy = null;

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// The hierarchy table is joined as Z only when a hierarchy id is given, so conditions
			// on Z appear only in that branch.
			String select = SQL_SELECT
					+ (unitHierId == null ? "" : " INNER JOIN SYS_UNIT_HIER_DTL Z ON (B.UNIT_ID = Z.UNIT_ID)");

			StringBuffer where = new StringBuffer();
			if (unitHierId == null) {
				where.append("B.UNIT_ID = :UNIT_ID");
			} else {
				// Reads the session unit's HIERARCHY path in the requested hierarchy; bound later
				// as path plus %, it matches every row whose path starts with that prefix.
				st.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				st.setString("UNIT_HIER_ID", unitHierId);
				st.setBigDecimal("UNIT_ID", unitId);

				ResultSet rs = st.executeQuery();

				if (rs.next()) {
					hierarchy = rs.getString("HIERARCHY");
				}
				// The result set is closed here because the same statement object is prepared
				// again further down.
				rs.close();
				where.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND Z.HIERARCHY LIKE :HIERARCHY");
			}
			// A user starting date limits rows to DOC_DATE on or after it, written as eight digits
			// yyyyMMdd inside the $STRTODATE$ token.
			VariantHolder<Date> startingDate = new VariantHolder();
			if (!sysUserPa.getStartingDate(null,
					startingDate, errMsg)) {
				throw new Exception(errMsg.value);
			}
			if (startingDate.value != null) {
				// Both branches above append a condition, so at this point the buffer is never
				// empty and the AND is always added.
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append("(A.DOC_DATE >= $STRTODATE$('"
						+ new SimpleDateFormat("yyyyMMdd")
								.format(startingDate.value) + "'))");
			}
			// Applies only when a hierarchy id is given and the user lacks global view; the rows
			// are then further limited to the session unit or any permitted unit and its subtree.
			if (!global.value
					&& unitHierId != null) {
				// The permitted ids come from examine and are written into the IN list as literal
				// numbers.
				BigDecimal[] ids = (BigDecimal[]) unitIds.value;
				StringBuffer hierarchySql = new StringBuffer();
				hierarchySql.append("SELECT A.UNIT_ID, A.HIERARCHY ");
				hierarchySql.append("FROM SYS_UNIT_HIER_DTL A ");
				hierarchySql
						.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");
				// A comma goes before every id but the first, so ids 3 and 8 give IN (3,8).
				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						hierarchySql.append(",");
					}
					hierarchySql.append(ids[i]);
				}
				hierarchySql.append(")");
				st.prepare(hierarchySql.toString());
				st.setString("UNIT_HIER_ID", unitHierId);
				RecordSet hierarchyRs = new RecordSet();
				RecordSetHelper
						.loadFromResultSet(st.executeQuery(), hierarchyRs);
				where.append(" AND (B.UNIT_ID = " + unitId);
				// Each permitted unit adds two OR terms to the group that starts with B.UNIT_ID.
				// For unit 7 with HIERARCHY 1| the text becomes OR Z.UNIT_ID = 7 OR Z.HIERARCHY
				// LIKE '1|7|%'.
				for (int i = 0; i < hierarchyRs.recordCount(); i++) {
					BigDecimal subordinateId = hierarchyRs.getRecord(i)
							.getField("UNIT_ID").getNumber();
					String subordinateHierarchy = hierarchyRs.getRecord(i)
							.getField("HIERARCHY").getString();
					where.append(" OR Z.UNIT_ID = " + subordinateId
							+ " OR Z.HIERARCHY LIKE '" + subordinateHierarchy
							+ subordinateId + '|' + "%'");
				}
				where.append(")");
			}
			// composeSql joins the select, the WHERE text and the filter into the statement.
			// BPB_NUM is passed as the single key column and map resolves the filter fields, so
			// the named parameters can only be bound after this call.
			ProvideHelper.composeSql(st, select, where.toString(), "", "",
					"BPB_NUM", filter, map); // KEY 代码写唯一一个键值

			// These binds must match the placeholders chosen by the same unitHierId test when the
			// WHERE text was built.
			if (unitHierId == null) {
				st.setBigDecimal("UNIT_ID", unitId);
			} else {
				st.setString("UNIT_HIER_ID", unitHierId);
				st.setString("HIERARCHY", hierarchy + "%");
			}
			// The caller must place a RecordSet in list.value; the result rows are loaded into it.
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			st.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	/**
	 * 添加单据
	 * 
	 * @see com.jalratro.crosslink.victor.api.in.homeintf.ExtBpbHome#add(java.lang.Object,
	 *      java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder,
	 *      com.jalratro.econnect.dataformat.VariantHolder,
	 *      com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean add(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
			throws RemoteException {
		// data must be a DeltaRecordSet pair. After the ADD right check, the method picks the key,
		// fills default header fields, saves the header, then saves the details under the same key
		// values, and can return the saved deltas through dataBackfill. Any failure marks the
		// transaction for rollback and returns false.
		try {
			DeltaRecordSet delta = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) data)[1];
			// 主表必须恰好一条新增记录
			if (delta.recordCount() != 1
					|| delta.getState(0) != 1) {
				// An IllegalArgumentException carries no message, so errMsg gets only what
				// ExceptionFormat derives from the exception itself.
				throw new IllegalArgumentException();
			}

			// The unit comes from the session, not from key[0]; handleData switches OWNER_ID and
			// OWNER_CODE to the document's unit before calling add.
			BigDecimal unitId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");

			String unitCode = (String) WaiterFactory
					.getSession().getContext().getTopic("OWNER_CODE");

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null,
					"BATCH_POINT_ADJUSTMENT_BILL_ADD",
					Global.UNKNOWN_ID, errMsg)) {
				throw new Exception(errMsg.value);
			}

			String docNum;
			String extSysId;
			// With no key or no document number, a number is drawn from the EXT_BPB_NUM sequence
			// for the session unit and the external system id is fixed to CP. Otherwise key[1] and
			// key[2] are used as given.
			if ((key == null) || (((Object[]) key)[1] == null)) {
				SysRefNumberHome generator = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				// Asks the generator for one number for this unit.
				docNum = (String) generator.fetch("EXT_BPB_NUM",
						unitId, 1);
				extSysId = "CP";
			} else {
				docNum = (String) ((Object[]) key)[1];
				extSysId = (String) ((Object[]) key)[2];
			}

			// The effective key is returned through newKey; handleData passes it on to
			// registerTask.
			newKey.value = new Object[] { unitCode, docNum, extSysId };

			SysInformationHome sysInformation = WaiterFactory
					.getWaiter(SysInformationHome.class);
			// One now value is used for every date and time field filled here, so they all agree.
			Date now = sysInformation.now();
			// DOC_DATE and FSCL_DATE keep any value the caller sent; only null fields get now.
			if (delta.getNewRecord(0).getField("DOC_DATE").isNull()) {
				delta.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			if (delta.getNewRecord(0).getField("FSCL_DATE").isNull()) {
				delta.getNewRecord(0).getField("FSCL_DATE").setDate(now);
			}

			// OP_TIME and OPR_CODE are always overwritten with now and the session USER_CODE,
			// whatever the caller supplied.
			delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			delta.getNewRecord(0)
					.getField("OPR_CODE")
					.setString(
							(String) WaiterFactory
									.getSession().getContext().getTopic("USER_CODE"));
			// SYN_TIME, SYN_FLAG (F) and HAND_STATUS (PEND) are defaults applied only to null
			// fields.
			if (delta.getNewRecord(0).getField("SYN_TIME").isNull()) {
				delta.getNewRecord(0).getField("SYN_TIME").setDate(now);
			}
			if (delta.getNewRecord(0).getField("SYN_FLAG").isNull()) {
				delta.getNewRecord(0).getField("SYN_FLAG").setString("F");
			}
			if (delta.getNewRecord(0).getField("HAND_STATUS").isNull()) {
				delta.getNewRecord(0).getField("HAND_STATUS")
						.setString(ExtInterfaceResult.PEND);
			}

			// foreignKeyValues hands the three key values to the resolver, so the header and the
			// detail rows are saved under the same unit code, document number and external system
			// id. The same resolver is reused for the detail by switching table.
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "EXT_BPB";
			resolver.option = 1;
			HashMap<String, Object> keyValues = new HashMap();
			keyValues.put("EXT_SYS_ID", extSysId);
			keyValues.put("UNIT_CODE", unitCode);
			keyValues.put("BPB_NUM", docNum);
			resolver.foreignKeyValues = keyValues;
			resolver.save(delta);
			// The detail save is skipped when the detail delta has no records.
			if (dtlDelta.recordCount() > 0) {
				resolver.table = "EXT_BPB_DTL";
				resolver.save(dtlDelta);
			}

			// The backfill is copied after saving, so it includes the defaults filled above; a
			// null holder skips it.
			if (dataBackfill != null) {
				DeltaRecordSet[] backfill = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]);
				dataBackfill.value = backfill;
			}
			return true;
		} catch (Exception e) {
			// Marks the shared transaction for rollback, covering rows saved before the failure,
			// and reports the error through errMsg.
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 修改单据
	 * 
	 * @see com.jalratro.crosslink.victor.api.in.homeintf.ExtBpbHome#modify(java.lang.Object,
	 *      java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder,
	 *      com.jalratro.econnect.dataformat.VariantHolder,
	 *      com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
			throws RemoteException {
		// Requires one header record in state 2. The current key must belong to the session unit
		// and, if newKey holds a different key, the document is moved to it. The target key is
		// then checked the same way, the MODIFY right is checked, and a one-row update confirms
		// the document exists before the deltas are saved.
		try {
			DeltaRecordSet delta = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) data)[1];
			// 主表必须恰好一条修改记录
			if (delta.recordCount() != 1
					|| delta.getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			// key[0] must equal the session OWNER_CODE, so a document of another unit is rejected
			// before anything changes.
			if (!WaiterFactory
					.getSession().getContext().getTopic("OWNER_CODE")
					.equals(((Object[]) key)[0])) {
				throw new IllegalArgumentException();
			}
			// With no new key the document keeps its key. A changed key is moved to the header and
			// its detail rows together, after the current key's ownership check and before the new
			// key's ownership and rights checks.
			if (newKey.value == null) {
				newKey.value = key;
			} else {
				String newUnitCode = (String) ((Object[]) newKey.value)[0];
				String newDocNum = (String) ((Object[]) newKey.value)[1];
				String newExtSysId = (String) ((Object[]) newKey.value)[2];
				// The keys are compared part by part, and changeKey runs only when at least one of
				// unit code, number or external system id differs.
				if (!((String) ((Object[]) key)[0]).equals(newUnitCode)
						|| !((String) ((Object[]) key)[1]).equals(newDocNum)
						|| !((String) ((Object[]) key)[2]).equals(newExtSysId)) {
					resolver.table = "EXT_BPB";
					resolver.childTables = new String[] { "EXT_BPB_DTL" };
					resolver.changeKey(key, newKey.value);
					// childTables is cleared so that the later saves through the same resolver
					// work on a single table.
					resolver.childTables = null;
				}
			}

			// From here the effective key is whichever of the old or new key newKey.value now
			// holds.
			String unitCode = (String) ((Object[]) newKey.value)[0];
			String tpnNum = (String) ((Object[]) newKey.value)[1]; // 获取单据号码
			String extSysId = (String) ((Object[]) newKey.value)[2]; // 获取外部系统ID

			if (!WaiterFactory
					.getSession().getContext().getTopic("OWNER_CODE")
					.equals(unitCode)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null,
					"BATCH_POINT_ADJUSTMENT_BILL_MODIFY",
					Global.UNKNOWN_ID, errMsg)) {
				throw new Exception(errMsg.value);
			}

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// The update changes no value; its affected count of 1 proves the row exists under the
			// effective key, and any other count raises MSG_DOC_CAN_NOT_BE_MODIFIED.
			st.prepare("UPDATE EXT_BPB SET BPB_NUM = BPB_NUM "
					+ "WHERE UNIT_CODE = :UNIT_CODE AND BPB_NUM = :BPB_NUM AND EXT_SYS_ID = :EXT_SYS_ID ");
			st.setString("EXT_SYS_ID", extSysId);
			st.setString("UNIT_CODE", unitCode);
			st.setString("BPB_NUM", tpnNum);
			if (st.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
						.getDefault().getCaption("BPB"), tpnNum));
			}

			SysInformationHome sysInformation = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			// OPR_CODE and OP_TIME are always refreshed. Unlike add, DOC_DATE is not defaulted
			// here, while FSCL_DATE, SYN_TIME, SYN_FLAG and HAND_STATUS are filled only when null.
			delta.getNewRecord(0)
					.getField("OPR_CODE")
					.setString(
							(String) WaiterFactory
									.getSession().getContext().getTopic("USER_CODE"));
			delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			if (delta.getNewRecord(0).getField("FSCL_DATE").isNull()) {
				delta.getNewRecord(0).getField("FSCL_DATE").setDate(now);
			}
			if (delta.getNewRecord(0).getField("SYN_TIME").isNull()) {
				delta.getNewRecord(0).getField("SYN_TIME").setDate(now);
			}
			if (delta.getNewRecord(0).getField("SYN_FLAG").isNull()) {
				delta.getNewRecord(0).getField("SYN_FLAG").setString("F");
			}
			if (delta.getNewRecord(0).getField("HAND_STATUS").isNull()) {
				delta.getNewRecord(0).getField("HAND_STATUS")
						.setString(ExtInterfaceResult.PEND);
			}

			// The save uses the effective key, so detail rows inserted in this call land under the
			// new key when it changed.
			resolver.table = "EXT_BPB";
			resolver.option = 1;
			HashMap<String, Object> keyValues = new HashMap();
			keyValues.put("EXT_SYS_ID", extSysId);
			keyValues.put("UNIT_CODE", unitCode);
			keyValues.put("BPB_NUM", tpnNum);
			resolver.foreignKeyValues = keyValues;
			resolver.save(delta);
			if (dtlDelta.recordCount() > 0) {
				resolver.table = "EXT_BPB_DTL";
				resolver.save(dtlDelta);
			}

			// The backfill holds the deltas after the defaults were applied.
			if (dataBackfill != null) {
				DeltaRecordSet[] backfill = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]);
				dataBackfill.value = backfill;
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 移除单据
	 */
	public boolean remove(Object key, VariantHolder<String> errMsg)
			throws RemoteException {
		// Rejects keys whose unit is not the session OWNER_CODE, checks the DELETE right, confirms
		// the document with the one-row no-op update, and then removes it by key.
		try {
			String unitCode = (String) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];
			String extSysId = (String) ((Object[]) key)[2];

			if (!WaiterFactory
					.getSession().getContext().getTopic("OWNER_CODE")
					.equals(unitCode)) {
				throw new IllegalArgumentException();
			}
			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null,
					"BATCH_POINT_ADJUSTMENT_BILL_DELETE",
					Global.UNKNOWN_ID, errMsg)) {
				throw new Exception(errMsg.value);
			}
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("UPDATE EXT_BPB SET BPB_NUM = BPB_NUM "
					+ " WHERE UNIT_CODE = :UNIT_CODE AND BPB_NUM = :BPB_NUM AND EXT_SYS_ID= :EXT_SYS_ID ");
			st.setString("EXT_SYS_ID", extSysId);
			st.setString("UNIT_CODE", unitCode);
			st.setString("BPB_NUM", docNum);
			// A count other than 1 means no document under this key, and the
			// MSG_DOC_CAN_NOT_BE_DELETED message is raised.
			if (st.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
						.getDefault().getCaption("BPB"),
						docNum));
			}

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "EXT_BPB";
			resolver.childTables = new String[] { "EXT_BPB_DTL" };
			// With EXT_BPB_DTL listed as a child table, the detail rows are removed along with the
			// header.
			resolver.removeByKey(key);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * @see com.jalratro.crosslink.victor.api.in.homeintf.ExtBpbHome#handleData(java.lang.Object)
	 */
	@Override
	public ResultData handleData(Object businessData) throws RemoteException {

		// isLog and docNum sit outside the try so the failure branch can use them. The flow is:
		// optional logging of the input, getStructure, the INTF_USER session identity, a duplicate
		// check, the unit lookup, item validation, building the deltas, then add and registerTask
		// under a passkey. Errors never escape; they come back as an E result.
		boolean isLog = false;
		String docNum = "";
		try {
			Bpb objBpb = (Bpb) businessData;

			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// Only the exact value T, in any case, turns on input logging; the value is compared
			// untrimmed here.
			String isRegisterWmsLog = sysParameterHome
					.getValue("EXT_IS_REGISTER_EXTSYS_SEND_LOG");
			boolean isRegistLog = (isRegisterWmsLog != null
					&& isRegisterWmsLog.trim().length() > 0 && isRegisterWmsLog
						.equalsIgnoreCase("T")) ? true : false;
			if (isRegistLog) {
				// The log name is CP_ plus the class simple name, giving CP_Bpb.
				LoggerManager.log("CP_" + Bpb.class.getSimpleName(), objBpb);// 注册日志信息
			}

			VariantHolder<String> errMsg = new VariantHolder();
			VariantHolder<Object> data = new VariantHolder();
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet() };
			DeltaRecordSet[] deltas = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };
			// getStructure and add are called on the waiter returned by WaiterFactory, not
			// directly on this instance.
			ExtBpbHome bpbHome = WaiterFactory
					.getWaiter(ExtBpbHome.class);// 实例化单据接口
			VariantHolder<Object> newKey = new VariantHolder();
			// Gives the empty transient sets the header and detail columns that DataHelper fills
			// below.
			if (!bpbHome.getStructure(data, errMsg)) {
				throw new Exception(errMsg.value);
			}

			RecordSet masterDs = ((RecordSet[]) data.value)[0];
			RecordSet detailDs = ((RecordSet[]) data.value)[1];

			SysParameterHome sysParameter = WaiterFactory
					.getWaiter(SysParameterHome.class);// 系统参数
			String lachaIsLogFailedWmsGdn = sysParameter
					.getValue("EXT_IS_LOG_FAILED_WMS_GDN");
			// Set before the later steps, so only failures from here on are written through
			// DataHelper.logErr; this check trims the value before comparing to T.
			isLog = lachaIsLogFailedWmsGdn != null
					&& lachaIsLogFailedWmsGdn.trim().length() > 0
					&& lachaIsLogFailedWmsGdn.trim().equalsIgnoreCase("T");

			boolean found = false;

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// 查询接口操作员
			String userCode = "INTF_USER";
			// When the INTF_USER person exists, its id, code and name become the session user; add
			// later copies USER_CODE into OPR_CODE. Otherwise the session user topics stay as they
			// were.
			st.prepare("SELECT PRSNL_ID, FULL_NAME FROM SYS_PRSNL WHERE PRSNL_CODE = :PRSNL_CODE");
			st.setString("PRSNL_CODE", userCode);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				WaiterFactory
						.getSession()
						.getContext()
						.registerTopic("USER_ID",
								rs.getBigDecimal("PRSNL_ID"));
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_CODE", userCode);
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_NAME", rs.getString("FULL_NAME"));
			}
			rs.close();
			st.close();
			String extSysId = objBpb.getExtSysId();
			String unitCode = objBpb.getUnitCode();// 获取组织代码
			docNum = objBpb.getBpbNum();
			// Any existing header with the same three-part key rejects the document, so a resend
			// is refused, not updated.
			st.prepare("SELECT * FROM EXT_BPB  A " + "  WHERE  A.EXT_SYS_ID= :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE"
					+ " AND A.BPB_NUM = :DOC_NUM ");
			st.setString("EXT_SYS_ID", extSysId);
			st.setString("UNIT_CODE", unitCode);
			st.setString("DOC_NUM", docNum);

			RecordSet docRs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), docRs);
			if (docRs != null && docRs.recordCount() >= 1) {
				throw new Exception("单据【" + docNum + "】在已存在,不允许重复发送.");
			}

			// The starting value is only a placeholder; a blank unit code ends at the exception at
			// the end of this branch, and a found unit replaces it.
			BigDecimal unitId = BigDecimal.ONE;
			if (unitCode != null && unitCode.trim().length() > 0) {
				st.prepare("SELECT UNIT_ID, UNIT_CODE, CTRL_UNIT_ID FROM SYS_UNIT "
						+ "WHERE UNIT_CODE = :UNIT_CODE ");
				st.setString("UNIT_CODE", unitCode);
				rs = st.executeQuery();
				// The unit code must exist in SYS_UNIT; its UNIT_ID is the unit used for numbering
				// and for the task.
				if (rs.next()) {
					unitId = rs.getBigDecimal("UNIT_ID");
					found = true;
				} else {
					found = false;
				}
				rs.close();
				st.close();
				if (!found) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("SYS_UNIT"),
							unitCode));
				}

				// Keys are column names for DataHelper.bulidMasterData; FSCL_DATE is taken from
				// the document date.
				Map<String, String> dsMap = new HashMap<String, String>();// 单据map
				// 获取接口传送的单据主表信息
				dsMap.put("EXT_SYS_ID", extSysId);
				dsMap.put("UNIT_CODE", unitCode);
				dsMap.put("BPB_NUM", docNum);
				dsMap.put("DOC_DATE", objBpb.getDocDate());
				dsMap.put("FSCL_DATE", objBpb.getDocDate());
				dsMap.put("UNIT_HIRE_ID", objBpb.getUnitHireId());// 组织部门
				dsMap.put("BRAND_ID", objBpb.getBrandId());// 品牌
				dsMap.put("PAJ_RSN", objBpb.getPajRsn());// 调整原因
				dsMap.put("TTL_PNT_VAL", objBpb.getTtlPntVal());
				dsMap.put("REMARKS", objBpb.getRemarks());
				dsMap.put("ATTR_1", objBpb.getAttr_1());
				dsMap.put("ATTR_2", objBpb.getAttr_2());
				dsMap.put("ATTR_3", objBpb.getAttr_3());
				dsMap.put("ATTR_4", objBpb.getAttr_4());
				dsMap.put("ATTR_5", objBpb.getAttr_5());
				dsMap.put("ATTR_6", objBpb.getAttr_6());
				dsMap.put("ATTR_7", objBpb.getAttr_7());
				dsMap.put("ATTR_8", objBpb.getAttr_8());

				// 获取接口传送的单据明细信息
				String errStr = "";
				List<Map<String, String>> dtlDsList = new ArrayList();
				// A missing or empty item array is rejected with the empty-detail message further
				// down.
				if (objBpb.getItem() != null && objBpb.getItem().length > 0) {

					// lineNo is a running counter. A given line number replaces it and a blank one
					// adds 1, so items with line numbers blank, 10 and blank get 1, 10 and 11.
					BigDecimal lineNo = BigDecimal.ZERO;
					for (BpbItem dtlItem : objBpb.getItem()) {
						String custCode = dtlItem.getCustCode();
						String pntVal = dtlItem.getPntVal();
						String custOwnerCode = dtlItem.getCustOwnerCode();
						String lineNum = dtlItem.getLineNum();
						// Errors are collected across all items and thrown together after the
						// loop. A point value that is not a number makes new BigDecimal throw at
						// once, and compareTo ignores scale, so 0.00 is rejected like 0.
						if (custCode == null) {
							errStr += "【顾客代码不能为空!】";
						} else if (pntVal == null
								|| new BigDecimal(pntVal)
										.compareTo(BigDecimal.ZERO) == 0) {
							errStr += "调整积分【" + pntVal + "】的不能为空且不能为0!";
						} else {
							if (lineNum != null && lineNum.trim().length() > 0) {
								lineNo = new BigDecimal(lineNum.trim());
							} else {
								lineNo = lineNo.add(BigDecimal.ONE);
							}
							Map<String, String> dtlDsMap = new HashMap<String, String>();// 明细map
							dtlDsMap.put("CUST_CODE", custCode);// 顾客代码
							dtlDsMap.put("CUST_OWNER_CODE", custOwnerCode);// 拥有组织代码
							dtlDsMap.put("CARD_NUM", dtlItem.getCardNum());// 卡号
							dtlDsMap.put("LINE_NUM", lineNo.toString());// 序号
							dtlDsMap.put("PNT_VAL", pntVal);// 调整积分
							dtlDsMap.put("REMARKS", dtlItem.getRemarks());// 备注
							dtlDsList.add(dtlDsMap);
						}
					}
					if (errStr.trim().length() > 0) {
						throw new Exception(errStr);
					}

					// The maps become rows in the structure sets, and those become deltas; add
					// accepts the header delta only with exactly one record in state 1.
					DataHelper.bulidMasterData(masterDs, dsMap); // 主单表
					DataHelper.bulidDetailData(detailDs, dtlDsList); // 单据明细

					RecordSetHelper.saveToDeltaRecordSet(masterDs, deltas[0]);
					RecordSetHelper.saveToDeltaRecordSet(detailDs, deltas[1]);

					// 提升权限
					SysUserPaHome sysUserPa = WaiterFactory
							.getWaiter(SysUserPaHome.class);
					// Remembering the prior passkey state lets the finally block revoke only a
					// passkey granted by this call.
					boolean hasPasskey = sysUserPa.hasPasskey();
					// The session OWNER_ID and OWNER_CODE are saved here and restored in finally,
					// because add() reads them for document numbering and keys and the session must
					// not keep the document's unit after this call.
					BigDecimal tempUnitId = (BigDecimal) WaiterFactory
							.getSession().getContext()
							.getTopic("OWNER_ID");
					Object tempUnitCode = WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE");
					try {
						// The passkey stays granted for both add and registerTask.
						sysUserPa.grantPasskey();
						WaiterFactory
								.getSession()
								.getContext()
								.registerTopic("OWNER_ID",
										unitId);// 更改登录上下文中的OWNER_ID属性值
						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_CODE", unitCode);
						// Passing the inbound number and external system id makes add keep them
						// instead of drawing a number from the sequence.
						if (!bpbHome.add(
								new Object[] { unitCode, docNum, extSysId },
								deltas, newKey, null, errMsg)) {
							throw new Exception(errMsg.value);
						}

						// The process code 10005 matches the processId used in registerTask; its
						// auto-execute setting decides whether the task is generated right after
						// it is registered.
						boolean autoExec = DataHelper.isAutoExcute("10005");
						this.registerTask(newKey.value, autoExec);
					} catch (Exception ex) {
						// Marks rollback so the header and detail rows saved by add are not kept
						// when registering the task fails. The message is rethrown, or the
						// exception's text if it has none, to the outer catch.
						TxUnit.setRollback();
						throw new Exception(
								ex.getMessage() == null ? ex + "" : ex
										.getMessage());
					} finally {
						// Runs on success and failure alike, so the session's unit and passkey
						// state return to what they were before the call.
						if (!hasPasskey) {
							sysUserPa.revokePasskey(); // 取消提升权限
						}
						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_ID", tempUnitId);
						WaiterFactory.getSession().getContext()
								.registerTopic("OWNER_CODE", tempUnitCode);
					}
					// S marks success in the returned ResultData.
					return new ResultData("S", "下发积分调整单成功");
				} else {
					throw new Exception("顾客明细为空，请下发有效的顾客明细!");
				}
			} else {
				throw new Exception("单据组织代码不能为空！");
			}
		} catch (Exception e) {
			// Failure logging uses the interface code CP_BPB and includes the document number,
			// empty if it failed before the number was read.
			if (isLog) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("INTF_CODE", "CP_" + "BPB");
				map.put("LOG", "积分调整单：" + docNum + "下发失败 "
						+ (e.getMessage() == null ? e + "" : e.getMessage()));
				DataHelper.logErr(map);
			}
			// Every failure becomes an E result carrying the message, so callers get no exception
			// from this method.
			return new ResultData("E", "下发积分调整单失败："
					+ (e.getMessage() == null ? e : e.getMessage()));
		}
	}

	/**
	 * 注册外部单据任务
	 * 
	 * @param key
	 *            单据主键（组织代码、单据号、外部系统ID）
	 * @param autoExec
	 *            是否自动生成外部系统单据任务
	 * @throws Exception
	 */
	public void registerTask(Object key, boolean autoExec) throws Exception {
		// key is the Object[] returned by add: unit code, document number, external system id. If
		// no saved header matches, nothing is registered and no error is raised.
		String unitCode = (String) ((Object[]) key)[0]; // 单据组织代码
		String docNum = (String) ((Object[]) key)[1]; // 单据号
		String extSysId = (String) ((Object[]) key)[2]; // 外部系统ID

		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		// The join supplies UNIT_ID, which the task key needs; DOC_DATE and REMARKS are copied
		// into the task options.
		st.prepare("SELECT A.*, B.UNIT_ID  FROM EXT_BPB A "
				+ " INNER JOIN SYS_UNIT B ON A.UNIT_CODE=B.UNIT_CODE "
				+ "  WHERE  A.EXT_SYS_ID= :EXT_SYS_ID AND A.UNIT_CODE = :UNIT_CODE"
				+ " AND A.BPB_NUM = :DOC_NUM ");
		st.setString("EXT_SYS_ID", extSysId);
		st.setString("UNIT_CODE", unitCode);
		st.setString("DOC_NUM", docNum);
		ResultSet rs = st.executeQuery();

		if (rs.next()) {
			// The interface dictionary, process id 10005 and document type BPB also form the first
			// three parts of the task key.
			String intfDict = ExtInterfaceDict.CP_DRP; // 数据字典(外部接口)
			String processId = "10005"; // 数据接口流程
			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			Date docDate = rs.getDate("DOC_DATE"); // 单据日期
			String remarks = rs.getString("REMARKS");
			rs.close();
			st.close();

			// Fields that do not apply to this document type are put explicitly as null.
			HashMap<String, Object> options = new HashMap();
			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);
			options.put("TASK_DOC_TYPE", "BPB");
			options.put("TASK_DOC_UNIT_ID", unitId);
			options.put("TASK_DOC_UNIT_NUM", docNum);
			options.put("TASK_DOC_DATE", docDate);

			options.put("DELIV_UNIT_ID", null);
			options.put("DELIV_WAREH_ID", null);
			options.put("RCV_UNIT_ID", null);
			options.put("RCV_WAREH_ID", null);
			options.put("TASK_SRC_DOC_TYPE", null);
			options.put("TASK_SRC_DOC_UNIT_ID", null);
			options.put("TASK_SRC_DOC_NUM", null);

			options.put("TTL_QTY", null);
			options.put("TTL_VAL", null);
			options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
			options.put("HANDLED_TIME", null);
			options.put("HANDLED_LOG", null);
			options.put("REL_DOC_TYPE", null);
			options.put("REL_DOC_UNIT_ID", null);
			options.put("REL_DOC_NUM", null);
			options.put("REL_SRC_DOC_TYPE", null);
			options.put("REL_SRC_DOC_UNIT_ID", null);
			options.put("REL_SRC_DOC_NUM", null);
			options.put("REMARKS", remarks);

			ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory
					.getWaiter(ExtInterfaceDocTaskHome.class);
			VariantHolder<String> errMsg = new VariantHolder();

			// 注册外部系统单据
			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);
			options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
			// The five-part key is interface dictionary, process id, document type, unit id and
			// document number; register and generate both use it.
			Object[] taskKey = { intfDict, processId, "BPB", unitId, docNum };
			// A failed register or generate throws, and in handleData that leads to rollback of
			// the saved document.
			if (!extInterfaceDocTaskHome.register(taskKey, options, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// 生成外部系统单据任务
			if (autoExec) {
				// Only with autoExec is the external task generated right away.
				if (!extInterfaceDocTaskHome.generate(taskKey, errMsg)) {
					throw new Exception(errMsg.value);
				}
			}
		}
		// On the path where no header row was found, these close the result set and the statement.
		rs.close();
		st.close();
	}
}
