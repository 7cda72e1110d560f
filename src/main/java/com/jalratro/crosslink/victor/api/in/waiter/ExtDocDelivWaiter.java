/*
 * Stores externally sent delivery documents, a header row in EXT_DOC_DELIV and line rows in
 * EXT_DOC_DELIV_DTL keyed by unit code, document number and external system id, and serves them
 * through the ExtDocDelivHome read and write calls. Each call works on a pair of record sets,
 * header at index 0 and lines at index 1, using the transaction connection from TxUnit. handleData
 * is the inbound path: validate checks a DocDeliv and resolves its unit ids, getStructure shapes
 * the record sets, the data becomes deltas, add saves them under a temporary passkey and OWNER_ID,
 * and registerTask records an interface task. add reads the session topics USER_ID, USER_CODE,
 * USER_NAME and OWNER_ID, which handleData sets first. Write methods report failure through errMsg
 * and mark the transaction for rollback, while handleData returns a ResultData with "S" or "E".
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.victor.api.in.homeintf.ExtDocDelivHome;
import com.jalratro.crosslink.victor.api.in.types.DocDeliv;
import com.jalratro.crosslink.victor.api.in.types.DocDelivDtl;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance fields, so all state lives in the arguments, the session context and the
 * current transaction connection.
 */
public class ExtDocDelivWaiter implements ExtDocDelivHome {

	/**
	 * Callers append their own WHERE clause. Every SYS_UNIT and SYS_PRSNL join is a left outer
	 * join, so a header whose codes match no unit or person is still returned, with the joined ID
	 * and NAME columns null. The aliases B, C1, C, D, E, F and G are also named in list's
	 * fieldMap, so renaming one means changing that map too.
	 */
	private static final String SQL_SELECT = " SELECT "
			+ " A.EXT_SYS_ID, B.UNIT_ID AS DOC_UNIT_ID, A.DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME,"
			+ "A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE, "
			+ "  C1.UNIT_ID AS DELIV_UNIT_ID, A.DELIV_UNIT_CODE, C1.UNIT_NAME AS DELIV_UNIT_NAME, "
			+ "  C.UNIT_ID AS DELIV_WAREH_ID, A.DELIV_WAREH_CODE, C.UNIT_NAME AS DELIV_WAREH_NAME, "
			+ "  A.SRC_DOC_TYPE, D.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_DOC_UNIT_CODE, D.UNIT_NAME AS SRC_DOC_UNIT_NAME, "
			+ "  A.SRC_DOC_NUM, E.UNIT_ID AS RCV_UNIT_ID, A.RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, "
			+ "  F.UNIT_ID AS RCV_WAREH_ID, A.RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, "
			+ "  A.BUSI_TYPE, A.UNIT_HIER_ID,A.ABOLISHED, A.AUTO_EXEC, A.TTL_VAL, A.TTL_QTY, A.TTL_BOX,  "
			+ "  G.PRSNL_ID AS OPR_ID, A.OPR_CODE, G.FULL_NAME AS OPR_NAME,A.OP_TIME, "
			+ "  A.REMARKS, A.ATTR_1, A.ATTR_2, A.ATTR_3, A.ATTR_4, A.ATTR_5, A.ATTR_6, A.ATTR_7, A.ATTR_8, "
			+ " A.SYN_FLAG, A.SYN_TIME, A.HAND_STATUS, A.HAND_TIME,A.HAND_MSG " + " FROM (((((((EXT_DOC_DELIV A "
			+ "  LEFT OUTER JOIN SYS_UNIT B ON (A.DOC_UNIT_CODE = B.UNIT_CODE )) "
			+ "  LEFT OUTER JOIN SYS_UNIT C1 ON (A.DELIV_UNIT_CODE = C1.UNIT_CODE )) "
			+ "  LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_WAREH_CODE = C.UNIT_CODE )) "
			+ "  LEFT OUTER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_CODE = D.UNIT_CODE )) "
			+ "  LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_CODE = E.UNIT_CODE )) "
			+ "  LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_CODE = F.UNIT_CODE )) " + " LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_CODE = G.PRSNL_CODE ))";

	/**
	 * Callers filter on the A columns DOC_UNIT_CODE, DOC_NUM and EXT_SYS_ID of the detail table.
	 * Product and class are joined by left outer join, so a line whose PROD_CODE is unknown still
	 * comes back, with PROD_ID, the class code and the product name null.
	 */
	private static final String SQL_SELECT_DTL = " SELECT "
			+ " C.PROD_CLS_CODE, B.PROD_ID, A.PROD_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, B.SPEC_ID, C.SPEC_GRP_ID, "
			+ " A.LINE_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL,  "
			+ " A.REMARKS, A.ATTR_1, A.ATTR_2, A.ATTR_3, A.ATTR_4, A.ATTR_5 " + " FROM ((EXT_DOC_DELIV_DTL A "
			+ "  LEFT OUTER JOIN PRODUCT B ON (A.PROD_CODE = B.PROD_CODE)) "
			+ "  LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

	@Override
	public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errMsg) {
		try {
			// When the caller passes no array, two empty sets are created and handed back through
			// data.value.
			if (data.value == null)
				data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

			RecordSet masterDs = ((RecordSet[]) data.value)[0];
			RecordSet detailDs = ((RecordSet[]) data.value)[1];

			// One statement serves both queries; each prepare replaces the previous SQL.
			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			if (masterDs != null) {
				st.prepare(SQL_SELECT + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), masterDs);
			}

			if (detailDs != null) {
				st.prepare(SQL_SELECT_DTL + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), detailDs);
			}

			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	@Override
	public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
		try {
			// A null holder means existence check only, and no array is created.
			if (data != null && data.value == null)
				data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

			RecordSet masterDs = null;
			RecordSet detailDs = null;

			// The length checks let a caller pass a one-element array, which loads the header and
			// skips the lines.
			if (data != null && ((RecordSet[]) data.value).length > 0)
				masterDs = ((RecordSet[]) data.value)[0];

			if (data != null && ((RecordSet[]) data.value).length > 1)
				detailDs = ((RecordSet[]) data.value)[1];

			boolean found = false;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			String unitCode = (String) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];
			String extSysId = (String) ((Object[]) key)[2];

			st.prepare(SQL_SELECT
					+ " WHERE A.DOC_UNIT_CODE = :UNIT_CODE AND A.DOC_NUM = :DOC_NUM AND A.EXT_SYS_ID =:EXT_SYS_ID ");
			st.setString("UNIT_CODE", unitCode);
			st.setString("DOC_NUM", docNum);
			st.setString("EXT_SYS_ID", extSysId);

			ResultSet rs = st.executeQuery();

			// Without a header set, the first rs.next() alone decides the result, and the cursor
			// is closed at once.
			if (masterDs != null) {
				RecordSetHelper.loadFromResultSet(rs, masterDs);
				found = (masterDs.recordCount() > 0);
			} else {
				found = rs.next();
				rs.close();
			}

			// Lines are read only for a header that exists, so with no match detailDs is left as
			// the caller gave it.
			if (found && detailDs != null) {
				st.prepare(SQL_SELECT_DTL
						+ " WHERE A.DOC_UNIT_CODE = :UNIT_CODE AND A.DOC_NUM = :DOC_NUM AND A.EXT_SYS_ID =:EXT_SYS_ID ");
				st.setString("UNIT_CODE", unitCode);
				st.setString("DOC_NUM", docNum);
				st.setString("EXT_SYS_ID", extSysId);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), detailDs);
			}

			st.close();
			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Requires the EXT_DOC_DELIV_VIEW permission, checked with a null unit, so it is not tied to
	 * one unit. The filter is turned into SQL by ProvideHelper.composeSql, using fieldMap to
	 * translate the names a caller may filter on into qualified columns. list.value must already
	 * hold a RecordSet; rows are loaded into it rather than into a new set.
	 */
	public boolean list(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg) {
		try {
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "EXT_DOC_DELIV_VIEW", null, errMsg))
				throw new Exception(errMsg.value);

			// Most code fields map to the header's own A columns, while DOC_UNIT_CODE maps to the
			// joined B.UNIT_CODE and the ID and NAME fields map to the joined unit and person
			// aliases.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("EXT_SYS_ID", "A.EXT_SYS_ID");
			fieldMap.put("DOC_UNIT_ID", "B.UNIT_ID");
			fieldMap.put("DOC_UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("DOC_UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("DOC_NUM", "A.DOC_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("SRC_DOC_TYPE", "A.SRC_DOC_TYPE");
			fieldMap.put("SRC_DOC_UNIT_ID", "D.UNIT_ID");
			fieldMap.put("SRC_DOC_UNIT_CODE", "A.SRC_DOC_UNIT_CODE");
			fieldMap.put("SRC_DOC_UNIT_NAME", "D.UNIT_NAME");
			fieldMap.put("SRC_DOC_NUM", "A.SRC_DOC_NUM");
			fieldMap.put("DELIV_UNIT_ID", "C1.UNIT_ID");
			fieldMap.put("DELIV_UNIT_CODE", "A.DELIV_UNIT_CODE");
			fieldMap.put("DELIV_UNIT_NAME", "C1.UNIT_NAME");
			fieldMap.put("DELIV_WAREH_ID", "C.UNIT_ID");
			fieldMap.put("DELIV_WAREH_CODE", "A.DELIV_WAREH_CODE");
			fieldMap.put("DELIV_WAREH_NAME", "C.UNIT_NAME");
			fieldMap.put("RCV_UNIT_ID", "E.UNIT_ID");
			fieldMap.put("RCV_UNIT_CODE", "A.RCV_UNIT_CODE");
			fieldMap.put("RCV_UNIT_NAME", "E.UNIT_NAME");
			fieldMap.put("RCV_WAREH_ID", "F.UNIT_ID");
			fieldMap.put("RCV_WAREH_CODE", "A.RCV_WAREH_CODE");
			fieldMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");
			fieldMap.put("BUSI_TYPE", "A.BUSI_TYPE");
			fieldMap.put("TTL_VAL", "A.TTL_VAL");
			fieldMap.put("TTL_QTY", "A.TTL_QTY");
			fieldMap.put("TTL_BOX", "A.TTL_BOX");
			fieldMap.put("ABOLISHED", "A.ABOLISHED");
			fieldMap.put("AUTO_EXEC", "A.AUTO_EXEC");
			fieldMap.put("UNIT_HIRE_ID", "A.UNIT_HIRE_ID");
			fieldMap.put("OPR_ID", "G.PRSNL_ID");
			fieldMap.put("OPR_CODE", "A.OPR_CODE");
			fieldMap.put("OPR_NAME", "G.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("REMARKS", "A.REMARKS");
			fieldMap.put("ATTR_1", "A.ATTR_1");
			fieldMap.put("ATTR_2", "A.ATTR_2");
			fieldMap.put("ATTR_3", "A.ATTR_3");
			fieldMap.put("ATTR_4", "A.ATTR_4");
			fieldMap.put("ATTR_5", "A.ATTR_5");
			fieldMap.put("ATTR_6", "A.ATTR_6");
			fieldMap.put("ATTR_7", "A.ATTR_7");
			fieldMap.put("ATTR_8", "A.ATTR_8");

			RecordSet ds = (RecordSet) list.value;
			Connection db = TxUnit.getConnection();
			NamedStatement st = new NamedStatement(db);

			// Passed to composeSql as the ordering argument.
			String defaultOrder = " A.DOC_UNIT_CODE, A.DOC_NUM ";
			ProvideHelper.composeSql(st, SQL_SELECT, "", "", "", defaultOrder, filter, fieldMap);

			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

			st.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	@Override
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			DeltaRecordSet delta = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) data)[1];

			// The header delta must hold exactly one record in state 1. Any other count or state
			// throws an exception with no message, so the caller gets false and a rolled-back
			// transaction.
			if (delta.recordCount() != 1 || delta.getState(0) != 1)
				throw new IllegalArgumentException();
			String unitCode = delta.getNewRecord(0).getField("DOC_UNIT_CODE").getString();
			// The unit id comes from SYS_UNIT by the record's code, then from the record's
			// DOC_UNIT_ID, then, if that field is null, from the OWNER_ID topic. For example, an
			// unknown code with a null DOC_UNIT_ID uses OWNER_ID. handleData sets OWNER_ID to the
			// validated unit before calling here.
			BigDecimal unitId = lookupUnitId(unitCode);
			if (unitId == null) {
				unitId = delta.getNewRecord(0).getField("DOC_UNIT_ID").getNumber();
				// Without a document unit, fall back to the session owner
				if (delta.getNewRecord(0).getField("DOC_UNIT_ID").isNull())
					unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			}
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Permission is checked against the unit resolved above. A refusal message from
			// validate becomes the exception text.
			if (!sysUserPa.validate(null, "EXT_DOC_DELIV_ADD", unitId, errMsg))
				throw new Exception(errMsg.value);

			String docNum = null;
			String extSysId = null;

			// With no key, or no number in key[1], the number comes from the DOC_DELIV_NUM counter
			// of SysRefNumberHome for this unit, and the external system id is fixed to "CP".
			// Otherwise key[1] and key[2] are used as given.
			if (key == null || ((Object[]) key)[1] == null) {
				SysRefNumberHome generator = WaiterFactory.getWaiter(SysRefNumberHome.class);
				docNum = (String) generator.fetch("DOC_DELIV_NUM", unitId, 1);
				extSysId = "CP";
			} else {
				docNum = (String) ((Object[]) key)[1];
				extSysId = (String) ((Object[]) key)[2];
			}

			// The unit part of the stored key always comes from the record's DOC_UNIT_CODE, never
			// from key[0]. newKey reports the key actually written.
			newKey.value = new Object[] { unitCode, docNum, extSysId };
			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			// One timestamp is taken so that DOC_DATE, SYN_TIME and OP_TIME written by this call
			// agree.
			Date now = sysInformation.now();

			// Defaults fill only null fields, so values the caller sent are kept.
			if (delta.getNewRecord(0).getField("DOC_DATE").isNull())
				delta.getNewRecord(0).getField("DOC_DATE").setDate(now);

			// The operator fields default to the session topics USER_CODE, USER_ID and USER_NAME;
			// on the handleData path these belong to INTF_USER.
			if (delta.getNewRecord(0).getField("OPR_CODE").isNull())
				delta.getNewRecord(0).getField("OPR_CODE")
						.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));

			if (delta.getNewRecord(0).getField("OPR_ID").isNull())
				delta.getNewRecord(0).getField("OPR_ID")
						.setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));

			if (delta.getNewRecord(0).getField("OPR_NAME").isNull())
				delta.getNewRecord(0).getField("OPR_NAME")
						.setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));

			// Flags default to "F", and HAND_STATUS to ExtInterfaceResult.PEND. The three totals
			// default to zero, and TTL_QTY and TTL_VAL are replaced below when lines are saved.
			if (delta.getNewRecord(0).getField("AUTO_EXEC").isNull())
				delta.getNewRecord(0).getField("AUTO_EXEC").setString("F");

			if (delta.getNewRecord(0).getField("ABOLISHED").isNull())
				delta.getNewRecord(0).getField("ABOLISHED").setString("F");

			if (delta.getNewRecord(0).getField("SYN_TIME").isNull())
				delta.getNewRecord(0).getField("SYN_TIME").setDate(now);

			if (delta.getNewRecord(0).getField("SYN_FLAG").isNull())
				delta.getNewRecord(0).getField("SYN_FLAG").setString("F");

			if (delta.getNewRecord(0).getField("HAND_STATUS").isNull())
				delta.getNewRecord(0).getField("HAND_STATUS").setString(ExtInterfaceResult.PEND);

			if (delta.getNewRecord(0).getField("TTL_QTY").isNull())
				delta.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);

			if (delta.getNewRecord(0).getField("TTL_VAL").isNull())
				delta.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);

			if (delta.getNewRecord(0).getField("TTL_BOX").isNull())
				delta.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);

			// OP_TIME is always overwritten, even when the caller set it.
			delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// One resolver serves both tables. The three key columns set as foreignKeyValues stay
			// set when the table is switched to EXT_DOC_DELIV_DTL, so both saves use the same
			// document key.
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			HashMap<String, Object> keyValues = new HashMap<String, Object>();

			resolver.table = "EXT_DOC_DELIV";
			resolver.option = 1;
			keyValues.clear();
			keyValues.put("DOC_UNIT_CODE", unitCode);
			keyValues.put("DOC_NUM", docNum);
			keyValues.put("EXT_SYS_ID", extSysId);
			resolver.foreignKeyValues = keyValues;
			resolver.save(delta);

			// With no line records, only the header is saved and its totals keep the caller's
			// values or zero.
			if (dtlDelta.recordCount() > 0) {
				resolver.table = "EXT_DOC_DELIV_DTL";
				resolver.save(dtlDelta);

				// Two aggregates are requested, QTY into TTL_QTY and VAL into TTL_VAL, against the
				// header table. The results come back in the same order as the array, so result[0]
				// is the quantity and result[1] the value. TTL_BOX is never aggregated.
				ResolveHelper.Aggregate aggregates[] = new ResolveHelper.Aggregate[2];
				aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

				Object[] result = resolver.aggregate(aggregates, "EXT_DOC_DELIV");

				// The aggregated totals are copied into the header delta so that any backfill
				// returned below shows them.
				if (delta.recordCount() == 1) {
					delta.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) result[0]);
					delta.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) result[1]);
				}
			}

			// Only when the caller asks for a backfill are copies of the final deltas, with
			// defaults and totals filled, returned. handleData passes null here.
			if (dataBackfill != null) {
				DeltaRecordSet[] backfill = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };

				RecordSetHelper.saveToDeltaRecordSet(delta, backfill[0]);
				RecordSetHelper.saveToDeltaRecordSet(dtlDelta, backfill[1]);
				dataBackfill.value = backfill;
			}

			return true;
		} catch (Exception e) {
			// Because the whole transaction is marked for rollback, a header already saved is
			// undone when the line save or the aggregation fails.
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			DeltaRecordSet delta = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet dtlDelta = ((DeltaRecordSet[]) data)[1];

			// Accepts a header delta with no records (a change to lines only) or with exactly one
			// record in state 2. For example, one record in state 1, or two records in any state,
			// throws.
			if (!(delta.recordCount() <= 1
					&& (delta.recordCount() != 1 || delta.getState(0) == 2)))
				throw new IllegalArgumentException();

			String unitCode = delta.recordCount() == 1 ? delta.getNewRecord(0).getField("DOC_UNIT_CODE").getString() : null;
			// The permission unit comes from the current key's code. If that code is unknown and a
			// header record is present, the record's DOC_UNIT_ID is used. Unlike add, there is no
			// OWNER_ID fallback.
			BigDecimal unitId = lookupUnitId((String) ((Object[]) key)[0]);
			if (unitId == null && delta.recordCount() == 1)
				unitId = delta.getNewRecord(0).getField("DOC_UNIT_ID").getNumber();

			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null, "EXT_DOC_DELIV_MODIFY", unitId, errMsg))
				throw new Exception(errMsg.value);

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();

			// Without a requested new key, newKey echoes the current key so the steps below can
			// always read newKey.value.
			if (newKey.value == null)
				newKey.value = key;
			else {
				String unitCode1 = (String) ((Object[]) newKey.value)[0];
				String docNum1 = (String) ((Object[]) newKey.value)[1];
				String extSysId1 = (String) ((Object[]) newKey.value)[2];

				// Any differing key part triggers a re-key. A null part in key makes equals throw,
				// which ends in false and rollback.
				if (!((String) ((Object[]) key)[0]).equals(unitCode1) || !((String) ((Object[]) key)[1]).equals(docNum1)
						|| !((String) ((Object[]) key)[2]).equals(extSysId1)) {
					// When the unit changes, the user also needs EXT_DOC_DELIV_MODIFY on the
					// target unit. That check is skipped when the target unit code is not in
					// SYS_UNIT.
					if (!((String) ((Object[]) key)[0]).equals(unitCode1)) {
						BigDecimal newUnitId = lookupUnitId(unitCode1);
						if (newUnitId != null && !sysUserPa.validate(null, "EXT_DOC_DELIV_MODIFY", newUnitId, errMsg))
							throw new Exception(errMsg.value);
					}
					// changeKey runs first on the header table alone, then with EXT_DOC_DELIV_DTL
					// named as a child table. childTables is cleared again before the saves below.
					resolver.table = "EXT_DOC_DELIV";
					resolver.changeKey(key, newKey.value);
					resolver.childTables = new String[] { "EXT_DOC_DELIV_DTL" };
					resolver.changeKey(key, newKey.value);
					resolver.childTables = null;
				}
			}

			// From here on everything uses the new key, so the lock and the saves act on the
			// re-keyed row. This replaces the unit code read from the record above.
			unitCode = (String) ((Object[]) newKey.value)[0];
			String docNum = (String) ((Object[]) newKey.value)[1];
			String extSysId = (String) ((Object[]) newKey.value)[2];

			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// Lock the document row and make sure it exists
			st.prepare(
					"UPDATE EXT_DOC_DELIV SET ABOLISHED = ABOLISHED WHERE DOC_UNIT_CODE = :UNIT_CODE AND DOC_NUM = :DOC_NUM AND EXT_SYS_ID = :EXT_SYS_ID ");
			st.setString("UNIT_CODE", unitCode);
			st.setString("DOC_NUM", docNum);
			st.setString("EXT_SYS_ID", extSysId);
			// The update changes nothing, but it must hit exactly one row. Zero rows means no
			// document under the key, and the localized MSG_DOC_CAN_NOT_BE_MODIFIED sentence is
			// filled with the table caption and the document number. The updated row stays locked
			// by the database until the transaction ends.
			if (st.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("EXT_DOC_DELIV"), docNum));

			SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();

			// Defaults apply only when a header record is sent. Unlike add, DOC_DATE and the
			// operator fields are not filled here, and OP_TIME is always refreshed.
			if (delta.recordCount() == 1) {
				if (delta.getNewRecord(0).getField("AUTO_EXEC").isNull())
					delta.getNewRecord(0).getField("AUTO_EXEC").setString("F");

				if (delta.getNewRecord(0).getField("ABOLISHED").isNull())
					delta.getNewRecord(0).getField("ABOLISHED").setString("F");

				if (delta.getNewRecord(0).getField("SYN_TIME").isNull())
					delta.getNewRecord(0).getField("SYN_TIME").setDate(now);

				if (delta.getNewRecord(0).getField("SYN_FLAG").isNull())
					delta.getNewRecord(0).getField("SYN_FLAG").setString("F");

				if (delta.getNewRecord(0).getField("HAND_STATUS").isNull())
					delta.getNewRecord(0).getField("HAND_STATUS").setString(ExtInterfaceResult.PEND);

				if (delta.getNewRecord(0).getField("TTL_QTY").isNull())
					delta.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);

				if (delta.getNewRecord(0).getField("TTL_VAL").isNull())
					delta.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);

				if (delta.getNewRecord(0).getField("TTL_BOX").isNull())
					delta.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);

				delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			}

			resolver.table = "EXT_DOC_DELIV";
			resolver.option = 1;
			HashMap<String, Object> keyValues = new HashMap<String, Object>();
			keyValues.put("DOC_UNIT_CODE", unitCode);
			keyValues.put("DOC_NUM", docNum);
			keyValues.put("EXT_SYS_ID", extSysId);
			resolver.foreignKeyValues = keyValues;
			// The header save runs even when the delta holds no records.
			resolver.save(delta);

			// Totals are recomputed only when line records are sent, so a change to the header
			// alone leaves the stored totals as they are.
			if (dtlDelta.recordCount() > 0) {
				resolver.table = "EXT_DOC_DELIV_DTL";
				resolver.save(dtlDelta);

				ResolveHelper.Aggregate aggregates[] = new ResolveHelper.Aggregate[2];
				aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
				aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

				Object[] result = resolver.aggregate(aggregates, "EXT_DOC_DELIV");

				if (delta.recordCount() == 1) {
					delta.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) result[0]);
					delta.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) result[1]);
				}
			}

			st.close();

			if (dataBackfill != null) {
				DeltaRecordSet[] backfill = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };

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
	 * Deletes a document and its lines by key Object[]{unitCode, docNum, extSysId}. The order is:
	 * lock and check the row, check EXT_DOC_DELIV_DELETE permission, then remove the header with
	 * EXT_DOC_DELIV_DTL as a child table. Failures fill errMsg, mark rollback and return false.
	 */
	public boolean remove(Object key, VariantHolder<String> errMsg) throws RemoteException {
		try {
			String unitCode = (String) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];
			String extSysId = (String) ((Object[]) key)[2];

			// Lock the document row and make sure it exists
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(
					"UPDATE EXT_DOC_DELIV SET DOC_NUM = DOC_NUM  WHERE DOC_UNIT_CODE = :UNIT_CODE AND DOC_NUM = :DOC_NUM AND EXT_SYS_ID=:EXT_SYS_ID");
			st.setString("UNIT_CODE", unitCode);
			st.setString("DOC_NUM", docNum);
			st.setString("EXT_SYS_ID", extSysId);

			// The no-op update on DOC_NUM locks the row and proves it exists. A missing document
			// therefore reports the localized MSG_DOC_CAN_NOT_BE_DELETED text even before
			// permission is checked.
			if (st.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("EXT_DOC_DELIV"), docNum));

			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			BigDecimal unitId = lookupUnitId(unitCode);
			// A unit code not found in SYS_UNIT is checked against Global.UNKNOWN_ID instead of
			// null.
			if (!sysUserPa.validate(null, "EXT_DOC_DELIV_DELETE", unitId != null ? unitId : Global.UNKNOWN_ID, errMsg))
				throw new Exception(errMsg.value);

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();

			resolver.table = "EXT_DOC_DELIV";
			resolver.childTables = new String[] { "EXT_DOC_DELIV_DTL" };
			resolver.removeByKey(key);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public ResultData handleData(Object businessData) throws RemoteException {
		boolean isLog = false;
		String docNum = "";
		try {
			DocDeliv objEntity = (DocDeliv) businessData;

			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String isRegisterWmsLog = sysParameterHome.getValue("EXT_IS_REGISTER_EXTSYS_SEND_LOG");
			// Only the exact untrimmed value "T" (any case) turns on the payload log. For example,
			// " T" passes the trimmed length test but fails equalsIgnoreCase, so nothing is
			// logged.
			boolean isRegistLog = (isRegisterWmsLog != null && isRegisterWmsLog.trim().length() > 0
					&& isRegisterWmsLog.equalsIgnoreCase("T"));

			if (isRegistLog)
				LoggerManager.log("CP_" + DocDeliv.class.getSimpleName(), objEntity);

			VariantHolder<String> errMsg = new VariantHolder<String>();
			VariantHolder<Object> data = new VariantHolder<Object>();
			data.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			DeltaRecordSet deltas[] = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };

			// add is called through the waiter factory, not on this instance directly.
			ExtDocDelivHome docDelivHome = WaiterFactory.getWaiter(ExtDocDelivHome.class);
			VariantHolder<Object> newKey = new VariantHolder<Object>();

			// getStructure fills the first two sets with the EXT_DOC_DELIV and line column layouts
			// before data is written into them.
			if (!docDelivHome.getStructure(data, errMsg))
				throw new Exception(errMsg.value);

			RecordSet masterDs = ((RecordSet[]) data.value)[0];
			RecordSet detailDs = ((RecordSet[]) data.value)[1];

			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			String lachaIsLogFailedWmsGdn = sysParameter.getValue("EXT_IS_LOG_FAILED_WMS_GDN");

			// Unlike the send-log switch above, this value is trimmed before comparing, so " T"
			// enables failure logging. It is set before validation, so any failure from validate
			// onward can be logged.
			isLog = (lachaIsLogFailedWmsGdn != null && lachaIsLogFailedWmsGdn.trim().length() > 0
					&& lachaIsLogFailedWmsGdn.trim().equalsIgnoreCase("T"));

			boolean found = false;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());

			// Act as the interface user for this session
			String userCode = "INTF_USER";
			st.prepare("SELECT PRSNL_ID, FULL_NAME FROM SYS_PRSNL WHERE PRSNL_CODE = :PRSNL_CODE");
			st.setString("PRSNL_CODE", userCode);

			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				WaiterFactory.getSession().getContext().registerTopic("USER_ID", rs.getBigDecimal("PRSNL_ID"));
				WaiterFactory.getSession().getContext().registerTopic("USER_CODE", userCode);
				WaiterFactory.getSession().getContext().registerTopic("USER_NAME", rs.getString("FULL_NAME"));
			}

			rs.close();
			st.close();

			HashMap<String, Object> option = new HashMap<String, Object>();
			// validate throws on the first failing group of checks and fills option with the
			// resolved ids and controlling-unit codes used below and in registerTask.
			validate(objEntity, option);

			String extSysId = objEntity.getExtSysId();
			docNum = objEntity.getDocNum();
			String unitCode = objEntity.getDocUnitCode();
			// The unit id is non-null here because validate throws when the unit code is missing
			// or unknown; the toString below depends on that.
			BigDecimal unitId = (BigDecimal) option.get("UNIT_ID");

			String delivWarehCode = objEntity.getDelivWarehCode();
			// When a warehouse is given without a unit, the unit code becomes the warehouse's
			// controlling unit found by validate. For example, a delivWarehCode "W1" with no
			// delivUnitCode stores the code of W1's controlling unit. The receiving side below
			// works the same way.
			String delivUnitCode = (delivWarehCode != null && objEntity.getDelivUnitCode() == null)
					? (String) option.get("DELIV_UNIT_CODE")
					: objEntity.getDelivUnitCode();

			String rcvWarehCode = objEntity.getRcvWarehCode();
			String rcvUnitCode = (rcvWarehCode != null && objEntity.getRcvUnitCode() == null)
					? (String) option.get("RCV_UNIT_CODE")
					: objEntity.getRcvUnitCode();

			// All header values are passed as strings and written into masterDs by
			// DataHelper.bulidMasterData. UNIT_HIER_ID is taken from getUnitHireId.
			Map<String, String> dsMap = new HashMap<String, String>();
			dsMap.put("EXT_SYS_ID", extSysId);
			dsMap.put("DOC_UNIT_CODE", unitCode);
			dsMap.put("DOC_UNIT_ID", unitId.toString());
			dsMap.put("DOC_NUM", docNum);

			dsMap.put("DOC_DATE", objEntity.getDocDate());
			dsMap.put("DOC_TYPE", objEntity.getDocType());
			dsMap.put("TTL_QTY", objEntity.getTtlQty());
			dsMap.put("TTL_VAL", objEntity.getTtlVal());
			dsMap.put("TTL_BOX", objEntity.getTtlBox());
			dsMap.put("ABOLISHED", objEntity.getAbolished());
			dsMap.put("BUSI_TYPE", objEntity.getBusiType());
			dsMap.put("SRC_DOC_TYPE", objEntity.getSrcDocType());
			dsMap.put("SRC_DOC_UNIT_CODE", objEntity.getSrcDocUnitCode());
			dsMap.put("SRC_DOC_NUM", objEntity.getSrcDocNum());

			dsMap.put("DELIV_UNIT_CODE", delivUnitCode);
			dsMap.put("DELIV_WAREH_CODE", objEntity.getDelivWarehCode());

			dsMap.put("RCV_UNIT_CODE", rcvUnitCode);
			dsMap.put("RCV_WAREH_CODE", objEntity.getRcvWarehCode());

			dsMap.put("UNIT_HIER_ID", objEntity.getUnitHireId());
			dsMap.put("AUTO_EXEC", objEntity.getAutoExec());

			dsMap.put("REMARKS", objEntity.getRemarks());
			dsMap.put("ATTR_1", objEntity.getAttr_1());
			dsMap.put("ATTR_2", objEntity.getAttr_2());
			dsMap.put("ATTR_3", objEntity.getAttr_3());
			dsMap.put("ATTR_4", objEntity.getAttr_4());
			dsMap.put("ATTR_5", objEntity.getAttr_5());
			dsMap.put("ATTR_6", objEntity.getAttr_6());
			dsMap.put("ATTR_7", objEntity.getAttr_7());
			dsMap.put("ATTR_8", objEntity.getAttr_8());

			String errStr = "";
			List<Map<String, String>> dtlDsList = new ArrayList<Map<String, String>>();

			// A null or empty line array fails at the else branch below, and nothing is stored.
			if (objEntity.getDetails() != null && objEntity.getDetails().length > 0) {
				BigDecimal lineNo = BigDecimal.ZERO;

				// Line errors are collected across all lines, so one message can name every bad
				// line; a failing line is left out. A missing unit price falls back to the final
				// price, and a missing discount rate becomes "1".
				for (DocDelivDtl item : objEntity.getDetails()) {
					String prodCode = item.getProdCode();
					String fnlPrice = item.getFnlPrice();
					String unitPrice = item.getUnitPrice();
					unitPrice = (unitPrice != null ? unitPrice : fnlPrice);
					String discRate = item.getDiscRate();
					discRate = (discRate != null ? discRate : "1");
					String lineNum = item.getLineNum();
					String qty = item.getQty();
					String val = item.getVal();

					// Only the first failing check per line is reported. The product code is
					// rejected only when null, while the price, quantity and value are also
					// rejected when blank.
					if (prodCode == null)
						errStr += "【商品代码不能为空!】";
					else if (fnlPrice == null || fnlPrice.trim().length() == 0)
						errStr += "商品【" + prodCode + "】的折后价不能为空!";
					else if (qty == null || qty.trim().length() == 0)
						errStr += "商品【" + prodCode + "】的数量不能为空!";
					else if (val == null || val.trim().length() == 0)
						errStr += "商品【" + prodCode + "】的金额不能为空!";
					else {
						// An explicit line number is used as given; otherwise the previous number
						// plus one is used. For example, blank, "10", blank gives 1, 10, 11. A
						// line number that is not numeric throws and ends in an "E" result.
						if (lineNum != null && lineNum.trim().length() > 0)
							lineNo = new BigDecimal(lineNum.trim());
						else lineNo = lineNo.add(BigDecimal.ONE);

						Map<String, String> dtlDsMap = new HashMap<String, String>();
						dtlDsMap.put("PROD_CODE", prodCode);
						dtlDsMap.put("UNIT_PRICE", unitPrice);
						dtlDsMap.put("DISC_RATE", discRate);
						dtlDsMap.put("FNL_PRICE", fnlPrice);
						dtlDsMap.put("QTY", qty);
						dtlDsMap.put("VAL", val);
						dtlDsMap.put("LINE_NUM", lineNo.toString());
						dtlDsMap.put("REMARKS", item.getRemarks());
						dtlDsMap.put("ATTR_1", item.getAttr_1());
						dtlDsMap.put("ATTR_2", item.getAttr_2());
						dtlDsMap.put("ATTR_3", item.getAttr_3());
						dtlDsMap.put("ATTR_4", item.getAttr_4());
						dtlDsMap.put("ATTR_5", item.getAttr_5());
						dtlDsList.add(dtlDsMap);
					}
				}

				// If any line failed, neither the header nor the lines are built.
				if (errStr.trim().length() > 0)
					throw new Exception(errStr);
				else {
					DataHelper.bulidMasterData(masterDs, dsMap);
					DataHelper.bulidDetailData(detailDs, dtlDsList);

					// add accepts only one header record in state 1, so the header set must hold
					// just the record built from dsMap.
					RecordSetHelper.saveToDeltaRecordSet(masterDs, deltas[0]);
					RecordSetHelper.saveToDeltaRecordSet(detailDs, deltas[1]);

					SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
					// The current passkey state and OWNER_ID are saved first. The finally block
					// revokes the passkey only if this call granted it, and restores OWNER_ID even
					// when add or registerTask fails.
					boolean hasPasskey = sysUserPa.hasPasskey();
					BigDecimal tempUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

					try {
						sysUserPa.grantPasskey();
						// OWNER_ID is set to the document's unit so that add's fallback for a
						// missing unit resolves to it.
						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

						// The key carries the inbound document number, so add stores it instead of
						// generating one. newKey receives the stored key, which registerTask reads
						// back. No backfill is requested.
						if (!docDelivHome.add(new Object[] { unitCode, docNum, extSysId }, deltas, newKey, null, errMsg))
							throw new Exception(errMsg.value);

						// Automatic execution is decided by DataHelper.isAutoExcute for "10001",
						// not by the document's AUTO_EXEC field.
						boolean autoExec = DataHelper.isAutoExcute("10001");
						registerTask(newKey.value, autoExec, option);
					} catch (Exception e) {
						// Rewrapping guarantees a non-null message; an exception without one is
						// turned into its toString text.
						throw new Exception(e.getMessage() == null ? e + "" : e.getMessage());
					} finally {
						if (!hasPasskey)
							sysUserPa.revokePasskey();

						WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", tempUnitId);
					}
					return new ResultData("S", "下发单据成功");
				}
			} else {
				throw new Exception("商品明细为空，请下发有效的商品明细!");
			}

		} catch (Exception e) {
			// When failure logging is on, a CP_DOC_DELIV entry is written with the document
			// number. The number is still empty if the failure happened before it was read from
			// the entity.
			if (isLog) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("INTF_CODE", "CP_DOC_DELIV");
				map.put("LOG", "单据："
						+ docNum + "下发失败 " + ((e.getMessage() == null) ? e + "" : e.getMessage()));
				DataHelper.logErr(map);
			}
			return new ResultData("E",
					"下发单据失败：" + ((e.getMessage() == null) ? e : e.getMessage()));
		}
	}

	/**
	 * Reads the stored header back by key, joining SYS_UNIT by inner join, so nothing is
	 * registered when the header is missing or its unit code matches no unit. The method builds
	 * task options from the row and from validate's option map, registers an interface document
	 * task, and generates it at once when autoExec is true. Errors from register or generate are
	 * thrown with their errMsg text.
	 */
	public void registerTask(Object key, boolean autoExec, HashMap<String, Object> option) throws Exception {
		String unitCode = (String) ((Object[]) key)[0];
		String docNum = (String) ((Object[]) key)[1];
		String extSysId = (String) ((Object[]) key)[2];

		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		st.prepare("SELECT A.*, B.UNIT_ID  FROM EXT_DOC_DELIV A "
				+ " INNER JOIN SYS_UNIT B ON A.DOC_UNIT_CODE=B.UNIT_CODE "
				+ "  WHERE  A.EXT_SYS_ID= :EXT_SYS_ID AND A.DOC_UNIT_CODE = :UNIT_CODE AND A.DOC_NUM = :DOC_NUM ");

		st.setString("EXT_SYS_ID", extSysId);
		st.setString("UNIT_CODE", unitCode);
		st.setString("DOC_NUM", docNum);

		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			String intfDict = ExtInterfaceDict.CP_DRP;
			String processId = "10001";

			BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
			String docType = rs.getString("DOC_TYPE");
			String srcDocType = rs.getString("SRC_DOC_TYPE");
			String srcDocNum = rs.getString("SRC_DOC_NUM");
			Date docDate = rs.getDate("DOC_DATE");
			String remarks = rs.getString("REMARKS");

			BigDecimal ttlVal = rs.getBigDecimal("TTL_VAL");
			BigDecimal ttlQty = rs.getBigDecimal("TTL_QTY");

			rs.close();
			st.close();

			// Document fields come from the stored row, while the delivering, receiving and source
			// unit ids come from validate's option map. The handling-result and related-document
			// entries start out null.
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);

			options.put("TASK_DOC_TYPE", docType);
			options.put("TASK_DOC_UNIT_ID", unitId);
			options.put("TASK_DOC_UNIT_NUM", docNum);
			options.put("TASK_DOC_DATE", docDate);

			options.put("DELIV_UNIT_ID", option.get("DELIV_UNIT_ID"));
			options.put("DELIV_WAREH_ID", option.get("DELIV_WAREH_ID"));

			options.put("RCV_UNIT_ID", option.get("RCV_UNIT_ID"));
			options.put("RCV_WAREH_ID", option.get("RCV_WAREH_ID"));

			options.put("TASK_SRC_DOC_TYPE", srcDocType);
			options.put("TASK_SRC_DOC_UNIT_ID", option.get("SRC_UNIT_ID"));
			options.put("TASK_SRC_DOC_NUM", srcDocNum);

			options.put("TTL_QTY", ttlQty);
			options.put("TTL_VAL", ttlVal);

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

			ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);

			VariantHolder<String> errMsg = new VariantHolder<String>();
			options.put("INTF_DICT", intfDict);
			options.put("PROCESS_ID", processId);
			options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
			// The task key is {interface dict, process id, document type, unit id, document
			// number}; the same array is used for register and generate.
			Object taskKey[] = new Object[] { intfDict, processId, docType, unitId, docNum };

			if (!extInterfaceDocTaskHome.register(taskKey, options, errMsg))
				throw new Exception(errMsg.value);

			// generate runs only after register succeeded, because a failed register has already
			// thrown.
			if (autoExec) {
				if (!extInterfaceDocTaskHome.generate(taskKey, errMsg))
					throw new Exception(errMsg.value);
			}
		}

		rs.close();
		st.close();
	}

	/**
	 * Checks an inbound document and resolves its units. The steps are: document type, required
	 * fields by type, the duplicate-key check, the document unit, the warehouses with their
	 * controlling units, the plain unit codes, and the source unit. The resolved ids and codes are
	 * written into option. Any exception is rethrown as a plain Exception that keeps only the
	 * message.
	 */
	private void validate(DocDeliv objEntity, HashMap<String, Object> option) throws Exception {
		try {
			boolean found = false;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			ResultSet rs = null;

			String extSysId = objEntity.getExtSysId();
			String docNum = objEntity.getDocNum();
			String docType = objEntity.getDocType();
			String docDate = objEntity.getDocDate();
			String unitCode = objEntity.getDocUnitCode();
			String delivUnitCode = objEntity.getDelivUnitCode();
			String delivWarehCode = objEntity.getDelivWarehCode();

			String rcvUnitCode = objEntity.getRcvUnitCode();
			String rcvWarehCode = objEntity.getRcvWarehCode();
			String srcDocUnitCode = objEntity.getSrcDocUnitCode();
			String srcDocType = objEntity.getSrcDocType();
			String srcDocNum = objEntity.getSrcDocNum();

			String abolished = objEntity.getAbolished();
			String autoExec = objEntity.getAutoExec();
			String unitHireId = objEntity.getUnitHireId();
			String busiType = objEntity.getBusiType();

			BigDecimal delivUnitId = null;
			BigDecimal delivWarehId = null;
			BigDecimal unitId = null;
			BigDecimal rcvWarehId = null;
			BigDecimal rcvUnitId = null;
			BigDecimal srcUnitId = null;

			// The document type is checked alone first, because the field groups below depend on
			// it.
			if (docType == null || "".equals(docType))
				throw new Exception("单据类别不允许为空!");

			HashMap<String, Object> feildMap = new HashMap<String, Object>();
			HashMap<String, String> fieldDescMap = new HashMap<String, String>();
			fieldDescMap.put("EXT_SYS_ID", "外部系统ID");
			fieldDescMap.put("DOC_NUM", "单据编号");
			fieldDescMap.put("DOC_UNIT_CODE", "单据组织代码");
			fieldDescMap.put("DOC_DATE", "单据日期");
			fieldDescMap.put("DOC_TYPE", "单据类别");
			fieldDescMap.put("BUSI_TYPE", "业务类别");
			fieldDescMap.put("ABOLISHED", "是否作废");
			fieldDescMap.put("AUTO_EXEC", "自动执行");
			fieldDescMap.put("DELIV_UNIT_CODE", "发货方代码");
			fieldDescMap.put("RCV_UNIT_CODE", "收货方代码");
			fieldDescMap.put("DELIV_WAREH_CODE", "发货方仓库代码");
			fieldDescMap.put("RCV_WAREH_CODE", "收货方仓库代码");
			fieldDescMap.put("UNIT_HIER_ID", "组织层级ID");
			fieldDescMap.put("SRC_DOC_TYPE", "原始单据类别");
			fieldDescMap.put("SRC_DOC_UNIT_CODE", "原始单据组织编号");
			fieldDescMap.put("SRC_DOC_NUM", "原始单据编号");

			// These base fields are required for every type. fieldValidate throws listing every
			// bad field in the map, so the first failing group stops validation.
			feildMap.put("EXT_SYS_ID", extSysId);
			feildMap.put("DOC_UNIT_CODE", unitCode);
			feildMap.put("DOC_NUM", docNum);
			feildMap.put("DOC_DATE", docDate);
			feildMap.put("DOC_TYPE", docType);
			feildMap.put("ABOLISHED", abolished);
			feildMap.put("AUTO_EXEC", autoExec);

			// Fields required for every document type
			fieldValidate(feildMap, fieldDescMap);

			// Each type adds its own fields to the same map and validates again, so the base
			// fields are checked again each time. SLC needs the business type, both parties and
			// warehouses, and the source type.
			if ("SLC".equals(docType)) {
				feildMap.put("BUSI_TYPE", busiType);
				feildMap.put("DELIV_UNIT_CODE", delivUnitCode);
				feildMap.put("RCV_UNIT_CODE", rcvUnitCode);
				feildMap.put("DELIV_WAREH_CODE", delivWarehCode);
				feildMap.put("RCV_WAREH_CODE", rcvWarehCode);
				feildMap.put("SRC_DOC_TYPE", srcDocType);
				fieldValidate(feildMap, fieldDescMap);
			}

			// TFN without a source document number needs the business type, both parties and
			// warehouses, UNIT_HIER_ID and the source type. TFN with a number is checked further
			// down.
			if ("TFN".equals(docType) && (srcDocNum == null || (srcDocNum.trim().length() == 0))) {
				feildMap.put("BUSI_TYPE", busiType);
				feildMap.put("DELIV_UNIT_CODE", delivUnitCode);
				feildMap.put("RCV_UNIT_CODE", rcvUnitCode);
				feildMap.put("DELIV_WAREH_CODE", delivWarehCode);
				feildMap.put("RCV_WAREH_CODE", rcvWarehCode);
				feildMap.put("UNIT_HIER_ID", unitHireId);
				feildMap.put("SRC_DOC_TYPE", srcDocType);

				fieldValidate(feildMap, fieldDescMap);
			}

			// SAN needs only the delivering side, plus the business type and source type.
			if ("SAN".equals(docType)) {
				feildMap.put("BUSI_TYPE", busiType);
				feildMap.put("DELIV_UNIT_CODE", delivUnitCode);
				feildMap.put("DELIV_WAREH_CODE", delivWarehCode);
				feildMap.put("SRC_DOC_TYPE", srcDocType);

				fieldValidate(feildMap, fieldDescMap);
			}

			// PUA needs the business type, both parties and warehouses, and the full source
			// document reference.
			if ("PUA".equals(docType)) {
				feildMap.put("BUSI_TYPE", busiType);
				feildMap.put("DELIV_UNIT_CODE", delivUnitCode);
				feildMap.put("RCV_UNIT_CODE", rcvUnitCode);
				feildMap.put("DELIV_WAREH_CODE", delivWarehCode);
				feildMap.put("RCV_WAREH_CODE", rcvWarehCode);

				feildMap.put("SRC_DOC_TYPE", srcDocType);
				feildMap.put("SRC_DOC_UNIT_CODE", srcDocUnitCode);
				feildMap.put("SRC_DOC_NUM", srcDocNum);

				fieldValidate(feildMap, fieldDescMap);
			}
			if ("PUA".equals(docType)) {
				feildMap.put("DELIV_UNIT_CODE", delivUnitCode);
				feildMap.put("RCV_UNIT_CODE", rcvUnitCode);
				feildMap.put("DELIV_WAREH_CODE", delivWarehCode);
				feildMap.put("RCV_WAREH_CODE", rcvWarehCode);

				feildMap.put("SRC_DOC_TYPE", srcDocType);
				feildMap.put("SRC_DOC_UNIT_CODE", srcDocUnitCode);
				feildMap.put("SRC_DOC_NUM", srcDocNum);

				fieldValidate(feildMap, fieldDescMap);
			}

			// TFN with a source number, PRC and GRN need both parties and warehouses and the full
			// source document reference. Types not named here need only the base fields.
			if ("TFN".equals(docType) && srcDocNum != null && srcDocNum.trim().length() > 0) {
				feildMap.put("DELIV_UNIT_CODE", delivUnitCode);
				feildMap.put("RCV_UNIT_CODE", rcvUnitCode);
				feildMap.put("DELIV_WAREH_CODE", delivWarehCode);
				feildMap.put("RCV_WAREH_CODE", rcvWarehCode);
				feildMap.put("SRC_DOC_TYPE", srcDocType);
				feildMap.put("SRC_DOC_UNIT_CODE", srcDocUnitCode);
				feildMap.put("SRC_DOC_NUM", srcDocNum);

				fieldValidate(feildMap, fieldDescMap);
			}

			if ("PRC".equals(docType)) {
				feildMap.put("DELIV_UNIT_CODE", delivUnitCode);
				feildMap.put("RCV_UNIT_CODE", rcvUnitCode);
				feildMap.put("DELIV_WAREH_CODE", delivWarehCode);
				feildMap.put("RCV_WAREH_CODE", rcvWarehCode);

				feildMap.put("SRC_DOC_TYPE", srcDocType);
				feildMap.put("SRC_DOC_UNIT_CODE", srcDocUnitCode);
				feildMap.put("SRC_DOC_NUM", srcDocNum);

				fieldValidate(feildMap, fieldDescMap);
			}

			if ("GRN".equals(docType)) {
				feildMap.put("DELIV_UNIT_CODE", delivUnitCode);
				feildMap.put("RCV_UNIT_CODE", rcvUnitCode);
				feildMap.put("DELIV_WAREH_CODE", delivWarehCode);
				feildMap.put("RCV_WAREH_CODE", rcvWarehCode);

				feildMap.put("SRC_DOC_TYPE", srcDocType);
				feildMap.put("SRC_DOC_UNIT_CODE", srcDocUnitCode);
				feildMap.put("SRC_DOC_NUM", srcDocNum);

				fieldValidate(feildMap, fieldDescMap);
			}

			st.prepare("SELECT * FROM EXT_DOC_DELIV "
					+ "  A  WHERE  A.EXT_SYS_ID= :EXT_SYS_ID AND A.DOC_UNIT_CODE = :UNIT_CODE AND A.DOC_NUM = :DOC_NUM ");

			st.setString("EXT_SYS_ID", extSysId);
			st.setString("UNIT_CODE", unitCode);
			st.setString("DOC_NUM", docNum);
			RecordSet dsRs = new RecordSet();
			RecordSetHelper.loadFromResultSet(st.executeQuery(), dsRs);
			// A document with the same external system id, unit code and number already stored is
			// rejected, with a message naming the number.
			if (dsRs != null && dsRs.recordCount() >= 1) {
				throw new Exception("单据【" + docNum + "】在已存在,不允许重复发送.");
			}

			// The document unit code is required and must exist in SYS_UNIT; its id becomes the
			// UNIT_ID entry of option.
			if (unitCode == null || unitCode.trim().length() <= 0) {
				throw new Exception("单据组织代码不能为空！");
			} else {
				st.prepare("SELECT UNIT_ID, UNIT_CODE, CTRL_UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE ");
				st.setString("UNIT_CODE", unitCode);

				rs = st.executeQuery();
				if (rs.next()) {
					unitId = rs.getBigDecimal("UNIT_ID");
					found = true;
				} else
					found = false;

				rs.close();
				st.close();

				if (!found)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("SYS_UNIT"), unitCode));
			}

			// A warehouse code also determines its controlling unit
			if (delivWarehCode != null && delivWarehCode.trim().length() > 0) {
				// A delivering warehouse is looked up together with its controlling unit through a
				// self-join on SYS_UNIT. Its id, the controlling unit id and the controlling unit
				// code replace any given delivUnitCode. Because of the left join, a warehouse with
				// no controlling unit still counts as found, and the unit id and code become null.
				st.prepare(
						"SELECT A.UNIT_ID, A.UNIT_CODE, A.CTRL_UNIT_ID, B.UNIT_CODE AS CTRL_UNIT_CODE "
								+ "FROM (SYS_UNIT A LEFT OUTER JOIN SYS_UNIT B ON (A.CTRL_UNIT_ID = B.UNIT_ID)) "
								+ "WHERE A.UNIT_CODE = :UNIT_CODE ");
				st.setString("UNIT_CODE", delivWarehCode);

				ResultSet rs1 = st.executeQuery();
				if (rs1.next()) {
					delivWarehId = rs1.getBigDecimal("UNIT_ID");
					delivUnitId = rs1.getBigDecimal("CTRL_UNIT_ID");
					delivUnitCode = rs1.getString("CTRL_UNIT_CODE");
					found = true;
				} else
					found = false;

				rs1.close();
				st.close();

				if (!found)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("SYS_UNIT"), delivWarehCode));
			}

			if (rcvWarehCode != null && rcvWarehCode.trim().length() > 0) {
				// Same lookup for the receiving warehouse, which sets the receiving unit id and
				// code from its controlling unit.
				st.prepare(
						"SELECT A.UNIT_ID, A.UNIT_CODE, A.CTRL_UNIT_ID, B.UNIT_CODE AS CTRL_UNIT_CODE "
								+ "FROM (SYS_UNIT A LEFT OUTER JOIN SYS_UNIT B ON (A.CTRL_UNIT_ID = B.UNIT_ID)) "
								+ "WHERE A.UNIT_CODE = :UNIT_CODE ");
				st.setString("UNIT_CODE", rcvWarehCode);

				ResultSet rs1 = st.executeQuery();
				if (rs1.next()) {
					rcvWarehId = rs1.getBigDecimal("UNIT_ID");
					rcvUnitId = rs1.getBigDecimal("CTRL_UNIT_ID");
					rcvUnitCode = rs1.getString("CTRL_UNIT_CODE");
					found = true;
				} else
					found = false;

				rs1.close();
				st.close();

				if (!found)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("SYS_UNIT"), rcvWarehCode));
			}

			// A plain delivering unit code is resolved only when no delivering warehouse was
			// given; otherwise the warehouse already decided the unit.
			if ((delivWarehCode == null || delivWarehCode.trim().length() == 0) && delivUnitCode != null
					&& delivUnitCode.trim().length() > 0) {
				st.prepare("SELECT UNIT_ID, UNIT_CODE, CTRL_UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE ");
				st.setString("UNIT_CODE", delivUnitCode);

				ResultSet rs1 = st.executeQuery();
				if (rs1.next()) {
					delivUnitId = rs1.getBigDecimal("UNIT_ID");
					found = true;
				} else
					found = false;

				rs1.close();
				st.close();

				if (!found)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("SYS_UNIT"), delivUnitCode));
			}

			// Same rule for the receiving side: the unit code is looked up only without a
			// receiving warehouse.
			if ((rcvWarehCode == null || rcvWarehCode.trim().length() == 0) && rcvUnitCode != null
					&& rcvUnitCode.trim().length() > 0) {
				st.prepare("SELECT UNIT_ID, UNIT_CODE, CTRL_UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE ");
				st.setString("UNIT_CODE", rcvUnitCode);

				ResultSet rs1 = st.executeQuery();
				if (rs1.next()) {
					rcvUnitId = rs1.getBigDecimal("UNIT_ID");
					found = true;
				} else
					found = false;

				rs1.close();
				st.close();

				if (!found)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("SYS_UNIT"), rcvUnitCode));
			}

			// A source unit code is looked up only when it differs from the document unit,
			// ignoring case and surrounding spaces. When it is equal or absent, the document's
			// unit id is used.
			if (srcDocUnitCode != null && srcDocUnitCode.trim().length() > 0) {
				if (!unitCode.trim().equalsIgnoreCase(srcDocUnitCode.trim())) {
					st.prepare("SELECT UNIT_ID, UNIT_CODE, CTRL_UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE ");
					st.setString("UNIT_CODE", srcDocUnitCode);

					ResultSet rs1 = st.executeQuery();
					if (rs1.next()) {
						srcUnitId = rs1.getBigDecimal("UNIT_ID");
						found = true;
					} else
						found = false;

					rs1.close();
					st.close();

					if (!found)
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("SYS_UNIT"), srcDocUnitCode));
				} else
					srcUnitId = unitId;
			} else
				srcUnitId = unitId;

			// handleData reads UNIT_ID and the two controlling-unit codes, and registerTask reads
			// the delivering, receiving and source ids.
			option.put("DELIV_UNIT_ID", delivUnitId);
			option.put("DELIV_WAREH_ID", delivWarehId);
			option.put("UNIT_ID", unitId);
			option.put("RCV_WAREH_ID", rcvWarehId);
			option.put("RCV_UNIT_ID", rcvUnitId);
			option.put("SRC_UNIT_ID", srcUnitId);

			option.put("RCV_UNIT_CODE", rcvUnitCode);
			option.put("DELIV_UNIT_CODE", delivUnitCode);
			option.put("SRC_DOC_UNIT_CODE", srcDocUnitCode);
		} catch (Exception e) {
			// Only the message survives, so callers see the validation text but not the original
			// exception type.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Returns null without a query for a null code, and also when no SYS_UNIT row matches. If
	 * several rows match, the first row's id is used. The finally block closes the statement even
	 * when the query throws.
	 */
	private BigDecimal lookupUnitId(String unitCode) throws Exception {
		if (unitCode == null)
			return null;
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		try {
			st.prepare("SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE ");
			st.setString("UNIT_CODE", unitCode);
			ResultSet rs = st.executeQuery();
			BigDecimal id = rs.next() ? rs.getBigDecimal("UNIT_ID") : null;
			rs.close();
			return id;
		} finally {
			st.close();
		}
	}

	/**
	 * Checks every entry in fieldMap. A null or empty-string value adds a "must not be empty"
	 * line, using the description from feildDescMap. ABOLISHED and AUTO_EXEC must be exactly "T"
	 * or "F", so "t" fails. A value of only spaces passes the empty check. Entries come in HashMap
	 * order, so the order of lines in the message is not fixed.
	 */
	private void fieldValidate(HashMap<String, Object> fieldMap, HashMap<String, String> feildDescMap) throws Exception {
		StringBuffer sb = new StringBuffer();
		Set es = fieldMap.entrySet();
		for (Iterator it = es.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String filedName = (String) entry.getKey();
			Object fieldVal = entry.getValue();

			if (fieldVal == null || ("").equals(fieldVal)) {
				sb.append("字段【" + filedName + "：" + feildDescMap.get(filedName) + "】不允许为空!  ").append("\n");
				continue;
			}

			if (filedName.equals("ABOLISHED") || filedName.equals("AUTO_EXEC")) {
				if (fieldVal.equals("T") || fieldVal.equals("F"))
					continue;

				sb.append("字段【" + filedName + "：" + feildDescMap.get(filedName)
						+ "】值不正确，必须为T或者F  ").append("\n");
				continue;
			}
		}

		// All collected lines are thrown together as one exception; with none, the method returns
		// normally.
		if (sb != null && sb.toString().length() > 0)
			throw new Exception(sb.toString());
	}
}
