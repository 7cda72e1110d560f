/*
 * Serves work timetables, each a master row in WTT with shift rows in WTT_SHF, always passed as a
 * two-element array of RecordSet or DeltaRecordSet ordered master then detail. getStructure, get
 * and list read through a NamedStatement on the TxUnit connection. add, modify and remove first
 * check a permission through SysUserPaHome, then force the key's unit to the session's OWNER_ID
 * and write through ResolveHelper, master before detail. When a write fails, the method calls
 * TxUnit.setRollback and returns false with anomalousMessage filled; get instead throws
 * RemoteException.
 */
package com.jalratro.crosslink.humanresource.config.waiter;

import com.jalratro.crosslink.humanresource.config.homeintf.WorkTimetableHome;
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

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;

public class WorkTimetableWaiter implements WorkTimetableHome{
	/**
	 * Callers append a WHERE clause directly to these column lists, which is why each ends with a
	 * space.
	 */
	private static final String masterSelect = "SELECT UNIT_ID, WTT_ID, WTT_NAME, DESCRIPTION FROM WTT ";
	/**
	 * The detail select has no key columns, so loaded shift rows carry neither UNIT_ID nor WTT_ID.
	 */
	private static final String detailSelect = "SELECT SHF_ID, SHF_NAME, FROM_TIME, TO_TIME," +
			" INV_DAYS, DESCRIPTION FROM WTT_SHF ";
	public boolean getStructure(VariantHolder<Object> prototypes,
			VariantHolder<String> anomalousMessage) throws RemoteException {
		try {
			//Master table; detail table
			if(prototypes.value == null){
				prototypes.value=new RecordSet[]{new TransientRecordSet(),
						new TransientRecordSet()};
			}
			final RecordSet masterRs=((RecordSet[]) prototypes.value)[0];
			final RecordSet detailRs=((RecordSet[]) prototypes.value)[1];
			final NamedStatement ns=new NamedStatement(TxUnit.getConnection());
			// The condition 1 = 2 matches no row, so each query gives back only its column layout
			// for the prototypes.
			ns.prepare(masterSelect + "WHERE 1 = 2");
			final ResultSet masterRset=ns.executeQuery();
			if(masterRs != null){
				RecordSetHelper.loadFromResultSet(masterRset,masterRs);
			}
			// If a caller-supplied array has a null slot, that table is skipped. The same
			// statement is prepared again for the detail query.
			if(detailRs != null){
				ns.prepare(detailSelect + "WHERE 1 = 2");
				final ResultSet detailRset=ns.executeQuery();
				RecordSetHelper.loadFromResultSet(detailRset,detailRs);
			}
			ns.close();
		} catch (final Exception ex) {
			ExceptionFormat.format(ex,anomalousMessage);
			return false;
		}
		return true;
	}

	/**
	 * key is {unit id, timetable id}. With a null records holder, only the master row's existence
	 * is checked and the shifts are never read.
	 */
	public boolean get(Object key, VariantHolder<Object> records,
			VariantHolder<String> anomalousMessage) throws RemoteException {
		boolean result;
		try {
			final BigDecimal unitId=(BigDecimal)((Object[]) key)[0];
			final String wttId=(String) ((Object[]) key)[1];
			if(records != null && records.value == null){
				records.value=new RecordSet[]{new TransientRecordSet(),
						new TransientRecordSet()};
			}
			final RecordSet masterRs=records != null ? ((RecordSet[]) records.value)[0]
			                                          : null;
		    final RecordSet detailRs=records != null ? ((RecordSet[]) records.value)[1]
		                                              : null;
		    Connection db=TxUnit.getConnection();
		    NamedStatement ns=new NamedStatement(db);
		    // Master and detail filter on the same two columns, so one WHERE clause serves both.
		    // The parameters are bound again after each prepare.
		    String whereOrg="WHERE UNIT_ID = :UNIT_ID AND WTT_ID = :WTT_ID";
		    ns.prepare(masterSelect + whereOrg);
		    ns.setBigDecimal("UNIT_ID",unitId);
		    ns.setString("WTT_ID",wttId);
		    ResultSet masterRset=ns.executeQuery();
		    if(masterRs != null){
		    	RecordSetHelper.loadFromResultSet(masterRset,masterRs);
		    	// The result depends only on the master row, so a timetable with no shifts still
		    	// counts as found.
		    	result=masterRs.recordCount() > 0;
		    }else{
		    	result=masterRset.next();
		    	masterRset.close();
		    }
		    if(detailRs != null){
		    	ns.prepare(detailSelect + whereOrg);
		    	ns.setBigDecimal("UNIT_ID",unitId);
		    	ns.setString("WTT_ID",wttId);
		    	final ResultSet detailRset=ns.executeQuery();
		    	RecordSetHelper.loadFromResultSet(detailRset,detailRs);
		    }
		    ns.close();
		    if(!result){
		    	anomalousMessage.value=MessageFormat.format(DataModel.getDefault()
		    			.getSentence("MSG_UNKNOWN_OBJECT"),DataModel.getDefault()
		    			.getCaption("WTT"), wttId);
		    }
		    ns.close();
		} catch (final Exception ex) {
			throw new RemoteException(ExceptionFormat.format(ex));
		}
		return result;
	}

	public boolean list(Object virtualKey, VariantHolder<Object> list,
			VariantHolder<String> anomalousMessage) throws RemoteException {
		try {
			final RecordSet rs=(RecordSet)list.value;
			final Connection db=TxUnit.getConnection();
			final NamedStatement ns=new NamedStatement(db);
			final String field="WTT_ID";
			final String cond= "UNIT_ID = :UNIT_ID";
			// virtualKey is passed to composeSql with WTT_ID as its field, and the unit filter is
			// bound after the statement is composed.
			ProvideHelper.composeSql(ns,masterSelect,cond,"","",field,virtualKey,null);
			ns.setBigDecimal("UNIT_ID",(BigDecimal)WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"));
			RecordSetHelper.loadFromResultSet(ns.executeQuery(),rs);
			ns.close();
		} catch (final Exception ex) {
			ExceptionFormat.format(ex, anomalousMessage);
			return false;
		}
		return true;
	}

	/**
	 * values must be a DeltaRecordSet[] of {master, detail}, and the master must hold a new record
	 * at index 0.
	 */
	public boolean add(Object key, Object values,
			VariantHolder<Object> realKey, VariantHolder<Object> realValues,
			VariantHolder<String> anomalousMessage) throws RemoteException {
		try {
			final ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "WTT";
			resolver.childTables = new String[] { "WTT_SHF" };
			resolver.option = 1;
			final BigDecimal ownerId=(BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			final SysUserPaHome p=WaiterFactory.getWaiter(SysUserPaHome.class);
			// The permission is checked before any write. A refusal is thrown with the validator's
			// message, so it takes the same rollback path as any other error.
			if(!p.validate(null, "WORK_TIMETABLE_ADD", Global.UNKNOWN_ID, anomalousMessage)){
				throw new Exception(anomalousMessage.value);
			}
			// realKey takes the caller's key array itself, so overwriting the unit also changes
			// key. For example, key {7, "DAY"} with owner 3 becomes {3, "DAY"}.
			realKey.value=key;
			((Object[]) realKey.value)[0]=ownerId;
			String wttId = (String) ((Object[]) realKey.value)[1];
			final DeltaRecordSet[] dspss = (DeltaRecordSet[]) values;
			final DeltaRecordSet master = dspss[0];
			final DeltaRecordSet detail = dspss[1];
			// The stored unit always comes from the session, whatever unit the client sent.
			master.getNewRecord(0).getField("UNIT_ID").setNumber(ownerId);
			final HashMap<String,Object> hm = new HashMap<String,Object>();
			hm.put("UNIT_ID", ownerId);
			hm.put("WTT_ID", wttId);
			// UNIT_ID and WTT_ID are handed to the resolver as foreign key values before both
			// saves.
			resolver.foreignKeyValues = hm;
			resolver.save(master);
			// The same resolver is reused for the shifts. Pointing it at WTT_SHF and clearing
			// childTables must come after the master save.
			resolver.table = "WTT_SHF";
			resolver.childTables = null;
			resolver.save(detail);
			// When the caller asks for them, copies of the saved master and detail are returned in
			// new delta sets, in the same order.
			if(realValues != null){
				final DeltaRecordSet[] ss=new DeltaRecordSet[] { new DeltaRecordSet(),
						new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(master, ss[0]);
				RecordSetHelper.saveToDeltaRecordSet(detail, ss[1]);
			    realValues.value = ss;
			}
		} catch (final Exception ex) {
			ExceptionFormat.format(ex, anomalousMessage);
			// Marks the shared transaction for rollback, because the master may already be saved
			// when a later step fails.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean modify(Object key, Object values,
			VariantHolder<Object> realKey, VariantHolder<Object> realValues,
			VariantHolder<String> anomalousMessage) throws RemoteException {
		// When no new key is supplied, the key is treated as unchanged.
		if (realKey.value == null) {
			realKey.value = key;
		}
		try {
			final ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "WTT";
			resolver.option = 4;
			resolver.childTables = new String[] { "WTT_SHF" };
			final BigDecimal ownerId=(BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			final SysUserPaHome p=WaiterFactory.getWaiter(SysUserPaHome.class);
			if(!p.validate(null, "WORK_TIMETABLE_MODIFY", Global.UNKNOWN_ID, anomalousMessage)){
				throw new Exception(anomalousMessage.value);
			}
			// ownedKey is the stored key under the session's unit, and realKey is the wanted key.
			// They differ only when the timetable id changes, for example {3, "A"} against {3,
			// "B"}, and then changeKey runs before any save.
			final Object[] ownedKey = ((Object[]) key).clone();
			ownedKey[0] = ownerId;
			((Object[]) realKey.value)[0]=ownerId;
			if(!Arrays.equals(ownedKey, (Object[]) realKey.value)) {
				resolver.changeKey(ownedKey, realKey.value);
			}
			// The foreign key values use the new timetable id, so the shifts are written under the
			// renamed key.
			String wttId = (String) ((Object[]) realKey.value)[1];
			final DeltaRecordSet[] dspss = (DeltaRecordSet[]) values;
			final DeltaRecordSet master = dspss[0];
			final DeltaRecordSet detail = dspss[1];
			final HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("UNIT_ID", ownerId);
			hashMap.put("WTT_ID", wttId);
			resolver.foreignKeyValues = hashMap;
			resolver.save(master);
			// The master is saved with option 4 and the shifts with option 1, so the option must
			// be switched between the two saves.
			resolver.table = "WTT_SHF";
			resolver.option = 1;
			resolver.childTables = null;
			resolver.save(detail);
		} catch (final Exception ex) {
			ExceptionFormat.format(ex, anomalousMessage);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean remove(Object key, VariantHolder<String> anomalousMessage)
			throws RemoteException {
		try {
			final SysUserPaHome p=WaiterFactory.getWaiter(SysUserPaHome.class);
			// Here the permission check comes before the resolver is even built.
			if(!p.validate(null, "WORK_TIMETABLE_DELETE", Global.UNKNOWN_ID, anomalousMessage)){
				throw new Exception(anomalousMessage.value);
			}
			final ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "WTT";
			resolver.childTables = new String[] { "WTT_SHF" };
			// Cloning leaves the caller's key unchanged while the unit is replaced by the session
			// owner.
			final Object[] ownedKey = ((Object[]) key).clone();
			ownedKey[0] = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// removeByKey receives the owner-scoped key, with WTT_SHF listed as the child table.
			resolver.removeByKey(ownedKey);
			// The audit entry records the owner code and the timetable id as the caller gave it,
			// and it runs only after removeByKey has returned.
			final Object[] args = { 
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					((Object[]) key)[1]
			};
			final SysAuditHome auditor = WaiterFactory.getWaiter(SysAuditHome.class);
			auditor.audit(null,"WORK_TIMETABLE_DELETE", args);
			return true;
		} catch (final Exception ex) {
			ExceptionFormat.format(ex, anomalousMessage);
			// If the audit fails, control lands here too, so the removal is marked for rollback
			// along with everything else.
			TxUnit.setRollback();
			return false;
		}
	}
}
