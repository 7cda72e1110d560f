package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;

/**
 * Server-side handler for EXT_INTF_DOC_TASK rows. Every write first checks the matching user
 * permission and reports failure as a false return with errMsg filled.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	@Override
	public boolean add(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// A refused permission is turned into an exception so it takes the same path as other
			// failures: the message is formatted into errMsg and the transaction is marked for
			// rollback.
			if (!sysUserPa.validate(null, "EXT_INTF_DOC_TASK_ADD",
					Global.UNKNOWN_ID, errMsg))
				throw new Exception(errMsg.value);

			// newKey is optional in add. When present, it reports the key the record was stored
			// under.
			if (newKey != null)
				newKey.value = key;
			DeltaRecordSet delta = (DeltaRecordSet) data;
			// Exactly one record, in the added state (1)
			if (delta.recordCount() != 1
					|| delta.getState(0) != 1)
				throw new IllegalArgumentException();

			// The topic is cast to BigDecimal. A value of another type throws here and is reported
			// through errMsg like any other failure.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			java.util.Date now = sysInformation.now();
			// The owner unit comes from the session's OWNER_ID topic and is used only when the
			// caller left the field null, so a value sent by the caller is kept.
			if (delta.getNewRecord(0).getField("TASK_DOC_UNIT_ID").isNull())
				delta.getNewRecord(0).getField("TASK_DOC_UNIT_ID")
						.setNumber(unitId);
			if (delta.getNewRecord(0).getField("JOIN_TIME").isNull())
				delta.getNewRecord(0).getField("JOIN_TIME").setTimestamp(now);

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "EXT_INTF_DOC_TASK";
			resolver.option = 1;
			resolver.save(delta);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			// Failures are reported through the false return value and errMsg instead of
			// propagating. Marking rollback keeps any partial write from being committed.
			TxUnit.setRollback(); // Set rollback. 
			return false;
		}
		return true;
	}

	@Override
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
			throws RemoteException {
		// Defaulting newKey to key makes the comparison before saving find no key change.
		if (newKey.value == null)
			newKey.value = key;
		try {
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null, "EXT_INTF_DOC_TASK_MODIFY",
					Global.UNKNOWN_ID, errMsg))
				throw new Exception(errMsg.value);

			DeltaRecordSet delta = (DeltaRecordSet) data;
			// At most one record, in the modified state (2)
			if (delta.recordCount() > 1
					|| (delta.recordCount() == 1 && delta.getState(0) != 2))
				throw new IllegalArgumentException();

			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			java.util.Date now = sysInformation.now();
			if (delta.getNewRecord(0).getField("TASK_DOC_UNIT_ID").isNull())
				delta.getNewRecord(0).getField("TASK_DOC_UNIT_ID")
						.setNumber(unitId);
			if (delta.getNewRecord(0).getField("JOIN_TIME").isNull())
				delta.getNewRecord(0).getField("JOIN_TIME").setTimestamp(now);
			
			// HANDLED_TIME is always overwritten on modify, unlike JOIN_TIME and TASK_DOC_UNIT_ID,
			// which are filled only when empty.
			delta.getNewRecord(0).getField("HANDLED_TIME").setTimestamp(now);

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "EXT_INTF_DOC_TASK";
			resolver.option = 1;
			// The key is changed only when the caller supplied a different one. Otherwise the row
			// is saved under its existing key.
			if (!key.equals(newKey.value))
				resolver.changeKey(key, newKey.value);
			resolver.save(delta);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback(); // Set rollback. 
			return false;
		}
		return true;
	}

	public boolean remove(Object key, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPa.validate(null, "EXT_INTF_DOC_TASK_DELETE",
					Global.UNKNOWN_ID, errMsg))
				throw new Exception(errMsg.value);

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "EXT_INTF_DOC_TASK";
			// Removal goes by key only, with no check of record state; only the delete permission
			// guards it.
			resolver.removeByKey(key);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback(); // Set rollback. 
			return false;
		}
		return true;
	}

	public boolean flush(Object data, VariantHolder<Object> dataBackfill,
			VariantHolder<String> errMsg) {
		try {
			DeltaRecordSet delta = (DeltaRecordSet) data;

			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			boolean canAdd = false;
			boolean canModify = false;
			boolean canDelete = false;
			SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			java.util.Date now = sysInformation.now();
			// Record states: 1 added, 2 modified, 3 deleted
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 1) {
					if (!canAdd) {
						if (!sysUserPa.validate(null,
								"EXT_INTF_DOC_TASK_ADD", Global.UNKNOWN_ID,
								errMsg))
							throw new Exception(errMsg.value);
						if (delta.getNewRecord(0).getField("JOIN_TIME")
								.isNull())
							delta.getNewRecord(0).getField("JOIN_TIME")
									.setTimestamp(now);
						if (delta.getNewRecord(0).getField("HANDLED_TIME")
								.isNull())
							delta.getNewRecord(0).getField("HANDLED_TIME")
									.setTimestamp(now);
						canAdd = true;
					}
				} else if (delta.getState(i) == 2) {
					if (!canModify) {
						if (!sysUserPa.validate(null,
								"EXT_INTF_DOC_TASK_MODIFY", Global.UNKNOWN_ID,
								errMsg))
							throw new Exception(errMsg.value);
						if (delta.getNewRecord(0).getField("JOIN_TIME")
								.isNull())
							delta.getNewRecord(0).getField("JOIN_TIME")
									.setTimestamp(now);
						if (delta.getNewRecord(0).getField("HANDLED_TIME")
								.isNull())
							delta.getNewRecord(0).getField("HANDLED_TIME")
									.setTimestamp(now);
						canModify = true;
					}
				} else if (delta.getState(i) == 3) {
					if (!canDelete) {
						if (!sysUserPa.validate(null,
								"EXT_INTF_DOC_TASK_DELETE", Global.UNKNOWN_ID,
								errMsg))
							throw new Exception(errMsg.value);
						canDelete = true;
					}
				}
				// All three permissions have been checked by now, so the remaining records need no
				// further checks and the loop can stop early.
				if (canAdd && canModify && canDelete)
					break;
			}

			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "EXT_INTF_DOC_TASK";
			resolver.option = 1;
			resolver.save(delta);
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback(); // Set rollback. 
			return false;
		}
		return true;
	}

	@Override
	public boolean addAsyn(Object key, Object data, VariantHolder<Object> newKey,
			VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg)
			throws RemoteException {
		try{
			// The call goes through the waiter obtained from the factory rather than directly to
			// this object, with a null backfill holder.
			ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
			// A false result is rethrown so this method also formats errMsg and marks rollback
			// before returning false.
			if (!scalerInterfaceDocTaskHome.add(key, data, newKey, null, errMsg))
                throw new Exception(errMsg.value);
		}catch(Exception e){
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback(); // Set rollback. 
			return false;
		}
		return true;
	}

	@Override
	public boolean modifyAsyn(Object key, Object data,
			VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
			VariantHolder<String> errMsg) throws RemoteException {
		try{
			ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
			if (!scalerInterfaceDocTaskHome.modify(key, data, newKey, null, errMsg))
                throw new Exception(errMsg.value);
		}catch(Exception e){
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback(); // Set rollback. 
			return false;
		}
		return true;
	}
}
