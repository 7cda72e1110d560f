/*
 * Moves unregistered point transactions from PA_XU_TX into per-settlement-unit pending totals in
 * PST_CTRL. register finds each distinct (UNIT_HIER_ID, OWNER_ID, STL_UNIT_ID) group with
 * REGISTERED = 'F', either across all hierarchies or for one, and passes each group to
 * registerByUnit. registerByUnit works on one group in a fixed order: it flags its rows
 * REGISTERING = 'T', sums their PA_TX points, adds the sums to PST_CTRL (inserting a row if none
 * exists), and then marks the flagged rows REGISTERED = 'T'. Rows not flagged in the first step
 * are neither summed nor closed.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.PointXuRegisterJobHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class PointXuRegisterJobWaiter implements PointXuRegisterJobHome {
	/**
	 * Returns true when every group was processed. On any exception it formats the error into
	 * exceptionHolder and returns false instead of throwing.
	 */
	public boolean register(Object obj,VariantHolder<String> exceptionHolder){
	  try {
	      HashMap param=(HashMap)obj;
		  // The parameter must be a HashMap with a Boolean GLOBAL entry. A missing entry throws
		  // and is reported through the holder.
		  boolean global=((Boolean)param.get("GLOBAL")).booleanValue();
		  // Always read, but bound only when GLOBAL is false.
		  String unitHierId=(String)param.get("UNIT_HIER_ID");
		  NamedStatement stm=new NamedStatement(TxUnit.getConnection());
	      //Units with unregistered transactions.
		  stm.prepare("SELECT DISTINCT UNIT_HIER_ID, OWNER_ID, STL_UNIT_ID FROM PA_XU_TX"
				  +" WHERE REGISTERED = :REGISTERED "+(global?"":"AND UNIT_HIER_ID = :UNIT_HIER_ID"));
		  stm.setString("REGISTERED", "F");
		  if (!global) stm.setString("UNIT_HIER_ID", unitHierId);
	      RecordSet rs=new RecordSet();
	      // The rows are copied into a RecordSet before the statement is closed, so the loop below
	      // does not read from an open cursor.
	      RecordSetHelper.loadFromResultSet(stm.executeQuery(),rs);
		  stm.close();
		  //Homes.
		  PointXuRegisterJobHome self=WaiterFactory.getWaiter(PointXuRegisterJobHome.class);
		  //Start unit registers.
		  for (int i=0; i<rs.recordCount(); i++) {
			  Record row=rs.getRecord(i);
			  self.registerByUnit(row.getField("UNIT_HIER_ID").getString(),
					  row.getField("OWNER_ID").getNumber(),
					  row.getField("STL_UNIT_ID").getNumber());
		  }
		  return true;
	  }
	  catch (Exception ex){
		  ExceptionFormat.format(ex, exceptionHolder);
		  return false;
	  }
	}
	
	//Member methods.
	public void registerByUnit(String unitHierId, BigDecimal ownerId, BigDecimal stlUnitId) throws Exception {
	      NamedStatement stm=new NamedStatement(TxUnit.getConnection());
	      //[Self only]
          //Make pending.
	      stm.prepare("UPDATE PA_XU_TX SET REGISTERING = :NEW_REGISTERING"
	    		  +" WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID = :OWNER_ID AND STL_UNIT_ID = :STL_UNIT_ID"
	    		  +" AND REGISTERED = :REGISTERED");
	      stm.setString("NEW_REGISTERING", "T");
	      stm.setString("UNIT_HIER_ID", unitHierId);
	      stm.setBigDecimal("OWNER_ID", ownerId);
	      stm.setBigDecimal("STL_UNIT_ID", stlUnitId);
	      stm.setString("REGISTERED", "F");
	      // Flagging the rows first fixes the set of rows that the sum and the final update work
	      // on.
	      stm.executeUpdate();
	      //[Self only]
          //Get sums.
	      BigDecimal psPnt=null;
	      BigDecimal encPnt=null;
	      // The sums cover only the flagged rows of this group, joined to PA_TX on UNIT_ID and
	      // PA_TX_ID. An aggregate with no GROUP BY returns one row.
	      stm.prepare("SELECT SUM(B.PNT_PS) AS PNT_PS, SUM(B.PNT_ENC) AS PNT_ENC"
	    		  +" FROM PA_XU_TX A"
	    		  +" INNER JOIN PA_TX B ON (A.UNIT_ID = B.UNIT_ID AND A.PA_TX_ID = B.PA_TX_ID)"
	    		  +" WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.OWNER_ID = :OWNER_ID AND A.STL_UNIT_ID = :STL_UNIT_ID"
	    		  +" AND A.REGISTERING = :REGISTERING AND A.REGISTERED = :REGISTERED");
	      stm.setString("UNIT_HIER_ID", unitHierId);
	      stm.setBigDecimal("OWNER_ID", ownerId);
	      stm.setBigDecimal("STL_UNIT_ID", stlUnitId);
	      stm.setString("REGISTERING", "T");
	      stm.setString("REGISTERED", "F");
	      ResultSet rs=stm.executeQuery();
	      if (rs.next()) {
	    	  psPnt=rs.getBigDecimal("PNT_PS");
	    	  encPnt=rs.getBigDecimal("PNT_ENC");
	      }
	      rs.close();
	      // SUM over no matching rows gives NULL, so missing sums count as zero.
	      if (psPnt==null) psPnt=BigDecimal.ZERO;
	      if (encPnt==null) encPnt=BigDecimal.ZERO;
	      //[Stl only]
	      //Add pending points.
	      if (psPnt.compareTo(BigDecimal.ZERO)!=0 || encPnt.compareTo(BigDecimal.ZERO)!=0) {
	    	  // Adds the summed points to the settlement unit's pending totals, treating a
	    	  // null pending value as 0. E.g. pending 100, sums 30, gives 130.
	    	  stm.prepare("UPDATE PST_CTRL"
		    	  +" SET PG_PNT_PS = $IIF$(PG_PNT_PS IS NULL, 0, PG_PNT_PS) + :PNT_PS,"
		    	  +" PG_PNT_ENC = $IIF$(PG_PNT_ENC IS NULL, 0, PG_PNT_ENC) + :PNT_ENC"
		    	  +" WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
	    	  stm.setBigDecimal("PNT_PS", psPnt);
	    	  stm.setBigDecimal("PNT_ENC", encPnt);
	    	  stm.setString("UNIT_HIER_ID", unitHierId);
	    	  stm.setBigDecimal("UNIT_ID", stlUnitId);
		      // Zero updated rows means this settlement unit has no PST_CTRL entry yet.
		      if (stm.executeUpdate()==0){
		    	  //Entry not exists, bootstrap it.
		    	  stm.prepare("INSERT INTO PST_CTRL (UNIT_HIER_ID, UNIT_ID, LAST_STL_DATE,"
		    			  +" PS_ENABLED, ENC_ENABLED, PG_PNT_PS, PG_PNT_ENC)"
		    			  +" VALUES (:UNIT_HIER_ID, :UNIT_ID, :LAST_STL_DATE,"
		    			  +" :PS_ENABLED, :ENC_ENABLED, :PG_PNT_PS, :PG_PNT_ENC)");
			      stm.setString("UNIT_HIER_ID", unitHierId);
			      stm.setBigDecimal("UNIT_ID", stlUnitId);
			      // A new entry starts with both flags enabled, the epoch (Date(0)) as its last
			      // settlement date, and the sums as its pending points. E.g. sums of 30 and 5
			      // give PG_PNT_PS 30 and PG_PNT_ENC 5.
			      stm.setDate("LAST_STL_DATE", new Date(0));
			      stm.setString("PS_ENABLED", "T");
			      stm.setString("ENC_ENABLED", "T");
			      stm.setBigDecimal("PG_PNT_PS", psPnt);
			      stm.setBigDecimal("PG_PNT_ENC", encPnt);
			      stm.executeUpdate();
		      }
	      }
          //[Self only]
          //Make registered.
	      stm.prepare("UPDATE PA_XU_TX"
          	+" SET REGISTERING = :NEW_REGISTERING, REGISTERED = :NEW_REGISTERED"
          	+" WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID = :OWNER_ID AND STL_UNIT_ID = :STL_UNIT_ID"
          	+" AND REGISTERING = :REGISTERING AND REGISTERED = :REGISTERED");
	      stm.setString("NEW_REGISTERING", "F");
	      stm.setString("NEW_REGISTERED", "T");
	      stm.setString("UNIT_HIER_ID", unitHierId);
	      stm.setBigDecimal("OWNER_ID", ownerId);
	      stm.setBigDecimal("STL_UNIT_ID", stlUnitId);
	      stm.setString("REGISTERING", "T");
	      stm.setString("REGISTERED", "F");
	      // This matches only rows still at REGISTERING = 'T' and REGISTERED = 'F', which are the
	      // rows summed above, and resets REGISTERING to 'F' on them.
	      stm.executeUpdate();
		  stm.close();
	}
}
