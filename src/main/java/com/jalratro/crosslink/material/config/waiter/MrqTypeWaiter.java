/*
 * Reads and saves request types (MRQ_TYPE rows), each joined with the flags of its MTU_TYPE row,
 * and every statement runs on TxUnit's connection. Three read methods share baseSql: getStructure
 * returns the columns with no rows, get loads or tests one row by key, and list delegates
 * filtering to ProvideHelper. flush checks the user's permission once per kind of change, writes
 * the delta to MRQ_TYPE and audits deletions. It marks the transaction for rollback on any
 * failure, including a refused permission.
 */
package com.jalratro.crosslink.material.config.waiter;

import com.jalratro.crosslink.material.config.homeintf.MrqTypeHome;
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

public class MrqTypeWaiter implements MrqTypeHome {

	/**
	 * Columns with prefix B come from the linked MTU_TYPE row; callers append their WHERE clause
	 * straight after the closing parenthesis of the join.
	 */
	private static final String baseSql = "SELECT " +
            "A.MRQ_TYPE, " +
            "A.DESCRIPTION, " +
            "A.MTU_TYPE, " +
            "A.REL_DOC_REQD, " +
            "A.REL_DOC_TYPE, " +
            "B.DELIV_WAREH_REQD, " +
            "B.MRQ_AUTO_GEN, " +
            "B.MRQ_AUTO_CHK, " +
            "B.RCV_UNIT_REQD, " +
            "B.RCV_WAREH_REQD, " +
            "B.MAV_AUTO_GEN, " +
            "B.MAV_AUTO_CHK, " +
            "A.ACTIVE " +
            "FROM MRQ_TYPE A INNER JOIN MTU_TYPE B ON (A.MTU_TYPE = B.MTU_TYPE)";

	public boolean getStructure(VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		
		try {
			
			// A null holder value gets a fresh record set, so the caller can pass an empty holder
			// and read the filled set back from it.
			if (recordSet.value == null) {
				
				recordSet.value = new TransientRecordSet();
			
			}
			
			RecordSet rs = (RecordSet)recordSet.value;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// The condition 1 = 2 matches no row, so loadFromResultSet gives rs the column layout
			// only.
			ns.prepare(baseSql + "WHERE 1 = 2");
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
			
			return true;
			
		} catch (Exception ex) {
			
			// Failures come back as false with the text in message, not as an exception.
			ExceptionFormat.format(ex, message);
			
			return false;
			
		}
		
	}

	public boolean get(Object primaryKey, VariantHolder<Object> recordSet, VariantHolder<String> message)
			throws RemoteException {
		
		try {
			
			// A key that is not a String fails this cast and leaves through the RemoteException
			// below.
			String id = (String) primaryKey;
			
			// A null holder asks only whether the key exists, and then rs stays null.
			if (recordSet != null && recordSet.value == null) {
				
				recordSet.value = new TransientRecordSet();
			
			}
			
			RecordSet rs = recordSet != null ? (RecordSet) recordSet.value : null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			ns.prepare(baseSql + "WHERE A.MRQ_TYPE = :MRQ_TYPE");
            ns.setString("MRQ_TYPE", id);
            
            ResultSet rts = ns.executeQuery();
            boolean result;
            
            if (rs != null) {
            	
            	RecordSetHelper.loadFromResultSet(rts, rs);
            	// True when at least one row was loaded for the key.
            	result = rs.recordCount() > 0;
            
            } else {
            	
            	// In existence-only mode, next() tells whether a row matched without loading it.
            	result = rts.next();
            	rts.close();
            	
            }
            
            ns.close();
            
            if (! result) {
            	
            	// message is written only on a miss, so it must be non-null whenever the key may
            	// be unknown.
            	message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("MRQ_TYPE"),
                        id);
            
            }
            
            return result;
            
		} catch(Exception ex) {

			// Unlike the other methods, get turns a failure into a RemoteException instead of
			// returning false.
			throw new RemoteException(ExceptionFormat.format(ex));
			
		}
		
	}

	public boolean list(Object conditions, VariantHolder<Object> recordSet,
			VariantHolder<String> message) throws RemoteException {
		
		try {
			
			// Maps each field name a condition may use to its table-qualified column; MTU_TYPE,
			// for one, exists in both joined tables.
			java.util.Map m = new HashMap();
			
			m.put("MRQ_TYPE", "A.MRQ_TYPE");
			m.put("DESCRIPTION", "A.DESCRIPTION");
			m.put("MTU_TYPE", "A.MTU_TYPE");
			m.put("REL_DOC_REQD", "A.REL_DOC_REQD");
			m.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
			
			m.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD");
			m.put("MRQ_AUTO_GEN", "B.MRQ_AUTO_GEN");
			m.put("MRQ_AUTO_CHK", "B.MRQ_AUTO_CHK");
			m.put("RCV_UNIT_REQD", "B.RCV_UNIT_REQD");
			m.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD");
			m.put("MAV_AUTO_GEN", "B.MAV_AUTO_GEN");
			m.put("MAV_AUTO_CHK", "B.MAV_AUTO_CHK");
			m.put("ACTIVE", "A.ACTIVE");
			 
			// recordSet.value must already hold a RecordSet, since list creates none.
			RecordSet rs = (RecordSet)recordSet.value; 
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			ProvideHelper.composeSql(ns, baseSql, "", "", "", "MRQ_TYPE", conditions, m);
			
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
			// variant must be a DeltaRecordSet whose rows carry states 1 to 3.
			DeltaRecordSet		rs = (DeltaRecordSet)variant;
			SysUserPaHome		waiter = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// record states: 1 = added, 2 = modified, 3 = deleted
			for (i = 0; i < rs.recordCount(); i++) {
				
				// Each kind of change is validated only at its first row. For example, rows in
				// states 1, 1, 2 cause two validate calls, MRQ_TYPE_ADD then MRQ_TYPE_MODIFY.
				if (rs.getState(i) == 1 && add == false) {
					
					if (!waiter.validate(null, "MRQ_TYPE_ADD", Global.UNKNOWN_ID, message)) {
						
						// A refused permission becomes an exception, so nothing is saved and the
						// catch marks the rollback.
						throw new Exception(message.value);
						
					}
					
					add = true;
					
				}
				
				if (rs.getState(i) == 2 && mod == false) {
					
					if (!waiter.validate(null, "MRQ_TYPE_MODIFY", Global.UNKNOWN_ID, message)) {
						
						throw new Exception(message.value);
						
					}
					
					mod = true;
					
				}
				
				if (rs.getState(i) == 3 && del == false) {
					
					if (!waiter.validate(null, "MRQ_TYPE_DELETE", Global.UNKNOWN_ID, message)) {
						
						throw new Exception(message.value);
						
					}
					
					del = true;
					
				}				

				// After all three kinds have been checked, the remaining rows cannot trigger
				// another check.
				if (add == true && mod == true && del == true) {
					
					break;
					
				}
						
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "MRQ_TYPE";
			rh.option = 1;
			rh.save(rs);
			
			// After a save the caller's record set is cleared, not refreshed.
			recordSet.value = null;

			SysAuditHome	auditWaiter = WaiterFactory.getWaiter(SysAuditHome.class);
			
			// Deletions are audited only after save succeeds, one entry per deleted row, keyed by
			// that row's MRQ_TYPE.
			for (i = 0; i < rs.recordCount(); i++) {
				
				if (rs.getState(i) == 3) {
					
					auditWaiter.audit(null, "MRQ_TYPE_DELETE",
							rs.getNewRecord(i).getField("MRQ_TYPE").getString());

				}
				
			}
			
			return true;

		} catch (Exception ex) {

			ExceptionFormat.format(ex, message);
			
			TxUnit.setRollback();
			
			return false;
			
		}
        
	}

}
