/*
 * Reads and saves TFN_TYPE rows through the TxUnit connection. The read methods share the select
 * in TFN_TYPE_BASE_QUERY and load the rows into a caller-supplied RecordSet. flush validates the
 * privileges the delta needs, saves it with ResolveHelper, then writes an audit entry through
 * SysAuditHome for each deleted row. Unlike the other read paths, get reports an unknown key as
 * false with text in message; it throws only on other errors.
 */
package com.jalratro.crosslink.logistics.config.waiter;

import com.jalratro.crosslink.logistics.config.homeintf.TfnTypeHome;
import com.jalratro.crosslink.types.Global;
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

import java.text.MessageFormat;

/**
 * The Waiter class of TFN_TYPE
 */
public class TfnTypeWaiter
    implements TfnTypeHome {
	/**
	 * There is no trailing space after the table name, so every appended clause here starts with
	 * its own space.
	 */
	private static final String TFN_TYPE_BASE_QUERY
		= "SELECT" +
		      " TFN_TYPE" +
		      ", DESCRIPTION" +
		      ", FSCL_DATE_REQD" +
		      ", DR_DIFF_JGD" +
		      ", DR_DIFF_JGD_ALT" +
		      ", BXI_ENABLED" +
		      ", BXI_ENABLED_ALT" +
		      ", ACTIVE" +
		  " FROM TFN_TYPE";
	
	public boolean getStructure(VariantHolder<Object> record,
	        VariantHolder<String> message) throws RemoteException {
		try {
			// A null holder value is replaced with a TransientRecordSet, so the caller receives
			// the structure in the holder.
			if (record.value == null) {
				record.value = new TransientRecordSet();
			}
			
			RecordSet rs = (RecordSet) (record.value);
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// A column compared unequal to itself matches no row, so only the columns come back.
			stmt.prepare(TFN_TYPE_BASE_QUERY +
					" WHERE TFN_TYPE <> TFN_TYPE");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}
	
	public boolean get(Object key, VariantHolder<Object> record,
	        VariantHolder<String> message) throws RemoteException {
		try {
			String tfnType = (String) key;
			
			// Passing a null holder turns the call into an existence check that loads nothing.
			if ((record != null) && (record.value == null)) {
				record.value = new TransientRecordSet();
			}
			
			RecordSet rs = (record != null)
			    ? (RecordSet) (record.value) : null;
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(TFN_TYPE_BASE_QUERY +
					" WHERE TFN_TYPE = :TFN_TYPE");
			stmt.setString("TFN_TYPE", tfnType);
			
			java.sql.ResultSet rslt = stmt.executeQuery();
			
			boolean found;
			
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rslt, rs);
				found = rs.recordCount() > 0;
			} else {
				// Without a RecordSet, one next() call answers whether the key matched before the
				// result set is closed.
				found = rslt.next();
				rslt.close();
			}
			
			stmt.close();
			
			if (!found) {
				// The miss is reported through message with MSG_DOC_DOES_NOT_EXIST and a false
				// return, so the caller must check the result instead of catching an exception.
				message.value = MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_DOC_DOES_NOT_EXIST"),
					DataModel.getDefault().getCaption("TFN_TYPE"), tfnType);
			}
			return found;
		} catch (Exception e) {
			// Other failures, such as a key that is not a String, still surface as
			// RemoteException.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
	public boolean list(Object condition, VariantHolder<Object> record,
	        VariantHolder<String> message) throws RemoteException {
		try {
			// record.value must already be a RecordSet; this method does not create one.
			RecordSet rs = (RecordSet) (record.value);
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, TFN_TYPE_BASE_QUERY,
					"", "", "", "TFN_TYPE", condition, null);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}
	
	public boolean flush(Object data, VariantHolder<Object> record,
	        VariantHolder<String> message) throws RemoteException {
		try {
			boolean newValidated = false;
			boolean chgValidated = false;
			boolean delValidated = false;
			DeltaRecordSet drs = (DeltaRecordSet) data;
			// Each privilege is checked once at most, and a failed validate throws with the text
			// it placed in message.
			SysUserPaHome pa = WaiterFactory.getWaiter(
					SysUserPaHome.class);
			
			// Check the add (1), modify (2) and delete (3) privileges once each
			for (int i = 0; i < drs.recordCount(); i++) {
				// Example: states 3, 1, 3 check DELETE at row 0, ADD at row 1, and skip row 2;
				// MODIFY is never checked. An empty delta checks nothing.
				if (drs.getState(i) == 1) {
					if (!newValidated) {
						if (pa.validate(null,
								"TFN_TYPE_ADD",
								Global.UNKNOWN_ID, message)) {
							newValidated = true;
						} else {
							throw new Exception(message.value);
						}
					}
				}
				
				if (drs.getState(i) == 2) {
					if (!chgValidated) {
						if (pa.validate(null,
								"TFN_TYPE_MODIFY",
								Global.UNKNOWN_ID, message)) {
							chgValidated = true;
						} else {
							throw new Exception(message.value);
						}
					}
				}
				
				if (drs.getState(i) == 3) {
					if (!delValidated) {
						if (pa.validate(null,
								"TFN_TYPE_DELETE",
								Global.UNKNOWN_ID, message)) {
							delValidated = true;
						} else {
							throw new Exception(message.value);
						}
					}
				}
			
				if (newValidated && chgValidated && delValidated) {
					break;
				}
			}
			
			// The save runs only after every privilege the delta needs has been granted.
			ResolveHelper r = new ResolveHelper();
			r.db = TxUnit.getConnection();
			r.table = "TFN_TYPE";
			r.option = 1;
			r.save((DeltaRecordSet) data);
			record.value = null;
			// Auditing runs only after the save has succeeded.
			SysAuditHome a = WaiterFactory.getWaiter(
					SysAuditHome.class);
			
			// Audit each deleted record
			for (int i = 0; i < drs.recordCount(); i++) {
				// The audited key is read through getNewRecord from each row in state 3; an audit
				// failure goes to the catch block, which calls TxUnit.setRollback.
				if (drs.getState(i) == 3) {
					a.audit(null, "TFN_TYPE_DELETE",
							drs.getNewRecord(i).getField("TFN_TYPE").getString());
				}
			}
			
			return true;
		} catch (Exception e) {
			// message is filled before TxUnit.setRollback is called and false is returned.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
