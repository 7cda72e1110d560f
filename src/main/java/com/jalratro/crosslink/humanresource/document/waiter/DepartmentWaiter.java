/*
 * Reads and writes department records. Reads join DEPARTMENT with the shared unit, unit-owner,
 * personnel and controlling-unit tables. getStructure returns empty record sets, get loads one
 * department by id, code or owner number, and list filters the current owner's departments by
 * keyword. add and modify first write name and code changes to the shared SYS_UNIT row through
 * SysUnitHome, copy the result back into the department delta, stamp operator and time from the
 * session, and keep the owner's number in step. Then they save DEPARTMENT and DEPT_ATTR through
 * ResolveHelper, while remove marks the department deleted and detaches it from the owner.
 */
package com.jalratro.crosslink.humanresource.document.waiter;

import com.jalratro.crosslink.humanresource.document.homeintf.DepartmentHome;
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
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Holds no instance state: each method takes its connection from TxUnit and its owner and user
 * values from the session context, so calls share only the current transaction.
 */
public class DepartmentWaiter implements DepartmentHome {
	/**
	 * The inner joins mean a department is returned only when it has both a SYS_UNIT row and a
	 * SYS_UNIT_OWNER row for its own OWNER_ID. The outer joins leave the superior, operator, LM
	 * and controlling-unit columns null when no match exists. The string has no WHERE clause and
	 * ends in a space, so callers append their own condition directly.
	 */
	private static final String departmentQuery =
		"SELECT A.OWNER_ID, A.DEPT_ID, B.UNIT_CODE AS DEPT_CODE, Z.UNIT_NUM AS DEPT_NUM, " +
		"B.UNIT_NAME AS DEPT_NAME, A.SUP_DEPT_ID, D.UNIT_NUM AS SUP_DEPT_NUM, " +
		"C.UNIT_NAME AS SUP_DEPT_NAME, A.DEPT_LVL, A.DEPT_BIZ, A.MAN_ID, " +
		"A.DEPT_STATUS, A.UPD_TIME, A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, " +
		"E.FULL_NAME AS OPR_NAME, B.INPUT_CODE, B.LIC_TYPE, B.LIC_NUM, " +
		"B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, B.PROVINCE, " +
		"B.CITY, B.DISTRICT, B.ADDRESS, B.WEBSITE, B.RECRUITABLE, " +
		"B.LM_ID, F.PRSNL_CODE AS LM_CODE, F.FULL_NAME AS LM_NAME, " +
		"B.SHARED, B.CTRL_UNIT_ID, G.UNIT_CODE AS CTRL_UNIT_CODE, " +
		"G.UNIT_NAME AS CTRL_UNIT_NAME, B.SEQ_NUM, B.UNIT_STATUS, " +
		"B.REMARKS " +
		"FROM (((((((DEPARTMENT A INNER JOIN SYS_UNIT_OWNER Z ON (A.OWNER_ID = Z.OWNER_ID " +
		"AND A.DEPT_ID = Z.UNIT_ID)) INNER JOIN SYS_UNIT B ON (A.DEPT_ID = B.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT C ON (A.SUP_DEPT_ID = C.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.SUP_DEPT_ID = D.UNIT_ID " +
		"AND A.OWNER_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL E " +
		"ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL F " +
		"ON (B.LM_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT G " +
		"ON (B.CTRL_UNIT_ID = G.UNIT_ID)) ";

	/**
	 * Ends in a space so a WHERE clause can be appended without a separator.
	 */
	private static final String deptAttrQuery =
		"SELECT ATTR_TYPE, ATTR_VAL FROM DEPT_ATTR ";

	/**
	 * Fills the caller's record sets with column layout only, by running both queries with a
	 * condition that is never true. When the holder is empty, two TransientRecordSets are created.
	 * A one-element array skips the attribute query. Failures are reported through errorHolder
	 * with a false return rather than thrown.
	 */
	public boolean getStructure(VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (resultHolder.value == null) {
				resultHolder.value = new RecordSet[] {
					new TransientRecordSet(), new TransientRecordSet()
				};
			}

			RecordSet deptRecords = ((RecordSet[])resultHolder.value)[0];
			RecordSet attrRecords = null;

			if (((RecordSet[])resultHolder.value).length > 1) {
				attrRecords = ((RecordSet[])resultHolder.value)[1];
			}

			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection());

			// WHERE 1 = 2 matches no row, so the result set carries the columns of departmentQuery
			// and no data.
			statement.prepare(departmentQuery +
				" WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
				deptRecords);

			if (attrRecords != null) {
				statement.prepare(deptAttrQuery + "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					attrRecords);
			}

			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
		}

		return false;
	}

	/**
	 * Looks up one non-deleted department. Unlike the other methods, a failure is rethrown as
	 * RemoteException, and only "not found" returns false with a message. With a null
	 * resultHolder, the call only checks that the department exists.
	 */
	public boolean get(Object key, VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (resultHolder != null && resultHolder.value == null) {
				resultHolder.value = new RecordSet[] {
					new RecordSet(), new RecordSet()
				};
			}

			RecordSet deptRecords = resultHolder != null ?
				((RecordSet[])resultHolder.value)[0] : null;
			RecordSet attrRecords = null;

			if (resultHolder != null &&
				((RecordSet[])resultHolder.value).length > 1) {
				attrRecords = ((RecordSet[])resultHolder.value)[1];
			}

			// The condition ends in AND so exactly one key clause must follow. Rows with status D
			// in either table are excluded, the same mark that add, modify and remove write.
			String condition = departmentQuery +
				"WHERE A.DEPT_STATUS <> :DEPT_STATUS " +
				"AND B.UNIT_STATUS <> :UNIT_STATUS AND ";

			// Example: key {12, ownerId} selects A.DEPT_ID = :DEPT_ID for that owner, and key
			// {"0103", ownerId} selects Z.UNIT_NUM = :DEPT_NUM. A plain BigDecimal matches DEPT_ID
			// across owners, and any other plain key is cast to String and matched against the
			// unit code.
			if (key.getClass().isArray()) {
				condition += "A.OWNER_ID = :OWNER_ID AND ";

				if (((Object[])key)[0] instanceof BigDecimal) {
					condition += "A.DEPT_ID = :DEPT_ID";
				} else {
					condition += "Z.UNIT_NUM = :DEPT_NUM";
				}
			} else if (key instanceof BigDecimal) {
				condition += "A.DEPT_ID = :DEPT_ID";
			} else {
				condition += "B.UNIT_CODE = :DEPT_CODE";
			}

			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection());

			statement.prepare(condition);
			statement.setString("DEPT_STATUS", "D");
			statement.setString("UNIT_STATUS", "D");

			// Binding must follow the same branches as the condition above, or a named parameter
			// would be left unset.
			if (key.getClass().isArray()) {
				if (((Object[])key)[0] instanceof BigDecimal) {
					statement.setBigDecimal("DEPT_ID",
						(BigDecimal)((Object[])key)[0]);
				} else {
					statement.setString("DEPT_NUM", (String)((Object[])key)[0]);
				}

				statement.setBigDecimal("OWNER_ID",
					(BigDecimal)((Object[])key)[1]);
			} else if (key instanceof BigDecimal) {
				statement.setBigDecimal("DEPT_ID", (BigDecimal)key);
			} else {
				statement.setString("DEPT_CODE", (String)key);
			}

			boolean result = false;
			// Stays UNKNOWN_ID unless a row is found, and the attribute query runs only when a row
			// was found.
			BigDecimal deptId = Global.UNKNOWN_ID;
			ResultSet resultSet = statement.executeQuery();

			// With a record set, the rows are loaded and the first row's DEPT_ID is kept. Without
			// one, the cursor is read for a single row and closed here.
			if (deptRecords != null) {
				RecordSetHelper.loadFromResultSet(resultSet, deptRecords);
				result = deptRecords.recordCount() > 0;

				if (result) {
					deptId = deptRecords.getRecord(0).getField("DEPT_ID").
						getNumber();
				}
			} else {
				result = resultSet.next();

				if (result) {
					deptId = resultSet.getBigDecimal("DEPT_ID");
				}

				resultSet.close();
			}

			// Reuses the statement for a second query keyed by the resolved DEPT_ID, so attributes
			// load the same way whichever key form was given.
			if (result && attrRecords != null) {
				statement.prepare(deptAttrQuery + "WHERE DEPT_ID = :DEPT_ID");
				statement.setBigDecimal("DEPT_ID", deptId);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					attrRecords);
			}

			statement.close();

			// For an array key, the message shows element 0, the id or number, not the owner id.
			if (!result) {
				errorHolder.value = MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					DataModel.getDefault().getCaption("DEPARTMENT"),
					key.getClass().isArray() ? ((Object[])key)[0] : key);
			}

			return result;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists non-deleted departments of the session's current owner after checking the
	 * DEPARTMENT_VIEW permission. resultHolder.value must already hold a RecordSet, because none
	 * is created here.
	 */
	public boolean list(Object keyword,
			VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet deptRecords = (RecordSet)resultHolder.value;
			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection());

			// Redefine the fields mapping:
			HashMap<String,String> fieldsMapping = new HashMap<String,String>();

			// Each entry pairs an output column of departmentQuery with the table-qualified
			// expression behind it, since SQL aliases such as DEPT_CODE cannot appear in a WHERE
			// clause. Keep this list in step with the select list.
			fieldsMapping.put("OWNER_ID", "A.OWNER_ID");
			fieldsMapping.put("DEPT_ID", "A.DEPT_ID");
			fieldsMapping.put("DEPT_CODE", "B.UNIT_CODE");
			fieldsMapping.put("DEPT_NUM", "Z.UNIT_NUM");
			fieldsMapping.put("DEPT_NAME", "B.UNIT_NAME");
			fieldsMapping.put("SUP_DEPT_ID", "A.SUP_DEPT_ID");
			fieldsMapping.put("SUP_DEPT_NUM", "D.UNIT_NUM");
			fieldsMapping.put("SUP_DEPT_NAME", "C.UNIT_NAME");
			fieldsMapping.put("DEPT_LVL", "A.DEPT_LVL");
			fieldsMapping.put("DEPT_BIZ", "A.DEPT_BIZ");
			fieldsMapping.put("MAN_ID", "A.MAN_ID");
			fieldsMapping.put("DEPT_STATUS", "A.DEPT_STATUS");
			fieldsMapping.put("UPD_TIME", "A.UPD_TIME");
			fieldsMapping.put("OPR_ID", "A.OPR_ID");
			fieldsMapping.put("OPR_CODE", "E.PRSNL_CODE");
			fieldsMapping.put("OPR_NAME", "E.FULL_NAME");
			fieldsMapping.put("INPUT_CODE", "B.INPUT_CODE");
			fieldsMapping.put("LIC_TYPE", "B.LIC_TYPE");
			fieldsMapping.put("LIC_NUM", "B.LIC_NUM");
			fieldsMapping.put("TEL_NUM", "B.TEL_NUM");
			fieldsMapping.put("FAX_NUM", "B.FAX_NUM");
			fieldsMapping.put("EMAIL_ADDR", "B.EMAIL_ADDR");
			fieldsMapping.put("POSTCODE", "B.POSTCODE");
			fieldsMapping.put("PROVINCE", "B.PROVINCE");
			fieldsMapping.put("CITY", "B.CITY");
			fieldsMapping.put("DISTRICT", "B.DISTRICT");
			fieldsMapping.put("ADDRESS", "B.ADDRESS");
			fieldsMapping.put("WEBSITE", "B.WEBSITE");
			fieldsMapping.put("RECRUITABLE", "B.RECRUITABLE");
			fieldsMapping.put("LM_ID", "B.LM_ID");
			fieldsMapping.put("LM_CODE", "F.PRSNL_CODE");
			fieldsMapping.put("LM_NAME", "F.FULL_NAME");
			fieldsMapping.put("SHARED", "B.SHARED");
			fieldsMapping.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
			fieldsMapping.put("CTRL_UNIT_CODE", "G.UNIT_CODE");
			fieldsMapping.put("CTRL_UNIT_NAME", "G.UNIT_NAME");
			fieldsMapping.put("SEQ_NUM", "B.SEQ_NUM");
			fieldsMapping.put("UNIT_STATUS", "B.UNIT_STATUS");
			fieldsMapping.put("REMARKS", "B.REMARKS");

			SysUserPaHome sysUserPa = WaiterFactory.
				getWaiter(SysUserPaHome.class);

			// A failed check leaves its message in errorHolder, and it is rethrown so the common
			// catch reports it and returns false.
			if (!sysUserPa.validate(null, "DEPARTMENT_VIEW", Global.UNKNOWN_ID,
					errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			ProvideHelper.composeSql(statement, departmentQuery,
				"A.DEPT_STATUS <> :DEPT_STATUS AND " +
				"B.UNIT_STATUS <> :UNIT_STATUS AND A.OWNER_ID = :OWNER_ID",
				"", "", "Z.UNIT_NUM", keyword, fieldsMapping);

			statement.setString("DEPT_STATUS", "D");
			statement.setString("UNIT_STATUS", "D");
			// OWNER_ID comes from the session context and must be a BigDecimal, or the cast
			// throws.
			statement.setBigDecimal("OWNER_ID",
				(BigDecimal)WaiterFactory.getSession().getContext().
				getTopic("OWNER_ID"));
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
				deptRecords);
			statement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
		}

		return false;
	}

	/**
	 * Creates a department for the current owner, either over a new shared unit or by attaching an
	 * existing unit. keys[0] is the unit id, where null or a value below GLOBAL_ID means a new
	 * unit is needed. inputSets is an array of department deltas followed by optional attribute
	 * deltas. Each step throws on failure, so the catch marks the transaction for rollback.
	 */
	public boolean add(Object keys, Object inputSets,
			VariantHolder<Object> keysHolder,
			VariantHolder<Object> outputSetsHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// keysHolder.value is the caller's keys array itself, so later writes to it also
			// change keys.
			keysHolder.value = keys;

			SysUserPaHome sysUserPa = WaiterFactory.
				getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "DEPARTMENT_ADD", Global.UNKNOWN_ID,
					errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");

			((Object[])keysHolder.value)[1] = ownerId;

			BigDecimal deptId = (BigDecimal)((Object[])keys)[0];
			boolean isOwner = false;
			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();

			DeltaRecordSet deptDeltas = ((DeltaRecordSet[])inputSets)[0];
			DeltaRecordSet attrDeltas = null;

			if (((DeltaRecordSet[])inputSets).length > 1) {
				attrDeltas = ((DeltaRecordSet[])inputSets)[1];
			}

			SysInformationHome sysInfo = WaiterFactory.
				getWaiter(SysInformationHome.class);
			HashMap<String,String> map = new HashMap<String,String>();

			map.put("UNIT_ID", "DEPT_ID");
			map.put("UNIT_CODE", "DEPT_CODE");
			map.put("UNIT_NAME", "DEPT_NAME");

			SysUnitHome sysUnit = WaiterFactory.getWaiter(
				SysUnitHome.class);
			VariantHolder unitHolder = new VariantHolder();

			unitHolder.value = new RecordSet();

			// Example: null or any id below GLOBAL_ID starts from an empty unit row appended to
			// the structure. An id equal to or above GLOBAL_ID loads that existing unit so this
			// owner can attach to it.
			if (deptId == null || deptId.compareTo(Global.GLOBAL_ID) == -1) {
				if (!sysUnit.getStructure(unitHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				((RecordSet)unitHolder.value).append();
			} else {
				// load the existing unit:
				if (!sysUnit.get(deptId, unitHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			RecordSet unitRecords = (RecordSet)unitHolder.value;

			// Copies the department's new values onto the unit row, with map pairing UNIT_ID,
			// UNIT_CODE and UNIT_NAME to DEPT_ID, DEPT_CODE and DEPT_NAME.
			unitRecords.getRecord(0).copyFrom(deptDeltas.getNewRecord(0), map);

			DeltaRecordSet unitDeltas = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(unitRecords, unitDeltas);

			VariantHolder unitResultHolder = new VariantHolder();

			unitResultHolder.value = new DeltaRecordSet();

			VariantHolder keyHolder = new VariantHolder();

			// Same new-unit test as above. An existing unit is modified only when its delta holds
			// one record and its CTRL_UNIT_ID equals the current owner. Otherwise it is attached
			// unchanged and unitResultHolder keeps an empty DeltaRecordSet.
			if (deptId == null || deptId.compareTo(Global.GLOBAL_ID) == -1) {
				// add
				if (!sysUnit.add(((Object[])keys)[0], unitDeltas, keyHolder,
						unitResultHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				// Set department key ID:
				((Object[])keysHolder.value)[0] = keyHolder.value;
			} else if (unitDeltas.recordCount() == 1 &&
					unitRecords.getRecord(0).getField("CTRL_UNIT_ID").getNumber().
					compareTo(ownerId) == 0) {
				// modify unit controlled by the current owner:
				if (!sysUnit.modify(((Object[])keys)[0], unitDeltas, keyHolder,
						unitResultHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// back fill department codes into new records:
			RecordSetHelper.backfillFromDeltaRecordSet(unitRecords,
				(DeltaRecordSet)unitResultHolder.value);
			unitRecords.getRecord(0).copyTo(
				deptDeltas.getNewRecord(0), map);
			// Owner, operator and update time are overwritten from the session and server clock,
			// whatever the client sent.
			deptDeltas.getNewRecord(0).getField("OWNER_ID").setNumber(
				ownerId);
			deptDeltas.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal)WaiterFactory.getSession().getContext().
				getTopic("USER_ID"));
			deptDeltas.getNewRecord(0).getField("OPR_CODE").setString(
				(String)WaiterFactory.getSession().getContext().getTopic(
				"USER_NUMBER"));
			deptDeltas.getNewRecord(0).getField("OPR_NAME").setString(
				(String)WaiterFactory.getSession().getContext().getTopic(
				"USER_NAME"));
			deptDeltas.getNewRecord(0).getField("UPD_TIME").setTimestamp(
				sysInfo.now());

			SysUnitOwnerHome sysUnitOwner = WaiterFactory.
				getWaiter(SysUnitOwnerHome.class);
			SysUnitTypeHome sysUnitType = WaiterFactory.
				getWaiter(SysUnitTypeHome.class);

			VariantHolder unitOwnersHolder = new VariantHolder();

			unitOwnersHolder.value = new RecordSet();

			// Scans the unit's owner rows to decide whether this owner already has a number for
			// the unit. An existing row gets setNumber, and a missing one is added.
			if (!sysUnitOwner.list((BigDecimal)((Object[])keysHolder.value)[0],
					unitOwnersHolder, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			RecordSet unitOwnersRecords = (RecordSet)unitOwnersHolder.value;

			for (int i = 0; i < unitOwnersRecords.recordCount(); i++) {
				if (unitOwnersRecords.getRecord(i).getField("OWNER_ID").
						getNumber().equals(ownerId)) {
					isOwner = true;

					break;
				}
			}

			if (isOwner) {
				if (!sysUnitOwner.setNumber(
						(BigDecimal)((Object[])keysHolder.value)[0],
						ownerId,
						deptDeltas.getNewRecord(0).getField("DEPT_NUM").
						getString(),
						errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else {
				sysUnitOwner.add(
					(BigDecimal)((Object[])keysHolder.value)[0],
					ownerId,
					deptDeltas.getNewRecord(0).getField("DEPT_NUM").getString());
			}

			// Registers the unit under type DP for this owner; remove takes this type off again.
			sysUnitType.add(
				(BigDecimal)((Object[])keysHolder.value)[0],
				ownerId,
				"DP");

			resolver.table = "DEPARTMENT";
			resolver.option = 1;

			// input foreign key values
			HashMap<String,Object> foreignKeyValues = new HashMap<String,Object>();

			// Supplies the department id resolved above, which for a new unit is the key just
			// assigned, under DEPT_ID to the resolver.
			foreignKeyValues.put("DEPT_ID",
				((Object[])keysHolder.value)[0]);
			resolver.foreignKeyValues = foreignKeyValues;

			// input deleted marks:
			HashMap<String,String> deletedFlags = new HashMap<String,String>();

			// D in DEPT_STATUS is the deleted mark that get and list filter out.
			deletedFlags.put("DEPT_STATUS", "D");
			resolver.deletedMarks = deletedFlags;

			resolver.save(deptDeltas);

			// The same resolver is reused, so each field is reset before saving attributes. The
			// attribute rows get the same DEPT_ID values.
			if (attrDeltas != null) {
				// add department attributes:
				deletedFlags.clear();
				resolver.table = "DEPT_ATTR";
				resolver.childTables = null;
				resolver.option = 1;
				resolver.foreignKeyValues = foreignKeyValues;
				resolver.deletedMarks = null;
				resolver.save(attrDeltas);
			}

			// Returns the saved department and attribute deltas in the order they came in.
			DeltaRecordSet[] outputSets = {
				new DeltaRecordSet(), new DeltaRecordSet()
			};

			RecordSetHelper.saveToDeltaRecordSet(deptDeltas, outputSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(attrDeltas, outputSets[1]);
			outputSetsHolder.value = outputSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Updates an existing department for the current owner. keys[0] must name a unit that
	 * SysUnitHome can load, or the call fails. The shared unit is changed only when its row
	 * changed and the current owner controls it, while the department row is always saved.
	 */
	public boolean modify(Object keys, Object inputSets,
		VariantHolder<Object> keysHolder,
		VariantHolder<Object> outputSetsHolder,
		VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");

			SysUserPaHome sysUserPa = WaiterFactory.
				getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "DEPARTMENT_MODIFY",
					Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();

			DeltaRecordSet deptDeltas = ((DeltaRecordSet[])inputSets)[0];
			DeltaRecordSet attrDeltas = null;

			if (((DeltaRecordSet[])inputSets).length > 1) {
				attrDeltas = ((DeltaRecordSet[])inputSets)[1];
			}

			SysInformationHome sysInfo = WaiterFactory.
				getWaiter(SysInformationHome.class);

			// Keys are returned unchanged; keysHolder.value is the same array as keys.
			keysHolder.value = keys;

			HashMap<String,String> map = new HashMap<String,String>();

			map.clear();
			map.put("UNIT_ID", "DEPT_ID");
			map.put("UNIT_CODE", "DEPT_CODE");
			map.put("UNIT_NAME", "DEPT_NAME");

			SysUnitHome sysUnit = WaiterFactory.getWaiter(
				SysUnitHome.class);
			VariantHolder unitHolder = new VariantHolder();

			unitHolder.value = new RecordSet();

			if (!sysUnit.get(((Object[])keys)[0], unitHolder, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			RecordSet unitRecords = (RecordSet)unitHolder.value;

			unitRecords.getRecord(0).copyFrom(deptDeltas.getNewRecord(0), map);

			DeltaRecordSet unitDeltas = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(unitRecords, unitDeltas);

			// equals, unlike the compareTo used in add, also compares BigDecimal scale.
			if (unitDeltas.recordCount() == 1 &&
					unitRecords.getRecord(0).getField("CTRL_UNIT_ID").getNumber().
					equals(ownerId)) {
				// modify unit controlled by the current owner:
				VariantHolder unitResultHolder = new VariantHolder();

				unitResultHolder.value = new DeltaRecordSet();

				VariantHolder keyHolder = new VariantHolder();

				if (!sysUnit.modify(((Object[])keys)[0], unitDeltas, keyHolder,
						unitResultHolder, errorHolder)) {
					throw new Exception(errorHolder.value);
				}

				// back fill department codes into new records:
				RecordSetHelper.backfillFromDeltaRecordSet(unitRecords,
					(DeltaRecordSet)unitResultHolder.value);
			}

			// Runs whether or not the unit was modified, so the department row always carries the
			// unit's current id, code and name.
			unitRecords.getRecord(0).copyTo(deptDeltas.getNewRecord(0), map);
			deptDeltas.getNewRecord(0).getField("OPR_ID").setNumber(
				(BigDecimal)WaiterFactory.getSession().getContext().
				getTopic("USER_ID"));
			deptDeltas.getNewRecord(0).getField("OPR_CODE").setString(
				(String)WaiterFactory.getSession().getContext().getTopic(
				"USER_NUMBER"));
			deptDeltas.getNewRecord(0).getField("OPR_NAME").setString(
				(String)WaiterFactory.getSession().getContext().getTopic(
				"USER_NAME"));
			deptDeltas.getNewRecord(0).getField("UPD_TIME").setTimestamp(
				sysInfo.now());

			// The owner's number row is rewritten only when DEPT_NUM differs between the old and
			// new record. A null new DEPT_NUM throws here and rolls the whole call back.
			if (!deptDeltas.getNewRecord(0).getField("DEPT_NUM").getString().
					equals(deptDeltas.getOldRecord(0).getField("DEPT_NUM").
					getString())) {
				SysUnitOwnerHome sysUnitOwner = WaiterFactory.getWaiter(SysUnitOwnerHome.class);

				if (!sysUnitOwner.setNumber(
						(BigDecimal)((Object[])keys)[0],
						ownerId,
						deptDeltas.getNewRecord(0).getField("DEPT_NUM").
						getString(),
						errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			resolver.table = "DEPARTMENT";
			resolver.option = 1;

			// input foreign key values:
			HashMap<String,Object> foreignKeyValues = new HashMap<String,Object>();

			foreignKeyValues.put("DEPT_ID",
				((Object[])keysHolder.value)[0]);
			resolver.foreignKeyValues = foreignKeyValues;

			// input deleted marks:
			HashMap<String,String> deletedFlags = new HashMap<String,String>();

			deletedFlags.put("DEPT_STATUS", "D");
			resolver.deletedMarks = deletedFlags;
			// OWNER_ID is left out of the saved fields, so modify cannot move a department to
			// another owner.
			resolver.omitFields = new String[] {"OWNER_ID"};
			resolver.save(deptDeltas);

			// Attributes are saved only when their delta set holds records.
			if (attrDeltas != null && attrDeltas.recordCount() > 0) {
				// modify DEPT_ATTR:
				deletedFlags.clear();
				resolver.table = "DEPT_ATTR";
				resolver.childTables = null;
				resolver.option = 1;
				resolver.foreignKeyValues = foreignKeyValues;
				resolver.deletedMarks = null;
				resolver.omitFields = null;
				resolver.save(attrDeltas);
			}

			DeltaRecordSet[] outputSets = {
				new DeltaRecordSet(), new DeltaRecordSet()
			};

			RecordSetHelper.saveToDeltaRecordSet(deptDeltas, outputSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(attrDeltas, outputSets[1]);
			outputSetsHolder.value = outputSets;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Deletes a department for the current owner. key[0] is the department id. The order matters:
	 * the owner number is read first for the audit entry, then the row is removed, the DP type
	 * dropped, and the owner link removed only if no types remain.
	 */
	public boolean remove(Object key, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");

			SysUserPaHome sysUserPa = WaiterFactory.
				getWaiter(SysUserPaHome.class);

			if (!sysUserPa.validate(null, "DEPARTMENT_DELETE",
					Global.UNKNOWN_ID, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			SysUnitOwnerHome sysUnitOwner = WaiterFactory.
				getWaiter(SysUnitOwnerHome.class);
			// Read before the owner link can be removed below, since the audit entry needs it.
			String deptNum = sysUnitOwner.getNumber((BigDecimal)
				((Object[])key)[0], ownerId);
			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.table = "DEPARTMENT";

			HashMap<String,String> deletedMarks = new HashMap<String,String>();

			deletedMarks.put("DEPT_STATUS", "D");
			resolver.deletedMarks = deletedMarks;
			// Removes by key with the DEPT_STATUS D mark set, as add and modify do, then clears
			// the mark on the resolver.
			resolver.removeByKey(((Object[])key)[0]);
			resolver.deletedMarks = null;

			SysUnitTypeHome sysUnitType = WaiterFactory.
				getWaiter(SysUnitTypeHome.class);

			sysUnitType.remove(
				(BigDecimal)((Object[])key)[0],
				ownerId,
				"DP");

			// remove SYS_UNIT_OWNER:
			VariantHolder unitTypeHolder = new VariantHolder();

			unitTypeHolder.value = new RecordSet();

			if (!sysUnitType.list((BigDecimal)((Object[])key)[0], ownerId,
					unitTypeHolder, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// Example: if the unit is still registered under another type for this owner, the list
			// is not empty and the owner link and its number are kept.
			if (((RecordSet)unitTypeHolder.value).recordCount() == 0) {
				// remove unit owner:
				sysUnitOwner.remove((BigDecimal)((Object[])key)[0], ownerId);
			}

			SysAuditHome sysAudit = WaiterFactory.getWaiter(
				SysAuditHome.class);

			// The audit entry records the session's OWNER_CODE and the department number read
			// before removal.
			sysAudit.audit(null, "DEPARTMENT_DELETE", new Object[] {
				WaiterFactory.getSession().getContext().getTopic(
				"OWNER_CODE"), deptNum});

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}

		return false;
	}
}
