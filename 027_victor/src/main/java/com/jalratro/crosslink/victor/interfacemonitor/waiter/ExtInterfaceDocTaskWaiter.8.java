package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	private String USER_CODE = "INTF_USER";
	@Override
	public boolean syncCustomer(Object filter,
			VariantHolder<String> errMsg) throws RemoteException {
		try{
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			RecordSet ds = new RecordSet();
			
			String tableName = "EXT_CUST";
			
			StringBuffer where = new StringBuffer();
			String sqlSelect = 
			   " SELECT   " +
			   "A.EXT_SYS_ID, C.CUST_ID,A.CUST_CODE, A.CUST_CODE AS CUST_NUM, " + 
			   "C.OWNER_ID, A.FULL_NAME AS CUST_NAME, A.FAX_NUM, "+
			   "A.MOBILE_NUM, A.EMAIL_ADDR, A.INPUT_CODE, A.PROVINCE, "+
			   "A.CITY, A.DISTRICT, A.ADDRESS, A.GENDER,   " + 
			   "A.IM_ID, A.CUST_TYPE, A.PORTRAIT, A.BIRTHDAY, "+
			   "A.LNR_BHDT, A.BHDY_CAL, A.OCCUPATION, A.ACAD_DEG, "+
			   "A.COMPANY, A.JOB_POS, A.STATION,   "+
			   "A.INC_LVL, A.CST_LVL, A.CCR_LVL, A.DAY_1, A.DAY_2, "+
			   "A.AREA_1, A.AREA_2, A.SMS_ENABLED, A.EX_CUST_TYPE, "+
			   "A.PNT_ADD_UP, A.PNT_AVL,   "+
			   "A.LAST_TX_DATE, A.LAST_TX_VAL, A.TX_FREQ, A.RATING_DATE, "+
			   "A.RATING_PNT, A.CUST_GRD, A.DISC_RATE, "+
			   "A.REG_DATE, A.SLP_DATE, A.ITDR_CODE,   "+
			   "A.UNIT_HIER_ID, D.UNIT_ID AS SV_UNIT_ID,  A.SV_UNIT_CODE, D.UNIT_NAME  AS SV_UNIT_NAME,  "+
			   "A.CUST_STATUS,  " +
			   "A.EXT_ATTR_1, A.EXT_ATTR_2, A.EXT_ATTR_3, " +
			   "A.EXT_ATTR_4, A.EXT_ATTR_5, A.EXT_ATTR_6, "+
			   "A.EXT_ATTR_7, A.EXT_ATTR_8, A.EXT_ATTR_9, " +
			   "A.EXT_ATTR_10,   " +
			   "A.SYN_FLAG, " +
			   "A.SYN_TIME, " +
			   "A.HAND_STATUS, " +
			   "A.HAND_TIME, " +
			   "A.HAND_MSG"+
			   "  FROM (((EXT_CUST A  " +
			   "LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_CODE=B.PRSNL_CODE))   " + 
			   "LEFT OUTER JOIN CUST C ON (B.PRSNL_ID=C.CUST_ID))  " +
			   "LEFT OUTER JOIN SYS_UNIT D ON (A.SV_UNIT_CODE=D.UNIT_CODE)) ";
			where.append(" A.SYN_FLAG=:SYN_FLAG AND (A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");
			// Oldest staging rows are processed first, so a later row for the same code is saved
			// after an earlier one.
			String orderBy = " A.SYN_TIME, A.CUST_CODE ASC ";
			
			// Caller filter is combined with the fixed condition: only unsynced rows ("F") whose
			// status is not already success or ignored.
			ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "", orderBy, filter, null);
			st.setString("SYN_FLAG", "F");
			st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
			st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			
			boolean isRegistLog = false;
			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String isRegisterSendLog = sysParameter.getValue("EXT_IS_REGISTER_SEND_LOG");
			// Success entries are logged only when the parameter is "T" in any case; failures are
			// always logged.
			isRegistLog = (isRegisterSendLog != null && isRegisterSendLog.trim().length() > 0 && isRegisterSendLog.equalsIgnoreCase("T") ? true : false);
			
			SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			// One timestamp is taken for the run and used as HAND_TIME on every row.
			Date now = sysInformation.now();
			
			ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			SysPersonnelHome sysPersonnelHome = (SysPersonnelHome) WaiterFactory.getWaiter(SysPersonnelHome.class);
			// The session context is set to the interface user before any save, so changes made
			// here are recorded under INTF_USER.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", sysPersonnelHome.getId(USER_CODE));
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			sysUserPa.grantPasskey();
			// Remembers whether the passkey was held after granting; it is revoked after each row
			// only when it was not.
			boolean hasPasskey = sysUserPa.hasPasskey();
			
			CustomerHome customerHome = (CustomerHome) WaiterFactory.getWaiter(CustomerHome.class);
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String hqUnitHierId = sysParameterHome.getValue("EXT_HQ_UNIT_HIER_ID");
			if (ds != null && ds.recordCount() > 0) {
				
				for (int i=0; i < ds.recordCount(); i++) {
					Record sourceRecord = ds.getRecord(i);
					
					BigDecimal custId = sourceRecord.getField("CUST_ID").getNumber();
					String custCode = sourceRecord.getField("CUST_CODE").getString();
					String custGrd = sourceRecord.getField("CUST_GRD").getString();
					String unitHireId = sourceRecord.getField("UNIT_HIER_ID").getString();
					String mobileNum = sourceRecord.getField("MOBILE_NUM").getString();
					// Rows without their own unit hierarchy fall back to the EXT_HQ_UNIT_HIER_ID
					// parameter, which may itself be null.
					unitHireId = (unitHireId == null || unitHireId.trim().length() == 0 ? hqUnitHierId : unitHireId);
					BigDecimal ownerId = BigDecimal.ONE;
					
					// Each staging row is handled in its own try block, so one failing customer
					// marks only its own rows as failed and the loop goes on.
					try {
						VariantHolder<Object> custData = new VariantHolder<Object>();
						VariantHolder<Object> custBackfill = new VariantHolder<Object>();
						VariantHolder<Object> newCustKey = new VariantHolder<Object>();
						
						// Only a positive CUST_ID counts as an existing customer; a null, zero or
						// negative id from the outer join takes the add path.
						boolean exists = (custId == null || custId.compareTo(BigDecimal.ZERO)<=0) ? false : true;
						// When the hierarchy id is still empty, the second key part falls back to
						// the session OWNER_ID topic, registered as ONE above.
						Object custKey = new Object[]{custId, (unitHireId!=null && unitHireId.trim().length()>0)?unitHireId:(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID")};
						RecordSet custRs, custItemRs, custCardRs,custBrandRs, custPictRs,custAttrRs,custEaRs;
						
						if (exists && customerHome.get(custKey, custData, errMsg)) {
							custRs = ((RecordSet[])custData.value)[0];
							custItemRs = ((RecordSet[])custData.value)[1];
							custCardRs = ((RecordSet[])custData.value)[2];
							custBrandRs = ((RecordSet[])custData.value)[3];
							custPictRs = ((RecordSet[])custData.value)[4];
							custAttrRs = ((RecordSet[])custData.value)[5];
							custEaRs = ((RecordSet[])custData.value)[6];
							
							ownerId = custRs.getRecord(0).getField("OWNER_ID").getNumber();
						} else {
							if (!customerHome.getStructure(custData, errMsg))
								throw new Exception(errMsg.value);
							
							custRs = ((RecordSet[])custData.value)[0];
							custItemRs = ((RecordSet[])custData.value)[1];
							custCardRs = ((RecordSet[])custData.value)[2];
							custBrandRs = ((RecordSet[])custData.value)[3];
							custPictRs = ((RecordSet[])custData.value)[4];
							custAttrRs = ((RecordSet[])custData.value)[5];
							custEaRs = ((RecordSet[])custData.value)[6];
						}
						
						Record record = null;
						if (exists) {
							record = custRs.getRecord(0);
						} else {
							record = custRs.append();
						}
						// Copies the staging row over the customer header by matching field names;
						// the fixed values below then override what was copied.
						record.copyFrom(sourceRecord, null);
						
						record.getField("SHARED").setString("T");
						record.getField("PRSNL_STATUS").setString("A");
						// An empty or missing grade from the staging row defaults to "01".
						record.getField("CUST_GRD").setString((custGrd == null || custGrd.length() == 0)?"01":custGrd);
						record.getField("UNIT_HIER_ID").setString(unitHireId);
						record.post();
						
						DeltaRecordSet custDrs = new DeltaRecordSet();
						DeltaRecordSet custItemDrs = new DeltaRecordSet();
						DeltaRecordSet custCardDrs = new DeltaRecordSet();
						DeltaRecordSet custBrandDrs = new DeltaRecordSet();
						DeltaRecordSet custAttrDrs =  new DeltaRecordSet();
						DeltaRecordSet custPictDrs =  new DeltaRecordSet();
						DeltaRecordSet custEaDrs = new DeltaRecordSet();
						
						RecordSetHelper.saveToDeltaRecordSet(custRs, custDrs);
						RecordSetHelper.saveToDeltaRecordSet(custItemRs, custItemDrs);
						RecordSetHelper.saveToDeltaRecordSet(custCardRs, custCardDrs);
						RecordSetHelper.saveToDeltaRecordSet(custBrandRs, custBrandDrs);
						RecordSetHelper.saveToDeltaRecordSet(custPictRs, custPictDrs);
						RecordSetHelper.saveToDeltaRecordSet(custEaRs, custEaDrs);
						RecordSetHelper.saveToDeltaRecordSet(custAttrRs, custAttrDrs);

						if (exists) {
							if (custDrs.recordCount() == 0) {
								custDrs.setTrace(false);
								Record rd = (Record)custRs.getRecord(0).clone();
								// modify needs at least one delta row for the header even when
								// nothing changed, so an unchanged copy of the loaded record is
								// appended with tracing off and tracing is turned back on
								// afterwards.
								custDrs.append(0, 2, rd, (Record)rd.clone());
								custDrs.setTrace(true);
							}
							// The key for modify uses the owner read from the loaded customer, not
							// the unit hierarchy id used for the lookup.
							custKey = new Object[]{custId, ownerId};
							if (!scalerInterfaceDocTaskHome.modify(CustomerHome.class.getName(), custKey, new DeltaRecordSet[]{custDrs,custItemDrs,custCardDrs,custBrandDrs,custPictDrs,custAttrDrs}, newCustKey, custBackfill, errMsg)) {
								throw new Exception("手机号【"+mobileNum+"】的会员【"+custCode+"】保存失败"+errMsg.value);
							}
						} else {
							// A null id in the key lets add assign a new customer id; the owner
							// stays ONE for new customers.
							custKey = new Object[]{null, ownerId};
							if (!scalerInterfaceDocTaskHome.add(CustomerHome.class.getName(), custKey, new DeltaRecordSet[]{custDrs,custItemDrs,custCardDrs,custBrandDrs,custPictDrs,custAttrDrs}, newCustKey, custBackfill, errMsg)) {
								throw new Exception("手机号【"+mobileNum+"】的会员【"+custCode+"】保存失败"+errMsg.value);
							}
						}
						
						// 回填记录成生成后的信息
						RecordSetHelper.backfillFromDeltaRecordSet(custRs, ((DeltaRecordSet[])custBackfill.value)[0]);
						
						// 同步成功，更新为已同步
						String handMsg = "已同步顾客【"+custCode+"】";
						// Marks every staging row with this customer code, not just the current
						// one, as synced with status success.
						st.prepare(
								"UPDATE "+ tableName +" SET " +
								   "SYN_FLAG=:SYN_FLAG,  " +
								   "HAND_STATUS=:HAND_STATUS,  " +
								   "HAND_TIME=:HAND_TIME, " +
								   "HAND_MSG=:HAND_MSG  " +
								   "WHERE CUST_CODE=:CUST_CODE ");
						st.setString("CUST_CODE", custCode);
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.SUCC);
						st.setString("HAND_MSG", handMsg);
						st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
						st.executeUpdate();
						st.close();
						
						if (isRegistLog) {
							HashMap<String, Object> maps = new HashMap<String, Object>();
							maps.put("INTF_CODE", "CUSTOMER");
							maps.put("LOG", "顾客【"+ custCode +"】同步成功");
							DataHelper.logErr(maps);
						}
						
					} catch (Exception e) {
						// A failure still sets SYN_FLAG to "T", so the row is not picked up again
						// unless the flag is reset; the reason is kept in HAND_MSG.
						String message = "顾客【" + custCode + "】同步失败：" + (e.getMessage() == null ? e : e.getMessage());
						st.prepare(
								"UPDATE "+ tableName +" SET " +
								   "SYN_FLAG=:SYN_FLAG,  " +
								   "HAND_STATUS=:HAND_STATUS,  " +
								   "HAND_TIME=:HAND_TIME, " +
								   "HAND_MSG=:HAND_MSG  " +
								   "WHERE CUST_CODE=:CUST_CODE  ");
						st.setString("CUST_CODE", custCode);
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
						st.setString("HAND_MSG", message);
						st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
						st.executeUpdate();
						st.close();
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("INTF_CODE", "CUSTOMER");
						map.put("LOG", message);
						DataHelper.logErr(map);
					} finally {
						// Runs after every row, success or failure.
						if (!hasPasskey) {
							sysUserPa.revokePasskey();
						}
					}
				}
				
			}

			// Also reached when no rows were loaded.
			st.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			
			// Any error outside the per-row handling rolls back the whole transaction, including
			// rows already marked.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Loads customers changed within the last EXT_CUSTOMER_SYN_DAYS days for sending out; the
	 * caller must pass a RecordSet in list.
	 */
	@Override
	public boolean listSendCust(Object filter,
			VariantHolder<Object> list, VariantHolder<String> errMsg)
			throws RemoteException {
		try{
			RecordSet ds = (RecordSet)list.value;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			
			String sqlselect = 
				   "SELECT A.CUST_ID,A.OWNER_ID, B.PRSNL_CODE AS CUST_CODE  " +
				   "FROM CUST A  " +
				   "INNER JOIN SYS_PRSNL B ON (A.CUST_ID=B.PRSNL_ID)  "+
				   "LEFT OUTER JOIN CUST_ATTR C ON (A.CUST_ID=C.CUST_ID AND C.ATTR_TYPE='SYN_TIME') ";

			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			
			SysPersonnelHome sysPersonnelHome = (SysPersonnelHome) WaiterFactory.getWaiter(SysPersonnelHome.class);
			BigDecimal userId = sysPersonnelHome.getId(USER_CODE);
			
			String extSynDays = sysParameter.getValue("EXT_CUSTOMER_SYN_DAYS");
			// With the parameter missing or blank, the window is one day; a non-numeric value
			// throws and the method returns false.
			int days = 1;
			if (extSynDays != null && extSynDays.trim().length()!=0) {
				days = new Integer(extSynDays).intValue();
			}
			
			StringBuffer where = new StringBuffer();
			
			
			where.append(
							"(" +
							"A.UPD_TIME>=$NOW$-" + days + "  " +
							"OR B.UPD_TIME>=$NOW$-" + days + " " +
							")" +
							" AND (C.ATTR_VAL IS NULL OR TO_DATE(C.ATTR_VAL,'yyyyMMddhh24miss')<=A.UPD_TIME) " +
							"AND A.OPR_ID<> :INTF_USER_ID");
			String orderBy = "A.CUST_ID";
			
			ProvideHelper.composeSql(st, sqlselect, where.toString(), "", "", orderBy, filter, null);

			st.setBigDecimal("INTF_USER_ID", userId);
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			st.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			// No rollback here because this method only reads.
			return false;
		}
	}
	
}
