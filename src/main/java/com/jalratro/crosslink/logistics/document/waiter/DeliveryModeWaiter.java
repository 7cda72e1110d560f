/*
 * Reads and writes the delivery-mode settings of one warehouse, which are rows of WAREH_DMODE
 * keyed by WAREH_ID and DELIV_MODE. Each method takes its connection from TxUnit and reuses the
 * shared column list in deliveryModeQuery, so all of them return record sets with the same
 * columns. getStructure yields an empty set with those columns. get and list load rows for a
 * warehouse, and flush saves an edited delta. After the save, flush looks up the warehouse's owner
 * and registers a "WAREHOUSE" download entry for it.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.DeliveryModeHome;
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
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class DeliveryModeWaiter implements DeliveryModeHome {

  public DeliveryModeWaiter() {
  }

  /**
   * This query has no WHERE clause, so each method appends its own filter. The string ends in a
   * space so the appended text joins cleanly.
   */
  private static final String deliveryModeQuery = "SELECT "
            + "WAREH_ID, "
            + "DELIV_MODE, "
            + "AUTO_EXEC, "
            + "PICK_REQD, "
            + "RCK_REQD, "
            + "BOX_REQD, "
            + "BOX_SCHD, "
            + "DIFF_MTRD, "
            + "DIFF_CTRL, "
            + "MNL_RWD, "
            + "INST_STL, "
            + "FIXED_UNIT_PRICE, "
            + "RCV_UNIT_REQD, "
            + "RCV_WAREH_REQD "
        + "FROM "
            + "WAREH_DMODE ";

  /**
   * Fills dataHolder with column definitions only. If the holder is empty, a new
   * TransientRecordSet is created first. Errors are reported through errorHolder and a false
   * return, not by throwing.
   */
  public boolean getStructure(VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder) throws RemoteException {
    try {
      if (dataHolder.value == null) {
        dataHolder.value = new TransientRecordSet();
      }

      RecordSet deliveryMode = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();

      NamedStatement dbStmt = new NamedStatement(db);
      // The condition 1 = 2 matches no row, so the load brings over only the column layout of the
      // query.
      dbStmt.prepare(deliveryModeQuery + "WHERE 1 = 2");

      RecordSetHelper.loadFromResultSet(dbStmt.executeQuery(), deliveryMode);

      dbStmt.close();

      return true;
      
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Looks up one mode by warehouse and mode code. delivMode must be a String, or the cast fails
   * and the failure is rethrown as a RemoteException. If dataHolder is null, the method only
   * checks that the row exists and loads nothing.
   */
  public boolean get(BigDecimal whId, Object delivMode, VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder) throws RemoteException {
    try {
      String deliveryMode = (String) delivMode;

      if (dataHolder != null && dataHolder.value == null) {
        dataHolder.value = new TransientRecordSet();
      }

      RecordSet deliveryModeRS = dataHolder != null ?
                                (RecordSet) dataHolder.value : null;

      boolean found = false;

      Connection db = TxUnit.getConnection();
      NamedStatement dbStmt = new NamedStatement(db);
      dbStmt.prepare(deliveryModeQuery + "WHERE WAREH_ID = :WAREH_ID AND DELIV_MODE = :DELIV_MODE");
      dbStmt.setBigDecimal("WAREH_ID", whId);
      dbStmt.setString("DELIV_MODE", deliveryMode);

      ResultSet dbRS = dbStmt.executeQuery();

      // With a record set, a match means at least one row was loaded. Without one, a single next()
      // call is enough to answer.
      if (deliveryModeRS != null) {
        RecordSetHelper.loadFromResultSet(dbRS, deliveryModeRS);

        found = deliveryModeRS.recordCount() > 0;
      } else {
        found = dbRS.next();
        dbRS.close();
      }

      dbStmt.close();

      // A miss returns false and does not throw. The message joins the table caption with the
      // warehouse unit code, a colon and the mode's code description, so errorHolder must be
      // non-null in this case.
      if (!found)
        errorHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("WAREH_DMODE"),
            WaiterFactory.getWaiter(SysUnitHome.class).getCode(whId) + ":" +
            WaiterFactory.getWaiter(SysCodeHome.class).getCodeDescription(
                "DELIV_MODE", (String) delivMode));

      return found;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Loads every mode of the warehouse, sorted by WAREH_ID then DELIV_MODE, with extentCook passed
   * through to composeSql. dataHolder.value must already hold a RecordSet, because none is created
   * here.
   */
  public boolean list(BigDecimal whId, Object extentCook, VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder) throws RemoteException {
    try {
      RecordSet deliveryModeRS = (RecordSet) dataHolder.value;

      NamedStatement dbStmt = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(dbStmt, deliveryModeQuery, "WAREH_ID = :WAREH_ID", "", "", "WAREH_ID,DELIV_MODE", extentCook, null);

      dbStmt.setBigDecimal("WAREH_ID", whId);

      ResultSet dbRS = dbStmt.executeQuery();

      RecordSetHelper.loadFromResultSet(dbRS, deliveryModeRS);

      dbStmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Saves the delta to WAREH_DMODE, then registers a download for the warehouse owner. deltas must
   * be a DeltaRecordSet. Any failure, even one that occurs after the save has already run, leads
   * to TxUnit.setRollback and a false return.
   */
  public boolean flush(BigDecimal whId, Object deltas, VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder) throws RemoteException {
    try {
      ResolveHelper resolver = new ResolveHelper();

      resolver.db = TxUnit.getConnection();
      resolver.table = "WAREH_DMODE";
      resolver.option = 1;

      DeltaRecordSet changes = (DeltaRecordSet) deltas;

      //save the delta
      Map<String, BigDecimal> props = new HashMap<String, BigDecimal>();
      // WAREH_ID is handed to the resolver as a foreign-key value, so the rows are saved under
      // this warehouse.
      props.put("WAREH_ID", whId);

      resolver.foreignKeyValues = (HashMap) props;
      
      resolver.save(changes);

      // If a holder is given, it receives a fresh DeltaRecordSet copied from the saved changes. A
      // null holder skips the copy.
      if (dataHolder != null) {
        DeltaRecordSet newChanges = new DeltaRecordSet();

        RecordSetHelper.saveToDeltaRecordSet(changes, newChanges);

        dataHolder.value = newChanges;
      }

      BigDecimal ownerId = null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Finds the owner of the unit whose type is "WH" and whose id is whId. If no row matches,
      // ownerId stays null and is still passed to getNumber and register below.
      ns.prepare("SELECT OWNER_ID FROM SYS_UNIT_CLSF WHERE UNIT_ID = :UNIT_ID AND UNIT_TYPE = :UNIT_TYPE");
      ns.setBigDecimal("UNIT_ID", whId);
      ns.setString("UNIT_TYPE", "WH");

      ResultSet rs = ns.executeQuery();

      if (rs.next()) {
        ownerId = rs.getBigDecimal("OWNER_ID");
      }

      rs.close();
      ns.close();

      String ownerNum = WaiterFactory.getWaiter(
                        SysUnitOwnerHome.class).getNumber(whId, ownerId);

      //plug-in download
      SysDataExchangePlugInHome plugIn = WaiterFactory.getWaiter(
                                        SysDataExchangePlugInHome.class);

      // The registration passes the plug-in's unit map for this warehouse, the owner id, the
      // "WAREHOUSE" kind, the owner number twice and "O".
      SysDownloadControlHome dc = WaiterFactory.getWaiter(
          SysDownloadControlHome.class);

      //Register record for the main table
      dc.register(plugIn.getUnitMap(whId), ownerId, "WAREHOUSE", ownerNum, ownerNum, "O");
    } catch (Exception e) {
      // The error text is formatted into errorHolder before the rollback call.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }

    return true;
  }
}
