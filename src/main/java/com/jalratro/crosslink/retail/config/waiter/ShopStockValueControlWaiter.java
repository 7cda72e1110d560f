/*
 * Reads and saves per-unit stock value limits (maximum, minimum, best) keyed by two shop
 * properties and three product properties in table SHOP_STK_V_CTRL. Every method first reads the
 * GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED parameter and picks one of two query shapes: the joined
 * query, which overlays a unit's own limits on the global rows, or the plain query over the unit's
 * own rows. getStructure, get and list fill a RecordSet through NamedStatement and
 * RecordSetHelper. flush checks permissions, may rewrite row states, and saves through
 * ResolveHelper. All database work uses the transaction connection from TxUnit.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.ShopStockValueControlHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The unit is the session topic OWNER_ID everywhere except get, which takes it from its key; on
 * failure getStructure, list and flush return false with a message, while get throws
 * RemoteException.
 */
public class ShopStockValueControlWaiter implements ShopStockValueControlHome {

  /**
   * A holds the global rows (filtered to Global.GLOBAL_ID by callers) and B the unit's override on
   * the same five key columns; each $IIF$ column takes the unit value when present, so
   * DFLT_MAX_VAL 100 with UNIT_MAX_VAL null gives MAX_VAL 100, and UNIT_MAX_VAL 80 gives 80.
   */
  private final static String joinedControlQuery = "SELECT A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, A.MAX_VAL AS DFLT_MAX_VAL, A.MIN_VAL AS DFLT_MIN_VAL, A.BEST_VAL AS DFLT_BEST_VAL, "
      + " B.MAX_VAL AS UNIT_MAX_VAL, B.MIN_VAL AS UNIT_MIN_VAL, B.BEST_VAL AS UNIT_BEST_VAL, "
      + " $IIF$(B.MAX_VAL IS NULL, A.MAX_VAL, B.MAX_VAL) AS MAX_VAL, $IIF$(B.MIN_VAL IS NULL, A.MIN_VAL, B.MIN_VAL) AS MIN_VAL, $IIF$(B.BEST_VAL IS NULL, A.BEST_VAL, B.BEST_VAL) AS BEST_VAL "
      + "FROM SHOP_STK_V_CTRL A LEFT OUTER JOIN SHOP_STK_V_CTRL B ON (B.UNIT_ID = :UNIT_ID_1 AND A.SHOP_PROP_1 = B.SHOP_PROP_1"
      + " AND A.SHOP_PROP_2 = B.SHOP_PROP_2 AND A.PROD_PROP_1 = B.PROD_PROP_1 AND A.PROD_PROP_2 = B.PROD_PROP_2"
      + " AND A.PROD_PROP_3 = B.PROD_PROP_3)";

  /**
   * Callers append their own WHERE clause, which is why the query ends in a space.
   */
  private final static String plainControlQuery = "SELECT SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3, MAX_VAL, MIN_VAL, BEST_VAL FROM SHOP_STK_V_CTRL ";

  // ShopStockValueControlHome implementations:

  // Get a structure of RecordSet for interactive use.
  public boolean getStructure(VariantHolder<Object> recordSetHolder,
      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      if (recordSetHolder.value == null) {
        recordSetHolder.value = new TransientRecordSet();
      }
      RecordSet recordSet = (RecordSet) recordSetHolder.value;
      // Only the joined query needs the unit id here, to bind B's join condition.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      boolean globalControlEnabled = BoolStr.getBoolean(sysParameterHome.getValue("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED"));
      Connection connection = TxUnit.getConnection();
      NamedStatement namedStatement = new NamedStatement(connection);
      if (globalControlEnabled) {
        // The condition 1 = 2 matches no row, so the result set carries only the column layout
        // that loadFromResultSet copies into the record set.
        namedStatement.prepare(joinedControlQuery + " WHERE 1 = 2");
        namedStatement.setBigDecimal("UNIT_ID_1", ownerId);
      } else {
        namedStatement.prepare(plainControlQuery + " WHERE 1 = 2");
      }
      ResultSet resultSet = namedStatement.executeQuery();
      RecordSetHelper.loadFromResultSet(resultSet, recordSet);
      namedStatement.close();
      return true;
    } catch (Exception exception) {
      // The exception text goes to messageHolder instead of being thrown, so callers test the
      // boolean result.
      ExceptionFormat.format(exception, messageHolder);
      return false;
    }
  }

  // Get one record with specified key in RecordSet.
  public boolean get(Object key, VariantHolder<Object> recordSetHolder, VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // The key must be an Object[] of six entries in this order: unit id, SHOP_PROP_1,
      // SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3; a shorter array or other types fail
      // the casts and surface as RemoteException.
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String shopProp1 = (String) ((Object[]) key)[1];
      String shopProp2 = (String) ((Object[]) key)[2];
      String prodProp1 = (String) ((Object[]) key)[3];
      String prodProp2 = (String) ((Object[]) key)[4];
      String prodProp3 = (String) ((Object[]) key)[5];
      // A null holder asks only whether the row exists; nothing is loaded then.
      if (recordSetHolder != null && recordSetHolder.value == null) {
        recordSetHolder.value = new TransientRecordSet();
      }
      RecordSet recordSet = (recordSetHolder != null) ? (RecordSet) recordSetHolder.value : null;
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      boolean globalControlEnabled = BoolStr.getBoolean(sysParameterHome.getValue("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED"));
      Connection connection = TxUnit.getConnection();
      NamedStatement namedStatement = new NamedStatement(connection);
      // In global mode A is pinned to the global row and the key's unit id binds B, so the result
      // shows the global defaults with this unit's overrides.
      if (globalControlEnabled) {
        namedStatement.prepare(joinedControlQuery + " WHERE A.UNIT_ID = :UNIT_ID_2"
            + " AND A.SHOP_PROP_1 = :SHOP_PROP_1 AND A.SHOP_PROP_2 = :SHOP_PROP_2"
            + " AND A.PROD_PROP_1 = :PROD_PROP_1 AND A.PROD_PROP_2 = :PROD_PROP_2"
            + " AND A.PROD_PROP_3 = :PROD_PROP_3 ");
        namedStatement.setBigDecimal("UNIT_ID_1", unitId);
        namedStatement.setBigDecimal("UNIT_ID_2", Global.GLOBAL_ID); // For global record
      } else {
        namedStatement
            .prepare(plainControlQuery
                + " WHERE UNIT_ID = :UNIT_ID AND SHOP_PROP_1 = :SHOP_PROP_1"
                + " AND SHOP_PROP_2 = :SHOP_PROP_2 AND PROD_PROP_1 = :PROD_PROP_1"
                + " AND PROD_PROP_2 = :PROD_PROP_2"
                + " AND PROD_PROP_3 = :PROD_PROP_3 ");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
      }
      namedStatement.setString("SHOP_PROP_1", shopProp1);
      namedStatement.setString("SHOP_PROP_2", shopProp2);
      namedStatement.setString("PROD_PROP_1", prodProp1);
      namedStatement.setString("PROD_PROP_2", prodProp2);
      namedStatement.setString("PROD_PROP_3", prodProp3);
      ResultSet resultSet = namedStatement.executeQuery();
      boolean found;
      // With a record set, found comes from the loaded row count; without one, a single next()
      // call is enough to test existence.
      if (recordSet != null) {
        RecordSetHelper.loadFromResultSet(resultSet, recordSet);
        found = recordSet.recordCount() > 0;
      } else {
        found = resultSet.next();
        resultSet.close();
      }
      namedStatement.close();
      // The not-found message names the table caption and joins the five properties with colons,
      // for example S1:S2:P1:P2:P3; the unit id is not part of it.
      if (!found) {
        messageHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                .getCaption("SHOP_STK_V_CTRL"), shopProp1 + ":" + shopProp2 + ":" + prodProp1 + ":"
                + prodProp2 + ":" + prodProp3);
      }
      return found;
    } catch (Exception exception) {
      // Unlike the other methods, failures here are thrown rather than reported through
      // messageHolder.
      throw new RemoteException(ExceptionFormat.format(exception));
    }
  }

  // Get all records selected by criteria and orders in RecordSet.
  public boolean list(Object criteria, VariantHolder<Object> recordSetHolder,
      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      RecordSet recordSet = (RecordSet) recordSetHolder.value;
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      // Make column map:
      Map<String, String> columnMap = new HashMap<String, String>();
      // The joined query has every key column in both A and B, so criteria column names are mapped
      // to the A alias to stay unambiguous; the plain query passes null instead.
      columnMap.put("SHOP_PROP_1", "A.SHOP_PROP_1");
      columnMap.put("SHOP_PROP_2", "A.SHOP_PROP_2");
      columnMap.put("PROD_PROP_1", "A.PROD_PROP_1");
      columnMap.put("PROD_PROP_2", "A.PROD_PROP_2");
      columnMap.put("PROD_PROP_3", "A.PROD_PROP_3");
            
      // Validate user's role:
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
          null, "SHOP_STOCK_VALUE_CONTROL_VIEW", Global.UNKNOWN_ID, messageHolder)) {
        // Throwing routes the validator's message through the catch, so no query runs and list
        // returns false.
        throw new Exception(messageHolder.value);
      }
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      boolean globalControlEnabled = BoolStr.getBoolean(sysParameterHome.getValue("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED"));
      Connection connection = TxUnit.getConnection();
      NamedStatement namedStatement = new NamedStatement(connection);
      // composeSql combines the base query, the fixed unit filter, the caller's criteria and the
      // key column list into one statement; the bound unit parameters must match the names used in
      // that filter and in joinedControlQuery.
      if (globalControlEnabled) {
        ProvideHelper.composeSql(namedStatement,
            joinedControlQuery,
            "A.UNIT_ID = :UNIT_ID_2", "", "",
            "A.SHOP_PROP_1, A.SHOP_PROP_2, A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3",
            criteria, columnMap);
        namedStatement.setBigDecimal("UNIT_ID_1", ownerId);
        namedStatement.setBigDecimal("UNIT_ID_2", Global.GLOBAL_ID); // For global record
      } else {
        ProvideHelper.composeSql(namedStatement,
            plainControlQuery,
            "UNIT_ID = :UNIT_ID", "", "",
            "SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, PROD_PROP_3",
            criteria, null);
        namedStatement.setBigDecimal("UNIT_ID", ownerId);
      }
      ResultSet resultSet = namedStatement.executeQuery();
      // The record set comes straight from the holder, so the caller must supply one; a null
      // holder value fails here and is reported as a false result.
      RecordSetHelper.loadFromResultSet(resultSet, recordSet);
      namedStatement.close();
      return true;
    } catch (Exception exception) {
      ExceptionFormat.format(exception, messageHolder);
      return false;
    }
  }

  // Resolve DeltaRecordSet of ShopStockValueControl.
  public boolean flush(Object deltaInput, VariantHolder<Object> deltaHolder,
      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      // States read below are 1 for added, 2 for modified and 3 for removed rows, matching the
      // ADD, MODIFY and DELETE permissions checked for them.
      DeltaRecordSet deltaRecordSet = (DeltaRecordSet) deltaInput;
      // Get waiters:
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = WaiterFactory
          .getWaiter(SysParameterHome.class);
      boolean globalControlEnabled = BoolStr.getBoolean(sysParameterHome.getValue("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED"));
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      // Saved rows go to SHOP_STK_V_CTRL on the transaction connection, so a later rollback undoes
      // them together with other work in the same unit.
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "SHOP_STK_V_CTRL";
      resolveHelper.option = 1;
      // In global mode the user edits only the unit's overrides of global rows, so the client
      // sends every change as a modification; one MODIFY permission covers all of it, and states
      // are then rebuilt per row.
      if (globalControlEnabled) {
        if (!sysUserPaHome.validate(null,
            "SHOP_STOCK_VALUE_CONTROL_MODIFY",
            Global.UNKNOWN_ID, messageHolder)) {
          throw new Exception(messageHolder.value);
        }
        Map<String, String> map = new HashMap<String, String>();
        // Rebuild delta state:
        for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
          // Only modified rows are inspected; the old record shows whether the unit had an
          // override row before the edit.
          if (deltaRecordSet.getState(i) == 2) {
            boolean isNewMaxNull = deltaRecordSet.getNewRecord(i).getField("UNIT_MAX_VAL").isNull();
            boolean isOldMaxNull = deltaRecordSet.getOldRecord(i).getField("UNIT_MAX_VAL").isNull();
            boolean isNewMinNull = deltaRecordSet.getNewRecord(i).getField("UNIT_MIN_VAL").isNull();
            boolean isOldMinNull = deltaRecordSet.getOldRecord(i).getField("UNIT_MIN_VAL").isNull();
            boolean isNewBestNull = deltaRecordSet.getNewRecord(i).getField("UNIT_BEST_VAL").isNull();
            boolean isOldBestNull = deltaRecordSet.getOldRecord(i).getField("UNIT_BEST_VAL").isNull();
            
            BigDecimal UnitMaxValNew = deltaRecordSet.getNewRecord(i).getField("UNIT_MAX_VAL").getNumber();
            BigDecimal UnitMaxValOld = deltaRecordSet.getOldRecord(i).getField("UNIT_MAX_VAL").getNumber();
            BigDecimal UnitMinValNew = deltaRecordSet.getNewRecord(i).getField("UNIT_MIN_VAL").getNumber();
            BigDecimal UnitMinValOld = deltaRecordSet.getOldRecord(i).getField("UNIT_MIN_VAL").getNumber();
            BigDecimal UnitBestValNew = deltaRecordSet.getNewRecord(i).getField("UNIT_BEST_VAL").getNumber();
            BigDecimal UnitBestValOld = deltaRecordSet.getOldRecord(i).getField("UNIT_BEST_VAL").getNumber();
           
            // Each flag is true only when both old and new unit values are non-null and compare
            // equal, for example old 50 and new 50.
            boolean isMaxValModified = (!isOldMaxNull && !isNewMaxNull && UnitMaxValOld.compareTo(UnitMaxValNew) == 0);
            boolean isMinValModified = (!isOldMinNull && !isNewMinNull && UnitMinValOld.compareTo(UnitMinValNew) == 0);
            boolean isBestValModified = (!isOldBestNull && !isNewBestNull && UnitBestValOld.compareTo(UnitBestValNew) == 0);
            
            // Example: old unit values all null and new UNIT_MAX_VAL 50 gives state 1, so a new
            // override row is inserted for the unit.
            if (isOldMaxNull && isOldMinNull && isOldBestNull
                && (!isNewMaxNull || !isNewMinNull || !isNewBestNull)) { // No unit value before: the unit record is added
              deltaRecordSet.setState(i,
                  1);
            } else if ((isOldMaxNull && isOldMinNull && isOldBestNull)
                || !isNewMaxNull || !isNewMinNull || !isNewBestNull) {
              // Unit values remain: kept as modified when a limit equals its old value
              if (isMaxValModified || isMinValModified
                  || isBestValModified) {
                deltaRecordSet.setState(i,
                    2);
              }
            } else {
              // All unit values are cleared: the unit record is removed
              deltaRecordSet.setState(i,
                  3);
            }
          }
        }
        
        // Pairs each stored limit column with its UNIT_ field, so the unit's own values are what
        // gets written, not the merged MAX_VAL, MIN_VAL and BEST_VAL shown to the user.
        map.put("MAX_VAL", "UNIT_MAX_VAL");
        map.put("MIN_VAL", "UNIT_MIN_VAL");
        map.put("BEST_VAL", "UNIT_BEST_VAL");
        resolveHelper.map = map;
      } else {
        // Validate user's permissions:
        boolean isAdded = false;
        boolean isModified = false;
        boolean isRemoved = false;
        // Each permission is validated at most once per flush, on the first row in that state; ten
        // modified rows cause one MODIFY check, and the loop stops early once all three were
        // checked.
        for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
          if ((deltaRecordSet.getState(i) == 1) && !isAdded) {
            if (!sysUserPaHome.validate(null,
                "SHOP_STOCK_VALUE_CONTROL_ADD",
                Global.UNKNOWN_ID, messageHolder)) {
              throw new Exception(messageHolder.value);
            }
            isAdded = true;
          }
          if ((deltaRecordSet.getState(i) == 2)
              && !isModified) {
            if (!sysUserPaHome.validate(null,
                "SHOP_STOCK_VALUE_CONTROL_MODIFY",
                Global.UNKNOWN_ID, messageHolder)) {
              throw new Exception(messageHolder.value);
            }
            isModified = true;
          }
          if ((deltaRecordSet.getState(i) == 3)
              && !isRemoved) {
            if (!sysUserPaHome.validate(null,
                "SHOP_STOCK_VALUE_CONTROL_DELETE",
                Global.UNKNOWN_ID, messageHolder)) {
              throw new Exception(messageHolder.value);
            }
            isRemoved = true;
          }
          if (isAdded && isModified && isRemoved) {
            break;
          }
        }
      }
      // Every saved row is given the session unit's UNIT_ID, so a client cannot save rows for
      // another unit through this path.
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("UNIT_ID", ownerId);
      resolveHelper.foreignKeyValues = map;
      // Saving runs after all state rewrites, so ResolveHelper sees inserts and deletes where the
      // global branch turned modifications into them.
      resolveHelper.save(deltaRecordSet);
      // Return merged ShopStockValueControl:
      DeltaRecordSet newDeltaRecordSet = new DeltaRecordSet();
      // The saved delta is copied into a fresh DeltaRecordSet and handed back so the client can
      // merge the result.
      RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, newDeltaRecordSet);
      deltaHolder.value = newDeltaRecordSet;
      SysAuditHome sysAuditHome = WaiterFactory
          .getWaiter(SysAuditHome.class);
      // Only removed rows are audited, each with the session's OWNER_CODE and the row's limit
      // values from its new record.
      for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
        if (deltaRecordSet.getState(i) == 3) {
          sysAuditHome
              .audit(
                  null,
                  "SHOP_STOCK_VALUE_CONTROL_DELETE",
                  new Object[] {
                      WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                      deltaRecordSet.getNewRecord(i).getField("MAX_VAL")
                          .getNumber(),
                      deltaRecordSet.getNewRecord(i).getField("MIN_VAL")
                          .getNumber(),
                      deltaRecordSet.getNewRecord(i).getField("MIN_VAL")
                          .getNumber() });
        }
      }
      return true;
    } catch (Exception exception) {
      ExceptionFormat.format(exception, messageHolder);
      // Rollback marks the whole transaction, so rows already saved before the failure are not
      // kept.
      TxUnit.setRollback(); // Rollback on exceptions.
      return false;
    }
  }
}
