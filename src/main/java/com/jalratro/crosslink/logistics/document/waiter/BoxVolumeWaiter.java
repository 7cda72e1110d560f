/*
 * Serves the box-volume rows of one warehouse: list reads WAREH_BOX_VOL joined to BOX_STD for a
 * given warehouse id into the caller's record set, and flush writes a client's change set back to
 * WAREH_BOX_VOL. Both methods take their connection from TxUnit and report failure by returning
 * false with the formatted text in the error holder. They share only the base select string. flush
 * checks the user's add, modify or delete right before saving, and on any failure it flags the
 * transaction for rollback.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.BoxVolumeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

public class BoxVolumeWaiter implements BoxVolumeHome {
    /**
     * Base query for list; the join on BOX_STD_ID adds each box standard's code and name to the
     * warehouse's capacity row.
     */
    private String baseSelect;
    
    public BoxVolumeWaiter() {
        baseSelect = "SELECT A.WAREH_ID,A.BOX_STD_ID,B.BOX_STD_CODE,B.BOX_STD_NAME,A.STD_LOC_CAP FROM WAREH_BOX_VOL A" +
			" INNER JOIN BOX_STD B ON " +
			"A.BOX_STD_ID=B.BOX_STD_ID";
    }
    
	/**
	 * Requires rows.value to already hold a RecordSet, which is filled in place. The caller's
	 * condition is merged with the warehouse filter, and rows come back ordered by A.BOX_STD_ID.
	 */
	public boolean list(BigDecimal warehId,Object condition, VariantHolder<Object> rows,
			VariantHolder<String> error) throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet)rows.value;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());

			// Maps the field names a condition may use to qualified columns, which is needed
			// because BOX_STD_ID exists in both joined tables.
			HashMap<Object, String> columnMap = new HashMap<Object, String>();

			columnMap.put("WAREH_ID", "A.WAREH_ID");
			columnMap.put("BOX_STD_ID", "A.BOX_STD_ID");
			columnMap.put("BOX_STD_CODE", "B.BOX_STD_CODE");
			columnMap.put("BOX_STD_NAME", "B.BOX_STD_NAME");
			columnMap.put("STD_LOC_CAP", "A.STD_LOC_CAP");
            
			statement.prepare(baseSelect + "WHERE WAREH_ID=:WAREH_ID");			
			ProvideHelper.composeSql(statement, baseSelect,
					"WAREH_ID IS NOT NULL AND WAREH_ID=:WAREH_ID", "", "", "A.BOX_STD_ID", condition,
					columnMap); 
			statement.setBigDecimal("WAREH_ID", warehId);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					recordSet);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	public boolean flush(BigDecimal warehId,Object rows, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet rs = (DeltaRecordSet)rows;

			SysUserPaHome sysUserPa = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			boolean validatedAdd = false;
			boolean validatedEdit = false;
			boolean validatedDelete = false;

			// States 1, 2 and 3 need the add, modify and delete rights. Each right is checked at
			// most once, so ten new rows and one edit cost one ADD check and one MODIFY check, and
			// the loop stops early once all three have passed.
			for (int i = 0; i < rs.recordCount(); i++) {
				if (rs.getState(i) == 1) {
					if (!validatedAdd) {
						if (!sysUserPa.validate(null,
								"BOX_STANDARD_ADD", Global.UNKNOWN_ID,
								error)) {
							// The message that validate left in error.value becomes the exception
							// text, which the catch formats back into error.
							throw new Exception(error.value);
						}

						validatedAdd = true;
					}
				} else if (rs.getState(i) == 2) {
					if (!validatedEdit) {
						if (!sysUserPa.validate(null,
								"BOX_STANDARD_MODIFY", Global.UNKNOWN_ID,
								error)) {
							throw new Exception(error.value);
						}

						validatedEdit = true;
					}
				} else if (rs.getState(i) == 3) {
					if (!validatedDelete) {
						if (!sysUserPa.validate(null,
								"BOX_STANDARD_DELETE",
								Global.UNKNOWN_ID, error)) {
							throw new Exception(error.value);
						}

						validatedDelete = true;
					}
				}

				if (validatedAdd && validatedEdit && validatedDelete) {
					break;
				}
			}

			ResolveHelper resolveHelper = new ResolveHelper();
            
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "WAREH_BOX_VOL";
			resolveHelper.childTables = null;
			
			// Hands warehId to the resolver as the WAREH_ID foreign-key value for this save.
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("WAREH_ID", warehId);
			resolveHelper.foreignKeyValues = map;
			resolveHelper.option = 1;

			resolveHelper.save((DeltaRecordSet)rows);

			// The saved change set is copied into a new DeltaRecordSet, which is what the caller
			// receives in result.
			DeltaRecordSet savedRows = new DeltaRecordSet();

			RecordSetHelper
					.saveToDeltaRecordSet((DeltaRecordSet)rows, savedRows);

			result.value = savedRows;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			TxUnit.setRollback();

			return false;
		}
	}
}
