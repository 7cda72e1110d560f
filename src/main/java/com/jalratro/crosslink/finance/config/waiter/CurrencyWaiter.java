/*
 * Serves the CURR_TYPE currency table: it reads its column layout, fetches one currency by numeric
 * id or by code, lists currencies not marked deleted, and saves a batch of client edits. Each read
 * method appends a WHERE part to the one shared column list, runs it on the connection from TxUnit
 * and loads the rows into a RecordSet held by the caller. flush first checks privileges, then
 * assigns ids from the reference-number service, saves through ResolveHelper, returns the saved
 * rows, registers a download and audits deletions. Failures are reported through message with a
 * false return, except in get, which throws.
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.CurrencyHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class CurrencyWaiter
    implements CurrencyHome {

//  Internal Constants

    private static final String CURRENCY_SELECT_SQL =
        "SELECT CURR_ID, CURR_CODE, CURR_NAME, EXCH_RATE, DELETED FROM CURR_TYPE ";

//  Public Methods

    public boolean getStructure(VariantHolder<Object> result,
                                VariantHolder<String> message) {
        try {
            // An empty TransientRecordSet is created when the caller supplies none, so the layout
            // always has somewhere to go.
            if (result.value == null) {
                result.value = new TransientRecordSet();
            }

            RecordSet aRecordSet = (RecordSet) result.value;

            Connection db = TxUnit.getConnection();
            NamedStatement stat = new NamedStatement(db);
            // The condition 1 = 2 matches no row, so only the column layout is loaded, and it is
            // the same layout get and list return.
            stat.prepare(CURRENCY_SELECT_SQL + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(stat.executeQuery(), aRecordSet);
            stat.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
        try {
            // The key's type picks the filter: a BigDecimal compares with CURR_ID and a String
            // compares with CURR_CODE.
            String sql = CURRENCY_SELECT_SQL + "WHERE ";
            if (key instanceof BigDecimal) {
                sql += "CURR_ID = :CURR_ID";
            } else if (key instanceof String) {
                sql += "CURR_CODE = :CURR_CODE";
            }

            // A null result means the caller only asks whether the currency exists, so no record
            // set is built.
            if (result != null && result.value == null) {
                result.value = new TransientRecordSet();
            }

            RecordSet aRecordSet = (result == null) ? null : (RecordSet)result.value;

            Connection db = TxUnit.getConnection();
            NamedStatement stat = new NamedStatement(db);
            stat.prepare(sql);
            if (key instanceof BigDecimal) {
                stat.setBigDecimal("CURR_ID", (BigDecimal) key);
            } else if (key instanceof String) {
                stat.setString("CURR_CODE", (String) key);
            }

            ResultSet rs = stat.executeQuery();
            boolean exists;
            // With a record set, existence means at least one row was loaded; without one, reading
            // the first row is enough and the result set is closed here.
            if (aRecordSet != null) {
                RecordSetHelper.loadFromResultSet(rs, aRecordSet);
                exists = aRecordSet.recordCount() > 0;
            } else {
                exists = rs.next();
                rs.close();
            }
            stat.close();

            // The text is set only when nothing was found, and its caption follows the key type,
            // so the key "USD" names the CURR_CODE caption.
            if (!exists) {
                message.value = MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                    (key instanceof BigDecimal) ?
                    DataModel.getDefault().getCaption("CURR_TYPE.CURR_ID") :
                    DataModel.getDefault().getCaption("CURR_TYPE.CURR_CODE"), key);
            }

            return exists;
        } catch (Exception e) {
            // Unlike the other methods, get turns every failure into a RemoteException instead of
            // filling message.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object criteria, VariantHolder<Object> result,
                        VariantHolder<String> message) {
        try {
            // list does not create a record set, so result.value must already hold one.
            RecordSet aRecordSet = (RecordSet) result.value;

            Connection db = TxUnit.getConnection();
            NamedStatement stat = new NamedStatement(db);
            // The fixed condition is bound to "F" just below, which keeps rows marked deleted out
            // of the list, and the rows are ordered by CURR_CODE.
            ProvideHelper.composeSql(stat,
                                     CURRENCY_SELECT_SQL,
                                     "DELETED = :DELETED", "", "", "CURR_CODE",
                                     criteria, null);
            stat.setString("DELETED", "F");
            RecordSetHelper.loadFromResultSet(stat.executeQuery(), aRecordSet);
            stat.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean flush(Object changes, VariantHolder<Object> result,
                         VariantHolder<String> message) {
        try {
            int addCount = 0, modifyCount = 0,
                removeCount = 0;
            // Row states 1, 2 and 3 are handled as add, modify and remove, matching the privileges
            // checked for each.
            DeltaRecordSet adds = (DeltaRecordSet)changes;
            SysUserPaHome up = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Check each kind of privilege only once
            for (int i = 0; i < adds.recordCount(); i ++) {
                // Each privilege is validated only at the first row of its state, so the counters
                // act as flags and never pass 1; a refusal throws with the validation text and
                // ends in the rollback path.
                if (adds.getState(i) == 1) {
                	if (addCount == 0) {
	                    if (!up.validate(null, "CURRENCY_ADD",
	                    				 Global.UNKNOWN_ID, message)) {
	                        throw new Exception(message.value);
	                    }
	                    addCount++;
                	}
                }
                if (adds.getState(i) == 2) {
                	if (modifyCount == 0) {
	                    if (!up.validate(null, "CURRENCY_MODIFY",
                				 		 Global.UNKNOWN_ID, message)) {
	                        throw new Exception(message.value);
	                    }
	                    modifyCount++;
                	}
                }
                if (adds.getState(i) == 3) {
                	if (removeCount == 0) {
	                    if (!up.validate(null, "CURRENCY_DELETE", 
	        							 Global.UNKNOWN_ID, message)) {
	                        throw new Exception(message.value);
	                    }
	                    removeCount++;
                	}
                }
                // Once all three privileges have passed, the remaining rows cannot require another
                // check.
                if (addCount > 0 && modifyCount > 0 && removeCount > 0) {
            	    break;
            	}
	        }

            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "CURR_TYPE";
            resolveHelper.option = 1;
            SysRefNumberHome srn = WaiterFactory.getWaiter(SysRefNumberHome.class);
            // The number of added rows decides how many new ids to ask for.
            int size = 0;
            for (int i = 0; i < adds.recordCount(); i++) {
                if (adds.getState(i) == 1) {
                    size++;
                }
            }

            BigDecimal[] ids = null;
            // For several ids the fetch is cast to an array, and for one id it is cast to a single
            // BigDecimal and wrapped. For example, 3 added rows give an array of 3 ids, and 1
            // added row gives an array of 1.
            if (size > 1) {
                ids = (BigDecimal[])srn.fetch("CURR_ID", Global.GLOBAL_ID, size);
            } else if (size == 1) {
                BigDecimal id = (BigDecimal)srn.fetch("CURR_ID", Global.GLOBAL_ID, 1);
                ids = new BigDecimal[1];
                ids[0] = id;
            }

            // j advances only on added rows, so they take the fetched ids in order. Each new row
            // also gets DELETED "F" so it appears in list.
            int j = 0;
            for (int i = 0; i < adds.recordCount(); i++) {
                if (adds.getState(i) == 1) {
                    BigDecimal id = ids[j++];
                    adds.getNewRecord(i).getField("CURR_ID").setNumber(id);
                    adds.getNewRecord(i).getField("DELETED").setString("F");
                }
            }

            // The marks pair DELETED with "T", the opposite of the "F" value that list filters on.
            HashMap deletedMarks = new HashMap();
            deletedMarks.put("DELETED", "T");
            resolveHelper.deletedMarks = deletedMarks;

            // Ids and DELETED values are filled before saving, so the stored rows carry them.
            resolveHelper.save(adds);

            // The saved rows, with their assigned ids, are copied into a fresh delta for the
            // caller.
            DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(adds, deltaRecordSet);
            result.value = deltaRecordSet;

            // Register this download
            SysDownloadControlHome sdc = WaiterFactory.getWaiter(SysDownloadControlHome.class);
            // The registration runs on every successful flush, even when the batch holds no rows.
            sdc.register(
	    				 null, Global.GLOBAL_ID, 
	    				 "CURRENCY", "*",
	    				 "*", "O");

            // Audit here
            SysAuditHome sa = WaiterFactory.getWaiter(SysAuditHome.class);
		    // Each removed row is audited by the currency code read from its new record.
		    for (int i = 0; i < adds.recordCount(); i++) {
                if (adds.getState(i) == 3) {
                    sa.audit(null, "CURRENCY_DELETE",
                			 new Object[]{
							 adds.getNewRecord(i).getField("CURR_CODE").getString()});
                }
            }

        } catch (Exception e) {
            // Any failure, including a refused privilege, formats the message and marks the
            // transaction for rollback, so nothing saved by this call persists.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }

        return true;
    }

}
