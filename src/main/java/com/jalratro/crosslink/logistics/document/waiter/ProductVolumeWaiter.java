/*
 * Lists product classes for one warehouse with their standard location capacity, and saves
 * capacity edits back to WAREH_PROD_VOL. list left-joins PROD_CLS to WAREH_PROD_VOL for the given
 * warehouse, so every class appears even without a capacity row, and sorts the result by class
 * code. flush takes the edited delta rows and re-labels each row's state from whether STD_LOC_CAP
 * was empty before and after the edit. It then hands the rows to ResolveHelper with the warehouse
 * as foreign key and returns a copy of the saved rows. Both methods run on the connection from
 * TxUnit.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.ProductVolumeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

public class ProductVolumeWaiter implements ProductVolumeHome {
	private static final String BASE_SQL = "SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.COLOR_ID,"
			+ " A.SPEC_ID, A.EDITION, A.MULTI_COLOR, A.MULTI_SPEC, A.MULTI_EDITION,"
			+ " B.STD_LOC_CAP FROM (PROD_CLS A LEFT OUTER JOIN WAREH_PROD_VOL B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND B.WAREH_ID = :WAREH_ID)) ";

	/**
	 * Loads the matching rows into the RecordSet the caller already placed in result.value, so
	 * result.value must be set beforehand. Any failure is turned into text in message and gives
	 * false instead of an exception.
	 */
	public boolean list(java.math.BigDecimal warehId, Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) result.value;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// Maps the field names a filter may use to qualified columns, so composeSql can write
			// filter conditions against the joined tables. SETTING_ID maps to B.PROD_CLS_ID, which
			// the outer join leaves null for classes with no capacity row in this warehouse.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "A.PROD_NAME");
			fieldMap.put("COLOR_ID", "A.COLOR_ID");
			fieldMap.put("SPEC_ID", "A.SPEC_ID");
			fieldMap.put("EDITION", "A.EDITION");
			fieldMap.put("MULTI_COLOR", "A.MULTI_COLOR");
			fieldMap.put("MULTI_SPEC", "A.MULTI_SPEC");
			fieldMap.put("MULTI_EDITION", "A.MULTI_EDITION");
			fieldMap.put("SETTING_ID", "B.PROD_CLS_ID");
			fieldMap.put("DFLT_ZONE_ID", "B.DFLT_ZONE_ID");
			fieldMap.put("DFLT_ZONE_NUM", "C.ZONE_NUM");
			fieldMap.put("DFLT_LOC_ID", "B.DFLT_LOC_ID");
			fieldMap.put("DFLT_LOC_NUM", "D.LOC_NUM");
			// The warehouse condition sits in the join so unconfigured classes are kept; in the
			// WHERE clause the join would act as an inner join on the warehouse.
			ProvideHelper.composeSql(ps, BASE_SQL, "A.PROD_STATUS <> :PROD_STATUS", "", "",
					"A.PROD_CLS_CODE", filter, fieldMap);
			// Classes whose PROD_STATUS equals D are left out. The same WAREH_ID value set on the
			// next line also feeds the join condition in BASE_SQL.
			ps.setString("PROD_STATUS", "D");
			ps.setBigDecimal("WAREH_ID", warehId);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
			ps.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Expects data to be a DeltaRecordSet in the row layout that list returns. A failed cast, save
	 * or copy is reported through message and calls TxUnit.setRollback before returning false.
	 */
	public boolean flush(java.math.BigDecimal warehId, Object data, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "WAREH_PROD_VOL";
			rh.option = 2;
			DeltaRecordSet drs = (DeltaRecordSet) data;
			int i;
			boolean newCapEmpty, oldCapEmpty;
			// Re-map each row's state depending on whether STD_LOC_CAP is empty in the new and old record
			for (i = 0; i < drs.recordCount(); i++) {
				newCapEmpty = drs.getNewRecord(i).getField("STD_LOC_CAP").isNull();
				if (drs.getState(i) == 1) {
					if (newCapEmpty) {
						drs.setState(i, 0);
					}
				} else if (drs.getState(i) == 2) {
					oldCapEmpty = drs.getOldRecord(i).getField("STD_LOC_CAP").isNull();
					if (newCapEmpty) {
						if (oldCapEmpty) {
							drs.setState(i, 0);
						} else {
							drs.setState(i, 3);
						}
					} else {
						if (oldCapEmpty) {
							drs.setState(i, 1);
						} else {
							drs.setState(i, 2);
						}
					}
				} else if (drs.getState(i) == 3) {
					if (newCapEmpty) {
						drs.setState(i, 0);
					}
				}
			}
			// The rows carry no WAREH_ID column, because BASE_SQL does not select it, so the
			// warehouse id is given to the resolver as a foreign key value.
			HashMap<String, BigDecimal> fkv = new HashMap<String, BigDecimal>();
			fkv.put("WAREH_ID", warehId);
			rh.foreignKeyValues = fkv;
			rh.save(drs);
			// The saved rows are copied into a new DeltaRecordSet, which goes back to the caller
			// through result; result must therefore not be null.
			DeltaRecordSet drs2 = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, drs2);
			result.value = drs2;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
