package com.jalratro.crosslink.maintenance.waiter;

import com.jalratro.crosslink.maintenance.homeintf.WarehouseSnapshotHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

//BGN CODEC[WaiterFactory]
/**
 * This is the WarehouseSnapshot waiter. WarehouseSnapshot are used to manage
 * warehouse status snapshot.
 */
//END CODEC[WaiterFactory]
public class WarehouseSnapshotWaiter
    //BGN CODEC[WaiterFactory.Inherit]
    implements WarehouseSnapshotHome
    //END CODEC[WaiterFactory.Inherit]
{

  //BGN CODEC[Waiter]
  public WarehouseSnapshotWaiter() {
  }
  //END CODEC[Waiter]

  //BGN CODEC[EntityRetrievable.list]
  public boolean list(Object filter, VariantHolder<Object> data,
		                  VariantHolder<String> message)
      throws RemoteException {
    try {
      //BGN CODEC[Authorize.WarehouseSnapshot_VIEW]
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "WAREHOUSE_SNAPSHOT_VIEW", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      //END CODE
			String sSql = "SELECT A.SNPT_TIME," +
                    " A.OPR_ID," +
                    " B.FULL_NAME AS OPR_NAME," +
                    " A.OP_TIME," +
                    " A.REMARKS" +
                    " FROM (WAREH_SNPT A INNER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID))";
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
      // data.value must already hold a RecordSet; the result rows are loaded into it rather than
      // into a new object.
      RecordSet rs = (RecordSet)data.value;
      // The filter given by the caller is merged into the query, with rows ordered by A.SNPT_TIME.
      ProvideHelper.composeSql(nstmt,sSql,
                                     "","","","A.SNPT_TIME",filter,null);
      // The inner join drops snapshots whose OPR_ID has no matching SYS_PRSNL row.
      RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), rs);
      nstmt.close();
			return true;
    } catch (Exception ex) {
      // Every failure, including a refused permission, is turned into message text with a false
      // result instead of being thrown.
      ExceptionFormat.format(ex, message);
			return false;
    }
  }
  //END CODEC[EntityRetrievable.list]

  /**
   * Return the base time of this snapshot.
   *
   * @param currentTime input the current time.
   * @param baseTime output the base time.
   * @param message output the error message if any.
   * @return true if successful, false otherwise.
   */
  public boolean getBaseTime(Date currentTime, VariantHolder<Date> baseTime, VariantHolder<String> message)
      throws RemoteException {
    try {
			// Prepare
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			nstmt.prepare("SELECT SNPT_TIME FROM WAREH_SNPT "
               +"WHERE SNPT_TIME <= :SNPT_TIME "
               +"ORDER BY SNPT_TIME DESC"
               );
			// currentTime must not be null; a null here throws and is reported through message.
			nstmt.setTimestamp("SNPT_TIME", new Timestamp(currentTime.getTime()));
			ResultSet rs = nstmt.executeQuery();

			// Rows are sorted newest first, so only the first row is read: the latest snapshot at
			// or before currentTime.
			if(rs.next()){
			  // getTimestamp keeps the time-of-day part of SNPT_TIME, so two snapshots taken on
			  // the same day yield distinct base values.
			  baseTime.value = rs.getTimestamp("SNPT_TIME");
      } else {
        // No earlier snapshot: fall back to the epoch date
        baseTime.value = new SimpleDateFormat("yyyy-M-d").parse("1970-1-1");
      }

			rs.close();
			nstmt.close();
			return true;
		}
		catch(Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
  }

  /**
   * Return the latest snapshot time.
   *
   * @param snapshotime output the latest snapshot time.
   * @param message output the error message if any.
   * @return true if successful, false otherwise.
   */
  public boolean getSnapshotTime(VariantHolder<Date> snapshotime, VariantHolder<String> message)
      throws RemoteException {
    try {
      // Prepare
      NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
      nstmt.prepare("SELECT MAX(SNPT_TIME) AS SNAPSHOTTIME FROM WAREH_SNPT ");
      ResultSet rs = nstmt.executeQuery();
      // MAX over an empty table still returns one row holding NULL, so an empty WAREH_SNPT gives a
      // null time with a true result.
      if(rs.next()){
        snapshotime.value = rs.getTimestamp("SNAPSHOTTIME");
      } else {
        snapshotime.value = null;
      }
      rs.close();
      nstmt.close();
      return true;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * Generate a snapshot of current warehouse status.
   *
   * @param time output the snapshot time.
   * @param message output the error message if any.
   * @return true if successful, false otherwise.
   */
  public boolean generate(VariantHolder<Date> time, VariantHolder<String> message)
      throws RemoteException {
    try {
      //BGN CODEC[Authorize.WarehouseSnapshot_GENERATE]
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "WAREHOUSE_SNAPSHOT_ADD", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      //END CODE
      NamedStatement nstmt = new NamedStatement(TxUnit.getConnection()); // Prepare
      SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);

      // Step 1 : Prepare the common fields of the 6 steps.
      time.value = sysInformation.now();
      SimpleDateFormat sdate = new SimpleDateFormat("yyyyMMddHHmmss");
      // The snapshot time is inlined as a literal "yyyyMMddHHmmss" string, so every copied row in
      // steps 3 to 8 carries the same second-precision value taken from time.value.
      String strFields = "$STRTODATETIME$(" + sdate.format(time.value) + ") AS SNPT_TIME";

      // Step 2 : Prepare the snapshot record.
      Timestamp snapshotTime = new Timestamp(time.value.getTime());
      nstmt.prepare("INSERT INTO WAREH_SNPT (SNPT_TIME, OPR_ID, OP_TIME)" +
                    " VALUES(:SNPT_TIME, :OPR_ID, :OP_TIME)");
      nstmt.setTimestamp("SNPT_TIME", snapshotTime);
      // OPR_ID comes from the session's USER_ID topic and is cast to BigDecimal, so a session
      // without that topic, or with a different type, fails here and the method returns false.
      nstmt.setBigDecimal("OPR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // OP_TIME takes the first now() value, the same one the copied rows and the caller receive.
      nstmt.setTimestamp("OP_TIME", new Timestamp(time.value.getTime()));

      nstmt.executeUpdate(); // Execute snapshot record populate

      // Step 3 : Migrate records from WAREH_STK to WAREH_STK_X.
      nstmt.prepare("INSERT INTO WAREH_STK_X (SNPT_TIME, WAREH_ID, PROD_ID, STK_ON_HAND) "
          + "SELECT " + strFields + ", WAREH_ID, PROD_ID, STK_ON_HAND FROM WAREH_STK ");
      nstmt.executeUpdate(); // Execute warehouse stock populate

      // Step 4 : Migrate records from WAREH_BST to WAREH_BST_X.
      nstmt.prepare("INSERT INTO WAREH_BST_X (SNPT_TIME,WAREH_ID,BOX_CODE,BXI_ENABLED,STK_ON_HAND)"
          + " SELECT " + strFields + ", WAREH_ID, BOX_CODE, BXI_ENABLED, STK_ON_HAND"
          + " FROM WAREH_BST ");
      nstmt.executeUpdate(); // Execute warehouse box stock populate

      // Step 5 : Migrate records from WAREH_AST to WAREH_AST_X.
      nstmt.prepare("INSERT INTO WAREH_AST_X (SNPT_TIME, WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR,SAT_ID, UNIT_QTY, STK_ON_HAND) "
          + "SELECT " + strFields + ", WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION,"
          + " EGN_STR, SAT_ID, UNIT_QTY, STK_ON_HAND "
          + "FROM WAREH_AST ");
      nstmt.executeUpdate(); // Execute warehouse asset stock populate

      // Step 6 : Migrate records from LOC_STK to LOC_STK_X.
      nstmt.prepare("INSERT INTO LOC_STK_X (SNPT_TIME, WAREH_ID, LOC_ID, PROD_ID, STK_ON_HAND) "
          + "SELECT " + strFields + ", WAREH_ID, LOC_ID, PROD_ID, STK_ON_HAND "
          + "FROM LOC_STK ");
      nstmt.executeUpdate(); // Execute location stock populate

      // Step 7 : Migrate records from LOC_AST to LOC_AST_X.
      nstmt.prepare("INSERT INTO LOC_AST_X (SNPT_TIME, WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LOC_ID, SAT_ID, UNIT_QTY, STK_ON_HAND) "
          + "SELECT " + strFields + ", WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR,"
          + " LOC_ID, SAT_ID, UNIT_QTY, STK_ON_HAND "
          + "FROM LOC_AST ");
      nstmt.executeUpdate(); // Execute location asset stock populate

      // Step 8 : Migrate records from LOC_BST to LOC_BST_X.
      nstmt.prepare("INSERT INTO LOC_BST_X (SNPT_TIME, WAREH_ID, BOX_CODE, LOC_ID, BXI_ENABLED, STK_ON_HAND) "
          + "SELECT " + strFields + ", WAREH_ID, BOX_CODE, LOC_ID, BXI_ENABLED, STK_ON_HAND "
          + "FROM LOC_BST ");
      nstmt.executeUpdate(); // Execute location box stock populate

      nstmt.close();
      return true;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * Remove the specific snapshot. All snapshot records of the given time
   * are deleted, followed by the snapshot record itself.
   *
   * @param date input the snapshot date, must be an real date.
	 * @param message output error message if any.
   * @return true if succeeded, false otherwise.
   */
  public boolean remove(Date date, VariantHolder<String> message)
      throws RemoteException {
    try {
      //BGN CODEC[Authorize.WarehouseSnapshot_DELETE]
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "WAREHOUSE_SNAPSHOT_DELETE", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);
      //END CODE
      Timestamp ts = new Timestamp(date.getTime());
      NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

      // Step 1 : Remove records from WAREH_STK_X
      nstmt.prepare("DELETE FROM WAREH_STK_X WHERE SNPT_TIME = :FSCL_DATE");
      nstmt.setTimestamp("FSCL_DATE", ts);
      nstmt.executeUpdate(); // Execute warehouse stock clean

      // Step 2 : Remove records from LOC_STK_X
      nstmt.prepare("DELETE FROM LOC_STK_X WHERE SNPT_TIME = :FSCL_DATE");
      nstmt.setTimestamp("FSCL_DATE", ts);
      nstmt.executeUpdate(); // Execute location stock clean

      // Step 3 : Remove records from WAREH_BST_X
      nstmt.prepare("DELETE FROM WAREH_BST_X WHERE SNPT_TIME = :FSCL_DATE");
      nstmt.setTimestamp("FSCL_DATE", ts);
      nstmt.executeUpdate(); // Execute warehouse box stock clean

      // Step 4 : Remove records from LOC_BST_X
      nstmt.prepare("DELETE FROM LOC_BST_X WHERE SNPT_TIME = :FSCL_DATE");
      nstmt.setTimestamp("FSCL_DATE", ts);
      nstmt.executeUpdate(); // Execute location box stock clean

      // Step 5 : Remove records from WAREH_AST_X
      nstmt.prepare("DELETE FROM WAREH_AST_X WHERE SNPT_TIME = :FSCL_DATE");
      nstmt.setTimestamp("FSCL_DATE", ts);
      nstmt.executeUpdate(); // Execute warehouse asset stock clean

      // Step 6 : Remove records from LOC_AST_X
      nstmt.prepare("DELETE FROM LOC_AST_X WHERE SNPT_TIME = :FSCL_DATE");
      nstmt.setTimestamp("FSCL_DATE", ts);
      nstmt.executeUpdate(); // Execute location asset stock clean

      // Step 7 : Remove the snapshot record
      nstmt.prepare("DELETE FROM WAREH_SNPT WHERE SNPT_TIME = :SNPT_TIME");
      nstmt.setTimestamp("SNPT_TIME", ts);
      nstmt.executeUpdate();


      nstmt.close();

      //BGN CODEC[AuditTrail.WarehouseSnapshot_DELETE]
      Object[] auditdata = new Object[] {ts};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
        null, "WAREHOUSE_SNAPSHOT_DELETE", auditdata);
     //END CODEC[AuditTrail.WarehouseSnapshot_DELETE]
      return true;
    }
    catch(Exception e) {
      ExceptionFormat.format(e, message);
      // Only this method asks for a rollback on failure; generate() returns false without one,
      // leaving any rows already inserted to the transaction's default handling.
      TxUnit.setRollback();
      return false;
    }
  }

}
