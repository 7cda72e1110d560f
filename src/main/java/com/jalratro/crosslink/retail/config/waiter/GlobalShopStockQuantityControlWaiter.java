/*
 * Reads and saves stock quantity limits (max, min, best) in SHOP_STK_Q_CTRL, keyed by two shop
 * properties and three product properties. get, list and flush all work on the global unit
 * Global.GLOBAL_ID rather than a session unit. getStructure, get and list append their filters to
 * one base SELECT and load rows into the caller's record set; list checks the view permission
 * first. flush checks add, modify and delete permissions for the change kinds present, saves the
 * delta under the global unit, and asks TxUnit to roll back on failure.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.GlobalShopStockQuantityControlHome;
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

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class GlobalShopStockQuantityControlWaiter implements
	GlobalShopStockQuantityControlHome {
  /**
   * The trailing space lets getStructure and get append their WHERE text directly, without a
   * leading space.
   */
  private static final String shopStkQtyCtrlSelect = "SELECT UNIT_ID, SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3, MAX_QTY, MIN_QTY, BEST_QTY FROM SHOP_STK_Q_CTRL ";

  public boolean getStructure(VariantHolder <Object> list, VariantHolder <String> errormsg)
      throws RemoteException {
	  try {
	      if (list.value == null) list.value = new TransientRecordSet();

	      RecordSet rs = (RecordSet)list.value;	      
	      Connection con = TxUnit.getConnection();
	      NamedStatement n = new NamedStatement(con);
	      // The always-false filter loads the column layout only, with no rows.
	      n.prepare(shopStkQtyCtrlSelect + "WHERE 1 = 2") ;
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
		  // condition must be an Object array of five strings, in the order SHOP_PROP_1,
		  // SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3.
		  String shopProp1 = (String)((Object[])condition)[0];
		  String shopProp2 = (String)((Object[])condition)[1];
		  String prodProp1 = (String)((Object[])condition)[2];
		  String prodProp2 = (String)((Object[])condition)[3];
		  String prodProp3 = (String)((Object[])condition)[4];
		  if (list != null && list.value == null )
	          list.value = new TransientRecordSet();

	      // A null holder turns the lookup into an existence check that reads one row and closes
	      // the result set.
	      RecordSet rs = list == null ? null : (RecordSet)list.value;	      
	      Connection con = TxUnit.getConnection();
	      NamedStatement n = new NamedStatement(con);
	      n.prepare(shopStkQtyCtrlSelect + 
	    		  "WHERE SHOP_PROP_1 = :SHOP_PROP_1 AND SHOP_PROP_2 = :SHOP_PROP_2 " +
	    		  "AND PROD_PROP_1 = :PROD_PROP_1 AND PROD_PROP_2 = :PROD_PROP_2 " +
	    		  "AND PROD_PROP_3 = :PROD_PROP_3 AND UNIT_ID = :UNIT_ID");
	      n.setString("SHOP_PROP_1", shopProp1); 
	      n.setString("SHOP_PROP_2", shopProp2); 
	      n.setString("PROD_PROP_1", prodProp1); 
	      n.setString("PROD_PROP_2", prodProp2); 
	      n.setString("PROD_PROP_3", prodProp3); 
	      n.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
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
	      // Unlike the commission lookup, a miss sets errormsg and returns false instead of
	      // throwing. The key shown joins the five values with colons; for example A, B, X, Y, Z
	      // becomes A:B:X:Y:Z.
	      if(!found) errormsg.value = MessageFormat.format(
				     DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
				     DataModel.getDefault().getCaption("SHOP_STK_Q_CTRL"),
				     		shopProp1 + ":" + shopProp2 + ":" + prodProp1 + ":" + prodProp2 + ":" + prodProp3});
	      
	      return found;

	  } 
	  catch (Exception e) {
		  throw new RemoteException(ExceptionFormat.format(e));
	  }
  }

  public boolean list(Object condition, VariantHolder <Object> list, VariantHolder <String> errormsg)
      throws RemoteException {
	  try {
	      // list.value must already hold a record set; none is created here.
	      RecordSet rs = (RecordSet)list.value;	      

		  SysUserPaHome paHome = WaiterFactory.getWaiter(
		  SysUserPaHome.class);

		  // The view permission is checked before any query, so a refused user gets false and the
		  // message, with no rows loaded.
		  if (!paHome.validate(null, "GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_VIEW", Global.UNKNOWN_ID, errormsg)) {
			  throw new Exception(errormsg.value);
		  }

	      Connection con = TxUnit.getConnection();
	      NamedStatement n = new NamedStatement(con);
	      // The fixed UNIT_ID filter limits the listed rows to the global unit, alongside whatever
	      // the caller's condition adds.
	      ProvideHelper.composeSql(n, shopStkQtyCtrlSelect, 
	    		  			"UNIT_ID = :UNIT_ID", "", "", 
	    		  			"SHOP_PROP_1,SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3", condition, null);
	      n.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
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
				  if (!paHome.validate(null, "GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ADD", Global.UNKNOWN_ID, errormsg)) throw new Exception(errormsg.value);
				  validatedAdd = true;
			  }
			  if (drs.getState(i) == 2 && !validatedModify) {
				  if (!paHome.validate(null, "GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_MODIFY", Global.UNKNOWN_ID, errormsg)) throw new Exception(errormsg.value);
				  validatedModify = true;
			  }
			  if (drs.getState(i) == 3 && !validatedDelete) {
				  if (!paHome.validate(null, "GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_DELETE", Global.UNKNOWN_ID, errormsg)) throw new Exception(errormsg.value);
				  validatedDelete = true;
			  }
			  if (validatedAdd && validatedModify && validatedDelete) break;
		  }

	      ResolveHelper rh = new ResolveHelper();
	      rh.db = TxUnit.getConnection();
	      rh.table = "SHOP_STK_Q_CTRL";
	      rh.option = 1;
	      // The global unit id is handed to the resolver as the UNIT_ID foreign key value, in
	      // place of a session owner.
	      BigDecimal ownerId = Global.GLOBAL_ID;
	      HashMap m = new HashMap();
	      m.put("UNIT_ID",ownerId);
	      rh.foreignKeyValues = m;
	      rh.save(drs);

	      // Drops the caller's record set reference after a successful save.
	      if (list != null) list.value = null;
	      return true;
	  } 
	  catch (Exception e) {
	      ExceptionFormat.format(e, errormsg);
	      // Any failure marks the transaction for rollback and returns false with the message in
	      // errormsg, including a refused permission. Unlike commission rates, deletions here are
	      // not audited.
	      TxUnit.setRollback();
	      return false;
      }
  }
}
