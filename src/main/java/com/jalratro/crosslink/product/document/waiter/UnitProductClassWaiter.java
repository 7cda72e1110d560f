/*
 * Serves read and save requests for the UNIT_PROD_CLS rows that belong to the owner unit held in
 * the session context under OWNER_ID. get and list first check the UNIT_PRODUCT_CLASS_VIEW
 * permission through SysUserPaHome. They then ask UserBrandHome which brands the user may see,
 * append a matching brand filter to BASE_QUERY, and run it on the transaction connection from
 * TxUnit. flush checks the add, modify or delete permission once for each kind of change in the
 * delta. It then saves the delta through ResolveHelper and marks the transaction for rollback on
 * failure.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.UnitProductClassHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class UnitProductClassWaiter implements UnitProductClassHome {
  /**
   * Joins each unit product class row to its product class and left-joins the vendor number
   * (scoped by C.OWNER_ID = A.UNIT_ID), the vendor name and the category name, so a row still
   * appears when its vendor or category is missing. Callers append a WHERE clause or a composed
   * filter after the trailing space.
   */
  private static final String BASE_QUERY = "SELECT A.UNIT_ID, A.PROD_CLS_ID, A.SALES_MODE," + " A.RCMD_LVL, A.RT_UNIT_PRICE, A.WS_UNIT_PRICE, A.WS_TAX_RATE," + " A.PU_UNIT_PRICE, A.PU_TAX_RATE, A.VENDER_ID, C.UNIT_NUM AS VENDER_NUM," + " D.UNIT_NAME AS VENDER_NAME, B.PROD_CLS_CODE, B.PROD_NAME," + " B.PROD_CAT_ID, E.PROD_CAT_NAME, B.BRAND_ID" + " FROM (((UNIT_PROD_CLS A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID" + " = B.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID" + " = C.OWNER_ID AND A.VENDER_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON" + " (A.VENDER_ID = D.UNIT_ID)) LEFT OUTER JOIN PROD_CAT E ON (B.PROD_CAT_ID" + " = E.PROD_CAT_ID) ";

  public UnitProductClassWaiter() {}

  /**
   * Looks up one row by a two-element key array, where keys[0] is the unit id and keys[1] the
   * product class id, both BigDecimal. With a null result holder it only checks whether the row
   * exists. A failed permission check or any error is rethrown as RemoteException rather than
   * returned as false.
   */
  public boolean get(Object keys, VariantHolder<Object> result, VariantHolder<String> message)
      throws com.jalratro.econnect.session.RemoteException {
    try {
      BigDecimal pk1 = (BigDecimal) ((Object[]) keys)[0];
      BigDecimal pk2 = (BigDecimal) ((Object[]) keys)[1];

      // A holder with no value gets a fresh TransientRecordSet so the loaded row can be handed
      // back to the caller.
      if (result != null && result.value == null) {
        result.value = new TransientRecordSet();
      }

      RecordSet rs = result != null ? (RecordSet) result.value : null;

      Object waiter = WaiterFactory.getWaiter(SysUserPaHome.class);

      if (!((SysUserPaHome) waiter).validate(null, "UNIT_PRODUCT_CLASS_VIEW",
                                             Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }

      // The owner unit comes from the session context, not from the caller's keys.
      BigDecimal unitID = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      StringBuffer _orgIDFilter = new StringBuffer();

      // listValidated fills these: a Boolean saying whether the user may see all brands, and
      // otherwise a String array of the brand ids they may see.
      VariantHolder __isOrganAll = new VariantHolder();
      VariantHolder __organIDs = new VariantHolder();

      Object __waiter = WaiterFactory.getWaiter(UserBrandHome.class);

      if (!((UserBrandHome) __waiter).listValidated(null, __isOrganAll,

                                                  __organIDs, message)) {
        throw new Exception(message.value);
      }
      // Without all-brand access, product classes that have no brand stay visible. Brand ids are
      // quoted inline with single quotes doubled, so ids A and B'C give " AND (B.BRAND_ID IS NULL
      // OR B.BRAND_ID IN ('A','B''C'))". An empty id list leaves only unbranded rows.
      if (!((Boolean) __isOrganAll.value).booleanValue()) {

        String[] __rawOrganIDs = (String[]) __organIDs.value;
        if (__rawOrganIDs.length > 0) {
          _orgIDFilter.append(" AND (B.BRAND_ID IS NULL OR " +
                              "B.BRAND_ID IN (");
          for (int i = 0; i < __rawOrganIDs.length; i++) {
            if (i > 0) {
              _orgIDFilter.append(",");
            }
            _orgIDFilter.append("'" + __rawOrganIDs[i].replace("'", "''") + "'");
          }
          _orgIDFilter.append("))");
        }
        else {
          _orgIDFilter.append(" AND B.BRAND_ID IS NULL ");
        }
      }
      // A.UNIT_ID must equal both :UNIT_ID and :OWNER_ID, so a key whose unit differs from the
      // session owner finds nothing.
      stmt.prepare(BASE_QUERY +
                   " WHERE A.UNIT_ID = :UNIT_ID AND A.PROD_CLS_ID = :PROD_CLS_ID"
                   + " AND A.UNIT_ID = :OWNER_ID"
                   + _orgIDFilter.toString());
      stmt.setBigDecimal("UNIT_ID", pk1);
      stmt.setBigDecimal("OWNER_ID", unitID);
      stmt.setBigDecimal("PROD_CLS_ID", pk2);
      ResultSet rSet = stmt.executeQuery();

      boolean found;

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rSet, rs);
        found = rs.recordCount() > 0;
      }
      else {
        // One call to next() is enough to tell whether a row exists, and the result set is closed
        // here because nothing else reads it.
        found = rSet.next();
        rSet.close();
      }

      stmt.close();

      // A missing row is not treated as an error. The message names the UNIT_PROD_CLS caption and
      // the product class id, and false is returned.
      if (!found) {
        message.value = MessageFormat.format(DataModel.getDefault()
                                             .getSentence("MSG_UNKNOWN_OBJECT"),
                                             new Object[] {
                                             DataModel.getDefault()
                                             .getCaption("UNIT_PROD_CLS"), pk2
        });
      }
      return found;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Loads all rows of the session owner's unit into the record set already held in result.value,
   * which must not be null. params and pm go to ProvideHelper.composeSql, with pm mapping client
   * field names to the qualified columns of BASE_QUERY. Errors are written to message and return
   * false instead of throwing.
   */
  public boolean list(Object params, VariantHolder<Object> result, VariantHolder<String> message)
      throws com.jalratro.econnect.session.RemoteException {
    try {
      RecordSet rs = (RecordSet) result.value;
      BigDecimal unitID = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");

      HashMap pm = new HashMap();
      pm.put("PROD_CLS_ID", "A.PROD_CLS_ID");
      pm.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
      pm.put("PROD_NAME", "B.PROD_NAME");
      pm.put("PROD_CAT_ID", "B.PROD_CAT_ID");
      pm.put("PROD_CAT_NAME", "E.PROD_CAT_NAME");
      pm.put("BRAND_ID", "B.BRAND_ID");
      pm.put("SALES_MODE", "A.SALES_MODE");
      pm.put("RT_UNIT_PRICE", "A.RT_UNIT_PRICE");
      pm.put("WS_UNIT_PRICE", "A.WS_UNIT_PRICE");
      pm.put("RT_UNIT_PRICE", "A.RT_UNIT_PRICE");
      pm.put("PU_TAX_RATE", "A.PU_TAX_RATE");
      pm.put("WS_TAX_RATE", "A.WS_TAX_RATE");
      pm.put("RCMD_LVL", "A.RCMD_LVL");
      pm.put("VENDER_ID", "A.VENDER_ID");
      pm.put("VENDER_NUM", "C.UNIT_NUM");
      pm.put("VENDER_NAME", "D.UNIT_NAME");

      StringBuffer _orgIDFilter = new StringBuffer();

      Object waiter = WaiterFactory.getWaiter(SysUserPaHome.class);

      if (!((SysUserPaHome) waiter).validate(null, "UNIT_PRODUCT_CLASS_VIEW",
                                             Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }

      VariantHolder __isOrganAll = new VariantHolder();
      VariantHolder __organIDs = new VariantHolder();

      Object __waiter = WaiterFactory.getWaiter(UserBrandHome.class);

      if (!((UserBrandHome) __waiter).listValidated(null, __isOrganAll,

                                                  __organIDs, message)) {
        throw new Exception(message.value);
      }
      // Builds the same brand filter as get and appends it to the fixed unit condition.
      if (!((Boolean) __isOrganAll.value).booleanValue()) {

        String[] __rawOrganIDs = (String[]) __organIDs.value;
        if (__rawOrganIDs.length > 0) {
          _orgIDFilter.append(" AND(B.BRAND_ID IS NULL OR " +
                              "B.BRAND_ID IN (");
          for (int i = 0; i < __rawOrganIDs.length; i++) {
            if (i > 0) {
              _orgIDFilter.append(",");
            }
            _orgIDFilter.append("'" + __rawOrganIDs[i].replace("'", "''") + "'");
          }
          _orgIDFilter.append("))");
        }
        else {
          _orgIDFilter.append(" AND B.BRAND_ID IS NULL ");
        }
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(stmt, BASE_QUERY, "A.UNIT_ID = :UNIT_ID" +
                               _orgIDFilter.toString(), "", "",
                               "A.PROD_CLS_ID", params, pm);

      // Only UNIT_ID is bound here, and it comes from the session, so the list is limited to the
      // owner's unit.
      stmt.setBigDecimal("UNIT_ID", unitID);
      ResultSet rSet = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rSet, rs);
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex,message);
      return false;
    }
  }

  public boolean flush(Object data, VariantHolder<Object> result, VariantHolder<String> message)
      throws com.jalratro.econnect.session.RemoteException {
    try {
      DeltaRecordSet drs = (DeltaRecordSet) data;
      Object waiter = WaiterFactory.getWaiter(SysUserPaHome.class);

      boolean checkInsert = false;
      boolean checkUpdate = false;
      boolean checkDelete = false;
      // record states: 1 inserted, 2 modified, 3 deleted
      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getState(i) == 1) {
          if (!checkInsert) {
            if (!((SysUserPaHome) waiter).validate(null,
                "UNIT_PRODUCT_CLASS_ADD", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            }
            checkInsert = true;
          }
        }
        else if (drs.getState(i) == 2) {
          if (!checkUpdate) {
            if (!((SysUserPaHome) waiter).validate(null,
                "UNIT_PRODUCT_CLASS_MODIFY", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            }
            checkUpdate = true;
          }
        }
        else if (drs.getState(i) == 3) {
          if (!checkDelete) {
            if (!((SysUserPaHome) waiter).validate(null,
                "UNIT_PRODUCT_CLASS_DELETE", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            }
            checkDelete = true;
          }
        }
        if (checkInsert && checkUpdate && checkDelete) {
          break;
        }
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "UNIT_PROD_CLS";
      rh.option = 1;
      HashMap foreignKeyValues = new HashMap();
      // foreignKeyValues hands ResolveHelper the session owner as the UNIT_ID for the rows it
      // saves.
      foreignKeyValues.put("UNIT_ID", WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      rh.foreignKeyValues = foreignKeyValues;
      rh.save(drs);

      result.value = null;

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Marks the transaction for rollback so that rows already written by save are undone along
      // with the failure.
      TxUnit.setRollback();
      return false;
    }
  }
}
