/*
 * Serves the MRN_TYPE table, reading each row joined to its MRM_TYPE row: the delivery, warehouse
 * and auto-generation flags come from the parent type, and the other columns come from MRN_TYPE.
 * get, getStructure and list run the joined BASE_SQL with different conditions on TxUnit's
 * connection and fill the caller's record set. flush validates permissions, saves the deltas
 * against MRN_TYPE and audits deletions. Failures return false with a message, except in get,
 * which throws a RemoteException; flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.material.config.waiter;

import com.jalratro.crosslink.material.config.homeintf.MrnTypeHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**********************************
 * MRN_TYPE 表的查询与保存服务
 **********************************/

public class MrnTypeWaiter implements MrnTypeHome {

	/**
	 * Because this is an inner join, an MRN_TYPE row whose MRM_TYPE has no matching MRM_TYPE row
	 * drops out of every query here, and get reports it as unknown.
	 */
	private static final String BASE_SQL =
		"SELECT A.MRN_TYPE, " +
		"A.DESCRIPTION, " +
		"A.MRM_TYPE, " +
		"A.REL_DOC_REQD, " +
		"A.REL_DOC_TYPE, " +
		"B.DELIV_UNIT_REQD, " +
		"B.DELIV_WAREH_REQD, " +
		"B.MGB_AUTO_GEN, " +
		"B.MGB_AUTO_CHK, " +
		"B.RCV_WAREH_REQD, " +
		"B.MRN_AUTO_GEN, " +
		"B.MRN_AUTO_CHK, " +
		"A.ACTIVE " +
		"FROM MRN_TYPE A " +
		"INNER JOIN MRM_TYPE B ON (A.MRM_TYPE = B.MRM_TYPE)";

	/**
	 * The condition is never true, so the result is empty and only the joined column layout is
	 * loaded into the record set.
	 */
	public boolean getStructure(VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {

		try {
			if (value.value == null) {
				value.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet) value.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(BASE_SQL + "WHERE 1 = 2");

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}

		return true;
	}

	/**
	 * When value is null, only the existence of a matching row is checked. Otherwise the matching
	 * row is loaded into the record set in value, which is created if value holds none.
	 */
	public boolean get(Object model_id, VariantHolder<Object> value,
			VariantHolder<String> message) throws RemoteException {

		try {
			String id = (String) model_id;

			if ((value != null) && (value.value == null)) {
				value.value = new TransientRecordSet();
			}

			RecordSet rs = (value != null) ? (RecordSet) value.value : null;
			boolean found = false;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(BASE_SQL + "WHERE A.MRN_TYPE = :MRN_TYPE");
			stmt.setString("MRN_TYPE", id);

			ResultSet rslt = stmt.executeQuery();

			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rslt, rs);
				found = rs.recordCount() > 0;
			} else {
				found = rslt.next();
				rslt.close();
			}
			stmt.close();

			// A missing key returns false with the localized unknown-object sentence, filled with
			// the MRN_TYPE caption and the key, rather than throwing.
			if (!found) {

				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] {
								DataModel.getDefault().getCaption("MRN_TYPE"),
								id });
			}

			return found;
		} catch (Exception e) {
			// Any failure is thrown as a RemoteException here, whereas the other methods return it
			// in message.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object filter, VariantHolder<Object> value,
			VariantHolder<String> message) throws RemoteException {

		try {

			// Maps each output field name to its aliased column so conditions built from the
			// filter name the right table. MRM_TYPE exists in both tables and is pinned to A.
			HashMap mappings = new HashMap();

			mappings.put("MRN_TYPE", "A.MRN_TYPE");
			mappings.put("DESCRIPTION", "A.DESCRIPTION");
			mappings.put("MRM_TYPE", "A.MRM_TYPE");
			mappings.put("REL_DOC_REQD", "A.REL_DOC_REQD");
			mappings.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
			mappings.put("DELIV_UNIT_REQD", "B.DELIV_UNIT_REQD");
			mappings.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD");
			mappings.put("MGB_AUTO_GEN", "B.MGB_AUTO_GEN");
			mappings.put("MGB_AUTO_CHK", "B.MGB_AUTO_CHK");
			mappings.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD");
			mappings.put("MRN_AUTO_GEN", "B.MRN_AUTO_GEN");
			mappings.put("MRN_AUTO_CHK", "B.MRN_AUTO_CHK");
			mappings.put("ACTIVE", "A.ACTIVE");

			// The caller must supply the record set; list does not create one.
			RecordSet rs = (RecordSet) value.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(stmt, BASE_SQL, "", "", "", "MRN_TYPE",
					filter, mappings);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}

		return true;
	}

	public boolean flush(Object deltas, VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {
		try {
			boolean op_add = false;
			boolean op_modify = false;
			boolean op_delete = false;

			DeltaRecordSet drs = (DeltaRecordSet) deltas;
			SysUserPaHome user_pa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// 记录状态：1 新增，2 修改，3 删除
			for (int i = 0; i < drs.recordCount(); i++) {
				// Each permission is checked once per kind of change found. For example, states 1,
				// 3, 3 give one ADD check and one DELETE check, and the loop stops early after all
				// three kinds have passed.
				if ((drs.getState(i) == 1) && !op_add) {

					if (!user_pa.validate(null, "MRN_TYPE_ADD",
							Global.UNKNOWN_ID, message)) {
						// A refused permission jumps to the catch block before any row is saved.
						throw new Exception(message.value);
					}
					op_add = true;
				}
				if ((drs.getState(i) == 2) && !op_modify) {

					if (!user_pa.validate(null, "MRN_TYPE_MODIFY",
							Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}
					op_modify = true;
				}
				if ((drs.getState(i) == 3) && !op_delete) {

					if (!user_pa.validate(null, "MRN_TYPE_DELETE",
							Global.UNKNOWN_ID, message)) {
						throw new Exception(message.value);
					}
					op_delete = true;
				}
				if (op_add && op_modify && op_delete) {
					break;
				}
			}

			// Reached only after every permission the deltas require has passed.
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "MRN_TYPE";
			resolver.option = 1;
			resolver.save(drs);
			// The caller's record set reference is cleared after a successful save.
			value.value = null;

			SysAuditHome audit = WaiterFactory
					.getWaiter(SysAuditHome.class);

			// Each deleted row is audited by its MRN_TYPE key after the save, so an audit failure
			// still leads to the rollback below.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 3) {
					audit.audit(null, "MRN_TYPE_DELETE", drs.getNewRecord(i)
							.getField("MRN_TYPE").getString());
				}
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Marks the shared transaction for rollback, so the save made on this connection is
			// not kept when a later step fails.
			TxUnit.setRollback();

			return false;
		}

		return true;
	}
}
