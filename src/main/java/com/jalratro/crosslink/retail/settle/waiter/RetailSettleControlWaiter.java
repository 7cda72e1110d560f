/*
 * Serves the settle control grid of an RCC: list reads the RST_CTRL rows visible to the session's
 * owner unit and the user's view rights, and flush writes back a delta record set after per-row
 * permission and hierarchy checks. Both use the RCC's unit hierarchy and limit work to units at or
 * below the OWNER_ID topic in the session context. Errors are formatted into message and reported
 * as false; flush also marks the transaction for rollback so a partial save is undone.
 */
package com.jalratro.crosslink.retail.settle.waiter;

import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleControlHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class RetailSettleControlWaiter implements RetailSettleControlHome {

  /**
   * Joins each control row of the RCC to its hierarchy entry, its unit and its owner-specific unit
   * number. Every join is outer, so control rows missing from those tables still appear with null
   * columns. It takes :RCC_ID, and the caller supplies the WHERE conditions through composeSql.
   */
  private static final String SETTLE_CONTROL_LIST_QUERY =
    "SELECT A.UNIT_ID, D.OWNER_ID, B.UNIT_CODE, C.UNIT_NUM, B.UNIT_NAME, " +
      "A.LAST_STL_DATE " +
    "FROM ((((SELECT A.*, B.UNIT_HIER_ID " +
               "FROM RST_CTRL A " +
               "INNER JOIN RCC B ON (A.RCC_ID = B.RCC_ID) " +
               "WHERE A.RCC_ID = :RCC_ID) A " +
      "LEFT OUTER JOIN SYS_UNIT_HIER_DTL D ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID AND A.UNIT_ID = D.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT B ON (B.UNIT_ID = A.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (C.UNIT_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) ";




  /**
   * Fills the RecordSet the caller has already placed in list.value; any other value makes the
   * cast fail and the method return false.
   */
  public boolean list(
    String rccId,
    Object filter,
    VariantHolder<Object> list,
    VariantHolder<String> message
  ) {
    try {
      AttributeJudger.checkEnabled("RETAIL.SETTLE");
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      VariantHolder<Boolean> all = new VariantHolder<Boolean>();
      VariantHolder<BigDecimal[]> units = new VariantHolder<BigDecimal[]>();
      // examine sets all when the user may view every unit, and otherwise leaves the permitted
      // unit ids in units.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null, "RETAIL_SETTLE_CONTROL_VIEW", all, units, message)) {
        throw new Exception(message.value);
      }

      // Stays empty when all is set, so no unit restriction is added below; units 5 and 7 give
      // A.UNIT_ID IN (5,7).
      StringBuffer unitFilter = new StringBuffer();
      if (!all.value) {
        BigDecimal[] u = units.value;
        unitFilter.append("A.UNIT_ID IN (");
        for (int i = 0; i < u.length; i++) {
          if (i > 0) {
            unitFilter.append(",");
          }
          unitFilter.append(u[i]);
        }
        unitFilter.append(")");
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Kept when the owner unit has no entry in the RCC's hierarchy.
      String unitHier = "#";
      ns.prepare("SELECT B.HIERARCHY FROM (RCC A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID)) WHERE A.RCC_ID = :RCC_ID AND B.UNIT_ID = :UNIT_ID");
      ns.setString("RCC_ID", rccId);
      ns.setBigDecimal("UNIT_ID", ownerId);
      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        unitHier = rs.getString("HIERARCHY");
      }
      rs.close();
      RecordSet rsl = (RecordSet)list.value;
      HashMap<String, String> filteringFields = new HashMap<String, String>();
      filteringFields.put("UNIT_ID", "A.UNIT_ID");
      filteringFields.put("UNIT_NUM", "C.UNIT_NUM");
      filteringFields.put("UNIT_NAME", "B.UNIT_NAME");
      filteringFields.put("LAST_STL_DATE", "A.LAST_STL_DATE");
      // The condition keeps the owner unit itself plus every unit whose HIERARCHY starts with the
      // owner's path, then the owner id, then a bar; with the default '#' and owner 12 the pattern
      // is '#12|%'. filteringFields maps the client's filter field names to qualified columns so
      // that filter can become SQL conditions.
      ProvideHelper.composeSql(
        ns,
        RetailSettleControlWaiter.SETTLE_CONTROL_LIST_QUERY,
          "(A.UNIT_ID = :UNIT_ID OR D.HIERARCHY LIKE '" + unitHier + ownerId + '|' + "%')" +
        (unitFilter.length() > 0 ? " AND " + unitFilter.toString() : ""),
        "",
        "",
        "C.UNIT_NUM",
        filter,
        filteringFields
      );
      // Bound only now because composeSql prepared the combined statement on ns, replacing the
      // hierarchy lookup.
      ns.setString("RCC_ID", rccId);
      ns.setBigDecimal("UNIT_ID", ownerId);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsl);
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * Checks every changed row before anything is written, so one denied row rejects the whole
   * batch.
   */
  public boolean flush(
    String rccId,
    Object list,
    VariantHolder<Object> result,
    VariantHolder<String> message
  ) {
    try {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      DeltaRecordSet drsl = (DeltaRecordSet)list;
      final SysUserPaHome passkeyWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysUnitHierarchyHome unitHierarchy = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Stays '#' when the RCC is not found, and that value is what isSubordinate receives.
      String unitHierId = "#";
      ns.prepare("SELECT UNIT_HIER_ID FROM RCC WHERE RCC_ID = :RCC_ID");
      ns.setString("RCC_ID", rccId);
      ResultSet rs = ns.executeQuery();

      if (rs.next()) {
        unitHierId = rs.getString("UNIT_HIER_ID");
      }
      rs.close();

      // Each row needs the add, modify or delete right for its UNIT_ID and must lie under the
      // owner unit in the RCC's hierarchy; rows in any other state get only the hierarchy check.
      for (int i = 0; i < drsl.recordCount(); i++) {
        // record states: 1 added, 2 modified, 3 deleted
        if (drsl.getState(i) == 1) {
          if (!passkeyWaiter.validate(null, "RETAIL_SETTLE_CONTROL_ADD", drsl.getNewRecord(i).getField("UNIT_ID").getNumber(), message)) {
            throw new Exception(message.value);
          }
        } else if (drsl.getState(i) == 2) {
          if (!passkeyWaiter.validate(null, "RETAIL_SETTLE_CONTROL_MODIFY", drsl.getNewRecord(i).getField("UNIT_ID").getNumber(), message)) {
            throw new Exception(message.value);
          }
        } else if (drsl.getState(i) == 3) {
          if (!passkeyWaiter.validate(null, "RETAIL_SETTLE_CONTROL_DELETE", drsl.getNewRecord(i).getField("UNIT_ID").getNumber(), message)) {
            throw new Exception(message.value);
          }
        }
        // Fails with no message text when the unit is outside the owner's branch.
        if (!unitHierarchy.isSubordinate(unitHierId, ownerId, drsl.getNewRecord(i).getField("UNIT_ID").getNumber())) {
          throw new IllegalArgumentException();
        }
      }
      final ArrayList<BigDecimal> owners = new ArrayList<BigDecimal>();
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "RST_CTRL";
      // LAST_STL_DATE is left out of writes, so edits from the grid never change the recorded last
      // settle date.
      rh.omitFields = new String[] {"LAST_STL_DATE"};
      rh.option = 1;
      HashMap<String, Object> pairs = new HashMap<String, Object>();
      // Supplies RCC_ID as the foreign key value for saved rows, tying them to this RCC.
      pairs.put("RCC_ID", rccId);
      rh.foreignKeyValues = pairs;
      // Each hook adds the row's OWNER_ID to owners once, so the list holds the distinct owners
      // touched by the save.
      rh.listener = new ResolveAdapter() {
        public boolean beforeInsert(Record record) throws DataException {
          if (!owners.contains(record.getField("OWNER_ID").getNumber())) {
            owners.add(record.getField("OWNER_ID").getNumber());
          }
          return false;
        }
        // Rechecks the modify right against the unit the row had before, then copies that UNIT_ID
        // onto the new values, so an update never moves a control row to another unit.
        public boolean beforeUpdate(Record current, Record older) throws DataException {
          if (!owners.contains(current.getField("OWNER_ID").getNumber())) {
            owners.add(current.getField("OWNER_ID").getNumber());
          }
          VariantHolder<String> msg = new VariantHolder<String>();
          if (!passkeyWaiter.validate(null, "RETAIL_SETTLE_CONTROL_MODIFY", older.getField("UNIT_ID").getNumber(), msg)) {
            throw new IllegalArgumentException(msg.value);
          }
          current.getField("UNIT_ID").copyFrom(older.getField("UNIT_ID"));
          return false;
        }
        public boolean beforeDelete(Record record) throws DataException {
          if (!owners.contains(record.getField("OWNER_ID").getNumber())) {
            owners.add(record.getField("OWNER_ID").getNumber());
          }
          // Answers true only for rows that already carry a last settle date; every other hook
          // here answers false.
          if (!record.getField("LAST_STL_DATE").isNull()) {
            return true;
          }
          return false;
        }
      };
      rh.save(drsl);
      // Hands back a new delta set filled from the saved one, not the caller's object.
      DeltaRecordSet copy = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drsl, copy);
      result.value = copy;
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // Marks the transaction for rollback so rows saved before the failure are undone.
      TxUnit.setRollback();
      return false;
    }
  }
}
