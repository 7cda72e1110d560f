/*
 * Reads and saves MTU_TYPE rows from the single MTU_TYPE table, following the same pattern as the
 * request-type waiter. getStructure, get and list share baseSql on TxUnit's connection. Because
 * there is no join, list passes no column map to ProvideHelper. flush validates each kind of
 * change once, saves through ResolveHelper with MRQ_TYPE and MAV_TYPE named as child tables,
 * audits deletions and marks the transaction for rollback on failure.
 */
package com.jalratro.crosslink.material.config.waiter;

import com.jalratro.crosslink.material.config.homeintf.MtuTypeHome;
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

public class MtuTypeWaiter implements MtuTypeHome {

	/**
	 * The trailing space lets callers append a WHERE clause directly.
	 */
	private static final String baseSql = "SELECT " +
            "MTU_TYPE, " +
			"DESCRIPTION, " +
			"DELIV_UNIT_REQD, " +
			"DELIV_WAREH_REQD, " +
			"MRQ_AUTO_GEN, " +
			"MRQ_AUTO_CHK, " +
			"RCV_UNIT_REQD, " +
			"RCV_WAREH_REQD, " +
			"MAV_AUTO_GEN, " +
			"MAV_AUTO_CHK, " +
			"EP_CLS_REQD " +
            "FROM MTU_TYPE ";

	public boolean getStructure(VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		
		try {
			
			if (recordSet.value == null) {
				
				recordSet.value = new TransientRecordSet();
			
			}
			
			RecordSet rs = (RecordSet)recordSet.value;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// 1 = 2 selects nothing, so only the column layout is loaded into rs.
			ns.prepare(baseSql + "WHERE 1 = 2");
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
			
			return true;
			
		} catch (Exception ex) {
			
			ExceptionFormat.format(ex, message);
			
			return false;
			
		}
		
	}

	public boolean get(Object primaryKey, VariantHolder<Object> recordSet, VariantHolder<String> message)
			throws RemoteException {
		
		try {
			
			String id = (String) primaryKey;
			
			// A null holder means an existence check only, with no rows loaded.
			if (recordSet != null && recordSet.value == null) {
				
				recordSet.value = new TransientRecordSet();
			
			}
			
			RecordSet rs = recordSet != null ? (RecordSet) recordSet.value : null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			ns.prepare(baseSql + "WHERE MTU_TYPE = :MTU_TYPE");
            ns.setString("MTU_TYPE", id);
            
            ResultSet rts = ns.executeQuery();
            boolean result;
            
            if (rs != null) {
            	
            	RecordSetHelper.loadFromResultSet(rts, rs);
            	// A hit is any row returned for the key.
            	result = rs.recordCount() > 0;
            
            } else {
            	
            	result = rts.next();
            	rts.close();
            	
            }
            
            ns.close();
            
            if (! result) {
            	
            	// The unknown-object text is built from the MTU_TYPE caption and the key, and is
            	// written only when nothing matched.
            	message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("MTU_TYPE"),
                        id);
            
            }
            
            return result;
            
		} catch(Exception ex) {

			// get rethrows failures, while the other methods report them through message.
			throw new RemoteException(ExceptionFormat.format(ex));
			
		}
		
	}

	public boolean list(Object conditions, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		
		try {
			
			// The caller must supply a RecordSet here; none is created.
			RecordSet rs = (RecordSet)recordSet.value; 
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// A null map leaves field names as they are, which works because MTU_TYPE is the only
			// table in the query.
			ProvideHelper.composeSql(ns, baseSql, "", "", "", "MTU_TYPE", conditions, null);
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
            
			return true;
			
		} catch(Exception ex) {

			ExceptionFormat.format(ex, message);
			
			return false;
			
		}
		
	}

	public boolean flush(Object variant, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {

		try {

			int 				i;
	    	boolean 			add = false;
			boolean				mod = false;
			boolean				del = false;
			DeltaRecordSet		rs = (DeltaRecordSet)variant;
			SysUserPaHome 		waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// record states: 1 = added, 2 = modified, 3 = deleted
			for (i = 0; i < rs.recordCount(); i++) {
				
				// Permission is checked once per state and only at its first occurrence; states 3,
				// 3, 3 cause a single MTU_TYPE_DELETE check.
				if (rs.getState(i) == 1 && add == false) {
					
					if (!waiter.validate(null, "MTU_TYPE_ADD", Global.UNKNOWN_ID, message)) {
						
						throw new Exception(message.value);
						
					}
					
					add = true;
					
				}
				
				if (rs.getState(i) == 2 && mod == false) {
					
					if (!waiter.validate(null, "MTU_TYPE_MODIFY", Global.UNKNOWN_ID, message)) {
						
						throw new Exception(message.value);
						
					}
					
					mod = true;
					
				}
				
				if (rs.getState(i) == 3 && del == false) {
					
					if (!waiter.validate(null, "MTU_TYPE_DELETE", Global.UNKNOWN_ID, message)) {
						
						throw new Exception(message.value);
						
					}
					
					del = true;
					
				}				

				// With all three kinds already validated, the loop stops early.
				if (add == true && mod == true && del == true) {
					
					break;
					
				}
						
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "MTU_TYPE";
			// MRQ_TYPE and MAV_TYPE are passed to ResolveHelper as child tables of MTU_TYPE for
			// this save.
			rh.childTables = new String[] {"MRQ_TYPE", "MAV_TYPE"};
			rh.option = 1;
			rh.save(rs);
			
			recordSet.value = null;

			SysAuditHome	auditWaiter = WaiterFactory.getWaiter(SysAuditHome.class);
			
			for (i = 0; i < rs.recordCount(); i++) {
				
				// Only deleted rows are audited, one entry each, after the save has run.
				if (rs.getState(i) == 3) {
					
					auditWaiter.audit(null, "MTU_TYPE_DELETE",
							rs.getNewRecord(i).getField("MTU_TYPE").getString());

				}
				
			}
			
			return true;

		} catch (Exception ex) {

			ExceptionFormat.format(ex, message);
			
			// Any failure, including a refused permission, marks the transaction for rollback
			// before false is returned.
			TxUnit.setRollback();
			
			return false;
			
		}
        
	}

}
