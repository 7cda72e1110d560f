/*
 * Keeps a current-account group header (CA_GRP) and its member accounts (CA_GRP_MAP) together as a
 * two-slot record-set array: slot 0 holds the header and slot 1 the members. getStructure and get
 * fill those slots with column layouts or with one group's rows, and list returns headers only.
 * add, modify and remove write through ResolveHelper on the current TxUnit connection, always
 * saving the header before the members. Every method works within the unit taken from the session
 * topic "OWNER_ID". On failure the write methods format the error into errMsg, mark the
 * transaction for rollback and return false.
 */
package com.jalratro.crosslink.finance.document.waiter;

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
import com.jalratro.workbench.document.homeintf.SysUnitGroupHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class CurrentAccountGroupWaiter implements SysUnitGroupHome {
	
	
	/**
	 * Header query. SYS_PRSNL_OWNER is matched on the same unit as the group, and both joins are
	 * left outer joins, so a group whose operator has no match still appears with null OPR_NUM and
	 * OPR_NAME. The string ends in a space so a WHERE clause can be appended directly.
	 */
	private static final String groupSelectSql = "SELECT A.UNIT_ID, A.CA_GRP_ID, A.CA_GRP_NUM, A.CA_GRP_NAME, "
	        + "A.DB_MAX_BAL, A.DB_MIN_BAL, A.CR_MAX_BAL, A.CR_MIN_BAL, A.OPR_ID, B.PRSNL_NUM AS OPR_NUM, "
	        + "C.FULL_NAME AS OPR_NAME, A.UPD_TIME " + "FROM ((CA_GRP A LEFT OUTER JOIN SYS_PRSNL_OWNER B ON "
	        + "(A.UNIT_ID = B.OWNER_ID AND A.OPR_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL C ON "
	        + "(A.OPR_ID = C.PRSNL_ID)) ";
	/**
	 * Member query. The inner join with CA drops map rows that have no account in the same unit,
	 * while the unit name and number come through outer joins and may be null.
	 */
	private static final String groupMapSelectSql = "SELECT A.CA_ID, B.CA_UNIT_ID, D.UNIT_NUM AS CA_UNIT_NUM, "
	        + "C.UNIT_NAME AS CA_UNIT_NAME, B.CA_TYPE "
	        + "FROM (((CA_GRP_MAP A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) LEFT OUTER JOIN "
	        + "SYS_UNIT C ON (B.CA_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON "
	        + "(B.UNIT_ID = D.OWNER_ID AND B.CA_UNIT_ID = D.UNIT_ID)) ";
	
	/**
	 * Builds empty record sets with the right columns. Each query uses "WHERE 1 = 2", which
	 * returns no rows, so loadFromResultSet only defines the fields. A null slot in a supplied
	 * array skips loading that part, but outData itself must not be null.
	 */
	public boolean getStructure(VariantHolder<Object> outData,
	        VariantHolder<String> errMsg) {
		try {
			if (outData.value == null) {
				outData.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
			}
			
			RecordSet group = ((RecordSet[]) outData.value)[0];
			RecordSet groupMap = ((RecordSet[]) outData.value)[1];
			
			// @formatter:off
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			statement.prepare(groupSelectSql + "WHERE 1 = 2");
			
			ResultSet rs = statement.executeQuery();
			
			// The header query runs even when slot 0 is null; its result is then simply not read.
			if (group != null) {
				RecordSetHelper.loadFromResultSet(rs, group);
			}
			
			if (groupMap != null) {
				statement.prepare(groupMapSelectSql + "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), groupMap);
			}
			
			statement.close(); // @formatter:on
			
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
	
	/**
	 * Unlike the other methods, a failure here is thrown as RemoteException instead of being
	 * reported through errMsg. Passing a null outData turns the call into an existence check:
	 * nothing is loaded, and the result comes from rs.next().
	 */
	public boolean get(Object key, VariantHolder<Object> outData, VariantHolder<String> errMsg)
	        throws RemoteException {
		// key is Object[]:{BigDecimal:"UNIT_ID",BigDecimal:"CA_GRP_ID"}
		// outData is RecordSet[]:{group, group map}
		
		try {
			if ((outData != null) && (outData.value == null)) {
				outData.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
			}
			
			RecordSet group = (outData != null ? ((RecordSet[]) outData.value)[0] : null);
			RecordSet groupMap = (outData != null ? ((RecordSet[]) outData.value)[1] : null);
			
			// @formatter:off
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			
			statement.prepare(groupSelectSql + " WHERE UNIT_ID = :UNIT_ID AND CA_GRP_ID = :CA_GRP_ID");
			
			statement.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[]) key)[0]); // key 0
			statement.setBigDecimal("CA_GRP_ID", (BigDecimal) ((Object[]) key)[1]); // key 1
			
			ResultSet rs = statement.executeQuery();
			
			// hasRecord depends only on the header. When no header row exists, it becomes false
			// and the MSG_UNKNOWN_OBJECT text is built from the CA_GRP caption and the key.
			boolean hasRecord = true;
			
			if (group != null) {
				RecordSetHelper.loadFromResultSet(rs, group);
				hasRecord = group.recordCount() > 0;
			}
			else {
				hasRecord = rs.next();
			}
			
			// The members are loaded whatever hasRecord is, so a missing group returns false
			// alongside whatever member rows match the key.
			if (groupMap != null) {
				// UNIT_ID is qualified with A because the join condition shows that both A and B
				// carry that column.
				statement.prepare(groupMapSelectSql + " WHERE A.UNIT_ID = :UNIT_ID AND CA_GRP_ID = :CA_GRP_ID");
				statement.setBigDecimal("UNIT_ID", (BigDecimal) ((Object[]) key)[0]); // key 0
				statement.setBigDecimal("CA_GRP_ID", (BigDecimal) ((Object[]) key)[1]); // key 1
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), groupMap);
			}
			
			if (!hasRecord) {
				errMsg.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel
				        .getDefault().getCaption("CA_GRP"), key);
			}
			
			statement.close(); // @formatter:on
			
			return hasRecord;
		}
		catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
	/**
	 * Returns header rows only, into the RecordSet that the caller must already have placed in
	 * outData.value. The feature switch is checked first, then the CURRENT_ACCOUNT_GROUP_VIEW
	 * permission.
	 */
	public boolean list(Object condition, VariantHolder<Object> outData, VariantHolder<String> errMsg) {
		// outData is RecordSet: group
		try {
			// @formatter:off
			AttributeJudger.checkEnabled("FINANCE.CURRENT-ACCOUNT-GROUPING");
			
			SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!paHome.validate(null, "CURRENT_ACCOUNT_GROUP_VIEW", Global.UNKNOWN_ID, errMsg)) { throw new Exception(
			        errMsg.value); }
			
			RecordSet group = (RecordSet) outData.value;
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection()); 
			// Maps each result column name to the expression it is selected from, including the
			// joined aliases such as OPR_NUM to B.PRSNL_NUM. This map is handed to composeSql
			// together with the caller's condition.
			HashMap<String, String> explicits = new HashMap<String, String>();
			explicits.put("UNIT_ID", "A.UNIT_ID");
			explicits.put("CA_GRP_ID", "A.CA_GRP_ID");
			explicits.put("CA_GRP_NUM", "A.CA_GRP_NUM");
			explicits.put("CA_GRP_NAME", "A.CA_GRP_NAME");
			explicits.put("DB_MAX_BAL", "A.DB_MAX_BAL");
			explicits.put("DB_MIN_BAL", "A.DB_MIN_BAL");
			explicits.put("CR_MAX_BAL", "A.CR_MAX_BAL");
			explicits.put("CR_MIN_BAL", "A.CR_MIN_BAL");
			explicits.put("OPR_ID", "A.OPR_ID");
			explicits.put("OPR_NUM", "B.PRSNL_NUM");
			explicits.put("OPR_NAME", "C.FULL_NAME");
			explicits.put("UPD_TIME", "A.UPD_TIME");
			
			// The fixed filter limits rows to one unit; its parameter is bound on the next line
			// from the session's OWNER_ID, so callers cannot list another unit's groups.
			ProvideHelper.composeSql(statement, groupSelectSql, "A.UNIT_ID = :UNIT_ID", "", "", "CA_GRP_NUM", condition, explicits);
			statement.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")); 
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), group); 
			statement.close(); 
			
			return true; 
			// @formatter:on
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
	
	/**
	 * Creates a group and its members in one transaction. The new CA_GRP_ID is taken from
	 * SysRefNumberHome for the session's unit and returned through key as {unitId, id}. inData's
	 * group set must hold at least one new record, because getNewRecord(0) is stamped.
	 */
	public boolean add(Object userInfo,
	        Object inData, VariantHolder<Object> key, VariantHolder<Object> outData, VariantHolder<String> errMsg) {
		// inData is DeltaRecordSet[]:{group, group map}
		// outData is DeltaRecordSet[]:{group, group map}
		try {
			// @formatter:off
			SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!paHome.validate(null, "CURRENT_ACCOUNT_GROUP_ADD", Global.UNKNOWN_ID, errMsg)) { throw new Exception(
			        errMsg.value); }
			
			DeltaRecordSet group = ((DeltaRecordSet[]) inData)[0];
			DeltaRecordSet groupMap = ((DeltaRecordSet[]) inData)[1];
			
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			BigDecimal id;
			
			SysRefNumberHome refNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class); 
			id = (BigDecimal) refNumberHome.fetch("CA_GRP_ID", unitId, 1); 
			key.value = new Object[] { unitId, id }; 
			
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			
			// The operator fields and UPD_TIME are overwritten from the session and the server
			// clock, so any values the client sent for them are discarded.
			group.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext()
			        .getTopic("USER_ID")); 
			group.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext()
			        .getTopic("USER_NUMBER"));
			group.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext()
			        .getTopic("USER_NAME"));
			
			group.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
			
			// foreignKeyValues gives every saved row the group's UNIT_ID and CA_GRP_ID, so member
			// rows need not carry the new id themselves.
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "CA_GRP";
			resolver.childTables = new String[] { "CA_GRP_MAP" };
			resolver.option = 1;
			HashMap<String, Object> keyValues = new HashMap<String, Object>(); 
			keyValues.put("UNIT_ID", unitId); 
			keyValues.put("CA_GRP_ID", id); 
			resolver.foreignKeyValues = keyValues; 
			
			// The header goes first, with CA_GRP_MAP listed as its child table. The same resolver
			// is then pointed at CA_GRP_MAP with no children, keeping the same key values for the
			// members.
			resolver.save(group);
			
			resolver.table = "CA_GRP_MAP";
			resolver.childTables = null; 
			resolver.save(groupMap); 
			
			// The saved sets are copied back as deltas, so the caller receives the values actually
			// written, such as the stamped operator and time.
			DeltaRecordSet delta[] = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() }; 
			RecordSetHelper.saveToDeltaRecordSet(group, delta[0]); 
			RecordSetHelper.saveToDeltaRecordSet(groupMap, delta[1]); 
			
			outData.value = delta; 
			
			return true; 
			// @formatter:on
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			// Marking the whole transaction for rollback also undoes a header that was already
			// saved when the member save fails.
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * The key cannot change, so outKey simply echoes it.
	 */
	public boolean modify(Object key, Object inData, VariantHolder<Object> outKey, VariantHolder<Object> outData,
	        VariantHolder<String> errMsg) {
		// key is Object[]:{BigDecimal:"UNIT_ID",BigDecimal:"CA_GRP_ID"}
		// inData is DeltaRecordSet[]:{group, group map}
		// outKey is Object[]:{BigDecimal:"UNIT_ID",BigDecimal:"CA_GRP_ID"}
		// outData is DeltaRecordSet[]:{group, group map}
		try {
			// @formatter:off
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0]; 
			BigDecimal id = (BigDecimal) ((Object[]) key)[1]; 
			
			SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class); 
			if (!paHome.validate(null, "CURRENT_ACCOUNT_GROUP_MODIFY", Global.UNKNOWN_ID, errMsg)) { throw new Exception( 
			        errMsg.value); } 
			
			DeltaRecordSet group = ((DeltaRecordSet[]) inData)[0]; 
			DeltaRecordSet groupMap = ((DeltaRecordSet[]) inData)[1]; 
			
			outKey.value = key; 
			
			// compareTo ignores scale, so a key unit of 5.0 still matches a session OWNER_ID of 5.
			// A mismatch throws, which leads to the rollback and a false result.
			if (unitId.compareTo((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")) != 0) { 
				throw new IllegalArgumentException(); 
			} 
			
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now(); 
			
			group.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext() 
			        .getTopic("USER_ID")); 
			group.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext() 
			        .getTopic("USER_NUMBER")); 
			group.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext() 
			        .getTopic("USER_NAME")); 
			
			group.getNewRecord(0).getField("UPD_TIME").setTimestamp(now); 
			
			ResolveHelper resolver = new ResolveHelper(); 
			resolver.db = TxUnit.getConnection(); 
			resolver.table = "CA_GRP"; 
			resolver.childTables = new String[] { "CA_GRP_MAP" }; 
			resolver.option = 1; 
			HashMap<String, Object> keyValues = new HashMap<String, Object>(); 
			keyValues.put("UNIT_ID", unitId); 
			keyValues.put("CA_GRP_ID", id); 
			resolver.foreignKeyValues = keyValues; 
			
			resolver.save(group); 
			
			resolver.table = "CA_GRP_MAP"; 
			resolver.childTables = null; 
			resolver.save(groupMap); 
			
			DeltaRecordSet delta[] = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() }; 
			RecordSetHelper.saveToDeltaRecordSet(group, delta[0]); 
			RecordSetHelper.saveToDeltaRecordSet(groupMap, delta[1]); 
			
			outData.value = delta; 
			
			return true; 
			// @formatter:on
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * Deletes the group by key, with CA_GRP_MAP named as its child table, and then writes an audit
	 * entry holding the session's OWNER_CODE and the group id.
	 */
	public boolean remove(Object key, VariantHolder<String> errMsg) {
		// key is Object[]:{BigDecimal:"UNIT_ID",BigDecimal:"CA_GRP_ID"}
		try {
			// @formatter:off
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0]; 
			BigDecimal id = (BigDecimal) ((Object[]) key)[1]; 
			
			// Unlike modify, this check uses equals. For BigDecimal that also compares scale, so 5
			// and 5.0 do not match here. The ownership check runs before the permission check.
			if (! WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {  
				throw new IllegalArgumentException();
			}
			
			SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class); 
			if (!paHome.validate(null, "CURRENT_ACCOUNT_GROUP_DELETE", Global.UNKNOWN_ID, errMsg)) { throw new Exception( 
			        errMsg.value); } 
			
			ResolveHelper resolver = new ResolveHelper(); 
			resolver.db = TxUnit.getConnection(); 
			resolver.table = "CA_GRP"; 
			resolver.childTables = new String[] { "CA_GRP_MAP" }; 
			resolver.removeByKey(key); 
			
			Object audInfo[] = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), id }; 
			// The audit entry is written only after removeByKey has returned, so it shares the
			// transaction and is rolled back along with the delete.
			WaiterFactory.getWaiter(SysAuditHome.class).audit( 
			        null, "CURRENT_ACCOUNT_GROUP_DELETE", audInfo); 
			
			return true; 
			// @formatter:on
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}
}
