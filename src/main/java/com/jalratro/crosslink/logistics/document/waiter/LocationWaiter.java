/*
 * Reads storage locations (WAREH_LOC) of one warehouse, each joined with its zone's number and
 * name. Rows flagged DELETED = "F" are the only ones get and list return. get finds a single
 * location by either its numeric id or its location number. getNumber maps an id to its number.
 * Each method takes its connection from TxUnit.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class LocationWaiter implements LocationHome {

  /**
   * The message bundle is loaded once, when the class loads, from the "Res" bundle in this
   * package. It supplies the not-found texts used by get.
   */
  private static final ResourceBundle messageBundle = ResourceBundle
      .getBundle(LocationWaiter.class.getPackage().getName() + ".Res");

  public LocationWaiter() {
  }

  /**
   * The left join keeps locations that have no zone, whose zone number and name come back null.
   */
  private static final String locationQuery = "SELECT "
      + "A.LOC_ID, A.LOC_NUM, A.LOC_NAME, A.LOC_PROP, "
      + "A.DIMENSION, A.LOCATION, A.DESCRIPTION, A.ZONE_ID, "
      + "B.ZONE_NUM, B.ZONE_NAME "
      + "FROM (WAREH_LOC A LEFT OUTER JOIN WAREH_ZONE B ON(A.ZONE_ID = B.ZONE_ID))";

  /**
   * If dataHolder is null, the method only tests for existence. Otherwise it loads the matching
   * row, creating a TransientRecordSet when the holder is empty. Any exception is rethrown as a
   * RemoteException.
   */
  public boolean get(BigDecimal whId, Object keyVal, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      if (dataHolder != null && dataHolder.value == null) {
        dataHolder.value = new TransientRecordSet();
      }

      RecordSet location = dataHolder != null ? (RecordSet) dataHolder.value
          : null;

      boolean found = false;

      Connection conn = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(conn);
      String sql = locationQuery
          + "WHERE A.WAREH_ID = :WAREH_ID AND A.DELETED = :DELETED AND ";

      // The key type chooses the column. For example, a BigDecimal 12 filters on LOC_ID = 12, and
      // the String "A01" filters on LOC_NUM = 'A01'. The same test is repeated below when binding
      // the value.
      if (keyVal instanceof BigDecimal) {
        sql = sql + "LOC_ID = :LOC_ID";
      } else if (keyVal instanceof String) {
        sql = sql + "LOC_NUM = :LOC_NUM";
      }

      ns.prepare(sql);
      ns.setBigDecimal("WAREH_ID", whId);
      ns.setString("DELETED", "F");

      if (keyVal instanceof BigDecimal) {
        ns.setBigDecimal("LOC_ID", (BigDecimal) keyVal);
      } else if (keyVal instanceof String) {
        ns.setString("LOC_NUM", (String) keyVal);
      }

      ResultSet rs = ns.executeQuery();

      // With a record set, any loaded row counts as found. Without one, a single next() call is
      // used.
      if (location != null) {
        RecordSetHelper.loadFromResultSet(rs, location);
        found = location.recordCount() > 0;
      } else {
        found = rs.next();
        rs.close();
      }

      ns.close();

      // A miss returns false and fills errorHolder with the text for id or for number, chosen by
      // the key type. errorHolder must be non-null in this case.
      if (!found) {
        if (keyVal instanceof BigDecimal) {
          errorHolder.value = MessageFormat.format(messageBundle
              .getString("MSG_UNKNOWN_LOC_ID"), keyVal);
        } else if (keyVal instanceof String) {
          errorHolder.value = MessageFormat.format(messageBundle
              .getString("MSG_UNKNOWN_LOC_NUM"), keyVal);
        }
      }
      return found;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * This loads every non-deleted location of the warehouse, sorted by A.LOC_NUM. dataHolder.value
   * must already hold a RecordSet. Errors go to errorHolder with a false return.
   */
  public boolean list(BigDecimal whId, Object extentCook,
                      VariantHolder<Object> dataHolder,
                      VariantHolder<String> errorHolder) throws RemoteException {
    try {

      Map<String, String> names = new HashMap<String, String>();

      names.put("LOC_ID", "A.LOC_ID");
      names.put("LOC_NUM", "A.LOC_NUM");
      names.put("LOC_NAME", "A.LOC_NAME");
      names.put("LOC_PROP", "A.LOC_PROP");
      names.put("DIMENSION", "A.DIMENSION");
      names.put("LOCATION", "A.LOCATION");
      names.put("DESCRIPTION", "A.DESCRIPTION");
      names.put("ZONE_ID", "A.ZONE_ID");
      names.put("ZONE_NUM", "B.ZONE_NUM");
      names.put("ZONE_NAME", "B.ZONE_NAME");

      RecordSet result = (RecordSet) dataHolder.value;

      Connection conn = TxUnit.getConnection();
      NamedStatement ns = new NamedStatement(conn);

      // The names map gives composeSql the alias-qualified column for each result column,
      // alongside extentCook.
      ProvideHelper
          .composeSql(ns, locationQuery,
                      "A.WAREH_ID = :WAREH_ID AND A.DELETED = :DELETED", "",
                      "", "A.LOC_NUM", extentCook, names);
      ns.setBigDecimal("WAREH_ID", whId);
      ns.setString("DELETED", "F");

      ResultSet rs = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, result);

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Returns "#" when no location has this id. The lookup does not check the warehouse or the
   * deleted flag. Any failure is rethrown as an IllogicException that carries only the original
   * message.
   */
  public String getNumber(BigDecimal locId) throws Exception {
    try {
      String number = "#";

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("SELECT LOC_NUM FROM WAREH_LOC WHERE LOC_ID = :LOC_ID");
      ns.setBigDecimal("LOC_ID", locId);

      ResultSet rs = ns.executeQuery();

      if (rs.next()) {
        number = rs.getString("LOC_NUM");
      }
      rs.close();
      ns.close();

      return number;
    } catch (Exception e) {
      throw new IllogicException(e.getMessage());
    }
  }

}
