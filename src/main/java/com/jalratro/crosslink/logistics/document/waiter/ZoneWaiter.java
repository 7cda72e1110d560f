/*
 * Reads and maintains warehouse zones (WAREH_ZONE) and their locations (WAREH_LOC) on the current
 * transaction connection from TxUnit. The read methods fill caller-supplied record sets:
 * getStructure loads only column layouts, get loads one zone or all zones of a warehouse with
 * their locations, and list loads zones filtered through ProvideHelper. The write methods apply
 * client delta record sets through ResolveHelper, with zones first and locations second, and
 * refuse to delete a location or zone that still has stock in LOC_STK, LOC_AST or LOC_BST. After a
 * successful write they look up the warehouse owner and register a WAREHOUSE download-control
 * entry. Write failures go into errorHolder, mark the transaction for rollback and return false.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.ZoneHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no per-call state beyond constants, so each call prepares its own NamedStatement on
 * TxUnit's connection.
 */
public class ZoneWaiter implements ZoneHome {
  /**
   * Bundle named after this package plus ".Res"; supplies the MSG_ keys used to build the error
   * texts below.
   */
  private static final ResourceBundle messages = ResourceBundle
      .getBundle(ZoneWaiter.class.getPackage().getName() + ".Res");

  /**
   * Ends in a space so callers can append a WHERE clause directly; its column list fixes the
   * layout of every zone record set.
   */
  private static final String zoneSelectSql = "SELECT "
      + "ZONE_ID, ZONE_NUM, ZONE_NAME, FLOOR, LOCATION, DESCRIPTION, DELETED "
      + "FROM WAREH_ZONE ";

  /**
   * The left join adds the zone's ZONE_NUM to each location, which lets get filter locations by
   * zone number through B.ZONE_NUM; a location whose zone row is missing still appears, with a
   * null ZONE_NUM.
   */
  private static final String locSelectSql = "SELECT "
      + "A.LOC_ID, B.ZONE_NUM, A.LOC_NUM, A.LOC_NAME, A.LOC_PROP, "
      + "A.DIMENSION, A.LOCATION, A.DESCRIPTION, A.DELETED "
      + "FROM (WAREH_LOC A LEFT OUTER JOIN WAREH_ZONE B ON(A.ZONE_ID = B.ZONE_ID)) ";

  /**
   * Fills the record sets with column layout only: "WHERE 1 = 2" matches no row, so
   * loadFromResultSet gets metadata and no data. Slot 0 is zones and slot 1 is locations; a null
   * slot skips loading that set.
   */
  public boolean getStructure(VariantHolder<Object> recordSetsHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      if (recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }
      RecordSet zoneRecords = ((RecordSet[]) recordSetsHolder.value)[0];
      RecordSet locRecords = ((RecordSet[]) recordSetsHolder.value)[1];
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare(zoneSelectSql + "WHERE 1 = 2");
      ResultSet rs = statement.executeQuery();
      if (zoneRecords != null) {
        RecordSetHelper.loadFromResultSet(rs, zoneRecords);
      }
      if (locRecords != null) {
        statement.prepare(locSelectSql + "WHERE 1 = 2");
        rs = statement.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, locRecords);
      }
      statement.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * A BigDecimal zoneKey matches ZONE_ID and a String matches ZONE_NUM; any other key, including
   * null, adds no zone filter, so every non-deleted zone of the warehouse is read. A null
   * recordSetsHolder turns the call into an existence test. Returns true when at least one zone
   * row matched.
   */
  public boolean get(BigDecimal warehId, Object zoneKey,
      VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder)
      throws RemoteException {
    try {
      if (recordSetsHolder != null && recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }
      RecordSet zoneRecords = recordSetsHolder == null ? null
          : ((RecordSet[]) recordSetsHolder.value)[0];
      RecordSet locRecords = recordSetsHolder == null ? null
          : ((RecordSet[]) recordSetsHolder.value)[1];
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // Keeps every row whose DELETED is not T; under SQL comparison rules, rows with a null
      // DELETED are dropped as well.
      String zoneClause = "WHERE WAREH_ID = :WAREH_ID AND DELETED <> :DELETED ";
      if (zoneKey instanceof BigDecimal) {
        zoneClause += "AND ZONE_ID = :ZONE_ID ";
      } else if (zoneKey instanceof String) {
        zoneClause += "AND ZONE_NUM = :ZONE_NUM ";
      }
      statement.prepare(zoneSelectSql + zoneClause);
      statement.setBigDecimal("WAREH_ID", warehId);
      statement.setString("DELETED", "T");
      // Uses the same instanceof test as the clause builder, so a parameter is bound only when its
      // placeholder was added.
      if (zoneKey instanceof BigDecimal) {
        statement.setBigDecimal("ZONE_ID", (BigDecimal) zoneKey);
      } else if (zoneKey instanceof String) {
        statement.setString("ZONE_NUM", (String) zoneKey);
      }
      ResultSet rs = statement.executeQuery();
      boolean zoneFound;
      // With a record set, the row count decides; without one, a single rs.next() is enough and
      // the result set is closed at once.
      if (zoneRecords != null) {
        RecordSetHelper.loadFromResultSet(rs, zoneRecords);
        zoneFound = zoneRecords.recordCount() > 0;
      } else {
        zoneFound = rs.next();
        rs.close();
      }
      // Reuses the statement, so WAREH_ID and DELETED must be bound again after the new prepare.
      if (locRecords != null) {
        String locClause = "WHERE A.WAREH_ID = :WAREH_ID AND A.DELETED <> :DELETED ";
        if (zoneKey instanceof BigDecimal) {
          locClause += "AND A.ZONE_ID = :ZONE_ID ";
        } else if (zoneKey instanceof String) {
          locClause += "AND B.ZONE_NUM = :ZONE_NUM ";
        }
        statement.prepare(locSelectSql + locClause
            + "ORDER BY A.WAREH_ID,A.LOC_ID");
        statement.setBigDecimal("WAREH_ID", warehId);
        statement.setString("DELETED", "T");
        if (zoneKey instanceof BigDecimal) {
          statement.setBigDecimal("ZONE_ID", (BigDecimal) zoneKey);
        } else if (zoneKey instanceof String) {
          statement.setString("ZONE_NUM", (String) zoneKey);
        }
        rs = statement.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, locRecords);
      }
      statement.close();
      // Example: zoneKey "A1" with no match formats MSG_UNKNOWN_ZONE_NUM with "A1", and a
      // BigDecimal key uses MSG_UNKNOWN_ZONE_ID. Any key that is not a BigDecimal takes the NUM
      // message. Locations may already be loaded even though false is returned.
      if (!zoneFound) {
        errorHolder.value = MessageFormat
            .format(zoneKey instanceof BigDecimal ? messages
                .getString("MSG_UNKNOWN_ZONE_ID") : messages
                .getString("MSG_UNKNOWN_ZONE_NUM"), zoneKey);
      }
      return zoneFound;
    } catch (Exception e) {
      // Unlike the other methods, get rethrows failures as RemoteException instead of filling
      // errorHolder.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Here recordSetsHolder.value is a single RecordSet, not the two-slot array used by get.
   * ProvideHelper composes the final SQL from the base clause and zoneKey against ZONE_NUM. Only
   * rows with DELETED = F qualify, which is stricter than get's "<> T".
   */
  public boolean list(BigDecimal warehId, Object zoneKey,
      VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder)
      throws RemoteException {
    try {
      RecordSet zoneRecords = (RecordSet) recordSetsHolder.value;
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      String clause = "WAREH_ID = :WAREH_ID AND DELETED = :DELETED";
      ProvideHelper.composeSql(statement, zoneSelectSql, clause, "", "",
          "ZONE_NUM", zoneKey, null);
      statement.setBigDecimal("WAREH_ID", warehId);
      statement.setString("DELETED", "F");
      ResultSet rs = statement.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, zoneRecords);
      statement.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * deltas is a two-element array of DeltaRecordSet, zones then locations. A new ZONE_ID is drawn
   * from SysRefNumberHome and returned in keyHolder. The zone is saved first, then every location
   * row gets its own new LOC_ID and is saved under the same warehouse and zone keys.
   */
  public boolean add(BigDecimal warehId, Object value, Object deltas,
      VariantHolder<Object> keyHolder, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // Set before anything can fail, so the caller sees its own value if the call stops before a
      // ZONE_ID is fetched.
      keyHolder.value = value;
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "WAREH_ZONE";
      helper.childTables = new String[] { "WAREH_LOC" };
      helper.option = 1;
      DeltaRecordSet zoneDeltas = ((DeltaRecordSet[]) deltas)[0];
      DeltaRecordSet locDeltas = ((DeltaRecordSet[]) deltas)[1];
      // Only new record 0 is marked not deleted, so a single new zone per call is assumed.
      zoneDeltas.getNewRecord(0).getField("DELETED").setString("F");
      SysRefNumberHome sysRefNumberHome = WaiterFactory
          .getWaiter(SysRefNumberHome.class);
      BigDecimal zoneId = (BigDecimal) sysRefNumberHome.fetch("ZONE_ID",
          Global.GLOBAL_ID, 1);
      keyHolder.value = zoneId;
      // These key values go to ResolveHelper with the zone rows and stay set for the location save
      // below.
      HashMap foreignKey = new HashMap();
      foreignKey.put("WAREH_ID", warehId);
      foreignKey.put("ZONE_ID", zoneId);
      helper.foreignKeyValues = foreignKey;
      HashMap deletedMarks = new HashMap();
      deletedMarks.put("DELETED", "T");
      helper.deletedMarks = deletedMarks;
      helper.save(zoneDeltas);
      // The helper is reused for locations. Switching the table and clearing childTables while
      // keeping foreignKeyValues and deletedMarks gives every location the same WAREH_ID and
      // ZONE_ID.
      helper.table = "WAREH_LOC";
      helper.childTables = null;
      Object[] locIds = null;
      // fetch returns an array when more than one number is asked for and a single BigDecimal
      // otherwise. Example: 3 locations yield an Object[3], while 1 location yields a BigDecimal
      // that is wrapped into a one-element array.
      if (locDeltas.recordCount() > 1) {
        locIds = (Object[]) sysRefNumberHome.fetch("LOC_ID", Global.GLOBAL_ID,
            locDeltas.recordCount());
      } else {
        BigDecimal locId = (BigDecimal) sysRefNumberHome.fetch("LOC_ID",
            Global.GLOBAL_ID, locDeltas.recordCount());
        locIds = new Object[] { locId };
      }
      // Record i takes number i, so ids are assigned in record order before the save.
      for (int i = 0; i < locDeltas.recordCount(); i++) {
        locDeltas.getNewRecord(i).getField("LOC_ID").setNumber(
            (BigDecimal) locIds[i]);
        locDeltas.getNewRecord(i).getField("DELETED").setString("F");
      }
      helper.save(locDeltas);
      // Copies are made after both saves, so the caller receives the rows with their assigned
      // ZONE_ID and LOC_ID values.
      if (resultHolder != null) {
        DeltaRecordSet[] ds = new DeltaRecordSet[] { new DeltaRecordSet(),
            new DeltaRecordSet() };
        RecordSetHelper.saveToDeltaRecordSet(zoneDeltas, ds[0]);
        RecordSetHelper.saveToDeltaRecordSet(locDeltas, ds[1]);
        resultHolder.value = ds;
      }
      // Owner comes from the SYS_UNIT_CLSF row of type WH for this warehouse; with no row, a null
      // owner is passed on.
      BigDecimal ownerId = null;
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement
          .prepare("SELECT OWNER_ID FROM SYS_UNIT_CLSF WHERE UNIT_ID = :UNIT_ID AND UNIT_TYPE = :UNIT_TYPE");
      statement.setBigDecimal("UNIT_ID", warehId);
      statement.setString("UNIT_TYPE", "WH");
      ResultSet rs = statement.executeQuery();
      if (rs.next()) {
        ownerId = rs.getBigDecimal("OWNER_ID");
      }
      rs.close();
      // The same owner lookup and download registration end add, modify and remove, so any zone
      // change registers the whole warehouse with the warehouse number as both number arguments.
      String warehNum = WaiterFactory
          .getWaiter(SysUnitOwnerHome.class).getNumber(warehId, ownerId);
      SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
          .getWaiter(SysDataExchangePlugInHome.class);
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(
          sysDataExchangePlugInHome.getUnitMap(warehId), ownerId, "WAREHOUSE",
          warehNum, warehNum, "O");
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      // The rollback covers the whole transaction, so a zone already saved is undone together with
      // its locations.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The zone id comes from keyHolder, or from value when keyHolder is empty, and is cast to
   * BigDecimal for the foreign keys. Zone deltas are saved first. Each location delta is then
   * prepared: added rows get a new LOC_ID, and deleted rows are checked for stock before the
   * location save.
   */
  public boolean modify(BigDecimal warehId, Object value, Object deltas,
      VariantHolder<Object> keyHolder, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    // Runs before the try, so a null keyHolder fails with an exception to the caller rather than
    // through errorHolder.
    if (keyHolder.value == null) {
      keyHolder.value = value;
    }
    try {
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "WAREH_ZONE";
      helper.childTables = new String[] { "WAREH_LOC" };
      helper.option = 1;
      DeltaRecordSet zoneDeltas = ((DeltaRecordSet[]) deltas)[0];
      DeltaRecordSet locDeltas = ((DeltaRecordSet[]) deltas)[1];
      HashMap foreignKey = new HashMap();
      foreignKey.put("WAREH_ID", warehId);
      foreignKey.put("ZONE_ID", (BigDecimal) keyHolder.value);
      helper.foreignKeyValues = foreignKey;
      HashMap deletedMarks = new HashMap();
      deletedMarks.put("DELETED", "T");
      helper.deletedMarks = deletedMarks;
      helper.save(zoneDeltas);
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // Prepared once and reused for every deleted location. Any row from the three stock tables
      // with a nonzero quantity marks the location as nonempty. Each branch has its own
      // placeholder name, so all three must be bound.
      statement
          .prepare("SELECT STK_ON_HAND FROM LOC_STK WHERE LOC_ID = :LOC_ID_1 "
              + "AND (STK_ON_HAND <> 0 OR QTY_EXPD <> 0 OR QTY_CMTD <> 0 OR QTY_AST <> 0 OR QTY_BXD <> 0 OR QTY_PCKD <> 0) "
              + "UNION ALL "
              + "SELECT STK_ON_HAND FROM LOC_AST WHERE LOC_ID = :LOC_ID_2 "
              + "AND (STK_ON_HAND <> 0 OR QTY_EXPD <> 0 OR QTY_CMTD <> 0) "
              + "UNION ALL "
              + "SELECT STK_ON_HAND FROM LOC_BST WHERE LOC_ID = :LOC_ID_3 "
              + "AND (STK_ON_HAND <> 0 OR QTY_EXPD <> 0 OR QTY_CMTD <> 0)");
      SysRefNumberHome sysRefNumberHome = WaiterFactory
          .getWaiter(SysRefNumberHome.class);
      helper.table = "WAREH_LOC";
      helper.childTables = null;
      // Rows in any other state pass through unchanged to the save below.
      for (int i = 0; i < locDeltas.recordCount(); i++) {
        // state 1: added record, state 3: deleted record
        if (locDeltas.getState(i) == 1) {
          // Numbers are fetched one per added row here, unlike the batch fetch in add.
          BigDecimal locId = (BigDecimal) sysRefNumberHome.fetch("LOC_ID",
              Global.GLOBAL_ID, 1);
          locDeltas.getNewRecord(i).getField("LOC_ID").setNumber(locId);
          locDeltas.getNewRecord(i).getField("DELETED").setString("F");
        } else if (locDeltas.getState(i) == 3) {
          BigDecimal locId = locDeltas.getNewRecord(i).getField("LOC_ID")
              .getNumber();
          String locNum = locDeltas.getNewRecord(i).getField("LOC_NUM")
              .getString();
          statement.setBigDecimal("LOC_ID_1", locId);
          statement.setBigDecimal("LOC_ID_2", locId);
          statement.setBigDecimal("LOC_ID_3", locId);
          RecordSet rs = new RecordSet();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
          // Example: a location with STK_ON_HAND 0 but QTY_CMTD 2 in LOC_STK returns one row, so
          // the exception names its LOC_NUM. The catch then rolls back the zone save already made.
          if (rs.recordCount() > 0) {
            throw new Exception(MessageFormat.format(messages
                .getString("MSG_LOCATION_CAN_NOT_BE_DELETED_WHEN_NONEMPTY"),
                locNum));
          }
        }
      }
      helper.save(locDeltas);
      BigDecimal ownerId = null;
      // Reuses the stock-check statement for the owner lookup after the loop.
      statement
          .prepare("SELECT OWNER_ID FROM SYS_UNIT_CLSF WHERE UNIT_ID = :UNIT_ID AND UNIT_TYPE = :UNIT_TYPE");
      statement.setBigDecimal("UNIT_ID", warehId);
      statement.setString("UNIT_TYPE", "WH");
      ResultSet rs = statement.executeQuery();
      if (rs.next()) {
        ownerId = rs.getBigDecimal("OWNER_ID");
      }
      rs.close();
      String warehNum = WaiterFactory
          .getWaiter(SysUnitOwnerHome.class).getNumber(warehId, ownerId);
      SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
          .getWaiter(SysDataExchangePlugInHome.class);
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(
          sysDataExchangePlugInHome.getUnitMap(warehId), ownerId, "WAREHOUSE",
          warehNum, warehNum, "O");
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * zoneKey must be a BigDecimal zone id. Stock is checked across every location of the zone by
   * joining each stock table to WAREH_LOC. If none is found, ResolveHelper removes the zone by key
   * with WAREH_LOC as child table and the DELETED mark; what happens to the rows is up to the
   * helper.
   */
  public boolean remove(BigDecimal warehId, Object zoneKey,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      BigDecimal zoneId = (BigDecimal) zoneKey;
      statement
          .prepare("SELECT A.STK_ON_HAND FROM LOC_STK A INNER JOIN WAREH_LOC B "
              + "ON (A.LOC_ID = B.LOC_ID) "
              + "WHERE B.ZONE_ID = :ZONE_ID_1 "
              + "AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0 OR A.QTY_CMTD <> 0 OR A.QTY_AST <> 0 OR A.QTY_BXD <> 0 OR A.QTY_PCKD <> 0) "
              + "UNION ALL "
              + "SELECT A.STK_ON_HAND FROM LOC_AST A INNER JOIN WAREH_LOC B "
              + "ON (A.LOC_ID = B.LOC_ID) "
              + "WHERE B.ZONE_ID = :ZONE_ID_2 "
              + "AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0 OR A.QTY_CMTD <> 0) "
              + "UNION ALL "
              + "SELECT A.STK_ON_HAND FROM LOC_BST A INNER JOIN WAREH_LOC B "
              + "ON (A.LOC_ID = B.LOC_ID) "
              + "WHERE B.ZONE_ID = :ZONE_ID_3 "
              + "AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0 OR A.QTY_CMTD <> 0)");
      statement.setBigDecimal("ZONE_ID_1", zoneId);
      statement.setBigDecimal("ZONE_ID_2", zoneId);
      statement.setBigDecimal("ZONE_ID_3", zoneId);
      RecordSet rs = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
      if (rs.recordCount() > 0) {
        // The zone number for the message comes through the ZoneHome waiter's getNumber, which
        // yields "#" when the zone has no row.
        throw new Exception(MessageFormat.format(messages
            .getString("MSG_ZONE_CAN_NOT_BE_DELETED_WHEN_NONEMPTY"),
            WaiterFactory.getWaiter(ZoneHome.class)
                .getNumber(zoneId)));
      }
      helper.table = "WAREH_ZONE";
      helper.childTables = new String[] { "WAREH_LOC" };
      helper.option = 1;
      HashMap deletedMarks = new HashMap();
      deletedMarks.put("DELETED", "T");
      helper.deletedMarks = deletedMarks;
      helper.removeByKey(zoneKey);
      BigDecimal ownerId = null;
      statement
          .prepare("SELECT OWNER_ID FROM SYS_UNIT_CLSF WHERE UNIT_ID = :UNIT_ID AND UNIT_TYPE = :UNIT_TYPE");
      statement.setBigDecimal("UNIT_ID", warehId);
      statement.setString("UNIT_TYPE", "WH");
      ResultSet srs = statement.executeQuery();
      if (srs.next()) {
        ownerId = srs.getBigDecimal("OWNER_ID");
      }
      srs.close();
      // Closed here because remove does no further queries on this statement.
      statement.close();
      String warehNum = WaiterFactory
          .getWaiter(SysUnitOwnerHome.class).getNumber(warehId, ownerId);
      SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory
          .getWaiter(SysDataExchangePlugInHome.class);
      WaiterFactory
          .getWaiter(SysDownloadControlHome.class).register(
          sysDataExchangePlugInHome.getUnitMap(warehId), ownerId, "WAREHOUSE",
          warehNum, warehNum, "O");
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Returns the zone's ZONE_NUM, or "#" when no row matches. The DELETED flag is not checked, so
   * zones marked deleted still return their number. Failures are rethrown as IllogicException
   * carrying only the original message.
   */
  public String getNumber(BigDecimal zoneId) throws Exception {
    try {
      String zoneNum = "#";
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement
          .prepare("SELECT ZONE_NUM FROM WAREH_ZONE WHERE ZONE_ID = :ZONE_ID");
      statement.setBigDecimal("ZONE_ID", zoneId);
      ResultSet rs = statement.executeQuery();
      if (rs.next()) {
        zoneNum = rs.getString("ZONE_NUM");
      }
      rs.close();
      return zoneNum;
    } catch (Exception e) {
      throw new IllogicException(e.getMessage());
    }
  }
}
