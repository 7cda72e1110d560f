/*
 * Saves and lists the followers of one document, identified by its type, unit id and number. flush
 * walks the incoming delta rows, asks for the add, modify or delete right at most once per kind of
 * change, then saves every row to DOC_FLWR tied to the document key. listByDoc checks the view
 * right and fills a caller-supplied record set from the follower table joined to person and
 * per-unit number data. The two methods share no state and need no call order; each takes its
 * connection from TxUnit.
 */
package com.jalratro.crosslink.assistant.waiter;

import com.jalratro.crosslink.assistant.homeintf.DocFollowerHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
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
import java.util.HashMap;

public class DocFollowerWaiter implements DocFollowerHome {

	/**
	 * Left joins keep a follower row even when person or per-unit number data is missing.
	 */
	private static final String listSql = "SELECT "
			+ "A.PRSNL_ID, "
			+ "B.PRSNL_CODE, C.PRSNL_NUM, B.FULL_NAME FROM "
			+ "((DOC_FLWR A "
			+ "LEFT OUTER JOIN SYS_PRSNL B "
			+ "ON (A.PRSNL_ID = B.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER C "
			+ "ON (A.DOC_UNIT_ID = C.OWNER_ID AND A.PRSNL_ID = C.PRSNL_ID))";
	
	@Override
	public boolean flush(String docType, BigDecimal docUnitId,
			String docNum, Object input, VariantHolder<Object> recordsHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			DeltaRecordSet records = (DeltaRecordSet) input;
			
			// These flags remember rights already granted, so validate runs once per kind of
			// change rather than once per row; e.g. two added rows and one deleted row ask for
			// DOC_FOLLOWER_ADD once and DOC_FOLLOWER_DELETE once, never for DOC_FOLLOWER_MODIFY.
			boolean canAdd = false;
			boolean canModify = false;
			boolean canDelete = false;
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// record states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < records.recordCount(); i++) {
				// Rows in any other state need no right here and go to save unchecked.
				if (records.getState(i) == 1 && !canAdd) {
					if (!sysUserPaHome.validate(null,
							"DOC_FOLLOWER_ADD", Global.UNKNOWN_ID, messageHolder)) {
						// A refusal throws before any save, and the text that validate filled into
						// messageHolder becomes the exception message.
						throw new Exception(messageHolder.value);
					}
					canAdd = true;
				}
				if (records.getState(i) == 2 && !canModify) {
					if (!sysUserPaHome.validate(null,
							"DOC_FOLLOWER_MODIFY", Global.UNKNOWN_ID, messageHolder)) {
						throw new Exception(messageHolder.value);
					}
					canModify = true;
				}
				if (records.getState(i) == 3 && !canDelete) {
					if (!sysUserPaHome.validate(null,
							"DOC_FOLLOWER_DELETE", Global.UNKNOWN_ID, messageHolder)) {
						throw new Exception(messageHolder.value);
					}
					canDelete = true;
				}
				// An empty record set checks no right at all and saves nothing.
				if (canAdd && canModify && canDelete)
					break;
			}
			
			// Reached only after every right needed by the rows present has passed.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "DOC_FLWR";
			// Document key columns are supplied as foreign key values so each row is tied to this
			// document.
			HashMap keys = new HashMap();
			keys.put("DOC_TYPE", docType);
			keys.put("DOC_UNIT_ID", docUnitId);
			keys.put("DOC_NUM", docNum);
			helper.foreignKeyValues = keys;
			helper.option = 1;
			helper.save(records);
			
			// recordsHolder is optional; when given it receives a delta copy of the records after
			// saving.
			if (recordsHolder != null) {
				DeltaRecordSet newRecordSet = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(records, newRecordSet);
				recordsHolder.value = newRecordSet;
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			// Any failure, including a refused right, marks the whole transaction for rollback so
			// a partial save is undone.
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean listByDoc(String docType, BigDecimal docUnitId, String docNum,
			Object param, VariantHolder<Object> recordsHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			// Viewing needs DOC_FOLLOWER_VIEW.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(
					null, "DOC_FOLLOWER_VIEW", Global.UNKNOWN_ID,
					messageHolder)) {
				throw new Exception(messageHolder.value);
			}

			// The caller supplies the record set to fill through recordsHolder.value.
			RecordSet recordSet = (RecordSet) recordsHolder.value;
			NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // The fixed filter names DOC_TYPE, DOC_UNIT_ID and DOC_NUM placeholders, which are
            // bound right after composing, so those names must stay in step with the set calls
            // below.
            ProvideHelper.composeSql(statement,
            		listSql
                    , "A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM"
                    , ""
                    , ""
                    , "DOC_TYPE"
                    , param
                    , null);
            statement.setString("DOC_TYPE", docType);
            statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
            statement.setString("DOC_NUM", docNum);
            ResultSet resultSet = statement.executeQuery();
            RecordSetHelper.loadFromResultSet(resultSet, recordSet);
            statement.close();

			return true;
		} catch (Exception e) {
			// Unlike flush, a failed listing only reports the message and does not mark the
			// transaction for rollback.
			ExceptionFormat.format(e, messageHolder);
			
			return false;
		}
	}
}
