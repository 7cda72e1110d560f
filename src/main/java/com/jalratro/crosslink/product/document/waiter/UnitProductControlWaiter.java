/*
 * Reads and saves UNIT_PROD_CTRL rows, each joined to its SYS_UNIT row for the unit code and name,
 * on the transaction connection from TxUnit. getStructure runs the query with a condition that
 * never matches, so callers get the columns without any rows. get fetches one unit by id, list
 * hands the caller's params to ProvideHelper, and flush saves a delta through ResolveHelper.
 * Unlike the product class waiter, these methods make no permission or owner check, and the
 * not-found message comes from the package resource bundle Res.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductControlHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class UnitProductControlWaiter implements ProductControlHome {
  private final static ResourceBundle MESSAGES = ResourceBundle.getBundle(
      UnitProductControlWaiter.class.getPackage().getName() + ".Res");

  private static final String BASE_QUERY =
      "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME," +
      " A.PROD_PREFIX" +
      " FROM (UNIT_PROD_CTRL A INNER JOIN SYS_UNIT B ON" +
      " (A.UNIT_ID = B.UNIT_ID)) ";

  public UnitProductControlWaiter() {
  }

    public boolean getStructure(VariantHolder<Object> result,
			VariantHolder<String> message) {
		try {
			if (result.value == null) {
				result.value = new TransientRecordSet();
			}
			
			RecordSet rs = (RecordSet) result.value;
			
			NamedStatement stmt =
				new NamedStatement(TxUnit.getConnection());
			// A.UNIT_ID <> A.UNIT_ID matches no row, so loading the result fills rs with the
			// column layout only.
			stmt.prepare(UnitProductControlWaiter.BASE_QUERY +
						" WHERE A.UNIT_ID <> A.UNIT_ID"
					);
			
			ResultSet rSet = stmt.executeQuery();
			
			if(rs != null) {
				RecordSetHelper.loadFromResultSet(rSet, rs);
			}
			
			stmt.close();
			
			return true;
		} catch(Exception ex) {
			ExceptionFormat.format(ex, message);
			return false;
		}
	}

  /**
   * key is a single BigDecimal unit id. As in getStructure, a holder with no value gets a
   * TransientRecordSet, and a null result holder means only an existence check is made. Errors are
   * rethrown as RemoteException.
   */
  public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws
      RemoteException {
    try {
      BigDecimal pk = (BigDecimal) key;

      if (result != null && result.value == null) {
        result.value = new TransientRecordSet();
      }

      RecordSet rs = result != null ? (RecordSet) result.value : null;
      Connection conn = TxUnit.getConnection();

      NamedStatement stmt = new NamedStatement(conn);
      stmt.prepare(BASE_QUERY + " WHERE A.UNIT_ID = :UNIT_ID");
      stmt.setBigDecimal("UNIT_ID", pk);
      ResultSet rSet = stmt.executeQuery();

      boolean found;

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rSet, rs);
        found = rs.recordCount() > 0;
      }
      else {
        found = rSet.next();
        rSet.close();
      }

      stmt.close();

      // The MSG_UNKNOWN_PROD_PREFIX text is formatted with the unit id as its only argument, and
      // false is returned rather than an error.
      if (!found) {
        message.value = MessageFormat.format(MESSAGES.getString(
            "MSG_UNKNOWN_PROD_PREFIX"
        ), new Object[] {
                            pk}
            );
               }

      return found;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  public boolean list(Object params, VariantHolder<Object> result,
			VariantHolder<String> message) {
		try {
			RecordSet rs = (RecordSet) result.value;
			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

			// No base condition, key column or field map is passed, so only what params supply
			// narrows the list, which otherwise covers every unit.
			ProvideHelper.composeSql(stmt, BASE_QUERY,
					"",
					"", "", "", params, null);
			ResultSet rSet = stmt.executeQuery();

			RecordSetHelper.loadFromResultSet(rSet, rs);
			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message);
			return false;
		}
	}

  public boolean flush(Object data, VariantHolder<Object> result, VariantHolder<String> message) {
    try {
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "UNIT_PROD_CTRL";
      rh.option = 1;
      rh.save((DeltaRecordSet) data);

      result.value = null;

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Marks the transaction for rollback so a partly saved delta is not committed.
      TxUnit.setRollback();
      return false;
    }
  }
}
