/*
 * Keeps receiving-difference events in RCV_DIFF_EVT, each keyed by a unit id and a GRN number, and
 * moves them between a pending state "PG" and a confirmed state "CN". register inserts a pending
 * row, but only when a system parameter enables it. confirm moves PG to CN and records the
 * settlement method, remarks, handler and time; redo moves CN back to PG and clears those fields;
 * deregister deletes the row. get and list read events joined with goods receipts, stock bills,
 * units, warehouses and personnel. Every statement runs on the TxUnit connection, and the write
 * methods mark that transaction for rollback when they fail.
 */
package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.RdfEventHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class RdfEventWaiter implements RdfEventHome {

	/**
	 * The query is driven from RCV_DIFF_EVT and uses only left outer joins. SYS_UNIT is joined
	 * three times: D for the delivering unit, F for the delivering warehouse name and H for the
	 * receiving warehouse name. E and G give warehouse numbers through WAREH and its owner row.
	 * The text ends with a space and has no WHERE, so callers append their own condition.
	 */
	private static final String BASE_SELECT_SQL =  
	"SELECT A.UNIT_ID, A.GRN_NUM, A.RCV_MODE, A.DELIV_UNIT_ID, D.UNIT_CODE AS DELIV_UNIT_NUM, D.UNIT_NAME AS DELIV_UNIT_NAME, A.DELIV_WAREH_ID," +
	"E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, B.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, H.UNIT_NAME AS WAREH_NAME," +
	"B.DOC_DATE, B.TTL_EXPD_QTY, B.TTL_QTY, C.RDF_STL_MTHD, C.PROGRESS, C.HDLR_ID, I.PRSNL_NUM AS HDLR_NUM, J.FULL_NAME AS HDLR_NAME, " +
	"C.HDL_TIME, C.REMARKS " + 
	"FROM (((((((((((RCV_DIFF_EVT C " + 
	" LEFT OUTER JOIN  GRN A ON (A.UNIT_ID = C.UNIT_ID AND A.GRN_NUM = C.GRN_NUM)) " +
	"LEFT OUTER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
	"LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_UNIT_ID = D.UNIT_ID)) " +
	"LEFT OUTER JOIN WAREH F1 ON (A.DELIV_WAREH_ID = F1.WAREH_ID)) " +
	"LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.OWNER_ID = E.OWNER_ID AND F1.WAREH_ID = E.UNIT_ID)) " +
	"LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID)) " +
	"LEFT OUTER JOIN WAREH H1 ON (B.WAREH_ID = H1.WAREH_ID)) " +
	"LEFT OUTER JOIN SYS_UNIT_OWNER G ON (H1.OWNER_ID = G.OWNER_ID AND H1.WAREH_ID = G.UNIT_ID)) " +
	"LEFT OUTER JOIN SYS_UNIT H ON (B.WAREH_ID = H.UNIT_ID)) " +
	"LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (C.UNIT_ID = I.OWNER_ID AND C.HDLR_ID = I.PRSNL_ID)) " +
	"LEFT OUTER JOIN SYS_PRSNL J ON (C.HDLR_ID = J.PRSNL_ID)) " ;
	 
  /**
   * value must be an Object[] holding {unitId, grnNum}. When experDs is given, all matching rows
   * go into its record set; when experDs is null, the method only tests whether a first row
   * exists. Unlike the other methods, failures are thrown as RemoteException instead of being
   * returned as false.
   */
  public boolean get(Object value, VariantHolder<Object> experDs, VariantHolder<String> errorMsg)
      throws RemoteException {
    try {
      // Get Primary Key
      BigDecimal unitId = (BigDecimal) ((Object[]) value)[0];
      String grnNum = (String) ((Object[]) value)[1];

      // A holder with no value gets a fresh TransientRecordSet, so the caller receives the loaded
      // rows through the same holder.
      if (experDs != null && experDs.value == null)
        experDs.value = new TransientRecordSet();
      RecordSet rs = (experDs != null ? (RecordSet) experDs.value : null);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(BASE_SELECT_SQL + "WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GRN_NUM", grnNum);
      ResultSet rSet = ns.executeQuery();

      boolean found;
      if (rs != null) {
    	RecordSetHelper.loadFromResultSet(rSet, rs);
        found = rs.recordCount() > 0;
      } else {
        found = rSet.next();
        rSet.close();
      }
      ns.close();

      // errorMsg is dereferenced here, so it must be non-null whenever the event may be missing.
      if (!found)
    	  errorMsg.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("RCV_DIFF_EVT"), grnNum);

      return found;
    } catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Fills the record set already held in exper.value; exper must hold one, since the rows are
   * loaded into it. Errors are written into errorMsg and false is returned, with no rollback
   * because nothing is written.
   */
  public boolean list(Object key, VariantHolder<Object> exper, VariantHolder<String> errorMsg) throws RemoteException {
	  try {
	      RecordSet rs = (RecordSet)exper.value;
	      
	      // Maps each output column name to its qualified expression in the base query, and is
	      // passed to composeSql together with key.
	      HashMap nameSpaces = new HashMap();
		  nameSpaces.put("UNIT_ID","A.UNIT_ID");  
		  nameSpaces.put("GRN_NUM","A.GRN_NUM");  
		  nameSpaces.put("RCV_MODE","A.RCV_MODE");
		  nameSpaces.put("DELIV_UNIT_ID","A.DELIV_UNIT_ID");  	     
		  nameSpaces.put("DELIV_UNIT_NUM","D.UNIT_CODE");  
		  nameSpaces.put("DELIV_UNIT_NAME","D.UNIT_NAME");
		  nameSpaces.put("DELIV_WAREH_ID","A.DELIV_WAREH_ID");  	     
		  nameSpaces.put("DELIV_WAREH_NUM","E.UNIT_NUM");  
		  nameSpaces.put("DELIV_WAREH_NAME","F.UNIT_NAME");  
		  nameSpaces.put("WAREH_ID","B.WAREH_ID"); 
		  nameSpaces.put("WAREH_NUM","G.UNIT_NUM");
		  nameSpaces.put("WAREH_NAME","H.UNIT_NAME");  
		  nameSpaces.put("TTL_EXPD_QTY","B.TTL_EXPD_QTY");
		  nameSpaces.put("TTL_QTY","B.TTL_QTY");
		  nameSpaces.put("DOC_DATE","B.DOC_DATE");  		  
		  nameSpaces.put("RDF_STL_MTHD","C.RDF_STL_MTHD");  
		  nameSpaces.put("PROGRESS","C.PROGRESS");  
		  nameSpaces.put("HDLR_ID","C.HDLR_ID");  
		  nameSpaces.put("HDLR_NUM","I.PRSNL_NUM");  
		  nameSpaces.put("HDLR_NAME","J.FULL_NAME");
		  nameSpaces.put("HDL_TIME","C.HDL_TIME");
		  nameSpaces.put("REMARKS","C.REMARKS");
	      

	      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

	      boolean hasCriteria = false;
	      // The criteria text starts non-empty, so hasCriteria becomes true at the first check and
	      // every later clause is joined with " AND ".
	      StringBuffer addCriteria = new StringBuffer("A.UNIT_ID = :UNIT_ID");
	      
	      VariantHolder keepIt = new VariantHolder();
	      VariantHolder useTree = new VariantHolder();
	      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	      // examine reports in keepIt whether the user may see every row; when it is false,
	      // useTree holds the permitted warehouse ids.
	      if (!sysUserPaHome.examine(null, "RDF_EVENT_VIEW", keepIt, useTree, errorMsg))
		        throw new Exception(errorMsg.value);
	      if (!((Boolean)(keepIt.value)).booleanValue())
		  {
	    	  // restrict the list to the permitted warehouses
	    	  BigDecimal[] warehIds = (BigDecimal[])useTree.value;
		 	  hasCriteria |= (addCriteria.length() > 0);
		 	  if (hasCriteria) addCriteria.append(" AND ");
		 	  // The ids are written into the SQL as literals. For example, ids 3 and 7 give
		 	  // "A.UNIT_ID = :UNIT_ID AND (B.WAREH_ID IN (3,7))".
		 	  addCriteria.append("(B.WAREH_ID IN (");
		 	  for (int i = 0; i < warehIds.length; i++)
		 	  {
		 		  if (i > 0) addCriteria.append(",");	         
		 		  addCriteria.append(warehIds[i]);
		 	  }
		 	  addCriteria.append("))");
		  }
	      // add starting date
	      VariantHolder strtDate = new VariantHolder();
	      if (!sysUserPaHome.getStartingDate(null, strtDate, errorMsg)) throw new Exception(errorMsg.value);
	      if (strtDate.value != null)
	      {
	    	  // The starting date is written as an eight-digit year-month-day literal inside the
	    	  // $STRTODATE$ marker, and rows are kept from that document date on.
	    	  SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	    	  hasCriteria |= (addCriteria.length() > 0);
	          if (hasCriteria) addCriteria.append(" AND ");
	    	  addCriteria.append("(B.DOC_DATE >= $STRTODATE$('"+df.format((Date)strtDate.value)+"'))");
	      }

	     // The remaining arguments give an empty filter and ordering, and A.GRN_NUM as the key
	     // used to stop at the top of the result.
	     ProvideHelper.composeSql(ns, BASE_SELECT_SQL, addCriteria.toString(), //where
		                      "",   //filter by
		                      "",                 //order by
		                      "A.GRN_NUM",        //Top stop key
		                      key, nameSpaces);
	     // The :UNIT_ID placeholder in the criteria is bound from the session's OWNER_ID topic, so
	     // the list covers only the current owner unit.
	     BigDecimal userId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	     ns.setBigDecimal("UNIT_ID", userId);
	      
	      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
	     
	      ns.close();
	      return true;
	  } catch (Exception ex) {
	      ExceptionFormat.format(ex, errorMsg);
	      return false;
	  }
  }
  
  
  
  /**
   * confirmData is {unitId, grnNum}, and modifiedData is a HashMap that may hold RDF_STL_MTHD and
   * REMARKS; a missing key writes null. On success, when experDs is given, the confirmed row is
   * reloaded into it through get.
   */
  public boolean confirm(Object confirmData, Object modifiedData, 
      VariantHolder<Object> experDs, VariantHolder<String> errorMsg)
      throws RemoteException {
    try {
      // Get Primary Key
      BigDecimal unitId = (BigDecimal) ((Object[]) confirmData)[0];
      String grnNum = (String) ((Object[]) confirmData)[1];
      BigDecimal userId = (BigDecimal) (WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
      HashMap modifices = (HashMap) modifiedData;

      // The warehouse comes from the stock bill with the same number; without one,
      // Global.UNKNOWN_ID is passed to the permission check.
      BigDecimal warehId = Global.UNKNOWN_ID;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT WAREH_ID FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ");
      ns.setBigDecimal("UNIT_ID",unitId);
      ns.setString("STB_NUM",grnNum);
      ResultSet rsSet= ns.executeQuery();
      if (rsSet.next()) warehId = rsSet.getBigDecimal("WAREH_ID");
      rsSet.close();
      
      //check role validation
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The check runs before the update, so a refused user changes nothing.
      if(!sysUserPaHome.validate(null, "RDF_EVENT_CONFIRM", warehId, errorMsg))
      {
    	throw new Exception(errorMsg.value);
      }
      
      ns.prepare("UPDATE RCV_DIFF_EVT " +
          "SET PROGRESS = :NEW_PROGRESS, RDF_STL_MTHD = :RDF_STL_MTHD, HDLR_ID = :HDLR_ID, HDL_TIME = :HDL_TIME, REMARKS = :REMARKS " +
          "WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM AND PROGRESS = :PROGRESS");
      ns.setBigDecimal("UNIT_ID",unitId);
      ns.setString("GRN_NUM",grnNum);
      // Only a row still in PG matches, so confirming a missing or already confirmed event updates
      // zero rows and raises IllogicException.
      ns.setString("PROGRESS","PG");
      ns.setString("NEW_PROGRESS","CN");
      ns.setString("RDF_STL_MTHD", (String)modifices.get("RDF_STL_MTHD"));
      ns.setString("REMARKS", (String)modifices.get("REMARKS"));
      ns.setBigDecimal("HDLR_ID", userId);
      ns.setTimestamp("HDL_TIME", new Timestamp(now.getTime()) );
      if (ns.executeUpdate() == 0) 
  	  throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("RCV_DIFF_EVT"), grnNum));

      ns.close();

      // The reload goes through the WaiterFactory instance, not this object, and its result
      // becomes the return value.
      return experDs == null ? true : 
        (WaiterFactory.getWaiter(RdfEventHome.class)).get(confirmData, experDs, errorMsg);
    } catch (Exception ex) {
	      ExceptionFormat.format(ex, errorMsg);
	      // Marking the transaction for rollback undoes the update if the reload or any earlier
	      // step fails.
	      TxUnit.setRollback();
	      return false;
    }
  }
  
  /**
   * Mirrors confirm with the states reversed: only a CN row returns to PG. The settlement method,
   * remarks, handler and handling time are set to null, and the same warehouse permission check is
   * made under RDF_EVENT_REDO.
   */
  public boolean redo(Object value, VariantHolder<Object> experDs, VariantHolder<String> errorMsg) throws RemoteException {
	    try {
		      // Get Primary Key
		      BigDecimal unitId = (BigDecimal) ((Object[]) value)[0];
		      String grnNum = (String) ((Object[]) value)[1];
		      
		      BigDecimal warehId = Global.UNKNOWN_ID;
		      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		      ns.prepare("SELECT WAREH_ID FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ");
		      ns.setBigDecimal("UNIT_ID",unitId);
		      ns.setString("STB_NUM",grnNum);
		      ResultSet rsSet= ns.executeQuery();
		      if (rsSet.next()) warehId = rsSet.getBigDecimal("WAREH_ID");
		      rsSet.close();
		      
		      //check role validation
		      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
		      if(!sysUserPaHome.validate(null, "RDF_EVENT_REDO", warehId, errorMsg))
		      {
		    	throw new Exception(errorMsg.value);
		     }
		      ns.prepare("UPDATE RCV_DIFF_EVT " +
		          "SET PROGRESS = :NEW_PROGRESS, RDF_STL_MTHD = :RDF_STL_MTHD, HDLR_ID = :HDLR_ID, HDL_TIME = :HDL_TIME, REMARKS = :REMARKS " +
		          "WHERE UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM AND PROGRESS = :PROGRESS");
		      ns.setBigDecimal("UNIT_ID",unitId);
		      ns.setString("GRN_NUM",grnNum);
		      ns.setString("PROGRESS","CN");
		      ns.setString("NEW_PROGRESS","PG");
		      ns.setString("RDF_STL_MTHD", null);
		      ns.setString("REMARKS", null);
		      ns.setBigDecimal("HDLR_ID", null);
		      ns.setTimestamp("HDL_TIME", null );
		      // Zero updated rows means the event is missing or not confirmed, and the method
		      // fails with the localized "cannot be redone" message.
		      if (ns.executeUpdate() == 0) 
		    	  throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("RCV_DIFF_EVT"), grnNum));

		      ns.close();
		      
		      return experDs == null ? true : (WaiterFactory.getWaiter(RdfEventHome.class).get(value, experDs, errorMsg) );
		    } catch (Exception ex) {
		      ExceptionFormat.format(ex, errorMsg);
		      TxUnit.setRollback();
		      return false;
		    }  }

  /**
   * value is {unitId, grnNum}. When the parameter RECEIVING_DIFFERENCE_EVENT_ENABLED is false,
   * nothing is inserted and true is still returned, so callers cannot tell whether a row was
   * created.
   */
  public boolean register(Object value, VariantHolder<String> errorMsg) {
    try {
      // Get Primary Key
      BigDecimal unitId = (BigDecimal) ((Object[]) value)[0];
      String grnNum = (String) ((Object[]) value)[1];
      
      if (!BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("RECEIVING_DIFFERENCE_EVENT_ENABLED")))
          return true;
    	  
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // New events start in PG; the other columns are left to their database defaults.
      ns.prepare("INSERT INTO RCV_DIFF_EVT(UNIT_ID, GRN_NUM, PROGRESS) VALUES (:UNIT_ID, :GRN_NUM, :PROGRESS )");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GRN_NUM", grnNum);
      ns.setString("PROGRESS", "PG");
      ns.executeUpdate();
      ns.close();
      
      return true;
    } catch (Exception ex) {
      // Any failure of the insert, including one for an existing key, returns false with the
      // message and marks the transaction for rollback.
      ExceptionFormat.format(ex, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }
  
  /**
   * Deletes the event in whatever state it is in, and returns true even when no row matched.
   */
  public boolean deregister(Object value, VariantHolder<String> errorMsg) {
    try {
      // Get Primary Key
      BigDecimal unitId = (BigDecimal) ((Object[]) value)[0];
      String grnNum = (String) ((Object[]) value)[1];
    
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("DELETE FROM RCV_DIFF_EVT WHERE  UNIT_ID = :UNIT_ID AND GRN_NUM = :GRN_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("GRN_NUM", grnNum);
      ns.executeUpdate();
      ns.close();
      
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }
}
