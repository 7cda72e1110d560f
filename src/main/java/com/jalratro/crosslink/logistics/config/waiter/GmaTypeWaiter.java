/*
 * Reads and saves GMA_TYPE rows, each call using the connection from TxUnit. getStructure, get and
 * list run the shared column list in GMA_TYPE_BASE_QUERY and load the rows into a RecordSet the
 * caller supplies. flush checks the privileges each kind of change needs through SysUserPaHome,
 * then has ResolveHelper write the DeltaRecordSet to the table. Failures come back as false with
 * the error text in message, except in get, which throws RemoteException.
 */
package com.jalratro.crosslink.logistics.config.waiter;

import com.jalratro.crosslink.logistics.config.homeintf.GmaTypeHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.text.MessageFormat;

/**
 * The Waiter class of GMA_TYPE
 */
public class GmaTypeWaiter
    implements GmaTypeHome {
	
	/**
	 * The trailing space after the table name lets a WHERE clause be appended with no leading
	 * space, as getStructure does.
	 */
	private static final String GMA_TYPE_BASE_QUERY = "SELECT" +
	    " GMA_TYPE" +
		", DESCRIPTION" +
		", MV_DIR" +
		", MV_DIR_ALT" +
		", FROM_STK_FORM" +
		", FROM_STK_FORM_ALT" +
		", TO_STK_FORM" +
		", TO_STK_FORM_ALT" +
		", ACTIVE" +
		" FROM GMA_TYPE ";
	
	public boolean getStructure(VariantHolder<Object> record,
	        VariantHolder<String> message) throws RemoteException {
		try {
			// A null holder value gets a fresh TransientRecordSet, so the caller can pass an empty
			// holder and read the result back from it.
			if (record.value == null) {
				record.value = new TransientRecordSet();
			}
			
			RecordSet rs = (RecordSet) (record.value);
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// 1 = 2 is never true, so the result has the table's columns but no rows.
			stmt.prepare(GMA_TYPE_BASE_QUERY +
					"WHERE 1 = 2");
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
			String gmaType = (String) key;
			
			// A null record holder is allowed: the key is then only checked for existence and
			// nothing is loaded.
			if ((record != null) && (record.value == null)) {
				record.value = new TransientRecordSet();
			}
			
			RecordSet rs = (record != null)
			    ? (RecordSet) (record.value) : null;
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(GMA_TYPE_BASE_QUERY +
					" WHERE GMA_TYPE = :GMA_TYPE");
			stmt.setString("GMA_TYPE", gmaType);
			
			java.sql.ResultSet rslt = stmt.executeQuery();
			
			boolean found;
			
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rslt, rs);
				found = rs.recordCount() > 0;
			} else {
				found = rslt.next();
				rslt.close();
			}
			
			stmt.close();
			
			// A missing key is turned into an exception, so a normal return is always true and the
			// caller sees a miss as a RemoteException carrying the MSG_UNKNOWN_OBJECT text.
			if (!found) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("GMA_TYPE"), gmaType));
			}
			
			return found;
		} catch (Exception e) {
			// Every failure here, including a key that is not a String, is thrown rather than
			// written to message.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
	public boolean list(Object condition, VariantHolder<Object> record,
	        VariantHolder<String> message) throws RemoteException {
		try {
			// record.value must already hold a RecordSet, because unlike getStructure this method
			// does not replace a null value.
			RecordSet rs = (RecordSet) (record.value);
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, GMA_TYPE_BASE_QUERY,
					"", "", "", "GMA_TYPE", condition, null);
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
			// When validate fails, the text it put in message becomes the thrown error.
			SysUserPaHome pa = WaiterFactory.getWaiter(
					SysUserPaHome.class);
			
			// Check the add (1), modify (2) and delete (3) privileges once each
			for (int i = 0; i < drs.recordCount(); i++) {
				// Example: rows with states 2, 2, 3 validate MODIFY at row 0, skip the check at
				// row 1, validate DELETE at row 2, and never ask for ADD. An empty delta checks
				// nothing and still reaches save.
				if (drs.getState(i) == 1) {
					if (!newValidated) {
						if (pa.validate(null,
						        "GMA_TYPE_ADD",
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
						        "GMA_TYPE_MODIFY",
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
						        "GMA_TYPE_DELETE",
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
			
			// The save runs only after every privilege the delta needs has passed, and it uses the
			// same TxUnit connection as the reads.
			ResolveHelper r = new ResolveHelper();
			r.db = TxUnit.getConnection();
			r.table = "GMA_TYPE";
			r.option = 1;
			r.save((DeltaRecordSet) data);
			record.value = null;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// TxUnit.setRollback is called only after the error text has been formatted into
			// message.
			TxUnit.setRollback();
			return false;
		}
	}
}
