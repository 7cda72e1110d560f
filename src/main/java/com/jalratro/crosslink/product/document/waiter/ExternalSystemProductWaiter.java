/*
 * Serves the records of EX_SYS_PROD, which ties a product code in an external system's shop to an
 * internal product, through read, list and save calls that return success as a boolean and put any
 * error text in pErrorMessage. Each read runs BASE_QUERY_SQL with a different tail: an
 * always-false filter for the column layout, a three-part key for one row, or a composed condition
 * for a list. Saving first checks the user's add, modify and delete rights for the kinds of change
 * present, then writes the delta and audits deletions, requesting rollback on any failure.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ExternalSystemProductHome;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ExternalSystemProductWaiter implements ExternalSystemProductHome {
	
	/**
	 * Inner joins drop mappings whose shop, shop-owner unit, unit, product or product class row is
	 * missing; only the category join is outer, so products without a category still appear with a
	 * null PROD_CAT_NAME.
	 */
	private static final String BASE_QUERY_SQL = "SELECT A.EX_SYS_ID, A.SHOP_ID, B.OWNER_ID, Y.UNIT_NUM AS SHOP_NUM, "
			+ "B1.UNIT_CODE AS SHOP_CODE, B1.UNIT_NAME AS SHOP_NAME, B.SHOP_TYPE, A.EX_PROD_CODE, "
			+ "A.PROD_ID, C.PROD_CODE, C.PROD_CLS_ID, C.EDITION, C.COLOR_ID, C.SPEC_ID, D.PROD_CLS_CODE, "
			+ "D.PROD_NAME, D.BRAND_ID, D.PROD_CAT_ID, E.PROD_CAT_NAME "
			+ "FROM ((((((EX_SYS_PROD A INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID AND A.EX_SYS_ID = B.EX_SYS_ID)) "
			+ "INNER JOIN SYS_UNIT_OWNER Y ON (B.OWNER_ID = Y.OWNER_ID AND B.SHOP_ID = Y.UNIT_ID)) "
			+ "INNER JOIN SYS_UNIT B1 ON (B.SHOP_ID = B1.UNIT_ID)) "
			+ "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
			+ "INNER JOIN PROD_CLS D ON(C.PROD_CLS_ID = D.PROD_CLS_ID)) "
			+ "LEFT OUTER JOIN PROD_CAT E ON (D.PROD_CAT_ID = E.PROD_CAT_ID)) ";
	
	@Override
	public boolean getStructure(VariantHolder<Object> pStructure, VariantHolder<String> pErrorMessage) throws RemoteException {
		boolean success = false;

	    try {
	    	if(pStructure != null && pStructure.value == null) {
	    		pStructure.value = new TransientRecordSet();    		
	    	}
	    	RecordSet rs = (pStructure != null ? (RecordSet) pStructure.value : null);
	    	NamedStatement ns = new NamedStatement(TxUnit.getConnection());
	    	if(rs != null) {
		    	ns.prepare(BASE_QUERY_SQL + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
	    	}
	    	ns.close();
	    	success = true;
		} catch (Exception e) {
			 ExceptionFormat.format(e, pErrorMessage);
		}
		return success;
	}

	@Override
	public boolean get(Object id, VariantHolder<Object> pRecord, VariantHolder<String> pErrorMessage) throws RemoteException {
		boolean success = false;
		try {
			if(pRecord != null && pRecord.value == null) {
				pRecord.value = new TransientRecordSet();
			}
			RecordSet rs = (pRecord != null ? (RecordSet) pRecord.value : null);
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(BASE_QUERY_SQL + "WHERE A.EX_SYS_ID = :EX_SYS_ID AND A.SHOP_ID = :SHOP_ID AND A.EX_PROD_CODE = :EX_PROD_CODE");
			ns.setString("EX_SYS_ID", (String) ((Object[]) id)[0]);
			ns.setBigDecimal("SHOP_ID", (BigDecimal) ((Object[]) id)[1]);
			ns.setString("EX_PROD_CODE", (String) ((Object[]) id)[2]);
			ResultSet resultSet = ns.executeQuery();
			// Without a record holder the call only tests whether the row exists.
			if( rs != null ) {
				RecordSetHelper.loadFromResultSet(resultSet, rs);
				success = rs.recordCount() > 0;
			}
			else {
				success = resultSet.next();
				resultSet.close();
			}
			ns.close();
			// A missing row is reported as an error naming the EX_SYS_PROD caption and the
			// external product code, not just as a false result.
			if(!success) {
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("EX_SYS_PROD"),
							(String) ((Object[]) id)[2]));
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, pErrorMessage);
			success = false;
		}
		return success;
	}

	@Override
	public boolean list(Object pCondition, VariantHolder<Object> pRecords, VariantHolder<String> pErrorMessage) throws RemoteException {
		boolean success = false;
		try {
			AttributeJudger.checkEnabled("RETAIL.EXTERNAL");
			RecordSet rs = (RecordSet) pRecords.value;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if(!sysUserPaHome.validate(null, "EXTERNAL_SYSTEM_PRODUCT_VIEW", Global.UNKNOWN_ID, pErrorMessage)) {
				throw new Exception(pErrorMessage.value);
			}
			// Maps condition field names to the qualified columns of BASE_QUERY_SQL, so the
			// composed filter refers to the right joined table.
			HashMap<String, String> transMap = new HashMap<String, String>();
			transMap.put("EX_SYS_ID", "A.EX_SYS_ID");
			transMap.put("SHOP_ID", "A.SHOP_ID");
			transMap.put("EX_PROD_CODE", "A.EX_PROD_CODE");
			transMap.put("PROD_ID", "A.PROD_ID");
			transMap.put("PROD_CODE", "C.PROD_CODE");
			transMap.put("SHOP_NUM", "Y.UNIT_NUM");
			transMap.put("SHOP_NAME", "B1.UNIT_NAME");
			transMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
			transMap.put("COLOR_ID", "C.COLOR_ID");
			transMap.put("SPEC_ID", "C.SPEC_ID");
			transMap.put("EDITION", "C.EDITION");
			transMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
			transMap.put("PROD_NAME", "D.PROD_NAME");
			transMap.put("PROD_CAT_ID", "D.PROD_CAT_ID");
			transMap.put("PROD_CAT_NAME", "E.PROD_CAT_NAME");
			transMap.put("BRAND_ID", "D.BRAND_ID");
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
	    	ProvideHelper.composeSql(ns, BASE_QUERY_SQL, "", "", "", "A.EX_SYS_ID, A.SHOP_ID, A.EX_PROD_CODE", pCondition, transMap);
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
			success = true;
		} catch (Exception e) {
			ExceptionFormat.format(e, pErrorMessage);
		}
		return success;
	}

	@Override
	public boolean flush(Object pRecords, VariantHolder<Object> pErrorRecords, VariantHolder<String> pErrorMessage) throws RemoteException {
		boolean success = false;

	    try 
	    {
	    	boolean insPriv = false;
	    	boolean updPriv = false;
	    	boolean delPriv = false;
	    	DeltaRecordSet drs = (DeltaRecordSet)pRecords;
	    	SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
    		// Each right is validated at most once, on the first row with its state, and the loop
    		// stops early once all three have passed.
    		for( int i = 0; i < drs.recordCount(); i++ )
    		{
    			// state 1: inserted
    			if(drs.getState(i) == 1 && !insPriv) 
    			{
    				if(!sysUserPaHome.validate(null, "EXTERNAL_SYSTEM_PRODUCT_ADD", Global.UNKNOWN_ID, pErrorMessage)) {
    					throw new Exception(pErrorMessage.value);
    				}
    				insPriv = true;
    			}
  
    			// state 2: updated
    			if(drs.getState(i) == 2 && !updPriv)
    			{
    				if(!sysUserPaHome.validate(null, "EXTERNAL_SYSTEM_PRODUCT_MODIFY", Global.UNKNOWN_ID, pErrorMessage)) {
    					throw new Exception(pErrorMessage.value);
    				}
    				updPriv = true;
    			}
    			
    			// state 3: deleted
    			if(drs.getState(i) == 3 && !delPriv)
    			{
    				if(!sysUserPaHome.validate(null, "EXTERNAL_SYSTEM_PRODUCT_DELETE", Global.UNKNOWN_ID, pErrorMessage)) {
    					throw new Exception(pErrorMessage.value);
    				}
    				delPriv = true;
    			}
    			
    			if(insPriv && updPriv && delPriv) 
    				break;
    		}
    		
	    	ResolveHelper resolveHelper = new ResolveHelper();
	    	resolveHelper.db = TxUnit.getConnection();
	    	resolveHelper.table = "EX_SYS_PROD";
	    	resolveHelper.option = 1;
	    	resolveHelper.save((DeltaRecordSet)pRecords);
	    	// Cleared only after the save returns; on failure the holder keeps whatever the caller
	    	// passed.
	    	pErrorRecords.value = null;
			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
    		// Audits each deleted row by its EX_PROD_CODE after the save, so a failed save records
    		// no deletion audit.
    		for( int i = 0; i < drs.recordCount(); i++ )
    		{
    			if( drs.getState(i) == 3 ) {
    				sysAuditHome.audit(null, "EXTERNAL_SYSTEM_PRODUCT_DELETE", drs.getNewRecord(i).getField("EX_PROD_CODE").getString());
    			}
    		}
	    	success = true;
	    } catch(Exception e) {
	    	ExceptionFormat.format(e, pErrorMessage); 
	    	// Only flush requests rollback, since the other methods only read.
	    	TxUnit.setRollback();	
	    }
	    return success;	
	}
}
