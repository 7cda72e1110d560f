/*
 * Imports a batch of customer (member) records from an outside system and creates or updates each
 * one in the customer document store. handleData validates the whole batch first, then grants a
 * passkey for the call. For each item it looks up personnel by customer code, loads the existing
 * customer document or an empty structure, copies the item's fields into the master row and the
 * attribute rows, turns the record sets into delta sets and saves them through the CustomerXIHome
 * waiter's add or modify. It then runs a direct UPDATE for unit and point columns. Each item gets
 * its own S or E result, and the session topic OWNER_ID is shared state that items can change.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.victor.api.in.homeintf.CustomerXIHome;
import com.jalratro.crosslink.victor.api.in.types.Customer;
import com.jalratro.crosslink.victor.api.in.types.CustomerItem;
import com.jalratro.crosslink.victor.interfacemonitor.types.ResultMsg;
import com.jalratro.crosslink.victor.interfacemonitor.types.ResultMsgItem;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.LoggerManager;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 对外提供会员信息接口接口
 *
 */
public class CustomerXIWaiter implements CustomerXIHome {
	/**
	 * Returns a ResultMsg that holds either one entry per input item, at the same index, or a
	 * single E entry when the call fails as a whole. If validation fails, it returns validate's
	 * entries before any passkey is granted. An exception inside one item is caught per item, so
	 * the remaining items are still processed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ResultMsg handleData(Object obj) throws RemoteException {
		ResultMsg resultMsg = new ResultMsg();
		try {
		Customer objCustomer = (Customer) obj;
		SysParameterHome sysParameterHome = WaiterFactory
				.getWaiter(SysParameterHome.class);
		// Reads the switch that decides whether the raw request is written through LoggerManager.
		String isRegisterCrmLog = sysParameterHome
				.getValue("EXT_IS_REGISTER_EXTSYS_SEND_LOG");
		// This is true only when the untrimmed value equals "T" ignoring case. For example, "t"
		// turns logging on, while " T" does not, because the trim is used only to reject blank
		// values.
		boolean isRegistLog = isRegisterCrmLog != null
				&& isRegisterCrmLog.trim().length() > 0
				&& isRegisterCrmLog.equalsIgnoreCase("T") ? true : false;
		// 按需注册日志
		if (isRegistLog) {
			LoggerManager
					.log(Customer.class.getSimpleName(), objCustomer);
		}

		CustomerHome customerHome = WaiterFactory
				.getWaiter(CustomerHome.class);

		CustomerXIHome customerXIHome = WaiterFactory
				.getWaiter(CustomerXIHome.class);

		SysUserPaHome sysUserPa = WaiterFactory
				.getWaiter(SysUserPaHome.class);
		SysPersonnelHome sysPersonnelHome = WaiterFactory
				.getWaiter(SysPersonnelHome.class);
		 
		SysUnitHome sysUnitHome = WaiterFactory
				.getWaiter(SysUnitHome.class);
				
		// The passkey state is captured before it is granted, so the finally block revokes it only
		// when the caller did not already hold one.
		boolean hasPasskey = sysUserPa.hasPasskey();
		
		// Validation rejects the whole batch if any single item fails. It runs before
		// grantPasskey, so returning here leaves nothing to revoke.
		if (!this.validate(objCustomer, resultMsg)) {
			return resultMsg;
		}
		
		try {
			sysUserPa.grantPasskey();
			
				BigDecimal ownerId = BigDecimal.ONE;
				
				// These holders are reused for every item. custData is overwritten by get or
				// getStructure on each pass, and errMsg keeps whatever the last failing call
				// wrote.
				VariantHolder<Object> custData = new VariantHolder();
				VariantHolder<Object> custBackfill = new VariantHolder();
				VariantHolder<Object> newCustKey = new VariantHolder();
				VariantHolder<String> errMsg = new VariantHolder();
				// Every date field is parsed with this pattern. Text that does not match makes
				// parse throw, which turns that item into an E result.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				
				// The session topic OWNER_ID starts as ONE and is registered once, before the
				// loop.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
				
				
				// Slot i always receives exactly one result, S or E, for input item i.
				ResultMsgItem[] resultMsgItems = new ResultMsgItem[objCustomer.getItem().length];
				String hqUnitHierId=sysParameterHome.getValue("EXT_HQ_UNIT_HIER_ID");
				String unitHireId = null;
				for (int i = 0; i < objCustomer.getItem().length; i++) {
					CustomerItem  item = objCustomer.getItem()[i];

					unitHireId = item.getUnitHireId();
					// A blank unit hierarchy id on the item falls back to the EXT_HQ_UNIT_HIER_ID
					// parameter.
					unitHireId = unitHireId != null && unitHireId.trim().length() > 0  ? unitHireId : hqUnitHierId;
					
					try {
						BigDecimal prsnlId = null;
						ownerId = BigDecimal.ONE;
						boolean prsnlExsist = false;
						boolean isExistCust = false;
						
						String  prsnlCode = item.getCustCode();	
						VariantHolder<Object>  list = new VariantHolder();
						list.value = new RecordSet();
						// The customer code is also the personnel code. When personnel is found,
						// prsnlId comes from the PRSNL_ID of the first returned record. Otherwise
						// prsnlId stays null and the item is saved as a new customer.
						if(sysPersonnelHome.get(prsnlCode, list, errMsg)){
							prsnlId = ((RecordSet)list.value).getRecord(0).getField("PRSNL_ID").getNumber();
							prsnlExsist = true;
						}
				
						// At this point ownerId is always ONE, so the lookup key is (prsnlId, 1).
						Object[] custKey = new Object[] { prsnlId, ownerId };
						 
						RecordSet custRs, custItemRs, custCardRs, custBrandRs, custPictRs, custAttrRs, custEaRs;
						Record record;
						// A customer counts as existing only if both the personnel lookup and the
						// customer lookup succeed. get fills custData with seven record sets in a
						// fixed order: master, items, cards, brands, pictures, attributes and the
						// last set.
						if (prsnlExsist && customerHome.get(custKey, custData, errMsg)) {
							custRs = ((RecordSet[]) custData.value)[0];
							custItemRs = ((RecordSet[]) custData.value)[1];
							custCardRs = ((RecordSet[]) custData.value)[2];
							custBrandRs = ((RecordSet[]) custData.value)[3];
							custPictRs = ((RecordSet[]) custData.value)[4];
							custAttrRs = ((RecordSet[]) custData.value)[5];
							custEaRs = ((RecordSet[]) custData.value)[6];
							// ownerId is reset to ONE for each item and is replaced here by the
							// existing customer's OWNER_ID for this item only.
							ownerId =custRs.getRecord(0).getField("OWNER_ID").getNumber();
							isExistCust = true;
						} else {
							// getStructure supplies empty record sets in the same seven-slot
							// layout. If it fails, this item is aborted with the returned error
							// text.
							if (!customerHome.getStructure(custData, errMsg)) {
								throw new Exception(errMsg.value);
							}
							custRs = ((RecordSet[]) custData.value)[0];
							custItemRs = ((RecordSet[]) custData.value)[1];
							custCardRs = ((RecordSet[]) custData.value)[2];
							custBrandRs = ((RecordSet[]) custData.value)[3];
							custPictRs = ((RecordSet[]) custData.value)[4];
							custAttrRs = ((RecordSet[]) custData.value)[5];
							custEaRs = ((RecordSet[]) custData.value)[6];
						}
						
						// For an existing customer the first loaded row is edited in place. For a
						// new customer a fresh row is appended.
						if(isExistCust) {
							record = custRs.getRecord(0);
						} else {
							record = custRs.append();
						}
						String custStatus = item.getCustStatus();
						
						record.getField("OWNER_ID").setNumber(ownerId);
						// Both CUST_CODE and CUST_NUM take the customer code. In this block, a
						// null or blank value is stored as "" rather than null.
						record.getField("CUST_CODE").setString(item.getCustCode()  != null && item.getCustCode().trim().length() != 0 ? item.getCustCode() : "");
						record.getField("CUST_NUM").setString(item.getCustCode()  != null && item.getCustCode().trim().length() != 0 ? item.getCustCode() : "");
						record.getField("CUST_NAME").setString(item.getPrsnlName()  != null && item.getPrsnlName().trim().length() != 0 ? item.getPrsnlName() : "");
						record.getField("MOBILE_NUM").setString(item.getMobileNum()  != null && item.getMobileNum().trim().length() != 0 ? item.getMobileNum() : "");
						record.getField("FAX_NUM").setString(item.getFaxNum()  != null && item.getFaxNum().trim().length() != 0 ? item.getFaxNum() : "");
						record.getField("EMAIL_ADDR").setString(item.getEmailAddr()  != null && item.getEmailAddr().trim().length() != 0 ? item.getEmailAddr() : "");
						record.getField("INPUT_CODE").setString(item.getInputCode()  != null && item.getInputCode().trim().length() != 0 ? item.getInputCode() : "");
						record.getField("PROVINCE").setString(item.getProvince()  != null && item.getProvince().trim().length() != 0 ? item.getProvince() : "");
						// CITY is copied as received, without the blank-to-empty rule, so a null
						// passes straight through.
						record.getField("CITY").setString(item.getCity());
						record.getField("DISTRICT").setString(item.getDistrict()  != null && item.getDistrict().trim().length() != 0 ? item.getDistrict() : "");
						record.getField("ADDRESS").setString(item.getAddress()  != null && item.getAddress().trim().length() != 0 ? item.getAddress() : "");
						record.getField("POSTCODE").setString(item.getPostcode()  != null && item.getPostcode().trim().length() != 0 ? item.getPostcode() : "");
						record.getField("GENDER").setString(item.getGender()  != null && item.getGender().trim().length() != 0 ? item.getGender() : "");
						record.getField("IM_ID").setString(item.getImId()  != null && item.getImId().trim().length() != 0 ? item.getImId() : "");
						record.getField("CUST_TYPE").setString(item.getCustType()  != null && item.getCustType().trim().length() != 0 ? item.getCustType() : "");
						//非必传
						if (item.getBirthday()!=null && item.getBirthday().length()>0  && !item.getBirthday().equals("00000000")) {
							record.getField("BIRTHDAY").setDate(new java.sql.Date(sdf.parse(item.getBirthday()).getTime()));
						}
						
						if (item.getLnrBhdt() != null && item.getLnrBhdt().trim().length() > 0) {
							// Numeric text is trimmed and parsed by the BigDecimal constructor.
							// Non-numeric input throws NumberFormatException, which makes this
							// item fail.
							record.getField("LNR_BHDT").setNumber(new BigDecimal(item.getLnrBhdt().trim()));
						}
						// Blank input falls back to fixed defaults: "LR" here, "T" for SMS_ENABLED
						// and "99" for CUST_GRD.
						record.getField("BHDY_CAL").setString(item.getBhdtCal()  != null && item.getBhdtCal().trim().length() != 0 ? item.getBhdtCal() : "LR");
						record.getField("OCCUPATION").setString(item.getOccupation()  != null && item.getOccupation().trim().length() != 0 ? item.getOccupation() : "");
						record.getField("ACAD_DEG").setString(item.getAcadDeg()  != null && item.getAcadDeg().trim().length() != 0 ? item.getAcadDeg() : "");
						record.getField("COMPANY").setString(item.getCompany()  != null && item.getCompany().trim().length() != 0 ? item.getCompany() : "");
						record.getField("JOB_POS").setString(item.getJobPos()  != null && item.getJobPos().trim().length() != 0 ? item.getJobPos() : "");
						record.getField("STATION").setString(item.getStation()  != null && item.getStation().trim().length() != 0 ? item.getStation() : "");
						record.getField("INC_LVL").setString(item.getIncLvl()  != null && item.getIncLvl().trim().length() != 0 ? item.getIncLvl() : "");
						record.getField("CST_LVL").setString(item.getCstLvl()  != null && item.getCstLvl().trim().length() != 0 ? item.getCstLvl() : "");
						record.getField("CCR_LVL").setString(item.getCcrLvl()  != null && item.getCcrLvl().trim().length() != 0 ? item.getCcrLvl() : "");
						//非必传
						if (item.getDay1()!=null && item.getDay1().length()>0  && !item.getDay1().equals("00000000")  ) {
							record.getField("DAY_1").setDate(new java.sql.Date(sdf.parse(item.getDay1()).getTime()));
						}
						if (item.getDay2()!=null && item.getDay2().length()>0  && !item.getDay2().equals("00000000")) {
							record.getField("DAY_2").setDate(new java.sql.Date(sdf.parse(item.getDay2()).getTime()));
						}
						record.getField("AREA_1").setString(item.getArea1()  != null && item.getArea1().trim().length() != 0 ? item.getArea1() : "");
						record.getField("AREA_2").setString(item.getArea2()  != null && item.getArea2().trim().length() != 0 ? item.getArea2() : "");
						record.getField("SMS_ENABLED").setString(item.getSmsEnabled()!= null && item.getSmsEnabled().trim().length() != 0 ? item.getSmsEnabled() : "T");
						record.getField("BRAND_ID").setString(item.getBrandId()  != null && item.getBrandId().trim().length() != 0 ? item.getBrandId() : "");
						record.getField("EX_CUST_TYPE").setString(item.getExCustType()  != null && item.getExCustType().trim().length() != 0 ? item.getExCustType() : "");
						// The point values are kept as locals so the direct UPDATE below can
						// include them. A null means the point value was not sent, and its column
						// is then left out of that UPDATE.
						BigDecimal pntAddUp = null;
						BigDecimal pntAvl = null;
						
						BigDecimal svUnitId = null;
						BigDecimal regUnitId = null;
						
						if (item.getPntAddUp() != null && item.getPntAddUp().trim().length() > 0) {
							pntAddUp = new BigDecimal(item.getPntAddUp().trim());
							record.getField("PNT_ADD_UP").setNumber(pntAddUp);
						}
						if (item.getPntVal() != null && item.getPntVal().trim().length() > 0) {
							pntAvl = new BigDecimal(item.getPntVal().trim());
							record.getField("PNT_AVL").setNumber(pntAvl);
						}
						
						if (item.getLastTxDate()!=null && item.getLastTxDate().length()>0  && !item.getLastTxDate().equals("00000000")) {
							record.getField("LAST_TX_DATE").setDate(new java.sql.Date(sdf.parse(item.getLastTxDate()).getTime()));
						}
						if (item.getLastTxVal() != null && item.getLastTxVal().trim().length() > 0) {
							record.getField("LAST_TX_VAL").setNumber(new BigDecimal(item.getLastTxVal().trim()));
						}
						if (item.getTxFreq() != null && item.getTxFreq().trim().length() > 0) {
							record.getField("TX_FREQ").setNumber(new BigDecimal(item.getTxFreq().trim()));
						}
						if (item.getRatingDate()!=null && item.getRatingDate().length()>0  && !item.getRatingDate().equals("00000000")) {
							record.getField("RATING_DATE").setDate(new java.sql.Date(sdf.parse(item.getRatingDate()).getTime()));
						}
						if (item.getRatingPnt() != null && item.getRatingPnt().trim().length() > 0) {
							record.getField("RATING_PNT").setNumber(new BigDecimal(item.getRatingPnt().trim()));
						}
						record.getField("CUST_GRD").setString(item.getCustGrd()  != null && item.getCustGrd().trim().length() != 0 ? item.getCustGrd() : "99");
						if (item.getDiscRate() != null && item.getDiscRate().trim().length() > 0) {
							record.getField("DISC_RATE").setNumber(new BigDecimal(item.getDiscRate().trim()));
						}
						if (item.getRegDate()!=null && item.getRegDate().length()>0  && !item.getRegDate().equals("00000000")) {
							record.getField("REG_DATE").setDate(new java.sql.Date(sdf.parse(item.getRegDate()).getTime()));
						}
						if (item.getSlpDate()!=null && item.getSlpDate().length()>0  && !item.getSlpDate().equals("00000000")) {
							record.getField("SLP_DATE").setDate(new java.sql.Date(sdf.parse(item.getSlpDate()).getTime()));
						}
						if (item.getItdrCode() != null && item.getItdrCode().trim().length() > 0) {
							// Codes are resolved to ids through getId on the personnel and unit
							// waiters.
							record.getField("ITDR_ID").setNumber(sysPersonnelHome.getId(item.getItdrCode()));
						}
						
						// When a service unit code is given, the registration unit becomes the
						// owner returned for that unit's warehouse. The session topic OWNER_ID is
						// re-registered with it. That value is not reset per item, so it stays
						// registered for following items until another item replaces it.
						if (item.getSvUnitCode() != null && item.getSvUnitCode().trim().length() > 0) {
						  svUnitId=sysUnitHome.getId(item.getSvUnitCode());
						  regUnitId=DataHelper.getOwnerIdByWareh(svUnitId);
							record.getField("SV_UNIT_ID").setNumber(svUnitId);
							WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", regUnitId);
							//客户注册单位取服务单位对应仓库的所有者
							record.getField("REG_UNIT_ID").setNumber(regUnitId);
						}
						if (item.getWaiterCode() != null && item.getWaiterCode().trim().length() > 0) {
							record.getField("WAITER_ID").setNumber(sysPersonnelHome.getId(item.getWaiterCode()));
						}
						 
						// SHARED and PRSNL_STATUS are fixed. CUST_STATUS is the value validate
						// accepted (A or I, in any case), stored exactly as sent.
						record.getField("SHARED").setString("T");
						record.getField("PRSNL_STATUS").setString("A");
						record.getField("CUST_STATUS").setString(custStatus);
						record.getField("UNIT_HIER_ID").setString(unitHireId);
						// post commits the field edits to the in-memory row before the delta sets
						// are built from it.
						record.post();
						
						// VIC_PROGRAM is always written with a fixed value, and ATTR_1 to ATTR_25
						// are copied even when they are null. HashMap order is unspecified, but
						// each key is handled independently, so the order does not matter.
						HashMap<String, String> atrrMap = new HashMap<>();
						atrrMap.put("VIC_PROGRAM", "EXAMPLEBRAND俱乐部");
						atrrMap.put("ATTR_1", item.getAttr1());
						atrrMap.put("ATTR_2", item.getAttr2());
						atrrMap.put("ATTR_3", item.getAttr3());
						atrrMap.put("ATTR_4", item.getAttr4());
						atrrMap.put("ATTR_5", item.getAttr5());
						atrrMap.put("ATTR_6", item.getAttr6());
						atrrMap.put("ATTR_7", item.getAttr7());
						atrrMap.put("ATTR_8", item.getAttr8());
						atrrMap.put("ATTR_9", item.getAttr9());
						atrrMap.put("ATTR_10", item.getAttr10());
						atrrMap.put("ATTR_11", item.getAttr11());
						atrrMap.put("ATTR_12", item.getAttr12());
						atrrMap.put("ATTR_13", item.getAttr13());
						atrrMap.put("ATTR_14", item.getAttr14());
						atrrMap.put("ATTR_15", item.getAttr15());
						atrrMap.put("ATTR_16", item.getAttr16());
						atrrMap.put("ATTR_17", item.getAttr17());
						atrrMap.put("ATTR_18", item.getAttr18());
						atrrMap.put("ATTR_19", item.getAttr19());
						atrrMap.put("ATTR_20", item.getAttr20());
						atrrMap.put("ATTR_21", item.getAttr21());
						atrrMap.put("ATTR_22", item.getAttr22());
						atrrMap.put("ATTR_23", item.getAttr23());
						atrrMap.put("ATTR_24", item.getAttr24());
						atrrMap.put("ATTR_25", item.getAttr25());
						
						Set<String> keySet = atrrMap.keySet();
						for (String attrType : keySet) {
							String attrVal = atrrMap.get(attrType);
							// An existing row with the same ATTR_TYPE is reused; otherwise a row
							// is appended. For a new customer the attribute set is empty, so every
							// key appends.
							int idx = custAttrRs.locate(0, new String[]{"ATTR_TYPE"}, new Object[]{attrType}, 0);
							Record attrRecord;
							if (idx >= 0) {
								attrRecord = custAttrRs.getRecord(idx);
							} else {
								attrRecord = custAttrRs.append();
							}
							attrRecord.getField("ATTR_TYPE").setString(attrType);
							attrRecord.getField("ATTR_VAL").setString(attrVal);
							attrRecord.post();
						}
						
						//保存数据
						DeltaRecordSet custDrs = new DeltaRecordSet();
						DeltaRecordSet custItemDrs = new DeltaRecordSet();
						DeltaRecordSet custCardDrs = new DeltaRecordSet();
						DeltaRecordSet custBrandDrs = new DeltaRecordSet();
						DeltaRecordSet custAttrDrs = new DeltaRecordSet();
						DeltaRecordSet custPictDrs = new DeltaRecordSet();
						DeltaRecordSet custEaDrs = new DeltaRecordSet();
						// Each record set's edits are recorded as a delta set. These deltas are
						// what add and modify receive.
						RecordSetHelper.saveToDeltaRecordSet(custRs, custDrs);
						RecordSetHelper.saveToDeltaRecordSet(custItemRs, custItemDrs);
						RecordSetHelper.saveToDeltaRecordSet(custCardRs, custCardDrs);
						RecordSetHelper.saveToDeltaRecordSet(custBrandRs, custBrandDrs);
						RecordSetHelper.saveToDeltaRecordSet(custPictRs, custPictDrs);
						RecordSetHelper.saveToDeltaRecordSet(custEaRs, custEaDrs);
						RecordSetHelper.saveToDeltaRecordSet(custAttrRs, custAttrDrs);
						
						if(isExistCust) {
							//主表无变更时补一条记录，保证修改时带上主表
							if (custDrs.recordCount() == 0) {
								custDrs.setTrace(false);
								Record rd = (Record)custRs.getRecord(0).clone();
								custDrs.append(0, 2, rd, (Record)rd.clone());
								custDrs.setTrace(true);
							}
							// The key is rebuilt here because ownerId may now be the existing
							// customer's OWNER_ID rather than ONE.
							custKey = new Object[] { prsnlId, ownerId };
							if (!customerXIHome.modify(custKey, new DeltaRecordSet[]{
							custDrs, custItemDrs, custCardDrs, custBrandDrs, custPictDrs,
							custAttrDrs}, newCustKey, custBackfill, errMsg)) {
								// The failure message starts with the mobile number and ends with
								// errMsg. The per-item catch turns it into an E result.
								throw new Exception("手机号【"+item.getMobileNum()+"】的会员保存失败" + errMsg.value);
							}
						} else {
							custKey = new Object[] { prsnlId, ownerId };
							if (!customerXIHome.add(custKey, new DeltaRecordSet[]{
								custDrs, custItemDrs, custCardDrs, custBrandDrs, custPictDrs,
								custAttrDrs}, newCustKey, custBackfill, errMsg)) {
								throw new Exception("手机号【"+item.getMobileNum()+"】的会员保存失败" + errMsg.value);
							}
						}
						RecordSetHelper.backfillFromDeltaRecordSet(custRs, ((DeltaRecordSet[])custBackfill.value)[0]);
						
						//直接更新注册单位、服务单位及积分
		    			NamedStatement st = new NamedStatement(TxUnit.getConnection());
		    			
		    			// This UPDATE runs on the TxUnit connection after the save. REG_UNIT_ID
		    			// and SV_UNIT_ID are always in the SET list, bound from svUnitId and
		    			// regUnitId, and both stay null when the item has no service unit code.
		    			StringBuffer updateSql = new StringBuffer(
		    					"UPDATE CUST SET REG_UNIT_ID =:REG_UNIT_ID, SV_UNIT_ID =:SV_UNIT_ID  ");
		    					 String where = " WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID ";
		    					// Point clauses are appended only for values that were sent. For
		    					// example, with only the available-points value sent, the SQL
		    					// becomes "UPDATE CUST SET REG_UNIT_ID =:REG_UNIT_ID, SV_UNIT_ID
		    					// =:SV_UNIT_ID   ,  PNT_AVL = :PNT_AVL WHERE CUST_ID = :CUST_ID
		    					// AND OWNER_ID = :OWNER_ID ".
		    					if (pntAvl != null) {
		    					  updateSql.append(" ,  PNT_AVL = :PNT_AVL");
		    					}
		    					if(pntAddUp != null) {
		    					 updateSql.append(" ,  PNT_ADD_UP = :PNT_ADD_UP ");
		    					}
		              
		    					st.prepare(updateSql.toString() + where);
		    					 // Parameters are bound only for the clauses that were appended
		    					 // above, so the SQL text and the bindings stay in step.
		    					 if (pntAvl != null) {
		    						 st.setBigDecimal("PNT_AVL", pntAvl);
		    					 }
		    					if(pntAddUp != null) {
		    						st.setBigDecimal("PNT_ADD_UP", pntAddUp);
		    					}
		    	    			st.setBigDecimal("REG_UNIT_ID", regUnitId);
		    	    			st.setBigDecimal("SV_UNIT_ID", svUnitId);
		    	    			// The row is matched by the key that add or modify returned in
		    	    			// newCustKey: element 0 is CUST_ID and element 1 is OWNER_ID.
		    	    			st.setBigDecimal("CUST_ID", (BigDecimal) ((Object[]) newCustKey.value) [0]);
		    	    			st.setBigDecimal("OWNER_ID", (BigDecimal) ((Object[]) newCustKey.value) [1]);
		    	    			st.executeUpdate();
		    	    			st.close();
		    	    				
						resultMsgItems[i] = new ResultMsgItem();
						resultMsgItems[i].setResultType("S");
						// On success the result string is the saved CUST_CODE.
						resultMsgItems[i].setResultStr(custRs.getRecord(0).getField("CUST_CODE").getString());						
					} catch (Exception e) {
						resultMsgItems[i] = new ResultMsgItem();
						resultMsgItems[i].setResultType("E");
						String custCode = item.getCustCode()+":";
						// The error text is the item's customer code, a colon, then the message.
						// For example, code C001 with message x gives "C001:x", and a null message
						// gives "C001:null".
						resultMsgItems[i].setResultStr(e == null ? custCode+e : custCode+e.getMessage());	
					}
				}
				resultMsg.setResultMsgItem(resultMsgItems);

			return resultMsg;
			} finally {
				// The passkey is revoked only if it was granted by this call, and this runs on
				// both the return path and the exception path.
				if (!hasPasskey) {
					sysUserPa.revokePasskey();
				}
			}			
		} catch (Exception e) {
		// This handles failures outside the per-item catch, such as waiter lookups, grantPasskey,
		// or an exception thrown from validate. It sets a single E entry and logs the message
		// under INTF_CODE CUSTOMER.
		ResultMsgItem[] resultMsgItems = new ResultMsgItem[1];
		ResultMsgItem  resultMsgItem = new ResultMsgItem ();
		resultMsgItem.setResultType("E");
		resultMsgItem.setResultStr(e.getMessage()==null? e+"" : e.getMessage());
		resultMsgItems[0] = resultMsgItem;
		resultMsg.setResultMsgItem(resultMsgItems);
		HashMap<String, Object> map = new HashMap<>();
		map.put("INTF_CODE", "CUSTOMER");
		map.put("LOG", e.getMessage() == null ? e + "" : e.getMessage());
		DataHelper.logErr(map);
		}
		return resultMsg;
	}

	
	
	/**
	 * 检验必填字段是否为空
	 * 
	 * @throws Exception
	 */
	private boolean validate(Customer objCustomer, ResultMsg resultMsg) throws Exception {
		// Returns true only if every item passes. Otherwise it puts E entries into resultMsg and
		// returns false. Only failing items get an entry, so the entry positions do not match
		// input positions, and each message is also written to the error log.
		boolean validated = true;
		List<String> errList = new ArrayList<String>();
		String errStr = "";
		// A null request or an empty item array produces one E entry and no per-item checks.
		if (objCustomer == null || objCustomer.getItem().length == 0) {
			errStr += "【不允许传空信息】";
			errList.add(errStr);
			ResultMsgItem resultMsgItem = new ResultMsgItem();
			resultMsgItem.setResultType("E");
			resultMsgItem.setResultStr(errStr);
			resultMsg.setResultMsgItem(new ResultMsgItem[] { resultMsgItem });
			validated = false;
		} else {
			for (int i = 0; i < objCustomer.getItem().length; i++) {
				errStr = "";
				CustomerItem item = objCustomer.getItem()[i];
				// These checks test length() without trimming. A code of " " therefore passes
				// here, and handleData later stores it as "".
				if (item.getCustCode() == null ||  item.getCustCode().length() == 0) {
					errStr += "【会员代码不能为空】";
				}
				if (item.getPrsnlName() == null ||  item.getPrsnlName().length() == 0) {
					errStr += "【姓名不能为空】";
				}
				if (item.getMobileNum() == null || item.getMobileNum().length() == 0) {
					errStr += "【手机号码不能为空】";
				}
				// The null and empty tests come first, so equalsIgnoreCase is never called on
				// null. Gender must be F, M or U in any case.
				if ((item.getGender() == null ||  item.getGender().length() == 0) ||
							( !item.getGender().equalsIgnoreCase("F") && !item.getGender().equalsIgnoreCase("M") && !item.getGender().equalsIgnoreCase("U"))) {
					errStr += "性别不能为空,为必须为【M=男，F=女，U=未知】";
				}
				if (item.getCustStatus() == null || item.getCustStatus().length() == 0 ||
						(!item.getCustStatus().equalsIgnoreCase("A") && !item.getCustStatus().equalsIgnoreCase("I"))) {
					errStr += "会员状态不能为空,为必须为【A=活动，I=非活动】";
				}				
				// Messages for one item are concatenated into a single entry. For example, a
				// missing name and a missing mobile number give "【姓名不能为空】【手机号码不能为空】".
				if (errStr.trim().length() > 0) {
					errList.add(errStr);
				}
			}
			if (errList != null && errList.size() > 0) {
				ResultMsgItem[] resultMsgItems = new ResultMsgItem[errList.size()];
				for (int i = 0; i < errList.size(); i++) {
					ResultMsgItem resultMsgItem = new ResultMsgItem();
					resultMsgItem.setResultType("E");
					resultMsgItem.setResultStr(errList.get(i));
					resultMsgItems[i] = resultMsgItem;
					
					HashMap<String, Object> map = new HashMap<>();
					map.put("INTF_CODE", "CUSTOMER");
					map.put("LOG", errList.get(i));
					DataHelper.logErr(map);
					
					
				}
				resultMsg.setResultMsgItem(resultMsgItems);
				validated = false;
			}
		}
		return validated;
	}

	/**
	 * Delegates to CustomerHome.modify. On failure, whether it returns false or throws, the error
	 * is formatted into errMsg through ExceptionFormat, the current transaction unit is marked for
	 * rollback, and false is returned.
	 */
	@Override
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill, VariantHolder<String> errMsg) throws RemoteException {
		try {
			CustomerHome customerHome = WaiterFactory
					.getWaiter(CustomerHome.class);
			if (!customerHome.modify(key, data, newKey, dataBackfill, errMsg)) {
				throw new Exception(errMsg.value);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}



	/**
	 * Delegates to CustomerHome.add. On failure, whether it returns false or throws, the error is
	 * formatted into errMsg, TxUnit.setRollback() marks the current transaction unit for rollback,
	 * and false is returned.
	 */
	@Override
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> dataBackfill,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			CustomerHome customerHome = WaiterFactory
					.getWaiter(CustomerHome.class);
			if (!customerHome.add(key, data, newKey, dataBackfill, errMsg)) {
				throw new Exception(errMsg.value);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			TxUnit.setRollback();
			return false;
		}
	}
}
