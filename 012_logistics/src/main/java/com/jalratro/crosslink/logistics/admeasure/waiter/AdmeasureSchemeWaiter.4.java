package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

/**
 * Admeasure scheme waiter: the add, modify and remove operations that save or
 * delete admeasure scheme records and their child record sets.
 */
public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {

  /**
   * Saves a new scheme. recordSets must be a DeltaRecordSet[] of at least six entries in the order
   * master, warehouses, vendees, shops, tasks, product classes. Any exception, including a bad
   * cast or short array, is reported through error with a false return and the transaction marked
   * for rollback.
   */
  @SuppressWarnings("unchecked")
  public boolean add(Object data, Object recordSets,
		VariantHolder<Object> key, VariantHolder<Object> resultRecordSets,
		VariantHolder<String> error) throws RemoteException {
    try {
      // admSet must not be null, because recordCount is called on it below. The other five may be
      // null.
      DeltaRecordSet admSet = ((DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet warehSet = ((DeltaRecordSet[]) recordSets)[1];
      DeltaRecordSet vdeSet = ((DeltaRecordSet[]) recordSets)[2];
      DeltaRecordSet shopSet = ((DeltaRecordSet[]) recordSets)[3];
      DeltaRecordSet taskSet = ((DeltaRecordSet[]) recordSets)[4];
      DeltaRecordSet prodClsSet = ((DeltaRecordSet[]) recordSets)[5];

      // The master record must be a single new record
      if (admSet.recordCount() != 1 ||
          admSet.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // The scheme number is fetched before anything is saved. key.value is therefore already set
      // when a later save fails and the method returns false.
      String admNum = (String) ( (SysRefNumberHome) WaiterFactory.getWaiter(
          SysRefNumberHome.class)).fetch("ADM_NUM", unitId, 1);
      key.value = new Object[] {unitId, admNum};
      Date opTime = ( (SysInformationHome) WaiterFactory.getWaiter(
          SysInformationHome.class)).now();

      // The operator and operation time are stamped on the new record so the saved row carries the
      // caller's user and the server time, not client values.
      admSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      admSet.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

      // Resolve record sets
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "ADM";
      helper.childTables = new String[] {
                            "ADM_WAREH", "ADM_VDE", "ADM_SHOP", "ADM_TASK",
                            "ADM_PROD_CLS"};
      // The same helper and foreign key map are reused for every child save below. Only table and
      // childTables change between saves.
      helper.option = 1;
      HashMap<String,Object> foreignKeyValues = new HashMap<String,Object>();
      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("ADM_NUM", admNum);
      // Every save on this helper receives the owner unit and the freshly fetched scheme number
      // under the names UNIT_ID and ADM_NUM.
      helper.foreignKeyValues = foreignKeyValues;
      helper.save(admSet);

      // A null or empty child set is skipped, so a scheme may be added with no rows in any child
      // table.
      if (warehSet != null && warehSet.recordCount() > 0) {
        helper.table = "ADM_WAREH";
        // childTables is cleared so a child save does not carry the master's child list into its
        // own table.
        helper.childTables = null;
        helper.save(warehSet);
      }
      if (vdeSet != null && vdeSet.recordCount() > 0) {
        helper.table = "ADM_VDE";
        helper.childTables = null;
        helper.save(vdeSet);
      }
      if (shopSet != null && shopSet.recordCount() > 0) {
        helper.table = "ADM_SHOP";
        helper.childTables = null;
        helper.save(shopSet);
      }
      if (taskSet != null && taskSet.recordCount() > 0) {
        helper.table = "ADM_TASK";
        helper.childTables = null;
        helper.save(taskSet);
      }
      if (prodClsSet != null && prodClsSet.recordCount() > 0) {
        helper.table = "ADM_PROD_CLS";
        helper.childTables = null;
        helper.save(prodClsSet);
      }

      // Fill record set for returning
      if (resultRecordSets != null) {
        // The returned array keeps the input positions. A null input set leaves a null slot at the
        // same index.
        DeltaRecordSet[] recordSetArray = new DeltaRecordSet[6];
        if (admSet != null) {
          recordSetArray[0] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(admSet, recordSetArray[0]);
        }
        if (warehSet != null) {
          recordSetArray[1] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(warehSet, recordSetArray[1]);
        }
        if (vdeSet != null) {
          recordSetArray[2] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(vdeSet, recordSetArray[2]);
        }
        if (shopSet != null) {
          recordSetArray[3] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(shopSet, recordSetArray[3]);
        }
        if (taskSet != null) {
          recordSetArray[4] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(taskSet, recordSetArray[4]);
        }
        if (prodClsSet != null) {
          recordSetArray[5] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(prodClsSet, recordSetArray[5]);
        }
        resultRecordSets.value = recordSetArray;
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      // Rollback covers the whole transaction, so a master row saved before a failing child save
      // is undone too.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Updates an existing scheme. key is {unitId, admNum} and recordSets uses the same six-slot
   * order as add. Allocation rows that no longer match the saved child tables are then deleted.
   */
  @SuppressWarnings("unchecked")
  public boolean modify(Object key, Object recordSets,
		VariantHolder<Object> resultKey, VariantHolder<Object> resultRecordSets,
		VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String admNum = (String) ((Object[]) key)[1];
      DeltaRecordSet admSet = ((DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet warehSet = ((DeltaRecordSet[]) recordSets)[1];
      DeltaRecordSet vdeSet = ((DeltaRecordSet[]) recordSets)[2];
      DeltaRecordSet shopSet = ((DeltaRecordSet[]) recordSets)[3];
      DeltaRecordSet taskSet = ((DeltaRecordSet[]) recordSets)[4];
      DeltaRecordSet prodClsSet = ((DeltaRecordSet[]) recordSets)[5];

      // The master record must be a single modified record
      if (admSet.recordCount() != 1 ||
          admSet.getState(0) != 2) {
        throw new IllegalArgumentException();
      }
      // The key is returned unchanged, and it is set even when the checks below reject the call.
      resultKey.value = key;
      // Only schemes of the session's own unit may be modified. A missing OWNER_ID topic throws
      // here and is reported as a failure.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
          equals(unitId)) {
        throw new IllegalArgumentException();
      }
      Date opTime = ( (SysInformationHome) WaiterFactory.getWaiter(
          SysInformationHome.class)).now();

      admSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      admSet.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

      // Resolve record sets
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "ADM";
      // Unlike add, both allocation tables are listed as children of ADM here.
      helper.childTables = new String[] {
                            "ADM_WAREH", "ADM_VDE", "ADM_SHOP", "ADM_TASK",
                            "ADM_PROD_CLS", "ADM_DTL_ALLOC", "ADM_BXI_ALLOC"};
      helper.option = 1;
      HashMap<String,Object> foreignKeyValues = new HashMap<String,Object>();
      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("ADM_NUM", admNum);
      helper.foreignKeyValues = foreignKeyValues;
      helper.save(admSet);

      // These flags record which child tables received changes. Only those tables drive the
      // allocation cleanup below.
      boolean needResolveWarehs = false;
      boolean needResolveVendees = false;
      boolean needResolveDocs = false;
      boolean needResolveTasks = false;
      boolean needResolveProds = false;
      if (warehSet != null && warehSet.recordCount() > 0) {
        needResolveWarehs = true;
        helper.table = "ADM_WAREH";
        helper.childTables = null;
        helper.save(warehSet);
      }
      if (vdeSet != null && vdeSet.recordCount() > 0) {
        needResolveVendees = true;
        helper.table = "ADM_VDE";
        helper.childTables = null;
        helper.save(vdeSet);
      }
      if (shopSet != null && shopSet.recordCount() > 0) {
        needResolveDocs = true;
        helper.table = "ADM_SHOP";
        helper.childTables = null;
        helper.save(shopSet);
      }
      if (taskSet != null && taskSet.recordCount() > 0) {
        needResolveTasks = true;
        helper.table = "ADM_TASK";
        helper.childTables = null;
        helper.save(taskSet);
      }
      if (prodClsSet != null && prodClsSet.recordCount() > 0) {
        needResolveProds = true;
        helper.table = "ADM_PROD_CLS";
        helper.childTables = null;
        helper.save(prodClsSet);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // BXI_ENABLED on the saved master record chooses which allocation table is checked and
      // pruned. The other allocation table is never touched by modify.
      boolean bxiEnabled = BoolStr.getBoolean(admSet.getNewRecord(0).
          getField("BXI_ENABLED").getString());
      // Check if the allocate record for updated records.
      String sql = "SELECT COUNT(*) AS CNT FROM " +
          (bxiEnabled ? "ADM_BXI_ALLOC" : "ADM_DTL_ALLOC") +
          " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
      stmt.prepare(sql);
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("ADM_NUM", admNum);
      ResultSet rsCount = stmt.executeQuery();
      // C is reused for every count query below, so it is reset before each one.
      int C = 0;
      if (rsCount.next()) {
        C = rsCount.getInt("CNT");
      }
      rsCount.close();
      // Cleanup runs only if the chosen allocation table already holds rows for this scheme.
      if (C > 0) {
        String ALLOC = bxiEnabled ? "ADM_BXI_ALLOC" : "ADM_DTL_ALLOC";
        // Adjust record set for updated warehouses
        if (needResolveWarehs) {
          // Each prune first requires the child table to still hold rows for this scheme. When all
          // its rows were removed, allocations are left as they are instead of being deleted
          // wholesale.
          sql = "SELECT COUNT(*) AS CNT FROM ADM_WAREH" +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
          stmt.prepare(sql);
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("ADM_NUM", admNum);
          rsCount = stmt.executeQuery();
          C = 0;
          if (rsCount.next()) {
            C = rsCount.getInt("CNT");
          }
          rsCount.close();
          if (C > 0) {
            // Removes this scheme's allocation rows whose WAREH_ID is no longer listed in
            // ADM_WAREH for the same scheme.
            sql = "DELETE FROM " + ALLOC +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                "AND NOT EXISTS(" +
                "SELECT 1 FROM ADM_WAREH B " +
                "WHERE " + ALLOC + ".UNIT_ID = B.UNIT_ID AND " +
                ALLOC + ".ADM_NUM = B.ADM_NUM AND " +
                ALLOC + ".WAREH_ID = B.WAREH_ID)";
            stmt.prepare(sql);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNum);
            stmt.executeUpdate();
          }
        }
        // Adjust record set for updated vendees
        if (needResolveVendees) {
          sql = "SELECT COUNT(*) AS CNT FROM ADM_VDE" +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
          stmt.prepare(sql);
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("ADM_NUM", admNum);
          rsCount = stmt.executeQuery();
          C = 0;
          if (rsCount.next()) {
            C = rsCount.getInt("CNT");
          }
          rsCount.close();
          if (C > 0) {
            // Removes this scheme's allocation rows that the NOT EXISTS subquery no longer matches
            // through SLC, PSC and the vendees in ADM_VDE.
            sql = "DELETE FROM " + ALLOC +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                "AND NOT EXISTS(" +
                "SELECT 1 FROM ((SLC C " +
                "INNER JOIN PSC P ON(C.PSC_NUM = P.PSC_NUM)) " +
                "INNER JOIN ADM_VDE B ON (P.VENDEE_ID = B.VENDEE_ID)) " +
                "WHERE " + ALLOC + ".UNIT_ID = B.UNIT_ID AND " +
                ALLOC + ".ADM_NUM = B.ADM_NUM AND (" +
                ALLOC + ".DOC_TYPE = '" + "SLC" + "' AND " +
                ALLOC + ".DOC_NUM = C.SLC_NUM) " +
                "OR " + ALLOC + ".DOC_TYPE = '" + "IBC" + "')";
            stmt.prepare(sql);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNum);
            stmt.executeUpdate();
          }
        }
        // Adjust record set for updated documents
        if (needResolveDocs) {
          sql = "SELECT COUNT(*) AS CNT FROM ADM_SHOP" +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
          stmt.prepare(sql);
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("ADM_NUM", admNum);
          rsCount = stmt.executeQuery();
          C = 0;
          if (rsCount.next()) {
            C = rsCount.getInt("CNT");
          }
          rsCount.close();
          if (C > 0) {
            // Removes this scheme's allocation rows that the NOT EXISTS subquery no longer matches
            // through IBC documents whose DELIV_WAREH_ID is a shop in ADM_SHOP.
            sql = "DELETE FROM " + ALLOC +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                "AND NOT EXISTS(" +
                "SELECT 1 FROM IBC I " +
                "INNER JOIN ADM_SHOP B ON (I.DELIV_WAREH_ID = B.SHOP_ID) " +
                "WHERE " + ALLOC + ".UNIT_ID = B.UNIT_ID AND " +
                ALLOC + ".ADM_NUM = B.ADM_NUM AND (" +
                ALLOC + ".DOC_TYPE = '" + "IBC" + "' AND " +
                ALLOC + ".DOC_NUM = I.IBC_NUM " +
                "OR " + ALLOC + ".DOC_TYPE = '" + "SLC" + "'))";
            stmt.prepare(sql);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNum);
            stmt.executeUpdate();
          }
        }
        // Adjust record set for updated tasks
        if (needResolveTasks) {
          sql = "SELECT COUNT(*) AS CNT FROM ADM_TASK" +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
          stmt.prepare(sql);
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("ADM_NUM", admNum);
          rsCount = stmt.executeQuery();
          C = 0;
          if (rsCount.next()) {
            C = rsCount.getInt("CNT");
          }
          rsCount.close();
          if (C > 0) {
            // Removes this scheme's allocation rows whose DOC_TYPE and DOC_NUM pair is no longer a
            // task in ADM_TASK.
            sql = "DELETE FROM " + ALLOC +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                "AND NOT EXISTS(" +
                "SELECT 1 FROM ADM_TASK B " +
                "WHERE " + ALLOC + ".UNIT_ID = B.UNIT_ID AND " +
                ALLOC + ".ADM_NUM = B.ADM_NUM " +
                "AND " + ALLOC + ".DOC_TYPE = B.DOC_TYPE AND " +
                ALLOC + ".DOC_NUM = B.DOC_NUM)";
            stmt.prepare(sql);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNum);
            stmt.executeUpdate();
          }
        }
        // Adjust record set for updated products
        if (needResolveProds) {
          sql = "SELECT COUNT(*) AS CNT FROM ADM_PROD_CLS" +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM";
          stmt.prepare(sql);
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("ADM_NUM", admNum);
          rsCount = stmt.executeQuery();
          C = 0;
          if (rsCount.next()) {
            C = rsCount.getInt("CNT");
          }
          rsCount.close();
          if (C > 0) {
            // With BXI_ENABLED, allocation rows are matched on PROD_CLS_ID directly. Otherwise
            // they are matched on PROD_ID through PRODUCT rows belonging to a class in
            // ADM_PROD_CLS.
            sql =
                "DELETE FROM " + ALLOC +
                " WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM " +
                "AND NOT EXISTS(" +
                (bxiEnabled ?
                 "SELECT 1 FROM ADM_PROD_CLS B WHERE " + ALLOC +
                 ".UNIT_ID = B.UNIT_ID AND " + ALLOC +
                 ".ADM_NUM = B.ADM_NUM AND " +
                 ALLOC + ".PROD_CLS_ID = B.PROD_CLS_ID" :
                 "SELECT 1 FROM PRODUCT B " +
                 "INNER JOIN ADM_PROD_CLS C " +
                 "ON(B.PROD_CLS_ID = C.PROD_CLS_ID) " +
                 "WHERE " + ALLOC + ".UNIT_ID = C.UNIT_ID AND " + ALLOC +
                 ".ADM_NUM = C.ADM_NUM AND " +
                 ALLOC + ".PROD_ID = B.PROD_ID") + ")";
            stmt.prepare(sql);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ADM_NUM", admNum);
            stmt.executeUpdate();
          }
        }
      }

      // Fill record set for returning
      if (resultRecordSets != null) {
        // This is the same six-slot result layout as add, built from the sets as saved.
        DeltaRecordSet[] recordSetArray = new DeltaRecordSet[6];
        if (admSet != null) {
          recordSetArray[0] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(admSet, recordSetArray[0]);
        }
        if (warehSet != null) {
          recordSetArray[1] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(warehSet, recordSetArray[1]);
        }
        if (vdeSet != null) {
          recordSetArray[2] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(vdeSet, recordSetArray[2]);
        }
        if (shopSet != null) {
          recordSetArray[3] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(shopSet, recordSetArray[3]);
        }
        if (taskSet != null) {
          recordSetArray[4] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(taskSet, recordSetArray[4]);
        }
        if (prodClsSet != null) {
          recordSetArray[5] = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(prodClsSet, recordSetArray[5]);
        }
        resultRecordSets.value = recordSetArray;
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      // Marking rollback also undoes the master and child saves and any allocation deletes already
      // run in this call.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a scheme by key {unitId, admNum}, together with its child rows and both allocation
   * tables. Only the unit part of the key is checked against the session owner.
   */
  public boolean remove(Object key, VariantHolder<String> error) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];

      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
          equals(unitId)) {
        throw new IllegalArgumentException();
      }

      // Resolve record sets
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "ADM";
      helper.childTables = new String[] {
                            "ADM_WAREH", "ADM_VDE", "ADM_SHOP", "ADM_TASK",
                            "ADM_PROD_CLS", "ADM_DTL_ALLOC", "ADM_BXI_ALLOC"};
      // The whole key object is passed on. Only its first element was cast and checked here.
      helper.removeByKey(key);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

}
