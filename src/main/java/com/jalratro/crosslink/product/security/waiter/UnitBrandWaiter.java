/*
 * Serves a unit's brand grants stored in UNIT_BRAND and UNIT_BG. The list methods load brands or
 * brand groups into the caller's RecordSet. The flush methods check the UNIT_BRAND_MODIFY
 * permission, save delta changes and then register a UNIT_BRAND_PRIVILEGE download entry for the
 * unit. validate and listValidated apply the UNIT_BRAND_CONTROL_ENABLED parameter. Every method
 * falls back to the session's OWNER_ID topic when no owner is given and uses it as the unit id.
 * Failures come back as false with text in message, and the flush methods also mark the
 * transaction for rollback.
 */
package com.jalratro.crosslink.product.security.waiter;

import com.jalratro.crosslink.product.security.homeintf.UnitBrandHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class UnitBrandWaiter implements UnitBrandHome {

  //Static fields/initializers
  //---------------------------------------------
  private static final ResourceBundle resourceBundle = ResourceBundle
      .getBundle(UnitBrandWaiter.class.getPackage().getName()
          + ".Res");

  /**
   * Shared select of a unit's brand ids with their names from BRAND; listBrands appends the WHERE
   * and ORDER BY clauses.
   */
  private static final String brandQuery =
      "SELECT A.BRAND_ID, B.BRAND_NAME FROM UNIT_BRAND A INNER JOIN BRAND B ON (A.BRAND_ID = B.BRAND_ID)";

  public boolean listBrands(Object ownerId, VariantHolder<Object> records,
      VariantHolder<String> message) {
    try {
      // With no explicit owner, the session's OWNER_ID topic is used; a value that is not a
      // BigDecimal fails the cast and ends up in message.
      if (ownerId == null) {
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }
      // records must already hold a RecordSet, and the rows are loaded into that object rather
      // than into a new one.
      RecordSet rs = (RecordSet) records.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare(brandQuery + " WHERE A.UNIT_ID = :UNIT_ID ORDER BY A.BRAND_ID");
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) ownerId);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      // Any failure, such as a missing RecordSet, a bad cast or an SQL error, is formatted into
      // message and reported as false instead of being thrown.
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean flushBrands(Object ownerId, Object changes,
      VariantHolder<Object> records, VariantHolder<String> message) {
    try {
      // Permission comes first; a denial is turned into an exception so that the shared catch
      // block records the message and marks the rollback.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
            "UNIT_BRAND_MODIFY", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);

      if (ownerId == null) {
        ownerId = WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }
      BigDecimal unitId = (BigDecimal) ownerId;
      DeltaRecordSet rsD = (DeltaRecordSet) changes;
      ResolveHelper helper = new ResolveHelper();

      // The adapter gets the same connection as the helper, so its USER_BRAND deletes run on the
      // connection used for the UNIT_BRAND save.
      helper.db = TxUnit.getConnection();
      helper.listener = new UnitBrandAdapter(helper.db, unitId);

      HashMap<String, Object> values = new HashMap<String, Object>();

      // The unit id is handed to the helper as the UNIT_ID foreign key value for the rows it saves
      // to UNIT_BRAND.
      values.put("UNIT_ID", unitId);
      helper.foreignKeyValues = values;
      helper.table = "UNIT_BRAND";
      helper.option = 1;
      helper.save(rsD);

      // The holder is cleared rather than refilled, so a caller must call listBrands again to see
      // the saved rows.
      if (records != null)
        records.value = null;

      // The unit code and unit map are looked up to register a UNIT_BRAND_PRIVILEGE download
      // entry, with the unit code passed twice.
      String unitCode = WaiterFactory.getWaiter(SysUnitHome.class).getCode(
          unitId);
      SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

      WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
          sysDataExchangePlugInHome.getUnitMap(unitId), Global.GLOBAL_ID,
          "UNIT_BRAND_PRIVILEGE", unitCode, unitCode,
          "O");
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // Marks the surrounding transaction for rollback, so a failure in the save or in the
      // registration leaves neither step in effect.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Same flow as flushBrands but against UNIT_BG and with no listener, so changing or removing a
   * group never touches USER_BRAND; it registers the same UNIT_BRAND_PRIVILEGE entry.
   */
  public boolean flushBrandGroups(Object ownerId, Object changes,
      VariantHolder<Object> records, VariantHolder<String> message) {
    try {
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
          "UNIT_BRAND_MODIFY", Global.UNKNOWN_ID, message))
        throw new Exception(message.value);

      if (ownerId == null) {
        ownerId = WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }
      BigDecimal unitId = (BigDecimal) ownerId;
      DeltaRecordSet rsD = (DeltaRecordSet) changes;
      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      HashMap<String, Object> unitValue = new HashMap<String, Object>();

      unitValue.put("UNIT_ID", unitId);
      helper.foreignKeyValues = unitValue;
      helper.table = "UNIT_BG";
      helper.option = 1;
      helper.save(rsD);

      if (records != null)
        records.value = null;

      String unitCode = WaiterFactory.getWaiter(SysUnitHome.class).getCode(unitId);
      SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

      WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
          sysDataExchangePlugInHome.getUnitMap(unitId), Global.GLOBAL_ID,
          "UNIT_BRAND_PRIVILEGE", unitCode, unitCode,
          "O");
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }


  public boolean listBrandGroups(Object ownerId, VariantHolder<Object> records, VariantHolder<String> message) {
    try {
      if (ownerId == null) {
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }
      RecordSet rs = (RecordSet) records.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Loads the unit's group ids with names from BG, ordered by group id, into the caller's
      // RecordSet, in the same way as listBrands.
      stmt.prepare(
          "SELECT A.BG_ID, B.BG_NAME FROM UNIT_BG A INNER JOIN BG B ON (A.BG_ID = B.BG_ID)" +
              " WHERE A.UNIT_ID = :UNIT_ID ORDER BY A.BG_ID");
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) ownerId);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean validate(Object ownerId, String brandId, VariantHolder<String> message) {
    try {
      if (ownerId == null) {
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }
      // When the control parameter is off, every brand id passes without a query.
      if (BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).
          getValue("UNIT_BRAND_CONTROL_ENABLED"))) {
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

        stmt.prepare("SELECT 1 FROM UNIT_BRAND WHERE UNIT_ID = :UNIT_ID AND BRAND_ID = :BRAND_ID");
        stmt.setBigDecimal("UNIT_ID", (BigDecimal) ownerId);
        stmt.setString("BRAND_ID", brandId);
        // Only a direct UNIT_BRAND row counts here; unlike listValidated, brands reached only
        // through a granted group are reported as not granted.
        if (!stmt.executeQuery().next()) {
          stmt.close();
          // The text comes from the bundle, with brandId supplied as argument {0}.
          throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_UNIT_BRAND_NOT_GRANTED"),
              new Object[] {brandId}));
        }
        stmt.close();
      }
      return true;
    } catch (Exception e) {
      // Unlike the list and flush methods, the raw exception message is stored without
      // ExceptionFormat.
      message.value = e.getMessage();
      return false;
    }
  }

  public boolean listValidated(Object ownerId, VariantHolder<Boolean> controlEnabled,
                               VariantHolder<Object> brandIds, VariantHolder<String> message) {
    try {
      if (ownerId == null) {
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }
      BigDecimal unitId = (BigDecimal) ownerId;
      boolean b = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).
          getValue("UNIT_BRAND_CONTROL_ENABLED"));
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The holder starts false and becomes true only when the parameter is off; in that case no
      // query runs and brandIds keeps its previous value.
      controlEnabled.value = false;
      if (b) {
        // Union of brands granted directly and brands inside any group granted to the unit; UNION
        // drops duplicates, so a direct brand X plus a group holding X and Y yields X and Y once
        // each.
        stmt.prepare("SELECT BRAND_ID FROM UNIT_BRAND WHERE UNIT_ID = :UNIT_ID_1" +
                     " UNION SELECT C.BRAND_ID FROM ((UNIT_BG A INNER JOIN BG B ON (A.BG_ID = B.BG_ID))" +
                     " INNER JOIN BG_DTL C ON (B.BG_ID = C.BG_ID)) WHERE A.UNIT_ID = :UNIT_ID_2");
        // The same unit id is bound under two placeholder names, one for each side of the union.
        stmt.setBigDecimal("UNIT_ID_1", unitId);
        stmt.setBigDecimal("UNIT_ID_2", unitId);
      }
      else
        controlEnabled.value = true;
      if (!controlEnabled.value) {
        RecordSet rs = new RecordSet();

        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
        // The array is sized from the record count, so an empty result gives an empty array rather
        // than null.
        String[] brands = new String[rs.recordCount()];
        for (int i = 0; i < rs.recordCount(); i++) {
          brands[i] = rs.getRecord(i).getField("BRAND_ID").getString();
        }
        brandIds.value = brands;
      }
      // close runs on both branches, including the one where nothing was prepared.
      stmt.close();
      return true;
    } catch (Exception e) {
      message.value = e.getMessage();
      return false;
    }
  }

  //Inner classes
  //--------------------------------------
  private class UnitBrandAdapter extends ResolveAdapter {
    /**
     * Holds the connection and unit id that flushBrands passes in; ownerId is the unit id and is
     * matched against USER_BRAND.OWNER_ID.
     */
    private Connection connection = null;
    private BigDecimal ownerId = null;

    public UnitBrandAdapter(Connection conn, BigDecimal ownerId) {
      this.connection = conn;
      this.ownerId = ownerId;
    }

    public boolean beforeUpdate(Record record, Record oldRecord) throws DataException {
      try {
        String brandIdNew = record.getField("BRAND_ID").getString();
        String brandIdOld = oldRecord.getField("BRAND_ID").getString();

        // Cleanup runs only when BRAND_ID changes: editing a row from X to Y deletes X's
        // USER_BRAND rows for this unit, while an edit that keeps X deletes nothing.
        if (! brandIdNew.equals(brandIdOld)) {
          NamedStatement stmt = new NamedStatement(connection);

          stmt.prepare("DELETE FROM USER_BRAND WHERE BRAND_ID = :BRAND_ID AND OWNER_ID = :OWNER_ID");
          stmt.setString("BRAND_ID", brandIdOld);
          stmt.setBigDecimal("OWNER_ID", ownerId);
          stmt.executeUpdate();
          stmt.close();
        }
        return false;
      } catch (SQLException e) {
        // SQL errors are rethrown as DataException carrying only the message text.
        throw new DataException(e.getMessage());
      }
    }

    /**
     * Removing a unit's brand also deletes that brand's USER_BRAND rows under this unit, so no
     * user grant for it remains there.
     */
    public boolean beforeDelete(Record record) throws DataException {
      try {
        String brandId = record.getField("BRAND_ID").getString();
        NamedStatement stmt = new NamedStatement(connection);

        stmt.prepare("DELETE FROM USER_BRAND WHERE BRAND_ID = :BRAND_ID AND OWNER_ID = :OWNER_ID");
        stmt.setString("BRAND_ID", brandId);
        stmt.setBigDecimal("OWNER_ID", ownerId);
        stmt.executeUpdate();
        stmt.close();
        return false;
      } catch (SQLException e) {
        throw new DataException(e.getMessage());
      }
    }
  }
}
