/*
 * Reads and saves point settlement control rows (PST_CTRL) for one unit hierarchy. `list` returns
 * the rows of the session's owner unit and of units beneath it. `flush` saves a client's changed
 * rows. Both methods read the owner from the session topic OWNER_ID. On failure they return false
 * with errorMessage filled from the caught exception. `flush` checks rights and subordination for
 * each row before saving. Unless a system parameter allows over-allocation, it then checks the
 * children's quotas of each touched unit, and any breach marks the transaction for rollback.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.PointSettleControlHome;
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class PointSettleControlWaiter implements PointSettleControlHome {

  /**
   * Control rows are inner-joined to their hierarchy detail row, so a control row without a detail
   * row is dropped; unit name and the unit's number under its owner come from outer joins and are
   * null when absent.
   */
  private static final String baseQuery = "SELECT A.UNIT_ID, D.OWNER_ID, B.UNIT_CODE, " + "C.UNIT_NUM, B.UNIT_NAME, A.LAST_STL_DATE, " + "A.PS_ENABLED, A.ENC_ENABLED, A.MAX_BAL, A.MIN_BAL, " + "A.PG_PNT_PS, A.PG_PNT_ENC " + "FROM (((PST_CTRL A INNER JOIN SYS_UNIT_HIER_DTL D ON " + "(A.UNIT_HIER_ID = D.UNIT_HIER_ID AND A.UNIT_ID = D.UNIT_ID)) " + "LEFT OUTER JOIN SYS_UNIT B ON (B.UNIT_ID = A.UNIT_ID)) " + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (C.UNIT_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) ";

  /**
   * Loaded once per class from the Res bundle in this class's package; supplies the quota breach
   * message.
   */
  private static final ResourceBundle messages = ResourceBundle
      .getBundle(PointSettleControlWaiter.class.getPackage().getName() +
                 ".Res");

  /**
   * Fills the RecordSet already held in result.value with control rows of unitHierId for the owner
   * or its subtree, narrowed by condition and the user's view grant, and ordered by C.UNIT_NUM.
   */
  @Override
  public boolean list(String unitHierId, Object condition,
                      VariantHolder< Object > result,
                      VariantHolder< String > errorMessage) throws
      RemoteException {
    try {
      AttributeJudger.checkEnabled("CUSTOMER.SETTLE");

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");

      VariantHolder allowedAll = new VariantHolder();
      VariantHolder allowedIds = new VariantHolder();

      // examine reports whether the user may view every unit (allowedAll) or only the BigDecimal
      // ids in allowedIds.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          examine(null, "POINT_SETTLE_CONTROL_VIEW", allowedAll,
                  allowedIds, errorMessage)) {
        throw new Exception(errorMessage.value);
      }

      StringBuffer tmp = new StringBuffer();

      // Restricted view builds an IN filter; for example, ids {3, 7} give A.UNIT_ID IN (3,7),
      // which is ANDed onto the where clause below.
      if (!(Boolean) allowedAll.value) {
        BigDecimal[] ids = (BigDecimal[]) allowedIds.value;

        tmp.append("A.UNIT_ID IN (");

        for (int i = 0; i < ids.length; ++i) {
          if (i > 0) {
            tmp.append(",");
          }

          tmp.append(ids[i]);
        }

        tmp.append(")");
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Stays "#" when the owner has no detail row in this hierarchy.
      String uhier = "#";

      // The owner's own HIERARCHY path is read here. Descendants are matched below by a path that
      // starts with it, followed by the owner id and '|'. For example, path P and owner 12 give
      // LIKE 'P12|%'.
      stmt.prepare(
          "SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL " +
          "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
      stmt.setString("UNIT_HIER_ID", unitHierId);
      stmt.setBigDecimal("UNIT_ID", ownerId);

      ResultSet res1 = stmt.executeQuery();

      if (res1.next()) {
        uhier = res1.getString("HIERARCHY");
      }

      res1.close();

      RecordSet rs = (RecordSet) result.value;
      // Maps client field names used in condition to SQL expressions, so a filter on UNIT_NUM
      // becomes one on C.UNIT_NUM.
      Map fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_NUM", "C.UNIT_NUM");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("LAST_STL_DATE", "A.LAST_STL_DATE");
      fieldMap.put("PS_ENABLED", "A.PS_ENABLED");
      fieldMap.put("ENC_ENABLED", "A.ENC_ENABLED");
      fieldMap.put("MAX_BAL", "A.MAX_BAL");
      fieldMap.put("MIN_BAL", "A.MIN_BAL");
      fieldMap.put("PG_PNT_PS", "A.PG_PNT_PS");
      fieldMap.put("PG_PNT_ENC", "A.PG_PNT_ENC");

      // The where clause keeps the owner's own row or any row in its subtree, plus the IN filter
      // when built; composeSql combines it with baseQuery and condition.
      ProvideHelper.composeSql(stmt,
                               baseQuery,
                               "A.UNIT_HIER_ID = :UNIT_HIER_ID AND " +
                               "(A.UNIT_ID = :UNIT_ID OR " +
                               "D.HIERARCHY LIKE '" + uhier + ownerId +
                               '|' + "%')" +
                               (tmp.length() > 0 ? " AND " + tmp.toString() : ""),
                               "", "", "C.UNIT_NUM",
                               condition, fieldMap);
      // Bound again because the statement now carries the composed query instead of the hierarchy
      // lookup.
      stmt.setString("UNIT_HIER_ID", unitHierId);
      stmt.setBigDecimal("UNIT_ID", ownerId);

      ResultSet res = stmt.executeQuery();

      RecordSetHelper.loadFromResultSet(res, rs);
      stmt.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);

      return false;
    }
  }

  /**
   * Saves the DeltaRecordSet in changes to PST_CTRL under unitHierId and puts the saved form in
   * result. Any failure fills errorMessage, marks the transaction for rollback and returns false.
   */
  @Override
  public boolean flush(String unitHierId, Object changes,
                       VariantHolder< Object > result,
                       VariantHolder< String > errorMessage) throws
      RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");

      DeltaRecordSet delta = (DeltaRecordSet) changes;
      SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      SysUnitHierarchyHome hierHome = WaiterFactory.
          getWaiter(SysUnitHierarchyHome.class);

      // Every row is checked before anything is written. States 1, 2 and 3 are checked against the
      // add, modify and delete rights on the row's UNIT_ID. The unit must also be subordinate to
      // the owner in this hierarchy. One failing row aborts the whole save.
      for (int i = 0; i < delta.recordCount(); ++i) {
        if (delta.getState(i) == 1) {
          if (!userPaHome.validate(null, "POINT_SETTLE_CONTROL_ADD",
                                   delta.getNewRecord(i).getField("UNIT_ID").
                                   getNumber(), errorMessage)) {
            throw new Exception(errorMessage.value);
          }
        }
        else if (delta.getState(i) == 2) {
          if (!userPaHome.validate(null, "POINT_SETTLE_CONTROL_MODIFY",
                                   delta.getNewRecord(i).getField("UNIT_ID").
                                   getNumber(), errorMessage)) {
            throw new Exception(errorMessage.value);
          }
        }
        else if (delta.getState(i) == 3) {
          if (!userPaHome.validate(null, "POINT_SETTLE_CONTROL_DELETE",
                                   delta.getNewRecord(i).getField("UNIT_ID").
                                   getNumber(), errorMessage)) {
            throw new Exception(errorMessage.value);
          }
        }

        if (!hierHome.isSubordinate(unitHierId, ownerId,
                                    delta.getNewRecord(i).getField("UNIT_ID").
                                    getNumber())) {
          throw new IllegalArgumentException();
        }
      }

      // When this parameter is true, the quota checks after the save are skipped.
      boolean over = BoolStr.getBoolean(
          WaiterFactory.getWaiter(SysParameterHome.class).
          getValue("POINT_SETTLE_QUOTA_OVER_ALLOCATING"));
      // Filled by the listener during save and read by both quota checks; final so the anonymous
      // listener can reach it.
      final ArrayList unitIds = new ArrayList();
      final ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      helper.table = "PST_CTRL";
      // Settlement columns are left out of the writes, so saving never touches LAST_STL_DATE or
      // the PG_PNT values.
      helper.omitFields = new String[] {
          "LAST_STL_DATE", "PG_PNT_PS", "PG_PNT_ENC"};
      helper.option = 1;

      Map fks = new HashMap();

      // Every written row is tied to unitHierId through UNIT_HIER_ID.
      fks.put("UNIT_HIER_ID", unitHierId);
      helper.foreignKeyValues = fks;

      // Each listener collects the distinct parent (OWNER_ID) of every touched row, and each
      // inserted or updated unit itself, so their quotas can be rechecked after the save.
      helper.listener = new ResolveAdapter() {
        @Override
        public boolean beforeInsert(Record record) throws DataException {
          if (!unitIds.contains(record.getField("OWNER_ID").getNumber())) {
            unitIds.add(record.getField("OWNER_ID").getNumber());
          }

          if (!unitIds.contains(record.getField("UNIT_ID").getNumber())) {
            unitIds.add(record.getField("UNIT_ID").getNumber());
          }

          // False lets the insert proceed; only beforeDelete ever returns true.
          return false;
        }

        @Override
        public boolean beforeUpdate(Record record, Record keys) throws
            DataException {
          if (!unitIds.contains(record.getField("OWNER_ID").getNumber())) {
            unitIds.add(record.getField("OWNER_ID").getNumber());
          }

          // UNIT_ID is taken from the key record, so the unit collected is the stored one even if
          // the client edited the field.
          record.getField("UNIT_ID").copyFrom(keys.getField("UNIT_ID"));

          if (!unitIds.contains(record.getField("UNIT_ID").getNumber())) {
            unitIds.add(record.getField("UNIT_ID").getNumber());
          }

          return false;
        }

        @Override
        public boolean beforeDelete(Record record) throws DataException {
          // On delete only the owner is collected, because the removed unit has no quota left to
          // check.
          if (!unitIds.contains(record.getField("OWNER_ID").getNumber())) {
            unitIds.add(record.getField("OWNER_ID").getNumber());
          }

          // 若已结算，则不能删除
          return (!record.getField("PG_PNT_PS").isNull() ||
                  !record.getField("PG_PNT_ENC").isNull() ||
                  !record.getField("LAST_STL_DATE").isNull());
        }
      };

      helper.save(delta);

      // Quota checks run after save so the sums include the rows just written; a breach throws,
      // and the catch rolls the save back.
      if (!over) {
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
        // 配额总和超上限
        StringBuffer sql = new StringBuffer();

        // Finds a parent whose children's MAX_BAL sum exceeds its own MAX_BAL, or whose MIN_BAL
        // sum falls below its MIN_BAL. For example, a parent with MAX_BAL 100 and children at 60
        // and 50 sums to 110, returns a row and fails. A parent with no child control rows
        // produces no group and passes.
        sql.append(
            "SELECT A.UNIT_ID ");
        sql.append("FROM (PST_CTRL A ");
        sql.append("INNER JOIN SYS_UNIT_HIER_DTL B ");
        sql.append("ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID ");
        sql.append("AND A.UNIT_ID = B.OWNER_ID)) ");
        sql.append("INNER JOIN PST_CTRL C ");
        sql.append("ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID ");
        sql.append("AND B.UNIT_ID = C.UNIT_ID) ");
        sql.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID ");
        sql.append("GROUP BY A.UNIT_ID, A.MAX_BAL, A.MIN_BAL ");
        sql.append("HAVING (A.MAX_BAL IS NOT NULL AND ");
        sql.append("SUM(C.MAX_BAL) > A.MAX_BAL) OR ");
        sql.append("(A.MIN_BAL IS NOT NULL AND ");
        sql.append("SUM(C.MIN_BAL) < A.MIN_BAL)");

        stmt.prepare(sql.toString());

        // Each collected unit is checked as a parent; the first breach throws with that unit's
        // code.
        for (Iterator i = unitIds.iterator(); i.hasNext(); ) {
          BigDecimal unitId = (BigDecimal) i.next();

          stmt.setString("UNIT_HIER_ID", unitHierId);
          stmt.setBigDecimal("UNIT_ID", unitId);

          ResultSet res = stmt.executeQuery();

          if (res.next()) {
            throw new Exception(MessageFormat.format(
                messages.getString("MSG_POINT_LOWER_QUOTA_EXCEEDS_LIMIT"),
                WaiterFactory.getWaiter(SysUnitHome.class).
                getCode(unitId)));
          }

          res.close();
        }

        // 下级单位有未配置限额
        sql.setLength(0);

        // SUM skips nulls, so the query above misses children with no limit; this counts children
        // lacking MAX_BAL or MIN_BAL where the parent sets one.
        sql.append(
            "SELECT COUNT(*) AS CNT ");
        sql.append("FROM (PST_CTRL A ");
        sql.append("INNER JOIN SYS_UNIT_HIER_DTL B ");
        sql.append("ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.OWNER_ID)) ");
        sql.append("INNER JOIN PST_CTRL C ");
        sql.append("ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND B.UNIT_ID = C.UNIT_ID) ");
        sql.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID ");
        sql.append("AND ((A.MAX_BAL IS NOT NULL AND C.MAX_BAL IS NULL) OR ");
        sql.append(
            "(A.MIN_BAL IS NOT NULL AND C.MIN_BAL IS NULL))");

        stmt.prepare(sql.toString());

        for (Iterator i = unitIds.iterator(); i.hasNext(); ) {
          BigDecimal unitId = (BigDecimal) i.next();

          stmt.setString("UNIT_HIER_ID", unitHierId);
          stmt.setBigDecimal("UNIT_ID", unitId);

          ResultSet res = stmt.executeQuery();

          // A nonzero count is reported with the same quota message as a sum breach.
          if (res.next() && res.getInt("CNT") > 0) {
            throw new Exception(MessageFormat.format(
                messages.getString("MSG_POINT_LOWER_QUOTA_EXCEEDS_LIMIT"),
                WaiterFactory.getWaiter(SysUnitHome.class).
                getCode(unitId)));
          }

          res.close();
        }

        stmt.close();
      }

      // The caller receives a new DeltaRecordSet filled from delta after the save.
      DeltaRecordSet saved = new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(delta, saved);
      result.value = saved;

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);

      TxUnit.setRollback();

      return false;
    }
  }
}
