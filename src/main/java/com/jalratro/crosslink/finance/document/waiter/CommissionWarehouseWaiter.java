/*
 * Maintains warehouses of unit type CW that belong to the current session owner, each held across
 * a WAREH row, a SYS_UNIT row, an owner link carrying the warehouse number, and unit-type
 * classifications. All reads share one SELECT (baseSelect) joining the unit, its classifications,
 * the owner link, personnel, the control unit and the cost group; getStructure, get and list
 * differ only in the WHERE clause they append. add and modify first push code and name to the unit
 * waiter, copy the unit fields back into the caller's delta, stamp operator and time, write WAREH
 * through a ResolveHelper and register a download record. remove checks stock, drops the
 * classifications, marks the row deleted and cleans up the owner link. Most methods report failure
 * by returning false with text in the message holder, and the writing ones also mark the
 * transaction for rollback; get and getByVendee throw RemoteException instead.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * The only fields are static constants; the owner, user and connection are read from
 * WaiterFactory's session context and TxUnit at call time, so calls must run inside a session and
 * transaction.
 */
public class CommissionWarehouseWaiter implements CommissionWarehouseHome {
	/**
	 * Error texts used below come from the Res bundle in the package of AccountBookReadmeWaiter,
	 * looked up once when the class loads.
	 */
	private final static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(AccountBookReadmeWaiter.class.getPackage().getName()
					+ ".Res");
	/**
	 * The two inner joins mean a warehouse appears only with both a SYS_UNIT row and a
	 * classification row; callers filter on G.UNIT_TYPE to restrict which classification rows
	 * join. K is matched on owner and warehouse and supplies WAREH_NUM, CG on fiscal unit plus
	 * group id, so either can come back null. The trailing space lets a WHERE clause be appended
	 * directly.
	 */
	private final static String baseSelect =
		"SELECT A.WAREH_ID, A.OWNER_ID, B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME AS WAREH_NAME, A.STK_ADOPTED, A.UID_ADOPTED," +
		"A.NEG_STK, A.NEG_ATK, A.AST_ADOPTED, A.BST_ADOPTED, A.LOC_ADOPTED, A.CLN_AREA_ADOPTED, A.NEG_LOC_STK, A.NEG_LOC_ATK," +
		"A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.UPD_TIME, K.UNIT_NUM AS WAREH_NUM, A.CLN_RCK_REQD, A.ACPT_UID_REQD, " +
		"A.PA_UID_REQD, A.PICK_UID_REQD, A.RCK_UID_REQD, A.BOX_UID_REQD, A.FSCL_UNIT_ID, A.WAREH_STATUS, A.COST_GRP_ID, CG.COST_GRP_NAME, " +
		"B.INPUT_CODE, B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, B.ADDRESS, B.WEBSITE, B.LM_ID, C.PRSNL_CODE AS LM_CODE, " +
		"C.FULL_NAME AS LM_NAME, B.SHARED, B.CTRL_UNIT_ID, D.UNIT_CODE AS CTRL_UNIT_CODE, D.UNIT_NAME AS CTRL_UNIT_NAME, B.RECRUITABLE, B.SEQ_NUM, " +
		"B.UNIT_STATUS, B.REMARKS " +
		"FROM (((((((WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) " +
		"INNER JOIN SYS_UNIT_CLSF G ON(B.UNIT_ID = G.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT_OWNER K ON (A.OWNER_ID = K.OWNER_ID AND A.WAREH_ID = K.UNIT_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL C ON(B.LM_ID = C.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_PRSNL E ON(A.OPR_ID = E.PRSNL_ID)) " +
		"LEFT OUTER JOIN SYS_UNIT D ON(B.CTRL_UNIT_ID = D.UNIT_ID)) " +
		"LEFT OUTER JOIN COST_GRP CG ON(A.FSCL_UNIT_ID = CG.UNIT_ID AND A.COST_GRP_ID = CG.COST_GRP_ID)) ";
	/**
	 * Returns the column layout of baseSelect with no rows; an empty holder first receives a new
	 * TransientRecordSet so the loader has a target.
	 */
	public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException {
		try {
			if (data.value == null) {
				data.value = new TransientRecordSet();
			}
			RecordSet dataContent = (RecordSet) data.value;
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The always-false 1 = 2 condition returns no rows, so loadFromResultSet builds the
			// fields without reading any warehouse.
			statement.prepare(baseSelect+" WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					dataContent);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Looks up one non-deleted warehouse of type CW by one of three criteria shapes; with a null
	 * data holder it only tests existence. Errors are rethrown as RemoteException rather than
	 * returned as false.
	 */
	public boolean get(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Rows whose warehouse or unit status is D, the value the writers below register as
			// the delete mark, are excluded. The prefix ends in AND, so exactly one key condition
			// must follow it.
			String onlyCmsWareh =baseSelect+ "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS " +
					"AND G.UNIT_TYPE = :UNIT_TYPE AND ";
			if(data!=null){
				if (data.value == null) {
					data.value = new TransientRecordSet();
				}
			}
			RecordSet dataContent = data != null ? (RecordSet) data.value : null;
			String sql = "";
			// An array is {warehouse number String or warehouse id BigDecimal, owner id
			// BigDecimal}, a bare BigDecimal is the warehouse id, anything else is treated as the
			// unit code String. E.g. new Object[]{"W01", ownerId} filters on A.OWNER_ID and
			// K.UNIT_NUM.
			if (criteria.getClass().isArray()) {
				sql = onlyCmsWareh+"A.OWNER_ID = :OWNER_ID AND ";
				if (((Object[]) criteria)[0] instanceof String)
					sql += "K.UNIT_NUM = :WAREH_NUM";
				else
					sql += "A.WAREH_ID = :WAREH_ID";
			} else if (criteria instanceof BigDecimal) {
				sql = onlyCmsWareh+"A.WAREH_ID = :WAREH_ID";
			}else {
				sql = onlyCmsWareh+"B.UNIT_CODE = :WAREH_CODE";
			}
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(sql);
			statement.setString("WAREH_STATUS", "D");
			statement.setString("UNIT_STATUS", "D");
			statement.setString("UNIT_TYPE", "CW");
			// Binding mirrors the branch above; criteria that is neither an array, a BigDecimal
			// nor a String fails the String cast and surfaces as a RemoteException.
			if (criteria.getClass().isArray()) {
				if (((Object[]) criteria)[0] instanceof String) {
					statement.setString("WAREH_NUM", (String) ((Object[]) criteria)[0]);
				} else {
					statement.setBigDecimal("WAREH_ID", (BigDecimal)((Object[]) criteria)[0]);
				}
				statement.setBigDecimal("OWNER_ID", (BigDecimal)((Object[]) criteria)[1]);
			} else if (criteria instanceof BigDecimal) {
				statement.setBigDecimal("WAREH_ID", (BigDecimal) criteria);
			} else {
				statement.setString("WAREH_CODE", (String) criteria);
			}
			boolean result;
			ResultSet rs = statement.executeQuery();
			// With a target record set the result is whether any row loaded; without one only the
			// first row is probed, and the result set is closed here because no loader consumes
			// it.
			if (dataContent != null) {
				RecordSetHelper.loadFromResultSet(rs, dataContent);
				result = dataContent.recordCount() > 0;
			} else {
				result = rs.next();
				rs.close();
			}
			statement.close();
			// Not found is reported through the unknown-object sentence naming the WAREH caption
			// and the searched value, which for an array is its first element, not the owner id;
			// the method returns false rather than throwing.
			if (!result) {
				message.value = MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
								.getCaption("WAREH"),
								criteria.getClass().isArray() ? ((Object[]) criteria)[0]
										: criteria);
			}
			return result;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the current owner's non-deleted CW warehouses, narrowed by caller criteria and by the
	 * user's view permission. data.value must already hold a RecordSet, since none is created
	 * here.
	 */
	public boolean list(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException {
		try {
			// The FINANCE.CONSIGMENT attribute check runs before anything else; any exception it
			// raises ends in the catch below and a false result.
			AttributeJudger.checkEnabled("FINANCE.CONSIGMENT");
			// Pairs each result field name with its qualified column; it is handed to
			// ProvideHelper.composeSql together with the caller's criteria.
			HashMap fieldMapping = new HashMap();
			fieldMapping.put("WAREH_ID", "A.WAREH_ID");
			fieldMapping.put("OWNER_ID", "A.OWNER_ID");
			fieldMapping.put("WAREH_CODE", "B.UNIT_CODE");
			fieldMapping.put("WAREH_NAME", "B.UNIT_NAME");
			fieldMapping.put("OPR_ID", "A.OPR_ID");
			fieldMapping.put("OPR_CODE", "E.PRSNL_CODE");
			fieldMapping.put("OPR_NAME", "E.FULL_NAME");
			fieldMapping.put("UPD_TIME", "A.UPD_TIME");
			fieldMapping.put("WAREH_NUM", "K.UNIT_NUM");
			fieldMapping.put("COST_GRP_ID", "A.COST_GRP_ID");
			fieldMapping.put("COST_GRP_NAME", "CG.COST_GRP_NAME");
			fieldMapping.put("UNIT_TYPE", "G.UNIT_TYPE");
			fieldMapping.put("WAREH_STATUS", "A.WAREH_STATUS");
			fieldMapping.put("INPUT_CODE", "B.INPUT_CODE");
			fieldMapping.put("LIC_TYPE", "B.LIC_TYPE");
			fieldMapping.put("LIC_NUM", "B.LIC_NUM");
			fieldMapping.put("TEL_NUM", "B.TEL_NUM");
			fieldMapping.put("FAX_NUM", "B.FAX_NUM");
			fieldMapping.put("EMAIL_ADDR", "B.EMAIL_ADDR");
			fieldMapping.put("POSTCODE", "B.POSTCODE");
			fieldMapping.put("ADDRESS", "B.ADDRESS");
			fieldMapping.put("WEBSITE", "B.WEBSITE");
			fieldMapping.put("LM_ID", "B.LM_ID");
			fieldMapping.put("LM_CODE", "C.PRSNL_CODE");
			fieldMapping.put("LM_NAME", "C.FULL_NAME");
			fieldMapping.put("SHARED", "B.SHARED");
			fieldMapping.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
			fieldMapping.put("CTRL_UNIT_CODE", "D.UNIT_CODE");
			fieldMapping.put("CTRL_UNIT_NAME", "D.UNIT_NAME");
			fieldMapping.put("RECRUITABLE", "B.RECRUITABLE");
			fieldMapping.put("SEQ_NUM", "B.SEQ_NUM");
			fieldMapping.put("UNIT_STATUS", "B.UNIT_STATUS");
			fieldMapping.put("REMARKS", "B.REMARKS");
			// This base filter is always present, so the permission clause below is always joined
			// with AND.
			StringBuffer sbCriteria = new StringBuffer(
			"A.OWNER_ID = :OWNER_ID AND WAREH_STATUS <> :WAREH_STATUS AND G.UNIT_TYPE = :UNIT_TYPE");
			VariantHolder isAll=new VariantHolder();
			VariantHolder ids=new VariantHolder();
			// The permission check fills isAll with a Boolean and, when that is false, ids with
			// the BigDecimal warehouse ids the user may view.
			if(!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null, "COMMISSION_WAREHOUSE_VIEW",
					isAll, ids, message)){
				throw new Exception(message.value);
			}
			// Restricted users get an inline IN list built from the ids, e.g. ids {5, 9} append "
			// AND (A.WAREH_ID IN (5,9))".
			if(!((Boolean)isAll.value)){
				BigDecimal[]whIds=(BigDecimal[])ids.value;
				if(sbCriteria.length() > 0)sbCriteria.append(" AND ");
				   sbCriteria.append("(A.WAREH_ID IN (");
				   for (int i = 0; i < whIds.length; i++) {
				    if(i>0)sbCriteria.append(",");
				    sbCriteria.append(whIds[i]);
				   }
				   sbCriteria.append("))");
			}
			RecordSet dataContent = (RecordSet)data.value;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The statement is composed from baseSelect, the accumulated WHERE text, two empty
			// clause arguments, K.UNIT_NUM and the criteria; the named parameters are bound only
			// afterwards, so the three names in sbCriteria must stay in step with these setters.
			ProvideHelper.composeSql(statement, baseSelect
					, sbCriteria.toString(), "", "",
					"K.UNIT_NUM", criteria, fieldMapping);
			// The owner is taken from the session topic OWNER_ID, so a listing never returns
			// another owner's warehouses.
			statement.setBigDecimal("OWNER_ID" , (BigDecimal)WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			statement.setString("WAREH_STATUS", "D");
			statement.setString("UNIT_TYPE", "CW");
			RecordSetHelper.loadFromResultSet(statement.executeQuery()
					, dataContent);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * With null criteria a new SYS_UNIT is created; otherwise criteria names an existing unit (a
	 * BigDecimal, as data.value is cast to one later) that is reused and, when the owner controls
	 * it, updated. Any failure marks the transaction for rollback.
	 */
	public boolean add(Object criteria, Object delta, VariantHolder<Object> data,
			VariantHolder<Object> changes, VariantHolder<String> message) throws RemoteException {
		try {
			// data starts as the criteria and is passed to the unit add below; whatever it holds
			// afterwards becomes the WAREH_ID used for the foreign key, the owner link and the
			// unit types.
			data.value =criteria;
			DeltaRecordSet delta1 =(DeltaRecordSet)delta;
			if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "COMMISSION_WAREHOUSE_ADD", Global.UNKNOWN_ID, message)){
				throw new Exception(message.value);
			}
			//联营仓库和仓库所属货主不能是同一个对象
			BigDecimal ownerId= (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
			boolean exist=false;
			// A null WAREH_ID skips this test. compareTo is used, so an id of 7 and an owner of
			// 7.00 count as the same.
			if (!delta1.getNewRecord(0).getField("WAREH_ID").isNull() && delta1.getNewRecord(0).getField("WAREH_ID").getNumber().compareTo(ownerId)==0) {
				throw new Exception(resourceBundle.getString("MSG_WAREHOUSE_AND_ITS_OWNER_CAN_NOT_BE_THE_SAME"));
			}
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			SysInformationHome infoWaiter = WaiterFactory
					.getWaiter(SysInformationHome.class);
			SysUnitTypeHome sysUnitTypeHome= WaiterFactory.getWaiter(SysUnitTypeHome.class);
			HashMap fieldMapping = new HashMap();
			SysUnitHome sysUnit = WaiterFactory
					.getWaiter(SysUnitHome.class);
			VariantHolder unitData = new VariantHolder();
			unitData.value = new RecordSet();
			fieldMapping.clear();
			// Maps SYS_UNIT fields to warehouse fields; copyFrom and copyTo use it so only id,
			// code and name travel between the unit record and delta1.
			fieldMapping.put("UNIT_ID", "WAREH_ID");
			fieldMapping.put("UNIT_CODE", "WAREH_CODE");
			fieldMapping.put("UNIT_NAME", "WAREH_NAME");
			// New warehouse: fetch the empty unit layout and append one blank record to fill.
			// Existing: load that unit, failing if the lookup fails.
			if (criteria==null) {
				if (!sysUnit.getStructure(unitData, message)) {
					throw new Exception(message.value);
				} else {
					((RecordSet) unitData.value).append();
				}
			} else {
				if (!sysUnit.get(criteria, unitData, message)) {
					throw new Exception(message.value);
				}
			}
			RecordSet a = (RecordSet) unitData.value;
			// Overlays the caller's id, code and name on the unit record, then turns it into a
			// delta so the unit waiter sees these values as changes.
			a.getRecord(0).copyFrom(delta1.getNewRecord(0), fieldMapping);
			DeltaRecordSet aDR = new DeltaRecordSet();
			com.jalratro.econnect.dataformat.RecordSetHelper
					.saveToDeltaRecordSet(a, aDR);
			VariantHolder sysUnitDR = new VariantHolder();
			sysUnitDR.value = new DeltaRecordSet();
			// A new unit starts with SHARED F, UNIT_STATUS A and RECRUITABLE F; backfill copies
			// what the unit waiter returned into a, so it reaches delta1 through copyTo below.
			if (criteria==null) {
				aDR.getNewRecord(0).getField("SHARED").setString("F");
				aDR.getNewRecord(0).getField("UNIT_STATUS").setString("A");
				aDR.getNewRecord(0).getField("RECRUITABLE").setString("F");
				if (!sysUnit
						.add(criteria, aDR, data, sysUnitDR, message)) {
					throw new Exception(message.value);
				} else {
					com.jalratro.econnect.dataformat.RecordSetHelper
							.backfillFromDeltaRecordSet(a,
									(DeltaRecordSet) sysUnitDR.value);
				}
			} else {
				data.value =criteria;
				// An existing unit is modified only when the delta holds one record and its
				// control unit equals the current owner; otherwise SYS_UNIT is left as stored and
				// only WAREH and the links are written.
				if (aDR.recordCount() == 1&&a.getRecord(0).getField("CTRL_UNIT_ID")
						.getNumber().compareTo(ownerId)== 0 ) {
					if (!sysUnit.modify(criteria, aDR,
							data, sysUnitDR, message)) {
						throw new Exception(message.value);
					} else {
						com.jalratro.econnect.dataformat.RecordSetHelper
								.backfillFromDeltaRecordSet(a,
										(DeltaRecordSet) sysUnitDR.value);
					}
				}
			}
			// After the unit values come back, fixed flag values are forced whatever the caller
			// sent: STK_ADOPTED and the four NEG_ fields T, the remaining _ADOPTED and _REQD
			// fields F.
			a.getRecord(0).copyTo(delta1.getNewRecord(0), fieldMapping);
			delta1.getNewRecord(0).getField("STK_ADOPTED").setString("T");
			//不支持序列号跟踪
			delta1.getNewRecord(0).getField("UID_ADOPTED").setString("F");
			delta1.getNewRecord(0).getField("LOC_ADOPTED").setString("F");
			delta1.getNewRecord(0).getField("CLN_AREA_ADOPTED").setString("F");
			delta1.getNewRecord(0).getField("CLN_RCK_REQD").setString("F");
			delta1.getNewRecord(0).getField("NEG_LOC_ATK").setString("T");
			delta1.getNewRecord(0).getField("NEG_LOC_STK").setString("T");
			delta1.getNewRecord(0).getField("NEG_ATK").setString("T");
			delta1.getNewRecord(0).getField("NEG_STK").setString("T");
			delta1.getNewRecord(0).getField("AST_ADOPTED").setString("F");
			delta1.getNewRecord(0).getField("BST_ADOPTED").setString("F");
			delta1.getNewRecord(0).getField("ACPT_UID_REQD").setString("F");
			delta1.getNewRecord(0).getField("PA_UID_REQD").setString("F");
			delta1.getNewRecord(0).getField("PICK_UID_REQD").setString("F");
			delta1.getNewRecord(0).getField("RCK_UID_REQD").setString("F");
			delta1.getNewRecord(0).getField("BOX_UID_REQD").setString("F");
			// A missing cost group defaults to Global.GLOBAL_ID; a supplied one is kept.
			if(delta1.getNewRecord(0).getField("COST_GRP_ID").isNull()){
				delta1.getNewRecord(0).getField("COST_GRP_ID").setNumber(Global.GLOBAL_ID);
			}
			//费用归属单位为当前货主；
			delta1.getNewRecord(0).getField("FSCL_UNIT_ID").setNumber(ownerId);
			// 所属货主id
			delta1.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);
			//操作员信息
			delta1.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			delta1.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			delta1.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			// Operator fields take the session topics USER_ID, USER_NUMBER and USER_NAME; UPD_TIME
			// takes the time returned by the information waiter.
			delta1.getNewRecord(0).getField("UPD_TIME")
					.setTimestamp(infoWaiter.now());
			// 设置ResolveHelper的内容，准备写对应的表
			rh.table = "WAREH";
			rh.option = 1;
			HashMap fk = new HashMap();
			// WAREH_ID is forced from data.value through foreignKeyValues, and WAREH_STATUS D is
			// registered as the delete mark the helper uses.
			fk.put("WAREH_ID",data.value);
			rh.foreignKeyValues = fk;
			HashMap deletemarkfield=new HashMap();
			deletemarkfield.put("WAREH_STATUS", "D");
			rh.deletedMarks=deletemarkfield;
			//往sys_unit_owner表中添加记录
			SysUnitOwnerHome sysUnitOwnerHome=WaiterFactory.getWaiter(SysUnitOwnerHome.class);
			VariantHolder data1 =new VariantHolder();
			data1.value=new RecordSet();
			if(!sysUnitOwnerHome.list((BigDecimal)data.value, data1, message)){
				throw new Exception(message.value);
			}
			RecordSet temp=(RecordSet)data1.value;
			// Scans the unit's owner links for the session owner; equals on BigDecimal also
			// compares scale.
			for(int i=0;i<temp.recordCount();i++){
				if(temp.getRecord(i).getField("OWNER_ID").getNumber().equals(ownerId)){
					exist=true;
					break;
				}
			}
			// A unit may be linked to at most one owner, and that owner must be the current one.
			// By precedence this reads (exist && count>1) || (!exist && count>=1): links {7} with
			// owner 7 passes and updates the number, links {3} or {3, 7} fail, no links adds one.
			if (exist&&temp.recordCount()>1||!exist&&temp.recordCount()>=1) {
				throw new Exception(resourceBundle.getString("MSG_WAREH_HAS_MORE_THAN_ONE_OWNER"));
			}
			if(exist){
				if(!sysUnitOwnerHome.setNumber((BigDecimal)data.value, ownerId
						, delta1.getNewRecord(0).getField("WAREH_NUM").getString(), message)){
					throw new Exception(message.value);
				}
			}else{
				sysUnitOwnerHome.add((BigDecimal)data.value, ownerId
						, delta1.getNewRecord(0).getField("WAREH_NUM").getString());
			}
			//设置单位类型
			sysUnitTypeHome.add((BigDecimal)data.value, ownerId, "CW");
			sysUnitTypeHome.add((BigDecimal)data.value, ownerId, "SW");
			// 保存仓库记录并登记数据下发
			rh.save(delta1);
			if (changes != null) {
				DeltaRecordSet dr = new DeltaRecordSet();
				com.jalratro.econnect.dataformat.RecordSetHelper
						.saveToDeltaRecordSet(delta1, dr);
				changes.value = dr;
			}
			// Registers the warehouse for download to the unit's exchange map under the WAREHOUSE
			// category with its owner and number; modify and remove make the same call.
			BigDecimal warehId=delta1.getNewRecord(0).getField("WAREH_ID").getNumber();
			BigDecimal ownerIid=delta1.getNewRecord(0).getField("OWNER_ID").getNumber();
			String warehNum=delta1.getNewRecord(0).getField("WAREH_NUM").getString();
			SysDataExchangePlugInHome sysDataExchangePlugInHome =WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
					sysDataExchangePlugInHome.getUnitMap(warehId), ownerIid,
					"WAREHOUSE", warehNum, warehNum, "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Updates a warehouse whose id is the criteria. Code and name reach SYS_UNIT only when the
	 * current owner controls the unit, the owner-link number changes only when WAREH_NUM changed,
	 * and the columns in omitFields are not written.
	 */
	public boolean modify(Object criteria, Object delta, VariantHolder<Object> data,
			VariantHolder<Object> changes, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
			.getContext().getTopic("OWNER_ID");
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			DeltaRecordSet delta1=(DeltaRecordSet)delta;
			SysInformationHome infoWaiter = WaiterFactory
					.getWaiter(SysInformationHome.class);
			if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "COMMISSION_WAREHOUSE_MODIFY",
					Global.UNKNOWN_ID, message)){
				throw new Exception(message.value);
			}
			data.value=criteria;
			SysUnitHome sysUnit = WaiterFactory
			.getWaiter(SysUnitHome.class);
			VariantHolder unitData = new VariantHolder();
			unitData.value = new RecordSet();
			// The unit must exist; its record receives the caller's id, code and name before the
			// conditional modify, as in add.
			if (!sysUnit.get(criteria,unitData,message)) {
				throw new Exception(message.value);
			}
			HashMap fieldMapping = new HashMap();
			fieldMapping.clear();
			fieldMapping.put("UNIT_ID", "WAREH_ID");
			fieldMapping.put("UNIT_CODE", "WAREH_CODE");
			fieldMapping.put("UNIT_NAME", "WAREH_NAME");
			RecordSet a = (RecordSet) unitData.value;
			a.getRecord(0).copyFrom(delta1.getNewRecord(0), fieldMapping);
			DeltaRecordSet aDR = new DeltaRecordSet();
			com.jalratro.econnect.dataformat.RecordSetHelper
					.saveToDeltaRecordSet(a, aDR);
			// Same control rule as in add, here tested with equals, which also compares scale, so
			// 7 and 7.00 do not match.
			if(aDR.recordCount()==1&&a.getRecord(0).getField("CTRL_UNIT_ID")
					.getNumber().equals(ownerId)){
				VariantHolder unitDD= new VariantHolder();
				unitDD.value=new DeltaRecordSet();
				if(!sysUnit.modify(criteria,aDR,data,unitDD,message)){
					throw new Exception(message.value);
				}else{
					com.jalratro.econnect.dataformat.RecordSetHelper.
						backfillFromDeltaRecordSet(a, (DeltaRecordSet)unitDD.value);
				}
			}
			// Copies the unit values back and stamps the session user and current time, as add
			// does.
			a.getRecord(0).copyTo(delta1.getNewRecord(0), fieldMapping);
			//操作员信息
			delta1.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			delta1.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
			delta1.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			delta1.getNewRecord(0).getField("UPD_TIME")
					.setTimestamp(infoWaiter.now());
			//更新sys_unit_owner中的WAREH_NUM
			if(!delta1.getNewRecord(0).getField("WAREH_NUM").getString().equals(
					delta1.getOldRecord(0).getField("WAREH_NUM").getString())){
				if(!WaiterFactory.getWaiter(SysUnitOwnerHome.class).setNumber(
						(BigDecimal)criteria, ownerId, delta1.getNewRecord(0).getField("WAREH_NUM").getString(), message)){
				throw new Exception(message.value);
				}
			}
			// 设置ResolveHelper的内容，准备写对应的表
			rh.table = "WAREH";
			rh.option = 1;
			rh.omitFields = new String[] { "FSCL_UNIT_ID", "COST_GRP_ID","STK_ADOPTED",
					"UID_ADOPTED", "AST_ADOPTED","BST_ADOPTED", "LOC_ADOPTED"};
			HashMap deletemarkfield=new HashMap();
			deletemarkfield.put("WAREH_STATUS", "D");
			rh.deletedMarks=deletemarkfield;
			HashMap fk = new HashMap();
			fk.put("WAREH_ID",data.value);
			rh.foreignKeyValues=fk;
			// This replaces the omit list set just above, so OWNER_ID is left out on save together
			// with the fiscal unit, cost group and adoption flags.
			rh.omitFields=new String[]{"OWNER_ID", "FSCL_UNIT_ID", "COST_GRP_ID","STK_ADOPTED",
					"UID_ADOPTED", "AST_ADOPTED","BST_ADOPTED", "LOC_ADOPTED"};
			//修改其中参数，更新到数据库
			rh.save(delta1);
			if (changes != null) {
				DeltaRecordSet dr = new DeltaRecordSet();
				com.jalratro.econnect.dataformat.RecordSetHelper
						.saveToDeltaRecordSet(delta1, dr);
				changes.value = dr;
			}
			// Id, owner and number for the download registration are read back from the saved
			// delta, as in add.
			BigDecimal warehId=delta1.getNewRecord(0).getField("WAREH_ID").getNumber();
			BigDecimal ownerIid=delta1.getNewRecord(0).getField("OWNER_ID").getNumber();
			String warehNum=delta1.getNewRecord(0).getField("WAREH_NUM").getString();
			SysDataExchangePlugInHome sysDataExchangePlugInHome =WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
					sysDataExchangePlugInHome.getUnitMap(warehId),
					ownerIid, "WAREHOUSE", warehNum, warehNum, "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a warehouse by id. Order matters: permission, then the full stock check, then the
	 * owner lookup every later step depends on.
	 */
	public boolean remove(Object criteria, VariantHolder<String> message)
			throws RemoteException {
		try {
			if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "COMMISSION_WAREHOUSE_DELETE", Global.UNKNOWN_ID, message)){
				throw new Exception(message.value);
			}
			// Uses the full check, so any nonzero stock quantity stops removal with the emptiness
			// message.
			if (!isEmpty(criteria, true,message)) {
				throw new Exception(message.value);
			}
			BigDecimal warehId =(BigDecimal)criteria;
			BigDecimal ownerIid=null;
			NamedStatement ns=new NamedStatement(
					TxUnit.getConnection());
			// The owner is read from WAREH itself; if no row matches, ownerIid stays null and is
			// passed on as null.
			ns.prepare("SELECT A.OWNER_ID FROM WAREH A" +
					" WHERE A.WAREH_ID = :WAREH_ID");
			ns.setBigDecimal("WAREH_ID", warehId);
			ResultSet rs=ns.executeQuery();
			if(rs.next())ownerIid=rs.getBigDecimal("OWNER_ID");
			rs.close();
			SysUnitTypeHome unitTypeHome = WaiterFactory.getWaiter(SysUnitTypeHome.class);
			// Drops the SW and CW types for this owner, then lists the types left for the pair;
			// the owner link is removed only when none remain.
			unitTypeHome.remove((BigDecimal)criteria, ownerIid, "SW");
			unitTypeHome.remove((BigDecimal)criteria, ownerIid, "CW");
			VariantHolder data =new VariantHolder();
			data.value=new RecordSet();
			if(!unitTypeHome.list((BigDecimal)criteria, ownerIid,data, message)){
				throw new Exception(message.value);
			}
			RecordSet ownerList=(RecordSet)data.value;
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			// 设置ResolveHelper的内容
			rh.table = "WAREH";
			// removeByKey covers WAREH and the child tables WAREH_DMODE and WAREH_RMODE, with
			// WAREH_STATUS D as the delete mark.
			rh.childTables = new String[] {"WAREH_DMODE", "WAREH_RMODE" };
			HashMap deletemarkfield = new HashMap();
			deletemarkfield.put("WAREH_STATUS", "D");
			rh.deletedMarks = deletemarkfield;
			rh.removeByKey(criteria);
			// The number is read before the owner link may be removed, so the download record and
			// the audit log receive it.
			String warehNum=WaiterFactory
			.getWaiter(SysUnitOwnerHome.class).getNumber(warehId,ownerIid);
			if (ownerList.recordCount() == 0) {
				WaiterFactory
						.getWaiter(SysUnitOwnerHome.class).remove((BigDecimal) criteria, ownerIid);
			}
			ns.close();
			SysDataExchangePlugInHome sysDataExchangePlugInHome =WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
					sysDataExchangePlugInHome.getUnitMap(warehId), ownerIid,
					"WAREHOUSE", warehNum, warehNum, "O");
			//生成操作日志
			Object[] arr={WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),warehNum};
			WaiterFactory.getWaiter(SysAuditHome.class).audit((BigDecimal)criteria,
					"COMMISSION_WAREHOUSE_MONITOR_DELETE", arr);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Returns true when no WAREH_STK row for the warehouse has a nonzero value in the checked
	 * columns, otherwise false with MSG_WAREHOUSE_IS_NOT_EMPTY; criteria must be a BigDecimal.
	 */
	public boolean isEmpty(Object criteria, boolean fullCheck, VariantHolder<String> message)
			throws RemoteException {
		// fullCheck:true 完整校验，false:非完整校验
		try {
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			ResultSet rs;
			BigDecimal cnt;
			// The full check covers nine quantity columns, the partial one only STK_ON_HAND and
			// QTY_HLDN. E.g. a row whose only nonzero value is QTY_IN_TRAN 5 blocks a full check
			// but passes a partial one.
			if (fullCheck) {
				statement.prepare("SELECT COUNT(*) AS CNT FROM WAREH_STK "
						+ "WHERE WAREH_ID = :WAREH_ID "
						+ "AND (STK_ON_HAND <> 0 OR QTY_EXPD <> 0 OR QTY_IN_TRAN <> 0 OR QTY_BKD <> 0 OR QTY_CMTD <> 0 OR QTY_HLDN <> 0 OR QTY_AST <> 0 OR QTY_BXD <> 0 OR QTY_PCKD <> 0 ) ");
				statement.setBigDecimal("WAREH_ID", (BigDecimal)criteria);
				rs = statement.executeQuery();
				// COUNT(*) without GROUP BY yields exactly one row, so the result of next() is not
				// tested.
				rs.next();
				cnt = rs.getBigDecimal("CNT");
				rs.close();
				statement.close();
				if (cnt.compareTo(BigDecimal.ZERO) != 0) {
					throw new Exception(resourceBundle
							.getString("MSG_WAREHOUSE_IS_NOT_EMPTY"));
				}
			} else {
				statement.prepare("SELECT COUNT(*) AS CNT FROM WAREH_STK "
						+ "WHERE WAREH_ID = :WAREH_ID "
						+ "AND (STK_ON_HAND <> 0 OR QTY_HLDN <> 0) ");
				statement.setBigDecimal("WAREH_ID", (BigDecimal)criteria);
				rs = statement.executeQuery();
				rs.next();
				cnt = rs.getBigDecimal("CNT");
				rs.close();
				statement.close();
				if (cnt.compareTo(BigDecimal.ZERO) != 0) {
					throw new Exception(resourceBundle
							.getString("MSG_WAREHOUSE_IS_NOT_EMPTY"));
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,message);
			return false;
		}
	}
	/**
	 * 根据客户查询到该客户的联营仓库；
	 * @param criteria:客户查询条件，第二个元素为货主id
	 * @param data:返回查询到的联营仓库
	 * @param messageHolder:错误信息
	 */
	public boolean getByVendee(Object criteria,VariantHolder<Object> data,VariantHolder<String> messageHolder) throws RemoteException{	
		try{
			VendeeHome vendeehome = WaiterFactory.getWaiter(VendeeHome.class);
			VariantHolder vendeeHolder = new VariantHolder();
			vendeeHolder.value = new RecordSet();
			// A failed customer lookup returns false with the customer waiter's message rather
			// than throwing.
			if(!vendeehome.get(criteria, vendeeHolder, messageHolder))
			{
				return false;
			}
			Record record = ((RecordSet)vendeeHolder.value).getRecord(0);
			// A customer with no CMS_WAREH_ID raises
			// MSG_COMMISSION_WAREHOUSE_HAS_NOT_BEEN_SPECIFIED naming its VENDEE_NUM, rethrown as
			// RemoteException.
			if(record.getField("CMS_WAREH_ID").isNull()){
				throw new Exception(MessageFormat.format(
								resourceBundle.getString("MSG_COMMISSION_WAREHOUSE_HAS_NOT_BEEN_SPECIFIED")
								,record.getField("VENDEE_NUM").getString()));
			}
			BigDecimal cmsWarehId = record.getField("CMS_WAREH_ID").getNumber();
			// Goes through the waiter factory and passes {warehouse id, owner id}, so get takes
			// its array branch and matches A.OWNER_ID and A.WAREH_ID; criteria must be an array
			// whose second element is a BigDecimal.
			CommissionWarehouseHome v=WaiterFactory.getWaiter(CommissionWarehouseHome.class);
			return v.get(new Object[]{cmsWarehId, ((Object[]) criteria)[1]}, data, messageHolder);
		}catch (Exception e) {
			throw  new RemoteException(ExceptionFormat.format(e));
		}
	}
}
