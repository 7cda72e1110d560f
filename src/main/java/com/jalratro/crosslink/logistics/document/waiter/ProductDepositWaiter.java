/*
 * Lists products with their default deposit zone and location in one warehouse, and saves those
 * defaults to WAREH_PROD_DEP. The system parameter WAREHOUSE_DEPOSIT_PRODUCT_LEVEL selects one of
 * three queries: product class, class plus color, or single product. Any other value falls back to
 * class level. flush rewrites row states so that only rows with a zone or location are kept in the
 * table, then saves them with the warehouse id supplied as a foreign key.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.ProductDepositHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class ProductDepositWaiter implements ProductDepositHome {
	/**
	 * One row per product class. A setting matches only the class-level key: color and spec equal
	 * to Global.UNKNOWN_ID and edition '#'. :WAREH_ID sits in the join condition, so classes
	 * without a setting come back with null defaults.
	 */
	private static final String prodClsSql =
		"SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, " +
		"A.COLOR_ID, A.SPEC_ID, A.EDITION, " +
		"A.MULTI_COLOR, A.MULTI_SPEC, A.MULTI_EDITION, " +
		"B.DFLT_ZONE_ID, C.ZONE_NUM AS DFLT_ZONE_NUM, " +
		"B.DFLT_LOC_ID, D.LOC_NUM AS DFLT_LOC_NUM " +
		"FROM (((PROD_CLS A LEFT OUTER JOIN WAREH_PROD_DEP B " +
		"ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND B.WAREH_ID = :WAREH_ID AND " +
		"B.COLOR_ID = " +
		Global.UNKNOWN_ID +
		" AND B.EDITION = '" +
		"#" +
		"' AND B.SPEC_ID = " +
		Global.UNKNOWN_ID +
		")) " +
		"LEFT OUTER JOIN WAREH_ZONE C ON (B.DFLT_ZONE_ID = C.ZONE_ID)) " +
		"LEFT OUTER JOIN WAREH_LOC D ON (B.DFLT_LOC_ID = D.LOC_ID)) ";

	/**
	 * One row per PRODUCT; a setting matches on that product's own color, spec and edition.
	 */
	private static final String productSql =
		"SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, " +
		"Z.PROD_ID, Z.PROD_CODE, Z.COLOR_ID, Z.SPEC_ID, Z.EDITION, " +
		"A.MULTI_COLOR, A.MULTI_SPEC, A.MULTI_EDITION, " +
		"B.DFLT_ZONE_ID, C.ZONE_NUM AS DFLT_ZONE_NUM, " +
		"B.DFLT_LOC_ID, D.LOC_NUM AS DFLT_LOC_NUM " +
		"FROM ((((PROD_CLS A INNER JOIN PRODUCT Z " +
		"ON (A.PROD_CLS_ID = Z.PROD_CLS_ID)) " +
		"LEFT OUTER JOIN WAREH_PROD_DEP B " +
		"ON (Z.PROD_CLS_ID = B.PROD_CLS_ID AND " +
		"Z.COLOR_ID = B.COLOR_ID AND " +
		"Z.EDITION = B.EDITION AND B.WAREH_ID = :WAREH_ID AND " +
		"Z.SPEC_ID = B.SPEC_ID)) " +
		"LEFT OUTER JOIN WAREH_ZONE C ON (B.DFLT_ZONE_ID = C.ZONE_ID)) " +
		"LEFT OUTER JOIN WAREH_LOC D ON (B.DFLT_LOC_ID = D.LOC_ID)) ";

	/**
	 * One row per distinct class, color and DELETED combination. A setting matches the color with
	 * edition '#' and spec Global.UNKNOWN_ID; the class's own spec and edition are shown.
	 */
	private static final String prodColorSql =
		"SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, Z.COLOR_ID, " +
		"A.SPEC_ID, A.EDITION, " +
		"A.MULTI_COLOR, A.MULTI_SPEC, A.MULTI_EDITION, " +
		"B.DFLT_ZONE_ID, C.ZONE_NUM AS DFLT_ZONE_NUM, " +
		"B.DFLT_LOC_ID, D.LOC_NUM AS DFLT_LOC_NUM " +
		"FROM ((((PROD_CLS A INNER JOIN " +
		"(SELECT DISTINCT PROD_CLS_ID, COLOR_ID, DELETED FROM PRODUCT) Z ON " +
		"(A.PROD_CLS_ID = Z.PROD_CLS_ID)) " +
		"LEFT OUTER JOIN WAREH_PROD_DEP B " +
		"ON (Z.PROD_CLS_ID = B.PROD_CLS_ID AND " +
		"Z.COLOR_ID = B.COLOR_ID AND " +
		"B.WAREH_ID = :WAREH_ID AND B.EDITION = '" +
		"#" +
		"' AND B.SPEC_ID = " +
		Global.UNKNOWN_ID +
		")) " +
		"LEFT OUTER JOIN WAREH_ZONE C ON (B.DFLT_ZONE_ID = C.ZONE_ID)) " +
		"LEFT OUTER JOIN WAREH_LOC D ON (B.DFLT_LOC_ID = D.LOC_ID)) ";

	public boolean list(BigDecimal warehID,
			Object condition,
			VariantHolder<Object> dataSet,
			VariantHolder<String> errmsg) throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet) dataSet.value;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// The value is upper-cased before comparing, so "product" selects the PRODUCT level.
			String keySet = paraHome
					.getValue("WAREHOUSE_DEPOSIT_PRODUCT_LEVEL").toUpperCase();
			if (!keySet.equals("PRODUCT") && !keySet.equals("PROD_COLOR"))
				keySet = "PROD_CLS";
			HashMap fieldMap = new HashMap();
			fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
			fieldMap.put("PROD_NAME", "A.PROD_NAME");
			// At color and product level, the color comes from the products (alias Z) rather than
			// from the class.
			if (keySet.equals("PROD_COLOR") || keySet.equals("PRODUCT"))
				fieldMap.put("COLOR_ID", "Z.COLOR_ID");
			else
				fieldMap.put("COLOR_ID", "A.COLOR_ID");
			if (keySet.equals("PRODUCT")) {
				fieldMap.put("SPEC_ID", "Z.SPEC_ID");
				fieldMap.put("EDITION", "Z.EDITION");
			} else {
				fieldMap.put("SPEC_ID", "A.SPEC_ID");
				fieldMap.put("EDITION", "A.EDITION");
			}
			fieldMap.put("MULTI_COLOR", "A.MULTI_COLOR");
			fieldMap.put("MULTI_SPEC", "A.MULTI_SPEC");
			fieldMap.put("MULTI_EDITION", "A.MULTI_EDITION");
			// SETTING_ID is null through the left join whenever the warehouse has no stored
			// setting for the row.
			fieldMap.put("SETTING_ID", "B.PROD_CLS_ID");
			fieldMap.put("DFLT_ZONE_ID", "B.DFLT_ZONE_ID");
			fieldMap.put("DFLT_ZONE_NUM", "C.ZONE_NUM");
			fieldMap.put("DFLT_LOC_ID", "B.DFLT_LOC_ID");
			fieldMap.put("DFLT_LOC_NUM", "D.LOC_NUM");
			// The warehouse test sits in the join, so rows without a setting are kept; the DELETED test is
			// added only where alias Z exists. Sorting matches the level's key.
			ProvideHelper
					.composeSql(
							ns,
							(keySet.equals("PROD_COLOR") ? prodColorSql
									: keySet.equals("PRODUCT") ? productSql
											: prodClsSql),
							"A.PROD_STATUS <> :PROD_STATUS"
									+ (keySet.equals("PROD_CLS") ? ""
											: " AND Z.DELETED = :DELETED"),
							"", "", (keySet.equals("PRODUCT") ? "Z.PROD_CODE"
									: (keySet.equals("PROD_COLOR") ? "A.PROD_CLS_CODE, Z.COLOR_ID" : "A.PROD_CLS_CODE")), condition,
							fieldMap);
			// Rows whose PROD_STATUS is "D" are always excluded.
			ns.setString("PROD_STATUS", "D");
			// Bound only at the levels whose WHERE clause contains :DELETED, so the parameters
			// match the composed SQL.
			if (!keySet.equals("PROD_CLS"))
				ns.setString("DELETED", "F");
			ns.setBigDecimal("WAREH_ID", warehID);
			ResultSet rslt = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rslt, recordSet);
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errmsg);
			return false;
		}
	}

	public boolean flush(BigDecimal warehId,
			Object deltaSet,
			VariantHolder<Object> deltaRset,
			VariantHolder<String> errmsg) throws RemoteException {
		try {
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "WAREH_PROD_DEP";
			helper.option = 2;
			DeltaRecordSet dSet = (DeltaRecordSet) deltaSet;
			// States: 0 unchanged, 1 inserted, 2 updated, 3 deleted.
			// A row without default zone and location is not stored.
			for (int i = 0; i < dSet.recordCount(); i++) {
				boolean isZoneNull = dSet.getNewRecord(i).getField(
						"DFLT_ZONE_ID").isNull();
				boolean isLocNull = dSet.getNewRecord(i).getField(
						"DFLT_LOC_ID").isNull();
				// Rewrites each state from whether the default zone or location is present. For
				// example, an update that clears both fields, where the old row had a zone,
				// becomes a delete (3). An update that fills a location on a row that previously
				// had neither becomes an insert (1). An insert or delete whose new record has
				// neither field becomes unchanged (0).
				if (dSet.getState(i) == 1) {
					if (isZoneNull && isLocNull)
						dSet.setState(i, 0);
				} else if (dSet.getState(i) == 2) {
					boolean oldIsLocNull = dSet.getOldRecord(i).getField(
							"DFLT_LOC_ID").isNull();
					boolean oldIsZoneNull = dSet.getOldRecord(i).getField(
							"DFLT_ZONE_ID").isNull();
					if (isZoneNull && isLocNull)
						if (oldIsZoneNull && oldIsLocNull)
							dSet.setState(i, 0);
						else
							dSet.setState(i, 3);
					else if (oldIsZoneNull && oldIsLocNull)
						dSet.setState(i, 1);
					else
						dSet.setState(i, 2);
				} else if (dSet.getState(i) == 3)
					if (isZoneNull && isLocNull)
						dSet.setState(i, 0);
			}
			// The listed rows carry no warehouse column, so WAREH_ID is provided to the helper
			// from the warehId argument.
			HashMap fkMap = new HashMap();
			fkMap.put("WAREH_ID", warehId);
			helper.foreignKeyValues = fkMap;
			helper.save(dSet);
			// The processed delta, with its rewritten states, is copied into a new DeltaRecordSet,
			// which is returned to the caller.
			DeltaRecordSet rset = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(dSet, rset);
			deltaRset.value = rset;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errmsg);
			// On any failure the transaction is marked for rollback, so rows already saved are not
			// kept.
			TxUnit.setRollback();
			return false;
		}
	}
}
