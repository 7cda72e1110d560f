/*
 * Serves DocAttributeDefinition.list on the server by running one query over DOC_ATTR_DEF on the
 * transaction's connection and loading its rows into the caller's record holder. Success is
 * reported by returning true; any exception is caught, written into message by ExceptionFormat,
 * and reported as false.
 */
package com.jalratro.crosslink.config.waiter;

import com.jalratro.crosslink.config.homeintf.DocAttributeDefinitionHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

/**
 * Lists every document attribute definition, ordered by document type and line number.
 */
public class DocAttributeDefinitionWaiter implements DocAttributeDefinitionHome {
  public boolean list(VariantHolder<Object> records, VariantHolder<String> message)
      throws RemoteException {
    try {
      // A set supplied by the caller, such as the client helper's TransientRecordSet, is filled in
      // place; only a null holder gets a new one.
      if (records.value == null) {
        records.value = new TransientRecordSet();
      }
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Ordering by DOC_TYPE then LINE_NUM keeps each type's definitions together in line order,
      // which the client's filtering preserves.
      stmt.prepare("SELECT DOC_TYPE, ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE, DATA_LEN, "
          + "DATA_DEC, WIDTH, CHAR_CASE, VAL_REQD, ATTR_DFLT_SRC, DFLT_FML, EDT_FML "
          + "FROM DOC_ATTR_DEF ORDER BY DOC_TYPE, LINE_NUM, ATTR_TYPE");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), (RecordSet) records.value);
      stmt.close();
      return true;
    } catch (Exception e) {
      // Errors from the query or the load alike end here, so callers see a false result rather
      // than an exception.
      ExceptionFormat.format(e, message);
      return false;
    }
  }
}
