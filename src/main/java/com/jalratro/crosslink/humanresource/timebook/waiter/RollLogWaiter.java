/*
 * Serves roll log records over one shared SELECT of ROLL_LOG, joined with personnel, unit
 * ownership and machine tables. getStructure and get reuse that query: the first with a false
 * predicate so only columns come back, the second filtered by unit and log id. list first checks
 * the TIMEBOOK feature and the ROLL_LOG_VIEW permission, then adds caller filters, and always
 * scopes rows to the session's OWNER_ID. register takes the unit and machine from the session
 * context, draws the next id from the reference-number waiter, and inserts one row. All calls run
 * on the connection taken from TxUnit.
 */
package com.jalratro.crosslink.humanresource.timebook.waiter;

import com.jalratro.crosslink.humanresource.timebook.homeintf.RollLogHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class RollLogWaiter implements RollLogHome {

	/**
	 * Every join is LEFT OUTER, so a log row still appears when its person, unit link or machine
	 * is missing, with those columns null. C is matched on both unit and employee, so EMPL_NUM is
	 * the number for the log's own unit. The string ends without a WHERE, because each caller
	 * appends its own.
	 */
	private static final String ROLL_LOG_SELECT =
		"SELECT A.UNIT_ID, A.ROLL_LOG_ID, A.EMPL_ID, " +
		"C.PRSNL_NUM AS EMPL_NUM, B.FULL_NAME AS EMPL_NAME, " +
		"A.ROLL_TIME, $DATEVALUE$(ROLL_TIME) AS ROLL_DATE, " +
		"A.MACH_ID, D.MACH_NAME " +
		"FROM (((ROLL_LOG A LEFT OUTER JOIN SYS_PRSNL B ON (" +
		"A.EMPL_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (" +
		"A.UNIT_ID = C.OWNER_ID AND A.EMPL_ID = C.PRSNL_ID))" +
		"LEFT OUTER JOIN SYS_MACHINE D ON (" +
		"A.MACH_ID = D.MACH_ID))";
			
	
	@Override
  public boolean getStructure(VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // An empty holder gets a new record set, but the holder itself must be non-null: a null
      // holder throws NullPointerException, which the catch below turns into a message and false.
      if (recordSetHolder.value == null)
        recordSetHolder.value = new TransientRecordSet();
      RecordSet recordSet = (RecordSet)recordSetHolder.value;

      Connection connection = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(connection);
      statement.prepare(ROLL_LOG_SELECT + " WHERE 1 = 2"); // no rows, only the structure
      // The empty result still carries the column layout, so the record set gets the same fields
      // that get and list fill.
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
      statement.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);
      return false;
    }
  }

	@Override
  public boolean get(Object keyHolder, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      // keyHolder must be an Object[] with UNIT_ID at index 0 and ROLL_LOG_ID at index 1. Any
      // other shape throws ClassCastException, which is rethrown as RemoteException.
      BigDecimal UNIT_ID = (BigDecimal)((Object[])keyHolder)[0];
      BigDecimal ROLL_LOG_ID = (BigDecimal)((Object[])keyHolder)[1];
      // A null recordSetHolder turns this into an existence check: no rows are loaded, and
      // rs.next() alone decides the result.
      if (recordSetHolder != null) {
        if (recordSetHolder.value == null)
          recordSetHolder.value = new TransientRecordSet();
      }
      RecordSet recordSet = recordSetHolder != null ? (RecordSet)recordSetHolder.value : null;

      Connection connection = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(connection);
      statement.prepare(ROLL_LOG_SELECT + " WHERE A.UNIT_ID = :UNIT_ID AND A.ROLL_LOG_ID = :ROLL_LOG_ID "); 
      statement.setBigDecimal("UNIT_ID", UNIT_ID);
      statement.setBigDecimal("ROLL_LOG_ID", ROLL_LOG_ID);

      ResultSet rs = statement.executeQuery();
      boolean result;
      if (recordSet != null) {
        RecordSetHelper.loadFromResultSet(rs, recordSet);
        result = recordSet.recordCount() > 0;
      }
      else {
        result = rs.next();
        rs.close();
      }
      statement.close();

      // When no row is found, the message is the localized unknown-object sentence, filled with
      // the ROLL_LOG caption and the requested id. messageHolder must be non-null here.
      if (!result)
        messageHolder.value = MessageFormat
            .format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("ROLL_LOG"), ROLL_LOG_ID);
      return result;
    }
    catch (Exception ex) {
      // Unlike the other methods, get reports failure by throwing rather than by returning false.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

	@Override
  public boolean list(Object filterHolder, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      AttributeJudger.checkEnabled("HUMAN-RESOURCE.TIMEBOOK");
  	  // list does not create a record set, so the caller must put one in the holder first.
  	  RecordSet recordSet = (RecordSet)recordSetHolder.value;

  	  // The keys match the column aliases of the SELECT and map to their source expressions. For
  	  // example, a filter on EMPL_NAME targets B.FULL_NAME, and ROLL_DATE targets the same date
  	  // expression over A.ROLL_TIME.
  	  HashMap<String, String> exclusiveFieldMap = new HashMap<String, String>();  //field map that do not need ProvideHelper to process
  	  exclusiveFieldMap.put("UNIT_ID", "A.UNIT_ID");
  	exclusiveFieldMap.put("ROLL_LOG_ID", "A.ROLL_LOG_ID");
  	exclusiveFieldMap.put("EMPL_ID", "A.EMPL_ID");
  	exclusiveFieldMap.put("EMPL_NUM", "C.PRSNL_NUM");
  	exclusiveFieldMap.put("EMPL_NAME", "B.FULL_NAME");
  	exclusiveFieldMap.put("ROLL_TIME", "A.ROLL_TIME");
  	exclusiveFieldMap.put("MACH_ID", "D.MACH_ID");
  	exclusiveFieldMap.put("MACH_NAME", "D.MACH_NAME");
  	exclusiveFieldMap.put("ROLL_DATE", "$DATEVALUE$(A.ROLL_TIME)");
  	          
    	      
  	  // When validation fails, its message is thrown, and the catch copies it back into
  	  // messageHolder before returning false.
  	  if (!WaiterFactory.getWaiter(SysUserPaHome.class)
          .validate(null, "ROLL_LOG_VIEW", Global.UNKNOWN_ID, messageHolder))
  	    throw new Exception(messageHolder.value);

          NamedStatement statement = new NamedStatement(TxUnit.getConnection());
  	      ProvideHelper.composeSql(statement, 	    		  
  			  ROLL_LOG_SELECT,
  			  "A.UNIT_ID = :UNIT_ID", "", "",
  			  "A.ROLL_LOG_ID", filterHolder, exclusiveFieldMap);
  	  // UNIT_ID is bound only after composeSql has built the text with the :UNIT_ID condition.
  	  // Binding the session's OWNER_ID limits the listed rows to the caller's own unit.
  	  statement.setBigDecimal("UNIT_ID", (BigDecimal)WaiterFactory.getSession()
  			  .getContext().getTopic("OWNER_ID"));        
  	  RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
  	  statement.close();
        
  	  return true;
    }
    catch (Exception ex) {
  	  ExceptionFormat.format(ex, messageHolder);
  	  return false;
    }
  }
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean register(BigDecimal empl_id, Date roll_time, VariantHolder<String> messageHolder) {
		try {
			AttributeJudger.checkEnabled("HUMAN-RESOURCE.TIMEBOOK");
			
			// The unit comes from the session, not from a parameter, so a caller can register only
			// under its own OWNER_ID.
			BigDecimal unit_id = (BigDecimal)WaiterFactory.getSession()
	    			  .getContext().getTopic("OWNER_ID");
			// The new id comes from the ROLL_LOG_ID reference number for this unit. The unit and
			// id pair is the key that get later uses to find the row.
			BigDecimal roll_log_id = (BigDecimal) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch("ROLL_LOG_ID", unit_id, 1);

			Connection connection = TxUnit.getConnection();
			NamedStatement statement;
			
			statement = new NamedStatement(connection);
			statement.prepare("INSERT INTO ROLL_LOG (UNIT_ID, ROLL_LOG_ID, EMPL_ID, ROLL_TIME, MACH_ID) " +
					"VALUES (:UNIT_ID, :ROLL_LOG_ID, :EMPL_ID, :ROLL_TIME, :MACH_ID)");
			statement.setBigDecimal("UNIT_ID", unit_id);
			statement.setBigDecimal("ROLL_LOG_ID", roll_log_id);
			statement.setBigDecimal("EMPL_ID", empl_id);
			// The Date is converted to a Timestamp so the time of day is stored. A null roll_time
			// throws NullPointerException here, which ends as a message and false.
			statement.setTimestamp("ROLL_TIME", new Timestamp(roll_time.getTime()));
			// MACH_ID comes from the session's MACHINE_ID topic, and the SELECT joins it to
			// SYS_MACHINE to show MACH_NAME.
			statement.setString("MACH_ID", (String)WaiterFactory.getSession().getContext().getTopic("MACHINE_ID"));
			
			statement.executeUpdate();
			statement.close();
			
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
	}
}
