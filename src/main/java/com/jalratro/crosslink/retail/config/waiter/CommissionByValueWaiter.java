/*
 * Reads and saves commission rates per product category for the session's owning unit. The rates
 * are stored in CMS_VAL and joined to PROD_CAT for the category name. getStructure, get and list
 * share one base SELECT, each appending its own filter, and load the rows into the caller's record
 * set. flush checks the add, modify and delete permissions for the kinds of change present, writes
 * the delta under the session's OWNER_ID, then audits deletions. Every step uses the TxUnit
 * connection, and a failed flush asks TxUnit to roll back.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.CommissionByValueHome;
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

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class CommissionByValueWaiter implements CommissionByValueHome {
  /**
   * The left outer join keeps a rate row even when its category has no PROD_CAT entry;
   * PROD_CAT_NAME is then null. Each method appends its own WHERE text to this statement.
   */
  private static final String cmsValSelect =
    "SELECT A.PROD_CAT_ID, B.PROD_CAT_NAME, A.CMS_RATE FROM CMS_VAL A LEFT OUTER JOIN PROD_CAT B ON (A.PROD_CAT_ID = B.PROD_CAT_ID)";

  public boolean getStructure(VariantHolder <Object> list, VariantHolder <String> errormsg)
      throws RemoteException {
	  try {
	      if (list.value == null)
		      list.value = new TransientRecordSet();

	      RecordSet rs = (RecordSet)list.value;	      
	      Connection con = TxUnit.getConnection();
	      NamedStatement n = new NamedStatement(con);
	      // The always-false filter returns no rows, so the load gives the record set its columns
	      // only.
	      n.prepare(cmsValSelect + " WHERE 1 = 2") ;
	      RecordSetHelper.loadFromResultSet(n.executeQuery(), rs);
	      n.close();
	      return true;
	  } 
	  catch (Exception e) {
	      ExceptionFormat.format(e, errormsg);
	      return false;
	  }
  }

  public boolean get(Object condition, VariantHolder <Object> list, VariantHolder <String> errormsg)
      throws RemoteException {
	  try {
		  // condition must be an Object array holding the unit id at index 0 and the category id
		  // at index 1; any other shape fails the cast and surfaces as a RemoteException.
		  BigDecimal unitId = (BigDecimal)((Object[])condition)[0];
		  String prodCatId = (String)((Object[])condition)[1];
		  if (list != null && list.value == null )
	          list.value = new TransientRecordSet();

	      // With no holder the method only checks existence: it reads one row and closes the
	      // result set instead of loading it.
	      RecordSet rs = list == null ? null : (RecordSet)list.value;	      
	      Connection con = TxUnit.getConnection();
	      NamedStatement n = new NamedStatement(con);
	      n.prepare(cmsValSelect + " WHERE A.UNIT_ID = :UNIT_ID AND A.PROD_CAT_ID = :PROD_CAT_ID");
	      n.setString("PROD_CAT_ID", prodCatId); 
	      n.setBigDecimal("UNIT_ID", unitId);
	      ResultSet resultset = n.executeQuery();
	      boolean found = false;
	      if (rs != null) {
		      RecordSetHelper.loadFromResultSet(resultset, rs);
		      found = rs.recordCount() > 0;
	      } else {
	    	      found = resultset.next();
	    	      resultset.close();
	      }
	      n.close();
	      // A miss is thrown rather than returned, so this method either returns true or throws;
	      // the message names the CMS_VAL caption and the category id.
	      if(!found) throw new Exception(MessageFormat.format(
				     DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
				     DataModel.getDefault().getCaption("CMS_VAL"),
				     prodCatId}));
	      
	      return found;

	  } 
	  catch (Exception e) {
		  throw new RemoteException(ExceptionFormat.format(e));
	  }
  }

  public boolean list(Object condition, VariantHolder <Object> list, VariantHolder <String> errormsg)
      throws RemoteException {
	  try {
		  // The unit comes from the session context, not from condition, so the fixed filter
		  // limits the listed rows to the session's owning unit.
		  BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
		      					getTopic("OWNER_ID");

		  // Maps each result column name to its aliased column, passed to composeSql together with
		  // the caller's condition.
		  HashMap map = new HashMap();
		  map.put("PROD_CAT_ID", "A.PROD_CAT_ID");
		  map.put("PROD_CAT_NAME", "B.PROD_CAT_NAME");
		  map.put("CMS_RATE", "A.CMS_RATE");
	      // Unlike getStructure, nothing is created here; list.value must already hold a record
	      // set.
	      RecordSet rs = (RecordSet)list.value;	      
	      Connection con = TxUnit.getConnection();
	      NamedStatement n = new NamedStatement(con);
	      ProvideHelper.composeSql(n, cmsValSelect, " A.UNIT_ID = :UNIT_ID", "",
	    		  "", " A.PROD_CAT_ID", condition, map);
	      n.setBigDecimal("UNIT_ID", ownerId);
	      RecordSetHelper.loadFromResultSet(n.executeQuery(), rs);
	      n.close();
	      return true;
	  } 
	  catch (Exception e) {
	      ExceptionFormat.format(e, errormsg);
	      return false;
	  }
  }

  public boolean flush(Object delta, VariantHolder <Object> list, VariantHolder <String> errormsg)
      throws RemoteException {
	  try {
		  boolean validatedAdd = false;
		  boolean validatedModify = false;
		  boolean validatedDelete = false;
	      DeltaRecordSet drs = (DeltaRecordSet)delta;

		  SysUserPaHome paHome = WaiterFactory.getWaiter(
				  SysUserPaHome.class);
		  int size = drs.recordCount();
		  // record states: 1 = added, 2 = modified, 3 = deleted
		  for (int i = 0; i < size; i++) {
			  if (drs.getState(i) == 1 && !validatedAdd) {
				  if (!paHome.validate(null, "COMMISSION_BY_VALUE_ADD", Global.UNKNOWN_ID, errormsg)) throw new Exception(errormsg.value);
				  validatedAdd = true;
			  }
			  if (drs.getState(i) == 2 && !validatedModify) {
				  if (!paHome.validate(null, "COMMISSION_BY_VALUE_MODIFY", Global.UNKNOWN_ID, errormsg)) throw new Exception(errormsg.value);
				  validatedModify = true;
			  }
			  if (drs.getState(i) == 3 && !validatedDelete) {
				  if (!paHome.validate(null, "COMMISSION_BY_VALUE_DELETE", Global.UNKNOWN_ID, errormsg)) throw new Exception(errormsg.value);
				  validatedDelete = true;
			  }
			  if (validatedAdd && validatedModify && validatedDelete) break;
		  }
		  
		  BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().
		  							getTopic("OWNER_ID");

	      ResolveHelper rh = new ResolveHelper();
	      rh.db = TxUnit.getConnection();
	      rh.table = "CMS_VAL";
	      HashMap keyValues = new HashMap();
	      // The session owner's id is handed to the resolver as the UNIT_ID foreign key value.
	      keyValues.put("UNIT_ID", ownerId);
	      rh.foreignKeyValues = keyValues;
	      rh.option = 1;
	      rh.save(drs);

	      // Drops the caller's record set reference once the save has gone through.
	      if (list != null)
	    	  list.value = null;
	      
	      SysAuditHome auditHome = WaiterFactory.getWaiter(
	    		  SysAuditHome.class);
	      // After the save, each deleted record is audited with the session's OWNER_CODE and that
	      // record's category name.
	      for (int i = 0; i < drs.recordCount(); i++) {
	    	  if (drs.getState(i) == 3) {

	    		  auditHome.audit(null, "COMMISSION_BY_VALUE_DELETE", new Object[]{
	    			  WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
	    			  drs.getNewRecord(i).getField("PROD_CAT_NAME").getString()
	    		  });
	    	  }
	      }

	      return true;
	  } catch (Exception e) {
	      ExceptionFormat.format(e, errormsg);
	      // Any failure marks the transaction for rollback and returns false with the message in
	      // errormsg, covering a refused permission, the save and the audit.
	      TxUnit.setRollback();
	      return false;
      }
  }
}
