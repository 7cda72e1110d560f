/*
 * Manages which business types each unit may use per document type, stored in UNIT_BIZ_TYPE and
 * joined to SYS_UNIT for the unit code and name. list reads one unit's rows and fills each
 * description from the BusinessTypeHome waiter. flush saves a change set for one unit, and an
 * inner ResolveAdapter deletes matching USER_BIZ_TYPE rows when a pair is changed or deleted.
 * listValidated and validate depend on the UNIT_BUSINESS_CONTROL_ENABLED parameter and fall back
 * to the session's OWNER_ID topic when no unit is given. Errors are reported as false with text in
 * the message holder.
 */
package com.jalratro.crosslink.config.waiter;

import com.jalratro.crosslink.config.homeintf.BusinessTypeHome;
import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class UnitBusinessTypeWaiter
    implements UnitBusinessTypeHome {
  /**
   * Localized messages from the Res bundle in this class's package; only
   * MSG_INVALID_UNIT_BUSINESS_TYPE is read from it.
   */
  private static final ResourceBundle messages = ResourceBundle.getBundle(
      UnitBusinessTypeWaiter.class.getPackage().getName() + ".Res");
  /**
   * The inner join means UNIT_BIZ_TYPE rows whose UNIT_ID has no SYS_UNIT row never appear in any
   * read.
   */
  private static final String baseQuery =
      "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.DOC_TYPE, A.BIZ_TYPE FROM (UNIT_BIZ_TYPE A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))";

  public UnitBusinessTypeWaiter() {
  }

  public boolean list(Object unitId, VariantHolder<Object> ds,
                      VariantHolder<String> message) {
    try {
      NamedStatement s = new NamedStatement(TxUnit.getConnection());
      RecordSet rs = (RecordSet) ds.value;
      // Maps record field names to the SQL expressions composeSql should use. DESCRIPTION has no
      // table prefix because the query does not select it.
      HashMap<String, String> fieldMap = new HashMap<String, String>();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("DOC_TYPE",  "A.DOC_TYPE");
      fieldMap.put("BIZ_TYPE",  "A.BIZ_TYPE");
      fieldMap.put("DESCRIPTION", "DESCRIPTION");
      {
        // rs is reset to a fixed six-field layout so that DESCRIPTION exists even though the
        // SELECT does not return it. Rows are then appended rather than loaded, keeping this
        // layout.
        RecordFormat rf = new RecordFormat("@");

        rf.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
        rf.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_CODE"));
        rf.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_NAME"));
        rf.appendField(new RecordFieldFormat("BIZ_TYPE.DOC_TYPE"));
        rf.appendField(new RecordFieldFormat("BIZ_TYPE.BIZ_TYPE"));
        rf.appendField(new RecordFieldFormat("BIZ_TYPE.DESCRIPTION"));
        rs.clear(rf);
      }
      ProvideHelper.composeSql(s, baseQuery, "A.UNIT_ID = :UNIT_ID", "", "", "A.DOC_TYPE", null, fieldMap);
      // unitId must be a BigDecimal; it is bound after composeSql has prepared the WHERE clause
      // that names :UNIT_ID.
      s.setBigDecimal("UNIT_ID", (BigDecimal)unitId);
      RecordSetHelper.appendFromResultSet(s.executeQuery(), rs);
      s.close();

      BusinessTypeHome btw = WaiterFactory.getWaiter(BusinessTypeHome.class);
      VariantHolder<Object> btDS = new VariantHolder<Object>();

      btDS.value = new RecordSet();
      if (!btw.list(btDS, message)) {
          throw new Exception(message.value);
      }

      RecordSet btRS = (RecordSet)btDS.value;

      // Each row is matched against the full business-type list on its DOC_TYPE and BIZ_TYPE pair.
      // For example, a row with D and B takes the DESCRIPTION of the btRS record holding D and B.
      // Rows with no match, or an empty list, leave DESCRIPTION untouched.
      if (btRS.recordCount() > 0) {
          for (int i = 0; i < rs.recordCount(); i++) {
              Record record = rs.getRecord(i);
              int j = btRS.locate(0, new String[]{"DOC_TYPE", "BIZ_TYPE"},
                                  new String[]{
                                  record.getField("DOC_TYPE").getString(),
                                  record.getField("BIZ_TYPE").getString()}, 0);
              if (j >= 0) {
                  rs.getRecord(i).getField("DESCRIPTION").setString(btRS.
                      getRecord(j).getField("DESCRIPTION").getString());
              }
          }
      }
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean flush(Object unitId, Object recordset, VariantHolder<Object> ds,
                       VariantHolder<String> message) {
    try {
      SysUserPaHome pw = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // A single modify permission covers every row of the change set, whatever its state.
      if (!pw.validate(null, "UNIT_BUSINESS_TYPE_MODIFY", Global.UNKNOWN_ID,
                       message)) {
        throw new Exception(message.value);
      }
      ResolveHelper reh = new ResolveHelper();

      reh.db = TxUnit.getConnection();
      // The adapter and the foreign-key map both carry the same unit id, so the save and the
      // USER_BIZ_TYPE deletes concern one unit.
      reh.listener = new UnitBusinessTypeAdapter( (BigDecimal) unitId);
      reh.table = "UNIT_BIZ_TYPE";
      reh.option = 1;
      HashMap<String, Object> map = new HashMap<String, Object>();

      map.put("UNIT_ID", (BigDecimal) unitId);
      reh.foreignKeyValues = map;
      reh.save( (DeltaRecordSet) recordset);
      DeltaRecordSet newDS = new DeltaRecordSet();
      // After the save, the change set is copied into a fresh DeltaRecordSet, which is handed back
      // only when the caller supplied ds.
      RecordSetHelper.saveToDeltaRecordSet( (DeltaRecordSet) recordset, newDS);
      if (ds != null) {
        ds.value = newDS;
      }
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean listValidated(Object unitId, String docType,
                               VariantHolder<Object> ds,
                               VariantHolder<String> message) {
    try {
        // A null unitId falls back to the OWNER_ID topic of the current session context.
        if (unitId == null) {
            unitId = WaiterFactory.getSession().
                                                       getContext().getTopic("OWNER_ID");
        }

        RecordSet rs = (RecordSet) ds.value;
        SysParameterHome fw = WaiterFactory.getWaiter(
                SysParameterHome.class);

        // With unit control off, every business type for docType is listed through
        // BusinessTypeHome into ds, and rs is not used. With it on, only this unit's rows for
        // docType are loaded.
        if (!BoolStr.getBoolean(fw.getValue("UNIT_BUSINESS_CONTROL_ENABLED"))) {
            BusinessTypeHome bw = WaiterFactory.getWaiter(
                    BusinessTypeHome.class);

            if (!bw.listByDocType(docType, ds, message)) {
                throw new Exception(message.value);
            }
        } else {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare(baseQuery +
                         " WHERE A.UNIT_ID = :UNIT_ID AND A.DOC_TYPE = :DOC_TYPE " +
                         "ORDER BY A.DOC_TYPE");
            stmt.setBigDecimal("UNIT_ID", (BigDecimal) unitId);
            stmt.setString("DOC_TYPE", docType);
            ResultSet rsq = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rsq, rs);
            rsq.close();
            stmt.close();
        }
        return true;
    } catch (Exception e) {
        ExceptionFormat.format(e, message);
        return false;
    }
  }

  public boolean validate(Object unitId, String docType, String bizType,
                          VariantHolder<String> message) {

    try {
        if ((BigDecimal)unitId == null) {
          unitId = ((BigDecimal) (WaiterFactory.getSession().
                                                       getContext().getTopic("OWNER_ID")));
        }
        // Starts true, so the call passes whenever unit control is off or bizType is null; only an
        // enabled control with a given bizType reaches the query.
        boolean result = true;
        SysParameterHome fw = WaiterFactory.getWaiter(
                SysParameterHome.class);

        if (BoolStr.getBoolean(fw.getValue("UNIT_BUSINESS_CONTROL_ENABLED")) &&
            bizType != null) {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT 1 FROM UNIT_BIZ_TYPE WHERE " +
                         "UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE " +
                         "AND BIZ_TYPE = :BIZ_TYPE");
            stmt.setBigDecimal("UNIT_ID", (BigDecimal) unitId);
            stmt.setString("DOC_TYPE", docType);
            stmt.setString("BIZ_TYPE", bizType);
            ResultSet rsq = stmt.executeQuery();

            result = rsq.next();
            rsq.close();
            stmt.close();
            // The message is formatted with the unit's code, looked up through SysUnitHome, and
            // the document type.
            if (!result) {
                SysUnitHome uw = WaiterFactory.getWaiter(SysUnitHome.class); 
                message.value = MessageFormat.format(messages.getString(
                    "MSG_INVALID_UNIT_BUSINESS_TYPE"), uw.getCode((BigDecimal)unitId), docType);
            }
        }
        return result;
    } catch (Exception e) {
        ExceptionFormat.format(e, message);
        return false;
    }
  }


  /**
   * Hooks into ResolveHelper's save for one unit, held as ownerId, and deletes USER_BIZ_TYPE rows
   * for a pair before that pair is changed or removed in UNIT_BIZ_TYPE. Both hooks return false on
   * every path.
   */
  private class UnitBusinessTypeAdapter
      extends ResolveAdapter {
    private BigDecimal ownerId = null;

    public UnitBusinessTypeAdapter(BigDecimal ownerId) throws Exception {
      this.ownerId = ownerId;
    }

    public boolean beforeUpdate(Record newRecord, Record oldRecord) throws
        DataException {
      try {
        String newDocType = newRecord.getField("DOC_TYPE").getString();
        String oldDocType = oldRecord.getField("DOC_TYPE").getString();
        String newBizType = newRecord.getField("BIZ_TYPE").getString();
        String oldBizType = oldRecord.getField("BIZ_TYPE").getString();

        // Only a changed pair matters. If D and B become D and C, the USER_BIZ_TYPE rows for D and
        // B under this owner are deleted, while an update that keeps both fields deletes nothing.
        if (!newDocType.equals(oldDocType) ||
            !newBizType.equals(oldBizType)) {
          NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

          stmt.prepare(
              "DELETE FROM USER_BIZ_TYPE WHERE OWNER_ID = :OWNER_ID AND DOC_TYPE = :DOC_TYPE AND BIZ_TYPE = :BIZ_TYPE");
          stmt.setBigDecimal("OWNER_ID", ownerId);
          stmt.setString("DOC_TYPE", oldDocType);
          stmt.setString("BIZ_TYPE", oldBizType);
          stmt.executeUpdate();
        }
        return false;
      }
      catch (Exception e) {
        // Any failure is rethrown as a DataException carrying only the message text.
        throw new DataException(e.getMessage());
      }
    }

    public boolean beforeDelete(Record oldRecord) {
      try {
        // The pair comes from the old record, so the rows removed are those of the UNIT_BIZ_TYPE
        // entry being deleted.
        String docType = oldRecord.getField("DOC_TYPE").getString();
        String bizType = oldRecord.getField("BIZ_TYPE").getString();
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

        stmt.prepare(
            "DELETE FROM USER_BIZ_TYPE WHERE OWNER_ID = :OWNER_ID AND DOC_TYPE = :DOC_TYPE AND BIZ_TYPE = :BIZ_TYPE");
        stmt.setBigDecimal("OWNER_ID", ownerId);
        stmt.setString("DOC_TYPE", docType);
        stmt.setString("BIZ_TYPE", bizType);
        stmt.executeUpdate();
        return false;
      }
      catch (Exception e) {
        throw new DataException(e.getMessage());
      }
    }
  }
}
