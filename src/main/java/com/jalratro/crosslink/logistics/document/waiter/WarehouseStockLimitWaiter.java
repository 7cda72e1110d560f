/*
 * Reads and saves per-warehouse stock limits (maximum, minimum, best) for products. list joins
 * every active, undeleted product with its limit row for one warehouse, narrows it by the caller's
 * filter and loads it into the caller's record set. flush takes the client's change set, re-marks
 * edited rows by whether their limits were all empty before and after, saves them to WAREH_STK_LMT
 * under the warehouse id and returns the changes. Both methods report failure through errorCode
 * and return false, and flush also calls TxUnit.setRollback.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseStockLimitHome;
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
import java.sql.ResultSet;
import java.util.HashMap;

public class WarehouseStockLimitWaiter implements WarehouseStockLimitHome {
  /**
   * The left outer joins keep products that have no limit row in this warehouse, with MAX_STK,
   * MIN_STK and BEST_STK null, which is the null pattern flush re-classifies on.
   */
  private static final String LIST_QUERY_SQL = "SELECT A.PROD_ID, A.PROD_CLS_ID, C.PROD_NAME, "
      + "A.COLOR_ID, A.SPEC_ID, A.EDITION, A.PROD_CODE, B.MAX_STK, B.MIN_STK, "
      + "B.BEST_STK FROM ((PRODUCT A LEFT OUTER JOIN WAREH_STK_LMT B ON "
      + "(B.WAREH_ID = :WAREH_ID AND A.PROD_ID = B.PROD_ID)) "
      + "LEFT OUTER JOIN PROD_CLS C ON(A.PROD_CLS_ID = C.PROD_CLS_ID))";

  public boolean list(BigDecimal warehId, Object filter, VariantHolder<Object> result,
	      VariantHolder<String> errorCode) throws RemoteException {
	try {
	  RecordSet rs = (RecordSet)result.value;
	  // Maps each client column name to its table-qualified column, so composeSql can turn filter
	  // fields into SQL without ambiguity across the joined tables.
	  HashMap fieldMap = new HashMap();
	  fieldMap.put("PROD_ID", "A.PROD_ID");
	  fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
	  fieldMap.put("PROD_NAME", "C.PROD_NAME");
	  fieldMap.put("COLOR_ID", "A.COLOR_ID");
	  fieldMap.put("SPEC_ID", "A.SPEC_ID");
	  fieldMap.put("EDITION", "A.EDITION");
	  fieldMap.put("PROD_CODE", "A.PROD_CODE");
	  fieldMap.put("MAX_STK", "B.MAX_STK");
	  fieldMap.put("MIN_STK", "B.MIN_STK");
	  fieldMap.put("BEST_STK", "B.BEST_STK");

	  NamedStatement ns = new NamedStatement(TxUnit.getConnection());
	  // The fixed status and deleted conditions are combined with the caller's filter here.
	  ProvideHelper.composeSql(ns, LIST_QUERY_SQL,
	      "C.PROD_STATUS = :PROD_STATUS AND A.DELETED = :DELETED ", "", "",
	      "A.PROD_CODE", filter, fieldMap);
	  // Values are bound only after composeSql, because the named placeholders exist only in the
	  // composed statement.
	  ns.setBigDecimal("WAREH_ID", warehId);
	  ns.setString("PROD_STATUS", "A");
	  ns.setString("DELETED", "F");
	  ResultSet rset = ns.executeQuery();
	  
	  // result.value must already hold a RecordSet, or the cast above throws and the failure is
	  // reported through errorCode.
	  RecordSetHelper.loadFromResultSet(rset, rs);
	  ns.close();

	  return true;
	} catch(Exception e) {
	  ExceptionFormat.format(e, errorCode);

	  return false;
	}
  }

  public boolean flush(BigDecimal warehId, Object delta, VariantHolder<Object> result,
	      VariantHolder<String> errorCode) throws RemoteException {
	try {
	  ResolveHelper rh = new ResolveHelper();
	  rh.db = TxUnit.getConnection();
	  rh.table = "WAREH_STK_LMT";
	  rh.option = 1;
	  // A delta that is not a DeltaRecordSet throws here and is reported like any other failure.
	  DeltaRecordSet drs = (DeltaRecordSet)delta;
	  boolean newMaxStockNull, oldMaxStockNull;
	  boolean newMinStockNull, oldMinStockNull;
	  boolean newBestStockNull, oldBestStockNull;
	  for(int i = 0; i < drs.recordCount(); i++) {
	    // Only rows in state 2 are re-marked, and rows in any other state reach save unchanged.
	    if(drs.getState(i) == 2) {
	      newMaxStockNull = drs.getNewRecord(i).getField("MAX_STK").isNull();
	      oldMaxStockNull = drs.getOldRecord(i).getField("MAX_STK").isNull();
	      newMinStockNull = drs.getNewRecord(i).getField("MIN_STK").isNull();
	      oldMinStockNull = drs.getOldRecord(i).getField("MIN_STK").isNull();
	      newBestStockNull = drs.getNewRecord(i).getField("BEST_STK").isNull();
	      oldBestStockNull = drs.getOldRecord(i).getField("BEST_STK").isNull();

	      // Rows whose limits are all empty are not stored; re-classify the change accordingly.
	      if(newMaxStockNull && newMinStockNull && newBestStockNull) {
	    	// For example, old limits all null and new MAX_STK 100 gives state 1. Old MAX_STK 100
	    	// and new all null gives 3. Both sides all null gives 0.
	    	if(oldMaxStockNull && oldMinStockNull && oldBestStockNull) {
	          drs.setState(i, 0);
			} else {
			  drs.setState(i, 3);
			}
		  } else {
		    if(oldMaxStockNull && oldMinStockNull && oldBestStockNull) {
		      drs.setState(i, 1);
			} else {
			  drs.setState(i, 2);
			}
		  }
		}
	  }
	  // Every saved row is tied to this warehouse through WAREH_ID.
	  HashMap primaryKey = new HashMap();
	  primaryKey.put("WAREH_ID", warehId);
	  rh.foreignKeyValues = primaryKey;
	  rh.save(drs);

	  // The saved delta is written into a new set, which is handed back through result.
	  DeltaRecordSet trs = new DeltaRecordSet();
	  RecordSetHelper.saveToDeltaRecordSet(drs, trs);
	  result.value = trs;
	  return true;
	} catch(Exception e) {
	  ExceptionFormat.format(e, errorCode);
	  // Marks the transaction unit for rollback, so rows already saved by this call are not
	  // committed.
	  TxUnit.setRollback();
	  return false;
	}
  }
}
