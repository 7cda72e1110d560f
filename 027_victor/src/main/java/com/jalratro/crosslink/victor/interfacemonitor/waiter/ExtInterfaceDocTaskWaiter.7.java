package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	private String USER_CODE = "INTF_USER";

	/*
	 * 根据EXT_RLB的数据生成零售小票（RLB），确认并执行后回写EXT_RLB状态
	 * 如果有原单号，则取原单的导购员信息
	 * */
	@SuppressWarnings("unchecked")
	private boolean generateRlb(HashMap<String,Object> optionData,
			VariantHolder<Object> optionBackfill, VariantHolder<String> errMsg)throws Exception{
		boolean hasPasskey = false;
		BigDecimal oldOwnerId=null;
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);	
		// The current OWNER_ID is saved before it is overwritten with the shop's owner, so the
		// finally block can restore it.
		oldOwnerId=(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		// Whether a passkey was already held is read before granting one, so the finally block
		// knows whether to revoke it.
		hasPasskey = sysUserPa.hasPasskey();
		try
		{
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			RecordSet ds=(RecordSet)optionData.get("MASTER");
			RecordSet dtlDs=(RecordSet)optionData.get("DTL");
			RecordSet payDs=(RecordSet)optionData.get("PAY");
			NamedStatement st=new NamedStatement(TxUnit.getConnection());
			VariantHolder<Object> data=new VariantHolder<Object>();
			RetailBillHome retailBillHome=(RetailBillHome)WaiterFactory.getWaiter(RetailBillHome.class);
			// getStructure fills an array of seven record sets. Only slots 0 to 4 (master, detail,
			// pay, UID, seller) are used here, but seven are passed in.
			data.value=new TransientRecordSet[]{new TransientRecordSet(),
					new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),
					new TransientRecordSet(),new TransientRecordSet()};
			DeltaRecordSet[] delta= new DeltaRecordSet[]{new DeltaRecordSet(),
					new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet(),new DeltaRecordSet(),
					new DeltaRecordSet(),new DeltaRecordSet()}; 
			VariantHolder<Object> newKey=new VariantHolder<Object>();
			
			if(!retailBillHome.getStructure(data, errMsg)){
				throw new Exception((String) errMsg.value);
			}
			
			RecordSet masterDs=((RecordSet[]) data.value)[0];
			RecordSet rlbDtlDs=((RecordSet[]) data.value)[1];
			RecordSet rlbPayDs=((RecordSet[]) data.value)[2];
			RecordSet rlbUidDs=((RecordSet[]) data.value)[3];
			RecordSet rlbSlrDs=((RecordSet[]) data.value)[4];
			
			BigDecimal unitId=null,shopId=null;
			String shopCode=null,extRlbNum=null,bkRlbNum=null,remarks=null;
			String abolished=null,rlbKind="S";
			
			Record masterRc=masterDs.append();
			Record sourceRec=ds.getRecord(0);
			shopId=sourceRec.getField("SHOP_ID").getNumber();
			shopCode=sourceRec.getField("SHOP_CODE").getString();
			extRlbNum=sourceRec.getField("RLB_NUM").getString();
			bkRlbNum=sourceRec.getField("BK_RLB_NUM").getString();  //原零售小票号
			abolished=sourceRec.getField("ABOLISHED").getString();
			String extSysDocNum=extRlbNum;
			HashMap<String,String> filterMap=new HashMap<String,String>();
			
			masterRc.copyFrom(sourceRec, filterMap);
			// 生成零售小票
			if(shopId==null||shopId.compareTo(BigDecimal.ZERO)<=0){
				throw new Exception("门店编号【"+shopCode+"】不存在，未找到对应的门店ID");
			}
			// The owner is derived from the shop and registered as OWNER_ID before the bill is
			// built, so the bill calls run under that owner.
			unitId=DataHelper.getOwnerIdByWareh(shopId);
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
			// An abolished source row becomes a return bill, kind "B"; every other row stays a
			// sale, kind "S".
			if(BoolStr.getBoolean(abolished)){
				rlbKind="B";//退货
			}
			masterRc.getField("UNIT_ID").setNumber(unitId);
			masterRc.getField("FSCL_UNIT_ID").setNumber(unitId);
			masterRc.getField("CUST_OWNER_ID").setNumber(BigDecimal.ONE);
			
			masterRc.getField("RLB_KIND").setString(rlbKind);
			masterRc.getField("APV_REQD").setString("F");
			masterRc.getField("CUST_VALD").setString("T");
			masterRc.getField("LOC_ADOPTED").setString("F");
			
			masterRc.getField("BK_RLB_NUM").setString(bkRlbNum);
			masterRc.getField("LOC_ADOPTED").setString("F");
			
			remarks=" 接口生成 "+sourceRec.getField("REMARKS").getString();
			
			masterRc.getField("REMARKS").setString("电商单号："+extRlbNum+(remarks==null||remarks.length()<=0?"":" "+remarks));
			masterRc.getField("SHOP_TYPE").setString("SS");//门店
	
			// FSCL_DATE is cleared after copyFrom, so the value copied from the source is not
			// kept.
			masterRc.getField("FSCL_DATE").setDate(null);   //结算日期

			masterRc.post();
			
			BigDecimal sellerId=null;//导购员
			RecordSet slrDs=null;
			if(bkRlbNum!=null&&bkRlbNum.trim().length()>0){
				// A fresh seven-slot array is needed because the same holder is reused and get
				// writes the original bill's record sets into it.
				data.value=new TransientRecordSet[]{new TransientRecordSet(),
						new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),
						new TransientRecordSet(),new TransientRecordSet()};
				if(!retailBillHome.get(new Object[]{shopId,bkRlbNum}, data, errMsg))
					throw new Exception((String) errMsg.value);
				RecordSet bkRlbDtlDs=((RecordSet[]) data.value)[1];
				slrDs=((RecordSet[]) data.value)[4];
				
				// The seller of the original bill's first detail line becomes the seller for every
				// new detail line. With no original bill number, or an original with no lines,
				// sellerId stays null.
				sellerId=(bkRlbDtlDs!=null&&bkRlbDtlDs.recordCount()>0)?bkRlbDtlDs.getRecord(0).getField("SELLER_ID").getNumber():null;
			}
			
			BigDecimal lineNum=BigDecimal.ZERO;
			Record sourceRecord=null,record=null;
			BigDecimal prodId=null;
			String prodCode=null;
			if(dtlDs!=null&&dtlDs.recordCount()>0){
				for(int i=0;i<dtlDs.recordCount();i++){
					record=rlbDtlDs.append();
					sourceRecord=dtlDs.getRecord(i);
					prodId=sourceRecord.getField("PROD_ID").getNumber();
					prodCode=sourceRecord.getField("PROD_CODE").getString();
					// Each detail row must carry a positive PROD_ID. The first unresolved product
					// code aborts the whole bill.
					if(prodId==null||prodId.compareTo(BigDecimal.ZERO)<=0){
						throw new Exception("商品代码【"+prodCode+"】不存在，未找到对应的商品ID");
					}				
					// Detail line numbers start at 1 and run in source order; for example, three
					// source rows get LINE_NUM 1, 2 and 3.
					lineNum=lineNum.add(BigDecimal.ONE);
					record.copyFrom(sourceRecord, null);
					record.getField("LINE_NUM").setNumber(lineNum);
					record.getField("GROUP_ID").setNumber(BigDecimal.ZERO);
					record.getField("SELLER_ID").setNumber(sellerId);
					record.post();
				}
			}
			
			if(payDs!=null&&payDs.recordCount()>0){
				BigDecimal payModeId=null;
				String payModeCode=null;
				// Payment line numbers restart at 1 and do not continue on from the detail
				// numbering.
				lineNum=BigDecimal.ZERO;
				for(int i=0;i<payDs.recordCount();i++){
					record=rlbPayDs.append();
					sourceRecord=payDs.getRecord(i);
					payModeId=sourceRecord.getField("PAY_MODE_ID").getNumber();
					payModeCode=sourceRecord.getField("PAY_MODE_CODE").getString();
					// Each payment row must carry a positive PAY_MODE_ID, and an unresolved pay
					// mode code aborts the whole bill.
					if(payModeId==null||payModeId.compareTo(BigDecimal.ZERO)<=0){
						throw new Exception("付款方式代码【"+payModeCode+"】不存在，未找到对应的付款方式ID");
					}
					record.copyFrom(sourceRecord, null);
					lineNum=lineNum.add(BigDecimal.ONE);
					record.getField("LINE_NUM").setNumber(lineNum);
					record.post();
				}
			}
			// Seller rows are copied from the original bill only when there is a BK_RLB_NUM.
			// Otherwise slrDs is null and no seller rows are added.
			if(slrDs!=null&&slrDs.recordCount()>0){
				int length=slrDs.recordCount();
				for(int i=0;i<length;i++){
					record=rlbSlrDs.append();
					sourceRecord=slrDs.getRecord(i);
					record.copyFrom(sourceRecord, null);
					record.post();
				}
			}
			// Each edited record set is turned into a delta in matching slots, because add takes
			// the deltas in the same order as getStructure returns the sets.
			RecordSetHelper.saveToDeltaRecordSet(masterDs, delta[0]);
			RecordSetHelper.saveToDeltaRecordSet(rlbDtlDs, delta[1]);
			RecordSetHelper.saveToDeltaRecordSet(rlbPayDs, delta[2]);
			RecordSetHelper.saveToDeltaRecordSet(rlbUidDs, delta[3]);
			RecordSetHelper.saveToDeltaRecordSet(rlbSlrDs, delta[4]);
			String newDocNum="";
			// The external RLB_NUM is kept as the bill number when present. Only a blank one makes
			// the shop's number generator supply a value, which is prefixed with "CP_".
			if (extSysDocNum != null && extSysDocNum.trim().length() > 0) 
				newDocNum=extSysDocNum;
			else {
				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				String rlbNum=(String) generator.fetch("RLB_NUM", shopId, 1);
				newDocNum="CP_"+rlbNum;
			}

			Object[] key=new Object[]{shopId,newDocNum};
			if(!retailBillHome.add(key, delta, newKey, null, errMsg)){
				throw new Exception((String) errMsg.value);
			}
			// The bill is added, then confirmed, then executed, in that order. Any step that
			// reports false throws, so the whole transaction is rolled back.
			if (!retailBillHome.confirm(newKey.value,null,errMsg)) {
				throw new Exception((String) errMsg.value);
			}
			if (!retailBillHome.execute(newKey.value, null, errMsg)) {
				throw new Exception((String) errMsg.value);
			}
			
			data.value=new TransientRecordSet[]{new TransientRecordSet(),
					new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),
					new TransientRecordSet(),new TransientRecordSet()};
			// The saved bill is read back so the status message and the backfill carry the stored
			// RLB_NUM and totals, not the input values.
			if(!retailBillHome.get(newKey.value, data, errMsg)){
				throw new Exception((String) errMsg.value);
			}
			record=((RecordSet[]) data.value)[0].getRecord(0);
			
			// 回写EXT_RLB状态
			SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
						.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();

			// 修改接口信息
			st.prepare("UPDATE EXT_RLB SET SYN_FLAG=:SYN_FLAG, HAND_STATUS=:HAND_STATUS, HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG " +
					" WHERE SHOP_CODE=:SHOP_CODE AND RLB_NUM=:RLB_NUM ");
			st.setString("SHOP_CODE", shopCode);
			st.setString("RLB_NUM", extRlbNum);
			st.setString("SYN_FLAG", "T");
			st.setString("HAND_STATUS", ExtInterfaceResult.SUCC);
			st.setString("HAND_MSG", "生成小票成功："+record.getField("RLB_NUM").getString());
			st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
			st.executeUpdate();
			st.close();

			// 回填单据登记信息
			HashMap<String,Object> regOptions=new HashMap<String,Object>();
			regOptions.put("DELIV_UNIT_ID", record.getField("UNIT_ID").getNumber());
			regOptions.put("DELIV_WAREH_ID", record.getField("SHOP_ID").getNumber());
			regOptions.put("RCV_UNIT_ID", null);
			regOptions.put("RCV_WAREH_ID", null);
			regOptions.put("TTL_QTY", record.getField("TTL_QTY").getNumber());
			regOptions.put("TTL_VAL", record.getField("TTL_VAL").getNumber());
			regOptions.put("REL_DOC_TYPE", "RLB");
			regOptions.put("REL_DOC_UNIT_ID", record.getField("SHOP_ID").getNumber());
			regOptions.put("REL_DOC_NUM", record.getField("RLB_NUM").getString());
			regOptions.put("REL_SRC_DOC_TYPE", null);
			regOptions.put("REL_SRC_DOC_UNIT_ID", null);
			regOptions.put("REL_SRC_DOC_NUM", null);
			regOptions.put("REMARKS", "O2O小票生成：【RLB_"+record.getField("RLB_NUM").getString()+"】");
			// The registration data is handed back through optionBackfill, which is set only on
			// success.
			optionBackfill.value=regOptions;
		}catch(Exception e)
		{
			ExceptionFormat.format(e, errMsg); // 转换异常信息
			// On any failure the whole transaction is marked for rollback and the formatted
			// message is left in errMsg for the caller.
			TxUnit.setRollback(); // 设置回滚
			return false;
		}
		finally
		{
			// Only a passkey granted by this call is revoked; if the caller already held one, it
			// stays in place when this method returns.
			if (!hasPasskey)
			{
				sysUserPa.revokePasskey();
			}
			// OWNER_ID is switched to the shop's owner for the bill calls, so the value read on
			// entry is always put back, on both success and failure.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", oldOwnerId);
		}
		return true;
	}

	/**
	 * 顾客积分信息同步
	 * */
	@Override
	public boolean syncCustPnt(Object filter, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
		
			RecordSet ds=new RecordSet();
			String sqlSelect="" +
					"SELECT B.PRSNL_ID AS CUST_ID, A.CUST_CODE, B.FULL_NAME AS CUST_NAME, A.PNT_AVL, A.PNT_OPR_NAME, " +
					"A.PNT_UPD_TIME,  A.SYN_TIME, A.HAND_MSG,A.HAND_STATUS, A.HAND_TIME,  A.SYN_FLAG  " +
					" FROM EXT_CPT A LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_CODE=B.PRSNL_CODE) ";
			StringBuffer where=new StringBuffer();
			where.append(" A.SYN_FLAG=:SYN_FLAG AND (A.HAND_STATUS IS NULL OR A.HAND_STATUS NOT IN (:HAND_STATUS_1, :HAND_STATUS_2))");
			// Rows are processed oldest SYN_TIME first, so that for one customer the later points
			// value is written last.
			String orderBy=" A.SYN_TIME, A.CUST_CODE ASC ";
			ProvideHelper.composeSql(st, sqlSelect, where.toString(), "", "", orderBy, filter, null);
			st.setString("SYN_FLAG", "F");
			st.setString("HAND_STATUS_1", ExtInterfaceResult.SUCC);
			st.setString("HAND_STATUS_2", ExtInterfaceResult.IGNO);
			
			RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
			
			// 是否需要记录接口日志
			SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String isRegisterSendLog = sysParameter.getValue("EXT_IS_REGISTER_SEND_LOG");
			// Logging is on only when the parameter equals "T", ignoring case. Null or blank turns
			// it off.
			boolean isRegistLog = isRegisterSendLog != null && isRegisterSendLog.trim().length() > 0 && isRegisterSendLog.equalsIgnoreCase("T");
			
			SysInformationHome sysInformation = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			Date now = sysInformation.now();
			
			SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			SysPersonnelHome sysPersonnelHome=(SysPersonnelHome)WaiterFactory.getWaiter(SysPersonnelHome.class);
			// Customer updates run under owner 1 as the interface user, with a passkey granted for
			// the whole loop.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", BigDecimal.ONE);
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", sysPersonnelHome.getId(USER_CODE));
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
			sysUserPa.grantPasskey();
			
			if (ds != null && ds.recordCount() > 0) {
				Record rc = null;
				BigDecimal custId=null,pntVal=null;
				String custCode=null,custName=null;
				for (int i = 0; i < ds.recordCount(); i++) {
					rc = ds.getRecord(i);
					custId = rc.getField("CUST_ID").getNumber(); // 顾客ID
					custCode = rc.getField("CUST_CODE").getString(); // 顾客CODE
					custName = rc.getField("CUST_NAME").getString(); // 顾客姓名
					pntVal = rc.getField("PNT_AVL").getNumber(); // 修改后积分
					// Each customer is handled in its own try block, so one failure is recorded on
					// its EXT_CPT row and the loop moves on to the next customer.
					try {
						// CUST_ID comes from the outer join on SYS_PRSNL, so a customer code with
						// no personnel record arrives here as null.
						if(custId==null||custId.compareTo(BigDecimal.ZERO)<=0){
							throw new Exception("无法更新顾客积分，顾客代码【"+custCode+"】不存在，未找到对应的顾客ID");
						}
	     				
						st.prepare("UPDATE CUST SET PNT_AVL =:PNT_VAL, UPD_TIME=:UPD_TIME, " +
								" OPR_ID=:OPR_ID  WHERE CUST_ID=:CUST_ID AND OWNER_ID=:OWNER_ID");
						st.setBigDecimal("PNT_VAL", pntVal);//积分
						st.setTimestamp("UPD_TIME", new Timestamp(now.getTime()));
						st.setBigDecimal("OPR_ID", sysPersonnelHome.getId(USER_CODE));
						st.setBigDecimal("CUST_ID", custId);
						// The CUST update is limited to owner 1, which matches the OWNER_ID
						// registered above.
						st.setBigDecimal("OWNER_ID", BigDecimal.ONE);
						st.executeUpdate();
						String handMsg = "已更新顾客【" + custCode + "："+custName+"】积分【"+pntVal+"】";
						st.prepare("UPDATE EXT_CPT SET SYN_FLAG=:SYN_FLAG, " +
								" HAND_STATUS=:HAND_STATUS, " +
								" HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG " +
								" WHERE CUST_CODE=:CUST_CODE ");
						st.setString("CUST_CODE", custCode);
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.SUCC);
						st.setString("HAND_MSG", handMsg);
						st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
						st.executeUpdate();
						st.close();

						// 记录历史日志
						if (isRegistLog) {
							HashMap<String, Object> maps = new HashMap<String, Object>();
							maps.put("INTF_CODE", "CUSTOMER");
							maps.put("LOG", "顾客积分修改【" + custCode
									+ "】成功");
							DataHelper.logErr(maps);
						}

					} catch (Exception e) {
						String message = "顾客【" + custCode + "】积分修改失败："
								+ (e.getMessage() == null ? e+"" : e.getMessage());
						st.prepare("UPDATE EXT_CPT SET SYN_FLAG=:SYN_FLAG, " +
								" HAND_STATUS=:HAND_STATUS, " +
								" HAND_TIME=:HAND_TIME, HAND_MSG=:HAND_MSG " +
								" WHERE CUST_CODE=:CUST_CODE  ");
						st.setString("CUST_CODE", custCode);
						// A failed row still gets SYN_FLAG "T", so the query's SYN_FLAG filter
						// keeps it from being selected again.
						st.setString("SYN_FLAG", "T");
						st.setString("HAND_STATUS", ExtInterfaceResult.FAIL);
						st.setString("HAND_MSG", message);
						st.setTimestamp("HAND_TIME", new Timestamp(now.getTime()));
						st.executeUpdate();
						st.close();

						// 记录日志
						HashMap<String,Object> map=new HashMap<String,Object>();
						map.put("INTF_CODE", "CUSTOMER");
						map.put("LOG", message);
						DataHelper.logErr(map); 
					}
				}// for
			}// if
			st.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg); // 转换异常信息
			TxUnit.setRollback(); // 设置回滚
			return false;
		}
		return true;
	}
}
