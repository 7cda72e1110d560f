/*
 * Reads and saves vendee attribute definitions in VDE_ATTR_DEF through one shared SELECT and the
 * current TxUnit connection. getStructure loads the empty column layout, get loads every line of
 * one attribute type, and list applies the caller's criteria; each fills a RecordSet the caller
 * holds, except when get only tests existence. flush validates the user's rights for the change
 * kinds in a delta set, saves the set to VDE_ATTR_DEF and requests a rollback on failure. Errors
 * come back through error with a false result rather than being thrown.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.VendeeAttributeDefinitionHome;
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

import java.sql.ResultSet;
import java.text.MessageFormat;

public class VendeeAttributeDefinitionWaiter implements VendeeAttributeDefinitionHome {
	/**
	 * Selects every definition column; the trailing space lets getStructure and get append their
	 * WHERE clause directly.
	 */
	String vendeeAttrDefQuery = "SELECT ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH," +
			" CHAR_CASE, VAL_REQD, ATTR_DFLT_SRC, DFLT_FML, EDT_FML FROM VDE_ATTR_DEF ";
	
	
	/**
	 * Returns the empty structure of the attribute definition record set.
	 */
	public boolean getStructure(VariantHolder<Object> vendeeAttrDefRecordSet,
		VariantHolder<String> error) throws RemoteException {
		try {
			if (vendeeAttrDefRecordSet.value == null) {
				vendeeAttrDefRecordSet.value = new TransientRecordSet();
			}

			RecordSet rsLoad = (RecordSet) vendeeAttrDefRecordSet.value;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// 1 = 2 never matches, so only the column layout is loaded, with no rows.
			ps.prepare(this.vendeeAttrDefQuery + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), rsLoad);

			ps.close();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, error);
			
			return false;
		}
	}

	/**
	 * Returns the attribute definitions of one attribute type.
	 */
	public boolean get(Object key,
	    VariantHolder<Object> vendeeAttrDefRecord,
		VariantHolder<String> error) throws RemoteException {
		try {
			// key is an array whose first element is the attribute type; only that element is
			// read, so the query matches every line of that type.
			Object[] id = (Object[]) key;
			String attrType = (String) id[0];
			int lineNum = 0;
			  
			// A null holder means a pure existence check: the first row is probed with next and
			// the result set is closed without loading anything.
			if (vendeeAttrDefRecord != null && vendeeAttrDefRecord.value == null) {
				vendeeAttrDefRecord.value = new TransientRecordSet();
			}

			RecordSet rsGet = vendeeAttrDefRecord != null ? (RecordSet) vendeeAttrDefRecord.value : null;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare(this.vendeeAttrDefQuery + " WHERE ATTR_TYPE = :ATTR_TYPE");
			ps.setString("ATTR_TYPE", attrType);
			
			ResultSet resultSet = ps.executeQuery(); 
			boolean exists;

			if (rsGet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, rsGet);
				exists = rsGet.recordCount() > 0;
			} 
			else {
				exists = resultSet.next();
				resultSet.close();
			}

			ps.close();

			// An unknown type puts the MSG_UNKNOWN_OBJECT sentence into error and returns false
			// instead of throwing, so callers must test the result.
			if (!exists) {
				error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), 
					DataModel.getDefault().getCaption("VDE_ATTR_DEF.ATTR_TYPE"), attrType);
			}
	
			return exists;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Returns the attribute definitions matching the criteria.
	 */
	public boolean list(Object criteria,
		VariantHolder<Object> result,
		VariantHolder<String> error) throws RemoteException {
		try {
			// The caller must supply the target record set in result.value; list does not create
			// one.
			RecordSet rsList = (RecordSet) result.value;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// ProvideHelper prepares ps from the base query, the caller's criteria and the
			// LINE_NUM, ATTR_TYPE column list.
			ProvideHelper.composeSql(ps, this.vendeeAttrDefQuery, "", "", "", 
				"LINE_NUM, ATTR_TYPE", 
				criteria, null);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), rsList);
			ps.close();

			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Saves the changed attribute definitions after checking the user's rights.
	 */
	public boolean flush(Object vendeeAttrDefRecordSet,
		VariantHolder<Object> result,
		VariantHolder<String> error) throws RemoteException {
		// The cast sits outside try, so an argument that is not a DeltaRecordSet escapes as a
		// ClassCastException without filling error or requesting a rollback.
		DeltaRecordSet deltas = (DeltaRecordSet) vendeeAttrDefRecordSet;
		
		try {
			SysUserPaHome userpa = WaiterFactory.getWaiter(SysUserPaHome.class);
			boolean add = false;
			boolean modify = false;

			// 1 = add, 2 = modify, 3 = delete
			for (int i = 0; i < deltas.recordCount(); i++) {
				switch (deltas.getState(i)) {
				case 1:
					if (!add) {
						// A refused right throws with the message left in error, and the catch
						// below requests a rollback before any save is attempted.
						if (!userpa.validate(null, "VENDEE_ATTR_DEF_ADD", Global.UNKNOWN_ID, error)) {
							throw new Exception(error.value);
						}

						break;
					}
					continue;

				case 2:
					if (modify) {
						continue;
					}
					if (!userpa.validate(null, "VENDEE_ATTR_DEF_MODIFY", Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}

					continue;
				case 3:
					if (modify) {
						continue;
					}
					if (!userpa.validate(null, "VENDEE_ATTR_DEF_DELETE", Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}

					continue;
				}
			}

			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "VDE_ATTR_DEF";
			resolveHelper.option = 1;

			// The save runs only after the whole delta set has passed the rights loop.
			resolveHelper.save(deltas);

			result = null;
	
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, error);

			// Requests a rollback of the current TxUnit transaction, so a save that failed partway
			// is rolled back with it.
			TxUnit.setRollback();

			return false;
		}
	}

}
