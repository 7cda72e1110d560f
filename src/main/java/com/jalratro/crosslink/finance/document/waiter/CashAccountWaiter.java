/*
 * Reads and writes HA rows, each joined to its SYS_UNIT row, for the session's owner unit. It can
 * return the empty column layout, fetch one account, list accounts for one unit or across a unit
 * hierarchy, and add, modify or remove an account. Every query skips rows whose HA_STATUS is "D",
 * the same mark handed to the resolver on add and remove. Each write checks a permission through
 * SysUserPaHome and runs on the TxUnit connection. On any failure a write calls TxUnit.setRollback
 * and reports the message through the error holder instead of throwing. The owner unit comes from
 * the session topic OWNER_ID unless a key supplies it.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CashAccountHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CashAccountWaiter implements CashAccountHome {

	/**
	 * Column list shared by getStructure, get and listByUnit; listLower builds its own query with
	 * the same column names, so every method returns record sets of one shape.
	 */
	private static final String BASE_QUERY = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_CODE AS UNIT_NUM, B.UNIT_NAME, A.HA_ID, A.HA_NUM, A.HA_TYPE, A.HA_USG, A.BANK, A.BANK_AC_NUM, A.BANK_AC_NAME, A.OPEN_DATE, A.CLS_DATE, A.CURR_ID, A.BALANCE, A.STD_BAL, A.HA_STATUS FROM HA A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)";
	
	/**
	 * Bundle named after this class's package plus ".Res"; remove reads its non-zero-balance
	 * message from it.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(CashAccountWaiter.class
			.getPackage().getName() + ".Res");
	/**
	 * Fills result with the columns of BASE_QUERY and no rows, creating a TransientRecordSet when
	 * the caller passes none; any failure goes to error and returns false.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			if (result.value == null)
				result.value = new TransientRecordSet();

			RecordSet resultRecordSet = (RecordSet) result.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The predicate 1 = 2 is never true, so only the result set's column metadata is
			// loaded.
			stmt.prepare(BASE_QUERY + " WHERE 1 = 2");

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
					resultRecordSet);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Key must be an Object[]: element 0 is the owner unit id, or null to use the session owner;
	 * element 1 is either a BigDecimal matched against HA_ID or anything else, cast to String,
	 * matched against HA_NUM. Returns whether a row not marked "D" exists. A missing row sets
	 * error and returns false, but unlike the other methods, exceptions are rethrown as
	 * RemoteException.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			if ((result != null) && (result.value == null))
				result.value = new TransientRecordSet();

			// A null result means the caller only asks whether the row exists, so no record set is
			// filled.
			RecordSet resultRecordSet = (result != null) ? (RecordSet) result.value
					: null;

			Object[] objs = (Object[]) key;
			String sql = BASE_QUERY + "WHERE HA_STATUS <> :HA_STATUS AND A.UNIT_ID = :UNIT_ID AND ";
			// This type test must match the one at the binding below, or the SQL would name a
			// parameter that never gets bound.
			if (objs[1] instanceof BigDecimal){
				sql += "HA_ID = :HA_ID ";
			} else {
				sql += "HA_NUM = :HA_NUM ";
			}

			BigDecimal ownerId = (BigDecimal) objs[0];

			if (ownerId == null){
				ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			}
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(sql);
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("HA_STATUS", "D");
			if (objs[1] instanceof BigDecimal){
				stmt.setBigDecimal("HA_ID", (BigDecimal)objs[1]);
			} else {
				stmt.setString("HA_NUM", (String) objs[1]);
			}

			boolean existed = false;

			ResultSet serverResultSet = stmt.executeQuery();

			if (resultRecordSet != null) {
				RecordSetHelper.loadFromResultSet(serverResultSet,
						resultRecordSet);

				existed = resultRecordSet.recordCount() > 0;
			} else {
				// With no record set to load, reading one row answers the existence question, and
				// the cursor is closed here since nothing else consumes it.
				existed = serverResultSet.next();

				serverResultSet.close();
			}

			Object keyObj = null;
			
			if (!existed) {
				
				// The message names the caption of the column actually searched, followed by the
				// key value, e.g. the HA_NUM caption with the number string.
				if (objs[1] instanceof BigDecimal){
					
					keyObj = DataModel.getDefault().getCaption("HA.HA_ID");
					
				}else{
					
					keyObj = DataModel.getDefault().getCaption("HA.HA_NUM");
					
				}
				
				error.value = MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_DOC_DOES_NOT_EXIST"), keyObj,((Object[]) key)[1]); 
			
			}

			stmt.close();

			return existed;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object condition, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		// Lists accounts of the session owner by delegating to listByUnit.
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		return listByUnit(unitId, condition, result, error);
	}

	@Override
	public boolean add(Object key, Object data,
			VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet) data;

			// Only a single record in state 1 is accepted; anything else becomes an
			// IllegalArgumentException, which is reported through error and rolled back.
			if ((deltaRecordSet.recordCount() != 1)
					|| (deltaRecordSet.getState(0) != 1))
				throw new IllegalArgumentException();

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			SysRefNumberHome sysRefNumberHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);

			// Draws one new HA_ID number for the owner; this happens before the permission check.
			BigDecimal newCashAccountId = (BigDecimal) sysRefNumberHome
					.fetch("HA_ID", ownerId, 1);
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			
			if (!sysUserPaHome.validate(null, "CASH_ACCOUNT_ADD", ownerId, error)) {

				throw new Exception(error.value);
			}
			
			// New key has the form get accepts, with a BigDecimal at index 1, so a later get looks
			// the row up by HA_ID.
			newKey.value = new Object[2];
			((Object[])newKey.value)[0] = ownerId;
			((Object[])newKey.value)[1] = newCashAccountId;
			
			deltaRecordSet.getNewRecord(0).getField("UNIT_ID").setNumber(
					ownerId);
			deltaRecordSet.getNewRecord(0).getField("HA_ID").setNumber(
					newCashAccountId);
			// A new account always starts with a zero balance, whatever the client sent.
			deltaRecordSet.getNewRecord(0).getField("BALANCE").setNumber(BigDecimal.ZERO);

			// Resolve HA
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "HA";
			resolveHelper.option = 1;

			HashMap<String, Object> deletedMarks = new HashMap<String, Object>();
			deletedMarks.put("HA_STATUS", "D");
			resolveHelper.deletedMarks = deletedMarks;
			resolveHelper.save(deltaRecordSet);

			// The saved delta is copied into a fresh DeltaRecordSet so newData carries the
			// UNIT_ID, HA_ID and BALANCE filled in above.
			DeltaRecordSet resultDeltaRecordSet = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet,
					resultDeltaRecordSet);

			newData.value = resultDeltaRecordSet;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Key is returned unchanged; the data must be a single record in state 2. The permission is
	 * checked against Global.UNKNOWN_ID rather than the owner unit.
	 */
	@Override
	public boolean modify(Object key, Object data,
			VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet) data;
			newKey.value = key;

			if ((deltaRecordSet.recordCount() != 1)
					|| (deltaRecordSet.getState(0) != 2))
				throw new IllegalArgumentException();
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			
			if (!sysUserPaHome.validate(null, "CASH_ACCOUNT_MODIFY", Global.UNKNOWN_ID, error)) {

				throw new Exception(error.value);
			}

			// Resolve HA
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "HA";
			resolveHelper.option = 1;
			// BALANCE is left out of the saved fields, so a modify never writes the balance
			// column.
			resolveHelper.omitFields = new String[]{"BALANCE"};
			
			resolveHelper.save(deltaRecordSet);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Checks the delete permission, loads the account to learn its HA_NUM, removes it by key while
	 * refusing a non-zero balance, then writes an audit entry. Any failure, including the balance
	 * refusal, rolls back and returns false.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> error)
			throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			
			if (!sysUserPaHome.validate(null, "CASH_ACCOUNT_DELETE", Global.UNKNOWN_ID, error)) {

				throw new Exception(error.value);
			}

			// Goes through the CashAccountHome waiter, i.e. get, so a key with no live row fails
			// here with get's not-found message.
			CashAccountHome cashAccountHome = WaiterFactory.getWaiter(CashAccountHome.class);
			
			VariantHolder<Object> record = new VariantHolder<Object>();
			// A plain RecordSet is supplied so get fills it instead of creating a
			// TransientRecordSet.
			record.value = new RecordSet();
			
			if (!cashAccountHome.get(key, record, error)){
				throw new Exception(error.value);
			}			
			
			String haNum = ((RecordSet)record.value).getRecord(0).getField("HA_NUM").getString();

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "HA";
			
			HashMap<String, Object> deletedMarks = new HashMap<String, Object>();
			deletedMarks.put("HA_STATUS", "D");
			resolveHelper.deletedMarks = deletedMarks;			
			
			// Before the row is deleted, a non-zero BALANCE throws a DataException carrying the
			// bundle message, which the catch below turns into a rollback; a zero balance returns
			// false.
			resolveHelper.listener = new ResolveAdapter() {
				@Override
				public boolean beforeDelete(Record necessaryDelete) throws DataException {
					if (necessaryDelete.getField("BALANCE").getNumber().compareTo(BigDecimal.ZERO) != 0) {
						throw new DataException(MESSAGES.getString("MSG_NON_EMPTY_CASH_ACCOUNT_CAN_NOT_BE_DELETED"));
					} else {
						return false;
					}
				}
			};
			resolveHelper.removeByKey(key);
			
			// The audit entry records the session's OWNER_CODE and the account number under
			// CASH_ACCOUNT_DELETE, only after removeByKey has returned.
			Object[] params = new Object[2];
			params[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
			params[1] = haNum;
			
			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null, "CASH_ACCOUNT_DELETE", params);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Requires the FINANCE.CASHBOOK attribute to be enabled and the view permission. result.value
	 * must already hold a RecordSet, since none is created here. Rows are ordered by A.HA_NUM, and
	 * the caller's condition is merged in by composeSql.
	 */
	@Override
	public boolean listByUnit(BigDecimal unitId, Object condition, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("FINANCE.CASHBOOK");
			
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!sysUserPaHome.validate(null, "CASH_ACCOUNT_VIEW", Global.UNKNOWN_ID, error)) {

				throw new Exception(error.value);
			}
			
			RecordSet resultRecordSet = (RecordSet) result.value;

			HashMap<String, Object> fieldAliases = new HashMap<String, Object>();
			fieldAliases.put("UNIT_ID", "A.UNIT_ID");
			fieldAliases.put("UNIT_CODE", "B.UNIT_CODE");
			fieldAliases.put("UNIT_NUM", "B.UNIT_CODE");
			fieldAliases.put("UNIT_NAME", "B.UNIT_NAME");
			fieldAliases.put("HA_ID", "A.HA_ID");
			fieldAliases.put("HA_NUM", "A.HA_NUM");
			fieldAliases.put("HA_TYPE", "A.HA_TYPE");
			fieldAliases.put("HA_USG", "A.HA_USG");
			fieldAliases.put("BANK", "A.BANK");
			fieldAliases.put("BANK_AC_NUM", "A.BANK_AC_NUM");
			fieldAliases.put("BANK_AC_NAME", "A.BANK_AC_NAME");
			fieldAliases.put("OPEN_DATE", "A.OPEN_DATE");
			fieldAliases.put("CLS_DATE", "A.CLS_DATE");
			fieldAliases.put("CURR_ID", "A.CURR_ID");
			fieldAliases.put("BALANCE", "A.BALANCE");
			fieldAliases.put("STD_BAL", "A.STD_BAL");
			fieldAliases.put("HA_STATUS", "A.HA_STATUS");
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// Parameters are bound after composeSql has built the statement text they belong to.
			ProvideHelper.composeSql(statement, BASE_QUERY, "A.HA_STATUS <> :HA_STATUS AND A.UNIT_ID = :UNIT_ID", "", "", "A.HA_NUM", condition, null);

			statement.setString("HA_STATUS", "D");
			statement.setBigDecimal("UNIT_ID", unitId);
			
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					resultRecordSet);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}

	/**
	 * Lists accounts of the units under the session owner in the given unit hierarchy, narrowed to
	 * the units the user may view when the permission does not cover all records.
	 */
	@Override
	public boolean listLower(String unitHierId, Object condition, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			VariantHolder<Object> allRecords = new VariantHolder<>();
			VariantHolder<Object> records = new VariantHolder<>();

			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// examine sets allRecords to a Boolean and, when that is false, sets records to a
			// BigDecimal[] of the unit ids the user may see.
			if (!sysUserPaHome.examine(null, "CASH_ACCOUNT_VIEW", (VariantHolder) allRecords, (VariantHolder) records, error)) {

				throw new Exception(error.value);
			}
			
			RecordSet resultRecordSet = (RecordSet) result.value;
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			String hierarchy = null;
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			// Compose hierarchy
			statement.prepare("SELECT OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setBigDecimal("UNIT_ID", ownerId);
			
			ResultSet hierRecords = statement.executeQuery();
			
			if (hierRecords.next()) {
				// The LIKE pattern selects units below the owner, e.g. a HIERARCHY of "|1|" and
				// owner 7 give "|1|7|%".
				hierarchy = hierRecords.getString("HIERARCHY") + ownerId + '|' + "%";
			} else {
				// With no hierarchy row for the owner, the pattern has no wildcard, so the LIKE
				// branch matches only a HIERARCHY equal to "#".
				hierarchy = "#";
			}
			
			hierRecords.close();
			
			HashMap<String, Object> fieldAliases = new HashMap<String, Object>();
			fieldAliases.put("UNIT_ID", "A.UNIT_ID");
			fieldAliases.put("UNIT_CODE", "B.UNIT_CODE");
			fieldAliases.put("UNIT_NUM", "$IIF$(C.UNIT_NUM IS NULL, B.UNIT_CODE, C.UNIT_NUM)");
			fieldAliases.put("UNIT_NAME", "B.UNIT_NAME");
			fieldAliases.put("HA_ID", "Z.HA_ID");
			fieldAliases.put("HA_NUM", "Z.HA_NUM");
			fieldAliases.put("HA_TYPE", "Z.HA_TYPE");
			fieldAliases.put("HA_USG", "Z.HA_USG");
			fieldAliases.put("BANK", "Z.BANK");
			fieldAliases.put("BANK_AC_NUM", "Z.BANK_AC_NUM");
			fieldAliases.put("BANK_AC_NAME", "Z.BANK_AC_NAME");
			fieldAliases.put("OPEN_DATE", "Z.OPEN_DATE");
			fieldAliases.put("CLS_DATE", "Z.CLS_DATE");
			fieldAliases.put("CURR_ID", "Z.CURR_ID");
			fieldAliases.put("BALANCE", "Z.BALANCE");
			fieldAliases.put("STD_BAL", "Z.STD_BAL");
			fieldAliases.put("HA_STATUS", "Z.HA_STATUS");
			
			
			// The left join to SYS_UNIT_OWNER supplies UNIT_NUM for the hierarchy owner when one
			// exists; otherwise the unit code is used.
			String baseQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, $IIF$(C.UNIT_NUM IS NULL, B.UNIT_CODE, C.UNIT_NUM) AS UNIT_NUM, B.UNIT_NAME, Z.HA_ID, Z.HA_NUM, Z.HA_TYPE, Z.HA_USG, Z.BANK, Z.BANK_AC_NUM, Z.BANK_AC_NAME, Z.OPEN_DATE, Z.CLS_DATE, Z.CURR_ID, Z.BALANCE, Z.STD_BAL, Z.HA_STATUS FROM ((SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.OWNER_ID = C.OWNER_ID AND A.UNIT_ID = C.UNIT_ID)) INNER JOIN HA Z ON (A.UNIT_ID = Z.UNIT_ID)";
			// By default every live account of the owner or its descendants in this hierarchy is
			// returned.
			StringBuffer where = new StringBuffer("Z.HA_STATUS <> :HA_STATUS AND A.UNIT_HIER_ID = :UNIT_HIER_ID AND (A.UNIT_ID = :UNIT_ID OR A.HIERARCHY LIKE :HIERARCHY)"); // Default
			
			// When examine does not grant all records, the filter is narrowed to the owner plus
			// each permitted unit and that unit's descendants.
			if (!(Boolean) allRecords.value) {
				// Include sub-selection
				BigDecimal[] unitIds = (BigDecimal[]) records.value;
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT A.UNIT_ID, A.HIERARCHY ");
				sql.append("FROM SYS_UNIT_HIER_DTL A ");
				sql.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");
				
				for (int i = 0; i < unitIds.length; i++) {
					if (i > 0) {
						sql.append(",");
					}
					
					sql.append(unitIds[i]);
				}
				
				sql.append(")");
				statement.prepare(sql.toString());
				statement.setString("UNIT_HIER_ID", unitHierId);
				
				RecordSet subRecords = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), subRecords);
				where.append(" AND (A.UNIT_ID = " + ownerId);
				
				// Each permitted unit adds its own id and its subtree, e.g. unit 9 with HIERARCHY
				// "|1|" adds "A.UNIT_ID = 9 OR A.HIERARCHY LIKE '|1|9|%'".
				for (int i = 0; i < subRecords.recordCount(); i++) {
					BigDecimal subId = subRecords.getRecord(i).getField("UNIT_ID").getNumber();
					String subHier = subRecords.getRecord(i).getField("HIERARCHY").getString();
					where.append(" OR A.UNIT_ID = " + subId + " OR A.HIERARCHY LIKE '" + subHier + subId + '|' + "%'");
				}
				
				where.append(")");
			}
			
			// Sorted by hierarchy path, then unit code, then account number, so accounts appear
			// grouped beneath their units.
			ProvideHelper.composeSql(statement, baseQuery, where.toString(), "", "", "A.HIERARCHY, B.UNIT_CODE, Z.HA_NUM", condition, fieldAliases);
			
			// These four names appear in the default filter; the narrowing clause carries its unit
			// ids as literals, so nothing more is bound.
			statement.setString("UNIT_HIER_ID", unitHierId);
			statement.setString("HA_STATUS", "D");
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setString("HIERARCHY", hierarchy);
			
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					resultRecordSet);

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);

			return false;
		}
	}	
}
