/*
 * Serves comment lines of documents from table DOC_CMT, each line keyed by document type, unit id,
 * document number and line number. Every method first has the SysUserPaHome waiter validate a
 * DOC_COMMENT_* right, then works on the connection from TxUnit. Any failure, a refused right
 * included, is thrown, caught once per method, formatted into messageHolder and returned as false;
 * add, modify and remove also mark the transaction for rollback. Lines are stamped with the
 * session USER_ID, and modify and remove compare it with the stored operator to guard other users'
 * lines.
 */
package com.jalratro.crosslink.assistant.waiter;

import com.jalratro.crosslink.assistant.homeintf.DocCommentHome;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DocCommentWaiter implements DocCommentHome {
	/**
	 * Localized messages from the Res bundle of this package.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(DocCommentWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Left joins keep a comment whose operator has no SYS_PRSNL row, or no SYS_PRSNL_OWNER row for
	 * the comment's unit; those name columns then come back null.
	 */
	private static final String listSql = "SELECT "
			+ "A.LINE_NUM, A.CONTENT, A.OPR_ID, "
			+ "B.PRSNL_CODE AS OPR_CODE, B.FULL_NAME AS OPR_NAME, C.PRSNL_NUM AS OPR_NUM, "
			+ "A.OP_TIME FROM "
			+ "((DOC_CMT A "
			+ "LEFT OUTER JOIN SYS_PRSNL B "
			+ "ON (A.OPR_ID = B.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER C "
			+ "ON (A.DOC_UNIT_ID = C.OWNER_ID AND A.OPR_ID = C.PRSNL_ID))";

	/**
	 * Rows are loaded into the RecordSet the caller already put in recordsHolder.value; no new set
	 * is created. Nothing is written, so the catch sets no rollback.
	 */
	@Override
	public boolean listByDoc(String docType, BigDecimal docUnitId, String docNum, Object param, VariantHolder<Object> recordsHolder,
            VariantHolder<String> messageHolder) throws RemoteException {
		try {
			// A refused right becomes an exception carrying the text validate left in
			// messageHolder, so one catch block reports every failure.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(
					null, "DOC_COMMENT_VIEW", Global.UNKNOWN_ID,
					messageHolder)) {
				throw new Exception(messageHolder.value);
			}

			RecordSet recordSet = (RecordSet) recordsHolder.value;
			NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // Merges the base query, the document-key filter and param into the statement; the
            // three named parameters are bound after it.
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
			ExceptionFormat.format(e, messageHolder);
			
			return false;
		}

	}

	/**
	 * key must be an Object[] of at least four slots: slots 0 to 2 name the document, slot 3 is
	 * overwritten with the new line number, and the same array is returned through keyHolder.
	 */
	@Override
	public boolean add(Object key, Object input,
			VariantHolder<Object> keyHolder,
			VariantHolder<Object> recordsHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"DOC_COMMENT_ADD", Global.UNKNOWN_ID, messageHolder)) {
				throw new Exception(messageHolder.value);
			}

			DeltaRecordSet records = (DeltaRecordSet) input;
			
			Date now = WaiterFactory.getWaiter(SysInformationHome.class)
					.now();

			// Operator id, number and name come from the session context and overwrite whatever
			// the client sent; only new record 0 is stamped and numbered.
			records.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) (WaiterFactory.getSession().getContext().getTopic("USER_ID")));
			records.getNewRecord(0).getField("OPR_NUM").setString((String) (WaiterFactory.getSession().getContext().getTopic("USER_NUMBER")));
			records.getNewRecord(0).getField("OPR_NAME").setString((String) (WaiterFactory.getSession().getContext().getTopic("USER_NAME")));
			records.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			
			String docType = (String) ((Object[]) key)[0];
			BigDecimal docUnitId = (BigDecimal) ((Object[]) key)[1];
			String docNum = (String) ((Object[]) key)[2];
			
			HashMap keys = new HashMap();
			keys.put("DOC_TYPE", docType);
			keys.put("DOC_UNIT_ID", docUnitId);
			keys.put("DOC_NUM", docNum);
			
			BigDecimal lineNum = null;
			
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			statement
					.prepare("SELECT MAX(LINE_NUM) AS MAX_LINE_NUM FROM DOC_CMT WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
			statement.setString("DOC_TYPE", docType);
			statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
			statement.setString("DOC_NUM", docNum);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next()) {
				lineNum = resultSet.getBigDecimal("MAX_LINE_NUM");
			}
			resultSet.close();
			statement.close();

			if (lineNum == null)
				lineNum = BigDecimal.ZERO;
			
			// setScale(0) turns a maximum read back as 2.00 into 3 rather than 3.00; a fractional
			// maximum would make it throw ArithmeticException.
			lineNum = lineNum.add(BigDecimal.ONE).setScale(0);
			records.getNewRecord(0).getField("LINE_NUM").setNumber(lineNum);
			
			((Object[]) key)[3] = lineNum;
			
			keyHolder.value = key;
			
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "DOC_CMT";
			// Document key columns go in as foreign-key values for the saved rows.
			helper.foreignKeyValues = keys;
			helper.option = 1;
			helper.save(records);
			
			// recordsHolder may be null; otherwise it receives a new DeltaRecordSet filled from
			// the saved records.
			if (recordsHolder != null) {
				DeltaRecordSet newRecordSet = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(records, newRecordSet);
				recordsHolder.value = newRecordSet;
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			// Rollback ensures nothing this call wrote is committed after a failure.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves edits to the line at key[0..3]. Both the OPR_ID in incoming new record 0 and the
	 * OPR_ID stored for that line must equal the session USER_ID; otherwise the localized
	 * cannot-be-modified-by-others message is thrown.
	 */
	@Override
	public boolean modify(Object key, Object input,
			VariantHolder<Object> recordsHolder,
			VariantHolder<Object> recordsHolder2,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"DOC_COMMENT_MODIFY", Global.UNKNOWN_ID,
					messageHolder)) {
				throw new Exception(messageHolder.value);
			}
			
			// The key is echoed through recordsHolder before any check, so it is set even when the
			// call fails.
			recordsHolder.value = key;

			DeltaRecordSet records = (DeltaRecordSet) input;

			// compareTo, not equals, so ids 7 and 7.0 count as the same user despite their
			// different scales.
			if (((BigDecimal)WaiterFactory.getSession().getContext().getTopic(
					"USER_ID")).compareTo(records.getNewRecord(0).getField("OPR_ID").getNumber()) != 0) {
				throw new Exception(
						messages.getString("MSG_DOC_COMMENT_CAN_NOT_BE_MODIFY_BY_OTHERS"));
			}
			
			String docType = (String) ((Object[]) key)[0];
			BigDecimal docUnitId = (BigDecimal) ((Object[]) key)[1];
			String docNum = (String) ((Object[]) key)[2];

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			statement
					.prepare("SELECT OPR_ID FROM DOC_CMT WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND LINE_NUM = :LINE_NUM");
			statement.setString("DOC_TYPE", docType);
			statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
			statement.setString("DOC_NUM", docNum);
			statement.setBigDecimal("LINE_NUM", (BigDecimal) ((Object[]) key)[3]);
			ResultSet resultSet = statement.executeQuery();
			// No stored row leaves next() false, and the save still proceeds.
			boolean ownedByOthers = resultSet.next()
					&& ((BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID")).compareTo(resultSet
							.getBigDecimal("OPR_ID")) != 0;
			resultSet.close();
			statement.close();
			if (ownedByOthers) {
				throw new Exception(
						messages.getString("MSG_DOC_COMMENT_CAN_NOT_BE_MODIFY_BY_OTHERS"));
			}

			HashMap keys = new HashMap();
			keys.put("DOC_TYPE", docType);
			keys.put("DOC_UNIT_ID", docUnitId);
			keys.put("DOC_NUM", docNum);
			
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "DOC_CMT";
			helper.foreignKeyValues = keys;
			helper.option = 1;
			helper.save(records);
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes the line at key[0..3]. DOC_COMMENT_DELETE is always needed, and a line stored with
	 * another user's OPR_ID also needs DOC_COMMENT_CLEAN. A key with no stored row skips that
	 * second check, and removeByKey still runs.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "DOC_COMMENT_DELETE",
					Global.UNKNOWN_ID, messageHolder)) {
				throw new Exception(messageHolder.value);
			}
			
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			statement
					.prepare("SELECT OPR_ID FROM DOC_CMT WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND LINE_NUM = :LINE_NUM");
			statement.setString("DOC_TYPE", (String) ((Object[]) key)[0]);
			statement.setBigDecimal("DOC_UNIT_ID", (BigDecimal) ((Object[]) key)[1]);
			statement.setString("DOC_NUM", (String) ((Object[]) key)[2]);
			statement.setBigDecimal("LINE_NUM", (BigDecimal) ((Object[]) key)[3]);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next() && ((BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID")).compareTo(resultSet.getBigDecimal("OPR_ID")) != 0) {
				if (!sysUserPaHome.validate(null, "DOC_COMMENT_CLEAN",
						Global.UNKNOWN_ID, messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			resultSet.close();
			statement.close();

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "DOC_CMT";
			resolveHelper.removeByKey(key);
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			TxUnit.setRollback();
			return false;
		}
	}

}
