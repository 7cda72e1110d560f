/*
 * Stores and drives the lifecycle of transfer notes kept in table HTN, keyed by an owning unit id
 * and a note number. Each public method reads the session context through WaiterFactory, asks
 * SysUserPaHome to validate a named right, and works on the connection from TxUnit. On failure it
 * writes the message into error, marks the transaction for rollback and returns false. Status
 * moves along PROGRESS codes PG, CN, CK and PS, with separate SUSPENDED and CANCELLED flags. Each
 * transition is one guarded UPDATE whose row count decides success. Posting and unposting also
 * update cash balances through CashAccountBookerHome and can create a mirror note in the partner
 * unit.
 */
package com.jalratro.crosslink.finance.cashbook.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountBookerHome;
import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountTransferNoteHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state, so all methods share only the session context and the current
 * transaction. Follow-up reads after a transition go through WaiterFactory.getWaiter rather than
 * calling this object directly.
 */
public class CashAccountTransferNoteWaiter implements
		CashAccountTransferNoteHome
{
	/**
	 * Fills key.value with an empty record set whose columns match selectSql, creating a
	 * TransientRecordSet when none is given. Exceptions are reported through error rather than
	 * thrown.
	 */
	public boolean getStructure(VariantHolder<Object> key,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			// After this assignment rs is never null, so the test below always passes.
			if (key.value == null)
				key.value = new TransientRecordSet();

			RecordSet rs = (RecordSet) key.value;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (rs != null)
			{
				// The always-false predicate makes the query return no rows, so only the column
				// layout is loaded into rs.
				ns
						.prepare(selectSql
								+ " WHERE 1=2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			}

			return true;
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
		}

		return false;
	}

	/**
	 * Looks up one note by the key array {unitId, htnNum}. Unlike the other methods, an exception
	 * here is rethrown as RemoteException. A missing note sets error and returns false without
	 * throwing.
	 */
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];
			
			// A null result holder means the caller only wants an existence test. A holder with a
			// null value gets a fresh TransientRecordSet to load into.
			if (result != null && result.value == null)
				result.value = new TransientRecordSet();

			RecordSet rs = (result != null) ? (RecordSet) result.value : null;
				
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare(selectSql
							+ " WHERE A.UNIT_ID = :UNIT_ID AND A.HTN_NUM = :HTN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
						
			ResultSet rslt = ns.executeQuery();

			boolean exists = false;
			
			// When records are wanted, existence is judged from the loaded record count. Otherwise
			// only the first row of the cursor is probed.
			if (rs != null)
			{
				RecordSetHelper.loadFromResultSet(rslt, rs);
				exists = rs.recordCount() > 0;
			}
			else
			{
				exists = rslt.next();
			}
						
			// The message template receives the table caption for HTN and the note number as its
			// two arguments.
			if (!exists)
				error
						.value = MessageFormat
						.format(DataModel
								.getDefault()
								.getSentence(
										"MSG_DOC_DOES_NOT_EXIST"),
								DataModel.getDefault().getCaption(
										"HTN"), htnNum);

			return exists;
		} catch (Exception ex)
		{
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}

	/**
	 * Inserts a new note from a DeltaRecordSet holding exactly one record in state 1. The owning
	 * unit always comes from the session topic OWNER_ID, so key[0] is never used. The created key
	 * {unitId, htnNum} is returned in keyResult, and result gets a delta copy of the saved data
	 * when it is not null.
	 */
	public boolean add(Object key, Object value, VariantHolder<Object> keyResult,
			VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException
	{
		try
		{
			DeltaRecordSet data = (DeltaRecordSet) value;
			
			// More than one record, zero records, or a record in any other state is rejected
			// before any write.
			if (data.recordCount() != 1
					|| data.getState(0) != 1)
			{
				throw new java.lang.IllegalArgumentException();
			}
			
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
			.getWaiter(SysUserPaHome.class);
	
			if (!sysUserPaHome.validate(null,
					"CASH_ACCOUNT_TRANSFER_NOTE_ADD",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			
			Date docDate = null;
			
			String htnNum;
			
			// With no key, or a null number in it, the next number is fetched from
			// SysRefNumberHome under the name HTN_NUM for this unit. Otherwise the caller's number
			// is used as given.
			if (key == null || ((Object[]) key)[1] == null)
			{
				SysRefNumberHome sysRefNumberHome = WaiterFactory
				.getWaiter(SysRefNumberHome.class);
				htnNum = (String) sysRefNumberHome.fetch("HTN_NUM", unitId,
						1);
			}
			else
			{
				htnNum = (String) ((Object[]) key)[1];
			}
			
			// keyResult.value is set before the insert runs. If a later step fails, the holder
			// still carries the key, though the method returns false and the transaction is rolled
			// back.
			keyResult.value = new Object [] {unitId, htnNum};
			
			SysInformationHome sysInformationHome = WaiterFactory
			.getWaiter(SysInformationHome.class);
			Date _now = sysInformationHome.now();
			
			// Both dates default to the server time from SysInformationHome only when the client
			// left them null. Operator id, number, name and time are always overwritten from the
			// session.
			if (data.getNewRecord(0).getField("DOC_DATE").isNull())
				data.getNewRecord(0).getField("DOC_DATE").setDate(_now);

			if (data.getNewRecord(0).getField("FSCL_DATE").isNull())
				data.getNewRecord(0).getField("FSCL_DATE").setDate(_now);

			data.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			data.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			data.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			data.getNewRecord(0).getField("OP_TIME").setTimestamp(_now);

			// A new note always starts in PROGRESS PG with EFFECTIVE, SUSPENDED and CANCELLED all
			// set to F, whatever the client sent. The transition methods below depend on this
			// starting state.
			data.getNewRecord(0).getField("EFFECTIVE").setString(
					"F");
			
			data.getNewRecord(0).getField("PROGRESS").setString(
					"PG");

			data.getNewRecord(0).getField("SUSPENDED").setString(
					"F");
			
			data.getNewRecord(0).getField("CANCELLED").setString(
					"F");
						
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "HTN";
			rh.option = 1;

			HashMap<String, Object> keyValues = new HashMap<String, Object>();

			keyValues.put("UNIT_ID", unitId);
			keyValues.put("HTN_NUM", htnNum);

			rh.foreignKeyValues = keyValues;
			
			// Checker and poster columns are left out of the insert, so only check and post can
			// set them.
			rh.omitFields = new String[] {"CHKR_ID", "CHK_TIME",
					"ACCK_ID", "POST_TIME"};
			
			rh.save(data);

			if (result != null)
			{
				DeltaRecordSet rc = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(data, rc);

				result.value = rc;
			}

			return true;
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			// Every write method marks the transaction for rollback on failure, so partial updates
			// from this call and any nested calls are undone together.
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Loads notes of the session's owning unit into result.value, which must already hold a
	 * RecordSet. The list requires the feature FINANCE.CASHBOOK to be enabled and the user to hold
	 * the view right.
	 */
	public boolean list(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			AttributeJudger.checkEnabled("FINANCE.CASHBOOK");
					
			RecordSet rs = (RecordSet) result.value;

			// Maps client field names to the SQL expressions in selectSql, for use by
			// ProvideHelper.composeSql along with the caller's key.
			HashMap<String, String> fieldMap = new HashMap<String, String>();

			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("HTN_NUM", "A.HTN_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
			fieldMap.put("FROM_CF_CODE", "A.FROM_CF_CODE");
			fieldMap.put("FROM_UNIT_ID", "A.FROM_UNIT_ID");
			fieldMap.put("FROM_UNIT_NUM", "FC.UNIT_NUM");
			fieldMap.put("FROM_UNIT_NAME", "FC.UNIT_NAME");
			fieldMap.put("FROM_HA_ID", "A.FROM_HA_ID");
			fieldMap.put("FROM_HA_NUM", "FD.HA_NUM");
			fieldMap.put("TO_CF_CODE", "A.TO_CF_CODE");
			fieldMap.put("TO_UNIT_ID", "A.TO_UNIT_ID");
			fieldMap.put("TO_UNIT_NUM", "TC.UNIT_NUM");
			fieldMap.put("TO_UNIT_NAME", "TC.UNIT_NAME");
			fieldMap.put("TO_HA_ID", "A.TO_HA_ID");
			fieldMap.put("TO_HA_NUM", "TD.HA_NUM");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_NUM", "D.PRSNL_NUM");
			fieldMap.put("OPR_NAME", "E.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("CHKR_ID", "A.CHKR_ID");
			fieldMap.put("CHKR_NUM", "F.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "G.FULL_NAME");
			fieldMap.put("CHK_TIME", "A.CHK_TIME");
			fieldMap.put("ACCK_ID", "A.ACCK_ID");
			fieldMap.put("ACCK_NUM", "H.PRSNL_NUM");
			fieldMap.put("ACCK_NAME", "I.FULL_NAME");
			fieldMap.put("POST_TIME", "A.POST_TIME");
			fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldMap.put("PROGRESS", "A.PROGRESS");
			fieldMap.put("SUSPENDED", "A.SUSPENDED");
			fieldMap.put("CANCELLED", "A.CANCELLED");
			fieldMap.put("CPD_DOC_TYPE", "A.CPD_DOC_TYPE");
			fieldMap.put("CPD_DOC_UNIT_ID", "A.CPD_DOC_UNIT_ID");
			fieldMap.put("CPD_DOC_UNIT_CODE", "A1.UNIT_CODE");
			fieldMap.put("CPD_DOC_UNIT_NAME", "A1.UNIT_NAME");
			fieldMap.put("CPD_DOC_NUM", "A.CPD_DOC_NUM");
			fieldMap.put("REMARKS", "A.REMARKS");
						
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			StringBuffer condition = new StringBuffer(
					"A.UNIT_ID = :UNIT_ID");
			
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
			.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome
					.validate(null,
							"CASH_ACCOUNT_TRANSFER_NOTE_VIEW",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			VariantHolder<Object> startingDate = new VariantHolder<Object>();

			// The user's starting date, if SysUserPaHome supplies one, hides notes whose DOC_DATE
			// is earlier.
			if (!sysUserPaHome.getStartingDate(null, (VariantHolder) startingDate, error))
				throw new Exception(error.value);

			if (startingDate.value != null)
			{
				// The condition already holds the unit test, so " AND " is always added before the
				// date clause.
				if (condition.length() > 0)
				{
					condition.append(" AND ");
				}

				// The date is written as eight digits, year then month then day, inside the
				// $STRTODATE$ placeholder. ProvideHelper or NamedStatement is left to turn that
				// placeholder into database-specific SQL.
				condition
						.append("(A.DOC_DATE"
								+ " >= $STRTODATE$('"
								+ new SimpleDateFormat("yyyyMMdd")
										.format((Date) startingDate.value)
								+ "'))");
			}
							
			ProvideHelper.composeSql(
					ns,
					selectSql,
					condition.toString(), "", "", "HTN_NUM", key, fieldMap);
			
			// UNIT_ID is bound after composeSql because the named parameter only exists once the
			// statement has been prepared from the composed text.
			ns.setBigDecimal("UNIT_ID", unitId);
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

			return true;
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
		}

		return false;
	}

	/**
	 * Updates one note from a DeltaRecordSet holding a single record in state 2. If
	 * keyResult.value arrives holding a different key from key, the note is first re-keyed from
	 * key to that value. Only notes still in PG, not suspended and not cancelled may change.
	 */
	public boolean modify(Object key, Object value,
			VariantHolder<Object> keyResult, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			DeltaRecordSet data = (DeltaRecordSet) value;

			if (data.recordCount() != 1
					|| data.getState(0) != 2)
			{
				throw new java.lang.IllegalArgumentException();
			}

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"CASH_ACCOUNT_TRANSFER_NOTE_MODIFY",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();

			// An empty keyResult means the key is unchanged, and key is echoed back. A rename
			// happens only when the unit id, compared numerically, or the number differs.
			if (keyResult.value == null)
			{
				keyResult.value = key;
			}
			else
			{
				BigDecimal oldUnitId = (BigDecimal) ((Object []) keyResult.value) [0];
				String oldDocNum = (String) ((Object []) keyResult.value) [1];
				
				if (((BigDecimal) ((Object [])key) [0]).compareTo(oldUnitId) != 0
						|| !((String) ((Object []) key) [1]).equals(oldDocNum))
				{
					rh.table = "HTN";
					rh.changeKey(key, keyResult.value);
				}
			}
			
			// From here on the possibly new key is the one in force, so the guard and the save
			// both use the renamed identity.
			BigDecimal unitId = (BigDecimal) ((Object [])keyResult.value) [0];
			String htnNum = (String) ((Object []) keyResult.value) [1];

			// A note may be modified only while the session's OWNER_ID equals its unit. A mismatch
			// throws, which rolls back any rename done above.
			if (!WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID").equals(unitId))
				throw new java.lang.IllegalArgumentException();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// This UPDATE changes nothing. Its row count is used as the guard: it is 1 only when
			// the note exists and is in PG, not suspended and not cancelled. Otherwise the modify
			// is refused with MSG_DOC_CAN_NOT_BE_MODIFIED.
			ns
					.prepare(
							"UPDATE HTN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
									+ "HTN_NUM = :HTN_NUM AND PROGRESS = :PROGRESS AND "
									+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
						
			if (ns.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_MODIFIED"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));
									
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date _now = sysInformationHome.now();

			// As in add, null dates take the server time, and the operator fields are restamped
			// with the current user on every modify.
			if (data.getNewRecord(0).getField("DOC_DATE").isNull())
				data.getNewRecord(0).getField("DOC_DATE").setDate(_now);

			if (data.getNewRecord(0).getField("FSCL_DATE").isNull())
				data.getNewRecord(0).getField("FSCL_DATE").setDate(_now);

			data.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory
							.getSession()
							.getContext()
							.getTopic("USER_ID"));
			data.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NUMBER"));
			data.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			data.getNewRecord(0).getField("OP_TIME").setTimestamp(_now);

			rh.table = "HTN";
			rh.option = 1;

			HashMap<String, Object> keyValues = new HashMap<String, Object>();

			keyValues.put("UNIT_ID", unitId);
			keyValues.put("HTN_NUM", htnNum);

			rh.foreignKeyValues = keyValues;
			
			// Besides the checker and poster columns, the four status columns are omitted from the
			// save, so a modify can never change PROGRESS or the flags.
			rh.omitFields = new String[] {"CHKR_ID", "CHK_TIME",
					"ACCK_ID", "POST_TIME",
					"EFFECTIVE", "PROGRESS",
					"SUSPENDED", "CANCELLED"};
			
			rh.save(data);
						
			DeltaRecordSet rc = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(data, rc);

			result.value = rc;

			return true;
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}
		
		return false;
	}

	/**
	 * Deletes a note that belongs to the session's owning unit and is in PG or CN, not suspended
	 * and not cancelled. It then writes an audit entry holding the owner code and the note number.
	 */
	public boolean remove(Object key, VariantHolder<String> error)
			throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			if (!WaiterFactory.getSession().getContext().getTopic(
					"OWNER_ID").equals(unitId))
				throw new java.lang.IllegalArgumentException();
			
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"CASH_ACCOUNT_TRANSFER_NOTE_DELETE",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// This is another no-op UPDATE used as a state check. Its count must be exactly 1
			// before the row is removed by key.
			ns
					.prepare(
							"UPDATE HTN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND "
									+ "HTN_NUM = :HTN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND "
									+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);			
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
						
			if (ns.executeUpdate() != 1)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_DELETED"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "HTN";
			rh.removeByKey(key);
			
			Object[] context = new Object [] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					htnNum
			};

			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_TRANSFER_NOTE_DELETE",
					context);

			return true;
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Moves a note from PG to CN and broadcasts CASH_ACCOUNT_TRANSFER_NOTE_CONFIRMED to the note's
	 * unit. The broadcast carries a payload such as "UNIT_ID=7;HTN_NUM=X1" for unit 7 and number
	 * X1.
	 */
	public boolean confirm(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome
					.validate(
							null,
							"CASH_ACCOUNT_TRANSFER_NOTE_CONFIRM",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare(
							"UPDATE HTN SET PROGRESS = :NEW_PROGRESS WHERE "
									+ "UNIT_ID = :UNIT_ID AND HTN_NUM = :HTN_NUM AND "
									+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
									+ "CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
						
			ns.setString("NEW_PROGRESS", "CN");

			// Zero rows means the note is missing, is not in PG, or is suspended or cancelled.
			// Those cases are not told apart in the message.
			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));

			SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
			
			sysMessageHome.broadcast(
					"CASH_ACCOUNT_TRANSFER_NOTE_CONFIRMED",
					unitId, Global.UNKNOWN_ID, new Object[] {htnNum},
					"UNIT_ID=" + unitId + ";HTN_NUM=" + htnNum);
				
			// With a result holder, the updated note is re-read through the waiter, and that
			// read's outcome becomes the return value. A null holder skips the read and returns
			// true.
			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Reverses a confirm, moving a note from CN back to PG under the same not-suspended and
	 * not-cancelled guard. No message or audit entry is written.
	 */
	public boolean redo(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome
					.validate(null,
							"CASH_ACCOUNT_TRANSFER_NOTE_REDO",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare(
							"UPDATE HTN SET PROGRESS = :NEW_PROGRESS WHERE "
									+ "UNIT_ID = :UNIT_ID AND HTN_NUM = :HTN_NUM AND "
									+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
									+ "CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
						
			ns.setString("NEW_PROGRESS", "PG");

			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_REDONE"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));

			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Moves a note from CN to CK and stamps the checker with the session USER_ID and the server
	 * time. It then broadcasts CASH_ACCOUNT_TRANSFER_NOTE_CHECKED and writes an audit entry.
	 */
	public boolean check(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome
					.validate(null,
							"CASH_ACCOUNT_TRANSFER_NOTE_CHECK",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date _now = sysInformationHome.now();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare(
							"UPDATE HTN SET PROGRESS = :NEW_PROGRESS, "
									+ "CHKR_ID = :CHKR_ID, "
									+ "CHK_TIME = :CHK_TIME WHERE "
									+ "UNIT_ID = :UNIT_ID AND HTN_NUM = :HTN_NUM AND "
									+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
									+ "CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
						
			ns.setString("NEW_PROGRESS", "CK");
			ns
					.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic(
									"USER_ID"));
			// The server time comes from SysInformationHome, not the local clock, so it matches
			// the times set by add, modify and post.
			ns.setTimestamp("CHK_TIME", new Timestamp(_now.getTime()));

			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_CHECKED"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));

			SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
			
			sysMessageHome.broadcast(
					"CASH_ACCOUNT_TRANSFER_NOTE_CHECKED",
					unitId, Global.UNKNOWN_ID, new Object[] {htnNum},
					"UNIT_ID=" + unitId + ";HTN_NUM=" + htnNum);
			
			Object[] context = new Object [] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					htnNum
				};

			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_TRANSFER_NOTE_CHECK",
					context);
			
			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}
	
	/**
	 * Reverses a check. It moves a note from CK back to CN and nulls CHKR_ID and CHK_TIME, then
	 * audits the change.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome
					.validate(null,
							"CASH_ACCOUNT_TRANSFER_NOTE_UNCHECK",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE HTN SET PROGRESS = :NEW_PROGRESS, "
							+ "CHKR_ID = NULL, "
							+ "CHK_TIME = NULL WHERE "
							+ "UNIT_ID = :UNIT_ID AND HTN_NUM = :HTN_NUM AND "
							+ "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
							+ "CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");						
			ns.setString("NEW_PROGRESS", "CN");

			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_UNCHECKED"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));

			Object[] context = new Object [] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					htnNum
			};
			
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_TRANSFER_NOTE_UNCHECK",
					context);
			
			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Sets SUSPENDED to T on any note not yet in PS that is neither suspended nor cancelled. While
	 * suspended, the progress transitions guarded on SUSPENDED = F all match zero rows.
	 */
	public boolean suspend(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome
					.validate(null,
							"CASH_ACCOUNT_TRANSFER_NOTE_SUSPEND",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare(
							"UPDATE HTN SET SUSPENDED = :NEW_SUSPENDED WHERE "
									+ "UNIT_ID = :UNIT_ID AND HTN_NUM = :HTN_NUM AND "
									+ "PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND "
									+ "CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROGRESS", "PS");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");						
			ns.setString("NEW_SUSPENDED", "T");

			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_SUSPENDED"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));
			
			Object[] context = new Object [] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					htnNum
			};
			
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_TRANSFER_NOTE_SUSPEND",
					context);

			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}
	
	/**
	 * Clears SUSPENDED on a suspended, uncancelled note whatever its PROGRESS, so the note returns
	 * to the stage it was in.
	 */
	public boolean resume(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome
					.validate(null,
							"CASH_ACCOUNT_TRANSFER_NOTE_RESUME",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns.prepare("UPDATE HTN SET SUSPENDED = :NEW_SUSPENDED WHERE "
							+ "UNIT_ID = :UNIT_ID AND HTN_NUM = :HTN_NUM AND "
							+ "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("SUSPENDED", "T");
			ns.setString("CANCELLED", "F");						
			ns.setString("NEW_SUSPENDED", "F");

			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_RESUMED"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));
			
			Object[] context = new Object [] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					htnNum
			};
			
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_TRANSFER_NOTE_RESUME",
					context);

			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Sets CANCELLED to T on a note in PG, CN or CK. The guard does not test SUSPENDED, so a
	 * suspended note can also be cancelled, but a posted (PS) note cannot.
	 */
	public boolean abolish(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome
					.validate(null,
							"CASH_ACCOUNT_TRANSFER_NOTE_ABOLISH",
							Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
						
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare(
							"UPDATE HTN SET CANCELLED = :NEW_CANCELLED WHERE "
									+ "UNIT_ID = :UNIT_ID AND HTN_NUM = :HTN_NUM AND "
									+ "PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND "
									+ "CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("PROG_3", "CK");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_CANCELLED", "T");

			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_ABOLISHED"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));
			
			Object[] context = new Object [] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					htnNum
				};
			
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_TRANSFER_NOTE_ABOLISH",
					context);

			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}
	
	/**
	 * Moves a note from CK to PS, sets EFFECTIVE to T and records the poster and the post time. It
	 * then books the amount against each side of the transfer.
	 */
	public boolean post(Object key, VariantHolder<Object> result,
			VariantHolder<String> error)
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"CASH_ACCOUNT_TRANSFER_NOTE_POST",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date _now = sysInformationHome.now();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare(
							"UPDATE HTN SET PROGRESS = :NEW_PROGRESS, "
									+ "EFFECTIVE = :NEW_EFFECTIVE, "
									+ "ACCK_ID = :ACCK_ID, "
									+ "POST_TIME = :POST_TIME"
									+ " WHERE UNIT_ID = :UNIT_ID AND "
									+ "HTN_NUM = :HTN_NUM AND "
									+ "PROGRESS = :PROGRESS AND "
									+ "SUSPENDED = :SUSPENDED AND "
									+ "CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
						
			ns.setString("NEW_PROGRESS", "PS");
			ns.setString("NEW_EFFECTIVE", "T");
			ns
					.setBigDecimal("ACCK_ID", (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic(
									"USER_ID"));

			ns.setTimestamp("POST_TIME", new Timestamp(_now.getTime()));

			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_POST"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));
			
			ns
			.prepare(selectSql
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.HTN_NUM = :HTN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			
			ResultSet rs = ns.executeQuery();
			// The next() result is not checked because the UPDATE just succeeded for this same
			// key, so the row exists within this transaction.
			rs.next();
			
			BigDecimal fromUnitId = rs.getBigDecimal("FROM_UNIT_ID");
			BigDecimal fromHaId = rs.getBigDecimal("FROM_HA_ID");
			BigDecimal toUnitId = rs.getBigDecimal("TO_UNIT_ID");
			BigDecimal toHaId = rs.getBigDecimal("TO_HA_ID");
			java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
			BigDecimal val = rs.getBigDecimal("VAL");
			BigDecimal currId = rs.getBigDecimal("CURR_ID");
			String fromCfCode = rs.getString("FROM_CF_CODE");
			String toCfCode = rs.getString("TO_CF_CODE");
			String cpdDocNum = rs.getString("CPD_DOC_NUM");
			String remarks = rs.getString("REMARKS");
						
			// The from side is booked here only when it belongs to the posting unit, with val
			// passed in the later of the two amount slots. If the from side is another unit and
			// CPD_DOC_NUM is empty, a mirror note is created in that unit instead. Example: val
			// 100, from unit = this unit, to unit 9: the balance of FROM_HA_ID gets (null, 100).
			if (fromUnitId.compareTo(unitId) == 0)
			{
				if (!WaiterFactory.getWaiter(CashAccountBookerHome.class).updateBalance(
					unitId, fromHaId, fsclDate, "HTN", unitId, htnNum, currId, null, val,
						fromCfCode, remarks, error))
					throw new Exception(error.value);
			}
			else if (cpdDocNum == null || cpdDocNum.length() == 0)
			{
				generateFromPartner(unitId, htnNum, fromUnitId, false);					
			}
			
			// The to side passes val in the earlier amount slot. If the to unit is a partner that
			// differs from the from unit, it gets its own mirror, so one partner unit is never
			// mirrored twice. Notes that already carry CPD_DOC_NUM are mirrors themselves, and
			// this test stops them from creating mirrors back.
			if (toUnitId.compareTo(unitId) == 0)
			{
				if (!WaiterFactory.getWaiter(CashAccountBookerHome.class).updateBalance(
					unitId, toHaId, fsclDate, "HTN", toUnitId, htnNum, currId, val, null, toCfCode,
						remarks, error))
					throw new Exception(error.value);
			}
			else if (!toUnitId.equals(fromUnitId) && (cpdDocNum == null || cpdDocNum.length() == 0))
			{
				generateFromPartner(unitId, htnNum, toUnitId, false);
			}
			
			SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
			
			sysMessageHome.broadcast(
					"CASH_ACCOUNT_TRANSFER_NOTE_POSTED",
					unitId, Global.UNKNOWN_ID, new Object[] {htnNum},
					"UNIT_ID=" + unitId + ";HTN_NUM=" + htnNum);
			
			Object[] context = new Object [] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					htnNum
				};
			
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_TRANSFER_NOTE_POST",
					context);
			
			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}
	
	/**
	 * Reverses a post. It moves a note from PS to CK, sets EFFECTIVE to F and clears the poster
	 * fields. The guard does not test SUSPENDED, so a suspended posted note can also be unposted.
	 */
	public boolean unpost(Object key, VariantHolder<Object> result,
			VariantHolder<String> error)
	{
		try
		{
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String htnNum = (String) ((Object[]) key)[1];

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null,
					"CASH_ACCOUNT_TRANSFER_NOTE_UNPOST",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ns
					.prepare(
							"UPDATE HTN SET PROGRESS = :NEW_PROGRESS, "
									+ "EFFECTIVE = :NEW_EFFECTIVE, "
									+ "ACCK_ID = NULL, "
									+ "POST_TIME = NULL"
									+ " WHERE UNIT_ID = :UNIT_ID AND "
									+ "HTN_NUM = :HTN_NUM AND "
									+ "PROGRESS = :PROGRESS AND "
									+ "CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			ns.setString("PROGRESS", "PS");
			ns.setString("CANCELLED", "F");
						
			ns.setString("NEW_PROGRESS", "CK");
			ns.setString("NEW_EFFECTIVE", "F");

			if (ns.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat
								.format(
										DataModel
												.getDefault()
												.getSentence(
														"MSG_DOC_CAN_NOT_BE_UNPOST"),
										DataModel.getDefault().getCaption(
												"HTN"),
										htnNum));
			
			ns
			.prepare(selectSql
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.HTN_NUM = :HTN_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);
			
			ResultSet rs = ns.executeQuery();
			rs.next();
			
			BigDecimal fromUnitId = rs.getBigDecimal("FROM_UNIT_ID");
			BigDecimal fromHaId = rs.getBigDecimal("FROM_HA_ID");
			BigDecimal toUnitId = rs.getBigDecimal("TO_UNIT_ID");
			BigDecimal toHaId = rs.getBigDecimal("TO_HA_ID");
			java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
			BigDecimal val = rs.getBigDecimal("VAL");
			BigDecimal currId = rs.getBigDecimal("CURR_ID");
			String cpdDocNum = rs.getString("CPD_DOC_NUM");
			String fromCfCode = rs.getString("FROM_CF_CODE");
			String toCfCode = rs.getString("TO_CF_CODE");
			String remarks = rs.getString("REMARKS");
						
			// Balances are reversed by passing val.negate() in the same slots post used, so the
			// net effect of post then unpost is zero. Partner units get a new mirror note with a
			// negated value rather than having their earlier mirror reversed.
			if (fromUnitId.equals(unitId))
			{
				if (!WaiterFactory.getWaiter(CashAccountBookerHome.class).updateBalance(
					unitId, fromHaId, fsclDate, "HTN", unitId, htnNum, currId, null, val.negate(),
						fromCfCode, remarks, error))
					throw new Exception(error.value);
			}
			else if (cpdDocNum == null || cpdDocNum.length() == 0)
			{
				generateFromPartner(unitId, htnNum, fromUnitId, true);					
			}
			
			if (toUnitId.equals(unitId))
			{
				if (!WaiterFactory.getWaiter(CashAccountBookerHome.class).updateBalance(
					unitId, toHaId, fsclDate, "HTN", unitId, htnNum, currId, val.negate(), null, toCfCode,
						remarks, error))
					throw new Exception(error.value);
			}
			else if (!toUnitId.equals(fromUnitId) && (cpdDocNum == null || cpdDocNum.length() == 0))
			{
				generateFromPartner(unitId, htnNum, toUnitId, true);
			}
			
			Object[] context = new Object [] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"),
					htnNum
				};
			
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_TRANSFER_NOTE_UNPOST",
					context);
			
			return result == null ? true
					: WaiterFactory
							.getWaiter(CashAccountTransferNoteHome.class)
							.get(key, result, error);
		} catch (Exception ex)
		{
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}

		return false;
	}

	public boolean enquireTodo(Object key, String todoType,
			BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> error)
	{
		try
		{			
			// Here the unit id is read from the second element of the key, unlike the other
			// methods, which use the first.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[1];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ConditionTree ct = new ConditionTree();
			
			ct.setRoot(new ConditionJointNode("AND"));
			
			// Each suffix maps to the PROGRESS code a note holds before that action: TO_CONFIRM
			// selects PG, TO_CHECK selects CN and TO_POST selects CK.
			if (todoType.endsWith("TO_CONFIRM"))
			{
				ConditionLeafNode t1 = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				t1.setString("PG");
				ct.addChildLast(ct.getRoot(), t1);
			}
			else if (todoType.endsWith("TO_CHECK"))
			{
				ConditionLeafNode t1 = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				t1.setString("CN");
				ct.addChildLast(ct.getRoot(), t1);
			}
			else if (todoType.endsWith("TO_POST"))
			{
				ConditionLeafNode t1 = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "=");
				t1.setString("CK");
				ct.addChildLast(ct.getRoot(), t1);
			}
			else
			{
				// Any other suffix adds a PROGRESS leaf with operator ISN and no value.
				ConditionLeafNode t1 = new ConditionLeafNode("PROGRESS",
						RecordFieldFormat.STRING, "ISN");
				ct.addChildLast(ct.getRoot(), t1);
			}

			ConditionLeafNode t2 = new ConditionLeafNode("CANCELLED",
					RecordFieldFormat.STRING, "=");
					t2.setString("F");
			ct.addChildLast(ct.getRoot(), t2);
			
			ConditionLeafNode t3 = new ConditionLeafNode("SUSPENDED",
					RecordFieldFormat.STRING, "=");
					t3.setString("F");
			ct.addChildLast(ct.getRoot(), t3);
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			params.put("filter", ct);
									
			// The filter tree is passed to composeSql under the key "filter" and combined with the
			// UNIT_ID condition. No field map is given, so leaf names must be HTN column names.
			ProvideHelper.composeSql(ns, "SELECT COUNT(*) AS CNT "
	        		+ "FROM HTN",
	        		"UNIT_ID = :UNIT_ID", "", "", "", params, null);
	        
			ns.setBigDecimal("UNIT_ID", unitId);
			
	        ResultSet rs = ns.executeQuery();
	        if (rs.next())
	        {
	        	count.value = rs.getInt("CNT");	        	
	        }
	        else
	        {
	        	count.value = 0;
	        }
	        
	        ns.close();

	        // The same tree that built the count is marshalled into filter, so the string
	        // describes exactly the rows that were counted.
	        filter.value = new String (ct.marshal());
			
			return true;
		}
		catch (Exception ex)
		{
		}
		
		return false;
	}
	
	/**
	 * Creates, in partner unit fromUnitId, a note that copies this note's sides, currency and
	 * codes. The copy refers back to this note through the CPD_DOC columns, and its value is
	 * negated when isNegative is set. It runs only when the system parameter for auto generation
	 * is true. While it runs, the session acts as the partner unit with a granted passkey.
	 */
	private void generateFromPartner(BigDecimal unitId, String htnNum,
			BigDecimal fromUnitId, boolean isNegative) throws Exception 
	{
		BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");

		SysUserPaHome sysUserPaHome = WaiterFactory
				.getWaiter(SysUserPaHome.class);

		// The passkey state is saved first, so the finally block revokes only a passkey granted
		// here, not one the caller already held.
		boolean hasPasskey = sysUserPaHome.hasPasskey();

		try
		{
			sysUserPaHome.grantPasskey();

			// System parameter
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);

			// Waiters
			AccountBookHome accountBookHome = WaiterFactory
					.getWaiter(AccountBookHome.class);

			CashAccountTransferNoteHome cashAccountTransferNoteHome = WaiterFactory
					.getWaiter(CashAccountTransferNoteHome.class);
			
			// Tool objects
			VariantHolder<String> error = new VariantHolder<String>();
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			DeltaRecordSet drs = new DeltaRecordSet();

			// Get structure
			VariantHolder<Object> param = new VariantHolder<Object>();
			param.value = new RecordSet();
			// getStructure is used to get an empty record set with the note's columns, which then
			// receives the mirror record.
			if (!cashAccountTransferNoteHome.getStructure(param, error))
				throw new RemoteException(error.value);
			RecordSet rs = (RecordSet) param.value;
						
			ns.prepare("SELECT FROM_UNIT_ID, FROM_HA_ID, "
					+ "TO_UNIT_ID, TO_HA_ID, VAL, "
					+ "CURR_ID, FROM_CF_CODE, TO_CF_CODE"
					+ " FROM HTN WHERE UNIT_ID = :UNIT_ID AND "
					+ "HTN_NUM = :HTN_NUM");

			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("HTN_NUM", htnNum);

			ResultSet rslt = ns.executeQuery();

			rslt.next();

			BigDecimal fromHaId = rslt.getBigDecimal("FROM_HA_ID");

			BigDecimal toHaId = rslt.getBigDecimal("TO_HA_ID");
			
			BigDecimal fromUnit = rslt.getBigDecimal("FROM_UNIT_ID");
			
			BigDecimal toUnit = rslt.getBigDecimal("TO_UNIT_ID");
						
			BigDecimal val = rslt.getBigDecimal("VAL");
						
			BigDecimal curr = rslt.getBigDecimal("CURR_ID");
			
			String fromCfCode = rslt.getString("FROM_CF_CODE");

			String toCfCode = rslt.getString("TO_CF_CODE");

			rslt.close();
						
			// AccountBookHome.get must succeed for the partner unit, or the whole operation fails
			// before the session owner is switched.
			RecordSet [] rsets = new RecordSet[3];
			rsets[0] = new RecordSet();
			param.value = rsets;
			if (!accountBookHome.get(fromUnitId, param, error))
				throw new Exception(error.value);
			
			// Switching OWNER_ID makes the nested add insert the mirror under the partner unit.
			// The finally block always restores the original owner, even on failure.
			WaiterFactory.getSession().getContext().registerTopic(
					"OWNER_ID", fromUnitId);

			boolean auto = false;
			
			auto = BoolStr
					.getBoolean(sysParameterHome
							.getValue("CASH_ACCOUNT_TRANSFER_NOTE_AUTO_GENERATE_FROM_PARTNER"));

			if (auto)
			{
				Record r = rs.append();
				
				r.getField("FROM_HA_ID").setNumber(fromHaId);
				r.getField("TO_HA_ID").setNumber(toHaId);
				r.getField("FROM_UNIT_ID").setNumber(fromUnit);
				r.getField("TO_UNIT_ID").setNumber(toUnit);				
				r.getField("CURR_ID").setNumber(curr);
				// The mirror keeps the same from and to units and accounts as this note. Only the
				// owning unit differs, so when the partner posts it, its own side is the one
				// booked.
				r.getField("VAL").setNumber(isNegative ? val.negate() : val);
				r.getField("FROM_CF_CODE").setString(fromCfCode);
				r.getField("TO_CF_CODE").setString(toCfCode);
				// Setting CPD_DOC_NUM to this note's number makes the mirror's own post and unpost
				// skip generateFromPartner, which stops an endless chain of mirrors.
				r.getField("CPD_DOC_TYPE").setString(
						"HTN");
				r.getField("CPD_DOC_UNIT_ID").setNumber(unitId);
				r.getField("CPD_DOC_NUM").setString(htnNum);

				VariantHolder<Object> key = new VariantHolder<Object>();

				// The appended record must be posted into rs before it is turned into a delta set,
				// so that add sees one record in the state it requires.
				rs.post();

				RecordSetHelper.saveToDeltaRecordSet(rs, drs);
				
				// Because && binds tighter than ||, the code throws when add fails, when confirm
				// fails, or when auto-post by partner is on and either check or post fails. With
				// auto-post off, the mirror stops at CN.
				if (!cashAccountTransferNoteHome.add(null, drs, key, null, error)
							|| !cashAccountTransferNoteHome.confirm(key.value, null, error)
							|| BoolStr
							.getBoolean(sysParameterHome
									.getValue("CASH_ACCOUNT_TRANSFER_NOTE_AUTO_POST_BY_PARTNER")) 
							&& (!cashAccountTransferNoteHome.check(key.value, null, error)
									|| !cashAccountTransferNoteHome.post(key.value, null, error)))
						throw new Exception(error.value);

				// rs is cleared after a successful add. It is created fresh on each call and is
				// not reused.
				rs.clear();
			}
		} catch (Exception ex)
		{
			// Every failure, including RemoteException from getStructure, is rethrown as a plain
			// Exception carrying only the message. The caller's catch then formats it and rolls
			// back.
			throw new Exception(ex.getMessage());
		} finally
		{
			if (!hasPasskey)
				sysUserPaHome.revokePasskey();

			WaiterFactory.getSession().getContext().registerTopic(
					"OWNER_ID", ownerId);
		}
	}
	
	/**
	 * The base query used by getStructure, get, list, post and unpost. The inner join to SYS_UNIT
	 * means notes without a matching owning unit never appear. Account numbers are joined on both
	 * account id and unit. Personnel numbers for operator, checker and poster are looked up under
	 * the note's own unit through SYS_PRSNL_OWNER. No WHERE clause is included, so callers append
	 * their own.
	 */
	private static final String selectSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.HTN_NUM, A.DOC_DATE, A.FSCL_DATE, A.FROM_CF_CODE, A.FROM_UNIT_ID, FC.UNIT_CODE AS FROM_UNIT_CODE, FC.UNIT_NAME AS FROM_UNIT_NAME, A.FROM_HA_ID, FD.HA_NUM AS FROM_HA_NUM, A.TO_CF_CODE, A.TO_UNIT_ID, TC.UNIT_CODE AS TO_UNIT_CODE, TC.UNIT_NAME AS TO_UNIT_NAME, A.TO_HA_ID, TD.HA_NUM AS TO_HA_NUM, A.CURR_ID, A.VAL, A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, H.PRSNL_NUM AS ACCK_NUM, I.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.CPD_DOC_TYPE, A.CPD_DOC_UNIT_ID, A1.UNIT_CODE AS CPD_DOC_UNIT_CODE, A1.UNIT_NAME AS CPD_DOC_UNIT_NAME, A.CPD_DOC_NUM, A.REMARKS FROM ((((((((((((HTN A INNER JOIN SYS_UNIT B ON(A.UNIT_ID=B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT FC ON (A.FROM_UNIT_ID=FC.UNIT_ID)) LEFT OUTER JOIN HA FD ON (A.FROM_HA_ID=FD.HA_ID AND A.FROM_UNIT_ID= FD.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT TC ON (A.TO_UNIT_ID=TC.UNIT_ID)) LEFT OUTER JOIN HA TD ON (A.TO_HA_ID=TD.HA_ID AND A.TO_UNIT_ID= TD.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.ACCK_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL I ON (A.ACCK_ID = I.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A1 ON (A.CPD_DOC_UNIT_ID = A1.UNIT_ID)) ";
}
